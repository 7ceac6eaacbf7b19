package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import org.apache.log4j.Logger;

/**
 * Base for series windows that show 2D image frames. It keeps the image set and the index of the
 * displayed element. Subclasses do the actual frame change and the window/level sharing.
 */
public abstract class AbstractSeries2DWindow extends AbstractSeriesWindow {
	
	/* For serialization */
	private static final long serialVersionUID = 5296454649431070138L;

	static final Logger logger = Logger.getLogger(AbstractSeries2DWindow.class);

	/* The ImageModels and ImageWindowModels */
	protected ReadOnlyImageSet m_imageFrameCollection;
	/**
	 * Index into m_imageFrameCollection. It is read and written through synchronized accessors, so
	 * it is guarded by this object's lock.
	 */
	protected int m_currentImageFrameIndex;
	
	
	
	/*=========================*\
    |*  Constructor            *|
    \*=========================*/
	public AbstractSeries2DWindow(ReadOnlyImageSet theCollection) {
		// Hands the collection to the superclass and keeps it here as well, so that
		// getImageFrameCollection and isMultiFrameCollection can read it.
		super(theCollection);
		m_imageFrameCollection = theCollection;
	}
	
	
	/**
	 * No-argument constructor
	 */
	public AbstractSeries2DWindow() {
		super();
	}
	
	
	/**
	 * Constructor that also sets the SeriesWindow manager
	 * @param theCollection the collection of images and their presentation
	 * 		  size and display position to draw in the SeriesWindow
	 * @param seriesContainer its parent
	 */
	public AbstractSeries2DWindow(ReadOnlyImageSet theCollection, SeriesWindowManager seriesContainer) {
		super(theCollection, seriesContainer);
		// Kept here as well as in the superclass, so that getImageFrameCollection and
		// isMultiFrameCollection can read it.
		m_imageFrameCollection = theCollection;
	}
	
	
	
	/* Sets and gets */
	/**
	 * Get the ImageFrameCollection 
	 * @return the ImageFrameCollection in this series window
	 */
	public synchronized ReadOnlyImageSet getImageFrameCollection() {
		return m_imageFrameCollection;
	}
	

	/**
	 * Retrieves whether this image frame collection is of multiframes or single frames
	 * 
	 * @return true if the collection is a multiframe, otherwise false
	 */
	public boolean isMultiFrameCollection() {
		// Only element 0 is checked. A null or empty set counts as not multiframe, and a first
		// image with 3 frames gives true.
		final ReadOnlyImageSet imageSet = this.getImageFrameCollection();
		if (imageSet == null || imageSet.isEmpty()) {
			return false;
		}
		final Image image = imageSet.getImageSetElement(0).getImage();
		return image != null && image.getNumberOfFrames() > 1;
	}
	
	
	/**
	 * Returns the frame index for the ImageSetElement that is currently being displayed. 
	 * 
	 * @return the current image frame caching index within the owning 
	 * 		   <code>SeriesWindow</code>
	 */
	@Override
	public synchronized int getCurrentImageFrameIndex() {
		return m_currentImageFrameIndex;
	}


	/**
	 * Sets the current displayed image frame caching index, but does not actually change the displayed image.
	 * 
	 * @param imageFrameIndex -- image frame index to choose.
	 */
	public synchronized void setCurrentImageFrameIndex(int imageFrameIndex) {
		// These checks run only when assertions are enabled. Otherwise any index is stored
		// unchecked. The valid range is 0 to getImageFrameCount() - 1.
		assert imageFrameIndex >= 0;
		assert imageFrameIndex < m_imageFrameCollection.getImageFrameCount();
		m_currentImageFrameIndex = imageFrameIndex;
	}
	
	
	/**
	 * Causes the ImageSet to update the selected frame to be the one instructed by the parameters.
	 * 
	 * @param theRequestedImageFrame
	 * @param imageLoadComplete
	 */
    public void requestImageFrameIndexChange(int theRequestedImageFrame, ImageWindow.ImageLoadComplete imageLoadComplete) {
    	// Refreshes presentation settings but leaves the presentation state and the selection
    	// state unchanged.
    	requestImageFrameIndexChange(theRequestedImageFrame, imageLoadComplete, true /* updatePresentationSettings */, false /* updatePresentationState */, false /* updateSelectionState */);
    }

    
    /**
     * Causes the ImageSet to update the selected frame to be the one instructed by the parameters.
     * 
     * @param theRequestedImageFrame
     * @param imageLoadComplete
     * @param updatePresentationSettings
     * @param updatePresentationState
     * @param updateSelectionState
     */
    protected abstract void requestImageFrameIndexChange(int theRequestedImageFrame,
                                                         ImageWindow.ImageLoadComplete imageLoadComplete,
                                                         boolean updatePresentationSettings,
                                                         boolean updatePresentationState,
                                                         boolean updateSelectionState);
    
    
	/**
	 * Get the GUI/interaction manager
	 * 
	 * @return interaction manager
	 */
    public abstract ImageWindowManager getImageWindowManager();

    
    /**
     * Causes this WindowLevelAttribute to be shared with all the other ImageWindow's that are showing the same image.
     * 
     * @param presentationState 
     * @param windowLevelType 
     */
    public abstract void updateAndShareWindowLevel(PresentationState presentationState, WindowLevelImageOperation.WindowLevelType windowLevelType);
    
    
	/**
	 * to notify this current imagewindowmanager to remove those image windows 
	 * that are referencing to this windowlevel attribute
	 */
    public abstract void unshareWindowLevelAttribute();
    
    
    /**
     * Sets the ImageOperation that provides the window/level
     * @param s -- the name of the window/level ImageOperation to set
     */
    public abstract void setWindowLevelMode(String s);
    
}
