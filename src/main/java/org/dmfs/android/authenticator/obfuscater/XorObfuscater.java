package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;
import android.util.Base64;

/**
 * Obfuscate a string using xor encryption.
 */
public final class XorObfuscater extends AbstractObfuscater
{
	private final static byte[] key = "uh9goBJKb97ge\u00fconbKJbb7hajds".getBytes();

	/*
	 * Placeholder mask, replace with the real mask bytes.
	 */
	private final static byte[] mask = new byte[] { 0x00, 0x00, 0x00, 0x00 };


	@Override
	public String obfuscate(Context context, String seed, String s)
	{
		if (s == null || s.length() == 0)
		{
			return s;
		}

		byte[] data = s.getBytes();

		data = xor(data, xor(key, mask));

		// An empty seed is skipped because xor with a zero-length key would divide by zero in its
		// modulo.
		if (seed != null && seed.length() > 0)
		{
			data = xor(data, seed.getBytes());
		}

		return Base64.encodeToString(data, Base64.NO_WRAP);
	}


	@Override
	public String deobfuscate(Context context, String seed, String obfuscated)
	{
		if (obfuscated == null || obfuscated.length() == 0)
		{
			return obfuscated;
		}

		byte[] data = Base64.decode(obfuscated, Base64.NO_WRAP);

		if (seed != null && seed.length() > 0)
		{
			data = xor(data, seed.getBytes());
		}

		data = xor(data, xor(key, mask));

		return new String(data);
	}


	/**
	 * Each data byte is XOR-ed with the key byte at its index modulo the key length, so the key
	 * repeats. For example, with a 3-byte key, data index 4 uses key index 1. The result always
	 * has the data's length.
	 */
	private static byte[] xor(byte[] data, byte[] key)
	{
		byte[] result = new byte[data.length];
		int keyLength = key.length;
		int dataLength = data.length;

		for (int i = 0; i < dataLength; ++i)
		{
			result[i] = (byte) (data[i] ^ key[i % keyLength]);
		}

		return result;
	}
}
