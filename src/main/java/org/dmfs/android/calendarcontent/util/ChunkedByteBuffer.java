package org.dmfs.android.calendarcontent.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A byte buffer that grows in chunks as needed.
 * 
 */
public final class ChunkedByteBuffer
{
	/**
	 * Size of one byte buffer chunk.
	 */
	private final int chunkSize;
	/**
	 * List of filled/allocated byte buffer chunks.
	 */
	private final List chunks = new LinkedList();
	/**
	 * Current position in the current chunk.
	 */
	private int position = 0;
	/**
	 * Always the last element of chunks; position indexes into it.
	 */
	private byte[] currentChunk;


	/**
	 * Creates a new {@link ChunkedByteBuffer} with a chunk size of 1024.
	 */
	public ChunkedByteBuffer()
	{
		this(1024);
	}


	/**
	 * Constructs a new byte buffer with the given chunk size.
	 * 
	 * @param capacity
	 *            The size of each chunk of this byte buffer.
	 */
	public ChunkedByteBuffer(int capacity)
	{
		if (capacity <= 0)
		{
			throw new IllegalArgumentException("capacity must be greater than 0 (" + capacity + " <= 0)");
		}
		chunkSize = capacity;
		// One chunk always exists, so size() never sees an empty list.
		allocateChunk();
	}


	/**
	 * Append data from the given array to this buffer.
	 * 
	 * @param buffer
	 *            The array to copy from.
	 * @param offset
	 *            The position of the first byte to copy.
	 * @param length
	 *            The number of bytes to copy.
	 * 
	 * @return This {@link ChunkedByteBuffer}, for fluid calling.
	 */
	public ChunkedByteBuffer write(byte[] buffer, int offset, int length)
	{
		int capacity = chunkSize;
		int read = length;
		int pos = offset;
		do
		{
			// A new chunk is allocated only once the current one is full. A zero-length write on a
			// full chunk therefore adds an empty chunk, and size() stays correct.
			int remaining = capacity - position;
			if (remaining == 0)
			{
				allocateChunk();
				remaining = capacity;
			}
			// define size of the chunk
			int chunk = Math.min(read, remaining);

			// copy data from buffer to chunk
			System.arraycopy(buffer, pos, currentChunk, position, chunk);

			read -= chunk;
			position += chunk;
			pos += chunk;
		} while (read > 0);

		return this;

	}


	/**
	 * Allocate a new buffer chunk.
	 */
	private void allocateChunk()
	{
		currentChunk = new byte[chunkSize];
		chunks.add(currentChunk);
		position = 0;
	}


	/**
	 * @return A byte array containing the content of this {@link ChunkedByteBuffer}.
	 */
	public byte[] toByteArray()
	{
		byte[] array = new byte[size()];
		int pos = 0;

		for (Iterator chunk = chunks.iterator(); chunk.hasNext();)
		{
			byte[] current = (byte[]) chunk.next();

			// Every chunk but the last is full. With chunkSize 1024 and 2500 bytes written, there
			// are three chunks and the last holds 452.
			int count = chunk.hasNext() ? chunkSize : position;
			System.arraycopy(current, 0, array, pos, count);
			// Advancing by chunkSize is fine because only the last chunk is partial.
			pos += chunkSize;
		}

		return array;
	}


	/**
	 * @return The current size of the buffer in bytes.
	 */
	public int size()
	{
		// All chunks before the current one are full. Example: (3 - 1) * 1024 + 452 = 2500.
		return (chunks.size() - 1) * chunkSize + position;
	}


	@Override
	public String toString()
	{
		// With one chunk, the string is built without copying into a new array. Both paths use the
		// platform default charset.
		if (chunks.size() == 1)
		{
			return new String(currentChunk, 0, position);
		}
		else
		{
			return new String(toByteArray());
		}
	}
}
