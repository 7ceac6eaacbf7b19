/*
 * Builds and lays out the series viewports of one study window, which can be 2D, key-image, 3D,
 * MPR or MPR-fusion windows. The viewports can come from image sets, from XML nodes, or from a
 * saved or hanging-protocol SeriesWindowManagerBlob. Listener calls go to the parent StudyWindow,
 * and the selected viewport is tracked so that selection events and cross-reference updates fire
 * on each change. The blob constructor also records a precaching order with ImageCacheManager. For
 * MG hanging protocols in synchronized intelligent zoom mode, it listens for study events until
 * every image it is waiting for has arrived, then zooms. The nested blob class turns a layout into
 * XML and back, and can also build one from hanging-protocol StudySettings.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.hangingprotocol.model.StudySettings;
import com.torvodor.presentation.hangingprotocol.model.ViewPort;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.Zoom;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.patdashboard.StudyPanel;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Container of series viewports for one StudyWindow. Every constructor chains to the
 * single-argument one, so each instance registers with the owner's InPlace3dWindowManager, and
 * dispose reverses that registration.
 */
public class SeriesWindowManager extends DragAndDropContainer implements EventNotifier<SeriesWindowEvent>, StudyEventListener, SelectedPanel.SelectionListener {
    private static final long serialVersionUID = -4959288202392719333L;
    private static final Logger m_logger = Logger.getLogger(SeriesWindowManager.class);
    /**
     * Owning study window, used to reach the study, the listener list and the
     * InPlace3dWindowManager. It is set in the base constructor and set to null in dispose. While
     * it is non-null, finalize knows that dispose has not yet run.
     */
    private StudyWindow m_parentPanel;
    /**
     * Changed only through setSelectedSeriesWindow, so each change also refreshes cross
     * references.
     */
    private AbstractSeriesWindow itsSelectedSeriesWindow;
    private boolean itsGroupAllWindows = false;
    /**
     * Becomes true when a saved 3D blob with render wrapper version "0.2" could not be built as a
     * 3D window and fell back to a 2D window.
     */
    private boolean isWrongHangingProtocol = false;

    /**
     * Walks the chain StudyWindow, then StudyWindowManager, then ImageViewerContentPane, and
     * returns null when any link is missing. replaceComponent and setLayoutModel call
     * updateColourBar on the result without a null check, so they need the full chain to exist.
     */
    private ImageViewerContentPane getOwnerImageViewerContentPane() {
        if (null != m_parentPanel) {
            StudyWindowManager aStudyWindowManager = m_parentPanel.getOwner();

            if (null != aStudyWindowManager) {
                ImageViewerContentPane aImageViewerContentPane = aStudyWindowManager.getOwner();

                if (null != aImageViewerContentPane) {
                    return aImageViewerContentPane;
                }
            }
        }
        return null;
    }

    /**
     * Goes one step past the content pane to its owning container. Returns null whenever the owner
     * chain is broken.
     */
    public ImageViewerContainer getImageViewerContainer() {
        ImageViewerContentPane aImageViewerContentPane = getOwnerImageViewerContentPane();

        if (null != aImageViewerContentPane) {
            return aImageViewerContentPane.getOwner();
        }
        return null;
    }

    /**
     * Hands the layout to the StudyWindowManager (the owner of the owning StudyWindow), which
     * notifies the series layout listeners.
     */
    protected synchronized void notifySeriesLayoutListeners(LayoutModel layoutModel) {
        getOwner().getOwner().notifySeriesLayoutListeners(layoutModel);
    }

    /**
     * The single-argument form only handles deselection here. A null panel clears the selected
     * window, and a non-null panel is left to the superclass.
     */
    public void panelSelected(SelectedPanel selectedPanel) {
        super.panelSelected(selectedPanel);

        if (selectedPanel == null) setSelectedSeriesWindow(null);
    }

    /**
     * Selection handler that sends SelectionChangedSeriesWindowEvent to the study window's
     * listeners. It records the previous selection first so the event can carry both the old and
     * the new window.
     */
    public void panelSelected(SelectedPanel selectedPanel, SelectedPanel.EventType theEventType) {
        super.panelSelected(selectedPanel);

        if (null != selectedPanel) {
            // The owning study window asks to be selected first, so study-level selection follows
            // a click or hover inside one of its viewports.
            m_parentPanel.requestSelection(m_parentPanel);
            AbstractSeriesWindow aPreviousSelectedPanel = this.getSelectedSeriesWindow();

            // An event is sent when a different window becomes selected. It is also sent on every
            // MOUSE_ENTERED, even for the window that is already selected.
            if (selectedPanel != this.getSelectedSeriesWindow() || theEventType == SelectedPanel.EventType.MOUSE_ENTERED) {
                setSelectedSeriesWindow((AbstractSeriesWindow) selectedPanel);

                SelectionChangedSeriesWindowEvent anEvent = ((null == selectedPanel) && (null == aPreviousSelectedPanel)) ?
                        null :
                        new SelectionChangedSeriesWindowEvent(aPreviousSelectedPanel, (AbstractSeriesWindow) selectedPanel, theEventType);

                // Goes to the parent StudyWindow's listeners through notifyListeners below.
                notifyListeners(anEvent);
            } else {
                // Reached when the same window is selected again by an event other than
                // mouse-entered. The preference defaults to true when it is not set.
                final Boolean mouseOverXRefUpdate = PreferenceManager.getInstance().getPreferenceAsBoolean("mouseOverXRefUpdate", true);

                // With the mouseOverXRefUpdate preference turned off, a mouse press on the window
                // that is already selected still sends an event. With the preference on,
                // re-selecting the same window sends nothing.
                if (!mouseOverXRefUpdate && theEventType == SelectedPanel.EventType.MOUSE_PRESSED) {
                    final SelectionChangedSeriesWindowEvent anEvent = ((null == selectedPanel) && (null == aPreviousSelectedPanel)) ?
                            null :
                            new SelectionChangedSeriesWindowEvent(aPreviousSelectedPanel, (AbstractSeriesWindow) selectedPanel, theEventType);

                    notifyListeners(anEvent);
                }
            }
        } else setSelectedSeriesWindow(null);
    }

    /**
     * Listener registration is delegated to the parent StudyWindow; this manager keeps no listener
     * list of its own. It must not be called after dispose, which clears the parent.
     */
    public void addListener(EventListener<SeriesWindowEvent> theEventListener) {
        m_parentPanel.addListener(theEventListener);
    }

    public void notifyListeners(SeriesWindowEvent theEvent) {
        m_parentPanel.notifyListeners(theEvent);
    }

    public void removeListener(EventListener<SeriesWindowEvent> theEventListener) {
        m_parentPanel.removeListener(theEventListener);
    }

    /**
     * A non-null parent at finalization means dispose was never called, so a warning is logged and
     * the cleanup runs here.
     */
    protected void finalize() throws Throwable {
        if (m_parentPanel != null) {
            m_logger.warn("finalize: possible resource leaks");
            dispose();
        }
        super.finalize();
    }

    /**
     * Undoes the registrations made by the constructors: the study event listener and the
     * InPlace3dWindowManager entry. Both are reached through m_parentPanel, so they must happen
     * before the field is cleared at the end.
     */
    protected void dispose() {
        if (m_parentPanel != null) {
            // Removal is attempted even when the listener was never added; it is only added by the
            // blob constructor in the MG intelligent-zoom case.
            m_parentPanel.getStudy().getOwner().removeStudyEventListener(this);
            getOwner().getOwner().getInPlace3dWindowManager().unregister(this);
        }
        super.dispose();
        itsSelectedSeriesWindow = null;
        m_parentPanel = null;
    }

    /**
     * Base constructor that every other constructor chains to. m_parentPanel must be assigned
     * before getOwner() is used to reach the InPlace3dWindowManager for registration.
     */
    public SeriesWindowManager(StudyWindow parentPanel) {
        // Precaching is disabled only when the system property equals "true", ignoring case; a
        // missing property or any other value leaves it enabled.
        String prop = System.getProperty("com.torvodor.viewer.service.ViewerApplication.DisablePreCache", "false");
        itsPreCacheDisabled = "true".equalsIgnoreCase(prop);
        m_parentPanel = parentPanel;
        getOwner().getOwner().getInPlace3dWindowManager().register(this);
    }

