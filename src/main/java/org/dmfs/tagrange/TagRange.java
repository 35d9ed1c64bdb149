package org.dmfs.tagrange;

import java.util.Set;

import org.dmfs.traverse.node.Node;

/**
 * Represents ranges of tags.
 * Properties of a range are observable via the according getter methods. 
 */
public abstract class TagRange {
	/**
	 * Tag nodes collected inside this range.
	 */
	public abstract Set getTags();

	/**
	 * Offsets are -1 until set; the end offset is inclusive, as RangeInputStream reads through it.
	 */
	public abstract long getStartOffset();
	
	public abstract long getEndOffset();

	public abstract void addTag(Node tag);
	
}
