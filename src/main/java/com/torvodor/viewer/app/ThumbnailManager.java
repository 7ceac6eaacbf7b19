package com.torvodor.viewer.app;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.AMThumbnailRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.BTOUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingEventDispatchThreadChecker;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The ThumbnailManager creates and manages the collection of thumbnails.
 */

public class ThumbnailManager extends ReferenceCounted implements ImageRequestListener {
	
	private static final long serialVersionUID = -6671879357785839995L;
	
	private static Logger itsLogger = Logger.getLogger(ThumbnailManager.class);
	
	private static final int DEFAULT_HEIGHT = 128;
	private static final int DEFAULT_WIDTH = 128;
	
	private final HashMap<String, Thumbnail> itsThumbnails = new HashMap<String, Thumbnail>();
	
	private ArrayList<String> itsImageRequested;

	private StudyManager itsStudyManager;
	
	private ArrayList<ThumbnailChangeListener> itsListeners;
	
	private List<ThumbnailHeaderListener> itsThumbnailHeaderListeners;
	
	private RenderingPerformanceDataCollector.PerformanceCounter itsCreateThumbnailImageCounter;
		
	RenderingPerformanceDataCollector itsDataCollector = null;
	
	/** To store the Study instance UID,*/
    private String itsStudyInstanceUID = null;
	
	/**
	 * The native libraries are loaded once per class, before any instance can render or use the
	 * DICOM proxy.
	 */
	static
	{
		NativeLibraryLoader.loadLibrary("DICOMLibProxy");
		NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
		NativeLibraryLoader.loadLibrary("AMRenderer");
	}
	
    private void initDataCollectors() 
    {
        itsDataCollector = RenderingPerformanceDataCollector.getInstance();
    	itsCreateThumbnailImageCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
    }
    
