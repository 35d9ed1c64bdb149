package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a content line does not match the content line syntax.
 * 
 */
public class MalformedLineException extends InvalidContentLineException
{

	/**
	 * Catch blocks for InvalidContentLineException or ProfileException also catch this exception.
	 */
	public MalformedLineException(String message)
	{
		super(message);
	}
}
