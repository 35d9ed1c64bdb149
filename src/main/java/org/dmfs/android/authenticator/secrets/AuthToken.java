package org.dmfs.android.authenticator.secrets;

import android.content.Context;

/**
 * {@link ProtectedSecret} used as an authentication token.
 */
public abstract class AuthToken extends ProtectedSecret
{
	/**
	 * Only for subclasses that fill their state later, for example from a Parcel.
	 */
	AuthToken()
	{
		// package-private, used by subclasses
	}


	public AuthToken(Context context, Object... params)
	{
		super(context, params);
	}


	public AuthToken(String value)
	{
		super(value);
	}
}
