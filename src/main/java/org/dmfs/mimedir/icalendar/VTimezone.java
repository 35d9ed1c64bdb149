/*
 * Gives the VTIMEZONE component and its STANDARD and DAYLIGHT parts their names, which VComponent
 * writes in the BEGIN and END lines. VCalendar.initialize registers all three classes under those
 * names. TimezoneRegistry builds them with version 29 and adds the parts as sub-profiles.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.exceptions.InvalidContentLineException;

/**
 * The VTIMEZONE component with its STANDARD and DAYLIGHT parts.
 * 
 */
public class VTimezone extends VComponent
{

	public VTimezone(Integer version)
	{
		super("VTIMEZONE", version);
	}


	public VTimezone(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
	{
		super("VTIMEZONE", reader, version);
	}

	/**
	 * The STANDARD part of a VTIMEZONE.
	 */
	public static class Standard extends VComponent
	{
		public Standard(Integer version)
		{
			// The Integer is unboxed for VComponent's int parameter, so a null version throws
			// NullPointerException.
			super("STANDARD", version);
		}


		public Standard(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
		{
			super("STANDARD", reader, version);
		}
	}

	/**
	 * The DAYLIGHT part of a VTIMEZONE.
	 */
	public static class Daylight extends VComponent
	{
		public Daylight(Integer version)
		{
			super("DAYLIGHT", version);
		}


		public Daylight(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
		{
			super("DAYLIGHT", reader, version);
		}
	}
}
