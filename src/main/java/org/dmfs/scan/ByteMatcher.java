package org.dmfs.scan;

/**
 * Base class for byte matchers.
 */
public abstract class ByteMatcher
{
	/**
	 * Returns true when this byte completes a match, which tells the scanner to notify capturing
	 * matchers that report isMatched().
	 */
	protected abstract boolean feed(byte toMatch) throws MatchException;

	/**
	 * Called once after the input stream is exhausted, before the final round of listener
	 * notifications.
	 */
	protected abstract void finish() throws MatchException;
}
