/*
 * Searches a remote order-query service for orders and links a chosen one to the study whose UID
 * is given at construction, either by a direct manual link or by an HL7 notification. queryOrders
 * reads the search controls (query type, free text, canned date or explicit range, unlinked-only
 * filter, page size), runs the service call in a SwingWorker, converts each ReqProc into a table
 * row and hands the rows to setOrders, which also drives paging and button visibility. Clicking a
 * row, or pressing the match button on an unchecked row, runs an asynchronous identity check
 * between the source exam's patient and the order's patient, and its callback sets the match
 * button's enabled state. A later press on the same checked row opens QCMoveDialog and, if
 * confirmed, performs the link. The current page, the checked order, the two built patients and
 * the identity status are state shared across these steps.
 */
package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SchedProcStep;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.pacs.qc.editor.ui.QCEditorPanelUtil;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.move.QCMoveDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Panel used to search for orders and link them to a study.
 */
public class OrderLinkNotificationPanel extends javax.swing.JPanel {
	private static final long serialVersionUID = -3568914798041676331L;

	private static final Logger itsLogger = Logger.getLogger(OrderLinkNotificationPanel.class);

	/**
	 * Values returned by getQueryType from the search-by combo index and compared in queryOrders
	 * to pick which service method runs.
	 */
	public static final String QUERYTYPE_ACCESSION = "accession";
	public static final String QUERYTYPE_PATIENTID = "patientid";
	public static final String QUERYTYPE_STATION = "station";
	public static final String QUERYTYPE_PNAME = "pname";
	public static final String DEFAULT_PAGESIZE = "5";
	/**
	 * Page numbers start at 1, and Previous is shown only when the current page is above this
	 * value.
	 */
	public static final int FIRST_PAGE = 1;

	private JComboBox<String> itsQueryTypeComboBox;
	private JButton itsSearchButton;
	private JComboBox<String> itsResultPerPageComboBox;
	private JCheckBox itsShowUnlinkedOrdersCheckBox;
	private JRadioButton itsDateRangeRadioButton;
	private JComboBox<String> itsCannedDateBox;
	private JRadioButton itsCannedDateRadioButton;
	private JTextField itsQueryByTextBox;

	private ButtonGroup itsRadioButtonGroup;
	private ValidationSearchResultsPanel itsValidationSearchResultsPanel;
	private JButton itsPreviousButton;
	private JButton itsNextButton;

	private JButton itsOrderMatchButton;
	/**
	 * Page currently shown, sent to the service as a string. queryOrders sets it to the requested
	 * page, and a successful link resets it to the first page.
	 */
	private int itsPageNum = FIRST_PAGE;
	private String itsServerUrl;
	private String itsStudyInstanceUid;
	/**
	 * Chooses between doManualLink and sendHL7Message in orderLink, and also selects the match
	 * button's label and messages.
	 */
	private boolean itsManual;
	private CustomDateChooser itsStartDateChooser;
	private CustomDateChooser itsEndDateChooser;
	/**
	 * Demographics of the study being linked, used as the source side of every identity check. It
	 * is set to null by removeListenersAndDisposeObjects.
	 */
	private ExamData itsSourcePatientData;
	/**
	 * Result of the most recent identity check, written by the callback in
	 * setMatchOrderButtonState and passed to QCMoveDialog.
	 */
	private IdentityStatus itsIdentityStatus;
	/**
	 * Source and destination patients are rebuilt for each checked row by setMatchOrderButtonState
	 * and later handed to QCMoveDialog.
	 */
	private Patient sourcePatient;
	private Patient destinationPatient;
	/**
	 * Row whose identity was last checked. orderLink compares its ReqProc id with the current
	 * selection to decide whether a new check is needed before linking.
	 */
	private ManualValidationTableData itsCheckedOrder;

