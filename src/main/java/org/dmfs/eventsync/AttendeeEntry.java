package org.dmfs.eventsync;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.ProfileCriterion;

/**
 * An attendee of an event in the calendar provider, mapped like SyncAttendee: text is the name,
 * description the email, minimum the type (role) and maximum the status.
 */
public class AttendeeEntry implements ProfileCriterion
{
	/**
	 * row id of the attendee, -1 if it is not stored
	 */
	private long id = -1;

	private String name;

	private String email;

	/**
	 * role and status may be null when copied from a profile that has none.
	 */
	private Integer role;

	private Integer status;

	public boolean changed = false;

	public boolean removed = false;

	/**
	 * Status 5 for rows read from the provider, 6 for entries copied from another criterion.
	 */
	private int state = 5;

	/**
	 * Create an attendee from a row of the attendees table.
	 */
	public AttendeeEntry(Cursor cursor)
	{
		this.id = cursor.getLong(cursor.getColumnIndex(Attendees._ID));
		this.name = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_NAME));
		this.email = cursor.getString(cursor.getColumnIndex(Attendees.ATTENDEE_EMAIL));
		this.role = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_TYPE));
		this.status = cursor.getInt(cursor.getColumnIndex(Attendees.ATTENDEE_STATUS));
	}

	/**
	 * Create a new attendee from another criterion.
	 */
	public AttendeeEntry(Criterion attendee) throws Exception
	{
		addChild(attendee);
		this.state = 6;
	}

	public String getEmail()
	{
		return email;
	}

	public boolean isDeclined()
	{
		// The null check comes first, because unboxing a null status would throw.
		return status != null && status == Attendees.ATTENDEE_STATUS_DECLINED;
	}

	@Override
	public Integer getMinimum()
	{
		return role;
	}

	@Override
	public Integer getMaximum()
	{
		return status;
	}

	@Override
	public String getText()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return email;
	}

	@Override
	public Integer getDefault()
	{
		return 1;
	}

	@Override
	public void addChild(Criterion attendee) throws Exception
	{
		// A criterion that is not a ProfileCriterion leaves every field unchanged.
		if (attendee instanceof ProfileCriterion)
		{
			ProfileCriterion profile = (ProfileCriterion) attendee;
			this.name = profile.getText();
			this.email = profile.getDescription();
			this.role = profile.getMinimum();
			this.status = profile.getMaximum();
			this.changed = true;
		}
	}

	/**
	 * The same selection as SyncAttendee's, so that attendees pair by email.
	 */
	@Override
	public String toSelection()
	{
		// A null email concatenates as "null", so all attendees without an email share one
		// selection and pair with each other.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String lookup(String key)
	{
		return null;
	}

	@Override
	public int getStatus()
	{
		return state;
	}

	@Override
	public boolean hasFlag(int flag)
	{
		return flag == 0;
	}

	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		// includes confirms a ProfileCriterion before the cast.
		if (!includes(criterion))
		{
			return false;
		}
		ProfileCriterion other = (ProfileCriterion) criterion;
		// Name, role and status are compared null-safely. Two nulls count as equal.
		return TextUtils.equals(name, other.getText()) && (role == null ? other.getMinimum() == null : role.equals(other.getMinimum()))
			&& (status == null ? other.getMaximum() == null : status.equals(other.getMaximum()));
	}

	@Override
	public boolean isEmpty()
	{
		return !changed && !removed;
	}

	@Override
	public boolean includes(Criterion criterion) throws Exception
	{
		return criterion instanceof ProfileCriterion && toSelection().equals(criterion.toSelection());
	}

	public void markDeleted()
	{
		removed = true;
	}

	/**
	 * Write a removed or changed attendee to the attendee rows of its event.
	 * 
	 * @return whether anything was written.
	 */
	public boolean apply(AttendeeRow row)
	{
		if (!removed && !changed)
		{
			return false;
		}
		// A change is written as a delete plus an insert. Resetting id keeps a later call from
		// deleting the row again.
		if (id != -1)
		{
			row.delete(id);
			id = -1;
		}
		if (!removed)
		{
			ContentValues values = new ContentValues();
			values.put(Attendees.ATTENDEE_NAME, name);
			values.put(Attendees.ATTENDEE_EMAIL, email);
			// A null role or status is put as a null column value.
			values.put(Attendees.ATTENDEE_TYPE, role);
			values.put(Attendees.ATTENDEE_STATUS, status);
			row.insert(values);
		}
		changed = false;
		return true;
	}
}
