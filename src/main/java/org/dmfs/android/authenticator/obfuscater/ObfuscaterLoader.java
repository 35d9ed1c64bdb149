package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;
import android.content.res.Resources;

/**
 * Use this helper to obfuscate strings that need to be stored.
 * 
 * To make this work define a string resource named 'org_dmfs_android_authenticator_obfuscater_provider' that contains the name of a class that can produce a class
 * that extends AbstractObfuscater.
 * 
 * Example:
 * <string name="org_dmfs_android_authenticator_obfuscater_provider">my.package.XorObfuscaterProvider</string>
 * 
 * and XorObfuscaterProvider implementing ObfuscaterLoader.ProviderClassSupplier:
 * public class XorObfuscaterProvider implements ObfuscaterLoader.ProviderClassSupplier
 * {
 * public Class getProviderClass()
 * {
 * return XorObfuscater.class;
 * }
 * }
 */
public enum ObfuscaterLoader
{

	INSTANCE;

	/**
	 * Filled lazily by getProvider or directly by setProvider; null until one of them runs.
	 */
	private AbstractObfuscater provider;


	/**
	 * Obfuscate a string using the current provider.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param seed
	 *            The seed to use for obfuscation.
	 * @param s
	 *            The String to obfuscate.
	 * @return The obfuscated String.
	 */
	public String obfuscate(Context context, String seed, String s)
	{
		return getProvider(context).obfuscate(context, seed, s);
	}


	/**
	 * Deobfuscate a string using the current provider.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param seed
	 *            The seed that was used for obfuscation.
	 * @param s
	 *            The String to deobfuscate.
	 * @return The deobfuscated String.
	 */
	public String deobfuscate(Context context, String seed, String s)
	{
		return getProvider(context).deobfuscate(context, seed, s);
	}


	private AbstractObfuscater getProvider(Context context)
	{
		if (provider == null)
		{
			try
			{
				Resources res = context.getResources();
				// getIdentifier returns 0 when the resource does not exist in this package.
				int resourceId = res.getIdentifier("org_dmfs_android_authenticator_obfuscater_provider", "string", context.getPackageName());
				if (resourceId == 0)
				{
					throw new RuntimeException("could not instantiate obfuscater, forgot to add 'org_dmfs_android_authenticator_obfuscater_provider' string resource?");
				}
				String providerClass = res.getString(resourceId);
				provider = (AbstractObfuscater) ((ProviderClassSupplier) Class.forName(providerClass).newInstance()).getProviderClass().newInstance();
			}
			catch (InstantiationException e)
			{
				// Checked reflection failures are rethrown unchecked, keeping the cause.
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
		}
		return provider;
	}


	/**
	 * Sets the obfuscater to use. Call this before calling obfuscate() or deobfuscate() to skip the lookup of the obfuscater resource.
	 * 
	 * @param obfuscater
	 */
	public void setProvider(AbstractObfuscater obfuscater)
	{
		// Replaces any cached or looked-up provider; later calls use this one.
		provider = obfuscater;
	}

	public interface ProviderClassSupplier
	{
		public Class getProviderClass();
	}
}
