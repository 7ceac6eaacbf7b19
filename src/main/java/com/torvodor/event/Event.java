package com.torvodor.event;

/**
 * An event of the client that the server logs, as TorvodorEvent fills it in and posts it,
 * serialized by MPSerializer, to the event servlet.
 */
public class Event
{
    /**
     * The events the client logs, by the names the server knows them by.
     */
    public enum Events
    {
        CachingStudyFinishedEvent,
        CDBurnStartEvent,
        CDBurnCompleteEvent,
        CDBurnFailEvent,
        NonDICOMViewerPrintEvent,
        QCOperationEvent,
        QCOperationFailedEvent,
        QCMaskStartedEvent,
        QCMaskCompletedEvent,
        QCMaskFailedEvent,
        TerareconLaunchEvent;

        /**
         * @return the name of the event, the constant's name.
         */
        public String getEventName()
        {
            return name();
        }
    }

    public Integer eventTypeID;
    public String eventName;
    public String queueEventName;
    public String eventLevel;
    public String eventSource;
    public String userID;
    public String clientIP;
    public String requesterIP;
    public String targetAETitle;
    public String sourceAETitle;
    public String sourceAEIP;
    public TorvodorEventData eventData;
    /** The time the work took, in milliseconds. */
    public int processTime;
    public int elapsedSeconds;
    public double networkSpeed;
    public int numStudySeries;
    public int numStudyImages;
    public String accessType;
    public String studyStatus;
    public String requestedChange;
    public String extLog;
    public String sessionID;
    public String userComments;
    public String errorMessage;
}
