/*
 * Holds one dictation event from a third-party application until DictationEventHandler processes
 * it; all four values are plain strings set in the constructor and replaceable through setters.
 */
package com.torvodor.viewer.integration.xml;

public class DictationEvent {

    /**
     * May hold several comma-separated accession numbers; the handler treats the first as the
     * primary study and the rest as associated studies.
     */
    private String itsAccessionNumber;
    /**
     * A single unparsed string, passed through unchanged by the handler to the viewer response.
     */
    private String itsStudyInstanceUIDList;    
    private String itsDictationResponseEvent;
    private String itsStudyStatus;
    
    public DictationEvent(String theAccessionNumber, String theDictationResponseEvent, String theStudyStatus, String theStudyInstanceUIDList) {
        itsAccessionNumber = theAccessionNumber;
        itsDictationResponseEvent = theDictationResponseEvent;
        itsStudyStatus = theStudyStatus;
        itsStudyInstanceUIDList = theStudyInstanceUIDList;
    }

    public String getAccessionNumber() {
        return itsAccessionNumber;
    }

    public void setAccessionNumber(String theAccessionNumber) {
        itsAccessionNumber = theAccessionNumber;
    }

    public String getDictationResponseEvent() {
        return itsDictationResponseEvent;
    }

    public void setDictationResponseEvent(String theDictationResponseEvent) {
        itsDictationResponseEvent = theDictationResponseEvent;
    }

    public String getStudyStatus() {
        return itsStudyStatus;
    }

    public void setStudyStatus(String theStudyStatus) {
        this.itsStudyStatus = theStudyStatus;
    }

    public String getStudyInstanceUIDList() {
        return itsStudyInstanceUIDList;
    }

    public void setStudyInstanceUIDList(String theStudyInstanceUIDList) {
        itsStudyInstanceUIDList = theStudyInstanceUIDList;
    }
}
