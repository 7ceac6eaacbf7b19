/*
 * Builds a tag editor dialog with a Patient tab, plus Study and Series tabs depending on the edit
 * level, each a QCSplitTable over its own table model. ButtonListener instances report each
 * table's validation result into a shared map that decides whether Save is enabled. The patient
 * listener also handles the Save/Cancel actions. On Save it merges the series, study and patient
 * modification maps into one map, adding marker and option keys. It then passes that map to the
 * owner's editDICOMTags for either the series or the study. When that call returns a destination
 * study UID, the user is offered a merge dialog or a privilege warning.
 */
package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.QCSplitTable;
import com.zennerel.pacs.qc.editor.ui.TableValidationEvent;
import com.zennerel.pacs.qc.editor.ui.TableValidationListener;
import com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * Dialog for editing DICOM tags at patient, study and series level. It displays a patient table tab and, depending on the edit level, a study table tab and a series table tab.
 * The user then edits the tag values they want, and presses Save to commit or Cancel to exit. Pressing Save calls
 * QCEditorWindowPanel.editDICOMTags
 *
 */
public class DICOMTagEditorDialog extends SynthDialog
{
	private static final long serialVersionUID = 1L;

	private QCSplitTable itsSeriesEditorTable;

	private QCSplitTable itsPatientEditorTable;

	private QCSplitTable itsStudyEditorTable;

	private OkCancelPanel itsOkCancelPanel;

	private JTabbedPane itsTabbedPane;

	private Study itsStudy;

	private Series itsSeries;

	private QCEditorWindowPanel itsOwner;

	/**
	 * Shown when a patient-level edit is made on a study that has priors; the text is also reused
	 * as the label's tooltip.
	 */
	private static final String WARNINGMESSAGE = "<html><font color='yellow'>Committing these changes (patient-level edits) may affect other studies</font></html>";

	/**
	 * Static, so every dialog of this class shares this one label; initializeGUI hides it again
	 * whenever a non-patient-level dialog is built.
	 */
	private static JLabel itsWarningLabel = new JLabel(WARNINGMESSAGE);

	private JCheckBox itsUpdateOrderAndReportcheckBox;

	private static final String TITLE = "DICOM Tag Editor";

	/**
	 * Together with the height below, this is the minimum size applied before pack in
	 * initializeGUI.
	 */
	private final int itsDefaultWdith = 735;

	private final int itsDefaultHeight = 415;

	private static final Logger itsLogger = Logger.getLogger(DICOMTagEditorDialog.class);

	/**
	 * These indexes match the order of addTab calls (Patient, Study, Series), and the Save handler
	 * uses the same numbers 0, 1 and 2 as marker keys in the modification map.
	 */
	public static final int PATIENT_TAB = 0;

	public static final int STUDY_TAB = 1;

	public static final int SERIES_TAB = 2;

	/**
	 * Decides which tabs are added, whether the warning label is laid out, whether series edits
	 * are collected on Save, and whether a patient edit triggers the prior search.
	 */
	private QCEditorTable.QCTableType itsEditLevel;

	/**
	 * Keyed by listener instance: the series and study tables each get a fresh ButtonListener, and
	 * the patient table gets the shared one, so there is one entry per table that has reported. A
	 * table that has never reported has no entry and does not block Save.
	 */
	private final Map<ButtonListener, Boolean> itsTableValidationStatus = new HashMap<ButtonListener, Boolean>();

	private DICOMTagEditorDialog(Study study, Series series, QCEditorWindowPanel theOwner, QCEditorTable.QCTableType theEditLevel)
	{
		itsOwner = theOwner;

		itsStudy = study;

		// For missing patient info
		StudyInfo studyInfo = study.getOwner();
		// When the study's owner exists but has no Patient, a new Patient carrying the study's ID
		// is attached before any table model is built; a null owner is left untouched.
		if (studyInfo != null && studyInfo.getPatient() == null)
		{
			Patient patient = new Patient();
			patient.setID(itsStudy.getID());
			studyInfo.setPatient(patient);
		}

		itsSeries = series;
		itsEditLevel = theEditLevel;
		// initComponents must run first, because it creates the tabbed pane, check box and OK
		// panel that initializeGUI places in the layout.
		initComponents(theEditLevel);
		initializeGUI();
		setLocationRelativeTo(this);
	}

