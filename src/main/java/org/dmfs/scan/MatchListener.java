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
	 * @throws MatchException
	 *             to cancel the scan.
	 */
	public void onMatch(CapturingMatcher matcher) throws MatchException;
}
