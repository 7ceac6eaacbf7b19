package com.torvodor.viewer.app;
import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.renderer.presentation.KeyImagePresentationState;
import com.torvodor.renderer.presentation.PresentationState.PresentationMode;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.renderer.viewer.KeyImageRenderer;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.KOSeries;
import com.torvodor.study.model.KeyObjectSelectionDocument;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.KeyImageSetServiceClient;
import com.torvodor.viewer.remote.client.RemoteKeyImageElement;
import com.torvodor.viewer.remote.client.RemoteKeyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.TorvodorEventServiceClient;
import com.torvodor.viewer.remote.client.ViewerEventInfo;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.KeyImageDescriptionDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.KeyImageDescriptionDataModel;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.util.ZoomPanUtilities.ZoomPanData;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.torvodor.viewer.xml.GenerateXML;
import com.torvodor.viewer.xml.ParseXML;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.pacs.services.StudyComments;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handle key image creation and display.
 * <p>
 * Manages the zero or more key images for a particular study.
 * <p>
 * Holds the key images of one study: itsEntries for the current set, itsEntriesToDelete for
 * entries whose server copies are removed on the next save, and the flags that decide whether
 * saveKeyImages writes anything.
 * <p>
 * Turns key image set elements into Key Object Selection and Presentation State DICOM instances
 * and keeps them on the elements for sending.
 * <p>
 * <b>Description:</b>
 * <p>
 * KeyImageManager image set is a collection of key image set elements.
 * <p>
 * Holds the key image elements of the loaded studies, guarded by this object's monitor.
 * <p>
 * This class is responsible for managing the user's set of key images: it ties
 * each key image to the correct image objects as well as to the PR and KO objects
 * if they exist.
 */
public class KeyImageManager extends ReferenceCounted implements ReadOnlyImageSet
{
  /**
   * Implement this interface if you register listeners with the key image manager to inform
   * them when the key images change.
   */
    public interface KeyImageChangeListener
    {
        public void keyImageChanged(KeyImageChangeEvent theEvent);
    }

    /**
     * Every call shown in this class uses DELINK_FROM_SOURCE_IPS when copying presentation states.
     */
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

	/** Logger */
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
    /**
     * Autogen flag values as stored on remote elements. A persisted DIRTY value is rewritten to
     * GENERATED when read, so only NONE and GENERATED reach addKeyImage from the server.
     */
    private static final Integer AUTOGEN_FLAG_NONE = 0;
	/**
	 * Indicates that this key object is auto-generated and unchanged.
	 */
    private static final Integer AUTOGEN_FLAG_GENERATED = 1;
	/**
	 * Indicates that this key object is auto-generated and changed.
	 */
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

    
    // StudyManager in which the key images manager is managing key image for.
    
    private final StudyManager itsStudyManager;
    private boolean itsValidFor3d = false;

    private HashMap<String,ImageWindow> itsImageWindows = new HashMap<String,ImageWindow>(); // items in keyimage montage window
    private SeparateContainerWindow itsKeyImageContainer = null;
    private StudyWindow itsKeyImageParentStudyWindow = null;
    private boolean itsKeyImageChangedForStudy = false; // could do finer grained changes
    private boolean itsKeyImageToConvertForStudy = false;

	/**
	 * Maps a Study Instance UID to the KO series UID chosen for that study.
	 */
    private final Map<String, String> itsKoSeriesUids = new HashMap<>();
	/**
	 * Maps a Study Instance UID to the PR series UID chosen for that study.
	 */
    private final Map<String, String> itsPrSeriesUids = new HashMap<>();

    /**
     * Highest sequence ID seen so far; element constructors raise it as existing key images load.
     */
    private int itsMaxSequenceID;
    /**
     * Highest instance number seen so far; raised the same way as itsMaxSequenceID.
     */
    private int itsMaxInstanceID;

    // Secondary Capture key image related vars
    private String itsSecondaryCaptureKeyImageSeriesInstanceUid = null;

    private boolean itsShowAddKeyImageDescriptionDlg = true;
	
	// Keep around the last key image description and series description used
    private String itsLastKeyImageDescription = null;
    private String itsLastKeyImageSeriesDescription = null;

	/**
	 * A reference to the elements composing the KeyImageManager.
	 */
    private final List<KeyImageSetElement> itsEntries = new ArrayList<>(12); // items to export as kos

    /*
     * Keep track of deleted KeyImage entries so their original images are properly
     * restyled when the previously annotated image is deleted.
     */
    private final ArrayList<KeyImageSetElement> itsEntriesToDelete = new ArrayList<>(12); // key images to delete
    /**
     * The cached entries needed to reference the annotated images.
     */
    private final HashMap<String,KeyImageSetElement> itsAnnotatedEntries = new HashMap<>(12); // items to export as kos

    private Study itsPrimaryStudy;
    
    /** 
     * Access to a study synopsis with non-image metadata about the current patient and study.
     */
    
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
    /**
     * Monitor thread for secondary capture key images, started with the first one added.
     */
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

  
  /**
   * {@inheritDoc}
   */
  @Override
  public ReadOnlyImageSet sort(Comparator<Series> theSeriesComparator, Comparator<Image> theImageComparator) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Image getFirstImage() {
    if (itsEntries == null) {
      return null;
    }
    return itsEntries.isEmpty() ? null : itsEntries.get(0).getImage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isBTOImageSet() {
    if (itsEntries.isEmpty()) {
      return false;
    }
    try {
      List<Image> anImageList = getImageList();
      if (!anImageList.isEmpty()) {
      for (Image anImage : anImageList) {
        if (anImage != null && anImage.isBTOImage()) {
        return true;
        }
      }
      return false;
      }
      else {
        return false;
      }
    }
    catch (Exception theException) {
      itsLogger.warn("Failed to loop through the image set", theException);
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isBTOMultiframeSet() {
    if (itsEntries.isEmpty()) {
      return false;
    }
    try {
      List<Image> anImageList = getImageList();
      if (!anImageList.isEmpty()) {
      for (Image anImage : anImageList) {
        // Only a BTO image with more than one frame counts, so single-frame BTO images give false
        // here.
        if (anImage != null && anImage.isBTOImage() && anImage.getNumberOfFrames() > 1) {
        return true;
        }
      }
      return false;
      }
      else {
        return false;
      }
    }
    catch (Exception theException) {
      itsLogger.warn("Failed to loop through the image set", theException);
      return false;
    }   
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isImageIndexReversed() {
    return ImageSetUtils.isImageSetIndexReversed(this);
  }

  private void loadDICOMKOs() {
    String aPrimaryStudyInstanceUid = getPrimaryStudyInstanceUid();
    itsKOManager = itsStudyManager.getKOManager(aPrimaryStudyInstanceUid);
    // This reference is held until dispose() frees every manager in itsKOManagers. The map entry
    // below is what makes that release happen.
    itsKOManager.grabInstance();
    itsKOManagers.put(aPrimaryStudyInstanceUid, itsKOManager);

    String aLayoutInfo = itsKOManager.getLayoutInfo();

    if (StringUtils.isNullOrEmpty(aLayoutInfo)) {
      setKeyImageLayout(null);
    } else {
      try {
        // The layout is stored as columns and rows joined by "x", so "2x3" gives LayoutModel(2,
        // 3). A value without an "x" or with non-numeric parts throws, is logged below, and leaves
        // the previous layout in place.
        String[] aSplit = aLayoutInfo.split("x");
        setKeyImageLayout(new LayoutModel(Integer.parseInt(aSplit[0]), Integer.parseInt(aSplit[1])));
      } catch (Exception theException) {
        itsLogger.error("Failed to create the layout based on the private tag " + aLayoutInfo, theException);
      }
    }


    List<KeyImagePresentationState> aKeyImagePSList = itsKOManager.getKeyImagePresentations();
    for (KeyImagePresentationState aKeyImagePresentationState : aKeyImagePSList) {
      if (!loadDICOMKeyImages(aKeyImagePresentationState))
      {
        // This flag is only ever set to false here, so one failed state marks the whole study as
        // incompletely loaded.
        hasAllKOLoaded = false;
        itsLogger.warn("Failed to load one or more key images.");
      }
    }
    // A single error is logged for the study if images are missing or any key image state failed
    // to load, rather than one error per failure.
    if(itsKOManager.hasKOMissingRelatedImages() || !hasAllKOLoaded)
    {
    	 String aAccessionNumber = itsStudySynopsis.getAccessionNumber();
         String aPatientId = itsStudySynopsis.getPatientId();
         String aPtIdIssuer = itsStudySynopsis.getPtIdIssuer();

    	 itsLogger.error(String.format("Failed to load some key images of the study (Patient ID :%s," + 
    			 "Patient ID issuer %s , Accession Number:%s  )<br>"+
    			 "due to missing presentationstate or missing image</html>", aPatientId, aPtIdIssuer,aAccessionNumber));
    }
    // The sequence ID is advanced only after all key image states have been turned into entries.
    incrementMaxSequenceID();
  }

  private String getPrimaryStudyInstanceUid() {
    return itsPrimaryStudy == null ? itsStudyManager.getPrimaryStudyUID() : itsPrimaryStudy.getStudyInstanceUID();
  }

  private boolean loadDICOMKeyImages(KeyImagePresentationState theKeyImagePresentationState) {
    boolean allSucceeded=true;
    
    DICOMInstance aPrInstance = theKeyImagePresentationState.getPRInstance();
    int[] aFrameNumbers = theKeyImagePresentationState.getFrameNumbers();
    String anImageFrameIPSSopInstanceUId = "";

    // When the key image state lists no frames, the first frame is used, so every state yields at
    // least one entry.
    if (aFrameNumbers == null || aFrameNumbers.length < 1) {
      aFrameNumbers = new int[] { 1 };
    }

    PresentationState.PresentationStateRestoreOptions aPSRestoreOptions =
      PresentationState.PresentationStateRestoreOptions.getPresentationStateRestoreOptions(
        true, true, true, true);

    for (int aFrameNumber : aFrameNumbers) {
      try {          
        // a non-empty private SC type marks a secondary capture key image
        DICOMDataObjectProxy aDdo = theKeyImagePresentationState.getDICOMKOInstance().getDICOMObject();
        String aScType = aDdo.getPrivateString("TORVODOR0", 115);

        boolean aScKeyImage = !StringUtils.isNullOrEmpty(aScType);

        // Frame numbers are one-based, while the element takes a zero-based index, so frame 1
        // becomes index 0.
        KeyImageFrameCollectionElementImpl aKeyImage = new KeyImageFrameCollectionElementImpl(aScKeyImage, aFrameNumber - 1, theKeyImagePresentationState, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        // The entry is added before the presentation state is applied. If the update below fails,
        // the entry stays in the set but this method still returns false.
        itsEntries.add(aKeyImage);

        if (aPrInstance != null) {
          ImageFrameIPS anImageFrameIPS = aKeyImage.getPresentationState().getParent();
          anImageFrameIPSSopInstanceUId = anImageFrameIPS.getSopInstanceUid();
          PresentationStateIOD.updateImageFrameIPS(aPrInstance.getDICOMObject(), anImageFrameIPS.getParent().getParent(), anImageFrameIPS.getParent().getSeriesInstanceUid(), anImageFrameIPS.getSopInstanceUid(), anImageFrameIPS.getFrameNumber(), aPSRestoreOptions);
          anImageFrameIPS.getPresentationState().setValidPSObject(true);
        }
      }
      catch (RendererException|RendererFatalException rendererExp)
      {
    	// The logged SOP instance UID is the one from the latest frame that reached the update. It
    	// may be the initial value, or one left over from an earlier frame.
    	itsLogger.error("Failed to load annotation for SOP: " +anImageFrameIPSSopInstanceUId + " " +rendererExp.getMessage(),rendererExp);
    	if(allSucceeded)
    		allSucceeded=false;
      }
      catch (Exception theException) {
        itsLogger.error("Error creating the key image element.", theException);
        if(allSucceeded)
      		allSucceeded=false;
      }
    }
    return allSucceeded;
  }

  /**
   * Sets the layout for this manager.
   * @param layoutModel The layout to set on this manager.
   */
  public void setKeyImageLayout(final LayoutModel layoutModel) {
    itsKeyImageLayout = layoutModel;
  }

  /**
   * Gets the layout for this manager.
   * @return The current layout for this manager.
   */
  public LayoutModel getKeyImageLayout() {
    return itsKeyImageLayout;
  }

  /**
   * Disposes of the manager.
   */
  public synchronized void dispose() {
    /*
     * First save the key image set, then dispose of the key images.
     */
    forceSaveOfKeyImageMontage();
    // clear() empties the entries, so the save above must come first or there would be nothing to
    // save.
    clear();
    if (itsKeyImageContainer != null) {
      // The reinitialization listener is removed before the container is disposed, so disposing
      // cannot call back into this manager.
      itsKeyImageContainer.removeSeparateContainerWindowReinitialized(separateContainerWindowReinitializedListener);
      itsKeyImageContainer.dispose(true);
      itsKeyImageParentStudyWindow = null;
      itsKeyImageContainer = null;
    }    
    if (itsSecondaryCaptureKeyImageMonitor != null) {
      itsSecondaryCaptureKeyImageMonitor.dispose();
      itsSecondaryCaptureKeyImageMonitor = null;
    }
    /*
     * Last, but not least, the export executor service needs to
     * be stopped too.
     */
    if (itsKeyImageExportThreadPool != null && !itsKeyImageExportThreadPool.isShutdown()) {
      // shutdown() rejects new export tasks but does not wait for queued or running ones to
      // finish.
      itsKeyImageExportThreadPool.shutdown();
    }
    /*
     * Free the KO manager instances.
     */
    for (KOManager koManager : itsKOManagers.values()) {
      if (koManager != null) {
        koManager.freeInstance();
      }
    }
    itsKOManagers.clear();
    // itsKOManager is one of the map values just freed, so it is dropped here rather than freed a
    // second time.
    itsKOManager = null;
  }

  /**
   * Returns how many key images have been added to this manager
   * @return how many key images have been added to this manager
   */
  public synchronized int getNumKeyImages() {
    // Counts entries, which are per frame, so a multi-frame key image state adds one per listed
    // frame.
    return size();
  }

  public void resetV5KeyImageConversionFlag(final String theStudyUID) {
    // display warning
    LookAndFeelManager.setSynthLookAndFeel();
    // The confirm dialog is modal. The look and feel is switched only for its duration and
    // restored once it returns.
    int n = JOptionPane.showConfirmDialog(null,
      "Do you want to delete all current key images and convert V5.5 key images into V6?",
      "WARNING:  Delete All Key Images",
      JOptionPane.YES_NO_OPTION);
    LookAndFeelManager.resetSystemLookAndFeel();

    if (n == JOptionPane.YES_OPTION) {

      // Nothing is cleared when no service client exists for the study.
      KeyImageSetServiceClient aKeyImageClient = getKeyImageSetServiceClient(theStudyUID);
      if (null == aKeyImageClient) {
        if (itsLogger.isDebugEnabled()) {
          itsLogger.debug("resetV5KeyImageConversionFlag: IMAGE SET CLIENT NULL");
        }
        return;
      } else {
        // The current set is cleared before reloading, so on YES all current key images are
        // replaced by those on the server, then exported as JPEGs to the fixed directory.
        clear();
        loadKeyImagesFromServer();
        generateKeyImageJPEGs("c:/keyimages");
      }
    }
  }

  /**
   * Checks whether the key image set of the study may be changed, and warns
   * the user when it may not.
   * @param theStudyUID The UID of the study to check
   * @return Whether changes to the key image set of the study are allowed
   */
  public boolean isKeyImageSetChangable(final String theStudyUID) {
    boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();
    boolean userCanSaveKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    
    final String suid = theStudyUID;

    // The checks run in a fixed order: privilege or jailed mode, V5 content, FINAL, READ, then
    // lock. The first failing check queues its dialog and returns false.
    if (!userCanSaveKeyImages || aJailedImageViewerInUse) {
      itsLogger.warn("execute: attempt to change key images without user permission");

      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          // This warning appears only when the preference allows it, and only once per study. The
          // FINAL and READ warnings below appear on every attempt.
          if (PreferenceManager.getInstance().getPreferenceAsBoolean("warnAnnotationsCannotBeSaved", true) &&
            !itsStudyManager.hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid)) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(null, "User privileges disallow changes to the key image set.", //$NON-NLS-1$
              "Warning", //$NON-NLS-1$
              JOptionPane.WARNING_MESSAGE);
            LookAndFeelManager.resetSystemLookAndFeel();
            itsStudyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid);
          }
        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    if (itsStudyManager.containsV5Annotations(theStudyUID) || itsStudyManager.containsV5KeyImages(theStudyUID)) {
      itsLogger.warn("execute: attempt to change key images for a study that contains V55 annotations or key images... not allows");

      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          if (PreferenceManager.getInstance().getPreferenceAsBoolean("warnAnnotationsCannotBeSaved", true) &&
            !itsStudyManager.hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid)) {
            JOptionPane.showMessageDialog(null,
              "The study contains annotations or key images created by an earlier software version (e.g. V5.5). Changes to key images will not be saved.",
              "Warning",
              JOptionPane.WARNING_MESSAGE);
            itsStudyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(suid);
          }
          LookAndFeelManager.resetSystemLookAndFeel();
        }
      };

      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    boolean studyFinal = itsStudyManager.isStudyFinal(theStudyUID);
    boolean keyImageSaveAfterFinal = PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyfinal");
    
    if (studyFinal && !keyImageSaveAfterFinal) {
      itsLogger.warn("execute: attempt to create key image on study in FINAL state");
      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          JOptionPane.showMessageDialog(null,
            "The study status is FINAL. Changes to the key image set are not allowed.",
            "Warning",
            JOptionPane.WARNING_MESSAGE);
          LookAndFeelManager.resetSystemLookAndFeel();

        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }

    boolean studyRead = itsStudyManager.isStudyRead(theStudyUID);
    boolean keyImageSaveAfterRead = PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyread");

    if (studyRead && !keyImageSaveAfterRead) {
      itsLogger.warn("execute: attempt to create key image on study in READ state");
      final Runnable aRunnable = new Runnable() {
        @Override
        public void run() {
          LookAndFeelManager.setSynthLookAndFeel();
          JOptionPane.showMessageDialog(null,
            "The study status is READ. Changes to the key image set are not allowed.",
            "Warning",
            JOptionPane.WARNING_MESSAGE);
          LookAndFeelManager.resetSystemLookAndFeel();
        }
      };
      SwingInvoker.runInEventDispatcher(aRunnable, false);
      return false;
    }
    /*
     * Check if the study is locked by another user.
     */
    boolean isAllowKeyImageWhenStudyStatusInUse = PreferenceManager.getInstance()
        .getPreferenceAsBoolean("allowSaveOrDeleteKeyImageWhenStudyIsLocked", true);
    String aLockedUser = itsStudyManager.getStudySynopsis(theStudyUID).getLockedUser();
    String aCurrentUser = itsStudyManager.getStudyLocator(theStudyUID).getUsername();
    // A null locked user means the study is not locked, and a lock held by the current user does
    // not block changes. The preference defaults to true, so a lock by another user blocks changes
    // only when it is turned off.
    if(aLockedUser != null && (!aCurrentUser.equals(aLockedUser))) {
      if (!isAllowKeyImageWhenStudyStatusInUse){
        itsLogger.warn("execute: attempt to access key image on study in In Use state");
        final Runnable aRunnable = new Runnable() {
          @Override
          public void run() {
            JOptionPane.showMessageDialog(null,
              "The study is locked by Other User. Changes to the key image set are not allowed.",
              "Warning",
              JOptionPane.WARNING_MESSAGE);
          }
        };
        SwingInvoker.runInEventDispatcher(aRunnable, false);
        return false;
      }
    }
    
    
    return true;
  }

  /**
   * In the case that the "addAnnotatedImagesAsKeyImages" preference is true, this method
   * finds the key image manager of the image's study and passes the image
   * on to it to be added as an annotated key image.
   * @param imageWindow current imageWindow we are wanting to mark as a key image
   */
  public void addKeyImageCandidate(final ImageWindow imageWindow) {
    /*
     * Check the preference that determines whether the current image should be added.
     */
    if (PreferenceManager.getInstance().getPreferenceAsBoolean("addAnnotatedImagesAsKeyImages", false)) { //$NON-NLS-1$
      String aStudyInstanceUID = imageWindow.getSeriesWindow().getImageSet().getStudy().getStudyInstanceUID();
      KeyImageManager keyImageManager = imageWindow.getStudyManager().getKeyImageManager(aStudyInstanceUID);
      // Studies opened from a file URL never get key images, and neither do studies without a key
      // image manager.
      if (keyImageManager == null || (aStudyInstanceUID != null && keyImageManager.itsStudyManager != null && keyImageManager.itsStudyManager.getStudyLocator(aStudyInstanceUID).isFileURL())) {
        //local file based studies do not allow key images
        return;
      } else {
        if (!keyImageManager.isKeyImageSetChangable(aStudyInstanceUID)) {
          itsLogger.warn("execute: attempt to create key image when it is not permitted");
          return;
        }
      }
      keyImageManager.addAnnotatedKeyImageCandidate(imageWindow);
    }
  }

  /**
   * Attempts to add the image and its annotation set as a key image to the
   * key image manager.  Images that do not belong to the primary study
   * are skipped.
   * @param imageWindow current {@link ImageWindow}
   */
  private void addAnnotatedKeyImageCandidate(final ImageWindow imageWindow) {
    if (itsLogger.isDebugEnabled()) {
      itsLogger.debug("addKeyImageCandidate: adding current image as possible key image");
    }
    final PresentationState aPSObject = imageWindow.getPresentationState();
    if (aPSObject != null) {
      /*
       * If we can't actually hydrate a pan, hopefully this will
       * prevent NPE issues when dehydrating.
       */
      ZoomPan aZoomPan = aPSObject.getZoomPan();
      // The pan is only set to (0, 0) when the zoom/pan was never initialized and has no pan
      // point.
      if (!aZoomPan.isInitialized() && aZoomPan.getPanXY() == null) {
        itsLogger.warn("Initializing the pan values");
        aZoomPan.setPan(0,0);
      }
      // This compares object identity, so the image's owning study must be the very primary Study
      // instance, not merely an equal one.
      boolean isPrimaryStudyImage = imageWindow.getStudyManager().getPrimaryStudy() == imageWindow.getImageModel().getOwner().getOwner();
      if (!isPrimaryStudyImage){
    	  itsLogger.info("addAnnotatedKeyImage - skipping attempt to add NONE primary study annotated image");
    	  // The flag is static, so this notice is shown once per process for all managers, not
    	  // once per study.
    	  if (!itsKeyImageWarnedDisplayed){
    		  SynthDialog.showMessageDialogInEventThread("Comparison study annotated images are not automatically marked as key images.",
    			        "Key Image Notification",
    			        JOptionPane.INFORMATION_MESSAGE,true);
    		  itsKeyImageWarnedDisplayed = true;
    	  }
          return;    	  
      }
      addAnnotatedKeyImage(imageWindow,
                           imageWindow.getImageModel(),
                           imageWindow.getOwner().getOwner().getImageSet(),
                           aPSObject,
                           imageWindow.getImageFrameNumber(),
                           imageWindow.getBounds());
    }
    else {
      itsLogger.warn("Invalid Presentation object. Failed to add key image candidate");
    }
  }

  private synchronized PatientIDPair getMasterID(final Study study,
                                                final MasterIDFetchUICallback.MasterIDFetchUIAction action) {
    /*
     * Cancel any pending master ID fetch before starting a new one.
     */
    if (itsMasterIDCallback != null) {
      itsMasterIDCallback.cancel();
    }
    // Only one master ID fetch is tracked at a time. A newer request cancels the older callback,
    // and synchronization keeps two callers from overwriting each other's callback.
    itsMasterIDCallback = new MasterIDFetchUICallback(action);
    return MasterIDManager.getMasterID(study, itsMasterIDCallback);
  }

   
    /**
     * Auto-generates key images from annotations, but only when the
     * "addAnnotatedImagesAsKeyImages" preference is on (default off). Entries are tracked per
     * image frame, so a second call for the same SOP instance and frame updates or removes the
     * earlier entry instead of adding another.
     */
    private synchronized void addAnnotatedKeyImage(ImageWindow imageWindow, Image theImage,
    								  ReadOnlyImageSet imageSet, 
    								  PresentationState thePSObject, 
    								  int theImageFrame,
    								  Rectangle theParentViewportSizes)
    {
        Annotation[] annotationsForKeyImage = thePSObject.getAnnotations(false);
        KeyImageSetElement aKeyImageElementChanged = null;
        
        // Add to in-memory key image list if needed - otherwise just update the PS
        if( PreferenceManager.getInstance().getPreferenceAsBoolean("addAnnotatedImagesAsKeyImages", false)) 
        {
            String hashKey = ImageFrameIPS.toImageFrameIpsKey(theImage.getSOPInstanceUID(), theImageFrame);
            if( !itsAnnotatedEntries.containsKey(hashKey) )
            {
                // nothing exists for the key hash
                if( itsLogger.isDebugEnabled() )
                	itsLogger.debug("addAnnotatedKeyImage - auto-gen adding key image: " + hashKey);

                // only add if there is one or more annotation
                if( annotationsForKeyImage == null || annotationsForKeyImage.length <= 0 )
                {
                    itsLogger.warn("addAnnotatedKeyImage - auto-gen no annotations for key image: " + hashKey);
                    return;
                }

                String aNewDescription = generateDescription( theImage, imageSet, theImageFrame );
                
                if( itsLogger.isDebugEnabled() )
                    itsLogger.debug("addAnnotatedKeyImage: " + hashKey);
                
                boolean aScKeyImage = StudyManager.isSecondaryCaptureKeyImageDescription(aNewDescription);
                aKeyImageElementChanged = new KeyImageFrameCollectionElementImpl(aScKeyImage, theImage, theImageFrame, theParentViewportSizes, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_DIRTY, aNewDescription, null, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
                aKeyImageElementChanged.setSequenceID(incrementMaxSequenceID());
                ((KeyImageFrameCollectionElementImpl)aKeyImageElementChanged).setInstanceNumber(incrementMaxInstanceID());
                // Registered before the annotations are copied, so any later call for this image
                // frame takes the update/remove branch.
                itsAnnotatedEntries.put(hashKey, aKeyImageElementChanged);
                
                PresentationState presentationState = aKeyImageElementChanged.getPresentationState();
                // Propagate the annotations to the keyImage vector
                thePSObject.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, imageWindow);

        		// Adjust font sizes given the screen resolution
    			DICOMOverlay aOverlay = new DICOMOverlay(imageWindow);
    			boolean aLoadAnnotations = aOverlay.loadAnnotations(true, imageWindow.getImageModel().getOwner().getModality() );
    			aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );

    			// Only reset the SimpleDICOMOverlay if annotations were loaded
    			if( aLoadAnnotations)
	    			presentationState.setDICOMOverlay(new SimpleDICOMOverlay(aOverlay));	    	        

    			presentationState.clearIWOverlayIcons();

    			itsEntries.add(aKeyImageElementChanged);
    	        // auto layout by default
    	        if( isVisible() && 
    	        	PreferenceManager.getInstance().getPreferenceAsBoolean("autoLayoutKeyImageWindow", true))
    	        {
    	            notifyKeyImageChangeListeners( aKeyImageElementChanged.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
    	            
    	            // compute new layout
    	            SeriesLayout seriesLayout = computeAutoLayout(getNumKeyImages());
    	            
    	            // repopulate the window after adding the KI
    	            // tell the image manager to set the layout
    	            ( (SeriesKeyImageWindow) itsKeyImageParentStudyWindow.getSeriesWindowManager().getWindows()[0] )
    	                    .getImageWindowManager().setLayoutModel( 
    	                            new LayoutModel(seriesLayout.getRows(), seriesLayout.getColumns()) );
    	        	addImageWindow(imageWindow);
    	            // This early return skips the UPDATE event below, so listeners see only ADD
    	            // here. When the window isn't visible or auto layout is off, a new entry falls
    	            // through and reports UPDATE instead.
    	            return;
    	        }
            }
            else
            {
                KeyImageSetElement anExistingElement = itsAnnotatedEntries.get(hashKey);
                aKeyImageElementChanged = anExistingElement;
                
                // already exists in list - update annotations, or remove key image
                if( thePSObject.getKORemovalAnnotationCount() == 0)
                {
                    if( itsLogger.isDebugEnabled() )
                    	itsLogger.debug("addAnnotatedKeyImage - auto-gen no annotations, removing existing key image: " + hashKey);
                    
                	// only remove existing key image if there are no annotations
                    int anIndexInEntries = getKeyImageIndex(anExistingElement.getUuid());
                    // The element may already be gone from itsEntries; the tracking entry is
                    // dropped either way so the frame can be auto-added again.
                    if( anIndexInEntries >= 0 )
                        removeKeyImage(anIndexInEntries);
                    
                    // met a auto generated one, remove from tracking list because the annotations have been removed
                    itsAnnotatedEntries.remove(hashKey);
                }
                else
                {
	                if( itsLogger.isDebugEnabled() )
	                    itsLogger.debug("addAnnotatedKeyImage - auto-gen updating annotations for existing key image: " + hashKey);

	                // update annotations of an existing KI
	                PresentationState presentationState = anExistingElement.getPresentationState();
	                thePSObject.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, imageWindow);
	                
	                // Adjust font sizes given the image window width
	                DICOMOverlay aOverlay = new DICOMOverlay(imageWindow);
	                boolean aLoadAnnotations = aOverlay.loadAnnotations(true, imageWindow.getImageModel().getOwner().getModality());
	                // Fonts here are sized by the image window width, whereas a new entry is sized
	                // by the screen height.
	                aOverlay.adjustOverlayFontViewport(imageWindow.getWidth());
	
	                // Only reset the SimpleDICOMOverlay if there were annotations
	                if( aLoadAnnotations )
	                    presentationState.setDICOMOverlay(new SimpleDICOMOverlay(aOverlay));
	                
	                presentationState.clearIWOverlayIcons();
	                anExistingElement.markDirty();
	                anExistingElement.setModified(true);
                }
            }
            
            // only send changed events for modified Key Images
            notifyKeyImageChangeListeners( aKeyImageElementChanged.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.UPDATE );
            
            addImageWindow(imageWindow);
        }
    }

