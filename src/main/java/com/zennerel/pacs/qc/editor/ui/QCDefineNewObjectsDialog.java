package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.dicom.editor.DICOMEditorPatientModel;
import com.zennerel.pacs.qc.dicom.editor.DICOMEditorStudyModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.tree.QCFormatTextUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * This class is responsible for displaying a dialog allowing DICOM attributes values for the objects to be
 * Create in the destination Patient/Study.
 * 
 * @see JTabbedPane
 */
@SuppressWarnings("serial")
public class QCDefineNewObjectsDialog extends SynthDialog
{
    /**
     * Instance variable: static field associated with {@link Logger}.
     */
    private static final Logger itsLogger = Logger.getLogger(QCDefineNewObjectsDialog.class);

    /**
     *  for serialization
     */	
	private static final long serialVersionUID = 1L;
	
	/**
	 *  for default patient tab
	 */
    private static final int PATIENT_TAB = 0;
    /**
     *  for study tab indexing
     */
    private static final int STUDY_TAB = 1;

    /**
     * Retains the value for move order and report only operation.
     */
    private boolean itsUpdateOrderAndReportFlag;

    /**
     * Retains the value for merge accession.
     */
    private boolean itsUpdateAccessionFlag;

    /**
     * panel hosts OK and Cancel buttons
     */
    private OkCancelPanel itsOkCancelPanel;

    /**
     * Instance variable : Contains entire modifiable DICOM attribute set for the object to be created
     * for study level QC operation.
     */  
    private QCSplitTable itsDicomStudyTable;
    
    /**
     * Instance variable : Contains entire modifiable DICOM attribute set for the object to be created
     * for patient level QC operation.
     */
    private QCSplitTable itsDicomPatientTable;

    /**
     * Instance variable to store the source structured study object.
     */
    private Study itsSourceStudy;

    /**
     * Instance variable to store the destination structured study object.
     */
    private Study itsDestinationStudy;

    /**
     * Instance variable to store list of series or studies taking part in the QC operation.
     */
    private List itsSelectedObjects;

    /**
     * Instance variable to store QCEditorWindowPanel object.
     */
    private QCEditorWindowPanel itsQCEditorWindowPanel;

    /**
     * Indicates whether the objects are moved within the current patient.
     */
    private boolean isCurrentPatient = false;

    /**
     * Instance variable to store QC hierarchy flag.
     */
    private QcOperationLevel itsHierarchyFlag;

    /**
     * Instance variable to decide whether the values in first column of table should be blocked or not.
     */
    private boolean itsColumnBlockFlag = false;
    
    /**
     * Instance variable of TorvodorStudy used for study and patient model.
     */
    private TorvodorStudy itsDestinationTorvodorStudy;

    /**
     * Hosts Patient and Study tabbed panels.
     */
    private JTabbedPane itsTabbedPane;

    /**
     * Indicates if identity has been determined.
     */
    private final IdentityStatus itsIdentityStatus;

    /**
     * The latest validation result of each table, by the table's listener.
     */
    private final Map<QCButtonListener, Boolean> itsTableValidationStatus = new HashMap<QCButtonListener, Boolean>();

    /**
     * Instance Constructor, which take required parameters for new object icons being created in destination patient
     *
     * @param theSelectedObjects are the series list.
     * @param theQcEditorWindowPanel is the handle to the QCEditorWindowPanel object.
     * @param theDestinationPatientStudyInstanceUID is where the new study is to be created.
     * @param theHierarchyFlag is the hierarchy flag which operation is in dialog box.
     * @param theUpdateOrderAndReportFlag indicates whether the order and report should be updated
     * @param theIdentityStatus whether the source and destination patients are identical
     */
    private QCDefineNewObjectsDialog(final List theSelectedObjects, QCEditorWindowPanel theQcEditorWindowPanel,
                 final String theDestinationPatientStudyInstanceUID, final QcOperationLevel theHierarchyFlag,
                 final boolean theUpdateOrderAndReportFlag, final IdentityStatus theIdentityStatus)
    {
        super();
        // Precondition: the list is non-empty and its first element is a Series. Otherwise get(0)
        // or the cast throws. Only the first element is inspected.
        final Series series = (Series) theSelectedObjects.get(0);
        // True only when the first series already belongs to the destination study UID.
        // performStudyCreation may still set it later.
        isCurrentPatient = series.getStudyInstanceUID().equals(theDestinationPatientStudyInstanceUID);
        itsSourceStudy = series.getOwner();
        itsDestinationStudy = theQcEditorWindowPanel.getStudy(theDestinationPatientStudyInstanceUID);
        itsColumnBlockFlag = true;
        itsUpdateOrderAndReportFlag = theUpdateOrderAndReportFlag;
        itsIdentityStatus = theIdentityStatus;
        init(theSelectedObjects, theQcEditorWindowPanel, theHierarchyFlag);
    }


