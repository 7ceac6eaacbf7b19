/*
 * Stand-in for the PACS server, which can't be had here: the ProviderService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** ProviderService (also behind the viewer's AccessControlServiceClient): users and groups. */
public class StandInProvider {
    public String getClientInfo() throws IOException {
        String aLogin = StandInPacsServer.currentUser();
        Properties aClientInfo = new Properties();
        aClientInfo.setProperty("ClientID", aLogin);
        for (String aKey : new String[] {"ClientLogEncryptionKey", "ClientStoreEncryptionKey"}) {
            String aValue = StandInServices.users().getProperty(aLogin + "." + aKey);
            if (aValue != null) {
                aClientInfo.setProperty(aKey, aValue);
            }
        }
        return MPSerializer.serialize(aClientInfo);
    }

    public List<GroupWS> getAllGroups() throws IOException {
        return StandInData.beans(StandInData.properties("groups.properties"), "group", GroupWS.class);
    }

    public List<GroupWS> getGroupsForUser(String theUserName) throws IOException {
        return StandInServices.groupsOf(theUserName);
    }

    public User getCurrentUser() throws IOException {
        String aLogin = StandInPacsServer.currentUser();
        User aUser = StandInData.bean(StandInServices.users(), aLogin, User.class);
        aUser.setLogin(aLogin);
        aUser.setNormalizedLogin(aLogin.toLowerCase());
        return aUser;
    }

    /** The logins of the users who share a group with the calling user (the user among them). */
    public List<String> getUserLoginsFromSameGroup() throws IOException {
        List<String> aGroups = StandInData.values(StandInServices.users(), StandInPacsServer.currentUser() + ".groups");
        List<String> aLogins = new ArrayList<String>();
        for (String aLogin : StandInServices.logins()) {
            if (!Collections.disjoint(aGroups, StandInData.values(StandInServices.users(), aLogin + ".groups"))) {
                aLogins.add(aLogin);
            }
        }
        return aLogins;
    }

    /** The users whose login, first or last name starts with theText (with the wildcards * and ?); every user for none. */
    public List<User> getUsers(String theText) throws IOException {
        java.util.regex.Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theText == null ? "" : theText), true);
        List<User> aUsers = new ArrayList<User>();
        for (String aLogin : StandInServices.logins()) {
            User aUser = StandInData.bean(StandInServices.users(), aLogin, User.class);
            aUser.setLogin(aLogin);
            aUser.setNormalizedLogin(aLogin.toLowerCase());
            if (aPattern.matcher(aLogin).matches() || aPattern.matcher(String.valueOf(aUser.getFirstName())).matches()
                || aPattern.matcher(String.valueOf(aUser.getLastName())).matches()) {
                aUsers.add(aUser);
            }
        }
        return aUsers;
    }

    /**
     * The radiologist of a study (the Operator panel's contact): the user of the group Radiologists
     * who holds the study's lock (reading it), else the first of them; with the work phone and
     * home phone of its profile, online while it has a session with the server.
     */
    public com.torvodor.viewer.remote.client.Radiologist getRadiologist(String theStudyInstanceUID) throws IOException {
        String aLogin = null;
        for (String anOther : StandInServices.logins()) {
            if (StandInData.values(StandInServices.users(), anOther + ".groups").contains("Radiologists")
                    && (aLogin == null || anOther.equals(StandInWorkflowStatus.lockedUser(theStudyInstanceUID)))) {
                aLogin = anOther;
            }
        }
        if (aLogin == null) {
            return null;
        }
        com.torvodor.viewer.remote.client.Radiologist aRadiologist = StandInData.bean(StandInServices.users(), aLogin, com.torvodor.viewer.remote.client.Radiologist.class);
        Properties aUsers = StandInServices.users();
        for (int anIndex = 1; aUsers.getProperty(aLogin + ".phoneNumbers.entry." + anIndex + ".key") != null; anIndex++) {
            String aKind = aUsers.getProperty(aLogin + ".phoneNumbers.entry." + anIndex + ".key");
            String aNumber = aUsers.getProperty(aLogin + ".phoneNumbers.entry." + anIndex + ".value");
            if ("WORK".equals(aKind)) {
                aRadiologist.setWorkPhone(aNumber);
            } else if ("HOME".equals(aKind)) {
                aRadiologist.setHomePhone(aNumber);
            }
        }
        aRadiologist.setOnlineStatus(StandInPacsServer.hasSession(aLogin) ? "Online" : "Offline");
        return aRadiologist;
    }

    /** The users as providers (ProviderWS: "<login>.firstName", "<login>.providerCode" ...), which the Orderers page checks codes against. */
    public List<com.torvodor.viewer.remote.client.ProviderWS> getAllProviders() throws IOException {
        List<com.torvodor.viewer.remote.client.ProviderWS> aProviders = new ArrayList<com.torvodor.viewer.remote.client.ProviderWS>();
        for (String aLogin : StandInServices.logins()) {
            com.torvodor.viewer.remote.client.ProviderWS aProvider = StandInData.bean(StandInServices.users(), aLogin, com.torvodor.viewer.remote.client.ProviderWS.class);
            aProvider.setLogin(aLogin);
            aProviders.add(aProvider);
        }
        return aProviders;
    }
}
