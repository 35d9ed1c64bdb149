/*
 * Represents one iCalendar VALARM as an integer criterion, where the max value is the Android
 * reminder method and the min value is minutes before the event start. There are two ways to build
 * one: parse an existing VAlarm of a VEvent, or copy the two values from another IntCriterion,
 * which gives sync state 6. Matching compares the selection string, which joins both numbers.
 * updateAlarm writes the state back into the VEvent, either removing the component or rewriting
 * TRIGGER and ACTION, and then clears dirty and sets state 1. isEmpty drops the event and alarm
 * references once nothing is pending.
 */
package org.dmfs.calendar.sync;

import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.util.DecodeException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.EntityException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.ProfileException;
import org.dmfs.mimedir.exceptions.ValueException;
import org.dmfs.mimedir.icalendar.CalendarTime;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.IntCriterion;

import external.android.provider.Duration;

public class SyncAlarm implements IntCriterion
{
	/**
	 * Set by markForRemoval; updateAlarm checks it before anything else and resets it after
	 * removing the component.
	 */
	public boolean pendingRemoval = false;

	private VAlarm alarm;

	/**
	 * Value 6 is given to alarms built from a criterion, and it makes updateAlarm write them even
	 * when they are not dirty; updateAlarm sets 1 after a write.
	 */
	private int syncState;

	/**
	 * A Reminders method constant, or -1 for ACTION:NONE; exposed through getMaxValue.
	 */
	private int action;

	/**
	 * Minutes before the event start, positive when the alarm fires earlier than the start;
	 * exposed through getMinValue.
	 */
	private int triggerMinutes;

	private VEvent event;

	public boolean dirty = false;


