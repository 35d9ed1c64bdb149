package org.dmfs.eventsync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import external.android.provider.CalendarProvider;
import external.android.provider.CalendarProvider.Events;
import external.android.provider.CalendarProvider.SyncAdapterParams;

import org.dmfs.batch.BatchOperations;
import org.dmfs.logging.Logger;

import java.io.IOException;

/**
 * This class holds common stuff needed for all types of event operations and
 * creates the requested operations. It also makes sure that back references are
 * set up correctly.
 */
public class EventOperation
{
	private final String accountName;
	private final String accountType;

	/**
	 * -1 means no row id is known yet; the String constructor always passes -1 here and relies on
	 * sourceId instead.
	 */
	private final long eventId;
	private final long calendarId;
	private ContentProviderOperation.Builder builder;

	protected final BatchOperations operations;

	/**
	 * Index of the operation that inserts this event, or updates it by row id, within the batch, or
	 * -1 before any such operation; later row operations use it as a back reference. Updates and
	 * deletes by selection yield a row count instead of a row id, so they do not set it.
	 */
	private int backReference = -1;

	private String sourceId = null;

	private final Uri contentUri;

	/**
	 * Create a new event operation
	 */
	protected EventOperation(String accountName, String accountType, long id, long calendarId, BatchOperations operations)
	{
		this.operations = operations;
		this.accountName = accountName;
		this.accountType = accountType;
		// Every operation goes through this URI, so the account name and type query parameters and the
		// sync adapter flag apply to insert, update and delete alike.
		this.contentUri = Events.CONTENT_URI.buildUpon()
		// set sync adapter parameters
				.appendQueryParameter(SyncAdapterParams.PARAM_ACCOUNT_NAME, accountName).appendQueryParameter(SyncAdapterParams.PARAM_ACCOUNT_TYPE, accountType)
				.appendQueryParameter("caller_is_syncadapter", "true").build();
		this.calendarId = calendarId;
		this.eventId = id;
	}

	public EventOperation(String accountName, String accountType, String id, long calendarId, BatchOperations operations)
	{
		this(accountName, accountType, -1, calendarId, operations);
		this.sourceId = id;
	}

	public ContentProviderOperation.Builder insert(String itemId, String etag, boolean isException) throws IOException
	{

		// Insert is only allowed while no row id and no back reference exist; a second insert on
		// the same object throws instead of creating a duplicate row.
		if (this.eventId == -1 && this.backReference == -1)
		{
			// neither an event id nor a back reference is set, so this is a new event
			this.builder = ContentProviderOperation.newInsert(this.contentUri).withYieldAllowed(true);
			// Owner and account columns are written only when the provider is neither by owner nor
			// by app.
			if (!CalendarProvider.byOwner && !CalendarProvider.byApp)
			{
				this.builder.withValue(Events.RAW_EVENT_OWNER, this.accountType);
				this.builder.withValue(Events.RAW_EVENT_ACCOUNT, this.accountName);

			}
			// set event data
			if (itemId != null)
			{
				// The item id is stored Base64 URL-safe without line breaks, the same encoding
				// update uses to select by source, so both must stay in step.
				this.builder.withValue(isException ? Events.RAW_EVENT_ORIGINAL_SYNC_ID : "_sync_id",
						Base64.encodeToString(itemId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			}
			// set the etag
			this.builder.withValue(Events.RAW_EVENT_ETAG, etag);

			this.builder.withValue("calendar_id", this.calendarId);
			// Marking the row not dirty keeps the provider from treating this sync adapter write
			// as a local change.
			this.builder.withValue(Events.RAW_EVENT_DIRTY, 0);
			// The insert takes this index once apply() adds it and yields the new row id.
			this.backReference = this.operations.getOperationCount();
			return this.builder;
		}
		else
		{
			throw new IOException("reference already set");
		}
	}

	public ContentProviderOperation.Builder update(String itemId, String etag, boolean isException) throws IOException
	{
		if (this.eventId != -1)
		{
			Logger.verbose("org.dmfs.calendar.EventEditor", "update by id " + this.eventId + " " + itemId);
			this.builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(this.contentUri, this.eventId)).withYieldAllowed(true);
			// The back reference is set to the index this update will take once apply() adds it,
			// that is the current operation count.
			this.backReference = this.operations.getOperationCount();
		}
		else if (this.backReference != -1)
		{
			this.builder = ContentProviderOperation.newUpdate(this.contentUri).withYieldAllowed(true);
			// The "-1" argument is only a placeholder; withSelectionBackReference replaces
			// argument 0 with the id produced by the referenced operation.
			this.builder.withSelection(android.provider.BaseColumns._ID + "=?", new String[] { "-1" });
			this.builder.withSelectionBackReference(0, this.backReference);
		}
		else if (!TextUtils.isEmpty(this.sourceId))
		{
			// we didn't add an event yet, check if we have a source id
			this.builder = ContentProviderOperation.newUpdate(this.contentUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.calendar.EventEditor", "update by source");
			// The selection encodes the stored sourceId; a given itemId replaces it below.
			this.builder.withSelection((isException ? Events.RAW_EVENT_ORIGINAL_SYNC_ID : "_sync_id") + "=?",
					new String[] { Base64.encodeToString(this.sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
		{
			throw new IOException("No event to update set!");
		}

		// set remaining fields
		if (!TextUtils.isEmpty(itemId))
		{
			this.builder.withValue(isException ? Events.RAW_EVENT_ORIGINAL_SYNC_ID : "_sync_id",
					Base64.encodeToString(itemId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}
		if (!TextUtils.isEmpty(etag))
		{
			// set given etag if any
			this.builder.withValue(Events.RAW_EVENT_ETAG, etag);
		}
		this.builder.withValue(Events.RAW_EVENT_DIRTY, 0);
		return this.builder;
	}

	/**
	 * delete an event.
	 * 
	 * @return the delete operation builder.
	 * @throws IOException
	 *             In case there is neither an event id nor a back reference to delete.
	 */
	public ContentProviderOperation.Builder delete() throws IOException
	{
		Logger.verbose("org.dmfs.calendar.EventEditor", "removing event from db " + this.eventId);
		// When byOwner is set, an event with a known id is deleted through its own URI; any other
		// event is deleted by selection.
		if (!CalendarProvider.byOwner || this.eventId == -1)
		{
			this.builder = ContentProviderOperation.newDelete(this.contentUri).withYieldAllowed(true);
			if (this.eventId != -1)
			{
				this.builder.withSelection(android.provider.BaseColumns._ID + "=?", new String[] { String.valueOf(this.eventId) });
			}
			else if (this.backReference != -1)
			{
				// Same placeholder argument as in update, replaced by the back-referenced id when
				// the batch runs.
				this.builder.withSelection(android.provider.BaseColumns._ID + "=?", new String[] { "-1" });
				this.builder.withSelectionBackReference(0, this.backReference);
			}
			else
			{
				throw new IOException("No contact to update set!");
			}
		}
		else if (this.eventId != -1)
		{
			this.builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(this.contentUri, this.eventId)).withYieldAllowed(true);
		}
		return this.builder;
	}

	/**
	 * Add the current operation to the batch.
	 */
	public void apply()
	{
		this.operations.add(this.builder.build());
	}

	public int getBackReference()
	{
		return this.backReference;
	}
}
