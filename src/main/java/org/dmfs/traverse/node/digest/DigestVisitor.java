/*
 * Visitor for a digest node that reads header values through an UnfoldedHeaderMatcher reporting to
 * the given listener.
 */
package org.dmfs.traverse.node.digest;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchException;
import org.dmfs.scan.MatchListener;
import org.dmfs.scan.UnfoldedHeaderMatcher;
import org.dmfs.traverse.NodeState;
import org.dmfs.traverse.Traverser;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.Visitor;

public class DigestVisitor extends Visitor {
	private final MatchListener listener;
	private final DigestFactory factory;
	private final UnfoldedHeaderMatcher cursor;

	public DigestVisitor(MatchListener listener, DigestFactory digestFactory) {
		this.listener = listener;
		this.factory = digestFactory;
		this.cursor = new UnfoldedHeaderMatcher(listener);
		// Every digest visitor begins in START.
		this.state = NodeState.START;
	}

	@Override
	public CapturingMatcher getSource() {
		return cursor;
	}

	@Override
	public NodeFactory getFactory() {
		return factory;
	}

	@Override
	protected void visitNode(Node nodeState, int position, Traverser traverser) throws MatchException {
		// Requeuing makes visitNode find this visitor twice and visit it again on its next match;
		// the queue is non-null here because the traverser sets it before visiting.
		if (cursor.isMatched())
			traverser.getQueue().add(this);
		else
			cursor.finish();
	}

	@Override
	public void attach(Node nodeState) {

	}
}
