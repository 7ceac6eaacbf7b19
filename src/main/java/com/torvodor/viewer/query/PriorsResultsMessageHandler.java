/*
 * Runs asynchronous prior-study queries, at most one per primary worklist entry, and passes their
 * notifications to a PriorsNotificationsObserver. getPriorsFromServer reserves the entry,
 * subscribes for notifications, and then starts the query through PriorSearcher. The two maps are
 * read and changed only under idSync, while the remote calls run outside the lock. Because
 * endQuery or handleNotification may remove the reservation between steps, each step re-checks
 * that its own reservation is still stored, and it hands resources that belong to a dropped
 * request to cleanup. handleNotification returns whether more notifications are wanted and drops
 * the mappings once a query ends.
 */
package com.torvodor.viewer.query;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.PriorSearcher;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.util.SearchResultCodes;
import com.zennerel.viewer.notification.NotificationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Message handler for handling study query result notifications
 */
public class PriorsResultsMessageHandler implements NotificationManager.NotificationHandler
{
	private static final Logger itsLogger = Logger.getLogger(PriorsResultsMessageHandler.class);
	
	private final PriorsNotificationsObserver notificationObserver;
	
	/**
	 * Encapsulates the data needed to keep track of where we are in an asynchronous
	 * priors query on a per worklist entry basis
	 */
	 private class Subscription
	 {
		/**
		 * Null from reservation until subscribe returns.
		 */
		public String subscriptionId;
		/**
		 * Null until the query has started; cleanup stops the server query only when this is set.
		 */
		public Long operationId;
	 }

	 // maps worklist entries to subscription ids and operation IDs
	 // primary mapping is from worklist entry to Subscription, reverse mapping
	 // just from subscription ID to worklist entry
	 private Map<WorklistEntry,Subscription> studyToSubscription = new HashMap<WorklistEntry,Subscription>();
	 /**
	  * Gains an entry only once the subscription id is known; handleNotification uses it to find
	  * the primary entry.
	  */
	 private Map<String,WorklistEntry> subscriptionToStudy = new HashMap<String,WorklistEntry>();
			 
	 /**
	  * Guards both maps and the fields of every Subscription.
	  */
	 private final Object idSync = new Object();
	 
	 private final String serverURL;
	 
	public PriorsResultsMessageHandler(PriorsNotificationsObserver notificationObserver, String serverURL)
	{
		this.notificationObserver = notificationObserver;
		this.serverURL = serverURL;
	}
	
	public void getPriorsFromServer(WorklistEntry primaryStudy) {
		
		itsLogger.info("getPriorsFromServer(): get priors asynchronously for primary worklist entry ID: " + primaryStudy.getID() + ", patient name: " + 
				primaryStudy.getPatientName() + ", study description: " + primaryStudy.getProcedure());
		
		Subscription reservedSubscription = null;
		synchronized (idSync) {
			// A second request for an entry already in progress, even one still reserving, does
			// nothing.
			if (studyToSubscription.containsKey(primaryStudy)) {
				itsLogger.info("getPriorsFromServer(): a query is already in progress, returning");
				return;
			}
			
			reservedSubscription = new Subscription();
			studyToSubscription.put(primaryStudy, reservedSubscription);
			itsLogger.debug("getPriorsFromServer(): reserved worklist entry");
		}
		
		// Runs outside the lock so a slow subscribe doesn't block notifications or endQuery.
		String subscriptionId = subscribe();
		String unneededSubscriptionId = null;
		synchronized (idSync) {
			Subscription subscription = studyToSubscription.get(primaryStudy);
			// Subscription doesn't override equals, so this is an identity check. It passes only
			// if this request's own reservation is still stored, and not removed or replaced in
			// the meantime.
			if (Objects.equals(subscription, reservedSubscription)) {
				subscription.subscriptionId = subscriptionId;
				subscriptionToStudy.put(subscriptionId, primaryStudy);
				itsLogger.debug("getPriorsFromServer(): generated subscription id of " + subscription.subscriptionId);
			} else {
				// The fresh subscription is now unneeded, so it is unsubscribed and the method
				// returns.
				unneededSubscriptionId = subscriptionId;
				subscriptionId = null;
				itsLogger.info("getPriorsFromServer(): request became stale while generating subscription id," +  
								" returning");
			}
		}
		if (unneededSubscriptionId != null)
			cleanup(unneededSubscriptionId, null);	
		if (subscriptionId == null)
			return;
		
		Long operationId = null;
		try
		{
		    String notificationClientID = NotificationManager.getInstance(serverURL).getClientID();
			itsLogger.info("getPriorsFromServer(): invoking ExamService web service to get priors asynchronously. \n Client ID:" + notificationClientID);
			operationId = PriorSearcher.getPriors(notificationClientID, subscriptionId, primaryStudy, serverURL, true, 1, true);
			synchronized(idSync) {
				Subscription subscription = studyToSubscription.get(primaryStudy);
				if (Objects.equals(subscription, reservedSubscription)) {
					subscription.operationId = operationId;
					// Nulling both locals hands ownership to the stored Subscription, so the
					// closing cleanup skips them. When the request went stale, both stay set and
					// are released below.
					subscriptionId = null;
					operationId = null;
					itsLogger.debug("getPriorsFromServer(): retrieved operation id of " + subscription.operationId);
				} else {
					itsLogger.info("getPriorsFromServer(): request became stale while requesting query," +  
							" returning.");
				}
			}
		}
		catch (Exception ex)
		{
			itsLogger.error("getPriorsFromServer(): encountered an exception initiating operation", ex);
			// After a failure the reservation is dropped if it is still this request's own, and
			// only the subscription id remains for cleanup.
			synchronized(idSync) {
				if (subscriptionId != null && studyToSubscription.get(primaryStudy) == reservedSubscription) {
					studyToSubscription.remove(primaryStudy);
					subscriptionToStudy.remove(subscriptionId);
				}
			}
			operationId = null;
		}
		
		// Example: on success both locals are null and nothing runs; if the request went stale
		// after the query started, the query is stopped and the subscription is ended.
		if (subscriptionId != null || operationId != null)
			cleanup(subscriptionId, operationId);
	}
	
