package com.torvodor.util.imagetransfer;

/**
 * ImageTransferQueueStatus holds the status of a queued image transfer.
 *
 */
public class ImageTransferQueueStatus
{
     /**
      * Values are the raw text from the queue query reply. Status and error message are null when
      * the reply lacks those elements.
      */
     private String itsQueueID;

     private String itsStatus;

     private String itsErrorMessage;

     /**
      * Constructor
      * @param theQueueID queue ID for the ImageTransfer
      * @param theStatus status for the ImageTransfer
      * @param theErrorMessage error message to save for queue status
      */
     public ImageTransferQueueStatus(String theQueueID, String theStatus, String theErrorMessage)
     {
          itsQueueID = theQueueID;
          itsStatus = theStatus;
          itsErrorMessage = theErrorMessage;
     }

     /**
      * get the queue ID for an ImageTransfer status report
      * @return queue ID 
      */
     public String getQueueID()
     {
          return itsQueueID;
     }

     /**
      * get the status for an ImageTransfer status report
      * @return the ImageTransfer Status
      */
     public String getStatus()
     {
          return itsStatus;
     }

     /**
      * get the error message for an ImageTransfer status report
      * @return the error message
      */
     public String getErrorMessage()
     {
          return itsErrorMessage;
     }

     /**
      * get a String for the ImageTransfer status data
      * @return String of the ImageTransfer status data
      */
     @Override
     public String toString()
     {
          // Null fields print as "null", e.g. queue ID "42" with status "OK" and no error gives
          // "[42, OK, null]".
          return "[" + itsQueueID + ", " + itsStatus + ", " + itsErrorMessage + "]";
     }
}