	/**
	 * Constructs a ThumbnailManager object
	 * 
	 * @param theStudyManager StudyManager 
	 */
	public ThumbnailManager(StudyManager theStudyManager) {
		itsStudyManager = theStudyManager;
		itsImageRequested = new ArrayList<String>();
		itsListeners = new ArrayList<ThumbnailChangeListener>();
		// Header listeners are kept in a synchronized list.
		itsThumbnailHeaderListeners = Collections.synchronizedList(new ArrayList<ThumbnailHeaderListener>());
        // Timing counters exist only when execution time is being measured; startTimer and
        // stopTimer do nothing while they are null.
        if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) { initDataCollectors(); }
	}

	/**
	 * Request to load a thumbnail
	 * 
	 * @param theImageSet ImageSet
	 * @return boolean true if the thumbnail request is placed. Else false
	 */
	public boolean requestThumbnailImage(ReadOnlyImageSet theImageSet) {
		return requestThumbnailImage(theImageSet, false);
		
	}
	
	/**
	 * Request to load a thumbnail
	 * 
	 * @param theImageSet ImageSet
	 * @param reloadImage boolean 
	 * @return boolean true if the thumbnail request is placed. Else false
	 */
	public boolean requestThumbnailImage(ReadOnlyImageSet theImageSet,boolean reloadImage)
	{
		boolean isRequestPlaced = false;
				
		// imageSet may be invalid because it was just removed
		if (theImageSet.getImageFrameCount() > 0 && 
			(!hasThumbnail(theImageSet) || !hasValidThumbnail(theImageSet) || reloadImage))
		{
			Image anOriginalImageForThumbnailCreation = getOriginalImageForThumbnailCreation(theImageSet);
			
			if (anOriginalImageForThumbnailCreation != null) {
				int imageFrameCount = theImageSet.getImageFrameCount();
				boolean overlayIndicatorRequired = isOverlayIndicatorRequired(theImageSet);
				boolean modalityMG = MammoUtils.isModalityMG(theImageSet.getStudy().getSeriesModalities());
				isRequestPlaced = requestThumbnail(anOriginalImageForThumbnailCreation,
						modalityMG, overlayIndicatorRequired, imageFrameCount);
			}
		}
		return isRequestPlaced;
	}
	
	/**
	 * Request to load a thumbnail
	 * 
	 * @param theSeries Series
	 * @return boolean
	 */
	public boolean requestThumbnailImage(Series theSeries) {
		return requestThumbnailImage(theSeries, false);
	}
	
	/**
	 * Request to load a thumbnail
	 * 
	 * @param theSeries Series
	 * @param reloadImage boolean
	 * @return boolean
	 */
	public boolean requestThumbnailImage(Series theSeries, boolean reloadImage)
	{
		
		boolean isRequestPlaced = false;
		
		if (theSeries.getImageFrameCount() > 0 && 
				(!hasThumbnail(theSeries) || !hasValidThumbnail(theSeries) || reloadImage))
		{
			Image anOriginalImageForThumbnailCreation = getOriginalImageForThumbnailCreation(theSeries);
				
			if (anOriginalImageForThumbnailCreation != null) {
				int imageFrameCount = theSeries.getImageFrameCount();
				// A series request never shows the CAD overlay indicator.
				boolean overlayIndicatorRequired = false;
				boolean modalityMG = MammoUtils.isModalityMG(theSeries.getOwner().getSeriesModalities());
				isRequestPlaced = requestThumbnail(anOriginalImageForThumbnailCreation,
						modalityMG, overlayIndicatorRequired, imageFrameCount);
			}
		}
		return isRequestPlaced;
	}
	
	/**
	 * Request to load a thumbnail
	 * 
	 * @param anOriginalImageForThumbnailCreation An Image object
	 * @param isMG boolean
	 * @param hasOverlay boolean
	 * @param theCount int
	 * @return true if thumbnail request is placed. Else false
	 */
	private boolean requestThumbnail(Image anOriginalImageForThumbnailCreation,
			boolean isMG, boolean hasOverlay, int theCount) {
		
		String serverIndependentSOPInstanceUID= anOriginalImageForThumbnailCreation.getServerIndependentSOPInstanceUID();
		boolean isRequestPlaced = false;
		
		// The UID list is the in-flight guard: a UID stays listed from here until a load finishes
		// or fails, so a second request for the same image, even with reloadImage set, places
		// nothing while one is pending.
		if (!itsImageRequested.contains(serverIndependentSOPInstanceUID))
		{
			itsImageRequested.add(serverIndependentSOPInstanceUID);
			Thumbnail aThumbnail = new Thumbnail(DEFAULT_WIDTH, DEFAULT_HEIGHT,
					Thumbnail.ThumbnailStatus.LOADING, isMG);
			aThumbnail.setImageCount(theCount);
			aThumbnail.setOverlayExists(hasOverlay);
			
			SwingEventDispatchThreadChecker.checkIsSwing();
			
			synchronized(itsThumbnails) {
				// The LOADING placeholder goes into the map before any load starts, because the
				// icon-sequence path and the later update() both look the thumbnail up by UID and
				// give up when it is absent.
				itsThumbnails.put(serverIndependentSOPInstanceUID,
						aThumbnail);
			}
			
			// When the DICOM header carries a usable icon image, the thumbnail is finished
			// synchronously and no load is placed, so this method returns false even though the
			// thumbnail is now LOADED.
			if(!createThumbnailImageUsingIconImageSequence(anOriginalImageForThumbnailCreation))
			{	
				// Subtracts one from the representative frame number before handing it to the
				// loader, so representative frame 1 is requested as frame 0.
				int aRepresentativeFrameNumber = anOriginalImageForThumbnailCreation.
				getRepresentativeFrameNumber() - 1;
	
				StudyManager aManager = null;
				// dispose() runs under this same monitor and sets itsStudyManager to null, so the
				// reference is read under the lock and null-checked before use.
				synchronized(this) {
					aManager = itsStudyManager;
				}
				if (aManager != null) {
					aManager.loadThumbnailImage(anOriginalImageForThumbnailCreation, aRepresentativeFrameNumber, this);
				}
				notifyThumbnailChangeListeners(new ThumbnailChangeEvent(
						ThumbnailChangeEvent.EventType.LOAD_REQUEST_PLACED,
						serverIndependentSOPInstanceUID));
				isRequestPlaced = true;
		   } else { 
				itsStudyManager.getImageLoadHandler().setBackGroundLoaderAsActive();
		  }
		 }
		 String aStudyInstanceUID = anOriginalImageForThumbnailCreation.
		 getOwner().getStudyInstanceUID();
		 // Header listeners are notified only when the study changes, not on every request;
		 // removing a header listener resets the stored UID so the next request notifies again.
		 if(!aStudyInstanceUID.equals(itsStudyInstanceUID)){
			 itsStudyInstanceUID = anOriginalImageForThumbnailCreation.getOwner().getStudyInstanceUID();
			 notifyToUpdateThumbnailHeader(anOriginalImageForThumbnailCreation);
		 }
		 return isRequestPlaced;
	}
	
	public void notifyToUpdateThumbnailHeader(Image theImage){
		 for(ThumbnailHeaderListener aThumbnailHeaderListener:itsThumbnailHeaderListeners){
			 aThumbnailHeaderListener.updateThumbnailHeader(theImage);
		 }
	}
	
	public void addThumbnailHeaderListener(ThumbnailHeaderListener theThumbnailHeaderListener){
		itsThumbnailHeaderListeners.add(theThumbnailHeaderListener);
	}
	
	public void removeThumbnailHeaderListener(ThumbnailHeaderListener 
			theThumbnailHeaderInformationListener){
		itsThumbnailHeaderListeners.remove(theThumbnailHeaderInformationListener);
		itsStudyInstanceUID = null;
	}
	
	/**
	 * Determines whether an overlay indicator (i.e. exclamation point) is
	 * required for the given image set
	 * 
	 * @param theImageSet
	 * @return true if a CAD overlay is present
	 */
	boolean isOverlayIndicatorRequired(ReadOnlyImageSet theImageSet) {
		boolean isOverlayIndicatorRequired = false;
		// CAD markings are only checked for a full ImageSet; a ReadOnlyImageSet that is not an
		// ImageSet never shows the indicator.
		if (theImageSet instanceof ImageSet) {
			isOverlayIndicatorRequired = CADMarkingsUtility.isCADMarkingsPresent((ImageSet) theImageSet);
		}
		return isOverlayIndicatorRequired;
	}
	
	/**
	 * Determines whether a loaded, valid thumbnail exists for an ImageSet
	 * 
	 * @param theImageSet {@link ReadOnlyImageSet} object
	 * @return true if there is a valid thumbnail
	 */
	private boolean hasValidThumbnail(ReadOnlyImageSet theImageSet) {
		boolean isValid = false;
		Thumbnail thumbnail = getThumbnail(theImageSet);
		if (thumbnail != null) {
			isValid = thumbnail.getStatus() == Thumbnail.ThumbnailStatus.LOADED;
		}
		return isValid;
	}
	
	/**
	 * Determines whether a loaded, valid thumbnail exists for a series
	 * 
	 * @param theSeries {@link Series} object
	 * @return true if there is a valid thumbnail
	 */
	private boolean hasValidThumbnail(Series theSeries) {
		boolean isValid = false;
		Thumbnail thumbnail = getThumbnail(theSeries);
		if (thumbnail != null) {
			isValid = thumbnail.getStatus() == Thumbnail.ThumbnailStatus.LOADED;
		}
		return isValid;
	}
	
	/**
	 * Remove the thumbnail for the given ImageSet
	 * 
	 * @param ImageSet object
	 * @return the image used to create the thumbnail
	 */
	public Image removeThumbnail(ReadOnlyImageSet theImageSet)
	{
		// always access the itsThumbnails map from the Swing thread
		SwingEventDispatchThreadChecker.checkIsSwing();
		if (theImageSet == null || theImageSet.isEmpty())
			return null;
		// If we do not have any thumbnail for the series, we're done
		Image anImage =  getOriginalImageForThumbnailCreation(theImageSet);
		if (anImage != null) {
			Thumbnail aThumbnail = null;
			synchronized(itsThumbnails) {
				aThumbnail = itsThumbnails.remove(anImage.getServerIndependentSOPInstanceUID());
			}
			// The cached frames are freed and the map's reference released only when a thumbnail
			// was actually stored; the chosen image is returned either way.
			if (aThumbnail != null) {
				//Free up unused cached images
				itsStudyManager.removeUnusedImageFrames(anImage);
				aThumbnail.freeInstance();
			}
			return anImage;
		}
		return null;
	}
	
	/**
	 * Notifies the ThumbnailManager if there has been an error in loading
	 * the Image.
	 * 
	 * @param sopInstanceUID SOPInstanceUID for the image
	 * @param frameNumber int 
	 */
	@Override
	public void loadError(final String sopInstanceUID, final int frameNumber) {
		// fire the error in the Swing thread
		Runnable aRunnable = new Runnable() {
			public void run() {
				// Forgetting the UID lets a later request retry the load for this image.
				itsImageRequested.remove(sopInstanceUID);
				Thumbnail thumbnail;
				synchronized (itsThumbnails) {
					thumbnail = itsThumbnails.get(sopInstanceUID);
				}
				// ERROR status is not LOADED, so hasValidThumbnail stays false and a later request
				// may try again.
				if (thumbnail != null)
					thumbnail.setImage(null, Thumbnail.ThumbnailStatus.ERROR, DEFAULT_WIDTH, DEFAULT_HEIGHT);
				notifyThumbnailChangeListeners(new ThumbnailChangeEvent(
						ThumbnailChangeEvent.EventType.IMAGE_LOADING_FAILED,
						sopInstanceUID));
			}
		};
	    // Runs inline when already on the Swing thread; otherwise it is queued so the map and the
	    // listeners are only touched from the Swing thread.
	    if (SwingUtilities.isEventDispatchThread())
	    	aRunnable.run();
	    else
	    	SwingUtilities.invokeLater(aRunnable);		
	}
	
	@Override
	public void updated(final StudyEvent theEvent) {
		
		final ImageFrame anImageFrame = theEvent.getImageFrame();
		
		final Image anImage = theEvent.getDICOMInstance() instanceof Image ? 
				(Image) theEvent.getDICOMInstance() : null;
		
		final int aFrameNumber = anImageFrame != null ? anImageFrame.getFrameNumber() : 0;
		
		if(anImageFrame == null || anImage == null || itsStudyManager == null)
			return;
		
		 try {
			 anImage.grabInstance();
	     } catch(Exception anException) {
	    	 itsLogger.error("reference counting error for anImage in updated()", anException);
	    	 return;
	     }
		 
		// Both references are taken on the calling thread, before the work moves to the Swing
		// thread, so the image and frame stay alive until the runnable's finally block frees them.
		try {
			anImageFrame.grabInstance();
		} catch (Exception anException) {
			itsLogger.error("reference counting error for anImageFrame in updated()", anException);
			return;
		}
		
		Runnable aRunnable = new Runnable() {
			public void run() {
				try {
					PresentationState aPresentationState = null;
					// Update the thumbnail only for events of type 1
					if (theEvent.getType() == 1 && itsStudyManager != null)
						try {
							itsStudyManager.setImageThumbnailLoaded(anImage, anImageFrame);
							
							aPresentationState = getInitializedPSObject(anImage,
									anImageFrame);
							if (aPresentationState != null) {
								BufferedImage aBufferedImage = null;
								int[] aThumbnailSize = new int[2];
								String serverIndependentSOPInstanceUID = null;
								
								if(aThumbnailSize != null) {
									startTimer(itsCreateThumbnailImageCounter);
									StopWatch stopWatch = new StopWatch("PROFILE: createThumbnailImage");
									stopWatch.start();
									aBufferedImage = createThumbnailImage(anImage, anImageFrame,
											aPresentationState,	aThumbnailSize);
									stopTimer(itsCreateThumbnailImageCounter,"CreateThumbnailImage");
									if (itsLogger.isDebugEnabled()) itsLogger.debug(stopWatch.formatTime(" total time"));

									
									if(aBufferedImage != null)
									{
										serverIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
										// Dropping the UID from the in-flight list lets a later
										// reload request go through.
										itsImageRequested.remove(serverIndependentSOPInstanceUID);
										
										SwingEventDispatchThreadChecker.checkIsSwing();
										
										Thumbnail aThumbnail = null;
										synchronized(itsThumbnails) {
											aThumbnail = itsThumbnails.get(serverIndependentSOPInstanceUID);
										}
										
										if(aThumbnail != null)
										{
											// update view code and laterality in Thumbnail:
											String[] viewCodeACRBI_RADSEquivalents = anImage.getViewCodeACRBI_RADSEquivalents();
											aThumbnail.setViewCode(viewCodeACRBI_RADSEquivalents[0]);
											aThumbnail.setViewModifierCode(viewCodeACRBI_RADSEquivalents[1]);		
											aThumbnail.setLaterality(anImage.getLaterality(aFrameNumber));
											aThumbnail.setOverlayExists(aThumbnail.isOverlayExists());
											aThumbnail.setDICOM6000OverlayExists(isDICOMOverlayExists(anImage));
											aThumbnail.setCineOverlayExists(aThumbnail.isCineOverlayExists() || isMFImage(anImage));
											//Now update the thumbnail image
											aThumbnail.setImage(aBufferedImage, Thumbnail.ThumbnailStatus.LOADED,
												aThumbnailSize[0], aThumbnailSize[1]);
											Series owner = anImage.getOwner();
											ThumbnailChangeEvent anEvent = new ThumbnailChangeEvent(
													ThumbnailChangeEvent.EventType.IMAGE_LOADING_COMPLETED,serverIndependentSOPInstanceUID);
											if (owner != null) {
												anEvent.setStudyInstanceUID(owner.getStudyInstanceUID());
												anEvent.setSeriesInstanceUID(owner.getSeriesInstanceUID());
											}
											notifyThumbnailChangeListeners(anEvent);
										}
									}
								}
							}
						}
						catch (Exception anException) {
							itsLogger.error("caught exception while updating thumbnail", anException);
						}
						finally {
							itsImageRequested.remove(anImage.getServerIndependentSOPInstanceUID());
							if (aPresentationState != null)
								aPresentationState.dispose();
					}
				}
				catch (ThreadDeath aThreadDeath) {
					throw aThreadDeath;
				}
				catch (Throwable aThrowable) {
					itsLogger.error("Thumbnail.updated run(): caught unhandled exception", aThrowable);
				}
				finally {
					// The frame is freed before the image, the reverse of the order in which they
					// were grabbed.
					try {
						anImageFrame.freeInstance();
					}
					catch (Exception anException) {
						itsLogger.error("Thumbnail.updated run(): Exception while doing itsImageFrame.freeInstance()", anException);
					}
					
					try {
						anImage.freeInstance();
					}
					catch (Exception anException) {
						itsLogger.error("Thumbnail.updated run(): Exception while doing itsImage.freeInstance()", anException);
					}
				}
			}
		};
	    if (SwingUtilities.isEventDispatchThread())
	    	aRunnable.run();
	    else
	    	SwingUtilities.invokeLater(aRunnable); 
	}
	
	private boolean isDICOMOverlayExists(Image anImage) {
		DICOMDataObjectProxy dDO = anImage.getDICOMObject();
		boolean isDICOM6000OverlayPresent = false;
		try {
			if (dDO != null && dDO.isValid()) {
				String sVal = dDO.getString("OverlayType");
				// Any non-empty OverlayType value counts as an overlay; a proxy error counts as
				// none.
				if(sVal != null && sVal.length() > 0) {
					isDICOM6000OverlayPresent = true;
				}
			}
		} catch (DICOMProxyException e) {
			isDICOM6000OverlayPresent = false;
		}
		
		return isDICOM6000OverlayPresent;
	}
	
	private boolean isMFImage(Image anImage)
	{
		// More than one frame marks the image as multi-frame, which sets the cine indicator.
		return anImage.getNumberOfFrames() > 1 ? true : false;
	}
	
	/**
	 * Creates the Thumbnail image
	 * 
	 * @param anImage The Image object
	 * @param anImageFrame ImageFrame
	 * @param aPresentationState PresentationState
	 * @param aThumbnailSize int
	 * @return the thumbnail
	 */	
	private synchronized BufferedImage createThumbnailImage(Image 
			anImage, ImageFrame anImageFrame, 
			PresentationState aPresentationState,int[] aThumbnailSize)
	{
		BufferedImage aThumbnailBufferedImage = null;
		
		// Takes its own references and a native lock on the DICOM object for the whole render; the
		// finally block undoes all three, whether rendering succeeds or throws.
		anImage.grabInstance();
		anImageFrame.grabInstance();		
				
		AMThumbnailRenderer aThumbnailRenderer = null;		
		long anImageDicomObjectHandle = 0;
		// Stays true when the series has no owner or an empty modality, so such images are treated
		// as mammography.
		boolean isMG = true;
		
		anImageDicomObjectHandle = anImage.getDICOMObject().lockHandle();  
				
		try 
		{
			Renderable aRenderable = anImageFrame.getRenderable();
			aThumbnailRenderer = 
				new AMThumbnailRenderer(anImageDicomObjectHandle,
						anImageFrame.getFrameNumber(), aRenderable.getNativePtr(),
						anImage.getRescaleSlopeNormalizer());
			
			WindowLevel aWindowLevel = aPresentationState.getWindowLevel();
			// A window width and center of 0 and 0 is taken as unset, and the renderer's own best
			// window and level are used in its place.
			if(aWindowLevel.getWindowWidth() == 0 && aWindowLevel.getWindowCenter() == 0) {
				int[] theWLValues = new int[2];
				aThumbnailRenderer.getBestSystemGeneratedWindowLevel(theWLValues);
				aPresentationState.setWindowLevel(theWLValues[0], theWLValues[1]);						
			}
			
			aThumbnailSize[0] = DEFAULT_WIDTH;
			aThumbnailSize[1] = DEFAULT_HEIGHT;			
			Series owner = anImage.getOwner();
			
			if(owner != null && !StringUtils.isNullOrEmpty(owner.getModality())) {
				isMG = "MG".equals(owner.getModality());
			}
			
			// Orientation is only changed for MG images that are DBT or not in standard mammo
			// orientation, and only when a view code is present.
			if(isMG && (StudyUtils.isDBTStudy(anImage) ||
					BTOUtilities.hasNonStandardMammoOrientation(anImage, anImageFrame.getFrameNumber()))
					&& !StringUtils.isNullOrEmpty(anImage.getViewCode())) {
				IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(anImage, anImageFrame.getFrameNumber(), 
						aPresentationState.getOrientation().getWallToWallFlipDirection(), aPresentationState.getOrientation());
			}
			aThumbnailBufferedImage = 
				aThumbnailRenderer.getBufferedImage(aThumbnailSize[0],aThumbnailSize[1],
						aPresentationState);			
				if(aThumbnailBufferedImage != null) {
					// The rendered image is also stored on the Image itself.
					anImage.setThumbnailBufferedImage(aThumbnailBufferedImage);
				}			
		} 
		catch(RendererException anException) {
			itsLogger.error("createThumbnailImage : Caught Renderer Exception",
					anException);
			// Any rendering failure is shown to the user as a low-memory dialog, and null is
			// returned, so the caller leaves the thumbnail as it was.
			SynthDialog.showMessageDialogInEventThread("Unable to render thumbnails due to low system memory." +
					"\nPlease contact your PACS Administrator",
					"Image Rendering Exception",JOptionPane.ERROR_MESSAGE);
			return aThumbnailBufferedImage;
		}
		catch (Exception anException) {
			itsLogger.error("Error rendering in buffer for thumbnail image for ImageFrame:\n" +
				anImageFrame.toString(),  anException );
			SynthDialog.showMessageDialogInEventThread("Unable to generate thumbnails due" +
					" to low system memory." +
					"\nPlease contact your PACS Administrator",
					"Image Rendering Exception",JOptionPane.ERROR_MESSAGE);
			return aThumbnailBufferedImage;
		} 
		finally
		{
			if( aThumbnailRenderer != null )
			{
				try
				{	
					aThumbnailRenderer.dispose();	
					aThumbnailRenderer = null;
				}
				catch(RendererFatalException aFatalException) {
					itsLogger.fatal(
						"createThumbnailImage : Caught Renderer Fatal Exception in final",
							aFatalException);
					TorvodorNativeRenderer.handleFatalException(aFatalException);
				}
				catch(RendererException anException) {
					itsLogger.error(
						"createThumbnailImage : Caught Renderer Exception in final",
						anException);
				}
			}
	
			// The handle is unlocked only when the lock returned a non-zero handle.
			if( anImageDicomObjectHandle != 0 )
			{
				anImage.getDICOMObject().unlockHandle();
				anImageDicomObjectHandle = 0;
			}
			anImageFrame.freeInstance();
			anImage.freeInstance();
		}
		
		return aThumbnailBufferedImage;
	}

	/**
	 * Creates the Thumbnail image from icon image sequence in dicom header
	 * 
	 * @param anImage  Image object
	 * @return true if the thumbnail was created from the icon image sequence.
	 */	
	private synchronized boolean createThumbnailImageUsingIconImageSequence(
			Image anImage)
	{
				
		try{
			BufferedImage aThumbnailBufferedImage = null;
			anImage.grabInstance();
			
			Thumbnail aThumbnail = null;			
			int[] aThumbnailSize = new int[2];
			String serverIndependentSOPInstanceUID = null;
			boolean isMG = true;
			
			
			if(aThumbnailSize != null) 
			{
				startTimer(itsCreateThumbnailImageCounter);
				aThumbnailBufferedImage = anImage.getThumbnailBufferedImage(aThumbnailSize);
				// With no embedded icon image this returns false, and the caller falls back to a
				// native load of the representative frame.
				if (aThumbnailBufferedImage == null)
					return false;
				serverIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
				itsImageRequested.remove(serverIndependentSOPInstanceUID);
				
				synchronized (itsThumbnails) {
					aThumbnail = itsThumbnails.get(serverIndependentSOPInstanceUID);
				}
				
				// Relies on requestThumbnail having put the placeholder into the map first;
				// without it nothing is updated and false is returned.
				if (aThumbnail == null)
					return false;
				// update view code and laterality in Thumbnail:
				String[] viewCodeACRBI_RADSEquivalents = anImage.getViewCodeACRBI_RADSEquivalents();
				aThumbnail.setViewCode(viewCodeACRBI_RADSEquivalents[0]);
				aThumbnail.setViewModifierCode(viewCodeACRBI_RADSEquivalents[1]);		
				// The icon image has no frame context, so laterality is read for frame 0.
				aThumbnail.setLaterality(anImage.getLaterality(0));
				aThumbnail.setOverlayExists(aThumbnail.isOverlayExists());
				aThumbnail.setDICOM6000OverlayExists(isDICOMOverlayExists(anImage));
				// Breast tomo images are multi-frame but are not marked as cine.
				aThumbnail.setCineOverlayExists(aThumbnail.isCineOverlayExists() || (isMFImage(anImage) && !anImage.isBreastTomoImage() ));
				
				
				Series owner = anImage.getOwner();
				
				if(owner != null && !StringUtils.isNullOrEmpty(owner.getModality())) {
					isMG = "MG".equals(owner.getModality());
				}
				
				if(isMG && (StudyUtils.isDBTStudy(anImage) || BTOUtilities.hasNonStandardMammoOrientation(anImage, anImage.getRepresentativeFrameNumber() - 1))) { 
					Orientation modifiedOrientation = new Orientation();
					IntelligentZoomHandler.setDefaultOrientationFor2DMammoImage(anImage, anImage.getRepresentativeFrameNumber() - 1, false, modifiedOrientation);
					if(modifiedOrientation != null) {
						AffineTransform aTransform = null;
						AffineTransformOp aTransformOp = null;
						// Only a positive rotation angle is applied.
						if(modifiedOrientation.getRotation() > 0) {
							aTransform = new AffineTransform();
							// Rotates about the image centre, so a square 128 by 128 icon keeps
							// its bounds; nearest-neighbour sampling keeps pixel values unblended.
							aTransform.rotate(Math.toRadians(modifiedOrientation.getRotation()), aThumbnailBufferedImage.getWidth() / 2, aThumbnailBufferedImage.getHeight() / 2);
							aTransformOp = new AffineTransformOp(aTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
							aThumbnailBufferedImage = aTransformOp.filter(aThumbnailBufferedImage, null);
						}
							
						if(modifiedOrientation.isFlip()) {
							// Mirrors horizontally: scaling by -1 and then translating by the
							// width maps x to width minus x, so with a width of 128, column 0 goes
							// to 128 and column 127 goes to 1.
							aTransform = AffineTransform.getScaleInstance(-1d, 1d);
							aTransform.translate(-aThumbnailBufferedImage.getWidth(null), 0);
							aTransformOp = new AffineTransformOp(aTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
							aThumbnailBufferedImage = aTransformOp.filter(aThumbnailBufferedImage, null);
						}
					}
				}
				aThumbnail.setImage(aThumbnailBufferedImage, Thumbnail.ThumbnailStatus.LOADED,
					aThumbnailSize[0], aThumbnailSize[1]);
				ThumbnailChangeEvent theEvent = new ThumbnailChangeEvent(
						ThumbnailChangeEvent.EventType.IMAGE_LOADING_COMPLETED,serverIndependentSOPInstanceUID);
				if (owner != null) {
					theEvent.setStudyInstanceUID(owner.getStudyInstanceUID());
					theEvent.setSeriesInstanceUID(owner.getSeriesInstanceUID());
				}
				notifyThumbnailChangeListeners(theEvent);
				itsLogger.info("Thumbnail image using icon image sequence for SOPInstanceUID = "+serverIndependentSOPInstanceUID);
				return true;
			}
		}
		catch (Exception anException) {
			itsLogger.error("Error rendering in buffer for thumbnail image for ImageFrame:\n" +
				anImage.toString(),  anException );
			SynthDialog.showMessageDialogInEventThread("Unable to generate thumbnails due" +
					" to low system memory." +
					"\nPlease contact your PACS Administrator",
					"Image Rendering Exception",JOptionPane.ERROR_MESSAGE);
			return false;
		} 
		finally
		{
			// Balances the grabInstance at the top on every return path, including the early false
			// returns.
			anImage.freeInstance();
		}
		return false;
	}
	
	/**
	 * Create and initialize presentation state for displaying the image
	 * 
	 * @param Image anImage
	 * @param ImageFrame anImageFrame
	 * @return PresentationState 
	 */	
	private synchronized PresentationState getInitializedPSObject(
			Image anImage, ImageFrame anImageFrame)
			throws ThumbnailRenderingException {
		
		PresentationState aReturnPS = null;
		if(anImage != null && anImageFrame != null) {
			
			Renderable aRenderable = anImageFrame.getRenderable();
			
			if(aRenderable != null)
			{
				WindowLevel wlObj = null;
				// Grayscale is the default; only an RGB photometric interpretation gets a color
				// presentation state.
				aReturnPS = new GrayscalePresentationState();
				Renderable.PhotometricInterpretationType aPhotometricInterpretation = 
					aRenderable.getPhotometricInterpretation();
				
				if (aPhotometricInterpretation == Renderable.PhotometricInterpretationType.RGB) {
					aReturnPS = new ColorPresentationState();
				}
				
				wlObj = aReturnPS.getWindowLevel();
				
				// A new presentation state normally has no window level yet, so it is filled in
				// from the DICOM header by the native renderer before use.
				if (wlObj == null || !wlObj.isInitialized()) {
					initializeIPS(anImage,anImageFrame, 
							aReturnPS);	
					wlObj = aReturnPS.getWindowLevel();
				}
				aReturnPS.setWindowLevel(wlObj.getWindowWidth(), 
								wlObj.getWindowCenter());
				aReturnPS.setInvert(false);
				// Picks the first VOI LUT when the image carries one.
				if (aReturnPS.isVOILUTAvailable(anImage))
					aReturnPS.setVOILUTSelection(0);
				aReturnPS.setVOILUTFunction(aReturnPS.getVOILUTFunction(anImage));
				aReturnPS.setSharpen(PresentationState.SharpenAmount.NONE);
				aReturnPS.setRotateAndFlip((short)0, false);
				// A zoom of 0 together with a display area covering all columns and rows shows the
				// whole frame.
				aReturnPS.setZoomFactor(0);
				aReturnPS.setDisplayArea(0, 0, aRenderable.getColumns(), aRenderable.getRows());
			}
		}
		return aReturnPS;
	}
	
	/**
	 * Method for initializing the presentation state with the 
	 * values from the DICOM header and other attributes.
	 * 
	 * @param anImage The Image object
	 * @param anImageFrame ImageFrame object
	 * @param thePresentationstate PresentationState object
	 * @throws  ThumbnailRenderingException if any argument is null
	 */
	public synchronized void initializeIPS(Image anImage, ImageFrame anImageFrame,
		PresentationState thePresentationstate)  throws ThumbnailRenderingException{
		 
		// Only null arguments are thrown back to the caller; renderer failures below are logged
		// and swallowed, leaving the presentation state as it was passed in.
		if(anImage == null || anImageFrame == null || thePresentationstate == null)
			throw new ThumbnailRenderingException("Invalid arguments. Failed to create native rendering"
							+ " engine for initializing  presentationstate ");
		
		AMBufferRenderer aBufferRenderer = null;
		
		// The DICOM handle is locked before the references are taken, and the finally block
		// releases them all in reverse order.
		long anImageDicomObjectHandle = anImage.getDICOMObject().lockHandle();
		anImage.grabInstance();
		anImageFrame.grabInstance();
		
		try 
		{
			aBufferRenderer = 
			new AMBufferRenderer(anImage.getRescaleSlopeNormalizer());
			Renderable aRenderable = anImageFrame.getRenderable();
			aBufferRenderer.initializePresentationState(anImageDicomObjectHandle,
				anImageFrame.getFrameNumber(), aRenderable.getNativePtr(), 
				thePresentationstate);
		} 
		catch(RendererFatalException aFatalException) 
		{
			itsLogger.fatal("initializeIPS : Caught Renderer Fatal Exception", aFatalException);
			TorvodorNativeRenderer.handleFatalException(aFatalException);
			return;
		}
		catch(RendererException anException) 
		{
			itsLogger.error("initializeIPS : Caught Renderer Exception", anException);
			return;
		}	
		catch (Exception anException) {
			itsLogger.warn("Error in canvas renderering ", anException);
			return;
		}
		finally 
		{
			if(aBufferRenderer != null)
			{
				try
				{
					aBufferRenderer.dispose();	
					aBufferRenderer = null;
				}
				catch(RendererFatalException aFatalException) {
					itsLogger.fatal("initializeIPS : Caught Renderer Fatal Exception",
							aFatalException);
					TorvodorNativeRenderer.handleFatalException(aFatalException);
				}
				catch(RendererException anException) {
					itsLogger.error("initializeIPS : Caught Renderer Exception", anException);
				}
			}
	
			if( anImageDicomObjectHandle != 0) 
			{
				anImage.getDICOMObject().unlockHandle();
				anImageDicomObjectHandle = 0;
			}
			anImageFrame.freeInstance();
			anImage.freeInstance();
		}
	}
	
	/**
	 * Check if thumbnail exists for the specified ImageSet
	 * 
	 * @param theImageSet The ImageSet object 
	 * @return true if the ImageSet contains the thumbnail. Else false
	 */
	public boolean hasThumbnail(ReadOnlyImageSet theImageSet)
	{
		return getThumbnail(theImageSet) != null;
	}
	
	/**
	 * Check if thumbnail exists the specified series
	 * 
	 * @param theSeries {@link Series} object
	 * @return true if the Series contains the thumbnail. Else false
	 */
	public boolean hasThumbnail(Series theSeries) {
		return getThumbnail(theSeries) != null;
	}
	
	/**
	 * Return the Image that will be used to create a thumbnail
	 * for the specified ImageSet
	 * 
	 * @param theImageSet {@link ImageSet} object
	 * @return The Image object that will be used to create thumbnail
	 * else null if ImageSet does not have any ImageFrame
	 */
	public static Image getOriginalImageForThumbnailCreation(
			ReadOnlyImageSet theImageSet) {
		if (theImageSet.getImageFrameCount() == 0)
			return null;
		// The middle image represents the set, so with 7 frames index 3 is used; MG studies and
		// sets of two or fewer frames use the first image. The thumbnail map is keyed by the UID
		// of this chosen image, so every lookup must go through this method.
		int aImageNumber = theImageSet.getImageFrameCount() / 2;
		
		if(MammoUtils.isModalityMG(theImageSet.getStudy().getSeriesModalities())) {
				aImageNumber = 0;
		} else if (theImageSet.getImageFrameCount() <= 2) {
			aImageNumber = 0;
		}
		
		return theImageSet.getImageSetElement(aImageNumber).getImage();
	}
	/**
	 * Return the Image that will be used to create a thumbnail
	 * for the specified series
	 * 
	 * @param theSeries {@link Series} object
	 * @return The Image object that will be used to create thumbnail
	 */
	public static Image getOriginalImageForThumbnailCreation(Series theSeries) {
		if (theSeries.getImageFrameCount() == 0)
			return null;
		// The frame count guards against an empty series, but the index comes from the image
		// count, e.g. 5 images gives index 2.
		int aImageNumber = theSeries.getImageCount() / 2;
		
		if(MammoUtils.isModalityMG(theSeries.getOwner().getSeriesModalities())) {
				aImageNumber = 0;
		} else if (theSeries.getImageCount() <= 2) {
			aImageNumber = 0;
		}
		
		return theSeries.getImage(aImageNumber);
	}
	
	/**
	 * Get all thumbnail change listeners
	 * 
	 * @return ArrayList of ThumbnailChangeListener 
	 */
	public ArrayList<ThumbnailChangeListener> getThumbnailChangeListeners() {
		return itsListeners;
	}
	
	/**
	 * Add a ThumbnailChangeListener to listen for changes to
	 * thumbnails for any ImageSet of the Study
	 * 
	 * @param theListener The listener to be added
	 */
	public void addThumbnailChangeListener(ThumbnailChangeListener theListener) {
		synchronized (itsListeners) {
			// Adding the same listener twice is treated as a programming error when assertions are
			// on.
			assert !itsListeners.contains(theListener);
			
			itsListeners.add(theListener);
			itsLogger.debug("Added ThumbnailChangeListener " + itsListeners.size());
		}
	}
	
	/**
	 * Remove given the ThumbnailChangeListener
	 * 
	 * @param theListeners ThumbnailChangeListener
	 */
	public void removeThumbnailChangeListener(ThumbnailChangeListener theListeners) {
		synchronized (itsListeners) {
			assert itsListeners.contains(theListeners);
			
			itsListeners.remove(theListeners);
			itsLogger.debug("Removed ThumbnailChangeListener " + itsListeners.size());
		}
	}

	private void notifyThumbnailChangeListeners(ThumbnailChangeEvent theEvent) {
		// Lock the start of the list and grab a copy of it
		ArrayList<ThumbnailChangeListener> copyOfChildren = null;
		// The copy is taken under the lock so that listeners can add or remove themselves during a
		// callback without disturbing the loop.
		synchronized (itsListeners) {
			copyOfChildren = new ArrayList<ThumbnailChangeListener>(itsListeners.size());
			copyOfChildren.addAll(itsListeners);
		}
		// Then notify each of the children in turn, catching exceptions so that
		// one bad one doesn't screw up the rest
		for (int i = 0; i < copyOfChildren.size(); i++) {
			ThumbnailChangeListener listener = copyOfChildren.get(i);
			try {
				// A failing listener is logged and skipped, so the remaining listeners still get
				// the event.
				listener.thumbnailChanged(theEvent);
			} catch (Exception e) {
				itsLogger.warn("notifyThumbnailChangeListeners: exception thrown: " + theEvent);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the thumbnail for the specific {@link ImageSet} 
	 * instance initialized with this {@link ThumbnailManager}
	 * 
	 * @param theImageSet {@link ImageSet} the thumbnail belongs to
	 */
	public Thumbnail getThumbnail(ReadOnlyImageSet theImageSet) {
		Image anOriginalImageForThumbnailCreation = getOriginalImageForThumbnailCreation(theImageSet);
		return getThumbnailFor(anOriginalImageForThumbnailCreation);
	}
	
	/**
	 * Returns the thumbnail for the specific {@link Series} 
	 * instance initialized with this {@link ThumbnailManager}
	 * 
	 * @param theSeries {@link Series} the thumbnail belongs to
	 */
	public Thumbnail getThumbnail(Series theSeries) {
		Image anOriginalImageForThumbnailCreation = getOriginalImageForThumbnailCreation(theSeries);
		return getThumbnailFor(anOriginalImageForThumbnailCreation);
	}
	
	/**
	 * Returns the thumbnail for the specific {@link Image} 
	 * instance initialized with this {@link ThumbnailManager}
	 * 
	 * @param theOriginalImageForThumbnailCreation {@link Image} the thumbnail belongs to
	 */
	private Thumbnail getThumbnailFor(Image theOriginalImageForThumbnailCreation) {
		String aSOPInstanceUID = null;
		if(theOriginalImageForThumbnailCreation != null) {
			aSOPInstanceUID = 
				theOriginalImageForThumbnailCreation.
					getServerIndependentSOPInstanceUID();
		}
		// Returns null when no image was chosen, e.g. for an empty set, or when the image has no
		// UID.
		if (aSOPInstanceUID != null)
		{
			synchronized(itsThumbnails) {
				return itsThumbnails.get(aSOPInstanceUID);
			}
		}
		return null;
	}

	/**
	 * Gets a thumbnail for the specific {@link ImageSet} 
	 * instance. If the specified ImageSet does not have a thumbnail,
	 * returns the first thumbnail found for any image of the ImageSet.
	 * 
	 * @param theImageSet {@link ImageSet} the thumbnail
	 *  belongs to
	 */
	public Thumbnail getAnyThumbnail(ReadOnlyImageSet theImageSet){
		Thumbnail aThumbnail = getThumbnail(theImageSet);
		if(aThumbnail != null)
			return aThumbnail;
		// Falls back to the first thumbnail found for any image of the set, which covers sets
		// whose middle or first image has changed since the thumbnail was made.
		for(int i = 0; i < theImageSet.getImageFrameCount(); i++) {
			Image anImage = theImageSet.getImageSetElement(i).getImage();
			if(anImage != null) {
				String aSopInstanceUid = anImage.getServerIndependentSOPInstanceUID();
				if(aSopInstanceUid != null) {
					synchronized(itsThumbnails) {
						if(itsThumbnails.containsKey(aSopInstanceUid)) {
							aThumbnail = itsThumbnails.get(aSopInstanceUid);
							break;
						}
					}
				}
			}
		}
		return aThumbnail;
	}
	
	/**
	 * Called when the study associated with this thumbnail manager
	 * is no longer needed. Clears the thumbnail reference hash map.
	 */
	protected synchronized void dispose() {
		itsImageRequested.clear();
		itsListeners.clear();
		SwingEventDispatchThreadChecker.checkIsSwing();
		synchronized(itsThumbnails) {
			for (Thumbnail aThumbnail : itsThumbnails.values()) {
				aThumbnail.freeInstance();
			}
			itsThumbnails.clear();
		}
		itsStudyManager = null;
		itsStudyInstanceUID = null;
	}

	/**
	 * Updates all thumbnails displayed belonging to the study
	 * identified by the given study instance UID.
	 * 
	 * @param theStudyInstanceUID Study instance UID
	 */
	public void updateThumbnails(String theStudyInstanceUID) {
		ThumbnailChangeEvent theEvent = new ThumbnailChangeEvent(
				ThumbnailChangeEvent.EventType.RELOAD_THUMBNAIL,"");
		theEvent.setStudyInstanceUID(theStudyInstanceUID);
		notifyThumbnailChangeListeners(theEvent);
	}
	
	public void addPreviewThumbnail(String theDescription, int theImageCount,
			BufferedImage theImage, String theStudyInstanceUID) {
		notifyThumbnailChangeListeners(new ThumbnailChangeEvent(ThumbnailChangeEvent.EventType.ADDED_PREVIEW_THUMBNAIL,
				theDescription, theImageCount, theImage, theStudyInstanceUID));		
	}
	
	/**
	 * Removes the thumbnail for the specific {@link ImageSet}
	 * instance and notifies the listeners if isNotifyChange is true.
	 * 
	 * @param theImageSet {@link ImageSet} the thumbnail belongs to
	 * @param isNotifyChange Boolean variable
	 */
	public void removeThumbnail(ReadOnlyImageSet theImageSet, boolean isNotifyChange) {
		Image anImage = removeThumbnail(theImageSet);
		if (isNotifyChange) {
			ThumbnailChangeEvent anEvent = new ThumbnailChangeEvent(
					ThumbnailChangeEvent.EventType.REMOVE_THUMBNAIL,
					"");
			if (anImage != null) {
				Series owner = anImage.getOwner();
				if (owner != null) {
					anEvent.setStudyInstanceUID(owner.getStudyInstanceUID());
					anEvent.setSeriesInstanceUID(owner.getSeriesInstanceUID());
				}
			}
			notifyThumbnailChangeListeners(anEvent);
		}
	}
	
	/**
	 * Update the CAD markings indicators for the image sets.
	 * 
	 * @param theStudy Study
	 * @param theImageSets Array  of ImageSet
	 */
	public void updateOverlayIndicators(Study theStudy, ImageSet[] theImageSets) {
		if (theStudy == null || theImageSets == null) return;
		ImageSet anImageSet = null;
		Thumbnail aThumbnail = null;
		boolean isMGModality = false;
		int anIndex = 0;
	
		isMGModality = MammoUtils.isModalityMG(theStudy.getSeriesModalities());
		
		// update thumbnails
		if (isMGModality && theImageSets != null) {
			boolean isThumbnailUpdated = false;
			for (anIndex = 0; anIndex < theImageSets.length; anIndex++) {
				anImageSet = theImageSets[anIndex];
				aThumbnail = getThumbnail(anImageSet);
				if (aThumbnail != null) {
					boolean anOverlayIndicatorRequired = isOverlayIndicatorRequired(anImageSet);
					// Stays true once any set changes, so a single RELOAD_THUMBNAIL event is sent
					// for the whole study.
					isThumbnailUpdated = isThumbnailUpdated || (aThumbnail.isOverlayExists() != anOverlayIndicatorRequired);
					if(itsLogger.isDebugEnabled() && isThumbnailUpdated)
						itsLogger.debug("Thumbnail required an update due to overlay indicator change." +
								"Image set description is " +anImageSet.getImageSetDescription());
					aThumbnail.setOverlayExists(anOverlayIndicatorRequired);
				}
			}
			if(isThumbnailUpdated) {
				itsLogger.info("Thumbnails required an update due to overlay indicator change for "+
						theStudy.getStudyInstanceUID());
				updateThumbnails(theStudy.getStudyInstanceUID());
			}
		}
	}
	/**
	 * Clears all the requests and references stored for the thumbnails.
	 * This method should only be used when entire set of thumbnails needs
	 * to be freshly loaded.
	 *
	 */
	public void clear() {
		if (itsThumbnails.size() != 0) {
			for (Thumbnail aThumbnail : itsThumbnails.values()) {
				aThumbnail.freeInstance();
			}
			itsThumbnails.clear();
		}
		if(itsImageRequested.size() != 0) {
			itsImageRequested.clear();
			itsLogger.info("Clearing thumbnail load request.");
		}
		
	}

	private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter,String theMethodName) 
    {
    	if( theCounter != null && itsDataCollector != null ) 
    	{ 
    		itsDataCollector.addInfo( theMethodName, theCounter.stop() ); 
    	}
    }
    
    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter) 
    {
    	if( theCounter != null ) 
    	{ 
    		theCounter.reset(); 
    	}
    }
    
    public String getPerformanceInfo() {
        if(itsDataCollector != null) {
        	return itsDataCollector.getInfoAsHTML("ThumbnailManager(Class)");
        }
        return null;

	}
	
	public void clearPerformanceLog() {
		if(itsDataCollector != null) {
			itsDataCollector.clearPerformanceLog();
		}
	}
	
	public interface ThumbnailChangeListener {
		public void thumbnailChanged(ThumbnailChangeEvent theEvent);
	}   
	
	public interface ThumbnailHeaderListener {
		public void updateThumbnailHeader(Image theImage);
	}   
	
	/**
	 * Methods that fires a custom thumbnail change event with 
	 * the Rectangle and ImageSet object. This event should be used sparingly because
	 * each listener might get an event back and do some work.
	 * 
	 * @param ImageSet theImageSet
	 * @param Rectangle theQuadrantRegion
	 */
	public void updateThumbnailQuadrantRegion(ReadOnlyImageSet theImageSet,Rectangle theQuadrantRegion) {
		
		ThumbnailQuadrantRegion aThumbnailQuadrantRegion = new ThumbnailQuadrantRegion(theImageSet,theQuadrantRegion);
		notifyThumbnailChangeListeners(aThumbnailQuadrantRegion);
		// Listeners are called synchronously and the event is cleared right afterwards, so a
		// listener must not keep it for later.
		aThumbnailQuadrantRegion.dispose(); aThumbnailQuadrantRegion = null;
	}
	
    /**
     * A THUMBNAIL_UPDATED event that also carries a quadrant rectangle and the image set it
     * belongs to.
     */
    public static class ThumbnailQuadrantRegion extends ThumbnailChangeEvent
    {
    	private Rectangle itsQuadrantRegion;
    	private ReadOnlyImageSet itsReadOnlyImageSet;
    	
    	public ThumbnailQuadrantRegion(ReadOnlyImageSet theSet,Rectangle theQuadrantRegion) {
    		super(ThumbnailChangeEvent.EventType.THUMBNAIL_UPDATED, "");
    		itsQuadrantRegion = theQuadrantRegion;
    		itsReadOnlyImageSet = theSet;
    	}
    	
    	public void dispose() {
    		itsQuadrantRegion = null; 
    		itsReadOnlyImageSet = null;
    	}
    	
    	public Rectangle getQuadrantRegion() {return itsQuadrantRegion;}
    	
    	public ReadOnlyImageSet getReadOnlyImageSet() {return itsReadOnlyImageSet;}
    }
    
    /**
     * Request to load a thumbnail
     * 
     * @param theImage Image
     * @return boolean true if the thumbnail request is placed. Else false
     */
    public boolean requestThumbnailImage(Image theImage) {
        return requestThumbnailImage(theImage, false);
    }
    
    /**
     * Request to load a thumbnail
     * 
     * @param theImage Image
     * @param theReloadImage boolean
     * @return boolean true if the thumbnail request is placed. Else false
     */
    private boolean requestThumbnailImage(Image theImage, boolean theReloadImage) {
        boolean isRequestPlaced = false;
    
        // Image may be invalid because it was just removed
        if (theImage != null && (!hasThumbnail(theImage) || !hasValidThumbnail(theImage) || theReloadImage)) {
            if (theImage != null) {
                int imageFrameCount = 1;
                boolean overlayIndicatorRequired = false;
                // A lone image counts as one frame, and the study modalities are reached through
                // the image's series and that series' owner.
                boolean modalityMG = MammoUtils.isModalityMG(theImage.getOwner().getOwner().getSeriesModalities());
                isRequestPlaced = requestThumbnail(theImage, modalityMG, overlayIndicatorRequired, imageFrameCount);
            }
        }
        return isRequestPlaced;
    }

    /**
     * Determines whether a thumbnail has been created for the image
     * 
     * @param theImage
     *            representing the image for which to check
     * @return true if there is a thumbnail already created
     */
    private boolean hasThumbnail(Image theImage) {
        return getThumbnail(theImage) != null;
    }

    /**
     * Returns the thumbnail for the specific {@link Image} instance initialized
     * with this {@link ThumbnailManager}
     * 
     * @param theImage
     *            {@link Image} the thumbnail belongs to
     */
    public Thumbnail getThumbnail(Image theImage) {
        return getThumbnailFor(theImage);
    }
    
    /**
     * Determines whether a loaded, valid thumbnail exists for an Image
     * 
     * @param theImage
     *            {@link Image} object
     * @return true if there is a valid thumbnail
     */
    private boolean hasValidThumbnail(Image theImage) {
        boolean isValid = false;
        Thumbnail thumbnail = getThumbnail(theImage);
        if (thumbnail != null) {
            isValid = thumbnail.getStatus() == Thumbnail.ThumbnailStatus.LOADED;
        }
        return isValid;
    }
 }
