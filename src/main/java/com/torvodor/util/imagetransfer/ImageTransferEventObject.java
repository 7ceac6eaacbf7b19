package com.torvodor.util.imagetransfer;

import java.util.EventObject;

/**
 * ImageTransferEventObject is the event object that is fired upon completing the 
 * transfer of each image, and which contains information about the transferred image.
 */
public class ImageTransferEventObject
     extends EventObject
{
     /**
      * EventObject is Serializable, so this class is too. The fixed ID keeps serialized events
      * readable while the field layout stays the same.
      */
     private static final long serialVersionUID = -7333119547566648135L;
     
     /**
      * Every field is final and set once in the constructor, so an event cannot change after it is
      * created and the same instance can go to every listener.
      */
     private final String itsStudyInstanceUID;
     private final String itsSOPInstanceUID;
     private final String itsTargetBaseURL;
     private final String itsQueueID;
     private final String itsPatientID;
     private final String itsAccession;
     

     /**
      * constructor for the ImageTransferEventObject class 
      * 
      * @param theSource the source of the image transfer event
      * @param theStudyInstanceUID study instance UID
      * @param theSOPInstanceUID sop instance UID 
      * @param theTargetBaseURL base URL of the transfer destination
      * @param theQueueID queue ID of the transfer
      */
     public ImageTransferEventObject(Object theSource, 
                                     String theStudyInstanceUID, 
                                     String theSOPInstanceUID, 
                                     String theTargetBaseURL,
                                     String theQueueID)
     {
          // The five-argument form leaves patient ID and accession null, so getPatinentID and
          // getAccession return null for these events.
          this(theSource, 
               theStudyInstanceUID, 
               theSOPInstanceUID, 
               theTargetBaseURL,
               theQueueID,
               null,
               null);
     }
     
     /**
      * constructor for the ImageTransferEventObject class
      * @param theSource the source of the image transfer event
      * @param theStudyInstanceUID study instance UID
      * @param theSOPInstanceUID  sop instance UID
      * @param theTargetBaseURL base URL of the transfer destination 
      * @param theQueueID queue ID of the transfer
      * @param thePatientID  patient ID
      * @param theAccession accession number
      */
     public ImageTransferEventObject(Object theSource, 
                                     String theStudyInstanceUID, 
                                     String theSOPInstanceUID, 
                                     String theTargetBaseURL,
                                     String theQueueID,
                                     String thePatientID,
                                     String theAccession)
     {
          // EventObject throws IllegalArgumentException for a null source, so theSource must be
          // non-null. The string fields may all be null.
          super(theSource);
          itsStudyInstanceUID = theStudyInstanceUID;
          itsSOPInstanceUID = theSOPInstanceUID;
          itsTargetBaseURL = theTargetBaseURL;
          itsQueueID = theQueueID;
          itsPatientID = thePatientID;
          itsAccession = theAccession;
     }
     
     /**
      * Gets the Study Instance UID of the transferred image within this event object
      * @return a String of the study instance UID 
      */
     public final String getStudyInstanceUID()
     {
          return itsStudyInstanceUID;
     }
     
     /**
      * Gets the SOP Instance UID of the transferred image within this event object
      * @return a String of the SOP instance UID 
      */     
     public final String getSOPInstanceUID()
     {
          return itsSOPInstanceUID;
     }
     
     /**
      * Gets the base URL of the transfer 
      * @return a String representation of the URL 
      */
     public final String getTargetBaseURL()
     {
          return itsTargetBaseURL;
     }
     
     /**
      * Gets the queue ID of the transfer 
      * @return a String representation of the queue ID
      */
     public final String getQueueID()
     {
          return itsQueueID;
     }
     
     /**
      * Gets a String representation of the event object 
      * @return a String representation of the event object
      */
     @Override
     public String toString()
     {
          // Patient ID and accession are left out of this text, so logging an event does not print
          // them.
          return super.toString() 
                 + " [StudyInstanceUID = " + itsStudyInstanceUID 
                 + ", SOPInstanceUID = " + itsSOPInstanceUID 
                 + ", QueueID = " + itsQueueID 
                 + ", TargetBaseURL = " + itsTargetBaseURL + "]";
     }

	/**
	 * Returns null when the event was built with the five-argument constructor.
	 */
	public String getPatinentID() {
		
		return itsPatientID;
	}

	public String getAccession() {
		
		return itsAccession;
	}
}
