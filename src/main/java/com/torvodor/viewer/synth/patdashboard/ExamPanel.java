/*
 * Builds one collapsible exam row of the patient dashboard. The title bar's left strip holds the
 * prior designator, the date/time, accession, modality, status and description labels, and an
 * optional availability light. Its right strip holds privilege-gated action buttons, and the
 * content pane below holds StudyPanel children. The constructor does all layout and registers
 * ExamPanelListeners with StudyManager for flagged, worklist-status and lock events, and dispose
 * unregisters them. Left double-clicks open the panel's study, the expand button loads image sets
 * on demand, and a synopsis listener runs updateDisplayInfo so that studies added later get their
 * own panels. filter and compareExamValues let the owning container hide and sort panels, using
 * the label order that ExamInfoPanel records.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.client.worklist.display.widget.table.AvailabilityStatusIndicator;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.study.OpenStudy;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.ExpandButton;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.GradientStrip;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.core.QCRequestManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Patient dashboard panel showing one exam and its studies.
 */
public class ExamPanel extends AbstractExamPanel
{
	private static final long serialVersionUID = -7088251678418923846L;

	/**
	 * Criteria used by filter: NUM_STUDIES always leaves the panel visible, and STUDY_DESCRIPTION
	 * matches a case-insensitive substring of the represented study's description.
	 */
	enum FilterProperty {NUM_STUDIES, STUDY_DESCRIPTION};
	/**
	 * Shared listener that the constructor attaches to the title labels, the lock and comment
	 * buttons, both title panes and the availability light. It reacts only to a left-button
	 * double-click, and it uses the exam's first study when the panel has no represented study.
	 */
	public class ExamPanelClickHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent theEvent)
        {
            // Double-clicking anywhere in the exam title opens the study
            if ( SwingUtilities.isLeftMouseButton(theEvent) && theEvent.getClickCount() == 2) {
                // itsStudy is null when the constructor found no valid study, so the exam's
                // current first study is tried before giving up.
                StudySynopsis aStudySynopsis = itsStudy;
                if (null == aStudySynopsis && null != itsExamInfo.getStudies() && !itsExamInfo.getStudies().isEmpty()) {
                    aStudySynopsis = itsExamInfo.getStudies().get(0);
                }
                if (aStudySynopsis != null) {
                    String aStudyInstanceUid = aStudySynopsis.getStudyInstanceUid();
                    StudyManager studyMgr = itsStudyWindowManager.getStudyManager();
                    StudyLocator aStudyLocator = studyMgr.getStudyLocator(aStudyInstanceUid);
                    // A study whose locator is a file URL counts as local, so it skips the offline
                    // check and takes the normal open path even if the availability manager
                    // reports it offline.
                    boolean isLocalStudy = aStudyLocator != null && aStudyLocator.isFileURL();
                    if (!isLocalStudy && AvailabilityStatusManager.isOfflineStudy(aStudyInstanceUid)) {
                        StudyUtils.loadArchiveStudy(studyMgr, aStudyInstanceUid);
                    } else if (!studyMgr.filterPrior(aStudyInstanceUid)) {
                    	//Check the status of the study
                        boolean isStudyDeleted = QCRequestManager.isStudyDeleted(studyMgr.getBaseUrl(), aStudyInstanceUid);
                        // Checks run in a fixed order: a server-side deleted study warns "not
                        // found", a study with fewer than one viewable image warns "no images",
                        // and only then is the study opened.
                        if(isStudyDeleted) {
                        	StudyManager.warnStudyIsNotFound();
                        } else if (AvailabilityStatusManager.getAvailableViewableImages(aStudyInstanceUid) < 1) {
                        	StudyManager.warnStudyHasNoImages();
                        } else {
                        	// getStudyLoadIfNeeded obtains the study load, which DoOpenStudy then
                        	// opens into the primary study window.
                        	OpenStudy.DoOpenStudy(itsStudyWindowManager.getPrimaryStudyWindow(), studyMgr.getStudyLoadIfNeeded(aStudyInstanceUid));
                        }
                    } else {
                        // Reached when filterPrior returns true for this UID, so the study is
                        // refused rather than loaded.
                        SynthDialog.showMessageDialogInEventThread("Study cannot be loaded as a comparison study", "Invalid comparison study", JOptionPane.ERROR_MESSAGE, true);
                    }
                }
                // Runs after every left double-click when the ortho splash setting is on, whether
                // or not a study was found. The browser frame is hidden, the primary study window
                // is shown, then the browser is shown again and restored from iconified with
                // setState(NORMAL).
                if (true == isOrthoEnabled) {
                    itsStudyWindowManager.getOwner().getOwner().getPrimaryTorvodorBrowser().setVisible(false);
                    itsStudyWindowManager.getPrimaryStudyWindow().setVisible(true);
                    itsStudyWindowManager.getOwner().getOwner().getPrimaryTorvodorBrowser().setVisible(true);
                    itsStudyWindowManager.getOwner().getOwner().getPrimaryTorvodorBrowser().setState(JFrame.NORMAL);
                }
            }
        }
    }
	
    private final static Logger itsLogger = Logger.getLogger(ExamPanel.class);
    
    /**
     * Component names given with setName to the retrieve, comparison-retrieve and report buttons.
     */
    public static final String RETRIEVE_BUTTON = "RetrieveButton";
    public static final String RETRIEVE_COMPARISON_STUDIES_BUTTON = "RetrieveComparisonStudiesButton";
    public static final String REPORT_BUTTON = "ReportButton";
    
    /**
     * Owner container, used only by getPatientDashboard and cleared in dispose, so that method
     * returns null afterwards.
     */
    private PatientExamsContainer itsParentExamsContainer;
    /**
     * Left side of the title bar. The order in which labels go into its sortable list defines the
     * column numbers that compareExamValues receives.
     */
    private com.torvodor.viewer.synth.patdashboard.ExamPanel.ExamInfoPanel itsExamInfoPanel;

     // The 'comment' button is kept as a member so its flagged state can be updated.
    private JButton itsCommentButton;
    /**
     * Study that the title bar describes: entry whichStudy of the exam, or entry 0 when whichStudy
     * is -1. It is null when the constructor found no such study, and updateDisplayInfo reassigns
     * it whenever the synopsis changes.
     */
    private StudySynopsis itsStudy;

     // Used so the label can be updated when the study state changes.
    private ShadedLabel itsExamStatusLabel;	
    /**
     * Gates the lock and comment buttons, every right-side button, and registration of the flagged
     * and worklist listeners.
     */
    private boolean itsIsStudyOnServer;  // Updated in constructor

     // There is one menu for all the buttons in study panels per exam / patient, so created with the exam panel.
    private PDStudyPanelRightClickMenuHandler itsRightClickMenuHandler;

    private JButton itsVoiceLinkButton;
    
    /**
     * Returns null until the constructor has created itsExamPane.
     */
    public JPanel getExamPaneTitlePaneRight()
    {
    	if (itsExamPane != null)
    		return itsExamPane.getTitlePaneRight();
    	return null;
    }
    /**
     * Index of the lock button inside itsExamInfoPanel. At least the designator label and a
     * separator precede that button, so a value of 0 means no lock button was added, and the
     * lock-update code checks for that.
     */
    private int itsButtonIndex = 0;
	/**
	 * -1 means the panel covers every study of the exam; any other value is the index of the
	 * single study it shows.
	 */
	private int itsWhichStudy = 0;
	
	/**
	 * Passed to the StudyPanel children built for a single study and to those added later by
	 * addStudyToPanelList.
	 */
	private boolean itsHasVoiceLink = false;
	
    /**
     * These right-side buttons are kept as fields because updateRightSideButtonList re-adds
     * exactly these six when a second study arrives. Each stays null if its privilege was missing.
     */
    private JButton itsOpenNotesButton;
    private JButton itsReportButton;
    private JButton itsOrderButton;
    private JButton itsOperatorButton;
    
    private JButton itsERButton;
    private JButton itsTechButton;
    // Availability status lights and retrieve button
    private AvailabilityStatusIndicator itsAvailabilityStatusIndicator;
    /**
     * Non-null only when retrieve is enabled and the panel shows one non-primary study on the
     * server. getRetrieveButton exposes it.
     */
    private JButton itsRetrieveButton;
    private JButton itsRetrieveComparisonStudiesButton;
    // Information used to update the Exam's Tool tip in the "ExamInfo" Panel
    private ExamInfo itsExamPanelPatientInfo;
    /**
     * Read once per panel when it is constructed. It selects between the ortho and standard button
     * sets, narrows the description label, and drives the window juggling in the click handler.
     */
    private boolean isOrthoEnabled = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled();
   
    /**
     * One object serves all three StudyManager listener interfaces, so the same instance is
     * registered in the constructor and removed in dispose.
     */
    private ExamPanelListeners itsExamPanelListeners;
    

    /**
     * Created only for a foreign study whose patient name differs from the exam's patient, so this
     * and refreshExamInfoPanelTooltip test it for null.
     */
    private ShadedLabel itsPatientNameLabel;	
	private ShadedLabel itsExamDateTimeLabel;
	private ShadedLabel itsExamAccessionLabel;
	private ShadedLabel itsExamModalityLabel;
	private ShadedLabel itsExamDescriptionLabel;
	private ShadedLabel itsPCSMatchLabel;       // The label that shows +/empty
	
    /**
     * Prior sequence number taken from StudyManager for the first study, or -1 when there is none.
     * A value of 1 is displayed as "P", and compareExamValues uses this value for sorting and as
     * its tie-break.
     */
    private int itsPriorSequenceNumber = 0;
	/**
	 * Joins the formatted date and the formatted time of the same study date with a single space.
	 * A null study gives an empty string, which is what the label and tooltip then show.
	 */
	public String getExamDateTimeAsString(StudySynopsis theFirstStudy)
	{
		if(null != theFirstStudy)
		{	
			return UIUtilities.formatDate(theFirstStudy.getStudyDateTime())
					+ " "
					+ UIUtilities.formatTime(theFirstStudy.getStudyDateTime());
		}
		else
		{
			return "";
		}
	}
	/**
	 * Lays out the whole panel in one pass: count the studies and choose the first one, build the
	 * expand button, fill the title strip left to right, add privilege-gated buttons on the right,
	 * create the StudyPanel children, then register listeners. The order of the left-strip
	 * additions is relied on by filter and compareExamValues.
	 */
	public ExamPanel(PDExam theExamInfo,
                     ExamClass theExamClass,
                     Date thePrimaryExamDate,
                     PatientExamsContainer theParentPanel,
                     StudyWindowManager theStudyWindowManager,
                     boolean isPrimaryStudy,
                     boolean theHasVoiceLink,
                     boolean isForeignStudy,
                     int whichStudy,
                     GroupedExamsPanel theGroupExamPanel)
     {
         super(theExamInfo, theExamClass, theStudyWindowManager, isPrimaryStudy, false);
    	itsWhichStudy = whichStudy;
		itsHasVoiceLink = theHasVoiceLink;
		
		itsExamPanelListeners = new ExamPanelListeners();

         final StudyManager aStudyManager = theStudyWindowManager.getStudyManager();

		itsParentExamsContainer = theParentPanel;
		
		// BORDER LAYOUT: expand button | expand panel
		setBackground(new Color(3, 3, 3));
		// BorderLayout puts the expand button column on the leading side and the ExpandPanel in
		// the centre.
		setLayout(new BorderLayout());
		
		// Only PRIMARY and FOREIGN exams start expanded; the child panels' initial visibility
		// follows this value.
		boolean anExpanded = getDefaultExpandedForExamClass(theExamClass);
		
		JPanel anExpandButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
		anExpandButtonPanel.setBackground(new Color(3, 3, 3));
		anExpandButtonPanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 2));
		// The empty border pushes the expand button 7 pixels down and leaves 2 pixels before the
		// title bar.
		add(anExpandButtonPanel, BorderLayout.BEFORE_LINE_BEGINS);

		// The expand button must be fully set up before getExamExpandPanel runs, because that
		// method reads its expanded state.
		itsExpandButton = WidgetFactory.getInstance().getExpandButton();
		itsExpandButton.setPreferredSize(new Dimension(17, 17));
		itsExpandButton.setForeground(new Color(209, 209, 209));
		itsExpandButton.setHighlight(new Color(240, 240, 240));
		itsExpandButton.setOpaque(false);
		itsExpandButton.setExpanded(anExpanded);
		List<StudySynopsis> aStudyList = theExamInfo.getStudies();	
		StudySynopsis aFirstStudy = null;

        if (aStudyList != null)
        {
        	// With whichStudy -1 the count is the full list size, and the first study is entry 0
        	// only when it is non-null. Any other index fixes the count at 1 even if the index is
        	// invalid. For example, whichStudy 2 on a two-study list logs a warning and leaves
        	// aFirstStudy null with a count of 1.
        	if( whichStudy == -1 ){
        		itsNumberOfStudies = aStudyList.size();
        		if (itsNumberOfStudies > 0 && aStudyList.get(0) != null)
        		{
        			aFirstStudy = aStudyList.get(0);
        		}
        		else
        		{
        			itsLogger.warn("The exam does not have any studies.");
        		}        	
        	} else {
        		itsNumberOfStudies = 1;
        		if( whichStudy < aStudyList.size() && aStudyList.get(whichStudy) != null )
        		{
        			aFirstStudy = aStudyList.get(whichStudy);
        		}
        		else
        		{
        			itsLogger.warn("The exam does not have a valid study for the index: " + whichStudy);
        		}     		
        	}
        }
        else
        {
            itsLogger.warn("The exam does not have any studies.");
        }
        // A count of zero happens only when whichStudy is -1 and the list is null or empty; the
        // button is then disabled because there is nothing to expand.
        if (0 == itsNumberOfStudies) {
            itsExpandButton.setEnabled(false);
        }

        // Determines the expansion status of the exam panel
        itsExpandButton.addItemListener(new ItemListener()
		{
		    // Nothing happens for an offline represented study. Otherwise every child panel's
		    // visibility follows the new state, and expandStudyPanels loads image sets, which it
		    // does only on expansion.
		    public void itemStateChanged(ItemEvent theEvent)
		    {
		        final ExpandButton aButton = (ExpandButton)theEvent.getSource();
		        boolean anIsExpanded = aButton.isExpanded();
		        // Offline studies are not expanded
                if (!AvailabilityStatusManager.isOfflineStudy(itsStudy.getStudyInstanceUid())) {
                    for (StudyPanel aPanel : itsStudyPanelList)
                    {
                        aPanel.setVisible(anIsExpanded);
                    }

                    expandStudyPanels(anIsExpanded);
                    aButton.revalidate();
                }
		    }
		});
		anExpandButtonPanel.add(itsExpandButton, BorderLayout.BEFORE_FIRST_LINE);

		// The title bar's gradient depends on the exam class; see getExamTitleBarColors.
		itsExamPane = getExamExpandPanel(itsExamClass);

        // A single handler instance is shared by every component in the title so that they all
        // behave alike on double-click.
        final ExamPanelClickHandler examPanelClickHandler = new ExamPanelClickHandler();
        // Left-aligned flow with 5-pixel horizontal and 4-pixel vertical gaps. Components appear
        // in the order they are added below.
        itsExamInfoPanel = new ExamInfoPanel(new FlowLayout(FlowLayout.LEFT, 5, 4));
        itsExamInfoPanel.setOpaque(false);
        itsExamInfoPanel.addMouseListener(examPanelClickHandler);

      //PCS Match Label - Show + unless the study is a match
        boolean aNeedSeparator = false;
        // The label starts as "+" and is emptied when the first study is a PCS or MPI match; it
        // exists in the strip only for non-primary panels.
        itsPCSMatchLabel = ExamTitlePanelWidgetFactory.getInstance().getExamTypeShadedLabel("+");
        if (!isPrimaryStudy)	//Show the pcs match label except for primary study panel
        {
        	if (aFirstStudy != null && (aFirstStudy.isPCSMatch() || aFirstStudy.isMPIMatch()))
            {
                itsPCSMatchLabel.setText("");
            }

        	itsPCSMatchLabel.setPreferredWidth(10);
            itsExamInfoPanel.add(itsPCSMatchLabel);
        }
		
		// Designator example: sequence 1 shows "P", sequence 3 shows "3", and a missing first
		// study gives -1, which is shown as "-1".
		itsPriorSequenceNumber = (aFirstStudy == null) ? -1 : aStudyManager.getPriorSequenceNumber(aFirstStudy.getStudyInstanceUid());
		ShadedLabel anExamDesignatorLabel = ExamTitlePanelWidgetFactory.getInstance().getExamTypeShadedLabel((itsPriorSequenceNumber == 1 ) ? "P" : itsPriorSequenceNumber+"");
		anExamDesignatorLabel.setPreferredWidth(20);
		anExamDesignatorLabel.addMouseListener(examPanelClickHandler);
		
        itsExamInfoPanel.add(anExamDesignatorLabel);
          
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
        
        //a lock
        final boolean aUserCanLockStudy = PreferenceManager.getInstance().hasPrivilege("vw.canlockstudy");
        itsIsStudyOnServer = false; // Assume not on server unless a locator is known and the data is not file-based.
        if (aFirstStudy != null) {
            String aStudyInstanceUID = aFirstStudy.getStudyInstanceUid();
            StudyLocator aLocator = (aStudyInstanceUID == null ) ? null : aStudyManager.getStudyLocator(aStudyInstanceUID);
            // Study is on the server only if a locator exists and is not file-based.
            itsIsStudyOnServer = (aLocator != null && !aLocator.isFileURL());
        }
        // The lock button appears only for server studies when the user holds "vw.canlockstudy".
        // dispose checks the same two conditions before removing the lock listener added here.
        if (itsIsStudyOnServer && aUserCanLockStudy)
        {
            JButton aLockButton = ExamTitlePanelWidgetFactory.getInstance().getLockStudyButton(
               theStudyWindowManager, aFirstStudy );
            StudyManager.addStudyLockedListener(itsExamPanelListeners);

            aLockButton.addMouseListener(examPanelClickHandler);
            itsExamInfoPanel.add(aLockButton);
            // Records the lock button's slot so that lock updates can swap in a fresh button at
            // the same index.
            itsButtonIndex = itsExamInfoPanel.getComponentCount()-1;
            // If multiple studies, hide the lock button
            if( itsNumberOfStudies != 1 )
            {
            	// In a multi-study exam the lock button is blanked but keeps its slot, so
            	// itsButtonIndex stays valid.
            	hideButton(aLockButton);
            }
        }
        
        //a comment icon
        boolean aUserCanViewNotes = PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer");
        // itsStudy must be assigned before the comment button code below, because
        // updateFlaggedCommentIcon and getStudySynopsis both read it.
        itsStudy = aFirstStudy;
        if( itsIsStudyOnServer && aUserCanViewNotes)
        {
            // itsCommentButton is still null here, so updateFlaggedCommentIcon appends the new
            // button to the strip without reloading comments from the server.
            updateFlaggedCommentIcon(false);
        }
        else
        {
            // Without server data or notes access, a comment button is still created and then
            // blanked, so the strip layout is the same in both cases.
            itsCommentButton = ExamTitlePanelWidgetFactory.getInstance().getCommentButton( theStudyWindowManager, getStudySynopsis(), false, "" );
            hideButton(itsCommentButton);
        }
        itsCommentButton.addMouseListener(examPanelClickHandler);
        
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
        
        //Initialize the Exam Info so it can be updated for the Exam's tool tip
        String thePatientName = (aFirstStudy == null) ? "" : ClientDisplayUtils.formatDICOMPersonName(StringUtils.isNullOrEmpty(aFirstStudy.getDicomPatientName()) ? aFirstStudy.getPatientName() : aFirstStudy.getDicomPatientName());
        // Prefers the DICOM patient name when it is non-empty and formats it as a person name. All
        // six values are empty strings when there is no first study.
        String theExamDateTime = getExamDateTimeAsString(aFirstStudy);
        String theAccession = (aFirstStudy == null) ? "" : aFirstStudy.getAccessionNumber();
        String theModality = (aFirstStudy == null) ? "" : StudySummaryHelper.getSeriesModalitiesString(aFirstStudy);
        String theStudyStatus = (aFirstStudy == null) ? "" : getStudyWindowManager().getStudyManager().getStudyStatusString(aFirstStudy.getStudyInstanceUid());
        String theStudyDescription = (aFirstStudy == null) ? "" : aFirstStudy.getStudyDescription();
        itsExamPanelPatientInfo = new ExamInfo();
        itsExamPanelPatientInfo.setPatientName(thePatientName);
        itsExamPanelPatientInfo.setExamDateTime(theExamDateTime);
        itsExamPanelPatientInfo.setAccession(theAccession);
        itsExamPanelPatientInfo.setModality(theModality);
        itsExamPanelPatientInfo.setStudyStatus(theStudyStatus);
        itsExamPanelPatientInfo.setStudyDescription(theStudyDescription);
        String toolTip = getExamInfoPanelTooltip();
        
		/*******************************************************************************************
		 * Note: If a change is made to any component in 'itsExamInfoPanel', such as an addition or removal,
		 * then the index numbers will change and the filter will have to be changed to compensate.
		 *******************************************************************************************/
        // Patient name (optional)
        if (isForeignStudy && aFirstStudy != null && !theExamInfo.getPatient().getPatientName().equals(aFirstStudy.getPatientName()))
        {
            // Added with plain add, not addSortableComponent, so its presence does not shift the
            // sortable column numbers.
            itsPatientNameLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(thePatientName, toolTip);
            itsPatientNameLabel.addMouseListener(examPanelClickHandler);
            itsExamInfoPanel.add(itsPatientNameLabel);
            itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
        }

        
		// Date/time
		itsExamDateTimeLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(theExamDateTime, toolTip );
		itsExamDateTimeLabel.setPreferredWidth(120);
        itsExamDateTimeLabel.addMouseListener(examPanelClickHandler);
        // Sortable columns are numbered in the order they are added: 0 date/time, 1 accession, 2
        // modality, 3 status, 4 description, and 5 availability when present. compareExamValues
        // handles column 0 and column 5 specially.
        itsExamInfoPanel.addSortableComponent(itsExamDateTimeLabel);
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
       
		// Accession
        itsExamAccessionLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(theAccession, toolTip );
        itsExamAccessionLabel.setPreferredWidth(80);
        itsExamAccessionLabel.addMouseListener(examPanelClickHandler);
        itsExamInfoPanel.addSortableComponent(itsExamAccessionLabel);
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
       
		// Modality
        itsExamModalityLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(theModality, toolTip );
        itsExamModalityLabel.setPreferredWidth(50);
        itsExamModalityLabel.addMouseListener(examPanelClickHandler);
        itsExamInfoPanel.addSortableComponent(itsExamModalityLabel);
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
       
		// Status
        itsExamStatusLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(theStudyStatus, toolTip );
        itsExamStatusLabel.setPreferredWidth(80);
        itsExamStatusLabel.addMouseListener(examPanelClickHandler);
        itsExamInfoPanel.addSortableComponent(itsExamStatusLabel);
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
       
		// Description
        itsExamDescriptionLabel = ExamTitlePanelWidgetFactory.getInstance().getExamShadedLabel(theStudyDescription, toolTip );
        // The description label is 200 pixels wide when retrieve is enabled and ortho is off, and
        // 280 otherwise.
        int aWidth = AvailabilityStatusManager.isRetrieveEnabled() && !isOrthoEnabled ? 200 : 280;
        itsExamDescriptionLabel.setPreferredWidth(aWidth);
        itsExamDescriptionLabel.addMouseListener(examPanelClickHandler);
        itsExamInfoPanel.addSortableComponent(itsExamDescriptionLabel);
        itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());

        // The info strip sits on the leading side of the title's centre pane, and the pane itself
        // also takes the double-click handler.
        itsExamPane.getTitlePaneCenter().add(itsExamInfoPanel, BorderLayout.BEFORE_LINE_BEGINS);
        itsExamPane.getTitlePaneCenter().addMouseListener(examPanelClickHandler);

        // The right side of the title bar gets a leading flow with 4-pixel gaps; the buttons below
        // are appended in order.
        itsExamPane.getTitlePaneRight().setLayout(new FlowLayout(FlowLayout.LEADING, 4, 4));
        itsExamPane.getTitlePaneRight().addMouseListener( examPanelClickHandler);
        // Every right-side button is added only for a study on the server.
        if (itsIsStudyOnServer) {
    		aNeedSeparator = false;
    	
    		// There are two sets of buttons: one for use with ortho link and one for use with original workpanel.
    		
    		if (isOrthoEnabled) {
                // Add Briefcase button
                JButton aBriefcaseButton = ExamTitlePanelWidgetFactory.getInstance().getAddBriefCaseButton(itsStudyWindowManager, aFirstStudy);
                // The ortho set consists of briefcase, launch-in-viewer and save-series buttons,
                // with no separators and no privilege checks.
                itsExamPane.getTitlePaneRight().add(aBriefcaseButton);
                // Add Launch in Viewer button
                JButton anLaunchInViewer = ExamTitlePanelWidgetFactory.getInstance().getLaunchViewerButton(itsStudyWindowManager, aFirstStudy);
                itsExamPane.getTitlePaneRight().add(anLaunchInViewer);
                // Add Save Series button
                JButton aSaveSeriesButton = ExamTitlePanelWidgetFactory.getInstance().getSaveSeriesButton(itsStudyWindowManager, aFirstStudy);
                itsExamPane.getTitlePaneRight().add(aSaveSeriesButton);
                
        	} else {
        	    // Study Status button
		        if (  PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation") && itsNumberOfStudies == 1)
		        {
		            // Change-status needs its privilege and a single study. Like most buttons
		            // here, it stays in place but is disabled when the study comes from an
		            // extended node.
		            JButton aChangeStudyStatusButton = ExamTitlePanelWidgetFactory.getInstance().
		            getChangeStatusButton(itsStudyWindowManager, aFirstStudy);
		            itsExamPane.getTitlePaneRight().add(aChangeStudyStatusButton);
		            if (aFirstStudy.isFromExtendedNode())
		            	aChangeStudyStatusButton.setEnabled(false);
		            // Any button in a group sets aNeedSeparator. After the group one separator is
		            // appended and the flag is cleared, so an empty group adds no separator.
		            aNeedSeparator = true;
		        }
		
		        // Start Worklist button
		        if (  PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists") && itsNumberOfStudies == 1)
		        {
		            JButton anAddToWorklistButton = ExamTitlePanelWidgetFactory.getInstance().
		                getAddToWorklistButton(itsStudyWindowManager, aFirstStudy);
		            itsExamPane.getTitlePaneRight().add(anAddToWorklistButton);
		            if (aFirstStudy.isFromExtendedNode())
		            	anAddToWorklistButton.setEnabled(false);
		            aNeedSeparator = true;
		        }

		        // Grant Access button
		        if (PreferenceManager.getInstance().hasPrivilege("vw.can.grant.access") && itsNumberOfStudies == 1)
		        {
		            JButton aGrantAccessButton = ExamTitlePanelWidgetFactory.getInstance().
		                getGrantAccessButton(itsStudyWindowManager, aFirstStudy);
		            itsExamPane.getTitlePaneRight().add(aGrantAccessButton);
		            if (aFirstStudy.isFromExtendedNode())
		            	aGrantAccessButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		
		        // Send Study to PACS button
		        boolean aUserHasAccessToRouting = PreferenceManager.getInstance().
		        hasPrivilege("dashboard.routingtab");
		        if (aUserHasAccessToRouting
		        		&& itsNumberOfStudies == 1)
		        {
		            JButton aRouteStudyButton = ExamTitlePanelWidgetFactory.getInstance().getRouteStudyButton(itsStudyWindowManager, aFirstStudy);
		            itsExamPane.getTitlePaneRight().add(aRouteStudyButton);
		
		            aNeedSeparator = true;
		        }
		
		        if (aNeedSeparator) {
		            // Separator after study functions (change status, start worklist,
		            // grant access, send study to pacs), before user functions.
		            itsExamPane.getTitlePaneRight().add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
		            aNeedSeparator = false;
		        }
		
		        // Listen Voice button
		        boolean aUserHasAccessToVoiceClips = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
		        if (aUserHasAccessToVoiceClips
		                && itsNumberOfStudies == 1)
		        {
		            JButton aVoiceClipButton = ExamTitlePanelWidgetFactory.getInstance().getVoiceClipButton(itsStudyWindowManager, aFirstStudy);
		            itsExamPane.getTitlePaneRight().add(aVoiceClipButton);
		            if (aFirstStudy.isFromExtendedNode())
		            	aVoiceClipButton.setEnabled(false);
		
		            aNeedSeparator = true;
		        }
		        // End Listen Voice button
		        if (aNeedSeparator) {
		            itsExamPane.getTitlePaneRight().add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
		            aNeedSeparator = false;
		        }
		
		        //radstream Tech button
		        if(PreferenceManager.getInstance().hasPrivilege("dashboard.verifytab") && 
		        		aStudyList !=null && aStudyList.size()>0 && aStudyList.get(0)!=null)
		        {
		        	// Unlike the buttons above, the Tech, ER, Operator and Notes buttons require
		        	// only a non-null first list entry, so they also appear on multi-study exams.
		        	// They are kept in fields for updateRightSideButtonList.
		        	itsTechButton = ExamTitlePanelWidgetFactory.getInstance().
		        							getTechButton(itsStudyWindowManager, aFirstStudy);
		        	itsExamPane.getTitlePaneRight().add(itsTechButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsTechButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		        //radstream ER button
		        if(PreferenceManager.getInstance().hasPrivilege("vw.access.er.workpanel") && 
		        		aStudyList !=null && aStudyList.size()>0 && aStudyList.get(0)!=null)
		        {
		        	itsERButton = ExamTitlePanelWidgetFactory.getInstance().
		        							getERButton(itsStudyWindowManager, aFirstStudy);
		        	itsExamPane.getTitlePaneRight().add(itsERButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsERButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		
		        // The Operator button additionally needs RadStream enabled in the server
		        // configuration.
		        if(PreferenceManager.getInstance().hasPrivilege("vw.access.operator.workpanel") &&
		        		PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled() &&
		        		aStudyList !=null && aStudyList.size()>0 && aStudyList.get(0)!=null)
		        {
		        	itsOperatorButton = ExamTitlePanelWidgetFactory.getInstance().
		        							getOperatorButton(itsStudyWindowManager, aFirstStudy);
		        	itsExamPane.getTitlePaneRight().add(itsOperatorButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsOperatorButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		        if (aNeedSeparator) {
		            itsExamPane.getTitlePaneRight().add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
		            aNeedSeparator = false;
		        }
		        
		        //Order button
		        if (PreferenceManager.getInstance().hasPrivilege("vw.access.order.viewer"))
		        {
		          	// The order button receives this panel as well as the study.
		          	itsOrderButton = ExamTitlePanelWidgetFactory.getInstance().
		          	                   getOrderButton(itsStudyWindowManager, aFirstStudy, this);
		        	itsExamPane.getTitlePaneRight().add(itsOrderButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsOrderButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		
		        //Report button
		        if (PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab"))
		        {
		        	// The report button is disabled for extended-node studies. Otherwise it is
		        	// enabled when the represented study has a non-empty report URL or its
		        	// summary's report count passes StudyUtils.hasReport.
		        	itsReportButton = ExamTitlePanelWidgetFactory.getInstance().
		        	                   getReportButton(itsStudyWindowManager, aFirstStudy, this);
		        	itsReportButton.setName(REPORT_BUTTON);
		        	itsExamPane.getTitlePaneRight().add(itsReportButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsReportButton.setEnabled(false);
		        	else {
		        	    // Enable only if the study has a report URL or a report count.
		        	    itsReportButton.setEnabled(
                            !StringUtils.isNullOrEmpty(itsStudy.getStudyReportURL())
                            || StudyUtils.hasReport(itsStudyWindowManager.getStudyManager().getStudySummary(itsStudy.getStudyInstanceUid()).getReportCount()));
		        	}
		            aNeedSeparator = true;
		        }
		
		        if (PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer")
                         && aStudyList != null && aStudyList.size() > 0 && aStudyList.get(0) != null)
		        {
		        	// The notes button is added whenever the user holds "vw.access.notes.viewer"
		        	// and the first list entry exists.
		        	itsOpenNotesButton = ExamTitlePanelWidgetFactory.getInstance().getNotesButton(itsStudyWindowManager, aFirstStudy);
		        	itsExamPane.getTitlePaneRight().add(itsOpenNotesButton);
		        	if (aFirstStudy.isFromExtendedNode())
		        		itsOpenNotesButton.setEnabled(false);
		            aNeedSeparator = true;
		        }
		
		        // The open-in-RIS button needs a single, non-primary study and the XML integration
		        // privilege.
		        if (null != aStudyList && !aStudyList.isEmpty() && null != aStudyList.get(0) && itsNumberOfStudies == 1 && !isPrimaryStudy)
		        {
		            boolean aUserHasAccessToXMLIntegration =
		                PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
		            if (aUserHasAccessToXMLIntegration)
		            {
		                JButton anOpenStudyInRISButton = ExamTitlePanelWidgetFactory.getInstance().
		                    getOpenStudyInRISButton(itsStudyWindowManager, aFirstStudy);
		                itsExamPane.getTitlePaneRight().add(anOpenStudyInRISButton);
		                if (aFirstStudy.isFromExtendedNode())
		                	anOpenStudyInRISButton.setEnabled(false);
		                aNeedSeparator = true;
		            }
		        }
		        if (aNeedSeparator)
		        {
		            itsExamPane.getTitlePaneRight().add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
		            aNeedSeparator = false;
		        }
        	}
      
	        // This button and those that follow it are added in both the ortho and standard modes,
	        // as long as the study is on the server.
	        if(PreferenceManager.getInstance().hasPrivilege("vw.edit.demographic.data") && itsNumberOfStudies ==1 )
	        {
	            // Demographic data edit button
	        	JButton aPDEButton = ExamTitlePanelWidgetFactory.
						getInstance().getPDEButton(itsStudyWindowManager, aFirstStudy);
	        	itsExamPane.getTitlePaneRight().add(aPDEButton);
	        	if (aFirstStudy.isFromExtendedNode() && aFirstStudy.isFromExtendedNode())
	        		aPDEButton.setEnabled(false);
	            aNeedSeparator = true;
	        }
	        //Series Level Retrieve button
            //Availability Light part
            if (AvailabilityStatusManager.isRetrieveEnabled())
            {
                // Retrieve button only for single-study, non-primary exam panels
                if (itsNumberOfStudies == 1 && !isPrimaryStudy)
                {
                    // The per-study retrieve button is named so it can be looked up, and its
                    // enabled state is set from the availability status below.
                    itsRetrieveButton = ExamTitlePanelWidgetFactory.getInstance().
                        getRetrieveButton(itsStudyWindowManager, aFirstStudy);
                    itsRetrieveButton.setName(ExamPanel.RETRIEVE_BUTTON);
                    
                    itsExamPane.getTitlePaneRight().add(itsRetrieveButton);
                    aNeedSeparator = true;
                }
            	// The comparison-retrieve button is added whenever retrieve is enabled, whatever
            	// the study count. It gets the DICOM patient name for non-foreign, non-primary
            	// exams and the plain patient name otherwise.
            	itsRetrieveComparisonStudiesButton = ExamTitlePanelWidgetFactory.getInstance().getRetrieveComparisonStudiesButton(itsStudyWindowManager, aFirstStudy.getPatientId(), aFirstStudy.getPtIdIssuer(),
            																													(!isForeignStudy && !isPrimaryStudy) ? aFirstStudy.getDicomPatientName():aFirstStudy.getPatientName());
            	itsRetrieveComparisonStudiesButton.setName(ExamPanel.RETRIEVE_COMPARISON_STUDIES_BUTTON);
                itsExamPane.getTitlePaneRight().add(itsRetrieveComparisonStudiesButton);

                
                // Status lights
                itsAvailabilityStatusIndicator = new AvailabilityStatusIndicator();
                itsAvailabilityStatusIndicator.setPreferredWidth(60);
                itsAvailabilityStatusIndicator.addMouseListener(examPanelClickHandler);

                // Register with the grouped exam panel so the status can be updated later.
                if (theGroupExamPanel != null) theGroupExamPanel.addToAvailabilityMap(this);

                // The status container is fetched for the first study; the indicator keeps its
                // initial value when the result is null.
                AvailabilityStatusClient.AvailabilityStatusContainer status =
                    AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(aFirstStudy.getStudyInstanceUid(), true, 1L);

                // With a null status, the expand button stays visible and the retrieve button
                // keeps the enabled state it was created with.
                if (status != null) {
                    int availabilityStatus = status.getAvailabilityStatus();
                    itsAvailabilityStatusIndicator.setAvailabilityStatus(availabilityStatus, false);

                    // Hide the expand button for any status other than 101
                    if (availabilityStatus != 101) {
                        // Hiding the expand button is deferred to the event thread and runs after
                        // construction has finished.
                        SwingUtilities.invokeLater(
                            new Runnable() 
                            { 
                                public void run() 
                                { 
                                	ExamPanel.this.itsExpandButton.setVisible(false);
                                } 
                             } );
                    }
                    // Because && binds tighter than ||, an extended-node study yields true on its
                    // own. Otherwise the button is enabled only when the status allows retrieval
                    // and no retrieval of this study is in progress.
                    boolean enabled = AvailabilityStatusManager.enableRetrieveButton(availabilityStatus) && !RetrieveManager.getInstance().isRetrievalInProgress(aFirstStudy.getStudyInstanceUid()) || aFirstStudy.isFromExtendedNode();
                    // A change is queued on the event thread only when the wanted state differs
                    // from the current one.
                    if (itsRetrieveButton != null && itsRetrieveButton.isEnabled() != enabled){
                        SwingUtilities.invokeLater(
                        	    new Runnable() 
                        	    { 
                        	        public void run() 
                        	        { 
                        	        	ExamPanel.this.itsRetrieveButton.setEnabled(enabled);
                        	        } 
                        	 });
                    }
                }
                // The indicator is registered as a sortable component; with the five labels before
                // it, it becomes column 5.
                itsExamInfoPanel.addSortableComponent(itsAvailabilityStatusIndicator);
                itsExamInfoPanel.add(ExamTitlePanelWidgetFactory.getInstance().getSeparator());
            }
	        //SeriesLevel Retrieve button ends here

            if (PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds") && itsNumberOfStudies ==1 )
            {
    	        // Burn a CD button
            	JButton aBurnCDButton = ExamTitlePanelWidgetFactory.
			getInstance().getBurnCDButton(itsStudyWindowManager, aFirstStudy);
            	// The burn-CD button needs the DICOMDIR/CD privilege and a single study.
            	itsExamPane.getTitlePaneRight().add(aBurnCDButton);
            	
            	aNeedSeparator = true;
            }

            boolean aUserHasAccessToOrthoLink = PreferenceManager.getInstance().
                    hasPrivilege("vw.canuseortholink");
            // The ortho-link button is added only when the user holds "vw.canuseortholink",
            // StudyUtils reports ortho-link support for the first study, and the panel shows a
            // single study.
            boolean aStudySupportsOrthoview = StudyUtils.isOrthoLinkSupported(aFirstStudy);
            if (aUserHasAccessToOrthoLink && aStudySupportsOrthoview
                    && itsNumberOfStudies == 1)
            {
                JButton anOrthoLinkButton = ExamTitlePanelWidgetFactory.getInstance().
                    getOrthoLinkButton(itsStudyWindowManager, aFirstStudy, this);
                itsExamPane.getTitlePaneRight().add(anOrthoLinkButton);
                if (aFirstStudy.isFromExtendedNode())
                	anOrthoLinkButton.setEnabled(false);
                aNeedSeparator = true;
            }
	        
            // The open-as-primary button is offered only for a single, non-primary study with the
            // move privilege.
            if (null != aStudyList && !aStudyList.isEmpty() && null != aStudyList.get(0) && itsNumberOfStudies == 1 &&
            		!isPrimaryStudy && PreferenceManager.getInstance().hasPrivilege(
                            "vw.move.primarystudy.window"))
            {
                JButton anOpenStudyButton = ExamTitlePanelWidgetFactory.getInstance().getOpenPrimaryStudyButton(itsStudyWindowManager, aFirstStudy);
                itsExamPane.getTitlePaneRight().add(anOpenStudyButton);
                aNeedSeparator = true;
            }

            //Open Secondary button
            if (null != aStudyList && !aStudyList.isEmpty() && null != aStudyList.get(0))
            {
                boolean userHasAccesstoImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
                // Open-secondary is shown to every user without viewer access, even on primary or
                // multi-study panels. Users with viewer access get it only for a single,
                // non-primary study.
                if(!userHasAccesstoImageViewer || (itsNumberOfStudies ==1 && !isPrimaryStudy) )
                {
                	JButton anOpenStudyButton = ExamTitlePanelWidgetFactory.getInstance().getOpenSecondaryStudyButton(itsStudyWindowManager, aFirstStudy);
                	itsExamPane.getTitlePaneRight().add(anOpenStudyButton);
                	aNeedSeparator = true;
                }
            }
        }

        // Series grid or child studies grid (collapsable)
        itsExamPane.getContentPane().setBackground(new Color(3, 3, 3));
        // Child study panels are stacked vertically with no gaps.
        itsExamPane.getContentPane().setLayout(new VerticalLayoutManager(0, 0));
        
		// Two-line border around the exam panel
		itsExamPane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(99, 99, 99)),
			BorderFactory.createLineBorder(new Color(206, 206, 206))));
		
        // One right-click handler is shared by every StudyPanel of this exam, including panels
        // added later by addStudyToPanelList.
        itsRightClickMenuHandler = new PDStudyPanelRightClickMenuHandler();
        
        if(itsNumberOfStudies != 0) {
        	// Whole-exam mode builds one child per study but skips offline studies that lack a
        	// file-based locator. Single-study mode builds exactly one child for index whichStudy.
        	if(whichStudy == -1) {
				// Series grid panels
        		for (StudySynopsis aStudy : theExamInfo.getStudies()) {
                    StudyLocator studyLocator = aStudyManager.getStudyLocator(aStudy.getStudyInstanceUid());
        		    // don't create panels for studies that are not available locally
                    if (!AvailabilityStatusManager.isOfflineStudy(aStudy.getStudyInstanceUid()) || (studyLocator != null && studyLocator.isFileURL())) {
                        // For a PRIMARY exam with more than one study and no image sets loaded,
                        // the sets are loaded now and read again, so the emptiness check below
                        // sees the loaded result.
                        List<ImageSet> anImageSets = theStudyWindowManager.getStudyManager().getImageSetsRaw(aStudy.getStudyInstanceUid());
                        // For a primary exam with several studies, load the image sets now if none are loaded yet.
                        if (theExamInfo.getStudies().size() > 1 && anImageSets.isEmpty() && ExamClass.PRIMARY.equals(itsExamClass)) {
                            itsStudyWindowManager.getStudyManager().loadImageSets(aStudy.getStudyInstanceUid());
                            anImageSets = theStudyWindowManager.getStudyManager().getImageSetsRaw(aStudy.getStudyInstanceUid());
                        }
                        final StudyPanel aStudyPane = new StudyPanel(aStudy,
                                theStudyWindowManager,
                                itsNumberOfStudies > 1,
                                StudyPanel.ContainerType.PATIENT_PRIOR_VIEW,
                                itsRightClickMenuHandler,
                                false,
                                ExamClass.FOREIGN.equals(itsExamClass));
                        itsStudyPanelList.add(aStudyPane);
                        // A child's visibility starts from the class default computed earlier, not
                        // from the expand button's later state.
                        aStudyPane.setVisible(anExpanded);
                        itsExamPane.getContentPane().add(aStudyPane);
                        // Any child study without image sets sets the expand button to collapsed,
                        // even when the exam class defaults to expanded.
                        if (anImageSets.isEmpty())
                            getExpandButton().setExpanded(false);
                    }
                }
        	}
        	else {
                // Only this single-study branch passes the voice-link flag to StudyPanel;
                // whole-exam children get false there and the foreign-class flag as the last
                // argument.
                final StudyPanel aStudyPane = new StudyPanel(theExamInfo.getStudies().get(whichStudy),
                    theStudyWindowManager,
                    itsNumberOfStudies > 1,
                    StudyPanel.ContainerType.PATIENT_PRIOR_VIEW,
                    itsRightClickMenuHandler,
                    theHasVoiceLink,
                    false );
                itsStudyPanelList.add(aStudyPane);
                String studyInstanceUid = theExamInfo.getStudies().get(whichStudy).getStudyInstanceUid();
                List<ImageSet> anImageSets = theStudyWindowManager.getStudyManager().getImageSetsRaw(studyInstanceUid);
                aStudyPane.setVisible(anExpanded);
                if (anImageSets.isEmpty())
                    getExpandButton().setExpanded(false);
                itsExamPane.getContentPane().add(aStudyPane);
        	}
		}

        add(itsExamPane, BorderLayout.CENTER);
        
        // The flagged listener is added for any server study, the worklist listener only for
        // single-study panels; dispose removes them.
        if (itsIsStudyOnServer) {
            StudyManager.addFlaggedStateChangedListener(itsExamPanelListeners);
            if (itsNumberOfStudies == 1) {
                StudyManager.addWorklistStatusChangedListener(itsExamPanelListeners);
            }
        }
        
        // Each synopsis update re-runs updateDisplayInfo. Exceptions are caught and logged, so
        // they do not propagate back into the PDExam notifier.
        theExamInfo.addSynopsisUpdatedListener(new PDExam.StudySynopsisUpdatedListener()
		{
			public void onStudySynopsisUpdated()
			{
                try{
                	updateDisplayInfo();
                }catch(Exception exp){
                	itsLogger.error("updateDisplayInfo caused by studysynopsis update failed.", exp);
                }
			 }
		 });
    }
    
    /**
     * Builds a six-line HTML tooltip from itsExamPanelPatientInfo. It returns an empty string when
     * that object is null or formatting throws, and String.format renders any null field as
     * "null".
     */
    private String getExamInfoPanelTooltip()
    {
    	String toolTip = "";
        try
        {
        	String aToolTipString = "<html> Name: %s <br> Exam Date/Time: %s <br> Accession Number: %s <br> Modality:  %s <br> Status: %s <br>Study Description: %s</html>"; 
        	if(null != itsExamPanelPatientInfo)
        	{	// Patient Name
        		String thePatientName = itsExamPanelPatientInfo.getPatientName();
        		// Exam Date Time
        		String theExamDateTime = itsExamPanelPatientInfo.getExamDateTime();
        		// Accession
        		String theAccession = itsExamPanelPatientInfo.getAccession();
        		// Modality
        		String theModality = itsExamPanelPatientInfo.getModality();
        		// Status
        		String theStudyStatus = itsExamPanelPatientInfo.getStudyStatus();
        		// Description
        		String theStudyDescription = itsExamPanelPatientInfo.getStudyDescription();
        		toolTip = String.format (aToolTipString, 
        								 thePatientName, 
        								 theExamDateTime,
        								 theAccession, 
        						    	 theModality,
        						    	 theStudyStatus,
        						    	 theStudyDescription);
        	}
        }
        catch (Exception theException)
        {
        	itsLogger.error("Failed to Generate the Tool tip for Exam Info Panel", theException);
        }
        
        return toolTip;
    	
    }

    /**
     * Convenience class to contain the display information for the Exam.
     * Used for creating the tool tip and updating it when the data changes
     */
    class ExamInfo
    {
    	/**
    	 * These fields start null and are filled by the constructor's setters; updateDisplayInfo
    	 * and worklistStatusValueChanged overwrite single fields later.
    	 */
    	private String itsPatientName;
    	private String itsExamDateTime;
    	private String itsAccession;
    	private String itsModality;
    	private String itsStudyStatus;
    	private String itsStudyDescription;
    	
		public String getPatientName()
		{
			return itsPatientName;
		}
		public void setPatientName(String thePatientName)
		{
			itsPatientName = thePatientName;
		}
		public String getExamDateTime()
		{
			return itsExamDateTime;
		}
		public void setExamDateTime(String theExamDateTime)
		{
			itsExamDateTime = theExamDateTime;
		}
		public String getAccession()
		{
			return itsAccession;
		}
		public void setAccession(String theAccession)
		{
			itsAccession = theAccession;
		}
		public String getModality()
		{
			return itsModality;
		}
		public void setModality(String theModality)
		{
			itsModality = theModality;
		}
		public String getStudyStatus()
		{
			return itsStudyStatus;
		}
		public void setStudyStatus(String theStudyStatus)
		{
			itsStudyStatus = theStudyStatus;
		}
		public String getStudyDescription()
		{
			return itsStudyDescription;
		}
		public void setStudyDescription(String theStudyDescription)
		{
			itsStudyDescription = theStudyDescription;
		} 
    	
    	
    }
    
    /**
     * Rebuilds the tooltip from ExamInfo and pushes it to every title label that exists, so all
     * labels show the same text after a status change.
     */
    private void refreshExamInfoPanelTooltip()
    {
    	
    	String toolTip = getExamInfoPanelTooltip();
   
        // Update the label tool tip, so that it is in sync with the current exam information
        if(null != itsPatientNameLabel)
        {
        	itsPatientNameLabel.setToolTipText(toolTip);
        }
        if(null != itsExamDateTimeLabel)
        {
        	itsExamDateTimeLabel.setToolTipText(toolTip);
        }
        if(null != itsExamAccessionLabel)
        {
        	itsExamAccessionLabel.setToolTipText(toolTip);
        }
        if(null != itsExamModalityLabel)
        {
        	itsExamModalityLabel.setToolTipText(toolTip);
        }
        if(null != itsExamStatusLabel)
        {
        	itsExamStatusLabel.setToolTipText(toolTip);
        }
        if(null != itsExamDescriptionLabel)
        {
        	itsExamDescriptionLabel.setToolTipText(toolTip);
        }
    }
    /**
     * Builds one CommandMenu from the patient dashboard menu settings and opens it on right-button
     * presses for the owning study window manager.
     */
    public class PDStudyPanelRightClickMenuHandler extends MouseAdapter
    {
        private CommandMenu itsRightClickStudyMenuHandler;

        PDStudyPanelRightClickMenuHandler()
        {
            final Menu menuPrefs = MenuSettings.getPatientDashboardMenu();
            itsRightClickStudyMenuHandler = new CommandMenu(menuPrefs);
        }

        @Override
        public void mousePressed(MouseEvent mouseEvent)
        {
            try
            {

                if (SwingUtilities.isRightMouseButton(mouseEvent))
                {
                    itsRightClickStudyMenuHandler.mousePressed(mouseEvent, itsStudyWindowManager);
                }
            }
            catch (Exception theException)
            {
                // Failures are logged and swallowed, so they do not propagate out of the mouse
                // event.
                itsLogger.error("Exception while creating the right click menu ", theException);
            }
        }
    }
    /**
     * After the superclass loads the image set, the expand button is marked expanded and the panel
     * is laid out and repainted.
     */
    @Override
    protected void loadImageSet(String theStudyInstanceUID)
    {
        super.loadImageSet(theStudyInstanceUID);
        getExpandButton().setExpanded(true);
        validate();
        repaint();
    }

    /**
     * Does nothing on collapse or for an exam with no studies. On expansion it loads image sets
     * for every study that is not offline, then loads the represented study with background
     * loading prioritised.
     */
    public void expandStudyPanels(boolean isExpand) 
    {
        if (itsNumberOfStudies == 0 || !isExpand)
            return;
        
        // Falls back to the exam's first study when no study is represented.
        StudySynopsis studyToExpand = itsStudy;
        if (studyToExpand == null) {
            studyToExpand = itsExamInfo.getStudies().get(0);
        }

        for (StudySynopsis studySynopsis : itsExamInfo.getStudies()) {
            if (!AvailabilityStatusManager.isOfflineStudy(studySynopsis.getStudyInstanceUid())) {
                itsStudyWindowManager.getStudyManager().loadImageSets( studySynopsis.getStudyInstanceUid() );
            }
        }

        // An offline representative is not loaded at all, which leaves the loader priority
        // untouched.
        if (!AvailabilityStatusManager.isOfflineStudy(studyToExpand.getStudyInstanceUid())) {
	        if( getStudyWindowManager().getStudyManager().getImageLoadHandler() != null)
	        {
	        	getStudyWindowManager().getStudyManager().getImageLoadHandler().getBackgroundImageLoaderWrapper().prioritizeRequests();
	        }
	        // resetToNormal runs in finally, so the raised priority is undone even if loadImageSet
	        // throws.
	        try{
	            loadImageSet(studyToExpand.getStudyInstanceUid());
	        } finally{
	            if( getStudyWindowManager().getStudyManager().getImageLoadHandler() != null)
	            {
	            	getStudyWindowManager().getStudyManager().getImageLoadHandler().getBackgroundImageLoaderWrapper().resetToNormal();
	            }
	        }
        }
    }

    /**
     * Returns three strips whose heights are fractions of the title: 1/7, 5/7 and 1/7, since 2*3+1
     * = 7, which together fill the whole height. PRIMARY and FOREIGN get their own colours, and
     * any other class, including null, gets the grey set.
     */
    public static GradientStrip[] getExamTitleBarColors(ExamClass theExamClass)
    {
        if (theExamClass == ExamClass.PRIMARY)
            return new GradientStrip[] {
                new GradientStrip(new Color(85, 120, 20), new Color(85, 120, 20), 1.0f / (2 * 3 + 1)),
                new GradientStrip(new Color(75, 110, 15), new Color(95, 130, 35), 5.0f / (2 * 3 + 1)),
                new GradientStrip(new Color(85, 120, 20), new Color(86, 120, 20), 1.0f / (2 * 3 + 1))
            };
        if (theExamClass == ExamClass.FOREIGN)
            return new GradientStrip[] {
                new GradientStrip(new Color(205, 55, 55), new Color(205, 55, 55), 1.0f / (2 * 3 + 1)),
                new GradientStrip(new Color(192, 44, 44), new Color(213, 65, 65), 5.0f / (2 * 3 + 1)),
                new GradientStrip(new Color(205, 55, 55), new Color(205, 55, 55), 1.0f / (2 * 3 + 1)),
            };
        return new GradientStrip[] {
            new GradientStrip(new Color(100, 100, 100), new Color(100, 100, 100), 1.0f / (2 * 3 + 1)),
            new GradientStrip(new Color(87, 87, 87), new Color(109, 109, 109), 5.0f / (2 * 3 + 1)),
            new GradientStrip(new Color(100, 100, 100), new Color(100, 100, 100), 1.0f / (2 * 3 + 1))
        };
    }

    /**
     * Only PRIMARY and FOREIGN return true; every other class, including null and unlisted values,
     * returns false.
     */
    public static boolean getDefaultExpandedForExamClass(ExamClass theExamClass)
    {
        if (theExamClass == ExamClass.PRIMARY)
            return true;
        if (theExamClass == ExamClass.PENDING)
            return false;
        if (theExamClass == ExamClass.RELEVANT)
            return false;
        if (theExamClass == ExamClass.OTHER)
            return false;
        if (theExamClass == ExamClass.FOREIGN)
            return true;
        if (theExamClass == ExamClass.UNREAD)
            return false;
        return false;
    }

    public AvailabilityStatusIndicator getAvailabilityStatusIndicator()
    {
        return itsAvailabilityStatusIndicator;
    }

    public JButton getRetrieveButton()
    {
        return itsRetrieveButton;
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        return getMySize(50);
    }

    public ExamClass getExamClass()
    {
        return itsExamClass;
    }
    
    /**
     * Reads itsExpandButton.isExpanded, so it must run after the expand button is configured. The
     * title pane is given a preferred size of 450 by 28 pixels.
     */
    private ExpandPanel getExamExpandPanel(ExamClass theExamClass)
    {
        // Header panel
        int aTitlePaneHeight = 28;
        // Strip colours depend on the exam class passed in.
        GradientStrip[] aGradientStrips = ExamPanel.getExamTitleBarColors(theExamClass);
        ExpandPanel anExpandPanel = new ExpandPanel(itsExpandButton.isExpanded(), false, aGradientStrips);
        anExpandPanel.getTitlePane().setPreferredSize(new Dimension(450, aTitlePaneHeight));
        anExpandPanel.getTitlePaneCenter().setLayout(new BorderLayout());
        return anExpandPanel;
    }

    /**
     * Only the panel whose represented study matches reloads comments from the server and
     * refreshes the comment icon.
     */
    private void flaggedStateValueChanged(String theStudyInstanceUID)
    {
        if( theStudyInstanceUID.equals(itsStudy.getStudyInstanceUid()) )
        {
            updateFlaggedCommentIcon(true);
        }
    }
    
    /**
     * Returns null when the panel has no owner, including after dispose.
     */
    public PatientDashboard getPatientDashboard()
    {
    	PatientDashboard aPD = null;
    	
    	if(null != itsParentExamsContainer)
    	{
    		aPD = itsParentExamsContainer.getPatientDashBoard();
    	}
    	return aPD;
    }
    
    /**
     * Detaches the panel from its owner and from StudyManager. The worklist and lock removals
     * repeat the registration conditions, and the lock privilege is read again at this point.
     */
    @Override
    public synchronized void dispose()
    {
    	super.dispose();
    	
        itsParentExamsContainer = null;
        if (itsExamInfoPanel != null ) {
            itsExamInfoPanel.removeAll();
            itsExamInfoPanel = null;
        }
        itsRightClickMenuHandler = null;

        // The flagged listener is removed without checking whether it was registered.
        StudyManager.removeFlaggedStateChangedListener(itsExamPanelListeners);
        if (itsNumberOfStudies == 1 && itsIsStudyOnServer) {
            StudyManager.removeWorklistStatusChangedListener(itsExamPanelListeners);
        }
        if (itsIsStudyOnServer && PreferenceManager.getInstance().hasPrivilege("vw.canlockstudy")) {
            StudyManager.removeStudyLockedListener(itsExamPanelListeners);
        }
    }
    public ExpandButton getExpandButton()
	{
		return itsExpandButton;
	}
	public void setExpandButton(ExpandButton theExpandButton)
	{
		itsExpandButton = theExpandButton;
	}
    public PDExam getExamInfo()
    {
        return itsExamInfo;
    }

    /**
     * Leaves the button visible but without icons and disabled, so the flow layout still reserves
     * its slot and stored component indices such as itsButtonIndex stay valid. A null button is
     * ignored.
     */
    private void hideButton( JButton btn )
    {
        if (btn == null)
            return;
        
        // invisible
        btn.setIcon(null);
        btn.setDisabledIcon(null);
        btn.setRolloverIcon(null);
        btn.setRolloverSelectedIcon(null);
        // Invisible but keeps the button space
        btn.setVisible(true);
        btn.setEnabled(false);
    }
    
    /**
     * Called on every synopsis update. It re-reads the represented study and the study count; for
     * more than one study it adds missing child panels, blanks the lock button and trims the
     * right-side buttons; it then refreshes the PCS mark and the patient name.
     */
    private void updateDisplayInfo()
    {   
    	// Study is updated here since studies can be added to the exam after the panel is created.
	    if (itsWhichStudy == -1) {
	        // Studies can be added after construction, so the represented study is taken from the
	        // exam again each time.
	        itsStudy = itsExamInfo.getStudies().get(0);
	    } else {
	        itsStudy = itsExamInfo.getStudies().get(itsWhichStudy);
	    }
	    if (itsStudy == null) {
	        itsLogger.error("Could not get the study from PDExam. itsStudy is null. " + 
	                "itsWhichStudy: " + itsWhichStudy +
	                "  itsExamInfo.getStudies.size() =" + itsExamInfo.getStudies().size());
	    }
        // The count becomes the exam's full study count here, even for a panel built with a
        // specific itsWhichStudy.
        itsNumberOfStudies = itsExamInfo.getStudies().size();
    	if (itsNumberOfStudies  > 1 ) {
    	    // The data structure has been updated with new data, and now the panels are updated as well
	     	updateStudyPanelList();
	     	
	     	// The lock button is blanked only when one was added.
	     	if (itsButtonIndex > 0) {
	     	    hideButton((JButton) itsExamInfoPanel.getComponent(itsButtonIndex));
	     	}
	     	
	     	updateRightSideButtonList();
    	}

        // The "+" mark is cleared once the study becomes a PCS or MPI match; it is never set back
        // to "+".
        if ((itsStudy.isPCSMatch() || itsStudy.isMPIMatch()) && itsPCSMatchLabel.getText().length() != 0) {
            itsPCSMatchLabel.setText("");
        }

    	// The patient name is updated on the optional label and in ExamInfo, so later tooltip
    	// rebuilds use it.
    	String thePatientName = ClientDisplayUtils.formatDICOMPersonName(itsStudy.getPatientName());
    	if( itsPatientNameLabel != null )
    	{
    	    itsPatientNameLabel.setText(thePatientName);
    	    itsPatientNameLabel.setToolTipText(getExamInfoPanelTooltip());
    	}
	    itsExamPanelPatientInfo.setPatientName(thePatientName);
	    
        revalidate();
    }
    
    /**
     * Needs at least one existing child panel. It turns on the first panel's study title if it was
     * off, then appends a panel for the newest study.
     */
    private void updateStudyPanelList()
    {
    	//after adding new study to examinfo, the StudyPanel needs to be updated to show the study title
    	if (!itsStudyPanelList.get(0).itsShowStudyTitle)
    	{
    		itsStudyPanelList.get(0).itsShowStudyTitle = true;
    		itsStudyPanelList.get(0).createStudyTilePanel();
    	}
    	addStudyToPanelList();

    }
    
    /**
     * Takes the last study in the exam as the new one and returns without change if a child panel
     * already has its UID, so repeated updates add nothing twice.
     */
    public void addStudyToPanelList()
    {
    	// Called when an already displayed exam gets a new child study; the new study gets its own sub panel.
    	if( itsExamInfo.getStudies().size() > 0 ) {
	    	StudySynopsis newStudy = itsExamInfo.getStudies().get(itsExamInfo.getStudies().size()-1);
	    	
	    	for (StudyPanel panel : itsStudyPanelList) {
	    		if (newStudy.getStudyInstanceUid().equals(panel.getStudyInstanceUid())) {
	    			return;
	    		}
	    	}
	    	
	    	final StudyPanel aStudyPane = new StudyPanel(newStudy, 
										            	 itsStudyWindowManager, 
										            	 itsNumberOfStudies > 1,
										            	 StudyPanel.ContainerType.PATIENT_PRIOR_VIEW, 
										            	 itsRightClickMenuHandler, 
										            	 itsHasVoiceLink, 
										            	 false);
	        itsStudyPanelList.add(aStudyPane);
	        // The new panel copies the first panel's visibility, so it matches the exam's current
	        // expanded or collapsed view.
	        aStudyPane.setVisible(itsStudyPanelList.get(0).isVisible());
	        itsExamPane.getContentPane().add(aStudyPane);
	        List<ImageSet> anImageSets = itsStudyWindowManager.getStudyManager().getImageSetsRaw(newStudy.getStudyInstanceUid());
	        // A new study without image sets collapses the expand button, as in the constructor.
	        if (anImageSets.isEmpty())
	            getExpandButton().setExpanded(false);
    	}
    }
    
    /**
     * Runs its trimming only when the count is exactly 2, so the trim happens when the second
     * study arrives and a third study changes nothing. removeAll also drops the separators and the
     * retrieve and other single-study buttons.
     */
    private void updateRightSideButtonList()
    {
    	//When a second study arrives, only the Tech, ER, Operator, Order, Report and Notes buttons stay on the exam title bar
    	if( itsExamInfo.getStudies().size() == 2){
    		itsExamPane.getTitlePaneRight().removeAll();
    		

            if(null != itsTechButton){
            	itsExamPane.getTitlePaneRight().add(itsTechButton);    			
            }
            if(null != itsERButton){
            	itsExamPane.getTitlePaneRight().add(itsERButton);
            }
            if(null != itsOperatorButton){
            	itsExamPane.getTitlePaneRight().add(itsOperatorButton);    			
            }
            if(null != itsOrderButton){
            	itsExamPane.getTitlePaneRight().add(itsOrderButton);    			
            }
            if(null != itsReportButton){
            	itsExamPane.getTitlePaneRight().add(itsReportButton);    			
            }
            if(null != itsOpenNotesButton){
            	itsExamPane.getTitlePaneRight().add(itsOpenNotesButton);    			
            }
    	} 
    }
    
    /**
     * StudyUtils returns the comment button for the represented study. The first call appends it
     * to the info strip; later calls reuse the same button and only revalidate the strip.
     */
    private void updateFlaggedCommentIcon(boolean theReloadCommentsFromServer)
    {

        JButton aCommentButton = StudyUtils.updateFlaggedCommentIcon( itsStudyWindowManager, itsStudy.getStudyInstanceUid(), theReloadCommentsFromServer, itsCommentButton );
        if( null == itsCommentButton )
        {
            itsCommentButton = aCommentButton;
            itsExamInfoPanel.add(itsCommentButton);
        }
        else
        {
            assert( aCommentButton.equals(itsCommentButton));
            itsExamInfoPanel.validate();
        }
        // A button that is not visible is blanked but made visible, so its slot in the strip is
        // kept.
        if(!itsCommentButton.isVisible())
        	hideButton(itsCommentButton);
    }

    /**
     * Ignores multi-study panels and other studies. A non-null status name updates the label,
     * ExamInfo and every tooltip; lock state 0 or 1 updates the workflow manager and swaps in a
     * fresh lock button, and any other lock state changes only the status.
     */
    private void worklistStatusValueChanged(String theStudyInstanceUID, int theLockState, UIWorkflowStatusUpdateBean theWorkflowStatusUpdateBean)
    {
        // we only deal with single panels here
        if (itsNumberOfStudies == 1 && theStudyInstanceUID.equals(itsStudy.getStudyInstanceUid())) {
            String aStatusDisplayName = StudyUtils.getStatusDisplayName(theWorkflowStatusUpdateBean);
            if (aStatusDisplayName != null) {
                itsExamStatusLabel.setText(aStatusDisplayName);
                itsExamPanelPatientInfo.setStudyStatus(aStatusDisplayName);
                refreshExamInfoPanelTooltip();
            }

            // 0 = unlocked, 1 = locked
            if (theLockState == 0) {
                itsStudyWindowManager.getStudyManager().getWorkflowManager().unlockStudy(theStudyInstanceUID);
                if (itsButtonIndex > 0) {
                    JButton aButton = ExamTitlePanelWidgetFactory.getInstance().getLockStudyButton(itsStudyWindowManager, itsStudy);
                    // Removing and re-adding at the same index keeps the order of the strip, which
                    // filter and sorting rely on.
                    itsExamInfoPanel.remove(itsButtonIndex);
                    itsExamInfoPanel.add(aButton, itsButtonIndex);
                }
            } else if(theLockState == 1) {
                itsStudyWindowManager.getStudyManager().getWorkflowManager().lockStudy(theStudyInstanceUID);
                if (itsButtonIndex > 0) {
                    JButton aButton = ExamTitlePanelWidgetFactory.getInstance().getLockStudyButton(itsStudyWindowManager, itsStudy);
                    itsExamInfoPanel.remove(itsButtonIndex);
                    itsExamInfoPanel.add(aButton, itsButtonIndex);
                }
            }
            itsExamInfoPanel.revalidate();
        }
    }
    
    /**
     * A single-study panel with a matching UID swaps its lock button in place. A multi-study panel
     * forwards the event to every child, and a panel with zero studies ignores it.
     */
    private void studyLockedUpdate( String theStudyInstanceUID )
    {
        if ( itsNumberOfStudies == 1  ) {
            if ( theStudyInstanceUID.equals(itsStudy.getStudyInstanceUid()) ) {
                JButton aButton = ExamTitlePanelWidgetFactory.getInstance().getLockStudyButton(itsStudyWindowManager, itsStudy);
                // The lock listener is registered only when a lock button was added, so
                // itsButtonIndex points at that button here.
                itsExamInfoPanel.remove(itsButtonIndex);
                itsExamInfoPanel.add(aButton, itsButtonIndex);
                itsExamInfoPanel.revalidate();
            }
        } else if (itsNumberOfStudies > 1) {
            // Each child StudyPanel handles the lock event for its own study.
            for( StudyPanel panel : itsStudyPanelList ) {
                panel.studyLockedUpdate(theStudyInstanceUID);
            }
        }
    }
	
	public void setVoiceLinkButtonEnable(boolean isVoiceLinkButtonEnable)
	{
		if(null != itsVoiceLinkButton)
		{
		}
		
	}
	
	/**
	 * @return the itsStudy
	 */
	public StudySynopsis getStudySynopsis()
	{
		return itsStudy;
	}
	
	/**
	 * Change the visible status of the examination panel based on the filter that was selected by the user. This implementaion will need 
	 * to be updated if the exam panel information is changed
	 * @param theFilterProperty
	 * @param filterValue
	 */
	public void filter(FilterProperty theFilterProperty, String filterValue)
	{
		// The panel is shown for NUM_STUDIES or when there is no filter text. For
		// STUDY_DESCRIPTION, "chest" matches "CT CHEST W/O" because both sides are lower-cased.
		if(theFilterProperty == FilterProperty.NUM_STUDIES || filterValue == null || filterValue.length() == 0) {
			this.setVisible(true);
		}
		else if(theFilterProperty == FilterProperty.STUDY_DESCRIPTION) {
			if(this.itsStudy != null && this.itsStudy.getStudyDescription().toLowerCase().contains(filterValue.toLowerCase())) {
				this.setVisible(true);
			}
			else {
				this.setVisible(false);
			}
		}
		else {
		    // Any other property hides the panel.
		    this.setVisible(false);
		}
	}
	
	/**
	 * Compares the current ExamPanel with another ExamPanel, using the Exam Column Id 
	 * @param colIndex
	 * @param other
	 * @return 0 if both are the same panel, 1 if this ExamPanel sorts after the other ExamPanel and -1 if it sorts before, unless a column comparison gives another value
	 */
	public int compareExamValues(int colIndex, ExamPanel other)
	{
		// Returns 0 only for the same panel; a null other sorts this panel after it.
		if (other == this) return 0;
		int result = 0;
		String val1 = "", val2 = "";
		if (other == null) 
		{
			result = 1;
		} 
		else if (colIndex < 0) 
		{	//sort by sequence number, smaller first
			// A negative column sorts by prior sequence number. Equal numbers still give -1, for
			// example 2 against 2.
			if (this.itsPriorSequenceNumber > other.itsPriorSequenceNumber)
			{
				result = 1;
			}
			else
			{
				result = -1;
			}
		}
		else if ( colIndex == 0)	//Study date time	
		{							//sort by date time, earlier first
			// Column 0 compares study dates, with a null date sorting before any real date and two
			// nulls tying before the tie-break.
			Date d1 = this.itsStudy.getStudyDateTime();
			Date d2 = other.itsStudy.
									getStudyDateTime();
	    	if (d1 == null && d2 == null)
               result = 0;
	    	else if (d1 == null)
	               result = -1;
	         else if (d2 == null)
	            result = 1;
	        else
	           result = d1.compareTo(d2);
		} 
		else if (colIndex  == 5 )	//Availability
		{
			// Column 5 compares the numeric availability status held by each panel's indicator. A
			// panel without one (a study not on the server, or retrieve disabled) sorts before any
			// panel with one, and two such panels tie.
			Integer status1 = itsAvailabilityStatusIndicator == null ? null : itsAvailabilityStatusIndicator.getAvailabilityStatus();
			Integer status2 = other.itsAvailabilityStatusIndicator == null ? null : other.itsAvailabilityStatusIndicator.getAvailabilityStatus();
			if (status1 == null && status2 == null)
				result = 0;
			else if (status1 == null)
				result = -1;
			else if (status2 == null)
				result = 1;
			else
				result = status1.compareTo(status2);
		} 
		else 
		{
			// NOTE: assumption is that getSortableComponentAt(x) retrieves by x column number, also assuming that there is no check boxes etc, which are not being used
			// as if they exist then index for filtering and sorting would need to be changed
			try
			{
			// Columns 1 to 4 compare label text from the same sortable slot in both panels,
			// case-insensitively. For example "ct" against "MR" is negative. A missing label or a
			// caught exception leaves "" for that side.
			JLabel aSortableComponentAt = itsExamInfoPanel.getSortableComponentAt(colIndex);
			 if (aSortableComponentAt != null)	//attempt to retrieve data
				   val1 = aSortableComponentAt.getText();
			  aSortableComponentAt = other.itsExamInfoPanel.getSortableComponentAt(colIndex);
			  	aSortableComponentAt = other.itsExamInfoPanel.getSortableComponentAt(colIndex);
			    if (aSortableComponentAt != null)	//attempt to retrieve data
			    	val2 = aSortableComponentAt.getText();
			}
			catch(Exception e)	{ /*protect for now from errors, will fall to else below for values */ }
			// A label whose text is null makes this panel sort first.
			if( val1 == null)	
			{
				result = -1;
			}
			else
			{
				// Ascending order
		      result = val1.compareToIgnoreCase(val2);		
			}
		}
		
		// Ties fall back to the prior sequence number, and even that gives 1 or -1, so two
		// distinct non-null panels never compare as 0.
		if (result == 0) 
		{	//sort by PD sequence
			if (this.itsPriorSequenceNumber > other.itsPriorSequenceNumber)
			{
				result = 1;
			}
			else
			{
				result = -1;
			}
		}
		
		return result;
	}
	
	// custom JPanel ~ for retaining column order when filtering
	// adds an arraylist of Labels of the ordered columns added, which can be viewed without regard to filters
 	static class ExamInfoPanel extends JPanel
	{
		private static final long serialVersionUID = 7688391623918912670L;
		/**
		 * Labels added through addSortableComponent, kept in insertion order, so a column number
		 * maps to the same label regardless of separators and optional components.
		 */
		ArrayList<JLabel> itsSortableComponents = new ArrayList<JLabel>();
		
		public ExamInfoPanel( LayoutManager theLayout)
		{
			super(theLayout);
		}
	    @Override
		public Component add( Component theComponent )
	    {
	    	return super.add(theComponent);
	    }
	    
	    /**
	     * Adds the label to the panel like add, and also appends it to the sortable list.
	     */
	    Component addSortableComponent( JLabel theComponent )
	    {
	    	Component aComponent = this.add(theComponent);
	    	itsSortableComponents.add(theComponent);
	    	return aComponent;
	    }
	    /**
	     * Returns null for an index outside the list, which compareExamValues treats as empty
	     * text.
	     */
	    public JLabel getSortableComponentAt( int theIndex )
	    {
	    	if ( theIndex > -1 && theIndex < itsSortableComponents.size() )
	    		return itsSortableComponents.get(theIndex);
	    	else
	    		return null;
	    }
	    @Override
	    public void removeAll()
	    {
	    	 // The sortable list is cleared together with the components, so it never refers to
	    	 // labels no longer in the panel.
	    	 super.removeAll();
	    	 itsSortableComponents.clear();
	    }
	   
	}
	/**
	 * Forwards each StudyManager callback to the matching private method of the enclosing panel;
	 * that method checks whether the event's study UID concerns this panel.
	 */
	class ExamPanelListeners implements StudyManager.FlaggedStateChangedListener,
									    StudyManager.WorklistStatusChangedListener,
									    StudyManager.StudyLockedListener					   
    {

		public void worklistStatusChanged(String theStudyInstanceUID,
										  int theLockState,
										  UIWorkflowStatusUpdateBean theWorkflowStatusUpdateBean)
		{
		    worklistStatusValueChanged(theStudyInstanceUID, theLockState, theWorkflowStatusUpdateBean);
		}
		public void flaggedStateChanged(String theStudyInstanceUID)
		{
		    flaggedStateValueChanged(theStudyInstanceUID);
		}
    
		public void studyLocked( String theStudyInstanceUID )
        {
			studyLockedUpdate(theStudyInstanceUID);
        }
    }

}