    /**
     * Builds exactly maxViewports windows. When no array is given, each window is a new
     * empty-annotation 2D window on the same imageSet. When an array is given, its first
     * maxViewports entries are used, so it must hold at least that many.
     */
    public SeriesWindowManager(StudyWindow parentPanel, AbstractSeriesWindow[] abstractSeriesWindows, ReadOnlyImageSet imageSet, int maxViewports, LayoutModel theLayoutModel) {
        this(parentPanel);
        AbstractSeriesWindow[] seriesWindows = new AbstractSeriesWindow[maxViewports];

        if (abstractSeriesWindows == null) {
            for (int i = 0; i < maxViewports; i++) {
                seriesWindows[i] = createSeriesWindow(imageSet);
            }
        } else {
            for (int i = 0; i < maxViewports; i++) {
                seriesWindows[i] = abstractSeriesWindows[i];
            }
        }

        setLayoutModel(seriesWindows, theLayoutModel, true);
    }

    public SeriesWindowManager(StudyWindow parentPanel, LayoutModel theLayoutModel) {
        this(parentPanel, theLayoutModel, (ArrayList<PRSeries>) null);
    }

    /**
     * Creates one 2D window per image set of the study, up to the number of layout cells. External
     * presentation-state series can be applied to each window. Scroll-MG stack flags are set
     * according to the priors stacking configuration.
     */
    public SeriesWindowManager(StudyWindow parentPanel, LayoutModel theLayoutModel, ArrayList<PRSeries> theExternalPRSeries) {
        this(parentPanel);
        String aPrimaryStudyInstanceUID = parentPanel.getStudy().getStudyInstanceUID();
        ImageSet[] imageSets = null;
        boolean isPrimaryStudyInstanceUID = getStudyManager().isPrimaryStudyInstanceUID(aPrimaryStudyInstanceUID);
        // In scroll mammo priors stacking mode the image sets come from the paired viewport stack
        // instead of the primary study.
        boolean isMGPriorStackingMode = getStudyManager().isScrollMGPriorsSupport() && getStudyManager().isPairedViewportStackingMode() && isPrimaryStudyInstanceUID;

        if (isMGPriorStackingMode) {
            imageSets = getStudyManager().getScrollPairedViewportImageSet();
        } else {
            imageSets = getStudyManager().getImageSets(aPrimaryStudyInstanceUID);
        }

        int totalWindows = imageSets.length;

        // Image sets beyond the cell count get no window. For example, 6 image sets in a 2x2
        // layout give 4 windows built from sets 0 to 3.
        if (totalWindows > theLayoutModel.getNumCells()) totalWindows = theLayoutModel.getNumCells();

        // These asserts only run when assertions are enabled. Without them, an empty image set
        // array yields a zero-length window array.
        assert (imageSets.length > 0);
        assert (totalWindows > 0);
        Series2DWindow[] aSeries = new Series2DWindow[totalWindows];
        // Logs the time taken to create each window and is stopped before the layout is applied.
        StopWatch aStopWatch = new StopWatch("PROFILE: ");
        aStopWatch.start();

        for (int i = 0; i < aSeries.length; i++) {
            aSeries[i] = createSeriesWindow(imageSets[i], theExternalPRSeries);
            m_logger.info(aStopWatch.formatLapTime("createSeriesWindow " + i));

            // In stacking mode, a window is marked as a scroll MG stack only when its image set
            // belongs to a study other than the primary one, and a null set is marked false.
            // Outside stacking mode, every window of a primary study with scroll MG priors support
            // is marked true; otherwise the flag is not touched.
            if (isMGPriorStackingMode) {
                if (imageSets[i] != null) {
                    aSeries[i].setScrollMGStack(!(imageSets[i].getStudy().getStudyInstanceUID().equals(aPrimaryStudyInstanceUID)));
                } else {
                    aSeries[i].setScrollMGStack(false);
                }
            } else if (getStudyManager().isScrollMGPriorsSupport() && isPrimaryStudyInstanceUID) {
                aSeries[i].setScrollMGStack(true);
            }
        }

        aStopWatch.stop();
        this.setLayoutModel(aSeries, theLayoutModel, true);
    }

    /**
     * Creates one 2D window per XML node, and each Series2DWindow parses its own node.
     */
    public SeriesWindowManager(StudyWindow parentPanel, LayoutModel theLayoutModel, Node[] seriesWindowsNodes) {
        this(parentPanel);
        AbstractSeriesWindow[] aSeries = new Series2DWindow[seriesWindowsNodes.length];

        for (int i = 0; i < aSeries.length; i++) {
            aSeries[i] = new Series2DWindow(this, seriesWindowsNodes[i]);
        }

        this.setLayoutModel(aSeries, theLayoutModel, true);
    }

