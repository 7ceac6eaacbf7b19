/*
 * Runs one shared, non-modal dialog in which a user picks a study and its priors, sets export
 * options governed by site and user preferences, and writes them to a DICOMDIR destination that is
 * then burned to CD/DVD. showDialog creates or reuses the static instance and loads the study and
 * its priors into the check-box table on a background thread. Create runs isValidData, which
 * checks the destination and the selection, saves the choices and starts DicomDirStudyValidator on
 * its own thread. When validation passes, exportStudy swaps the options for progress bars,
 * downloads the selected studies on another thread and then starts CreateDicomDirThread, whose
 * DicomDir reports back through updateDICOMDirProgress. The static instance and the burnInProgress
 * flag tie these steps together: dispose clears both, and while a burn is under way showDialog
 * returns without changing the dialog.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.dicomdir.Burner;
import com.torvodor.dicomdir.DicomDir;
import com.torvodor.dicomdir.DicomDir.DICOMDirEventTag;
import com.torvodor.dicomdir.DicomDirPrimaryStudyPriorsBuilder;
import com.torvodor.dicomdir.DicomDirRequest;
import com.torvodor.dicomdir.DicomDirResult;
import com.torvodor.dicomdir.DicomDirStudy;
import com.torvodor.dicomdir.DicomDirStudyDownloader;
import com.torvodor.dicomdir.DicomDirStudyValidator;
import com.torvodor.dicomdir.DicomDirStudyValidator.Errors;
import com.torvodor.dicomdir.DicomDirStudyValidator.Notifier;
import com.torvodor.dicomdir.DicomDirStudyValidator.Warnings;
import com.torvodor.dicomdir.ExportEfilmViewer;
import com.torvodor.dicomdir.SelectableStudy;
import com.torvodor.dicomdir.SelectableStudy.StudyType;
import com.torvodor.dicomdir.SelectableStudyGroupList;
import com.torvodor.preferences.EnumPreferenceTypes.CharSetOption;
import com.torvodor.preferences.EnumPreferenceTypes.StudyAUDicomPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportCADMarkingPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportOtherUnviewableInstancesPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportPRPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportRegPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportUseJPEG2000EncodingPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.ViewerForCDBurn;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.DICOMDirFeedbackListener;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.CollapsiblePanel;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.StudyCheckBoxTable;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Implements three listener roles: the study table calls notifyTableSelectionChanged when check
 * boxes change, the loading-completed callbacks only print or do nothing, and DicomDir drives the
 * burn progress through updateDICOMDirProgress.
 */
public class DICOMDirDialog extends SynthDialogAlwaysOnTopHack implements StudyCheckBoxTable.StudySelectionChangeListener, DICOMInstanceLoadingRequest.LoadingCompletedListener, DICOMDirFeedbackListener
{
	/**
	 * The single dialog shared by every showDialog call; the anonymous notifiers reach the dialog
	 * through it, and dispose sets it back to null so the next showDialog builds a fresh dialog.
	 */
	static DICOMDirDialog instance;
	private JCheckBox itsCheckBoxIncludeAU;
	/** Class logger. */
	private static final Logger itsLogger = Logger.getLogger(DICOMDirDialog.class);

	private static final long serialVersionUID = 8408904583002503370L;
	/**
	 * Doubles as the label text and as the Browse button's action command, which actionPerformed
	 * compares against to tell Browse apart from the OK/Cancel panel.
	 */
	public static final String BROWSEDESTINATION_OPTION = "Destination:";
	private static final String TITLE = "Burn CD/DVD";
	/**
	 * Appended to the fully qualified class name to form the java.util.prefs key under which the
	 * chosen destination is stored and read back.
	 */
	private static final String LAST_STUDY_EXPORT_PATH = "LastStudyExportPath";
	/**This field stores the last directory path in which the exported study has been stored.**/
	private static String itsLastStudyExportPath = null;
	/**
	 * Starting size passed to setSize; pack runs afterwards and recomputes the size from the
	 * layout's preferred size.
	 */
	private int m_defaultWdith = 540;
	private int m_defaultHeight = 400;
	private JPanel itsMsgDisplayPanel;
	private PatientInformationPanel itsPatientInfoPanel;
	private StudyCheckBoxTable itsStudyTable;
	private OkCancelPanel m_okCancelPanel;
	private JCheckBox itsCheckBoxIncludeKeyImages;
	private JCheckBox itsCheckBoxIncludeReports;
	private JCheckBox itsCheckBoxIncludePRObjects;
	private JCheckBox itsCheckBoxIncludeRegObjects;
	private JCheckBox itsCheckBoxIncludeViewer;
	private JCheckBox itsCheckBoxIncludeAutoLaunch;
	private JCheckBox itsCheckBoxIncludeCAD;
	private JCheckBox itsCheckBoxIncludeOtherUnviewableInstances;
	private JCheckBox itsCheckBoxUseJPEG2000Encoding;
	/**
	 * itsIncludeAU and the other itsInclude flags start from preferences, are overwritten from the
	 * check boxes in isValidData, are read by downloadCompleted to build the DicomDirRequest, and
	 * are written back by savePreferences.
	 */
	private boolean itsIncludeAU;
	private JComboBox<CharSetOption> itsCharSetComboBox;
	private JLabel itsCharSetLabel;
	private JButton m_btnDestinationBrowser;
	private JLabel itsPatientSelcectionWarningLabel;
	private JLabel dndProgresslabel;
	private JLabel cdbProgressLabel;
	private JLabel m_labelDestination;
	private JLabel itsMessageLabel;
	/**
	 * Text of itsMessageLabel, which stays hidden until showWarningMessage(true) is called.
	 */
	private final static String itsMessage= "<html>  One or more studies of this patient are still being processed. <BR>These studies cannot be burned to CD at this time.  </html>";
	private JTextField m_textDestination;
	private JProgressBar itsDnDProgressBar;
	private JProgressBar itsCDBProgressBar;
	private JSeparator itsSeparator2;
	/**
	 * Set in downloadCompleted while the disc is being written; the burn handlers in
	 * updateDICOMDirProgress remove it and its listener from the system tray.
	 */
	private TrayIcon itsCDBurnTrayIcon = null;
	private MouseAdapter itsCDBurnTrayIconAdapter = null;
	//user preferences
	private boolean itsIncludeReports;
	private boolean itsIncludeKeyImages;
	private boolean itsIncludePRObjects;
	private boolean itsIncludeRegObjects;
	private boolean itsIncludeCADMarkings;
	private boolean itsIncludeOtherUnviewableInstances;
	private boolean itsUseJPEG2000Encoding;
	private boolean itsIncludeViewerOnDisc;
	private boolean itsIncludeAutoLaunch;

	/**
	 * Static so showDialog can test it before touching the dialog; set in exportStudy and cleared
	 * by Cancel during download, by download or burn failure, and by dispose.
	 */
	private static boolean burnInProgress = false;
	/**
	 * Built anew by each isValidData call and handed to the validator thread, so its callbacks run
	 * off the event dispatch thread.
	 */
	private Notifier studyValidatorNotifier = null;
	/**
	 * Starts as the default notifier from initialzeVariables, which showDialog replaces with the
	 * caller's notifier right after construction.
	 */
	private CDBurnOperationNotifier itsCDBurnNotifier = null;
	private String m_strDestination;
	/**
	 * The first call to addStudyAndPriorsToStudyTable adds rows as Primary/PrimaryPrior, then
	 * switches both fields so every later study is added as Secondary/SecondaryPrior.
	 */
	private StudyType itsPrimaryStudyType;
	private StudyType itsPriorStudyType;
	/**
	 * Snapshot of the checked rows taken when Create is pressed; the validator checks it and the
	 * downloader reads its values.
	 */
	private SelectableStudyGroupList itsSelectedStudyList;
	/**
	 * Keyed by the validator's enums; the anonymous Notifier looks the text up when a warning or
	 * error is reported.
	 */
	private HashMap<Warnings,String> warningMessages = new HashMap<Warnings,String>();
	private HashMap<Errors,String> errorMessages = new HashMap<Errors,String>();
	/**
	 * Built in showDialog; determinePriors must run before getStudy or getPriorsFor return
	 * anything for a UID, and dispose frees it.
	 */
	private DicomDirPrimaryStudyPriorsBuilder studyPriors;
	/**
	 * Non-null while studies are downloading: the downloader thread assigns it and
	 * downloadCompleted clears it, so Cancel uses it to decide between aborting the download and
	 * closing.
	 */
	private DicomDirStudyDownloader downloader = null;
	/**
	 * Passed as the timeout argument to the availability status lookup in updateStudyTable.
	 */
	private final int PRIMARY_STUDY_AVAILABILITY_STATUS_TIMEOUT = 5000;
	/**
	 * Passed to RequestFromArchiveDialog.showDialog as its timeout argument.
	 */
	private final int AUTO_DEARCHIVE_TIMEOUT = 5000;

	private CollapsiblePanel itsCollapsiblePanel;

	/**
	 * Two HTML em-spaces that indent the study details in the no-viewable-instances error message.
	 */
	private static final String TABSPACE = "&emsp;&emsp;";

	/**
	 * Private, so instances come only from showDialog. The order matters: the cache path set here
	 * is the fallback destination that initializePreferences uses, and initializeGUI reads the
	 * flags and destination that initializePreferences fills in.
	 */
	private DICOMDirDialog(JFrame theOwner, String patientName, String patientID, String patientIDIssuer, String patientDOB, String patientSex, String studyDate, String patientAge)
	{
		try
		{
			if( itsLogger.isInfoEnabled())
			{
				itsLogger.info("DIR: " +TorvodorApplicationDirectoryLocator.getDicomDirCachePathFile().getAbsolutePath());
			}
			// Cache directory used as the default destination; getLastStudyExportPath falls back
			// to this value when no usable saved path exists.
			m_strDestination = new String(TorvodorApplicationDirectoryLocator.getDicomDirCachePathFile().getAbsolutePath());
		}
		catch( FileNotFoundException e)
		{
			// On failure the destination stays null here, and getLastStudyExportPath may pass that
			// null on as its fallback.
			itsLogger.warn("File not found",e);
		}
		initialzeVariables();
		initializePreferences();
		initializeGUI();
		// Placed after initializeGUI so the dialog already has its packed size when it is centred
		// on the owner.
		setLocationRelativeTo(theOwner);
		initializePatientInfoPanel( patientName, patientID, patientIDIssuer, patientDOB, patientSex, studyDate, patientAge);

	}

