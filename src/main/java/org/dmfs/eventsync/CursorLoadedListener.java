package org.dmfs.eventsync;

import android.database.Cursor;

/**
 * Callback for a cursor loaded for one event.
 */
public interface CursorLoadedListener
{
	/**
	 * Handle a loaded cursor.
	 * 
	 * @param c
	 *            the cursor.
	 */
	public void onCursor(Cursor c);
}
