/*
 * Runs EventStoreImpl against a stub calendar provider registered under the CalendarContract
 * authority, with two events in calendar 1. Each event stores its Base64-encoded source in
 * _SYNC_ID and its etag in SYNC_DATA1. Each test creates an EventOperation by source, records
 * updates, applies them and flushes the store, then reads the row back to see which event changed.
 */
package org.dmfs.eventsync;

import static org.junit.Assert.assertEquals;

import org.dmfs.stubs.DeviceCalendarProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Base64;


/**
 * Writes events of a calendar known by their source through {@link EventOperation}s into the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EventOperationTest
{
	private static final String SOURCE = "http://127.0.0.1/feed.ics#meeting";

	private ContentResolver resolver;
	private EventStoreImpl store;
	private long other;
	private long meeting;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		store = new EventStoreImpl(resolver, "account", "type");
		store.setCalendarId(1);
		// Both events start with etag1, so a later etag change on one of them shows which event an
		// operation reached.
		other = event("http://127.0.0.1/feed.ics#other");
		meeting = event(SOURCE);
	}


	private long event(String source)
	{
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, 1);
		values.put(Events.SYNC_DATA1, "etag1");
		// The source is stored encoded, so the asserts compare _SYNC_ID against encode() rather
		// than against the plain source.
		values.put(Events._SYNC_ID, encode(source));
		return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
	}


	private static String encode(String source)
	{
		return Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}


	private String column(long id, String column)
	{
		Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null, null, null);
		// The result of moveToFirst is not checked, so an id with no row makes getString throw.
		c.moveToFirst();
		String result = c.getString(c.getColumnIndex(column));
		c.close();
		return result;
	}


	@Test
	public void testUpdateBySourceSelectsTheStoredSource() throws Exception
	{
		EventOperation op = store.createOperation(SOURCE);
		op.update(SOURCE + "-2", "etag2", false);
		op.apply();
		store.flush();
		assertEquals("etag2", column(meeting, Events.SYNC_DATA1));
		assertEquals(encode(SOURCE + "-2"), column(meeting, Events._SYNC_ID));

		// This lookup uses the new source, so it only finds the meeting if the first update stored
		// SOURCE-2 as its _SYNC_ID.
		op = store.createOperation(SOURCE + "-2");
		op.update(null, "etag3", false);
		op.apply();
		store.flush();
		assertEquals("etag3", column(meeting, Events.SYNC_DATA1));
	}


	@Test
	public void testSecondUpdateBySourceHitsTheSameEvent() throws Exception
	{
		EventOperation op = store.createOperation(SOURCE);
		op.update(SOURCE, "etag2", false);
		op.apply();
		// The same operation is applied twice before a single flush; the later etag must win and
		// the other event must keep etag1.
		op.update(SOURCE, "etag3", false);
		op.apply();
		store.flush();
		assertEquals("etag3", column(meeting, Events.SYNC_DATA1));
		assertEquals("etag1", column(other, Events.SYNC_DATA1));
	}
}
