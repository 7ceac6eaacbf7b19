/*
 * A roster event whose outer kind is always ROSTER_ENTRIES_CHANGED. It also has its own ADDED,
 * UPDATED or DELETED kind and the changed entry strings.
 */
package com.torvodor.im.event;

import java.util.Collection;
import java.util.Collections;

public class RosterEntriesEvent extends IMEvent {
	public enum EventType {
		ADDED, UPDATED, DELETED
	}

	private Collection<String> itsChangedEntries;
	private RosterEntriesEvent.EventType itsRosterEntriesEvent;

	public RosterEntriesEvent(RosterEntriesEvent.EventType theType, Collection<String> theChangedEntries) {
		super(IMEvent.EventType.ROSTER_ENTRIES_CHANGED);
		// The read-only view is not a copy, so later changes to the caller's collection show
		// through it. A null collection throws here.
		this.itsChangedEntries = Collections.unmodifiableCollection(theChangedEntries);
		this.itsRosterEntriesEvent = theType;
	}

	public EventType getRosterEntriesEventType() {
		return itsRosterEntriesEvent;
	}

	public Collection<String> getChangedEntries() {
		return itsChangedEntries;
	}
}
