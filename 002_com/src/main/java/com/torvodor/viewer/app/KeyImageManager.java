package com.torvodor.viewer.app;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.presentation.KOManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LoadExamUtils;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Handle key image creation and display.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet
{
    public interface KeyImageChangeListener
    {
        public void keyImageChanged(KeyImageChangeEvent theEvent);
    }

    public static enum SpineLabelSharingType { LINK_WITH_SOURCE_IPS, DELINK_FROM_SOURCE_IPS, DONT_INCLUDE }

    /**
     * KeyImageChangeEvent
     */
    public static class KeyImageChangeEvent
    {
        public enum EventType { ADD, REMOVE, UPDATE, MOVE }

        /**
         * No null checks are made here. The notifier creates events only with a non-null UID and
         * type.
         */
        public KeyImageChangeEvent(String theStudyInstanceUid, EventType theEventType)
        {
            studyInstanceUid = theStudyInstanceUid;
            eventType = theEventType;
        }

        /*
         * Instance state
         */
        private String studyInstanceUid;
        private EventType eventType;


        /*
         * Methods.
         */
        public EventType getEventType()
        {
            return eventType;
        }

        public String getStudyInstanceUid()
        {
            return studyInstanceUid;
        }
    }

    /*
     * Serial version id. 
     */
    private static final long serialVersionUID = -6609652355237564172L;

    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

    /** studyInstanceUid of temp study to contain prs for key images */
    public static final String KEY_IMAGE_MERGE_PACS_GENERATED_PR_SERIES =
            "@KeyImage@ MergePACS Generated PR Series";

    /** key image version keys to database study tags */
    private static final String KEY_IMAGE_2D_VERSION_NUMBER_TAG = "KeyImage2DVersionNumber";
    /** Key image sop class uid. */
    private static final String KEYOBJECT_SOPCLASSUID = "1.2.840.10008.5.1.4.1.1.88.59";
    /** Key image version keys to database study tags */
    public static final String KEY_IMAGE_SC_VERSION_NUMBER_TAG = "KeyImageSCVersionNumber";
    /** Custom ROI tag */
    public static final String KEY_IMAGE_ROI_TAG = "KeyImageROI";
    /** Separator for series description and image description of exported Datatype 3 image*/
    public static final String SERIESDESC_IMGDESC_SEPERATOR = "@";
    /** Servlet URL to delete series*/
    private static final String DELETE_STUDY_SERIES_SERVLET_URL = "servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet";
    /** String literals for image type of exported Datatype 3 image*/
    private static final String SC_KEY_IMAGE_TYPE_UNKNOWN = "UNKNOWN";
    private static final String SC_KEY_IMAGE_TYPE_3D = "3D";
    private static final String SC_KEY_IMAGE_TYPE_COLLAGE = "COLLAGE";
    private static final String DESC_IMAGE_LABEL = "Image";
    /** Unblock the Executor waiting on this to force the Runnable to run and exit */
    public static final String CONVERSION_COMPLETE = "--CONVERSIONCOMPLETE--";
    private static final Integer AUTOGEN_FLAG_NONE = 0;
    private static final Integer AUTOGEN_FLAG_GENERATED = 1;
    private static final Integer AUTOGEN_FLAG_DIRTY = 2;

    /** Key image version number. New key images will have this version number. */
    private static final String itsKeyImage2DVersionNumber = "0.3";
    private static final String itsKeyImageSCVersionNumber = "0.1";
    /**
     * This flag is static, so it is shared by every KeyImageManager in the process.
     */
    private static boolean itsKeyImageWarnedDisplayed = false;

    private ExecutorService itsKeyImageExportThreadPool;

    private MasterIDFetchUICallback itsMasterIDCallback;

    /**
     * This list is guarded by this object's monitor. Add and remove are synchronized, and the
     * notifier copies it under the same lock.
     */
    private final ArrayList<KeyImageChangeListener> itsKeyImageChangeListeners =  new ArrayList<KeyImageChangeListener>(20);

    private final StudyManager itsStudyManager;
    private boolean itsValidFor3d = false;

    private HashMap<String,ImageWindow> itsImageWindows = new HashMap<String,ImageWindow>(); // items in keyimage montage window
    private SeparateContainerWindow itsKeyImageContainer = null;
    private StudyWindow itsKeyImageParentStudyWindow = null;
    private boolean itsKeyImageChangedForStudy = false; // could do finer grained changes
    private boolean itsKeyImageToConvertForStudy = false;

    private final Map<String, String> itsKoSeriesUids = new HashMap<>();
    private final Map<String, String> itsPrSeriesUids = new HashMap<>();

    private int itsMaxSequenceID;
    private int itsMaxInstanceID;

    // Secondary Capture key image related vars
    private String itsSecondaryCaptureKeyImageSeriesInstanceUid = null;

    private boolean itsShowAddKeyImageDescriptionDlg = true;
    private String itsLastKeyImageDescription = null;
    private String itsLastKeyImageSeriesDescription = null;

    private final List<KeyImageSetElement> itsEntries = new ArrayList<>(12); // items to export as kos

    /*
     * Keep track of deleted KeyImage entries so their original images are properly
     * restyled when the previously annotated image is deleted.
     */
    private final ArrayList<KeyImageSetElement> itsEntriesToDelete = new ArrayList<>(12); // key images to delete
    private final HashMap<String,KeyImageSetElement> itsAnnotatedEntries = new HashMap<>(12); // items to export as kos

    private Study itsPrimaryStudy;
    private StudySynopsis itsStudySynopsis;

    /** Current key image objects.
     * These KO objects contain the list of key image objects in the system.
     * Key image objects are exported to the server when the user saves this exam
     * or when conversions are initiated.
     */
    private KOManager itsKOManager;
    private final Map<String, KOManager> itsKOManagers = new HashMap<>();

    /**
     * Indicates if all key image KO's are loaded for the current patient. The loading depends
     * on if the key image has already been used or not. We assume TRUE by default.
     */
    private boolean hasAllKOLoaded = true;

    private LayoutModel itsKeyImageLayout = null;
    private SecondaryCaptureKeyImageMonitorThread itsSecondaryCaptureKeyImageMonitor;

    /**
     * The listener is held in a field so that the same instance can later be removed from
     * whichever container it was added to.
     */
    private SeparateContainerWindow.SeparateContainerWindowReinitializedListener separateContainerWindowReinitializedListener = new SeparateContainerWindow.SeparateContainerWindowReinitializedListener() {
        @Override
        public void newSeparateContainerWindow(SeparateContainerWindow newSeparateContainerWindow) {
            KeyImageManager.this.newSeparateContainerWindow(newSeparateContainerWindow);
        }
    };


    /**
     * New KeyImageManager, attached to the given study.
     *
     * @param studyManager     the manager for the primary studies.
     * @param newPrimaryStudy  the study with which this object will be associated.
     * @param theStudySynopsis the synopsis for the study.
     */
    public KeyImageManager(StudyManager studyManager,
                           Study newPrimaryStudy,
                           StudySynopsis theStudySynopsis) {
        itsPrimaryStudy = newPrimaryStudy;
        itsStudySynopsis = theStudySynopsis;

        // The synopsis is built from the study only when none is given. If both are null it stays
        // null, and refreshWindowTitle then returns early.
        if (itsStudySynopsis == null && newPrimaryStudy != null) {
            itsStudySynopsis = LoadExamUtils.makeStudySynopsis(newPrimaryStudy);
        }

        itsStudyManager = studyManager;

        // A null study falls back to the primary study UID. Only non-file locators trigger the
        // remote key image load.
        boolean localStudy = itsStudyManager.getStudyLocator(newPrimaryStudy == null ? itsStudyManager.getPrimaryStudyUID() : newPrimaryStudy.getStudyInstanceUID()).isFileURL();
        boolean userCanViewKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.view.keyimages");
        boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();

        // Without the view privilege, or in jailed viewer mode, no key images or KOs are loaded at
        // all.
        if (userCanViewKeyImages && !aJailedImageViewerInUse) {
            if (!localStudy)
                loadRemoteKeyImages();

            loadDICOMKOs();
        }

        // A single worker thread runs export tasks one at a time in submission order. The fixed
        // name makes the thread easy to find in thread dumps.
        itsKeyImageExportThreadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable theRunnable) {
                Thread aThread = new Thread(theRunnable);
                aThread.setName("KeyImageGenerateThread");
                return aThread;
            }
        });
    }

    /**
     * Marks the study as changed locally and in the study manager. This needs itsStudySynopsis to
     * be non-null.
     */
    public void setKeyImageChanged() {
        itsKeyImageChangedForStudy = true;
        itsStudyManager.setConvertedAnnotationsNew(itsStudySynopsis.getStudyInstanceUid());
    }

    /**
     * Clears both the changed flag and the pending-conversion flag.
     */
    private void clearKeyImageChanged() {
        itsKeyImageChangedForStudy = false;
        itsKeyImageToConvertForStudy = false;
    }

    /**
     * The reinitialize listener moves from the old container to its replacement, so later resets
     * are still seen. This assumes a container is already set.
     */
    private void newSeparateContainerWindow(SeparateContainerWindow newSeparateContainerWindow) {
        itsKeyImageContainer.removeSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
        itsKeyImageContainer = newSeparateContainerWindow;
        itsKeyImageContainer.addSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
    }

    public StudyWindow getKeyImageStudyWindow() {
        return itsKeyImageContainer != null ? itsKeyImageContainer.getStudyWindow() : null;
    }

    /**
     * The previous container is detached and disposed first. The listener is not attached to the
     * new container here, and the parent study window stays null, so isVisible reports false.
     */
    public void setKeyImageContainer(SeparateContainerWindow theKeyImageContainer) {
        if (itsKeyImageContainer != null) {
            itsKeyImageContainer.removeSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
            itsKeyImageContainer.dispose(true);
            itsKeyImageParentStudyWindow = null;
            itsKeyImageContainer = null;
        }

        itsKeyImageContainer = theKeyImageContainer;
    }

    private void refreshWindowTitle(PatientIDPair masterID)
    {
        // Any missing piece makes this a no-op. This covers a master ID callback that arrives
        // before the container exists or after it is gone.
        if (itsStudySynopsis == null || itsStudyManager == null || itsKeyImageContainer == null) { return; }

        StringBuilder keyImageTitle = new StringBuilder();

        keyImageTitle.append("Key Image Viewport ");
        if (!itsStudySynopsis.getStudyInstanceUid().equals(itsStudyManager.getPrimaryStudyUID()))
            keyImageTitle.append("NON-PRIMARY Key Image Viewport");
        keyImageTitle.append(generateWindowTitle(masterID));

        itsKeyImageContainer.setTitle(keyImageTitle.toString());
    }

    /**
     * Key image mode only: createKeyImageContainer
     * This routine is called when the user enters key image montage mode.
     * The key image montage container needs to be created before the swing thread
     * processes events it receives to add images to this montage.
     * Otherwise, additional image view ports may be created.
     */
    public void createKeyImageContainer(StudyWindowManager theStudyWindowManager)
    {
        // The container is created only once; a second call only logs.
        if ( itsKeyImageContainer == null )
        {
            // The master ID may not be available yet. The callback rebuilds the title through
            // refreshWindowTitle when the fetch completes.
            PatientIDPair masterID = getMasterID(getStudy(), this::refreshWindowTitle);

            // create a study page and window to put images in
            String whichKeyImageRect = "keyImageMontageWindow";

            StringBuilder keyImageTitle = new StringBuilder();
            keyImageTitle.append("Key Image Viewport ");
            if (!itsStudySynopsis.getStudyInstanceUid().equals(itsStudyManager.getPrimaryStudyUID()))
            {
                whichKeyImageRect = "keyImageMontageNonPrimaryWindow";
                keyImageTitle.append("NON-PRIMARY Key Image Viewport");
            }

            keyImageTitle.append(generateWindowTitle(masterID));

            // When the new key image container is created, set up a listener
            // to get called when the window is reset.
            itsKeyImageParentStudyWindow = theStudyWindowManager.createEmptyFloatableStudyWindow(theStudyWindowManager.getPrimaryStudyWindow(), getStudy(), this);
            // The container opens at a fixed 1024x1024 size at the origin.
            itsKeyImageContainer = new SeparateContainerWindow(itsKeyImageParentStudyWindow, new Dimension(1024,1024), new Point(0,0), false, true, keyImageTitle.toString(), whichKeyImageRect, false);

            LayoutModel aDesiredLayoutModel = null;
            // Auto-layout defaults to on. When it is off, a null layout model is passed to the key
            // image window.
            if (PreferenceManager.getInstance().getPreferenceAsBoolean("autoLayoutKeyImageWindow", true))
            {
                // Since auto-layout preference is true, the desired layout
                // is the one returned from computeAutoLayout
                SeriesLayout seriesLayout = computeAutoLayout(getNumKeyImages());
                aDesiredLayoutModel = new LayoutModel(seriesLayout.getRows(), seriesLayout.getColumns());
            }
            // The first series window of the new study window is replaced with the key image
            // window. setVisible later relies on it being at index 0.
            itsKeyImageParentStudyWindow.getSeriesWindowManager().replaceComponent((Series2DWindow)itsKeyImageParentStudyWindow.getSeriesWindowManager().getWindows()[0], new SeriesKeyImageWindow(itsKeyImageParentStudyWindow.getSeriesWindowManager(), this, aDesiredLayoutModel));
            // The listener is attached only after the container is fully built.
            itsKeyImageContainer.addSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
        }
        else
            itsLogger.info("createKeyImageContainer: container already exists!");
    }//createKeyImageContainer()

    /**
     * generateWindowTitle
     *
     * This routine composes the window title for a key image montage window.  This is
     * in a separate method because it is also called when the master ID fetch completes.
     *
     * @param masterID a record representing the master IPID and master ID, or null.
     *
     * @return String of static patient information
     **/
    private String generateWindowTitle(PatientIDPair masterID)
    {
        StringBuilder aKeyImageTitle = new StringBuilder();
        String aGap = " | ";

        // Each field passes through blind-reader masking before it is shown. Empty results are
        // left out together with their separator.
        String aPatientName = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"PatientName"),1048592);
        if (!StringUtils.isNullOrEmpty(aPatientName))
            aKeyImageTitle.append(aPatientName);

        String aPatientBirthdate =BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"PatientBirthdate"),1048624);
        if (!StringUtils.isNullOrEmpty(aPatientBirthdate))
            aKeyImageTitle.append(aGap + aPatientBirthdate);

        String aPatientSex = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"PatientSex"),1048640);
        if (!StringUtils.isNullOrEmpty(aPatientSex))
            aKeyImageTitle.append(aGap + aPatientSex);

        // Local IPID and MRN are both shown only when the local ID display setting is on.
        if (MasterIDManager.getInstance().shouldDisplayLocalID())
        {
            String anIPID = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"IPID"),1048609);
            if (!StringUtils.isNullOrEmpty(anIPID))
                aKeyImageTitle.append(aGap + anIPID);
        }

        if (MasterIDManager.getInstance().shouldDisplayLocalID())
        {
            String anID = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"PatientMRN"),1048608);
            if (!StringUtils.isNullOrEmpty(anID))
                aKeyImageTitle.append(aGap + anID);
        }

        // Unlike the other fields, master IDs always add a separator, even when the ID is still
        // null. This keeps their place in the title until the fetch completes.
        if (MasterIDManager.getInstance().shouldDisplayMasterIPID())
        {
            if (masterID != null)
                aKeyImageTitle.append(aGap).append(masterID.getIpid());
            else
                aKeyImageTitle.append(aGap).append("");
        }

        if (MasterIDManager.getInstance().shouldDisplayMasterID())
        {
            if (masterID != null)
                aKeyImageTitle.append(aGap).append(masterID.getPid());
            else
                aKeyImageTitle.append(aGap).append("");
        }

        String aStudyDate = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"StudyDate"),524320);
        if (!StringUtils.isNullOrEmpty(aStudyDate))
            aKeyImageTitle.append(aGap + aStudyDate);

        String anAccessionNumber = BlindReaderUIUtilities.applyBlindReader(ClientDisplayUtils.getTextField(itsStudySynopsis,"AccessionNumber"),524368);
        if (!StringUtils.isNullOrEmpty(anAccessionNumber))
            aKeyImageTitle.append(aGap + anAccessionNumber);

        return aKeyImageTitle.toString();
    }

    /**
     * iskeyImageContainerCreated
     * do we have a keyimagecontainer
     */
    public boolean iskeyImageContainerCreated()
    {
        return (itsKeyImageContainer != null);
    }

    /**
     * isVisible
     * is the key image montage visible.
     */
    public boolean isVisible()
    {
        // Reports false when no key image window has been created.
        return (itsKeyImageParentStudyWindow != null)? itsKeyImageParentStudyWindow.isVisible(): false;
    }

    /**
     * Key image mode only. setVisible
     * This routine is called when the user switches into key image montage mode or
     * enters the key image viewer from outside of montage mode.
     * It brings up or hides different sets of windows.
     */
    public void setVisible(boolean theValue)
    {
        // Calling this before the container exists only logs.
        if (iskeyImageContainerCreated())
        {
            if (theValue) {
                if (PreferenceManager.getInstance().getPreferenceAsBoolean("autoLayoutKeyImageWindow", true))
                {
                    // The cast assumes window 0 is the SeriesKeyImageWindow installed by
                    // createKeyImageContainer.
                    ImageWindowManager anImageWindowManager = ((SeriesKeyImageWindow)itsKeyImageParentStudyWindow.getSeriesWindowManager().getWindows()[0]).getImageWindowManager();
                    SeriesLayout seriesLayout = computeAutoLayout(getNumKeyImages());
                    // only set the layout if it differs from the current one
                    LayoutModel aCurrentLayoutModel = anImageWindowManager.getLayoutModel();
                    // The layout is replaced only when the rows or columns differ, so reopening
                    // with the same image count keeps the existing layout.
                    if (aCurrentLayoutModel == null ||
                            (aCurrentLayoutModel.getRows() != seriesLayout.getRows() ||
                                    aCurrentLayoutModel.getCols() != seriesLayout.getColumns())) {
                        anImageWindowManager.setLayoutModel(new LayoutModel(seriesLayout.getRows(), seriesLayout.getColumns()));
                    }

                }
            }

            // The container and its parent study window are always shown or hidden together.
            itsKeyImageContainer.setVisible(theValue);
            itsKeyImageParentStudyWindow.setVisible(theValue);
        }
        else {
            itsLogger.info("setVisible: key image container does not exists!");
        }
    }//setVisible()

    /**
     * computeAutoLayout
     * This method decides the layout (rows, columns) for the given number of images.
     *
     * Layouts used: 1,1; 1,2; 1,3; 2,2; 2,3; 2,4; 3,4; 4,4; 5,5; 6,6.
     *
     * @param theSeriesCount - number of series to display
     *
     * @return SeriesLayout layout for the given number of series
     */
    private SeriesLayout computeAutoLayout(int theSeriesCount)
    {
        // The starting 6x6 value is always overwritten by the chain below. A count of 0 or less
        // falls into the "<= 6" branch and gives 2x3. For example, 5 images give 2x3 (6 cells), 10
        // give 3x4 (12), and 26 or more give 6x6 (36 cells), so more than 36 images do not fit on
        // one page.
        SeriesLayout initLayout = new SeriesLayout(6,6);

        // begin autolayout computation
        if (theSeriesCount == 1)
            initLayout = new SeriesLayout(1,1);
        else if (theSeriesCount == 2)
            initLayout = new SeriesLayout(1,2);
        else if (theSeriesCount == 3)
            initLayout = new SeriesLayout(1,3);
        else if (theSeriesCount == 4)
            initLayout = new SeriesLayout(2,2);
        else if (theSeriesCount <= 6)
            initLayout = new SeriesLayout(2,3);
        else if (theSeriesCount <= 8)
            initLayout = new SeriesLayout(2,4);
        else if (theSeriesCount <= 12)
            initLayout = new SeriesLayout(3,4);
        else if (theSeriesCount <= 16)
            initLayout = new SeriesLayout(4,4);
        else if (theSeriesCount <= 25)
            initLayout = new SeriesLayout(5,5);
        else
            initLayout = new SeriesLayout(6,6);
        // end autolayout computation

        return initLayout;
    }

    @Override
    public boolean isValidFor3d()
    {
        return itsValidFor3d;
    }

    @Override
    public void setValidFor3d(boolean theValue)
    {
        itsValidFor3d = theValue;
    }

    synchronized public void addKeyImageChangeListener(KeyImageChangeListener theListener)
    {
        // Adding a listener twice has no effect, so each listener gets one call per event.
        if (!itsKeyImageChangeListeners.contains(theListener))
            itsKeyImageChangeListeners.add(theListener);
    }

    synchronized public void removeKeyImageChangeListener(KeyImageChangeListener theListener)
    {
        // Removing an unknown listener is not an error. It logs a warning with a stack dump and
        // returns.
        if (!itsKeyImageChangeListeners.contains(theListener))
        {
            itsLogger.warn("removeKeyImageChangeListener: listener not found in list: " + theListener);
            Thread.dumpStack();
            return;
        }
        itsKeyImageChangeListeners.remove(theListener);
    }

    /**
     * Marks the key images as changed and notifies all listeners on the Swing thread.
     */
    private void notifyKeyImageChangeListeners(String theStudyInstanceUid, KeyImageChangeEvent.EventType theEventType)
    {
        // A null study UID or event type drops the event completely, and the changed flag is not
        // set either.
        if (theStudyInstanceUid != null && theEventType != null)
        {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    // The change flags are set before any listener runs, on the Swing thread, so
                    // listeners already see the study marked as changed. This needs
                    // itsStudySynopsis to be non-null.
                    KeyImageManager.this.setKeyImageChanged();
                    List<KeyImageChangeListener> aListenerList = null;
                    // The copy is taken under the same lock that add and remove use, and listeners
                    // are called outside it. This lets a listener add or remove listeners during
                    // dispatch without a ConcurrentModificationException, and without holding this
                    // object's monitor while calling out.
                    synchronized (KeyImageManager.this) {
                        aListenerList = new ArrayList<>(KeyImageManager.this.itsKeyImageChangeListeners);
                    }
                    KeyImageChangeEvent anEvent = new KeyImageChangeEvent(theStudyInstanceUid, theEventType);
                    for (KeyImageChangeListener aListener : aListenerList) {
                        try {
                            aListener.keyImageChanged(anEvent);
                        } catch (Throwable t) {
                            itsLogger.warn("notifyKeyImageChangeListeners: exception thrown!", t);
                        }
                    }
                }
            };
            // On the event thread the notification runs at once, so listeners see it before this
            // method returns. From any other thread it is queued and runs later.
            if (SwingUtilities.isEventDispatchThread())
                aRunnable.run();
            else
                SwingUtilities.invokeLater(aRunnable);
        }
    }

    @Override
    public ArrayList<SortResult> sort(ArrayList<SortKey> theSortKeys, StudyManager theStudyManager)
    {
        // Sorting is never supported; every call throws.
        throw new RuntimeException("KeyImageManager does not support sorting the ImageSet");
    }

}
