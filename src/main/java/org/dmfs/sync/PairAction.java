package org.dmfs.sync;

/**
 * Receives the visitor's id and the container's index in that order, as IndexForwarder passes
 * them.
 */
public interface PairAction {

	void apply(int visitorVisits, int containerVisits) throws Exception;
	
}
