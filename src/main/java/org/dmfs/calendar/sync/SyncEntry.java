/*
 * Base for one synchronized calendar entry, holding its uid, an all-day flag and a list of typed
 * key/value property entries that the add methods append to. Subclasses supply uid assignment,
 * exception matching, time zone lookup and flush.
 */
package org.dmfs.calendar.sync;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.eventsync.BoolValueEntry;
import org.dmfs.eventsync.IntSyncEntry;
import org.dmfs.eventsync.ListSyncEntry;
import org.dmfs.eventsync.StringSyncEntry;
import org.dmfs.eventsync.TimeSyncEntry;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.criteria.Criterion;

public abstract class SyncEntry implements Criterion, NodeContainer
{
	/**
	 * Each add method appends one typed entry, so a repeated key is kept as a separate entry in
	 * insertion order.
	 */
	final List properties = new ArrayList();
	public String uid;
	public boolean allDay;

	abstract public void setUid(String uid) throws MimeDirException;

	/**
	 * VCalendarAdapter treats false as the primary event and true as an exception to it.
	 */
	abstract public boolean isMatched() throws Exception;

	abstract public String getTimezone();

	abstract public void flush();

	public void addStringProperty(String key, String value)
	{
		properties.add(new StringSyncEntry(key, value));
	}

	public void addTimeProperty(String key, Time timeProperty)
	{
		properties.add(new TimeSyncEntry(key, timeProperty));
	}

	public void addListProperty(String key, List list)
	{
		properties.add(new ListSyncEntry(key, list));
	}

	public void addBooleanProperty(String key, boolean value)
	{
		properties.add(new BoolValueEntry(key, value));
	}

	public void addIntProperty(String key, int value)
	{
		properties.add(new IntSyncEntry(key, value));
	}

	/**
	 * From here on every method returns null or false or does nothing, so unless overridden an
	 * entry has no key, label, children or features, and its commit reports no change.
	 */
	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public void put(String key, String value) throws Exception
	{

	}

	@Override
	public boolean commit() throws Exception
	{
		return false;
	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public boolean hasFeatures(int flag)
	{
		return false;
	}

	@Override
	public void removeChild(Criterion child) throws Exception
	{

	}

	@Override
	public void addAll(List children) throws Exception
	{

	}

	@Override
	public Criterion prepend(Criterion child) throws Exception
	{
		return null;
	}

	@Override
	public Criterion[] getChildren() throws Exception
	{
		return null;
	}

	@Override
	public Criterion insert(Criterion child) throws Exception
	{
		return null;
	}
}
