package org.dmfs.dav.resources;

/**
 * Abstract representation of a dav collection that supports calendar components.
 * 
 */
public abstract class AbstractCalendarResource extends AbstractResource implements Displayable
{
	/**
	 * Calendar component kinds a collection can be asked about through supportsComponent and
	 * acceptsComponent; the names match the iCalendar component names.
	 */
	public enum ComponentType
	{
		VAVAILABILITY, VEVENT, VTODO, VTIMEZONE, VJOURNAL, VFREEBUSY, VPOLL
	}


	/**
	 * Return the color of this resource.
	 * 
	 * @return The color, or <code>null</code> if it could not be determined.
	 */
	public abstract Integer getColor();


	/**
	 * Return whether this collection supports particular components.
	 */
	public abstract boolean supportsComponent(ComponentType component);


	/**
	 * Return whether this collection accepts particular components.
	 */
	public abstract boolean acceptsComponent(ComponentType component);

}
