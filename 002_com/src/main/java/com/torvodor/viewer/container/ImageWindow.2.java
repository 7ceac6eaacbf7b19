package com.torvodor.viewer.container;
import com.torvodor.decompression.Renderable;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.render.RenderWindow;
import com.torvodor.viewer.util.SwingInvoker;
import java.util.HashMap;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Shows one frame of an image and keeps its presentation state, overlays and load requests in step
 * with the model it is given.
 */
public class ImageWindow extends DragAndDropWindow implements IPSOverlayInterface
{
	private static final Logger m_logger = Logger.getLogger(ImageWindow.class);


	
	private Study m_study; // keep a pointer to the model for this view
	private Series m_series; // keep a pointer to the model for this view
	private Image m_image; // keep a pointer to the model for this view
	private int m_imageFrameNumber; // which image frame this currently is
	/**
	 * Frame number of the outstanding load request; -1 after setImage.
	 */
	private int m_imageFrameNumberRequested;
	private ImageFrame m_imageFrame;
	private PresentationState m_psObject;
	private boolean m_psObjectDisposing = false;
	private ImageLoadComplete m_imageLoadComplete;
	private ImageFrameUpdatedHandler m_imageFrameUpdateHandler;

	/** This is the ImageLoadComplete listener provided by the client calling setImageModel. It will be notified when the image has finished
	 *  loading.
	 */	
	public interface ImageLoadComplete
	{
		void imageLoaded(Image anImage, ImageFrame anImageFrame);
	}
		
	private boolean m_loggedImageLoadError = false;
	private boolean m_imageLoadingInProgress;
	private AbstractSeriesWindow m_seriesWindow; // keep a pointer to the viewer for this view
	private ImageWindowManager m_owner;
	private RenderWindow m_renderWindow;


	/** Prevent double-prompting of the user to calibrate an uncalibrated image more than once.
	 * 
	 */
    private boolean m_userPromptedToCalibrateImage = false;
    private String itsRequestedImageFrameKey;
    /**
     * Request start times in System.nanoTime units, keyed by "SOP UID@frame"; created on first
     * use.
     */
    private HashMap<String, Long> itsImageFrameLoadRequestStartTimeHolder;
	
	public void changeRenderer(String engineType)
	{
		if (!SwingUtilities.isEventDispatchThread()) m_logger.warn("changeRenderer: not in Swing/AWT Event Thread");
	    m_logger.info("changeRenderer: Default Renderer changed to: " + engineType);
	    m_logger.info("changeRenderer: this change takes effect when you restrart the viewer");
	    swapRenderer(engineType);		
	}

	public ImageWindowManager getOwner()
	{
		return m_owner;
	}
	
	/** Search for the IPS associated with the current image.
	 */
	protected PresentationState getPresentationStateFromStudyIps()
	{
		PresentationState psObject = null;

		// Returns null unless both the image and the series window are set.
		if (m_image != null && m_seriesWindow != null)
        {
        	ImageFrame anImageFrame = m_image.getImageFrame(m_imageFrameNumber);
        	
        	String pi = null;
        	
        	// The photometric interpretation is read only from a renderable with a native pointer;
        	// otherwise null is passed on.
        	if (anImageFrame != null && 
        		anImageFrame.getRenderable() != null && 
        		anImageFrame.getRenderable().getNativePtr() != 0)
        	{
        		pi = anImageFrame.getRenderable().getPhotometricInterpretation().toString();
        	}
        	
        	String studyInstanceUid = m_image.getOwner().getOwner().getStudyInstanceUID();
        	StudyIPS studyIps = m_seriesWindow.getStudyIPS(studyInstanceUid);
        	String seriesInstanceUid = m_image.getOwner().getSeriesInstanceUID();
        	SeriesIPS seriesIps = studyIps.getSeriesIps(seriesInstanceUid);
        	String sopInstanceUid = m_image.getServerIndependentSOPInstanceUID();
        	ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps(sopInstanceUid, m_imageFrameNumber, pi);
        	psObject = imageFrameIps.getPresentationState();
        	// In a group, the frame's state takes the series-shared "user changed window/level"
        	// flag.
        	if (m_seriesWindow.isGrouped())
            {
                psObject.setUserChangedWindowLevel(seriesIps.getSharedPresentationState().isUserChangedWindowLevel());
            }
            
            // for a global stack, fall back to the study-wide window/level change state
            if (((Series2DWindow) m_seriesWindow).isGlobalStack() && !psObject.isUserChangedWindowLevel())
            {
            	psObject.setUserChangedWindowLevel(studyIps.getSharedPresentationState().isUserChangedWindowLevel());
            }
        }
        
		return psObject;
	}

