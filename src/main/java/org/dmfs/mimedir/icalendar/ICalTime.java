package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

/**
 * A {@link Time} for iCalendar date-time values.
 * 
 */
public class ICalTime extends Time
{

	public ICalTime(String timezone)
	{
		super(timezone);
	}
}
