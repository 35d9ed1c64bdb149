package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a property is not known or can not be instantiated.
 * 
 */
public class PropertyException extends EntityException
{

	/**
	 * Catch blocks for EntityException or MimeDirException also catch this exception.
	 */
	public PropertyException(String message)
	{
		super(message);
	}
}
