/*
 * Registers the VCARD profile, reads a version 3.0 card, writes it back, and checks that empty
 * base64 values decode to no bytes.
 */
package org.dmfs.mimedir.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ProfileFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads and writes a vcard.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardTest
{

	@Test
	public void testReadAndWrite() throws Exception
	{
		// The profile is registered before reading so readProfile can yield the VCard that is cast
		// below.
		ProfileFactory.registerProfile("VCARD", VCard.class);
		String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\nN:Doe;Jane;;;\r\nTEL;WORK;VOICE:+1 555 0100\r\nEND:VCARD\r\n";
		ContentLineReader reader = new ContentLineReader(new ByteArrayInputStream(card.getBytes("UTF-8")), "UTF-8", 1);
		VCard vcard = (VCard) ProfileFactory.readProfile(reader, 1);

		// The empty N components stay in place as ;;; in the stored line.
		assertEquals("N:Doe;Jane;;;", vcard.getFirstProperty("N").toString());
		// bare type values are moved to the TYPE parameter
		assertTrue(vcard.getFirstProperty("TEL").toString().matches("TEL;TYPE=(WORK;TYPE=VOICE|VOICE;TYPE=WORK):\\+1 555 0100"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		vcard.write(out);
		String text = out.toString("UTF-8");
		assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\n"));
		// PRODID is not in the input, so writing adds one.
		assertTrue(text, text.contains("\r\nPRODID:"));
		assertTrue(text, text.endsWith("\r\nEND:VCARD\r\n"));
	}


	@Test
	public void testEmptyBase64Value() throws Exception
	{
		// An empty value and a lone = both decode to zero bytes instead of failing.
		assertEquals(0, new ContentLine("PHOTO;ENCODING=b:", 1).getDecodedBytes().length);
		assertEquals(0, new ContentLine("PHOTO;ENCODING=b:=", 1).getDecodedBytes().length);
	}
}