    /**
     * Rebuilds the viewports from a blob, which may hold saved state or hanging-protocol settings.
     * Windows of the primary study are created first, image sets are loaded on demand, and a
     * precaching sequence is collected. It may start loading the patient record and prior
     * thumbnails, then applies the blob's row and column layout.
     */
    public SeriesWindowManager(StudyWindow theStudyWindow, SeriesWindowManagerBlob theSeriesWindowManagerBlob) {
        this(theStudyWindow);

        // A null blob gives a 1x1 layout holding one empty 2D window.
        if (null == theSeriesWindowManagerBlob) {
            AbstractSeriesWindow[] seriesWindows = new AbstractSeriesWindow[1];
            seriesWindows[0] = createSeriesWindow(null);
            LayoutModel aLayoutModel = new LayoutModel(1, 1);
            this.setLayoutModel(seriesWindows, aLayoutModel, true);
        } 
        else 
        {
            boolean noSeriesWindowsLoaded = true;
            // The blob must be stored before isHPInSIZMode runs, because that method reads it back
            // through getSeriesWindowManagerBlob.
            itsSeriesWindowManagerBlob = theSeriesWindowManagerBlob;
            CopyOnWriteArraySet<String> aSeriesModalities = theStudyWindow.getStudy().getSeriesModalities();

            // For an MG study whose hanging protocol uses synchronized intelligent zoom, the
            // images the viewports will show are collected. If any lacks valid mammo edges, their
            // SOP UIDs are kept and study events are awaited; updated() removes each UID as its
            // event arrives and zooms once none are left.
            if (MammoUtils.isModalityMG(aSeriesModalities) && isHPInSIZMode()) {
                ArrayList<Image> aImageFromHP=getImageFromHP(theSeriesWindowManagerBlob);

                if(!isDICOMHasValidTorvodorMammoEdges(aImageFromHP)) {
                    itsImageSOPUIDListFromHP = new ArrayList<String>();

                    for (Image anImage : aImageFromHP) {
                        String anImageSOPUID = anImage.getServerIndependentSOPInstanceUID();

                        itsImageSOPUIDListFromHP.add(anImageSOPUID);
                    }
                    m_parentPanel.getStudy().getOwner().addStudyEventListener(this);
                }

            }
            // A copy of the blob's list, so the loops below work on a stable snapshot.
            ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> aAbstaractSeriesWindowBlobList = new ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob>(theSeriesWindowManagerBlob.getAbstaractSeriesWindowBlob()) ;
            // Windows are stored at their original blob index, so the creation order below does
            // not change where each window sits in the layout.
            AbstractSeriesWindow[] seriesWindows = new AbstractSeriesWindow[aAbstaractSeriesWindowBlobList.size()];
            ArrayList<ImageCacheManager.ImageSetSequence> aPrecachingSequence = new ArrayList<ImageCacheManager.ImageSetSequence>();
            String aPrecachingStudyInstanceUID = null;
            String aPrimaryStudyInstanceUID = getStudyManager().getPrimaryStudyUID();
            // Example: for four blobs where blobs 1 and 3 belong to the primary study, the
            // creation order becomes 1, 3, 0, 2.
            ArrayList<Integer> anOrderedWindowIndex = new ArrayList<Integer>();

            // Viewports of the primary study are created first, the others follow in their original order.
            for (int windowIndex = 0; windowIndex < seriesWindows.length; windowIndex++) {
                AbstractSeriesWindow.AbstractSeriesWindowBlob aAbstractSeriesWindowBlob = aAbstaractSeriesWindowBlobList.get(windowIndex);
                SeriesSettings aSeriesSettings = aAbstractSeriesWindowBlob.getHangingProtocolSettings();

                if (null != aSeriesSettings) {
                    String aSeriesStudyUID = aSeriesSettings.getStudyInstanceUID();

                    if ((null != aSeriesStudyUID) && aSeriesStudyUID.equals(aPrimaryStudyInstanceUID)) {
                        anOrderedWindowIndex.add(Integer.valueOf(windowIndex));
                    }
                }
            }

            for (int windowIndex = 0; windowIndex < seriesWindows.length; windowIndex++) {
                Integer anIndex = Integer.valueOf(windowIndex);

                if (anOrderedWindowIndex.contains(anIndex) == false) {
                    anOrderedWindowIndex.add(anIndex);
                }
            }

            for (int windowIndex : anOrderedWindowIndex) {
                AbstractSeriesWindow.AbstractSeriesWindowBlob aAbstractSeriesWindowBlob = aAbstaractSeriesWindowBlobList.get(windowIndex);
                StudyManager aStudyManager = getStudyManager();

                if (aAbstractSeriesWindowBlob instanceof Series2DWindow.Series2DWindowBlob) {
                    Series2DWindow.Series2DWindowBlob aSeries2DWindowBlob = (Series2DWindow.Series2DWindowBlob) aAbstractSeriesWindowBlob;
                    String aStudyInstanceUID = aSeries2DWindowBlob.getStudyInstanceUID();
                    // The study handed to precaching is decided by the last 2D blob, or the last
                    // 3D blob with settings, in creation order. A 2D blob without a study UID
                    // resets it to null.
                    aPrecachingStudyInstanceUID = aStudyInstanceUID;

                    if (null != aStudyInstanceUID) {
                        // The image sets of a study are loaded on first use, and the list is
                        // fetched again afterwards.
                        List<ImageSet> aImageSetsRaw = aStudyManager.getImageSetsRaw(aStudyInstanceUID);

                        if ((null == aImageSetsRaw) || (aImageSetsRaw.size() <= 0)) {
                            aStudyManager.loadImageSets(aStudyInstanceUID);
                            aImageSetsRaw = aStudyManager.getImageSetsRaw(aStudyInstanceUID);
                        }

                        // True only when image sets are present and the blob's image set ID lies
                        // in the range from 0 to size minus 1.
                        boolean aB = (null != aImageSetsRaw) && (aImageSetsRaw.size() > 0) && ((aSeries2DWindowBlob.getImageSetID() >= 0) && (aSeries2DWindowBlob.getImageSetID() < aImageSetsRaw.size()));
                        String aImageSetSOPInstanceUID = aSeries2DWindowBlob.getImageSetSOPInstanceUID();
                        // When there are no loaded sets, or the blob has no image set SOP UID
                        // (null or empty), the index check aB decides. Otherwise, with sets loaded
                        // and a SOP UID given, the window is always built from the blob. Example:
                        // 3 sets, no SOP UID and ID 5 give false, so an empty window is created.
                        boolean aSetupSeriesWindowFromImageSetList = ((null == aImageSetsRaw) || (aImageSetsRaw.size() == 0) || ((null == aImageSetSOPInstanceUID) || aImageSetSOPInstanceUID.equalsIgnoreCase(""))) ? aB : ((null != aImageSetsRaw) && ((null != aImageSetSOPInstanceUID) && !aImageSetSOPInstanceUID.equalsIgnoreCase("")));

                        if (aSetupSeriesWindowFromImageSetList) {
                            seriesWindows[windowIndex] = new Series2DWindow(this, aSeries2DWindowBlob);
                            // The flag is cleared only here and in the non-"0.2" 3D branch.
                            // Key-image windows and windows from create3DWindow leave it set.
                            noSeriesWindowsLoaded = false;
                        } else {
                            seriesWindows[windowIndex] = new Series2DWindow(this, (ReadOnlyImageSet) null);
                        }

                        // With hanging-protocol settings, precaching starts at the frame given by
                        // the first-image ratio. Without settings, it starts at frame 0 of the
                        // blob's image set ID.
                        if (null != aSeries2DWindowBlob.getHangingProtocolSettings()) {
                            addToPrecachingSequence(aSeries2DWindowBlob.getHangingProtocolSettings(), seriesWindows[windowIndex].getImageSet(), aPrecachingSequence);
                        } else {
                            addToPrecachingSequence(aSeries2DWindowBlob.getImageSetID(), seriesWindows[windowIndex].getImageSet(), aPrecachingSequence);
                        }
                    } else {
                        seriesWindows[windowIndex] = new Series2DWindow(this, (ReadOnlyImageSet) null);
                    }
                } else if (aAbstractSeriesWindowBlob instanceof SeriesKeyImageWindow.SeriesKeyImageWindowBlob) {
                    SeriesKeyImageWindow.SeriesKeyImageWindowBlob aSeriesKeyImageWindowBlob = (SeriesKeyImageWindow.SeriesKeyImageWindowBlob) aAbstractSeriesWindowBlob;
                    // Key-image windows take the study window's key image manager; they are not
                    // added to the precaching sequence.
                    seriesWindows[windowIndex] = new SeriesKeyImageWindow(this, theStudyWindow.getKeyImageManager(), aSeriesKeyImageWindowBlob);
                } else if (aAbstractSeriesWindowBlob instanceof AbstractSeries3DWindow.AbstractSeries3DWindowBlob) {
                    AbstractSeries3DWindow.AbstractSeries3DWindowBlob aSeries3DWindowBlob = (AbstractSeries3DWindow.AbstractSeries3DWindowBlob) aAbstractSeriesWindowBlob;
                    SeriesSettings aSeriesSettings = aSeries3DWindowBlob.getHangingProtocolSettings();
                    int aCropStartIndex = aSeries3DWindowBlob.getCropStartIndex();
                    int aCropEndIndex = aSeries3DWindowBlob.getCropEndIndex();
                    // -1 means no overlay crop range. create3DWindow applies the overlay range
                    // only when both values are 0 or more.
                    int anOverlayCropStartIndex = -1;
                    int anOverlayCropEndIndex = -1;

                    if (aAbstractSeriesWindowBlob instanceof SeriesMprFusionWindow.SeriesMprFusionWindowBlob) {
                        SeriesMprFusionWindow.SeriesMprFusionWindowBlob aSeriesMprFusionWindowBlob = (SeriesMprFusionWindow.SeriesMprFusionWindowBlob) aAbstractSeriesWindowBlob;
                        anOverlayCropStartIndex = aSeriesMprFusionWindowBlob.getOverlayCropStartIndex();
                        anOverlayCropEndIndex = aSeriesMprFusionWindowBlob.getOverlayCropEndIndex();
                    }

                    // The hanging-protocol path selects the image set by index only, since a null
                    // SOP UID is passed to get3dImageSetAndLoad.
                    if (null != aSeriesSettings) {
                        if (null != aSeriesSettings.getImageSetID()) {
                            ReadOnlyImageSet anImageSet = get3dImageSetAndLoad(aStudyManager, aSeriesSettings.getStudyInstanceUID(), null, aSeriesSettings.getImageSetID());
                            ReadOnlyImageSet anOverlayImageSet = null;

                            // An overlay set is loaded only for fusion settings that name an
                            // overlay image set.
                            if (aSeriesSettings.isFusion() && null != aSeriesSettings.getOverlayImageSetID()) {
                                anOverlayImageSet = get3dImageSetAndLoad(aStudyManager, aSeriesSettings.getOverlayStudyInstanceUID(), null, aSeriesSettings.getOverlayImageSetID());
                            }

                            // The main set and the overlay set each get their own precaching
                            // entry, both under the settings' image set ID.
                            addToPrecachingSequence(aSeriesSettings, anImageSet, aPrecachingSequence);

                            if (null != anOverlayImageSet) {
                                addToPrecachingSequence(aSeriesSettings, anOverlayImageSet, aPrecachingSequence);
                            }

                            aPrecachingStudyInstanceUID = aSeriesSettings.getStudyInstanceUID();
                            String aRenderParamXMLWrapperVersion = aSeriesSettings.getRenderParamXMLWrapperVersion();

                            // Only render wrapper version "0.2", ignoring case, builds a 3D
                            // window. A null or different version shows the same image set in a
                            // plain 2D window.
                            if ((null != aRenderParamXMLWrapperVersion) && aRenderParamXMLWrapperVersion.equalsIgnoreCase("0.2")) {
                                seriesWindows[windowIndex] = create3DWindow(aSeries3DWindowBlob, aCropStartIndex, aCropEndIndex, anImageSet, anOverlayCropStartIndex, anOverlayCropEndIndex, anOverlayImageSet);

                                // create3DWindow returns a Series2DWindow when the cropped set is
                                // missing or not valid for 3D, and that fallback is recorded as a
                                // wrong hanging protocol.
                                if (seriesWindows[windowIndex] instanceof Series2DWindow) setWrongHangingProtocol(true);
                            } else {
                                seriesWindows[windowIndex] = new Series2DWindow(this, anImageSet);
                                noSeriesWindowsLoaded = false;
                            }
                        } else seriesWindows[windowIndex] = new Series2DWindow(this, (ReadOnlyImageSet) null);
                    } else {
                        // The saved-state path prefers the blob's SOP UID over its index. Any
                        // exception, such as an out-of-range image set index, is logged and leaves
                        // an empty 2D window.
                        try {
                            ReadOnlyImageSet anImageSet = get3dImageSetAndLoad(aStudyManager, aSeries3DWindowBlob.getStudyInstanceUID(), aSeries3DWindowBlob.getImageSetSOPInstanceUID(), aSeries3DWindowBlob.getImageSetID());
                            ReadOnlyImageSet anOverlayImageSet = null;

                            if (aSeries3DWindowBlob instanceof SeriesMprFusionWindow.SeriesMprFusionWindowBlob) {
                                SeriesMprFusionWindow.SeriesMprFusionWindowBlob aSeriesMprFusionWindowBlob = (SeriesMprFusionWindow.SeriesMprFusionWindowBlob) aSeries3DWindowBlob;
                                anOverlayImageSet = get3dImageSetAndLoad(aStudyManager, aSeriesMprFusionWindowBlob.getOverlayStudyInstanceUid(), aSeriesMprFusionWindowBlob.getOverlayImageSetSopInstanceUid(), aSeriesMprFusionWindowBlob.getOverlayImageSetId());
                            }

                            seriesWindows[windowIndex] = create3DWindow(aSeries3DWindowBlob, aCropStartIndex, aCropEndIndex, anImageSet, anOverlayCropStartIndex, anOverlayCropEndIndex, anOverlayImageSet);
                        } catch (Exception theException) {
                            seriesWindows[windowIndex] = new Series2DWindow(this, (ReadOnlyImageSet) null);
                            m_logger.error("Error while loading 3D viewport", theException);
                        }
                    }
                } else seriesWindows[windowIndex] = new Series2DWindow(this, (ReadOnlyImageSet) null);
            }

            // When no viewport received an image set, loading of the patient record is forced, and
            // prior thumbnails may be started.
            if (noSeriesWindowsLoaded) {
                StudyManager aStudyManager = getStudyManager();

                m_logger.info("SeriesWindowManager: force update the the Patient Record");

                // Loading starts only when a non-zero start time is recorded and the patient
                // record is not yet updated.
                if ((ViewerApplication.getStartMillis() != 0) && (!aStudyManager.isPatientRecordUpdated())) {
                    ViewerApplication.resetStartMillis();
                    aStudyManager.startLoadingPatientRecord(getImageViewerContainer());
                }

                if (null != theStudyWindow) {
                    StudyPanel aStudyPanel = theStudyWindow.getStudyPanel();

                    // Prior thumbnails are loaded at most once per study panel. The started flag
                    // is set before the load begins, and the load is skipped when scroll MG priors
                    // support is configured.
                    if ((null != aStudyPanel) && (aStudyManager.isShowThumbnailsForComparisonStudies()) && (! aStudyManager.isScrollMGPriorsSupportConfigured()) && (! aStudyPanel.isPriorThumbnailsLoadingStarted())) {
                        aStudyPanel.setPriorThumbnailsLoadingStarted(true);
                        getImageViewerContainer().loadPriorStudiesAndBuildThumbnails(theStudyWindow);
                    }
                }
            }

            // The sequence is handed to the cache only when precaching is not disabled by the
            // system property and the user has the vw.canautocache privilege.
            if ((itsPreCacheDisabled == false) && (PreferenceManager.getInstance().hasPrivilege("vw.canautocache") == true)) {
                ImageCacheManager.getInstance().setPrecachingSequence(this.getStudyManager().getPrimaryStudyUID(), aPrecachingStudyInstanceUID, aPrecachingSequence);
            }

            // The grid comes from the blob's saved rows and columns, not from the number of
            // windows created.
            LayoutModel aLayoutModel = new LayoutModel(theSeriesWindowManagerBlob.getRow(), theSeriesWindowManagerBlob.getColumn());
            this.setLayoutModel(seriesWindows, aLayoutModel, true);
        }
    }

