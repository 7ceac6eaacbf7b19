/*
 * Queues dictation events and later turns each one into a viewer action configured for the sending
 * application. Callers add events with queueEvents. execute then walks the queue, removes each
 * event it handles, splits its accession numbers into a primary and associated ones, and builds an
 * event key from the response event and the study status. getMappedViewerResponseEvent matches
 * that key against the server response configuration of the named application, and
 * handleResponseEvent runs a ThirdPartyResponseEventHandler for the match under a lock. The single
 * shared instance keeps both the queue and the last container passed to execute.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.ThirdPartyAppEvent;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class DictationEventHandler {

    private static final DictationEventHandler itsInstance = new DictationEventHandler();
    
    /**
     * Overwritten on every execute call and read by handleResponseEvent, so a handler receives
     * whichever container was last passed to execute.
     */
    private ImageViewerContainer itsImageViewerContainer;
    
    /**
     * Copy-on-write, so queueEvents can add while execute iterates, and removing inside the loop
     * never disturbs the iteration.
     */
    private CopyOnWriteArrayList<DictationEvent> itsExternalDictationEventList = new CopyOnWriteArrayList<DictationEvent>();
    
    private static final Logger itsLogger = Logger.getLogger(DictationEventHandler.class);

    public static DictationEventHandler getInstance() {
        return itsInstance;
    }

    /**
     * Processes the queued events for one application name; an empty queue only logs a warning.
     */
    public void execute(ImageViewerContainer theImageViewerContainer, String theApplicationName) {
        itsImageViewerContainer = theImageViewerContainer;
        
        if (itsExternalDictationEventList == null || itsExternalDictationEventList.isEmpty()) {
            itsLogger.warn("Invalid Dictation Event. Cannot take action for the Dictation Event from Third Party.");
            return;
        }
        
        // The loop walks a snapshot, so events queued after it starts wait for the next execute
        // call.
        for (DictationEvent aDictationEvent : itsExternalDictationEventList) {
            // Take the event off the queue first; skip it if another execute already took it.
            if (!removeEventFromQueue(aDictationEvent)) {
                continue;
            }
            // Accession numbers are per event, so they must not carry over from a previous event.
            String aPrimaryStudyAccessionNumber = "";
            Set<String> anAssociatedStudiesAccessionNumber = null;
            String anAccessionNumber = aDictationEvent.getAccessionNumber();  
            String anStudyInstanceUIDList = aDictationEvent.getStudyInstanceUIDList();
            String aDictationResponseEvent = aDictationEvent.getDictationResponseEvent();
            String aStudyStatus = aDictationEvent.getStudyStatus();
            // A missing response event ends the whole call, not just this event. This event is
            // already dequeued and so dropped, while later events in the snapshot stay queued for
            // the next execute.
            if (StringUtils.isNullOrEmpty(aDictationResponseEvent)) {
                itsLogger.warn("Invalid Dictation Response Event. Cannot take action for the Dictation Event from Third Party.");
                return;
            }
            
            itsLogger.info("Response Action triggered for Study with Accession number = " + anAccessionNumber + " for the incoming Event = "+aDictationResponseEvent+".");
            String[] anAccessionNumberList = null;
            if(!StringUtils.isNullOrEmpty(anAccessionNumber)) {
                anAccessionNumberList = anAccessionNumber.split(",");
            }
            // Example: "A1,A2,A3" gives primary "A1" and associated {A2, A3}. "A1" alone gives
            // primary "A1" and a null set. A null or empty value leaves the primary as "" and the
            // set null.
            if(anAccessionNumberList != null && anAccessionNumber.length() > 0) {
                aPrimaryStudyAccessionNumber = anAccessionNumberList[0]; 
                for(int anIndex = 1; anIndex < anAccessionNumberList.length; anIndex++) {
                    if(anAssociatedStudiesAccessionNumber == null) {
                        anAssociatedStudiesAccessionNumber = new HashSet<String>();
                    }
                    anAssociatedStudiesAccessionNumber.add(anAccessionNumberList[anIndex]);
                }
            }
            
            // Example: event "E" with status "S" yields the key "E,S"; a null or empty status
            // yields just "E".
            aStudyStatus = (aStudyStatus != null && !aStudyStatus.equalsIgnoreCase("")) ? "," + aStudyStatus : ""; 
            String aResponseEventFromXML = aDictationResponseEvent + aStudyStatus;
            
            ViewerResponse aMappedViewerResponseEvent = getMappedViewerResponseEvent(aResponseEventFromXML, theApplicationName);
            
            // Accession numbers and the UID list are attached after the lookup, because the match
            // depends only on the event key and the application name.
            if (aMappedViewerResponseEvent != null) {
                aMappedViewerResponseEvent.setAccessionNumber(aPrimaryStudyAccessionNumber);
                aMappedViewerResponseEvent.setStudyInstanceUIDList(anStudyInstanceUIDList);
                aMappedViewerResponseEvent.setAssociatedStudiesAccessionNumber(anAssociatedStudiesAccessionNumber);
                
                handleResponseEvent(aDictationEvent, aMappedViewerResponseEvent);
            } else {
                itsLogger.warn("Cannot find Mapped viewer Response for the dropped Event.");
            }
        }    
    }
    
    /**
     * Returns the first configured response whose events match the key, or null when there is no
     * configuration or no match. Application names are compared ignoring case.
     */
    private ViewerResponse getMappedViewerResponseEvent(String theResponseEventFromXML, String theApplicationName) {
        
        ThirdPartyResponseConfigurationInstance aConfigurationManager = ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance();
        List<ThirdPartyApplication> aResponseConfigurationFromServer = aConfigurationManager.getResponseConfigurationFromServer();
        
        if (aResponseConfigurationFromServer != null && !aResponseConfigurationFromServer.isEmpty()) {
            for (ThirdPartyApplication aThirdPartyApplication : aResponseConfigurationFromServer) {
                String anApplicationName = aThirdPartyApplication.getApplicationName();
                List<ThirdPartyAppEvent> aThirdPartyAppEvent = aThirdPartyApplication.getThirdPartyAppEvent();
                if (!theApplicationName.equalsIgnoreCase(anApplicationName)) {
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug("Application name is not same. In comming ApplicationName: "
                            + theApplicationName + " and the ApplicationName from the list: " + anApplicationName
                            + ". Skipping the execution of the application." );
                    }
                    
                    continue;
                }
                
                // Each configured responseEvents value is a comma-separated list: the first entry
                // is the main event and any further entries are accepted sub-events.
                for (ThirdPartyAppEvent aThirdPartyEventConfiguration : aThirdPartyAppEvent) {
                    String aResponseEventName = aThirdPartyEventConfiguration.getResponseEvents();
                    
                    String[] aResponseEvents = aResponseEventName.split(","); 
                    if(aResponseEvents != null && aResponseEvents.length > 0) {
                        // A one-entry configuration must equal the whole key, so "E" matches key
                        // "E" but never "E,S".
                        if(aResponseEvents.length < 2 && theResponseEventFromXML.equalsIgnoreCase(aResponseEvents[0])) {
                            return new ViewerResponse(anApplicationName, aThirdPartyEventConfiguration.getResponseName());
                        } else if(aResponseEvents.length >= 2) {
                            String[] aResponseEventFromXML = theResponseEventFromXML.split(",");
                            // The key must split into exactly two parts, so a key without a
                            // status, or with a status containing a comma, never matches here.
                            if(aResponseEventFromXML != null && aResponseEventFromXML.length == 2) {
                                String aMainResponseEventFromXML = aResponseEventFromXML[0];
                                String aSubResponseEventFromXML = aResponseEventFromXML[1];
                                
                                if(aResponseEvents[0].equalsIgnoreCase(aMainResponseEventFromXML)) {
                                    for(int anIndex = 1; anIndex < aResponseEvents.length; anIndex++) {
                                        if(aResponseEvents[anIndex].equalsIgnoreCase(aSubResponseEventFromXML)) {
                                            return new ViewerResponse(anApplicationName, aThirdPartyEventConfiguration.getResponseName());
                                        }
                                    }                                    
                                }
                            }
                        }
                    } else {
                        itsLogger.warn("No matched Response event was found in the server for the " + anApplicationName + " application ");
                    }
                }
            }            
        }

        return null;
    }
    
    private void handleResponseEvent(DictationEvent theDictationEvent, ViewerResponse theViewerResponseEvent) {
        // Locking on the ThirdPartyResponseEventHandler class object serializes these actions
        // across all callers of this method and any other code that locks the same object.
        synchronized (ThirdPartyResponseEventHandler.class) {
            // The raw response event, not the mapped key with its status, is passed along as the
            // incoming event name.
            ThirdPartyResponseEventHandler aHandler = new ThirdPartyResponseEventHandler(itsImageViewerContainer, theViewerResponseEvent, theDictationEvent.getDictationResponseEvent());
            itsLogger.info("Action initiated for Exam with Accession number = " + theDictationEvent.getAccessionNumber() + " for the incoming Event = " + theDictationEvent.getDictationResponseEvent() + ".");
            aHandler.performAction();
            itsLogger.info("Action completed for Exam with Accession number = " + theDictationEvent.getAccessionNumber() + " for the incoming Event = " + theDictationEvent.getDictationResponseEvent() + ".");
        }
    }
    
    private boolean removeEventFromQueue(DictationEvent theDictationEvent) {
        // DictationEvent defines no equals, so this removes that exact instance, first occurrence
        // only, and tells whether it was still queued.
        return itsExternalDictationEventList.remove(theDictationEvent);
    }
    
    /**
     * There is no de-duplication: the same instance queued twice is handled twice, with one
     * removal on each visit of the loop.
     */
    public void queueEvents(DictationEvent theEvent) {
        itsExternalDictationEventList.add(theEvent);
    }
    
    /**
     * Non-static inner class, so each instance keeps a reference to the handler that created it.
     * The application and response names are fixed at construction, and execute sets the study
     * details afterwards.
     */
    public class ViewerResponse {
        
        private String itsApplicationName;
        private String itsViewerResponseEvent;
        private String itsAccessionNumber;
        private String itsStudyInstanceUIDList; 
        private Set<String> itsAssociatedStudiesAccessionNumber;
        
        public ViewerResponse(String theApplicationName, String theViewerResponseEvent) {
            this.itsApplicationName = theApplicationName;
            this.itsViewerResponseEvent = theViewerResponseEvent;
        }

        public String getApplicationName() {
            return itsApplicationName;
        }

        public String getViewerResponseEvent() {
            return itsViewerResponseEvent;
        }

        public String getAccessionNumber() {
            return itsAccessionNumber;
        }

        public void setAccessionNumber(String itsAccessionNumber) {
            this.itsAccessionNumber = itsAccessionNumber;
        }

        public String getStudyInstanceUIDList() {
            return itsStudyInstanceUIDList;
        }

        public void setStudyInstanceUIDList(String theStudyInstanceUIDList) {
            this.itsStudyInstanceUIDList = theStudyInstanceUIDList;
        }

        public Set<String> getAssociatedStudiesAccessionNumber() {
            return itsAssociatedStudiesAccessionNumber;
        }

        public void setAssociatedStudiesAccessionNumber(Set<String> itsAssociatedStudiesAccessionNumber) {
            this.itsAssociatedStudiesAccessionNumber = itsAssociatedStudiesAccessionNumber;
        }
        
    }
    
}
