/*
 * Carries only a kind from EventType, which observers switch on through getEventType. Subclasses
 * such as RosterEntriesEvent add a payload.
 */
package com.torvodor.im.event;

public class IMEvent {

	public enum EventType {
		CONNECTED, LOGIN_SUCCESSFULL, LOGIN_FAILED, CONNECTION_FAILED, CONNECTION_CLOSED, CONNECTION_CLOSED_ON_ERROR, RECONNECT, RECONNECT_FAILED, RECONNECT_ATTEMPTED, CHAT_CREATED, PRESENCE_CHANGED, ROSTER_ENTRIES_CHANGED, MESSAGE_RECEIVED
	};

	private IMEvent.EventType eventType;

	public IMEvent(IMEvent.EventType theType) {
		this.eventType = theType;
	}

	public IMEvent.EventType getEventType() {
		return eventType;
	}
}
