package org.dmfs.mimedir;

/**
 * A filter interface for strings.
 * 
 */
public interface StringFilter
{
	/**
	 * Determine if the given string matches the rules of this filter.
	 * 
	 * @param string
	 *            The string to test.
	 * @return <code>true</code> if <code>string</code> matches the rule of this filter, <code>false</code> otherwise.
	 */
	public boolean accept(String string);

}
