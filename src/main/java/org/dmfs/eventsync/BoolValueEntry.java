package org.dmfs.eventsync;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.BooleanCriterion;

/**
 * A criterion that holds a key and a boolean value.
 */
public class BoolValueEntry implements BooleanCriterion
{
	public String key;
	public boolean value;
	/**
	 * Status 5 for entries built from key and value, 6 for entries copied from another
	 * criterion.
	 */
	int state = 5;
	public boolean changed = false;

	/**
	 * create an item from a key and value.
	 * 
	 * @param key
	 * @param value
	 */
	public BoolValueEntry(String key, boolean value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * Create an item from another criterion.
	 * 
	 * @param extend
	 * @throws Exception
	 */
	public BoolValueEntry(Criterion extend) throws Exception
	{
		// An incompatible criterion leaves key null and value false, and the status is still 6.
		this.addChild(extend);
		this.state = 6;
	}

	@Override
	public boolean isEnabled()
	{
		return this.value;
	}

	public boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof BooleanCriterion;
	}

	/**
	 * Take key and value from a compatible criterion.
	 */
	@Override
	public void addChild(Criterion extend) throws Exception
	{
		if (this.isCompatible(extend))
		{
			this.value = ((BooleanCriterion) extend).isEnabled();
			// The key becomes the other criterion's selection, so includes later matches that
			// criterion.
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
		// Always false, unlike the alarm and attendee entries, which answer true for flag 0.
		return false;
	}

	/**
	 * Check if the other criterion has the same key and value.
	 */
	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		return this.includes(criterion) && this.value == ((BooleanCriterion) criterion).isEnabled();
	}

	@Override
	public boolean isEmpty()
	{
		// An entry made from key and value stays empty until addChild copies from a compatible
		// criterion.
		return !this.changed;
	}

	@Override
	public boolean includes(Criterion wanted) throws Exception
	{
		// Needs a non-null key. An entry made from an incompatible criterion has none.
		return this.isCompatible(wanted) && this.key.equals(wanted.toSelection());
	}
}
