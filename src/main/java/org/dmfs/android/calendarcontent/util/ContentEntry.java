package org.dmfs.android.calendarcontent.util;

import org.dmfs.util.StringUtils;

/**
 * Represents the result of a single property of the remote calendar content.
 * 
 */
public class ContentEntry
{
	/**
	 * {@link ContentStatus} represents the state of the content of an entry.
	 */
	public static enum ContentStatus
	{
		OK,
		UNCHANGED,
		REMOVED;
	}


	public ContentEntry(String name, String value, ContentStatus status)
	{
		this.name = name;
		// Only the value is unquoted; the name is kept as passed.
		this.value = StringUtils.unquote(value);
		this.status = status;
	}

	private String name;
	private String value;
	public final ContentStatus status;


	public String getName()
	{
		return name;
	}


	public String getValue()
	{
		return value;
	}

}
