package org.dmfs.eventsync;

import android.text.TextUtils;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.StringCriterion;

/**
 * A criterion that holds a key and a string value.
 */
public class StringSyncEntry implements StringCriterion
{
	public String key;
	public String value;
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
	public StringSyncEntry(String key, String value)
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
	public StringSyncEntry(Criterion extend) throws Exception
	{
		// An incompatible criterion leaves key null and changed false, so includes would then fail
		// on the null key.
		this.addChild(extend);
		this.state = 6;
	}

	@Override
	public String getTag()
	{
		return this.value;
	}

	public boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof StringCriterion;
	}

	/**
	 * Take key and value from a compatible criterion.
	 */
	@Override
	public void addChild(Criterion extend) throws Exception
	{
		if (this.isCompatible(extend))
		{
			// Copying marks the entry as changed, which makes isEmpty return false.
			this.value = ((StringCriterion) extend).getTag();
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

	/**
	 * Check if the other criterion has the same key and value.
	 */
	@Override
	public boolean intersects(Criterion criterion) throws Exception
	{
		if (this.includes(criterion))
		{
			// TextUtils.equals treats two null values as equal.
			if (TextUtils.equals(this.value, ((StringCriterion) criterion).getTag()))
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
