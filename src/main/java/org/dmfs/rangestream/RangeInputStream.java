package org.dmfs.rangestream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import org.dmfs.tagrange.TagRange;

/**
 * InputStream that consists of the data referred to by a list of ranges. All {@link #read()} operations access the
 * underlying file. So wrap this with {@link java.io.BufferedInputStream} to increase performance.
 */
public class RangeInputStream extends InputStream
{
	/**
	 * Null intro or outro means none; positions count bytes already returned.
	 */
	private byte[] intro = null;
	private byte[] outro = null;
	private int introPosition = 0;
	private int outroPosition = 0;
	private int rangePosition = 0;
	private Iterator rangeIterator;
	private TagRange currentRange;
	private RandomAccessFile file;

	public RangeInputStream(List ranges, RandomAccessFile file)
	{
		this.rangeIterator = ranges.iterator();
		// Fails on an empty list so currentRange starts non-null.
		if (rangeIterator.hasNext())
		{
			this.currentRange = (TagRange) rangeIterator.next();
		}
		else
		{
			throw new IllegalArgumentException("ranges must contain at least one range.");
		}
		this.file = file;
	}

	/**
	 * Resets the position, so a new intro is written from its first byte; returns this for
	 * chaining.
	 */
	public RangeInputStream setIntro(byte[] intro)
	{
		if (intro == null)
		{
			throw new NullPointerException("intro must not be null!");
		}
		this.intro = intro;
		this.introPosition = 0;
		return this;
	}

	public RangeInputStream setOutro(byte[] outro)
	{
		if (outro == null)
		{
			throw new NullPointerException("outro must not be null!");
		}
		this.outro = outro;
		this.outroPosition = 0;
		return this;
	}

	private static void checkBounds(byte[] b, int off, int len)
	{
		if (b == null)
		{
			throw new NullPointerException("buffer must not be null");
		}
		// Checked before the sign checks, so a negative off with small len can pass this test and
		// fail on the off check below.
		if (len > b.length - off)
		{
			throw new IndexOutOfBoundsException("len must not be larger than the size of the buffer");
		}
		if (len < 0)
		{
			throw new IndexOutOfBoundsException("len must not be negative");
		}
		if (off < 0)
		{
			throw new IndexOutOfBoundsException("the offset must not be negative");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		checkBounds(b, off, len);
		int read = 0;
		// Intro bytes come first, ahead of any file data.
		if (intro != null && introPosition < intro.length)
		{
			/*
			 * we have an intro and haven't written it completely
			 */
			if (intro.length - introPosition >= len)
			{
				/*
				 * the rest fits into the current buffer
				 */
				System.arraycopy(intro, introPosition, b, off, len);
				introPosition += len;
				return len;
			}
			else
			{
				// Example: intro of 10 with 4 written, len 8: copies 6, leaving len 2 at off + 6.
				System.arraycopy(intro, introPosition, b, off, intro.length - introPosition);
				read += intro.length - introPosition;
				introPosition = intro.length;
				len -= read;
				off += read;
			}
		}

		// Loops while the request reaches past the current range's inclusive end offset.
		while (currentRange != null && (currentRange.getStartOffset() + rangePosition + len) > currentRange.getEndOffset())
		{
			// +1 because the end offset is inclusive: start 10, end 19, position 0 gives 10 bytes.
			int toCopy = (int) (currentRange.getEndOffset() - currentRange.getStartOffset() - rangePosition) + 1;
			file.seek(currentRange.getStartOffset() + rangePosition);
			// The read count may be below toCopy; the iterator still advances to the next range. A
			// range ending past the end of the file counts as read up to there.
			int done = Math.max(file.read(b, off, toCopy), 0);
			rangePosition += done;
			off += done;
			len -= done;
			read += done;
			// The following range starts at its own start offset with position 0.
			if (rangeIterator.hasNext())
			{
				rangePosition = 0;
				currentRange = (TagRange) rangeIterator.next();
				file.seek(currentRange.getStartOffset());
			}
			else
			{
				currentRange = null;
			}
		}

		if (currentRange != null)
		{
			// The request fits within this range; seek again as the file position may have moved
			// since the last call.
			file.seek(currentRange.getStartOffset() + rangePosition);
			int done = file.read(b, off, len);
			// EOF in the file returns only the intro bytes already copied, or -1 if there are none.
			if (done == -1)
			{
				return read > 0 ? read : -1;
			}
			else
			{
				rangePosition += done;
				return read + done;
			}
		}

		/*
		 * there is no currentRange, must be the outro
		 */
		if (outro != null && outroPosition < outro.length)
		{
			/*
			 * we have an outro and haven't written it completely
			 */
			if (outro.length - outroPosition >= len)
			{
				/*
				 * the rest fits into the current buffer
				 */
				System.arraycopy(outro, outroPosition, b, off, len);
				outroPosition += len;
				read += len;
			}
			else
			{
				System.arraycopy(outro, outroPosition, b, off, outro.length - outroPosition);
				read += outro.length - (outroPosition);
				outroPosition += outro.length - outroPosition;
			}
		}

		// Returns -1 only when nothing at all was copied, marking end of stream.
		return read > 0 ? read : -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		// Delegates to the bulk read; the mask maps the signed byte to 0..255 so it is not
		// confused with -1.
		byte[] b = new byte[1];
		final int read = read(b, 0, 1);
		if (read == -1)
		{
			return -1;
		}
		else
		{
			return b[0] & 0xFF;
		}
	}

}
