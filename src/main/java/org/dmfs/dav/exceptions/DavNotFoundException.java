package org.dmfs.dav.exceptions;

import org.dmfs.exceptions.DavException;

/**
 * Thrown when a dav resource does not exist on the server.
 * 
 */
public class DavNotFoundException extends DavException
{
	/**
	 * The message is passed unchanged to DavException.
	 */
	public DavNotFoundException(String detailMessage)
	{
		super(detailMessage);
	}
}
