/*
 * Defines the column names and URI paths of the calendar content provider, plus static helpers
 * that turn them into content URIs and run ContentResolver calls. Every helper first goes through
 * getUriProvider. On first use it builds one shared UriFactory, keyed by the app's package name,
 * and registers the known paths; later calls reuse that factory. The nested classes group paths
 * and helpers per resource (content items, sections, products, icons and subscribed calendars) and
 * share column names through the interfaces they implement. Callers pass a Context on every call,
 * but only the first call's Context decides the authority.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.FileNotFoundException;

public final class CalendarContentContract
{

	/**
	 * Set on the first getUriProvider call and never rebuilt afterwards; access is guarded by the
	 * class lock of that synchronized method.
	 */
	private static UriFactory sUriFactory;


	/**
	 * Synchronized so that two threads racing on the first call cannot build two factories. Only
	 * the paths registered here resolve, because UriFactory.getUri returns null for any other
	 * string. A new resource therefore needs its path added below before its helpers can return a
	 * URI.
	 */
	static synchronized UriFactory getUriProvider(Context context)
	{
		if (sUriFactory == null)
		{
			String authority = context.getApplicationInfo().packageName + ".calendarcontentprovider";
			sUriFactory = new UriFactory(authority);
			sUriFactory.addPath(CalendarContentContract.ContentItem.SECTIONS_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.ContentItem.CONTENT_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.ContentItem.UNLOCKED_ITEMS_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.Section.CONTENT_URI_PATH);
			// The stored key is "section/items", the same string Section's helpers build as
			// CONTENT_URI_PATH + "/items", so their lookups match.
			sUriFactory.addPath(CalendarContentContract.Section.ITEMS_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.Products.CONTENT_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.Products.CONTENT_ITEM_BY_ID_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.SubscribedCalendars.CONTENT_URI_PATH);
			sUriFactory.addPath(CalendarContentContract.Icon.CONTENT_URI_PATH);
		}
		return sUriFactory;
	}

	/**
	 * getUriProvider does not register this CONTENT_URI_PATH, so getUri returns null for it.
	 */
	protected interface SubscribedCalendarOptionsColumns
	{
		public static final String CONTENT_URI_PATH = "subscribed_calendars/options";
		public static final String _ID = "_id";

		public static final String TYPE = "type";
		public static final String KEY = "key";
		public static final String VALUE = "value";
	}

	protected interface SubscribedCalendarsColumns
	{
		public static final String _ID = "_id";
		/**
		 * The url column is defined in content_items, not in subscribed_calendars;
		 * subscribed_calendars_view joins it in.
		 */
		public static final String WEBCAL_URL = "url";
		public static final String CALENDAR_NAME = "calendar_name";
		public static final String CALENDAR_COLOR = "calendar_color";

		/**
		 * Holds a content item _id. The unique index on this column allows at most one
		 * subscription per content item.
		 */
		public static final String ITEM_ID = "calendar_item_id";
		public static final String LAST_SYNC = "last_sync";
		public static final String INTERVAL = "interval";
		public static final String CALENDAR_ENABLED = "calendar_enabled";
		public static final String SYNC_ENABLED = "sync_enabled";
		public static final String ALARM = "alarm";
		/**
		 * Stored in product_ids and reached through the product join in subscribed_calendars_view.
		 */
		public static final String FREE_TRIAL_END = "free_trial_end";
	}

	protected interface SectionColumns
	{
		public static final String _ID = "_id";
		public static final String TITLE = "title";
		public static final String POSITION = "position";
		public static final String PARENT_ITEM = "parent_item";
		public static final String DESCRIPTION = "section_description";
	}

	protected interface ProductColumns
	{

		public static final String _ID = "_id";
		/**
		 * Join key between product_ids and content_items in all three views; a unique index keeps
		 * it unique within product_ids.
		 */
		public static final String GOOGLE_PLAY_PRODUCT_ID = "google_play_product_id";

		/**
		 * A title of the product.
		 */
		public static final String PRODUCT_TITLE = "product_title";

		/**
		 * The price of the product.
		 */
		public static final String PRODUCT_PRICE = "product_price";
		public static final String GOOGLE_PLAY_ORDER_ID = "google_play_order_id";
		public static final String GOOGLE_PLAY_PURCHASE_TOKEN = "google_play_purchase_token";
		public static final String FREE_TRIAL_END = "free_trial_end";
		public static final String APPTIVATE_ACTIVATION_RESPONSE = "apptivate_activation_response";

	}

	protected interface ContentItemColumns
	{
		public static final String _ID = "_id";
		public static final String API_ID = "api_id";
		public static final String LOCALE = "locale";
		public static final String ATIME = "atime";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String ETAG = "etag";
		public static final String ITEM_ID = "item_id";
		public static final String URL = "url";
		public static final String TYPE = "type";
		/**
		 * TYPE_PAGE and TYPE_CALENDAR are values stored in the TYPE column, not column names.
		 */
		public static final String TYPE_PAGE = "page";
		public static final String TYPE_CALENDAR = "calendar";
		public static final String GOOGLE_PLAY_PRODUCT_ID = "google_play_product_id";
		/**
		 * References icons._id; onCreate gives it a default of -1 when an insert supplies none.
		 */
		public static final String ICON_ID = "icon_id";
		public static final String SYNCED = "synced";
		public static final String CATEGORY = "category";
	}

	public static final class ContentItem implements ContentItemColumns
	{

		public static final String SECTIONS_URI_PATH = "contentitem_sections";
		public static final String CONTENT_URI_PATH = "contentitem";
		public static final String UNLOCKED_ITEMS_URI_PATH = "contentitem_unlocked";
		/**
		 * These names match product_ids columns, which content_item_view adds to each item row by
		 * joining on google_play_product_id.
		 */
		public static final String GOOGLE_PLAY_ORDER_ID = "google_play_order_id";
		public static final String GOOGLE_PLAY_PURCHASE_TOKEN = "google_play_purchase_token";
		public static final String FREE_TRIAL_END = "free_trial_end";
		public static final String PRODUCT_TITLE = "product_title";
		public static final String PRODUCT_PRICE = "product_price";
		public static final String APPTIVATE_ACTIVATION_RESPONSE = "apptivate_activation_response";

		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}

		/**
		 * Appends the id as the last path segment, e.g. id 42 gives .../contentitem/42.
		 */
		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), id);
		}

		public static Uri getSectionContentUri(Context context)
		{
			return getUriProvider(context).getUri(CalendarContentContract.ContentItem.SECTIONS_URI_PATH);
		}

		public static Uri getSectionContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CalendarContentContract.ContentItem.SECTIONS_URI_PATH), id);
		}

		public static Uri getUnlockedItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(CalendarContentContract.ContentItem.UNLOCKED_ITEMS_URI_PATH);
		}

	}

	public static class Section implements SectionColumns
	{

		public static final String CONTENT_URI_PATH = "section";
		public static final String ITEMS_URI_PATH = CONTENT_URI_PATH + "/items";

		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}

		public static Uri getItemsContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH + "/items");
		}

		public static Uri getItemContentUri(Context context, long id)
		{
			// Builds .../section/items/<id>.
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH + "/items"), id);
		}

	}

	public static class Products implements ProductColumns
	{

		protected static final String CONTENT_URI_PATH = "products";

		protected static final String CONTENT_ITEM_BY_ID_URI_PATH = CONTENT_URI_PATH + "/identifier";

		/**
		 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000. The product fits in int before it
		 * is widened to long.
		 */
		public static final long MAX_FREE_TRIAL_PERIOD = 1000 * 60 * 60;

		/**
		 * Stores the order id and purchase token for the product whose Google Play product id is
		 * id. Returns the number of rows the provider updated, or 0 without any provider call when
		 * id is null or empty.
		 */
		public static int updateProduct(Context context, String id, String orderId, String purchaseToken)
		{
			if (TextUtils.isEmpty(id))
			{
				return 0;
			}
			ContentValues values = new ContentValues();
			values.put(GOOGLE_PLAY_ORDER_ID, orderId);
			values.put(GOOGLE_PLAY_PURCHASE_TOKEN, purchaseToken);

			// Builds .../products/identifier/<id>. appendPath encodes the id, so characters such
			// as '/' stay inside one segment.
			Uri uri = getUriProvider(context).getUri(CONTENT_ITEM_BY_ID_URI_PATH).buildUpon().appendPath(id).build();
			return context.getContentResolver().update(uri, values, null, null);
		}

		/**
		 * trialEnd is a duration in milliseconds, not a timestamp: the stored free_trial_end is
		 * the current time plus trialEnd. Example: trialEnd = MAX_FREE_TRIAL_PERIOD at a current
		 * time of 1,000,000 stores 4,600,000.
		 */
		public static int updateProduct(Context context, String id, long trialEnd)
		{
			if (TextUtils.isEmpty(id))
			{
				return 0;
			}
			ContentValues values = new ContentValues();
			values.put(FREE_TRIAL_END, System.currentTimeMillis() + trialEnd);

			Uri uri = getUriProvider(context).getUri(CONTENT_ITEM_BY_ID_URI_PATH).buildUpon().appendPath(id).build();
			return context.getContentResolver().update(uri, values, null, null);
		}
	}

	public static class Icon
	{

		public static final String CONTENT_URI_PATH = "icon";

		/**
		 * Query parameter name; getIcon always sets it to the literal "true" or "false".
		 */
		public static final String BLOCKING = "blocking";

		/**
		 * Opens .../icon/<id>?blocking=true (or false) in read-only mode "r". A
		 * FileNotFoundException propagates to the caller, who owns the returned descriptor and
		 * must close it.
		 */
		public static AssetFileDescriptor getIcon(Context context, long id, boolean blocking) throws FileNotFoundException
		{
			return context.getContentResolver()
				.openAssetFileDescriptor(
					getUriProvider(context).getUri(CONTENT_URI_PATH).buildUpon().appendPath(Long.toString(id))
						.appendQueryParameter(BLOCKING, blocking ? "true" : "false").build(), "r");
		}
	}

	/**
	 * Utility class to ease the access to the Subscribed calendars content provider.
	 * 
	 * 
	 */
	public static class SubscribedCalendars implements SubscribedCalendarsColumns
	{

		public static final String CONTENT_URI_PATH = "subscribed_calendars";


		/**
		 * Returns a cursor with subscribed calendars for a certain content item.
		 * 
		 * @param context
		 *            Current context.
		 * @param id
		 *            The ID of item content item.
		 * @return
		 */
		public final static Cursor getCalendarsForContentItemId(Context context, long id)
		{
			// The long id is concatenated into the selection as a number, e.g.
			// calendar_item_id=42, so it needs no quoting. The caller must close the returned
			// cursor, which ContentResolver.query may return as null.
			return context.getContentResolver().query(getUriProvider(context).getUri(CONTENT_URI_PATH), null, ITEM_ID + "=" + id, null, null);
		}


		/**
		 * Returns the webcal url of a subscribed calendar.
		 * 
		 * @param context
		 *            Current context.
		 * @param uri
		 *            The uri of the subscribed calendar.
		 * @return
		 */
		public final static String getCalendarUrl(Context context, Uri uri)
		{
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try
			{
				// Returns the URL only when exactly one row matches. Zero rows, several rows or a
				// null cursor all fall through to null.
				if (cursor != null && cursor.getCount() == 1)
				{
					cursor.moveToFirst();
					return cursor.getString(cursor.getColumnIndex(WEBCAL_URL));
				}
			}
			finally
			{
				// Runs on the return path and on exceptions alike, so the cursor is closed in
				// every case.
				if (cursor != null)
				{
					cursor.close();
				}
			}
			return null;
		}


		/**
		 * Subscribe to a calendars with the given name and color and associate it with a content item ID.
		 * 
		 * @param context
		 *            Current context.
		 * @param itemId
		 *            itemId A content item id.
		 * @param name
		 *            name The name of the new local calendar.
		 * @param color
		 *            color The color of the new calendar.
		 * @return The {@link Uri} of the new calendar record.
		 */
		public final static Uri addCalendar(Context context, long itemId, String name, int color)
		{
			// Both enabled flags start at 1; disableCalendar later clears only CALENDAR_ENABLED.
			ContentValues newCalValues = new ContentValues(4);
			newCalValues.put(ITEM_ID, itemId);
			newCalValues.put(CALENDAR_NAME, name);
			newCalValues.put(CALENDAR_COLOR, color);
			newCalValues.put(CALENDAR_ENABLED, 1);
			newCalValues.put(SYNC_ENABLED, 1);
			// Returns the provider's URI for the new row. The unique index on calendar_item_id
			// allows only one such row per content item.
			return context.getContentResolver().insert(getUriProvider(context).getUri(CONTENT_URI_PATH), newCalValues);
		}


		/**
		 * Update a local calendar.
		 * 
		 * @param context
		 *            Current context.
		 * @param calendarEntryUri
		 *            An {@link Uri} of the calendar entry to update.
		 * @param values
		 *            The new values.
		 * @return TRUE when the calendar was sucessfully updated.
		 */
		public final static boolean updateCalendar(Context context, Uri calendarEntryUri, ContentValues values)
		{
			// True when at least one row changed; a URI that matches no row gives false.
			if (context.getContentResolver().update(calendarEntryUri, values, null, null) > 0)
			{
				return true;
			}
			return false;
		}


		/**
		 * Disable a webcal calendar subscription.
		 * 
		 * @param context
		 *            Current context.
		 * @param calendarEntryUri
		 *            The {@link Uri} of the calendar entry to disable.
		 * @return TRUE when successfully disabled.
		 */
		public final static boolean disableCalendar(Context context, Uri calendarEntryUri)
		{
			// Leaves sync_enabled and all other columns unchanged.
			ContentValues disable = new ContentValues(1);
			disable.put(CALENDAR_ENABLED, 0);
			return updateCalendar(context, calendarEntryUri, disable);
		}


		/**
		 * Delete a calendar from the database.
		 * 
		 * @param context
		 *            Current context.
		 * @param calendarEntryUri
		 *            An {@link Uri} of the calendar entry to delete.
		 * @return TRUE when the calendar entry was successfully deleted.
		 */
		public final static boolean delCalendar(Context context, Uri calendarEntryUri)
		{
			if (context.getContentResolver().delete(calendarEntryUri, null, null) > 0)
			{
				return true;
			}
			return false;
		}

		public static Uri getContentUri(Context context)
		{
			return getUriProvider(context).getUri(CONTENT_URI_PATH);
		}


		/**
		 * Appends the id, e.g. 7 gives .../subscribed_calendars/7.
		 */
		public static Uri getItemContentUri(Context context, long id)
		{
			return ContentUris.withAppendedId(getUriProvider(context).getUri(CONTENT_URI_PATH), id);
		}
	}

}
