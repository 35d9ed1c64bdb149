package org.dmfs.mimedir;

/**
 * An interface to map ContentLine values to parameter names.
 * 
 */
public interface ValueMapper
{
	/**
	 * Returns the name of the parameter corresponding to the given value or <code>null</code> if the value can't be mapped.
	 * 
	 * @param value
	 *            The value to be mapped.
	 * @return The name of the parameter for which value <code>value</code> is valid.
	 */
	public String map(String value);
}
