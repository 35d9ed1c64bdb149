package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.servicehelper.AbstractServiceHelper;
import org.dmfs.android.calendarcontent.util.ContentEntry;
import org.dmfs.android.calendarcontent.util.ContentRequest;
import org.dmfs.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service helper implementation for version 1 of the SchedJoules API.
 */
public class ServiceHelper extends AbstractServiceHelper {
	/**
	 * The context we are bound to. This is set to the application context.
	 */
	private final Context context;

	/**
	 * The current {@link SQLiteDatabase}.
	 */
	private final SQLiteDatabase database;

	/**
	 * Our shared preferences.
	 */
	private final SharedPreferences preferences;

	/**
	 * The start page url. This is pulled from the resource string
	 * {@code org_dmfs_android_calendarcontent_start_page_url}.
	 */
	private final String startPageUrl;

	/**
	 * Our package name.
	 */
	private final String packageName;

	/**
	 * Our internal UID. We use this internal id to identify this installation in sales stats reports.
	 */
	private final String uid;

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            The current {@link Context}.
	 * @param database
	 *            The current database.
	 */
	public ServiceHelper(Context context, SQLiteDatabase database) {
		this.database = database;
		// The application context is kept so that this long-lived helper does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();

		preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String uid = preferences.getString("UID", null);
		// The uid is created once and kept, so it stays the same across runs even when createUid
		// returns random output.
		if (uid == null) {
			// didn't find a uid yet
			uid = createUid(context);
			preferences.edit().putString("UID", uid).commit();
		}
		this.uid = uid;
		packageName = context.getPackageName();

		Resources resources = this.context.getResources();
		// get the start page url
		int startPage = resources.getIdentifier("org_dmfs_android_calendarcontent_start_page_url", "string", packageName);
		if (startPage == 0) {
			throw new RuntimeException(
				"could not get start page url, forgot to set org_dmfs_android_calendarcontent_start_page_url?");
		}
		startPageUrl = resources.getString(startPage);
	}