    /**
     * Registers a key image loaded from storage so later annotation edits on that frame update it
     * instead of creating a duplicate. Any entry already under the same key is replaced.
     */
    private synchronized void loadAnnotatedKeyImage(KeyImageFrameCollectionElementImpl theLoadedKeyImageCollectionElement, 
									   String theSOPInstanceUID, 
			   						   int theImageFrame)
    {
        String hashKey = ImageFrameIPS.toImageFrameIpsKey(theSOPInstanceUID, theImageFrame);
        itsAnnotatedEntries.put(hashKey, theLoadedKeyImageCollectionElement);
    }

    public synchronized void forceSaveOfKeyImageMontage()
    {
        saveKeyImages();
    }

    public synchronized void addKeyImage(ImageWindow theWindow, PresentationState thePresentationState, Rectangle theParentViewportSizes) 
    {
        ReadOnlyImageSet imageSet = theWindow.getOwner().getOwner().getImageSet();
        Image image = theWindow.getImageModel();
        int frameNumber = theWindow.getImageFrameNumber();
        String description = "@KeyImage@ MergePACS Generated Key Object Series";
        // A fixed description is passed, so generateDescription is not used. The secondary capture
        // check runs on this fixed string.
        KeyImageFrameCollectionElementImpl keyImageSetElement = addKeyImage( imageSet, image, frameNumber, theParentViewportSizes, null, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_NONE, null, description);
        
        PresentationState presentationState = keyImageSetElement.getPresentationState();
        if (thePresentationState != null ) 
        {
        	thePresentationState.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theWindow);
        	// Synchronized intelligent zoom becomes plain intelligent mode for the key image
        	if( presentationState.getPresentationMode() == PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM)
        	{
        	    presentationState.setPresentationMode(PresentationState.PresentationMode.INTELLIGENT);
        	}
        }
        
