package org.dmfs.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.traverse.NodeState;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.Visitor;

/**
 * A node factory that stores the prefixed value as a node.
 * 
 */
public abstract class AbstractPrefixHandler extends NodeFactory
{
	protected String prefix;


	/**
	 * Called once per visitor step; only the END state yields a value, DEFAULT and START just let
	 * matching go on.
	 */
	@Override
	protected boolean verifyNode(Node node, Visitor currentVisitor, CapturingMatcher match, int offset)
	{
		NodeState nodeState = currentVisitor.getState();

		if (nodeState == NodeState.END)
		{
			// the value matcher has finished, store its value and attach the node
			try
			{
				String nodeValue = extractValue(match);
				storeValue(node, nodeValue);
				currentVisitor.attach(node);
			}
			catch (UnsupportedEncodingException e)
			{
				// ignored, the node is not attached in this case
			}

			// The node is stored and attached before deciding whether to continue, so a failed
			// extraction still ends or continues the same way.
			return shouldContinue();
		}
		else if (nodeState == NodeState.DEFAULT || nodeState == NodeState.START)
		{
			// The visitor is still matching its prefix or value, so traversal goes on.
			return true;
		}
		else
		{
			// something went wrong
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + match);
		}
	}


	/**
	 * Result of verifyNode once the value is finished: true keeps traversing, false stops.
	 */
	protected abstract boolean shouldContinue();


	protected abstract String extractValue(CapturingMatcher finishedMatcher) throws UnsupportedEncodingException;


	protected abstract void storeValue(Node node, String value);

}
