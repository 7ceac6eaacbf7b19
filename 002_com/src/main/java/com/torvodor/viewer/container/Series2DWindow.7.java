package com.torvodor.viewer.container;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.marktation.MarktationEditor;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.app.AutoScrollController;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.image.FreeTextGlassPane;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.EmptyViewportMenu;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.SwingInvoker;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow implements
        PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener {

    private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);

    private ImageWindowManager m_imageWindowManager;

    private StudyIPS m_studyIPS;

    // cached presentation states, freed in purgeData
    private final Map<String, StudyIPS> m_studyIPSMap = new HashMap<>();

    private TitleButtonBar m_titleButtonBar;

    private SeriesDropTarget m_seriesDropTarget;

    private TorvodorDragSource m_seriesDragSource;

    private TorvodorTransferable m_dndTransferable;

    private EmptyViewportMenu m_emptyViewportHandler;

    private boolean m_dicomOverlayState;

    ColorMap m_colorMap = null;

    private ToolBarButton itsAppTitlebarPrefs;

    private CineController m_cineController;

    private AutoScrollController m_AutoScrollController;

    private MouseModeSet m_mouseModeHandler;

    private boolean m_globalStackMode;

    private boolean m_isGrouped;

    private ReadOnlyImageSet itsCurrentSetInGlobalStack;

    /**
     * Three entries, all -1 at start and again after purgeData.
     */
    private int[] m_manualLinkReferenceFrameIndices = {-1, -1, -1};

    private ImageWindow m_selectedImageWindow;

    private MGImageSet itsToggleMode;

    /**
     * A load-complete callback that lets another thread block until an image load finishes.
     */
    private static class RequestImageFrameChangeBlocker implements ImageWindow.ImageLoadComplete
    {
        private boolean itsDone;
        private Set<Thread> itsWaiters = new LinkedHashSet<Thread>();

        @Override
        public void imageLoaded(Image theImage, ImageFrame theImageFrame)
        {
            synchronized(this)
            {
                itsDone = true;
                notify();
            }
        }

        /**
         * Loops on itsDone so a spurious wakeup does not end the wait early.
         */
        private synchronized void waitUntilDone()
        {
            while (!itsDone)
                try
                {
                    // Waiting threads are recorded so requestTermination can interrupt them; each
                    // removes itself in the finally block.
                    itsWaiters.add(Thread.currentThread());
                    wait();
                }
                catch(InterruptedException anException)
                {
                    break;
                }
                finally
                {
                    itsWaiters.remove(Thread.currentThread());
                }
            // Thread.interrupted() clears the interrupt status while testing it. itsDone is reset
            // only when the status is clear, which readies the blocker for the next request.
            if (!Thread.interrupted())
                itsDone = false;
        }

        /**
         * Interrupts every thread still in waitUntilDone so none stays blocked once the window
         * goes away.
         */
        private synchronized void requestTermination()
        {
            for(Thread aThread: itsWaiters)
                aThread.interrupt();
        }
    }
    private final RequestImageFrameChangeBlocker itsRequestImageFrameChangeBlocker = new RequestImageFrameChangeBlocker();

    @Override
    protected void requestImageFrameIndexChange(int theRequestedImageFrame,
                                                final ImageWindow.ImageLoadComplete imageLoadComplete,
                                                final boolean thePrimaryRequest,
                                                final boolean theManualLinkingTriggeredFlag,
                                                final boolean theThreeDCursorTriggeredFlag) {

        if (m_imageFrameCollection == null) {
            return;
        }
        // Clamps the request into the collection: with 10 frames, -3 becomes 0 and 12 becomes 9.
        // With an empty collection the result is -1.
        final int boundedRequestedFrameNumber = (theRequestedImageFrame < 0) ? 0 : (theRequestedImageFrame >= m_imageFrameCollection.getImageFrameCount()) ? m_imageFrameCollection.getImageFrameCount() - 1 : theRequestedImageFrame;
        // Read on the caller's thread, before the work is queued.
        final boolean aSelectedSeries = getOwner().getSelectedSeriesWindow() == this;

        Runnable aRunnable = new Runnable() {
            public void run() {
                // keep local references to callbacks and other state info in case
                // asynchronously changed elsewhere
                final SelectedPanel[] imageWindows = (m_imageWindowManager == null) ? null : m_imageWindowManager.getWindows();
                ImageWindow.SetImageModelCompletedHandler aSetImageModelCompletedCallback = null;
                ImageWindow.ImageLoadComplete aLoadCompleteCallback = null;
                ImageWindow.ImageLoadComplete aCallersLoadCompleteCallback = imageLoadComplete;
                // A separate copy, because it is advanced once per window in the loop below.
                int requestedFrameNumber = boundedRequestedFrameNumber;
                try{

                    // With no windows the caller is still called back with nulls, so a waiting
                    // caller is released.
                    if (imageWindows == null) {
                        if (aCallersLoadCompleteCallback != null)
                            aCallersLoadCompleteCallback.imageLoaded(null,null);
                        return;
                    }
                    assert(m_imageWindowManager != null);
                    // A zero delta creates no event, so the set-model handler stays null and no
                    // frame-changed listeners are notified.
                    int aDelta = requestedFrameNumber - getCurrentImageFrameIndex();
                    if (aDelta != 0) {
                        final ImageSetElement aTargetImageFrame = m_imageFrameCollection.getImageSetElement(requestedFrameNumber);
                        final Point3d aPositionalDelta = getImageFramePositionalDeltas(aTargetImageFrame);
                        // Primary events come from a direct request; reactive events carry the
                        // manual-linking flag.
                        final ImageFrameChangedSeriesWindowEvent anEvent = thePrimaryRequest ?
                                new PrimaryImageFrameChangedSeriesWindowEvent(Series2DWindow.this, aDelta,
                                        aTargetImageFrame, aPositionalDelta) :
                                new ReactiveImageFrameChangedSeriesWindowEvent(Series2DWindow.this, aDelta,
                                        aTargetImageFrame, aPositionalDelta, theManualLinkingTriggeredFlag);
                        // defer event notification until the image model has been set
                        aSetImageModelCompletedCallback = new ImageWindow.SetImageModelCompletedHandler() {
                            @Override
                            public void completed(Image theImage, ImageFrame theImageFrame) {
                                try {
                                    // Exceptions from listeners are logged and swallowed so they
                                    // do not escape the image window's completion handling.
                                    notifyListeners(anEvent);
                                } catch(Exception anException) {
                                    m_logger.error("Caught unhandled exception from chained notifyListeners", anException);
                                }
                            }
                        };
                    }

                    // with a load-complete callback, every image window must be idle
                    // before the request is processed
                    ImageWindowProcessor aCompletionChecker = new ImageWindowProcessor() {
                        @Override
                        public boolean applyTo(ImageWindow theWindow, int theWindowIndex) {
                            return (imageLoadComplete == null) || ( ! theWindow.isImageLoadInProgress() );
                        }
                    };
                    int aRemainingWindowCount = applyToImageWindows(0, getImageWindowCount(), aCompletionChecker);
                    // The checker fails only when imageLoadComplete is non-null, so a short count
                    // means the callback exists and can be told the request was dropped.
                    if (aRemainingWindowCount != getImageWindowCount()) {
                        // an image window is busy, so the request is dropped
                        imageLoadComplete.imageLoaded(null, null);
                        return;
                    }

                    // The index is updated before any window loads, so later reads already see the
                    // requested frame.
                    setCurrentImageFrameIndex(requestedFrameNumber);

                    for (int windowCtr = 0; windowCtr < imageWindows.length; windowCtr++) {
                        // asynchronously set images in all image windows
                        ImageWindow imageWindow = (ImageWindow) imageWindows[windowCtr];

                        // register the callbacks with the selected image window, or with
                        // the first one when no selected window takes them
                        ImageWindow.SetImageModelCompletedHandler aCurrentSetImageModelCompletedCallback;
                        if (getSelectedImageWindow() == imageWindow) {
                            aLoadCompleteCallback = imageLoadComplete;
                            aCurrentSetImageModelCompletedCallback = aSetImageModelCompletedCallback;
                            // Once the caller's callback is handed to a window it is cleared here,
                            // so the catch block below does not fire it a second time.
                            aCallersLoadCompleteCallback = null;

                        } else if (aSelectedSeries && getSelectedImageWindow() != null || windowCtr != 0) {
                            // Because && binds tighter than ||, every window but the first lands
                            // here, and so does the first when this series is selected and has a
                            // selected image window; the first window gets the callbacks only when
                            // there is no such selected window.
                            aLoadCompleteCallback = null;
                            aCurrentSetImageModelCompletedCallback = null;

                        } else {
                            aLoadCompleteCallback = imageLoadComplete;
                            aCurrentSetImageModelCompletedCallback = aSetImageModelCompletedCallback;
                            aCallersLoadCompleteCallback = null;
                        }

                        // a blocking caller is given the load-complete callback in every window
                        if (imageLoadComplete instanceof RequestImageFrameChangeBlocker)
                            aLoadCompleteCallback = imageLoadComplete;
                        // A 3D cursor change registers no callbacks at all, overriding even the
                        // blocker rule above.
                        if (theThreeDCursorTriggeredFlag) {
                            aLoadCompleteCallback = null;
                            aCurrentSetImageModelCompletedCallback = null;
                        }

                        if (requestedFrameNumber < m_imageFrameCollection.getImageFrameCount()) {
                            // The post-increment gives consecutive windows consecutive frames:
                            // with 10 frames, 4 windows and frame 8 requested, the windows get 8
                            // and 9 and the last two are cleared.
                            processImageRequest(imageWindow, requestedFrameNumber++, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback);
                        }
                        else if (m_imageFrameCollection.getImageFrameCount() == 1 && itsToggleMode != null && windowCtr == 0) {
                            // in toggle mode with a single frame, request frame 1 instead of clearing the first window
                            processImageRequest(imageWindow, 1, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback);
                        }
                        else {
                            // windows past the last frame are cleared
                            boolean processedImage = imageWindow.setImageModel(null,
                                    0, aLoadCompleteCallback, aCurrentSetImageModelCompletedCallback );

                            // Clearing a window with a null model is expected to succeed.
                            assert processedImage;

                        }
                    }

                    if (isGlobalStack()) {

                        final ImageSet aSet = (ImageSet)m_imageFrameCollection;
                        // update stored current image set and buttonbar if image set has changed
                        ReadOnlyImageSet aSetInGlobalSet = findSetInGlobalStack(theRequestedImageFrame);

                        // Title and listeners change only when the frame moves into a different
                        // set; scrolling within one set sends nothing.
                        if (aSetInGlobalSet != null && !aSetInGlobalSet.equals(itsCurrentSetInGlobalStack)) {
                            itsCurrentSetInGlobalStack = aSetInGlobalSet;

                            aSet.setImageSetNumber(aSetInGlobalSet.getImageSetNumber());
                            aSet.setImageSetDescription(aSetInGlobalSet.getImageSetDescription());

                            m_titleButtonBar.resetSeriesWindowTitle(aSetInGlobalSet.getStudy());
                            notifyListeners(new ImageSetChangeListener(Series2DWindow.this));
                            notifyListeners(new SelectionChangedSeriesWindowEvent(Series2DWindow.this, Series2DWindow.this));
                        }
                    }
                    else if (isScrollMGStack()) {

                        final ImageSet aSet = (ImageSet)m_imageFrameCollection;
                        // update stored current image set and buttonbar if image set has
                        // changed
                        ReadOnlyImageSet aScrollMGSet = findSetInScrollMGStack(theRequestedImageFrame);

                        // Scroll stacks share the current-set field with the global stack mode.
                        if (aScrollMGSet != null && !aScrollMGSet.equals(itsCurrentSetInGlobalStack)){

                            itsCurrentSetInGlobalStack = aScrollMGSet;

                            aSet.setImageSetNumber(aScrollMGSet.getImageSetNumber());
                            aSet.setImageSetDescription(aScrollMGSet.getImageSetDescription());

                            m_titleButtonBar.resetSeriesWindowTitle(aScrollMGSet.getStudy());

                            updateWindowTitle();

                            m_imageWindowManager.forceRepaint();
                            Series2DWindow.this.repaint();
                            Series2DWindow.this.revalidate();

                            // tell the title bar about the study of the current scroll series
                            getTitleButtonBar().studyChanged(aScrollMGSet.getStudy());
                            notifyListeners(new ImageSetChangeListener(Series2DWindow.this));
                            notifyListeners(new SelectionChangedSeriesWindowEvent(Series2DWindow.this, Series2DWindow.this));
                        }
                    }
                }
                catch (RuntimeException anException) {
                    // Whichever load-complete callback has not yet been handed to a window is
                    // called with nulls, then the exception is rethrown.
                    m_logger.error("Caught exception while processing image frame index change request", anException);
                    // notify whichever load-complete callback is still pending
                    if(aCallersLoadCompleteCallback != null)
                        aCallersLoadCompleteCallback.imageLoaded(null, null);
                    else if(aLoadCompleteCallback != null)
                        aLoadCompleteCallback.imageLoaded(null, null);
                    throw anException;
                }
            };
        };

        // The request is handled on the event dispatch thread.
        SwingInvoker.runInEventDispatcher(aRunnable, false);
    }

    /**
     * Ignore any in-progress image requests that haven't already been satisfied.
     * Call this method prior to requesting a new image so that if there was
     * anything queued up previously, no additional image processing will
     * occur. The work is queued on the event dispatch thread.
     */
    public void ignoreCurrentRequests()
    {
        Runnable aRunnable = () ->
        {
            final SelectedPanel[] imageWindows = (m_imageWindowManager == null) ? null : m_imageWindowManager.getWindows();
            if(imageWindows == null)
                return;
            for(int windowCtr = 0; windowCtr < imageWindows.length; windowCtr++)
            {
                ImageWindow imageWindow = (ImageWindow)imageWindows[windowCtr];
                // Each window is handled in its own try so one failure does not stop the others.
                try
                {
                    if(m_logger.isDebugEnabled())
                        m_logger.debug("Ignoring the current request in window " + windowCtr);
                    imageWindow.ignoreCurrentRequest();
                }
                catch(RuntimeException anException)
                {
                    m_logger.error("Caught exception while asking an image window to ignore the current request",
                            anException);
                }
            }
        };

        SwingInvoker.runInEventDispatcher(aRunnable, false);
    }

    /**
     * Convenience visitor method to perform an operation on zero or more of the
     * image windows.
     *
     * @param theStartingWindowIndex
     *            the index of the first image window to perform the operation
     *            on.
     * @param theEndingWindowIndex
     *            the index (non-inclusive) of the last image window to perform
     *            the operation on.
     * @param theProcessor
     *            called once for each image window starting from the specified
     *            start index. If the processor returns false, the processing of
     *            additional windows ceases.
     * @return the index of the last processed window plus one. The value will
     *         be equal to the <code>theEndingWindowIndex</code> if all windows
     *         are processed.
     */
    @Override
    protected int applyToImageWindows(int theStartingWindowIndex,
                                      int theEndingWindowIndex, ImageWindowProcessor theProcessor) {

        SelectedPanel imageWindows[] = m_imageWindowManager == null ? null
                : m_imageWindowManager.getWindows();
        // With no windows, nothing is processed and the start index is returned.
        if (imageWindows == null) {
            return theStartingWindowIndex;
        }
        // The end index is clamped to the window count, so an oversized end is allowed.
        if (theEndingWindowIndex > imageWindows.length) {
            theEndingWindowIndex = imageWindows.length;
        }
        int aWindowIndex;
        for (aWindowIndex = theStartingWindowIndex; aWindowIndex < theEndingWindowIndex; aWindowIndex++) {
            if (!theProcessor.applyTo((ImageWindow) imageWindows[aWindowIndex],
                    aWindowIndex)) {
                break;
            }
        }
        return aWindowIndex;
    }

    @Override
    protected void finalize() throws Throwable {
        // Both fields are nulled by dispose, the title bar through purgeData, so a non-null one
        // means dispose never ran.
        if (m_imageWindowManager != null || m_titleButtonBar != null) {
            m_logger.warn("finalized() called without first calling dispose(); possible memory leaks due since design pattern not followed");

            dispose();
        }
        super.finalize();
    }

    @Override
    public void dispose() {
        m_logger.debug(id(this) + " disposing.");

        TextGlassPane.disposeActiveInstance();
        FreeTextGlassPane.disposeActiveInstance();
        MarktationEditor.disposeActiveInstance();

        if (m_cineController != null) {
            m_cineController.dispose();
            m_cineController = null;
        }
        if(m_AutoScrollController != null)
        {
            m_AutoScrollController.dispose();
            m_AutoScrollController = null;
        }
        // Threads blocked on a frame change are released before the window tears down its
        // resources.
        itsRequestImageFrameChangeBlocker.requestTermination();

        // clear resources
        purgeData();

        // This must come after purgeData, which still uses the manager to clear its series data.
        if (m_imageWindowManager != null) {
            remove(m_imageWindowManager);
            m_imageWindowManager.freeInstance();
            m_imageWindowManager = null;
        }

        // remove listeners
        if (m_emptyViewportHandler != null) {
            removeMouseListener(m_emptyViewportHandler);
            m_emptyViewportHandler = null;
        }
        PreferenceManager.getInstance().removePreferenceChangeListener(this);

        if (m_mouseModeHandler != null) {
            m_mouseModeHandler.dispose();
            m_mouseModeHandler = null;
        }

        // The window stops listening to its owner last, after its own resources are released.
        getOwner().removeListener(this);

        m_selectedImageWindow = null;
        super.dispose();
    }

    @Override
    public void purgeData() {
        purgeData(true);
    }

    /**
     * With clearPresentationStates false, the cached StudyIPS entries and the current one are
     * kept.
     */
    private void purgeData(boolean clearPresentationStates) {
        // Calls off the event dispatch thread are only logged with a stack trace; the purge still
        // runs.
        if (!SwingInvoker.isEventDispatchThread()) {
            m_logger.warn("purgeData() called from non AWT Event Thread");
            Thread.dumpStack();
        }

        if (m_colorMap != null)
            m_colorMap = null;
        if (m_titleButtonBar != null) {
            remove(m_titleButtonBar);
            m_titleButtonBar.freeInstance();
            m_titleButtonBar = null;
        }
        if (m_seriesDragSource != null) {
            m_seriesDragSource.freeInstance();
            m_seriesDragSource = null;
        }
        m_dndTransferable = null;
        m_imageFrameCollection = null;
        m_globalStackMode = false;
        m_dicomOverlayState = false;
        m_isGrouped = false;
        // The array is replaced under this window's lock, so synchronized readers see either the
        // old array or the fresh one.
        synchronized (this) {
            m_manualLinkReferenceFrameIndices = new int[] { -1, -1, -1 };
        }

        if (m_seriesDropTarget != null) {
            m_seriesDropTarget.dispose();
            m_seriesDropTarget = null;
        }
        if (m_imageWindowManager == null) {
            m_logger.debug(id(this) + " has no ImageWindowManager.");
        } else {
            m_logger.debug(id(this) + " clearing " + id(m_imageWindowManager));
            m_imageWindowManager.setSeriesData(null);
        }

        if (clearPresentationStates) {
            // Each cached presentation state is freed before the map is cleared.
            for (StudyIPS studyIps : m_studyIPSMap.values())
                studyIps.freeInstance();
            m_studyIPSMap.clear();
            m_studyIPS = null;
        }

        // Stops handling key events for this window until the listener is added again.
        removeKeyListener(this);
    }

    private synchronized void retrieveAppTitleToolBarPreferences(String theKey) {
        ToolBarButton aSeriesToolBar = PreferenceManager.getInstance()
                .getPreferenceAsToolBarButton(theKey);
        // Falls back to the default button settings when no preference is stored for the key.
        if (aSeriesToolBar == null) {
            aSeriesToolBar = ToolBarPreferences.getDefaultToolBarButton(theKey);
        }
        itsAppTitlebarPrefs = aSeriesToolBar;
    }

    /**
     * A window event that reports the ImageChangedEvent type; it is sent when the current set in a
     * global or scroll stack changes.
     */
    public class ImageSetChangeListener extends SeriesWindowEvent {

        private static final long serialVersionUID = -8533712334982098644L;

        public ImageSetChangeListener(AbstractSeriesWindow theSource) {
            super(theSource);
        }

        @Override
        protected SeriesWindowEventType getEventType() {
            // TODO make unique event type
            return SeriesWindowEventType.ImageChangedEvent;
        }
    }
}
