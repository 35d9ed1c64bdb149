package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.secrets.ProtectedSecret;

/**
 * A {@link ProtectedSecret} of type "secret".
 *
 * @see ProtectedSecret
 */

public class Secret extends ProtectedSecret
{

    /**
     * Rebuilds a Secret from a Parcel through the private constructor and readFromParcel; the
     * generic overrides only delegate to the typed helpers.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator()
    {

        @Override
        public Object createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }


        public Secret fromParcel(Parcel source)
        {
            Secret s = new Secret();
            s.readFromParcel(source);
            return s;
        }


        @Override
        public Object[] newArray(int size)
        {
            return newSecretArray(size);
        }


        public Secret[] newSecretArray(int size)
        {
            return new Secret[size];
        }
    };

    private String value;


    /**
     * The placeholder passed to the superclass is replaced by the data read in readFromParcel.
     */
    private Secret()
    {
        // for use in CREATOR only.
        super("secret:x");
    }


    /**
     * Create a new {@link Secret} for the given key.
     *
     * @param context
     *         The current {@link Context}.
     * @param token
     *         The {@link SecurityToken} to provide this secret under.
     * @param key
     *         The key of the secret to load.
     */
    public Secret(Context context, SecurityToken token, String key)
    {
        // Only RandomSecurityToken is accepted here; any other SecurityToken throws
        // ClassCastException.
        super(((RandomSecurityToken) token).getToken(), context, key);
    }


    @Override
    protected void readValue(String value)
    {
        // Keeps only the first of the split values, so any further parts of the stored value are
        // dropped.
        this.value = splitValue(value, 1)[0];
    }


    @Override
    public String getTypeName()
    {
        return "secret";
    }


    public String getValue()
    {
        return value;
    }


    /**
     * A parcelled Secret carries no token, so it must get one here before its value can be read.
     */
    public void initialize(Context context, RandomSecurityToken token)
    {
        super.setToken(context, token.getToken());
    }

}
