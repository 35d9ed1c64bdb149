package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecodeException;

/**
 * A text entity whose value is not escaped, like RRULE and EXRULE.
 * 
 */
public class UnescapedTextEntity extends TextEntity
{

	public UnescapedTextEntity(ContentLine line)
	{
		super(line);
	}


	public UnescapedTextEntity(String group, String name, String text)
	{
		// Calls TextEntity(ContentLine), which skips escaping, so ';' and ',' in rule values stay
		// as they are.
		super(new ContentLine(group, name));
		line.setValue(text);
	}


	/**
	 * Returns the decoded value as it is.
	 */
	@Override
	public String getValue() throws EncodingException, DecodeException
	{
		return line.getDecodedValue();
	}
}
