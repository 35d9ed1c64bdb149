/*
 * Holds the cached state of one downloaded calendar feed, stored as a row of the "webcals" table
 * keyed by its URI, and decides whether the local data file needs refreshing. getOrCreate loads a
 * matching row through loadFromCursor or, when there is none, derives a data file path in the
 * cache directory. save writes the persistent fields back with replace-on-conflict. isStale checks
 * freshness in a fixed order: missing file, etag against data file etag, last-modified against
 * last download, explicit expiry, then last download plus refresh rate. Instances also travel as
 * Parcelables, so writeToParcel and readFromParcel must keep the same field order.
 */
package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.EnumSet;

import org.dmfs.dav.resources.AbstractCalendarResource;

public class WebCalResource extends AbstractCalendarResource implements Parcelable
{

	/**
	 * loadFromCursor reads these by position 0 to 10, so reordering this array means changing
	 * those indexes too.
	 */
	private static final String[] columns = new String[]
	{ "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head", "expiry_time", "refresh_rate", "account_name", "account_type",
		"managed" };

	private Uri uri;
	private String dataFile;
	private String displayName;
	private String etag, dataFileEtag;
	private long lastModified = -1, lastDownload = -1, lastHead = -1;
	/**
	 * A value of -1 marks a time as unknown. The default refresh rate is 86,400,000 ms, which is
	 * one day.
	 */
	private long expiryTime = -1, refreshRate = 1000 * 60 * 60 * 24;
	private boolean managed = false;
	private Integer color = null;
	private EnumSet<ComponentType> types = null;
	private Account account;


