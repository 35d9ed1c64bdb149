/*
 * Wraps one calendar-provider event and its event rows as a sync node, keyed by a decoded source
 * id and an etag. An entity is built either from a cursor row, where addCursorRow decodes the
 * Base64 `_sync_id` (or the original sync id of an exception) and derives a numeric state, or from
 * a server set criterion, which sets state 6 and fills entries through addChild. Entries load
 * lazily via store.loadEvent with this object as CursorHandler, and loadCursor turns rows into
 * EventEntity objects. put and commit act on whatever entries are already loaded, while
 * markDeleted goes through getChildren, which loads them first.
 */
package org.dmfs.eventsync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import external.android.provider.CalendarProvider;

import org.dmfs.logging.Logger;
import org.dmfs.sync.NodeContainer;
import org.dmfs.sync.criteria.Criterion;
import org.dmfs.sync.criteria.typed.SetCriterion;
import org.dmfs.sync.criteria.typed.TextCriterion;

public class CalendarEntity implements CursorHandler, SetCriterion, NodeContainer {

	private EventStore store;
	private String sourceId;
	private String etag;
	/**
	 * 1, 2, 3 or 4 when read from a cursor, 6 when created from the server; intersects matches
	 * only in state 1.
	 */
	private int state;
	private ArrayList entries = new ArrayList();
	private boolean dirty = false;
	private boolean deleted = false;
	/**
	 * Stays -1 for server-created entities, so loadEntries never queries the store for them.
	 */
	private long _id = -1;
	/**
	 * Holds the result of store.loadEvent; while false, each getChildren call retries loading.
	 */
	private boolean ready = false;
	/**
	 * The entry whose isMatched is false; if several rows qualify, the last one loaded wins.
	 */
	private EventEntity master = null;

	public CalendarEntity(Cursor cursor, EventStore store) {
		this.store = store;
		addCursorRow(cursor);
		// Rows in state 1 skip eager loading; their entries load on the first getChildren call.
		if (state != 1) {
			Logger.verbose("org.dmfs.calendar.CalendarEntity", "loading event data for " + sourceId);
			loadEntries();
		}
	}

	/**
	 * Creates a new event from a server entry.
	 * 
	 * @param serverEvent
	 *            The server entry.
	 * @param store
	 *            The event store
	 * @throws Exception
	 */
	public CalendarEntity(Criterion serverEvent, EventStore store) throws Exception {
		// Anything other than a set criterion aborts before any field is assigned.
		if (!(isCompatible(serverEvent))) {
			throw new IOException("incompatible syncClass");
		}

		this.state = 6;
		this.sourceId = serverEvent.toSelection();
		this.etag = serverEvent.getKey();
		this.store = store;
		this.addChild(serverEvent);
	}

	protected boolean isCompatible(Criterion criterion) {
		return criterion instanceof SetCriterion;
	}

