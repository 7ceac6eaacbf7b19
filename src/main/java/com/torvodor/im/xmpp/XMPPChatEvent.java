/*
 * Carries a newly created Smack chat to observers as a CHAT_CREATED event, with a flag telling
 * whether the chat was opened locally.
 */
package com.torvodor.im.xmpp;

import com.torvodor.im.event.IMEvent;

import org.jivesoftware.smack.Chat;

public class XMPPChatEvent extends IMEvent {

	private Chat itsChat;
	private boolean isLocalChat;

	public XMPPChatEvent(Chat theChat, boolean theLocal) {
		super(EventType.CHAT_CREATED); 

		setChat(theChat);
		setLocalChat(theLocal);
	}

	private void setChat(Chat theChat) {
		itsChat = theChat;
	}

	public Chat getChat() {
		return itsChat;
	}
	
	public String getUser() {

		String aUser = null;

		if (itsChat != null) {
			aUser = itsChat.getParticipant();
		}
		// Drops the resource part, so "u1@srv/V6" becomes "u1@srv"; a null chat or participant
		// yields null.
		if (aUser != null) {
			int aPosition = aUser.indexOf("/");
			if (aPosition > 0) {
				aUser = aUser.substring(0, aPosition);
			}
		}
		return aUser;
	}
	
	public void setLocalChat(boolean localChat) {
		this.isLocalChat = localChat;
	}
	public boolean isLocalChat() {
		return isLocalChat;
	}
}
