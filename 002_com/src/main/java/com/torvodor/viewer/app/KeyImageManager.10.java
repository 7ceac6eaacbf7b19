package com.torvodor.viewer.app;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.renderer.presentation.KeyImagePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.KeyObjectSelectionDocument;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the key image elements of the loaded studies, guarded by this object's monitor.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet
{
	  
  
    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

	/**
	 * Indicates that this key object is not auto-generated.
	 */
	private static final Integer AUTOGEN_FLAG_NONE = 0;

	/**
	 * Indicates that this key object is auto-generated and unchanged.
	 */
	private static final Integer AUTOGEN_FLAG_GENERATED = 1;

	/**
	 * Indicates that this key object is auto-generated and changed.
	 */
	private static final Integer AUTOGEN_FLAG_DIRTY = 2;
	
	/**
	 * Controls how spine label presentation data is carried into a key image's study IPS.
	 */
	public enum SpineLabelSharingType {
	    /**
	     * Migrating spine labeling IPS information should link the migrated source spine label IPSi objects to the original
	     * source IPS information
	     */
	    LINK_WITH_SOURCE_IPS ,
	    
	    /**
	     * Migrating spine labeling IPS information should not link the migrated source spine label IPSi objects to the original
	     * source IPS information
	     */
	    DELINK_FROM_SOURCE_IPS,
	    
        /**
         * Migrating spine labeling IPS information should not include any spinal labeling files
         */
	    DONT_INCLUDE
	    
	};

    private final StudyManager itsStudyManager ;
    /**
     * Highest sequence ID seen so far; element constructors raise it as existing key images load.
     */
    private int itsMaxSequenceID ;
    /**
     * Highest instance number seen so far; raised the same way as itsMaxSequenceID.
     */
    private int itsMaxInstanceID;
    private boolean itsShowAddKeyImageDescriptionDlg=true;
	
	// Keep around the last key image description and series description used
	private String itsLastKeyImageDescription = null;
	private String itsLastKeyImageSeriesDescription = null;


	/**
	 * This is the list of KeyImageSet.
	 */
	private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);

	public void setShowAddKeyImageDescriptionDlg(boolean theShowAddKeyImageDescriptionDlg)
	{
		itsShowAddKeyImageDescriptionDlg=theShowAddKeyImageDescriptionDlg;
	}

	public String getLastKeyImageDescription()
	{
	  return itsLastKeyImageDescription;
	}

  public void setLastKeyImageDescription(String theLastKeyImageDescription)
  {
    itsLastKeyImageDescription = theLastKeyImageDescription;
  }

  public String getLastKeyImageSeriesDescription()
  {
    return itsLastKeyImageSeriesDescription;
  }

  public void setLastKeyImageSeriesDescription(String theLastKeyImageSeriesDescription)
  {
    itsLastKeyImageSeriesDescription = theLastKeyImageSeriesDescription;
  }

  public static boolean is3DKeyImage( Image theImage ) {

    boolean is3DKeyImage = false;
    if ( theImage != null ) {
      try {
        DICOMDataObjectProxy aDdo = theImage.getDICOMObject();
        if ( aDdo != null && aDdo.isValid() ) {
          String privateString = aDdo.getPrivateString( "TORVODOR0", "AMICAS3DKeyImage" );
          // Any non-empty value of the private tag marks a 3D key image. A null image, an invalid
          // DICOM object or any exception yields false.
          is3DKeyImage = !StringUtils.isNullOrEmpty( privateString );
        }
      }
      catch ( Exception anException ) {
        itsLogger.info( "Could not determine whether image was a 3D Key Image.", anException );
      }
    }

    return is3DKeyImage;
  }
  
  public static boolean isCollageKeyImage( Image theImage ) {

      boolean isCollageKeyImage = false;
      if ( theImage != null ) {
        try {
          DICOMDataObjectProxy aDdo = theImage.getDICOMObject();
          if ( aDdo != null && aDdo.isValid() ) {
            String privateString = aDdo.getPrivateString( "TORVODOR0", "MergePACSCollageKeyImage" );
            // Any non-empty value of this private tag marks a collage key image. Failures are
            // logged and treated as false.
            isCollageKeyImage = !StringUtils.isNullOrEmpty( privateString );
          }
        }
        catch ( Exception anException ) {
          itsLogger.info( "Could not determine whether image was a Collage Key Image.", anException );
        }
      }

      return isCollageKeyImage;
    }	
	

  private List<String> getListOfFiles( String theDirectoryName ) {
    File theDirectory = new File( theDirectoryName );
    String[] aFileNames = theDirectory.list();

    // File.list returns null when the path is not a readable directory, which gives an empty list.
    // The other list is fixed-size.
    return aFileNames == null ? new ArrayList<String>() : Arrays.asList( aFileNames );
  }
    
    /**
     * Non-static so each element can reach the manager's study manager, its entries and its
     * sequence and instance counters.
     */
    private final class KeyImageFrameCollectionElementImpl
    extends ReferenceCounted
    implements KeyImageSetElement
    {

      private static final long serialVersionUID = 1L;

      /**
       * The Image on which the KeyImage was captured.
       */
      private final Image itsImage;

      /**
       * The frame number for this image frame.
       */
      private final int   itsFrameNumber;
      
      /**
       * StudyIPS that has the presentation state that we're extracting out of
       */
      private StudyIPS itsStudyIps;

      /**
       * This is the presentation state of the key image
       */
      private PresentationState itsPresentationState;

      /**
       * This is the sizes of the view port at the time of capture.
       */
      final Rectangle itsParentViewportSizes;

      private final Integer itsDatabaseId;                  // only non-null for images that were previously stored in the database
      private String itsSOPInstanceUID;                   // an auto-generated UID or the SOPInstanceUID of the DICOM key object instance
      private Integer itsAutogenFlag;                     // auto-generated, unchanged, or changed?
      private String itsDescription;                      // description field
      private String itsSeriesDescription;                // series description field
      private DICOMInstance itsKOInstance;                // DICOMInstance for Key Object, initially null
      private DICOMInstance itsLinkedKOInstance;          // Linked Key Object for when the KO is part of a parent/child relationship
      private DICOMInstance itsPRInstance;                // DICOMInstance for Presentation State
      private boolean isKOModified = false;
      private int itsSequenceID = -1;
      private int itsInstanceNumber = -1;
      private boolean itsIsSendToServer;
      private final boolean itsIsSecondaryCapture;
	  
      /**
       * Builds an element from an existing key image presentation state, taking its UID,
       * descriptions, PR and linked KO instances from it.
       */
      KeyImageFrameCollectionElementImpl(boolean theIsSecondaryCapture,int theFrameNumber,KeyImagePresentationState theKeyImagePresentationState,SpineLabelSharingType spineInKoHandle )
        {
        	KeyImageObjectSelectionDocumentIOD anIod=theKeyImagePresentationState.getKeyImageObjectSelectionDocumentIOD();
            Integer aAnnotatedKeyImage = anIod.isAnnotatedKeyImage()?AUTOGEN_FLAG_GENERATED:AUTOGEN_FLAG_NONE;
            KeyObjectSelectionDocument aDicomKoInstance = theKeyImagePresentationState.getDICOMKOInstance();
            String aServerIndependentSopInstanceUid = aDicomKoInstance.getServerIndependentSOPInstanceUID();
            Image anImage = theKeyImagePresentationState.getImage();
            if(anIod.getROI()==null) {
            	// The default is written back into the IOD, so the viewport size and display area
            	// read later from the IOD are never null.
            	anIod.setROI(new Rectangle(512, 512)); // keep going with a default ROI
            }
            itsIsSecondaryCapture = theIsSecondaryCapture;
            itsFrameNumber = theFrameNumber;
            itsImage = anImage;
            Series series =  anImage.getOwner();
            Study study = series.getOwner();
            // The study IPS below comes from the study manager for this image's own study, not a
            // shared one.
            cacheKoManager(study.getStudyInstanceUID());
            itsStudyIps = new StudyIPS(itsStudyManager.getStudyIPS(study.getStudyInstanceUID()),
                    StudyIPS.NO_PRESENTATION_ATTRIBUTES,
                    false,spineInKoHandle);

            // Must run after itsStudyIps is assigned and before itsPresentationState is read
            // below, because it fills in that field.
            updatePresentationState();

            itsParentViewportSizes = anIod.getROI();
            // Always null from this constructor.
            itsDatabaseId = null;                                           // non-null only for images previously stored in database
            itsSOPInstanceUID = aServerIndependentSopInstanceUid;
            itsAutogenFlag = aAnnotatedKeyImage;                            // auto-generated, unchanged
            itsDescription = theKeyImagePresentationState.getKeyImageDescription();
            itsSeriesDescription = theKeyImagePresentationState.getKeyImageObjectSelectionDocumentIOD().getKeyImageSeriesDescription();
            
            // check to see if the series description needs to be parsed
            if ( (StringUtils.isNullOrEmpty( itsDescription )) && 
                    (!StringUtils.isNullOrEmpty( itsSeriesDescription )) &&
                    (itsSeriesDescription.contains( "@" )) &&
                    (!itsSeriesDescription.contains( "@KeyImage@ MergePACS Generated Key Object Series" )) ) {
              String description = itsSeriesDescription;
              // Splits at the first "@" only, so "Chest@Nodule@A" gives series description "Chest"
              // and description "Nodule@A". This runs only when no description was given and the
              // series description is not the generated-series marker.
              itsSeriesDescription = description.substring(0, description.indexOf("@"));
              itsDescription = description.substring(description.indexOf("@")+"@".length());
            }
            // Display area and scale-to-fit are only defaults; they are never forced onto an
            // initialized state.
            if(!itsPresentationState.isInitialized()){// the presentation state may actually be initialized!
                itsPresentationState.setDisplayArea( anIod.getROI() );
                itsPresentationState.setPresentationMode(PresentationState.PresentationMode.SCALE_TO_FIT);
            }
            
            // load the annotations of auto-generated key images right away
            if ( AUTOGEN_FLAG_GENERATED.equals(aAnnotatedKeyImage) ) {
              loadAnnotatedKeyImage( this, anImage.getSOPInstanceUID(), theFrameNumber );
            }

            
            
            itsPRInstance = theKeyImagePresentationState.getPRInstance();
            itsLinkedKOInstance = anIod.getLinkedKOInstance();
            itsInstanceNumber =anIod.getInstanceNumber();
            isKOModified = false;
            itsIsSendToServer = false;
            
            // A null KO instance gives the element a freshly generated UID. A non-null one
            // replaces the UID assigned above with the KO's server-independent UID.
            setKOInstance(aDicomKoInstance);
            
            itsSequenceID = anIod.getSequenceID() ;
            // These update the enclosing manager's running maxima. They only grow: an element with
            // lower IDs never lowers them.
            itsMaxSequenceID = Math.max( itsMaxSequenceID, anIod.getSequenceID() ) ;
            itsMaxInstanceID = Math.max( itsMaxInstanceID, anIod.getInstanceNumber() ) ;
        }

        /**
         * Create a new KeyImageFrameCollectionElementImpl for interaction with the database described by theDatabaseId.
         *
         * @param theImage the image that this key object belongs to
         * @param theFrameNumber the frame number to which this key object applies
         * @param theParentViewportSizes the size of the parent viewport at the time this key object was created
         * @param theDatabaseId the primary key in the key object db table
         * @param theUuid the SOPInstanceUID of the key object
         * @param theAutogenFlag a flag denoting whether this key object was auto-generated
         * @param theDescription the key object description
         */
        KeyImageFrameCollectionElementImpl(boolean theIsSecondaryCapture, Image theImage, int theFrameNumber,
                                           Rectangle theParentViewportSizes, Integer theDatabaseId, String theUuid, Integer theAutogenFlag,
                                           String theDescription, String theSeriesDescription, SpineLabelSharingType theSpineInKoHandle )
        {
          // This constructor attaches no KO or PR instance, so the element reports itself as new.
          // It leaves the manager's sequence and instance maxima unchanged.
          itsIsSecondaryCapture = theIsSecondaryCapture;
          itsFrameNumber = theFrameNumber;
          itsImage = theImage;

          Series series = theImage.getOwner();
          Study study = series.getOwner();
          cacheKoManager(study.getStudyInstanceUID());

          itsStudyIps = new StudyIPS(itsStudyManager.getStudyIPS(study.getStudyInstanceUID()),
                                     StudyIPS.NO_PRESENTATION_ATTRIBUTES,
                                     false, theSpineInKoHandle);

          // This creates the presentation state for this key image
          updatePresentationState();

          itsParentViewportSizes = theParentViewportSizes;
          itsDatabaseId = theDatabaseId;
          // The UID is taken as given here, not generated. It is replaced only if a KO instance is
          // set later.
          itsSOPInstanceUID = theUuid;
          itsAutogenFlag = theAutogenFlag;
          itsDescription = theDescription;
          itsSeriesDescription = theSeriesDescription;
          
          // check to see if the series description needs to be parsed
          if ( (StringUtils.isNullOrEmpty( itsDescription )) && 
                  (!StringUtils.isNullOrEmpty( itsSeriesDescription )) &&
                  (itsSeriesDescription.contains( "@" )) &&
                  (!itsSeriesDescription.contains( "@KeyImage@ MergePACS Generated Key Object Series" )) ) {
            String description = itsSeriesDescription;
            // Same split as the other constructor: the text before the first "@" stays as series
            // description and the rest becomes the description.
            itsSeriesDescription = description.substring(0, description.indexOf("@"));
            itsDescription = description.substring(description.indexOf("@")+"@".length());
          }
        }
        
        /**
         * Looks up the presentation state for this image frame in the element's study IPS and
         * stores it as the element's state.
         */
        private PresentationState updatePresentationState() {
        	Series series = itsImage.getOwner();
            SeriesIPS seriesIps = itsStudyIps.getSeriesIps(series.getSeriesInstanceUID());
            String photometricInterpretation = null;
            ImageFrame imageFrame = itsImage.getImageFrame(itsFrameNumber);
            // Leaves the interpretation null when the frame, its renderable or the interpretation
            // itself is missing.
            if(imageFrame!=null && imageFrame.getRenderable()!=null && imageFrame.getRenderable().getPhotometricInterpretation()!=null){
            	photometricInterpretation = imageFrame.getRenderable().getPhotometricInterpretation().toString();
            }
            // The image's original SOP Instance UID is preferred when it has one, so its
            // presentation data is looked up under that UID.
            ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps( itsImage.getOrigSOPInstanceUID()==null?itsImage.getSOPInstanceUID() : itsImage.getOrigSOPInstanceUID(), itsFrameNumber , photometricInterpretation);
            itsPresentationState = imageFrameIps.getPresentationState();

            return itsPresentationState;
        }

        public void dispose() {
          // Repeated calls do nothing once the study IPS has been freed and cleared. The
          // presentation state is dropped with it because it came from that IPS.
          if ( itsStudyIps != null ) {
            itsStudyIps.freeInstance();
            itsStudyIps = null;
            itsPresentationState = null;
          }

        }


		/* (non-Javadoc)
		 * @see com.torvodor.viewer.model.KeyImageSetElement#getImageFrameIndexInSeries()
		 */
		public int getImageFrameIndexInSeries() {
			// Locks the enclosing manager because itsEntries belongs to it. Returns -1 if this
			// element is not in the list.
			synchronized (KeyImageManager.this) {
				return itsEntries.indexOf(this);
			}
		}

		/* (non-Javadoc)
         * @see com.torvodor.viewer.model.KeyImageSetElement#getImageFrameNumber()
         */
        public int getImageFrameNumber() {
            return itsFrameNumber;
        }

        public Image getImage()
        {
            return itsImage;
        }

        public PresentationState getPresentationState()
        {
            return itsPresentationState;
        }

        public Rectangle getOrginalROI()
        {
            return itsParentViewportSizes;
        }

        public boolean isSecondaryCapture()
        {
            return itsIsSecondaryCapture;
        }

        public Integer getDatabaseId()
        {
            return itsDatabaseId;
        }

        public String getUuid()
        {
            return itsSOPInstanceUID;
        }

        public String getDescription()
        {
            return itsDescription;
        }

        public String getSeriesDescription() {
            return itsSeriesDescription;
        }
        
        public void setDescription(String theDescription) {
            // Changing either description marks the key object modified.
            itsDescription = theDescription;
            isKOModified = true;
        }
        
        public void setSeriesDescription(String theDescription) {
            itsSeriesDescription = theDescription;
            isKOModified = true;
        }

        public boolean isKeyImageAutoGenerated()
        {
            return itsAutogenFlag != null && !AUTOGEN_FLAG_NONE.equals(itsAutogenFlag);
        }

        /**
         * New only while neither a KO nor a PR instance is attached; one of them alone makes it
         * not new.
         */
        public boolean isNew()
        {
            return itsKOInstance == null && itsPRInstance == null;
        }

        public DICOMInstance getKOInstance()
        {
            return itsKOInstance;
        }

        public void setKOInstance( DICOMInstance theNewKeyImageDICOMInstance ) 
        {
            itsKOInstance = theNewKeyImageDICOMInstance;
            if ( itsKOInstance != null ) {
              itsSOPInstanceUID = itsKOInstance.getServerIndependentSOPInstanceUID();
            } else {
              itsSOPInstanceUID = MUIDFactoryProxy.getUID();
            }
        }

        public DICOMInstance getLinkedKOInstance()
        {
            return itsLinkedKOInstance;
        }
        
        public void setLinkedKOInstance(DICOMInstance theNewKeyImageDICOMInstance )
        {
            itsLinkedKOInstance  = theNewKeyImageDICOMInstance;
        }        

        public DICOMInstance getPRInstance()
        {
            return itsPRInstance;
        }

        public void setPRInstance(DICOMInstance pRInstance)
        {
            itsPRInstance =pRInstance;
        }

        public boolean isKOModified()
        {
            return isKOModified;
        }
        
        public void setModified( boolean theB ) {
          isKOModified = theB;
        }

        /**
         * If the key object was previously auto-generated, mark it dirty.
         */
        @SuppressWarnings("boxing")
        public void markDirty()
        {
            if ( AUTOGEN_FLAG_GENERATED.equals(itsAutogenFlag) ) {
                itsAutogenFlag = AUTOGEN_FLAG_DIRTY;
            }
        }

        /**
         * Return if the keyobject was created by MergePACS.
         */
        public boolean isCreatedByMergePACS()
        {
            // A key image that still lacks either its PR or its KO instance is treated as created
            // here.
            if(itsPRInstance == null || itsKOInstance == null)
            {
                //this is a new, just created, Key Image.
                return true;
            }

            String mfg = null;
            DICOMDataObjectProxy aDicomObject = itsKOInstance.getDICOMObject();
            if(aDicomObject != null)
            {
                try
                {
                    mfg = aDicomObject.getString("Manufacturer");
                    // The Manufacturer value is compared ignoring case. A null value or a read
                    // failure counts as not created here.
                    return "TORVODOR-NSC".equalsIgnoreCase(mfg);
                }
                catch(DICOMProxyException an){
                    //something is wrong with the KO
                    return false;
                }
            }
            return false;
        }

        public int getSequenceID()
        {
            return itsSequenceID ;
        }

    	public void setSequenceID( int theSequenceID )
    	{
    	    // Changing the sequence ID marks the key object modified, as the description setters
    	    // do.
    	    itsSequenceID = theSequenceID;
    	    isKOModified = true;
    	}

        public String getImageStudyInstanceUID()
        {
            return itsImage.getOwner().getStudyInstanceUID();
        }

        public int getInstanceNumber()
        {
            return itsInstanceNumber ;
        }

        public void setInstanceNumber(  int itsInstanceNumber ) {
            // The parameter shadows the field, so the field must be written through this.
            this.itsInstanceNumber = itsInstanceNumber;
        }

        public String getImageSOPClassUID()
        {
            return itsImage.getSOPClassUID();
        }

        public String getImageSOPInstanceUID()
        {
            return itsImage.getServerIndependentSOPInstanceUID();
        }

        public String getImageSeriesInstanceUID()
        {
            return itsImage.getOwner().getSeriesInstanceUID();
        }

        public Study getStudy()
        {
            return itsImage.getOwner().getOwner();
        }

        /**
         * Whether this key image is to be sent to the server.
         */
        public boolean isSendToServer()
        {
            return itsIsSendToServer;
        }

        public void setSendToServer(boolean theSendToServer)
        {
            itsIsSendToServer = theSendToServer ;
        }
    }
}
