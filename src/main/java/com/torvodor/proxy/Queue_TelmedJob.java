/*
 * Holds one job record as public fields, one per column, and tracks which of them have been
 * changed through the setters. Each setter stores the new value, calls the inherited
 * setModified(true), and raises that field's own fModified flag, so the object as a whole and each
 * column are both marked dirty. The ID setter also keeps the key the object held before its first
 * change. The long columns have a second setter taking a boxed Long, which is unboxed on
 * assignment.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;

import java.sql.Timestamp;

/**
 * setModified, called by every setter below, is inherited from PersistentTorvodorObject and is not
 * defined in this class.
 */
public class Queue_TelmedJob extends PersistentTorvodorObject   {

    /**
     * The fields are public, so writing one directly skips its setter: neither the object-wide
     * modified mark nor the field's fModified flag is set, and for ID no original key is recorded.
     */
    public String                    ID;
    public String                    JobType;
    public String                    Requester;
    public String                    StudyInstanceUID;
    public String                    SourceName;
    /**
     * The long columns start at 0 and cannot hold null. An empty value for these columns can only
     * show up here as 0 or another chosen number, never as null.
     */
    public long                    SourceStationID;
    public String                    TargetName;
    public long                    TargetStationID;
    public String                    AccessionNumber;
    public String                    PatientID;
    public String                    PatientName;
    public String                    Parameters;
    /**
     * The planned and completed image counts are two independent columns. No setter compares them
     * or keeps NImagesTransferred at or below NImagesToTransfer.
     */
    public long                    NImagesToTransfer;
    public long                    NImagesTransferred;
    public long                    Priority;
    /**
     * The Timestamp columns start as null until a setter or a direct write gives them a value.
     */
    public Timestamp                    TimeQueued;
    public Timestamp                    TimeStarted;
    public Timestamp                    TimeCompleted;
    public Timestamp                    TimeUpdated;
    public long                    NRetries;
    public long                    NRetried;
    public String                    LastStatus;
    public String                    CurrentStatus;
    public String                    TransferContext;
    public String                    ErrorMessage;
    public long                    DispositionID;

        //
        // Constructor for Queue_TelmedJob
        //
        public Queue_TelmedJob() {
            // The base class does its own setup here. The per-field flags and fOriginal_ID_ then
            // take their initial values of false and null, so a new object starts with no column
            // marked as changed.
            super();
        }

        //
        // Field ID
        //
        transient boolean fModified_ID_ = false;
        // The key the row had before the setter first changed it; getSetStatement finds the row by it.
        transient String fOriginal_ID_ = null;
        public String getID() 
        {
            return ID ;
        }
        public void setID(String theValue) 
        {
            // The old ID is recorded only while fOriginal_ID_ is still null. For example, with ID
            // "A", setID("B") records "A", and a later setID("C") leaves it at "A". If ID started
            // as null, setID("B") records null, and setID("C") then records "B", because the guard
            // still sees null.
            if (fOriginal_ID_ == null) fOriginal_ID_ = ID;
            // The new value is stored before the object and the field are marked modified. A
            // caller that reads the flags therefore never sees a flag raised for a value that has
            // not been stored yet.
            ID = theValue ;
            setModified(true);
            // Once raised, a field flag stays true through later calls to the setter, even if a
            // later call restores the earlier value.
            fModified_ID_ = true;
        }

        //
        // Field JobType
        //
        transient boolean fModified_JobType_ = false;
        public String getJobType() 
        {
            return JobType ;
        }
        public void setJobType(String theValue) 
        {
            JobType = theValue ;
            setModified(true);
            fModified_JobType_ = true;
        }

        //
        // Field Requester
        //
        transient boolean fModified_Requester_ = false;
        public String getRequester() 
        {
            return Requester ;
        }
        public void setRequester(String theValue) 
        {
            Requester = theValue ;
            setModified(true);
            fModified_Requester_ = true;
        }

        //
        // Field StudyInstanceUID
        //
        transient boolean fModified_StudyInstanceUID_ = false;
        public String getStudyInstanceUID() 
        {
            return StudyInstanceUID ;
        }
        public void setStudyInstanceUID(String theValue) 
        {
            StudyInstanceUID = theValue ;
            setModified(true);
            fModified_StudyInstanceUID_ = true;
        }

        //
        // Field SourceName
        //
        transient boolean fModified_SourceName_ = false;
        public String getSourceName() 
        {
            return SourceName ;
        }
        public void setSourceName(String theValue) 
        {
            SourceName = theValue ;
            setModified(true);
            fModified_SourceName_ = true;
        }

