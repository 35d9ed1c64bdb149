/*
 * Checks RecurrenceRule parsing and its normalized toString. RFC2445_LAX accepts a lowercase rule
 * with a trailing semicolon and rewrites it in uppercase with FREQ first. RFC5545_STRICT accepts
 * an uppercase rule with its parts out of order and also puts FREQ first, but rejects the lax form
 * with a DavException.
 */
package org.dmfs.calendar.sync;

import static org.junit.Assert.assertEquals;

import org.dmfs.exceptions.DavException;
import org.dmfs.exceptions.RecurrenceRule;
import org.dmfs.exceptions.RecurrenceRule.Mode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The RRULE check VEventAdapter runs: strict when broken events are reported, lax otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest
{
	@Test
	public void testLaxFormIsOnlyAcceptedInLaxMode() throws DavException
	{
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", new RecurrenceRule("byday=mo,we;freq=weekly;", Mode.RFC2445_LAX).toString());
		assertEquals("FREQ=DAILY;INTERVAL=2;COUNT=3", new RecurrenceRule("INTERVAL=2;FREQ=DAILY;COUNT=3", Mode.RFC5545_STRICT).toString());
		try
		{
			new RecurrenceRule("byday=mo,we;freq=weekly;", Mode.RFC5545_STRICT);
			throw new AssertionError("strict mode took a lax rule");
		}
		catch (DavException e)
		{
			// expected
		}
	}
}
