/*
 * Builds a page entry from its JSON object, taking its product id from "page_identifier".
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

import org.json.JSONException;
import org.json.JSONObject;

public class PageItem extends WebCalItem {

	public PageItem(JSONObject json) throws JSONException {
		super(json);
		// Without this key, productId stays as the superclass left it.
		if (json.has("page_identifier")) {
			this.productId = json.getString("page_identifier");
		}
	}
}
