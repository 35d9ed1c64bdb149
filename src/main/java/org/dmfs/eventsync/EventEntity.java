/*
 * Represents one calendar event as a list of typed Criterion entries that the sync engine reads,
 * compares and edits. An instance is filled either from a calendar provider row (addCursorRow sets
 * ids and sync state, then loadCursor adds the field entries, then the store delivers alarm and
 * attendee rows through onCursor and onCursorUpdated) or from a sync Criterion (addChild copies
 * its key, selection and children through prepend). commit walks the entries, folds their changed
 * flags into dirty, and writes a delete, insert or update through an EventOperation from the
 * store, followed by alarm and attendee rows. eventId, syncState, sourceId, etag, originalSource
 * and the dirty and deleted flags are shared by all these paths. An exception instance is one with
 * a non-empty originalSource, and it is addressed as originalSource plus "@" plus its recurrence
 * time in milliseconds.
 */
package org.dmfs.eventsync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import external.android.provider.CalendarCompat;
import external.android.provider.EventDuration;

import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalTime;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.BooleanCriterion;
import org.dmfs.sync.criteria.typed.IntCriterion;
import org.dmfs.sync.criteria.typed.ListCriterion;
import org.dmfs.sync.criteria.typed.NumberCriterion;
import org.dmfs.sync.criteria.typed.ProfileCriterion;
import org.dmfs.sync.criteria.typed.StringCriterion;
import org.dmfs.sync.criteria.typed.TextCriterion;
import org.dmfs.sync.criteria.typed.TimeCriterion;

/**
 * 
 * An event as stored in the calendar content provider.
 * 
 */
public class EventEntity implements CursorLoadedListener, CursorChangedListener, CursorHandler, TextCriterion, NodeContainer
{
	/**
	 * the actual data of this event
	 */
	private final ArrayList<Criterion> entries = new ArrayList<Criterion>();

	/**
	 * Supplies the EventOperation, alarm and attendee row helpers and the loads of child rows;
	 * both constructors set it before anything that uses it runs.
	 */
	private EventStore store;

	/**
	 * row id of the event, -1 if it is not stored yet
	 */
	private long eventId = -1;

	/**
	 * sync state of the event
	 */
	private int syncState;

	/**
	 * source url of this event
	 */
	private String sourceId;

	/**
	 * etag of this event
	 */
	private String etag;

	/**
	 * Decoded source of the master event when this entity is an exception; a non-empty value makes
	 * isMatched true and switches toSelection, getLabel and commit to the master source.
	 */
	private String originalSource;

	/**
	 * if something changed
	 */
	private boolean dirty = false;

	/**
	 * if this entity is deleted
	 */
	private boolean deleted = false;

	/**
	 * if this entity has been initialized fully
	 */
	private boolean ready = false;

	/**
	 * if alarms have been loaded for this entity
	 */
	private boolean alarmsLoaded = false;

	/**
	 * Set once any loaded attendee's email differs, ignoring case, from the organizer; it never
	 * resets and makes getOrphanRecurrenceId return null.
	 */
	private boolean organizerChanged = false;

	/**
	 * Organizer read from the row; onCursorUpdated compares attendee emails against it.
	 */
	private String organizer = null;

	/**
	 * the instance time of an exception event
	 */
	private Time recurrenceId = null;

	/**
	 * the event status
	 */
	private int status;

	/**
	 * the list of exdates
	 */
	private List exdates;

	/**
	 * True when loadCursor turned a tentative status into confirmed; put then writes the confirmed
	 * status together with the new etag, so the change reaches the provider.
	 */
	private boolean statusAdjusted = false;

	/**
	 * create an {@link EventEntity} based on a row from the calendar content provider.
	 * 
	 * @param event
	 */
	public EventEntity(Cursor event, EventStore store)
	{
		// Must be assigned before addCursorRow, because that method calls store.load.
		this.store = store;
		// Sets ids and sync state, adds all field entries, and loads alarms and, when enabled,
		// attendees for this row.
		addCursorRow(event);
	}

	/**
	 * Create a new object from a {@link Criterion}.
	 * 
	 * @param matcher
	 * @param store
	 */
	public EventEntity(Criterion matcher, EventStore store) throws Exception
	{
		// Only TextCriterion values are accepted; addChild repeats the same check.
		if (!isCompatible(matcher))
		{
			throw new IOException("incompatible syncClass");
		}
		// State 6 is set only here; eventId stays -1, so a later commit inserts a new row.
		this.syncState = 6;
		this.sourceId = matcher.toSelection();
		this.etag = matcher.getKey();
		this.store = store;
		// addChild overwrites etag and sourceId again, marks the entity ready and dirty, and
		// converts the matcher's children into entries.
		addChild(matcher);
	}

