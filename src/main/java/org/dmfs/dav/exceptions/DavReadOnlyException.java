package org.dmfs.dav.exceptions;

/**
 * Thrown when some write operation was requested on a read-only dav store.
 * 
 */
public class DavReadOnlyException extends Exception
{
	/**
	 * Keeps only a message; no cause can be chained.
	 */
	public DavReadOnlyException(String detailMessage)
	{
		super(detailMessage);
	}
}
