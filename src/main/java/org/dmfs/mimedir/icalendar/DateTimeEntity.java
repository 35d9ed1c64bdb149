package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.ParameterException;

/**
 * Encapsulates an iCalendar entity with a date or date-time value.
 * 
 */
public class DateTimeEntity extends VCalendarEntity
{

	public DateTimeEntity(ContentLine line)
	{
		super(line);
	}


	/**
	 * Create a new date-time entity. An all-day time is written as a DATE, a UTC time with a trailing 'Z', any other time with its TZID.
	 */
	public DateTimeEntity(String group, String name, Time time) throws ParameterException
	{
		super(new ContentLine(group, name));
		line.setValue(time.format2445());
		if (time.allDay)
		{
			line.replaceParameter("VALUE", "DATE");
		}
		else if (!"UTC".equals(time.timezone))
		{
			line.replaceParameter("TZID", time.timezone);
		}
	}


	/**
	 * Returns the time. Dates are all-day times in UTC, times without 'Z' or TZID are in the local time zone.
	 */
	public Time getTime()
	{
		return parseTime(line.getValue(), getTimezone());
	}


	/**
	 * Returns the time zone of the value: the TZID or the local time zone.
	 */
	String getTimezone()
	{
		String tzid = line.getParameter("TZID");
		// A missing or empty TZID falls back to the device zone, so values without a zone are read
		// as local time.
		return TextUtils.isEmpty(tzid) ? Time.getCurrentTimezone() : TimeZoneMapper.normalize(tzid);
	}


	static Time parseTime(String value, String timezone)
	{
		// A value without 'T' is a date and is always parsed in UTC, whatever zone is given.
		Time time = new ICalTime(value.indexOf('T') < 0 ? "UTC" : timezone);
		time.parse(value);
		return time;
	}
}
