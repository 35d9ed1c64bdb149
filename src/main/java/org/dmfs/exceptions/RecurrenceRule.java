package org.dmfs.exceptions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A recurrence rule (RRULE value) checked against RFC 5545, or leniently like the RFC 2445 era clients wrote them.
 */
public class RecurrenceRule
{
	public enum Mode
	{
		/**
		 * Every part must be a known, well-formed upper case NAME=VALUE pair.
		 */
		RFC5545_STRICT,

		/**
		 * Names and values may be lower case, empty parts are skipped and unknown parts are dropped.
		 */
		RFC2445_LAX
	}

	private static final String FREQ = "SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY";
	private static final String WEEKDAY = "(SU|MO|TU|WE|TH|FR|SA)";
	/**
	 * One to three digits with an optional sign, comma separated, as in "-1,15,+200". Ranges are
	 * not checked, so "999" passes.
	 */
	private static final String NUMBERS = "[+-]?\\d{1,3}(,[+-]?\\d{1,3})*";

	private static final Map<String, Pattern> PARTS = new LinkedHashMap<String, Pattern>();
	static
	{
		PARTS.put("FREQ", Pattern.compile(FREQ));
		// Eight digits, optionally followed by T, six digits and an optional Z.
		PARTS.put("UNTIL", Pattern.compile("\\d{8}(T\\d{6}Z?)?"));
		PARTS.put("COUNT", Pattern.compile("\\d+"));
		PARTS.put("INTERVAL", Pattern.compile("\\d+"));
		PARTS.put("BYSECOND", Pattern.compile(NUMBERS));
		PARTS.put("BYMINUTE", Pattern.compile(NUMBERS));
		PARTS.put("BYHOUR", Pattern.compile(NUMBERS));
		// Optional signed one- or two-digit prefix before each weekday, as in "1MO,-2FR,SU".
		PARTS.put("BYDAY", Pattern.compile("([+-]?\\d{1,2})?" + WEEKDAY + "(,([+-]?\\d{1,2})?" + WEEKDAY + ")*"));
		PARTS.put("BYMONTHDAY", Pattern.compile(NUMBERS));
		PARTS.put("BYYEARDAY", Pattern.compile(NUMBERS));
		PARTS.put("BYWEEKNO", Pattern.compile(NUMBERS));
		PARTS.put("BYMONTH", Pattern.compile(NUMBERS));
		PARTS.put("BYSETPOS", Pattern.compile(NUMBERS));
		PARTS.put("WKST", Pattern.compile(WEEKDAY));
	}

	/**
	 * The parts of the rule by name, FREQ first.
	 */
	private final Map<String, String> parts = new LinkedHashMap<String, String>();

	/**
	 * Parse a rule.
	 * 
	 * @throws DavException
	 *             if the rule is invalid in the given mode.
	 */
	public RecurrenceRule(String rule, Mode mode) throws DavException
	{
		boolean strict = mode == Mode.RFC5545_STRICT;
		// FREQ goes in first with a null value, so it leads in toString. The null also shows
		// whether FREQ was ever given.
		parts.put("FREQ", null);
		// The limit -1 keeps trailing empty parts, so strict mode rejects "FREQ=DAILY;".
		for (String part : rule.split(";", -1))
		{
			if (!strict)
			{
				// An English locale keeps upper-casing independent of the device language.
				part = part.trim().toUpperCase(Locale.ENGLISH);
				if (part.length() == 0)
				{
					continue;
				}
			}
			int eq = part.indexOf('=');
			// A part without '=' or starting with '=' becomes a name with an empty value.
			String name = eq > 0 ? part.substring(0, eq) : part;
			String value = eq > 0 ? part.substring(eq + 1) : "";
			Pattern valid = PARTS.get(name);
			if (valid == null && !strict)
			{
				// drop what the rule does not know
				continue;
			}
			// In strict mode, X- names pass without a value check. A repeated name throws, but the
			// first FREQ passes because its slot holds null.
			if (valid == null && !name.startsWith("X-") || valid != null && !valid.matcher(value).matches() || parts.get(name) != null)
			{
				throw new DavException("invalid part '" + part + "' in RRULE '" + rule + "'");
			}
			parts.put(name, value);
		}
		if (parts.get("FREQ") == null)
		{
			throw new DavException("RRULE without FREQ '" + rule + "'");
		}
		// Lax mode keeps a rule that has both COUNT and UNTIL.
		if (strict && parts.containsKey("COUNT") && parts.containsKey("UNTIL"))
		{
			throw new DavException("RRULE with COUNT and UNTIL '" + rule + "'");
		}
	}

	/**
	 * Returns the rule without the "RRULE:" name, FREQ first.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			if (result.length() > 0)
			{
				result.append(';');
			}
			// Parts come out in input order after FREQ, so lax input "freq=weekly;byday=mo" gives
			// "FREQ=WEEKLY;BYDAY=MO".
			result.append(part.getKey()).append('=').append(part.getValue());
		}
		return result.toString();
	}
}
