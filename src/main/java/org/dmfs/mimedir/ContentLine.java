package org.dmfs.mimedir;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Base64;

import org.dmfs.mimedir.exceptions.MalformedLineException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.util.BitFlags;
import org.dmfs.util.DecodeException;
import org.dmfs.util.QuotedPrintable;
import org.dmfs.util.StringUtils;

/**
 * Helper class for parsing and writing MIME directory files.
 * <p>
 * Option flags: 1 = lenient parsing (spaces, unnamed parameters, quoted-printable and 8bit values), 2 = accept any value, 4 = decode the value before
 * writing, 8 = write unnamed parameters, 64 = use "BASE64" instead of "B" as encoding name, 128 = write compound parameters.
 * </p>
 */
public class ContentLine
{

	// RegEx to parse Directory Entry lines
	private final static Pattern NAME_PATTERN = Pattern.compile("([a-zA-Z0-9-]+\\.)?([a-zA-Z0-9-]+)");

	// RegEx to get all parameters from the end of the line
	// (first matching group is the parameter section including the delimiter ';')
	private final static Pattern PARAMS_PATTERN = Pattern
		.compile("((;([a-zA-Z0-9-]+)(=)(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*):");

	// RegEx to get all parameters from the end of the line (first matching group is the parameter section including the delimiter ';')
	// this version accepts additional spaces and unnamed parameters
	private final static Pattern PARAMS_PATTERN_LENIENT = Pattern
		.compile("^((;\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*)\\s*:\\s*");

	// RegEx to parse parameters and their values in strict mode
	// (first matching group is the parameter name, second one is the delimiter '=' and the third one is the values list)
	private final static Pattern PARAM_PATTERN = Pattern
		.compile(";([a-zA-Z0-9-]+)(=)((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)");

	// RegEx to parse parameters and their values in lenient mode
	// (first matching group is the parameter name, second one is the delimiter '=' and the third one is the values list)
	// allows spaces around parameter names, delimiters and after the list of parameter values
	private final static Pattern SPACED_PARAM_PATTERN = Pattern
		.compile(";\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)\\s*");

	// RegEx to parse parameter values
	private final static Pattern VALUE_PATTERN = Pattern
		.compile("(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,)?");

