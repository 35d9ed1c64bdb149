package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a content line is not valid.
 * 
 */
public class InvalidContentLineException extends ProfileException
{

	/**
	 * MalformedLineException extends this, so catching it covers syntax errors too.
	 */
	public InvalidContentLineException(String message)
	{
		super(message);
	}
}
