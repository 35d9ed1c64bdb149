package org.dmfs.tagrange;

import java.util.Set;

import org.dmfs.scan.CapturingMatcher;

/**
 * Represents start-end markers, that are recognized. 
 * Also it's important to know, what tags are provided for this 
 * particular pair.
 * 
 */
public abstract class TagRangeDescriptor {

	/**
	 * Each range starts without offsets and fills them from scanner matches.
	 */
	public abstract TagRange createRange();
	
	/**
	 * creates a scanner to recognize the tagged range
	 * 
	 */
	public abstract TagRangeScanner createScanner();
	
	/**
	 * call if the according scanner finishes a match
	 */

	public abstract boolean onScannerMatch(TagRange range, TagRangeScanner scanner, CapturingMatcher matcher, long offset);
	
	/**
	 * the returned set of tags is unmodifiable!
	 */
	public abstract Set getTags();
	
	
}
