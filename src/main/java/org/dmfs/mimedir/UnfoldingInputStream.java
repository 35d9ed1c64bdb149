package org.dmfs.mimedir;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This {@link java.io.InputStream} can be used to unfold lines according to RFC 2425.
 * 
 */
public class UnfoldingInputStream extends FilterInputStream
{
	/**
	 * The read buffer size.
	 */
	private final int bufferSize;

	/**
	 * A buffer for incoming data.
	 */
	private byte[] buffer;

	/**
	 * The position of the next byte to read from the buffer.
	 */
	private int bufferPos = 0;

	/**
	 * The end of the stuff in the buffer.
	 */
	private int bufferLimit = 0;

	/**
	 * A second buffer as buffer switch.
	 */
	private byte[] pendingBuffer = null;

	/**
	 * The limit of the pending buffer.
	 */
	private int pendingLength;

	/**
	 * If this is <code>true</code> a single LF followed by SPACE or HTAB is treated as line folding as well. If this is <code>false</code> only CRLF
	 * followed by SPACE or HTAB is unfolded.
	 */
	private final boolean lfFolding;


	/**
	 * Constructor using the default buffer size and <code>lfFolding</code> set to <code>false</code>.
	 * 
	 * @param inputstream
	 *            the {@link java.io.InputStream} to read from.
	 */
	public UnfoldingInputStream(InputStream inputstream)
	{
		// Default buffer of 8192 bytes, accepting only CRLF as a fold start.
		this(inputstream, 8192, false);
	}


	/**
	 * The full featured constructor.
	 * 
	 * @param inputstream
	 *            the {@link java.io.InputStream} to read from.
	 * 
	 * @param bufferSize
	 *            the size of the read buffer.
	 * 
	 * @param lfFolding
	 *            <code>true</code> if a single LF is also accepted as line wrap, <code>false</code> if only CRLF is.
	 */
	public UnfoldingInputStream(InputStream inputstream, int bufferSize, boolean lfFolding)
	{
		super(inputstream);
		this.bufferSize = bufferSize;
		// The buffer size is fixed here; pending buffers are allocated with the same size.
		buffer = new byte[bufferSize];
		this.lfFolding = lfFolding;
	}