    /**
     * Instance Constructor, which take required parameters for new study or new patient icons being created.
     *
     * @param theSelectedObjects are either series or studies.
     * @param theQCEditorWindowPanel is the handle to the QCEditorWindowPanel object.
     * @param theHierarchyFlag is the hierarchy flag which operation is in dialog box.
     * @param theDestinationTorvodorStudy used to populate the DICOM modifiable tables
     * @param theUpdateOrderAndReportFlag indicates whether the order and report should be updated
     * @param theUpdateAccessionFlag flag to indicate if an accession merge
     * @param theIdentityStatus whether the source and destination patients are identical
     */
    private QCDefineNewObjectsDialog(final List theSelectedObjects, QCEditorWindowPanel theQCEditorWindowPanel,
                 final QcOperationLevel theHierarchyFlag, final TorvodorStudy theDestinationTorvodorStudy,
                 final boolean theUpdateOrderAndReportFlag, final boolean theUpdateAccessionFlag,
                 final IdentityStatus theIdentityStatus)
    {
        super();
        // The first element decides the source study. For any type other than Series or
        // QCEditorStudy, itsSourceStudy stays null.
        final Object anObject = theSelectedObjects.get(0);
        if (anObject instanceof Series)
        {
            itsSourceStudy = ((Series) anObject).getOwner();
        }
        else if (anObject instanceof QCEditorStudy)
        {
            itsSourceStudy = ((QCEditorStudy) anObject).getStudy();
        }
        itsDestinationTorvodorStudy = theDestinationTorvodorStudy;
        // The first column is blocked only when a destination study is given. The NEWSTUDY
        // constructor always blocks it.
        itsColumnBlockFlag = itsDestinationTorvodorStudy != null;
        itsUpdateOrderAndReportFlag = theUpdateOrderAndReportFlag;
        // Set only by this constructor, so it stays false for NEWSTUDY.
        itsUpdateAccessionFlag = theUpdateAccessionFlag;
        itsIdentityStatus = theIdentityStatus;
        init(theSelectedObjects, theQCEditorWindowPanel, theHierarchyFlag);
    }

    /**
     * Method to initialize the instance variable.
     *
     * @param theSelectedObjects are the series list.
     * @param theQcEditorWindowPanel is the handle to the QCEditorWindowPanel object.
     * @param theHierarchyFlag is the hierarchy flag which operation is in dialog box.
     */
    private void init(final List theSelectedObjects, QCEditorWindowPanel theQcEditorWindowPanel,
            final QcOperationLevel theHierarchyFlag)
    {
        itsSelectedObjects = theSelectedObjects;
        itsQCEditorWindowPanel = theQcEditorWindowPanel;
        itsHierarchyFlag = theHierarchyFlag;
        // Fields must be assigned first because initComponents reads them. initializeGUI must
        // follow because it lays out the tabbed pane and OK panel built there.
        initComponents();
        initializeGUI();
        setLocationRelativeTo(this);
    }

