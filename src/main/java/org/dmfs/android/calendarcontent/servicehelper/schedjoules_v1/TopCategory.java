package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A certain category of events that will have group of sections of events. This is represented as a deserialized JSON file into the Java object.
 * 
 */
public class TopCategory extends WebCalItem {

	/**
	 * An array of sections that represent a group of events.
	 */
	private Section[] sections;
	private JSONObject json;

	public TopCategory(JSONObject json) throws JSONException {
		super(json);
		this.json = json;
		try {
			if (json.has("page_identifier")) {
				this.productId = json.getString("page_identifier");
			}

			// In the JSON, Sections is an array of JSONObject
			JSONArray temp = json.getJSONArray("page_sections");
			sections = new Section[temp.length()];
			// For each jsonObject within the Array, I want to turn it into Section type Object. Store it in sections
			for (int i = 0; i < temp.length(); i++) {
				JSONObject jObject = temp.getJSONObject(i);
				// This is to create a new section object
				sections[i] = new Section(jObject);
			}
		} catch (JSONException e) {
			Log.e("TopCategory", "Missing field or Another JSON execption");
			Log.d("TopCategory", "Exception Message: " + e.getMessage());
			e.printStackTrace();
			// The rethrow drops the original message and cause, which are only logged above.
			throw new JSONException("Unable to instantiate top category");
		}
	}

	/**
	 * This gets the number of sections in this topcategory
	 * 
	 * @return int output the number of sections.
	 */
	public int getSectionCount() {
		// This is never null once construction succeeds, because the constructor throws otherwise.
		return sections.length;
	}

	/**
	 * This gets the section at the specified postion index.
	 * 
	 * @param index
	 *            The position of the section.
	 * @return The section at the given position.
	 */
	public Section getSection(int index) {
		return sections[index];
	}
}
