/*
 * Serves catalogue pages, their sections and sub-items, unlocked items, product ids, subscriptions
 * and icons from the CalendarDatabaseHelper database. Page queries first call refreshPage, which
 * downloads through a lazily created AbstractServiceHelper when the stored copy is missing or
 * stale. Inserting a subscription also creates a read-only local calendar in the calendar provider
 * and sets up syncing for the account. Updates and deletes are passed on to that calendar, which
 * is found by the subscription URI stored in it. Icons are cached as PNG files and downloaded only
 * when a caller asks for a blocking open.
 */
package org.dmfs.android.calendarcontent.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Icon;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Products;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.dmfs.android.calendarcontent.util.ChunkedByteBuffer;
import org.dmfs.android.calendarcontent.util.ImageScaler;
import org.dmfs.eventsync.EventsDatabase;
import org.dmfs.sync.adapter.PeriodicSyncHelper;
import org.dmfs.util.StringUtils;


/**
 * The content provider behind {@link CalendarContentContract}. It serves the catalogue pages that the {@link AbstractServiceHelper} downloads into
 * the {@link CalendarDatabaseHelper} database, the subscriptions and their local calendars, the products and the icons.
 */
public class CalendarContentProvider extends ContentProvider
{
	/**
	 * Match codes that uriMatcher returns for the URI patterns registered in onCreate.
	 */
	private final static int CONTENT_ITEMS = 1;
	private final static int CONTENT_ITEM_ID = 2;
	private final static int CONTENT_ITEM_SECTIONS = 3;
	private final static int CONTENT_ITEM_SECTIONS_ID = 4;
	private final static int UNLOCKED_ITEMS = 5;
	private final static int SECTIONS = 6;
	private final static int SECTION_ITEMS = 7;
	private final static int SECTION_ITEMS_ID = 8;
	private final static int PRODUCT_BY_ID = 9;
	private final static int SUBSCRIBED_CALENDARS = 10;
	private final static int SUBSCRIBED_CALENDAR_ID = 11;
	private final static int ICON_ID = 12;

	/**
	 * The sync interval of a subscription that doesn't set one: one day.
	 */
	private final static long DEFAULT_INTERVAL = DateUtils.DAY_IN_MILLIS;

	/**
	 * The maximum width and height of an icon.
	 */
	private final static int ICON_SIZE = 128;

	/**
	 * Set in onCreate. Every query, insert, update, delete and getType call depends on these
	 * patterns.
	 */
	private UriMatcher uriMatcher;
	private CalendarDatabaseHelper databaseHelper;
	private AbstractServiceHelper serviceHelper;


