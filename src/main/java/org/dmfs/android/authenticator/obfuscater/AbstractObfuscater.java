package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;

/**
 * Defines the interface of a class that can obfuscate and deobfuscate a string.
 */
public abstract class AbstractObfuscater
{
	/**
	 * Obfuscate the given string s using the given seed.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param seed
	 *            A seed that can be used to vary the result. Must not be null.
	 * @param s
	 *            The String to obfuscate. May be null.
	 * @return The obfuscated String. It's highly recommended to return at least the null value unchanged but it's not mandatory.
	 */
	public abstract String obfuscate(Context context, String seed, String s);


	/**
	 * Get the String that was obfuscated with the same seed.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param seed
	 *            The seed that was used for obfuscation. Must not be null.
	 * @param s
	 *            The String to deobfuscate. May be null.
	 * @return The deobfuscated String. It's highly recommended to return at least the null value unchanged but it's not mandatory.
	 */
	public abstract String deobfuscate(Context context, String seed, String s);
}
