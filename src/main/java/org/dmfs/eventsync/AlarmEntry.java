package org.dmfs.eventsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Reminders;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.IntCriterion;

/**
 * A reminder of an event in the calendar provider, with the minutes before the start as min value
 * and the reminder method as max value, like SyncAlarm on the server side.
 */
public class AlarmEntry implements IntCriterion
{
	/**
	 * row id of the reminder, -1 if it is not stored
	 */
	private long id = -1;

	/**
	 * the reminder method, the same codes as SyncAlarm's action
	 */
	public int type;

	public int minutes;

	public boolean changed = false;

	public boolean removed = false;

	/**
	 * Status 5 for entries read from the provider or made empty, 6 for entries copied from another
	 * criterion.
	 */
	private int state = 5;

	/**
	 * An alarm with action NONE, which tells the server that the event has no alarm.
	 */
	public AlarmEntry()
	{
		// minutes stays 0, so toSelection gives "org.dmfs.sync.entities.calendar.SyncAlarm-1x0".
		this.type = -1;
	}

	/**
	 * Create an alarm from a row of the reminders table.
	 */
	public AlarmEntry(Cursor cursor)
	{
		this.id = cursor.getLong(cursor.getColumnIndex(Reminders._ID));
		this.minutes = cursor.getInt(cursor.getColumnIndex(Reminders.MINUTES));
		this.type = cursor.getInt(cursor.getColumnIndex(Reminders.METHOD));
	}

	/**
	 * Create a new alarm from another criterion.
	 */
	public AlarmEntry(Criterion alarm) throws Exception
	{
		// A criterion that is not an IntCriterion copies nothing, so type and minutes stay 0 and
		// changed stays false, while the status is still 6.
		addChild(alarm);
		this.state = 6;
	}

	@Override
	public int getMinValue()
	{
		return minutes;
	}

	@Override
	public int getMaxValue()
	{
		return type;
	}

	@Override
	public void addChild(Criterion alarm) throws Exception
	{
		if (alarm instanceof IntCriterion)
		{
			this.minutes = ((IntCriterion) alarm).getMinValue();
			this.type = ((IntCriterion) alarm).getMaxValue();
			this.changed = true;
		}
	}

	/**
	 * The same selection as SyncAlarm's, so that an alarm and a reminder pair when method and minutes are equal.
	 */
	@Override
	public String toSelection()
	{
		// Type 1 and 15 minutes give "org.dmfs.sync.entities.calendar.SyncAlarm1x15".
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(type) + "x" + Integer.toString(minutes);
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String lookup(String key)
	{
		return null;
	}

	@Override
	public int getStatus()
	{
		return state;
	}

	@Override
	public boolean hasFlag(int flag)
	{
		return flag == 0;
	}

	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		// The cast only runs after includes has confirmed an IntCriterion.
		return includes(criterion) && ((IntCriterion) criterion).getMaxValue() == type;
	}

	@Override
	public boolean isEmpty()
	{
		// Empty means apply has nothing to write and returns false.
		return !changed && !removed;
	}

	@Override
	public boolean includes(Criterion criterion) throws Exception
	{
		return criterion instanceof IntCriterion && toSelection().equals(criterion.toSelection());
	}

	public void markDeleted()
	{
		removed = true;
	}

	/**
	 * Write a removed or changed alarm to the reminder rows of its event.
	 * 
	 * @return whether anything was written.
	 */
	public boolean apply(AlarmRow row)
	{
		if (!removed && !changed)
		{
			return false;
		}
		// A change is written as a delete of the old row plus an insert, not as an update.
		// Resetting id keeps a later call from deleting the same row again.
		if (id != -1)
		{
			row.delete(id);
			id = -1;
		}
		if (!removed)
		{
			ContentValues values = new ContentValues();
			values.put(Reminders.MINUTES, minutes);
			values.put(Reminders.METHOD, type);
			row.insert(values);
		}
		// removed stays set, so later calls return true without writing anything.
		changed = false;
		return true;
	}
}
