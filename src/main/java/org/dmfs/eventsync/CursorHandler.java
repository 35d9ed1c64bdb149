package org.dmfs.eventsync;

import android.database.Cursor;

/**
 * Receives the cursors loaded by an event store.
 */
public interface CursorHandler
{
	/**
	 * Receives the whole cursor once it is loaded.
	 */
	public void loadCursor(Cursor c);

	/**
	 * Called once per row; EventsSource builds one entry from each row.
	 */
	public void addCursorRow(Cursor c);
}
