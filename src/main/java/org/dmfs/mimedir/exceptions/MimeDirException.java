package org.dmfs.mimedir.exceptions;

/**
 * Base class of all exceptions thrown by the MIME-DIR parser and writer.
 * 
 */
public class MimeDirException extends Exception
{

	/**
	 * A checked exception, and every exception in this package extends it.
	 */
	public MimeDirException(String message)
	{
		super(message);
	}
}
