package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a parameter is not valid or must not be changed.
 * 
 */
public class ParameterException extends EntityException
{

	/**
	 * Catch blocks for EntityException or MimeDirException also catch this exception.
	 */
	public ParameterException(String message)
	{
		super(message);
	}
}
