package org.dmfs.mimedir.exceptions;

/**
 * Thrown if the value of a property is not valid.
 * 
 */
public class ValueException extends EntityException
{

	/**
	 * EncodingException extends this, so catching it covers decoding failures too.
	 */
	public ValueException(String message)
	{
		super(message);
	}
}
