/*
 * A checked exception that carries a message and, optionally, the underlying cause.
 */
package org.dmfs.exceptions;

public class DavException extends Exception
{

	public DavException(String message)
	{
		super(message);
	}


	public DavException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
