/*
 * Parses a calendar whose event carries a VALARM with TRIGGER -P28D and builds a SyncAlarm from
 * the event and alarm. It checks that the trigger is read as 40320 minutes (28 × 24 × 60) and that
 * writing the alarm back keeps the span.
 */
package org.dmfs.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import external.android.provider.Duration;


/**
 * Loads a VALARM into a {@link SyncAlarm} and writes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAlarmTest
{
	@Test
	public void testFourWeekTriggerIsWrittenBack() throws Exception
	{
		VCalendar.initialize();
		String text = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:a\r\nDTSTART:20270101T090000Z\r\n"
			+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-P28D\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		VCalendar calendar = (VCalendar) ProfileFactory.readProfile(new ContentLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 29), 93);
		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();
		VAlarm valarm = (VAlarm) event.getSubProfiles(VAlarm.class).iterator().next();

		SyncAlarm alarm = new SyncAlarm(event, valarm, 1, 0, 0);
		assertEquals(28 * 24 * 60, alarm.getMinValue());
		// Marking the alarm dirty makes updateAlarm write its value into the VALARM, and the call
		// reports true.
		alarm.dirty = true;
		assertTrue(alarm.updateAlarm());

		Duration trigger = new Duration();
		trigger.parse(((TextEntity) valarm.getEntities("TRIGGER").get(0)).getValue());
		// Whatever unit the written TRIGGER uses, it must parse to minus 28 days: -28 × 24 × 3600
		// × 1000 = -2419200000 ms.
		assertEquals(-28L * 24 * 3600 * 1000, trigger.getMillis());
	}
}
