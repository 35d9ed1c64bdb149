package org.dmfs.mimedir.icalendar;

import java.util.TimeZone;

/**
 * Maps time zone names to the ids of {@link TimeZone}.
 * 
 */
public class TimeZoneMapper
{

	/**
	 * Returns the {@link TimeZone} id for a time zone name. Known ids are returned as they are, names with a prefix like "/mozilla.org/20050126_1/Europe/Berlin"
	 * give the id they end with. Other names are returned unchanged.
	 * 
	 * @param timezone
	 *            The time zone name, may be <code>null</code>.
	 * @return The time zone id.
	 */
	public static String normalize(String timezone)
	{
		// Unknown ids resolve to GMT and fail the equals check, so they go on to the suffix
		// search.
		if (timezone == null || TimeZone.getTimeZone(timezone).getID().equals(timezone))
		{
			return timezone;
		}
		String result = timezone;
		for (String id : TimeZone.getAvailableIDs())
		{
			// The first suffix match is always taken; after that only a longer id replaces it, so
			// the most specific id wins.
			if (timezone.endsWith("/" + id) && (result == timezone || id.length() > result.length()))
			{
				result = id;
			}
		}
		return result;
	}
}
