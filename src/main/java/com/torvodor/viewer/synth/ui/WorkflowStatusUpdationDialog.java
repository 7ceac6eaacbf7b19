package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.CollapsiblePanel;
import com.torvodor.viewer.synth.documentviewer.ResizeListener;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.PatientInfoPanel;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.model.WorkflowStatusTableDataModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * Worklist Status Update Dialog. Populates table of custom and global status dimensions along with 
 * history records for a procedure and permits updating of status dimensions.
 */
@SuppressWarnings({"serial","unchecked"})
public class WorkflowStatusUpdationDialog extends SynthDialog {
	private static final long serialVersionUID = 1L;
	//Main panel which contains the patient and study information.
	private JPanel itsPatientInfoPanel;
	//Table which lists all the custom and global dimension in the context of the study.
	private JTable itsWorkflowStatusTable;

	private WorkflowStatusTableDataModel itsTableModel;
	//Study information panel.
	private DataPanel itsDatapanel;
	// Buttons to either change the statuses or abort the process
	private JButton itsNoChangeButton;
	private JButton itsChangeWorkflowButton;

	public static final int WORKFLOW_UPDATE = 1;
	public static final int NO_CHANGE = -1;
	
	// Status update bean containing all the global and custom dimensions.
	private UIWorkflowStatusUpdateBean itsStatusUpdateBean;
	
	private JTextField itsNotesEditor;
	// Set when the last status update to the server did not complete.
	private boolean itsUpdateFailed = false;
	// Details of the selected study. Used to get all the global and custom status information from the backend. 
	private String itsServerUrl;
	private String itsStudyInstanceId;
	private String itsWorklistId;
	private StudyLocator itsStudyLocator; 

	// Logger
	private static Logger itsLogger = Logger.getLogger(WorkflowStatusUpdationDialog.class);

	private String itsPatientName;
	private String itsPatientID;
	private String itsPtIDIssuer;
	private String itsPatientSex;
	private String itsPatientAge;
	private String itsPatientDOB;
	private String itsStudyDate;
	private String itsStudyTime;
	private String itsAccession;
	private String itsStudyDescription;
	private String itsModality;
	private String itsStudyOrderLabel;

	private static final String STUDY_LABEL = "Study:";
	private static final String ORDER_LABEL = "Order:";
	private static final String DIALOG_TITLE = "Change Workflow Status";

	//Zebra striping of table colours.
	private final static Color ODDROWCOLOR = new Color(231,231,231);
	private final static Color EVENROWCOLOR = new Color(211,211,211);

	//Per table row, a false value stops the "ME" parameter from being replaced by the row's non-default parameter
	private HashMap<Integer, Boolean> itsMEParameter = new HashMap<Integer, Boolean>();

	private CustomCommentHistoryPanel itsCustomCommentHistoryPanel;
	private DialogResizeListener itsDialogResizeListener = null;

	private HL7AttributePanel itsHL7AttributePanel;
	private JLabel itsWarningLabel;
	// Minimum pixel heights for the status panel rows: two rows when the HL7 panel is added, one
	// otherwise.
	private static final int [] doubleRowHeight = new int[] { 24, 7 };
	private static final int [] singleRowHeight = new int[] { 24 };

	public static final String WORKFLOW_STATUS_DIALOG = "WORKFLOW_STATUS_DIALOG";
	private static Map<String,WorkflowStatusUpdationDialog> itsStudyStatusDialogCache = new HashMap<String,WorkflowStatusUpdationDialog>();

	/**
	 * Worklist Status Update Dialog is invoked to list all the status dimensions corresponding to an order.
	 * If the same order is already opened, the old dialog is shown, otherwise new one is created
	 * 
	 * @param theOwner the frame responsible for managing the dialog.
	 * @param theOrderExamInfo order exam info containing details about order
	 * @param theStudyLocator Locator to obtain all the details along with server URL.
	 * @param theWorklistIdString A non-empty worklist id argument forces the display of status dimension to ONLY the user's 
	 *                            currently selected worklist. An empty string displays access to all worklists.  
	 */

	public  static void showDialog(JFrame theOwner, OrderExamInfo theOrderExamInfo, StudyLocator theStudyLocator, String theWorklistIdString) {
		// A missing date shows "n/a" for both date and time. Orders pass a null UID and an empty
		// patient age.
		String aDateString = theOrderExamInfo.getDateTime() != null ? UIUtilities.formatDate(theOrderExamInfo.getDateTime()) : "n/a";
		String aTimeString = theOrderExamInfo.getDateTime() != null ? UIUtilities.formatTime(theOrderExamInfo.getDateTime()) : "n/a";
		showDialog(theOwner,
				null,
				theOrderExamInfo.getPatientName(),
				theOrderExamInfo.getPatientId(),
				theOrderExamInfo.getPtIDIssuer(),
				theOrderExamInfo.getPatientSex(),
				theOrderExamInfo.getPatientDob(),
				aDateString,
				aTimeString,
				theOrderExamInfo.getAccession(), 
				theOrderExamInfo.getDescription(),
				theOrderExamInfo.getModality(),
				theStudyLocator, 
				theWorklistIdString,
				ORDER_LABEL,
				"");
	}
	/**
	 * Worklist Status Update Dialog is invoked to list all the status dimensions corresponding to a study.
	 * 
	 * @param theOwner the frame responsible for managing the dialog.
	 * @param theStudy Logical study model object containing study information 
	 * @param theStudyLocator Locator to obtain all the details along with server URL.
	 * @param theWorklistIdString A non-empty worklist id argument forces the display of status dimension to ONLY the user's 
	 *                            currently selected worklist. An empty string displays access to all worklists.  
	 */	
	public  static void showDialog(JFrame theOwner, Study theStudy, StudyLocator theStudyLocator,String theWorklistIdString ) {
		showDialog(theOwner, theStudy.getStudyInstanceUID(),
				theStudy.getPatientName(),
				theStudy.getPatientID(),
				theStudy.getPtIDIssuer(),
				theStudy.getPatientSex(),
				theStudy.getPatientBirthDate(),
				theStudy.getStudyDate(),
				theStudy.getStudyTime(),
				theStudy.getAccessionNumber(), 
				theStudy.getStudyDescription(),
				theStudy.getSeriesModalitiesString(),
				theStudyLocator, 
				theWorklistIdString,
				STUDY_LABEL,
				theStudy.getPatientAge());

	}

