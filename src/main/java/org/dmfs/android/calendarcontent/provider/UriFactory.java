package org.dmfs.android.calendarcontent.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class generate Android {@link Uri}s for content providers. This helps to generate correct {@link Uri}s for content providers with
 * different authorities.
 * 
 */
public class UriFactory
{
	/**
	 * An Android content provider authority. Will include the package name.
	 */
	public final String authority;

	/**
	 * A map that contains a <code>path</code> => {@link Uri} mapping
	 */
	private final Map uriMap = new HashMap();


	/**
	 * The entry stored under the null key is the bare authority URI, so getUri(null) returns it.
	 */
	UriFactory(String authority)
	{
		this.authority = authority;

		// add the base uri
		uriMap.put(null, Uri.parse("content://" + authority));
	}


	void addPath(String path)
	{
		// add a new path
		uriMap.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	/**
	 * Returns null for any path not added with addPath.
	 */
	public Uri getUri(String path)
	{
		return (Uri) uriMap.get(path);
	}

}