        //
        // Field SourceStationID
        //
        transient boolean fModified_SourceStationID_ = false;
        public long getSourceStationID() 
        {
            return SourceStationID ;
        }
        /**
         * This primitive overload cannot fail. It marks the column as changed even when the new
         * value equals the current one.
         */
        public void setSourceStationID(long theValue) 
        {
            SourceStationID = theValue ;
            setModified(true);
            fModified_SourceStationID_ = true;
        }
        /**
         * Assigning the Long to the long field unboxes it. A null argument throws
         * NullPointerException on this line, before setModified or the flag runs, so a failed call
         * leaves the value and both marks as they were.
         */
        public void setSourceStationID(Long theValue) 
        {
            SourceStationID = theValue ;
            setModified(true);
            fModified_SourceStationID_ = true;
        }

        //
        // Field TargetName
        //
        transient boolean fModified_TargetName_ = false;
        public String getTargetName() 
        {
            return TargetName ;
        }
        public void setTargetName(String theValue) 
        {
            TargetName = theValue ;
            setModified(true);
            fModified_TargetName_ = true;
        }

        //
        // Field TargetStationID
        //
        transient boolean fModified_TargetStationID_ = false;
        public long getTargetStationID() 
        {
            return TargetStationID ;
        }
        /**
         * As with the source station, the target station ID has a primitive setter and a boxed
         * setter. Both store the value and mark the object and the field the same way.
         */
        public void setTargetStationID(long theValue) 
        {
            TargetStationID = theValue ;
            setModified(true);
            fModified_TargetStationID_ = true;
        }
        public void setTargetStationID(Long theValue) 
        {
            TargetStationID = theValue ;
            setModified(true);
            fModified_TargetStationID_ = true;
        }

        //
        // Field AccessionNumber
        //
        transient boolean fModified_AccessionNumber_ = false;
        public String getAccessionNumber() 
        {
            return AccessionNumber ;
        }
        public void setAccessionNumber(String theValue) 
        {
            AccessionNumber = theValue ;
            setModified(true);
            fModified_AccessionNumber_ = true;
        }

        //
        // Field PatientID
        //
        transient boolean fModified_PatientID_ = false;
        public String getPatientID() 
        {
            return PatientID ;
        }
        public void setPatientID(String theValue) 
        {
            PatientID = theValue ;
            setModified(true);
            fModified_PatientID_ = true;
        }

        //
        // Field PatientName
        //
        transient boolean fModified_PatientName_ = false;
        public String getPatientName() 
        {
            return PatientName ;
        }
        public void setPatientName(String theValue) 
        {
            PatientName = theValue ;
            setModified(true);
            fModified_PatientName_ = true;
        }

        //
        // Field Parameters
        //
        transient boolean fModified_Parameters_ = false;
        public String getParameters() 
        {
            return Parameters ;
        }
        public void setParameters(String theValue) 
        {
            Parameters = theValue ;
            setModified(true);
            fModified_Parameters_ = true;
        }

        //
        // Field NImagesToTransfer
        //
        transient boolean fModified_NImagesToTransfer_ = false;
        public long getNImagesToTransfer() 
        {
            return NImagesToTransfer ;
        }
        public void setNImagesToTransfer(long theValue) 
        {
            NImagesToTransfer = theValue ;
            setModified(true);
            fModified_NImagesToTransfer_ = true;
        }
        /**
         * A null Long throws NullPointerException when it is unboxed, before any state changes. A
         * call such as setNImagesToTransfer((Long) null) therefore leaves the count and its flag
         * untouched.
         */
        public void setNImagesToTransfer(Long theValue) 
        {
            NImagesToTransfer = theValue ;
            setModified(true);
            fModified_NImagesToTransfer_ = true;
        }

        //
        // Field NImagesTransferred
        //
        transient boolean fModified_NImagesTransferred_ = false;
        public long getNImagesTransferred() 
        {
            return NImagesTransferred ;
        }
        public void setNImagesTransferred(long theValue) 
        {
            NImagesTransferred = theValue ;
            setModified(true);
            fModified_NImagesTransferred_ = true;
        }
        /**
         * Unboxing a null Long here throws before the count or either modified mark changes.
         */
        public void setNImagesTransferred(Long theValue) 
        {
            NImagesTransferred = theValue ;
            setModified(true);
            fModified_NImagesTransferred_ = true;
        }

        //
        // Field Priority
        //
        transient boolean fModified_Priority_ = false;
        public long getPriority() 
        {
            return Priority ;
        }
        public void setPriority(long theValue) 
        {
            Priority = theValue ;
            setModified(true);
            fModified_Priority_ = true;
        }
        /**
         * The Priority value is stored as given. No range or ordering is enforced, and a null Long
         * fails on unboxing as in the other boxed setters.
         */
        public void setPriority(Long theValue) 
        {
            Priority = theValue ;
            setModified(true);
            fModified_Priority_ = true;
        }

