package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.RenderingPerformanceDataCollector;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.SwingInvoker;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow
        implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener {
	
	private static final Logger m_logger  = Logger.getLogger(Series2DWindow.class);
	
    
    private ImageWindowManager m_imageWindowManager;
    /**
     * One blocker per window, reused by every call to requestImageFrameIndexChangeAndBlock.
     */
    private final RequestImageFrameChangeBlocker itsRequestImageFrameChangeBlocker = new RequestImageFrameChangeBlocker();
    
    private SeriesSort.SortType m_seriesSortType = null;
    private boolean            m_globalStackMode;

    private boolean             itsScrollMGMode;
    
    private RenderingPerformanceDataCollector.PerformanceCounter itsRequestFrameChangeCounter;
    
//-------------------------------------------------------------------------------------------
    private static class RequestImageFrameChangeBlocker
            implements ImageWindow.ImageLoadComplete
    {
        private boolean     itsDone;
        private Set<Thread> itsWaiters = new LinkedHashSet<Thread>();
        
        @Override
        public void imageLoaded(Image theImage, ImageFrame theImageFrame)
        {
            synchronized (this)
            {
                // The flag is set under the monitor. If the load finishes before waitUntilDone is
                // entered, the waiter sees the flag already true and returns without waiting, so
                // the completion is not lost.
                itsDone = true;
                
                notify();
            }
        }
        
        /**
         * Blocks the caller until imageLoaded sets the done flag, or until requestTermination
         * interrupts it. The loop re-checks the flag after every wakeup, so a spurious wakeup
         * waits again.
         */
        private synchronized void waitUntilDone()
        {
            while (!itsDone)
            {
                try
                {
                    itsWaiters.add(Thread.currentThread());
                    // wait releases this monitor, so imageLoaded and requestTermination can enter
                    // while a thread is parked here.
                    this.wait();
                }
                catch (InterruptedException anException)
                {
                    // Move to cleanup.
                    break;
                }
                finally
                {
                    // Runs on every exit, interrupted or not, so requestTermination never
                    // interrupts a thread that has already left.
                    itsWaiters.remove(Thread.currentThread());
                }
            }
            
            // Preserve context if we were interrupted,
            // otherwise switch back to not done.
            if (!Thread.interrupted())
            {
                // Resets the flag so the next blocking request on this shared blocker waits for
                // its own load.
                itsDone = false;
            }
        }
        
        /**
         * Interrupts every thread parked in waitUntilDone, which makes each one leave its wait
         * loop.
         */
        private synchronized void requestTermination()
        {
            for (Thread aThread : itsWaiters)
            {
                aThread.interrupt();
            }
        }
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void setAnnotationVisible(boolean isVisible)
    {
        // Each window loop does nothing until a window manager is set. The casts assume every
        // managed panel is an ImageWindow.
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).setAnnotationVisible(isVisible);
                ((ImageWindow)allWindows[i]).forceRepaint();
            }
            updateWindowTitle();        
        }
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public boolean isInMarkerMode() {
        // True as soon as any window is in marker mode, and false when there is no manager or no
        // windows.
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                boolean isMarkerVisible = ((ImageWindow)allWindows[i]).isInMarkerMode();
                if (isMarkerVisible)
                    return true;
            }
        }
        return false;
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void toggleToFullAnnotation(boolean permanent)
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).toggleToFullAnnotation(permanent);
            }
        }
    }

//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void toggleToMarker(boolean force) {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).toggleToMarker(force);
            }
        }
    }
    
    @Override
    public void setUSRegionsVisible(boolean isVisible)
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (SelectedPanel window : allWindows) {
                ((ImageWindow)window).setUSRegionsVisible(isVisible);
                ((ImageWindow)window).forceRepaint();                
            }
        }
    }
    
