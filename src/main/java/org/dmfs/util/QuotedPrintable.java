package org.dmfs.util;

import static org.dmfs.util.BitFlags.hasAllFlags;
import static org.dmfs.util.BitFlags.hasNoFlags;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Quoted-printable utils for decoding QP encoded strings.
 * 
 * 
 */
public abstract class QuotedPrintable
{

	private final static Pattern upperHexEscape = Pattern.compile("^=[A-F0-9][A-F0-9]");
	private final static Pattern lowerHexEscape = Pattern.compile("^=[a-f0-9][a-f0-9]");
	private final static Pattern softLineBreak = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");
	/**
	 * Maps each char below 256 to one byte, so char positions are byte positions.
	 */
	private final static Charset latin1 = Charset.forName("ISO-8859-1");


	private static int decodeLine(String in, byte[] out, int outpos, int flags) throws DecodeException
	{
		int pos = 0;
		int eq = 0;
		int len = in.length();

		while ((eq = in.indexOf("=", pos)) != -1)
		{
			if (eq + 2 < len)
			{
				if (upperHexEscape.matcher(in.substring(eq)).lookingAt()
					|| (hasAllFlags(flags, AcceptsLowercase) && lowerHexEscape.matcher(in.substring(eq)).lookingAt()))
				{
					/*
					 * there is a character escape, copy up to the equal sign and then insert the decoded character
					 */
					System.arraycopy(in.getBytes(latin1), pos, out, outpos, eq - pos);
					outpos += eq - pos;
					// The two characters after '=' were matched as hex digits, so parsing cannot
					// fail; values above 127 wrap to negative bytes.
					out[outpos] = (byte) Integer.parseInt(in.substring(eq + 1, eq + 3), 16);
					outpos++;
					pos = eq + 3;
				}
				else if (softLineBreak.matcher(in.substring(eq)).lookingAt())
				{
					/*
					 * a soft line break, copy the line without the equals sign
					 */
					System.arraycopy(in.getBytes(latin1), pos, out, outpos, eq - pos);
					outpos += eq - pos;
					// The soft-break pattern ends in CRLF, so a newline exists and decoding
					// resumes right after it.
					pos = in.indexOf("\n", eq) + 1;
				}
				else if (hasAllFlags(flags, AcceptIllegal))
				{
					/*
					 * none of the above, copy the equals sign and the next two characters unchanged and continue
					 */
					System.arraycopy(in.getBytes(latin1), pos, out, outpos, eq + 3 - pos);
					outpos += eq + 3 - pos;
					pos = eq + 3;
				}
				else
				{
					throw new DecodeException("illegal characters after equals sign");
				}
			}
			else if (hasAllFlags(flags, AcceptIllegal))
			{
				/*
				 * a '=' at the end of string, stop decoding and copy the remainder unchanged
				 */
				break;
			}
			else
			{
				// An '=' with fewer than two following characters cannot be a full escape.
				throw new DecodeException("premature ending");
			}
		}

		if (pos < len)
		{
			System.arraycopy(in.getBytes(latin1), pos, out, outpos, len - pos);
		}
		// Adding len - pos even when pos >= len is harmless here, as pos never passes len on these
		// paths.
		outpos += len - pos;

		return outpos;
	}


	/**
	 * Allow lowercase hex escapes.
	 */
	public final static int AcceptsLowercase = 0x01;

	/**
	 * Don't fail if characters after an escape are neither hex characters nor a line break, or if the input ends prematurely. Such an escape is copied
	 * unchanged.
	 */
	public final static int AcceptIllegal = 0x02;

	/**
	 * Allow lines with more than 76 characters.
	 */
	public final static int AllowLongLines = 0x08;


	/**
	 * Decode quoted-printable encoded input.
	 * 
	 * @param in
	 *            The quoted-printable encoded string to decode.
	 * @param flags
	 *            Flags that control how strictly the input is checked.
	 * 
	 * @return The decoded bytes.
	 */
	public static byte[] decode(String in, int flags) throws DecodeException
	{
		// One char per byte of the input, so decoding never yields more bytes than input characters
		// and the input length bounds the buffer.
		in = new String(in.getBytes(), latin1);
		byte[] result = new byte[in.length()];
		int pos = 0;
		int cr = 0;
		int outpos = 0;

		while ((cr = in.indexOf("\r\n", pos)) != -1)
		{
			String line = in.substring(pos, cr + 2);
			// the line includes the trailing CRLF
			if (hasNoFlags(flags, AllowLongLines) && line.length() > 78)
			{
				throw new DecodeException("line longer than 76 characters \"" + line + "\"");
			}
			outpos = decodeLine(line, result, outpos, flags);
			pos = cr + 2;
		}

		// The last segment has no CRLF and is not length-checked.
		outpos = decodeLine(in.substring(pos), result, outpos, flags);

		/*
		 * cut result off at the actually decoded length
		 */
		byte[] ret = new byte[outpos];
		System.arraycopy(result, 0, ret, 0, outpos);

		return ret;
	}
}
