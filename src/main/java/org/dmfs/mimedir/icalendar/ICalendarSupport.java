package org.dmfs.mimedir.icalendar;

import android.content.Context;

/**
 * Sets up the iCalendar support.
 * 
 */
public class ICalendarSupport
{

	/**
	 * Register the iCalendar profiles. Calling this again does no harm.
	 */
	public static void initialize(Context context)
	{
		VCalendar.initialize();
	}
}