	public void endQuery(WorklistEntry primaryStudy) {
		if (primaryStudy == null)
			return;
		
		// Queries are keyed by primary entry, so a prior is redirected to its parent; a prior with
		// no parent ends nothing.
		if (primaryStudy.isPrior()) {
			primaryStudy = primaryStudy.getParentEntry();			
			
			if (primaryStudy == null) 
				return;
		}

		itsLogger.info("endQuery(): received request to stop an asynchronous query for priors for primary worklist entry : "
				+ primaryStudy.getID() + ", patient name = " + primaryStudy.getPatientName() + ", study description = " + 
				primaryStudy.getProcedure());
		
		Subscription subscription = null;
		synchronized(idSync) {
			// Removing under the lock makes an in-flight getPriorsFromServer see its request as
			// stale and release its own ids. An id still null here is simply skipped by cleanup.
			subscription = studyToSubscription.remove(primaryStudy);
			if (subscription != null) {
				subscriptionToStudy.remove(subscription.subscriptionId);
			}
		}
		
		if (subscription != null) {
			itsLogger.info("endQuery(): found query to end, cleaning up");
			cleanup(subscription.subscriptionId, subscription.operationId);
		} else {
			itsLogger.info("endQuery(): no query found, no action taken");
		}
	}
	
	/**
	 * The query is stopped before unsubscribing. A failure to stop is logged, and the unsubscribe
	 * still runs.
	 */
	private void cleanup(String subscriptionId, Long operationId) {
		if (operationId != null) {
			itsLogger.info("cleanup(): stopping async query");
			try {
				PriorSearcher.stopAsyncQuery(operationId, serverURL);
			} catch (Exception e) {
				itsLogger.warn("cleanup(): problem encountered while stopping asynchronous query", e);
			}
		}
		
		if (subscriptionId != null) {
			itsLogger.info("cleanup(): unsubscribing");
			unsubscribe(subscriptionId);
		}		
	}
	
	private String subscribe() {
		// Registers this handler, so notifications for the returned id come back through
		// handleNotification.
		String subID = NotificationManager.getInstance(serverURL).subscribeForNotifications(this, "PriorsQuery");
		itsLogger.info("subscribe(): suscribed Priors Results handler to receive notifications, subscription id = " + subID);
		return subID;
	}
	
	private void unsubscribe(String subID)
	{
		itsLogger.info("unsubscribe(): unsuscribe Priors Results handler from receiving notifications, subscription id = " + subID);
		NotificationManager.getInstance(serverURL).unsubscribe(subID);
	}
	
