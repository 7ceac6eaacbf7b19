/*
 * Builds and maintains a Swing panel listing a patient's exams. It holds a primary exam pane, a
 * header with a view selector, unread, relevant and remaining prior lists, an all-exams list,
 * optional foreign exams and an optional patient synopsis section. buildExams groups the study
 * manager's prior studies into PDExam objects by accession number and queues the new ones.
 * createNextExamPanel then turns queued exams into ExamPanel rows one at a time on a Swing timer,
 * so rows appear gradually. When the study manager reports more priors, rebuildExams reruns the
 * grouping on the event thread, drops rows whose studies are gone and restarts the timer chain if
 * it had stopped; availability events update row indicators and buttons, and dispose unregisters
 * the listeners and saves a changed view choice.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.AbstractExamPanel.ExamClass;
import com.torvodor.viewer.synth.patdashboard.ExamPanel.FilterProperty;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.GridBagLayoutPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

/**
 * Exams are shown either in the Relevant view, split over three class lists, or in the
 * Comprehensive view, one list holding every panel. The same ExamPanel objects are moved between
 * these lists when the view switches.
 */
public class GroupedExamsPanel extends JPanel
{
	private static final long serialVersionUID = 8582089390197086173L;

	/**
	 * Title of the foreign exam pane; addForeignExam appends the running count in parentheses.
	 */
	protected static final String FOREIGN_EXAMS = "Foreign Exams";
	
	/**
	 * Menu captions carry leading spaces and are compared by exact text against a button's current
	 * caption, so a caption and the checks against it must change together.
	 */
	private static final String NUMBER_STUDIES_MENU_ITEM = "  Number of Exams";
	private static final String STUDY_DESCRIPTION_MENU_ITEM = "  Study Description";
	private static final String RELEVANCE_MENU_ITEM = "  by Relevance";
	private static final String CHRONOLOGICAL_MENU_ITEM = "  Chronological";
	/**
	 * Caption paired with the plus icon; the collapse caption is paired with the minus icon.
	 */
	private static final String EXAPND_ALL_EXAMS = "Expand All Exams  ";
	private static final String COLLAPSE_ALL_EXAMS = "Collapse All Exams";
	private static final String PRIMARY_EXAM_TITLE = "Primary Exam";
	
	/**
	 * Pane title used when the primary exam has a blank accession number and more than one study;
	 * the extra studies are listed under it.
	 */
	private static final String BLAKK_ACCESSION_NUMBER_TITLE = "Exam with Blank Accession Number";
	private static final String REMAINING_PRIOR_EXAMS_TITLE = "Remaining Prior Exams";
	private static final String RELEVANT_PRIOR_EXAMS_TITLE = "Relevant Prior Exams";
	private static final String UNREAD_PRIOR_EXAMS_TITLE = "Unread Prior Exams";
	private static final String PATIENT_SYNOPSIS = "Patient Synopsis";
	private static final String ALL_EXAMS_TITLE = "All";
	private static final String VIEW_COMPREHENSIVE = "Comprehensive";
	/**
	 * Caption shown on the view button in the Relevant view. createNextExamPanel and
	 * switchExamView test the button text against this padded string, not against VIEW_RELEVANT.
	 */
	private static final String VIEW_RELEVANT_CAPTION = "Relevant           ";
	/**
	 * Menu item text, and the value recorded for the patientRecordViewType preference when the
	 * Relevant view is chosen.
	 */
	private static final String VIEW_RELEVANT = "Relevant";

	private PDPatient itsPatient;
	private StudyWindowManager itsStudyWindowManager;
	private PatientExamsContainer itsParentExamContainer;
	
	/**
	 * Number of foreign exams added so far; it is incremented before each title update and is
	 * included in getExamPanelCount.
	 */
	private int itsForeignExamCount = 0;
	/**
	 * Ends up referring to the last pane built for the primary exam: the blank-accession pane when
	 * that branch runs, otherwise the primary pane.
	 */
	private ExpandPanel itsPrimaryExamPane = null;
	
	/**
	 * Panels already created for each prior class, in creation order. switchExamView moves these
	 * same objects into the class list or into the comprehensive list.
	 */
	private final ArrayList<ExamPanel> itsUnreadPanes = new ArrayList<ExamPanel> ();
	private final ArrayList<ExamPanel> itsRelevantPanes = new ArrayList<ExamPanel> ();
	private final ArrayList<ExamPanel> itsPendingPanes = new ArrayList<ExamPanel> ();
	
	/**
	 * Lists shown in the Relevant view, one per prior class; the comprehensive list is shown in
	 * the other view.
	 */
	private ExamListPanel itsUnreadPanel = null;
	private ExamListPanel itsRelevantPanel = null;
	private ExamListPanel itsPendingPanel = null;
	private ExamListPanel itsComprehensivePanel = null;
	private ExamListPanel itsPatientSynopsisPanel = null;
	
	private ExpandPanel itsForeignExamPane = null;
	/**
	 * View selector. Its caption is the only record of the current view and starts empty, so the
	 * first switchExamView call always applies.
	 */
	private ButtonMenu viewButtonMenu = null;
	
	/**
	 * Set when the user picks a view; dispose writes itsChangedViewType to preferences when it is
	 * non-null.
	 */
	private boolean prefsChanged = false;
	private String itsChangedViewType;
		
	/**
	 * Count for the unread class: panels already built plus exams still queued in itsUnreadExams.
	 * The same rule holds for the relevant and pending pairs below.
	 */
	private int itsUnreadExamsCount = 0;
	/**
	 * Queue of exams grouped by buildExams that have no panel yet; createNextExamPanel takes from
	 * the front.
	 */
	private ArrayList<PDExam> itsUnreadExams = new ArrayList<PDExam>();
	
	private int itsRelevantExamsCount = 0;
	private ArrayList<PDExam> itsRelevantExams = new ArrayList<PDExam>();
	
	private int itsPendingExamsCount = 0;
	private ArrayList<PDExam> itsPendingExams = new ArrayList<PDExam>();
	
	/**
	 * Maps each study instance UID to the exam holding it. Several UIDs map to one exam when
	 * studies share an accession number, which lets later rebuilds reuse that exam instead of
	 * creating another.
	 */
	private Map<String, PDExam> PDExams = new HashMap<String, PDExam>();
	
	/**
	 * Guards the exam queues, the counters and PDExams, which buildExams, createNextExamPanel and
	 * startCreateNextPanel all touch.
	 */
	private final Object syncObject = new Object();

	/**
	 * True once createNextExamPanel found every queue empty and stopped rescheduling itself;
	 * startCreateNextPanel reads it to decide whether the timer chain must be restarted.
	 */
	private volatile boolean createNextPanelDone = false;
	
	/**
	 * Kept so dispose can unregister the same instance that was registered.
	 */
	private final StudyManager.PriorsAddedListener priorAddedListener;

	/**
	 * Study instance UIDs seen in each class at the previous buildExams. Comparing them with the
	 * new lists finds the rows to remove.
	 */
	private final Set<String> unreadPriors = new HashSet<>();
	private final Set<String> relevantPriors = new HashSet<>();
	private final Set<String> pendingPriors = new HashSet<>();
	
	/**
	 * Delay in milliseconds before the next panel is created: 2000 for the first timer, then 20
	 * for each later one.
	 */
	private int itsCreatePanelTimeout = 2000;
	
	/**
	 * Every filter control and expand button built by getFilterPanel, so that switchExamView can
	 * reset them all.
	 */
	private final ArrayList<FilterControl> itsFilterControls = new ArrayList<FilterControl> ();
	private final ArrayList<ExpandAndCollapseButton> itsExpandButtons = new ArrayList<ExpandAndCollapseButton> ();
	
	private static final ImageIcon itsPlusImageIcon = ImageLoader.getImageIcon("expandplusicon.png");
	private static final ImageIcon itsMinusImageIcon = ImageLoader.getImageIcon("expandminusicon.png");;
	
	private static final Logger itsLogger = Logger.getLogger(GroupedExamsPanel.class);
	
	//Title Pane Objects
	private JLabel itsPartialPriorsLabel = null;
	/**
	 * Title labels handed back through getFilterPanel's array, so updateHeaderCountDisplay can
	 * refresh their counts.
	 */
	private JLabel itsUnreadPriorHeaderText =null;
	private JLabel itsRelevantPriorHeaderText = null;
	private JLabel itsPendingPriorsHeaderText = null;
	private ExamListHeader itsCompHeader=null;
	
	/**
	 * Set only when the user may launch the patient synopsis; getPsPanel returns null otherwise.
	 */
	private PatientSynopsis patientSynopsis;
	
	//Priors map for status updates
	private final HashMap<String, ExamPanel> availabilityMap = new HashMap<>();
	/**
	 * Cached orderPriorsChronologically preference, read on first use in createNextExamPanel and
	 * kept for the panel's lifetime.
	 */
	private Boolean orderPriorsChronologically;
	private final GroupedExamsPanelAvailabilityListener availabilityListener = new GroupedExamsPanelAvailabilityListener();
	
