package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.dmfs.android.authenticator.obfuscater.ObfuscaterLoader;
import org.dmfs.android.calendarcontent.secrets.SecretProvider;
import org.dmfs.util.StringUtils;

/**
 * Base of secrets that are kept obfuscated by the {@link ObfuscaterLoader}.
 * 
 * The text form of a secret is <code>type:payload</code>, the parts of the payload are separated by <code>':'</code>, a <code>':'</code> or <code>'\'</code>
 * in a part is escaped by a <code>'\'</code>. A secret made under a token is read back with {@link #setToken(Context, String)} and the same token. The token is
 * not written to a {@link Parcel}.
 */
public abstract class ProtectedSecret implements Parcelable
{
	/**
	 * The text form of this secret, obfuscated if {@link #obfuscated} is set.
	 */
	private String text;

	private boolean obfuscated;


	/**
	 * For subclasses that fill the secret from a Parcel through readFromParcel.
	 */
	public ProtectedSecret()
	{
	}


	/**
	 * Create a secret from its deobfuscated text form.
	 * 
	 * @param value
	 *            The text form of the secret.
	 */
	public ProtectedSecret(String value)
	{
		text = value;
		// The payload is everything after the first ':'. Text without ':' is taken whole as the
		// payload.
		readValue(payload(value));
	}


	/**
	 * Create a secret of the given parts and keep it obfuscated.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param params
	 *            The parts of the payload.
	 */
	public ProtectedSecret(Context context, Object... params)
	{
		String[] parts = new String[params.length];
		for (int i = 0; i < params.length; ++i)
		{
			// Escaping keeps a ':' inside a part from being read as a separator. A null part
			// becomes "null".
			parts[i] = escape(String.valueOf(params[i]));
		}
		String payload = StringUtils.join(":", parts);
		text = ObfuscaterLoader.INSTANCE.obfuscate(context, "", getTypeName() + ":" + payload);
		obfuscated = true;
		readValue(payload);
	}


	/**
	 * Create a secret of the value the {@link SecretProvider} has for the given key, kept obfuscated under the given token.
	 * 
	 * @param token
	 *            The token to read the secret back with.
	 * @param context
	 *            The current {@link Context}.
	 * @param key
	 *            The key of the secret.
	 */
	public ProtectedSecret(String token, Context context, String key)
	{
		// readValue is not called here: the value is only available after setToken with this same
		// token.
		text = ObfuscaterLoader.INSTANCE.obfuscate(context, token, getTypeName() + ":" + escape(SecretProvider.INSTANCE.getSecret(context, key)));
		obfuscated = true;
	}


	/**
	 * @return The type of this secret, the first part of its text form.
	 */
	public abstract String getTypeName();


	/**
	 * Takes the payload of this secret.
	 * 
	 * @param deobfuscatedValue
	 *            The deobfuscated payload.
	 */
	protected abstract void readValue(String deobfuscatedValue);


	/**
	 * Splits a payload into its unescaped parts.
	 * 
	 * @param value
	 *            The payload.
	 * @param count
	 *            The number of parts to return, missing parts are <code>null</code>.
	 * @return The parts.
	 */
	protected String[] splitValue(String value, int count)
	{
		String[] result = new String[count];
		List<String> parts = StringUtils.splitUnescaped(value, ":");
		// Parts beyond count are ignored.
		for (int i = 0; i < count && i < parts.size(); ++i)
		{
			// Drops the escaping backslash, so "a\:b" becomes "a:b".
			result[i] = parts.get(i).replaceAll("\\\\(.)", "$1");
		}
		return result;
	}


	/**
	 * Reads the value of this secret back with the token it was made under.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param token
	 *            The token.
	 */
	protected void setToken(Context context, String token)
	{
		readValue(payload(ObfuscaterLoader.INSTANCE.deobfuscate(context, token, text)));
	}


	protected void readFromParcel(Parcel source)
	{
		// Must read in the order writeToParcel writes: text first, then the flag.
		text = source.readString();
		obfuscated = source.readInt() != 0;
		if (!obfuscated && text != null)
		{
			readValue(payload(text));
		}
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(text);
		dest.writeInt(obfuscated ? 1 : 0);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	private static String payload(String text)
	{
		return text.substring(text.indexOf(':') + 1);
	}


	private static String escape(String part)
	{
		return StringUtils.replaceAny(part, '\\', '\\', ':');
	}
}
