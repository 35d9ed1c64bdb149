package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an abstract class for web calendar items
 * 
 */
public abstract class WebCalItem {

	/**
	 * This holds a reference to the JSON Object in which all data will be deserialized.
	 */
	private JSONObject json;

	/**
	 * Represent the name of the Calendar item as a String
	 */
	String title;

	/**
	 * The IconInfo (url and etag) belonging to this webCalItem
	 */
	IconInfo icon;

	/**
	 * The Web URL for this category
	 */
	String url;

	/**
	 * The id used to represent this item
	 */
	int itemId;

	/**
	 * The product identifier.
	 */
	String productId;

	/**
	 * The title of the product this content item belongs to.
	 */
	String productTitle;

	/**
	 * The description. This is optional.
	 */
	String description;

	/**
	 * maps category ids to category names, starting with 1
	 */
	private final static Map CATEGORY_NAMES = new HashMap(10);
	static {
		CATEGORY_NAMES.put(1, "holidays");
		CATEGORY_NAMES.put(2, "sport");
		CATEGORY_NAMES.put(3, "weather");
		CATEGORY_NAMES.put(4, "finance");
		CATEGORY_NAMES.put(5, "misc");
	}

	/**
	 * The category. This is mapped from the category id returned by the API.
	 */
	String category;

	/**
	 * Constructing a WebCalItem object by deserializing the JSON Object
	 * 
	 * @param json
	 *            this is the JSON object containing all the needed data
	 */
	public WebCalItem(JSONObject json) throws JSONException {
		this.json = json;
		try {
			// The section title is the fallback, and without either title this throws.
			this.title = json.optString("name", json.optString("section_title", null));
			if (title == null) {
				throw new JSONException("No title of any kind prent");
			}

			String iconurl = json.optString("icon");
			// The etag's surrounding quotes are removed here, so the caller's second unquote works
			// on text that is already unquoted.
			String icon_etag = StringUtils.unquote(json.optString("icon_etag"));
			this.icon = new IconInfo(iconurl, icon_etag);

			this.url = json.optString("url");
			// item_id is read as a 32-bit int, and it is required.
			this.itemId = json.getInt("item_id");

			if (json.has("product_title")) {
				this.productTitle = json.getString("product_title");
			}
			if (json.has("description")) {
				this.description = json.getString("description");
			}
			// A null or unmapped category id leaves category null. Only ids 1 to 5 have names.
			if (json.has("category_id") && !json.isNull("category_id")) {
				int categoryId = json.getInt("category_id");
				this.category = (String) CATEGORY_NAMES.get(categoryId);
			}
		} catch (JSONException e) {
			Log.d("WebCalItem", "JSON Parse Exception");
			e.printStackTrace();
			// The original message is kept, but the cause chain is lost.
			throw new JSONException("WebCalItem exception: " + e.getMessage());
		}
	}

	/**
	 * Returns icon which is the IconInfo belonging to this WebCalItem
	 * 
	 * @return IconInfo icon
	 */
	public IconInfo getIcon() {
		return icon;
	}

	/**
	 * Returns url, String where url is the WebCalItem's URL.
	 * 
	 * @return Strin url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Getter method of the web calendar item where it gets the web calendar item's title
	 * 
	 * @return String title , title of this web calendar item
	 */
	public String getTitle() {
		return title;
	}

	public String getProductId() {
		return this.productId;
	}
}
