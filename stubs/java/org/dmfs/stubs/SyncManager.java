package org.dmfs.stubs;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.caldav.syncadapter.SyncService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;


/**
 * STAND-IN, not part of the app: the part of Android's sync manager that runs a sync. Like on a device, it creates {@link SyncService} in a fresh
 * app process (here: with a fresh sync adapter), binds it, asks the sync adapter behind the binder to sync an account and waits for the result.
 */
public final class SyncManager
{
	public static SyncResult sync(Account account, String authority) throws Exception
	{
		Field adapter = SyncService.class.getDeclaredField("syncAdapter");
		adapter.setAccessible(true);
		// Clearing this static does what a device's fresh app process would do: each sync gets a
		// new adapter.
		adapter.set(null, null);

		// the adapter takes calls from the system only
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		ISyncAdapter binder = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));

		final SyncResult[] result = new SyncResult[1];
		final CountDownLatch done = new CountDownLatch(1);
		binder.startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}


			@Override
			public void onFinished(SyncResult syncResult)
			{
				result[0] = syncResult;
				done.countDown();
			}
		}, authority, account, new Bundle());
		if (!done.await(2, TimeUnit.MINUTES))
		{
			throw new IllegalStateException("sync did not finish");
		}
		return result[0];
	}
}
