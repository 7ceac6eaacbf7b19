/*
 * Builds and runs a Swing dialog that lets the user search the provider directory and grant a
 * chosen physician access to one study, optionally with group access and a comment. Each
 * showDialog variant turns study data into plain strings and passes them to the constructor. The
 * constructor takes an access-control client from a shared cache, keyed by server URL, before
 * initGUI builds the panels, because initGUI already uses that client to load logins and current
 * access lists. At run time, actionPerformed sends Find Physicians clicks through
 * filterPhysicianList into the table model. Grant Access clicks go through grantAccessToExam and
 * setPhysicianAndGroupAccessTableDetail into the physician and group access panels.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.HtmlParser;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.ParseGroupAndPhysicianTableData;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.model.PhysicianAccessData;
import com.torvodor.viewer.synth.ui.model.PhysicianTableModel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.performance.ViewerPerformanceMetricsDlg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * Dialog for granting access to studies
 */
public class GrantAccessDialog extends SynthDialog implements ActionListener {
    /**
     * Generated serial ID
     */
    private static final long serialVersionUID = 6938144907218603865L;
    /**
     * Shows the patient demographics across the top row of the content pane.
     */
    private PatientInformationPanel itsPatientInfoPanel;
    /**
     * Scrolls the search, table, comments and access panels; its vertical scrollbar policy is
     * switched between NEVER and AS_NEEDED as the access panels collapse and expand.
     */
    private JScrollPane itsMainScrollPane;
    private String itsPatientName;
    private String itspatientDOB;
    private String itsPatientSex;
    private String itsPatientAge;
    private String itsPatientAccession;
    /**
     * Study date string, also passed to the patient panel; the showDialog variants fill it in
     * DICOM date format.
     */
    private String itsPatientDate;
    private JScrollPane itsPhysicianDetailTableScrollPane;
    private JLabel itsCommentatorLabel;
    private JLabel itsCommentLabel;
    private JButton itsCloseBtn;
    private JButton itsGrantAccessButton;
    /**
     * Editable combo of formatted display names for logins; its items are in the same order as the
     * sorted raw login list from getUserList.
     */
    private WideComboBox itsCommentatorInformation;
    private JTextArea itsCommentEntry;
    private JPanel itsStudyCommentsInformation;
    private JDataTable itsPhysicianDetailTable;
    private JPanel itsPhysicianListPanel;
    private JButton itsFindPhysicianButton;
    private RoundedTextField itsProviderNameCode;
    /**
     * Chooses between the "Provider Name" and "Provider Code" search modes; filterPhysicianList
     * compares against the literal "Provider Name" text.
     */
    private JComboBox itsProviderDetails;
    private JPanel itsFindPhysicians;
    private JPanel itsGrantAccessMainPanel;
    private String itsStudyDescription;
    private String itsModality;
    private String itsPatientTime;
    private DataPanel itsDatapanel;
    private static final Logger itsLogger = Logger.getLogger(GrantAccessDialog.class);
    private JPanel itsPhysicianAndGroupAccessPanel;
    /**
     * When checked, which is the default, grantAccessToExam asks the server to assign group access
     * along with the user access.
     */
    private JCheckBox itsAssignGroupAccessAlsoChkBox;
    /**
     * Server the access-control client talks to; it comes from the study locator when one is
     * given, otherwise from the constructor argument.
     */
    private String itsServerUrl;
    private StudyLocator itsStudyLocator;
    private AccessControlServiceClient itsClient;
    private String itsPatientId;
    private String itsPtIdIssuer;
    private PhysicianTableModel itsPhysicianDetailTableModel;
    private GroupAccessPanel itsGroupAccessPanel;
    private String itsStudyUId;
    private PhysicianAccessPanel itsPhysicianAccessPanel;
    /**
     * Expansion states read once at the end of initGUI, after loading existing access may have
     * collapsed the panels.
     */
    private boolean isPhysicianAccessPanelExpanded;
    private boolean isGroupAccessPanelExpanded;
    /**
     * Result list reused across searches and cleared each time, so every search returns and hands
     * the table model the same list object.
     */
    private ArrayList<ProviderWS> itsFilteredPhysicianList;

    public GrantAccessDialog(JFrame theOwner, String thePatientName, String thePatientDOB, String thePatientSex,
            String thePatientId, String thePtIDIssuer, String thePatientAccession, String thePatientDate,
            String thePatientTime, String theModality, String theStudyDescription, StudyLocator theStudyLocator,
            String theStudyUId, String thePatientAge) {
        // Delegates with an empty server URL, so the client URL comes only from the study locator
        // in this path.
        this(theOwner, "", thePatientName, thePatientDOB, thePatientSex, thePatientId, thePtIDIssuer,
                thePatientAccession, thePatientDate, thePatientTime, theModality, theStudyDescription, theStudyLocator,
                theStudyUId, thePatientAge);
    }

