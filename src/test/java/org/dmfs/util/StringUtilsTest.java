/*
 * Checks that StringUtils.removeAll drops every CRLF, leaving the letters joined.
 */
package org.dmfs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;


/**
 * Removing substrings from a text.
 */
public class StringUtilsTest
{
	@Test
	public void testRemoveAll()
	{
		assertEquals("abc", StringUtils.removeAll("a\r\nb\r\nc", "\r\n"));
	}
}
