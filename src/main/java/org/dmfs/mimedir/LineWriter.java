package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A helper class for writing lines, particularly the {@link ContentLine} and inheritors.
 *
 */
public final class LineWriter
{
	private final static byte[] CRLF = { 0x0D, 0x0A };

	/**
	 * CRLF followed by a space is a fold; a reader removes all three to join the lines again.
	 */
	private final static byte[] CRLF_FOLD = { 0x0D, 0x0A, 0x20 };
	private final OutputStream out;
	private final int lineLength;
	private boolean pendingFold = false;
	private int column = 0;


	public LineWriter(OutputStream out, int lineLength)
	{
		this.out = out;
		this.lineLength = lineLength;
	}


	public LineWriter write(String str) throws IOException
	{
		if (str == null || str.length() == 0)
		{
			// we are done
			return this;
		}
		int length = str.length();
		if (pendingFold && column != 0) // fold if we are not at the start of a line
		{
			out.write(CRLF_FOLD);
			// The leading fold space takes the first column, so the text starts at column 1.
			column = 1; // set the cursor to the folded position (first column)
		}
		// Lengths are counted in chars, but the UTF-8 bytes may be more for non-ASCII text, so
		// byte lines can be longer than lineLength.
		if (column + length > lineLength)
		{
			// we have to write across a folded line
			int pos = 0;
			int len = 0;
			while (true)
			{
				// Fills the current line up to lineLength; after a fold column is 1, so each
				// folded line holds lineLength-1 characters.
				int newPos = Math.min(pos + lineLength - column, length);
				// keep the two halves of a surrogate pair on the same line
				if (newPos < length && Character.isHighSurrogate(str.charAt(newPos - 1)))
				{
					newPos--;
				}
				len = newPos - pos;
				out.write(str.substring(pos, newPos).getBytes("UTF-8"));
				pos = newPos;
				if (pos >= length)
				{
					break;
				}

				out.write(CRLF_FOLD);
				column = 1;
			}

			column += len;
		}
		else
		{
			// we can write the whole string at once;
			out.write(str.getBytes("UTF-8"));
			column += length;
		}

		// A full line postpones the fold to the next write, so a line that ends exactly at the
		// limit gets no empty continuation line.
		pendingFold = column == lineLength;

		return this;
	}


	public LineWriter writeLine(String str) throws IOException
	{
		// write the string first
		write(str);
		// then write line break but ignore line length limit
		out.write(CRLF);
		// The CRLF is written directly, so a pendingFold set by a full line is ignored; the next
		// write starts at column 0 and does not fold.
		column = 0; // reset the column to the first position
		return this;

	}


	public LineWriter markPendingFold()
	{
		pendingFold = true;
		return this;
	}
}
