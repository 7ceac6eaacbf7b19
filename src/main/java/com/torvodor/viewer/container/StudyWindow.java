/*
 * Builds one study's window in the viewer: a header panel holding a title bar and a thumbnail
 * panel, a center area holding either a series window manager or a third party component, and a
 * set of study-wide display flags. Every public constructor first runs the private core
 * constructor, which wires selection, the right-click study menu and, for docked windows, a drop
 * target, and seeds the flags from the modality preferences. The public constructors then
 * overwrite those flags from a parent window or a saved blob and install the content. Each flag
 * setter stores the value and pushes it to every AbstractSeriesWindow in the current manager.
 * StudyWindowBlob snapshots a window to XML and restores it, and applyTo copies its flags back
 * before the content is built.
 */
package com.torvodor.viewer.container;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.EnumPreferenceTypes.DisplayLocation;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.hangingprotocol.model.StudySettings;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.ScrollMGPriorMap.ScrollMGMode;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.dnd.StudyDropTarget;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.integration.terarecon.TerareconComponent;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.synth.patdashboard.StudyPanel;
import com.torvodor.viewer.synth.preferences.ModalitySpecificPreferences;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.StudyWindowTitleButtonBar;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.xml.ParseXML;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * One study's window within the image viewer. It holds the title bar, the thumbnail bar of the
 * study and a {@link SeriesWindowManager} (or a third party component) showing the series, and
 * keeps the study-wide display settings (annotations, overlays, CAD markings, cross reference
 * lines ...) that its series windows read back through getOwner().getOwner().
 */
public class StudyWindow extends DragAndDropWindow implements TorvodorDropTarget.DropActionHandler, EventNotifier<SeriesWindowEvent>
{
    private static final long serialVersionUID = -2734657262354713081L;
    private static final Logger itsLogger = Logger.getLogger(StudyWindow.class);

    /**
     * XML root element name of the old layout format, read by ImageViewerContentPane.
     */
    public static final String NODE_NAME = StudyWindow.class.getName();
    /**
     * Child element names read by the Node constructor. The two layout tags hold integers that are
     * parsed with a fallback of 1.
     */
    private static final String STUDY_INSTANCE_UID_TAG = "StudyInstanceUID";
    private static final String LAYOUT_ROWS_TAG = "SeriesLayoutRows";
    private static final String LAYOUT_COLS_TAG = "SeriesLayoutCols";

    /**
     * The owner is registered as this window's selection listener here and removed again in
     * dispose, so it is final and stays the same object for the window's whole life.
     */
    private final StudyWindowManager itsStudyWindowManager;
    /**
     * Keeps the listeners added through the EventNotifier methods. This window only forwards add,
     * remove and notify to it, and disposes it in dispose.
     */
    private final SeriesWindowEventManager itsSeriesWindowEventManager = new SeriesWindowEventManager();
    /**
     * Sits at the side named by itsLayoutSDC, which is NORTH at first. The title bar goes in its
     * NORTH, and a horizontally aligned study panel goes in its CENTER.
     */
    private final JPanel itsHeaderPanel = new JPanel(new BorderLayout());
    /**
     * Null means an empty window unless a third party component is set. It is replaced by setStudy
     * and setThirdPartyComponent.
     */
    private Study itsStudy;
    /**
     * Sits in BorderLayout.CENTER and is only swapped through setSeriesWindowManager, which frees
     * the previous manager.
     */
    private SeriesWindowManager itsSeriesWindowManager;
    /**
     * When set, its component takes CENTER in place of a series window manager.
     * setThirdPartyComponent and setStudy each clear the other kind of content first.
     */
    private StudyWindowThirdPartyComponent itsThirdPartyComponent;
    /**
     * Null until a constructor hands one in or getKeyImageManager fetches it lazily. setStudy
     * resets it so that the new study's manager is fetched on the next read.
     */
    private KeyImageManager itsKeyImageManager;
    private StudyWindowTitleButtonBar itsTitleButtonBar;
    private StudyPanel itsStudyPanel;
    /**
     * The separate container that a floating window lives in. closeWindow disposes it when it is
     * set.
     */
    private SeparateContainerWindow itsFloatingParentContainer;
    /**
     * Fixed at construction. Floating windows get no drop target and never build a study panel.
     */
    private boolean itsFloatable;
    private boolean its3DCloneWindow;
    private boolean itsDisplayFloatableForeignStudyIndicator;
    /**
     * Decides where the study panel goes and which side setSpaceForThumbnailbar reserves space on.
     */
    private DisplayLocation itsThumbnailLocation = DisplayLocation.TOP;
    /**
     * The BorderLayout side that holds the header panel. It matches the NORTH that the core
     * constructor uses.
     */
    private String itsLayoutSDC = BorderLayout.NORTH;
    /**
     * Remembered so that a study panel built later, for example after setStudy, starts with the
     * current visibility.
     */
    private boolean itsDockableStatusVisible = true;
    /**
     * Created only for docked windows. It stays null for floating ones, so dispose checks it
     * before use.
     */
    private StudyDropTarget itsStudyDropTarget;