	/**
	 * Shared by the constructor and includes, so widening it changes both creation and matching.
	 */
	protected boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof TextCriterion;
	}

	/**
	 * adds a text value
	 * 
	 * @param type
	 * @param value
	 */
	public void addTextValue(String type, String value)
	{
		// Entries are appended without replacing an existing key; in commit a later entry with the
		// same key overwrites an earlier one, so with two TITLE entries the one further down the
		// list is written.
		entries.add(new StringSyncEntry(type, value));
	}

	public void addTimeValue(String type, Time value)
	{
		entries.add(new TimeSyncEntry(type, value));
	}

	public void addTimeListValue(String type, List value)
	{
		entries.add(new ListSyncEntry(type, value));
	}

	public void addBoolValue(String type, boolean value)
	{
		entries.add(new BoolValueEntry(type, value));
	}

	public void addIntValue(String type, int value)
	{
		entries.add(new IntSyncEntry(type, value));
	}

	/**
	 * Fills current object with data from cursor.
	 * 
	 * @param event
	 */
	@Override
	public void loadCursor(Cursor event)
	{
		// The normalized zone is stored as an entry and also used below to move timed start and
		// end values out of UTC.
		String tz = TimeZoneMapper.normalize(event.getString(event.getColumnIndex("eventTimezone")));

		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", tz);

		Time dtstart = new ICalTime("UTC");
		// A null or non-numeric dtstart throws NumberFormatException out of this method, because
		// this parse is outside any catch.
		dtstart.set(Long.parseLong(event.getString(event.getColumnIndex("dtstart"))));
		this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);

		Time dtend = null;
		// An end that cannot be parsed, such as a null column, leaves dtend null and adds no END
		// entry; commit then derives the end or duration itself.
		try
		{
			dtend = new ICalTime("UTC");
			dtend.set(Long.parseLong(event.getString(event.getColumnIndex("dtend"))));
			this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", dtend);
		}
		catch (NumberFormatException e)
		{
			dtend = null;
		}

		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", event.getString(event.getColumnIndex("duration")));

		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", event.getString(event.getColumnIndex("description")));
		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", event.getString(event.getColumnIndex("title")));
		organizer = event.getString(event.getColumnIndex("organizer"));
		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);

		// The rdate text is parsed into a list of times read as UTC.
		List rdates = DateTimeListEntity.parse(event.getString(event.getColumnIndex("rdate")), "UTC");
		this.addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);

		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", event.getString(event.getColumnIndex("rrule")));
		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", event.getString(event.getColumnIndex("eventLocation")));

		// The parsed exdates are also kept in the field, which the all-day loop below and
		// addExdate work on.
		exdates = DateTimeListEntity.parse(event.getString(event.getColumnIndex("exdate")), "UTC");
		this.addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);

		this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", event.getString(event.getColumnIndex("exrule")));

		this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", event.getInt(event.getColumnIndex(CalendarCompat.EventColumns.PRIVACY)));
		this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", event.getInt(event.getColumnIndex(CalendarCompat.EventColumns.AVAILABILITY)));

		// STATUS is added only for a non-null column; otherwise commit falls back to
		// STATUS_CONFIRMED and the status field keeps its default of 0.
		if (!event.isNull(event.getColumnIndex("eventStatus")))
		{
			status = event.getInt(event.getColumnIndex("eventStatus"));

			// syncState is already set by addCursorRow, so 2 here means the row has no usable
			// source yet; with the adapter flag on, tentative becomes confirmed and statusAdjusted
			// records it for put.
			if ((syncState == 2) && (status == Events.STATUS_TENTATIVE) && CalDavSyncAdapter.fixEventState)
			{
				statusAdjusted = true;
				status = Events.STATUS_CONFIRMED;
			}
			this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}

		boolean allday = event.getInt(event.getColumnIndex("allDay")) != 0;
		this.addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", event.getInt(event.getColumnIndex("allDay")) != 0);

		// For all-day rows, start and end are flagged all-day, and any exdate or rdate exactly at
		// 00:00:00 UTC is flagged too; times at any other moment keep their time part.
		if (allday)
		{
			dtstart.allDay = allday;
			if (dtend != null)
			{
				dtend.allDay = allday;
			}

			for (Time extime : (List<Time>) exdates)
			{
				if (extime.hour == 0 && extime.minute == 0 && extime.second == 0 && "UTC".equals(extime.timezone)
						&& !extime.allDay)
				{
					extime.allDay = true;
				}
			}

			for (Time extime : (List<Time>) rdates)
			{
				if (extime.hour == 0 && extime.minute == 0 && extime.second == 0 && "UTC".equals(extime.timezone)
						&& !extime.allDay)
				{
					extime.allDay = true;
				}
			}

		}

		// Only timed events switch to the event zone; all-day times stay in UTC.
		if (tz != null && !allday)
		{
			dtstart.switchTimezone(tz);
			if (dtend != null)
			{
				dtend.switchTimezone(tz);
			}
		}

		try
		{
			int originalTimeIdx = event.getColumnIndex("originalInstanceTime");
			// For a normal event (no originalSource) only a zero instance time is reported; an
			// exception whose instance time is null has every column logged, and loading stops
			// here without a RECURRENCE_ID entry.
			if (event.isNull(originalTimeIdx) || originalSource == null)
			{
				if (originalSource != null)
				{
					// exception without original instance time, log the row
					Logger.verbose("org.dmfs.calendar.Event", "Invalid event found: Exception without exception time.\nSee below for details:");
					Logger.verbose("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
					for (int i = 0; i < event.getColumnCount(); ++i)
					{
						Logger.verbose("org.dmfs.calendar.Event", event.getColumnName(i) + " : " + event.getString(i));
					}
					Logger.verbose("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
					return;
				}
				if (!event.isNull(originalTimeIdx) && event.getLong(originalTimeIdx) == 0)
				{
					Logger.warning("org.dmfs.calendar.Event",
							"originalInstanceTime with value 0 detected! Event is: '"
									+ event.getString(event.getColumnIndex("title")) + "'");

				}
			}
			else
			{

				// construct recurrenceId from originalInstanceTime
				recurrenceId = new ICalTime("UTC");
				// A non-numeric value lands in the empty catch at the end, which skips the
				// recurrence id entries without failing the load.
				recurrenceId.set(Long.parseLong(event.getString(originalTimeIdx)));

				int origalldayIdx = event.getColumnIndex("originalAllDay");
				// The instance counts as all-day when originalAllDay is non-zero, or when that
				// column is empty and the event itself is all-day.
				if ((allday && TextUtils.isEmpty(event.getString(origalldayIdx))) || event.getInt(origalldayIdx) != 0)
				{
					// An all-day instance time with a time part is rounded to a day: 13:30 UTC
					// becomes midnight of the next day, while 12:00 stays on the same day because
					// only hours above 12 round up.
					if (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0)
					{
						// round to the nearest day
						int month = recurrenceId.month;
						int day = recurrenceId.monthDay;
						int year = recurrenceId.year;
						if (recurrenceId.hour > 12)
						{
							day += 1;
						}
						recurrenceId.clear("UTC");
						recurrenceId.set(day, month, year);
						// normalize turns an overflowing day into the next month, so day 31 plus
						// one rolls into the first of the following month.
						recurrenceId.normalize(false);
					}
					recurrenceId.allDay = true;
				}
				Logger.verbose("org.dmfs.calendar.Event", "orig " + event.getString(origalldayIdx) + " allday " + allday + " origallday " + recurrenceId.allDay);
				this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				// This flag uses the raw column equal to 1 and is independent of the rounding
				// decision above.
				this.addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", event.getInt(event.getColumnIndex("originalAllDay")) == 1);
			}
		}
		catch (NumberFormatException ex)
		{
		}
	}

	@Override
	public void addCursorRow(Cursor event)
	{
		this.eventId = event.getLong(event.getColumnIndex("_id"));
		// _sync_id holds the source as URL-safe Base64 without line wraps; a value that fails to
		// decode or does not start with "http" is dropped, and the event is treated as new.
		String srcuid = event.getString(event.getColumnIndex("_sync_id"));
		if (!TextUtils.isEmpty(srcuid))
		{
			try
			{
				sourceId = new String(Base64.decode(srcuid, Base64.NO_WRAP | Base64.URL_SAFE));
				if (!sourceId.startsWith("http"))
				{
					Logger.warning("org.dmfs.calendar.Event", "illegal source '" + sourceId + "' in calendar: " + event.getLong(event.getColumnIndex("calendar_id"))
							+ " - assuming new event");
					sourceId = null;
				}
			}
			catch (Exception e)
			{
				Logger.warning("org.dmfs.calendar.Event",
						"illegal base-64 '" + srcuid + "' in calendar: " + event.getLong(event.getColumnIndex("calendar_id")) + " - assuming new event");
				sourceId = null;
			}
		}

		etag = event.getString(event.getColumnIndex(CalendarCompat.EventColumns.ETAG));
		// Under LEGACY both flags are false, so such rows can only reach state 1 or 2; a deleted
		// row is never also counted as changed.
		boolean deleted = CalendarCompat.LEGACY ? false : (event.getInt(event.getColumnIndex("deleted")) != 0);
		boolean changed = (event.getInt(event.getColumnIndex(CalendarCompat.EventColumns.DIRTY)) != 0) && !deleted && !CalendarCompat.LEGACY;

		// For an exception row the decoded master source replaces sourceId, so the sync state
		// below depends on the master's source; a decode failure aborts the whole load with
		// IllegalArgumentException.
		String origEvent = event.getString(event.getColumnIndex(CalendarCompat.EventColumns.ORIGINAL_EVENT));
		if (!TextUtils.isEmpty(origEvent))
		{
			try
			{
				originalSource = new String(Base64.decode(origEvent, Base64.NO_WRAP | Base64.URL_SAFE));
				sourceId = originalSource;
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + origEvent + " Source " + sourceId, e);
			}
		}

		// Priority order matters: a deleted row is 4 even if it has a source; an empty source
		// (never synced, or a source rejected above) is 2 before the dirty flag is consulted;
		// a changed row is 3; otherwise 1.
		this.syncState = (deleted ? 4 : TextUtils.isEmpty(sourceId) ? 2 : changed ? 3 : 1);

		// Must run after syncState is set, because loadCursor's status adjustment reads it.
		loadCursor(event);

		ready = true;

		// Alarms arrive through onCursor, which sets alarmsLoaded; the default AlarmEntry below is
		// added only when no alarm rows were delivered by this call.
		store.load(eventId, (CursorLoadedListener)this);

		// With compat sync, a placeholder AlarmEntry is added when the store delivered no alarm
		// rows.
		if (!alarmsLoaded && CalDavSyncAdapter.useCompatSync)
		{
			entries.add(new AlarmEntry());
		}

		if (CalDavSyncAdapter.syncAttendees)
		{
			// Attendee rows arrive through onCursorUpdated, which may also set organizerChanged.
			store.load(eventId, (CursorChangedListener)this);
		}
		Logger.verbose("org.dmfs.calendar.Event", "load event " + this.eventId + ": " + sourceId + " - " + etag + " - " + deleted + " - " + changed + " - " + syncState);
	}

	@Override
	public String getKey()
	{
		return etag;
	}

	@Override
	public void put(String url, String etag) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, so an unchanged etag leaves everything
		// untouched; for an unsaved event (eventId -1) only the in-memory values change and commit
		// will write them.
		if (!TextUtils.equals(this.etag, etag))
		{
			this.etag = etag;
			this.sourceId = url;

			if (eventId != -1)
			{
				EventOperation op = store.getOperation(eventId);
				// The update carries the new source, etag and whether this is an exception.
				ContentProviderOperation.Builder builder = op.update(this.sourceId, this.etag, isMatched());
				if (statusAdjusted)
				{
					 builder.withValue("eventStatus", Events.STATUS_CONFIRMED);
				}
				op.apply();
			}
		}
		
	}

	@Override
	public void addChild(Criterion matcher) throws Exception
	{
		if (!(matcher instanceof TextCriterion))
		{
			throw new IOException("incompatible syncclass");
		}

		// The matcher's key becomes the etag and its selection the source; dirty forces the next
		// commit to write the row.
		this.etag = matcher.getKey();
		this.sourceId = matcher.toSelection();
		this.ready = true;
		this.dirty = true;

		if (((TextCriterion) matcher).isMatched())
		{
			this.originalSource = ((TextCriterion) matcher).getSummary();
		}
		// Children whose type prepend does not handle return null there and are not stored.
		for (Criterion param : ((NodeContainer) matcher).getChildren())
		{
			prepend(param);
		}
	}

	@Override
	public String lookup(String key)
	{
		// Ignores the key and always returns the etag.
		return etag;
	}

	@Override
	public String toSelection() throws Exception
	{
		// For an exception with master source S and a recurrence time of 1000 ms, the selection is
		// "S@1000"; otherwise it is the plain source.
		if (isMatched())
		{
			return originalSource + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return sourceId;
		}
	}

	@Override
	public int getStatus()
	{
		return syncState;
	}

	@Override
	public boolean hasFlag(int flag)
	{
		// True only for flag 0 or 2, since any other bit fails the mask.
		return (2 & flag) == flag;
	}

	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		// Only rows in state 1 can intersect, and only when selections and etags both match.
		return syncState == 1 && includes(criterion) && TextUtils.equals(etag, ((TextCriterion) criterion).getKey());
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public boolean includes(Criterion matcher) throws Exception
	{
		// Incompatible criteria never match; otherwise the selections are compared as strings.
		return isCompatible(matcher) && TextUtils.equals(toSelection(), matcher.toSelection());
	}

	/**
	 * Only flags the entity; the provider row is removed by the next commit.
	 */
	public void markDeleted() throws Exception
	{
		// the deletion is applied on commit
		deleted = true;
		Logger.verbose("org.dmfs.calendar.Event", "removing event " + toSelection());
	}

	@Override
	public boolean commit() throws Exception
	{
		// A flagged entity is deleted before any entries are read; eventId is reset to -1, so any
		// further commit would insert a fresh row.
		if (deleted)
		{
			EventOperation op = store.getOperation(eventId);
			op.delete();
			op.apply();

			dirty = false;
			deleted = false;
			eventId = -1;
			return true;
		}

		boolean hasAlarm = false;
		Time dtstart = null, dtend = null;
		String description = null;
		String title = null;
		String location = null;
		String exdates = null;
		String rdates = null;
		String duration                           = null;
		String timezone                           = null;
		String rules                              = null;
		String exrules                            = null;
		String organizer                          = null;
		int    privacy                            = 0;
		int    visibility                         = 0;
		int    status                             = Events.STATUS_CONFIRMED;
		boolean allDay                            = false;
		boolean isOriginalAllDay                  = false;
		// Each typed entry ORs its changed flag into dirty and clears it, so a second commit with
		// no new changes returns false; alarm flags are read here but not cleared.
		for (Criterion obj : entries)
		{
			if (obj instanceof AlarmEntry)
			{
				AlarmEntry alarm = (AlarmEntry) obj;
				// hasAlarm is set only by alarms that are not removed and whose type is not
				// METHOD_ALARM.
				if (!alarm.removed && alarm.type != Reminders.METHOD_ALARM)
				{
					// ignore removed alarms
					hasAlarm = true;
				}
				dirty |= alarm.changed || alarm.removed;
			}
			else if (obj instanceof StringSyncEntry)
			{
				StringSyncEntry textvalue = (StringSyncEntry) obj;
				dirty |= textvalue.changed;
				textvalue.changed = false;

				if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(textvalue.key))
				{
					description = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(textvalue.key))
				{
					title = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(textvalue.key))
				{
					location = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(textvalue.key))
				{
					exrules = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(textvalue.key))
				{
					duration = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textvalue.key))
				{
					timezone = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(textvalue.key))
				{
					rules = textvalue.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(textvalue.key))
				{
					organizer = textvalue.value;
				}
			}
			else if (obj instanceof ListSyncEntry)
			{
				ListSyncEntry listvalue = (ListSyncEntry) obj;
				dirty |= listvalue.changed;
				listvalue.changed = false;

				if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listvalue.key))
				{
					try
					{
						exdates = DateTimeListEntity.serialize(listvalue.items, "UTC");
					}
					catch (Exception e)
					{
						// Serialization errors are rethrown with the event source so the failing
						// event can be identified.
						throw (Exception) new Exception("could not serialize date-times in " + sourceId).initCause(e);
					}
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listvalue.key))
				{
					try
					{
						rdates = DateTimeListEntity.serialize(listvalue.items, "UTC");
					}
					catch (Exception e)
					{
						throw (Exception) new Exception("could not serialize date-times in " + sourceId).initCause(e);
					}
				}
			}
			else if (obj instanceof TimeSyncEntry)
			{
				TimeSyncEntry timevalue = (TimeSyncEntry) obj;
				dirty |= timevalue.changed;
				timevalue.changed = false;

				if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timevalue.key))
				{
					dtstart = timevalue.time;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timevalue.key))
				{
					dtend = timevalue.time;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timevalue.key))
				{
					recurrenceId = timevalue.time;
				}

			}
			else if (obj instanceof BoolValueEntry)
			{
				BoolValueEntry boolval = (BoolValueEntry) obj;
				dirty |= boolval.changed;
				boolval.changed = false;

				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolval.key))
				{
					allDay = boolval.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(boolval.key))
				{
					isOriginalAllDay = boolval.value;
				}
			}
			else if (obj instanceof IntSyncEntry)
			{
				IntSyncEntry intval = (IntSyncEntry) obj;
				dirty |= intval.changed;
				intval.changed = false;

				if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(intval.key))
				{
					privacy = intval.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(intval.key))
				{
					status = intval.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(intval.key))
				{
					visibility = intval.value;
				}
			}
		}

		if (deleted)
		{

			EventOperation op = store.getOperation(eventId);
			op.delete();
			op.apply();

			dirty = false;
			deleted = false;
			return true;
		}
		else if (dirty)
		{
			// insert or update master event

			EventOperation op;
			ContentProviderOperation.Builder one;

			// A stored event is updated; an unsaved one is inserted through a new operation keyed
			// by its source.
			if (eventId != -1)
			{
				op = store.getOperation(eventId);
				// Exceptions are written with the master source and the matched flag.
				one = op.update(this.isMatched() ? originalSource : sourceId, etag, isMatched());
			}
			else
			{
				op = store.createOperation(sourceId);
				one = op.insert(this.isMatched() ? originalSource : sourceId, etag, isMatched());
			}

			if(dtstart == null)
			{
				Logger.error("org.dmfs.calendar.Event", "no (valid) start value in " + sourceId);
				// A missing start stops the commit with IOException before any value is written.
				throw (new IOException("no (valid) start value in " + sourceId));
			}
			
			one.withValue("dtstart", (dtstart == null) ? (new Date().getTime()) : dtstart.toMillis(false));
			
			// non-recurring events get an end time, recurring events get a duration
			if (TextUtils.isEmpty(rules) && TextUtils.isEmpty(rdates))
			{
				if (dtend == null)
				{
					if (TextUtils.isEmpty(duration))
					{
						if (allDay)
						{
							// set duration to 1 day
							duration = "P1D";
						}
						else
						{
							// set duration to 1 second
							duration = "PT1S";
						}
					}
					
					EventDuration dur = new EventDuration();
					try
					{
						dur.parse(duration);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						// an unreadable duration gets the same defaults as a missing one
						dur.parse(allDay ? "P1D" : "PT1S");
					}
					dtend = new ICalTime("UTC");
					// The computed end is stored back in dtend only for the dtend column written
					// below.
					dtend.set(dur.addTo(dtstart.toMillis(false)));
				}
				
				one.withValue("dtend", dtend.toMillis(false));
			}
			else
			{
				// sanitize if given
				
				if (duration == null && dtend != null)
				{
					
					// Recurring events get a duration instead of an end; without one it is derived
					// from end minus start.
					EventDuration eventDuration = new EventDuration();
					eventDuration.setMillis(dtend.toMillis(false) - dtstart.toMillis(false));

					// replace weeks by days for all-day events
					if (eventDuration.weeks != 0 && allDay)
					{
						// For all-day events weeks become days, so 2 weeks and 1 day becomes 15
						// days.
						eventDuration.days += eventDuration.weeks * 7;
						eventDuration.weeks = 0;
					}

					// A time part on an all-day duration is dropped, adding a day when it is 12
					// hours or more or when there are no whole days: 1 day 13 hours gives 2 days,
					// 0 days 3 hours gives 1 day, 1 day 5 hours stays 1 day.
					if (allDay && (eventDuration.hours != 0 || eventDuration.minutes != 0 || eventDuration.seconds != 0))
					{
						// all-day event ends with a time, we need days as smallest value
						if (eventDuration.hours >= 12 || eventDuration.days == 0)
						{
							++eventDuration.days;
						}
						eventDuration.hours = 0;
						eventDuration.minutes = 0;
						eventDuration.seconds = 0;
					}

					// A non-positive all-day result falls back to one day.
					if (eventDuration.getMillis() <= 0 && allDay)
					{
						duration = "P1D";
					}
					else
					{
						duration = eventDuration.toString();
					}
					Logger.verbose("org.dmfs.calendar.Event", "created duration " + duration);
				}
				else if (allDay && !TextUtils.isEmpty(duration))
				{
					try
					{
						// A given all-day duration is rounded the same way: 12 hours or more adds
						// a day, the time part and sign are cleared, and weeks become days; a
						// result of zero days is written as P0D, and an unparsable value becomes
						// P1D.
						EventDuration dur = new EventDuration();
						dur.parse(duration);
						dur.setMillis(dur.getMillis());
						if (dur.hours >= 12)
						{
							dur.days++;
						}
						dur.hours = 0;
						dur.minutes = 0;
						dur.seconds = 0;
						dur.sign = 1;
						if (dur.weeks > 0) {
							dur.days += dur.weeks * 7;
							dur.weeks = 0;
						}
						if (dur.days == 0)
						{
							duration = "P0D";
						}
						else
						{
							duration = dur.toString();
						}
					}
					catch (ParseException e)
					{
						duration = "P1D";
					}
					Logger.verbose("org.dmfs.calendar.Event", "normalized duration " + duration);
				}

				// replace empty or negative durations by defaults
				if(TextUtils.isEmpty(duration) || duration.contains("-"))
				{
					if(allDay)
					{
						duration = "P1D";
					}
					else
					{
						duration = "PT1S";
					}
				}
				
				one.withValue("duration", duration);
			}

			// Values that are null are written as null, so fields without an entry are cleared in
			// the provider.
			one.withValue("title", title);
			one.withValue("description", description);
			one.withValue("rrule", rules);
			one.withValue("rdate", rdates);
			one.withValue("allDay", allDay ? 1 : 0);
			Logger.verbose("org.dmfs.calendar.Event", "committing tz " + timezone);
			one.withValue("eventTimezone", timezone);
			one.withValue("eventLocation", location);
			one.withValue(CalendarCompat.EventColumns.PRIVACY, privacy);
			one.withValue(CalendarCompat.EventColumns.AVAILABILITY, visibility);
			one.withValue("eventStatus", status);
			
			// The flag is set when at least one attendee has not declined.
			boolean hasAttendeeData = false;
			for (Criterion obj : entries)
			{
				if (obj instanceof AttendeeEntry)
				{
					if( !((AttendeeEntry)obj).isDeclined())
					{
						hasAttendeeData = true;
						break;
					}
				}
			}
			one.withValue("hasAttendeeData", hasAttendeeData);
			
			// Without a non-empty organizer or with attendee sync off, the organizer column is
			// left out of the update.
			if(!TextUtils.isEmpty(organizer) && CalDavSyncAdapter.syncAttendees)
			{
				Logger.verbose("org.dmfs.calendar.Event", "storing organizer " + organizer);
				one.withValue("organizer", organizer);
			}
			one.withValue("exdate", exdates);
			one.withValue("exrule", exrules);

			one.withValue("hasAlarm", hasAlarm ? 1 : 0);
			// Only exceptions write their original instance time and all-day flag.
			if (isMatched())
			{
				one.withValue("originalInstanceTime", recurrenceId.toMillis(false));
				one.withValue("originalAllDay", isOriginalAllDay ? 1 : 0);
			}

			// Alarm and attendee rows are built after this call; for a new event each row is tied
			// to the inserted event through the operation's back reference.
			op.apply();

			// now update alarms and attendees

			boolean alarmDirty = false;
			for (Criterion obj : entries)
			{
				if (obj instanceof AlarmEntry)
				{
					AlarmRow row;
					if (eventId != -1)
					{
						row = store.getAlarmRow(eventId, op.operations);
					}
					else
					{
						row = store.getAlarmRow(-1, op.operations);
						row.setBackReference(op.getBackReference());

					}

					alarmDirty |= ((AlarmEntry) obj).apply(row);
				}
			}

			boolean attendeesDirty = false;
			for (Criterion obj : entries)
			{
				if (obj instanceof AttendeeEntry)
				{
					AttendeeRow row;
					if (eventId != -1)
					{
						row = store.getAttendeeRow(eventId, op.operations);
					}
					else
					{
						row = store.getAttendeeRow(-1, op.operations);
						row.setBackReference(op.getBackReference());
					}
					attendeesDirty |= ((AttendeeEntry) obj).apply(row);
				}
			}

			// Returns true whenever the event row was written.
			dirty = false;
			return true;
		}
		// Nothing changed, so nothing is written.
		return false;
	}

	/**
	 * returns whether this event is an exception of another event
	 */
	@Override
	public boolean isMatched()
	{
		// An empty or null originalSource means this is not an exception.
		return !TextUtils.isEmpty(originalSource);
	}

	/**
	 * returns the source of the original event
	 */
	@Override
	public String getSummary()
	{
		return originalSource;
	}

	@Override
	public Criterion prepend(Criterion value) throws Exception
	{

		// The first matching type decides the entry class, so a value implementing several
		// interfaces is handled by the earliest check; an IntCriterion becomes an alarm, while a
		// NumberCriterion becomes an int value.
		if (value instanceof IntCriterion)
		{
			AlarmEntry entry = new AlarmEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof ProfileCriterion)
		{
			AttendeeEntry entry = new AttendeeEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof BooleanCriterion)
		{
			BoolValueEntry entry = new BoolValueEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof TimeCriterion)
		{
			TimeSyncEntry entry = new TimeSyncEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof ListCriterion)
		{
			ListSyncEntry entry = new ListSyncEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof StringCriterion)
		{
			StringSyncEntry entry = new StringSyncEntry(value);
			entries.add(entry);
			return entry;
		}
		else if (value instanceof NumberCriterion)
		{
			IntSyncEntry entry = new IntSyncEntry(value);
			entries.add(entry);
			return entry;
		}
		// Unsupported types add nothing.
		return null;
	}

	@Override
	public Criterion[] getChildren() throws Exception
	{
		// A snapshot array; changes to it do not reach the entry list.
		return entries.toArray(new Criterion[entries.size()]);
	}

	@Override
	public Criterion insert(Criterion match) throws Exception
	{
		// Returns the first entry that includes the match, or null; nothing is added.
		for (Criterion obj : entries)
		{
			if (obj.includes(match))
			{
				return obj;
			}
		}
		return null;
	}

	@Override
	public String getLabel()
	{
		// Same string as toSelection.
		return isMatched() ? originalSource + "@" + recurrenceId.toMillis(false) : sourceId;
	}

	@Override
	public boolean hasFeatures(int flag)
	{
		// True only for flags 0, 1, 4 and 5.
		return (5 & flag) == flag;
	}

	@Override
	public void removeChild(Criterion value) throws Exception
	{
		// Alarms and attendees are only marked, so they stay in the list and commit can remove
		// their rows; other entries are dropped at once, and unknown values are ignored.
		if (entries.contains(value) && value instanceof AlarmEntry)
		{
			((AlarmEntry) value).markDeleted();
		}
		else if (entries.contains(value) && value instanceof AttendeeEntry)
		{
			((AttendeeEntry) value).markDeleted();
		}
		else if (entries.contains(value))
		{
			entries.remove(value);
		}
	}

	@Override
	public void onCursor(Cursor cursor)
	{
		// here we receive alarms loaded from store for this event
		// just add them
		AlarmEntry alarm = new AlarmEntry(cursor);
		// alarms were loaded, so no default alarm entry is added
		alarmsLoaded = true;
		// Called once per alarm row during addCursorRow's load.
		entries.add(alarm);
	}

	@Override
	public void onCursorUpdated(Cursor cursor)
	{
		// here we receive attendees loaded from store for this event
		// just add them
		AttendeeEntry attendee = new AttendeeEntry(cursor);
		// Called once per attendee row; organizerChanged stays set once any attendee differs.
		entries.add(attendee);
		
		organizerChanged |= (this.organizer != null && !this.organizer.equalsIgnoreCase(attendee.getEmail()));
	}

	/**
	 * Bulk additions are ignored.
	 */
	@Override
	public void addAll(List bulk) throws Exception
	{
	}

	public Time getOrphanRecurrenceId()
	{
		// Gives the recurrence time only for a new or changed event (state 2 or 3) with no etag,
		// an unchanged organizer and a cancelled status; otherwise null.
		return ((syncState == 3 || syncState == 2) && 
			   	TextUtils.isEmpty(etag) && 
			   	!organizerChanged && 
			   	status == Events.STATUS_CANCELED) ? recurrenceId : null;
	}

	public void addExdate(Time recurrenceId)
	{
		// A null time adds nothing and leaves the sync state as it is.
		if (recurrenceId == null)
			return;

		// With no exdate list yet, a new one is created and registered as the EXDATE entry.
		if (exdates == null)
		{
			exdates = new ArrayList<Time>();
			addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
		}

		exdates.add(recurrenceId);
		dirty = true;
		// The event is marked dirty and changed so the next commit writes the new exdate.
		syncState = 3;
	}

	public void markCancelled()
	{
		// Sets the same state as a deleted row but not the deleted flag, so commit does not remove
		// the row.
		syncState = 4;
	}
}
