package org.dmfs.android.calendarcontent.secrets;

import org.dmfs.android.authenticator.obfuscater.ObfuscaterLoader;

/**
 * Supplies the {@link XorBase64Obfuscater} to the {@link ObfuscaterLoader}.
 */
public class ObfuscaterProvider implements ObfuscaterLoader.ProviderClassSupplier
{
    /**
     * Returns the class, not an instance, so nothing is created here.
     */
    @Override
    public Class getProviderClass()
    {
        return XorBase64Obfuscater.class;
    }
}
