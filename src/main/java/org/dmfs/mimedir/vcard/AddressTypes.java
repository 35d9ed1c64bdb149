/*
 * Decides which address parameter values count as vcard types: map upper-cases a value and accepts
 * it only if it is one of seven known names, and VCardEntity.map answers TYPE for every accepted
 * value. The static tables, filled once at class load, also pair sets of type names with three
 * integer codes and each code with the names to write for it.
 */
package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reduces different values for vcard address types to a few constant values.
 * 
 */
public class AddressTypes implements TypeFilter
{
	public static final int type_home = 1;
	public static final int type_work = 2;
	public static final int type_intl = 3;

	/**
	 * Keys are sets of uppercase names, so their order does not matter: {HOME, POSTAL} and
	 * {POSTAL, HOME} are the same key.
	 */
	private static final Map typeCodes = new HashMap();
	private static final Map typeNames = new HashMap();
	private static final Set knownTypes;

	private final int typeLimit = 3;

	static
	{
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "PREF" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "POSTAL" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "POSTAL", "PARCEL" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "PARCEL" }), type_home);

		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK" }), type_work);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "PREF" }), type_work);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "POSTAL" }), type_work);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "POSTAL", "PARCEL" }), type_work);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "PARCEL" }), type_work);

		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "INTL" }), type_intl);
		// A lone POSTAL, PARCEL, DOM or PREF falls back to the home code.
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "POSTAL" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "PARCEL" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "DOM" }), type_home);
		typeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "PREF" }), type_home);

		typeNames.put(type_home, org.dmfs.util.StringUtils.asSet(new String[] { "HOME" }));
		typeNames.put(type_work, org.dmfs.util.StringUtils.asSet(new String[] { "WORK" }));
		typeNames.put(type_intl, org.dmfs.util.StringUtils.asSet());

		knownTypes = org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "WORK", "INTL", "POSTAL", "PARCEL", "DOM", "PREF" });
	}


	@Override
	public boolean map(String param)
	{
		// toUpperCase makes the test case-insensitive, e.g. "home" gives true and "other" false; a
		// null param throws NullPointerException.
		return knownTypes.contains(param.toUpperCase());
	}

}
