/*
 * Abstract base for a chat connection that observers watch through java.util.Observable. The
 * public connect and login overloads call the abstract ones that subclasses implement, then report
 * the outcome as an IMEvent when asked to. Subclasses push presence, message and roster changes
 * through the synchronized notify methods at the bottom. These lock on the handler, the same lock
 * login holds while it announces success. A caller logs in after connecting, and passes
 * notifyObservers true if listeners should be installed.
 */
package com.torvodor.im.connection;

import com.torvodor.im.event.IMEvent;
import com.torvodor.im.event.RosterEntriesEvent;
import com.torvodor.im.model.IMGroup;
import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;

import java.util.List;
import java.util.Observable;

public abstract class ConnectionHandler extends Observable {
	public static final int DEFAULT_PORT = 5222;

	/**
	 * A failed connection sends no event, so only the return value tells the caller about it.
	 * CONNECTED goes out only when the connection succeeds and notifyObservers is true.
	 */
	public boolean connect(String theServer, int thePort, boolean notifyObservers) {
		boolean response = connect(theServer, thePort);
		if (response) {
			if (notifyObservers) {
				setChanged();
				notifyObservers(new IMEvent(IMEvent.EventType.CONNECTED));
			}
		}
		return response;
	}

	public abstract boolean connect(String theServer, int thePort);
	
	public abstract boolean reconnect() throws Exception;

	public abstract String getConnectionID();

	public abstract boolean connect(String theServer);

	/**
	 * A successful login with notifyObservers false returns true, but it neither installs
	 * listeners nor sends an event.
	 */
	public boolean login(String theUserName, Integer theCoreUserID, String thePassword, boolean notifyObservers) {
		boolean response = login(theUserName, theCoreUserID, thePassword);
		if (response && notifyObservers) {
			initListeners();
			// The flag is set and the event sent as one step, so that a roster or presence event
			// from the connection's thread can't take the flag in between.
			synchronized (this) {
				setChanged();
				notifyObservers(new IMEvent(IMEvent.EventType.LOGIN_SUCCESSFULL));
			}
			return true;
		} else {
			// Only the failure path reaches here after a notified call, and it sends LOGIN_FAILED.
			if (notifyObservers) {
				setChanged();
				notifyObservers(new IMEvent(IMEvent.EventType.LOGIN_FAILED));
			}
		}
		return response;
	}

	protected abstract boolean login(String theUserName, Integer theCoreUserID, String thePassword);

	/**
	 * This hook has an empty body. It runs after a notified successful login and before
	 * LOGIN_SUCCESSFULL goes out, so a subclass can attach listeners that feed the notify methods
	 * below.
	 */
	protected void initListeners() {
	}

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	public abstract IMUser getLoggedInIMUser();

	public abstract boolean sendMessage(IMUser theUser, String theMessage);

	public abstract boolean setPresence(IMUserStatus theStatus, String theStatusMessage);

	public abstract List<IMGroup> getOnlineUsers();

	/**
	 * Observable delivers only after setChanged and clears the flag as it notifies. Holding the
	 * handler's lock keeps each set-and-notify pair whole.
	 */
	protected synchronized void notifyPresenceChanged(IMEvent presenceChanged) {
		setChanged();
		notifyObservers(presenceChanged);
	}

	protected synchronized void notifyMeassegeReceived(IMEvent messageReceived) {
		setChanged();
		notifyObservers(messageReceived);
	}

	protected synchronized void rosterEntriesUpdated(RosterEntriesEvent theEvent) {
		setChanged();
		notifyObservers(theEvent);
	}
}
