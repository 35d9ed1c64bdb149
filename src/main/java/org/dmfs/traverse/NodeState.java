/*
 * Lifecycle markers a Visitor reports; DigestVisitor starts at START.
 */
package org.dmfs.traverse;

public enum NodeState {
	DEFAULT, START, END, FINISHED
}
