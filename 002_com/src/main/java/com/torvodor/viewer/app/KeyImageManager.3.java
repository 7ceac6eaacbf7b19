package com.torvodor.viewer.app;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.KeyImageDescriptionDialog;
import com.torvodor.viewer.synth.ui.model.KeyImageDescriptionDataModel;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet
{
    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

    /**
     * Every call shown in this class uses DELINK_FROM_SOURCE_IPS when copying presentation states.
     */
    public enum SpineLabelSharingType {
        LINK_WITH_SOURCE_IPS,
        DELINK_FROM_SOURCE_IPS,
        DONT_INCLUDE
    }

    public static class KeyImageChangeEvent
    {
        public enum EventType
        {
            ADD,
            REMOVE,
            UPDATE,
            MOVE
        }
        
        private String studyInstanceUid;
        private EventType eventType;
        
        public KeyImageChangeEvent( String studyInstanceUid, EventType eventType )
        {
            this.studyInstanceUid = studyInstanceUid;
            this.eventType = eventType;
        }
        
        public EventType getEventType() {
            return eventType;
        }

        public String getStudyInstanceUid()
        {
            return studyInstanceUid;
        }
    }

    private HashMap<String, ImageWindow> itsImageWindows = new HashMap<String, ImageWindow>();

    private StudyWindow itsKeyImageParentStudyWindow = null;
    private boolean itsShowAddKeyImageDescriptionDlg = true;
    private String itsLastKeyImageDescription = null;
    private String itsLastKeyImageSeriesDescription = null;

    /**
     * itsEntries holds every key image in order. itsAnnotatedEntries holds only
     * annotation-generated or loaded entries, keyed by image-frame key.
     */
    private final List<KeyImageSetElement> itsEntries = new ArrayList<KeyImageSetElement>(12);
    private final HashMap<String, KeyImageSetElement> itsAnnotatedEntries = new HashMap<String, KeyImageSetElement>(12);


    private static final Integer	AUTOGEN_FLAG_NONE	= 0;
    private static final Integer	AUTOGEN_FLAG_DIRTY	= 2;

   
    /**
     * Auto-generates key images from annotations, but only when the
     * "addAnnotatedImagesAsKeyImages" preference is on (default off). Entries are tracked per
     * image frame, so a second call for the same SOP instance and frame updates or removes the
     * earlier entry instead of adding another.
     */
    private synchronized void addAnnotatedKeyImage(ImageWindow imageWindow, Image theImage,
    								  ReadOnlyImageSet imageSet, 
    								  PresentationState thePSObject, 
    								  int theImageFrame,
    								  Rectangle theParentViewportSizes)
    {
        Annotation[] annotationsForKeyImage = thePSObject.getAnnotations(false);
        KeyImageSetElement aKeyImageElementChanged = null;
        
        // Add to in-memory key image list if needed - otherwise just update the PS
        if( PreferenceManager.getInstance().getPreferenceAsBoolean("addAnnotatedImagesAsKeyImages", false)) 
        {
            String hashKey = ImageFrameIPS.toImageFrameIpsKey(theImage.getSOPInstanceUID(), theImageFrame);
            if( !itsAnnotatedEntries.containsKey(hashKey) )
            {
                // nothing exists for the key hash
                if( itsLogger.isDebugEnabled() )
                	itsLogger.debug("addAnnotatedKeyImage - auto-gen adding key image: " + hashKey);

                // only add if there is one or more annotation
                if( annotationsForKeyImage == null || annotationsForKeyImage.length <= 0 )
                {
                    itsLogger.warn("addAnnotatedKeyImage - auto-gen no annotations for key image: " + hashKey);
                    return;
                }

                String aNewDescription = generateDescription( theImage, imageSet, theImageFrame );
                
                if( itsLogger.isDebugEnabled() )
                    itsLogger.debug("addAnnotatedKeyImage: " + hashKey);
                
                boolean aScKeyImage = StudyManager.isSecondaryCaptureKeyImageDescription(aNewDescription);
                aKeyImageElementChanged = new KeyImageFrameCollectionElementImpl(aScKeyImage, theImage, theImageFrame, theParentViewportSizes, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_DIRTY, aNewDescription, null, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
                aKeyImageElementChanged.setSequenceID(incrementMaxSequenceID());
                ((KeyImageFrameCollectionElementImpl)aKeyImageElementChanged).setInstanceNumber(incrementMaxInstanceID());
                // Registered before the annotations are copied, so any later call for this image
                // frame takes the update/remove branch.
                itsAnnotatedEntries.put(hashKey, aKeyImageElementChanged);
                
                PresentationState presentationState = aKeyImageElementChanged.getPresentationState();
                // Propagate the annotations to the keyImage vector
                thePSObject.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, imageWindow);

        		// Adjust font sizes given the screen resolution
    			DICOMOverlay aOverlay = new DICOMOverlay(imageWindow);
    			boolean aLoadAnnotations = aOverlay.loadAnnotations(true, imageWindow.getImageModel().getOwner().getModality() );
    			aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );

    			// Only reset the SimpleDICOMOverlay if annotations were loaded
    			if( aLoadAnnotations)
	    			presentationState.setDICOMOverlay(new SimpleDICOMOverlay(aOverlay));	    	        

    			presentationState.clearIWOverlayIcons();

    			itsEntries.add(aKeyImageElementChanged);
    	        // auto layout by default
    	        if( isVisible() && 
    	        	PreferenceManager.getInstance().getPreferenceAsBoolean("autoLayoutKeyImageWindow", true))
    	        {
    	            notifyKeyImageChangeListeners( aKeyImageElementChanged.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
    	            
    	            // compute new layout
    	            SeriesLayout seriesLayout = computeAutoLayout(getNumKeyImages());
    	            
    	            // repopulate the window after adding the KI
    	            // tell the image manager to set the layout
    	            ( (SeriesKeyImageWindow) itsKeyImageParentStudyWindow.getSeriesWindowManager().getWindows()[0] )
    	                    .getImageWindowManager().setLayoutModel( 
    	                            new LayoutModel(seriesLayout.getRows(), seriesLayout.getColumns()) );
    	        	addImageWindow(imageWindow);
    	            // This early return skips the UPDATE event below, so listeners see only ADD
    	            // here. When the window isn't visible or auto layout is off, a new entry falls
    	            // through and reports UPDATE instead.
    	            return;
    	        }
            }
            else
            {
                KeyImageSetElement anExistingElement = itsAnnotatedEntries.get(hashKey);
                aKeyImageElementChanged = anExistingElement;
                
                // already exists in list - update annotations, or remove key image
                if( thePSObject.getKORemovalAnnotationCount() == 0)
                {
                    if( itsLogger.isDebugEnabled() )
                    	itsLogger.debug("addAnnotatedKeyImage - auto-gen no annotations, removing existing key image: " + hashKey);
                    
                	// only remove existing key image if there are no annotations
                    int anIndexInEntries = getKeyImageIndex(anExistingElement.getUuid());
                    // The element may already be gone from itsEntries; the tracking entry is
                    // dropped either way so the frame can be auto-added again.
                    if( anIndexInEntries >= 0 )
                        removeKeyImage(anIndexInEntries);
                    
                    // met a auto generated one, remove from tracking list because the annotations have been removed
                    itsAnnotatedEntries.remove(hashKey);
                }
                else
                {
	                if( itsLogger.isDebugEnabled() )
	                    itsLogger.debug("addAnnotatedKeyImage - auto-gen updating annotations for existing key image: " + hashKey);

	                // update annotations of an existing KI
	                PresentationState presentationState = anExistingElement.getPresentationState();
	                thePSObject.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, imageWindow);
	                
	                // Adjust font sizes given the image window width
	                DICOMOverlay aOverlay = new DICOMOverlay(imageWindow);
	                boolean aLoadAnnotations = aOverlay.loadAnnotations(true, imageWindow.getImageModel().getOwner().getModality());
	                // Fonts here are sized by the image window width, whereas a new entry is sized
	                // by the screen height.
	                aOverlay.adjustOverlayFontViewport(imageWindow.getWidth());
	
	                // Only reset the SimpleDICOMOverlay if there were annotations
	                if( aLoadAnnotations )
	                    presentationState.setDICOMOverlay(new SimpleDICOMOverlay(aOverlay));
	                
	                presentationState.clearIWOverlayIcons();
	                anExistingElement.markDirty();
	                anExistingElement.setModified(true);
                }
            }
            
            // only send changed events for modified Key Images
            notifyKeyImageChangeListeners( aKeyImageElementChanged.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.UPDATE );
            
            addImageWindow(imageWindow);
        }
    }

    /**
     * Registers a key image loaded from storage so later annotation edits on that frame update it
     * instead of creating a duplicate. Any entry already under the same key is replaced.
     */
    private synchronized void loadAnnotatedKeyImage(KeyImageFrameCollectionElementImpl theLoadedKeyImageCollectionElement, 
									   String theSOPInstanceUID, 
			   						   int theImageFrame)
    {
        String hashKey = ImageFrameIPS.toImageFrameIpsKey(theSOPInstanceUID, theImageFrame);
        itsAnnotatedEntries.put(hashKey, theLoadedKeyImageCollectionElement);
    }

    public synchronized void forceSaveOfKeyImageMontage()
    {
        saveKeyImages();
    }

    public synchronized void addKeyImage(ImageWindow theWindow, PresentationState thePresentationState, Rectangle theParentViewportSizes) 
    {
        ReadOnlyImageSet imageSet = theWindow.getOwner().getOwner().getImageSet();
        Image image = theWindow.getImageModel();
        int frameNumber = theWindow.getImageFrameNumber();
        String description = "@KeyImage@ MergePACS Generated Key Object Series";
        // A fixed description is passed, so generateDescription is not used. The secondary capture
        // check runs on this fixed string.
        KeyImageFrameCollectionElementImpl keyImageSetElement = addKeyImage( imageSet, image, frameNumber, theParentViewportSizes, null, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_NONE, null, description);
        
        PresentationState presentationState = keyImageSetElement.getPresentationState();
        if (thePresentationState != null ) 
        {
        	thePresentationState.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theWindow);
        	// Synchronized intelligent zoom becomes plain intelligent mode for the key image
        	if( presentationState.getPresentationMode() == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM)
        	{
        	    presentationState.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);
        	}
        }
        
		// Adjust font sizes given the screen resolution
		DICOMOverlay aOverlay = new DICOMOverlay(theWindow);
		// The overlay is built after copyTo. It replaces the copied overlay only when non-null.
		// Overlay icons are cleared after that.
		SimpleDICOMOverlay aSimpleDICOMOverlay = aOverlay.getSimpleDCICOMOverlays(true, theWindow.getImageModel().getOwner().getModality(), null );
		aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );
		if( aSimpleDICOMOverlay != null )
			presentationState.setDICOMOverlay( aSimpleDICOMOverlay );		
		// After populating the SimpleDICOM in the presentation state
		presentationState.clearIWOverlayIcons();
		notifyKeyImageChangeListeners( keyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
		
		// Log event for key image set for reporting
		logKeyImageSetEvent(theWindow.getImageModel().getSOPInstanceUID());
        addImageWindow(theWindow);
    }

    /**
     * A null or empty description falls back to a generated one. Sequence and instance numbers
     * come from counters incremented on every add.
     */
    private synchronized KeyImageFrameCollectionElementImpl addKeyImage(ReadOnlyImageSet imageSet, Image image, int frameNumber, Rectangle parentViewportSize, Integer databaseId, Integer databaseSequence, String uuid, Integer autogenFlag, String description, String theSeriesDescription)
    {
        String newDescription = StringUtils.isNullOrEmpty(description) ? generateDescription(image, imageSet, frameNumber) : description;

        boolean scKeyImage = StudyManager.isSecondaryCaptureKeyImageDescription(newDescription);
        KeyImageFrameCollectionElementImpl keyImageSetElement = new KeyImageFrameCollectionElementImpl(scKeyImage, image, frameNumber, parentViewportSize, databaseId, uuid, autogenFlag, newDescription, theSeriesDescription, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        keyImageSetElement.setSequenceID(incrementMaxSequenceID());
        keyImageSetElement.setInstanceNumber(incrementMaxInstanceID());
        itsEntries.add(keyImageSetElement);
        return keyImageSetElement;
    }

    /**
     * Returns false and adds nothing when the dialog is cancelled. The dialog is always shown on
     * the first call because the flag starts true. Once the user turns it off, the last
     * descriptions entered are reused silently.
     */
    public synchronized boolean addKeyImageWithDescription( ImageWindow theWindow, PresentationState thePresentationState, Rectangle theParentViewportSizes )
    {
        Series series = theWindow.getImageModel().getOwner();
        ImageViewerContainer aViewFrame = theWindow.getImageViewerContainer();

		String aSeriesDescription = series.getSeriesDescription();
		String anImageDescription = null;
		if( !itsShowAddKeyImageDescriptionDlg )
		{
			aSeriesDescription = itsLastKeyImageSeriesDescription;
			anImageDescription = itsLastKeyImageDescription;
		}

		if( itsShowAddKeyImageDescriptionDlg )
		{
			KeyImageDescriptionDataModel aNewDescription = KeyImageDescriptionDialog.showKeyImageDescDialog(aViewFrame.getCurrentFrame(), anImageDescription, aSeriesDescription, true );
			if( aNewDescription == null )
				return false;
		
			aSeriesDescription = aNewDescription.getSeriesDescription();
			anImageDescription = aNewDescription.getImageDescription();
			
			itsLastKeyImageSeriesDescription = aSeriesDescription;
			itsLastKeyImageDescription = anImageDescription;
			itsShowAddKeyImageDescriptionDlg = aNewDescription.getCurrentDlgDisplayOption();
		}

        // Unlike addKeyImage, the secondary capture flag is always false here, and a synchronized
        // intelligent zoom mode is copied as is.
        KeyImageFrameCollectionElementImpl aNewElement = new KeyImageFrameCollectionElementImpl(false, theWindow.getImageModel(), theWindow.getImageFrameNumber(), theParentViewportSizes, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_NONE, anImageDescription, aSeriesDescription, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        aNewElement.setSequenceID(incrementMaxSequenceID());
        aNewElement.setInstanceNumber(incrementMaxInstanceID());
        itsEntries.add(aNewElement);

        PresentationState presentationState = aNewElement.getPresentationState();
        if (thePresentationState != null )
        {
            thePresentationState.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theWindow);
        }
        
		// Adjust font sizes given the screen resolution
		DICOMOverlay aOverlay = new DICOMOverlay(theWindow);
		SimpleDICOMOverlay aSimpleDICOMOverlay = aOverlay.getSimpleDCICOMOverlays(true, theWindow.getImageModel().getOwner().getModality(), null );
		aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );
		if( aSimpleDICOMOverlay != null )
			presentationState.setDICOMOverlay( aSimpleDICOMOverlay );		
		// After populating the SimpleDICOM in the presentation state
		presentationState.clearIWOverlayIcons();
		notifyKeyImageChangeListeners( aNewElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
		
		// Log event for key image set for reporting
		logKeyImageSetEvent(theWindow.getImageModel().getSOPInstanceUID());

        addImageWindow(theWindow);

        return true;
    }

    /**
     * Keyed by SOP instance UID only, so adding another frame of the same image replaces the
     * stored window. Callers hold this object's lock first and the map lock second; keep that
     * order to avoid deadlock.
     */
    private void addImageWindow( ImageWindow theImageWindow )
    {
        synchronized(itsImageWindows)
        {
            itsImageWindows.put( theImageWindow.getImageModel().getSOPInstanceUID(), theImageWindow );
        }
    }

    public synchronized ImageWindow getImageWindow( String theKey )
    {
        synchronized(itsImageWindows)
        {
            return itsImageWindows.get(theKey);
        }
    }

    public synchronized void removeImageWindow( String theKey )
    {
        synchronized(itsImageWindows)
        {
        	itsImageWindows.remove(theKey);
        }
    }

    /**
     * Builds a readable label from the image set position. For example, set number "4", subset 2,
     * series "AX T1" and frame index 6 give "S4.2 AX T1 Image 7". '^' in the set number becomes a
     * space. A null set number leaves a leading space, and a null image set gives just " " plus
     * the series description, or "".
     */
    private String generateDescription( Image theImage, ReadOnlyImageSet theImageSet, int theImageFrame)
    {
        String tmpString = "";
        Series series = theImage.getOwner();

        StringBuilder aStringBuilder = new StringBuilder();
        // The MG test uses the modalities of the image's study, not of the series.
        if( MammoUtils.isModalityMG( theImage.getOwner().getOwner().getSeriesModalities() ) )
        {
        	try
        	{
		        // The view code array is read at indexes 0 and 1. Any failure in this block,
		        // including a null image set, is caught, and "MG Key Image" is appended after
		        // whatever text was already built.
		        String [] viewCodeACRBI_RADSEquivalents = theImage.getViewCodeACRBI_RADSEquivalents();
		        
		        if( viewCodeACRBI_RADSEquivalents[0] != null )
		        	aStringBuilder.append(viewCodeACRBI_RADSEquivalents[0]).append(" ");
		        if( viewCodeACRBI_RADSEquivalents[1] != null )
		        	aStringBuilder.append(viewCodeACRBI_RADSEquivalents[1]).append(" ");
		        
		        aStringBuilder.append(theImage.getLaterality(theImageFrame)).append(" ");
		
		        // MG key images it can be MLO/CC view number, not key image number
		        if( theImageSet.getImageFrameCount() > 1 )
		        {
		        	aStringBuilder.append("Image").append(" ").append(theImageSet.getImageFrameIndex(theImage, theImageFrame) +1);		        
		        }
        	}
        	catch( Throwable t )
        	{
        		itsLogger.warn("unknown exception", t );
        		// DICOM validation errors may prevent you from getting a description - don't trip up on it though
        		aStringBuilder.append("MG Key Image");
        	}
        }
        else
        {
        	if( theImageSet != null )
        	{
	        	int aSubsetNumber = theImageSet.getImageSubsetNumber();
	        	
	        	if( theImageSet.getImageSetNumber() != null )
	        	{
	        		if( aSubsetNumber > 0 )
	        			tmpString = "S" + theImageSet.getImageSetNumber().replace('^', ' ').trim() + "." + theImageSet.getImageSubsetNumber();
	        		else
	        			tmpString = "S" + theImageSet.getImageSetNumber().replace('^', ' ').trim();
	        	}
	        	
	        	aStringBuilder.append(tmpString);
	        	
	        	if( series.getSeriesDescription() != null)
	        		aStringBuilder.append(" ").append(series.getSeriesDescription());
	        
	        	aStringBuilder.append(" ").append("Image").append(" ").append(theImageSet.getImageFrameIndex( theImage, theImageFrame ) +1 );
        	}
        	else
        	{
	        	if( series.getSeriesDescription() != null)
	        		aStringBuilder.append(" ").append(series.getSeriesDescription());        		
        	}
        }

        return( aStringBuilder.toString() );
    }

    /**
     * Builds an element for a secondary capture key image at frame 0. It is not added to
     * itsEntries here. The key image description goes in the series description position, and the
     * image description is null.
     */
    private KeyImageSetElement createSecondaryCaptureKeyImage(SecondaryCaptureKeyImagePresentationInfo element, Image image)
    {
        int[] size = new int[2];
        image.getDimensions(size);

        // Defaults to 512x512 unless both image dimensions are positive. For example, a 1024x768
        // image gives a 1024x768 viewport.
        Rectangle parentViewportSizes = new Rectangle(512,512);
        if( size[0] > 0 && size[1] > 0 )
        	parentViewportSizes.setSize(size[0], size[1]);

        KeyImageFrameCollectionElementImpl aNewElement = new KeyImageFrameCollectionElementImpl(element.isSecondaryCapture(), image, 0, parentViewportSizes, null, element.getUuid(), AUTOGEN_FLAG_NONE, null, element.getKeyImageDescription(), SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        aNewElement.setSequenceID(incrementMaxSequenceID());
        aNewElement.setInstanceNumber(incrementMaxInstanceID());

        PresentationState presentationState = aNewElement.getPresentationState();
        // initialize the presentation state if we've never loaded
        if( !presentationState.isInitialized())
        {
            presentationState.setDisplayArea(parentViewportSizes);
            presentationState.setPresentationMode(PresentationState.PresentationMode.SCALE_TO_FIT);
        }

        if( itsLogger.isInfoEnabled() )
            itsLogger.info("3. Loaded image " + image.getServerIndependentSOPInstanceUID());

        return aNewElement;
    }

}