	/**
	 * Puts the patient panel in row 0 of the content pane grid, spanning five columns above the
	 * study table in row 1.
	 */
	private void initializePatientInfoPanel(String patientName, String patientID, String patientIDIssuer, String patientDOB, String patientSex, String studyDate, String patientAge)

	{
		itsPatientInfoPanel = new PatientInformationPanel(patientName, patientID, patientIDIssuer, patientDOB, patientSex, patientAge, studyDate);
		getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
	}

	/**
	 * Fills the warning and error message maps and installs a default burn notifier that disposes
	 * the shared dialog on failure or completion.
	 */
	private void initialzeVariables()
	{
		itsPrimaryStudyType = StudyType.Primary;
		itsPriorStudyType = StudyType.PrimaryPrior;

		warningMessages.put(Warnings.PATIENT_UPDATED_AFTER_LOAD, "This study or patient information was updated after the study was loaded into the Viewer."+
				"\nSome information on CD/DVD may not be accurate.\nDo you want to proceed with creating a CD/DVD?");
		warningMessages.put(Warnings.CHECKING_PATIENT_STUDY_UPDATES, "Error occured while checking for study/patient information updates."+
				"\nDo you want to proceed with creating a CD/DVD?");
		warningMessages.put(Warnings.STUDY_IN_RESTORE, "Study is restoring on server."+
				"\nDo you want to proceed with creating a CD/DVD?");

		errorMessages.put( Errors.QC_OPERTAION_IN_PROGRESS, "QC delete Operation is in-progress. Cannot burn CD/DVD.");
		errorMessages.put( Errors.CHECKING_QC_OPERATION, "Error occured while checking for study QC updates."+
				"\nDo you want to proceed with creating a CD/DVD?");
		errorMessages.put( Errors.RETRIEVING_STUDY_INFO, "Error occured while checking for primary study info. Cannot burn CD/DVD.");
		errorMessages.put( Errors.STUDY_HAS_NO_IMAGES, "Study has no images. Cannot burn CD/DVD.");
		errorMessages.put( Errors.STUDY_INCONSISTENT_STATE, "Selected study is an inconsistent state on server. Cannot burn CD/DVD.");

		if( itsCDBurnNotifier == null )
		{
			// Only guards the case where no notifier is set yet; showDialog replaces this default
			// with the caller's notifier after construction.
			itsCDBurnNotifier = new CDBurnOperationNotifier()
			{
				public void CDBurnStart(List<Study> theStudyList)
				{
				}

				public void CDBurnFailed(List<Study> theStudyList)
				{
					DICOMDirDialog.instance.dispose();
				}

				public void CDBurnCompleted(List<Study> theStudyList)
				{
					DICOMDirDialog.instance.dispose();
				}
			};
		}

	}

	/**
	 * For six options the site preference is a policy: ALWAYS_ON forces the flag true, ALWAYS_OFF
	 * forces it false, and any other value reads the user's own preference. For example,
	 * cdBurnIncludePRSelection set to USER_SELECTABLE with no stored user value yields
	 * includeAnnotationsForDICOMDir's default true.
	 */
	private void initializePreferences()
	{
		PreferenceManager preferenceManager = (PreferenceManager.getInstance());

		// Any exception that escapes the per-option handling is only logged; flags not yet reached
		// keep their default false.
		try
		{
			//the site preference decides whether the user's own preference is used
			StudyExportCADMarkingPreferences aCdBurnIncludeCADMarkingsSelection = StudyExportCADMarkingPreferences.ALWAYS_OFF;
			// A missing or unknown site value makes valueOf throw (including NullPointerException
			// for null), so the policy falls back to ALWAYS_OFF.
			try
			{
				aCdBurnIncludeCADMarkingsSelection	= StudyExportCADMarkingPreferences.valueOf(preferenceManager.getSitePreference("cdBurnIncludeCADMarkingsSelection"));
			}
			catch(Exception e)
			{
				aCdBurnIncludeCADMarkingsSelection = StudyExportCADMarkingPreferences.ALWAYS_OFF;
			}
			if( aCdBurnIncludeCADMarkingsSelection.equals(StudyExportCADMarkingPreferences.ALWAYS_ON))
			{
				itsIncludeCADMarkings = true;
			}
			else if( aCdBurnIncludeCADMarkingsSelection.equals(StudyExportCADMarkingPreferences.ALWAYS_OFF))
			{
				itsIncludeCADMarkings = false;
			}
			else
			{
				// Reached for USER_SELECTABLE or any other policy constant besides the two fixed
				// ones.
				itsIncludeCADMarkings = preferenceManager.getPreferenceAsBoolean("includeCADMarkingsInBurnCD", false);
			}

			StudyExportOtherUnviewableInstancesPreferences aCdBurnIncludeOtherUnviewableInstancesSelection = StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF;
			try
			{
				aCdBurnIncludeOtherUnviewableInstancesSelection	= StudyExportOtherUnviewableInstancesPreferences.valueOf(preferenceManager.getSitePreference("cdBurnIncludeOtherUnviewableInstancesSelection"));
			}
			catch(Exception e)
			{
				aCdBurnIncludeOtherUnviewableInstancesSelection = StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF;
			}
			if( aCdBurnIncludeOtherUnviewableInstancesSelection.equals(StudyExportOtherUnviewableInstancesPreferences.ALWAYS_ON))
			{
				itsIncludeOtherUnviewableInstances = true;
			}
			else if( aCdBurnIncludeOtherUnviewableInstancesSelection.equals(StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF))
			{
				itsIncludeOtherUnviewableInstances = false;
			}
			else
			{
				itsIncludeOtherUnviewableInstances = preferenceManager.getPreferenceAsBoolean("includeOtherUnviewableInstancesInBurnCD", false);
			}

			// Unlike the other options, JPEG 2000 encoding falls back to ALWAYS_ON when the site
			// value is missing or unknown.
			StudyExportUseJPEG2000EncodingPreferences aCdBurnUseJPEG2000EncodingSelection = StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON;
			try
			{
				aCdBurnUseJPEG2000EncodingSelection	= StudyExportUseJPEG2000EncodingPreferences.valueOf(preferenceManager.getSitePreference("cdBurnUseJPEG2000EncodingSelection"));
			}
			catch(Exception e)
			{
				aCdBurnUseJPEG2000EncodingSelection = StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON;
			}
			if( aCdBurnUseJPEG2000EncodingSelection.equals(StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON))
			{
				itsUseJPEG2000Encoding = true;
			}
			else if( aCdBurnUseJPEG2000EncodingSelection.equals(StudyExportUseJPEG2000EncodingPreferences.ALWAYS_OFF))
			{
				itsUseJPEG2000Encoding = false;
			}
			else
			{
				// The user preference here also defaults to true, so JPEG 2000 stays on unless the
				// user has turned it off.
				itsUseJPEG2000Encoding = PreferenceManager.getInstance().getPreferenceAsBoolean("StudyExportUseJPEG2000Encoding", true);
			}

			StudyExportPRPreferences aCdBurnIncludePRSelection = StudyExportPRPreferences.ALWAYS_OFF;
			try
			{
				aCdBurnIncludePRSelection	= StudyExportPRPreferences.valueOf(preferenceManager.getSitePreference("cdBurnIncludePRSelection"));
			}
			catch(Exception e)
			{
				aCdBurnIncludePRSelection = StudyExportPRPreferences.ALWAYS_OFF;
			}
			if( aCdBurnIncludePRSelection.equals(StudyExportPRPreferences.ALWAYS_ON))
			{
				itsIncludePRObjects = true;
			}
			else if( aCdBurnIncludePRSelection.equals(StudyExportPRPreferences.ALWAYS_OFF))
			{
				itsIncludePRObjects = false;
			}
			else
			{
				itsIncludePRObjects = preferenceManager.getPreferenceAsBoolean("includeAnnotationsForDICOMDir", true);
			}

			StudyExportRegPreferences aCdBurnIncludeRegSelection = StudyExportRegPreferences.ALWAYS_OFF;
			try
			{
				aCdBurnIncludeRegSelection	= StudyExportRegPreferences.valueOf(preferenceManager.getSitePreference("cdBurnIncludeRegSelection"));
			}
			catch(Exception e)
			{
				aCdBurnIncludeRegSelection = StudyExportRegPreferences.ALWAYS_OFF;
			}
			if( aCdBurnIncludeRegSelection.equals(StudyExportRegPreferences.ALWAYS_ON))
			{
				itsIncludeRegObjects = true;
			}
			else if( aCdBurnIncludeRegSelection.equals(StudyExportRegPreferences.ALWAYS_OFF))
			{
				itsIncludeRegObjects = false;
			}
			else
			{
				itsIncludeRegObjects = preferenceManager.getPreferenceAsBoolean("includeRegObjectsForDICOMDir", true);
			}

			StudyAUDicomPreferences anIncludeAUSelection = StudyAUDicomPreferences.ALWAYS_OFF;
			try
			{
				anIncludeAUSelection	= StudyAUDicomPreferences.valueOf(preferenceManager.getSitePreference("cdBurnIncludeAUSelection"));
			}
			catch(Exception e)
			{
				anIncludeAUSelection = StudyAUDicomPreferences.ALWAYS_OFF;
			}
			if( anIncludeAUSelection.equals(StudyAUDicomPreferences.ALWAYS_ON))
			{
				itsIncludeAU = true;
			}
			else if( anIncludeAUSelection.equals(StudyAUDicomPreferences.ALWAYS_OFF))
			{
				itsIncludeAU = false;
			}
			else
			{
				itsIncludeAU = preferenceManager.getPreferenceAsBoolean("includeAUDICOMDir", true);
			}

		} 
		catch (Exception e) 
		{
			// The four options read below sit outside this try, so they are still read even if the
			// site-policy block fails.
			itsLogger.error("Exception at Initialize User Preference ");
		}

		// These four options have no site policy; they come straight from the user's preferences
		// and their check boxes stay enabled.
		itsIncludeAutoLaunch = preferenceManager.getPreferenceAsBoolean("includeAutoLaunchForDICOMDir", false);
		itsIncludeKeyImages = preferenceManager.getPreferenceAsBoolean("includeKeyImagesForDICOMDir", true);
		itsIncludeReports = preferenceManager.getPreferenceAsBoolean("includeReportsForDICOMDir", true);
		itsIncludeViewerOnDisc = preferenceManager.getPreferenceAsBoolean("includeViewerOnDiscForDICOMDir", true);

		// Runs after the constructor has set the cache path, which getLastStudyExportPath uses as
		// its fallback.
		m_strDestination = getLastStudyExportPath();
	}