	/**
	 * @see com.zennerel.viewer.notification.NotificationManager.NotificationHandler#handleNotification(java.lang.String, java.lang.String, java.lang.Object)
	 */
	@Override
	public boolean handleNotification(String clientID, String subscriptionID, Object message) {
		// The return value: true keeps the query's mapping, and false means this subscription is
		// finished.
		boolean needMore = true;
		itsLogger.info("handleNotification(): notification was received for clientID = " + 
				NotificationManager.getInstance(serverURL).getClientID() + ", subscriptionID = " + subscriptionID + ", notification message = " + message);

		WorklistEntry primaryStudy = null;
		synchronized(idSync) {
			primaryStudy = subscriptionToStudy.get(subscriptionID);
		}
		
		// Ids that endQuery or an earlier final notification has removed are ignored, and the
		// handler returns false.
		if (primaryStudy == null) {
			itsLogger.info("handleNotification(): ignoring notification for stale subscription id");
			needMore = false;
		}
		
		if (needMore && !(message instanceof StudyQueryResult)) {
			itsLogger.error("handleNotification(): ignoring notification of an unknown type");
			needMore = false;
		}
		
		if (needMore) {
			StudyQueryResult result = (StudyQueryResult) message;
			// An exception, or any code other than 0, 1 or 2, leaves needMore true, so the mapping
			// is kept.
			try {
				Integer[] codes = result.getQueryResultCodes();
				String messageFromServer = codes == null ? "" : SearchResultCodes.getFinalMessage(Arrays.asList(codes));
				
				if (result.getResponseCode() == 0) {  
					if (StringUtils.isNullOrEmpty(messageFromServer)) {						
						messageFromServer = "Error occurred while performing prior search"; 
					}
					
					notificationObserver.processErrorMessage(PriorsLoadingStatus.ERROR, primaryStudy.getStudyInstanceUID(),
							!StringUtils.isNullOrEmpty(messageFromServer)? messageFromServer: PriorsLoadingStatus.ERROR.getDefaultMessage());
					needMore = false;
					itsLogger.error("handleNotification(): the query resulted in an error");
				} else if (result.getResponseCode() == 2) {
					notificationObserver.processStudyFound(primaryStudy, result, messageFromServer);
					itsLogger.debug("handleNotification(): notifying the observer of intermediate results");
				} else if (result.getResponseCode() == 1) {
					// Code 1 is final: with no server message the status is COMPLETED, and with a
					// message built from result codes it is WARN. The results are delivered before
					// the completion.
					PriorsLoadingStatus pls = StringUtils.isNullOrEmpty(messageFromServer)? PriorsLoadingStatus.COMPLETED : PriorsLoadingStatus.WARN;
					notificationObserver.processStudyFound(primaryStudy, result, messageFromServer);		
					notificationObserver.processCompleted(pls, primaryStudy.getStudyInstanceUID(), messageFromServer);
					itsLogger.info("handleNotification(): the query is complete");

					needMore = false;
				}
			} catch(Exception e) {
				itsLogger.error("handleNotification(): error in handling notification message", e);
			}
		}
		
		// Both mapping entries are dropped together, so a later request for the same entry can
		// start a new query.
		if (!needMore && primaryStudy != null) {
			synchronized(idSync) {
				studyToSubscription.remove(primaryStudy);
				subscriptionToStudy.remove(subscriptionID);
			}
		}
		
		return needMore;
	}

	@Override
	public void connected() {
		
	}
	
	@Override
	public void disconnected() {
		// The parent study UID is null because a disconnect is not tied to any one query.
		notificationObserver.processErrorMessage(PriorsLoadingStatus.ERROR, null, PriorsLoadingStatus.ERROR.getDefaultMessage());
	}
	
	/**
	 * Statuses passed to the observer, each with a fixed default message.
	 */
	public enum PriorsLoadingStatus{
		  LOADING("Loading Prior(s)..."),
		  COMPLETED("Completed"),
		  ERROR("An error occured during the search"),
		  WARN("Warning");		
		  
		  public String defaultMessage;
		  
		  private PriorsLoadingStatus(String defaultMessage){
			  this.defaultMessage = defaultMessage;
		  }
		  
		  public String getDefaultMessage(){
			  return defaultMessage;
		  }
	}
}
