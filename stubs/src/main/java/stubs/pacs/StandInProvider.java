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

    public String getSiteName() throws IOException {
        return StandInData.properties("standin.properties").getProperty("siteName");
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

    /** The providers that theMatch accepts, each with an id: its profile's user ID where it has none of its own. */
    private List<com.torvodor.viewer.remote.client.ProviderWS> providers(java.util.function.Predicate<com.torvodor.viewer.remote.client.ProviderWS> theMatch) throws IOException {
        List<com.torvodor.viewer.remote.client.ProviderWS> aProviders = new ArrayList<com.torvodor.viewer.remote.client.ProviderWS>();
        for (com.torvodor.viewer.remote.client.ProviderWS aProvider : getAllProviders()) {
            if (aProvider.getId() == null) {
                aProvider.setId(Integer.valueOf(StandInServices.users().getProperty(aProvider.getLogin() + ".profile.userId").trim()));
            }
            if (theMatch.test(aProvider)) {
                aProviders.add(aProvider);
            }
        }
        return aProviders;
    }

    /** The providers whose last or first name, or "last, first", matches theName (wildcards * and ?; a prefix). */
    public List<com.torvodor.viewer.remote.client.ProviderWS> getProvidersByName(String theName) throws IOException {
        java.util.regex.Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theName == null ? "" : theName).trim(), true);
        return providers(aProvider -> aPattern.matcher(String.valueOf(aProvider.getLastName())).matches()
            || aPattern.matcher(String.valueOf(aProvider.getFirstName())).matches()
            || aPattern.matcher(aProvider.getLastName() + ", " + aProvider.getFirstName()).matches());
    }

    public List<com.torvodor.viewer.remote.client.ProviderWS> getProvidersByProviderCode(String theCode) throws IOException {
        java.util.regex.Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theCode == null ? "" : theCode).trim(), true);
        return providers(aProvider -> aProvider.getProviderCode() != null && aPattern.matcher(aProvider.getProviderCode()).matches());
    }

    public List<com.torvodor.viewer.remote.client.ProviderWS> getProvidersByProviderTypeId(int theTypeId) throws IOException {
        return providers(aProvider -> String.valueOf(theTypeId).equals(aProvider.getProviderTypeId()));
    }

    /** The providers of the ids (those a worklist block's physician filter keeps). */
    public List<com.torvodor.viewer.remote.client.ProviderWS> getProviderByIDList(List<Integer> theIds) throws IOException {
        return providers(aProvider -> theIds != null && theIds.contains(aProvider.getId()));
    }

    /** The provider types of the worklist dictionary (worklistDictionary.json). */
    public List<com.torvodor.viewer.remote.client.ProviderType> getProviderTypes() throws IOException {
        List<com.torvodor.viewer.remote.client.ProviderType> aTypes = new ArrayList<com.torvodor.viewer.remote.client.ProviderType>();
        for (com.zennerel.util.MappedValue aValue : StandInWorklistsManagement.dictionary().getProviderTypes()) {
            com.torvodor.viewer.remote.client.ProviderType aType = new com.torvodor.viewer.remote.client.ProviderType();
            aType.setId(((Number) aValue.getId()).intValue());
            aType.setName(aValue.getName());
            aTypes.add(aType);
        }
        return aTypes;
    }
}
