package org.dmfs.scan;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * A case independent byte matcher. It's based on a Knuth-Morris-Pratt small word finite state machine algorithm, but is optimized to handle streams where you do
 * not have neither the size of your matched array nor of your haystack when running the algorithm.
 */
public class CaseInsensitiveMatcher extends CapturingMatcher
{
    /**
     * lowerBytes and upperBytes are compared index by index, so the upper and lower case forms
     * must encode to the same UTF-8 length.
     */
    private final byte[] lowerBytes;
    private final byte[] upperBytes;
    private final byte[] matchedBytes;

    /**
     * failure[i] is the index to fall back to after a mismatch following position i, or -1 to
     * restart from the beginning.
     */
    private final int[] failure;

    private int position = 0;
    private boolean matching = true;
    /**
     * When non-null, matching only turns on after this byte is seen, so a match can only begin
     * right after the target byte.
     */
    private final Integer targetByte;

    /**
     * A null value means reset() derives matching from whether a targetByte is set.
     */
    private Boolean initialMatching = null;

    private boolean emitValue = false;


    /**
     * Create a new matcher for a given search term.
     * 
     * @param searchTerm
     *            The {@link String} to match.
     * @param listener
     *            A {@link MatchListener} to receive call back when the match is complete.
     * @throws UnsupportedEncodingException
     *             if this system doesn't support utf-8.
     */
    public CaseInsensitiveMatcher(String searchTerm, MatchListener listener) throws UnsupportedEncodingException
    {
        this(searchTerm, listener, null);
    }


    /**
     * Create a new matcher for a given search term. The flag {@link #matching} is set to false until the next targetByte is hit.
     * 
     * @param searchTerm
     *            The {@link String} to match.
     * @param listener
     *            A {@link MatchListener} to receive call back when the match is complete.
     * @param targetByte
     *            The target byte that switches this matching to <code>true</code> if this one is hit for the first time. It will also reset this value to
     *            <code>false</code> when we start the reset process. If you don't want to set this value, just send <code>null</code>.
     * @throws UnsupportedEncodingException
     *             if this system doesn't support utf-8.
     */
    public CaseInsensitiveMatcher(String searchTerm, MatchListener listener, Integer targetByte) throws UnsupportedEncodingException
    {
        super(listener);
        this.upperBytes = searchTerm.toUpperCase(Locale.ENGLISH).getBytes("UTF-8");
        this.lowerBytes = searchTerm.toLowerCase(Locale.ENGLISH).getBytes("UTF-8");
        this.failure = computeFailure();
        this.matchedBytes = new byte[this.upperBytes.length];
        this.targetByte = targetByte;
        this.matching = targetByte == null;
    }


    /**
     * Create a new matcher for a given search term. The flag {@link #matching} is set to <code>initialMatching</code> until the next targetByte is hit.
     * 
     * @param searchTerm
     *            The {@link String} to match.
     * @param listener
     *            A {@link MatchListener} to receive call back when the match is complete.
     * @param targetByte
     *            The target byte that switches this matching to <code>true</code> if this one is hit for the first time. If you don't want to set this value, just
     *            send <code>null</code>.
     * @param initialMatching
     *            Set the matching flag at the beginning of a new match to this value. Same for all acts of resetting the matcher.
     * @throws UnsupportedEncodingException
     *             if this system doesn't support utf-8.
     */
    public CaseInsensitiveMatcher(String searchTerm, MatchListener listener, Integer targetByte, boolean initialMatching) throws UnsupportedEncodingException
    {
        this(searchTerm, listener, targetByte);
        this.initialMatching = initialMatching;
        this.matching = initialMatching;
    }


    /**
     * Set if this matcher should emit the {@link #matchedBytes} to a given {@link CapturingMatcher} or not by the moment we call
     * {@link #writeTo(CapturingMatcher)}. By default this option is disabled, so we have to enable it with this method.
     * 
     * @param value
     *            <code>true</code> if {@link #matchedBytes} should be emitted to a {@link CapturingMatcher}, <code>false</code> otherwise.
     */
    public void setEmitValue(boolean value)
    {
        this.emitValue = value;
    }


    /**
     * This method is used to compute the end of the matching string when we found a missing value.
     * 
     * @return the computed value to use for jumping back.
     */
    private int[] computeFailure()
    {
        // An empty search term gives a zero-length array, and failure[0] then throws.
        int[] failure = new int[upperBytes.length];
        failure[0] = -1;
        int startIndex = -1;
        for (int i = 1; i < failure.length; i++)
        {
            startIndex++;

            // On a mismatch this falls back along the failure chain to shorter candidates and
            // gives -1 only if none fits. For "aab" the failure array is {-1, 0, -1}.
            while (startIndex > 0 && upperBytes[i] != upperBytes[startIndex] && lowerBytes[i] != upperBytes[startIndex])
            {
                startIndex = failure[startIndex - 1] + 1;
            }
            if (upperBytes[i] == upperBytes[startIndex] || lowerBytes[i] == upperBytes[startIndex])
            {
                failure[i] = startIndex;
            }
            else
            {
                startIndex = -1;
                failure[i] = startIndex;
            }
        }
        return failure;
    }


    @Override
    protected boolean feed(byte toMatch)
    {
        // The byte may equal either case at this position. Bytes are signed, so non-ASCII UTF-8
        // bytes are compared exactly.
        if (matching && (upperBytes[position] == toMatch || lowerBytes[position] == toMatch))
        {
            matchedBytes[position] = toMatch;
            if (++position == upperBytes.length)
            {
                // Position wraps to 0 at once, so the next match starts fresh and overlapping
                // matches are not found.
                position = 0;
                setMatched(true);
                return true;
            }
        }
        else if (targetByte == null)
        {
            // This must be a loop because it's possible that a jump back will reset the matching and have a match. In that case, the position is also increased too.
            while (position > 0)
            {
                // This falls back along the failure chain until a shorter prefix accepts the byte
                // or position reaches 0.
                position = failure[position - 1] + 1;
                if (upperBytes[position] == toMatch || lowerBytes[position] == toMatch)
                {
                    // The byte matches at the position we jumped back to, so continue from the next one.
                    position++;
                    setMatched(false);
                    return false;
                }
            }
            position = 0;
        }
        else
        {
            // if this message matches the target, set the flag to true, else to false.
            matching = toMatch == targetByte.intValue();

            // reset the position that keeps track of all matches
            position = 0;
        }

        setMatched(false);
        return false;
    }


    @Override
    public byte[] getValue()
    {
        // A copy is returned, so later feeds cannot change what the caller holds.
        byte[] result = new byte[matchedBytes.length];
        System.arraycopy(matchedBytes, 0, result, 0, matchedBytes.length);
        return result;
    }


    @Override
    public void reset()
    {
        super.reset();
        this.position = 0;
        if (initialMatching != null)
        {
            matching = initialMatching;
        }
        else
        {
            // reset the matching to false if there is a target or true if there is no target.
            matching = targetByte == null;
        }
    }


    @Override
    protected void finish()
    {
        // Nothing to do at the end of the stream.
    }


    @Override
    public void writeTo(CapturingMatcher target) throws MatchException
    {
        // The matched bytes are only passed on to the target if emitting is enabled.
        if (emitValue)
        {
            for (int i = 0; i < matchedBytes.length; i++)
            {
                target.feed(matchedBytes[i]);
            }
        }
    }
}
