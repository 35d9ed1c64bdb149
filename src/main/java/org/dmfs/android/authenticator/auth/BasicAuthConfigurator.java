package org.dmfs.android.authenticator.auth;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * {@link SchemeConfigurator} that configures an {@link AbstractHttpClient} to work with Basic Auth.
 */
public class BasicAuthConfigurator implements SchemeConfigurator, Password
{
	private final static AuthSchemeFactory schemeFactory = new BasicSchemeFactory();

	/**
	 * The {@link UserCredentialsAuthToken} containing the Basic Auth credentials.
	 */
	private UserCredentialsAuthToken authToken;


	/**
	 * The token is kept by reference, so credentials are read from it each time applyCredentials
	 * runs, not at construction.
	 */
	public BasicAuthConfigurator(UserCredentialsAuthToken token)
	{
		authToken = token;
	}


	/**
	 * Configure client to use Basic Auth credentials.
	 * 
	 * @param client
	 */
	public void applyCredentials(AbstractHttpClient client)
	{
		// A fresh provider is built on every call and replaces any provider already set on the
		// client, so earlier credentials are dropped.
		BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
		// The scope matches any host and any port but only the token's realm.
		credsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, authToken.getRealm()),
			new UsernamePasswordCredentials(authToken.getUsername(), authToken.getPassword()));

		client.setCredentialsProvider(credsProvider);
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.auth.SchemeConfigurator#getAuthSchemeFactory()
	 */
	@Override
	public AuthSchemeFactory getAuthSchemeFactory()
	{
		// One factory instance is shared by all configurators of this class.
		return schemeFactory;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.auth.Configurator#configure(java.lang.Object)
	 */
	@Override
	public void configure(Object client)
	{
		// Only an AbstractHttpClient is accepted; any other object fails with a ClassCastException
		// here.
		this.applyCredentials((AbstractHttpClient) client);
	}
}
