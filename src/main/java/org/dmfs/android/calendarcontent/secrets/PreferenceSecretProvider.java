package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.text.TextUtils;

/**
 * An {@link ISecretProvider} that reads each secret from the entry of its name in the shared preferences {@link #PREFERENCES}. The app ships no values there,
 * a run or test that needs a secret puts it there itself. A secret that is not set is answered with <code>null</code>.
 */
public class PreferenceSecretProvider implements ISecretProvider
{
    /**
     * The name of the shared preferences that hold the secrets.
     */
    public final static String PREFERENCES = "secrets";


    @Override
    public Secret getSecret(Context context, String key, SecurityToken token)
    {
        // A Secret is built only when the preference holds a non-empty value. An empty string
        // counts as unset.
        return getSecret(context, key) == null ? null : new Secret(context, token, key);
    }


    @Override
    public String getSecret(Context context, String key)
    {
        // MODE_PRIVATE keeps the preferences file readable by this app only.
        String value = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }
}
