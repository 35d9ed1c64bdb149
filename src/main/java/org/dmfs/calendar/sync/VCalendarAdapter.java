package org.dmfs.calendar.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.icalendar.TimezoneRegistry;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.OperationException;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.SetCriterion;
import org.dmfs.sync.criteria.typed.TextCriterion;
import org.dmfs.webcal.WebCalSync;

/**
 * Adapts one remote iCalendar resource (one href) to the sync tree, holding one primary event and
 * its exceptions as SyncEntry children; syncState doubles as the status reported to the sync
 * engine.
 */
public class VCalendarAdapter implements SetCriterion, NodeContainer
{
	private ArrayList<SyncEntry> entries = new ArrayList<SyncEntry>();
	private SyncEntry primaryEntry;
	private final WebCalSync client;
	private String uid = "";
	private int syncState = 5;

	static
	{
		// make sure VCalendar is properly intitialized
		VCalendar.initialize();
	}

	public VCalendarAdapter(WebCalSync client, String href, String etag, int syncstate)
	{
		this.href = href;
		this.etag = etag;
		this.client = client;
		this.syncState = syncstate;
	}

	/**
	 * Create a new VCALENDAR to append events to.
	 * 
	 * @throws Exception
	 * @throws IOException
	 */
	public VCalendarAdapter(Criterion calendar, WebCalSync client) throws Exception
	{
		if (!isCompatible(calendar))
		{
			throw new IOException("incompatible syncClass");
		}
		href = calendar.toSelection();

		this.client = client;

		// The field initializers leave calendar null at this point, so a fresh VCALENDAR is always
		// created and the adapter starts out changed.
		if (this.calendar == null)
		{
			// we have to fill the void with a new calendar
			this.calendar = (VCalendar) ProfileFactory.createProfileByName("VCALENDAR", 29);
			changed = true;
		}
		// State 6 marks a calendar that exists only locally; loadEvents skips it and isEmpty keeps
		// it in memory until it is committed.
		syncState = 6;

		addChild(calendar);
	}

	protected boolean isCompatible(Criterion calendar)
	{
		return SetCriterion.class.isInstance(calendar);
	}

	@Override
	public int getStatus()
	{
		return syncState;
	}

	private String href = null;
	private String etag = null;
	private boolean deleted = false;
	private boolean changed = false;
	private VCalendar calendar = null;

	private SetCriterion parent = null;

