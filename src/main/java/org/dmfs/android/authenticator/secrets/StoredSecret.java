package org.dmfs.android.authenticator.secrets;

/**
 * {@link ProtectedSecret} for storing a secret value and providing access to its value.
 * 
 * For sample implementation look at {@link AnonymousSecret} and {@link UserCredentialsSecret}
 */
public abstract class StoredSecret extends ProtectedSecret
{

	StoredSecret()
	{
		// package-private, used by subclasses
	}


	public StoredSecret(String value)
	{
		super(value);
	}
}
