/*
 * Checked exception with no members of its own; the SyncAlarm constructor lists it in its throws
 * clause.
 */
package org.dmfs.calendar.sync;

public class IncompatibleSyncException extends Exception {
}
