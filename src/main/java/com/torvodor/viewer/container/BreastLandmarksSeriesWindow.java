/*
 * Shows one frame of an image set in a single 1x1 image pane for editing breast localization
 * landmarks, with a title button bar above it. The constructor builds the image container from the
 * given frame index and marktation and sets the current frame before anything is shown. Frame
 * changes are applied only for BTO image sets: the request is clamped, then applied on the Swing
 * event thread, and listeners are told once the pane has its new image model. Most of the other
 * base-class hooks do nothing or return fixed values. `purgeData` releases the container, mouse
 * handler and title bar, and `dispose` runs it before the base class disposes.
 */
package com.torvodor.viewer.container;

import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.SwingInvoker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingConstants;

public class BreastLandmarksSeriesWindow extends AbstractSeries2DWindow {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the single image pane; it is null after `purgeData`, so readers such as
     * `getFirstImageWindow` must check it first.
     */
    private BreastLandmarksImageWindowManager itsImageContainer;
    private MouseModeSet itsMouseModeHandler;
    private TitleButtonBar itsTitleButtonBar;

    public BreastLandmarksSeriesWindow(
            SeriesWindowManager theSeriesWindowManager,
            ReadOnlyImageSet theImageSet,
            int theFrameIndex,
            BreastLocalizationMarktation theMarktation) {
        super(theImageSet, theSeriesWindowManager);
        setLayout(new BorderLayout());
        setBackground(Color.BLACK);
        // The container gets its own 1x1 layout, and the frame index and marktation are passed
        // straight through to it.
        itsImageContainer = new BreastLandmarksImageWindowManager(
                new LayoutModel(1, 1), this, theImageSet, theFrameIndex, theMarktation);

        // The frame index is looked up in the base-class collection, and that element's image
        // frame number becomes the current index.
        ImageSetElement aTargetImageFrame = m_imageFrameCollection.getImageSetElement(theFrameIndex);
        setCurrentImageFrameIndex(aTargetImageFrame.getImageFrameNumber());           

        add(itsImageContainer, BorderLayout.CENTER);
        itsImageContainer.revalidate();
        itsImageContainer.repaint();

        revalidate();
        repaint();

        // The title bar is added after the image container and takes the NORTH region above it.
        itsTitleButtonBar = new TitleButtonBar(this, "imageToolBarBreastLandMarkWindow", itsImageSet.getStudy());
        add(itsTitleButtonBar, BorderLayout.NORTH);
    }
    
    @Override
    public void dispose() {
        // Child components are released first, so the base class disposes a window with nothing
        // left attached.
        this.purgeData();
        super.dispose();
    }

    @Override
    public StudyIPS getStudyIPS() {
        return null;
    }

    @Override
    public synchronized MouseModeSet getMouseModeHandler() {
        if (itsMouseModeHandler == null) {
            itsMouseModeHandler = new BreastLandmarksEditorMouseModeSet(this);
        }
        return itsMouseModeHandler;
    }

    @Override
    public CommandAdapter getRightClickMenu() {
        return null;
    }

    @Override
    public LayoutModel getLayoutModel() {
        // Returns a new 1x1 model on each call, not the instance given to the image container.
        return new LayoutModel(1, 1);
    }

    @Override
    public void setDICOMOverlayVisible(boolean value) {
    }

    @Override
    public void updateWindowTitle() {
        
    }

    @Override
    public boolean isDICOMOverlayVisible() {
        return false;
    }

    @Override
    public OutputStream writeXML() {
        return null;
    }

    @Override
    public void replaceWindow(InputStream xmlInputStream) {
    }

    @Override
    public void purgeData() {
        // Each release is guarded by a null check and then nulls the field, so a second call to
        // `purgeData` does nothing.
        if (itsImageContainer != null) {
            remove(itsImageContainer);
            itsImageContainer.freeInstance();
            itsImageContainer = null;
        }
        if (itsMouseModeHandler != null) {
            itsMouseModeHandler.dispose();
            itsMouseModeHandler = null;
        }

        if (itsTitleButtonBar != null) {
            this.remove(itsTitleButtonBar);
            itsTitleButtonBar.freeInstance();
            itsTitleButtonBar = null;
        }
    }
    
    @Override
    public String toString() {
        return "";
    }
    
    @Override
    public boolean isInMarkerMode() {
        return false;
    }

    @Override
    public TitleButtonBar getTitleButtonBar() {
        return itsTitleButtonBar;
    }

    @Override
    protected int applyToImageWindows(int theStartingWindowIndex,
            int theEndingWindowIndex, ImageWindowProcessor theProcessor) {

        // The processor is never called and zero is returned, whatever range is given.
        return 0;
    }

    @Override
    protected int getImageWindowCount() {
        // Fixed at one, matching the 1x1 layout of the container.
        return 1;
    }

    @Override
    protected ImageWindow getSelectedImageWindow() {
        // Always null; callers that need the pane use `getFirstImageWindow` instead.
        return null;
    }

    @Override
    public void setAnnotationVisible(boolean isVisible) {
    }


    @Override
    public void setUSRegionsVisible(boolean isVisible) {
    }

    @Override
    public void updateCADMarkings() {
    }

    @Override
    protected void setSelectedState(boolean selectedState) {
    }

    @Override
    public ImageWindowManager getImageWindowManager() {
        return itsImageContainer;
    }

    @Override
    public void updateAndShareWindowLevel(PresentationState thePresentationState,
                                          WindowLevelImageOperation.WindowLevelType theWindowLevelType) {
        // no-op
    }

