/*
 * Feeds byte streams through StreamScanner with one matcher each. Every match reaches the shared
 * listener, which stores the captured bytes as a string in values, so each test asserts the list
 * of all matches in order.
 */
package org.dmfs.scan;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;


/**
 * Scanning a stream with the header and search term matchers.
 */
public class StreamScannerTest
{
	private final List<String> values = new ArrayList<String>();

	private final MatchListener listener = new MatchListener()
	{
		@Override
		public void onMatch(CapturingMatcher matcher)
		{
			values.add(new String(matcher.getValue()));
		}
	};


	private static void scan(String input, ByteMatcher matcher) throws Exception
	{
		StreamScanner scanner = new StreamScanner(new ByteArrayInputStream(input.getBytes("UTF-8")));
		scanner.addMatcher(matcher);
		scanner.scan();
	}


	@Test
	public void testHeaderAtEndOfStream() throws Exception
	{
		UnfoldedHeaderMatcher header = new UnfoldedHeaderMatcher(listener);
		// The empty stream yields one empty value, and the same matcher is reused for the second
		// scan.
		scan("", header);
		// The fold is kept raw in the value and the stream ends without a line break, so the
		// header must be reported at end of stream.
		scan("SUMMARY:a\r\n b", header);
		assertEquals("[, SUMMARY:a\r\n b]", values.toString());
		// the header's last byte is not carried over into the next value
		assertEquals("", header.getText());
	}


	@Test
	public void testSearchTermInTurkishLocale() throws Exception
	{
		Locale locale = Locale.getDefault();
		// In Turkish, lower-case i upper-cases to a dotted capital I, so case folding by the
		// default locale would miss UID:.
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			scan("BEGIN:VEVENT\nUID:1\n", new CaseInsensitiveMatcher("uid:", listener));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		assertEquals("[UID:]", values.toString());
	}
}
