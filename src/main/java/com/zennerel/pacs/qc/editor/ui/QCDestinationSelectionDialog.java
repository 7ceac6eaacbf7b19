/*
 * A modal dialog for picking the destination of a QC move or merge for selected images, series,
 * studies or patients. The constructor takes the operation level from the type of the first
 * selected object and builds two areas: a patient search panel, and a destination tree whose
 * patient nodes come from the owner's study lists after studies not eligible for QC are filtered
 * out. A search runs a server patient query on a worker thread, then rebuilds the tree on the
 * event thread. Each tree selection updates the content table and decides whether OK is enabled,
 * based on node type, privileges and a patient identity check that may report back later through a
 * callback. OK dispatches to the move or merge handler, which usually disposes this dialog before
 * opening a follow-up confirmation or definition dialog.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.synth.osc.ui.DateRangeChangedEvent;
import com.torvodor.viewer.synth.osc.ui.DateRangeItemChangeListener;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationsType;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCEditorTable.QCTableType;
import com.zennerel.pacs.qc.editor.table.QCStudySeriesDataModel;
import com.zennerel.pacs.qc.editor.table.QCTable;
import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;
import com.zennerel.pacs.qc.editor.tree.QCFormatTextUtil;
import com.zennerel.pacs.qc.editor.tree.QCTreeCellRenderer;
import com.zennerel.pacs.qc.editor.tree.QCTreeNewPatientNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeOrderNode;
import com.zennerel.pacs.qc.editor.tree.QCTreePatientNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeSeriesNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeStudyNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeTopLevelNode;
import com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog;
import com.zennerel.pacs.qc.editor.ui.move.QCMoveDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Implementing the node-change listener lets the tree nodes call nodeChanged after their content
 * changes; addTreeControl and the search update pass this dialog to the node builders for that
 * purpose.
 */
public class QCDestinationSelectionDialog extends SynthDialog implements DefaultQCTreeNode.QCNodeChangeListener {
    private static final long serialVersionUID = 2410025925643659976L;

