/*
 * Collects the distinct authorities, across all registered sync adapter types, that are syncable
 * for the account, optionally keeping only those set to sync automatically.
 */
package org.dmfs.sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the sync-able authorities for an account.
 */
public class SyncableAuthorities
{

	public static List getSyncableAuthorities(Account account, boolean onlyAutoSync)
	{
		List authorities = new ArrayList();
		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
		for (SyncAdapterType type : types)
		{
			String authority = type.authority;
			// Zero (not syncable) and negative (unknown) results are skipped.
			if (ContentResolver.getIsSyncable(account, authority) > 0)
			{
				// Several adapter types can share an authority, hence the duplicate check.
				if (!authorities.contains(authority) && !(onlyAutoSync && !ContentResolver.getSyncAutomatically(account, authority)))
				{
					authorities.add(authority);
				}
			}
		}
		return authorities;
	}
}
