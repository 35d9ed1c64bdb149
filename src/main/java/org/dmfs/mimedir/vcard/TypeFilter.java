package org.dmfs.mimedir.vcard;

/**
 * Tells which values are known types of a vcard field, so that unnamed parameters can be assigned to the TYPE parameter.
 * 
 */
public interface TypeFilter
{
	/**
	 * Check if the given value is a known type value.
	 * 
	 * @param param
	 *            The parameter value.
	 * @return <code>true</code> if <code>param</code> is a type value of this field, <code>false</code> otherwise.
	 */
	public boolean map(String param);
}