	public void loadEvents() throws Exception
	{

		if (calendar != null)
		{
			// events already loaded
			return;
		}
		// A calendar created locally has nothing to download yet.
		if (syncState == 6)
		{
			return;
		}
		if (TextUtils.isEmpty(href))
		{
			return;
		}

		// A null result is treated as a hard error rather than an empty calendar.
		calendar = client.loadCalendar(href);

		if (calendar == null)
		{
			Logger.error("org.dmfs.icalendaradapter.VCalendarAdapter", "no calendar data returned for " + href);
			throw new OperationException("no calendar data returned for " + href);
		}
		// An etag passed to the constructor wins over the one carried by the downloaded data.
		if (TextUtils.isEmpty(etag))
		{
			etag = calendar.getEtag();
		}
		try
		{
			Set<Profile> events = calendar.getComponents(VEvent.class);
			if (events != null && events.size() > 0)
			{
				for (Profile ev : events)
				{
					VEventAdapter adapter = new VEventAdapter(calendar, (VEvent) ev, href, etag, syncState);
					if (!adapter.isMatched())
					{
						// The last unmatched event wins if the data holds several, and its uid
						// becomes the uid for the whole resource.
						primaryEntry = adapter;
						uid = primaryEntry.uid;
					}
					entries.add(adapter);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception("Could not process calendar data in " + href, e);
		}

		// no primary event, take the uid from the first exception
		if (primaryEntry == null && entries.size() > 0)
		{
			uid = entries.get(0).uid;
			Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "getting uid from first exception");
		}

		// Exceptions are rewritten only when the primary entry is an all-day event.
		if (primaryEntry != null)
		{
			// fix the recurrence ids of the exceptions if the primary event asks for it
			for (SyncEntry entry : entries)
			{
				if (entry.isMatched() && primaryEntry.allDay)
				{
					((VEventAdapter) entry).fixRecurrenceId();
				}
			}
		}

	}

	@Override
	public boolean commit() throws Exception
	{
		// State 4 means the resource is already gone or handled, so a second commit is a no-op.
		if (syncState == 4)
		{
			return false;
		}

		// A deleted calendar only calls prepareSync and then returns; pending event changes are
		// dropped.
		if (deleted)
		{
			Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "removing VCalendar " + href);
			client.prepareSync(href);
			deleted = false;
			changed = false;
			syncState = 4;
			return true;
		}
		// now flush and check the events
		Map<String, Profile> timezones = new HashMap<String, Profile>();
		// Every entry is committed and flushed even after one reports a change, so later entries
		// are not skipped.
		for (SyncEntry entry : entries)
		{
			// check if we need time zone info
			String timezoneName = entry.getTimezone();
			Profile timezone;
			// Each zone name is collected once; names the registry cannot resolve are logged,
			// except UTC forms, which need no VTIMEZONE.
			if (!TextUtils.isEmpty(timezoneName) && !timezones.containsKey(timezoneName)
				&& (timezone = TimezoneRegistry.getTimezone(timezoneName)) != null)
			{
				timezones.put(timezoneName, timezone);
			}
			else if (timezoneName != null && !timezones.containsKey(timezoneName) && !"Etc/UTC".equalsIgnoreCase(timezoneName)
				&& !"UTC".equals(timezoneName))
			{
				Logger.debug("org.dmfs.icalendaradapter.VCalendarAdapter", "could not find definition for time zone: " + timezoneName + " in "
					+ href);
			}
			// Entry commits must run before the timezone rebuild so the rebuilt set matches what
			// the entries now reference.
			changed |= entry.commit();
			entry.flush();
		}

		if (changed)
		{
			Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "commiting VCalendar " + href);

			// add timezone information to the calendar
			if (calendar.getComponents(VTimezone.class) != null)
			{
				// remove existing timezones
				for (Profile existing : (Set<Profile>) calendar.getComponents(VTimezone.class))
				{
					// Existing VTIMEZONE blocks are replaced with exactly the set collected above.
					calendar.removeComponent(existing);
				}
			}

			for (Profile timezone : timezones.values())
			{
				calendar.addComponent(timezone);
			}

			// An empty href means the resource was never uploaded, so a new uid and file name must
			// be chosen.
			if (TextUtils.isEmpty(href))
			{
				// generate pseudo random uid
				int tries = 5;

				// Up to 5 attempts in total, each with a fresh UUID and therefore a fresh href.
				// Network errors rethrow the original exception on the last try, and other errors
				// are wrapped in an IOException.
				while (true)
				{
					uid = UUID.randomUUID().toString();
					for (SyncEntry entry : entries)
					{
						entry.setUid(uid);
					}
					// crate a file name out of the pseudo random uid
					href = client.resolveUrl(uid + ".ics");
					Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "uploading event " + href);
					// upload it
					try
					{
						etag = client.addCalendar(href, calendar);
						break;
					}
					catch (ConnectTimeoutException e)
					{
						// try with another uid
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (UnknownHostException e)
					{
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (SocketTimeoutException e)
					{
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (SocketException e)
					{
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (SSLProtocolException e)
					{
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (SSLException e)
					{
						if (--tries <= 0)
						{
							// out of tries, fail.
							throw e;
						}
					}
					catch (Exception e)
					{
						tries--;
						Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "error uploading new icalendar file, remaining tries: " + tries);
						e.printStackTrace();
						if (tries <= 0)
						{
							// out of tries, fail.
							throw (IOException) new IOException("could not upload event").initCause(e);
						}
					}
				}
				syncState = 1;
				Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "ETAG: " + etag);
				// The parent is told the new href and etag so its index matches the server.
				if (parent != null)
				{
					((NodeContainer) parent).put(toSelection(), etag);
				}
			}
			else
			{
				for (SyncEntry entry : entries)
				{
					entry.setUid(uid);
				}

				// update the file
				Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "updating " + href);

				// The stored etag is sent with the update and replaced by the one returned.
				etag = client.updateCalendar(href, etag, calendar);
				syncState = 1;
				if (parent != null)
				{
					((NodeContainer) parent).put(toSelection(), etag);
				}
			}
		}
		// The dirty flag is cleared only after a successful upload; an exception leaves it set so
		// the commit can be retried.
		boolean result = changed;
		changed = false;

		return result;
	}

