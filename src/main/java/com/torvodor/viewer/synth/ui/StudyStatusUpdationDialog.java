/*
 * Builds and runs a Swing dialog that lets the user set workflow statuses, status parameters and
 * notes for one exam of a study, and optionally apply them to other exams of the same patient.
 * showDialog constructs the dialog, shows it only when exams were passed, then returns the option
 * code that the button and key handlers stored in itsUserOption. The status table gets its own
 * renderers and editors for the status column (a combo box, or a single check box when only one
 * real option exists) and for the parameter column (check box, radio pair or combo box). These
 * inner classes share the outer table model and the row-keyed maps itsMEParameter and
 * itsStatusParameter. On Change, updateStudyStatus copies the table's choices into the caller's
 * UIWorkflowStatusUpdateBean dimensions. The dimensions shown come from the workflow status
 * service, filtered by site status preferences before the table model is built.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.documentviewer.CollapsiblePanel;
import com.torvodor.viewer.synth.documentviewer.ResizeListener;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.PatientInfoPanel;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.StudyCheckBoxPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.model.StudyStatusTableDataModel;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LaunchedExamContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * The dialog is its own listener for its buttons and keys, and the ResizeListener of the
 * collapsible comment panel, so every button press, key and panel resize comes back to this
 * instance.
 */
public class StudyStatusUpdationDialog extends SynthDialog implements ActionListener, KeyListener, ChangeListener, ResizeListener
{   
	private static final long serialVersionUID = 28348515768733208L;
	private JPanel itsPatientInfoPanel;
    private StudyStatusTable itsStatusTable;
    private Study itsStudy;
    private LaunchedExamContext itsExamContext;
    /**
     * When true, the reason field is validated on Change and No Change, and the table model uses
     * it to pick the initial status selection.
     */
    private boolean itsFromQCEditor = false;
    private DataPanel itsDatapanel;
    // Panel used to enter the reason for change.
    private JPanel itsReasonPanel;
    
    /**
     * Static, so one field is shared by every instance of this dialog. It is assigned only in
     * initGUI when the dialog comes from the QC editor, QC operations were performed and the
     * reason flag is set. validateInputs reads its text only when the last two conditions hold.
     */
    public static JTextField itsReason;
    /**
     * Site-filtered status dimensions loaded in the constructor. It is null when the service
     * returns nothing or no dimension matches the site preferences.
     */
    private List<UIStatusDimensionUpdateForm> itsRestrictStatusDimensions;
    private JButton itsCloseButton;
    
    /**
     * Starts at 0, which equals CANCEL. A dialog that is closed without a button, or never shown
     * because there are no exams, therefore reports CANCEL from showDialog.
     */
    private int itsUserOption;
    public static final int CANCEL = 0;
    public static final int STATUS_UPDATE = 1;
    public static final int NO_CHANGE = 2;
    /**
     * Returned when Change is pressed and at least one exam besides the current one was left in
     * the update list.
     */
    public static final int STATUS_UPDATE_MULTI_SUID = 3;
    
    // Exams of the patient; the first one is the exam being updated.
    private List<ExamKey> itsExamKeyList = null;
    private DataTableContainer itsDataTableContainer;
    /**
     * A single text field shared as the editor of the notes column (column 4). Its focus listener
     * writes the text back into the form of the row being edited, and the status editors lock,
     * unlock or clear it when the status changes.
     */
    private JTextField itsNotesEditor;
    private ExamKey itsCurrentExamKey;
    /**
     * Exam keys whose status should be updated. It is seeded with the current exam at index 0 and
     * handed to StudyCheckBoxPanel. On Change it is replaced by the panel's list, and
     * updateStudyStatus then removes the first entry.
     */
    private List<ExamKey> itsStatusUpdateExamKeyList = new ArrayList<ExamKey>(1);
    private StudyLocator itsStudyLocator;
    private StudyCheckBoxPanel itsStudyPanel;
    private JButton itsUpdateStudyButton;
    private JButton itsNoChangeButton;
    private static final Logger itsLogger = Logger.getLogger(StudyStatusUpdationDialog.class);
    private StudyStatusTableDataModel itsTableModel;
    private UIWorkflowStatusUpdateBean itsStatusUpdateBean;
    /**
     * Maps a table row to false once an editor opens or a status changes on that row. A null entry
     * means the row is untouched. In that case the parameter renderer and getMEParameter may show
     * the model's non-default parameter in place of the "ME" entry. A false entry switches that
     * substitution off.
     */
    private HashMap<Integer, Boolean> itsMEParameter = new HashMap<Integer, Boolean>();
    /**
     * Remembers the check box state of single-option status rows after the user toggles them. A
     * null entry means the state is derived from the model's column 1 value.
     */
    private HashMap<Integer, Boolean> itsStatusParameter = new HashMap<Integer, Boolean>();
    
    // Used for restricting the details to be shown for the exams.
    private boolean itsStudyDetailsFlag = false;
    
    // Shows a status with a single option as a check box instead of a combo box.
    private boolean useStatusAsCheckBox = true;
    
    // Used for displaying the reason field.
    private boolean itsReasonFlag = false;
    
    // Set when a new study is passed in for the exams.
    private boolean itsNewStudyFlag = false;
    private CustomCommentHistoryPanel itsCustomCommentHistoryPanel;
    private HL7AttributePanel itsHL7AttributePanel;
    private JLabel itsWarningLabel;
    /**
     * Row heights for the panel that holds the status table: two rows when the HL7 attribute panel
     * is added below the table, one otherwise.
     */
    private static final int[] doubleRowHeight = {24, 7};
	private static final int[] singleRowHeight = {24};
    
    /**
     * Opens the dialog and returns the option chosen by the user.
     *
     * @param theWorkflowBean        filled by the dialog
     * @param theOwner               to center this dialog
     * @param theTitle               of this dialog
     * @param theExamList            list of all exams for current study
     * @param theLaunchedExamContext corresponds to current study
     * @param theNewStudy            new study to be added or null
     * @param theReasonFlag          to enable/disable reason field based on QCEditor privileges
     * @param theStudyDetailsFlag    based on privileges to show study details
     * @param isFromQCEditor         to differentiate the status dialog between router study 
     *                               at right and expanded dialog through QC Editor icon
     *
     * @return the option chosen by the user
     *
     */

    public static int showDialog(UIWorkflowStatusUpdateBean theWorkflowBean,
                                 JFrame theOwner, String theTitle, List<ExamKey> theExamList,
                                 LaunchedExamContext theLaunchedExamContext, Study theNewStudy, 
                                 boolean theReasonFlag, boolean theStudyDetailsFlag, boolean isFromQCEditor)
    {
        // Kept outside the try so it is in scope for the whole method; it is set to null after
        // disposal.
        StudyStatusUpdationDialog studyWorkFlowListDialog = null;
        try
        {
            // The Synth look and feel must be active while the dialog and its components are
            // created. It is switched back to the system look and feel after setVisible returns.
            LookAndFeelManager.setSynthLookAndFeel();
            // This initial value is always overwritten by getUserOption before returning.
            int aReturnUserOption = NO_CHANGE;
            
            studyWorkFlowListDialog = new StudyStatusUpdationDialog(theWorkflowBean, theOwner, theTitle, theExamList, theLaunchedExamContext, theNewStudy, 
            												theReasonFlag, theStudyDetailsFlag, isFromQCEditor);

            // With a null or empty exam list the constructor builds no GUI, so the dialog is not
            // shown and the returned option stays at its default 0, CANCEL.
            if (hasExam(theExamList))
            {
            	studyWorkFlowListDialog.setVisible(true);
            }
            studyWorkFlowListDialog.setAlwaysOnTop(true);
            studyWorkFlowListDialog.toFront();
            LookAndFeelManager.resetSystemLookAndFeel();
            // The option is read after setVisible returns. It reflects whichever button or key
            // handler ran last, or CANCEL if none ran.
            aReturnUserOption = studyWorkFlowListDialog.getUserOption();
            // Releases the comment history listeners and the table model even when the dialog
            // already disposed itself from a button handler.
            studyWorkFlowListDialog.disposeDialog();
            studyWorkFlowListDialog = null;
            return aReturnUserOption;
        }
        catch(Throwable t)
        {
            // Any Throwable, including the Errors thrown by the constructor and initGUI, is logged
            // here and rethrown as a new Error that carries only the message and not the cause.
            itsLogger.fatal("Exception occured during Update Study Dialog", t);
            throw new Error("Exception occured during Update Study Dialog");
        }
    }


    /**
     *
     * @param theExamList
     */
    private static boolean hasExam(List<ExamKey> theExamList) {
        // Null and empty lists are both treated as having no exam to update.
        if (null==theExamList || theExamList.size() <= 0) {
            return false;
        }
        return true;
    }



    /**
     ** Creates the dialog for the first exam of the given list.
     **
     */
    private StudyStatusUpdationDialog(UIWorkflowStatusUpdateBean theStatusUpdateBean, JFrame theOwner, String theTitle, 
    										List<ExamKey> theExamList,
                                           LaunchedExamContext theExamContext, Study theNewStudy,
                                           boolean theReasonFlag, boolean theStudyDetailsFlag, boolean theFromQCEditor) 
    {   
        super(theOwner);
        itsExamKeyList = theExamList;
        itsExamContext = theExamContext;
        itsFromQCEditor = theFromQCEditor;
        // Both a non-empty exam list and an exam context are required. Without them the dialog is
        // created empty and only a warning is logged.
        if (hasExam(theExamList) && null!=theExamContext)
        {
        	// The first exam is the one being updated. Seeding the update list with it keeps it at
        	// index 0, which updateStudyStatus asserts and then removes.
        	itsCurrentExamKey = itsExamKeyList.get(0);
	        itsStatusUpdateExamKeyList.add(itsCurrentExamKey);
	        itsStudyLocator = theExamContext.getStudyLocator(itsCurrentExamKey);
	        // The status dimensions are fetched from the server before any GUI is built, because
	        // the table model built in initGUI needs them.
	        itsRestrictStatusDimensions = getRestrictStatusDimensions(itsStudyLocator);
	        // A null new study means the context's primary study is shown. A non-null one sets
	        // itsNewStudyFlag, which removes the Cancel button and changes the study information
	        // panel flags.
	        if (theNewStudy == null)
	        {
	        	itsStudy = theExamContext.getPrimaryStudy();
	        }
	        else
	        {
	        	itsStudy = theNewStudy;
	        	itsNewStudyFlag = true;
	        }
	        itsStatusUpdateBean = theStatusUpdateBean;
	        // The "showStatusAsCheckBox" preference defaults to true. When true, a status
	        // dimension with exactly one real option is shown as a check box instead of a combo
	        // box.
	        useStatusAsCheckBox = PreferenceManager.getInstance().getPreferenceAsBoolean("showStatusAsCheckBox", true);
	        itsReasonFlag = theReasonFlag;
	        itsStudyDetailsFlag = theStudyDetailsFlag;
	        // A missing study or bean stops construction with an Error, which showDialog logs and
	        // rethrows.
	        if (null==itsStudy || null==itsStatusUpdateBean)
	        {
	            itsLogger.warn("No Study found to update the Status");
	            throw new Error("No Study found to update the Status");
	        }
	        // initGUI must run before pack, and pack before setLocationRelativeTo, so the dialog
	        // is centred using its final packed size.
	        initGUI(theTitle);
	        pack();
	        setLocationRelativeTo(theOwner);
        }
        else
        {
        	itsLogger.warn("No Study found to update the Status");
        }
    }
    
