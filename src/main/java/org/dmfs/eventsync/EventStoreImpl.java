package org.dmfs.eventsync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import external.android.provider.CalendarProvider;
import external.android.provider.CalendarProvider.Events;

import org.dmfs.batch.BatchOperations;

/**
 * The events of one calendar in the calendar provider. Reads go to the provider at once, writes
 * are collected in one batch that {@link #flush()} applies.
 */
public class EventStoreImpl implements EventStore
{
	protected final ContentResolver resolver;

	protected final String accountName;

	protected final String accountType;

	protected final BatchOperations operations;

	/**
	 * the calendar the events belong to
	 */
	private long calendarId = -1;

	private Time periodStart;

	private Time periodEnd;

	/**
	 * the sources whose exceptions have been loaded
	 */
	private final Set<String> knownSources = new HashSet<String>();

	public EventStoreImpl(ContentResolver resolver, String accountName, String accountType)
	{
		this.resolver = resolver;
		this.accountName = accountName;
		this.accountType = accountType;
		this.operations = new BatchOperations(resolver, CalendarContract.AUTHORITY);
	}

	/**
	 * Returns the given table's URI with the parameters of this sync adapter.
	 */
	protected Uri syncAdapterUri(Uri uri)
	{
		// Adds the account name, account type and caller_is_syncadapter=true, so the provider
		// treats these writes as coming from the account's sync adapter.
		return uri.buildUpon().appendQueryParameter(CalendarProvider.SyncAdapterParams.PARAM_ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarProvider.SyncAdapterParams.PARAM_ACCOUNT_TYPE, accountType)
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	public void setCalendarId(long calendarId)
	{
		this.calendarId = calendarId;
	}

	/**
	 * Limit {@link #loadSource(long, CursorHandler)} to events that start in the given period, either end may be <code>null</code>.
	 */
	public void setPeriod(Time start, Time end)
	{
		this.periodStart = start;
		this.periodEnd = end;
	}

	/**
	 * Hands every master event of the calendar to {@link CursorHandler#addCursorRow(Cursor)}.
	 */
	public void loadSource(long calendarId, CursorHandler handler)
	{
		// ORIGINAL_SYNC_ID IS NULL keeps exceptions out, so only master events are loaded.
		String selection = "calendar_id=? AND " + Events.ORIGINAL_SYNC_ID + " IS NULL";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(calendarId));
		if (periodStart != null)
		{
			selection += " AND dtstart>=?";
			// The start is inclusive and the end exclusive. With both set to consecutive
			// midnights, an event at the first midnight is included and one at the second is not.
			args.add(String.valueOf(periodStart.toMillis(false)));
		}
		if (periodEnd != null)
		{
			selection += " AND dtstart<?";
			args.add(String.valueOf(periodEnd.toMillis(false)));
		}
		query(Events.CONTENT_URI, selection, args.toArray(new String[args.size()]), handler, true);
	}

	/**
	 * Hands the master events with the given encoded key to {@link CursorHandler#addCursorRow(Cursor)}.
	 * 
	 * @return the id of the last event found or <code>null</code>.
	 */
	public Long findByKey(long calendarId, String key, CursorHandler handler)
	{
		// Rows come sorted by _id, so when several events share the key, the largest id is
		// returned.
		return query(Events.CONTENT_URI, "calendar_id=? AND _sync_id=?", new String[] { String.valueOf(calendarId), key }, handler, true);
	}

	/**
	 * Hands the exceptions of the event with the given encoded key to {@link CursorHandler#addCursorRow(Cursor)}.
	 * 
	 * @return the id of the last exception found or <code>null</code>.
	 */
	public Long findByRecurrence(long calendarId, String key, CursorHandler handler)
	{
		return query(Events.CONTENT_URI, "calendar_id=? AND " + Events.ORIGINAL_SYNC_ID + "=?", new String[] { String.valueOf(calendarId), key }, handler,
			true);
	}

	@Override
	public boolean loadEvent(long eventId, CursorHandler callback)
	{
		// Uses loadCursor instead of addCursorRow. Returns true when the row exists.
		return query(Events.CONTENT_URI, "_id=?", new String[] { String.valueOf(eventId) }, callback, false) != null;
	}

	/**
	 * Loads the exceptions of the given source into the handler and remembers the source as known.
	 */
	@Override
	public boolean addSource(String sourceId, CursorHandler callback)
	{
		// The source is recorded before the query, so it counts as known even when it has no
		// exceptions.
		knownSources.add(sourceId);
		return query(Events.CONTENT_URI, "calendar_id=? AND " + Events.ORIGINAL_SYNC_ID + "=?", new String[] { String.valueOf(calendarId), sourceId },
			callback, false) != null;
	}

	@Override
	public boolean isKnown(String sourceId)
	{
		return knownSources.contains(sourceId);
	}

	@Override
	public EventOperation createOperation(String sourceId)
	{
		return new EventOperation(accountName, accountType, sourceId, calendarId, operations);
	}

	@Override
	public EventOperation getOperation(long eventId)
	{
		return new EventOperation(accountName, accountType, eventId, calendarId, operations);
	}

	/**
	 * Writes go to the batch passed in and through the sync adapter URI, while the load methods
	 * read the plain table URIs.
	 */
	@Override
	public AlarmRow getAlarmRow(long eventId, BatchOperations operations)
	{
		return new AlarmRow(syncAdapterUri(Reminders.CONTENT_URI), eventId, operations);
	}

	@Override
	public AttendeeRow getAttendeeRow(long eventId, BatchOperations operations)
	{
		return new AttendeeRow(syncAdapterUri(Attendees.CONTENT_URI), eventId, operations);
	}

	/**
	 * Hands the reminders of the event to the listener.
	 */
	@Override
	public void load(long eventId, CursorLoadedListener callback)
	{
		Cursor c = resolver.query(Reminders.CONTENT_URI, null, "event_id=?", new String[] { String.valueOf(eventId) }, null);
		try
		{
			while (c != null && c.moveToNext())
			{
				callback.onCursor(c);
			}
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
	 * Hands the attendees of the event to the listener.
	 */
	@Override
	public void load(long eventId, CursorChangedListener callback)
	{
		Cursor c = resolver.query(Attendees.CONTENT_URI, null, "event_id=?", new String[] { String.valueOf(eventId) }, null);
		try
		{
			while (c != null && c.moveToNext())
			{
				callback.onCursorUpdated(c);
			}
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
	 * Apply the collected operations.
	 */
	public boolean flush()
	{
		// Returns the batch's own result.
		return operations.execute();
	}

	/**
	 * Hands each row to the handler, to addCursorRow if <code>rows</code> is set, to loadCursor otherwise.
	 * 
	 * @return the id of the last row or <code>null</code> if there was none.
	 */
	private Long query(Uri uri, String selection, String[] args, CursorHandler handler, boolean rows)
	{
		Long id = null;
		// Sorting by _id makes the returned id the largest one among the matching rows.
		Cursor c = resolver.query(uri, null, selection, args, "_id");
		try
		{
			while (c != null && c.moveToNext())
			{
				id = c.getLong(c.getColumnIndex("_id"));
				if (rows)
				{
					// Both handler methods get the same cursor positioned at the current row; the
					// cursor is closed afterwards.
					handler.addCursorRow(c);
				}
				else
				{
					handler.loadCursor(c);
				}
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return id;
	}

	protected void clearKnownSources()
	{
		knownSources.clear();
	}
}
