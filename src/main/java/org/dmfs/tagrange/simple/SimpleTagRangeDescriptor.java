/*
 * Describes a range bounded by a start key and an end key. It creates SimpleTagRange and
 * SimpleTagRangeScanner objects for these keys, and onScannerMatch turns each key match into an
 * offset on the range. A start match sets the start offset and returns true to keep scanning. An
 * end match sets the end offset and returns false. Node factories added with addTag are kept in a
 * set that callers see read-only.
 */
package org.dmfs.tagrange.simple;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.scan.CapturingMatcher;
import org.dmfs.scan.MatchListener;
import org.dmfs.traverse.node.NodeFactory;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;
import org.dmfs.tagrange.TagRangeScanner;

public class SimpleTagRangeDescriptor extends TagRangeDescriptor {
	
	private final String startKey;
	
	private final String endKey;
	
	private final Integer targetByte;
	
	private final MatchListener listener;
	
	private final Set tags;
	
	public SimpleTagRangeDescriptor (String key, String endKey, MatchListener listener, Integer targetByte)
	{
		this.startKey = key;
		this.endKey = endKey;
		this.listener = listener;
		this.targetByte = targetByte;
		this.tags = new HashSet();
	}

	public TagRange createRange() {
		return new SimpleTagRange(startKey, endKey, this);
	}

	public TagRangeScanner createScanner() {
			try {
				return new SimpleTagRangeScanner(startKey, endKey, listener, this, targetByte);
			} catch (UnsupportedEncodingException e) {
				// The checked encoding error is rethrown unchecked, naming both keys.
				throw new IllegalArgumentException("Invalid encoding in key detected. startkey=" + startKey + ",endKey=" + endKey);
			}
	}

	public boolean onScannerMatch(TagRange range, TagRangeScanner s, CapturingMatcher m, long offset) {
		SimpleTagRangeScanner scanner = (SimpleTagRangeScanner)s;
		SimpleTagRange simpleRange = (SimpleTagRange)range;
		// Matchers are told apart by identity, so m must be the very instance held by this
		// scanner.
		if (m == scanner.getStartScanner()) {
			// A range whose end is already set rejects a further start match.
			if (simpleRange.getEndOffset() != -1) {
				throw new IllegalStateException("StartScanner matched. " +
						"endOffset must not be set before startOffset. "+
						"Offset=" + offset);
			}
			// correct offset, because the start node is recognized only
			// after the end of the key:
			offset = offset - (m.getValue().length-1);
			// Example: a 5-byte key value reported at offset 104 gives 104 - 4 = 100, the offset
			// of the key's first byte.
			simpleRange.setStartOffset(offset);
			// continue
			return true;
		} else if (m == scanner.getEndScanner()) {
			if (simpleRange.getStartOffset() == -1) {
				throw new IllegalStateException("EndScanner matched. " +
						"endOffset must not be set before startOffset. "+
						"Offset=" + offset);
			}
			// The end offset is stored as reported, without the key-length correction applied to
			// the start.
			simpleRange.setEndOffset(offset);
			// end
			return false;
		}
		
		// Any matcher that is neither of this scanner's two ends up here.
		throw new IllegalArgumentException("Unknown scanner. Scanner=" + m);
		
	}
	
	
	/**
	 * the returned set of tags is unmodifiable!
	 */
	public Set getTags()
	{
		// This is a view, so tags added later through addTag show up in it.
		return Collections.unmodifiableSet(tags);
	}
	
	public TagRangeDescriptor addTag(NodeFactory tagFactory)
	{
		tags.add(tagFactory);
		// Returns this so several addTag calls can be chained.
		return this;
	}
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("SimpleTagRangeDescriptor");
		b.append(" - startKey=").append(startKey);
		b.append(", endKey="). append(endKey);
		return b.toString();
	}

}
