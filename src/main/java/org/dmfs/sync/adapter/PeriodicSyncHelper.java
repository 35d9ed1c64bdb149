/*
 * Registers a periodic sync for every authority syncable for the account, passing false so
 * auto-sync settings are ignored.
 */
package org.dmfs.sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.List;

/**
 * Creates/updates periodic sync triggers for configured accounts.
 */
public class PeriodicSyncHelper
{

	public static void addPeriodicSyncs(Account account, long interval, Bundle extras)
	{
		List<String> authorities = SyncableAuthorities.getSyncableAuthorities(account, false);
		for (String authority : authorities)
		{
			// The interval is in milliseconds and addPeriodicSync takes seconds, so 3600000
			// becomes 3600.
			ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000L);
		}
	}
}
