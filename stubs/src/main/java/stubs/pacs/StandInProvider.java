/*
 * Stand-in for the PACS server, which can't be had here: the ProviderService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderType;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.remote.client.Radiologist;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.User;
import com.zennerel.util.MappedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    /** The logins of all the users. */
    public List<String> getAllUserLoginNames() throws IOException {
        return StandInServices.logins();
    }

    /** The users whose login, first or last name starts with theText (with the wildcards * and ?); every user for none. */
    public List<User> getUsers(String theText) throws IOException {
        Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theText == null ? "" : theText), true);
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
    public Radiologist getRadiologist(String theStudyInstanceUID) throws IOException {
        String aLogin = null;
        for (String aCandidate : StandInServices.logins()) {
            if (StandInData.values(StandInServices.users(), aCandidate + ".groups").contains("Radiologists")
                    && (aLogin == null || aCandidate.equals(StandInWorkflowStatus.lockedUser(theStudyInstanceUID)))) {
                aLogin = aCandidate;
            }
        }
        if (aLogin == null) {
            return null;
        }
        Radiologist aRadiologist = StandInData.bean(StandInServices.users(), aLogin, Radiologist.class);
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
    public List<ProviderWS> getAllProviders() throws IOException {
        List<ProviderWS> aProviders = new ArrayList<ProviderWS>();
        for (String aLogin : StandInServices.logins()) {
            aProviders.add(provider(aLogin));
        }
        return aProviders;
    }

    /** The user as a provider, known by the id of its profile ("<login>.profile.userId"). */
    private static ProviderWS provider(String theLogin) throws IOException {
        ProviderWS aProvider = StandInData.bean(StandInServices.users(), theLogin, ProviderWS.class);
        aProvider.setLogin(theLogin);
        aProvider.setId(StandInIMUserDetail.coreUserId(theLogin));
        return aProvider;
    }

    /** The path of the accessController servlet, which grants a user access to a study and takes it back. */
    static final String ACCESS_CONTROLLER_PATH = "/servlet/actions/accessController";

    /** The ids of the users, and of the groups, granted access to each study (by StudyInstanceUID), kept while the server runs. */
    private static final Map<String, Set<Integer>> itsUserGrants = new HashMap<String, Set<Integer>>();
    private static final Map<String, Set<Integer>> itsGroupGrants = new HashMap<String, Set<Integer>>();

    private static synchronized Set<Integer> grants(Map<String, Set<Integer>> theGrants, String theStudyInstanceUID) {
        Set<Integer> aGrants = theGrants.get(String.valueOf(theStudyInstanceUID));
        if (aGrants == null) {
            aGrants = new LinkedHashSet<Integer>();
            theGrants.put(String.valueOf(theStudyInstanceUID), aGrants);
        }
        return aGrants;
    }

    public List<ProviderWS> getProvidersWithAccessToExam(String thePatientId, String thePtIdIssuer,
            String theAccessionNumber, String theStudyInstanceUID) throws IOException {
        return providers(aProvider -> grants(itsUserGrants, theStudyInstanceUID).contains(aProvider.getId()));
    }

    /** The groups granted access to the study (a GroupWS holds no members, so populateGroup changes nothing). */
    public List<GroupWS> getGroupsWithAccessToExam(String thePatientId, String thePtIdIssuer, String theAccessionNumber,
            String theStudyInstanceUID, boolean thePopulateGroup) throws IOException {
        List<GroupWS> aGroups = new ArrayList<GroupWS>();
        for (GroupWS aGroup : getAllGroups()) {
            if (grants(itsGroupGrants, theStudyInstanceUID).contains(aGroup.getId())) {
                aGroups.add(aGroup);
            }
        }
        return aGroups;
    }

    public void unAssignGroupAccessToExam(Integer theGroupId, String thePatientId, String thePtIdIssuer, String theAccessionNumber,
            List<StudySummary> theStudies) {
        for (StudySummary aStudy : theStudies) {
            grants(itsGroupGrants, aStudy.getStudyInstanceUid()).remove(theGroupId);
        }
    }

    /**
     * The accessController servlet: action=assignUserAccess grants the user checkedUserIds access to the study (and the
     * user's groups, with assignGroupAccessAlso=true), unAssignUserAccess takes the access of
     * checkedUserIdsForUnassignment back; answers the page of the physicians and groups with access, a row each.
     */
    static void accessController(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aStudy = theRequest.getParameter("studyInstanceUID");
        String anAction = theRequest.getParameter("action");
        String anId = theRequest.getParameter("assignUserAccess".equals(anAction) ? "checkedUserIds" : "checkedUserIdsForUnassignment");
        String aLogin = null;
        for (String aUser : StandInServices.logins()) {
            if (String.valueOf(StandInIMUserDetail.coreUserId(aUser)).equals(anId)) {
                aLogin = aUser;
            }
        }
        if (aLogin == null || !("assignUserAccess".equals(anAction) || "unAssignUserAccess".equals(anAction))) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "No user " + anId + " or action " + anAction);
            return;
        }
        if ("assignUserAccess".equals(anAction)) {
            grants(itsUserGrants, aStudy).add(Integer.valueOf(anId));
            if (Boolean.parseBoolean(theRequest.getParameter("assignGroupAccessAlso"))) {
                for (GroupWS aGroup : StandInServices.groupsOf(aLogin)) {
                    grants(itsGroupGrants, aStudy).add(aGroup.getId());
                }
            }
        } else {
            grants(itsUserGrants, aStudy).remove(Integer.valueOf(anId));
        }
        StringBuilder aPage = new StringBuilder("<html><body><form>Physicians with Access:<table>");
        for (ProviderWS aProvider : new StandInProvider().getProvidersWithAccessToExam(null, null, null, aStudy)) {
            aPage.append("<tr><td><input type=\"checkbox\" name=\"checkedUserIdsForUnassignment\" value=\"").append(aProvider.getId())
                .append("\"></td><td>").append(aProvider.getLogin()).append("</td><td>").append(aProvider.getLastName()).append(", ")
                .append(aProvider.getFirstName()).append("</td><td>").append(aProvider.getProviderCode() == null ? "" : aProvider.getProviderCode())
                .append("</td><td></td><td></td><td></td></tr>");
        }
        // the empty cell ends the last row; a group row ends with one
        aPage.append("<tr><td></td></tr></table>Existing Groups:<table>");
        for (GroupWS aGroup : new StandInProvider().getGroupsWithAccessToExam(null, null, null, aStudy, false)) {
            aPage.append("<tr><td><input type=\"checkbox\" name=\"checkedGroupIdsForUnassignment\" value=\"").append(aGroup.getId())
                .append("\"></td><td>").append(aGroup.getName()).append("</td><td>").append(aGroup.getDescription()).append("</td><td></td></tr>");
        }
        aPage.append("</table>Search for Physician(s) to Grant Access:</form></body></html>");
        theResponse.setContentType("text/html; charset=UTF-8");
        theResponse.getWriter().print(aPage);
    }

    /** The providers that theMatch accepts, each with its profile's user id. */
    private List<ProviderWS> providers(Predicate<ProviderWS> theMatch) throws IOException {
        List<ProviderWS> aProviders = new ArrayList<ProviderWS>();
        for (ProviderWS aProvider : getAllProviders()) {
            if (theMatch.test(aProvider)) {
                aProviders.add(aProvider);
            }
        }
        return aProviders;
    }

    /** The providers whose last or first name, or "last, first", matches theName (wildcards * and ?; a prefix). */
    public List<ProviderWS> getProvidersByName(String theName) throws IOException {
        Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theName == null ? "" : theName).trim(), true);
        return providers(aProvider -> aPattern.matcher(String.valueOf(aProvider.getLastName())).matches()
            || aPattern.matcher(String.valueOf(aProvider.getFirstName())).matches()
            || aPattern.matcher(aProvider.getLastName() + ", " + aProvider.getFirstName()).matches());
    }

    public List<ProviderWS> getProvidersByProviderCode(String theCode) throws IOException {
        Pattern aPattern = StandInStudyFiles.wildcard(String.valueOf(theCode == null ? "" : theCode).trim(), true);
        return providers(aProvider -> aProvider.getProviderCode() != null && aPattern.matcher(aProvider.getProviderCode()).matches());
    }

    public List<ProviderWS> getProvidersByProviderTypeId(int theTypeId) throws IOException {
        return providers(aProvider -> String.valueOf(theTypeId).equals(aProvider.getProviderTypeId()));
    }

    /** The providers of the ids (those a worklist block's physician filter keeps). */
    public List<ProviderWS> getProviderByIDList(List<Integer> theIds) throws IOException {
        return providers(aProvider -> theIds != null && theIds.contains(aProvider.getId()));
    }

    /** The provider types of the worklist dictionary (worklistDictionary.json). */
    public List<ProviderType> getProviderTypes() throws IOException {
        List<ProviderType> aTypes = new ArrayList<ProviderType>();
        for (MappedValue aValue : StandInWorklistsManagement.dictionary().getProviderTypes()) {
            ProviderType aType = new ProviderType();
            aType.setId(((Number) aValue.getId()).intValue());
            aType.setName(aValue.getName());
            aTypes.add(aType);
        }
        return aTypes;
    }
}
