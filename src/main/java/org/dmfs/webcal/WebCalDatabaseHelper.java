/*
 * Creates and upgrades the SQLite database holding one webcals table of calendar subscriptions,
 * each with a unique uri. SQLiteOpenHelper runs onCreate for a new database and onUpgrade when the
 * stored version is below the one given to super.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class handling the creation and upgrades of the WebCal database.
 */
class WebCalDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * 
	 * @param context
	 *            A Context instance to use.
	 */
	WebCalDatabaseHelper(Context context)
	{
		// Version 2 is what onUpgrade compares against. Raising it makes existing databases run
		// onUpgrade with their stored version.
		super(context, "WebCalDatabase.db", null, 2);
	}


	/**
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		//@formatter:off
		db.execSQL("CREATE TABLE webcals ( _id INTEGER PRIMARY KEY AUTOINCREMENT"
				+",account_name TEXT"
				+",account_type TEXT"
				+",uri TEXT"
				+",data_file TEXT"
				+",display_name TEXT"
				+",data_file_etag TEXT"
				+",last_download INTEGER"
				+",last_head INTEGER"
				+",expiry_time INTEGER"
				+",refresh_rate INTEGER"
				+",managed INTEGER"
				+");");
		//@formatter:on
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON webcals ( uri )");
	}


	/**
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version 1 database lacks the managed column. New databases never reach here, because
		// onCreate already adds that column.
		if (oldVersion < 2)
		{
			// With no default given, existing rows get NULL in managed.
			db.execSQL("alter table webcals add column managed INTEGER;");
		}
	}

}
