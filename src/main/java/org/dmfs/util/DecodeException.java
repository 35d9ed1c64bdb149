/*
 * Checked exception QuotedPrintable throws on malformed input, with optional message.
 */
package org.dmfs.util;

public class DecodeException extends Exception
{

	public DecodeException()
	{
		super();
	}


	public DecodeException(String msg)
	{
		super(msg);
	}
}
