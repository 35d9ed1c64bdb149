package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a component is not allowed in a profile.
 * 
 */
public class ComponentException extends SubProfileException
{

	/**
	 * Catch blocks for SubProfileException or ProfileException also catch this exception.
	 */
	public ComponentException(String message)
	{
		super(message);
	}
}
