package org.dmfs.scan;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a byte buffer which allocates memory in chunks. In opposite to the regular ByteBuffer the chunk buffer will never have to reallocate memory, because it
 * keeps a list of allocated chunks.
 */
public final class ChunkedBuffer
{
    // the chunks
    private final List chunks = new LinkedList();

    // how much space there is in each chunk
    private final int chunkSize;

    // how many bytes have been kept in the current chunk so far
    private int position = 0;

    // the current chunk
    private byte[] current;


    /**
     * Create a new chunked byte buffer with default capacity of 1KB.
     */
    public ChunkedBuffer()
    {
        this(1024);
    }


    /**
     * Create a new chunked byte buffer with a {@code capacity} per chunk.
     */
    public ChunkedBuffer(int capacity)
    {
        if (capacity <= 0)
        {
            throw new IllegalArgumentException("capacity must be greater than 0 (" + capacity + " <= 0)");
        }
        chunkSize = capacity;
        allocateChunk();
    }


    /**
     * Append a byte to the end of the buffer.
     * 
     * @param b
     *            a byte.
     * @return This object, for convenience.
     */
    public ChunkedBuffer append(byte b)
    {
        if (position == chunkSize)
        {
            allocateChunk();
        }
        current[position++] = b;
        return this;
    }


    /**
     * Chunks are never grown or copied; a full chunk stays in the list and a fresh one becomes
     * current, so earlier bytes keep their arrays.
     */
    private void allocateChunk()
    {
        current = new byte[chunkSize];
        chunks.add(current);
        position = 0;
    }


    /**
     * @return The contents of this buffer as a byte array.
     */
    public byte[] toByteArray()
    {
        byte[] result = new byte[size()];
        int offset = 0;
        for (Iterator iter = chunks.iterator(); iter.hasNext();)
        {
            byte[] next = (byte[]) iter.next();
            // Every chunk but the last is full, so only the last one is copied up to position.
            // With chunkSize 4 and 10 bytes, the copies take 4, 4 and 2 bytes.
            System.arraycopy(next, 0, result, offset, iter.hasNext() ? chunkSize : position);
            offset += chunkSize;
        }
        return result;
    }


    /**
     * Reset the current position of the buffer. Only the first chunk is kept for reuse, all other chunks are removed.
     */
    public void reset()
    {
        // The first chunk always exists because the constructor allocates it, so get(0) cannot
        // fail here.
        current = (byte[]) chunks.get(0);
        chunks.clear();
        chunks.add(current);
        position = 0;
    }


    /**
     * @return The size of this buffer.
     */
    public int size()
    {
        // Holds because only the last chunk is partly filled. With 3 chunks of 1024 and position
        // 5, the size is 2053.
        return (chunks.size() - 1) * chunkSize + position;
    }


    /**
     * Decodes with the platform default charset, and a single chunk is decoded in place without
     * copying.
     */
    public String toString()
    {
        if (chunks.size() == 1)
        {
            // Only valid while current is the sole chunk, which the size check above guarantees.
            return new String(current, 0, position);
        }
        else
        {
            return new String(toByteArray());
        }
    }


    /**
     * Retrieve a single byte at a specific position.
     * 
     * @param position
     *            The zero-based position of the byte.
     * @return The byte at the given position.
     */
    public byte byteAt(int position)
    {
        if (position < 0 || position >= size())
        {
            throw new IndexOutOfBoundsException();
        }

        // Every chunk before the last is full, so plain division finds the chunk. With chunkSize
        // 4, position 9 is chunk 2, offset 1.
        int chunk = position / chunkSize;
        int offset = position - chunk * chunkSize;

        byte[] bytes = (byte[]) chunks.get(chunk);
        return bytes[offset];
    }
}
