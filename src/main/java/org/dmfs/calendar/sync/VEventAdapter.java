/*
 * Wraps one VEVENT of a parsed iCalendar object as a tree of typed sync entries and as a
 * selectable criterion for the sync engine. loadEvent parses the event's properties once, on first
 * use through isMatched or getChildren. It turns them into string, time, boolean, int, list, alarm
 * and attendee entries. commit writes changed entries back by dropping the managed properties and
 * rebuilding them, or takes the event out of the calendar after markDeleted. The dirty flag, the
 * state code and the entry list are shared by all these paths. The static fixAllDayTime and the
 * private fixAllDayExceptions move allday values to midnight UTC before they are stored or
 * written.
 */
package org.dmfs.calendar.sync;

import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import external.android.provider.Duration;
import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.eventsync.BoolValueEntry;
import org.dmfs.eventsync.IntSyncEntry;
import org.dmfs.eventsync.ListSyncEntry;
import org.dmfs.eventsync.StringSyncEntry;
import org.dmfs.eventsync.TimeSyncEntry;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.exceptions.DavException;
import org.dmfs.exceptions.RecurrenceRule;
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
import org.dmfs.util.StringUtils;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalTime;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

/**
 * <P>
 * Adapts a VEVENT of a VCalendar. It is used both as a sync entry that holds the event properties and as a text criterion that selects the event by its id.
 * </P>
 */
public class VEventAdapter extends SyncEntry implements TextCriterion
{
  /**
   * Shared marker time, parsed once in the static block below. loadEvent gives it to cancelled
   * single events as their recurrence id, and commit drops a RECURRENCE-ID that compares equal to
   * it, so the marker is not left in the written event.
   */
  private static final Time utcEpoch = new Time("UTC");
  static
  {
    utcEpoch.parse("19720523T231447Z");
  }

  /**
   * Guards loadEvent so the properties are parsed at most once per adapter. It is set before
   * parsing, so a later call returns at once even if the first call threw.
   */
  private boolean loaded = false;
  /**
   * Cache of the attendee entries that are also in the entry list. hasOtherAttendee scans only
   * this list, so prepend, loadEvent and removeChild update it together with the entries.
   */
  private final List<SyncAttendee> attendees = new ArrayList<SyncAttendee>();

  /**
   * Doubles as the status reported to the sync framework; 6 marks an event created or rewritten
   * here, and 4 makes commit skip writing.
   */
  private int state = 5;
  /**
   * The calendar and event are released by isEmpty once nothing is pending. After that loadEvent
   * returns without parsing and setUid does nothing.
   */
  private VCalendar calendar = null;
  private VEvent event = null;
  /**
   * Base of the selection string; for an exception, toSelection appends the recurrence id in
   * milliseconds. When it is null, commit writes CREATED instead of raising SEQUENCE.
   */
  private String eventId = null;
  /**
   * Returned by getKey and compared by intersects. loadEvent falls back to the calendar id when it
   * is empty.
   */
  private String etag = null;
  /**
   * Set by markDeleted; commit then removes the event from the calendar instead of writing
   * entries.
   */
  private boolean pendingRemoval = false;
  /**
   * Set whenever entries are added, removed or changed, and by the second constructor. commit
   * writes only when it is set after folding in the flags of all entries, and clears it before
   * returning.
   */
  private boolean dirty = false;
  /**
   * Taken from DTSTART by loadEvent; getTimezone reads the TIMEZONE entry instead of this field.
   */
  public String timezone;
  /**
   * Holds the address without a mailto prefix, as loaded from ORGANIZER or its EMAIL parameter.
   * commit replaces it with a changed ORGANIZER entry and adds the prefix again only to values
   * that contain an at sign.
   */
  public String organizer = null;
  /**
   * Non-null marks the event as a recurrence exception (see isMatched). It comes from
   * RECURRENCE-ID, from the epoch marker, or from the RECURRENCE_ID entry during commit.
   */
  private Time recurrenceId = null;
  /**
   * When true, commit switches DTSTART, a plain DTEND and a computed timed DTEND to UTC before
   * writing them.
   */
  private boolean useUtc = false;

  /**
   * Constructor for an existing VEVENT that is loaded on first access.
   *
   * @param calendar
   *          the VCalendar that contains the event.
   * @param event
   *          the event.
   * @param eventId
   *          the id of the event.
   * @param etag
   *          the etag of the calendar.
   * @param state
   *          the load state.
   */
  public VEventAdapter(VCalendar calendar, VEvent event, String eventId, String etag, int state)
  {
    // Loading is deferred: the constructor only stores references, and loadEvent parses the event
    // when isMatched or getChildren first needs it.
    this.eventId = eventId;
    this.etag = etag;
    this.calendar = calendar;
    this.event = event;
    this.state = state;
  }


  /**
   * Constructor for a new VEVENT that is created in the given calendar and filled from the children of the given criterion.
   *
   * @param criterion
   *          a TextCriterion that selects the new event.
   * @param calendar
   *          the VCalendar that receives the event.
   * @throws Exception
   */
  public VEventAdapter(Criterion criterion, VCalendar calendar) throws Exception
  {
    // Only text criteria can describe a whole event; anything else is rejected before the calendar
    // is touched.
    if (!isCompatible(criterion))
    {
      throw new IOException("incompatible syncClass");
    }

    this.eventId = criterion.toSelection();
    this.calendar = calendar;

    // event is still null here, since neither the field initializer nor an earlier step sets it.
    // So a new VEVENT profile is always created, and the adapter starts dirty so that commit
    // writes it.
    if (event == null)
    {
      this.event = (VEvent) ProfileFactory.createProfileByName("VEVENT", 29);
      dirty = true;
    }

    // The profile joins the calendar now, so a later commit only fills in its properties.
    this.calendar.addProfile(this.event);

    // State 6 marks the event as created here, which also stops loadEvent from parsing the empty
    // profile. addChild then turns the criterion's children into entries.
    this.state = 6;
    addChild(criterion);
  }


