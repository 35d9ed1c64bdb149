package external.android.provider;

import android.provider.CalendarContract;

/**
 * Event columns whose names differ between versions of Android's calendar provider, mapped to the current {@link CalendarContract}.
 */
public final class CalendarCompat
{
	/**
	 * Whether the provider is the legacy one without deleted and dirty columns.
	 */
	public static final boolean LEGACY = false;

	/**
	 * Event column names, each mapped to the current CalendarContract column; ETAG uses the name
	 * CalendarProvider gives it.
	 */
	public interface EventColumns
	{
		/**
		 * The access level: 1 confidential, 2 private, 3 public.
		 */
		String PRIVACY = CalendarContract.Events.ACCESS_LEVEL;

		/**
		 * The availability: 0 busy, 1 free.
		 */
		String AVAILABILITY = CalendarContract.Events.AVAILABILITY;

		/**
		 * This is the same column as CalendarProvider.EventColumns.ETAG, so both names read and
		 * write one place.
		 */
		String ETAG = CalendarProvider.EventColumns.ETAG;

		/**
		 * Set when the event has been changed on the device.
		 */
		String DIRTY = CalendarContract.Events.DIRTY;

		/**
		 * The source of the event an exception belongs to.
		 */
		String ORIGINAL_EVENT = CalendarContract.Events.ORIGINAL_SYNC_ID;
	}
}
