package org.dmfs.eventsync;

import android.database.Cursor;

/**
 * Callback for a cursor whose event changed.
 */
public interface CursorChangedListener
{
	/**
	 * Handle an updated cursor.
	 * 
	 * @param c
	 *            the cursor.
	 */
	public void onCursorUpdated(Cursor c);
}
