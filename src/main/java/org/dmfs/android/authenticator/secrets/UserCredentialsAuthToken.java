package org.dmfs.android.authenticator.secrets;

/**
 * {@link AuthToken} holding Basic Auth credentials. The value contains the username, password and realm, in that order, as in a {@link UserCredentialsSecret}.
 */
public class UserCredentialsAuthToken extends AuthToken
{
	/**
	 * Must keep no initializer: readValue runs inside the super constructor before field
	 * initializers, and an initializer would overwrite what it set.
	 */
	private UserCredentialsSecret credentials;


	/**
	 * Create a {@link UserCredentialsAuthToken} from its deobfuscated text form.
	 * 
	 * @param deobfuscatedValue
	 *            The text form of the token.
	 */
	public UserCredentialsAuthToken(String deobfuscatedValue)
	{
		super(deobfuscatedValue);
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		// The type part of the text form. readValue never sees it, because only the payload is
		// passed on.
		return "user_creds_auth_token";
	}


	/**
	 * @return The username in this token.
	 */
	public String getUsername()
	{
		return credentials.getUsername();
	}


	/**
	 * @return The password in this token.
	 */
	public String getPassword()
	{
		return credentials.getPassword();
	}


	/**
	 * @return The realm in this token.
	 */
	public String getRealm()
	{
		return credentials.getRealm();
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#readValue(java.lang.String)
	 */
	@Override
	protected void readValue(String deobfuscatedValue)
	{
		// the same payload as a UserCredentialsSecret, put into a text form with an empty type
		credentials = new UserCredentialsSecret(":" + deobfuscatedValue);
	}
}
