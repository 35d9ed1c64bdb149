package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.exceptions.InvalidContentLineException;

/**
 * The VCALENDAR component.
 * 
 */
public class VCalendar extends VComponent
{
	/**
	 * The resource property (the ETag) of the resource this calendar was loaded from.
	 */
	private String resourceProperty = null;


	/**
	 * Create a new calendar with VERSION and PRODID properties.
	 */
	public VCalendar(Integer version)
	{
		super("VCALENDAR", version);
		// Only new calendars get VERSION and PRODID; parsed calendars keep only what they read.
		addProperty(createTextEntity("", "VERSION", "2.0"));
		addProperty(createTextEntity("", "PRODID", "-//vcardlib.example//mimedir.icalendar//EN"));
	}


	public VCalendar(ContentLineReader reader, Integer version) throws IOException, InvalidContentLineException
	{
		super("VCALENDAR", reader, version);
	}


	/**
	 * Register the iCalendar profiles with the {@link ProfileFactory}. Calling this again does no harm.
	 */
	public static void initialize()
	{
		// Each name must equal the component name its class passes to VComponent.
		ProfileFactory.registerProfile("VCALENDAR", VCalendar.class);
		ProfileFactory.registerProfile("VEVENT", VEvent.class);
		ProfileFactory.registerProfile("VALARM", VAlarm.class);
		ProfileFactory.registerProfile("VTIMEZONE", VTimezone.class);
		ProfileFactory.registerProfile("STANDARD", VTimezone.Standard.class);
		ProfileFactory.registerProfile("DAYLIGHT", VTimezone.Daylight.class);
	}


	public void setResourceProperty(String resourceProperty)
	{
		this.resourceProperty = resourceProperty;
	}


	/**
	 * Returns null until setResourceProperty has been called.
	 */
	public String getEtag()
	{
		return resourceProperty;
	}


	/**
	 * Same as {@link #getEtag()}.
	 */
	public String getId()
	{
		return getEtag();
	}


	/**
	 * BEGIN and END still use the component name, so this MIME type never appears in the written
	 * lines.
	 */
	@Override
	public String getName()
	{
		// The MIME type is returned as the profile name.
		return "text/calendar; charset=utf-8";
	}
}
