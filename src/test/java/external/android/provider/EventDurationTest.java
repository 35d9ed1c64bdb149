/*
 * Tests EventDuration parsing, its millisecond value, adding it to a time and its canonical text
 * form.
 */
package external.android.provider;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class EventDurationTest
{
	/**
	 * Writing the parsed millis back yields the canonical text, e.g. PT36H becomes P1DT12H.
	 */
	private static String normalized(String duration) throws ParseException
	{
		EventDuration result = new EventDuration();
		result.parse(duration);
		result.setMillis(result.getMillis());
		return result.toString();
	}


	@Test
	public void testParseAndFormat() throws ParseException
	{
		EventDuration trigger = new EventDuration();
		trigger.parse("-PT15M");
		assertEquals(-900000L, trigger.getMillis());
		// Two hours, 7200000 ms, minus 900000 ms gives 6300000 ms.
		assertEquals(6300000L, trigger.addTo(7200000L));

		assertEquals("P1DT12H", normalized("PT36H"));
		assertEquals("P2W", normalized("P14D"));
		assertEquals("-PT15M", normalized("-PT15M"));
		assertEquals("PT0S", normalized("PT0S"));
	}


	@Test(expected = ParseException.class)
	public void testParseRejectsTimeWithoutT() throws ParseException
	{
		// Expects a ParseException because an hour part comes without a preceding T.
		new EventDuration().parse("P1H");
	}
}
