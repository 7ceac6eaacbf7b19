package com.torvodor.viewer.remote.client;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.notifications.ExamAvailability;

/**
 * Looks up study availability through the availability status client, not a web service proxy, so
 * it keeps only the server URL.
 */
public class StudyQueryServiceClient {
	private final String itsServerURL;
    
	public StudyQueryServiceClient(ServerContext theServerContext) {
        itsServerURL = theServerContext.getServerUrl();
    }
	
	public enum StudyState {
		STUDY_NOT_AVAILABLE, //study can't be loaded in primary archive locally
		STUDY_TO_BE_RETRIEVED, //study is on its way to be loaded into primary archive locally
		STUDY_PARTIALLY_AVAILABLE, //study is being imported into local archive
		STUDY_AVAILABLE, //study is in local storage
		STUDY_UNKNOWN_STATE //cannot get state from server at this time
	}
	
	public StudyState getStudyAvailabilityStatus(String theStudyInstanceUid, String theAccession){
		// A null UID is rejected up front. The accession is accepted but not used in the lookup.
		if (theStudyInstanceUid == null){
			throw new IllegalArgumentException("Cannot request study availability with null study instance uid!");
		}
		
		ExamAvailability eav = AvailabilityStatusClient.getAvailability(theStudyInstanceUid, itsServerURL);
		
		// No answer, or either status missing, maps to STUDY_UNKNOWN_STATE.
		if (eav == null) return StudyState.STUDY_UNKNOWN_STATE;
		String curQueueStatus = eav.getJobQueueStatus();
    	String curTorvodorState = eav.getTorvodorState();
    	
    	if (curQueueStatus == null || curTorvodorState == null){
    		return StudyState.STUDY_UNKNOWN_STATE;
    	}
    		
    	// Archive state is checked before queue state, so an imported or importing study is
    	// reported by that state even if a job is still queued. All comparisons ignore case.
    	if ("IMPORTING".equalsIgnoreCase(curTorvodorState) || "NEW".equalsIgnoreCase(curTorvodorState) ){
    		return StudyState.STUDY_PARTIALLY_AVAILABLE; 
    	}else if ("IMPORTED".equalsIgnoreCase(curTorvodorState) || "DELETED_U".equalsIgnoreCase(curTorvodorState)){
    		return StudyState.STUDY_AVAILABLE;
    	}else if ("InQueue".equalsIgnoreCase(curQueueStatus) ){
    		return StudyState.STUDY_TO_BE_RETRIEVED;
    	}else {
    		return StudyState.STUDY_NOT_AVAILABLE;
    	}
	}
}
