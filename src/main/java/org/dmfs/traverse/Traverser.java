/*
 * Scans an input stream once, splits it into tag ranges and collects a node state for each tag of
 * a range. traverse() turns every filter into an entry scanner and registers its current matcher
 * before the scan. During the scan, onMatch sends visitor matchers to visitNode and range matchers
 * to startScan. When a range starts, all matchers and node states are cleared and one visitor per
 * tag factory is registered. When it ends, the range is stored, its visitors are visited and
 * queued, every held node state is attached to it, and the entry scanners are re-armed.
 */
package org.dmfs.traverse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchException;
import org.dmfs.scan.MatchListener;
import org.dmfs.scan.StreamScanner;
import org.dmfs.traverse.node.Node;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.Visitor;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;

/**
 * Traverses a stream of bytes using scanners and collects the matched tag ranges and the states of their nodes.
 * 
 * 
 */
public class Traverser implements MatchListener
{

	/**
	 * Holds the matchers active during the scan; they are added and removed as ranges and visitors
	 * come and go.
	 */
	private final StreamScanner reader;

	/**
	 * Descriptors passed to addFilter; traverse turns each into one entry scanner.
	 */
	private final Set<TagRangeDescriptor> filters;
	/**
	 * Maps each matcher handed out by a range scanner back to that scanner; entries are added but
	 * never removed.
	 */
	private final Map<CapturingMatcher, TagRangeScanner> nodesByRef;
	/**
	 * Matchers of live visitors; removeNode drops them.
	 */
	private final Map<CapturingMatcher, Visitor> activeNodes;
	/**
	 * Node state per visitor, created on its first match and cleared when a new range starts.
	 */
	private final Map<Visitor, Node> nodeStates;
	/**
	 * Ranges in the order they ended.
	 */
	private final List<TagRange> results;
	/**
	 * Visitors created for the current range; collectChildren rebuilds it.
	 */
	private final Set<Visitor> branches;
	/**
	 * Latest node state created for each factory; a later range's state replaces an earlier one.
	 */
	private final Map<NodeFactory, Node> factoryStates;
	/**
	 * For each node state, every range it was attached to.
	 */
	private final Map<Node, List<TagRange>> stateRoots;

	private final Set<TagRangeScanner> entries;

	/**
	 * Visitors awaiting a match after a range ended; null when no range end is pending.
	 */
	private List<Visitor> queue;

	/**
	 * Range being built; created lazily on a range match and set back to null when it ends.
	 */
	private TagRange currentSection;


	public Traverser(InputStream input)
	{
		reader = new StreamScanner(input);
		filters = new HashSet<TagRangeDescriptor>();
		nodesByRef = new HashMap<CapturingMatcher, TagRangeScanner>();
		activeNodes = new HashMap<CapturingMatcher, Visitor>();
		results = new ArrayList<TagRange>();
		entries = new HashSet<TagRangeScanner>();
		nodeStates = new HashMap<Visitor, Node>();
		branches = new HashSet<Visitor>();
		factoryStates = new HashMap<NodeFactory, Node>();
		stateRoots = new HashMap<Node, List<TagRange>>();
	}


	public Traverser addFilter(TagRangeDescriptor filter)
	{
		filters.add(filter);
		return this;
	}


	/**
	 * Uses the iterator so entries can be removed while looping; the visitor's node state stays in
	 * nodeStates and is still attached when the range ends.
	 */
	public void removeNode(Visitor node)
	{
		for (Iterator<Map.Entry<CapturingMatcher, Visitor>> it = activeNodes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<CapturingMatcher, Visitor> e = it.next();
			if (node == e.getValue())
			{
				reader.removeMatcher(e.getKey());
				it.remove();
			}
		}
		branches.remove(node);
	}


	@Override
	public void onMatch(CapturingMatcher matcher) throws MatchException
	{
		// Matches that captured no bytes are ignored.
		if (matcher.getValue().length == 0)
			return;
		// Visitor matchers are checked before range matchers; a matcher known to neither is
		// rejected.
		if (activeNodes.get(matcher) != null)
		{
			visitNode(matcher);
		}
		else if (nodesByRef.get(matcher) != null)
		{
			try
			{
				startScan(matcher);
			}
			catch (MatchException ex)
			{
				System.err.println("A scanner exception occured.");
				ex.printStackTrace();
				// A failing range scan ends the scan; the error goes to the caller of traverse.
				throw ex;
			}
		}
		else
			throw new IllegalArgumentException("Unknown scanner: " + matcher);
	}