//*******************************************************************************************
//*******************************************************************************************
    @Override
    public void updateCADMarkings()
    {
        if (m_imageWindowManager != null)
        {
            SelectedPanel[] allWindows = m_imageWindowManager.getWindows();
            for (int i = 0; i < allWindows.length; i++) 
            {
                ((ImageWindow)allWindows[i]).updateCADMarkings();
                ((ImageWindow)allWindows[i]).forceRepaint();
            }
        }
    }

    /**
     * This method returns the total number of image frames in this series.
     */
    public synchronized int getTotalNumImageFrames()
    {
        // Returns 0 while no frame collection is set.
        if (m_imageFrameCollection != null)
            return m_imageFrameCollection.getImageFrameCount();
        else
            return 0;
    }
    
    public SeriesSort.SortType getSeriesSortType()
    {
        return m_seriesSortType;
    }
    
    public void setSeriesSortType(SeriesSort.SortType seriesSortType)
    {
        // Multi-frame series are left unsorted; only element 0's frame count is checked.
        if (getImageFrameCollection().getImageSetElement(0).getImage().getNumberOfFrames() > 1)
        {
            m_logger.warn("setSeriesSortType: currently does not support sorting of MF images");
            return;
        }
        
        // Sorting replaces the elements of the set in place, which needs the concrete ImageSet
        // type.
        if (!(getImageSet() instanceof ImageSet)) 
        {
            m_logger.warn("setSeriesSortType: invalid ImageSet type.. not supported: " + getImageSet());
            return;
        }
        
        // The type is stored before it is checked. A null type is stored, and nothing is sorted or
        // repainted.
        m_seriesSortType = seriesSortType;
        m_logger.info("setSeriesSortType: " + seriesSortType);
        
        ImageSet currentImageSet = (ImageSet)getImageSet();
        
        // sort keys are DICOM tags: (0020,0032), (0008,0032), (0020,0013), (0018,0086)
        ArrayList<ReadOnlyImageSet.SortKey> sortKey = new ArrayList<ReadOnlyImageSet.SortKey>();
        if (m_seriesSortType != null) {
            if (m_seriesSortType.equals(SeriesSort.SortType.SortImagePositionAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097202, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImagePositionDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097202, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageTimeAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(524338, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageTimeDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(524338, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageNumberAscending)) 
                sortKey.add(new ReadOnlyImageSet.SortKey(2097171, true)); 
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageNumberDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(2097171, false));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageEchoPositionAscending))
                sortKey.add(new ReadOnlyImageSet.SortKey(1572998, true));
            else if (m_seriesSortType.equals(SeriesSort.SortType.SortImageEchoPositionDescending))
                sortKey.add(new ReadOnlyImageSet.SortKey(1572998, false));
            else 
            {
                m_logger.warn("setSeriesSortType: unsupported type: " + seriesSortType);
                return;
            }
                        
            // Exactly one result is applied. More than one is skipped and logged, and an empty
            // list only logs.
            List<ReadOnlyImageSet.SortResult> sortResult = currentImageSet.sort(sortKey, m_imageWindowManager.getStudyManager());
            if (sortResult.size() > 0)
            {
                if (sortResult.size() > 1)
                {
                    m_logger.warn("setSeriesSortType: incorrect API usage; sort apply skipped!!"); 
                    return;
                }
                //
                // currently only a single sort is valid at any point.
                //
                ImageSet aSet = (ImageSet)sortResult.get(0).getSortedImages();
                // The same ImageSet instance is kept, with only its elements replaced.
                currentImageSet.setImageSetElements(aSet.getImageSetElements());
                
                // Captured before setSeriesData, which is followed by restoring these values.
                boolean isDICOMOverlayVisible = isDICOMOverlayVisible();
                boolean isDICOM6000Visble = isDICOM6000OverlayVisible();
                
                boolean isGrouped = isGrouped();
                boolean isGlobalStack = isGlobalStack();
                
                setSeriesData(currentImageSet);
                
                //
                // restore the DICOM overlay state from before setSeriesData
                //
                setDICOMOverlayVisible(isDICOMOverlayVisible);
                setDICOM6000OverlayVisible(isDICOM6000Visble);
                //
                // restore the linking mode from before setSeriesData
                //
                setGrouped(isGrouped);
                setGlobalStack(isGlobalStack);

                // Re-selects this window once the new data is in place.
                requestSelection(this);
            }
            else
                m_logger.warn("setSeriesSortType: null results");
            
            // Repaints even when the sort produced no result.
            repaint();
        }
    }
    
    /**
     * Builds the "index of count" title for the frame at the current index plus additionalOffset.
     * Indices are shown 1-based, and -1 is shown as "?". In global stack or scroll MG mode the
     * text starts with "* ", and the index is relative to the image set that holds the frame.
     * Example: sets of 10 and 20 frames with combined index 14 give previousImageCount 10, index
     * 14 - 10 = 4, and the text "* 5 of 20".
     */
    public String getImageCountTitleString(int additionalOffset)
    {
    	// Stays 1 when no set holding the frame is found.
    	int aSeriesFrameCount = 1;
        StringBuilder aString = new StringBuilder(16);

        ImageSetElement imageInfo = m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex() + additionalOffset);
        int previousImageCount = 0;
        if (m_globalStackMode || itsScrollMGMode)
        {
            aString.append("* ");
            try
            {
                StudyManager aStudyManager = getStudyManager();
                List<ImageSet> aImageSetsRaw = null;
                if (aStudyManager != null)
                {
                    String anImageSetDescription = m_imageFrameCollection.getImageSetDescription();
                    
                    List<ImageSet> studyImageSets = aStudyManager.getScrollImageSetList(anImageSetDescription);
                    if (m_globalStackMode)
                    {
                        aImageSetsRaw = aStudyManager.getImageSetsRaw(m_imageFrameCollection.getStudy().getStudyInstanceUID());                        
                    }
                    else
                    {
                        if (studyImageSets == null)
                        {
                            // With no scroll list, numbering is per series, as in normal mode. For
                            // MG, though, the index is looked up for frame 0 of the image rather
                            // than its frame number.
                            int aFrameIndexInSeries = -1;
                            boolean isModalityMG = MammoUtils.isModalityMG(imageInfo.getImage().getOwner().getOwner().getSeriesModalities());
                            if (isModalityMG)
                                aFrameIndexInSeries = m_imageFrameCollection.getImageFrameIndex(imageInfo.getImage(), 0);
                            else
                                aFrameIndexInSeries = imageInfo.getImageFrameIndexInSeries();
                            aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));
    
                            // Series Frame Count Determination
                            if (isModalityMG)
                                aSeriesFrameCount = m_imageFrameCollection.getImageFrameCount();
                            else
                                aSeriesFrameCount = m_imageFrameCollection.getSeriesFrameCountInCollection(imageInfo.getImage().getOwner());
                        }
                        else
                        {
                            aImageSetsRaw = studyImageSets;
                        }
                    }
    
                    // Sums the frame counts of the sets before the one holding the frame. If no
                    // set holds it, the sum covers all sets and the count stays 1.
                    if (aImageSetsRaw != null)
                    {
                        // Series Frame Count Determination
                        for (ImageSet aImageSet : aImageSetsRaw)
                        {
                            int imageFrameIndex = aImageSet.getImageFrameIndex(imageInfo.getImage(), imageInfo.getImageFrameNumber());
                            if (imageFrameIndex != -1)
                            {
                                aSeriesFrameCount = aImageSet.getImageFrameCount();
                                break;
                            }
                            previousImageCount += aImageSet.getImageFrameCount();
                        }
                    }
                }
    
                // Image Index Determination
                if (aImageSetsRaw != null)
                {
                    // Converts the combined index into an index within the set found above.
                    int aFrameIndexInSeries = getCurrentImageFrameIndex() + additionalOffset - previousImageCount;
                    aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));
                }            
            }
            catch (Exception theException)
            {
                // Any failure in the stack-mode lookup shows "? " in place of an index.
                aString.append("? ");
            }
        }
        else
        {
            int aFrameIndexInSeries = -1;
            boolean isModalityMG = MammoUtils.isModalityMG(imageInfo.getImage().getOwner().getOwner().getSeriesModalities());
            // MG indices come from the collection itself, so each MG frame is numbered within the
            // whole collection rather than within its series.
            if (isModalityMG)
                aFrameIndexInSeries = m_imageFrameCollection.getImageFrameIndex(imageInfo.getImage(), imageInfo.getImageFrameNumber());
            else
                aFrameIndexInSeries = imageInfo.getImageFrameIndexInSeries();
            aString.append(aFrameIndexInSeries == -1? "?" : String.valueOf(aFrameIndexInSeries + 1));

            // Series Frame Count Determination
            if (isModalityMG)
                aSeriesFrameCount = m_imageFrameCollection.getImageFrameCount();
            else
                aSeriesFrameCount = m_imageFrameCollection.getSeriesFrameCountInCollection(imageInfo.getImage().getOwner());
        }

        aString.append(" of ");
        aString.append(aSeriesFrameCount == -1? "?" : String.valueOf(aSeriesFrameCount));
        
        return aString.toString();
    }
    