    public GrantAccessDialog(JFrame theOwner, String theServerURL, String thePatientName, String thePatientDOB,
            String thePatientSex, String thePatientId, String thePtIdIssuer, String thePatientAccession,
            String thePatientDate, String thePatientTime, String theModality, String theStudyDescription,
            StudyLocator theStudyLocator, String theStudyUId, String thePatientAge) {
        itsStudyUId = theStudyUId;
        itsPatientName = thePatientName;
        itspatientDOB = thePatientDOB;
        itsPatientSex = thePatientSex;
        itsPatientAge = thePatientAge;
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        // A null accession is stored as an empty string because this value is passed to every
        // server call and panel below.
        itsPatientAccession = thePatientAccession == null ? "" : thePatientAccession;
        itsPatientDate = thePatientDate;
        itsPatientTime = thePatientTime;
        itsModality = theModality;
        itsStudyDescription = theStudyDescription;
        itsStudyLocator = theStudyLocator;
        // The locator's URL wins when a locator exists; the second showDialog variant passes a
        // null locator, so only then is theServerURL used.
        itsServerUrl = itsStudyLocator != null ? itsStudyLocator.getServerURL() : theServerURL;
        // The client must be set before initGUI, which calls it for the user logins and for the
        // physicians and groups that already have access.
        itsClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(itsServerUrl);
        initGUI();
        pack();
        setLocationRelativeTo(theOwner);
        // Puts the caret in the search field so the user can type and press Enter, which fires the
        // default Find Physicians button.
        itsProviderNameCode.requestFocus();
    }

