package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.exceptions.EncodingException;

/**
 * Encapsulates a vcard entity with a plain text {@link org.dmfs.mimedir.ContentLine}.
 * 
 */
public class TextEntity extends VCardEntity
{

	/**
	 * Wrap a vcard text line.
	 * 
	 * @param line
	 *            The content line to wrap.
	 * @param typemapper
	 *            The {@link TypeFilter} of this field.
	 */
	public TextEntity(org.dmfs.mimedir.ContentLine line, TypeFilter typemapper)
	{
		super(line, typemapper);

		try
		{
			// Decode failures are only printed, and the raw value stays on the line.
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


	/**
	 * Create a new vcard text entity.
	 * 
	 * @param group
	 *            The group this field belongs to.
	 * @param field
	 *            The name of the field or property.
	 * @param typemapper
	 *            A {@link TypeFilter} that tells which type values are known for this field.
	 * @param text
	 *            The text value of this field.
	 */
	public TextEntity(String group, String field, TypeFilter typemapper, String text)
	{
		super(new org.dmfs.mimedir.ContentLine(group, field), typemapper);

		// Escapes backslash, ';' and ','. CRLF is replaced before a bare LF, so "a\r\nb" becomes
		// a\nb with a single escape.
		text = org.dmfs.util.StringUtils.replaceAny(text, '\\', new char[] { '\\', ';', ',' });
		text = text.replace("\r\n", "\\n").replace("\n", "\\n");
		line.setValue(text);
	}

}
