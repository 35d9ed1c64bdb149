package org.dmfs.eventsync;

import android.net.Uri;

import org.dmfs.batch.BatchOperations;

/**
 * Writes the attendee rows of one event into a batch, the same way {@link AlarmRow} writes reminders.
 */
public class AttendeeRow extends AlarmRow
{
	/**
	 * Only the type differs from AlarmRow; insert and delete behave the same.
	 */
	public AttendeeRow(Uri uri, long eventId, BatchOperations operations)
	{
		super(uri, eventId, operations);
	}
}
