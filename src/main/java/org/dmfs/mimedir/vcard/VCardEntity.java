package org.dmfs.mimedir.vcard;

/**
 * Base class for all vcard entities, which are really just few content lines.
 * 
 */
public class VCardEntity extends org.dmfs.mimedir.ContentLineHolder implements org.dmfs.mimedir.ValueMapper
{

	private TypeFilter typeFilter;


	VCardEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line);
		typeFilter = typemapper;
		// Without a filter, parameters are not remapped, and map() would throw a
		// NullPointerException on the null typeFilter.
		if (typeFilter != null)
		{
			this.line.remapParameters(this);
		}
	}


	/**
	 * Bare parameter values known to the filter are assigned to TYPE; for any other value, null is
	 * returned.
	 */
	@Override
	public String map(String param)
	{
		// known type values are mapped to the TYPE parameter
		if (typeFilter.map(param))
		{
			return "TYPE";
		}
		return null;
	}

}
