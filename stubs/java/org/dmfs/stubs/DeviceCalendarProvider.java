package org.dmfs.stubs;

import java.util.ArrayList;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;


/**
 * STAND-IN, not part of the app: Android's own calendar provider ({@code com.android.calendar}), a part of the device that Robolectric does not
 * have. A small provider on an in-memory SQLite database with the tables Calendars, Events, Reminders and Attendees and the columns the app uses.
 * A caller with {@code caller_is_syncadapter=true} writes rows as given and deletes them for good; any other caller marks the events it changes
 * dirty and the events it deletes deleted. Every write is announced with notifyChange. Register it with
 * {@code Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY)}.
 */
public final class DeviceCalendarProvider extends ContentProvider
{
	private SQLiteDatabase db;


	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, ownerAccount TEXT, name TEXT, "
			+ "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER, sync_events INTEGER, cal_sync1 TEXT, "
			+ "cal_sync2 TEXT)");
		db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT, sync_data1 TEXT, "
			+ "original_sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, title TEXT, description TEXT, eventLocation TEXT, "
			+ "dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, "
			+ "exdate TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, "
			+ "eventStatus INTEGER, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, organizer TEXT)");
		db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
		db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
			+ "attendeeType INTEGER, attendeeStatus INTEGER, attendeeRelationship INTEGER)");
		return true;
	}


	/**
	 * The table a URI names: its first path segment with a capital letter.
	 */
	private static String table(Uri uri)
	{
		String name = uri.getPathSegments().get(0);
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}


	/**
	 * The selection with the row id of the URI, if it has one.
	 */
	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selection;
		}
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}


	/**
	 * The selection arguments with the row id of the URI first, if it has one.
	 */
	private static String[] args(Uri uri, String[] selectionArgs)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selectionArgs;
		}
		String[] result = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		result[0] = Long.toString(ContentUris.parseId(uri));
		if (selectionArgs != null)
		{
			System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
		}
		return result;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// This stub reads Events straight from its table, so Calendars columns such as
		// account_name are missing. The Android provider serves Events from a view joined with
		// Calendars, where they are present.
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		values = new ContentValues(values);
		if ("Events".equals(table(uri)) && !isSyncAdapter(uri))
		{
			values.put(CalendarContract.Events.DIRTY, 1);
		}
		long id = db.insertOrThrow(table(uri), null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		values = new ContentValues(values);
		if ("Events".equals(table(uri)) && !isSyncAdapter(uri))
		{
			values.put(CalendarContract.Events.DIRTY, 1);
		}
		notifyChange(uri);
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		notifyChange(uri);
		if (!"Events".equals(table))
		{
			return db.delete(table, where(uri, selection), args(uri, selectionArgs));
		}
		if (!isSyncAdapter(uri))
		{
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.DELETED, 1);
			values.put(CalendarContract.Events.DIRTY, 1);
			return db.update(table, values, where(uri, selection), args(uri, selectionArgs));
		}
		// the reminders and attendees of an event go with it
		String events = "event_id IN (SELECT _id FROM Events WHERE " + (where(uri, selection) == null ? "1" : where(uri, selection)) + ")";
		db.delete("Reminders", events, args(uri, selectionArgs));
		db.delete("Attendees", events, args(uri, selectionArgs));
		return db.delete(table, where(uri, selection), args(uri, selectionArgs));
	}


	/**
	 * Applies the operations in one transaction; back references work as in any provider.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * Tells observers of the URI about a write, as the real provider does.
	 */
	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null, !isSyncAdapter(uri));
	}


	@Override
	public String getType(Uri uri)
	{
		// Always null in this stub, whereas the Android calendar provider answers a MIME type for
		// its event URIs.
		return null;
	}
}
