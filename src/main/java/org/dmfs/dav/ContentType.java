package org.dmfs.dav;

/**
 * The value of a Content-Type header.
 * 
 */
public class ContentType
{
	/**
	 * The media type (type/subtype) without parameters, or <code>null</code> if there is no content type.
	 */
	public final String mediaType;


	/**
	 * @param contentType
	 *            The value of a Content-Type header, may be <code>null</code>.
	 */
	public ContentType(String contentType)
	{
		if (contentType == null)
		{
			mediaType = null;
			return;
		}
		int semicolon = contentType.indexOf(';');
		// Everything from the first ';' on is dropped and case is kept. For example,
		// "text/calendar; charset=utf-8" gives "text/calendar".
		mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
	}
}
