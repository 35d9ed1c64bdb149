package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;

/**
 * Extended {@link Configurator} that returns an {@link AuthSchemeFactory} of its authentication scheme.
 */
public interface SchemeConfigurator extends Configurator
{
	/**
	 * 
	 * @return The {@link AuthSchemeFactory} of the related authentication scheme.
	 */
	public AuthSchemeFactory getAuthSchemeFactory();
}
