package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.exceptions.ParameterException;

/**
 * Base class of all iCalendar entities.
 * 
 */
public class VCalendarEntity extends ContentLineHolder
{

	public VCalendarEntity(ContentLine line)
	{
		super(line);
	}


	/**
	 * Returns the first value of the given parameter or <code>null</code>.
	 */
	public String getParameter(String name) throws ParameterException
	{
		// Further values of a repeated parameter are not returned here.
		return line.getParameter(name);
	}


	/**
	 * Sets the parameter to exactly the given value, replacing any former value.
	 */
	public void setParameter(String name, String value) throws ParameterException
	{
		line.replaceParameter(name, value);
	}
}