    /**
     * After a window is swapped, the colour bar is refreshed; this needs the full owner chain.
     */
    public void replaceComponent(Component oldComponent, Component newComponent) {
        super.replaceComponent(oldComponent, newComponent);
        getOwnerImageViewerContentPane().updateColourBar();
    }

    /**
     * Only the last column of each row reserves space for the colour bar. Example: with 2 rows and
     * 3 columns, windows 2 and 5 get it. The length check skips cells that have no window.
     */
    public void setSpaceForColourbar(int theSpaceForColourbar) {
        super.setSpaceForColourbar(theSpaceForColourbar);
        LayoutModel aLayoutModel = this.getLayoutModel();
        DragAndDropWindow[] aWindows = this.getWindows();

        if ((null != aLayoutModel) && (null != aWindows)) {
            for (int r = 0; r < aLayoutModel.getRows(); r++) {
                int i = (r * aLayoutModel.getCols()) + (aLayoutModel.getCols() - 1);

                if ((i < aWindows.length) && (aWindows[i] instanceof AbstractSeriesWindow)) {
                    ((AbstractSeriesWindow) aWindows[i]).setSpaceForColourbar(theSpaceForColourbar);
                }
            }
        }
    }

    /**
     * Clears the reserved colour bar, app toolbar and left and right thumbnail bar space on the
     * current windows, then applies the new layout. It then reapplies the stored spaces, so a
     * window that leaves the last column does not keep space for the colour bar.
     */
    public void setLayoutModel(DragAndDropWindow[] windows, LayoutModel newLayout, boolean preserveNonDisplayedWindows, boolean theResizing) {
        DragAndDropWindow[] aWindows = this.getWindows();

        if (null != aWindows) {
            for (DragAndDropWindow aWindow : aWindows) {
                if (aWindow instanceof AbstractSeriesWindow) {
                    ((AbstractSeriesWindow) aWindow).setSpaceForColourbar(0);
                    ((AbstractSeriesWindow) aWindow).setSpaceForApptoolbar(0);
                    ((AbstractSeriesWindow) aWindow).setSpaceForThumbnailbar(0, EnumPreferenceTypes.DisplayLocation.LEFT);
                    ((AbstractSeriesWindow) aWindow).setSpaceForThumbnailbar(0, EnumPreferenceTypes.DisplayLocation.RIGHT);
                }
            }
        }
        super.setLayoutModel(windows, newLayout, preserveNonDisplayedWindows, theResizing );
        getOwnerImageViewerContentPane().updateColourBar();

        setSpaceForColourbar(itsSpaceForColourbar);
        setSpaceForAppToolbar(itsSpaceForApptoolbar);
        setSpaceForThumbnailbar(itsSpaceForLeftThumbnailbar, EnumPreferenceTypes.DisplayLocation.LEFT);
        setSpaceForThumbnailbar(itsSpaceForRightThumbnailbar, EnumPreferenceTypes.DisplayLocation.RIGHT);
    }

