package org.dmfs.mimedir.exceptions;

/**
 * Thrown if the encoding of a value is not supported. The message is the encoding name.
 * 
 */
public class UnknownEncodingException extends EncodingException
{

	/**
	 * The message is only the encoding name, not a full sentence.
	 */
	public UnknownEncodingException(String message)
	{
		super(message);
	}
}