	/**
	 * Worklist Status Update Dialog is invoked to list all the status dimensions corresponding to a study.
	 * 
	 * @param theOwner - the frame responsible for managing the dialog
	 * @param theStudyLocator - Locator to obtain all the details along with server URL
	 * @param theStudyInstanceUID - Study Instance UID
	 * @param thePatientName - Patient Name
	 * @param thePatientID - Patient Id
	 * @param thePtIDIssuer - Patient ID Issuer 
	 * @param thePatientBirthDate - Patient Date of Birth
	 * @param thePatientSex -Patient  Sex
	 * @param theStudyDate - Study Date
	 * @param theStudyTime - Study Time
	 * @param theAccessionNumber -Accession Number.
	 * @param theStudyDescription-Study Description
	 * @param theModality - Series modalities string
	 * @param theWorklistIdString - A non-empty worklist id argument forces the display of status dimension to ONLY the user's 
	 *                            currently selected worklist. An empty string displays access to all worklists   
	 */ 
	public static void showDialog(JFrame theOwner,StudyLocator theStudyLocator,String theStudyInstanceUID,
			String thePatientName,String thePatientID,String thePtIDIssuer,
			String thePatientBirthDate,String thePatientSex,
			String theStudyDate,String theStudyTime,
			String theAccessionNumber,String theStudyDescription,
			String theModality, String theWorklistIdString, String thePatientAge) {
		showDialog(theOwner, theStudyInstanceUID,
				thePatientName,
				thePatientID,
				thePtIDIssuer,
				thePatientSex,
				thePatientBirthDate,
				theStudyDate,
				theStudyTime,
				theAccessionNumber, 
				theStudyDescription,
				theModality,
				theStudyLocator, 
				theWorklistIdString,
				STUDY_LABEL,
				thePatientAge);
	}

	/**
	 * Dialog is invoked to list all the status dimensions corresponding to a study
	 * If the same study is already opened, the old dialog is shown, otherwise new one is created.
	 * 
	 * @param theOwner - the frame responsible for managing the dialog
	 * @param theStudyInstanceUID - Study Instance UID
	 * @param thePatientName - Patient Name
	 * @param thePatientID - Patient Id
	 * @param thePtIDIssuer - Patient ID Issuer
	 * @param thePatientSex - Patient  Sex 
	 * @param theStudyDate - Study Date
	 * @param theStudyTime - Study Time
	 * @param theAccession - Accession Number.
	 * @param theStudyDescription - Study Description
	 * @param theModality - Series modalities string
	 * @param theStudyLocator - Locator to obtain all the details along with server URL
	 * @param theWorklistIdString - A non-empty worklist id argument forces the display of status dimension to ONLY the user's 
	 *                            currently selected worklist. An empty string displays access to all worklists   
	 * @param thePatientAge patient age for dicom studies
	 */ 
	private static void showDialog(JFrame theOwner, 
			String theStudyInstanceUID,
			String thePatientName,
			String thePatientID,
			String thePtIDIssuer,
			String thePatientSex,  
			String thePatientBirthDate,
			String theStudyDate,
			String theStudyTime,
			String theAccession, 
			String theStudyDescription,
			String theModality,
			StudyLocator theStudyLocator, 
			String theWorklistIdString,
			String theStudyOrderLabel,
			String thePatientAge) {

		// Synth must be active before the dialog is built, so its components pick up that look and
		// feel.
		LookAndFeelManager.setSynthLookAndFeel();
		// The key is a plain concatenation, and null parts append as "null". For an order the UID
		// is left out, so patient "P1", issuer "ISS" and accession "A9" give "P1ISSA9".
		String aKey = makeKey(theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccession);
		boolean aNeedToRefreshTheStatus = false;
		WorkflowStatusUpdationDialog aStatusUpdationDialog=null;
		synchronized(itsStudyStatusDialogCache)
		{
			aStatusUpdationDialog = itsStudyStatusDialogCache.get(aKey);
			if(aStatusUpdationDialog ==null)
			{
				aStatusUpdationDialog = new WorkflowStatusUpdationDialog
						(	theOwner,
								theStudyInstanceUID,
								thePatientName,
								thePatientID,
								thePtIDIssuer,
								thePatientSex,  
								thePatientBirthDate,
								theStudyDate,
								theStudyTime,
								theAccession, 
								theStudyDescription,
								theModality,
								theStudyLocator, 
								theWorklistIdString,
								theStudyOrderLabel,
								thePatientAge);

				// Every previously cached dialog is disposed before the new one is cached. Each
				// dispose call removes its own entry, re-entering this same lock.
				Set<String> keySet = itsStudyStatusDialogCache.keySet();

				for(String aKeyP: keySet)
				{
					WorkflowStatusUpdationDialog workflowStatusUpdationDialog = itsStudyStatusDialogCache.get(aKeyP);
					workflowStatusUpdationDialog.dispose();
				}
				itsStudyStatusDialogCache.put(aKey, aStatusUpdationDialog);
			}
			else
			{
				// An already cached dialog for the same key is reused. It is refetched from the
				// server outside the lock, so it never shows stale statuses.
				aNeedToRefreshTheStatus = true;
			}
		}

		if(aNeedToRefreshTheStatus)
		{	
			aStatusUpdationDialog.refreshStatusandGUI(theStudyLocator);
		}
		if (ViewerApplication.isArgumentPresent("automationMode")) {
			// The timing is recorded only when the "automationMode" argument is present, just
			// before the dialog is shown.
			PerformanceMetrics.getInstance().addDocumentViewerTiming(theStudyInstanceUID, System.currentTimeMillis());			
		}
		// The dialog is document-modal, so setVisible blocks until it closes. Only then is the
		// system look and feel restored.
		aStatusUpdationDialog.setVisible(true);	
		LookAndFeelManager.resetSystemLookAndFeel();
	}


