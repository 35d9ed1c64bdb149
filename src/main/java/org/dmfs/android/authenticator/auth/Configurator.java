package org.dmfs.android.authenticator.auth;

/**
 * Interface for something that can configure an object.
 */
public interface Configurator
{

	/**
	 * Configure the object by the rules of this configurator.
	 * 
	 * @param object
	 *            The {@link Object} that should be configured in place.
	 */
	public void configure(Object object);

}
