package com.torvodor.viewer.synth.ui;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Non-modal dialog showing the server's activity log page for one study below the study's header
 * (patient and study information). At most one dialog is open per study instance UID.
 */
public class ActivityLogDialog extends SynthDialogAlwaysOnTopHack
{
	private static final long serialVersionUID = 4185204877651391507L;

	private static final Logger itsLogger = Logger.getLogger(ActivityLogDialog.class);

	private static final String ACTIVITY_LOG_FRAME_TITLE = "Activity Log";

	/** The server's activity log page; the study's keys go in its query string. */
	private static final String ACTIVITY_LOG_PAGE = "/merge-management/activityLog.jsp";

	private static final int FRAME_WIDTH = 800;
	private static final int FRAME_HEIGHT = 700;

	/** Open dialogs by study instance UID; read and written on the event dispatch thread only. */
	private static final HashMap<String, ActivityLogDialog> itsDialogMap = new HashMap<String, ActivityLogDialog>();

	private final String itsStudyInstanceUID;
	private StudyInformationPanel itsStudyInfoPanel;

	private ActivityLogDialog(String theRootURL, StudyLocator theStudyLocator, String theStudyInstanceUID,
			String thePatientName, String thePatientId, String thePtIdIssuer, String thePatientBirthDate,
			String thePatientSex, String thePatientAge, String theStudyDate, String theStudyTime,
			String theModality, String theStudyDescription, String theAccessionNumber) throws Exception
	{
		itsStudyInstanceUID = theStudyInstanceUID;
		setTitle(ACTIVITY_LOG_FRAME_TITLE);
		setModal(false);
		getContentPane().setLayout(new BorderLayout());

		JPanel aHeaderPanel = new JPanel();
		aHeaderPanel.setLayout(new BoxLayout(aHeaderPanel, BoxLayout.Y_AXIS));
		aHeaderPanel.add(new PatientInformationPanel(thePatientName, thePatientId, thePtIdIssuer,
				thePatientBirthDate, thePatientSex, thePatientAge, theStudyDate));
		itsStudyInfoPanel = new StudyInformationPanel(theStudyDate, theStudyTime, thePatientId, thePtIdIssuer,
				theAccessionNumber, theModality, theStudyDescription, theStudyInstanceUID, theRootURL, theStudyLocator);
		aHeaderPanel.add(itsStudyInfoPanel);
		getContentPane().add(aHeaderPanel, BorderLayout.NORTH);

		// The log-in URL carries the user to the page; the browser's listener goes back to it when
		// the server answers with its log-in page instead.
		String anURL = AuthenticationUtils.getAuthenticatedURL(theRootURL, getActivityLogPage(theStudyInstanceUID,
				thePatientId, thePtIdIssuer, theAccessionNumber));
		// The browser disposes itself when the dialog takes it off the screen.
		CustomWebBrowser aWebBrowser = new CustomWebBrowser(anURL);
		aWebBrowser.setURL(new URL(anURL));
		getContentPane().add(aWebBrowser, BorderLayout.CENTER);

		setSize(FRAME_WIDTH, FRAME_HEIGHT);
		setMinimumSize(new Dimension(FRAME_WIDTH / 2, FRAME_HEIGHT / 2));
		setLocationRelativeTo(null);
	}

	/**
	 * @return the page path and query for the study, each value UTF-8 URL-encoded
	 */
	private static String getActivityLogPage(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer,
			String theAccessionNumber)
	{
		return ACTIVITY_LOG_PAGE
				+ "?studyInstanceUID=" + URLEncoderUTF8.encode(theStudyInstanceUID == null ? "" : theStudyInstanceUID)
				+ "&patientId=" + URLEncoderUTF8.encode(thePatientId == null ? "" : thePatientId)
				+ "&ptIdIssuer=" + URLEncoderUTF8.encode(thePtIdIssuer == null ? "" : thePtIdIssuer)
				+ "&accessionNumber=" + URLEncoderUTF8.encode(theAccessionNumber == null ? "" : theAccessionNumber);
	}

	/**
	 * Opens the activity log of the study, or brings its open dialog to the front. May be called
	 * from any thread.
	 */
	public static void showDialog(final String theRootURL, final StudyLocator theStudyLocator,
			final String theStudyInstanceUID, final String thePatientName, final String thePatientId,
			final String thePtIdIssuer, final String thePatientBirthDate, final String thePatientSex,
			final String thePatientAge, final String theStudyDate, final String theStudyTime,
			final String theModality, final String theStudyDescription, final String theAccessionNumber)
	{
		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				ActivityLogDialog anOpenDialog = itsDialogMap.get(theStudyInstanceUID);
				if (anOpenDialog != null) {
					anOpenDialog.toFront();
					return;
				}
				try {
					ActivityLogDialog aDialog = new ActivityLogDialog(theRootURL, theStudyLocator, theStudyInstanceUID,
							thePatientName, thePatientId, thePtIdIssuer, thePatientBirthDate, thePatientSex, thePatientAge,
							theStudyDate, theStudyTime, theModality, theStudyDescription, theAccessionNumber);
					itsDialogMap.put(theStudyInstanceUID, aDialog);
					aDialog.setVisible(true);
				} catch (Exception anException) {
					itsLogger.error("Unable to open the activity log of study " + theStudyInstanceUID, anException);
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		} else {
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	public void dispose()
	{
		itsDialogMap.remove(itsStudyInstanceUID);
		if (itsStudyInfoPanel != null) {
			itsStudyInfoPanel.removeListeners();
			itsStudyInfoPanel = null;
		}
		super.dispose();
	}
}
