package org.dmfs.android.calendarcontent.servicehelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.dmfs.util.StringUtils;

/**
 * A service helper provides methods to integrate CalendarContent into services.
 */
public abstract class AbstractServiceHelper
{
	/**
	 * The set of pending urls.
	 */
	private final static Set pendingUrls = new HashSet();


	/**
	 * Get the name of first user account of type {@code com.google}.
	 * 
	 * @return The name of the first googlea account or <code>null</code> if none was found.
	 */
	public String getAccountName(Context context)
	{
		/*
		 * Findet einen Account vom Typ "com.google".
		 */
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

		/*
		 * Und sehe nach, ob es einen Googleaccount gibt.
		 */
		if (accounts != null && accounts.length > 0)
		{
			// Only the first account is used, so the result depends on the order AccountManager
			// returns accounts in.
			return accounts[0].name;
		}
		return null;
	}


	/**
	 * Method to create a UID for anonymous API requests. It is derived from the package name and the first google account name, or from a random
	 * UUID if there is no such account.
	 * 
	 * @return a unique device id for anonymous API requests
	 */
	@SuppressLint("TrulyRandom")
	public String createUid(Context context)
	{
		// A null account name switches both branches below to a random UUID, which gives a
		// different id on every call.
		String accountName = getAccountName(context);
		try
		{
			/*
			 * Create a random seed from the package name and the google mail
			 */
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// Seeding before first use makes the generator's output follow from the seed alone, so
			// the same package and account give the same id.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(accountName != null ? (context.getPackageName() + accountName).getBytes() : UUID.randomUUID().toString().getBytes());
			// 128 bits gives a 16-byte key, which becomes 32 hex characters.
			kgen.init(128, sr);
			/*
			 * Return the generated key
			 */
			return StringUtils.joinHexBytes("", kgen.generateKey().getEncoded());

		}
		catch (NoSuchAlgorithmException e)
		{
			/*
			 * Hash the id.
			 */
			return StringUtils.joinHexBytes("",
				StringUtils.digest("SHA1", accountName != null ? (context.getPackageName() + accountName) : UUID.randomUUID().toString()));
		}
	}


	/**
	 * Create and initialize a {@link AbstractServiceHelper}. This reads the service helper from a string resource called {@code
	 * org_dmfs_android_calendarcontent_service_helper} in your application.
	 * <p>
	 * Please make sure this resource is set to the name of a {@link AbstractServiceHelper} implementation with public constructor that takes a
	 * {@link Context} and a {@link SQLiteDatabase} as arguments.
	 * </p>
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param database
	 *            The {@link SQLiteDatabase}.
	 * @return A {@link AbstractServiceHelper} instance.
	 */
	public static AbstractServiceHelper createServiceHelper(Context context, SQLiteDatabase database)
	{
		// The implementation class is looked up by resource name at runtime, so the resource has
		// to live in the calling application's package.
		Resources res = context.getResources();
		int id = res.getIdentifier("org_dmfs_android_calendarcontent_service_helper", "string", context.getPackageName());
		if (id == 0)
		{
			// An id of 0 means that no such resource exists.
			throw new RuntimeException("could not instanitate service helper, forgot to set org_dmfs_android_calendarcontent_service_helper?");
		}
		String name = res.getString(id);
		try
		{
			// The name has to be fully qualified, and the class needs a public constructor taking
			// exactly (Context, SQLiteDatabase).
			Class<?> cls = Class.forName(name);
			Constructor<?> ctor = cls.getConstructor(Context.class, SQLiteDatabase.class);
			// A class that is not an AbstractServiceHelper gets through construction and then
			// fails here with a ClassCastException, which none of the catches below handle.
			return (AbstractServiceHelper) ctor.newInstance(context, database);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException("could not instantiate service helper " + name, e);
		}
	}


	/**
	 * Call this function if you discovered a product page for another product while fetching a page. Empty urls are ignored.
	 * 
	 * @param url
	 *            The url to add.
	 */
	protected void addPendingUrl(String url)
	{
		// Null and empty strings are dropped, so callers can pass optional ids without checking
		// them first.
		if (!TextUtils.isEmpty(url))
		{
			// The set is static, so every helper instance shares it, and each access locks on the
			// set itself.
			synchronized (pendingUrls)
			{
				pendingUrls.add(url);
			}
		}
	}


	/**
	 * Pops all pending urls out of the list of pending urls.
	 * 
	 * @return a {@link List} of pending urls or <code>null</code> if there are none.
	 */
	public List takePendingUrls()
	{
		// Returns null rather than an empty list when nothing is pending.
		List result = null;
		synchronized (pendingUrls)
		{
			if (pendingUrls.size() > 0)
			{
				// Copying and clearing inside one lock means a url added at the same moment is
				// never lost or handed out twice.
				result = new ArrayList(pendingUrls);
				pendingUrls.clear();
			}
		}
		return result;
	}