        //
        // Field TimeQueued
        //
        transient boolean fModified_TimeQueued_ = false;
        public Timestamp getTimeQueued() 
        {
            return TimeQueued ;
        }
        /**
         * The setter stores the caller's Timestamp reference itself, so later mutation of that
         * object through the caller's reference changes this field without marking it modified
         * again.
         */
        public void setTimeQueued(Timestamp theValue) 
        {
            TimeQueued = theValue ;
            setModified(true);
            fModified_TimeQueued_ = true;
        }

        //
        // Field TimeStarted
        //
        transient boolean fModified_TimeStarted_ = false;
        public Timestamp getTimeStarted() 
        {
            return TimeStarted ;
        }
        public void setTimeStarted(Timestamp theValue) 
        {
            TimeStarted = theValue ;
            setModified(true);
            fModified_TimeStarted_ = true;
        }

        //
        // Field TimeCompleted
        //
        transient boolean fModified_TimeCompleted_ = false;
        public Timestamp getTimeCompleted() 
        {
            return TimeCompleted ;
        }
        public void setTimeCompleted(Timestamp theValue) 
        {
            TimeCompleted = theValue ;
            setModified(true);
            fModified_TimeCompleted_ = true;
        }

        //
        // Field TimeUpdated
        //
        transient boolean fModified_TimeUpdated_ = false;
        public Timestamp getTimeUpdated() 
        {
            return TimeUpdated ;
        }
        public void setTimeUpdated(Timestamp theValue) 
        {
            TimeUpdated = theValue ;
            setModified(true);
            fModified_TimeUpdated_ = true;
        }

        //
        // Field NRetries
        //
        transient boolean fModified_NRetries_ = false;
        public long getNRetries() 
        {
            return NRetries ;
        }
        /**
         * NRetries and NRetried are separate columns. Neither setter checks one against the other,
         * and any long value, including a negative one, is accepted.
         */
        public void setNRetries(long theValue) 
        {
            NRetries = theValue ;
            setModified(true);
            fModified_NRetries_ = true;
        }
        public void setNRetries(Long theValue) 
        {
            NRetries = theValue ;
            setModified(true);
            fModified_NRetries_ = true;
        }

        //
        // Field NRetried
        //
        transient boolean fModified_NRetried_ = false;
        public long getNRetried() 
        {
            return NRetried ;
        }
        public void setNRetried(long theValue) 
        {
            NRetried = theValue ;
            setModified(true);
            fModified_NRetried_ = true;
        }
        /**
         * A null argument fails on unboxing before any assignment, in the same way as the other
         * Long overloads.
         */
        public void setNRetried(Long theValue) 
        {
            NRetried = theValue ;
            setModified(true);
            fModified_NRetried_ = true;
        }

        //
        // Field LastStatus
        //
        transient boolean fModified_LastStatus_ = false;
        public String getLastStatus() 
        {
            return LastStatus ;
        }
        public void setLastStatus(String theValue) 
        {
            LastStatus = theValue ;
            setModified(true);
            fModified_LastStatus_ = true;
        }

        //
        // Field CurrentStatus
        //
        transient boolean fModified_CurrentStatus_ = false;
        public String getCurrentStatus() 
        {
            return CurrentStatus ;
        }
        /**
         * CurrentStatus and LastStatus are set independently. Setting one does not copy or shift
         * its value into the other.
         */
        public void setCurrentStatus(String theValue) 
        {
            CurrentStatus = theValue ;
            setModified(true);
            fModified_CurrentStatus_ = true;
        }

        //
        // Field TransferContext
        //
        transient boolean fModified_TransferContext_ = false;
        public String getTransferContext() 
        {
            return TransferContext ;
        }
        public void setTransferContext(String theValue) 
        {
            TransferContext = theValue ;
            setModified(true);
            fModified_TransferContext_ = true;
        }

        //
        // Field ErrorMessage
        //
        transient boolean fModified_ErrorMessage_ = false;
        public String getErrorMessage() 
        {
            return ErrorMessage ;
        }
        public void setErrorMessage(String theValue) 
        {
            ErrorMessage = theValue ;
            setModified(true);
            fModified_ErrorMessage_ = true;
        }

        //
        // Field DispositionID
        //
        transient boolean fModified_DispositionID_ = false;
        public long getDispositionID() 
        {
            return DispositionID ;
        }
        public void setDispositionID(long theValue) 
        {
            DispositionID = theValue ;
            setModified(true);
            fModified_DispositionID_ = true;
        }
        /**
         * This overload follows the same rule as the other boxed setters: a null throws before the
         * field, setModified or the flag is touched.
         */
        public void setDispositionID(Long theValue) 
        {
            DispositionID = theValue ;
            setModified(true);
            fModified_DispositionID_ = true;
        }

    protected void setClean() 
    {
        throw new AbstractMethodError();
    }
    
}
