package com.torvodor.viewer.integration.xml;

import com.torvodor.viewer.synth.ui.thirdpartyintegration.ViewerResponseEventData;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Holds the viewer response events defined for an application.</p>
 *
 */
public class ViewerResponseEvent {

    /** List store all the response events with viewer application.*/
    private List<ViewerResponseEventData> itsViewerResponseEvents;

    /** Application name for viewer response event */
    private String itsApplication;

    /**
     *  constructor for ViewerResponseEvent
     * @param theApplication the application name
     */
    public ViewerResponseEvent(String theApplication) {
        itsApplication = theApplication;
        // The list starts empty so populateEventsFromPreference can append without a null check.
        itsViewerResponseEvents = new ArrayList<ViewerResponseEventData>();
    }

    /**
     * @return the Viewer response events list
     */
    public List<ViewerResponseEventData> getResponseEventsList() {
        // This returns the stored list itself, not a copy, so changes made by the caller show up
        // here.
        return itsViewerResponseEvents;
    }

    /**
     * @param theResponseEvent the Viewer response events list to set
     */
    public void setResponseEventsList(List<ViewerResponseEventData> theResponseEvent) {
        // The reference is kept as given, so a null argument makes a later
        // populateEventsFromPreference call throw a NullPointerException.
        itsViewerResponseEvents = theResponseEvent;
    }

    /**
     * @return the application name for which the event defined
     */
    public String getApplication() {
        return itsApplication;
    }

    /**
     * populate events list generated from the user preference.
     *
     * @param theViewerResponse the response event
     * @param theStudyAction the study action
     * @param theStudyStatus the study status
     */
    public void populateEventsFromPreference(String theViewerResponse, String theStudyAction, String theStudyStatus) {
        //create a new ViewerResponseEventData to populate the values
        ViewerResponseEventData aViewerResponseEventData = new ViewerResponseEventData();
        // Values are stored unchecked, and repeated calls with the same values append duplicates
        // rather than merging them.
        aViewerResponseEventData.setResponseEvent(theViewerResponse);
        aViewerResponseEventData.setStudyAction(theStudyAction);
        aViewerResponseEventData.setStudyStatus(theStudyStatus);
        //add it to the responseEvents list
        itsViewerResponseEvents.add(aViewerResponseEventData);
    }

}
