package org.dmfs.android.authenticator;

import android.content.Context;

import org.dmfs.android.authenticator.auth.SchemeConfigurator;

/**
 * An authentication scheme of an account.
 */
public interface AuthScheme
{
	/**
	 * Returns a {@link SchemeConfigurator} that configures a client to authenticate by this scheme.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @return The {@link SchemeConfigurator}.
	 */
	public SchemeConfigurator getConfigurator(Context context);
}