	private void loadEntries() {
		if (!ready && _id != -1) {
			ready = store.loadEvent(_id, this);
			if (!TextUtils.isEmpty(sourceId)) {
				// The store is keyed by the Base64 form (URL-safe, no wrap), the same encoding
				// addCursorRow decodes from _sync_id.
				store.addSource(Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP), this);
				// Needs both a master and an API level above GINGERBREAD_MR1, i.e. 11 or higher.
				if (master != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					// move cancelled instances to the exdates of the master
					for (Object entry : entries) {
						if (entry instanceof EventEntity) {
							Time tm;
							if ((tm = ((EventEntity) entry).getOrphanRecurrenceId()) != null) {
								try {
									Logger.info("org.dmfs.calendar.CalendarEntity", "removing cancelled instance " + ((EventEntity) entry).toSelection());
									((EventEntity) entry).markDeleted();
									((EventEntity) entry).markCancelled();
									// The instance is marked deleted first, then its recurrence id
									// is excluded from the master so the series no longer produces
									// it.
									master.addExdate(tm);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void loadCursor(Cursor cursor) {
		EventEntity entry = new EventEntity(cursor, store);
		if (!entry.isMatched()) {
			master = entry;
		}
		entries.add(entry);
	}

	@Override
	public void addCursorRow(Cursor c) {
		_id = c.getLong(c.getColumnIndex("_id"));
		String rawSource = c.getString(c.getColumnIndex("_sync_id"));

		boolean exceptionLoad = false;

		// Exception rows have no `_sync_id` of their own; exceptionLoad becomes true only if the
		// original sync id is non-empty.
		if (TextUtils.isEmpty(rawSource)) {
			rawSource = c.getString(c.getColumnIndex(CalendarProvider.EventColumns.ORIGINAL_SYNC_ID));
			exceptionLoad = !(TextUtils.isEmpty(rawSource));
			if (exceptionLoad) {
				Logger.verbose("org.dmfs.calendar.CalendarEntity", "loading source " + "from exception");
			}
		}

		if (!TextUtils.isEmpty(rawSource)) {
			try {
				sourceId = new String(Base64.decode(rawSource, Base64.URL_SAFE | Base64.NO_WRAP));

				// A decoded value not starting with "http" is discarded, which later yields state
				// 2.
				if (!sourceId.startsWith("http")) {
					Logger.warning("org.dmfs.calendar.CalendarEntity",
						"illegal source '" + sourceId + "' in calendar " + c.getLong(c.getColumnIndex("calendar_id")) + " - assuming new event");
					sourceId = null;
				}
			} catch (Exception e) {
				Logger.warning("org.dmfs.calendar.CalendarEntity",
					"illegal base-64 '" + rawSource + "' in calendar " + c.getLong(c.getColumnIndex("calendar_id")) + " - assuming new event");
				sourceId = null;
			}
		}

		etag = c.getString(c.getColumnIndex(CalendarProvider.EventColumns.ETAG));

		boolean deleted = false;
		if (!(CalendarProvider.NO_DELETED_COLUMN)) {
			deleted = (c.getInt(c.getColumnIndex("deleted")) != 0);
		}
		// Without a deleted column, changed is always false.
		boolean changed = (c.getInt(c.getColumnIndex(CalendarProvider.EventColumns.DIRTY)) != 0) && !deleted
			&& !(CalendarProvider.NO_DELETED_COLUMN);

		// State 4 only for a deleted row that is not an exception; then 2 when no valid source id
		// is left, 3 when the row has been changed or its raw source is already known to the store,
		// otherwise 1.
		this.state = (deleted && !exceptionLoad) ? 4 : TextUtils.isEmpty(sourceId) ? 2
			: changed ? 3 : store.isKnown(rawSource) ? 3 : 1;

	}

	@Override
	public String getKey() {
		return etag;
	}

	@Override
	public void put(String sourceId, String etag) throws Exception {
		// With an unchanged etag, the source id is not updated either, and no entry is touched.
		if (!TextUtils.equals(this.etag, etag)) {
			this.etag = etag;
			this.sourceId = sourceId;

			// update event keys
			for (Object entry : entries) {
				((EventEntity) entry).put(sourceId, etag);
			}
		}
	}

	@Override
	public void addChild(Criterion child) throws Exception {
		if (child instanceof SetCriterion) {
			// first mark all existing events as deleted

			Set<Criterion> entities = ((SetCriterion) child).getValues();

			// Old entries stay in the list, marked deleted, so commit can remove them; new ones
			// are added after them.
			for (Object t : entries) {
				((EventEntity) t).markDeleted();
			}

			// then append the new events
			for (Criterion criterion : entities) {
				prepend(criterion);
			}

			sourceId = child.toSelection();
			etag = child.getKey();
			dirty = true;
		} else {
			throw new IOException("incompatible syncclass");
		}
	}

	@Override
	public String lookup(String key) {
		return etag;
	}

	@Override
	public String toSelection() {
		return sourceId;
	}

	@Override
	public int getStatus() {
		return state;
	}

	@Override
	public boolean hasFlag(int flag) {
		// True only when flag uses no bits outside 2: flags 0 and 2 pass, 3 fails because 2 & 3 =
		// 2.
		if ((2 & flag) == flag) {
			return true;
		}
		return false;
	}

	@Override
	public boolean intersects(Criterion segment) throws Exception {
		// Requires an unchanged row (state 1), the same source id and the same etag.
		if (state == 1 && includes(segment) && TextUtils.equals(etag, ((TextCriterion) segment).getKey())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean includes(Criterion criterion) throws Exception {
		if (!(isCompatible(criterion))) {
			return false;
		}

		return TextUtils.equals(toSelection(), criterion.toSelection());
	}

	public void markDeleted() throws Exception {
		deleted = true;

		// mark children as deleted
		for (Criterion entry : getChildren()) {
			((EventEntity) entry).markDeleted();
		}

		Logger.verbose("org.dmfs.calendar.CalendarEntity", "removing event " + sourceId);
	}

	@Override
	public boolean commit() throws Exception {
		// A deleted entity commits every entry, clears both flags and reports true whatever the
		// entries return.
		if (deleted) {
			for (Object entry : entries) {
				((EventEntity) entry).commit();
			}
			dirty = false;
			deleted = false;
			return true;
		}
		boolean synced = false;
		for (Object entry : entries) {
			// Using |= instead of || makes every entry commit even after one has returned true.
			synced |= ((EventEntity) entry).commit();
		}
		return synced;
	}

	@Override
	public Criterion prepend(Criterion child) throws Exception {
		Criterion result = null;
		if (child instanceof TextCriterion) {
			EventEntity entity = new EventEntity(child, store);
			entries.add(entity);
			result = entity;
		}
		return result;
	}

	@Override
	public Criterion[] getChildren() throws Exception {
		if (!ready) {
			loadEntries();
		}

		return (Criterion[]) entries.toArray(new EventEntity[entries.size()]);
	}

	@Override
	public Criterion insert(Criterion template) throws Exception {
		// Only finds an existing entry that includes the template; never creates one, returning
		// null when none matches.
		for (Object entry : entries) {
			Criterion current = (Criterion) entry;
			if (current.includes(template)) {
				return current;
			}
		}

		return null;
	}

	@Override
	public String getLabel() {
		return sourceId;
	}

	@Override
	public void addAll(List events) throws Exception {
	}

	@Override
	public boolean hasFeatures(int flag) {
		// Passes for flags 0, 1, 8 and 9, the subsets of the bits in 9.
		if ((9 & flag) == flag)
			return true;
		return false;
	}

	@Override
	public void removeChild(Criterion child) throws Exception {
		// Only entries already in the list are marked; others are ignored.
		if (entries.contains(child)) {
			((EventEntity) child).markDeleted();
		}
	}

	@Override
	public Set getValues() {
		// A new set on each call, so changes to it do not affect entries.
		return new HashSet(entries);
	}
}
