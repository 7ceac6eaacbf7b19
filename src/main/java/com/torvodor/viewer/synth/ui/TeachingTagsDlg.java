/*
 * Presents a dialog that lets the user attach teaching tags to one study and check or uncheck the
 * study's membership in folder worklists, then sends both kinds of change to the server when OK is
 * pressed. Construction creates the worklist table model first, which starts three background
 * loads, and then builds the panels; a fourth background load fills the tags panel. The table
 * model merges the worklists with the study's latest assign/remove events into a row list plus a
 * name-to-state snapshot, and the OK handler compares rows against that snapshot so only changed
 * rows reach the server. Failures from the tagging and association calls accumulate in one
 * message, which is shown before the dialog closes.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.UserBriefcase;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.remote.client.TeachingTaggingServiceClient;
import com.torvodor.viewer.remote.client.WorklistLinkHistory;
import com.torvodor.viewer.remote.client.WorklistServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.model.StudyWorklistAssociationData;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Instances are built only through showDialog; the private constructor captures the study fields
 * once, and every panel and server call reads those fields.
 */
public class TeachingTagsDlg extends SynthDialog {

    private static final long serialVersionUID = 9029522052719695375L;

    /**
     * Shared by every instance and by the static nested renderer, which has no access to instance
     * state.
     */
    private static Logger itsLogger = Logger.getLogger(TeachingTagsDlg.class);

    private static final String DIALOG_TITLE = "Study Tagging";

    /* Private constants */
    private static final String CANCEL_BUTTON = "Cancel";

    private static final String OK_BUTTON = "OK";

    private static final String LABEL_INFO_HEADER_TEXT = "Study Information:";

    /**
     * Background for odd-indexed rows; prepareRenderer alternates it with EVENROWCOLOR, so row 0
     * gets the darker gray and row 1 the lighter one.
     */
    private static final Color ODDROWCOLOR = new Color(231, 231, 231);

    private static final Color EVENROWCOLOR = new Color(211, 211, 211);

    private static final Color FOREGROUNDCOLOR = new Color(0, 0, 0);

    private static final String STUDY_EMPTY_MSG = "Study cannot be empty.";

    /**
     * Static cache of the tag catalog, fetched by the first dialog that builds a tags panel and
     * reused by every later dialog in the same JVM; saveStudyTagging appends newly saved values to
     * it so later dialogs offer them without refetching.
     */
    private static List<TeachingTag> itsAvailableTeachingTags = null;

    /* Dialog-related variables */
    private String itsServerUrl;

    private String itsPatientName;

    private String itsPatientId;

    private String itsPtIdIssuer;

    private String itsPatientBirthDate;

    private String itsPatientSex;

    private String itsPatientAge;

    /**
     * May be null; getStudyInfoPanel then passes null date and time strings.
     */
    private Date itsStudyDateTime;

    /**
     * Never null after construction: a null accession becomes an empty string, which is also what
     * the accession-based history query receives.
     */
    private String itsAccession;

    private String itsModality;

    private String itsStudyInstanceUid;

    private String itsStudyDescription;

    /* GUI variables */
    private JButton itsAddButton;

    private JButton itsOKButton;

    private JButton itsCloseButton;

    private JPanel itsStudyPanel;

    private TagsPanel itsTagsPanel;

    /**
     * Created in getWorklistTable; the Add button handler revalidates and scrolls it after
     * appending a row.
     */
    private WorklistTable itsAssociateDataTable;

    /**
     * Must exist before the table, because the WorklistTable constructor hands it to the JTable
     * constructor; init creates it before initGUI for that reason.
     */
    private TeachingWorklistTableModel itsWorklistTableModel;

    /**
     * Accumulates failure text during one OK press; saveStudyTagging replaces it on a tagging
     * failure, and every later failure appends to it with a single space separator.
     */
    private String itsErrorMessage;

    /**
     * Bound to the application's root server URL rather than itsServerUrl; it serves the name
     * check, worklist creation and the initial worklist load, while association calls fetch a
     * client for itsServerUrl.
     */
    private final WorklistManagementService itsWorklistService;

    /**
     * Empty filter set handed to WorklistUtils when a new teaching worklist and its block are
     * created.
     */
    private final FilterSet itsFilterSet;

    /**
     * Stores the study fields and the worklist service before init runs, because the table model's
     * background workers read itsWorklistService, itsPatientId, itsPtIdIssuer, itsStudyInstanceUid
     * and itsAccession as soon as they start.
     */
    private TeachingTagsDlg(String theServerUrl, String thePatientName, String thePatientId, String thePtIdIssuer,
            String thePatientBirthDate, String thePatientSex, String thePatientAge, Date theStudyDateTime,
            String theAccession, String theModality, String theStudyDescription, String theStudyInstanceUid) {
        /* Parameters */
        itsServerUrl = theServerUrl;
        itsPatientName = thePatientName;
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        itsPatientBirthDate = thePatientBirthDate;
        itsPatientSex = thePatientSex;
        itsPatientAge = thePatientAge;
        itsStudyDateTime = theStudyDateTime;
        itsAccession = theAccession != null ? theAccession : "";
        itsModality = theModality;
        itsStudyDescription = theStudyDescription;
        itsStudyInstanceUid = theStudyInstanceUid;

        // Must be assigned before init, since the model's first worker calls it from a background
        // thread right away.
        itsWorklistService = WebServiceClientCache.getInstance().getWorklistManagementService(
                ViewerApplication.getServerRootURL());
        itsFilterSet = new FilterSet();

        init();
    }

    /**
     * Order matters: the model is created before initGUI so the WorklistTable constructor receives
     * a non-null model, and itsErrorMessage starts empty so the length checks in the OK path never
     * see null.
     */
    private void init() {
        itsErrorMessage = "";
        itsWorklistTableModel = new TeachingWorklistTableModel();

        createBriefcase();
        initGUI();
    }

    /**
     * The briefcase is constructed only for its side effect when briefcases are enabled; the new
     * object is not kept.
     */
    private void createBriefcase() {
        if (UserBriefcase.isEnabled()) {
            new UserBriefcase(itsServerUrl);
        }
    }

