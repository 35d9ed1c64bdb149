/*
 * Implements the vcard profile on top of Profile: a static registry maps property names to an
 * entity class and a TypeFilter, and both parsing and creation build entities reflectively from
 * it. createProperty uses the (ContentLine, TypeFilter) constructor for parsed lines, while
 * createEntity uses the (group, name, TypeFilter, value) constructor whose last parameter matches
 * the value's runtime class. Names missing from the registry fail with PropertyException, except
 * while parsing with flag 16 set in the version, when the raw line is kept. Output is wrapped in
 * BEGIN:VCARD and END:VCARD, and writeLines first adds VERSION, PRODID, FN and N if they are
 * missing.
 */
package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineHolder;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.exceptions.ComponentException;
import org.dmfs.mimedir.exceptions.ProfileException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.util.BitFlags;

/**
 * Class implementing the vcard profile.
 * 
 */
public class VCard extends org.dmfs.mimedir.Profile
{
	/**
	 * Keyed by the name exactly as registered; lookups do no case folding, so only the exact
	 * spellings below, such as "EMAIL", are found.
	 */
	private final static Map entityRegistry = new HashMap();
	/**
	 * Each filter instance is shared by every entity of its kind in all VCard objects.
	 */
	private final static TypeFilter emailTypes = new EmailTypes();
	private final static TypeFilter imTypes = new ImTypes();
	private final static TypeFilter telTypes = new TelTypes();
	private final static TypeFilter urlTypes = new UrlTypes();
	private final static TypeFilter addressTypes = new AddressTypes();
	private final static TypeFilter relatedTypes = new RelatedTypes();

