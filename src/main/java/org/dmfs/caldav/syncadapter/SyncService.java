package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The sync service only handles {@link IBinder} requests for the {@link CalDavSyncAdapter}
 * 
 */
public class SyncService extends Service
{

	/**
	 * Our private {@link Object} for synchronization purposes.
	 */
	private final static Object LOCK = new Object();

	/**
	 * The {@link CalDavSyncAdapter} instance.
	 */
	private static CalDavSyncAdapter syncAdapter = null;


	/**
	 * Instantiate the {@link CalDavSyncAdapter} if not already done.
	 */
	@Override
	public void onCreate()
	{
		// One adapter is shared by all service instances; the lock keeps concurrent onCreate calls
		// from making two.
		synchronized (LOCK)
		{
			if (syncAdapter == null)
			{
				// The application context keeps the static adapter from holding on to this
				// service.
				syncAdapter = new CalDavSyncAdapter(getApplicationContext(), true);
			}
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	/**
	 * Just return the {@link IBinder} of the {@link CalDavSyncAdapter}.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Relies on onCreate having set syncAdapter before any bind.
		return syncAdapter.getSyncAdapterBinder();
	}

}