	@Override
	public boolean onCreate()
	{
		// The authority is read from the contract at runtime, so the patterns match whatever
		// authority this app instance uses.
		String authority = CalendarContentContract.getUriProvider(getContext()).authority;
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, ContentItem.CONTENT_URI_PATH, CONTENT_ITEMS);
		uriMatcher.addURI(authority, ContentItem.CONTENT_URI_PATH + "/#", CONTENT_ITEM_ID);
		uriMatcher.addURI(authority, ContentItem.SECTIONS_URI_PATH, CONTENT_ITEM_SECTIONS);
		uriMatcher.addURI(authority, ContentItem.SECTIONS_URI_PATH + "/#", CONTENT_ITEM_SECTIONS_ID);
		uriMatcher.addURI(authority, ContentItem.UNLOCKED_ITEMS_URI_PATH, UNLOCKED_ITEMS);
		uriMatcher.addURI(authority, Section.CONTENT_URI_PATH, SECTIONS);
		uriMatcher.addURI(authority, Section.ITEMS_URI_PATH, SECTION_ITEMS);
		uriMatcher.addURI(authority, Section.ITEMS_URI_PATH + "/#", SECTION_ITEMS_ID);
		uriMatcher.addURI(authority, Products.CONTENT_ITEM_BY_ID_URI_PATH + "/*", PRODUCT_BY_ID);
		uriMatcher.addURI(authority, SubscribedCalendars.CONTENT_URI_PATH, SUBSCRIBED_CALENDARS);
		uriMatcher.addURI(authority, SubscribedCalendars.CONTENT_URI_PATH + "/#", SUBSCRIBED_CALENDAR_ID);
		uriMatcher.addURI(authority, Icon.CONTENT_URI_PATH + "/#", ICON_ID);
		databaseHelper = new CalendarDatabaseHelper(getContext());
		return true;
	}


	/**
	 * Created on first use rather than in onCreate. The synchronized modifier ensures concurrent
	 * callers share one instance, built on the writable database.
	 */
	private synchronized AbstractServiceHelper getServiceHelper()
	{
		if (serviceHelper == null)
		{
			serviceHelper = AbstractServiceHelper.createServiceHelper(getContext(), databaseHelper.getWritableDatabase());
		}
		return serviceHelper;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case CONTENT_ITEMS:
			{
				// the start page for the device's locale and country
				Locale locale = Locale.getDefault();
				AbstractServiceHelper helper = getServiceHelper();
				// The country is passed as null rather than as an empty string when the locale has
				// none.
				String url = helper.appendLocation(helper.buildStartPageUrl(locale.getLanguage(), locale.getCountry()),
					TextUtils.isEmpty(locale.getCountry()) ? null : locale.getCountry());
				// For the start page the URL itself is the lookup key, so refreshPage can download
				// the page even when no row exists yet.
				long id = refreshPage(db, "url=?", url, true);
				// Returns the row under the id that refreshPage reports, which may come from a
				// fresh download.
				return query(db, "content_item_view", projection, "_id=?", id, selection, selectionArgs, sortOrder);
			}
			case CONTENT_ITEM_ID:
			{
				long id = ContentUris.parseId(uri);
				// Here the URL is taken from the stored row. An id with no row gets no download,
				// and the query that follows simply finds nothing.
				refreshPage(db, "_id=?", Long.toString(id), false);
				return query(db, "content_item_view", projection, "_id=?", id, selection, selectionArgs, sortOrder);
			}
			case CONTENT_ITEM_SECTIONS:
			case SECTIONS:
				return db.query("sections", projection, selection, selectionArgs, null, null, sortOrder);
			case CONTENT_ITEM_SECTIONS_ID:
				// The sections of one item, ordered by their position unless the caller gives an
				// order.
				return query(db, "sections", projection, "parent_item=?", ContentUris.parseId(uri), selection, selectionArgs,
					sortOrder == null ? Section.POSITION : sortOrder);
			case UNLOCKED_ITEMS:
				// An item counts as unlocked if it has an order id, a free trial that ends after
				// now, or an activation response. The current time is the first argument because
				// this fixed clause comes before the caller's selection.
				return db.query("content_item_view", projection, withSelection("google_play_order_id <> '' OR free_trial_end > ? OR apptivate_activation_response <> ''",
					selection), withArgs(new String[] { Long.toString(System.currentTimeMillis()) }, selectionArgs), null, null, sortOrder);
			case SECTION_ITEMS:
				return db.query("subitem_view", projection, selection, selectionArgs, null, null, sortOrder);
			case SECTION_ITEMS_ID:
				// The items of one section, ordered by position unless the caller gives an order.
				return query(db, "subitem_view", projection, "section_id=?", ContentUris.parseId(uri), selection, selectionArgs,
					sortOrder == null ? "position" : sortOrder);
			case SUBSCRIBED_CALENDARS:
				return db.query("subscribed_calendars_view", projection, selection, selectionArgs, null, null, sortOrder);
			case SUBSCRIBED_CALENDAR_ID:
				return query(db, "subscribed_calendars_view", projection, "_id=?", ContentUris.parseId(uri), selection, selectionArgs, sortOrder);
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
	}


	/**
	 * Narrows a table to the row whose column in `own` equals id, then ANDs in the caller's
	 * selection. The id is placed first among the arguments, in the same order as the clauses.
	 */
	private static Cursor query(SQLiteDatabase db, String table, String[] projection, String own, long id, String selection, String[] selectionArgs,
		String sortOrder)
	{
		return db.query(table, projection, withSelection(own, selection), withArgs(new String[] { Long.toString(id) }, selectionArgs), null, null,
			sortOrder);
	}


	private static String withSelection(String own, String selection)
	{
		// The parentheses keep a caller's OR inside its own group. Example: "_id=?" and "a=1 OR
		// b=2" give "(_id=?) AND (a=1 OR b=2)".
		return TextUtils.isEmpty(selection) ? own : "(" + own + ") AND (" + selection + ")";
	}


	private static String[] withArgs(String[] own, String[] args)
	{
		// With no caller arguments the fixed ones are used alone. Otherwise they come first, so
		// they bind to the first placeholders.
		if (args == null)
		{
			return own;
		}
		String[] result = new String[own.length + args.length];
		System.arraycopy(own, 0, result, 0, own.length);
		System.arraycopy(args, 0, result, own.length, args.length);
		return result;
	}


	/**
	 * Downloads a page that has not been downloaded yet or that is stale by the rule of the service helper's cache check: a page downloaded less than
	 * 15 minutes ago or failed less than a minute ago in the current locale is not fetched again.
	 * 
	 * @param topLevel
	 *            Whether the page is a top level page, which takes its id from the page itself.
	 * @return The id of the page or <code>-1</code> if there is none.
	 */
	private long refreshPage(SQLiteDatabase db, String selection, String arg, boolean topLevel)
	{
		// Stays -1 when no row matches.
		long id = -1;
		String url = topLevel ? arg : null;
		String etag = null;
		Cursor cursor = db.query("content_items", new String[] { "_id", "url", "etag", "last_download_time", "last_fail_time", "locale", "type" },
			selection, new String[] { arg }, null, null, null);
		try
		{
			// Only an existing row can make the download unnecessary. Without a row the page is
			// always fetched.
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
				url = cursor.getString(1);
				etag = cursor.getString(2);
				long now = System.currentTimeMillis();
				long lastDownload = cursor.getLong(3);
				long lastFail = cursor.getLong(4);
				// Skips the download when the row is not a page at all, or when the page was
				// downloaded within 15 minutes or failed within one minute and its stored locale
				// matches the device language. Example: a page downloaded 10 minutes ago under
				// "de" is reused on a "de" device but fetched again on an "en" device.
				if (!ContentItem.TYPE_PAGE.equals(cursor.getString(6))
					|| ((lastDownload > 0 && now - lastDownload < 15 * DateUtils.MINUTE_IN_MILLIS) || (lastFail > 0 && now - lastFail < DateUtils.MINUTE_IN_MILLIS))
					&& TextUtils.equals(Locale.getDefault().getLanguage(), cursor.getString(5)))
				{
					return id;
				}
			}
		}
		finally
		{
			cursor.close();
		}
		// Without a URL there is nothing to fetch, so the known id, or -1, is returned.
		if (TextUtils.isEmpty(url))
		{
			return id;
		}
		// A top-level page is passed id 0 and takes its id from the downloaded page. Other pages
		// keep their own id. The stored etag is handed to the download as well.
		long result = getServiceHelper().downloadPage(topLevel ? 0 : id, url, etag);
		// A result of zero or less keeps the id that was already known.
		return result > 0 ? result : id;
	}


	@Override
	public String getType(Uri uri)
	{
		// Only icons have a MIME type. Every other URI gets null.
		return uriMatcher.match(uri) == ICON_ID ? "image/png" : null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Only the subscription list accepts inserts.
		if (uriMatcher.match(uri) != SUBSCRIBED_CALENDARS)
		{
			throw new IllegalArgumentException("can not insert into " + uri);
		}
		Account account = AccountHelper.getAccount(getContext());
		// Subscriptions without an interval get DEFAULT_INTERVAL, so the periodic sync set up
		// below always has a value.
		if (!values.containsKey(SubscribedCalendars.INTERVAL))
		{
			values.put(SubscribedCalendars.INTERVAL, DEFAULT_INTERVAL);
		}
		long id = databaseHelper.getWritableDatabase().insert("subscribed_calendars", null, values);
		if (id < 0)
		{
			// If the row insert fails, no calendar is created and no sync is set up.
			return null;
		}
		Uri result = ContentUris.withAppendedId(uri, id);

		// create the local calendar, it refers to the subscription by its uri
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, account.name);
		calendar.put(Calendars.ACCOUNT_TYPE, account.type);
		calendar.put(Calendars.OWNER_ACCOUNT, account.name);
		calendar.put(Calendars.NAME, values.getAsString(SubscribedCalendars.CALENDAR_NAME));
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, values.getAsString(SubscribedCalendars.CALENDAR_NAME));
		calendar.put(Calendars.CALENDAR_COLOR, values.getAsInteger(SubscribedCalendars.CALENDAR_COLOR));
		// The calendar is read-only because its events come from the subscription, not from the
		// user.
		calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		calendar.put(Calendars.VISIBLE, 1);
		calendar.put(Calendars.SYNC_EVENTS, 1);
		// Stores the subscription URI in the calendar. update and delete use this string to find
		// the calendar.
		calendar.put(EventsDatabase.URL, result.toString());
		// The calendar is inserted with sync-adapter rights for the account, as the calendar
		// provider requires for creating calendars.
		getContext().getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI, account), calendar);

		// Makes the account syncable and turns on automatic sync, adds a periodic sync at the
		// subscription interval, and asks for a first sync right away.
		ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
		PeriodicSyncHelper.addPeriodicSyncs(account, values.getAsLong(SubscribedCalendars.INTERVAL), new Bundle());
		ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
		return result;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case PRODUCT_BY_ID:
			{
				String productId = uri.getLastPathSegment();
				// Works as an upsert keyed by the product id in the URI.
				int count = db.update("product_ids", values, "google_play_product_id=?", new String[] { productId });
				if (count == 0)
				{
					// the catalogue didn't name this product yet
					values.put(Products.GOOGLE_PLAY_PRODUCT_ID, productId);
					// A failed insert returns -1 and is counted as zero rows.
					count = db.insert("product_ids", null, values) < 0 ? 0 : 1;
				}
				return count;
			}
			case SUBSCRIBED_CALENDARS:
			case SUBSCRIBED_CALENDAR_ID:
			{
				// apply the changes to the local calendars too
				Account account = AccountHelper.getAccount(getContext());
				// Only the fields that were changed are copied, and each is renamed to its
				// calendar column. Enabling a subscription maps to SYNC_EVENTS.
				ContentValues calendar = new ContentValues();
				if (values.containsKey(SubscribedCalendars.CALENDAR_NAME))
				{
					calendar.put(Calendars.CALENDAR_DISPLAY_NAME, values.getAsString(SubscribedCalendars.CALENDAR_NAME));
				}
				if (values.containsKey(SubscribedCalendars.CALENDAR_COLOR))
				{
					calendar.put(Calendars.CALENDAR_COLOR, values.getAsInteger(SubscribedCalendars.CALENDAR_COLOR));
				}
				if (values.containsKey(SubscribedCalendars.CALENDAR_ENABLED))
				{
					calendar.put(Calendars.SYNC_EVENTS, values.getAsInteger(SubscribedCalendars.CALENDAR_ENABLED));
				}
				int count = 0;
				// The matching subscriptions are collected first, so the caller's selection is
				// applied to the view. Each one is then updated by its own id.
				for (Uri subscription : getSubscriptions(uri, selection, selectionArgs))
				{
					count += db.update("subscribed_calendars", values, "_id=?", new String[] { subscription.getLastPathSegment() });
					// If none of the changed fields concerns the calendar, the calendar provider
					// is not called.
					if (calendar.size() > 0)
					{
						getContext().getContentResolver().update(asSyncAdapter(Calendars.CONTENT_URI, account), calendar, EventsDatabase.URL + "=?",
							new String[] { subscription.toString() });
					}
				}
				if (values.containsKey(SubscribedCalendars.INTERVAL))
				{
					// The periodic sync is set for the whole account, once per call rather than
					// once per subscription.
					PeriodicSyncHelper.addPeriodicSyncs(account, values.getAsLong(SubscribedCalendars.INTERVAL), new Bundle());
				}
				// Counts only the subscription rows that were updated, not the calendars.
				return count;
			}
			default:
				throw new IllegalArgumentException("can not update " + uri);
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = uriMatcher.match(uri);
		// Only subscriptions can be deleted. Each deleted row also takes its local calendar with
		// it.
		if (match != SUBSCRIBED_CALENDARS && match != SUBSCRIBED_CALENDAR_ID)
		{
			throw new IllegalArgumentException("can not delete " + uri);
		}
		Account account = AccountHelper.getAccount(getContext());
		int count = 0;
		for (Uri subscription : getSubscriptions(uri, selection, selectionArgs))
		{
			count += databaseHelper.getWritableDatabase().delete("subscribed_calendars", "_id=?", new String[] { subscription.getLastPathSegment() });
			getContext().getContentResolver().delete(asSyncAdapter(Calendars.CONTENT_URI, account), EventsDatabase.URL + "=?",
				new String[] { subscription.toString() });
		}
		return count;
	}


	/**
	 * Returns the {@link Uri}s of the subscriptions the given {@link Uri} and selection select.
	 */
	private List<Uri> getSubscriptions(Uri uri, String selection, String[] selectionArgs)
	{
		List<Uri> result = new ArrayList<Uri>();
		// Goes through this provider's own query, so the URI must be the subscription list or a
		// single subscription; any other URI makes query throw.
		Cursor cursor = query(uri, new String[] { SubscribedCalendars._ID }, selection, selectionArgs, null);
		try
		{
			while (cursor.moveToNext())
			{
				result.add(SubscribedCalendars.getItemContentUri(getContext(), cursor.getLong(0)));
			}
		}
		finally
		{
			cursor.close();
		}
		return result;
	}


	private static Uri asSyncAdapter(Uri uri, Account account)
	{
		// Marks the call as coming from the sync adapter of the given account, which the calendar
		// provider needs for these writes.
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
	}


	/**
	 * Opens an icon. A blocking call downloads the icon if there is no current local copy, otherwise only the local copy is served.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		if (uriMatcher.match(uri) != ICON_ID)
		{
			throw new FileNotFoundException("no file at " + uri);
		}
		long id = ContentUris.parseId(uri);
		// Icons are cached as icons/<id>.png under the app's cache directory.
		File file = new File(new File(getContext().getCacheDir(), "icons"), id + ".png");

		// Only a blocking open may download. A non-blocking open serves only what is already in
		// the cache.
		if (Boolean.parseBoolean(uri.getQueryParameter(Icon.BLOCKING)))
		{
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			Cursor cursor = db.query("icons", new String[] { "url", "etag" }, "_id=?", new String[] { Long.toString(id) }, null, null, null);
			try
			{
				// an empty etag means the local copy is outdated
				if (cursor.moveToFirst() && (!file.exists() || TextUtils.isEmpty(cursor.getString(1))))
				{
					String etag = downloadIcon(cursor.getString(0), file);
					ContentValues values = new ContentValues(1);
					// A missing ETag is stored as "". That marks the copy as outdated again, so
					// the next blocking open downloads it once more.
					values.put("etag", etag == null ? "" : etag);
					db.update("icons", values, "_id=?", new String[] { Long.toString(id) });
				}
			}
			finally
			{
				cursor.close();
			}
		}

		// Reached both when a non-blocking open finds no cached file and when there is no icon
		// row.
		if (!file.exists())
		{
			throw new FileNotFoundException("icon " + id + " not available");
		}
		// Opened read-only with an unknown length, so callers read the file to its end.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}


	/**
	 * Downloads an icon, scales it down to {@link #ICON_SIZE} and stores it in the given file.
	 * 
	 * @return The etag of the icon.
	 */
	private String downloadIcon(String url, File file) throws FileNotFoundException
	{
		// Each download uses its own client, and its connections are shut down in the finally
		// block.
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null)
			{
				// The entity is consumed before throwing, which releases the connection.
				EntityUtils.consume(entity);
				throw new FileNotFoundException("could not download icon " + url);
			}
			ChunkedByteBuffer buffer = new ChunkedByteBuffer();
			InputStream in = entity.getContent();
			try
			{
				byte[] chunk = new byte[4096];
				int read;
				// Reads until read returns -1 at the end of the stream.
				while ((read = in.read(chunk)) > 0)
				{
					buffer.write(chunk, 0, read);
				}
			}
			finally
			{
				in.close();
			}

			ImageScaler scaler = new ImageScaler(buffer.toByteArray());
			// The image is given ICON_SIZE in both directions as its bounds.
			scaler.setBounds(ICON_SIZE, ICON_SIZE);
			byte[] png = scaler.encodeToPng();

			file.getParentFile().mkdirs();
			// The image is written to a temporary file and then renamed into place, so an open of
			// the final path never finds a half-written icon.
			File temp = new File(file.getPath() + ".tmp");
			OutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(png);
			}
			finally
			{
				out.close();
			}
			temp.renameTo(file);

			org.apache.http.Header etag = response.getFirstHeader("ETag");
			// The quotes around the ETag value are removed before it is stored.
			return etag == null ? null : StringUtils.unquote(etag.getValue());
		}
		catch (FileNotFoundException e)
		{
			// Rethrown as it is, because FileNotFoundException is an IOException and would
			// otherwise be wrapped by the next catch.
			throw e;
		}
		catch (IOException e)
		{
			// Network and file errors become FileNotFoundException, the only checked exception
			// openAssetFile may throw.
			throw new FileNotFoundException("could not download icon " + url + ": " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			// not an image
			throw new FileNotFoundException("could not decode icon " + url);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
