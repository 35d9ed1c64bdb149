package org.dmfs.scan;

/**
 * Byte matcher that sends a callback to a {@link MatchListener} on match events. Capturing matchers reset themselves when the match has been found so they can be
 * used for multiple matches of potentially different length.
 * <p>
 * Note that some matchers may not be able to clearly detect the end of a match. In such a case they send {@link #notifyListener()} when the next byte is fed which
 * does not match anymore.
 */
public abstract class CapturingMatcher extends ByteMatcher
{

    private MatchListener listener;

    /**
     * Set by subclasses in feed() or finish(), and cleared by reset().
     */
    private boolean matched = false;


    /**
     * Create a new {@link CapturingMatcher} which uses the given listener to report match events.
     * 
     * @param listener
     *            The listener to notify on matches.
     */
    public CapturingMatcher(MatchListener listener)
    {
        super();
        this.listener = listener;
    }


    /**
     * Set the matched flag to a specific value.
     * 
     * @param flgMatched
     *            The new value of the matched flag.
     */
    protected final void setMatched(boolean flgMatched)
    {
        this.matched = flgMatched;
    }


    /**
     * Find out if this matchers is currently in a match.
     * 
     * @return <code>true</code> if this matcher is currently in a match.
     */
    public final boolean isMatched()
    {
        return matched;
    }


    /**
     * If the matchers is currently in a complete match it sends a callback to the match listener. After that the match is reset to find the next match in the
     * contents.
     */
    protected void notifyListener() throws MatchException
    {
        // Does nothing unless a match is complete.
        if (!matched)
        {
            // not in a match
            return;
        }
        // Without a listener, the matcher is not reset and stays in the matched state.
        if (listener != null)
        {
            listener.onMatch(this);
            // Reset happens after the callback so the listener can still read getValue() and
            // isMatched().
            reset();
        }
    }


    /**
     * Retrieve the matched part.
     * 
     * @return The matched part. The value is only valid if {@link #isMatched()} returns <code>true</code>.
     */
    public abstract byte[] getValue();


    /**
     * Reset this matcher to find the next match.
     */
    public void reset()
    {
        this.matched = false;
    }


    /**
     * Transfer the collected value to a target matcher.
     * 
     * @param target
     *            the target to write this matches value to.
     * @throws MatchException
     */
    public abstract void writeTo(CapturingMatcher target) throws MatchException;
}
