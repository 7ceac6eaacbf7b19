/*
 * Stand-in for the PACS server, which can't be had here: the IMUserDetailService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.ImUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IMUserDetailService: the messenger's users are the users of users.properties whose IM group is
 * active (<login>.imGroupActive), known on the XMPP server (StandInIMServer) by the core user ID of
 * their profile; activateIMUser gives the calling user the key they log in to it with.
 */
public class StandInIMUserDetail {

    /** The keys of the activated users, by core user ID. */
    private static final Map<String, String> itsKeys = new ConcurrentHashMap<String, String>();

    public boolean isIMGroupActive() throws IOException {
        return Boolean.parseBoolean(StandInServices.users().getProperty(StandInPacsServer.currentUser() + ".imGroupActive"));
    }

    /** Activates the calling user for the XMPP connection: @return the key that logs the user in to the XMPP server. */
    public String activateIMUser(String theConnectionId) throws IOException {
        String aKey = UUID.randomUUID().toString();
        itsKeys.put(String.valueOf(coreUserId(StandInPacsServer.currentUser())), aKey);
        return aKey;
    }

    public void deactivateIMUser() throws IOException {
        itsKeys.remove(String.valueOf(coreUserId(StandInPacsServer.currentUser())));
    }

    public ImUser getIMUserDetails(String theLogin) throws IOException {
        ImUser aUser = new ImUser();
        aUser.setLogin(theLogin);
        aUser.setCoreUserID(coreUserId(theLogin));
        aUser.setUserNameForDisplay(displayName(theLogin));
        aUser.getGroupNames().addAll(StandInData.values(StandInServices.users(), theLogin + ".groups"));
        aUser.setPresenceStatus(itsKeys.containsKey(String.valueOf(aUser.getCoreUserID())) ? "Online" : "Offline");
        return aUser;
    }

    /** The activated IM users whose login or name holds thePartialName (case aside). */
    public List<ImUser> searchActiveIMUsers(String thePartialName) throws IOException {
        List<ImUser> aUsers = new ArrayList<ImUser>();
        for (String aLogin : imLogins()) {
            ImUser aUser = getIMUserDetails(aLogin);
            String aNames = (aLogin + " " + aUser.getUserNameForDisplay()).toLowerCase();
            if (itsKeys.containsKey(String.valueOf(aUser.getCoreUserID())) && aNames.contains(thePartialName.toLowerCase())) {
                aUsers.add(aUser);
            }
        }
        return aUsers;
    }

    /** @return the group names of the IM user (its core user ID, with or without the XMPP host). */
    public List<String> getIMGroupNamesAssociatedToTheUser(String theIMUserId) throws IOException {
        String aCoreUserId = theIMUserId.contains("@") ? theIMUserId.substring(0, theIMUserId.indexOf('@')) : theIMUserId;
        for (String aLogin : imLogins()) {
            if (String.valueOf(coreUserId(aLogin)).equals(aCoreUserId)) {
                return StandInData.values(StandInServices.users(), aLogin + ".groups");
            }
        }
        return new ArrayList<String>();
    }

    /** The logins of the users whose IM group is active. */
    static List<String> imLogins() throws IOException {
        List<String> aLogins = new ArrayList<String>();
        for (String aLogin : StandInServices.logins()) {
            if (Boolean.parseBoolean(StandInServices.users().getProperty(aLogin + ".imGroupActive"))) {
                aLogins.add(aLogin);
            }
        }
        return aLogins;
    }

    static Integer coreUserId(String theLogin) throws IOException {
        return Integer.valueOf(StandInServices.users().getProperty(theLogin + ".profile.userId").trim());
    }

    static String displayName(String theLogin) throws IOException {
        return StandInServices.users().getProperty(theLogin + ".firstName") + " " + StandInServices.users().getProperty(theLogin + ".lastName");
    }

    /** @return whether theKey is the key that activateIMUser gave the user of theCoreUserId. */
    static boolean isKeyOf(String theCoreUserId, String theKey) {
        return theKey != null && theKey.equals(itsKeys.get(theCoreUserId));
    }
}
