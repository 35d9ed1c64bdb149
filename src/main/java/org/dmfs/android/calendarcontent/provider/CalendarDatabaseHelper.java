/*
 * Creates and migrates the SQLite database behind the calendar content provider, currently at
 * schema version 16. onCreate builds the full current schema in one pass for a new install.
 * onUpgrade walks an existing database forward step by step from its old version, so both paths
 * must end with the same tables, views and indexes. The views join content items with their
 * products, subitems and subscriptions so that a single query returns them together. The stored
 * Context is read only in onUpgrade, to look up the sync account and its local calendars.
 */
package org.dmfs.android.calendarcontent.provider;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.dmfs.android.calendarcontent.provider.CalendarContentContract.ContentItem;
import org.dmfs.android.calendarcontent.provider.CalendarContentContract.SubscribedCalendarsColumns;
import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.dmfs.eventsync.CalendarList;

public class CalendarDatabaseHelper extends SQLiteOpenHelper
{

	private Context context;


	public CalendarDatabaseHelper(Context context)
	{
		// Raising the version 16 makes SQLiteOpenHelper call onUpgrade on existing databases. Each
		// schema change then needs a matching oldVersion < N step in onUpgrade and the same change
		// in onCreate.
		super(context, "org.dmfs.calendarcontent.db", null, 16);
		this.context = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db)
	{

		// google_play_product_id links each product to content_items; primary_item_id is indexed
		// at the end of onCreate.
		db.execSQL("CREATE TABLE product_ids ( _id INTEGER PRIMARY KEY AUTOINCREMENT, google_play_product_id TEXT, product_title TEXT, product_price TEXT, google_play_order_id TEXT, google_play_purchase_token TEXT, free_trial_end INTEGER, apptivate_activation_response TEXT, primary_item_id INTEGER);");

		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT NOT NULL, calendar_id TEXT NOT NULL, url TEXT NOT NULL)");

		db.execSQL("CREATE TABLE paramters(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "calendar_id INTEGER NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL)");

		db.execSQL("CREATE TABLE crecord(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "url TEXT NOT NULL,  etag TEXT NOT NULL,filename TEXT NOT NULL)");

		db.execSQL("CREATE TABLE content_items("
			+ "_id INTEGER PRIMARY KEY, api_id INTEGER, title TEXT NOT NULL, locale TEXT NOT NULL, atime INTEGER, last_download_time INTEGER, last_fail_time INTEGER, description TEXT, etag TEXT, google_play_product_id TEXT, url TEXT, type TEXT NOT NULL, icon_id INTEGER DEFAULT -1, synced BOOLEAN, category TEXT , FOREIGN KEY(icon_id) REFERENCES icons(_id))");

		// UNIQUE (parent_item, position) allows only one section per position within an item.
		db.execSQL("CREATE TABLE sections("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, position INTEGER NOT NULL, parent_item INTEGER NOT NULL, section_description TEXT, FOREIGN KEY (parent_item) REFERENCES content_items(_id), UNIQUE (parent_item, position))");

		// Links sections to their member items; SUBITEMS_INDEX below makes (section_id, position)
		// unique.
		db.execSQL("CREATE TABLE subitem("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, wcitem_id INTEGER NOT NULL, position INTEGER NOT NULL, FOREIGN KEY(section_id) REFERENCES sections(_id), FOREIGN KEY(wcitem_id) REFERENCES content_items(_id))");

		db.execSQL("CREATE TABLE subscribed_calendars ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_item_id INTEGER, last_sync INTEGER, interval INTEGER, calendar_color INTEGER, calendar_name TEXT, "
			+ "alarm TEXT,calendar_enabled INTEGER,sync_enabled INTEGER" + ");");

		db.execSQL("CREATE TABLE subscribed_calendar_options " + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "calendar_id INTEGER,option_id INTEGER,option_value TEXT" + ");");

		db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");

		// The left joins keep a subscription row even when its content item or product is missing;
		// the joined columns are then null. Because select * merges three tables, names such as
		// _id appear more than once.
		db.execSQL("create view subscribed_calendars_view as select" + " * " + " from subscribed_calendars "
			+ "left join content_items on ( content_items._id = subscribed_calendars.calendar_item_id) "
			+ "left join product_ids on ( content_items.google_play_product_id = product_ids.google_play_product_id)");

		// Product columns are listed explicitly, so each row carries only one _id, the content
		// item's.
		db.execSQL("create view content_item_view as select content_items.*, "
			+ "product_ids.free_trial_end,product_ids.product_title,product_ids.product_price,product_ids.google_play_order_id,product_ids.apptivate_activation_response,product_ids.google_play_purchase_token,product_ids.primary_item_id "
			+ "from content_items " + "left join product_ids on ( content_items.google_play_product_id = product_ids.google_play_product_id)");

		// Each content item appears once per subitem row that references it, or once with null
		// subitem columns if none does.
		db.execSQL("create view subitem_view as select" + " * " + " from content_items "
			+ "left join product_ids on ( content_items.google_play_product_id = product_ids.google_play_product_id) "
			+ "left join subitem on ( content_items._id = subitem.wcitem_id)");

