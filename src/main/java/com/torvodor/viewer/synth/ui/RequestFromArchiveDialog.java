package com.torvodor.viewer.synth.ui;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.util.PatientIDPair;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Tells the user that a study is not online and shows whether the automatic retrieve request
 * succeeded. The request is made before the dialog is built, and its result picks the title and
 * both message lines.
 */
public class RequestFromArchiveDialog extends SynthDialog
{
	private static final long serialVersionUID = -8108490775162407336L;
	private final static Logger itsLogger = Logger.getLogger(RequestFromArchiveDialog.class);

	private JButton itsOKButton;
	private String itsAccessionNumber;
	private String itsPatientID;
	private String itsPtIdIssuer;
	private String itsMasterPatientID;
	private String itsMasterPtIdIssuer;
	private String itsPatientName;
	private String itsStudyDateTime;
	private String dialogTitle;
	private String dialogMessage1;
	private String dialogMessage2;

	private Timer dismissTimer;

	private JLabel itsMasterPtIdIssuerLabel;
	private JLabel itsMasterPatientIdLabel;

	/**
	 * Read once when the class loads and shared by every dialog, so later changes to the master ID
	 * settings are not seen here.
	 */
	private static boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
	private static boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();

	/**
	 * Private constructor.  Constructs but does not show the dialog.
	 *
	 * Note that the autoDismissTime parameter is in milliseconds.  A value
	 * that is not positive indicates that there will be no auto-dismiss, and
	 * therefore the dialog will need to be closed manually.
	 */
	private RequestFromArchiveDialog(String studyInstanceUID,
									 String accession,
									 String patientID,
									 String ptIDIssuer,
									 String patientName,
									 String studyDateTimeFormatted,
									 boolean requestSucceeded,
									 int autoDismissTime)
	{
		super(null, "", false, true);
		setAlwaysOnTop(true);

		itsAccessionNumber = accession;
		itsPatientID = patientID;
		itsPtIdIssuer = ptIDIssuer;
		itsPatientName = patientName;

		itsStudyDateTime = studyDateTimeFormatted;
		
		if (displayMasterID)
		{
			// Placeholder text shown while the master ID lookup is pending.
			itsMasterPatientID = "...";
			itsMasterPtIdIssuer = "...";
			
			PatientIDPair sourcePair = new PatientIDPair(itsPatientID, itsPtIdIssuer);
			// The callback updates the fields and, once initGUI has created them, the labels. The
			// null checks cover a callback that fires before the labels exist. The labels start
			// from whatever values the fields hold when initGUI runs.
			PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, new MasterIDFetchUICallback((masterIDPair)->{
				itsMasterPtIdIssuer = masterIDPair.getIpid();
				itsMasterPatientID = masterIDPair.getPid();
				if (itsMasterPtIdIssuerLabel != null)
					itsMasterPtIdIssuerLabel.setText(itsMasterPtIdIssuer);
				if (itsMasterPatientIdLabel != null)
					itsMasterPatientIdLabel.setText(itsMasterPatientID);
			}));
			
			itsMasterPtIdIssuer = masterID.getIpid();
			itsMasterPatientID = masterID.getPid();
		}

		// Must run before initGUI, which reads dialogTitle and both messages.
		handleRequestSucceeded(requestSucceeded, studyInstanceUID);

		initGUI();

