/*
 * Keeps a map from resource href to VCalendarAdapter for one WebCalSync client and acts as the
 * container of all remote calendar resources. getChildren fills the map from the client's indexed,
 * deleted and changed iterators, insert and prepend add single adapters, and commit commits every
 * mapped adapter. Because adapters are keyed by href, a later put for the same href replaces the
 * earlier adapter. addAll only hands non-empty hrefs to the client for preloading.
 */
package org.dmfs.calendar.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.logging.Logger;
import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.SetCriterion;
import org.dmfs.webcal.WebCalSync;

public class VCalendarSource implements NodeContainer
{

	private final WebCalSync client;
	/**
	 * Keys are hrefs, or the entity's toString when the new adapter has no href yet.
	 */
	private Map entities = new HashMap();
	private boolean changed = false;

	public VCalendarSource(WebCalSync adapter)
	{
		client = adapter;
	}

	@Override
	public Criterion prepend(Criterion entity) throws Exception
	{
		if (SetCriterion.class.isInstance(entity))
		{
			VCalendarAdapter adapter = new VCalendarAdapter(entity, client);
			String selector = adapter.toSelection();

			// An adapter built from a new calendar may have no href before upload, so falling back
			// to toString still stores it for commit.
			if (selector == null)
			{
				selector = entity.toString();
			}
			entities.put(selector, adapter);
			return adapter;
		}

		return null;
	}

	@Override
	public Criterion[] getChildren()
	{
		// Later puts overwrite earlier ones, so a key listed by several iterators keeps the
		// adapter from the last loop that lists it, the changed-resource loop.
		for (Iterator i = client.indexedResourceIterator(); i.hasNext();)
		{
			String key = (String) i.next();
			entities.put(key, new VCalendarAdapter(client, key, client.getResourceProperty(key), 3));
		}

		for (Iterator i = client.deletedResourceIterator(); i.hasNext();)
		{
			String key = (String) i.next();
			entities.put(key, new VCalendarAdapter(client, key, client.getResourceProperty(key), 5));
		}

		for (Iterator i = client.changedResourceIterator(); i.hasNext();)
		{
			String key = (String) i.next();
			entities.put(key, new VCalendarAdapter(client, key, client.getResourceProperty(key), 4));
		}

		return (Criterion[]) entities.values().toArray(new Criterion[0]);
	}

	@Override
	public void removeChild(Criterion child) throws Exception
	{
		// The cast requires a VCalendarAdapter; its own commit acts on the deletion mark.
		if (child != null)
		{
			((VCalendarAdapter) child).markDeleted();
			changed = true;
		}
	}

	@Override
	public boolean commit() throws Exception
	{
		boolean result = false;

		for (VCalendarAdapter adapter : (Collection<VCalendarAdapter>) entities.values())
		{
			// need to execute no matter what the result, there may be more changes
			// pending on the other record if result was true already
			result |= adapter.commit();
		}

		changed = false;

		return result;
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String getLabel()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}

	@Override
	public boolean hasFeatures(int flag)
	{
		// A flag is supported only when all its bits lie inside the mask for the client's current
		// mode. For example, with mask 0x12 a flag of 0x10 gives 0x10 and is accepted, while 0x01
		// gives 0 and is rejected. A flag of 0 is always accepted.
		if (client.isReset())
		{
			if ((0x12 & flag) == flag)
			{
				return true;
			}
		}
		else if (client.isFirstSync())
		{
			if ((0x21 & flag) == flag)
			{
				return true;
			}
		}
		else if ((0x11 & flag) == flag)
		{
			return true;
		}
		return false;
	}

	@Override
	public void put(String key, String value) throws Exception
	{

	}

	@Override
	public Criterion insert(Criterion child) throws Exception
	{

		// check if we should already have loaded a child element
		String name = child.toSelection();

		// An adapter already in the map is reused. Otherwise a new one with an empty etag is
		// stored, its state depending on whether the client is reset. An empty name returns null
		// and stores nothing.
		Criterion result = (Criterion) entities.get(name);
		if (result != null)
		{
			return result;
		}
		if (!TextUtils.isEmpty(name))
		{
			// now lazy virtually add it to the entities
			VCalendarAdapter adapter = new VCalendarAdapter(client, name, "", client.isReset() ? 1 : 4);
			entities.put(name, adapter);
			return adapter;
		}
		else
		{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addAll(List entries) throws Exception
	{
		// Only non-empty hrefs are collected, and the client is called only when at least one
		// exists.
		List href = new ArrayList();
		for (Criterion resource : (List<Criterion>) entries)
		{
			String label;
			if (!TextUtils.isEmpty(label = resource.toSelection()))
			{
				href.add(label);
			}
		}
		Logger.verbose("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + href.size() + " entities");
		if (href.size() > 0)
		{
			client.setChildResources(href);
		}
	}
}
