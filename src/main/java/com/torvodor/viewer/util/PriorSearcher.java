/*
 * Builds prior-study search requests for a worklist entry, a study synopsis, a study or a bare
 * study instance UID, and sends them to the exam service client that WebServiceClientCache holds
 * for the given server URL. The synchronous getPriors overloads return PriorResults or just its
 * prior list. The overload that takes notification and subscription ids calls the asynchronous
 * service method and returns a long. stopAsyncQuery takes a query executor id and sends it to the
 * same kind of per-URL client, and isStudyAvailable checks a study through
 * AvailabilityStatusManager. The priority constants at the end are the values callers pass into
 * the requests.
 */
package com.torvodor.viewer.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.PriorBuildingRequest;
import com.torvodor.viewer.remote.client.PriorResults;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.worklist.data.ExamStatus;

import java.util.List;

public class PriorSearcher {
	
	/**
	 * Shared by the two WorklistEntry overloads. It copies the patient identity, uses the entry's
	 * key identifier as the study UID and always asks for voice clip information, so callers add
	 * only priority and their own extra flags.
	 */
	private static PriorBuildingRequest createPriorBuildingRequest(WorklistEntry theEntry, boolean includeResultFromExtendedNode){
		PriorBuildingRequest aPriorBuildingRequest = new PriorBuildingRequest(); 
		aPriorBuildingRequest.setPatientId(theEntry.getPatientID());
		aPriorBuildingRequest.setPtIdIssuer(theEntry.getPtIDIssuer());
		aPriorBuildingRequest.setPatientDOB(theEntry.getBirthdate());
		aPriorBuildingRequest.setPatientSex(theEntry.getSex());
		aPriorBuildingRequest.setPatientName(theEntry.getDicomPatientName());
		aPriorBuildingRequest.setStudyInstanceUID(theEntry.getKeyIdentifier());
		aPriorBuildingRequest.setVoiceClipInformationIncluded(true);		
		ExamStatus[] worklistEntryStatus = theEntry.getWorklistEntryStatus();
		// The remote flag is set only when the entry has exactly one status: "Unknown" makes it
		// true and any other status makes it false. With no status array, or with several
		// statuses, the request keeps its default.
		if(worklistEntryStatus!=null && worklistEntryStatus.length==1){
			aPriorBuildingRequest.setPrimaryStudyRemote(worklistEntryStatus[0].getStatus().equals("Unknown"));
		}
		aPriorBuildingRequest.setExtendedSearchResultIncluded(includeResultFromExtendedNode);
		return aPriorBuildingRequest;
	}

	/**
	 * Returns PriorResults object populated with priors studies.
	 * @param theEntry study entry for which to find the priors
	 * @param theServerURL URL of the server to be contacted
	 * @param includeResultFromExtendedNode true if search should be made against external node as well, false otherwise
	 * @return PriorResults object populated with priors studies for theEntry
	 * @throws Exception
	 */
	public static PriorResults getPriors(WorklistEntry theEntry, String theServerURL, boolean includeResultFromExtendedNode, int priority) throws Exception{
		PriorBuildingRequest aPriorBuildingRequest = createPriorBuildingRequest(theEntry, includeResultFromExtendedNode);
		// These are set after the shared builder, so this synchronous overload is the only
		// worklist path that asks for qualified studies for auto-cache.
		aPriorBuildingRequest.setPriority(priority);
		aPriorBuildingRequest.setQualifiedStudiesForAutoCacheIncluded(true);
		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
		return aExamServiceClient.getStudyPriors(aPriorBuildingRequest);
	}

	/**
	 * Builds a request but does not send it. Priority is fixed at PRIORITY_HIGH, voice clip and
	 * extended search are off, and unlike the worklist builder the primary-remote flag is never
	 * set.
	 */
	public static PriorBuildingRequest createReportsPriorBuildingRequest(StudySynopsis study) throws Exception {
		PriorBuildingRequest priorBuildingRequest = new PriorBuildingRequest();
		priorBuildingRequest.setPatientId(study.getPatientId());
		priorBuildingRequest.setPatientName(study.getPatientName());
		priorBuildingRequest.setPtIdIssuer(study.getPtIdIssuer());
		priorBuildingRequest.setPatientDOB(study.getPatientBirthDate());
		priorBuildingRequest.setPatientSex(study.getPatientSex());
		priorBuildingRequest.setStudyInstanceUID(study.getStudyInstanceUid());
		priorBuildingRequest.setPriority(PRIORITY_HIGH);
		priorBuildingRequest.setVoiceClipInformationIncluded(false);
		priorBuildingRequest.setExtendedSearchResultIncluded(false);	
		return priorBuildingRequest;
	}

