package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.exceptions.InvalidContentLineException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.SubProfileException;
import org.dmfs.util.BitFlags;

/**
 * This is a base class for all Profiles.
 * 
 */
public abstract class Profile
{
	/**
	 * Map of known property classes by name.
	 */
	private final static Map propertyClasses = new HashMap();

	/**
	 * The MIME-DIR version used for this profile.
	 */
	protected final int version;


	/**
	 * Builds an empty profile; properties and sub-profiles are added afterwards through
	 * addProperty and addSubProfile.
	 */
	public Profile(int version)
	{
		this.version = version;
	}


	/**
	 * The version must be set before parse runs, because every ContentLine and sub-profile is
	 * built with it.
	 */
	public Profile(ContentLineReader reader, int version) throws IOException, InvalidContentLineException
	{
		this.version = version;
		// Consumes lines from the reader up to and including this profile's END line, so the
		// reader is left positioned after it.
		parse(reader);
	}


	/**
	 * Read the properties and sub-profiles of this profile from a {@link ContentLineReader} until the END line is reached.
	 * 
	 * @param reader
	 *            a {@link ContentLineReader} to read from
	 * @throws IOException
	 * @throws InvalidContentLineException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void parse(ContentLineReader reader) throws IOException, InvalidContentLineException
	{
		String fullLine = null;
		ContentLine line;
		// Stops at END or at the end of input; an unterminated profile just ends with whatever was
		// read so far.
		while ((fullLine = reader.readLogicalLine()) != null)
		{
			try
			{
				line = new ContentLine(fullLine, version);
			}
			catch (InvalidContentLineException e)
			{
				// An invalid line is logged and dropped; parsing continues with the next logical
				// line instead of failing the whole profile.
				Log.v("org.dmfs.mimedir.Profile", "skipping invalid content line: \"" + fullLine + "\" " + e.getMessage());
				continue;
			}

			// The END line is not checked against this profile's name, so the first END of any
			// kind closes the current profile.
			if ("END".equals(line.getName().toUpperCase()))
			{
				break;
			}
			else if ("BEGIN".equals(line.getName().toUpperCase()))
			{
				// sub-profile
				try
				{
					// The sub-profile constructor reads its own lines up to its END, so when this
					// returns the loop resumes after the nested block.
					addSubProfile(ProfileFactory.createProfileFromLine(line, reader, version));
				}
				catch (InstantiationException e)
				{
					// An unregistered or failing sub-profile is skipped: its remaining lines up to
					// its own END line are read and dropped, so they don't end up in this profile.
					e.printStackTrace();
					for (int depth = 1; depth > 0 && (fullLine = reader.readLogicalLine()) != null;)
					{
						String skipped = fullLine.toUpperCase();
						depth += skipped.startsWith("BEGIN:") ? 1 : (skipped.startsWith("END:") ? -1 : 0);
					}
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (SubProfileException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// property
				try
				{
					// Unknown or rejected properties are dropped here unless flag 16 makes
					// createProperty fall back to a generic holder.
					addProperty(createProperty(line));
				}
				catch (PropertyException e)
				{
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * Creates a {@link ContentLineHolder} instance from a {@link ContentLine}. All properties of a profile must override this method if they contain extra
	 * parameters or values.
	 * 
	 * @param line
	 *            the {@link ContentLine}
	 * @return The {@link ContentLineHolder} instance
	 * @throws PropertyException
	 *             If the {@link ContentLineHolder} could not be instantiated. For example if the property is not valid for the given profile, or it doesn't
	 *             know the property by name.
	 */
	protected ContentLineHolder createProperty(ContentLine line) throws PropertyException
	{
		String name = line.getName();
		Class propertyclass;
		try
		{
			propertyclass = getPropertyClass(name);
		}
		catch (PropertyException e)
		{
			// flag 16: fall back to a generic property for unknown names
			if (BitFlags.hasAllFlags(version, 16))
			{
				// With flag 16 set in version, unknown names keep their raw line so they are
				// written back unchanged.
				return new ContentLineHolder(line);
			}
			else
			{
				throw e;
			}
		}

		try
		{
			// Property classes need a public constructor taking exactly one ContentLine; any other
			// signature ends in a PropertyException.
			return (ContentLineHolder) propertyclass.getConstructor(new Class[] { ContentLine.class }).newInstance(new Object[] { line });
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


	/**
	 * Returns the right class object for a given property. This is used by {createProperty}.
	 * 
	 * @param name
	 *            the name of the property.
	 * @return The Class object of the right class
	 * @throws PropertyException
	 *             if the profile doesn't know the given property.
	 */
	protected Class getPropertyClass(String name) throws PropertyException
	{
		// The lookup is by the name exactly as given, without case folding, unlike the upper-cased
		// keys of propertiesByName.
		Class cls = (Class) propertyClasses.get(name);

		// The class must also be a ContentLineHolder subtype, otherwise the name counts as
		// unknown.
		if (cls != null && ContentLineHolder.class.isAssignableFrom(cls))
		{
			return cls;
		}
		else
		{
			throw new PropertyException("\"" + name + "\" not applicable for current profile");
		}
	}

	/**
	 * a generic ArrayList with all properties in the order as they appeared. This list should be used when writing the profile back.
	 */
	protected final ArrayList properties = new ArrayList();

	/**
	 * a Map with all properties by name. This should be used to perform fast searches by property name if we are looking for the first field only.
	 */
	protected final Map propertiesByName = new HashMap();

	/**
	 * a Map with all properties by type. This should be used to get all properties of the given type.
	 */
	protected final Map propertiesByClass = new HashMap();


	/**
	 * Add a property to the Profile.
	 * 
	 * @param property
	 */
	public void addProperty(ContentLineHolder property)
	{
		if (property != null)
		{
			// Keys are upper-cased, so getPropertiesNamed and getFirstProperty only match when
			// called with an upper-case name.
			String key = property.getName().toUpperCase();
			// The same holder added twice appears twice in properties and the name list but once
			// in the class set.
			properties.add(property);

			List tmp = (List) propertiesByName.get(key);
			if (tmp == null)
			{
				tmp = new ArrayList();
				propertiesByName.put(key, tmp);
			}
			tmp.add(property);

			Set tmps = (Set) propertiesByClass.get(property.getClass());
			if (tmps == null)
			{
				tmps = new HashSet();
				propertiesByClass.put(property.getClass(), tmps);
			}
			tmps.add(property);
		}

	}

	/**
	 * an ArrayList for all sub-profiles in the order as they appeared.
	 */
	protected final ArrayList subProfiles = new ArrayList();

	/**
	 * a Map for sub-profiles by type.
	 */
	protected final Map subProfilesByType = new HashMap();

	/**
	 * a Map with all sub-profiles by profile class. This should be used to get all profiles of the given type.
	 */
	protected final Map subProfilesByClass = new HashMap();


	/**
	 * Add a sub-profile. Some profiles may not accept sub-profiles. In those cases this method should throw a {@link SubProfileException}.
	 * 
	 * @param subProfile
	 *            the sub-profile to add
	 * @throws SubProfileException
	 */
	public void addSubProfile(Profile subProfile) throws SubProfileException
	{
		if (subProfile != null)
		{
			// Sub-profiles are not indexed in subProfilesByType here; only the ordered list and
			// the class index are kept.
			subProfiles.add(subProfile);

			Set tmps = (Set) subProfilesByClass.get(subProfile.getClass());
			if (tmps == null)
			{
				tmps = new HashSet();
				subProfilesByClass.put(subProfile.getClass(), tmps);
			}
			tmps.add(subProfile);
		}
	}


	/**
	 * Add a profile as first sub-profile, in contrast to {@link #addSubProfile} which adds a profile as last sub-profile.<br/>
	 * This is handy for example to force an alarm to be displayed as first sub-profile of an event.
	 * 
	 * @param subProfile
	 * @throws SubProfileException
	 */
	public void prependSubProfile(Profile subProfile) throws SubProfileException
	{
		if (subProfile != null)
		{
			// Inserting at index 0 moves the sub-profile first in output order; the class index is
			// a HashSet and keeps no order.
			subProfiles.add(0, subProfile);

			Set tmps = (Set) subProfilesByClass.get(subProfile.getClass());
			if (tmps == null)
			{
				tmps = new HashSet();
				subProfilesByClass.put(subProfile.getClass(), tmps);
			}
			tmps.add(subProfile);
		}

	}


	/**
	 * Returns all profiles of the given profile type. Profile types are identified by the corresponding {@link Profile} subclass.
	 * 
	 * @param profileClass
	 *            the expected {@link Profile} subclass
	 * @return a Set containing all profiles of the given type, or <code>null</code> if there is no such profile. The returned set should not be updated or
	 *         otherwise modified.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set getSubProfiles(Class profileClass)
	{
		// Returns the live internal set, or null when no sub-profile of exactly that class was
		// ever added; subclasses are not matched.
		return (Set) subProfilesByClass.get(profileClass);
	}


	/**
	 * Remove a property
	 * 
	 * @param property
	 */
	public void removeProperty(ContentLineHolder property)
	{
		@SuppressWarnings("unchecked")
		List tmps;
		if (property != null)
		{
			String key = property.getName().toUpperCase();
			// List.remove drops only the first equal element, so a holder added twice stays once
			// in the ordered list.
			properties.remove(property);
			tmps = (List) propertiesByName.get(key);
			if (tmps != null)
			{
				tmps.remove(property);
			}
			Set classTmps = (Set) propertiesByClass.get(property.getClass());
			if (classTmps != null)
			{
				classTmps.remove(property);
			}
		}
	}


	/**
	 * Remove a sub profile profile.
	 * 
	 * @param subProfile
	 *            the subprofile to remove
	 */
	public void removeSubProfile(Profile subProfile)
	{
		if (subProfile != null)
		{
			subProfiles.remove(subProfile);

			Set tmp = (Set) subProfilesByClass.get(subProfile.getClass());
			if (tmp != null)
			{
				tmp.remove(subProfile);
			}
		}
	}


	/**
	 * Returns the internal list itself; changes to it bypass the name and class indexes.
	 */
	public ArrayList getProperties()
	{
		return properties;
	}


	/**
	 * Returns all properties with the given name. Some properties can appear multiple times in a profile. The returned set must not be changed by the caller.
	 * 
	 * @param name
	 *            the property name to look for
	 * @return a {@link List} of all properties with the given name.
	 */
	public List getPropertiesNamed(String name)
	{
		// An absent name yields a fresh empty list, while a present name yields the live internal
		// list.
		List result = (List) propertiesByName.get(name);

		return result == null ? new ArrayList() : result;
	}


	/**
	 * Returns the first property with the given name. Use this method to load properties that can only appear once in the given profile, e.g. `SUMMARY' field.
	 * 
	 * @param name
	 *            the expected property name
	 * @return A {@link ContentLineHolder} with the given name or <code>null</code> if there is no such property.
	 */
	public ContentLineHolder getFirstProperty(String name)
	{
		@SuppressWarnings("unchecked")
		List result = (List) propertiesByName.get(name);

		// The first element is the earliest added property with that name, since addProperty
		// appends.
		return result == null ? null : (result.size() == 0 ? null : (ContentLineHolder) result.get(0));
	}


	/**
	 * Remove all properties by name.
	 * 
	 * @param name
	 *            The name of the properties to remove.
	 */
	public void removeProperties(String name)
	{
		// Iterates over a copy because removeProperty changes the very list returned by
		// getPropertiesNamed; duplicates collapse to one removal each.
		for (Iterator i = new HashSet(getPropertiesNamed(name)).iterator(); i.hasNext();)
		{
			removeProperty((ContentLineHolder) i.next());
		}
	}


	/**
	 * Replaces all properties having the same name as <code>property</code> with <code>property</code>.
	 * 
	 * @param property
	 *            The new property.
	 */
	public void replaceProperty(ContentLineHolder property)
	{
		// The new property is appended at the end of the ordered list, not at the position of the
		// properties it replaces.
		removeProperties(property.getName().toUpperCase());
		addProperty(property);
	}


	/**
	 * Same as {@link #getSubProfiles(Class)}, but returns a copy, so the caller may remove components while it iterates.
	 * 
	 * @param componentClass
	 *            the expected {@link Profile} subclass
	 * @return a new Set containing all components of the given type, or <code>null</code> if there is no such component.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set getComponents(Class componentClass)
	{
		Set result = getSubProfiles(componentClass);
		return result == null ? null : new HashSet(result);
	}


	/**
	 * Same as {@link #addSubProfile(Profile)}.
	 */
	public void addComponent(Profile component) throws SubProfileException
	{
		addSubProfile(component);
	}


	/**
	 * Same as {@link #addSubProfile(Profile)}.
	 */
	public void addProfile(Profile profile) throws SubProfileException
	{
		addSubProfile(profile);
	}


	/**
	 * Same as {@link #addSubProfile(Profile)}.
	 */
	public void addEntity(Profile component) throws SubProfileException
	{
		addSubProfile(component);
	}


	/**
	 * Same as {@link #removeSubProfile(Profile)}.
	 */
	public void removeComponent(Profile component)
	{
		removeSubProfile(component);
	}


	/**
	 * Same as {@link #removeSubProfile(Profile)}.
	 */
	public void removeProfile(Profile profile)
	{
		removeSubProfile(profile);
	}


	/**
	 * Same as {@link #getProperties()}.
	 */
	public ArrayList getAllEntities()
	{
		return getProperties();
	}


	/**
	 * Same as {@link #getPropertiesNamed(String)}, but returns a copy, so the caller may remove entities while it iterates.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List getEntities(String name)
	{
		return new ArrayList(getPropertiesNamed(name));
	}


	/**
	 * Same as {@link #addProperty(ContentLineHolder)}.
	 */
	public void addEntity(ContentLineHolder entity)
	{
		addProperty(entity);
	}


	/**
	 * Same as {@link #removeProperty(ContentLineHolder)}.
	 */
	public void removeEntity(ContentLineHolder entity)
	{
		removeProperty(entity);
	}


	/**
	 * Same as {@link #replaceProperty(ContentLineHolder)}.
	 */
	public void replaceEntity(ContentLineHolder entity)
	{
		replaceProperty(entity);
	}


	/**
	 * Add all content lines to lines.
	 * 
	 * @param lines
	 *            an {@link ArrayList} with all content lines that have been collected so far. <code>collectLines</code> will add all of its content lines here.
	 *            This must not be <code>null</code>.
	 * @return lines.
	 */
	public ArrayList collectLines(ArrayList lines)
	{
		for (Iterator it = properties.iterator(); it.hasNext();)
		{
			// Each property is folded at 76 characters; sub-profiles follow all properties,
			// regardless of the original interleaving.
			lines.add(ContentLine.foldLine(((ContentLineHolder) it.next()).toString(), 76));
		}
		for (Iterator it = subProfiles.iterator(); it.hasNext();)
		{
			((Profile) it.next()).collectLines(lines);
		}

		return lines;
	}


	/**
	 * Returns the profile name.
	 * 
	 * @return the profile name.
	 */
	public abstract String getName();


	/**
	 * Write the profile to an output stream.
	 * 
	 * @param os
	 *            the {@link OutputStream} to write to
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException
	{
		// The writer width is 77 here against 76 used by collectLines, so write and toString can
		// fold differently.
		writeLines(new LineWriter(os, 77));
	}


	/**
	 * Write all lines of the profile to a {@link LineWriter}.
	 * 
	 * @param lw
	 *            The {@link LineWriter} to write to.
	 * @throws IOException
	 *             if something went wrong while writing to <code>lw</code>.
	 */
	protected void writeLines(LineWriter lw) throws IOException
	{
		// Properties are written before any sub-profile, matching collectLines.
		for (Iterator it = properties.iterator(); it.hasNext();)
		{
			((ContentLineHolder) it.next()).writeTo(lw);
		}
		for (Iterator it = subProfiles.iterator(); it.hasNext();)
		{
			((Profile) it.next()).writeLines(lw);
		}
	}


	@Override
	public String toString()
	{
		ArrayList lines = collectLines(new ArrayList());
		// The empty trailing element makes the joined text end with a CRLF after the last line.
		lines.add("");

		return TextUtils.join("\r\n", lines);
	}
}
