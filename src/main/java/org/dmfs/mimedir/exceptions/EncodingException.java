package org.dmfs.mimedir.exceptions;

/**
 * Thrown if the value of a property can not be decoded.
 * 
 */
public class EncodingException extends ValueException
{

	/**
	 * Catch blocks for ValueException or EntityException also catch this exception.
	 */
	public EncodingException(String message)
	{
		super(message);
	}
}
