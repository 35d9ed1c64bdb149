package org.dmfs.scan;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Scan a given inputstream using one or more ByteMatchers.
 */
public class StreamScanner
{

    private final InputStream input;
    /**
     * savedLength and savedIndex let scan() resume inside the same buffer after a pause.
     */
    private int savedLength = -1;
    private int savedIndex = -1;
    private byte[] buffer;
    /**
     * Starts at -1 so the first byte read gets offset 0.
     */
    private int offset = -1;
    private boolean paused = false;

    private final Set matchers = new HashSet();
    /**
     * Changes made during scanning, for example from listeners, are picked up after the current
     * byte.
     */
    private boolean matchersChanged = false;


    /**
     * Create a new streamscanner with default buffer size.
     * 
     * @param input
     *            The input stream to read from.
     */
    public StreamScanner(InputStream input)
    {
        this(input, 10 * 1024);
    }


    /**
     * Create a new streamscanner with the given buffer size.
     * 
     * @param input
     *            The input stream to read from.
     * @param bufferSize
     *            The size of the read buffer.
     */
    public StreamScanner(InputStream input, int bufferSize)
    {
        this.input = input;
        this.buffer = new byte[bufferSize];
    }


    /**
     * Add a ByteMatcher to this stream scanner.
     * 
     * @param matcher
     *            The matcher to add.
     */
    public void addMatcher(ByteMatcher matcher)
    {
        matchers.add(matcher);
        this.matchersChanged = true;
    }


    /**
     * Remove a ByteMatcher from this stream scanner.
     * 
     * @param matcher
     *            The matcher to remove.
     */
    public void removeMatcher(ByteMatcher matcher)
    {
        matchers.remove(matcher);
        this.matchersChanged = true;
    }


    /**
     * Remove all ByteMatchers from this stream scanner.
     */
    public void clearMatchers()
    {
        // This empties the set.
        matchers.removeAll(matchers);
        this.matchersChanged = true;
    }


    /**
     * Start the scanner.
     * 
     * @return <code>true</code> if the stream has been read completely. <code>false</code> if the scanner was halted.
     * @throws MatchException
     * @throws IOException
     */
    public boolean scan() throws MatchException, IOException
    {
        int len = 0;
        byte[] buffer = this.buffer;
        Set matchers = this.matchers;
        // Working on a snapshot array keeps the set from being changed mid-iteration while
        // listeners add or remove matchers.
        ByteMatcher[] matchers_array = (ByteMatcher[]) matchers.toArray(new ByteMatcher[matchers.size()]);

        matchersChanged = false;

        // When resuming, the buffer still holds the old data. savedIndex points at the last byte
        // already handled, so scanning continues at the next one.
        if (paused)
        {
            len = this.savedLength;
            paused = false;
        }
        else
        {
            // Clearing savedIndex to -1 makes the inner loop start at index 0.
            len = input.read(buffer);
            this.savedIndex = -1;
        }

        // A read returning 0 also ends the scan, just as -1 at end of stream does.
        while (len > 0)
        {
            int j = this.savedIndex;
            while (++j < len)
            {
                this.offset++;
                byte b = buffer[j];

                boolean matched = false;

                for (int i = 0, l = matchers_array.length; i < l; ++i)
                {
                    // Every matcher is fed every byte, even after another one has matched, so all
                    // state machines stay in step.
                    matched |= matchers_array[i].feed(b);
                }

                if (matched)
                {
                    for (int i = 0, l = matchers_array.length; i < l; ++i)
                    {
                        ByteMatcher matcher = matchers_array[i];
                        if (matcher instanceof CapturingMatcher && ((CapturingMatcher) matcher).isMatched())
                        {
                            ((CapturingMatcher) matcher).notifyListener();
                        }
                    }
                }

                // Nothing in this class sets paused, so this branch depends on paused being set
                // elsewhere.
                if (paused)
                {
                    this.savedIndex = j;
                    this.savedLength = len;
                    return false;
                }

                if (matchersChanged)
                {
                    // The old array is reused only when its length still fits; toArray then fills
                    // it in place.
                    matchers_array = (ByteMatcher[]) matchers.toArray(matchers.size() == matchers_array.length ? matchers_array : new ByteMatcher[matchers.size()]);
                    matchersChanged = false;
                }
            }
            len = input.read(buffer);
            this.savedIndex = -1;
        }

        // All matchers finish before any is notified, so matches that end at end of stream are
        // reported too.
        for (int i = 0; i < matchers_array.length; ++i)
        {
            matchers_array[i].finish();
        }

        for (int i = 0, l = matchers_array.length; i < l; ++i)
        {
            ByteMatcher matcher = matchers_array[i];
            if (matcher instanceof CapturingMatcher && ((CapturingMatcher) matcher).isMatched())
            {
                ((CapturingMatcher) matcher).notifyListener();
            }
        }
        return true;
    }


    /**
     * Find the current position in the stream as count of bytes read so far.
     * 
     * @return The current position in the stream; zero-based.
     */
    public int getOffset()
    {
        return this.offset;
    }
}