    /**
     * Without a SOP UID, the image set is looked up by index; with one, it is looked up by UID.
     * When series are not already split and the set is not a BTO set, it is split, and the first
     * part (index route) or the part matching the SOP UID is used.
     */
    private ReadOnlyImageSet get3dImageSetAndLoad(StudyManager theStudyManager, String theStudyInstanceUid, String theSopInstanceUid, int theImageSetId) {
        ReadOnlyImageSet anImageSet = null;

        if (StringUtils.isNullOrEmpty(theSopInstanceUid)) {
            anImageSet = loadStudyIfNeededAndGetImageSet(theStudyManager, theStudyInstanceUid, theImageSetId);

            if (!Utils.isSeriesSplit(theStudyManager) && !StudyUtils.isBTOImageSet(anImageSet)) {
                List<ImageSet> aSplitImages = ImageSetUtils.splitImageSet(anImageSet, true);

                // An empty or null split result keeps the unsplit set.
                if ((null != aSplitImages) && !aSplitImages.isEmpty()) {
                    anImageSet = aSplitImages.get(0);
                }
            }
        } else {
            anImageSet = loadStudyIfNeededAndGetImageSet(theStudyManager, theStudyInstanceUid, theSopInstanceUid);

            if (!Utils.isSeriesSplit(theStudyManager) && !StudyUtils.isBTOImageSet(anImageSet)) {
                List<ImageSet> aSplitImages = ImageSetUtils.splitImageSet(anImageSet, true);
                anImageSet = ImageSetUtils.getImageSet(aSplitImages, theSopInstanceUid);
            }
        }

        return anImageSet;
    }

    /**
     * The start frame is the frame count minus 1, times the first-image ratio, cut to an int.
     * Example: 101 frames and ratio 0.5 give 50. A ratio of 0, global stack or MG stack mode start
     * at 0.
     */
    private void addToPrecachingSequence(SeriesSettings theSeriesSettings, ReadOnlyImageSet theImageSet, ArrayList<ImageCacheManager.ImageSetSequence> thePrecachingSequence) {
        int aStartPrecachingIndex = 0;

        if ((theSeriesSettings.getFirstImageRatio() != 0) && !theSeriesSettings.isGlobalStack() && !theSeriesSettings.isMGStackMode()) {
            aStartPrecachingIndex = (int) ((theImageSet.getImageFrameCount() - 1) * theSeriesSettings.getFirstImageRatio());
        }

        ImageCacheManager.ImageSetSequence aSequenceElement = new ImageCacheManager.ImageSetSequence(theSeriesSettings.getImageSetID(), aStartPrecachingIndex);
        thePrecachingSequence.add(aSequenceElement);
    }

    /**
     * Used for 2D blobs without hanging-protocol settings, so precaching starts at frame 0.
     */
    private void addToPrecachingSequence(int theImageSetID, ReadOnlyImageSet theImageSet, ArrayList<ImageCacheManager.ImageSetSequence> thePrecachingSequence) {
        int aStartPrecachingIndex = 0;
        ImageCacheManager.ImageSetSequence aSequenceElement = new ImageCacheManager.ImageSetSequence(theImageSetID, aStartPrecachingIndex);
        thePrecachingSequence.add(aSequenceElement);
    }

    /**
     * Builds the 3D window type that matches the blob from the cropped image sets and applies the
     * blob's orientation, crop range and slice indicator settings. Falls back to a 2D window on
     * the uncropped set when the cropped set is missing or not valid for 3D.
     */
    private AbstractSeriesWindow create3DWindow(AbstractSeries3DWindow.AbstractSeries3DWindowBlob theSeries3DWindowBlob,
                                                int theCropStartIndex, int theCropEndIndex, ReadOnlyImageSet theImageSet,
                                                int theOverlayCropStartIndex, int theOverlayCropEndIndex, ReadOnlyImageSet theOverlayImageSet) {
        ReadOnlyImageSet aCroppedImageSet = Utils.getCroppedImageSetFor32BitSystem(theCropStartIndex, theCropEndIndex, theImageSet);
        ReadOnlyImageSet aCroppedOverlayImageSet = null;

        if (null != theOverlayImageSet) {
            aCroppedOverlayImageSet = Utils.getCroppedImageSetFor32BitSystem(theOverlayCropStartIndex, theOverlayCropEndIndex, theOverlayImageSet);
        }

        AbstractSeriesWindow aSeriesWindow = null;

        if ((null == aCroppedImageSet) || (! aCroppedImageSet.isValidFor3d())) {
            aSeriesWindow = new Series2DWindow(this, theImageSet);
        } else {
            AbstractSeries3DWindow aSeries3dWindow = null;

            // A fusion blob whose cropped overlay is missing or not valid for 3D matches no
            // branch, so the method returns null.
            if (theSeries3DWindowBlob instanceof Series3DWindow.Series3DWindowBlob) {
                aSeries3dWindow = new Series3DWindow(this, aCroppedImageSet, theSeries3DWindowBlob.getBaseOrientation(), null, false, false, (Series3DWindow.Series3DWindowBlob)theSeries3DWindowBlob, true);
            } else if ((theSeries3DWindowBlob instanceof SeriesMprFusionWindow.SeriesMprFusionWindowBlob) && (null != aCroppedOverlayImageSet) && aCroppedOverlayImageSet.isValidFor3d()) {
                aSeries3dWindow = new SeriesMprFusionWindow(this, aCroppedImageSet, aCroppedOverlayImageSet, theSeries3DWindowBlob.getBaseOrientation(), (SeriesMprFusionWindow.SeriesMprFusionWindowBlob)theSeries3DWindowBlob);

                // The overlay crop range is set only when both ends are 0 or more.
                if ((theOverlayCropStartIndex >= 0) && (theOverlayCropEndIndex >= 0)) {
                    ((SeriesMprFusionWindow)aSeries3dWindow).setOverlayCropIndexRange(theOverlayCropStartIndex, theOverlayCropEndIndex);
                }
            } else if (theSeries3DWindowBlob instanceof SeriesMPRWindow.SeriesMPRWindowBlob) {
                aSeries3dWindow = new SeriesMPRWindow(this, aCroppedImageSet, theSeries3DWindowBlob.getBaseOrientation(), null, false, false, (SeriesMPRWindow.SeriesMPRWindowBlob)theSeries3DWindowBlob, true);
            }

            if (null != aSeries3dWindow) {
                aSeries3dWindow.setBaseOrientation(theSeries3DWindowBlob.getBaseOrientation());

                // The main crop range is applied only when neither end is -1.
                if ((theCropStartIndex != -1) && (theCropEndIndex != -1)) {
                    aSeries3dWindow.setCropStartIndex(theCropStartIndex);
                    aSeries3dWindow.setCropEndIndex(theCropEndIndex);
                }

                aSeries3dWindow.setSlicePositionIndicatorVisible(theSeries3DWindowBlob.isSlicePositionIndicatorVisible());
                aSeries3dWindow.setSlicePositionIndicatorLocation(theSeries3DWindowBlob.getSlicePositionIndicatorLocation(), false);
                aSeriesWindow = aSeries3dWindow;
            }
        }
        return aSeriesWindow;
    }

    /**
     * Index route: the study's image sets are loaded if none are present. An ID outside the list
     * makes get throw, which the saved-state caller catches.
     */
    private ImageSet loadStudyIfNeededAndGetImageSet(StudyManager theStudyManager, String theStudyInstanceUID, int theImageSetID) {
        List<ImageSet> aImageSetsRaw = getStudyManager().getImageSetsRaw(theStudyInstanceUID);

        if ((null == aImageSetsRaw) || (aImageSetsRaw.size() <= 0)) {
            theStudyManager.loadImageSets(theStudyInstanceUID);
            aImageSetsRaw = theStudyManager.getImageSetsRaw(theStudyInstanceUID);
        }

        return aImageSetsRaw.get(theImageSetID);
    }

    /**
     * SOP UID route: loading is tried only when the set is not found and both UIDs are non-null;
     * it still returns null if the set is absent after loading.
     */
    private ImageSet loadStudyIfNeededAndGetImageSet(StudyManager theStudyManager, String theStudyInstanceUID, String theImageSetSOPInstanceUID) {
        ImageSet anImageSet = theStudyManager.getImageSet(theStudyInstanceUID, theImageSetSOPInstanceUID);

        if ((null == anImageSet) && (null != theStudyInstanceUID) && (null != theImageSetSOPInstanceUID)) {
            theStudyManager.loadImageSets(theStudyInstanceUID);
            anImageSet = getStudyManager().getImageSet(theStudyInstanceUID, theImageSetSOPInstanceUID);
        }

        return anImageSet;
    }

    protected Series2DWindow createSeriesWindow(ReadOnlyImageSet imageSet) {
        return createSeriesWindow(imageSet, (ArrayList<PRSeries>) null);
    }

