/*
 * Checks if a parameter value is a known url type, comparing in upper case, so "home" matches.
 */
package org.dmfs.mimedir.vcard;

import java.util.Set;

/**
 * Knows the type values of urls.
 * 
 */
public class UrlTypes implements TypeFilter
{
	private static final Set knownTypes = org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "WORK", "PREF", "OTHER" });


	@Override
	public boolean map(String param)
	{
		return knownTypes.contains(param.toUpperCase());
	}
}
