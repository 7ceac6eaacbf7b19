/*
 * Builds the small icon buttons, labels and separators shown in an exam title panel, one factory
 * method per action, all sharing a single instance. Icon maps are loaded once when the class is
 * initialised, and nearly every button is built through the four-argument getButton, which makes
 * it borderless and sizes it to its NORMAL icon. Most actions come from a command object's
 * createActionListenerWithSource, bound to a source such as the primary study window, the exam
 * panel or the patient dashboard. Many methods pass a null listener when the study window manager
 * is null, which leaves a button with no action. The lock button keeps its own state in its action
 * command, and the OrthoLink tooltip is cached in a static field after the first call.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.client.worklist.display.util.ActionLauncher;
import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.models.StudySynopsis;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.command.app.RetrieveComparisonStudies;
import com.torvodor.viewer.command.app.RetrieveFromArchive;
import com.torvodor.viewer.command.image.SaveSeries;
import com.torvodor.viewer.command.study.AssociateWorklist;
import com.torvodor.viewer.command.study.CommentsViewer;
import com.torvodor.viewer.command.study.CreateDICOMDir;
import com.torvodor.viewer.command.study.ERViewer;
import com.torvodor.viewer.command.study.ExamPanleOpenPrimaryViewerCommand;
import com.torvodor.viewer.command.study.GrantAccess;
import com.torvodor.viewer.command.study.OpenStudyInRISCommand;
import com.torvodor.viewer.command.study.OrderViewer;
import com.torvodor.viewer.command.study.RouteStudyCommand;
import com.torvodor.viewer.command.study.StudyDemographicsViewer;
import com.torvodor.viewer.command.study.TechnologistViewer;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.command.study.VoiceLink;
import com.torvodor.viewer.command.study.WorkflowStatus;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.worklist.definition.ActionItem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state; the only mutable state is the static OrthoLink tooltip cache, and
 * everything else is static icon maps read by the factory methods.
 */
public class ExamTitlePanelWidgetFactory {
	/**
	 * Used only by getLockStudyButton, when the name of the user holding a lock cannot be read.
	 */
	private static final Logger itsLogger = Logger.getLogger(ExamTitlePanelWidgetFactory.class);

	/** the one instance of this factory */
	private static final ExamTitlePanelWidgetFactory itsInstance = new ExamTitlePanelWidgetFactory();