	/**
	 * Returns <code>true</code> if there are any pending urls.
	 */
	public boolean hasPendingUrls()
	{
		synchronized (pendingUrls)
		{
			return pendingUrls.size() > 0;
		}
	}


	/**
	 * @return <code>true</code> if the given url is in the list of pending URLs, <code>false</code> otherwise.
	 */
	public boolean isPendingUrl(String url)
	{
		synchronized (pendingUrls)
		{
			return pendingUrls.contains(url);
		}

	}


	/**
	 * Build the start page url. This method gets the url defined by {@code org_dmfs_android_calendarcontent_start_page_url} and expands the 'locale'
	 * and 'location' placeholders.
	 * 
	 * @param locale
	 *            The locale to insert.
	 * @param countryCode
	 *            The location to insert.
	 * @return The url to use to get the start page url, depending on the given locale and location.
	 */
	public abstract String buildStartPageUrl(String locale, String countryCode);


	/**
	 * Appends the location information to the given url. The format depends on the implementation.
	 * 
	 * @param defaultUrl
	 *            The base url.
	 * @param countryCode
	 *            The location to append.
	 * @return The url to use to get the start page url, depending on the given locale and location.
	 */
	public abstract String appendLocation(String defaultUrl, String countryCode);


	/**
	 * Report that a sale was recognized.
	 * 
	 * @param identifier
	 *            The calendar identifier.
	 * @param deeplink
	 *            Optional deeplink.
	 * @return {@code true} if tracking was successful, {@code false} otherwise.
	 */
	public abstract boolean reportSalesStats(String identifier, String deeplink);


	/**
	 * Updates the content of a page identified by <code>itemId</code> from the given <code>url</code>. <code>etag</code> may be empty if no <code>etag
	 * </code> is known.
	 * 
	 * @param itemId
	 *            The item id of the page to update.
	 * @param url
	 *            The url to download from.
	 * @param etag
	 *            The etag of the current version.
	 * 
	 * @return The id of the new page. Returns <code>-1</code> if an error occurred or <code>0</code> if the page is up to date.
	 */
	public abstract long downloadPage(long itemId, String url, String etag);


	/**
	 * Updates cached contents of a page if it detects that the cached contents is stale.
	 * 
	 * @param productId
	 *            The product id of the page.
	 * @return The result of the download or <code>-1</code> if no check is currently needed.
	 */
	public abstract long checkPageCache(String productId);


	/**
	 * Mark a content item as failed, i.e. set 'last_fail_time' to the current time.
	 */
	protected void markItemFailed(SQLiteDatabase database, String url)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("last_fail_time", System.currentTimeMillis());