    private void initGUI() {
        try {
            GridBagLayout grandAccessLayout = new GridBagLayout();
            // The content pane has three rows: the patient information panel, the data panel
            // holding the scrollable body (the only row that stretches), and the Close button.
            grandAccessLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
            grandAccessLayout.rowHeights = new int[] { 56, 718, 37 };
            grandAccessLayout.columnWeights = new double[] { 0.1, 0.1 };
            grandAccessLayout.columnWidths = new int[] { 635, 20 };
            getContentPane().setLayout(grandAccessLayout);
            setTitle("Grant Access");
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            setPreferredSize(new java.awt.Dimension(757, 847));
            setMinimumSize(new java.awt.Dimension(750, 847));
            // Must run first, because it creates itsDatapanel, which the scroll pane is added to
            // on the next lines.
            studyDetailsPanel();
            itsMainScrollPane = new JScrollPane();
            // Row 3 of the data panel, below the title label, the study information panel and the
            // separator.
            itsDatapanel.add(itsMainScrollPane, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));
            getContentPane().add(itsDatapanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
            itsGrantAccessMainPanel = new JPanel();
            itsMainScrollPane.setViewportView(itsGrantAccessMainPanel);
            GridBagLayout mainLayout = new GridBagLayout();
            // Main panel rows: 0 the Find Physicians label, 1 the search bar, 2 the result table,
            // 3 the comments area, and 5 onward the access panels.
            mainLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1, 0.0, 0.1, 0.0, 0.0 };
            mainLayout.rowHeights = new int[] { -1, 37, 152, 150, 20, 137, 20, 154, 88 };
            mainLayout.columnWeights = new double[] { 0.1 };
            mainLayout.columnWidths = new int[] { 7 };
            itsGrantAccessMainPanel.setLayout(mainLayout);
            itsGrantAccessMainPanel.setPreferredSize(new Dimension(695, 750));
            itsFindPhysicians = new JPanel();
            itsGrantAccessMainPanel.add(itsFindPhysicians, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
            GridBagLayout physicianLayout = new GridBagLayout();
            physicianLayout.rowWeights = new double[] { 0.0 };
            physicianLayout.rowHeights = new int[] { 30 };
            physicianLayout.columnWeights = new double[] { 0.0, 0.1, 0.0 };
            physicianLayout.columnWidths = new int[] { 181, 305, 185 };
            ShadedLabel itsFindPhysicianLabel = WidgetFactory.getInstance().getShadedLabel("Find Physicians",
                    new Color(240, 240, 240), Color.BLACK);
            itsFindPhysicianLabel.setPreferredSize(new Dimension(100, 20));
            itsFindPhysicianLabel.setFont((WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14)));
            itsGrantAccessMainPanel.add(itsFindPhysicianLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
            itsFindPhysicians.setLayout(physicianLayout);
            // These three builders add to itsGrantAccessMainPanel and must run after it has its
            // layout; physicianDetailPanel must also run before PhysicianAccessPanel is built,
            // since that panel receives the table.
            physicianSearchPanel();
            physicianDetailPanel();
            commentsAndStatusPanel();
            // Stacks separators and the two access panels vertically, with the spacing given to
            // the layout manager.
            itsPhysicianAndGroupAccessPanel = new JPanel(new VerticalLayoutManager(2, 10));
            GrantAccessDialog.AccessPanelListener aListener = new AccessPanelListener();
            // The group panel is built first because the physician panel takes it as a constructor
            // argument; both share one listener that re-enables scrolling.
            itsGroupAccessPanel = new GroupAccessPanel(aListener, itsServerUrl, itsStudyUId, itsPatientId, itsPtIdIssuer,
                    itsPatientAccession, true);
            itsPhysicianAccessPanel = new PhysicianAccessPanel(aListener, itsServerUrl, itsStudyUId, itsPatientId,
                    itsPtIdIssuer, itsPatientAccession, true, itsGroupAccessPanel, itsPhysicianDetailTable);
            itsPhysicianAccessPanel.setPreferredSize(new Dimension(683, 300));
            // To create space between PhysicianAccessPanel and here
            itsPhysicianAndGroupAccessPanel.add(new JSeparator());
            itsPhysicianAndGroupAccessPanel.add(itsPhysicianAccessPanel);
            // To create space between GroupAccessPanel and here
            itsPhysicianAndGroupAccessPanel.add(new JSeparator());
            itsPhysicianAndGroupAccessPanel.add(itsGroupAccessPanel);
            itsGrantAccessMainPanel.add(itsPhysicianAndGroupAccessPanel, new GridBagConstraints(0, 5, 10, 10, 0.1, 0.1,
                    GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
            itsPatientInfoPanel = new PatientInformationPanel(itsPatientName, itsPatientId, itsPtIdIssuer, itspatientDOB,
                    itsPatientSex, itsPatientAge, itsPatientDate);
            getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
            itsCloseBtn = WidgetFactory.getInstance().getJButton("Close");
            getContentPane().add(itsCloseBtn, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
            itsCloseBtn.addActionListener(this);
            // Runs only after both access panels exist, since it fills them and may collapse any
            // that have no entries.
            loadPhysicianListToGiveAccess();
            isPhysicianAccessPanelExpanded = itsPhysicianAccessPanel.isExpanded();
            isGroupAccessPanelExpanded = itsGroupAccessPanel.isExpanded();
            // After pack, the content pane usually differs from the fixed size set just below;
            // when both access panels are collapsed, the vertical scrollbar is hidden until
            // AccessPanelListener or updateUI turns it back on.
            if (!getContentPane().getSize().equals(new Dimension(757, 847)) && !isPhysicianAccessPanelExpanded
                    && !isGroupAccessPanelExpanded)
                itsMainScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            setSize(757, 847);
            // Pressing Enter anywhere in the dialog triggers the physician search.
            getRootPane().setDefaultButton(itsFindPhysicianButton);
        } catch (Exception theException) {
            itsLogger.error("Exception caught while constructing the panel: " + theException);
        }
    }

    /**
     * Load the physicians and groups that already have access to the exam.
     */
    private void loadPhysicianListToGiveAccess() {
        // A null list from the server leaves the matching panel as it is; an empty list collapses
        // it. Either call throwing skips the rest and shows an error box.
        try {
            // get list of physicians with access to exam
            List<ProviderWS> providersWithAccessToExam = itsClient.getProvidersWithAccessToExam(itsPatientId,
                    itsPtIdIssuer, itsPatientAccession, itsStudyUId);
            if (providersWithAccessToExam != null) {
                itsPhysicianAccessPanel.setPhysiciansWithAccessToExamFromInfo(providersWithAccessToExam);
                if (providersWithAccessToExam.size() == 0)
                    itsPhysicianAccessPanel.setExpanded(false);
            }
            // get list of groups with access to exam
            List<GroupWS> aGroupsWithAccessToExam = itsClient.getGroupsWithAccessToExam(itsPatientId, itsPtIdIssuer,
                    itsPatientAccession, itsStudyUId, true);
            if (aGroupsWithAccessToExam != null) {
                itsGroupAccessPanel.setGroupsWithAccessToExam(aGroupsWithAccessToExam);
                if (aGroupsWithAccessToExam.size() == 0)
                    itsGroupAccessPanel.setExpanded(false);
            }
        } catch (Exception theException) {
            itsLogger.error(
                    "Exception caught while getting the provider list that have access to this exam: " + theException);
            // Reapplies the Synth look and feel before the message box is built, so the error
            // dialog is styled like this dialog.
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this,
                    "Unable to get the provider list that have access to this exam: " + theException.getMessage(),
                    "Grant Access Dialog", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void commentsAndStatusPanel() {
        itsStudyCommentsInformation = new JPanel();
        // Goes in row 3 of the main panel, between the result table and the access panels.
        itsGrantAccessMainPanel.add(itsStudyCommentsInformation, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
        GridBagLayout commentLayout = new GridBagLayout();
        // Comments panel grid: column 0 holds the label, the text area (rows 1 to 2), the
        // commentator label and the combo; column 1 holds the group-access checkbox (row 1) and
        // the Grant Access button (row 4).
        commentLayout.rowWeights = new double[] { 0.1, 0.0, 0.0, 0.1, 0.0 };
        commentLayout.rowHeights = new int[] { 20, 30, 23, 20, 36 };
        commentLayout.columnWeights = new double[] { 0.1, 0.1 };
        commentLayout.columnWidths = new int[] { 372, 7 };
        itsStudyCommentsInformation.setLayout(commentLayout);
        JScrollPane aScrollPane = new JScrollPane();
        itsCommentEntry = new RoundedTextArea(2, 0);
        aScrollPane.setViewportView(itsCommentEntry);
        itsStudyCommentsInformation.add(aScrollPane, new GridBagConstraints(0, 1, 1, 2, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        itsCommentEntry.setBackground(new Color(183, 183, 183));
        itsCommentEntry.setForeground(Color.black);
        itsCommentEntry.setLineWrap(true);
        itsCommentEntry.setWrapStyleWord(true);
        Vector<String> aUserList = new Vector<String>();
        // If loading logins fails, the combo is never created or added, but the Grant Access
        // button and labels below are still built.
        try {
            /* Populate combo box with User Logins */
            int aSelectedIndex = getUserList(aUserList);
            // get formatted names
            Vector<String> aList = new Vector<String>();
            for (Iterator it = aUserList.iterator(); it.hasNext();) {
                String aString = (String) it.next();
                aList.add(UserDetailsManager.getInstance().getFormattedDisplayName(aString));
            }
            DefaultComboBoxModel anOperatorComboBoxModel = new DefaultComboBoxModel(aList);
            // end get formatted names
            itsCommentatorInformation = new WideComboBox();
            itsCommentatorInformation.setModel(anOperatorComboBoxModel);
            itsStudyCommentsInformation.add(itsCommentatorInformation, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            itsCommentatorInformation.setEditable(true);
            // An index of -1, when the current user's login is not in the list, leaves the combo
            // with no selection.
            itsCommentatorInformation.setSelectedIndex(aSelectedIndex);
        } catch (Exception theException) {
            itsLogger.error(theException.getMessage());
        }
        itsGrantAccessButton = WidgetFactory.getInstance().getJButton("Grant Access");
        itsStudyCommentsInformation.add(itsGrantAccessButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        itsGrantAccessButton.addActionListener(this);
        itsCommentLabel = new JLabel();
        itsStudyCommentsInformation.add(itsCommentLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
        itsCommentLabel.setText("Comments: ");
        itsCommentLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        itsCommentatorLabel = new JLabel();
        itsStudyCommentsInformation.add(itsCommentatorLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));
        itsCommentatorLabel.setText("Commentator: ");
        itsCommentatorLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        itsAssignGroupAccessAlsoChkBox = new JCheckBox();
        itsStudyCommentsInformation.add(itsAssignGroupAccessAlsoChkBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
        itsAssignGroupAccessAlsoChkBox.setText("Assign Group Access Also");
        itsAssignGroupAccessAlsoChkBox.setSelected(true);
    }

    /**
     * Populate combo box with User Logins
     *
     * @param theUserList list of users
     * @return selected index
     */
    private int getUserList(Vector<String> theUserList) throws Exception {
        // Fills theUserList in place and returns the position of the current user's login after
        // sorting. For example, logins [bob, Alice] sort to [Alice, bob], and user "bob" gives 1.
        List<String> allLogins = itsClient.getAllUserLoginsFromSameGroup();

        int aSelectedIndex = 0;
        if (allLogins != null) {
            for (String login : allLogins) {
                theUserList.add(login);
            }
        }

        // With no logins from the server, the list falls back to the current user alone, so the
        // combo is never empty and the index is 0.
        if (theUserList.size() <= 0) {
            theUserList.add(itsStudyLocator.getUsername());
        }
        // Sorting ignores case, so "alice" and "Bob" sort by letter and not by code point.
        Collections.sort(theUserList, String.CASE_INSENSITIVE_ORDER);
        // lastIndexOf gives the last copy if a login is repeated, and -1 if the user is missing.
        aSelectedIndex = theUserList.lastIndexOf(itsStudyLocator.getUsername());
        return aSelectedIndex;
    }

    @Override
    public void actionPerformed(ActionEvent theEvent) {
        Object buttonActionPerformed = theEvent.getSource();
        // This branch is separate from the if/else-if chain below, which handles Find Physicians
        // and Close.
        if (buttonActionPerformed.equals(itsGrantAccessButton)) {
            // Stays true unless a grant returns a non-empty response, so no selection, an empty
            // reply or an exception all show the "valid physician" error in the finally block.
            boolean inValidProvider = true;
            try {
                // get selected row
                int minSelectionIndex = itsPhysicianDetailTable.getSelectionModel().getMinSelectionIndex();
                int maxSelectionIndex = itsPhysicianDetailTable.getSelectionModel().getMaxSelectionIndex();
                // check for valid selection
                if (minSelectionIndex != -1 && maxSelectionIndex != -1) {
                    String aPhysicianAndGroupAccessData = "";
                    int index;
                    // Each selected row gets its own server call, but only the last response is
                    // kept and used to refresh the access panels.
                    for (index = minSelectionIndex; index <= maxSelectionIndex; index++) {
                        if (itsPhysicianDetailTable.isRowSelected(index))
                            aPhysicianAndGroupAccessData = grantAccessToExam(index);
                    }
                    // An empty response is treated as a failed grant: the panels are not refreshed
                    // and the error message follows.
                    if (!aPhysicianAndGroupAccessData.equalsIgnoreCase("")) {
                        setPhysicianAndGroupAccessTableDetail(aPhysicianAndGroupAccessData);
                        updateUI();
                        inValidProvider = false;
                    }
                }
            } catch (Exception theException) {
                itsLogger.debug(theException.getMessage());
            } finally {
                if (inValidProvider)
                    JOptionPane.showMessageDialog(this, "Please select a valid physician", "Grant Access Dialog",
                            JOptionPane.ERROR_MESSAGE);
            }
        }
        if (buttonActionPerformed.equals(itsFindPhysicianButton)) {
            // start measuring the level of performance for automation
            if (ViewerApplication.isArgumentPresent("automationMode")) {
                PerformanceMetrics.getInstance().studyLaunchStartTiming(itsStudyUId, itsPatientId, itsPatientAccession,
                        System.currentTimeMillis());
            }
            try {
                // An empty or blank entry only shows a prompt naming the current mode, for example
                // "Please provide the Provider Code.", and does no search.
                if (itsProviderNameCode.getText().trim().equalsIgnoreCase("")) {
                    showMessageDialogInEventThread(this,
                            "Please provide the " + itsProviderDetails.getSelectedItem() + ".", "Grant Access Dialog",
                            JOptionPane.INFORMATION_MESSAGE, false);
                } else {
                    // A lone "*" passes this check and returns every provider for the chosen mode.
                    ArrayList<ProviderWS> aFilteredPhysicianList = filterPhysicianList();
                    itsPhysicianDetailTableModel.setPhysiciansFromInfo(aFilteredPhysicianList);
                    // Gives the model the current access list, presumably so it can show which
                    // found physicians already have access.
                    itsPhysicianDetailTableModel.setPhysiciansWithAccess(
                            itsPhysicianAccessPanel.getPhysiciansWithAccessToExam());
                    itsPhysicianDetailTable.repaint();
                    itsPhysicianDetailTable.revalidate();
                    // Document viewer timing
                    if (ViewerApplication.isArgumentPresent("automationMode")) {
                        PerformanceMetrics.getInstance().addDocumentViewerTiming(itsStudyUId,
                                System.currentTimeMillis());
                    }
                }
            } catch (Exception theException) {
                itsLogger.error("Exception caught while filtering the physician list.", theException);
            }
        } else if (buttonActionPerformed.equals(itsCloseBtn)) {
            // Close only disposes the dialog; each showDialog variant handles look-and-feel
            // cleanup itself.
            dispose();
        }
    }

    private void updateUI() throws Exception {
        // A TableModelEvent built from just the model marks all rows as changed, so the table
        // reloads everything after the grant.
        itsPhysicianDetailTable.tableChanged(new TableModelEvent(itsPhysicianDetailTableModel));
        // in case physicianAccessPanel was collapsed, expand it
        itsPhysicianAccessPanel.setExpanded(true);
        // check if the group list has data
        List<GroupWS> aGroupsWithAccessToExam = itsClient.getGroupsWithAccessToExam(itsPatientId, itsPtIdIssuer,
                itsPatientAccession, itsStudyUId, true);
        if (aGroupsWithAccessToExam.size() != 0) {
            // Enable the vertical bar
            itsMainScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            itsGroupAccessPanel.setExpanded(true);
        }
    }

    /**
     * Sends one grant for the user id in the model row, with the current comment text and checkbox
     * state. It returns the server's HTML reply, or "" for row -1 without calling the server.
     */
    private String grantAccessToExam(int theSelectedRow) throws IOException {
        String aPhysicianAndGroupAccessData = "";
        if (theSelectedRow != -1) {
            int aUserId = itsPhysicianDetailTableModel.getUserId(theSelectedRow);
            boolean anAssignGroupAccessAlso = itsAssignGroupAccessAlsoChkBox.isSelected();
            aPhysicianAndGroupAccessData = itsClient.assignUserAccess(aUserId, itsPatientId, itsPtIdIssuer,
                    itsPatientAccession, itsStudyUId, itsCommentEntry.getText(), anAssignGroupAccessAlso);
        }
        return aPhysicianAndGroupAccessData;
    }

    @SuppressWarnings("null")
    private ArrayList<ProviderWS> filterPhysicianList() throws Exception {
        boolean skipNameCheck = false;
        boolean provideNameCheck = true;
        String selectedItem = (String) itsProviderDetails.getSelectedItem();
        String aProviderNameAndCode = itsProviderNameCode.getText().toLowerCase().trim();
        // With an empty entry or just "*", every provider in the chosen mode matches without regex
        // work.
        if (aProviderNameAndCode.length() == 0 || aProviderNameAndCode.equalsIgnoreCase("*"))
            skipNameCheck = true; // if it's empty or just "*" skip processing
        // Any mode label other than "Provider Name" means code search, so the combo's texts must
        // match this literal.
        if (!selectedItem.equalsIgnoreCase("Provider Name")) // if provider Name not selected
            provideNameCheck = false;
        // the input is matched literally, only "*" acts as a wildcard
        // and is converted to the regExp .*.
        String regExProviderNameAndCode = Pattern.quote(aProviderNameAndCode).replace("*", "\\E.*\\Q");
        if (itsFilteredPhysicianList == null)
            itsFilteredPhysicianList = new ArrayList<>();
        else
            itsFilteredPhysicianList.clear();
        List<ProviderWS> allProviders = itsClient.getAllProviders();
        // iterate over complete physician list and find matching name/code
        String providerCode, providerName;
        for (ProviderWS providerInfo : allProviders) {
            providerCode = providerInfo.getProviderCode();
            // The name comes from the table model's formatting, so searches match what the table
            // shows; it is lowercased to agree with the lowercased entry.
            providerName = itsPhysicianDetailTableModel.getPhysicianName(providerInfo).trim().toLowerCase();
            if (provideNameCheck) { // filter by provider name
                if ((skipNameCheck || (!skipNameCheck && isMatching(regExProviderNameAndCode, providerName)))) {
                    itsFilteredPhysicianList.add(providerInfo);
                }
            } else { // filter by provider code
                if (providerCode != null) {
                    providerCode = providerCode.toLowerCase();
                    if ((skipNameCheck || (!skipNameCheck && isMatching(regExProviderNameAndCode, providerCode)))) {
                        itsFilteredPhysicianList.add(providerInfo);
                    }
                }
            }
        }// end for-loop
        return itsFilteredPhysicianList;
    }

    /**
     * Match the string against the regular expression
     *
     * @param theRegExp reg expression
     * @param theString string to match against
     * @return if reg expression matches
     */
    private boolean isMatching(String theRegExp, String theString) {
        // String.matches needs the whole trimmed string to match, not just a substring, which is
        // why a leading or trailing "*" is needed for partial matches.
        if (theString.trim().matches(theRegExp)) {
            return true;
        }
        return false;
    }

    private void setPhysicianAndGroupAccessTableDetail(String thePhysicianAndGroupAccessData) {
        // Parses the HTML returned by a grant. The callback object collects the physician rows,
        // which replace the physician panel's list.
        StringReader aStringReader = new StringReader(thePhysicianAndGroupAccessData);
        HTMLEditorKit.Parser parse = new HtmlParser().getParser();
        try {
            ParseGroupAndPhysicianTableData aParsePhysicianAndGroupAccessData = new ParseGroupAndPhysicianTableData();
            // The third argument tells the Swing HTML parser to ignore any charset given in the
            // markup.
            parse.parse(aStringReader, aParsePhysicianAndGroupAccessData, true);
            ArrayList<PhysicianAccessData> physicianAccessList = aParsePhysicianAndGroupAccessData
                    .getPhysicianAccessList();
            itsPhysicianAccessPanel.setPhysiciansWithAccessToExam(physicianAccessList);
            // Groups are not taken from the HTML reply but fetched with a separate lightweight
            // call.
            List<GroupWS> aGroupsWithAccessToExam = itsClient.getGroupsWithAccessToExamLightweight(itsPatientId,
                    itsPtIdIssuer, itsPatientAccession, itsStudyUId);
            itsGroupAccessPanel.setGroupsWithAccessToExam(aGroupsWithAccessToExam);
        } catch (Exception theException) {
            itsLogger.error("Exception caught while physican and group access data: " + theException);
        }
    }

    private void physicianDetailPanel() throws Exception {
        itsPhysicianListPanel = new JPanel();
        itsPhysicianDetailTable = new JDataTable();
        JTableHeader header = itsPhysicianDetailTable.getTableHeader();
        ((DefaultTableCellRenderer) header.getDefaultRenderer()).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        // Built before the table is wired up; actionPerformed, grantAccessToExam and
        // filterPhysicianList all read this same model.
        itsPhysicianDetailTableModel = new PhysicianTableModel(true);
        itsPhysicianDetailTable.setModel(itsPhysicianDetailTableModel);
        itsPhysicianDetailTable.setFillsViewportHeight(true);
        itsPhysicianDetailTable.setBackground(java.awt.Color.white);
        itsPhysicianDetailTable.setForeground(java.awt.Color.black);
        itsPhysicianDetailTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        itsPhysicianDetailTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        itsPhysicianDetailTableScrollPane = new JScrollPane(itsPhysicianDetailTable);
        itsPhysicianDetailTableScrollPane.setBounds(0, 0, 696, 80);
        itsPhysicianDetailTableScrollPane.setViewportView(itsPhysicianDetailTable);
        // Set the size of the 1st column
        TableColumn column = itsPhysicianDetailTable.getColumnModel().getColumn(0);
        // Keep the column nearly hidden by setting the size to 2
        column.setMaxWidth(2);
        column.setPreferredWidth(2);
        itsPhysicianListPanel.add(itsPhysicianDetailTableScrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // GridLayout makes the single scroll pane fill the whole panel, so the bounds and
        // constraints given above do not set its final size.
        itsPhysicianListPanel.setLayout(new GridLayout());
        // Row 2 of the main panel, directly under the search bar.
        itsGrantAccessMainPanel.add(itsPhysicianListPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    }

    /**
     * Search input panel
     */
    private void physicianSearchPanel() {
        /** ComboBox for Provider Details */
        ComboBoxModel providerModel = new DefaultComboBoxModel(new String[] { "Provider Name", "Provider Code" });
        // The two fixed labels decide the search mode in filterPhysicianList.
        itsProviderDetails = new JComboBox();
        itsProviderDetails.setModel(providerModel);
        itsFindPhysicians.add(itsProviderDetails, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        itsProviderNameCode = new RoundedTextField();
        itsFindPhysicians.add(itsProviderNameCode, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        itsProviderNameCode.setBackground(new java.awt.Color(183, 183, 183));
        itsProviderNameCode.setForeground(java.awt.Color.black);
        itsFindPhysicianButton = WidgetFactory.getInstance().getJButton("Find Physicians");
        itsFindPhysicians.add(itsFindPhysicianButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
        itsFindPhysicianButton.addActionListener(this);
    }

    /**
     * Builds itsDatapanel with a title (row 0), study details (row 1) and a separator (row 2);
     * initGUI later puts the scroll pane in row 3.
     */
    private void studyDetailsPanel() {
        itsDatapanel = new DataPanel();
        GridBagLayout itsStudyPanelLayout = new GridBagLayout();
        itsStudyPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
        itsStudyPanelLayout.rowHeights = new int[] { 7, -1, 11 };
        itsStudyPanelLayout.columnWeights = new double[] { 0.1 };
        itsStudyPanelLayout.columnWidths = new int[] { 7 };
        itsDatapanel.setLayout(itsStudyPanelLayout);
        ShadedLabel aPanelText = WidgetFactory.getInstance().getShadedLabel("Grant Access to this Study:",
                new Color(240, 240, 240), Color.BLACK);
        aPanelText.setPreferredSize(new Dimension(100, 20));
        aPanelText.setFont((WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14)));
        aPanelText.setAlignmentY(Component.CENTER_ALIGNMENT);
        itsDatapanel.add(aPanelText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        JPanel aStudyPanel = new StudyInformationPanel(itsPatientDate, itsPatientTime, itsPatientId, itsPtIdIssuer,
                itsPatientAccession, itsModality, itsStudyDescription, itsStudyUId, itsServerUrl, itsStudyLocator);
        itsDatapanel.add(aStudyPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        JSeparator aSeparator = new JSeparator();
        aSeparator.setForeground(new Color(255, 255, 255));
        aSeparator.setDoubleBuffered(true);
        itsDatapanel.add(aSeparator, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    }

    /**
     * Display Grant Access Dialog
     *
     * @param theOwner     owner
     * @param theStudy     study data
     * @param theStudyLocator study locator
     */
    public static void showDialog(JFrame theOwner, StudySynopsis theStudy, StudyLocator theStudyLocator) {
        // Applied before building so every component is created under the Synth look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
        // Uses the DICOM patient name when present, otherwise the plain patient name.
        String patientName = StringUtils.isNullOrEmpty(theStudy.getDicomPatientName()) ? theStudy.getPatientName()
                : theStudy.getDicomPatientName();
        // Both the date and the time strings come from the one study timestamp, in DICOM date and
        // time formats.
        GrantAccessDialog dialog = new GrantAccessDialog(theOwner, patientName, theStudy.getPatientBirthDate(),
                theStudy.getPatientSex(), theStudy.getPatientId(), theStudy.getPtIdIssuer(),
                theStudy.getAccessionNumber(), DICOMDateFormat.format(theStudy.getStudyDateTime()),
                DICOMTimeFormat.format(theStudy.getStudyDateTime()),
                StudySummaryHelper.getSeriesModalitiesString(theStudy), theStudy.getStudyDescription(), theStudyLocator,
                theStudy.getStudyInstanceUid(), theStudy.getPatientAge());
        dialog.setLocationRelativeTo(theOwner);
        dialog.setAlwaysOnTop(true);
        // In automation mode, a metrics dialog opens before this dialog is shown.
        launchPerformanceMetricsDlg(theStudy);
        dialog.setVisible(true);
    }

    /**
     * Display Grant Access Dialog
     *
     * @param theOwner          owner
     * @param theServerURL      server URL
     * @param thePatientName    patient name
     * @param thePatientBirthDate patient birth date
     * @param thePatientSex     patient sex
     * @param thePatientId      patient id
     * @param thePtIdIssuer     patient id issuer
     * @param theAccessionNumber accession number
     * @param theDate           date
     * @param theTime           time
     * @param theModality       modality
     * @param theDescription    description
     * @param theStudytinstanceUid study instance uid
     * @param thePtAge          patient age
     */
    public static void showDialog(JFrame theOwner, String theServerURL, String thePatientName, String thePatientBirthDate,
            String thePatientSex, String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theDate,
            String theTime, String theModality, String theDescription, String theStudytinstanceUid, String thePtAge) {
        // Passes a null locator, so the constructor uses theServerURL for the client and the study
        // panel.
        LookAndFeelManager.setSynthLookAndFeel();
        GrantAccessDialog dialog = new GrantAccessDialog(theOwner, theServerURL, thePatientName, thePatientBirthDate,
                thePatientSex, thePatientId, thePtIdIssuer, theAccessionNumber, theDate, theTime, theModality,
                theDescription, null, theStudytinstanceUid, thePtAge);
        dialog.setLocationRelativeTo(theOwner);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        // Restores the system look and feel once setVisible returns. The first showDialog variant
        // does not do this.
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    /** Show the Dialog from the OSC */
    public static void showDialog(JFrame theOwner, OSCStudySummary theStudy, StudyLocator theStudyManager) {
        LookAndFeelManager.setSynthLookAndFeel();
        // Date and time stay null when the study has no timestamp, and are passed to the panels
        // that way.
        String aDate = null;
        String aTime = null;
        Date aStudyDate = theStudy.getStudyDateAndTime();
        if (aStudyDate != null) {
            aDate = DICOMDateFormat.format(aStudyDate);
            aTime = DICOMTimeFormat.format(aStudyDate);
        }
        GrantAccessDialog dialog = new GrantAccessDialog(theOwner, theStudy.getPatientName(),
                DICOMDateFormat.format(theStudy.getPatientBirthDate()), theStudy.getPatientSex(),
                theStudy.getPatientID(), theStudy.getPtIDIssuer(), theStudy.getAccessionNumber(), aDate, aTime,
                theStudy.getSeriesModalitiesString(), theStudy.getStudyDescription(), theStudyManager,
                theStudy.getStudyInstanceUID(), theStudy.getPatientAge());
        dialog.setLocationRelativeTo(theOwner);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    public AccessControlServiceClient getClient() {
        return itsClient;
    }

    public PhysicianAccessPanel getPhysicianAccessPanel() {
        return itsPhysicianAccessPanel;
    }

    /**
     * Called by either access panel. It puts back the AS_NEEDED scrollbar that initGUI may have
     * turned off, so expanded content can be scrolled.
     */
    private class AccessPanelListener implements AccessPanel.Listener {
        @Override
        public void actionPerformed() {
            itsMainScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
    }

    /**
     * Only in automation mode: logs the study UID with "patientId, accession" and opens a metrics
     * dialog for that study with no owner window.
     */
    private static void launchPerformanceMetricsDlg(StudySynopsis theStudy) {
        boolean isAutomationMode = ViewerApplication.isArgumentPresent("automationMode");
        if (isAutomationMode) // log performance metrics for automation
        {
            StringBuilder demographics = new StringBuilder(theStudy.getPatientId()).append(", ")
                    .append(theStudy.getAccessionNumber());
            itsLogger.info("Performance metrics for study " + theStudy.getStudyInstanceUid() + " "
                    + demographics.toString());
            ViewerPerformanceMetricsDlg dlg = new ViewerPerformanceMetricsDlg(null, theStudy.getStudyInstanceUid(),
                    demographics.toString());
            dlg.setVisible(true);
        }
    }
}
