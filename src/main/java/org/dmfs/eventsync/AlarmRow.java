package org.dmfs.eventsync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.dmfs.batch.BatchOperations;

/**
 * Writes the reminder rows of one event into a batch. A new event has no row id yet, so its rows
 * refer to the event's insert operation by a back reference.
 */
public class AlarmRow
{
	private final Uri uri;

	private final long eventId;

	private final BatchOperations operations;

	/**
	 * -1 until setBackReference. It must be set before insert when eventId is -1.
	 */
	private int backReference = -1;

	/**
	 * @param uri
	 *            the table the rows live in.
	 * @param eventId
	 *            the row id of the event, -1 if it is inserted in this batch.
	 * @param operations
	 *            the batch to write to.
	 */
	public AlarmRow(Uri uri, long eventId, BatchOperations operations)
	{
		this.uri = uri;
		this.eventId = eventId;
		this.operations = operations;
	}

	/**
	 * The index, within the same batch, of the operation that inserts the event.
	 */
	public void setBackReference(int backReference)
	{
		this.backReference = backReference;
	}

	/**
	 * Add a row with the given values to the event.
	 */
	public void insert(ContentValues values)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri).withValues(values);
		// The back reference takes the id produced by the operation at that index, so the event
		// insert must be added to the batch before these rows.
		if (eventId == -1)
		{
			builder.withValueBackReference("event_id", backReference);
		}
		else
		{
			builder.withValue("event_id", eventId);
		}
		operations.add(builder.build());
	}

	/**
	 * Remove the row with the given id.
	 */
	public void delete(long rowId)
	{
		// Deletes go by row id alone, whatever the event.
		operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, rowId)).build());
	}
}