	@Override
	public int read(byte[] buf, int offset, final int count) throws IOException
	{

		/*
		 * Bytes are copied one by one from the internal buffer, which is refilled whenever it runs empty. Line folds are removed while copying.
		 */
		int available;

		// Leftover bytes from a previous call are consumed first before reading more.
		if (bufferPos >= bufferLimit)
		{
			bufferLimit = available = fillBuffer();
			bufferPos = 0;
		}
		else
		{
			available = bufferLimit - bufferPos;
		}

		byte[] b = buffer;

		int filled = offset;

		// Fold state: 0 none, 1 after CR, 2 after CRLF, 3 after a lone LF that may start a fold.
		int ctrlstate = 0;
		byte current;

		while (available > 0)
		{
			for (; filled < offset + count && bufferPos < bufferLimit; ++filled)
			{
				/*
				 * Copy all bytes from the buffer to buf and ctrl-filter them:
				 * 
				 * The sequences CRLF SPACE | CRLF HTAB are removed completely.
				 * 
				 * If {@link lfFolding} is true the sequences LF SPACE | LF HTAB are removed as well, so CRLF LF SPACE | CRLF LF HTAB are reduced to a single
				 * CRLF.
				 */

				buf[filled] = current = b[bufferPos++];

				/*
				 * check for control chars: 0x0d = CR, 0x0a = LF, 0x09 = TAB, 0x20 = SPACE
				 */
				if (ctrlstate != 0 || (current == 0x0d) || (current == 0x0a))
				{
					switch (ctrlstate)
					{
					case 0:

						switch (current)
						{
						case 0x0d:
							/*
							 * first CR, jump to next stage
							 */
							ctrlstate = 1;
							break;

						case 0x0a:
							/*
							 * a single LF only starts a line fold if lfFolding is set
							 */
							if (!lfFolding)
							{
								// keep it and go on
								ctrlstate = 0;
							}
							else
							{
								// save it and jump to next stage
								ctrlstate = 3;
							}
							break;
						}
						break;

					case 1:
						/*
						 * waiting for second step of CRLF sequence
						 */
						switch (current)
						{
						case 0x0a: // second LF
							ctrlstate = 2;
							break;
						case 0x0d: // CR CR sequence, it's no control char
							ctrlstate = 1;
							break;
						default: // CRX sequence
							ctrlstate = 0;
							break;
						}
						break;

					case 2:
						/*
						 * CRLF: waiting for space or tab
						 */
						switch (current)
						{
						case 0x20: // SPACE
						case 0x09: // TAB
							// drop CRLFSP or CRLFTAB
							filled -= 3;
							ctrlstate = 0;
							break;

						case 0x0a: // CRLFLF
							ctrlstate = lfFolding ? 3 : 0;
							break;

						case 0x0d: // CRCR
							ctrlstate = 1;
							break;

						default: // CRLFX
							ctrlstate = 0;
							break;
						}
						break;

					case 3:
						/*
						 * Looking for SPACE or TAB
						 */
						switch (current)
						{
						case 0x20: // SPACE
						case 0x09: // TAB

							// LFSP or LFTAB
							filled -= 2;
							ctrlstate = 0;
							break;

						case 0x0d:
							// CR
							ctrlstate = 1;
							break;

						case 0x0a:
							// LFLF
							ctrlstate = 3;
							break;

						default:
							// LFX
							ctrlstate = 0;
							break;
						}
						break;
					}
				}
			}

			// Output still has room; a fill result of -1 or 0 ends the outer loop.
			if (filled < offset + count)
			{
				// buffer ran dry, re-fill
				bufferLimit = available = fillBuffer();
				b = buffer;
				bufferPos = 0;
			}
			else
			{
				// found count bytes
				if (ctrlstate == 0)
				{
					// finished
					break;
				}

				if (bufferPos >= bufferLimit)
				{
					// buffer is empty, re-fill it to check the next byte
					bufferLimit = available = fillBuffer();
					bufferPos = 0;
					if (available <= 0)
					{
						// no more bytes
						break;
					}
					b = buffer;
				}
				/*
				 * a line break is pending, check whether the next byte completes a line fold
				 */
				current = b[bufferPos];

				// Output is full but a line break is open, so one more byte is peeked to see if it
				// is a fold.
				if (ctrlstate == 2 || (lfFolding && ctrlstate == 3))
				{
					/*
					 * CRLF or LF
					 */
					if (current == 0x20 || current == 0x09)
					{
						// drop the line fold and continue
						++bufferPos;
						// Removes the already copied CRLF or LF, while the whitespace byte is
						// skipped without copying.
						filled -= (ctrlstate == 2 ? 2 : 1);
						ctrlstate = 0;
					}
					else
					{
						break;
					}
				}
				else
				{
					// State 1: CR was copied last and the fold needs both LF and whitespace from
					// the buffer.
					if (current == 0x0a)
					{
						if (bufferPos + 1 < bufferLimit)
						{
							byte next = b[bufferPos + 1];
							if (next == 0x20 || next == 0x09)
							{
								// drop the CR, the LF and the whitespace and continue
								bufferPos += 2;
								// Only the CR was copied into buf, so one byte is taken back.
								--filled;
								ctrlstate = 0;
							}
							else
							{
								// no line fold
								break;
							}
						}
						else
						{
							// at very end of buffer, we will look for one more buffer to check the next control char
							pendingBuffer = new byte[bufferSize];
							// Reads ahead directly from the underlying stream; fillBuffer hands
							// this buffer out next if it is not used here.
							pendingLength = in.read(pendingBuffer, 0, bufferSize);
							if (pendingLength < 1)
							{
								// no more bytes to read
								pendingBuffer = null;
								break;
							}
							byte next = pendingBuffer[0];
							if (next == 0x20 || next == 0x09)
							{
								// line fold, switch buffers and continue
								b = buffer = pendingBuffer;
								pendingBuffer = null;
								available = bufferLimit = pendingLength;
								// Position 1 skips the whitespace that completed the fold.
								bufferPos = 1;
								--filled;
								ctrlstate = 0;
							}
							else
							{
								// no line fold, the pending buffer is used by the next fill
								break;
							}
						}
					}
					else
					{
						// CRX
						break;
					}
				}
			}
		}
		// Zero bytes produced is reported as end of stream, unless count was zero.
		return filled - offset == 0 && count > 0 ? -1 : filled - offset;
	}


	/**
	 * Fill the buffer from the input stream and reset {@link bufferPos}.<br/>
	 * 
	 * @throws IOException
	 *             when the {@link in} throws an {@link IOException}.
	 * @return the size of new data in buffer
	 */
	private final int fillBuffer() throws IOException
	{
		// if there is a pending buffer, switch to that
		bufferPos = 0;
		if (pendingBuffer == null)
		{
			// May return -1 at end of stream, which also becomes bufferLimit.
			return bufferLimit = in.read(buffer, 0, bufferSize);
		}
		else
		{
			buffer = pendingBuffer;
			pendingBuffer = null;
			return bufferLimit = pendingLength;
		}
	}


	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// Masked to 0..255 so a 0xff byte is not confused with -1.
		return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
	}
}
