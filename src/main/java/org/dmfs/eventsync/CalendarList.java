/*
 * Copies the calendars EventsDatabase reads for one account into plain entries that keep only URL,
 * name and color.
 */
package org.dmfs.eventsync;

import android.content.Context;

/**
 * The local calendars of an account with their subscription URI, name and color.
 */
public class CalendarList
{
	/**
	 * A local calendar.
	 */
	public static class CalendarEntry
	{
		public String uri;
		public String name;
		public int color;
	}

	private final EventsDatabase database;

	public CalendarList(Context context, String accountName, String accountType)
	{
		database = new EventsDatabase(context, accountName, accountType);
	}

	public CalendarEntry[] getCalendars()
	{
		// Queries the provider on every call; the result has one entry per calendar row, in the
		// cursor's order, and is empty when the account has none.
		EventsDatabase.CalendarInfo[] calendars = database.getCalendars();
		CalendarEntry[] result = new CalendarEntry[calendars.length];
		for (int i = 0; i < calendars.length; ++i)
		{
			result[i] = new CalendarEntry();
			result[i].uri = calendars[i].url;
			result[i].name = calendars[i].displayName;
			result[i].color = calendars[i].color;
		}
		return result;
	}
}