//-------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------
    private void processImageRequest(ImageWindow imageWindow, int requestedImage,
                                     ImageWindow.ImageLoadComplete imageLoadComplete, 
                                     ImageWindow.SetImageModelCompletedHandler theSetImageModelCompletedHandler)
    {
        ImageSetElement imageInfo = m_imageFrameCollection.getImageSetElement(requestedImage);

        // Checked only when assertions are enabled. Otherwise a null element fails on the next
        // line.
        assert imageInfo != null;
        
        Image image           = imageInfo.getImage();
        int   imageFrameNumber = imageInfo.getImageFrameNumber();

        // A window that refuses the model leaves the request dropped. It is only logged.
        boolean processedImage = imageWindow.setImageModel(image,
                                                           imageFrameNumber,
                                                           imageLoadComplete,
                                                           theSetImageModelCompletedHandler);
        if (! processedImage)
        {
            m_logger.info("processImage: first image window cannot accept change image request");
        }
    }
    
    public void requestImageFrameIndexChangeAndBlock(int theRequestedImageFrame,
                                                     boolean thePrimaryRequest,
                                                     boolean theManualLinkingTriggeredFlag)
    {
        // This only warns and carries on. The call still blocks whichever thread made it until the
        // load completes.
        if (SwingInvoker.isEventDispatchThread())
        {
            m_logger.warn("requestImageFrameIndexChangeBlock() should NOT be called from the SWING/AWT thread, or else it will block the UI");
            Thread.dumpStack();
        }
        
        startTimer(itsRequestFrameChangeCounter);
        requestImageFrameIndexChange(theRequestedImageFrame, itsRequestImageFrameChangeBlocker, thePrimaryRequest, theManualLinkingTriggeredFlag);
        // Waits only after the request has been issued with the blocker as its completion
        // callback.
        itsRequestImageFrameChangeBlocker.waitUntilDone();
        stopTimer(itsRequestFrameChangeCounter, "requestImageFrameIndexChangeAndBlock");
    }

    public void requestImageFrameIndexChange(int theRequestedImageFrame,
                                             ImageWindow.ImageLoadComplete imageLoadComplete,
                                             boolean thePrimaryRequest, 
                                             boolean theManualLinkingTriggeredFlag)
    {
        // Forwards with the trailing flag false.
        requestImageFrameIndexChange(theRequestedImageFrame,
                                     imageLoadComplete,
                                     thePrimaryRequest,
                                     theManualLinkingTriggeredFlag,
                                     false);
    }
    
    @Override
    public void requestImageFrameIndexChange(
            int theRequestedImageFrame,
            ImageWindow.ImageLoadComplete imageLoadComplete)
    {
        // Active windows are cleared before the request and this window is marked active at the
        // requested frame afterwards. The request is sent as primary and not manually linked.
        ImageCacheManager.getInstance().resetActiveWindows(this);
        requestImageFrameIndexChange(theRequestedImageFrame, imageLoadComplete, true, false);
        ImageCacheManager.getInstance().setActiveWindow(this, true, theRequestedImageFrame);
    }    
        
}