	/**
	 * Passed to every icon map load and used as the separator height; getPsButton adds 5 to it,
	 * giving a height of 25.
	 */
	public static final int DEFAULT_ICON_SIZE = 20;
	/**
	 * Each map is keyed by IconState and handed to WidgetUtils.setIconStates; getButton also reads
	 * its NORMAL entry to size the button, so each map used there must contain NORMAL.
	 */
	private static final Map<IconState, Icon> lockedIconMap = LoadImages.getIconMap(
			"patdashboard/Locked.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> unlockedIconMap = LoadImages.getIconMap(
			"patdashboard/Unlocked.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> lockedDeniedIconMap = LoadImages.getIconMap(
			"patdashboard/LockedDeny.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> redIconMap = LoadImages.getIconMap(
			"patdashboard/RedFlag.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> greenIconMap = LoadImages.getIconMap(
			"patdashboard/GreenFlag.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> checkIconMap = LoadImages.getIconMap(
			"patdashboard/Check.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> secondaryStudyIconMap = LoadImages.getIconMap(
			"patdashboard/OSCViewer2.svgt", DEFAULT_ICON_SIZE);
	/**
	 * Null until the first getOrthoLinkButton call, then kept for the life of the class, so the
	 * base URL of the first study window manager seen decides the text for every later OrthoLink
	 * button.
	 */
	private static String itsOrthoLinkToolTip = null;
	private static final Map<IconState, Icon> orthoLinkIconMap = LoadImages.getIconMap(
			"patdashboard/OrthoLink.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> addToWorklistIconMap = LoadImages.getIconMap(
			"patdashboard/AddToRTWL.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> techPanelIconMap = LoadImages.getIconMap(
			"toolbar/TechnologistViewer.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> voiceClipIconMap = LoadImages.getIconMap(
			"patdashboard/VoiceClip.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> notesIconMap = LoadImages.getIconMap(
			"patdashboard/Note.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> grantAccessIconMap = LoadImages.getIconMap(
			"patdashboard/GrantAccess.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> primaryStudyIconMap = LoadImages.getIconMap(
			"patdashboard/Study.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> burnCDIconMap = LoadImages.getIconMap(
			"patdashboard/BurnCDButton.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> routeStudyIconMap = LoadImages.getIconMap(
			"patdashboard/Route.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> pDEIconMap = LoadImages
			.getIconMap("patdashboard/PDE.svgt",
					DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> eRIconMap = LoadImages.getIconMap(
			"toolbar/ERViewer.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> orderIconMap = LoadImages.getIconMap(
			"patdashboard/Order.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> reportIconMap = LoadImages.getIconMap(
			"patdashboard/Report.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> operatorIconMap = LoadImages
			.getIconMap("toolbar/OperatorViewer.svgt",
					DEFAULT_ICON_SIZE);
	/**
	 * The voice link and RIS maps load the same resource, so those two buttons look identical and
	 * differ only by tooltip and action.
	 */
	private static final Map<IconState, Icon> voiceLinkIconMap = LoadImages.getIconMap(
			"patdashboard/addToReport.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> rISIconMap = LoadImages.getIconMap(
			"patdashboard/addToReport.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> retrieveIconMap = LoadImages.getIconMap(
			"patdashboard/RetrieveFromArchive.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> retrieveComparisonStudiesIconMap = LoadImages.getIconMap(
			"patdashboard/RetrieveComparisonStudies.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> saveSeriesIconMap = LoadImages.getIconMap(
			"patdashboard/save-series.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> addBriefCaseIconMap = LoadImages.getIconMap(
			"patdashboard/AddToBriefcase.svgt", DEFAULT_ICON_SIZE);
	
	private static final Map<IconState, Icon> launchViewerIconMap = LoadImages.getIconMap(
			"patdashboard/web-viewer.svgt", DEFAULT_ICON_SIZE);
	private static final Map<IconState, Icon> psViewerIconMap = LoadImages.getIconMap(
			"patdashboard/PS.svgt", DEFAULT_ICON_SIZE);

	/** private constructor */
	private ExamTitlePanelWidgetFactory() {
	}

	/**
	 * Get the instance of this singleton class
	 * 
	 * @return the singleton instance of this factory
	 */
	public static synchronized ExamTitlePanelWidgetFactory getInstance() {
		// The instance is created eagerly during class initialisation, so every call returns the
		// same object.
		return itsInstance;
	}

	/**
	 * A null text becomes an empty label, which is then given a bold size-13 default font and
	 * centred.
	 */
	public ShadedLabel getExamTypeShadedLabel(String theText) {
		if (theText == null) {
			theText = "";
		}

		ShadedLabel anExamDesignatorLabel = WidgetFactory.getInstance()
				.getShadedLabel(theText, new Color(238, 238, 238),
						new Color(3, 3, 3),
						1, 1);
		anExamDesignatorLabel.setFont(WidgetFactory.getInstance()
				.getDefaultFont(Font.BOLD, 13));
		anExamDesignatorLabel
				.setHorizontalAlignment(SwingConstants.CENTER);
		return anExamDesignatorLabel;
	}

	/**
	 * The separator is vertical, 1 pixel wide and exactly one icon tall, so it lines up with the
	 * icon buttons beside it; the fixed name lets it be found by name.
	 */
	public JSeparator getSeparator() {
		JSeparator aSeparator = WidgetFactory.getInstance().getJSeparator(
				SwingConstants.VERTICAL);
		aSeparator.setPreferredSize(new Dimension(1, DEFAULT_ICON_SIZE));
		aSeparator.setName("ExamPanel.Separator");
		return aSeparator;
	}

	/**
	 * The tooltip repeats the text. A null text gives an empty label with a null tooltip, because
	 * the tooltip argument is passed on before the null check replaces the text.
	 */
	public ShadedLabel getExamShadedLabel(String theText) {
		return getExamShadedLabel(theText, theText);
	}

	public ShadedLabel getExamShadedLabel(String theText, String theToolTip) {
		if (theText == null) {
			theText = "";
		}
		ShadedLabel anExamLabel = WidgetFactory.getInstance().getShadedLabel(
				theText, new Color(238, 238, 238), Color.DARK_GRAY);
		anExamLabel.setHorizontalAlignment(SwingConstants.LEFT);
		anExamLabel.setToolTipText(theToolTip);
		return anExamLabel;
	}

	public JButton getChangeStatusButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theFirstStudy) {

		// With a null manager the listener is null and getButton adds none, so the button shows
		// but does nothing when clicked; theFirstStudy is read only when a manager exists.
		JButton aChangeStudyStatusButton = getButton(checkIconMap,
				"Change Study Status...",
				theStudyWindowManager == null ? null : new WorkflowStatus(
						theFirstStudy.getStudyInstanceUid())
						.createActionListenerWithSource(theStudyWindowManager
								.getPrimaryStudyWindow()));
		return aChangeStudyStatusButton;
	}

	public JButton getAddToWorklistButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theFirstStudy) {
		JButton anAddToWorklistButton = getButton(addToWorklistIconMap,
				"Add to Worklist",
				theStudyWindowManager == null ? null : new AssociateWorklist(
						theFirstStudy)
						.createActionListenerWithSource(theStudyWindowManager
								.getPrimaryStudyWindow()));
		return anAddToWorklistButton;
	}

	public JButton getPDEButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		// Follows the same null-manager rule as the other command buttons; the enabled state is
		// then adjusted below.
		JButton aPDEChangeButton = getButton(pDEIconMap, "Study Demographics...",
				theStudyWindowManager == null ? null : new StudyDemographicsViewer(
						theStudy)
						.createActionListenerWithSource(theStudyWindowManager
								.getPrimaryStudyWindow()));

		// only enable the PDE button if the study is unlocked or if the current
		// user has it locked
		if (theStudyWindowManager != null) {
			// The locked user is read from the manager's own synopsis for this study UID rather
			// than from the argument. The current user comes from the study locator, or is null
			// when there is no locator.
			String lockedUser = theStudyWindowManager.getStudyManager().getStudySynopsis(
					theStudy.getStudyInstanceUid()).getLockedUser();
			StudyLocator aLocator = theStudyWindowManager.getStudyManager()
					.getStudyLocator(theStudy.getStudyInstanceUid());
			String currentUser = aLocator == null ? null : aLocator.getUsername();
			// A null or empty locked user leaves the button enabled. The comparison ignores case,
			// so a lock held by "USER1" with current user "user1" stays enabled. A null current
			// user never matches, so any lock then disables the button.
			if (!StringUtils.isNullOrEmpty(lockedUser)
					&& !lockedUser.equalsIgnoreCase(currentUser)) {
				aPDEChangeButton.setEnabled(false);
			}
		}
		return aPDEChangeButton;
	}

