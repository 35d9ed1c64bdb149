/*
 * Checks if a parameter value is one of a fixed set of related-name types, comparing in upper
 * case.
 */
package org.dmfs.mimedir.vcard;

import java.util.Set;

/**
 * Knows the type values of related names.
 * 
 */
public class RelatedTypes implements TypeFilter
{
	private static final Set knownTypes = org.dmfs.util.StringUtils.asSet(new String[] { "PREF", "CONTACT", "ACQUAINTANCE", "FRIEND", "MET", "CO-WORKER", "COLLEAGUE", "CO-RESIDENT", "NEIGHBOR", "CHILD", "PARENT", "SIBLING", "SPOUSE", "KIN", "MUSE", "CRUSH", "DATE", "SWEETHEART", "ME", "AGENT", "EMERGENCY" });


	@Override
	public boolean map(String param)
	{
		// For example "friend" becomes "FRIEND" and matches; a null param throws
		// NullPointerException.
		return knownTypes.contains(param.toUpperCase());
	}
}
