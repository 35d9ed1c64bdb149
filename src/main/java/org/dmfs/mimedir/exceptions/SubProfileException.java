package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a sub-profile can not be added to a profile.
 * 
 */
public class SubProfileException extends ProfileException
{

	/**
	 * ComponentException extends this, so catching it covers disallowed components too.
	 */
	public SubProfileException(String message)
	{
		super(message);
	}
}
