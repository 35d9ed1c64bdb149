/*
 * Before a request is sent, fills an empty target auth state with a scheme from the factory and
 * with the credentials for the target host and port, so credentials go out without waiting for a
 * challenge. DavClient puts this interceptor at the front of the chain while preemptive auth is
 * on.
 */
package org.dmfs.dav;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
	
	
	private final AuthSchemeFactory factory;


	public PreemptiveAuthInterceptor(AuthSchemeFactory factory) {
		this.factory = factory;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
	{

		if (factory != null)
		{
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

			// A scheme already in the state, for example one left from an earlier challenge on
			// DavClient's shared context, is kept.
			if (authState.getAuthScheme() == null)
			{
				// no auth scheme found so far, use the factory and create a new one
				HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				CredentialsProvider credProvider = (CredentialsProvider) context
					.getAttribute(ClientContext.CREDS_PROVIDER);
				// Credentials are looked up by host name and port. If none are found, the state
				// and the request stay unchanged.
				Credentials credentials = credProvider.getCredentials(new AuthScope(host
					.getHostName(), host.getPort()));
				if (credentials != null)
				{
					// Any Authorization header already on the request is removed, so the header
					// built from this auth state is the one that is sent.
					request.removeHeaders("Authorization");
					authState.setAuthScheme(factory.newInstance(request.getParams()));
					authState.setCredentials(credentials);
				}
			}
		}
	}

}
