package org.dmfs.sync.errors;

/**
 * An exception that indicates an error in a criterion.
 */
public class CriterionException extends Exception
{

	/**
	 * Carries only a message and wraps no cause.
	 */
	public CriterionException(String message)
	{
		super(message);
	}
}