	/**
	 * Updates the matched visitor's node state through its factory, then settles the visitor
	 * against the queue.
	 */
	private void visitNode(CapturingMatcher matcher) throws MatchException
	{
		Visitor node = activeNodes.get(matcher);
		NodeFactory nodeType = node.getFactory();
		Node nodeState = nodeStates.get(node);
		// Lazy creation means a visitor that never matches adds no state to the range.
		if (nodeState == null)
		{
			nodeState = nodeType.createNode();
			nodeStates.put(node, nodeState);
			factoryStates.put(nodeType, nodeState);
		}

		/*
		 * Give the factory a chance to update node state.
		 */
		boolean valid = nodeType.verify(nodeState, node, matcher, reader.getOffset());

		// A rejected visitor loses its matchers but keeps the state already recorded.
		if (!valid)
		{
			/*
			 * If the verification failed remove the node.
			 */
			removeNode(node);
		}
		else
		{
			// If the visitor now owns a different matcher, the captured data moves to it and the
			// old one is retired, so the visitor keeps one active matcher.
			CapturingMatcher nodeScanner = node.getSource();
			if (!activeNodes.containsKey(nodeScanner) && matcher != nodeScanner)
			{
				/*
				 * Add matching node's scanner and remove the scanner that has been matched.
				 */
				activeNodes.put(nodeScanner, node);
				/*
				 * Hand the data of the matched scanner over to the new scanner.
				 */
				matcher.writeTo(nodeScanner);
				reader.addMatcher(nodeScanner);
				matcher.reset(); // Reinitialise scanner.
				reader.removeMatcher(matcher); // Remove the old scanner.
				activeNodes.remove(matcher);
			}
		}
		/*
		 * The node matched the current reader event, so remove it from the queue.
		 */
		if (queue != null && !queue.isEmpty())
		{
			// A single queue entry ends the queue: the queue is dropped and the matched visitor
			// removed.
			if (queue.size() == 1)
			{
				queue = null;
				removeNode(node);
			}
			else
			{
				// List.remove drops only the first occurrence, so a visitor queued twice stays:
				// [A, A, B] becomes [A, B] and A is visited again at the current offset.
				queue.remove(node);
				if (queue.contains(node))
				{
					node.visit(nodeStates.get(node), reader.getOffset(), this);
				}
				else
				{
					/*
					 * The node is no longer queued, so remove it.
					 */
					removeNode(node);
				}
			}
		}
	}


	/**
	 * Feeds a range scanner's match to its descriptor, which either starts the range body or
	 * closes currentSection.
	 */
	private void startScan(CapturingMatcher matcher) throws MatchException
	{
		TagRangeScanner scanner = nodesByRef.get(matcher);
		TagRangeDescriptor descriptor = scanner.getDescriptor();

		if (currentSection == null)
			currentSection = descriptor.createRange();

		int startPos = reader.getOffset();

		boolean good = descriptor.onScannerMatch(currentSection, scanner, matcher, startPos);

		if (!good)
		{
			reader.removeMatcher(matcher);
			results.add(currentSection);
			// The queue is copied before the visits, so a visitor that adds itself during visit
			// appears twice and visitNode handles it again.
			queue = new ArrayList<Visitor>(branches);
			for (Visitor branch : branches)
			{
				branch.visit(nodeStates.get(branch), startPos, this);
			}
			// Every node state still held, not just those of branches, is attached to the closed
			// range.
			for (Node tag : nodeStates.values())
			{
				currentSection.addTag(tag);
				if (stateRoots.get(tag) == null)
				{
					stateRoots.put(tag, new ArrayList<TagRange>());
				}
				stateRoots.get(tag).add(currentSection);
			}
			// Clearing it before processRules lets the next range match create a fresh range.
			currentSection = null;
			processRules(matcher);
		}
		else
		{
			// Every registered matcher, entry matchers included, is cleared, leaving only the
			// scanner's next matcher and the new visitors' matchers until the range ends.
			reader.clearMatchers();
			nodeStates.clear();
			queue = null;
			CapturingMatcher nextRef = scanner.nextScanner();
			// A matcher keeps its first owning scanner.
			if (!nodesByRef.containsKey(nextRef))
			{
				nodesByRef.put(nextRef, scanner);
			}
			reader.addMatcher(nextRef);
			collectChildren(scanner, matcher);
		}
	}


	/**
	 * Creates one visitor per factory in the descriptor's tags, copies argref's captured data into
	 * each visitor's matcher and registers the visitors as active and as branches.
	 */
	private void collectChildren(TagRangeScanner scanner, CapturingMatcher argref) throws MatchException
	{
		branches.clear();
		Set<Visitor> nodes = new HashSet<Visitor>();
		for (NodeFactory nt : (Set<NodeFactory>) scanner.getDescriptor().getTags())
		{
			nodes.add(nt.createVisitor(this));
		}
		for (Visitor node : nodes)
		{
			CapturingMatcher matcher = node.getSource();
			if (argref != null)
				argref.writeTo(matcher);
			reader.addMatcher(matcher);
			activeNodes.put(matcher, node);
			branches.add(node);
		}
	}


	/**
	 * One entry scanner per filter.
	 */
	private void collectRootRules()
	{
		for (TagRangeDescriptor rs : filters)
		{
			entries.add(rs.createScanner());
		}
	}


	private void processAll() throws MatchException
	{
		processRules(null);
	}


	/**
	 * With ref null, nodesByRef.get(null) yields null, so no scanner counts as found and each
	 * registers its current matcher; after a range ends, the owning scanner advances to its next
	 * matcher while the others reset, and ref's captured data is copied into each matcher.
	 */
	private void processRules(CapturingMatcher ref) throws MatchException
	{
		TagRangeScanner scanner = nodesByRef.get(ref);
		for (TagRangeScanner r : entries)
		{
			boolean isFound = r == scanner;

			CapturingMatcher startMatcher;
			if (isFound)
			{
				startMatcher = r.nextScanner();
			}
			else
			{
				startMatcher = r.getCurrentScanner();
			}

			reader.addMatcher(startMatcher);
			if (!nodesByRef.containsKey(startMatcher))
			{
				nodesByRef.put(startMatcher, r);
			}

			if (ref != null)
				ref.writeTo(startMatcher);
			if (!isFound)
				r.reset();
		}
	}


	/**
	 * Returns the live list, possibly null; visitors append to it during visit.
	 */
	public List<Visitor> getQueue()
	{
		return queue;
	}


	/**
	 * Entry scanners must exist and be armed before the scan; the result wraps the live
	 * collections in unmodifiable views.
	 */
	public TraversalResult traverse() throws MatchException, IOException
	{
		collectRootRules();
		processAll();
		reader.scan();
		return new TraversalResult(results, factoryStates, stateRoots);
	}

}
