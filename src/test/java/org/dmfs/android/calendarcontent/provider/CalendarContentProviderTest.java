/*
 * Drives the catalogue content provider only through CalendarContentContract helpers and a
 * ContentResolver. It runs against a CatalogueServer on port 8750 that serves pages under
 * stubs/catalogue and logs each answer as status and path, and against a DeviceCalendarProvider
 * registered under the calendar authority. Tests walk the catalogue from its start page through
 * sections into items. They then check caching by download time, handling of odd page content,
 * subscriptions that create local calendars, icon downloads, unlocking by purchase or trial, and
 * the boot receiver. single finds an id by matching a column value, column lists one sorted
 * column, and serve restarts the server on edited page copies.
 */
package org.dmfs.android.calendarcontent.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Icon;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Products;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.dmfs.android.calendarcontent.secrets.PreferenceSecretProvider;
import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.eventsync.EventsDatabase;
import org.dmfs.stubs.CatalogueServer;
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;


/**
 * The catalogue provider through the contract's helpers, against the catalogue-server and calendar-provider stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarContentProviderTest
{
	/**
	 * The application context is shared by every test and helper in the class.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private CatalogueServer server;


	@Before
	public void setUp() throws Exception
	{
		server = new CatalogueServer(new File("stubs/catalogue"), 8750, "test-token");
		// The provider reads its api_token from these preferences; the value matches the token the
		// server is built with.
		context.getSharedPreferences(PreferenceSecretProvider.PREFERENCES, Context.MODE_PRIVATE).edit().putString("api_token", "test-token").commit();
		// Registers the calendar provider class under CalendarContract.AUTHORITY, so subscriptions
		// and syncs write their calendars and events there.
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		// the platform knows the sync adapter from the manifest
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY, "org.dmfs.webcal", true, true) });
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	@Test
	public void browsesTheCatalogue()
	{
		// Querying the root content URI downloads the start page; its item titled Calendars gives
		// the id for the section queries below.
		long start = single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		// the device's locale is en_US
		assertEquals(List.of("http://127.0.0.1:8750/pages?locale=en&location=US&al=US"), column(ContentItem.getContentUri(context), ContentItem.URL));
		// column sorts by the column it reads, so sections come back alphabetically, not in page
		// order.
		assertEquals(List.of("Holidays", "More"), column(ContentItem.getSectionContentUri(context, start), Section.TITLE));

		long more = single(ContentItem.getSectionContentUri(context, start), Section._ID, Section.TITLE, "More");
		// The More section holds an item of type page, the link to a sub page.
		long sport = single(Section.getItemContentUri(context, more), ContentItem._ID, ContentItem.TYPE, "page");
		// the sub page is fetched when it's opened
		single(ContentItem.getItemContentUri(context, sport), ContentItem._ID, ContentItem.TITLE, "Sport");
		// Sections of the sub page are reachable only after the item query above has fetched it.
		long football = single(ContentItem.getSectionContentUri(context, sport), Section._ID, Section.TITLE, "Football");
		assertEquals(List.of("Football league"), column(Section.getItemContentUri(context, football), ContentItem.TITLE));
		// There are two downloads in all, the start page and the sub page once; repeated queries
		// on known pages did not reach the server.
		assertEquals(List.of("200 /pages", "200 /pages/2"), server.log);
	}


	@Test
	public void keepsRecentPagesAndRowsOnNotModified()
	{
		long start = single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		single(ContentItem.getItemContentUri(context, start), ContentItem._ID, ContentItem.TITLE, "Calendars");
		// Querying the start item again while its page is recent reuses the stored page, so the
		// log still has one entry.
		assertEquals(List.of("200 /pages"), server.log);

		ContentValues old = new ContentValues();
		// Moves every row's download time 16 minutes into the past, after which the next root
		// query asks the server again and gets 304.
		old.put("last_download_time", System.currentTimeMillis() - 16 * 60 * 1000);
		// Writes straight into the provider's content_items table, bypassing the contract.
		new CalendarDatabaseHelper(context).getWritableDatabase().update("content_items", old, null, null);
		single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		assertEquals(List.of("200 /pages", "304 /pages"), server.log);
		// A 304 keeps the stored sections: both are still listed.
		assertEquals(List.of("Holidays", "More"), column(ContentItem.getSectionContentUri(context, start), Section.TITLE));
	}


	@Test
	public void takesTheSectionTitleOfAnItemWithoutName() throws Exception
	{
		// The renamed key leaves the item with no name, only a section title, and the provider
		// then lists it under that title.
		serve("start.json", "\"name\": \"Sport\"", "\"section_title\": \"Sport\"");
		long start = single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		long more = single(ContentItem.getSectionContentUri(context, start), Section._ID, Section.TITLE, "More");
		assertEquals(List.of("Sport"), column(Section.getItemContentUri(context, more), ContentItem.TITLE));
	}


	@Test
	public void marksAPageWithAnUnknownItemClassFailed() throws Exception
	{
		// An item class the provider does not know makes the sub page fail; the page item is still
		// found by type and title, but its last_fail_time becomes positive.
		serve("2.json", "\"item_class\": \"calendar\"", "\"item_class\": \"video\"");
		long start = single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		long more = single(ContentItem.getSectionContentUri(context, start), Section._ID, Section.TITLE, "More");
		long sport = single(Section.getItemContentUri(context, more), ContentItem._ID, ContentItem.TYPE, "page");
		single(ContentItem.getItemContentUri(context, sport), ContentItem._ID, ContentItem.TITLE, "Sport");
		// Reads the fail time straight from content_items for the page item's id.
		assertTrue(DatabaseUtils.longForQuery(new CalendarDatabaseHelper(context).getReadableDatabase(),
			"SELECT last_fail_time FROM content_items WHERE _id=?", new String[] { Long.toString(sport) }) > 0);
	}


	@Test
	public void subscribesToACalendar() throws Exception
	{
		long holidays = holidaysItem();
		// addCalendar subscribes the Holidays item under a display name and an ARGB color and
		// returns the subscription's URI.
		Uri subscription = SubscribedCalendars.addCalendar(context, holidays, "My holidays", 0xffcc0000);
		// The stored URL keeps the webcal scheme; the sync adapter resolves it to the http URL it
		// downloads.
		assertEquals("webcal://127.0.0.1:8750/feeds/holidays.ics", SubscribedCalendars.getCalendarUrl(context, subscription));
		assertEquals("http://127.0.0.1:8750/feeds/holidays.ics", CalDavSyncAdapter.resolveSubscriptionUrl(context, subscription));
		assertEquals(1, count(SubscribedCalendars.getCalendarsForContentItemId(context, holidays)));

		Account account = AccountHelper.getAccount(context);
		// The local calendar is found by its URL column holding the subscription's content URI.
		assertEquals(List.of("My holidays"), localCalendars(subscription, Calendars.CALENDAR_DISPLAY_NAME));
		// Subscribing made the calendar authority syncable, automatic and periodic for the
		// helper's account, and requested a sync.
		assertEquals(1, ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).size());
		assertTrue(ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests > 0);
		// Runs one sync; the feed's events land in the device provider and are listed
		// alphabetically by title.
		SyncManager.sync(account, CalendarContract.AUTHORITY);
		assertEquals(List.of("Labour Day", "New Year's Day"), column(Events.CONTENT_URI, Events.TITLE));

		ContentValues rename = new ContentValues();
		rename.put(SubscribedCalendars.CALENDAR_NAME, "Days off");
		// Both changes reach the local calendar: the rename its display name, and disableCalendar
		// its SYNC_EVENTS, which drops to 0 while the calendar stays.
		assertTrue(SubscribedCalendars.updateCalendar(context, subscription, rename));
		assertTrue(SubscribedCalendars.disableCalendar(context, subscription));
		assertEquals(List.of("Days off"), localCalendars(subscription, Calendars.CALENDAR_DISPLAY_NAME));
		assertEquals(List.of("0"), localCalendars(subscription, Calendars.SYNC_EVENTS));

		// Deleting removes the subscription, whose URL then reads as null, and its local calendar.
		assertTrue(SubscribedCalendars.delCalendar(context, subscription));
		assertNull(SubscribedCalendars.getCalendarUrl(context, subscription));
		assertEquals(List.of(), localCalendars(subscription, Calendars.CALENDAR_DISPLAY_NAME));
	}


	@Test
	public void servesIcons() throws Exception
	{
		long holidays = holidaysItem();
		// The item row's ICON_ID is the key getIcon takes.
		long icon = single(ContentItem.getItemContentUri(context, holidays), ContentItem.ICON_ID, ContentItem.TITLE, "Holidays");
		try
		{
			// With false nothing is downloaded, and no cached file exists yet, so getIcon throws
			// FileNotFoundException.
			Icon.getIcon(context, icon, false);
			fail("icon not downloaded yet");
		}
		catch (FileNotFoundException e)
		{
			// expected
		}
		byte[] expected = Files.readAllBytes(new File("stubs/catalogue/icons/holidays.png").toPath());
		// true downloads the icon; the later call with false reads the cached copy, and the log
		// shows a single request for holidays.png.
		assertArrayEquals(expected, read(Icon.getIcon(context, icon, true)));
		assertArrayEquals(expected, read(Icon.getIcon(context, icon, false)));
		assertEquals(1, server.log.stream().filter(line -> line.endsWith("holidays.png")).count());
	}


	@Test
	public void unlocksOnlyBoughtOrTrialItems()
	{
		holidaysItem();
		// Nothing is unlocked before any product row is updated.
		assertEquals(List.of(), column(ContentItem.getUnlockedItemsContentUri(context), ContentItem.TITLE));
		// an ended trial and a product never bought
		assertEquals(1, Products.updateProduct(context, "moon", -1000));
		assertEquals(List.of(), column(ContentItem.getUnlockedItemsContentUri(context), ContentItem.TITLE));

		// A trial of MAX_FREE_TRIAL_PERIOD unlocks the moon item; updateProduct returns the one
		// row it changed.
		assertEquals(1, Products.updateProduct(context, "moon", Products.MAX_FREE_TRIAL_PERIOD));
		assertEquals(List.of("Moon phases"), column(ContentItem.getUnlockedItemsContentUri(context), ContentItem.TITLE));
		// The four-argument form records a purchase with an order and token, which unlocks the
		// sport item too; titles come back sorted.
		assertEquals(1, Products.updateProduct(context, "sport", "order", "token"));
		assertEquals(List.of("Moon phases", "Sport"), column(ContentItem.getUnlockedItemsContentUri(context), ContentItem.TITLE));
	}


	@Test
	public void contactsTheProviderOnBootWithoutAccount()
	{
		// The receiver gets a bare BOOT_COMPLETED intent; it creates the provider's database file,
		// while the check below shows it created no account.
		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(context.getDatabasePath("org.dmfs.calendarcontent.db").exists());
		assertNull(AccountHelper.getOrCreateAccount(context, false));
	}


	/**
	 * Restarts the catalogue server on a copy of the pages in which target is replaced in the given page.
	 */
	private void serve(String page, String target, String replacement) throws Exception
	{
		// The old server must stop first because the new one binds the same port 8750.
		server.stop();
		// The copy goes into a fresh temporary directory under a pages folder, the same layout the
		// server finds under stubs/catalogue.
		File pages = new File(Files.createTempDirectory("catalogue").toFile(), "pages");
		pages.mkdir();
		// Only these two pages are copied; the one named by page has every occurrence of target
		// replaced, the other is copied as is.
		for (String name : new String[] { "start.json", "2.json" })
		{
			String text = Files.readString(new File("stubs/catalogue/pages", name).toPath());
			Files.writeString(new File(pages, name).toPath(), name.equals(page) ? text.replace(target, replacement) : text);
		}
		// The server root is the parent of pages, the temporary directory.
		server = new CatalogueServer(pages.getParentFile(), 8750, "test-token");
	}


	/**
	 * Walks start page, Holidays section and Holidays item and returns that item's id; each step
	 * downloads or reads what the next needs.
	 */
	private long holidaysItem()
	{
		long start = single(ContentItem.getContentUri(context), ContentItem._ID, ContentItem.TITLE, "Calendars");
		long section = single(ContentItem.getSectionContentUri(context, start), Section._ID, Section.TITLE, "Holidays");
		return single(Section.getItemContentUri(context, section), ContentItem._ID, ContentItem.TITLE, "Holidays");
	}


	/**
	 * Returns the long in column of the row whose column key equals value.
	 */
	private long single(Uri uri, String column, String key, String value)
	{
		// Queries all columns, unsorted, and returns the first match in cursor order; with no
		// match an AssertionError names key, value and URI, and finally closes the cursor in both
		// cases.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				if (value.equals(cursor.getString(cursor.getColumnIndex(key))))
				{
					return cursor.getLong(cursor.getColumnIndex(column));
				}
			}
			throw new AssertionError("no row with " + key + "=" + value + " at " + uri);
		}
		finally
		{
			cursor.close();
		}
	}


	private List<String> column(Uri uri, String column)
	{
		// The column name doubles as sort order, so the list is ascending by that column: Holidays
		// before More.
		return strings(context.getContentResolver().query(uri, new String[] { column }, null, null, column));
	}


	private static byte[] read(AssetFileDescriptor icon) throws IOException
	{
		// the descriptor is not closed: Robolectric can't close it on this JDK
		return new FileInputStream(icon.getFileDescriptor()).readAllBytes();
	}


	private List<String> localCalendars(Uri subscription, String column)
	{
		// Selects local calendars whose EventsDatabase.URL value equals the subscription URI as a
		// string; an empty list means there are none.
		return strings(context.getContentResolver().query(Calendars.CONTENT_URI, new String[] { column }, EventsDatabase.URL + "=?",
			new String[] { subscription.toString() }, null));
	}


	/**
	 * Reads the first column of every row, then closes the cursor.
	 */
	private static List<String> strings(Cursor cursor)
	{
		List<String> result = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}


	private static int count(Cursor cursor)
	{
		// The count is read before closing, since a closed cursor can't be queried.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
