/*
 * Holds the captured string for a prefix and points back to the PrefixHandler that made it;
 * toString returns that string, which stays null until setValue runs.
 */
package org.dmfs.prefix;

import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;

public class PrefixedValue extends Node
{
	protected PrefixHandler handler;
	protected String value;


	public PrefixedValue(PrefixHandler factory)
	{
		handler = factory;
	}


	public void setValue(String value)
	{
		this.value = value;
	}


	@Override
	public String toString()
	{
		return this.value;
	}


	@Override
	public NodeFactory getFactory()
	{
		return handler;
	}


	@Override
	public void setValue(Object object)
	{
		setValue((String) object);
	}
}
