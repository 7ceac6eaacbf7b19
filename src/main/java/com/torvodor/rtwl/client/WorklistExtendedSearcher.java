package com.torvodor.rtwl.client;

import com.torvodor.models.Study;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.util.SearchResultCodes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Handles results from perfoming an extended search request 
 * as part of a worklist instance.
 * 
 */
public class WorklistExtendedSearcher {
	
	public static final Logger	logger = Logger.getLogger(WorklistExtendedSearcher.class);
	private final WorklistInstance worklistInstance;
	private final String serverUrl;

	private final Object idSync = new Object();
	private ServerPatientInfoQuery currentQuery;
	
	/**
	 * The handler's return value tells the query whether to keep delivering results.
	 */
	private final ServerPatientInfoQuery.AsyncResultHandler asyncHandler = new ServerPatientInfoQuery.AsyncResultHandler() {

		@Override
		public boolean handleResult(
				ServerPatientInfoQuery query,
				com.zennerel.notifications.StudyQueryResult result) {
			return handleAsyncResult(query, result);
		}

		@Override
		public String getIdentifier() {
			return "ExtendedSearch";
		}
		
	};

	public WorklistExtendedSearcher(
			final WorklistInstance wlInstance,
			final String serverUrl) {
		this.worklistInstance = wlInstance;
		this.serverUrl = serverUrl;		
	}
	
	public void runQuery(MultivariantSearchCriteria criteria) throws IOException, SAXException { 
		if (logger.isDebugEnabled()) {
			logger.debug("Starting extended query "+criteria.toURLParameterString());
		}
		ServerPatientInfoQuery query = new ServerPatientInfoQuery(
				serverUrl, 
				null, 
				criteria,false,true);
		// The query is made current before it starts, so a result that arrives at once is not
		// judged stale.
		setQuery(query);
		query.executeAsync(asyncHandler);	
		logger.debug("Started extended query");
	}
	
	/**
	 * Stops any running query. Results it delivers afterwards compare as stale and are ignored.
	 */
	public void endQuery() {
		setQuery(null);
	}

	/**
	 * The swap happens under the lock, but stopAsync runs outside it, so stopping a query never
	 * holds idSync.
	 */
	private void setQuery(ServerPatientInfoQuery query) {
		ServerPatientInfoQuery oldQuery = null;
		// This synchronized block protects setting the new query 
		// and getting the old one.
		synchronized (idSync) {
			oldQuery = currentQuery;
			currentQuery = query;
		}
		if (oldQuery!=null) {
			oldQuery.stopAsync();
		}
		
	}
	
	/**
	 * Code 0 is an error and ends the search with no studies. Code 2 adds partial results and
	 * keeps listening. Code 1 adds the final results and completes. Any other code keeps listening
	 * without action.
	 */
	private boolean handleAsyncResult(
			ServerPatientInfoQuery query,
			StudyQueryResult result) 
	{
		boolean needMore = true;
		boolean stale = false;

		// This synchronized block checks whether the query is current.
		synchronized (idSync) {
			if (!Objects.equals(query, currentQuery)) {
				// got a result for an older query, when we have a
				// more recent query.
				logger.info("handleAsyncNotification(): obtained query result for stale query, ignoring.");
				stale = true;
				
			}
		}
		if (stale) {
			needMore=false;
		}
		else {
			try {
				Integer[] queryResultCodes = result.getQueryResultCodes();
				// Null result codes give an empty status message.
				final String anExtendedSearchStatus = queryResultCodes==null?"":SearchResultCodes.getFinalMessage(Arrays.asList(queryResultCodes));
				//Error while searching the External node
			    if (result.getResponseCode() == 0) {
			        postErrorMessage(anExtendedSearchStatus);
			        processStudyFound(null, anExtendedSearchStatus);
			        needMore = false;
				} 
			     //insert the study in the cache with the status message 
			    else if (result.getResponseCode() == 2) {
					processStudyFound(result.getStudies(), anExtendedSearchStatus);
				} 
			    //Set as completed and insert the study in the cache with the status message
			    else if(result.getResponseCode() == 1) {
			        processStudyFound(result.getStudies(), anExtendedSearchStatus);
			        //Tell the table model that the search is complete
			        postStudySearchComplete(anExtendedSearchStatus);
			        needMore = false;
				}
			}
			catch (Exception exception) {
			    //Unable to get response from server
			    logger.error("Exception occurred while processing the Extended Search response from Server.", exception);
			    needMore = false;
			}
		}
		// A stale result never clears currentQuery, so a newer running query stays current.
		if (!needMore && !stale) {
			synchronized (idSync) {
				// clear current query, unless a newer one has replaced it.
				if (Objects.equals(query, currentQuery)) {
					currentQuery = null;
				}
			}
		}
		return needMore;
	}
	
	public void processStudyFound(final Study[] studies, final String theExtendedSearchStatus) {
		worklistInstance.addExternalStudies(studies, theExtendedSearchStatus);
	}
	
	public void postErrorMessage(final String message) {
        logger.error("Error occured while obtaining the results from the Extended node: "+message);        
        worklistInstance.extendedSearchComplete();
	}
	
	public void postStudySearchComplete(final String message) {
        logger.info("Extended Search is completed Successfully: "+message);        
        worklistInstance.extendedSearchComplete();
	}
	
}
