package org.dmfs.dav.resources;

/**
 * Anything with a human-readable name; callers must handle a null result.
 */
public interface Displayable
{
	/**
	 * Return the display name of this resource. May be <code>null</code> if not available.
	 */
	public String getDisplayName();

}
