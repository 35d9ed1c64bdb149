/*
 * Checked exception that carries only a message and no cause.
 */
package org.dmfs.sync;

public class OperationException extends Exception {

	public OperationException(String message) {
		super(message);
	}
	
}
