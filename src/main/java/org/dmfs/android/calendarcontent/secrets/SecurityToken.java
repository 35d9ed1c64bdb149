package org.dmfs.android.calendarcontent.secrets;

/**
 * A security token to obfuscate secrets.
 */

public interface SecurityToken
{

}
