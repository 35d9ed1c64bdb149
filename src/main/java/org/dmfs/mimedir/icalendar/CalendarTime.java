package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

/**
 * A {@link Time} for calendar values.
 * 
 */
public class CalendarTime extends Time
{

	/**
	 * Adds nothing to Time; the zone id goes straight to the Time constructor.
	 */
	public CalendarTime(String timezone)
	{
		super(timezone);
	}
}
