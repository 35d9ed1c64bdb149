package org.dmfs.android.authenticator;

/**
 * Thrown when an account's authentication can not be set up, e.g. when its token type is unknown.
 */
public class AuthenticationException extends Exception
{
	/**
	 * Only a message is kept; there is no cause.
	 */
	public AuthenticationException(String message)
	{
		super(message);
	}
}
