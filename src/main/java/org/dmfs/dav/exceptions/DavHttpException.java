package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * Thrown to indicate an unexpected http status code.
 * 
 */
public class DavHttpException extends IOException
{
	/**
	 * The server's response body.
	 */
	public final String body;

	/**
	 * HTTP status code.
	 */
	public final int statusCode;


	/**
	 * Note the order: status code, response body, then exception message.
	 */
	public DavHttpException(int statusCode, String body, String detailMessage)
	{
		super(detailMessage);
		this.body = body;
		this.statusCode = statusCode;
	}
}
