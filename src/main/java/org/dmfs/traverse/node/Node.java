/*
 * Abstract per-visitor state that factories create and ranges collect.
 */
package org.dmfs.traverse.node;

public abstract class Node
{

	public abstract void setValue(Object obj);


	@Override
	public abstract String toString();


	public abstract NodeFactory getFactory();

}
