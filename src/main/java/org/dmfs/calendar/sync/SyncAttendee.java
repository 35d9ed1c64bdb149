/*
 * Represents one iCalendar ATTENDEE property as a profile criterion: common name as text, email as
 * description, role as minimum, participation status as maximum and RSVP as default. It is either
 * parsed from an ATTENDEE line, with four static maps translating iCalendar parameter names to and
 * from Android Attendees constants, or copied from another ProfileCriterion with state 6 and
 * marked dirty. Identity is the email alone through toSelection, while intersects also compares
 * name, role and status. pushToEvent writes changes or a removal into the VEvent when attendee
 * syncing is enabled globally.
 */
package org.dmfs.calendar.sync;

import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.CalDavSyncAdapter;
import org.dmfs.util.DecodeException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.EntityException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.ProfileException;
import org.dmfs.mimedir.exceptions.ValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.ProfileCriterion;

public class SyncAttendee implements ProfileCriterion
{
	public boolean pendingRemoval = false;

	public boolean dirty = false;

	private String commonName;

	private String email;

	/**
	 * Defaults apply when ROLE or PARTSTAT is missing or has a value the code maps do not know.
	 */
	private Integer role = Attendees.TYPE_REQUIRED;

	private Integer participationStatus = Attendees.ATTENDEE_STATUS_INVITED;

	/**
	 * The parsing constructor always sets 1; the criterion constructor copies it.
	 */
	private Integer rsvp;

	private int syncState;

	private ContentLineHolder property;

	private VEvent event;

	/**
	 * Matches a mailto scheme in any letter case, and group 1 is the address; find() is not
	 * anchored to the start of the string.
	 */
	private static final Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Maps Android status codes to PARTSTAT names; ATTENDEE_STATUS_NONE maps to null, and
	 * pushToEvent then writes NEEDS-ACTION.
	 */
	private final static Map STATUS_NAMES = new HashMap();

	private final static Map ROLE_NAMES = new HashMap();
	static {
		STATUS_NAMES.put(Attendees.ATTENDEE_STATUS_ACCEPTED, "ACCEPTED");
		STATUS_NAMES.put(Attendees.ATTENDEE_STATUS_DECLINED, "DECLINED");
		STATUS_NAMES.put(Attendees.ATTENDEE_STATUS_INVITED, "NEEDS-ACTION");
		STATUS_NAMES.put(Attendees.ATTENDEE_STATUS_TENTATIVE, "TENTATIVE");
		STATUS_NAMES.put(Attendees.ATTENDEE_STATUS_NONE, null);

		// TYPE_NONE is written as REQ-PARTICIPANT, while ROLE_CODES reads NON-PARTICIPANT as
		// TYPE_NONE.
		ROLE_NAMES.put(Attendees.TYPE_NONE, "REQ-PARTICIPANT");
		ROLE_NAMES.put(Attendees.TYPE_OPTIONAL, "OPT-PARTICIPANT");
		ROLE_NAMES.put(Attendees.TYPE_REQUIRED, "REQ-PARTICIPANT");
	}

	/**
	 * This is the reverse lookup; any PARTSTAT or ROLE name not listed yields null, which the
	 * constructor replaces with a default.
	 */
	private final static Map STATUS_CODES = new HashMap();

	private final static Map ROLE_CODES = new HashMap();
	static {
		STATUS_CODES.put("ACCEPTED", Attendees.ATTENDEE_STATUS_ACCEPTED);
		STATUS_CODES.put("DECLINED", Attendees.ATTENDEE_STATUS_DECLINED);
		STATUS_CODES.put("NEEDS-ACTION", Attendees.ATTENDEE_STATUS_INVITED);
		STATUS_CODES.put("TENTATIVE", Attendees.ATTENDEE_STATUS_TENTATIVE);
		STATUS_CODES.put(null, Attendees.ATTENDEE_STATUS_NONE);

		ROLE_CODES.put("NON-PARTICIPANT", Attendees.TYPE_NONE);
		ROLE_CODES.put("OPT-PARTICIPANT", Attendees.TYPE_OPTIONAL);
		ROLE_CODES.put("REQ-PARTICIPANT", Attendees.TYPE_REQUIRED);
	}