	/**
	 * Replaces the events of this calendar by the children of the given calendar.
	 */
	@Override
	public void addChild(Criterion calendar) throws Exception
	{
		if (SetCriterion.class.isInstance(calendar))
		{

			// mark all events deleted
			for (Criterion entry : getChildren())
			{
				((VEventAdapter) entry).markDeleted();
			}

			for (Criterion child : (Set<Criterion>) ((SetCriterion) calendar).getValues())
			{
				prepend(child);
			}
			parent = (SetCriterion) calendar;
			changed = true;
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}

	@Override
	public String getKey()
	{
		return etag;
	}

	@Override
	public String toSelection() throws Exception
	{
		return href;
	}

	@Override
	public boolean includes(Criterion candidate) throws Exception
	{
		if (isCompatible(candidate) && TextUtils.equals(href, candidate.toSelection()))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean intersects(Criterion candidate) throws Exception
	{
		// This matches only when the candidate is in state 1, has the same href and has an equal
		// etag.
		if (candidate.getStatus() == 1 && includes(candidate) && TextUtils.equals(etag, ((SetCriterion) candidate).getKey()))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasFlag(int flag)
	{
		// Only flag bit 1, or 0, is reported as set.
		if ((1 & flag) == flag)
		{
			return true;
		}
		return false;
	}

	@Override
	public void put(String key, String value) throws Exception
	{
	}

	public void markDeleted()
	{
		deleted = true;
		changed = true;
	}

	@Override
	public String lookup(String key)
	{
		return null;
	}

	@Override
	public boolean isEmpty()
	{
		// if this VCalendarAdapter is maked for deletion, or changed, don't
		// release it from the memory cache
		// before we deleted / synced them.
		boolean result = !deleted && !changed && syncState != 6;

		// check the event adapters
		for (SyncEntry entry : entries)
		{
			result &= (entry.isEmpty());
		}

		if (result)
		{
			// we need to forget the container to get rid of it
			calendar = null;
		}

		return result;
	}

	@Override
	public Criterion prepend(Criterion event) throws Exception
	{
		if (TextCriterion.class.isInstance(event))
		{
			// New events share the current calendar; an unmatched one replaces any earlier primary
			// entry.
			SyncEntry adapter = new VEventAdapter(event, calendar);
			entries.add(adapter);

			if (adapter.isMatched())
			{
				adapter.setUid(uid);
			}
			else
			{
				primaryEntry = adapter;
				adapter.setUid(uid);
			}
			changed = true;
			return adapter;
		}
		throw new InvalidClassException("unexpected class");
	}

	@Override
	public Criterion[] getChildren() throws Exception
	{
		// An empty list triggers a reload, so a calendar holding no events is fetched again on
		// every call.
		if (entries.size() == 0)
		{
			// lazy load events
			loadEvents();
		}

		return entries.toArray(new Criterion[entries.size()]);
	}

	@Override
	public Criterion insert(Criterion child) throws Exception
	{
		for (Criterion ev : entries)
		{
			if (ev.includes(child))
			{
				return ev;
			}
		}
		return null;
	}

	@Override
	public String getLabel() {
		return href;
	}

	@Override
	public boolean hasFeatures(int flag) {
		if ((5 & flag) == flag)
		{
			return true;
		}
		return false;
	}

	@Override
	public void removeChild(Criterion child) throws Exception {
		if (entries.contains(child) && child instanceof VEventAdapter)
		{
			((VEventAdapter)child).markDeleted();
			changed=true;
		}
		
	}

	@Override
	public Set getValues() throws Exception {
		if (entries.size() == 0)
		{
			// lazy load events
			try {
				loadEvents();
			} catch (Exception e) {
				// Load errors are swallowed unless the sync adapter is set to report broken
				// events, in which case the returned set may be empty.
				if (CalDavSyncAdapter.reportBrokenEvents)
				{
					throw e;
				}
				e.printStackTrace();
			}
		}

		return new HashSet<Criterion>(entries);
	}

	@Override
	public void addAll(List entries) throws Exception {
		// nothing to prepare
		
	}
}
