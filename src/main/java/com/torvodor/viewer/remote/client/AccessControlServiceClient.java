/*
 * Uses two routes to the server for access control. Assigning and unassigning a user's exam access
 * go as HTTP GET requests to the accessController servlet, and the raw response text is returned.
 * Provider, group and user lookups and group unassignment go through a ProviderService proxy made
 * in the constructor. The two GET methods build their query strings and read the body in the same
 * way; they differ in the action name, the user-id parameter name and the group flag.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.remote.server.ServerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client helper for access control, using the ProviderService and the access controller servlet.
 */
public class AccessControlServiceClient extends WebServiceProxyClient {
    /**
     * Proxy built once in the constructor; every method except the two servlet calls goes through
     * it.
     */
    private final ProviderService itsProviderService;

    public AccessControlServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsProviderService = instantiateProxy(ProviderService.class, true);
    }

    /**
     * Sends a GET to the accessController servlet and returns the raw response body. The
     * string parameter values are URL-encoded. A null accession number, study UID or
     * comments is sent as an empty value. A null patientId or ptIdIssuer is concatenated as the
     * text "null". accessionNumberType, searchCriteria and searchValue are fixed values.
     */
    public String assignUserAccess(int userId, String patientId, String ptIdIssuer, String accessionNumber, 
            String studyInstanceUID, String comments, boolean assignGroupAccessAlso) throws IOException {
        // The servlet path is appended to itsServerURL with no separator, so that URL must end
        // with a slash. The user id and the boolean are appended as plain text, e.g. userId 42 and
        // true give checkedUserIds=42&assignGroupAccessAlso=true.
        URL url = new URL(itsServerURL + "servlet/actions/accessController?action=assignUserAccess" +
                "&patientId=" + URLEncoderUTF8.encode(String.valueOf(patientId)) + "&ptIdIssuer=" + URLEncoderUTF8.encode(String.valueOf(ptIdIssuer)) + "&accessionNumber=" + (accessionNumber != null? URLEncoderUTF8.encode(accessionNumber) : "") + 
                "&studyInstanceUID=" + (studyInstanceUID != null? URLEncoderUTF8.encode(studyInstanceUID) : "") + 
                "&accessionNumberType=A&hasParentWindow=false&comments=" + (comments != null? URLEncoderUTF8.encode(comments) : "") + "&searchCriteria=name&searchValue=*" +
                "&checkedUserIds=" + userId + "&assignGroupAccessAlso=" + assignGroupAccessAlso);

        // An HTTP error status surfaces as an IOException from getInputStream, which propagates to
        // the caller.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        StringBuffer buf = new StringBuffer();
        // The body is decoded with the platform default charset and read in 1024-char chunks until
        // read returns -1 at end of stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        char[] buffer = new char[1024];
        int bytesRead = 0;
        while ((bytesRead = reader.read(buffer)) > 0) {
            buf.append(buffer, 0, bytesRead);
        }       
        return buf.toString();
    }

    public String unAssignUserAccess(int userId, String patientId, String ptIdIssuer, String accessionNumber, 
            String studyInstanceUID, String comments) throws IOException {
        // Same query-string rules as assignUserAccess, but the user id goes in
        // checkedUserIdsForUnassignment and no group flag is sent; a null patientId still appears
        // as the text null.
        URL url = new URL(itsServerURL + "servlet/actions/accessController?action=unAssignUserAccess" +
                "&patientId=" + URLEncoderUTF8.encode(String.valueOf(patientId)) + "&ptIdIssuer=" + URLEncoderUTF8.encode(String.valueOf(ptIdIssuer)) + "&accessionNumber=" + (accessionNumber != null? URLEncoderUTF8.encode(accessionNumber) : "") + 
                "&studyInstanceUID=" + (studyInstanceUID != null? URLEncoderUTF8.encode(studyInstanceUID) : "") + "&accessionNumberType=A&hasParentWindow=false" +
                "&checkedUserIdsForUnassignment=" + userId + "&comments=" + (comments != null? URLEncoderUTF8.encode(comments) : "") + "&searchCriteria=name&searchValue=*");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        StringBuffer buf = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        char[] buffer = new char[1024];
        int bytesRead = 0;
        while ((bytesRead = reader.read(buffer)) > 0) {
            buf.append(buffer, 0, bytesRead);
        }       
        return buf.toString();
    }
    
    public List<ProviderWS> getAllProviders() throws Exception {
        return itsProviderService.getAllProviders();
    }

    /**
     * The four identifiers are forwarded unchanged, with no encoding or null handling, unlike the
     * servlet calls.
     */
    public List<ProviderWS> getProvidersWithAccessToExam(String patientId, String ptIdIssuer, String accessionNumber, String studyInstanceUID) throws Exception {
        return itsProviderService.getProvidersWithAccessToExam(patientId, ptIdIssuer, accessionNumber, studyInstanceUID);
    }
    
    public List<GroupWS> getGroupsForCurrentUser() throws Exception {
        return itsProviderService.getGroupsForCurrentUser();
    }

    public List<GroupWS> getAllGroups() throws Exception {
        return itsProviderService.getAllGroups();
    }

    public List<GroupWS> getGroupsWithAccessToExam(String patientId, String ptIdIssuer, String accessionNumber, 
    		String studyInstanceUID, boolean populateGroup) throws Exception {
        return itsProviderService.getGroupsWithAccessToExam(patientId, ptIdIssuer, accessionNumber, studyInstanceUID, populateGroup);
    }
    
    public List<GroupWS> getGroupsWithAccessToExamLightweight(String patientId, String ptIdIssuer, String accessionNumber, 
    		String studyInstanceUID) throws Exception {
        // Same call as getGroupsWithAccessToExam with populateGroup fixed to false.
        return itsProviderService.getGroupsWithAccessToExam(patientId, ptIdIssuer, accessionNumber, studyInstanceUID, false);
    }

   
    public List<User> getAllUsers() throws Exception {
        return itsProviderService.getAllUsers();
    }

    public User getCurrentUser() throws Exception {
        return itsProviderService.getCurrentUser();
    }

    public List<String> getAllUserLoginNamess() throws Exception {
        return itsProviderService.getAllUserLoginNames();
    }

    public List<String> getAllUserLoginsFromSameGroup() throws Exception {
        return itsProviderService.getUserLoginsFromSameGroup();
    }

    public void unAssignGroupAccessToExam(Integer groupId, String patientId, String ptIdIssuer, String accessionNumber, List<String> suids) {
    	// Each study UID is wrapped in a StudySummary with only its UID set, keeping the list's
    	// order; a null suids list sends an empty list, not null.
    	List<StudySummary> sa = new ArrayList<StudySummary>();
    	if (suids != null) {
	    	for (String suid:suids) {
	    		StudySummary ss = new StudySummary();
	    		ss.setStudyInstanceUid(suid);
	    		sa.add(ss);
	    	}
    	}
    	itsProviderService.unAssignGroupAccessToExam(groupId, patientId, ptIdIssuer, accessionNumber, sa);
    }


	/**
	 * Returns the name of the first group of the given user, or null if the user has no group.
	 */
	public String getGroupName(String userName) {
		List<GroupWS> groups = itsProviderService.getGroupsForUser(userName);
		if (groups != null && !groups.isEmpty())
			return groups.get(0).getName();
		return null;
	}

}
