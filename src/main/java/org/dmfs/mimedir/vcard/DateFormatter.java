package org.dmfs.mimedir.vcard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * A static helper class with date formatting methods.
 * 
 */
public class DateFormatter
{

	private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	/**
	 * SimpleDateFormat is not thread-safe, and format() also resets the time zone on this shared
	 * instance.
	 */
	private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Accepts both 20240131 and 2024-01-31 forms at the start of the string.
	 */
	private static final Pattern datePattern = Pattern.compile("^((\\d{4})-?(\\d\\d)-?(\\d\\d))");


	/**
	 * Format a date value in ISO 8601 format.
	 * 
	 * @param date
	 *            The date to format.
	 * @return The date as yyyy-MM-dd in UTC.
	 */
	public static String format(Date date)
	{
		isoDateFormat.setTimeZone(utcZone);
		return isoDateFormat.format(date);
	}

}
