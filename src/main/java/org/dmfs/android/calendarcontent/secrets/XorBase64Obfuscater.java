package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import org.dmfs.android.authenticator.obfuscater.AbstractObfuscater;

/**
 * An obfuscater that obfuscates string by xoring it with different keys and turning the result into base64.
 *
 */
public final class XorBase64Obfuscater extends AbstractObfuscater
{

    /**
     * A fixed key.
     */
    private static final byte[] fixedKey = "FIXED_KEY_PLACEHOLDER".getBytes();

    /**
     * A fixed table.
     */
    private static final byte[] fixedTable = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * A table with random bytes generated for each instance.
     */
    private final byte[] randomKey;

    /**
     * A table with random bytes generated once when the class is loaded.
     */
    private final static byte[] randomTable = randomBytes(256);


    public XorBase64Obfuscater()
    {
        randomKey = randomBytes(217);
    }


    @Override
    public String obfuscate(Context context, String key, String value)
    {
        // Null and empty values pass through unchanged.
        if (value == null || value.length() == 0)
        {
            return value;
        }

        // calculate the key to xor value
        byte[] secretKey = xor(xor(randomTable, fixedKey), xor(randomKey, fixedTable));

        // xor the value to create the encrypted value.
        byte[] result = xor(value.getBytes(), secretKey);

        // if there is an external key it is used to xor the result as well.
        if (key != null && key.length() > 0)
        {
            result = xor(result, key.getBytes());
        }

        // finally the result is base 64 encoded.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }


    @Override
    public String deobfuscate(Context context, String key, String obfuscatedValue)
    {
        if (obfuscatedValue == null || obfuscatedValue.length() == 0)
        {
            return obfuscatedValue;
        }

        // the reverse of the above method

        // first we decode the value from base64.
        byte[] value = Base64.decode(obfuscatedValue, Base64.NO_WRAP);

        // then we xor the value with the external key, if any.
        if (key != null && key.length() > 0)
        {
            value = xor(value, key.getBytes());
        }

        // again we compute the secret key
        byte[] secretKey = xor(xor(randomTable, fixedKey), xor(randomKey, fixedTable));

        // an finally the decrypted value is xor'ed again, this time resulting in the original value.
        return new String(xor(value, secretKey));
    }


    /**
     * XOR a with b.
     *
     * @param a
     *            The data to xor.
     * @param b
     *            The key to xor with, repeated as needed.
     *
     * @return byte[] of a xor'ed with b.
     */
    private static byte[] xor(byte[] a, byte b[])
    {
        // Each inner xor keeps the length of its first argument, so the combined key is as long as
        // randomTable, 256 bytes.
        byte[] result = new byte[a.length];
        int bLength = b.length;
        for (int i = 0, l = a.length; i < l; ++i)
        {
            // The key repeats cyclically, so the result is always as long as a; for a of 300 bytes
            // and b of 256, byte 260 uses b[4]. An empty b would divide by zero.
            result[i] = (byte) (a[i] ^ b[i % bLength]);
        }
        return result;
    }


    private static byte[] randomBytes(int size)
    {
        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[size];
        r.nextBytes(bytes);
        return bytes;
    }

}
