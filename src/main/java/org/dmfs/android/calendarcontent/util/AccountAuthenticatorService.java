/*
 * Exposes the authenticator to Android by returning its binder on each bind.
 */
package org.dmfs.android.calendarcontent.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;


/**
 * The service that hands the {@link AccountAuthenticator} to Android.
 */
public class AccountAuthenticatorService extends Service
{

	private AccountAuthenticator authenticator;


	@Override
	public void onCreate()
	{
		// onCreate runs before onBind, so the field is set when onBind reads it.
		authenticator = new AccountAuthenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}
}