    /**
     * 
     * This Methods creates the contents of dialog
     * @param theTitle
     */
    private void initGUI(String theTitle) 
    {
       
        try 
        {
            setTitle(theTitle);
            // Key listeners go on both the dialog and its content pane, so Enter and Escape reach
            // keyPressed from either one while it has focus.
            addKeyListener(this);
            setFocusable(true);
            getContentPane().addKeyListener(this);
            
            // The content pane is laid out in rows from top to bottom. Row 0 holds the patient
            // info, row 1 the data panel and row 2 the collapsible comment history. The optional
            // reason panel and separator come next, then the button row, and possibly a warning
            // label row. Only the first three rows get explicit weights and heights.
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};  
            thisLayout.rowHeights = new int[] {66, 449, 51};
            thisLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0, 0.0};
            thisLayout.columnWidths = new int[] {20, 142, 164, 131, 105};
            
            getContentPane().setLayout(thisLayout);
            
            itsPatientInfoPanel = new PatientInfoPanel(new PDPatient(itsStudy.getPatientID(),
                    itsStudy.getPatientName(),
                    itsStudy.getPatientBirthDate(),
                    itsStudy.getPatientSex(),
                    itsStudy.getPtIDIssuer(),
                    itsStudy.getStudyDate(),
                    itsStudy.getPatientAge()));          
            getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
            
