package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.GrantAccessDialog;
import com.torvodor.viewer.synth.ui.GroupAccessPanel;
import com.torvodor.viewer.synth.ui.PhysicianAccessPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Panel that is used to grant and view provider access to a particular study.
 */
public class UserAccessPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	// private field variables

	private static Logger itsLogger = Logger.getLogger(UserAccessPanel.class);

	// Lazy loaded image icons
	private static ImageIcon itsGrantAccessIcon = null;

	// Components
	private JButton itsGrantAccessButton;
	private JPanel itsPhysicianAndGroupAccessPanel;
	private PhysicianAccessPanel itsPhysicianAccessPanel;
	private GroupAccessPanel itsGroupAccessPanel;
	private JSeparator itsPhysAccesSeparator;
	private JSeparator itsGrantAccessPanelSeparator;

	// Variables relating to service URL and study information
	private String itsServerUrl, itsStudyInstanceUid, itsPatientId,
			itsPtIdIssuer, itsAccessionNumber, itsPatientName;
	private StudyLocator itsStudyLocator;

	// Try to fill as study information as is needed in case the study
	// information
	// needs to be displayed when the jpanel cant get the info from StudyList
	private String itsStudyDescription, itsModality, itsStudyDate, itsStudyTime,
			itsBirthDate, itsPatientSex, itsPatientAge;

	/**
	 * Constructor. Takes the most basic of information and instantiates the GUI
	 * components to fit that information.
	 * 
	 * @param String
	 *            theServerUrl url of the access control server
	 * @param String
	 *            theStudyInstanceUid uid of the study that this panel refers
	 *            to.
	 * @param String
	 *            thePatientName name of the patient on this study
	 * @param String
	 *            thePatientId id of the patient on this study
	 * @param String
	 *            thePtIdIssuer ptIdIssuer of the patient on this study
	 * @param String
	 *            theAccessionNumber accessionNumber of this study
	 * @param String
	 *            theStudyDescription Description of this study
	 * @param String
	 *            theModality modality of this study
	 * @param String
	 *            theStudyDate studyDate of this study
	 * @param String
	 *            theStudyTime studyTime of this study
	 * @param String
	 *            theBirthDate birthDate of patient on this study
	 * @param String
	 *            thePatientSex patientSex of patient on this study
	 * @param String
	 *            thePatientAge patientAge of patient on this study
	 */
	public UserAccessPanel(String theServerUrl, String theStudyInstanceUid,
			String thePatientName, String thePatientId, String thePtIdIssuer,
			String theAccessionNumber, String theStudyDescription,
			String theModality, String theStudyDate, String theStudyTime,
			String theBirthDate, String thePatientSex, String thePatientAge) {
		// All of this should be refactored into a class so this list is smaller
		itsServerUrl = theServerUrl;
		itsStudyInstanceUid = theStudyInstanceUid;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsPatientName = thePatientName;
		itsStudyDescription = theStudyDescription;
		itsModality = theModality;
		itsStudyDate = theStudyDate;
		itsStudyTime = theStudyTime;
		itsBirthDate = theBirthDate;
		itsPatientSex = thePatientSex;
		itsPatientAge = thePatientAge;
		// The locator is not built here but on the first Grant Access press, so constructing the
		// panel needs no server authentication.
		itsStudyLocator = null;
		initGUI();
	}

	/** Call initGUI to instatntiate the components. */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Four columns and five rows; the separator and the access-panel container span all
			// four columns, and only the last three rows take extra vertical space.
			thisLayout.columnWidths = new int[] { 7, 7, 7, 7 };
			thisLayout.rowHeights = new int[] { 46, 7, 7, 7, 7 };
			thisLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.1, 0.1, 0.1 };
			this.setLayout(thisLayout);

			itsGrantAccessButton = new JButton();
			this.add(itsGrantAccessButton, new GridBagConstraints(0, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(10, 10, 10, 10), 0, 0));
			itsGrantAccessButton.setText("  Grant Access");
			// The icon is static, so it is loaded once on first construction and shared by every
			// panel instance.
			if (itsGrantAccessIcon == null) {
				itsGrantAccessIcon = ImageLoader
						.getImageIcon("oscgrantaccess_28.png");
			}
			itsGrantAccessButton.setIcon(itsGrantAccessIcon);
			itsGrantAccessButton.setToolTipText("Grant Access");
			itsGrantAccessButton.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			itsGrantAccessButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					launchGrantAccessDialog();
				}
			});
			itsGrantAccessPanelSeparator = new JSeparator();
			this.add(itsGrantAccessPanelSeparator, new GridBagConstraints(0, 1,
					4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

			itsPhysicianAndGroupAccessPanel = new JPanel();
			VerticalLayoutManager itsPhysicianAndGroupAccessPanelLayout = new VerticalLayoutManager();
			this.add(itsPhysicianAndGroupAccessPanel, new GridBagConstraints(0,
					2, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
					0, 0));
			itsPhysicianAndGroupAccessPanel
					.setLayout(itsPhysicianAndGroupAccessPanelLayout);

			/*
			 * Instantiate physician access panel and group access panel. Pass
			 * the necessary variables along and try to load the physician and
			 * group access information into the panels.
			 */
			itsPhysicianAccessPanel = new PhysicianAccessPanel(null, itsServerUrl,
					itsStudyInstanceUid, itsPatientId, itsPtIdIssuer,
					itsAccessionNumber, false, itsGroupAccessPanel, null);
			itsPhysicianAndGroupAccessPanel.add(itsPhysicianAccessPanel);
			itsPhysicianAccessPanel.setExpanded(true);
			itsPhysAccesSeparator = new JSeparator();
			itsPhysicianAndGroupAccessPanel.add(itsPhysAccesSeparator);
			itsGroupAccessPanel = new GroupAccessPanel(null, itsServerUrl,
					itsStudyInstanceUid, itsPatientId, itsPtIdIssuer,
					itsAccessionNumber, false);
			itsPhysicianAndGroupAccessPanel.add(itsGroupAccessPanel);
			itsGroupAccessPanel.setExpanded(true);
			// Only starts the background loads; the lists fill in later on the event thread, after
			// the constructor has returned.
			populatePhysicianAndGroupPanels();
		} catch (Exception e) {
			// Any failure leaves a partly built panel with some component fields still null, which
			// is why the refresh after the grant dialog checks both access panels first.
			itsLogger.error("Exception in UserAccessPanel initGUI() ", e);
		}
	}

	/**
	 * Launches the grant access dialog when the grant access button is pressed.
	 */
	private void launchGrantAccessDialog() {
		StudyInfo aStudyInfo = null;
		try {
			// Built once and then reused. If construction throws, the field stays null, this press
			// falls through to the field-based dialog, and the next press tries again.
			if (itsStudyLocator == null) {
				try {
					itsStudyLocator = new StudyLocator(itsServerUrl,
							AuthenticationUtils
									.getAuthenticatedUserName(itsServerUrl),
							"");
				} catch (Exception theException) {
					itsLogger
							.error("Exception caught while initializing StudyLocator",
									theException);
				}
			}
			// A null or empty study UID also skips the lookup and uses the constructor values
			// instead.
			if ((itsStudyLocator != null)
					&& !StringUtils.isNullOrEmpty(itsStudyInstanceUid)) {
				aStudyInfo = LoadExamUtils.loadStudyInfo(itsStudyLocator,
						itsStudyInstanceUid, false);
				// When the lookup returns nothing, only an error message is shown; the field-based
				// dialog is not offered as a fallback on this path.
				if (aStudyInfo == null) {
					itsLogger.error("Unable to load study info for study with StudyInstanceUID: "
							+ itsStudyInstanceUid);
					SynthDialog
							.showMessageDialogInEventThread(
									"Unable to display the Grant Access dialog"
											+ " because study information could not be obtained.\n"
											+ "Please contact your PACS Administrator.",
									"Study Information Exception",
									JOptionPane.ERROR_MESSAGE);
				} else {
					StudySynopsis aStudy = LoadExamUtils
							.makeStudySynopsis(aStudyInfo.getStudy());
					GrantAccessDialog.showDialog(null, aStudy, itsStudyLocator);
				}
			}
			/*
			 * Since we don't have any study info, just bring up grant access
			 * dialog with references to what we have.
			 */
			else {
				GrantAccessDialog.showDialog(null, itsServerUrl, itsPatientName,
						itsBirthDate, itsPatientSex, itsPatientId,
						itsPtIdIssuer, itsAccessionNumber, itsStudyDate,
						itsStudyTime, itsModality, itsStudyDescription,
						itsStudyInstanceUid, itsPatientAge);
			}
			// Update panels
		} finally {
			// Runs however the dialog ended, including after an exception, so the access lists
			// reflect any grants just made.
			if (itsPhysicianAccessPanel != null && itsGroupAccessPanel != null) {
				populatePhysicianAndGroupPanels();
			}
			// Make sure to free objects if they aren't null
			if (aStudyInfo != null) {
				aStudyInfo.freeInstance();
			}
		}
	}

	/**
	 * Populates the physician and group panels with access information. Called
	 * initially in the GUI constructor and also when the grant access dialog is
	 * closed.
	 */
	public void populatePhysicianAndGroupPanels() {
		// Attempt to get physicians with access
		SwingWorker<List<ProviderWS>, Void> aPhysicianWorker = new SwingWorker<List<ProviderWS>, Void>() {
			// Runs off the event thread; a service failure is logged and turned into a null result
			// rather than thrown.
			@Override
			public List<ProviderWS> doInBackground() {
				List<ProviderWS> aPhysicians = null;
				try {
					AccessControlServiceClient aClient = WebServiceClientCache
							.getInstance().getAccessControlServiceClient(
									itsServerUrl);
					aPhysicians = aClient.getProvidersWithAccessToExam(
							itsPatientId, itsPtIdIssuer, itsAccessionNumber,
							itsStudyInstanceUid);
				} catch (Exception e) {
					itsLogger.warn("Could not retrieve physicians with access.",
							e);
				}
				return aPhysicians;
			}

			@Override
			public void done() {
				// Runs on the event thread, so touching the Swing panel here is allowed. A null
				// result, whether from a failed call or a failed get(), becomes an empty list so
				// the panel always receives a list.
				List<ProviderWS> aPhysicians = null;
				try {
					aPhysicians = get();
				} catch (Exception e) {
					itsLogger
							.warn("Could not obtain physicians from background thread.",
									e);
					aPhysicians = null;
				}
				if (aPhysicians == null) {
					aPhysicians = new ArrayList<ProviderWS>();
				}
				itsPhysicianAccessPanel
						.setPhysiciansWithAccessToExamFromInfo(aPhysicians);
				// Collapse/expand as necessary
				itsPhysicianAccessPanel.setExpanded(!aPhysicians.isEmpty());
			}
		};
		// The physician and group workers run independently and may finish in either order;
		// neither waits for the other.
		aPhysicianWorker.execute();

		// Attempt to get groups with access
		SwingWorker<List<GroupWS>, Void> aGroupWorker = new SwingWorker<List<GroupWS>, Void>() {
			@Override
			public List<GroupWS> doInBackground() {
				List<GroupWS> aGroups = null;
				try {
					AccessControlServiceClient aClient = WebServiceClientCache
							.getInstance().getAccessControlServiceClient(
									itsServerUrl);
					aGroups = aClient.getGroupsWithAccessToExamLightweight(
							itsPatientId, itsPtIdIssuer, itsAccessionNumber,
							itsStudyInstanceUid);
				} catch (Exception e) {
					itsLogger.warn("Could not retrieve groups with access.", e);
				}
				return aGroups;
			}

			@Override
			public void done() {
				List<GroupWS> aGroups = null;
				try {
					aGroups = get();
				} catch (Exception e) {
					itsLogger.warn(
							"Could not obtain groups from background thread.",
							e);
					aGroups = null;
				}
				if (aGroups == null) {
					aGroups = new ArrayList<GroupWS>();
				}
				itsGroupAccessPanel.setGroupsWithAccessToExam(aGroups);
				// Collapse/expand as necessary
				itsGroupAccessPanel.setExpanded(!aGroups.isEmpty());
			}
		};
		aGroupWorker.execute();
	}

	/**
	 * Removes the listeners from the components. Probably a more elegant way to
	 * do this, but this will definitely keep our memory leaks to a minimum.
	 */
	public void removeListeners() {
		// Action listeners are stripped before removeAll(), and the panel is left with no
		// children, so it is not meant to be shown again afterwards.
		if (itsGrantAccessButton != null) {
			for (ActionListener actionListener : itsGrantAccessButton
					.getActionListeners()) {
				itsGrantAccessButton.removeActionListener(actionListener);
			}
		}
		removeAll();
	}
}
