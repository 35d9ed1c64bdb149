/*
 * Syncs a feed from a local HttpServer into DeviceCalendarProvider through SyncManager and checks
 * the rows written. setUp starts the server on a free port and inserts a calendar for the helper's
 * account whose CAL_SYNC1 holds the feed URL. Each sync call replaces the feed text and runs one
 * sync. The handler records every request method, answers HEAD with 200 and GET with getStatus,
 * and tags the feed with an ETag from its hash code, so any change of text, even of component
 * order, gives a new tag. rows and event read the results back for the assertions.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.dmfs.stubs.DeviceCalendarProvider;
import org.dmfs.stubs.SyncManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.sun.net.httpserver.HttpServer;


/**
 * Syncs a subscribed calendar from a feed on a local HTTP server through {@link SyncService}'s sync adapter into the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest
{
	/**
	 * The meeting starts at 11:00 Berlin time, 10:00 UTC in January, and ends at 11:30 UTC, so the
	 * stored times are 90 minutes apart: 1799580600000 - 1799575200000 = 5400000; %s is the
	 * summary filled in by String.format.
	 */
	private static final String MEETING = "BEGIN:VEVENT\r\nUID:meeting\r\nDTSTAMP:20261201T000000Z\r\n"
		+ "DTSTART;TZID=Europe/Berlin:20270110T110000\r\nDTEND:20270110T113000Z\r\nSUMMARY:%s\r\nLOCATION:Room 1\r\nDESCRIPTION:Agenda\r\n"
		+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n";
	/**
	 * A date-only event for one day; stored as all-day, its end lies exactly 86400000 ms after its
	 * start.
	 */
	private static final String HOLIDAY = "BEGIN:VEVENT\r\nUID:holiday\r\nDTSTAMP:20261201T000000Z\r\nDTSTART;VALUE=DATE:20270115\r\n"
		+ "DTEND;VALUE=DATE:20270116\r\nSUMMARY:Holiday\r\nEND:VEVENT\r\n";
	/**
	 * Four weekly instances from 1 January at 09:00 UTC; EXDATE drops the one on the 8th, and a
	 * second VEVENT with the same UID and a RECURRENCE-ID moves the one on the 15th an hour later.
	 */
	private static final String WEEKLY = "BEGIN:VEVENT\r\nUID:weekly\r\nDTSTAMP:20261201T000000Z\r\nDTSTART:20270101T090000Z\r\nDURATION:PT1H\r\n"
		+ "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE:20270108T090000Z\r\nSUMMARY:Weekly\r\nEND:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:weekly\r\nDTSTAMP:20261201T000000Z\r\nRECURRENCE-ID:20270115T090000Z\r\nDTSTART:20270115T100000Z\r\n"
		+ "DTEND:20270115T110000Z\r\nSUMMARY:Weekly moved\r\nEND:VEVENT\r\n";

	private HttpServer server;
	/**
	 * volatile because the server thread reads feed and getStatus while the test thread sets them.
	 */
	private volatile String feed;
	private volatile int getStatus = 200;
	/**
	 * Synchronized because the handler adds from the server thread.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ContentResolver resolver;
	private Account account;


	@Before
	public void setUp() throws Exception
	{
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads feed at request time, so feed must be set before any sync.
		server.createContext("/feed.ics", exchange -> {
			requests.add(exchange.getRequestMethod());
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/calendar");
			// The tag is the quoted hash code of the current feed text.
			exchange.getResponseHeaders().add("ETag", "\"" + feed.hashCode() + "\"");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// HEAD gets 200 and no body (length -1); GET gets getStatus with the full body length.
			exchange.sendResponseHeaders(head ? 200 : getStatus, head ? -1 : body.length);
			if (!head)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();

		account = AccountHelper.getAccount(RuntimeEnvironment.getApplication());
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, account.name);
		calendar.put(Calendars.ACCOUNT_TYPE, account.type);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Feed");
		// SYNC_EVENTS 1 marks the calendar for syncing; CAL_SYNC1 holds the feed URL the adapter
		// downloads.
		calendar.put(Calendars.SYNC_EVENTS, 1);
		calendar.put(Calendars.CAL_SYNC1, "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.ics");
		resolver.insert(Calendars.CONTENT_URI, calendar);
	}


	@After
	public void tearDown()
	{
		server.stop(0);
	}


	private void sync(String... components) throws Exception
	{
		// Wraps the components in a VCALENDAR with CRLF line ends and stores it before the sync
		// reads it.
		feed = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + String.join("", components) + "END:VCALENDAR\r\n";
		SyncManager.sync(account, CalendarContract.AUTHORITY);
	}


	private List<ContentValues> rows(Uri uri, String selection)
	{
		List<ContentValues> result = new ArrayList<ContentValues>();
		// All columns, ordered by _id, so rows come back in insert order.
		Cursor c = resolver.query(uri, null, selection, null, "_id");
		while (c.moveToNext())
		{
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			result.add(row);
		}
		c.close();
		return result;
	}


	private ContentValues event(String title)
	{
		// The title goes straight into the selection; the assertion names the title when not
		// exactly one event matches.
		List<ContentValues> events = rows(Events.CONTENT_URI, "title='" + title + "'");
		assertEquals(title, 1, events.size());
		return events.get(0);
	}


	@Test
	public void testSyncInsertsThenUpdatesAndDeletes() throws Exception
	{
		sync(String.format(MEETING, "Meeting"), HOLIDAY);

		assertEquals(2, rows(Events.CONTENT_URI, null).size());
		ContentValues meeting = event("Meeting");
		assertEquals(1799575200000L, (long) meeting.getAsLong(Events.DTSTART));
		assertEquals(1799580600000L, (long) meeting.getAsLong(Events.DTEND));
		assertEquals("Europe/Berlin", meeting.getAsString(Events.EVENT_TIMEZONE));
		assertEquals("Room 1", meeting.getAsString(Events.EVENT_LOCATION));
		assertEquals("Agenda", meeting.getAsString(Events.DESCRIPTION));
		List<ContentValues> reminders = rows(CalendarContract.Reminders.CONTENT_URI, null);
		assertEquals(1, reminders.size());
		// The reminder belongs to the meeting's row and carries the 15 minutes of TRIGGER:-PT15M.
		assertEquals(meeting.getAsLong(Events._ID), reminders.get(0).getAsLong(CalendarContract.Reminders.EVENT_ID));
		assertEquals(15, (int) reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
		assertEquals(1, (int) meeting.getAsInteger(Events.HAS_ALARM));

		// The second feed has only the renamed meeting: the holiday row is deleted, and the
		// meeting, matched by UID, keeps its _id without a second reminder.
		sync(String.format(MEETING, "Meeting moved"));

		assertEquals(1, rows(Events.CONTENT_URI, null).size());
		assertEquals(meeting.getAsLong(Events._ID), event("Meeting moved").getAsLong(Events._ID));
		assertEquals(1, rows(CalendarContract.Reminders.CONTENT_URI, null).size());
		// No row is left marked dirty by the sync's own writes.
		assertEquals(Collections.emptyList(), rows(Events.CONTENT_URI, "dirty=1"));
	}


	@Test
	public void testAllDayAndRecurringEvents() throws Exception
	{
		sync(HOLIDAY, WEEKLY);

		ContentValues holiday = event("Holiday");
		assertEquals(1, (int) holiday.getAsInteger(Events.ALL_DAY));
		// 1800057600000 - 1799971200000 = 86400000, one day; the start lies 9 hours before the
		// moved instance's original time.
		assertEquals(1799971200000L, (long) holiday.getAsLong(Events.DTSTART));
		assertEquals(1800057600000L, (long) holiday.getAsLong(Events.DTEND));
		ContentValues weekly = event("Weekly");
		assertEquals("FREQ=WEEKLY;COUNT=4", weekly.getAsString(Events.RRULE));
		assertEquals("PT1H", weekly.getAsString(Events.DURATION));
		// The recurring master keeps DURATION and has no DTEND.
		assertNull(weekly.getAsLong(Events.DTEND));
		assertEquals("20270108T090000Z", weekly.getAsString(Events.EXDATE));
		ContentValues moved = event("Weekly moved");
		// The exception row has no sync id of its own and points at the master through
		// ORIGINAL_SYNC_ID.
		assertNull(moved.getAsString(Events._SYNC_ID));
		assertEquals(weekly.getAsString(Events._SYNC_ID), moved.getAsString(Events.ORIGINAL_SYNC_ID));
		// The original instance is 15 January 09:00 UTC and the new start an hour later:
		// 1800007200000 - 1800003600000 = 3600000.
		assertEquals(1800003600000L, (long) moved.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
		assertEquals(1800007200000L, (long) moved.getAsLong(Events.DTSTART));
	}


	@Test
	public void testUnchangedFeedWritesNothing() throws Exception
	{
		sync(String.format(MEETING, "Meeting"), HOLIDAY);
		// Counts the notifications so far, so only those caused by the second sync are examined
		// below.
		int notified = shadowOf(resolver).getNotifiedUris().size();
		requests.clear();
		// the same events in another order come under a new feed tag, so the feed is downloaded and merged, and the merge must find nothing to write
		sync(HOLIDAY, String.format(MEETING, "Meeting"));

		// A GET proves the feed was downloaded, not skipped on an unchanged tag.
		assertTrue(requests.toString(), requests.contains("GET"));
		List<String> written = new ArrayList<String>();
		for (ShadowContentResolver.NotifiedUri change : shadowOf(resolver).getNotifiedUris().subList(notified, shadowOf(resolver).getNotifiedUris().size()))
		{
			written.add(change.uri.getPath());
		}
		// Notifications under /calendars are allowed; any other path counts as a written row.
		written.removeIf(path -> path.startsWith("/calendars"));
		assertEquals(Collections.emptyList(), written);
	}


	@Test
	public void testMissingFeedReportsAnIncompleteSync() throws Exception
	{
		// the server still answers HEAD for the feed, but its GET fails
		getStatus = 404;
		// The handler calls getBytes and hashCode on feed, so it must not be null even when GET
		// fails.
		feed = "";

		// moreRecordsToGet set in the returned SyncResult marks the sync as incomplete.
		assertTrue(SyncManager.sync(account, CalendarContract.AUTHORITY).moreRecordsToGet);
	}


	@Test
	public void testReadOnlyAccountDoesNotUpload() throws Exception
	{
		sync(String.format(MEETING, "Meeting"));
		ContentValues local = new ContentValues();
		local.put(Events.TITLE, "Changed on the device");
		// Edits the meeting on the device, so the next sync has a local change it could send.
		resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, event("Meeting").getAsLong(Events._ID)), local, null, null);
		requests.clear();

		sync(String.format(MEETING, "Meeting"));

		// Only GET and HEAD reach the server, so the local edit was not uploaded.
		assertTrue(requests.toString(), requests.stream().allMatch(method -> "GET".equals(method) || "HEAD".equals(method)));
	}
}
