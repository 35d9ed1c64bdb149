/*
 * Holds the calendar entities of one calendar and time window for the sync tree, keyed by
 * selection. The constructor pushes the calendar id and period into the shared store. The first
 * getChildren or insert call has the store load the calendar, and each row comes back through
 * addCursorRow. insert falls back to store searches that can add rows the same way. commit commits
 * each entity and flushes the store.
 */
package org.dmfs.eventsync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.SetCriterion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the events of one source, keyed by their selection.
 */
public class EventsSource implements NodeContainer, CursorHandler
{
	/**
	 * Maps an entry's selection, or its toString when the selection is null, to its CalendarEntity.
	 */
	private final Map entries;

	private Time startTime;

	private Time endTime;

	private final EventStoreImpl store;

	private long calendarId;

	private boolean loaded = false;

	public EventsSource(EventStoreImpl store, long calendarId, Time startTime, Time endTime)
	{
		this.entries = new HashMap();
		this.store = store;
		store.setCalendarId(calendarId);
		store.setPeriod(startTime, endTime);
		this.calendarId = calendarId;
		this.startTime = startTime;
		this.endTime = endTime;

	}

	@Override
	public boolean commit() throws Exception
	{
		boolean modified = true;

		// The |= operator does not short-circuit, so every entity commits even after an earlier
		// one reported a change.
		for (Iterator iterator = this.entries.values().iterator(); iterator.hasNext();)
		{
			CalendarEntity entry = (CalendarEntity) iterator.next();
			modified |= entry.commit();
		}
		if (modified)
			this.store.flush();
		return modified;
	}

	@Override
	public Criterion prepend(Criterion child) throws Exception
	{
		Criterion prep;
		if (child instanceof SetCriterion)
		{
			prep = new CalendarEntity(child, this.store);
			String key = prep.toSelection();
			if (key == null)
			{
				key = prep.toString();
			}
			this.entries.put(key, prep);
		}
		else
		{
			throw new Exception("Incompatible Source Entity");
		}
		return prep;
	}

	@Override
	public Criterion[] getChildren()
	{
		if (!this.loaded)
		{
			// Rows arrive through addCursorRow during this call, so the flag keeps later calls
			// from loading them again.
			this.store.loadSource(this.calendarId, this);
			this.loaded = true;
		}
		return (Criterion[]) this.entries.values().toArray(new Criterion[this.entries.size()]);
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String getLabel()
	{
		return "org.dmfs.calendar.eventsSource";
	}

	@Override
	public boolean hasFeatures(int flag)
	{
		// True only when flag sets no bit outside 0x43. For example, 0x41 & 0x43 is 0x41, which
		// gives true, while 0x04 & 0x43 is 0, which gives false.
		if ((0x43 & flag) == flag)
			return true;
		else
			return false;
	}

	@Override
	public void removeChild(Criterion entry) throws Exception
	{
		// Entities not held by this source are ignored.
		if (this.entries.containsValue(entry))
		{
			((CalendarEntity) entry).markDeleted();
		}

	}

	@Override
	public void put(String key, String value) throws Exception
	{

	}

	@Override
	public Criterion insert(Criterion select) throws Exception
	{
		if (!this.loaded)
			this.getChildren();
		Criterion entry;
		// The lookup uses the raw selection, without the toString fallback used when storing.
		String key = select.toSelection();
		entry = (Criterion) this.entries.get(key);
		if (entry != null)
		{
			return entry;
		}
		if (select instanceof SetCriterion)
		{
			if (this.startTime != null || this.endTime != null)
			{
				// The store searches get the key as URL-safe Base64 without wrapping, the form
				// EventOperation writes as a sync id.
				String encodedKey = Base64.encodeToString(key.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				if (this.store.findByKey(this.calendarId, encodedKey, this) != null)
				{
					// A match is added to the map through addCursorRow, so the map is read again
					// here.
					entry = (Criterion) this.entries.get(key);
					if (entry != null)
					{
						return entry;
					}
				}

				if (this.store.findByRecurrence(this.calendarId, encodedKey, this) != null)
				{
					entry = (Criterion) this.entries.get(key);
					if (entry != null)
					{
						return entry;
					}
				}

			}
		}

		return null;
	}

	@Override
	public void loadCursor(Cursor cursor)
	{

	}

	@Override
	public void addCursorRow(Cursor cursor)
	{
		// Each store row becomes an entity keyed the same way as in prepend.
		Criterion prep = new CalendarEntity(cursor, this.store);
		String key = ((CalendarEntity) prep).toSelection();
		if (key == null)
		{
			key = prep.toString();
		}
		this.entries.put(key, prep);
	}

	@Override
	public void addAll(List children) throws Exception
	{

	}

}
