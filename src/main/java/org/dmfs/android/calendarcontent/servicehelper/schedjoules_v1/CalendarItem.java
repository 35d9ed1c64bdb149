/*
 * Builds a calendar entry from its JSON object, taking its product id from "identifier".
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem extends WebCalItem {

	public CalendarItem(JSONObject json) throws JSONException {
		super(json);
		// Without this key, productId stays as the superclass left it.
		if (json.has("identifier")) {
			this.productId = json.getString("identifier");
		}
	}
}
