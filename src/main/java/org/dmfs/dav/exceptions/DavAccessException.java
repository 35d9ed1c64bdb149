package org.dmfs.dav.exceptions;

/**
 * Thrown when a dav store can't be accessed. This might happen if either the server can't be contacted or the store is not formated accordingly.
 * 
 */
public class DavAccessException extends Exception
{

	/**
	 * 
	 * @param detailMessage
	 *            A detailed message explaining what went wrong.
	 */
	public DavAccessException(String detailMessage)
	{
		// Carries only a message; an underlying exception cannot be chained.
		super(detailMessage);

	}
}