    /**
     * Cancel simply disposes. OK saves tags only when the tags panel has been populated and the
     * study UID is non-empty, and it returns without closing if the panel reports a validation
     * error, so the user can correct the values. Worklist changes are sent only after the model
     * has finished loading. Any collected failure text is shown once, and the dialog then closes
     * whether or not the calls succeeded.
     */
    @Override
    public void actionPerformed(ActionEvent theEvent) {
        Object aSource = theEvent.getSource();

        if (aSource.equals(itsCloseButton)) {
            dispose();
        } else if (aSource.equals(itsOKButton)) {
            if (itsTagsPanel.isPopulated() && !StringUtils.isNullOrEmpty(itsStudyInstanceUid)) {
                List<TeachingTagMetadata> aList = itsTagsPanel.getAllValues(true);
                if (!itsTagsPanel.getValidationError().isEmpty()) {
                    String aErrMsg = itsTagsPanel.getValidationError();
                    aErrMsg += "\n\nPlease make the appropriate correction.";
                    JOptionPane.showMessageDialog(this, aErrMsg, DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                itsLogger.debug("saveStudyTagging");
                saveStudyTagging(aList);
            } else {
                // Reached while the study's tags are still loading or when there is no study UID;
                // no tags are sent in that case.
                itsLogger.info("Study tagging saving skipped as tags panel not yet initialized.");
            }
            // itsInitialized is set by completeInitialization once all three background loads have
            // finished; before that the association vector may still be null.
            if (itsWorklistTableModel.itsInitialized) {
                itsLogger.debug("associateAndDissociateWorkList");
                associateAndDissociateWorkList();
                itsLogger.debug("end associateAndDissociateWorkList");
            } else {
                itsLogger.info("Worklist association/disassociation skipped as table not yet initialized.");
            }
            // Errors from both the tagging and the association steps are reported together in a
            // single message box.
            if (itsErrorMessage.length() > 0) {
                JOptionPane.showMessageDialog(this, itsErrorMessage, DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            }
            dispose();
        }
    }

    /**
     * Applies the Synth look and feel before the dialog is built so its components pick it up, and
     * applies it again after setVisible returns.
     */
    public static void showDialog(String theServerUrl, String thePatientName, String thePatientId, String thePtIdIssuer,
            String thePatientBirthDate, String thePatientSex, String thePatientAge, Date theStudyDateTime,
            String theAccession, String theModality, String theStudyDescription, String theStudyInstanceUid) {
        LookAndFeelManager.setSynthLookAndFeel();
        TeachingTagsDlg aDialog = new TeachingTagsDlg(theServerUrl, thePatientName, thePatientId, thePtIdIssuer,
                thePatientBirthDate, thePatientSex, thePatientAge, theStudyDateTime, theAccession, theModality,
                theStudyDescription, theStudyInstanceUid);
        // The second look-and-feel call runs only once this call returns.
        aDialog.setVisible(true);
        LookAndFeelManager.setSynthLookAndFeel();
    }

    /**
     * Builds the whole panel tree and installs it as the content pane; any exception while
     * building is logged rather than propagated, in which case the content pane and minimum size
     * may not have been set.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] { 0.1 };
            thisLayout.rowHeights = new int[] { 7 };
            thisLayout.columnWeights = new double[] { 0.1 };
            thisLayout.columnWidths = new int[] { 7 };
            getContentPane().setLayout(thisLayout);

            setTitle(DIALOG_TITLE);
            setName("dialog_TeachingTags");
            setContentPane(getCompositePane());

            setMinimumSize(new Dimension(970, 580));
        } catch (Exception theException) {
            itsLogger.error("Exception while getting the worklist" + theException.getMessage(), theException);
        }
    }

    /**
     * Two rows: the main pane takes all extra height (weight 0.1) and the button row below keeps
     * its preferred height (weight 0.0).
     */
    private JPanel getCompositePane() throws Exception {
        DataPanel aCompositePane = new DataPanel();

        GridBagLayout aCompositePaneLayout = new GridBagLayout();
        aCompositePaneLayout.rowWeights = new double[] { 0.1, 0.0 };
        aCompositePaneLayout.rowHeights = new int[] { 85, 7 };
        aCompositePaneLayout.columnWeights = new double[] { 0.1 };
        aCompositePaneLayout.columnWidths = new int[] { 6 };
        aCompositePane.setLayout(aCompositePaneLayout);

        aCompositePane.add(getMainPane(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        aCompositePane.add(getActionPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 10), 1, 1));

        return aCompositePane;
    }

    /**
     * Three columns hold the folders panel, a vertical separator and the tagging panel; with
     * column weights 0.1, 0.0 and 0.2 the tagging side gets two thirds of any extra width, the
     * folders side one third and the separator none.
     */
    private JPanel getMainPane() {
        DataPanel aMainPane = new DataPanel();

        GridBagLayout aMainPaneLayout = new GridBagLayout();
        aMainPaneLayout.rowWeights = new double[] { 0.1 };
        aMainPaneLayout.rowHeights = new int[] { 85 };
        aMainPaneLayout.columnWeights = new double[] { 0.1, 0.0, 0.2 };
        aMainPaneLayout.columnWidths = new int[] { 2, 0, 4 };
        aMainPane.setLayout(aMainPaneLayout);

        aMainPane.add(getFoldersPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        aMainPane.add(getSeparator(false), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(15, 0, 15, 0), 0, 0));
        aMainPane.add(getTaggingPanel(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return aMainPane;
    }

    /**
     * Four equally weighted columns with OK in column 2 and Cancel in column 3 leave columns 0 and
     * 1 empty, which pushes both buttons into the right half of the row.
     */
    private JPanel getActionPanel() {
        JPanel aPanel = new JPanel();

        GridBagLayout thisLayout = new GridBagLayout();
        thisLayout.rowWeights = new double[] { 0.1 };
        thisLayout.rowHeights = new int[] { 7 };
        thisLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
        thisLayout.columnWidths = new int[] { 7, 7, 7, 7 };
        aPanel.setLayout(thisLayout);
        aPanel.setPreferredSize(new Dimension(400, 46));

        aPanel.add(getOKButton(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(10, 0, 10, 5), 0, 0));
        aPanel.add(getCancelButton(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        return aPanel;
    }

    /**
     * The row layout depends on the folder-creation privilege: with it there are three rows
     * (label, name field with Add button, table) and only the table row takes extra height;
     * without it the table is the only row. anIdx walks the rows so the table lands in row 2 or
     * row 0 accordingly.
     */
    private JPanel getFoldersPanel() {

        JPanel aFoldersPanel = new JPanel();
        GridBagLayout aFoldersPanelLayout = new GridBagLayout();
        if (PreferenceManager.getInstance().hasPrivilege("teaching.createfolders")) {
            aFoldersPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.1 };
            aFoldersPanelLayout.rowHeights = new int[] { 10, 10, 65 };
        } else {
            aFoldersPanelLayout.rowWeights = new double[] { 0.1 };
            aFoldersPanelLayout.rowHeights = new int[] { 65 };
        }
        aFoldersPanelLayout.columnWeights = new double[] { 0.1 };
        aFoldersPanelLayout.columnWidths = new int[] { 8 };
        aFoldersPanel.setLayout(aFoldersPanelLayout);

        // Starting at -1 and incrementing once gives row 0 for the first component in either
        // layout.
        int anIdx = -1;
        anIdx++;

        if (PreferenceManager.getInstance().hasPrivilege("teaching.createfolders")) {
            JLabel aLabel = new JLabel();
            if (LookAndFeelManager.useLightUI()) {
                aLabel.setText("Create new briefcase worklist");
            } else {
                aLabel.setText("Create new teaching worklist");
            }

            aFoldersPanel.add(aLabel, new GridBagConstraints(0, anIdx, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(22, 10, 10, 10), 0, 0));
            anIdx++;
            JPanel aCreateFolderPanel = new JPanel();
            GridBagLayout aPanelLayout = new GridBagLayout();
            aPanelLayout.rowWeights = new double[] { 0.1 };
            aPanelLayout.rowHeights = new int[] { 10 };
            aPanelLayout.columnWeights = new double[] { 0.3, 0.1 };
            aPanelLayout.columnWidths = new int[] { 6, 2 };
            aCreateFolderPanel.setLayout(aPanelLayout);

            final RoundedTextField aFolderName = new RoundedTextField();
            aFolderName.setBackground(new Color(183, 183, 183));
            aFolderName.setForeground(Color.black);
            aFolderName.setMinimumSize(new Dimension(130, 20));
            aFolderName.setPreferredSize(new Dimension(130, 20));
            aFolderName.setName("roundedtextField_TeachingWorklistName");
            aCreateFolderPanel.add(aFolderName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // The Add button stays disabled and hidden until completeInitialization has built the
            // rows, because adding a row earlier would write into an association vector that is
            // still null.
            itsAddButton = new JButton("Add");
            itsAddButton.setEnabled(false);
            itsAddButton.setVisible(false);
            itsAddButton.setMargin(new Insets(1, 1, 1, 1));
            itsAddButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            itsAddButton.setName("button_TeachingWorklistAdd");
            aCreateFolderPanel.add(itsAddButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.EAST, new Insets(0, 5, 0, 0), 0, 0));
            // Names are trimmed and empty names are ignored. A name already used by any worklist,
            // compared case-insensitively, is rejected; otherwise a worklist block and a worklist
            // are created on the server, and a positive id counts as success.
            itsAddButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String name = StringUtils.trimString(aFolderName.getText());
                    if ((name != null) && (!name.isEmpty())) {
                        // Check whether the worklist name already exist in
                        // worklist table. If exist, the worklist need to be
                        // unique
                        if (checkWorklistNameAvaliable(name)) {
                            JOptionPane.showMessageDialog(null, "The worklist name has to be unique", DIALOG_TITLE,
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            WorklistBlockDefinition aTeachngWorklistBlock = WorklistUtils.getTeachingWorklistBlock(name,
                                    itsFilterSet, itsWorklistService);

                            WorklistDefinition aTeachingWorklist = WorklistUtils.getTeachingWorklist(name,
                                    aTeachngWorklistBlock, itsFilterSet, itsWorklistService);

                            // An id of zero or less is treated as a failed creation and reported
                            // to the user.
                            int result = aTeachingWorklist.getId();

                            if (result > 0) {
                                // The new row starts checked with no reason and no association
                                // type. Its name is absent from itsWorklistStatusBackup, so
                                // associateAndDissociateWorkList always sends it on OK: an
                                // association while it stays checked, a removal if the user
                                // unchecks it.
                                StudyWorklistAssociationData data = new StudyWorklistAssociationData(name, true, "",
                                        result, null);
                                // The row count comes from itsWorklistDefinition while the row
                                // content comes from itsWorklistAssociations, so both lists are
                                // extended here to keep them the same length.
                                itsWorklistTableModel.itsWorklistAssociations.add(data);
                                itsWorklistTableModel.fireTableDataChanged();
                                itsWorklistTableModel.itsWorklistDefinition.add(aTeachingWorklist);
                                // Refresh(validate) the table to be consistent
                                // with backend (worklist) data.
                                // Scroll to the newly added worklist.
                                itsAssociateDataTable.validate();
                                itsAssociateDataTable.updateUI();

                                // A rectangle starting at the table's full height asks the scroll
                                // pane to reveal its bottom edge, where the appended row sits; 25
                                // matches the table's row height.
                                int aHeight = itsAssociateDataTable.getBounds().height;
                                int aWidth = itsAssociateDataTable.getBounds().width;
                                itsAssociateDataTable.scrollRectToVisible(new Rectangle(0, aHeight, aWidth, 25));
                                aFolderName.setText("");
                            } else {
                                JOptionPane.showMessageDialog(null, "Failed to add the worklist", DIALOG_TITLE,
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            });
            aFoldersPanel.add(aCreateFolderPanel, new GridBagConstraints(0, anIdx, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 7), 0, 0));
            anIdx++;
        }
        aFoldersPanel.add(getWorklistTable(), new GridBagConstraints(0, anIdx, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));
        aFoldersPanel.setMinimumSize(new Dimension(230, 500));
        aFoldersPanel.setPreferredSize(new Dimension(230, 500));

        return aFoldersPanel;
    }

    /**
     * Returns true when the name is already taken, that is when any worklist in the unfiltered
     * summary matches it ignoring case; a null summary counts as no match. For example, an
     * existing worklist named "Chest Cases" makes "chest cases" return true.
     */
    private boolean checkWorklistNameAvaliable(String theWorklistName) {

        WorklistDefinition[] aWorklistDefinition = itsWorklistService.getWorklistsSummary(null, false, false);

        if (aWorklistDefinition != null) {
            for (WorklistDefinition worklistDefinition : aWorklistDefinition) {
                if (worklistDefinition.getName().equalsIgnoreCase(theWorklistName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two rows: the patient header at its natural height and the study panel below it taking all
     * extra height.
     */
    private JPanel getTaggingPanel() {
        JPanel aTaggingPane = new JPanel();
        GridBagLayout aTaggingPaneLayout = new GridBagLayout();
        aTaggingPaneLayout.rowWeights = new double[] { 0.0, 0.1 };
        aTaggingPaneLayout.rowHeights = new int[] { 85, 7 };
        aTaggingPaneLayout.columnWeights = new double[] { 0.1 };
        aTaggingPaneLayout.columnWidths = new int[] { 7 };

        aTaggingPane.setLayout(aTaggingPaneLayout);

        aTaggingPane.add(getPatientPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        aTaggingPane.add(getStudyPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return aTaggingPane;
    }

    /**
     * The study date/time is formatted with DICOMDateFormat here, while getStudyInfoPanel formats
     * the same value separately with its own patterns.
     */
    private JPanel getPatientPanel() {
        return new PatientInformationPanel(itsPatientName, itsPatientId, itsPtIdIssuer, itsPatientBirthDate,
                itsPatientSex, itsPatientAge, 0, DICOMDateFormat.format(itsStudyDateTime), true);
    }

    /**
     * Built once and cached; its rows are a header label, the study details, a horizontal
     * separator and the tags panel, and only the last one takes extra height (weight 0.1).
     */
    private JPanel getStudyPanel() {
        if (itsStudyPanel == null) {
            itsStudyPanel = new JPanel();
            GridBagLayout itsStudyPanelLayout = new GridBagLayout();
            itsStudyPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
            itsStudyPanelLayout.rowHeights = new int[] { 7, -1 };
            itsStudyPanelLayout.columnWeights = new double[] { 0.1 };
            itsStudyPanelLayout.columnWidths = new int[] { 7 };
            itsStudyPanel.setLayout(itsStudyPanelLayout);

            itsStudyPanel.add(getStudyPanelText(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            itsStudyPanel.add(getStudyInfoPanel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            itsStudyPanel.add(getSeparator(true), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            itsStudyPanel.add(getTagsPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 5, 10, 5), 0, 0));
        }

        return itsStudyPanel;
    }

    /**
     * Created once per dialog. The tag catalog is loaded synchronously on the calling thread only
     * when the static cache is empty, while the study's current tags are loaded on a SwingWorker;
     * the panel is therefore shown before it is populated, which is why the OK handler checks
     * isPopulated.
     */
    private TagsPanel getTagsPanel() {
        if (itsTagsPanel == null) {

            if (itsAvailableTeachingTags == null) {
                TeachingTaggingServiceClient aTaggingService = WebServiceClientCache.getInstance()
                        .getTaggingServiceClient(itsServerUrl);
                itsAvailableTeachingTags = aTaggingService.getAvailableTags();
            }
            itsTagsPanel = new TagsPanel(itsAvailableTeachingTags, null);

            // doInBackground runs off the event thread and returns null on failure; done runs on
            // the event thread, so populate is called there with whatever the worker produced,
            // including null.
            SwingWorker<List<TeachingTagMetadata>, Void> aTagWorker = new SwingWorker<List<TeachingTagMetadata>, Void>() {
                @Override
                public List<TeachingTagMetadata> doInBackground() {
                    List<TeachingTagMetadata> aTeachingTagsForStudy = null;
                    try {
                        TeachingTaggingServiceClient aTaggingService = WebServiceClientCache.getInstance()
                                .getTaggingServiceClient(itsServerUrl);
                        aTeachingTagsForStudy = aTaggingService.getTagsForStudy(itsStudyInstanceUid);
                    } catch (Exception e) {
                        itsLogger.warn("Could not retrieve teaching tags for study.", e);
                    }
                    return aTeachingTagsForStudy;
                }

                @Override
                public void done() {
                    try {
                        itsTagsPanel.populate(get());
                    } catch (Exception e) {
                        itsLogger.warn("Could not obtain teaching tags for study from background thread.", e);
                    }
                }
            };
            aTagWorker.execute();
        }
        return itsTagsPanel;
    }

    /**
     * Splits the study date/time into DICOM-style strings, so a time of 14:05:09 becomes "140509";
     * both strings stay null when no date/time was supplied.
     */
    private JPanel getStudyInfoPanel() {

        String formattedDate = null;
        String formattedTime = null;

        if (itsStudyDateTime != null) {
            formattedDate = new SimpleDateFormat("yyyyMMdd").format(itsStudyDateTime);
            formattedTime = new SimpleDateFormat("HHmmss").format(itsStudyDateTime);
        }
        return new StudyInformationPanel(formattedDate, formattedTime, itsPatientId, itsPtIdIssuer, itsAccession,
                itsModality, itsStudyDescription, itsStudyInstanceUid, itsServerUrl, null, true, true, false);
    }

    private JLabel getStudyPanelText() {
        return new JLabel(LABEL_INFO_HEADER_TEXT);
    }

    /**
     * Column 0 gets the checkbox renderer and editor and a fixed 20-pixel width so the name column
     * takes the rest; horizontal scrolling is disabled so the table always fits the viewport
     * width.
     */
    private JScrollPane getWorklistTable() {
        JScrollPane aScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        itsAssociateDataTable = new WorklistTable();
        itsAssociateDataTable.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxRenderer());
        itsAssociateDataTable.getColumnModel().getColumn(0).setCellEditor(new CheckBoxEditor(itsAssociateDataTable));
        itsAssociateDataTable.getColumnModel().getColumn(0).setMinWidth(20);
        itsAssociateDataTable.getColumnModel().getColumn(0).setMaxWidth(20);
        aScrollPane.setViewportView(itsAssociateDataTable);

        // The corner component fills the gap above the vertical scrollbar, beside the header, when
        // the scrollbar is shown.
        Corner upperRight = new Corner();
        upperRight.getAccessibleContext().setAccessibleName("Upper Right Corner");
        upperRight.getAccessibleContext().setAccessibleDescription("");
        aScrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRight);

        return aScrollPane;
    }

    /**
     * Horizontal separators keep the default orientation with a white foreground; vertical ones
     * get a 1 by 25 preferred size and dark gray colors, and the VERTICAL fill in getMainPane
     * stretches their height.
     */
    private JSeparator getSeparator(boolean theHorz) {
        JSeparator aSeparator = new JSeparator();
        aSeparator.setForeground(new java.awt.Color(255, 255, 255));
        aSeparator.setDoubleBuffered(true);

        if (!theHorz) {
            /* Vertical mode */
            aSeparator.setOrientation(SwingConstants.VERTICAL);
            aSeparator.setPreferredSize(new Dimension(1, 25));
            aSeparator.setAlignmentY(0.5f);
            aSeparator.setForeground(new Color(89, 89, 89));
            aSeparator.setBackground(new Color(89, 89, 89));

        }

        return aSeparator;
    }

    /**
     * Created lazily and registered with the dialog as its listener, so actionPerformed tells the
     * buttons apart by comparing the event source with these fields.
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
     * Same lazy pattern as the Cancel button; the component name set here lets the button be
     * looked up by name.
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
            itsOKButton.setName("button_TeachingWorklistOK");
        }

        return itsOKButton;
    }

    /**
     * Paints a gray block from y=1 downward, leaving the top pixel row unpainted, and lazily
     * creates its own accessible context, which getWorklistTable uses to set the corner's
     * accessible name and description.
     */
    private class Corner extends JComponent implements Accessible {
        private static final long serialVersionUID = 1774885924437011993L;

        protected void paintComponent(Graphics g) {
            g.setColor(new Color(100, 100, 100));
            g.fillRect(0, 1, getWidth(), getHeight() - 1);
        }

        public AccessibleContext getAccessibleContext() {
            if (accessibleContext == null) {
                accessibleContext = new AccessibleCorner();
            }
            return accessibleContext;
        }

        protected class AccessibleCorner extends AccessibleJComponent {
            private static final long serialVersionUID = 7057317957298300176L;

            protected AccessibleCorner() {
                super();
            }
        }
    }

    /**
     * One checkbox instance is reused for every cell, as Swing renderers paint one cell at a time.
     * The checked state is read from the association at the given row index rather than from
     * theValue; this works because sorting reorders the association vector itself, so view rows
     * and model rows stay equal. The white background set here is overwritten by
     * WorklistTable.prepareRenderer, which applies the row stripe after this method returns.
     */
    private static class CheckBoxRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 6631150702073271257L;
        private JCheckBox itsCheckBox = new JCheckBox();

        public CheckBoxRenderer() {
            itsCheckBox.setFocusable(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected,
                boolean theHasFocus, int theRow, int theColumn) {

            try {
                TableModel aModel = theTable.getModel();
                TeachingWorklistTableModel aWorklistTableModel = (TeachingWorklistTableModel) aModel;
                // The cast requires the table's model to be a TeachingWorklistTableModel, which
                // WorklistTable installs.
                StudyWorklistAssociationData aStudyWorklistAssociationData = aWorklistTableModel.itsWorklistAssociations
                        .get(theRow);

                // Set look and feel for the checkbox
                itsCheckBox.setForeground(Color.black);
                itsCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));

                itsCheckBox.setSelected(aStudyWorklistAssociationData.isAssociated());
                itsCheckBox.setOpaque(true);
                itsCheckBox.setBackground(Color.white);

            } catch (Exception theException) {
                itsLogger.error("Exception caught while construct worklist check box", theException);
            }
            return itsCheckBox;
        }
    }

    /**
     * Keeps the edited row in itsRow so the item listener knows which association to update when
     * the box is toggled; the DefaultCellEditor path also stores the Boolean through the model's
     * setValueAt when editing stops.
     */
    private static class CheckBoxEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 8377132084904102543L;
        TeachingWorklistTableModel itsWorklistTableModel;
        private JCheckBox itsCheckBox;
        private int itsRow;

        public CheckBoxEditor(WorklistTable theWorklistTable) {
            this(new JCheckBox(), theWorklistTable);
        }

        public CheckBoxEditor(JCheckBox theCheckBox, final WorklistTable theWorklistTable) {
            super(theCheckBox);

            itsCheckBox = theCheckBox;
            itsCheckBox.setFocusable(false);
            itsCheckBox.setOpaque(true);

            TableModel aModel = theWorklistTable.getModel();
            itsWorklistTableModel = (TeachingWorklistTableModel) aModel;

            // Writes every selection change straight into the association, so the new state is
            // kept even if editing ends without the value being committed through setValueAt.
            itsCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent theE) {
                    StudyWorklistAssociationData aStudyWorklistAssociationData = itsWorklistTableModel.itsWorklistAssociations
                            .get(itsRow);
                    aStudyWorklistAssociationData.setItsAssociated(itsCheckBox.isSelected());
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theIsSelected, int theRow,
                int theColumn) {

            // itsRow must be updated before setSelected below, because setSelected can fire the
            // item listener, which writes to the association at itsRow; in the other order the
            // previously edited row would receive this row's state.
            itsRow = theRow;
            TableModel aModel = theTable.getModel();
            TeachingWorklistTableModel aWorklistTableModel = (TeachingWorklistTableModel) aModel;
            StudyWorklistAssociationData aStudyWorklistAssociationData = aWorklistTableModel.itsWorklistAssociations
                    .get(theRow);

            // Set look and feel for the checkbox
            itsCheckBox.setForeground(Color.black);
            itsCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));

            itsCheckBox.setSelected(aStudyWorklistAssociationData.isAssociated());

            return itsCheckBox;
        }
    }

    /**
     * Its constructor passes the dialog's itsWorklistTableModel to JTable, so the model must
     * already exist; the header listener turns clicks on column titles into sorts.
     */
    private class WorklistTable extends JTable {

        private static final long serialVersionUID = -316330966398763049L;

        public WorklistTable() {
            super(itsWorklistTableModel);

            /* Set up GUI */
            this.setRowHeight(25);
            this.getTableHeader().setReorderingAllowed(false);
            this.setShowGrid(false);
            this.setForeground(Color.BLACK);
            this.setOpaque(true);
            this.setFillsViewportHeight(true);
            this.setShowVerticalLines(false);
            this.setShowHorizontalLines(false);
            this.setIntercellSpacing(new Dimension(0, 0));

            JTableHeader header = getTableHeader();
            header.addMouseListener(new ColumnListener(this));
            ((DefaultTableCellRenderer) header.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * Applies the alternating stripe after the renderer has configured the component,
         * overriding any background the renderer set; rows 0 and 2 get EVENROWCOLOR and row 1 gets
         * ODDROWCOLOR.
         */
        public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
            Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
            if (theRow % 2 == 0) {
                component.setBackground(EVENROWCOLOR);
            } else {
                component.setBackground(ODDROWCOLOR);
            }

            component.setForeground(FOREGROUNDCOLOR);

            return component;
        }
    }

    /**
     * Walks every row and skips rows whose checked state equals the snapshot taken when the rows
     * were loaded, so only changes go to the server. Rows whose name is not in the snapshot, such
     * as worklists created in this dialog, are always sent. Each failure appends a sentence such
     * as "The association to X failed." to itsErrorMessage, separated from earlier text by a
     * space.
     */
    private synchronized void associateAndDissociateWorkList() {

        HashMap<String, Boolean> aBackupWorklistStatus = itsWorklistTableModel.itsWorklistStatusBackup;

        for (int index = 0; index < itsAssociateDataTable.getRowCount(); index++) {
            StudyWorklistAssociationData aStudyWorklistAssociationData = itsWorklistTableModel.itsWorklistAssociations
                    .get(index);

            // check whether the inter worklist associated status has been
            // changed
            Boolean isAssociated = aBackupWorklistStatus.get(aStudyWorklistAssociationData.getItsWorklistName());

            if ((isAssociated != null)
                    && (isAssociated.booleanValue() == aStudyWorklistAssociationData.isAssociated())) {
                continue;
            }

            // associateWorklist replaces the type passed here with one derived from the study UID
            // before calling the server.
            if (!associateWorklist(aStudyWorklistAssociationData.isAssociated(), index,
                    aStudyWorklistAssociationData.getItsWorklistName(),
                    aStudyWorklistAssociationData.getAssociationType(), "")) {
                if (itsErrorMessage.length() > 0) {
                    itsErrorMessage += " ";
                }
                itsErrorMessage += (aStudyWorklistAssociationData.isAssociated() ? "The association to "
                        : "The disassociation from ");
                itsErrorMessage += aStudyWorklistAssociationData.getItsWorklistName();
                itsErrorMessage += " failed.";
            }
        }
    }

    /**
     * Tags the study first and records a failure by replacing itsErrorMessage, which is still
     * empty at this point in the OK flow. With the new-tags privilege, every entry with a
     * non-empty value is also sent as metadata, and only when that call succeeds are the values
     * copied into the static tag cache.
     */
    private void saveStudyTagging(List<TeachingTagMetadata> theList) {

        TeachingTaggingServiceClient aTaggingService = WebServiceClientCache.getInstance().getTaggingServiceClient(
                itsServerUrl);

        if (!aTaggingService.tagStudy(itsStudyInstanceUid, theList)) {
            itsErrorMessage = "The study tagging failed.";
        }

        if (PreferenceManager.getInstance().hasPrivilege("teaching.newtags")) {

            // Find (maybe) new tag values to be added to the broker
            List<TeachingTagMetadata> newValuesList = new ArrayList<TeachingTagMetadata>();
            // Entries with a null or empty value carry nothing new and are left out of the
            // metadata call.
            for (TeachingTagMetadata aVal : theList) {
                if (!StringUtils.isNullOrEmpty(aVal.getValue())) {
                    newValuesList.add(aVal);
                }
            }

            // Attempt to add metadata and report a failure.
            if (!aTaggingService.addMetadata(newValuesList)) {
                if (itsErrorMessage.length() > 0) {
                    itsErrorMessage += " ";
                }
                itsErrorMessage += "Adding tag metadata failed.";
            }
            // On success, update the list of known values for the modified tags
            else {
                updateNewValuesToAvailableTeachingTags(newValuesList);
            }
        }
    }

    // update local cache with new values
    private void updateNewValuesToAvailableTeachingTags(List<TeachingTagMetadata> theList) {

        // For each saved entry, the first catalog tag with the same name gets the value appended
        // to its values list; a tag with a null list is left alone, and the inner break stops
        // after that first name match. Nothing happens if the cache was never loaded or the list
        // is null.
        if ((itsAvailableTeachingTags != null) && (theList != null)) {
            for (TeachingTagMetadata aData : theList) {
                for (TeachingTag teachingTag : itsAvailableTeachingTags) {
                    if (teachingTag.getTagName().equals(aData.getTagName())) {
                        List<String> values = teachingTag.getValues();
                        if (values != null) {
                            values.add(aData.getValue());
                        }
                        // no need continue for each teachingTag
                        break;
                    }
                }
            }
        }

    }

    /**
     * Resolves the row's worklist by name in itsWorklistDefinition, not by row index, since
     * sorting reorders only the association vector. The type sent is "S" when the dialog has a
     * study UID and "A" otherwise. Success means the service reply contains "Successful"; an
     * unknown name (indexOf gives -1, so get throws), a null reply or any service exception is
     * logged and yields false.
     */
    private boolean associateWorklist(boolean theAssociationFlag, int theSelectedRow, String theWorkListName,
            String theType, String theReason) {

        boolean isValuesUpdated = false;

        try {
            theType = StringUtils.isNullOrEmpty(itsStudyInstanceUid) ? "A" : "S";

            int aSize = itsWorklistTableModel.itsWorklistDefinition.size();

            ArrayList<String> anWorkList = new ArrayList<String>(aSize);

            // Build the list of the ArrayList from the retrieved worklist.
            for (int anIndex = 0; anIndex < aSize; anIndex++) {
                anWorkList.add(anIndex, itsWorklistTableModel.itsWorklistDefinition.get(anIndex).getName());
            }

            // With duplicate names, indexOf picks the first matching definition.
            int anIndexOfWorkListName = anWorkList.indexOf(theWorkListName);
            WorklistDefinition aWorklist = itsWorklistTableModel.itsWorklistDefinition.get(anIndexOfWorkListName);

            String userName = AuthenticationUtils.getAuthenticatedUserName(itsServerUrl);

            // This client is looked up for itsServerUrl, whereas itsWorklistService uses the
            // application's root URL.
            WorklistManagementService aWorklistClient = WebServiceClientCache.getInstance()
                    .getWorklistManagementService(itsServerUrl);

            if (theAssociationFlag) {
                String result = aWorklistClient.associateStudy(aWorklist.getId(), itsPatientId, itsPtIdIssuer,
                        itsPatientName, itsAccession, theType, theReason, aWorklist.getName(), aWorklist.getName(),
                        itsStudyInstanceUid, userName);
                if (result.contains("Successful")) {
                    itsLogger.info(itsAccession + " Associated with " + aWorklist.getName() + ".");
                    isValuesUpdated = true;
                }
            } else {
                String result = aWorklistClient.removeStudy(aWorklist.getId(), itsPatientId, itsPtIdIssuer,
                        itsPatientName, itsAccession, theType, theReason, aWorklist.getName(), aWorklist.getName(),
                        itsStudyInstanceUid, userName);

                if (result.contains("Successful")) {
                    itsLogger.info(itsAccession + " Dissociated from " + aWorklist.getName() + ".");
                    isValuesUpdated = true;
                }
            }
        } catch (Exception theException) {
            itsLogger.error("Caught exception while Associate/Dissociate worklist", theException);
        }
        return isValuesUpdated;
    }

    /**
     * Rows are backed by two parallel collections: itsWorklistDefinition fixes the row count and
     * holds the server definitions, while itsWorklistAssociations holds the per-row checked state
     * and is the one that gets sorted. The model reports no rows until itsInitialized is set,
     * which happens only after all three background loads have completed.
     */
    public class TeachingWorklistTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 6897748779269751234L;

        private static final String WORKLIST_NAME = "Worklist Name";

        private static final int CHECK_COLUMN_INDEX = 0;

        private static final int WORKLIST_COLUMN_INDEX = 1;

        private boolean itsInitialized = false;

        private ArrayList<String> itsColumnNames = new ArrayList<String>();

        private List<WorklistDefinition> itsWorklistDefinition;

        private Vector<StudyWorklistAssociationData> itsWorklistAssociations;

        /**
         * Checked state per worklist name as loaded from the server; the OK handler compares the
         * rows against it to find changes.
         */
        private HashMap<String, Boolean> itsWorklistStatusBackup;

        /**
         * Latest assign/remove events found by study UID; null until its worker's done method
         * runs, and completeInitialization treats null as not yet loaded.
         */
        private List<WorklistLinkHistory> itsLinksByStudyInstanceUid;

        /**
         * Latest assign/remove events found by accession number, with the same null-until-loaded
         * rule as the UID list.
         */
        private List<WorklistLinkHistory> itsLinksByAccessionNumber;

        /**
         * Two columns: an untitled checkbox column and the worklist name. The data fields start
         * null and are filled by the workers started from init, so the constructor returns before
         * any data exists.
         */
        public TeachingWorklistTableModel() {
            // Set up the column titles
            itsColumnNames.add("");
            itsColumnNames.add(WORKLIST_NAME);

            /* Set up data */
            itsWorklistDefinition = null;
            itsWorklistAssociations = null;
            itsWorklistStatusBackup = null;
            itsLinksByStudyInstanceUid = null;
            itsLinksByAccessionNumber = null;

            /* Initialize table model data */
            init();
        }

        /*
         * @see javax.swing.table.AbstractTableModel#getColumnCount()
         */
        public int getColumnCount() {
            return itsColumnNames.size();
        }

        /*
         * @see javax.swing.table.AbstractTableModel#getRowCount()
         */
        public int getRowCount() {
            // Returning zero before initialization keeps the table from reading the still-null
            // collections.
            return itsInitialized ? itsWorklistDefinition.size() : 0;
        }

        /*
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        public String getColumnName(int theColumn) {
            if ((theColumn < itsColumnNames.size()) && (theColumn > -1)) {
                return itsColumnNames.get(theColumn);
            } else {
                return super.getColumnName(theColumn);
            }
        }

        /*
         * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
            // Every cell reports editable, but setValueAt stores only the checkbox column, so
            // edits to a name are discarded.
            return true;
        }

        /*
         * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
         */
        public Object getValueAt(int theRowIndex, int theColumnIndex) {
            // Column 0 yields the Boolean checked state and column 1 the name; out-of-range rows,
            // other columns and any exception give null.
            try {
                if (!itsInitialized || (theRowIndex < 0) || (theRowIndex >= itsWorklistDefinition.size())) {
                    return null;
                }

                StudyWorklistAssociationData aData = itsWorklistAssociations
                        .get(theRowIndex);

                switch (theColumnIndex) {
                case CHECK_COLUMN_INDEX:
                    return aData.isAssociated();

                case WORKLIST_COLUMN_INDEX:
                    return aData.getItsWorklistName();
                }
            } catch (Exception anException) {
                itsLogger.error(anException.getMessage(), anException);
            }
            return null;
        }

        public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
            if (!itsInitialized || (theRowIndex < 0) || (theRowIndex >= itsWorklistDefinition.size())) {
                return;
            }

            StudyWorklistAssociationData aData = itsWorklistAssociations
                    .get(theRowIndex);

            switch (theColumnIndex) {
            case CHECK_COLUMN_INDEX:
                // The cast to Boolean relies on the checkbox editor supplying the value for this
                // column.
                aData.setItsAssociated((Boolean) theValue);
                break;
            }
        }

        /**
         * Starts three independent SwingWorkers: one for the folder worklists visible to the user
         * and two for the study's latest assign/remove events, found by UID and by accession. Each
         * done method runs on the event thread, replaces a failed or null result with an empty
         * list and calls completeInitialization, so whichever worker finishes last triggers the
         * merge.
         */
        private void init() {
            // Get worklist data on a background thread
            SwingWorker<List<WorklistDefinition>, Void> anAvailableWorker = new SwingWorker<List<WorklistDefinition>, Void>() {
                @Override
                public List<WorklistDefinition> doInBackground() {
                    WorklistDefinition[] worklistsSummary = null;

                    try {
                        // The manage-all privilege selects the second argument of the summary
                        // call; both branches request folder-type worklists.
                        boolean aCanViewAll = PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
                        if (aCanViewAll) {
                            worklistsSummary = itsWorklistService.getWorklistsSummary(WorklistDefinition.Type.Folder,
                                    false, true);
                        } else {
                            worklistsSummary = itsWorklistService.getWorklistsSummary(WorklistDefinition.Type.Folder,
                                    true, true);
                        }
                    } catch (Exception e) {
                        itsLogger.warn("Could not retrieve available teaching worklists for user.", e);
                    }
                    // A null summary yields an empty mutable list, so a successful run never hands
                    // null to done.
                    return (worklistsSummary == null) ? new ArrayList<WorklistDefinition>() : new ArrayList<WorklistDefinition>(
                            Arrays.asList(worklistsSummary));
                }

                @Override
                public void done() {
                    try {
                        // get rethrows any worker failure; the catch falls back to an empty list
                        // so the merge is not held up forever.
                        itsWorklistDefinition = get();
                    } catch (Exception e) {
                        itsLogger.warn("Could not obtain available worklists for user from background thread.", e);
                        itsWorklistDefinition = null;
                    }

                    if (itsWorklistDefinition == null) {
                        itsWorklistDefinition = new ArrayList<WorklistDefinition>();
                    }
                    completeInitialization();
                }
            };
            anAvailableWorker.execute();

            // Get worklist links of the study by study instance uid on a background thread
            SwingWorker<List<WorklistLinkHistory>, Void> aStudyWorker = new SwingWorker<List<WorklistLinkHistory>, Void>() {
                @Override
                public List<WorklistLinkHistory> doInBackground() {
                    List<WorklistLinkHistory> aLinksByStudyInstanceUid = null;

                    try {
                        WorklistServiceClient aWorklistService = WebServiceClientCache.getInstance()
                                .getWorklistServiceClient(itsServerUrl);
                        // Passes the study UID with type "S", while the accession worker below
                        // passes the accession with "A", matching the type codes associateWorklist
                        // sends.
                        aLinksByStudyInstanceUid = aWorklistService.getLatestAssignRemoveEvents(itsPatientId,
                                itsPtIdIssuer, itsStudyInstanceUid, "S");
                    } catch (Exception e) {
                        itsLogger.warn("Could not retrieve history of associations for study by uid.", e);
                    }
                    return aLinksByStudyInstanceUid;
                }

                @Override
                public void done() {
                    try {
                        itsLinksByStudyInstanceUid = get();
                    } catch (Exception e) {
                        itsLogger.warn("Could not obtain links from study instance uid from background thread.", e);
                        itsLinksByStudyInstanceUid = null;
                    }

                    if (itsLinksByStudyInstanceUid == null) {
                        itsLinksByStudyInstanceUid = new ArrayList<WorklistLinkHistory>();
                    }
                    completeInitialization();
                }
            };
            aStudyWorker.execute();

            // Get worklist links of the study by accession number on a background thread
            SwingWorker<List<WorklistLinkHistory>, Void> anAccessionWorker = new SwingWorker<List<WorklistLinkHistory>, Void>() {
                @Override
                public List<WorklistLinkHistory> doInBackground() {
                    List<WorklistLinkHistory> aLinksByAccessionNumber = null;

                    try {
                        WorklistServiceClient aWorklistService = WebServiceClientCache.getInstance()
                                .getWorklistServiceClient(itsServerUrl);
                        aLinksByAccessionNumber = aWorklistService.getLatestAssignRemoveEvents(itsPatientId,
                                itsPtIdIssuer, itsAccession, "A");
                    } catch (Exception e) {
                        itsLogger.warn("Could not retrieve history of associations for study by accession.", e);
                    }
                    return aLinksByAccessionNumber;
                }

                @Override
                public void done() {
                    try {
                        itsLinksByAccessionNumber = get();
                    } catch (Exception e) {
                        itsLogger.warn("Could not obtain links from accession number from background thread.", e);
                        itsLinksByAccessionNumber = null;
                    }

                    if (itsLinksByAccessionNumber == null) {
                        itsLinksByAccessionNumber = new ArrayList<WorklistLinkHistory>();
                    }
                    completeInitialization();
                }
            };
            anAccessionWorker.execute();
        }

        /**
         * Does nothing until all three fields are non-null; each done method sets its field to a
         * non-null list before calling here, and all of them run on the event thread, so the merge
         * body runs exactly once, on the third call. It builds one row per worklist, records each
         * initial state in itsWorklistStatusBackup, sorts checked rows first, then marks the model
         * initialized and reveals the Add button.
         */
        private void completeInitialization() {
            // If data retrieval has completed, consolidate it
            if ((itsWorklistDefinition != null) && (itsLinksByStudyInstanceUid != null)
                    && (itsLinksByAccessionNumber != null)) {
                itsWorklistAssociations = new Vector<StudyWorklistAssociationData>();
                itsWorklistStatusBackup = new HashMap<String, Boolean>();

                try {
                    if (!itsWorklistDefinition.isEmpty()) {
                        // UID events are placed before accession events, and aPosForSType records
                        // the last UID index. For example, with two UID events and three accession
                        // events, indices 0 and 1 give type "S" and indices 2 to 4 give "A".
                        List<WorklistLinkHistory> aLatestAssignRemoveEvents = new Vector<WorklistLinkHistory>();
                        int aPosForSType = -1;
                        if (!itsLinksByStudyInstanceUid.isEmpty()) {
                            aLatestAssignRemoveEvents.addAll(itsLinksByStudyInstanceUid);
                            aPosForSType = itsLinksByStudyInstanceUid.size() - 1;
                        }
                        if (!itsLinksByAccessionNumber.isEmpty()) {
                            aLatestAssignRemoveEvents.addAll(itsLinksByAccessionNumber);
                        }

                        for (WorklistDefinition aWorklistDefinition : itsWorklistDefinition) {
                            boolean aAssociated = false;
                            String aReason = "";
                            String aType = null;

                            // scan the latestAssignRemoveEvents
                            for (int i = 0; i < aLatestAssignRemoveEvents.size(); i++) {
                                WorklistLinkHistory aWorklistLinkHistory = aLatestAssignRemoveEvents.get(i);
                                if (aWorklistDefinition.getName().equals(aWorklistLinkHistory.getWorklistName())
                                        && aWorklistLinkHistory.getEventType().equalsIgnoreCase("AssignOrder")) {
                                    aAssociated = true;
                                    aReason = aWorklistLinkHistory.getReason();
                                    aType = (i <= aPosForSType) ? "S" : "A";
                                    break;
                                }
                            }
                            itsWorklistAssociations.add(new StudyWorklistAssociationData(aWorklistDefinition.getName(),
                                    aAssociated, aReason, aWorklistDefinition.getId(), aType));
                            // With duplicate worklist names, the later definition's state replaces
                            // the earlier one in the snapshot.
                            itsWorklistStatusBackup.put(aWorklistDefinition.getName(), aAssociated);
                        }
                    }
                    // Sorting by the check column in descending order puts checked rows first, and
                    // ties fall back to the name in ascending order: checked "B", checked "C",
                    // then unchecked "A".
                    ColumnSorter columnSorter = new ColumnSorter(CHECK_COLUMN_INDEX, false);
                    Collections.sort(itsWorklistAssociations, columnSorter);
                    fireTableChanged(new TableModelEvent(this));
                } catch (Exception theException) {
                    itsLogger.error(theException.getMessage());
                }
                // Set even when the merge threw, so the row count and the OK handler stop waiting
                // on the load.
                itsInitialized = true;
                // The add button exists only with the folder creation privilege
                if (itsAddButton != null) {
                    itsAddButton.setEnabled(true);
                    itsAddButton.setVisible(true);
                }
            }
        }

        /**
         * Exposes the definitions list, which is null until the definitions worker's done method
         * runs.
         */
        protected List<WorklistDefinition> getitsWorklistDefinition() {
            return itsWorklistDefinition;
        }
    }

    /**
     * Sorts the association rows when a column header is clicked, alternating direction per
     * column: the first click on the check column sorts descending (checked first) and the first
     * click on the name column sorts ascending.
     */
    public class ColumnListener extends MouseAdapter {

        protected JTable table;

        /**
         * Indexed by view column; the check column starts descending and the name column
         * ascending, and each click flips the entry for the clicked column.
         */
        boolean[] ascending = { false, true };

        public ColumnListener(JTable theTable) {
            table = theTable;
        }

        public void mouseClicked(MouseEvent event) {

            // Stops any active edit first so the checkbox value is stored before rows move; the
            // editor tracks its row by index, which would point at a different association after
            // sorting.
            TableCellEditor aCellEditor = table.getCellEditor();
            if (aCellEditor != null) {
                aCellEditor.stopCellEditing();
            }

            TableColumnModel columnModel = table.getColumnModel();
            int columnModelIndex = columnModel.getColumnIndexAtX(event.getX());
            // The view index picks the direction flag while the model index picks the sort key;
            // with column reordering disabled on the header the two indexes are the same.
            int modelIndex = columnModel.getColumn(columnModelIndex).getModelIndex();
            sortRowByColumn(modelIndex, ascending[columnModelIndex]);
            ascending[columnModelIndex] = !ascending[columnModelIndex];
        }

        /**
         * Sorts the association vector in place and notifies listeners; itsWorklistDefinition
         * keeps its order, which is why associateWorklist looks definitions up by name.
         */
        private void sortRowByColumn(int theModelIndex, boolean theAscending) {
            table.getTableHeader().repaint();
            ColumnSorter columnSorter = new ColumnSorter(theModelIndex, theAscending);
            Collections.sort(itsWorklistTableModel.itsWorklistAssociations, columnSorter);
            itsWorklistTableModel.fireTableDataChanged();
            table.revalidate();
        }
    }

    /**
     * Orders association rows: null rows and null or empty names sort last regardless of
     * direction. On the check column, rows with different states compare by state in the requested
     * direction, and rows with the same state compare by name, always ascending.
     */
    private class ColumnSorter implements Comparator<StudyWorklistAssociationData> {
        int itsColIndex;

        boolean itsAscending;

        ColumnSorter(int theColIndex, boolean theAscending) {
            this.itsColIndex = theColIndex;
            this.itsAscending = theAscending;
        }

        public int compare(StudyWorklistAssociationData theStudyWorklistAssociationData1,
                StudyWorklistAssociationData theStudyWorklistAssociationData2) {

            // Null elements sort after non-null ones in both directions.
            if ((theStudyWorklistAssociationData1 == null) && (theStudyWorklistAssociationData2 == null)) {
                return 0;
            } else if (theStudyWorklistAssociationData1 == null) {
                return 1;
            } else if (theStudyWorklistAssociationData2 == null) {
                return -1;
            }

            Object object1;
            Object object2;
            boolean anIsAscending = itsAscending;

            // Descending on the check column, a checked "B" against an unchecked "A" evaluates
            // false.compareTo(true) and returns -1, so the checked row comes first; a checked "B"
            // against a checked "A" falls to the names in ascending order and returns a positive
            // value, so "A" comes first.
            if (((itsColIndex == TeachingWorklistTableModel.CHECK_COLUMN_INDEX) && (theStudyWorklistAssociationData1
                    .isAssociated() == theStudyWorklistAssociationData2.isAssociated()))
                    || (itsColIndex == TeachingWorklistTableModel.WORKLIST_COLUMN_INDEX)) {

                // this will be name column
                object1 = theStudyWorklistAssociationData1.getItsWorklistName();
                object2 = theStudyWorklistAssociationData2.getItsWorklistName();
                // Empty names become null so they join the null case below and sort last.
                if ((object1 != null) && (((String) object1).length() == 0)) {
                    object1 = null;
                }

                if ((object2 != null) && (((String) object2).length() == 0)) {
                    object2 = null;
                }

                if (itsColIndex == TeachingWorklistTableModel.CHECK_COLUMN_INDEX) {
                    anIsAscending = true;
                }

            } else {
                // check column
                object1 = theStudyWorklistAssociationData1.isAssociated();
                object2 = theStudyWorklistAssociationData2.isAssociated();
            }

            if ((object1 == null) && (object2 == null)) {
                return 0;
            } else if (object1 == null) {
                return 1;
            } else if (object2 == null) {
                return -1;
            } else if (object1 instanceof Comparable) {
                if (anIsAscending) {
                    return ((Comparable) object1).compareTo(object2);
                } else {
                    return ((Comparable) object2).compareTo(object1);
                }
            } else {
                if (anIsAscending) {
                    return object1.toString().compareTo(object2.toString());
                } else {
                    return object2.toString().compareTo(object1.toString());
                }
            }
        }
    }
}
