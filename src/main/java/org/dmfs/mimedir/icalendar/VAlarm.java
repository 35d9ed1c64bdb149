/*
 * Names this component VALARM for the BEGIN and END lines and getName; one constructor starts
 * empty, the other hands a reader upward.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.exceptions.InvalidContentLineException;

/**
 * The VALARM component.
 * 
 */
public class VAlarm extends VComponent
{

	public VAlarm(Integer version)
	{
		super("VALARM", version);
	}


	public VAlarm(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
	{
		super("VALARM", reader, version);
	}
}
