package org.dmfs.traverse.node;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchListener;

/**
 * Base class for node factories. The factory creates a matcher that is used to read values for the nodes using the
 * factory.
 * <p>
 * Nodes are created on their first use and the {@link #verifyNode(Node, Visitor, CapturingMatcher, int)} method is
 * called whenever the value of a node is changed.
 * <p>
 * Factories may accumulate certain properties when verifying node values. The accumulated states can then be
 * retrieved from {@link org.dmfs.traverse.TraversalResult#factoryStates}.
 *
 *
 */
public abstract class NodeFactory
{

	public abstract Visitor createVisitor(MatchListener matchListener);


	public abstract Node createNode();


	/**
	 * Subclass hook called by verify; returning false makes the traverser drop the visitor.
	 */
	protected abstract boolean verifyNode(Node node, Visitor visitor, CapturingMatcher scanner, int pos);


	/**
	 * Verify the node. This method should be called iff the value of the node has been updated.
	 * <p>
	 * This method may mutate the element state.
	 * <p>
	 * <b>Note:</b> it is up to the implementation whether mutations performed on verificationFailed are rolled back.
	 * 
	 * @param nodeState
	 *            The state of the node.
	 * @param visitor
	 *            The visitor of the node.
	 * @param scanner
	 *            The matcher used to read the value.
	 * @param endPosition
	 *            The position where the value ends.
	 * @return <code>true</code> if the element is in permitted state, <code>false</code> otherwise.
	 */
	public boolean verify(Node nodeState, Visitor visitor, CapturingMatcher scanner, int endPosition)
	{
		// Callers use verify, not verifyNode, so this wrapper is where common behaviour can be
		// added.
		return verifyNode(nodeState, visitor, scanner, endPosition);

	}

}