		// Only rows whose url matches exactly are touched. If no row matches, nothing happens.
		database.update("content_items", contentValues, "url=?", new String[] { url });
	}


	/**
	 * Mark a content item as successfully downloaded, i.e. set 'last_download_time' to the current time.
	 */
	protected void markItemDownloaded(SQLiteDatabase database, String url)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("last_download_time", System.currentTimeMillis());
		// -1 clears the failure mark. A cache check treats only positive values as recent
		// failures.
		contentValues.put("last_fail_time", -1);
		database.update("content_items", contentValues, "url=?", new String[] { url });
	}


	/**
	 * Insert or update a row in the given table. This creates a row if there isn't one yet or updates the values of an existing one.
	 */
	protected void insertOrUpdate(SQLiteDatabase database, String table, ContentValues values, String... columns)
	{
		// first try to insert the record
		long rowid = database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		// CONFLICT_IGNORE reports a conflict as -1, so a row with a clashing key falls through to
		// the update below.
		if (rowid == -1)
		{
			// the row already exists, update it using the given key columns
			String[] victims = new String[columns.length];
			StringBuilder builder = new StringBuilder(512);
			int k = 0;
			for (String column : columns)
			{
				// Every key column has to be present in values, or this throws a
				// NullPointerException. Values are bound as strings.
				victims[k] = values.get(column).toString();
				// For example, with columns {a, b} the loop builds "a=? AND b=?".
				if (k++ > 0)
				{
					builder.append(" AND ");
				}
				builder.append(column).append("=?");
			}
			database.update(table, values, builder.toString(), victims);
		}

	}


	/**
	 * Insert or update a section for the given parent. The returned id is passed as the parentId for the items.
	 */
	protected long insertOrUpdateSection(SQLiteDatabase database, long parentId, int pos, String title, String description)
	{
		// first try to get the row
		Cursor cursor = database.query("sections", new String[] { "_id", "title", "section_description" }, "parent_item=? AND position=?",
			new String[] { Long.toString(parentId), Integer.toString(pos) }, null, null, null);
		try
		{
			// A section is identified by its parent and its position, not by its title.
			if (cursor.moveToFirst())
			{
				// found it, all we have to do is to check if the values have changed
				if (TextUtils.equals(title, cursor.getString(1)) && TextUtils.equals(description, cursor.getString(2)))
				{
					// it's unchanged, we are done and we have the individual id to use as parentId for the next insert
					return cursor.getLong(0);
				}
			}

			// update the values
			ContentValues values = new ContentValues(4);
			values.put("title", title);
			values.put("section_description", description);
			// Reaching here with a row means the cursor sits on the first row, because moveToFirst
			// succeeded above.
			if (cursor.getCount() > 0)
			{
				// the row already exists, but it needs to be updated
				long rowId = cursor.getLong(0);
				// rowId is a long from the database, so building it into the SQL string cannot
				// inject anything.
				database.update("sections", values, "_id=" + rowId, null);
				return rowId;
			}
			else
			{
				// Position and parent are set only on insert, because they are the lookup key of
				// an existing row.
				values.put("position", pos);
				values.put("parent_item", parentId);
				return database.insert("sections", null, values);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Remove all Sections starting at the specified position.
	 * 
	 * @param parentId
	 *            The id of the parent item.
	 * @param position
	 *            The first position to remove.
	 */
	protected void deleteSectionsFrom(SQLiteDatabase database, long parentId, int position)
	{
		// Positions at or above the given one are removed, so passing the new section count trims
		// the sections that are no longer there.
		database.delete("sections", "parent_item=" + parentId + " AND " + "position" + ">=" + position, null);
	}


	/**
	 * Insert or update a subitem for the given section.
	 */
	protected long insertOrUpdateSubitem(SQLiteDatabase database, long sectionId, int pos, long wcitemId)
	{
		// first try to get the row
		Cursor cursor = database.query("subitem", new String[] { "_id", "wcitem_id" }, "section_id=? AND position=?",
			new String[] { Long.toString(sectionId), Integer.toString(pos) }, null, null, null);
		try
		{
			// A subitem is identified by its section and its position. Only the item it points to
			// can change.
			if (cursor.moveToFirst())
			{
				// found it, all we have to do is to check if the values have changed
				if (wcitemId == cursor.getLong(1))
				{
					// it's unchanged, we are done and we have the individual id to use as parentId for the next insert
					return cursor.getLong(0);
				}
			}

			// update the values
			ContentValues values = new ContentValues(4);
			values.put("wcitem_id", wcitemId);
			if (cursor.getCount() > 0)
			{
				// the row already exists, but it needs to be updated
				long rowId = cursor.getLong(0);
				database.update("subitem", values, "_id=" + rowId, null);
				return rowId;
			}
			else
			{
				values.put("position", pos);
				values.put("section_id", sectionId);
				return database.insert("subitem", null, values);
			}
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Remove all Subitems starting at the specified position.
	 * 
	 * @param sectionId
	 *            The id of the section.
	 * @param position
	 *            The first position to remove.
	 */
	protected void deleteSubitemsFrom(SQLiteDatabase database, long sectionId, int position)
	{
		// Passing the number of items just written removes the slots left over from a longer
		// earlier list.
		database.delete("subitem", "section_id=" + sectionId + " AND " + "position" + ">=" + position, null);
	}


	/**
	 * Insert or update an icon.
	 * 
	 * @return The id of the inserted or updated icon or <code>-1</code> if the url is empty.
	 */
	protected long insertOrUpdateIcon(SQLiteDatabase database, String url, String etag)
	{
		if (TextUtils.isEmpty(url))
		{
			return -1;
		}
		// first try to get the row
		Cursor cursor = database.query("icons", new String[] { "_id", "etag" }, "url=?", new String[] { url }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				// found it, all we have to do is to check if the values have changed
				if (TextUtils.equals(etag, cursor.getString(1)) || TextUtils.isEmpty(etag))
				{
					// it's unchanged, we are done and we have the individual id to use as parentId for the next insert
					return cursor.getLong(0);
				}
			}

			// update the values
			ContentValues values = new ContentValues(4);
			// always store an empty etag
			values.put("etag", "");
			if (cursor.getCount() > 0)
			{
				// the row already exists, but it needs to be updated
				long rowId = cursor.getLong(0);
				database.update("icons", values, "_id=" + rowId, null);
				return rowId;
			}
			else
			{
				values.put("url", url);
				return database.insert("icons", null, values);
			}
		}
		finally
		{
			cursor.close();
		}
	}
}