  /**
   * A VEvent is compatible with every TextCriterion.
   */
  protected boolean isCompatible(Criterion criterion)
  {
    // Used by the constructor and by includes, and through includes by intersects; no other
    // property of the criterion is checked.
    return criterion instanceof TextCriterion;
  }


  @Override
  public int getStatus()
  {
    return state;
  }


  /**
   * Loads the properties of the VEVENT into sync entries, once.
   *
   * @throws Exception
   */
  public void loadEvent() throws Exception
  {
    // A new event (state 6) or a released one has nothing to parse.
    if (event == null || state == 6)
    {
      return;
    }

    if (loaded)
    {
      return;
    }

    // Without an etag, the calendar id serves as the key returned by getKey.
    if (TextUtils.isEmpty(etag))
    {
      this.etag = calendar.getId();
    }

    loaded = true;
    // The attendee cache is rebuilt from the ATTENDEE lines parsed below.
    attendees.clear();

    Time start = null;
    Time end = null;

    int visibility = 0;
    // privacy and status carry the last recognized CLASS and STATUS value. An unknown value
    // repeats the previous one, starting from 0 and confirmed.
    int privacy = 0;
    int status = Events.STATUS_CONFIRMED;

    List<Time> exdates = null;
    List<Time> rdates = null;
    List<String> rrules = null;

    boolean hasStart = false;

    // Each property is matched by name, ignoring case; names without a branch here get no entry.
    for (ContentLineHolder property : (ArrayList<ContentLineHolder>) event.getProperties())
    {
      if ("DTSTART".equalsIgnoreCase(property.getName()))
      {
        // DTSTART sets start, the allday flag and the timezone together. It is the only required
        // property, checked after the loop.
        start = ((DateTimeEntity) property).getTime();
        addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
        allDay = start.allDay;
        addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", allDay);
        timezone = start.timezone;
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
        hasStart = true;
      }
      else if ("DTEND".equalsIgnoreCase(property.getName()))
      {
        end = ((DateTimeEntity) property).getTime();
        addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
      }
      else if ("DURATION".equalsIgnoreCase(property.getName()))
      {
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(((TextEntity) property).getValue()));
      }
      else if ("DESCRIPTION".equalsIgnoreCase(property.getName()))
      {
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) property).getValue()));
      }
      else if ("UID".equalsIgnoreCase(property.getName()))
      {
        // UID goes into the inherited uid field, not into an entry.
        uid = new String(((TextEntity) property).getValue());
      }
      else if ("EXDATE".equalsIgnoreCase(property.getName()))
      {
        // EXDATE and RDATE may occur several times. All their dates are collected into one list
        // each and added as a single list entry after the loop.
        if (exdates == null)
        {
          exdates = new ArrayList<Time>();
        }
        exdates.addAll(((DateTimeListEntity) property).getTimes());
      }
      else if ("RECURRENCE-ID".equalsIgnoreCase(property.getName()))
      {
        // A RECURRENCE-ID makes this adapter an exception; its allday flag is kept as
        // IS_ORIG_ALLDAY.
        recurrenceId = ((DateTimeEntity) property).getTime();
        addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
        addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
      }
      else if ("SUMMARY".equalsIgnoreCase(property.getName()))
      {
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) property).getValue()));
      }
      else if ("RRULE".equalsIgnoreCase(property.getName()))
      {
        // Spaces are removed and an "RRULE:" prefix is stripped before parsing, so "RRULE:
        // FREQ=DAILY" becomes "FREQ=DAILY". The stored text is the parsed rule's toString, not the
        // raw value.
        String rruleString = new String(((UnescapedTextEntity) property).getValue().replaceAll(" ", ""));
        if (rruleString.startsWith("RRULE:"))
        {
          rruleString = rruleString.substring("RRULE:".length());
        }
        try
        {
          // Strict parsing is used only when broken events are reported. In that mode an invalid
          // rule aborts loading with SyncEntityException; otherwise it is logged and dropped.
          RecurrenceRule rrule = new RecurrenceRule(rruleString, CalDavSyncAdapter.reportBrokenEvents ? RecurrenceRule.Mode.RFC5545_STRICT
              : RecurrenceRule.Mode.RFC2445_LAX);
          if (rrules == null)
          {
            rrules = new ArrayList<String>();
          }
          rrules.add(rrule.toString());
        }
        catch (DavException e)
        {
          // invalid RRULE -> skip
          if (!CalDavSyncAdapter.reportBrokenEvents)
          {
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + rruleString + "' in '" + this.eventId + "'");
          }
          else
          {
            throw new SyncEntityException("invalid RRULE '" + rruleString + "' in '" + this.eventId + "'", e);
          }
        }
      }
      else if ("RDATE".equalsIgnoreCase(property.getName()))
      {
        if (rdates == null)
          rdates = new ArrayList<Time>();
        rdates.addAll(((DateTimeListEntity) property).getTimes());
      }
      else if ("EXRULE".equalsIgnoreCase(property.getName()))
      {
        // EXRULE is kept as raw text, without parsing.
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(((UnescapedTextEntity) property).getValue()));
      }
      else if ("LOCATION".equalsIgnoreCase(property.getName()))
      {
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) property).getValue()));
      }
      else if ("ORGANIZER".equalsIgnoreCase(property.getName()))
      {
        organizer = new String(((TextEntity) property).getValue());
        // An EMAIL parameter wins over the property value. The mailto prefix is then stripped, so
        // "MAILTO:xyz" becomes "xyz".
        String emailParam = ((TextEntity) property).getParameter("EMAIL");
        if (!TextUtils.isEmpty(emailParam))
        {
          organizer = emailParam;
        }
        Matcher m = mailtoPattern.matcher(organizer);
        if (m.find())
        {
          organizer = m.group(1);
        }
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + organizer);
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
      }
      else if ("TRANSP".equalsIgnoreCase(property.getName()))
      {
        // TRANSPARENT maps to free; any other value, including an unknown one, maps to busy.
        addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY",
            "TRANSPARENT".equalsIgnoreCase(((TextEntity) property).getValue()) ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);
      }
      else if ("CLASS".equalsIgnoreCase(property.getName()))
      {
        // An unknown CLASS value keeps the previous privacy, so the entry is still added, with 0
        // or an earlier value.
        if ("PRIVATE".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          privacy = Events.ACCESS_PRIVATE;
        }
        else if ("PUBLIC".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          privacy = Events.ACCESS_PUBLIC;
        }
        else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          privacy = Events.ACCESS_CONFIDENTIAL;
        }
        addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
      }
      else if ("STATUS".equalsIgnoreCase(property.getName()))
      {
        // Because status starts as confirmed, an unknown STATUS is stored as confirmed unless an
        // earlier STATUS set something else. The final value also decides the cancelled single
        // event case below.
        if ("TENTATIVE".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          status = Events.STATUS_TENTATIVE;
        }
        else if ("CONFIRMED".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          status = Events.STATUS_CONFIRMED;
        }
        else if ("CANCELLED".equalsIgnoreCase(((TextEntity) property).getValue()))
        {
          status = Events.STATUS_CANCELED;
        }
        addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
      }
      else if ("ATTENDEE".equalsIgnoreCase(property.getName()))
      {
        // Attendee entries are created only when attendee sync is enabled, and each goes into both
        // the entry list and the cache.
        if (CalDavSyncAdapter.syncAttendees)
        {
          SyncAttendee attendee = new SyncAttendee(event, property, state);
          properties.add(attendee);
          attendees.add(attendee); // caching
        }
      }
    }

    // start is needed below for allday fixes and alarm times, so an event without DTSTART aborts
    // loading.
    if (hasStart == false)
    {
      throw new Exception("invalid event or exception found in " + eventId);
    }

    if (exdates != null)
    {
      // For allday events the excluded dates are forced to allday UTC dates, read in the start's
      // timezone, so they line up with the allday start.
      if (allDay)
      {
        fixAllDayExceptions(exdates, start.timezone);
      }
      addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
    }

    /*
     * If RDATEs and RRULEs occur together, every RRULE without COUNT or UNTIL gets a far future UNTIL. The marker is removed again when the event is written back.
     */
    if (rdates != null && rrules != null)
    {
      Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");
      for (int i = 0, e = rrules.size(); i < e; ++i)
      {
        // Matching is done on the uppercased rule, and the test needs the leading semicolon. So
        // "FREQ=WEEKLY;COUNT=3" is kept as it is, while "FREQ=WEEKLY" gets the marker UNTIL
        // appended; commit strips exactly this suffix again.
        String rrule = rrules.get(i).toUpperCase(Locale.ENGLISH);
        if (!rrule.contains(";COUNT=") && !rrule.contains(";UNTIL="))
        {
          rrules.set(i, rrule + ";UNTIL=21130215T172315Z");
          Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + rrule + " to " + rrule + ";UNTIL=21130215T172315Z");
        }
      }
    }

    /*
     * RDATEs and RRULEs are only taken from events that are not exceptions.
     */
    if (recurrenceId == null)
    {
      // For an exception the collected RDATEs and RRULEs are dropped, so no RDATE or RRULE entry
      // exists and commit writes none.
      if (rdates != null)
      {
        if (allDay)
        {
          fixAllDayExceptions(rdates, start.timezone);
        }
        addListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
      }

      if (rrules != null)
      {
        // Several RRULEs are joined with newlines into one entry; commit splits them again.
        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", StringUtils.join("\n", rrules));
      }
    }

    /*
     * A cancelled single event gets the epoch marker as its recurrence id.
     */
    if (recurrenceId == null && rrules == null && rdates == null && status == Events.STATUS_CANCELED)
    {
      // The shared static instance itself is assigned, so commit's comparison with utcEpoch finds
      // it; from here on the event counts as matched.
      recurrenceId = utcEpoch;
      addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
      addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
    }

    // Alarms receive the start in milliseconds, and the end or, without DTEND, the start again.
    // start is non-null here because of the check above.
    Set<Profile> alarms = event.getSubProfiles(VAlarm.class);
    if (alarms != null)
    {
      for (Iterator<Profile> it = alarms.iterator(); it.hasNext();)
      {
        try
        {
          VAlarm profile = (VAlarm) it.next();
          SyncAlarm alarm = new SyncAlarm(event, profile, state, start.toMillis(false), end != null ? end.toMillis(false) : start.toMillis(false));
          this.properties.add(alarm);
        }
        catch (IncompatibleSyncException e)
        {
          // invalid alarm found? continue so we will overwrite / remove it
          Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
        }
        catch (RuntimeException e)
        {
          // Runtime errors from a malformed alarm are logged and skipped as well, so one bad alarm
          // does not stop loading.
          Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
        }
      }
    }
  }


  /**
   * Turns the given dates into allday dates in UTC.
   *
   * @param exdates
   * @param timezone
   */
  private void fixAllDayExceptions(List<Time> exdates, String timezone)
  {
    /*
     * Fix the date: we get a spurious time value in another timezone here
     */
    for (Time date : exdates)
    {
      // Dates already marked allday are left as they are. Timed dates with a zero time are only
      // relabelled as allday in UTC.
      if (!date.allDay)
      {
        int dayAdjust = 0;
        if (date.hour != 0 || date.minute != 0 || date.second != 0)
        {
          String tz = date.timezone;
          // The date is first viewed in the event's timezone. If it is midnight there, its local
          // date fields are kept and only relabelled below; for example 22:00 UTC in a zone two
          // hours ahead becomes that local day.
          date.switchTimezone(timezone);
          if (date.hour != 0 || date.minute != 0 || date.second != 0)
          {
            date.switchTimezone("UTC");

            // If the date is still not midnight, it is rounded in UTC: 12:00 or later counts as
            // the next day. For example 18:30 gives 18+12=30, so one day is added, while 06:00
            // keeps its date.
            if (date.hour + 12 >= 24 || (date.hour == 11 && date.minute == 15))
            {
              ++dayAdjust;
            }

            date.hour = 0;
            date.minute = 0;
            date.second = 0;

            date.set(date.monthDay + dayAdjust, date.month, date.year);
          }
        }

        date.allDay = true;
        date.timezone = "UTC";
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + date.format2445());
      }

    }
  }


  /**
   * Normalizes an allday Time in place so that it is midnight UTC, and returns the same object.
   * Timed values and correct allday values pass through unchanged.
   */
  public static Time fixAllDayTime(Time time)
  {
    if (time.allDay)
    {
      if (!(time.hour == 0 && time.minute == 0 && time.second == 0 && "UTC".equals(time.timezone)))
      {
        // dump the date just in case
        Logger.error(
            "org.dmfs.icalendaradapter.VEventAdapter",
            StringUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(time.hour), "minute:", Integer.toString(time.minute), "seconds:",
                Integer.toString(time.second), "tz:", time.timezone }));

        // With a zero time, only the timezone label is replaced below and the date fields stay as
        // they were.
        if (time.hour != 0 || time.minute != 0 || time.second != 0)
        {
          int adjustDays = 0;

          if (!"UTC".equals(time.timezone))
          {
            /*
             * An allday time must have zero time in UTC, so switch a time in another timezone to UTC.
             */
            time.allDay = false;
            // allDay is cleared during the switch because Android Time ignores hour, minute and
            // second of allday values, which would lose the offset. It is set back right after.
            Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "switching " + time.format2445() + " from " + time.timezone + " to UTC"); //$NON-NLS-1$ //$NON-NLS-2$
            time.switchTimezone("UTC");
            Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + time.format2445()); //$NON-NLS-1$
            time.allDay = true;
          }

          /*
           * If any time unit is still != 0, we had a timezone shift. If it's afternoon, we must fix the date.
           */
          if (time.hour != 0 || time.minute != 0 || time.second != 0)
          {
            // if more than 12 hours are shifted towards tomorrow, increment the date by 1
            if (time.hour + 12 >= 24 || (time.hour == 11 && time.minute == 15))
            {
              ++adjustDays;
            }

            // For example 21:00 gives 21+12=33, so the date moves one day ahead, while 04:00 keeps
            // its date. set then stores the date with the time zeroed.
            time.hour = 0;
            time.minute = 0;
            time.second = 0;

            time.set(time.monthDay + adjustDays, time.month, time.year);
          }
        }
        /*
         * ensure UTC timezone
         */
        time.timezone = "UTC";
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + time.format2445());
      }
    }
    return time;
  }

  /*
   * Writes the changed sync entries back into the VEVENT, or removes the event if it was marked deleted.
   */
  @Override
  public boolean commit() throws Exception
  {

    // A pending removal takes the event out of the calendar and skips writing. dirty is cleared,
    // so the return value then depends only on state.
    if (pendingRemoval)
    {
      if (calendar != null && event != null)
      {
        calendar.removeProfile(event);
      }
      pendingRemoval = false;
      dirty = false;
    }
    else if (state != 4)
    {
      // These collect values from several entries that are written only after the loop, because
      // DTEND, DURATION, TRANSP, ORGANIZER and RECURRENCE-ID depend on more than one entry.
      Time start = null;
      Time end = null;
      boolean originalAlldayEvent = false;
      String duration = null;
      String timezoneValue = null;

      int visibility = 0;
      int privacy = 0;
      int status = Events.STATUS_CONFIRMED;

      boolean needsUpdateOrganizer = false;

      // First pass: folds every entry's change flag into dirty, so an untouched event is not
      // rewritten. Alarms and attendees also count a pending removal as a change.
      for (Criterion c : (List<Criterion>) properties)
      {
        if (c instanceof SyncAlarm)
        {
          dirty |= ((SyncAlarm) c).dirty || ((SyncAlarm) c).pendingRemoval;
        }
        if (c instanceof SyncAttendee)
        {
          dirty |= ((SyncAttendee) c).dirty || ((SyncAttendee) c).pendingRemoval;
        }
        else if (c instanceof StringSyncEntry)
        {
          dirty |= ((StringSyncEntry) c).changed;
        }
        else if (c instanceof IntSyncEntry)
        {
          dirty |= ((IntSyncEntry) c).changed;
        }
        else if (c instanceof BoolValueEntry)
        {
          dirty |= ((BoolValueEntry) c).changed;
        }
        else if (c instanceof TimeSyncEntry)
        {
          dirty |= ((TimeSyncEntry) c).changed;
        }
      }

      if (dirty)
      {
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + eventId);

        // The managed properties are dropped and rebuilt from the entries below, so a value whose
        // entry is gone or empty disappears from the event. ORGANIZER, ATTENDEE, UID and SEQUENCE
        // are not in this list and stay.
        event.removeProperties("SUMMARY");
        event.removeProperties("DESCRIPTION");
        event.removeProperties("CLASS");
        event.removeProperties("EXDATE");
        event.removeProperties("EXRULE");
        event.removeProperties("RDATE");
        event.removeProperties("RRULE");
        event.removeProperties("DTSTART");
        event.removeProperties("DURATION");
        event.removeProperties("DTEND");
        event.removeProperties("LOCATION");
        event.removeProperties("RECURRENCE-ID");
        event.removeProperties("STATUS");
        event.removeProperties("TRANSP");

        // Second pass: the order of the entry list decides the order of the rebuilt properties.
        // String, time, boolean and int entries have their changed flags reset.
        for (Criterion cex : (List<Criterion>) properties)
        {
          if (cex instanceof SyncAlarm)
          {
            ((SyncAlarm) cex).updateAlarm();
          }
          else if (cex instanceof SyncAttendee)
          {
            ((SyncAttendee) cex).pushToEvent();
          }
          else if (cex instanceof StringSyncEntry)
          {
            StringSyncEntry entity = (StringSyncEntry) cex;
            if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(entity.key))
            {
              // Empty text values write no property, so clearing the title removes SUMMARY.
              if (!TextUtils.isEmpty(entity.value))
              {
                event.addProperty(VEvent.createTextEntity("", "DESCRIPTION", entity.value != null ? entity.value : ""));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(entity.key))
            {
              if (!TextUtils.isEmpty(entity.value))
              {
                event.addProperty(VEvent.createTextEntity("", "SUMMARY", entity.value));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(entity.key))
            {
              // Only a non-empty value that differs from the loaded organizer triggers the
              // ORGANIZER rewrite after the loop.
              if (!TextUtils.isEmpty(entity.value) && (TextUtils.isEmpty(organizer) || !organizer.equals(entity.value)))
              {
                needsUpdateOrganizer = true;
                organizer = entity.value;
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(entity.key))
            {
              if (!TextUtils.isEmpty(entity.value))
              {
                event.addProperty(VEvent.createTextEntity("", "LOCATION", entity.value));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(entity.key))
            {
              if (!TextUtils.isEmpty(entity.value))
              {
                event.addProperty(VEvent.createTextEntity("", "EXRULE", entity.value));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(entity.key))
            {
              // The duration is only remembered here; after the loop it decides between writing
              // DTEND and writing DURATION.
              duration = entity.value;
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(entity.key))
            {
              timezoneValue = entity.value;
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(entity.key))
            {
              if (!TextUtils.isEmpty(entity.value))
              {
                // The entry holds newline-separated rules (see loadEvent), and each becomes its
                // own uppercased RRULE. The marker UNTIL suffix is removed again, so "FREQ=DAILY"
                // plus that suffix is saved as "FREQ=DAILY".
                for (String rrule : entity.value.toUpperCase(Locale.ENGLISH).split("\n"))
                {
                  if (rrule.contains(";UNTIL=21130215T172315Z"))
                  {
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rrule);
                    rrule = rrule.replace(";UNTIL=21130215T172315Z", "");
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rrule);
                  }
                  event.addProperty(VEvent.createTextEntity("", "RRULE", rrule));
                }
              }
            }
            entity.changed = false;
          }
          else if (cex instanceof TimeSyncEntry)
          {
            TimeSyncEntry entity = (TimeSyncEntry) cex;
            if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(entity.key))
            {
              // fixAllDayTime returns the object it was given, so start and entity.time are one
              // Time, and a UTC switch also shows in the DTSTART written next.
              start = fixAllDayTime(entity.time);
              if (useUtc)
              {
                start.switchTimezone("UTC");
              }
              event.addProperty(VEvent.createDateTimeEntity("", "DTSTART", entity.time));

            }
            else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(entity.key))
            {
              // DTEND is not written here; it waits until the duration entry has been seen.
              end = fixAllDayTime(entity.time);
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(entity.key))
            {
              // The normalized time is stored back in the entry and becomes the recurrence id
              // written after the loop.
              entity.time = fixAllDayTime(entity.time);
              recurrenceId = entity.time;
            }
            entity.changed = false;
          }
          else if (cex instanceof ListSyncEntry)
          {
            /*
             * Every date is written as a property of its own.
             */
            ListSyncEntry entity = (ListSyncEntry) cex;
            // Each date becomes its own RDATE or EXDATE line, so three items give three
            // properties. List entries keep their changed flag.
            if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(entity.key))
            {
              if (entity.items != null && entity.items.size() > 0)
              {
                for (Time date : (List<Time>) entity.items)
                {
                  List<Time> dates = new ArrayList<Time>();
                  dates.add(date);
                  event.addProperty(VEvent.createDateTimeListEntity("", "RDATE", dates));

                }
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(entity.key))
            {
              if (entity.items != null && entity.items.size() > 0)
              {
                for (Time date : (List<Time>) entity.items)
                {
                  List<Time> dates = new ArrayList<Time>();
                  dates.add(date);
                  event.addProperty(VEvent.createDateTimeListEntity("", "EXDATE", dates));
                }
              }
            }
          }
          else if (cex instanceof BoolValueEntry)
          {
            BoolValueEntry entity = (BoolValueEntry) cex;
            if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(entity.key))
            {
              // The allday value goes into the inherited allDay field.
              allDay = entity.value;
            }
            else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(entity.key))
            {
              originalAlldayEvent = entity.value;
            }
            entity.changed = false;
          }
          else if (cex instanceof IntSyncEntry)
          {
            IntSyncEntry entity = (IntSyncEntry) cex;
            if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(entity.key))
            {
              privacy = entity.value;
              String cClass = "";
              switch (privacy)
              {
                case Events.ACCESS_CONFIDENTIAL:
                  cClass = "CONFIDENTIAL";
                  break;
                case Events.ACCESS_PRIVATE:
                  cClass = "PRIVATE";
                  break;
                case Events.ACCESS_PUBLIC:
                  cClass = "PUBLIC";
                  break;
                default:
                  // nothing
              }

              // an existing CLASS property is kept
              if (!TextUtils.isEmpty(cClass) && event.getPropertiesNamed("CLASS").size() == 0)
              {
                event.addProperty(VEvent.createTextEntity("", "CLASS", cClass));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(entity.key))
            {
              status = entity.value;
              Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);
              String cStatus = "";
              switch (status)
              {
                case Events.STATUS_CANCELED:
                  cStatus = "CANCELLED";
                  break;
                // Code 3 is written as CONFIRMED, like the confirmed status. Any other unmatched
                // code writes no STATUS.
                case 3:
                case Events.STATUS_CONFIRMED:
                  cStatus = "CONFIRMED";
                  break;
                case Events.STATUS_TENTATIVE:
                  cStatus = "TENTATIVE";
                  break;

              }
              if (!TextUtils.isEmpty(cStatus))
              {
                event.addProperty(VEvent.createTextEntity("", "STATUS", cStatus));
              }
            }
            else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(entity.key))
            {
              visibility = entity.value;
              // Only free maps to TRANSPARENT; every other availability code writes OPAQUE.
              event.addProperty(VEvent.createTextEntity("", "TRANSP", visibility == Events.AVAILABILITY_FREE ? "TRANSPARENT" : "OPAQUE"));
            }
            entity.changed = false;
          }
        }
        /*
         * After the loop we can safely append the resulting entities.
         */
        if (status == Events.STATUS_CANCELED && visibility != Events.AVAILABILITY_FREE)
        {
          // Cancelled events are always written as transparent, whatever the availability entry
          // said.
          event.replaceProperty(VEvent.createTextEntity("", "TRANSP", "TRANSPARENT"));
        }

        if (duration != null)
        {
          // A duration entry takes precedence over an end entry. The parse and setMillis round
          // trip brings the text into Duration's own toString form.
          Duration dur = new Duration();
          try
          {
            dur.parse(duration);
            dur.setMillis(dur.getMillis());
            if (CalDavSyncAdapter.enforceDtend)
            {

              /*
               * write a DTEND computed from DTSTART and the duration
               */
              Time dtend = new ICalTime(start.timezone);
              // With enforced DTEND, the end is start plus duration in the start's timezone. For
              // an allday start the result is cut to midnight UTC; for example a one-day duration
              // from an allday start gives the next day at 00:00 UTC.
              dtend.set(dur.addTo(start.toMillis(false)));

              if (start.allDay)
              {
                dtend.switchTimezone("UTC");
                dtend.allDay = true;
                dtend.hour = 0;
                dtend.second = 0;
                dtend.minute = 0;
              }
              else if (useUtc)
              {
                dtend.switchTimezone("UTC");
              }
              Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + dtend.format2445());
              event.addProperty(VEvent.createDateTimeEntity("", "DTEND", dtend));

            }
            else
            {
              String isostring = dur.toString();
              Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + isostring);
              event.addProperty(VEvent.createTextEntity("", "DURATION", isostring));
            }

          }
          catch (ParseException e)
          {
            // A malformed duration is only printed, so the event is written with neither DURATION
            // nor DTEND.
            e.printStackTrace();
          }
        }
        else if (end != null)
        {
          // Without a duration entry, the end entry becomes DTEND; if neither exists, the event
          // gets no end.
          if (useUtc)
          {
            end.switchTimezone("UTC");
          }
          event.addProperty(VEvent.createDateTimeEntity("", "DTEND", end));
        }

        // LAST-MODIFIED and DTSTAMP share one UTC now value.
        Time now = new ICalTime("UTC");
        now.setToNow();
        event.replaceProperty(VEvent.createDateTimeEntity("", "LAST-MODIFIED", now));
        event.replaceProperty(VEvent.createDateTimeEntity("", "DTSTAMP", now));

        // The organizer is written only when it changed or is missing, and only if hasOtherAttendee
        // returns true for it.
        if (CalDavSyncAdapter.syncAttendees && (needsUpdateOrganizer || event.getPropertiesNamed("ORGANIZER").size() == 0))
        {

          // ORGANIZER is written only if hasOtherAttendee finds a live attendee besides the
          // organizer. A value with an at sign gets the mailto prefix; other values are written as
          // they are.
          if (hasOtherAttendee(organizer))
          {
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: " + "mailto:" + (organizer.contains("@") ? "mailto:" + organizer : organizer));
            VCalendarEntity property = VEvent.createTextEntity("", "ORGANIZER", organizer.contains("@") ? "mailto:" + organizer : organizer);
            event.replaceProperty(property);
            if (CalDavSyncAdapter.enforceDtend && organizer.contains("@"))
            {
              // With enforced DTEND an address also goes into the EMAIL parameter, which loadEvent
              // prefers over the property value.
              property.setParameter("EMAIL", organizer);
            }
          }
          else if (CalDavSyncAdapter.syncAttendees && event.getPropertiesNamed("ATTENDEE").size() == 1 && !hasOtherAttendee(organizer))
          {
            // a single ATTENDEE without an organizer is removed
            event.removeProperties("ATTENDEE");
          }
        }
        else if (CalDavSyncAdapter.syncAttendees && event.getPropertiesNamed("ATTENDEE").size() == 1 && !hasOtherAttendee(organizer))
        {
          // a single ATTENDEE without an organizer is removed
          event.removeProperties("ATTENDEE");
        }

        // New events with a null id get CREATED. Existing ones get SEQUENCE raised by one unless
        // DTEND is enforced: 4 becomes 5, and a missing or unparseable SEQUENCE is written as 1.
        if (eventId == null)
        {
          event.replaceProperty(VEvent.createDateTimeEntity("", "CREATED", now));
        }
        else
        {

          int sequence = 0;
          ContentLineHolder prop = event.getFirstProperty("SEQUENCE");
          if (prop != null)
          {
            try
            {
              sequence = Integer.parseInt(((TextEntity) prop).getValue());
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          if (!CalDavSyncAdapter.enforceDtend)
          {
            event.replaceProperty(VEvent.createTextEntity("", "SEQUENCE", Integer.toString(sequence + 1)));
          }
        }

        // Exceptions have their recurrence id written in UTC.
        if (isMatched())
        {
          if (recurrenceId != null)
          {
            if (!recurrenceId.timezone.equals("UTC"))
            {
              recurrenceId.switchTimezone("UTC");
            }
            event.replaceProperty(VEvent.createDateTimeEntity("", "RECURRENCE-ID", recurrenceId));
            /*
             * the epoch marker of a cancelled single event is not written
             */
            if (Time.compare(recurrenceId, utcEpoch) == 0)
            {
              event.removeProperties("RECURRENCE-ID");
            }
          }

        }

        // State 6 makes this commit return true and keeps isEmpty from releasing the event.
        state = 6;
      }
    }

    // dirty is cleared on every path, so a second commit without new changes writes nothing,
    // though it still returns true while state is 6.
    boolean ret = dirty;
    dirty = false;
    return (ret || (state == 6));
  }


  /*
   * Adds a sync entry for every child of the given criterion.
   */
  @Override
  public void addChild(Criterion criterion) throws Exception
  {
    // Every child becomes an entry through prepend; children of an unknown type are dropped,
    // because prepend adds nothing for them. dirty is set even when there are no children.
    if (criterion instanceof TextCriterion)
    {
      dirty = true;

      for (Criterion c : ((NodeContainer) criterion).getChildren())
      {
        prepend(c);
      }

    }
    else
    {
      throw new IOException("incompatible syncclass");
    }
  }


  /**
   * Returns the etag, not the selection; intersects compares it with the other criterion's key.
   */
  @Override
  public String getKey()
  {
    return etag;
  }


  /**
   * Loads the event first through isMatched. An exception yields the id, "@" and its recurrence id
   * in milliseconds, such as "abc@5000"; a master event yields just its id.
   */
  @Override
  public String toSelection() throws Exception
  {
    if (isMatched())
    {
      return eventId + "@" + recurrenceId.toMillis(false);
    }

    return eventId;

  }


  @Override
  public boolean includes(Criterion criterion) throws Exception
  {
    // Two criteria are treated as the same event when the other is a text criterion and both
    // produce equal selection strings.
    if (isCompatible(criterion) && TextUtils.equals(toSelection(), criterion.toSelection()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  @Override
  public boolean intersects(Criterion criterion) throws Exception
  {
    // Only criteria of status 1 with the same selection and etag intersect.
    if (criterion.getStatus() == 1 && includes(criterion) && TextUtils.equals(etag, ((TextCriterion) criterion).getKey()))
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Only flags that are subsets of 1 pass: 0 and 1 give true, while 2 or 3 give false.
   */
  @Override
  public boolean hasFlag(int flag)
  {
    if ((1 & flag) == flag)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  @Override
  public void put(String key, String value) throws Exception
  {
  }


  /**
   * The removal happens on the next commit. Setting dirty keeps isEmpty from releasing the event
   * before then.
   */
  public void markDeleted()
  {
    pendingRemoval = true;
    dirty = true;
  }


  @Override
  public String lookup(String key)
  {
    return null;
  }


  /**
   * Returns whether neither this event nor any of its entries has pending changes. In that case the references to the event and the calendar are released.
   */
  @Override
  public boolean isEmpty()
  {
    // State 6, a pending removal or pending changes keep the event, and every entry must also
    // report empty. After the release, loadEvent returns at once.
    boolean empty = !pendingRemoval && !dirty && state != 6;
    for (Criterion cx : (List<Criterion>) properties)
    {
      empty &= cx.isEmpty();
    }

    if (empty)
    {
      this.event = null;
      this.calendar = null;
    }

    return empty;
  }


  /*
   * true if the event is a recurrence exception.
   */
  @Override
  public boolean isMatched() throws Exception
  {
    // Loads the event first, since the recurrence id is only known after parsing.
    loadEvent();
    if (recurrenceId != null)
    {
      return true;
    }
    return false;
  }


  @SuppressWarnings("boxing")
  @Override
  public Criterion prepend(Criterion criterion) throws Exception
  {
    // The branches are tried in order, so an IntCriterion becomes an alarm and a ProfileCriterion
    // an attendee before the boolean, time, string, list and number cases. An unmatched criterion
    // adds nothing and returns null, and every match marks the adapter dirty.
    if (criterion instanceof IntCriterion)
    {
      SyncAlarm alarm = new SyncAlarm(criterion, event);
      properties.add(alarm);
      dirty = true;
      return alarm;
    }
    else if (criterion instanceof ProfileCriterion)
    {
      SyncAttendee attendee = new SyncAttendee(criterion, event);
      properties.add(attendee);
      attendees.add(attendee); // caching
      dirty = true;
      return attendee;
    }
    else if (criterion instanceof BooleanCriterion)
    {
      BoolValueEntry value = new BoolValueEntry(criterion);
      properties.add(value);
      dirty = true;
      return value;
    }
    else if (criterion instanceof TimeCriterion)
    {
      TimeSyncEntry value = new TimeSyncEntry(criterion);
      properties.add(value);
      dirty = true;
      return value;

    }
    else if (criterion instanceof StringCriterion)
    {
      StringSyncEntry value = new StringSyncEntry(criterion);
      properties.add(value);
      dirty = true;
      return value;
    }
    else if (criterion instanceof ListCriterion)
    {
      ListSyncEntry value = new ListSyncEntry(criterion);
      properties.add(value);
      dirty = true;
      return value;
    }
    else if (criterion instanceof NumberCriterion)
    {
      IntSyncEntry value = new IntSyncEntry(criterion);
      properties.add(value);
      dirty = true;
      return value;
    }
    return null;
  }


  @Override
  public Criterion[] getChildren() throws Exception
  {
    // Loading first makes the parsed entries part of the result; the array is a snapshot of the
    // list.
    loadEvent();

    return (Criterion[]) properties.toArray(new Criterion[properties.size()]);
  }


  @Override
  public Criterion insert(Criterion criterion) throws Exception
  {
    // Returns the first entry that includes the criterion, or null, without adding anything.
    for (Criterion i : (List<Criterion>) properties)
    {
      if (i.includes(criterion))
      {
        return i;
      }
    }

    return null;
  }


  @Override
  public String getLabel()
  {
    // Gives the same text as toSelection, but prints load errors and then returns the plain id.
    try
    {
      if (isMatched())
      {
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + eventId + "@" + recurrenceId.toMillis(false));
        return eventId + "@" + recurrenceId.toMillis(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return eventId;
  }


  /**
   * 5 has bits 1 and 4, so 0, 1, 4 and 5 pass while 2, 3 or 6 fail.
   */
  @Override
  public boolean hasFeatures(int flag)
  {
    if ((5 & flag) == flag)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  @Override
  public void removeChild(Criterion criterion) throws Exception
  {
    // Other entries leave the list at once, so commit no longer writes their property. A removed
    // attendee also leaves the cache at once, so hasOtherAttendee ignores it.
    if (properties.contains(criterion))
    {
      if (criterion instanceof SyncAlarm)
      {
        // alarms and attendees are only marked, they are removed from the event on commit
        ((SyncAlarm) criterion).markForRemoval();
      }
      else if (criterion instanceof SyncAttendee)
      {
        ((SyncAttendee) criterion).markForRemoval();
        attendees.remove(criterion); // caching
      }
      else
      {
        properties.remove(criterion);
      }
    }
    // dirty is set for any non-null argument, even one that is not in the list.
    dirty |= (criterion != null);
  }


  @Override
  public String getSummary()
  {
    return eventId;
  }


  /**
   * Turns the recurrence id into an allday date in UTC.
   */
  public void fixRecurrenceId()
  {
    // IS_ORIG_ALLDAY is added as true whenever a recurrence id exists.
    if (recurrenceId != null)
    {
      Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  " + recurrenceId.timezone);
      addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);

      // A timed id in another zone keeps its local date: the fields are read before clear resets
      // the Time to UTC. For example 23:30 local on day 10 becomes day 10, allday in UTC.
      if ((!recurrenceId.allDay) && (recurrenceId.timezone != null) && !recurrenceId.timezone.equals("UTC"))
      {
        int month = recurrenceId.month;
        int monthDay = recurrenceId.monthDay;
        int year = recurrenceId.year;
        recurrenceId.clear("UTC");
        recurrenceId.set(monthDay, month, year);
        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
      }
      else
      {
        if ((!recurrenceId.allDay) && ((recurrenceId.hour != 0) || (recurrenceId.minute != 0) || (recurrenceId.second != 0)))
        {
          int month = recurrenceId.month;
          int monthDay = recurrenceId.monthDay;
          // For a timed id in UTC or without a zone, an hour after 12 moves to the next day, and
          // normalize rolls an overflow such as day 32 into the next month. 12:00 itself keeps its
          // date.
          if (recurrenceId.hour > 12)
          {
            ++monthDay;
          }
          int year = recurrenceId.year;
          recurrenceId.clear("UTC");
          recurrenceId.set(monthDay, month, year);
          recurrenceId.normalize(false);
          Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
        }
        else
        {
          // Midnight values are only flagged as allday and keep their timezone.
          recurrenceId.allDay = true;
        }
      }
    }
  }


  @Override
  public void flush()
  {
    // Only an adapter with no pending changes gets state 1; a dirty one keeps its state.
    if (dirty == false)
    {
      this.state = 1;
    }
  }


  @Override
  public void setUid(String uid) throws MimeDirException
  {
    // Without an event, as in a released adapter, the call changes neither the event nor the uid
    // field.
    if (event != null)
    {
      event.replaceProperty(VEvent.createTextEntity("", "UID", uid));
      this.uid = uid;
    }
  }


  @Override
  public String getTimezone()
  {
    /* the timezone property has to be set for timed events. */
    String tz = null;
    boolean allDay = false;

    // The last TIMEZONE entry wins, and any true IS_ALLDAY entry makes the result null, so allday
    // events report no timezone.
    for (Criterion entity : (List<Criterion>) properties)
    {
      if (entity instanceof StringSyncEntry)
      {
        StringSyncEntry tzVal = (StringSyncEntry) entity;

        if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(tzVal.key))
          tz = tzVal.value;
      }
      else if (entity instanceof BoolValueEntry)
      {
        BoolValueEntry bVal = (BoolValueEntry) entity;

        if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(bVal.key) && bVal.value)
          allDay = true;
      }
    }
    if (allDay)
      tz = null;

    return tz;
  }


  @Override
  public void addAll(List criteria) throws Exception
  {
  }


  /**
   * Returns true if some attendee that is not in state 4 and not marked for removal has a
   * description different from email. A null email gives false; an organizer-only list gives
   * false, while the organizer plus one other gives true.
   */
  private boolean hasOtherAttendee(String email)
  {
    for (SyncAttendee attendee : attendees)
    {
      if (attendee != null && attendee.getStatus() != 4 && !attendee.pendingRemoval)
      {
        if (email != null && !email.equals(attendee.getDescription()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The letter classes match the prefix in any case, and find in loadEvent takes everything after
   * the first match.
   */
  private static final Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
}