	public static WebCalResource getOrCreate(Context context, Uri uri)
	{
		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query("webcals", columns, "uri =?", new String[]
		{ uri.toString() }, null, null, null);
		try
		{
			// With zero rows, or more than one row for the same URI, the code falls through and
			// builds a fresh instance.
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
			{
				return new WebCalResource(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			// The database is closed on every path, including the early return, and only after the
			// cursor has been closed.
			db.close();
		}
		return new WebCalResource(context, uri);
	}


	@SuppressWarnings("unused")
	private WebCalResource()
	{
		// noop for parcel
	}


	private WebCalResource(Cursor cursor)
	{
		loadFromCursor(cursor);
	}


	private WebCalResource(Context context, Uri uri)
	{

		this.uri = uri;

		File webcalDir = context.getCacheDir();
		File targetDir = new File(webcalDir, "webcals");
		if (!targetDir.exists())
		{
			targetDir.mkdirs();
		}

		File data = new File(targetDir, this.uri.toString().replaceAll("[:/?]", "_"));
		this.dataFile = data.getAbsolutePath();

	}


	@Override
	public String getUrl()
	{
		return displayName;
	}


	@SuppressWarnings("unused")
	void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	@Override
	public String getDisplayName()
	{
		// Result by precedence: the etag if set, otherwise lastModified if positive. Failing both,
		// it is lastDownload while the computed expiry is still ahead. Example: lastDownload 1000
		// with no expiry gives an expiry of 86,401,000, so the result is "1000" before that
		// instant and "86401000" after it.
		long expiryTime = computeExpiryTime();

		if (etag != null)
		{
			return etag;
		}

		if (lastModified > 0)
		{
			return Long.toString(lastModified);
		}

		return Long.toString(expiryTime > System.currentTimeMillis() ? lastDownload : expiryTime);
	}


	@SuppressWarnings("unused")
	void setEtag(String etag)
	{
		this.etag = etag;
	}


	@SuppressWarnings("unused")
	void setLastModified(long lm)
	{
		this.lastModified = lm;
	}


	@SuppressWarnings("unused")
	void setExpiryTime(long et)
	{
		this.expiryTime = et;
	}


	@SuppressWarnings("unused")
	void setDataFileEtag(String dataFileEtag)
	{
		this.dataFileEtag = dataFileEtag;
	}


	public String getDataFileEtag()
	{
		return dataFileEtag;
	}


	public long getLastDownload()
	{
		return lastDownload;
	}


	@SuppressWarnings("unused")
	void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}


	long getLastHead()
	{
		return lastHead;
	}


	@SuppressWarnings("unused")
	void setLastHead(long lastHead)
	{
		this.lastHead = lastHead;
	}


	private long computeExpiryTime()
	{
		// An explicit expiry wins. Without one, the expiry is lastDownload plus refreshRate, or -1
		// when nothing has been downloaded.
		return (expiryTime > 0) ? expiryTime : (lastDownload > 0) ? lastDownload + refreshRate : -1;
	}


	File getDataFile()
	{
		return new File(dataFile);
	}


	@Override
	public Integer getColor()
	{
		return color;
	}


	@Override
	public boolean supportsComponent(ComponentType type)
	{
		// A null or empty type set means every component type is supported.
		if (types != null && types.size() != 0 && !types.contains(type))
		{
			return false;
		}
		return true;
	}


	@Override
	public boolean acceptsComponent(ComponentType type)
	{
		// True only when the set holds exactly one type and that type is the one asked for.
		if (types != null && types.size() == 1 && supportsComponent(type))
			return true;

		return false;
	}


	boolean isStale()
	{
		// no data file - must be stale
		if (!new File(dataFile).exists())
		{
			return true;
		}

		// check etag
		if (etag != null)
		{
			// When an etag is known it alone decides; later checks are skipped even if they would
			// disagree.
			return !etag.equals(dataFileEtag);
		}

		// check last modified
		if (lastModified > 0)
		{
			return lastModified > lastDownload;
		}

		// check the explicitly set expiry time
		if (expiryTime > 0)
		{
			// If lastDownload is -1, the fallback below is roughly one day minus 1 ms, which is
			// long past, so the resource reports stale.
			return expiryTime < System.currentTimeMillis();
		}

		// default to expired when the fallback time exceeded
		return lastDownload + refreshRate < System.currentTimeMillis();
	}


	/**
	 * etag, lastModified, color and types are not written here. They live only in memory and in
	 * the parcel.
	 */
	public void save(Context context)
	{

		WebCalDatabaseHelper helper = new WebCalDatabaseHelper(context);

		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());
		// With no account, both account columns are left out of the values.
		if (account != null)
		{
			values.put("account_name", account.name);
			values.put("account_type", account.type);
		}
		values.put("data_file", dataFile);
		values.put("display_name", displayName);
		values.put("data_file_etag", dataFileEtag);
		values.put("last_download", lastDownload);
		values.put("last_head", lastHead);
		values.put("expiry_time", expiryTime);
		values.put("refresh_rate", refreshRate);
		values.put("managed", managed ? 1 : 0);
		// A row that conflicts on a unique constraint is replaced rather than updated in place.
		db.insertWithOnConflict("webcals", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		db.close();

	}


	private void loadFromCursor(Cursor cursor)
	{

		this.uri = Uri.parse(cursor.getString(0));
		this.dataFile = cursor.getString(1);
		this.displayName = cursor.getString(2);
		this.dataFileEtag = cursor.getString(3);
		this.lastDownload = cursor.getLong(4);
		this.lastHead = cursor.getLong(5);
		this.expiryTime = cursor.getLong(6);
		this.refreshRate = cursor.getLong(7);
		this.managed = cursor.getInt(10) != 0;

		String name = cursor.getString(8);
		String type = cursor.getString(9);

		// An account is created only when both name and type are present.
		if (name != null && type != null)
		{
			this.account = new Account(name, type);
		}

	}

	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * The write order must match readFromParcel field for field. lastModified, color and types
	 * are not parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeString(dataFile);
		dest.writeString(displayName);
		dest.writeString(etag);
		dest.writeString(dataFileEtag);
		dest.writeLong(lastDownload);
		dest.writeLong(lastHead);
		dest.writeLong(expiryTime);
		dest.writeLong(refreshRate);
		dest.writeInt(managed ? 1 : 0);
		if (account != null)
		{
			dest.writeString(account.name);
			dest.writeString(account.type);
		}
		else
		{
			// Two nulls are written so the reader always consumes exactly two strings, whether or
			// not an account exists.
			dest.writeString(null);
			dest.writeString(null);
		}

	}


	public void readFromParcel(Parcel source)
	{
		uri = source.readParcelable(getClass().getClassLoader());
		dataFile = source.readString();
		displayName = source.readString();
		etag = source.readString();
		dataFileEtag = source.readString();
		lastDownload = source.readLong();
		lastHead = source.readLong();
		expiryTime = source.readLong();
		refreshRate = source.readLong();
		managed = source.readInt() != 0;
		String name = source.readString();
		String type = source.readString();
		if (name != null && type != null)
		{
			this.account = new Account(name, type);
		}
	}

	public final static Parcelable.Creator CREATOR = new Creator()
	{
		@Override
		public WebCalResource createFromParcel(Parcel source)
		{
			// Fields that are not parcelled keep their declared defaults: lastModified -1, color
			// null and types null.
			WebCalResource result = new WebCalResource();
			result.readFromParcel(source);
			return result;
		}


		@Override
		public WebCalResource[] newArray(int size)
		{
			return new WebCalResource[size];
		}
	};
}