	/**
	 * An unknown or missing ACTION leaves METHOD_DEFAULT, and a missing TRIGGER leaves 0 minutes.
	 */
	public SyncAlarm(VEvent event, VAlarm alarm, int syncState, long eventStartMillis, long eventEndMillis) throws ValueException, DecodeException, ParseException,
		IncompatibleSyncException
	{

		this.alarm = alarm;
		this.event = event;
		this.syncState = syncState;

		action = Reminders.METHOD_DEFAULT;

		// All entities are scanned in order, so if ACTION or TRIGGER appears more than once, the
		// last one wins.
		for (ContentLineHolder entity : (ArrayList<ContentLineHolder>) alarm.getAllEntities())
		{
			if ("ACTION".equalsIgnoreCase(entity.getName()))
			{
				String value = ((TextEntity) entity).getValue();
				if ("AUDIO".equalsIgnoreCase(value))
				{
					action = Reminders.METHOD_ALERT;
				}
				else if ("EMAIL".equalsIgnoreCase(value))
				{
					action = Reminders.METHOD_EMAIL;
				}
				else if ("DISPLAY".equalsIgnoreCase(value))
				{
					action = Reminders.METHOD_ALERT;
				}
				else if ("PROCEDURE".equalsIgnoreCase(value))
				{
					action = Reminders.METHOD_ALERT;
				}
				else if ("NONE".equalsIgnoreCase(value))
				{
					// -1 has no Reminders constant; updateAlarm writes it back as ACTION:NONE.
					action = -1;
				}
			}
			else if ("TRIGGER".equalsIgnoreCase(entity.getName()))
			{
				String trigger = new String(((TextEntity) entity).getValue());

				// A value containing "P" is taken as a relative duration; any other value is taken
				// as an absolute date-time.
				if (trigger.contains("P"))
				{
					Duration duration = new Duration();
					duration.parse(trigger);
					// The duration is negated, so a trigger 15 minutes before the start (-900000
					// ms) gives 15.
					triggerMinutes = (int) -(duration.getMillis() / 60000L);
				}
				else
				{
					// The absolute trigger is parsed with the device's current time zone as the
					// default.
					Time time = new CalendarTime(Time.getCurrentTimezone());
					time.parse(trigger);
					// An absolute trigger is turned into minutes before the event start, so a
					// trigger 30 minutes earlier gives 30.
					triggerMinutes = (int) ((eventStartMillis - time.toMillis(false)) / 60000);
				}
			}
		}

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + Integer.toString(triggerMinutes) + "   "
			+ Integer.toString(action));
	}


	/**
	 * Construct a property for insertion/synchronization into the remote provider
	 * 
	 * @param alarmCriterion
	 * @param event
	 * @throws Exception
	 */
	public SyncAlarm(Criterion alarmCriterion, VEvent event) throws Exception
	{
		// A non-IntCriterion is rejected with an IOException before any field is set.
		if (!isCompatible(alarmCriterion))
		{
			throw new java.io.IOException("incompatible syncClass");
		}
		// alarm stays null, so updateAlarm creates a new VALARM for this entry.
		syncState = 6;
		this.event = event;
		// Copies action and trigger minutes from the criterion.
		addChild(alarmCriterion);
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + Integer.toString(triggerMinutes) + "   "
			+ Integer.toString(action));
	}


	protected boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof IntCriterion;
	}


	@Override
	public String getKey()
	{
		// key not required
		return null;
	}


	@Override
	public int getMaxValue()
	{
		return action;
	}


	@Override
	public int getMinValue()
	{
		return triggerMinutes;
	}


	@Override
	public void addChild(Criterion criterion) throws Exception
	{
		// Unlike the constructor, an incompatible criterion is ignored silently and leaves both
		// values unchanged.
		if (!isCompatible(criterion))
		{
			return;
		}

		action = ((IntCriterion) criterion).getMaxValue();
		triggerMinutes = ((IntCriterion) criterion).getMinValue();

		return;
	}


	@Override
	public String lookup(String key)
	{
		// no keys needed
		return null;
	}


	@Override
	public String toSelection() throws Exception
	{
		// Both numbers are encoded, so action 1 with 15 minutes gives
		// "org.dmfs.sync.entities.calendar.SyncAlarm1x15"; includes compares these strings.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(action) + "x" + Integer.toString(triggerMinutes);
	}


	@Override
	public int getStatus()
	{
		return syncState;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// Only flag 0 is reported as set.
		if (0 == flag)
		{
			return true;
		}
		return false;
	}


	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		// includes runs first and short-circuits, so the cast is reached only for IntCriterion
		// instances.
		if (includes(criterion) && ((IntCriterion) criterion).getMaxValue() == action)
		{
			return true;
		}

		return false;
	}


	@Override
	public boolean isEmpty()
	{
		// Returning true also drops the references, so a later removal cannot reach the event.
		if (dirty || syncState == 6 || pendingRemoval)
		{
			return false;
		}
		else
		{
			alarm = null;
			event = null;
			return true;
		}
	}


	@Override
	public boolean includes(Criterion criterion) throws Exception
	{
		if (isCompatible(criterion) && toSelection().equals(criterion.toSelection()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public boolean updateAlarm() throws IllegalAccessException, InstantiationException, EntityException, ProfileException, ParameterException
	{

		// Removal takes precedence over dirty; it returns true and clears the flag even when there
		// was no component to remove.
		if (pendingRemoval)
		{
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + Integer.toString(triggerMinutes));
			if (event != null && alarm != null)
			{
				event.removeComponent(alarm);
			}
			pendingRemoval = false;
			return true;
		}

		// Only dirty or newly created alarms are written.
		if (!dirty && syncState != 6)
		{
			return false;
		}

		if (event == null)
		{
			return false;
		}

		// When the global removeZeroAlarms switch is on, an alarm at the start time is not written
		// and stays dirty.
		if (CalDavSyncAdapter.removeZeroAlarms)
		{
			if (triggerMinutes == 0)
			{
				return false;
			}
		}

		// Email and SMS alarms are never written back and stay dirty.
		if (action == Reminders.METHOD_EMAIL || action == Reminders.METHOD_SMS)
		{
			return false;
		}
		else
		{
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + Integer.toString(triggerMinutes));
			// A new VALARM is created and attached when none exists yet, as for alarms built from
			// a criterion.
			if (alarm == null)
			{
				alarm = (VAlarm) org.dmfs.mimedir.ProfileFactory.createProfileByName("VALARM", 29);
				event.addEntity(alarm);
			}

			// Every existing TRIGGER is removed, so only the one added below remains.
			for (ContentLineHolder line : (List<ContentLineHolder>) alarm.getEntities("TRIGGER"))
			{
				alarm.removeEntity(line);
			}

			Duration duration = new Duration();
			// The minutes are negated into milliseconds before the start, so 15 becomes -900000;
			// the long factor keeps the product from overflowing an int.
			duration.setMillis(triggerMinutes * 60L * -1000);
			TextEntity triggerTime = (TextEntity) VAlarm.createEntity("", "TRIGGER", duration.toString());
			triggerTime.setParameter("VALUE", "DURATION");
			alarm.addEntity(triggerTime);

			// Default and alert are both written as DISPLAY; any other action value leaves the
			// existing ACTION unchanged.
			switch (action)
			{
				case Reminders.METHOD_DEFAULT:
				case Reminders.METHOD_ALERT:
					alarm.replaceEntity(VAlarm.createEntity("", "ACTION", "DISPLAY"));
					break;
				// For NONE, ACTION, a TRIGGER with a fixed DATE-TIME value and an
				// X-APPLE-DEFAULT-ALARM flag are set through replaceEntity, after the duration
				// trigger above.
				case -1:
					alarm.replaceEntity(VAlarm.createEntity("", "ACTION", "NONE"));
					TextEntity dateTimeTrigger = (TextEntity) VAlarm.createEntity("", "TRIGGER", "19760401T005545Z");
					dateTimeTrigger.setParameter("VALUE", "DATE-TIME");
					alarm.replaceEntity(dateTimeTrigger);
					alarm.replaceEntity(VAlarm.createEntity("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
					break;
				default:
					break;
			}

			// A DESCRIPTION is added only when none exists, so an existing text is kept.
			if (alarm.getEntities("DESCRIPTION").size() == 0)
			{
				alarm.addEntity(VAlarm.createEntity("", "DESCRIPTION", "Default Event Notification"));
			}

			// A random alarm UID is generated once; later updates keep it because the entity then
			// exists.
			if (alarm.getEntities("X-WR-ALARMUID").size() == 0)
			{
				alarm.addEntity(VAlarm.createEntity("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
			}

		}
		// Reached only after a successful write.
		dirty = false;
		syncState = 1;
		return true;
	}


	/**
	 * Unlike the attendee version, this does not set dirty; updateAlarm still handles the removal
	 * because it tests pendingRemoval first.
	 */
	public void markForRemoval()
	{
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
		pendingRemoval = true;
	}
}
