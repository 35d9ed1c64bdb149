package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.util.BitFlags;
import org.dmfs.util.StringUtils;

/**
 * A reader for the content lines in a MIME-DIR.
 * 
 */
public class ContentLineReader
{
	/**
	 * The reader to read the content lines from.
	 */
	private BufferedReader reader;

	/**
	 * The flags that should be applied when reading from reader.
	 */
	private final int flags;

	/**
	 * The charset of reader, used again when the input stream is replaced.
	 */
	private final String charset;

	/**
	 * A matcher for the "quoted-printable" encoding name, case insensitive.
	 */
	private final static ThreadLocal quotedPrintableMatcher = new ThreadLocal()
	{
		public Matcher newMatcher()
		{
			// The character classes match the name in any letter case; one matcher per thread
			// because Matcher is not thread safe.
			return Pattern.compile("[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]").matcher("");
		}


		@Override
		public Object initialValue()
		{
			return newMatcher();
		}
	};

	/**
	 * Whether quoted-printable soft line breaks are joined.
	 */
	private final boolean quotedPrintable;

	/**
	 * Reused on every call, so one reader must not be used from several threads.
	 */
	private final ArrayList lines = new ArrayList(); // to avoid repeated allocation

	/**
	 * Create a new ContentLineReader with the given {@link java.io.InputStream} and charset.
	 * 
	 * @param is
	 *            the {@link java.io.InputStream} to read from
	 * @param charset
	 *            the initial charset
	 * @param flags
	 *            a set of flags to change the parse mode
	 * @throws UnsupportedEncodingException
	 */
	public ContentLineReader(InputStream is, String charset, int flags) throws UnsupportedEncodingException
	{
		// The 20480-char buffer also caps how far mark and reset can look back.
		reader = new BufferedReader(new InputStreamReader(is, charset), 20480);
		this.charset = charset;
		this.flags = flags;
		// Flag 1 turns on joining of quoted-printable soft line breaks.
		quotedPrintable = BitFlags.hasAllFlags(this.flags, 1);
	}


	/**
	 * Read the next content line or <code>null</code> if there aren't any more.
	 * 
	 * @return the next content line
	 * @throws IOException
	 */
	public String readLogicalLine() throws IOException
	{
		boolean lastCharQP = false;

		ArrayList parts = lines; // avoid repeated allocation
		parts.clear();

		Matcher m = (Matcher) quotedPrintableMatcher.get();

		String line = reader.readLine();

		if (line == null)
		{
			// end of reader
			return null;
		}
		else
		{
			parts.add(line);
		}
		if (quotedPrintable)
		{
			line = line.trim();
			m.reset(line);
			if (m.find())
			{
				// Only lines naming quoted-printable may continue through a trailing "=".
				lastCharQP = line.endsWith("=");
			}
		}
		// One character is peeked after the line and undone by reset when it does not continue the
		// line.
		reader.mark(20480);
		char[] res = new char[1];
		int len = reader.read(res);

		while (len == 1)
		{
			// A leading space or tab marks a folded continuation; the whitespace itself is
			// dropped.
			if (((res[0] == ' ') || (res[0] == '\t')) && !lastCharQP)
			{
				line = reader.readLine();
				if (line != null)
				{
					parts.add(line);
				}
			}
			else if (quotedPrintable && lastCharQP)
			{
				// A soft break keeps the CRLF and the peeked first character so the
				// quoted-printable text stays intact.
				parts.add("\r\n");
				parts.add(new String(res));
				line = reader.readLine();
				if (line != null)
				{
					parts.add(line);
				}

				if (line == null || line.length() == 0)
				{
					// An empty continuation line still continues only if the peeked character was
					// "=".
					lastCharQP = (res[0] == '=');
				}
				else
				{
					line = line.trim();
					lastCharQP = line.endsWith("=");
				}
			}
			else
			{
				try
				{
					// Puts the peeked character back so it starts the next logical line.
					reader.reset(); // reset to latest marked position
					return StringUtils.concat(parts);
				}
				catch (IOException e)
				{
					// the buffer overflowed, skip this line in that case
					parts.clear();
					line = reader.readLine();
					if (line != null)
					{
						parts.add(line);
						lastCharQP = false;
						if (quotedPrintable)
						{
							line = line.trim();
							m.reset(line);
							if (m.find())
							{
								lastCharQP = line.endsWith("=");
							}
						}
					}
				}
			}
			reader.mark(20480);
			len = reader.read(res);
		}

		// Reached at end of input, returning whatever parts were collected.
		return StringUtils.concat(lines);
	}


	/**
	 * Set the {@link java.io.InputStream}. This resets the reader but leaves the charset.
	 * 
	 * @param is
	 *            the {@link java.io.InputStream} to read from
	 */
	public void setInputStream(InputStream is) throws UnsupportedEncodingException
	{
		reader = new BufferedReader(new InputStreamReader(is, charset), 20480);
		// Discards joined parts left over from the old stream.
		lines.clear();
	}

}
