/*
 * Runs one sync pass for an account: it reads per-account user data and app preferences into
 * public static policy flags, then walks the calendars of the local events database and reconciles
 * each with its remote collection. For each calendar it builds a WebCalSync client and sets trust,
 * authentication, timeouts and user agent on it. It then reads the collection resource and
 * compares the stored sync token with the collection tag to choose between skipping, an
 * upload-only pass or a full fetch. A Synchronator between a VCalendarSource and an EventsSource
 * does the actual sync. Because the flags are static, each call overwrites the values left by the
 * previous one.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.auth.SchemeConfigurator;
import org.dmfs.calendar.sync.VCalendarSource;
import org.dmfs.dav.TrustStoreProvider;
import org.dmfs.exceptions.DavException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.ResourceAccess;
import org.dmfs.eventsync.EventsDatabase;
import org.dmfs.eventsync.EventsSource;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.icalendar.ICalendarSupport;
import org.dmfs.sync.IndexForwarder;
import org.dmfs.sync.Synchronator;
import org.dmfs.sync.adapter.BaseSyncAdapter;
import org.dmfs.util.StringUtils;
import org.dmfs.webcal.WebCalSync;

public class CalDavSyncAdapter extends BaseSyncAdapter
{
	/**
	 * Flag: Sync attendees or not
	 */
	public static boolean syncAttendees = false;

	/**
	 * Flag: Remove alarms with offset 0 or not
	 */
	public static boolean removeZeroAlarms = false;

	/**
	 * Flag: enforce DTEND values even if the specs say they may be omitted
	 */
	public static boolean enforceDtend = false;

	/**
	 * Flag: fix the state of events
	 */
	public static boolean fixEventState = false;

	/**
	 * Flag: Report broken events instead of ignoring them
	 */
	public static boolean reportBrokenEvents = false;

	/**
	 * Budget for one calendar pass: 300 on API 14 and later, otherwise 120. It is divided by the
	 * split factor and used both as batch size and as the synchronize limit, for example 300 / 3 =
	 * 100.
	 */
	private static final int baseTimeout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 300 : 120;

	public static boolean useCompatSync = false;

	public CalDavSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}


	@Override
	public boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		SchemeConfigurator schemeConfigurator) throws Exception
	{
		Context context = mContext;

		android.content.res.Resources res = context.getResources();

		Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", StringUtils.join(", ", extras.keySet()));

		boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
		// A long-term sync is requested by the "sync_window" extra being "long_term". It forces a
		// sync even when the calendar is clean or its tag is unchanged.
		boolean longTermSync = "long_term".equals(extras.get("sync_window"));

		Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "is Upload: " + isUpload);

		boolean result = true;
		boolean partialSyncError = false;

		final SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);

		// read policy from account settings, defaulting to the global settings if no account settings exist
		syncAttendees = accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees"))
			: preferences.getBoolean("sync_attendees", false);
		// Unlike attendee sync, this flag is taken only from the global preferences, never from
		// account data.
		removeZeroAlarms = preferences.getBoolean("remove_0_alarms", false);
		// This flag defaults to true, while the other preference flags default to false.
		fixEventState = preferences.getBoolean("fix_event_state", true);

		ICalendarSupport.initialize(context);

		String url = accountManager.getUserData(account, "URL");
		accountManager.getUserData(account, "VERSION");

		// Boolean.parseBoolean(null) yields false, so account data that is missing here and in the
		// flags below means false.
		enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
		reportBrokenEvents = preferences.getBoolean("report_broken_events", false);

		String user = accountManager.getUserData(account, "USER");
		boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));
		boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		String userAgent = accountManager.getUserData(account, "fake_user_agent");
		accountManager.getUserData(account, "CONFLICTPOLICY");
		boolean noSection = false;

		// Fetch the trusted server certificate saved for this account
		X509Certificate cert = null;
		// The certificate is stored as a string in account data, parsed once here and added to the
		// client of every calendar in the loop.
		String encodedCertificate = accountManager.getUserData(account, "CERT");
		if (encodedCertificate != null)
		{
			cert = StringUtils.parseCertificate(encodedCertificate);
		}

		// set split factor
		int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
		// A missing extra reads as 0 and becomes factor 1. A factor whose double exceeds
		// baseTimeout is capped at baseTimeout/2: with 300, a factor of 200 becomes 150, so each
		// batch still holds 300 / 150 = 2 items.
		if (reduceSyncSet == 0)
		{
			reduceSyncSet = 1;
		}
		else if (reduceSyncSet << 1 > baseTimeout)
		{
			// don't split less than baseTimeout/2
			reduceSyncSet = baseTimeout / 2;
		}
		if (reduceSyncSet > 1)
		{
			Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "reducing sync set by factor " + reduceSyncSet);
		}

		EventsDatabase db = new EventsDatabase(context, account.name, account.type);

		// If the attendees table fails verification, it is reset and attendee sync stays off for
		// the rest of this run.
		if (syncAttendees)
		{
			try
			{
				db.verifyAttendeesTable();
			}
			catch (Exception e)
			{
				// the attendees table is broken
				db.resetAttendeesTable();
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "broken attendees table detected, disabling attendee sync");
				syncAttendees = false;
			}
		}

		useCompatSync = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

		String serverAuthType = null;
		int failures = 0;

		// A continue inside the try still runs the finally block, so the client is shut down, but
		// it jumps past finishCalendar below.
		for (EventsDatabase.CalendarInfo calendar : db.getCalendars())
		{
			WebCalSync sync = null;
			try
			{
				if (!calendar.syncEnabled)
				{
					Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "skipping " + calendar.url);
					continue;
				}

				boolean dbDirty = db.isDirty(calendar.id);

				// For read-only accounts, local changes count as clean, so they are never uploaded
				// and never make an upload sync run.
				dbDirty &= !readOnly;

				// Upload-triggered syncs touch only calendars with local changes, unless a
				// long-term sync was requested.
				if (isUpload && !dbDirty && !longTermSync)
				{
					Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "not performing upload sync for clean calendar " + calendar.displayName);
					continue;
				}
				String calendarUrl = calendar.url;

				// A content: URL points to a subscription row whose real URL is looked up. If that
				// lookup fails, the calendar is skipped.
				if (calendarUrl.startsWith("content:"))
				{
					calendarUrl = resolveSubscriptionUrl(context, Uri.parse(calendarUrl));
					if (calendarUrl == null)
					{
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "not syncing, could not find valid subscription for " + calendar.url);
						continue;
					}
				}

				// A null token becomes empty, so the equals checks below work, and an empty token
				// can never match a tag that is longer than 2 characters.
				String synctoken = calendar.syncToken == null ? "" : calendar.syncToken;

				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + synctoken);
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter",
					"Syncing calendar '" + calendar.displayName + "' with id " + calendar.id + " at " + calendarUrl + " for " + user);

				sync = new WebCalSync(context, calendarUrl);

				// When the account's no_hostname_verification data parses as true, host names in
				// server certificates are not checked.
				if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
				{
					sync.setHostnameVerifier(new AllowAllHostnameVerifier());
				}
				sync.setTrustStore(new TrustStoreProvider(context).keyStore);
				// Authentication is configured unless the calendar URL is webcal while the account
				// URL is not. Resolved subscription URLs already start with http, so this case
				// applies only to webcal URLs stored directly.
				if (!calendarUrl.startsWith("webcal") || (url != null && url.startsWith("webcal")))
				{
					sync.configure(schemeConfigurator);
					sync.setAuthSchemeFactory(schemeConfigurator.getAuthSchemeFactory(), preemptiveAuth);
				}

				// apply socket timeout if set
				try
				{
					// parseInt throws on missing or non-numeric data; the catch keeps the client's
					// default timeout.
					sync.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
				}
				catch (Exception e)
				{
					// expected if no socket timeout set
				}

				if (!TextUtils.isEmpty(userAgent))
				{
					sync.setUserAgent(context, userAgent);
				}
				else
				{
					// The fallback user agent is a string resource looked up by name. An id of 0
					// means the resource is not found, and no user agent is set.
					int uaid = res.getIdentifier("org_dmfs_android_webcal_sync_user_agent", "string", context.getPackageName());
					if (uaid > 0)
					{
						sync.setUserAgent(context, context.getString(uaid));
					}
				}

				if (!readOnly)
				{
					sync.enableWriting();
				}
				else
				{
					Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "one-way-sync enabled - syncing read only");
				}

				if (cert != null)
				{
					sync.addTrustedCertificate(cert);
				}

				// The auth type is shared across calendars, so only the first calendar that gets
				// this far checks the feed. A failed check skips this calendar, and the next one
				// tries again. URLs with the fixed host prefix skip the check.
				if (serverAuthType == null)
				{
					if (calendarUrl.startsWith("https://apidata.googleusercontent.com") || sync.checkFeed())
					{
						serverAuthType = sync.getAuthSchemeName();
					}
					else
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "url check failed");
						continue;
					}
				}

				// Once the server is known to use BASIC, credentials are sent with the first
				// request.
				if ("BASIC".equalsIgnoreCase(serverAuthType))
				{
					sync.setPreemptiveAuth(true);
				}

				String folderCTag = null;
				boolean folderReadOnly = false;

				// read calendar
				AbstractCalendarResource collection = sync.getCalendarResource();

				// The folder counts as read-only only if the resource reports access privileges
				// and holds none of all, write, write-content or write-acl. Resources that do not
				// implement ResourceAccess count as writable.
				folderReadOnly = collection instanceof ResourceAccess && !(((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.all)
					|| ((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.write)
					|| ((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.write_content) || ((ResourceAccess) collection)
					.hasPrivilege(ResourceAccess.Privilege.write_acl));

				// The type can still be null here when the feed check succeeded but reported no
				// scheme name.
				if (serverAuthType == null)
				{
					// authentication failed, try to obtain it anyway
					serverAuthType = sync.getAuthSchemeName();

					// Only for password-based configurators, and only when the collection looked
					// read-only, the resource is read again with preemptive authentication, and
					// its privileges are recomputed.
					if (serverAuthType == null && folderReadOnly && schemeConfigurator instanceof Password)
					{
						// see if we can still perform authentication
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "still not authenticated, enabling preemptive authentication");
						sync.setPreemptiveAuth(true);
						collection = sync.getCalendarResource();
						folderReadOnly = collection instanceof ResourceAccess && !(((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.all)
							|| ((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.write)
							|| ((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.write_content)
							|| ((ResourceAccess) collection).hasPrivilege(ResourceAccess.Privilege.write_acl));
					}

					// obtain the authentication scheme that has been used
					serverAuthType = sync.getAuthSchemeName();
				}

				// The calendar is skipped only when it neither supports VEVENT nor accepts
				// VTIMEZONE.
				if (!collection.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT)
					&& !collection.acceptsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
				{
					// calendar does not support events, just skip it
					Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "calendar does not support VEVENT component");
					continue;
				}

				folderCTag = collection.getDisplayName(); // 'getDisplayName' returns the CTag for CollectionResources

				// Tags of 2 characters or fewer are never trusted as unchanged. With a matching
				// tag, the calendar is skipped when nothing can be uploaded, or when nothing is
				// dirty and no long-term sync was asked for.
				if (!TextUtils.isEmpty(folderCTag) && folderCTag.length() > 2 && folderCTag.equals(synctoken) && (readOnly || folderReadOnly))
				{
					Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, ctag did not change & collection is read only");
					continue;
				}
				else if (!TextUtils.isEmpty(folderCTag) && folderCTag.length() > 2 && folderCTag.equals(synctoken) && !dbDirty && !longTermSync)
				{
					Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & ctag did not change");
					continue;
				}

				EventsSource eventSource;
				// The fake path is taken only when the tag is valid and unchanged, the sync is an
				// upload and it is not long-term. reset() keeps server data out, so the
				// synchronizer sees only local changes.
				if (!(TextUtils.isEmpty(folderCTag) || folderCTag.length() <= 2 || !folderCTag.equals(synctoken) || !isUpload || longTermSync))
				{
					// perform a fake sync so that local changes are uploaded but no changes from the server are downloaded
					Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection");

					sync.reset();
					eventSource = new EventsSource(db, calendar.id, null, null);

				}
				else
				{
					// perform real sync
					eventSource = new EventsSource(db, calendar.id, null, null);

					sync.sync(null, false, true);
				}

				VCalendarSource davSource = new VCalendarSource(sync);

				// The sync runs one way only when the account is marked both RO and SRO.
				boolean oneWay = readOnly && serverReadOnly;

				Synchronator s = new Synchronator(davSource, eventSource, readOnly || folderReadOnly, oneWay);
				s.setBatchSize(baseTimeout / reduceSyncSet);

				// With factor 1, this processes batches of 300 within a limit of 300. A false
				// result marks a partial sync.
				boolean localResult = s.synchronize(new IndexForwarder(1), baseTimeout / reduceSyncSet);

				// If the account disappeared mid-sync, nothing is committed, and the method
				// returns true at once without touching the remaining calendars.
				if (hasAccount(account))
				{
					s.commit();
				}
				else
				{
					Logger.warning("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
					return true;
				}

				// If the client had to use dummy ETags, a later resync is requested.
				if (sync.isDummyEtagUsed())
				{
					markResyncNeeded();
				}

				partialSyncError |= !localResult;

				// update ctag
				String nCollectionTag = noSection ? sync.getUserAgent() : collection.getDisplayName();

				// The new tag is stored only after a complete local result, so a partial sync is
				// retried against the old token next time.
				if (!TextUtils.isEmpty(nCollectionTag) && !nCollectionTag.equals(calendar.syncToken) && localResult)
				{
					db.setSyncToken(calendar.id, nCollectionTag, true);

					db.flush();
				}

				String sync_name_and_color = accountManager.getUserData(account, "sync_color_and_name");

				// Name and color are synced by default when the account has no sync_color_and_name
				// data.
				if (localResult && (sync_name_and_color == null || Boolean.parseBoolean(sync_name_and_color)))
				{
					Integer syncColor = collection.getColor();
					String syncName = collection.getUrl();

					// update name & color
					if (syncColor != null && syncColor != calendar.color)
					{
						db.setColor(calendar.id, syncColor);
					}

					if (syncName != null && !syncName.equals(calendar.displayName))
					{
						db.setDisplayName(calendar.id, syncName);
					}

					// The writable state of the local calendar follows the folder privileges found
					// in this pass.
					db.setWritable(calendar.id, !folderReadOnly);
				}

				db.flush();

			}
			catch (DavException e)
			{
				// Only DavException is counted per calendar, and the loop goes on. Other
				// exceptions leave performSync, after the finally block shuts the client down.
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
				failures++;
			}
			finally
			{
				if (sync != null)
				{
					sync.shutdown();
				}
			}
			// This is reached by calendars that finished or hit a DavException. Calendars left
			// through continue never get here.
			db.finishCalendar();
		}

		if (hasAccount(account))
		{
			// FULLSYNC is cleared only after the whole loop, and only while the account still
			// exists.
			accountManager.setUserData(account, "FULLSYNC", "false");
		}
		else
		{
			Logger.warning("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during commit");
			return true;
		}
		// Any partial calendar or any DavException turns the overall result into false.
		if (partialSyncError || failures > 0)
		{
			result = false;
		}

		return result;
	}


	/**
	 * Tries to resolve the URL of a subscription from a subscription URI.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param inputUri
	 *            The URI to resolve.
	 * @return The URL or <code>null</code> if the URI couldn't be resolved.
	 */
	public final static String resolveSubscriptionUrl(Context context, Uri inputUri)
	{
		// Exactly one row is required. A missing cursor, no rows or several rows all give null,
		// and the finally block closes the cursor on every path.
		Cursor cursor = context.getContentResolver().query(inputUri, null, null, null, null);
		try
		{
			if (cursor == null || cursor.getCount() != 1)
			{
				return null;
			}

			cursor.moveToFirst();
			String url = cursor.getString(cursor.getColumnIndex("url"));

			if (url != null && url.startsWith("webcal"))
			{
				url = "http" + url.substring(6);
			}

			return url;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
}
