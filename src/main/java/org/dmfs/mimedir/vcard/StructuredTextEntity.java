/*
 * Holds a vcard property whose value is a semicolon-separated list of components. Parsed lines are
 * decoded in place, while built entities keep escaped components in a list and join them into the
 * line only when the entity is printed or written.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.dmfs.mimedir.exceptions.EncodingException;

/**
 * Encapsulates a vcard entity with a structured text {@link org.dmfs.mimedir.ContentLine}.
 * 
 */
public class StructuredTextEntity extends VCardEntity
{

	private ArrayList values = null;
	private boolean pendingWrite = false;


	public StructuredTextEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line, typemapper);

		try
		{
			this.line.decodeValue();
		}
		catch (EncodingException e)
		{
			e.printStackTrace();
		}
		catch (org.dmfs.util.DecodeException e)
		{
			e.printStackTrace();
		}
	}


	public StructuredTextEntity(String group, String name, TypeFilter typemapper, String[] propertyValues)
	{
		super(new org.dmfs.mimedir.ContentLine(group, name), typemapper);

		values = new ArrayList();

		for (String propertyValue : propertyValues)
		{
			String quoted = org.dmfs.util.StringUtils.replaceAny(propertyValue, '\\', new char[] { '\\', ';', ',' });
			// CR LF is replaced before a lone LF, so the pair becomes one \n escape instead of
			// leaving the CR behind.
			quoted = quoted.replace("\r\n", "\\n").replace("\n", "\\n");
			values.add(quoted);

		}
		pendingWrite = true;
	}


	@Override
	public String toString()
	{
		if (pendingWrite)
		{
			// E.g. components "Doe" and "John" give "Doe;John"; clearing the flag makes later
			// calls reuse the line instead of joining again.
			line.setValue(TextUtils.join(";", values));
			pendingWrite = false;
		}
		return super.toString();
	}


	@Override
	public void writeTo(org.dmfs.mimedir.LineWriter writer) throws IOException
	{
		if (pendingWrite)
		{
			line.setValue(TextUtils.join(";", values));
			pendingWrite = false;
		}
		super.writeTo(writer);
	}

}
