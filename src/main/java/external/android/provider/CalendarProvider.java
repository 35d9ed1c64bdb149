package external.android.provider;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The names under which the sync engine reads and writes the tables of Android's calendar provider, mapped to the columns of
 * {@link CalendarContract}.
 */
public final class CalendarProvider
{
	/**
	 * Whether events are deleted through their own URI instead of a selection.
	 */
	public static final boolean byOwner = false;

	/**
	 * Whether the provider takes owner and account of an event from its calendar, so they are not written with the event.
	 */
	public static final boolean byApp = true;

	/**
	 * Whether the events table lacks the deleted column.
	 */
	public static final boolean NO_DELETED_COLUMN = false;

	/**
	 * These are event columns under the sync engine's own names. The etag is kept in SYNC_DATA1.
	 */
	public interface EventColumns
	{
		/**
		 * The source of the event an exception belongs to.
		 */
		String ORIGINAL_SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;

		/**
		 * The etag of the feed entry an event comes from.
		 */
		String ETAG = CalendarContract.Events.SYNC_DATA1;

		/**
		 * Set when the event has been changed on the device.
		 */
		String DIRTY = CalendarContract.Events.DIRTY;
	}

	/**
	 * The events table of the provider. The RAW_EVENT_ names are the same columns as in
	 * EventColumns, under other names.
	 */
	public static final class Events implements EventColumns
	{
		public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;

		public static final String RAW_EVENT_OWNER = CalendarContract.Events.OWNER_ACCOUNT;

		public static final String RAW_EVENT_ACCOUNT = CalendarContract.Events.ACCOUNT_NAME;

		/**
		 * Where an exception stores the source of its event, in place of _sync_id.
		 */
		public static final String RAW_EVENT_ORIGINAL_SYNC_ID = ORIGINAL_SYNC_ID;

		/**
		 * Where an event stores its etag.
		 */
		public static final String RAW_EVENT_ETAG = ETAG;

		/**
		 * This is the same column as EventColumns.DIRTY.
		 */
		public static final String RAW_EVENT_DIRTY = CalendarContract.Events.DIRTY;
	}

	/**
	 * The query parameters that name the account of a sync adapter.
	 */
	public static final class SyncAdapterParams
	{
		/**
		 * These are named like the calendar columns, because a call with CALLER_IS_SYNCADAPTER has
		 * to carry account_name and account_type as query parameters.
		 */
		public static final String PARAM_ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;

		public static final String PARAM_ACCOUNT_TYPE = CalendarContract.Calendars.ACCOUNT_TYPE;
	}
}
