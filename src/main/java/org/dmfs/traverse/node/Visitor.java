package org.dmfs.traverse.node;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchException;
import org.dmfs.traverse.NodeState;
import org.dmfs.traverse.Traverser;

/**
 * Represents a node of the traversed resource.
 * 
 *
 */
public abstract class Visitor
{

	protected NodeState state;


	/**
	 * Called when a range closes; the traverser's queue is non-null at that moment.
	 */
	protected abstract void visitNode(Node nodeState, int position, Traverser traverser) throws MatchException;


	public abstract CapturingMatcher getSource();


	public abstract NodeFactory getFactory();


	/**
	 * Delegates to visitNode; subclasses override visitNode, not this method.
	 */
	public void visit(Node nodeState, int position, Traverser traverser) throws MatchException
	{
		visitNode(nodeState, position, traverser);
	}


	/**
	 * Attach the node to the <code>nodeState</code>.
	 * 
	 * @param nodeState
	 *            The state to attach to.
	 */
	public abstract void attach(Node nodeState);


	/**
	 * @return the state
	 */
	public NodeState getState()
	{
		return state;
	}

}
