/*
 * Names this component VEVENT for the BEGIN and END lines and getName; one constructor starts
 * empty, the other hands a reader upward.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.exceptions.InvalidContentLineException;

/**
 * The VEVENT component.
 * 
 */
public class VEvent extends VComponent
{

	public VEvent(Integer version)
	{
		super("VEVENT", version);
	}


	public VEvent(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
	{
		super("VEVENT", reader, version);
	}
}
