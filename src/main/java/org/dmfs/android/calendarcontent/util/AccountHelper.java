package org.dmfs.android.calendarcontent.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Helper class to get the account to use to insert/update/delete webcal subscriptions.
 * 
 * Set the string resources 'org_dmfs_android_calendarcontent_account_name' and 'org_dmfs_android_calendarcontent_account_type'. Both are required and
 * a {@link RuntimeException} is thrown if either of them is missing.
 * 
 * The account name is the user-visible account name displayed in the Android Settings screen.
 * 
 * The account type is a globally unique name that identifies the account type. It's customary to use your app's package name.
 */
public class AccountHelper
{

	private static String accountName = null;
	private static String accountType = null;


	/**
	 * Get the read-only account to use for webcal subscriptions, creating it if it doesn't exist.
	 * 
	 * @param context
	 * @return The account.
	 */
	public static Account getAccount(Context context)
	{
		return getOrCreateAccount(context, true);
	}


	/**
	 * Get the read-only account to use for webcal subscriptions, creating it if it doesn't exist and <code>create</code> is set to true.
	 * 
	 * @param context
	 * @param create
	 *            Set to <code>true</code> to create the account if it doesn't exist.
	 * @return The account or null if it doesn't exist.
	 */
	public static Account getOrCreateAccount(Context context, boolean create)
	{

		// Name and type are cached in static fields after the first successful read. A missing
		// resource throws each time and caches nothing.
		if (accountName == null || accountType == null)
		{
			// get the account data from the string resources
			Resources res = context.getResources();

			// Both identifiers are looked up before either is checked; 0 means the resource is
			// absent.
			int nameId = res.getIdentifier("org_dmfs_android_calendarcontent_account_name", "string", context.getPackageName());
			int typeId = res.getIdentifier("org_dmfs_android_calendarcontent_account_type", "string", context.getPackageName());

			if (nameId == 0)
			{
				throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_calendarcontent_account_name?");
			}
			if (typeId == 0)
			{
				throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_calendarcontent_account_type?");
			}

			accountName = res.getString(nameId);
			accountType = res.getString(typeId);
		}

		AccountManager accountManager = AccountManager.get(context);

		// get the account
		Account account = findAccount(accountManager, accountType);

		if (account != null)
		{
			return account;
		}

		if (create)
		{
			account = new Account(accountName, accountType);
			// The account is added with a null password and empty user data.
			accountManager.addAccountExplicitly(account, null, new Bundle());
			// These flags are written only when the account is created here, never for an account
			// found by type.
			accountManager.setUserData(account, "sync_color_and_name", "false");
			accountManager.setUserData(account, "RO", "true");

			return account;
		}
		else
		{
			return null;
		}
	}


	/**
	 * Search for the account.
	 * 
	 * @param accountManager
	 * @param accountType
	 * @return An {@link Account} for the given account type. The first one if there are several or <code>null</code> if there is none.
	 */
	private static Account findAccount(AccountManager accountManager, String accountType)
	{
		// Only accounts visible to this app for the type are returned.
		Account[] accounts = accountManager.getAccountsByType(accountType);

		// Returns the first account, or null when the array is empty.
		for (Account account : accounts)
		{
			return account;
		}
		return null;
	}
}