	/**
	 * Create a key to reference cached dialog instances.
	 * @param theStudyInstanceUID study instance UID string
	 * @param thePatientID patient ID string
	 * @param thePtIDIssuer patient ID issuer string
	 * @param theAccession accession number string
	 * @return string key
	 */
	private static String makeKey(String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccession) { 
		if(theStudyInstanceUID == null)
		{
			return new StringBuilder().append(thePatientID).append(thePtIDIssuer).append(theAccession).toString();
		}
		String aKey= new StringBuilder().append(theStudyInstanceUID).append(thePatientID).append(thePtIDIssuer).append(theAccession).toString();
		return aKey;
	}



	/**
	 * Constructor for UI creation. 
	 * Populate the gui with patient-header components, current study components, and a table showing the status 
	 * dimensions along with the comment history.
	 */	
	public WorkflowStatusUpdationDialog(
			JFrame theOwner,
			String theStudyInstanceUID,
			String thePatientName,
			String thePatientID,
			String thePtIDIssuer,
			String thePatientSex,  
			String thePatientDOB,
			String theStudyDate,
			String theStudyTime,
			String theAccession, 
			String theStudyDescription,
			String theModality,
			StudyLocator theStudyLocator,
			String theWorklistIdString,
			String theStudyOrderLabel,
			String thePatientAge) {

		super(theOwner);
		itsStudyOrderLabel = theStudyOrderLabel;
		// A null worklist id is turned into "", which selects all worklists. This must precede the
		// bean fetch below, which reads itsWorklistId.
		itsWorklistId = null != theWorklistIdString ? theWorklistIdString : "";
		itsStudyInstanceId = theStudyInstanceUID;
		itsPatientName = thePatientName;
		itsPatientID = thePatientID;
		itsPtIDIssuer = thePtIDIssuer;
		itsPatientSex = thePatientSex;
		itsPatientAge = thePatientAge;
		itsPatientDOB = thePatientDOB;
		itsStudyDate = theStudyDate;
		itsStudyTime = theStudyTime;
		itsAccession = theAccession;
		itsStudyDescription = theStudyDescription;
		itsModality = theModality;
		itsStudyLocator = theStudyLocator;
		// theStudyLocator is dereferenced here, so it must not be null.
		itsServerUrl=theStudyLocator.getServerURL();

		if(itsLogger.isInfoEnabled()) {
			itsLogger.info("Open Workflow Status Update dialog for the study: " + itsStudyInstanceId);
		}
		itsStatusUpdateBean = getStatusUpdateBean(itsStudyInstanceId, itsPatientID, itsPtIDIssuer, itsAccession,theStudyLocator);
		// The full GUI is built whenever a study UID is present, even if the bean fetch failed. An
		// order needs all three identifiers and a loaded bean.
		if(itsStudyInstanceId != null || (itsPatientID != null && itsPtIDIssuer != null && itsAccession != null && null != itsStatusUpdateBean)) {
			initGUI(DIALOG_TITLE);
		} else {
			final JLabel errorLabel = new JLabel("Unable to find the Study or Study Statuses");
			getContentPane().add(errorLabel);
		}
		pack();
		setLocationRelativeTo(theOwner);
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		setName(WORKFLOW_STATUS_DIALOG);
		// The listener is created after initGUI, so the first build hands null to the comment and
		// collapsible panels. Only a rebuild through refreshStatusandGUI passes this listener.
		itsDialogResizeListener = new DialogResizeListener();
	}

