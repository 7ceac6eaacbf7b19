package com.torvodor.viewer.synth.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.model.StudyWorklistAssociationData;
import com.torvodor.viewer.synth.ui.model.WorklistTableModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * This dialog is used to provide Associate/Dissociate worklist functionality as
 * UI.
 *
 */
public class StudyWorklistAssociationDialog extends SynthDialog {
	/** Dialog class versioning */
	private static final long serialVersionUID = 9214167271966003523L;

	/** The dialog title text constant 1. */
	private static final String DIALOG_TITLE_1 = "Associate/Dissociate ";

	/** The dialog title text constant 2. */
	private static final String DIALOG_TITLE_2 = " to Worklist(s)";

	/**
	 * The REASON_FOR_DISSOCIATION field.
	 */
	public static final String REASON_FOR_DISSOCIATION = "Enter the reason for dissociation";

	/** The cancel button label. */
	private static final String CANCEL_BUTTON = "Cancel";

	/** The OK button label. */
	private static final String OK_BUTTON = "OK";

	/** The label info header text. */
	private static final String LABEL_INFO_HEADER_TEXT = " Information:";

	/** The association hint text. */
	private static final String ASSOCIATION_HINT_TEXT = "Upon selecting the worklists and clicking OK, "
			+ "the study will be associated to the selected worklists.";

	/** The dissociation hint text. */
	private static final String DISSOCIATION_HINT_TEXT = "Please click OK to disassociate the study from the current worklist.";

	/** The study empty msg. */
	private static final String STUDY_EMPTY_MSG = "Study cannot be empty.";
	/** The No WorkList found msg. */
	private static final String NO_WORKLIST_MSG = "There is no worklist found in the server.";

	/** The item selected row. */
	public static int itsSelectedRow;

	/** The server url. */
	private String itsServerUrl;

	/** The Close button. */
	private JButton itsCloseButton;

	/** The Study row 1 panel. */
	private DataPanel itsStudyPanel;

	/** The Worklist table text. */
	private JLabel itsWorklistTableText;

	/** The Study panel text. */
	private JLabel itsStudyPanelText;

	/** The separator. */
	private JSeparator itsSeparator;

	/** The Associate data table. */
	private WorklistTable itsAssociateDataTable;

	/** The Worklist table model. */
	private WorklistTableModel itsWorklistTableModel;

	/** The content pane. */
	private JPanel itsContentPane;

	/** The Study information panel. */
	private JPanel itsStudyInfoPanel;

	/** The Patient panel. */
	private JPanel itsPatientPanel;

	/** The cell editor. */
	private DefaultCellEditor cellEditor;

	/** The WorkList client instance. */
	private final WorklistManagementService itsWorklistClient;

	/** The WorkList instance. */
	private final WorklistDefinition[] itsWorkList;

	/** The Patient name. */
	private String itsPatientName;

	/** The Patient id. */
	private String itsPatientId;

	/** The Patient id issuer. */
	private String itsPtIdIssuer;

	/** The Patient date of birth. */
	private String itsPatientBirthDate;

	/** The Patient sex. */
	private String itsPatientSex;

	/** The study date. */
	private final Date itsStudyDateTime;

	/** The accession number. */
	private String itsAccession;

	/** The modality. */
	private String itsModality;

	/** The StudyInstanceUID. */
	private String itsStudyInstanceUID;

	/** The Study Description. */
	private String itsStudyDescription;

	/** The Patient age. */
	private String itsPatientAge;

	/** The Study Locator. */
	private StudyLocator itsStudyLocator;

	/** The study or order label. */
	private String itsStudyOrderLabel;

	/** The study label. */
	private static final String STUDY_LABEL = "Study";

	/** The order label. */
	private static final String ORDER_LABEL = "Order";

	/** The dialog title. */
	private String itsDialogTitle;

	/** The OK button. */
	private JButton itsOKButton;

	/** The is dissociate study */
	private boolean isDissociateStudy = false;

	/** The Constant ODDROWCOLOR. */
	private static final Color ODDROWCOLOR = new Color(231, 231, 231);

	/** The Constant EVENROWCOLOR. */
	private static final Color EVENROWCOLOR = new Color(211, 211, 211);

	/** The Constant FOREGROUNDCOLOR. */
	private static final Color FOREGROUNDCOLOR = new Color(0, 0, 0);

	/** Logger to log the system messages */
	private static Logger itsLogger = Logger.getLogger(StudyWorklistAssociationDialog.class);

	/** The selection WorkList id value */
	private int itsWorkListId = -1;