		// Adjust font sizes given the screen resolution
		DICOMOverlay aOverlay = new DICOMOverlay(theWindow);
		// The overlay is built after copyTo. It replaces the copied overlay only when non-null.
		// Overlay icons are cleared after that.
		SimpleDICOMOverlay aSimpleDICOMOverlay = aOverlay.getSimpleDCICOMOverlays(true, theWindow.getImageModel().getOwner().getModality(), null );
		aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );
		if( aSimpleDICOMOverlay != null )
			presentationState.setDICOMOverlay( aSimpleDICOMOverlay );		
		// After populating the SimpleDICOM in the presentation state
		presentationState.clearIWOverlayIcons();
		notifyKeyImageChangeListeners( keyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
		
		// Log event for key image set for reporting
		logKeyImageSetEvent(theWindow.getImageModel().getSOPInstanceUID());
        addImageWindow(theWindow);
    }

    /**
     * A null or empty description falls back to a generated one. Sequence and instance numbers
     * come from counters incremented on every add.
     */
    private synchronized KeyImageFrameCollectionElementImpl addKeyImage(ReadOnlyImageSet imageSet, Image image, int frameNumber, Rectangle parentViewportSize, Integer databaseId, Integer databaseSequence, String uuid, Integer autogenFlag, String description, String theSeriesDescription)
    {
        String newDescription = StringUtils.isNullOrEmpty(description) ? generateDescription(image, imageSet, frameNumber) : description;

        boolean scKeyImage = StudyManager.isSecondaryCaptureKeyImageDescription(newDescription);
        KeyImageFrameCollectionElementImpl keyImageSetElement = new KeyImageFrameCollectionElementImpl(scKeyImage, image, frameNumber, parentViewportSize, databaseId, uuid, autogenFlag, newDescription, theSeriesDescription, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        keyImageSetElement.setSequenceID(incrementMaxSequenceID());
        keyImageSetElement.setInstanceNumber(incrementMaxInstanceID());
        itsEntries.add(keyImageSetElement);
        return keyImageSetElement;
    }

    /**
     * Returns false and adds nothing when the dialog is cancelled. The dialog is always shown on
     * the first call because the flag starts true. Once the user turns it off, the last
     * descriptions entered are reused silently.
     */
    public synchronized boolean addKeyImageWithDescription( ImageWindow theWindow, PresentationState thePresentationState, Rectangle theParentViewportSizes )
    {
        Series series = theWindow.getImageModel().getOwner();
        ImageViewerContainer aViewFrame = theWindow.getImageViewerContainer();

		String aSeriesDescription = series.getSeriesDescription();
		String anImageDescription = null;
		if( !itsShowAddKeyImageDescriptionDlg )
		{
			aSeriesDescription = itsLastKeyImageSeriesDescription;
			anImageDescription = itsLastKeyImageDescription;
		}

		if( itsShowAddKeyImageDescriptionDlg )
		{
			KeyImageDescriptionDataModel aNewDescription = KeyImageDescriptionDialog.showKeyImageDescDialog(aViewFrame.getCurrentFrame(), anImageDescription, aSeriesDescription, true );
			if( aNewDescription == null )
				return false;
		
			aSeriesDescription = aNewDescription.getSeriesDescription();
			anImageDescription = aNewDescription.getImageDescription();
			
			itsLastKeyImageSeriesDescription = aSeriesDescription;
			itsLastKeyImageDescription = anImageDescription;
			itsShowAddKeyImageDescriptionDlg = aNewDescription.getCurrentDlgDisplayOption();
		}

        // Unlike addKeyImage, the secondary capture flag is always false here, and a synchronized
        // intelligent zoom mode is copied as is.
        KeyImageFrameCollectionElementImpl aNewElement = new KeyImageFrameCollectionElementImpl(false, theWindow.getImageModel(), theWindow.getImageFrameNumber(), theParentViewportSizes, null, MUIDFactoryProxy.getUID(), AUTOGEN_FLAG_NONE, anImageDescription, aSeriesDescription, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        aNewElement.setSequenceID(incrementMaxSequenceID());
        aNewElement.setInstanceNumber(incrementMaxInstanceID());
        itsEntries.add(aNewElement);

        PresentationState presentationState = aNewElement.getPresentationState();
        if (thePresentationState != null )
        {
            thePresentationState.copyTo(presentationState, true, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theWindow);
        }
        
		// Adjust font sizes given the screen resolution
		DICOMOverlay aOverlay = new DICOMOverlay(theWindow);
		SimpleDICOMOverlay aSimpleDICOMOverlay = aOverlay.getSimpleDCICOMOverlays(true, theWindow.getImageModel().getOwner().getModality(), null );
		aOverlay.adjustOverlayFontViewport( Toolkit.getDefaultToolkit().getScreenSize().height );
		if( aSimpleDICOMOverlay != null )
			presentationState.setDICOMOverlay( aSimpleDICOMOverlay );		
		// After populating the SimpleDICOM in the presentation state
		presentationState.clearIWOverlayIcons();
		notifyKeyImageChangeListeners( aNewElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD );
		
		// Log event for key image set for reporting
		logKeyImageSetEvent(theWindow.getImageModel().getSOPInstanceUID());

        addImageWindow(theWindow);

        return true;
    }

    /**
     * Keyed by SOP instance UID only, so adding another frame of the same image replaces the
     * stored window. Callers hold this object's lock first and the map lock second; keep that
     * order to avoid deadlock.
     */
    private void addImageWindow( ImageWindow theImageWindow )
    {
        synchronized(itsImageWindows)
        {
            itsImageWindows.put( theImageWindow.getImageModel().getSOPInstanceUID(), theImageWindow );
        }
    }

    public synchronized ImageWindow getImageWindow( String theKey )
    {
        synchronized(itsImageWindows)
        {
            return itsImageWindows.get(theKey);
        }
    }

    public synchronized void removeImageWindow( String theKey )
    {
        synchronized(itsImageWindows)
        {
        	itsImageWindows.remove(theKey);
        }
    }

    /**
     * Builds a readable label from the image set position. For example, set number "4", subset 2,
     * series "AX T1" and frame index 6 give "S4.2 AX T1 Image 7". '^' in the set number becomes a
     * space. A null set number leaves a leading space, and a null image set gives just " " plus
     * the series description, or "".
     */
    private String generateDescription( Image theImage, ReadOnlyImageSet theImageSet, int theImageFrame)
    {
        String tmpString = "";
        Series series = theImage.getOwner();

        StringBuilder aStringBuilder = new StringBuilder();
        // The MG test uses the modalities of the image's study, not of the series.
        if( MammoUtils.isModalityMG( theImage.getOwner().getOwner().getSeriesModalities() ) )
        {
        	try
        	{
		        // The view code array is read at indexes 0 and 1. Any failure in this block,
		        // including a null image set, is caught, and "MG Key Image" is appended after
		        // whatever text was already built.
		        String [] viewCodeACRBI_RADSEquivalents = theImage.getViewCodeACRBI_RADSEquivalents();
		        
		        if( viewCodeACRBI_RADSEquivalents[0] != null )
		        	aStringBuilder.append(viewCodeACRBI_RADSEquivalents[0]).append(" ");
		        if( viewCodeACRBI_RADSEquivalents[1] != null )
		        	aStringBuilder.append(viewCodeACRBI_RADSEquivalents[1]).append(" ");
		        
		        aStringBuilder.append(theImage.getLaterality(theImageFrame)).append(" ");
		
		        // MG key images it can be MLO/CC view number, not key image number
		        if( theImageSet.getImageFrameCount() > 1 )
		        {
		        	aStringBuilder.append("Image").append(" ").append(theImageSet.getImageFrameIndex(theImage, theImageFrame) +1);		        
		        }
        	}
        	catch( Throwable t )
        	{
        		itsLogger.warn("unknown exception", t );
        		// DICOM validation errors may prevent you from getting a description - don't trip up on it though
        		aStringBuilder.append("MG Key Image");
        	}
        }
        else
        {
        	if( theImageSet != null )
        	{
	        	int aSubsetNumber = theImageSet.getImageSubsetNumber();
	        	
	        	if( theImageSet.getImageSetNumber() != null )
	        	{
	        		if( aSubsetNumber > 0 )
	        			tmpString = "S" + theImageSet.getImageSetNumber().replace('^', ' ').trim() + "." + theImageSet.getImageSubsetNumber();
	        		else
	        			tmpString = "S" + theImageSet.getImageSetNumber().replace('^', ' ').trim();
	        	}
	        	
	        	aStringBuilder.append(tmpString);
	        	
	        	if( series.getSeriesDescription() != null)
	        		aStringBuilder.append(" ").append(series.getSeriesDescription());
	        
	        	aStringBuilder.append(" ").append("Image").append(" ").append(theImageSet.getImageFrameIndex( theImage, theImageFrame ) +1 );
        	}
        	else
        	{
	        	if( series.getSeriesDescription() != null)
	        		aStringBuilder.append(" ").append(series.getSeriesDescription());        		
        	}
        }

        return( aStringBuilder.toString() );
    }

    /**
     * Builds an element for a secondary capture key image at frame 0. It is not added to
     * itsEntries here. The key image description goes in the series description position, and the
     * image description is null.
     */
    private KeyImageSetElement createSecondaryCaptureKeyImage(SecondaryCaptureKeyImagePresentationInfo element, Image image)
    {
        int[] size = new int[2];
        image.getDimensions(size);

        // Defaults to 512x512 unless both image dimensions are positive. For example, a 1024x768
        // image gives a 1024x768 viewport.
        Rectangle parentViewportSizes = new Rectangle(512,512);
        if( size[0] > 0 && size[1] > 0 )
        	parentViewportSizes.setSize(size[0], size[1]);

        KeyImageFrameCollectionElementImpl aNewElement = new KeyImageFrameCollectionElementImpl(element.isSecondaryCapture(), image, 0, parentViewportSizes, null, element.getUuid(), AUTOGEN_FLAG_NONE, null, element.getKeyImageDescription(), SpineLabelSharingType.DELINK_FROM_SOURCE_IPS);
        aNewElement.setSequenceID(incrementMaxSequenceID());
        aNewElement.setInstanceNumber(incrementMaxInstanceID());

        PresentationState presentationState = aNewElement.getPresentationState();
        // initialize the presentation state if we've never loaded
        if( !presentationState.isInitialized())
        {
            presentationState.setDisplayArea(parentViewportSizes);
            presentationState.setPresentationMode(PresentationState.PresentationMode.SCALE_TO_FIT);
        }

        if( itsLogger.isInfoEnabled() )
            itsLogger.info("3. Loaded image " + image.getServerIndependentSOPInstanceUID());

        return aNewElement;
    }

    public synchronized void addSecondaryCaptureKeyImage(boolean theIsCollage, String theStudyInstanceUID, String theSeriesInstanceUID, String theSOPInstanceUID, String theSOPClassUID, BufferedImage theImage, String theKeyImageDescription, String theQueueID) {

        // The SOP instance UID is passed twice, and a freshly generated UID is appended.
        SecondaryCaptureKeyImagePresentationInfo aKeyImageSetElement = new SecondaryCaptureKeyImagePresentationInfo(theIsCollage, itsStudyManager.getStudy(theStudyInstanceUID), theSeriesInstanceUID, theSOPClassUID, theSOPInstanceUID,
            theSOPInstanceUID, theImage, theQueueID, theKeyImageDescription, MUIDFactoryProxy.getUID());

        // The sequence ID is assigned before the element enters the list, so listeners never see
        // it without one.
        aKeyImageSetElement.setSequenceID(incrementMaxSequenceID());

        //Make cache for key image series
        cacheKoManager(theStudyInstanceUID);

        // The monitor thread is created and started once, on the first secondary capture key image
        // added.
        if (itsSecondaryCaptureKeyImageMonitor == null) {
            itsSecondaryCaptureKeyImageMonitor = new SecondaryCaptureKeyImageMonitorThread();
            itsSecondaryCaptureKeyImageMonitor.start();
        }

        // Add another key image
        itsEntries.add(aKeyImageSetElement);

        // Listeners are notified only after the entry is in the list, so a lookup from a listener
        // finds it.
        notifyKeyImageChangeListeners(aKeyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.ADD);

        //Log the key image set event
        logKeyImageSetEvent(theSOPInstanceUID);
    }

    public synchronized void updateKeyImageDescription(KeyImageSetElement theKeyImageSetElement, String theDescription, String theSeriesDescription) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {

            // Find this key image index
            int anIndex = itsEntries.indexOf(theKeyImageSetElement);
            KeyImageSetElement anElement = anIndex >= 0 ? itsEntries.get(anIndex) : null;
            if (anElement != null) {
                anElement.setDescription(theDescription);
                anElement.setSeriesDescription(theSeriesDescription);
                notifyKeyImageChangeListeners(anElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.UPDATE);
            }
        }
    }

    /**
     * Get description associated with the key image
     *
     * @param theKeyImageSetElement the key image referred to
     * @return The description
     */
    public synchronized String getKeyImageDescription(KeyImageSetElement theKeyImageSetElement) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {

            // Find this key image index
            int anIndex = itsEntries.indexOf(theKeyImageSetElement);
            KeyImageSetElement anElement = anIndex >= 0 ? itsEntries.get(anIndex) : null;
            if (anElement != null) {
                return anElement.getDescription();
            }
        }
        return null;
    }

    private synchronized void removeKeyImage(int keyImageNumberInSeries) {

        // List.remove(int) throws for an out-of-range index. Null is returned only when a null was
        // stored at that index.
        KeyImageSetElement impl = itsEntries.remove(keyImageNumberInSeries);

        if (impl != null) {
            itsEntriesToDelete.add(impl);

            //If the key image is a secondarily captured image then delete related images
            if (impl.isSecondaryCapture()) {
                // The entry has already been removed above. The further remove inside this call
                // takes effect only if the list held it twice. The call also deletes the image on
                // the server.
                deleteRelatedSecondaryCaptureKeyImages(impl);
            }

            notifyKeyImageChangeListeners(impl.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.REMOVE);
        }
    }

    /**
     * Remove the key image and delete it from the current key image series
     *
     * @param theKeyImageSetElement the key image which needs to be removed
     */
    public void removeKeyImage(KeyImageSetElement theKeyImageSetElement) {
        if ((theKeyImageSetElement != null) && (itsEntries != null)) {
            //Remove the entry from the set
            boolean aRemove = itsEntries.remove(theKeyImageSetElement);
            if (aRemove) {
                //Delete the secondarily captured image on the server
                if (theKeyImageSetElement.isSecondaryCapture()) {
                    deleteKeyImageFromServer(theKeyImageSetElement.getImage());
                }

                itsEntriesToDelete.add(theKeyImageSetElement);

                notifyKeyImageChangeListeners(theKeyImageSetElement.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.REMOVE);
            }

            // The annotated-entry cache is keyed by SOP instance UID plus frame number. It is
            // cleared even if the element was not in the list.
            String aKey = ImageFrameIPS.toImageFrameIpsKey(theKeyImageSetElement.getImage().getSOPInstanceUID(), theKeyImageSetElement.getImageFrameNumber());
            if (itsAnnotatedEntries != null && itsAnnotatedEntries.containsKey(aKey)) {
                itsAnnotatedEntries.remove(aKey);
            }
        }
    }

    private void deleteRelatedSecondaryCaptureKeyImages(KeyImageSetElement element) {
        itsEntries.remove(element);
        deleteKeyImageFromServer(element.getImage());
    }

    /**
     * Delete the key image from the server
     *
     * @param theImage image that needs to be deleted.
     * @return boolean true for successful deletion of key image on the server
     */
    private boolean deleteKeyImageFromServer(Image theImage) {

        final String aBaseUrl = itsStudyManager.getBaseUrl();
        boolean aReturn = true;
        try {
            final String aDeleteStudySeriesServeletURL = getDeleteStudySeriesServletURL(aBaseUrl, theImage.getOwner().getOwner().getStudyInstanceUID(), theImage.getOwner().getSeriesInstanceUID(), theImage.getServerIndependentSOPInstanceUID());
            InputStream aStream = null;
            BufferedReader aReader = null;
            try {
                URL aURL = new URL(aDeleteStudySeriesServeletURL);
                HttpURLConnection aConnection = (HttpURLConnection) aURL.openConnection();
                aConnection.setUseCaches(false);
                aConnection.setDoOutput(false);
                aConnection.setDoInput(true);
                aConnection.setRequestMethod("POST");
                // getInputStream sends the POST with no body and throws on an HTTP error status.
                // The response lines are only logged.
                aStream = aConnection.getInputStream();
                aReader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"));
                String str = null;
                while ((str = aReader.readLine()) != null) {
                    if (itsLogger.isInfoEnabled()) {
                        itsLogger.info("Result line: " + str);
                    }
                }
            } catch (Exception anException) {
                // Every failure, including a failure to close the reader or stream, is logged and
                // makes the result false. Nothing is rethrown.
                itsLogger.error("Failed to delete key image series.", anException);
                aReturn = false;
            } finally {
                if (aReader != null) {
                    try {
                        aReader.close();
                    } catch (Exception anExceptionToIgnore) {
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                        aReturn = false;
                    }
                }
                if (aStream != null) {
                    try {
                        aStream.close();
                    } catch (Exception anExceptionToIgnore) {
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                        aReturn = false;
                    }
                }
            }

        } catch (Exception anException) {
            itsLogger.error("Failed to delete key image series.", anException);
            aReturn = false;
        }
        return aReturn;
    }

    /**
     * Constructs the delete study series servlet url
     *
     * @param theBaseUrl             The base url
     * @param theStudyInstanceUID    The UID of the associated study
     * @param theSeriesInstanceUID   The UID of the associated series
     * @param theSOPInstanceUID      The UID of the associated SOP instance.
     * @return The constructed URL
     * @throws Exception If the base URL, study UID, series UID, or SOP instance are null.
     */
    private String getDeleteStudySeriesServletURL(String theBaseUrl, String theStudyInstanceUID, String theSeriesInstanceUID,
                                                    String theSOPInstanceUID) throws Exception {
        // All four values are required. A null one throws, and deleteKeyImageFromServer turns that
        // into false.
        if ((theBaseUrl != null) && (theStudyInstanceUID != null) && (theSeriesInstanceUID != null) &&
                (theSOPInstanceUID != null)) {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(theBaseUrl);
            // A slash is added only when the base URL lacks one, so the path never gets a doubled
            // separator.
            if (!theBaseUrl.endsWith("/")) {
                stringBuffer.append("/");
            }
            stringBuffer.append("servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet");
            stringBuffer.append("?");
            stringBuffer.append("studyInstanceUID=");
            // Each UID is URL-encoded as UTF-8 so that separators in a value cannot break the
            // query string.
            stringBuffer.append(URLEncoder.encode(theStudyInstanceUID, "UTF-8"));
            stringBuffer.append("&seriesInstanceUID=");
            stringBuffer.append(URLEncoder.encode(theSeriesInstanceUID, "UTF-8"));
            stringBuffer.append("&sopInstanceUID=");
            stringBuffer.append(URLEncoder.encode(theSOPInstanceUID, "UTF-8"));
            stringBuffer.append("&source=");
            stringBuffer.append(URLEncoder.encode("Viewer", "UTF-8"));
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug(stringBuffer);
            }
            return stringBuffer.toString();
        } else {
            throw new Exception("Invalid parameter for constructing delete study series servlet");
        }
    }

    /**
     * Move key image to a new position in the list.
     *
     * @param sourcePos Source position
     * @param targetPos target affected position
     */
    public synchronized void moveKeyImage(int sourcePos, int targetPos) {

        // Equal positions return early, so listeners get no MOVE event.
        if (sourcePos == targetPos) {
            // No move needed
            return;
        }

        KeyImageSetElement sourceObj = itsEntries.get(sourcePos);
        KeyImageSetElement targetObj = itsEntries.get(targetPos);

        // Do they want to swap?
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("swapKeyImageViewportsForDND", true)) {
            if (sourcePos > targetPos) {
                itsEntries.remove(sourcePos);
                itsEntries.remove(targetPos);
                itsEntries.add(targetPos, sourceObj);
                itsEntries.add(sourcePos, targetObj);

                // Update the sequence IDs
                if ((sourceObj != null) && (targetObj != null)) {
                    int aSourceSequenceID = sourceObj.getSequenceID();
                    int aTargetSequenceID = targetObj.getSequenceID();
                    sourceObj.setSequenceID(aTargetSequenceID);
                    targetObj.setSequenceID(aSourceSequenceID);
                }
            } else {
                itsEntries.remove(targetPos);
                itsEntries.remove(sourcePos);
                itsEntries.add(sourcePos, targetObj);
                itsEntries.add(targetPos, sourceObj);

                // Update the sequence IDs
                if ((sourceObj != null) && (targetObj != null)) {
                    int aSourceSequenceID = sourceObj.getSequenceID();
                    int aTargetSequenceID = targetObj.getSequenceID();
                    sourceObj.setSequenceID(aTargetSequenceID);
                    targetObj.setSequenceID(aSourceSequenceID);
                }
            }
        } else {
            // Regular move. Just move it and indicate where it moved
            KeyImageSetElement aSource = itsEntries.get(sourcePos);
            if (aSource != null) {
                // Update the new order of the key images in the collection
                if (sourcePos > targetPos) {
                    try {
                        KeyImageSetElement aTarget = itsEntries.get(targetPos);
                        int index = aTarget.getSequenceID();
                        aSource.setSequenceID(index);
                        for (int i = (targetPos + 1); i < sourcePos; i++) {
                            index++;
                            KeyImageSetElement aKeyImage = itsEntries.get(i);
                            aKeyImage.setSequenceID(index);
                        }
                    } catch (Exception theException) {
                        itsLogger.error("Exception while updating the Key image order");
                    }
                    // Inserting at targetPos shifts the old source one place right, so it is
                    // removed at sourcePos + 1. Example with [A,B,C,D], source 3, target 1:
                    // add(1,D) gives [A,D,B,C,D], remove(4) gives [A,D,B,C].
                    itsEntries.add(targetPos, aSource);
                    itsEntries.remove(sourcePos + 1);
                } else {
                    try {
                        KeyImageSetElement aTarget = itsEntries.get(targetPos);
                        int index = aTarget.getSequenceID();
                        aSource.setSequenceID(index);
                        for (int i = (targetPos + 1); i < itsEntries.size(); i++) {
                            index++;
                            KeyImageSetElement aKeyImage = itsEntries.get(i);
                            if (aKeyImage != null) {
                                aKeyImage.setSequenceID(index);
                            }
                        }
                    } catch (Exception theException) {
                        itsLogger.error("Exception while updating the Key image order");
                    }
                    // The source is inserted after the target. It sits before the insertion point,
                    // so sourcePos still finds it. Example with [A,B,C,D], source 0, target 2:
                    // add(3,A) gives [A,B,C,A,D], remove(0) gives [B,C,A,D].
                    itsEntries.add(targetPos + 1, aSource);
                    itsEntries.remove(sourcePos);
                }
            } else {
                itsLogger.error("Null key image found at the source position " + sourcePos);
            }
        }

        // One MOVE event covers both moved entries and uses the source's study.
        if (sourceObj != null) {
            notifyKeyImageChangeListeners(sourceObj.getImageStudyInstanceUID(), KeyImageChangeEvent.EventType.MOVE);
        }
    }

    /**
     * Check if an image frame is a key image originating from the image being checked
     *
     * @param image the image
     * @param imageFrame the imageFrame.
     *
     * @return a boolean whether the image frame is a key image or not.
     */
    public synchronized boolean isKeyImage(Image image, int imageFrame) {
        if (image==null) return false;
        int matchesFound = 0;
        Iterator<KeyImageSetElement> iterator = itsEntries.iterator();
        while (iterator.hasNext()) {
            KeyImageSetElement nextElement = iterator.next();
            // A frame matches on either its SOP instance UID or its server-independent UID, and
            // also on the frame number.
            if ((nextElement.getImageSOPInstanceUID().equals(image.getSOPInstanceUID()) ||
                 nextElement.getImageSOPInstanceUID().equals(image.getServerIndependentSOPInstanceUID()))
                    && nextElement.getImageFrameNumber()==imageFrame) {
                matchesFound++;
            }
        }
        return matchesFound>0;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndex(Image, int, double)
     */
    @Override
    public int getClosestFrameIndex(Image theImage, int theFrameNumber, double theAngularTolerance) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndex(Image, int, Image, Point3d, double)
     */
    @Override
    public int getClosestFrameIndex(Image theTargetImage, int theFrameNumber, Image theReferenceImage, Point3d thePositionalOffsets, double theAngularTolerance) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getClosestFrameIndexUsingRegistration(Image, int, RegistrationTransformation)
     */
    @Override
    public int getClosestFrameIndexUsingRegistration(Image theTargetImage, int theFrameNumber, RegistrationTransformation transform) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns -1 for both values if any entry has no positive slice thickness.
     */
    @Override
    public double[] getMinimumAndMaximumSliceThickness() {
        // The minimum starts high and the maximum starts at -1, so the first positive thickness
        // sets both. Example: thicknesses 2.5 and 1.0 give {1.0, 2.5}.
        double[] aReturn = {Double.MAX_VALUE, -1};

        for (KeyImageSetElement anElement : itsEntries) {
            Image aCurrentImage = anElement.getImage();
            int aCurrentFrameNumber = anElement.getImageFrameNumber();
            double aThickness = aCurrentImage.getSliceThickness(aCurrentFrameNumber);

            if (aThickness > 0) {
                if (aThickness < aReturn[0]) {
                    aReturn[0] = aThickness;
                }
                if (aThickness > aReturn[1]) {
                    aReturn[1] = aThickness;
                }
            } else {
                // One entry without a positive thickness makes the whole result {-1, -1}. The rest
                // are not examined.
                aReturn[0] = -1;
                aReturn[1] = -1;
                break;
            }
        }

        //If it is still a maximum of -1, then it is still negative.
        if (aReturn[1] == -1) {
            aReturn[0] = -1;
        }

        return aReturn;
    }

    /**
     * Return the index of the first frame in the parameter series that is in this set.
     *
     * @param theSeries The series to search.
     * @return The index of the first frame of this series in the set.
     */
    @Override
    public synchronized int getFirstFrameIndex(Series theSeries) {
        if (theSeries == null) {
            return -1;
        }

        int anIndex = 0;
        Iterator<KeyImageSetElement> aList = itsEntries.iterator();
        while (aList.hasNext()) {
            ImageSetElement anEntry = aList.next();

            // The result is a position in list order, not a sequence ID. -1 means no entry belongs
            // to the series.
            if (theSeries.getSeriesInstanceUID().equals(anEntry.getImage().getOwner().getSeriesInstanceUID())) {
                // Found it!
                return anIndex;
            }
            anIndex++;
        }
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getImageSetElement(int)
     */
    @Override
    public synchronized ImageSetElement getImageSetElement(int theFrameIndex) {
        return getKeyImageSetElement(theFrameIndex);
    }

    public synchronized KeyImageSetElement getKeyImageSetElement(int theFrameIndex) {
        // Check the index
        assert theFrameIndex < itsEntries.size();

        return itsEntries.get(theFrameIndex);
    }

    /**
     * @see ReadOnlyImageSet#getImageList()
     */
    @Override
    public List<Image> getImageList() {
        // Images are de-duplicated by the set, so one image with several key frames appears once.
        // The list order is not kept.
        HashSet<Image> anImageSet = new HashSet<Image>();
        for (ImageSetElement anElement : itsEntries) {
            anImageSet.add(anElement.getImage());
        }
        return new ArrayList<Image>(anImageSet);
    }

    /**
     * @see ReadOnlyImageSet#getImageFrameCount()
     */
    @Override
    public synchronized int getImageFrameCount() {
        return this.size();
    }

    /**
     * @see ReadOnlyImageSet#getImageFrameIndex(Image, int)
     */
    @Override
    public synchronized int getImageFrameIndex(Image theImage, int theFrameNumber) {
        if (theImage == null || theFrameNumber < 0) {
            return -1;
        }

        int anIndex = 0;
        Iterator<KeyImageSetElement> aList = itsEntries.iterator();
        while (aList.hasNext()) {
            KeyImageSetElement anEntry = aList.next();

            // Only the plain SOP instance UID is compared here, not the server-independent one. A
            // negative frame number returns -1 without searching.
            if ((theImage.getSOPInstanceUID().equals(anEntry.getImageSOPInstanceUID())) &&
                    (anEntry.getImageFrameNumber() == theFrameNumber)) {
                //Found it!
                return anIndex;
            }
            anIndex++;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPairedOrSimilarFrameIndex(Image theTargetImage, int theFrameNumber, boolean theUseViewModifierCodePreference,
                                            boolean theUsePresentationIntentTypePreference, boolean theUseBodyPartExaminedPreference) {
        //Not supported for key image sets.
        return -1;
    }

    /**
     * @see ReadOnlyImageSet#getSeriesFrameCountInCollection(Series)
     */
    @Override
    public synchronized int getSeriesFrameCountInCollection(Series theSeries) {
        return getImagesFrameCountInCollection(theSeries.getImageList());
    }

    /**
     * Count the entries of this set whose image is one of the given images.
     *
     * @param theImageList The list of images to count.
     * @return The number of matching entries in this set.
     */
    public synchronized int getImagesFrameCountInCollection(List<Image> theImageList) {
        int aCount = 0;
        if (theImageList == null || theImageList.size() == 0) {
            return 0;
        }

        // Each pair of list image and entry counts once. Example: an image with two key frames
        // counts 2, and 4 if the list names it twice.
        for (Image anImage : theImageList) {
            Iterator<KeyImageSetElement> aList = itsEntries.iterator();
            while (aList.hasNext()) {
                ImageSetElement anEntry = aList.next();

                if (anImage.getServerIndependentSOPInstanceUID().equals(anEntry.getImage().getServerIndependentSOPInstanceUID())) {
                    aCount = aCount + 1;
                }
            }
        }

        return aCount;
    }

    /**
     * Whether the key image set has no entries
     */
    @Override
    public synchronized boolean isEmpty() {
        return itsEntries.isEmpty();
    }

    /**
     * Converts the key image set into an array of KeyImageSetElement
     *
     * @return An array of KeyImageSetElement
     */
    @Override
    public synchronized ImageSetElement[] toArray() {
        // The array's runtime type is ImageSetElement[], not KeyImageSetElement[].
        return itsEntries.toArray(new ImageSetElement[itsEntries.size()]);
    }

    /**
     * Clear the list of Key Images
     */
    @Override
    public synchronized void clear() {
        Iterator<KeyImageSetElement> anIterator = itsEntries.iterator();
        while (anIterator.hasNext()) {
            KeyImageSetElement aKeyImage = anIterator.next();
            // Reference-counted entries are released before they leave the list. Only itsEntries
            // is emptied here; the delete list and the annotated cache keep their contents.
            if (aKeyImage instanceof ReferenceCounted) {
                ((ReferenceCounted) aKeyImage).freeInstance();
            }
            anIterator.remove();
        }
    }

    @Override
    public Study getStudy() {
        Study aStudy = null;
        synchronized (this) {
            aStudy = itsPrimaryStudy;
        }
        // The study is loaded outside the lock so a slow load does not hold the monitor. Two
        // threads that both see null may each load it, and the later assignment is kept.
        if (aStudy == null) {
            itsLogger.warn("getStudy: loading complete StudyXML.. could we defer this loading? - " + itsStudySynopsis.getStudyInstanceUid());
            aStudy = itsStudyManager.getStudyLoadIfNeeded(itsStudySynopsis.getStudyInstanceUid());
            synchronized (this) {
                itsPrimaryStudy = aStudy;
            }
        }
        return aStudy;
    }

    @Override
    public String getImageSetDescription() {
        return "Key Image Series";
    }

    @Override
    public String getImageSetNumber() {
        return null;
    }

    @Override
    public ArrayList<ReadOnlyImageSet>[] getContiguousSpans(int theMinimumSpanLength, int theMaximumGap) {
        return null;
    }

    @Override
    public ArrayList<ReadOnlyImageSet>[] splitByEchoNumber() {
        return null;
    }

    @Override
    public Iterator<ImageSetElement> iterator() {
        final Iterator<KeyImageSetElement> anIterator = itsEntries.iterator();

        return new Iterator<ImageSetElement>() {
            @Override
            public boolean hasNext() {
                return anIterator.hasNext();
            }

            @Override
            public ImageSetElement next() {
                return (ImageSetElement) anIterator.next();
            }

            @Override
            public void remove() {
                anIterator.remove();
            }
        };
    }

    @Override
    public synchronized int size() {
        return itsEntries.size();
    }

    private void loadRemoteKeyImages() {
        String studyInstanceUid = itsStudySynopsis.getStudyInstanceUid();
        StudySummary studySummary = itsStudyManager.getStudySummary(studyInstanceUid);
        RemoteKeyImageSet keyImageSet = (studySummary == null) ? null : studySummary.getKeyImageSet();

        // Reads from the server only for a non-primary study whose summary has no key image set. A
        // primary study with no set in its summary loads nothing at all.
        boolean needLoadFromServer = !itsStudyManager.isPrimaryStudyInstanceUID(studyInstanceUid) && (keyImageSet == null);

        // Runs whenever the summary holds a set, primary study or not, because needLoadFromServer
        // can only be true when the set is null.
        if (!needLoadFromServer && keyImageSet != null) {
            readRemoteKeyImageSet(keyImageSet);

            // mark the study as holding key images converted from V5
            if (keyImageSet.isConvertedFromV5()) {
                itsStudyManager.setContainsV5KeyImages(keyImageSet.getStudyInstanceUid(), true);
            }
        }

        if (needLoadFromServer) {
            loadKeyImagesFromServer();
        }
    }

    private void readRemoteKeyImageSet(RemoteKeyImageSet theKeyImageSet) {
        // Same value as isConvertedFromV5 below. For converted sets every element gets a fresh
        // UUID and the NONE autogen flag.
        boolean anEditableConvertedV5KeyImagesFlag = theKeyImageSet.isConvertedFromV5();
        String primaryStudyUID = theKeyImageSet.getStudyInstanceUid();
        assert (primaryStudyUID.equals(itsStudySynopsis.getStudyInstanceUid()));

        int rows = theKeyImageSet.getLayoutRows();
        int cols = theKeyImageSet.getLayoutCols();

        // A zero row or column count clears the layout, and saveKeyObjects then writes an empty
        // layout string.
        if ((rows == 0) || (cols == 0)) {
            setKeyImageLayout(null);
        } else {
            setKeyImageLayout(new LayoutModel(rows, cols));
        }

        try {
            DocumentBuilderFactory aDocBuilderFactory = DocumentBuilderFactory.newInstance();
            aDocBuilderFactory.setValidating(false);
            aDocBuilderFactory.setNamespaceAware(true);
            // the presentation state XML comes from the server; do not resolve external entities
            aDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            aDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            aDocBuilderFactory.setXIncludeAware(false);
            aDocBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder aBuilder = aDocBuilderFactory.newDocumentBuilder();

            // read in ImageFrame elements
            List<RemoteKeyImageElement> aListOfImageFrameElements = theKeyImageSet.getKeyImages();
            // The layout above is already applied, so an empty set still replaces the layout.
            if (aListOfImageFrameElements == null || aListOfImageFrameElements.size() <= 0) {
                itsLogger.debug("readXML: empty Key Image Set");
                return;
            }

            itsLogger.debug("KEYIMAGESET ID: " + theKeyImageSet.getId() + " ELEMENT COUNT: " + aListOfImageFrameElements.size());


            boolean isConvertedFromV5 = theKeyImageSet.isConvertedFromV5();
            // The catch is outside this loop, so one element that fails to parse stops the rest;
            // elements read before it stay added.
            for (int anIndex = 0; anIndex < aListOfImageFrameElements.size(); anIndex++) {
                // skip the V5 conversion marker element
                if (!"--CONVERSIONCOMPLETE--".equalsIgnoreCase(aListOfImageFrameElements.get(anIndex).getDescription())) {
                    readKeyImageElement(aListOfImageFrameElements.get(anIndex), aBuilder, isConvertedFromV5, anEditableConvertedV5KeyImagesFlag);
                }
            }
        } catch (Exception e) {
            itsLogger.error("error while reading KeyImageSet", e);
        }

    }

    private void readKeyImageElement(RemoteKeyImageElement remoteKeyImageElement, DocumentBuilder builder, boolean isConvertedFromV5, boolean anEditableConvertedV5KeyImagesFlag) throws SAXException, IOException {
        String studyInstanceUID = remoteKeyImageElement.getStudyInstanceUid();
        String seriesInstanceUID = remoteKeyImageElement.getSeriesInstanceUid();
        String sopInstanceUID = remoteKeyImageElement.getSopInstanceUid();
        String orgSopInstanceUID = remoteKeyImageElement.getOrgSopInstanceUid();
        int frameNumber = remoteKeyImageElement.getFrameNumber();
        boolean remotePresentationStateExists = (!StringUtils.isNullOrEmpty(remoteKeyImageElement.getPresentationState()));

        Study currentStudy = itsStudyManager.getStudyLoadIfNeeded(studyInstanceUID);
        Series currentSeries = (currentStudy == null) ? null : currentStudy.getSeries(seriesInstanceUID);
        // The image is looked up by the original SOP Instance UID; sopInstanceUID is only used to
        // load the annotated copy below.
        Image currentImage = (currentSeries == null) ? null : currentSeries.getImage(orgSopInstanceUID);

        // Elements whose image is not loaded are skipped, not added.
        if ((currentSeries == null) || (currentImage == null)) {
            itsLogger.warn("readKeyImageElement(): encountered a remote key image element for StudyInstanceUID: " + studyInstanceUID
                    + ", SeriesInstanceUID: " + seriesInstanceUID + ", SOPInstanceUID: " + sopInstanceUID + ", OrigSOPInstanceUID: " + orgSopInstanceUID + ", FrameNumber: " + String.valueOf(frameNumber) + ", where the image does not exist.  Perhaps it was a Secondary Capture image that hasn't finished importing.");
            return;
        }

        // key images converted from V5 get a fresh UUID and no autogen flag
        if (anEditableConvertedV5KeyImagesFlag) {
            // This must run before the DIRTY check and before addKeyImage reads the UUID and flag.
            remoteKeyImageElement.setUuid(MUIDFactoryProxy.getUID());
            remoteKeyImageElement.setAutogenFlag(AUTOGEN_FLAG_NONE);
        }

        Rectangle originalROI = new Rectangle(remoteKeyImageElement.getOrgROIX(), remoteKeyImageElement.getOrgROIY(), remoteKeyImageElement.getOrgROIWidth(), remoteKeyImageElement.getOrgROIHeight());
        // Corrected before the GENERATED check below, so a dirty element still loads its annotated
        // image.
        if (AUTOGEN_FLAG_DIRTY.equals(remoteKeyImageElement.getAutogenFlag())) {
            itsLogger.warn("Error from database, key image id: " + remoteKeyImageElement.getId() + ", SOP id: " + remoteKeyImageElement.getSopInstanceUid() + ", AUTOGEN_FLAG_DIRTY was persisted; corrected to AUTOGEN_FLAG_GENERATED");
            remoteKeyImageElement.setAutogenFlag(AUTOGEN_FLAG_GENERATED);
        }
        String uuid = remoteKeyImageElement.getUuid();
        Integer databaseId = remoteKeyImageElement.getId();
        // a key image that carries a presentation state gets a new UUID
        if (remotePresentationStateExists) {
            // This also replaces a UUID assigned above for converted sets.
            uuid = MUIDFactoryProxy.getUID();
        }

        KeyImageFrameCollectionElementImpl keyImageSetElement = addKeyImage(null, currentImage, frameNumber, originalROI, databaseId,
                remoteKeyImageElement.getSequence(), uuid, remoteKeyImageElement.getAutogenFlag(), remoteKeyImageElement.getDescription(), null);
        // The entry came from the server, so saveKeyObjects does not send it again unless it is
        // new or modified.
        keyImageSetElement.setSendToServer(true);

        if (AUTOGEN_FLAG_GENERATED.equals(remoteKeyImageElement.getAutogenFlag())) {
            loadAnnotatedKeyImage(keyImageSetElement, sopInstanceUID, frameNumber);
        }

        String aPreviousVersionOf2DKeyImage = null;

        if (remotePresentationStateExists) {
            PresentationState aPresentationState = keyImageSetElement.getPresentationState();

            // getBytes uses the platform default charset.
            InputStream anInputStream = new ByteArrayInputStream(remoteKeyImageElement.getPresentationState().getBytes());
            Document document = builder.parse(anInputStream);
            Node root = document.getDocumentElement();
            anInputStream.close();
            // The StudyIPS three levels above the presentation state is filled from the child
            // element with its node name. Later steps use the state returned by
            // updatePresentationState, not the one fetched before readXML.
            StudyIPS studyIps = aPresentationState.getParent().getParent().getParent();
            studyIps.readXML(ParseXML.findSingleChildElement(root, studyIps.getNodeName()));
            aPresentationState = keyImageSetElement.updatePresentationState();

            // key images older than version 0.3 have the invert flag reversed for MONOCHROME1 images
            aPreviousVersionOf2DKeyImage = XMLUtility.getTagText(XMLUtility.findSingleChildElement(root, "KeyImage2DVersionNumber"));
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug("Key Image version: " + (aPreviousVersionOf2DKeyImage == null ? "not specified" : aPreviousVersionOf2DKeyImage));
            }
            // Compared as floats: "0.25" flips the invert flag on MONOCHROME1 images, while "0.3"
            // or a missing version leaves it unchanged. Text that is not a number throws here and
            // ends reading the whole set.
            if (aPreviousVersionOf2DKeyImage != null && Float.parseFloat(aPreviousVersionOf2DKeyImage) < Float.parseFloat("0.3")) {
                DICOMDataObjectProxy aDicomObject = currentImage.getDICOMObject();
                boolean isMonochrome1Image = PresentationStateUtils.isPhotometricInterpretationMonoChrome1(aDicomObject);
                if (isMonochrome1Image) {
                    aPresentationState.setInvert(!aPresentationState.isInvert());
                }
            }

            // For key images converted from V5 with a SIGMOID VOI LUT, the window/level counts as user-changed
            // only if it matches none of the image's own window width/center pairs.
            if (isConvertedFromV5) {
                // Defaults to false. It becomes true only when the VOI LUT is SIGMOID, both width
                // and center are present, and no same-index pair matches exactly. Example: widths
                // 400\1500 and centers 40\300; a state of 1500/300 matches index 1 and stays
                // false, while 400/300 matches no pair and becomes true.
                aPresentationState.setUserChangedWindowLevel(false);
                try {
                    DICOMDataObjectProxy theDICOMObject = currentImage.getDICOMObject();
                    if (theDICOMObject != null) {
                        String aStringValue = null;
                        WindowCenter aSystemWindowCenter = null;
                        WindowWidth aSystemWindowWidth = null;
                        double aCurrentWindowWidth = aPresentationState.getWindowWidth();
                        double aCurrentWindowCenter = aPresentationState.getWindowCenter();
                        aStringValue = theDICOMObject.getString("VOILUTFunction");
                        if ("SIGMOID".equalsIgnoreCase(aStringValue)) {
                            aStringValue = theDICOMObject.getString("WindowWidth");
                            if (aStringValue != null) {
                                aSystemWindowWidth = new WindowWidth(aStringValue);
                            }
                            aStringValue = theDICOMObject.getString("WindowCenter");
                            if (aStringValue != null) {
                                aSystemWindowCenter = new WindowCenter(aStringValue);
                            }
                            if ((aSystemWindowWidth != null) && (aSystemWindowCenter != null)) {
                                int valueCount = aSystemWindowWidth.getValueCount();
                                boolean isUserChangedWindowLevel = true;
                                for (int anIndex = 0; anIndex < valueCount; anIndex++) {
                                    if (aCurrentWindowWidth == aSystemWindowWidth.getValue(anIndex) && aCurrentWindowCenter == aSystemWindowCenter.getValue(anIndex)) {
                                        isUserChangedWindowLevel = false;
                                        break;
                                    }
                                }
                                aPresentationState.setUserChangedWindowLevel(isUserChangedWindowLevel);
                            }
                        }
                    }
                } catch (Exception anException) {
                    // Failures here are only logged; the state is still marked valid below.
                    itsLogger.error("Error while getting the change type of Window/Level value for Key Images from V5." + anException.getMessage(), anException);
                }
            }

            aPresentationState.setValidPSObject(true);
            // Makes saveKeyImages save even without user changes, but only for the primary study.
            itsKeyImageToConvertForStudy = true;
        }
    }

    //Load Key Images for this study from the server
    private void loadKeyImagesFromServer() {
        boolean gotFromServer = false;
        try {
            gotFromServer = loadFromServer(itsStudySynopsis.getStudyInstanceUid());
        } catch (Exception e) {
            itsLogger.warn("exception loading key image set from server", e);
        }

        // A false result and an exception both end here and are only logged.
        if (!gotFromServer) {
            itsLogger.warn("Failed to load key image set from server for study: " + ((itsStudySynopsis == null) ? "null" : itsStudySynopsis.getStudyInstanceUid()));
        }
    }

    //Save the Key Images for this study if it was changed before
    private void saveKeyImages() {
        // key images are attached to the Primary Study
        String anOurStudyInstanceUid = itsPrimaryStudy.getStudyInstanceUID();
        String aPrimaryStudyInstanceUid = itsStudyManager.getPrimaryStudyUID();
        boolean anIsPrimary = ((anOurStudyInstanceUid != null) && (anOurStudyInstanceUid.equals(aPrimaryStudyInstanceUid)));

        // Saves after user changes, or when server key images need converting and this is the
        // primary study.
        if (itsKeyImageChangedForStudy || (itsKeyImageToConvertForStudy && anIsPrimary)) {
            //cancel save key images to archive if we are in jailed imageviewer mode.
            boolean aJailedImageViewerInUse = itsStudyManager.isJailedImageViewerMode();
            boolean localStudy = itsStudyManager.getStudyLocator(itsStudySynopsis.getStudyInstanceUid()).isFileURL();
            boolean userCanSaveKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");

            if (!localStudy && userCanSaveKeyImages && !aJailedImageViewerInUse) {
                if (!itsStudyManager.containsV5Annotations(itsStudySynopsis.getStudyInstanceUid()) && !itsStudyManager.containsV5KeyImages(itsStudySynopsis.getStudyInstanceUid())) {
                    // Change flags are cleared only on success, so a failed save is tried again
                    // next time.
                    if (!saveToServerAsKO(itsStudySynopsis.getStudyInstanceUid(), itsStudySynopsis.getStudyDescription())) {
                        itsLogger.warn("Failed to save key image set to server for study: " + itsStudySynopsis.getStudyInstanceUid());
                    } else {
                        clearKeyImageChanged();
                    }
                } else {
                    // Studies holding V5 annotations or V5 key images are never sent, but their
                    // change flags are cleared so the save is not repeated.
                    clearKeyImageChanged();
                }
            } else if (itsStudyManager.containsV5Annotations(itsStudySynopsis.getStudyInstanceUid()) || itsStudyManager.containsV5KeyImages(itsStudySynopsis.getStudyInstanceUid()) || localStudy || !userCanSaveKeyImages || aJailedImageViewerInUse) {
                clearKeyImageChanged();
            }
            // The description dialog state is reset after every save attempt, successful or not.
            itsShowAddKeyImageDescriptionDlg = true;
            itsLastKeyImageDescription = null;
            itsLastKeyImageSeriesDescription = null;
        }
    }

    private synchronized boolean saveToServerAsKO(String theStudyUID, String theStudyDescription) {
        boolean isKOSaved = saveKeyObjects(true);

        for (KeyImageSetElement aNext : itsEntriesToDelete) {
            // Server instances are deleted only when both KO and PR exist and the creation check
            // passes. On a delete failure the references are kept, but the entry is still freed
            // and dropped below, so it is not retried.
            if (aNext.getKOInstance() != null && aNext.getPRInstance() != null && aNext.isCreatedByMergePACS()) {
                try {
                    deleteKeyImagesAndPRFromServer(aNext);
                    aNext.setKOInstance(null);
                    aNext.setPRInstance(null);
                } catch (DICOMProxyException theException) {
                    itsLogger.error(" Exception while deleting the dicom instances from server ", theException);
                }
            }
            if (aNext instanceof ReferenceCounted) {
                ((ReferenceCounted) aNext).freeInstance();
            }
        }
        // Cleared regardless of failures; the result reports only saveKeyObjects.
        itsEntriesToDelete.clear();
        markConvertedKeyImage(theStudyUID, theStudyDescription);

        return isKOSaved;
    }

    private boolean saveKeyObjects(boolean theSendToServer) {
        LayoutModel aKeyImageLayout = getKeyImageLayout();
        String aLayout = "";
        // the layout stays empty if the user has never set the layout model.
        if (aKeyImageLayout != null) {
            // Example: 2 rows and 3 columns give "2x3".
            aLayout = aKeyImageLayout.getRows() + "x" + aKeyImageLayout.getCols();
        }
        boolean isAllKeyImagesSaved = true;
        for (KeyImageSetElement aNext : itsEntries) {
            // New entries are saved fresh, modified entries are regenerated, and remaining entries
            // are only sent if not yet on the server. A new entry that fails keeps its modified
            // flag and is saved again next time.
            if (aNext.isNew()) {
                // Spine labels are always delinked from the source IPS here.
                boolean aSaveKeyImageAndPresentationStateToDICOM = saveKeyImageAndPresentationStateToDICOM(aNext, aLayout, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theSendToServer);
                isAllKeyImagesSaved = aSaveKeyImageAndPresentationStateToDICOM && isAllKeyImagesSaved;
                if (aSaveKeyImageAndPresentationStateToDICOM) {
                    aNext.setSendToServer(theSendToServer);
                    aNext.setModified(false);
                }
            } else if (aNext.isKOModified() && aNext.isCreatedByMergePACS()) {
                // Once any earlier entry has failed, && short-circuits and regenerate is not
                // called for this entry.
                isAllKeyImagesSaved = isAllKeyImagesSaved && regenerateKeyImageAndPresentationStateAsDICOM(aNext, aLayout, theSendToServer);
            } else if (!aNext.isSendToServer()) {
                try {
                    saveKeyObjectAndPresentationStateAndSendToServer(aNext);
                    aNext.setSendToServer(true);
                } catch (Exception theException) {
                    isAllKeyImagesSaved = false;
                    itsLogger.warn("Failed to send the KO and PR to server", theException);
                }
            }
        }
        return isAllKeyImagesSaved;
    }

    /**
   * Drops the element's DICOM instances (deleting them from the server first if requested)
   * and saves them again.
   * @param theNext
   * @param theLayout
   * @param theSendToServer
   * @return false if the instances could not be deleted or saved
   */
  private boolean regenerateKeyImageAndPresentationStateAsDICOM(KeyImageSetElement theNext, String theLayout, boolean theSendToServer){
    try{
      // Deletion is only requested, and a failed request is not reported, so the new instances are
      // saved whatever the server does.
      if (theSendToServer)
        deleteKeyImagesAndPRFromServer(theNext);
      // These must be cleared after the server delete, which reads them, and before saving, which
      // would otherwise skip the element.
      theNext.setKOInstance(null);
      theNext.setPRInstance(null);
      theNext.setLinkedKOInstance(null);
      //Always delink the spine labels from the source IPS
      boolean aSaveKeyImageAndPresentationStateToDICOM = saveKeyImageAndPresentationStateToDICOM(theNext, theLayout, SpineLabelSharingType.DELINK_FROM_SOURCE_IPS, theSendToServer);
      if (aSaveKeyImageAndPresentationStateToDICOM){
        theNext.setModified(false);
      }
      else return false;
      // Only reached when the save succeeded; on failure the element keeps its earlier modified
      // and send-to-server flags.
      theNext.setSendToServer(theSendToServer);
    }catch (DICOMProxyException theException) {
      // Only the delete step throws here; save failures come back as false from the save method's
      // own catch.
      itsLogger.error(" Exception while deleting the dicom instances from server ", theException);
      return false;
    }
    return true;
  }

  /**
   * Requests the deletion of the element's KO, PR and linked KO instances from the server.
   * @param theNext
   * @throws DICOMProxyException
   */
  private void deleteKeyImagesAndPRFromServer(KeyImageSetElement theNext) throws DICOMProxyException {

    if(theNext.getKOInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getKOInstance());
    }

    if(theNext.getPRInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getPRInstance());
    }

    if(theNext.getLinkedKOInstance() != null){
      deleteDICOMInstanceFromServer(theNext.getLinkedKOInstance());
    }
  }

  /**
   * Requests the deletion of the passed DICOM instance from the server.
   * @param theDICOMInstance
   * @throws DICOMProxyException
   */
  private void deleteDICOMInstanceFromServer(DICOMInstance theDICOMInstance) throws DICOMProxyException{
    DICOMDataObjectProxy aDicomObject = theDICOMInstance.getDICOMObject();
    String aSeriesInstanceUID = aDicomObject.getString("SeriesInstanceUID");
    String aStudyInstanceUID = aDicomObject.getString("StudyInstanceUID");
    String aSopInstanceUID = theDICOMInstance.getSOPInstanceUID();
    boolean aDeleteImageFromServer = StudyPresentationUtil.deleteImageFromServer(this.itsStudyManager, aStudyInstanceUID, aSeriesInstanceUID, aSopInstanceUID);
    if(aDeleteImageFromServer){
      itsLogger.info("Placed a request to delete the DICOM instance from the server."
          +"  Study Instance UID : "+ aStudyInstanceUID +
          " Series Instance UID : "+ aSeriesInstanceUID +
          " Sop Instance UID: "+ aSopInstanceUID);
    }
  }



  /**
   * Saves the Presentation State and the Key Object Selection Document to DICOM format for
   * the passed element, unless it already has them, and sends them to the server if requested.
   * @param theSendToServer if true, the saved instances are sent to the server
   * @return false if saving failed
   */
  private boolean saveKeyImageAndPresentationStateToDICOM(KeyImageSetElement theKeyImageSetElementToSave, String theLayout, SpineLabelSharingType theSpineLabelSharingType, boolean theSendToServer){
    boolean success = true;
    // Nothing is saved, and true is returned, when the element already holds a PR or a KO
    // instance. Callers that want new instances must clear both first.
    if(theKeyImageSetElementToSave.getPRInstance() == null && theKeyImageSetElementToSave.getKOInstance()==null)try {
      itsLogger.debug("Saving key image collection ");
      itsLogger.debug("Creating DICOM presentation state.");
      DICOMInstance newPrInstance = savePRInstance(theKeyImageSetElementToSave, theSpineLabelSharingType);
      // Throwing here lands in this method's own catch, so a missing PR turns into a false return
      // instead of a half-built KO.
      if(newPrInstance == null) {
    	  itsLogger.error("Could not create Presentation State instance for KO.");
    	  throw new DICOMProxyException("Could not create Presentation State instance for KO.");
      }

      KeyImageObjectSelectionDocumentIOD newKoIod = null;
        KeyImageObjectSelectionDocumentIOD copyKoIod = null;
      DICOMInstance newKoInstance = null;
        DICOMInstance copyKoInstance = null;
      int referencedImageFrame = 0;

      //Multi-frame images reference the frame the key image was made from
      if(theKeyImageSetElementToSave.getImage() != null && theKeyImageSetElementToSave.getImage().getNumberOfFrames() > 1) {
        // Example: a zero-based frame index of 4 is referenced as frame 5. Single-frame images, or
        // elements without an image, keep 0.
        referencedImageFrame = theKeyImageSetElementToSave.getImageFrameNumber() + 1; //DICOM frames are 1-based
      }
      
      itsLogger.debug("Creating KO IOD.");
      newKoIod = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(
          theKeyImageSetElementToSave.getStudy().getStudyInstanceUID(),
          theKeyImageSetElementToSave.getImageSeriesInstanceUID(),
          theKeyImageSetElementToSave.getImageSOPInstanceUID(),
          theKeyImageSetElementToSave.getImageSOPClassUID(),
          referencedImageFrame,
          newPrInstance,
          getKeyImageSeriesInstanceUID(theKeyImageSetElementToSave.getStudy().getStudyInstanceUID()),
          theKeyImageSetElementToSave.getUuid());
      newKoIod.setLayoutModel(theLayout);
      updateKeyObjectWithStudyInformation(theKeyImageSetElementToSave, theKeyImageSetElementToSave.getStudy(), newKoIod);

      // A key image whose study differs from this manager's study is a prior key image. It gets a
      // second KO in the current study, so it can be found from both studies. The UID comparison
      // ignores case.
      boolean isPriorKeyImage = !newKoIod.getStudyInstanceUID().equalsIgnoreCase(getStudy().getStudyInstanceUID());
        if( isPriorKeyImage ) {
          itsLogger.debug("Creating copy KO IOD.");
          copyKoIod = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(
                  theKeyImageSetElementToSave.getStudy().getStudyInstanceUID(),
                  theKeyImageSetElementToSave.getImageSeriesInstanceUID(),
                  theKeyImageSetElementToSave.getImageSOPInstanceUID(),
                  theKeyImageSetElementToSave.getImageSOPClassUID(),
                  referencedImageFrame,
                  newPrInstance,
                  getKeyImageSeriesInstanceUID(getStudy().getStudyInstanceUID()),
                  MUIDFactoryProxy.getUID());
          updateKeyObjectWithStudyInformation(theKeyImageSetElementToSave, getStudy(), copyKoIod);

          itsLogger.debug("Setting Identical Documents Sequence in KO and in its copy.");
          //link copied KO with the original KO
          newKoIod.addIdenticalDocumentsSequence(copyKoIod.getStudyInstanceUID(), copyKoIod.getSeriesInstanceUID(), copyKoIod.getSOPInstanceUID(), "1.2.840.10008.5.1.4.1.1.88.59" /*Key Object Selection Document*/);

          //link original KO with the copied KO
          copyKoIod.addIdenticalDocumentsSequence(newKoIod.getStudyInstanceUID(), newKoIod.getSeriesInstanceUID(), newKoIod.getSOPInstanceUID(), "1.2.840.10008.5.1.4.1.1.88.59" /*Key Object Selection Document*/);
        }

        itsLogger.debug("Creating Key Object instance.");
      // The original KO goes into the study of the key image's source image; its copy goes into
      // the current study.
      newKoInstance = convertToDICOMInstance(newKoIod, itsStudyManager.getStudy(theKeyImageSetElementToSave.getImageStudyInstanceUID()));
      if(newKoInstance == null) {
    	  itsLogger.error("Could not create Key Object instance for KO.");
          throw new DICOMProxyException("Could not create Key Object instance for KO.");
      }

      if( copyKoIod != null ) {
        itsLogger.debug("Creating Key Object instance copy.");
        copyKoInstance = convertToDICOMInstance(copyKoIod, getStudy());
            if(copyKoInstance == null) {
                itsLogger.error("Could not create Key Object instance copy for KO.");
                throw new DICOMProxyException("Could not create Key Object instance copy for KO.");
      }
          // have it available to be sent as a new dicom instance to the server
          theKeyImageSetElementToSave.setLinkedKOInstance(copyKoInstance);
        }

      // used to send the key obj DICOM instance to the server
      theKeyImageSetElementToSave.setKOInstance(newKoInstance);
      
      // used to send the PR DICOM instance to the server
      theKeyImageSetElementToSave.setPRInstance(newPrInstance );
      
      // if we are dealing with a secondary capture KO, then we need mark the new (converted KO) DICOM Instance's DICOM object as a secondary capture object
      if(theKeyImageSetElementToSave.isSecondaryCapture()) {
        DICOMDataObjectProxy aDdo = newKoInstance.getDICOMObject();
        
        if( aDdo instanceof ReadWritableDICOMDataObjectProxy ) {
          ReadWritableDICOMDataObjectProxy aRwDdo = (ReadWritableDICOMDataObjectProxy)aDdo;
          
          PrivateVR privateVR = new PrivateVR("TORVODOR0", aDdo.getEndian());
          privateVR.setGroup(35);
          privateVR.setElement(115);
          
          String aScType = "UNKNOWN";
          // The element's own collage/3D type wins; otherwise the image is tested for 3D before
          // collage, and "UNKNOWN" remains if neither matches.
          if(theKeyImageSetElementToSave instanceof SecondaryCaptureKeyImagePresentationInfo) {
            SecondaryCaptureKeyImagePresentationInfo aScElement = (SecondaryCaptureKeyImagePresentationInfo)theKeyImageSetElementToSave;
            aScType = aScElement.isCollage() ? "COLLAGE" : "3D";
          } else { // otherwise the type is determined from the image itself
            // we check first the 3D key image
            if(is3DKeyImage(theKeyImageSetElementToSave.getImage()))
              aScType = "3D";
            else if(isCollageKeyImage(theKeyImageSetElementToSave.getImage()))
              aScType = "COLLAGE";
          }
          
          privateVR.setData(aScType);
          
          // add this new private VR to the new KO DICOM instance
          aRwDdo.replaceVR(privateVR);
          
        } else {
          itsLogger.error("The new Key Image DICOM instance is unexpectedly read-only and therefore it couldn't be marked as a secondary capture.");
        }
        
        
      }
      // Sending happens only after the PR, the KO and any secondary capture mark are in place on
      // the element.
      if (theSendToServer){
        saveKeyObjectAndPresentationStateAndSendToServer(theKeyImageSetElementToSave);
      }      
      
    } catch (DICOMProxyException | RendererException | RendererFatalException | FileNotFoundException e) {
      itsLogger.error("Exception while saving the key image", e);
      success = false;
    }
    return success;

  }

  /**
   * Builds the KO DICOM object in native memory, files it under a KO series of the passed study,
   * and returns the new instance, or null if conversion or filing failed.
   */
  private DICOMInstance convertToDICOMInstance (KeyImageObjectSelectionDocumentIOD theNewKO, Study theStudy) throws DICOMProxyException, RendererException, RendererFatalException
  {

    String aKOSeriesUID = theNewKO.getSeriesInstanceUID();
    Series aSeriesFromStudy = theStudy.getSeries(aKOSeriesUID);

    // The series number is taken from an existing series with the same UID. A missing or
    // non-numeric number leaves the KO's own number unchanged.
    try {
      if( aSeriesFromStudy != null ) {
        theNewKO.setSeriesNumber(Integer.parseInt(aSeriesFromStudy.getSeriesNumber()));
      }
    } catch( Exception e ) {
      // just ignore it
    }
    
    ReadWritableDICOMDataObjectProxy aKeyObjectDDO = new ReadWritableDICOMDataObjectProxy();
    
    // The handle is valid only while locked; the finally block unlocks it even if the native save
    // throws.
    long aKeyObjectDicomObjectHandle = aKeyObjectDDO.lockHandle();
    
    // convert the KO IOD
    boolean isSaved = false;
    try {
      isSaved = TorvodorNativeRenderer.saveKeyImageObjectSelectionDocumentIODToMemory(theNewKO,  aKeyObjectDicomObjectHandle);
    } finally {
      // A zero handle means nothing was locked.
      if( aKeyObjectDicomObjectHandle != 0) {
        aKeyObjectDDO.unlockHandle();
        aKeyObjectDicomObjectHandle = 0l;
      }
    }
    
    DICOMInstance newKeyImageDICOMInstance = null;
    
    if(isSaved) {
      // create a KO series to this study - this series object will hold the KO image object
      Series aSeries = null;
      aKOSeriesUID = theNewKO.getSeriesInstanceUID();
      
      if(itsLogger.isDebugEnabled())
        itsLogger.debug(" KO Series "+aKOSeriesUID+"created ");
      
      // Either get the existing KO series in the study or create a new one if already has not been created
      aSeriesFromStudy = theStudy.getSeries(aKOSeriesUID);
      
      // A new KO series takes its series attributes from the converted KO object itself.
      if(aSeriesFromStudy == null){
        aSeries = new KOSeries();
        aSeries.setAttributes(aKeyObjectDDO);
        aSeries.setDICOMObject(aKeyObjectDDO);
        theStudy.addSeries(aSeries);
      }else if(aSeriesFromStudy instanceof KOSeries){
        aSeries = (KOSeries)aSeriesFromStudy;
        if(!StringUtils.isNullOrEmpty(aSeries.getStationName())) { //attaching station name from the series to the KO
          DICOMAttributeModification[] modifications = new DICOMAttributeModification[3];
          modifications[1] = new DICOMAttributeModification(0x0008, 0x1010 /*Station Name*/, 1, aSeries.getStationName());
          aKeyObjectDDO.applyModifications(modifications);
        }
      }
      /*
       *  It is actually a KO thus its a DICOMInstance rather than Image
       */
      if(aSeries != null){
        // Study comments are looked up by the KO's own study UID, which is the prior study for the
        // original KO of a prior key image.
        StudyComments aStudyComments = AddStudyComments.getStudyComments(aKeyObjectDDO.getString("StudyInstanceUID"));
        if(aStudyComments != null){
          DICOMAttributeModification[] modifications = new DICOMAttributeModification[3];
          modifications[1] = new DICOMAttributeModification(0x0010, 0x21B0 /*Additional Patient History*/, 1, StringUtils.getEmptyStringForNull(aStudyComments.getAdditionalPatientHistory()));
          aKeyObjectDDO.applyModifications(modifications);
        }

        // The instance class is chosen from the converted object's SOP Class UID.
        newKeyImageDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aKeyObjectDDO.getString("SOPClassUID"));
        newKeyImageDICOMInstance.setAttributes(aKeyObjectDDO);
        newKeyImageDICOMInstance.setDICOMObject(aKeyObjectDDO);
        aSeries.addDICOMInstance(newKeyImageDICOMInstance);
      }

    }
    else {
      itsLogger.error("Failed to convert the key images to DICOM format ");
    }

    // free the object at the end
    aKeyObjectDDO.freeInstance();
    return newKeyImageDICOMInstance;

  }

  /**
   * Patient and study fields come from the passed study, so a copy KO carries the current study's
   * patient and study data. The ROI, sequence, instance number and descriptions always come from
   * the element.
   */
  private void updateKeyObjectWithStudyInformation(KeyImageSetElement theKeyImageSetElement, Study theStudy, KeyImageObjectSelectionDocumentIOD theKeyObject) {
    //setting patient and study information of the original or the Prior Study
    theKeyObject.setPatientName(theStudy.getPatientName());
    theKeyObject.setPatientID(theStudy.getPatientID());
    theKeyObject.setPtIdIssuer(theStudy.getPtIDIssuer());
    theKeyObject.setPatientBirthDate(theStudy.getPatientBirthDate());
    theKeyObject.setPatientSex(theStudy.getPatientSex());
    theKeyObject.setReferringPhysicianName(theStudy.getReferPhysician());
    theKeyObject.setStudyIntsnceUID(theStudy.getStudyInstanceUID());
    theKeyObject.setStudyDate(theStudy.getStudyDate());
    theKeyObject.setStudyTime(theStudy.getStudyTime());
    theKeyObject.setStudyID(theStudy.getStudyID());
    theKeyObject.setAccessionNumber(theStudy.getAccessionNumber());


    // The ROI is kept in the original image's coordinates, not those of any derived view.
    theKeyObject.setROI(theKeyImageSetElement.getOrginalROI());  // this is in terms of ROI created on the original image
    theKeyObject.setSequenceID(theKeyImageSetElement.getSequenceID());
    theKeyObject.setInstanceNumber(theKeyImageSetElement.getInstanceNumber());
    theKeyObject.setAnnotatedKeyImage(theKeyImageSetElement.isKeyImageAutoGenerated());

    String aDescription = theKeyImageSetElement.getDescription();
    theKeyObject.setKeyImageSeriesDescription(theKeyImageSetElement.getSeriesDescription());
    theKeyObject.addKeyImageDescription(aDescription);
  }

	/**
	 * Builds a DICOM presentation state for the element, stores it in the study's PR series and
	 * returns the new instance. Every failure is logged and swallowed, so callers get null instead
	 * of an exception.
	 */
	private DICOMInstance savePRInstance(
			KeyImageSetElement theKeyImageSetElement,
			SpineLabelSharingType theSpineLabelSharingType)
	throws DICOMProxyException, RendererException, RendererFatalException {
		ReadWritableDICOMDataObjectProxy aPSDDO = null;
		DICOMInstance newPSDICOMInstance = null;
		try {
			String aDescription = "@KeyImage@ MergePACS Generated PR Series";
			Study elementStudy = theKeyImageSetElement.getStudy();
			Study managerStudy = itsStudyManager.getStudy(elementStudy.getStudyInstanceUID());
			PresentationState aPS = theKeyImageSetElement.getPresentationState();
			String aPresentationXMLBlob = "";

			// If the feature flag to use GSPS only is enabled then boolean createGSPSOnly is TRUE else it is FALSE
			// TRUE by default
			String createGSPSOnlyProperty =
				PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.CreateGSPSOnly.Enabled", "TRUE");
			boolean createGSPSOnly = StringUtils.stringToBoolean(createGSPSOnlyProperty);

			// The XML blob is built only for color presentation states while the GSPS-only setting
			// is on. Otherwise an empty string is passed and no XML is carried in the IOD.
			if (aPS instanceof ColorPresentationState && createGSPSOnly) {
				// Convert the XML to a string representation so that we can generate the private tag that reproduces the XML
				aPresentationXMLBlob = getPresentationXMLBlob(theKeyImageSetElement);
			}
			PresentationStateIOD aPresentationStateIOD =
				StudyPresentationUtil.getPresentationStateIOD(
						aPS,
						elementStudy,
						true,
						true,
						false,
						theKeyImageSetElement.getOrginalROI().getSize(),
						aDescription,
						getPRSeriesInstanceUID(elementStudy.getStudyInstanceUID()),
						aPresentationXMLBlob);
			// Add the slice position indicator and/or spine labels

			boolean aHasSlicePositionIndicator = aPS != null &&
			aPS.getSlicePositionIndicator() != null;
			KeyImageRenderer aKeyImageRenderer = null;
			try {
				aKeyImageRenderer = new KeyImageRenderer(theKeyImageSetElement);
				if (aHasSlicePositionIndicator) {
					aPresentationStateIOD.exportSlicePositionIndicatorAsGraphicObjects(aPS, aKeyImageRenderer);
				}



				// Spine labels are exported only when the IOD was built with a spine label blob.
				if (aPresentationStateIOD.hasSpineLabelBlob()) {
					aPresentationStateIOD.exportSpineLabelAnnotation(aPS, aKeyImageRenderer);
				}
			}
			finally {
				if (aKeyImageRenderer != null) {
					aKeyImageRenderer.freeInstance();
				}
			}

			aPSDDO = new ReadWritableDICOMDataObjectProxy();
			String aPRSeriesUID = aPresentationStateIOD.getSeriesInstanceUID();
			Series aSeriesFromStudy = managerStudy.getSeries(aPRSeriesUID);
			// If the series number cannot be parsed, the IOD keeps whatever series number it
			// already had.
			try {
				if (aSeriesFromStudy != null) {
					aPresentationStateIOD.setSeriesNumber(Integer.parseInt(aSeriesFromStudy.getSeriesNumber()));
				}
			}
			catch (Exception e) {
				// A malformed series number is not fatal; continue without it.
			}

			boolean isSaved = false;
			long aPsDicomObjectHandle = aPSDDO.lockHandle();
			try {
				isSaved =
					TorvodorNativeRenderer.savePresentationStateToMemory(
							aPresentationStateIOD,
							aPsDicomObjectHandle);
			}
			finally {
				if (aPsDicomObjectHandle != 0L) {
					aPSDDO.unlockHandle();
					aPsDicomObjectHandle = 0L;
				}
			}

			// When the save reports failure, only an error is logged and the method returns null.
			if (isSaved) {
				PRSeries aSeries = null;
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug(" PR Series " + aPRSeriesUID + "created ");
				}
				//Add the PR to a new series
				if (aSeriesFromStudy == null) {
					aSeries = new PRSeries();
					aSeries.setAttributes(aPSDDO);
					aSeries.setDICOMObject(aPSDDO);
					managerStudy.addSeries(aSeries);
				}
				//Otherwise reuse the existing PR series
				else if (aSeriesFromStudy instanceof PRSeries) {

					aSeries = (PRSeries) aSeriesFromStudy;
					//Add the series' StationName to subsequent PRs for this series
					if (!StringUtils.isNullOrEmpty(aSeries.getStationName())) {
						DICOMAttributeModification[] modifications =
							new DICOMAttributeModification[3];
						modifications[1] =
							new DICOMAttributeModification(0x8, 4112, 1,
							aSeries.getStationName());

						// Add the modifications to the DICOMDataObjectProxy
						aPSDDO.applyModifications(modifications);
					}

				}
				if (aSeries != null) {
					// Add Additional Patient History to key images
					StudyComments aStudyComments =
						AddStudyComments.getStudyComments(aPSDDO.getString("StudyInstanceUID"));
					if (aStudyComments != null) {
						// write the additional patient history into the PS object
						// AdditionalPatientHistory -- tag 0010,21B0
						DICOMAttributeModification[] modifications =
							new DICOMAttributeModification[3];
						modifications[1] =
							new DICOMAttributeModification(0x0010, 0x21B0, 1,
							StringUtils.getEmptyStringForNull(aStudyComments.getAdditionalPatientHistory()));
						// Add the modifications to the DICOMDataObjectProxy
						aPSDDO.applyModifications(modifications);
					}
					// Create DICOM instance and add it to series
					newPSDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aPSDDO.getString("SOPClassUID"));
					newPSDICOMInstance.setAttributes(aPSDDO);
					newPSDICOMInstance.setDICOMObject(aPSDDO);

					aSeries.addDICOMInstance(newPSDICOMInstance);
				}
			}
			else {
				itsLogger.error("Failed to convert the presentation state to DICOM");
			}
		}
		catch (Exception theException) {
			itsLogger.error("Failed to convert the presentation state to DICOM", theException);
		}
		finally {
			if (aPSDDO != null) {
				aPSDDO.freeInstance();
			}
		}

		return newPSDICOMInstance;
	}

	/**
	 * Returns an empty string if anything fails while writing, so the caller then builds the IOD
	 * without the XML.
	 */
	private String getPresentationXMLBlob(KeyImageSetElement theKeyImageSetElement) {
		String aResult = "";
		OutputStream outStream = null;
		XMLPrintStream xmlStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			xmlStream = new XMLPrintStream(outStream);

			xmlStream.println(GenerateXML.startTag("KeyImagePresentationSpace"));

			// The KeyImageROI is written as an empty rectangle
			xmlStream.printElement("KeyImageROI", new Rectangle(0, 0, 0, 0));

			theKeyImageSetElement.getPresentationState().getParent().getParent().getParent().writeXML(xmlStream);

			// This field indicates whether the element is a secondary capture or a 2D key image
			if (theKeyImageSetElement instanceof SecondaryCaptureKeyImagePresentationInfo) {
				// Secondary captures and 2D key images are told apart by which version element is
				// written.
				GenerateXML.writeString(xmlStream, "KeyImageSCVersionNumber", "0.1");
			}
			else {
				GenerateXML.writeString(xmlStream, "KeyImage2DVersionNumber", "0.3");
			}

			xmlStream.println(GenerateXML.endTag("KeyImagePresentationSpace"));
			aResult = outStream.toString();
		} catch (Exception anException) {
			itsLogger.error("Caught unhandled exception in getPresentationXMLBlob", anException);
		} finally {
			try {
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
			}
		}
		return aResult;
	}

	/**
	 * Saves the KO, the PR and the linked KO of the element as DICOM files
	 * under the GSPS path and transfers them to the server.
	 *
	 * @param theKeyImageSetElement
	 *            This KeyimageSetElement that contains the KO and the PS
	 */
	private void saveKeyObjectAndPresentationStateAndSendToServer(KeyImageSetElement theKeyImageSetElement)
	throws DICOMProxyException, FileNotFoundException {

		// Files are keyed by SOP Instance UID, so an instance that appears twice is transferred
		// once.
		HashMap<String, StudyPresentationUtil.LocalFileInfo> aHashMap =
			new HashMap<String, StudyPresentationUtil.LocalFileInfo>();
		String aPresentationPath =
			TorvodorApplicationDirectoryLocator.getGSPSPathFile().getAbsolutePath();

		DICOMInstance aLinkedKOInstance = theKeyImageSetElement.getLinkedKOInstance();
		DICOMInstance aPrInstance = theKeyImageSetElement.getPRInstance();
		DICOMInstance aKoInstance = theKeyImageSetElement.getKOInstance();

		// Save the KO to the drive
		StudyPresentationUtil.LocalFileInfo aKeyImageFileInfo =
			saveDICOMInstanceToFileSystem(aKoInstance, aPresentationPath);
		aHashMap.put(aKoInstance.getSOPInstanceUID(), aKeyImageFileInfo);

		if (aPrInstance != null) {
			// Save the PR to the drive
			StudyPresentationUtil.LocalFileInfo aPRFileInfo =
				saveDICOMInstanceToFileSystem(aPrInstance, aPresentationPath);
			aHashMap.put(aPrInstance.getSOPInstanceUID(), aPRFileInfo);
		}

		// Save the linked KO to the drive
		if (aLinkedKOInstance != null) {
			StudyPresentationUtil.LocalFileInfo aKOFileInfo =
				saveDICOMInstanceToFileSystem(aLinkedKOInstance, aPresentationPath);
			aHashMap.put(
					aLinkedKOInstance.getSOPInstanceUID(),
					aKOFileInfo);
		}

		// Transfer them off to the server
		StudyPresentationUtil.transferDICOMFilesToServer(itsStudyManager, aHashMap);
	}

	private StudyPresentationUtil.LocalFileInfo
	saveDICOMInstanceToFileSystem(DICOMInstance theDICOMInstance, String theDirectoryPath)
	throws DICOMProxyException {
		DICOMDataObjectProxy aDICOMProxy = theDICOMInstance.getDICOMObject();

		String aSeriesInstanceUID =
			aDICOMProxy.getString("SeriesInstanceUID");
		String aStudyInstanceUID =
			aDICOMProxy.getString("StudyInstanceUID");
		String anAccessionNumber =
			aDICOMProxy.getString("AccessionNumber");
		String aPatientID =
			aDICOMProxy.getString("PatientID");
		String aPtIdIssuer =
			aDICOMProxy.getString("IssuerOfPatientID");
		String aPatientName =
			aDICOMProxy.getString("PatientName");
		String aModality =
			aDICOMProxy.getString("Modality");
		String aSopUID = theDICOMInstance.getSOPInstanceUID();
		String aSeriesDirPath = theDirectoryPath + File.separatorChar + aStudyInstanceUID + File.separatorChar + aSeriesInstanceUID;
		File studyDir = new File(aSeriesDirPath);
		if (!studyDir.exists()) {
			studyDir.mkdirs();
		}
		String aPath = studyDir.getAbsolutePath() + File.separatorChar + aSopUID + ".dcm";
		aDICOMProxy.saveToFile(
				aPath,
				"DICOMClib",
		"DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
		return new StudyPresentationUtil.LocalFileInfo(aPath,
				aStudyInstanceUID,
				anAccessionNumber,
				aPatientID,
				aPtIdIssuer,
				aPatientName,
				aModality);
	}

	/**
	 * Returns the UID of the series with the latest date, using time to break ties, or null for an
	 * empty collection. Dates and times are compared as strings, so "20200101" counts as later
	 * than "20191231". On a full tie the first series seen is kept, because the comparison is
	 * strict.
	 */
	private String getMostRecentSeriesUid(Collection<Series> serieses) {
		Series mostRecentSeries = null;
		String mostRecentDate = null;
		String mostRecentTime = null;
		for (Series series : serieses) {
			String seriesDate = series.getSeriesDate();
			String seriesTime = series.getSeriesTime();
			if (mostRecentDate == null ||
					mostRecentDate.compareTo(seriesDate) < 0 ||
					(mostRecentDate.compareTo(seriesDate) == 0 &&
							mostRecentTime.compareTo(seriesTime) < 0)) {
				mostRecentDate = seriesDate;
				mostRecentTime = seriesTime;
				mostRecentSeries = series;
			}
		}

		return (mostRecentSeries == null) ? null : mostRecentSeries.getSeriesInstanceUID();
	}

	/**
	 * Finds the KO series UID to use for a study.
	 *
	 * @param studyInstanceUid The Study Instance UID to search for key images.
	 * @return The UID of the most recent KO series of the study, or a newly
	 * generated UID if there is none.
	 */
	private String getKeyImageSeriesInstanceUID(String studyInstanceUid) {
		// The choice is cached per study, so every KO that this manager saves for a study goes
		// into the same series.
		String seriesInstanceUid = itsKoSeriesUids.get(studyInstanceUid);

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			Collection<Series> koSerieses = new ArrayList<Series>();

			// Candidates come from KO instances already attached to entries of this study, and
			// then from the study's KOManager.
			for (KeyImageSetElement keyImageFrame : itsEntries) {
				if (null != keyImageFrame && null != keyImageFrame.getKOInstance() && null != keyImageFrame.getKOInstance().getOwner()) {
					Series koSeries = keyImageFrame.getKOInstance().getOwner();
					Study koStudy = koSeries.getOwner();
					if ((koStudy != null) && (studyInstanceUid.equals(koStudy.getStudyInstanceUID()))) {
						koSerieses.add(koSeries);
					}
				}
			}

			KOManager koManager = itsKOManagers.get(studyInstanceUid);
			if (koManager != null) {
				for (KOSeries koSeries: koManager.getKOSeries()) {
					if (koSeries != null) {
						Study koStudy = koSeries.getOwner();
						if (koStudy != null && studyInstanceUid.equals(koStudy.getStudyInstanceUID())) {
							koSerieses.add(koSeries);
						}
					}
				}
			}

			seriesInstanceUid = getMostRecentSeriesUid(koSerieses);
		}

		// A fresh UID is generated only when no existing KO series was found. It is then cached
		// like a found one.
		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			seriesInstanceUid = MUIDFactoryProxy.getUID();
		}

		itsKoSeriesUids.put(studyInstanceUid, seriesInstanceUid);

		return seriesInstanceUid;
	}

	/**
	 * Same rules as the KO lookup, applied to PR series and the separate PR cache.
	 */
	private String getPRSeriesInstanceUID(String studyInstanceUid) {
		String seriesInstanceUid = itsPrSeriesUids.get(studyInstanceUid);

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			Collection<Series> prSerieses = new ArrayList<Series>();

			for (KeyImageSetElement keyImageFrame : itsEntries) {
				if (null != keyImageFrame && null != keyImageFrame.getPRInstance() && null != keyImageFrame.getPRInstance().getOwner()) {
					Series prSeries = keyImageFrame.getPRInstance().getOwner();
					Study prStudy = prSeries.getOwner();
					if ((prStudy != null) && (studyInstanceUid.equals(prStudy.getStudyInstanceUID()))) {
						prSerieses.add(prSeries);
					}
				}
			}

			KOManager koManager = itsKOManagers.get(studyInstanceUid);
			if (koManager != null) {
				for (PRSeries prSeries: koManager.getPRSeries()) {
					if (prSeries != null) {
						Study prStudy = prSeries.getOwner();
						if (prStudy != null && studyInstanceUid.equals(prStudy.getStudyInstanceUID())) {
							prSerieses.add(prSeries);
						}
					}
				}
			}

			seriesInstanceUid = getMostRecentSeriesUid(prSerieses);
		}

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			seriesInstanceUid = MUIDFactoryProxy.getUID();
		}

		itsPrSeriesUids.put(studyInstanceUid, seriesInstanceUid);

		return seriesInstanceUid;
	}

	/**
	 * Pre-increments, so the first call after construction returns 1 when the field starts at 0.
	 */
	private int incrementMaxSequenceID() {
		itsMaxSequenceID++;
		return itsMaxSequenceID;
	}

	private int incrementMaxInstanceID() {
		itsMaxInstanceID++;
		return itsMaxInstanceID;
	}

	/**
	 * Returns false when no key image client is available or when there is nothing to mark.
	 * Otherwise it returns true only if the server result is zero or more.
	 */
	private boolean markConvertedKeyImage(String theStudyUID,
			String theStudyDescription) {

		boolean isSavedToServer = false;
		boolean isConvertedFromV5 = itsStudyManager.containsV5KeyImages(theStudyUID);

		KeyImageSetServiceClient aKeyImageClient =
			getKeyImageSetServiceClient(theStudyUID);
		if (null == aKeyImageClient) {
			itsLogger.debug("saveToServer() KEY IMAGE SET CLIENT NULL");
			return isSavedToServer;
		}

		HashSet<Integer> convertedKeyImageSets = new HashSet<Integer>();
		for (KeyImageSetElement aKeyImageFrameCollectionElementImpl : itsEntries) {
			// Null or negative database ids are skipped. The set drops ids that occur more than
			// once.
			Integer aDatabaseId = aKeyImageFrameCollectionElementImpl.getDatabaseId() ;
			if (aDatabaseId != null && aDatabaseId >-1){
				convertedKeyImageSets.add(aDatabaseId);
			}
		}

		// The server is called when there are database ids to mark, or when the study holds key
		// images in the older format. In the second case the call is made even if the id set is
		// empty.
		if (!convertedKeyImageSets.isEmpty() || isConvertedFromV5) {
			int aMarkKeyImageSetAsConverted =
				aKeyImageClient.markKeyImageSetAsConverted(theStudyUID,
						convertedKeyImageSets, isConvertedFromV5);
			isSavedToServer = aMarkKeyImageSetAsConverted > -1;
		}
		return isSavedToServer;
	}

    
    /**
     * Shared between one save call and its load handlers; itsMonitor is the lock and wait object
     * for the counters.
     */
    private static class KeyImageGenerateJob {

    	public int itsImagesToGenerate = 0, itsImagesGenerated = 0;
    	public final Object itsMonitor = new Object();

    }
	/**
	 * Events are sent only for studies served remotely. A logging failure is written as a warning
	 * and not passed on.
	 */
	private void logKeyImageSetEvent(String theSOPInstanceUID) {
		String aPrimaryStudyInstanceUID = itsStudySynopsis.getStudyInstanceUid();
		StudyLocator aStudyLocator = itsStudyManager.getStudyLocator(aPrimaryStudyInstanceUID);

		if (aStudyLocator != null && !aStudyLocator.isFileURL()) {
			TorvodorEventServiceClient anTorvodorEventServiceClient = WebServiceClientCache.getInstance()
					.getTorvodorEventServiceClient(aStudyLocator.getServerURL());
			ViewerEventInfo aViewerEventInfo = new ViewerEventInfo();

			aViewerEventInfo.setStudyInstanceUid(aPrimaryStudyInstanceUID);
			aViewerEventInfo.setAccession(itsStudySynopsis.getAccessionNumber());
			aViewerEventInfo.setPatientName(itsStudySynopsis.getPatientName());
			aViewerEventInfo.setPatientMRN(itsStudySynopsis.getPatientId());
			aViewerEventInfo.setPtIDIssuer(itsStudySynopsis.getPtIdIssuer());
			aViewerEventInfo.setModality(itsStudySynopsis.getModality());
			aViewerEventInfo.setSopInstanceUid(theSOPInstanceUID);

			try {
				anTorvodorEventServiceClient.logKeyImageSetEvent(aViewerEventInfo);
			} catch (Exception anEventLoggingException) {
				itsLogger.warn("Failure logging set key image event", anEventLoggingException);
			}
		}
	}

	/**
	 * @return false if no recorded key image set for this study
	 */
	private boolean loadFromServer(String theStudyUID) {
		boolean gotFromServer = false;
		KeyImageSetServiceClient aKeyImageClient = getKeyImageSetServiceClient(theStudyUID);
		if (null != aKeyImageClient) {
			long wsStartTime = System.nanoTime();
			RemoteKeyImageSet aKeyImageSet = aKeyImageClient.getDefaultKeyImageSet(theStudyUID);
			itsLogger.debug("WS Profile:Time taken to get the KeyImageSet "
					+ (System.nanoTime() - wsStartTime) * 1E-6 + "ms");
			// With no set on the server this returns false and nothing is cached.
			if (null != aKeyImageSet) {
				readRemoteKeyImageSet(aKeyImageSet);
				gotFromServer = true;
				// we need to know if any of the image studies contained
				// V5 key images:
				if (aKeyImageSet.isConvertedFromV5()) {
					// The V5 flag is keyed by the set's own study UID, which may differ from the
					// requested one.
					itsStudyManager.setContainsV5KeyImages(aKeyImageSet.getStudyInstanceUid(), true);
				}
				// cache the key image set in the study summary
				StudySummary aStudySummary = itsStudyManager.getStudySummary(theStudyUID);
				if (aStudySummary != null) {
					aStudySummary.setKeyImageSet(aKeyImageSet);
				}
			}
		}

		return gotFromServer;
	}

	private KeyImageSetServiceClient getKeyImageSetServiceClient(String studyUID) {
		KeyImageSetServiceClient kiClient = null;

		StudyLocator studyLocator = itsStudyManager.getStudyLocator(studyUID);
		// No client for a missing locator or a file URL, so loadFromServer then returns false.
		if (studyLocator != null && !studyLocator.isFileURL()) {
			String serverURL = studyLocator.getServerURL();
			kiClient = WebServiceClientCache.getInstance().getKeyImageSetServiceClient(serverURL);
		} else {
			if (itsLogger.isInfoEnabled()) {
				itsLogger.info("getKeyImageSetServiceClient: studyLocator is NULL");
			}
		}

		return kiClient;
	}

	public Map<Integer, BufferedImage> generateKeyImages(SeriesKeyImageWindow keyImageWindow,
			boolean includeCollages) {
		Map<Integer, BufferedImage> anImageMap = new HashMap<Integer, BufferedImage>(getImageFrameCount());

		ImageWindow firstWindow = keyImageWindow.getFirstImageWindow();
		final Dimension firstWindowSize = new Dimension(firstWindow.getWidth(), firstWindow.getHeight());
		DICOMOverlay dicomOverlay = null;
		if (keyImageWindow.isDICOMOverlayVisible()) {
			dicomOverlay = firstWindow.getPresentationState().getDICOMOverlay(null);
		}
		final boolean areAnnotationsVisible = keyImageWindow.isAnnotationsVisible();

		final KeyImageGenerateJob aKeyImageGenerateJob = new KeyImageGenerateJob();
		aKeyImageGenerateJob.itsImagesToGenerate = getImageFrameCount();

		int firstKeyImageIndex = keyImageWindow.getCurrentImageFrameIndex();
		int keyImageViewports = keyImageWindow.getLayoutModel().getRows()
				* keyImageWindow.getLayoutModel().getCols();

		// first run through the SECONDARY CAPTURE (SC) key images, which
		// already hold their own buffered image
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
			// This pass runs before any image load is started, so no handler can touch the job
			// yet.
			KeyImageSetElement anElement = getKeyImageSetElement(aKeyImageIndex);
			if (anElement instanceof SecondaryCaptureKeyImagePresentationInfo) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Placeholder Key image #" + aKeyImageIndex + " = "
							+ getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
				}
				SecondaryCaptureKeyImagePresentationInfo anScElement = (SecondaryCaptureKeyImagePresentationInfo) anElement;
				// A skipped collage still gets a null entry and is still counted, so the wait can
				// reach the total.
				if (!includeCollages && anScElement.isCollage()) {
					anImageMap.put(aKeyImageIndex, null);
				} else {
					// scale the captured image to fit the first window, centered
					// on a black background
					BufferedImage aSrcBufferedImage = anScElement.getBufferedImage();
					BufferedImage aDstBufferedImage = new BufferedImage(firstWindowSize.width,
							firstWindowSize.height, aSrcBufferedImage.getType());

					int aSrcWidth = aSrcBufferedImage.getWidth();
					int aSrcHeight = aSrcBufferedImage.getHeight();
					int aDstWidth = aDstBufferedImage.getWidth();
					int aDstHeight = aDstBufferedImage.getHeight();

					float aScaleX = (float) aDstBufferedImage.getWidth()
							/ (float) aSrcBufferedImage.getWidth();
					float aScaleY = (float) aDstBufferedImage.getHeight()
							/ (float) aSrcBufferedImage.getHeight();
					// The smaller ratio keeps the whole capture visible. For example, a 1000x500
					// capture in a 400x400 window: scales 0.4 and 0.8 give 0.4, so it draws
					// 400x200 at offset (0,100).
					float aScale = Math.min(aScaleX, aScaleY);

					int aScaledSrcWidth = (int) (aSrcWidth * aScale);
					int aScaledSrcHeight = (int) (aSrcHeight * aScale);

					Graphics2D graphics = aDstBufferedImage.createGraphics();
					graphics.setPaint(Color.black);
					graphics.fillRect(0, 0, aDstWidth, aDstHeight);
					graphics.drawImage(aSrcBufferedImage, (aDstWidth - aScaledSrcWidth) / 2,
							(aDstHeight - aScaledSrcHeight) / 2, aScaledSrcWidth, aScaledSrcHeight, null);
					graphics.dispose();

					anImageMap.put(aKeyImageIndex, aDstBufferedImage);
				}
				aKeyImageGenerateJob.itsImagesGenerated++;
			}
		}

		// for the remaining key images, use the presentation state of the
		// visible viewport that shows the image, or else derive one for the
		// size of the first window, and load the image asynchronously
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
			KeyImageSetElement anElement = getKeyImageSetElement(aKeyImageIndex);
			if (!(anElement instanceof SecondaryCaptureKeyImagePresentationInfo)) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Permanent Key image #" + aKeyImageIndex + " = "
							+ getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
				}
				Image anImage = anElement.getImage();
				int aFrameNumber = anElement.getImageFrameNumber();

				PresentationState presentationState = null;
				// Only indices shown in the current layout have a viewport. For example, with
				// first index 4 and a 2x2 layout, indices 4..7 map to windows 0..3.
				if (aKeyImageIndex >= firstKeyImageIndex
						&& aKeyImageIndex < firstKeyImageIndex + keyImageViewports) {

					DragAndDropWindow dragAndDropWindow = keyImageWindow.getImageWindowManager().getWindows()[aKeyImageIndex
							- firstKeyImageIndex];

					if (dragAndDropWindow instanceof ImageWindow) {
						presentationState = ((ImageWindow) dragAndDropWindow).getPresentationState();
						if (presentationState != null) {
							// work on a copy so that the viewport's own
							// presentation state is left untouched
							presentationState = presentationState.clone();
						}
					}
				}

				if (presentationState == null) {
					presentationState = temp_createPresentationStateForWindowSize(anElement, firstWindow,
							firstWindowSize);
				}

				// Counted as generated even without an image; otherwise the final wait would never
				// reach the total.
				if (presentationState == null) {
					itsLogger.warn("Could not create presentation state for window.");
					anImageMap.put(aKeyImageIndex, null);
					synchronized (aKeyImageGenerateJob.itsMonitor) {
						aKeyImageGenerateJob.itsImagesGenerated++;
					}
				} else {
					ImageLoadedHandler anImageLoadedHandler;
					// The overlay is turned off explicitly, so a cloned viewport state cannot
					// carry its overlay into the output.
					if (dicomOverlay == null) {
						presentationState.setUseDICOMOverlay(false);
					} else {
						// use a separate overlay rather than the one shown in
						// the viewer
						SimpleDICOMOverlay aSimpleDicomOverlay = dicomOverlay.getSimpleDCICOMOverlays(true,
								anImage.getOwner().getModality(), "KEYIMAGE");
						// Fonts are sized against the screen height, not the window size.
						aSimpleDicomOverlay.adjustOverlayFontViewport(Toolkit.getDefaultToolkit()
								.getScreenSize().height);
						presentationState.setDICOMOverlay(aSimpleDicomOverlay);
						presentationState.setUseDICOMOverlay(true);
					}
					// This handler shares the job, the map and the index with the load. The map
					// entry for this index is left to it.
					anImageLoadedHandler = new ImageLoadedForReturnHandler(includeCollages,
							aKeyImageGenerateJob, anImageMap, aKeyImageIndex, presentationState,
							firstWindowSize, areAnnotationsVisible);
					itsStudyManager.loadImage(anImage, aFrameNumber, anImageLoadedHandler);
				}
			}
		}

		// wait for the operation to complete...
		synchronized (aKeyImageGenerateJob.itsMonitor) {
			// The SECONDARY CAPTURE and failed entries are counted here on this thread; the rest
			// are counted by the handlers through this job. The check shares itsMonitor with the
			// counting in this method. If interrupted, the map is returned with only the entries
			// filled so far.
			if (aKeyImageGenerateJob.itsImagesGenerated < aKeyImageGenerateJob.itsImagesToGenerate) {
				try {
					aKeyImageGenerateJob.itsMonitor.wait();
				} catch (InterruptedException e) {
					itsLogger.error("Interrupted while waiting for images to be generated.", e);
				}
			}
		}

		return anImageMap;
	}

	private PresentationState temp_createPresentationStateForWindowSize(KeyImageSetElement element,
			ImageWindow firstWindow, Dimension windowSize) {
		// get object information from element:
		PresentationState originalPs = element.getPresentationState();
		// A clone, so the element's own state is not changed. When the element has no state this
		// returns null, and the caller records a null image.
		PresentationState ps = (originalPs == null) ? null : originalPs.clone();
		Image image = element.getImage();
		int imageFrameNumber = element.getImageFrameNumber();
		ImageFrame imageFrame = (image == null) ? null : image.getImageFrame(imageFrameNumber);
		Renderable renderable = (imageFrame == null) ? null : imageFrame.getRenderable();
		Series series = (image == null) ? null : image.getOwner();
		Study study = (series == null) ? null : series.getOwner();

		// When any part is missing, the clone is returned with its zoom and pan left as they were.
		if (originalPs == null || image == null || imageFrame == null || renderable == null || study == null) {
			itsLogger.warn("Could not extract needed information.");
		} else {
			// extract the image size and original presentation mode:
			Dimension imageSize = ZoomPanUtilities.getImageSize(renderable.getColumns(),
					renderable.getRows(), originalPs.getRotation());
			PresentationMode originalPresentationMode = originalPs.getPresentationMode();
			double originalZoomFactor = originalPs.getZoomFactor();

			ZoomPanData zoomPanData = null;
			PresentationMode presentationMode = originalPresentationMode;
			// if there is no zoom/pan info, or it is just SCALE_TO_FIT, then
			// the zoom/pan
			// data should be based on the modality.
			if (presentationMode == PresentationMode.SCALE_TO_FIT || originalZoomFactor <= 0.0) {
				// for MG, the default is intelligent, unless it is a non-MG
				// image.
				if (MammoUtils.isModalityMG(study.getSeriesModalities()) && !MammoUtils.isNonMGImage(image)) {
					zoomPanData = ZoomPanUtilities.getZoomPanCenterAndFill(imageSize, new Rectangle(
							windowSize));
					presentationMode = PresentationMode.INTELLIGENT;
				}
				// for all other cases, default is SCALE_TO_FIT
				else {
					zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
					presentationMode = PresentationMode.SCALE_TO_FIT;
				}
			} else if (originalPresentationMode == PresentationMode.INTELLIGENT) {
				zoomPanData = temp_getBestCenterAndFill(image, imageSize, firstWindow, windowSize);
			} else if (originalPresentationMode == PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM) {
				zoomPanData = temp_getSynchronizedZoomPan(image, imageSize, firstWindow, windowSize);
			} else {
				// try to use last zoom, but clamp if out of range, otherwise use
				// SCALE_TO_FIT
				Rectangle originalWindowSize = element.getOrginalROI();
				int originalPanX = originalPs.getPanX();
				int originalPanY = originalPs.getPanY();
				double originalZoom = originalPs.getZoomFactor();
				if (originalWindowSize != null) {
					float xRatio = ((float) windowSize.width / (float) originalWindowSize.width);
					float yRatio = ((float) windowSize.height / (float) originalWindowSize.height);
					double newPanX = originalPanX * xRatio;
					double newPanY = originalPanY * yRatio;
					float newZoomX = xRatio * (float) originalZoom;
					float newZoomY = yRatio * (float) originalZoom;
					// For example, going from an 800x600 region at zoom 2 to 400x400 gives ratios
					// 0.5 and 0.667, so the new zoom is 1.0.
					float newZoom = Math.min(newZoomX, newZoomY);

					if (newZoom < 0.1) // minimum
					{
						newZoom = 0.1F;
					}

					// With no pan, the old center (400,300) becomes (200,150) at zoom 1, which
					// gives a new pan of (0,50) in the 400x400 window.
					double oldCenterX = originalWindowSize.width / 2.0 - originalPanX;
					double oldCenterY = originalWindowSize.height / 2.0 - originalPanY;

					// now, when you re-multiply through by the new
					// ratio, you must keep the center invariant
					double newCenterX = oldCenterX * newZoom / originalZoom;
					double newCenterY = oldCenterY * newZoom / originalZoom;

					// now find the new pan:
					newPanX = -(newCenterX - windowSize.width / 2.0);
					newPanY = -(newCenterY - windowSize.height / 2.0);

					boolean isValid = PresentationStateUtils.isValidZoomPan(windowSize, (int) newPanX,
							(int) newPanY, newZoom, ps.getDisplaySize());
					if (isValid) {
						zoomPanData = new ZoomPanData(newZoom, (int) newPanX, (int) newPanY, null);
						presentationMode = PresentationMode.MAGNIFY;
					} else {
						zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
						presentationMode = PresentationMode.SCALE_TO_FIT;
					}
				} else {
					zoomPanData = temp_getFitToScreenZoomFactor(imageSize, windowSize);
					presentationMode = PresentationMode.SCALE_TO_FIT;
				}
			}
			// set the updated zoom/pan data into the presentation state:
			if (zoomPanData != null) {
				ps.setZoomPan(zoomPanData.getZoom(), zoomPanData.getPanX(), zoomPanData.getPanY(),
						presentationMode);
			} else {
				itsLogger.warn("Could not create zoom/pan data.");
			}
		}

		return ps;
	}

	private ZoomPanUtilities.ZoomPanData temp_getFitToScreenZoomFactor(Dimension imageSize,
			Dimension windowSize) {
		// Fits the whole image and centers it. For example, a 512x512 image in a 400x300 window:
		// ratios 0.781 and 0.586 give zoom 0.586 and a 300x300 image, so panX becomes 49 and panY
		// becomes 0.
		ZoomPanUtilities.ZoomPanData zoomPan = new ZoomPanUtilities.ZoomPanData(1.0, 0, 0, null);

		double widthRatio = (double) windowSize.width / (double) imageSize.width;
		double heightRatio = (double) windowSize.height / (double) imageSize.height;
		double ratio = Math.min(widthRatio, heightRatio);
		zoomPan.setZoom(ratio);
		zoomPan.setPanX(-(int) ((imageSize.width * ratio - windowSize.width) / 2.0 + 0.5));
		zoomPan.setPanY(-(int) ((imageSize.height * ratio - windowSize.height) / 2.0 + 0.5));

		return zoomPan;
	}

	private ZoomPanUtilities.ZoomPanData temp_getBestCenterAndFill(Image image, Dimension imageSize,
			ImageWindow firstWindow, Dimension windowSize) {
		ZoomPanData zoomPan = null;
		try {
			ZoomPanUtilities.ZoomPanData centerAndFillZoomPan = ZoomPanUtilities.getZoomPanCenterAndFill(
					imageSize, new Rectangle(windowSize));
			// Intelligent zoom is used only for MG studies whose tissue detection succeeded.
			// Otherwise MG uses center-and-fill with a fixed pan offset.
			if (MammoUtils.isModalityMG(image.getOwner().getOwner().getSeriesModalities())) {
				if (image.isTissueRegionDetectionSucceded()) {
					zoomPan = ZoomPanUtilities.getZoomPanIntelligent(centerAndFillZoomPan, firstWindow);
				}

				// A zoom of zero or below from the intelligent path is also replaced by the fixed
				// offset.
				if (zoomPan == null || zoomPan.getZoom() <= 0) {
					zoomPan = centerAndFillZoomPan;
					Point pan = new Point();
					IntelligentZoomHandler.findFixedZoomPanoffset((float) zoomPan.getZoom(), firstWindow,
							pan);
					zoomPan.setPanX(pan.x);
					zoomPan.setPanY(pan.y);
				}
			}

			if (zoomPan == null) {
				zoomPan = centerAndFillZoomPan;
			}
		} catch (Throwable t) {
			itsLogger.warn("Unknown Exception in getBestCenterAndFill.", t);
		}

		return zoomPan;
	}

    
    /**
     * Gets the zoom and pan for the image that is synchronized with the given window.
     * @param theImage image to retrieve relative zoom and pan.
     * @param theImageSize size of the image the zoom and pan is relative to.
     * @param theWindow reference window that zoom & pan is set relative to.
     * @param theWindowSize the size of the rectangle being zoomed (or image size)
     * @return the zoom and relative pan for the image with respect to the given image window.
     */
    
    private ZoomPanUtilities.ZoomPanData temp_getSynchronizedZoomPan(

    		Image theImage, 
    		Dimension theImageSize,	
    		ImageWindow theWindow, 
    		Dimension theWindowSize) {

    	ZoomPanUtilities.ZoomPanData result = null;

    	try {

    		ZoomPanUtilities.ZoomPanData centerAndFillResult;

    		//This is the result to return if intelligent zoom/pan fails
    		centerAndFillResult = 
    			ZoomPanUtilities.getZoomPanCenterAndFill(

    					theImageSize, 
    					new Rectangle(theWindowSize));

    		if (MammoUtils.isModalityMG(

    				theImage.getOwner().getOwner().getSeriesModalities())) {

    			if (theImage.isTissueRegionDetectionSucceded()) {

    				result = ZoomPanUtilities.getSynchronizedZoomPanIntelligent(

    						centerAndFillResult, 
    						theWindow);

    			}

    			// A zero or negative zoom counts as failure of the intelligent zoom. The
    			// center-and-fill result is then reused and its pan replaced with the fixed offset
    			// for that zoom.
    			if ((result == null) || (result.getZoom() <= 0.0)) {

    				result = centerAndFillResult;
    				Point pan = new Point();

    				IntelligentZoomHandler.findFixedZoomPanoffset(

    						(float) result.getZoom(), theWindow, pan);

    				result.setPanX(pan.x);
    				result.setPanY(pan.y);
    			}
    		}

    		// Non-mammography images always get center-and-fill.
    		if (result == null) {
    			result = centerAndFillResult;
    		}

    	} catch (Throwable theThrowable) {

    		itsLogger.warn("Unknown Exception in getSynchronizedZoomPan.", theThrowable);
    	}

    	// null only when something above threw.
    	return result;
    }

    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(String theDirectoryName)
    {
    	// Does not wait for the images to be written.
    	return generateKeyImageJPEGs(false, theDirectoryName);
    }

    
    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(String theDirectoryName, int theUserOption)
    {
    	return generateKeyImageJPEGs(false, theDirectoryName, theUserOption);
    }

    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(boolean isWaitingNeeded, String theDirectoryName)
    {
    	return saveKeyImages(isWaitingNeeded, theDirectoryName, "jpg");
    }

    
    /**
     * <p>
     * Calls saveKeyImages() passing in 'jpg'
     * </p>
     */
    
    public ArrayList<File> generateKeyImageJPEGs(boolean isWaitingNeeded, String theDirectoryName, int theUserOption)
    {
    	return saveKeyImages(isWaitingNeeded, theDirectoryName, "jpg", theUserOption);
    }

    /**
     * <p>
     * Saves the key images to disk in the given directory.
     * The files are saved with the file extension passed in parameter. 
     * </p>
     */
    public ArrayList<File> saveKeyImages(boolean isWaitingNeeded, String theDirectoryName, String theExtension) {
        // The time-stamp and skip options are not used here.
        return saveKeyImages( isWaitingNeeded, theDirectoryName, theExtension, 0);
    }

    
    
    /**
     * Saves every key image frame as <directory>/KeyImageNN.<ext>. theUserOption decides what
     * happens to a same-named file that existed before the call: 1 skips that image, 2 writes it
     * under a time-stamped name beside the old one, and any other value (0 from the shorter
     * overload) overwrites it. The returned list holds only the paths queued for writing.
     */
    public ArrayList<File> saveKeyImages(
    	final boolean isWaitingNeeded, 
    	final String theDirectoryName, 
    	final String theExtension, 
    	int theUserOption) {

    	ArrayList<File> aFileList = new ArrayList<File>();
		// Read once before the loop, so files written by this call never count as existing. The
		// match is an exact, case-sensitive comparison of name plus extension.
		List<String> anExistingFileList = getListOfFiles(theDirectoryName);
		boolean isWriteImage = false;
		String anExactFileName = null;
		/// Sanity checks.
		
		if (itsStudyManager == null) {
		    throw new NullPointerException("Cannot save key images without a study manager.");
		}
		
		// This helper object coordinates the generation and return of files.
		
		KeyImageGenerateJob aKeyImageGenerateJob = new KeyImageGenerateJob();
		aKeyImageGenerateJob.itsImagesToGenerate = getImageFrameCount();
		
		for (int aKeyImageIndex = 0; aKeyImageIndex < aKeyImageGenerateJob.itsImagesToGenerate; aKeyImageIndex++) {
		    
		    if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("key image #" + aKeyImageIndex + " = " + getKeyImageSetElement(aKeyImageIndex).getImage().getSOPInstanceUID());
		    }
		    
		    // Declare file names.
		    
		    File anImageSaveLocation = new File(theDirectoryName);
		    
		    // Create directory if it does not already exist.
		    
		    if (!anImageSaveLocation.exists()
			    && !anImageSaveLocation.mkdirs()
			    && !anImageSaveLocation.exists()) {
		    		// Reached only when the directory is still missing after mkdirs. The second
		    		// exists() covers it appearing between the first check and a failed mkdirs.
		    		// Saving goes on either way.
		    		itsLogger.warn( "Unable to create temp Key Image directory \"" + theDirectoryName);
		    }
		    
		    // Names are 1-based and at least two digits wide: index 0 gives KeyImage01, index 11
		    // gives KeyImage12, index 99 gives KeyImage100. They follow position in the set, not
		    // the image.
		    anExactFileName = String.format("%sKeyImage%02d%s", "", aKeyImageIndex + 1, "");
		    
		    StringBuilder aKeyImageFileName = new StringBuilder();
		    aKeyImageFileName.append(theDirectoryName).append(File.separator).append(anExactFileName);
		    
		    String extension = "." + theExtension;
		    
		    // Month, day, year, hour (0 to 23), minute and second are written unpadded, so the
		    // suffix changes length. The name is only unique to the second.
		    if (theUserOption == 2 && anExistingFileList.contains(anExactFileName + extension)) {
		    	Date date = new Date();
		    	SimpleDateFormat dateFormatter = new SimpleDateFormat("Mdy_Hms");
		    	String dateAndTime = dateFormatter.format(date);
		    	aKeyImageFileName = new StringBuilder();
		    	aKeyImageFileName.append(theDirectoryName).append(File.separator).append(anExactFileName).append("_").append(dateAndTime);
		    }
		    
		    if (theUserOption == 1) {
		    	// Reset on every pass only for option 1; for all other options it stays false and
		    	// every image is written.
		    	isWriteImage = anExistingFileList.contains(anExactFileName + extension);
		    }
		    
		    if (!isWriteImage) {
		    	
		    	File aKeyImageFile = new File(aKeyImageFileName + extension);
		    	
		    	if (aKeyImageFile != null) {
		    	
			    	
		    		// Load the original image.
		    		
		    		ImageLoadedHandler anImageLoadedHandler = new ImageLoadedForSaveHandler(aKeyImageGenerateJob,
		    				aKeyImageFile, 
		    				getKeyImageSetElement(aKeyImageIndex).getPresentationState(),
		    				getKeyImageSetElement(aKeyImageIndex).getOrginalROI());
		    		
		    		itsStudyManager.loadImage(getKeyImageSetElement(aKeyImageIndex).getImage(), getKeyImageSetElement(aKeyImageIndex).getImageFrameNumber(), anImageLoadedHandler);
			    
			    	// Listed as soon as the load is requested, so unless the caller waits, a
			    	// returned file may not be written yet.
			    	aFileList.add(aKeyImageFile);
			    	
		    	}
				    
		    } else {
		    	synchronized (aKeyImageGenerateJob.itsMonitor) {
		    		aKeyImageGenerateJob.itsImagesGenerated++;
		    	}
		    }
		}
		
		if (isWaitingNeeded) {
			
			// Wait until all images are generated.
			
			synchronized (aKeyImageGenerateJob.itsMonitor) {
			    
			    // The counter is checked while holding the monitor shared with each
			    // ImageLoadedForSaveHandler, so no wait starts after the last image is already
			    // done.
			    if (aKeyImageGenerateJob.itsImagesGenerated < aKeyImageGenerateJob.itsImagesToGenerate) {
				
				try {
				    aKeyImageGenerateJob.itsMonitor.wait();
				} catch (InterruptedException theException) {
				    // On interruption the list is returned without waiting further.
				    itsLogger.error("Interrupted while waiting for images to be generated.", theException);
				}
			    }
			}
		}
		
		return aFileList;
    }

    
    /**
     * Returns a list of secondary capture key image elements related to the original key image
     * with study dependent (local database dependent) <code>theOriginalSopInstanceUID</code>.
     * @param theOriginalSopInstanceUids
     * @return null if no UIDs are given, otherwise the list of matching elements.
     */
    public List<KeyImageSetElement> getRelatedSecondaryCaptureKeyImageFrameCollectionElements(String[] theOriginalSopInstanceUids) {
	
	List<KeyImageSetElement> anImageList = null;
	
	// null for a null or empty array. Otherwise the list is in input order, and UIDs without a
	// match are dropped, so positions need not line up with the input.
	if (theOriginalSopInstanceUids != null && theOriginalSopInstanceUids.length > 0) {
	    
	    anImageList = new ArrayList<KeyImageSetElement>(theOriginalSopInstanceUids.length);
	    
	    for (String anOriginalSopInstanceUid : theOriginalSopInstanceUids) {
		
		KeyImageSetElement anImage = getSecondaryCaptureKeyImage(anOriginalSopInstanceUid);
		
		if (anImage != null) {
		    anImageList.add(anImage);
		}
	    }
	}
	
	return anImageList;
    }

    /**
     * Gets the secondary capture key image that matches the original SOP instance uid if it exists.
     * @param theOrginalSopInstanceUid
     * @return null if the secondary key image is not in the set.
     */
    
    private KeyImageSetElement getSecondaryCaptureKeyImage(String theOrginalSopInstanceUid) {
	
	KeyImageSetElement anImage = null;
	
	// The whole list is scanned, so when several entries match, the last one is returned. UIDs are
	// compared ignoring case.
	for (KeyImageSetElement keyImageImpl : itsEntries) {    
	    if( keyImageImpl != null && keyImageImpl.isSecondaryCapture()){  
		Image image = keyImageImpl.getImage();
		if( image != null
			&& image.getServerIndependentSOPInstanceUID().equalsIgnoreCase(theOrginalSopInstanceUid)) {
		    anImage = keyImageImpl;
		}
	    }
	}
	
	return anImage;
    }

    
    /**
     * Gets the Series Instance UID key images are stored in.
     * @return a newly generated UID if there is no key image associated with the study.
     */
    
    public String getSecondaryCaptureKeyImageSeriesInstanceUid() {
	// Cached after the first call. Otherwise it is taken from the first element of the study's
	// first secondary capture key image set; this needs itsStudySynopsis set.
	if (itsSecondaryCaptureKeyImageSeriesInstanceUid == null) {
	    ImageSet[] keyImageSets = itsStudyManager.getSecondaryCaptureKeyImageSets(itsStudySynopsis.getStudyInstanceUid());
	    if ((keyImageSets != null) && (keyImageSets.length > 0) && (keyImageSets[0].getImageFrameCount() > 0)) {
		ImageSetElement imageSetElement = keyImageSets[0].getImageSetElement(0);
		if ((imageSetElement != null) && (imageSetElement.getImage() != null)) {
		    itsSecondaryCaptureKeyImageSeriesInstanceUid = imageSetElement.getImage().getOwner().getSeriesInstanceUID();
		}
	    }
	}
	// A generated UID is cached too, so later calls keep returning it until key images exist.
	if (itsSecondaryCaptureKeyImageSeriesInstanceUid == null) {
		// Get a new one 
	    itsSecondaryCaptureKeyImageSeriesInstanceUid = MUIDFactoryProxy.getUID();
	}
	return itsSecondaryCaptureKeyImageSeriesInstanceUid;
    }

    
    /**
     * Gets the Series Instance UID key images are stored in.
     *  or <code>null</code> if there is no key images.
     */
    
    private String getSecondaryCaptureKeyImageSeriesInstanceUid(String theStudyInstanceUid) {
	
	// Not cached. Its fallback asks the study's key image manager, which generates a UID when none
	// exists, so null is returned only when there is no such manager.
	String aSeriesInstanceUid = null;
	ImageSet[] aKeyImageSets = itsStudyManager.getSecondaryCaptureKeyImageSets(theStudyInstanceUid);
	if ((aKeyImageSets != null) && (aKeyImageSets.length > 0) && (aKeyImageSets[0].getImageFrameCount() > 0)) {
	    ImageSetElement anImageSetElement = aKeyImageSets[0].getImageSetElement(0);
	    if ((anImageSetElement != null) && (anImageSetElement.getImage() != null)) {
		aSeriesInstanceUid = anImageSetElement.getImage().getOwner().getSeriesInstanceUID();
	    }
	}
	
	if (aSeriesInstanceUid == null) {

		// If no series could be determined from the image set, get it from the key image
		// manager instead.
		
    	KeyImageManager aKeyImageManager = itsStudyManager.getKeyImageManager(theStudyInstanceUid);
    	
		if (aKeyImageManager != null) {
			itsLogger.debug("No Series Instance UID available from the image set...Fetching the Series Instance UID from the key image manager.");
			aSeriesInstanceUid = aKeyImageManager.getSecondaryCaptureKeyImageSeriesInstanceUid();
		}
	}
	
	return aSeriesInstanceUid;
    }

    
    /**
     * Returns a list of secondary capture key images related to the original key image
     * with study dependent (local database dependent) <code>theOriginalSopInstanceUID</code>.
     * @param theOriginalSopInstanceUids
     * @return null if no UIDs are given, otherwise the list of matching images.
     */
    public List<Image> getRelatedSecondaryCaptureKeyImages(String[] theOriginalSopInstanceUids) {
	
	List<Image> anImageList = null;
	List<KeyImageSetElement> aRelatedSecondaryCaptureKeyImageFrameCollectionElements = getRelatedSecondaryCaptureKeyImageFrameCollectionElements(theOriginalSopInstanceUids);
	if (aRelatedSecondaryCaptureKeyImageFrameCollectionElements != null) {
	    anImageList = new ArrayList<Image>(aRelatedSecondaryCaptureKeyImageFrameCollectionElements.size());
	    for (KeyImageSetElement aKeyImageSetElement : aRelatedSecondaryCaptureKeyImageFrameCollectionElements) {
		anImageList.add(aKeyImageSetElement.getImage());
	    }
	}
	return anImageList;
    }

    
    /**
     * Returns the index of the key image with the given UUID.
     * @param theUuid which corresponds to the UUID of the key image to select
     * @return the index of the last matching key image, or -1 if the UUID is not found
     */
    
    private int getKeyImageIndex(String theUuid) {
    	// Returns the index of the last matching entry.
    	int index = -1;
		if (itsEntries != null) { 
			for( Iterator<KeyImageSetElement> it = itsEntries.iterator(); it.hasNext();) {
			    KeyImageSetElement keyImageImpl = it.next();
			    if( StringUtils.equals(keyImageImpl.getUuid(),theUuid)  ) {
			    	index = itsEntries.indexOf(keyImageImpl);
			    }
		    }
		}
		
		return index;
    }

    
    /**
     * Examines pending secondary capture key images to see if they've completed importing.
     * @param imageTransferManager
     * @param pendingScKeyImages
     */
    
    private void processPendingSecondaryCaptureKeyImages(
	    ImageTransferManager imageTransferManager,
	    List<SecondaryCaptureKeyImagePresentationInfo> pendingScKeyImages) {
	
	// Process pending images.
	
	Set<String> updatedStudies = new HashSet<String>();
	Map<String, Series> updatedScSeriesPerStudy = new HashMap<String, Series>();	
	
	for (SecondaryCaptureKeyImagePresentationInfo pendingScKeyImage : pendingScKeyImages) {
	    
	    // Check for SENDING task state to FAILED in case the queue has errored out.
	    
	    if (pendingScKeyImage.getState() == SecondaryCaptureKeyImagePresentationInfo.State.SENDING) {
		
		String queueId = pendingScKeyImage.getQueueID();
		
		if (queueId == null) {
		    
		    itsLogger.warn("Pending SC KI had a null queue id for image " + pendingScKeyImage.getImageSOPInstanceUID());
		    // Without a queue id the transfer can never be checked, so the image is failed at
		    // once.
		    pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.FAILED);
		    updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
		} else {
    		
    		try {
                ImageTransferQueueStatus aQueueEntryStatus = imageTransferManager.getQueueEntryStatus(queueId, pendingScKeyImage.getImageStudyInstanceUID());
                if (aQueueEntryStatus != null) {
                    // Any other status, a null status or a failed status query leaves the image in
                    // SENDING for the next pass.
                    if ("OK".equalsIgnoreCase(aQueueEntryStatus.getStatus())) {
                	// Change state to "Importing".
                	pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING);
                	// The IMPORTING check below runs in the same pass, so an image accepted here
                	// can be completed right away.
                	updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
                    } else if ("ER".equalsIgnoreCase(aQueueEntryStatus.getStatus())) {
                	itsLogger.warn("Pending SC KI encountered an error submitting job with queue id " + queueId + " for image " + pendingScKeyImage.getImageSOPInstanceUID());
                	pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.FAILED);
                	updatedStudies.add(pendingScKeyImage.getImageStudyInstanceUID());
                    }
                }
    		} catch (Exception ex) {
                    itsLogger.warn("Could not obtain queue status for job with queue id " + queueId + " for image " + pendingScKeyImage.getImageSOPInstanceUID());
    		}
    
		}
	    }
	    
	    // Check "Importing" state as it may be import complete.
	    
	    if (pendingScKeyImage.getState() == SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING) {
		
		// Check if the study has updated via the transfer manager.
		
		String aStudyUid = pendingScKeyImage.getImageStudyInstanceUID();
		
		// Check if we've already checked this study.
		
		Series aScSeries = updatedScSeriesPerStudy.get(aStudyUid);

		// A series is cached per study only when found, so a study whose key image series is still
		// missing is queried again for each of its pending images in this run.
		if (aScSeries == null) {
		    StudyInfo studyInfo = itsStudyManager.getStudyInfo(aStudyUid);
		    
		    // Fetch remote study xml not yet fetched atmost once per run.
		    
		    if (studyInfo != null) {
			try {
			    
			    StudyLocator studyLocator = itsStudyManager.getStudyLocator(aStudyUid);
			    
			    if (studyLocator != null) {
				ServerStudyInfoQuery query = new ServerStudyInfoQuery(
					studyLocator.getServerURL(),
					studyLocator.getAuthorizationString(), aStudyUid,
					TorvodorApplicationDirectoryLocator.getImageCachePathFile(), true,
					true);
				StudyInfo studyInfoNew = query.execute();
				studyInfo.merge(studyInfoNew);
				// Released once merged into studyInfo; it is not used afterward.
				studyInfoNew.freeInstance();
			    }
			}
			catch (Exception ex) {
			    itsLogger.error("Couldn't retrieve new study xml for " + aStudyUid + ".", ex);
			    
			}
		    }

		    if ((studyInfo != null)
			    && (studyInfo.getStudy() != null)) {
			aScSeries = studyInfo.getStudy().getSeries(getSecondaryCaptureKeyImageSeriesInstanceUid(aStudyUid));
		    }
		    
		    if (aScSeries != null) {
			updatedScSeriesPerStudy.put(aStudyUid, aScSeries);
		    }
	
		}
		
    		// Check if the SOP instance uid is present within the key image series.
    		
    		Image scImage = aScSeries == null ? null : aScSeries.getImage(pendingScKeyImage.getImageSOPInstanceUID());
    		
    		if (scImage == null) {
    		    itsLogger.info("Secondary capture image " + pendingScKeyImage.getImageSOPInstanceUID() + " has not yet completed its import.");
    		} else {
    		    
    		    itsLogger.info("Secondary capture image " + pendingScKeyImage.getImageSOPInstanceUID() + " has completed importing, completing...");

    		    pendingScKeyImage.setState(SecondaryCaptureKeyImagePresentationInfo.State.COMPLETE);
    		    updatedStudies.add(aStudyUid);
    		    
    		    // Un-pend the image and pull it from the placeholder status,
    		    // to the normal key image.
    		    
    		    KeyImageSetElement scKeyImage = KeyImageManager.this.createSecondaryCaptureKeyImage(pendingScKeyImage, scImage);
                // Replacing in place keeps the key image's position in the set. The placeholder is
                // released only when it was found; otherwise the new element is appended at the
                // end.
                synchronized (KeyImageManager.this) {
                int anIndex = itsEntries.indexOf(pendingScKeyImage);  
                if( anIndex >= 0 ){
                	itsEntries.set(anIndex, scKeyImage);
                	pendingScKeyImage.freeInstance();
                }
                else{
                	itsEntries.add(scKeyImage);
                	itsLogger.warn("Could not find placeholder for KO of SC image with UID=" + pendingScKeyImage.getImageSOPInstanceUID());
                }
                }
    		}
	    
	    }
	}
	
	// Notify about key image changes.
	
	for (String aStudy : updatedStudies) {
	    // One UPDATE per study, however many of its images changed in this pass.
	    notifyKeyImageChangeListeners(aStudy, KeyImageChangeEvent.EventType.UPDATE);
	}
    }

    
    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public int getIndexOfFrameClosestToPoint(String theFrameOfReferenceUID, ImagePositionRelativeToPatient thePoint) {
	return -1;
    }

    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public ArrayList<ReadOnlyImageSet>[] splitAtPositionalSequenceBreaks(int theMinimumSetSize) {
	return null;
    }

    
    /**
     * This method is not supported by the KeyImageManager.
     */
    
    @Override
    public int getImageSubsetNumber() {
	return 0;
    }

    
    public synchronized void saveKODicomObjectsToStudy() {
    	saveKeyObjects(false);
    }

    
    public boolean hasAllKeyImagesLoaded() {
    	if (itsKOManager != null) {
    		// With no key object manager every key image counts as loaded.
    		return !itsKOManager.hasKOMissingRelatedImages() && hasAllKOLoaded;
    	}
    	return true;
    }

    
    public boolean isPRSeriesRelatedToKO(String theSeriesInstanceUID) {
    	// false when there is no key object manager.
    	return itsKOManager != null && itsKOManager.isPRSeriesRelatedToKeyImage(theSeriesInstanceUID);
    }

    
    public boolean isShowAddKeyImageDescriptionDlg() {
    	return itsShowAddKeyImageDescriptionDlg;
    }

	public void setShowAddKeyImageDescriptionDlg(boolean theShowAddKeyImageDescriptionDlg)
	{
		itsShowAddKeyImageDescriptionDlg=theShowAddKeyImageDescriptionDlg;
	}

	public String getLastKeyImageDescription()
	{
	  return itsLastKeyImageDescription;
	}

  public void setLastKeyImageDescription(String theLastKeyImageDescription)
  {
    itsLastKeyImageDescription = theLastKeyImageDescription;
  }

  public String getLastKeyImageSeriesDescription()
  {
    return itsLastKeyImageSeriesDescription;
  }

  public void setLastKeyImageSeriesDescription(String theLastKeyImageSeriesDescription)
  {
    itsLastKeyImageSeriesDescription = theLastKeyImageSeriesDescription;
  }

  public static boolean is3DKeyImage( Image theImage ) {

    boolean is3DKeyImage = false;
    if ( theImage != null ) {
      try {
        DICOMDataObjectProxy aDdo = theImage.getDICOMObject();
        if ( aDdo != null && aDdo.isValid() ) {
          String privateString = aDdo.getPrivateString( "TORVODOR0", "AMICAS3DKeyImage" );
          // Any non-empty value of the private tag marks a 3D key image. A null image, an invalid
          // DICOM object or any exception yields false.
          is3DKeyImage = !StringUtils.isNullOrEmpty( privateString );
        }
      }
      catch ( Exception anException ) {
        itsLogger.info( "Could not determine whether image was a 3D Key Image.", anException );
      }
    }

    return is3DKeyImage;
  }

  
  public static boolean isCollageKeyImage( Image theImage ) {

      boolean isCollageKeyImage = false;
      if ( theImage != null ) {
        try {
          DICOMDataObjectProxy aDdo = theImage.getDICOMObject();
          if ( aDdo != null && aDdo.isValid() ) {
            String privateString = aDdo.getPrivateString( "TORVODOR0", "MergePACSCollageKeyImage" );
            // Any non-empty value of this private tag marks a collage key image. Failures are
            // logged and treated as false.
            isCollageKeyImage = !StringUtils.isNullOrEmpty( privateString );
          }
        }
        catch ( Exception anException ) {
          itsLogger.info( "Could not determine whether image was a Collage Key Image.", anException );
        }
      }

      return isCollageKeyImage;
    }	

	

  private List<String> getListOfFiles( String theDirectoryName ) {
    File theDirectory = new File( theDirectoryName );
    String[] aFileNames = theDirectory.list();

    // File.list returns null when the path is not a readable directory, which gives an empty list.
    // The other list is fixed-size.
    return aFileNames == null ? new ArrayList<String>() : Arrays.asList( aFileNames );
  }

    
    /**
     * Non-static so each element can reach the manager's study manager, its entries and its
     * sequence and instance counters.
     */
    private final class KeyImageFrameCollectionElementImpl
    extends ReferenceCounted
    implements KeyImageSetElement
    {

      private static final long serialVersionUID = 1L;

      /**
       * The Image on which the KeyImage was captured.
       */
      private final Image itsImage;

      /**
       * The frame number for this image frame.
       */
      private final int   itsFrameNumber;
      
      /**
       * StudyIPS that has the presentation state that we're extracting out of
       */
      private StudyIPS itsStudyIps;

      /**
       * This is the presentation state of the key image
       */
      private PresentationState itsPresentationState;

      /**
       * This is the sizes of the view port at the time of capture.
       */
      final Rectangle itsParentViewportSizes;

      private final Integer itsDatabaseId;                  // only non-null for images that were previously stored in the database
      private String itsSOPInstanceUID;                   // an auto-generated UID or the SOPInstanceUID of the DICOM key object instance
      private Integer itsAutogenFlag;                     // auto-generated, unchanged, or changed?
      private String itsDescription;                      // description field
      private String itsSeriesDescription;                // series description field
      private DICOMInstance itsKOInstance;                // DICOMInstance for Key Object, initially null
      private DICOMInstance itsLinkedKOInstance;          // Linked Key Object for when the KO is part of a parent/child relationship
      private DICOMInstance itsPRInstance;                // DICOMInstance for Presentation State
      private boolean isKOModified = false;
      private int itsSequenceID = -1;
      private int itsInstanceNumber = -1;
      private boolean itsIsSendToServer;
      private final boolean itsIsSecondaryCapture;
	  
      /**
       * Builds an element from an existing key image presentation state, taking its UID,
       * descriptions, PR and linked KO instances from it.
       */
      KeyImageFrameCollectionElementImpl(boolean theIsSecondaryCapture,int theFrameNumber,KeyImagePresentationState theKeyImagePresentationState,SpineLabelSharingType spineInKoHandle )
        {
        	KeyImageObjectSelectionDocumentIOD anIod=theKeyImagePresentationState.getKeyImageObjectSelectionDocumentIOD();
            Integer aAnnotatedKeyImage = anIod.isAnnotatedKeyImage()?AUTOGEN_FLAG_GENERATED:AUTOGEN_FLAG_NONE;
            KeyObjectSelectionDocument aDicomKoInstance = theKeyImagePresentationState.getDICOMKOInstance();
            String aServerIndependentSopInstanceUid = aDicomKoInstance.getServerIndependentSOPInstanceUID();
            Image anImage = theKeyImagePresentationState.getImage();
            if(anIod.getROI()==null) {
            	// The default is written back into the IOD, so the viewport size and display area
            	// read later from the IOD are never null.
            	anIod.setROI(new Rectangle(512, 512)); // keep going with a default ROI
            }
            itsIsSecondaryCapture = theIsSecondaryCapture;
            itsFrameNumber = theFrameNumber;
            itsImage = anImage;
            Series series =  anImage.getOwner();
            Study study = series.getOwner();
            // The study IPS below comes from the study manager for this image's own study, not a
            // shared one.
            cacheKoManager(study.getStudyInstanceUID());
            itsStudyIps = new StudyIPS(itsStudyManager.getStudyIPS(study.getStudyInstanceUID()),
                    StudyIPS.NO_PRESENTATION_ATTRIBUTES,
                    false,spineInKoHandle);

            // Must run after itsStudyIps is assigned and before itsPresentationState is read
            // below, because it fills in that field.
            updatePresentationState();

            itsParentViewportSizes = anIod.getROI();
            // Always null from this constructor.
            itsDatabaseId = null;                                           // non-null only for images previously stored in database
            itsSOPInstanceUID = aServerIndependentSopInstanceUid;
            itsAutogenFlag = aAnnotatedKeyImage;                            // auto-generated, unchanged
            itsDescription = theKeyImagePresentationState.getKeyImageDescription();
            itsSeriesDescription = theKeyImagePresentationState.getKeyImageObjectSelectionDocumentIOD().getKeyImageSeriesDescription();
            
            // check to see if the series description needs to be parsed
            if ( (StringUtils.isNullOrEmpty( itsDescription )) && 
                    (!StringUtils.isNullOrEmpty( itsSeriesDescription )) &&
                    (itsSeriesDescription.contains( "@" )) &&
                    (!itsSeriesDescription.contains( "@KeyImage@ MergePACS Generated Key Object Series" )) ) {
              String description = itsSeriesDescription;
              // Splits at the first "@" only, so "Chest@Nodule@A" gives series description "Chest"
              // and description "Nodule@A". This runs only when no description was given and the
              // series description is not the generated-series marker.
              itsSeriesDescription = description.substring(0, description.indexOf("@"));
              itsDescription = description.substring(description.indexOf("@")+"@".length());
            }
            // Display area and scale-to-fit are only defaults; they are never forced onto an
            // initialized state.
            if(!itsPresentationState.isInitialized()){// the presentation state may actually be initialized!
                itsPresentationState.setDisplayArea( anIod.getROI() );
                itsPresentationState.setPresentationMode(PresentationState.PresentationMode.SCALE_TO_FIT);
            }
            
            // load the annotations of auto-generated key images right away
            if ( AUTOGEN_FLAG_GENERATED.equals(aAnnotatedKeyImage) ) {
              loadAnnotatedKeyImage( this, anImage.getSOPInstanceUID(), theFrameNumber );
            }

            
            
            itsPRInstance = theKeyImagePresentationState.getPRInstance();
            itsLinkedKOInstance = anIod.getLinkedKOInstance();
            itsInstanceNumber =anIod.getInstanceNumber();
            isKOModified = false;
            itsIsSendToServer = false;
            
            // A null KO instance gives the element a freshly generated UID. A non-null one
            // replaces the UID assigned above with the KO's server-independent UID.
            setKOInstance(aDicomKoInstance);
            
            itsSequenceID = anIod.getSequenceID() ;
            // These update the enclosing manager's running maxima. They only grow: an element with
            // lower IDs never lowers them.
            itsMaxSequenceID = Math.max( itsMaxSequenceID, anIod.getSequenceID() ) ;
            itsMaxInstanceID = Math.max( itsMaxInstanceID, anIod.getInstanceNumber() ) ;
        }

        /**
         * Create a new KeyImageFrameCollectionElementImpl for interaction with the database described by theDatabaseId.
         *
         * @param theImage the image that this key object belongs to
         * @param theFrameNumber the frame number to which this key object applies
         * @param theParentViewportSizes the size of the parent viewport at the time this key object was created
         * @param theDatabaseId the primary key in the key object db table
         * @param theUuid the SOPInstanceUID of the key object
         * @param theAutogenFlag a flag denoting whether this key object was auto-generated
         * @param theDescription the key object description
         */
        KeyImageFrameCollectionElementImpl(boolean theIsSecondaryCapture, Image theImage, int theFrameNumber,
                                           Rectangle theParentViewportSizes, Integer theDatabaseId, String theUuid, Integer theAutogenFlag,
                                           String theDescription, String theSeriesDescription, SpineLabelSharingType theSpineInKoHandle )
        {
          // This constructor attaches no KO or PR instance, so the element reports itself as new.
          // It leaves the manager's sequence and instance maxima unchanged.
          itsIsSecondaryCapture = theIsSecondaryCapture;
          itsFrameNumber = theFrameNumber;
          itsImage = theImage;

          Series series = theImage.getOwner();
          Study study = series.getOwner();
          cacheKoManager(study.getStudyInstanceUID());

          itsStudyIps = new StudyIPS(itsStudyManager.getStudyIPS(study.getStudyInstanceUID()),
                                     StudyIPS.NO_PRESENTATION_ATTRIBUTES,
                                     false, theSpineInKoHandle);

          // This creates the presentation state for this key image
          updatePresentationState();

          itsParentViewportSizes = theParentViewportSizes;
          itsDatabaseId = theDatabaseId;
          // The UID is taken as given here, not generated. It is replaced only if a KO instance is
          // set later.
          itsSOPInstanceUID = theUuid;
          itsAutogenFlag = theAutogenFlag;
          itsDescription = theDescription;
          itsSeriesDescription = theSeriesDescription;
          
          // check to see if the series description needs to be parsed
          if ( (StringUtils.isNullOrEmpty( itsDescription )) && 
                  (!StringUtils.isNullOrEmpty( itsSeriesDescription )) &&
                  (itsSeriesDescription.contains( "@" )) &&
                  (!itsSeriesDescription.contains( "@KeyImage@ MergePACS Generated Key Object Series" )) ) {
            String description = itsSeriesDescription;
            // Same split as the other constructor: the text before the first "@" stays as series
            // description and the rest becomes the description.
            itsSeriesDescription = description.substring(0, description.indexOf("@"));
            itsDescription = description.substring(description.indexOf("@")+"@".length());
          }
        }
        
        /**
         * Looks up the presentation state for this image frame in the element's study IPS and
         * stores it as the element's state.
         */
        private PresentationState updatePresentationState() {
        	Series series = itsImage.getOwner();
            SeriesIPS seriesIps = itsStudyIps.getSeriesIps(series.getSeriesInstanceUID());
            String photometricInterpretation = null;
            ImageFrame imageFrame = itsImage.getImageFrame(itsFrameNumber);
            // Leaves the interpretation null when the frame, its renderable or the interpretation
            // itself is missing.
            if(imageFrame!=null && imageFrame.getRenderable()!=null && imageFrame.getRenderable().getPhotometricInterpretation()!=null){
            	photometricInterpretation = imageFrame.getRenderable().getPhotometricInterpretation().toString();
            }
            // The image's original SOP Instance UID is preferred when it has one, so its
            // presentation data is looked up under that UID.
            ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps( itsImage.getOrigSOPInstanceUID()==null?itsImage.getSOPInstanceUID() : itsImage.getOrigSOPInstanceUID(), itsFrameNumber , photometricInterpretation);
            itsPresentationState = imageFrameIps.getPresentationState();

            return itsPresentationState;
        }

        public void dispose() {
          // Repeated calls do nothing once the study IPS has been freed and cleared. The
          // presentation state is dropped with it because it came from that IPS.
          if ( itsStudyIps != null ) {
            itsStudyIps.freeInstance();
            itsStudyIps = null;
            itsPresentationState = null;
          }

        }


		/* (non-Javadoc)
		 * @see com.torvodor.viewer.model.KeyImageSetElement#getImageFrameIndexInSeries()
		 */
		public int getImageFrameIndexInSeries() {
			// Locks the enclosing manager because itsEntries belongs to it. Returns -1 if this
			// element is not in the list.
			synchronized (KeyImageManager.this) {
				return itsEntries.indexOf(this);
			}
		}

		/* (non-Javadoc)
         * @see com.torvodor.viewer.model.KeyImageSetElement#getImageFrameNumber()
         */
        public int getImageFrameNumber() {
            return itsFrameNumber;
        }

        public Image getImage()
        {
            return itsImage;
        }

        public PresentationState getPresentationState()
        {
            return itsPresentationState;
        }

        public Rectangle getOrginalROI()
        {
            return itsParentViewportSizes;
        }

        public boolean isSecondaryCapture()
        {
            return itsIsSecondaryCapture;
        }

        public Integer getDatabaseId()
        {
            return itsDatabaseId;
        }

        public String getUuid()
        {
            return itsSOPInstanceUID;
        }

        public String getDescription()
        {
            return itsDescription;
        }

        public String getSeriesDescription() {
            return itsSeriesDescription;
        }
        
        public void setDescription(String theDescription) {
            // Changing either description marks the key object modified.
            itsDescription = theDescription;
            isKOModified = true;
        }
        
        public void setSeriesDescription(String theDescription) {
            itsSeriesDescription = theDescription;
            isKOModified = true;
        }

        public boolean isKeyImageAutoGenerated()
        {
            return itsAutogenFlag != null && !AUTOGEN_FLAG_NONE.equals(itsAutogenFlag);
        }

        /**
         * New only while neither a KO nor a PR instance is attached; one of them alone makes it
         * not new.
         */
        public boolean isNew()
        {
            return itsKOInstance == null && itsPRInstance == null;
        }

        public DICOMInstance getKOInstance()
        {
            return itsKOInstance;
        }

        public void setKOInstance( DICOMInstance theNewKeyImageDICOMInstance ) 
        {
            itsKOInstance = theNewKeyImageDICOMInstance;
            if ( itsKOInstance != null ) {
              itsSOPInstanceUID = itsKOInstance.getServerIndependentSOPInstanceUID();
            } else {
              itsSOPInstanceUID = MUIDFactoryProxy.getUID();
            }
        }

        public DICOMInstance getLinkedKOInstance()
        {
            return itsLinkedKOInstance;
        }
        
        public void setLinkedKOInstance(DICOMInstance theNewKeyImageDICOMInstance )
        {
            itsLinkedKOInstance  = theNewKeyImageDICOMInstance;
        }        

        public DICOMInstance getPRInstance()
        {
            return itsPRInstance;
        }

        public void setPRInstance(DICOMInstance pRInstance)
        {
            itsPRInstance =pRInstance;
        }

        public boolean isKOModified()
        {
            return isKOModified;
        }
        
        public void setModified( boolean theB ) {
          isKOModified = theB;
        }

        /**
         * If the key object was previously auto-generated, mark it dirty.
         */
        @SuppressWarnings("boxing")
        public void markDirty()
        {
            if ( AUTOGEN_FLAG_GENERATED.equals(itsAutogenFlag) ) {
                itsAutogenFlag = AUTOGEN_FLAG_DIRTY;
            }
        }

        /**
         * Return if the keyobject was created by MergePACS.
         */
        public boolean isCreatedByMergePACS()
        {
            // A key image that still lacks either its PR or its KO instance is treated as created
            // here.
            if(itsPRInstance == null || itsKOInstance == null)
            {
                //this is a new, just created, Key Image.
                return true;
            }

            String mfg = null;
            DICOMDataObjectProxy aDicomObject = itsKOInstance.getDICOMObject();
            if(aDicomObject != null)
            {
                try
                {
                    mfg = aDicomObject.getString("Manufacturer");
                    // The Manufacturer value is compared ignoring case. A null value or a read
                    // failure counts as not created here.
                    return "TORVODOR-NSC".equalsIgnoreCase(mfg);
                }
                catch(DICOMProxyException an){
                    //something is wrong with the KO
                    return false;
                }
            }
            return false;
        }

        public int getSequenceID()
        {
            return itsSequenceID ;
        }

    	public void setSequenceID( int theSequenceID )
    	{
    	    // Changing the sequence ID marks the key object modified, as the description setters
    	    // do.
    	    itsSequenceID = theSequenceID;
    	    isKOModified = true;
    	}

        public String getImageStudyInstanceUID()
        {
            return itsImage.getOwner().getStudyInstanceUID();
        }

        public int getInstanceNumber()
        {
            return itsInstanceNumber ;
        }

        public void setInstanceNumber(  int itsInstanceNumber ) {
            // The parameter shadows the field, so the field must be written through this.
            this.itsInstanceNumber = itsInstanceNumber;
        }

        public String getImageSOPClassUID()
        {
            return itsImage.getSOPClassUID();
        }

        public String getImageSOPInstanceUID()
        {
            return itsImage.getServerIndependentSOPInstanceUID();
        }

        public String getImageSeriesInstanceUID()
        {
            return itsImage.getOwner().getSeriesInstanceUID();
        }

        public Study getStudy()
        {
            return itsImage.getOwner().getOwner();
        }

        /**
         * Whether this key image is to be sent to the server.
         */
        public boolean isSendToServer()
        {
            return itsIsSendToServer;
        }

        public void setSendToServer(boolean theSendToServer)
        {
            itsIsSendToServer = theSendToServer ;
        }
    }

	
	public synchronized int getTotalKeyImages(){
		return itsEntries.size();
	}

	  
  /**
   * Add the KOManager to the internal list of KOManagers used by this class, holding
   * a reference to it.  The KOManager of the primary study is not cached.
   * @param studyInstanceUid The Study Instance UID for which the KO Manager should be cached.
   */
  private void cacheKoManager(String studyInstanceUid)
  {
    if(!studyInstanceUid.equals(getPrimaryStudyInstanceUid()) && !itsKOManagers.containsKey(studyInstanceUid))
    {
      KOManager koManager = itsStudyManager.getKOManager(studyInstanceUid);
      if (koManager != null)
      {
        koManager.grabInstance();
        itsKOManagers.put(studyInstanceUid, koManager);
      }    
    }
  }

  /**
   * Groups the UIDs by study: for each entry its PR, its KO, then its image. Entries from another
   * study also make sure the current study has a list, and their linked KO goes into that list. No
   * key images gives an empty map, and UIDs are not deduplicated.
   */
  synchronized Map<String, List<String>> getKeyImageSopUIDs( boolean isOrgSOPInstanceUIDForImage )
  {
    Map<String, List<String>> aKeyImageSopUIDList = new HashMap<String, List<String>>();

    if ( !itsEntries.isEmpty() )
    {
      for ( KeyImageSetElement anEntry : itsEntries )
      {
        String aStudyInstanceUID = anEntry.getStudy().getStudyInstanceUID();
        String aCurrentStudyInstanceUID = getStudy().getStudyInstanceUID();

        List<String> anInstanceList = aKeyImageSopUIDList.get( aStudyInstanceUID );
        if ( anInstanceList == null )
        {
          anInstanceList = new ArrayList<String>();
          aKeyImageSopUIDList.put( aStudyInstanceUID, anInstanceList );
        }

        if (anEntry.getPRInstance() != null)
        {
          anInstanceList.add(anEntry.getPRInstance().getServerIndependentSOPInstanceUID());
        }
        if (anEntry.getKOInstance() != null)
        {
          anInstanceList.add(anEntry.getKOInstance().getServerIndependentSOPInstanceUID());
        }
        
        // Use the server independent SOP Instance Uid for the image when requested
        if( isOrgSOPInstanceUIDForImage ) {
        	anInstanceList.add( anEntry.getImage().getServerIndependentSOPInstanceUID() );	
        } else {
        	anInstanceList.add( anEntry.getImage().getSOPInstanceUID() );
        }

        if ( !aStudyInstanceUID.equals( aCurrentStudyInstanceUID ) )
        {         
          // get the primary study list
          List<String> aPrimaryStudyInstanceList = aKeyImageSopUIDList.get( aCurrentStudyInstanceUID );
          if ( aPrimaryStudyInstanceList == null )
          {
            aPrimaryStudyInstanceList = new ArrayList<String>();
            aKeyImageSopUIDList.put( aCurrentStudyInstanceUID, aPrimaryStudyInstanceList );
          }

          // add the linked KO
          if (anEntry.getLinkedKOInstance() != null)
          {
            aPrimaryStudyInstanceList.add(anEntry.getLinkedKOInstance().getServerIndependentSOPInstanceUID());
          }
        }
      }
    }
    return aKeyImageSopUIDList;
  }

  /**
   * Inner class to contain the two pieces of data that are required when the user
   * elects to send key images to a destination: the study and the destination server.
   *
   */
  static class SendKeyImagesInfo 
  {
    private String itsStudyInstanceUID;
    private String itsDestination;
    public SendKeyImagesInfo(String theStudyInstanceUID, String theDestination) 
    {
      itsStudyInstanceUID=theStudyInstanceUID;
      itsDestination=theDestination;
    }
    public String getStudyInstanceUID()
    {
      return(itsStudyInstanceUID);
    }
    public String getDestination()
    {
      return(itsDestination);
    }
    
    /**
     * Determine if this object is equal to the supplied Object.  This class will
     * consider itself to be equal to the supplied object if that object is a SendKeyImagesInfo object
     * with equal contents to the contents of this object.  All of the contents must be
     * non-null and equal.
     */
    @Override
    public boolean equals(Object theObject)
    {
      if(theObject instanceof SendKeyImagesInfo)
      {
        SendKeyImagesInfo anSendKeyImagesInfo=(SendKeyImagesInfo)theObject;
        if(null!=itsStudyInstanceUID && null!=itsDestination && itsStudyInstanceUID.equals(anSendKeyImagesInfo.getStudyInstanceUID()) && itsDestination.equals(anSendKeyImagesInfo.getDestination()))
        {
          return(true);
        }
      }
      return(false);
    }

    /**
     * Calculate the hash code for this object.  If this class determines that
     * two objects are equal then it enables us to return the same hash code for 
     * the two objects.
     */
    @Override
    public int hashCode()
    {
      // Equal objects have equal concatenated strings, so equal objects always share a hash code.
      return((itsStudyInstanceUID+"_"+itsDestination).hashCode());
    }
  }

  private abstract class ImageLoadedHandler implements ImageRequestListener 
  {
  	private KeyImageGenerateJob itsKeyImageGenerateJob;
  	private PresentationState itsPresentationState;
    private Dimension itsSize;
    
  	public ImageLoadedHandler(KeyImageGenerateJob theKeyImageGenerateJob, PresentationState thePresentationState, Dimension theSize){
  		if(theKeyImageGenerateJob==null ||  thePresentationState==null || theSize ==null){
  			throw new IllegalArgumentException("Must specify job, gsps and roi.");
  		}
  		this.itsKeyImageGenerateJob = theKeyImageGenerateJob;  		
  		// The handler keeps and changes the clone() result, so image size, pan, zoom and colour
  		// changes land on its own copy rather than on the caller's state.
  		this.itsPresentationState = thePresentationState.clone();  
  		this.itsSize=theSize;
  	}
  	@Override
    public void loadError(String theSopInstanceUid, int theFrameNumber){
  		// A failed load still counts toward the job, so a wait for the whole job can finish.
  		itsLogger.warn("Error during key image generation job for image "+theSopInstanceUid+" : "+theFrameNumber);
  		imageGenerated();
  	}
    @Override
    public void updated(StudyEvent theEvent){
      try {
        // Only events of type 1 whose instance is an Image start a render; every other event is
        // ignored.
        if(theEvent.getType() == 1)
        {
          if (theEvent.getDICOMInstance() instanceof Image)
          {
            final Image anImage = (Image)theEvent.getDICOMInstance();
            final ImageFrame anImageFrame = theEvent.getImageFrame();
            if(itsLogger.isDebugEnabled()){
            	itsLogger.debug("Processing key image "+anImage.getSOPInstanceUID()+": frameNumber: "+anImageFrame.getFrameNumber());
            }
            // References are taken here because rendering runs later on the export pool; the task
            // releases them in its finally block.
            anImage.grabInstance();
            anImageFrame.grabInstance();
            Runnable aRunnable = new Runnable() {            
              @Override
              public void run() {
              	ViewerFileRenderer aFileRenderer = null;
                try {
                  updatePanValueFromGSPS( anImage, anImageFrame );
                  boolean isRgb = PresentationStateUtils.isPhotometricInterpretationRgb(anImage.getDICOMObject());
                  if (isRgb && ! (itsPresentationState instanceof ColorPresentationState))
                  {
                    // RGB image with a greyscale presentation state -- convert to a colour presentation state
                    ColorPresentationState colorPresentationState;
                    try
                    {
                      // The greyscale state is turned into a colour one by writing it to XML and
                      // reading that XML back into a ColorPresentationState.
                      ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
                      XMLPrintStream aPrintStream = new XMLPrintStream(aByteArrayOutputStream);
                      itsPresentationState.writeXML(aPrintStream);
                      byte[] aXml = aByteArrayOutputStream.toByteArray();
                      aByteArrayOutputStream.close();
                      ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(aXml);
                      DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
                      aFactory.setValidating(false);
                      aFactory.setNamespaceAware(true);
                      DocumentBuilder aBuilder = aFactory.newDocumentBuilder();
                      Document doc = aBuilder.parse(aByteArrayInputStream);
                      aByteArrayInputStream.close();
                      NodeList aNodeList = doc.getElementsByTagName(itsPresentationState.getNodeName());
                      // Exactly one element with the state's node name must be found; any other
                      // count is treated as a failure.
                      if (aNodeList.getLength() == 1 && aNodeList.item(0) != null) // found the xml
                      {
                        colorPresentationState = new ColorPresentationState();
                        colorPresentationState.readXML(aNodeList.item(0));
                        // The shared annotation set is carried over separately from the XML round
                        // trip.
                        colorPresentationState.setSharedAnnotationSet(itsPresentationState.getSharedAnnotationSet());
                        itsPresentationState = colorPresentationState;
                      }
                      else
                      {
                        itsLogger.warn("Couldn't convert GSPS into XML node.");
                        throw new Exception("Couldn't convert GSPS into XML node.");
                      }
                    }
                    catch (Exception anException)
                    {
                      // On any failure the render continues with the original greyscale state.
                      itsLogger.warn("Problem creating colour presentation state for RGB image.", anException);
                    }
                  }
                  aFileRenderer = new ViewerFileRenderer(anImage, anImageFrame, itsPresentationState, itsPresentationState.isUseDICOMOverlay());
                  processImage(aFileRenderer);
                } catch (Exception anException) {
                  itsLogger.warn("Problem processing image.", anException);
                } finally {
                  if (aFileRenderer != null) {
                    aFileRenderer.freeInstance();
                  }
	                  anImage.freeInstance();
	                  anImageFrame.freeInstance();
	                  ImageLoadedHandler.this.imageGenerated();
                }
              }
            };
            itsKeyImageExportThreadPool.execute(aRunnable);                
          }
        }
      } catch (Exception anException) {
        itsLogger.error("Caught unhandled exception from ImageRequestHandler", anException);
      }
    }	
    
    protected abstract void processImage( ViewerFileRenderer theFileRenderer ) throws Exception;
    
    /**
     * Every image counts exactly once, whether it rendered or failed to load; the waiter on
     * itsMonitor is notified only when the count equals itsImagesToGenerate exactly.
     */
    private void imageGenerated(){
    	synchronized(itsKeyImageGenerateJob.itsMonitor){
      	itsKeyImageGenerateJob.itsImagesGenerated++;
      	if(itsKeyImageGenerateJob.itsImagesGenerated == itsKeyImageGenerateJob.itsImagesToGenerate){
      		itsKeyImageGenerateJob.itsMonitor.notify();
      	}    		
    	}
    }
    
    /**
     * Synchronized on this handler, so two frames delivered to the same handler never adjust its
     * shared presentation state at the same time.
     */
    private synchronized void updatePanValueFromGSPS( Image theImage, ImageFrame theImageFrame )
    {
      ZoomPan aZoomPan = itsPresentationState.getZoomPan();

      Dimension aCalculatedImageWindowDimension = itsSize.getSize();

      Dimension aDisplaySize = itsPresentationState.getImageSize();

      Renderable aRenderable = theImageFrame.getRenderable();
      // If the frame's columns and rows differ from the size stored in the presentation state, the
      // frame wins and the state is rewritten to match it.
      if (( aRenderable.getColumns() != aDisplaySize.getWidth() ) ||
          ( aRenderable.getRows() != aDisplaySize.getHeight() )) {
        aDisplaySize = new Dimension( aRenderable.getColumns(), aRenderable.getRows() );
        itsPresentationState.setImageSize( aDisplaySize.width, aDisplaySize.height );
      }

      // if the image is rotated, use the swapped height and width
      int aRotation = itsPresentationState.getRotation();
      // At 90 or 270 degrees the displayed size swaps width and height, e.g. 512 columns by 256
      // rows becomes 256 by 512.
      if ( (aRotation == 90)
               || (aRotation == 270) )
      {
        aDisplaySize = new Dimension( aDisplaySize.height, aDisplaySize.width );
      }
      else
      {
        aDisplaySize = new Dimension( aDisplaySize.width, aDisplaySize.height );
      }

      Point aTopLeftHandCorner = itsPresentationState.getTopLeftHandCorner();

      // For an TORVODOR GSPS only the top left corner is used; with no corner, pan and zoom are left
      // unchanged.
      if( itsPresentationState.isTorvodorGSPS() )
      {
        if ( aTopLeftHandCorner != null )
        {
          ZoomPanUtilities.ZoomPanData aZoomPanData = ZoomPanUtilities.getPanXYFromTLHC( aTopLeftHandCorner,
                                                                        itsPresentationState,
                                                                        aCalculatedImageWindowDimension );

          // Nothing is applied unless isValidZoomPan accepts the computed pan and zoom for this
          // window and display size.
          if ( PresentationStateUtils.isValidZoomPan( itsSize,
                                                     aZoomPanData.getPanX(),
                                                     aZoomPanData.getPanY(),
                                                     aZoomPanData.getZoom(),
                                                     aDisplaySize ) )
          {
            aZoomPan.setPan( aZoomPanData.getPanX(),
                             aZoomPanData.getPanY() );

            // The zoom is replaced only in MAGNIFY or SCALE_TO_FIT mode; in other modes only the
            // pan is moved.
            if ( ( itsPresentationState.getPresentationMode() == PresentationState.PresentationMode.MAGNIFY ) ||
                 ( itsPresentationState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT ) )
            {
              aZoomPan.setZoom( aZoomPanData.getZoom() );
            }
          }
        }
      }
      else
      {
        Point aBottomRightHandCorner = itsPresentationState.getBottomRightHandCorner();
        // Other presentation states are centred and filled from both corners, and both pan and
        // zoom are replaced.
        ZoomPanUtilities.ZoomPanData aZoomPanCenterAndFill = ZoomPanUtilities.getZoomPanCenterAndFill( aTopLeftHandCorner,
                                                                                      aBottomRightHandCorner,
                                                                                      itsPresentationState,
                                                                                      aCalculatedImageWindowDimension );
        if ( PresentationStateUtils.isValidZoomPan( itsSize,
                                                   aZoomPanCenterAndFill.getPanX(),
                                                   aZoomPanCenterAndFill.getPanY(),
                                                   aZoomPanCenterAndFill.getZoom(),
                                                   aDisplaySize ) )
        {
          aZoomPan.setPan( aZoomPanCenterAndFill.getPanX(),
                           aZoomPanCenterAndFill.getPanY() );

          aZoomPan.setZoom( aZoomPanCenterAndFill.getZoom() );
        }
      }
    }    
  }

  
  private class ImageLoadedForSaveHandler extends ImageLoadedHandler {
  	
  	private File itsKeyImageFile;
    private Rectangle itsOriginalRoi;
  	
  	public ImageLoadedForSaveHandler(KeyImageGenerateJob theKeyImageGenerateJob, File theKeyImageFile, PresentationState thePresentationState, Rectangle theOriginalRoi){
  		super(theKeyImageGenerateJob, thePresentationState, new Dimension(theOriginalRoi.width, theOriginalRoi.height));
  		itsKeyImageFile = theKeyImageFile;
      itsOriginalRoi = theOriginalRoi;

  	}
  	@Override
  	protected void processImage(ViewerFileRenderer theFileRenderer) throws Exception {
      theFileRenderer.setAnnotationVisible(true);
      try
      {
        // A copy of the ROI is passed, so the stored ROI is not altered by the save call.
        boolean aResult=theFileRenderer.saveImage(itsKeyImageFile , new Rectangle(itsOriginalRoi));
        if(!aResult)
        {
          // A false result becomes an exception so the failure is logged and propagated like other
          // save errors.
          throw new Exception("The saveImage() call failed.");
        }
      }
      catch(Exception e)
      {
        itsLogger.error("Failed to save the image.",e);
        throw e;
      }
  	}
  }

  private class ImageLoadedForReturnHandler extends ImageLoadedHandler {
  	
  	private boolean itsIncludeCollages;
		private final Map<Integer, BufferedImage> itsImageMap;
  	private Integer itsImageIndex;
    private Dimension itsSize;
    private boolean itsShowAnnotations;

    public ImageLoadedForReturnHandler(boolean theIncludeCollages, KeyImageGenerateJob theKeyImageGenerateJob, Map<Integer,
		    	BufferedImage> theImageMap, int theImageIndex, PresentationState thePresentationState, Dimension theSize,
                                       boolean theShowAnnotations)
    {
      super(theKeyImageGenerateJob, thePresentationState, theSize);
      itsIncludeCollages = theIncludeCollages;
  		itsImageMap = theImageMap;
  		itsImageIndex = theImageIndex;
      itsSize=theSize;
      itsShowAnnotations = theShowAnnotations;
    }
  	@Override
  	protected void processImage(ViewerFileRenderer theFileRenderer) throws Exception {
      // Collage key images are skipped unless collages were requested; the index is still filled,
      // with null, so the map has an entry for every image.
      if(!isCollageKeyImage(theFileRenderer.getImageModel()) || itsIncludeCollages)
      {
        theFileRenderer.setAnnotationVisible(itsShowAnnotations);
        try
        {
          // The image is rendered at the requested size with its origin at 0,0.
          BufferedImage aBufferedImage = theFileRenderer.getRenderedImageBuffer(new Rectangle(itsSize));
          if(null==aBufferedImage)
          {
            itsLogger.warn("Could not retrieve rendered image.");
          }
          // Several pool threads write into the same map, so every put holds the map's lock.
          synchronized(itsImageMap){
            itsImageMap.put(itsImageIndex, aBufferedImage);
          }
        }
        catch(Exception e)
        {
          itsLogger.error("Failed to generate the image.",e);
          throw e;
        }
      }
      else
      {
        synchronized(itsImageMap){
          itsImageMap.put(itsImageIndex, null);

        }
      }
  	}
  }

  /**
   * This thread periodically collects the secondary capture key images that are being
   * sent or imported and passes them on for processing.
   *
   */
  private class SecondaryCaptureKeyImageMonitorThread extends Thread
  {
    private volatile boolean itsQuit;
    private ImageTransferManager itsImageTransferManager;
    public SecondaryCaptureKeyImageMonitorThread()
    {
      // Requires itsStudySynopsis to be set before this thread is built; all transfers go to the
      // server of that study.
      itsImageTransferManager = new ImageTransferManager(itsStudyManager.getStudyLocator(itsStudySynopsis.getStudyInstanceUid()).getServerURL());
      setName("ThreeDKeyImageMonitorThread");
      itsQuit = false;
    }
    @Override
    public void run()
    {
      while(!itsQuit)
      {
        List<SecondaryCaptureKeyImagePresentationInfo> pendingScKeyImages = new ArrayList<SecondaryCaptureKeyImagePresentationInfo>(10);
        try
        {
          // Polls once a second; after dispose() the loop ends when the current pass finishes.
          Thread.sleep(1000);
          synchronized(KeyImageManager.this)
          {
            for(KeyImageSetElement element : itsEntries)
            {
              if(element instanceof SecondaryCaptureKeyImagePresentationInfo)
              {
                SecondaryCaptureKeyImagePresentationInfo scElement = (SecondaryCaptureKeyImagePresentationInfo)element; 
                if(scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.SENDING ||
                    scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING)
                {
                  // A reference is taken while the entries are locked, so each element stays
                  // usable after the lock is released and processing runs outside it.
                  scElement.grabInstance();
                  pendingScKeyImages.add((SecondaryCaptureKeyImagePresentationInfo)element);
                }
              }
            }
          }
          if(!pendingScKeyImages.isEmpty())
          {
            processPendingSecondaryCaptureKeyImages(itsImageTransferManager, pendingScKeyImages);
          }
        }
        catch(Exception ex)
        {
          itsLogger.error("Problem checking on status of secondary capture imports.", ex);
        }
        finally
        {
          // Every reference taken above is released on every pass, even when processing throws.
          for(SecondaryCaptureKeyImagePresentationInfo pendingScKeyImage : pendingScKeyImages)
          {
            pendingScKeyImage.freeInstance();
          }
        }
      }
    }
    public void dispose()
    {
      itsQuit = true;
    }
  }
}
