package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

import org.apache.http.auth.AuthSchemeFactory;
import org.dmfs.android.authenticator.auth.BasicAuthConfigurator;
import org.dmfs.android.authenticator.auth.SchemeConfigurator;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Finds the {@link AuthScheme} of an account by its token type. The token type <code>"anonymous:"</code> needs no credentials, for the token type
 * <code>"basic:"</code> the account's auth token of that type holds the text form of a {@link UserCredentialsAuthToken}.
 */
public final class AuthSchemeHandler
{
	/**
	 * Token types are matched by prefix. The full token type, including anything after the colon,
	 * is passed on to the account manager.
	 */
	private final static String ANONYMOUS = "anonymous:";

	private final static String BASIC = "basic:";

	/**
	 * A {@link SchemeConfigurator} that sets no credentials and no scheme.
	 */
	private final static SchemeConfigurator NO_AUTH = new SchemeConfigurator()
	{
		@Override
		public void configure(Object object)
		{
			// nothing to configure
		}


		@Override
		public AuthSchemeFactory getAuthSchemeFactory()
		{
			return null;
		}
	};

	private final String mTokenType;


	/**
	 * Only getHandler creates handlers, so mTokenType always starts with one of the two known
	 * prefixes.
	 */
	private AuthSchemeHandler(String tokenType)
	{
		mTokenType = tokenType;
	}


	/**
	 * Returns the handler of the given token type.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param tokenType
	 *            The token type of an account.
	 * @return The {@link AuthSchemeHandler}.
	 * @throws AuthenticationException
	 *             if the token type is unknown.
	 */
	public static AuthSchemeHandler getHandler(Context context, String tokenType) throws AuthenticationException
	{
		// A null token type throws NullPointerException here. The context is not used.
		if (!tokenType.startsWith(ANONYMOUS) && !tokenType.startsWith(BASIC))
		{
			throw new AuthenticationException("unknown token type " + tokenType);
		}
		return new AuthSchemeHandler(tokenType);
	}


	/**
	 * Returns the {@link AuthScheme} of the given account.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param account
	 *            The {@link Account} to authenticate.
	 * @return The {@link AuthScheme}.
	 */
	public AuthScheme getAuthScheme(Context context, Account account) throws AuthenticatorException, OperationCanceledException, IOException
	{
		// Anonymous accounts never reach the account manager.
		if (mTokenType.startsWith(ANONYMOUS))
		{
			return new AuthScheme()
			{
				@Override
				public SchemeConfigurator getConfigurator(Context context)
				{
					return NO_AUTH;
				}
			};
		}

		// This blocks until the account manager answers, so it must not run on the main thread.
		// The token is fetched once, and every configurator of this scheme reuses these
		// credentials.
		final UserCredentialsAuthToken token = new UserCredentialsAuthToken(AccountManager.get(context).blockingGetAuthToken(account, mTokenType, true));
		return new AuthScheme()
		{
			@Override
			public SchemeConfigurator getConfigurator(Context context)
			{
				return new BasicAuthConfigurator(token);
			}
		};
	}
}
