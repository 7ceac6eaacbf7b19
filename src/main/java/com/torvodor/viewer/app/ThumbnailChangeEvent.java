package com.torvodor.viewer.app;

import java.awt.image.BufferedImage;

/**
 * Event class that encapsulates the information about a thumbnail update.
 * 
 * <b>Implementation Details: (Internal) 
 * <ul>
 * <li>Stores details about a thumbnail change event.
 * </ul>
 * 
 */
public class ThumbnailChangeEvent
{

   /**
    * The type tells listeners what changed. Only some types carry an image, count or description.
    */
   public enum EventType
  {
    LOAD_REQUEST_PLACED, // Load request has been placed on the queue
    LOADING, // Load request has been started.
    IMAGE_LOADING_COMPLETED, // Load request has been completed. 
    IMAGE_LOADING_FAILED, // Load request failed
    THUMBNAIL_CREATED, // Thumbnail for the series is created. Layout needs to be updated.
    THUMBNAIL_UPDATED, // Image has been added to the thumbnail. Thumbnail needs to be rerenderd in the layout.
    RELOAD_THUMBNAIL,
    ADDED_PREVIEW_THUMBNAIL,
    REMOVE_THUMBNAIL,
   };
   
   private EventType itsType;
   private String itsSOPInsUID;  //In case of update event sop instance uid should be specified.
   private int itsImgeCount; //update with the current image count.
   private String itsDescription; //description for tool tip
   private BufferedImage itsBufferedImage;
   private String itsStudyInstanceUID;
   /**
    * Never set by a constructor; it is filled only through setSeriesInstanceUID and is null
    * otherwise.
    */
   private String itsSeriesInstanceUID;
   
   /**
    * Constructor for ThumbnailChange event
    * @param theType event type
    * @param theDescription series description
    * @param theImgeCount image count
    * @param theImage thumbnale image
    */
   public ThumbnailChangeEvent(EventType theType, String theDescription, int theImgeCount, BufferedImage theImage)
   {
          // Delegates with an empty study UID, so events built this way report "" rather than
          // null.
          this(theType, theDescription, theImgeCount, theImage, "");
   }
   
   /**
    * Constructor for ThumbnailChange event
    * @param theType event type
    * @param theSOPInsUID sop ins uid
    */
   public ThumbnailChangeEvent(EventType theType, String theSOPInsUID)
   {
      // Only type and SOP instance UID are set. Description, image and study UID stay null and the
      // count stays 0.
      this.itsType = theType;
      this.itsSOPInsUID = theSOPInsUID;
   }
   
   /**
    * Constructor for thumbnail create event.
    * @param theType event type
    * @param theDescription series description
    * @param theImgeCount image count
    * @param theImage thumbnale image
    * @param theStudyInstanceUID study instance uid of the thumbnail
    */
   public ThumbnailChangeEvent(EventType theType, String theDescription, int theImgeCount, BufferedImage theImage, String theStudyInstanceUID)
   {
          // Leaves the SOP instance UID and series UID null. Callers set them afterwards if the
          // event needs them.
          this.itsType = theType;
          this.itsImgeCount = theImgeCount;
          this.itsDescription = theDescription;          
          this.itsBufferedImage = theImage;
          this.itsStudyInstanceUID = theStudyInstanceUID;
   }
   
   
   /**
    * @return the sopInstanceUID
    */
   public String getSOPInstanceUID()
   {
      return itsSOPInsUID;
   }
   
   
   /**
    * @param theSOPInsUID the sopInstanceUID to set
    */
   public void setSOPInstanceUID(String theSOPInsUID)
   {
      this.itsSOPInsUID = theSOPInsUID;
   }
   
   
   /**
    * @return the Event Type
    */
   public EventType getEventType()
   {
      return itsType;
   }
   
   
   /**
    * @param theType the event type to set
    */
   public void setEventType(EventType theType)
   {
      this.itsType = theType;
   }
   
   
   /**
    * @return the description
    */
   public String getDescription()
   {
      return itsDescription;
   }
   
   
   /**
    * @param theDescription the description to set
    */
   public void setDescription(String theDescription)
   {
      this.itsDescription = theDescription;
   }
   
   
   /**
    * @return the imgeCount
    */
   public int getImgeCount()
   {
      return itsImgeCount;
   }
   
   
   /**
    * @param theImgeCount the imgeCount to set
    */
   public void setImgeCount(int theImgeCount)
   {
      this.itsImgeCount = theImgeCount;
   }
   
   
   /**
    * @return the bufferedImage
    */
   public BufferedImage getBufferedImage()
   {
      return itsBufferedImage;
   }
   
   
   /**
    * @param theBufferedImage the bufferedImage to set
    */
   public void setBufferedImage(BufferedImage theBufferedImage)
   {
      this.itsBufferedImage = theBufferedImage;
   }
   
   
   /**
    * @return the studyInstanceUID
    */
   public String getStudyInstanceUID()
   {
      return itsStudyInstanceUID;
   }
   
   
   /**
    * @param theStudyInstanceUID the studyInstanceUID to set
    */
   public void setStudyInstanceUID(String theStudyInstanceUID)
   {
      this.itsStudyInstanceUID = theStudyInstanceUID;
   }


   /**
    * Set series instance UID
    */
   public void setSeriesInstanceUID(String theSeriesInstanceUID)
   {
      this.itsSeriesInstanceUID = theSeriesInstanceUID;
   }


   /**
    * Returns Series instance UID
    * @return series instance uid
    */
   public String getSeriesInstanceUID()
   {
      return itsSeriesInstanceUID;
   }
}
