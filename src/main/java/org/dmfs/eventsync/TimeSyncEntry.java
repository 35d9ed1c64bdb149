package org.dmfs.eventsync;

import android.text.format.Time;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.TimeCriterion;

/**
 * A criterion that holds a key and a time.
 */
public class TimeSyncEntry implements TimeCriterion
{
	public String key;
	public Time time;
	/**
	 * Status 5 for entries built from key and time, 6 for entries copied from another criterion.
	 */
	int state = 5;
	public boolean changed = false;

	/**
	 * create an item from a key and time.
	 * 
	 * @param key
	 * @param time
	 */
	public TimeSyncEntry(String key, Time time)
	{
		this.key = key;
		this.time = time;
	}

	/**
	 * Create an item from another criterion.
	 * 
	 * @param extend
	 * @throws Exception
	 */
	public TimeSyncEntry(Criterion extend) throws Exception
	{
		// An incompatible criterion leaves key null and changed false, so includes would then fail
		// on the null key.
		this.addChild(extend);
		this.state = 6;
	}

	/**
	 * get the time.
	 */
	@Override
	public Time getTime()
	{
		return this.time;
	}

	public boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof TimeCriterion;
	}

	/**
	 * Take key and time from a compatible criterion.
	 */
	@Override
	public void addChild(Criterion extend) throws Exception
	{
		if (this.isCompatible(extend))
		{
			// The Time reference is shared with the source criterion, not copied.
			this.time = ((TimeCriterion) extend).getTime();
			this.key = extend.toSelection();
			this.changed = true;
		}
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

	/**
	 * Return the key.
	 */
	@Override
	public String toSelection() throws Exception
	{
		return this.key;
	}

	@Override
	public int getStatus()
	{
		return this.state;
	}

	@Override
	public boolean hasFlag(int flag)
	{
		return false;
	}

	@Override
	public boolean intersects(Criterion other) throws Exception
	{
		if (this.includes(other))
		{
			// Two null times count as equal; otherwise Time.equals decides.
			if ((this.time == null && ((TimeCriterion) other).getTime() == null) || (this.time != null && this.time.equals(((TimeCriterion) other).getTime())))
				return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		// Empty means nothing has been copied in since construction.
		return !this.changed;
	}

	@Override
	public boolean includes(Criterion wanted) throws Exception
	{
		if (this.isCompatible(wanted))
		{
			// Keys are compared exactly and case-sensitively; a null own key throws.
			if (this.key.equals(wanted.toSelection()))
				return true;
		}
		return false;
	}
}
