/*
 * Wraps a vcard date property, either keeping a parsed content line or formatting a given Date as
 * a UTC yyyy-MM-dd value.
 */
package org.dmfs.mimedir.vcard;

import java.util.Date;

/**
 * Encapsulates a vcard date entity.
 *
 */
public class DateEntity extends VCardEntity
{

	public DateEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line, typemapper);
	}


	public DateEntity(String group, String name, TypeFilter typemapper, Date date)
	{
		super(new org.dmfs.mimedir.ContentLine(group, name), typemapper);
		line.setValue(DateFormatter.format(date));
	}

}
