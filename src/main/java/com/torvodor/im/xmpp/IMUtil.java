/*
 * Converts between the application's IMUserStatus values and Smack presence packets in both
 * directions, and trims XMPP addresses to their bare parts. Each method is static and keeps no
 * state; the connection handler uses them to build its own presence and to turn roster presences
 * into user statuses.
 */
package com.torvodor.im.xmpp;

import com.torvodor.im.model.IMUserStatus;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

public class IMUtil {

	public static Presence.Type userStatusToPresenceType(IMUserStatus theStatus) {
		// Only ONLINE, AWAY and BUSY count as available; null and every other status map to
		// unavailable.
		if (theStatus == null
				|| (theStatus != IMUserStatus.ONLINE
						&& theStatus != IMUserStatus.AWAY
						&& theStatus != IMUserStatus.BUSY )) {
			return Presence.Type.unavailable;
		} else {
			return Presence.Type.available;
		}
	}
    public static Presence userStatusToPresence( IMUserStatus theStatus,String theStatusMessage) {

		// The type comes from IMUserStatus.isAvilableStatus, not from userStatusToPresenceType
		// above.
		Type  aPresenceType = IMUserStatus.isAvilableStatus(theStatus) ?  Type.available :  Type.unavailable;
		
		Presence aPresence = new Presence( aPresenceType  );
		Mode 	 aPresenceMode = Mode.available;

		// BUSY becomes do-not-disturb and AWAY becomes away; any other status keeps the available
		// mode, and the mode, priority and status message are set on every presence built here.
		if (theStatus == IMUserStatus.BUSY) {

			aPresenceMode = Mode.dnd;
			
		} else if (theStatus == IMUserStatus.AWAY) {

			aPresenceMode = Mode.away;
		} 

		if ( aPresenceMode != null ) {

			aPresence.setMode(aPresenceMode );
			aPresence.setPriority( 24 );
			aPresence.setStatus(theStatusMessage);
		}
		
		return aPresence;
	}

	public static IMUserStatus presenceToIMUserStatus(Presence thePresence) {

		IMUserStatus aStatus = IMUserStatus.OFFLINE;

		// An available presence maps by mode: available or chat give ONLINE, dnd gives BUSY, away
		// or xa give AWAY.
		if (thePresence.getType() == Presence.Type.available  ) {

			if( thePresence.getMode() ==  Presence.Mode.available  || thePresence.getMode() ==  Presence.Mode.chat  ) {

				aStatus = IMUserStatus.ONLINE;

			} else if (thePresence.getMode() == Presence.Mode.dnd) {

				aStatus = IMUserStatus.BUSY;

			} else if (thePresence.getMode() == Presence.Mode.away ||
						thePresence.getMode() == Presence.Mode.xa ) {

				aStatus = IMUserStatus.AWAY;
			
			} else {
				// Any other mode, including none, is read as ONLINE.
				aStatus = IMUserStatus.ONLINE; 
			}

		} else if (thePresence.isAway()) {

			aStatus = IMUserStatus.AWAY;

		} else {

			aStatus = IMUserStatus.OFFLINE;
		}

		return aStatus;
	}
	
	public static String getUserWithOutHost( String theUser) {

		String anID = theUser;

		if( anID != null) {

			int aPosition = anID.indexOf( "@");

			// A position of 0 or -1 leaves the string unchanged, so "u1@srv" gives "u1" but "@srv"
			// comes back as is.
			if( aPosition > 0) {

				anID = anID.substring( 0, aPosition);
			}
		}

		return anID;
		
	}

	public static String getUserWithOutResourceID( String theUser) {

		String anID = theUser;

		if( anID != null) {

			int aPosition = anID.indexOf( "/");

			// Cuts at the first slash instead: "u1@srv/V6" gives "u1@srv".
			if( aPosition > 0) {

				anID = anID.substring( 0, aPosition);
			}
		}

		return anID;
		
	}
}