    @Override
    public void unshareWindowLevelAttribute() {
        // no-op
    }

    @Override
    public void setWindowLevelMode(String windowLevelMode) {

    }
    
    public ImageWindow getFirstImageWindow() {
        if (itsImageContainer != null) {
            // Casts the first slot, so this relies on the container holding at least one window.
            return (ImageWindow) itsImageContainer.getWindows()[0];
        }
        return null;
    }
    
    @Override
    protected void requestImageFrameIndexChange(final int theRequestedImageFrame,
            final ImageWindow.ImageLoadComplete imageLoadComplete,
            final boolean thePrimaryRequest,
            final boolean theManualLinkingTriggeredFlag,
            final boolean theThreeDCursorTriggeredFlag) {
  
        if (m_imageFrameCollection != null) {         
            // Only BTO image sets are handled; for any other set, or a null collection, the
            // request is dropped without any callback.
            if (m_imageFrameCollection.isBTOImageSet() ) {
                ImageSetElement imageSetElem = m_imageFrameCollection.getImageSetElement(m_currentImageFrameIndex);
                if (imageSetElem == null || imageSetElem.getImage() == null) {
                    return;
                }
                
                // The frame limit comes from the image of the current element, not of the
                // requested one.
                int maxFrameNumber = imageSetElem.getImage().getNumberOfFrames();   
                
                // Clamps the request into [0, max-1]; with 10 frames, -3 becomes 0, 12 becomes 9
                // and 4 stays 4.
                int boundedRequestedFrameNumber = theRequestedImageFrame < 0 ? 0 : (theRequestedImageFrame >= maxFrameNumber) ? maxFrameNumber - 1 : theRequestedImageFrame; 
                               
                // The pane update is wrapped in a `Runnable` so it runs through `SwingInvoker` on
                // the event dispatch thread.
                Runnable aRunnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        SelectedPanel[] imageWindows =  itsImageContainer.getWindows();
                        ImageWindow imageWindow = (ImageWindow) imageWindows[0];
                        ImageWindow.SetImageModelCompletedHandler aSetImageModelCompletedCallback = null;
                        ImageWindow.SetImageModelCompletedHandler aCurrentSetImageModelCompletedCallback = null;
                        ImageWindow.ImageLoadComplete aLoadCompleteCallback = null;
                        
                        int requestedFrameNumber = boundedRequestedFrameNumber;
                        
                        try {
                            final int aDelta = requestedFrameNumber - getCurrentImageFrameIndex();                   
                                                       
                            imageWindow = (ImageWindow) imageWindows[0];
                          
                            // A zero delta builds no event, so the completion handler passed on
                            // stays null and listeners are not notified.
                            if (aDelta != 0) {
                            
                                // need to notify listener on first image window completion
                                ImageSetElement aTargetImageFrame = m_imageFrameCollection.getImageSetElement(requestedFrameNumber);
                            
                                // The event carries the delta and target element; it is sent only
                                // when the pane reports its image model is set, and listener
                                // exceptions are swallowed.
                                final ImageFrameChangedSeriesWindowEvent anEvent = new PrimaryImageFrameChangedSeriesWindowEvent(BreastLandmarksSeriesWindow.this, aDelta, aTargetImageFrame, null);
                                aSetImageModelCompletedCallback = new ImageWindow.SetImageModelCompletedHandler() {
        
                                    @Override
                                    public void completed(Image theImage, ImageFrame theImageFrame) {
                                        try {
                                            
                                            notifyListeners( anEvent );
                                        } catch (Exception e) {
                                        }                                            
                                    }
                                };                       
                            }                                                        
                        
                            // The current index is updated before the load starts, so later
                            // requests measure their delta from the new frame.
                            setCurrentImageFrameIndex( requestedFrameNumber );
                        
                            aLoadCompleteCallback = imageLoadComplete;
                            aCurrentSetImageModelCompletedCallback = aSetImageModelCompletedCallback;                                                
                                                                                   
                            // This checks against the collection's frame count, which can differ
                            // from the image's frame count used for clamping.
                            if( requestedFrameNumber < m_imageFrameCollection.getImageFrameCount() )
                            {  
                                ImageSetElement imageInfo = m_imageFrameCollection.getImageSetElement( requestedFrameNumber++ );
                                assert( imageInfo != null );                     
                                Image image = imageInfo.getImage();
                                int imageFrameNumber = imageInfo.getImageFrameNumber();                                                          

                                imageWindow.setImageModel(image, imageFrameNumber, imageLoadComplete, aCurrentSetImageModelCompletedCallback);                
                            }
                        } catch (RuntimeException anException) {
                            if (aLoadCompleteCallback != null) {
                                aLoadCompleteCallback.imageLoaded(null, null);
                            }
                            throw anException;
                        }
                    }
                };
                SwingInvoker.runInEventDispatcher(aRunnable, false);               
            }
        }     
    }
    
    @Override
    protected void reAdjustSlicePositionIndicatorLocationIfNeeded(ImageWindow theWindow) {
        try {
            Point2D point = null;                         
            // EAST places the indicator at (1,1) and NORTH at (0,1); any other edge passes null,
            // and all exceptions are swallowed.
            int edge = getEdgeForSlicePositionIndicator(theWindow);           
            
            if (edge == SwingConstants.EAST) {
                point = new Point2D.Double(1, 1);
            }
            if (edge == SwingConstants.NORTH) {
                point = new Point2D.Double(0, 1);
            }                       
            setSlicePositionIndicatorLocation(point);            
        } catch (Exception aException) {
        }  

    }
}