		db.execSQL("CREATE UNIQUE INDEX PRODUCT_ID_INDEX ON product_ids ( google_play_product_id )");
		// Limits each content item to one subscription; replaceCalendarItemId depends on this.
		db.execSQL("CREATE UNIQUE INDEX SUBSCRIBED_CALENDARS_INDEX ON subscribed_calendars ( calendar_item_id )");
		db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
		db.execSQL("CREATE INDEX CONTENT_ITEMS_IDENTIFIER_INDEX ON content_items ( google_play_product_id )");
		db.execSQL("CREATE INDEX PRODUCT_PRIMARY_ITEM_IDS_INDEX ON product_ids ( primary_item_id )");

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Steps are cumulative and must stay in ascending order. A database at version 10 runs the
		// steps for 11 through 16, while one at version 2 runs every step. Later steps use columns
		// added by earlier ones; for example, the view rebuilt for version 9 reads product_price
		// from step 7.
		if (oldVersion < 3)
		{
			db.execSQL("alter table subscribed_calendars add column alarm TEXT;");
		}
		if (oldVersion < 4)
		{
			// move subscriptions from old calendar item ids to new ones
			replaceCalendarItemId(db, 118623, 121689);
			replaceCalendarItemId(db, 118626, 121642);
		}
		if (oldVersion < 5)
		{
			db.execSQL("alter table subscribed_calendars add column calendar_name text;");
			db.execSQL("alter table subscribed_calendars add column calendar_color integer;");
			db.execSQL("alter table product_ids add column product_title text;");
			db.execSQL("alter table product_ids add column free_trial_end integer;");
		}
		if (oldVersion < 6)
		{
			// When no account is returned, this whole step is skipped.
			Account account = AccountHelper.getOrCreateAccount(context, false);
			if (account != null)
			{
				CalendarList.CalendarEntry[] localCalendars = new CalendarList(context, account.name, account.type).getCalendars();
				if (localCalendars != null && localCalendars.length > 0)
				{
					for (CalendarList.CalendarEntry cal : localCalendars)
					{
						// Errors are caught per calendar. A URI without a numeric last segment
						// makes parseId throw, which skips only that entry and lets the upgrade
						// continue.
						try
						{
							// The last path segment of the local calendar's URI is taken as the
							// subscribed_calendars _id; e.g. a URI ending in /7 updates row 7.
							long id = ContentUris.parseId(Uri.parse(cal.uri));
							ContentValues v = new ContentValues();
							v.put(SubscribedCalendarsColumns.CALENDAR_NAME, cal.name);
							v.put(SubscribedCalendarsColumns.CALENDAR_COLOR, cal.color);
							db.update("subscribed_calendars", v, SubscribedCalendarsColumns._ID + "=" + id, null);
						}
						catch (Exception e)
						{
							// skip calendars that could not be updated
						}
					}
				}
			}
		}
		if (oldVersion < 7)
		{
			db.execSQL("alter table product_ids add column product_price integer;");
		}

		if (oldVersion < 8)
		{
			// reset the etag to force a refresh of item 110490
			ContentValues v = new ContentValues();
			v.put(ContentItem.ETAG, "xxx");
			db.update("content_items", v, ContentItem._ID + "=110490", null);
		}

		if (oldVersion < 9)
		{
			db.execSQL("alter table product_ids add column apptivate_activation_response text;");
			// SQLite cannot alter a view, so it is dropped and recreated with the same text as in
			// onCreate, now including apptivate_activation_response.
			db.execSQL("drop view content_item_view");
			db.execSQL("create view content_item_view as select content_items.*, "
				+ "product_ids.free_trial_end,product_ids.product_title,product_ids.product_price,product_ids.google_play_order_id,product_ids.apptivate_activation_response,product_ids.google_play_purchase_token,product_ids.primary_item_id "
				+ "from content_items " + "left join product_ids on ( content_items.google_play_product_id = product_ids.google_play_product_id)");

		}
		if (oldVersion < 11)
		{
			// New installs get this index in onCreate; each index created in onUpgrade repeats one
			// from there.
			db.execSQL("CREATE UNIQUE INDEX SUBITEMS_INDEX ON subitem ( section_id,position )");
		}

		if (oldVersion < 12)
		{
			// Same definition as in onCreate, so upgraded and new databases share the icons table.
			db.execSQL("CREATE TABLE icons(_id INTEGER PRIMARY KEY, url TEXT NOT NULL, etag TEXT)");
			db.execSQL("alter table content_items add column icon_id integer;");
		}

		if (oldVersion < 13)
		{
			db.execSQL("CREATE INDEX SUBITEMS_ITEM_ID_INDEX ON subitem ( wcitem_id )");
			db.execSQL("CREATE INDEX CONTENT_ITEMS_IDENTIFIER_INDEX ON content_items ( google_play_product_id )");
		}

		if (oldVersion < 14)
		{
			db.execSQL("alter table sections add column section_description text;");
		}
		if (oldVersion < 15)
		{
			db.execSQL("CREATE INDEX PRODUCT_PRIMARY_ITEM_IDS_INDEX ON product_ids ( primary_item_id )");
		}
		if (oldVersion < 16)
		{
			db.execSQL("alter table content_items add column category text;");
		}

	}


	/**
	 * Replaces the calendar item ID in subscribed_calendars
	 * 
	 * @param db
	 * @param oldId
	 * @param newId
	 */
	private void replaceCalendarItemId(SQLiteDatabase db, long oldId, long newId)
	{
		// Moves every subscription from oldId to newId. With the unique index on calendar_item_id,
		// CONFLICT_IGNORE leaves a row at oldId when newId already has a subscription, instead of
		// failing the whole update.
		ContentValues updateCalendarId = new ContentValues();
		updateCalendarId.put(SubscribedCalendarsColumns.ITEM_ID, newId);
		// Example: rows for 118623 and 121689 both exist. The 118623 row cannot move, so the
		// delete removes it and the 121689 subscription is kept.
		db.updateWithOnConflict("subscribed_calendars", updateCalendarId, SubscribedCalendarsColumns.ITEM_ID + "=" + oldId, null,
			SQLiteDatabase.CONFLICT_IGNORE);
		// remove rows that could not be moved
		db.delete("subscribed_calendars", SubscribedCalendarsColumns.ITEM_ID + "=" + oldId, null);
	}
}
