package org.dmfs.scan;

/**
 * Callback interface for match events. See {@link ByteMatcher} for details.
 */
public interface MatchListener
{
	/**
	 * Callback method for match events.
	 * 
	 * @param matcher
	 *            The matcher that matched.
	 */
	public void onMatch(CapturingMatcher matcher);
}
