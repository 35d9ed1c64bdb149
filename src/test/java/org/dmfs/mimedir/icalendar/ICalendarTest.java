/*
 * Parses a full iCalendar feed through ContentLineReader and ProfileFactory, checks the parsed
 * values, writes the calendar back and parses that output again. The feed holds a timezone, an
 * all-day event and a recurring event with an alarm. Other tests build an event in code and check
 * the written lines. The rest feed in malformed lines, unknown encodings and unknown components,
 * checking that reading goes on past them and that unwritable lines fail on write.
 */
package org.dmfs.mimedir.icalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.LineWriter;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.exceptions.MalformedLineException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads feeds the way the webcal sync does and writes events the way the sync engine does.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarTest
{
	/**
	 * The DESCRIPTION is folded after writ, so reading must join it back into written; the escaped
	 * comma in SUMMARY and the escaped newline in DESCRIPTION must come back unescaped.
	 */
	private final static String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
		+ "BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\n"
		+ "BEGIN:DAYLIGHT\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nDTSTART:19700329T020000\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\nEND:DAYLIGHT\r\n"
		+ "BEGIN:STANDARD\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nDTSTART:19701025T030000\r\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\nEND:STANDARD\r\n"
		+ "END:VTIMEZONE\r\n"
		+ "BEGIN:VEVENT\r\nUID:allday\r\nDTSTART;VALUE=DATE:20240101\r\nDTEND;VALUE=DATE:20240102\r\nSUMMARY:New Year\\, party\r\n"
		+ "DESCRIPTION:first line\\nsecond line that is long enough to be folded when the line is writ\r\n ten back\r\nEND:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:weekly\r\nDTSTART;TZID=Europe/Berlin:20240108T100000\r\nDURATION:PT1H\r\nSUMMARY:Meeting\r\n"
		+ "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5\r\nEXDATE;TZID=Europe/Berlin:20240110T100000\r\n"
		+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n" + "END:VCALENDAR\r\n";


	@Before
	public void setUp()
	{
		VCalendar.initialize();
	}


	private static VCalendar read(String text) throws Exception
	{
		// The text is encoded as UTF-8 and the reader is given the same charset, so bytes and
		// decoding agree.
		ContentLineReader parser = new ContentLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 29);
		return (VCalendar) ProfileFactory.readProfile(parser, 93);
	}


	private static String write(Profile profile) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		profile.write(out);
		return out.toString("UTF-8");
	}


	private static VEvent event(VCalendar calendar, String uid) throws Exception
	{
		// Scans the events in order and returns the first one with the given UID; a missing UID
		// fails the test with an AssertionError instead of returning null.
		for (Object event : calendar.getComponents(VEvent.class))
		{
			if (uid.equals(((TextEntity) ((VEvent) event).getFirstProperty("UID")).getValue()))
			{
				return (VEvent) event;
			}
		}
		throw new AssertionError("no event " + uid);
	}


	private static void assertFeedValues(VCalendar calendar) throws Exception
	{
		// Shared by the parse check and the round-trip check, so the written text must keep both
		// events, both timezone rules and the alarm.
		assertEquals(2, calendar.getComponents(VEvent.class).size());
		VTimezone timezone = (VTimezone) calendar.getComponents(VTimezone.class).iterator().next();
		assertEquals(1, timezone.getSubProfiles(VTimezone.Daylight.class).size());
		assertEquals(1, timezone.getSubProfiles(VTimezone.Standard.class).size());

		VEvent allday = event(calendar, "allday");
		Time start = ((DateTimeEntity) allday.getFirstProperty("DTSTART")).getTime();
		assertTrue(start.allDay);
		// All-day dates are expected with allDay set and timezone UTC, so format2445 yields the
		// date alone, 20240101.
		assertEquals("UTC", start.timezone);
		assertEquals("20240101", start.format2445());
		assertEquals("New Year, party", ((TextEntity) allday.getFirstProperty("SUMMARY")).getValue());
		assertEquals("first line\nsecond line that is long enough to be folded when the line is written back",
			((TextEntity) allday.getFirstProperty("DESCRIPTION")).getValue());

		VEvent weekly = event(calendar, "weekly");
		start = ((DateTimeEntity) weekly.getFirstProperty("DTSTART")).getTime();
		assertEquals("Europe/Berlin", start.timezone);
		// 10:00 in Berlin in January is UTC+1, which gives 09:00 UTC.
		assertEquals(1704704400000L, start.toMillis(false)); // 2024-01-08 09:00 UTC
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5", ((UnescapedTextEntity) weekly.getFirstProperty("RRULE")).getValue());
		List exdates = ((DateTimeListEntity) weekly.getFirstProperty("EXDATE")).getTimes();
		assertEquals(1, exdates.size());
		// This is the excluded Wednesday, 2024-01-10 at 10:00 Berlin time: 1704704400000 plus two
		// days of 86400000 ms each gives 1704877200000.
		assertEquals(1704877200000L, ((Time) exdates.get(0)).toMillis(false));
		VAlarm alarm = (VAlarm) weekly.getSubProfiles(VAlarm.class).iterator().next();
		assertEquals("-PT15M", ((TextEntity) alarm.getEntities("TRIGGER").get(0)).getValue());
	}


	@Test
	public void testReadAndWriteFeed() throws Exception
	{
		VCalendar calendar = read(FEED);
		assertFeedValues(calendar);

		String text = write(calendar);
		assertTrue(text.startsWith("BEGIN:VCALENDAR\r\n"));
		assertTrue(text.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"));
		assertTrue(text.contains("\r\nBEGIN:VALARM\r\n"));
		// Each physical line must stay within 77 characters, which forces the long DESCRIPTION to
		// be folded on write.
		for (String line : text.split("\r\n"))
		{
			assertTrue(line, line.length() <= 77);
		}
		// Parsing the written text again must give the same values, so the folding and escaping
		// done on write must undo what reading did.
		assertFeedValues(read(text));
	}


	@Test
	public void testWriteEvent() throws Exception
	{
		VCalendar calendar = (VCalendar) ProfileFactory.createProfileByName("VCALENDAR", 29);
		VEvent event = (VEvent) ProfileFactory.createProfileByName("VEVENT", 29);
		calendar.addProfile(event);
		event.addProperty(VEvent.createTextEntity("", "UID", "new"));
		event.addProperty(VEvent.createTextEntity("", "SUMMARY", "a; b, c\nd"));
		event.addProperty(VEvent.createTextEntity("", "RRULE", "FREQ=DAILY;COUNT=2"));
		Time start = new ICalTime("America/New_York");
		// Android Time takes second, minute, hour, day, zero-based month and year: here that is 2
		// May 2024 at 09:30:00 New York time.
		start.set(0, 30, 9, 2, 4, 2024);
		event.addProperty(VEvent.createDateTimeEntity("", "DTSTART", start));
		Time exdate = new ICalTime("UTC");
		// The three-argument set makes an all-day date, 3 May 2024, which is why the EXDATE is
		// expected as VALUE=DATE:20240503.
		exdate.set(3, 4, 2024);
		List<Time> exdates = new ArrayList<Time>();
		exdates.add(exdate);
		event.addProperty(VEvent.createDateTimeListEntity("", "EXDATE", exdates));
		VAlarm alarm = (VAlarm) ProfileFactory.createProfileByName("VALARM", 29);
		event.addEntity(alarm);
		TextEntity trigger = VAlarm.createEntity("", "TRIGGER", "-PT5M");
		trigger.setParameter("VALUE", "DURATION");
		alarm.addEntity(trigger);
		// The event's own RRULE is daily, so the two yearly RRULE lines asserted below can only
		// come from this timezone component.
		calendar.addComponent(TimezoneRegistry.getTimezone("America/New_York"));

		String text = write(calendar);
		assertTrue(text, text.contains("\r\nRRULE:FREQ=DAILY;COUNT=2\r\n"));
		assertTrue(text, text.contains("\r\nEXDATE;VALUE=DATE:20240503\r\n"));
		assertTrue(text, text.contains("\r\nTRIGGER;VALUE=DURATION:-PT5M\r\n"));
		assertTrue(text, text.contains("\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=2SU\r\n"));
		assertTrue(text, text.contains("\r\nRRULE:FREQ=YEARLY;BYMONTH=11;BYDAY=1SU\r\n"));

		VEvent read = (VEvent) read(text).getComponents(VEvent.class).iterator().next();
		assertEquals("a; b, c\nd", ((TextEntity) read.getFirstProperty("SUMMARY")).getValue());
		Time readStart = ((DateTimeEntity) read.getFirstProperty("DTSTART")).getTime();
		assertEquals("America/New_York", readStart.timezone);
		// The start must come back in New York time at the same instant, so the TZID parameter has
		// to be written and read.
		assertEquals(start.toMillis(false), readStart.toMillis(false));
		assertTrue(((Time) ((DateTimeListEntity) read.getFirstProperty("EXDATE")).getTimes().get(0)).allDay);
		assertEquals("FREQ=DAILY;COUNT=2", ((UnescapedTextEntity) read.getFirstProperty("RRULE")).getValue());
	}


	@Test
	public void testBrokenInput() throws Exception
	{
		try
		{
			// The quoted parameter value is never closed, so the line constructor must reject it.
			new ContentLine("SUMMARY;X=\"open:value", 93);
			fail("malformed line accepted");
		}
		catch (MalformedLineException e)
		{
			// expected
		}

		// The line ;no name has no property name, and SUMMARY names an encoding the reader does
		// not know.
		VCalendar calendar = read("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:broken\r\n;no name\r\nSUMMARY;ENCODING=X-UNKNOWN:abc\r\nLOCATION:here\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		VEvent event = event(calendar, "broken");
		// the malformed line is skipped, the following lines are still read
		assertEquals("here", ((TextEntity) event.getFirstProperty("LOCATION")).getValue());
		try
		{
			((TextEntity) event.getFirstProperty("SUMMARY")).getValue();
			fail("unknown encoding decoded");
		}
		catch (UnknownEncodingException e)
		{
			assertEquals("X-UNKNOWN", e.getMessage());
		}
		// The undecodable SUMMARY is still kept as an entity; only reading its value fails.
		assertFalse(event.getEntities("SUMMARY").isEmpty());
	}

	@Test
	public void testUnknownComponent() throws Exception
	{
		// The VTODO block, with its nested VALARM, maps to no known component here; the VEVENT and
		// the PRODID after it must still be read.
		VCalendar calendar = read("BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nUID:todo\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nEND:VALARM\r\nEND:VTODO\r\n"
			+ "BEGIN:VEVENT\r\nUID:after\r\nEND:VEVENT\r\nPRODID:-//test//EN\r\nEND:VCALENDAR\r\n");
		// the lines of the unknown block are skipped, the calendar goes on after it
		event(calendar, "after");
		assertEquals(null, calendar.getFirstProperty("UID"));
		assertEquals("PRODID:-//test//EN", calendar.getFirstProperty("PRODID").toString());
	}


	@Test
	public void testUnwritableLine() throws Exception
	{
		// an unnamed parameter without option 8 and a broken quoted-printable value under option 4
		for (ContentLine line : new ContentLine[] { new ContentLine("SUMMARY;PERSONAL:x", 1),
			new ContentLine("SUMMARY;ENCODING=QUOTED-PRINTABLE:a=ZZ", 5) })
		{
			// Each line must fail on write with an IOException rather than produce broken output.
			try
			{
				line.writeTo(new LineWriter(new ByteArrayOutputStream(), 77));
				fail("unwritable line written");
			}
			catch (IOException e)
			{
				// expected
			}
		}
	}
}