	// RegEx for the simple values
	private final static Pattern PLAIN_VALUE_PATTERN = Pattern.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F]*");

	// RegEx for the simple multivalues
	private final static Pattern PLAIN_VALUE_PATTERN_STRICT = Pattern.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F\\x0D\\x0A]*");

	// ThreadLocal cache of Matcher instances
	@SuppressWarnings("rawtypes")
	private final static ThreadLocal MATCHER_CACHE = new ThreadLocal()
	{

		// Holds one Matcher per Pattern for each thread; matchers are not thread safe, so they
		// must not be shared between threads.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Map createMap()
		{
			return new HashMap();
		}


		@Override
		public Object initialValue()
		{
			// Each thread gets its own map the first time it calls get().
			return createMap();
		}
	};

	/**
	 * The options used by this content line.
	 */
	private final int options;

	/**
	 * The group name of this content line.
	 */
	private final String group;

	/**
	 * Name of the content line in uppercase.
	 */
	private final String name;

	/**
	 * The content lines parameters. A map of string sets.
	 */
	private Map parameters;

	/**
	 * Content line value
	 */
	protected String value;


	/**
	 * Create a new content line by parsing the given line.
	 * 
	 * @param line
	 *            The line to parse.
	 * @param options
	 *            The parse options.
	 * @throws MalformedLineException
	 */
	public ContentLine(String line, int options) throws MalformedLineException
	{
		super();

		this.options = options;

		Matcher lineMatcher = cachedMatcher(NAME_PATTERN, line);
		if (lineMatcher.lookingAt())
		{
			String group = lineMatcher.group(1);
			// check if there's a group
			this.group = (!TextUtils.isEmpty(group)) ? group.substring(0, group.length() - 1) : "";

			// get line name (matching group is alwas upper case)
			name = lineMatcher.group(2).toUpperCase();

			// remember current position
			int startPosition = lineMatcher.end();

			Matcher paramMatcher;

			// lenient parsing
			if (BitFlags.hasAllFlags(options, 1))
			{
				// get the parameters
				if(line.substring(startPosition).startsWith(";:"))
				{
					// Skips the empty ';' in "NAME;:value" so the lenient pattern sees ":value"
					// and the line is treated as having no parameters.
					startPosition++;
				}
				// Lenient mode also eats whitespace around ':', so the value starts after any
				// spaces that follow the colon.
				paramMatcher = cachedMatcher(PARAMS_PATTERN_LENIENT, line.substring(startPosition));
			}
			else
			{
				paramMatcher = cachedMatcher(PARAMS_PATTERN, line.substring(startPosition));
			}
			// Both patterns end at the first ':' outside quoted parameter values, so a ':' inside
			// quotes does not end the parameter section.
			if(paramMatcher.lookingAt())
			{
				// Group 1 excludes the ':' and is empty when there are no parameters, in which
				// case parameters stays null.
				parameters = parseParameters(paramMatcher.group(1), options);

				// get the value (if there's any)
				String value = line.substring(startPosition + paramMatcher.end());
				// Option 2 skips all value checks, so control characters can end up in the value
				// and be written out again unchanged.
				if (BitFlags.hasAllFlags(options, 2)
					|| cachedMatcher(PLAIN_VALUE_PATTERN, value).matches()
					|| (BitFlags.hasAllFlags(options, 1) && cachedMatcher(PLAIN_VALUE_PATTERN_STRICT, value).matches()))
				{
					this.value = value;
				}
				else
				{
					throw new MalformedLineException("illegal characters in value \"" + value + "\"");
				}
			}
			else
			{
				throw new MalformedLineException("illegal characters in parameter list \"" + line.substring(startPosition) + "\"");
			}
		}
		else
		{
			throw new MalformedLineException("name not recognized in \"" + line + "\"");
		}
	}


	/**
	 * Create an empty content line with the given group and name.
	 * 
	 * @param group
	 *            The group name of this line in upper case.
	 * @param name
	 *            The name of this line in upper case.
	 */
	public ContentLine(String group, String name)
	{
		// no options set
		this.options = 0;
		// initialize group and name
		this.group = group;
		this.name = name;
		// initialize parameters and values list (null means empty parameters)
		this.parameters = null;
		this.value = null;
	}


	/**
	 * Return this content lines parameters if available, or create a new map to store parameters.
	 * 
	 * @return A {@link Map} of parameter names to {@link Set}s of values.
	 */
	@SuppressWarnings("unchecked")
	private Map getOrCreateParameters()
	{
		// Copies the field so the map is only created on the first write; readers treat null as
		// "no parameters".
		Map params = parameters;
		if (params == null)
		{
			parameters = params = new HashMap();
		}
		return params;
	}


	/**
	 * Returns a cached instance of <code>Matcher</code> for the given pattern that uses <code>line</code> as input.
	 */
	private static Matcher cachedMatcher(Pattern pattern, String line)
	{
		// get Matcher cache for the current thread
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map matcherCache = (Map)MATCHER_CACHE.get();
		// try to get a previously used Matcher instance
		Matcher matcher = (Matcher)matcherCache.get(pattern);
		// Reusing a cached matcher resets its input, so a matcher got earlier for the same pattern
		// on this thread is no longer valid after this call.
		if (matcher == null)
		{
			// request a new Matcher and cache it
			matcher = pattern.matcher(line);
			matcherCache.put(pattern, matcher);
		}
		else
		{
			// reset matcher to parse the given line
			matcher.reset(line);
		}
		// return matcher
		return matcher;
	}


	/**
	 * Parse a parameter section. Parameters should have the following form:
	 * 
	 * <code>parameterSection := (*(SAFE-CHAR / ESCAPED-CHAR) [ = *SAFE-CHAR *("," *SAFE-CHAR)] )</code>
	 *
	 * @param line
	 *            The parameter section to parse.
	 * @param options
	 *            The options (LENIENT).
	 * @return A map of parameter names to values.
	 * @throws MalformedLineException
	 */
	@SuppressWarnings("unchecked")
	private static Map parseParameters(String line, int options) throws MalformedLineException
	{
		// Null or "" means no parameters; callers must handle the null map this returns.
		if (TextUtils.isEmpty(line))
			return null;

		Map params = null;

		Matcher matcher;
		String remainingLine = line;
		boolean lenient = BitFlags.hasAllFlags(options, 1);
		// check if we should use strict or lenient parsing
		if (lenient)
		{
			// lenient parsing: accept additional spaces and parameters without delimiters/values
			matcher = cachedMatcher(SPACED_PARAM_PATTERN, remainingLine);
		}
		else
		{
			// strict parsing: only accept well formed parameters
			matcher = cachedMatcher(PARAM_PATTERN, remainingLine);
		}

		// parse all parameters (except the group separated value list)
		while (!TextUtils.isEmpty(remainingLine))
		{
			// The matcher is reset to the shrinking remainder each round; lookingAt() anchors
			// every parameter at the start of that remainder.
			matcher.reset(remainingLine);
			String name, op, values;
			if (matcher.lookingAt())
			{
				name = matcher.group(1).toUpperCase();
				op = matcher.group(2);
				values = matcher.group(3);
			}
			else
			{
				throw new MalformedLineException("illegal parameter list format in \"" + remainingLine + "\"");
			}

			// The name group needs at least one character to match, so this only guards against an
			// empty match.
			if (TextUtils.isEmpty(name))
			{
				throw new MalformedLineException("parameter name missing in \"" + remainingLine + "\"");
			}

			// ensure the parameter map is correctly initialized
			if (params == null)
			{
				params = new HashMap();
			}

			// add a parameter to the current map
			if (TextUtils.isEmpty(op) && lenient && TextUtils.isEmpty(values))
			{
				addValue(params, "", name);
			}
			else if (TextUtils.isEmpty(op))
			{
				throw new MalformedLineException("malformed parameter in \"" + remainingLine + "\"");
			}
			else
			{
				// A repeated parameter name merges its values into one set, so ";TYPE=A;TYPE=B"
				// gives TYPE={A,B}.
				putValues(params, name, parseValues(values, options));
			}

			// remove the current parameter section from the line
			remainingLine = remainingLine.substring(matcher.end());
		}
		return params;
	}


	/**
	 * Parse the given line for parameter values.
	 * 
	 * @param line
	 *            The lines parameter part.
	 * @param options
	 *            The parse options.
	 * @return A {@link Set} of {@link String}s.
	 * @throws MalformedLineException
	 */
	private static Set parseValues(String line, int options) throws MalformedLineException
	{
		Set values = new HashSet();

		Matcher matcher;
		// A trailing comma makes the last match empty; empty values are skipped, so "a,,b" yields
		// {a,b}.
		for (String remaining = line; !TextUtils.isEmpty(remaining); remaining = remaining.substring(matcher.end()))
		{
			matcher = cachedMatcher(VALUE_PATTERN, remaining);
			if (matcher.lookingAt())
			{
				String value = matcher.group(1);
				if (!TextUtils.isEmpty(value))
				{
					// Quotes are removed here, so a value read as "\"x,y\"" is stored as x,y and
					// quoted again when written.
					values.add(StringUtils.unquote(value));
				}
			}
			else
			{
				throw new MalformedLineException("illegal parameter value in \"" + remaining + "\"");
			}
		}
		return values;
	}


	/**
	 * Add a value to the set of the k/v bindings key.
	 * 
	 * @param values
	 *            The Map of k/v bindings.
	 * @param key
	 *            The key of the binding.
	 * @param value
	 *            The additional value to add.
	 */
	@SuppressWarnings("unchecked")
	private static void addValue(Map values, String key, String value)
	{
		Set valueSet = (Set)values.get(key);
		if (valueSet == null)
		{
			values.put(key, valueSet = new HashSet());
		}
		valueSet.add(value);
	}


	/**
	 * Add multiple values to the set of the k/v bindings key.
	 * 
	 * @param values
	 *            The Map of k/v bindings.
	 * @param key
	 *            The key of the binding.
	 * @param newValues
	 *            The values to add.
	 */
	@SuppressWarnings("unchecked")
	private static void putValues(Map values, String key, Set newValues)
	{
		Set valueSet = (Set)values.get(key);
		if (valueSet == null)
		{
			// The set passed in is stored as it is, not copied, so later additions under this key
			// change it.
			values.put(key, newValues);
		}
		else
		{
			valueSet.addAll(newValues);
		}
	}


	/**
	 * Apply a value mapper to all values of parameters without name. Each value that can be mapped is added to the parameter with the mapped name, then the
	 * unnamed parameters are removed.
	 * <p>
	 * Example: Consider a line without explicit parameter names like <code>DTSTART;TZID="Chile/EasterIsland":20120408T183000</code>. Applying a value mapper
	 * to this line would add a parameter named "TZID" with the value "Pacific/Easter" and attach it to the content line.
	 * 
	 * @param valueMapper
	 *            The mapper to get the parameter names.
	 */
	@SuppressWarnings("unchecked")
	public void remapParameters(ValueMapper valueMapper)
	{
		// Only lenient parsing creates unnamed parameters, so in strict mode nothing is remapped.
		if (parameters != null && BitFlags.hasAllFlags(options, 1))
		{
			Set values = getValues("");
			if (values != null)
			{
				for (String key : (Set<String>)values)
				{
					String paramName = valueMapper.map(key);
					if (!TextUtils.isEmpty(paramName))
					{
						addValue(parameters, paramName.toUpperCase(), key);
					}
				}
			}
			// Unnamed parameters are dropped even if the mapper does not recognise them; values
			// that fail to map are lost.
			parameters.remove("");
		}
	}


	/**
	 * Returns <code>true</code> for all parameters that must not be changed manually. In such cases we should recommend the calling class to provide a
	 * suitable setter if required.
	 * 
	 * @param parameter
	 *            The parameter name.
	 * @return <code>true</code> if the value must not be modified through the <code>setParameter()</code> methods.
	 */
	public static boolean isProtectedParameter(String parameter)
	{
		// ENCODING is tied to how the stored value is encoded, so only setValue, setBytesValue and
		// decodeValue may change it.
		return "ENCODING".equalsIgnoreCase(parameter);
	}


	/**
	 * Add a value to a parameter.
	 * 
	 * @param name
	 *            The name of the parameter to modify.
	 * @param value
	 *            The new value to add to the parameter.
	 * @throws ParameterException
	 *             if the parameter must not be changed explicitly.
	 */
	public void setParameter(String name, String value) throws ParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		addValue(getOrCreateParameters(), name.toUpperCase(), value);
	}


	/**
	 * Replace a parameter with a parameter that has exactly the given value.
	 * 
	 * @param name
	 *            The name of the parameter to replace.
	 * @param value
	 *            The new value of the parameter.
	 * @throws ParameterException
	 *             if the parameter must not be changed explicitly.
	 */
	@SuppressWarnings("unchecked")
	public void replaceParameter(String name, String value) throws ParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		Set values = new HashSet();
		values.add(value);
		getOrCreateParameters().put(name.toUpperCase(), values);
	}


	/**
	 * Remove a parameter.
	 * 
	 * @param name
	 *            The name of the parameter to remove.
	 * @throws ParameterException
	 *             if the parameter must not be changed explicitly.
	 */
	public void removeParameter(String name) throws ParameterException
	{
		if (parameters == null)
			return;

		if (isProtectedParameter(name))
		{
			throw new ParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		// Names are stored in upper case, so the name is converted before the lookup.
		parameters.remove(name.toUpperCase());
	}


	/**
	 * Getter for the content lines name.
	 * 
	 * @return The content name.
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * Getter for the content lines value.
	 * 
	 * @return The raw content line value or <code>null</code>.
	 */
	public String getValue()
	{
		return value;
	}


	/**
	 * Return a set of values of a given parameter.
	 * 
	 * @param parameter
	 *            The parameters name.
	 * @return A set of string values or <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public Set getValues(String parameter)
	{
		if (parameters == null)
			return null;

		return (Set)parameters.get(parameter.toUpperCase());
	}


	/**
	 * Return the first value of the given parameter.
	 * 
	 * @param name
	 *            The name of the parameter
	 * @return The value or <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	public String getParameter(String name)
	{
		if (parameters == null)
			return null;

		// First tries the exact key, which finds the unnamed "" key and any key added with other
		// casing, then tries the upper-case name.
		Set values = (Set)parameters.get(name);
		if (values == null)
		{
			values = (Set)parameters.get(name.toUpperCase());
		}
		if (values != null)
		{
			// Sets are unordered, so "first" is only the first value the iterator returns when
			// there are several.
			for (String value : (Set<String>)values)
			{
				return value;
			}
		}
		return null;
	}


	/**
	 * Check if the given parameter is set.
	 * 
	 * @param name
	 *            The parameter name to check.
	 * @return <code>true</code> if there's such a parameter (no matter whether it has a value or not), <code>false</code> otherwise.
	 */
	public boolean hasParameter(String name)
	{
		if (parameters == null)
			return false;

		if (parameters.containsKey(name) || parameters.containsKey(name.toUpperCase()))
		{
			return true;
		}
		return false;
	}


	/**
	 * Check if the given parameter is set and has the specified value.
	 * 
	 * @param name
	 *            The parameter name to check.
	 * @param expectedValue
	 *            The expected parameter value.
	 * @return <code>true</code> if this content line has such a parameter value, <code>false</code> otherwise.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasParameterValue(String name, String expectedValue)
	{
		if (parameters == null)
			return false;

		Set values = (Set)parameters.get(name);
		if (values == null)
		{
			values = (Set)parameters.get(name.toUpperCase());
		}
		if (values != null)
		{
			for (String value : (Set<String>)values)
			{
				// Values are compared ignoring case, so "quoted-printable" counts as
				// QUOTED-PRINTABLE.
				if (value.equalsIgnoreCase(expectedValue))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}


	/**
	 * Decode the value according to its encoding. Quoted-printable values are replaced by their decoded value (see
	 * {@link ContentLine#getDecodedValue()}), base64 values are cleaned up and get a normalized ENCODING parameter.
	 * 
	 * @return <code>true</code> if the encoding was handled, <code>false</code> otherwise.
	 * @throws UnknownEncodingException
	 * @throws DecodeException
	 */
	@SuppressWarnings("unchecked")
	public boolean decodeValue() throws UnknownEncodingException, DecodeException
	{
		// check if there's an Encoding parameter
		if (hasParameterValue("ENCODING", "QUOTED-PRINTABLE"))
		{
			// replace raw value by decoded value
			setValue(getDecodedValue());
			return true;
		}
		else if (hasParameterValue("ENCODING", "8BIT"))
		{
			// remove the parameter, nothing to decode
			parameters.remove("ENCODING");
			return true;
		}
		else if (hasParameterValue("ENCODING", "7BIT"))
		{
			// remove the parameter, nothing to decode
			parameters.remove("ENCODING");
			return true;
		}
		else if (hasParameterValue("ENCODING", "BASE64") || hasParameterValue("ENCODING", "B") || hasParameterValue("", "BASE64") || hasParameter("BASE64"))
		{
			// clean up value
			if (value.indexOf(" ") >= 0)
			{
				value = value.replaceAll("\\s+", "");
			}

			// clean up parameters
			if (parameters.containsKey(""))
			{
				if (parameters.get("") != null)
				{
					((Set)parameters.get("")).remove("BASE64");
				}
			}
			parameters.remove("BASE64");

			Set s = new HashSet();
			// add the base64 parameter
			s.add(BitFlags.hasAllFlags(options, 64) ? "BASE64" : "B");
			parameters.put("ENCODING", s);
			return true;
		}
		// the encoding is unsupported
		return false;
	}


	/**
	 * Decode the given value using the given encoding.
	 * 
	 * @param value
	 *            The raw value.
	 * @param encoding
	 *            The encoding of the value, may be empty.
	 * @param options
	 *            The options of the content line.
	 * @return The decoded bytes.
	 * @throws UnknownEncodingException
	 * @throws DecodeException
	 */
	protected static byte[] decodeBytes(String value, String encoding, int options) throws UnknownEncodingException, DecodeException
	{
		byte[] decodeBuffer;
		// With no ENCODING the value is returned in the platform default charset; 8BIT is treated
		// the same only in lenient mode.
		if (TextUtils.isEmpty(encoding) || (BitFlags.hasAllFlags(options, 1) && "8BIT".equalsIgnoreCase(encoding)))
		{
			decodeBuffer = value.getBytes();
		}
		else if (("B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding)))
		{
			// strip trailing padding before decoding
			int i = value.length();
			// Up to two '=' pad characters are removed before decoding; an empty value decodes to no
			// bytes.
			if (value.endsWith("=="))
			{
				decodeBuffer = Base64.decode(value.substring(0, i - 2), Base64.DEFAULT);
			}
			else if (value.endsWith("="))
			{
				decodeBuffer = Base64.decode(value.substring(0, i - 1), Base64.DEFAULT);
			}
			else
			{
				decodeBuffer = Base64.decode(value, Base64.DEFAULT);
			}
		}
		else if (BitFlags.hasAllFlags(options, 1) && "QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
		{
			// Quoted-printable decoding is only allowed in lenient mode; in strict mode it falls
			// through to UnknownEncodingException.
			decodeBuffer = QuotedPrintable.decode(value, QuotedPrintable.AcceptsLowercase | QuotedPrintable.AllowLongLines);
		}
		else
		{
			throw new UnknownEncodingException(encoding);
		}
		return decodeBuffer;
	}


	/**
	 * Decode the value. Use the ENCODING parameter to get the encoding type.
	 * 
	 * @return The decoded value as a String.
	 * @throws UnknownEncodingException
	 * @throws DecodeException
	 */
	public String getDecodedValue() throws UnknownEncodingException, DecodeException
	{
		String encoding = getParameter("ENCODING");
		byte[] buf = decodeBytes(value, encoding, options);

		// CRLF in the decoded text is turned into the two characters backslash and n, the escaped
		// form used in line values.
		return new String(buf).replace("\r\n", "\\n");
	}


	/**
	 * Set the given value for this content line and set the ENCODING parameter accordingly.
	 * 
	 * @param value
	 *            The new value for this content line.
	 */
	@SuppressWarnings("unchecked")
	public void setValue(String value)
	{
		// plain values are stored as they are, anything else is base64 encoded
		if (cachedMatcher(PLAIN_VALUE_PATTERN, value).matches())
		{
			this.value = value;
			if (parameters != null)
			{
				parameters.remove("ENCODING");
			}
		}
		else
		{
			// Uses the platform default charset; NO_WRAP keeps the value on one line so the
			// LineWriter handles folding.
			this.value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);

			Set s = new HashSet();
			s.add(BitFlags.hasAllFlags(options, 64) ? "BASE64" : "B");
			getOrCreateParameters().put("ENCODING", s);
		}
	}


	/**
	 * Get the data as a decoded byte array instead of a String.
	 * 
	 * @return the byte array of decoded bytes
	 * 
	 * @throws UnknownEncodingException
	 * @throws DecodeException
	 */
	public byte[] getDecodedBytes() throws UnknownEncodingException, DecodeException
	{
		String encoding = getParameter("ENCODING");
		return decodeBytes(value, encoding, options);
	}


	/**
	 * Set the bytes and set the "ENCODING" parameter. Defaults to base64
	 * 
	 * @param bytes
	 *            the byte array of bytes you want to set
	 */
	@SuppressWarnings("unchecked")
	public void setBytesValue(byte[] bytes)
	{
		this.value = Base64.encodeToString(bytes, Base64.NO_WRAP);

		Set s = new HashSet();
		s.add(BitFlags.hasAllFlags(options, 64) ? "BASE64" : "B");
		getOrCreateParameters().put("ENCODING", s);
	}


	/**
	 * Returns a string representation of this <code>ContentLine</code> adding any parameters first and then the <code>value</code>.
	 * <ul>
	 * <li>Any parameters that contain any of these special characters <code>[,;:]</code> will be quoted</li>
	 * <li>Unnamed parameters are only written if the corresponding option is set, otherwise the empty string is returned</li>
	 * </ul>
	 * 
	 * @return A valid String representation of content line.
	 */
	@Override
	public String toString()
	{
		// On any parameter or decoding error the exception is printed and "" is returned instead
		// of a partial line.
		try
		{

			// in case the result is long and has many adds the StringBuilder should be more efficient
			StringBuilder retVal = new StringBuilder(40 + (value == null ? 0 : value.length()));

			// decode the value before writing if requested
			if (BitFlags.hasAllFlags(options, 4))
			{
				// Decoding changes this line's value and parameters in place, so calling
				// toString() also changes the object.
				decodeValue();
			}

			// set the group.name beginning if applicable
			if (!TextUtils.isEmpty(group))
			{
				retVal.append(group).append(".");
			}

			// record the name to the String buffer
			retVal.append(name);

			// record any paramaters to the string buffer
			if (parameters != null)
			{
				appendParameters(retVal, parameters, options);
			}

			// now add the value to complete this content line, a null value is written as empty like writeTo does
			retVal.append(":").append(value == null ? "" : value);

			return retVal.toString();
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
		}
		// there was some error, return the empty string
		return "";

	}


	/*
	 * Same as toString() but writes to a LineWriter, which takes care of line folding. A parameter or decoding error is thrown as an IOException, since
	 * part of the line may already be written.
	 */
	public void writeTo(LineWriter writer) throws IOException
	{
		try
		{

			// decode the value before writing if requested
			if (BitFlags.hasAllFlags(options, 4))
			{
				decodeValue();
			}

			// set the group.name beginning if applicable
			if (!TextUtils.isEmpty(group))
			{
				writer.write(group).write(".");
			}

			// record the name
			writer.write(name);

			// record any paramaters
			if (parameters != null)
			{
				writeParameters(writer, parameters, options);
			}

			// now add the value to complete this content line
			writer.write(":");
			// encoded values start on a folded line
			if (hasParameter("ENCODING"))
			{
				writer.markPendingFold();
			}
			writer.writeLine(value);
		}
		catch (ParameterException e)
		{
			throw new IOException(e);
		}
		catch (UnknownEncodingException e)
		{
			throw new IOException(e);
		}
		catch (DecodeException e)
		{
			throw new IOException(e);
		}

	}


	@SuppressWarnings("unchecked")
	private static void appendParameters(StringBuilder strBuffer, Map params, int options) throws ParameterException
	{
		for (String key : (Set<String>)params.keySet())
		{

			// first get any unnamed parameters which we can put straight into the string buffer no value only
			if (TextUtils.isEmpty(key) && BitFlags.hasAllFlags(options, 8))
			{
				// Unnamed parameters are written as bare tokens separated by ';', with no name and
				// no '='.
				if (!hasNoValues((Set)params.get(key)))
				{
					strBuffer.append(";");
					appendValues(strBuffer, (Set)params.get(key), ";");
				}
			}
			// else if there is no name but we have some content lets throw a parameter exception
			else if (TextUtils.isEmpty(key))
			{
				// Without option 8 any unnamed key fails the whole line, even if its value set is
				// empty.
				throw new ParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
			}
			// and now for all else, if we get a value add ;PARAMNAME=value to the strBuffer
			else
			{
				Set paramValues = (Set)params.get(key);
				// if there are values, write them either compound or one per parameter
				if (paramValues.size() > 0)
				{
					if (BitFlags.hasAllFlags(options, 128))
					{
						// append the compound paramter
						strBuffer.append(";");
						strBuffer.append(key).append("=");
						// then append the comma separated values
						appendValues(strBuffer, paramValues, ",");
					}
					else
					{

						for (String paramVal : (Set<String>)paramValues)
						{
							// append the parameter
							strBuffer.append(";");
							strBuffer.append(key).append("=");

							// quote values containing special characters
							if (paramVal.matches(".*[,:;].*"))
							{
								strBuffer.append("\"").append(paramVal).append("\"");
							}
							else
							{
								strBuffer.append(paramVal);
							}
						}
					}
				}
			}
		}
	}


	@SuppressWarnings("unchecked")
	private static void writeParameters(LineWriter writer, Map params, int options) throws ParameterException, IOException
	{
		for (String key : (Set<String>)params.keySet())
		{

			// first get any unnamed parameters which we can write straight away no value only
			if (TextUtils.isEmpty(key) && BitFlags.hasAllFlags(options, 8))
			{
				if (!hasNoValues((Set)params.get(key)))
				{
					writer.write(";");
					writeValues(writer, (Set)params.get(key), ";");
				}
			}
			// else if there is no name but we have some content lets throw a parameter exception
			else if (TextUtils.isEmpty(key))
			{
				throw new ParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
			}
			// and now for all else, if we get a value write ;PARAMNAME=value
			else
			{
				Set paramValues = (Set)params.get(key);
				// if there are values, write them either compound or one per parameter
				if ((paramValues != null) && (paramValues.size() > 0))
				{
					if (BitFlags.hasAllFlags(options, 128))
					{
						// append the compound paramter
						writer.write(";");
						writer.write(key).write("=");
						// then append the comma separated values
						writeValues(writer, paramValues, ",");
					}
					else
					{

						for (String paramVal : (Set<String>)paramValues)
						{
							// append the parameter
							writer.write(";");
							writer.write(key).write("=");

							// quote values containing special characters
							if (paramVal.matches(".*[,:;].*"))
							{
								writer.write("\"").write(paramVal).write("\"");
							}
							else
							{
								writer.write(paramVal);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Check that all values in a {@link Set} are empty.
	 * 
	 * @param values
	 * @return <code>true</code> if <code>values</code> is <code>null</code> or all of its strings are empty, <code>false</code> otherwise.
	 */
	private static boolean hasNoValues(Set values)
	{
		// An empty set or a set of only empty strings produces no output, so no lone ';' is
		// written.
		if (values == null || values.size() == 0)
		{
			return true;
		}

		for (String value : (Set<String>)values)
		{
			if (!TextUtils.isEmpty(value))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Append a set of values to the string buffer <code>strBuffer</code>.
	 * 
	 * @param strBuffer
	 *            The string buffer to append the values to.
	 * @param values
	 *            The set of values.
	 * @param separator
	 *            Symbol to separate the values.
	 */
	private static void appendValues(StringBuilder strBuffer, Set values, String separator)
	{
		boolean first = true;
		for (String value : (Set<String>)values)
		{
			if (!TextUtils.isEmpty(value))
			{
				if (!first)
				{
					strBuffer.append(separator);
				}
				else
				{
					first = false;
				}

				if (value.matches(".*[,:;].*"))
				{
					strBuffer.append("\"").append(value).append("\"");
				}
				else
				{
					strBuffer.append(value);
				}
			}
		}
	}


	/**
	 * Write a set of values to the given {@link LineWriter}.
	 * 
	 * @param writer
	 *            The writer to write the values to.
	 * @param values
	 *            The set of values.
	 * @param separator
	 *            Symbol to separate the values.
	 */
	private static void writeValues(LineWriter writer, Set values, String separator) throws IOException
	{
		boolean first = true;
		for (String value : (Set<String>)values)
		{
			if (!TextUtils.isEmpty(value))
			{
				if (!first)
				{
					writer.write(separator);
				}
				else
				{
					first = false;
				}

				if (value.matches(".*[,:;].*"))
				{
					writer.write("\"").write(value).write("\"");
				}
				else
				{
					writer.write(value);
				}
			}
		}
	}


	/**
	 * Folds the given line if necessary.
	 * 
	 * @param line
	 *            The line to fold.
	 * @param lineLength
	 *            The length of the line.
	 * @return The folded line.
	 */
	public static String foldLine(String line, int lineLength)
	{
		// check if the line can be folded
		if (line.length() <= lineLength)
		{
			// nothing to do here
			return line;
		}

		// fold line
		ArrayList chunks = new ArrayList();
		// The first chunk is lineLength characters and the following ones are too, but the leading
		// space adds one, so folded lines are lineLength+1 long.
		int pos = 0;
		int end;
		while (pos < line.length())
		{
			end = Math.min(pos + lineLength, line.length());
			chunks.add(line.substring(pos, end));
			pos = end;
		}
		return StringUtils.join("\r\n ", chunks);
	}

}
