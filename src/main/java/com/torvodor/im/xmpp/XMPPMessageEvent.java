/*
 * Wraps a received Smack message as a MESSAGE_RECEIVED event for observers.
 */
package com.torvodor.im.xmpp;

import com.torvodor.im.event.IMEvent;

import org.jivesoftware.smack.packet.Message;

public class XMPPMessageEvent extends IMEvent {

	private Message itsMessage;

	public XMPPMessageEvent(Message theMessage) {
		super(EventType.MESSAGE_RECEIVED);
		itsMessage = theMessage;
	}

	public String getUserIdWithHost() {

		String aUser = null;

		if (itsMessage != null) {
			aUser = itsMessage.getFrom();
		}
		// Strips the sender's resource, so "u1@srv/V6" gives "u1@srv"; a missing message or sender
		// gives null.
		if (aUser != null) {
			int aPosition = aUser.indexOf("/");
			if (aPosition > 0) {
				aUser = aUser.substring(0, aPosition);
			}
		}
		return aUser;
	}

	public Message getMessage() {
		return itsMessage;
	}
	
}