	/**
	 * Marks no frame as requested (-1). Listener moves and overlay refreshes happen only when the
	 * presentation state object actually changes.
	 */
	protected void setImage(Image image, int frameNumber)
	{
		m_image = image;
		m_imageFrameNumberRequested = -1;
		m_imageFrameNumber = frameNumber;

		PresentationState psObject = m_image == null ? null : getPresentationStateFromStudyIps();
		if (psObject != m_psObject)
		{
			if (m_psObject != null)
			{
				// Removes the listener only if it is registered on the old state.
				if (m_psObject.hasIPSChangeListener(m_ipsChangeListener))
				{
					m_logger.debug(id(this) + " removing listener from " + id(m_psObject) + ".");
					m_psObject.removeIPSChangeListener(m_ipsChangeListener);
				}
			}
			m_psObject = psObject;
			m_psObjectDisposing = false;
			if (m_psObject != null)
			{
				setDICOM6000OverlayVisible(isDICOM6000OverlayVisible());
				// With optimized paging, DICOM overlay visibility and the window overlay update
				// are skipped here.
				if (!m_seriesWindow.getStudyManager().getWorkflowManager().getOptimizePaging())
				{
				setDICOMOverlayVisible(isDICOMOverlayVisible());
				updateImageWindowOverlay();
				}
				m_logger.debug(id(this) + " adding listener to " + id(m_psObject) + ".");
				m_psObject.addIPSChangeListener(m_ipsChangeListener);
				
				// The pending op is fetched and cleared in one call, so it runs once, on the first
				// new presentation state.
				WindowLevelImageOperation aPendingWindowLevelOp = getAndResetPendingWindowLevelOp();
				if (aPendingWindowLevelOp != null) 
				{
					aPendingWindowLevelOp.execute(this);
					
					// Reset the preset name since it has been overridden by this op.
					if (m_seriesWindow instanceof Series2DWindow) 
						((Series2DWindow) m_seriesWindow).setSelectedWindowLevelPresetName(null);
				}					
			}
		}
	}

	public boolean hasImageCalibrationBeenOffered()
	{
	    return m_userPromptedToCalibrateImage;
	}
	public void setImageCalibrationBeenOffered(boolean aState)
	{
	    m_userPromptedToCalibrateImage = aState;
	}

	
    public interface SetImageModelCompletedHandler
    {
        public void completed(Image theImage, ImageFrame theImageFrame);
    }
    
    private volatile boolean deferDisplayingOverlays = false;

