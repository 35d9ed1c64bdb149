/*
 * Matches in two steps. getSource first hands out a case-insensitive matcher for the prefix, then
 * an unfolded-header matcher for the value that follows, moving state from DEFAULT to START to
 * END. attach then sets FINISHED. The owning PrefixHandler is the factory that stores the captured
 * text.
 */
package org.dmfs.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.CaseInsensitiveMatcher;
import org.dmfs.scan.MatchListener;
import org.dmfs.scan.UnfoldedHeaderMatcher;
import org.dmfs.traverse.NodeState;
import org.dmfs.traverse.Traverser;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.Visitor;

/**
 * A visitor that first matches the given prefix and then the (unfolded) value that follows it.
 * 
 */
public class PrefixedKeyScanner extends Visitor
{
	private final String prefix;
	private final CaseInsensitiveMatcher prefixScanner;
	private final UnfoldedHeaderMatcher valueScanner;
	private final String description;
	private final PrefixHandler handler;


	public PrefixedKeyScanner(String prefix, MatchListener matchListener, PrefixHandler handler) throws UnsupportedEncodingException
	{
		this.prefix = prefix;
		this.handler = handler;
		this.prefixScanner = new CaseInsensitiveMatcher(this.prefix, matchListener);
		this.valueScanner = new UnfoldedHeaderMatcher(matchListener);

		// DEFAULT makes the first getSource call return the prefix matcher.
		this.state = NodeState.DEFAULT;
		this.description = "PrefixedKeyScanner - prefix= " + this.prefix;
	}


	@Override
	public CapturingMatcher getSource()
	{
		if (this.state == NodeState.DEFAULT)
		{
			this.state = NodeState.START;
			return this.prefixScanner;
		}
		else if (this.state == NodeState.START)
		{
			this.state = NodeState.END;
			return this.valueScanner;
		}
		else
		{
			// Reached in END or FINISHED, so each matcher is handed out once per visitor.
			throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
		}
	}


	@Override
	protected void visitNode(Node currentNode, int offset, Traverser traverser)
	{
		if (this.state == NodeState.END)
		{
			try
			{
				// The value matcher is finished only after it has been handed out, and any
				// exception from finish is swallowed.
				this.valueScanner.finish();
			}
			catch (Exception e)
			{
				// nothing to do there
			}
		}
	}


	@Override
	public NodeFactory getFactory()
	{
		return handler;
	}


	@Override
	public void attach(Node node)
	{
		// FINISHED makes any later getSource call throw; the node passed in is not kept.
		this.state = NodeState.FINISHED;
	}


	@Override
	public String toString()
	{
		return description;
	}
}
