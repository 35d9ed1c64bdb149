/*
 * Holds a start-key matcher and an end-key matcher for one range and says which one should run.
 * State START selects the start matcher, END the end matcher, and nextScanner switches between
 * them. reset clears both matchers and goes back to START. Both matchers are case-insensitive and
 * share the same listener and targetByte.
 */
package org.dmfs.tagrange.simple;

import java.io.UnsupportedEncodingException;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.CaseInsensitiveMatcher;
import org.dmfs.scan.MatchListener;
import org.dmfs.traverse.NodeState;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;

public class SimpleTagRangeScanner extends TagRangeScanner {
	
	private final String startKey;
	
	private final String endKey;
	
	private NodeState state;
	
	private final SimpleTagRangeDescriptor descriptor;
	
	private final CaseInsensitiveMatcher startScanner;
	
	private final CaseInsensitiveMatcher endScanner;
	
	public SimpleTagRangeScanner (String startKey, String endKey, MatchListener listener, SimpleTagRangeDescriptor descriptor, Integer targetByte) 
	throws UnsupportedEncodingException {
		this.startKey = startKey;
		this.endKey = endKey;
		// Starting at START makes getCurrentScanner give the start matcher first, while the first
		// nextScanner call already moves to the end matcher.
		this.state = NodeState.START;
		this.descriptor = descriptor;
		this.startScanner = new CaseInsensitiveMatcher(startKey, listener, targetByte, true);
		// emit value on start scanner, which is important for scanner position correction:
		this.startScanner.setEmitValue(true);
		this.endScanner = new CaseInsensitiveMatcher(endKey, listener, targetByte, true);
	}
	
	@Override
	public CapturingMatcher nextScanner() {
		/*
		 * alternate between END and START
		 */
			if (state == NodeState.START){
				state = NodeState.END;
				// nextScanner switches state first and returns the matcher for the new state:
				// START leads to the end matcher, and any other state leads to the start matcher.
				return endScanner;
			} else {
				state = NodeState.START;
				return startScanner;
			}
	}
	
	@Override
	public CapturingMatcher getCurrentScanner() {
		if (state == NodeState.START){
			return startScanner;
		} else if (state == NodeState.END) {
			return endScanner;
		}
		throw new IllegalStateException("Invalid state in getCurrentScanner! State="+state);
	}
	
	@Override
	public TagRangeDescriptor getDescriptor(){
		return this.descriptor;
	}
	
	@Override
	public void reset() {
		// Both matchers are reset, so matching progress from an aborted range does not carry into
		// the next one.
		startScanner.reset();
		endScanner.reset();
		state = NodeState.START;
	}
		
	/**
	 * @return the startScanner of this TagRangeScanner
	 */
	public CapturingMatcher getStartScanner(){
		// SimpleTagRangeDescriptor.onScannerMatch compares against this instance to tell a start
		// match from an end match.
		return startScanner;
	}
	
	/**
	 * @return the endScanner of this TagRangeScanner
	 */
	public CapturingMatcher getEndScanner(){
		return endScanner;
	}
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("SimpleTagRangeScanner");
		b.append(" - startKey=").append(startKey);
		b.append(", endKey=").append(endKey);
		b.append(", state=").append(state);
		return b.toString();
	}
}
