package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

/**
 * A utility class to provide secrets.
 * <p>
 * It implements a singleton pattern.
 * </p>
 *
 */
public enum SecretProvider
{
    INSTANCE;

    private ISecretProvider provider;


    /**
     * Return a {@link Secret} for a given String and token.
     *
     * @param context
     *         {@link Context}.
     * @param name
     *         The name of the secret to fetch.
     * @param token
     *         The {@link SecurityToken} to provide the secret under.
     *
     * @return The {@link Secret}.
     */
    public Secret getSecretWithToken(Context context, String name, SecurityToken token)
    {
        ISecretProvider provider = loadProvider(context);
        return provider.getSecret(context, name, token);
    }


    /**
     * Return a secret as String
     *
     * @param context
     *         {@link Context}.
     * @param name
     *         The name of the secret to fetch.
     *
     * @return The secret as String.
     */
    public String getSecret(Context context, String name)
    {
        ISecretProvider provider = loadProvider(context);
        return provider.getSecret(context, name);
    }


    /**
     * Lazily creates the provider from the class named by a string resource in the app's package
     * and caches it for the life of the enum singleton.
     */
    private ISecretProvider loadProvider(Context context)
    {
        // The check and assignment are not synchronized, so concurrent first calls may each create
        // an instance; the last one written is kept.
        if (provider == null)
        {
            try
            {
                Resources resources = context.getResources();
                // getIdentifier returns 0 when no such resource exists.
                int secretProviderResource = resources.getIdentifier("org_dmfs_android_calendarcontent_secret_provider", "string", context.getPackageName());
                if (secretProviderResource == 0)
                {
                    // Fails loudly instead of returning null, so callers never see a missing
                    // provider.
                    throw new RuntimeException("could not instanitate secret provider, forgot to set org_dmfs_android_calendarcontent_secret_provider?");
                }
                String secretProviderClassName = resources.getString(secretProviderResource);
                // The class must implement ISecretProvider and have a public no-argument
                // constructor, or the cast or newInstance fails.
                Class secretProviderClass = Class.forName(secretProviderClassName);
                provider = (ISecretProvider) secretProviderClass.newInstance();
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException("could not instanitate secret provider", e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException("could not instanitate secret provider", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("could not instanitate secret provider", e);
            }
        }

        return provider;
    }

}