	public JButton getGrantAccessButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		JButton aGrantAccessButton = getButton(grantAccessIconMap,
				"Grant Access", theStudyWindowManager == null ? null
						: new GrantAccess(theStudy)
								.createActionListenerWithSource(theStudyWindowManager
										.getPrimaryStudyWindow()));
		return aGrantAccessButton;
	}

	public JButton getRouteStudyButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		JButton aRouteStudyButton = getButton(routeStudyIconMap,
				"Route Study", theStudyWindowManager == null ? null
						: new RouteStudyCommand(theStudy)
								.createActionListenerWithSource(theStudyWindowManager
										.getPrimaryStudyWindow()));
		return aRouteStudyButton;
	}

	public JButton getBurnCDButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		JButton aBurnCDButton = getButton(burnCDIconMap,
				"Burn CD/DVD", theStudyWindowManager == null ? null
						: new CreateDICOMDir(theStudy)
								.createActionListenerWithSource(theStudyWindowManager
										.getPrimaryStudyWindow()));
		// The enabled state comes only from CreateDICOMDir for this study UID and is applied
		// whether or not a manager exists.
		aBurnCDButton.setEnabled(CreateDICOMDir
				.canEnableBurnCDButton(theStudy.getStudyInstanceUid()));
		return aBurnCDButton;
	}

	public JButton getOpenPrimaryStudyButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		// The command's source is the study window manager itself, not its primary study window as
		// with most other buttons.
		JButton anOpenStudyButton = getButton(primaryStudyIconMap,
				"Open Primary Study in Image Viewer...",
				theStudyWindowManager == null ? null
						: new ExamPanleOpenPrimaryViewerCommand(theStudy)
								.createActionListenerWithSource(theStudyWindowManager));
		return anOpenStudyButton;
	}

	// Opens the study in the secondary viewer; it is linked to the parent
	// patient record unless the secondary viewer link flag mode says otherwise
	public JButton getOpenSecondaryStudyButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {

		// No listener is given here; it is added below once the link flag is known. The manager is
		// dereferenced without a null check, so callers must pass a non-null one.
		JButton anOpenStudyButton = getButton(secondaryStudyIconMap,
				"Open Study in Secondary Image Viewer...");

		StudyManager aStudyManager = theStudyWindowManager.getStudyManager();

		// The link flag defaults to true and takes the manager's link-flag mode only when the
		// manager is in secondary viewer mode. For example, in normal mode the flag stays true
		// whatever the link-flag setting is.
		boolean isLinkToParentPatientRecord = true;
		if (aStudyManager.isSecondaryViewerMode()) {
			isLinkToParentPatientRecord = aStudyManager
					.isSecondaryViewerLinkFlagMode();
		}

		LaunchSecondaryViewer aLaunchSecondaryViewer = new LaunchSecondaryViewer(
				theStudy, aStudyManager
						.getStudyLocator(theStudy.getStudyInstanceUid()),
				isLinkToParentPatientRecord);
		// The launch command's source is the image viewer container, not a study window.
		anOpenStudyButton
				.addActionListener(aLaunchSecondaryViewer
						.createActionListenerWithSource(theStudyWindowManager
								.getImageViewerContainer()));

		return anOpenStudyButton;
	}

	public JButton getRetrieveButton(StudyWindowManager studyWindowManager,
			StudySynopsis synopsis) {
		// The listener is attached only when a manager exists; otherwise the button is inert.
		JButton retrieveButton = getButton(retrieveIconMap, "Retrieve");
		if (studyWindowManager != null) {
			RetrieveFromArchive retrieveCommand = new RetrieveFromArchive(synopsis.getStudyInstanceUid());
			retrieveButton.addActionListener(retrieveCommand
							.createActionListenerWithSource(studyWindowManager
									.getPrimaryStudyWindow()));
		}
		return retrieveButton;
	}

	public JButton getRetrieveComparisonStudiesButton(
			StudyWindowManager studyWindowManager, String patientId,
			String ptIdIssuer, String patientName) {
		// The comparison retrieval is keyed by patient identity (ID, issuer and name) rather than
		// by a single study.
		JButton retrieveComparisonStudiesButton = getButton(retrieveComparisonStudiesIconMap,
				"Retrieve Comparison Studies");
		if (studyWindowManager != null) {
			RetrieveComparisonStudies retrieveComparisonStudies = new RetrieveComparisonStudies(patientId, ptIdIssuer, patientName);
			retrieveComparisonStudiesButton
					.addActionListener(retrieveComparisonStudies
							.createActionListenerWithSource(studyWindowManager
									.getPrimaryStudyWindow()));
		}
		return retrieveComparisonStudiesButton;
	}

	public JButton getVoiceClipButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		JButton aVoiceClipButton = getButton(voiceClipIconMap,
				"Show Voice Clip", theStudyWindowManager == null ? null
						: new VoiceClip(theStudy)
								.createActionListenerWithSource(theStudyWindowManager
										.getPrimaryStudyWindow()));
		return aVoiceClipButton;
	}

	public JButton getOpenStudyInRISButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		// Uses the same icon as the voice link button, and binds the command to the manager rather
		// than to a study window.
		JButton anOpenStudyInRISButton = getButton(rISIconMap,
				"Open Study in RIS", theStudyWindowManager == null ? null
						: new OpenStudyInRISCommand(theStudy)
								.createActionListenerWithSource(theStudyWindowManager));
		return anOpenStudyInRISButton;
	}

	public JButton getVoiceLinkButton(
			final StudyWindowManager theStudyWindowManager,
			final StudySummary theStudy, final ExamPanel theExamPanel) {
		JButton aVoiceLinkButton = getButton(voiceLinkIconMap,
				"Associate this study to the report that is currently being dictated");
		// The command runs only after the user confirms in a modal dialog owned by the exam panel.
		aVoiceLinkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Set before the option pane is created, because Swing components take their UI
				// delegates from the look and feel current when they are built.
				LookAndFeelManager.setSynthLookAndFeel();
				int option = JOptionPane
						.showOptionDialog(
								theExamPanel,
								"Do you want to associate the primary exam dictation with this exam?",
								"VoiceLink", JOptionPane.YES_NO_OPTION,
								JOptionPane.PLAIN_MESSAGE, null, null, null);
				// Only YES runs the command; NO or closing the dialog (which returns
				// CLOSED_OPTION) does nothing.
				if (option == JOptionPane.YES_OPTION) {
					// A new VoiceLink is created on each confirmed click and executed against the
					// exam panel.
					VoiceLink aVoiceLink = new VoiceLink();
					aVoiceLink.execute(theExamPanel);
				}

			}
		});
		return aVoiceLinkButton;
	}

	public JButton getOrthoLinkButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy, final ExamPanel theExamPanel) {

		// Computed once. An application name that is null, empty or equal to "Not Defined" in any
		// case gives "OrthoLink"; a name such as "Viewer" gives "Launch Viewer".
		if (itsOrthoLinkToolTip == null) {
			String category = "OrthoLink";
			String code = "OrthoLink";
			// On this first call the manager must be non-null, since its base URL is read to look
			// up the auth data.
			AuthData authData = AuthManager.getAuthData(theStudyWindowManager
					.getStudyManager().getBaseUrl(), category, code);
			if (authData != null) {
				String appName = authData.getApplicationName();
				if (!StringUtils.isNullOrEmpty(appName)
						&& !appName.equalsIgnoreCase("Not Defined")) {
					itsOrthoLinkToolTip = "Launch " + appName;
				} else {
					itsOrthoLinkToolTip = code;
				}
			} else {
				itsOrthoLinkToolTip = code;
			}
		}

		// The command is looked up by its key through CommandFactory and bound to the exam panel,
		// so no study window manager is needed here.
		JButton anOrthoLinkButton = getButton(orthoLinkIconMap,
				itsOrthoLinkToolTip, CommandFactory.createCommandAdapter(
						"study.OrthoLink").createActionListenerWithSource(
						theExamPanel));
		return anOrthoLinkButton;
	}

	public JButton getTechButton(final StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		JButton aTechButton = getButton(techPanelIconMap,
				"Open Technologist Work Panel ...");
		// Manager and study are captured, and the owner chain is walked at click time, so the
		// browser used is whichever one is primary when the button is pressed.
		aTechButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				TechnologistViewer techViewerCommand = new TechnologistViewer();
				techViewerCommand
						.execute(theStudyWindowManager.getOwner().getOwner()
								.getPrimaryTorvodorBrowser(),
								theStudyWindowManager.getStudyManager()
										.getBaseUrl(), theStudy);
			}
		});
		return aTechButton;
	}

	public JButton getERButton(final StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		JButton anERButton = getButton(eRIconMap,
				"Open ER Work Panel ...");
		// Built the same way as the technologist button: a new viewer command on each click, with
		// the primary browser, base URL and synopsis resolved at that moment.
		anERButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				ERViewer anERViewer = new ERViewer();
				anERViewer.execute(theStudyWindowManager.getOwner().getOwner()
						.getPrimaryTorvodorBrowser(), theStudyWindowManager
						.getStudyManager().getBaseUrl(), theStudy);
			}
		});
		return anERButton;
	}

	public JButton getOperatorButton(final StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		JButton anOperatorButton = getButton(operatorIconMap,
				"Open Communication Work Panel ...");
		anOperatorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				// Unlike the technologist and ER viewers, this command receives only the study
				// UID, not the whole synopsis.
				com.torvodor.viewer.command.study.OperatorViewer anOperatorViewer = new com.torvodor.viewer.command.study.OperatorViewer();
				anOperatorViewer.execute(theStudyWindowManager.getOwner()
						.getOwner().getPrimaryTorvodorBrowser(),
						theStudyWindowManager.getStudyManager().getBaseUrl(),
						theStudy.getStudyInstanceUid());
			}
		});
		return anOperatorButton;
	}
	
	public JButton getAddBriefCaseButton(final StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		JButton anBriefCaseButton = getButton(addBriefCaseIconMap,
				"Add To Default Teaching Worklist");
		// The patient, issuer, study UID and accession number are read from the captured synopsis
		// on each click and passed to a quick add/remove call on the manager's base URL.
		anBriefCaseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				// quick-add the current study to the default teaching worklist
				AssociateWorklist associateWorklist = new AssociateWorklist();
				associateWorklist.executeQuickAddRemove(				
						theStudyWindowManager
								.getStudyManager().getBaseUrl(),
						theStudy.getPatientId(), theStudy.getPtIdIssuer(), theStudy.getStudyInstanceUid(),theStudy.getAccessionNumber(), "S", "", false);						
			}
		});
		return anBriefCaseButton;
	}	
	
	public JButton getLaunchViewerButton(final StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		JButton anOperatorButton = getButton(launchViewerIconMap,
		"View study in the Web Viewer");
		anOperatorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				// The bean is a shared singleton, so the study UID and security ID are written
				// into it just before the action is read. Any other caller that sets them later
				// replaces these values.
				ActionURLBean anActionURLBean = ActionURLBean.getInstance();
				anActionURLBean.setStudyInstanceUID(theStudy.getStudyInstanceUid());
				anActionURLBean.setSecurityID(anActionURLBean.getRootURL());
				ActionItem anAction = anActionURLBean.getAction();
				
				// Both the argument list and the action URL are passed through the same parser
				// before being handed to the launcher.
				String argStr = anActionURLBean.parseArgumentString(anAction.getArgumentList());

				// The launcher is reached through the manager's owner chain at click time, and the
				// action's code, size and URL-encoding flag are passed through unchanged.
				ActionLauncher anActionLauncher = theStudyWindowManager.getOwner().getOwner().getWorklistLauncher().getActionLauncher();
				anActionLauncher.launchURL(anAction.getCode(),  anActionURLBean.parseArgumentString(anAction.getUrl()), argStr, anAction.getWidth(), anAction.getHeight(), anAction.isEncodeUrlParams());
			}
		});
		return anOperatorButton;
	}	
	
	public JButton getSaveSeriesButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {

		// The series command needs an image window as its source. If the manager is null, has no
		// primary study window, or that window has no first image window, the listener is null and
		// the button does nothing.
		ImageWindow firstImageWindow = null;

		if (theStudyWindowManager != null) {
			StudyWindow aPrimaryStudyWindow = theStudyWindowManager
					.getPrimaryStudyWindow();
			if (aPrimaryStudyWindow != null) {
				firstImageWindow = aPrimaryStudyWindow.getFirstImageWindow();
			}
		}

		JButton aSaveSeriesButton = getButton(saveSeriesIconMap,
				"Save Series", firstImageWindow == null ? null
						: new SaveSeries(theStudy.getStudyInstanceUid())
								.createActionListenerWithSource(firstImageWindow));

		return aSaveSeriesButton;
	}

	public JButton getOrderButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy, final ExamPanel theExamPanel) {
		// Does not touch the manager; the command is bound to the patient dashboard reached
		// through the exam panel.
		JButton anOrderButton = getButton(orderIconMap,
				"Open Order in Document Viewer...");
		anOrderButton.addActionListener(new OrderViewer(theStudy
				.getStudyInstanceUid())
				.createActionListenerWithSource(theExamPanel
						.getPatientDashboard()));
		return anOrderButton;
	}

	public JButton getReportButton(StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy, final ExamPanel theExamPanel) {
		// The worker gets the study, patient, issuer and accession identifiers and is handed to
		// the ToolButton together with the fixed tooltip text.
		ToolTipWorker toolTipWorker = new ReportViewerToolTipWorker(theStudy.getStudyInstanceUid(), theStudy.getPatientId(), theStudy.getPtIdIssuer(), theStudy.getAccessionNumber());
		ToolButton aReportButton = getButton(reportIconMap,
				"Open Reports in Document Viewer...", null, toolTipWorker);
		// A new report command is created on each click, and its listener is invoked at once with
		// the same event, so the dashboard is looked up at click time.
		aReportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new com.torvodor.viewer.command.study.ReportViewer(theStudy.getStudyInstanceUid())
						 .createActionListenerWithSource(theExamPanel.getPatientDashboard()).actionPerformed(e);
			}
		});
		// Enabled explicitly, independent of any manager or lock state.
		aReportButton.setEnabled(true);
		return aReportButton;
	}

	public JButton getNotesButton(StudyWindowManager theStudyWindowManager,
			StudySynopsis theStudy) {
		// Unlike most buttons, the listener is built immediately from the manager's primary study
		// window, so a non-null manager is required.
		JButton aNotesButton = getButton(notesIconMap,
				"Open Notes...");
		aNotesButton.addActionListener(new CommentsViewer(theStudy
				.getStudyInstanceUid())
				.createActionListenerWithSource(theStudyWindowManager
						.getPrimaryStudyWindow()));
		return aNotesButton;
	}

	public JButton getLockStudyButton(StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy) {
		// Null when there is no manager; the click listener checks for this and returns without
		// acting.
		final StudyManager aStudyManager = theStudyWindowManager == null ? null
				: theStudyWindowManager.getStudyManager();
		// Starts with the locked icon and a "Lock Study" tooltip; these are replaced below only
		// when a manager exists.
		final JButton aLockStatusButton = getButton(
				lockedIconMap, "Lock Study");
		if (theStudyWindowManager != null) {

			// A study locked in this session shows the locked icon with the "unlock" command; any
			// other study shows the unlocked icon with "lock". The action command is the button's
			// state from here on.
			if (ImageViewerContainer.isStudyLockedInCurrentSession(theStudy.getStudyInstanceUid())) {
				aLockStatusButton.setToolTipText("Click To Unlock Study");
				aLockStatusButton.setActionCommand("unlock");
			} else {
				WidgetUtils.setIconStates(aLockStatusButton, unlockedIconMap);
				aLockStatusButton.setToolTipText("Click To Lock Study");
				aLockStatusButton.setActionCommand("lock");
			}
		}

		// When the manager forbids changing the lock, the button is disabled and given the denied
		// icon. This overrides the state set above, including its tooltip.
		if (aStudyManager != null && !aStudyManager
				.isAllowedToChangeLockState(theStudy.getStudyInstanceUid())) {

			String tooltipText = "Unable to lock study";

			// Any exception while reading the locking user, including a missing bean or lock
			// dimension, keeps the default "Unable to lock study" text and only logs a warning.
			try {
				UIWorkflowStatusUpdateBean updateBean = aStudyManager
						.getStatusUpdateBean(theStudy.getStudyInstanceUid());
				String userID = updateBean.getStudyLockingDimension().getUserLoginName();
				// The tooltip names the locking user only when a login name is present, for
				// example "User USER1 has this study locked".
				if (userID != null) {
					tooltipText = "User " + userID
							+ " has this study locked";
				}

			} catch (Exception e) {
				itsLogger.warn("getLockStudyButton: unable to get userID of who locked study");
			}

			aLockStatusButton.setEnabled(false);
			aLockStatusButton.setToolTipText(tooltipText);
			WidgetUtils.setIconStates(aLockStatusButton,
					lockedDeniedIconMap);
		}

		// Each click reads the action command to decide the direction, then rewrites the command,
		// icon and tooltip so that the next click does the opposite.
		aLockStatusButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				if (aStudyManager == null) {
					return;
				}
				if (aLockStatusButton.getActionCommand().equals("lock")) {
					// The button flips to the "unlock" state only when lockStudy returns something
					// other than LOCK_FAIL; on failure it stays in the "lock" state.
					if (!LockStatus.LOCK_FAIL.equals(aStudyManager
							.getWorkflowManager().lockStudy(
									theStudy.getStudyInstanceUid()))) {
						aLockStatusButton.setActionCommand("unlock");
						aLockStatusButton.setToolTipText("Click To Unlock Study");
						WidgetUtils.setIconStates(aLockStatusButton, lockedIconMap);
						
					}
				} else {
					// The button is switched back to the "lock" state before unlockStudy is
					// called.
					aLockStatusButton.setActionCommand("lock");
					WidgetUtils.setIconStates(aLockStatusButton, unlockedIconMap);
					aLockStatusButton.setToolTipText("Click To Lock Study");
					aStudyManager.getWorkflowManager().unlockStudy(
							theStudy.getStudyInstanceUid());
				}
			}
		});
		return aLockStatusButton;
	}

	public JButton getCommentButton(StudyWindowManager theStudyWindowManager,
			final StudySynopsis theStudy, boolean theRedFlag, String theComment) {
		// The flag is red when theRedFlag is true and green otherwise, and the tooltip is the
		// comment text itself.
		JButton aCommentButton = getButton(
				theRedFlag ? redIconMap : greenIconMap, theComment);
		// One CommentsViewer is created when the button is built and reused on every click, while
		// the primary study window is looked up at click time.
		final CommentsViewer aCommentViewerCommand = new CommentsViewer(
				theStudy.getStudyInstanceUid(), true);
		aCommentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				aCommentViewerCommand.execute(theStudyWindowManager
						.getPrimaryStudyWindow());
			}
		});
		return aCommentButton;
	}


	/**
	 * Unlike getButton, this uses a plain JButton from WidgetFactory with its default border, and
	 * fixes its size at 36 by 25 instead of sizing it to the icon.
	 */
	public JButton getPsButton(String tooltip) {
		JButton aButton = WidgetFactory.getInstance().getJButton();
		WidgetUtils.setIconStates(aButton, psViewerIconMap);
		// The NORMAL icon is set directly as the button's icon after the state icons are applied.
		Icon anIcon = psViewerIconMap.get(IconState.NORMAL);
		aButton.setMaximumSize(new Dimension(36, DEFAULT_ICON_SIZE + 5));
		aButton.setMinimumSize(new Dimension(36, DEFAULT_ICON_SIZE + 5));
		aButton.setPreferredSize(new Dimension(36, DEFAULT_ICON_SIZE + 5));
		aButton.setIcon(anIcon);
		aButton.setToolTipText(tooltip);

		aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		aButton.setName("psButton");
		return aButton;
	}

	/**
	 * Builds a button with no listener and no tooltip worker; callers attach their own listeners
	 * afterwards.
	 */
	public ToolButton getButton(Map<IconState, Icon> iconMap, String tooltip) {
		return getButton(iconMap, tooltip, null, null);
	}

	/**
	 * Accepts a null listener, which getButton simply skips; this is how the null-manager variants
	 * end up with inert buttons.
	 */
	public ToolButton getButton(Map<IconState, Icon> iconMap, String tooltip, ActionListener theActionListener) {
		return getButton(iconMap, tooltip, theActionListener, null);
	}

	/**
	 * Every icon button except the PS button is built here. The ToolButton receives the worker and
	 * tooltip, and the NORMAL icon's width and height become its minimum, preferred and maximum
	 * size, so a map without NORMAL would fail at the getIconWidth call.
	 */
	public ToolButton getButton(Map<IconState, Icon> iconMap, final String tooltip, ActionListener theActionListener, ToolTipWorker toolTipWorker) {
		ToolButton aButton = new ToolButton(toolTipWorker, tooltip);
		// The empty text, zero icon-text gap and zero margin, together with no border, no fill and
		// no opacity, leave nothing but the icon, so the fixed size matches what is drawn.
		aButton.setText("");
		aButton.setBorderPainted(false);
		aButton.setOpaque(false);
		aButton.setFocusable(false);
		aButton.setContentAreaFilled(false);
		aButton.setIconTextGap(0);
		aButton.setMargin(new Insets(0, 0, 0, 0));
		WidgetUtils.setIconStates(aButton, iconMap);
		Icon anIcon = iconMap.get(IconState.NORMAL);
		aButton.setMaximumSize(new Dimension(anIcon.getIconWidth(), anIcon
				.getIconHeight()));
		aButton.setMinimumSize(new Dimension(anIcon.getIconWidth(), anIcon
				.getIconHeight()));
		aButton.setPreferredSize(new Dimension(anIcon.getIconWidth(), anIcon
				.getIconHeight()));
		aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		aButton.setToolTipText(tooltip);
		// The listener is added only when one is given, so passing null leaves the button without
		// an action.
		if (theActionListener != null)aButton.addActionListener(theActionListener);
		return aButton;
	}



}
