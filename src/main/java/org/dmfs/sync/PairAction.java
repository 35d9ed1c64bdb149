package org.dmfs.sync;

/**
 * Receives the id of a conflicting pair and the choice that resolves it, in that order, as
 * IndexForwarder passes them.
 */
public interface PairAction {

	void apply(int id, int choice) throws Exception;
	
}