	/**
	 * Always returns true. The work runs at once on the event thread, or is queued there
	 * otherwise. A null model clears the window instead of loading.
	 */
	public boolean setImageModel(final Image imageModel, final int frameNumber, ImageLoadComplete imageLoadComplete, final SetImageModelCompletedHandler theSetImageModelCompletedHandler)
	{	
		Runnable aRunnable = new Runnable()
		{
		    
			public void run()
			{
				// A call without a listener notifies with nulls first, before the busy check
				// below.
				if (imageLoadComplete == null) notifyImageLoadListener(null, null);
				
				synchronized(this)
                {
                    // A listener still set means an earlier load has not completed. The new
                    // request is then dropped, though the method still returns true.
                    if (m_imageLoadComplete != null) 
                    { 
                        m_logger.warn("setImageModel: shouldn't happen");
                        Thread.dumpStack();
                        return;
                    }
					m_imageLoadComplete = imageLoadComplete;					
					m_loggedImageLoadError = false;
					m_imageLoadingInProgress = true;
				}

				// Loading needs both a model and an owner chain three levels deep; anything less
				// takes the clearing branch.
				if (imageModel != null  && 
					    getOwner().getOwner() != null &&
					    getOwner().getOwner().getOwner() != null)
				{			    
				    if (m_imageFrameUpdateHandler != null)
				    { 
				        //Only unregister if we had loaded a multiframe previously
				        if(m_image != null && m_image.getNumberOfFrames() > 1)
				        {
				            unregisterListener(m_imageFrameUpdateHandler, m_image, m_imageFrameNumberRequested);
				        }
				        // The old handler is disposed so its completion handler is released before
				        // the new request starts.
				        m_imageFrameUpdateHandler.dispose();
				    }

				    //If the frame has been used to render at previous stages, but the sizes of the new image and
				    //the used frame do not match, free this image and start from scratch.
	                if (m_imageFrame != null && m_study != null)
	                {
	                    // Attempt to reuse the image frame but make sure it is of the same size
	                    // as the new image by looking at the renderable image size.
	                    Renderable aRenderable = m_imageFrame.getRenderable();
	                    boolean aLoadLosslessStudy = StudyManager.getLossless();
	
	                    boolean isLossLessAvailableForStudy = !StringUtils.isNullOrEmpty(m_study.getLosslessStatus());
	                    if (aRenderable != null)
	                    {
	                        int[] anImageDimension = new int[2];
	                        imageModel.getDimensions(anImageDimension);
	
	                        boolean anExistingRenderableIsLossy = aRenderable.isLossyImageCompression();
	                        // Prefer lossless: a lossy frame is dropped when lossless loading is
	                        // on and the study reports a lossless status.
	                        if ((aLoadLosslessStudy && anExistingRenderableIsLossy)&& isLossLessAvailableForStudy)
	                        {
	                            aRenderable = null;
	                        }
	                        else if (aRenderable.getColumns() != anImageDimension[0] ||
	                                 aRenderable.getRows() != anImageDimension[1])
	                        {
	                            // A frame is only reused when its columns and rows match the new
	                            // image. For example, a 512x512 frame is freed for a 1024x1024
	                            // image.
	                            aRenderable = null;
	                        }
	                    }                      
	                    // if no renderable, or if renderable is wrong size, then we have to get a new one
	                    if (aRenderable == null)
	                    {	                      						
	                        m_imageFrame.freeInstance();
	                        m_imageFrame = null;	                      
	                    }
	                }		
					
					m_imageFrameUpdateHandler = new ImageFrameUpdatedHandler(theSetImageModelCompletedHandler);
					// The key joins the SOP instance UID and the frame number; UID "1.2.3" with
					// frame 2 gives "1.2.3@2".
					itsRequestedImageFrameKey = imageModel.getSOPInstanceUID() + "@" + frameNumber;
					if(itsImageFrameLoadRequestStartTimeHolder == null)
					{
					    itsImageFrameLoadRequestStartTimeHolder = new HashMap<String, Long>();
					}
					// Start time is stored per key, so requesting the same frame again overwrites
					// the earlier time.
					itsImageFrameLoadRequestStartTimeHolder.put(itsRequestedImageFrameKey, System.nanoTime());
					m_imageFrameNumberRequested = frameNumber;
					
					// The last argument is true only when the caller supplied a load-complete
					// listener.
					getStudyManager().loadImage(imageModel, frameNumber, m_imageFrameUpdateHandler, (imageLoadComplete != null));
				}
				else
				{	
					setImage(null, 0); //since model is null, clear the current image and detach its IPS listener.
					m_series = null;
					m_study = null;    
					setRenderError(null);
					m_userPromptedToCalibrateImage = false;
					
					if (m_imageFrameUpdateHandler != null) { m_imageFrameUpdateHandler.dispose(); m_imageFrameUpdateHandler = null; }

					// The finally block makes sure the completion handler and load listener are
					// told even if clearing throws. Handler exceptions are logged so the listener
					// is still notified.
					try
					{
					    if (m_renderWindow != null) m_renderWindow.setModel(null, null);
    					if (m_imageFrame != null) 
    					{
    						m_imageFrame.freeInstance();
    						m_imageFrame = null;
    					}
                        if (m_renderWindow != null) m_renderWindow.getComponent().repaint();
    					repaint();
					}
					catch (Throwable t) { t.printStackTrace(); }
					finally 
					{
					    if (theSetImageModelCompletedHandler != null) 
					    {
					        try { theSetImageModelCompletedHandler.completed(null, null); }
					        catch (Exception anException) { m_logger.error("caught exception while notifying SetImageModelCompletedHandler", anException); }					        
					    }
					    notifyImageLoadListener(null, null); 
					}
				}
			}
		};
		
		// On the event thread the state changes before this method returns; off it they happen
		// later.
		if (SwingInvoker.isEventDispatchThread())
		{
		    aRunnable.run();
		}
		else
		{
		    SwingInvoker.invokeLater(aRunnable);
		}
		
		return true;
	}
	
