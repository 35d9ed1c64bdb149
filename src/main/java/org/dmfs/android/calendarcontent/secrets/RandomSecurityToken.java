package org.dmfs.android.calendarcontent.secrets;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A basic security token to obfuscate secrets, backed by a random string.
 */

public class RandomSecurityToken implements SecurityToken
{

    private final String token = randomString(127);


    String getToken()
    {
        return token;
    }


    /**
     * Generates and returns a random string of characters with codes 0-127 of the given size.
     *
     * @param size
     *            The size of the string to generate.
     * @return The random string.
     */
    public static String randomString(int size)
    {
        Random r = new SecureRandom();
        StringBuilder sb = new StringBuilder(size);
        while (size-- > 0)
        {
            // nextInt(128) gives codes 0 to 127, so every char maps to a single byte in
            // ASCII-compatible encodings.
            sb.append((char) r.nextInt(128));
        }
        return sb.toString();
    }
}
