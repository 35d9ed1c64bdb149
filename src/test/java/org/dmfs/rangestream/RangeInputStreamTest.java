package org.dmfs.rangestream;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.dmfs.tagrange.simple.SimpleTagRange;
import org.junit.Test;


/**
 * Reading ranges of a file that ends before the last range does.
 */
public class RangeInputStreamTest
{
	private static SimpleTagRange range(long start, long end)
	{
		// Only the offsets matter in these tests.
		SimpleTagRange range = new SimpleTagRange("", "", null);
		range.setStartOffset(start);
		range.setEndOffset(end);
		return range;
	}


	private static String readAll(RangeInputStream in, int bufferSize) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize];
		int read;
		// Reads until -1; every other count, even zero, is copied and the loop goes on.
		while ((read = in.read(buffer, 0, bufferSize)) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toString("US-ASCII");
	}


	@Test
	public void testRangePastEndOfFile() throws IOException
	{
		File file = File.createTempFile("range", ".txt");
		Files.write(file.toPath(), "0123456789".getBytes("US-ASCII"));
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			// after a short read, a bulk read spans the end of a range that lies past the end of the file
			RangeInputStream in = new RangeInputStream(Arrays.asList(range(2, 3), range(8, 20)), raf).setOutro("!".getBytes("US-ASCII"));
			byte[] buffer = new byte[64];
			// The end offset is inclusive, so range 2..3 yields "23". Range 8..20 yields only "89"
			// because the 10-byte file ends at offset 9. The outro "!" follows.
			assertEquals(4, in.read(buffer, 0, 4));
			assertEquals("2389!", new String(buffer, 0, 4, "US-ASCII") + readAll(in, 64));

			// the file ends inside the range: single-byte reads end instead of yielding zero bytes
			in = new RangeInputStream(Arrays.asList(range(8, 20)), raf);
			// Single-byte reads return the byte value, so it is compared with a char.
			assertEquals('8', in.read());
			assertEquals('9', in.read());
			assertEquals(-1, in.read());
		}
		finally
		{
			raf.close();
			// The temp file is removed even when an assert fails.
			file.delete();
		}
	}
}
