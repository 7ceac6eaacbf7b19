package com.torvodor.viewer.query;

import com.zennerel.notifications.StudyQueryResult;

/**
 * Observer interface for watching StudyQueryResults
 */
public interface PriorsNotificationsObserver
{
	/**
	 * Called on query failure and on server disconnect. After a disconnect,
	 * PriorsResultsMessageHandler passes a null parentStudyUID because no single query is meant.
	 */
	public void processErrorMessage(PriorsResultsMessageHandler.PriorsLoadingStatus status, String parentStudyUID, String message);
    
    /**
     * Receives notification of the partial results of a priors query in progress.  Not guaranteed to be the complete results
     * @param studyQueryResult the partial results of the prior query in progress 
     */
    public void processStudyFound(Object key, StudyQueryResult studyQueryResult , String message);

	/**
	 * Receives notification that a prior query has been completed
	 */
	public void processCompleted(PriorsResultsMessageHandler.PriorsLoadingStatus status, String parentStudyUID, String message);	
}
