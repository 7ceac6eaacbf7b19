package com.torvodor.viewer.remote.client;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.ui.macro.CommentDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class exposes utility methods that allow you to do the following. <br>
 *   -> Allows you to search and get the information of all available workflow
 * status (ex : Dict report, Final etc) and status dimensions (ex : Report, Image
 * etc) from server for a particular study. The study can be identified using the
 * study level UID or patient level demographic info.<br>
 *  -> Allows you to update the workflow status (ex: Dict report, Final etc) for
 * the available status dimensions (ex : Report, Image etc) for a particular study.
 * The study can be identified using the study level UID or patient level demographic
 * info.<br>
 *  -> Allows you to get list of users available in CWM server <br>
 *  -> Allows you to get HL7 attribute Values
 */
public class WorkflowStatusServiceClient extends WebServiceProxyClient {

    /**
     * Built once in the constructor with the Torvodor namespace; every service call below goes
     * through this proxy.
     */
    private final WorkflowStatusService itsWorkflowStatusService;

    /**
     * server property key.
     */
    public static final String QUICKFILTER_AVAILABLE_STUDY_SEARCHCRITERIA_PROPERTY =
        "Torvodor.RealTimeStudyList.AvailableSearchCriteria";

    /**
     * server property key.
     */
    public static final String QUERYSEARCH_AVAILABLE_STUDY_SEARCHCRITERIA_PROPERTY =
        "Torvodor.Query.AvailableStudySearchCriteria";
    /**
     * server property key.
     */
    public static final String PRIORSEARCH_AVAILABLE_STATUSDIMENSIONS = 
    	"Pacs.Search.Priors.AvailableStatusDimensions";

    private static final Logger itsLogger = Logger.getLogger(WorkflowStatusServiceClient.class);
    