	/**
	 * Stores the collaborators, registers for availability events only when retrieval is enabled,
	 * and subscribes to prior updates before building the UI.
	 */
	public GroupedExamsPanel(PDPatient thePatientInfo, PatientExamsContainer theExamContainer, StudyWindowManager theStudyWindowManager)
	{
		StopWatch aStopWatch = new StopWatch("PROFILE: GroupedExamsPanel: ");
		aStopWatch.start();
		itsPatient = thePatientInfo;
		itsStudyWindowManager = theStudyWindowManager;
		itsParentExamContainer = theExamContainer;
		if (AvailabilityStatusManager.isRetrieveEnabled()) {
			AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);
		}
		// Forwards each prior search status text to rebuildExams; the complete flag is not used.
		priorAddedListener = new StudyManager.PriorsAddedListener() {
			public void priorsAdded(String priorSearchResult, boolean complete) {
				rebuildExams(priorSearchResult);
			}
		};
		itsStudyWindowManager.getStudyManager().addPriorsAddedListener(priorAddedListener);
		initGUI();
		itsLogger.info(aStopWatch.formatTime("GroupedExamsPanel c-tor complete"));
	}
	
	/**
	 * True for null, empty or whitespace-only values, e.g. " " counts as blank. The grouping in
	 * buildExams uses a stricter null-or-empty test without trimming.
	 */
	private boolean isAccessionBlankOrNull(String aValueToTest)
	{
		return ((aValueToTest == null) || (aValueToTest.trim().length() == 0));
	}
	
	/**
	 * Registers a row for availability updates under its synopsis's study UID. Rows without a
	 * synopsis or without a status indicator are skipped, and a later row with the same UID
	 * replaces the earlier one.
	 */
	public void addToAvailabilityMap(ExamPanel panel) {
		if (panel.getStudySynopsis() != null &&	panel.getAvailabilityStatusIndicator() != null) {
			this.availabilityMap.put(panel.getStudySynopsis().getStudyInstanceUid(), panel);
		}
	}
	
	/**
	 * Builds the layout in a fixed order. Exams are grouped first so the header counts are known,
	 * then the primary pane and the header with the view button are added. Only after that are the
	 * class lists added, the saved view applied and the first panel timer started, because both of
	 * those read the view button's caption. Any exception is logged and reported in a dialog,
	 * leaving the panel partly built.
	 */
	private void initGUI()
	{
		try
		{		
			setOpaque(true);
			
			setLayout(new VerticalLayoutManager(5,5));
			
			if (!LookAndFeelManager.useLightUI())
			{
				setBackground(new Color(56,56,56));
			}
			
			buildExams();
						
			ExamPanel anExamPanel = null;
			
			// A primary exam with a blank accession number and several studies is split: its first
			// study stays in the primary pane and each remaining study gets its own exam. E.g. 3
			// studies give one primary row and a blank-accession pane titled with count 2.
			if (isAccessionBlankOrNull(itsPatient.getPrimaryExam().getAccessionNumber()) && (itsPatient.getPrimaryExam().getStudies().size() > 1))
			{
				AbstractExamPanel.ExamClass anExamClass = AbstractExamPanel.ExamClass.PRIMARY;
				itsPrimaryExamPane = getExpandPanel(PRIMARY_EXAM_TITLE, 0, anExamClass);
				// Index 0 picks the first study for the primary row; the unsplit branch passes -1
				// instead.
				anExamPanel = new ExamPanel(itsPatient.getPrimaryExam(), anExamClass, null, itsParentExamContainer, itsStudyWindowManager, true, false, false, 0,this);
				itsPrimaryExamPane.getContentPane().add(anExamPanel);
				add(itsPrimaryExamPane);
				
				anExamClass = AbstractExamPanel.ExamClass.BLANK_ACCESSION_NUMBER;
				itsPrimaryExamPane = getExpandPanel(BLAKK_ACCESSION_NUMBER_TITLE, (itsPatient.getPrimaryExam().getStudies().size()-1), anExamClass);
				
				for (int i = 1 ; i < itsPatient.getPrimaryExam().getStudies().size(); i++)
				{
					StudySynopsis studySynopsis = itsPatient.getPrimaryExam().getStudies().get(i);
					// Each extra study becomes a single-study exam with its own status from the
					// study manager.
					PDExam anExam = new PDExam(itsPatient);
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(studySynopsis.getStudyInstanceUid()));
					anExam.setStudies(new ArrayList<StudySynopsis>(1));
					anExam.addOrReplaceStudy(studySynopsis);
					
					anExamPanel = new ExamPanel(anExam, anExamClass, null, itsParentExamContainer, itsStudyWindowManager, true, false, false, 0,this);
					itsPrimaryExamPane.getContentPane().add(anExamPanel);
				}
				
				add(itsPrimaryExamPane);
				
			} else {
				AbstractExamPanel.ExamClass anExamClass = AbstractExamPanel.ExamClass.PRIMARY;
				itsPrimaryExamPane = getExpandPanel(PRIMARY_EXAM_TITLE, 0, anExamClass);
				anExamPanel = new ExamPanel(itsPatient.getPrimaryExam(), anExamClass, null, itsParentExamContainer, itsStudyWindowManager, true, false, false, -1, this);
				itsPrimaryExamPane.getContentPane().add(anExamPanel);
				
				add(itsPrimaryExamPane);
			}
			
			add(getExamsHeaderPanel());
			
			// One-slot array through which getFilterPanel hands back each header's title label. It
			// is reused for all three headers, so each label is copied out right after its call.
			JLabel[] panelTitleLabel = new JLabel[1];

			JPanel header = getFilterPanel(getPriorNumberText(UNREAD_PRIOR_EXAMS_TITLE, itsUnreadExamsCount), AbstractExamPanel.ExamClass.UNREAD, panelTitleLabel);
			itsUnreadPanel = new ExamListPanel(header);
			add(itsUnreadPanel);
			itsUnreadPriorHeaderText = panelTitleLabel[0];
			
			header = getFilterPanel(getPriorNumberText(RELEVANT_PRIOR_EXAMS_TITLE, itsRelevantExamsCount), AbstractExamPanel.ExamClass.RELEVANT, panelTitleLabel);
			itsRelevantPanel = new ExamListPanel(header);
			add(itsRelevantPanel);
			itsRelevantPriorHeaderText = panelTitleLabel[0];
			
			header = getFilterPanel(getPriorNumberText(REMAINING_PRIOR_EXAMS_TITLE, itsPendingExamsCount), AbstractExamPanel.ExamClass.PENDING, panelTitleLabel);
			itsPendingPanel = new ExamListPanel(header);
			add(itsPendingPanel);
			itsPendingPriorsHeaderText = panelTitleLabel[0];
			
			// Initial total for the All header, e.g. 2 unread + 1 relevant + 4 remaining gives All
			// (7).
			int examCount = itsUnreadExamsCount + itsRelevantExamsCount + itsPendingExamsCount;
			itsCompHeader = new ExamListHeader(getPriorNumberText(ALL_EXAMS_TITLE, examCount));
			itsComprehensivePanel = new ExamListPanel(itsCompHeader);
			add(itsComprehensivePanel);

			// Any stored value other than Comprehensive (ignoring case), including a missing one,
			// opens the Relevant view. persist is false, so startup does not mark preferences as
			// changed.
			String viewType = PreferenceManager.getInstance().getPreference("patientRecordViewType");
			switchExamView(!VIEW_COMPREHENSIVE.equalsIgnoreCase(viewType), false);
			itsCompHeader.applySort();
			
			setAutoscrolls(true);
			
			itsCreatePanelTimeout = 2000;
			
			// Clears the done flag and starts the chain that builds one queued exam panel per
			// timer tick.
			createNextPanelDone = false;
			createNextExamPanel();
						
			// The patient synopsis section is added last, below all exam lists, and only for users
			// allowed to launch it.
			if (PatientSynopsis.canUserLaunchPS())
			{
				createPSwindows();
				add(itsPatientSynopsisPanel);
			}
		}
		catch (Exception anException)
		{
			itsLogger.error("Failed to initialize UI", anException);
			SynthDialog.showMessageDialogInEventThread("Unable to Load All Comparison Studies", "Study Load Error", 0, true);
		}	
	}	
	
	/**
	 * Builds the patient synopsis section: a header without sort or filter controls, the launch
	 * button placed in header column 10, and the embedded browser inside the list's content pane.
	 */
	private void createPSwindows() throws Exception 
 	{
		
		JLabel[] panelTitleLabel = new JLabel[1];

		JPanel header = getFilterPanel(PATIENT_SYNOPSIS, AbstractExamPanel.ExamClass.PATIENTSYNOPSIS, panelTitleLabel);
		header.setName("jPanel_PS");
		header.setBackground(Color.green);
		itsPatientSynopsisPanel = new ExamListPanel(header);
		
		GridBagLayoutPanel gbl = new GridBagLayoutPanel(1, 3);
    	patientSynopsis = new PatientSynopsis(itsStudyWindowManager.getStudyManager().getPrimaryStudy());
    	JButton pSButton = patientSynopsis.getFullPSLaunchBtn();
		
		header.add(pSButton, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 1, 1));
		gbl.putComponentAt(0, 2, 0, 0, 1.0, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, patientSynopsis.getEmbeddedBrowser());

		itsPatientSynopsisPanel.getContentPane().add(gbl);
		
		itsPatientSynopsisPanel.setFocusable(false);
		
		itsPatientSynopsisPanel.setVisible(true);
	}

	/**
	 * Formats a title with its count, e.g. ("Relevant Prior Exams", 3) gives "Relevant Prior Exams
	 * (3)".
	 */
	private String getPriorNumberText(String prefix, int number){
		return prefix + " (" + number + ")";
	}
	
	/**
	 * Builds the panel for one queued exam per call, taking unread exams first, then relevant,
	 * then remaining. It reschedules itself on a one-shot Swing timer until every queue is empty;
	 * Swing timers fire on the event thread, so components are changed there. The queue is read
	 * under syncObject, while the panel building happens outside the lock.
	 */
	private void createNextExamPanel()
	{
		StopWatch aStopWatch = new StopWatch("PROFILE: createNextExamPanel:");
		aStopWatch.start();
		
		ExamClass examClass = AbstractExamPanel.ExamClass.OTHER;
		ArrayList<ExamPanel> examPanels = null;
		ExamListPanel examListPanel = null;
		PDExam exam = null;
		
		synchronized (syncObject) {
			if (!itsUnreadExams.isEmpty()) {
				exam = itsUnreadExams.remove(0);
				examClass = AbstractExamPanel.ExamClass.UNREAD;
				examPanels = itsUnreadPanes;
				examListPanel = itsUnreadPanel;
			} 
			else if (!itsRelevantExams.isEmpty()){
				exam = itsRelevantExams.remove(0);
				examClass = AbstractExamPanel.ExamClass.RELEVANT;
				examPanels = itsRelevantPanes;
				examListPanel = itsRelevantPanel;
				
			} else if (!itsPendingExams.isEmpty()){
				exam = itsPendingExams.remove(0);
				examClass = AbstractExamPanel.ExamClass.PENDING;
				examPanels = itsPendingPanes;
				examListPanel = itsPendingPanel;
			}		
			
			// When all three queues are empty, the done flag is set under the lock and no timer is
			// scheduled, which ends the chain.
			if (exam == null) {
				createNextPanelDone = true;
			}
		}
		
		if (exam != null)
		{
			ExamPanel examPanel = null;
			// Blank-accession exams with several studies get one row per study index, e.g. a
			// 3-study exam yields rows for indices 0, 1 and 2 in the class list.
			if (isAccessionBlankOrNull(exam.getAccessionNumber()) && (exam.getStudies().size() > 1)) 
			{
				for (int i = 0 ; i < exam.getStudies().size(); i++) {
					examPanel = new ExamPanel(exam, examClass, null, itsParentExamContainer, itsStudyWindowManager, false, true, false, i,this);
					examPanels.add(examPanel);
				}
			}
			else
			{
				examPanel = new ExamPanel(exam, examClass, null, itsParentExamContainer, itsStudyWindowManager, false, true, false, -1,this);
				examPanels.add(examPanel);
			}
			// Adds the new row to whichever list the current view shows and re-sorts that list;
			// switchExamView later moves the rows kept in the class lists into the other view.
			if (VIEW_RELEVANT_CAPTION.equals(viewButtonMenu.getText()))
			{
				examListPanel.addExamPanel(examPanel);
				
				//In the Relevant view, sort the list according to the prior ordering preference.
				if(orderPriorsChronologically == null) {
					orderPriorsChronologically = PreferenceManager.getInstance().getPreferenceAsBoolean("orderPriorsChronologically", false);
				}
				// Chronological means column 0 descending; otherwise the sort uses -1 ascending,
				// the same pairs the sort menu uses.
				int sortColumn = -1;
				boolean sortAsc = true;
				if(orderPriorsChronologically) {
					sortColumn = 0; 
					sortAsc = false;
				}
				examListPanel.sort(sortColumn, sortAsc);
				
				examListPanel.setVisible(true);
			}
			else
			{
				itsComprehensivePanel.addExamPanel(examPanel);

				itsComprehensivePanel.getHeader().applySort();
				itsComprehensivePanel.setVisible(true);
			}
			
			revalidate();
			
			aStopWatch.stop();
			if (itsLogger.isDebugEnabled())
				itsLogger.debug(aStopWatch.formatTime(". Total Time:"));
			
			ActionListener timerAction = new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					createNextExamPanel();
				}
			};
			// One-shot timer: the first call waits 2000 ms, and the timeout then drops to 20 ms
			// for every following panel.
			Timer timer = new Timer(itsCreatePanelTimeout, timerAction);
			timer.setRepeats(false);
			timer.start();
			itsCreatePanelTimeout = 20;	
		}
	}
	
	/**
	 * Returns true only when queued exams exist and the timer chain has already ended.
	 * rebuildExams uses it to restart the chain so that new exams do not stay unbuilt.
	 */
	private boolean startCreateNextPanel (){
		
		boolean result = false;

		synchronized (syncObject) {
			if ((!itsPendingExams.isEmpty() || !itsRelevantExams.isEmpty() || !itsUnreadExams.isEmpty()) && createNextPanelDone )
			{
				result = true;
			}
		}
		
		return result;
	}
	

	
	
	/**
	 * Called from the prior-added listener. All work is posted to the event thread with
	 * invokeLater, where exams are regrouped, header counts refreshed, the panel chain restarted
	 * when needed and the search status shown in the header label.
	 */
	private void rebuildExams(String itsExtendedSearchStatus) 
	{
		itsLogger.info("rebuildExams, update search result: " + itsExtendedSearchStatus);
		
		// The label is captured when the notification arrives, while the null test inside reads
		// the field, which dispose sets to null.
		final JLabel priorStatusLable =  itsPartialPriorsLabel;
		
		Runnable updatePriors = new Runnable() { 
			public void run() { 
				try {
					itsLogger.info("Calling buildExams in thread rebuildExams.");
					buildExams();
					
	        		updateHeaderCountDisplay();
	        		
					if(startCreateNextPanel()){
						createNextExamPanel();

					}
					
					if (itsPartialPriorsLabel != null) {
						priorStatusLable.setText(itsExtendedSearchStatus);
						itsLogger.info("updatePriors:run:setExtendedSearchStatus=" + itsExtendedSearchStatus);
					}
				}catch (Exception e) {
					itsLogger.error("errors while update GroupedExamPanel in updatepriors.", e);
				}
				
				GroupedExamsPanel.this.revalidate();	
			} 
		};
		SwingUtilities.invokeLater(updatePriors);
	}
	
	/**
	 * Writes the current counts into the three class titles, their tooltips and the All header,
	 * e.g. unread 1, relevant 2 and remaining 0 give All (3). The All header is skipped once
	 * dispose has set it to null.
	 */
	private void updateHeaderCountDisplay() {
		itsUnreadPriorHeaderText.setText(getPriorNumberText(UNREAD_PRIOR_EXAMS_TITLE, itsUnreadExamsCount));
		itsUnreadPriorHeaderText.setToolTipText(getPriorNumberText(UNREAD_PRIOR_EXAMS_TITLE, itsUnreadExamsCount));
		
		itsRelevantPriorHeaderText.setText(getPriorNumberText(RELEVANT_PRIOR_EXAMS_TITLE, itsRelevantExamsCount));

		itsRelevantPriorHeaderText.setToolTipText(getPriorNumberText(RELEVANT_PRIOR_EXAMS_TITLE, itsRelevantExamsCount));
		
		itsPendingPriorsHeaderText.setText(getPriorNumberText(REMAINING_PRIOR_EXAMS_TITLE, itsPendingExamsCount));
		itsPendingPriorsHeaderText.setToolTipText(getPriorNumberText(REMAINING_PRIOR_EXAMS_TITLE, itsPendingExamsCount));

		
		itsUnreadPriorHeaderText.setText(getPriorNumberText(UNREAD_PRIOR_EXAMS_TITLE, itsUnreadExamsCount));
		itsUnreadPriorHeaderText.setToolTipText(getPriorNumberText(UNREAD_PRIOR_EXAMS_TITLE, itsUnreadExamsCount));
		
		if (itsCompHeader != null) {
			itsCompHeader.updateTitlePriorsCount(getPriorNumberText(ALL_EXAMS_TITLE, itsUnreadExamsCount + itsRelevantExamsCount + itsPendingExamsCount));
		}
	}
	
	
	/**
	 * Regroups prior studies under syncObject. Studies sharing the primary exam's accession
	 * number, and those the study manager lists as other primaries, are merged into the primary
	 * exam, and rows whose studies vanished are removed. The remaining studies are grouped by
	 * accession number into exams, reusing exams already known by UID; only newly created exams
	 * are queued for panel creation and counted.
	 */
	private void buildExams() 
	{
		synchronized (syncObject) {
			boolean newExamFound = false;
			
			StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
			PDExam aPrimaryExam = itsPatient.getPrimaryExam();
	
			//Get updated studies
			String[] aStudyInstanceUidArray = aStudyManager.getAllUnreadPriors();
			// Synopses are looked up per UID; getStudiesBelongToSameExam skips null entries.
			List<StudySynopsis>  anUnreadStudyList = new ArrayList<StudySynopsis>(aStudyInstanceUidArray.length);
			for (String aStudyInstanceUid : aStudyInstanceUidArray)
			{
				anUnreadStudyList.add(aStudyManager.getStudySynopsis(aStudyInstanceUid));
			}
			
			aStudyInstanceUidArray = aStudyManager.getOtherRelevantPriors();
			List<StudySynopsis>  aRelevantStudyList = new ArrayList<StudySynopsis>(aStudyInstanceUidArray.length);
			for (String aStudyInstanceUid : aStudyInstanceUidArray)
			{
				aRelevantStudyList.add(aStudyManager.getStudySynopsis(aStudyInstanceUid));
			}
			 
			aStudyInstanceUidArray = aStudyManager.getOtherNonRelevantPriors();
			List<StudySynopsis>  aPendingStudyList = new ArrayList<StudySynopsis>(aStudyInstanceUidArray.length);
			for (String aStudyInstanceUid : aStudyInstanceUidArray)
			{
				aPendingStudyList.add(aStudyManager.getStudySynopsis(aStudyInstanceUid));
			}
			
			// Blank-accession studies are skipped here, so a primary exam with a blank accession
			// number absorbs no priors by this match.
			List<StudySynopsis> aSameExamUnreadStudyList = getStudiesBelongToSameExam (aPrimaryExam.getAccessionNumber(), anUnreadStudyList, true);
			List<StudySynopsis> aSameExamRelevantStudyList = getStudiesBelongToSameExam (aPrimaryExam.getAccessionNumber(), aRelevantStudyList, true);
			List<StudySynopsis> aSameExamPendingStudyList = getStudiesBelongToSameExam (aPrimaryExam.getAccessionNumber(), aPendingStudyList, true);
			
			//Priors that the StudyManager treats as other primary studies go into the primary exam.
			aStudyInstanceUidArray = aStudyManager.getPriorsAsOtherPrimaryStudies();
			// Other primary studies are removed from the class lists so they appear only in the
			// primary exam; removeAll matches them by StudySynopsis equality.
			List<StudySynopsis> otherPrimaryStudiesList = new ArrayList<StudySynopsis>(aStudyInstanceUidArray.length);
			for (String aStudyInstanceUid: aStudyInstanceUidArray)
			{
				otherPrimaryStudiesList.add(aStudyManager.getStudySynopsis(aStudyInstanceUid));
			}
			
			//Remove all the other primaries.
			anUnreadStudyList.removeAll(otherPrimaryStudiesList);
			aSameExamUnreadStudyList.removeAll(otherPrimaryStudiesList);
			aRelevantStudyList.removeAll(otherPrimaryStudiesList);
			aSameExamUnreadStudyList.removeAll(otherPrimaryStudiesList);
			aPendingStudyList.removeAll(otherPrimaryStudiesList);
			aSameExamUnreadStudyList.removeAll(otherPrimaryStudiesList);
			addStudyToExam(itsPatient.getPrimaryExam(), otherPrimaryStudiesList, null);
			
			//Add studies from exam corresponding to primary exam from same accession number & not in other primaries list!
			addStudyToExam(itsPatient.getPrimaryExam(), aSameExamUnreadStudyList, anUnreadStudyList);
			addStudyToExam(itsPatient.getPrimaryExam(), aSameExamRelevantStudyList, aRelevantStudyList);
			addStudyToExam(itsPatient.getPrimaryExam(), aSameExamPendingStudyList, aPendingStudyList);

			// Counts restart from the rows that survive removal; each new exam queued below adds
			// one.
			removePriorsPanel(unreadPriors, anUnreadStudyList, itsUnreadPanes, itsUnreadPanel);
			itsUnreadExamsCount = itsUnreadPanes.size();			
			
			removePriorsPanel(relevantPriors, aRelevantStudyList, itsRelevantPanes, itsRelevantPanel);
			itsRelevantExamsCount = itsRelevantPanes.size();	
			
			removePriorsPanel(pendingPriors, aPendingStudyList, itsPendingPanes, itsPendingPanel);
			itsPendingExamsCount = itsPendingPanes.size();	

			// The remembered UID sets are replaced with this build's lists before the grouping
			// loops consume those lists.
			unreadPriors.clear();
			relevantPriors.clear();
			pendingPriors.clear();

			//Remember the current priors by study instance UID.
			anUnreadStudyList.forEach(study -> unreadPriors.add(study.getStudyInstanceUid()));
			aRelevantStudyList.forEach(study -> relevantPriors.add(study.getStudyInstanceUid()));
			aPendingStudyList.forEach(study -> pendingPriors.add(study.getStudyInstanceUid()));
			
			// Each pass takes the first remaining unread study. With an accession number, matching
			// studies from all three lists join one exam, so an exam is classed unread if any of
			// its studies is unread.
			while(anUnreadStudyList.size() > 0){
				newExamFound = false;
				StudySynopsis aStudy = anUnreadStudyList.get(0);
				
				PDExam anExam = null;
				
				String anAccessionNumber = aStudy.getAccessionNumber();
				if(anAccessionNumber != null && anAccessionNumber.length() != 0){				
					aSameExamUnreadStudyList = getStudiesBelongToSameExam (anAccessionNumber, anUnreadStudyList, false);
					aSameExamRelevantStudyList = getStudiesBelongToSameExam (anAccessionNumber, aRelevantStudyList, false);
					aSameExamPendingStudyList = getStudiesBelongToSameExam (anAccessionNumber, aPendingStudyList, false);
					// An exam already registered in PDExams for any matching UID is reused,
					// searching unread matches first, then relevant, then remaining.
					anExam = getExistingPDExam(aSameExamUnreadStudyList);
					if (anExam == null) {
						anExam = getExistingPDExam(aSameExamRelevantStudyList);
					}
					if (anExam == null) {
						anExam = getExistingPDExam(aSameExamPendingStudyList);
					}
					
					if (anExam == null)
					{
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					
					// The exam status comes from the study that started the group.
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(aStudy.getStudyInstanceUid()));
					
					addStudyToExam(anExam, aSameExamUnreadStudyList, anUnreadStudyList);
					addStudyToExam(anExam, aSameExamRelevantStudyList, aRelevantStudyList);
					addStudyToExam(anExam, aSameExamPendingStudyList, aPendingStudyList);
				}else{
					// Without an accession number, each study is its own exam keyed by its UID,
					// and the exam's study list is replaced with just this study.
					anExam = PDExams.get(aStudy.getStudyInstanceUid());
					if (anExam == null){
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(aStudy.getStudyInstanceUid()));
					
					anExam.setStudies(new ArrayList<StudySynopsis>(1));
					anExam.addOrReplaceStudy(aStudy);
					
					//Remove study from all exams.
					anUnreadStudyList.remove(aStudy);
					aRelevantStudyList.remove(aStudy);
					aPendingStudyList.remove(aStudy);				
					PDExams.put(aStudy.getStudyInstanceUid(), anExam);
					
				}
				
				
				// Only newly created exams are queued and counted; reused exams are only updated
				// in place.
				if(newExamFound){
					itsUnreadExams.add(anExam);
					itsUnreadExamsCount++;
				}
			}
			
			
			// Relevant studies left after the unread pass are grouped the same way, pulling in
			// matching remaining studies but never unread ones, which the unread pass already
			// consumed.
			while(aRelevantStudyList.size() > 0){
				newExamFound = false;
				StudySynopsis aStudy = aRelevantStudyList.get(0);
				
				PDExam anExam = null;
				
				String anAccessionNumber = aStudy.getAccessionNumber();
				if(anAccessionNumber != null && anAccessionNumber.length() != 0){
					
					aSameExamRelevantStudyList = getStudiesBelongToSameExam (anAccessionNumber, aRelevantStudyList, false);
					aSameExamPendingStudyList = getStudiesBelongToSameExam (anAccessionNumber, aPendingStudyList, false);
					anExam = getExistingPDExam(aSameExamRelevantStudyList);
					if (anExam == null) {
						anExam = getExistingPDExam(aSameExamPendingStudyList);
					}
					
					if (anExam == null)
					{
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(aStudy.getStudyInstanceUid()));					
					addStudyToExam(anExam, aSameExamRelevantStudyList, aRelevantStudyList);
					addStudyToExam(anExam, aSameExamPendingStudyList, aPendingStudyList);
				}else{
					anExam = PDExams.get(aStudy.getStudyInstanceUid());
					if (anExam == null){
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(aStudy.getStudyInstanceUid()));
					
					anExam.setStudies(new ArrayList<StudySynopsis>(1));
					anExam.addOrReplaceStudy(aStudy);
					
					//Remove study from all exams.
					aRelevantStudyList.remove(aStudy);
					aPendingStudyList.remove(aStudy);				
					
					PDExams.put(aStudy.getStudyInstanceUid(), anExam);
				}
				
				if(newExamFound){
					itsRelevantExams.add(anExam);
					itsRelevantExamsCount++;				
				}
			}
			
			
			// Remaining studies are grouped last, matching only among themselves.
			while(aPendingStudyList.size() > 0){
				newExamFound = false;
				StudySynopsis aStudy = aPendingStudyList.get(0);
				
				PDExam anExam = null;
				
				String anAccessionNumber = aStudy.getAccessionNumber();
				if(anAccessionNumber != null && anAccessionNumber.length() != 0){
					
					aSameExamPendingStudyList = getStudiesBelongToSameExam (anAccessionNumber, aPendingStudyList, false);
					anExam = getExistingPDExam(aSameExamPendingStudyList);
					
					if (anExam == null)
					{
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					
					anExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(aStudy.getStudyInstanceUid()));					
					addStudyToExam(anExam, aSameExamPendingStudyList, aPendingStudyList);
				}else{
					anExam = PDExams.get(aStudy.getStudyInstanceUid());
					if (anExam == null){
						anExam = new PDExam(itsPatient);
						newExamFound = true;
					}
					anExam.setStudies(new ArrayList<StudySynopsis>(1));
					anExam.addOrReplaceStudy(aStudy);
					aPendingStudyList.remove(aStudy);
					
					PDExams.put(aStudy.getStudyInstanceUid(), anExam);
				}
				
				if(newExamFound){
					itsPendingExams.add(anExam);
					itsPendingExamsCount++;			
				}
			}
		}
	}

	
	/**
	 * Removes rows for studies that have left a class. exitingPriors is first reduced to the UIDs
	 * absent from currentPriors. Then the first row containing each such UID is dropped from the
	 * class list and the visible list, its UIDs are removed from PDExams, and the row is disposed.
	 * E.g. previous {A,B,C} and current {A,C} removes the row holding B; the passed set is
	 * modified in place.
	 */
	private void removePriorsPanel(Set<String> exitingPriors, List<StudySynopsis>currentPriors, List<ExamPanel> panelList, ExamListPanel examListPanel){
		
		exitingPriors.removeIf(suid1 -> {
			for (StudySynopsis s : currentPriors) {
				if (s.getStudyInstanceUid().equals(suid1)) {
					return true;
				}
			}
			
			return false;
		});
		
		for (String suid: exitingPriors) {
			ExamPanel toRemove = null;
			
			for (ExamPanel p: panelList) {
				if (p.containsStudy(suid)) {
					toRemove = p;
					break;
				}
			}
			if (toRemove != null) {
				
				if (panelList.remove(toRemove)) {
					examListPanel.removeExamPanel(toRemove);
					
					

					// Clearing every UID of the removed row lets a later rebuild create a fresh
					// exam for those studies.
					for (String studyUid: toRemove.getStudyInstanceUids()) {
						PDExams.remove(studyUid);
					}
					
					toRemove.dispose();
					
				}
			}
		}
	}

	/**
	 * Returns the exam mapped to the first study, in list order, that has one, or null when none
	 * does or the list is empty.
	 */
	private PDExam getExistingPDExam(List<StudySynopsis> studylist){
		PDExam result = null;
		for( StudySynopsis synopsis: studylist){
			if(PDExams.containsKey(synopsis.getStudyInstanceUid())){
				result = PDExams.get(synopsis.getStudyInstanceUid());
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Adds or replaces each study in the exam, maps its UID to the exam and, when a base list is
	 * given, removes the study from that list. An empty list changes nothing, and a null study
	 * list on the exam is first replaced with an empty one.
	 */
	private void addStudyToExam(PDExam theExam, List<StudySynopsis> theStudiesToAddList, List<StudySynopsis> theBaseStudyList)
	{
		if (theStudiesToAddList.size() > 0)
		{
			if (theExam.getStudies() == null)
				theExam.setStudies(new ArrayList<StudySynopsis>(0));
			
			for (int aStudyListIndex = 0; aStudyListIndex < theStudiesToAddList.size(); aStudyListIndex++)
			{
				StudySynopsis synopsis = theStudiesToAddList.get(aStudyListIndex);
				theExam.addOrReplaceStudy(synopsis);
				PDExams.put(synopsis.getStudyInstanceUid(), theExam);
				
				if (theBaseStudyList != null)
					theBaseStudyList.remove(theStudiesToAddList.get(aStudyListIndex));
			}
		}
	}
	
	/**
	 * Returns, in list order, the non-null studies whose accession number equals the given one
	 * exactly; with the skip flag set, blank ones are never matched. E.g. accessions ["A1", null,
	 * "A1", "B2"] with "A1" give the first and third studies.
	 */
	private List<StudySynopsis> getStudiesBelongToSameExam (String theAccessionNumber, List<StudySynopsis> theStudyList, boolean theSkipOverNullAccessions)
	{
		List<StudySynopsis> aStudyList = new ArrayList<StudySynopsis>();
		
		for (StudySynopsis aStudy: theStudyList)
		{
			if (aStudy == null) {
				continue;
			}
			String anAccessionNumber = aStudy.getAccessionNumber();
			
			//Skip across studies that have a blank number.
			if (theSkipOverNullAccessions && ((anAccessionNumber == null) || (anAccessionNumber.length() == 0)))
			{
				continue;
			}
			
			if ((anAccessionNumber != null) && anAccessionNumber.equals(theAccessionNumber))
			{
				aStudyList.add(aStudy);
			}
		}
		
		return aStudyList;
	}
	
	/**
	 * Builds a collapsible pane. The primary title is shown as is; any other title gets its count
	 * appended, e.g. ("Foreign Exams", 2) gives "Foreign Exams (2)".
	 */
	private ExpandPanel getExpandPanel(String theExamType, int theCount, ExamClass theExamClass)
	{		
		String aTitle = theExamType;
		Color aDarkColor1 = PDPreferences.OTHER_EXAM_COLOR1;
		Color aDarkColor2 = PDPreferences.OTHER_EXAM_COLOR2;
		Color aDarkColor3 = PDPreferences.OTHER_EXAM_COLOR3;
		Color aTitleForeColor = new Color(34,34,34);
		Color aTitleBGColor = new Color(224,224,224);
		
		if (PRIMARY_EXAM_TITLE.compareTo(theExamType) == 0)
		{
			aTitleForeColor = new Color(34,34,34);
			aTitleBGColor = new Color(224,224,224);
		}
		else
		{
			aTitle = theExamType + " (" + theCount + ")";
		}
		

		ExpandPanel anExpandPanel = new ExpandPanel (aTitle, true, true, aTitleForeColor, aTitleBGColor, aDarkColor1, aDarkColor2, aDarkColor3, (float)0.10, (float)0.30, aDarkColor1, 8, 8);
		anExpandPanel.getTitlePane().setPreferredSize(new Dimension(100, 29));
		anExpandPanel.getContentPane().setLayout(new VerticalLayoutManager(0,0));
		anExpandPanel.getContentPane().setBackground(new Color(3,3,3));
		anExpandPanel.setBackground(Color.black);

		return anExpandPanel;
	}
	
	public PatientExamsContainer getParentExamContainer()
	{
		return itsParentExamContainer;
	}	
	
	/**
	 * Adds one foreign study as its own exam row. The first call creates the foreign pane and adds
	 * it to this panel; later calls only raise the count in its title. The primary exam's date is
	 * passed to the row, and the pane is validated and repainted because it may already be
	 * showing.
	 */
	public void addForeignExam(StudySummary theStudy)
	{
		if (theStudy == null) {
			return;
		}

		ExamClass anExamClass = AbstractExamPanel.ExamClass.FOREIGN;

		if (theStudy != null)
		{
			if (itsForeignExamPane == null) {
				itsForeignExamPane =  getExpandPanel(FOREIGN_EXAMS, ++itsForeignExamCount, anExamClass);
				add(itsForeignExamPane);
			} else {
				itsForeignExamPane.setTitle(FOREIGN_EXAMS + " (" + (++itsForeignExamCount) + ")");
			}
			itsForeignExamPane.getTitlePane().setToolTipText(itsForeignExamPane.getTitle());
			List<StudySynopsis> aForeignStudies = new ArrayList<StudySynopsis>(1);			
			aForeignStudies.add(WebServiceClientUtils.getStudySynopsis(theStudy));			
			PDExam aPriorExam = new PDExam(itsPatient);
			aPriorExam.setStudies(aForeignStudies);
			aPriorExam.setStatus(itsStudyWindowManager.getStudyManager().getStudyStatusString(theStudy.getStudyInstanceUid()));
			
			ExamPanel panel = new ExamPanel(aPriorExam, anExamClass, itsPatient.getPrimaryExam().getExamDate(), itsParentExamContainer, itsStudyWindowManager, false, false, true, -1,this);
			itsForeignExamPane.getContentPane().add(panel);
			
			itsForeignExamPane.validate();
			
			itsForeignExamPane.repaint();
			
		}
	}

	/**
	 * Disposes each ExamPanel directly inside the pane's content; other components are left alone
	 * and nothing is removed.
	 */
	private static void disposeExamPaneContent(ExpandPanel theExamPane)
	{
		if (theExamPane == null) {
			return;
		}
		JPanel aContentPane = theExamPane.getContentPane();
		
		if (aContentPane == null) {
			return;
		}
		Component[] allComponents = aContentPane.getComponents();
		int anIndex = 0;
		
		for (anIndex = 0; anIndex < allComponents.length; anIndex++)
		{
			if ((allComponents[anIndex] instanceof ExamPanel))
			{
				((ExamPanel)allComponents[anIndex]).dispose();
			}
		}
	}
	
	/**
	 * Tears down the panel. A pending view choice is saved first; then rows and lists are
	 * disposed, both listeners are removed, the open-study basic query is stopped and the header
	 * labels are set to null. It is synchronized on this panel, while the exam queues use
	 * syncObject.
	 */
	protected synchronized void dispose()
	{
		if (prefsChanged)
		{
			if (itsChangedViewType !=null) {
				PreferenceManager.getInstance().setPreference("patientRecordViewType", itsChangedViewType);
			}
			prefsChanged = false;
			itsChangedViewType = null;
		}

		disposeExamPaneContent(itsPrimaryExamPane);

		if (itsUnreadPanel!=null) {
			itsUnreadPanel.dispose();
		}
		if (itsPendingPanel!=null) {
			itsPendingPanel.dispose();
		}
		if (itsRelevantPanel!=null) {
			itsRelevantPanel.dispose();
		}
		if (itsComprehensivePanel!=null) {
			itsComprehensivePanel.dispose();
		}
		
		disposeExamPaneContent(itsForeignExamPane);
		AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
		// With the queues emptied, the next timer tick finds nothing and ends the panel chain.
		itsUnreadExams.clear();
		itsRelevantExams.clear();

		itsPendingExams.clear();

		itsStudyWindowManager.getStudyManager().removePriorsAddedListener(priorAddedListener);
		itsStudyWindowManager.getStudyManager().getWorkflowManager().stopOpenStudyBasicQuery();
		
		itsPartialPriorsLabel = null;
		itsUnreadPriorHeaderText =null;
		itsRelevantPriorHeaderText = null;
		itsPendingPriorsHeaderText = null;
		itsCompHeader=null;
		removeAll();
	}
	
	/**
	 * Builds the Exams header: the title, the prior search status label, and the View menu that
	 * switches between Comprehensive and Relevant and persists the choice. It sets viewButtonMenu,
	 * which must exist before switchExamView or createNextExamPanel run.
	 */
	public JPanel getExamsHeaderPanel()
	{
		//Restore the system look and feel before building the header.
		LookAndFeelManager.resetSystemLookAndFeel();
		
		Color aDarkColor1 = PDPreferences.OTHER_EXAM_COLOR1;
		Color aDarkColor2 = PDPreferences.OTHER_EXAM_COLOR2;
		Color aTitleForeColor = new Color(34,34,34);
		Color aTitleBGColor = new Color(224,224,224);
		
		JPanel aPanel = new GradientPanel(aDarkColor1, aDarkColor1, aDarkColor2, (float)0.10, (float)0.30, aDarkColor1, 8, 8);
		aPanel.setOpaque(false);
		
		GridBagLayout aLayout = new GridBagLayout();
		aLayout.rowWeights = new double[] { 0.1 };
		aLayout.rowHeights = new int[] { 18 };
		aLayout.columnWeights = new double[] { 0.0, 0.1, 0.0, 0.0 };
		aLayout.columnWidths = new int[] { 7, 7, 9, 140 };
		aPanel.setLayout(aLayout);
		
		JLabel itsTitleText = WidgetFactory.getInstance().getShadedLabel("Exams", aTitleForeColor, aTitleBGColor);
		
		aPanel.add(itsTitleText,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
						0, 12, 0, 0), 0, 0));
		
		StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
		
		// A null status is shown as an empty label, which rebuildExams later fills in.
		String aPriorSearchStatus = aStudyManager.getWorkflowManager().getPriorSearchStatus();
		
		if(aPriorSearchStatus == null){
			aPriorSearchStatus = "";
		}
		
		itsPartialPriorsLabel = WidgetFactory.getInstance().getShadedLabel(aPriorSearchStatus, new Color(0x80,0x80, 0), Color.WHITE);
		
		aPanel.add(itsPartialPriorsLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(
						0, 12, 0, 12), 0, 0));
		
		JLabel viewLabel = WidgetFactory.getInstance().getShadedLabel("View", aTitleForeColor, aTitleBGColor);
		viewLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
		
		aPanel.add(viewLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						0, 5, 0, 5), 0, 0));
		
		viewButtonMenu = new ButtonMenu("", null, new ArrowIcon(ArrowIcon.Orientation.DOWN, 10));
		viewButtonMenu.setFocusable(false);
		viewButtonMenu.setIconTextGap(15);
		viewButtonMenu.setContentAreaFilled(false);
		viewButtonMenu.setHorizontalTextPosition(SwingConstants.LEFT);
		viewButtonMenu.setForeground(Color.black);
		viewButtonMenu.setFocusPainted(false);
		viewButtonMenu.setRolloverEnabled(false);
		viewButtonMenu.setName("ExamPanel.ActionButton");
		viewButtonMenu.setBackground(new Color(180,180,180));
		viewButtonMenu.setOpaque(true);
		viewButtonMenu.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
		viewButtonMenu.setAlignmentY(0.5f);
		
		JMenuItem menuItem = WidgetFactory.getInstance().getJMenuItem(VIEW_COMPREHENSIVE);
		
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent theEvent)
			{
				// persist is true for choices the user makes.
				switchExamView(false, true);
			}
		});
		viewButtonMenu.addMenuItem(menuItem);
		
		menuItem = WidgetFactory.getInstance().getJMenuItem(VIEW_RELEVANT);
		
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent theEvent)
			{
				switchExamView(true, true);
			}
		});
		viewButtonMenu.addMenuItem(menuItem);
		
		aPanel.add(viewButtonMenu,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(
						5, 5, 5, 5), 0, 0));
		return aPanel;
	}

	/**
	 * Moves the existing panels into the lists of the requested view and does nothing if that view
	 * is already shown. The Relevant branch sorts each non-empty class list by the chronological
	 * preference, hides empty ones, clears all filters, collapses all lists and records the choice
	 * for dispose. The Comprehensive branch hides the class lists, collapses them, merges every
	 * panel into the All list with its header's sort, and stores the preference at once.
	 */
	private void switchExamView(boolean toRelevant, boolean persist) {
		if (toRelevant) {
			if (VIEW_RELEVANT_CAPTION.equals(viewButtonMenu.getText())) {
				return;
			}
			viewButtonMenu.setText(VIEW_RELEVANT_CAPTION);
			itsComprehensivePanel.hideExams();
			
			int sortColumn = -1;
			boolean sortAsc = true;
			
			PreferenceManager aPrefManager = PreferenceManager.getInstance();
			
			if(aPrefManager.getPreferenceAsBoolean("orderPriorsChronologically", false)) {
				sortColumn = 0; 
				sortAsc = false;
			}
			
			// Visibility follows the counter, which includes queued exams, so a list can appear
			// before its first row is built.
			if (itsUnreadExamsCount > 0)
			{
				itsUnreadPanel.addExamPanels(itsUnreadPanes);
				itsUnreadPanel.sort(sortColumn, sortAsc);
				itsUnreadPanel.setVisible(true);
			}
			else
				itsUnreadPanel.setVisible(false);
			
			if (itsRelevantExamsCount > 0)
			{
				itsRelevantPanel.addExamPanels(itsRelevantPanes);
				itsRelevantPanel.sort(sortColumn, sortAsc);

				itsRelevantPanel.setVisible(true);
			}
			else
				itsRelevantPanel.setVisible(false);

			if (itsPendingExamsCount > 0)
			{
				itsPendingPanel.addExamPanels(itsPendingPanes);
				itsPendingPanel.sort(sortColumn, sortAsc);
				itsPendingPanel.setVisible(true);
			}
			else
				itsPendingPanel.setVisible(false);
			
			for (FilterControl filter : itsFilterControls) {
			    filter.reset();
			}
			for (ExpandAndCollapseButton btn : itsExpandButtons) {
			    btn.reset();
			}
			
			if (persist) {
				itsChangedViewType = VIEW_RELEVANT;
				prefsChanged = true;
			}
		} else {
			if (VIEW_COMPREHENSIVE.equals(viewButtonMenu.getText())) {
				return;
			}
			viewButtonMenu.setText(VIEW_COMPREHENSIVE);
			itsUnreadPanel.hideExams();
			itsRelevantPanel.hideExams();
			itsPendingPanel.hideExams();
			for (ExpandAndCollapseButton btn : itsExpandButtons) {
			    btn.reset();
			}

			itsComprehensivePanel.addExamPanels(itsUnreadPanes);
			itsComprehensivePanel.addExamPanels(itsRelevantPanes);

			itsComprehensivePanel.addExamPanels(itsPendingPanes);
			itsComprehensivePanel.getHeader().applySort();
			
			itsComprehensivePanel.setVisible(true);
			if (persist) {
				PreferenceManager.getInstance().setPreference("patientRecordViewType", VIEW_COMPREHENSIVE);
				prefsChanged = true;
			}
		}

		validate();	
	}
	
	/**
	 * Builds a list header and returns its title label through titleLabel[0] when theTitle is
	 * non-null. Every class except the patient synopsis also gets a sort menu, an expand/collapse
	 * button and a filter menu with a text field, all registered for resets; the patient synopsis
	 * header gets only the title.
	 */
	public JPanel getFilterPanel(String theTitle, ExamClass theExamClass, JLabel[] titleLabel)
	{
		//Restore the system look and feel before building the header.
		LookAndFeelManager.resetSystemLookAndFeel();
		
		Color aDarkColor1 = PDPreferences.OTHER_EXAM_COLOR1;
		Color aDarkColor2 = PDPreferences.OTHER_EXAM_COLOR2;
		Color aTitleForeColor = new Color(34,34,34);
		Color aTitleBGColor = new Color(224,224,224);
		
		// The expand button's starting state comes from ExamPanel's default for the class.
		boolean aDefaultExpandedForExamClass = ExamPanel.getDefaultExpandedForExamClass(theExamClass);
		
		JPanel aPanel = new GradientPanel(aDarkColor1, aDarkColor1, aDarkColor2, (float)0.10, (float)0.30, aDarkColor1, 8, 8);
		aPanel.setOpaque(false);
		
		GridBagLayout aLayout = new GridBagLayout();
		aLayout.rowWeights = new double[] { 0.1 };
		aLayout.rowHeights = new int[] { 7 };
		aLayout.columnWeights = new double[] { 0.0, 0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		aLayout.columnWidths = new int[] { 7, 7, 7, 20, 11, 20, 11, 20, 7, 100 };
		aPanel.setLayout(aLayout);
		
		if (theTitle != null) {
			JLabel itsTitleText = WidgetFactory.getInstance().getShadedLabel(theTitle, aTitleForeColor, aTitleBGColor);
			itsTitleText.setToolTipText(theTitle);
			aPanel.add(itsTitleText,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(
							0, 0, 0, 0), 0, 0));
			
			titleLabel[0] = itsTitleText;
		}
		
		if (theExamClass != AbstractExamPanel.ExamClass.PATIENTSYNOPSIS) {
			JLabel itsSortLabel = new JLabel();
			
			aPanel.add(itsSortLabel,
					new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
							0, 5, 0, 5), 0, 0));
			
			itsSortLabel.setText("Sort");
			itsSortLabel.setForeground(Color.black);
			itsSortLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
			
			ButtonMenu aSortButtonMenu = getSortButtonMenu(theExamClass);
			
			aPanel.add(aSortButtonMenu,
					new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
							5, 5, 5, 5), 0, 0));
			
			aPanel.add(getSeparartor(),
					new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
							5, 5, 5, 5), 0, 0));
			ExpandAndCollapseButton btn = new ExpandAndCollapseButton(theExamClass, aDefaultExpandedForExamClass);
			itsExpandButtons.add(btn);
			aPanel.add(btn,
					new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
							0, 0, 0, 0), 0, 0));
			
			aPanel.add(getSeparartor(),
					new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
							5, 5, 5, 5), 0, 0));
			
			JLabel itsFilterExamsLabel = new JLabel();
			
			aPanel.add(itsFilterExamsLabel,
					new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
							0, 5, 0, 5), 0, 0));
			
			itsFilterExamsLabel.setText("Filter Exams by ");
			itsFilterExamsLabel.setForeground(Color.black);
			itsFilterExamsLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
			
			FilterControl filter = new FilterControl(aPanel, theExamClass);
			aPanel.add(filter.filterMenu,
					new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
							5, 5, 5, 5), 0, 0));
			
			aPanel.add(filter.filterText,
					new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
							5, 5, 5, 5), 0, 0));
			itsFilterControls.add(filter);
		}
		
		return aPanel;
	}
	
	private Component getSeparartor()
	{
		JSeparator aSeparator = WidgetFactory.getInstance().getJSeparator(JSeparator.VERTICAL);
		aSeparator.setPreferredSize(new Dimension(1, 25));
		aSeparator.setAlignmentY(0.5f);
		aSeparator.setForeground(Color.WHITE);
		aSeparator.setOpaque(false);
		
		return aSeparator;
	}
	
	/**
	 * Builds the sort menu, captioned to match the chronological preference. Each item's listener
	 * keeps its own direction, so reselecting the item shown on the button reverses the order.
	 */
	private ButtonMenu getSortButtonMenu(final ExamClass theExamClass)
	{
		String defSortMethod = RELEVANCE_MENU_ITEM;
		PreferenceManager aPrefManager = PreferenceManager.getInstance();
		
		if(aPrefManager.getPreferenceAsBoolean("orderPriorsChronologically", false)) {
			defSortMethod = CHRONOLOGICAL_MENU_ITEM;
		}
		
		final ButtonMenu aSortButtonMenu = new ButtonMenu(defSortMethod, null, new ArrowIcon(ArrowIcon.Orientation.DOWN, 10));
		aSortButtonMenu.setFocusable(false);
		aSortButtonMenu.setIconTextGap(15);
		aSortButtonMenu.setContentAreaFilled(false);
		aSortButtonMenu.setHorizontalTextPosition(SwingConstants.LEFT);
		aSortButtonMenu.setForeground(Color.black);
		aSortButtonMenu.setFocusPainted(false);
		aSortButtonMenu.setRolloverEnabled(false);
		aSortButtonMenu.setName("ExamPanel.ActionButton");
		aSortButtonMenu.setPreferredSize(new Dimension(100, 100));
		aSortButtonMenu.setBackground(new Color(180,180,180));
		aSortButtonMenu.setOpaque(true);
		aSortButtonMenu.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
		aSortButtonMenu.setAlignmentY(0.5f);
		
		JMenuItem aChoronologicalMenuItem = WidgetFactory.getInstance().getJMenuItem(CHRONOLOGICAL_MENU_ITEM);
		aChoronologicalMenuItem.addActionListener(new SortActionListener(CHRONOLOGICAL_MENU_ITEM, theExamClass, aSortButtonMenu, 0, false));
		aSortButtonMenu.addMenuItem(aChoronologicalMenuItem);
		
		JMenuItem aRelevenceMenuItem = WidgetFactory.getInstance().getJMenuItem(RELEVANCE_MENU_ITEM);
		aRelevenceMenuItem.addActionListener(new SortActionListener(RELEVANCE_MENU_ITEM, theExamClass, aSortButtonMenu, -1, true));
		aSortButtonMenu.addMenuItem(aRelevenceMenuItem);
		
		return aSortButtonMenu;
	}
	
	/**
	 * Handles one sort item. Choosing the item already captioned on the button flips its
	 * direction; choosing the other item sorts in that item's default direction and takes over the
	 * caption. E.g. picking Relevance and then Chronological sorts descending, and picking
	 * Chronological again sorts ascending.
	 */
	private class SortActionListener implements ActionListener
	{
			private boolean defaultAscending;
			private boolean currentlyAscending;
			private final String menuText;
			private final int columnIndex;
			private final ExamClass examClass;
			private final ButtonMenu sortButtonMenu;
		 	
		 	public SortActionListener(String theMenuText, ExamClass theExamClass, ButtonMenu theSortButtonMenu, int theColumnIndex, boolean theDefaultAscending)
		 	{
		 		menuText = theMenuText;
		 		examClass = theExamClass;
		 		sortButtonMenu = theSortButtonMenu;
		 		columnIndex = theColumnIndex;
		 		defaultAscending = theDefaultAscending;
		 		currentlyAscending = theDefaultAscending;
		 	}
		 	
			public void actionPerformed(ActionEvent e)
			{
				// Sorting applies only to class lists; a null result or the foreign pane is
				// ignored.
				ExpandPanel expandPanel = getExpandPanel(examClass);
				
				if (expandPanel instanceof ExamListPanel)
				{
					if (sortButtonMenu.getText().equals(menuText))
					{
						currentlyAscending = !currentlyAscending;
						((ExamListPanel)expandPanel).sort(columnIndex, currentlyAscending);
					}
					else
					{
						currentlyAscending = defaultAscending;
						((ExamListPanel)expandPanel).sort(columnIndex, currentlyAscending);
						sortButtonMenu.setText(menuText);
					}
				}
			}
	}
	
	/**
	 * Filter for one class list: a menu chooses between number of exams and study description, and
	 * each key release except Enter filters the list by the field's text. Each property keeps its
	 * own last value, which is restored when the user switches back.
	 */
	public class FilterControl extends KeyAdapter
	{
		public final RoundedTextField filterText;
		public final ButtonMenu filterMenu;
		private String descriptionFilterValue = "";
		private String countFilterValue = "";
		/**
		 * Starts on number of studies, matching the menu's initial caption.
		 */
		private FilterProperty filterProperty = FilterProperty.NUM_STUDIES;
		private final ExamClass examClass;
		
		public FilterControl(JPanel parent, ExamClass examClass)
		{
			this.examClass = examClass;
			
			filterMenu = new ButtonMenu(NUMBER_STUDIES_MENU_ITEM, null, new ArrowIcon(ArrowIcon.Orientation.DOWN, 10));
			filterMenu.setName("ExamPanel.ActionButton");
			filterMenu.setFocusable(false);
			filterMenu.setIconTextGap(15);
			filterMenu.setHorizontalTextPosition(SwingConstants.LEFT);
			filterMenu.setForeground(Color.black);
			filterMenu.setContentAreaFilled(false);
			filterMenu.setBackground(new Color(180,180,180));
			filterMenu.setOpaque(true);
			filterMenu.setRolloverEnabled(false);
			filterMenu.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
			filterMenu.setAlignmentY(0.5f);
			
			JMenuItem aStudyDescriptionMenuItem = WidgetFactory.getInstance().getJMenuItem(STUDY_DESCRIPTION_MENU_ITEM);
			aStudyDescriptionMenuItem.addActionListener(
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							setFilterOnDescription();
						}
					});
			
			filterMenu.addMenuItem(aStudyDescriptionMenuItem);
			
			JMenuItem aNumberStudiesMenuItem = WidgetFactory.getInstance().getJMenuItem(NUMBER_STUDIES_MENU_ITEM);			
			aNumberStudiesMenuItem.addActionListener(
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							setFilterOnNumberOfStudies();
						}
					});
			
			filterMenu.addMenuItem(aNumberStudiesMenuItem);
			
			// The text field is created while the Synth look and feel is active, so it takes the
			// Synth UI delegate; the system look and feel is restored right after for the other
			// widgets.
			LookAndFeelManager.setSynthLookAndFeel();
			
			filterText = new RoundedTextField();
			filterText.setOpaque(false);
			filterText.setBackground(new Color(180,180,180));

			filterText.setPreferredSize(new Dimension(50,20));
			// Count mode uses a document limited to the range 0 to Integer.MAX_VALUE; description
			// mode swaps in a PlainDocument.
			filterText.setDocument(new IntegerRangeDocument(0, Integer.MAX_VALUE));
			filterText.addKeyListener(this);
			LookAndFeelManager.resetSystemLookAndFeel();
		}
		
		/**
		 * Clears the field and both remembered values, but keeps the chosen property and does not
		 * refilter.
		 */
		public void reset()
		{
			filterText.setText("");
			descriptionFilterValue = "";
		    countFilterValue = "";
		}
		
		public void keyReleased(KeyEvent theEvent)
		{
			if (theEvent.getKeyCode() != KeyEvent.VK_ENTER)
				doFiltering();
		}
		
		private void setFilterOnDescription()
		{
			filterMenu.setText(STUDY_DESCRIPTION_MENU_ITEM);
			filterText.setDocument(new PlainDocument());
			filterText.setText(descriptionFilterValue);
			filterText.setFocusable(true);
			filterProperty = FilterProperty.STUDY_DESCRIPTION;
			doFiltering();
		}
		
		private void setFilterOnNumberOfStudies()
		{
			filterMenu.setText(NUMBER_STUDIES_MENU_ITEM);
			filterText.setDocument(new IntegerRangeDocument(0, Integer.MAX_VALUE));
			filterText.setText(countFilterValue);
			filterText.setFocusable(true);
			filterProperty = FilterProperty.NUM_STUDIES;
			doFiltering();
		}
		
		/**
		 * Stores the text as the current property's value and passes it to the class list's
		 * filter; when the class has no list, nothing is filtered.
		 */
		private void doFiltering() {
			String filterValue = filterText.getText();
			if (filterProperty == FilterProperty.STUDY_DESCRIPTION) {
				descriptionFilterValue = filterValue;
			} else {
				countFilterValue = filterValue;
			}
			ExpandPanel panel = getExpandPanel(examClass);
			
			if (panel instanceof ExamListPanel) {
				((ExamListPanel)panel).filter(filterProperty, filterValue);
			}
		}
	}
	
	/**
	 * Maps a class to its pane. The three prior classes give their lists, FOREIGN gives the
	 * foreign pane (null until a foreign exam is added), and any other class gives null.
	 */
	private ExpandPanel getExpandPanel(ExamClass theExamClass)
	{
		if (theExamClass == AbstractExamPanel.ExamClass.UNREAD)
			return itsUnreadPanel;
		
		if (theExamClass == AbstractExamPanel.ExamClass.RELEVANT)
			return itsRelevantPanel;
		
		if (theExamClass == AbstractExamPanel.ExamClass.PENDING)
			return itsPendingPanel;
		
		if (theExamClass == AbstractExamPanel.ExamClass.FOREIGN)
			return itsForeignExamPane;
		
		return null;
	}
	
	/**
	 * One for the primary exam plus each class count and the foreign exams, e.g. 1 + 2 + 3 + 0 + 1
	 * = 7; the class counts include exams still queued.
	 */
	public int getExamPanelCount()
	{
		return 1 + itsUnreadExamsCount + itsRelevantExamsCount + itsPendingExamsCount + itsForeignExamCount;
	}
	/**
	 * Fixed at 64.
	 */
	public int getThumbnailSize()
	{
		int aSize = 64;
		
		return aSize;
	}
	
	public PatientSynopsis getPsPanel() {
		return patientSynopsis;
	}

	/**
	 * Expand/collapse-all toggle for one class list. Its icon holds the state: plus while the rows
	 * are collapsed, minus while they are expanded.
	 */
	public class ExpandAndCollapseButton extends JButton

	{

		private static final long serialVersionUID = 1L;

		private final ExamClass examClass;

		public ExpandAndCollapseButton(ExamClass examClass, boolean expanded){
			this.examClass = examClass;
			setName("ExamPanel.ActionButton");
			setContentAreaFilled(false);
			setRolloverEnabled(false);
			setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 11));
			if(expanded){
				setIcon(itsMinusImageIcon);
				setText(COLLAPSE_ALL_EXAMS);
			}else{
				setIcon(itsPlusImageIcon);
				setText(EXAPND_ALL_EXAMS);
			}
			setForeground(Color.black);
			setOpaque(false);
			setIconTextGap(0);
			setBorder(new EmptyBorder(0, 2, 0, 3));
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			setFocusable(false);
			addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					doExpandCollapse(false);
				}

			});
			setIconTextGap(4);
		}

		/**
		 * Collapses when forced; otherwise it toggles from the icon shown, where the plus icon
		 * means the click expands. The caption and icon are updated first, then the class list, if
		 * any, expands or collapses all its rows.
		 */
		public void doExpandCollapse(boolean forceCollapse){
			boolean isExpand = true;
			if (forceCollapse) {
				isExpand = false;
			} else {
				isExpand = (getIcon() == itsPlusImageIcon);
			}
			if(isExpand){
				setIcon(itsMinusImageIcon);
				setText(COLLAPSE_ALL_EXAMS);
			}else{
				setIcon(itsPlusImageIcon);
				setText(EXAPND_ALL_EXAMS);
			}
			
			ExpandPanel panel = getExpandPanel(examClass);
			if(panel!=null && panel instanceof ExamListPanel){
				((ExamListPanel)panel).doExpandCollapse(isExpand);
			}
		}
		
		/**
		 * Used by view switches to force the collapsed state.
		 */
		public void reset()
		{
			doExpandCollapse(true);
		}

	}

	/**
	 * Enables each row's VoiceLink button only when its study's patient ID matches the primary's
	 * and the issuers match ignoring case, with two null issuers counting as equal. Rows without a
	 * synopsis are left unchanged.
	 */
	private void refereshVoiceLinkButtonState(ExpandPanel theExandPanel, String thePrimaryPatientID, String thePtIdIssuer)
	{
		assert(thePrimaryPatientID != null);		
		
		if (theExandPanel != null)
		{
			JPanel aContentPane = theExandPanel.getContentPane();
			if (aContentPane != null)
			{
				Component[] anAllComponents = aContentPane.getComponents();
				for (int anIndex = 0; anIndex < anAllComponents.length; anIndex++)
				{
					if ((anAllComponents[anIndex] instanceof ExamPanel))
					{
						ExamPanel aPanel = (ExamPanel)anAllComponents[anIndex];
												
						StudySynopsis aStudySummary = aPanel.getStudySynopsis();
						if (aStudySummary != null)
						{
							boolean isSamePatient = (thePrimaryPatientID.equals(aStudySummary.getPatientId()) && 
													 (thePtIdIssuer == null ? aStudySummary.getPtIdIssuer() == null : thePtIdIssuer.equalsIgnoreCase(aStudySummary.getPtIdIssuer())));
							
							aPanel.setVoiceLinkButtonEnable(isSamePatient);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs the check over the three class lists and the All list only while VoiceLink is logged in
	 * with a report open and the primary study has a patient ID; otherwise the buttons are not
	 * touched.
	 */
	public void refereshVoiceLinkButtonState()
	{
		if (itsStudyWindowManager != null && itsStudyWindowManager.getStudyManager() != null)
		{
			Study aPrimaryStudy = itsStudyWindowManager.getStudyManager().getPrimaryStudy();
			
			if (aPrimaryStudy != null)
			{
				String aPrimaryPatientID = aPrimaryStudy.getPatientID();
				String aPtIdIssuer = aPrimaryStudy.getPtIDIssuer();
				
				VoiceLinkController anInstance = VoiceLinkController.getInstance();
				
				if (anInstance.isLoggedIn() && anInstance.isReportOpened())
				{
					if ( aPrimaryPatientID != null)
					{
						refereshVoiceLinkButtonState(itsUnreadPanel, aPrimaryPatientID, aPtIdIssuer);
						refereshVoiceLinkButtonState(itsPendingPanel, aPrimaryPatientID, aPtIdIssuer);
						refereshVoiceLinkButtonState(itsRelevantPanel, aPrimaryPatientID, aPtIdIssuer);
						refereshVoiceLinkButtonState(itsComprehensivePanel, aPrimaryPatientID, aPtIdIssuer);
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to availability changes for study UIDs registered in availabilityMap and ignores
	 * other UIDs. The status indicator is set directly in the handler, while button and
	 * expand-button changes are posted to the event thread.
	 */
	private class GroupedExamsPanelAvailabilityListener implements AvailabilityStatusChangeListener {
		public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event) {
			for (Map.Entry<String, AvailabilityStatusClient.AvailabilityStatusContainer> sUIDStatusPair : event.getUnmodifiableStatusMap().entrySet()) {
				final ExamPanel panel = availabilityMap.get(sUIDStatusPair.getKey());
				if (panel != null) {
					int availabilityStatus = sUIDStatusPair.getValue().getAvailabilityStatus();
					panel.getAvailabilityStatusIndicator().setAvailabilityStatus(availabilityStatus,true);
					// Retrieve is enabled only when the status allows it and no retrieval of that
					// study is running. The button is updated only when this differs from its
					// current state.
					final boolean enabled = AvailabilityStatusManager.enableRetrieveButton(availabilityStatus) && !RetrieveManager.getInstance().isRetrievalInProgress(sUIDStatusPair.getKey());
					if (panel.getRetrieveButton() != null) {
						//if the button state changed
						if (panel.getRetrieveButton().isEnabled() != enabled) {
							//set the state of the button
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									panel.getRetrieveButton().setEnabled(enabled);
								}
							});
						}
					}
					// Any status other than these two values hides the expand button and disables
					// the row's action buttons. These two values show the expand button, add the
					// study to the row's list and enable the buttons.
					if (availabilityStatus != 101 && availabilityStatus != -4) {
						//hide the expand button and disable the panel's action buttons
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								panel.getExpandButton().setVisible(false);
								enableExamPanelActionButtons(panel,sUIDStatusPair.getKey(),false);
							}
						});
					} else {
						//show the expand button and enable the panel's action buttons
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								panel.getExpandButton().setVisible(true);
								panel.addStudyToPanelList();
								enableExamPanelActionButtons(panel,sUIDStatusPair.getKey(),true);
							}
						});
					}
				}
			}
		}

		/**
		 * Sets the enabled state of the buttons in the row's title pane. Retrieve is never touched
		 * here. Report is enabled only when enabling and the study has a report URL or a report
		 * count. Every other button, including Report when disabling, follows theState.
		 */
		private void enableExamPanelActionButtons(ExamPanel panel, String theStudyInstanceUID, boolean theState) 
		{
			JPanel examPaneTitlePaneRight = panel.getExamPaneTitlePaneRight();
			if (examPaneTitlePaneRight != null) {
				Component[] components = examPaneTitlePaneRight.getComponents();
				for (Component component : components) {
					if (component instanceof JButton) {
						JButton aButton = (JButton)component;
						if("ReportButton".equalsIgnoreCase(aButton.getName()) && theState) {
							StudyManager aStudyManager = itsStudyWindowManager.getStudyManager();
							if(aStudyManager != null && !StringUtils.isNullOrEmpty(theStudyInstanceUID))
							{
								Study theStudy = aStudyManager.getStudy(theStudyInstanceUID);
								aButton.setEnabled(!StringUtils.isNullOrEmpty(aStudyManager.getStudy(theStudyInstanceUID).getStudyReportURL()) || StudyUtils.hasReport(theStudy.getStudyReportCount()));
							} else {
								aButton.setEnabled(false);
							}
						} else if (!"RetrieveButton".equalsIgnoreCase(aButton.getName())) {
							aButton.setEnabled(theState);
						}
					}
				}
			} 
		}
	}
}
