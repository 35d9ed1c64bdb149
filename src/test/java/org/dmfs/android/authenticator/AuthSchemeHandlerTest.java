/*
 * Checks two pieces of the authenticator through Robolectric's application context. A Secret
 * stored under "api_token" is read back through SecretProvider and survives a Parcel round trip,
 * but yields the stored text only when initialized with the same RandomSecurityToken.
 * BaseSyncAdapter hands performSync a SchemeConfigurator chosen by the account's "authtoken_type",
 * and a DavClient uses it against a local HttpServer that records every Authorization header.
 * schemeOf captures the configurator from one sync run, and head sends a single request with it.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.authenticator.auth.SchemeConfigurator;
import org.dmfs.android.calendarcontent.secrets.PreferenceSecretProvider;
import org.dmfs.android.calendarcontent.secrets.RandomSecurityToken;
import org.dmfs.android.calendarcontent.secrets.Secret;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.android.calendarcontent.util.AccountHelper;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.exceptions.DavAuthException;
import org.dmfs.dav.requests.HeadRequest;
import org.dmfs.sync.adapter.BaseSyncAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Parcel;


/**
 * Secrets read back under their token only; accounts authenticate by their token type.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthSchemeHandlerTest
{
	@Test
	public void secretReadsBackUnderItsTokenOnly()
	{
		Context context = RuntimeEnvironment.getApplication();
		RandomSecurityToken token = new RandomSecurityToken();
		// Nothing is stored yet, so the lookup returns null rather than an empty Secret.
		assertNull(SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", token));

		// The value holds a colon and a backslash, so the assertions below also show that neither
		// character is altered on the way back; commit() writes synchronously, so the next lookup
		// sees it.
		context.getSharedPreferences(PreferenceSecretProvider.PREFERENCES, Context.MODE_PRIVATE).edit().putString("api_token", "a:b\\c").commit();
		Secret secret = SecretProvider.INSTANCE.getSecretWithToken(context, "api_token", token);
		secret.initialize(context, token);
		assertEquals("a:b\\c", secret.getValue());

		// a parcelled secret carries no token
		Parcel parcel = Parcel.obtain();
		secret.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel starts at the first byte writeToParcel wrote.
		parcel.setDataPosition(0);
		Secret copy = (Secret) Secret.CREATOR.createFromParcel(parcel);
		copy.initialize(context, token);
		assertEquals("a:b\\c", copy.getValue());

		// With a fresh token the copy no longer yields the stored text, so reading depends on the
		// token passed to initialize.
		copy.initialize(context, new RandomSecurityToken());
		assertNotEquals("a:b\\c", copy.getValue());
	}


	@Test
	public void accountsSyncWithTheCredentialsOfTheirTokenType() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		final List<String> authorizations = new ArrayList<String>();
		// Port 0 lets the system pick a free port; the real one is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				// Every request is recorded, and one without the header adds null.
				authorizations.add(authorization);
				// user:pa:ss
				boolean ok = "Basic dXNlcjpwYTpzcw==".equals(authorization);
				// The Basic challenge goes out with every answer, 200 or 401, so a client that
				// sent no credentials can retry with them.
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				// A length of -1 tells HttpServer there is no response body.
				exchange.sendResponseHeaders(ok ? 200 : 401, -1);
				exchange.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try
		{
			AccountManager accountManager = AccountManager.get(context);
			Account basic = new Account("basic", "test");
			accountManager.addAccountExplicitly(basic, null, null);
			// The token type "basic:" is also the key the token is stored under; the token escapes
			// the password's colon as \: so the header built from it must carry pa:ss.
			accountManager.setUserData(basic, "authtoken_type", "basic:");
			accountManager.setAuthToken(basic, "basic:", "user_creds_auth_token:user:pa\\:ss:test");

			SchemeConfigurator configurator = schemeOf(context, basic);
			assertTrue(configurator instanceof Password);
			assertTrue(head(configurator, url));
			// Only the last header is compared, since a first request may go out without
			// credentials before the challenge is answered.
			assertEquals("Basic dXNlcjpwYTpzcw==", authorizations.get(authorizations.size() - 1));

			// The helper's read-only account gets a configurator other than Password; the server
			// rejects it, and the single null entry shows one request was sent without credentials
			// and not retried.
			configurator = schemeOf(context, AccountHelper.getAccount(context));
			assertFalse(configurator instanceof Password);
			authorizations.clear();
			try
			{
				head(configurator, url);
				fail();
			}
			catch (DavAuthException e)
			{
				assertEquals(Arrays.asList((String) null), authorizations);
			}
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}


	private static SchemeConfigurator schemeOf(Context context, Account account)
	{
		// A one-element array lets the anonymous adapter hand the configurator out, since a
		// captured local must stay effectively final; the result stays null if performSync is
		// never called.
		final SchemeConfigurator[] result = new SchemeConfigurator[1];
		new BaseSyncAdapter(context, false)
		{
			@Override
			protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
				SchemeConfigurator schemeConfig)
			{
				// No network work happens here; the override only records what onPerformSync
				// passed in.
				result[0] = schemeConfig;
				return true;
			}
		}.onPerformSync(account, new Bundle(), "com.android.calendar", null, new SyncResult());
		return result[0];
	}


	/**
	 * Sends a HEAD request the way the sync adapter configures its client.
	 */
	private static boolean head(SchemeConfigurator configurator, String url) throws Exception
	{
		DavClient client = new DavClient(url)
		{
		};
		// The configurator supplies both the client settings and the scheme factory; the second
		// argument is the flag DavClientTest sets to true to send credentials on the first
		// request, here false.
		client.configure(configurator);
		client.setAuthSchemeFactory(configurator.getAuthSchemeFactory(), false);
		// A rejected request surfaces as DavAuthException rather than a false result, as the
		// second scenario expects.
		return client.execute(new HeadRequest(URI.create(url)));
	}
}
