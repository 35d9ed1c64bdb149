package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.util.DecodeException;

/**
 * Encapsulates an iCalendar entity with a text value.
 * 
 */
public class TextEntity extends VCalendarEntity
{

	public TextEntity(ContentLine line)
	{
		super(line);
	}


	/**
	 * Create a new text entity. Backslash, ';', ',' and line breaks in <code>text</code> are escaped.
	 */
	public TextEntity(String group, String name, String text)
	{
		super(new ContentLine(group, name));
		text = org.dmfs.util.StringUtils.replaceAny(text, '\\', new char[] { '\\', ';', ',' });
		// CRLF must be replaced before LF. Otherwise "\r\n" turns into a stray CR followed by
		// "\n".
		text = text.replace("\r\n", "\\n").replace("\n", "\\n");
		line.setValue(text);
	}


	/**
	 * Returns the decoded and unescaped text.
	 */
	public String getValue() throws EncodingException, DecodeException
	{
		String text = line.getDecodedValue();
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			// A lone trailing backslash is kept. Any other escaped character loses its backslash,
			// so "\;" gives ';', and both 'n' and 'N' give a line break.
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				if (c == 'n' || c == 'N')
				{
					c = '\n';
				}
			}
			result.append(c);
		}
		return result.toString();
	}
}