	/**
	 * Constructor for the worklist association from study.
	 *
	 * @param theStudy
	 *            the study details.
	 * @param thePatientId
	 *            the patient id.
	 * @param thePtIdIssuer
	 *            the patient id issuer.
	 * @param theAccession
	 *            the accession number.
	 * @param theServserUrl
	 *            the server url.
	 * @param theStudyLocator
	 *            the study locator.
	 * @param isDissociateStudy
	 *            the is dissociate study condition.
	 * @param theWorkListId
	 *            the Worklist Id value.
	 *
	 */
	private StudyWorklistAssociationDialog(StudySynopsis theStudy, String thePatientId, String thePtIdIssuer, String theAccession,
			String theServserUrl, StudyLocator theStudyLocator, final boolean isDissociateStudy, final int theWorkListId) {
		itsWorkListId = theWorkListId;
		itsStudyOrderLabel = STUDY_LABEL;
		itsDialogTitle = DIALOG_TITLE_1 + itsStudyOrderLabel + DIALOG_TITLE_2;

		// The DICOM patient name is preferred, with the plain name used when it is null or empty.
		// A null study yields empty strings and a null study date.
		itsPatientName = (theStudy != null) ? (StringUtils.isNullOrEmpty(theStudy.getDicomPatientName()) ? theStudy.getPatientName() : theStudy
				.getDicomPatientName()) : "";
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsPatientBirthDate = (theStudy != null) ? theStudy.getPatientBirthDate() : "";
		itsPatientSex = (theStudy != null) ? theStudy.getPatientSex() : "";
		itsPatientAge = (theStudy != null) ? theStudy.getPatientAge() : "";
		itsStudyDateTime = (theStudy != null) ? theStudy.getStudyDateTime() : null;
		itsAccession = (theAccession != null) ? theAccession : "";
		itsModality = (theStudy != null) ? StudyUtils.getFirstImagingModality(theStudy) : "";
		itsStudyDescription = (theStudy != null) ? theStudy.getStudyDescription() : "";
		itsStudyInstanceUID = (theStudy != null) ? theStudy.getStudyInstanceUid() : "";
		itsServerUrl = theServserUrl;
		itsWorklistClient = WebServiceClientCache.getInstance().getWorklistManagementService(itsServerUrl);
		// The worklists are fetched once here. A null result leaves the table model and GUI
		// unbuilt, and showDialog then reports that no worklist was found, as it does for an empty
		// array.
		itsWorkList = itsWorklistClient.getWorklistsSummary(WorklistDefinition.Type.Worklist, false, true);
		itsStudyLocator = theStudyLocator;
		this.isDissociateStudy = isDissociateStudy;

		setName(itsDialogTitle);

		// initialize the worklist array list, item count and have layout for
		// GUI
		if (itsWorkList != null) {
			setWorklistTableModel();
			this.getWorklistTableModel().setItsWorklistClient(itsWorklistClient);
			this.initGUI();
		}

		// set worklist status false
		if (isDissociateStudy && this.itsWorklistTableModel != null) {
			// This runs after initGUI, so it edits the rows the table was built from. Only the
			// first row whose ID equals theWorkListId is unchecked, so OK sends a removal for it.
			Vector<StudyWorklistAssociationData> aWorklistTableModel = this.itsWorklistTableModel.itsData;
			if (aWorklistTableModel != null) {
				for (StudyWorklistAssociationData aStudyWorklistAssociationData : aWorklistTableModel) {
					if (aStudyWorklistAssociationData != null
							&& aStudyWorklistAssociationData.getWorkListId() == this.itsWorkListId) {
						aStudyWorklistAssociationData.setItsAssociated(false);
						break;
					}
				}
			}
		}
	}

	/**
	 * Constructor for the worklist association from order.
	 *
	 * @param theOrderExamInfo
	 *            the order exam details.
	 * @param theServserUrl
	 *            the server url.
	 * @param theStudyLocator
	 *            the study locator.
	 * @param isDissociateStudy
	 *            the is dissociate study condition.
	 * @param theWorkListId
	 *            the Worklist Id value.
	 *
	 */
	private StudyWorklistAssociationDialog(OrderExamInfo theOrderExamInfo, String theServserUrl, StudyLocator theStudyLocator,
			final boolean isDissociateStudy, final int theWorkListId) {

		this.isDissociateStudy = isDissociateStudy;
		itsWorkListId = theWorkListId;
		itsStudyOrderLabel = ORDER_LABEL;
		itsDialogTitle = DIALOG_TITLE_1 + itsStudyOrderLabel + DIALOG_TITLE_2;

		itsPatientName = theOrderExamInfo.getPatientName() != null ? theOrderExamInfo.getPatientName() : "";
		itsPatientId = theOrderExamInfo.getPatientId();
		itsPtIdIssuer = theOrderExamInfo.getPtIDIssuer();
		itsPatientBirthDate = (theOrderExamInfo.getPatientDob() != null) ? theOrderExamInfo.getPatientDob() : "";
		itsPatientSex = (theOrderExamInfo.getPatientSex() != null) ? theOrderExamInfo.getPatientSex() : "";
		// A null order time gives a null date, which getStudyInfoPanel passes on as null date and
		// time parts.
		itsStudyDateTime = (theOrderExamInfo.getDateTime() != null) ? (theOrderExamInfo.getDateTime().toGregorianCalendar().getTime())
				: null;
		itsAccession = (theOrderExamInfo.getAccession() != null) ? theOrderExamInfo.getAccession() : "";
		itsModality = theOrderExamInfo.getModality() != null ? theOrderExamInfo.getModality() : "";
		itsStudyDescription = (theOrderExamInfo.getDescription() != null) ? theOrderExamInfo.getDescription() : "";
		// Orders carry no study UID. The empty UID, rather than null, sends this path to the
		// server without the empty-study warning.
		itsStudyInstanceUID = "";

		itsServerUrl = theServserUrl;

		itsWorklistClient = WebServiceClientCache.getInstance().getWorklistManagementService(itsServerUrl);
		WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);
		setName(itsDialogTitle);
		itsWorkList = itsWorklistClient.getWorklistsSummary(WorklistDefinition.Type.Worklist, false, true);
		itsStudyLocator = theStudyLocator;

