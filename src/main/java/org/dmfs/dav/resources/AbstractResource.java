package org.dmfs.dav.resources;

import android.annotation.SuppressLint;
import android.os.Parcelable;

/**
 * Abstract data object that represents a remote resource.
 * 
 */
@SuppressLint("ParcelCreator")
public abstract class AbstractResource implements Parcelable
{

	/**
	 * The URL to access this resource on the server.
	 * 
	 * @return The URL
	 */
	abstract public String getUrl();

}
