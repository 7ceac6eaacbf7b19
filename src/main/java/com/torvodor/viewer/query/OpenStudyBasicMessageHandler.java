/*
 * Passes server notifications for one open-study-basic operation to a WorkflowManager observer.
 * The server URL, client id, subscription id and operation id come from inherited getters.
 * handleNotification accepts only messages matching this handler's client and subscription ids and
 * routes them by response code. Code 0 reports an error; codes 1, 2 and 3 deliver a result; 1 and
 * 3 also end the subscription. stopOperationOnServer cancels the operation remotely while it is
 * still incomplete, and a disconnect is reported to the observer as an error.
 */
package com.torvodor.viewer.query;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.notifications.OpenStudyQueryResult;
import com.zennerel.util.SearchResultCodes;
import com.zennerel.viewer.notification.NotificationManager;
import com.zennerel.workflow.WorkflowManager;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class OpenStudyBasicMessageHandler extends StudyMessageHandler 
{
	private static final Logger logger = Logger.getLogger(OpenStudyBasicMessageHandler.class);
	
	private final WorkflowManager.OpenStudyBasicResultObserver notificationObserver;

	public OpenStudyBasicMessageHandler(WorkflowManager.OpenStudyBasicResultObserver observer, String serverUrl)
	{
		super(serverUrl);
		notificationObserver = observer;
	}

	@Override
	public void stopOperationOnServer() 
	{
		// A completed operation is not sent a stop request; otherwise the exam service client for
		// this server URL is asked to stop this operation id.
		if(!isComplete()){
			ExamServiceClient aExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(getServerURL());
			aExamServiceClient.stopOpenStudyBasicService(getOperationId());
		}
	}
	
	private void unsubscribe(String subID)
	{
		if (logger.isDebugEnabled())
			logger.debug("Unsuscribe OpenStudyBasic message handler from receiving notifications, subscription id = " + subID);
		NotificationManager.getInstance(getServerURL()).unsubscribe(subID);
	}
	
	/**
	 * Ends the subscription whose id the inherited state holds.
	 */
	public void unsubscribe()
	{
		unsubscribe(getSubcribeId());
	}
	

	@Override
	public boolean handleNotification(String clientID, String subscriptionID, Object message) 
	{
		if (logger.isDebugEnabled())
			logger.debug("Notification was received for clientID = " + getClientNotificationId() + ", subscriptionID = " + subscriptionID + ", notification message: " + message);

		// A notification for another client or subscription drops to the error log at the bottom
		// and returns false.
		if (getClientNotificationId().equals(clientID) && getSubcribeId().equals(subscriptionID))
		{
			if (!(message instanceof OpenStudyQueryResult))
			{
				logger.error("Unknown query result reply: " + message);
				return false;
			}
			OpenStudyQueryResult result = (OpenStudyQueryResult) message;
			// Stays false for codes other than 0 to 3 and when handling throws, so those
			// notifications also return false.
			boolean res = false;
			try
			{
				Integer[] codes = result.getQueryResultCodes();		
				// The result codes are merged into one final message. Null codes give an empty
				// message, which on failure selects the generic error text.
				String messageFromServer = codes == null ? "" : SearchResultCodes.getFinalMessage(Arrays.asList(codes));				
				
				// Code 0 is failure: the observer gets the server's message, or a fixed fallback
				// when that is empty, and the handler returns false.
				if(result.getResponseCode() == 0)
				{  
					if (!StringUtils.isNullOrEmpty(messageFromServer))
					{						
						notificationObserver.processErrorMessage(messageFromServer);
					}else{						
						notificationObserver.processErrorMessage("An error occured during the search");
					}
					logger.error("query failed for clientID = " + getClientNotificationId() + ", subscriptionID = " + subscriptionID);
					return false;
				}
				else if(result.getResponseCode() == 2
						|| result.getResponseCode() == 1
						|| result.getResponseCode() == 3){
					// Codes 1, 2 and 3 all pass the result with the server's message. Only 1 and 3
					// then unsubscribe and release the completion lock, so code 2 keeps the
					// subscription open for more results.
					notificationObserver.processResult(result, messageFromServer);
					if (result.getResponseCode() == 1
							|| result.getResponseCode() == 3 )
					{
						//no need to stay in communication, mission complete
						unsubscribe(getSubcribeId());
						stopcompletionLock();
					}
					res = true;
				}				
			}
			catch(Exception ex)
			{
				logger.error("Error in handling notification message", ex);
			}
			return res;
		}
		logger.error("Unknown message: " + message);
		return false;
	}
	@Override
	public void connected() {		
	}
	
	@Override
	public void disconnected() {
		// connected does nothing; only losing the connection is reported.
		notificationObserver.processErrorMessage("Error, Server is disconnected.");
	}
}