	/**
	 * Filled once at class load, before any constructor or createEntity call can look a name up;
	 * registering a name twice keeps only the last entry.
	 */
	static
	{
		registerEntity(new EntityInfo(TextEntity.class, "EMAIL", emailTypes));
		registerEntity(new EntityInfo(TextEntity.class, "FN", 1, 1));
		registerEntity(new EntityInfo(TextEntity.class, "PRODID", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "NICKNAME"));
		registerEntity(new EntityInfo(TextEntity.class, "NOTE"));
		registerEntity(new EntityInfo(TextEntity.class, "ROLE"));
		registerEntity(new EntityInfo(TextEntity.class, "TEL", telTypes));
		registerEntity(new EntityInfo(TextEntity.class, "TITLE"));
		registerEntity(new EntityInfo(TextEntity.class, "UID"));
		registerEntity(new EntityInfo(TextEntity.class, "REV"));
		registerEntity(new EntityInfo(TextEntity.class, "URL", urlTypes));
		registerEntity(new EntityInfo(TextEntity.class, "VERSION", 1, 1));
		registerEntity(new EntityInfo(TextEntity.class, "X-AIM", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-JABBER", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-ICQ", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-MSN", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-SKYPE", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-SKYPE-USERNAME", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-TWITTER", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-QQ", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-YAHOO", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-GROUPWISE", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-GADUGADU", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "IMPP", imTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-FIRST-NAME"));
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-MIDDLE-NAME"));
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-LAST-NAME"));
		registerEntity(new EntityInfo(TextEntity.class, "KIND", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "MEMBER"));
		registerEntity(new EntityInfo(TextEntity.class, "X-MS-TEL"));
		registerEntity(new EntityInfo(TextEntity.class, "X-ABSHOWAS", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "X-ABLABEL"));
		registerEntity(new EntityInfo(TextEntity.class, "X-ABRELATEDNAMES", relatedTypes));
		registerEntity(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-KIND", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-MEMBER"));

		// Created values for these are semicolon-joined components, e.g. an N built from {"Doe",
		// "John"} becomes "Doe;John".
		registerEntity(new EntityInfo(StructuredTextEntity.class, "N", 1, 1));
		registerEntity(new EntityInfo(StructuredTextEntity.class, "ADR", addressTypes));
		registerEntity(new EntityInfo(StructuredTextEntity.class, "ORG"));

		// CATEGORIES values are joined with commas.
		registerEntity(new EntityInfo(TextListEntity.class, "CATEGORIES"));

		registerEntity(new EntityInfo(DateEntity.class, "BDAY", 0, 1));
		registerEntity(new EntityInfo(DateEntity.class, "X-ANNIVERSARY", 0, 1));
		registerEntity(new EntityInfo(DateEntity.class, "ANNIVERSARY", 0, 1));
		registerEntity(new EntityInfo(DateEntity.class, "X-ABDATE"));

		registerEntity(new EntityInfo(PhotoEntity.class, "PHOTO"));
	}


	/**
	 * Create a new vcard object with VERSION and PRODID properties.
	 * 
	 * @param version
	 *            The version flags passed to the profile.
	 */
	public VCard(Integer version) throws IOException, ProfileException, PropertyException
	{
		super(version);
		// The String value selects the (String, String, TypeFilter, String) constructor of
		// TextEntity.
		addProperty(createEntity("", "VERSION", "3.0"));
		addProperty(createEntity("", "PRODID", "-//vcardlib.example//mimedir.vcard//EN"));
	}


	/**
	 * Parse a vcard component.
	 * 
	 * @param reader
	 *            The reader to read the content lines from.
	 * @param version
	 *            The version flags passed to the profile.
	 */
	public VCard(ContentLineReader reader, Integer version) throws IOException, ProfileException
	{
		super(reader, version);
	}


	/**
	 * Register a property class for a specific field name.
	 * 
	 * @param info
	 *            The description of the entity, holding the field name and the class to instantiate for it.
	 */
	public static void registerEntity(EntityInfo info)
	{
		// A registered class needs a public (ContentLine, TypeFilter) constructor for parsing and
		// a (String, String, TypeFilter, value class) one for each value type passed to
		// createEntity.
		entityRegistry.put(info.name, info);
	}


	@Override
	protected ContentLineHolder createProperty(ContentLine line) throws PropertyException
	{
		final String name = line.getName();

		EntityInfo info = null;
		try
		{
			// Unregistered names land in the catch below: with flag 16 set in version the line is
			// kept undecoded as a plain ContentLineHolder, otherwise the PropertyException is
			// passed on.
			info = getEntityInfo(name);
		}
		catch (PropertyException e)
		{
			// entity not supported
			if (BitFlags.hasAllFlags(version, 16))
			{
				// be lenient and do not decode the value
				return new ContentLineHolder(line);
			}
			else
			{
				// throw the exception
				throw e;
			}
		}

		try
		{
			// The constructor is looked up by exact parameter types; any exception thrown inside
			// it arrives as InvocationTargetException, and every reflective failure is printed and
			// turned into a PropertyException naming the property.
			return (VCardEntity) info.entityClass.getConstructor(ContentLine.class, TypeFilter.class).newInstance(line, info.typeFilter);

		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new PropertyException("could not instantiate \"" + name + "\"");
		}
	}


	@Override
	protected Class getPropertyClass(String propertyName) throws PropertyException
	{
		// Unregistered names throw PropertyException rather than returning null.
		return getEntityInfo(propertyName).entityClass;
	}


	private static EntityInfo getEntityInfo(String entityName) throws PropertyException
	{
		final EntityInfo info = (EntityInfo) entityRegistry.get(entityName);
		if (info == null)
		{
			throw new PropertyException("\"" + entityName + "\" not applicable for current profile");
		}
		else
		{
			return info;
		}
	}


	/**
	 * Builds a new entity from a plain value. The constructor is matched on value.getClass()
	 * exactly: a String picks the String constructor, a String[] the array one and a byte[]
	 * PhotoEntity's byte one, but a java.sql.Date or a LinkedList finds none and ends in
	 * PropertyException. A null value throws NullPointerException before any lookup.
	 */
	public static VCardEntity createEntity(String group, String name, Object value) throws PropertyException
	{
		EntityInfo info = getEntityInfo(name);

		try
		{

			return (VCardEntity) info.entityClass.getConstructor(new Class[] { String.class, String.class, TypeFilter.class, value.getClass() }).newInstance(
				new Object[] { group, name, info.typeFilter, value });
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// initCause keeps the reflective error as the cause; the cast is needed because
			// initCause returns Throwable.
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (PropertyException) new PropertyException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}


	@Override
	public void addSubProfile(Profile subProfile) throws ComponentException
	{
		// Every sub-profile is refused, so a vcard holds properties only.
		throw new ComponentException("vcard does not allow components");
	}


	@Override
	public ArrayList collectLines(ArrayList lines)
	{
		// Only wraps what the superclass collects; missing properties are not added here, unlike
		// in writeLines.
		lines.add("BEGIN:VCARD");
		super.collectLines(lines);
		lines.add("END:VCARD");
		return lines;
	}


	@Override
	public void writeLines(org.dmfs.mimedir.LineWriter writer) throws IOException
	{
		// Runs first so the properties it adds are already present when super.writeLines writes
		// them.
		addMissingProperties();
		writer.writeLine("BEGIN:VCARD");
		super.writeLines(writer);
		writer.writeLine("END:VCARD");
	}


	/**
	 * Checks for the most required fields and adds them with fixed or empty values if they're missing. By now this inserts VERSION, PRODID, FN, and N if they
	 * are missing.
	 */
	public void addMissingProperties()
	{
		try
		{
			// Each check only tests whether a name is absent; an existing but empty property is
			// kept as it is.
			if (getPropertiesNamed("VERSION").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing VERSION");
				addProperty(createEntity("", "VERSION", "3.0"));
			}

			if (getPropertiesNamed("PRODID").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing PRODID");
				addProperty(createEntity("", "PRODID", "-//vcardlib.example//mimedir.vcard//EN"));
			}

			if (getPropertiesNamed("FN").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing FN");
				// FN gets an empty text and N a single empty component, so both end up with empty
				// values.
				addProperty(createEntity("", "FN", ""));
			}

			if (getPropertiesNamed("N").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing N");
				addProperty(createEntity("", "N", new String[] { "" }));
			}
		}
		catch (PropertyException e)
		{
			// A failure skips the remaining checks, while properties added before it stay.
			e.printStackTrace();
		}

	}


	@Override
	public String getName()
	{
		// The name includes a charset parameter, so it reads as a full media type.
		return "text/vcard; charset=utf-8";
	}
}