    /**
     * Initialize components required for the dialog.
     */
    private void initComponents()
    {
        itsLogger.info("Displaying the QCDefineNewObjectsDialog.");
        final JPanel aTablePanel = WidgetFactory.getInstance().getJPanel();
        // The NEWSTUDY path seeds patient values from the destination study. The other path has no
        // itsDestinationStudy and falls back to the source study.
        final DICOMEditorPatientModel aEditorPatientTableModel = new DICOMEditorPatientModel(
                ((itsDestinationStudy != null) ? itsDestinationStudy : itsSourceStudy), 
                itsQCEditorWindowPanel.getServerURL());
        aEditorPatientTableModel.setColumnBlock(itsColumnBlockFlag);
        // Study attributes are editable only for operations that create a new study.
        final boolean canAllowEditStudy = itsHierarchyFlag == QcOperationLevel.NEWPATIENT_AND_STUDY
                || itsHierarchyFlag == QcOperationLevel.NEWSTUDY;
        final DICOMEditorStudyModel aEditorStudyTableModel = 
                new DICOMEditorStudyModel(itsSourceStudy, canAllowEditStudy);
        // Prefilled destination values go into the models before the QCSplitTable wrappers are
        // built around them.
        setPatientAndStudyAttributes(aEditorPatientTableModel, aEditorStudyTableModel);        
        itsDicomStudyTable = new QCSplitTable(aEditorStudyTableModel, itsQCEditorWindowPanel.getServerURL());
        itsDicomPatientTable = new QCSplitTable(aEditorPatientTableModel, itsQCEditorWindowPanel.getServerURL());
        // Each table has its own listener, so the OK button stays disabled while either table is
        // invalid.
        final QCButtonListener aButtonListener = new QCButtonListener();
        itsDicomStudyTable.addTableValidationListener(new QCButtonListener());
        itsDicomPatientTable.addTableValidationListener(aButtonListener);
        final JScrollPane aStudyPane = new JScrollPane(itsDicomStudyTable);
        final JScrollPane aPatientPane = new JScrollPane(itsDicomPatientTable);
        QCEditorPanelUtil.setEtchedTitledBorder(aTablePanel, "Please define DICOM values for the Object(s) to be created:");

        // Creating the Tabbed pane
        itsTabbedPane = new JTabbedPane();
        itsTabbedPane.setName("ToggleTabbedPane");
        // The Patient tab is always index 0. The Study tab, index 1, exists only when it is added
        // below, so setMnemonicAt(STUDY_TAB) must stay inside that branch.
        itsTabbedPane.addTab("Patient", null, aPatientPane, "Patient info");
        itsTabbedPane.setMnemonicAt(PATIENT_TAB, KeyEvent.VK_1);
        itsTabbedPane.setSelectedIndex(PATIENT_TAB);
        if (itsHierarchyFlag != QcOperationLevel.NEWPATIENT_ONLY)
        {
            itsTabbedPane.addTab("Study", null, aStudyPane, "Study info");
            itsTabbedPane.setMnemonicAt(STUDY_TAB, KeyEvent.VK_2);
            // When both tabs exist, the Study tab is selected first.
            itsTabbedPane.setSelectedIndex(STUDY_TAB);
        }

        aStudyPane.setViewportView(itsDicomStudyTable);
        itsOkCancelPanel = new OkCancelPanel();
        itsOkCancelPanel.addActionListener(aButtonListener);
        itsTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        // The initial state uses the merge/move/split privilege. tableValidated later recomputes
        // it from the QC operation privilege and the validation result.
        itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isUserHasMergeMoveSplitPriv());
        itsOkCancelPanel.getBtnOk().setToolTipText("Click OK to save.");
        itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel to dispose");
    }
    
    /**
     * Initializes the dialog GUI.
     */
    private void initializeGUI()
    {
        final GridBagLayout aGbgLayout = new GridBagLayout();
        getContentPane().setLayout(aGbgLayout);

        // The row index advances after each add. With a warning: label row 0, tabs row 1, buttons
        // row 2. Without: tabs row 0, buttons row 1.
        int aRowContext = 0;
        String aWarningMessage = "";

        // Any other status leaves the message empty, and no warning label is added.
        if (IdentityStatus.NOT_IDENTICAL == itsIdentityStatus)
        {
            aWarningMessage = "YOU HAVE CHOSEN TO MOVE SERIES TO A DIFFERENT PATIENT";
        }
        else if (IdentityStatus.UNKNOWN == itsIdentityStatus)
        {
            aWarningMessage = "YOU HAVE CHOSEN TO MOVE SERIES TO A PATIENT THAT MIGHT BE DIFFERENT FROM THE SOURCE PATIENT";
        }

        if (!StringUtils.isNullOrEmpty(aWarningMessage))
        {
            final JLabel aWarningLabel = WidgetFactory.getInstance().getJLabel();
            aWarningLabel.setText(aWarningMessage);
            aWarningLabel.setForeground(Color.YELLOW);
            aWarningLabel.setVisible(true);
            getContentPane().add(aWarningLabel,
                new GridBagConstraints(0, aRowContext++, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.CENTER, new Insets(10, 0, 0, 0), 0, 0));
        }

        // Only the tabbed pane has non-zero weights, so it takes all extra space on resize.
        getContentPane().add(itsTabbedPane,
            new GridBagConstraints(0, aRowContext++, 5, 1, 0.1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(10, 10, 0, 10), 0, 0));

        // Added OK and Cancel Panel.
        getContentPane().add(itsOkCancelPanel,
            new GridBagConstraints(3, aRowContext++, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 0, 10, 10), 0, 0));

        // The dialog itself is registered on the OK/Cancel panel in addition to QCButtonListener.
        itsOkCancelPanel.addActionListener(this);
        setTitle(getWindowTitle());
        // Set before pack so the packed size is at least 800 x 440.
        setMinimumSize(new Dimension(800, 440));
        pack();
    }

    /**
     * showDialog() is responsible for showing the appropriate Object Creation dialog. If
     * QcOperationLevel.NEWSTUDY is specified then new Study screen is launched else if
     * QcOperationLevel.NEWPATIENT_AND_STUDY or QcOperationLevel.NEWPATIENT_ONLY is specified then new
     * Patient and study screen will be launched.
     *
     * @param theLocationsToBeMoved is the list of series or studies which are to be moved.
     * @param theQcEditorWindowPanel is the handle to the QCEditorWindowPanel object.
     * @param theDestinationPatientStudyInstanceUID is where the new study is to be created.
     * @param theObjectHierarchyLevel specifies different levels at with the Object creation operation is performed.
     * @param theDestinationTorvodorStudy used to populate the DICOM modifiable tables
     * @param theUpdateOrderAndReportFlag indicates whether the order and report should be updated
     * @param theUpdateAccessionFlag flag to indicate if an accession merge
     * @param theIdentityStatus whether the source and destination patients are identical
     */

    protected static void showDialog(final List theLocationsToBeMoved, QCEditorWindowPanel theQcEditorWindowPanel,
            final String theDestinationPatientStudyInstanceUID, final QcOperationLevel theObjectHierarchyLevel, 
            final TorvodorStudy theDestinationTorvodorStudy, final boolean theUpdateOrderAndReportFlag, 
            final boolean theUpdateAccessionFlag, final IdentityStatus theIdentityStatus)
    {
        QCDefineNewObjectsDialog aNewObjectDialog = null;
        // NEWSTUDY needs a non-empty destination UID and ignores theDestinationTorvodorStudy. The
        // new-patient levels ignore the UID. Any other level leaves the dialog null.
        if (theObjectHierarchyLevel == QcOperationLevel.NEWSTUDY)
        {
            if (StringUtils.isNullOrEmpty(theDestinationPatientStudyInstanceUID))
            {
                itsLogger.error("The Destination StudyInstanceUID Can't be null or empty.");
                throw new IllegalArgumentException("The Destination StudyInstanceUID Can't be null or empty.");
            }
            aNewObjectDialog = new QCDefineNewObjectsDialog(theLocationsToBeMoved, theQcEditorWindowPanel,
            theDestinationPatientStudyInstanceUID, theObjectHierarchyLevel, theUpdateOrderAndReportFlag, theIdentityStatus);
        }
        else if (theObjectHierarchyLevel == QcOperationLevel.NEWPATIENT_AND_STUDY
        || theObjectHierarchyLevel == QcOperationLevel.NEWPATIENT_ONLY)
        {
            aNewObjectDialog = new QCDefineNewObjectsDialog(theLocationsToBeMoved, theQcEditorWindowPanel,
                    theObjectHierarchyLevel, theDestinationTorvodorStudy, theUpdateOrderAndReportFlag
                    , theUpdateAccessionFlag, theIdentityStatus);
        }
        // Reached with null only for an unsupported operation level.
        if (aNewObjectDialog == null)
        {
            throw new IllegalArgumentException("Error while loading QC DefineNewObjectsDialog due to invalid operation "
                    + "level.");
        }
        aNewObjectDialog.setName("jDailog_QCDefineNewObjectsDialog");
        aNewObjectDialog.setVisible(true);
    }

    /**
     * Method to get window title according to the operation perform and hierarchy flag.
     *
     * @return String is window title.
     */
    private String getWindowTitle()
    {

        // This default stays only for NEWPATIENT_ONLY with a single selected object.
        String aTitle = "Moving selected Study from " + QCFormatTextUtil.getStudyLabel(itsSourceStudy)
        + "\" - define new objects";

        // For every level except NEWPATIENT_ONLY, the title depends only on whether the
        // destination study has a non-empty description, which is trimmed.
        if (itsHierarchyFlag != QcOperationLevel.NEWPATIENT_ONLY)
        {
            if ((itsDestinationTorvodorStudy != null) &&
                !StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getStudyDescription()))
            {
                aTitle = "Moving selected Series to Study " + "\""
                    + itsDestinationTorvodorStudy.getStudyDescription().trim() + "\"" + " - define new objects";
            }
            else
            {
                aTitle = "Moving selected Series from Current Study" + " - define new objects";
            }
        }
        else if (itsSelectedObjects.size() > 1)
        {
            aTitle = "Moving selected Studies from " + QCFormatTextUtil.getStudyLabel(itsSourceStudy)
            + " - define new objects";
        }
        return aTitle;
    }

    /**
     * To perform creation of the study for series.
     *
     */
    private void performStudyCreation()
    {
        // A null map is treated as "no edits in that table".
        final Map<Integer, String> aStudyLevelModifications = itsDicomStudyTable.getModifications();
        final Map<Integer, String> aPatientLevelModifications = itsDicomPatientTable.getModifications();
        Map<Integer, String> aModificationSet = new HashMap<>();
        // Key 126 is put first, so a study-table modification with the same key would overwrite
        // it.
        aModificationSet.put(126, Boolean.valueOf(
                itsUpdateOrderAndReportFlag).toString());
        if (aStudyLevelModifications != null)
        {
            aModificationSet.putAll(aStudyLevelModifications);
        }
        else
        {
            // Keys are DICOM tags packed as group << 16 | element, e.g. 0x00080020 is (0008,0020).
            // With no study edits, the source study's values are copied so the new study keeps
            // them.
            aModificationSet.put(0x00080020, itsSourceStudy.getStudyDate());
            aModificationSet.put(0x00080030, itsSourceStudy.getStudyTime());
            aModificationSet.put(0x00080050, itsSourceStudy.getAccessionNumber());
            aModificationSet.put(0x00080080, itsSourceStudy.getInstitution());
            aModificationSet.put(0x00080090, itsSourceStudy.getReferPhysician());
            aModificationSet.put(0x00081010, itsSourceStudy.getStationName());
            aModificationSet.put(0x00081030, itsSourceStudy.getStudyDescription());
            aModificationSet.put(0x00081060, itsSourceStudy.getN_ReadingPhysician());
            aModificationSet.put(0x00101010, itsSourceStudy.getPatientAge());
            aModificationSet.put(0x00101020, itsSourceStudy.getPatientSize());
            aModificationSet.put(0x00200010, itsSourceStudy.getStudyID());
            aModificationSet.put(0x00101030, itsSourceStudy.getPatientWeight());
            aModificationSet.put(0x001021C0, itsSourceStudy.getPregnancyStatus());
        }

        if ((itsHierarchyFlag == QcOperationLevel.NEWSTUDY) &&
                (itsSelectedObjects != null) && !itsSelectedObjects.isEmpty()
                && (itsSelectedObjects.get(0) instanceof Series))
        {
            // The "same demographics" warning is asked only when the study table reported no
            // edits. Answering No returns and leaves the dialog open.
            if (aStudyLevelModifications == null && !canProceedStudyCreation())
            {
                return;
            }

            // If the user declines, the study table's modification level is updated and the dialog
            // stays open for further edits.
            if (!QCViewerUtil.showConfirmDialog())
            {
                itsDicomStudyTable.updateModificationLevel();
                return;
            }

            // The destination patient demographics are passed along with the modifications.
            aModificationSet.put(0x00100010, itsDestinationStudy.getPatientName());
            // These destination patient tags are put after the study modifications, so they
            // replace any same-keyed entries.
            aModificationSet.put(0x00100020, itsDestinationStudy.getPatientID());
            aModificationSet.put(0x00100021, itsDestinationStudy.getPtIDIssuer());
            aModificationSet.put(0x00100030, itsDestinationStudy.getPatientBirthDate());
            aModificationSet.put(0x00100040, itsDestinationStudy.getPatientSex());
            // The dialog is disposed before createNewStudy runs, so it is already closed whatever
            // that call does.
            dispose();

            // A source study found in the prior study list is also treated as belonging to the
            // current patient, even when the UID comparison in the constructor failed.
            if (!isCurrentPatient)
            {
                final String aSourceStudyInstanceUID = ((Series) itsSelectedObjects.get(0)).getStudyInstanceUID();
                for (QCEditorStudy aQcEditorStudy : itsQCEditorWindowPanel.getPriorStudyList())
                {
                    if (aSourceStudyInstanceUID.equals(aQcEditorStudy.getStudyInstanceUID()))
                    {
                        isCurrentPatient = true;
                        break;
                    }
                }
            }
            itsQCEditorWindowPanel.createNewStudy(itsSelectedObjects, aModificationSet, isCurrentPatient);
        }
        else if (itsHierarchyFlag == QcOperationLevel.NEWPATIENT_AND_STUDY)
        {
            // Patient edits are merged over the study-level map. If the patient table has no
            // edits, null is passed on and the study-level entries are dropped, so only the
            // patient-exists message appears.
            if (aPatientLevelModifications != null)
            {
                aModificationSet.putAll(aPatientLevelModifications);
                if (itsDestinationTorvodorStudy != null)
                {
                    aModificationSet.put(125, "true");
                }
                performPatientCreation(aModificationSet);
            }
            else
            {
                performPatientCreation(aPatientLevelModifications);
            }
        }
        // Reached on every path except the early returns above.
        itsDicomStudyTable.repaint();
        itsDicomPatientTable.repaint();
    }
    /**
     * To create a new patient.
     *
     * @param aPatientLevelModifications a map containing patient level modifications.
     */
    private void performPatientCreation(final Map<Integer, String> aPatientLevelModifications)
    {
        // A null map, meaning no patient edits, is reported with the patient-exists message.
        if (aPatientLevelModifications == null)
        {
            showPatientExistsMessageDialog();
        }
        else
        {
            // Works on a copy, so the later puts of keys 124 and 126 never alter the caller's map,
            // which may come straight from the patient table.
            Map<Integer, String> aModificationSet = new HashMap<>();
            aModificationSet.putAll(aPatientLevelModifications);
            // parseBoolean yields false for a missing key or any value other than "true" in any
            // case. So the "only order" path applies only when key 125 was put as "true" upstream.
            final boolean isOnlyOrder = Boolean.parseBoolean(aModificationSet.get(125));
            final boolean patientIdentityTagsModified = QCModelOperationsUtil.
                    arePatientIdentityTagsModified(itsSourceStudy, aModificationSet);
            // A new patient is created only if the identity tags differ from the source study or
            // key 125 is "true". Otherwise the patient-exists message is shown and the dialog
            // stays open.
            if (!isOnlyOrder && !patientIdentityTagsModified)
            {
                showPatientExistsMessageDialog();
            }
            else
            {
                if (!QCViewerUtil.showConfirmDialog())
                {
                    itsDicomPatientTable.updateModificationLevel();
                    return;
                }
                // Key 124 records as "true"/"false" whether the patient identity tags differ from
                // the source study.
                aModificationSet.put(124,
                        patientIdentityTagsModified + "");
                // Key 126 is set again here because the NEWPATIENT_ONLY path calls this method
                // directly, without the map built in performStudyCreation.
                aModificationSet.put(
                    126,
                    Boolean.valueOf(itsUpdateOrderAndReportFlag).toString());
                String isPatientExist = null;
    
                if (itsHierarchyFlag == QcOperationLevel.NEWPATIENT_ONLY)
                {
                    // A result of "-1" is reported as an existing patient and keeps the dialog
                    // open. Any other result closes it.
                    isPatientExist = itsQCEditorWindowPanel.moveStudies(itsSelectedObjects, 0, true, aModificationSet);
                    if (isPatientExist.equalsIgnoreCase("-1"))
                    {
                        showPatientExistsMessageDialog();
                    }
                    else
                    {
                        dispose();
                    }
                }
                else if (itsHierarchyFlag == QcOperationLevel.NEWPATIENT_AND_STUDY)
                {
                    final QCEditorStudy aNewStudy = 
                            itsQCEditorWindowPanel.createNewPatientAndStudy(itsSelectedObjects, aModificationSet);
                    // A null result leaves the dialog open with no message. The new study is
                    // disposed last, after the status update and refresh have used it.
                    if (aNewStudy != null)
                    {
                        dispose();
                        itsQCEditorWindowPanel.getStudyManager().updateStudyStatus(aNewStudy);
                        itsQCEditorWindowPanel.refreshCurrentStudy(new QCEditorWindowPanel.QCOperation(
                            QCOperationConstants.QCOperationsType.NEW, QcOperationLevel.NEWPATIENT_AND_STUDY));
                        aNewStudy.dispose();
                    }
                }
            }
        }
    }

    /**
     * Display the message box for patient already exist.
     */
    public static void showPatientExistsMessageDialog()
    {
        String aErrorMessage = "<html><p align='center'>The selected Patient attribute values match an existing "
        + "patient in the system, so a new patient with these values cannot be created.<br>";
        aErrorMessage += " Please modify Patient's Name, Patient's ID and/or Issuer of Patient's ID and click "
        + "Ok, or initiate a Merge operation.</p></html>";
        // Static, and shown on the event thread, so it can be called from outside this dialog.
        SynthDialog.showMessageDialogInEventThread(aErrorMessage, "Example Imaging Suite", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Asks the user whether to continue creating the study.
     *
     * @return boolean.
     */
    private boolean canProceedStudyCreation()
    {
        return showStudytExistsWarningMessage();
    }

    /**
     * Display warning message dialog for unchanged study demographics.
     *
     * @return boolean
     */
    private boolean showStudytExistsWarningMessage()
    {
        final String aWarningMessage = "The new study demographics are the exact same as original's \n"
        + "Are you sure to continue?";

        final int aConfirmation = SynthDialog.showConfirmDialog(this, aWarningMessage,
                "Example Imaging Suite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only Yes returns true. No, or closing the box, returns false.
        return (aConfirmation == JOptionPane.YES_OPTION);
    }
    
    /**
     * Class that provides listener for the QCDefineNewObjectsDialog buttons.
     * 
     * @see ActionListener
     */
    private class QCButtonListener implements ActionListener, TableValidationListener
    {
        /**
         * @see ActionListener#actionPerformed(ActionEvent)
         */
            @Override
        public void actionPerformed(final ActionEvent theEvent)
        {
            final Object aSource = theEvent.getSource();
            // Any event that is not the OK panel's "OK" command closes the dialog.
            if (Objects.equals(aSource, itsOkCancelPanel) && Objects.equals(theEvent.getActionCommand(), "OK"))
            {
                // NEWPATIENT_ONLY goes straight to patient creation. Other levels go through
                // performStudyCreation, which passes NEWPATIENT_AND_STUDY on to
                // performPatientCreation.
                if (itsHierarchyFlag == QcOperationLevel.NEWPATIENT_ONLY)
                {
                    performPatientCreation(itsDicomPatientTable.getModifications());
                }
                else
                {
                    performStudyCreation();
                }
            }
            else
            {
                QCDefineNewObjectsDialog.this.dispose();
            } 
        }

        /**
         * @see TableValidationListener#tableValidated(TableValidationEvent)
         */
            @Override
        public void tableValidated(final TableValidationEvent theValidationEvent)
        {
            // OK is enabled only when the user has the QC privilege and the latest validation
            // of each table passed.
            itsTableValidationStatus.put(this, Boolean.valueOf(theValidationEvent.isTableValidateResult()));
            itsOkCancelPanel.getBtnOk().setEnabled(
                    QCEditorWindowPanel.isUserHasQcOperationPriv() && !itsTableValidationStatus.containsValue(Boolean.FALSE));
            // Empty messages and "undefined" in any case are not shown.
            if (!StringUtils.isNullOrEmpty(theValidationEvent.getMessage()) && 
                    !"undefined".equalsIgnoreCase(theValidationEvent.getMessage()))
            {
                SynthDialog.showMessageDialogInEventThread(QCDefineNewObjectsDialog.this,
                        theValidationEvent.getMessage(), "Example Imaging Suite",
                        theValidationEvent.getMessageType(), false);
            }
        }
        
    }
    /**
     * Sets patient and study attributes.
     *
     * @param theEditorPatientTableModel the patient table model to populate.
     * @param theEditorStudyTableModel the study table model to populate.
     */
    private void setPatientAndStudyAttributes(final DICOMEditorPatientModel theEditorPatientTableModel,
            final DICOMEditorStudyModel theEditorStudyTableModel)
    {
        // Prefilling happens only when a destination study is given. Patient rows 0 to 4 of column
        // 4 take name, ID, issuer, birth date and sex, with null or empty values shown as "".
        if (itsDestinationTorvodorStudy != null)
        {
            theEditorPatientTableModel.setValueAt(
                StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getPatientName()) 
                ? "" : itsDestinationTorvodorStudy.getPatientName(), 0,
                4);
            theEditorPatientTableModel.setValueAt(
                StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getPatientID()) 
                ? "" : itsDestinationTorvodorStudy.getPatientID(), 1,
                4);
            theEditorPatientTableModel.setValueAt(
                StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getPtIDIssuer()) 
                ? "" : itsDestinationTorvodorStudy.getPtIDIssuer(), 2,
                4);
            // Non-digits are stripped from the birth date, e.g. "1970-01-31" becomes "19700131".
            theEditorPatientTableModel.setValueAt(
                StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getPatientBirthDate()) 
                ? "" : itsDestinationTorvodorStudy.getPatientBirthDate().replaceAll("[^0-9]", ""), 
                3, 4);
            theEditorPatientTableModel.setValueAt(
                StringUtils.isNullOrEmpty(itsDestinationTorvodorStudy.getPatientSex()) 
                ? "" : itsDestinationTorvodorStudy.getPatientSex(), 4,
                4);
    
            // Study rows 2, 4, 6 and 8 are prefilled only for an accession merge. Row 8 takes the
            // patient age from the source study, not the destination.
            if (itsUpdateAccessionFlag)
            {
                theEditorStudyTableModel.setValueAt(StringUtils.isNullOrEmpty(
                        itsDestinationTorvodorStudy.getAccessionNumber()) 
                        ? "" : itsDestinationTorvodorStudy.getAccessionNumber(),
                2,
                4);
                theEditorStudyTableModel.setValueAt(StringUtils.isNullOrEmpty(
                        itsDestinationTorvodorStudy.getReferPhysician()) 
                        ? "" : itsDestinationTorvodorStudy.getReferPhysician(),
                4,
                4);
                theEditorStudyTableModel.setValueAt(StringUtils.isNullOrEmpty(
                        itsDestinationTorvodorStudy.getStudyDescription()) 
                        ? "" : itsDestinationTorvodorStudy.getStudyDescription(),
                6,
                4);
                theEditorStudyTableModel.setValueAt(StringUtils.isNullOrEmpty(itsSourceStudy.getPatientAge()) 
                        ? "" : itsSourceStudy.getPatientAge(),
                8,
                4);
            }
        }
    }


}
