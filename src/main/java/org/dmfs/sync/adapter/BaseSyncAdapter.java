package org.dmfs.sync.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.auth.SchemeConfigurator;
import org.dmfs.dav.DavConnectionException;
import org.dmfs.dav.exceptions.DavAuthException;
import org.dmfs.dav.exceptions.DavServerException;
import org.dmfs.logging.Logger;

/**
 * A base implementation of an {@link AbstractThreadedSyncAdapter}. Classes can extend this and implement the {@link #performSync(Account, Bundle, String, ContentProviderClient, SyncResult, SchemeConfigurator)} method.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{

	protected final Context mContext;

	protected final AccountManager accountManager;

	/**
	 * Maps mobile network subtypes to the network flags they are allowed by.
	 */
	public static final Map NETWORK_TYPE_FLAGS = new HashMap();
	/**
	 * Keys are mobile network subtypes and values are bits tested against the account's
	 * DATASERVICES mask in isNetworkAllowed. A subtype missing from this map is treated as
	 * unknown.
	 */
	static
	{
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_LTE, 32);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_UMTS, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPA, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSPAP, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSDPA, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_HSUPA, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_B, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_0, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EVDO_A, 1);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_CDMA, 2);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_EDGE, 16);
		NETWORK_TYPE_FLAGS.put(TelephonyManager.NETWORK_TYPE_GPRS, 4);
	}

	/**
	 * Cleared before each performSync and set by markResyncNeeded, so only a request made during
	 * the current sync triggers the immediate second pass.
	 */
	private boolean resyncRequested = false;


	/**
	 * @param context
	 *            The {@link Context} we run in.
	 * @param autoInitialize
	 *            See {@link AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)}.
	 */
	public BaseSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		mContext = context;
		accountManager = AccountManager.get(context);
	}


	/**
	 * This method is called when a sync is requested. It takes care of frequently needed tasks, like initializing the log and checking network capabilities prior to invoking the abstract {@link #performSync(Account, Bundle, String, ContentProviderClient, SyncResult, SchemeConfigurator)} method.<br/>
	 * It also catches some exceptions.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{

		// Reads the app's default shared preferences file, named after the package with a
		// "_preferences" suffix.
		SharedPreferences mPreferences = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);

		// get the configured maximum file log number
		int fileLevel = mPreferences.getInt("file_log_count", 6);
		// delete the maximum allowed - 1 to make space for the new log file.
		Logger.deleteOldLogs(mContext, Math.max(fileLevel - 1, 0));

		// A non-numeric level throws NumberFormatException, which this block does not catch, and
		// aborts the whole sync before the finally block is entered.
		try
		{
			// get the selected log level, 8 disables file logging
			int level = Integer.parseInt(mPreferences.getString("file_log_level", String.valueOf(8)));

			if (level != 8)
			{
				Logger.openDatedLog(mContext, authority);
				Logger.setFlushInterval(1);
			}
			else
			{
				// File logging is off, so all old logs are removed.
				Logger.deleteOldLogs(mContext, 0);
			}
			Logger.setFileLevel(level);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Logger.setLogcatLevel(Log.ERROR);

		try
		{
			// get the allowed network types
			String userData = accountManager.getUserData(account, "DATASERVICES");
			// An empty or missing value becomes -1, which has every bit set, so every network type
			// is allowed.
			int dataServices = TextUtils.isEmpty(userData) ? -1 : Integer.parseInt(userData);

			// get honour background data setting;
			String honourBackgroundData = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

			// check connectivity
			if (!isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
			{
				Logger.info("org.dmfs.syncadapter.SyncAdapter", "insufficient connectivity: not syncing " + account.name);
				return;
			}

			Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");

			String userToken = accountManager.getUserData(account, "authtoken_type");
			if (userToken == null)
			{
				// A missing token type falls back to anonymous authentication.
				userToken = "anonymous:";
			}

			try
			{

				/**
				 * A {@link SchemeConfigurator} that was selected and configured. Handling this will depend on the TokenType.
				 */
				SchemeConfigurator schemeConfig = AuthSchemeHandler.getHandler(mContext, userToken).getAuthScheme(mContext, account).getConfigurator(mContext);

				this.resyncRequested = false;

				/**
				 * Indicates, whether the sync was completed or partly.
				 */
				boolean syncComplete = performSync(account, extras, authority, provider, syncResult, schemeConfig);

				if (!syncComplete)
				{
					// resync to upload any remaining changes
					Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");
					// REDUCESYNCSET is the divisor set after an out-of-memory error. A partial
					// success halves it, for example 8 to 4 to 2. At 2 or below it is removed, so
					// the next sync runs at full size.
					if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 2)
					{
						extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") / 2);
					}
					else
					{
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
					}

					// this indicates another sync is pending
					syncResult.moreRecordsToGet = true;
					ContentResolver.requestSync(account, authority, extras);
				}
				else
				{
					// sync complete.
					// directly re-sync if it was requested/necessary
					if (resyncRequested)
					{
						Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
						// The second pass starts at full size, and the upload flag is dropped from
						// the extras.
						extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
						extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
						syncComplete = performSync(account, extras, authority, provider, syncResult, schemeConfig);
						if (!syncComplete)
						{
							syncResult.moreRecordsToGet = true;
							ContentResolver.requestSync(account, authority, extras);
						}
					}

					// Fail counters are reset and the success time is stored even when the resync
					// above was incomplete.
					accountManager.setUserData(account, "sync_fail_count", "0");
					accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
					accountManager.setUserData(account, "sync_bind_fail_count", "0");
					Logger.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
				}

			}
			catch (OutOfMemoryError e)
			{
				// retry with a smaller sync set, give up once the sync set has been reduced too often
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
				{
					Logger.verboseWithException("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
					return;
				}
				Logger.error("org.dmfs.syncadapter.SyncAdapter", "out of memory! Triggering another sync with smaller sync set");
				if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
				{
					extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") << 1);
				}
				else
				{
					extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
				}
				ContentResolver.requestSync(account, authority, extras);
			}

			catch (DavConnectionException e)
			{
				// Connection errors are logged only when the network is still allowed, so failures
				// caused by losing connectivity during the sync stay quiet.
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (SSLException e)
			{
				e.getCause();
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (ConnectTimeoutException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (UnknownHostException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (SocketTimeoutException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (SocketException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (DavServerException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logServerError(e, account);
				}
			}
			catch (IOException e)
			{
				if (isNetworkAllowed(mContext, dataServices, !extras.getBoolean("REQUESTAUTOSYNC", false), honourBackgroundData))
				{
					logConnectionError(e, account);
				}
			}
			catch (DavAuthException e)
			{
				Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (org.dmfs.android.authenticator.AuthenticationException e)
			{
				Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorException e)
			{
				// only log the error if it happens several times in a row
				if (incrementFailCounter(account, "sync_bind_fail_count") >= 3)
				{
					Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
			}
		}
		finally
		{
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Call this to request an immediate re-sync.
	 */
	protected void markResyncNeeded()
	{
		this.resyncRequested = true;
	}


	/**
	 * Increments the fail counter for the given account and indicates how often the sync has failed up to the moment.
	 * 
	 * @param account
	 *            The {@link Account} that failed so often.
	 * @param key
	 *            The type of fail counter.
	 * @return the number of retries so far.
	 */
	private int incrementFailCounter(Account account, String key)
	{
		String userData = accountManager.getUserData(account, key);
		int currentFailCount = 0;
		try
		{
			currentFailCount = userData == null ? 0 : Integer.parseInt(userData);
		}
		catch (NumberFormatException e)
		{
		}
		accountManager.setUserData(account, key, Integer.toString(currentFailCount + 1));
		Logger.error("org.dmfs.syncadapter.SyncAdapter", "sync failed " + (currentFailCount + 1) + " time(s) in series. Failing counter: " + key);
		return currentFailCount + 1;
	}


	/**
	 * Logs the message and stack trace. The preferences it loads are not used.
	 */
	private void logConnectionError(Throwable e, Account account)
	{
		String logString = "connection error: " + e.getMessage();
		Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", logString, e);
		SharedPreferences mPreferences = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);
	}


	private void logServerError(DavServerException e, Account account)
	{
		Logger.errorWithException("org.dmfs.syncadapter.SyncAdapter", "server error: " + e.getMessage(), e);
	}


	/**
	 * Implement the actual synchronization in this method.
	 * 
	 * @param account
	 *            The account that is synchronized.
	 * @param extras
	 *            Sync extras.
	 * @param authority
	 *            The content provider/authority we are synchronizing.
	 * @param provider
	 *            The {@link ContentProviderClient} for the given authority.
	 * @param syncResult
	 *            A {@link SyncResult} to be filled during the sync.
	 * @param schemeConfig
	 *            The configured {@link SchemeConfigurator} of the account.
	 * @return <code>true</code> if the sync was completed successful, <code>false</code> if it should be repeated. Note even if this returns true, the state of the given {@link SyncResult} may indicate some incomplete tasks.
	 * @throws Exception
	 *             an exception that was thrown during sync.
	 */
	abstract protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		SchemeConfigurator schemeConfig) throws Exception;


	/**
	 * Checks whether network usage is allowed.
	 * 
	 * The {@link BaseSyncAdapter} will only abort a sync if this returns <code>false</code>.
	 * 
	 * @param context
	 *            A context.
	 * @param networks
	 *            A bit mask specifying what kind of network type should be respected.
	 * @param requestAutoSync
	 *            Not evaluated by this method.
	 * @param honourBackgroundData
	 *            The background data setting of the account.
	 * @return <code>true</code> if the network can be used for the given use-case, <code>false</code> otherwise.
	 */
	public static boolean isNetworkAllowed(Context context, int networks, boolean requestAutoSync, String honourBackgroundData)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null)
		{
			return false;
		}
		int networkType = networkInfo.getType();
		int networkSubType = networkInfo.getSubtype();
		Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "background data setting: " + honourBackgroundData + "  background data value:"
			+ connectivityManager.getBackgroundDataSetting());
		Logger.verbose("org.dmfs.syncadapter.SyncAdapter", "network type: " + networkType + "   newtork subtype: " + networkSubType + "   is connected: "
			+ networkInfo.isConnected() + "   is available: " + networkInfo.isAvailable());

		// first check, whether the connection state matches the required state
		// versions before API 14 rely on the background data setting, later versions on the availability of a network.
		boolean couldUse = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? (networkInfo.isAvailable() && (networkInfo.isConnected() || TextUtils
			.isEmpty(honourBackgroundData))) : (networkInfo.isConnected() && (connectivityManager.getBackgroundDataSetting() || TextUtils
			.isEmpty(honourBackgroundData)));

		// Bit 8 enables Wi-Fi. With "exceptwifi", a Wi-Fi link that is only available (or
		// connected before API 14) is allowed even when couldUse is false.
		if (networkType == ConnectivityManager.TYPE_WIFI && (networks & 8) != 0)
		{
			// if this is wifi or ethernet - do whatever the user wanted to be done.
			if (couldUse
				|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? networkInfo.isAvailable() : networkInfo.isConnected())
				&& "exceptwifi".equals(honourBackgroundData))
			{

				// jackpot - a sync is allowed.
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (networkType == ConnectivityManager.TYPE_BLUETOOTH && (networks & 0x40) != 0)
		{
			return couldUse;
		}
		else if (networkType == ConnectivityManager.TYPE_ETHERNET && (networks & 0x80) != 0)
		{
			if (couldUse
				|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? networkInfo.isAvailable() : networkInfo.isConnected())
				&& "exceptwifi".equals(honourBackgroundData))
			{

				// jackpot - a sync is allowed.
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (networkType == ConnectivityManager.TYPE_WIMAX && (networks & 0x100) != 0)
		{
			return couldUse;

		}
		else
		{
			if (networkType == ConnectivityManager.TYPE_MOBILE)
			{
				// A known mobile subtype needs couldUse and a matching bit in the mask. An unknown
				// subtype is allowed only when the top bit 0x80000000 is set, and couldUse is not
				// checked for it.
				Integer mobileNetworkMask = (Integer) NETWORK_TYPE_FLAGS.get(networkSubType);
				if ((couldUse && mobileNetworkMask != null && (mobileNetworkMask & networks) != 0)
					|| (mobileNetworkMask == null && (networks & 0x80000000) != 0))
				{
					// this is allowed (or unknown), do the sync.
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The top bit allows any other network type. A type whose own bit is clear also
				// falls through to here.
				if ((networks & 0x80000000) != 0)
				{
					// sync is allowed anyway.
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Checks whether the given account exists. This also compares type.
	 * 
	 * @param account
	 *            The {@link Account} to query.
	 * @return <code>true</code> if the {@link Account} exists, <code>false</code> otherwise.
	 */
	protected boolean hasAccount(Account account)
	{
		// Both name and type are compared, since accounts of one type can share names with
		// accounts of others.
		Account[] accountList = accountManager.getAccountsByType(account.type);
		for (Account a : accountList)
		{
			if (a.name.equals(account.name) && a.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
