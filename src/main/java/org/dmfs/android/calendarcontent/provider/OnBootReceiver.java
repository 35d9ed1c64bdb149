package org.dmfs.android.calendarcontent.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.calendarcontent.util.AccountHelper;

public class OnBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Runs the query only when no account exists and none is created. The query result is
		// discarded, so its only effect is contacting the provider.
		if (AccountHelper.getOrCreateAccount(context, false) == null)
		{
			try
			{
				// The returned cursor is not used, only closed. A null cursor throws, and that is ignored.
				CalendarContentContract.SubscribedCalendars.getCalendarsForContentItemId(context, 0).close();
			}
			catch (Exception e)
			{
				// failures are ignored
			}
		}
	}

}
