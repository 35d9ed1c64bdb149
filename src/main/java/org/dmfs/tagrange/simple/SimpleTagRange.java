/*
 * Records where one tagged range starts and ends, and the tag nodes gathered for it.
 * SimpleTagRangeDescriptor fills in the offsets from matcher hits, and -1 marks an offset not yet
 * set.
 */
package org.dmfs.tagrange.simple;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.traverse.node.Node;
import org.dmfs.tagrange.TagRange;
import org.dmfs.tagrange.TagRangeDescriptor;

/**
 * SimpleTagRange identifies the range of a tag, that is given by a start key and an end key,
 * and arbitrary other nodes in the tag description.
 * 
 */
public class SimpleTagRange extends TagRange{
	
	private final String startKey;
	
	private final String endKey;
	
	private final Set tags;
	
	private long startOffset;
	
	private long endOffset;
	
	public SimpleTagRange (String startKey, String endKey, TagRangeDescriptor descriptor) {
		this.startKey = startKey;
		this.endKey = endKey;
		// The -1 markers are what onScannerMatch checks to require a start offset before an end
		// offset.
		startOffset = -1;
		endOffset = -1;
		// A HashSet keeps one entry when the same node is added twice, and getTags returns this
		// same set, so callers can change it.
		this.tags = new HashSet();
	}

	public Set getTags() {
		return tags;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SimpleTagRange");
		b.append(" - startOffset=").append(this.startOffset);
		b.append(", endOffset=").append(this.endOffset);
		b.append(", startKey=").append(this.startKey);
		b.append(", endKey="). append(this.endKey);
		return b.toString();
	}

	public void addTag(Node tag) {
		tags.add(tag);
	}

	public long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}
}
