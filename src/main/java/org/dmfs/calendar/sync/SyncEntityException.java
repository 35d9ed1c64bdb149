/*
 * Checked exception that carries a message together with its underlying cause.
 */
package org.dmfs.calendar.sync;

public class SyncEntityException extends Exception {

	public SyncEntityException(String message, Throwable e) {
		super(message, e);
	}

}
