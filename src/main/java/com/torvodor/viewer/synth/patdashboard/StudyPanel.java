package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.SelectionChangedSeriesWindowEvent;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowEvent;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.StudyTransferable;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.StripedPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.apache.log4j.Logger;

/**
 * The panel is itself the listener for six kinds of events. Each registration is made in the
 * constructor and undone in dispose, so adding a new listener interface means adding both the add
 * call and the matching remove call.
 */
public class StudyPanel extends SelectedPanel implements PreferenceManager.PreferenceChangeListener,
        KeyImageManager.KeyImageChangeListener, ImageViewerContainer.FullScreenListener,
        EventListener<SeriesWindowEvent>, ThumbnailManager.ThumbnailChangeListener,
        StudyWindowManager.SeriesLayoutChangeListener {

    /**
     * Selects which preference keys are read for thumbnail size, title pane, image count and
     * laterality rendering. MAIN_VIEWER also lets a StudyWindow drag source carry the whole window
     * in the transferable, and triggers key image icon updates on the manager.
     */
    public enum ContainerType {
        PATIENT_PRIOR_VIEW,
        MAIN_VIEWER,
        THUMBNAIL_VIEWER
    }

    /**
     * The colour for the second side of the gradient for the Thumbnail Background.
     */
    private static final Color THUMBNAIL_BACKGROUND_PAINTER_COLOR2 = new Color(93, 93, 93);

    /**
     * The colour for the first side of the gradient for the Thumbnail Background.
     */
    private static final Color THUMBNAIL_BACKGROUND_PAINTER_COLOR1 = new Color(17, 17, 17);
    /**
     * Static data member for logger.
     */
    private static final Logger itsLogger = Logger.getLogger(StudyPanel.class);

    public static boolean SHOWALWAYSKEYIMAGETHUMBNAIL = false;

    /**
     * Height of the scroll bar.
     */
    private static final int SCROLL_BAR_HEIGHT = 7;
    // The name of the separate title panel.
    private static final String DEFAULT_SEPARATE_TITLE_PANEL_NAME = "SeparateTitlePanel";

    //Tooltip of the warning icon shown when some prior studies are not shown in the thumbnail toolbar.
    private static final String WARNING_TOOL_TIP = "Not all the priors are shown in the thumbnail bar.";

    private static final long serialVersionUID = 8779274929952030252L;
    //True to show the study title panel.
    boolean itsShowStudyTitle;
    //The itsStudyTitle.
    private StripedPanel itsStudyTitle;
    //The SeriesThumbnailPane.
    private ArrayList<ReferenceCountedJPanel> itsSeriesThumbnails;

    //The studyThumbnailContainerList.
    private ArrayList<StudyPanel.StudyThumbnailContainer> itsStudyThumbnailContainerList = new ArrayList<>();
    //The study.
    StudySynopsis itsStudy;
    //The studyWindowManager.
    private StudyWindowManager itsStudyWindowManager;
    //The studyWindow.
    public StudyWindow itsStudyWindow;
    //arrow button size.
    private int itsArrowButtonSize = 27;
    //The left button.
    private JButton itsLeftButton;
    //The right button.
    private JButton itsRightButton;
    //The keyImageManagerMap.
    private Map<String, KeyImageManager> itsKeyImageManagerMap = new HashMap<>();
    //The keyImageThumbnailPaneMap.
    private Map<String, KeyImageThumbnailControl> itsKeyImageThumbnailPaneMap = new HashMap<>();
    //The ThumbnailContainer.
    private ThumbnailContainer itsThumbnailContainer;
    //The ThumbnailManager.
    private ThumbnailManager itsThumbnailManager;
    //The UpdateThumbnailHeaderInformation.
    private UpdateThumbnailHeaderInformation itsThumbnailHeaderInformation;
    //The thumbnailSize.
    private int itsThumbnailSize = 64;
    //The ThumbnailHGap.
    private int itsThumbnailHGap = 5;
    //The ThumbnailVGap.
    private int itsThumbnailVGap = 5;
    //The studyTransferable.
    private StudyTransferable itsStudyTransferable = null;
    //The torvodorDragSource.
    private TorvodorDragSource itsTorvodorDragSource = null;
    //The rightClickHandler.
    private MouseListener itsRightClickHandler;
    //The ContainerType.
    private ContainerType itsContainerType;
    //The DummySeriesThumbnailControl.
    private DummySeriesThumbnailControl itsDummySeriesThumbnailControl;
    //The thumbnailScrollPane.
    private ThumbnailScrollPane itsThumbnailScrollPane;
    //Alignment of image thumbnail.
    private boolean itsHorizontalAlign;
    //The study info panels, by study instance UID.
    private Map<String, StudyInfoPanel> itsStudyInfoPanelMap;
    //The flag to keep track that the priors thumbnails loading started or not.
    private boolean itsPriorThumbnailsLoadingStarted;
    //The flag to to  control  whether show tooltip and icon that some priors are not display in the thumbnail toolbar.
    private boolean itsWarningEnabled;
    /**
     * True unless the study's locator reports a file URL; a missing study, UID or locator also
     * counts as on the server. It decides whether the title bar gets the lock button and the whole
     * right-hand button group.
     */
    private boolean itsStudyOnServer;
    /**
     * Set only by the full constructor. In init it stops the thumbnail blocks from being
     * reordered, even when several studies are shown.
     */
    private boolean itsForeignStudyPanel;
    /**
     * Position of the lock-study button inside the title's label panel, or -1 when no lock button
     * was added. studyLockedUpdate swaps the button at exactly this index, so any component
     * inserted before it would shift the slot.
     */
    private int itsButtonIndex = -1;
    /**
     * Created only when a StudyWindow is supplied, and removed in dispose under the same
     * condition.
     */
    private StudyManager.ForeignStudyAddedListener foreignStudyAddedListener;
    /**
     * Holds the UID of the study whose series thumbnails reloadAllThumbnails is adding, and null
     * at every other time. init reads it through getStudyForReloadingThumbnails to avoid clearing
     * the automation thumbnail counter during a reload.
     */
    private String thumbnailsReloadedForStudy;

    /**
     * Creates a new study panel.
     *
     * @param theStudyInfo the study info.
     * @param theContainer the study window manager, also used as the drag source.
     * @param theType      the container
     */
    public StudyPanel(StudySynopsis theStudyInfo, StudyWindowManager theContainer, boolean theShowStudyTitle,
                      ContainerType theType, MouseListener theRightClickStudyMenu, boolean theHasVoiceLink,
                      boolean isWarningEnabled) {
        // Delegates with no study window, so the study window manager itself acts as the drag
        // source. The strip is horizontal and the panel is not marked foreign; theHasVoiceLink is
        // not passed on.
        this(theStudyInfo, theContainer, null, theShowStudyTitle, theType, theRightClickStudyMenu, theContainer,
                true, isWarningEnabled, false);
    }


    /**
     * Creates a new study panel.
     *
     * @param theStudy                  the study info.
     * @param theStudyWindow            the containing study window.
     * @param theShowStudyTitle         true to show the title
     * @param theType                   The type of the container (for preferences)
     * @param theRightClickStudyMenu    The right click popup menu to display.
     * @param theDragSource             The component which handles drags.
     */
    public StudyPanel(StudySynopsis theStudy, StudyWindow theStudyWindow, boolean theShowStudyTitle,
                      ContainerType theType, MouseListener theRightClickStudyMenu, Component theDragSource) {
        // The manager comes from the window's owner and the alignment from the window. Warnings
        // are always enabled and the panel is never foreign through this path.
        this(theStudy, theStudyWindow.getOwner(), theStudyWindow, theShowStudyTitle, theType, theRightClickStudyMenu,
                theDragSource, theStudyWindow.isHorizontalAlign(), true, false);
    }


    /**
     * The standard constructor.
     *
     * @param theStudy                  The study the panel represents.
     * @param theStudyWindowManager     The StudyWindowManager the panel is part of.
     * @param theStudyWindow            The StudyWindow the panel is part of (may be null if the study window mgr is to be
     *                                  the drag source).
     * @param theShowStudyTitle         true to show the title bar which contains various tools.
     * @param theType                   The container type (for preferences)
     * @param theRightClickStudyMenu    The right click popup menu to display.
     * @param theDragSource             The component which handles drags (either the StudyWindowManager or the StudyWindow).
     * @param isHorizontalAlign         true if thumbnail toolbar must be aligned horizontally, otherwise false.
     * @param isWarningEnabled          true if warning flag should be enabled, otherwise false.
     * @param isForeignStudyPanel       Flag to check if the panel is for study coming from other application/source.
     */
    public StudyPanel(StudySynopsis theStudy, StudyWindowManager theStudyWindowManager,
                      StudyWindow theStudyWindow, boolean theShowStudyTitle, ContainerType theType,
                      MouseListener theRightClickStudyMenu, Component theDragSource, boolean isHorizontalAlign,
                      boolean isWarningEnabled, boolean isForeignStudyPanel) {

        // Set the flag using the arguments..
        itsForeignStudyPanel = isForeignStudyPanel;

        // When called off the event thread this only logs, with a stack trace for context;
        // construction goes ahead anyway.
        if (!SwingUtilities.isEventDispatchThread()) {
            itsLogger.error("StudyPanel constructor: NOT RUNNING ON EVENT THREAD!!", new Exception("Stack Trace"));
        }

        // Clears any default border. createStudyTilePanel or the vertical-alignment branch below
        // may set a different border afterwards.
        setBorder(null);

        StudyManager aStudyManager = theStudyWindowManager.getStudyManager();

        // The foreign-study listener is attached only for panels inside a study window, which
        // matches the guard in dispose that removes it.
        if (theStudyWindow != null) {
            foreignStudyAddedListener = new StudyManager.ForeignStudyAddedListener() {
                @Override
                public void foreignStudyAdded(StudySummary study) {
                    // The listener reads the study manager through the field at call time. A new
                    // thumbnail block is appended (reorder false) only when scrollable MG priors
                    // are configured or comparison thumbnails are shown; otherwise the foreign
                    // study gets no thumbnails here.
                    if (study != null) {
                        StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
                        boolean showThumbnailsForComparisonStudies = aStudyManager.isShowThumbnailsForComparisonStudies();

                        // Check with the study manager to see if the priors are shown conditionally or not
                        if(aStudyManager.isScrollMGPriorsSupportConfigured() || showThumbnailsForComparisonStudies) {
                        	createThumbnail(false, new String[] { study.getStudyInstanceUid() });
                        }
                    }
                }
            };

            aStudyManager.addForeignStudyAddedListener(foreignStudyAddedListener);
        }

        ThumbnailManager aThumbnailManager = aStudyManager.getThumbnailManager();
        itsThumbnailManager = aThumbnailManager;
        itsThumbnailHeaderInformation = new UpdateThumbnailHeaderInformation();
        itsStudyWindowManager = theStudyWindowManager;
        itsStudyWindow = theStudyWindow;
        itsWarningEnabled = isWarningEnabled;

        // Short-circuits so that no locator is requested without a study or UID. Example: a study
        // opened from a local file has a locator whose isFileURL is true, so itsStudyOnServer
        // becomes false and the title bar shows only labels.
        StudyLocator aLocator = theStudy == null || theStudy.getStudyInstanceUid() == null ? null
                : aStudyManager.getStudyLocator(theStudy.getStudyInstanceUid());
        itsStudyOnServer = (aLocator == null || !aLocator.isFileURL());

        // These three registrations, together with the thumbnail change and preference listeners
        // below, are reversed one by one in dispose.
        itsStudyWindowManager.getImageViewerContainer().addScreenViewChangeListener(this);
        itsStudyWindowManager.addListener(this);
        itsThumbnailManager.addThumbnailHeaderListener(itsThumbnailHeaderInformation);
        itsShowStudyTitle = theShowStudyTitle;
        itsStudy = theStudy;
        itsContainerType = theType;
        itsHorizontalAlign = isHorizontalAlign;

        // BorderLayout slots are used as follows: the title goes at PAGE_START, the scroll pane at
        // CENTER, and the arrow buttons at the sides, or at NORTH and SOUTH for a vertical strip.
        setLayout(new BorderLayout());
        // Must run after itsStudy, itsStudyOnServer and the manager fields are set, because the
        // title bar reads all of them.
        createStudyTilePanel();


        // Only a main-viewer panel with a StudyWindow drag source transfers the window; every
        // other case transfers just the study synopsis.
        if (itsContainerType == ContainerType.MAIN_VIEWER && (theDragSource instanceof StudyWindow)) {
            itsStudyTransferable = new StudyTransferable((StudyWindow) theDragSource);
        } else {
            itsStudyTransferable = new StudyTransferable(itsStudy);
        } // end if-else

        // getThumbnailSize also writes itsThumbnailSize. The scroll increment is one thumbnail
        // plus its horizontal gap; for example 96 + 5 gives 101 pixels per unit and per block.
        itsThumbnailSize = getThumbnailSize(itsContainerType);
        itsThumbnailContainer = new ThumbnailContainer(new FlowLayout(FlowLayout.LEFT, 0, 0),
                (itsThumbnailSize + itsThumbnailHGap));
        itsThumbnailContainer.setOpaque(false);

        // A vertical strip stacks its children on the Y axis and gets a 2-pixel grey matte border.
        // The horizontal case keeps the left-aligned FlowLayout with zero gaps.
        if (!itsHorizontalAlign) {
            itsThumbnailContainer.setLayout(new BoxLayout(itsThumbnailContainer, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,
                    new Color(165, 165, 165)));
        }
        // The same handler is added later to the scroll pane and, through its override, to both of
        // its scroll bars.
        if (theRightClickStudyMenu != null) {
            itsRightClickHandler = theRightClickStudyMenu;
            addMouseListener(itsRightClickHandler);
        }

        //Listen for thumbnail and preference changes.
        itsStudyWindowManager.getStudyManager().getThumbnailManager().addThumbnailChangeListener(this);
        PreferenceManager.getInstance().addPreferenceChangeListener(this);
        // Without a study the panel stays registered as a listener, but init, the series layout
        // listener and the scroll pane with its arrow buttons are all skipped.
        if (itsStudy == null) {
            itsLogger.info("itsStudy is getting null value in Study Panel Constructor");
            return;
        }
        // init must come before createThumbnailScrollPane so that the container is already filled
        // when the scroll pane wraps it.
        init();
        itsStudyWindowManager.addSeriesLayoutChangeListener(this);
        createThumbnailScrollPane();
    }

    /**
     * Create the study title panel. The buttons shown depend on the privileges of the user.
     */
    public void createStudyTilePanel() {
        // Nothing is built when the title is turned off; the light grey line border is used only
        // together with the title.
        if (itsShowStudyTitle) {
            setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

            // Uses the exam title colours for the study class, at a fixed 27-pixel height. The
            // left label panel and the right button panel are added to it as LINE_START and
            // LINE_END.
            itsStudyTitle = new StripedPanel(ExamPanel.getExamTitleBarColors(AbstractExamPanel.ExamClass.STUDY),
                    SwingConstants.HORIZONTAL);
            itsStudyTitle.setPreferredSize(new Dimension(200, 27));
            add(itsStudyTitle, BorderLayout.PAGE_START);
            itsStudyTitle.setLayout(new BorderLayout());

            JPanel aLabelPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
            aLabelPanel.setOpaque(false);

            // The lock button needs both a server study and the privilege. Its index is recorded
            // before it is added; as the first component it gets index 0, which studyLockedUpdate
            // later reuses.
            boolean aUserCanLockStudy = PreferenceManager.getInstance().hasPrivilege("vw.canlockstudy");
            if (itsStudyOnServer && aUserCanLockStudy) {
                JButton aLockStudyButton = ExamTitlePanelWidgetFactory.getInstance().getLockStudyButton(
                        itsStudyWindowManager, itsStudy);
                itsButtonIndex = aLabelPanel.getComponentCount();
                aLabelPanel.add(aLockStudyButton);

                aLabelPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
            }

            // Date and time are each empty when the study has no date time, which leaves a label
            // holding a single space.
            ShadedLabel aStudyDateTimeLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(
                    (itsStudy.getStudyDateTime() == null ? "" : UIUtilities.formatDate(itsStudy.getStudyDateTime()))
                            + " "
                            + (itsStudy.getStudyDateTime() == null ? "" : UIUtilities.formatTime(itsStudy
                            .getStudyDateTime())));
            aLabelPanel.add(aStudyDateTimeLabel);

            aLabelPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());

            ShadedLabel aModalityLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(
                    StudySummaryHelper.getSeriesModalitiesString(itsStudy));
            aLabelPanel.add(aModalityLabel);

            aLabelPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());

            ShadedLabel studyDescriptionLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(
                    itsStudy.getStudyDescription());
            aLabelPanel.add(studyDescriptionLabel);

            itsStudyTitle.add(aLabelPanel, BorderLayout.LINE_START);

            // The right-hand button group exists only for server studies. Each button appears only
            // when the user holds the privilege named in its check; separators are added
            // regardless.
            if (itsStudyOnServer) {

                JPanel aButtonPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
                aButtonPanel.setOpaque(false);

                if (PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation")) {
                    JButton aChangeStatusButton = ExamTitlePanelWidgetFactory.getInstance().getChangeStatusButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(aChangeStatusButton);
                }

                if (PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists")) {
                    JButton anAddToWorklistButton = ExamTitlePanelWidgetFactory.getInstance().getAddToWorklistButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(anAddToWorklistButton);
                }

                if (PreferenceManager.getInstance().hasPrivilege("vw.edit.demographic.data")) {
                    JButton aPDEButton = ExamTitlePanelWidgetFactory.getInstance().getPDEButton(itsStudyWindowManager,
                            itsStudy);
                    aButtonPanel.add(aPDEButton);
                }

                if (PreferenceManager.getInstance().hasPrivilege("vw.can.grant.access")) {
                    JButton aGrantAccessButton = ExamTitlePanelWidgetFactory.getInstance().getGrantAccessButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(aGrantAccessButton);
                }

                boolean aUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
                if (aUserHasAccessToRouting) {
                    JButton aRouteStudyButton = ExamTitlePanelWidgetFactory.getInstance().getRouteStudyButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(aRouteStudyButton);
                }

                // If the user has the privilege, add the burn CD button.
                if (PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds")) {
                    JButton aBurnCDButton = ExamTitlePanelWidgetFactory.getInstance().getBurnCDButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(aBurnCDButton);

                }

                // The two retrieve buttons depend on a global retrieve flag rather than on a
                // privilege. The comparison-retrieve button takes the DICOM patient name, falling
                // back to the plain patient name when that is null or empty.
                if (AvailabilityStatusManager.isRetrieveEnabled()) {
                    JButton retrieveButton = ExamTitlePanelWidgetFactory.getInstance().getRetrieveButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(retrieveButton);

                    String patientName = StringUtils.isNullOrEmpty(itsStudy.getDicomPatientName()) ? itsStudy
                            .getPatientName() : itsStudy.getDicomPatientName();
                            
                    JButton retrieveComparisonStudiesButton = ExamTitlePanelWidgetFactory.getInstance()
                            .getRetrieveComparisonStudiesButton(itsStudyWindowManager, itsStudy.getPatientId(),
                                    itsStudy.getPtIdIssuer(), patientName);
                    aButtonPanel.add(retrieveComparisonStudiesButton);
                }

                aButtonPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());

                boolean aUserHasAccessToVoiceClips = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
                if (aUserHasAccessToVoiceClips) {
                    JButton aVoiceClipButton = ExamTitlePanelWidgetFactory.getInstance().getVoiceClipButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(aVoiceClipButton);
                }

                boolean aUserHasAccessToOrthoLink = PreferenceManager.getInstance().hasPrivilege("vw.canuseortholink");
                boolean aStudySupportsOrthoview = StudyUtils.isOrthoLinkSupported(itsStudy);
                if (aUserHasAccessToOrthoLink && aStudySupportsOrthoview) {
                    JButton anOrthoLinkButton = ExamTitlePanelWidgetFactory.getInstance().getOrthoLinkButton(
                            itsStudyWindowManager, itsStudy, null);
                    aButtonPanel.add(anOrthoLinkButton);
                }

                aButtonPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
                // Opening this study as the primary needs both the privilege and a study that is
                // not already the primary. UIDs are compared ignoring case.
                if (PreferenceManager.getInstance().hasPrivilege("vw.move.primarystudy.window")
                        && !itsStudyWindowManager.getStudyManager().getPrimaryStudy().getStudyInstanceUID()
                        .equalsIgnoreCase(itsStudy.getStudyInstanceUid())) {
                    JButton anOpenStudyButton = ExamTitlePanelWidgetFactory.getInstance().getOpenPrimaryStudyButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(anOpenStudyButton);
                }

                // The secondary-open button is shown for every non-primary study, with no
                // privilege check.
                if (!itsStudyWindowManager.getStudyManager().getPrimaryStudy().getStudyInstanceUID()
                        .equalsIgnoreCase(itsStudy.getStudyInstanceUid())) {
                    JButton anOpenStudyButton = ExamTitlePanelWidgetFactory.getInstance().getOpenSecondaryStudyButton(
                            itsStudyWindowManager, itsStudy);
                    aButtonPanel.add(anOpenStudyButton);
                }

                itsStudyTitle.add(aButtonPanel, BorderLayout.LINE_END);
            }
        }

    } // end method


    /**
     * Creates Left and Right arrow button
     *
     * @param theArrowButtonSize Size
     */
    private void createOrUpdateLeftAndRightArrowButton(int theArrowButtonSize) {

        // When the buttons are being recreated, the old ones are detached from the current scroll
        // pane listeners and removed from this panel before the new ones take their BorderLayout
        // slots.
        if (itsLeftButton != null && itsRightButton != null) {
            itsLeftButton.removeMouseListener(itsThumbnailScrollPane.getLeftArrowButtonListener());
            itsRightButton.removeMouseListener(itsThumbnailScrollPane.getRightArrowButtonListener());

            remove(itsLeftButton);
            remove(itsRightButton);
        }


        // Defaults suit a horizontal strip. A vertical strip swaps in up and down triangles placed
        // at NORTH and SOUTH; the "left" button always scrolls backwards and the "right" one
        // forwards.
        ArrowIcon.Orientation aLeftIconOrientation = ArrowIcon.Orientation.LEFT;
        ArrowIcon.Orientation aRightIconOrientation = ArrowIcon.Orientation.RIGHT;

        String aLeftButtonLocation = BorderLayout.LINE_START;
        String aRightButtonLocation = BorderLayout.LINE_END;

        if (!itsHorizontalAlign) {
            aLeftIconOrientation = ArrowIcon.Orientation.UP;
            aRightIconOrientation = ArrowIcon.Orientation.DOWN;
            aLeftButtonLocation = BorderLayout.NORTH;
            aRightButtonLocation = BorderLayout.SOUTH;
        }

        itsLeftButton = WidgetFactory.getInstance().getArrowButton(aLeftIconOrientation,
                ArrowIcon.Style.FILLED_TRIANGLE, theArrowButtonSize, Color.BLACK, new Color(206, 206, 206),
                Color.DARK_GRAY);
        // The action commands only label the buttons. Scrolling is driven by the mouse listeners,
        // so a keyboard activation of a button does not scroll.
        itsLeftButton.setActionCommand("LEFT");
        add(itsLeftButton, aLeftButtonLocation);
        // A press starts continuous backward scrolling through the scroll pane's listener, and the
        // release stops it; the right button does the same forwards.
        itsLeftButton.addMouseListener(itsThumbnailScrollPane.getLeftArrowButtonListener());
        itsRightButton = WidgetFactory.getInstance().getArrowButton(aRightIconOrientation,
                ArrowIcon.Style.FILLED_TRIANGLE, theArrowButtonSize, Color.BLACK, new Color(206, 206, 206),
                Color.DARK_GRAY);
        itsRightButton.setActionCommand("RIGHT");
        add(itsRightButton, aRightButtonLocation);
        itsRightButton.addMouseListener(itsThumbnailScrollPane.getRightArrowButtonListener());

    }

    /**
     * Updates the orientation of the itsRightButton and itsLeftButton Present button
     * ScrollPane and layout of the ThumbnailViewer
     */
    public void updateOrientation() {

        // Acts only when the window's alignment differs from the panel's current one, so repeated
        // calls with no change do nothing.
        if (itsStudyWindow != null && itsHorizontalAlign != itsStudyWindow.isHorizontalAlign()) {
            itsHorizontalAlign = itsStudyWindow.isHorizontalAlign();

            if (!itsHorizontalAlign) {
                itsThumbnailContainer.setLayout(new BoxLayout(itsThumbnailContainer, BoxLayout.Y_AXIS));
                setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,
                        new Color(165, 165, 165)));
            } else {
                itsThumbnailContainer.setLayout(new BoxLayout(itsThumbnailContainer, BoxLayout.X_AXIS));
                setBorder(null);
            }

            // The scroll pane is rebuilt rather than adjusted, because ThumbnailScrollPane
            // installs its custom bar UI on only one bar, chosen in its constructor.
            if (itsThumbnailScrollPane != null) {
                itsThumbnailScrollPane.removeMouseListener(itsRightClickHandler);
                remove(itsThumbnailScrollPane);
                itsThumbnailScrollPane.dispose();
                itsThumbnailScrollPane = null;
            }

            createThumbnailScrollPane();


            // Only the grouped modes put StudyThumbnailContainers into the container. The walk
            // goes from each block to its first child, the BorderLayout study panel, and then to
            // that panel's header and series panel.
            StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
            Component[] aThumbnailContainerChilds = itsThumbnailContainer.getComponents();
            // Change the header orientation.
            if (aStudyManager.isScrollMGPriorsSupport() || aStudyManager.isShowThumbnailsForComparisonStudies()) {
                for (Component aThumbnailContainerChild : aThumbnailContainerChilds) {
                    if (aThumbnailContainerChild instanceof JPanel) {
                        JPanel aStudyContainer = (JPanel) aThumbnailContainerChild;
                        Component[] aStudyContainerChilds = aStudyContainer.getComponents();
                        // The first child is the BorderLayout panel that createThumbnail adds
                        // before anything else to a StudyThumbnailContainer.
                        if (aStudyContainerChilds[0] instanceof JPanel) {
                            JPanel aStudyPanel = (JPanel) aStudyContainerChilds[0];
                            Component[] aStudyPanelChilds = aStudyPanel.getComponents();
                            for (Component aStudyPanelChild : aStudyPanelChilds) {
                                if (aStudyPanelChild instanceof StudyInfoPanel) {
                                    StudyInfoPanel aStudyInfoPanel = (StudyInfoPanel) aStudyPanelChild;
                                    aStudyInfoPanel.updateOrientation(itsHorizontalAlign);
                                    aStudyPanel.remove(aStudyInfoPanel);
                                    // The header is re-added so that it sits above the series in a
                                    // horizontal strip and to the left of them in a vertical one.
                                    Object aLocation = (itsHorizontalAlign) ? BorderLayout.NORTH : BorderLayout.WEST;
                                    aStudyPanel.add(aStudyInfoPanel, aLocation);
                                } else if (DEFAULT_SEPARATE_TITLE_PANEL_NAME.equals(aStudyPanelChild.getName())) {
                                    JPanel aSeparateTitlePanel = (JPanel) aStudyPanelChild;
                                    if (!itsHorizontalAlign) {
                                        aSeparateTitlePanel.setLayout(new BoxLayout(aSeparateTitlePanel,
                                                BoxLayout.Y_AXIS));
                                        aSeparateTitlePanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 0,
                                                aSeparateTitlePanel.getBackground()));
                                    } else {
                                        aSeparateTitlePanel.setLayout(new BoxLayout(aSeparateTitlePanel,
                                                BoxLayout.X_AXIS));
                                        aSeparateTitlePanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0,
                                                aSeparateTitlePanel.getBackground()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the header text for thumbnail
     */
    private void updateThumbnailHeader() {
        // Rebuilds every StudyInfoPanel header from the current overlay preferences. The first
        // image of the first image set supplies image-level fields; with no image sets, getTitle
        // receives a null image. Afterwards every series title pane and tooltip is refreshed.
        if (itsStudyInfoPanelMap != null && !itsStudyInfoPanelMap.isEmpty()) {
            Set<String> aStudyInstanceUIDs = itsStudyInfoPanelMap.keySet();

            // Change the header text.
            StudyManager aStudyManager = getStudyManager();

            if (aStudyManager != null) {
                for (String aStudyInstanceUID : aStudyInstanceUIDs) {
                    StudyInfo aStudyInfo = aStudyManager.getStudyInfo(aStudyInstanceUID);
                    if (aStudyInfo != null) {
                        Study aStudy = aStudyInfo.getStudy();
                        ReadOnlyImageSet[] anImageSets = getStudyManager().getImageSets(aStudyInstanceUID);
                        Image aImage = null;
                        if (anImageSets != null && anImageSets.length > 0) {
                            aImage = anImageSets[0].getImageSetElement(0).getImage();
                        }
                        StringBuilder aHeaderText = getTitle(aStudy, aImage);
                        String aHeaderTextToolTip = aHeaderText.toString();
                        // The '+' prefix marks a non-primary study that has a synopsis and is
                        // neither a PCS nor an MPI match. The tooltip keeps the unprefixed text;
                        // for example "DOE | 123" is shown as "+DOE | 123" with tooltip "DOE |
                        // 123".
                        if (!aStudyManager.isPrimaryStudyInstanceUID(aStudyInstanceUID)
                                && aStudyManager.getStudySynopsis(aStudyInstanceUID) != null
                                && !(aStudyManager.getStudySynopsis(aStudyInstanceUID).isPCSMatch()||
                                		aStudyManager.getStudySynopsis(aStudyInstanceUID).isMPIMatch())) {
                            aHeaderText.insert(0, '+');
                        }

                        itsStudyInfoPanelMap.get(aStudyInstanceUID).updateHeaderTextAndTooltip(aHeaderText.toString(),
                                aHeaderTextToolTip);
                    }
                }

            }

        }

        if (itsSeriesThumbnails != null) {
            for (ReferenceCountedJPanel aReferenceCountedJPanel : itsSeriesThumbnails) {
                if (aReferenceCountedJPanel instanceof SeriesThumbnailControl) {
                    SeriesThumbnailControl aSeriesThumbnailPane = (SeriesThumbnailControl) aReferenceCountedJPanel;
                    // Get the Series title panel and update
                    SeriesTitlePanel aSeriesTitlePane = aSeriesThumbnailPane.getSeriesTitlePane();
                    if (aSeriesTitlePane != null) {
                        aSeriesTitlePane.updateHeaderText();
                    }
                    // Set tooltip to the new values
                    aSeriesThumbnailPane.setThumbnailToolTipText();
                }
            }
        }

        // Revalidate the UI
        revalidate();

    }

    /**
     * Update the header text for the thumbnails of one study
     */
    private void updateStudyThumbnailHeader(String suid) {
        // The single-study variant of updateThumbnailHeader, used as the master ID callback from
        // getTitle so that the header is redrawn once the master ID arrives. It does nothing
        // unless the UID already has a StudyInfoPanel.
        if (itsStudyInfoPanelMap != null && !itsStudyInfoPanelMap.isEmpty()) {
            Set<String> aStudyInstanceUIDs = itsStudyInfoPanelMap.keySet();

            // Change the header text.
            StudyManager aStudyManager = getStudyManager();

            if (aStudyManager != null) {
                StudyInfo aStudyInfo = aStudyManager.getStudyInfo(suid);
                // Both conditions are needed: the study manager must still know the study, and
                // this panel must own a header for it. Series title panes are not touched here.
                if (aStudyInfo != null && aStudyInstanceUIDs.contains(suid)) {
                    Study aStudy = aStudyInfo.getStudy();
                    ReadOnlyImageSet[] anImageSets = getStudyManager().getImageSets(suid);
                    Image aImage = null;
                    if (anImageSets != null && anImageSets.length > 0) {
                        aImage = anImageSets[0].getImageSetElement(0).getImage();
                    }
                    StringBuilder aHeaderText = getTitle(aStudy, aImage);
                    String aHeaderTextToolTip = aHeaderText.toString();
                    if (!aStudyManager.isPrimaryStudyInstanceUID(suid) && aStudyManager.getStudySynopsis(suid) != null
                            && !(aStudyManager.getStudySynopsis(suid).isPCSMatch()|| aStudyManager.getStudySynopsis(suid).isMPIMatch())) {
                        aHeaderText.insert(0, '+');
                    }

                    itsStudyInfoPanelMap.get(suid).updateHeaderTextAndTooltip(aHeaderText.toString(),
                            aHeaderTextToolTip);
                }
            }

        }

        // Revalidate the UI
        revalidate();

    }

    /**
     * Creates the scroll pane around the thumbnail container, together with the arrow buttons.
     */
    private void createThumbnailScrollPane() {

        // The order matters. The scroll pane must exist before the arrow buttons are built,
        // because they take its listeners, and the buttons must exist before they are handed back
        // to the pane for enabling and disabling on scroll.
        itsThumbnailScrollPane = new ThumbnailScrollPane(itsThumbnailContainer, itsHorizontalAlign);
        itsThumbnailScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        itsThumbnailScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(itsThumbnailScrollPane, BorderLayout.CENTER);
        itsThumbnailScrollPane.addMouseListener(itsRightClickHandler);

        createOrUpdateLeftAndRightArrowButton(itsArrowButtonSize);

        itsThumbnailScrollPane.setLeftScrollButton(itsLeftButton);
        itsThumbnailScrollPane.setRightScrollButton(itsRightButton);

        // A new drag source is created for every scroll pane, so rebuilding the pane in
        // updateOrientation also rebuilds drag support.
        itsTorvodorDragSource = new TorvodorDragSource(itsStudyTransferable, itsThumbnailScrollPane);
    }

    /**
     * Returns the size (height) of all thumbnails in pixels.
     */
    public int getThumbnailSize() {
        return getThumbnailSize(itsContainerType);
    }


    /**
     * Reads the size preference for the type and stores it in itsThumbnailSize. The defaults are
     * 96 for the prior view and main viewer and 128 for the thumbnail viewer; a null type leaves
     * the field unchanged and returns it.
     */
    private int getThumbnailSize(ContainerType theContainerType) {
        String aKey = "mainViewerThumbnailSize";
        if (theContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
            aKey = "patientPriorViewThumbnailSize";
            itsThumbnailSize = PreferenceManager.getInstance().getPreferenceAsInt(aKey, 96);
        } else if (theContainerType == ContainerType.MAIN_VIEWER) {
            aKey = "mainViewerThumbnailSize";
            itsThumbnailSize = PreferenceManager.getInstance().getPreferenceAsInt(aKey, 96);
        } else if (theContainerType == ContainerType.THUMBNAIL_VIEWER) {
            aKey = "thumbnailViewerThumbnailSize";
            itsThumbnailSize = PreferenceManager.getInstance().getPreferenceAsInt(aKey, 128);
        }
        return itsThumbnailSize;
    }

    /**
     * Writes the preference only. The panel resizes later, when preferenceChanged receives the
     * matching key; a null type writes the main-viewer key.
     */
    private void setThumbnailSize(ContainerType theContainerType, int theSize) {
        String aKey = "mainViewerThumbnailSize";
        if (theContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
            aKey = "patientPriorViewThumbnailSize";
        } else if (theContainerType == ContainerType.MAIN_VIEWER) {
            aKey = "mainViewerThumbnailSize";
        } else if (theContainerType == ContainerType.THUMBNAIL_VIEWER) {
            aKey = "thumbnailViewerThumbnailSize";
        }
        PreferenceManager.getInstance().setPreference(aKey, theSize);
    }

    /**
     * Creates all the thumbnail panels and fills the container panel
     */
    private void init() {
        // The list is replaced on every call; removeOldStudyData leaves it null before
        // setStudyData calls init again.
        itsSeriesThumbnails = new ArrayList<ReferenceCountedJPanel>();

        if (!SwingInvoker.isEventDispatchThread()) {
            itsLogger.warn("StudyPanel->init() called from non AWT Event Thread");
            Thread.dumpStack();
        }

        try {
            StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();

            // In automation mode the main viewer resets the performance thumbnail count for its
            // study, except while reloadAllThumbnails is adding thumbnails.
            if (ViewerApplication.isArgumentPresent("automationMode")
                    && ContainerType.MAIN_VIEWER == getContainerType()) {
                if (getStudyForReloadingThumbnails() == null) {
                    PerformanceMetrics.getInstance().clearThumbnailCount(itsStudy.getStudyInstanceUid());
                }
            }

            // By default only this panel's study is shown; the branch below widens the list for a
            // primary study with scrollable MG priors.
            String[] aStudyInstanceUIDs = { itsStudy.getStudyInstanceUid() };

            //For the primary study with scrollable priors, show all scrollable studies. When partial prior
            //results are used, listen for priors being added and update the thumbnails as they arrive.
            if (aStudyManager.isPrimaryStudyInstanceUID(itsStudy.getStudyInstanceUid())
                    && aStudyManager.isScrollMGPriorsSupportConfigured()) {
                if (aStudyManager.isPriorPartialResultUsed()) {
                    // When prior results arrive in parts, a listener is registered on each init of
                    // the primary study, and it keeps the thumbnail blocks in line with the
                    // growing prior list.
                    aStudyManager.addPriorsAddedListener(new StudyManager.PriorsAddedListener() {

                        @Override
                        public void priorsAdded(String priorSearchResult, boolean complete) {
                            // The work runs on a new daemon thread so the notifying caller is not
                            // held up and the thread cannot keep the JVM alive.
                            // retainThumbnailsOnlyFor hands the panel's changes to the event thread.
                            Thread t = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // The panel may have been disposed by the time the thread
                                        // runs; dispose nulls the manager field, and this check
                                        // then ends the work.
                                        if (itsStudyWindowManager == null) {
                                            return;
                                        }

                                        StudyManager aStudyMgr = itsStudyWindowManager.getStudyManager();
                                        Set<String> aStudyInstanceUIDsList = aStudyMgr
                                                .getScrollableStudyInstanceUIDsList(true);
                                        // The first UID in the set's iteration order is dropped
                                        // and the rest are retained. For example, a set {P, A, B}
                                        // gives retainThumbnailsOnlyFor([A, B]); a set of one does
                                        // nothing.
                                        if (aStudyInstanceUIDsList.size() > 1) {
                                            List<String> aSUIDs = new ArrayList<>(aStudyInstanceUIDsList);
                                            retainThumbnailsOnlyFor(aSUIDs.subList(1, aStudyInstanceUIDsList.size()));
                                        }
                                    } catch (Exception e) {
                                        itsLogger.error("Error on creating thumbnail in the listener for priorAdded.", e);
                                    }

                                }

                            });

                            t.setDaemon(true);
                            t.start();

                            // The final batch unregisters the listener; here this is the priors
                            // listener itself, not the runnable.
                            if(complete) {
                            	aStudyManager.removePriorsAddedListener(this);
                            }
                        }

                    });
                }

                Set<String> aStudyInstanceUIDsList = aStudyManager.getScrollableStudyInstanceUIDsList(false);
                aStudyInstanceUIDs = aStudyInstanceUIDsList.toArray(new String[aStudyInstanceUIDsList.size()]);
            }

            // Blocks are reordered only when several studies are shown and the panel is not
            // foreign; a single study is simply appended.
            createThumbnail(aStudyInstanceUIDs.length > 1 && !itsForeignStudyPanel, aStudyInstanceUIDs);
        } catch (Exception anException) {
            itsLogger.error("Error initialising thumbnails in StudyPanel", anException);
        }

    }


    /**
     * Fills the study window manager with series thumbnails for all provided study instance uids.
     * Priors studies are added dynamically.
     *
     * @param theStudyInstanceUIDs the study instance UIDs to use to create thumbnails for.
     */
    public void createThumbnail(boolean isReorderThumbnail, String... theStudyInstanceUIDs) {
        // Non-relevant priors are not loaded through this overload.
        createThumbnail(isReorderThumbnail, false, theStudyInstanceUIDs);
    }


    /**
     * Fills the study window manager with series thumbnails for all provided study instance uids.
     * Priors studies are added dynamically.
     *
     * @param theStudyInstanceUIDs the study instance UIDs to use to create thumbnails for.
     */
    public void createThumbnail(boolean isReorderThumbnail, boolean canLoadNonRelevantPriors,
                                String... theStudyInstanceUIDs) {

        StopWatch aStopWatch = new StopWatch(
                "PROFILE: Study Panel createThumbnail(boolean isReorderThumbnail, String... theStudyInstanceUIDs) ");

        aStopWatch.start();
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch.formatLapTime("Before createThumbnail."));
        }
        // Each UID is handled on its own, so one call can mix plain thumbnails and bordered study
        // blocks, depending on whether StudyInfo exists.
        StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
        boolean showThumbnailsForComparisonStudies = aStudyManager.isShowThumbnailsForComparisonStudies();

        for (String aStudyInstanceUID : theStudyInstanceUIDs) {

            // When neither prior option is on, or the study is unknown to the manager, the
            // thumbnails go straight into the shared container with no header; otherwise the study
            // gets its own bordered block.
            StudyInfo aStudyInfo = aStudyManager.getStudyInfo(aStudyInstanceUID);

            // Check with the study manager to see if the priors are shown conditionally or not
            if ((!aStudyManager.isScrollMGPriorsSupportConfigured() && !showThumbnailsForComparisonStudies)
                    || aStudyInfo == null) {

                addThumbnails(aStopWatch, aStudyInstanceUID, aStudyManager, itsThumbnailContainer);

            } else {
                // In this case priors needs to be shown in a separate container with specific identification
                Color aBorderColor = new Color(165, 165, 165);
                boolean isShowWarning = false;
                String aWarningTooltip = null;
                // Studies other than the panel's own get a red border. Only the panel's own study
                // can show the warning icon that says not all priors are displayed.
                if (!itsStudy.getStudyInstanceUid().equals(aStudyInstanceUID)) {
                    aBorderColor = Color.RED;
                } else {
                    if (hasWarningIcon(canLoadNonRelevantPriors)) {
                        isShowWarning = true;
                        aWarningTooltip = WARNING_TOOL_TIP;
                    }
                }

                // This panel holds the block's series thumbnails. Its name lets updateOrientation
                // find it, and its 2-pixel border runs along the top edge, or along the left edge
                // in a vertical strip.
                JPanel aSeparateTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                aSeparateTitlePanel.setName(DEFAULT_SEPARATE_TITLE_PANEL_NAME);
                aSeparateTitlePanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, aBorderColor));


                if (!itsHorizontalAlign) {
                    aSeparateTitlePanel.setLayout(new BoxLayout(aSeparateTitlePanel, BoxLayout.Y_AXIS));
                    aSeparateTitlePanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 0, aBorderColor));
                }

                aSeparateTitlePanel.setBackground(aBorderColor);
                // Each block is built as StudyThumbnailContainer > BorderLayout study panel >
                // header at NORTH (or WEST) plus series panel at CENTER. The container keeps the
                // series panel so that later reloads can add to it directly.
                StudyThumbnailContainer aStudyContainer = new StudyThumbnailContainer(aStudyInstanceUID,
                        new FlowLayout(FlowLayout.LEFT, itsThumbnailHGap, itsThumbnailVGap), canLoadNonRelevantPriors);
                JPanel aStudyPanel = new JPanel(new BorderLayout());
                aStudyContainer.add(aStudyPanel);
                aStudyContainer.setSeriesThumbnailParent(aSeparateTitlePanel);
                Color aFinalBorderColor = aBorderColor;
                aStudyPanel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, aFinalBorderColor));


                {
                    Study aStudy = aStudyInfo.getStudy();
                    StringBuilder aHeaderText = getTitle(aStudy, null);
                    String aHeaderTextToolTip = aHeaderText.toString();
                    if (!aStudyManager.isPrimaryStudyInstanceUID(aStudyInstanceUID)
                            && aStudyManager.getStudySynopsis(aStudyInstanceUID) != null
                            && !(aStudyManager.getStudySynopsis(aStudyInstanceUID).isPCSMatch()||aStudyManager.getStudySynopsis(aStudyInstanceUID).isMPIMatch())) {
                        aHeaderText.insert(0, '+');
                    }
                    // The header map is created on first use; entries are put even when the block
                    // is never shown, because that step comes before the image set check.
                    if (itsStudyInfoPanelMap == null) {
                        itsStudyInfoPanelMap = new HashMap<String, StudyInfoPanel>();
                    }
                    Object aLocation = (itsHorizontalAlign) ? BorderLayout.NORTH : BorderLayout.WEST;
                    StudyInfoPanel aStudyInfoPanel = new StudyInfoPanel(
                            aStudyManager.getWindowModel(aStudyInstanceUID), aHeaderText.toString(),
                            aHeaderTextToolTip, isShowWarning, aWarningTooltip, itsHorizontalAlign);
                    itsStudyInfoPanelMap.put(aStudyInstanceUID, aStudyInfoPanel);
                    aStudyPanel.add(aStudyInfoPanel, aLocation);
                }


                // The block joins the strip only when the study has at least one image set;
                // otherwise its header exists in the map but is not visible.
                ImageSet[] imageSets = getStudyManager().getImageSets(aStudyInstanceUID);
                if ((imageSets != null) && (imageSets.length > 0)) {
                    // Add the thumbnails to the separate title panel
                    addThumbnails(aStopWatch, aStudyInstanceUID, aStudyManager, aSeparateTitlePanel);
                    aStudyPanel.add(aSeparateTitlePanel, BorderLayout.CENTER);

                    // The study manager chooses the position from the UIDs that already have
                    // series thumbnails. addStudyThumbnailControl appends the block when the index
                    // is out of range.
                    int aThumbnailIndex = aStudyManager.getOrderOfComparisonStudyToDisplayInThumbnail(
                            aStudyInstanceUID, getDisplayedThumbnailsStudyInstanceUID(),
                            itsStudy.getStudyInstanceUid(), canLoadNonRelevantPriors);
                    addStudyThumbnailControl(isReorderThumbnail, aThumbnailIndex, aStudyInstanceUID, aStudyContainer);
                }
            }
        }

        // Force the thumbnails to update their viewing indicator
        updateThumbnails();

        // The viewing indicators of every thumbnail, including the new ones, are refreshed before
        // the layout is revalidated.
        revalidate();

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch.formatLapTime("After updateThumbnail + revalidation."));
        }


        aStopWatch.stop();

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch.formatTime("After createThumbnail."));
        }
    }


    private boolean hasWarningIcon(boolean canLoadNonRelevantPriors) {
        StudyManager studyManager = itsStudyWindowManager.getStudyManager();

        // All five conditions must hold: warnings are enabled, this study is the primary,
        // scrollable MG priors are not configured, comparison thumbnails are shown, and the
        // manager reports that not all comparison studies are displayed.
        return this.itsWarningEnabled
                && studyManager.isPrimaryStudyInstanceUID(itsStudy.getStudyInstanceUid())
                && !studyManager.isScrollMGPriorsSupportConfigured()
                && studyManager.isShowThumbnailsForComparisonStudies()
                && studyManager.isAllComparisonStudyHasNotDisplayedInThumbnail(canLoadNonRelevantPriors);
    }

    private void addStudyThumbnailControl(boolean isReorderThumbnail, int aThumbnailIndex, String aStudyInstanceUID,
                                          StudyThumbnailContainer aStudyContainer) {
        try {
            // The block is removed first so that re-adding an existing block moves it instead of
            // duplicating it; removing an absent block changes nothing. Validity is then measured
            // against both sizes after the removal.
            itsStudyThumbnailContainerList.remove(aStudyContainer);
            itsThumbnailContainer.remove(aStudyContainer);
            // An invalid index adds the thumbnail at the end

            boolean isValidThumbnailIndex = (aThumbnailIndex < itsThumbnailContainer.getComponentCount())
                    && (aThumbnailIndex < itsStudyThumbnailContainerList.size());


            // Example: with three blocks shown, index 1 and reorder set, the block is inserted at
            // position 1 in both the container and the list; index 5 appends it to both.
            // Exceptions are logged with the UID, the index and the flag.
            if (isReorderThumbnail && isValidThumbnailIndex) {
                itsThumbnailContainer.add(aStudyContainer, aThumbnailIndex);
                itsStudyThumbnailContainerList.add(aThumbnailIndex, aStudyContainer);
            } else {
                itsThumbnailContainer.add(aStudyContainer);
                itsStudyThumbnailContainerList.add(aStudyContainer);
            }
        } catch (Exception e) {
            itsLogger.error("Adding thumbnail error for study:  " + aStudyInstanceUID + " positionIndex: "
                    + aThumbnailIndex + "  re-order: " + isReorderThumbnail, e);
        }

    }


    /**
     * @return the itsStudyThumbnailContainerList
     */
    public ArrayList<StudyPanel.StudyThumbnailContainer> getStudyThumbnailContainer() {
        return itsStudyThumbnailContainerList;
    }


    /**
     * A JPanel subclass that contains a study instance UID. Used by key image manager to relate a key image manager to
     * the proper study location.
     *
     */
    public static class StudyThumbnailContainer extends JPanel {

        private static final long serialVersionUID = 2069207277927036667L;
        //The itsStudyInstanceUid.
        private String itsStudyInstanceUid;

        //True if the thumbnail is an other prior which are not relevant with the primary and comparison studies.
        private boolean canLoadNonRelevantPriors;

        /**
         * @param theStudyInstanceUID      the study instance UID of the study shown.
         * @param theLayoutManager         the layout of the container.
         * @param canLoadNonRelevantPriors true if non relevant priors can be loaded.
         */
        public StudyThumbnailContainer(String theStudyInstanceUID, FlowLayout theLayoutManager,
                                       boolean canLoadNonRelevantPriors) {
            // The FlowLayout comes from createThumbnail with the thumbnail gaps, so the single
            // study panel inside is padded by those gaps.
            super(theLayoutManager);

            setStudyInstanceUid(theStudyInstanceUID);

            this.canLoadNonRelevantPriors = canLoadNonRelevantPriors;
        }

        /**
         * @return the canLoadNonRelevantPriors.
         */
        public boolean canLoadNonRelevantPriors() {
            return canLoadNonRelevantPriors;
        }

        /**
         * @return the studyInstanceUid.
         */
        public String getStudyInstanceUid() {
            return itsStudyInstanceUid;
        }

        /**
         * @param theStudyInstanceUid the itsStudyInstanceUid to set.
         */
        public void setStudyInstanceUid(String theStudyInstanceUid) {
            itsStudyInstanceUid = theStudyInstanceUid;
        }

        /**
         * Set by createThumbnail to the block's series panel. addDummyThumbnail and
         * reloadAllThumbnails add controls to this panel directly.
         */
        public void setSeriesThumbnailParent(JPanel aSeparateTitlePanel) {
            itsSeriesThumbnailParent = aSeparateTitlePanel;
        }

        protected JPanel itsSeriesThumbnailParent;

        /**
         * Frees all the series thumbnail panes inside this container
         */
        public void removeAllThumbnails() {

            // Frees every control found at any depth but leaves it in the component tree and in
            // the panel's thumbnail list. retainThumbnailsOnlyFor removes the block and the list
            // entries separately.
            List<SeriesThumbnailControl> allSeriesThumbnailControl = listOfSeriesThumbnailControl();

            for (SeriesThumbnailControl seriesThumbnailControl : allSeriesThumbnailControl) {
                seriesThumbnailControl.freeInstance();
            }
        }

        /**
         * @return all series thumbnail controls nested in this container.
         */
        public List<SeriesThumbnailControl> listOfSeriesThumbnailControl() {
            return getAllSeriesThumbnailControl(this);
        }

        /**
         * Depth-first walk of the children. A SeriesThumbnailControl that is also a Container is
         * searched inside too, so controls nested within it are included.
         */
        private List<SeriesThumbnailControl> getAllSeriesThumbnailControl(Container c) {
            Component[] comps = c.getComponents();
            List<SeriesThumbnailControl> compList = new ArrayList<SeriesThumbnailControl>();
            for (Component comp : comps) {
                if (comp instanceof SeriesThumbnailControl) {
                    compList.add((SeriesThumbnailControl) comp);
                }
                if (comp instanceof Container) {
                    compList.addAll(getAllSeriesThumbnailControl((Container) comp));
                }
            }
            return compList;
        }

    }

    /**
     * Builds the header from the overlay items of quadrant 5 of the modality's overlay preference,
     * joined with " | ". Any exception is logged and the text built so far is returned, so callers
     * always get a builder, possibly empty.
     */
    public StringBuilder getTitle(Study aStudy, Image theImage) {
        boolean localIPIDDelimiter = false;
        StringBuilder aHeaderText = new StringBuilder();
        try {

            // Example: modality "CT" gives the key "dicomOverLay.CT". When that key is empty, the
            // generic key is read, with the modality's default overlay as its fallback.
            String aPrefKey = "dicomOverLay." + aStudy.getModality();
            String aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey);
            if (StringUtils.isNullOrEmpty(aPrefValue)) {
                aPrefKey = "dicomOverLay";
                String aDefaultPrefValue = DicomOverlayPreference.getDefaultDicomOverlay(aStudy.getModality())
                        .toString();
                aPrefValue = PreferenceManager.getInstance().getPreference(aPrefKey, aDefaultPrefValue);
            }
            // Get the dicom overlay preference based on the modality.
            DicomOverlayPreference aDicomOverlayPreference = DicomOverlayPreference.fromString(aPrefValue);

            // The header is built from the overlay items of quadrant 5
            DicomOverlayItem[] quadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(5,
                    aDicomOverlayPreference.getDicomOverlays());
            // Validate the line is set
            if (quadrantOverlays.length == 0) {
                // A preference with no quadrant-5 items falls back to the DEFAULT overlay, so the
                // header is never built from an empty item list.
                DicomOverlayItem[] aDicomOverlays = DicomOverlayPreference.getDefaultDicomOverlay("DEFAULT")
                        .getDicomOverlays();
                quadrantOverlays = DICOMOverlaysPanel.getQuadrantOverlays(5, aDicomOverlays);
            }

            // These three switches decide how a PatientID item is rendered and whether an
            // IssuerOfPatientID item is shown.
            boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
            boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
            boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();

            PatientIDPair masterID = null;

            if (displayMasterID) {
                String suid = aStudy.getStudyInstanceUID();
                // The lookup may return null now and deliver later; the callback then redraws only
                // this study's header through updateStudyThumbnailHeader.
                MasterIDFetchUICallback callback = new MasterIDFetchUICallback((pair) -> updateStudyThumbnailHeader(suid));

                masterID = MasterIDManager.getMasterID(aStudy, callback);
            }

            for (DicomOverlayItem dicomOverlayItem : quadrantOverlays) {

                String aGroup = dicomOverlayItem.getGroup();
                String anElement = dicomOverlayItem.getElement();
                int aDicomTag = -1;
                // A tag number is built only when the element starts with "0x", and is -1
                // otherwise. Example: group "0x0010" and element "0x0020" give "0x00100020", which
                // after removing "0x" is parsed as hex 00100020, that is 1048608.
                if (anElement != null && anElement.startsWith("0x")) {
                    String anElementWithoutPrefix = anElement.substring(2);
                    aDicomTag = Integer.parseInt((aGroup + anElementWithoutPrefix).substring(2), 16);
                } // end if

                String aField = dicomOverlayItem.getAttributeName();

                String aValue = ClientDisplayUtils.getTextField(aStudy, null, dicomOverlayItem.getAttributeName(),
                        theImage, 0);
                // The blind-reader utility receives the tag number with each value, and -1 for
                // items without a tag.
                aValue = BlindReaderUIUtilities.applyBlindReader(aValue, aDicomTag);

                // A separator comes before every item after the first, except right after a hidden
                // IssuerOfPatientID. Example with items Name, IssuerOfPatientID, PatientID, local
                // IDs off and master IPID on: "NAME | " then nothing, then no separator, giving
                // "NAME | MIPID | MPID".
                if (aHeaderText.length() != 0 && !localIPIDDelimiter) aHeaderText.append(" | ");
                if (localIPIDDelimiter) localIPIDDelimiter = false;

                // The PatientID item can show the local ID, the master ID, or both joined by " |
                // ", with the master issuer placed before the master ID when that is enabled.
                if (aField.equals("PatientID")) {
                    if (displayLocalID) {
                        aHeaderText.append(aValue);
                    }

                    if (displayMasterID && masterID != null) {
                        if (displayLocalID) {
                            aHeaderText.append(" | ");
                        }

                        if (displayMasterIPID) {
                            aHeaderText.append(masterID.getIpid());
                            aHeaderText.append(" | ");
                        }

                        aHeaderText.append(masterID.getPid());
                    }
                } else if(aField.equals("IssuerOfPatientID")){
                	if(displayLocalID) {
                		aHeaderText.append(aValue);
                	} else {
                		// When the local ID is hidden, the issuer is skipped and the separator of
                		// the next item is suppressed, so no doubled " | " is left behind.
                		localIPIDDelimiter = true;
                	}
                } else if (!StringUtils.isNullOrEmpty(aValue)) {
                    aHeaderText.append(aValue);
                }
            } // end for
        } catch (Exception theException) {
            itsLogger.error("Error while building the study header.", theException);
        }
        return aHeaderText;
    }

    private void addThumbnails(StopWatch theStopWatch, String theStudyInstanceUID, StudyManager theStudyManager,
                               JPanel theParentPanel) {

        boolean anIsViewCodeAndLateralityTobeRendered;
        boolean anIsImageCountTobeRendered;
        boolean anIsTitlePaneRequired;
        // Get the image count in the series
        ImageSet[] anImageSets = getStudyManager().getImageSets(theStudyInstanceUID);

        // A null image set array counts as zero series, so only the key image thumbnail, if any,
        // is added.
        int anImageSetCount = 0;

        if (anImageSets != null) {
            anImageSetCount = anImageSets.length;
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(theStopWatch.formatLapTime("After getting ImageSet."));
        }

        // The manager is fetched without creating one; creation happens below only if the study is
        // known.
        KeyImageManager aKeyImageManager = theStudyManager.getExisitingKeyImageManager(theStudyInstanceUID);

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(theStopWatch.formatLapTime("After getting getExisitingKeyImageManager."));
        }


        // Any manager this panel already holds for the UID is released first (listener removed,
        // reference freed). Each rebuild therefore holds one reference per study.
        if (itsKeyImageManagerMap.get(theStudyInstanceUID) != null) {
            itsKeyImageManagerMap.get(theStudyInstanceUID).removeKeyImageChangeListener(this);
            itsKeyImageManagerMap.get(theStudyInstanceUID).freeInstance();
            itsKeyImageManagerMap.remove(theStudyInstanceUID);
        }


        // A reference is taken on the existing manager and it is recorded for this UID.
        if (aKeyImageManager != null) {
            if (itsKeyImageManagerMap.get(theStudyInstanceUID) != aKeyImageManager) {
                itsKeyImageManagerMap.put(theStudyInstanceUID, aKeyImageManager);
                aKeyImageManager.grabInstance();
            }

        } else if (theStudyManager.getStudyInfo(theStudyInstanceUID) != null) {
            // With no existing manager but a known study, getKeyImageManager supplies one and a
            // reference is taken. With neither, no key image thumbnail is created.
            aKeyImageManager = theStudyManager.getKeyImageManager(theStudyInstanceUID);
            aKeyImageManager.grabInstance();
            itsKeyImageManagerMap.put(theStudyInstanceUID, aKeyImageManager);
            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug(theStopWatch.formatLapTime("After getting getKeyImageManager."));
            }
        }

        if (aKeyImageManager != null) {
            aKeyImageManager.addKeyImageChangeListener(this);
        }
        // Determine if we need to render or not.
        anIsTitlePaneRequired = isSeriesTitlePaneRequired();

        // The three rendering flags are read once per call from the preferences of this panel's
        // container type and shared by every control created below.
        anIsImageCountTobeRendered = isImageCountRenderingRequired();

        anIsViewCodeAndLateralityTobeRendered = isViewCodeAndLateralityTobeRendered();


        if (aKeyImageManager != null) {
            KeyImageThumbnailControl aKeyImageThumbnailPane = new KeyImageThumbnailControl(aKeyImageManager, this,
                    itsThumbnailSize, new ThumbnailSizeChangeActionListener(), anIsTitlePaneRequired);

            itsSeriesThumbnails.add(aKeyImageThumbnailPane);
            // An empty key image manager gets zero gaps so that its slot takes no spacing.
            // keyImageChanged switches the gaps when the frame count reaches 0 or 1.
            int aHGap = aKeyImageManager.isEmpty() ? 0 : itsThumbnailHGap;
            int aVGap = aKeyImageManager.isEmpty() ? 0 : itsThumbnailVGap;

            JPanel aKeyImageThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, aHGap, aVGap));
            aKeyImageThumbnailContainer.add(aKeyImageThumbnailPane);
            theParentPanel.add(aKeyImageThumbnailContainer);

            if (itsLogger.isDebugEnabled()) {
                itsLogger.debug(theStopWatch.formatLapTime("After creating  Key Image Thumbnail."));
            }

            // keyImageChanged finds and refreshes this control through the map.
            itsKeyImageThumbnailPaneMap.put(theStudyInstanceUID, aKeyImageThumbnailPane);
        }


        // Now add the non key images
        for (int anImageSetIndex = 0; anImageSetIndex < anImageSetCount; anImageSetIndex++) {
            // Each image set gets its own control inside its own gap-padded FlowLayout panel, in
            // image set order; every control is also tracked in itsSeriesThumbnails.
            ImageSet anImageSet = anImageSets[anImageSetIndex];

            SeriesThumbnailControl aSeriesThumbnailPane = new SeriesThumbnailControl(anImageSet, this, itsThumbnailSize,
                    new ThumbnailSizeChangeActionListener(), anIsTitlePaneRequired, anIsImageCountTobeRendered,
                    anIsViewCodeAndLateralityTobeRendered);

            itsSeriesThumbnails.add(aSeriesThumbnailPane);

            JPanel aSeriesThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, itsThumbnailHGap,
                    itsThumbnailVGap));
            aSeriesThumbnailContainer.add(aSeriesThumbnailPane);
            theParentPanel.add(aSeriesThumbnailContainer);
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(theStopWatch.formatLapTime("After creating  Image Thumbnail."));
        }


    }

    /**
     * Reads the laterality and view code key of the container type, with a default of true; a null
     * type uses the main-viewer key.
     */
    private boolean isViewCodeAndLateralityTobeRendered() {
        boolean anIsViewCodeAndLateralityTobeRendered;
        String aKey = "renderLateralityViewcodeOnMainViewerThumbnail";
        if (itsContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
            aKey = "renderLateralityViewcodeOnPatientPriorViewThumbnail";
        } else if (itsContainerType == ContainerType.MAIN_VIEWER) {
            aKey = "renderLateralityViewcodeOnMainViewerThumbnail";
        } else if (itsContainerType == ContainerType.THUMBNAIL_VIEWER) {
            aKey = "renderLateralityViewcodeOnThumbnailViewer";
        }

        anIsViewCodeAndLateralityTobeRendered = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, true);
        return anIsViewCodeAndLateralityTobeRendered;
    }

    /**
     * Same scheme for image counts: a per-type key with a default of true, and the main-viewer key
     * for a null type.
     */
    private boolean isImageCountRenderingRequired() {

        boolean anIsImageCountTobeRendered;
        String aKey = "renderImageCountOnMainViewerThumbnail";
        if (itsContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
            aKey = "renderImageCountOnPatientPriorViewThumbnail";
        } else if (itsContainerType == ContainerType.MAIN_VIEWER) {
            aKey = "renderImageCountOnMainViewerThumbnail";
        } else if (itsContainerType == ContainerType.THUMBNAIL_VIEWER) {
            aKey = "renderImageCountOnThumbnailViewer";
        }

        anIsImageCountTobeRendered = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, true);
        return anIsImageCountTobeRendered;
    }

    /**
     * The defaults differ by type: true for the prior view and the main viewer, false for the
     * thumbnail viewer. A null type reads the main-viewer key with a default of false.
     */
    private boolean isSeriesTitlePaneRequired() {
        boolean result;
        String aKey = "showPrecacheIndicatorOnMainViewerThumbnail";
        result = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, false);

        if (itsContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
            aKey = "showPrecacheIndicatorOnPatientPriorViewThumbnail";
            result = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, true);
        } else if (itsContainerType == ContainerType.MAIN_VIEWER) {
            aKey = "showPrecacheIndicatorOnMainViewerThumbnail";
            result = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, true);
        } else if (itsContainerType == ContainerType.THUMBNAIL_VIEWER) {
            aKey = "showPrecacheIndicatorOnThumbnailViewer";
            result = PreferenceManager.getInstance().getPreferenceAsBoolean(aKey, false);
        }
        return result;
    }

    @Override
    public ImageViewerContainer getImageViewerContainer() {
        // Two owner hops up from the study window manager lead to the image viewer container.
        return itsStudyWindowManager.getOwner().getOwner();
    }

    public StudyWindowManager getStudyWindowManager() {
        return itsStudyWindowManager;
    }

    /**
     * Returns null after dispose, which nulls the manager field.
     */
    @Override
    public StudyManager getStudyManager() {
        if (itsStudyWindowManager != null) {
            return itsStudyWindowManager.getStudyManager();
        } // end if
        return null;
    }

    /**
     * Null whenever the manager, the study or the study manager is missing.
     */
    public StudyIPS getStudyIPS() {
        if (itsStudyWindowManager != null && itsStudy != null && itsStudyWindowManager.getStudyManager() != null) {
            return itsStudyWindowManager.getStudyManager().getStudyIPS(itsStudy.getStudyInstanceUid());
        } // end if

        return null;
    }

    /**
     * An empty string stands for no study, so callers can compare without a null check.
     */
    public String getStudyInstanceUid() {
        return itsStudy == null ? "" : itsStudy.getStudyInstanceUid();
    }

    /**
     * Overrides the JPanel paintComponent method. The panel is painted with a gradient.
     *
     * @param theGraphics The Graphics object for painting job.
     */
    @Override
    protected void paintComponent(Graphics theGraphics) {
        // super is not called; the gradient covers the whole panel.
        paintThumbnailBackground(theGraphics, this);
    }

    /**
     * Paint the thumbnail area with the background of the drop down window style
     *
     * @param theGraphics  The graphics context
     * @param theComponent The component be painted
     */
    private static void paintThumbnailBackground(Graphics theGraphics, JComponent theComponent) {
        // A copy of the graphics is used so that the paint and colour changes do not leak to later
        // painting; the copy is disposed in finally.
        Graphics2D aG2D = (Graphics2D) theGraphics.create();

        try {
            // Get the size of the panel
            int aWidth = theComponent.getWidth();
            int aHeight = theComponent.getHeight();

            // Get the insets
            Insets anInsets = theComponent.getInsets();

            // Clear the background first
            if (theComponent.isOpaque()) {
                // Only opaque components are cleared first; the gradient is then drawn in either
                // case.
                aG2D.setColor(theComponent.getBackground());
                aG2D.fillRect(0, 0, aWidth, aHeight);
            }

            // Fill with gradient
            GradientPaint aPaint = new GradientPaint(aWidth / 2, 0f, THUMBNAIL_BACKGROUND_PAINTER_COLOR1, aWidth / 2,
                    aHeight, THUMBNAIL_BACKGROUND_PAINTER_COLOR2);
            // A vertical gradient from near-black at the top to grey at the bottom fills the area
            // inside the insets plus one pixel. Example: 200x100 with 2-pixel insets fills 197x97
            // at (2, 2).
            aG2D.setPaint(aPaint);
            aG2D.fillRect(anInsets.left, anInsets.top, aWidth - anInsets.left - anInsets.right + 1, aHeight
                    - anInsets.top - anInsets.bottom + 1);
        } finally {
            if (aG2D != null) {
                aG2D.dispose();
            }
        }
    }

    /**
     * Calculate the preferred size of the panel
     *
     * @return The dimension of the preferred size
     */
    @Override
    public Dimension getPreferredSize() {
        // Adds 12 pixels (scroll bar height 7 plus 5) to both dimensions to leave room for a
        // scroll bar. Example: 300x110 becomes 312x122.
        Dimension aPreferredSize = super.getPreferredSize();
        Dimension aDimension = new Dimension(aPreferredSize.width + SCROLL_BAR_HEIGHT + 5, aPreferredSize.height
                + SCROLL_BAR_HEIGHT + 5);
        return aDimension;
    }

    @Override
    public void setBounds(int theX, int theY, int theWidth, int theHeight) {
        // After every resize the arrow buttons are shown only when the thumbnails overflow the
        // visible area along the strip; the panel is then revalidated.
        super.setBounds(theX, theY, theWidth, theHeight);

        if (!SwingInvoker.isEventDispatchThread()) {
            itsLogger.warn("setBounds() called from non AWT Event Thread");
            Thread.dumpStack();
        }

        boolean aCanShowAllThubnails = canShowAllThubnails();
        itsLeftButton.setVisible(aCanShowAllThubnails);
        itsRightButton.setVisible(aCanShowAllThubnails);
        revalidate();
    }

    /**
     * Returns true when the container is wider (or, in a vertical strip, taller) than the scroll
     * pane's visible rectangle, and also when there are no thumbnails. Example: visible width 400
     * with container width 650 gives true, so the buttons appear.
     */
    public boolean canShowAllThubnails() {
        if (itsSeriesThumbnails != null && !itsSeriesThumbnails.isEmpty()) {
            Rectangle aVisibleRect = itsThumbnailScrollPane.getVisibleRect();
            Dimension aThumbnailContainterSize = itsThumbnailContainer.getSize();
            boolean aCanShowAllThubnails = itsHorizontalAlign ? (aVisibleRect.width < aThumbnailContainterSize.width)
                    : aVisibleRect.height < aThumbnailContainterSize.height;
            return aCanShowAllThubnails;
        }
        return true;
    }

    /**
     * Resizes series and dummy controls only, validating each one. Other entries in the list keep
     * their size.
     */
    public void setThumbnailSize(int theSize) {
        itsThumbnailSize = theSize;

        for (ReferenceCountedJPanel aReferenceCountedJPanel : itsSeriesThumbnails) {
            if (aReferenceCountedJPanel instanceof SeriesThumbnailControl) {
                SeriesThumbnailControl aSeriesThumbnailControl = (SeriesThumbnailControl) aReferenceCountedJPanel;
                aSeriesThumbnailControl.changeThumbnailSize(theSize);
                aSeriesThumbnailControl.validate();
            } else if (aReferenceCountedJPanel instanceof DummySeriesThumbnailControl) {
                DummySeriesThumbnailControl aSeriesThumbnailControl = (DummySeriesThumbnailControl) aReferenceCountedJPanel;
                aSeriesThumbnailControl.changeThumbnailSize(theSize);
                aSeriesThumbnailControl.validate();
            }
        }

        // Re-applying the current bounds re-runs the arrow button visibility check for the new
        // size.
        setBounds(getBounds());

        // The minimum height is five thumbnails; for example size 96 gives 480, with the current
        // height used as the width. The scroll increment becomes size plus gap, 101 for size 96.
        setMinimumSize(new Dimension(getHeight(), theSize * 5));
        itsThumbnailContainer.setScrollIncrement(itsThumbnailSize + itsThumbnailHGap);
        itsThumbnailContainer.doLayout();
    }

    /**
     * Sets the study this panel shows.
     *
     * @param theStudyModel the study info to show
     */
    public void setStudyData(StudySynopsis theStudyModel) {
        if (!SwingInvoker.isEventDispatchThread()) {
            itsLogger.warn("setStudyData() called from non AWT Event Thread");
            Thread.dumpStack();
        } // end if

        // A null model releases every key image manager and thumbnail and leaves the panel empty.
        if (theStudyModel == null) {
            removeOldStudyData(null);
            itsStudy = null;
            return;
        } // end if

        // Only the new study's key image manager is released, but every thumbnail is freed.
        // removeOldStudyData also nulls itsStudy, so the study is assigned after it.
        removeOldStudyData(theStudyModel.getStudyInstanceUid());
        itsStudy = theStudyModel;

        // The block list is cleared before init so that createThumbnail positions blocks from an
        // empty list.
        itsStudyThumbnailContainerList.clear();

        init();
    }


    private void removeOldStudyData(String theStudyInstanceUID) {

        // A null UID releases every key image manager through the iterator and clears the key
        // image control map. A UID releases only that study's manager and control.
        if (theStudyInstanceUID == null) {
            Collection<KeyImageManager> values = itsKeyImageManagerMap.values();
            Iterator<KeyImageManager> iterator = values.iterator();

            while (iterator.hasNext()) {
                KeyImageManager aKeyImageManager = iterator.next();
                aKeyImageManager.removeKeyImageChangeListener(this);
                aKeyImageManager.freeInstance();
                iterator.remove();
            }
            itsKeyImageThumbnailPaneMap.clear();
        } else {
            KeyImageManager theKeyImageManager = itsKeyImageManagerMap.get(theStudyInstanceUID);

            if (theKeyImageManager != null) {
                theKeyImageManager.removeKeyImageChangeListener(this);
                theKeyImageManager.freeInstance();
                itsKeyImageManagerMap.remove(theStudyInstanceUID);
                itsKeyImageThumbnailPaneMap.remove(theStudyInstanceUID);
            }
        }

        // The container is emptied, then each thumbnail is freed and dropped; the list is nulled
        // at the end, and init creates a new one.
        if (itsSeriesThumbnails != null) {
            itsThumbnailContainer.removeAll();
            int anIndex = 0;
            // The loop always takes index 0: each pass frees and removes the head, so the list
            // shrinks until it is empty.
            while (!itsSeriesThumbnails.isEmpty()) {
                if (itsSeriesThumbnails.get(anIndex) != null) {
                    try {
                        itsSeriesThumbnails.get(anIndex).freeInstance();
                        itsSeriesThumbnails.remove(anIndex);
                    } catch (Exception exp) {

                        itsLogger.warn("unknown error: ", exp);
                        Thread.dumpStack();

                    }
                }
            }
            itsSeriesThumbnails.clear();
            itsSeriesThumbnails = null;
        }


        // Cleared in every case; setStudyData assigns the new study afterwards.
        itsStudy = null;
    } // end method

    @Override
    public void dispose() {

        // Study data is released first, while the manager fields are still set, and the listener
        // registrations are undone afterwards.
        removeOldStudyData(null);

        if (itsStudyWindow != null) {
            itsStudyWindowManager.getStudyManager().removeForeignStudyAddedListener(foreignStudyAddedListener);
        }

        ThumbnailManager aThumbnailManager = itsStudyWindowManager.getStudyManager().getThumbnailManager();
        if (aThumbnailManager != null) {
            aThumbnailManager.removeThumbnailChangeListener(this);
        }
        PreferenceManager.getInstance().removePreferenceChangeListener(this);
        itsStudyThumbnailContainerList.clear();
        // The rest runs only once, because itsThumbnailContainer is nulled at the end of this
        // block.
        if (itsThumbnailContainer != null) {
            if (!SwingInvoker.isEventDispatchThread()) {
                itsLogger.warn("dispose() and specifically, removeOldStudyData() called from non AWT Event Thread");
                Thread.dumpStack();
            } // end if
            // The scroll pane's listeners and arrow button listeners are torn down only when a
            // right-click handler was supplied at construction.
            if (itsRightClickHandler != null) {

                if (itsThumbnailScrollPane != null) {
                    itsThumbnailScrollPane.removeMouseListener(itsRightClickHandler);
                    itsLeftButton.removeMouseListener(itsThumbnailScrollPane.getLeftArrowButtonListener());
                    itsRightButton.removeMouseListener(itsThumbnailScrollPane.getRightArrowButtonListener());

                    itsThumbnailScrollPane.dispose();
                    itsThumbnailScrollPane = null;
                }
                removeMouseListener(itsRightClickHandler);
                itsRightClickHandler = null;
            } // end if
            Component[] anAllComponents = itsThumbnailContainer.getComponents();
            for (int anIndex = 0; anIndex < anAllComponents.length; anIndex++) {
                if (anAllComponents[anIndex] instanceof SeriesThumbnailControl) {
                    itsStudyWindowManager.getStudyManager().removeImageStateChangedListener(
                            ((SeriesThumbnailControl) anAllComponents[anIndex]).itsSeriesTitlePane);
                } // end if
            } // end for

            // These removals mirror the registrations in the constructor; the manager must still
            // be set when they run, so they come before the fields are nulled.
            itsThumbnailManager.removeThumbnailHeaderListener(itsThumbnailHeaderInformation);
            itsStudyWindowManager.getImageViewerContainer().removeScreenViewChangeListener(this);
            itsStudyWindowManager.removeListener(this);
            itsStudyWindowManager.removeSeriesLayoutChangeListener(this);
            itsThumbnailContainer.removeAll();
            itsThumbnailContainer = null;
            itsStudyTransferable = null;
            if (itsTorvodorDragSource != null) {
                itsTorvodorDragSource.freeInstance();
                itsTorvodorDragSource = null;
            } // end if
            itsStudyTitle = null;
            itsStudyWindow = null;
            // After this, getStudyManager returns null, and the priors thread in init returns
            // early.
            itsStudyWindowManager = null;
            itsContainerType = null;

        } // end if

        super.dispose();
    } // end method

    @Override
    public void preferenceChanged(final String theKey) {
        // Only the size key that matches this container type resizes the thumbnails. A colour
        // theme change rebuilds the whole study through setStudyData, and overlay keys refresh the
        // headers.
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                PreferenceManager aPrefMgr = PreferenceManager.getInstance();
                if (theKey.equals("mainViewerThumbnailSize") && itsContainerType == ContainerType.MAIN_VIEWER) {
                    setThumbnailSize(aPrefMgr.getPreferenceAsInt(theKey, 96));
                } else if (theKey.equals("patientPriorViewThumbnailSize")
                        && itsContainerType == ContainerType.PATIENT_PRIOR_VIEW) {
                    setThumbnailSize(aPrefMgr.getPreferenceAsInt(theKey, 96));
                } else if (theKey.equals("thumbnailViewerThumbnailSize")
                        && itsContainerType == ContainerType.THUMBNAIL_VIEWER) {
                    setThumbnailSize(aPrefMgr.getPreferenceAsInt(theKey, 128));
                } else if (theKey.equals("windowColorTheme")) {
                    // Passing the current study frees and rebuilds every thumbnail for it.
                    setStudyData(itsStudy);
                } else if (theKey.equals("dicomOverLay") || theKey.startsWith("dicomOverLay.")) {
                    updateThumbnailHeader();

                }
            }
        };

        // Runs at once on the event thread, and is otherwise queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        } // end if-else
    } // end method

    @Override
    protected void setSelectedState(boolean theSelectedState) {
        // Selection changes only trigger a repaint; nothing else depends on the state.
        repaint();
    }

    @Override
    public String toString() {
        return "StudyPanel";
    }

    @Override
    public void keyImageChanged(KeyImageManager.KeyImageChangeEvent theKeyImageChangeEvent) {
        // A null event leaves the UID null, so nothing happens unless the allowPriorsAsKeyImages
        // preference replaces it with the panel's own study UID.
        String aStudyInstanceUID = theKeyImageChangeEvent == null ? null : theKeyImageChangeEvent
                .getStudyInstanceUid();

        if (PreferenceManager.getInstance().getPreferenceAsBoolean("allowPriorsAsKeyImages",
                false)
                && itsStudy != null)
            aStudyInstanceUID = itsStudy.getStudyInstanceUid();

        if (itsStudyWindowManager != null && itsStudyWindowManager.getStudyManager() != null
                && aStudyInstanceUID != null) {
            StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();

            KeyImageManager aKeyImageManager = aStudyManager.getExisitingKeyImageManager(aStudyInstanceUID);
            // Only studies that addThumbnails registered are handled.
            if (itsKeyImageManagerMap.containsKey(aStudyInstanceUID)) {
                KeyImageManager aKeyImageManagerValue = itsKeyImageManagerMap.get(aStudyInstanceUID);

                // When the study manager now holds a different manager, the old one is released
                // and the new one is retained, listened to and stored.
                if (aKeyImageManager != null && !Objects.equals(aKeyImageManager, aKeyImageManagerValue)) {
                    if (aKeyImageManagerValue != null) {
                        aKeyImageManagerValue.removeKeyImageChangeListener(this);
                        aKeyImageManagerValue.freeInstance();
                    }

                    aKeyImageManagerValue = aKeyImageManager;
                    aKeyImageManager.grabInstance();
                    aKeyImageManager.addKeyImageChangeListener(this);
                    itsKeyImageManagerMap.put(aStudyInstanceUID, aKeyImageManager);
                }


                if (aKeyImageManagerValue != null && aKeyImageManager != null) {
                    KeyImageThumbnailControl itsKeyImageThumbnailPane = itsKeyImageThumbnailPaneMap
                            .get(aStudyInstanceUID);
                    // A missing key image control is created on demand and appended to the shared
                    // container, not inside a study block.
                    if (itsKeyImageThumbnailPane == null) {
                        itsKeyImageThumbnailPane = new KeyImageThumbnailControl(aKeyImageManager, this,
                                itsThumbnailSize, new ThumbnailSizeChangeActionListener(), isSeriesTitlePaneRequired());

                        itsSeriesThumbnails.add(itsKeyImageThumbnailPane);
                        int aHGap = aKeyImageManager.isEmpty() ? 0 : itsThumbnailHGap;
                        int aVGap = aKeyImageManager.isEmpty() ? 0 : itsThumbnailVGap;

                        JPanel aKeyImageThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, aHGap, aVGap));
                        aKeyImageThumbnailContainer.add(itsKeyImageThumbnailPane);
                        itsThumbnailContainer.add(aKeyImageThumbnailContainer);
                        itsKeyImageThumbnailPaneMap.put(aStudyInstanceUID, itsKeyImageThumbnailPane);
                    }

                    int imageFrameCount = itsKeyImageThumbnailPane.getImageFrameCount();

                    // The gaps follow the frame count: 0 frames means no gaps, 1 frame means the
                    // normal 5-pixel gaps, and other counts leave the layout as it is. Example:
                    // adding the first key image gives 5-pixel gaps.
                    if (imageFrameCount == 0) {
                        JPanel aParentPanel = (JPanel) itsKeyImageThumbnailPane.getParent();
                        aParentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    } else if (imageFrameCount == 1) {
                        JPanel aParentPanel = (JPanel) itsKeyImageThumbnailPane.getParent();
                        aParentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, itsThumbnailHGap, itsThumbnailVGap));
                    }

                    itsKeyImageThumbnailPane.setKeyImageSet(aKeyImageManagerValue);
                    Collection<KeyImageThumbnailControl> values = itsKeyImageThumbnailPaneMap.values();

                    // Every key image control is refreshed, not only this study's.
                    for (KeyImageThumbnailControl keyImageThumbnailControl : values) {

                        keyImageThumbnailControl.refreshKeyImage();
                    }


                    // Only the main viewer asks the manager to update its key image icon.
                    if (itsContainerType == ContainerType.MAIN_VIEWER)
                        itsStudyWindowManager.updateKeyImageIcon();

                }


            }
        }
    }

    class ThumbnailSizeChangeActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // The action command must be a decimal integer; any other value throws
            // NumberFormatException. The size is stored as a preference, and preferenceChanged
            // then applies it.
            int aSize = Integer.parseInt(theEvent.getActionCommand());
            setThumbnailSize(itsContainerType, aSize);
        }
    }

    /**
     * @return itsContainerType
     */
    public ContainerType getContainerType() {
        return itsContainerType;
    }

    @Override
    public void screenViewingModeChanged(boolean theFullScreenMode) {


    }


    /**
     * Update all of the thumbnails to reflect whether or not they are being viewed in the current layout.
     */
    public void updateThumbnails() {

        // The visible image sets are read on the calling thread, from the study window when there
        // is one and otherwise from the manager.
        final Collection<ReadOnlyImageSet> anImageSets;

        if (itsStudyWindow != null) {
            anImageSets = itsStudyWindow.getVisibleImageSets();
        } else {
            anImageSets = getStudyWindowManager().getVisibleImageSets();
        }
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if (itsSeriesThumbnails == null) {
                    return;
                } // end if
                ReferenceCountedJPanel aThumbnail;
                boolean aHasImageSet;
                for (int aSeriesThumbnailIndex = 0; aSeriesThumbnailIndex < itsSeriesThumbnails.size(); aSeriesThumbnailIndex++) {
                    aThumbnail = itsSeriesThumbnails.get(aSeriesThumbnailIndex);
                    if (aThumbnail instanceof SeriesThumbnailControl) {
                        SeriesThumbnailControl aSeriesThumbnail = (SeriesThumbnailControl) aThumbnail;
                        // Membership is tested with contains on the visible collection. Thumbnails
                        // whose image set is not visible lose their quadrant region as well.
                        aHasImageSet = anImageSets.contains(aSeriesThumbnail.getImageSet());
                        aSeriesThumbnail.showViewingIndicator(aHasImageSet);

                        if (!aHasImageSet) {
                            aSeriesThumbnail.setQuarantRegion(null);
                        } // end if

                    } // end if
                } // end for
            } // end method: run()
        }; // end runnable


        try {
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(aRunnable);
            }// end if:else
        } catch (Exception anException) {
            itsLogger.warn("updateThumbnails: unknown exception", anException);
        } // end try:catch
    } // end method: updateThumbnails()

    /**
     * Update the selected indicator on the thumbnails.
     *
     * @param theSet The selected image set
     */
    public void updateSelectedThumbnail(final ReadOnlyImageSet theSet) {
        // Like updateThumbnails, this runs at once on the event thread and otherwise blocks the
        // caller until the event thread has finished.
        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                if (itsSeriesThumbnails == null) {
                    return;
                } // end if
                ReferenceCountedJPanel aThumbnail;
                boolean aSelected;
                // Starts at -1 so that the first visible entry counts as index 0. Every visible
                // entry is counted, including key image controls, giving the selected thumbnail's
                // position in the strip.
                int aVisibleThumbnailCount = -1;
                for (int aSeriesThumbnailIndex = 0; aSeriesThumbnailIndex < itsSeriesThumbnails.size(); aSeriesThumbnailIndex++) {
                    aThumbnail = itsSeriesThumbnails.get(aSeriesThumbnailIndex);
                    aSelected = false;
                    if (aThumbnail.isVisible()) {
                        aVisibleThumbnailCount++;
                    } // end if
                    if (aThumbnail instanceof SeriesThumbnailControl) {
                        SeriesThumbnailControl aSeriesThumbnail = (SeriesThumbnailControl) aThumbnail;
                        if (theSet != null && theSet.equals(aSeriesThumbnail.getImageSet())) {
                            aSelected = true;

                            // Automation mode scrolls the selected thumbnail to the leading edge.
                            // Example: size 96, gap 5 and position 3 give a scroll value of 303.
                            if (ViewerApplication.isArgumentPresent("automationMode")) {
                                if (itsHorizontalAlign) {
                                    itsThumbnailScrollPane.getHorizontalScrollBar().setValue(
                                            (itsThumbnailHGap + itsThumbnailSize) * aVisibleThumbnailCount);
                                } else {
                                    itsThumbnailScrollPane.getVerticalScrollBar().setValue(
                                            (itsThumbnailVGap + itsThumbnailSize) * aVisibleThumbnailCount);
                                } // end if-else
                            }

                            // Scroll the thumbnails so that the selected thumbnail is visible.
                            if (getStudyManager().isScrollMGPriorsSupport() || getStudyManager().isShowThumbnailsForComparisonStudies()) {
                                // The grouped modes scroll only when the selected thumbnail is
                                // partly hidden, meaning its visible width or height is less than
                                // one thumbnail; the scroll value uses the same
                                // step-times-position formula.
                                Rectangle aSeriesVisibleRect = aSeriesThumbnail.getVisibleRect();
                                if (itsHorizontalAlign) {
                                    double aThumbnailWidth = itsThumbnailHGap + itsThumbnailSize;
                                    double aWidth = aThumbnailWidth * aVisibleThumbnailCount;

                                    if (aSeriesVisibleRect.getWidth() < itsThumbnailSize) {
                                        itsThumbnailScrollPane.getHorizontalScrollBar().setValue((int) aWidth);
                                    }
                                } else {
                                    double aThumbnailHeight = itsThumbnailVGap + itsThumbnailSize;
                                    double aHeight = aThumbnailHeight * aVisibleThumbnailCount;

                                    if (aSeriesVisibleRect.getHeight() < itsThumbnailSize) {
                                        itsThumbnailScrollPane.getVerticalScrollBar().setValue((int) aHeight);
                                    }
                                } // end if-else
                            } // end if
                        } // end if

                        // Every series control is updated, so the previous selection is cleared in
                        // the same pass.
                        aSeriesThumbnail.showSelectedIndicator(aSelected);
                    } // end if
                } // end for
            } // end method: run()
        }; // end runnable


        try {
            if (SwingUtilities.isEventDispatchThread()) {
                aRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(aRunnable);
            }// end if:else
        } catch (Exception anException) {
            itsLogger.warn("updateSelectedThumbnail: unknown exception", anException);
        } // end try:catch
    } // end method: updateSelectedThumbnail()

    /**
     * Receives notifications of events that happen in the series windows. On a selection change the selected
     * indicator is updated; on an image set change the selected and viewing indicators are updated.
     *
     * @param theEvent The event that is to be handled.
     */
    @Override
    public void handleEvent(SeriesWindowEvent theEvent) {
        if (theEvent instanceof SelectionChangedSeriesWindowEvent) {
            SelectionChangedSeriesWindowEvent aEvent = (SelectionChangedSeriesWindowEvent) theEvent;
            AbstractSeriesWindow aSeriesWindow = aEvent.getNewSelection();
            ReadOnlyImageSet aSet = null;
            // Series2DWindow selections use the window's global image set, and other windows use
            // their own image set.
            if (aSeriesWindow instanceof Series2DWindow) {
                aSet = ((Series2DWindow) aSeriesWindow).getImageSetGlobal();
            } // end if
            else {
                aSet = aSeriesWindow.getImageSet();
            } // end if:else
            updateSelectedThumbnail(aSet);
        } else if (theEvent instanceof Series2DWindow.ImageSetChangeListener) {
            // The image set changed: refresh the selected indicator if needed and the viewing indicators.
            Series2DWindow.ImageSetChangeListener aEvent = (Series2DWindow.ImageSetChangeListener) theEvent;
            AbstractSeriesWindow aSeriesWindow = aEvent.getSource();
            ReadOnlyImageSet aSet = null;
            // Only the selected window's new set moves the selected indicator; the viewing
            // indicators are refreshed for any image set change.
            if (aSeriesWindow.isSelected()) {
                if (aSeriesWindow instanceof Series2DWindow) {
                    aSet = ((Series2DWindow) aSeriesWindow).getImageSetGlobal();
                } else {
                    aSet = aSeriesWindow.getImageSet();
                }
                updateSelectedThumbnail(aSet);
            }
            updateThumbnails();
        }// end if
    }

    @Override
    public void layoutChanged(LayoutModel newLayout) {
        // A new layout changes which image sets are visible, so only the viewing indicators need
        // refreshing.
        updateThumbnails();
    }

    @Override
    public void thumbnailChanged(ThumbnailChangeEvent theChangeEvent) {

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                switch (theChangeEvent.getEventType()) {
                    case RELOAD_THUMBNAIL:
                    case ADDED_PREVIEW_THUMBNAIL:
                    case REMOVE_THUMBNAIL:

                        // All three event types are ignored until the panel has thumbnails and a
                        // non-empty container.
                        if (itsSeriesThumbnails == null || itsSeriesThumbnails.isEmpty()
                                || itsThumbnailContainer.getComponentCount() == 0) {
                            return;
                        }

                        // Get the render status of series title panel.
                        boolean anIsTitlePaneRequired = isSeriesTitlePaneRequired();
                        boolean anIsImageCountTobeRendered = isImageCountRenderingRequired();
                        boolean anIsViewCodeAndLateralityTobeRendered = isViewCodeAndLateralityTobeRendered();

                        switch (theChangeEvent.getEventType()) {
                            case RELOAD_THUMBNAIL:
                                reloadAllThumbnails(anIsTitlePaneRequired, anIsImageCountTobeRendered,
                                        anIsViewCodeAndLateralityTobeRendered, theChangeEvent.getStudyInstanceUID());
                                break;
                            case ADDED_PREVIEW_THUMBNAIL:
                                // A preview adds a placeholder control, which reloadAllThumbnails
                                // removes once the real series arrives.
                                addDummyThumbnail(theChangeEvent.getBufferedImage(), theChangeEvent.getDescription(),
                                        "Importing the Series...", anIsTitlePaneRequired,
                                        theChangeEvent.getStudyInstanceUID());
                                // The placeholder is tracked here so that setThumbnailSize also
                                // resizes it; only the most recent placeholder is kept in the
                                // field.
                                itsSeriesThumbnails.add(itsDummySeriesThumbnailControl);

                                break;
                            case REMOVE_THUMBNAIL:
                                deleteThumbnail();
                                break;
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }

            }

        };

        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        } // end if-else

    }

    private void deleteThumbnail() {
        if (!SwingInvoker.isEventDispatchThread()) {
            itsLogger.warn("deleteThumbnail() called from non AWT Event Thread");
            Thread.dumpStack();
        }

        // Removes at most one control: the first series control whose image set has frames, has no
        // thumbnail in the manager and is not a key image manager. Its wrapper panel stays in
        // place.
        Iterator<ReferenceCountedJPanel> aThumbnail = itsSeriesThumbnails.iterator();
        while (aThumbnail.hasNext()) {
            ReferenceCountedJPanel aNextThumbnail = aThumbnail.next();
            if (!(aNextThumbnail instanceof SeriesThumbnailControl)) {
                continue;
            }
            SeriesThumbnailControl aSeriesThumbnailControl = (SeriesThumbnailControl) aNextThumbnail;
            ReadOnlyImageSet aReadOnlyImageSet = aSeriesThumbnailControl.getImageSet();
            ThumbnailManager aThumbnailManager = itsStudyWindowManager.getStudyManager().getThumbnailManager();
            if (aReadOnlyImageSet != null && aReadOnlyImageSet.getImageFrameCount() > 0
                    && !aThumbnailManager.hasThumbnail(aReadOnlyImageSet)
                    && !(aReadOnlyImageSet instanceof KeyImageManager)) {

                Container aParent = aSeriesThumbnailControl.getParent();
                if (aParent != null) {
                    aParent.remove(aSeriesThumbnailControl);
                }
                // The control leaves the list through the iterator, which allows removal during
                // the walk, and is freed only after that.
                aThumbnail.remove();
                aSeriesThumbnailControl.freeInstance();
                break;
            }

        }

        itsThumbnailContainer.revalidate();
        itsThumbnailContainer.repaint();


    }

    public boolean hasThumbNail(ReadOnlyImageSet theImageSet) {
        boolean isThumbNailPresent = false;

        if (itsSeriesThumbnails != null) {
            for (ReferenceCountedJPanel aReferenceCountedJPanel : itsSeriesThumbnails) {
                if (aReferenceCountedJPanel instanceof SeriesThumbnailControl) {
                    SeriesThumbnailControl aSeriesThumbnailControl = (SeriesThumbnailControl) aReferenceCountedJPanel;
                    ReadOnlyImageSet aReadOnlyImageSet = aSeriesThumbnailControl.getImageSet();
                    // Matching uses the series instance UID of the first image, not object
                    // identity, so two image set objects of the same series count as present.
                    // Entries without a first image or an owner are skipped.
                    if (aReadOnlyImageSet != null
                            && (null != ((aReadOnlyImageSet.getFirstImage() == null
                            || aReadOnlyImageSet.getFirstImage().getOwner() == null) ? null : aReadOnlyImageSet
                            .getFirstImage()))) {
                        if (Objects.equals(
                                ((theImageSet.getFirstImage() == null || theImageSet.getFirstImage().getOwner() == null) ? null
                                        : theImageSet.getFirstImage().getOwner().getSeriesInstanceUID()),
                                ((aReadOnlyImageSet.getFirstImage().getOwner() == null) ? null : aReadOnlyImageSet
                                        .getFirstImage().getOwner().getSeriesInstanceUID()))) {
                            isThumbNailPresent = true;
                            break;
                        }

                    }
                }

            }

        }

        return isThumbNailPresent;

    }

    private void addDummyThumbnail(BufferedImage theImage, String theDescription, String theMessage,
                                   boolean isTitleRequired, String theStudyInstanceUID) {
        // The new placeholder replaces the field's previous value; the caller adds it to
        // itsSeriesThumbnails.
        itsDummySeriesThumbnailControl = new DummySeriesThumbnailControl(theImage, theDescription, theMessage,
                itsThumbnailSize, isTitleRequired);

        StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
        boolean showThumbnailsForComparisonStudies = aStudyManager.isShowThumbnailsForComparisonStudies();
        //For showThumbnailsForComparisonStudies condition
        if (showThumbnailsForComparisonStudies && itsStudyThumbnailContainerList != null
                && !itsStudyThumbnailContainerList.isEmpty()) {
            // In comparison mode the placeholder goes into the matching study's series panel. The
            // block is removed and re-added at the same index so that its layout is redone in
            // place.
            for (int index = 0; index < itsStudyThumbnailContainerList.size(); index++) {
                StudyThumbnailContainer studyThumbnailContainer = itsStudyThumbnailContainerList.get(index);
                if (studyThumbnailContainer.getStudyInstanceUid().equals(theStudyInstanceUID)) {
                    if (studyThumbnailContainer.itsSeriesThumbnailParent != null) {
                        itsThumbnailContainer.remove(studyThumbnailContainer);
                        studyThumbnailContainer.itsSeriesThumbnailParent.add(itsDummySeriesThumbnailControl);
                        itsThumbnailContainer.add(studyThumbnailContainer, index);
                        break;
                    }
                }
            }
        } else {
            // Without comparison mode, or with no blocks, the placeholder is appended to the
            // shared container.
            itsThumbnailContainer.add(itsDummySeriesThumbnailControl);
        }
        itsThumbnailContainer.revalidate();
        itsThumbnailContainer.repaint();


    }

    public void deleteSeries(ReadOnlyImageSet theImageSet) {

        // The thumbnail is dropped from the manager before the server deletion is requested
        // through ManageSeries.
        itsStudyWindowManager.getStudyManager().getThumbnailManager().removeThumbnail(theImageSet, true);
        ManageSeries aSeries = new ManageSeries(theImageSet, getStudyManager());

        aSeries.deleteSeriesFromServer();
        aSeries = null;

    }

    public void deleteImage(ReadOnlyImageSet theImageSet) {

        ManageSeries aSeries = new ManageSeries(theImageSet, getStudyManager());
        // Uses the first element's image; the study, series and SOP instance UIDs taken from it
        // identify the single instance to delete.
        Image anImage = theImageSet.getImageSetElement(0).getImage();
        aSeries.deleteSeriesFromServer(anImage.getOwner().getOwner().getStudyInstanceUID(), anImage.getOwner()
                .getSeriesInstanceUID(), anImage.getSOPInstanceUID());
    }


    /**
     * Used as the container for the series thumbnails This class helps in arrow button scroll.
     *
     */
    private static class ThumbnailContainer extends JPanel implements Scrollable {

        private static final long serialVersionUID = -5105196555412951157L;

        /**
         * The scroll increment.
         */
        private int itsScrollIncrement;

        /**
         * Creates the container.
         *
         * @param theFlowLayout      The layout of the container.
         * @param theScrollIncrement The scroll increment.
         */
        ThumbnailContainer(FlowLayout theFlowLayout, int theScrollIncrement) {
            // The increment is stored here; StudyPanel.setThumbnailSize updates it when the
            // thumbnail size changes.
            super(theFlowLayout);
            itsScrollIncrement = theScrollIncrement;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension aPreferredSize = super.getPreferredSize();
            return new Dimension(aPreferredSize.width, aPreferredSize.height);
        }

        /**
         * The preferred viewport size equals the preferred size of the content, so the scroll pane
         * asks for room to show everything.
         */
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * Unit and block increments are both one thumbnail step, so an arrow tick and a track
         * click each move by one thumbnail.
         */
        @Override
        public int getScrollableBlockIncrement(Rectangle theVisibleRect, int theOrientation, int theDirection) {
            return getScrollIncrement();
        }

        /**
         * Neither dimension tracks the viewport, so a narrow viewport scrolls the content instead
         * of squeezing it.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle theVisibleRect, int theOrientation, int theDirection) {
            return getScrollIncrement();
        }

        /**
         * Returns the value of the scroll increment.
         *
         * @return the value of the scroll increment.
         */
        public int getScrollIncrement() {
            return itsScrollIncrement;
        }

        /**
         * Set the scroll increment.
         *
         * @param theScrollIncrement the new increment value for the scrolling.
         */
        public void setScrollIncrement(int theScrollIncrement) {
            itsScrollIncrement = theScrollIncrement;
        }

    }

    /**
     * The scroll pane around the thumbnail container. The arrow buttons are enabled depending on the scroll position.
     */
    private static class ThumbnailScrollPane extends JScrollPane implements AdjustmentListener {

        private static final long serialVersionUID = 1L;
        //The UI of the scroll bar that is scrolled by the arrow buttons.
        private ThumbnailScrollBarUI itsScrollPaneUI;
        //The listener of the left (or up) arrow button.
        private ArrowButtonListener itsLeftArrowButtonListener;
        //The listener of the right (or down) arrow button.
        private ArrowButtonListener itsRightArrowButtonListener;
        private JButton itsLeftScrollButton;
        private JButton itsRightScrollButton;
        private ThumbnailContainer itsViewComponent;
        private boolean itsHorizontalAlign;

        ThumbnailScrollPane(ThumbnailContainer theViewportView, boolean isHorizontalAlign) {
            setBorder(null);
            setOpaque(true);
            itsHorizontalAlign = isHorizontalAlign;
            // One UI instance is shared by both arrow listeners; only the bar along the strip uses
            // it, so arrow scrolling moves that bar.
            itsScrollPaneUI = new ThumbnailScrollBarUI();

            // Bars are 12 pixels thick. Both bars report adjustments to this pane, which enables
            // or disables the arrow buttons.
            horizontalScrollBar.setPreferredSize(new Dimension(0, 12));
            horizontalScrollBar.setBorder(new LineBorder(THUMBNAIL_BACKGROUND_PAINTER_COLOR2, 1));
            horizontalScrollBar.addAdjustmentListener(this);

            verticalScrollBar.setPreferredSize(new Dimension(12, 0));
            verticalScrollBar.setBorder(new LineBorder(THUMBNAIL_BACKGROUND_PAINTER_COLOR2, 1));
            verticalScrollBar.addAdjustmentListener(this);

            // Only the scroll bar along the alignment gets the thumbnail UI
            if (itsHorizontalAlign) {
                horizontalScrollBar.setUI(itsScrollPaneUI);
            } else {
                verticalScrollBar.setUI(itsScrollPaneUI);
            }

            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // A non-opaque viewport lets the pane's own gradient show through behind the
            // thumbnails.
            viewport.setOpaque(false);

            itsViewComponent = theViewportView;
            setViewportView(itsViewComponent);

            // A negative value scrolls back and a positive one scrolls forward; the pane creates
            // both listeners and StudyPanel attaches them to its buttons.
            itsLeftArrowButtonListener = new ArrowButtonListener(itsScrollPaneUI, -5);
            itsRightArrowButtonListener = new ArrowButtonListener(itsScrollPaneUI, 5);
            setWheelScrollingEnabled(true);
        }

        public void setRightScrollButton(JButton theRightButton) {
            itsRightScrollButton = theRightButton;
        }

        public void setLeftScrollButton(JButton theLeftButton) {
            itsLeftScrollButton = theLeftButton;
        }

        public ArrowButtonListener getLeftArrowButtonListener() {
            return itsLeftArrowButtonListener;
        }

        public ArrowButtonListener getRightArrowButtonListener() {
            return itsRightArrowButtonListener;
        }

        @Override
        protected void paintComponent(Graphics theGraphics) {
            paintThumbnailBackground(theGraphics, this);
        }

        /**
         * Adds the listener to the pane and to both scroll bars.
         */
        @Override
        public synchronized void addMouseListener(MouseListener theMouseListener) {
            // Listeners added to the pane also reach both scroll bars, so the right-click handler
            // works over the bars too.
            super.addMouseListener(theMouseListener);
            horizontalScrollBar.addMouseListener(theMouseListener);
            verticalScrollBar.addMouseListener(theMouseListener);
        }

        /**
         * Removes the listener from the pane and from both scroll bars.
         */
        @Override
        public synchronized void removeMouseListener(MouseListener theMouseListener) {
            // Mirrors addMouseListener so that removal also covers both bars.
            super.removeMouseListener(theMouseListener);
            horizontalScrollBar.removeMouseListener(theMouseListener);
            verticalScrollBar.removeMouseListener(theMouseListener);
        }

        @Override
        public void adjustmentValueChanged(AdjustmentEvent theEvent) {
            int value = theEvent.getValue();
            // The event value may come from either bar, but the limits are always taken from the
            // bar along the strip. Example: min 0, max 1000, extent 400 and value 600 disable the
            // forward button and enable the back button.
            BoundedRangeModel aModel = itsHorizontalAlign ? horizontalScrollBar.getModel()
                    : verticalScrollBar.getModel();
            if (aModel != null) {
                if (itsLeftScrollButton != null) {
                    itsLeftScrollButton.setEnabled(value > aModel.getMinimum());
                }
                if (itsRightScrollButton != null) {
                    itsRightScrollButton.setEnabled(value + aModel.getExtent() < aModel.getMaximum());
                }
            }
        }

        /**
         * The arrow listeners are nulled, so the getters return null after dispose; the adjustment
         * listeners are removed from both bars.
         */
        protected void dispose() {
            itsScrollPaneUI = null;
            itsLeftArrowButtonListener = null;
            itsRightArrowButtonListener = null;
            itsLeftScrollButton = null;
            itsRightScrollButton = null;
            horizontalScrollBar.removeAdjustmentListener(this);
            verticalScrollBar.removeAdjustmentListener(this);
        }
    }

    /**
     * Scrolls the thumbnails while an arrow button is held down with the left mouse button.
     */
    protected static class ArrowButtonListener extends MouseAdapter {
        int itsDirection = 0;
        ThumbnailScrollBarUI itsScrollBarUI;

        public ArrowButtonListener(ThumbnailScrollBarUI theScrollBar, int theDirection) {
            itsScrollBarUI = theScrollBar;
            itsDirection = theDirection;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Only the left mouse button starts scrolling, but any release stops it.
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            itsScrollBarUI.scroll(itsDirection);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            itsScrollBarUI.stopScroll();
        }
    }

    /**
     * Scroll bar UI without arrow buttons, which can be scrolled from outside.
     */
    static class ThumbnailScrollBarUI extends BasicScrollBarUI {
        private static final Color THUMB_COLOR = new Color(13, 79, 103);

        /**
         * Zero-size arrow buttons hide the bar's own arrows; scrolling is driven from outside
         * through scroll and stopScroll.
         */
        @Override
        protected JButton createDecreaseButton(int theOrientation) {
            return new EmptyScrollBarArrowButton(theOrientation);
        }

        @Override
        protected JButton createIncreaseButton(int theOrientation) {
            return new EmptyScrollBarArrowButton(theOrientation);
        }

        /**
         * When the look and feel supplies no thumb sizes, 20x20 and 4096x4096 are used instead.
         */
        @Override
        protected void installDefaults() {
            super.installDefaults();
            minimumThumbSize = (Dimension) UIManager.get("ScrollBar.minimumThumbSize");
            if (minimumThumbSize == null) {
                minimumThumbSize = new Dimension(20, 20);
            }
            maximumThumbSize = (Dimension) UIManager.get("ScrollBar.maximumThumbSize");
            if (maximumThumbSize == null) {
                maximumThumbSize = new Dimension(4096, 4096);
            }
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // The thumb is drawn as a raised 3D rectangle in a fixed colour, and the track as a
            // flat fill in the gradient's lighter colour.
            Graphics2D g2D = (Graphics2D) g;
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setColor(THUMB_COLOR);
            g2D.fill3DRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, true);
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
            Graphics2D aG2D = (Graphics2D) g;
            aG2D.setColor(THUMBNAIL_BACKGROUND_PAINTER_COLOR2);
            aG2D.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
        }

        /**
         * Scrolls by one unit and keeps scrolling until stopScroll() is called.
         *
         * @param theDirection the direction and amount of units to scroll.
         */
        public void scroll(int theDirection) {
            // A disabled bar ignores the request. Otherwise one unit is scrolled at once, and the
            // inherited timer repeats in the same direction until stopScroll.
            if (!scrollbar.isEnabled()) {
                return;
            }
            scrollByUnit(theDirection);
            scrollTimer.stop();
            scrollListener.setDirection(theDirection);
            scrollListener.setScrollByBlock(false);
            scrollTimer.start();
            // Focus is taken only when the bar allows focus requests and does not already have
            // focus.
            if (!scrollbar.hasFocus() && scrollbar.isRequestFocusEnabled()) {
                scrollbar.requestFocus();
            }
        }

        public void stopScroll() {
            scrollTimer.stop();
            // Stops the timer and clears the adjusting state, so listeners see the scroll sequence
            // as finished.
            scrollbar.setValueIsAdjusting(false);
        }
    }

    /**
     * @return the number of viewed images over all series thumbnails.
     */
    public synchronized int getTotalViewedImageCount() {
        // Sums the viewed-image counts of the series controls only, skipping every other entry; no
        // thumbnails gives 0.
        int aViewedImageCount = 0;
        if (itsSeriesThumbnails != null) {
            for (int aSeriesThumbnailIndex = 0; aSeriesThumbnailIndex < itsSeriesThumbnails.size(); aSeriesThumbnailIndex++) {
                ReferenceCountedJPanel aThumbnail = itsSeriesThumbnails.get(aSeriesThumbnailIndex);
                if (aThumbnail instanceof SeriesThumbnailControl) {
                    SeriesThumbnailControl aSeriesThumbnail = (SeriesThumbnailControl) aThumbnail;
                    aViewedImageCount += aSeriesThumbnail.getViewedImageCount();
                }
            }
        }
        return aViewedImageCount;
    }

    /**
     * An arrow button of zero size, hiding the scroll bar arrows.
     */
    private static class EmptyScrollBarArrowButton extends BasicArrowButton {
        private static final long serialVersionUID = 1L;

        /**
         * The look-and-feel thumb colours are passed on, but the zero preferred size keeps the
         * button from taking space.
         */
        public EmptyScrollBarArrowButton(int theDirection) {
            super(theDirection, UIManager.getColor("ScrollBar.thumb"), UIManager.getColor("ScrollBar.thumbShadow"),
                    UIManager.getColor("ScrollBar.thumbDarkShadow"), UIManager.getColor("ScrollBar.thumbHighlight"));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(0, 0);
        }
    }

    /**
     * @return the study instance UIDs of the studies having series thumbnails shown.
     */
    public Set<String> getDisplayedThumbnailsStudyInstanceUID() {
        // createThumbnail passes this set to the study manager to choose a new block's position; a
        // study appears once however many series it has.
        Set<String> aStudyInstanceUIDs = new HashSet<>();
        if (itsSeriesThumbnails != null) {
            for (ReferenceCountedJPanel aReferenceCountedJPanel : itsSeriesThumbnails) {
                if (aReferenceCountedJPanel instanceof SeriesThumbnailControl) {
                    SeriesThumbnailControl aSeriesThumbnailControl = (SeriesThumbnailControl) aReferenceCountedJPanel;
                    aStudyInstanceUIDs.add(aSeriesThumbnailControl.getImageSet().getStudy().getStudyInstanceUID());
                }
            }
        }
        return aStudyInstanceUIDs;
    }

    /**
     * Both accessors synchronize on the panel, so the flag can be set and read from different
     * threads.
     */
    public synchronized void setPriorThumbnailsLoadingStarted(boolean thePriorThumbnailsLoadingStarted) {
        itsPriorThumbnailsLoadingStarted = thePriorThumbnailsLoadingStarted;
    }

    public synchronized boolean isPriorThumbnailsLoadingStarted() {
        return itsPriorThumbnailsLoadingStarted;
    }

    /**
     * @return the header tooltip of the given study, or an empty string if there is none.
     */
    public String getThumbnailToolTipText(String theStudyInstanceUid) {
        // Returns the unprefixed header text, without the '+' marker, or an empty string when the
        // study has no header.
        String aToolTipText = "";
        if (itsStudyInfoPanelMap != null && !itsStudyInfoPanelMap.isEmpty()) {
            StudyInfoPanel aStudyInfoPanel = itsStudyInfoPanelMap.get(theStudyInstanceUid);
            if (aStudyInfoPanel != null) {
                aToolTipText = aStudyInfoPanel.getHeaderTextToolTip();
            }
        }
        return aToolTipText;
    }

    private class UpdateThumbnailHeaderInformation implements ThumbnailManager.ThumbnailHeaderListener {

        @Override
        public void updateThumbnailHeader(Image theImage) {

            // Only the grouped modes have StudyInfoPanels to update. The study is reached through
            // the image's series owner and study owner.
            boolean showThumbnailsForComparisonStudies = itsStudyWindowManager.getStudyManager()
                    .isShowThumbnailsForComparisonStudies();

            // Check with the study manager to see if the priors are scrollable or not
            StudyManager aStudyManager = getStudyManager();

            if (showThumbnailsForComparisonStudies || aStudyManager.isScrollMGPriorsSupport()) {
                if (itsStudyInfoPanelMap != null && !itsStudyInfoPanelMap.isEmpty()) {
                    Series aSeries = theImage.getOwner();
                    Study aStudy = aSeries.getOwner();
                    String aStudyInstanceUID = aStudy.getStudyInstanceUID();
                    StudyInfoPanel aStudyInfoPanel = itsStudyInfoPanelMap.get(aStudyInstanceUID);
                    if (aStudyInfoPanel != null) {
                        StudyInfo aStudyInfo = aStudyManager.getStudyInfo(aStudyInstanceUID);
                        if (aStudyInfo != null) {
                            StringBuilder aHeaderText = getTitle(aStudy, theImage);
                            String aHeaderTextToolTip = aHeaderText.toString();
                            // Same '+' rule as in the other header updates; here the reported
                            // image supplies the image-level fields.
                            if (!aStudyManager.isPrimaryStudyInstanceUID(aStudyInstanceUID)
                                    && aStudyManager.getStudySynopsis(aStudyInstanceUID) != null
                                    && !(aStudyManager.getStudySynopsis(aStudyInstanceUID).isPCSMatch()
                                    || aStudyManager.getStudySynopsis(aStudyInstanceUID).isMPIMatch())) {
                                aHeaderText.insert(0, '+');
                            }
                            aStudyInfoPanel.updateHeaderTextAndTooltip(aHeaderText.toString(), aHeaderTextToolTip);
                        }
                    }

                }
            }

        }

    }

    public void retainThumbnailsOnlyFor(List<String> theStudyInstanceUIDs) {

        // Called off the event thread, the image sets are loaded here and the containers are
        // changed on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Off the event thread, missing image sets are loaded first and the method then
            // re-runs itself on the event thread, unless the panel was disposed in the meantime.
            StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
            for (String aStudyInstanceUID : theStudyInstanceUIDs) {
                if (aStudyManager.getImageSetsRaw(aStudyInstanceUID).isEmpty()) {
                    aStudyManager.loadImageSets(aStudyInstanceUID);
                }
            }
            SwingUtilities.invokeLater(() -> {
                if (itsStudyWindowManager != null) {
                    retainThumbnailsOnlyFor(theStudyInstanceUIDs);
                }
            });
            return;
        }
        // The loop works on a copy because matching blocks are removed from the live list inside
        // it.
        ArrayList<StudyPanel.StudyThumbnailContainer> studyThumbnailContainerList = new ArrayList<>(
                getStudyThumbnailContainer());
        HashMap<String, StudyThumbnailContainer> map = new HashMap<>();

        for (StudyThumbnailContainer studyThumbnailContainer : studyThumbnailContainerList) {
            String studyInstanceUid = studyThumbnailContainer.getStudyInstanceUid();
            // The panel's own block may gain the warning icon when it is not already shown and
            // hasWarningIcon holds.
            if (studyInstanceUid.equals(itsStudy.getStudyInstanceUid())) {
                if (itsStudyInfoPanelMap != null && !itsStudyInfoPanelMap.isEmpty()) {
                    StudyInfoPanel aStudyInfoPanel = itsStudyInfoPanelMap.get(studyInstanceUid);
                    if (aStudyInfoPanel != null
                            && isUpdateIcons(aStudyInfoPanel, studyThumbnailContainer.canLoadNonRelevantPriors())) {
                        aStudyInfoPanel.updateIcon(true, WARNING_TOOL_TIP);
                    }
                }
            }

            // Blocks for studies not in the list, other than the panel's own, are dropped from
            // itsSeriesThumbnails, their controls are freed, and they are removed from the
            // container and the block list.
            if (!theStudyInstanceUIDs.contains(studyInstanceUid)
                    && !studyInstanceUid.equals(itsStudy.getStudyInstanceUid())) {
                remove(studyThumbnailContainer);
                // Free all the series thumbnail panes of the container.
                studyThumbnailContainer.removeAllThumbnails();
                itsThumbnailContainer.remove(studyThumbnailContainer);
                getStudyThumbnailContainer().remove(studyThumbnailContainer);
            } else {

                // Kept blocks are mapped by UID so that the runnable can move them instead of
                // creating them again.
                map.put(studyInstanceUid, studyThumbnailContainer);

            }

            // Load the remaining priors
            for (String aStudyInstanceUID : theStudyInstanceUIDs) {
                // For UIDs without a block, image sets are loaded when empty. This runs on the
                // event thread and is repeated for every block in the outer loop.
                if (!map.containsKey(aStudyInstanceUID)) {
                    if (itsStudyWindowManager.getStudyManager().getImageSetsRaw(aStudyInstanceUID).isEmpty()) {
                        itsStudyWindowManager.getStudyManager().loadImageSets(aStudyInstanceUID);
                    }
                }
            }
        }

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                int index = 0;
                StopWatch aStopWatch = new StopWatch("PROFILE: Priors thumbnails");
                aStopWatch.start();
                for (String aStudyInstanceUID : theStudyInstanceUIDs) {

                    // The index is incremented before use, so the first UID in the list targets
                    // position 1, after the block at position 0.
                    index++;
                    if (map.containsKey(aStudyInstanceUID)) {

                        // Existing blocks are moved to their list position; new studies go through
                        // createThumbnail with reordering, which lets the study manager pick the
                        // position.
                        addStudyThumbnailControl(true, index, aStudyInstanceUID,
                                map.get(aStudyInstanceUID));
                    } else {

                        createThumbnail(true, aStudyInstanceUID);
                    }
                }
                aStopWatch.stop();
                itsLogger.info(aStopWatch.formatTime("Complete"));
            }
        };

        // The additions run in a later event, after this call has returned and the removals above
        // have been applied.
        SwingUtilities.invokeLater(aRunnable);

    }

    private boolean isUpdateIcons(StudyInfoPanel theStudyInfoPanel, boolean canLoadNonRelevantPriors) {

        // The icon is updated only when its warning flag is not already on and hasWarningIcon
        // still holds.
        return !theStudyInfoPanel.isWaringFlagEnabled() && hasWarningIcon(canLoadNonRelevantPriors);
    }

    private void remove(StudyThumbnailContainer theStudyThumbnailContainer) {
        // Only drops the block's controls from itsSeriesThumbnails without freeing them;
        // retainThumbnailsOnlyFor frees them right after.
        for (SeriesThumbnailControl aSeriesThumbnailControl : theStudyThumbnailContainer.listOfSeriesThumbnailControl()) {
            itsSeriesThumbnails.remove((ReferenceCountedJPanel) aSeriesThumbnailControl);
        }
    }

    public void studyLockedUpdate(String theStudyInstanceUID) {

        // Acts only for this panel's own study when a lock button was built, and when the title's
        // first component is the label panel that holds it.
        if (itsStudy != null
                && itsStudy.getStudyInstanceUid().equals(theStudyInstanceUID)
                && itsShowStudyTitle
                && itsStudyTitle != null
                && itsButtonIndex >= 0
                && itsStudyTitle.getComponent(0) instanceof JPanel) {
            JPanel labelPanel = (JPanel) itsStudyTitle.getComponent(0);
            // The button at the recorded index is replaced with a freshly built one, so it
            // reflects the new lock state without rebuilding the title.
            labelPanel.remove(itsButtonIndex);
            JButton aButton = ExamTitlePanelWidgetFactory.getInstance().
                    getLockStudyButton(itsStudyWindowManager, itsStudy);
            labelPanel.add(aButton, itsButtonIndex);
            labelPanel.revalidate();

        }
    }

    private void reloadAllThumbnails(boolean anIsTitlePaneRequired, boolean anIsImageCountTobeRendered,
                                     boolean anIsViewCodeAndLateralityTobeRendered, String theEventStudyInstanceUID) {
        StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
        boolean showThumbnailsForComparisonStudies = aStudyManager.isShowThumbnailsForComparisonStudies();
        // Without comparison mode, the placeholder is removed and controls are added to the shared
        // container for this panel's own study's image sets that have no series match yet.
        if (!showThumbnailsForComparisonStudies) {
            if (itsDummySeriesThumbnailControl != null) {
                itsThumbnailContainer.remove(itsDummySeriesThumbnailControl);
                itsSeriesThumbnails.remove(itsDummySeriesThumbnailControl);
            }
            // With no image sets there is nothing to add, and the method returns before
            // revalidating.
            ImageSet[] anImageSets = aStudyManager.getImageSets(itsStudy.getStudyInstanceUid());
            if (anImageSets == null) {
                itsLogger.debug("RELOAD_THUMBNAIL: image set not available");
                return;
            }
            for (int anIndex = 0; anIndex < anImageSets.length; anIndex++) {
                ImageSet anImageSet = anImageSets[anIndex];
                if (!hasThumbNail(anImageSet)) {
                    SeriesThumbnailControl aSeriesThumbnailPane = new SeriesThumbnailControl(anImageSet, this,
                            itsThumbnailSize, new ThumbnailSizeChangeActionListener(), anIsTitlePaneRequired,
                            anIsImageCountTobeRendered, anIsViewCodeAndLateralityTobeRendered);
                    JPanel aSeriesThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, itsThumbnailHGap,
                            itsThumbnailVGap));
                    aSeriesThumbnailContainer.add(aSeriesThumbnailPane);

                    itsSeriesThumbnails.add(aSeriesThumbnailPane);

                    itsThumbnailContainer.add(aSeriesThumbnailContainer);
                }
            }
        } else if (itsStudyThumbnailContainerList != null && !itsStudyThumbnailContainerList.isEmpty()) {
            //For showThumbnailsForComparisonStudies condition
            for (int index = 0; index < itsStudyThumbnailContainerList.size(); index++) {
                // In comparison mode, only the block of the event's study is updated; its
                // placeholder is removed from that block's series panel.
                StudyThumbnailContainer studyThumbnailContainer = itsStudyThumbnailContainerList.get(index);
                if (studyThumbnailContainer.getStudyInstanceUid().equals(theEventStudyInstanceUID)) {
                    if (studyThumbnailContainer.itsSeriesThumbnailParent != null) {
                        if (itsDummySeriesThumbnailControl != null) {
                            itsSeriesThumbnails.remove(itsDummySeriesThumbnailControl);
                            studyThumbnailContainer.itsSeriesThumbnailParent.remove(itsDummySeriesThumbnailControl);
                        }
                        ImageSet[] imageSet = getStudyManager().getImageSets(
                                studyThumbnailContainer.getStudyInstanceUid());
                        if (imageSet == null) {
                            itsLogger.debug("RELOAD_THUMBNAIL: image set not available");
                        } else {
                            // The UID stays set while controls are added, so init can tell that a
                            // reload is in progress; it is reset once the loop ends.
                            thumbnailsReloadedForStudy = theEventStudyInstanceUID;
                            for (int imageIndex = 0; imageIndex < imageSet.length; imageIndex++) {
                                ImageSet anImageSet = imageSet[imageIndex];
                                if (!hasThumbNail(anImageSet)) {
                                    SeriesThumbnailControl aSeriesThumbnailPane = new SeriesThumbnailControl(
                                            anImageSet, this, itsThumbnailSize,
                                            new ThumbnailSizeChangeActionListener(), anIsTitlePaneRequired,
                                            anIsImageCountTobeRendered, anIsViewCodeAndLateralityTobeRendered);
                                    JPanel aSeriesThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.LEFT,
                                            itsThumbnailHGap, itsThumbnailVGap));
                                    aSeriesThumbnailContainer.add(aSeriesThumbnailPane);
                                    studyThumbnailContainer.itsSeriesThumbnailParent.add(aSeriesThumbnailContainer);
                                    itsSeriesThumbnails.add(aSeriesThumbnailPane);
                                    // The block is re-added at its own index after each new
                                    // control, which keeps its position while forcing a new
                                    // layout.
                                    itsThumbnailContainer.add(studyThumbnailContainer, index);
                                }
                            }
                            thumbnailsReloadedForStudy = null;
                            break;
                        }
                    }

                }
            }
        }
        itsThumbnailContainer.revalidate();

    }

    /**
     * Public entry point to the protected paint-request handler.
     */
    public void forceHandlePaint(){
        this.handlePaintRequest();
    }

    public String getStudyForReloadingThumbnails() {
        return thumbnailsReloadedForStudy;
    }

    @Override
    protected void handlePaintRequest() {

        for (ReferenceCountedJPanel seriesThumbnail : itsSeriesThumbnails) {
            // The walk stops at the first entry that is not a series control or is not in the main
            // viewer, and key image controls are skipped.
            if(!(seriesThumbnail instanceof SeriesThumbnailControl) || !((SeriesThumbnailControl) seriesThumbnail).isInMainViewer()) return;
            if (seriesThumbnail instanceof KeyImageThumbnailControl) continue;
            Thumbnail thumbnail = getStudyManager().getThumbnailManager().getThumbnail(((SeriesThumbnailControl) seriesThumbnail).getImageSet());
            // The first thumbnail that has loaded but is not yet displayed triggers
            // updateSelectedThumbnail for its set, and the walk ends; at most one thumbnail is
            // handled per call.
            if(Thumbnail.ThumbnailStatus.LOADED == thumbnail.getStatus() && !((SeriesThumbnailControl) seriesThumbnail).isThumbnailDisplayed()){
                updateSelectedThumbnail(((SeriesThumbnailControl) seriesThumbnail).getImageSet());
                return;
            }
        }
    }

}
