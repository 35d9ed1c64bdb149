package org.dmfs.traverse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.tagrange.TagRange;

/**
 * Result of a Traverser.traverse() call.
 * @see Traverser#traverse
 * 
 *
 */
public class TraversalResult {
	
	/**
	 * List of the matched tag ranges.
	 */
	public final List<TagRange> nodes;
	
	/**
	 * Map of accumulated state objects.
	 */
	public final Map<NodeFactory, Node> factoryStates;
	
	/**
	 * The tag ranges each accumulated state has been added to.
	 */
	public final Map<Node, List<TagRange>> stateRoots;

	public TraversalResult(List<TagRange> nodes, Map<NodeFactory, Node> factoryStates, Map<Node, List<TagRange>> stateRoots)
	{
		// The wrappers are read-only views; the underlying collections are not copied.
		this.nodes = Collections.unmodifiableList(nodes);
		this.factoryStates = Collections.unmodifiableMap(factoryStates);
		this.stateRoots = Collections.unmodifiableMap(stateRoots);
	}

}
