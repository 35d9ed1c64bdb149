package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a profile can not be read or built.
 * 
 */
public class ProfileException extends MimeDirException
{

	/**
	 * Parent of InvalidContentLineException and SubProfileException, so catching it covers both.
	 */
	public ProfileException(String message)
	{
		super(message);
	}
}