    /**
     * Each non-image instance of each external presentation-state series is applied to the new
     * window's StudyIPS, with annotation and viewing-attribute restore options. A failure stops
     * the remaining instances and is logged as a warning. Nothing is restored for a null image
     * set.
     */
    private Series2DWindow createSeriesWindow(ReadOnlyImageSet imageSet, ArrayList<PRSeries> theExternalPRSeries) {
        Series2DWindow newWindow = new Series2DWindow(this, imageSet);

        if (null != imageSet) {
            StudyIPS studyIps = newWindow.getStudyIPS();

            if (theExternalPRSeries != null) {
                try {
                    PresentationState.PresentationStateRestoreOptions aPSRestoreOptions = PresentationState.PresentationStateRestoreOptions.annotationWithViewingAttibuteOption();

                    for (PRSeries prSeries : theExternalPRSeries) {
                        for (DICOMInstance pr : prSeries.getNonImageInstanceList()) {
                            PresentationStateIOD.updateStudyIPS(pr.getDICOMObject(), studyIps, aPSRestoreOptions);
                        }
                    }
                } catch (Exception theException) {
                    m_logger.warn("Failed to restore GSPS from an external system.", theException);
                }
            }
        }

        // The window is named from the image set description, or from the image set number when
        // there is no description; without an image set it stays "null series window".
        String tmpName = "null series window";

        if ((null != imageSet) && (null != imageSet.getImageSetDescription()))
            tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetDescription());
        else if (null != imageSet)
            tmpName = ClientDisplayUtils.formatDICOMTextString(imageSet.getImageSetNumber());
        newWindow.setName(tmpName);
        return newWindow;
    }

    /**
     * Null entries are skipped, and every other window is cast to AbstractSeriesWindow.
     */
    public void setHeavyWeightComponentsVisible(boolean isVisible) {
        SelectedPanel[] seriesWindows = getWindows();

        if (null != seriesWindows) {
            for (int i = 0; i < seriesWindows.length; i++) {
                if (null != seriesWindows[i])
                    ((AbstractSeriesWindow) seriesWindows[i]).setHeavyWeightComponentsVisible(isVisible);
            }
        }
    }

    public StudyWindow getOwner() {
        return m_parentPanel;
    }

    /**
     * Looks only at the first window. It returns that window's first image window for 2D and
     * key-image windows, and null for any other type or an empty first slot.
     */
    public ImageWindow getFirstImageWindow() {
        if (null != getWindows() && null != getWindows()[0]) {
            if (getWindows()[0] instanceof Series2DWindow)
                return ((Series2DWindow) getWindows()[0]).getFirstImageWindow();
            else if (getWindows()[0] instanceof SeriesKeyImageWindow)
                return ((SeriesKeyImageWindow) getWindows()[0]).getFirstImageWindow();
            else
                return null; 
        } else {
            m_logger.warn("getFirstImageWindow() is null");
            return null;
        }
    }

    public AbstractSeriesWindow getFirstSeriesWindow() {
        if (null != getWindows() && null != getWindows()[0]) {
            if (null != getWindows()[0] && getWindows()[0] instanceof AbstractSeriesWindow)
                return (AbstractSeriesWindow) getWindows()[0];
            else
                return null;
        } else {
            m_logger.warn("getFirstImageWindow() is null");
            return null;
        }
    }

    /**
     * Every selection change, including clearing it, makes the InPlace3dWindowManager recompute
     * cross references.
     */
    private void setSelectedSeriesWindow(AbstractSeriesWindow theSelectedSeriesWindow) {
        itsSelectedSeriesWindow = theSelectedSeriesWindow;
        getOwner().getOwner().getInPlace3dWindowManager().updateCrossReferences();
    }

    public AbstractSeriesWindow getSelectedSeriesWindow() {
        return itsSelectedSeriesWindow;
    }

    /**
     * Serializable description of a layout: its row and column counts plus one blob per viewport.
     * It is built from a live manager, read from XML, or derived from hanging-protocol settings;
     * only the settings form sets isHP.
     */
    public static class SeriesWindowManagerBlob implements XMLObject {
        public static final String SERIES_WINDOW_MANAGER_BLOB_NODE_NAME = "SeriesWindowManagerBlob";
        private static final String ROW = "ROW";
        private static final String COLUMN = "COLUMN";
        private int itsRow;
        private int itsColumn;
        private ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> itsAbstractSeriesWindowBlob;
        private boolean itsHP = false;

        /**
         * Captures only visible windows, one blob per type. If a 3D, MPR or fusion blob fails to
         * initialize, the error is logged and that window is left out, so the list can be shorter
         * than the window count. A null layout leaves row and column at 0.
         */
        public SeriesWindowManagerBlob(SeriesWindowManager theSeriesWindowManager) {
            LayoutModel aLayoutModel = theSeriesWindowManager.getLayoutModel();

            if (aLayoutModel != null) {
                itsRow = aLayoutModel.getRows();
                itsColumn = aLayoutModel.getCols();
            }
            itsAbstractSeriesWindowBlob = new ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob>();
            DragAndDropWindow[] abstractSeriesPanels = theSeriesWindowManager.getWindows();

            if (abstractSeriesPanels != null) {
                for (int i = 0; i < abstractSeriesPanels.length; i++) {
                    if (abstractSeriesPanels[i].isVisible()) {
                        if (abstractSeriesPanels[i] instanceof Series2DWindow) {
                            itsAbstractSeriesWindowBlob.add(new Series2DWindow.Series2DWindowBlob((Series2DWindow) abstractSeriesPanels[i]));
                        } else if (abstractSeriesPanels[i] instanceof SeriesKeyImageWindow) {
                            itsAbstractSeriesWindowBlob.add(new SeriesKeyImageWindow.SeriesKeyImageWindowBlob((SeriesKeyImageWindow) abstractSeriesPanels[i]));
                        } else if (abstractSeriesPanels[i] instanceof SeriesMprFusionWindow) {
                            try {
                                SeriesMprFusionWindow.SeriesMprFusionWindowBlob aBlob = new SeriesMprFusionWindow.SeriesMprFusionWindowBlob();
                                aBlob.initialize((SeriesMprFusionWindow)abstractSeriesPanels[i]);
                                itsAbstractSeriesWindowBlob.add(aBlob);
                            } 
                            catch (Exception theException) {
                                m_logger.error("Failed to retrive Fused MPR view ports current state ", theException);
                            }
                        } else if (abstractSeriesPanels[i] instanceof SeriesMPRWindow) {
                            try {
                                SeriesMPRWindow.SeriesMPRWindowBlob aBlob = new SeriesMPRWindow.SeriesMPRWindowBlob();
                                aBlob.initialize((SeriesMPRWindow)abstractSeriesPanels[i]);
                                itsAbstractSeriesWindowBlob.add(aBlob);
                            } 
                            catch (Exception theException) {
                                m_logger.error("Failed to retrive MPR view ports current state ", theException);
                            }
                        } else if (abstractSeriesPanels[i] instanceof Series3DWindow) {
                            try {
                                Series3DWindow.Series3DWindowBlob aBlob = new Series3DWindow.Series3DWindowBlob();
                                aBlob.initialize((Series3DWindow)abstractSeriesPanels[i]);
                                itsAbstractSeriesWindowBlob.add(aBlob);
                            } 
                            catch (Exception theException) {
                                m_logger.error("Failed to retrive 3D view ports current state ", theException);
                            }
                        }
                    }
                }
            }
        }

        public SeriesWindowManagerBlob(Node theXmlNode) {
            readXML(theXmlNode);
        }

        /**
         * Sets the hanging protocol version globally before reading. Each viewport maps to a blob:
         * MPR (fusion or plain), MIP or CVR to a 3D blob, key-image montage, and otherwise 2D.
         * Null viewports or settings are skipped.
         */
        public SeriesWindowManagerBlob(StudySettings theStudySettings) {
            itsHP = true;

            if (itsAbstractSeriesWindowBlob == null) {
                itsAbstractSeriesWindowBlob = new ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob>();
            }
            HangingProtocolManager.setHPVersionFromXML(theStudySettings.getHangingProtocolVersion());
            itsRow = theStudySettings.getSeriesLayoutRows();
            itsColumn = theStudySettings.getSeriesLayoutCols();
            ArrayList<ViewPort> theViewPorts = theStudySettings.getViewPorts();

            for (int i = 0; i < theViewPorts.size(); i++) {
                ViewPort aViewPort = theViewPorts.get(i);

                if (aViewPort != null) {
                    SeriesSettings aSeriesSettings = aViewPort.getSeriesSettings();

                    if (aSeriesSettings != null) {
                        if (aSeriesSettings.isMprViewPort()) {
                            if (aSeriesSettings.isFusion()) {
                                SeriesMprFusionWindow.SeriesMprFusionWindowBlob aBlob = new SeriesMprFusionWindow.SeriesMprFusionWindowBlob();
                                aBlob.initialize(theStudySettings.isMprView(), aViewPort.getSeriesSettings());
                                itsAbstractSeriesWindowBlob.add(aBlob);
                            } else {
                                SeriesMPRWindow.SeriesMPRWindowBlob aBlob = new SeriesMPRWindow.SeriesMPRWindowBlob();
                                aBlob.initialize(theStudySettings.isMprView(), aViewPort.getSeriesSettings());
                                itsAbstractSeriesWindowBlob.add(aBlob);
                            }
                        } else if (aSeriesSettings.isMipViewPort() || aSeriesSettings.isCvrViewPort()) {
                            Series3DWindow.Series3DWindowBlob aBlob = new Series3DWindow.Series3DWindowBlob();
                            aBlob.initialize(theStudySettings.isMprView(), aViewPort.getSeriesSettings());
                            itsAbstractSeriesWindowBlob.add(aBlob);
                        } else if (aSeriesSettings.isKeyImageMontage()) {
                            itsAbstractSeriesWindowBlob.add(new SeriesKeyImageWindow.SeriesKeyImageWindowBlob(aSeriesSettings));
                        } else {
                            itsAbstractSeriesWindowBlob.add(new Series2DWindow.Series2DWindowBlob(aSeriesSettings));
                        }
                    }
                }
            }
        }

        public String getNodeName() {
            return SERIES_WINDOW_MANAGER_BLOB_NODE_NAME;
        }

        /**
         * Reads ROW and COLUMN, then adds one blob per child node with a known name and ignores
         * the others. An EmptySeriesWindow node becomes a 2D blob with default settings. Blobs are
         * appended to any existing list, so reading twice doubles the entries.
         */
        public void readXML(Node theXmlNode) {
            itsRow = XMLUtility.getInteger(theXmlNode, ROW);
            itsColumn = XMLUtility.getInteger(theXmlNode, COLUMN);

            if (null == itsAbstractSeriesWindowBlob) {
                itsAbstractSeriesWindowBlob = new ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob>();
            }
            NodeList aChildNodes = theXmlNode.getChildNodes();

            for (int i = 0; i < aChildNodes.getLength(); i++) {
                Node aNode = aChildNodes.item(i);

                if ("Series2DWindowBlob".equals(aNode.getNodeName())) {
                    itsAbstractSeriesWindowBlob.add(new Series2DWindow.Series2DWindowBlob(aNode));
                } else if ("Series3DWindowBlob".equals(aNode.getNodeName())) {
                    Series3DWindow.Series3DWindowBlob aBlob = new Series3DWindow.Series3DWindowBlob();
                    aBlob.initialize(aNode);
                    itsAbstractSeriesWindowBlob.add(aBlob);
                } else if ("SeriesMPRFusionWindowBlob".equals(aNode.getNodeName())) {
                    SeriesMprFusionWindow.SeriesMprFusionWindowBlob aBlob = new SeriesMprFusionWindow.SeriesMprFusionWindowBlob();
                    aBlob.initialize(aNode);
                    itsAbstractSeriesWindowBlob.add(aBlob);
                } else if ("SeriesMPRWindowBlob".equals(aNode.getNodeName())) {
                    SeriesMPRWindow.SeriesMPRWindowBlob aBlob = new SeriesMPRWindow.SeriesMPRWindowBlob();
                    aBlob.initialize(aNode);
                    itsAbstractSeriesWindowBlob.add(aBlob);
                } else if ("SeriesKeyImageWindowBlob".equals(aNode.getNodeName())) {
                    itsAbstractSeriesWindowBlob.add(new SeriesKeyImageWindow.SeriesKeyImageWindowBlob(aNode));
                } else if ("EmptySeriesWindow".equals(aNode.getNodeName())) {
                    itsAbstractSeriesWindowBlob.add(new Series2DWindow.Series2DWindowBlob(new SeriesSettings()));
                }
            }
        }
        
        /**
         * Writes with no presentation-series info, so no blob receives any.
         */
        public void writeXML(XMLPrintStream thePrintStream) {
            writeXML(thePrintStream, null, null);
        }

        public int getRow() {
            return itsRow;
        }

        public int getColumn() {
            return itsColumn;
        }

        public boolean isHP() {
            return itsHP;
        }

        /**
         * Returns the list itself, not a copy; the manager's blob constructor and getImageFromHP
         * copy it before iterating.
         */
        public ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> getAbstaractSeriesWindowBlob() {
            return itsAbstractSeriesWindowBlob;
        }

        /**
         * For 2D blobs that have a study UID, only those in the primary study receive the series
         * info; others get null. 2D blobs without a study UID are written as empty series. All
         * other blob types always receive the series info.
         */
        public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo, HashMap<String, StudyPresentationStep.PRSeriesInfo> thePRSeriesInfoHashMap) {
            thePrintStream.println(XMLUtility.startTag(getNodeName()));
            thePrintStream.printElement(ROW, itsRow);
            thePrintStream.printElement(COLUMN, itsColumn);

            if (null != itsAbstractSeriesWindowBlob) {
                for (int i = 0; i < itsAbstractSeriesWindowBlob.size(); i++) {
                    AbstractSeriesWindow.AbstractSeriesWindowBlob abstractSeriesWindowBlob = itsAbstractSeriesWindowBlob.get(i);

                    if (null != abstractSeriesWindowBlob) {
                        if (abstractSeriesWindowBlob instanceof Series2DWindow.Series2DWindowBlob) {
                            Series2DWindow.Series2DWindowBlob aSeries2DWindowBlob = (Series2DWindow.Series2DWindowBlob) abstractSeriesWindowBlob;
                            String aStudyInstanceUID = aSeries2DWindowBlob.getStudyInstanceUID();

                            if (null != aStudyInstanceUID) {
                                if (aSeries2DWindowBlob.isAPartOfPrimaryStudy()) {
                                    abstractSeriesWindowBlob.writeXML(thePrintStream, theSeriesInfo);
                                } else {
                                    abstractSeriesWindowBlob.writeXML(thePrintStream, null);
                                }
                            } else {
                                abstractSeriesWindowBlob.writeEmptySeriesXML(thePrintStream);
                            }
                        } else {
                            abstractSeriesWindowBlob.writeXML(thePrintStream, theSeriesInfo);
                        }
                    }
                }
            }
            thePrintStream.println(XMLUtility.endTag(getNodeName()));
        }

        /**
         * Disposes each non-null blob, then empties the list so the blob holds no references
         * afterwards.
         */
        public void dispose() {
            if (null != itsAbstractSeriesWindowBlob) {
                for (Iterator<AbstractSeriesWindow.AbstractSeriesWindowBlob> anIterator = itsAbstractSeriesWindowBlob.iterator(); anIterator.hasNext(); ) {
                    AbstractSeriesWindow.AbstractSeriesWindowBlob aSeriesWindowBlob = anIterator.next();

                    if (null != aSeriesWindowBlob) {
                        aSeriesWindowBlob.dispose();
                    }
                }
                itsAbstractSeriesWindowBlob.clear();
            }
        }
    }

    public boolean isGroupAllWindows() {
        return itsGroupAllWindows;
    }

    public void setGroupAllWindows(boolean theGroupAllWindows) {
        itsGroupAllWindows = theGroupAllWindows;
    }

    private void setWrongHangingProtocol(boolean isWrongHangingProtocol) {
        this.isWrongHangingProtocol = isWrongHangingProtocol;
    }

    public boolean isWrongHangingProtocol() {
        return isWrongHangingProtocol;
    }

