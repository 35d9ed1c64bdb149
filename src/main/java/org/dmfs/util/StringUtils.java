/*
 * Stateless string helpers for joining, hex formatting, hashing, certificate parsing, unquoting,
 * escape-aware splitting and character search, replacement and removal; replaceAny builds on the
 * char variant of indexOfAny.
 */
package org.dmfs.util;

import android.text.TextUtils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class StringUtils
{
	public static String join(String separator, String... strings)
	{
		StringBuilder result = new StringBuilder((strings.length) * (separator.length() + 4));
		boolean first = true;
		for (String s : strings)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				result.append(separator);
			}
			result.append(s);
		}
		return result.toString();
	}


	public static String join(String separator, Iterable<?> items)
	{
		int count = 0;
		int neededSpace = 0;
		// A first pass sums the item lengths to size the builder exactly, so items must be
		// iterable twice.
		for (String s : (Iterable<String>) items)
		{
			neededSpace += s.length();
			count++;
		}

		// When the items hold no characters at all, the result is empty, so separators between
		// empty items are not emitted.
		if (neededSpace == 0)
		{
			return "";
		}

		neededSpace += separator.length() * (count - 1);

		StringBuilder result = new StringBuilder(neededSpace);
		boolean first = true;
		for (Object o : items)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				result.append(separator);
			}
			result.append(o);
		}
		return result.toString();
	}


	public static String concat(Iterable<?> items)
	{
		int neededSpace = 0;
		for (String s : (Iterable<String>) items)
		{
			neededSpace += s.length();
		}

		if (neededSpace == 0)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder(neededSpace);
		for (Object o : items)
		{
			builder.append(o);
		}

		return builder.toString();
	}


	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data);
			return digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm name yields null instead of an exception, so callers must check
			// the result.
			return null;
		}
	}


	public static byte[] digest(String algorithm, String string)
	{
		// The string is encoded with the platform default charset before hashing.
		return digest(algorithm, string.getBytes());
	}


	public static String joinHexBytes(String delimiter, byte[] bytes)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (bytes != null)
		{
			// Iterating as int sign-extends each byte; prefixing "0" and keeping the last two hex
			// digits gives 10 → "0a" and -1 → "ffffffff" → "ff".
			for (int b : bytes)
			{
				String hex = "0" + Integer.toHexString(b);
				int len = hex.length();
				list.add(hex.substring(len - 2, len));
			}
		}

		return TextUtils.join(delimiter, list);
	}


	public static X509Certificate parseCertificate(String string)
	{
		X509Certificate certificate = null;
		if (string != null)
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The input is Base64 text whose decoded bytes must form a certificate; a
				// CertificateException leaves the result null.
				certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(string, Base64.DEFAULT)));
			}
			catch (CertificateException e)
			{
				// not a valid certificate
			}
		}
		return certificate;
	}


	public static String unquote(String string)
	{
		if (string == null || string.length() < 2)
		{
			return string;
		}
		String trimmed = string.trim();
		// Only the trimmed form is checked and stripped, so " \"ab\" " gives ab, while an unquoted
		// input keeps its original whitespace.
		if (trimmed.startsWith("\"") && trimmed.endsWith("\""))
		{
			return trimmed.substring(1, trimmed.length() - 1);
		}

		return string;
	}


	public static Set<String> asSet(String... strings)
	{
		return new HashSet<String>(Arrays.asList(strings));
	}


	/**
	 * Returns <code>true</code> if the character at <code>pos</code> is preceded by an odd number of backslashes.
	 */
	public static boolean isEscapedAt(String text, int pos)
	{
		int i;
		// Walks left over consecutive backslashes, stopping at another character or before index
		// 0.
		for (i = pos - 1; i >= 0 && text.charAt(i) == '\\'; --i)
		{
		}
		// pos - i is the backslash count plus one, so an even value means an odd count: for a\, at
		// pos 2, i stops at 0 and 2 is even, giving true.
		return ((pos - i) % 2) == 0;
	}


	public static ArrayList<String> splitUnescaped(String wsv, String sep)
	{
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		int from = 0;
		int pos = 0;

		while ((pos = wsv.indexOf(sep, from)) >= 0)
		{
			// skip escaped separators
			if (from != pos && isEscapedAt(wsv, pos))
			{
				// Searching resumes after the escaped separator while start stays put, so the
				// piece keeps the separator and its backslash.
				from = pos + 1;
				continue;
			}

			result.add(wsv.substring(start, pos));
			// start and from advance by one, so the separator is treated as a single character.
			start = pos + 1;
			from = start;
		}

		// add remainder
		result.add(wsv.substring(start));
		// n unescaped separators give n + 1 pieces, and an empty input gives one empty piece.
		return result;
	}


	public static int indexOfAny(String originalString, int fromIndex, char... of)
	{
		// Null or empty input returns -1 before any search.
		if (TextUtils.isEmpty(originalString))
		{
			return -1;
		}

		int end = originalString.length();
		String delimiters = new String(of);

		while (fromIndex < end)
		{
			if (delimiters.indexOf(originalString.charAt(fromIndex)) >= 0)
			{
				return fromIndex;
			}
			++fromIndex;
		}
		return -1;
	}


	public static int indexOfAny(String originalString, int fromIndex, String of)
	{
		if (TextUtils.isEmpty(originalString))
		{
			return -1;
		}

		int end = originalString.length();

		while (fromIndex < end)
		{
			if (of.indexOf(originalString.charAt(fromIndex)) >= 0)
			{
				return fromIndex;
			}
			++fromIndex;
		}
		return -1;
	}


	public static String replaceAny(String original, char replacement, char... of)
	{
		if (original == null || original.length() == 0)
		{
			return "";
		}

		ArrayList<String> parts = null;
		int startPos = 0;
		int pos = 0;
		int found;
		while ((found = indexOfAny(original, pos, of)) >= 0)
		{
			if (parts == null)
			{
				parts = new ArrayList<String>();
			}

			parts.add(original.substring(startPos, found));
			startPos = found;
			pos = found + 1;
		}

		// pos stays 0 only when nothing matched, since any match sets it to at least 1, so the
		// input is returned as is.
		if (pos == 0)
		{
			return original;
		}

		parts.add(original.substring(startPos));
		return TextUtils.join(String.valueOf(replacement), parts);
	}


	public static String removeAll(String text, String toRemove)
	{
		if (text == null)
		{
			return null;
		}
		// An empty toRemove leaves the text unchanged.
		if (toRemove.length() == 0)
		{
			return text;
		}
		else
		{
			StringBuilder builder = new StringBuilder(text.length());
			int from = 0;
			int to = 0;
			while ((to = text.indexOf(toRemove, from)) >= 0)
			{
				// Matches do not overlap: in a--b-- with --, a and b are appended and from ends at
				// 6, giving ab.
				builder.append(text.substring(from, to));
				// Advances past the whole match.
				from = to + toRemove.length();
			}
			// from stays 0 only without any match, so the original instance is returned.
			if (from == 0)
			{
				return text;
			}
			builder.append(text.substring(from));
			return builder.toString();
		}
	}
}