	/**
	 * Builds the content pane grid (row 0 patient panel, row 1 study table, row 2 collapsible
	 * options panel, row 3 buttons with the message label) and lays the options out row by row in
	 * a second grid, driven by a running row counter.
	 */
	private void initializeGUI()
	{
		boolean isContains = false;
		try
		{
			setTitle(TITLE);
			setModal(false);

			GridBagLayout thisLayout = new GridBagLayout();
			// Three weights and heights are given while the content pane uses four rows (0 to 3);
			// GridBagLayout adds any rows beyond these arrays with zero weight.
			thisLayout.rowWeights = new double[] {0.1, 0.0, 0.0};
			thisLayout.rowHeights = new int[] {66, 40, 40};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {20};
			getContentPane().setLayout(thisLayout);

			// Destination controls take row 3 of the options grid, and the check boxes start below
			// it at row 4.
			GridBagLayout aLayout = new GridBagLayout();
			aLayout.rowWeights = new double[] {0.0, 0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			aLayout.rowHeights = new int[] {7, 7, 7, 7, 7, 1, 7, 7};
			aLayout.columnWeights = new double[] {0.0, 0.0, 0.1, 0.0};
			aLayout.columnWidths = new int[] {100, 100, 70, 76};

			JPanel aDICOMDirPanel = new DataPanel();
			aDICOMDirPanel.setLayout( aLayout);

			int aCheckBoxGridY = 0;

			itsCheckBoxIncludeReports = new JCheckBox();
			// Trace of the row counter: Reports 4, AU 5, Key Images 6, PR 7, Registration 8, CAD
			// 9, Other Unviewable 10, JPEG 2000 11, separator 12, viewer 13, auto-launch 14,
			// download progress 15, burn progress 16.
			aCheckBoxGridY = 4;
			aDICOMDirPanel.add(itsCheckBoxIncludeReports, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeReports.setText("Include Reports");
			itsCheckBoxIncludeReports.setName("jCheckBox_includeReports");
			itsCheckBoxIncludeReports.setOpaque(false);
			itsCheckBoxIncludeReports.setSelected(itsIncludeReports);
			itsCheckBoxIncludeReports.setToolTipText("User Selectable");
			
			itsCheckBoxIncludeAU = new JCheckBox();
			aCheckBoxGridY = 5;
			aDICOMDirPanel.add(itsCheckBoxIncludeAU, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeAU.setText("Include AU Dicom");
			itsCheckBoxIncludeAU.setName("jCheckBox_includeAUDicom");
			itsCheckBoxIncludeAU.setOpaque(false);
			itsCheckBoxIncludeAU.setSelected(itsIncludeAU);
			
			// The site policy is looked up again here to set the check box's tooltip and enabled
			// state; a disabled box keeps the forced value chosen in initializePreferences, so
			// isValidData reads that value back unchanged.
			StudyAUDicomPreferences aPrefValue = StudyAUDicomPreferences.ALWAYS_OFF;
			try
			{
				aPrefValue	= StudyAUDicomPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnIncludeAUSelection"));
			}
			catch(Exception e)
			{
				aPrefValue = StudyAUDicomPreferences.ALWAYS_OFF;
			}
			
			String aToolTipText = "";
			// Stays false unless the policy is USER_SELECTABLE, so any other value, including one
			// matching none of the three branches, leaves the box disabled with an empty tooltip.
			boolean aCheckBoxEnabled = false;
			if( StudyAUDicomPreferences.ALWAYS_ON.equals(aPrefValue))
			{
				aToolTipText = "Always On";
			}
			else if( StudyAUDicomPreferences.ALWAYS_OFF.equals(aPrefValue))
			{
				aToolTipText = "Always Off";
			}
			else if( StudyAUDicomPreferences.USER_SELECTABLE.equals(aPrefValue))
			{
				aToolTipText = "User Selectable";
				aCheckBoxEnabled = true;
			}
			itsCheckBoxIncludeAU.setToolTipText(aToolTipText);
			itsCheckBoxIncludeAU.setEnabled(aCheckBoxEnabled);
			
			m_labelDestination = WidgetFactory.getInstance().getShadedLabel(BROWSEDESTINATION_OPTION,new Color(240,240,240), Color.BLACK); 
			aDICOMDirPanel.add(m_labelDestination, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 5, 5), 0, 0));

			// Not editable, so the path changes only through Browse; isValidData reads the
			// destination back from this field.
			m_textDestination = new RoundedTextField();
			aDICOMDirPanel.add(m_textDestination, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
			m_textDestination.setEditable(false);
			m_textDestination.setText(m_strDestination);
			m_textDestination.setToolTipText(m_strDestination);
			m_textDestination.setName("roundedtextField_DestinationPath");

			m_btnDestinationBrowser = new JButton();
			m_btnDestinationBrowser = WidgetFactory.getInstance().getJButton("Browse");
			aDICOMDirPanel.add(m_btnDestinationBrowser, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
			m_btnDestinationBrowser.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			m_btnDestinationBrowser.setToolTipText("Choose the DicomDir destination");
			m_btnDestinationBrowser.setActionCommand(BROWSEDESTINATION_OPTION);
			// actionPerformed routes this button by its action command, not by its source.
			m_btnDestinationBrowser.addActionListener(this);

			itsCheckBoxIncludeKeyImages = new JCheckBox();
			aDICOMDirPanel.add(itsCheckBoxIncludeKeyImages, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0,  GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeKeyImages.setText("Include Key Images");
			itsCheckBoxIncludeKeyImages.setName("jCheckBox_includeKeyImages");
			itsCheckBoxIncludeKeyImages.setToolTipText("User Selectable");
			itsCheckBoxIncludeKeyImages.setSelected(itsIncludeKeyImages);

			// Filled by notifyTableSelectionChanged with the multi-patient warning for the current
			// selection.
			itsPatientSelcectionWarningLabel = WidgetFactory.getInstance().getJLabel();
			itsPatientSelcectionWarningLabel.setVisible(true);
			itsPatientSelcectionWarningLabel.setText("");
			// Sits at column 2, row 7, spanning five columns and four rows, with a 200-pixel left
			// inset, so the warning appears beside the PR through Other Unviewable check boxes.
			aDICOMDirPanel.add(itsPatientSelcectionWarningLabel, new GridBagConstraints(2, aCheckBoxGridY, 5, 4, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 200, 0, 0), 0, 0));

			itsCheckBoxIncludePRObjects = new JCheckBox();
			aDICOMDirPanel.add(itsCheckBoxIncludePRObjects, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxIncludePRObjects.setText("Include PR Objects");
			itsCheckBoxIncludePRObjects.setName("jCheckBox_includePRObjects");
			itsCheckBoxIncludePRObjects.setOpaque(false);
			itsCheckBoxIncludePRObjects.setSelected(itsIncludePRObjects);

			StudyExportPRPreferences aPrefValue1 = StudyExportPRPreferences.ALWAYS_OFF;
			try
			{
				aPrefValue1	= StudyExportPRPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnIncludePRSelection"));
			}
			catch(Exception e)
			{
				aPrefValue1 = StudyExportPRPreferences.ALWAYS_OFF;
			}

			String aToolTipText1 = "";
			boolean aCheckBoxEnabled1 = false;
			if( StudyExportPRPreferences.ALWAYS_ON.equals(aPrefValue1))
			{
				aToolTipText1 = "Always On";
			}
			else if( StudyExportPRPreferences.ALWAYS_OFF.equals(aPrefValue1))
			{
				aToolTipText1 = "Always Off";
			}
			else if( StudyExportPRPreferences.USER_SELECTABLE.equals(aPrefValue1))
			{
				aToolTipText1 = "User Selectable";
				aCheckBoxEnabled1 = true;
			}
			itsCheckBoxIncludePRObjects.setToolTipText(aToolTipText1);
			itsCheckBoxIncludePRObjects.setEnabled(aCheckBoxEnabled1);

			itsCheckBoxIncludeRegObjects = new JCheckBox();
			aDICOMDirPanel.add(itsCheckBoxIncludeRegObjects, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeRegObjects.setText("Include Registration Objects");
			itsCheckBoxIncludeRegObjects.setName("jCheckBox_includeregistrationObjects");
			itsCheckBoxIncludeRegObjects.setOpaque(false);
			itsCheckBoxIncludeRegObjects.setSelected(itsIncludeRegObjects);

			StudyExportRegPreferences aPrefValue2 = StudyExportRegPreferences.ALWAYS_OFF;
			try
			{
				aPrefValue2	= StudyExportRegPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnIncludeRegSelection"));
			}
			catch(Exception e)
			{
				aPrefValue2 = StudyExportRegPreferences.ALWAYS_OFF;
			}

			String aToolTipText2 = "";
			boolean aCheckBoxEnabled2 = false;
			if( StudyExportRegPreferences.ALWAYS_ON.equals(aPrefValue2))
			{
				aToolTipText2 = "Always On";
			}
			else if( StudyExportRegPreferences.ALWAYS_OFF.equals(aPrefValue2))
			{
				aToolTipText2 = "Always Off";
			}
			else if( StudyExportRegPreferences.USER_SELECTABLE.equals(aPrefValue2))
			{
				aToolTipText2 = "User Selectable";
				aCheckBoxEnabled2 = true;
			}

			itsCheckBoxIncludeRegObjects.setToolTipText(aToolTipText2);
			itsCheckBoxIncludeRegObjects.setEnabled(aCheckBoxEnabled2);

			itsCheckBoxIncludeCAD = new JCheckBox("Include CAD Markings (SR objects) In CD/DVD");
			aDICOMDirPanel.add(itsCheckBoxIncludeCAD, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeCAD.setName("jCheckBox_includeCADMarkings");
			itsCheckBoxIncludeCAD.setOpaque(false);
			itsCheckBoxIncludeCAD.setSelected(itsIncludeCADMarkings);

			StudyExportCADMarkingPreferences aPrefValue3 = StudyExportCADMarkingPreferences.ALWAYS_OFF;
			try
			{
				aPrefValue3	= StudyExportCADMarkingPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnIncludeCADMarkingsSelection"));
			}
			catch(Exception e)
			{
				aPrefValue3 = StudyExportCADMarkingPreferences.ALWAYS_OFF;
			}

			String aToolTipText3 = "";
			boolean aCheckBoxEnabled3 = false;
			if( StudyExportCADMarkingPreferences.ALWAYS_ON.equals(aPrefValue3))
			{
				aToolTipText3 = "Always On";
			}
			else if( StudyExportCADMarkingPreferences.ALWAYS_OFF.equals(aPrefValue3))
			{
				aToolTipText3 = "Always Off";
			}
			else if( StudyExportCADMarkingPreferences.USER_SELECTABLE.equals(aPrefValue3))
			{
				aToolTipText3 = "User Selectable";
				aCheckBoxEnabled3 = true;
			}

			itsCheckBoxIncludeCAD.setToolTipText(aToolTipText3);
			itsCheckBoxIncludeCAD.setEnabled(aCheckBoxEnabled3);

			itsCheckBoxIncludeOtherUnviewableInstances = new JCheckBox("Include Other Unviewable Instances in CD/DVD");
			aDICOMDirPanel.add(itsCheckBoxIncludeOtherUnviewableInstances, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeOtherUnviewableInstances.setOpaque(false);
			itsCheckBoxIncludeOtherUnviewableInstances.setName("jCheckBox_otherUnviewableInstances");
			itsCheckBoxIncludeOtherUnviewableInstances.setSelected(itsIncludeOtherUnviewableInstances);

			StudyExportOtherUnviewableInstancesPreferences aPrefValue4 = StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF;
			try
			{
				aPrefValue4	= StudyExportOtherUnviewableInstancesPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnIncludeOtherUnviewableInstancesSelection"));
			}
			catch(Exception e)
			{
				aPrefValue4 = StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF;
			}

			String aToolTipText4 = "";
			boolean aCheckBoxEnabled4 = false;
			if( StudyExportOtherUnviewableInstancesPreferences.ALWAYS_ON.equals(aPrefValue4))
			{
				aToolTipText4 = "Always On";
			}
			else if( StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF.equals(aPrefValue4))
			{
				aToolTipText4 = "Always Off";
			}
			else if( StudyExportOtherUnviewableInstancesPreferences.USER_SELECTABLE.equals(aPrefValue4))
			{
				aToolTipText4 = "User Selectable";
				aCheckBoxEnabled4 = true;
			}

			itsCheckBoxIncludeOtherUnviewableInstances.setToolTipText(aToolTipText4);
			itsCheckBoxIncludeOtherUnviewableInstances.setEnabled(aCheckBoxEnabled4);


			itsCheckBoxUseJPEG2000Encoding = new JCheckBox("Use JPEG 2000 encoding");
			aDICOMDirPanel.add(itsCheckBoxUseJPEG2000Encoding, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxUseJPEG2000Encoding.setOpaque(false);
			itsCheckBoxUseJPEG2000Encoding.setName("jCheckBox_useJpegG2000Encoding");
			itsCheckBoxUseJPEG2000Encoding.setSelected(itsUseJPEG2000Encoding);

			StudyExportUseJPEG2000EncodingPreferences aPrefValue5 = StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON;
			try
			{
				aPrefValue5	= StudyExportUseJPEG2000EncodingPreferences.valueOf(PreferenceManager.getInstance().getSitePreference("cdBurnUseJPEG2000EncodingSelection"));
			}
			catch(Exception e)
			{
				aPrefValue5 = StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON;
			}

			String aToolTipText5 = "";
			boolean aCheckBoxEnabled5 = false;
			// Unlike the other site-governed boxes, any value other than ALWAYS_ON or ALWAYS_OFF
			// falls into the else branch and enables this box.
			if( StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON.equals(aPrefValue5))
			{
				aToolTipText5 = "Always On";
			}
			else if( StudyExportUseJPEG2000EncodingPreferences.ALWAYS_OFF.equals(aPrefValue5))
			{
				aToolTipText5 = "Always Off";
			}
			else
			{
				aToolTipText5 = "User Selectable";
				aCheckBoxEnabled5 = true;
			}

			itsCheckBoxUseJPEG2000Encoding.setToolTipText(aToolTipText5);
			itsCheckBoxUseJPEG2000Encoding.setEnabled(aCheckBoxEnabled5);

			itsSeparator2 = new JSeparator();
			itsSeparator2.setForeground(new Color(255, 255, 255));
			itsSeparator2.setDoubleBuffered(true);
			aDICOMDirPanel.add(itsSeparator2, new GridBagConstraints(0, aCheckBoxGridY++, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			// The site's viewer choice; when the site sets none, the default is the PACS viewer
			// constant's string.
			String aDefaultCDPref = (PreferenceManager.getInstance()).getSitePreference("cdBurnViewer", ViewerForCDBurn.PACS_VIEWER.toString());
			itsCheckBoxIncludeViewer = new JCheckBox();
			aDICOMDirPanel.add(itsCheckBoxIncludeViewer, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			// The site's viewer choice is shown only when a version file can be read from under
			// the server root URL; otherwise the label names the PACS viewer whatever the site
			// prefers.
			String isEFilmVersionFileExists = ExportEfilmViewer.readEFilmVersionFromServer(ViewerApplication.getServerRootURL() + "eFilm" + "\\" + "eFilmVersion.txt");
			if (!StringUtils.isNullOrEmpty(isEFilmVersionFileExists))
				itsCheckBoxIncludeViewer.setText("Include " + formatViewerPref(aDefaultCDPref) + " on " + "CD/DVD" );
			else 
				itsCheckBoxIncludeViewer.setText("Include " + ViewerForCDBurn.PACS_VIEWER.getDisplayName() + " on " + "CD/DVD" );

			itsCheckBoxIncludeViewer.setSelected(itsIncludeViewerOnDisc);
			itsCheckBoxIncludeViewer.setName("jCheckBox_includeViewer");

			itsCheckBoxIncludeAutoLaunch = new JCheckBox();
			aDICOMDirPanel.add(itsCheckBoxIncludeAutoLaunch, new GridBagConstraints(0, aCheckBoxGridY++, 2, 1, 0.0, 0.0,  GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 5, 5), 0, 0));
			itsCheckBoxIncludeAutoLaunch.setText("Auto-Launch Patient when CD/DVD is loaded");
			itsCheckBoxIncludeAutoLaunch.setSelected(itsIncludeAutoLaunch);
			itsCheckBoxIncludeAutoLaunch.setName("jCheckBox_autoLaunchPatient");

			JPanel aPanel = new JPanel();
			aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.X_AXIS));

			itsCharSetLabel = new JLabel("Character Set : ");
			aPanel.add(itsCharSetLabel);

			itsCharSetComboBox = new JComboBox<>();
			// Initial model; updateCharSetOptions rebuilds it and sets the selection each time a
			// new study is loaded.
			ComboBoxModel<CharSetOption> aComboBoxModel =	new DefaultComboBoxModel<>(new CharSetOption[]{CharSetOption.ASCII, CharSetOption.LATIN1, CharSetOption.AUTO});
			itsCharSetComboBox.setModel(aComboBoxModel);
			aPanel.add(itsCharSetComboBox);

			// Placed at row aCheckBoxGridY - 2, which is 13 after the auto-launch row, so the
			// character-set picker sits in column 2 beside the viewer check box.
			aDICOMDirPanel.add(aPanel, new GridBagConstraints(2, aCheckBoxGridY - 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 120, 5, 5), 0, 0));

			dndProgresslabel = WidgetFactory.getInstance().getShadedLabel("Download progress", new Color(240, 240, 240), Color.BLACK);
			dndProgresslabel.setVisible(false);
			// Progress labels and bars stay hidden in selection mode; resetForCDBurn shows them
			// and resetForSelection hides them again.
			aDICOMDirPanel.add(dndProgresslabel, new GridBagConstraints(0, aCheckBoxGridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 5, 5), 0, 0));

			// Range 1 to 100, matching the percentages the download and burn callbacks pass to
			// setValue.
			itsDnDProgressBar = new JProgressBar(1, 100);
			itsDnDProgressBar.setValue(1);
			itsDnDProgressBar.setStringPainted(true);
			itsDnDProgressBar.setVisible(false);
			aDICOMDirPanel.add(itsDnDProgressBar, new GridBagConstraints(1, aCheckBoxGridY, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));

			// The download row is 15; bumping the counter puts the burn progress on row 16.
			aCheckBoxGridY++;

			cdbProgressLabel = WidgetFactory.getInstance().getShadedLabel("CD/DVD Burn progress", new Color(240, 240, 240), Color.BLACK);
			cdbProgressLabel.setVisible(false);
			aDICOMDirPanel.add(cdbProgressLabel, new GridBagConstraints(0, aCheckBoxGridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 5, 5), 0, 0));

			itsCDBProgressBar = new JProgressBar(1, 100);
			itsCDBProgressBar.setValue(1);
			itsCDBProgressBar.setStringPainted(true);
			itsCDBProgressBar.setVisible(false);
			aDICOMDirPanel.add(itsCDBProgressBar, new GridBagConstraints(1, aCheckBoxGridY, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));

			JPanel aTablePanel = new JPanel();
			GridBagLayout aTableLayout = new GridBagLayout();
			aTableLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
			aTableLayout.rowHeights = new int[] {7, 7, 2};
			aTableLayout.columnWeights = new double[] {0.0, 0.0, 0.1};
			aTableLayout.columnWidths = new int[] {100, 100, 100};
			aTablePanel.setLayout(aTableLayout);

			JLabel aStudyListLabel = WidgetFactory.getInstance().getShadedLabel("Study List", new Color(240, 240, 240), Color.BLACK);
			aTablePanel.add(aStudyListLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

			// Passing this registers the dialog for selection changes, which go to
			// notifyTableSelectionChanged.
			itsStudyTable = new StudyCheckBoxTable(this);

			JScrollPane aScrollPane = new JScrollPane(itsStudyTable);
			aScrollPane.setMinimumSize(new Dimension(600, 100));
			aTablePanel.add(aScrollPane, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			JSeparator aSeparator1 = new JSeparator();
			aTablePanel.add(aSeparator1, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));

			getContentPane().add(aTablePanel, new GridBagConstraints(0, 1, 5, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

			// Restores whether the options panel was expanded, defaulting to expanded;
			// setCollapsiblePanelPref writes the state back on every OK/Cancel and on dispose.
			boolean isCollapasablePanelVisible = PreferenceManager.getInstance().getPreferenceAsBoolean("DicomDirCollapsablePanel", true);

			itsCollapsiblePanel = new CollapsiblePanel(aDICOMDirPanel,BorderLayout.CENTER,null,isCollapasablePanelVisible);

			itsCollapsiblePanel.setTitleForPanel("CD/DVD Preferences");

			getContentPane().add(itsCollapsiblePanel, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			m_okCancelPanel = new OkCancelPanel();

			getContentPane().add(m_okCancelPanel, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			m_okCancelPanel.addActionListener(this);

			// Only the text changes; actionPerformed still tells the buttons apart by the command
			// strings OK and CANCEL.
			m_okCancelPanel.getBtnOk().setText("Create");

			itsMessageLabel = new JLabel(itsMessage);
			itsMessageLabel.setVisible(false);
			itsMessageLabel.setForeground(Color.YELLOW);
			// Shares row 3 with the OK/Cancel panel, offset by a 20-pixel left inset, and stays
			// hidden until showWarningMessage(true).
			getContentPane().add(itsMessageLabel, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));

			// Makes Enter trigger Create.
			getRootPane().setDefaultButton(m_okCancelPanel.getBtnOk());

			setSize(m_defaultWdith, m_defaultHeight);

			if(!isContains)
			{
				setMinimumSize(new java.awt.Dimension(700, 575));
			}
			else
			{
				setMinimumSize(new java.awt.Dimension(600, 475));
			}

			// Sizes the window from the layout's preferred sizes after the minimum size is set.
			pack();
		}
		catch (Exception anException) 
		{
			// Errors are logged and not rethrown, so construction continues with whatever controls
			// were built.
			itsLogger.warn( "Error initializing DICOM DIR UI", anException);
		}

	}

	/**
	 * Returns the second viewer's display name only when the value equals that constant's string,
	 * ignoring case; null, empty or any other value yields the PACS viewer's display name.
	 */
	private String formatViewerPref( String theViewerPrefValue){
		if( StringUtils.isNullOrEmpty( theViewerPrefValue) ||
				( !StringUtils.isNullOrEmpty( theViewerPrefValue) && !ViewerForCDBurn.EFILM_LITE_VIEWER.toString().equalsIgnoreCase( theViewerPrefValue))){
			return ViewerForCDBurn.PACS_VIEWER.getDisplayName();
		}
		return ViewerForCDBurn.EFILM_LITE_VIEWER.getDisplayName();
	}

	/**
	 * Entry point for opening the dialog for one study: it creates the shared dialog on first use,
	 * brings an already-listed study to the front, and otherwise loads the study and its priors on
	 * a background thread while the dialog is shown.
	 */
	public static void showDialog( javax.swing.JFrame theOwner, final JPanel theMsgDisplayPanel, final String theStudyInstanceUid, final StudyLocator theStudyLocator, String patientID, String patientIDIssuer,  String patientName, String patientDOB, String patientSex,final CDBurnOperationNotifier aNotifier,String studyDate,String patientAge)
	{
		System.gc();

		// Later calls reuse the existing dialog, so each new study's rows join the same table as
		// secondary studies.
		if( instance == null )
		{
			instance = new DICOMDirDialog(theOwner, patientName, patientID, patientIDIssuer, patientDOB, patientSex, studyDate,patientAge);
			instance.setLocationRelativeTo( theMsgDisplayPanel);
			// The caller's notifier replaces the default set in initialzeVariables, and the caller
			// receives the burn start, failure and completion events.
			instance.itsCDBurnNotifier = aNotifier;
			instance.setMsgDisplayPanel(theMsgDisplayPanel);
			instance.studyPriors = new DicomDirPrimaryStudyPriorsBuilder();
		}

		// Checked after the instance exists so an active burn is left undisturbed; the dialog is
		// neither shown nor updated.
		if( burnInProgress )
		{
			return;
		}

		// A non-null result means the study is already in the table; it is promoted and shown
		// without loading again.
		SelectableStudy aSelectableStudy = instance.itsStudyTable.getSelectableStudy(theStudyInstanceUid);
		if( aSelectableStudy != null )
		{
			instance.itsStudyTable.promoteSelectableStudy(aSelectableStudy);
			instance.setVisible(true);
			instance.setAlwaysOnTop(true);
			return;
		}
		// Reloads the character-set choice from the site preference before each new study load.
		instance.updateCharSetOptions();
		// Loading runs off the calling thread so the dialog can appear at once with a spinner over
		// the table.
		Thread aThread = new Thread("Load Study and Priors")
		{
			public void run() 
			{
				SpinningProgressIndicator aSpinningProgressIndicator = null;
				try 
				{
					aSpinningProgressIndicator =  new SpinningProgressIndicator(instance.itsStudyTable);
					aSpinningProgressIndicator.setText("Loading Study and Priors...");
					instance.updateStudyTable(theStudyInstanceUid, theStudyLocator);
					// After loading, always-on-top is dropped so the dialog can go behind other
					// windows.
					instance.setAlwaysOnTop(false);
				} 
				catch (Exception anException) 
				{
					itsLogger.error( anException.getMessage(), anException);
				} 
				finally 
				{
					if(aSpinningProgressIndicator != null)
						aSpinningProgressIndicator.dispose();
				}
			}
		};
		aThread.start();
		// Shown immediately, before the loading thread finishes.
		instance.setVisible(true);
		instance.setAlwaysOnTop(true);
		instance.setAlwaysOnTop(true);

	}

	/**
	 * Resolves priors for the study, starts an archive-availability check for server-hosted
	 * studies, and adds the rows; any failure is logged and shown to the user.
	 */
	public void updateStudyTable(final String theStudyInstanceUID, final StudyLocator theStudyLocator)
	{
		try
		{
			// Must run first: addStudyAndPriorsToStudyTable and the availability thread both read
			// results from studyPriors.
			studyPriors.determinePriors(theStudyInstanceUID, theStudyLocator);
			// File-based studies skip the availability check.
			if(!theStudyLocator.isFileURL())
			{
				Thread primaryStudyAvailabilityStatus = new Thread("Primary Study Availability Status")
				{
					@Override
					public void run()
					{
						// The lookup takes the timeout constant and may return null, which the
						// check below tolerates.
						AvailabilityStatusClient.AvailabilityStatusContainer  primaryStudyStatus = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(
								theStudyInstanceUID, false, PRIMARY_STUDY_AVAILABILITY_STATUS_TIMEOUT);

						// the primary study has to be requested from the archive first
						if( primaryStudyStatus != null && primaryStudyStatus.getAvailabilityStatus() == -5)
						{
							SwingInvoker.runInEventDispatcher(new Runnable()
							{
								public void run()
								{
									// The archive request uses the study or its derived study, as
									// returned by the DicomDirStudy.
									final Study t = studyPriors.getStudy(theStudyInstanceUID).getStudyOrDerivedStudy();
									RequestFromArchiveDialog.showDialog(t.getStudyInstanceUID(), t.getAccessionNumber(), t.getPatientID(), t.getPtIDIssuer()
											, t.getPatientName(), t.getStudyDate(), t.getStudyTime(), AUTO_DEARCHIVE_TIMEOUT);
								}
							}, true);
						}
					}
				};
				primaryStudyAvailabilityStatus.start();
			}
			// Runs without waiting for the availability thread, so the table fills while the
			// status check is still running.
			addStudyAndPriorsToStudyTable(theStudyInstanceUID);
		}catch(Exception anException)
		{
			itsLogger.error(anException.getMessage(), anException);
			showMessageDialog("Error while retrieving Primary or Prior study information.");
		}
	}

	/**
	 * Adds the primary row, then its priors, refreshing the primary row after each addition, and
	 * switches the study types so later calls add secondary studies.
	 */
	public void addStudyAndPriorsToStudyTable(String studyInstanceUID) 
	{
		try
		{
			DicomDirStudy primaryStudy = studyPriors.getStudy(studyInstanceUID);
			// The table returns the model index of the new row.
			int aPrimaryStudyModelIndex = itsStudyTable.add(studyInstanceUID, primaryStudy, null, true, itsPrimaryStudyType);
			// Converted to a view index because the table's view order may differ from model
			// order.
			int aPrimaryStudyViewIndex = itsStudyTable.convertRowIndexToView(aPrimaryStudyModelIndex);
			itsStudyTable.update(aPrimaryStudyViewIndex);
			if( studyPriors.getPriorsFor(primaryStudy).size() > 0 )
			{
				// Priors start checked unless the user preference StudyExportSelectPriors is
				// false; the default is true.
				boolean aSelectPriorsFlag = PreferenceManager.getInstance().getPreferenceAsBoolean("StudyExportSelectPriors", true);
				itsStudyTable.addPriors(studyInstanceUID, studyPriors.getPriorsFor(primaryStudy), null, aSelectPriorsFlag, itsPriorStudyType);
				// Recomputed because adding the priors can change where the primary row appears in
				// the view.
				aPrimaryStudyViewIndex = itsStudyTable.convertRowIndexToView(aPrimaryStudyModelIndex);
				itsStudyTable.update(aPrimaryStudyViewIndex);	    	
			}
			// Only the first study loaded into a dialog is Primary; every later one becomes
			// Secondary with SecondaryPrior priors.
			if (itsPrimaryStudyType == StudyType.Primary)
			{
				itsPrimaryStudyType = StudyType.Secondary;
				itsPriorStudyType = StudyType.SecondaryPrior;
			}
			// Records a timing only when the application was started with the automationMode
			// argument.
			if (ViewerApplication.isArgumentPresent("automationMode") )
			{
				PerformanceMetrics.getInstance().addDocumentViewerTiming(studyInstanceUID, System.currentTimeMillis());
			}

		}catch(Exception anException)
		{
			itsLogger.error(anException.getMessage(), anException);
			showMessageDialog(anException.getMessage());
		}
	}

	/**
	 * Rebuilds the combo from the site preference cdBurnCharacterSets; a valid name shows all
	 * three options with that one selected, while an invalid name leaves only ASCII and hides the
	 * combo and its label.
	 */
	private void updateCharSetOptions()
	{
		itsCharSetComboBox.removeAllItems();
		String aCharSetString = PreferenceManager.getInstance().getSitePreference("cdBurnCharacterSets");

		// An unset site value falls back to ASCII.
		if( StringUtils.isNullOrEmpty(aCharSetString))
		{
			aCharSetString = "ASCII";
		}
		// Upper-casing lets lower-case site values match the enum names; for example, latin1
		// becomes LATIN1 and selects that option.
		aCharSetString = aCharSetString.toUpperCase();
		try
		{
			ComboBoxModel<CharSetOption> aComboBoxModel = new DefaultComboBoxModel<>(new CharSetOption[]{CharSetOption.ASCII, CharSetOption.LATIN1, CharSetOption.AUTO});
			itsCharSetComboBox.setModel(aComboBoxModel);
			itsCharSetComboBox.setSelectedItem(CharSetOption.valueOf(aCharSetString));
		}
		catch( Exception ex)
		{
			itsLogger.error("Invalid character set(s): " + aCharSetString);
			// An unknown name makes valueOf throw; the combo is reduced to ASCII alone.
			itsCharSetComboBox.removeAllItems();
			itsCharSetComboBox.addItem(CharSetOption.ASCII);
			itsCharSetComboBox.setSelectedIndex(0);
		}

		// The combo is shown only when it offers a choice: three items after a valid name, one
		// after an invalid one.
		boolean aVisibleFlag = itsCharSetComboBox.getModel().getSize() > 1;

		itsCharSetComboBox.setVisible(aVisibleFlag);
		itsCharSetLabel.setVisible(aVisibleFlag);
	}

	/**
	 * Resolves the destination: the cached static value if its drive still exists; on first use,
	 * the burner path when Burner reports one, otherwise the saved preference if its drive exists,
	 * and otherwise the cache directory in m_strDestination.
	 */
	private String getLastStudyExportPath()
	{
		if( itsLastStudyExportPath == null )
		{
			// A non-null burner path is taken on first use without the drive check applied to
			// saved paths.
			String aCDBurnerPath = Burner.getCDBurnerPath();
			if( aCDBurnerPath == null )
			{
				// Read from the user preference node for this package under the class-name key.
				Preferences aPreferences = Preferences.userNodeForPackage(getClass());
				itsLastStudyExportPath = aPreferences.get(this.getClass().getName() + LAST_STUDY_EXPORT_PATH, null);
				if(itsLastStudyExportPath == null)
				{
					itsLastStudyExportPath = m_strDestination;
				}
				else if( ! isDriveExist(itsLastStudyExportPath) )
				{
					itsLastStudyExportPath = m_strDestination;
				}
			}
			else
			{
				itsLastStudyExportPath = aCDBurnerPath;
			}
		}
		else if( ! isDriveExist(itsLastStudyExportPath) )
		{
			// Rechecked on later calls, so a cached path on a removed drive falls back to the
			// cache directory.
			itsLastStudyExportPath = m_strDestination;
		}

		return itsLastStudyExportPath;
	}

	/**
	 * Tests whether a path starts with any file-system root, ignoring case; for example, C:\Data
	 * becomes c:\data, which starts with the root c:\, so it returns true. Null returns false.
	 */
	private boolean isDriveExist(String theFolderPath)
	{
		if( theFolderPath == null )
		{
			return false;
		}

		theFolderPath = theFolderPath.toLowerCase();
		// Roots come from File.listRoots, so only drives present right now count.
		File[] aDriveRootList = File.listRoots();
		String aDrive = null;
		for(int anIndex = 0; anIndex < aDriveRootList.length; anIndex++)
		{
			aDrive = aDriveRootList[anIndex].getPath().toLowerCase();
			if( theFolderPath.startsWith(aDrive) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the site-governed options only when their site policy is USER_SELECTABLE, always
	 * writes the four ungoverned options, and stores the destination both in java.util.prefs and
	 * in the static cache.
	 */
	private void savePreferences()
	{
		PreferenceManager preferenceManager = PreferenceManager.getInstance();

		// The site value is compared as a raw string; a missing entry yields the given default,
		// which is not USER_SELECTABLE, so the user preference is left as it was.
		if(StudyExportCADMarkingPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnIncludeCADMarkingsSelection", StudyExportCADMarkingPreferences.ALWAYS_OFF.toString())))
		{
			preferenceManager.setPreference("includeCADMarkingsInBurnCD", itsIncludeCADMarkings);
		}

		if(StudyExportUseJPEG2000EncodingPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnUseJPEG2000EncodingSelection", StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON.toString())))
		{
			preferenceManager.setPreference("StudyExportUseJPEG2000Encoding", itsUseJPEG2000Encoding);
		}

		if(StudyExportPRPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnIncludePRSelection", StudyExportPRPreferences.ALWAYS_OFF.toString())))
		{
			preferenceManager.setPreference("includeAnnotationsForDICOMDir", itsIncludePRObjects);
		}

		if(StudyExportRegPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnIncludeRegSelection", StudyExportRegPreferences.ALWAYS_OFF.toString())))
		{
			preferenceManager.setPreference("includeRegObjectsForDICOMDir", itsIncludeRegObjects);
		}

		if(StudyAUDicomPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnIncludeAUSelection", StudyAUDicomPreferences.ALWAYS_OFF.toString())))
		{
			preferenceManager.setPreference("includeAUDICOMDir", itsIncludeAU);
		}
		
		if(StudyExportOtherUnviewableInstancesPreferences.USER_SELECTABLE.toString().equals(preferenceManager.getSitePreference("cdBurnIncludeOtherUnviewableInstancesSelection", StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF.toString())))
		{
			preferenceManager.setPreference("includeOtherUnviewableInstancesInBurnCD", itsIncludeOtherUnviewableInstances);
		}

		// These four options have no site policy, so the user's choice is always saved.
		preferenceManager.setPreference("includeAutoLaunchForDICOMDir", itsIncludeAutoLaunch);
		preferenceManager.setPreference("includeKeyImagesForDICOMDir", itsIncludeKeyImages);
		preferenceManager.setPreference("includeReportsForDICOMDir", itsIncludeReports);
		preferenceManager.setPreference("includeViewerOnDiscForDICOMDir", itsIncludeViewerOnDisc);
		// Stores the destination under the same key that getLastStudyExportPath reads, so the next
		// dialog opens at this path.
		Preferences aPreferences = Preferences.userNodeForPackage(getClass());
		aPreferences.put(this.getClass().getName() + LAST_STUDY_EXPORT_PATH, m_strDestination);
		itsLastStudyExportPath = m_strDestination;
	}

	/**
	 * Routes OK/Cancel panel events by their command strings, and the Browse button by its action
	 * command.
	 */
	public void actionPerformed(ActionEvent theActionEvent)
	{

		if ( theActionEvent.getSource() == m_okCancelPanel) 
		{							
			// The expanded state of the options panel is saved before either button is handled, so
			// closing keeps the choice too.
			setCollapsiblePanelPref();
			if( theActionEvent.getActionCommand() == "CANCEL" )
			{
				// Cancel during a download stops it and returns to selection mode instead of
				// closing. A second Cancel closes the dialog. Cancel does nothing while the disc
				// is being written.
				if( downloader != null )
				{
					downloader.terminateDownload();
					downloader = null;
					resetForSelection();
					burnInProgress = false;
				}
				else if( !burnInProgress )
				{
					this.dispose();
				}
			}//end if cancel button click
			else if( theActionEvent.getActionCommand() == "OK" )
			{
				// Returns nothing: it starts validation, and a passed validation leads on to
				// exportStudy.
				isValidData();
			}//end if ok button click
		}
		else if( theActionEvent.getActionCommand() == BROWSEDESTINATION_OPTION )
		{
			// The chooser returns the previous path when cancelled, so the destination is
			// unchanged.
			m_strDestination = showFileChooserDialog( m_strDestination, "Choose the DICOMDir Destination", m_textDestination);
		}

	}

	/**
	 * This method shown dialog which allow to user to select directory from local system.
	 * 
	 * @param theCurrentDirectory Initial work directory.
	 * @param theTitle Title of dialog.
	 * @param theField TextField for display selected path.
	 * @return Selected path.
	 */
	private String showFileChooserDialog( String theCurrentDirectory, String theTitle, JTextField theField) 
	{

		// Opens a directories-only chooser at the given path and returns the chosen absolute path,
		// or the given path unchanged when the user cancels; on approval it also updates the
		// field's text and tooltip.
		File aCurrentDirectory = new File(theCurrentDirectory);
		JFileChooser aFileChooser = new JFileChooser();

		aFileChooser.setCurrentDirectory(aCurrentDirectory);
		aFileChooser.setDialogTitle(theTitle);
		aFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Blocks until the user closes the chooser.
		int aReturnVal = aFileChooser.showOpenDialog(this);

		if (aReturnVal == JFileChooser.APPROVE_OPTION) 
		{

			theCurrentDirectory = aFileChooser.getSelectedFile().getAbsolutePath();
			theField.setText(theCurrentDirectory);
			theField.setToolTipText(theCurrentDirectory);
		}
		return theCurrentDirectory;
	}
	/**
	 * This method checks the destination and the study selection made by the user
	 * and then starts validating the selected studies.
	 */
	private void isValidData()
	{
		// The field holds the path last picked through Browse or restored from preferences.
		m_strDestination = m_textDestination.getText();
		File aFilePath = new File(m_strDestination);
		// A destination that does not exist passes this check.
		if(aFilePath.exists())
		{
			File[] aContent = aFilePath.listFiles();
			if ( aContent.length > 0 )
			{
				// Answering Yes opens the Browse chooser straight away.
				if( showConfirmDialog("Selected destination is not empty.\nDo you want to choose different destination?"))
				{
					m_btnDestinationBrowser.doClick();
				}
				return; //a non-empty destination never proceeds, whatever the answer
			}
		}
		// An empty selection stops here with a message.
		itsSelectedStudyList = itsStudyTable.getSeletedStudyGroupList();
		if( itsSelectedStudyList.size() <= 0 )
		{
			showMessageDialog("Atleast one study must be selected.");
			return;
		}

		// Disabled boxes were set from forced site policies, so copying every box here carries
		// those forced values into the request.
		itsIncludeReports = itsCheckBoxIncludeReports.isSelected();
		itsIncludeKeyImages = itsCheckBoxIncludeKeyImages.isSelected();
		itsIncludePRObjects = itsCheckBoxIncludePRObjects.isSelected();
		itsIncludeRegObjects = itsCheckBoxIncludeRegObjects.isSelected();
		itsIncludeCADMarkings = itsCheckBoxIncludeCAD.isSelected();
		itsIncludeOtherUnviewableInstances = itsCheckBoxIncludeOtherUnviewableInstances.isSelected();
		itsUseJPEG2000Encoding = itsCheckBoxUseJPEG2000Encoding.isSelected();
		itsIncludeViewerOnDisc = itsCheckBoxIncludeViewer.isSelected();
		itsIncludeAutoLaunch = itsCheckBoxIncludeAutoLaunch.isSelected();
		itsIncludeAU = itsCheckBoxIncludeAU.isSelected();
		// Saved before validation starts, so the choices persist even if validation fails.
		savePreferences();

		// Callbacks run on the validator thread; each dialog is preceded by setSynthLookAndFeel,
		// and the pass and fail callbacks reset to the system look and feel.
		studyValidatorNotifier = new Notifier()
		{
			public void validationPassed(DicomDirStudyValidator theValidator)
			{
				// Goes through the static instance, which is this dialog while it is open.
				LookAndFeelManager.resetSystemLookAndFeel();
				DICOMDirDialog.instance.exportStudy();
			}

			public void validationFailed(DicomDirStudyValidator theValidator)
			{
				LookAndFeelManager.resetSystemLookAndFeel();
			}

			public boolean handleWarning(Warnings theWarning)
			{
				// The returned boolean is the user's answer, true for Yes.
				LookAndFeelManager.setSynthLookAndFeel();
				return JOptionPane.showConfirmDialog(null, warningMessages.get(theWarning), "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
			}

			public void handleError(Errors theError,SelectableStudy aStudy)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				switch(theError)
				{
				case STUDY_HAS_NO_IMAGES:
				{
					// The study's accession number, modality, date/time and description are added
					// only when the study object is available.
					StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("<html>").append("The following study contains no viewable instances");
					if (aStudy != null && aStudy.getDicomDirStudy().getStudy() != null)
					{
						errorMessage
						.append(":<br>").append(TABSPACE).append(
						"Accession Number: ")
						.append(
								aStudy.getDicomDirStudy().getStudy()
								.getAccessionNumber()).append("<br>")
								.append(TABSPACE)
								.append("Modality: ")
								.append(
										aStudy.getDicomDirStudy().getStudy()
										.getModality())
										.append("<br>")
										.append(TABSPACE)
										.append("Study Date/Time: ")
										.append(
												aStudy.getDicomDirStudy().getStudy()
												.getStudyDate())
												.append("/")
												.append(
														aStudy.getDicomDirStudy().getStudy()
														.getStudyTime()).append("<br>")
														.append(TABSPACE)
														.append("Study Description: ")
														.append(
																aStudy.getDicomDirStudy().getStudy()
																.getStudyDescription())
																.append("<br>Please deselect this study before proceeding with the burn process.").append("</html>");

					}
					JOptionPane.showMessageDialog(null, errorMessage.toString());
					break;
				}
				// These four errors show the fixed texts from errorMessages.
				case CHECKING_QC_OPERATION:
				case RETRIEVING_STUDY_INFO:
				case QC_OPERTAION_IN_PROGRESS:
				case STUDY_INCONSISTENT_STATE:
					JOptionPane.showMessageDialog(null, errorMessages.get(theError));
					break;
				}
			}
		};
		// Runs on its own thread so server checks do not block the dialog.
		Thread aThread = new Thread(new DicomDirStudyValidator(itsSelectedStudyList ,studyValidatorNotifier,itsLogger));
		aThread.start();
	}

	public JPanel getMsgDisplayPanel()
	{
		return itsMsgDisplayPanel;
	}

	public void setMsgDisplayPanel(JPanel theMsgDisplayPanel)
	{
		itsMsgDisplayPanel = theMsgDisplayPanel;
	}

	/**
	 * Switches the dialog to progress mode, marks the burn as started, and downloads the selected
	 * studies on a new thread; the download notifier then builds the DICOMDIR request and starts
	 * the writing thread.
	 */
	private void exportStudy()
	{
		try
		{
			// From here the option controls are hidden and the table is disabled until
			// resetForSelection.
			resetForCDBurn();
			burnInProgress = true;

			DicomDirStudyDownloader.DownloadNotifier  notifier = new DicomDirStudyDownloader.DownloadNotifier()
			{
				// Shows the downloader's message and percentage on the download bar.
				public void downloadProgress( String theDownloadMsg,int theDownloadPercentage)	
				{
					itsDnDProgressBar.setString(theDownloadMsg);
					itsDnDProgressBar.setValue(theDownloadPercentage);
					itsDnDProgressBar.invalidate();
					DICOMDirDialog.instance.repaint();
				}

				// Shows the error, returns to selection mode and clears the burn flag, so the user
				// can adjust and try again.
				public void downloadFailed(Exception exception)
				{
					LookAndFeelManager.setSynthLookAndFeel();
					JOptionPane.showMessageDialog(null, exception.getMessage());
					instance.resetForSelection();
					burnInProgress = false;
				}

				public void downloadCompleted(SelectableStudyGroupList theSelectableStudyGroupList)
				{
					// Cleared first so Cancel no longer aborts anything; with burnInProgress still
					// true, Cancel then does nothing.
					downloader = null;
					// Each flag captured in isValidData turns on one part of the request; options
					// left off are simply not requested.
					DicomDirRequest aDicomDirRequest = new DicomDirRequest();
					aDicomDirRequest.setDDRLocation( m_strDestination);
					aDicomDirRequest.setStudyGroupList(theSelectableStudyGroupList);

					if ( itsIncludeReports)
					{				
						aDicomDirRequest.includeReports();
					}
					
					if (itsIncludeAU)
					{
						aDicomDirRequest.includeAUClip();
					}

					if( itsIncludePRObjects)
					{
						aDicomDirRequest.includeAnnotation();
					}

					

					if (itsIncludeRegObjects)
					{
						aDicomDirRequest.includeRegObjects();
					}

					if( itsIncludeKeyImages)
					{
						aDicomDirRequest.includeKeyImages();
					}

					if(itsIncludeOtherUnviewableInstances)
					{
						aDicomDirRequest.includeOtherUnviewableInstance();
					}

					if (itsIncludeAutoLaunch)
					{
						aDicomDirRequest.includeAutoLaunch();
					}

					if ( itsIncludeViewerOnDisc)
					{
						aDicomDirRequest.includeViewer();
					}

					if (itsIncludeCADMarkings)
					{
						aDicomDirRequest.includeCADMarkingsinCDBurn();
					}

					// Set only when true; otherwise the request keeps its own setting.
					if (itsUseJPEG2000Encoding)
					{
						aDicomDirRequest.setSaveImagesInJ2K( itsUseJPEG2000Encoding);
					}
					aDicomDirRequest.setMsgDisplayPanel(itsMsgDisplayPanel);
					// The cast holds because the combo's model holds only CharSetOption values.
					aDicomDirRequest.setCharSetOption( (CharSetOption) itsCharSetComboBox.getSelectedItem());

					DicomDirResult aDicomDirResult = new DicomDirResult();

					try
					{
						// A failure to create or add the tray icon is logged and the burn still
						// starts.
						itsCDBurnTrayIcon = new TrayIcon(LoadImages.getImage("cbburn.png").getImage(),"Dicom Dir Inprogress");
						SystemTray.getSystemTray().add(itsCDBurnTrayIcon);
						// Kept in a field so the burn handlers can remove it along with the icon.
						itsCDBurnTrayIconAdapter = new MouseAdapter() 
						{												
							public void mouseClicked(MouseEvent theE)
							{
								super.mouseClicked(theE);
							}
						};
						itsCDBurnTrayIcon.addMouseListener(itsCDBurnTrayIconAdapter);
					}
					catch( Exception anException)
					{
						itsLogger.error( "Exception caught while creating tray icon for CD/DVD burning", anException);
					}

					// The dialog is passed as the feedback listener, so DicomDir's progress events
					// arrive in updateDICOMDirProgress on that thread.
					CreateDicomDirThread aDicomDirThread = new CreateDicomDirThread( aDicomDirRequest, aDicomDirResult,DICOMDirDialog.instance);

					if( aDicomDirThread != null )
					{
						aDicomDirThread.start();
					}
					itsLogger.info("Creating DicomDir in: " + aDicomDirRequest.getDDRLocation());
				}
			};

			// Until this thread assigns downloader, Cancel does nothing, because burnInProgress is
			// already true.
			Thread downloaderThread = new Thread(new Runnable() 
			{
				public void run()
				{
					try
					{
						Thread.currentThread().setName("DICOMDir_DownloaderThread");
						// Assigned before downloading so Cancel can call terminateDownload on it.
						downloader = new DicomDirStudyDownloader();
						downloader.downloadStudies(itsSelectedStudyList.values(), notifier);
					}catch( Exception e)
					{
						itsLogger.error( e.getMessage(), e);
					}
				}
			});
			downloaderThread.start();
		}
		catch( Exception anException)
		{
			// A failure while starting the download clears the flag so the dialog can be used or
			// closed again.
			itsLogger.error( anException.getMessage(), anException);
			burnInProgress = false;
		}
	}

	/**
	 * Mirror of resetForCDBurn: shows every option control again, hides and clears the progress
	 * bars, and re-enables the study table.
	 */
	private void resetForSelection()
	{
		m_labelDestination.setVisible(true);
		itsCharSetComboBox.setVisible(true);
		itsCharSetLabel.setVisible(true);
		m_textDestination.setVisible(true);
		m_btnDestinationBrowser.setVisible(true);
		itsCheckBoxIncludeAU.setVisible(true);
		itsCheckBoxIncludeReports.setVisible(true);
		itsCheckBoxIncludeKeyImages.setVisible(true);
		itsCheckBoxIncludePRObjects.setVisible(true);
		itsCheckBoxIncludeRegObjects.setVisible(true);
		itsCheckBoxIncludeOtherUnviewableInstances.setVisible(true);
		itsCheckBoxIncludeCAD.setVisible(true);
		itsCheckBoxUseJPEG2000Encoding.setVisible(true);
		itsCheckBoxIncludeViewer.setVisible(true);
		itsCheckBoxIncludeAutoLaunch.setVisible(true);
		itsSeparator2.setVisible(true);
		itsPatientSelcectionWarningLabel.setText("");
		m_okCancelPanel.getBtnOk().setVisible(true);
		itsCollapsiblePanel.setTitleForPanel("CD/DVD Preferences");
		dndProgresslabel.setVisible(false);
		itsDnDProgressBar.setVisible(false);
		cdbProgressLabel.setVisible(false);
		itsCDBProgressBar.setVisible(false);
		itsDnDProgressBar.setString(null);
		itsDnDProgressBar.setValue(0);
		itsCDBProgressBar.setString(null);
		itsCDBProgressBar.setValue(0);
		// Re-enables the table that resetForCDBurn disabled for the burn.
		itsStudyTable.setEnabled(true);
		getRootPane().revalidate();
	}

	/**
	 * Hides the options, destination and Create button, shows both progress bars and disables the
	 * table so the selection cannot change mid-burn.
	 */
	private void resetForCDBurn()
	{
		itsCharSetComboBox.setVisible(false);
		itsCharSetLabel.setVisible(false);
		m_labelDestination.setVisible(false);
		m_textDestination.setVisible(false);
		m_btnDestinationBrowser.setVisible(false);
		itsCheckBoxIncludeAU.setVisible(false);
		itsCheckBoxIncludeReports.setVisible(false);
		itsCheckBoxIncludeKeyImages.setVisible(false);
		itsCheckBoxIncludePRObjects.setVisible(false);
		itsCheckBoxIncludeRegObjects.setVisible(false);
		itsCheckBoxIncludeCAD.setVisible(false);
		itsCheckBoxIncludeOtherUnviewableInstances.setVisible(false);
		itsCheckBoxUseJPEG2000Encoding.setVisible(false);
		itsCheckBoxIncludeViewer.setVisible(false);
		itsCheckBoxIncludeAutoLaunch.setVisible(false);
		itsSeparator2.setVisible(false);
		itsPatientSelcectionWarningLabel.setText("");
		// Only Cancel remains, which can abort a download but has no effect once the disc is being
		// written.
		m_okCancelPanel.getBtnOk().setVisible(false);
		itsCollapsiblePanel.setTitleForPanel("CD/DVD burn progress");

		dndProgresslabel.setVisible(true);
		itsDnDProgressBar.setVisible(true);
		cdbProgressLabel.setVisible(true);
		itsCDBProgressBar.setVisible(true);
		itsStudyTable.setEnabled(false);
		getRootPane().revalidate();
	}

	/**
	 * Switches to the Synth look and feel before showing a modal message over this dialog.
	 */
	private void showMessageDialog(String theMessage)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		JOptionPane.showMessageDialog(this, theMessage);
	}

	/**
	 * Non-modal so updateDICOMDirProgress can carry on and dispose the dialog while the message is
	 * still open.
	 */
	private void showModelessMessageDialog( String theMessage)
	{
		JFrame aFrame = new JFrame();
		JOptionPane aOptionPane = new JOptionPane(theMessage);
		// Owned by a fresh, never-shown JFrame rather than this dialog.
		JDialog aDialog = aOptionPane.createDialog(aFrame, "Message");
		aOptionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		aDialog.setModal(false);
		aDialog.setVisible(true);
		aOptionPane.setVisible(true);
	}

	/**
	 * Returns true only when the user answers Yes.
	 */
	private boolean showConfirmDialog(String theMessage)
	{
		LookAndFeelManager.setSynthLookAndFeel();
		return JOptionPane.showConfirmDialog(this, theMessage, "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;	
	}

	/**
	 * Saves whether the options panel is expanded; the guard covers a panel that was never built.
	 */
	private void setCollapsiblePanelPref()
	{
		if (itsCollapsiblePanel != null)
		{
			(PreferenceManager.getInstance()).setPreference("DicomDirCollapsablePanel", itsCollapsiblePanel.isExpandedPanelVisible());
		}
	}

	/**
	 * Saves the panel state, closes the window, clears the burn flag, then frees the priors
	 * builder, clears the shared instance, stops any download and disposes the table on the event
	 * dispatch thread.
	 */
	public void dispose()
	{
		setCollapsiblePanelPref();		
		super.dispose();
		// Cleared here so a later showDialog is not blocked by a finished or abandoned burn.
		burnInProgress = false;
		// The cleanup runs inline on the event dispatch thread, otherwise it is queued there.
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				// Done through the static instance before it is cleared, since the builder belongs
				// to it.
				instance.studyPriors.freeInstance();
				instance = null;
				// A download still running when the dialog closes is stopped here.
				if( downloader != null )
				{
					downloader.terminateDownload();
				}
				downloader = null;

				if(itsStudyTable != null)
				{
					itsStudyTable.dispose();
					itsStudyTable = null;
				}
			}
		};
		if( SwingUtilities.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	/**
	 * Shows the selection's multi-patient warning text in the label beside the check boxes; the
	 * guard covers calls after dispose has cleared the table.
	 */
	public void notifyTableSelectionChanged()
	{
		if( this.itsStudyTable != null )
		{
			SelectableStudyGroupList aSeletedStudyGroupList = this.itsStudyTable.getSeletedStudyGroupList();
			itsPatientSelcectionWarningLabel.setText(aSeletedStudyGroupList.getMultiPatientWarningMsg());
		}
	}

	/**
	 * Only prints the request to standard output.
	 */
	public void instanceLoadingCompleted(DICOMInstanceLoadingRequest theRequest)
	{
		System.out.println(theRequest.toString());
	}

	/**
	 * Nothing to do for high-priority loads.
	 */
	public void highPriorityLoadingCompleted(DICOMInstanceLoadingRequest theRequest)
	{

	}

	/**
	 * Maps DicomDir's events onto the burn progress bar and the caller's notifier, passing along
	 * the studies listed in the table; completion closes the dialog, while failure returns it to
	 * selection mode and clears the burn flag.
	 */
	public void updateDICOMDirProgress(DICOMDirEventTag theEventTag, String theMessage, int thePercentage)
	{
		// Taken from the table model, so the notifier gets every listed study, not just the
		// selected ones.
		List<Study> aStudyList = itsStudyTable.getStudyCheckBoxTableModelModel().getStudyList();
		switch(theEventTag)
		{
		case CDBURNINGSTARTED:
			// The bar runs indeterminate until the first PROGRESS event gives a percentage.
			itsCDBProgressBar.setIndeterminate(true);
			itsCDBurnNotifier.CDBurnStart(aStudyList);
			itsCDBProgressBar.setString(theMessage);
			break;
		// For example, message Writing with 40 shows 40 on the bar and the text Writing 40%.
		case PROGRESS:
			itsCDBProgressBar.setIndeterminate(false);
			itsCDBProgressBar.setValue(thePercentage);
			itsCDBProgressBar.setString(theMessage + " " + thePercentage + "%");
			break;
		// Completion sets the bar to 100, shows a non-blocking message and notifies the caller
		// before the dialog is disposed.
		case COMPLETED:
			itsCDBProgressBar.setValue(100);
			itsCDBProgressBar.setString("Done");
			showModelessMessageDialog( "CD/DVD Burn completed");
			itsCDBurnNotifier.CDBurnCompleted(aStudyList);
			// The tray icon is null where the platform has no system tray.
			if (itsCDBurnTrayIcon != null) {
				itsCDBurnTrayIcon.removeMouseListener(itsCDBurnTrayIconAdapter);
				SystemTray.getSystemTray().remove(itsCDBurnTrayIcon);
			}
			// Disposing also clears burnInProgress and the shared instance.
			dispose();
			break;
		// The dialog stays open after a failure so the user can retry or cancel.
		case FAILED:
			itsCDBurnNotifier.CDBurnFailed(aStudyList);
			// The tray icon is null where the platform has no system tray.
			if (itsCDBurnTrayIcon != null) {
				itsCDBurnTrayIcon.removeMouseListener(itsCDBurnTrayIconAdapter);
				SystemTray.getSystemTray().remove(itsCDBurnTrayIcon);
			}
			resetForSelection();
			burnInProgress = false;
			break;
		}

	}
	/**
	 * Implemented by the caller passed to showDialog; updateDICOMDirProgress fires these with the
	 * table's study list.
	 */
	public static interface CDBurnOperationNotifier
	{
		public void CDBurnStart(List<Study> theStudyList);
		public void CDBurnFailed(List<Study> theStudyList);
		public void CDBurnCompleted(List<Study> theStudyList);
	}

	/**
	 * Runs DicomDir creation on a thread named CreateDicomDir so the event dispatch thread stays
	 * free while the disc is written.
	 */
	class CreateDicomDirThread extends Thread 
	{

		private DicomDirRequest itsDDRRequest;
		private DicomDirResult itsDDRResult;
		private DICOMDirFeedbackListener itsDicomDirFeedbackListener;

		CreateDicomDirThread( DicomDirRequest theRequest,  DicomDirResult theResult, DICOMDirFeedbackListener theDicomDirFeedbackListener)
		{
			super();
			setName("CreateDicomDir");
			itsDDRRequest = theRequest;
			itsDDRResult = theResult;
			itsDicomDirFeedbackListener = theDicomDirFeedbackListener;
		}
		public void run()
		{
			DicomDir aDicomDir = new DicomDir();
			if( aDicomDir != null )
			{
				// The listener is registered before createDicomDir starts, so the dialog receives
				// every progress event.
				aDicomDir.addDICOMDirFeedbackListener( itsDicomDirFeedbackListener);
				aDicomDir.createDicomDir( itsDDRRequest, itsDDRResult);
			}
		}
	}

	/**
	 * @brief determine if the supplied study availability status is valid for selection.
	 * 
	 * This method will return true if the supplied study availability status value represents one
	 * that can participate in the dicom dir sequence.
	 *  
	 * @param theAvailabilityStatus  study availability status value to check.
	 * 
	 * @return true if the study availability status can participate in the dicom dir sequence.
	 */
	public static boolean canSelect(int theAvailabilityStatus)
	{
		// Only the status value -3 is rejected; any other value, -5 included, returns true.
		if (theAvailabilityStatus == -3)
			return false;
		return true;
	}
	
	/**
	 * This method will show / hide the message label depending on input flag.
	 * @param aFlag : <code>boolean</code> type, if true shows the message label otherwise hides the message label.
	 */
	public void showWarningMessage(boolean aFlag)
	{
		// The label is assigned in initializeGUI, which logs and swallows its own exceptions, so
		// it can still be null here.
		if (itsMessageLabel != null)
			itsMessageLabel.setVisible(aFlag);
	}

}
