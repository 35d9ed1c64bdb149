package org.dmfs.eventsync;

import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.ListCriterion;

import java.util.List;

/**
 * A criterion that holds a key and a list of items.
 */
public class ListSyncEntry implements ListCriterion
{
	public String key;
	public List items;
	/**
	 * Status 5 for entries built from key and list, 6 for entries copied from another criterion.
	 */
	int state = 5;
	public boolean changed = false;

	/**
	 * create an item from a key and a list value.
	 * 
	 * @param key
	 * @param list
	 */
	public ListSyncEntry(String key, List list)
	{
		this.key = key;
		this.items = list;
	}

	/**
	 * Create an item from another criterion.
	 * 
	 * @param extend
	 * @throws Exception
	 */
	public ListSyncEntry(Criterion extend) throws Exception
	{
		// An incompatible criterion leaves key null and changed false, so includes would then fail
		// on the null key.
		this.addChild(extend);
		this.state = 6;
	}

	@Override
	public List getItems()
	{
		return this.items;
	}

	public boolean isCompatible(Criterion criterion)
	{
		return criterion instanceof ListCriterion;
	}

	/**
	 * Take key and items from a compatible criterion.
	 */
	@Override
	public void addChild(Criterion extend) throws Exception
	{
		if (this.isCompatible(extend))
		{
			// The list reference is shared with the source criterion, so changes to it show up
			// here.
			this.items = ((ListCriterion) extend).getItems();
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
			// Two null lists count as equal; otherwise List.equals compares the elements in order.
			if ((this.items == null && ((ListCriterion) other).getItems() == null)
					|| (this.items != null && this.items.equals(((ListCriterion) other).getItems())))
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