	/**
	 * The email comes from the property value, a non-empty EMAIL parameter overrides it, and a
	 * mailto scheme is then stripped: "mailto:x@y" with no EMAIL gives "x@y".
	 */
	public SyncAttendee(VEvent event, ContentLineHolder property, int syncState) throws ValueException, DecodeException, ParseException
	{

		this.property = property;
		this.event = event;
		this.syncState = syncState;

		/* process required property email */
		email = ((TextEntity) property).getValue();
		try
		{
			String mail = ((TextEntity) property).getParameter("EMAIL");
			if (!TextUtils.isEmpty(mail))
			{
				email = mail;
			}
		}
		catch (ParameterException e)
		{
			// nothing to do, use attendee address as email
			e.printStackTrace();
		}

		Matcher mailtoMatch = MAILTO_PATTERN.matcher(email);
		if (mailtoMatch.find())
		{
			email = mailtoMatch.group(1);
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "stripped mailto scheme: " + email);
		}

		/* process CN, save as common name */
		try
		{
			commonName = ((TextEntity) property).getParameter("CN");
		}
		catch (ParameterException e)
		{
			// A failed CN lookup gives an empty name; a null return from getParameter leaves the
			// name null.
			commonName = "";
		}

		/* Process PARTSTAT, save as participation status */
		try
		{
			String status;
			if ((status = ((TextEntity) property).getParameter("PARTSTAT")) != null)
			{
				// Names are upper-cased before lookup, so "accepted" matches ACCEPTED.
				participationStatus = (Integer) STATUS_CODES.get(status.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (participationStatus == null)
		{
			participationStatus = Attendees.ATTENDEE_STATUS_INVITED;
		}

		/* Process ROLE, save as role. If it is unknown, use 1 */
		try
		{
			String role;
			if ((role = ((TextEntity) property).getParameter("ROLE")) != null)
			{
				this.role = (Integer) ROLE_CODES.get(role.toUpperCase());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (this.role == null)
		{
			this.role = Attendees.TYPE_REQUIRED;
		}

		// RSVP is always 1, whatever the property's RSVP parameter says.
		rsvp = 1;

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", property.toString());
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + commonName + "   " + email + "    " + participationStatus
			+ "   " + rsvp + "   " + role);
	}


	/**
	 * Construct a property for insertion/synchronization into the remote provider
	 * 
	 * @param attendeeCriterion
	 * @param event
	 * @throws Exception
	 */
	public SyncAttendee(Criterion attendeeCriterion, VEvent event) throws Exception
	{
		// A non-ProfileCriterion is rejected before any field is set.
		if (!isCompatible(attendeeCriterion))
		{
			throw new java.io.IOException("incompatible syncClass");
		}
		syncState = 6;
		this.event = event;
		// addChild also sets dirty, so pushToEvent writes a new ATTENDEE property.
		addChild(attendeeCriterion);
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee created: " + commonName + "   " + email + "    " + participationStatus
			+ "   " + rsvp + "   " + role);
	}


	protected boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof ProfileCriterion;
	}


	@Override
	public String getKey()
	{
		// key not required
		return null;
	}


	@Override
	public void addChild(Criterion criterion) throws Exception
	{
		if (!isCompatible(criterion))
		{
			return;
		}

		// The criterion's five values are copied in the getter mapping described for the fields.
		commonName = ((ProfileCriterion) criterion).getText();
		email = ((ProfileCriterion) criterion).getDescription();
		role = ((ProfileCriterion) criterion).getMinimum();
		participationStatus = ((ProfileCriterion) criterion).getMaximum();
		rsvp = ((ProfileCriterion) criterion).getDefault();

		dirty = true;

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
		// Only the email identifies an attendee, and the comparison is case-sensitive; "x@y" and
		// "X@y" do not match.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}


	@Override
	public int getStatus()
	{
		return syncState;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		if (0 == flag)
		{
			return true;
		}
		return false;
	}


	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		// Besides the same email, the common names must be equal, and role and status must each be
		// equal or both null; RSVP is not compared.
		if (includes(criterion)
			&& TextUtils.equals(((ProfileCriterion) criterion).getText(), commonName)
			&& ((role != null && role.equals(((ProfileCriterion) criterion).getMinimum())) || (role == null && ((ProfileCriterion) criterion).getMinimum() == null))
			&& ((participationStatus != null && participationStatus.equals(((ProfileCriterion) criterion).getMaximum())) || (participationStatus == null && ((ProfileCriterion) criterion)
				.getMaximum() == null)))
		{
			return true;
		}

		return false;
	}


	@Override
	public boolean isEmpty()
	{
		// Entries marked for removal are kept as well, because markForRemoval also sets dirty.
		if (dirty || syncState == 6)
		{
			return false;
		}
		else
		{
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "releasing unused resources");
			property = null;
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


	public boolean pushToEvent() throws IllegalAccessException, InstantiationException, EntityException, ProfileException,
		ParameterException
	{
		// With the global syncAttendees switch off, nothing is written and the flags stay as they
		// are.
		if (!CalDavSyncAdapter.syncAttendees)
		{
			return false;
		}

		// Removal needs dirty as well; afterwards dirty is cleared but pendingRemoval stays set.
		if (pendingRemoval && dirty)
		{
			Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "removing Attendee " + email);
			if (event != null && property != null)
			{
				event.removeEntity(property);
				property = null;
			}
			dirty = false;
			return true;
		}

		// Only dirty or newly created attendees are written.
		if (!dirty && syncState != 6)
		{
			return false;
		}

		if (event == null)
		{
			return false;
		}

		if (email == null)
		{
			return false;
		}

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "updating attendee " + email);
		if (property == null)
		{
			// An email that already has a mailto scheme is used as is, one containing "@" gets
			// "mailto:" prefixed ("x@y" becomes "mailto:x@y"), and any other value is used raw.
			property = VEvent.createEntity("", "ATTENDEE", MAILTO_PATTERN.matcher(email).find() ? email : (email.contains("@") ? "mailto:" + email : email));
			event.addEntity(property);
		}

		if (commonName != null && !TextUtils.equals(commonName, email)) // the condition prevents CN==e-mail
		{
			((VCalendarEntity) property).setParameter("CN", commonName);
		}
		// A status missing from STATUS_NAMES, or one mapped to null, is written as NEEDS-ACTION.
		if (participationStatus != null)
		{
			String status = (String) STATUS_NAMES.get(participationStatus);
			((VCalendarEntity) property).setParameter("PARTSTAT", status != null ? status : (String) STATUS_NAMES.get(Attendees.ATTENDEE_STATUS_INVITED));
		}
		if (role != null)
		{
			// The local variable shadows the field, which is why the lookup reads this.role; an
			// unmapped role falls back to REQ-PARTICIPANT.
			String role = (String) ROLE_NAMES.get(this.role);
			((VCalendarEntity) property).setParameter("ROLE", role != null ? role : (String) ROLE_NAMES.get(Attendees.TYPE_REQUIRED));
		}

		((VCalendarEntity) property).setParameter("RSVP", "TRUE");

		// Reached only after the parameters have been written.
		dirty = false;
		syncState = 1;

		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", property.toString());
		return true;
	}


	/**
	 * Setting dirty along with pendingRemoval both keeps isEmpty from releasing the entry and
	 * sends pushToEvent down its removal path.
	 */
	public void markForRemoval()
	{
		Logger.verbose("org.dmfs.sync.entities.calendar.SyncAttendee", "mark Attendee for removal");
		pendingRemoval = true;
		dirty = true;
	}


	/**
	 * Retrieve common name
	 */
	@Override
	public String getText()
	{
		return commonName;
	}


	/**
	 * Retrieve role
	 */
	@Override
	public Integer getMinimum()
	{
		return role;
	}


	/**
	 * Retrieve participation status
	 */
	@Override
	public Integer getMaximum()
	{
		return participationStatus;
	}


	/**
	 * Retrieve email
	 */
	@Override
	public String getDescription()
	{
		return email;
	}


	/**
	 * Retrieve RSVP value
	 */
	@Override
	public Integer getDefault()
	{
		return rsvp;
	}

}
