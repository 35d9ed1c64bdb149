package external.android.util;

/**
 * Turns the bytes of a string the code keeps in coded form back into a String. No decoding is done here: the bytes are handed back as they are.
 * 
 */
public class StringDecoder
{

	/**
	 * Returns the bytes from <code>offset</code> on as a String.
	 * 
	 * @param bytes
	 *            The coded bytes.
	 * @param offset
	 *            The position of the first byte to use.
	 * @return The bytes as a String.
	 */
	public static String decode(byte[] bytes, int offset)
	{
		// Uses the platform's default charset. An offset past the end of the array throws.
		return new String(bytes, offset, bytes.length - offset);
	}
}
