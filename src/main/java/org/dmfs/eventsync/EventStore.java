package org.dmfs.eventsync;

import org.dmfs.batch.BatchOperations;

/**
 * This interface provides access to the event store for an event source.
 */
public interface EventStore
{
	/**
	 * Load a single event.
	 * 
	 * @param eventId
	 * @param callback
	 */
	public boolean loadEvent(long eventId, CursorHandler callback);

	/**
	 * Load the exceptions of the event with this source id and remember the source as known.
	 */
	public boolean addSource(String sourceId, CursorHandler callback);

	/**
	 * Returns an operation that selects its event by source id.
	 */
	public EventOperation createOperation(String sourceId);

	/**
	 * Returns an operation that addresses its event by row id.
	 */
	public EventOperation getOperation(long eventId);

	/**
	 * Get the alarm row for a given event.
	 * 
	 * @param eventId
	 */
	public AlarmRow getAlarmRow(long eventId, BatchOperations operations);

	/**
	 * Get the attendee row for a given event.
	 * 
	 * @param eventId
	 */
	public AttendeeRow getAttendeeRow(long eventId, BatchOperations operations);

	/**
	 * Hand the alarms of an event to the listener.
	 * 
	 * @param callback
	 */
	public void load(long eventId, CursorLoadedListener callback);

	/**
	 * Hand the attendees of an event to the listener.
	 * 
	 * @param callback
	 */
	public void load(long eventId, CursorChangedListener callback);

	/**
	 * Tells whether the exceptions of this source id have been loaded.
	 */
	public boolean isKnown(String sourceId);
}