	/**
	 * Retrieve the current set of dimension status along with history records for the given study.
	 * Populates the dialog with the current study data.
	 * <p>
	 * Reset the dialog initial size.
	 * @param theStudyLocator locator of the status web service
	 */
	private void refreshStatusandGUI(StudyLocator theStudyLocator) {

		itsStatusUpdateBean = getStatusUpdateBean(itsStudyInstanceId, itsPatientID, itsPtIDIssuer, itsAccession,theStudyLocator);
		// initGUI adds every component afresh, so the old content must be removed first or it
		// would appear twice.
		this.getContentPane().removeAll();
		initGUI(DIALOG_TITLE);
		pack();
		setLocationRelativeTo(this);
	}
	/**
	 * Populate the gui with patient-header components, current study components, and a table showing the status 
	 * dimensions along with the comment history
	 */
	private void initGUI(String theTitle) {

		try {
			setTitle(theTitle); 
			GridBagLayout thisLayout = new GridBagLayout();
			// Three rows: header, body and buttons. Only the body row and column 0 absorb extra
			// space when the dialog grows.
			thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
			thisLayout.rowHeights = new int[] {59, 449, 51};
			thisLayout.columnWeights = new double[] {0.1, 0.0,0.0};
			thisLayout.columnWidths = new int[] {373, 226,134};
			getContentPane().setLayout(thisLayout);
			itsPatientInfoPanel=new PatientInfoPanel(new PDPatient(itsPatientID, itsPatientName, itsPatientDOB,
					itsPatientSex, itsPtIDIssuer, itsStudyDate, itsPatientAge));	
			getContentPane().add(itsPatientInfoPanel,new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
					GridBagConstraints.BOTH,new Insets(10, 10, 10, 10), 0, 0));	

			//panel holding the study information and the status table
			itsDatapanel = new DataPanel();

			final GridBagLayout itsStudyPanelLayout = new GridBagLayout();
			itsStudyPanelLayout.rowWeights = new double[] {0, 0, 0,0.1};
			itsStudyPanelLayout.rowHeights = new int[] {7,-1};
			itsStudyPanelLayout.columnWeights = new double[] {0.1};
			itsStudyPanelLayout.columnWidths = new int[] {7};
			itsDatapanel.setLayout(itsStudyPanelLayout);

			final JLabel aPanelText = new JLabel();
			aPanelText.setText("Change Workflow Status for this " + itsStudyOrderLabel);
			itsDatapanel.add(aPanelText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

			final JPanel aStudyPanel  = new StudyInformationPanel(itsStudyDate,itsStudyTime,itsPatientID,itsPtIDIssuer,itsAccession,itsModality,itsStudyDescription,itsStudyInstanceId,itsServerUrl,itsStudyLocator);
			itsDatapanel.add(aStudyPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			final JSeparator aSeparator = new JSeparator();
			aSeparator.setForeground(new java.awt.Color(255,255,255));
			aSeparator.setDoubleBuffered(true);
			itsDatapanel.add(aSeparator, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			itsWorkflowStatusTable = new WorkflowStatusTable();

			itsWorkflowStatusTable.setName("JDataTable_WorkFlowStatusTable");
			itsTableModel = new WorkflowStatusTableDataModel(itsStudyInstanceId, getGlobalWorkflowStatuses(itsStudyInstanceId, itsPatientID, itsPtIDIssuer, itsAccession,itsStudyLocator), itsStatusUpdateBean);
			itsWorkflowStatusTable.setModel(itsTableModel);		

			JTableHeader header = itsWorkflowStatusTable.getTableHeader();
			CustomRenderer aCustomRenderer = new CustomRenderer(itsTableModel,itsWorkflowStatusTable);
			// Column indices are fixed: 2 is the status combo, 3 the parameter combo and 4 the
			// notes. The table model must keep this column order.
			itsWorkflowStatusTable.getColumnModel().getColumn(2).setCellRenderer(aCustomRenderer);
			itsWorkflowStatusTable.getColumnModel().getColumn(3).setCellRenderer(new ParameterComboRenderer(itsTableModel));
			((DefaultTableCellRenderer)header.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

			itsWorkflowStatusTable.getColumnModel().getColumn(2).setCellEditor(new CustomEditor(itsTableModel,itsWorkflowStatusTable,this));
			itsWorkflowStatusTable.getColumnModel().getColumn(3).setCellEditor(new ParmeterComboEditor());

			final JPanel aStatusTablePanel = new JPanel();

			final GridBagLayout aContentPanelLayout = new GridBagLayout();
			// When the HL7 panel is shown, the table row takes no extra height. These three
			// privilege checks must agree for the row arrays to match the rows actually added.
			double aRowWeight = hasAccesstoUpdateHL7Attribute() ? 0 :0.1;
			aContentPanelLayout.rowWeights = new double[] {aRowWeight, 0.1,0.1,0.1};
			aContentPanelLayout.rowHeights = getRowHeights();
			aContentPanelLayout.columnWeights = new double[] {0.1};
			aContentPanelLayout.columnWidths = new int[] {7};
			aStatusTablePanel.setLayout(aContentPanelLayout);
			int aRowNum = 0;

			JPanel itsWorkflowStatusPanel = new JPanel();
			itsWorkflowStatusPanel.setLayout(new BorderLayout());
			itsWorkflowStatusPanel.add(itsWorkflowStatusTable.getTableHeader(), BorderLayout.NORTH);
			itsWorkflowStatusPanel.add(itsWorkflowStatusTable, BorderLayout.CENTER);

			aStatusTablePanel.add(itsWorkflowStatusPanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));


			if(hasAccesstoUpdateHL7Attribute()){
				itsHL7AttributePanel = new HL7AttributePanel(itsServerUrl, itsStudyLocator.getUsername(), itsStudyInstanceId, itsPatientName, itsPatientID, itsPtIDIssuer, itsAccession );
				aStatusTablePanel.add(itsHL7AttributePanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
			}

			JScrollPane aScrollPane = getMainPanelScrollPane(aStatusTablePanel);
			itsDatapanel.add(aScrollPane, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 11, 20, 11), 0, 0));
			itsNotesEditor = new JTextField();
			// Remembers which row was being edited when the notes field gained focus. On focus
			// loss the text is stored as that row's note and the row is reselected; -1 means no
			// row was editing and nothing is stored.
			itsNotesEditor.addFocusListener(new FocusListener() {
				int selectedRow;
				@Override
				public void focusGained(FocusEvent e) {
					selectedRow = itsWorkflowStatusTable.getEditingRow(); 
				}

				@Override
				public void focusLost(FocusEvent e) {
					if(selectedRow != -1) {
						UIStatusDimensionUpdateForm updateForm =  itsTableModel.getWorkflowTableData().get(selectedRow);
						updateForm.setNote(itsNotesEditor.getText());
						itsWorkflowStatusTable.setRowSelectionInterval(selectedRow, selectedRow);
					}
				}
			});

			TableColumn columnNoteEditor = itsWorkflowStatusTable.getColumnModel().getColumn(4);

			columnNoteEditor.setCellEditor(new DefaultCellEditor(itsNotesEditor));
			getContentPane().add(itsDatapanel, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			itsCustomCommentHistoryPanel = new CustomCommentHistoryPanel(itsServerUrl, itsPatientID,itsPtIDIssuer,itsAccession,itsStudyInstanceId, "WS", itsTableModel, true, itsDialogResizeListener);
			CollapsiblePanel aCollpsablePanel = new CollapsiblePanel(itsCustomCommentHistoryPanel, BorderLayout.CENTER, itsDialogResizeListener, true);
			getContentPane().add(aCollpsablePanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

			if(itsHL7AttributePanel != null) {
				itsWarningLabel = itsHL7AttributePanel.getWarningLabel();
				getContentPane().add(itsWarningLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
			}

			itsChangeWorkflowButton = WidgetFactory.getInstance().getJButton("Change");
			getContentPane().add(itsChangeWorkflowButton, new GridBagConstraints(1, 3, 1, 1,0.0,0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0));
			itsChangeWorkflowButton.addActionListener(this);

			itsNoChangeButton = WidgetFactory.getInstance().getJButton("No Change");
			getContentPane().add(itsNoChangeButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
			itsNoChangeButton.addActionListener(this);

			//allow Enter key to trigger the Change Button in all instances
			setDefaultSelectButton();
			this.setSize(745, 594);

		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
		}
	}

	/**
	 * Bind the Enter key to the "Change" button
	 */
	private void setDefaultSelectButton() {
		final JRootPane aRootPane = getRootPane();
		// This uses the root pane's WHEN_FOCUSED map, so the binding is consulted when the root
		// pane itself holds focus.
		final InputMap anInputMap = aRootPane.getInputMap(JComponent.WHEN_FOCUSED);
		anInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
		final ActionMap anActionMap = aRootPane.getActionMap();
		anActionMap.put("enter", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				itsChangeWorkflowButton.doClick();
			}
		});
	}	

	/**
	 * Retrieve the current status update bean for the given study from the server.
	 * If study instance UID is null, retrieve the given order.
	 * If there is an error retrieving the status, return null.
	 * @param theStudyInstanceUID study instance UID string
	 * @param thePatientId patient ID string
	 * @param thePtIdIssuer patient ID issuer string
	 * @param theAccession accession number string
	 * @param theStudyLocator locator of the status service
	 * @return UIWorkflowStatusUpdateBean helper object
	 */
	private UIWorkflowStatusUpdateBean getStatusUpdateBean(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer, String theAccession,StudyLocator theStudyLocator) {

		// Returns null on any failure. With a null UID, the order is looked up by patient ID,
		// issuer and accession instead.
		WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theStudyLocator.getServerURL());
		UIWorkflowStatusUpdateBean aUIWfStUpdtBean = null;

		try {    		
			if(theStudyInstanceUID != null){
				aUIWfStUpdtBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getWorklistStatusDimensionsForStudy(itsWorklistId, theStudyInstanceUID));
			} else {
				aUIWfStUpdtBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getWorklistStatusDimensionsForOrder(itsWorklistId, thePatientId, thePtIdIssuer, theAccession));
			}
			return aUIWfStUpdtBean;
		} catch (Exception e) {
			itsLogger.error("Fail to get study or order statuses", e);
			return null;
		}
	}

