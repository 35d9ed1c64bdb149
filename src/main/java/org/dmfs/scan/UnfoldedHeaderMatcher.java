package org.dmfs.scan;

import java.io.UnsupportedEncodingException;

/**
 * This matches a header field, unfolding lines that continue with whitespace.
 */
public final class UnfoldedHeaderMatcher extends CapturingMatcher
{

    /**
     * raw keeps every byte fed, including CR, LF and the byte that ended the field; text keeps
     * only the unfolded value without CR and LF.
     */
    private ChunkedBuffer raw;
    private ChunkedBuffer text;

    private final String charsetName;

    /**
     * Set after an LF. The next byte decides whether the header continues (space or tab) or a new
     * line begins.
     */
    private boolean afterNewline = false;

    /**
     * Set by finish() and cleared by the next byte fed. A match at the end of the stream holds no
     * byte of a next field.
     */
    private boolean finished = false;


    public UnfoldedHeaderMatcher(MatchListener listener)
    {
        this(listener, null, 160);
    }


    /**
     * @param listener
     *            A listener to receive callbacks on match events. A single matcher may receive multiple events in a row.
     * @param charsetName
     *            The charset name to use to create string values, or <code>null</code> to use the platform default charset.
     * @param capacity
     *            The capacity to use when creating the buffer.
     */
    public UnfoldedHeaderMatcher(MatchListener listener, String charsetName, int capacity)
    {
        super(listener);
        this.raw = new ChunkedBuffer(capacity);
        this.text = new ChunkedBuffer(capacity);
        this.charsetName = charsetName;
    }


    /**
     * {@inheritDoc}
     */
    protected boolean feed(byte toMatch)
    {
        // Every byte goes into raw, even the one that ends the field, so reset() and writeTo() can
        // find it as the last raw byte.
        raw.append(toMatch);
        finished = false;
        if (afterNewline)
        {
            afterNewline = false;
            // detect whitespace
            if (toMatch == ' ' || toMatch == '\t')
            {
                // A line starting with space or tab folds into the previous one. The whitespace
                // byte itself is not added to text.
                setMatched(false);
                return false;
            }
            else
            {
                // A non-whitespace byte after LF ends the header. That byte belongs to the next
                // line but is already held as the last byte of raw.
                setMatched(true);
                return true;
            }
        }
        else
        {
            // filter CR and LF
            switch (toMatch)
            {
                case '\r':
                    afterNewline = false;
                    break;
                case '\n':
                    afterNewline = true;
                    break;
                default:
                    afterNewline = false;
                    text.append(toMatch);
            }
            setMatched(false);
            return false;
        }
    }


    /**
     * @return The field value collected so far. If no value was collected yet, the value is empty. In any case (even without completed match) the current value is
     *         returned.
     * @throws UnsupportedEncodingException
     */
    public String getText() throws UnsupportedEncodingException
    {

        // A null charsetName means the platform default charset is used.
        if (charsetName == null)
        {
            return new String(text.toByteArray());
        }
        return new String(text.toByteArray(), charsetName);
    }


    /**
     * {@inheritDoc}
     */
    public byte[] getValue()
    {
        return raw.toByteArray();
    }


    /**
     * Reset this matcher to a state where a completely new value can be matched.
     */
    public void reset()
    {

        // Integer.MAX_VALUE is used as a sentinel because no byte value can equal it.
        int last = Integer.MAX_VALUE;
        if (isMatched() && !finished)
        {
            // When a match completed on a fed byte, the last raw byte is the first byte of the next
            // field and must not be lost.
            last = raw.byteAt(raw.size() - 1);
        }

        super.reset();
        raw.reset();
        text.reset();
        this.afterNewline = false;
        this.finished = false;

        if (last < Integer.MAX_VALUE)
        {
            // The carried-over byte is fed again after clearing, so the next field starts with it.
            feed((byte) last);
        }
    }


    /**
     * {@inheritDoc}
     */
    public void finish() throws MatchException
    {
        finished = true;
        setMatched(true);
    }


    /**
     * {@inheritDoc}
     */
    public void writeTo(CapturingMatcher target) throws MatchException
    {
        // Only the final raw byte is passed on; the folded header content stays in this matcher.
        int size = raw.size();
        if (size > 0)
        {
            // The last byte has not been consumed but must be put back into the stream of the current matcher.
            target.feed(raw.byteAt(size - 1));
        }
    }

}
