/*
 * Handles server notifications for a comparison (report priors) study search and forwards them to
 * an observer. Only notifications whose client and subscription IDs match this handler's are
 * processed. Result batches with codes 2, 1 or 3 go to the observer, and codes 1 and 3 also end
 * the subscription and release the base class's completion lock. stopOperationOnServer asks the
 * report viewer service to stop a search that has not completed, and a disconnect is reported to
 * the observer as an error.
 */
package com.torvodor.viewer.query;

import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.ReportPriorsStudyQueryResult;
import com.zennerel.util.SearchResultCodes;
import com.zennerel.viewer.notification.NotificationManager;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class ReportPriorsStudyMessageHandler
	extends StudyMessageHandler
{
	private static final Logger logger = Logger.getLogger(ReportPriorsStudyMessageHandler.class);
	
	private final ReportPriorsStudyObserver notificationObserver;
	
	/**
	 * Text given to the observer when the server answers with response code 0.
	 */
	private static final String ERROR_RETRIEVING_COMPARISON_STUDIES = "Error retrieving comparison studies.  This list may be incomplete.";

	public ReportPriorsStudyMessageHandler(ReportPriorsStudyObserver observer, String serverUrl)
	{
		super(serverUrl);
		this.notificationObserver = observer;
	}
	
	/**
	 * Skips the stop call when the base class reports completion; service errors are logged, not
	 * thrown.
	 */
	@Override
	public void stopOperationOnServer()
	{
		try
		{
			if (isComplete()) {
				// do not need to call stop, everything complete , no need to stop
			} else {
				ReportViewerServiceClient reportViewerServiceClient =
					 WebServiceClientCache.getInstance().getReportViewerServiceClient(getServerURL());
				reportViewerServiceClient.stopReportPriorsStudySearch(getOperationId());
			}
			 
		}
		catch (Exception exception) 
		{
			logger.error("Error in handling notification message ", exception);
		}
	}
	
	private void unsubscribe(String subID)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Unsubscribe Report Priors Study message handler from receiving notifications, subscription id = "
					+ subID);	
    	}
		NotificationManager.getInstance(getServerURL()).unsubscribe(subID);
	}
	
	public void unsubscribe()
	{
		unsubscribe(getSubcribeId());
	}
	
	/**
	 * Returns true only for a matching, accepted batch with code 1, 2 or 3. Code 0, unknown codes,
	 * wrong IDs, other message types or an exception while handling all give false.
	 */
	@Override
	public boolean handleNotification(String clientID, String subscriptionID, Object message)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Notification was received for clientID = " + getClientNotificationId()
					+ ", subscriptionID = " + subscriptionID
					+ ", notification message: " + message);
		}
		 
		if( getClientNotificationId().equals(clientID) &&
				getSubcribeId().equals(subscriptionID)) {
			if (message != null && message instanceof ReportPriorsStudyQueryResult) {
				ReportPriorsStudyQueryResult result = (ReportPriorsStudyQueryResult)message;                                                                                                                                                                                                                            
				if(subscriptionID == null) {
					return false;
				}

				boolean res = false;
				try
				{
					final Integer[] codes = result.getQueryResultCodes();
	                String messageFromServer = (codes == null ? "" : SearchResultCodes.getFinalMessage(Arrays.asList(codes)));
	                
		            // 0 = error, 2 = more results to come, 1 and 3 = completed
		            if (result.getResponseCode() == 0) {
		            	notificationObserver.processErrorMessage(ERROR_RETRIEVING_COMPARISON_STUDIES);
		            	logger.error("query failed for clientID = " + getClientNotificationId() + ", subscriptionID = " + subscriptionID);
		            	return false;
		            } else if (result.getResponseCode() == 2 ||
		            		result.getResponseCode() == 1 ||
		            		result.getResponseCode() == 3) {

		            	notificationObserver.processResult(result, messageFromServer);

		            	// Codes 1 and 3 are final, so the subscription ends and waiters on the
		            	// completion lock are released after the observer has the last batch.
		            	if(result.getResponseCode() == 1 ||
		            			result.getResponseCode() == 3) 
		            	{
		            		unsubscribe(getSubcribeId());
			                stopcompletionLock();
		            	}	            
		            	
		            	res = true;
		            }
				}
				catch (Exception exp)
				{
					logger.error("Error in handling notification message ", exp);
				}
				return res;
			} else {
				logger.error("Unknown query result reply: " + message);
				return false;
			}
		} else {
			logger.error("Unknown message: " + message);
			 return false;
		}
	}
	
	@Override
	public void connected()
	{
		// nothing to do
	}
	
	@Override
	public void disconnected()
	{
		// A disconnect is passed on as an error, while connected needs no action.
		notificationObserver.processErrorMessage("Error, Server is disconnected.");
	}
}
