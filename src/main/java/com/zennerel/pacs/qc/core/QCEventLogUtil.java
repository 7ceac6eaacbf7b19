/*
 * Builds and sends audit events for QC work in the viewer: copying series or images, and applying
 * QC masks. Each public method turns a Study into a TorvodorEventData with
 * getEventDataForAuditLog, builds a requested-change text and, for copies, an XML-like extended
 * log through one of the getExtLog overloads. It then creates a TorvodorEvent with an event code,
 * the login user name, the client IP and the server root URL, and calls logQCOperationEvent or
 * logQCEvent. The methods are static and share only the logger and the source name. The mask
 * methods and the list-based logStartedEvent catch failures of the logging step and write them to
 * log4j; logFailedEvent and the map-based logStartedEvent let exceptions reach the caller.
 */
package com.zennerel.pacs.qc.core;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.service.ViewerApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * QC Event Log Util
 */
public class QCEventLogUtil {

    /**
     * Receives only the errors caught by the logging methods; nothing else is written through it.
     */
    private static Logger itsLogger = Logger.getLogger(QCEventLogUtil.class);
    /**
     * Passed as the event source to every TorvodorEvent created in this class.
     */
    private  static final String  EVENTSOURCE          = "QC-Editor";

    /**
     * Log startedEvent
     * @param theImageSet
     * @param theSourceSOPInstanceUIDs
     * @param theHierarchyFlag
     * @param theDestinationSOPInstanceUIDs
     * @param theDICOMModifications
     */
    public static void logStartedEvent(ImageSet theImageSet, StringBuffer theSourceSOPInstanceUIDs,
            QcOperationLevel theHierarchyFlag, StringBuffer theDestinationSOPInstanceUIDs,
            List<DICOMAttributeModification> theDICOMModifications, String theSeriesInstanceUID, String theSessionId){
        // theImageSet must be non-null, because it is dereferenced here before getExtLog's null
        // check. The series UID comes from the owner of the first image and is null when the set
        // has no first image or that image has no owner.
        TorvodorEventData anEventData = getEventDataForAuditLog(theImageSet.getStudy(),
                (theImageSet.getFirstImage()!=null && theImageSet.getFirstImage().getOwner()!=null) ? theImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null);
        // The series and image counts are reported as they are, whatever the hierarchy level.
        int aNumSeries = theImageSet.getSeriesCount();
        int aNumImages = theImageSet.size();

        // Built before the level check, so it is computed even when no event is sent. It is "" for
        // levels other than series and image.
        String anExtLog = getExtLog(theImageSet, theSourceSOPInstanceUIDs, theHierarchyFlag, theDestinationSOPInstanceUIDs, theSeriesInstanceUID);
        // Stays "" when the list is null or no modification carries a new value.
        String aRequestedChange = "";

        if (theDICOMModifications != null) {
            StringBuilder aModificationBuilder = new StringBuilder();
            for (DICOMAttributeModification aModifiedData : theDICOMModifications) {
                // Modifications whose new value is null or empty are skipped, so attributes being
                // cleared do not appear in the requested change.
                if(!StringUtils.isNullOrEmpty(aModifiedData.getNewValue())){
                    // Each entry ends with ";", including the last. For example, group 0x0010,
                    // element 0x0020 and value "ABC" give "(0010,0020)=ABC;".
                    aModificationBuilder.append(getDisplayDicomTag(aModifiedData.getGroup(), aModifiedData.getElement()));
                    aModificationBuilder.append("=");
                    aModificationBuilder.append(aModifiedData.getNewValue());
                    aModificationBuilder.append(";");
                }
            }

            if(aModificationBuilder.length() > 0) {
                aRequestedChange = aModificationBuilder.toString();
            }
        }
        try {
            TorvodorEvent torvodorEvent;
            // Only SERIESLEVEL and IMAGELEVEL send an event; any other level, or null, logs
            // nothing. The series branch uses logQCOperationEvent with an empty status. The image
            // branch uses logQCEvent with two empty trailing arguments.
            if (theHierarchyFlag == QcOperationLevel.SERIESLEVEL) {
                // Code 5720 is also used by the map-based logStartedEvent for multi-series copies.
                torvodorEvent = new TorvodorEvent(5720, Event.Events.QCOperationEvent.getEventName(),
                        Event.Events.QCOperationEvent.getEventName(), "Study",
                        EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                        ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
                torvodorEvent.logQCOperationEvent(anEventData, aNumSeries, aNumImages,
                        aRequestedChange, anExtLog, theSessionId, "");
            }
            else if (theHierarchyFlag == QcOperationLevel.IMAGELEVEL) {
                torvodorEvent = new TorvodorEvent(5720, Event.Events.QCOperationEvent.getEventName(),
                        Event.Events.QCOperationEvent.getEventName(), "Study",
                        EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                        ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
                torvodorEvent.logQCEvent(anEventData, aNumSeries, aNumImages,
                        aRequestedChange, anExtLog, theSessionId, "", "");
            }
        }
        catch (Exception theException){
            // The message names a copy operation whichever level failed.
            itsLogger.error("Error while logging Copy operation", theException);
        }
    }

    /**
     * Log mask started event
     * @param sessionId
     * @param study
     * @param extendedLog
     * @param numSeries
     * @param numImages
     * @param userComments
     */
    public static void logMaskStartedEvent(String sessionId, Study study,
                                           String extendedLog, int numSeries, int numImages,
                                           String userComments)
    {
        try {
            // For numImages = 3 this gives "Apply QC Mask on '3' images.".
            String requestedChanges = "Apply QC Mask on '"+numImages+"' images.";
            // Mask events carry no series UID; only the study fields are filled.
            TorvodorEventData anEventData = getEventDataForAuditLog(study, null);

            // Mask events use three codes: 5861 for started, 5862 for completed and 5863 for
            // failed.
            TorvodorEvent torvodorEvent = new TorvodorEvent(5861,
                    Event.Events.QCMaskStartedEvent.getEventName(), Event.Events.QCMaskStartedEvent.getEventName(),
                    "Study", EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                    ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());

            torvodorEvent.logQCEvent(anEventData, numSeries, numImages,
                    requestedChanges, extendedLog, sessionId, userComments, "");

        } catch (Exception theException) {
            itsLogger.error("Error while logging QC-Mask Started event", theException);
        }
    }


    /**
     * Log mask failed event
     * @param sessionId
     * @param study
     * @param extendedLog
     * @param userComments
     * @param eventLevel
     */
    public static void logMaskFailedEvent(String sessionId, Study study,
                                          String extendedLog, String userComments, String eventLevel)
    {
        try {
            // A failed mask is reported per image, with fixed text and counts of one series and
            // one image.
            String requestedChanges = "Apply QC Mask on the image.";
            TorvodorEventData anEventData = getEventDataForAuditLog(study, null);

            // Unlike the other events, the level string comes from the caller instead of the fixed
            // "Study".
            TorvodorEvent torvodorEvent = new TorvodorEvent(5863,
                    Event.Events.QCMaskFailedEvent.getEventName(), Event.Events.QCMaskFailedEvent.getEventName(),
                    eventLevel, EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                    ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());

            torvodorEvent.logQCEvent(anEventData, 1, 1,
                    requestedChanges, extendedLog, sessionId, userComments, "");

        } catch (Exception theException) {
            itsLogger.error("Error while logging QC-Mask Failed event", theException);
        }
    }



    /**
     * logMaskCompletedEvent
     * @param sessionId
     * @param study
     * @param extendedLog
     * @param numImages
     * @param userComments
     */
    public static void logMaskCompletedEvent(String sessionId, Study study,
                                             String extendedLog, int numImages, String userComments)
    {
        try {
            String requestedChanges = "Apply QC Mask on '"+numImages+"' images.";
            TorvodorEventData anEventData = getEventDataForAuditLog(study, null);

            TorvodorEvent torvodorEvent = new TorvodorEvent(5862,
                    Event.Events.QCMaskCompletedEvent.getEventName(), Event.Events.QCMaskCompletedEvent.getEventName(),
                    "Study", EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                    ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());

            // The series count is passed as 0; only the image count is reported for completion.
            torvodorEvent.logQCEvent(anEventData, 0, numImages,
                    requestedChanges, extendedLog, sessionId, userComments, "");

        } catch (Exception theException) {
            itsLogger.error("Error while logging QC-Mask Completed event", theException);
        }
    }

    /***
     * Log failed event
     * @param theImageSet
     * @param theSourceSOPInstanceUIDs
     * @param theHierarchyFlag
     * @param theDestinationSOPInstanceUIDs
     * @param theDICOMModifications
     */
    public static void logFailedEvent(ImageSet theImageSet, StringBuffer theSourceSOPInstanceUIDs,
                                      QcOperationLevel theHierarchyFlag, StringBuffer theDestinationSOPInstanceUIDs,
                                      List<DICOMAttributeModification> theDICOMModifications, String theSeriesInstanceUID, String theSessionId){
        // There is no try block here, so any exception, including one from the event constructor
        // or the logging call, propagates to the caller.
        TorvodorEventData anEventData = getEventDataForAuditLog(theImageSet.getStudy(),
                (theImageSet.getFirstImage()!=null && theImageSet.getFirstImage().getOwner()!=null) ? theImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null);
        int aNumSeries = theImageSet.getSeriesCount();
        int aNumImages = theImageSet.size();

        String anExtLog = getExtLog(theImageSet, theSourceSOPInstanceUIDs, theHierarchyFlag, theDestinationSOPInstanceUIDs, theSeriesInstanceUID);
        // The requested change is always null for failures, and theDICOMModifications is not read.
        String aRequestedChange = null;

        // Both levels share one event, code 5740 with status "Failed". Other levels log nothing.
        if (theHierarchyFlag == QcOperationLevel.SERIESLEVEL || theHierarchyFlag == QcOperationLevel.IMAGELEVEL) {
            TorvodorEvent torvodorEvent = new TorvodorEvent(5740, Event.Events.QCOperationFailedEvent.getEventName(),
                    Event.Events.QCOperationFailedEvent.getEventName(), "Study",
                    EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                    ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
            torvodorEvent.logQCOperationEvent(anEventData, aNumSeries, aNumImages,
                    aRequestedChange, anExtLog, theSessionId, "Failed");
        }
    }

    /***
     * Create the extended log for a series or image level copy
     * @param theImageSet
     * @param theSourceSOPInstanceUIDs
     * @param theHierarchyFlag
     * @param theDestinationSOPInstanceUIDs
     * @param theSeriesInstanceUID
     */

    private static String getExtLog(ImageSet theImageSet, StringBuffer theSourceSOPInstanceUIDs,
                                    QcOperationLevel theHierarchyFlag, StringBuffer theDestinationSOPInstanceUIDs,
                                    String theSeriesInstanceUID){
        // Returned unchanged when the image set is null or the level is neither series nor image.
        String anExtLog = "";

        if(theImageSet!=null) {
            StringBuilder aExtLogBuilder = new StringBuilder();
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The timestamp is rendered in UTC with the zone name at the end.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
            TimeZone utc = TimeZone.getTimeZone("UTC");
            dateFormatter.setTimeZone(utc);
            String timestamp = dateFormatter.format(new Date());

            if (theHierarchyFlag == QcOperationLevel.SERIESLEVEL) {
                aExtLogBuilder.append("<qcOp ts=\"" + timestamp + "\" name=\"CopySeries\">\n");
                aExtLogBuilder.append("\t<Series attrs = \"SeriesInstanceUID\"");
                // The old series UID comes from the first image's owner. When it is missing,
                // string concatenation writes the text null into the attribute.
                aExtLogBuilder.append(" oldValue = \"" + ((theImageSet.getFirstImage() != null && theImageSet.getFirstImage().getOwner() != null) ? theImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null) + "\"");
                // theSeriesInstanceUID is written as is; a null value also appears as the text
                // null.
                aExtLogBuilder.append(" newValue = \"" + theSeriesInstanceUID + "\"/>");
                aExtLogBuilder.append("</qcOp>");
            } else if (theHierarchyFlag == QcOperationLevel.IMAGELEVEL) {
                aExtLogBuilder.append("<qcOp ts=\"" + timestamp + "\" name=\"CopyImages\">\n");
                HashSet<Image> anHashSet = new HashSet<Image>();

                // Both buffers must be non-null at image level, since toString is called on them.
                // They hold comma-separated UIDs in parallel: entry i of the source maps to entry
                // i of the destination.
                if (!StringUtils.isNullOrEmpty(theSourceSOPInstanceUIDs.toString()) && !StringUtils.isNullOrEmpty(theDestinationSOPInstanceUIDs.toString())) {
                    String[] aSourceSOPList = theSourceSOPInstanceUIDs.toString().split(",");
                    // The destination list must have at least as many entries as the source list,
                    // because it is indexed by the source position. split drops trailing empty
                    // entries.
                    String[] aDestinationSOPList = theDestinationSOPInstanceUIDs.toString().split(",");

                    // Frames are walked in order. The set makes sure a multi-frame image, which
                    // appears once per frame, adds at most one instances element.
                    for (int anImageNo = 0; anImageNo < theImageSet.getImageFrameCount(); anImageNo++) {
                        Image anImage = theImageSet.getImageSetElement(anImageNo).getImage();
                        if (!anHashSet.contains(anImage)) {
                            anHashSet.add(anImage);

                            // The first source entry that matches the image's SOP Instance UID is
                            // used, and the search stops there. Pairs with an empty side are
                            // ignored.
                            for (int iterator = 0; iterator < aSourceSOPList.length; iterator++) {
                                if (!StringUtils.isNullOrEmpty(aSourceSOPList[iterator]) && !StringUtils.isNullOrEmpty(aDestinationSOPList[iterator])
                                        && aSourceSOPList[iterator].equals(anImage.getSOPInstanceUID())) {
                                    aExtLogBuilder.append("\t<instances attrs = \"SOPInstanceUID\" oldValue =\"" + aSourceSOPList[iterator] + "\" newValue = \"" + aDestinationSOPList[iterator] + " \" />\n");
                                    break;
                                }
                            }
                        }
                    }
                }
                anHashSet.clear();
                aExtLogBuilder.append("</qcOp>");
            }

            // Whenever a level matched, the builder holds at least the qcOp wrapper, so this check
            // only matters for other levels.
            if(aExtLogBuilder.length() > 0){
                anExtLog = aExtLogBuilder.toString();
            }
        }
        return anExtLog;
    }

    /***
     * Populate TorvodorEventData
     * @param theStudy
     * @param theSeriesInstanceUID
     */
    private static TorvodorEventData getEventDataForAuditLog(Study theStudy, String theSeriesInstanceUID){
        // Never returns null. An empty TorvodorEventData is returned when the study is null, and
        // in that case the series UID is not set either.
        TorvodorEventData  anEventData = new TorvodorEventData();
        if(theStudy!=null) {
            anEventData.setAccessionNumber(theStudy.getAccessionNumber());
            anEventData.setModality(theStudy.getModality());
            anEventData.setPatientID(theStudy.getPatientID());
            anEventData.setPatientName(theStudy.getPatientName());
            anEventData.setPtIDIssuer(theStudy.getPtIDIssuer());
            anEventData.setReferPhysician(theStudy.getReferPhysician());
            anEventData.setSeriesInstanceUID(theSeriesInstanceUID);
            anEventData.setStudyDate(theStudy.getStudyDate());
            anEventData.setStudyDescription(theStudy.getStudyDescription());
            anEventData.setStudyInstanceUID(theStudy.getStudyInstanceUID());
            anEventData.setStudyTime(theStudy.getStudyTime());
        }
        return anEventData;
    }

    /***
     * Display the Tag
     * @param theGroupID
     * @param theElementID
     */
    private static String getDisplayDicomTag(int theGroupID, int theElementID){
        // %04X pads to four uppercase hex digits. For example, group 0x8 and element 0x60 give
        // "(0008,0060)". Values above 0xFFFF print more digits.
        return new StringBuilder("(").append(String.format("%04X", theGroupID)).append(",")
                .append(String.format("%04X", theElementID)).append(")").toString();
    }


    /***
     * Log the started event for copying several series
     * @param theEventLogMap
     * @param theSessionId
     */
    public static void logStartedEvent(Map<ImageSet, String> theEventLogMap, String theSessionId){
        // Nothing is ever appended to this builder, so the requested change sent is always "".
        StringBuilder aModificationBuilder = new StringBuilder();
        StringBuilder aExtLogBuilder = new StringBuilder();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        dateFormatter.setTimeZone(utc);
        String timestamp = dateFormatter.format(new Date());

        // One qcOp element wraps a Series element for each map entry, all sharing a single
        // timestamp.
        aExtLogBuilder.append("<qcOp ts=\"" + timestamp + "\" name=\"CopySeries\">\n");
        ImageSet aImageSet = null;

        // Entries are written in the map's iteration order; that order also decides which entry is
        // the last one.
        for(Map.Entry<ImageSet,String > aImageSetModification : theEventLogMap.entrySet()){
            aImageSet = aImageSetModification.getKey();
            String aDestinationSeriesInstanceUID = aImageSetModification.getValue();

            aExtLogBuilder.append(getExtLog(aImageSet, aDestinationSeriesInstanceUID));
        }

        aExtLogBuilder.append("</qcOp>");
        // The study, series UID and counts come only from the last image set iterated. The map
        // must hold at least one entry, because aImageSet otherwise stays null and is dereferenced
        // here.
        TorvodorEventData anEventData = getEventDataForAuditLog(aImageSet.getStudy(),
                (aImageSet.getFirstImage()!=null && aImageSet.getFirstImage().getOwner()!=null) ? aImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null);
        int aNumSeries = aImageSet.getSeriesCount();
        int aNumImages = aImageSet.size();

        TorvodorEvent torvodorEvent = new TorvodorEvent(5720, Event.Events.QCOperationEvent.getEventName(),
                Event.Events.QCOperationEvent.getEventName(), "Study",
                EVENTSOURCE, ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
                ClientDisplayUtils.getClientIP(), ViewerApplication.getServerRootURL());
        torvodorEvent.logQCOperationEvent(anEventData, aNumSeries, aNumImages,
                aModificationBuilder.toString(), aExtLogBuilder.toString(), theSessionId, "");

    }

    /**
     * Create the extended log, to create the end user friendly log text
     * @param theImageSet
     * @param theDestinationSeriesInstanceUID
     * @return
     */
    private static String getExtLog(ImageSet theImageSet, String theDestinationSeriesInstanceUID){
        // Returns "" for a null image set, so that entry adds nothing to the combined log. Unlike
        // the other overload, no newline is added after the element.
        StringBuilder theExtLogBuilder = new StringBuilder();
        if(theImageSet!=null) {
            theExtLogBuilder.append("\t<Series attrs = \"SeriesInstanceUID\"");
            // The old value comes from the first image's owner, as in the other overload, and
            // becomes the text null when it is absent.
            theExtLogBuilder.append(" oldValue = \"" + ((theImageSet.getFirstImage() != null && theImageSet.getFirstImage().getOwner() != null) ? theImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null) + "\"");
            theExtLogBuilder.append(" newValue = \"" + theDestinationSeriesInstanceUID + "\"/>");
        }
        return theExtLogBuilder.toString();
    }
}