	/**
	 * Constructor
	 * 
	 * @param theServerUrl - RADStream Server URL
	 * @param theStudyInstanceUid - Study instance UID for the study being linked
	 *                            to orders
	 * @param theManual - If true, manually match the order to the study;
	 *                  otherwise send an HL7 message to match the study to the
	 *                  order
	 */
	public OrderLinkNotificationPanel(String theServerUrl, String theStudyInstanceUid, boolean theManual,
			ExamData thePatientData) {
		super();
		itsServerUrl = theServerUrl;
		itsStudyInstanceUid = theStudyInstanceUid;
		itsManual = theManual;
		itsSourcePatientData = thePatientData;

		// Runs after the fields are assigned because the match button's label depends on
		// itsManual.
		initGUI();
	}

	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Five columns by eleven rows. Only column 4 and rows 8 and 10 carry weight, so extra
			// space goes to the results panel in row 8 and the bottom button row.
			thisLayout.columnWidths = new int[] { 139, 180, 14, 182, 7 };
			thisLayout.rowHeights = new int[] { 27, 7, 29, 31, 31, 31, 31, 7, 7, 5, 20 };
			thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1 };
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.0, 0.1 };
			this.setLayout(thisLayout);
			this.setPreferredSize(new java.awt.Dimension(631, 389));

			JLabel itsSearchForOrdersLabel = new JLabel();
			this.add(itsSearchForOrdersLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 10), 0, 0));
			itsSearchForOrdersLabel.setText("Search For Orders");
			itsSearchForOrdersLabel.setFont(new java.awt.Font("Tahoma", 1, 14));

			JSeparator itsOrderSearchSeparator = new JSeparator();
			this.add(itsOrderSearchSeparator, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 10), 0, 0));

			JLabel itsSearchByLabel = new JLabel();
			this.add(itsSearchByLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(1, 11, 1, 9), 0, 0));
			itsSearchByLabel.setText("Search by :");

			ComboBoxModel<String> searchByComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Accession Number", "MRN", "Station Name", "Patient Name" });
			itsQueryTypeComboBox = new JComboBox<String>();
			this.add(itsQueryTypeComboBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 0), 0, 0));
			itsQueryTypeComboBox.setModel(searchByComboBoxModel);

			itsQueryByTextBox = new JTextField();
			this.add(itsQueryByTextBox, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(1, 2, 1, 0), 0, 0));

			itsCannedDateRadioButton = new JRadioButton();
			this.add(itsCannedDateRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(1, 10, 1, 9), 0, 0));
			itsCannedDateRadioButton.setText("Date :");

			// Item order matches the index switch in getCannedDate. For example, index 4, "Last 6
			// Months", becomes "183".
			ComboBoxModel<String> searchByDateComboBoxModel = new DefaultComboBoxModel<String>(new String[] {
					"Last 7 Days", "Last 15 Days", "Last 30 Days", "Last 60 Days", "Last 6 Months", "Last 12 Months",
					"Today", "Yesterday", "This month", "Last month", "This year", "Last year", "No Restriction" });
			itsCannedDateBox = new JComboBox<String>();
			this.add(itsCannedDateBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 0), 0, 0));
			itsCannedDateBox.setModel(searchByDateComboBoxModel);

			itsDateRangeRadioButton = new JRadioButton();
			this.add(itsDateRangeRadioButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(1, 19, 1, 3), 0, 0));
			itsDateRangeRadioButton.setText("Range:");

			// Makes the canned-date and range buttons mutually exclusive. Neither starts selected,
			// so a first search sends "-1" for the canned date and both range bounds, and it skips
			// range validation.
			itsRadioButtonGroup = new ButtonGroup();
			itsRadioButtonGroup.add(itsCannedDateRadioButton);
			itsRadioButtonGroup.add(itsDateRangeRadioButton);

			itsStartDateChooser = DateChooserFactory.createJDateChooser();
			this.add(itsStartDateChooser, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 0), 0, 0));

			JLabel itsDateRangeToLabel = new JLabel();
			this.add(itsDateRangeToLabel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
			itsDateRangeToLabel.setText("to");

			itsEndDateChooser = DateChooserFactory.createJDateChooser();
			this.add(itsEndDateChooser, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(1, 2, 1, 0), 0, 0));

			itsShowUnlinkedOrdersCheckBox = new JCheckBox();
			this.add(itsShowUnlinkedOrdersCheckBox, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 82, 0, 3), 0, 0));
			itsShowUnlinkedOrdersCheckBox.setText("Show only Unlinked orders");

			JLabel itsResultsPerPageLabel = new JLabel();
			this.add(itsResultsPerPageLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(1, 10, 1, 9), 0, 0));
			itsResultsPerPageLabel.setText("Results per page:");

			// Labels mirror the strings returned by getPageSize for the same index.
			ComboBoxModel<String> resultPerPageComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "5", "10", "20", "30", "50", "100", "200" });
			itsResultPerPageComboBox = new JComboBox<String>();
			this.add(itsResultPerPageComboBox, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 0), 0, 0));
			itsResultPerPageComboBox.setModel(resultPerPageComboBoxModel);
			// Any item event from the page-size box restarts the query at the first page, so the
			// new page size applies from the start.
			itsResultPerPageComboBox.addItemListener(
					e1 -> queryOrders(FIRST_PAGE));

			itsSearchButton = new JButton();
			this.add(itsSearchButton, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
			itsSearchButton.setText("  Search  ");
			itsSearchButton.addActionListener( e1 -> queryOrders(FIRST_PAGE));

			JSeparator itsSearchSeparator = new JSeparator();
			this.add(itsSearchSeparator, new GridBagConstraints(0, 7, 5, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 10), 0, 0));

			// The results panel starts collapsed, and setOrders expands it only when there are
			// rows to show.
			itsValidationSearchResultsPanel = new ValidationSearchResultsPanel();
			this.add(itsValidationSearchResultsPanel, new GridBagConstraints(0, 8, 5, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			itsValidationSearchResultsPanel.setExpanded(false);
			// A click on the results table starts an identity check for the selected row. Clicks
			// that leave no selection do nothing.
			itsValidationSearchResultsPanel.getSearchResultsTable().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					ManualValidationTableData selectedOrder = itsValidationSearchResultsPanel.getSelectedOrder();
					if (selectedOrder != null) {
						setMatchOrderButtonState(selectedOrder);
					}
				}
			});

			JSeparator itsSearchResultsSeperator = new JSeparator();
			this.add(itsSearchResultsSeperator, new GridBagConstraints(0, 9, 5, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(1, 10, 1, 10), 0, 0));

			// Hidden until setOrders receives rows. Its enabled state is later set by the
			// identity-check callback.
			itsOrderMatchButton = new JButton(itsManual ? "Match Order" : "Notify Order Link");
			this.add(itsOrderMatchButton, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			itsNextButton = new JButton("  Next ");
			this.add(itsNextButton,
					new GridBagConstraints(3, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

			itsPreviousButton = new JButton("Previous");
			this.add(itsPreviousButton, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			itsOrderMatchButton.addActionListener(e -> orderLink());

			// Next and Previous re-query relative to the current page. Both stay hidden until
			// setOrders decides whether each applies.
			itsNextButton.addActionListener(e  -> queryOrders(itsPageNum + 1));

			itsPreviousButton.addActionListener(e -> queryOrders(itsPageNum - 1));

			itsNextButton.setVisible(false);
			itsPreviousButton.setVisible(false);
		} catch (Exception e) {
			itsLogger.error(" Exception in OrderLinkNotificationPanel: initGUI() ", e);
		}
	}

	/**
	 * Reads the page size and page number before starting the worker, so the background call uses
	 * values captured at call time. The query is keyed only by this study's UID. done runs on the
	 * event thread, passes the result through the same conversion and setOrders path as a normal
	 * search, and only logs a failure, leaving the table unchanged.
	 */
	public void getOrdersByStationAETitle() {
		// The tab listener calls this on the event thread, so the query runs in a swing worker.
		final String aPageSize = getPageSize();
		final String aPageNum = String.valueOf(itsPageNum);
		new SwingWorker<List<ReqProc>, Void>() {

			@Override
			public List<ReqProc> doInBackground() throws Exception {
				return getOrderQueryService().getOrdersByStationAETitle(itsStudyInstanceUid, aPageSize, aPageNum);
			}

			@Override
			public void done() {
				try {
					setOrders(transformReqProcToClientDisplayFormat(get()));
				} catch (Exception e) {
					itsLogger.error("Exception in getOrdersByStationAETitle()", e);
				}
			}
		}.execute();
	}

	/**
	 * Requires both choosers to hold a date. Each date is formatted and parsed back through
	 * UIUtilities.DATE_FORMAT, which drops any part the format does not carry, and both years must
	 * then pass startAndEndDateValidator. On failure it writes the reason into the results title
	 * as a side effect.
	 */
	private boolean isValidDate() {
		boolean isValidDate;
		if (itsStartDateChooser.getDate() == null || itsEndDateChooser.getDate() == null) {
			isValidDate = false;
			itsValidationSearchResultsPanel
					.setTitle("Date format for the date range should be: " + UIUtilities.DATE_FORMAT + ".");
		} else {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UIUtilities.DATE_FORMAT);
				Date aStartDate = simpleDateFormat.parse(simpleDateFormat.format(itsStartDateChooser.getDate()));
				Date anEndDate = simpleDateFormat.parse(simpleDateFormat.format(itsEndDateChooser.getDate()));
				// The && skips the end-date check when the start date fails, so the title keeps
				// the first failing message.
				isValidDate = startAndEndDateValidator(aStartDate) && startAndEndDateValidator(anEndDate);
			} catch (Exception exp) {
				isValidDate = false;
				itsValidationSearchResultsPanel
						.setTitle("Date format for the date range should be: " + UIUtilities.DATE_FORMAT + ".");
			}
		}
		return isValidDate;
	}

	/**
	 * Uses the default Calendar to read the year. For example, a date in 1850 sets the title
	 * message and returns false, while any year from 1900 to 9998 returns true.
	 */
	private boolean startAndEndDateValidator(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		if (year < 1900 || year > 9998) {
			itsValidationSearchResultsPanel.setTitle("Year should be between 1900 and 9998");
			return false;
		}
		return true;
	}

	/**
	 * Builds a Patient whose display name is the DICOM person name formatted by
	 * ClientDisplayUtils. Birth date and sex are carried only on the attached Study, which is
	 * reached through the StudyInfo set as the patient's owner.
	 */
	private Patient getPatient(ExamData examData) {
		Patient aPatient = new Patient();
		aPatient.setNormPatientID(examData.getPatientID());
		aPatient.setNormPatientName(examData.getPatientName());
		aPatient.setPtIDIssuer(examData.getPtIdIssuer());
		aPatient.setDisplayName(ClientDisplayUtils.formatDICOMPersonName(examData.getPatientName()));

		// Create a study to have the patient info
		// Do not set an ID here as we have no official study info yet
		Study aStudy = new Study();
		aStudy.setPatientID(examData.getPatientID());
		aStudy.setPatientName(examData.getPatientName());
		aStudy.setPtIDIssuer(examData.getPtIdIssuer());
		aStudy.setPatientBirthDate(examData.getPatientBirthdate());
		aStudy.setPatientSex(examData.getPatientSex());

		StudyInfo aStudyInfo = new StudyInfo();
		aStudyInfo.setPatient(aPatient);
		aStudyInfo.setStudy(aStudy);
		aPatient.setOwner(aStudyInfo);
		return aPatient;
	}

	/**
	 * Match an order with a study.
	 */
	private void orderLink() {
		// Linking takes two presses for any row not yet checked. If the selection differs from
		// itsCheckedOrder by ReqProc id, or nothing has been checked, the identity check is rerun
		// and the method returns. For example, selecting row B with the keyboard after clicking
		// row A triggers a check for B instead of linking.
		ManualValidationTableData anOrder = itsValidationSearchResultsPanel.getSelectedOrder();
		if (anOrder != null && (itsCheckedOrder == null
				|| !Objects.equals(itsCheckedOrder.getReqProcId(), anOrder.getReqProcId()))) {
			setMatchOrderButtonState(anOrder);
			return;
		}
		if (anOrder != null) {
			// The dialog uses the patients and identity status stored by the last check. Only a
			// user option of 0 goes on to perform the link.
			QCMoveDialog aQCMoveDialog = new QCMoveDialog(sourcePatient, destinationPatient, null, itsIdentityStatus);
			aQCMoveDialog.setVisible(true);
			if (aQCMoveDialog.getUserOption() == 0) {
				try {
					// Both service calls take the order's ReqProc id and this study's UID and
					// report success as a boolean.
					boolean aResult = itsManual
							? getOrderQueryService().doManualLink(anOrder.getReqProcId(), itsStudyInstanceUid)
							: getOrderQueryService().sendHL7Message(anOrder.getReqProcId(), itsStudyInstanceUid);
					if (aResult) {
						itsValidationSearchResultsPanel
								.setTitle("Succesfully " + (itsManual ? "" : "notified ") + "linked order for "
										+ anOrder.getPatientName() + ", " + anOrder.getPtIdIssuer() + ", "
										+ anOrder.getPatientID() + ", " + anOrder.getAccessionNumber());
						// After a successful link the page is reset and the table is cleared.
						// setOrders(null) hides the match, Next and Previous buttons and collapses
						// the results panel.
						itsPageNum = FIRST_PAGE;
						setOrders(null);
					} else {
						itsValidationSearchResultsPanel.setTitle("Could not " + (itsManual ? "link " : "notify linked ")
								+ "order for " + anOrder.getPatientName() + ", " + anOrder.getPtIdIssuer() + ", "
								+ anOrder.getPatientID() + ", " + anOrder.getAccessionNumber());
					}
				} catch (Exception theException) {
					// Service exceptions are logged, and a warning is shown through SynthDialog on
					// the event thread. The table is left as it was.
					String aMessage = itsManual ? "Error linking order." : "Error notifying order link.";
					itsLogger.error("OrderLinkNotificationPanel: " + aMessage, theException);
					SynthDialog.showMessageDialogInEventThread(aMessage + "See the log file for details.", "Warning",
							2);

				}
			}
		} else {
			// With no selection, the prompt appears only when the table actually holds orders.
			// Otherwise the press does nothing.
			if (itsValidationSearchResultsPanel.getOrders() != null && !itsValidationSearchResultsPanel.getOrders().isEmpty()) {
				itsValidationSearchResultsPanel.setTitle("No Orders selected for matching. Please select an order row from the table.");
			}
		}
	}

	/**
	 * Builds the destination-side ExamData from an order row. The birth date is stored in
	 * yyyyMMdd, and getPatient reads it back through getPatientBirthdate.
	 */
	private ExamData getExamData(ManualValidationTableData anOrder) {
		ExamData destinationPatientData = new ExamData();
		destinationPatientData.setPatientName(anOrder.getPatientName());
		destinationPatientData.setPatientID(anOrder.getPatientID());
		destinationPatientData.setPtIdIssuer(anOrder.getPtIdIssuer());
		destinationPatientData.setPatientSex(anOrder.getPatientSex());
		// Convert the DOB from the display format to yyyyMMdd
		destinationPatientData.setPatientDOB(UIUtilities.formatDate(anOrder.getPatientBirthdate(), UIUtilities.DATE_FORMAT, "yyyyMMdd"));
		return destinationPatientData;
	}

	private void queryOrders(int thePageNum) {
		// A selected date range must pass isValidDate, which has already written its error title
		// when it fails. In that case no query is started.
		if (!itsDateRangeRadioButton.isSelected() || (itsDateRangeRadioButton.isSelected() && isValidDate())) {
			// Kick off workflow in swing worker
			new SwingWorker<List<ReqProc>, Void>() {

				@Override
				public List<ReqProc> doInBackground() {
					// The page is stored before the call so that done and setOrders judge paging
					// against the requested page.
					itsPageNum = thePageNum;
					List<ReqProc> aResult = null;
					try {
						// Accession and MRN searches share one service method, with "-1" in the
						// key that is not used. For example, an MRN search for "123" sends patient
						// ID "123" and accession "-1".
						if (getQueryType().equals(QUERYTYPE_ACCESSION) || getQueryType().equals(QUERYTYPE_PATIENTID)) {
							String aPatientId = getQueryType().equals(QUERYTYPE_PATIENTID) ? getPatientIdtoSearch()
									: "-1";
							String aAccessionNum = getQueryType().equals(QUERYTYPE_ACCESSION)
									? getAccessionNumbertoSearch()
									: "-1";
							if (!itsShowUnlinkedOrdersCheckBox.isSelected()) {
								aResult = getOrderQueryService().getOrdersByPatientIDOrAccession(aPatientId, "-1",
										aAccessionNum, getCannedDate(), getStartDate(), getEndDate(), getPageSize(),
										String.valueOf(itsPageNum), itsStudyInstanceUid);
							} else {

								aResult = getOrderQueryService().getUnlinkedOrdersByPatientIDOrAccession(aPatientId,
										"-1", aAccessionNum, getCannedDate(), getStartDate(), getEndDate(),
										getPageSize(), String.valueOf(itsPageNum), itsStudyInstanceUid);
							}
						}
						// Patient-name and station searches each use their own service pair. The
						// unlinked-only checkbox picks the unlinked variant.
						if (getQueryType().equals(QUERYTYPE_PNAME)) {
							if (!itsShowUnlinkedOrdersCheckBox.isSelected()) {
								aResult = getOrderQueryService().getOrdersByPatientName(getPatientNametoSearch(),
										getCannedDate(), getStartDate(), getEndDate(), getPageSize(),
										String.valueOf(itsPageNum), itsStudyInstanceUid);
							} else {
								aResult = getOrderQueryService().getUnlinkedOrdersByPatientName(getPatientNametoSearch(),
										getCannedDate(), getStartDate(), getEndDate(), getPageSize(),
										String.valueOf(itsPageNum), itsStudyInstanceUid);
							}
						}
						if (getQueryType().equals(QUERYTYPE_STATION)) {
							if (!itsShowUnlinkedOrdersCheckBox.isSelected()) {
								aResult = getOrderQueryService().getOrdersByStationName(getStationNametoSearch(),
										getCannedDate(), getStartDate(), getEndDate(), getPageSize(),
										String.valueOf(itsPageNum), itsStudyInstanceUid);
							} else {
								aResult = getOrderQueryService().getUnlinkedOrdersByStationName(getStationNametoSearch(),
										getCannedDate(), getStartDate(), getEndDate(), getPageSize(),
										String.valueOf(itsPageNum), itsStudyInstanceUid);
							}
						}
					} catch (Exception theException) {
						String aMessage = "Error while searching the Orders. See the Log file for details.";
						itsLogger.error("OrderLinkNotificationPanel: Error occured while searching Orders.",
								theException);
						SynthDialog.showMessageDialogInEventThread(aMessage, "Warning", 2);
						aResult = null;
					}
					return aResult;
				}

				@Override
				public void done() {
					List<ReqProc> aResult;
					try {
						// Null and empty results are treated alike. On page 1 the title reports no
						// matches, and on a later page, such as Next from page 2 to 3, it reports
						// no further orders.
						aResult = get();
						List<ManualValidationTableData> anOrderList = transformReqProcToClientDisplayFormat(aResult);
						if (anOrderList == null || anOrderList.isEmpty()) {
							if (itsPageNum == FIRST_PAGE) {
								itsValidationSearchResultsPanel.setTitle("No matching orders found for your search criteria.");
							} else {
								itsValidationSearchResultsPanel.setTitle("No further orders found for your search criteria.");
							}
						} else {
							itsValidationSearchResultsPanel.setTitle("The following Orders are available for matching.  Please select a row to link the order.");
						}
						// Called even for empty results so the buttons and panel state are reset.
						setOrders(anOrderList);
					} catch (Exception theException) {
						// Only the exception message is logged here, without the stack trace.
						itsLogger.error("Exception while setting orders. " + theException.getMessage());
					}
				}
			}.execute();
		}
	}

	private void setOrders(List<ManualValidationTableData> theOrders) {
		// Next is shown only when the service returns more rows than the page size. For example,
		// with a page size of 5, six rows show the first five and reveal Next, while exactly five
		// rows leave Next hidden. Previous depends only on the current page number.
		boolean aHasOrders = theOrders != null && !theOrders.isEmpty();
		boolean aHasNextPage = false;
		if (aHasOrders) {
			// More results than the page size means there is a next page
			int aPageSize = Integer.parseInt(getPageSize());
			if (theOrders.size() > aPageSize) {
				theOrders = theOrders.subList(0, aPageSize);
				aHasNextPage = true;
			}
		}
		itsOrderMatchButton.setVisible(aHasOrders);
		itsNextButton.setVisible(aHasNextPage);
		itsPreviousButton.setVisible(itsPageNum > FIRST_PAGE);
		itsValidationSearchResultsPanel.setExpanded(aHasOrders);
		itsValidationSearchResultsPanel.setOrders(theOrders);

	}

	/**
	 * Maps the combo index to the same numeric strings the combo displays. Any other index, such
	 * as -1 when nothing is selected, falls back to "5", so the Integer.parseInt call in setOrders
	 * always gets a number.
	 */
	private String getPageSize() {
		String aPageSize;
		switch (itsResultPerPageComboBox.getSelectedIndex()) {
		case 0:
			aPageSize = "5";
			break;
		case 1:
			aPageSize = "10";
			break;
		case 2:
			aPageSize = "20";
			break;
		case 3:
			aPageSize = "30";
			break;
		case 4:
			aPageSize = "50";
			break;
		case 5:
			aPageSize = "100";
			break;
		case 6:
			aPageSize = "200";
			break;
		default:
			aPageSize = "5";
			break;
		}
		return aPageSize;
	}

	/**
	 * Returns "-1" unless the canned-date radio button is selected. Indices 0 to 5 become day
	 * counts, Today becomes "0", the next five become named tokens, index 12 becomes an empty
	 * string, and any other index yields null.
	 */
	private String getCannedDate() {
		String aCannedDate = "-1";
		if (itsCannedDateRadioButton.isSelected()) {
			switch (itsCannedDateBox.getSelectedIndex()) {
			case 0:
				aCannedDate = "7";
				break;
			case 1:
				aCannedDate = "15";
				break;
			case 2:
				aCannedDate = "30";
				break;
			case 3:
				aCannedDate = "60";
				break;
			case 4:
				aCannedDate = "183";
				break;
			case 5:
				aCannedDate = "365";
				break;
			case 6:
				aCannedDate = "0";
				break;
			case 7:
				aCannedDate = "Yesterday";
				break;
			case 8:
				aCannedDate = "thisMonth";
				break;
			case 9:
				aCannedDate = "lastMonth";
				break;
			case 10:
				aCannedDate = "thisYear";
				break;
			case 11:
				aCannedDate = "lastYear";
				break;
			case 12:
				aCannedDate = "";
				break;
			default:
				aCannedDate = null;
			}
		}
		return aCannedDate;
	}

	/**
	 * An unselected combo (index -1) falls back to an accession search.
	 */
	private String getQueryType() {
		String aQueryType;
		switch (itsQueryTypeComboBox.getSelectedIndex()) {
		case 0:
			aQueryType = QUERYTYPE_ACCESSION;
			break;
		case 1:
			aQueryType = QUERYTYPE_PATIENTID;
			break;
		case 2:
			aQueryType = QUERYTYPE_STATION;
			break;
		case 3:
			aQueryType = QUERYTYPE_PNAME;
			break;
		default:
			aQueryType = QUERYTYPE_ACCESSION;
		}
		return aQueryType;
	}

	/**
	 * Returns "-1" unless the range button is selected, the editor text is non-empty and
	 * isValidDate passes. It converts the editor text, not the chooser's Date, from
	 * UIUtilities.DATE_FORMAT to yyyy-MM-dd. A parse error is logged and "-1" is kept.
	 */
	private String getStartDate() {
		String aStartDate = "-1";
		String itsStartDate = itsStartDateChooser.getDateEditor().getText();
		if (itsDateRangeRadioButton.isSelected() && !StringUtils.isNullOrEmpty(itsStartDate) && isValidDate()) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UIUtilities.DATE_FORMAT);
				SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				aStartDate = queryDateFormat.format(simpleDateFormat.parse(itsStartDate));
			} catch (ParseException exp) {
				itsLogger.error(exp);
			}
		}
		return aStartDate;
	}

	/**
	 * Same rules as getStartDate, applied to the end chooser. It is public and can also set the
	 * results title through isValidDate.
	 */
	public String getEndDate() {

		String anEndDate = "-1";
		String itsEndDate = itsEndDateChooser.getDateEditor().getText();
		if (itsDateRangeRadioButton.isSelected() && !StringUtils.isNullOrEmpty(itsEndDate) && isValidDate()) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UIUtilities.DATE_FORMAT);
				SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				anEndDate = queryDateFormat.format(simpleDateFormat.parse(itsEndDate));
			} catch (ParseException exp) {
				itsLogger.error(exp);
			}
		}
		return anEndDate;
	}

	private String getPatientNametoSearch() {
		return itsQueryByTextBox.getText();
	}

	private String getStationNametoSearch() {
		return itsQueryByTextBox.getText();
	}

	/**
	 * A null text maps to "-1", the same marker queryOrders uses for an unused search key.
	 */
	private String getPatientIdtoSearch() {
		return itsQueryByTextBox.getText() == null ? "-1" : itsQueryByTextBox.getText();
	}

	private String getAccessionNumbertoSearch() {

		return itsQueryByTextBox.getText() == null ? "-1" : itsQueryByTextBox.getText();
	}

	/**
	 * Convert the ReqProc list to {@link ManualValidationTableData} list.
	 */
	private List<ManualValidationTableData> transformReqProcToClientDisplayFormat(List<ReqProc> theReqProcList) {
		List<ManualValidationTableData> anOrderList = null;
		if (theReqProcList != null && !theReqProcList.isEmpty()) {
			anOrderList = new ArrayList<ManualValidationTableData>(theReqProcList.size());
			for (ReqProc aReqProc : theReqProcList) {
				ManualValidationTableData anOrder = new ManualValidationTableData();
				String aPatientName = aReqProc.getPatientInfo().getPatientName();
				anOrder.setAccessionNumber(aReqProc.getAccessionnumber());
				anOrder.setPatientDOB(aReqProc.getPatientInfo().getPatientDob());
				anOrder.setPatientID(aReqProc.getPatientid());
				anOrder.setPtIdIssuer(aReqProc.getPtidissuer());
				anOrder.setPatientSex(aReqProc.getPatientInfo().getPatientSex());
				anOrder.seReqProcId(aReqProc.getReqprocid());
				anOrder.setDescription(getScheduleProcDescription(aReqProc));
				anOrder.setStationName(getStationAeTitle(aReqProc));
				anOrder.setSchedDateTime(getScheduledDateTime(aReqProc));
				anOrder.setPatientName(aPatientName);
				anOrderList.add(anOrder);
			}
		}
		return anOrderList;
	}

	/**
	 * Joins every scheduled step's description with newlines. For example, steps "A" and "B" give
	 * "A\nB", and a missing step list gives an empty string.
	 */
	private String getScheduleProcDescription(ReqProc aReqProc) {
		StringBuilder aDescription = new StringBuilder();
		if (aReqProc != null) {
			List<SchedProcStep> aSchedProcList = aReqProc.getSchedProcSteps();
			if (aSchedProcList != null) {
				for (SchedProcStep aSchedProc : aSchedProcList) {
					if (aDescription.length() > 0) {
						aDescription.append("\n");
					}
					aDescription.append(aSchedProc.getSchprocdescr());
				}
			}
		}
		return aDescription.toString();
	}

	/**
	 * Only non-null steps with a start date contribute, each as the formatted date plus " @ " and
	 * the formatted time when a time exists. Entries are separated by " ; ", so a step with a date
	 * and time followed by one with only a date gives "d1 @ t1 ; d2". A step with a time but no
	 * date is skipped.
	 */
	private String getScheduledDateTime(ReqProc aReqProc) {
		StringBuilder aDateTime = new StringBuilder();
		if (aReqProc != null) {
			List<SchedProcStep> aSchedProcList = aReqProc.getSchedProcSteps();
			if (aSchedProcList != null) {
				for (SchedProcStep aSchedProc : aSchedProcList) {
					if (aSchedProc != null) {
						String aProcStartDate = aSchedProc.getProcstartdate();
						if (aProcStartDate != null) {
							if (aDateTime.length() > 0) {
								aDateTime.append(" ; ");
							}
							aDateTime.append(UIUtilities.formatDate(aProcStartDate));

							String aProcStartTime = aSchedProc.getProcstarttime();
							if (aProcStartTime != null) {
								aDateTime.append(" @ ").append(UIUtilities.formatTime(aProcStartTime));
							}
						}
					}
				}
			}
		}
		return aDateTime.toString();
	}

	/**
	 * Takes the station AE title of the first scheduled step only. It returns an empty string when
	 * there are no steps.
	 */
	private String getStationAeTitle(ReqProc aReqProc) {
		String aStationAeTitle = "";
		if (aReqProc != null) {
			List<SchedProcStep> aSchedProcList = aReqProc.getSchedProcSteps();
			if (aSchedProcList != null) {
				for (SchedProcStep aSchedProc : aSchedProcList) {
					aStationAeTitle = aSchedProc.getStationaetitle();
					break;
				}
			}
		}
		return aStationAeTitle;
	}

	/**
	 * Plain holder of patient demographics used on both sides of the identity check. Birth date is
	 * kept as a string, and getPatientBirthdate and getPatientDOB both return that same field.
	 */
	public static class ExamData {
		private String itsPatientID;
		private String itsPtIdIssuer;
		private String itsPatientDOB;
		private String itsPatientSex;
		private String itsPatientName;

		public String getPatientID() {
			return itsPatientID;
		}

		public void setPatientID(String patientID) {
			this.itsPatientID = patientID;
		}

		public String getPtIdIssuer() {
			return itsPtIdIssuer;
		}

		public void setPtIdIssuer(String thePtIdIssuer) {
			this.itsPtIdIssuer = thePtIdIssuer;
		}

		public String getPatientBirthdate() {
			return itsPatientDOB;
		}

		public void setPatientDOB(String patientDOB) {
			this.itsPatientDOB = patientDOB;
		}

		public String getPatientSex() {
			return itsPatientSex;
		}

		public void setPatientSex(String patientSex) {
			this.itsPatientSex = patientSex;
		}

		public String getPatientName() {
			return itsPatientName;
		}

		public void setPatientName(String patientName) {
			this.itsPatientName = patientName;
		}

		public Object getPatientDOB() {
			return itsPatientDOB;
		}
	}

	private OrderQueryServiceClient getOrderQueryService() {
		// The client is looked up in WebServiceClientCache by server URL on every call instead of
		// being held by the panel.
		return WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);
	}

	/**
	 * Records the row as checked before the asynchronous check finishes, then rebuilds both
	 * patients. The callback stores the status and enables the match button only for an IDENTICAL
	 * identity or when the user holds the move-between-patients privilege, and otherwise disables
	 * it.
	 */
	private void setMatchOrderButtonState(ManualValidationTableData selectedOrder) {
		itsCheckedOrder = selectedOrder;
		sourcePatient = getPatient(itsSourcePatientData);
		ExamData destinationPatientData = getExamData(selectedOrder);
		destinationPatient = getPatient(destinationPatientData);
		QCEditorPanelUtil.IdentityStatusCheckCallback callback = (IdentityStatus status) -> {
			itsIdentityStatus = status;
			enableOrderMatchButton(
					(itsIdentityStatus == IdentityStatus.IDENTICAL || QCEditorWindowPanel.isUserHasMoveBetweenPatientsPriv()));
		};

		QCEditorPanelUtil.isSameIdentityWithSpinningProgressAndCallback(this, callback, sourcePatient,
				destinationPatient, null);

	}

	private void enableOrderMatchButton(boolean enable) {
		itsOrderMatchButton.setEnabled(enable);
	}

	/**
	 * Remove the listeners and dispose objects.
	 */
	public void removeListenersAndDisposeObjects() {
		// Removes every listener of each type from these components, including any not added by
		// this class. It then clears the radio selection, cleans up both date choosers, drops the
		// source data and removes all children, after which the panel has no working controls.
		if (itsResultPerPageComboBox != null) {
			for (ItemListener itemListener : itsResultPerPageComboBox.getItemListeners()) {
				itsResultPerPageComboBox.removeItemListener(itemListener);
			}
		}
		if (itsValidationSearchResultsPanel != null) {
			for (MouseListener mouseListener : itsValidationSearchResultsPanel.getSearchResultsTable()
					.getMouseListeners()) {
				itsValidationSearchResultsPanel.getSearchResultsTable().removeMouseListener(mouseListener);
			}
		}
		if (itsSearchButton != null) {
			for (ActionListener actionListener : itsSearchButton.getActionListeners()) {
				itsSearchButton.removeActionListener(actionListener);
			}
		}
		if (itsOrderMatchButton != null) {
			for (ActionListener actionListener : itsOrderMatchButton.getActionListeners()) {
				itsOrderMatchButton.removeActionListener(actionListener);
			}
		}
		if (itsNextButton != null) {
			for (ActionListener actionListener : itsNextButton.getActionListeners()) {
				itsNextButton.removeActionListener(actionListener);
			}
		}
		if (itsPreviousButton != null) {
			for (ActionListener actionListener : itsPreviousButton.getActionListeners()) {
				itsPreviousButton.removeActionListener(actionListener);
			}
		}
		if (itsRadioButtonGroup != null) {
			itsRadioButtonGroup.clearSelection();
		}
		if (itsStartDateChooser != null) {
			itsStartDateChooser.cleanup();
		}
		if (itsEndDateChooser != null) {
			itsEndDateChooser.cleanup();
		}
		itsSourcePatientData = null;
		removeAll();

	}

}