		// Only a positive time starts the timer. Zero or a negative time leaves the dialog open
		// until Dismiss is pressed.
		if (autoDismissTime > 0)
		{
			// Set a timer for automatic dismissal of this dialog
			dismissTimer = new Timer(autoDismissTime, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A Swing Timer repeats by default, so it is stopped to make the dismissal
					// fire once.
					dismissTimer.stop();
					dispose();
				}
			});
			dismissTimer.start();
		}
	}

	/**
	 * Construct this dialog using study Date and Time in the form of String objects.
	 * @param studyInstanceUID
	 * @param accession
	 * @param patientID
	 * @param ptIDIssuer
	 * @param patientName
	 * @param studyDate
	 * @param studyTime
	 * @param requestSucceeded
	 * @param autoDismissTime
	 */
	public RequestFromArchiveDialog(String studyInstanceUID,
									String accession,
									String patientID,
									String ptIDIssuer,
									String patientName,
									String studyDate,
									String studyTime,
									boolean requestSucceeded,
									int autoDismissTime)
	{
		this(studyInstanceUID, accession, patientID, ptIDIssuer, patientName,
				getFormattedStudyDateTime(studyDate, studyTime), requestSucceeded,
				autoDismissTime);
	}

	/**
	 * Construct this dialog using studyDateTime as a Date object.
	 * @param studyInstanceUID
	 * @param accession
	 * @param patientID
	 * @param ptIDIssuer
	 * @param patientName
	 * @param studyDateTime
	 * @param requestSucceeded
	 * @param autoDismissTime
	 */
	public RequestFromArchiveDialog(String studyInstanceUID,
			String accession,
			String patientID,
			String ptIDIssuer,
			String patientName,
			Date studyDateTime,
			boolean requestSucceeded,
			int autoDismissTime)
	{
		this(studyInstanceUID, accession, patientID, ptIDIssuer, patientName,
				getFormattedDate(studyDateTime), requestSucceeded, autoDismissTime);
	}

	/**
	 * Tries the UI default date-time format first, then "yyyyMMdd HHmmss", then builds the text by
	 * hand. A null date or time makes both parses fail, because the concatenation contains "null".
	 * It then reaches the manual path.
	 */
	private static String getFormattedStudyDateTime(String studyDate, String studyTime)
	{
		try
		{
			SimpleDateFormat sdf = null;

			try
			{
				sdf = UIUtilities.getDefaultDateTimeFormat();
				Date date = sdf.parse(studyDate + " " + studyTime);
				return getFormattedDate(date);
			}
			catch (ParseException e)
			{
				// Reached only when the default format rejects the text. A ParseException here
				// escapes to the outer catch.
				sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
				Date date = sdf.parse(studyDate + " " + studyTime);
				return getFormattedDate(date);
			}
		}
		catch (ParseException e)
		{
			itsLogger.error("Study date and time could not be parsed for the Study Retrieval Started dialog.  " +
					"Attempting to parse manually.");

			StringBuilder parsedDate = new StringBuilder();
			StringBuilder parsedTime = new StringBuilder();

			// If parsing the date manually, produce a date string as such: mm/dd/yyyy
			if (studyDate == null || studyDate.length() < 8)
			{
				parsedDate.append("Unknown Date");
			}
			else
			{
				// Characters 4-6 are the month, 6-8 the day and 0-4 the year. This assumes a
				// yyyyMMdd layout.
				parsedDate.append(studyDate.substring(4, 6));
				parsedDate.append("/");
				parsedDate.append(studyDate.substring(6, 8));
				parsedDate.append("/");
				parsedDate.append(studyDate.substring(0, 4));
			}

			// If parsing the time manually, produce a time string as such: hh:mm:ss
			if (studyTime == null || studyTime.length() < 6)
			{
				parsedTime.append("Unknown Time");
			}
			else
			{
				parsedTime.append(studyTime.substring(0, 2));
				parsedTime.append(":");
				parsedTime.append(studyTime.substring(2, 4));
				parsedTime.append(":");
				parsedTime.append(studyTime.substring(4, 6));
			}

			// Return manually parsed date and time in the following format:
			// mm/dd/yyyy [at] hh:mm:ss
			return parsedDate.toString() + " at " +  parsedTime.toString();
		}
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The date
	 * must not be null, or format throws.
	 */
	private static String getFormattedDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(UIUtilities.DATE_FORMAT + " 'at' " + UIUtilities.LONG_TIME_FORMAT);
		return sdf.format(date);
	}

	private void handleRequestSucceeded(boolean requestSucceeded, String studyInstanceUID)
	{
		if (!requestSucceeded)
		{
			itsLogger.error("Request to retrieve study " + studyInstanceUID + "failed.");
			dialogTitle = "Retrieve Failed";
			dialogMessage1 = "This study is not online, and the request to retrieve this study failed.";
			dialogMessage2 = "Please retry, and contact your administrator if the problem persists.";
		}
		else
		{
			dialogTitle = "Study Retrieval Started";
			dialogMessage1 = "This study is not online.  Study retrieval has automatically started.";
			dialogMessage2 = "It may take a few moments to retrieve the study.";
		}
	}

	/**
	 * Rows are placed by incrementing gridy, so the optional master ID rows push every later row
	 * down. From the separator on, gridwidth stays 2, so the separator, messages and button span
	 * both columns.
	 */
	private void initGUI()
	{
		setTitle(dialogTitle);
		setResizable(false);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		JLabel studyLabel = new JLabel("Study Information");
		studyLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(10, 10, 5, 5);
		getContentPane().add(studyLabel, c);

		c.gridy++;
		c.insets = new Insets(10, 15, 5, 5);
		getContentPane().add(new JLabel("MRN:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(itsPatientID), c);
		c.gridx = 0;

		c.gridy++;
		getContentPane().add(new JLabel("IPID:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(itsPtIdIssuer), c);

		if (displayMasterID)
		{
			c.gridx = 0;
			c.gridy++;
			getContentPane().add(new JLabel(ClientDisplayUtils.getLabel("Patient.MasterID") + ":"), c);
			c.gridx = 1;
			// Kept in a field so that the master ID callback can replace the text later.
			itsMasterPatientIdLabel = new JLabel(itsMasterPatientID);
			getContentPane().add(itsMasterPatientIdLabel, c);
		}

		if (displayMasterIPID)
		{
			c.gridx = 0;
			c.gridy++;
			getContentPane().add(new JLabel("Master IPID: "), c);
			c.gridx = 1;
			itsMasterPtIdIssuerLabel = new JLabel(itsMasterPtIdIssuer);
			getContentPane().add(itsMasterPtIdIssuerLabel, c);
		}

		c.gridx = 0;
		c.gridy++;
		getContentPane().add(new JLabel("Patient Name:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(itsPatientName), c);

		c.gridx = 0;
		c.gridy++;
		getContentPane().add(new JLabel("Accession Number:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(itsAccessionNumber), c);

		c.gridx = 0;
		c.gridy++;
		getContentPane().add(new JLabel("Study Date and Time:"), c);
		c.gridx = 1;
		getContentPane().add(new JLabel(itsStudyDateTime), c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(new JSeparator(), c);

		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(10, 15, 0, 15);
		getContentPane().add(new JLabel(dialogMessage1), c);
		c.gridy++;
		getContentPane().add(new JLabel(dialogMessage2), c);

		itsOKButton = WidgetFactory.getInstance().getJButton("Dismiss");
		itsOKButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		buttonPanel.add(itsOKButton);

		c.gridy++;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(15, 0, 10, 0);
		getContentPane().add(buttonPanel, c);

		pack();
	}

	public void actionPerformed(ActionEvent theEvent)
	{
		Object aSource = theEvent.getSource();

		// Only the Dismiss button is handled; other sources are ignored.
		if (aSource.equals(itsOKButton))
		{
			dispose();
		}
	}

	/**
	 * Static show method which accepts the StudyInstanceUID for a study that was
	 * not found on-line.  The study retrieval will be initiated, and the results
	 * will be displayed accordingly.
	 * @param autoDismissTime
	 * @param theLocator
	 */
	public static void showDialog(final String theStudyInstanceUID,
			StudyLocator theLocator,
			final int autoDismissTime)
	throws Exception
	{
		// The study summary is fetched on the calling thread, and any failure is thrown to the
		// caller before any dialog work starts.
		ExamServiceClient anExamServiceClient = WebServiceClientCache.getInstance().getExamServiceClient(theLocator.getServerURL());
		final StudySummary aStudySummary = anExamServiceClient.getStudySummaryByIgnoringAccess(theStudyInstanceUID);
		Runnable aRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The dearchive request and the dialog construction both run on the event dispatch
				// thread.
				boolean requestSucceeded = RetrieveManager.getInstance().requestDearchive(theStudyInstanceUID);
				LookAndFeelManager.setSynthLookAndFeel();
				RequestFromArchiveDialog dlg = new RequestFromArchiveDialog(
						aStudySummary.getStudyInstanceUid(),
						aStudySummary.getAccessionNumber(),
						aStudySummary.getPatientId(),
						aStudySummary.getPtIdIssuer(),
						aStudySummary.getPatientName(),
						aStudySummary.getStudyDateTime() == null ? "" : getFormattedDate(aStudySummary.getStudyDateTime().toGregorianCalendar().getTime()),
						requestSucceeded,
						autoDismissTime);
				dlg.setVisible(true);
			}
		};

		// Runs inline when already on the event dispatch thread. Otherwise it is handed to
		// SwingInvoker.
		if (SwingInvoker.isEventDispatchThread())
		{
			aRunnable.run();
		}
		else
		{
			SwingInvoker.runInEventDispatcher(aRunnable, true);
		}
	}

	/**
	 * Static show method will initiate the study retrieval process and
	 * display the result to the user.  It assumes that the caller has
	 * already determined that the study is not on-line.
	 * @param studyInstanceUID
	 * @param accession
	 * @param patientID
	 * @param ptIDIssuer
	 * @param patientName
	 * @param studyDate
	 * @param studyTime
	 * @param autoDismissTime
	 */
	public static void showDialog(String studyInstanceUID,
			String accession,
			String patientID,
			String ptIDIssuer,
			String patientName,
			String studyDate,
			String studyTime,
			int autoDismissTime)
	{
		// Unlike the locator overload, this runs on the caller's thread with no switch to the
		// event dispatch thread.
		boolean requestSucceeded = RetrieveManager.getInstance().requestDearchive(studyInstanceUID);
		LookAndFeelManager.setSynthLookAndFeel();

		RequestFromArchiveDialog dlg = new RequestFromArchiveDialog(studyInstanceUID, accession,
				patientID, ptIDIssuer, patientName, studyDate, studyTime,
				requestSucceeded, autoDismissTime);
		dlg.setVisible(true);
	}

	/**
	 * Static show method for use when a study time and date are already available as a Date
	 * object.
	 * @param studyInstanceUID
	 * @param accession
	 * @param patientID
	 * @param ptIDIssuer
	 * @param patientName
	 * @param studyDateTime
	 * @param autoDismissTime
	 */
	public static void showDialog(String studyInstanceUID,
			String accession,
			String patientID,
			String ptIDIssuer,
			String patientName,
			Date studyDateTime,
			int autoDismissTime)
	{
		boolean requestSucceeded = RetrieveManager.getInstance().requestDearchive(studyInstanceUID);
		LookAndFeelManager.setSynthLookAndFeel();

		RequestFromArchiveDialog dlg = new RequestFromArchiveDialog(studyInstanceUID, accession,
				patientID, ptIDIssuer, patientName, studyDateTime,
				requestSucceeded, autoDismissTime);
		dlg.setVisible(true);
	}

	/**
	 * Static show method for use when the study is represented by a RetrievableExam object.
	 * @param exam
	 * @param autoDismissTime
	 */
	public static void showDialog(RetrievableExam exam, int autoDismissTime)
	{
		// The dearchive request is made even when exam is null, but then no dialog is shown.
		boolean requestSucceeded = RetrieveManager.getInstance().requestDearchive(exam);
		LookAndFeelManager.setSynthLookAndFeel();

		// Stays empty when the exam has no study date, so the row is blank rather than failing in
		// getFormattedDate.
		String studyDateTime = "";
		if (exam != null)
		{
			Date studyDateAndTime = exam.getStudyDateAndTime();
			if (studyDateAndTime != null)
			{
				studyDateTime = getFormattedDate(studyDateAndTime);
			}
			RequestFromArchiveDialog dlg = new RequestFromArchiveDialog(exam.getStudyInstanceUID(),
					exam.getAccessionNumber(), exam.getPatientID(), exam.getPtIDIssuer(), exam.getPatientName(),
					studyDateTime, requestSucceeded, autoDismissTime);
			dlg.setVisible(true);
		}
	}
}
