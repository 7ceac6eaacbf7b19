package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.presentation.BTOSlicePositionIndicator;
import com.torvodor.renderer.presentation.CrossReferenceLine;
import com.torvodor.renderer.presentation.ImageOrientationUtils;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ThreeDCursorIcon;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.EventNotifier;
import com.torvodor.util.FontUtils;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.app.SelectedImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageSeries;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.fusion.FusionUtils;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SelectableImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.DicomOverlayUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.RegistrationUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.fovia.hdrcsrv.MATRIX44D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;

import org.apache.log4j.Logger;

/**
 * Base class for the series windows. This class uses the {@link CommandController} design idiom to handle
 * the coupling between the View and the controller.
 */
public abstract class AbstractSeriesWindow extends DragAndDropWindow implements TorvodorDropTarget.DropActionHandler,
                                                                                EventNotifier<SeriesWindowEvent>
{

    /**
     * Version ID
     */
    private static final long serialVersionUID = 431559461467199708L;

    /**
     * Class logger
     */
    private static Logger itsLogger = Logger.getLogger(AbstractSeriesWindow.class);

    /** The series window manager */
    protected SeriesWindowManager itsSeriesWindowManager;

    /**
     * The selected image manager
     */
    private SelectedImageManager itsSelectedImageManager;

    /**
     * The last keyboard event processed by this window
     */
    private KeyEvent itsKeyEvent;

    /**
     * Flag identify if the series is possible for fusion
     */
    protected boolean itsCanFuseSeries = false;

    /**
     * Permit 2D viewers to install a separate colour bar by adjusting this parameter
     */
    protected int itsSpaceForColourbar = 0;

    /**
     * Permit 2D viewers to install a separate temporary window controls bar by adjusting this parameter
     */
    protected int itsSpaceForApptoolbar = 0;

    /**
     * Permit 2D viewers to install a separate left Thumbnail bar by adjusting this parameter
     */
    protected int itsSpaceForLeftThumbnailbar = 0;

    /**
     * Permit 2D viewers to install a separate right Thumbnail bar by adjusting this parameter
     */
    protected int itsSpaceForRightThumbnailbar = 0;

    // SPI
    private Point2D itsSlicePositionIndicatorLocation = new Point2D.Double(0.5, 1);

    /**
     * Set from the owning study window in init. The constructor without a manager leaves it false.
     */
    private boolean itsSlicePositionIndicatorIsVisible = false;
    // Given name in SeriesXML file (in order to handle legacy spi position)
    /**
     * The XML tag for slice position indicator attribute
     */
    public static final String SLICE_POSITION_INDICATOR_TAG = "SlicePositionIndicator";

    /**
     * The XML tag for slice position indicator location attribute
     */
    public static final String SLICE_POSITION_INDICATOR_LOC_TAG = "SlicePositionIndicatorLocation";

    // SPI

    // 3DCursor
    private static final ImageIcon itsThreeDReferenceIconMonochrome = 
        LoadImages.getImage("cursors/threeDReferenceMonochrome.png");
    private static final ImageIcon itsThreeDReferenceIcon = 
        LoadImages.getImage("cursors/threeDReference.png");
    // 3DCursor

   /**
    * If true, the SPI location is taken from the preferences on the next update.
    */
    private boolean itsTakeSPILocationPreference = false;

    public int getCurrentImageFrameIndex()
    {
        return 0;
    }

    public StudyIPS getStudyIPS()
    {
        return null;
    }

    /**
     * Gets the StudyIPS of the specified study
     *
     * @param studyInstanceUID the study instance UID
     * @return the StudyIPS; defaults to null
     */
    public StudyIPS getStudyIPS(String studyInstanceUID)
    {
        return null;
    }

    /**
     * Indicates whether the viewport is in Image Level Manipulation mode or not
     *
     * @return true if the viewport is in Image Level Manipulation mode, and false otherwise
     */
    public boolean isImageLevelManipulation()
    {
        return false;
    }

    public boolean isGrouped()
    {
        return false;
    }
    //====================================================================================
    // CommandControllers
    //====================================================================================

    /**
     * The collection of command controllers
     */
    private final HashMap<Class, CommandController> itsCommandControllers =
        new HashMap<Class, CommandController>();

    /**
     * Set the specified CommandController on this view.
     *
     * @param theCommandController a non null command controller.
     */
    public void setCommandController(CommandController theCommandController)
    {
        // Controllers are keyed by their exact runtime class. A second controller of the same
        // class replaces the first, and a subclass instance is not found under its superclass.
        synchronized (itsCommandControllers)
        {
            itsCommandControllers.put(theCommandController.getClass(), theCommandController);
        }
    }

    /**
     * Return the instance of the specified CommandController
     *
     * @param theCommandControllerClass the class for the requested command controller
     * @return the CommandController or null if no such CommandController has been previously set
     */
    public CommandController getCommandController(Class theCommandControllerClass)
    {
        synchronized (itsCommandControllers)
        {
            return itsCommandControllers.get(theCommandControllerClass);
        }
    }

    public void setGrouped(boolean theIsGrouped)
    {
    }

    //===============================================================================
    // QUERY
    //===============================================================================

    public abstract TitleButtonBar getTitleButtonBar();

    public ImageViewerContainer getImageViewerContainer()
    {
        // Needs an attached series window manager, which dispose sets to null.
        return itsSeriesWindowManager.getImageViewerContainer();
    }

    //===============================================================================
    // CONSTRUCTION
    //===============================================================================

    /**
     * Retain a reference to the image set and the series window manager. This constructor invokes {@link #init}.
     *
     * @param theCollection   the image set - may be null
     * @param theSeriesWindowManager the transient series container containing this series
     */
    public AbstractSeriesWindow(ReadOnlyImageSet theCollection,
                                SeriesWindowManager theSeriesWindowManager)
    {
        super();
        // init is called from this constructor, so a subclass override runs before the subclass's
        // own field initializers.
        init(theCollection, theSeriesWindowManager);
    }

    /**
     * Retain a reference to the image set only; {@link #init} is not invoked.
     *
     * @param theCollection the image set - may be null
     */
    protected AbstractSeriesWindow(ReadOnlyImageSet theCollection)
    {
        // Only the image set is kept: no manager, no selection listener and no
        // SelectedImageManager. getOwner() returns null until init runs.
        itsImageSet = theCollection;
    }

    /** The constructor for use by subclasses that need to complete their own initialisation before they use the
     * subclasses equivalent of the superclass's {@link #init} method. */
    protected AbstractSeriesWindow()
    {
        super();
    }

    /**
     * Retain a reference to the image set and the series window manager and install the selection listeners.
     *
     * @param theCollection      the image set - may be null
     * @param theSeriesWindowManager the transient series container containing this series
     */
    protected void init(ReadOnlyImageSet theCollection, SeriesWindowManager theSeriesWindowManager)
    {
        // setImageSet runs before itsSeriesWindowManager is assigned, so the command controllers
        // are notified while the manager still holds its earlier value.
        setImageSet(theCollection);

        // Determine if SPIs are visible from the owning study window.
        itsSeriesWindowManager = theSeriesWindowManager;
        itsSlicePositionIndicatorIsVisible = false;
        // SPIs stay hidden unless a study window owns the manager.
        if (getOwner() != null && getOwner().getOwner() != null)
            itsSlicePositionIndicatorIsVisible = getOwner().getOwner().getSlicePositionIndicatorsVisible();

        addSelectionListener(itsSeriesWindowManager);

        // Each init creates a new SelectedImageManager. Its listener refreshes the selection icon
        // of every image window and does nothing when there are none.
        itsSelectedImageManager = new SelectedImageManager(getStudyManager());
        // add our listener to update image window's selection icon
        itsSelectedImageManager.addSelectedImageChangeListener(new SelectedImageManager.SelectedImageChangeListener()
        {
            public void selectedImageChanged(SelectedImageManager.SelectedImageChangeEvent theSelectedImageChangeEvent)
            {
                int aWindowCount = getImageWindowCount();
                if (aWindowCount == 0)
                    return;

                // send to all image windows
                ImageWindowProcessor aSelectedImageProcessor = new ImageWindowProcessor()
                {
                    public boolean applyTo(ImageWindow theWindow, int theWindowIndex)
                    {
                        theWindow.updateSelectedImageIcon();
                        return true;
                    }
                };
                applyToImageWindows(0, aWindowCount, aSelectedImageProcessor);
            }
        });
    }

    //===============================================================================
    // DEFAULT MOUSE MODE SUPPORT
    //===============================================================================

    /**
     * Set whether heavyweight components are visible.
     *
     * @param isVisible true if the heavyweight components are to be visible and false otherwise
     */
    public void setHeavyWeightComponentsVisible(boolean isVisible)
    {
    }

    /**
     * Permit 2D viewers to install a separate colour bar by adjusting this parameter
     *
     * @param theSpaceForColourbar the new space 
     */
    public void setSpaceForColourbar(int theSpaceForColourbar)
    {
        itsSpaceForColourbar = theSpaceForColourbar;
    }

    public abstract MouseModeSet getMouseModeHandler();

    /**
     * Permit 2D viewers to install a separate temporary window controls bar by adjusting this parameter
     *
     * @param theSpaceForApptoolbar the new space 
     */
    public void setSpaceForApptoolbar(int theSpaceForApptoolbar)
    {
        itsSpaceForApptoolbar = theSpaceForApptoolbar;
    }

    /**
     * Permit 2D viewers to install a separate Thumbnail bar by adjusting this parameter on
     * the left or on the right depending on displayLocation
     *
     * @param theSpaceForThumbnailbar the new space 
     * @param theDisplayLocation LEFT or RIGHT
     */
    public void setSpaceForThumbnailbar(int theSpaceForThumbnailbar,
                                        EnumPreferenceTypes.DisplayLocation theDisplayLocation)
    {
        if (EnumPreferenceTypes.DisplayLocation.LEFT == theDisplayLocation)
        {
            itsSpaceForLeftThumbnailbar = theSpaceForThumbnailbar;
        }
        else if (EnumPreferenceTypes.DisplayLocation.RIGHT == theDisplayLocation)
        {
            itsSpaceForRightThumbnailbar = theSpaceForThumbnailbar;
        }
    }

    /**
     * Passes on only ImageFrameChangedSeriesWindowEvent, and every other event is dropped.
     */
    class GroupManagerxx extends SeriesWindowEventManager
    {
        public void notifyListeners(SeriesWindowEvent theSeriesWindowEvent)
        {
            if (theSeriesWindowEvent instanceof ImageFrameChangedSeriesWindowEvent)
            {
                super.notifyListeners(theSeriesWindowEvent);
            }
        }
    }

    /**
     * Forwards only presentation state change events.
     */
    class PrototypeManualLinkManager extends SeriesWindowEventManager
    {
        public void notifyListeners(SeriesWindowEvent theSeriesWindowEvent)
        {
            if (theSeriesWindowEvent instanceof PSChangedSeriesWindowEvent)
            {
                super.notifyListeners(theSeriesWindowEvent);
            }
        }

    }

    public KeyEvent getKeyEvent()
    {
        return itsKeyEvent;
    }

    /**
     * Process a keyboard event in the context of the current mouse mode. If there is no mouse mode
     * handler, the event is processed in Image Review mode. While the mask mouse mode is active only
     * CTRL-F and ALT-H are passed on.
     *
     * @param e the keyboard event
     * @return true if an action was taken and false otherwise
     */
    public boolean processKeyboardEvents(java.awt.event.KeyEvent e)
    {
        // The event is stored before any early return, so getKeyEvent also reports events that are
        // ignored.
        itsKeyEvent = e;

        String aMouseModeName = null;

        if (getMouseModeHandler() == null)
        {
            // With no mouse mode handler, the event goes straight to Image Review handling and the
            // mask mode filter below is not applied.
            itsLogger.info("processKeyboardEvents: null mouse mode.  Processing keyboard event in Image Review mode.");
            return getImageViewerContainer().getKeyboardEventManager().processKeyboardEvents(e,
                                                                                             "IMAGE_REVIEW");
        }

        MouseMode aCurrentMode = getMouseModeHandler().getCurrentMouseMode();
        if (aCurrentMode != null)
        {
            // With no current mouse mode, the name stays null and is passed on as null.
            aMouseModeName = aCurrentMode.getName();
        }

        String aKeyString = KeyboardShortcutManager.getInstance().getKeyString(itsKeyEvent);
        if (getImageViewerContainer().getMaskMouseModeState().compareTo(
            ImageViewerContainer.MaskMouseModeState.ACTIVE) == 0
            && !aKeyString.equals("CTRL-F")
            && !aKeyString.equals("ALT-H"))
        {
            // In active mask mode every other key is reported as not handled.
            return false;
        }

        return getImageViewerContainer().getKeyboardEventManager().processKeyboardEvents(e, aMouseModeName);
    }

    //=================================================================================
    // Display Things
    //=================================================================================

    /**
     * The DICOM Overlay is used to show patient info
     *
     * @return true is the DICOM overlay is visible and false otherwise.
     */
    public abstract boolean isDICOMOverlayVisible();

    /**
     * DICOM 6000 raster shutters.
     *
     * @return if overlays/6000 bit planes are visible
     */
    public boolean isDICOM6000OverlayVisible()
    {
        return false;
    }

    /**
     * DICOM 6000 raster shutters.
     *
     * @param value if overlays/6000 bit planes are visible
     */
    public void setDICOM6000OverlayVisible(boolean value)
    {
    }

    /**
     * Slice Position Indicator.
     *
     * @return whether the slice position indicator should be displayed or not
     */
    public boolean isSlicePositionIndicatorVisible()
    {
        return itsSlicePositionIndicatorIsVisible;
    }

    /**
     * Temporarily hide the slice position indicator (prevent from being displayed).
     *
     * @return true if the slice position indicator is temporarily hidden.
     */
    public boolean isSlicePositionIndicatorTemporarilyHidden()
    {
        return false;
    }


    /**
     * Temporarily hide the slice position indicator.
     *
     * @param isHidden Hide the slice position indicator temporarily (and stop temporary hiding if
     *                 passed value is false).
     */
    public void setSlicePositionIndicatorTemporarilyHidden(boolean isHidden)
    {
    }
    //=================================================================================
    // Interactions
    //=================================================================================

    /**
     * Get the {@link CommandAdapter} for the right click menu.
     *
     * @return the command adapter.
     */
    public CommandAdapter getRightClickMenu()
    {
        return null;
    }

    /**
     * Get the {@link CommandAdapter} for the annotation right click menu.
     *
     * @return the command adapter.
     */
    public CommandAdapter getAnnotationRightClickMenu()
    {
        return null;
    }

    /**
     * Are the annotations visible
     *
     * @return boolean
     */
    public boolean isAnnotationsVisible()
    {
        // Unlike isCrossReferenceLinesVisible, this expects both owners to be present.
        return getOwner().getOwner().isAnnotationsVisible();
    }

    /**
     * Check if window is inverted
     *
     * @return boolean
     */
    public boolean isWindowsInverted()
    {
        return false;
    }

    /**
     * Set if window is inverted or not
     */
    public void setWindowsInverted(boolean value)
    {
    }

    //=================================================================================
    // Interactions
    //=================================================================================

    /**
     * Update the title of this window.
     */
    public abstract void updateWindowTitle();


    public void updateWindowTitle(ReadOnlyImageSet theImageSet)
    {
    }

    /**
     * Clear this window by replacing it with an empty 2D series window in its containing series window manager.
     */
    public void clearWindow()
    {
        // The replacement holds a null image set, which makes it an empty 2D window.
        AbstractSeries2DWindow newSeriesWindow = new Series2DWindow(getOwner(), (ReadOnlyImageSet)null);
        getOwner().replaceComponent(this, newSeriesWindow);
    }

    /**
     * Clones this window; currently does nothing.
     **/
    public void cloneWindow()
    {
        if (this instanceof Series2DWindow)
        {
        }
    }

    /**
     * Replaces a window with a new series
     *
     * @param imageSet the series to replace with
     */
    public void replaceWithNewImageSet(ReadOnlyImageSet imageSet)
    {
        // A 2D window takes the new set itself. Any other window is replaced in the owner by a new
        // 2D window.
        if (this instanceof Series2DWindow)
        {
            ((Series2DWindow)this).setSeriesData(imageSet);
            // request a selection for new window 
            requestSelection(this);
        }
        else
        {
            AbstractSeries2DWindow newSeriesWindow = new Series2DWindow(getOwner(), imageSet);
            getOwner().replaceComponent(this, newSeriesWindow);
            // request a selection for new window 
            newSeriesWindow.requestSelection(newSeriesWindow);
        }
    }

    //====================================================================================
    // Resource management
    //====================================================================================

    /**
     * Dispose the series window. Child should
     * dispose of image manager and configuration, though.
     */
    public void dispose()
    {
        // Fields are cleared only while a manager is attached. A repeated call leaves them alone
        // but still reaches super.dispose().
        if (itsSeriesWindowManager != null)
        {
            removeSelectionListener(itsSeriesWindowManager);
            itsSeriesWindowManager = null;
            itsImageSet = null;
        }

        super.dispose();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // A manager still attached at finalization means dispose was never called, so it is called
        // here after a warning.
        if (itsSeriesWindowManager != null)
        {
            itsLogger.warn("finailize() has detected that object was not properly released");
            this.dispose();
        }
        super.finalize();
    }

    //=================================================================================
    // Accessors and mutators.
    //=================================================================================

    /**
     * Return the containing series container.
     *
     * @return series container
     */
    public SeriesWindowManager getOwner()
    {
        return itsSeriesWindowManager;
    }

    public SelectedImageManager getSelectedImageManager()
    {
        return itsSelectedImageManager;
    }

    /**
     * Return the image set shown in this window.
     *
     * @return the image set.
     */
    public ReadOnlyImageSet getImageSet()
    {
        return itsImageSet;
    }

    protected volatile ReadOnlyImageSet itsImageSet;

    /**
     * Set the image set and notify the command controllers.
     *
     * @param imageSet the new image set
     */
    protected void setImageSet(ReadOnlyImageSet imageSet)
    {
        itsImageSet = imageSet;

        // Every registered controller is told about the new set.
        for (CommandController aCommandController : itsCommandControllers.values())
        {
            aCommandController.imageFrameCollectionChanged();
        }
        // Take the SPI location from the preferences on the next update
        itsTakeSPILocationPreference = true;
    }

    /**
     * Dispatch image set replacement.
     *
     * @param theObject the new image set
     */
    public void exchangeComponents(Object theObject)
    {
        // Key image windows inside a floatable study window refuse every drop. Nothing below runs,
        // including the colour bar update.
        if (this instanceof SeriesKeyImageWindow &&
            getOwner().getOwner().isFloatableStudyWindow())
        {
            itsLogger.warn("exchangeComponents: not supported dropping images into KeyImageWindow");
            return;
        }

        if (theObject instanceof AbstractSeriesWindow )
        {
            AbstractSeriesWindow seriesWindow = (AbstractSeriesWindow)theObject;

            // Window drops are accepted only from the same image viewer container.
            if (seriesWindow.getImageViewerContainer()
                .equals(this.getImageViewerContainer()))
            {
                // dnd inside one study
                if (seriesWindow.getParent().equals(this.getParent()))
                {
                    // When both windows share a parent, they trade places in the manager.
                    itsSeriesWindowManager.swapComponents(this, seriesWindow);
                }
                // if the series comes from another viewport
                else
                {
                    // dnd between viewports inside one study
                    // in this case only 2d series are allowed to drag
                    if (theObject instanceof Series2DWindow && this instanceof Series2DWindow)
                    {
                        // Without this privilege, a series from a different study is rejected with
                        // a warning dialog. With the privilege, any study is allowed.
                        if (!PreferenceManager.getInstance()
                            .hasPrivilege("vw.serieslevel.comparison"))
                        {
                            // Check here if the incoming series came from the same Study
                            // otherwise issue a "comparisons not allowed" warning

                            Study currentStudy =
                                getOwner().getOwner().getStudy();

                            if (!((Series2DWindow)theObject).getImageSet().
                                getStudy().equals(currentStudy))
                            {
                                itsLogger.warn
                                    ("UNSUPPORTED OPERATION: this site does not allow series level comparisons");
                                // The dialog is posted to the event dispatch thread. The Synth
                                // look and feel is set only for its duration and reset afterwards.
                                Runnable aRunnable = new Runnable()
                                {
                                    public void run()
                                    {
                                        LookAndFeelManager.setSynthLookAndFeel();
                                        JOptionPane.showMessageDialog(null,
                                                                      "This site does not permit series-level comparisons",
                                                                      "Insufficient User Privilege",
                                                                      JOptionPane.WARNING_MESSAGE);
                                        LookAndFeelManager
                                            .resetSystemLookAndFeel();
                                    }
                                };
                                SwingInvoker.runInEventDispatcher(aRunnable, false);
                                return;
                            }
                        }

                        // The dragged 2D window's state is copied into this window through
                        // serialize and deserialize, and this method leaves the dragged window in
                        // place. this is cast to Series2DWindow here, so the target must be one.
                        Object seriesObject = ((Series2DWindow)theObject)
                            .serialize();
                        ((Series2DWindow)this).deserialize(seriesObject);
                    }
                    else
                    {
                        itsLogger.warn("This type of DnD for SeriesWindow is not supported");
                    }
                }
            }
            else
            {
                itsLogger.warn("DnD between two viewers is not permitted");
            }
        }
        else if (theObject instanceof ReadOnlyImageSet)
        {
            ReadOnlyImageSet aReadOnlyImageSet = (ReadOnlyImageSet)theObject;

            // check if our ImageSet is our Study
            if (getStudyManager().getStudy(aReadOnlyImageSet.getStudy()
                .getStudyInstanceUID()) == null)
            {
                // An image set whose study is unknown to this window's study manager comes from
                // another viewer.
                itsLogger.warn("DnD between two viewers is not permitted");
                return;
            }

            if (!PreferenceManager.getInstance()
                .hasPrivilege("vw.serieslevel.comparison"))
            {
                // Check here if the incoming series came from the same Study
                // otherwise issue a "comparisons not allowed" warning

                Study currentStudy =
                    getOwner().getOwner().getStudy();

                if (!aReadOnlyImageSet.
                    getStudy().equals(currentStudy))
                {
                    itsLogger.warn
                        ("UNSUPPORTED OPERATION: this site does not allow series level comparisons");
                    Runnable aRunnable = new Runnable()
                    {
                        public void run()
                        {
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane.showMessageDialog(null,
                                                          "This site does not permit series-level comparisons",
                                                          "Insufficient User Privilege",
                                                          JOptionPane.WARNING_MESSAGE);
                            LookAndFeelManager
                                .resetSystemLookAndFeel();
                        }
                    };
                    SwingInvoker.runInEventDispatcher(aRunnable, false);
                    return;
                }
            }

            // A selectable set that wraps a KeyImageManager goes to OpenKeyImageSeries, just like
            // a bare KeyImageManager.
            boolean hasKeyImageManager = false;
            if (theObject instanceof SelectableImageSet &&
                ((SelectableImageSet)theObject).getReadOnlyImageSet() 
                instanceof KeyImageManager)
            {
                hasKeyImageManager = true;
            }

            if (!(theObject instanceof KeyImageManager) && !hasKeyImageManager)
            {
                // -1 means no particular image was chosen. A SelectableImageSet is unwrapped into
                // its set and its selected index.
                int aSelectedImageNumber = -1;
                if (theObject instanceof SelectableImageSet)
                {
                    SelectableImageSet aSet = (SelectableImageSet)theObject;
                    aReadOnlyImageSet = aSet.getReadOnlyImageSet();
                    aSelectedImageNumber = aSet.getSelectedImageIndex();
                }

                Series2DWindow aSeries2DWindow;

                if (this instanceof Series2DWindow)
                {
                    aSeries2DWindow = (Series2DWindow)this;
                    // The QC manager receives both the set and the selected index, so the frame
                    // change below is skipped for it.
                    if (itsSeriesWindowManager instanceof QCSeriesWindowManager)
                    {
                        // all series replacement should go through seriesContainer for QC editor
                        ((QCSeriesWindowManager)itsSeriesWindowManager).
                            setSeriesData(aReadOnlyImageSet, aSelectedImageNumber);
                    }
                    else
                    {
                        // Priority Loading
                        if (aReadOnlyImageSet instanceof ImageSet)
                        {
                            ((ImageSet)aReadOnlyImageSet).setPriorityLoading(true);
                        }
                        // Priority loading stays on only while the new set is installed and its
                        // presentations are loaded, and it is switched off again below.
                        // itsImageSet is read here before setSeriesData is called with the new
                        // set.
                        MFRequestsManager mfRequestsManager = getStudyManager().getMFRequestsManager();
                        if (itsImageSet != null)
                        {
                            for (Image image : itsImageSet.getImageList())
                            {
                                mfRequestsManager.removeActiveSOP(image.getServerIndependentSOPInstanceUID());
                            }
                        }
                        ((Series2DWindow)this).setSeriesData(aReadOnlyImageSet);

                        // Failures while loading foreign presentations are logged and do not stop
                        // the drop.
                        try
                        {
                            // load the default QC presentation if there are foreign presentations
                            StudyPresentationSteps aStudyPresentationList =
                                getStudyManager().getStudyPresentationList(aReadOnlyImageSet.getStudy()
                                    .getStudyInstanceUID());
                            if (!aStudyPresentationList.getForeignPresentations().isEmpty())
                            {
                                aStudyPresentationList.loadDefaultQCPresentation(getStudyIPS(), false, true);
                            }
                        }
                        catch (Exception anException)
                        {
                            itsLogger.error("Error while loading the FP" + anException);
                        }

                        if (aReadOnlyImageSet instanceof ImageSet)
                        {
                            ((ImageSet)aReadOnlyImageSet).setPriorityLoading(false);
                        }
                        // For a global stack the dropped index is offset by the current frame
                        // index, so selected 3 with current index 10 gives 13. An index of 0 or
                        // less becomes -1, and then no frame change is requested.
                        if (aSeries2DWindow.isGlobalStack())
                        {
                            // manage the correct start point in case the drop target is a global stack
                            if (aSelectedImageNumber > 0)
                            {
                                aSelectedImageNumber += aSeries2DWindow.getCurrentImageFrameIndex();
                            }
                            else
                            {
                                aSelectedImageNumber = -1;
                            }
                        }

                    }
                }
                else
                {
                    // A target that is not 2D is replaced by a new 2D window holding the set.
                    aSeries2DWindow = new Series2DWindow(itsSeriesWindowManager,
                                                         aReadOnlyImageSet);

                    itsSeriesWindowManager.replaceComponent(this, aSeries2DWindow);
                }
                // now set the "current" image inside the new series
                if (aSelectedImageNumber >= 0)
                {
                    if (!(itsSeriesWindowManager instanceof QCSeriesWindowManager))
                    {
                        aSeries2DWindow.requestImageFrameIndexChange(aSelectedImageNumber,
                                                                     null,
                                                                     false,
                                                                     false);
                    }
                }
                else
                {
                    // From here on, no selection is treated as index 0 for the cache calls.
                    aSelectedImageNumber = 0;
                }
                if (aReadOnlyImageSet instanceof ImageSet)
                {
                    ImageSet aSet = (ImageSet)aReadOnlyImageSet;
                    if (
                        !aSeries2DWindow.isScrollMGStack() &&
                            !aSeries2DWindow.getStudyManager().getPrimaryStudyUID()
                                .equals(
                                    aSet.getStudy().getStudyInstanceUID()))
                    {
                        // images from a study other than the primary study: add that study to the image cache

                        ImageCacheManager.getInstance()
                            .addStudy(aSet.getStudy().getStudyInstanceUID(),
                                      false);
                    }

                    // set the drop target as the active window

                    ImageCacheManager.getInstance().resetActiveWindows(aSeries2DWindow);
                    // The active windows are reset before this window is marked active at the
                    // starting index, and caching then starts at the same index.
                    ImageCacheManager.getInstance()
                        .setActiveWindow(aSeries2DWindow, false, aSelectedImageNumber);


                    ImageCacheManager.getInstance().cacheImageSet(aSet,
                                                                  aSelectedImageNumber);
                }
            }
            else
            {
                // Key image sets are handed to OpenKeyImageSeries instead of being shown directly.
                OpenKeyImageSeries openKeyImageSeriesCommand = new OpenKeyImageSeries();
                openKeyImageSeriesCommand.execute(this, theObject);
            }

        }
        else
        {
            itsLogger.warn("This type of DnD for SeriesWindow is not supported.. unknown type: "
                           + theObject);
        }

        // The colour bar refresh runs after every branch that does not return early, including the
        // unsupported-type warnings.
        if (getOwner() != null)
        {
            StudyWindow aStudyWindow = getOwner().getOwner();

            if (aStudyWindow != null)
            {
                StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
                if (aStudyWindowManager.getOwner() != null)
                {
                    aStudyWindowManager.getOwner().updateColourBar();
                }
            }
        }
    }

    public void processStream(InputStream inputStream)
    {
    }

    public void addListener(EventListener<SeriesWindowEvent> theEventListener)
    {
        // Listener calls go to the series window manager and need it, and dispose sets it to null.
        itsSeriesWindowManager.addListener(theEventListener);
    }

    public void notifyListeners(SeriesWindowEvent theEvent)
    {
        itsSeriesWindowManager.notifyListeners(theEvent);
    }

    public void removeListener(EventListener<SeriesWindowEvent> theEventListener)
    {
        itsSeriesWindowManager.removeListener(theEventListener);
    }

    //============================================================================================================
    // serialization
    //============================================================================================================

    /**
     * Write out the series window blob.
     *
     * @return the blob; defaults to null.
     */
    public Object serialize()
    {
        return null;
    }

    /**
     * Returns the current Layout model, if any
     *
     * @return {@link com.torvodor.viewer.ui.LayoutModel}
     */
    public LayoutModel getLayoutModel()
    {
        return null;
    }

    public void renderDICOMOverlay(Graphics theGraphics,
                                   boolean theFullOverlay,
                                   Color theColor,
                                   ReadOnlyImageSet theImageSet)
    {
        // DICOM Overlay
        Font anOldFont = theGraphics.getFont();
        // The original colour and font are restored at the end, so the caller's Graphics state is
        // unchanged.
        Color anOldColor = theGraphics.getColor();
        theGraphics.setColor(theColor);

        PreferenceManager aPrefManager = PreferenceManager.getInstance();
        DicomOverlayPreference aDicomOverlayPref =
            aPrefManager
                .getDicomOverlay(null);
        if (aDicomOverlayPref == null)
        {
            // Without a stored preference the default overlay is used.
            aDicomOverlayPref = DicomOverlayPreference.getDefaultDicomOverlay(null);
        }

        //Now just over ride the font size to make it smaller
        int screenHeight = getCurrentScreenHeight();
        // Only the font name and style come from the preference; the size is fitted to the current
        // screen height.
        Font anOverrideOverlayFont =
            FontUtils.getFontToFitViewport(aDicomOverlayPref.getFontName(),
                                           aDicomOverlayPref.getFontStyle(),
                                           screenHeight,
                                           null);
        theGraphics.setFont(anOverrideOverlayFont);

        DicomOverlayItem[] aUpperLeftFields = null;

        // add the upper left annotations
        DicomOverlayItem[] overlayItems = aDicomOverlayPref.getDicomOverlays();
        if (!theFullOverlay)
        {
            overlayItems = aDicomOverlayPref.getMinimalOverlays();
        }

        // Quadrant 1 supplies the upper left fields, and only these are drawn here.
        aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, overlayItems);
        if (aUpperLeftFields != null)
        {
            ArrayList<String> anAnnotations = new ArrayList<String>();
            // theImageSet must be non-null, because its study supplies the values.
            DicomOverlayUtilities
                .addAnnotations(theImageSet.getStudy(),
                                theImageSet,
                                null,
                                aUpperLeftFields,
                                anAnnotations,
                                null, 0);

            // Print out the annotations
            int aYOffset = 40;
            for (String anAnnotation : anAnnotations)
            {
                // Lines start at x 3, y 40 and step down 20 pixels each, so three annotations land
                // at 40, 60 and 80.
                theGraphics.drawString(anAnnotation, 3, aYOffset);
                aYOffset += 20;
            }
        }

        theGraphics.setColor(anOldColor);
        theGraphics.setFont(anOldFont);
        // End DICOM Overlay

    }

    //=================================================================================
    // Slice Position Indicators and Cross Reference Lines
    //=================================================================================


    /**
     * Update the lines that represent the intersection of the referenced
     * image plane with the image windows, if this window is visible and the
     * cross reference lines are to be displayed.
     *
     * @param theReferencedSeriesWindow the referenced {@link AbstractSeriesWindow} object whose orientation
     *                                  should be used to display the Cross Reference Lines
     */
    protected void updateCrossReferenceLines(AbstractSeriesWindow theReferencedSeriesWindow)
    {
        // Both checks must pass here. updateCrossReferenceLineVisibility skips the visibility
        // setting and goes straight to the unconditional update.
        if (isVisible() && isCrossReferenceLinesVisible())
        {
            updateCrossReferenceLinesUnconditionally(theReferencedSeriesWindow);
        }
    }

    /**
     * Find the 1-based label number of the current image of a global stack window by looking
     * the image up in the raw image sets of its study.
     *
     * @param theReferencedSeriesWindow the global stack window
     * @return the label number, or -1 if not found
     */
    private int getCorrectGlobalStackImageNumber(Series2DWindow theReferencedSeriesWindow)
    {
        int theImageNumber = -1;

        try
        {
            ReadOnlyImageSet aImageSet = theReferencedSeriesWindow.getImageFrameCollection();
            StudyManager aStudyManager = getStudyManager();

            // Without a study manager or an image set the result stays -1.
            if (aStudyManager != null && aImageSet != null)
            {
                // this index returns the correct position of the CurrentSelection inside the GlobalStack
                ImageSetElement anImageInfo =
                    aImageSet.getImageSetElement(theReferencedSeriesWindow.getCurrentImageFrameIndex());
                List<ImageSet> aImageSetsRaw = aStudyManager.getImageSetsRaw(aImageSet.getStudy().getStudyInstanceUID());
                for (int i = 0; i < aImageSetsRaw.size(); i++)
                {
                    ImageSet aImageSet2 = aImageSetsRaw.get(i);
                    int imageFrameIndex = aImageSet2.getImageFrameIndex(anImageInfo.getImage(),
                                                                        anImageInfo.getImageFrameNumber());
                    if (imageFrameIndex != -1)
                    {
                        // The label comes from the first raw image set, in list order, that holds
                        // the image and frame. Index 7 becomes label 8, and the search stops at
                        // that match.
                        theImageNumber = imageFrameIndex + 1;
                        break;
                    }
                }
            }
        }
        catch (Exception theException)
        {
            // Any exception during the lookup yields -1, which the cross reference label shows as
            // "?".
            itsLogger.info("getCorrectGlobalStackImageNumber: invalid value", theException);
            theImageNumber = -1;
        }

        return theImageNumber;
    }

    /**
     * Update the cross reference lines regardless of their visibility setting.
     *
     * @param theReferencedSeriesWindow the referenced {@link AbstractSeriesWindow} object whose orientation
     *                                  should be used to display the Cross Reference Lines
     */
    private void updateCrossReferenceLinesUnconditionally(AbstractSeriesWindow theReferencedSeriesWindow)
    {
        if (!isVisible()) return;

        int aWindowCount = getImageWindowCount();
        if (aWindowCount == 0) return;

        // With no referenced window, or no selected image window in it, the image is null and
        // every line is removed.
        final Image aReferencedImage =
            theReferencedSeriesWindow == null || theReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : theReferencedSeriesWindow.getSelectedImageWindow().getImageModel();
        final ImageFrame aReferencedImageFrame =
            theReferencedSeriesWindow == null || theReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : theReferencedSeriesWindow.getSelectedImageWindow().getImageFrameModel();

        int aReferencedImageLabelNumber = -1;
        ReadOnlyImageSet aCollection;
        synchronized (this)
        {
            aCollection = theReferencedSeriesWindow == null ? null : theReferencedSeriesWindow.itsImageSet;
        }

        if (aCollection != null && aReferencedImage != null)
        {
            // multi-image series with global stacking turned on: need correct label no. for refernced image
            if (theReferencedSeriesWindow != null &&
                theReferencedSeriesWindow instanceof Series2DWindow &&
                ((Series2DWindow)theReferencedSeriesWindow).isGlobalStack())
            {
                aReferencedImageLabelNumber =
                    getCorrectGlobalStackImageNumber(((Series2DWindow)theReferencedSeriesWindow));
            }

            else
            {
                aReferencedImageLabelNumber = aCollection
                    .getImageFrameIndex(aReferencedImage,
                                        aReferencedImageFrame == null ? 0 : aReferencedImageFrame
                                            .getFrameNumber());
                // getImageFrameIndex is zero-based while labels are 1-based, so index 4 becomes
                // label 5. A negative index stays negative and later shows as "?".
                if (aReferencedImageLabelNumber >= 0)
                {
                    aReferencedImageLabelNumber++;
                }
            }
        }
        updateCrossReferenceLines(aReferencedImage, aReferencedImageFrame == null ? 0 : aReferencedImageFrame
            .getFrameNumber(),
                                  aReferencedImageLabelNumber);
    }

    /**
     * Iterate over the image windows and update the lines that represent the intersection of the referenced
     * image plane with the image plane, using {@link #updateCrossReferenceLine}.
     *
     * @param theReferencedImage            the referenced image that is used to define the orientation of the
     *                                      Cross Reference Lines
     * @param theReferencedFrameNumber      the referenced image frame - zero-based - number
     * @param theReferencedImageLabelNumber the 1-based label used to identify the referenced image
     */
    protected void updateCrossReferenceLines(final Image theReferencedImage, final int theReferencedFrameNumber,
                                             final int theReferencedImageLabelNumber)
    {
        int aWindowCount = getImageWindowCount();
        if (aWindowCount == 0) return;

        ImageWindowProcessor anXRefProcessor = new ImageWindowProcessor()
        {
            // theWindowIndex passed but not used
            public boolean applyTo(ImageWindow theWindow, int theWindowIndex)
            {
                updateCrossReferenceLine(theWindow,
                                         theReferencedImage,
                                         theReferencedFrameNumber,
                                         theReferencedImageLabelNumber,
                                         true);
                return true;
            }
        };

        applyToImageWindows(0, aWindowCount, anXRefProcessor);
    }

    /**
     * A wrapper that determines the currently referenced image window and invokes the main
     * update routine with it. With auto registration enabled and no selected series window,
     * the selected series window of a registered study window is used.
     *
     * @param theWindow     the image window to update
     * @param theRepaintFlag if true, then request a repaint of the image window.
     */
    protected void updateCrossReferenceLine(ImageWindow theWindow, boolean theRepaintFlag)
    {
        AbstractSeriesWindow aReferencedSeriesWindow =
            itsSeriesWindowManager == null ? null : itsSeriesWindowManager.getSelectedSeriesWindow();
        // This is the auto registration fallback. With no selected series window here, the study
        // windows are searched in order for a selected series window whose frame of reference is
        // registered with this window's first image.
        if (aReferencedSeriesWindow == null && getImageViewerContainer().isAutoRegistrationEnabled())
        {
            // This path needs an image set with a first image and an attached series window
            // manager with owners.
            String targetForUid = getImageSet().getFirstImage().getOwner().getFrameOfRefUID();
            StudyWindow[] studyWindows = itsSeriesWindowManager.getOwner().getOwner().getWindows();
            // The loop stops once aReferencedSeriesWindow is non-null. Only a candidate that fails
            // the registration check is reset to null, so the search goes on.
            for (int i = 0; i < studyWindows.length && aReferencedSeriesWindow == null; i++)
            {
                SeriesWindowManager seriesWindowManager = studyWindows[i].getSeriesWindowManager();
                if (seriesWindowManager != null)
                {
                    aReferencedSeriesWindow = seriesWindowManager.getSelectedSeriesWindow();
                    if (aReferencedSeriesWindow != null && aReferencedSeriesWindow.getSelectedImageWindow() != null
                        && aReferencedSeriesWindow.getSelectedImageWindow().getSeries() != null)
                    {
                        String sourceForUid = aReferencedSeriesWindow.getSelectedImageWindow().getSeries()
                            .getFrameOfRefUID();
                        if (!getStudyManager().getRegistrationManager().isRegistered(targetForUid, sourceForUid))
                        {
                            aReferencedSeriesWindow = null;
                        }
                    }
                }
            }
        }
        final Image aReferencedImage =
            aReferencedSeriesWindow == null || aReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : aReferencedSeriesWindow.getSelectedImageWindow().getImageModel();
        final ImageFrame aReferencedImageFrame =
            aReferencedSeriesWindow == null || aReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : aReferencedSeriesWindow.getSelectedImageWindow().getImageFrameModel();

        int aReferencedImageLabelNumber = -1;
        ReadOnlyImageSet aCollection;
        synchronized (this)
        {
            aCollection = aReferencedSeriesWindow == null ? null : aReferencedSeriesWindow.itsImageSet;
        }
        if (aCollection != null && aReferencedImage != null)
        {
            if (aReferencedSeriesWindow != null &&
                aReferencedSeriesWindow instanceof Series2DWindow &&
                ((Series2DWindow)aReferencedSeriesWindow).isGlobalStack())
            {
                aReferencedImageLabelNumber =
                    getCorrectGlobalStackImageNumber((Series2DWindow)aReferencedSeriesWindow);
            }
            else
            {
                aReferencedImageLabelNumber = aCollection
                    .getImageFrameIndex(aReferencedImage,
                                        aReferencedImageFrame == null ? 0 : aReferencedImageFrame
                                            .getFrameNumber());
                // This is the same conversion as in updateCrossReferenceLinesUnconditionally:
                // index 0 becomes label 1 and a negative index stays negative.
                if (aReferencedImageLabelNumber >= 0)
                {
                    aReferencedImageLabelNumber++;
                }
            }
        }
        // -1 is passed when there is no frame model. It is not above 0, so the line is still
        // computed.
        updateCrossReferenceLine(theWindow,
                                 aReferencedImage,
                                 aReferencedImageFrame == null ? -1 : aReferencedImageFrame.getFrameNumber(),
                                 aReferencedImageLabelNumber,
                                 theRepaintFlag);
    }

    /**
     * The main workhorse to update the lines that represent the intersection
     * of the referenced image plane with the specified image window.
     * <p/>
     * Note that if the {@code theReferencedImage} is null or if the frame
     * number is > 0, then any existing cross reference line is also removed.
     *
     * @param theWindow                     the transient image window to update
     * @param theReferencedImage            the referenced image that is used to define the orientation of the
     *                                      line
     * @param theReferencedFrameNumber      the referenced image frame - zero-based - number
     * @param theReferencedImageLabelNumber the 1-based label used to identify
     *                                      the referenced image within the context of the containing series window
     * @param theRepaintFlag                if true, then repaint the image window if the SPI is modified.
     */
    protected void updateCrossReferenceLine(ImageWindow theWindow,
                                            Image theReferencedImage,
                                            int theReferencedFrameNumber,
                                            int theReferencedImageLabelNumber,
                                            boolean theRepaintFlag)
    {
        PresentationState aPresentationState = theWindow.getPresentationState();
        if (aPresentationState == null)
        {
            return;
        }
        // Callers pass 0 or -1 when there is no frame model, and neither is above 0. Only a
        // referenced frame beyond the first removes the line here.
        if (theReferencedImage == null ||
            theReferencedFrameNumber > 0 ||
            !isCrossReferenceLinesVisible())
        {
            removeCrossReferenceLine(aPresentationState, theWindow);
            // 3DCursor - always invoked
            remove3DCursor(aPresentationState, theWindow);
            // 3DCursor end
            return;
        }
        // don't identify the same image
        if (theReferencedImage == theWindow.getImageModel())
        {
            // make sure that we do not leave our own xref line onscreen after an image is removed
            removeCrossReferenceLine(aPresentationState, theWindow);
            // 3D Stuff
            remove3DCursor(aPresentationState, theWindow);
            // 3D Stuff end
            return;
        }
        Image aCurrentImage = theWindow.getImageModel();
        // in case we swapped away the current image (if were the same as the reference)
        if (aCurrentImage == null)
        {
            removeCrossReferenceLine(aPresentationState, theWindow);
            // 3DCursor- -always invoked
            remove3DCursor(aPresentationState, theWindow);
            // 3DCursor end
            return;
        }
        // only for the first frame, unless the image is an enhanced multi-frame image
        if (theWindow.getImageFrameModel() == null || // just for safe side
            (theWindow.getImageFrameModel().getFrameNumber() > 0 && !aCurrentImage.isEnhancedMultiFrame()))
        {
            // Reached when the window has no frame model, or shows a frame above 0 of an image
            // that is not enhanced multi-frame.
            removeCrossReferenceLine(aPresentationState, theWindow);
            remove3DCursor(aPresentationState, theWindow);
            return;
        }

        String sourceFrameOfReferenceUid = theReferencedImage.getOwner().getFrameOfRefUID();
        String targetFrameOfReferenceUid = aCurrentImage.getOwner().getFrameOfRefUID();

        //check here if registration data exist for these frames of reference
        // and use them to update lines accordingly

        boolean isRegistrationAvailable = getImageViewerContainer().isAutoRegistrationEnabled() &&
            getStudyManager().getRegistrationManager().
                isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);

        // A line needs both UIDs. Different UIDs are accepted only when auto registration is
        // enabled and the pair is registered.
        if (targetFrameOfReferenceUid == null || sourceFrameOfReferenceUid == null ||
            (!sourceFrameOfReferenceUid.equals(targetFrameOfReferenceUid) && !isRegistrationAvailable))
        {
            removeCrossReferenceLine(aPresentationState, theWindow);
            // 3D removal
            remove3DCursor(aPresentationState, theWindow);
            // 3D removal end
            return;
        }
        final int aFrameNumber = theWindow.getImageFrameNumber();
        ImageOrientationPositionSpacingAndSize aCurrentImageOrientationPositionSpacingAndSize =
            aCurrentImage.getImagePlanePositionAndBounds(aFrameNumber);
        ImageOrientationPositionSpacingAndSize aReferenceImageOrientationPositionSpacingAndSize =
            theReferencedImage.getImagePlanePositionAndBounds(Math.max(theReferencedFrameNumber, 0));

        if (aCurrentImageOrientationPositionSpacingAndSize == null ||
            aReferenceImageOrientationPositionSpacingAndSize == null)
        {
            // Missing plane data for either image removes both the line and the 3D cursor.
            removeCrossReferenceLine(aPresentationState, theWindow);
            // 3D removal
            remove3DCursor(aPresentationState, theWindow);
            // 3D removal end
            return;
        }

        // transform the referenced plane into the frame of reference of the current image
        if (!targetFrameOfReferenceUid.equals(sourceFrameOfReferenceUid) && isRegistrationAvailable)
        {
            // The transform is fetched only when the UIDs differ, so equal frames of reference are
            // never transformed.
            MATRIX44D transform =
                getStudyManager().getRegistrationManager().
                    getRegistrationTransformMatrix(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
            aReferenceImageOrientationPositionSpacingAndSize =
                RegistrationUtils.transformImageOrientationRelativeToPatient(
                    aReferenceImageOrientationPositionSpacingAndSize, transform);

        }

        // only display a line if the planes subtend an angle of at least 30 degrees with each other
        double anAngle =
            aCurrentImageOrientationPositionSpacingAndSize
                .angleBetween(aReferenceImageOrientationPositionSpacingAndSize);
        // Angles from 30 to 150 degrees inclusive keep the line. Planes at 90 degrees get one;
        // planes at 20 or 160 degrees count as nearly parallel and lose it.
        if (anAngle < 30.f || anAngle > 150.f)
        {
            removeCrossReferenceLine(aPresentationState, theWindow);
            remove3DCursor(aPresentationState, theWindow);
            return;
        }

        // find the line of intersection between the planes of the two images
        Point2d[] aProjectionLine =
            aCurrentImageOrientationPositionSpacingAndSize.intersectionLine(
                aReferenceImageOrientationPositionSpacingAndSize);
        if (aProjectionLine == null)
        {
            removeCrossReferenceLine(aPresentationState, theWindow);
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        // Endpoints are rounded to whole pixels, and the length check below measures the rounded
        // points.
        final Point aLineStart =
            new Point((int)Math.round(aProjectionLine[0].x), (int)Math.round(aProjectionLine[0].y));
        final Point aLineEnd = 
            new Point((int)Math.round(aProjectionLine[1].x), (int)Math.round(aProjectionLine[1].y));
        // The threshold is a tenth of the smaller image dimension. For a smaller dimension of 256,
        // a line shorter than about 25.6 is dropped.
        if (aLineStart.distance(aLineEnd) <
            (aCurrentImageOrientationPositionSpacingAndSize.getMinDimension() / 10))
        {
            // line is effectively a point - don't display
            removeCrossReferenceLine(aPresentationState, theWindow);
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        // A negative label means the image was not found in its set, and it is drawn as "?".
        final String aLabel = theReferencedImageLabelNumber < 0 ? "?" : String.valueOf(theReferencedImageLabelNumber);
        // The existing line object is updated in place. A new one is created and attached to the
        // presentation state only the first time.
        CrossReferenceLine aLine = theWindow.getPresentationState().getCrossReferenceLine();
        if (aLine == null)
        {
            aLine = new CrossReferenceLine(aLineStart, aLineEnd, aLabel, theWindow);
            // SPI
            theWindow.getPresentationState().setCrossReferenceLine(aLine);
            // SPI
        }
        else
        {
            aLine.update(aLineStart, aLineEnd, aLabel, theWindow);
        }

    }

    /**
     * Remove the cross reference line from the presentation state of the image window.
     *
     * @param aPresentationState the presentation state of the view port
     * @param theWindow          the image window
     * @return true if a line was actually removed and false otherwise.
     */
    private boolean removeCrossReferenceLine(PresentationState aPresentationState, ImageWindow theWindow)
    {
        // Returns whether a line existed, so callers can tell whether anything changed.
        if (theWindow.getPresentationState().getCrossReferenceLine() != null)
        {
            theWindow.getPresentationState().removeCrossReferenceLine();
            return true;
        }
        return false;
    }

    /**
     * Update this window's currrent slice position indicator.
     *
     * @param theWindow the owning image window
     */
    protected void updateSlicePositionIndicator(ImageWindow theWindow)
    {
        if (theWindow == null || theWindow.getPresentationState() == null)
            return;

        BTOSlicePositionIndicator anIndicator =
            BTOSlicePositionIndicator.getSlicePositionIndicatorForCurrentFrame(theWindow);

        // Might be null because SPI cannot be created on this type of window 
        // (eg KeyImageWindow does not use SPI)
        if (anIndicator != null && !(theWindow instanceof KeyImageWindow))
        {
            // The preference location is applied before setLocation, so a newly set image set
            // picks it up once.
            reAdjustSlicePositionIndicatorLocationIfNeeded(theWindow);
            anIndicator.setLocation(getSlicePositionIndicatorLocation(), false, false, 0);
        }

        PresentationState aPS = theWindow.getPresentationState();
        // The presentation state is updated only when the indicator object differs by identity,
        // which includes a change to null.
        if (anIndicator != aPS.getSlicePositionIndicator())
        {
            aPS.setSlicePositionIndicator(anIndicator);
        }
    }

    // 3DCursor
    /**
     * Request to update 3D cursor(s)
     *
     * @param theEvent the threeDCursorChangedSeriesWindowEvent that fired the request
     */
    protected void update3DCursors(ThreeDCursorChangedSeriesWindowEvent theEvent)
    {
        if (isVisible())
        {
            update3DCursorsUnconditionally(theEvent);
        }
    }
    // 3D Cursor end

    /**
     * Update the 3D cursors of the image windows from the image window of the event.
     *
     * @param theEvent the event
     */
    private void update3DCursorsUnconditionally(ThreeDCursorChangedSeriesWindowEvent theEvent)
    {
        if (!isVisible())
        {
            return;
        }
        int aWindowCount = getImageWindowCount();
        if (aWindowCount == 0)
        {
            return;
        }
        // With no event or no image window in it, the image is null and every cursor is removed.
        final Image aReferencedImage =
            theEvent == null || theEvent.getImageWindow() == null ? null : theEvent.getImageWindow().getImageModel();
        final ImageFrame aReferencedImageFrame =
            theEvent == null || theEvent.getImageWindow() == null ?
                null : theEvent.getImageWindow().getImageFrameModel();
        // No frame model counts as frame 0.
        update3DCursors(aReferencedImage, aReferencedImageFrame == null ? 0 : aReferencedImageFrame.getFrameNumber(),
                        theEvent);
    }

    /**
     * Iterate over the image windows and update the 3d cursors, using {@link #update3DCursor}.
     *
     * @param theReferencedImage       the referenced image that is used to define the orientation of the
     *                                 intersecting plane
     * @param theReferencedFrameNumber the referenced image frame - zero-based - number
     * @param theEvent                 the event
     */
    protected void update3DCursors(final Image theReferencedImage,
                                   final int theReferencedFrameNumber,
                                   final ThreeDCursorChangedSeriesWindowEvent theEvent)
    {
        int aWindowCount = getImageWindowCount();
        if (aWindowCount == 0)
        {
            return;
        }

        ImageWindowProcessor anXRefProcessor = new ImageWindowProcessor()
        {
            public boolean applyTo(ImageWindow theWindow, int theWindowIndex)
            {
                update3DCursor(theWindow,
                               theReferencedImage,
                               theReferencedFrameNumber,
                               true,
                               theEvent);
                return true;
            }
        };

        applyToImageWindows(0, aWindowCount, anXRefProcessor);
    }

    /**
     * @param theWindow     the image window to update
     * @param theRepaintFlag if true, then request a repaint of the image window.
     * @param theEvent       the event passed from the event manager; here: if
     *                       <tt>theEvent</tt> is <code>null</code> we must remove any cursor icon drawn
     *                       from the various image windows (happens when 3D cursors are turned off)
     */
    protected void update3DCursor(ImageWindow theWindow,
                                  boolean theRepaintFlag,
                                  ThreeDCursorChangedSeriesWindowEvent theEvent)
    {
        AbstractSeriesWindow aReferencedSeriesWindow =
            itsSeriesWindowManager == null ? null : itsSeriesWindowManager.getSelectedSeriesWindow();
        final Image aReferencedImage =
            aReferencedSeriesWindow == null || aReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : aReferencedSeriesWindow.getSelectedImageWindow().getImageModel();
        final ImageFrame aReferencedImageFrame =
            aReferencedSeriesWindow == null || aReferencedSeriesWindow.getSelectedImageWindow() == null ?
                null : aReferencedSeriesWindow.getSelectedImageWindow().getImageFrameModel();

        // -1 is passed when there is no frame model, and it passes the frame test in
        // update3DCursor.
        update3DCursor(theWindow,
                       aReferencedImage,
                       aReferencedImageFrame == null ? -1 : aReferencedImageFrame.getFrameNumber(),
                       theRepaintFlag,
                       theEvent);
    }

    /**
     * The main workhorse to update the 3D cursor(s) that represent the
     * intersection of the referenced image plane with the specified image window.
     * <p/>
     * Note that if the {@code theEvent} is null or if the reference image
     * number is > 0, then it remove any existing 3d cursor(s) from the image windows.
     *
     * @param theWindow                the transient image window to update
     * @param theReferencedImage       the referenced image that is used to define the orientation of the
     *                                 intersecting plane
     * @param theReferencedFrameNumber the referenced image frame - zero-based - number
     * @param theRepaintFlag           if true, then repaint the image window if the 3D cursor is modified.
     * @param theEvent                 the event passed from the event manager; used here to get at the exact X,Y position
     *                                 of the cursor on the currently selected picture
     */
    protected void update3DCursor(ImageWindow theWindow,
                                  Image theReferencedImage,
                                  int theReferencedFrameNumber,
                                  boolean theRepaintFlag,
                                  ThreeDCursorChangedSeriesWindowEvent theEvent)
    {
        PresentationState aPresentationState = theWindow.getPresentationState();
        if (aPresentationState == null)
        {
            return;
        }

        // The -1 frame number from the three-argument overload passes this test; only frames above
        // 0 are rejected.
        if (theEvent == null || theReferencedImage == null || theReferencedFrameNumber > 0)
        {
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        // don't identify the same image
        if (theReferencedImage == theWindow.getImageModel())
        {
            // make sure that we do not leave our own 3D cursor onscreen after an image is removed
            remove3DCursor(aPresentationState, theWindow);            
            return;
        }
        Image aCurrentImage = theWindow.getImageModel();
        // in case we swapped away the current image (if were the same as the reference)
        if (aCurrentImage == null)
        {
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        // only for the first frame, unless the image is an enhanced multi-frame image
        if (theWindow.getImageFrameModel() == null || // just for safe side
            theWindow.getImageFrameModel().getFrameNumber() > 0 && !aCurrentImage.isEnhancedMultiFrame())
        {
            // && binds tighter than ||, so this test matches the parenthesised one used for cross
            // reference lines. It is reached with no frame model, or with a frame above 0 of an
            // image that is not enhanced multi-frame.
            remove3DCursor(aPresentationState, theWindow);
            return;
        }

        String sourceFrameOfReferenceUid = theReferencedImage.getOwner().getFrameOfRefUID();
        String targetFrameOfReferenceUid = null;
        boolean isRegistrationAvailable = false;
        // Without an image set the target UID stays null and registration stays off. The
        // frame-of-reference test below then passes, and the point is projected in the
        // untransformed reference plane.
        if (getImageSet() != null)
        {
            targetFrameOfReferenceUid = aCurrentImage.getOwner().getFrameOfRefUID();
            isRegistrationAvailable = getImageViewerContainer().isAutoRegistrationEnabled() &&
                getStudyManager().getRegistrationManager().
                    isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
        }

        // A cursor is kept when the frames of reference match, when registration links them, or
        // when the target UID is null.
        if (targetFrameOfReferenceUid != null && !targetFrameOfReferenceUid.equals(sourceFrameOfReferenceUid) &&
            !isRegistrationAvailable)
        {
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        final int aFrameNumber = theWindow.getImageFrameNumber();
        ImageOrientationPositionSpacingAndSize aCurrentImageOrientationPositionSpacingAndSize =
            aCurrentImage.getImagePlanePositionAndBounds(aFrameNumber);
        ImageOrientationPositionSpacingAndSize aReferenceImageOrientationPositionSpacingAndSize =
            theReferencedImage.getImagePlanePositionAndBounds(Math.max(theReferencedFrameNumber, 0));

        // transform the referenced plane into the frame of reference of the current image
        if (isRegistrationAvailable)
        {
            MATRIX44D transform =
                getStudyManager().getRegistrationManager().
                    getRegistrationTransformMatrix(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
            aReferenceImageOrientationPositionSpacingAndSize =
                RegistrationUtils.transformImageOrientationRelativeToPatient(
                    aReferenceImageOrientationPositionSpacingAndSize, transform);

        }

        if (aCurrentImageOrientationPositionSpacingAndSize == null || aReferenceImageOrientationPositionSpacingAndSize == null)
        {
            remove3DCursor(aPresentationState, theWindow);
            return;
        }
        // project the cursor point onto the plane of the current image
        Point2d aProjectionPoint =
            aCurrentImageOrientationPositionSpacingAndSize.projectionPoint(aReferenceImageOrientationPositionSpacingAndSize,
                                                                           theEvent.getCursorPointInImageCoordinates());

        // Math.round returns a long, and negatives are clamped to 0 before the cast. For example,
        // -2.6 rounds to -3 and becomes 0, while 4.5 rounds to 5.
        final int aRoundedX = (int)(Math.round(aProjectionPoint.x) < 0 ? 0 : Math.round(aProjectionPoint.x));
        final int aRoundedY = (int)(Math.round(aProjectionPoint.y) < 0 ? 0 : Math.round(aProjectionPoint.y));
        // The crosshair is created once per image window and only moved afterwards.
        ThreeDCursorIcon aCrosshair = theWindow.getThreeDCursor();

        if (aCrosshair == null)
        {
            // The monochrome icon is used when PresentationState.RENDER_GRAYSCALEANNOTATION is
            // set. Both icons are loaded once and shared by all windows.
            aCrosshair = new ThreeDCursorIcon(new Point(aRoundedX, 
                                                        aRoundedY),
                                              new Point(1, 1),
                                              PresentationState.RENDER_GRAYSCALEANNOTATION ? 
                                                    itsThreeDReferenceIconMonochrome :
                                                    itsThreeDReferenceIcon);
            theWindow.setThreeDCursor(aCrosshair);
        }
        else
        {
            aCrosshair.update(new Point(aRoundedX, aRoundedY));
        }
    }

    /**
     * Removes the 3D cursor from the image window.
     *
     * @param aPresentationState the presentation state of the view port
     * @param theWindow          the image window
     * @return true if a cursor was actually removed and false otherwise.
     */
    private boolean remove3DCursor(PresentationState aPresentationState, ImageWindow theWindow)
    {
        // Returns whether a cursor existed, so callers can tell whether anything changed.
        if (theWindow.getThreeDCursor() != null)
        {
            theWindow.removeThreeDCursor();
            return true;
        }
        return false;
    }

    //====================================================================================
    // Processing of the contained {@link ImageWindow}s
    //====================================================================================

    /**
     * The internal image window map.
     *
     * @param theStartIndex inclusive start index of image window to process
     *                      (zero-based)
     * @param theWindowCount the number of images windows to process
     * @param theProcessor  user-supplied routine to process each window
     * @return the index of an image window  or -1 if not found
     */
    protected abstract int applyToImageWindows(int theStartIndex,
                                               int theWindowCount,
                                               ImageWindowProcessor theProcessor);

    /**
     * A routine applied to image windows by {@link #applyToImageWindows(int, int,
     * com.torvodor.viewer.container.AbstractSeriesWindow.ImageWindowProcessor)}.
     */
    public static interface ImageWindowProcessor
    {
        /**
         * If this routine returns <tt>false</tt>, the calling routine will
         * abort; any other value will cause the iteration to proceed.
         * @param theWindow the image window
         * @param theWindowIndex the zero-based index of the window
         * @return false to abort the iteration
         */
        boolean applyTo(ImageWindow theWindow, int theWindowIndex);
    }

    //=====================================================================================================
    // Serialization
    //=====================================================================================================

    /**
     * Serialization Blob that goes into the StudyXMLObject.
     */
    public static abstract class AbstractSeriesWindowBlob implements XMLObject
    {
        public static final String EMPTY_SERIES_WINDOW_TAG = "EmptySeriesWindow";

        /**
         * Write out that the series window is empty.
         * @param thePrintStream the stream
         */
        public void writeEmptySeriesXML(XMLPrintStream thePrintStream)
        {
            thePrintStream.printElement(EMPTY_SERIES_WINDOW_TAG, true);
        }

        /**
         * Write the XML.
         * @param thePrintStream the stream
         * @param theSeriesInfo the collection
         */
        @SuppressWarnings("unused") public void writeXML(XMLPrintStream thePrintStream,
                                                         StudyPresentationStep.PRSeriesInfo theSeriesInfo)
        { }

        /**
         * Dispose this.
         */
        public void dispose()
        {
        }

        /**
         * Get hanging protocol settings.
         * @return the settings.
         */
        public abstract SeriesSettings getHangingProtocolSettings();

        /**
         * Get image set SOP Instance UID.
         * @return the UID.
         */
        public abstract String getImageSetSOPInstanceUID();

        /**
         * Get image set ID.
         * @return the ID.
         */
        public abstract int getImageSetID();
    }

    public void fuseSeries(ReadOnlyImageSet sourceImageSet)
    {
    }

    /**
     * This method determines if this Series Window can be fused or not
     *
     * @return boolean if it can be fused or not
     */
    public boolean getCanFuseSeries()
    {
        return itsCanFuseSeries;
    }

    /**
     * Update whether the dragged data can be fused and set the fusion drop target highlight.
     *
     * @param bFusionDropHighlight whether to highlight the fusion drop target
     * @param e DropTargetDragEvent
     */
    public void setFusionDropTarget(boolean bFusionDropHighlight, DropTargetDragEvent e)
    {
    	
        // A null event keeps the fusion flag from the previous drag event, and only the highlight
        // changes.
        if (e != null)
        {
            itsCanFuseSeries = isFusionPossible(e);
        }
        setFusionDropTarget(bFusionDropHighlight);
    }

    /**
     * This method checks if the point passed in is in the bottom third fusion target part of the series window
     *
     * @param thePoint draggenter,dragover,dragexit point
     */
    public boolean isInFusionTargetArea(Point thePoint)
    {
        Point pt = thePoint;
        Rectangle aViewPortBounds = this.getBounds();
        // The integer division happens first. A height of 100 gives 2 * 33 = 66, so y from 66 to
        // 99 forms the target band.
        double twothirdheight = 2 * (aViewPortBounds.height / 3);
        // x must be strictly greater than 0 and less than the width, so a point on the left border
        // is outside.
        boolean bInX = (pt.x > 0) && (pt.x < aViewPortBounds.width);
        boolean bInY = (pt.y >= twothirdheight) && (pt.y < aViewPortBounds.height);

        return (bInX && bInY);

    }

    /**
     * This method checks if fusion is possible
     *
     * @param e drop event
     * @return boolean says if fusion is possible or not
     */
    protected boolean isFusionPossible(DropTargetDragEvent e)
    {
        boolean bFusionPossible = false;

        Transferable t = e.getTransferable();

        DataFlavor[] aDataFlavor = t.getTransferDataFlavors();

        DataFlavor flavor = SeriesTransferable.XML_FLAVOR;

        // Only the first advertised flavor is examined, and it is compared by identity. Unless it
        // is LOCAL_FLAVOR, the XML flavor is assumed and fusion is reported impossible without
        // reading the data.
        if (aDataFlavor[0] == SeriesTransferable.LOCAL_FLAVOR)
        {
            flavor = SeriesTransferable.LOCAL_FLAVOR;
        }

        if (flavor == SeriesTransferable.LOCAL_FLAVOR)
        {
            try
            {
                Object theData = t.getTransferData(flavor);
                ReadOnlyImageSet anImageSet = null;

                // Grouped 3D viewports never qualify for fusion.
                if (theData instanceof AbstractSeries3DWindow && ((AbstractSeries3DWindow)theData).isGroupedViewPort())
                {
                    // we can't fuse grouped 3D
                }
                else
                {
                    if (theData instanceof ReadOnlyImageSet)
                    {
                        anImageSet = (ReadOnlyImageSet)theData;
                    }
                    else if (theData instanceof AbstractSeriesWindow)
                    {
                        AbstractSeriesWindow aSeriesWindow = (AbstractSeriesWindow)theData;
                        anImageSet = aSeriesWindow.getImageSet();
                    }

                    if (anImageSet != null)
                    {
                        bFusionPossible = FusionUtils.isFusionAllowed(anImageSet, this);
                    }
                }
            }
            catch (UnsupportedFlavorException anException)
            {
                // Transfer failures are logged and leave fusion reported as impossible.
                itsLogger.error("UnsupportedFlavorException; " + anException.getMessage());
            }
            catch (IOException anException)
            {
                itsLogger.error("IOException; " + anException.getMessage());
            }
        }
        return bFusionPossible;
    }

    /**
     * Get the number of image windows in this series window.
     * @return the number of image windows.
     */
    protected abstract int getImageWindowCount();

    /**
     * Get the selected image window in this series window.
     * @return the selected image window.
     */
    protected abstract ImageWindow getSelectedImageWindow();

    /**
     * Set the annotation visible on the ImageWindows
     * @param aRetFlag whether to use annotations
     */
    public abstract void setAnnotationVisible(boolean aRetFlag);

    /**
     * Does this series window have at least one image window marked?
     * @return true if marked, otherwise false.
     */
    public abstract boolean isInMarkerMode();

    /**
     * Toggle annotation full mode.
     * @param permanent the toggle, note: not used.
     */
    public void toggleToFullAnnotation(boolean permanent)
    {

    }

    /**
     * Toggle marker mode.
     * @param force the toggle, note: not used.
     */
    @SuppressWarnings("unused") public void toggleToMarker(boolean force)
    {

    }

    /**
     * Reset the cross reference line visibility.
     */
    public void updateCrossReferenceLineVisibility()
    {
        // Requires an owner, whose selected series window becomes the reference.
        updateCrossReferenceLinesUnconditionally(getOwner().getSelectedSeriesWindow());
    }

    /**
     * Return the current cross reference line visibility.
     * @return true if and only if the cross reference lines are to be displayed.
     */
    public boolean isCrossReferenceLinesVisible()
    {
        // When not attached to a study window, this and the other display flags below read as
        // false.
        if (getOwner() != null && getOwner().getOwner() != null)
        {
            return getOwner().getOwner().isCrossReferenceLinesVisible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the current US Regions display status.
     *
     * @return true if the US Regions Lines on the image must be displayed, false otherwise
     */
    public boolean isUSRegionsVisible()
    {
        if (getOwner() != null && getOwner().getOwner() != null)
        {
            return getOwner().getOwner().isUSRegionsVisible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the US Regions display status.
     *
     * @param theVisible whether the US Regions are to be displayed
     */
    public abstract void setUSRegionsVisible(boolean theVisible);

    /**
     * Returns the current CAD Markings display status.
     *
     * @return false if we are NOT to display the CAD marking
     */
    public boolean isCADMarkingsVisible()
    {
        if (getOwner() != null && getOwner().getOwner() != null)
        {
            return getOwner().getOwner().isCADMarkingsVisible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the current CAD summary marking display status.
     *
     * @return false if we are NOT to display the CAD summary marking
     */
    public boolean isCADMarkingsSummaryVisible()
    {
        if (getOwner() != null && getOwner().getOwner() != null)
        {
            return getOwner().getOwner().isCADMarkingsSummaryVisible();
        }
        else
        {
            return false;
        }
    }

    /**
     * Request to display CAD Markings.
     */
    public abstract void updateCADMarkings();

    public SeriesWindowManager getSeriesContainer()
    {
        return itsSeriesWindowManager;
    }

    public boolean getMouseOverXRefUpdate()
    {
        // Defaults to true when the preference is absent.
        return PreferenceManager.getInstance()
            .getPreferenceAsBoolean("mouseOverXRefUpdate", true);
    }

    /**
     * Return the shared slice position indicator loction
     * @return the location
     */
    public Point2D getSlicePositionIndicatorLocation()
    {
        // A copy is returned so callers cannot change the shared location.
        return (Point2D)itsSlicePositionIndicatorLocation.clone();
    }

    /**
     * Set the shared slice position indicator location
     * @param theLocation the location
     */
    protected void setSlicePositionIndicatorLocation(Point2D theLocation)
    {
        // Null restores the default (0.5, 1); otherwise a copy is stored.
        itsSlicePositionIndicatorLocation = (theLocation == null) ?  
                                            new Point2D.Double(0.5, 1) : 
                                            (Point2D)theLocation.clone();
    }

    /**
     * Set the shared slice position indicator location and apply it to the image windows.
     * @param theLocation the location
     * @param thePersist true if the location should be persisted through the preferences; this is
     *                   only done if the series window manager has no blob.
     */
    public void setSlicePositionIndicatorLocation(Point2D theLocation, final boolean thePersist)
    {
        itsSlicePositionIndicatorLocation = (theLocation == null) ?  
                                            new Point2D.Double(0.5, 1) : 
                                            (Point2D)theLocation.clone();

        ImageWindowProcessor aProcessor = new ImageWindowProcessor()
        {
            public boolean applyTo(ImageWindow theImageWindow, int theWindowIndex)
            {
                if (theImageWindow != null && theImageWindow.getPresentationState() != null)
                {
                    BTOSlicePositionIndicator anIndicator = theImageWindow.getPresentationState().getSlicePositionIndicator();
                    if (anIndicator != null)
                    {
                        int edge = 0;
                        // Persisting needs both thePersist and no manager blob. The edge is
                        // computed only then and is otherwise 0.
                        boolean persistThroughPreferences = thePersist
                                && (getOwner() == null || getOwner().getSeriesWindowManagerBlob() == null);
                        if (persistThroughPreferences)
                        {
                            edge = getEdgeForSlicePositionIndicator(theImageWindow);
                        }
                        anIndicator.setLocation(itsSlicePositionIndicatorLocation, true, persistThroughPreferences, edge);
                    }
                }
                return true;
            }
        };

        applyToImageWindows(0, getImageWindowCount(), aProcessor);
    }

    /**
     * Set whether the slice position indicator should be visible or hidden
     *
     * @param theValue whether to show or hide the slice position indicator
     */
    public void setSlicePositionIndicatorVisible(final boolean theValue)
    {
        // The flag is stored even when there are no image windows, and existing windows are
        // repainted to show the change.
        itsSlicePositionIndicatorIsVisible = theValue;

        int aWindowCount = getImageWindowCount();
        if (aWindowCount > 0)
        {
            ImageWindowProcessor aProcessor = new ImageWindowProcessor()
            {
                public boolean applyTo(ImageWindow theWindow, int theWindowIndex)
                {
                    theWindow.forceRepaint();
                    return true;
                }
            };

            applyToImageWindows(0, aWindowCount, aProcessor);
        }
    }


    /**
     * Determine the screen edge of the patient's posterior for mammography images.
     *
     * @param theImageWindow the ImageWindow that will be drawn onscreen
     * @return the edge, or -1 if unknown
     */
    @SuppressWarnings("unused") protected int getEdgeForSlicePositionIndicator(ImageWindow theImageWindow)
    {
        // The edge stays -1 unless the modality supports the MG workflow and a laterality is
        // present. A RuntimeException from the orientation lookup also leaves -1.
        int anEdge = -1;

        if (theImageWindow != null)
        {
            Image aCurrentImage = theImageWindow.getImageModel();
            com.torvodor.study.model.ImageFrame aImageFrame = theImageWindow.getImageFrameModel();
            PresentationState ps = theImageWindow.getPresentationState();

            if (aCurrentImage != null)
            {

                Series aSeries = aCurrentImage.getOwner();
                if (aSeries != null)
                {
                    String aModality = aSeries.getModality();
                    String aLaterality = aCurrentImage.getLaterality(aImageFrame.getFrameNumber());
                    String aPatientOrientation = aCurrentImage.getPatientOrientation(aImageFrame.getFrameNumber());

                    if (MammoUtils.isMGWorkflowSupported(aModality))
                    {
                        try
                        {
                            if (aLaterality != null)
                            {
                                // The rotation is truncated to int. Without a presentation state,
                                // a rotation of 0 and no flip are assumed.
                                anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen(aLaterality,
                                                                                               aPatientOrientation,
                                                                                               ps != null ? (int)ps.getRotation() : 0,
                                                                                               ps != null ? ps.isFlipHorizontal() : false);
                            }
                        }
                        catch (RuntimeException runtimeException)
                        {
                            // dont know direction of patient, do nothing
                        }
                    }
                }
            }
        }
        return anEdge;
    }


    protected void reAdjustSlicePositionIndicatorLocationIfNeeded(ImageWindow theWindow)
    {
        if (!itsTakeSPILocationPreference)
        {
            return;
        }

        // The flag is cleared before the blob check. One preference read is granted per image set
        // change, and it is spent even when a blob supplies the location.
        itsTakeSPILocationPreference = false;

        // When the series window manager has a blob, the preference is not consulted.
        if (getOwner() != null && getOwner().getSeriesWindowManagerBlob() != null)
        {
            return;
        }

        int edge = getEdgeForSlicePositionIndicator(theWindow);

        // preference format: "x,y,side"
        final String locationString = 
            PreferenceManager.getInstance().
                getPreference("slicePosIndicatorLocation", "0.5,1.0,L");
 
        // Only a value with exactly three comma-separated parts is used. Anything else keeps the
        // current location. The default "0.5,1.0,L" gives x 0.5, y 1.0 and side L.
        final String[] pos = locationString.split(",");
        if (pos.length == 3)
        {
            try
            {
                // Both numbers are parsed before the field is written. An unparsable part
                // therefore leaves the previous location in place, and the exception is dropped.
                final double x = Double.valueOf(pos[0]);
                final double y = Double.valueOf(pos[1]);
                Point2D point = new Point2D.Double(x, y);
                itsSlicePositionIndicatorLocation = point;
                // mirror the location horizontally when the stored side does not match the edge
                if ( (edge == 3 && "R".equals(pos[2])) ||
                    (edge == 1 && "L".equals(pos[2])) )
                {
                    // With a stored "0.2,1.0,R" and edge 3, x becomes 1.0 - 0.2 = 0.8 and y stays
                    // 1.0. A side that matches the edge keeps x at 0.2.
                    itsSlicePositionIndicatorLocation = new Point2D.Double(1.0 - point.getX(),
                                                                           itsSlicePositionIndicatorLocation.getY());
                }
            }
            catch (Exception e)
            {
            }
        }
    }

	@Override
	public Study getStudy() {
		// Returns null when no image set is shown.
		return itsImageSet != null ? itsImageSet.getStudy() : null;
	}

    public String getSeriesModality()
    {
        if (itsImageSet != null)
        {
            Image firstImage = itsImageSet.getFirstImage();
            if (firstImage.getOwner() != null)
                return firstImage.getOwner().getModality();
        }
        return null;
    }

}
