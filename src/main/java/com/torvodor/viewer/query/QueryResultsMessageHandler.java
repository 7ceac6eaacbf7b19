/*
 * Runs a patient study search against the server asynchronously and turns each batch of results
 * into study summaries for the search panel. runQuery builds a query, makes it the current one and
 * starts it. Each batch comes back through the async handler, which drops batches from any query
 * that is no longer current. Accepted batches are merged into a map keyed by study key identifier,
 * given the latest shared comments, jailed-image flags and action commands, and passed to the
 * panel in one table update. endQuery or a new runQuery stops the previous query.
 */
package com.torvodor.viewer.query;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.models.Study;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ExamIdentifier;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.ServerStudySummary;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommand;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.util.SearchResultCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class QueryResultsMessageHandler 
{
	/**
	 * Minimum width for the image column. A study's open-series commands can raise it at 38 per
	 * command (2 * 19), so six commands give 228 instead of 200.
	 */
	private static final int DEFAULT_COLUMN_SIZE = 4*50;
	
    private static final Logger itsLogger = Logger.getLogger(QueryResultsMessageHandler.class);
    private final OSCQueryPageSearchPanel searchPanel;
    private final String serverURL;
    /**
     * Lock guarding currentQuery, so swapping in a new query and checking a result against the
     * current one cannot interleave.
     */
    private final Object idSync = new Object();
    /**
     * The query whose results are still wanted; null when none is running or the last one has
     * finished.
     */
    private ServerPatientInfoQuery currentQuery;
    /**
     * Query of the last accepted batch. A batch from a different query tells processStudyFound to
     * clear the earlier results.
     */
    private ServerPatientInfoQuery previousQuery;

    /**
     * Callback passed to every started query; its return value tells the query whether to keep
     * delivering batches.
     */
    private final ServerPatientInfoQuery.AsyncResultHandler asyncHandler = new ServerPatientInfoQuery.AsyncResultHandler()
    {
        @Override
        public boolean handleResult(ServerPatientInfoQuery query, StudyQueryResult result)
        {
            return handleAsyncResult(query, result);
        }

        @Override
        public String getIdentifier()
        {
            return "Query";
        }
    };

    /**
     * Studies kept for the current search, keyed by study key identifier. It drops duplicates
     * across batches and supplies the found count.
     */
    private final Map<String, Study> currentResult = new HashMap<String, Study>();
    
    public QueryResultsMessageHandler(OSCQueryPageSearchPanel panel, String serverURL) 
    {
		this.searchPanel = panel;
		this.serverURL = serverURL;
	}

    public void runQuery(MultivariantSearchCriteria criteria) throws IOException, SAXException
    {
        if (itsLogger.isDebugEnabled())
            itsLogger.debug("Starting query " + criteria.toURLParameterString());
        ServerPatientInfoQuery query = new ServerPatientInfoQuery(serverURL, null, criteria, false);
        // Made current before execution starts, so the first batch is not judged stale; any
        // previous query is stopped here.
        setQuery(query);
        query.executeAsync(asyncHandler);
        itsLogger.debug("Started query");
    }

    public void endQuery()
    {
        setQuery(null);
    }

    /**
     * Swaps the current query under the lock and stops the old one after leaving it, so stopAsync
     * never runs while idSync is held.
     */
    private void setQuery(ServerPatientInfoQuery query)
    {
        ServerPatientInfoQuery oldQuery = null;
        synchronized (idSync)
        {
            oldQuery = currentQuery;
            currentQuery = query;
        }
        if (oldQuery != null)
            oldQuery.stopAsync();
    }

    /**
     * Returns true to ask for more batches. Response code 0 ends the search with the server
     * message or a default error text. Code 2 keeps it going and shows any server message, and
     * code 1 ends it. Any other code leaves needMore true and complete false. For example, a
     * code-2 batch with null result codes posts nothing, passes complete=false and returns true.
     */
    private boolean handleAsyncResult(ServerPatientInfoQuery query, StudyQueryResult result)
    {
        boolean needMore = true;
        boolean stale = false;
        synchronized (idSync)
        {
            if (!Objects.equals(query, currentQuery))
            {
                itsLogger.info("handleAsyncNotification(): obtained query result for stale query, ignoring.");
                stale = true;
            }
        }
        if (stale)
        {
            //ignore the result;
            needMore = false;
        }
        else
        {
            try
            {
                final Integer[] codes = result.getQueryResultCodes();
                // Null result codes give an empty server message, so nothing is posted for a
                // code-2 batch.
                String messageFromServer = (codes == null ? "" : SearchResultCodes.getFinalMessage(Arrays.asList(codes)));
                boolean complete = false;
                // 0 = error, 2 = more results to come, 1 = completed
                if (result.getResponseCode() == 0)
                {
                    if (StringUtils.isNullOrEmpty(messageFromServer))
                        messageFromServer = "An error occurred during the search, the list of studies found might be incomplete!";
                    needMore = false;
                    complete = true;
                }
                else if (result.getResponseCode() == 2)
                {
                    if (!StringUtils.isNullOrEmpty(messageFromServer))
                    {
                        postErrorMessage(messageFromServer);
                    }
                    complete = false;
                    needMore = true;
                }
                else if (result.getResponseCode() == 1)
                {
                    complete = true;
                    needMore = false;
                }
                // A batch from a query other than the previous one is the first of a new search,
                // so earlier results are cleared.
                processStudyFound(result.getStudies(), complete, messageFromServer, !Objects.equals(query, previousQuery));
                previousQuery = query;
            }
            catch (Exception e)
            {
                itsLogger.error("Exception occurred while processing the query response.", e);
                // Any failure while processing stops further batches for this query.
                needMore = false;
            }
        }
        // A finished query is cleared only if it is still current, so a newer query started in the
        // meantime is kept.
        if (!needMore && !stale)
        {
            synchronized (idSync)
            {
                if (Objects.equals(query, currentQuery))
                    currentQuery = null;
            }
        }
        return needMore;
    }

    private void postErrorMessage(String message)
    {
        searchPanel.showMessage(message);
    }

    /**
     * Returns the position of the first configured action command whose name equals commandName,
     * or -1 when the list is null, empty or has no match.
     */
    public int getCommandIndex(String commandName)
	{
		int aCommandIndex = -1;
		String[] anActionCommandList = searchPanel.getOSCActionCommandList();
		if (null != anActionCommandList && anActionCommandList.length > 0)
		{
			for (int anIndex = 0; anIndex < anActionCommandList.length; anIndex++)
			{
				if (anActionCommandList[anIndex].equals(commandName))
				{
					aCommandIndex = anIndex;
					break;
				}
			}
		}
		return aCommandIndex;
	}
	
    /**
     * Builds summaries for the new studies in one batch and sends them to the panel in one update.
     * aMessage stays null when the batch has no studies. removeSuids lists keys whose existing
     * rows are replaced, and defaultImageColumnSize ends as the largest width any summary needs.
     */
    private void processStudyFound(Study[] studies, boolean isCompleted, String serverMessage, boolean canClearPreviousSearchedResults)
    {
    	String aMessage = null;
        ArrayList<OSCStudySummary> aSerchResult = new ArrayList<OSCStudySummary>();
        ArrayList<String> removeSuids = null;
        int defaultImageColumnSize = DEFAULT_COLUMN_SIZE;
        
        // Empty when starting a new search
        if (canClearPreviousSearchedResults)	
        	currentResult.clear();

        if (studies != null)
        {
        	String studyInstanceUID;
            for (Study study : studies)
            {
            	List<ExamIdentifier> anAllStudiesList = new ArrayList<ExamIdentifier>();
            	
            	// A key that is already present is skipped unless the new copy reports
            	// isOnMergePACS() and the stored one does not. In that case the new study replaces
            	// it, and its key is queued in removeSuids so the panel drops the old row.
            	if (currentResult.containsKey(study.getKeyIdentifier()))
            	{
                	Study old = currentResult.get(study.getKeyIdentifier());
                    if (!study.isOnMergePACS() || old.isOnMergePACS())
                    	continue;
                    // replace it with a newer one and remove it from the list to replace it with the new one with the same UID
                    currentResult.put(study.getKeyIdentifier(), study);
                    if (removeSuids == null)
                    	removeSuids = new ArrayList<String>();
                    removeSuids.add(study.getKeyIdentifier());
                }
            	else
            		currentResult.put(study.getKeyIdentifier(), study);
            	
            	ExamIdentifier anExamIdentifier = new ExamIdentifier();                	
            	anExamIdentifier.setPatientId(study.getPatientid());
            	anExamIdentifier.setPtIdIssuer(study.getPtIdIssuer());
            	anExamIdentifier.setAccessionNumber(study.getAccessionnumber());
            	anExamIdentifier.setStudyInstanceUid(study.getStudyinstanceuid());
            	anAllStudiesList.add(anExamIdentifier);                    
            	// Get the latest comments using the web service
            	StudyCommentServiceClient aStudyCommentServiceClient = WebServiceClientCache.getInstance().getStudyCommentServiceClient(ViewerApplication.getServerRootURL());
            	HashMap<String, SharedComment> aLatestCommentMap = new HashMap<String, SharedComment>();
            	HashSet<String> aJailedImageStudySet = new HashSet<String>();
            	aStudyCommentServiceClient.getLatestCommentsAndJailedImageStudies(anAllStudiesList, aLatestCommentMap, aJailedImageStudySet);                
            	
            	boolean[] anActionCommandEnableList = searchPanel.getOSCActionCommandEnableList();
                String[] anActionCommandList = searchPanel.getOSCActionCommandList();
                boolean[] actionCommandVisibilityList = searchPanel.getOSCActionCommandVisibilityList();

            	// Counts all studies kept for this search, not just this batch: 1 gives "Found 1
            	// study." and 3 gives "Found 3 studies."
            	aMessage = "Found " + currentResult.size() + " " + (currentResult.size()== 1 ? "study." : "studies.");
                try
                {              
                	ServerStudySummary aStudySummary = new ServerStudySummary(study);
	                studyInstanceUID = study.getKeyIdentifier(); 
	                aStudySummary.setJailedImages(aJailedImageStudySet.contains(studyInstanceUID));                  
	                aStudySummary.setLatestComments(aLatestCommentMap.get(studyInstanceUID));  
	                
	                // initialize the list of action commands
	                aStudySummary.initOSCActionCommand(anActionCommandList, actionCommandVisibilityList, anActionCommandEnableList);
	        		// Registers the panel to receive this summary's action command events.
	        		aStudySummary.addOSCActionCommandListener(searchPanel);
	        		OSCActionCommandList aOpenSeriesCommands = aStudySummary.getOpenSeriesActionCommands();
	        		if (null != aOpenSeriesCommands)
	        		{
	        			// Two times 19 per open-series command; for example, 8 commands need 304,
	        			// which is above the default 200.
	        			int requiredSize = aOpenSeriesCommands.size() * 2 * 19;
	        			defaultImageColumnSize  = defaultImageColumnSize < requiredSize ? requiredSize : defaultImageColumnSize; 	        		
	        		}	                
	                aSerchResult.add(aStudySummary);
	
					int aRetrieveCommandIndex = getCommandIndex("OSCRetrieveFromArchiveCommand");
					// The retrieve command is part of the configured action commands
					if (aRetrieveCommandIndex >= 0)
					{
						int currentAvailabilityStatus = aStudySummary.getAvailabilityStatus();
						boolean enableRetrieveButton = false;
				    	// With availability status -2, only a non-empty study UID and the
				    	// configured enable flag decide. Otherwise the availability manager must
				    	// also allow retrieval, and no retrieval of that UID may be in progress.
				    	if (currentAvailabilityStatus == -2)
				    	{
				    		enableRetrieveButton = !StringUtils.isNullOrEmpty(aStudySummary.getStudyInstanceUID()) && anActionCommandEnableList[aRetrieveCommandIndex];
				    	}
				    	else
				    	{
				    		enableRetrieveButton = !StringUtils.isNullOrEmpty(aStudySummary.getStudyInstanceUID()) && anActionCommandEnableList[aRetrieveCommandIndex]
				    			&& AvailabilityStatusManager.enableRetrieveButton(currentAvailabilityStatus) && !RetrieveManager.getInstance().isRetrievalInProgress(aStudySummary.getStudyInstanceUID());
				    	}	

						// setEnabled is called only when the state actually changes.
						OSCActionCommand retrieveCommand = aStudySummary.getActionCommands().get(aRetrieveCommandIndex);
                        if (null != retrieveCommand && enableRetrieveButton != retrieveCommand.isEnabled())
                            retrieveCommand.setEnabled(enableRetrieveButton);
					}
        		}
                catch (Exception anException)
                {
                    // A failing study is logged and left out of the summaries sent to the panel,
                    // though it stays in currentResult and in the count; the loop goes on with the
                    // next study.
                    itsLogger.error("Failed to add study to list.", anException);
                }
            }
        }
        // Sent even for an empty batch, so the panel still gets completion, the server message and
        // whether to clear.
        searchPanel.updateTableDataInEDT(aMessage, aSerchResult, defaultImageColumnSize, false, isCompleted, serverMessage, canClearPreviousSearchedResults, removeSuids);
    }   
}
