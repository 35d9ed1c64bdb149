/*
 * Decides which e-mail parameter values count as vcard types: map upper-cases a value and accepts
 * it only if it is one of six known names, so VCardEntity.map answers TYPE for it. Static tables,
 * filled once at class load, pair name sets with four integer codes, give each code but the cell
 * one the names to write, and link a MOBILE label with the cell code.
 */
package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps different values for e-mail types to a few constant values.
 * 
 */
public class EmailTypes implements TypeFilter
{
	public static final int type_other_internet = 3;
	public static final int type_home_internet = 1;
	public static final int type_work_internet = 2;
	public static final int type_cell_internet = 4;

	private static final Map emailTypeCodes = new HashMap();
	private static final Map emailTypeNames = new HashMap();
	private static final Map cellTypeCodes = new HashMap();
	private static final Map cellTypeNames = new HashMap();
	private static final Set knownTypes;

	static
	{
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "INTERNET" }), type_other_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "INTERNET", "PREF" }), type_other_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "X400" }), type_other_internet);
		// X400 or PREF alone count as the other code.
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "PREF" }), type_other_internet);

		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME" }), type_home_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "PREF" }), type_home_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "INTERNET" }), type_home_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "PREF", "INTERNET" }), type_home_internet);

		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK" }), type_work_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "PREF" }), type_work_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "INTERNET" }), type_work_internet);
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "PREF", "INTERNET" }), type_work_internet);

		// CELL only gets a code together with INTERNET; CELL alone has no entry.
		emailTypeCodes.put(org.dmfs.util.StringUtils.asSet(new String[] { "CELL", "INTERNET" }), type_cell_internet);

		emailTypeNames.put(type_home_internet, org.dmfs.util.StringUtils.asSet(new String[] { "HOME", "INTERNET" }));
		emailTypeNames.put(type_other_internet, org.dmfs.util.StringUtils.asSet(new String[] { "INTERNET" }));
		emailTypeNames.put(type_work_internet, org.dmfs.util.StringUtils.asSet(new String[] { "WORK", "INTERNET" }));

		// The cell code maps back to a lowercase "mobile" string, not to a set of uppercase names.
		cellTypeCodes.put("MOBILE", type_cell_internet);
		cellTypeNames.put(type_cell_internet, "mobile");

		knownTypes = org.dmfs.util.StringUtils.asSet(new String[] { "INTERNET", "X400", "PREF", "HOME", "WORK", "CELL" });
	}


	@Override
	public boolean map(String param)
	{
		// The test is case-insensitive, e.g. "internet" and "X400" give true, while "MOBILE" gives
		// false because it is not in knownTypes; a null param throws NullPointerException.
		return knownTypes.contains(param.toUpperCase());
	}
}
