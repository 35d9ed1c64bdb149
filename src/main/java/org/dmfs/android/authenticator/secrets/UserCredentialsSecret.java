package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stored secret for saving Basic Auth credentials.
 * 
 * The value contains the username, password and realm, in that order.
 */
public class UserCredentialsSecret extends StoredSecret
{

	/**
	 * Filled only by readValue; null until it has run.
	 */
	private String username;
	private String password;
	private String realm;

	/**
	 * Rebuilds the secret from a Parcel through the private constructor and readFromParcel.
	 */
	public final static Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public UserCredentialsSecret createSecret(Parcel parcel)
		{
			UserCredentialsSecret token = new UserCredentialsSecret();
			token.readFromParcel(parcel);
			return token;
		}


		public UserCredentialsSecret[] createArray(int size)
		{
			return new UserCredentialsSecret[size];
		}


		@Override
		public Object createFromParcel(Parcel src)
		{
			return createSecret(src);
		}


		@Override
		public Object[] newArray(int size)
		{
			return createArray(size);
		}
	};


	/**
	 * Fields stay null until readFromParcel fills them.
	 */
	private UserCredentialsSecret()
	{
		// private, used by parcelable mech.
	}


	/**
	 * Create a {@link UserCredentialsSecret} from the deobfuscated string.
	 * 
	 * @param deobfuscatedValue
	 *            The deobfuscated value of this credential.
	 */
	public UserCredentialsSecret(String deobfuscatedValue)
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
		// Distinct type name for this secret class.
		return "user_creds_secret";
	}


	/**
	 * @return The username in this token.
	 */
	public String getUsername()
	{
		return username;
	}


	/**
	 * @return The password in this token.
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 * @return The realm in this token.
	 */
	public String getRealm()
	{
		return realm;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#readValue(java.lang.String)
	 */
	@Override
	protected void readValue(String deobfuscatedValue)
	{
		// Exactly three parts are expected: username, password and realm, in that order. The code
		// that builds the value must keep this order.
		String[] params = splitValue(deobfuscatedValue, 3);
		username = params[0];
		password = params[1];
		realm = params[2];
	}
}