/**
 * Collects the images that the MG 2D viewports of the given hanging protocol blob will show
 * (viewports without an image set SOP instance UID), so that it can be checked whether they
 * have valid TORVODOR mammo edges before intelligent zoom is performed.
 *
 * @param theSeriesWindowManagerBlob the blob read from the hanging protocol
 */
    public ArrayList<Image> getImageFromHP(SeriesWindowManagerBlob theSeriesWindowManagerBlob) {

        // Works on a copy of the blob list and may load a study's image sets as a side effect.
        ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> aAbstaractSeriesWindowBlobList = new ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob>(theSeriesWindowManagerBlob.getAbstaractSeriesWindowBlob()) ;
        ArrayList<Image> aImageList=new ArrayList<Image>();
        for (int windowIndex = 0; windowIndex < aAbstaractSeriesWindowBlobList.size(); windowIndex++) {
            AbstractSeriesWindow.AbstractSeriesWindowBlob aAbstractSeriesWindowBlob =aAbstaractSeriesWindowBlobList.get(windowIndex);

            StudyManager aStudyManager=getStudyManager();

            if(aAbstractSeriesWindowBlob instanceof Series2DWindow.Series2DWindowBlob){
                Series2DWindow.Series2DWindowBlob aSeries2DWindowBlob=(Series2DWindow.Series2DWindowBlob)aAbstractSeriesWindowBlob;
                String aStudyInstanceUID = aSeries2DWindowBlob.getStudyInstanceUID();
                if (null != aStudyInstanceUID ) 
                {
                    List<ImageSet> aImageSetsRaw = aStudyManager.getImageSetsRaw(aStudyInstanceUID);

                    if ((null == aImageSetsRaw) || (aImageSetsRaw.size() <= 0)) {
                        aStudyManager.loadImageSets(aStudyInstanceUID);
                        aImageSetsRaw = aStudyManager.getImageSetsRaw(aStudyInstanceUID);
                    }

                    // Only blobs of MG studies that have no image set SOP UID contribute. Their
                    // image set is taken by index from the raw list.
                    if( MammoUtils.isModalityMG(aStudyManager.getStudy(aStudyInstanceUID).getSeriesModalities())
                            &&  aImageList!=null 
                            && (aSeries2DWindowBlob.getImageSetSOPInstanceUID()==null || aSeries2DWindowBlob.getImageSetSOPInstanceUID().equalsIgnoreCase(""))){
                        ImageSet aImageSet=aImageSetsRaw.get(aSeries2DWindowBlob.getImageSetID());

                        int aCurrentImageFrameIndex = aSeries2DWindowBlob.getCurrentImageFrameIndex();
                        SeriesSettings hpSettings=aSeries2DWindowBlob.getHangingProtocolSettings();
                        
                        // Fall back to the first image when not in global stack mode or when the index is out of range
                        if (hpSettings != null && (!hpSettings.isGlobalStack() || aCurrentImageFrameIndex > aImageSet.getImageFrameCount()-1)) {
                            // Example: in global stack mode with 10 frames, a saved index of 12
                            // exceeds 9 and becomes 0, while an index of 4 is kept.
                            aCurrentImageFrameIndex = 0;
                        }
                        Image anImage=aImageSet.getImageSetElement(aCurrentImageFrameIndex).getImage();
                        aImageList.add(anImage);
                    }
                }

            }
        }
        return aImageList;
    }

    /**
     * SOP UIDs of images still awaited before the automatic zoom; created only in the blob
     * constructor when some image lacks valid mammo edges.
     */
    private ArrayList<String> itsImageSOPUIDListFromHP;

    /**
     * Fixed in the base constructor from a system property, and checked before handing the
     * precaching sequence to ImageCacheManager.
     */
    private final boolean itsPreCacheDisabled;
    /**
     * Handles study events on the Swing event thread. For events of type 3, whose source is an
     * Image, it removes that image's UID from the pending list. When the list becomes empty, it
     * runs synchronized intelligent zoom on the first window and stops listening, so the zoom
     * happens once.
     */
    public void updated(final StudyEvent theEvent) {
        Runnable aRunnable = new Runnable() {
            public void run() {
                if (theEvent.getType() == 3) {
                    itsImageSOPUIDListFromHP.remove(((Image)theEvent.getSource()).getServerIndependentSOPInstanceUID());

                    if (itsImageSOPUIDListFromHP.size() == 0) {
                        DragAndDropWindow[] aWindows = getWindows();
                        Zoom aZoom = new Zoom("SYNCHORINZED_INTELLIGENT_ZOOM", 0);
                        aZoom.execute(aWindows[0]);

                        if (null != m_parentPanel) {
                            m_parentPanel.getStudy().getOwner().removeStudyEventListener(SeriesWindowManager.this);
                        }
                    }
                }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    public SeriesWindowManagerBlob getSeriesWindowManagerBlob() {
        return itsSeriesWindowManagerBlob;
    }

    /**
     * Set only by the blob constructor, and null for managers built any other way.
     */
    private SeriesWindowManagerBlob itsSeriesWindowManagerBlob;

    /**
     * Only the first blob decides: the result is true when its settings' zoom mode equals the
     * synchronized intelligent zoom mode, ignoring case. No blob, no blobs, or a first blob
     * without settings gives false.
     */
    private boolean isHPInSIZMode() {
        SeriesWindowManagerBlob aSeriesWindowManagerBlob = getSeriesWindowManagerBlob();

        if (null != aSeriesWindowManagerBlob) {
            ArrayList<AbstractSeriesWindow.AbstractSeriesWindowBlob> anAbstaractSeriesWindowBlob = aSeriesWindowManagerBlob.getAbstaractSeriesWindowBlob();

            for (Iterator iterator = anAbstaractSeriesWindowBlob.iterator(); iterator.hasNext(); ) {
                AbstractSeriesWindow.AbstractSeriesWindowBlob aAbstractSeriesWindowBlob = (AbstractSeriesWindow.AbstractSeriesWindowBlob) iterator.next();
                SeriesSettings aHangingProtocolSettings = aAbstractSeriesWindowBlob.getHangingProtocolSettings();

                if (null != aHangingProtocolSettings) {
                    return "SYNCHORINZED_INTELLIGENT_ZOOM".equalsIgnoreCase(aHangingProtocolSettings.getZoomMode());
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True only when every image has valid mammo edges. An empty list gives true, so no study
     * listener is registered in that case.
     */
    private boolean isDICOMHasValidTorvodorMammoEdges(ArrayList<Image> theImageList){

        for (Image anImage: theImageList){
            if( !anImage.isValidTORVODORMammoEdges()){
                return false;
            }
        }

        return true;
    }

    /**
     * Per-2D-window annotations, keyed by the window object and created on demand by
     * getViewPortAnnotations.
     */
    private Map<Series2DWindow,ViewPortAnnotations> itsViewPortAnnotationsMap = new HashMap<Series2DWindow, ViewPortAnnotations>();

    /**
     * Stores the annotations and points them back at the window, replacing any earlier entry for
     * that window.
     */
    public void setViewPortAnnotations(Series2DWindow viewPort, ViewPortAnnotations viewPortAnnotations)
    {
        itsViewPortAnnotationsMap.put(viewPort, viewPortAnnotations);
        viewPortAnnotations.setViewPort(viewPort);
    }

    /**
     * Returns the stored annotations or creates and stores new ones. A null window also gets an
     * entry, stored under the null key that HashMap permits.
     */
    public ViewPortAnnotations getViewPortAnnotations(Series2DWindow viewPort)
    {
        ViewPortAnnotations viewPortAnnotations = null;

        if (viewPort != null)
        {
            viewPortAnnotations = itsViewPortAnnotationsMap.get(viewPort);
        }
        if (viewPortAnnotations == null)
        {
            viewPortAnnotations = new ViewPortAnnotations(viewPort);
            itsViewPortAnnotationsMap.put(viewPort, viewPortAnnotations);
        }

        return viewPortAnnotations;
    }
    /**
     * The window must already have an entry, since the looked-up value is used directly. Its
     * free-text and mask-glass annotations are removed before the entry is dropped.
     */
    public void clearViewPortAnnotation(Series2DWindow viewPort)
    {
        itsViewPortAnnotationsMap.get(viewPort).removeFreeTextAnnotations();
        itsViewPortAnnotationsMap.get(viewPort).removeMaskGlassAnnotations();
        itsViewPortAnnotationsMap.remove(viewPort);
    }

    /**
     * Stops the animator of each window that is a Series3DWindow; other window types are not
     * touched.
     */
    public void stopInProgress3DRendering() {
        DragAndDropWindow[] windows = getWindows();

        if (null != windows && windows.length > 0) {

            for (DragAndDropWindow window : windows) {

                if (window instanceof Series3DWindow) {
                    Series3DWindow series3dWindow = (Series3DWindow) window;
                    series3dWindow.getAnimator().stop();
                }
            }
        }
    }

}