    /**
     * A right click on the window outside its series windows opens the study menu.
     */
    private final MouseAdapter itsStudyMenuHandler = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent theEvent)
        {
            // Other buttons pass through untouched. The same handler is attached both to this
            // window and to the header panel, so a right click on either one opens the menu.
            if (SwingUtilities.isRightMouseButton(theEvent))
            {
                // A new CommandMenu is built on each press from the current study menu settings,
                // with this window as its target.
                new CommandMenu(MenuSettings.getStudyMenu()).mousePressed(theEvent, StudyWindow.this);
            }
        }
    };

    // the study-wide display settings
    private boolean itsAnnotationsVisible = true;
    /**
     * These initial values only hold until readStudyPreferences runs in the core constructor. It
     * overwrites all of them except itsUSRegionsVisible and itsAppDicomOverlayToggle.
     */
    private boolean itsDICOMOverlayVisible;
    private boolean itsDICOM6000OverlayVisible;
    private boolean itsCrossReferenceLinesVisible;
    private boolean itsSlicePositionIndicatorsVisible;
    private boolean itsSeriesSynchronizationOn;
    private boolean itsWindowsInverted;
    /**
     * Starts false and is changed only by setUSRegionsVisible. Preferences, copySettings and blobs
     * leave it as it is.
     */
    private boolean itsUSRegionsVisible;
    private boolean itsCADMarkingsVisible = true;
    private boolean itsCADMarkingsSummaryVisible = true;
    private boolean itsAppDicomOverlayToggle;

    //=================================================================================
    // Constructors
    //=================================================================================

    private StudyWindow(StudyWindowManager theOwner, Study theStudy, KeyImageManager theKeyImageManager, boolean theFloatable)
    {
        // Core setup shared by every public constructor. Apart from the empty header panel it adds
        // no content, so each caller must install a title bar and series manager, or a third party
        // component, afterwards.
        itsStudyWindowManager = theOwner;
        itsStudy = theStudy;
        itsKeyImageManager = theKeyImageManager;
        itsFloatable = theFloatable;
        // The header starts at NORTH. setLayoutSDC can move it to another side later.
        add(itsHeaderPanel, BorderLayout.NORTH);
        // Selection changes of this window are reported to the owning manager.
        addSelectionListener(theOwner);
        addMouseListener(itsStudyMenuHandler);
        itsHeaderPanel.addMouseListener(itsStudyMenuHandler);
        // Floating windows accept no drops, so dispose only disposes a target when one was made
        // here.
        if (!theFloatable)
        {
            itsStudyDropTarget = new StudyDropTarget(this);
        }
        // Runs last so that getModality sees itsStudy. Callers that copy parent settings or apply
        // a blob do so afterwards and overwrite these values.
        readStudyPreferences();
    }

    /**
     * A docked window showing the study in the series layout of its modality; a null study gives
     * an empty window.
     */
    public StudyWindow(StudyWindowManager theOwner, Study theStudy)
    {
        // With a null study, buildStudyComponents returns at once, so only the empty header panel
        // remains.
        this(theOwner, theStudy, null, false);
        buildStudyComponents(null);
    }

    /**
     * A docked window that applies external presentation states to the study.
     */
    public StudyWindow(StudyWindowManager theOwner, Study theStudy, ArrayList<PRSeries> theExternalGSPS)
    {
        this(theOwner, theStudy, null, false);
        // The external presentation states go on to the SeriesWindowManager. A QC owner builds a
        // QC manager instead, which does not receive them.
        buildStudyComponents(theExternalGSPS);
    }

    /**
     * A docked window restored from the old XML layout format.
     */
    public StudyWindow(StudyWindowManager theOwner, Node theXmlNode)
    {
        // The study is looked up by the text of the UID child element. A null or empty text gives
        // a null study, so the window is empty.
        this(theOwner, findStudy(theOwner, ParseXML.getTagText(ParseXML.findSingleChildElement(theXmlNode, STUDY_INSTANCE_UID_TAG))), null, false);
        // Missing or non-numeric row and column text falls back to 1, so a bad entry gives a 1 x 1
        // layout. A value such as " 2 " parses to 2 after trimming.
        int aRows = parseInt(ParseXML.getTagText(ParseXML.findSingleChildElement(theXmlNode, LAYOUT_ROWS_TAG)), 1);
        int aCols = parseInt(ParseXML.getTagText(ParseXML.findSingleChildElement(theXmlNode, LAYOUT_COLS_TAG)), 1);
        createTitleBar();
        // The series windows are rebuilt from every Series2DWindow child element of the node.
        setSeriesWindowManager(new SeriesWindowManager(this, new LayoutModel(aRows, aCols), ParseXML.findMultipleChildElement(theXmlNode, Series2DWindow.getXMLNodeName())));
        // The thumbnail panel is only added for a docked window with a loaded study.
        createStudyPanel();
    }

    /**
     * A docked or floating window restored from a saved layout.
     */
    public StudyWindow(StudyWindowManager theOwner, StudyWindowBlob theBlob)
    {
        // The floatable flag comes from the blob. When it is true, no drop target is created and
        // createStudyPanel adds nothing.
        this(theOwner, findStudy(theOwner, theBlob.getStudyInstanceUID()), null, theBlob.isFloatable());
        // Overwrites the preference flags that the core constructor read with the saved ones.
        theBlob.applyTo(this);
        if (theBlob.isThirdPartyViewer())
        {
            // A saved third party window whose study is not loaded stays empty, with no title bar
            // and no content.
            if (itsStudy == null)
            {
                return;
            }
            List<Series> aSeriesList = new ArrayList<Series>();
            for (String aSeriesInstanceUID : theBlob.getSeriesInstanceUIDs())
            {
                // One entry per saved UID, in the saved order, taken from the loaded study.
                aSeriesList.add(itsStudy.getSeries(aSeriesInstanceUID));
            }
            // The third party component becomes the content. No parent window is passed, so the
            // flags that the blob applied stay in place.
            setThirdPartyComponent(null, new TerareconComponent(getImageViewerContainer().getImageViewerContentPane(), itsStudy, aSeriesList, null));
            return;
        }
        createTitleBar();
        setSeriesWindowManager(new SeriesWindowManager(this, theBlob.getSeriesWindowManagerBlob()));
        createStudyPanel();
    }

    /**
     * A floating window holding the given series windows, or new windows on the image set.
     */
    public StudyWindow(StudyWindowManager theOwner, StudyWindow theParentStudyWindow, AbstractSeriesWindow[] theSeriesWindows, ReadOnlyImageSet theImageSet, int theMaxViewports, LayoutModel theLayoutModel, KeyImageManager theKeyImageManager)
    {
        // The study comes from the image set when one is given, otherwise from the parent window,
        // otherwise it is null.
        this(theOwner, theImageSet != null ? theImageSet.getStudy() : parentStudy(theParentStudyWindow), theKeyImageManager, true);
        // The parent's flags overwrite the preference values, and a null parent keeps the
        // preferences. The parent's key image manager is only taken when none was passed in.
        copySettings(theParentStudyWindow);
        createTitleBar();
        // A floating window gets a title bar but no thumbnail panel.
        setSeriesWindowManager(new SeriesWindowManager(this, theSeriesWindows, theImageSet, theMaxViewports, theLayoutModel));
    }

    /**
     * An empty floating window on the study.
     */
    public StudyWindow(StudyWindowManager theOwner, StudyWindow theParentStudyWindow, Study theStudy, int theMaxViewports, LayoutModel theLayoutModel, KeyImageManager theKeyImageManager)
    {
        this(theOwner, theStudy, theKeyImageManager, true);
        copySettings(theParentStudyWindow);
        createTitleBar();
        // Only the viewport limit and the layout are passed. No series windows and no image set
        // are given.
        setSeriesWindowManager(new SeriesWindowManager(this, null, null, theMaxViewports, theLayoutModel));
    }

    /**
     * A floating window to edit the breast landmarks of a frame.
     */
    public StudyWindow(StudyWindowManager theOwner, StudyWindow theParentStudyWindow, ReadOnlyImageSet theImageSet, int theFrameIndex, BreastLocalizationMarktation theMarktation)
    {
        // Unlike the other floating constructors, this one creates no title bar.
        this(theOwner, theImageSet.getStudy(), null, true);
        copySettings(theParentStudyWindow);
        setSeriesWindowManager(new BreastLandmarksSeriesWindowManager(this, theImageSet, theFrameIndex, theMarktation));
    }

    /**
     * A window holding a third party viewer.
     */
    public StudyWindow(StudyWindowManager theOwner, StudyWindow theParentStudyWindow, StudyWindowThirdPartyComponent theThirdPartyComponent)
    {
        // The core constructor gets the component's own study and a false floatable flag, so this
        // window is docked and gets a drop target.
        this(theOwner, theThirdPartyComponent.getStudy(), null, false);
        // Parent settings are copied here, after readStudyPreferences, so the parent's flags win.
        setThirdPartyComponent(theParentStudyWindow, theThirdPartyComponent);
    }

    /**
     * A floating grouped 3D window on the image set.
     */
    public StudyWindow(StudyWindowManager theOwner, RenderContext theRenderContext, ReadOnlyImageSet theImageSet)
    {
        // No parent settings are copied, so the flags stay at the modality preferences.
        this(theOwner, theImageSet.getStudy(), null, true);
        setSeriesWindowManager(new Series3DWindowManager(this, theRenderContext, theImageSet));
    }

    /**
     * A floating 3D or MPR window on the image set.
     */
    public StudyWindow(StudyWindowManager theOwner, RenderContext theRenderContext, ReadOnlyImageSet theImageSet, RenderControl.Orientation3D theBaseOrientation, boolean theIsMpr, boolean theIs3DCloneWindow)
    {
        // Delegates with no blob, so the flags stay at the modality preferences.
        this(theOwner, theRenderContext, theImageSet, theBaseOrientation, theIsMpr, null, theIs3DCloneWindow);
    }

    /**
     * A floating 3D or MPR window, restored from a saved layout when a blob is given.
     */
    public StudyWindow(StudyWindowManager theOwner, RenderContext theRenderContext, ReadOnlyImageSet theImageSet, RenderControl.Orientation3D theBaseOrientation, boolean theIsMpr, StudyWindowBlob theBlob, boolean theIs3DCloneWindow)
    {
        this(theOwner, theImageSet.getStudy(), null, true);
        // Stored only so that is3DCloneWindow can report it.
        its3DCloneWindow = theIs3DCloneWindow;
        SeriesWindowManager.SeriesWindowManagerBlob aSeriesBlob = null;
        if (theBlob != null)
        {
            // The blob's flags replace the preference values, and its series part goes to the 3D
            // manager to restore the saved views.
            theBlob.applyTo(this);
            aSeriesBlob = theBlob.getSeriesWindowManagerBlob();
        }
        setSeriesWindowManager(new Series3DWindowManager(this, theRenderContext, theImageSet, theBaseOrientation, theIsMpr, aSeriesBlob));
    }

    private static Study findStudy(StudyWindowManager theOwner, String theStudyInstanceUID)
    {
        // A null or empty UID returns null without asking the study manager. Otherwise the study
        // manager's result is returned.
        return theStudyInstanceUID == null || theStudyInstanceUID.isEmpty() ? null : theOwner.getStudyManager().getStudy(theStudyInstanceUID);
    }

    private static Study parentStudy(StudyWindow theParentStudyWindow)
    {
        return theParentStudyWindow != null ? theParentStudyWindow.getStudy() : null;
    }

    private static int parseInt(String theValue, int theDefault)
    {
        try
        {
            // A null value or one that will not parse throws inside the try, so the default is
            // used. For example "3" gives 3, and "x" or null gives theDefault.
            return Integer.parseInt(theValue.trim());
        }
        catch (Exception e)
        {
            return theDefault;
        }
    }

    /**
     * Builds the title bar, the series windows in the layout of the study's modality and the
     * thumbnail bar. An empty window gets nothing.
     */
    private void buildStudyComponents(ArrayList<PRSeries> theExternalGSPS)
    {
        // An empty window gets no title bar, no series manager and no thumbnail panel.
        if (itsStudy == null)
        {
            return;
        }
        createTitleBar();
        // A QC owner gets a QC series manager whatever the modality, and external presentation
        // states are not used.
        if (itsStudyWindowManager instanceof QCStudyWindowManager)
        {
            setSeriesWindowManager(new QCSeriesWindowManager(this));
        }
        else
        {
            // Any other owner gets a grid sized by the layout preference of the study's modality.
            setSeriesWindowManager(new SeriesWindowManager(this, getModalityLayout(), theExternalGSPS));
        }
        createStudyPanel();
    }

    private LayoutModel getModalityLayout()
    {
        String aModality = getModality();
        // The user's stored series layout for the modality, or the built-in default for that
        // modality when there is none.
        SeriesLayout aLayout = PreferenceManager.getInstance().getPreferenceForModalityAsLayout("seriesLayoutPreferences", aModality, ModalitySpecificPreferences.getDefaultModalitySeriesLayout(aModality));
        return new LayoutModel(aLayout.getRows(), aLayout.getColumns());
    }

    private String getModality()
    {
        // Returns null when there is no study or it lists no modalities. Preference lookups then
        // receive a null modality.
        if (itsStudy == null || itsStudy.getSeriesModalities() == null || itsStudy.getSeriesModalities().isEmpty())
        {
            return null;
        }
        // Only the first modality that the collection yields is used, so for a study with several
        // modalities the order of getSeriesModalities decides which preferences apply.
        return itsStudy.getSeriesModalities().iterator().next();
    }

    /**
     * The display settings start from the modality preferences of the study.
     */
    private void readStudyPreferences()
    {
        String aModality = getModality();
        itsAnnotationsVisible = getModalityPreference("showAnnotations", aModality);
        itsDICOMOverlayVisible = getModalityPreference("showDICOMOverlay", aModality);
        itsDICOM6000OverlayVisible = getModalityPreference("show6000Overlay", aModality);
        itsCrossReferenceLinesVisible = getModalityPreference("showCrossReferenceLines", aModality);
        itsSlicePositionIndicatorsVisible = getModalityPreference("showSlicePositionIndicator", aModality);
        itsSeriesSynchronizationOn = getModalityPreference("seriesSyncronization", aModality);
        itsWindowsInverted = getModalityPreference("studyInvert", aModality);
        // The two CAD flags are global rather than per modality, and both default to true.
        itsCADMarkingsVisible = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADMarking", true);
        itsCADMarkingsSummaryVisible = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADSummary", true);
    }

    private static boolean getModalityPreference(String theKey, String theModality)
    {
        // The modality's built-in default is the fallback when the user has no stored value for
        // the key.
        return PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(theKey, theModality, ModalitySpecificPreferences.getDefaultModalityPreference(theKey, theModality));
    }

    private void copySettings(StudyWindow theStudyWindow)
    {
        // A null source leaves every field as it is. Otherwise the nine preference-backed flags
        // are copied field by field.
        if (theStudyWindow != null)
        {
            itsAnnotationsVisible = theStudyWindow.itsAnnotationsVisible;
            itsDICOMOverlayVisible = theStudyWindow.itsDICOMOverlayVisible;
            itsDICOM6000OverlayVisible = theStudyWindow.itsDICOM6000OverlayVisible;
            itsCrossReferenceLinesVisible = theStudyWindow.itsCrossReferenceLinesVisible;
            itsSlicePositionIndicatorsVisible = theStudyWindow.itsSlicePositionIndicatorsVisible;
            itsSeriesSynchronizationOn = theStudyWindow.itsSeriesSynchronizationOn;
            itsWindowsInverted = theStudyWindow.itsWindowsInverted;
            itsCADMarkingsVisible = theStudyWindow.itsCADMarkingsVisible;
            itsCADMarkingsSummaryVisible = theStudyWindow.itsCADMarkingsSummaryVisible;
            // A key image manager passed to the constructor takes priority over the parent's.
            if (itsKeyImageManager == null)
            {
                itsKeyImageManager = theStudyWindow.itsKeyImageManager;
            }
        }
    }

    private void createTitleBar()
    {
        // Needs a study, and does nothing while a bar already exists. disposeHeader clears the bar
        // so that setStudy can build a new one.
        if (itsStudy != null && itsTitleButtonBar == null)
        {
            itsTitleButtonBar = new StudyWindowTitleButtonBar(this);
            itsHeaderPanel.add(itsTitleButtonBar, BorderLayout.NORTH);
        }
    }

    private void createStudyPanel()
    {
        // Floating and empty windows have no thumbnail panel.
        if (itsStudy == null || itsFloatable)
        {
            return;
        }
        // Without a synopsis from the study manager no panel is built, and placeStudyPanel is
        // never reached.
        StudySynopsis aSynopsis = getStudyManager().getStudySynopsis(itsStudy.getStudyInstanceUID());
        if (aSynopsis != null)
        {
            itsStudyPanel = new StudyPanel(aSynopsis, this, false, StudyPanel.ContainerType.MAIN_VIEWER, null, this);
            // Uses the remembered visibility, so a hidden status stays hidden after the study
            // changes.
            itsStudyPanel.setVisible(itsDockableStatusVisible);
            placeStudyPanel();
        }
    }

    private void placeStudyPanel()
    {
        if (itsStudyPanel == null)
        {
            return;
        }
        // Removing the panel from both possible parents first lets it move from either place.
        // Container.remove does nothing for a component that is not its child.
        itsHeaderPanel.remove(itsStudyPanel);
        remove(itsStudyPanel);
        // TOP or BOTTOM puts the panel in the header's CENTER. LEFT puts it WEST of the window,
        // and RIGHT puts it EAST.
        if (isHorizontalAlign())
        {
            itsHeaderPanel.add(itsStudyPanel, BorderLayout.CENTER);
        }
        else
        {
            add(itsStudyPanel, itsThumbnailLocation == DisplayLocation.LEFT ? BorderLayout.WEST : BorderLayout.EAST);
        }
        // Tells the panel that its side may have changed, so it lays its thumbnails out to match.
        itsStudyPanel.updateOrientation();
        revalidate();
    }

    private void setSeriesWindowManager(SeriesWindowManager theSeriesWindowManager)
    {
        // The old manager is taken off the window and freed before the new one goes in. Passing
        // null only clears the CENTER slot.
        if (itsSeriesWindowManager != null)
        {
            remove(itsSeriesWindowManager);
            itsSeriesWindowManager.freeInstance();
        }
        itsSeriesWindowManager = theSeriesWindowManager;
        if (itsSeriesWindowManager != null)
        {
            add(itsSeriesWindowManager, BorderLayout.CENTER);
        }
        // Swing needs a revalidate after adding or removing children before the layout updates,
        // and the repaint clears what the old manager drew.
        revalidate();
        repaint();
    }

    //=================================================================================
    // Owners and content
    //=================================================================================

    public StudyWindowManager getOwner()
    {
        return itsStudyWindowManager;
    }

    public StudyWindowManager getStudyWindowManager()
    {
        return itsStudyWindowManager;
    }

    @Override
    public ImageViewerContainer getImageViewerContainer()
    {
        // The container comes from the owner, so it is only reachable while this window has one.
        return itsStudyWindowManager.getImageViewerContainer();
    }

    public Study getStudy()
    {
        return itsStudy;
    }

    /**
     * Shows another study (or none) in this window, with the study's own layout and settings.
     */
    public void setStudy(Study theStudy)
    {
        // A third party viewer is removed and disposed first, so the window goes back to showing
        // series windows.
        if (itsThirdPartyComponent != null)
        {
            remove(itsThirdPartyComponent.getComponent());
            itsThirdPartyComponent.dispose();
            itsThirdPartyComponent = null;
        }
        // The order matters: the old manager and header are torn down before itsStudy changes. The
        // preferences are then read again for the new modality before the new components are
        // built.
        setSeriesWindowManager(null);
        disposeHeader();
        itsStudy = theStudy;
        // Cleared so that getKeyImageManager fetches the new study's manager the next time it is
        // used.
        itsKeyImageManager = null;
        readStudyPreferences();
        buildStudyComponents(null);
        // Refreshes the title bar and every series window title for the new study, or for none.
        updateWindowTitle();
    }

    private void disposeHeader()
    {
        // Both parts are removed, disposed and set to null, so createTitleBar and createStudyPanel
        // can build fresh ones later.
        if (itsTitleButtonBar != null)
        {
            itsHeaderPanel.remove(itsTitleButtonBar);
            itsTitleButtonBar.dispose();
            itsTitleButtonBar = null;
        }
        if (itsStudyPanel != null)
        {
            itsHeaderPanel.remove(itsStudyPanel);
            remove(itsStudyPanel);
            itsStudyPanel.dispose();
            itsStudyPanel = null;
        }
    }

    public SeriesWindowManager getSeriesWindowManager()
    {
        return itsSeriesWindowManager;
    }

    public ImageWindow getFirstImageWindow()
    {
        return itsSeriesWindowManager != null ? itsSeriesWindowManager.getFirstImageWindow() : null;
    }

    public StudyPanel getStudyPanel()
    {
        return itsStudyPanel;
    }

    /**
     * The key image manager handed in for a floating window, else the study manager's one for
     * this study.
     */
    public KeyImageManager getKeyImageManager()
    {
        // Fetched from the study manager only while the field is null, and then kept. An empty
        // window returns null.
        if (itsKeyImageManager == null && itsStudy != null)
        {
            itsKeyImageManager = getStudyManager().getKeyImageManager(itsStudy.getStudyInstanceUID());
        }
        return itsKeyImageManager;
    }

    public StudyWindowThirdPartyComponent getThirdPartyComponent()
    {
        return itsThirdPartyComponent;
    }

    /**
     * Replaces the series windows with the third party viewer.
     */
    public void setThirdPartyComponent(StudyWindow theParentStudyWindow, StudyWindowThirdPartyComponent theThirdPartyComponent)
    {
        // The parent's flags are copied first, and a null parent keeps the current flags. The
        // series manager and header are then disposed, so a third party window has no title bar or
        // thumbnail panel.
        copySettings(theParentStudyWindow);
        setSeriesWindowManager(null);
        disposeHeader();
        // A previous third party component is replaced: it is removed and disposed.
        if (itsThirdPartyComponent != null)
        {
            remove(itsThirdPartyComponent.getComponent());
            itsThirdPartyComponent.dispose();
        }
        itsThirdPartyComponent = theThirdPartyComponent;
        // The study follows the component, so isEmptyWindow is false even when that study is null.
        itsStudy = theThirdPartyComponent.getStudy();
        add(theThirdPartyComponent.getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public boolean isThirdPartyStudyWindow()
    {
        return itsThirdPartyComponent != null;
    }

    public boolean isEmptyWindow()
    {
        // True only when there is neither a study nor a third party viewer.
        return itsStudy == null && itsThirdPartyComponent == null;
    }

    public boolean isFloatableStudyWindow()
    {
        return itsFloatable;
    }

    public boolean is3DCloneWindow()
    {
        return its3DCloneWindow;
    }

    public SeparateContainerWindow getFloatingParentContainer()
    {
        return itsFloatingParentContainer;
    }

    public void setFloatingParentContainer(SeparateContainerWindow theContainer)
    {
        itsFloatingParentContainer = theContainer;
    }

    public boolean displayFloatableForeignStudyIndicator()
    {
        return itsDisplayFloatableForeignStudyIndicator;
    }

    public void setDisplayFloatableForeignStudyIndicator(boolean theValue)
    {
        itsDisplayFloatableForeignStudyIndicator = theValue;
    }

    public LayoutModel getLayoutModel()
    {
        return itsSeriesWindowManager != null ? itsSeriesWindowManager.getLayoutModel() : null;
    }

    public void setLayoutModel(LayoutModel theLayoutModel)
    {
        // A null layout, or a window without a manager, is ignored.
        if (itsSeriesWindowManager != null && theLayoutModel != null)
        {
            itsSeriesWindowManager.setLayoutModel(theLayoutModel, true);
            itsSeriesWindowManager.revalidate();
        }
    }

    /**
     * The hanging protocol now shows the image in quadrants: the thumbnails show the quadrant
     * regions.
     */
    public void setHPTotalQuadrants(int theTotalQuadrants)
    {
        if (itsStudyPanel != null)
        {
            itsStudyPanel.updateThumbnails();
        }
    }

    private List<AbstractSeriesWindow> getSeriesWindows()
    {
        // Returns a new list on every call that holds only the AbstractSeriesWindow entries.
        // Without a manager or window list it is empty, so the loops that use it do nothing.
        List<AbstractSeriesWindow> aList = new ArrayList<AbstractSeriesWindow>();
        if (itsSeriesWindowManager != null && itsSeriesWindowManager.getWindows() != null)
        {
            for (DragAndDropWindow aWindow : itsSeriesWindowManager.getWindows())
            {
                if (aWindow instanceof AbstractSeriesWindow)
                {
                    aList.add((AbstractSeriesWindow) aWindow);
                }
            }
        }
        return aList;
    }

    /**
     * The image sets of the visible series windows.
     */
    public Collection<ReadOnlyImageSet> getVisibleImageSets()
    {
        Collection<ReadOnlyImageSet> anImageSets = new ArrayList<ReadOnlyImageSet>();
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Hidden windows and windows without an image set are skipped.
            if (aWindow.isVisible() && aWindow.getImageSet() != null)
            {
                anImageSets.add(aWindow.getImageSet());
            }
        }
        return anImageSets;
    }

    /**
     * The number of frames of this study's image sets that have been viewed.
     */
    public int getTotalViewedImageCount()
    {
        // An empty window counts 0.
        if (itsStudy == null)
        {
            return 0;
        }
        StudyManager aStudyManager = getStudyManager();
        ImageSet[] anImageSets = aStudyManager.getImageSets(itsStudy.getStudyInstanceUID());
        List<ImageSet> anUnviewedImageSets = aStudyManager.getUnviewedImageSets();
        int aCount = 0;
        if (anImageSets != null)
        {
            for (ImageSet anImageSet : anImageSets)
            {
                // An image set counts when the unviewed list is null or does not contain it. For
                // example, sets of 10, 20 and 5 frames, with the 20-frame set unviewed, give 15.
                if (anUnviewedImageSets == null || !anUnviewedImageSets.contains(anImageSet))
                {
                    aCount += anImageSet.getImageFrameCount();
                }
            }
        }
        return aCount;
    }

    //=================================================================================
    // Layout within the study window manager
    //=================================================================================

    public void setSpaceForColourbar(int theSpaceForColourbar)
    {
        if (itsSeriesWindowManager != null)
        {
            itsSeriesWindowManager.setSpaceForColourbar(theSpaceForColourbar);
        }
    }

    public void setSpaceForAppToolbar(int theSpaceForAppToolbar)
    {
        if (itsSeriesWindowManager != null)
        {
            itsSeriesWindowManager.setSpaceForAppToolbar(theSpaceForAppToolbar);
        }
    }

    /**
     * The space is reserved on the side of this window's thumbnail bar.
     */
    public void setSpaceForThumbnailbar(int theSpaceForThumbnailbar)
    {
        if (itsSeriesWindowManager != null)
        {
            // The space is reserved on the side where itsThumbnailLocation currently is.
            itsSeriesWindowManager.setSpaceForThumbnailbar(theSpaceForThumbnailbar, itsThumbnailLocation);
        }
    }

    public void clearSpaceForThumbnailbar()
    {
        if (itsSeriesWindowManager != null)
        {
            // Both vertical sides are set to zero because the bar may have been on either one.
            itsSeriesWindowManager.setSpaceForThumbnailbar(0, DisplayLocation.LEFT);
            itsSeriesWindowManager.setSpaceForThumbnailbar(0, DisplayLocation.RIGHT);
        }
    }

    public DisplayLocation getThumbnailLocation()
    {
        return itsThumbnailLocation;
    }

    public void setThumbnailLocation(DisplayLocation theDisplayLocation)
    {
        // A null or unchanged location is ignored. Otherwise the study panel is moved to match the
        // new location.
        if (theDisplayLocation != null && theDisplayLocation != itsThumbnailLocation)
        {
            itsThumbnailLocation = theDisplayLocation;
            placeStudyPanel();
        }
    }

    /**
     * The thumbnail bar is laid out horizontally when it is at the top or bottom.
     */
    public boolean isHorizontalAlign()
    {
        // LEFT and RIGHT count as vertical, and the panel is then placed beside the series
        // windows.
        return itsThumbnailLocation == DisplayLocation.TOP || itsThumbnailLocation == DisplayLocation.BOTTOM;
    }

    public String getLayoutSDC()
    {
        return itsLayoutSDC;
    }

    /**
     * Puts the title and thumbnail bar at the given BorderLayout side (North or South).
     */
    public void setLayoutSDC(String theLayoutSDC)
    {
        // A null or unchanged side is ignored. Otherwise the header panel is re-added on the new
        // side, so for example SOUTH puts the title bar and a horizontal thumbnail panel below the
        // series windows.
        if (theLayoutSDC != null && !theLayoutSDC.equals(itsLayoutSDC))
        {
            itsLayoutSDC = theLayoutSDC;
            remove(itsHeaderPanel);
            add(itsHeaderPanel, theLayoutSDC);
            revalidate();
        }
    }

    public void showOrHideDockableStatus(boolean theVisibility)
    {
        // Remembered even when there is no panel, so a panel built later starts with this
        // visibility.
        itsDockableStatusVisible = theVisibility;
        if (itsStudyPanel != null)
        {
            itsStudyPanel.setVisible(theVisibility);
        }
        revalidate();
    }

    public void setHeavyWeightComponentsVisible(boolean isVisible)
    {
        if (itsSeriesWindowManager != null)
        {
            // Forwarded only; this window keeps no state for it.
            itsSeriesWindowManager.setHeavyWeightComponentsVisible(isVisible);
        }
    }

    //=================================================================================
    // Actions
    //=================================================================================

    public void updateWindowTitle()
    {
        // Without a title bar, for example in an empty window, only the series window titles are
        // refreshed.
        if (itsTitleButtonBar != null)
        {
            itsTitleButtonBar.studyChanged(itsStudy);
        }
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.updateWindowTitle();
        }
    }

    public void updateKeyImageIcon()
    {
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Only 2D series windows have a key image icon, so other window types are skipped.
            if (aWindow instanceof Series2DWindow)
            {
                ((Series2DWindow) aWindow).updateKeyImageIcon();
            }
        }
    }

    public void resetWindowLevelAndZoomPan()
    {
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Only 2D series windows take this reset; 3D and other windows are left as they are.
            if (aWindow instanceof Series2DWindow)
            {
                ((Series2DWindow) aWindow).resetWindowLevelAndZoomPan();
            }
        }
    }

    public void presentationStateChanged(String thePSChangedBy)
    {
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Both 2D and key image windows are told, with the source of the change. Other types
            // are skipped.
            if (aWindow instanceof Series2DWindow)
            {
                ((Series2DWindow) aWindow).presentationStateChanged(thePSChangedBy);
            }
            else if (aWindow instanceof SeriesKeyImageWindow)
            {
                ((SeriesKeyImageWindow) aWindow).presentationStateChanged(thePSChangedBy);
            }
        }
    }

    /**
     * Re-lays out the series windows when the study layout around them changed.
     */
    public void adjustLayout(int theRows, int theCols, int theOldRows, int theOldCols)
    {
        // Does nothing unless the rows or columns changed. For example, 2x2 to 2x2 does nothing,
        // while 2x2 to 1x2 reapplies the manager's own current layout model.
        if (itsSeriesWindowManager != null && itsSeriesWindowManager.getLayoutModel() != null && (theRows != theOldRows || theCols != theOldCols))
        {
            itsSeriesWindowManager.setLayoutModel(itsSeriesWindowManager.getLayoutModel(), true, true);
        }
    }

    //=================================================================================
    // Drag and drop: a study window, a study or a study synopsis dropped on this window
    //=================================================================================

    @Override
    public void exchangeComponents(Object theObject)
    {
        // Dropping another study window swaps the two windows in the owner, and no study is
        // loaded.
        if (theObject instanceof StudyWindow)
        {
            itsStudyWindowManager.swapComponents(this, (StudyWindow) theObject);
            return;
        }
        Study aStudy = null;
        if (theObject instanceof Study)
        {
            aStudy = (Study) theObject;
        }
        else if (theObject instanceof StudySynopsis)
        {
            // A synopsis is resolved through the study manager, so only studies that are already
            // loaded are found.
            aStudy = getStudyManager().getStudy(((StudySynopsis) theObject).getStudyInstanceUid());
        }
        if (aStudy != null)
        {
            // A resolved study replaces this window's content through the owner. Otherwise a
            // warning is logged and nothing changes.
            itsStudyWindowManager.replaceComponent(this, aStudy, null);
        }
        else
        {
            itsLogger.warn("exchangeComponents: no loaded study for " + theObject);
        }
    }

    @Override
    public void processStream(InputStream theInputStream)
    {
    }

    @Override
    public void replaceWindow(InputStream theInputStream)
    {
        processStream(theInputStream);
    }

    @Override
    public OutputStream writeXML()
    {
        itsLogger.warn("writeXML: a study window is saved through its StudyWindowBlob");
        return null;
    }

    public void purgeData()
    {
        // Forwarded to every series window; this window keeps no data of its own to purge.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.purgeData();
        }
    }

    /**
     * Switches the stacking of the mammography priors from the given mode and rebuilds the series
     * windows in the new mode.
     */
    public void switchCurrentStackMode(ScrollMGMode theCurrentStackMode)
    {
        StudyManager aStudyManager = getStudyManager();
        // The mode is set before the switch, and the series windows are rebuilt after it, so the
        // new manager is built on the switched priors.
        aStudyManager.setStackMode(theCurrentStackMode);
        aStudyManager.switchCurrentStackMode();
        LayoutModel aLayoutModel = getLayoutModel();
        // The current layout is kept. Only when there is no manager or no layout model does the
        // modality layout apply.
        setSeriesWindowManager(new SeriesWindowManager(this, aLayoutModel != null ? aLayoutModel : getModalityLayout()));
    }

    /**
     * Closing the primary study's window closes the exam; any other window is emptied, and a
     * floating one is closed with its container.
     */
    public StudyManager.StudyChangeState closeWindow()
    {
        // The owner decides whether this is the primary study's window. Closing that window closes
        // the whole exam.
        if (itsStudyWindowManager.isPrimaryStudyWindow(this))
        {
            return closeStudy();
        }
        if (itsFloatable)
        {
            // With a separate container, the container is disposed. Without one, the owner
            // destroys the floating window itself.
            if (itsFloatingParentContainer != null)
            {
                itsFloatingParentContainer.dispose(true);
            }
            else
            {
                itsStudyWindowManager.destroyFloatbleStudyWindow(this);
            }
        }
        else
        {
            // A docked window is emptied rather than removed, through the same path as showing
            // another study.
            setStudy(null);
        }
        // Any non-primary window reports success whatever the branch above did.
        return StudyManager.StudyChangeState.StudyChangedRequestSucceeded;
    }

    public StudyManager.StudyChangeState closeStudy()
    {
        // The result comes from the workflow manager, so the caller learns whether the exam close
        // went through.
        return getStudyManager().getWorkflowManager().closeExam();
    }

    //=================================================================================
    // Study-wide display settings
    //=================================================================================

    public boolean isAnnotationsVisible()
    {
        return itsAnnotationsVisible;
    }

    public void setAnnotationVisible(boolean theVisible)
    {
        // Stored first, so that a series window reading the flag back through its owner already
        // sees the new value.
        itsAnnotationsVisible = theVisible;
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.setAnnotationVisible(theVisible);
        }
    }

    public boolean isInMarkerMode()
    {
        // True as soon as any series window is in marker mode, and false when there are no series
        // windows.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            if (aWindow.isInMarkerMode())
            {
                return true;
            }
        }
        return false;
    }

    public void toggleToFullAnnotation(boolean thePermanent)
    {
        // Forwarded only; this window keeps no annotation mode state.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.toggleToFullAnnotation(thePermanent);
        }
    }

    public void toggleToMarker(boolean theForce)
    {
        // Forwarded only, with the force flag passed through unchanged.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.toggleToMarker(theForce);
        }
    }

    public boolean isAllDICOMOverlayVisible()
    {
        return itsDICOMOverlayVisible;
    }

    public boolean isDICOMOverlayVisible()
    {
        return itsDICOMOverlayVisible;
    }

    public void setDICOMOverlayVisible(boolean theVisible)
    {
        itsDICOMOverlayVisible = theVisible;
        // Stored, then pushed to every series window with the value.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.setDICOMOverlayVisible(theVisible);
        }
    }

    /**
     * Records that the overlay state was set by the application-wide toggle.
     */
    public void setAppDicomOverlayToggle(boolean theValue)
    {
        itsAppDicomOverlayToggle = theValue;
    }

    public boolean isDICOM6000OverlayVisible()
    {
        return itsDICOM6000OverlayVisible;
    }

    public void setDICOM6000OverlayVisible(boolean theVisible)
    {
        itsDICOM6000OverlayVisible = theVisible;
        // Stored, then pushed to every series window with the value.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.setDICOM6000OverlayVisible(theVisible);
        }
    }

    public boolean isCrossReferenceLinesVisible()
    {
        return itsCrossReferenceLinesVisible;
    }

    public void setCrossReferenceLineVisible(boolean theVisible)
    {
        itsCrossReferenceLinesVisible = theVisible;
        // The update call carries no value, so the field must be set before the loop.
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.updateCrossReferenceLineVisibility();
        }
    }

    public boolean getSlicePositionIndicatorsVisible()
    {
        return itsSlicePositionIndicatorsVisible;
    }

    public void setSlicePositionIndicatorsVisible(boolean theVisible)
    {
        itsSlicePositionIndicatorsVisible = theVisible;
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Stored, then pushed to every series window with the value.
            aWindow.setSlicePositionIndicatorVisible(theVisible);
        }
    }

    public boolean isSeriesSynchronizationOn()
    {
        return itsSeriesSynchronizationOn;
    }

    public void setSeriesSynchronization(boolean theOn)
    {
        // Only stored; no series window is notified here.
        itsSeriesSynchronizationOn = theOn;
    }

    public boolean isWindowsInverted()
    {
        return itsWindowsInverted;
    }

    public void setWindowsInverted(boolean theInverted)
    {
        itsWindowsInverted = theInverted;
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            // Stored, then pushed to every series window with the value.
            aWindow.setWindowsInverted(theInverted);
        }
    }

    public boolean isUSRegionsVisible()
    {
        return itsUSRegionsVisible;
    }

    public void setUSRegionsVisible(boolean theVisible)
    {
        // An unchanged value skips the loop, so series windows are only called on a real change.
        if (itsUSRegionsVisible != theVisible)
        {
            itsUSRegionsVisible = theVisible;
            for (AbstractSeriesWindow aWindow : getSeriesWindows())
            {
                aWindow.setUSRegionsVisible(theVisible);
            }
        }
    }

    public boolean isCADMarkingsVisible()
    {
        return itsCADMarkingsVisible;
    }

    public void setCADMarkingsVisible(boolean theVisible)
    {
        // As with cross reference lines, the update call carries no value, so the field must be
        // set first.
        itsCADMarkingsVisible = theVisible;
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.updateCADMarkings();
        }
    }

    public boolean isCADMarkingsSummaryVisible()
    {
        return itsCADMarkingsSummaryVisible;
    }

    public void setCADMarkingsSummaryVisible(boolean theVisible)
    {
        // The summary uses the same updateCADMarkings call as the markings, so both flags are read
        // on each update.
        itsCADMarkingsSummaryVisible = theVisible;
        for (AbstractSeriesWindow aWindow : getSeriesWindows())
        {
            aWindow.updateCADMarkings();
        }
    }

    //=================================================================================
    // Series window events: the series window manager's listeners live here
    //=================================================================================

    @Override
    public void addListener(EventListener<SeriesWindowEvent> theEventListener)
    {
        // Listeners live in the event manager owned by this window, so they end when dispose
        // disposes it.
        itsSeriesWindowEventManager.addListener(theEventListener);
    }

    @Override
    public void removeListener(EventListener<SeriesWindowEvent> theEventListener)
    {
        itsSeriesWindowEventManager.removeListener(theEventListener);
    }

    @Override
    public void notifyListeners(SeriesWindowEvent theEvent)
    {
        itsSeriesWindowEventManager.notifyListeners(theEvent);
    }

    //=================================================================================
    // Selection and disposal
    //=================================================================================

    @Override
    protected void setSelectedState(boolean theState)
    {
        // The title bar is the only selection display, so a window without one shows no selection.
        if (itsTitleButtonBar != null)
        {
            itsTitleButtonBar.setSelected(theState);
        }
    }

    @Override
    public void dispose()
    {
        // Listeners are detached first, then the drop target and third party viewer, then the
        // series manager and header, and the event manager last before the superclass.
        removeSelectionListener(itsStudyWindowManager);
        removeMouseListener(itsStudyMenuHandler);
        itsHeaderPanel.removeMouseListener(itsStudyMenuHandler);
        if (itsStudyDropTarget != null)
        {
            itsStudyDropTarget.dispose();
            itsStudyDropTarget = null;
        }
        if (itsThirdPartyComponent != null)
        {
            itsThirdPartyComponent.dispose();
            itsThirdPartyComponent = null;
        }
        setSeriesWindowManager(null);
        disposeHeader();
        itsSeriesWindowEventManager.dispose();
        itsFloatingParentContainer = null;
        super.dispose();
    }

    @Override
    public String toString()
    {
        // An empty or third party window without a study prints as "empty".
        return "StudyWindow(" + (itsStudy != null ? itsStudy.getStudyInstanceUID() : "empty") + ")";
    }

    //=================================================================================
    // StudyWindowBlob
    //=================================================================================

    /**
     * The saved layout of a study window: its study, display settings, series windows and, for a
     * floating window, its bounds. Written to and read from XML, and built from a hanging
     * protocol's study settings.
     */
    public static class StudyWindowBlob implements XMLObject
    {
        /**
         * Returned by getNodeName and used as the start and end tag in writeXML.
         */
        public static final String STUDY_WINDOW_BLOB_NODE_NAME = "StudyWindowBlob";
        private static final String PRIMARY_STUDY_TAG = "PrimaryStudy";
        private static final String LOCAL_STUDY_TAG = "LocalStudy";
        private static final String MPR_VIEW_TAG = "MprView";
        private static final String THIRD_PARTY_VIEWER_TAG = "ThirdPartyViewer";
        private static final String SERIES_INSTANCE_UID_TAG = "SeriesInstanceUID";
        private static final String ANNOTATIONS_TAG = "AnnotationsVisible";
        private static final String DICOM_OVERLAY_TAG = "DicomOverlayVisible";
        private static final String DICOM6000_OVERLAY_TAG = "Dicom6000OverlayVisible";
        private static final String CROSS_REFERENCE_LINES_TAG = "CrossReferenceLinesVisible";
        private static final String SLICE_POSITION_INDICATORS_TAG = "SlicePositionIndicatorsVisible";
        private static final String SERIES_SYNCHRONIZATION_TAG = "SeriesSynchronization";
        private static final String CAD_MARKINGS_TAG = "CADMarkingsVisible";
        private static final String CAD_MARKINGS_SUMMARY_TAG = "CADMarkingsSummaryVisible";
        private static final String FLOATABLE_SIZE_TAG = "FloatableSize";
        private static final String FLOATABLE_POINT_TAG = "FloatablePoint";

        /**
         * Null for an empty window, and writeXML then leaves the element out.
         */
        private String itsStudyInstanceUID;
        private boolean itsPrimaryStudy;
        private boolean itsLocalStudy;
        private boolean itsMprView;
        private boolean itsThirdPartyViewer;
        private boolean itsFloatable;
        /**
         * Only filled for third party windows, and read back to rebuild the component's series
         * list.
         */
        private List<String> itsSeriesInstanceUIDs = new ArrayList<String>();
        private boolean itsAnnotationsVisible = true;
        private boolean itsDICOMOverlayVisible;
        private boolean itsDICOM6000OverlayVisible;
        private boolean itsCrossReferenceLinesVisible;
        private boolean itsSlicePositionIndicatorsVisible;
        private boolean itsSeriesSynchronization;
        private boolean itsCADMarkingsVisible = true;
        private boolean itsCADMarkingsSummaryVisible = true;
        /**
         * Set only by the floating constructors or by readXML, and written only when not null.
         */
        private Dimension itsFloatableSize;
        private Point itsFloatablePoint;
        private SeriesWindowManager.SeriesWindowManagerBlob itsSeriesWindowManagerBlob;

        /**
         * Snapshots a live window. Local (file) studies are marked so that saving can refuse them.
         */
        public StudyWindowBlob(StudyWindow theStudyWindow)
        {
            // For an empty window the UID stays null and the primary and local flags stay false.
            Study aStudy = theStudyWindow.getStudy();
            if (aStudy != null)
            {
                itsStudyInstanceUID = aStudy.getStudyInstanceUID();
                StudyManager aStudyManager = theStudyWindow.getStudyManager();
                itsPrimaryStudy = aStudyManager.isPrimaryStudyInstanceUID(itsStudyInstanceUID);
                StudyLocator aLocator = aStudyManager.getStudyLocator(itsStudyInstanceUID);
                // A study whose locator has a file URL is marked local.
                itsLocalStudy = aLocator != null && aLocator.isFileURL();
            }
            itsThirdPartyViewer = theStudyWindow.getThirdPartyComponent() != null;
            if (itsThirdPartyViewer && theStudyWindow.getThirdPartyComponent().getSeries() != null)
            {
                for (Series aSeries : theStudyWindow.getThirdPartyComponent().getSeries())
                {
                    itsSeriesInstanceUIDs.add(aSeries.getSeriesInstanceUID());
                }
            }
            // True whenever the series manager is a Series3DWindowManager.
            itsMprView = theStudyWindow.getSeriesWindowManager() instanceof Series3DWindowManager;
            itsAnnotationsVisible = theStudyWindow.isAnnotationsVisible();
            itsDICOMOverlayVisible = theStudyWindow.isAllDICOMOverlayVisible();
            itsDICOM6000OverlayVisible = theStudyWindow.isDICOM6000OverlayVisible();
            itsCrossReferenceLinesVisible = theStudyWindow.isCrossReferenceLinesVisible();
            itsSlicePositionIndicatorsVisible = theStudyWindow.getSlicePositionIndicatorsVisible();
            itsSeriesSynchronization = theStudyWindow.isSeriesSynchronizationOn();
            itsCADMarkingsVisible = theStudyWindow.isCADMarkingsVisible();
            itsCADMarkingsSummaryVisible = theStudyWindow.isCADMarkingsSummaryVisible();
            // A third party window has no manager, so its series blob stays null.
            if (theStudyWindow.getSeriesWindowManager() != null)
            {
                itsSeriesWindowManagerBlob = new SeriesWindowManager.SeriesWindowManagerBlob(theStudyWindow.getSeriesWindowManager());
            }
        }

        /**
         * Snapshots a floating window with its frame's size and position.
         */
        public StudyWindowBlob(StudyWindow theStudyWindow, Dimension theFloatableSize, Point theFloatablePoint)
        {
            this(theStudyWindow);
            itsFloatableSize = theFloatableSize;
            itsFloatablePoint = theFloatablePoint;
        }

        /**
         * From a hanging protocol's study panel.
         */
        public StudyWindowBlob(StudySettings theStudySettings)
        {
            // The primary, local and third party flags stay false, and the series UID list stays
            // empty.
            itsStudyInstanceUID = theStudySettings.getStudyInstanceUID();
            itsMprView = theStudySettings.isMprView();
            itsAnnotationsVisible = theStudySettings.isAnnotationsVisibility();
            itsDICOMOverlayVisible = theStudySettings.isShowDicomOverlay();
            itsDICOM6000OverlayVisible = theStudySettings.isShowDicom6000Overlay();
            itsCrossReferenceLinesVisible = theStudySettings.isShowCrossReferenceLines();
            itsSlicePositionIndicatorsVisible = theStudySettings.isShowSlicePositionIndicators();
            itsSeriesSynchronization = theStudySettings.isSeriesSynchronization();
            itsCADMarkingsVisible = theStudySettings.isShowCADMarkings();
            itsCADMarkingsSummaryVisible = theStudySettings.isShowCADMarkingsSummary();
            itsSeriesWindowManagerBlob = new SeriesWindowManager.SeriesWindowManagerBlob(theStudySettings);
        }

        /**
         * From a hanging protocol's floating window, with its bounds.
         */
        public StudyWindowBlob(StudySettings theStudySettings, int theLeftX, int theTopY, int theWidth, int theHeight)
        {
            this(theStudySettings);
            // Always floatable, and the bounds are built from the four given values.
            itsFloatable = true;
            itsFloatablePoint = new Point(theLeftX, theTopY);
            itsFloatableSize = new Dimension(theWidth, theHeight);
        }

        public StudyWindowBlob(Node theXmlNode)
        {
            // All fields are filled from the node, so nothing is left at its initial value.
            readXML(theXmlNode);
        }

        /**
         * Gives the window the saved display settings.
         */
        void applyTo(StudyWindow theStudyWindow)
        {
            // Fields are set directly, without notifying series windows. Both restoring
            // constructors call this before they build the series manager.
            theStudyWindow.itsAnnotationsVisible = itsAnnotationsVisible;
            theStudyWindow.itsDICOMOverlayVisible = itsDICOMOverlayVisible;
            theStudyWindow.itsDICOM6000OverlayVisible = itsDICOM6000OverlayVisible;
            theStudyWindow.itsCrossReferenceLinesVisible = itsCrossReferenceLinesVisible;
            theStudyWindow.itsSlicePositionIndicatorsVisible = itsSlicePositionIndicatorsVisible;
            theStudyWindow.itsSeriesSynchronizationOn = itsSeriesSynchronization;
            theStudyWindow.itsCADMarkingsVisible = itsCADMarkingsVisible;
            theStudyWindow.itsCADMarkingsSummaryVisible = itsCADMarkingsSummaryVisible;
        }

        @Override
        public String getNodeName()
        {
            return STUDY_WINDOW_BLOB_NODE_NAME;
        }

        @Override
        public void readXML(Node theXmlNode)
        {
            // Every field is reassigned, and the series UID list is replaced rather than appended
            // to.
            itsStudyInstanceUID = XMLUtility.getString(theXmlNode, STUDY_INSTANCE_UID_TAG);
            itsPrimaryStudy = XMLUtility.getBoolean(theXmlNode, PRIMARY_STUDY_TAG);
            itsLocalStudy = XMLUtility.getBoolean(theXmlNode, LOCAL_STUDY_TAG);
            itsMprView = XMLUtility.getBoolean(theXmlNode, MPR_VIEW_TAG);
            itsThirdPartyViewer = XMLUtility.getBoolean(theXmlNode, THIRD_PARTY_VIEWER_TAG);
            itsAnnotationsVisible = XMLUtility.getBoolean(theXmlNode, ANNOTATIONS_TAG);
            itsDICOMOverlayVisible = XMLUtility.getBoolean(theXmlNode, DICOM_OVERLAY_TAG);
            itsDICOM6000OverlayVisible = XMLUtility.getBoolean(theXmlNode, DICOM6000_OVERLAY_TAG);
            itsCrossReferenceLinesVisible = XMLUtility.getBoolean(theXmlNode, CROSS_REFERENCE_LINES_TAG);
            itsSlicePositionIndicatorsVisible = XMLUtility.getBoolean(theXmlNode, SLICE_POSITION_INDICATORS_TAG);
            itsSeriesSynchronization = XMLUtility.getBoolean(theXmlNode, SERIES_SYNCHRONIZATION_TAG);
            itsCADMarkingsVisible = XMLUtility.getBoolean(theXmlNode, CAD_MARKINGS_TAG);
            itsCADMarkingsSummaryVisible = XMLUtility.getBoolean(theXmlNode, CAD_MARKINGS_SUMMARY_TAG);
            itsFloatableSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, FLOATABLE_SIZE_TAG));
            itsFloatablePoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, FLOATABLE_POINT_TAG));
            itsSeriesInstanceUIDs = new ArrayList<String>();
            for (Node aNode : XMLUtility.findMultipleChildElement(theXmlNode, SERIES_INSTANCE_UID_TAG))
            {
                itsSeriesInstanceUIDs.add(XMLUtility.getTagText(aNode));
            }
            Node aSeriesWindowManagerNode = XMLUtility.findSingleChildElement(theXmlNode, SeriesWindowManager.SeriesWindowManagerBlob.SERIES_WINDOW_MANAGER_BLOB_NODE_NAME);
            // Without a series manager element the blob is null, and a restoring constructor
            // passes that null on.
            itsSeriesWindowManagerBlob = aSeriesWindowManagerNode != null ? new SeriesWindowManager.SeriesWindowManagerBlob(aSeriesWindowManagerNode) : null;
        }

        @Override
        public void writeXML(XMLPrintStream thePrintStream)
        {
            // Writes without presentation state info.
            writeXML(thePrintStream, null, null);
        }

        /**
         * The presentation state info is handed on to the series windows of the primary study.
         */
        public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo, HashMap<String, StudyPresentationStep.PRSeriesInfo> thePRSeriesInfoHashMap)
        {
            // Elements are written in a fixed order: identity flags, series UIDs, display flags,
            // bounds, then the nested series manager blob.
            thePrintStream.println(XMLUtility.startTag(getNodeName()));
            if (itsStudyInstanceUID != null)
            {
                // Left out when null, as for an empty window.
                thePrintStream.printElement(STUDY_INSTANCE_UID_TAG, itsStudyInstanceUID);
            }
            thePrintStream.printElement(PRIMARY_STUDY_TAG, itsPrimaryStudy);
            thePrintStream.printElement(LOCAL_STUDY_TAG, itsLocalStudy);
            thePrintStream.printElement(MPR_VIEW_TAG, itsMprView);
            thePrintStream.printElement(THIRD_PARTY_VIEWER_TAG, itsThirdPartyViewer);
            // One element per series UID; an empty list writes none.
            for (String aSeriesInstanceUID : itsSeriesInstanceUIDs)
            {
                thePrintStream.printElement(SERIES_INSTANCE_UID_TAG, aSeriesInstanceUID);
            }
            thePrintStream.printElement(ANNOTATIONS_TAG, itsAnnotationsVisible);
            thePrintStream.printElement(DICOM_OVERLAY_TAG, itsDICOMOverlayVisible);
            thePrintStream.printElement(DICOM6000_OVERLAY_TAG, itsDICOM6000OverlayVisible);
            thePrintStream.printElement(CROSS_REFERENCE_LINES_TAG, itsCrossReferenceLinesVisible);
            thePrintStream.printElement(SLICE_POSITION_INDICATORS_TAG, itsSlicePositionIndicatorsVisible);
            thePrintStream.printElement(SERIES_SYNCHRONIZATION_TAG, itsSeriesSynchronization);
            thePrintStream.printElement(CAD_MARKINGS_TAG, itsCADMarkingsVisible);
            thePrintStream.printElement(CAD_MARKINGS_SUMMARY_TAG, itsCADMarkingsSummaryVisible);
            if (itsFloatableSize != null)
            {
                thePrintStream.printElement(FLOATABLE_SIZE_TAG, itsFloatableSize);
            }
            if (itsFloatablePoint != null)
            {
                thePrintStream.printElement(FLOATABLE_POINT_TAG, itsFloatablePoint);
            }
            if (itsSeriesWindowManagerBlob != null)
            {
                // The nested blob gets the presentation state info along with the stream.
                itsSeriesWindowManagerBlob.writeXML(thePrintStream, theSeriesInfo, thePRSeriesInfoHashMap);
            }
            thePrintStream.println(XMLUtility.endTag(getNodeName()));
        }

        /**
         * A window without a study is written without a study UID, and read back as empty.
         */
        public void writeEmptyStudyWindowXML(XMLPrintStream thePrintStream)
        {
            // Only the start and end tags are written.
            thePrintStream.println(XMLUtility.startTag(getNodeName()));
            thePrintStream.println(XMLUtility.endTag(getNodeName()));
        }

        public String getStudyInstanceUID()
        {
            return itsStudyInstanceUID;
        }

        public boolean isPrimaryStudy()
        {
            return itsPrimaryStudy;
        }

        public boolean isLocalStudy()
        {
            return itsLocalStudy;
        }

        public boolean isMprView()
        {
            return itsMprView;
        }

        public boolean isThirdPartyViewer()
        {
            return itsThirdPartyViewer;
        }

        public boolean isFloatable()
        {
            return itsFloatable;
        }

        public void setFloatable(boolean theFloatable)
        {
            itsFloatable = theFloatable;
        }

        public Dimension getFloatableSize()
        {
            return itsFloatableSize;
        }

        public Point getFloatablePoint()
        {
            return itsFloatablePoint;
        }

        public List<String> getSeriesInstanceUIDs()
        {
            // Returns the blob's own list, which dispose later clears.
            return itsSeriesInstanceUIDs;
        }

        public SeriesWindowManager.SeriesWindowManagerBlob getSeriesWindowManagerBlob()
        {
            return itsSeriesWindowManagerBlob;
        }

        public void dispose()
        {
            // Disposes the nested series blob when there is one, then empties the UID list.
            if (itsSeriesWindowManagerBlob != null)
            {
                itsSeriesWindowManagerBlob.dispose();
            }
            itsSeriesInstanceUIDs.clear();
        }
    }
}
