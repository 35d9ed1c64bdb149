/*
 * Holds a signed RFC 5545 duration as a sign plus five non-negative unit fields. parse fills the
 * fields from text and setMillis fills them from a millisecond length; both overwrite every field,
 * so one instance can be reused. getMillis and addTo turn the fields into a signed millisecond
 * value, and toString writes them back as text.
 */
package external.android.provider;

import java.text.ParseException;

/**
 * An RFC 5545 duration like "P1W", "-PT15M" or "P1DT2H30M".
 */
public class EventDuration
{
	/**
	 * Unit lengths in milliseconds; setMillis divides them by SECOND so it can work in whole
	 * seconds.
	 */
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	/**
	 * 1 or -1
	 */
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;

	/**
	 * Parse a duration.
	 * 
	 * @throws ParseException
	 *             if the string is no duration.
	 */
	public void parse(String duration) throws ParseException
	{
		// Resets every field first, so no value from an earlier parse or setMillis survives into
		// this one.
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		if (duration == null)
		{
			throw new ParseException("no duration", 0);
		}
		String s = duration.trim().toUpperCase();
		int pos = 0;
		if (s.startsWith("-") || s.startsWith("+"))
		{
			sign = s.charAt(0) == '-' ? -1 : 1;
			pos++;
		}
		// Requires a 'P' after the optional sign and at least one character after it; the pos++
		// inside the test moves past the 'P'.
		if (pos >= s.length() || s.charAt(pos++) != 'P' || pos == s.length())
		{
			throw new ParseException("invalid duration " + duration, pos);
		}
		boolean time = false;
		// -1 means no digit has been read since the last designator. Example: in "-PT15M" the
		// digits build 15, which is stored when 'M' is reached.
		int number = -1;
		for (; pos < s.length(); ++pos)
		{
			char c = s.charAt(pos);
			if (c >= '0' && c <= '9')
			{
				number = (number < 0 ? 0 : number * 10) + c - '0';
				continue;
			}
			// 'T' is accepted only once, and only when no digits are waiting for a designator.
			if (c == 'T' && !time && number < 0)
			{
				time = true;
				continue;
			}
			if (number < 0)
			{
				throw new ParseException("invalid duration " + duration, pos);
			}
			// W and D are accepted only before 'T', and H, M and S only after it. A repeated
			// designator overwrites the earlier value.
			if (c == 'W' && !time)
			{
				weeks = number;
			}
			else if (c == 'D' && !time)
			{
				days = number;
			}
			else if (c == 'H' && time)
			{
				hours = number;
			}
			else if (c == 'M' && time)
			{
				minutes = number;
			}
			else if (c == 'S' && time)
			{
				seconds = number;
			}
			else
			{
				throw new ParseException("invalid duration " + duration, pos);
			}
			number = -1;
		}
		// Digits left at the end with no designator, as in "P5", are rejected.
		if (number >= 0)
		{
			throw new ParseException("invalid duration " + duration, pos);
		}
	}

	/**
	 * Returns the signed length in milliseconds.
	 */
	public long getMillis()
	{
		// Example: "P1DT2H30M" gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000.
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}

	/**
	 * Set the length in milliseconds: whole weeks as weeks, anything else as days, hours, minutes and seconds.
	 */
	public void setMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		// Any part below one second is dropped.
		long rest = Math.abs(millis) / SECOND;
		weeks = 0;
		// Only an exact, non-zero multiple of a week becomes weeks. Example: 1,209,600,000 ms
		// gives weeks=2. 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
		if (rest > 0 && rest % (WEEK / SECOND) == 0)
		{
			weeks = (int) (rest / (WEEK / SECOND));
			rest = 0;
		}
		days = (int) (rest / (DAY / SECOND));
		hours = (int) (rest % (DAY / SECOND) / (HOUR / SECOND));
		minutes = (int) (rest % (HOUR / SECOND) / (MINUTE / SECOND));
		seconds = (int) (rest % (MINUTE / SECOND));
	}

	/**
	 * Returns the given time plus this duration.
	 */
	public long addTo(long millis)
	{
		return millis + getMillis();
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(sign < 0 ? "-P" : "P");
		if (weeks != 0)
		{
			result.append(weeks).append('W');
		}
		if (days != 0)
		{
			result.append(days).append('D');
		}
		// A zero duration still gets a time part and prints as "PT0S". "P2W" and "P1D" leave the
		// time part out.
		if (hours != 0 || minutes != 0 || seconds != 0 || weeks == 0 && days == 0)
		{
			result.append('T');
			if (hours != 0)
			{
				result.append(hours).append('H');
			}
			if (minutes != 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds != 0 || hours == 0 && minutes == 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
