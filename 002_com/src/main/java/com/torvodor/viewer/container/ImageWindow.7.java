package com.torvodor.viewer.container;
import com.torvodor.decompression.Renderable;
import com.torvodor.imageprocessor.BodyPartRegion;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.imageprocessor.QuadrantViewHandler;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.Binocular;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.HotLight;
import com.torvodor.renderer.presentation.IPSAttribute;
import com.torvodor.renderer.presentation.IPSAttributeChangeListener;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.MaskROI;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ThreeDCursorIcon;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import java.awt.Rectangle;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ImageWindow extends DragAndDropWindow
    implements IPSOverlayInterface
{
	private static final Logger m_logger = Logger.getLogger(ImageWindow.class);
   		
    // Model
    private Series m_series;
    private Image m_image;

    private ImageFrame m_imageFrame;
    private PresentationState m_psObject;
    private ImageWindowManager m_owner;           // window container

    private ImageWindowOverlay m_imageWindowOverlay;

    // To avoid showing the same window level error message more than once.
	// If set to true, it indicates that the error message has been
	// displayed.
	private boolean itsWindowLevelErrorMessageDisplayed = false;
	
    private ThreeDCursorIcon itsThreeDCursorIcon; 

    private MagnifyGlass itsMagnifyGlass;
    private Binocular itsBinocular;
    
    private ThreeDCursorAnnotationChangeListener its3DCursorChangeListener =
        new ThreeDCursorAnnotationChangeListener();

    // If set to true, indicates that the actual canvas repaint needs to be performed.
    private boolean itsRepaintCanvas = true;
	

	public void updateCADMarkings()
	{
    	// Markings are only applied for modalities with MG workflow support, and only when the
    	// image carries CAD markings and findings.
    	if (m_psObject == null ||
            getImageModel() == null ||
            getImageModel().getOwner() == null ||
            (!MammoUtils.isMGWorkflowSupported(getImageModel().getOwner().getModality())) ||
            getImageModel().getCADMarkingsAndFindings() == null)
        {
            return;
        }
        else
        {
            // Notification is off while markings and findings are rewritten, so the individual
            // updates don't each raise presentation state events; it is switched back on once the
            // summary font is adjusted.
            m_psObject.setEventNotificationRequired(false);
            CADMarkingsUtility.updateMarkingsAndFindings(m_psObject, getImageModel());
            CADMarkingSummary aCADMarkingSummary = (CADMarkingSummary)m_psObject.getCADMarkingSummary(this);
            if ( aCADMarkingSummary != null )
            {
                    // The summary overlay font is sized from the current screen height, so it has
                    // to be redone whenever the markings are rebuilt.
                    int screenHeight = getCurrentScreenHeight();
            	    aCADMarkingSummary.adjustOverlayFontViewport(screenHeight);
            }
            m_psObject.setEventNotificationRequired(true, false);
        }
        return;
      
	}

    /**
     * Get the min and max window levels for this image window.
     * 
     */
    @Override
    public int[] getMinMaxWindowLevel()
    {
     	try
		{
	        // The renderer fills this four-element array; the method returns null if there is no
	        // renderer, if the renderer reports failure, or if anything throws.
	        int[] WindowLevelRange = new int[4];
	        
			AMBufferRenderer aBufferRenderer = getRenderer();
			if (aBufferRenderer == null)
					return null;
						
			boolean minMaxWindowLevel = aBufferRenderer.getMinMaxWindowLevel(
																													WindowLevelRange);
			if (!minMaxWindowLevel)
				return null;
           
	        return WindowLevelRange; 
		}
		catch (RendererFatalException anException)
		{
			m_logger.fatal("getMinMaxWindowLevel : Caught Renderer Fatal Exception", anException);
		    // Fatal renderer errors are passed on to the native renderer's handler as well as
		    // being logged; plain renderer errors are only logged.
		    TorvodorNativeRenderer.handleFatalException(anException);
			return null;
		}
		catch (RendererException anException)
		{
			m_logger.error("getMinMaxWindowLevel : Caught Renderer Exception", anException);
			return null;
		}
		catch (Exception anException)
		{
			m_logger.warn("Error in getting the window level values ", anException);
			// The dialog is shown at most once per window, however often the lookup fails; later
			// failures are only logged.
			if (!itsWindowLevelErrorMessageDisplayed)
			{
					m_logger.error("Unable to obtain window/level for this image.\nPlease contact your PACS Administrator to obtain log files for TORVODOR.");
					itsWindowLevelErrorMessageDisplayed = true;
	    		SynthDialog.showMessageDialogInEventThread("Unable to obtain window/level for this image.\nPlease contact your PACS Administrator",
							"Image Rendering Exception",
							0);				
			}
			return null;
		}
    }
	

    private int     itsCurrentQuarant = 0;
    private int     itsQuarantCountX =  0;
    private int     itsSyncQuarantCountX = 0;
    private int     itsQuarantCountY =  0;
    private int     itsSyncQuarantCountY = 0;
    private int     itsCurrentSyncQuarant = 0;

	private RenderingPerformanceDataCollector.PerformanceCounter itsUpdatedMethodCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsSetPsCounter;

    /**
     * Computes intelligent zoom factor
     * @return returns the Factor to be applied for intelligent zooming.
     */
    public float getIntelligentZoomFactor()
    {
        // Intelligent zoom is used only after tissue region detection succeeded; otherwise the
        // plain fit-to-screen factor is returned.
        if ( getImageModel().isTissueRegionDetectionSucceded() )
            return IntelligentZoomHandler.getIntelligentZoomFactor(this);
        else
            return getFitToScreenZoomFactor();
    }

    /**
     * Returns number of the current quadrant at screen
     * 
     * @return number of the current quadrant at screen
     */
    public int getCurrentQuadrant()
    {
        return itsCurrentQuarant;
    }

    public void setCurrentQuadrant(int newQuadrant)
    {
        itsCurrentQuarant = newQuadrant;
    }

    /**
     * Returns number of the current sync quadrant at screen
     * 
     * @return number of the current sync quadrant at screen
     */
    public int getCurrentSyncQuadrant()
    {
        return itsCurrentSyncQuarant;
    }

    public void setCurrentSyncQuadrant(int newSyncQuadrant)
    {
       itsCurrentSyncQuarant = newSyncQuadrant;
    }    

    /**
     * Evaluates optimal number of quadrants dynamic for using in quadrant view mode
     */
    public void findQuadrants()
    {
        QuadrantViewHandler.findOptimalQuadrantCount(this);
    }

    /**
     * Returns the sync quadrant count
     * @return The total number of sync quadrants used to cover an area of image view.
     */
     
    public int getSyncQuadrantCount()
    {
        // A product of the X and Y counts, so it is 0 until both sync counts have been set.
        return itsSyncQuarantCountX*itsSyncQuarantCountY;
    }

    /**
     * Returns the quadrant count
     * @return The total number of quadrants used to cover an area of image view.
     */
    public int getQuadrantCount()
    {
        // A product of the X and Y counts, so it is 0 until both counts have been set, for example
        // by findQuadrants.
        return itsQuarantCountX*itsQuarantCountY;
    }
    
    /**
     * Returns the Quadrant count on x-axis.
     * @return The number of Quadrants on x-axis.
     */
    public int getQuadrantCountX()
    {
        return itsQuarantCountX;        
    }
 
    /**
     * Returns the Quadrant count on y-axis.
     * @return The number of Quadrants on y-axis.
     */
    public int getQuadrantCountY()
    {
        return itsQuarantCountY;        
    }    
    
    public void setQuadrantCountX(int quadrantCountX)
    {
        itsQuarantCountX = quadrantCountX;        
    }

    public void setQuadrantCountY(int quadrantCountY)
    {
        itsQuarantCountY = quadrantCountY;        
    }

    public int getSyncQuadrantCountX()
    {
        return itsSyncQuarantCountX;
    }
    
    public int getSyncQuadrantCountY()
    {
        return itsSyncQuarantCountY;
    }

    public void setSyncQuadrantCountX(int theSyncQuadrantCountX)
    {
        itsSyncQuarantCountX = theSyncQuadrantCountX;
    }
    
    public void setSyncQuadrantCountY(int theSyncQuadrantCountY)
    {
        itsSyncQuarantCountY = theSyncQuadrantCountY;
    }

    /**
     * Method to verify if passed PS is a Keyobject Basic Ps
     *
     * @param theImageFrame the ImageFrame
     *
     * @param thePSObject The presentaion state object
     */
	public boolean isICACompatibleKeyObject(ImageFrame theImageFrame, PresentationState thePSObject)
	{
		boolean aResult = false;
		if (theImageFrame != null)
		{
			Renderable aRenderable = theImageFrame.getRenderable();
			if (aRenderable != null)
			{
				Renderable.PhotometricInterpretationType aPhotometricInterpretation = aRenderable.getPhotometricInterpretation();
				if (aPhotometricInterpretation == Renderable.PhotometricInterpretationType.RGB)
				{
					if (thePSObject instanceof GrayscalePresentationState)
					{
							// True only for an RGB renderable shown with a grayscale presentation
							// state whose presentation XML blob is non-empty; a null frame or
							// renderable gives false.
							aResult =
							!StringUtils.isNullOrEmpty((String)thePSObject.getPresentationXMLBlob() );
					}				
				}
			}
		}
		
		return aResult;
	}

   /**
    * This method returns the auto invert state.
    * 
    * @return boolean indicating the auto invert state
    */
    public boolean isAutoInvert()
    {
        if(!SwingUtilities.isEventDispatchThread())
        {
        	m_logger.warn("setAutoInvert: not in Swing/AWT Event Thread");
        }
        // Auto invert is reported only for grayscale states on MG-workflow modalities; all others
        // return false.
        if(m_psObject instanceof GrayscalePresentationState)
        {
            boolean isMG = MammoUtils.isMGWorkflowSupported(m_image.getOwner().getModality());
            if(isMG)
            {
                return ((GrayscalePresentationState)m_psObject).isAutoInvert();
            }
        }
        return false;
    }
	
    
    public void updateImageWindowOverlay()
    {
        if (m_imageWindowOverlay != null)
        {
            m_imageWindowOverlay.updatePSWithImageOverlays(m_psObject, this);
        }
    }
    
    /**
     * Returns the series of this image window.
     */
    public Series getSeries()
    {
        return m_series;        
    }
 
    /**
     * Set the canvas repaint flag.
     */
    private synchronized void setRepaintCanvas(boolean isRepaintCanvas)
    {
        // The flag is synchronized because it may be set and read from different threads.
        itsRepaintCanvas = isRepaintCanvas;
    }

	/**
     * Get the canvas repaint flag.
     */
    public synchronized boolean isRepaintCanvas()
    {
       return itsRepaintCanvas;
    }



    @Override
    public ThreeDCursorIcon getThreeDCursor() 
    {
        return itsThreeDCursorIcon;
    }


    public void setThreeDCursor(ThreeDCursorIcon theThreeDCursor) 
    {
        // The listener is taken off the old cursor before it is replaced, so a discarded cursor
        // can no longer trigger redraws of this window.
        if (itsThreeDCursorIcon != null)
            itsThreeDCursorIcon.removeAnnotationAttributeChangeListener(its3DCursorChangeListener); 
        itsThreeDCursorIcon = theThreeDCursor;
        if (itsThreeDCursorIcon != null)
            itsThreeDCursorIcon.addAnnotationAttributeChangeListener(its3DCursorChangeListener); 


    	// A redraw is requested even when the cursor is cleared, so the removed cursor disappears
    	// from the view.
    	presentationStateChanged(m_psObject, true,"Annotation");
    }


    public void removeThreeDCursor() 
    {
        setThreeDCursor(null);
    }
    
    private class ThreeDCursorAnnotationChangeListener implements AnnotationAttributeEventListener
    {
        @Override
        public void annotationAttributeChanged(Annotation theSrcAnnotation,
                                               String theActionName) 
        {
            // Cursor changes made while an image is loading do not trigger a redraw.
            if (! isImageLoadInProgress())
                presentationStateChanged(m_psObject, true, "ThreeDCursor");
        }
    }
    
        
    private RenderingPerformanceDataCollector   itsDataCollector = null;
    private IDPerformanceDataCollector          itsIDPerformanceDataCollector;
    
    private void initDataCollectors()
    {
        itsUpdatedMethodCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsSetPsCounter         = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsDataCollector        = new RenderingPerformanceDataCollector();
        itsIDPerformanceDataCollector = new IDPerformanceDataCollector();
    }

    /**
     * Timer calls are synchronized and do nothing until initDataCollectors has run.
     */
    private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter, String theMethodName)
    {
        if (itsDataCollector != null)
            itsDataCollector.stoptTimer(theCounter, theMethodName);
    }

    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter)
    {
        if (itsDataCollector != null)
            itsDataCollector.startTimer(theCounter);
    }

    public String getPerformanceInfo()
    {
        StringBuffer anInfoAsHTML = new StringBuffer();
        // If the rendering collector is missing, the output holds only the image loading section,
        // or is empty when both collectors are missing.
        if (itsDataCollector != null)
            anInfoAsHTML = new StringBuffer(itsDataCollector.getInfoAsHTML("ImageWindow(Class)"));
        if (itsIDPerformanceDataCollector != null)
            anInfoAsHTML.append(itsIDPerformanceDataCollector.getInfoAsHTML("ImageLoading"));

        return anInfoAsHTML.toString();
    }

    public void clearPerformanceLog()
    {
        if (itsDataCollector != null)
            itsDataCollector.clearPerformanceLog();
        if (itsIDPerformanceDataCollector != null)
            itsIDPerformanceDataCollector.clearPerformanceLog();
    }

    @Override
    public MagnifyGlass getMagnifyGlass()
    {
        return itsMagnifyGlass;
    }
    
    private class IPSAttributeListener implements IPSAttributeChangeListener 
    {

        @Override
        public void ipsAttributeChanged(IPSAttribute theSourceObject) 
        {
            // Magnifier, binocular and hotlight changes share this listener; they are ignored
            // while an image is loading and otherwise are tagged with the attribute's own event
            // tag.
            if (! isImageLoadInProgress())
                presentationStateChanged(m_psObject, true,
                                         theSourceObject.getEventTag());
        }
    };
    
    private IPSAttributeListener itsIPSListener = new IPSAttributeListener();

    private HotLight itsHotlight;
    
    public void setMagnifyGlass(MagnifyGlass theMagnifyGlass)
    {
        if (itsMagnifyGlass != null)
            itsMagnifyGlass.removeIPSAttributeChangeListener(itsIPSListener);
        itsMagnifyGlass = theMagnifyGlass; 
        // Once a magnifier is attached, its own attribute events drive redraws; an explicit redraw
        // is needed only when it is removed.
        if (itsMagnifyGlass != null)
            itsMagnifyGlass.addIPSAttributeChangeListener(itsIPSListener);
        else
        	presentationStateChanged(m_psObject, true, "Magnifier");
    }
    
    @Override
    public Binocular getBinocular()
    {
        return itsBinocular;
    }

    
    public void setBinocular(Binocular theBinocular)
    {
        if (itsBinocular != null)
            itsBinocular.removeIPSAttributeChangeListener(itsIPSListener);
        itsBinocular = theBinocular; 
        // Same pattern as the magnifier: attaching relies on the listener, removing forces a
        // redraw.
        if (itsBinocular != null)
            itsBinocular.addIPSAttributeChangeListener(itsIPSListener);
        else
            presentationStateChanged(m_psObject, true, "Binocular");
    }

    @Override
    public HotLight getHotlight()
    {
        return itsHotlight;
    }
    
    public void setHotlight(HotLight theHotlight)
    {
        if (itsHotlight != null)
            itsHotlight.removeIPSAttributeChangeListener(itsIPSListener);
        itsHotlight = theHotlight; 
        // Same pattern as the magnifier: attaching relies on the listener, removing forces a
        // redraw.
        if (itsHotlight != null)
            itsHotlight.addIPSAttributeChangeListener(itsIPSListener);
        else
            presentationStateChanged(m_psObject, true, "Hotlight");
    }
    
    /**
     * @return the binocular or hotlight depending on action.
     */
    public MaskROI getActiveMask(String theAction)
    {
        // theAction must not be null; any action other than these two returns null.
        if(theAction.equals("Binocular"))
            return itsBinocular;
        if(theAction.equals("Hotlight"))
            return itsHotlight;
    
        return null;
    }
    
    /**
     * Method to show or hide the "User has selected the image as a Key Image".
     */
    public void updateKeyImageIcon()
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateKeyImageIcon(this, m_psObject);
    }

    /**
     * Method to show or hide "The user has selected the image"
     */
    public void updateSelectedImageIcon()
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateSelectedImageIcon(this, m_psObject);
    }
    
    /**
     * Method to show or hide if the overlay displays the DFOV or SFOV
     * @param displayFOV true if DFOV
     *                   false if SFOV
     */
    public void updateDFOVImageIcon(boolean displayFOV )
    {
        if (m_imageWindowOverlay != null && m_psObject != null)
            m_imageWindowOverlay.updateDFOVImageIcon(this, m_psObject, displayFOV );
    }
    

    /**
     * This function will regenerate the default window level for the image,
     * as the best system generated window level obtained from the renderer.
     * User changes of the window level are reset by this method.
     */
    private void setSystemGeneratedDefaultWL()
    {
        int[] aWLValues = new int[2];
        try
        {
            AMBufferRenderer aRenderer = getRenderer();
            if( aRenderer != null )
            {
                // As we are getting the best system generated window level,
                // restart from the clean state
                if( m_psObject != null && m_psObject.isInitialized() )
                {
                    m_psObject.setUserChangedWindowLevel(false);
                    aRenderer.setPresentationState(m_psObject, this);
                }

                aRenderer.getBestSystemGeneratedWindowLevel(aWLValues);
                PresentationState aPS = getPresentationState();
                if (aPS != null)
                    aPS.setWindowLevel(aWLValues[0], aWLValues[1]);
            }
        }
        catch (Exception anException)
        {
        	// On failure the previous window level stays in the presentation state.
        	m_logger.warn("Failed to update the window level values ", anException);
        }
    }

    /**
     * This function will regenerate the auto generated window level
     * for the image, as obtained from the renderer, and apply it to the
     * presentation state.
     */
    public void setAutoGeneratedWL()
    {
        int[] aWLValues = new int[2];
        try
        {
            AMBufferRenderer aRenderer = getRenderer();
            if ( aRenderer != null )
            {
                // Unlike the system default, this keeps the user-changed flag and the renderer
                // state as they are before asking for the auto level.
                aRenderer.getAutoGeneratedWindowLevel(aWLValues);
                PresentationState aPS = getPresentationState();
                if (aPS != null)
                    aPS.setWindowLevel(aWLValues[0], aWLValues[1]);
            }
        }
        catch (Exception anException)
        {
        	m_logger.warn("Failed to update the window level values ", anException);
        }
    }
    
    /**
     * This method updates the current image quadrant region at the tissue on the thumbnail view of the active series
     * with the dimensions of the passed quadrant region. The Quadrant Region is relative with the image dimensions which can be
     * smaller than that of the thumbnail size as the image area can be non-squarish.
     * @param theQuadrantRegion A rectangle representing the region which ideally should be displayed at the center of the thumbnail
     */
    public void updateThumbnailQuadrantRegion(Rectangle theQuadrantRegion)
    {
    	if ( theQuadrantRegion == null ){
    		return;
    	}
    	
        AbstractSeriesWindow aSeriesWindow = getSeriesWindow();

        // If series window is not open
        if (aSeriesWindow == null) return;

        // Obtain StudyManager and ImageSet
        StudyManager aStudyManager = null;
        ThumbnailManager aThumbnailManager = null;
        ReadOnlyImageSet anImageSet = null;
        Image anImageModel = null;
        ImageFrame anImageFrame = m_imageFrame;
        Renderable aRenderable = null;

        aStudyManager = aSeriesWindow.getStudyManager();
        if (aSeriesWindow instanceof Series2DWindow )
            anImageSet = ((Series2DWindow)aSeriesWindow).getImageSetGlobal();
        else
            anImageSet = aSeriesWindow.getImageSet();

        anImageModel = getImageModel();
        // When this window holds no frame, frame 0 of the image model stands in, so the scale uses
        // that frame's rows and columns.
        if(anImageFrame == null && anImageModel != null)
        {
        	anImageFrame = anImageModel.getImageFrame(0);
        }
        if(anImageFrame != null)
        {
        	aRenderable = anImageFrame.getRenderable();
        }
        
        if(aStudyManager != null)
        {
        		aThumbnailManager = aStudyManager.getThumbnailManager();
        }
        // Nothing is sent to the thumbnail manager unless the image set, renderable and thumbnail
        // manager were all found; in that case the rectangle stays unscaled.
        if(anImageSet != null && aRenderable != null && aThumbnailManager != null)
        {        	
        	final float aThumbnailSize = 192.0F;
    		// The region is scaled into a thumbnail taken as 192 pixels square, using the smaller
    		// of the two axis factors so the whole image fits. For a 2400x3000 image, the X factor
    		// is 0.08 and the Y factor is 0.064, so the zoom is 0.064.
    		final float aXFactor = aThumbnailSize/aRenderable.getColumns();
    		final float aYFactor = aThumbnailSize/aRenderable.getRows();
    		/* Default Scaling of image when it was added into a cache */
    		double aZoomFactor =  aXFactor <= aYFactor ? aXFactor : aYFactor;

    		//With Squarish Thumbnail image the image can have blank spaces (boundaries) at top/bottom or 
    		//left/right. We need to calculate these boundaries.
    		double aXShift = (aThumbnailSize - aRenderable.getColumns() * aZoomFactor)/2 + 0.5;
    		double aYShift = (aThumbnailSize - aRenderable.getRows() * aZoomFactor)/2 + 0.5;
    		
    		// Scale the quadrant region according to the zoom factor applied to the thumbnail image
    		theQuadrantRegion.x = (int) (theQuadrantRegion.x * aZoomFactor + aXShift);
    		theQuadrantRegion.y = (int) (theQuadrantRegion.y * aZoomFactor + aYShift);
    		theQuadrantRegion.width = (int) (theQuadrantRegion.width * aZoomFactor);
    		theQuadrantRegion.height = (int) (theQuadrantRegion.height * aZoomFactor);

    		//We need to laterality flip the quadrant region position if the PS orientation has flip.
    		//left laterality becomes right and vice versa.
			// note: right laterality will have the 0 as its x position
    		if(!StudyUtils.isDBTStudy(anImageModel) 
					&& !BTOUtilities.hasNonStandardMammoOrientation(anImageModel, anImageFrame.getFrameNumber()) )
    		{
    			Orientation anOrientation = m_psObject.getOrientation();
    			if(anOrientation != null && anOrientation.isFlip())
    			{
    				String aLaterality = anImageModel.getLaterality(anImageFrame.getFrameNumber());
    				if("L".equals(aLaterality) || "B".equals(aLaterality))
    				{
    					// note: left laterality should have the quadrant region position at right side.
    					// so deducting the total image width
    					theQuadrantRegion.x = Math.abs((int)(aThumbnailSize) - theQuadrantRegion.x - theQuadrantRegion.width);
    				} else if ("R".equals(aLaterality))
    				{
    					// note: right laterality should have the quadrant region position at left
    					//  deducting the width of the quadrant region from the total image width
    					theQuadrantRegion.x = Math.abs(theQuadrantRegion.x - (int)(aThumbnailSize) + theQuadrantRegion.width);
    				}
    			}
    		}
    		aThumbnailManager.updateThumbnailQuadrantRegion(anImageSet, theQuadrantRegion);
        }
    } 

    /**
     * This function verifies if the current image window and the image is valid to be rendered in MG Mode
     */
    public boolean isValidForIZandQV()
    {
        if(m_image == null)
            return false;
        String aModality = null;
        
        Series aSeries = m_image.getOwner();
        if(aSeries != null)
            aModality = aSeries.getModality();
        if(!MammoUtils.isMGWorkflowSupported(aModality))
            return false;
        boolean aResult = true;
        if (m_psObject != null && m_image.getBodyPartRegionBounds() != null)
        {
            // QV/IZ is refused whenever the owning manager shows more than one window.
            if( m_owner != null && m_owner.getWindows().length > 1 )
            {
                aResult = false;
            }
            
            // QV/IZ is not supported for rotated standard mammo images
            Orientation anOrientation = m_psObject.getOrientation();
            // Without a current frame, frame 0 is used for the orientation check.
            int aFrameNumber = (m_imageFrame == null) ? 0 : m_imageFrame.getFrameNumber();
            if ( anOrientation != null && 
            	anOrientation.getRotation() != 0 && !m_image.isBreastTomoImage() &&
            	(!BTOUtilities.hasNonStandardMammoOrientation(m_image, aFrameNumber)) )
            {
            	aResult = false;
            }
        }
        else
            aResult = false;
        
        return aResult;
    }


    /**
     * Gets the torvodor specific breast region cordinates from the DDO and loads into the 
     * ReferencedImageSequence attribute of the image boostrap.
     * 
     * @param theImage The image for which the coordinates have to be read
     * 
     * @param theImageWidth The image width
     * 
     * @param theImageHeight The image height
     * 
     * @param theImageFrame The current frame to be processsed
     */
    private void readBodyPartRegionCoordinatesFromDDO(Image theImage,
                                                      int theImageWidth,
                                                      int theImageHeight,
                                                      ImageFrame theImageFrame)
    {
        try
        {
            // Region bounds are computed once per image; later calls return at once.
            if( theImage.isBodyPartRegionLoaded() )
            {
                // Already processed the bountry info
                return;
            }
            
            
            // If it is breast tomo images, then we will always detect the region information
            // in the client side.
            
            // If it is the valid mammo image, then we will read the coordinates from 
            // the tag
            if( ! theImage.isBreastTomoImage() 
                    && theImage.isValidTORVODORMammoEdges() )
            {
                theImage.readBodyPartRegionCoordinatesFromDDO(theImageWidth, theImageHeight,
                                                              theImageFrame.getFrameNumber());
            }
            else
            {
                // detect the image region and store the data in the image bootstrap
                detectBodyPartRegion(theImage, getRenderer(), theImageFrame);
            }
        }
        catch (Exception anException)
        {
        	// Any failure is logged and leaves the region unloaded, so a later call will try
        	// again.
        	m_logger.error(anException.getMessage(), anException);
        }
    }
    
    /**
     * Detects the body part region if the information is not available in
     * Dicom file and loads into the ReferencedImageSequence attribute of the image model.
     * 
     * @param theImage The image for which the coordinates have to be read
     * 
     * @param theFrameNumber The current frame number to be processsed
     */
    private void detectBodyPartRegionAndPersistToFile(Image theImage, int theFrameNumber)
    {
        try
        {
            AMBufferRenderer aRenderer = getRenderer();
            String aRegionInfoFilePath = BodyPartRegion.getRegionInfoFilePath(getImageModel());
            // The file path is recorded on the PS before detection runs, so it is set even when
            // detection fails.
            m_psObject.setBodyPartRegionInfoFilePath(aRegionInfoFilePath);
            String aRegionBounds = aRenderer.detectBodyPartRegionAndPersistToFile(aRegionInfoFilePath);
            
            // if tissue region detection did not fail
            if( aRegionBounds != null )
            {
            	m_logger.info("Detected breast tissue region at the client side for the image #: "+getImageModel().getImageNumber());
                theImage.setBodyPartRegionBounds(aRegionBounds, theFrameNumber);
            }
            else
            {
                // if the tissue region detection failed then default to whole
                // image bounds by passing 0, 0 and image dimension
                // as parameters
                Renderable aRenderable = getImageFrameModel().getRenderable();
                if( aRenderable != null )
                {
                    theImage.setBodyPartRegionBounds(0, 0, 
                                                    aRenderable.getColumns(), 
                                                    aRenderable.getRows(),
                                                    theFrameNumber);
                }
            }
        }
        catch (RendererException anException)
        {
        	// Only renderer exceptions are caught here; any other exception reaches the caller.
        	m_logger.error(anException.getMessage(), anException);
        }
    }
   
}
