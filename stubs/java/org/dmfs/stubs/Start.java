package org.dmfs.stubs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.Section;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendars;
import org.dmfs.android.calendarcontent.secrets.PreferenceSecretProvider;
import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;


/**
 * STAND-IN, not part of the app: the start command, in place of a device. Runs the app under Robolectric: creates the app's account as
 * AccountHelper does, a calendar of that account whose URL is the feed given on the command line, lets the sync manager stand-in start
 * SyncService and sync the account, then prints the events the calendar provider holds. Without a feed it browses the catalogue on its stand-in
 * and subscribes to a calendar there instead. Robolectric runs it like a test, but its name keeps it
 * out of the test runs:
 * 
 * <pre>
 * mvn -q test -Dtest=Start -Dfeed=FEED_URL
 * mvn -q test -Dtest=Start
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public final class Start
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		Account account = AccountHelper.getAccount(context);
		CatalogueServer catalogue = null;
		if (System.getProperty("feed") != null)
		{
			addCalendar(context, account, System.getProperty("feed"));
		}
		else
		{
			catalogue = new CatalogueServer(new File("stubs/catalogue"), 8750, "start");
			subscribe(context);
		}
		// Unlike on a device, where the platform schedules syncs, exactly one sync runs here, and
		// the call blocks until it finishes.
		SyncManager.sync(account, CalendarContract.AUTHORITY);
		printEvents(context);
		if (catalogue != null)
		{
			catalogue.stop();
		}
	}


	/**
	 * Browses the catalogue on its stand-in (the start page URL setting points at it) and subscribes to the first calendar of the start page.
	 */
	private static void subscribe(Context context)
	{
		context.getSharedPreferences(PreferenceSecretProvider.PREFERENCES, Context.MODE_PRIVATE).edit().putString("api_token", "start").commit();
		// the platform knows the sync adapter from the manifest
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY, "org.dmfs.webcal", true, true) });
		Cursor c = context.getContentResolver().query(ContentItem.getContentUri(context), null, null, null, null);
		c.moveToFirst();
		long page = c.getLong(c.getColumnIndex(ContentItem._ID));
		System.out.println("start page: " + c.getString(c.getColumnIndex(ContentItem.TITLE)));
		c.close();
		c = context.getContentResolver().query(ContentItem.getSectionContentUri(context, page), null, null, null, null);
		c.moveToFirst();
		long section = c.getLong(c.getColumnIndex(Section._ID));
		c.close();
		c = context.getContentResolver().query(Section.getItemContentUri(context, section), null, ContentItem.TYPE + "=?",
			new String[] { ContentItem.TYPE_CALENDAR }, null);
		c.moveToFirst();
		String title = c.getString(c.getColumnIndex(ContentItem.TITLE));
		System.out.println("subscribing to: " + title);
		SubscribedCalendars.addCalendar(context, c.getLong(c.getColumnIndex(ContentItem._ID)), title, 0xff3366cc);
		c.close();
	}


	private static void addCalendar(Context context, Account account, String url)
	{
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, account.name);
		calendar.put(Calendars.ACCOUNT_TYPE, account.type);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, url);
		calendar.put(Calendars.SYNC_EVENTS, 1);
		calendar.put(Calendars.CAL_SYNC1, url);
		context.getContentResolver().insert(Calendars.CONTENT_URI, calendar);
	}


	private static void printEvents(Context context)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.DTSTART, Events.DTEND, Events.DURATION,
			Events.TITLE, Events.RRULE, Events.EVENT_LOCATION }, null, null, Events.DTSTART);
		System.out.println(c.getCount() + " events");
		while (c.moveToNext())
		{
			System.out.println(format.format(new Date(c.getLong(0))) + "  " + (c.isNull(1) ? c.getString(2) : "to " + format.format(new Date(c.getLong(1))))
				+ "  " + c.getString(3) + (c.isNull(4) ? "" : "  " + c.getString(4)) + (c.isNull(5) ? "" : "  at " + c.getString(5)));
		}
		c.close();
	}
}
