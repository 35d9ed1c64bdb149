package org.dmfs.mimedir.exceptions;

/**
 * Base class of the exceptions about the properties of a profile.
 * 
 */
public class EntityException extends MimeDirException
{

	/**
	 * Parent of ParameterException, PropertyException and ValueException, so catching it covers
	 * all three.
	 */
	public EntityException(String message)
	{
		super(message);
	}
}
