package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A section within the Top category. This is a group of individual web calendar items. Deserialized from a JSON file into a Java Object.
 */
public class Section {
	/**
	 * Name of the section, optional
	 */
	public final String name;

	/**
	 * Description of the section, optional
	 */
	public final String description;

	/**
	 * Array of the items within this section.
	 */
	public final WebCalItem[] items;

	/**
	 * Creates a new instance.
	 */
	public Section(JSONObject json) throws JSONException {
		// Name and description may be null, and they are stored that way in the sections table.
		if (json.has("name")) {
			this.name = json.getString("name");
		} else {
			this.name = null;
		}

		if (json.has("description")) {
			this.description = json.getString("description");
		} else {
			this.description = null;
		}

		// This is an array of JSON Objects
		JSONArray jsonArray = json.getJSONArray("items");
		int len = jsonArray.length();
		// Then, create the WebCalItems
		items = new WebCalItem[len];
		// This is to convert a new PageItem or CalendarItem for each JSON Object.
		for (int i = 0; i < len; i++) {
			JSONObject jObject = jsonArray.getJSONObject(i);
			String whichItem = jObject.getString("item_class");
			// Any other item_class fails the section, so no slot of the items array stays null.
			if (whichItem.equals("page")) {
				items[i] = new PageItem(jObject.getJSONObject("item"));
			} else if (whichItem.equals("calendar")) {
				items[i] = new CalendarItem(jObject.getJSONObject("item"));
			} else {
				throw new JSONException("Unknown item_class " + whichItem);
			}
		}
	}
}
