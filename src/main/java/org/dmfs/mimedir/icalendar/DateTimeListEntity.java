package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.ParameterException;

/**
 * Encapsulates an iCalendar entity with a list of dates or date-times, like EXDATE and RDATE.
 * 
 */
public class DateTimeListEntity extends DateTimeEntity
{

	public DateTimeListEntity(ContentLine line)
	{
		super(line);
	}


	/**
	 * Create a new entity. The type and time zone of the first time apply to all times.
	 */
	public DateTimeListEntity(String group, String name, List times) throws ParameterException
	{
		// The list must hold at least one Time, because an empty list fails at get(0). VALUE or
		// TZID comes from this first time only.
		super(group, name, (Time) times.get(0));
		// This replaces the single value written by the super constructor with the whole list,
		// expressed in the first time's zone.
		line.setValue(serialize(times, ((Time) times.get(0)).timezone));
	}


	/**
	 * Returns the times of this entity.
	 */
	public List getTimes()
	{
		return parse(line.getValue(), getTimezone());
	}


	/**
	 * Parse a comma separated list of dates or date-times, optionally preceded by a time zone and ';'.
	 * 
	 * @param value
	 *            The list, may be <code>null</code>.
	 * @param timezone
	 *            The time zone of values without 'Z' if the list names none.
	 * @return A {@link List} of {@link Time}s, empty if <code>value</code> is <code>null</code>.
	 */
	public static List parse(String value, String timezone)
	{
		List<Time> times = new ArrayList<Time>();
		if (value == null)
		{
			return times;
		}
		// A zone before ';' overrides the timezone argument for every item in the list.
		int separator = value.indexOf(';');
		if (separator >= 0)
		{
			timezone = value.substring(0, separator);
			value = value.substring(separator + 1);
		}
		for (String item : value.split(","))
		{
			// Empty items from leading or doubled commas are skipped rather than parsed.
			if (!TextUtils.isEmpty(item))
			{
				times.add(parseTime(item, timezone));
			}
		}
		return times;
	}


	/**
	 * Serialize a list of times to a comma separated list. Date-times are switched to the given time zone, dates are written as they are.
	 */
	public static String serialize(List times, String timezone)
	{
		List<String> values = new ArrayList<String>();
		for (Time time : (List<Time>) times)
		{
			// The copy keeps switchTimezone from changing the caller's Time.
			Time value = new Time(time);
			if (!value.allDay)
			{
				value.switchTimezone(timezone);
			}
			values.add(value.format2445());
		}
		return TextUtils.join(",", values);
	}
}