    private static final Logger itsLogger = Logger.getLogger(QCDestinationSelectionDialog.class);
    private static final int NO_MODIFIER = 0;
    private static final boolean ON_KEY_PRESS = false;
    /**
     * Enter with no modifiers. The false release flag makes the stroke match the key press rather
     * than the release. initializeGUI binds it in the Search button's input map.
     */
    private static final KeyStroke ENTER_PRESSED = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
            NO_MODIFIER, ON_KEY_PRESS);

    private JPanel itsSelectorMainPanel;
    private JPanel itsSearchPanel;
    private QCTable itsQCTable;
    private CheckBoxList itsCheckBoxList;
    private RoundedTextField itsPatientNameField;
    private RoundedTextField itsMRNTextField;
    private RoundedTextField itsAccessionNoTextField;
    private JTree itsQCTree;
    /**
     * Set only when images or series are selected and null for study or patient selections. For
     * that reason the search update checks it before reading its series UID.
     */
    private Series itsSeries;
    /**
     * The source study, which the constructor sets for all four selectable types. Move checks
     * compare destination UIDs against it, and the window title reads its description.
     */
    private Study itsStudy;
    /**
     * The editor panel that supplies the study lists, study manager and server URL, runs the QC
     * state checks and carries out the actual move and merge calls.
     */
    private QCEditorWindowPanel itsOwner;
    private String itsServerName;
    /**
     * The hidden root of the destination tree. It is created once in initComponents, and
     * refreshTreeNode clears and refills this same instance after every search or reset.
     */
    private QCTreeTopLevelNode itsRootNode;
    private SpinningProgressIndicator itsSpinningProgressIndicator;
    private QcOperationLevel itsOperationLevel;
    private QCOperationsType itsQCOperationsType;
    /**
     * The raw selection list. Only the type of element 0 sets the operation level, and the move
     * and merge handlers cast element 0 to the type that level implies, such as Image at image
     * level or Series at series level.
     */
    private List itsSelectedObjects;
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    /**
     * Filled as a side effect of getDateRangeList. initComponents reads it straight afterwards to
     * decide whether the date panel offers custom start and end fields.
     */
    private Vector<String> itsDateRangeListProperty;

    /**
     * This method computes the maximum depth of the destination tree which should be displayed
     * base on the current operation type and level.
     */
    private static QcOperationLevel getDepthOfQCTreeToDisplay(QcOperationLevel operationLevel,
                                                              QCOperationsType operationType) {

        // Moves show the level above the source, because the destination is a container; merges
        // show the source's own level. Example: a series-level MOVE gives STUDYLEVEL, so the user
        // picks a study, while a series-level MERGE gives SERIESLEVEL, so the user picks a series.
        // Image operations always stop at series nodes.
        if (operationLevel == QcOperationLevel.PATIENTLEVEL) {
            return operationLevel;

        } else if (operationLevel == QcOperationLevel.STUDYLEVEL) {

            if (operationType == QCOperationsType.MOVE) {
                return QcOperationLevel.PATIENTLEVEL;
            }

            return operationLevel;

        } else if (operationLevel == QcOperationLevel.SERIESLEVEL) {

            if (operationType == QCOperationsType.MOVE) {
                return QcOperationLevel.STUDYLEVEL;
            }

            return operationLevel;

        } else if (operationLevel == QcOperationLevel.IMAGELEVEL) {
            return QcOperationLevel.SERIESLEVEL;
        }

        // Reached for any level other than the four checked above. In that case the whole tree is
        // shown down to image depth.
        itsLogger.warn("Could not determine the depth of QC tree to display given operationLevel " +
                operationLevel.toString() + " and operationType " + operationType.toString() +
                ".  Displaying the full depth of the tree.");

        return QcOperationLevel.IMAGELEVEL;
    }

    /**
     * The fallback list of date-range tokens. Joined into one string, it is also the default value
     * for the server date-range property read in getDateRangeList.
     */
    private static final List<String> DEFAULTDATERANGES = Arrays.asList( //Relative timespans, ex: 3d
            "3h",
            "12",
            "24",
            "3d",
            "7",
            "15",
            "30",
            "60",

            //Various preset options
            OSCQueryPageSearchPanel.DateRangeType.LAST6MONTHS.toString(),
            OSCQueryPageSearchPanel.DateRangeType.LAST12MONTHS.toString(),
            OSCQueryPageSearchPanel.DateRangeType.THISMONTH.toString(),
            OSCQueryPageSearchPanel.DateRangeType.LASTMONTH.toString(),
            OSCQueryPageSearchPanel.DateRangeType.THISYEAR.toString(),
            OSCQueryPageSearchPanel.DateRangeType.LASTYEAR.toString(),

            //Custom: show text fields
            OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString(),

            //No date criteria specified
            OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION.toString()
    );

    private JSplitPane itsSplitPane;
    /**
     * Its state is saved as the updateOrderReport preference when a study move or a merge starts.
     * The getDicomPatientInfo overloads also send it under key 126.
     */
    private JCheckBox itsUpdateOrderAndReportCheckBox;
    private OkCancelPanel itsOkCancelPanel;
    private OkCancelPanel itsSearchCancelPanel;
    /**
     * Written by the identity-check callbacks in ButtonListener and later passed to QCMoveDialog
     * and QCDefineNewObjectsDialog. It stays null until a check has completed for a selected node.
     */
    private IdentityStatus itsIdentityStatus;
    /**
     * Both privilege flags are read once at construction and then combined when the OK button is
     * enabled for moves.
     */
    private boolean hasMergeMoveSplitPriv;
    private boolean hasMoveBetweenPatientsPriv;

    /**
     * The constructor is private, so showDialog, which runs the pre-checks first, is the only way
     * in.
     */
    private QCDestinationSelectionDialog(List theSelectedObjects, QCEditorWindowPanel theOwner, QCOperationsType theOperationType) {

        // Only the first element is examined. A Patient selection reaches its study through the
        // patient's owner. If the element matches none of the four types, the level stays null.
        Object selectedObject = theSelectedObjects.get(0);
        if (selectedObject instanceof Image) {
            itsOperationLevel = QcOperationLevel.IMAGELEVEL;
            itsSeries = ((Image) selectedObject).getOwner();
            itsStudy = itsSeries.getOwner();

        } else if (selectedObject instanceof Series) {
            itsOperationLevel = QcOperationLevel.SERIESLEVEL;
            itsSeries = (Series) selectedObject;
            itsStudy = itsSeries.getOwner();

        } else if (selectedObject instanceof QCEditorStudy) {
            itsOperationLevel = QcOperationLevel.STUDYLEVEL;

            itsStudy = ((QCEditorStudy) selectedObject).getStudy();

        } else if (selectedObject instanceof Patient) {
            itsOperationLevel = QcOperationLevel.PATIENTLEVEL;

            itsStudy = ((Patient) selectedObject).getOwner().getStudy();
        }

        itsOwner = theOwner;
        itsSelectedObjects = theSelectedObjects;
        itsQCOperationsType = theOperationType;
        // The server URL is reached through the owner chain. PatientServerSearchThread skips the
        // query when this value is empty.
        itsServerName = itsOwner.getOwner().getOwner().getStudyLocator().getServerURL();
        hasMergeMoveSplitPriv = QCEditorWindowPanel.isUserHasMergeMoveSplitPriv();
        hasMoveBetweenPatientsPriv = QCEditorWindowPanel.isUserHasMoveBetweenPatientsPriv();

        // Components must exist before listeners are attached to them. Selecting row 0 last fires
        // valueChanged once, so the table and OK button reflect the first node from the start.
        initComponents();
        initListeners();
        itsQCTree.setSelectionRow(0);
    }

    private void initListeners() {
        ButtonListener aButtonListener = new ButtonListener();
        itsOkCancelPanel.addActionListener(aButtonListener);
        itsSearchCancelPanel.addActionListener(aButtonListener);
        itsQCTree.addTreeSelectionListener(aButtonListener);
        // When Custom is chosen and the divider sits left of 530 pixels, the search panel is
        // widened to 530. Example: from the initial 310 the divider moves to 530, while a divider
        // the user has already dragged to 600 stays where it is.
        itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener() {
            public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent) {
                DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
                if (aSelectedObject != null) {
                    // Widen the search panel for the custom date fields
                    if (aSelectedObject.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM
                            && itsSplitPane.getDividerLocation() < 530) {
                        itsSplitPane.setDividerLocation(530);
                    }
                }
            }
        });
    }

    /**
     * Builds the list of date-range choices from the server property, falling back to the
     * defaults, and stores the raw tokens in itsDateRangeListProperty for initComponents.
     */
    private Vector<DateRange> getDateRangeList() {
        Vector<DateRange> aDateRangeList = new Vector<DateRange>();

        // List.toString yields a bracketed, comma-separated form; stripping the brackets leaves a
        // plain comma list that can serve as the property's default value.
        String aDefaultDateRangesAsString = DEFAULTDATERANGES.toString().replace("[", "").replace("]", "");
        String aServerDateRangesProperty = PreferenceManager.getInstance().
                getServerConfiguration().
                getTorvodorServerProperty("Torvodor.Query.DateRanges", aDefaultDateRangesAsString);

        // An empty or null server value does not fall back to the defaults. It goes to the else
        // branch, which offers only the no-restriction choice.
        if (!StringUtils.isNullOrEmpty(aServerDateRangesProperty)) {
            // Tokens are trimmed and upper-cased, then split on any run of spaces or commas.
            // Example: "3d,  7" becomes the two tokens "3D" and "7".
            aServerDateRangesProperty = aServerDateRangesProperty.trim().toUpperCase();
            try {
                String[] aDateRangeListProperty = aServerDateRangesProperty.split("[ ,]+");
                itsDateRangeListProperty = new Vector<String>(Arrays.asList(aDateRangeListProperty));
            } catch (PatternSyntaxException anException) {
                itsLogger.warn("Unable to parse server property Torvodor.Query.DateRanges: " +
                        aServerDateRangesProperty + ".  Using default value.");
                // If splitting fails, the defaults are used instead of the server value.
                itsDateRangeListProperty = new Vector<String>(DEFAULTDATERANGES);
            }
        } else {
            itsDateRangeListProperty = new Vector<String>();
            itsDateRangeListProperty.add(OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION.toString());
        }

        for (String aRequestedDateRange : itsDateRangeListProperty) {
            // Tokens that DateRange.fromString cannot turn into a range (it returns null) are
            // dropped without a message, so the combo box can be shorter than the configured list.
            DateRange aDateRange = DateRange.fromString(aRequestedDateRange);
            if (aDateRange != null) {
                aDateRangeList.addElement(aDateRange);
            }
        }

        return aDateRangeList;
    }

    /**
     * Creates the widgets and sets their initial state, then hands off to initializeGUI for
     * layout. It must run before initListeners, which attaches to these objects.
     */
    private void initComponents() {
        itsLogger.info("Displaying the Destinatin Selector Panel.");
        itsQCTree = new JTree();
        // The root is built from the source study's patient and is never shown, because
        // refreshTreeNode hides the root.
        itsRootNode = new QCTreeTopLevelNode(itsStudy.getOwner().getPatient());
        itsQCTree.setName("QCTree");

        itsSearchPanel = WidgetFactory.getInstance().getJPanel();
        itsPatientNameField = new RoundedTextField();
        itsPatientNameField.setToolTipText("Enter Patient Name");

        Vector<String> aDefinedIPIDList = RISIntegrationManager.getInstance().getPtIDIssuerValues();
        Vector<String> aCheckBoxListValues = new Vector<String>();

        // The IPID choices come from the RIS integration manager's issuer values. With none
        // defined, the checkbox list is empty.
        if (aDefinedIPIDList.size() > 0) {
            aCheckBoxListValues.addAll(aDefinedIPIDList);
        }
        itsCheckBoxList = new CheckBoxList(aCheckBoxListValues, false);
        itsMRNTextField = new RoundedTextField();
        itsMRNTextField.setToolTipText("Enter MRN number");

        itsAccessionNoTextField = new RoundedTextField();
        itsAccessionNoTextField.setToolTipText("Enter Accession Number");
        // Java evaluates arguments left to right, so getDateRangeList() runs and fills
        // itsDateRangeListProperty before the contains check in the next argument reads it.
        itsPatientStudyDatePanel = new DateRangeQueryPanel("Date Range:", getDateRangeList(),
                itsDateRangeListProperty.contains(OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString()), "", "", "", "", null, null);

        itsSplitPane = new JSplitPane();
        itsSplitPane.setContinuousLayout(true);

        itsUpdateOrderAndReportCheckBox = new JCheckBox("Keep links to orders");
        itsUpdateOrderAndReportCheckBox.setToolTipText("select the checkbox to update orders and reports also");
        // The checkbox starts from the saved updateOrderReport preference, false if unset.
        // moveStudies and performMergeOperation write the preference back.
        boolean aValue = PreferenceManager.getInstance().getPreferenceAsBoolean("updateOrderReport", false);
        itsUpdateOrderAndReportCheckBox.setSelected(aValue);

        itsOkCancelPanel = new OkCancelPanel();

        itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel to dispose");
        // The OK button is relabelled Move or Merge to match the operation. For any other type it
        // keeps the panel's default text.
        if (itsQCOperationsType == QCOperationsType.MOVE) {
            itsOkCancelPanel.getBtnOk().setToolTipText("Click to move");
            itsOkCancelPanel.getBtnOk().setName("jButton_QCDestinationMoveButton");
            itsOkCancelPanel.getBtnOk().setText("Move");
        } else if (itsQCOperationsType == QCOperationsType.MERGE) {
            itsOkCancelPanel.getBtnOk().setToolTipText("Click to merge");
            itsOkCancelPanel.getBtnOk().setName("jButton_QCDestinationMergeButton");
            itsOkCancelPanel.getBtnOk().setText("Merge");

        }

        // OK starts disabled. Only ButtonListener.valueChanged enables it, after it has checked
        // the selected node.
        itsOkCancelPanel.getBtnOk().setEnabled(false);
        initializeGUI();
    }

    /**
     * Lays out the search panel, the tree and table, the checkbox and the OK panel, then sizes and
     * titles the dialog and builds the first tree. Any exception is logged, which can leave the
     * dialog partly built.
     */
    private void initializeGUI() {
        try {
            setModal(true);

            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[]{0.1, 0.0};
            thisLayout.columnWeights = new double[]{0.1, 0.1};
            getContentPane().setLayout(thisLayout);

            itsSelectorMainPanel = WidgetFactory.getInstance().getJPanel();
            GridBagLayout aLayout = new GridBagLayout();
            aLayout.rowWeights = new double[]{0.1, 0.0};
            aLayout.columnWeights = new double[]{0.0, 0.1, 0.1};
            itsSelectorMainPanel.setLayout(aLayout);

            //Search
            {
                // Rows of the search panel: date range at 0, name at 1, IPID list at 2 spanning
                // rows 2 and 3, MRN at 4, accession at 5 and buttons at 6.
                int aGridY = 0;

                GridBagLayout aGbgLayout = new GridBagLayout();
                aGbgLayout.rowWeights = new double[]{0.0, 0.0, 0.2, 0.0};
                aGbgLayout.columnWeights = new double[]{0.0, 0.0, 0.1};
                itsSearchPanel.setLayout(aGbgLayout);

                itsSearchPanel.add(itsPatientStudyDatePanel,
                        new GridBagConstraints(0, aGridY, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

                JLabel aPatientNameLabel = WidgetFactory.getInstance().getJLabel("Patient Name:");
                aPatientNameLabel.setToolTipText("Patient Name:");
                itsSearchPanel.add(aPatientNameLabel,
                        new GridBagConstraints(0, ++aGridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

                itsSearchPanel.add(itsPatientNameField,
                        new GridBagConstraints(2, aGridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));

                JLabel aIpidLabel = WidgetFactory.getInstance().getJLabel("IPID:");
                aIpidLabel.setToolTipText("IPID:");
                itsSearchPanel.add(aIpidLabel,
                        new GridBagConstraints(0, ++aGridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

                JScrollPane aIPIDScrollPane = new JScrollPane(itsCheckBoxList);
                aIPIDScrollPane.setBorder(BorderFactory.createEtchedBorder());
                aIPIDScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                aIPIDScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                aIPIDScrollPane.setPreferredSize(new Dimension(130, 55));
                itsSearchPanel.add(aIPIDScrollPane,
                        new GridBagConstraints(2, aGridY, 2, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

                JLabel aMRNLabel = WidgetFactory.getInstance().getJLabel("MRN:");
                aMRNLabel.setToolTipText("MRN:");

                // Two increments are needed because the IPID scroll pane above has a grid height
                // of 2. One increment would put MRN on top of the list's second row.
                ++aGridY;
                ++aGridY;

                itsSearchPanel.add(aMRNLabel,
                        new GridBagConstraints(0, aGridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
                itsSearchPanel.add(itsMRNTextField,
                        new GridBagConstraints(2, aGridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

                JLabel anAccessionNoLabel = WidgetFactory.getInstance().getJLabel("Accession Number:");
                anAccessionNoLabel.setToolTipText("Accession Number:");
                itsSearchPanel.add(anAccessionNoLabel,
                        new GridBagConstraints(0, ++aGridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

                itsSearchPanel.add(itsAccessionNoTextField,
                        new GridBagConstraints(2, aGridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

                // The second OkCancelPanel is relabelled, so its OK button acts as Clear and its
                // Cancel button as Search. ButtonListener maps the OK and CANCEL action commands
                // from this panel accordingly.
                itsSearchCancelPanel = new OkCancelPanel();
                itsSearchCancelPanel.getBtnOk().setText("Clear");
                itsSearchCancelPanel.getBtnOk().setToolTipText("Click to clear all fields");

                itsSearchCancelPanel.getBtnCancel().setText("Search");
                itsSearchCancelPanel.getBtnCancel().setToolTipText("Click for the patient search");
                InputMap aInputMap = itsSearchCancelPanel.getBtnCancel().getInputMap();
                aInputMap.put(ENTER_PRESSED, "Enter");
                // Making Search the default button means Enter runs a search rather than
                // confirming the move or merge.
                getRootPane().setDefaultButton(itsSearchCancelPanel.getBtnCancel());

                itsSearchPanel.add(itsSearchCancelPanel,
                        new GridBagConstraints(2, ++aGridY, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

                QCEditorPanelUtil.setEtchedTitledBorder(itsSearchPanel, "Patient Search");

                JPanel aRightPanel = WidgetFactory.getInstance().getJPanel();

                itsQCTree.setBorder(BorderFactory.createEtchedBorder());

                itsQCTable = new QCTable();
                JPanel aTreeTablePanel = new DSPTreeTablePanel(itsQCTree, itsQCTable);
                aRightPanel.setLayout(new BorderLayout());

                JLabel aTreePanelTitle = new JLabel("Please select the destination:");
                aTreePanelTitle.setFont(new Font("Tahoma", Font.BOLD, 12));
                aTreePanelTitle.setBackground(new Color(55, 55, 55));
                aRightPanel.add(aTreePanelTitle, BorderLayout.NORTH);
                aRightPanel.add(aTreeTablePanel, BorderLayout.CENTER);

                itsSplitPane.setLeftComponent(itsSearchPanel);
                itsSplitPane.setDividerLocation(310);
                itsSplitPane.setResizeWeight(0.20);

                // A merge without the between-patients privilege can only be enabled for the same
                // patient (see canEnableMergeButton). The search panel is therefore hidden and the
                // divider collapsed to zero width.
                if (!QCEditorWindowPanel.isUserHasMergeBetweenPatientsPriv() && itsQCOperationsType == QCOperationsType.MERGE) {
                    itsSearchPanel.setVisible(false);
                    itsSplitPane.setDividerLocation(0);
                    itsSplitPane.setDividerSize(0);
                }

                itsSplitPane.setRightComponent(aRightPanel);
                itsSelectorMainPanel.add(itsSplitPane,
                        new GridBagConstraints(0, 0, 2, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

                getContentPane().add(itsSelectorMainPanel,
                        new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

                // The "Keep links to orders" checkbox appears only for a study-level move and for
                // a study- or patient-level merge. In every other case its saved state is still
                // read but the user cannot change it.
                if ((itsQCOperationsType == QCOperationsType.MOVE && itsOperationLevel == QcOperationLevel.STUDYLEVEL) ||
                        itsQCOperationsType == QCOperationsType.MERGE &&
                                (itsOperationLevel == QcOperationLevel.STUDYLEVEL || itsOperationLevel == QcOperationLevel.PATIENTLEVEL)) {
                    getContentPane().add(itsUpdateOrderAndReportCheckBox,
                            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 10), 0, 0));
                }

                getContentPane().add(itsOkCancelPanel,
                        new GridBagConstraints(3, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 10), 0, 0));
                // The dialog itself is registered on the OK panel in addition to the
                // ButtonListener that initListeners adds later.
                itsOkCancelPanel.addActionListener(this);

                // Example: with a usable area of 1920 by 1040, the preferred size is 1910 by 520
                // and the minimum is 955 by 400.
                setPreferredSize(getPreferredDimension());
                setMinimumSize(new Dimension(getPreferredDimension().width / 2, 400));
                setTitle(getWindowTitle());
                addTreeControl();
            }
            pack();
        } catch (Exception anException) {
            itsLogger.warn("Error initializing QCDestinationSelectionDialog UI",
                    anException);
        }
    }

    /**
     * Calculates the preferred dimension of this dialog (always 50% of the usable screen height, and 10 pixels
     * narrower than the usable screen width)
     *
     * @return Dimension
     */
    private Dimension getPreferredDimension() {
        // The screen used is the one the mouse pointer is on, so on a multi-monitor setup the
        // dialog is sized for the monitor where the user clicked.
        Rectangle aUsableBounds = WindowUtils.getUsableBounds(MouseInfo.getPointerInfo().getDevice());
        return new Dimension(aUsableBounds.width - 10, aUsableBounds.height / 2);
    }

    /**
     * Builds the initial destination tree from the owner's study lists. The PCS studies come
     * first, then each MPI group, then each SP group, and each list is filtered for QC eligibility
     * before its patient node is built.
     */
    private void addTreeControl() {
        List<QCTreePatientNode> aPatientNodeList = new ArrayList<QCTreePatientNode>();
        List<Vector<QCEditorStudy>> spStudyList = itsOwner.getSpStudyList();
        List<Vector<QCEditorStudy>> mpiStudyList = itsOwner.getMpiStudyList();

        //Add nodes based on pcs studies
        List<QCEditorStudy> aStudyList = removeIneligibleQCStudies(itsOwner.getPcsStudyList());
        // The PCS node is built even when filtering has left no studies; only a null result is
        // skipped. The two boolean flags differ for each source: true/false here, false/true for
        // MPI and false/false for SP.
        QCTreePatientNode pcsPatNode = DefaultQCTreeNode.buildTreeRootNode(itsSeries, aStudyList,
                getDepthOfQCTreeToDisplay(itsOperationLevel, itsQCOperationsType), true, false, this);

        if (pcsPatNode != null) {
            aPatientNodeList.add(pcsPatNode);
        }

        //Add nodes based on mpi studies
        for (Vector<QCEditorStudy> studyList : mpiStudyList) {

            aStudyList = removeIneligibleQCStudies(studyList);
            // MPI and SP groups whose studies were all filtered out are skipped entirely, so no
            // empty patient node appears for them.
            if (!aStudyList.isEmpty()) {

                QCTreePatientNode mpiPatNode = DefaultQCTreeNode.buildTreeRootNode(itsSeries, aStudyList,
                        getDepthOfQCTreeToDisplay(itsOperationLevel, itsQCOperationsType), false, true, this);

                if (mpiPatNode != null) {
                    aPatientNodeList.add(mpiPatNode);
                }
            }
        }

        //Add nodes based on sp studies
        for (Vector<QCEditorStudy> studyList : spStudyList) {

            aStudyList = removeIneligibleQCStudies(studyList);
            if (!aStudyList.isEmpty()) {
                QCTreePatientNode spPatNode = DefaultQCTreeNode.buildTreeRootNode(itsSeries, aStudyList,
                        getDepthOfQCTreeToDisplay(itsOperationLevel, itsQCOperationsType), false, false, this);
                if (spPatNode != null) {
                    aPatientNodeList.add(spPatNode);
                }
            }
        }

        // The list cannot be empty here unless the PCS build returned null and every other group
        // was filtered out. In that case refreshTreeNode's get(0) would throw.
        refreshTreeNode(aPatientNodeList);
    }

    /**
     * Returns a copy of the given list without the studies that are ineligible for QC.
     * Removal criteria includes:
     * Studies that are locked and not opened in QC as Primary
     * Studies that are Jailed
     * Studies that are still to be retrieved
     */
    private List<QCEditorStudy> removeIneligibleQCStudies(List<QCEditorStudy> theStudyList) {
        // Filtering works on a copy, so the owner's study lists are never changed by this dialog.
        List<QCEditorStudy> anEligibleList = new ArrayList<QCEditorStudy>(theStudyList);

        Iterator<QCEditorStudy> anIterator = anEligibleList.iterator();
        while (anIterator.hasNext()) {
            // remove study if not eligible for QC
            if (!isEligibleForQC(anIterator.next().getStudyInstanceUID())) {
                // Removing through the iterator is what allows deleting during the loop without a
                // ConcurrentModificationException.
                anIterator.remove();
            }
        }

        return anEligibleList;
    }

    /**
     * A study is eligible only when all three checks pass. Example: a study that is not locked and
     * not jailed but is still queued for retrieval from the server URL is rejected by the third
     * check.
     */
    private boolean isEligibleForQC(String theStudyInstanceUID) {
        StudyManager aStudyManager = itsOwner.getStudyManager();

        //return true if not locked Primary, Jailed and not in QC Refetch Table
        return !itsOwner.isStudyLockedButNotOpenedInQcAsPrimary(theStudyInstanceUID) &&
                !aStudyManager.isJailedStudy(theStudyInstanceUID) &&
                !QCRequestManager.isStudyTobeRetrieved(itsOwner.getServerURL(), theStudyInstanceUID);
    }

    /**
     * Called from the worker thread. All tree changes are posted to the event thread because Swing
     * components must only be touched there.
     */
    private void updatePatientTreeBasedOnSearchResult(final ArrayList<PatientInfo> theStudySearchResult) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // A null or empty result shows a no-record message and leaves the current tree
                    // unchanged.
                    if (theStudySearchResult != null && !theStudySearchResult.isEmpty()) {
                        List<QCTreePatientNode> aPatientNodeList = new ArrayList<QCTreePatientNode>();

                        for (PatientInfo aPatientInfo : theStudySearchResult) {
                            if (aPatientInfo == null) {
                                continue;
                            }

                            // A patient-level merge skips filtering, so search results keep all
                            // their studies and patients appear even with no eligible study. Every
                            // other operation filters and may drop the patient.
                            if (!(itsQCOperationsType == QCOperationsType.MERGE && itsOperationLevel == QcOperationLevel.PATIENTLEVEL)) {
                                // remove any ineligible studies of the PatientInfo
                                removeIneligibleQCStudies(aPatientInfo);
                                if (!canShowPatientNode(aPatientInfo)) {
                                    continue;
                                }
                            }

                            // The UID is null for study and patient selections, since itsSeries is
                            // only set for images and series.
                            String aSeriesInstanceUID = (itsSeries != null) ? itsSeries.getSeriesInstanceUID() : null;
                            QCTreePatientNode aTorvodorPatientTeeNode = DefaultQCTreeNode.buildTreeRootNode(aPatientInfo,
                                    itsOwner.getServerURL(), getDepthOfQCTreeToDisplay(itsOperationLevel, itsQCOperationsType),
                                    aSeriesInstanceUID, itsOwner.getStudyManager(), QCDestinationSelectionDialog.this, itsOwner);

                            //add order nodes
                            DefaultQCTreeNode.addQCTreeOrderNode(aPatientInfo, aTorvodorPatientTeeNode);

                            aPatientNodeList.add(aTorvodorPatientTeeNode);
                        }

                        // If every result was skipped, the previous tree stays as it was.
                        // Otherwise the tree is replaced and row 0 is selected, which refreshes
                        // the table and OK button.
                        if (!aPatientNodeList.isEmpty()) {
                            refreshTreeNode(aPatientNodeList);
                            itsQCTree.setSelectionRow(0);
                        }

                    } else {
                        showMessageDialogInEventThread(QCDestinationSelectionDialog.this,
                                "No Patient record found", "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, false);
                    }
                } catch (Exception anException) {
                    itsLogger.error("Error while updating Destination tree", anException);
                }
            }
        });
    }

    /**
     * Decides whether a filtered search result gets a patient node. A patient with no remaining
     * studies is kept only for a study-level move, because it can still receive moved studies.
     */
    private boolean canShowPatientNode(PatientInfo thePatientInfo) {
        if (thePatientInfo.getTorvodorStudies().length == 0) {
            //Patient has no remaining studies, only show if this is QC Move at study level
            return (itsQCOperationsType == QCOperationsType.MOVE && itsOperationLevel == QcOperationLevel.STUDYLEVEL);
        }
        return true;
    }

    /**
     * Removes the studies that are ineligible for QC from the given PatientInfo.
     * Remove criteria includes:
     * Studies that are not online
     * Studies that are locked and not opened in QC as Primary
     *
     * @param thePatientInfo the PatientInfo
     */
    private void removeIneligibleQCStudies(PatientInfo thePatientInfo) {
        // The enhanced for evaluates getTorvodorStudies() once, so removing studies through the
        // PatientInfo does not disturb this loop's array. Unlike the list version, this does not
        // check jailed or to-be-retrieved studies; the search excludes jailed studies through its
        // criteria instead.
        for (TorvodorStudy aStudy : thePatientInfo.getTorvodorStudies()) {
            // remove study if not eligible for QC
            if (!QCViewerUtil.isOnlineStudy(aStudy) || itsOwner.isStudyLockedButNotOpenedInQcAsPrimary(aStudy.getStudyInstanceUID())) {
                // The study is removed through the PatientInfo, so canShowPatientNode and the node
                // builder later see only the studies that remain.
                thePatientInfo.removeTorvodorStudy(aStudy);
            }
        }
    }

    /**
     * Replaces the tree contents with the given patient nodes under the existing root and installs
     * a fresh model each time. The list must hold at least one node, because the single-node path
     * calls get(0).
     */
    private void refreshTreeNode(List<QCTreePatientNode> thePatientNodeList) {
        if (itsRootNode == null) {
            return;
        }
        // Old nodes are cleared first, so results from a previous search never mix with the new
        // ones.
        itsRootNode.removeAllChildren();

        // For moves a "new patient" node is added first. With the root hidden, it becomes row 0,
        // which is what the constructor and the search update select.
        if (itsQCOperationsType == QCOperationsType.MOVE) {
            QCTreeNewPatientNode aQcTreeNewPatientNode = new QCTreeNewPatientNode();
            itsRootNode.add(aQcTreeNewPatientNode);
        }

        // Both branches add every node; the else branch handles the case of exactly one.
        if (thePatientNodeList.size() > 1) {
            for (QCTreePatientNode aQcTreePatientNode : thePatientNodeList) {
                itsRootNode.add(aQcTreePatientNode);
            }
        } else {
            itsRootNode.add(thePatientNodeList.get(0));
        }

        // A new DefaultTreeModel is installed on each call. That resets expansion state and fires
        // a selection change if the old selection disappears.
        TreeModel itsQCTreeModel = new DefaultTreeModel(itsRootNode);
        itsQCTree.setModel(itsQCTreeModel);
        itsQCTree.setRootVisible(false);

        if (itsQCOperationsType == QCOperationsType.MOVE) {

            // Root's first child is the new-patient node, and getNextNode walks pre-order to the
            // first real patient node. Taking the parent of that node's first leaf gives the
            // lowest non-leaf node on its first branch, which is expanded so the first
            // destinations are visible.
            DefaultQCTreeNode aSelectNewPatientNode = (DefaultQCTreeNode) ((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()).getFirstChild();
            DefaultQCTreeNode aSelectFirstStudyNode = (DefaultQCTreeNode) aSelectNewPatientNode.getNextNode().getFirstLeaf().getParent();

            // At study level the destinations are patient nodes, so no further expansion is
            // needed.
            if (itsOperationLevel != QcOperationLevel.STUDYLEVEL) {
                itsQCTree.expandPath(new TreePath(aSelectFirstStudyNode.getPath()));
            }
        }
        itsQCTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        itsQCTree.setCellRenderer(new QCTreeCellRenderer());
    }

    /**
     * Clears every search input and resets the date panel. The tree is left as it is until the
     * next search.
     */
    private void clearAll() {
        itsCheckBoxList.reset();
        itsPatientNameField.setText("");
        itsMRNTextField.setText("");
        itsAccessionNoTextField.setText("");
        itsPatientStudyDatePanel.reset();
    }

    /**
     * Builds search criteria from the filled inputs and tracks whether any real filter was
     * entered. If one was, it starts a background server search; otherwise it may rebuild the tree
     * from the owner's own studies.
     */
    private void searchPatient() {
        MultivariantSearchCriteria aMVSearchCriteria = null;
        boolean aSearchCriteriaIsEntered = false;

        aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aMVSearchCriteria.setConsolidatePatientIdentity(false);

        String aPatientName = itsPatientNameField.getText();
        if (!StringUtils.isNullOrEmpty(aPatientName)) {
            aMVSearchCriteria.setPatientName(aPatientName);
            aSearchCriteriaIsEntered = true;
        }
        // Several selected issuers are joined with a backslash. The value "Any" means no issuer
        // filter and does not count as a criterion.
        String aSelectedCheckBoxValue = itsCheckBoxList.getSelectedItems("\\");
        if (!StringUtils.isNullOrEmpty(aSelectedCheckBoxValue) && !aSelectedCheckBoxValue.equals("Any")) {
            aMVSearchCriteria.setPtIDIssuer(aSelectedCheckBoxValue);
            aSearchCriteriaIsEntered = true;
        }
        String aMRN = itsMRNTextField.getText();
        if (!StringUtils.isNullOrEmpty(aMRN)) {
            aMVSearchCriteria.setPatientID(aMRN);
            aSearchCriteriaIsEntered = true;
        }
        String aAccessionNo = itsAccessionNoTextField.getText();
        if (!StringUtils.isNullOrEmpty(aAccessionNo)) {
            aMVSearchCriteria.setAccessionNumber(aAccessionNo);
            aSearchCriteriaIsEntered = true;
        }

        // These flags are set for every search: patients with orders or reports are included, and
        // jailed studies are excluded on the server side. That is why
        // removeIneligibleQCStudies(PatientInfo) does not check for jailing.
        aMVSearchCriteria.setAllowPatientWithOrderSearch("TRUE");
        aMVSearchCriteria.setAllowPatientWithReportSearch("TRUE");

        // Exclude the jailed studies
        aMVSearchCriteria.setExcludeJailedStudies("TRUE");

        // Any date range other than no-restriction counts as a criterion. A custom range is then
        // checked further below.
        DateRange aDateRange = itsPatientStudyDatePanel.getSelectedDateRange();
        if (aDateRange != null) {
            aMVSearchCriteria.setDateRange(aDateRange);

            if (aDateRange.getType() != OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION) {
                aSearchCriteriaIsEntered = true;
            }

            String aErrorString = itsPatientStudyDatePanel.getErrorString();
            boolean hasError = !StringUtils.isNullOrEmpty(aErrorString);

            // Custom range cases. With no dates, nothing counts as a criterion. With only a start
            // or only an end and no error, only that bound is set. With both and no error, both
            // are set. If the panel reports an error, nothing counts. Example: start "20240101"
            // with no end and no error sets only the start date.
            if (aDateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM) {
                String aStartDate = itsPatientStudyDatePanel.getStartDate();
                String anEndDate = itsPatientStudyDatePanel.getEndDate();
                if (aStartDate == null &&
                        anEndDate == null) {
                    aSearchCriteriaIsEntered = false;
                }
                if (aStartDate != null || anEndDate != null) {
                    if (!hasError && anEndDate == null) {
                        aMVSearchCriteria.setStartDate(aStartDate);
                    } else if (!hasError && aStartDate == null) {
                        aMVSearchCriteria.setEndDate(anEndDate);
                    } else if (!hasError && aStartDate != null && anEndDate != null) {
                        aMVSearchCriteria.setStartDate(aStartDate);
                        aMVSearchCriteria.setEndDate(anEndDate);
                    } else {
                        aSearchCriteriaIsEntered = false;
                    }
                }
            }
            // A date error is shown and the search is abandoned, even if other fields were filled.
            if (hasError) {
                showErrorMessage(aErrorString);
                return;
            }
        }

        // The spinner covers the split pane until the worker's finally block disposes it. The
        // thread gets maximum priority; the spinner field is overwritten on each search.
        if (aSearchCriteriaIsEntered) {
            try {
                itsSpinningProgressIndicator = new SpinningProgressIndicator(itsSplitPane);
                PatientServerSearchThread aVisionServerSearchThread = new PatientServerSearchThread(aMVSearchCriteria);
                Thread aThread = new Thread(aVisionServerSearchThread);
                aThread.setPriority(Thread.MAX_PRIORITY);
                aThread.start();

            } catch (Exception anException) {
                itsLogger.error("Exception occurred during search", anException);
            }
        } else if (((StringUtils.isNullOrEmpty(aPatientName)) && (aSelectedCheckBoxValue.equals("Any")) ||
                (StringUtils.isNullOrEmpty(aMRN)) || (StringUtils.isNullOrEmpty(aAccessionNo)) ||
                (aDateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION)) && (itsRootNode != null)) {
            // When its condition holds and the root exists, the tree is rebuilt from the owner's
            // own PCS, MPI and SP studies, as when the dialog opened.
            itsRootNode.removeAllChildren();
            addTreeControl();
        }
    }

    /**
     * The Runnable that runs the server patient query off the event thread and passes the results
     * to updatePatientTreeBasedOnSearchResult.
     */
    private class PatientServerSearchThread implements Runnable {
        private MultivariantSearchCriteria itsMVSearchCriteria;

        /**
         * Null criteria are rejected here, so run() never has to check for them.
         */
        private PatientServerSearchThread(MultivariantSearchCriteria theMVSearchCriteria) {
            if (theMVSearchCriteria == null) {
                throw new IllegalArgumentException("Parameter theMVSearchCriteria should not be null");
            }
            itsMVSearchCriteria = theMVSearchCriteria;
        }

        /**
         * Runs the query and forwards the non-null results. The spinner is always removed
         * afterwards, even when the query throws.
         */
        public void run() {

            List<PatientInfo> aResultList = null;
            ArrayList<PatientInfo> aStudySearchResult = new ArrayList<PatientInfo>();

            try {

                // With no server name the query is skipped and the tree is not updated, but the
                // finally block still removes the spinner.
                if (!StringUtils.isNullOrEmpty(itsServerName)) {
                    ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(itsServerName, null, itsMVSearchCriteria, false);
                    aQuery.setReturnDICOMNames();
                    aResultList = aQuery.execute();

                    if (aResultList != null && aResultList.size() > 0) {

                        for (PatientInfo patientInfo : aResultList) {
                            if (patientInfo != null) {
                                aStudySearchResult.add(patientInfo);
                            }
                        }

                    }
                    // An empty result list is still forwarded, so the user sees the no-record
                    // message rather than nothing.
                    updatePatientTreeBasedOnSearchResult(aStudySearchResult);
                }
            } catch (Exception theException) {
                itsLogger.error("Error while searching for destination patient", theException);
            } finally {
                // Spinner disposal is posted to the event thread because this code runs on the
                // worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (itsSpinningProgressIndicator != null) {
                            itsSpinningProgressIndicator.dispose();
                        }
                    }
                });
            }
        }
    }

    /**
     * Performs the move operation, will take image(s) and
     * move it to the target series
     */
    private void performMoveOperation() {
        // Starts true so that branches which do not run the QC state check still reach the final
        // dispose.
        boolean isStudyAvailableForQC = true;
        //Get the destination study instance UID.
        DefaultQCTreeNode aCurrentSelectedNode = getDestinationSelectedNode();

        // With no selection a message is shown, but execution continues. None of the instanceof
        // branches match a null node, so it falls through to the final dispose.
        if (aCurrentSelectedNode == null) {
            itsLogger.error("performMoveOperation(): Can't Move the selected Items With out SeriesnstanceUID");
            JOptionPane.showMessageDialog(null, "Please Select the Destination to Move selected objects.");
        }

        String aTargetSeriesInstanceUID = null;
        String aTargetStudyInstanceUID = null;

        // A series node is a destination only when images are being moved (see valueChanged), so
        // element 0 is cast to Image below. The target UIDs come from a loaded Series or, for a
        // search-result SeriesSummary, from the node itself.
        if (aCurrentSelectedNode instanceof QCTreeSeriesNode) {
            Object aSeriesObject = ((QCTreeSeriesNode) aCurrentSelectedNode).getSeries();

            if (aSeriesObject instanceof Series) {
                aTargetSeriesInstanceUID = ((Series) aSeriesObject).getSeriesInstanceUID();
                aTargetStudyInstanceUID = ((Series) aSeriesObject).getStudyInstanceUID();
            } else if (aSeriesObject instanceof SeriesSummary) {
                aTargetSeriesInstanceUID = ((SeriesSummary) aSeriesObject).getSeriesInstanceUID();
                aTargetStudyInstanceUID = ((QCTreeSeriesNode) aCurrentSelectedNode).getStudyInstanceUID();
            }

            // The owner checks the QC state of both the source study and the target study. If the
            // check fails, this dialog stays open and the final dispose is skipped.
            isStudyAvailableForQC = itsOwner.checkStudyStateForQC(((Image) itsSelectedObjects.get(0)).getOwner().getStudyInstanceUID(),
                    aTargetStudyInstanceUID, this);

            if (isStudyAvailableForQC) {

                // If the user declines the confirmation, the method returns and this dialog stays
                // open.
                if (!QCViewerUtil.showConfirmDialog()) {
                    return;
                }

                itsOwner.moveImages(itsSelectedObjects, aTargetStudyInstanceUID, aTargetSeriesInstanceUID);

            }
        } else if (aCurrentSelectedNode instanceof QCTreeStudyNode) {
            // A study node as destination means series are being moved. Element 0 is treated as a
            // Series, and its study is compared against the target.
            aTargetStudyInstanceUID = ((QCTreeStudyNode) aCurrentSelectedNode).getStudyInstanceUID();

            isStudyAvailableForQC = itsOwner.checkStudyStateForQC(((Series) itsSelectedObjects.get(0)).getStudyInstanceUID(),
                    aTargetStudyInstanceUID, this);

            List<Image> selectedImages = QCViewerUtil.getSelectedImageList(itsSelectedObjects);
            // This dialog is disposed before the modal QCMoveDialog opens, so only the move dialog
            // is on screen. The series move runs only if the user answers YES.
            if (isStudyAvailableForQC && QCViewerUtil.canProceedIfHasPR(selectedImages, itsOwner.getStudyManager())) {
                Study aSourceStudy = ((Series) itsSelectedObjects.get(0)).getOwner();
                Study aTargetStudy = getTargetStudy(aCurrentSelectedNode);
                dispose();
                QCMoveDialog aQCMoveDialog = new QCMoveDialog(aSourceStudy, aTargetStudy, itsOwner, itsIdentityStatus);
                aQCMoveDialog.setVisible(true);

                if (aQCMoveDialog.getUserOption() == JOptionPane.YES_OPTION) {
                    //Move the series now.
                    itsOwner.moveSeries(itsSelectedObjects, aTargetStudyInstanceUID);
                }
            }

        } else if (aCurrentSelectedNode instanceof QCTreePatientNode) {
            // A patient destination means a new study is created under that patient. A loaded
            // Patient supplies its own study UID; a search result supplies the UID of its first
            // study.
            if (!QCViewerUtil.canProceedIfHasPR(QCViewerUtil.getSelectedImageList(itsSelectedObjects), itsOwner.getStudyManager())) {
                return;
            }

            Object aPatientObject = ((QCTreePatientNode) aCurrentSelectedNode).getPatient();
            String[] aDestinationPatientStudyInstanceUID = {""};

            if (aPatientObject instanceof Patient) {
                aDestinationPatientStudyInstanceUID[0] = ((Patient) aPatientObject).getOwner().getStudy().getStudyInstanceUID();
            } else {
                TorvodorStudy[] aTorvodorStudies = ((PatientInfo) aPatientObject).getTorvodorStudies();
                if ((aTorvodorStudies != null) && (aTorvodorStudies.length != 0) && (aTorvodorStudies[0] != null)) {
                    aDestinationPatientStudyInstanceUID[0] = aTorvodorStudies[0].getStudyInstanceUID();

                    // A first study with no UID changes the path: the define dialog is asked for a
                    // new patient and study, seeded from that study record.
                    if (aDestinationPatientStudyInstanceUID[0] == null) {
                        dispose();
                        QCDefineNewObjectsDialog.showDialog(itsSelectedObjects, itsOwner, null, QcOperationLevel.NEWPATIENT_AND_STUDY, aTorvodorStudies[0],
                                itsUpdateOrderAndReportCheckBox.isSelected(), false, itsIdentityStatus);
                        return;
                    }
                } else {
                    itsLogger.error("performMoveOperation(): PatientInfo instance has no studies, can not perform move operation.");
                    return;
                }
            }

            dispose();
            QCDefineNewObjectsDialog.showDialog(itsSelectedObjects, itsOwner, aDestinationPatientStudyInstanceUID[0], QcOperationLevel.NEWSTUDY, null,
                    itsUpdateOrderAndReportCheckBox.isSelected(), false, itsIdentityStatus);
            return;

        } else if (aCurrentSelectedNode instanceof QCTreeOrderNode) {
            // An order node leads to a new patient and study built from the order's study record;
            // the true argument marks the order-based path. A null record is logged and the dialog
            // stays open.
            if (!QCViewerUtil.canProceedIfHasPR(QCViewerUtil.getSelectedImageList(itsSelectedObjects), itsOwner.getStudyManager())) {
                return;
            }

            TorvodorStudy aStudy = ((QCTreeOrderNode) aCurrentSelectedNode).getStudy();
            if (aStudy == null) {
                itsLogger.error("performMoveOperation(): torvodor studies from TorvodorStudy is getting null,  " +
                        "Can not perform move operation.");
                return;
            }

            dispose();

            QCDefineNewObjectsDialog.showDialog(itsSelectedObjects, itsOwner, null, QcOperationLevel.NEWPATIENT_AND_STUDY, aStudy,
                    itsUpdateOrderAndReportCheckBox.isSelected(), true, itsIdentityStatus);
            return;

        } else if (aCurrentSelectedNode instanceof QCTreeNewPatientNode) {
            // The dialog is disposed before the PR check, so if the check refuses, nothing else
            // opens. The new patient's identity is passed as IDENTICAL instead of any stored check
            // result.
            dispose();
            if (QCViewerUtil.canProceedIfHasPR(QCViewerUtil.getSelectedImageList(itsSelectedObjects), itsOwner.getStudyManager())) {
                QCDefineNewObjectsDialog.showDialog(itsSelectedObjects, itsOwner, null, QcOperationLevel.NEWPATIENT_AND_STUDY, null,
                        itsUpdateOrderAndReportCheckBox.isSelected(), false, IdentityStatus.IDENTICAL);
            }
        }

        // Most branches have already disposed the dialog or returned. This dispose covers the
        // remaining cases, such as a null selection, and is skipped only when the QC state check
        // failed.
        if (isStudyAvailableForQC) {
            //Dispose the Study Destination Selection Panel.
            dispose();
        }
    }

    /**
     * Moves the selected studies to a chosen patient, to an order's patient, or to a new patient.
     * The checkbox choice is saved first, and the dialog is always disposed at the end.
     */
    private void moveStudies() {
        // Get selected target node and its destination patientID.
        DefaultQCTreeNode aCurrentSelectedNode = getDestinationSelectedNode();
        PreferenceManager.getInstance().setPreference("updateOrderReport", itsUpdateOrderAndReportCheckBox.isSelected());

        if (aCurrentSelectedNode == null) {
            itsLogger.error("moveStudies(): Can't move the selected items without the destination selected");
            JOptionPane.showMessageDialog(null, "Please Select the Destination to Move selected objects.");
        } else if (aCurrentSelectedNode instanceof QCTreePatientNode) {
            // Element 0 is a QCEditorStudy at study level. Its patient and the destination patient
            // are shown side by side in the modal QCMoveDialog.
            Patient aSourcePatient = ((QCEditorStudy) itsSelectedObjects.get(0)).getPatient();
            Object aSelectedObject = aCurrentSelectedNode.getUserObject();
            Patient aDestPatient = getTargetPatient(aSelectedObject);

            dispose();
            QCMoveDialog aQCMoveDialog = new QCMoveDialog(aSourcePatient, aDestPatient, itsOwner, itsIdentityStatus);
            aQCMoveDialog.setVisible(true);

            if (aQCMoveDialog.getUserOption() == JOptionPane.YES_OPTION) {
                // The node's ID picks which owner overload is called. With 0, the destination info
                // is built with ordersOnly set, so the map carries the orders-only flag under key
                // 125. Otherwise the ID is passed and the flag is not added.
                int aID = ((QCTreePatientNode) aCurrentSelectedNode).getID();
                if (aID == 0) {
                    itsOwner.moveStudies(itsSelectedObjects, true, getDicomPatientInfo(aCurrentSelectedNode, true));
                } else {
                    itsOwner.moveStudies(itsSelectedObjects, aID, false, getDicomPatientInfo(aCurrentSelectedNode, false));
                }
            }

        } else if (aCurrentSelectedNode instanceof QCTreeOrderNode) {
            Patient aSourcePatient = ((QCEditorStudy) itsSelectedObjects.get(0)).getPatient();
            // An order node's parent is its patient node, which supplies the destination patient.
            // The patient info comes from the order's study, including accession and the other
            // study fields.
            QCTreePatientNode aSelectedNode = (QCTreePatientNode) ((QCTreeOrderNode) aCurrentSelectedNode).getParent();
            Object aSelectedObject = aSelectedNode.getUserObject();

            Patient aDestPatient = getTargetPatient(aSelectedObject);

            dispose();
            QCMoveDialog aQCMoveDialog = new QCMoveDialog(aSourcePatient, aDestPatient, itsOwner, itsIdentityStatus);
            aQCMoveDialog.setVisible(true);

            if (aQCMoveDialog.getUserOption() == JOptionPane.YES_OPTION) {
                TorvodorStudy aTorvodorStudy = ((QCTreeOrderNode) aCurrentSelectedNode).getStudy();
                itsOwner.moveStudies(itsSelectedObjects, true, getDicomPatientInfo(aTorvodorStudy, true, true));
            }

        } else if (aCurrentSelectedNode instanceof QCTreeNewPatientNode) {
            // For a new patient, only patient details are defined (NEWPATIENT_ONLY); the studies
            // keep their own study data.
            QCDefineNewObjectsDialog.showDialog(itsSelectedObjects, itsOwner, null, QcOperationLevel.NEWPATIENT_ONLY, null,
                    itsUpdateOrderAndReportCheckBox.isSelected(), false, IdentityStatus.IDENTICAL);
        }

        //Dispose the Study Destination Selection Panel.
        dispose();
    }

    /**
     * Collects the destination patient's demographics, keyed by DICOM-style tag numbers, from the
     * patient's consolidated info. Key 126 is always added, so a null patient or a missing
     * consolidated info gives a map holding only that flag.
     */
    private Map<Integer, String> getDicomPatientInfo(Patient thePatient) {
        Map<Integer, String> aDicomPatientInfo = new HashMap<Integer, String>();

        if (thePatient != null) {
            ConsolidatedPatientInfo consolidatedPatientInfo = thePatient.getConsolidatedPatientInfo();
            if (consolidatedPatientInfo != null) {
                aDicomPatientInfo.put(0x00100010, consolidatedPatientInfo.getPatientName());
                aDicomPatientInfo.put(0x00100020, consolidatedPatientInfo.getPatientID());
                aDicomPatientInfo.put(0x00100021, consolidatedPatientInfo.getPtidIssuer());
                // Birth dates are stripped to digits. Example: "1980-01-31" becomes "19800131",
                // and an empty or null date becomes "".
                aDicomPatientInfo.put(0x00100030,
                        StringUtils.isNullOrEmpty(consolidatedPatientInfo.getDateOfBirth()) ? ""
                                : consolidatedPatientInfo.getDateOfBirth().replaceAll("[^0-9]", ""));
                aDicomPatientInfo.put(0x00100040, consolidatedPatientInfo.getSex());
            }
        }

        // Update order and report flag
        aDicomPatientInfo.put(126, String.valueOf(itsUpdateOrderAndReportCheckBox.isSelected()));
        return aDicomPatientInfo;
    }

    /**
     * The node must be a QCTreePatientNode; the cast fails otherwise. A search-result patient with
     * studies uses its first study, without accession fields. A loaded Patient ignores ordersOnly.
     * Any other object gives only the 126 flag.
     */
    private Map<Integer, String> getDicomPatientInfo(DefaultQCTreeNode theCurrentSelectedNode, boolean ordersOnly) {
        Map<Integer, String> aDicomPatientInfo = new HashMap<Integer, String>(1);
        Object aPatientObject = ((QCTreePatientNode) theCurrentSelectedNode).getPatient();

        if (aPatientObject instanceof PatientInfo) {
            TorvodorStudy[] aTorvodorStudies = ((PatientInfo) aPatientObject).getTorvodorStudies();
            // A search-result patient with no studies returns the initial empty map, without even
            // the 126 flag.
            if (aTorvodorStudies.length > 0) {
                aDicomPatientInfo = getDicomPatientInfo(aTorvodorStudies[0], ordersOnly, false);
            }
        } else if (aPatientObject instanceof Patient) {
            aDicomPatientInfo = getDicomPatientInfo((Patient) aPatientObject);
        } else {
            aDicomPatientInfo.put(126, String.valueOf(itsUpdateOrderAndReportCheckBox.isSelected()));
        }

        return aDicomPatientInfo;
    }

    /**
     * Builds the destination map from a server study record. theCanIncludeAccession adds four more
     * fields, among them physician, accession, description and age.
     */
    private Map<Integer, String> getDicomPatientInfo(TorvodorStudy theTorvodorStudy, boolean ordersOnly,
                                                     boolean theCanIncludeAccession) {
        Map<Integer, String> aDicomPatientInfo = new HashMap<Integer, String>();

        if (theTorvodorStudy != null) {
            aDicomPatientInfo.put(0x00100010, theTorvodorStudy.getPatientName());
            aDicomPatientInfo.put(0x00100020, theTorvodorStudy.getPatientID());
            aDicomPatientInfo.put(0x00100021, theTorvodorStudy.getPtIDIssuer());
            aDicomPatientInfo.put(0x00100030,
                    StringUtils.isNullOrEmpty(theTorvodorStudy.getPatientBirthDate()) ? ""
                            : theTorvodorStudy.getPatientBirthDate().replaceAll("[^0-9]", ""));

            aDicomPatientInfo.put(0x00100040, theTorvodorStudy.getPatientSex());
            if (theCanIncludeAccession) {
                aDicomPatientInfo.put(0x00080090, theTorvodorStudy.getReferPhysician());
                aDicomPatientInfo.put(0x00080050, theTorvodorStudy.getAccessionNumber());
                aDicomPatientInfo.put(0x00081030, theTorvodorStudy.getStudyDescription());
                aDicomPatientInfo.put(0x00101010, theTorvodorStudy.getPatientAge());
            }
        }

        // With ordersOnly set, a null study leaves the map empty and the call throws instead of
        // sending no patient data. Otherwise key 125 is set to "true".
        if (ordersOnly) {
            if (aDicomPatientInfo.isEmpty()) {
                throw new IllegalArgumentException("Destination Patient info values can't be null.  ");
            }
            // Query orders only flag
            aDicomPatientInfo.put(125, "true");
        }

        aDicomPatientInfo.put(126, String.valueOf(itsUpdateOrderAndReportCheckBox.isSelected()));
        return aDicomPatientInfo;
    }

    /**
     * Dispatches on the selected node type to a patient, study or series merge, resolving the
     * target object and opening the matching QCMergeDialog. A node of any other type does nothing.
     */
    private void performMergeOperation() {
        //Get the Selected Tree Node.
        Object aSelectedNode = getDestinationSelectedNode();
        // The checkbox preference is saved before the node type is checked, so it persists even
        // when no merge follows.
        PreferenceManager.getInstance().setPreference("updateOrderReport", itsUpdateOrderAndReportCheckBox.isSelected());
        // In the patient branch this dialog is disposed before the target studies are checked. If
        // the target has none, the method only logs and returns, with the dialog already closed.
        if (aSelectedNode instanceof QCTreePatientNode) {
            //Dispose the Study Destination Selection Panel.
            dispose();

            Study aTargetStudy = null;
            Object aSelectedObject = ((DefaultQCTreeNode) aSelectedNode).getUserObject();
            TorvodorStudy[] aDestinationPatientStudyList = null;
            if (aSelectedObject instanceof Patient) {
                Patient aDestPatient = (Patient) aSelectedObject;
                // For a loaded patient, the destination's studies are fetched from the server by
                // patient ID. A search result already carries its studies.
                aDestinationPatientStudyList = QCViewerUtil.getTorvodorStudies(null, String.valueOf(aDestPatient.getID()), itsOwner.getServerURL());
            } else if (aSelectedObject instanceof PatientInfo) {
                PatientInfo aDestPatientInfo = (PatientInfo) aSelectedObject;
                aDestinationPatientStudyList = aDestPatientInfo.getTorvodorStudies();
            }

            if ((aDestinationPatientStudyList == null) || (aDestinationPatientStudyList.length == 0) ||
                    (aDestinationPatientStudyList[0] == null)) {
                itsLogger.error("performMergeOperation(): torvodor studies from PatientInfo is getting null, " +
                        "Can not perform merge operation.");
                return;
            }

            // The target study is the owner's copy of the destination's first study. The selected
            // destination's master IDs, and a search result's name, sex and birth date, are copied
            // onto it.
            aTargetStudy = itsOwner.getStudy(aDestinationPatientStudyList[0].getStudyInstanceUID());
            Patient targetPatient = aTargetStudy.getOwner().getPatient();
            //Copy the MasterIPID and MasterPID from the selected destination
            if (aSelectedObject instanceof Patient) {
                Patient aDestPatient = (Patient) aSelectedObject;
                targetPatient.setMasterIPID(aDestPatient.getMasterIPID());
                targetPatient.setMasterPID(aDestPatient.getMasterPID());
            } else if (aSelectedObject instanceof PatientInfo) {
                PatientInfo aDestPatientInfo = (PatientInfo) aSelectedObject;
                targetPatient.setMasterIPID(aDestPatientInfo.getMasterIPID());
                targetPatient.setMasterPID(aDestPatientInfo.getMasterPID());
                QCViewerUtil.updatePCSPatientInfo(aTargetStudy, aDestPatientInfo.getConsolidatedPatientInfo());
            }

            //Show the Dialog.
            new QCMergeDialog((Patient) itsSelectedObjects.get(0), targetPatient,
                    aDestinationPatientStudyList, itsOwner.getQCButtonPanel()).setVisible(true);
        } else if (aSelectedNode instanceof QCTreeStudyNode) {
            Study aTargetStudy = null;
            Object aSelectedObject = ((DefaultQCTreeNode) aSelectedNode).getUserObject();

            // The target study comes from the node's QCEditorStudy or is looked up in the study
            // manager by the server record's UID. If neither applies, or the lookup returns null,
            // nothing happens and this dialog stays open.
            if (aSelectedObject instanceof QCEditorStudy) {
                QCEditorStudy qcStudy = (QCEditorStudy) ((DefaultQCTreeNode) aSelectedNode).getUserObject();
                aTargetStudy = qcStudy.getStudy();
            } else if (aSelectedObject instanceof TorvodorStudy) {
                aTargetStudy = itsOwner.getOwner().getOwner().getStudyManager().getStudy(
                        ((TorvodorStudy) aSelectedObject).getStudyInstanceUID());
            }

            Study aSourceStudy = ((QCEditorStudy) itsSelectedObjects.get(0)).getStudy();

            // The dialog is disposed only when the owner's QC state check passes for both studies;
            // otherwise it stays open for another choice.
            if (aTargetStudy != null) {
                if (itsOwner.checkStudyStateForQC(aSourceStudy.getStudyInstanceUID(),
                        aTargetStudy.getStudyInstanceUID(), this)) {
                    dispose();

                    new QCMergeDialog(aSourceStudy, aTargetStudy, itsOwner.getQCButtonPanel()).
                            setVisible(true);
                }
            }

        } else if (aSelectedNode instanceof QCTreeSeriesNode) {
            String aDestinationSeriesInstanceUID = null;
            Series aDestinationSeries = null;

            QCTreeSeriesNode aQCTreeSeriesNode = (QCTreeSeriesNode) aSelectedNode;
            // A series node's parent is always a study node in this tree. The destination series
            // is resolved through that study, either a loaded QCEditorStudy or a server record
            // looked up in the study manager.
            QCTreeStudyNode aSelectedStudyNode = (QCTreeStudyNode) aQCTreeSeriesNode.getParent();
            Object aTargetSeriesNode = aQCTreeSeriesNode.getSeries();

            //Get the Target Series Instance UID.
            if (aTargetSeriesNode instanceof SeriesSummary) {
                aDestinationSeriesInstanceUID = ((SeriesSummary) aTargetSeriesNode).getSeriesInstanceUID();
            } else if (aTargetSeriesNode instanceof Series) {
                aDestinationSeriesInstanceUID = ((Series) aTargetSeriesNode).getSeriesInstanceUID();
            }

            //Get the current target study and series.
            Object aStudyObject = aSelectedStudyNode.getStudy();
            if (aStudyObject instanceof TorvodorStudy) {
                Study aStudy = itsOwner.getOwner().getOwner().getStudyManager().
                        getStudy(((TorvodorStudy) aStudyObject).getStudyInstanceUID());
                aDestinationSeries = aStudy.getSeries(aDestinationSeriesInstanceUID);
            } else if (aStudyObject instanceof QCEditorStudy) {
                aDestinationSeries = ((QCEditorStudy) aStudyObject).getStudy().
                        getSeries(aDestinationSeriesInstanceUID);
            }

            //Get the source series from the selected object.
            Series aSourceSeries = ((Series) itsSelectedObjects.get(0));

            if (aDestinationSeries != null) {
                if (itsOwner.checkStudyStateForQC(aSourceSeries.getStudyInstanceUID(),
                        aDestinationSeries.getStudyInstanceUID(), this)) {
                    // On a modality mismatch an alert is shown and the method returns before
                    // dispose, so the user can pick another series.
                    if (!QCViewerUtil.checkModalityCompatibility(aSourceSeries, aDestinationSeries)) {
                        QCViewerUtil.showSeriesModalityNotMatchedAlert();
                        return;
                    }
                    //Dispose the Study Destination Selection Panel.
                    dispose();

                    //Show the Dialog.
                    new QCMergeDialog(aSourceSeries, aDestinationSeries, itsOwner.getQCButtonPanel()).
                            setVisible(true);
                }
            }
        }
    }

    /**
     * Get The current tree selected node.
     *
     * @return Selected node of the tree
     */
    private DefaultQCTreeNode getDestinationSelectedNode() {
        // Returns the last component of the selected path, or null when nothing is selected. The
        // tree uses single selection, so this is the only selected node.
        DefaultQCTreeNode aCurrentSelectedNode = (DefaultQCTreeNode) itsQCTree.getLastSelectedPathComponent();
        return aCurrentSelectedNode;
    }

    /**
     * Builds the title from the operation and level. Merges use the owner's selected table type
     * instead of itsOperationLevel. Combinations not covered, such as a patient-level move, get an
     * empty title.
     */
    private String getWindowTitle() {
        String aTitle = "";
        if (itsQCOperationsType == QCOperationsType.MOVE) {
            if (itsOperationLevel == QcOperationLevel.IMAGELEVEL) {
                String aSeriesDescription = itsSeries.getSeriesDescription();
                aTitle = "Move Selected Images ";
                if (!StringUtils.isNullOrEmpty(aSeriesDescription)) {
                    aTitle += "from Series \"" + aSeriesDescription + "\"";
                }
            } else if (itsOperationLevel == QcOperationLevel.SERIESLEVEL) {
                String aStudyDescription = itsStudy.getStudyDescription();
                aTitle = "Move Selected Series ";
                if (!StringUtils.isNullOrEmpty(aStudyDescription)) {
                    aTitle += "from Study \"" + aStudyDescription + "\"";
                }
            } else if (itsOperationLevel == QcOperationLevel.STUDYLEVEL) {
                // Example: two selected studies give "Move Selected Studies from " followed by the
                // source patient's label.
                aTitle = "Move Selected " + ((itsSelectedObjects.size() > 1) ? "Studies" : "Study") +
                        " from " + QCFormatTextUtil.getPatientLabel(itsStudy.getOwner().getPatient());
            }
        } else if (itsQCOperationsType == QCOperationsType.MERGE) {

            QCTableType tableType = itsOwner.getQCButtonPanel().getSelectedType();

            if (tableType == QCTableType.PATIENT_TABLE_MODEL) {
                aTitle = "Merge Patient \"" + ((Patient) itsSelectedObjects.get(0)).getDisplayName() + "\" with another patient";
            } else if (tableType == QCTableType.STUDY_TABLE_MODEL) {
                aTitle = "Merge Study \"" + QCFormatTextUtil.getStudyLabel((QCEditorStudy) itsSelectedObjects.get(0)) +
                        "\" with another study";
            } else if (tableType == QCTableType.SERIES_TABLE_MODEL) {
                aTitle = "Merge Series \"" + ((Series) itsSelectedObjects.get(0)).getSeriesDescription() +
                        "\" with another series";
            }
        }
        return aTitle;
    }

    /**
     * The destination view: the tree in a scroll pane on the left and the content table on the
     * right, in a thin split pane.
     */
    private class DSPTreeTablePanel extends JPanel {
        private static final long serialVersionUID = -6623284748094912871L;

        private JScrollPane itsTreeScrollPane;
        private JScrollPane itsTableScrollPane;
        private JSplitPane itsSplitPane;
        private JPanel itsTablePanel;

        public DSPTreeTablePanel(JTree theTree, JTable theTable) {
            itsTreeScrollPane = new JScrollPane(theTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            itsTableScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            addTablePanel(theTable);
            itsSplitPane = new JSplitPane();
            itsSplitPane.setLeftComponent(itsTreeScrollPane);
            itsSplitPane.setRightComponent(itsTablePanel);
            // The resize weight gives the tree 30% of any extra width when the dialog grows.
            itsSplitPane.setDividerLocation(0.30);
            itsSplitPane.setResizeWeight(0.30);
            itsSplitPane.setContinuousLayout(true);
            itsSplitPane.setDividerSize(3);

            setLayout(new java.awt.BorderLayout());
            add(itsSplitPane, BorderLayout.CENTER);
            setBorder(BorderFactory.createEtchedBorder());
            setPreferredSize(new Dimension(100, 100));
        }

        private void addTablePanel(JTable theTable) {
            itsTablePanel = WidgetFactory.getInstance().getJPanel();
            itsTablePanel.setLayout(new BorderLayout());
            itsTableScrollPane.setViewportView((theTable));
            itsTablePanel.add(itsTableScrollPane);
        }
    }

    /**
     * The public entry point. It runs the pre-checks, then builds and shows the dialog. Because
     * the dialog is modal, setVisible blocks until it closes.
     */
    public static void showDialog(List theSelectedObjects, QCEditorWindowPanel theOwner,
                                  QCOperationsType theOperationType) {
        if (theSelectedObjects == null || theOwner == null) {
            throw new IllegalArgumentException("SelectedObjects and QCEditorWindowPanel Objects should n't be null");
        }

        // A series selection with a presentation warning shows the warning and opens no dialog.
        if (theSelectedObjects.get(0) instanceof Series) {
            String aWarningMessage = QCViewerUtil.getStudyPresentationWarning(theOwner.getStudyManager(),
                    theSelectedObjects.get(0), theOperationType, theSelectedObjects);

            if (!StringUtils.isNullOrEmpty(aWarningMessage)) {
                showMessageDialogInEventThread(aWarningMessage, JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Check linked entities before proceeding with images.
        if (theSelectedObjects.get(0) instanceof Image) {
            // An image selection stops here unless the linked-entity check allows it.
            if (!QCViewerUtil.canProceedIfHasLinkedEntities(theSelectedObjects, theOwner.getStudyManager())) {
                return;
            }
        }

        QCDestinationSelectionDialog aQCDestinationSelectionDialog = new QCDestinationSelectionDialog(theSelectedObjects,
                theOwner, theOperationType);
        aQCDestinationSelectionDialog.setName("jDialog_QCDestinationSelectionDialog");
        aQCDestinationSelectionDialog.setVisible(true);
    }

    /**
     * Handles button clicks and tree selection changes. It is attached in initListeners to both OK
     * panels and to the tree.
     */
    private class ButtonListener implements ActionListener, TreeSelectionListener {
        /**
         * The OK and CANCEL commands of the search panel mean Clear and Search. OK on the main
         * panel runs move or merge: a study-level move goes to moveStudies, other moves to
         * performMoveOperation. Any other event, including the main Cancel, disposes the dialog.
         */
        public void actionPerformed(ActionEvent theEvent) {
            Object aSource = theEvent.getSource();
            String eventActionCommand = theEvent.getActionCommand();

            if (Objects.equals(aSource, itsSearchCancelPanel) && eventActionCommand.equalsIgnoreCase("OK")) {
                clearAll();
            } else if (Objects.equals(aSource, itsSearchCancelPanel) && eventActionCommand.equalsIgnoreCase("CANCEL")) {
                searchPatient();
            } else if (Objects.equals(aSource, itsOkCancelPanel) && eventActionCommand.equalsIgnoreCase("OK")) {
                if (itsQCOperationsType.equals(QCOperationsType.MOVE)) {
                    if (itsOperationLevel != QcOperationLevel.STUDYLEVEL) {
                        performMoveOperation();
                    } else {
                        moveStudies();
                    }

                } else if (itsQCOperationsType == QCOperationsType.MERGE) {
                    performMergeOperation();
                }

            } else {
                dispose();
            }
        }

        /**
         * Recomputes the table and the OK button state for the newly selected node.
         */
        public void valueChanged(TreeSelectionEvent theEvent) {
            // OK is disabled first, so it ends up enabled only when a branch below, or a later
            // identity callback, enables it.
            itsOkCancelPanel.getBtnOk().setEnabled(false);
            Object aSelectedNode = itsQCTree.getLastSelectedPathComponent();

            updateTableforSelection((DefaultQCTreeNode) aSelectedNode);

            if (itsQCOperationsType == QCOperationsType.MOVE) {
                if (itsOperationLevel == QcOperationLevel.IMAGELEVEL) {
                    // An image move is allowed only into a series of the source study. Example:
                    // selecting a series node from another study leaves OK disabled.
                    if ((aSelectedNode instanceof QCTreeSeriesNode) &&
                            itsStudy.getStudyInstanceUID().equals(
                                    ((QCTreeSeriesNode) aSelectedNode).getStudyInstanceUID())) {
                        itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv);
                    }
                } else if (itsOperationLevel == QcOperationLevel.SERIESLEVEL) {
                    if (aSelectedNode != null) {
                        setMoveButtonEnableforSeries(aSelectedNode);
                    }
                } else if (itsOperationLevel == QcOperationLevel.STUDYLEVEL) {
                    if (aSelectedNode != null) {
                        setMoveButtonEnableforStudy(aSelectedNode);
                    }
                }
            } else if (itsQCOperationsType == QCOperationsType.MERGE) {
                // A patient merge needs a different patient with a nonzero ID. A search-result ID
                // is parsed from its string form.
                if ((itsSelectedObjects.get(0) instanceof Patient) && (aSelectedNode instanceof QCTreePatientNode)) {
                    Object aSelectedObject = ((DefaultQCTreeNode) aSelectedNode).getUserObject();
                    int aPatientId = 0;

                    if (aSelectedObject instanceof Patient) {
                        aPatientId = ((Patient) aSelectedObject).getID();
                    } else if (aSelectedObject instanceof PatientInfo) {
                        aPatientId = Integer.parseInt(((PatientInfo) aSelectedObject).getID());
                    }

                    if ((((Patient) itsSelectedObjects.get(0)).getID() != aPatientId) && (aPatientId != 0)) {
                        itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isUserHasMergeMoveSplitPriv());
                    }

                } else if ((itsSelectedObjects.get(0) instanceof QCEditorStudy) && (aSelectedNode instanceof QCTreeStudyNode)) {
                    Object aSelectedObject = ((DefaultQCTreeNode) aSelectedNode).getUserObject();
                    QCEditorStudy srcStudy = (QCEditorStudy) itsSelectedObjects.get(0);
                    String aStudyInstanceUID = null;

                    // Patients are compared by patient ID plus issuer through PatientIdentity. A
                    // different identity needs the between-patients privilege, and merging a study
                    // into itself is never enabled.
                    PatientIdentity srcPatientIdentity = new PatientIdentity(srcStudy.getStudy().getPatientID(),
                            srcStudy.getStudy().getPtIDIssuer());
                    PatientIdentity destPatientIdentity = null;

                    if (aSelectedObject instanceof QCEditorStudy) {
                        aStudyInstanceUID = ((QCEditorStudy) aSelectedObject).getStudyInstanceUID();
                        destPatientIdentity = new PatientIdentity(((QCEditorStudy) aSelectedObject).getStudy().getPatientID(),
                                ((QCEditorStudy) aSelectedObject).getStudy().getPtIDIssuer());
                    }

                    if (aSelectedObject instanceof TorvodorStudy) {
                        aStudyInstanceUID = ((TorvodorStudy) aSelectedObject).getStudyInstanceUID();
                        destPatientIdentity = new PatientIdentity(((TorvodorStudy) aSelectedObject).getPatientID(),
                                ((TorvodorStudy) aSelectedObject).getPtIDIssuer());
                    }
                    boolean canEnable = canEnableMergeButton(srcPatientIdentity, destPatientIdentity) &&
                            !srcStudy.getStudyInstanceUID().equals(aStudyInstanceUID);

                    itsOkCancelPanel.getBtnOk().setEnabled(canEnable);
                }

                // For a series merge, a destination identity is built only from a loaded Series.
                // For any other user object it stays null, which counts as a different patient in
                // canEnableMergeButton.
                if ((itsSelectedObjects.get(0) instanceof Series) && (aSelectedNode instanceof QCTreeSeriesNode)) {
                    Object aSelectedObject = ((DefaultQCTreeNode) aSelectedNode).getUserObject();
                    Series srcSeries = (Series) itsSelectedObjects.get(0);
                    String aSeriesInstanceUId = null;

                    PatientIdentity srcPatientIdentity = new PatientIdentity(srcSeries.getOwner().getPatientID(),
                            srcSeries.getOwner().getPtIDIssuer());
                    PatientIdentity destPatientIdentity = null;
                    if (aSelectedObject instanceof Series) {
                        aSeriesInstanceUId = ((Series) aSelectedObject).getSeriesInstanceUID();
                        destPatientIdentity = new PatientIdentity(((Series) aSelectedObject).getOwner().getPatientID(),
                                ((Series) aSelectedObject).getOwner().getPtIDIssuer());
                    }

                    boolean canEnable = canEnableMergeButton(srcPatientIdentity, destPatientIdentity)
                            && !srcSeries.getSeriesInstanceUID().equals(aSeriesInstanceUId);
                    itsOkCancelPanel.getBtnOk().setEnabled(canEnable);
                }
            }
        }

        /**
         * Enables OK for a study-level move. A new-patient node needs both privileges; other nodes
         * go through an asynchronous identity check between the source patient and the destination
         * patient.
         */
        private void setMoveButtonEnableforStudy(Object selectedNode) {
            if (selectedNode instanceof QCTreeNewPatientNode) {
                itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv &&
                        hasMoveBetweenPatientsPriv);
            } else {
                // An order node counts as a destination only when it has no study UID. In that
                // case its parent patient node supplies the destination patient.
                boolean isOrderNodeSelectedInTree = (selectedNode instanceof QCTreeOrderNode) &&
                        StringUtils.isNullOrEmpty(((QCTreeOrderNode) selectedNode).getStudyInstanceUID());
                DefaultQCTreeNode currentSelectedNode = (DefaultQCTreeNode) selectedNode;
                Patient destPatient = null;

                if (currentSelectedNode instanceof QCTreePatientNode) {
                    // The patient node's ID is compared with the source study's ID. On a match the
                    // method returns with OK left disabled.
                    if (((QCTreePatientNode) selectedNode).getID() == itsStudy.getID()) {
                        return;
                    }

                    Object selectedObject = currentSelectedNode.getUserObject();
                    destPatient = getTargetPatient(selectedObject);

                } else if (isOrderNodeSelectedInTree) {
                    QCTreePatientNode node = (QCTreePatientNode) ((QCTreeOrderNode) currentSelectedNode).getParent();
                    Object selectedObject = node.getUserObject();
                    destPatient = getTargetPatient(selectedObject);
                }

                // Runs when the identity check finishes. The status is stored for the move
                // dialogs. An IDENTICAL result needs only the merge/move/split privilege; any
                // other result also needs the between-patients privilege.
                QCEditorPanelUtil.IdentityStatusCheckCallback callback = new QCEditorPanelUtil.IdentityStatusCheckCallback() {
                    public void done(IdentityStatus status) {
                        itsIdentityStatus = status;

                        if (itsIdentityStatus == IdentityStatus.IDENTICAL) {
                            itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv);
                        } else {
                            itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv &&
                                    hasMoveBetweenPatientsPriv);
                        }
                    }
                };

                // The check shows a spinner over the main panel. For node types not handled above,
                // destPatient stays null and the check still runs.
                QCEditorPanelUtil.isSameIdentityWithSpinningProgressAndCallback(itsSelectorMainPanel, callback,
                        itsStudy.getOwner().getPatient(), destPatient, itsOwner);
            }
        }

        /**
         * Enables OK for a series-level move. It resolves the destination study from a study,
         * patient or order node, then compares identities with the source study asynchronously, in
         * the same way as the study-level version.
         */
        private void setMoveButtonEnableforSeries(Object selectedNode) {
            if (selectedNode instanceof QCTreeNewPatientNode) {
                itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv &&
                        hasMoveBetweenPatientsPriv);
            } else {
                DefaultQCTreeNode currentSelectedNode = (DefaultQCTreeNode) selectedNode;
                boolean isOrderNodeSelectedInTree = (selectedNode instanceof QCTreeOrderNode) &&
                        StringUtils.isNullOrEmpty(((QCTreeOrderNode) selectedNode).getStudyInstanceUID());
                Study destinationStudy = null;

                if (currentSelectedNode instanceof QCTreeStudyNode) {
                    // Moving series into their own study is not allowed, so OK stays disabled.
                    if (itsStudy.getStudyInstanceUID().equals(((QCTreeStudyNode) selectedNode).getStudyInstanceUID())) {
                        return;
                    }

                    destinationStudy = getTargetStudy(currentSelectedNode);

                } else if (currentSelectedNode instanceof QCTreePatientNode) {
                    Object patientObject = ((QCTreePatientNode) currentSelectedNode).getPatient();

                    if (patientObject instanceof Patient) {
                        destinationStudy = ((Patient) patientObject).getOwner().getStudy();

                    } else {
                        // For a search-result patient, the first study is converted to a Study and
                        // given the patient's ID, so the identity check can use it.
                        TorvodorStudy[] torvodorStudies = ((PatientInfo) patientObject).getTorvodorStudies();

                        //See if we have enough information to retrieve this patient
                        if ((torvodorStudies == null) || (torvodorStudies.length == 0) ||
                                (torvodorStudies[0] == null)) {
                            itsLogger.error("performMoveOperation(): PatientInfo instance has no studies, can not perform move operation.");
                            return;
                        }
                        destinationStudy = StudyUtils.getStudyforTorvodorStudy(torvodorStudies[0]);
                        destinationStudy.setID(Integer.valueOf(((PatientInfo) patientObject).getID()));
                    }
                } else if (isOrderNodeSelectedInTree) {
                    TorvodorStudy aStudy = ((QCTreeOrderNode) currentSelectedNode).getStudy();

                    if (aStudy == null) {
                        itsLogger.error("performMoveOperation(): torvodor studies from TorvodorStudy is getting null,  " +
                                "Can not perform move operation.");
                        return;
                    }
                    destinationStudy = StudyUtils.getStudyforTorvodorStudy(aStudy);
                }

                // The same rule as the study-level callback: identical patients need one
                // privilege, different patients need both.
                QCEditorPanelUtil.IdentityStatusCheckCallback callback = new QCEditorPanelUtil.IdentityStatusCheckCallback() {
                    public void done(IdentityStatus status) {
                        itsIdentityStatus = status;

                        if (itsIdentityStatus == IdentityStatus.IDENTICAL) {
                            itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv);
                        } else {
                            itsOkCancelPanel.getBtnOk().setEnabled(hasMergeMoveSplitPriv &&
                                    hasMoveBetweenPatientsPriv);
                        }
                    }
                };

                QCEditorPanelUtil.isSameIdentityWithSpinningProgressAndCallback(itsSelectorMainPanel, callback,
                        itsStudy, destinationStudy, itsOwner);
            }
        }
    }

    /**
     * Gets the destination Study of the selected tree node.
     *
     * @param currentSelectedNode the selected study node
     */
    private Study getTargetStudy(DefaultQCTreeNode currentSelectedNode) {
        // A QCEditorStudy destination has its patient info consolidated by the owner before its
        // Study is returned. A server record is looked up in the study manager. Any other object
        // yields null.
        Object selectedObject = currentSelectedNode.getUserObject();
        Study destinationStudy = null;

        if (selectedObject instanceof QCEditorStudy) {
            QCEditorStudy aQCEditorStudy = (QCEditorStudy) selectedObject;
            // Consolidation runs on each call, including from the move button check in
            // setMoveButtonEnableforSeries.
            itsOwner.consolidatePatientInfo(aQCEditorStudy);
            destinationStudy = aQCEditorStudy.getStudy();

        } else if (selectedObject instanceof TorvodorStudy) {
            String selectedStudyInstanceUID = ((TorvodorStudy) selectedObject).getStudyInstanceUID();
            destinationStudy = itsOwner.getOwner().getOwner().getStudyManager().getStudy(selectedStudyInstanceUID);
        }

        return destinationStudy;
    }

    /**
     * Gets the destination Patient
     */
    private Patient getTargetPatient(Object selectedObject) {
        // Returns the patient as is, converts a search result into a Patient, or returns null for
        // any other object.
        Patient destPatient = null;

        if (selectedObject instanceof Patient) {
            destPatient = (Patient) selectedObject;
        } else if (selectedObject instanceof PatientInfo) {
            PatientInfo aDestPatientInfo = (PatientInfo) selectedObject;
            destPatient = StudyUtils.getPatientFromPatienInfo(aDestPatientInfo);
        }

        return destPatient;
    }

    /**
     * A value pair of patient ID and issuer used to decide whether source and destination belong
     * to the same patient. Either field may be null.
     */
    private static class PatientIdentity {
        private final String patientID;
        private final String ipid;

        private PatientIdentity(String patientID, String ipid) {
            this.patientID = patientID;
            this.ipid = ipid;
        }

        /**
         * Example: ID "A1" with a null issuer prints "A1/null".
         */
        public String toString() {
            return patientID + "/" + ipid;
        }

        /**
         * The hash combines both fields with a null-safe hash, consistent with equals, so equal
         * identities hash alike.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ipid == null) ? 0 : ipid.hashCode());
            result = prime * result + ((patientID == null) ? 0 : patientID.hashCode());
            return result;
        }

        /**
         * Two identities are equal only when both fields match, and two nulls in the same field
         * count as a match. A null argument or another class is never equal.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            PatientIdentity other = (PatientIdentity) obj;

            if (ipid == null) {
                if (other.ipid != null) {
                    return false;
                }
            } else if (!ipid.equals(other.ipid)) {
                return false;
            }

            if (patientID == null) {
                if (other.patientID != null) {
                    return false;
                }
            } else if (!patientID.equals(other.patientID)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Requires the merge/move/split privilege in every case. A different or null destination
     * identity also needs the between-patients privilege.
     */
    private boolean canEnableMergeButton(PatientIdentity srcPatientIdentifier, PatientIdentity destPatientIdentifier) {
        boolean canEnable = false;

        if (QCEditorWindowPanel.isUserHasMergeMoveSplitPriv()) {
            // The source identity is never null at the call sites, so equals is safe to call on
            // it. A null destination makes isSamePatient false.
            boolean isSamePatient = srcPatientIdentifier.equals(destPatientIdentifier);
            canEnable = isSamePatient ? true : QCEditorWindowPanel.isUserHasMergeBetweenPatientsPriv();
        }

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("User " + ((canEnable) ? "has" : "does not have") +
                    " privilege to perform QC Merge operation.");
        }

        return canEnable;
    }

    /**
     * Shows the selected node's table model in the content table. Patient, study and new-patient
     * nodes load an unloaded study first; a series node also highlights its own row. A null node
     * or any other type leaves the table unchanged.
     */
    private void updateTableforSelection(DefaultQCTreeNode theSelectedNode) {
        if (theSelectedNode instanceof QCTreePatientNode || theSelectedNode instanceof QCTreeStudyNode ||
                theSelectedNode instanceof QCTreeNewPatientNode) {
            AbstractQCTableDataModel aTableModel = theSelectedNode.getTableModel();
            Object selectedObject = theSelectedNode.getUserObject();

            if (selectedObject instanceof QCEditorStudy) {
                QCEditorStudy aQCStudy = (QCEditorStudy) selectedObject;
                // An unloaded study is loaded through the study manager and wrapped in a new
                // QCEditorStudy. That object replaces the node's user object and the study model's
                // study, so the table shows series rows; freeInstance is then called on the loaded
                // Study.
                if (aQCStudy != null && !aQCStudy.isLoaded()) {
                    Study aStudy = itsOwner.getStudyManager().getStudy(aQCStudy.getStudyInstanceUID());
                    aQCStudy = new QCEditorStudy(aStudy);

                    theSelectedNode.setUserObject(aQCStudy);
                    if (aTableModel instanceof QCStudySeriesDataModel) {
                        ((QCStudySeriesDataModel) aTableModel).setStudy(aQCStudy);
                    }

                    if (aStudy != null) {
                        aStudy.freeInstance();
                    }
                }
            }

            itsQCTable.setModel(aTableModel);

        }

        if (theSelectedNode instanceof QCTreeOrderNode) {
            AbstractQCTableDataModel aTableModel = theSelectedNode.getTableModel();
            itsQCTable.setModel(aTableModel);
        } else if (theSelectedNode instanceof QCTreeSeriesNode) {
            Object anUserObj = theSelectedNode.getUserObject();
            itsQCTable.setModel(theSelectedNode.getTableModel());
            // The highlighted row is found by series UID, whether the node holds a search summary
            // or a loaded Series.
            if (anUserObj instanceof SeriesSummary) {
                itsQCTable.highLightRow(((SeriesSummary) anUserObj).getSeriesInstanceUID());
            } else if (anUserObj instanceof Series) {
                itsQCTable.highLightRow(((Series) anUserObj).getSeriesInstanceUID());
            }
        }
    }


    /**
     * Shows an error dialog over this dialog through the base class helper.
     */
    private void showErrorMessage(String theErrorString) {
        showMessageDialogInEventThread(this, theErrorString, "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE, false);
    }

    /**
     * Called by tree nodes whose content changed. It reloads that node's subtree, notifies that
     * the root changed, and refreshes the table when the changed node is the one selected.
     */
    public void nodeChanged(DefaultQCTreeNode node) {
        if (itsQCTree.getModel() == null || node == null) {
            return;
        }

        ((DefaultTreeModel) itsQCTree.getModel()).reload(node);

        // Signalling a root change in addition to the subtree reload makes the tree repaint the
        // top level as well.
        DefaultMutableTreeNode root =
                (DefaultMutableTreeNode) itsQCTree.getModel().getRoot();
        ((DefaultTreeModel) itsQCTree.getModel()).nodeChanged(root);

        Object aSelectedNode = itsQCTree.getLastSelectedPathComponent();

        // The table is rebuilt only when the changed node is currently selected, so changes to
        // other nodes do not replace what is shown.
        if (node.equals(aSelectedNode)) {
            updateTableforSelection(node);
        }
    }

}