            itsDatapanel = null;
            itsDatapanel = new DataPanel();
            GridBagLayout itsStudyPanelLayout = new GridBagLayout(); 
            // With more than one exam, the data panel gets extra rows for the "other exams" label,
            // the exam check box panel and a second separator position. The last row takes the
            // remaining space.
            if(itsExamKeyList.size() > 1)
            {
	            itsStudyPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.5};
	            itsStudyPanelLayout.rowHeights = new int[] {7, 7, 1, 50, 100, 10, 195};
            }
            else
            {
            	itsStudyPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.1};
	            itsStudyPanelLayout.rowHeights = new int[] {7, 7, 1, 195};
            }
            itsStudyPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0};
            itsStudyPanelLayout.columnWidths = new int[] {204, 137, 126, 20};
            itsDatapanel.setLayout(itsStudyPanelLayout);
            
            JLabel aPanelText = new JLabel();
            itsDatapanel.add(aPanelText , new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,0,10), 0, 0));
            aPanelText.setText("Update status for this Exam:");
            
            StudyInformationPanel aPrimaryStudyPanel = null;
            // The last two flags are opposites: an existing study passes true then false, a new
            // study passes false then true.
            aPrimaryStudyPanel = new StudyInformationPanel(itsStudy.getStudyDate(), itsStudy.getStudyTime(), itsStudy.getPatientID(), 
            		itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber(), itsStudy.getSeriesModalitiesString(), 
            		itsStudy.getStudyDescription(), itsStudy.getStudyInstanceUID(), itsStudyLocator.getServerURL(), 
            		itsStudyLocator, itsStudyDetailsFlag, !itsNewStudyFlag, itsNewStudyFlag);                                  
            itsDatapanel.add(aPrimaryStudyPanel , new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
            
            // The same separator is added again below the exam panel when there are several exams.
            // Swing's add removes a component from its current position first, so it then appears
            // only in the later row.
            JSeparator aSeparator = new JSeparator();
            aSeparator.setForeground(new Color(255,255,255));
            aSeparator.setDoubleBuffered(true);
            itsDatapanel.add(aSeparator , new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
            
            // Rows 0 to 2 of the data panel are used above. Each later component takes the next
            // row through row++.
            int row = 3;
            // The check box panel is always created, even for a single exam, because the Change
            // handler reads its updated list in every case.
            itsStudyPanel = new StudyCheckBoxPanel(itsExamContext, itsExamKeyList, itsStatusUpdateExamKeyList, 
            		ExamKey.getExamKeys(itsExamContext.getAssociatedExamsHolder().getSUIDListOfSyncStudies()), true);
            if(itsExamKeyList.size() > 1)
            {
            	JLabel aText = new JLabel();
	            itsDatapanel.add(aText , new GridBagConstraints(0, row++, 4, 1, 0.0, 0.0, 
	                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,0,10), 0, 0));
	            aText.setText("Check other locked exams for this patient to be updated:");
	        
	            itsDatapanel.add(itsStudyPanel , new GridBagConstraints(0, row++, 4, 1, 1.0, 1.0, GridBagConstraints.WEST, 
	                GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
	            
	            itsDatapanel.add(aSeparator , new GridBagConstraints(0, row++, 4, 1, 0.0, 0.0, 
	                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
            }
            
            itsDataTableContainer = new DataTableContainer(1);
            itsStatusTable = new StudyStatusTable();            
            itsDataTableContainer.setDataTable(itsStatusTable);
            // The model is created once and cached in itsTableModel. It must exist before the
            // comment history panel below is built, because that panel receives itsTableModel.
            StudyStatusTableDataModel aStudyStatusTableDataModel = getStudyStatusTableDataModel(itsCurrentExamKey.getStudyInstanceUID());
            itsStatusTable.setModel(aStudyStatusTableDataModel);
            JTableHeader header = itsStatusTable.getTableHeader();
            CustomRenderer cellRenderer = new CustomRenderer();
            // Column 2 holds the status and column 3 the status parameter. Each gets a matching
            // renderer and editor below, and column 4, the notes, gets the shared notes field as
            // its editor.
            itsStatusTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);
            itsStatusTable.getColumnModel().getColumn(3).setCellRenderer(new ParameterComboRenderer());
            // Centers the header's label
            ((DefaultTableCellRenderer)header.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
            
            itsStatusTable.getColumnModel().getColumn(2).setCellEditor(new CustomEditor(this, itsStatusTable));
            itsStatusTable.getColumnModel().getColumn(3).setCellEditor( new ParmeterComboEditor());

            JPanel aStatusTablePanel = new JPanel();
			GridBagLayout aContentPanelLayout = new GridBagLayout();
			// With the HL7 panel present, the table row gets no extra vertical weight, so free
			// space goes to the rows below it instead.
			double aRowWeight = hasAccesstoUpdateHL7Attribute() ? 0.0 : 0.1;
			aContentPanelLayout.rowWeights = new double[] {aRowWeight, 0.1, 0.1, 0.1};
			aContentPanelLayout.rowHeights = getRowHeights();
			aContentPanelLayout.columnWeights = new double[] {0.1};
			aContentPanelLayout.columnWidths = new int[] {7};
			aStatusTablePanel.setLayout(aContentPanelLayout);
        
			int aRowNum = 0;
			JPanel aWorkflowStatusPanel = new JPanel();
			aWorkflowStatusPanel.setLayout(new BorderLayout());
			// The table sits in a BorderLayout panel rather than directly in a scroll pane
			// viewport. A JTable only adds its header automatically inside a scroll pane, so the
			// header is added to the north edge by hand.
			aWorkflowStatusPanel.add(itsDataTableContainer.getDatatTable().getTableHeader(), BorderLayout.NORTH);
			aWorkflowStatusPanel.add(itsDataTableContainer.getDatatTable(), BorderLayout.CENTER);
			aStatusTablePanel.add(aWorkflowStatusPanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));

			// The HL7 attribute panel is added only for users with the "vw.canupdateHL7attributes"
			// privilege. Its warning label is later placed in the button row.
			if (hasAccesstoUpdateHL7Attribute())
			{
				itsHL7AttributePanel = new HL7AttributePanel(itsStudyLocator.getServerURL(), itsStudyLocator.getUsername(), itsStudy.getStudyInstanceUID(),
						itsStudy.getPatientName(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber());
				
				aStatusTablePanel.add(itsHL7AttributePanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
	                 GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
				this.itsWarningLabel = itsHL7AttributePanel.getWarningLabel();
			}
			
			// The table panel, plus the HL7 panel when present, is wrapped in a scroll pane with a
			// 400 by 320 preferred size, so a tall table scrolls instead of growing the dialog.
			JScrollPane aScrollPane = getMainPanelScrollPane(aStatusTablePanel);

			itsDatapanel.add(aScrollPane, new GridBagConstraints(0, row++, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
                    GridBagConstraints.BOTH, new Insets(0,11,10,11), 0, 0));

            
            itsNotesEditor = new JTextField();
            
            itsNotesEditor.addFocusListener(new FocusListener() {
                // Holds the editing row captured at focus gain. A separate field is needed because
                // the table may already have stopped editing by the time focus is lost.
                int selectedRow;
                                
                public void focusGained(FocusEvent e) 
                {
                    // getEditingRow returns -1 when no cell is being edited, which focusLost then
                    // skips.
                    selectedRow = itsStatusTable.getEditingRow();
                }

                public void focusLost(FocusEvent e) 
                {
                    // The note is written only when a row was being edited and the model has not
                    // yet been released by disposeDialog.
                    if(selectedRow != -1 && itsTableModel != null)
                    {
                        StudyStatusTableDataModel aModel = itsTableModel;
                        UIStatusDimensionUpdateForm updateForm = aModel.getWorkflowTableData().
                            get(selectedRow);
                        updateForm.setNote(itsNotesEditor.getText());
                    }
                }
            });
            
            itsStatusTable.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(itsNotesEditor));
            
            int i = 1;
            getContentPane().add(itsDatapanel, new GridBagConstraints(0, i, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 
                    GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
            // The comment history panel shares the table model, so it can repopulate status data
            // after a comment is saved. This dialog is passed as its owner.
            itsCustomCommentHistoryPanel = new CustomCommentHistoryPanel(itsStudyLocator.getServerURL(), itsStudy.getPatientID(),
            		itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber(), itsCurrentExamKey.getStudyInstanceUID(), "WS", itsTableModel, true, this);
            
            // The collapsible wrapper reports expand and collapse to resizePanel through this
            // dialog, which grows or shrinks the dialog by the panel's height.
            getContentPane().add(new CollapsiblePanel(itsCustomCommentHistoryPanel, BorderLayout.CENTER, this, true), new GridBagConstraints(0, ++i, 6, 1, 0.0, 0.0, 
                    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10), 0, 0));
            
            // The reason panel is shown only when all three hold: the dialog comes from the QC
            // editor, QC operations were performed and the reason flag is set.
            if(itsFromQCEditor && QCParams.getInstance().isQCOperationsPerformed() && itsReasonFlag)
            {    
                itsReasonPanel = new JPanel();
                GridBagLayout itsReasonPanelLayout = new GridBagLayout();
                itsReasonPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.1};
                itsReasonPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.1, 0.1, 0.1};
                itsReasonPanelLayout.columnWidths = new int[] {77, 7, 7, 7, 7};
                itsReasonPanel.setLayout(itsReasonPanelLayout);
                getContentPane().add(itsReasonPanel, new GridBagConstraints(0, ++i , 7, 1, 0.0, 0.0, 
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));

                JLabel ItsReasonLabel = new JLabel();                   
                itsReasonPanel.add(ItsReasonLabel , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3,10,3,10), 0, 0));
                ItsReasonLabel.setText("Reason:");

                // The reason field is assigned to the static field, so validateInputs and the
                // button handlers can reach it.
                itsReason = new RoundedTextField();
                itsReason.setName("roundedtextField_QCReason");
                itsReasonPanel.add(itsReason, new GridBagConstraints(1, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                        GridBagConstraints.HORIZONTAL, new Insets(3,10,3,10), 0, 0));
                itsReason.setBackground(new Color(183,183,183));
                itsReason.setForeground(Color.black);
                JSeparator itsSeparator2 = new JSeparator();                  
                // Calling add on the dialog places the separator in the content pane, as JDialog
                // forwards add by default.
                add(itsSeparator2 , new GridBagConstraints(0, ++i, 7, 1, 0.0, 0.0, 
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
            }
            // Picks one of three button rows. The QC case uses labels mentioning leaving QC. An
            // existing study gets Cancel, No Change and Change. A new study gets only No Change
            // and Change, so itsCloseButton stays null.
            if(!itsNewStudyFlag && itsFromQCEditor && QCParams.getInstance().isQCOperationsPerformed() && 
                    itsReasonFlag)
            {                      
               itsCloseButton = null;
               itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");
               itsCloseButton.addActionListener(this);
               itsCloseButton.setMnemonic(KeyEvent.VK_ESCAPE);  
               
               getContentPane().add(itsCloseButton, new GridBagConstraints(4, ++i, 1, 1, 0.0, 0.0, 
                   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,5), 100, 0));
               getContentPane().add(getNoChangeButton(true), new GridBagConstraints(3, i, 1, 1, 0.0, 0.0, 
                   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,5), 5, 0));
               getContentPane().add(getUpdateStudyButton(true), new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, 
                   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,5), 5, 0));

               if(this.itsWarningLabel != null)
				{
					// In the QC layout the warning label takes its own row below the buttons,
					// spanning four columns.
					getContentPane().add(itsWarningLabel, new GridBagConstraints(1, ++i, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5,0,5,5), 5, 0));
				}
            }
            else if(!itsNewStudyFlag)
            {
               // Same three buttons as the QC case with plain labels. Negative right insets pull
               // the No Change and Change buttons toward the Cancel button.
               itsCloseButton = null;
               itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");
			   itsCloseButton.addActionListener(this);
			   itsCloseButton.setMnemonic(KeyEvent.VK_ESCAPE);  
           
			   getContentPane().add(itsCloseButton, new GridBagConstraints(4, ++i, 1, 1, 0.0, 0.0, 
					   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,10), 0, 0));
			   getContentPane().add(getNoChangeButton(false), new GridBagConstraints(3, i, 1, 1, 0.0, 0.0, 
					   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,-20), 0, 0));
			   getContentPane().add(getUpdateStudyButton(false), new GridBagConstraints(2, i, 1, 1, 0.0, 0.0, 
					   GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,-55), 0, 0));
			   if(this.itsWarningLabel != null)
			   {
					getContentPane().add(itsWarningLabel, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, 
							GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,-55), 0, 0));
			   }
            }
            else
            {
                
                // No Cancel button is created for a new study, so the Escape key is the only way
                // to report CANCEL here.
                getContentPane().add(getNoChangeButton(false), new GridBagConstraints(4, ++i, 1, 1, 0.0, 0.0, 
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,10), 0, 0));
                getContentPane().add(getUpdateStudyButton(false), new GridBagConstraints(3, i, 1, 1, 0.0, 0.0, 
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,0), 0, 0)); 
                if(this.itsWarningLabel != null)
				{
					getContentPane().add(itsWarningLabel, new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, 
							GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,0), 0, 0));
				}
            }
            // pack is called after initGUI, so the size set here is replaced by the preferred
            // size. That packed size is never allowed below the 637 by 850 minimum.
            setSize(637, 460);
            setMinimumSize(new Dimension(637,850));
        } 
        catch (Exception theException) 
        {
            // Any exception while building the GUI is logged and turned into an Error, which
            // showDialog catches and rethrows.
            itsLogger.error("Exception in initGUI()", theException);
            throw new Error("Unknown Error Creating Update Study Status Dialog");
        }
    }

    
    /**
     * 
     * @param theStudyInstanceUID
     * @return
     */
    private StudyStatusTableDataModel getStudyStatusTableDataModel(String theStudyInstanceUID) 
    {
        // The cached model is returned whenever one exists, so the UID argument only matters on
        // the first call.
        StudyStatusTableDataModel aModel = itsTableModel;

        if(aModel == null)
        {
            aModel = new  StudyStatusTableDataModel(
                itsRestrictStatusDimensions, theStudyInstanceUID, itsStatusUpdateBean, itsStudyLocator);
            itsTableModel = aModel;
        }

        return aModel;
    }

    
    /**
     * 
     * @return Returns the user selected option
     */
    public int getUserOption() 
    {
        return itsUserOption;
    }
    
    /**
     * Handles the three buttons; keyPressed also calls it for Enter. Change and No Change can
     * return early and leave the dialog open when a required comment or reason is missing.
     */
    public void actionPerformed(ActionEvent theAction) 
    {
        Object source = theAction.getSource();
        
        // When itsCloseButton is null (new study), this comparison is simply false.
        if(source.equals(itsCloseButton))
        {
            itsUserOption = CANCEL;
            disposeDialog();
        }
        else if(source.equals(itsUpdateStudyButton))
        {
        	// When the model demands a comment and none was typed, a warning is shown in the
        	// comment panel and the dialog stays open. The force-comment flag is not reset on this
        	// path.
        	if(itsTableModel != null && itsTableModel.getForceComment() && itsCustomCommentHistoryPanel.isCommentEmpty())
    		{
    			itsCustomCommentHistoryPanel.setVisibleWarningMessage(itsTableModel.getForceComment());
				itsCustomCommentHistoryPanel.setVisible(true);
				return;
    		}
            try
            {
                // The reason is checked only for the QC editor dialog. A missing reason marks the
                // field with a red border and focuses it.
                if(itsFromQCEditor && !validateInputs())
                {
                    itsReason.setBorder(new LineBorder(Color.red));
                    itsReason.requestFocusInWindow();
                    return;
                }
                
                // A typed comment is saved before any status is copied. If saving fails, an error
                // box appears and the dialog stays open with nothing updated.
                if(!itsCustomCommentHistoryPanel.isCommentEmpty())
                {
                	if(!itsCustomCommentHistoryPanel.saveSharedComment())
                	{
                		LookAndFeelManager.setSynthLookAndFeel();
                		JOptionPane.showMessageDialog(this, "Unable to save the comment.", "Study Details", JOptionPane.ERROR_MESSAGE);
                		return;
                	}
            		// Refreshes the status table data through the comment panel after a successful
            		// save, before updateStudyStatus reads that data.
            		itsCustomCommentHistoryPanel.rePopulateStatusTableData();
                }
                
            	// The panel's list is expected to start with the current exam, which
            	// updateStudyStatus asserts and removes.
            	itsStatusUpdateExamKeyList = itsStudyPanel.getUpdatedList();
                updateStudyStatus(itsStatusUpdateExamKeyList);
                // A failed HL7 update only shows an error box. The dialog still closes and reports
                // a status update.
                if (itsHL7AttributePanel != null && !itsHL7AttributePanel.performHL7AttributeUpdate())
                {
                	LookAndFeelManager.setSynthLookAndFeel();
                	JOptionPane.showMessageDialog(this, "Unable to update the HL7 attributes.", "Study Details", JOptionPane.ERROR_MESSAGE);
                }
            }
            catch(Exception theException)
            {
                // Exceptions from the update steps are only logged. The code below still sets an
                // update option and closes the dialog.
                itsLogger.error(theException.toString(), theException);
            }
            // updateStudyStatus removed the current exam from this list. Example: the current exam
            // plus two checked exams gives three keys, two remain after removal, so
            // STATUS_UPDATE_MULTI_SUID is returned. With only the current exam, the list is empty
            // and STATUS_UPDATE is returned.
            if(!itsStatusUpdateExamKeyList.isEmpty())
            {
            	itsUserOption = STATUS_UPDATE_MULTI_SUID;
            }
            else
            {
            	itsUserOption = STATUS_UPDATE;
            }
            disposeDialog();
        }
        else if(source.equals(itsNoChangeButton))
        {
            if(itsFromQCEditor && !validateInputs())
            {
                itsReason.setBorder(new LineBorder(Color.red));
                itsReason.requestFocusInWindow();
                return;
            }
            itsUserOption = NO_CHANGE;
            disposeDialog();
        }
        
        // Reached only when no branch returned early. It clears the model's force-comment flag
        // after the action.
        if(itsTableModel != null)
        {
        	itsTableModel.setForceComment(false);
        }
    }

    
    /**
     * Removes the comment history listeners and releases the table model before disposing the dialog.
     */
    private void disposeDialog() 
    {
        // Comment history listeners are removed before disposal. Nulling the model also makes the
        // notes focus listener skip later writes.
        if(itsCustomCommentHistoryPanel != null)
        {
        	itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().removeListeners();
        }
        itsTableModel = null;
        dispose();
    }
    
    /**
     * 
     * @param theListOfStudyIds
     */
    private void updateStudyStatus(List<ExamKey> theListOfStudyIds)
    {
        // The first key must be the current exam. Removing it leaves only the other exams, which
        // are added to each updated dimension's related studies. The removal changes the caller's
        // list, and actionPerformed relies on that change.
        ExamKey aPrimaryStudyInstanceUID = theListOfStudyIds.get(0);
        assert(aPrimaryStudyInstanceUID.equals(itsCurrentExamKey));
        //Remove the primarly studly inforation in get the list of secondary studies
        theListOfStudyIds.remove(0);        
        
        //Updating the information
        StudyLocator aStudyLocator = itsExamContext.getPrimaryStudyLocator();
        // These are the bean's own dimension forms. They are the objects actually changed and are
        // matched to table rows by dimension ID, not by position.
        List<UIStatusDimensionUpdateForm> studySavedStatusDimensions = itsStatusUpdateBean.getDimensions();
        StudyStatusTableDataModel aModel = itsTableModel;
        Vector<UIStatusDimensionUpdateForm> workflowTableData;
        if(aModel != null)
        {
            workflowTableData = aModel.getWorkflowTableData();
            List<UIStatusDimensionUpdateForm> editableDimension = aModel.getEditableDimension();
           
            try
            {
                // The index of each editable dimension is also used as the table row for
                // getValueAt. This assumes the editable list is in the same order as the table
                // rows.
                for(int index = 0 ; index < editableDimension.size() ; index++)
                {
                    UIStatusDimensionUpdateForm restrictStatusDim = editableDimension.get(index);
                    UIStatusDimensionUpdateForm tableData = null;
                    for(UIStatusDimensionUpdateForm uiStatusDimensionUpdateForm : workflowTableData)
                    {
                    	if(restrictStatusDim.getDimID() == uiStatusDimensionUpdateForm.getDimID())
                    	{
                    		tableData = uiStatusDimensionUpdateForm;
                    		break;
                    	}
                    }
                    
                    // If any editable dimension has no matching table row, the method returns and
                    // skips every remaining dimension.
                    if(tableData == null)
                        return;
                        
                    String currentStatusID = "";
                    String currentStatusName = "";
                    String currentParameter = "";
                    // The row's current parameter is kept only when the row offers a non-empty
                    // parameter list in column 3; otherwise the parameter is cleared to "".
                    List<?> aParameter = (List<?>)aModel.getValueAt(index, 3);
                    if(aParameter != null && aParameter.size()!= 0)
                    {    
                        currentParameter = tableData.getCurrentParameter();
                    }
                    else
                    {
                        currentParameter = "";
                    }
                    // When column 2 does not hold a status option, the chosen ID and name both
                    // stay "".
                    Object valueAt = aModel.getValueAt(index, 2);
                    if(valueAt instanceof UIStatusUpdateOption)
                    {
                        currentStatusName = ((UIStatusUpdateOption)valueAt).getDisplayName();
                        currentStatusID = ((UIStatusUpdateOption)valueAt).getStatusID();
                    }
                    
                    // Every saved dimension with the same dimension ID is updated. The branch that
                    // copies a chosen status stops the search with break after the first match.
                    for(int j = 0 ; j < studySavedStatusDimensions.size() ; j++)
                    { 
                       UIStatusDimensionUpdateForm studyDimension = 
                           studySavedStatusDimensions.get(j);
                        
                        if(studyDimension.getDimID() == tableData.getDimID())
                        {
                            // The row's form note is applied after the editor text, so the form
                            // note is the value that remains.
                            if(itsStatusTable.getSelectedRow() == index)
                            {
                                studyDimension.setNote(itsNotesEditor.getText());
                            }
                            studyDimension.setNote(tableData.getNote());
                            
                            // The ID is null only when the chosen option returned a null status
                            // ID. That case goes to the else branch, which resets diagnostic
                            // dimensions to their initial status and clears the rest.
                            if(null!=currentStatusID)
                            {
	                            // An empty chosen ID means no status was picked. If the saved
	                            // dimension has a current status, it is reset to its initial
	                            // status. Related studies and the login name are not set on this
	                            // path.
	                            if((currentStatusID.equals("")) && (null != studyDimension.getCurrentStatusID())
	                                && !(studyDimension.getCurrentStatusID().equals("")))
	                            {
	                                studyDimension.setCurrentStatusID(studyDimension.getInitialStatusID());
	                                studyDimension.setCurrentParameter(currentParameter);
	                                studyDimension.setNote(tableData.getNote());
	                            }
	                            else
	                            {
	                                // An option with an ID but a blank display name also falls
	                                // back to the dimension's initial status.
	                                if(currentStatusName.equalsIgnoreCase(""))
	                                {
	                                    studyDimension.setCurrentStatusID(studyDimension.getInitialStatusID());
	                                }
	                                else
	                                {
	                                    studyDimension.setCurrentStatusID(currentStatusID);
	                                }
	                                
	                                if(itsStatusTable.getSelectedRow() == index)
	                                {
	                                    studyDimension.setNote(itsNotesEditor.getText());
	                                }
	                                studyDimension.setNote(tableData.getNote());
	                                // Records the primary study locator's user name as the one
	                                // making the change, then adds the other exams' study UIDs to
	                                // the dimension's related studies.
	                                studyDimension.setUserLoginName(aStudyLocator.getUsername());
	                                studyDimension.setCurrentParameter(currentParameter);
	                                studyDimension.getRelatedStudies().addAll(ExamKey.getStudyInstanceUIDs(theListOfStudyIds));
	                                break;
	                            }
                            } 
                            else
                            {
                                // Diagnostic dimensions keep their initial status, while every
                                // other dimension's current status is cleared to "".
                                if(isDiagnosticDimension(index, aModel) ) 
                                {
                                    studyDimension.setCurrentStatusID(studyDimension.getInitialStatusID());
                                }
                                else
                                {
                                    studyDimension.setCurrentStatusID("");
                                }
                                
                                studyDimension.getRelatedStudies().addAll(ExamKey.getStudyInstanceUIDs(theListOfStudyIds));
                            }
                        }
                    }
                } 
            }
            catch(Exception theException)
            {
                // A failure is only logged. Dimensions updated before the failure keep their new
                // values.
                itsLogger.error(theException.getMessage(), theException);
            }
        }
    }
    
    /**
     * 
     * @return
     */
    private boolean validateInputs()
    {
        // The reason is required only when QC operations were performed and the reason flag is
        // set. The text is trimmed, so a reason made only of spaces fails.
        if(QCParams.getInstance().isQCOperationsPerformed() && itsReasonFlag && itsReason.getText().trim().isEmpty())
        {
             LookAndFeelManager.setSynthLookAndFeel();
             JOptionPane.showMessageDialog(this, "Reason for Change must be filled in.", "Study Details",  JOptionPane.WARNING_MESSAGE);
             return false;
        }
        return true;
    }
    
    // ****************************************************
    // 
    // Inner classes
    // 
    // ****************************************************
  
    
    class StudyStatusTable extends JDataTable 
    {
		private static final long serialVersionUID = 1L;

        /**
         * Rows are 30 pixels high with 5 pixels of vertical spacing and no grid lines.
         * setFillsViewportHeight lets the table fill its container.
         */
        public StudyStatusTable() 
        {
            super();
            setRowHeight(30);
            setShowGrid(false);
            setForeground(Color.BLACK);
            setFillsViewportHeight(true);
            setIntercellSpacing(new Dimension(0, 5));           
        }
        
        /**
         * 
         * @param theRenderer
         * @param theRow
         * @param theColumn
         * @return
         */
        public Component prepareRenderer(TableCellRenderer theRenderer,int theRow, int theColumn)  
        {
            // Each rendered cell is made opaque with a 5 pixel empty border, and takes the table's
            // foreground before the row colour is applied.
            Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
            setForeground(Color.BLACK);
            ((javax.swing.JComponent)component).setOpaque(true);
            ((javax.swing.JComponent)component).setBorder(new EmptyBorder(5, 5, 5, 5));
            ((javax.swing.JComponent)component).setBackground(this.getBackground());
            ((javax.swing.JComponent)component).setForeground(this.getForeground());
            
            if (component.isLightweight())
            {
            	((javax.swing.JComponent)component).setOpaque(true);
            }
            
            // Rows alternate grey backgrounds: row 0 gets 211,211,211, row 1 gets 231,231,231, and
            // so on.
            if(theRow % 2 == 0)
            {
                component.setBackground(new Color(211,211,211));
            }
            else
            {
                component.setBackground(new Color(231,231,231));
            }
            return component;
        }
    }

    /**
     * Editor for the status column (column 2). It returns a check box when the row has exactly one
     * real status option and the check box preference is on, and a combo box otherwise.
     */
    class CustomEditor extends DefaultCellEditor 
    {
		private static final long serialVersionUID = 1L;
		private JComboBox<UIStatusUpdateOption> itsComboBox;
        private StudyStatusUpdationDialog itsDialog;
        private StudyStatusTable itsTable;
        /**
         * Row of the cell being edited, set in getTableCellEditorComponent. The listeners use it
         * to write back to the right row.
         */
        private int itsRow;
        protected final int NOTES_FILED_COLUMN = 4;
        private JCheckBox itsCheckBox;
        
        /**
         * 
         * @param theDialog
         * @param theTable
         */
        public CustomEditor(StudyStatusUpdationDialog theDialog, StudyStatusTable theTable) 
        {
           // Creates the editor with its own empty combo box. The combo box model is filled per
           // row when editing starts.
           this(new JComboBox<UIStatusUpdateOption>(), theDialog, theTable);
        }
        
        /**
         * 
         * @param comboBox
         * @param theDialog
         * @param theTable
         */
        public CustomEditor(JComboBox<UIStatusUpdateOption> comboBox, StudyStatusUpdationDialog theDialog, StudyStatusTable theTable) 
        {
            super(comboBox);
            itsComboBox = comboBox;
            itsDialog = theDialog;
            itsTable = theTable;
            itsComboBox.setFocusable(false);
            // Swing sends a JComboBox item listener one event for the item being deselected and
            // one for the item being selected. getItem returns the item of that event, so the "-
            // CLEAR -" test checks whichever item the event carries.
            itsComboBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent theE) 
                {
                    UIStatusUpdateOption aSelectedItem = (UIStatusUpdateOption)itsComboBox.getSelectedItem();
                    // A model-wide TableModelEvent makes the table refresh every row, so the
                    // renderers redraw the new status and its parameters.
                    itsStatusTable.tableChanged(new TableModelEvent(itsTableModel));
                    itsDialog.itsMEParameter.put(itsTable.getEditingRow(), false);
                    // Choosing "- CLEAR -" on a non-diagnostic row locks the notes editor and
                    // clears its text. Diagnostic rows keep their notes.
                    if(theE.getItem().toString().equals("- CLEAR -"))
                    {
                        if(itsTable.getEditingRow() != -1 && itsTableModel != null) 
                        {
                            if(!isDiagnosticDimension(itsTable.getEditingRow(), itsTableModel))
                            {
	                            itsDialog.itsNotesEditor.setEditable(false);
	                            itsDialog.itsNotesEditor.setText("");
                            }
                        }
                    }
                    else
                    {
                        itsDialog.itsNotesEditor.setEditable(true);
                    	// Any other choice unlocks the notes editor and moves editing to the notes
                    	// column of the same row. setStatus then receives whether that edit
                    	// started.
                    	boolean success = itsStatusTable.editCellAt(itsStatusTable.getEditingRow(), 4);
                    	itsDialog.itsMEParameter.put(itsStatusTable.getEditingRow(), false);
                        setStatus(aSelectedItem, success);
                    }
                }

				// When the notes cell edit started, it selects that cell, edits it again and
				// focuses the editor, clearing the note for non-diagnostic rows. It then sets the
				// "ME" parameter on the row if the row's status is not yet marked as changed and
				// the chosen option offers "ME".
				private void setStatus(UIStatusUpdateOption aSelectedItem, boolean success)
				{
					if (success)
					{
						boolean toggle = false;
						boolean extend = false;
					    itsStatusTable.changeSelection(itsStatusTable.getEditingRow(), 4, toggle, extend);
					    if (itsStatusTable.editCellAt(itsStatusTable.getSelectedRow(), itsStatusTable.getSelectedColumn()) == true)
					    {
						    itsStatusTable.getEditorComponent().requestFocusInWindow();
	
						    TableModel aModel = itsStatusTable.getModel();
						    if (aModel instanceof StudyStatusTableDataModel)
						    {
							   if (itsStatusTable.getEditingRow() != -1)
								{
							     if(!isDiagnosticDimension(itsStatusTable.getEditingRow(), (StudyStatusTableDataModel)aModel)) 
								  {
									itsDialog.itsNotesEditor.setText("");
								  }
	                        	}
						    }
						}
					}
					// isStatusChangedAtRow uses itsRow, the row where editing started, not the
					// current editing row.
					boolean aStatusChangedAtRow = itsTableModel.isStatusChangedAtRow(itsRow);
					if(!aStatusChangedAtRow)
	                {
	                    List<?> aParameterValues = aSelectedItem.getParameterValues();
	                    if(aParameterValues != null && aParameterValues.contains("ME"))
	                    {
	                        itsTableModel.setCurrentParameter("ME", itsRow);
	                    }
					}
				}
            });

            // The check box stands in for the combo box when a row has only one real status. Its
            // label is the option's display name, which updateUIStatus uses to find the option
            // again.
            itsCheckBox = new JCheckBox();
            itsCheckBox.setHorizontalAlignment(SwingConstants.LEADING);
            itsCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
            itsCheckBox.setForeground(Color.BLACK);
            itsCheckBox.setFocusable(false);

            // Three cases. An enabled, checked box selects the single status. An enabled,
            // unchecked box writes the model's clear option and locks the notes editor, clearing
            // its text for non-diagnostic rows. A disabled box, used for a diagnostic row already
            // at its status, re-selects the status.
            ChangeListener aStatusCheckBoxListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent theEvent) 
                {
                    itsDialog.itsMEParameter.put(itsTable.getEditingRow(), false);
                    UIStatusUpdateOption aSelectedItem = null;
                    if(theEvent.getSource() == itsCheckBox)
                    {
                        if(itsCheckBox.isEnabled())
                        {
                            if(itsCheckBox.isSelected())
                            {
                                updateUIStatus(aSelectedItem);
                            }
                            else
                            {
                                // Storing false makes the renderer and editor show the box
                                // unchecked from now on, instead of deriving the state from the
                                // model.
                                itsStatusParameter.put(itsRow, false);
                                itsCheckBox.setSelected(false);
                                itsTableModel.setValueAt(itsTableModel.getClearStatusOption(), itsRow, 2);
                                itsDialog.itsNotesEditor.setEditable(false);
                                if(itsStatusTable.getSelectedRow() != -1 && itsTableModel != null) 
                                {
                                    if(!isDiagnosticDimension(itsStatusTable.getSelectedRow(), itsTableModel))
                                    {
                                        itsDialog.itsNotesEditor.setText("");
                                    }
                                }
                            }
                        }
                        else
                        {
                            updateUIStatus(aSelectedItem);
                        }
                    }
                }
            };
            itsCheckBox.addChangeListener(aStatusCheckBoxListener);
        }
        
        /**
         * 
         *  @param aSelectedItem
         */
        private void updateUIStatus(UIStatusUpdateOption aSelectedItem) 
        {
            // Looks up the option whose display name matches the check box text, ignoring case. If
            // none matches, aSelectedItem stays as passed in, which the listener gives as null.
            Vector<UIStatusUpdateOption> aStatusOptionsForComboBox =
                ((StudyStatusTableDataModel)itsStatusTable.getModel()).getStatusOptionsForComboBox(itsRow);
            Iterator<UIStatusUpdateOption> aIterator = aStatusOptionsForComboBox.iterator();
            while(aIterator.hasNext()) 
            {
                UIStatusUpdateOption aStatusUpdateOption = aIterator.next();
                if(aStatusUpdateOption.getDisplayName().equalsIgnoreCase(itsCheckBox.getText()))
                {
                    aSelectedItem = aStatusUpdateOption;
                    break;
                }
            }
            // The row's check state is recorded as true so later renders keep the box checked, and
            // the option is written into column 2.
            itsStatusParameter.put(itsRow, true);
            itsCheckBox.setSelected(true);
            itsTableModel.setValueAt(aSelectedItem, itsRow, 2);
            itsDialog.itsNotesEditor.setEditable(true);
           
            // Same sequence as the combo box path: unlock the notes editor, move editing to the
            // notes column, focus it and clear its text.
            boolean success = itsStatusTable.editCellAt(itsStatusTable.getEditingRow(), NOTES_FILED_COLUMN);
            itsDialog.itsMEParameter.put(itsStatusTable.getEditingRow(), false);
            if (success)
            {
	            itsStatusTable.changeSelection(itsStatusTable.getEditingRow(), NOTES_FILED_COLUMN, false, false);
	            if (itsStatusTable.editCellAt(itsStatusTable.getSelectedRow(), itsStatusTable.getSelectedColumn()) == true)
				{
					itsStatusTable.getEditorComponent().requestFocusInWindow();
					itsDialog.itsNotesEditor.setText("");
				}
            }
            // When the row's status is not yet marked as changed and the option offers "ME" among
            // its parameter values, "ME" becomes the row's current parameter.
            boolean aStatusChangedAtRow = itsTableModel.isStatusChangedAtRow(itsRow);
            if(!aStatusChangedAtRow)
            {
                List<?> aParameterValues = aSelectedItem.getParameterValues();
                if(aParameterValues != null && aParameterValues.contains("ME"))
                {
                    itsTableModel.setCurrentParameter("ME", itsRow);
                }
            }
        }
        
        /**
         * 
         * @param table
         * @param value
         * @param isSelected
         * @param row
         * @param column
         * @return
         */
        public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected, int row, int column) 
        {
        	// Opening the status editor marks the row false in itsMEParameter, which stops the
        	// "ME" substitution in the parameter renderer for this row.
        	itsMEParameter.put(row, false);
            TableModel tableModel = table.getModel();
            // For a table whose model is not a StudyStatusTableDataModel, the combo box is
            // returned unchanged.
            if(tableModel instanceof StudyStatusTableDataModel) 
            {
                itsRow = row;
                StudyStatusTableDataModel model =  (StudyStatusTableDataModel)tableModel;
                boolean isDiagnosticDimension = isDiagnosticDimension(itsRow, (StudyStatusTableDataModel)itsStatusTable.getModel());
                
                    
                Vector<UIStatusUpdateOption> aStatusOptionsForComboBox = model.getStatusOptionsForComboBox(row);
                final Iterator<UIStatusUpdateOption> aIterator = aStatusOptionsForComboBox.iterator();
                // Counts options other than "- CLEAR -" and "- SELECT -", keeping the last name
                // counted. Example: options "- SELECT -", "Read", "- CLEAR -" give a count of 1
                // and the name "Read", so a check box labelled "Read" is shown. Two real options
                // give a count of 2 and a combo box.
                int anIndex = 0;
                String aStausName = "";
                while(aIterator.hasNext())
                {
                    UIStatusUpdateOption aStatusUpdateOption = aIterator.next();
                    if(!aStatusUpdateOption.getDisplayName().equalsIgnoreCase("- CLEAR -") && !aStatusUpdateOption.getDisplayName().equalsIgnoreCase("- SELECT -"))
                    {
                        anIndex ++;
                        aStausName = aStatusUpdateOption.getDisplayName();
                    }
                }
                
                if(useStatusAsCheckBox)
                {
	                if(anIndex == 1 )
	                {
                        
	                     // With no stored state, both the check state and the lock test come from
	                     // the model's column 1 value. With a stored state, the check follows the
	                     // user's last toggle but the lock still follows the model.
	                     Boolean isParameterSelected = itsStatusParameter.get(row);
	                     Boolean isDiagnosticDimensionSelected = false;
	                     if(isParameterSelected == null)
	                     {
                             isParameterSelected = isParameterSelected(row, aStausName);
                             isDiagnosticDimensionSelected = isParameterSelected;
	                     }  
	                     else
	                     {
                             isDiagnosticDimensionSelected = isParameterSelected(row, aStausName);
	                     }
	                       
	                     itsCheckBox.setText(aStausName);
	                     // A diagnostic row whose model value already equals the single status is
	                     // shown checked and disabled, so it cannot be unchecked.
	                     if(isDiagnosticDimension && isDiagnosticDimensionSelected)
	                     {
                             itsCheckBox.setEnabled(false);
                             itsCheckBox.setSelected(true);
	                     }
	                     else
	                     {
                             itsCheckBox.setEnabled(true);
                             itsCheckBox.setSelected(isParameterSelected);
	                     }
                        
	                     return itsCheckBox;
	                }
                    else
                    {
                        setStatus(value, row, model);
                    }
                }
                else
                {
                    setStatus(value, row, model);
                }
            }
            return itsComboBox;
        }
        
        /**
         * 
         * @param value
         * @param row
         * @param model
         */
        private void setStatus(Object value, int row, StudyStatusTableDataModel model) 
        {
            // The combo box is refilled with this row's options each time editing starts. A status
            // option value is selected directly; otherwise the model chooses the initial
            // selection, which depends on whether the dialog came from the QC editor.
            itsComboBox.setModel(new DefaultComboBoxModel<UIStatusUpdateOption>(model.getStatusOptionsForComboBox(row)));
            if (value instanceof UIStatusUpdateOption)
            {
                itsComboBox.setSelectedItem( value );
            }
            else
            {
                itsComboBox.setSelectedItem( model.initialSelectionForStatusComboBox(row,
                                                                                            itsFromQCEditor));
            }
        }
    }
    
    /**
     * Renderer for the parameter column (column 3). The cell value is a list of parameters: one
     * gives a check box, two give a radio pair, more give a combo box, and anything else gives an
     * empty label.
     */
    class ParameterComboRenderer extends DefaultTableCellRenderer 
    {
		private static final long serialVersionUID = 1L;
		/**
		 * This field shadows the outer itsTableModel and is set only by the two-argument
		 * constructor. The listener below names the outer model explicitly.
		 */
		StudyStatusTableDataModel itsTableModel;
        JComboBox<String> itsComboBox; 
        private JLabel itsLabel;  
        private JRadioButton itsRadioButtonOption1;
        private JRadioButton itsRadioButtonOption2;
        private JCheckBox itsParameterCheckBox;
        private JPanel itsParameterRadioButtonPanel;

        public ParameterComboRenderer() 
        {
            itsComboBox = new JComboBox<String>();
            itsLabel = new JLabel();
            itsLabel.setForeground(Color.black);
            ActionListener anActionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent theE)
                {
                    // A radio button click refreshes all rows through a model-wide event on the
                    // outer table model.
                    itsStatusTable.tableChanged(new TableModelEvent(StudyStatusUpdationDialog.this.itsTableModel));
                }
            };

            itsRadioButtonOption1 = new JRadioButton();
            itsRadioButtonOption1.addActionListener(anActionListener);
            itsRadioButtonOption1.setForeground(Color.BLACK);

            itsRadioButtonOption2 = new JRadioButton();
            itsRadioButtonOption2.addActionListener(anActionListener);
            itsRadioButtonOption2.setForeground(Color.BLACK);

            ButtonGroup aButtonGroup = new ButtonGroup();
            aButtonGroup.add(itsRadioButtonOption1);
            aButtonGroup.add(itsRadioButtonOption2);
            // The radio button panel is created under the system look and feel, then the Synth
            // look and feel is restored for the components that follow.
            LookAndFeelManager.resetSystemLookAndFeel();
            itsParameterRadioButtonPanel = new JPanel();
            itsParameterRadioButtonPanel.setFocusable(false);
            itsParameterRadioButtonPanel.setOpaque(false);
            itsParameterRadioButtonPanel.setRequestFocusEnabled(false);
            LookAndFeelManager.setSynthLookAndFeel();
            itsParameterRadioButtonPanel.setLayout(new GridLayout(1,3));
            itsParameterRadioButtonPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
            itsParameterRadioButtonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
            itsParameterRadioButtonPanel.add(itsRadioButtonOption1);
            itsParameterRadioButtonPanel.add(itsRadioButtonOption2);
            itsRadioButtonOption1.setFocusPainted(false);
            itsRadioButtonOption2.setFocusPainted(false);
            itsParameterCheckBox = new JCheckBox();
            itsParameterCheckBox.setForeground(Color.BLACK);
            itsParameterCheckBox.setLayout(new FlowLayout());
            itsParameterCheckBox.setText("");
            itsParameterCheckBox.setOpaque(false);
            itsParameterCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
            itsParameterCheckBox.setHorizontalAlignment
            	(SwingConstants.LEADING);
        }

        public ParameterComboRenderer(Object theValue, StudyStatusTableDataModel theTableModel) 
        {
            itsTableModel = theTableModel;
        }
        
        /**
         * For a row never touched by an editor (no itsMEParameter entry), the model's non-default
         * parameter is used as the name shown in place of an "ME" entry.
         */
        public Component getTableCellRendererComponent(final JTable table,Object value,
                                                       boolean isSelected,boolean hasFocus,final int row,int column) 
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            String aAuthenticatedUserName = null;
            
            
            Boolean aBoolean = itsMEParameter.get(row);
            StudyStatusTableDataModel aWfstTableModel = (StudyStatusTableDataModel)table.getModel();
            if(aBoolean == null)
            {
                String aNonDefParameter = aWfstTableModel.getNonDefParameterAtRow(row);
                if(aNonDefParameter != null)
                    aAuthenticatedUserName = aNonDefParameter;
            }

            if(value instanceof List<?>) 
            {
                List<?> aValue = (List<?>)value;
                
                // A single parameter is shown as a check box whose label goes through
                // getMEParameter and whose state comes from the model. A null or blank parameter
                // renders as an empty label.
                if(aValue.size() == 1) 
                {
                    String aParameter = (String)aValue.get(0);
                	boolean aSelected = aWfstTableModel.isParameterSelectedAtRow(row, aParameter);
                    if(aParameter != null && !aParameter.equals("")) 
                    {
                    	itsParameterCheckBox.setText(getMEParameter(aAuthenticatedUserName, aParameter, row));
                        if(!aParameter.equals("")) 
                        {
                            itsParameterCheckBox.setSelected(aSelected);
                        }
                        return itsParameterCheckBox;
                    }
                    return new JLabel();
                } 
                else if(aValue.size() == 2) 
                {
                    // The text of each radio button goes through getMEParameter, while the tooltip
                    // keeps the raw parameter.
                    String aParameter = (String)aValue.get(0);
                    itsRadioButtonOption1.setText(getMEParameter(aAuthenticatedUserName, aParameter, row));
                    itsRadioButtonOption1.setToolTipText((String)aValue.get(0));

                    aParameter = (String)aValue.get(1);
                    itsRadioButtonOption2.setText(getMEParameter(aAuthenticatedUserName, aParameter, row));
                    itsRadioButtonOption2.setToolTipText((String)aValue.get(1));
                    
                    
                    // Index 0 selects the first button. Any other index, including -1, selects the
                    // second.
                    int selectedParmIndex = aWfstTableModel.getSelectedParmIndex( row );
                    if( selectedParmIndex == 0)
                    {
                        itsRadioButtonOption1.setSelected( true );
                    } else 
                    {
                        itsRadioButtonOption2.setSelected( true );
                    }
                    return itsParameterRadioButtonPanel;
                }
                else if(aValue.size() > 2) 
                {   
                    boolean isParameterLoaded = true;
                    if(aBoolean != null)
                    {
                        if(!aBoolean)
                        {
                            isParameterLoaded = false;
                        }
                    }
                    
                    Vector<String> aStatusList = new Vector<String>();
                    for(Object o : aValue)
                    {
                        aStatusList.add(o.toString());
                    }

                    // Replaces an "ME" entry with the model's non-default parameter unless the row
                    // is marked false. Example: with "ME", "A", "B" and a non-default parameter
                    // "C", the list becomes "C", "A", "B".
                    for(int index = 0 ; index < aStatusList.size() ; index++)
                    {
                        String aParameter = aStatusList.get(index);
                        aBoolean = itsMEParameter.get(row);
                        isParameterLoaded = true;
                        if(aBoolean != null)
                        {
                        	if(!aBoolean)
                        	{
                        		isParameterLoaded = false;
                        	}
                        }
                        if(aParameter.equalsIgnoreCase("ME") && isParameterLoaded)
                        {   
                            String aNonDefParameter = aWfstTableModel.getNonDefParameterAtRow(row);
                            if(aNonDefParameter != null)
                            {
                                // Removing and inserting at the same index replaces the entry in
                                // place, so the other entries keep their positions.
                                aStatusList.remove(index);
                                aStatusList.insertElementAt(aNonDefParameter, index);
                            }
                        }
                    }
                    Vector<String> aStatusVector = new Vector<String>();
                    
                    // Only string entries are kept, each converted to its formatted display name.
                    for(Object aObject : aStatusList)
					{
						if (aObject instanceof String)
						{
							aStatusVector.add(
									UserDetailsManager.getInstance().getFormattedDisplayName((String)aObject));
						}
					}

                    // The row's current parameter is formatted the same way and appended when it
                    // is not already in the list, so the combo box can always show it as selected.
                    // A null parameter selects "".
                    UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = 
                                    aWfstTableModel.getWorkflowTableData().get(row);
                    String aParameter = aStatusDimensionUpdateForm.getCurrentParameter();
                    String aFormattedDisplayName = "";
                    if(aParameter != null)
                    {
                    	aFormattedDisplayName =
							   UserDetailsManager.getInstance().getFormattedDisplayName(aParameter);
                    	if(!aStatusVector.contains(aFormattedDisplayName))
                    	{
                    		aStatusVector.add(aFormattedDisplayName);
                    	}
                    }
                    itsComboBox.setModel(new DefaultComboBoxModel<String>(aStatusVector));
                    itsComboBox.setSelectedItem(aFormattedDisplayName);
                    return itsComboBox;
                }
            } 
            // Non-list values render as an empty label.
            itsLabel.setText("");
            return itsLabel;
        }
    }

    /**
     * Editor for the parameter column. It mirrors the renderer's three forms and writes the user's
     * choice back into column 3 of the outer table model.
     */
    class ParmeterComboEditor extends DefaultCellEditor 
    { 
		private static final long serialVersionUID = 1L;

		private JComboBox<String> itsComboBox;

        private JLabel itsLabel;
        
        private JRadioButton itsRadioButtonOption1;
        private JRadioButton itsRadioButtonOption2;

        private JPanel itsParameterRadioButtonPanel;

        private JCheckBox itsParameterCheckBox;

        /**
         * Holds the parameter string for the single check box, or the two-element list for the
         * radio pair, taken from the cell being edited.
         */
        private Object itsValue;

        /**
         * itsRow is used by the radio listener and itsRow1 by the check box listener. Both are set
         * to the edited row when the value is a list.
         */
        private int itsRow;  
        
        private int itsRow1;  

        public ParmeterComboEditor() 
        {
            this(new JComboBox<String>());
        }

        public ParmeterComboEditor(JComboBox<String> combo) 
        {
            super(combo);
            itsComboBox = combo;
            itsComboBox.setFocusable(false);
            itsLabel = new JLabel();

            // Writes element 0 or 1 of the stored list into column 3, depending on which radio
            // button is selected. It then removes the editor so the renderer draws the new value.
            ActionListener anActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent theE) {
                    Object anObject;
                    
                    if (itsRadioButtonOption1.isSelected()) {
                        anObject = ((List<?>) itsValue).get(0);
                    } else {
                        anObject = ((List<?>) itsValue).get(1);
                    }
                    itsTableModel.setValueAt(anObject, itsRow,3);
                    itsStatusTable.removeEditor();
                }
            };

            itsRadioButtonOption1 = new JRadioButton();
            itsRadioButtonOption1.addActionListener(anActionListener);
            itsRadioButtonOption1.setForeground(Color.BLACK);

            itsRadioButtonOption2 = new JRadioButton();
            itsRadioButtonOption2.addActionListener(anActionListener);
            itsRadioButtonOption2.setForeground(Color.BLACK);
            ButtonGroup aButtonGroup = new ButtonGroup();
            aButtonGroup.add(itsRadioButtonOption1);
            aButtonGroup.add(itsRadioButtonOption2);
            itsRadioButtonOption1.setFocusPainted(false);
            itsRadioButtonOption2.setFocusPainted(false);

            LookAndFeelManager.resetSystemLookAndFeel();
            itsParameterRadioButtonPanel = new JPanel();
            itsParameterRadioButtonPanel.setOpaque(false);
            itsParameterRadioButtonPanel.setLayout(new GridLayout(1,1));
            itsParameterRadioButtonPanel.setFocusable(false);
            itsParameterRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            itsParameterRadioButtonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
            itsParameterRadioButtonPanel.add(itsRadioButtonOption1);
            itsParameterRadioButtonPanel.add(itsRadioButtonOption2);
            LookAndFeelManager.setSynthLookAndFeel();
            itsParameterCheckBox = new JCheckBox();
            itsParameterCheckBox.setText("");
            itsParameterCheckBox.setHorizontalAlignment(SwingConstants.LEADING);
            itsParameterCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
            itsParameterCheckBox.setForeground(Color.BLACK);
            // A ChangeListener on a check box runs on every button model change, such as press,
            // arm or rollover, not only on selection. Each run writes the same value, which
            // depends only on isSelected.
            ChangeListener anActionListener2 = new ChangeListener()
            {
                public void stateChanged(ChangeEvent theE)
                {
                    Object anObject = "";
                    
                    Object aSource = theE.getSource();
                    if(aSource.equals(itsParameterCheckBox)) 
                    {
                        if (itsParameterCheckBox.isSelected()) 
                        {
                            anObject = (String)itsValue;
                        }
                        else 
                        {
                            anObject = "";
                        }
                    }
                    // A checked box stores the parameter string and an unchecked one stores "",
                    // both as the row's updated parameter and as the column 3 value.
                    itsTableModel.setUpdatedParameterAtRow(itsRow1,(String)anObject);
                    itsTableModel.setValueAt(anObject, itsRow1, 3);
                }
            };
            itsParameterCheckBox.addChangeListener(anActionListener2);
        }

        public Component getTableCellEditorComponent(final JTable table,Object value,
                                                       boolean isSelected,int row,int column) 
        {
            Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            tableCellEditorComponent.setBackground(table.getBackground());
            tableCellEditorComponent.setForeground(table.getForeground());
            // Opening this editor marks the row false in itsMEParameter, which switches off the
            // "ME" substitution for this row in the renderer.
            itsMEParameter.put(row, false);
            // set some properties, like color, font, text etc ...
            if(isSelected)
            {
                itsLabel.setForeground(Color.black);
                itsLabel.setBackground(table.getSelectionBackground());
            }
            else
            {
                itsLabel.setForeground(Color.BLACK);
            }
            if(value instanceof List<?>)
            {
                setRow(row);
                itsRow1 = row;
                if(((List<?>)value).size() == 1) 
                {
                    String aParameter = ((List<?>)value).get(0).toString();
                    if(aParameter != null && !aParameter.equals("")) 
                    {
                        StudyStatusTableDataModel aWfstTableModel = (StudyStatusTableDataModel)table.getModel();
                        boolean aSelected = aWfstTableModel.isParameterSelectedAtRow(row, aParameter);
                        // Stores the single parameter so the check box listener can write it back
                        // when the box is checked.
                        setParameterValue(aParameter);
                        itsParameterCheckBox.setText(aParameter);
                        itsParameterCheckBox.setSelected(aSelected);
                        return itsParameterCheckBox;
                    }
                    // A null or blank single parameter gives a plain label, so there is nothing to
                    // edit.
                    return new JLabel();
                }
                else if(((List<?>)value).size() == 2) 
                {
                    List<?> aValue = (List<?>)value;
                    setParameterValue(value);
                    setRow(row);

                    String aParameter = (String)aValue.get(0);
                    itsRadioButtonOption1.setText(aParameter);
                    itsRadioButtonOption1.setToolTipText(aParameter);

                    String aParameterText = (String)aValue.get(1);
                    itsRadioButtonOption2.setText(aParameterText);
                    itsRadioButtonOption2.setToolTipText(aParameterText);

                    StudyStatusTableDataModel aWfstTableModel = (StudyStatusTableDataModel)table.getModel();

                    int selectedParmIndex = aWfstTableModel.getSelectedParmIndex( row );

                    if( selectedParmIndex == 0)
                    {
                        itsRadioButtonOption1.setSelected( true );
                    } 
                    else 
                    {
                        itsRadioButtonOption2.setSelected( true );
                    }

                    return itsParameterRadioButtonPanel;
                }
                else if(((List<?>)value).size() > 2) 
                {
                    // Only string entries are kept, each formatted as a display name. Unlike the
                    // renderer, no "ME" replacement is done here.
                    Vector<String> aStatusVector = new Vector<String>();
                    
                    for(Object o1 : (List<?>)value)
					{
						if (o1 instanceof String)
						{
							aStatusVector.add(
									UserDetailsManager.getInstance().getFormattedDisplayName((String)o1));
						}
					}
                    
                    // aModelOrderVector keeps the unsorted order. Example: formatted names "b",
                    // "A", "c" are shown sorted as "A", "b", "c", and a model index of 0 selects
                    // "b".
                    Vector<String> aModelOrderVector = new Vector<String>(aStatusVector);
                    // Sorted ignoring case, while the renderer keeps the model order. The
                    // index-based selection below maps through the model order.
                    Collections.sort(aStatusVector, String.CASE_INSENSITIVE_ORDER);
                    
                    itsComboBox.setModel(new DefaultComboBoxModel<String>(aStatusVector));
                    StudyStatusTableDataModel aWfstTableModel = (StudyStatusTableDataModel)table.getModel();
                    UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = aWfstTableModel.getWorkflowTableData().get(row);
                    String aParameter = aStatusDimensionUpdateForm.getCurrentParameter();
                    
                    // A current parameter is selected by its formatted name. Without one, the
                    // model's selected index is used, and -1 clears the selection.
                    if(aParameter != null)
                    {
                        itsComboBox.setSelectedItem(UserDetailsManager.getInstance().getFormattedDisplayName(aParameter));
                    }
                    else
                    {
                        int aParmIndex = aWfstTableModel.getSelectedParmIndex(row);
                        itsComboBox.setSelectedItem(aParmIndex < 0 ? null : aModelOrderVector.get(aParmIndex));
                    }
                    return itsComboBox;
                }
            }
            // A value that is not a list gives an empty label.
            itsLabel.setText("");
            return itsLabel;
        }
        
        private void setRow(int theRow)
        {
            itsRow = theRow;
        }
        
        private void setParameterValue(Object theValue)
        {
            itsValue = theValue;
        }
    }
    
    /**
     * Renderer for the status column. It uses the same single-option check box rule as
     * CustomEditor. For diagnostic rows it also fills in a default note when none is saved.
     */
    class CustomRenderer extends DefaultTableCellRenderer 
    {
		private static final long serialVersionUID = 1L;
		
		JComboBox<UIStatusUpdateOption> itsComboBox;
        private JCheckBox itsStatusCheckBox;
        
        public CustomRenderer() 
        {
            itsComboBox = new JComboBox<UIStatusUpdateOption>();
            itsStatusCheckBox = new JCheckBox();
            itsStatusCheckBox.setFocusable(false);
        }
        
        public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,
                                                       boolean hasFocus, int row,int column) 
        {
            TableModel tableModel = table.getModel();
            if(tableModel instanceof StudyStatusTableDataModel)
            {
                StudyStatusTableDataModel  model =  (StudyStatusTableDataModel)tableModel;
                Vector<UIStatusUpdateOption> aStatusOptionsForComboBox = model.getStatusOptionsForComboBox(row);
                final Iterator<UIStatusUpdateOption>  aIterator = aStatusOptionsForComboBox.iterator();
                // Counts real options exactly as CustomEditor does, so the renderer and the editor
                // agree on whether a row shows a check box.
                int anIndex = 0;
                String aStausName = "";
                while(aIterator.hasNext())
                {
                    UIStatusUpdateOption aStatusUpdateOption = aIterator.next();
                    if(!aStatusUpdateOption.getDisplayName().equalsIgnoreCase("- CLEAR -") 
                    && !aStatusUpdateOption.getDisplayName().equalsIgnoreCase("- SELECT -"))
                    {
                        anIndex ++;
                        aStausName = aStatusUpdateOption.getDisplayName();
                    }
                }
                if(useStatusAsCheckBox)
                {
	                if(anIndex == 1)
	                { 
	                    boolean isDiagnosticDimension = isDiagnosticDimension(row, model);
	                    Boolean isParameterSelected = itsStatusParameter.get(row);
	                    Boolean isDiagnosticDimensionSelected = false;
	                    // With no stored state, the box state and the diagnostic lock both come
	                    // from the model's column 1. With a stored state, the box follows the
	                    // user's toggle and only the lock comes from the model.
	                    if(isParameterSelected == null)
	                    {
                            isParameterSelected = isParameterSelected(row, aStausName);
                            isDiagnosticDimensionSelected = isParameterSelected;
	                    }  
	                    else
	                    {
                            isDiagnosticDimensionSelected = isParameterSelected(row, aStausName);
	                    }
	                    if(isDiagnosticDimension && isDiagnosticDimensionSelected)
	                    {
	                        itsStatusCheckBox.setEnabled(false);
	                    }
	                    else
	                    {
	                        itsStatusCheckBox.setEnabled(true);
	                    }
                        
	                    // Diagnostic rows get a default note written into their form when no note
	                    // is saved yet. This runs for both the check box and the combo box paths.
	                    if(isDiagnosticDimension)
	                    {
	                        setDefaultDiagnosticNoteIfUnavailable(row, model);
	                    }
	                    itsStatusCheckBox.setSelected(isParameterSelected);
	                    itsStatusCheckBox.setText(aStausName);
                        itsTableModel.fireTableDataChanged();
	                    return itsStatusCheckBox;
	                }
	                else
	                {
	                    setStatus(value, row, model, aStatusOptionsForComboBox);
	                }
                }
                else
                {
                    setStatus(value, row, model, aStatusOptionsForComboBox);
                }
                    
                if(isDiagnosticDimension(row, model))
                {
                    setDefaultDiagnosticNoteIfUnavailable(row, model);
                }
            }
            return itsComboBox;
        }
        
        /**
         * 
         * @param row
         * @param model
         */
        private void setDefaultDiagnosticNoteIfUnavailable(int row, StudyStatusTableDataModel model)
        {
            // The note is written directly into the row's form, so it is saved later by
            // updateStudyStatus like a typed note.
            UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = 
                                model.getWorkflowTableData().get(row);
            if(!isSavedNotesAvailable(aStatusDimensionUpdateForm))
            {
                aStatusDimensionUpdateForm.setNote(getDefaultNote());
            }
        }
        
        /**
         * 
         * @param aStatusDimensionUpdateForm
         * @return
         */
        private boolean isSavedNotesAvailable(UIStatusDimensionUpdateForm aStatusDimensionUpdateForm) 
        {
            // A null or empty note counts as not saved.
            return (aStatusDimensionUpdateForm.getNote() != null) &&
                (aStatusDimensionUpdateForm.getNote().length() > 0);
        }
        
        public String getDefaultNote()
        {
        	// Builds the default note from the requester login in the outer bean, an at sign and
        	// the local host name from StudyUtils.
        	return ((StudyStatusUpdationDialog.this.itsStatusUpdateBean.getRequesterLogin())+"@"+StudyUtils.getHostName());
        }

        
        /**
         *
         * @param value
         * @param row
         * @param model
         */
        private void setStatus(Object value, int row, StudyStatusTableDataModel model,
                               Vector<UIStatusUpdateOption> aStatusOptionsForComboBox) 
        {
            // A DefaultComboBoxModel built from a non-empty vector selects its first item. So when
            // the model gives no initial selection below, the first option stays selected.
            itsComboBox.setModel(new DefaultComboBoxModel<UIStatusUpdateOption>(aStatusOptionsForComboBox));
            if(value instanceof UIStatusUpdateOption) {
                itsComboBox.setSelectedItem(value);
            } else {
                UIStatusUpdateOption anInitialStatusSelection = 
                    model.initialSelectionForStatusComboBox(row, itsFromQCEditor);
                if(null!=anInitialStatusSelection)
                {
                    itsComboBox.setSelectedItem(anInitialStatusSelection);
                }
            }
        }
    }
    
    /**
     * 
     * @param row
     * @param aStausName
     * @return
     */
    private Boolean isParameterSelected(int row, String aStausName)
    {
        Boolean isParameterSelected;
        // Compares the status name with the outer model's column 1 value, ignoring case. It reads
        // itsTableModel, which disposeDialog sets to null.
        if (aStausName.equalsIgnoreCase((String)itsTableModel.getValueAt(row, 1)))
        {
            isParameterSelected = true;
        }
        else
        {
            isParameterSelected = false;
        }
        return isParameterSelected;
    }
    
    /**
     * 
     * @param row
     * @param model
     * @return
     */
    private boolean isDiagnosticDimension(int row, StudyStatusTableDataModel model)
    {
        // The row indexes the model's allStatusDimensions list directly, so that list must be in
        // table row order. An empty list gives false.
        boolean isDiagnosticDimension = false;
        List<UIStatusDimensionUpdateForm> anAllStatusDimensions = model.allStatusDimensions;
        if(!anAllStatusDimensions.isEmpty() && anAllStatusDimensions.size() > 0)
        {
            UIStatusDimensionUpdateForm aStatusDimensionUpdateForm = anAllStatusDimensions.get(row);
            String aName = aStatusDimensionUpdateForm.getName();
            // A dimension counts as diagnostic when its name equals "Diagnostic", ignoring case.
            if(aName.compareToIgnoreCase("Diagnostic") == 0)
            {
                isDiagnosticDimension = true;
            }       
        }
        return isDiagnosticDimension;
    }
    
    /**
     * 
     * @param theURL
     * @return
     */
    public String getServerNameFromBaseBrowserURL(String theURL)
    {
        // Returns the host part of the URL, or null when the URL is malformed, after logging the
        // error.
        String serverName = null;
        try 
        {
            URL url = new URL(theURL); 
            serverName = url.getHost();
        }
        catch (MalformedURLException theException) 
        {
            itsLogger.error("Error while getting the host name from the browser url."+ theException.getMessage());
        }
        return serverName; 
    }
    
    /**
     * Created once and reused. qcFlag only affects the label chosen on the first call, "Exit QC +
     * No Status Change" or "No Change".
     */
    private JButton getNoChangeButton(boolean qcFlag)
    {
        if (itsNoChangeButton == null)
        {
        	if (qcFlag)
        	{
        		itsNoChangeButton = WidgetFactory.getInstance().getJButton("Exit QC + No Status Change");
        	}
        	else
        	{
        		itsNoChangeButton = WidgetFactory.getInstance().getJButton("No Change");
        	}
        	itsNoChangeButton.addActionListener(this);
        }
        return itsNoChangeButton;
    }

    /**
     * 
     * @return
     */
    private JButton getUpdateStudyButton(boolean qcFlag)
    {
        // Created once and reused. qcFlag chooses the label on the first call, and the Enter key
        // mnemonic is set once.
        if (itsUpdateStudyButton == null)
        {
        	if (qcFlag)
        	{
	            itsUpdateStudyButton = WidgetFactory.getInstance().getJButton("Exit QC + Change Status");
        	}
        	else
        	{
        		itsUpdateStudyButton = WidgetFactory.getInstance().getJButton("Change");
        	}
            itsUpdateStudyButton.addActionListener(this); 
            itsUpdateStudyButton.setMnemonic(KeyEvent.VK_ENTER);
        }
        return itsUpdateStudyButton;
    }
    
    public void keyPressed(KeyEvent theEvent) 
    {
        // Enter sends the Change button's action through actionPerformed, so it goes through the
        // same comment, reason and save checks as clicking the button. Escape reports CANCEL and
        // closes without any checks.
        int aKey = theEvent.getKeyCode();
        if(aKey == KeyEvent.VK_ENTER) 
        {
            // Enter acts as the Change button.
            actionPerformed(new ActionEvent(itsUpdateStudyButton, ActionEvent.ACTION_PERFORMED, null));
        }
        else if (aKey == KeyEvent.VK_ESCAPE)
        {
            itsUserOption = CANCEL;
            disposeDialog();         
        }
    }
    
    public void keyReleased(KeyEvent e) 
    {
        //TO BE IMPLEMENTED IF NECESSARY
    }

    public void keyTyped(KeyEvent theEvent) 
    {
        //TO BE IMPLEMENTED IF NECESSARY
    }

    /**
     * Required by ChangeListener; it takes no action.
     */
    public void stateChanged(ChangeEvent theEvent) 
    {
    }
    
    /**
     * 
     * @param aAuthenticatedUserName
     * @param aParameter
     * @param theRow
     * @return
     */
    protected String getMEParameter(String aAuthenticatedUserName, String aParameter, int theRow) 
    {
        // Example: for parameter "ME", a user name "X" and a row with no itsMEParameter entry, the
        // result is "X". Once the row is marked false, or when no name is given, the result is
        // "ME" unchanged. Any other parameter is returned as is.
        boolean isParameterLoaded = true;
        
        Boolean aBoolean = itsMEParameter.get(theRow);
        if(aBoolean != null)
        {
	        if(!aBoolean)
	        {
	            isParameterLoaded = false;
	        }
        }
        
        String aMEParameter;
        if(aParameter.equalsIgnoreCase("ME") && aAuthenticatedUserName != null && isParameterLoaded)
        {
            aMEParameter = aAuthenticatedUserName;
        }
        else
        {
            aMEParameter = aParameter;
        }
        return aMEParameter;
    }
    
    /**
     * 
     * @param theStudyLocator 
     * @return
     */
    public synchronized List<UIStatusDimensionUpdateForm> getRestrictStatusDimensions(StudyLocator theStudyLocator)
    {
        // Fetches every status dimension from the study's server, then keeps only those allowed by
        // site preferences. It returns null instead of an empty list when no dimension remains or
        // the fetch failed.
        List<UIStatusDimensionUpdateForm> m_restrictDimensionStatuses = null;

        HashMap<String, ArrayList<String>> loadedRestrictStatusesHashMap = null;
        loadedRestrictStatusesHashMap = new HashMap<String, ArrayList<String>>();
        ArrayList<String> statusList = new ArrayList<String>();
        ArrayList<String> unsetDimensionList = new ArrayList<String>();
        loadedRestrictStatusesHashMap.put("Status",statusList);
        loadedRestrictStatusesHashMap.put("UnsetDimension",unsetDimensionList);
        
        List<UIStatusDimensionUpdateForm> allStatusDimensions = getGlobalWorkflowStatuses(theStudyLocator.getServerURL());
        List<UIStatusDimensionUpdateForm> aSiteStatusDimensions = getSiteStatusDimensions(allStatusDimensions);
        if(aSiteStatusDimensions == null || aSiteStatusDimensions.size() == 0 ||
           loadedRestrictStatusesHashMap == null || loadedRestrictStatusesHashMap.size() == 0)
	       {
	           return null;
	       }
        m_restrictDimensionStatuses = aSiteStatusDimensions;
        return m_restrictDimensionStatuses;
    }
    
    /**
     * 
     * @param theStatusDimensions
     * @return
     */
    public static List<UIStatusDimensionUpdateForm> getSiteStatusDimensions(List<UIStatusDimensionUpdateForm> theStatusDimensions)
    {
        // Builds a new list but changes each kept form in place through setStatuses. A null or
        // empty input, or no status preferences, gives an empty list.
        List<UIStatusDimensionUpdateForm> aSiteDimList = new ArrayList<UIStatusDimensionUpdateForm>(10);
        
        if (theStatusDimensions == null || theStatusDimensions.size() == 0)
        {
            return aSiteDimList;
        }
        
        // When no site preference has been set, the default status preferences are used.
        StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();
        if (aStatusStatus == null)
        {
            //Site Preference has not been updated yet, Using Default
            aStatusStatus = StatusPreferences.getDefaultStatusPreferences();
        }
        StatusPreference[] aStatusPrefs = aStatusStatus.getStatuses();
        
        if (aStatusPrefs == null || aStatusPrefs.length == 0)
        {
            return aSiteDimList;
        }
        
        // A dimension is kept only when some preference has its dimension ID and non-null status
        // items. Its statuses are cut down to those whose IDs appear in that preference, in the
        // dimension's own order. Example: statuses A, B, C with a preference listing C and B keep
        // B then C.
        for (UIStatusDimensionUpdateForm aForm : theStatusDimensions)
        {
            int aDimID = aForm.getDimID();
            
            for (int i = 0; i < aStatusPrefs.length; i++)
            {
                if (aDimID == aStatusPrefs[i].getDimension())
                {
                    if (aStatusPrefs[i].getStatusItems() != null)
                    {
                        //Found the Dimension, Set the Statuses
                        List<UIStatusUpdateOption> aStatusList = new ArrayList<UIStatusUpdateOption>(10);
                        List<UIStatusUpdateOption> anAllStatusList = aForm.getStatuses();
                        for (UIStatusUpdateOption aStatus : anAllStatusList)
                        {
                            for (int j = 0; j < aStatusPrefs[i].getStatusItems().length; j++)
                            {
                                if (aStatus.getStatusID().equals(aStatusPrefs[i].getStatusItems()[j].getStatusID()))
                                {
                                    aStatusList.add(aStatus);
                                    break;
                                }
                            }
                        }
                        aForm.setStatuses(aStatusList);
                        aSiteDimList.add(aForm);
                    }
                    // Stops at the first preference with a matching dimension ID, even when that
                    // preference has no status items and the dimension was dropped.
                    break;
                }
            }
        }
        return aSiteDimList;
    }
    
    public synchronized List<UIStatusDimensionUpdateForm> getGlobalWorkflowStatuses(String theServerURL)
    {
        List<UIStatusDimensionUpdateForm> m_globalDimensionStatuses = null;
        
        WorkflowStatusServiceClient aWkFlStClient = null;
        // The client comes from a cache keyed by server URL.
        aWkFlStClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);
        try
        {
        	UIWorkflowStatusUpdateBean statusUpdateBean = new UIWorkflowStatusUpdateBean(aWkFlStClient.getAllStatusDimensionsNoStudy());
            m_globalDimensionStatuses = statusUpdateBean.getDimensions();
        }
        catch (Exception e)
        {
            // A failed service call is logged and null is returned, which makes
            // getRestrictStatusDimensions return null too.
            itsLogger.error("Fail to get study statuses", e);
        }
        
        return m_globalDimensionStatuses;
    }

	@Override
	public void resizePanel(Dimension theDimension, boolean isExpanded)
	{
		int aHeight = theDimension.height;
        // Example: a dialog 850 pixels high with a 200 pixel panel becomes 1050 pixels when
        // expanded and 650 when collapsed. pack then applies the new preferred size, never going
        // below the 637 by 850 minimum.
        setPreferredSize(new Dimension(getWidth(), isExpanded ? getHeight() + aHeight : getHeight() - aHeight));
        pack();
	}
	
	private boolean hasAccesstoUpdateHL7Attribute()
    {
    	// This privilege decides whether the HL7 attribute panel is built and which row heights
    	// and weights the status panel uses. Both checks read it separately.
    	return PreferenceManager.getInstance().hasPrivilege("vw.canupdateHL7attributes");
    }
	
	private int[] getRowHeights()
	{
		// Two row heights match the table row plus the HL7 panel row; one height is for the table
		// alone.
		if (hasAccesstoUpdateHL7Attribute())
		{
			return doubleRowHeight;
		}
		return singleRowHeight;
	}
	
	private JScrollPane getMainPanelScrollPane(JPanel theMainPanel)
	{
		JScrollPane aScrollPane = new JScrollPane();
		aScrollPane.setLayout(new ScrollPaneLayout());
		aScrollPane.setPreferredSize(new Dimension(400, 320));
		// A null panel leaves the scroll pane with an empty viewport.
		if (theMainPanel != null)
			aScrollPane.setViewportView(theMainPanel);
		return aScrollPane;
	}

}