	/**
	 * Stops listening for the frame currently requested and notifies the load listener with nulls.
	 */
	public void ignoreCurrentRequest()
	{
	    Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                unregisterListener(m_imageFrameUpdateHandler, m_image, m_imageFrameNumberRequested);	                
                notifyImageLoadListener(null, null);                
            }
        };
        
        if (SwingInvoker.isEventDispatchThread())
        {
            aRunnable.run();
        }
        else
        {
            SwingInvoker.invokeLater(aRunnable);
        }
	}

	private void unregisterListener(ImageFrameUpdatedHandler imageFrameUpdateHandler, Image image, int frameNumber)
	{
	    // The flag makes unregistering happen at most once per handler.
	    if (imageFrameUpdateHandler != null && !imageFrameUpdateHandler.itsUpdatedOrUnregisterred)
        {
            m_imageFrameUpdateHandler.itsUpdatedOrUnregisterred = true;
            
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug("Unregistering image frame updated listener for image " + image.getSOPInstanceUID() + "-F" + frameNumber);
            }
            
            getStudyManager().unregisterMFLoadRequestListener(image, frameNumber, imageFrameUpdateHandler);
        }
	}

    /**
     * False when either study is null. Otherwise true for a study other than the owner's, for a
     * non-primary study in window 0 or a key image window when displayWarningOnAllPriors is set
     * (default true), or when the floatable foreign-study indicator is on.
     */
    private boolean isWarningIndicatorRequired()
    {
        Study studyModel = m_seriesWindow.getOwner().getOwner().getStudy();

        boolean drawWarning = false;
        if (studyModel != null && m_study != null)
        {
	        boolean alwaysDisplayWarningOnPriors = PreferenceManager.getInstance().getPreferenceAsBoolean("displayWarningOnAllPriors", true);

	        if (!m_study.equals(studyModel) || 
    			(alwaysDisplayWarningOnPriors && m_study != getStudyManager().getPrimaryStudy() && (getWindowNumber() == 0 || this instanceof KeyImageWindow)) ||
    			getOwner().getOwner().getOwner().getOwner().displayFloatableForeignStudyIndicator())
	        {
	            drawWarning = true;
	        }
        }
        return drawWarning;
    }
    
    public boolean deferDisplayingOverlays() { return deferDisplayingOverlays; }
    
    
	/**
	 * One handler is created per load request. Its flags are volatile so changes are visible
	 * across threads.
	 */
	private class ImageFrameUpdatedHandler implements ImageRequestListener
	{		
	    private SetImageModelCompletedHandler itsSetImageModelCompletedHandler;
	    private volatile boolean itsUpdatedOrUnregisterred = false;
	    private volatile boolean disposed = false;
	    
		protected void dispose()
		{
		    itsSetImageModelCompletedHandler = null;
		    disposed  = true;
		}
		
		public ImageFrameUpdatedHandler(SetImageModelCompletedHandler theSetImageModelCompletedHandler)
        {
            itsSetImageModelCompletedHandler = theSetImageModelCompletedHandler;
        }		
	}
}
