/*
 * Pairs an icon's URL with its etag; both fields are final.
 */
package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

/**
 * Icon URL and Etag
 */
public final class IconInfo {

	public final String url;
	public final String etag;

	public IconInfo(String url, String etag) {
		this.url = url;
		this.etag = etag;
	}
}
