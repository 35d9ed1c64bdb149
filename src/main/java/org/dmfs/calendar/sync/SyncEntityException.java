package org.dmfs.calendar.sync;

public class SyncEntityException extends Exception {

	/**
	 * Carries a message together with the underlying cause.
	 */
	public SyncEntityException(String string, Throwable e) {
		super(string, e);
	}

}
