package org.dmfs.android.authenticator;

/**
 * Marks a {@link org.dmfs.android.authenticator.auth.SchemeConfigurator} that authenticates with a user name and a password.
 */
public interface Password
{
}