		// initialize the worklist array list, item count and have layout for
		// GUI
		if (itsWorkList != null) {
			setWorklistTableModel();
			this.getWorklistTableModel().setItsWorklistClient(itsWorklistClient);
			this.initGUI();
		}
	}

	/**
	 * Constructor for the worklist association from a study summary.
	 *
	 * @param studySummary
	 *            the study summary details.
	 */
	private StudyWorklistAssociationDialog(OSCStudySummary studySummary) throws Exception {
		
		// The label is Study when the summary has a UID and Order otherwise.
		if(!StringUtils.isNullOrEmpty(studySummary.getStudyInstanceUID()))
		{
			itsStudyOrderLabel = STUDY_LABEL;
		}
		else
		{
			itsStudyOrderLabel = ORDER_LABEL;
		}
		
		itsDialogTitle = DIALOG_TITLE_1 + itsStudyOrderLabel + DIALOG_TITLE_2;
		itsPatientName = studySummary.getPatientName();
		itsPatientId = studySummary.getPatientID();
		itsPtIdIssuer = studySummary.getPtIDIssuer();
		// Only this path formats the birth date. The other constructors pass it on as received.
		itsPatientBirthDate = UIUtilities.formatDate(studySummary.getPatientBirthDate());
		itsPatientSex = studySummary.getPatientSex();
		itsPatientAge = studySummary.getPatientAge();
		itsStudyDateTime = studySummary.getStudyDateAndTime();
		itsAccession = (studySummary.getAccessionNumber() != null) ? studySummary.getAccessionNumber() : "";
		itsModality = studySummary.getSeriesModalitiesString();
		itsStudyDescription = studySummary.getStudyDescription();
		itsStudyInstanceUID = (studySummary.getStudyInstanceUID() != null) ? studySummary.getStudyInstanceUID() : "";
		// The summary's locator must not be null, since both the server URL and the locator come
		// from it.
		itsServerUrl = studySummary.getStudyLocator().getServerURL();
		itsWorklistClient = WebServiceClientCache.getInstance().getWorklistManagementService(itsServerUrl);
		WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);
		itsWorkList = itsWorklistClient.getWorklistsSummary(WorklistDefinition.Type.Worklist, false, true);
		itsStudyLocator = studySummary.getStudyLocator();
		setName(itsDialogTitle);

		// initialize the worklist array list, item count and have layout for
		// GUI
		if (itsWorkList != null) {
			setWorklistTableModel();
			this.getWorklistTableModel().setItsWorklistClient(itsWorklistClient);
			this.initGUI();
		}
	}

	/**
	 * Inits the gui.
	 */
	private void initGUI() {
		try {

			GridBagLayout thisLayout = new GridBagLayout();
			thisLayout.rowWeights = new double[] { 0.1 };
			thisLayout.rowHeights = new int[] { 7 };
			thisLayout.columnWeights = new double[] { 0.1 };
			thisLayout.columnWidths = new int[] { 7 };
			getContentPane().setLayout(thisLayout);
			setTitle(itsDialogTitle);
			setContentPane(getWorklistAssociationAndDissociationPane());
			setMinimumSize(new Dimension(700, 600));
			// Pressing Enter presses OK unless the focused component consumes the key.
			getRootPane().setDefaultButton(itsOKButton);

		} catch (Exception theException) {
			// A failure here is only logged, and the dialog can still be shown with the parts that
			// were built.
			itsLogger.error("Exception while getting the worklist" + theException.getMessage(), theException);
		}
	}

	/**
	 * Gets the worklist association and dissociation pane.
	 *
	 * @return the worklist association and dissociation pane
	 */
	private JPanel getWorklistAssociationAndDissociationPane() throws Exception {
		if (itsContentPane == null) {

			itsContentPane = new JPanel();
			GridBagLayout jContentPaneLayout = new GridBagLayout();
			// Only the middle row, which holds the study panel and the worklist table, has weight,
			// so it takes the extra height when the dialog grows.
			jContentPaneLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
			jContentPaneLayout.rowHeights = new int[] { 85, 7 };
			jContentPaneLayout.columnWeights = new double[] { 0.1 };
			jContentPaneLayout.columnWidths = new int[] { 7 };
			itsContentPane.setLayout(jContentPaneLayout);
			itsContentPane.setPreferredSize(new java.awt.Dimension(675, 409));
			itsContentPane.add(getPatientPanel(),
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
							new Insets(20, 20, 0, 20), 0, 0));
			itsContentPane.add(getStudyPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(10, 20, 20, 20), 0, 0));
			itsContentPane.add(getActionPanel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new Insets(10, 20, 10, 20), 1, 1));

		}
		return itsContentPane;
	}

	/**
	 * Gets the action panel.
	 *
	 * @return the action panel
	 */
	private JPanel getActionPanel() {
		JPanel aPanel = new JPanel();
		GridBagLayout thisLayout = new GridBagLayout();
		thisLayout.rowWeights = new double[] { 0.1 };
		thisLayout.rowHeights = new int[] { 7 };
		thisLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
		thisLayout.columnWidths = new int[] { 7, 7, 7, 7 };
		aPanel.setLayout(thisLayout);
		aPanel.setPreferredSize(new java.awt.Dimension(400, 52));

		aPanel.add(getOKButton(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(10, 0, 10, 5), 0, 0));
		aPanel.add(getCancelButton(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

		return aPanel;

	}

	/**
	 * Gets the patient panel.
	 *
	 * @return the patient panel.
	 */
	private JPanel getPatientPanel() {
		if (itsPatientPanel == null) {
			itsPatientPanel = new PatientInformationPanel(itsPatientName, itsPatientId, itsPtIdIssuer, itsPatientBirthDate, itsPatientSex,
					itsPatientAge, DICOMDateFormat.format(itsStudyDateTime));
		}
		return itsPatientPanel;
	}

	/**
	 * Gets the study panel.
	 *
	 * @return the study panel
	 */
	private JPanel getStudyPanel() throws Exception {
		if (itsStudyPanel == null) {
			itsStudyPanel = new DataPanel();
			GridBagLayout itsStudyPanelLayout = new GridBagLayout();
			// Only the last row, the worklist table, grows vertically.
			itsStudyPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1 };
			itsStudyPanelLayout.rowHeights = new int[] { 7, -1 };
			itsStudyPanelLayout.columnWeights = new double[] { 0.1 };
			itsStudyPanelLayout.columnWidths = new int[] { 7 };
			itsStudyPanel.setLayout(itsStudyPanelLayout);

			itsStudyPanel.add(getStudyPanelText(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
			itsStudyPanel.add(getStudyInfoPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsStudyPanel.add(getSeparator(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsStudyPanel.add(getWorklistAssociationAndDissociationHintLabel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsStudyPanel.add(getWorklistTable(), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(10, 10, 20, 10), 0, 0));
		}
		return itsStudyPanel;
	}

	/**
	 * Gets the study info panel.
	 *
	 * @return the study info panel
	 */
	private JPanel getStudyInfoPanel() {
		if (itsStudyInfoPanel == null) {
			String aStudyDate = null;
			String aStudyDateTime = null;
			if (itsStudyDateTime != null) {
				// Date and time are split into two strings; for example, a time of 14:05:09
				// becomes "140509". With no study date both strings stay null.
				aStudyDate = new SimpleDateFormat("yyyyMMdd").format(itsStudyDateTime);
				aStudyDateTime = new SimpleDateFormat("HHmmss").format(itsStudyDateTime);
			}

			itsStudyInfoPanel = new StudyInformationPanel(aStudyDate, aStudyDateTime, itsPatientId, itsPtIdIssuer, itsAccession,
					itsModality, itsStudyDescription, itsStudyInstanceUID, itsServerUrl, itsStudyLocator);
		}
		return itsStudyInfoPanel;
	}

	/**
	 * Gets the Scroll Pane for the Worklist Table.
	 *
	 * @return the scroll pane
	 */
	private JScrollPane getWorklistTable() throws Exception {
		final JTextField reason = new JTextField();
		JScrollPane aScrollPane = new JScrollPane();
		itsAssociateDataTable = new WorklistTable(isDissociateStudy);
		itsAssociateDataTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
		itsAssociateDataTable.getColumnModel().getColumn(0).setCellEditor(new CheckBoxEditor(itsAssociateDataTable));

		aScrollPane.setViewportView(itsAssociateDataTable);
		cellEditor = new DefaultCellEditor(reason);
		// A single click starts editing the reason.
		cellEditor.setClickCountToStart(1);
		reason.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				itsSelectedRow = itsAssociateDataTable.getSelectedRow();
			}

			@Override
			public void focusLost(FocusEvent theEvent) {
				// The reason reaches the model on focus loss as well as through stopCellEditing.
				// itsSelectedRow is static, so every open dialog shares it.
				String aReason = (String) itsAssociateDataTable.getValueAt(itsSelectedRow, 1);
				getWorklistTableModel().updateAssociateReason(itsSelectedRow, aReason);
			}
		});
		itsAssociateDataTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
		return aScrollPane;
	}

	/**
	 * The Class CheckBoxRenderer.
	 */
	private static class CheckBoxRenderer extends DefaultTableCellRenderer {

		/** Class versioning */
		private static final long serialVersionUID = 6631150702073271257L;

		/** The check box. */
		private JCheckBox itsCheckBox;

		/**
		 * Instantiates a new check box renderer.
		 */
		public CheckBoxRenderer() {
			itsCheckBox = new JCheckBox();
			itsCheckBox.setFocusable(false);
		}

		/** {@inheritDoc} */
		@Override
		public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected, boolean theHasFocus,
				int theRow, int theColumn) {

			try {
				TableModel aModel = theTable.getModel();
				WorklistTableModel aWorklistTableModel = (WorklistTableModel) aModel;
				// Row data is read from the model by row index, and theValue is ignored. One check
				// box serves every cell, so each call must reset its text, state and colours.
				StudyWorklistAssociationData aStudyWorklistAssociationData = aWorklistTableModel.itsData.get(theRow);
				itsCheckBox.setText(aStudyWorklistAssociationData.getItsWorklistName());
				itsCheckBox.setForeground(Color.black);
				itsCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
				itsCheckBox.setSelected(aStudyWorklistAssociationData.isAssociated());
				itsCheckBox.setOpaque(true);
				itsCheckBox.setBackground(Color.white);
			} catch (Exception theException) {
				// On failure the shared check box keeps the text and state of the last row
				// painted. The exception itself is not logged.
				itsLogger.error("Exception caught while construct worklist check box");
			}
			return itsCheckBox;
		}

	}

	/**
	 * The Class CheckBoxEditor.
	 */
	private static class CheckBoxEditor extends DefaultCellEditor {
		/** Class versioning */
		private static final long serialVersionUID = 8377132084904102543L;

		/** The its model. */
		WorklistTableModel itsWorklistTableModel;

		/** The Table Check box. */
		private JCheckBox itsCheckBox;

		/** The item row number selected. */
		private int itsRow;

		/** The Worklist table instance. */
		private WorklistTable itsWorklistTable;

		/**
		 * Instantiates a new check box editor.
		 */
		public CheckBoxEditor(final WorklistTable theWorklistTable) {
			this(new JCheckBox(), theWorklistTable);
		}

		/**
		 * Instantiates a new check box editor.
		 *
		 * @param theCheckBox
		 *            the the check box
		 * @param theWorklistTable
		 *            the the worklist table instance
		 */
		public CheckBoxEditor(JCheckBox theCheckBox, final WorklistTable theWorklistTable) {

			super(theCheckBox);
			itsCheckBox = theCheckBox;
			itsCheckBox.setFocusable(false);
			itsCheckBox.setOpaque(true);
			itsWorklistTable = theWorklistTable;
			TableModel aModel = theWorklistTable.getModel();
			itsWorklistTableModel = (WorklistTableModel) aModel;
			itsCheckBox.addItemListener(new ItemListener() {

				/** {@inheritDoc} */
				@Override
				public void itemStateChanged(ItemEvent theE) {
					// Toggling writes the new state to the row. It then moves editing to column 1
					// of the editing row and focuses the reason field, so a reason can be typed at
					// once.
					StudyWorklistAssociationData aStudyWorklistAssociationData = CheckBoxEditor.this.itsWorklistTableModel.itsData
							.get(itsRow);
					aStudyWorklistAssociationData.setItsAssociated(itsCheckBox.isSelected());
					
					boolean success = itsWorklistTable.editCellAt(itsWorklistTable.getEditingRow(), 1);
					if (success) {
						itsWorklistTable.changeSelection(itsWorklistTable.getEditingRow(), 1, false, false);
						if (itsWorklistTable.editCellAt(itsWorklistTable.getSelectedRow(), itsWorklistTable.getSelectedColumn())) {
							itsWorklistTable.getEditorComponent().requestFocusInWindow();
						}
					}							
				}
			});
		}

		/** {@inheritDoc} */
		@Override
		public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theIsSelected, int theRow, int theColumn) {

			// itsRow must be set before setSelected below, which can fire the item listener that
			// writes to itsData at itsRow.
			this.itsRow = theRow;

			TableModel aModel = theTable.getModel();
			WorklistTableModel aWorklistTableModel = (WorklistTableModel) aModel;
			StudyWorklistAssociationData aStudyWorklistAssociationData = aWorklistTableModel.itsData.get(theRow);
			itsCheckBox.setText(aStudyWorklistAssociationData.getItsWorklistName());
			itsCheckBox.setForeground(Color.black);
			itsCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
			itsCheckBox.setSelected(aStudyWorklistAssociationData.isAssociated());

			return itsCheckBox;
		}
	}

	/**
	 * Gets the study panel text.
	 *
	 * @return the study panel text
	 */
	private JLabel getStudyPanelText() {
		if (itsStudyPanelText == null) {
			itsStudyPanelText = new JLabel();
			itsStudyPanelText.setText(itsStudyOrderLabel + LABEL_INFO_HEADER_TEXT);
		}
		return itsStudyPanelText;
	}

	/**
	 * Gets the worklist association and dissociation hint label.
	 *
	 * @return the worklist association and dissociation hint label
	 */
	private JLabel getWorklistAssociationAndDissociationHintLabel() {
		if (itsWorklistTableText == null) {
			itsWorklistTableText = new JLabel();
			if (isDissociateStudy) {
				itsWorklistTableText.setText(DISSOCIATION_HINT_TEXT);
			} else {
				itsWorklistTableText.setText(ASSOCIATION_HINT_TEXT);
			}
		}
		return itsWorklistTableText;
	}

	/**
	 * Gets the separator.
	 *
	 * @return the separator
	 */
	private JSeparator getSeparator() {
		if (itsSeparator == null) {
			itsSeparator = new JSeparator();
			itsSeparator.setForeground(new Color(255, 255, 255));
			itsSeparator.setDoubleBuffered(true);
		}
		return itsSeparator;
	}

	/**
	 * Gets the Cancel button.
	 *
	 * @return the cancelButton
	 */
	private Component getCancelButton() {
		if (itsCloseButton == null) {
			itsCloseButton = WidgetFactory.getInstance().getJButton(CANCEL_BUTTON);
			GridLayout itsCloseButtonLayout = new GridLayout(1, 1);
			itsCloseButtonLayout.setHgap(5);
			itsCloseButtonLayout.setVgap(5);
			itsCloseButtonLayout.setColumns(1);
			itsCloseButton.setLayout(itsCloseButtonLayout);
			itsCloseButton.addActionListener(this);
		}
		return itsCloseButton;
	}

	/**
	 * Gets the OK button.
	 *
	 * @return the OKButton.
	 */
	private Component getOKButton() {
		if (itsOKButton == null) {
			itsOKButton = WidgetFactory.getInstance().getJButton(OK_BUTTON);
			GridLayout aApplyButtonLayout = new GridLayout(1, 1);
			aApplyButtonLayout.setHgap(5);
			aApplyButtonLayout.setVgap(5);
			aApplyButtonLayout.setColumns(1);
			itsOKButton.setLayout(aApplyButtonLayout);
			itsOKButton.addActionListener(this);
		}
		return itsOKButton;
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ActionEvent theEvent) {
		Object aSource = theEvent.getSource();
		// The two checks are independent. Cancel skips the server calls, while OK runs them before
		// the model and dialog are disposed.
		if (aSource.equals(itsCloseButton)) {
			if (itsWorklistTableModel != null) {
				itsWorklistTableModel.dispose();
			}
			dispose();
			itsCloseButton.removeActionListener(this);
		}

		if (aSource.equals(itsOKButton)) {
			associateAndDissociateWorkList();
			if (itsWorklistTableModel != null) {
				itsWorklistTableModel.dispose();
			}
			dispose();
			// On both paths, only the Cancel button's listener is removed.
			itsCloseButton.removeActionListener(this);
		}
	}

	/**
	 * Shows the dialog from study.
	 *
	 * @param theStudy
	 *            the study details.
	 * @param thePatientId
	 *            the patient id.
	 * @param thePtIdIssuer
	 *            the patient id issuer.
	 * @param theAccession
	 *            the accession number.
	 * @param theServserUrl
	 *            the server url.
	 * @param theStudyLocator
	 *            the study locator.
	 * @param isDissociateStudy
	 *            the is dissociate study condition.
	 * @param theWorkListId
	 *            the Worklist Id value.
	 */
	public static void showDialog(StudySynopsis theStudy, String thePatientId, String thePtIdIssuer, String theAccession,
			String theServserUrl, StudyLocator theStudyLocator, final boolean isDissociateStudy, final int theWorkListId) {
		// show the dialog
		LookAndFeelManager.setSynthLookAndFeel();
		StudyWorklistAssociationDialog aDialog = new StudyWorklistAssociationDialog(theStudy, thePatientId, thePtIdIssuer, theAccession,
				theServserUrl, theStudyLocator, isDissociateStudy, theWorkListId);
		// With no worklist, the dialog is disposed without being shown and only the message
		// appears.
		boolean hasWorkList = aDialog.hasWorkList();
		if (!hasWorkList) {
			aDialog.setVisible(false);
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(aDialog, NO_WORKLIST_MSG);
			aDialog.dispose();
		} else {
			aDialog.setVisible(true);
		}

		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Shows the dialog from order.
	 *
	 * @param theOrderExamInfo
	 *            the Order exam details.
	 * @param theServserUrl
	 *            the server url.
	 * @param theStudyLocator
	 *            the study locator.
	 * @param isDissociateStudy
	 *            the is dissociate study condition.
	 * @param theWorkListId
	 *            the Worklist Id value.
	 */
	public static void showDialog(OrderExamInfo theOrderExamInfo, String theServserUrl, StudyLocator theStudyLocator,
			final boolean isDissociateStudy, final int theWorkListId) {
		// show the dialog
		LookAndFeelManager.setSynthLookAndFeel();
		StudyWorklistAssociationDialog aDialog = new StudyWorklistAssociationDialog(theOrderExamInfo, theServserUrl, theStudyLocator,
				isDissociateStudy, theWorkListId);
		boolean hasWorkList = aDialog.hasWorkList();
		if (!hasWorkList) {
			aDialog.setVisible(false);
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(aDialog, NO_WORKLIST_MSG);
			aDialog.dispose();
		} else {
			aDialog.setVisible(true);
		}

		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Shows the dialog
	 *
	 * @param studySummary
	 *            the study summary details.
	 */
	public static void showDialog(OSCStudySummary studySummary) {
		// show the dialog
		LookAndFeelManager.setSynthLookAndFeel();

		try {
			StudyWorklistAssociationDialog aDialog = new StudyWorklistAssociationDialog(studySummary);
			boolean hasWorkList = aDialog.hasWorkList();
			if (!hasWorkList) {
				aDialog.setVisible(false);
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(aDialog, NO_WORKLIST_MSG);
				aDialog.dispose();
			} else {
				aDialog.setVisible(true);
			}
		} catch (Exception e) {
			itsLogger.error("Error occured while trying to associate study with worklist", e);
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(null, "Error occured while trying to associate study with worklist.", "Error", JOptionPane.ERROR_MESSAGE);
		}

		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Shows the error dialog. 
	 *
	 * @param message, Error message.
	 * 
	 */
	public static void showErrorDialog(String message) {
		// show the dialog
		LookAndFeelManager.setSynthLookAndFeel();
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	
	/**
	 * Checks whether any worklist was found on the server.
	 *
	 * @return true, if at least one worklist exists
	 */
	private boolean hasWorkList() {
		return (itsWorkList != null && itsWorkList.length > 0);
	}

	/**
	 * The Class WorklistTable. This customized {@link JTable} class helps us to
	 * sort on column data
	 */
	class WorklistTable extends JTable {

		/** Class versioning */
		private static final long serialVersionUID = -316330966398763049L;

		private boolean isFromDissociate;

		private boolean isDefaultFocusRequested = false;

		public WorklistTable(boolean isFromDissociate) {
			super(getWorklistTableModel());
			this.isFromDissociate = isFromDissociate;
			this.setRowHeight(25);
			// Column reordering is off, so column 0 always shows the check box and column 1 the
			// reason.
			getTableHeader().setReorderingAllowed(false);

			setShowGrid(false);

			setForeground(Color.BLACK);

			setOpaque(true);
			setFillsViewportHeight(true);
			setShowVerticalLines(false);
			setShowHorizontalLines(false);
			setIntercellSpacing(new Dimension(0, 0));

			JTableHeader header = getTableHeader();
			// Clicking a header sorts the rows through ColumnListener.
			header.addMouseListener(new ColumnListener(this));
			this.setName("jTable_StudyAssociations");
			((DefaultTableCellRenderer) header.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public boolean keyUp(Event theEvt, int theKey) {
			return super.keyUp(theEvt, theKey);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
			Component component = super.prepareRenderer(theRenderer, theRow, theColumn);

			// Row 0 and the other even rows use the darker EVENROWCOLOR. The target row's orange
			// overrides either colour.
			if (theRow % 2 == 0) {
				component.setBackground(EVENROWCOLOR);
			} else {
				component.setBackground(ODDROWCOLOR);
			}
			component.setForeground(FOREGROUNDCOLOR);

			// theRow is used directly as an index into itsData. This holds because sorting
			// reorders itsData itself and this table installs no RowSorter.
			StudyWorklistAssociationData aStudyWorklistAssociationData = itsWorklistTableModel.itsData.get(theRow);
			boolean aWorkListToUpdate = aStudyWorklistAssociationData.getWorkListId() == itsWorkListId;

			// ask editor to pop up.
			if (isFromDissociate && aWorkListToUpdate) {
				component.setBackground(new Color(220, 153, 52));
				// The reason editor is opened only on the first paint of the target row. Without
				// this flag every repaint would restart editing and put the placeholder back over
				// what the user typed.
				if (!isDefaultFocusRequested) {
					this.setEditingRow(theRow);
					// Unchecking here marks the target row for removal if it was associated when
					// the dialog opened, even when the user touches nothing else.
					aStudyWorklistAssociationData.setItsAssociated(false);
					boolean success = this.editCellAt(this.getEditingRow(), 1);
					if (success) {
						this.changeSelection(this.getEditingRow(), 1, false, false);
						if (this.editCellAt(this.getSelectedRow(), this.getSelectedColumn())) {
							DefaultCellEditor ed = (DefaultCellEditor) getCellEditor();
							// need to cast from Component to JTextField
							JTextField aDissociationTextField = (JTextField) ed.getComponent();
							aDissociationTextField.setText(REASON_FOR_DISSOCIATION);
							// The whole placeholder is selected so the first keystroke replaces
							// it. If it is left as is, associateAndDissociateWorkList sends an
							// empty reason.
							aDissociationTextField.select(0, REASON_FOR_DISSOCIATION.length());
							this.getEditorComponent().requestFocusInWindow();
							isDefaultFocusRequested = true;
						}
					}
				}

			}

			return component;
		}

	}

	/**
	 * Associate and dissociate WorkList for the patient
	 *
	 */
	private synchronized void associateAndDissociateWorkList() {
		boolean isAssociated = false;
		HashMap<String, Boolean> aBackupWorklistStatus = itsWorklistTableModel.getBackupWorklistStatus();
		for (int index = 0; index < itsAssociateDataTable.getRowCount(); index++) {
			StudyWorklistAssociationData aStudyWorklistAssociationData = this.itsWorklistTableModel.itsData.get(index);
			// The backup map holds the state each worklist had when the dialog opened, keyed by
			// worklist name. Only rows whose check box now differs from it are sent to the server,
			// so untouched rows cause no call. Every row name must be a key in the map, because a
			// missing key cannot be unboxed to a boolean.
			isAssociated = aBackupWorklistStatus.get(aStudyWorklistAssociationData.getItsWorklistName());
			if (isAssociated != aStudyWorklistAssociationData.isAssociated()) {
				// commit the reason from the last edited cell before reading it
				TableCellEditor aCellEditor = itsAssociateDataTable.getCellEditor();
				if (aCellEditor != null) {
					aCellEditor.stopCellEditing();
					// itsSelectedRow is the row whose reason field last gained focus, which need
					// not be the row at index. After stopCellEditing the table has no editor, so
					// this copy runs at most once per OK even when several rows changed.
					String aReason = (String) itsAssociateDataTable.getValueAt(itsSelectedRow, 1);
					getWorklistTableModel().updateAssociateReason(itsSelectedRow, aReason);
				}

				String aReason = aStudyWorklistAssociationData.getItsReason();
				// The placeholder prompt counts as no reason. The comparison ignores case, so any
				// casing of the prompt is sent as an empty reason.
				aReason = (REASON_FOR_DISSOCIATION.equalsIgnoreCase(aReason)) ? "" : aReason;
				if (!associateWorklist(aStudyWorklistAssociationData.isAssociated(), index, aStudyWorklistAssociationData.getItsWorklistName(),
						aReason, aStudyWorklistAssociationData.getAssociationType())) {
					showErrorDialog((aStudyWorklistAssociationData.isAssociated() ? "Unable to add study to the worklist "
							: "Unable to remove study from the worklist ") + aStudyWorklistAssociationData.getItsWorklistName());
				}
			}
		}
	}

	/**
	 * Associate Worklist for the patient
	 *
	 * @param theAssociationFlag
	 *            the association flag
	 * @param theSelectedRow
	 *            the selected row
	 * @param theWorkListName
	 *            the work list name
	 * @param theReason
	 *            the reason
	 * @param theAssociationType
	 *            the association type
	 * @return true, if successful
	 */
	private boolean associateWorklist(final boolean theAssociationFlag, final int theSelectedRow, final String theWorkListName

	, final String theReason, final String theAssociationType) {
		String result = "NULL";
		boolean isValuesUpdated = false;
		try {
			// Only a null UID shows the warning. The order constructor always sets an empty UID
			// and the summary constructor turns null into empty, so both of those paths go to the
			// server.
			if (itsStudyInstanceUID != null) {
				WorklistDefinition aWorklist = null;
				// Worklists are matched by name and the first match wins. When no worklist has the
				// name, nothing is sent and false is returned.
				for (WorklistDefinition wd : getWorklistTableModel().getItsWorkList()) {
					if (wd.getName().equals(theWorkListName)) {
						aWorklist = wd;
						break;
					}
				}

				// Without an association type, use "A" when the patient has
				// orders and "S" otherwise.
				if (null != aWorklist) {
					String orderKeyType = theAssociationType;
					if (orderKeyType == null) {
						// The order lookup runs once for each changed row that has no association
						// type.
						List<SrvReq> orderDetails = StudyManager.getPatientOrders(itsPatientId, itsPtIdIssuer, itsAccession, itsServerUrl);

						orderKeyType = orderDetails != null && orderDetails.size() > 0 ? "A" : "S";
					}
					String userName = AuthenticationUtils.getAuthenticatedUserName(itsServerUrl);

					if (theAssociationFlag) {
						result = getWorklistTableModel().getItsWorklistClient().associateStudy(aWorklist.getId(), itsPatientId, itsPtIdIssuer,
								itsPatientName, itsAccession, orderKeyType, theReason, aWorklist.getName(), aWorklist.getName(),
								itsStudyInstanceUID, userName);

						// Success is judged only by the text "Successful" inside the response. Any
						// other reply returns false, which the caller reports to the user.
						if (result.contains("Successful")) {
							itsLogger.info(itsAccession + " Associated with " + aWorklist.getName() + ".");
							isValuesUpdated = true;
						}

					} else {
						result = getWorklistTableModel().getItsWorklistClient().removeStudy(aWorklist.getId(), itsPatientId, itsPtIdIssuer,
								itsPatientName, itsAccession, orderKeyType, theReason, aWorklist.getName(), aWorklist.getName(),
								itsStudyInstanceUID, userName);

						if (result.contains("Successful")) {
							itsLogger.info(itsAccession + " Dissociated from " + aWorklist.getName() + ".");
							isValuesUpdated = true;
						}

					}
				}

			} else {
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, STUDY_EMPTY_MSG, itsDialogTitle, JOptionPane.WARNING_MESSAGE);
			}

		} catch (IOException theException) {
			itsLogger.error("Caught exception while Associate/Dissociate worklist", theException);
		}

		return isValuesUpdated;
	}

	/**
	 * Sets the worklist table model.
	 */
	public void setWorklistTableModel() {
		// Call this only after the patient, accession, UID, URL and worklist fields are set,
		// because their current values are passed in.
		itsWorklistTableModel = new WorklistTableModel(itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUID, itsServerUrl,
				itsWorkList);
	}

	/**
	 * Gets the worklist table model.
	 *
	 * @return the worklist table model
	 */
	public WorklistTableModel getWorklistTableModel() {
		return itsWorklistTableModel;
	}

	/**
	 * Mouse listener on the table header that sorts the rows by the clicked
	 * column, toggling the sort order on each click.
	 */
	public class ColumnListener extends MouseAdapter {

		/** The table. */
		protected JTable table;

		/** The ascending. */
		boolean ascending = false;

		/**
		 * Instantiates a new column listener.
		 *
		 * @param theTable
		 *            the the table
		 */
		public ColumnListener(final JTable theTable) {
			this.table = theTable;
		}

		/** {@inheritDoc} */
		@Override
		public void mouseClicked(MouseEvent event) {
			// stops cell editing for last edited value
			TableCellEditor aCellEditor = table.getCellEditor();
			// Editing is committed before sorting because the editor is bound to a row index. Once
			// itsData is reordered, that index would name a different worklist.
			if (aCellEditor != null) {
				aCellEditor.stopCellEditing();
			}

			TableColumnModel columnModel = table.getColumnModel();
			int columnModelIndex = columnModel.getColumnIndexAtX(event.getX());
			int modelIndex = columnModel.getColumn(columnModelIndex).getModelIndex();
			// The first click sorts descending because ascending starts false. The flag is shared
			// by all columns and flips on every click.
			sortRowByColumn(modelIndex, ascending);
			ascending = !ascending;
		}

		/**
		 * Sort row by column.
		 *
		 * @param theModelIndex
		 *            the the model index
		 * @param theAscending
		 *            the the ascending
		 */
		private void sortRowByColumn(int theModelIndex, boolean theAscending) {
			table.getTableHeader().repaint();

			ColumnSorter columnSorter = new ColumnSorter(theModelIndex, theAscending);
			Collections.sort(itsWorklistTableModel.itsData, columnSorter);

			itsWorklistTableModel.fireTableDataChanged();

			table.revalidate();
		}
	}

	/**
	 * The Class ColumnSorter.
	 */
	class ColumnSorter implements Comparator {

		/** The column index. */
		int itsColIndex;

		/** The ascending. */
		boolean itsAscending;

		/**
		 * Instantiates a new column sorter.
		 *
		 * @param theColIndex
		 *            the col index
		 * @param theAscending
		 *            the ascending
		 */
		ColumnSorter(final int theColIndex, final boolean theAscending) {
			this.itsColIndex = theColIndex;
			this.itsAscending = theAscending;
		}

		/** {@inheritDoc} */
		@Override
		public int compare(Object thePresetDataObject1, Object thePresetDataObject2) {

			StudyWorklistAssociationData aStudyWorklistAssociationData1 = (StudyWorklistAssociationData) thePresetDataObject1;
			StudyWorklistAssociationData aStudyWorklistAssociationData2 = (StudyWorklistAssociationData) thePresetDataObject2;

			Object object1 = null;
			Object object2 = null;
			// Only column 0, the worklist name, supplies sort keys. For any other column both keys
			// stay null and every compare returns 0. Since Collections.sort is stable, the rows
			// then keep their order.
			if (this.itsColIndex == 0) {
				object1 = aStudyWorklistAssociationData1.getItsWorklistName();
				object2 = aStudyWorklistAssociationData2.getItsWorklistName();

				// Treat empty strings like nulls.
				if ((object1 instanceof String) && (((String) object1).length() == 0)) {
					object1 = null;
				}

				if ((object2 instanceof String) && (((String) object2).length() == 0)) {
					object2 = null;
				}

			}

			// Nulls sort after everything else
			if (object1 == null && object2 == null) {
				return 0;
			} else if (object1 == null) {
				return 1;
			} else if (object2 == null) {
				return -1;
			}

			if (object1 instanceof Comparable) {
				if (itsAscending) {
					return ((Comparable) object1).compareTo(object2);
				} else {
					return ((Comparable) object2).compareTo(object1);
				}
			} else {
				if (itsAscending) {
					return object1.toString().compareTo(object2.toString());
				} else {
					return object2.toString().compareTo(object1.toString());
				}
			}
		}
	}

}
