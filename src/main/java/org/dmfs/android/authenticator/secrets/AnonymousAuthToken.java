package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for anonymous authentication tokens. Anonymous tokens have no value.
 * 
 * This can be used to represent the anonymous user.
 */
public class AnonymousAuthToken extends AuthToken
{

	/**
	 * Rebuilds the token from a Parcel through the private constructor and readFromParcel.
	 */
	public final static Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public AnonymousAuthToken createToken(Parcel parcel)
		{
			AnonymousAuthToken token = new AnonymousAuthToken();
			token.readFromParcel(parcel);
			return token;
		}


		public AnonymousAuthToken[] createArray(int size)
		{
			return new AnonymousAuthToken[size];
		}


		// Raw Creator callback; it delegates to the typed helper above.
		@Override
		public Object createFromParcel(Parcel src)
		{
			return createToken(src);
		}


		@Override
		public Object[] newArray(int size)
		{
			return createArray(size);
		}
	};


	/**
	 * Leaves all state to readFromParcel.
	 */
	private AnonymousAuthToken()
	{
		// private, used by parcelable mech.
	}


	/**
	 * Create a new anonymous token.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 */
	public AnonymousAuthToken(Context context)
	{
		super(context);
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		// Distinct type name for this token class.
		return "anonymous_auth_token";
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#readValue(java.lang.String)
	 */
	@Override
	protected void readValue(String deobfuscatedValue)
	{
		// nothing to do here. anonymous auth token is always empty :)
	}
}