	/**
	 * Retrieve status dimension information for the current study.
	 * @param theStudyInstanceUID study instance UID string
	 * @param thePatientID patient ID string
	 * @param thePtIDIssuer patient ID issuer string
	 * @param theAccession accession number string
	 * @param theStudyLocator locator for retrieving worklist service
	 * @return list of global workflow status dimensions and the history of associated statuses for this study
	 */
	private List<UIStatusDimensionUpdateForm> getGlobalWorkflowStatuses(String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccession,StudyLocator theStudyLocator) {
		List<UIStatusDimensionUpdateForm> globalDimensionStatuses = null;
		WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theStudyLocator.getServerURL());
		UIWorkflowStatusUpdateBean aUIWfStUpdtBean = null;

		try {

			if(theStudyInstanceUID != null){
				aUIWfStUpdtBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getWorklistStatusDimensionsForStudy(itsWorklistId, theStudyInstanceUID));
			} else {
				aUIWfStUpdtBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getWorklistStatusDimensionsForOrder(itsWorklistId, thePatientID, thePtIDIssuer, theAccession));
			}

			globalDimensionStatuses = aUIWfStUpdtBean.getDimensions();
			return globalDimensionStatuses;
		} catch (Exception e) {
			itsLogger.error("Fail to get study statuses", e);
			return null;
		}
	}

	/**
	 * If "Change" button is pushed update any changed statuses/parameters/notes in the worklist web service.
	 * Send notification to registered listeners that a given study's status has changed.
	 */
	public void actionPerformed(ActionEvent theAction) {
		Object source=theAction.getSource();
		if (source.equals(itsChangeWorkflowButton)){
			// With a comment forced by the model and none entered, the warning is shown and the
			// method returns early. The dialog stays open, and the force flag is not reset on this
			// path.
			if(itsTableModel.getForceComment() && (itsCustomCommentHistoryPanel != null) && itsCustomCommentHistoryPanel.isCommentEmpty()){
				itsCustomCommentHistoryPanel.setVisibleWarningMessage(itsTableModel.getForceComment());
				itsCustomCommentHistoryPanel.setVisible(true);
				return;
			}else{
				// A non-empty shared comment is saved and the table data repopulated before the
				// statuses are sent.
				if(!itsCustomCommentHistoryPanel.isCommentEmpty()){	
					if (!itsCustomCommentHistoryPanel.saveSharedComment()) {
						JOptionPane.showMessageDialog(this, "Unable to save the comment.", DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
						return;
					}
					itsCustomCommentHistoryPanel.rePopulateStatusTableData();
				}				
				updateStudyStatuses(itsStudyInstanceId);
				if (itsUpdateFailed) {
					itsUpdateFailed = false;
					JOptionPane.showMessageDialog(this, "Unable to update the workflow status.", DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (itsHL7AttributePanel != null && !itsHL7AttributePanel.performHL7AttributeUpdate()){
					JOptionPane.showMessageDialog(this, "Unable to update the HL7 attributes.", DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
				}
				dispose();
			}
		}
		else {
			// Any source other than the Change button, including No Change, closes the dialog
			// without sending anything.
			dispose();
		}
		if(itsTableModel != null){
			itsTableModel.setForceComment(false);
		}
	}

	/**
	 * Take all the changed statues and update them in the web service as well as the bean maintained by the dialog.
	 * Send a notification to all listeners that represents the status change.
	 * @param theStudyInstanceId study instance UID string
	 */
	protected void updateStudyStatuses(String theStudyInstanceId){

		long aTime = System.currentTimeMillis();

		try {
			int aLockState=-1;
			Vector<UIStatusDimensionUpdateForm> workflowTableData=itsTableModel.getWorkflowTableData();

			// The outgoing dimension list is rebuilt from every table row, changed or not, so the
			// update always carries the full set of dimensions.
			itsStatusUpdateBean.getWebServiceBean().getDimensions().clear();
			for (Iterator<UIStatusDimensionUpdateForm> anIteratorTableDataDimUpdtForms = workflowTableData.iterator(); anIteratorTableDataDimUpdtForms
					.hasNext();) {
				UIStatusDimensionUpdateForm thisTableForm =anIteratorTableDataDimUpdtForms.next();

				// An unchanged row's current status ID is compared case-insensitively with each
				// option's display name. On the first match it is replaced by that option's status
				// ID; with no match it is sent as is.
				if(null == thisTableForm.getChangedStatus()){
					for(UIStatusUpdateOption status :thisTableForm.getStatuses())
					{
						if(status.getDisplayName().equalsIgnoreCase(thisTableForm.getCurrentStatusID()))
						{
							thisTableForm.setCurrentStatusID(status.getStatusID());
							break;
						}
					}
				}
				else	{					
					// aLockState stays -1 unless the lock row changed. It becomes 0 when the new
					// status ID is null, and 1 otherwise, with the current user name recorded as
					// the row's parameter.
					if(thisTableForm.getDimID() == 5){
						//Workflow Lock Checked
						if(thisTableForm.getChangedStatus().getStatusID() == null){
							aLockState=0;
						}else{
							aLockState=1;
							thisTableForm.setCurrentParameter(itsStudyLocator.getUsername());
						}
					}
					thisTableForm.setCurrentStatusID(thisTableForm.getChangedStatus().getStatusID());
					String aNote = thisTableForm.getNote();      // Save the notes.
					if(aNote != null && !aNote.trim().equals("")) {
						thisTableForm.setNote(aNote);
					}
				}
				itsStatusUpdateBean.getWebServiceBean().getDimensions().add(thisTableForm.getWebServiceBean());
			}
			WorkflowStatusServiceClient aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsStudyLocator.getServerURL());

			if(itsStudyInstanceId != null){
				aWkFlStClient.updateStatusDimensionsForStudy(itsStudyInstanceId,itsStatusUpdateBean.getWebServiceBean());
			} else {
				aWkFlStClient.updateStatusDimensionsForOrder(itsPatientID, itsPtIDIssuer, itsAccession, itsStatusUpdateBean.getWebServiceBean());
			}

			// Listeners receive the bean's study UID, not itsStudyInstanceId, along with the lock
			// state computed above.
			StudyManager.notifyWorklistStatusChangedListeners(itsStatusUpdateBean.getStudyInstanceUID(), aLockState,itsStatusUpdateBean);

		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());	
			itsUpdateFailed = true;
		}
		aTime = System.currentTimeMillis() - aTime;
	}

	/**
	 * Inner class to represent the WorkflowStatusTable
	 */
	class WorkflowStatusTable extends JDataTable{
		private static final long serialVersionUID = 1L;
		public WorkflowStatusTable(){
			super();
			this.setRowHeight(30);
			this.setShowGrid(false);
			this.setForeground(Color.BLACK);
			this.setFillsViewportHeight(true);
			this.setIntercellSpacing(new Dimension(0,5));
			// Swing client property that ends cell editing when focus leaves the table, so pending
			// edits are committed before a button press is handled.
			this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		}
		@Override
		public Component prepareRenderer(TableCellRenderer theRenderer,
				int theRow, int theColumn) {

			JComponent component = (JComponent) super.prepareRenderer(theRenderer,
					theRow, theColumn);

			this.setForeground(Color.BLACK);
			component.setOpaque(true);
			component.setBorder(new EmptyBorder(5,5,5,5));

			if(component.isLightweight())
			{
				component.setOpaque(true);
			}
			return component;
		}
		@Override
		public Component prepareEditor(TableCellEditor theEditor, int theRow, int theColumn)
		{
			Component component = super.prepareEditor(theEditor, theRow, theColumn);

			int selectedRow=this.getSelectedRow();

			// An editor in the selected row takes the selection colour, so the row stays
			// highlighted while it is edited.
			if (selectedRow!=-1 && theRow==selectedRow)
			{
				component.setBackground(this.getSelectionBackground());
			}
			return component;
		}
	}

	/**
	 * Custom renderer to render the Drop down box in the table cells.
	 */
	static class CustomRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -6052622817243280619L;
		WorkflowStatusTableDataModel itsTableModel;
		private JTable itsWorkflowStatusTable;
		JComboBox itsComboBox;

		public CustomRenderer(WorkflowStatusTableDataModel theTableModel,JTable theWorkflowStatusTable) {
			super();
			itsWorkflowStatusTable=theWorkflowStatusTable;
			itsTableModel = theTableModel;
			itsComboBox = new JComboBox();
			// ensure we update the table model when any handled view changes.
			ItemListener anItemListener = new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent theE) {
					itsWorkflowStatusTable.tableChanged(new TableModelEvent(itsTableModel));
				}
			};
			itsComboBox.addItemListener(anItemListener);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {		
			itsTableModel = (WorkflowStatusTableDataModel) table.getModel();
			// One combo is shared by every cell and refilled with the row's options on each call.
			// value is dereferenced, so it must not be null; "" falls back to the model's initial
			// selection.
			itsComboBox.setModel(new DefaultComboBoxModel(itsTableModel.getClearList(row)));


			if(itsTableModel != null && !value.equals("")){
				itsComboBox.setSelectedItem(value);
			}

			else {
				// Set initial selection of combo box.
				UIStatusUpdateOption anInitialStatusSelection = itsTableModel.initialSelectionForStatusComboBox(row);
				itsComboBox.setSelectedItem(anInitialStatusSelection);
			}
			return itsComboBox;
		}
	}


	/**
	 * Custom editor to edit drop down cells. Ensure that table model is updated when a handled view changes.
	 */
	static class CustomEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -8807575287289359541L;
		/**
		 * Must match the column whose editor wraps itsNotesEditor in initGUI (index 4).
		 */
		protected final int NOTES_FILED_COLUMN = 4;
		private JComboBox itsComboBox;
		private WorkflowStatusTableDataModel itsTableModel;
		private int itsRow;
		private JTable itsWorkflowStatusTable;
		private WorkflowStatusUpdationDialog itsWorkflowStatusUpdationDialog;
		public CustomEditor(WorkflowStatusTableDataModel theTableModel,JTable theWorkflowStatusTable,WorkflowStatusUpdationDialog theWorkflowStatusUpdationDialog) {
			this(new JComboBox(),theTableModel,theWorkflowStatusTable,theWorkflowStatusUpdationDialog);
		}
		public CustomEditor(JComboBox comboBox,WorkflowStatusTableDataModel theTableModel,JTable theWorkflowStatusTable,WorkflowStatusUpdationDialog theWorkflowStatusUpdationDialog) {
			super(comboBox);
			itsWorkflowStatusUpdationDialog=theWorkflowStatusUpdationDialog;
			itsComboBox = comboBox;
			itsTableModel = theTableModel;
			itsWorkflowStatusTable=theWorkflowStatusTable;
			itsComboBox.setFocusable(false);
			// ensure we update the table model when any handled view changes.
			ItemListener anItemListener = new ItemListener() {		
				@Override
				public void itemStateChanged(ItemEvent theE) {

					itsWorkflowStatusTable.tableChanged(new TableModelEvent(itsTableModel));
					// Choosing the clear entry empties the notes editor and makes it read-only.
					// Any other status reopens it and moves editing to the notes column of the
					// same row.
					if(theE.getItem().toString().equals("- CLEAR -")){
						itsWorkflowStatusUpdationDialog.itsNotesEditor.setEditable(false);
						itsWorkflowStatusUpdationDialog.itsNotesEditor.setText("");
					}
					else{
						itsWorkflowStatusUpdationDialog.itsNotesEditor.setEditable(true);
						boolean success=itsWorkflowStatusTable.editCellAt(itsWorkflowStatusTable.getEditingRow(), NOTES_FILED_COLUMN);
						// After any non-clear status selection, "ME" substitution is disabled for
						// this row. From then on the parameter renderer shows the raw "ME" entry.
						itsWorkflowStatusUpdationDialog.itsMEParameter.put(itsWorkflowStatusTable.getEditingRow(), false);

						if(success) {
							boolean toggle=false;
							boolean extend=false;
							itsWorkflowStatusTable.changeSelection(itsWorkflowStatusTable.getEditingRow(), NOTES_FILED_COLUMN, toggle, extend);
							if(itsWorkflowStatusTable.editCellAt(itsWorkflowStatusTable.getSelectedRow(), itsWorkflowStatusTable.getSelectedColumn()))
							{
								Component editor = itsWorkflowStatusTable.getEditorComponent();
								editor.requestFocusInWindow();
								itsWorkflowStatusUpdationDialog.itsNotesEditor.setText("");
							}
						}
						// itsRow comes from the last getTableCellEditorComponent call. If this
						// row's status is unchanged and "ME" is offered, "ME" becomes the row's
						// current parameter.
						boolean aStatusChangedAtRow=itsTableModel.isStatusChangedAtRow(itsRow);
						if(!aStatusChangedAtRow){
							List aStatusList=itsTableModel.getParameterListAtRow(itsRow);
							if(aStatusList.contains("ME")){
								itsTableModel.setCurrentParameter("ME",itsRow);
							}
						}
					}
				}
			};
			itsComboBox.addItemListener(anItemListener);
		}
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {	
			itsTableModel = (WorkflowStatusTableDataModel) table.getModel();

			if(itsTableModel != null){
				itsRow=row;
				itsComboBox.setModel(new DefaultComboBoxModel(itsTableModel.getClearList(row)));
				itsComboBox.setSelectedItem(value);
			}
			return itsComboBox;
		}            
	} 

	class ParameterComboRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -5844741115432150594L;
		WorkflowStatusTableDataModel itsTableModel;
		JComboBox itsComboBox;
		private JLabel itsLabel;

		public ParameterComboRenderer(WorkflowStatusTableDataModel theTableModel) {
			super();
			itsComboBox = new JComboBox();
			itsTableModel = theTableModel;
			// ensure we update the table model when any handled view changes.
			ItemListener anItemListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent theE) {
					itsWorkflowStatusTable.tableChanged(new TableModelEvent(WorkflowStatusUpdationDialog.this.itsTableModel));
				}
			};
			itsComboBox.addItemListener(anItemListener);
			itsLabel = new JLabel();
			itsLabel.setForeground(Color.black);
		}
		public ParameterComboRenderer(Object theValue,
				WorkflowStatusTableDataModel theTableModel) {
			super();
			itsTableModel = theTableModel ;
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Zebra striping: even row indices, including the first row, get the darker colour.
			if (row%2==0){
				setBackground(EVENROWCOLOR);
			}
			else{
				setBackground(ODDROWCOLOR);  
			}
			if(value instanceof List && ((List) value).size() >0 ) {
				WorkflowStatusTableDataModel aWfstTableModel= (WorkflowStatusTableDataModel)table.getModel();
				StringBuilder selectedParmValue=aWfstTableModel.getSelectedParmValue(row);
				if (itsLogger.isDebugEnabled()) {
					if (itsLogger.isDebugEnabled()) itsLogger.debug("WKFLOWST. PARAMETER - ROW: " +  row + " SELECTED PARAM VALUE: " + selectedParmValue);
					if (itsLogger.isDebugEnabled()) itsLogger.debug("WKFLOWST. PARAM. RNDR. got parms list... ");
					List<String> ls=(List)value;
					Iterator<String> i=ls.iterator();
					while (i.hasNext()) {
						String s=i.next();
						if (itsLogger.isDebugEnabled()) itsLogger.debug("    ... " + s);
					}
				}	
				Vector aStatusList=new Vector((List)value);
				aStatusList.add(0,"- CLEAR -");
				for (int index = 0; index < aStatusList.size(); index++) {
					String aParameter = (String) aStatusList.get(index);
					boolean isParameterLoaded = true;
					Boolean aBoolean = itsMEParameter.get(row);
					if(aBoolean != null && aBoolean == false){
						isParameterLoaded=false;
					}				
					// "ME" entries (any case) are swapped for the row's non-default parameter
					// unless this row's itsMEParameter flag is false. Example: value ["ME","bob"]
					// with non-default "alice" becomes ["- CLEAR -","alice","bob"] before
					// formatting.
					if (aParameter.equalsIgnoreCase("ME") && isParameterLoaded) {
						String aNonDefParameter = aWfstTableModel.getNonDefParameterAtRow(row);
						if (aNonDefParameter != null) {
							aStatusList.remove(index);
							aStatusList.insertElementAt(aNonDefParameter, index);
						}
					}	
				}
				Vector<String> aStatusVector = new Vector<String>();
				for (Object aObject : aStatusList) {
					if(aObject instanceof String){
						aStatusVector.add(UserDetailsManager.getInstance().getFormattedDisplayName((String) aObject));
					}
				}
				String aFormattedDisplayName = UserDetailsManager.getInstance().getFormattedDisplayName(selectedParmValue.toString());

				// If the formatted selected value is not among the options, it is appended, so
				// setSelectedItem below always finds a match in the combo model.
				if(!aStatusVector.contains(aFormattedDisplayName)){
					aStatusVector.add(aFormattedDisplayName);
				}
				itsComboBox.setModel(new DefaultComboBoxModel(aStatusVector));
				itsComboBox.setSelectedItem(aFormattedDisplayName);
				return itsComboBox;
			}
			
			// An empty or non-list value renders as a blank label instead of a combo.
			itsLabel.setText("");
			return itsLabel;
		}

	}

	class ParmeterComboEditor extends DefaultCellEditor { 
		private static final long serialVersionUID = -5824736612170916674L;
		private JComboBox itsComboBox;
		private JLabel itsLabel;
		Vector aStatusList;

		public ParmeterComboEditor() {
			this(new JComboBox());
		}
		public ParmeterComboEditor(JComboBox comboBox) {
			super(comboBox);
			itsComboBox = comboBox;
			itsLabel = new JLabel();
			itsComboBox.setFocusable(false);
			// ensure we update the table model when any handled view changes.
			ItemListener anItemListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent theE) {
					itsWorkflowStatusTable.tableChanged(new TableModelEvent(itsTableModel));
					// The combo's selected index is used directly as an index into aStatusList.
					// Index and item line up only while every entry of aStatusList is a String,
					// because the display vector skips any other type.
					itsTableModel.notifySelectedIndex((String)aStatusList.get(itsComboBox.getSelectedIndex()));
				}
			};
			itsComboBox.addItemListener(anItemListener);
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// Opening this editor turns off "ME" substitution for the row. The map is never
			// cleared, and refreshStatusandGUI keeps it too, so the flag outlives a refresh of the
			// same dialog.
			itsMEParameter.put(row, false);
			if (itsLogger.isDebugEnabled()) itsLogger.debug("WKFLOWST. PARAM. getTableCellEditorComponent");
			Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			if (isSelected) {
				itsLabel.setForeground(Color.black); 
				itsLabel.setBackground(table.getSelectionBackground());
			}
			else {
				itsLabel.setForeground(Color.BLACK);

			}
			if (row%2==0){
				tableCellEditorComponent.setBackground(EVENROWCOLOR);
			}
			else {
				tableCellEditorComponent.setBackground(ODDROWCOLOR);
			}
			if(value instanceof List && ((List) value).size() >0 ) {

				aStatusList=new Vector((List)value);
				aStatusList.add(0,"- CLEAR -");
				// CASE_INSENSITIVE_ORDER compares characters, and '-' ranks below digits and
				// letters. So "- CLEAR -" sorts first unless some parameter starts with a lower
				// character, such as a space.
				Collections.sort(aStatusList,String.CASE_INSENSITIVE_ORDER);
				Vector<String> aStatusVector = new Vector<String>();
				for (Object aObject : aStatusList) {
					if(aObject instanceof String){
						aStatusVector.add(UserDetailsManager.getInstance().getFormattedDisplayName((String) aObject));
					}
				}
				itsComboBox.setModel(new DefaultComboBoxModel(aStatusVector));
				itsComboBox.setSelectedItem(UserDetailsManager.getInstance().getFormattedDisplayName(itsTableModel.getSelectedParmValue(row).toString()));
				return itsComboBox;
			}
			else {	
				itsLabel.setText("");
				return itsLabel;
			}
		}
	}

	/**
	 * Inner class to represent a Resize Listener
	 */
	private class DialogResizeListener implements ResizeListener {


		@Override
		public void resizePanel(Dimension theDimension, boolean isExpanded) {
			int aHeight = theDimension.height;
			// Height grows or shrinks by the panel's height while the width is kept. Example: at
			// 594 high with a 150-high panel, expanding gives 744 and collapsing gives 444.
			WorkflowStatusUpdationDialog.this.setPreferredSize(new Dimension(WorkflowStatusUpdationDialog.this.getWidth(), isExpanded ? WorkflowStatusUpdationDialog.this.getHeight()+aHeight :WorkflowStatusUpdationDialog.this.getHeight()-aHeight) );
			WorkflowStatusUpdationDialog.this.pack();
		}
	}

	@Override
	/**
	 * In addition to superclass disposal, clean up the static cache.
	 */
	public void dispose()
	{
		// Removal by key is tried first. If nothing is stored under the key, the map is scanned
		// for this instance, and the break right after removal ends the iteration over the
		// modified map.
		String aKey = makeKey(itsStudyInstanceId, itsPatientID, itsPtIDIssuer, itsAccession);
		synchronized(itsStudyStatusDialogCache)
		{
			WorkflowStatusUpdationDialog aDialog = itsStudyStatusDialogCache.remove(aKey);
			if(aDialog == null) {
				Iterator<Map.Entry<String, WorkflowStatusUpdationDialog>> iterator = itsStudyStatusDialogCache.entrySet().iterator();
				while (iterator.hasNext())
				{
					Map.Entry<String, WorkflowStatusUpdationDialog> anEntry = iterator.next();
					if(anEntry.getValue() == this) {
						itsStudyStatusDialogCache.remove(anEntry.getKey());
						break;
					}
				}
			}
		}
		super.dispose();
	}

	/**
	 * Determine whether the active user has permission to view and update HL7 messages.
	 * @return true if user has privilege, false otherwise
	 */
	private boolean hasAccesstoUpdateHL7Attribute() {		
		return PreferenceManager.getInstance().hasPrivilege("vw.canupdateHL7attributes");
	}
	/**
	 * Select between the single and double height version of the status dialog.
	 * @return array of row heights for the status table panel layout
	 */
	private int[] getRowHeights(){
		return hasAccesstoUpdateHL7Attribute() ? doubleRowHeight :singleRowHeight;
	}

	/**
	 * 
	 * @param theMainPanel panel to add to the scroll pane
	 * @return scrollpane for workflow status panel
	 */
	private JScrollPane getMainPanelScrollPane(JPanel theMainPanel) {
		JScrollPane aScrollPane = new JScrollPane();
		aScrollPane.setLayout(new ScrollPaneLayout());
		aScrollPane.setPreferredSize(new Dimension(400, 320));
		// A null panel yields an empty scroll pane with the same preferred size.
		if(theMainPanel != null) {
			aScrollPane.setViewportView(theMainPanel);
		}
		return aScrollPane;
	}
}
