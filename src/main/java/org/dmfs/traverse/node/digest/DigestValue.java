/*
 * Node state holding a digest byte array that its factory replaces with XOR-combined hashes.
 */
package org.dmfs.traverse.node.digest;

import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;

public class DigestValue extends Node {
	private final DigestFactory factory;
	private byte[] digest;

	public DigestValue(DigestFactory factory, byte[] initialDigest)
	{
		this.factory = factory;
		this.digest = initialDigest;
	}

	@Override
	public NodeFactory getFactory() {
		return factory;
	}

	public byte[] getDigest()
	{
		// Returns a copy so callers cannot change the stored bytes; setDigest keeps the given
		// array itself.
		byte[] ret = new byte[digest.length];
		System.arraycopy(digest, 0, ret, 0, ret.length);
		return ret;
	}

	public void setDigest(byte[] newDigest)
	{
		digest = newDigest;
	}

	@Override
	public String toString()
	{
		return DigestUtils.toHex(digest);
	}

	@Override
	public void setValue(Object obj)
	{
		// Any value that is not a byte array throws ClassCastException.
		setDigest(((byte[]) obj));
	}
}
