package org.dmfs.tagrange;

import org.dmfs.scan.CapturingMatcher;

/**
 * contains a set of scanners dedicated to recognize the tagged range.
 *
 */
public abstract class TagRangeScanner {

	/**
	 * Advances to and returns the next matcher; the order is up to the implementation.
	 */
	public abstract CapturingMatcher nextScanner();
	
	public abstract CapturingMatcher getCurrentScanner();
	
	public abstract TagRangeDescriptor getDescriptor();
	
	/**
	 * Restores the initial matcher state so the scanner can be reused for another range.
	 */
	public abstract void reset();
	
}