	/**
	 * Same request as the synchronous worklist overload, plus the notification client and
	 * subscription ids, but without the auto-cache flag. The service's async call returns the long
	 * given back to the caller.
	 */
	public static long getPriors(String notificationClientID, String subscriptionID, WorklistEntry theEntry, String theServerURL, boolean inludeResultFromExtendedNode, int priority, boolean searchAlienExam) throws Exception {
		PriorBuildingRequest aPriorBuildingRequest = createPriorBuildingRequest(theEntry, inludeResultFromExtendedNode);
		
		aPriorBuildingRequest.setNotificationClientID(notificationClientID);
		aPriorBuildingRequest.setSubscriptionID(subscriptionID);
		aPriorBuildingRequest.setPriority(priority);
		aPriorBuildingRequest.setSearchAlienExam(searchAlienExam);

		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
		return aExamServiceClient.getStudyPriorsAsync(aPriorBuildingRequest);
	}

	/**
	 * The id goes to the client cached for this URL, so it should be the server that started the
	 * query.
	 */
	public static void stopAsyncQuery(Long queryExecutorID, String theServerURL) throws Exception {
		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
		aExamServiceClient.stopAsyncQuery(queryExecutorID);
	}
	
	/**
	 * Returns a list of priors for theStudy.
	 * @param theStudy The study to get priors for.
	 * @param theServerURL The server address to perform the prior building.
	 * @param inludeResultFromExtendedNode true if search should be made against external node as well, false otherwise
	 * @return a list of priors for theStudy.
	 */
	public static List<StudySummary> getPriors(Study theStudy, String theServerURL, boolean inludeResultFromExtendedNode, boolean inludeVoiceClipCount, int priority) throws Exception{
		// Filled in here instead of through the worklist builder: no patient name is set, and the
		// caller chooses whether voice clip counts are included.
		PriorBuildingRequest aPriorBuildingRequest = new PriorBuildingRequest(); 
		aPriorBuildingRequest.setPatientId(theStudy.getPatientID());
		aPriorBuildingRequest.setPtIdIssuer(theStudy.getPtIDIssuer());
		aPriorBuildingRequest.setPatientDOB(theStudy.getPatientBirthDate());
		aPriorBuildingRequest.setPatientSex(theStudy.getPatientSex());
		aPriorBuildingRequest.setStudyInstanceUID(theStudy.getStudyInstanceUID());
		aPriorBuildingRequest.setVoiceClipInformationIncluded(inludeVoiceClipCount);
		aPriorBuildingRequest.setExtendedSearchResultIncluded(inludeResultFromExtendedNode);
		aPriorBuildingRequest.setPriority(priority);
		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
		PriorResults aStudyPriors = aExamServiceClient.getStudyPriors(aPriorBuildingRequest);
		// Only the prior list is returned; everything else in PriorResults is dropped.
		return aStudyPriors.getPriors();
	}

	public static PriorResults getPriors(String theStudyInstanceUId, String theServerURL, int priority) throws Exception {
		// Only the study UID identifies the study here; no patient fields are sent.
		PriorBuildingRequest aPriorBuildingRequest = new PriorBuildingRequest();
		aPriorBuildingRequest.setStudyInstanceUID(theStudyInstanceUId);
		ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theServerURL);
		// Reads the site setting on each call and defaults to false when it is absent.
		aPriorBuildingRequest.setUnverifiedTreatedAsUnread(PreferenceManager.getInstance().getPreferenceAsBoolean("considerAllUnverifiedAsUnread", false));
		// Extended search is always on for this overload, whatever the caller wants.
		aPriorBuildingRequest.setExtendedSearchResultIncluded(true);
		aPriorBuildingRequest.setPriority(priority);
		return aExamServiceClient.getStudyPriors(aPriorBuildingRequest);
	}

	/**
	 * A minimal request with study key, patient ID and issuer. It is not sent, and priority is
	 * left at the request default.
	 */
	public static PriorBuildingRequest createPriorBuildingRequest(
			Study theStudy) {
		PriorBuildingRequest aPriorBuildingRequest = new PriorBuildingRequest();
		aPriorBuildingRequest.setStudyInstanceUID(theStudy.getKeyIdentifier());
		aPriorBuildingRequest.setPatientId(theStudy.getPatientID() );
		aPriorBuildingRequest.setPtIdIssuer(theStudy.getPtIDIssuer());
		return aPriorBuildingRequest;
	}

	public static boolean isStudyAvailable(String theStudyInstanceUID) {
		
		AvailabilityStatusClient.AvailabilityStatusContainer aAvailabilityStatusContainer =
			AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(theStudyInstanceUID, true, 5000L);
		
		// A null container counts as unavailable, and so does any status other than the value
		// checked below.
		if(aAvailabilityStatusContainer != null){
			int aAvailabilityStatus = aAvailabilityStatusContainer.getAvailabilityStatus();
			// 101 marks the study as available
			if(aAvailabilityStatus==101)
				return true;
		}
		
		return false;	
		
	}
	
	/**
	 * Ordered from 0 (low) to 2 (high). Only createReportsPriorBuildingRequest picks one itself;
	 * the other methods pass on whatever int the caller supplies.
	 */
	public static final int PRIORITY_LOW = 0;	
	public static final int PRIORITY_MEDIUM = 1;
	public static final int PRIORITY_HIGH = 2;
}
