/*
 * Checks if a parameter value is one of a fixed set of telephone types, comparing in upper case,
 * so "cell" matches.
 */
package org.dmfs.mimedir.vcard;

import java.util.Set;

/**
 * Knows the type values of telephone numbers.
 * 
 */
public class TelTypes implements TypeFilter
{
	private static final Set knownTypes = org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "WORK", "PREF", "VOICE", "FAX", "MSG", "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "PCS", "MAIN", "OTHER" });


	@Override
	public boolean map(String param)
	{
		return knownTypes.contains(param.toUpperCase());
	}
}
