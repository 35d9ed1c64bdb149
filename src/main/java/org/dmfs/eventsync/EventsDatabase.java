package org.dmfs.eventsync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

import external.android.provider.CalendarProvider.Events;

/**
 * The calendars of one account in the calendar provider and the events they hold.
 */
public class EventsDatabase extends EventStoreImpl
{
	/**
	 * The column that holds a calendar's subscription URL.
	 */
	public static final String URL = Calendars.CAL_SYNC1;

	/**
	 * The column that holds a calendar's sync token, the tag of the feed it was synced with last.
	 */
	public static final String SYNC_TOKEN = Calendars.CAL_SYNC2;

	/**
	 * A local calendar of the account.
	 */
	public static class CalendarInfo
	{
		public long id;
		public String url;
		public boolean syncEnabled;
		public String displayName;
		public String syncToken;
		public int color;
	}

	public EventsDatabase(Context context, String accountName, String accountType)
	{
		super(context.getContentResolver(), accountName, accountType);
	}

	/**
	 * Returns the calendars of the account.
	 */
	public CalendarInfo[] getCalendars()
	{
		List<CalendarInfo> result = new ArrayList<CalendarInfo>();
		// The indices 0 to 5 below follow this projection, so both must change together.
		Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID, URL, Calendars.SYNC_EVENTS, Calendars.CALENDAR_DISPLAY_NAME,
			SYNC_TOKEN, Calendars.CALENDAR_COLOR }, Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
			new String[] { accountName, accountType }, null);
		try
		{
			while (c != null && c.moveToNext())
			{
				CalendarInfo calendar = new CalendarInfo();
				calendar.id = c.getLong(0);
				calendar.url = c.getString(1);
				// Any non-zero value counts as sync enabled.
				calendar.syncEnabled = c.getInt(2) != 0;
				calendar.displayName = c.getString(3);
				calendar.syncToken = c.getString(4);
				calendar.color = c.getInt(5);
				result.add(calendar);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return result.toArray(new CalendarInfo[result.size()]);
	}

	/**
	 * Tells whether the calendar holds events changed on the device.
	 */
	public boolean isDirty(long calendarId)
	{
		Cursor c = resolver.query(Events.CONTENT_URI, new String[] { "_id" }, "calendar_id=? AND " + Events.RAW_EVENT_DIRTY + "=1",
			new String[] { String.valueOf(calendarId) }, null);
		try
		{
			// A null cursor counts as not dirty.
			return c != null && c.getCount() > 0;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Store the sync token of the calendar, in the batch if <code>batch</code> is set, at once otherwise.
	 */
	public void setSyncToken(long calendarId, String syncToken, boolean batch)
	{
		ContentValues values = new ContentValues();
		values.put(SYNC_TOKEN, syncToken);
		// A batched token is stored only when flush runs, together with the other collected
		// changes.
		if (batch)
		{
			operations.add(updateCalendar(calendarId).withValues(values).build());
		}
		else
		{
			resolver.update(ContentUris.withAppendedId(syncAdapterUri(Calendars.CONTENT_URI), calendarId), values, null, null);
		}
	}

	public void setColor(long calendarId, int color)
	{
		// These updates are batched and take effect only on flush.
		operations.add(updateCalendar(calendarId).withValue(Calendars.CALENDAR_COLOR, color).build());
	}

	public void setDisplayName(long calendarId, String displayName)
	{
		operations.add(updateCalendar(calendarId).withValue(Calendars.CALENDAR_DISPLAY_NAME, displayName).build());
	}

	public void setWritable(long calendarId, boolean writable)
	{
		// Writable maps to owner access, anything else to read-only access.
		operations.add(updateCalendar(calendarId).withValue(Calendars.CALENDAR_ACCESS_LEVEL,
			writable ? Calendars.CAL_ACCESS_OWNER : Calendars.CAL_ACCESS_READ).build());
	}

	/**
	 * Throws if the attendees table can not be read.
	 */
	public void verifyAttendeesTable()
	{
		// event_id=-1 matches no rows, so only whether the query with these columns succeeds
		// matters.
		resolver.query(Attendees.CONTENT_URI, new String[] { Attendees._ID, Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
			Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS }, "event_id=-1", null, null).close();
	}

	/**
	 * Remove the attendees of the account's events.
	 */
	public void resetAttendeesTable()
	{
		// Runs at once, not in the batch. The subselect limits the delete to events in this
		// account's calendars.
		resolver.delete(syncAdapterUri(Attendees.CONTENT_URI),
			"event_id IN (SELECT _id FROM Events WHERE calendar_id IN (SELECT _id FROM Calendars WHERE account_name=? AND account_type=?))", new String[] {
				accountName, accountType });
	}

	/**
	 * Apply what is left of the calendar's changes and forget its sources.
	 */
	public void finishCalendar()
	{
		// Flushes first, then forgets the sources, so the next calendar loads its exceptions
		// again.
		flush();
		clearKnownSources();
	}

	private ContentProviderOperation.Builder updateCalendar(long calendarId)
	{
		// Calendar updates go through the sync adapter URI, which the provider requires for
		// writing sync columns such as CAL_SYNC2.
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(syncAdapterUri(Calendars.CONTENT_URI), calendarId));
	}
}
