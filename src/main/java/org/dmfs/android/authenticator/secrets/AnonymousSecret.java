package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for anonymous secrets. Anonymous secrets don't have a value.
 * 
 * This is to be used to represent the anonymous user.
 */
public class AnonymousSecret extends StoredSecret
{
	/**
	 * Rebuilds the secret from a Parcel through the private constructor and readFromParcel.
	 */
	public final static Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public AnonymousSecret createSecret(Parcel parcel)
		{
			AnonymousSecret token = new AnonymousSecret();
			token.readFromParcel(parcel);
			return token;
		}


		public AnonymousSecret[] createArray(int size)
		{
			return new AnonymousSecret[size];
		}


		// Raw Creator callback; it delegates to the typed helper above.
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
	 * Leaves all state to readFromParcel.
	 */
	private AnonymousSecret()
	{
		// private, used by parcelable mech.
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		// Distinct type name for this secret class.
		return "anonymous_secret";
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.android.authenticator.secrets.ProtectedSecret#readValue(java.lang.String)
	 */
	@Override
	protected void readValue(String deobfuscatedValue)
	{
		// nothing to do here. anonymous authenticator is always empty :)
	}
}
