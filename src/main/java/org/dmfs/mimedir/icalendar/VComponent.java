package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.InvalidContentLineException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;

/**
 * Base class of the iCalendar components. It knows the entity class of the iCalendar properties, creates new entities and writes the BEGIN and END lines of
 * the component.
 * 
 */
public abstract class VComponent extends Profile
{
	/**
	 * Map of entity classes by property name, shared by all components.
	 */
	private final static Map entityClasses = new HashMap();

	static
	{
		// Only names in this map are accepted. getPropertyClass throws for every other name,
		// including X- properties.
		for (String name : new String[] { "SUMMARY", "DESCRIPTION", "LOCATION", "UID", "DURATION", "ORGANIZER", "ATTENDEE", "TRANSP", "CLASS", "STATUS",
			"SEQUENCE", "ACTION", "TRIGGER" })
		{
			entityClasses.put(name, TextEntity.class);
		}
		for (String name : new String[] { "DTSTART", "DTEND", "RECURRENCE-ID", "DTSTAMP", "CREATED", "LAST-MODIFIED" })
		{
			entityClasses.put(name, DateTimeEntity.class);
		}
		entityClasses.put("EXDATE", DateTimeListEntity.class);
		entityClasses.put("RDATE", DateTimeListEntity.class);
		// createTextEntity checks for this class to decide whether to skip escaping.
		entityClasses.put("RRULE", UnescapedTextEntity.class);
		entityClasses.put("EXRULE", UnescapedTextEntity.class);
	}

	/**
	 * The component name used in the BEGIN and END lines.
	 */
	private final String componentName;


	VComponent(String componentName, int version)
	{
		super(version);
		this.componentName = componentName;
	}


	VComponent(String componentName, ContentLineReader reader, int version) throws IOException, InvalidContentLineException
	{
		super(reader, version);
		this.componentName = componentName;
	}


	@Override
	protected Class getPropertyClass(String name) throws PropertyException
	{
		// The lookup is case sensitive, so lower-case property names are rejected.
		Class cls = (Class) entityClasses.get(name);
		if (cls == null)
		{
			throw new PropertyException("\"" + name + "\" not applicable for current profile");
		}
		return cls;
	}


	/**
	 * Create a text entity. RRULE and EXRULE values are stored as they are, all other texts are escaped.
	 * 
	 * @param group
	 *            The group of the property.
	 * @param name
	 *            The property name.
	 * @param text
	 *            The text value.
	 * @return The new entity.
	 */
	public static TextEntity createTextEntity(String group, String name, String text)
	{
		// Names outside the map, and date names such as DTSTART, still get an escaped TextEntity.
		// TimezoneRegistry creates its DTSTART and offset values this way.
		if (entityClasses.get(name) == UnescapedTextEntity.class)
		{
			return new UnescapedTextEntity(group, name, text);
		}
		return new TextEntity(group, name, text);
	}


	/**
	 * Same as {@link #createTextEntity(String, String, String)}.
	 */
	public static TextEntity createEntity(String group, String name, String value)
	{
		return createTextEntity(group, name, value);
	}


	public static DateTimeEntity createDateTimeEntity(String group, String name, Time time) throws ParameterException
	{
		return new DateTimeEntity(group, name, time);
	}


	public static DateTimeListEntity createDateTimeListEntity(String group, String name, List times) throws ParameterException
	{
		return new DateTimeListEntity(group, name, times);
	}


	@Override
	public String getName()
	{
		return componentName;
	}


	@Override
	public ArrayList collectLines(ArrayList lines)
	{
		// Uses componentName rather than getName, so that VCalendar's MIME type name stays out of
		// the lines.
		lines.add("BEGIN:" + componentName);
		super.collectLines(lines);
		lines.add("END:" + componentName);
		return lines;
	}


	@Override
	protected void writeLines(LineWriter writer) throws IOException
	{
		// Same framing as collectLines; the two methods must stay in step.
		writer.writeLine("BEGIN:" + componentName);
		super.writeLines(writer);
		writer.writeLine("END:" + componentName);
	}
}
