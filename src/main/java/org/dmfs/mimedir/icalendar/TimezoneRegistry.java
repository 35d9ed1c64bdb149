package org.dmfs.mimedir.icalendar;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.SubProfileException;

/**
 * Builds VTIMEZONE components from the time zones of {@link TimeZone}.
 * 
 */
public class TimezoneRegistry
{
	private final static long MINUTE = 60000L;
	private final static String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };


	/**
	 * Returns a VTIMEZONE for the given time zone id. The daylight saving rules are taken from the transitions of the current year.
	 * 
	 * @param id
	 *            The time zone id.
	 * @return A {@link VTimezone} or <code>null</code> if the time zone is not known.
	 * @throws SubProfileException
	 */
	public static Profile getTimezone(String id) throws SubProfileException
	{
		TimeZone timezone = TimeZone.getTimeZone(id);
		// TimeZone returns GMT for unknown ids, so a changed id means the zone is not known.
		if (!timezone.getID().equals(id))
		{
			return null;
		}

		VTimezone result = new VTimezone(29);
		result.addProperty(VComponent.createTextEntity("", "TZID", id));

		Calendar year = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		// Leftover milliseconds stay in the Calendar but are dropped by the division into minutes
		// below.
		year.set(year.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		// start, hour, before, after and middle all count minutes since the epoch.
		long start = year.getTimeInMillis() / MINUTE;
		int offset = timezone.getOffset(start * MINUTE);
		boolean transitions = false;
		// look for changes of the offset hour by hour, then find the minute of the change
		for (long hour = start + 60; hour < start + 366 * 24 * 60; hour += 60)
		{
			int newOffset = timezone.getOffset(hour * MINUTE);
			if (newOffset != offset)
			{
				long before = hour - 60;
				long after = hour;
				// before always has the old offset and after the new one. For a 60 minute window,
				// this needs at most 6 steps and ends with after at the first minute of the new
				// offset.
				while (after - before > 1)
				{
					long middle = (before + after) / 2;
					if (timezone.getOffset(middle * MINUTE) == offset)
					{
						before = middle;
					}
					else
					{
						after = middle;
					}
				}
				// Whether the first minute after the change is in daylight time decides between
				// DAYLIGHT and STANDARD.
				result.addSubProfile(createObservance(timezone.inDaylightTime(new java.util.Date(after * MINUTE)), offset, newOffset, after * MINUTE));
				offset = newOffset;
				transitions = true;
			}
		}
		if (!transitions)
		{
			// With no change in the year, a single STANDARD part is written. An onset of -offset
			// plus offset gives local time 0, so DTSTART falls on the epoch.
			result.addSubProfile(createObservance(false, offset, offset, -offset));
		}
		return result;
	}


	/**
	 * Create a STANDARD or DAYLIGHT part that starts at <code>onset</code>. If the offset changes, the part recurs every year on the same weekday of the
	 * month, starting in 1970.
	 */
	private static Profile createObservance(boolean daylight, int offsetFrom, int offsetTo, long onset)
	{
		VComponent observance = daylight ? new VTimezone.Daylight(29) : new VTimezone.Standard(29);
		Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		// Adding offsetFrom and reading the fields in UTC gives the wall-clock time before the
		// change, which DTSTART expects.
		local.setTimeInMillis(onset + offsetFrom);
		if (offsetFrom != offsetTo)
		{
			int month = local.get(Calendar.MONTH);
			int dayOfWeek = local.get(Calendar.DAY_OF_WEEK);
			// Weeks count from the start of the month, so day 15 is week 3. A day in the last
			// seven days of the month becomes -1, the last such weekday.
			int week = local.get(Calendar.DAY_OF_MONTH) + 7 > local.getActualMaximum(Calendar.DAY_OF_MONTH) ? -1 : (local.get(Calendar.DAY_OF_MONTH) + 6) / 7;
			observance.addProperty(VComponent.createTextEntity("", "RRULE", "FREQ=YEARLY;BYMONTH=" + (month + 1) + ";BYDAY=" + week + DAYS[dayOfWeek - 1]));
			// DTSTART moves to the matching rule day in 1970 so that it lies on the RRULE. The
			// time of day is kept.
			local.set(Calendar.YEAR, 1970);
			local.set(Calendar.MONTH, month);
			local.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			local.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
		}
		observance.addProperty(VComponent.createTextEntity("", "DTSTART",
			String.format(Locale.US, "%tY%<tm%<tdT%<tH%<tM%<tS", local)));
		observance.addProperty(VComponent.createTextEntity("", "TZOFFSETFROM", formatOffset(offsetFrom)));
		observance.addProperty(VComponent.createTextEntity("", "TZOFFSETTO", formatOffset(offsetTo)));
		return observance;
	}


	private static String formatOffset(int offset)
	{
		// Seconds are truncated. For example, -12600000 ms is 210 minutes and is written "-0330".
		long minutes = Math.abs(offset) / MINUTE;
		return String.format(Locale.US, "%s%02d%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}
}
