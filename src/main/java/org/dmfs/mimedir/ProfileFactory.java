package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.exceptions.InvalidContentLineException;

/**
 * This factory knows all supported profile types.
 * 
 */
public abstract class ProfileFactory
{
	/**
	 * Map of known profile classes by name.
	 */
	private final static Map profileClasses = new HashMap();


	/**
	 * Register a new profile class for a given profile name.
	 * 
	 * @param profileName
	 *            the name of the profile
	 * @param profileClass
	 *            the Class
	 */
	public static void registerProfile(String profileName, Class profileClass)
	{
		// Names are stored upper-cased; later lookups upper-case their input too, so matching is
		// case-insensitive.
		profileClasses.put(profileName.toUpperCase(), profileClass);
	}


	/**
	 * Create a Profile for a given subprofile name.
	 * 
	 * @param profilename
	 *            the name of the expected profile.
	 * @param version
	 *            the MIME-DIR version
	 * @return a Profile instance
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Profile createProfileByName(String profilename, int version) throws InstantiationException, IllegalAccessException
	{
		@SuppressWarnings("unchecked")
		Class profileClass = (Class) profileClasses.get(profilename.toUpperCase());
		if (profileClass != null)
		{
			try
			{
				// Needs a public constructor taking an Integer object; a constructor taking
				// primitive int is not found by getConstructor.
				return (Profile) profileClass.getConstructor(new Class[] { Integer.class }).newInstance(new Object[] { new Integer(version) });
			}
			catch (SecurityException e)
			{
				throw (InstantiationException) new InstantiationException("could not instantiate \"" + profilename + "\"").initCause(e);
			}
			catch (IllegalArgumentException e)
			{
				throw (InstantiationException) new InstantiationException("could not instantiate \"" + profilename + "\"").initCause(e);
			}
			catch (NoSuchMethodException e)
			{
				throw (InstantiationException) new InstantiationException("could not instantiate \"" + profilename + "\"").initCause(e);
			}
			catch (IllegalAccessException e)
			{
				throw (InstantiationException) new InstantiationException("could not instantiate \"" + profilename + "\"").initCause(e);
			}
			catch (InvocationTargetException e)
			{
				throw (InstantiationException) new InstantiationException("could not instantiate \"" + profilename + "\"").initCause(e.getCause());
			}
		}

		// Reflection failures are thrown above with their cause, so only unknown names get here.
		throw new InstantiationException("\"" + profilename + "\" is not a registered profile");
	}


	/**
	 * Read the next profile from a {@link ContentLineReader}.
	 * 
	 * @param reader
	 *            the {@link ContentLineReader} to read from.
	 * @param version
	 *            the expected MIME-DIR version
	 * @return a new Profile instance or null if <code>reader</code> doesn't contain any more profiles.
	 * @throws InvalidContentLineException
	 * @throws InstantiationException
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static Profile readProfile(ContentLineReader reader, int version) throws InstantiationException, InvalidContentLineException, IOException
	{
		String fullLine = null;
		ContentLine line;

		// An invalid line throws InvalidContentLineException here instead of being skipped as in
		// Profile.parse; the null check never fails.
		while ((fullLine = reader.readLogicalLine()) != null && (line = new ContentLine(fullLine, version)) != null)
		{
			// Lines before the first BEGIN are consumed and discarded.
			if ("BEGIN".equals(line.getName().toUpperCase()))
			{
				String name = line.getValue().toUpperCase();
				Class profileClass = (Class) profileClasses.get(name);
				if (profileClass != null)
				{
					try
					{
						// The profile constructor reads the rest of the block from the same
						// reader, including its END line.
						return (Profile) profileClass.getConstructor(new Class[] { ContentLineReader.class, Integer.class }).newInstance(
							new Object[] { reader, new Integer(version) });
					}
					catch (SecurityException e)
					{
						throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
					}
					catch (IllegalArgumentException e)
					{
						throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
					}
					catch (NoSuchMethodException e)
					{
						throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
					}
					catch (IllegalAccessException e)
					{
						throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
					}
					catch (InvocationTargetException e)
					{
						throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e.getCause());
					}
				}

				throw new InstantiationException("\"" + name + "\" is not a registered profile");
			}
		}

		// Input ended without any BEGIN line.
		return null;
	}


	/**
	 * Create a Profile from {@link ContentLineReader} and a BEGIN:<TYPE> content line.
	 * 
	 * @param line
	 *            the Content line
	 * @param reader
	 *            a {@link ContentLineReader} to read parameters and attributes from
	 * @param version
	 *            the MIME-DIR version
	 * @return a Profile instance or <code>null</code> if <code>line</code> is not a BEGIN line
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings("rawtypes")
	public static Profile createProfileFromLine(ContentLine line, ContentLineReader reader, int version) throws InstantiationException, IllegalAccessException
	{
		// Non-BEGIN lines return null, and Profile.addSubProfile ignores null.
		if ("BEGIN".equals(line.getName().toUpperCase()))
		{
			String name = line.getValue().toUpperCase();
			Class profileClass = (Class) profileClasses.get(name);
			if (profileClass != null)
			{
				try
				{
					return (Profile) profileClass.getConstructor(new Class[] { ContentLineReader.class, Integer.class }).newInstance(
						new Object[] { reader, new Integer(version) });
				}
				catch (SecurityException e)
				{
					throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
				}
				catch (IllegalArgumentException e)
				{
					throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
				}
				catch (NoSuchMethodException e)
				{
					throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
				}
				catch (IllegalAccessException e)
				{
					throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e);
				}
				catch (InvocationTargetException e)
				{
					throw (InstantiationException) new InstantiationException("could not instantiate \"" + name + "\"").initCause(e.getCause());
				}
			}

			throw new InstantiationException("\"" + name + "\" is not a registered profile");
		}

		return null;
	}

}
