/*
 * Checks that AccountHelper creates the Webcal account of type org.dmfs.webcal on first use and
 * marks it with RO true and sync_color_and_name false. It also checks that getOrCreateAccount with
 * false only finds an existing account: it returns null before getAccount created one and the same
 * account after.
 */
package org.dmfs.android.calendarcontent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;


/**
 * The read-only account that holds the subscriptions comes from the string resources.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest
{
	@Test
	public void createsTheReadOnlyAccount()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertNull(AccountHelper.getOrCreateAccount(context, false));

		Account account = AccountHelper.getAccount(context);
		assertEquals("Webcal", account.name);
		assertEquals("org.dmfs.webcal", account.type);

		AccountManager accountManager = AccountManager.get(context);
		assertEquals("true", accountManager.getUserData(account, "RO"));
		assertEquals("false", accountManager.getUserData(account, "sync_color_and_name"));
		assertEquals(account, AccountHelper.getOrCreateAccount(context, false));
	}
}
