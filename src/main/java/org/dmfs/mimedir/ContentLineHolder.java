package org.dmfs.mimedir;

import java.io.IOException;

/**
 * This is a proxy class for {@link ContentLine} instances, that holds one single {@link ContentLine} instance.
 * 
 */
public class ContentLineHolder
{
	/**
	 * Every call is forwarded to this one line, so changes made through the holder change the
	 * shared ContentLine.
	 */
	protected final ContentLine line;


	public ContentLineHolder(ContentLine line)
	{
		this.line = line;
	}


	public String getName()
	{
		return line.getName();
	}


	@Override
	public String toString()
	{
		return line.toString();
	}


	public void writeTo(LineWriter writer) throws IOException
	{
		line.writeTo(writer);
	}
}