	@Override
	public long downloadPage(long itemId, String url, String etag) {
		// The original argument is kept because itemId may be replaced below, and whether to store
		// icon_id depends on the requested id.
		long requestedItemId = itemId;
		ContentEntry responseData;
		try {
			RandomSecurityToken securityToken = new RandomSecurityToken();
			// The token is fetched on every request. Any failure, including a failing request, is
			// recorded as a failed download.
			Secret apiToken = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", securityToken);
			apiToken.initialize(context, securityToken);

			responseData = ContentRequest.fetch(url, etag, "Token token=\"" + apiToken.getValue() + "\"",
				new ContentRequest.Header("Accept", "application/vnd.schedjoules; version=1"));
		} catch (Exception e) {
			markItemFailed(database, url);
			return -1;
		}
		if (responseData == null) {
			// an error occurred
			markItemFailed(database, url);
			return -1;
		}
		if (responseData.status == ContentEntry.ContentStatus.UNCHANGED) {
			// Even an unchanged page renews last_download_time, which restarts the 15-minute cache
			// window.
			markItemDownloaded(database, url);
			// no update required
			return 0;
		}
		// parse the JSON
		TopCategory topCategory;
		try {
			// The response body is read through getName(), and the etag below through getValue().
			topCategory = new TopCategory(new JSONObject(responseData.getName()));
		} catch (JSONException e) {
			markItemFailed(database, url);
			e.printStackTrace();
			return -1;
		}
		// Rows are tagged with the device language at parse time. A cache check compares it again,
		// so a language change forces a reload.
		String locale = Locale.getDefault().getLanguage();
		try {
			// An id of 0 means the caller does not know the item yet, so the page's own item_id
			// becomes the row id.
			if (itemId == 0) {
				itemId = topCategory.itemId;
			}
			// we are going to do a bunch of queries without committing changes, so let's do this with SQL transactions
			database.beginTransaction();

			// create additional rows outside of the content_item table here
			ContentValues values = new ContentValues();
			long primaryIconId = -1;
			if (!TextUtils.isEmpty(topCategory.getIcon().url)) {
				primaryIconId = insertOrUpdateIcon(database, topCategory.getIcon().url, topCategory.getIcon().etag);
			}

			values.put("_id", itemId);
			// api_id keeps only the lower 32 bits of the row id.
			values.put("api_id", unsignedInt(itemId));
			values.put("description", topCategory.description);
			values.put("etag", responseData.getValue());
			values.put("locale", locale);
			values.put("title", topCategory.getTitle());
			values.put("type", "page");
			values.put("url", url);
			if (requestedItemId == 0) {
				// The icon is set only for top-level requests, so an existing row updated by id
				// keeps its icon.
				values.put("icon_id", primaryIconId);
			}
			values.put("category", topCategory.category);
			values.put("last_download_time", System.currentTimeMillis());
			values.put("last_fail_time", -1);
			if (topCategory.getProductId() != null) {
				values.put("google_play_product_id", topCategory.getProductId());
			}

			insertOrUpdate(database, "content_items", values, "_id");

			if (!TextUtils.isEmpty(topCategory.productId)) {
				// add the product page as "pending" url
				addPendingUrl(topCategory.productId);
			}

			// now add all sections of the main item
			for (int i = 0; i < topCategory.getSectionCount(); ++i) {
				// this returns a new or existing section row id
				Section section = topCategory.getSection(i);
				long sectionid = insertOrUpdateSection(database, itemId, i, section.name, section.description);
				// now loop through all items in this section
				WebCalItem[] items = section.items;
				for (int j = 0; j < items.length; ++j) {
					WebCalItem item = items[j];

					// we have to create the icon first, since we need its id
					long iconId = -1;
					if (!TextUtils.isEmpty(item.getIcon().url)) {
						iconId = insertOrUpdateIcon(database, item.getIcon().url,
							StringUtils.unquote(item.getIcon().etag));
					}

					if (!TextUtils.isEmpty(item.productId) && !isPendingUrl(item.productId)) {
						// add the product page as "pending" url if not yet added
						addPendingUrl(item.productId);
					}

					values = new ContentValues();
					// The child row id is the parent's lower 32 bits moved into the high word,
					// plus the child id. For example, parent 2 and item 5 give 8589934597.
					values.put("_id", combineIds(unsignedInt(itemId), item.itemId));
					values.put("api_id", item.itemId);
					values.put("locale", locale);
					values.put("title", item.getTitle());
					values.put("icon_id", iconId);
					values.put("description", item.description);
					values.put("google_play_product_id", item.getProductId());
					values.put("category", item.category);
					// A null or empty product id is dropped by addPendingUrl. Otherwise this
					// repeats the add above, which does no harm because the set is a set.
					addPendingUrl(item.getProductId());
					// Section rejects an item_class other than "page" or "calendar", so an item
					// that is no calendar is a page.
					if (item instanceof CalendarItem) {
						values.put("type", "calendar");
					} else {
						values.put("type", "page");
					}
					values.put("url", item.getUrl());
					// REPLACE deletes and reinserts a conflicting row, so columns that are not set
					// here return to their defaults.
					database.insertWithOnConflict("content_items", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
					insertOrUpdateSubitem(database, sectionid, j, combineIds(unsignedInt(itemId),
						item.itemId));
				}
				// remove all subitems starting at items.length --> delete everything that wasn't touched here
				deleteSubitemsFrom(database, sectionid, items.length);
			}
			// remove all sections starting at topCategory.getSectionCount() --> delete everything that wasn't touched
			// here
			deleteSectionsFrom(database, itemId, topCategory.getSectionCount());

			// if everything went well, we mark the transaction as successful and commit it
			database.setTransactionSuccessful();
		} finally {
			// Ending without setTransactionSuccessful rolls back every write in the loop if
			// anything threw.
			database.endTransaction();
		}

		return itemId;
	}

	@Override
	public String buildStartPageUrl(String locale, String location) {
		// Throws a NullPointerException if locale or location is null.
		return startPageUrl.replace("{locale}", locale).replace("{location}", location);
	}

	@Override
	public String appendLocation(String rootUrl, String country) {
		if (country != null) {
			// The country is appended without encoding, and the base url has to contain a query
			// already, because "&" is added.
			return rootUrl + "&al=" + country;
		} else {
			return rootUrl;
		}
	}

	/**
	 * Returns the lower 32 bits of the given id as an unsigned value.
	 *
	 * @param id
	 *            One of the ids
	 *
	 * @return The lower 32 bits of the id.
	 */
	private long unsignedInt(long id) {
		// For example, -1 becomes 4294967295, so a negative int id maps to a positive value.
		return 0xFFFFFFFFL & id;
	}

	/**
	 * Combines two ids into one, the first one is shifted into the upper 32 bits.
	 *
	 * @param id1
	 *            One of the ids.
	 * @param id2
	 *            Another one of the ids.
	 *
	 * @return The combined id.
	 */
	private long combineIds(long id1, long id2) {
		// The sum is correct only while id2 is non-negative and below 2^32. A negative int id2
		// would borrow from the upper word.
		return (id1 << 32) + id2;
	}

	@Override
	public boolean reportSalesStats(String identifier, String deeplink) {
		String url = "https://api.schedjoules.com/sales_stats?identifier={identifier}&device_uuid={uuid}&app_identifier={package_name}";
		try {
			url = url.replace("{identifier}", URLEncoder.encode(identifier, "UTF-8"));
			url = url.replace("{uuid}", URLEncoder.encode(uid, "UTF-8"));
			url = url.replace("{package_name}", URLEncoder.encode(packageName, "UTF-8"));

			RandomSecurityToken securityToken = new RandomSecurityToken();
			Secret apiToken = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", securityToken);
			apiToken.initialize(context, securityToken);

			ContentRequest.fetch(url, null, "Token token=\"" + apiToken.getValue() + "\"");
			// Returns true once the request ran without throwing. The response is not inspected.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public long checkPageCache(String productId) {
		long currentTime = System.currentTimeMillis();
		String locale = Locale.getDefault().getLanguage();

		// create URL
		String url = "https://api.schedjoules.com/pages?identifier={identifier}&locale={locale}";
		try {
			// A failed encode leaves the placeholder in the url, and the request still goes out.
			url = url.replace("{identifier}", URLEncoder.encode(productId, "UTF-8"));
			url = url.replace("{locale}", URLEncoder.encode(locale, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// get the top page item for the requested productId
		Cursor cursor = database.query("content_item_view",
			new String[] { "etag", "last_download_time", "last_fail_time", "locale" },
			"google_play_product_id=? AND primary_item_id=_id", new String[] { productId }, null, null, null);

		String etag = null;
		try {
			if (cursor.moveToFirst()) {
				// we found the product page
				etag = cursor.getString(0);
				long last_download = cursor.getLong(1);
				// A NULL column reads as 0, which counts as "never" in the checks below.
				long last_fail = cursor.getLong(2);
				String dbLocale = cursor.getString(3);
				// A skip needs a matching locale plus either a download within the last 15 minutes
				// or a failure within the last minute.
				if (((last_download > 0 && currentTime - last_download < 15 * DateUtils.MINUTE_IN_MILLIS)
					|| (last_fail > 0 && currentTime - last_fail < DateUtils.MINUTE_IN_MILLIS))
					&& TextUtils.equals(locale, dbLocale)) {
					// the page was downloaded less than 15 minutes ago or failed less than a minute ago, we don't need
					// to recheck it now
					return -1;
				}
			}
		} finally {
			cursor.close();
		}
		// Passing 0 makes downloadPage use the page's own item id. A null etag means no etag is
		// known.
		return downloadPage(0, url, etag);
	}
}
