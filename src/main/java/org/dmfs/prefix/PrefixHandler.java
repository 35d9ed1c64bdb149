/*
 * Builds the parts that capture the text after a fixed prefix. createVisitor gives a
 * PrefixedKeyScanner and createNode gives a PrefixedValue. Once the visitor reaches END, the
 * inherited verifyNode stores the unfolded header text on the node.
 */
package org.dmfs.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchListener;
import org.dmfs.scan.UnfoldedHeaderMatcher;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.Visitor;

public class PrefixHandler extends AbstractPrefixHandler
{

	public PrefixHandler(String prefix)
	{
		this.prefix = prefix;
	}


	@Override
	public Visitor createVisitor(MatchListener listener)
	{
		try
		{
			return new PrefixedKeyScanner(prefix, listener, this);
		}
		catch (UnsupportedEncodingException e)
		{
			// The constructor only stores the prefix, so a prefix that cannot be encoded shows up
			// here, as an unchecked exception, when the first visitor is built.
			throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
		}
	}


	@Override
	public Node createNode()
	{
		return new PrefixedValue(this);
	}


	@Override
	protected String extractValue(CapturingMatcher finishedMatcher) throws UnsupportedEncodingException
	{
		return ((UnfoldedHeaderMatcher) finishedMatcher).getText();
	}


	@Override
	protected void storeValue(Node node, String value)
	{
		node.setValue(value);
	}


	@Override
	protected boolean shouldContinue()
	{
		// Returning false makes verifyNode stop after the first value has been stored.
		return false;
	}
}
