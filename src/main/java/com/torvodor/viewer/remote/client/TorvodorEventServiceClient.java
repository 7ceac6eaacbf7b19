/*
 * Forwards viewer events to a TorvodorEventService proxy, starting a new thread for each call, so
 * the caller returns before the remote call runs or finishes. Threads are not pooled or joined, so
 * several calls may reach the service in any order, and no result or failure comes back to the
 * caller. Only the viewing-study-finished task catches errors, logging them. In the other tasks,
 * an exception from the service ends the thread through its uncaught exception handler.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.server.ServerContext;

import org.apache.log4j.Logger;

/**
 * Client helper for using the TorvodorEventService. Events are logged on background threads.
 */
public class TorvodorEventServiceClient extends WebServiceProxyClient {
	
    /**
     * Shared by every background thread these methods start, so concurrent calls all use this one
     * proxy.
     */
    private final TorvodorEventService itsTorvodorEventService;

    private static final Logger itsLogger = Logger.getLogger(TorvodorEventServiceClient.class);

    public TorvodorEventServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsTorvodorEventService = instantiateProxy(TorvodorEventService.class, true);
    }
    
    /**
     * Log Annotations Event
     */
    public void logAnnotationsEvents(final String theStudyInstanceUID,
			final boolean theIsNewFlag, final boolean theIsMovedFlag, final boolean theIsDeletedFlag)  {
		// The study UID and flags are passed through unchanged on the new thread; nothing is
		// checked before it starts.
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				TorvodorEventServiceClient.this.itsTorvodorEventService.logAnnotationsEvents(theStudyInstanceUID, theIsNewFlag, theIsMovedFlag, theIsDeletedFlag);
			}  
		};  
		new Thread(task).start();  
	}

    /**
     * Log Spine Labels Event
     */
	public void logSpineLabelsEvents(final String theStudyInstanceUID,
			final boolean theIsNewFlag, final boolean theIsModifiedFlag, final boolean theIsDeletedFlag, final boolean theStatusIsReadFlag)  {
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				TorvodorEventServiceClient.this.itsTorvodorEventService.logSpineLabelsEvents(theStudyInstanceUID, theIsNewFlag, theIsModifiedFlag, theIsDeletedFlag, theStatusIsReadFlag);
			}  
		};  
		new Thread(task).start();  
	}
	
    /**
     * Log Viewing Study Started Event
     */
	public void logViewingStudyStartedEvent(final ViewerEventInfo theViewerEventInfo) throws Exception {
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				TorvodorEventServiceClient.this.itsTorvodorEventService.logViewingStudyStartedEvent(theViewerEventInfo);
			}  
		};  
		new Thread(task).start();  
	}
	
    /**
     * Log Viewing Study Finished Event
     * 
     * Errors are logged and not propagated.
     */
	public void logViewingStudyFinishedEvent(final ViewerEventInfo theViewerEventInfo) throws Exception {
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				try {
					TorvodorEventServiceClient.this.itsTorvodorEventService.logViewingStudyFinishedEvent(theViewerEventInfo);
				}
				catch (Throwable e) {
					itsLogger.error("Error while logging viewing study finished event. ",e);
				}
			}  
		};  
		new Thread(task).start();
	}

    /**
     * Log Key Image Set Event
     */
	public void logKeyImageSetEvent(final ViewerEventInfo theViewerEventInfo) throws Exception {
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				TorvodorEventServiceClient.this.itsTorvodorEventService.logKeyImageSetEvent(theViewerEventInfo);
			}  
		};  
		new Thread(task).start();  
	}

    /**
     * Log Ad hoc XML Event
     * 
     * Logged at study level when no series instance UID is given, otherwise at series level.
     */
	public void logAdhocXMLDropEvent(final String theMacroName, final String theEvent, final String theXMLApplicationName,
									 final String theStudyInstanceUID, final String theSeriesInstanceUID) {
		Runnable task = new Runnable() {  
			
			@Override
            public void run() {
				// The choice is made on the background thread, e.g. a series UID of "" logs at
				// study level with four arguments, while a non-empty one is passed as a fifth.
				if (StringUtils.isNullOrEmpty(theSeriesInstanceUID)) {
					TorvodorEventServiceClient.this.itsTorvodorEventService.logAdhocXMLStudyLevelEventInvokedEvent(theMacroName, theEvent, theXMLApplicationName, theStudyInstanceUID);
				}
				else {
					TorvodorEventServiceClient.this.itsTorvodorEventService.logAdhocXMLSeriesLevelEventInvokedEvent(theMacroName, theEvent, theXMLApplicationName, theStudyInstanceUID, theSeriesInstanceUID);					
				}				
			}  
		};  
		new Thread(task).start();  
	}
	
}