    /**
     * Prepares the server specific data based on ServerContext.  These are required to
     * access the webservice.
     *
     * @param theServerContext ServerContext
     */
    public WorkflowStatusServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsWorkflowStatusService = instantiateProxy(WorkflowStatusService.class, true);
    }

    /**
     * Gets the Workflow Status bean for the status id.
     *
     * @param theStatusId display string id for a particular status.
     * @return WorkflowStatusD
     */
    public WorkflowStatusD getWorkflowStatus(String theStatusId) {
        return itsWorkflowStatusService.getWorkflowStatus(theStatusId);
    }

    public  WorkflowStatusUpdateBean getAllStatusDimensionsForStudy(String theStudyInstanceUID)
    throws Exception{
        // The guard avoids building the message string when debug logging is off.
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("calling getAllStatusDimensionsForStudy" + theStudyInstanceUID);
        }
        WorkflowStatusUpdateBean aWFSUpdateBean  = null;
        aWFSUpdateBean = itsWorkflowStatusService.getAllStatusDimensionsForStudy(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("returned from getAllStatusDimensionsForStudy" + theStudyInstanceUID);
        }
        return aWFSUpdateBean;
    }

    /**
     * Obtains the configured workflow status dimensions for the order.
     *
     * @param thePatientID     String
     * @param thePtIDIssuer    String
     * @param theAccessionNumber String
     * @return WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public WorkflowStatusUpdateBean getAllStatusDimensionsForOrder(String thePatientID,
            String thePtIDIssuer, String theAccessionNumber)
    throws Exception {
    	// Same request as the worklist variant, sent with a null worklist id.
    	return getWorklistStatusDimensionsForOrder(null, thePatientID, thePtIDIssuer, theAccessionNumber);
    }
    
    /**
     * Obtains the configured workflow status dimensions for the order in the given worklist.
     *
     * @param theWorklistId String
     * @param thePatientID     String
     * @param thePtIDIssuer    String
     * @param theAccessionNumber String
     * @return WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public WorkflowStatusUpdateBean getWorklistStatusDimensionsForOrder(String theWorklistId, String thePatientID,
            String thePtIDIssuer, String theAccessionNumber)
    throws Exception{
        WorkflowStatusUpdateBean aWFSUpdateBean  = null;
        aWFSUpdateBean = itsWorkflowStatusService.getWorklistStatusDimensionsForOrder(
        										theWorklistId, thePatientID, thePtIDIssuer, theAccessionNumber);
        return aWFSUpdateBean;
    }
    
    /**
     * Obtains the configured workflow status dimensions for the study in the given worklist.
     *
     * @param theWorklistId String
     * @param theStudyInstanceUID     String
     * @return WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public WorkflowStatusUpdateBean getWorklistStatusDimensionsForStudy(String theWorklistId, String theStudyInstanceUID)
    throws Exception{
        WorkflowStatusUpdateBean aWFSUpdateBean  = null;
        aWFSUpdateBean = itsWorkflowStatusService.getWorklistStatusDimensionsForStudy(theWorklistId, theStudyInstanceUID);
        return aWFSUpdateBean;
    }

    /**
     * Obtains the configured workflow status dimensions without a study.
     * @return WorkflowStatusUpdateBean WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public WorkflowStatusUpdateBean getAllStatusDimensionsNoStudy()
    throws Exception{
        WorkflowStatusUpdateBean aWFSUpdateBean  = null;
        aWFSUpdateBean = itsWorkflowStatusService.getAllStatusDimensionsNoStudy();
        return aWFSUpdateBean;
    }

    /**
     * This is used to update a particular study status to update the order
     * of exams based on the given PID,IPID and Accession Number.
     *
     * @param thePatientID String
     * @param thePtIDIssuer String
     * @param theAccessionNumber String
     * @param theDimID    int  (status dimension id)
     * @param theStatusID String (status ID)
     * @param theParameter String
     * @param theNote  String
     * @throws Exception for webservice errors.
     */
    public void updateStatusForOrder(String thePatientID, String thePtIDIssuer, String theAccessionNumber,
            int theDimID, String theStatusID, String theParameter, String theNote)
    throws Exception{
    	Study study = new Study();
    	study.setPatientID(thePatientID);
    	study.setPtIDIssuer(thePtIDIssuer);
    	study.setAccessionNumber(theAccessionNumber);
    	// The update is sent only when the status needs no comment or the user saved one in the
    	// dialog. On cancel this method returns without a service call, a log entry or an
    	// exception.
    	if(forceCommentsDialog(theStatusID, study))
    	itsWorkflowStatusService.updateStatusForOrder(thePatientID, thePtIDIssuer, theAccessionNumber,
            theDimID, theStatusID, theParameter, theNote);
    }


    /**
     * This is used to update a particular study status to update the order
     * of exams based on the given StudyUID.
     *
     * @param theStudyInstanceUID String
     * @param theDimID    int  (status dimension id)
     * @param theStatusID String (status ID)
     * @param theParameter String
     * @param theNote  String
     * @param forceCommentIfConfigured boolean
     * @throws Exception for webservice errors.
     */
    public void updateStatusForStudy(String theStudyInstanceUID,
            int theDimID, String theStatusID, String theParameter, String theNote, boolean forceCommentIfConfigured)
    throws Exception {
    	// Without the flag the dialog is skipped and the update always goes out. With the flag,
    	// the update depends on the comment dialog.
    	boolean canProceedToUpdate = !forceCommentIfConfigured;
    	if (forceCommentIfConfigured) {
    		Study study = new Study();
        	study.setStudyInstanceUID(theStudyInstanceUID);
        	if (forceCommentsDialog(theStatusID, study))
        		canProceedToUpdate = true;
    	}
    	// A cancelled comment dialog only logs a warning; no exception reaches the caller.
    	if (canProceedToUpdate)
    		itsWorkflowStatusService.updateStatusForStudy(theStudyInstanceUID,
                theDimID, theStatusID, theParameter, theNote);
    	else
    		itsLogger.warn("Study status is not updated for Study : "+ theStudyInstanceUID);
    }

    /**
     * Update the workflow status for an Exam.
     * It uses the StudyUID if the key is of study type, else the PID, IPID and accession number.
     *
     * @param theExamKey ExamKey
     * @param theStatusDimensionUpdates WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public void updateStatusDimensionsForExam(com.torvodor.models.ExamKey theExamKey,
            WorkflowStatusUpdateBean theStatusDimensionUpdates)
    throws Exception {
    	// A study-type key is sent by study UID alone; any other key is sent by patient ID, issuer
    	// and accession number.
    	if (theExamKey.isStudyType())
    		updateStatusDimensionsForStudy(theExamKey.getStudyInstanceUID(),
    				theStatusDimensionUpdates);
    	else
    		updateStatusDimensionsForOrder(theExamKey.getPatientID(), theExamKey.getIpid(),
    				theExamKey.getAccessionNumber(), theStatusDimensionUpdates);
    }

    /**
     * This is used to create a particular study status update the order
     * of exams based on the given PID,IPID and Accession Number.
     *
     * @param thePatientID String
     * @param thePtIDIssuer String
     * @param theAccessionNumber String
     * @param theStatusDimensionUpdates  WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public void updateStatusDimensionsForOrder(String thePatientID, String thePtIDIssuer,
    		String theAccessionNumber, WorkflowStatusUpdateBean theStatusDimensionUpdates)
    throws Exception {
    	itsWorkflowStatusService.updateStatusDimensionsForOrder(thePatientID,
    			thePtIDIssuer, theAccessionNumber, theStatusDimensionUpdates);
    		}

    /**
     * Update all the status dimensions for the study.
     *
     * @param theStudyInstanceUID String
     * @param theStatusDimensionUpdates  WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public void updateStatusDimensionsForStudy(String theStudyInstanceUID,
            WorkflowStatusUpdateBean theStatusDimensionUpdates)
    throws Exception {
    	itsWorkflowStatusService.updateStatusDimensionsForStudy(theStudyInstanceUID,
    			theStatusDimensionUpdates);
    	}

    /**
     * Updates the study status as read for the study.
     *
     * @param theStudyInstanceUID String
     * @param theStatusDimensionUpdates  WorkflowStatusUpdateBean
     * @throws Exception for webservice errors.
     */
    public void updateStudyStatusAsReadForStudy(String theStudyInstanceUID,
            WorkflowStatusUpdateBean theStatusDimensionUpdates)
    throws Exception {
    	itsWorkflowStatusService.updateStudyStatusAsReadForStudy(theStudyInstanceUID,
    			theStatusDimensionUpdates);
    	}

    /**
     * Obtains the names of users that can be assigned to a study.
     * @return List<String> a list of user names
     */
    public List<String> getCandidateUserNamesForStudyAssignment() {
        return itsWorkflowStatusService.getCandidateUserNamesForStudyAssignment();
    }

    /**
     * Obtains the list of dimension names currently configured on the server
     * @return List<String>
     */
    public List<String> getWorkflowStatusDimensionNames() {
        return itsWorkflowStatusService.getAllWorkflowStatusDimensionNames();
    }

    public StudyLockStatus lockExamStatus(com.torvodor.models.ExamKey examKey, String userId, String hostName) {

        // Only these four fields are copied into the service's own key type, so nothing else on
        // the model key is sent.
        ExamKey key = new ExamKey();
        key.setStudyInstanceUID(examKey.getStudyInstanceUID());
        key.setAccessionNumber(examKey.getAccessionNumber());
        key.setIpid(examKey.getIpid());
        key.setPatientID(examKey.getPatientID());
        return itsWorkflowStatusService.lockExamStatus(key, userId, hostName);
    }

    public List<StudyLockStatus> lockExamsStatus(List<com.torvodor.models.ExamKey> examKeys, String userId, String hostName) {
        // One service key per model key, built in the same order as the input list.
        List<ExamKey> list = new ArrayList<>();
        for (com.torvodor.models.ExamKey examKey : examKeys)
        {
            ExamKey key = new ExamKey();
            key.setStudyInstanceUID(examKey.getStudyInstanceUID());
            key.setAccessionNumber(examKey.getAccessionNumber());
            key.setIpid(examKey.getIpid());
            key.setPatientID(examKey.getPatientID());
            list.add(key);
        }

        return itsWorkflowStatusService.lockExamsStatus(list, userId, hostName);
    }

    public boolean unlockExamStatus(com.torvodor.models.ExamKey examKey, String userId) {

        ExamKey key = new ExamKey();
        key.setStudyInstanceUID(examKey.getStudyInstanceUID());
        key.setAccessionNumber(examKey.getAccessionNumber());
        key.setIpid(examKey.getIpid());
        key.setPatientID(examKey.getPatientID());
        return itsWorkflowStatusService.unlockExamStatus(key, userId);
    }

    public List<Boolean> unlockExamsStatus(List<com.torvodor.models.ExamKey> examKeys, String userId) {

        // Same field mapping as in lockExamsStatus.
        List<ExamKey> list = new ArrayList<>();
        for (com.torvodor.models.ExamKey examKey : examKeys)
        {
            ExamKey key = new ExamKey();
            key.setStudyInstanceUID(examKey.getStudyInstanceUID());
            key.setAccessionNumber(examKey.getAccessionNumber());
            key.setIpid(examKey.getIpid());
            key.setPatientID(examKey.getPatientID());
            list.add(key);
        }

        return itsWorkflowStatusService.unlockExamsStatus(list, userId);
    }

    public StudyLockStatus lockStudyStatus(String studyInstanceUid, String userId, String hostName) {

        return itsWorkflowStatusService.lockStudyStatus(studyInstanceUid, userId, hostName);
    }

    public List<StudyLockStatus> lockStudiesStatus(List<String> studyInstanceUids, String userId, String hostName) {
        return itsWorkflowStatusService.lockStudiesStatus(studyInstanceUids, userId, hostName);
    }

    public boolean unlockStudyStatus(String studyInstanceUid, String userId) {

        return itsWorkflowStatusService.unlockStudyStatus(studyInstanceUid, userId);
    }

    public List<Boolean> unlockStudiesStatus(List<String> studyInstanceUids, String userId) {
        return itsWorkflowStatusService.unlockStudiesStatus(studyInstanceUids, userId);
    }

    public List<WorkflowStatusD> getAllWorkFlowStatusDimensionForceComment() {

        return itsWorkflowStatusService.getAllWorkFlowStatusDimensionForceComment();
    }

    public List<WorkFlowStatus> getAllWorkflowStatusDimensionAndColorStatus() {
        final List<WorkFlowStatus> allWorkflowStatusDimensionAndColorStatus =
                itsWorkflowStatusService.getAllWorkflowStatusDimensionAndColorStatus();

        return allWorkflowStatusDimensionAndColorStatus;
    }

    public List<UserDetails> getUserDetails(){
        final List<UserDetails> aUserDetails =
            itsWorkflowStatusService.getUserDetails();
        return aUserDetails;
    }

    public UserDetails getUserDetailsByLoginName(String loginName){
        return itsWorkflowStatusService.getUserDetailsByLoginName(loginName);
    }

    /**
     * Update the HL7 Attributes value from the UI.
     *
     * @param theUser String
     * @param thePatientName String
     * @param thePatientID String
     * @param thePtIDIssuer String
     * @param theAccessionNumber String
     * @param theHL7AttributeArray  List<Hl7AttributeValue>
     * @throws Exception for webservice errors.
     */
    public void updateHL7AttributeValues(final String theUser, final String thePatientName,
                                         final String thePatientID, final String thePtIDIssuer,
                                         final String theAccessionNumber,
                                         final List<Hl7AttributeValue> theHL7AttributeArray) throws Exception {

        itsWorkflowStatusService.updateHL7AttributeValues(theUser, thePatientName, thePatientID, thePtIDIssuer,
        		theAccessionNumber, theHL7AttributeArray);
    }

    /**
     * Obtains the HL7 attributes configured for the order.
     *
     * @param thePatientID     String
     * @param thePtIDIssuer    String
     * @param theAccessionNumber String
     * @return List of Hl7AttributeValues
     * @throws Exception for webservice errors.
     */
    public List<Hl7AttributeValue> getHL7AttributeValues(final String thePatientID, final String thePtIDIssuer,
                                                         final String theAccessionNumber) throws Exception {
        return itsWorkflowStatusService.getHL7AttributeValues(thePatientID, thePtIDIssuer, theAccessionNumber);
    }
    
    /**
     * Client side caching of all dimensions, keyed by dimension id.
     */
    private static Map<Integer, WorkflowStatusDimension> allDimensionsCache
		= new HashMap<Integer, WorkflowStatusDimension>();
    
    // static lookup maps, filled together with the dimension cache
    private static final Map<Integer, String> statusDimensionIDAndNameMap = new HashMap<>();
    /**
     * Keyed by name, so two dimensions with the same name keep the ID that was loaded last.
     */
    private static final Map<String, Integer> statusDimensionNameAndIDMap = new HashMap<>();
    /**
     * Status IDs from all dimensions share this one map; an ID used in two dimensions keeps the
     * display name that was loaded last.
     */
    private static final Map<String, String> statusIDAndNameMap = new HashMap<>();
    
    /**
     * This function returns a list of all dimensions available on the server,
     * loading the client side cache on first use.
     *
     * @return list of all Workflow Status dimensions.
     */
    public List<WorkflowStatusDimension> getAllDimensions() {
    	final List<WorkflowStatusDimension> returnList = new ArrayList<WorkflowStatusDimension>();
    	StopWatch aStopWatch = new StopWatch("getAllDimensions: PROFILE: ");
    	aStopWatch.start();
    	// The server is asked only while the cache is empty. Once filled, the static cache and
    	// lookup maps are never reloaded or cleared, and all clients share them whatever server
    	// they point at. An empty server reply leaves the cache empty, so the next call asks
    	// again.
    	if (allDimensionsCache.isEmpty()) {
    		List<WorkflowStatusDimension> allDimensionList = itsWorkflowStatusService.getAllDimensions();
    		for (WorkflowStatusDimension dimension : allDimensionList) {
   				allDimensionsCache.put(dimension.getDimId(), dimension);
   				statusDimensionIDAndNameMap.put(dimension.getDimId(), dimension.getName());
   				statusDimensionNameAndIDMap.put(dimension.getName(), dimension.getDimId());
   				for( WorkflowStatusD wfStatus : dimension.getWorkflowStatuses()){
   					statusIDAndNameMap.put(wfStatus.getStatusId(), wfStatus.getDisplayName());
   				}
    		}
    	}
    	endStopWatch(itsLogger,aStopWatch);
    	// A new list is returned on each call, so callers may change it without touching the
    	// cache, though the dimension objects are shared. The order follows the HashMap, not the
    	// server reply.
    	returnList.addAll(allDimensionsCache.values());
        return returnList ;
    }
    
    public WorkflowStatusDimension getWorkflowDimension(int dimID){
    	// Reads the cache without loading it; returns null until getAllDimensions has run, or for
    	// an unknown ID.
    	return allDimensionsCache.get(dimID);
    }
    
    /**
     * This function will get a list of all dimensions that can be used for the quicksearch.
     *
     * @return list of Workflow Status dimension to search.
     */
    public List<WorkflowStatusDimension> getDimensionsForUserSearchUI() {
    	StopWatch aStopWatch = new StopWatch("getDimensionsForUserSearchUI: PROFILE: ");
    	aStopWatch.start();

    	List<WorkflowStatusDimension> allDimensionList = getAllDimensions();
        List<WorkflowStatusDimension> dimensionsForUserSearchUI =  new ArrayList<WorkflowStatusDimension>();
        if (allDimensionList != null) {
    		for (WorkflowStatusDimension dimension : allDimensionList) {
    			// Keeps the dimensions flagged for user search, in the order getAllDimensions
    			// returned them.
    			if (dimension.isCanEnableUserSearch()) {
    				dimensionsForUserSearchUI.add(dimension);
    			}
    		}
    	}
    	
    	endStopWatch(itsLogger,aStopWatch);
        return dimensionsForUserSearchUI;
    }

    /**
     * This function will get a list of all dimensions that can be used for the prior search.
     *
     * @return list of Workflow Status dimension to search.
     */
    public List<WorkflowStatusDimension> getDimensionsForPriorSearchUI() {
    	StopWatch aStopWatch = new StopWatch("getDimensionsForPriorSearchUI: PROFILE: ");
    	aStopWatch.start();

	// Only dimensions enabled for user search can be matched by the property.
	List<WorkflowStatusDimension> allDimensionList = getDimensionsForUserSearchUI();
    List<WorkflowStatusDimension> dimensionsForPriorSearchUI =  new ArrayList<WorkflowStatusDimension>();

    // the server property lists the applicable status dimensions by name
    String serverPropertValue = PreferenceManager.getInstance()
    		.getServerConfiguration().getTorvodorServerProperty(PRIORSEARCH_AVAILABLE_STATUSDIMENSIONS, "");
	// An empty or missing property yields an empty list.
	if (!StringUtils.isNullOrEmpty(serverPropertValue)) {
		// Example: " Report, Image " is trimmed and loses its spaces to become "Report,Image",
		// which splits into "Report" and "Image".
		serverPropertValue = serverPropertValue.trim().replaceAll(" ", "");
		List<String> availableDimensionName = Arrays.asList(serverPropertValue.split("[ ,]+"));
		// The result follows the order of the names in the property, matched case-insensitively. A
		// name listed twice adds its dimension twice, and an unknown name is skipped.
		for (String sDimensionName : availableDimensionName) {
			for (WorkflowStatusDimension dimension : allDimensionList) {
				if (dimension.getName().equalsIgnoreCase(sDimensionName)) {
					dimensionsForPriorSearchUI.add(dimension);
					break;
				}
			}
		}
	}

    	endStopWatch(itsLogger,aStopWatch);
        return dimensionsForPriorSearchUI;
    }


    /**
     * This function will get the dimension states for a given dimension name
     *
     * @param dimensionName dimension name
     * @return list of Workflow Status bean.
     */
    public List<WorkflowStatus> getDimensionStatuses(String dimensionName) {
    	StopWatch aStopWatch = new StopWatch("getDimensionStatuses: PROFILE: ");
    	aStopWatch.start();

	    List<WorkflowStatusDimension>   allDimensionList = getAllDimensions();
        List<WorkflowStatus> statuses = new ArrayList<WorkflowStatus>();
        for ( WorkflowStatusDimension dimension : allDimensionList ) {

        	// Names match case-insensitively. Only the first matching dimension is used, and an
        	// unknown name gives an empty list.
        	if(!dimension.getName().equalsIgnoreCase(dimensionName)){
        		continue;
        	}
            		for ( WorkflowStatusD workflowStatusD : dimension.getWorkflowStatuses() ) {
            			WorkflowStatus aWorkflowStatus = new WorkflowStatus(workflowStatusD.getStatusId(),
            					workflowStatusD.getDisplayName());
            			statuses.add(aWorkflowStatus);
            		}
            		break;

        }
        endStopWatch(itsLogger,aStopWatch);
        return statuses;
    }


    /**
     * This function will get the dimension states for a given dimension
     *
     * @param workflowStatusDimension WorkflowStatusDimension
     * @return set of status display names.
     */
    public Set<String> getDimensionStatuses(WorkflowStatusDimension workflowStatusDimension) {
    	StopWatch aStopWatch = new StopWatch("getDimensionStatuses: PROFILE: ");
    	aStopWatch.start();

        // A set, so statuses sharing a display name collapse into one entry and their order is
        // lost.
        Set<String> statuses = new HashSet<String>();
        for(WorkflowStatusD statusD : workflowStatusDimension.getWorkflowStatuses()){
        	statuses.add(statusD.getDisplayName());
        }

        endStopWatch(itsLogger,aStopWatch);
        return statuses;
    }


    /**
     * This function will get the status IDs for a given dimension
     *
     * @param workflowStatusDimension WorkflowStatusDimension
     * @return set of status IDs.
     */
    public Set<String> getDimensionStatusIDs(WorkflowStatusDimension workflowStatusDimension) {
    	StopWatch aStopWatch = new StopWatch("getDimensionStatuses: PROFILE: ");
    	aStopWatch.start();

    	// Duplicate status IDs collapse into one entry and the order is not kept.
    	Set<String> statusIDs = new HashSet<String>();
        for(WorkflowStatusD statusD : workflowStatusDimension.getWorkflowStatuses()){
        	statusIDs.add(statusD.getStatusId());
        }

        endStopWatch(itsLogger,aStopWatch);
        return statusIDs;
    }


    /**
     * This function will get the dimension name and ID map for all dimensions.
     *
     * @return Map<String, Integer>  with dimension name as the key
     */
    public Map<String, Integer> getAllDimensionNameAndIDMap() {
    	StopWatch aStopWatch = new StopWatch("getAllDimensionNameAndIDMap: PROFILE: ");
    	aStopWatch.start();

    	// Loads all the lookup maps through getAllDimensions, but only when this one is empty.
    	if(statusDimensionNameAndIDMap.isEmpty()){
    		getAllDimensions(); // this will load the global static map
    	}
    	endStopWatch(itsLogger,aStopWatch);

    	// The returned view is read-only but not a copy, so it reflects the shared static map.
    	return Collections.unmodifiableMap(statusDimensionNameAndIDMap);
    }


    /**
     * This function will get the dimension ID and name map for all dimensions.
     *
     * @return Map<Integer, String>  with dimension ID key
     */
    public Map<Integer, String> getAllDimensionIDAndNameMap() {
    	StopWatch aStopWatch = new StopWatch("getAllDimensionIDAndNameMap: PROFILE: ");
    	aStopWatch.start();

    	if(statusDimensionIDAndNameMap.isEmpty()){
    		getAllDimensions(); // this will load the global static map
    	}
    	endStopWatch(itsLogger,aStopWatch);

    	return Collections.unmodifiableMap(statusDimensionIDAndNameMap);
    }


    /**
     * This function will get the status ID and name map for all dimensions.
     *
     * @return Map<String, String>  with statusID key
     */
    public Map<String, String> getAllStatusIDAndNameMap() {
    	StopWatch aStopWatch = new StopWatch("getAllStatusSourceAndNameMap: PROFILE: ");
    	aStopWatch.start();

    	if(statusIDAndNameMap.isEmpty()){
    		getAllDimensions(); // this will load the global static map
    	}
    	endStopWatch(itsLogger,aStopWatch);
    	return Collections.unmodifiableMap(statusIDAndNameMap);
    }

	    /* gets the status of a study for the given dimension.
	     */
    public String getStudyStatus(String studyInstanceUID, int dimId) {
    	return itsWorkflowStatusService.getStudyStatus(studyInstanceUID, dimId);
    }
	
    /**
     * Shows the shared-comment dialog when the status is configured to force a comment, and
     * returns whether the caller may go on with the update.
     */
    public boolean forceCommentsDialog(String statusID, Study study) {
    	// Only the exact value "Y" forces the dialog; any other value lets the update go ahead
    	// without one.
    	String statusValue = WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(statusID);
		if(statusValue.equals("Y")){
			CommentDialog aCommentHistoryDialog = new CommentDialog(CommentDialog.SaveType.SAVE_TO_SHARED_COMMENTS.getValue(), "", true, study, true);
			// isCommentSaved is read right after setVisible, so this relies on setVisible blocking
			// until the dialog is closed.
			aCommentHistoryDialog.setVisible(true);
			boolean isCommentSaved = aCommentHistoryDialog.isCommentSaved();
			aCommentHistoryDialog.dispose();
			return isCommentSaved;
		} 
		// This status needs no comment, so the caller may proceed with the update.
		return true;
    }
}
