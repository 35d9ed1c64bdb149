package org.dmfs.dav.resources;

/**
 * Implemented by resources that can report which access privileges the current user holds on them.
 */
public interface ResourceAccess
{
	/**
	 * The privileges a resource may grant. Check for them with {@link #hasPrivilege(Privilege)}.
	 */
	enum Privilege
	{
		/** DAV:write, opaque aggregate of all write privileges */
		write,
		/** DAV:write-content, applies to existing resources */
		write_content,
		/** DAV:write-properties, applies to existing resources */
		write_properties,
		/** DAV:write-acl */
		write_acl,
		/** DAV:read, opaque aggregate of all read privileges */
		read,
		/** DAV:read-current-user-privilege-set */
		read_current_user_privilege_set,
		/** CALDAV:read-free-busy */
		read_free_busy,
		/** DAV:read-acl */
		read_acl,
		/** DAV:unlock */
		unlock,
		/** DAV:bind, applies to collection reources */
		bind,
		/** DAV:unbind, applies to collection reources */
		unbind,
		/** DAV:all */
		all
	}


	/**
	 * Return whether this resource has the given privilege.
	 * 
	 * @param privilege
	 *            The requested privilege.
	 * @return <code>true</code> if the resource has that privilege, <code>false</code> otherwise.
	 * @see Privilege
	 */
	boolean hasPrivilege(Privilege privilege);

}
