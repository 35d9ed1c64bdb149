package org.dmfs.traverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.dmfs.prefix.PrefixHandler;
import org.dmfs.tagrange.simple.SimpleTagRangeDescriptor;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.traverse.node.digest.DigestFactory;
import org.junit.Test;


/**
 * Traversal of a feed into event ranges with their UID and digest, as the webcal sync does it.
 */
public class TraverserTest
{
	@Test
	public void testUidAfterRangeEnd() throws Exception
	{
		// The VEVENT has no UID. The only UID line is in the VTODO, after the event has ended.
		String feed = "BEGIN:VEVENT\nSUMMARY:a\nEND:VEVENT\nBEGIN:VTODO\nUID:todo\nEND:VTODO\n";
		Traverser traverser = new Traverser(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		NodeFactory uid = new PrefixHandler("UID:");
		SimpleTagRangeDescriptor event = new SimpleTagRangeDescriptor("BEGIN:VEVENT\n", "END:VEVENT\n", traverser, 10);
		event.addTag(new DigestFactory());
		event.addTag(uid);
		traverser.addFilter(event);

		TraversalResult result = traverser.traverse();
		// One node for the single VEVENT range; the VTODO is not a range.
		assertEquals(1, result.nodes.size());
		// the UID matched after the event ended belongs to no event and is not read
		assertNull(result.factoryStates.get(uid).toString());
	}
}
