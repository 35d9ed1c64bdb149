/*
 * Holds a vcard property that carries several text values in one line. Parsed lines are decoded in
 * place; new entities are built from an array of values escaped one by one and joined with commas,
 * from a single text treated as one value, or from a list of other entities of this class whose
 * decoded values are joined.
 */
package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecodeException;

/**
 * Encapsulates a vcard entity for a list of plain text values.
 * 
 */
public class TextListEntity extends VCardEntity
{

	/**
	 * Wrap a vcard text line.
	 * 
	 * @param line
	 *            The content line to wrap.
	 * @param typemapper
	 *            The {@link TypeFilter} of this field.
	 */
	public TextListEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line, typemapper);
		try
		{
			// Decoding failures are printed and swallowed, so the entity is still built around the
			// line as it is.
			this.line.decodeValue();
		}
		catch (EncodingException e)
		{
			e.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
	}


	public TextListEntity(String group, String field, TypeFilter typemapper, String[] values)
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typemapper);
		setValues(values, ",");

	}


	public TextListEntity(String group, String field, TypeFilter typemapper, String text)
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typemapper);
		setText(text);
	}


	public TextListEntity(String group, String field, TypeFilter typemapper, ArrayList lines) throws EncodingException, DecodeException
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typemapper);
		setValueList(lines, ",");

	}


	public void setValues(String[] values, String separator)
	{
		int valuesCount = values.length;
		String[] quoted = new String[valuesCount];
		for (int i = 0; i < valuesCount; i++)
		{
			String value = values[i];
			value = org.dmfs.util.StringUtils.replaceAny(value, '\\', new char[] { '\\', ';', ',' });
			value = value.replace("\r\n", "\\n").replace("\n", "\\n");
			quoted[i] = value;
		}

		line.setValue(TextUtils.join(separator, quoted));
	}


	/**
	 * Every element must be a TextListEntity, or the cast throws ClassCastException; decoded
	 * values are joined without the escaping setValues applies, and decoding errors reach the
	 * caller.
	 */
	private void setValueList(Collection values, String separator) throws EncodingException, DecodeException
	{
		List decoded = new ArrayList();

		for (Object value : values)
		{
			TextListEntity entity = (TextListEntity) value;
			decoded.add(entity.line.getDecodedValue());
		}
		line.setValue(TextUtils.join(separator, decoded));
	}


	public void setText(String text)
	{
		// Same escaping as each element gets in setValues.
		text = org.dmfs.util.StringUtils.replaceAny(text, '\\', new char[] { '\\', ';', ',' });
		text = text.replace("\r\n", "\\n").replace("\n", "\\n");
		line.setValue(text);
	}

}
