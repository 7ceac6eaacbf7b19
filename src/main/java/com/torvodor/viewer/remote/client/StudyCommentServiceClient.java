/*
 * Forwards study-comment, jailed-image and form-saving calls to a web-service proxy created once
 * in the constructor. A few methods change inputs or outputs on the way. Comment templates are
 * fetched only for a non-empty workflow type and always come back as a new list. The batch lookup
 * writes into a caller-supplied map and set through JAX-WS Holder out-parameters. The ER form
 * converts its status set into a list. The tech UI form makes no call when its answer list is null
 * or empty.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.Holder;

public class StudyCommentServiceClient extends WebServiceProxyClient {

    private final StudyCommentService itsStudyCommentService;

    public StudyCommentServiceClient(ServerContext theServerContext) {
        super(theServerContext);

        itsStudyCommentService = instantiateProxy(StudyCommentService.class, true);
    }

    /**
     * Never returns null. The result is an empty list when the workflow type is null or empty, or
     * when the service returns null or nothing.
     */
    public List<String> getCommentTemplates(String theWorkflowType) {
        List<String> aResult = new ArrayList<String>();
        if (theWorkflowType != null && theWorkflowType.length() > 0) {
            List<String> aListOfComments = itsStudyCommentService.getCommentTemplates(theWorkflowType);

            if (aListOfComments != null && !aListOfComments.isEmpty()) {
                aResult.addAll(aListOfComments);
            }
        }

        return aResult;
    }

    public boolean hasJailedImages(String theStudyUID) {
        return itsStudyCommentService.hasJailedImages(theStudyUID);
    }

    public void updateJailedStudyStatus(List<String> theStudyInstanceUIDs) {
        itsStudyCommentService.updateJailedStudyStatus(theStudyInstanceUIDs);
    }

    /**
     * Results are added to the caller's map and set rather than returned, and existing entries are
     * kept. Both collections must be non-null whenever the service fills them. If nothing is
     * passed in the identifier list, the service is not called and both collections are left
     * untouched.
     */
    public void getLatestCommentsAndJailedImageStudies(List<ExamIdentifier> theExamIdentifierList,
                                                       Map<String, SharedComment> theSharedCommentMap,
                                                       Set<String> theJailedEntryStudies) {

        if (theExamIdentifierList != null && !theExamIdentifierList.isEmpty()) {

            // The service fills these holders as out-parameters. A holder whose value the service
            // does not set stays null and is skipped below.
            Holder<List<SharedComment>> latestCommentEntry = new Holder<List<SharedComment>>();
            Holder<List<String>> jailedStudyEntry = new Holder<List<String>>();
            itsStudyCommentService.getLatestCommentsAndJailedImageStudies(theExamIdentifierList,
                                                                          latestCommentEntry,
                                                                          jailedStudyEntry);

            if (null != latestCommentEntry.value) {

                for (SharedComment ss : latestCommentEntry.value) {
                    if (ss != null) {
                        // Comments are keyed by study instance UID, so if two comments share a
                        // UID, the later one in the list replaces the earlier. Null entries are
                        // skipped.
                        theSharedCommentMap.put(ss.getStudyInstanceUid(), ss);
                    }
                }
            }
            if (null != jailedStudyEntry.value) {
                theJailedEntryStudies.addAll(jailedStudyEntry.value);
            }
        }

    }

    public List<SharedComment> getAllComments(String theStudyInstanceUid) throws Exception {
        return itsStudyCommentService.getAllComments(theStudyInstanceUid);
    }

    public List<SharedComment> getComments(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUID) throws Exception {
        // Delegates to the five-argument overload with isGroupIdNeeded set to false.
        return getComments(thePatientId, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID,false);
    }
    
    public List<SharedComment> getComments(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUID, boolean isGroupIdNeeded) throws Exception {
        return itsStudyCommentService.getComments(thePatientId, thePtIdIssuer, theAccessionNumber, theStudyInstanceUID,isGroupIdNeeded);
    }
    
    public void saveERForm(String thePatientID, String thePtIDIssuer, String theAccNo, String theStudyInstanceUid,
    		SharedComment theComment, Set<String> theStudyStatus) throws Exception {

    	// The service takes a List, so the set is copied into one in the set's iteration order. A
    	// null set makes addAll throw NullPointerException before the service is called.
    	List<String> studyStatus = new ArrayList<String>();
    	studyStatus.addAll(theStudyStatus);
    	itsStudyCommentService.saveERForm(thePatientID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment, studyStatus);
    }
    
    
    public void saveWorkFlowStatusForm(String thePatinentID, String thePtIDIssuer, String theAccNo,
    		String theStudyInstanceUid, SharedComment theComment) throws Exception {

    	itsStudyCommentService.saveWorkFlowStatusForm(thePatinentID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment);
    }
    
    public void saveTechUIForm(String thePatientID, String thePtIDIssuer, String theAccNo,
    		String theStudyInstanceUid, SharedComment theComment, String diagStatus, String communicationStatus,
    		String connectionStatus, List<PatientAnswer> theList, String clientIP, boolean isSuperStat)
    		throws Exception {
   
    	// When no patient answers are given, no service call is made at all, so the comment and
    	// the status values are not saved either.
    	if(theList!= null && !theList.isEmpty()) {
    	itsStudyCommentService.saveTechUIForm(thePatientID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment, diagStatus,
    			communicationStatus, connectionStatus, theList, clientIP, isSuperStat);
    	}  
    }
    
    public void saveOperatorForm(String thePatinentID, String thePtIDIssuer, String theAccNo, String theStudyInstanceUid, SharedComment theComment,
			 String theCommStatus, String theConnStatus) throws Exception {
    	
	itsStudyCommentService.saveOperatorForm(thePatinentID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment, theCommStatus, theConnStatus);
    		
   }

    public void addComment(String theStudyInstanceUid, SharedComment theComment) throws Exception {
        itsStudyCommentService.addComment(theStudyInstanceUid, theComment);
    }

    public void clearSelectedComment(String theStudyInstanceUid, SharedComment theComment) throws Exception {
        itsStudyCommentService.clearSelectedComment(theStudyInstanceUid, theComment);
    }

    /**
     * The study instance UID comes first here, before the patient ID, issuer and accession number,
     * unlike getComments.
     */
    public SharedComment getLatestComment(String theStudyInstanceUid, String patientID, String ipid, String accessionNumber) throws Exception {
    	return itsStudyCommentService.getLatestComment(theStudyInstanceUid, patientID, ipid,  accessionNumber);
    }
}
