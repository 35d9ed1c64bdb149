package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * An interface for providing secrets.
 * <p>
 * Known secrets are {@link #KEY_API_TOKEN} and {@link #KEY_LICENSE_KEY}.
 * </p>
 */

public interface ISecretProvider
{
    /**
     * The secret for the API-token.
     *
     */
    public String KEY_API_TOKEN = "api_token";

    /**
     * Name of the license key secret, one of the two keys listed in the interface documentation.
     */
    public String KEY_LICENSE_KEY = "license_key";


    /**
     * Return a {@link Secret} for a given String and token.
     *
     * @param context
     *         {@link Context}.
     * @param key
     *         The name of the secret to fetch.
     * @param token
     *         The {@link SecurityToken} to provide the secret under.
     *
     * @return The {@link Secret}.
     */
    public Secret getSecret(Context context, String key, SecurityToken token);


    /**
     * Return a secret as String
     *
     * @param context
     *         {@link Context}.
     * @param key
     *         The name of the secret to fetch.
     *
     * @return The secret as String.
     */
    public String getSecret(Context context, String key);

}
