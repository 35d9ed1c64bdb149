/*
 * Combines digests byte by byte and prints them in hex.
 */
package org.dmfs.traverse.node.digest;

import java.math.BigInteger;

public class DigestUtils {
	public static final byte[] SALT = "acme".getBytes();

	public static byte[] xor(byte[] digest1, byte[] digest2)
	{
		// The result has the shorter length, e.g. 16 and 20 bytes give 16.
		int minLen = Math.min(digest1.length, digest2.length);
		byte[] ret = new byte[minLen];
		for (int i = 0; i < ret.length; ++i)
		{
			ret[i] = (byte) (digest1[i] ^ digest2[i]);
		}
		return ret;
	}

	public static String toHex(byte[] digest)
	{
		// Bytes form an unsigned number, so leading zeros vanish: {0x0a, 0xff} gives "aff".
		return new BigInteger(1, digest).toString(16);
	}
}