	private void initComponents(final QCEditorTable.QCTableType theEditLevel)
	{
		itsLogger.info("Displaying the Dicom TagEditor");
		// This one instance listens to the OK panel's actions and to both the validation events
		// and the modification events of the patient table.
		ButtonListener aButtonListener = new ButtonListener();
		JScrollPane aEditorSeriesTableJScrollPane = null;

		// privileges used by these tables
		boolean userHasPatientEditPriv = QCEditorWindowPanel.isUserHasPatientEditPriv();
		boolean userHasStudyEditPriv = QCEditorWindowPanel.isUserHasStudyEditPriv();

		// server dependent non-editable tags
		List<Integer> aServerDependentNonEditableTags = WebServiceClientCache.getInstance().getQCOperationClient(itsOwner.getServerURL()).getServerDependentNonEditableTags();

		// create series table model
		if (itsSeries != null)
		{
			// The series table exists only when a series was given; otherwise the field and its
			// scroll pane stay null, and the code that touches the series table first checks
			// itsSeries for null.
			AbstractQCDICOMEditorTableModel anEditorSeriesTableModel = new DICOMEditorSeriesModel(itsSeries);
			itsSeriesEditorTable = new QCSplitTable(anEditorSeriesTableModel, itsOwner.getServerURL());
			anEditorSeriesTableModel.addNonEditableTags(aServerDependentNonEditableTags);
			aEditorSeriesTableJScrollPane = new JScrollPane(itsSeriesEditorTable);
			// A separate listener instance gives the series table its own slot in
			// itsTableValidationStatus.
			itsSeriesEditorTable.addTableValidationListener(new ButtonListener());

		}

		// create study table model
		AbstractQCDICOMEditorTableModel theEditorStudyTableModel = new DICOMEditorStudyModel(itsStudy, userHasStudyEditPriv);
		// The study model takes its non-editable tags from a per-study lookup at study level,
		// while the series and patient models share the one server-dependent list fetched above.
		theEditorStudyTableModel.addNonEditableTags(WebServiceClientCache.getInstance().getQCOperationClient(itsOwner.getServerURL())
				.getNonEditableTags(itsStudy.getStudyInstanceUID(), QcOperationLevel.STUDYLEVEL));
		itsStudyEditorTable = new QCSplitTable(theEditorStudyTableModel, itsOwner.getServerURL());
		JScrollPane aEditorStudyTableJScrollPane = new JScrollPane(itsStudyEditorTable);
		itsStudyEditorTable.addTableValidationListener(new ButtonListener());

		// create patient table model
		DICOMEditorPatientModel theEditorPatientTableModel = new DICOMEditorPatientModel(itsStudy, itsOwner.getServerURL());
		// block editing if the user lacks the patient edit privilege
		theEditorPatientTableModel.setColumnBlock(!userHasPatientEditPriv);
		theEditorPatientTableModel.addNonEditableTags(aServerDependentNonEditableTags);
		itsPatientEditorTable = new QCSplitTable(theEditorPatientTableModel, itsOwner.getServerURL());
		JScrollPane aEditorPatientTableJScrollPane = new JScrollPane(itsPatientEditorTable);
		itsPatientEditorTable.addTableValidationListener(aButtonListener);
		// Patient edits reach patientLevelTagsModified through this listener, which may reveal the
		// warning label.
		itsPatientEditorTable.addDICOMEditorPatientModelModificationListener(aButtonListener);

		itsOkCancelPanel = new OkCancelPanel();
		itsOkCancelPanel.addActionListener(aButtonListener);

		itsTabbedPane = new JTabbedPane() ; 
		itsTabbedPane.setName("ToggleTabbedPane");
		itsTabbedPane.addTab("Patient", null, aEditorPatientTableJScrollPane, "Patient info");
		itsTabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

		// Tab choice by level: STUDY gives Patient and Study with Study selected; SERIES with a
		// series gives all three with Series selected; SERIES without a series behaves like STUDY;
		// PATIENT or any other level gives only Patient.
		if (theEditLevel == QCEditorTable.QCTableType.STUDY_TABLE_MODEL || theEditLevel == QCEditorTable.QCTableType.SERIES_TABLE_MODEL)
		{
			itsTabbedPane.addTab("Study", null, aEditorStudyTableJScrollPane, "Study info");
			itsTabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
			if (itsSeries != null && theEditLevel == QCEditorTable.QCTableType.SERIES_TABLE_MODEL)
			{
				itsTabbedPane.addTab("Series", null, aEditorSeriesTableJScrollPane, "Series info");
				itsTabbedPane.setMnemonicAt(2, KeyEvent.VK_3);
				itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isQCOperationAllowed() && !StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription()));
				itsTabbedPane.setSelectedIndex(2);
			}
			else
			{
				itsTabbedPane.setSelectedIndex(1);
			}
		}
		else
		{
			itsTabbedPane.setSelectedIndex(0);
		}

		itsTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		itsUpdateOrderAndReportcheckBox = new JCheckBox("Keep links to orders");
		itsUpdateOrderAndReportcheckBox.setToolTipText("select the checkbox to update orders and reports also");
		// The check box starts from the stored "updateOrderReport" preference (false if unset),
		// and the Save handler writes the current choice back.
		boolean aValue = PreferenceManager.getInstance().getPreferenceAsBoolean("updateOrderReport", false);
		itsUpdateOrderAndReportcheckBox.setSelected(aValue);
		
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Enable the Save button only if QC operations are allowed
		itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isQCOperationAllowed());
		itsOkCancelPanel.getBtnOk().setToolTipText("Click to save the changes.");
		itsOkCancelPanel.getBtnOk().setText("Save");
		itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel to dispose");
		// A mouse click on Cancel disposes at once; any other action event from the panel still
		// reaches actionPerformed, which disposes for every command that is not OK.
		itsOkCancelPanel.getBtnCancel().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent theE)
			{
				dispose();
			}
		});
		
	}

	private void initializeGUI()
	{
		GridBagLayout aGbgLayout = new GridBagLayout();
		// Only row 0 and column 0 have weights, so extra space on resize goes to the tabbed pane's
		// cell.
		aGbgLayout.rowWeights = new double[] { 0.1 };
		aGbgLayout.columnWeights = new double[] { 0.1 };
		this.getContentPane().setLayout(aGbgLayout);

		// Grid: tabs across five columns in row 0, the check box in row 1, then in row 2 the
		// warning label in columns 0 to 2 and the OK panel in columns 3 and 4.
		this.getContentPane().add( itsTabbedPane , new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		
		this.getContentPane().add( itsUpdateOrderAndReportcheckBox , new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
						new Insets(10, 10, 10, 10), 0, 0));

		// At patient level the label is never added, which matches patientLevelTagsModified
		// skipping the prior search at that level.
		if (itsEditLevel != QCEditorTable.QCTableType.PATIENT_TABLE_MODEL)
		{
			// Starts hidden; only a successful prior search after a patient-level edit makes it
			// visible.
			itsWarningLabel.setVisible(false);
			itsWarningLabel.setToolTipText(WARNINGMESSAGE);
			this.getContentPane().add(itsWarningLabel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
					new Insets(10, 10, 10, 10), 0, 0));
		}

		this.getContentPane().add(itsOkCancelPanel, new GridBagConstraints(3, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 10), 0, 0));
		itsOkCancelPanel.addActionListener(this);
		this.setTitle(TITLE);
		this.setMinimumSize(new Dimension(itsDefaultWdith, itsDefaultHeight));
		this.pack();

	}

	/**
	 * One class serves three listener roles: OK panel actions, table validation, and patient-model
	 * modification notices.
	 */
	private class ButtonListener implements ActionListener, TableValidationListener, DICOMEditorPatientModelModificationListener
	{
		/**
		 * The latest validation result reported to this instance, mirrored into
		 * itsTableValidationStatus.
		 */
		private boolean itsValidationStatus;

		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			itsLogger.info("DICOMTagEditorDialog actionPerformed");
			String aDestinationStudyInstanceUID = null;
			Map<Integer, String> aModifiedAttributes = null;
			Map<Integer, String> aModifiedStudyAttributes = new HashMap<Integer, String>();
			// Only the OK command from the OK panel collects edits; any other event skips straight
			// to dispose, so aDestinationStudyInstanceUID stays null and no merge follows.
			if (theEvent.getSource() == itsOkCancelPanel && theEvent.getActionCommand() == "OK")
			{
				aModifiedAttributes = new HashMap<Integer, String>();
				// Series edits count only at series level; a null modification set means the table
				// had no changes, and no marker is added.
				if (itsSeries != null && itsEditLevel == QCEditorTable.QCTableType.SERIES_TABLE_MODEL)
				{
					Map<Integer, String> aSeriesModificationSet = ((AbstractQCDICOMEditorTableModel) itsSeriesEditorTable.getModel()).getModifications();
					if (aSeriesModificationSet != null)
					{
						aModifiedAttributes.putAll(aSeriesModificationSet);
						// marker: series table modified
						aModifiedAttributes.put(2, "true");
					}
				}

				// The study set is copied into its own map first, so Station Name can be dropped
				// there when both tables set it. Example: series 528400="A", study 528400="B"
				// leaves "A" in the merged map, because the study copy no longer holds the key.
				Map<Integer, String> aStudyModificationSet = ((AbstractQCDICOMEditorTableModel) itsStudyEditorTable.getModel()).getModifications();
				if (aStudyModificationSet != null)
				{
					aModifiedStudyAttributes.putAll(aStudyModificationSet);
					// (0008,1010) Station Name: the series-level value wins
					if (aModifiedAttributes.containsKey(528400) && aModifiedStudyAttributes.containsKey(528400))
					{
						aModifiedStudyAttributes.remove(Integer.valueOf(528400));
					}
					aModifiedAttributes.putAll(aModifiedStudyAttributes);
					// marker: study table modified
					aModifiedAttributes.put(1, "true");
				}
				// Patient edits are merged last, so they replace any study or series value with
				// the same tag key.
				Map<Integer, String> aPatientModificationSet = ((AbstractQCDICOMEditorTableModel) itsPatientEditorTable.getModel()).getModifications();
				if (aPatientModificationSet != null)
				{
					aModifiedAttributes.putAll(aPatientModificationSet);
					// marker: patient table modified
					aModifiedAttributes.put(0, "true");

					// (0010,0040) Patient's Sex
					if (aModifiedAttributes.containsKey(1048640) && ClientDisplayUtils.isUkUiEnabled())
					{
						// With the UK UI enabled, the displayed sex text is replaced by its
						// abbreviation before it is sent.
						aModifiedAttributes.put(1048640, ClientDisplayUtils.getSexAbbreviationFromFormattedSex(aModifiedAttributes
								.get(1048640)));
					}
				}
				else if (aModifiedAttributes.size() > 0)
				{
					// When the patient table has no direct edits but the study or series table
					// has, the patient model's consolidation modifications are added and marked as
					// a patient-level change.
					aPatientModificationSet = ((DICOMEditorPatientModel) itsPatientEditorTable.getModel()).getPIConsolidationModifications();
					if (aPatientModificationSet != null)
					{
						aModifiedAttributes.putAll(aPatientModificationSet);
						aModifiedAttributes.put(0, "true");
					}
				}

				// kick off the operation if there are modifications to make
				if (aModifiedAttributes.size() > 0)
				{
					// Key 126 carries the check box state as "true" or "false". When it is
					// selected, keys 127 and 128 receive the study's current patient ID and
					// issuer, unless either key is already present.
					PreferenceManager.getInstance().setPreference("updateOrderReport", itsUpdateOrderAndReportcheckBox.isSelected());
					aModifiedAttributes.put(126, ((Boolean) itsUpdateOrderAndReportcheckBox.isSelected()).toString());
					if (itsUpdateOrderAndReportcheckBox.isSelected())
					{
						// if the original PatientID and assigning authority
						// are not present yet, store them
						if (!aModifiedAttributes.containsKey(127) && !aModifiedAttributes.containsKey(128))
						{
							aModifiedAttributes.put(127, itsStudy.getPatientID());
							aModifiedAttributes.put(128, itsStudy.getPtIDIssuer());
						}
					}

					itsLogger.debug("Sending EditDicomTagRequest to the server.");
					// send request to edit the series or the study
					if (aModifiedAttributes.containsKey(2)
							&& aModifiedAttributes.get(2).equals("true"))
						aDestinationStudyInstanceUID = itsOwner.editDICOMTags(itsSeries, aModifiedAttributes, isEditToBePropagatedToAllSeries());
					else
						aDestinationStudyInstanceUID = itsOwner.editDICOMTags(itsStudy, aModifiedAttributes, isEditToBePropagatedToAllSeries());
				}
			}
			// The dialog closes before any merge prompt, whether Save was pressed or not.
			dispose();
			if (!StringUtils.isNullOrEmpty(aDestinationStudyInstanceUID))
			{
				// Both merge privileges are required. The merge dialog receives this study's
				// patient as source, the destination study's patient, an empty study array, and
				// the same modified-attribute map.
				if (QCEditorWindowPanel.isUserHasMergeBetweenPatientsPriv() && QCEditorWindowPanel.isUserHasMergeMoveSplitPriv())
				{
					Study aDestinationStudy = itsOwner.getOwner().getStudyWindowManager().getStudyManager().getStudyLoadIfNeeded(aDestinationStudyInstanceUID);
					Patient aDestinationPatient = aDestinationStudy.getOwner().getPatient(true);
					TorvodorStudy[] aTorvodorStudies = new TorvodorStudy[0];
					new QCMergeDialog(itsStudy.getOwner().getPatient(true), aDestinationPatient, aTorvodorStudies, itsOwner.getQCButtonPanel(), aModifiedAttributes, false).setVisible(true);
				}
				else
				{
					SynthDialog.showMessageDialogInEventThread("Insufficient privilege to merge between patients. Please enable this privilege to continue with the operation.",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.zennerel.pacs.qc.editor.ui.TableValidationListener#tableValidated
		 * (com.zennerel.pacs.qc.editor.ui.TableValidationEvent)
		 */
		public void tableValidated(TableValidationEvent theValidationEvent)
		{
			// Each table's latest result is kept, so Save stays disabled while any table is
			// invalid.
			itsValidationStatus = theValidationEvent.isTableValidateResult();
			itsTableValidationStatus.put(this, Boolean.valueOf(this.itsValidationStatus));
			// Re-syncing series fields on every validation keeps the series table in step with
			// institution and station edits made on the study table.
			disableSeriesFields();
			// Save is enabled only while QC operations are allowed and no table's latest report is
			// false.
			itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isQCOperationAllowed() && !itsTableValidationStatus.containsValue(Boolean.FALSE));
			// The message is skipped when it is empty, when it reads "undefined", or when Cancel
			// holds focus, so leaving the dialog after an invalid edit raises no popup.
			if (!StringUtils.isNullOrEmpty(theValidationEvent.getMessage())
					&& !itsOkCancelPanel.getBtnCancel().isFocusOwner()
					&& !"undefined".equalsIgnoreCase(theValidationEvent.getMessage()))
				SynthDialog.showMessageDialogInEventThread(DICOMTagEditorDialog.this, theValidationEvent.getMessage(), "Contoso Imaging Console", theValidationEvent.getMessageType(), false);
		}

		/**
		 * Copies study-level institution and station changes into the series table and locks those
		 * series fields; nothing is done when there is no series.
		 */
		public void disableSeriesFields()
		{
			if (itsSeries == null)
				return;

			// rows 4 and 5 of the series table hold institution and station,
			// column 4 is the value column
			if (itsStudyEditorTable.isInstitutionChanged())
			{
				((DICOMEditorSeriesModel) itsSeriesEditorTable.getModel()).setEnableInstitution(false);
				if (itsStudyEditorTable.getUpdatedInstitutionName() != null)
					((DICOMEditorSeriesModel) itsSeriesEditorTable.getModel()).setValueAt(itsStudyEditorTable.getUpdatedInstitutionName(), 4,
							4);
			}

			if (itsStudyEditorTable.isStationChanged())
			{
				((DICOMEditorSeriesModel) itsSeriesEditorTable.getModel()).setEnableStation(false);
				if (itsStudyEditorTable.getUpdatedStationName() != null)
					((DICOMEditorSeriesModel) itsSeriesEditorTable.getModel()).setValueAt(itsStudyEditorTable.getUpdatedStationName(), 5,
							4);
			}

		}

		@Override
		public void patientLevelTagsModified(DICOMEditorPatientModelModificationEvent theValidationEvent)
		{
			// The search asks the server for priors with a final argument of 1, and any non-empty
			// result reveals the warning. Nothing hides the label again in this dialog, and a
			// failed search is only logged.
			if (itsEditLevel != QCEditorTable.QCTableType.PATIENT_TABLE_MODEL)
			{
				try
				{
					List<StudySummary> priors = PriorSearcher.getPriors(itsStudy, itsOwner.getServerURL(), false, true, 1);
					if (!priors.isEmpty())
					{
						itsWarningLabel.setVisible(true);
					}
				}
				catch (Exception theException)
				{
					itsLogger.error("Exception caught while getting priors from server: ", theException);
				}
			}

		}

	}

	/**
	 * Returns true when a series exists and either the study or the series table has a modified
	 * Institution Name or Station Name. Example: editing only Institution Name on the study tab
	 * returns true.
	 */
	private boolean isEditToBePropagatedToAllSeries()
	{
		if (itsSeries == null)
			return false;

		Map<Integer, String> theModificationSet = new HashMap<Integer, String>();
		theModificationSet.putAll(((AbstractQCDICOMEditorTableModel) itsStudyEditorTable.getModel()).itsModifiedAttributesOnly);
		theModificationSet.putAll(((AbstractQCDICOMEditorTableModel) itsSeriesEditorTable.getModel()).itsModifiedAttributesOnly);

		List<Integer> seriesModificationKeyList = new ArrayList<Integer>();
		// (0008,0080) Institution Name
		seriesModificationKeyList.add(Integer.valueOf(524416));
		// (0008,1010) Station Name
		seriesModificationKeyList.add(Integer.valueOf(528400));

		for (Integer seriesLevelTag : seriesModificationKeyList)
		{
			if (theModificationSet.keySet().contains(seriesLevelTag))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Popup's the DICOM tag editor dialog
	 * 
	 * @param study
	 *            - The Study whose tags are to be edited.
	 * @param series
	 *            - The Series whose tags are to be edited. Can be null
	 * @param theOwner
	 *            - The parent window panel
	 * @param theEditLevel
	 *            - The level of editing
	 */
	public static void showDialog(Study study, Series series, final QCEditorWindowPanel theOwner, final QCEditorTable.QCTableType theEditLevel)
	{
		// The constructor does all building, including the client calls for non-editable tag
		// lists, on the caller's thread before the dialog is shown.
		DICOMTagEditorDialog aDICOMTagEditorDialog = new DICOMTagEditorDialog(study, series, theOwner, theEditLevel);
		aDICOMTagEditorDialog.setVisible(true);
	}
}
