/*
 * Builds the order view for a single study. The constructor first copies patient and study values
 * out of the given info panels and asks the server for the operator names and the standard comment
 * templates. It then lays out the allergy, diagnosis, orders and questionnaire sections in one
 * scroll pane, with a comment-entry area and the comment history below them. Button clicks go
 * through actionPerformed, which posts shared comments through the study comment service or opens
 * the jailed-image viewer. Printing builds HTML from the same fields and panels. savePreference
 * writes the expand states that initGUI reads back the next time the panel is built.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.command.app.LaunchJailedImageViewer;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.documentviewer.model.OrderTableModel;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.MultiLineListRenderer;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.GradientStudyInfoPanel;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ScrollPaneLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

/**
 * Order panel has the following items:
 * Patient's Alergy
 * Order Panel. A scrollable panel which shows the orders list
 * Quetionare. uses QuestionnairePanel
 * Comments             
 */
public class OrderPanel extends JPanel implements ActionListener, ChangeListener {
    private static final long serialVersionUID = 1L;
    private static final Logger itsLogger = Logger.getLogger(OrderPanel.class);
    private QuestionnairePanel itsQuestionnairePanel;    
    private CommentHistoryPanel itsCommentHistoryPanel;
    private AllergyPanel itsAllergyPanel;
    private DiagnosisPanel itsDiagnosisPanel;
    private OrderTitlePanel itsOrderTitlePanel;
    private JButton itsAddCommentButton;
    private RoundedTextArea itsTextArea;
    private AdditionalPatientInfoPanel itsAdditionalPatientInfoPanel;
    /**
     * Expandable "Orders" section that holds one OrderExpandPanel per order. OrderExpandPanel
     * writes its preferred height whenever an order is expanded or collapsed.
     */
    private OrderExpandPane itsBottomPanel;
    private WideComboBox itsOperators;
    private JComboBox<String> itsStandardCommentsCombo;
    /**
     * Placeholder text shown in the standard-comment combo box. It is never added to
     * itsStandardComments, so picking a real template is the only way to copy text into the
     * comment area.
     */
    private static final String DEFAULT_STANDARD_COMMENT = "Use Standard Comment";
    private String itsStudyDate;
    private String itsStudyTime;
    private String itsAccession;
    private String itsModality;
    private String itsStudyDescription;
    private String itsInstitutionName;
    private String itsStationName;
    private String itsReferringPhysician;
    private String itsPatientId;
    private String itsPtIdIssuer;
    private String itsServerUrl;
    private String itsStudyInstanceUID;
    private StudyLocator itsStudyLocator;
    private StudyCommentServiceClient itsClient;
    /**
     * Display names offered in the Operator combo box, sorted without regard to case. This Vector
     * backs that combo box's model directly, and getUserNameList hands the same instance to
     * callers.
     */
    private Vector<String> itsUserNameList;
    private JCheckBox itsPublishedComment;
    private String itsPatientName;
    private String itsPatientDOB;
    private String itsPatientSex;
    private JButton itsViewJailedImagesButton;
    /**
     * Number of order panels added to itsOrderTextPanel, or 0 when no orders came back.
     * OrderExpandPanel loops over this many children to decide the height of the bottom panel.
     */
    private int itsOrderSize = 0;
    /**
     * Holds either the stacked order panels or the single "No orders found" label. Its children
     * are read by index in OrderExpandPanel.actionPerformed.
     */
    private JPanel itsOrderTextPanel;
    private ServerContext itsServerContext;
    /**
     * Created lazily by getOrderPanel, which initGUI calls before it adds the scroll pane, comment
     * panel and history panel to this field.
     */
    private JPanel itsOrderPanel;
    /**
     * Comment templates fetched once in the constructor. This Vector becomes the model of
     * itsStandardCommentsCombo.
     */
    private Vector<String> itsStandardComments;

    //Default value for the default commenter setting is yes.

    private static final boolean USE_DEFAULT_COMMENTER = StringUtils
            .stringToBoolean(PreferenceManager.getInstance().getServerConfiguration()
                    .getTorvodorServerProperty("Torvodor.Radstream.Operator.Commenter.UseDefault", "yes"));

    
    /**
     * Every field that initGUI and the inner classes read is filled in before initGUI runs. For
     * example, OrderExpandPane queries orders by itsPatientId, itsPtIdIssuer and itsAccession, so
     * those values must already be set when it is built.
     */
    public OrderPanel(StudyManager theStudyManager, PatientInformationPanel thePatientInfoPanel,
            AdditionalPatientInfoPanel theAdditionalPatientInfoPanel, GradientStudyInfoPanel studyInfoPanel,
            String theModality, String theStudyInstanceUID, String theInstitutionName, String theStationName,
            String theReferringPhysician, String theServerUrl, StudyLocator theStudyLocator,
            boolean theNewWindowOption, boolean theSpecialViewer, int theViewerOption) {
        // Any Exception thrown while fetching data or building the layout is logged by the outer
        // catch and the constructor returns normally, so the panel can end up with only part of
        // its children.
        try {
            itsPatientName = thePatientInfoPanel.getPatientName();
            itsPatientDOB = UIUtilities.formatDate(thePatientInfoPanel.getPatientBirthDate());
            itsPatientSex = thePatientInfoPanel.getPatientSex();
            itsStudyDate = studyInfoPanel.getStudyDate();
            itsStudyTime = studyInfoPanel.getStudyTime();
            itsAccession = studyInfoPanel.getAccessionNo();
            itsStudyDescription = studyInfoPanel.getStudyDescription();
            itsModality = theModality;
            itsInstitutionName = theInstitutionName;
            itsReferringPhysician = theReferringPhysician;
            itsStationName = theStationName;
            itsPtIdIssuer = thePatientInfoPanel.getPtIdIssuer();
            itsPatientId = thePatientInfoPanel.getPatientId();
            itsServerUrl = theServerUrl;
            itsStudyInstanceUID = theStudyInstanceUID;
            itsStudyLocator = theStudyLocator;
            // The same ServerContext is handed to QuestionnairePanel and used by OrderExpandPane
            // for the order query, so every service call goes to one server URL.
            itsServerContext = new ServerContext(itsServerUrl);
            itsClient = WebServiceClientCache.getInstance().
                    getStudyCommentServiceClient(itsServerContext.getServerUrl());
            itsAdditionalPatientInfoPanel = theAdditionalPatientInfoPanel;
            AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(
                    itsServerContext.getServerUrl());
            // Logins from the current user's group are fetched once here. They are turned into
            // display names below, and actionPerformed maps a display name back to a login when a
            // comment is posted.
            List<String> allLogins = aClient.getAllUserLoginsFromSameGroup();

            itsUserNameList = new Vector<String>();
            // When the server returns null, the list stays empty and no "Please Select" entry is
            // added. The block below then tries to put in the current user.
            if(allLogins != null){
                for (String login : allLogins) {
                    itsUserNameList.add(UserDetailsManager.getInstance().getFormattedDisplayName(login));
                }
                
                // The list is sorted before the placeholder is inserted, so "Please Select" stays
                // at index 0 and is never sorted among the names.
                Collections.sort(itsUserNameList, String.CASE_INSENSITIVE_ORDER );
                if(!USE_DEFAULT_COMMENTER){
                    // With the default-commenter setting off, index 0 is this placeholder, and
                    // initGUI selects index 0. The user must then pick a real operator before
                    // posting.
                    itsUserNameList.add(0, "Please Select");
                }
            }
            
            itsStandardComments = new Vector<String>();
            
            // getStandardCommentsFromServer never returns null; it gives an empty list on failure,
            // so addAll is always safe here.
            itsStandardComments.addAll(getStandardCommentsFromServer(theServerUrl));
            
            //For the case we have failed getting a group then we stuff in current user before existing
            try {
                // This check also covers a group that came back non-null but empty. The inner
                // catch keeps a failure here from skipping the layout work that follows.
                if (itsUserNameList.size() == 0) {
                    itsLogger.info("OrderPanel: empty group returned, stuffing in current user");
                    String anAuthenticatedUserName = ClientDisplayUtils.getCurrentUserNameFromServer(itsServerUrl);
                    itsUserNameList.add(UserDetailsManager.getInstance().getFormattedDisplayName(
                            anAuthenticatedUserName));
                }
            } catch (Throwable theException) {
                itsLogger.error("Exception caught while getting user name", theException);
            }
            
            // Toggle to decide whether the order panel will open along with StudyInfoPanel or just on standalone order
            // window.
            initGUI(theViewerOption, theNewWindowOption, theSpecialViewer);
        }

        catch (Exception theException) {
            // Logs the failure only. No dialog is shown, and the partly built panel is kept.
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * Lays out three things: the optional study header, the scrollable order sections, and the
     * comment area. The expand state of each section comes from preferences only when
     * theViewerOption is 2; any other option uses fixed defaults. It needs itsUserNameList,
     * itsStandardComments and the patient and study fields to be set already, and it calls
     * getOrderPanel before adding to itsOrderPanel.
     */
    private void initGUI(int theViewerOption, boolean theNewWindowOption, boolean theSpecialViewer) {
        boolean anOrderOnly = false;
        LookAndFeelManager.setSynthLookAndFeel();
        // An empty or null study UID means the panel shows an order that has no study, so the
        // jailed-image lookup at the end is skipped.
        if (itsStudyInstanceUID == null || itsStudyInstanceUID.equals("")) {
            anOrderOnly = true;
        }
        GridBagLayout thisLayout = new GridBagLayout();
        // A new window has no study header, so it gets three rows and the order panel sits in row
        // 2. Otherwise there are four rows: the study info in row 1, a separator in row 2 and the
        // order panel in row 3.
        if (theNewWindowOption) {
            thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.1 };
            thisLayout.rowHeights = new int[] { -3, 7, 7 };
        } else {
            thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
            thisLayout.rowHeights = new int[] { -3, 7, 7, 7 };
        }
        thisLayout.columnWeights = new double[] { 0.0, 0.1, 0.0, 0.0 };
        thisLayout.columnWidths = new int[] { 113, 7, 208, 7 };
        setLayout(thisLayout);

        //Dont add Patient and study Info panel if order is added in new Window
        if (!theNewWindowOption) {
            // The study summary and separator are added only when the panel is shown together with
            // the study, not in a standalone order window.
            JPanel itsStudyInfoPanel = new StudyInformationPanel(itsStudyDate, itsStudyTime, itsPatientId,
                    itsPtIdIssuer, itsAccession, itsModality, itsStudyDescription, itsStudyInstanceUID, itsServerUrl,
                    itsStudyLocator);
            add(itsStudyInfoPanel, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 10, 2, 75), 0, 0));

            JSeparator itsSeparator1 = new JSeparator();
            add(itsSeparator1, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));

            add(getOrderPanel(), new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));

        } else {
            // In the new-window layout the order panel takes row 2, with only a 10-pixel bottom
            // inset.
            add(getOrderPanel(), new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        }
        // Building OrderExpandPane runs the order query right away and sets itsOrderSize,
        // itsOrderTextPanel and itsOrderTitlePanel. Those fields are read later by printing and by
        // OrderExpandPanel.
        itsBottomPanel = new OrderExpandPane(theViewerOption);
        itsBottomPanel.setLayout(new VerticalLayoutManager());
        // Questionnaire lookup uses the same patient, issuer, accession and study identifiers as
        // the order query.
        itsQuestionnairePanel = new QuestionnairePanel(itsServerContext, itsPatientId, itsPtIdIssuer, itsAccession,
                itsStudyInstanceUID, theViewerOption);
        //Get the last saved QuestionairePanel state from preference and set the title accordingly
        Boolean isQuestionairePanelExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "QuestionairePanelStatus", false);
        // The saved state is applied only for viewer option 2. With any other option the
        // questionnaire keeps the expand state its constructor gave it.
        if (theViewerOption == 2 && isQuestionairePanelExpanded != null) {
            itsQuestionnairePanel.setExpanded(isQuestionairePanelExpanded);
        }
        // One Patient lookup feeds both the allergy and the diagnosis panels. Both start
        // collapsed, and the saved preference below can expand them.
        Patient patient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl)
                .getPatient(itsPatientId, itsPtIdIssuer);
        // The allergy panel is always built, even when the server flag hides it, because printing
        // and setScrollablePosition read its table and height either way.
        itsAllergyPanel = new AllergyPanel(patient);
        itsAllergyPanel.setExpanded(false);
        itsDiagnosisPanel = new DiagnosisPanel(patient);
        itsDiagnosisPanel.setExpanded(false);
        JPanel itsCommentPanel = new JPanel();
        //Get the last saved AllergyPanel state from preference and set the title accordingly
        Boolean isAllergyPanelExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean("AllergyPanelStatus",
                false);
        if (theViewerOption == 2 && isAllergyPanelExpanded != null) {
            itsAllergyPanel.setExpanded(isAllergyPanelExpanded);
        }
        //Get the last saved DiagnosisPanel state from preference and set the title accordingly
        Boolean isDiagnosisPanelExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean(
                "DiagnosticPanelStatus", false);
        if (theViewerOption == 2 && isDiagnosisPanelExpanded != null) {
            itsDiagnosisPanel.setExpanded(isDiagnosisPanelExpanded);
        }

        // Comment area grid: the operator label goes in row 0. Row 1 holds the operator combo, the
        // standard-comment combo and the Flagged checkbox. The "Comments:" label is in row 2, the
        // text area in row 3 and the Add button in row 4.
        GridBagLayout itsCommentPanelLayout = new GridBagLayout();
        itsCommentPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1 };
        itsCommentPanelLayout.rowHeights = new int[] { 26, 20, 20, 70, 20 };
        itsCommentPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
        itsCommentPanelLayout.columnWidths = new int[] { 7, 7, 108, 7 };
        itsCommentPanel.setLayout(itsCommentPanelLayout);

        JLabel itsOperatorLabel = new JLabel();
        itsCommentPanel.add(itsOperatorLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(2, 10, 2, 10), 0, 0));
        itsOperatorLabel.setText("Operator:");

        // The combo model wraps itsUserNameList itself, so a change to that Vector is seen by the
        // combo box.
        DefaultComboBoxModel<String> anOperatorComboBoxModel = new DefaultComboBoxModel<String>(itsUserNameList);
        itsOperators = new WideComboBox();
        itsOperators.setModel(anOperatorComboBoxModel);

        // A failure while finding the current user is logged and leaves the combo on whatever item
        // the model selected by default. The rest of the layout still runs.
        try {
            String aName = null;
            // With the default-commenter setting on, the logged-in user is preselected as
            // operator. The authenticated name is formatted and then matched against the group
            // list.
            if(USE_DEFAULT_COMMENTER){
                String anAuthenticatedUserName = ClientDisplayUtils.getCurrentUserNameFromServer(itsServerUrl);
                String aCurrentUserName = ClientDisplayUtils.getCurrentUserNameFromList(UserDetailsManager
                        .getInstance().getFormattedDisplayName(anAuthenticatedUserName), itsUserNameList);

                aName = UserDetailsManager.getInstance().getFormattedDisplayName(aCurrentUserName);
               
                // A null match means the user is not in the group list. The raw authenticated name
                // is then passed to setSelectedItem instead of the formatted one.
                if (aCurrentUserName != null) {
                    itsOperators.setSelectedItem(aName);
                }
                //If we didn't find the current user in the group then just use whoever is authenticated
                else {
                    itsOperators.setSelectedItem(anAuthenticatedUserName);
                }              
            } 
            else{
               // Without the default commenter this selects the "Please Select" entry. If the
               // group lookup failed, it selects the current user stuffed in by the constructor.
               // If the list is empty, get(0) throws and the catch below logs it.
               aName = itsUserNameList.get(0);
               itsOperators.setSelectedItem(aName);
            }
        } catch (Exception theException) {
            itsLogger.error("Exception caught while getting user name", theException);
        }

        itsCommentPanel.add(itsOperators, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(2, 10, 2, 10), 0, 0));

        itsOperators.setOpaque(false);
        itsOperators.setEditable(false);
        itsOperators.setBackground(new Color(183, 183, 183));
        itsOperators.setForeground(Color.black);

        // The Flagged checkbox sits in column 4 of row 1. Its state decides the error flag that
        // getSharedComment puts on each new comment.
        itsCommentPanel.add(getItsPublishedComment(), new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 2, 10), 0, 0));
        JLabel itsCommentsLabel = new JLabel();
        itsCommentPanel.add(itsCommentsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
        itsCommentsLabel.setText("Comments:");

        //white background, round corner textarea is used here
        JScrollPane aScrollPane = new JScrollPane();

        // Two rows initially. Word wrapping keeps long comments inside the width, so only the
        // vertical scroll bar is ever needed.
        itsTextArea = new RoundedTextArea(2, 0);
        aScrollPane.setViewportView(itsTextArea);
        itsTextArea.setBackground(LookAndFeelManager.getFieldBackgroundColour());
        itsTextArea.setLineWrap(true);
        itsTextArea.setWrapStyleWord(true);  
        aScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the text area spans from column
        // 0 to the end of row 3.
        itsCommentPanel.add(aScrollPane, new GridBagConstraints(0, 3, 0, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));

        // The renderer is given the combo's starting preferred width so that long templates wrap
        // onto more lines instead of widening the list.
        itsStandardCommentsCombo = new JComboBox<String>(itsStandardComments);
        itsStandardCommentsCombo.setRenderer(new MultiLineListRenderer((int) itsStandardCommentsCombo.getPreferredSize().getWidth()));

        // A non-editable JComboBox ignores setSelectedItem for a value that is not in its model.
        // Turning editing on for a moment lets the placeholder, which is not in the list, be shown
        // as the selection, and editing is then turned off again.
        itsStandardCommentsCombo.setEditable(true);
        itsStandardCommentsCombo.setSelectedItem(DEFAULT_STANDARD_COMMENT);
        itsStandardCommentsCombo.setEditable(false);
        itsCommentPanel.add(itsStandardCommentsCombo, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 10), 0, 0));
        // Only SELECTED events are handled, so the DESELECTED event fired for the previous item
        // does nothing.
        itsStandardCommentsCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent theEvent) {
                if (theEvent.getStateChange() == ItemEvent.SELECTED) {
                    String aSelectedComment = (String) itsStandardCommentsCombo.getSelectedItem();
                    // Choosing a template replaces everything in the comment area rather than
                    // appending to it; the placeholder leaves the text alone.
                    if (!aSelectedComment.equals(DEFAULT_STANDARD_COMMENT)) {
                        itsTextArea.setText(aSelectedComment);
                    }
                }
            }

        });

        itsAddCommentButton = WidgetFactory.getInstance().getJButton("Add Comment");

        // Also uses gridwidth 0 (REMAINDER), so the button takes the rest of row 4 from column 1,
        // anchored to the east.
        itsCommentPanel.add(itsAddCommentButton, new GridBagConstraints(1, 4, 0, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(2, 10, 2, 10), 0, 0));
        itsAddCommentButton.addActionListener(this);

        // The callback reads itsCommentHistoryPanel when it runs. Whenever the comment count
        // changes, the history expands if there is at least one comment and collapses at zero.
        CommentHistoryPanel.Listener aListener = new CommentHistoryPanel.Listener() {
            public void commentCountChanged(int theCount) {
                itsCommentHistoryPanel.setExpanded(theCount > 0);
               
            }
        };

        // The history is scoped to the same patient, issuer, study UID and accession used when
        // posting, so repopulate after an add shows the new comment.
        itsCommentHistoryPanel = new CommentHistoryPanel(aListener, itsServerUrl, itsPatientId, itsPtIdIssuer, itsStudyInstanceUID, 
                itsAccession, true, null, false, true);
        
        itsCommentHistoryPanel.setTitle("Comment History");
        //Get the last saved CommentHistoryPanel state from preference and set the title accordingly
        Boolean isCommentPanelExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean("CommentPanelStatus",
                true);
        // The saved state defaults to true here, unlike the other sections. Outside viewer option
        // 2 the history starts expanded only when it already holds at least one shared comment.
        if (theViewerOption == 2 && isCommentPanelExpanded != null) {
            itsCommentHistoryPanel.setExpanded(isCommentPanelExpanded);
        } else {
            itsCommentHistoryPanel.setExpanded(itsCommentHistoryPanel.getSharedCommentCount() > 0);
        }

        JPanel aMainPanel = new JPanel();
        GridBagLayout aContentPanelLayout = new GridBagLayout();
        // The four weights always match the most rows possible: allergy, diagnosis, orders and
        // questionnaire. The last row takes most of the spare height.
        aContentPanelLayout.rowWeights = new double[] { 0.1, 0.1, 0.1, 2.0 };
        //Varies the Allergy and Diagnosis panel height depending on how many are shown
        aContentPanelLayout.rowHeights = getRowHeights();
        aContentPanelLayout.columnWeights = new double[] { 0.1 };
        aContentPanelLayout.columnWidths = new int[] { 7 };
        aMainPanel.setLayout(aContentPanelLayout);

        // The row number is for the panels that appear on the Order page.
        // If a panel is not shown, we should not increment.

        int aRowNum = 0;

        // aRowNum goes up only for panels that are added, so hidden sections leave no gap. For
        // example, with diagnosis hidden the rows are allergy 0, orders 1 and questionnaire 2,
        // matching getRowHeights' array {21, 24, 7}.
        if (canShowAllergyPanel()) {
            aMainPanel.add(itsAllergyPanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));
        }

        if (canShowDiagnosisPanel()) {
            aMainPanel.add(itsDiagnosisPanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));
        }

        // The orders section and the questionnaire are always added, after any allergy and
        // diagnosis rows.
        aMainPanel.add(itsBottomPanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));

        aMainPanel.add(itsQuestionnairePanel, new GridBagConstraints(0, aRowNum++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));


        // The scroll pane also applies the user's preferred starting section, so the sections must
        // all be built before this call.
        JScrollPane aMainPanelScrollPane = getMainPanelScrollPane(aMainPanel);
        // Weight 1.0 in both directions and a height of two rows let the section list take the
        // space left over after the comment area and history.
        itsOrderPanel.add(aMainPanelScrollPane, new GridBagConstraints(0, 0, 4, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        itsOrderPanel.add(itsCommentPanel,
                new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0));
        // Weight 0.1 lets the history grow a little with the window, while the comment panel above
        // it keeps its preferred height.
        itsOrderPanel.add(itsCommentHistoryPanel,
                new GridBagConstraints(0, 4, 4, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0));

        // Order-only views never look up jailed images. The button also needs
        // Torvodor.ShowJailedImages to be ON, compared without regard to case.
        boolean itsHasJailedImages = anOrderOnly ? false : hasJailedImages();
        // Both conditions must hold: the study has jailed images, and the server flag reads ON in
        // any case, which is also its default when missing.
        String aShowWaringFlag = PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Torvodor.ShowJailedImages", "ON");
        // When added, the button sits alone in row 5, column 3, under the comment history.
        if (itsHasJailedImages && aShowWaringFlag.equalsIgnoreCase("ON")) {
            itsOrderPanel.add(getViewJailedImagesButton(), new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    /**
     * Wraps the section panel and applies the orderPanelItemsScrollableSelection preference
     * through setScrollablePosition. The panel is set as the viewport view before the offsets are
     * worked out.
     */
    private JScrollPane getMainPanelScrollPane(JPanel theMainPanel) {
        JScrollPane aScrollPane = new JScrollPane();
        aScrollPane.setLayout(new ScrollPaneLayout());
        if (theMainPanel != null)
            aScrollPane.setViewportView(theMainPanel);
        String aUserDefinedScrollPosition = PreferenceManager.getInstance().getPreference(
                "orderPanelItemsScrollableSelection");
        setScrollablePosition(theMainPanel, aUserDefinedScrollPosition, aScrollPane);
        return aScrollPane;
    }

    /*
     * Sets scroll pane location with the help of user defined scrollable position value parameter and sets the desire panel to expaned. 
     */
    private void setScrollablePosition(JPanel theMainPanel, String theUserDefinedScrollPosition,
            JScrollPane theScrollPane) {
        // Section offsets are sums of preferred heights. For example, allergy 30, diagnosis 40 and
        // orders 200 put diagnosis at y=30, orders at y=70 and the questionnaire at y=270.
        int aDiagnosisScrollablePosition = (int) itsAllergyPanel.getPreferredSize().getHeight();
        int aOrderScrollablePosition = aDiagnosisScrollablePosition
                + (int) itsDiagnosisPanel.getPreferredSize().getHeight();
        int aQuestionaireScrollablePosition = aOrderScrollablePosition
                + (int) itsBottomPanel.getPreferredSize().getHeight();

        // ALLERGIES only expands the allergy panel, with no scrolling, since that section is at
        // the top. Any value that matches none of the four names, including null, leaves the view
        // as it is.
        if (EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString().equals(theUserDefinedScrollPosition)) {
            itsAllergyPanel.setExpanded(EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString().equals(
                    theUserDefinedScrollPosition));
        } else if (EnumPreferenceTypes.OrderPanelScrollableSelection.DIAGNOSIS.toString().equals(
                theUserDefinedScrollPosition)) {
            itsDiagnosisPanel.setExpanded(EnumPreferenceTypes.OrderPanelScrollableSelection.DIAGNOSIS.toString()
                    .equals(theUserDefinedScrollPosition));
            // Each scrolling branch keeps the current horizontal position and changes only y to
            // the section's offset. DIAGNOSIS also expands the diagnosis panel first.
            theScrollPane.getViewport().setViewPosition(
                    new Point((int) theScrollPane.getViewport().getViewPosition().getX(), aDiagnosisScrollablePosition));
        } else if (EnumPreferenceTypes.OrderPanelScrollableSelection.ORDERS.toString().equals(
                theUserDefinedScrollPosition))
            theScrollPane.getViewport().setViewPosition(
                    new Point((int) theScrollPane.getViewport().getViewPosition().getX(), aOrderScrollablePosition));
        else if (EnumPreferenceTypes.OrderPanelScrollableSelection.QUESTIONNAIRE.toString().equals(
                theUserDefinedScrollPosition))
            theScrollPane.getViewport().setViewPosition(
                    new Point((int) theScrollPane.getViewport().getViewPosition().getX(), aQuestionaireScrollablePosition));

    }

    /**
     * Returns a Vector of operator display names
     * 
     * @return a Vector
     */
    public Vector<String> getUserNameList() {
        // Returns the live Vector behind the Operator combo box, so changes made by a caller show
        // up in that combo box.
        return itsUserNameList;
    }

    /**
     * Handles both buttons this panel listens to. Any exception from the comment service or the
     * jailed-image launch is logged here and does not reach the Swing event thread.
     */
    public void actionPerformed(ActionEvent theEvent) {
        Object aSource = theEvent.getSource();
        try {
            // Both the comment text and the login mapped from the selected operator's display name
            // must be non-blank. Otherwise the else-if branches below report the first check that
            // failed.
            if (aSource.equals(itsAddCommentButton)) {
                if (isValidText(itsTextArea.getText())
                        && isValidText(UserDetailsManager.getInstance().getLoginNameBasedonDisplayName(
                                (String) itsOperators.getSelectedItem()))) {

                    // The limit is checked on the trimmed text, which is also what
                    // getSharedComment sends. Leading and trailing spaces therefore do not count
                    // toward the 2048 characters.
                    if (itsTextArea.getText().trim().length() > 2048) {
                        LookAndFeelManager.setSynthLookAndFeel();
                        JOptionPane.showMessageDialog(OrderPanel.this,
                                "The comment you have entered is too long. The maximum number of characters allowed is 2048.",
                                "Error", JOptionPane.ERROR_MESSAGE);
                        LookAndFeelManager.resetSystemLookAndFeel();
                        return;
                    }
                    // The text is cleared only after addComment returns. If the call throws, the
                    // typed comment stays and the error is logged.
                    itsClient.addComment(itsStudyInstanceUID, getSharedComment());
                    itsTextArea.setText("");
                    // After clicking Add button, CommentHistory Panel must be refreshed to show the most recent comment.
                    CommentHistoryPanel aCommentHistoryPanel = getCommentHistoryPanel();
                    // Reloads the history from the server; the listener given to
                    // CommentHistoryPanel may then expand it when the count becomes non-zero.
                    aCommentHistoryPanel.repopulate();
                }

                else if (!isValidText(itsTextArea.getText())) {
                    // A blank comment is reported first, even when the operator is also invalid.
                    SynthDialog.showMessageDialogInEventThread(OrderPanel.this, "Please Enter a valid comment.",
                            "OrderViewer Dialog", JOptionPane.INFORMATION_MESSAGE, false);
                } else if (!isValidText(UserDetailsManager.getInstance().getLoginNameBasedonDisplayName(
                        (String) itsOperators.getSelectedItem()))) {
                    // Shown when the selected display name does not map to a non-blank login, for
                    // example the "Please Select" entry.
                    SynthDialog.showMessageDialogInEventThread(OrderPanel.this, "The Operator Field must be valid.",
                            "OrderViewer Dialog", JOptionPane.INFORMATION_MESSAGE, false);
                }
                
                // Fire flagged changed listener event.
                StudyManager.notifyFlaggedStateChangedListeners(itsStudyInstanceUID);
            } else if (aSource.equals(itsViewJailedImagesButton)) {
                // Opens the jailed-image viewer for this study's UID through the same locator used
                // for the jailed-image check.
                new LaunchJailedImageViewer(itsStudyInstanceUID, itsStudyLocator).execute(null);
            }
        } catch (Exception theException) {
            // Catches failures from both branches, including a failed addComment, and only logs
            // them.
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * The header text comes from a server property and falls back to a fixed default when the
     * property is missing.
     */
    private String getPrintHeader() {
        return PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Torvodor.CommentsViewer.Print.Header", "Merge PACS Comments");
    }

    /**
     * Fills the caller's pane with an HTML summary. Patient and study details always appear; each
     * later section is included only while it is expanded on screen, and allergy and diagnosis
     * also need their server flags on.
     */
    public void printCommentsViewer(CommentsViewerPrintPane anEditorPane) {
        StringBuffer aData = new StringBuffer();
        aData.append("<html><body>");
        aData.append("<b>Patient Information");
        aData.append("<table><tr><td>MRN:<b>" + itsPatientId + "</b></td>");
        aData.append("<td>Name: <b>" + ClientDisplayUtils.formatDICOMPersonName(itsPatientName) + "</b></td></tr>");
        aData.append("<tr><td>DOB:<b>" + itsPatientDOB + "</b></td>");
        aData.append("<td> Sex: <b>" + ClientDisplayUtils.getFormattedSex(itsPatientSex) + "</b></td></tr></table>");
        aData.append("<hr>");
        aData.append("<b>Study Information</b>");
        aData.append("<table width = 100%><tr><td width = 45%>Accession#: <b>" + itsAccession + "</td>");
        aData.append("<td width = 2.5%></td>");
        aData.append("<td >Study Description: <b>" + itsStudyDescription + "</b></td></tr>");
        aData.append("<tr><td>Procedure Start Date: <b>" + UIUtilities.formatDate(itsStudyDate) + "</b></td>");
        aData.append("<td></td>");
        aData.append("<td>Modality: <b>" + itsModality + "</b></td></tr>");
        aData.append("<tr><td>Procedure Start Time: <b>" + itsStudyTime + "</b></td>");
        aData.append("<td></td>");
        aData.append("<td>Station: <b>" + itsStationName + "</b></td></tr>");
        aData.append("<tr><td>Referring Physician: <b>" + itsReferringPhysician + "</b></td>");
        aData.append("<td></td>");
        aData.append("<td>Institution Name: <b>" + itsInstitutionName + "</b></td></tr></table>");
        // Both conditions are needed: a panel can be expanded but turned off by the server flag,
        // in which case it was never added to the layout.
        if (itsAllergyPanel.isExpanded() && canShowAllergyPanel()) {
            aData.append("<hr><b>Allergies</b>");
            JDataTable anAllergyTable = itsAllergyPanel.getAllergyTable();
            if (anAllergyTable != null)
                aData.append(anAllergyTable.toHTMLTable());
        }
        if (itsDiagnosisPanel.isExpanded() && canShowDiagnosisPanel()) {
            aData.append("<hr><b>Diagnosis</b>");
            JDataTable asDiagnosisTable = itsDiagnosisPanel.getDiagnosisTable();
            if (asDiagnosisTable != null)
                aData.append(asDiagnosisTable.toHTMLTable());
        }
        // itsOrderTitlePanel refers to the panel built last in OrderExpandPane's loop, so this
        // adds the table of the last order listed. It is null when no orders were found.
        if (itsBottomPanel.isExpanded()) {
            aData.append("<hr><b>Order</b>");
            if (itsOrderTitlePanel != null) {
                JDataTable anOrderTable = (JDataTable) itsOrderTitlePanel.getTable();
                if (anOrderTable != null)
                    aData.append(anOrderTable.toHTMLTable());
            }
        }
        if (itsQuestionnairePanel.isExpanded()) {
            aData.append("<hr><b>Questionnaire</b>");
            JDataTable aQuestionnaireTable = itsQuestionnairePanel.getQuestionnaireTable();
            if (aQuestionnaireTable != null)
                aData.append(aQuestionnaireTable.toHTMLTable());
        }
        // The history goes in as plain text from getTableAsText, after a line break.
        if (itsCommentHistoryPanel.isExpanded()) {
            aData.append("<hr><b>Comments</b>");
            if (itsCommentHistoryPanel != null) {
                aData.append("<br>");
                aData.append(itsCommentHistoryPanel.getTableAsText());
            }
        }
        aData.append("</body></html>");
        // IgnoreCharsetDirective makes the HTML document ignore any charset meta tag, so setText
        // does not fail or reload when the HTML declares a charset.
        anEditorPane.setEditorKit(new HTMLEditorKit());
        anEditorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        anEditorPane.setBackground(Color.WHITE);
        anEditorPane.setForeground(Color.BLACK);
        anEditorPane.setFont(new Font("Times new Roman", Font.PLAIN, 12));
        anEditorPane.setText(aData.toString());
    }

    /**
     * Stores the same keys that initGUI and OrderExpandPane read back. Those values are applied
     * only when the viewer option is 2.
     */
    public void savePreference() {
        PreferenceManager.getInstance().setPreference("AllergyPanelStatus", itsAllergyPanel.isExpanded());
        PreferenceManager.getInstance().setPreference("CommentPanelStatus", itsCommentHistoryPanel.isExpanded());
        PreferenceManager.getInstance().setPreference("DiagnosticPanelStatus", itsDiagnosisPanel.isExpanded());
        PreferenceManager.getInstance().setPreference("QuestionairePanelStatus", itsQuestionnairePanel.isExpanded());
        // The history panel and the orders section save their own extra state; the orders section
        // writes OrderPanelStatus.
        itsCommentHistoryPanel.savePreferance();
        itsBottomPanel.savePreference();

    }

    /**
     * Null, empty and whitespace-only strings are all rejected. For example, "   " fails.
     */
    private boolean isValidText(String theText) {
        return (theText != null && !theText.trim().isEmpty());
    }
    
    /**
     * Builds the comment sent by actionPerformed from the current UI state. The commenter is the
     * login mapped from the operator's display name, the content is the trimmed text, and both
     * timestamps are the current time.
     */
    private SharedComment getSharedComment() throws Exception {
        SharedComment aSharedComment = new SharedComment();
        aSharedComment.setStudyInstanceUid(itsStudyInstanceUID);
        aSharedComment.setCommentDate(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
        aSharedComment.setPatientId(itsPatientId);
        aSharedComment.setPtIdIssuer(itsPtIdIssuer);
        aSharedComment.setAccessionNumber(itsAccession);
        aSharedComment.setCommenter(UserDetailsManager.getInstance().getLoginNameBasedonDisplayName(
                (String) itsOperators.getSelectedItem()));
        // Every comment starts with flag "C". It is changed to "E" below when the Flagged box is
        // ticked.
        aSharedComment.setErrorFlag("C");
        aSharedComment.setCommentContent(itsTextArea.getText().trim());
        aSharedComment.setCommenterUserId(null);
        aSharedComment.setCreatorUserId(null);        
        aSharedComment.setWorkflowType("TC");
        aSharedComment.setUserDatetime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
        
        aSharedComment.setAttentionFlag(false);

        // The Flagged checkbox is the only thing that changes the error flag.
        if (itsPublishedComment.isSelected()) {
            aSharedComment.setErrorFlag("E");
        }
        return aSharedComment;
    }

    public CommentHistoryPanel getCommentHistoryPanel() {
        return itsCommentHistoryPanel;
    }

    public void setCommentHistoryPanel(CommentHistoryPanel itsCommentHistoryPanel) {
        this.itsCommentHistoryPanel = itsCommentHistoryPanel;
    }

    public void stateChanged(ChangeEvent theEvent) {

    }

    public void setNewWindowOption(boolean theNewWindowOption) {

    }

    /**
     * Lazily creates the order container so that initGUI gets the same instance whichever layout
     * branch first asks for it.
     */
    private JPanel getOrderPanel() {
        if (itsOrderPanel == null) {
            itsOrderPanel = new DataPanel(new GridBagLayout());
        }
        return itsOrderPanel;
    }

    /**
     * Created once and reused. Its selected state is read each time a comment is built.
     */
    private JCheckBox getItsPublishedComment() {
        if (itsPublishedComment == null) {
            itsPublishedComment = new JCheckBox();
            itsPublishedComment.setText("Flagged");
        }
        return itsPublishedComment;
    }

    /**
     * Returns true when StudyUtils reports jailed images for this study UID through the stored
     * locator. initGUI skips the call for order-only views.
     */
    private boolean hasJailedImages() {
        return StudyUtils.hasJailedImages(itsStudyLocator, itsStudyInstanceUID);
    }

    /**
     * Created once, with this panel as listener, so actionPerformed can tell it apart by identity
     * from the Add Comment button.
     */
    private JButton getViewJailedImagesButton() {
        if (itsViewJailedImagesButton == null) {
            itsViewJailedImagesButton = new JButton();
            itsViewJailedImagesButton.setText("VIEW JAILED IMAGES");
            itsViewJailedImagesButton.addActionListener(this);
            itsViewJailedImagesButton.setSize(100, 30);
        }
        return itsViewJailedImagesButton;
    }

    /**
     * The "Orders" section. Building it runs the order query, fills the outer class's order
     * fields, and saves its own expand state under OrderPanelStatus.
     */
    private class OrderExpandPane extends ExpandPanel {

        private static final long serialVersionUID = -7348813235609429296L;

        /**
         * The section is built as soon as the superclass is set up. Outer fields such as
         * itsPatientId and itsServerContext must therefore be set before this constructor runs.
         */
        public OrderExpandPane(int theViewerOption) {
            super("Orders", true, true, Color.WHITE, Color.BLACK, new Color(43, 43, 43), new Color(43, 43, 43),
                    new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
            iniGUI(theViewerOption);
        }

        // Initialize GUI
        private void iniGUI(int theViewerOption) {
            // A one-cell grid makes the order list, or the empty message, fill the whole content
            // area.
            getContentPane().setLayout(new GridLayout(1, 1));

            JScrollPane aScrollPane = new JScrollPane();

            // Get all the orders from server based on PatientId, PatientIdIssuer, AccessionNo
            List<SrvReq> aOrders = StudyManager.getPatientOrders(itsPatientId, itsPtIdIssuer,
                    itsAccession, itsServerContext.getServerUrl());

            // Now display all the orders in seperate Panel and add them in Vertical layout
            if (aOrders != null && aOrders.size() > 0) {

                // itsOrderSize is set to the number of orders before any child is added.
                // OrderExpandPanel later reads exactly that many children from itsOrderTextPanel.
                itsOrderSize = aOrders.size();
                itsOrderTextPanel = new JPanel(new VerticalLayoutManager());
                itsOrderTextPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

                for (int aIndex = 0; aIndex < itsOrderSize; aIndex++) {                    
                    SrvReq aSrvReq = aOrders.get(aIndex);
                    // Each loop pass replaces itsOrderTitlePanel, so after the loop it holds the
                    // last order. Its index, counted from 0, becomes "Order 1", "Order 2" and so
                    // on in the title.
                    itsOrderTitlePanel = new OrderTitlePanel(aSrvReq);
                    OrderExpandPanel aOrderPane = new OrderExpandPanel(itsOrderTitlePanel.getTitlePanel(aIndex,aSrvReq.getAccessionnumber(),theViewerOption),
                            itsOrderTitlePanel.getTable());
                    itsOrderTextPanel.add(aOrderPane);
                    //Get the last saved OrderExpandPanel state from preference and set the title accordingly
                    Boolean isOrderExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean(
                            "OrderPanelStatus", false);
                    // The single OrderPanelStatus preference is read on each pass and applied to
                    // every order in viewer option 2. Otherwise only the first order keeps the
                    // state its constructor gave it, and the others are collapsed.
                    if (theViewerOption == 2 && isOrderExpanded != null) {
                        aOrderPane.setExpanded(isOrderExpanded);
                    } else if (aIndex != 0) {
                        aOrderPane.setExpanded(false);
                    }
                }
            } else {
                // With no orders, itsOrderSize is 0, so OrderExpandPanel's scan does nothing and
                // the section holds only the message label.
                itsOrderSize = 0;
                // A fixed 600x40 content area is just tall enough for the one-line "No orders
                // found" label.
                getContentPane().setPreferredSize(new Dimension(600, 40));
                itsOrderTextPanel = new JPanel();
                GridBagLayout thisLayout = new GridBagLayout();
                thisLayout.rowWeights = new double[] { 0.1 };
                thisLayout.rowHeights = new int[] { 7 };
                thisLayout.columnWeights = new double[] { 0.1 };
                thisLayout.columnWidths = new int[] { 7 };
                itsOrderTextPanel.setLayout(thisLayout);
                JLabel aEmptyLabel = new JLabel("No orders found for this study");
                itsOrderTextPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 5), 0, 0));
                aScrollPane.setViewportView(itsOrderTextPanel);

            }
            // Whichever branch ran, itsOrderTextPanel goes directly into the content pane.
            getContentPane().add(itsOrderTextPanel);
            Boolean isOrderPanelExpanded = PreferenceManager.getInstance().getPreferenceAsBoolean("OrderPanelStatus",
                    false);
            // The section's own expand state uses the same OrderPanelStatus key as each order
            // pane, and only in viewer option 2.
            if (theViewerOption == 2 && isOrderPanelExpanded != null) {
                setExpanded(isOrderPanelExpanded);
            }

        }

        /**
         * Stores the section's expand state; the key is read back both for the section and for
         * each order in iniGUI.
         */
        private void savePreference() {
            PreferenceManager.getInstance().setPreference("OrderPanelStatus", itsBottomPanel.isExpanded());
        }

        /**
         * Sizes the content pane rather than the expandable frame, so OrderExpandPanel's height
         * changes apply to the list area under the title.
         */
        public void setPreferredSize(Dimension thePreferredSize) {
            getContentPane().setPreferredSize(thePreferredSize);
            repaint();
        }
    }

    /*************************************************************************
     * OrderExpandPanel is an expandable panel to display a particular order details
     * It consists of internal panel which displays order details 
     * It used the OrderTitlePanel for creating title panel of a internal panel...
     *************************************************************************/
    public class OrderExpandPanel extends ExpandPanel {

        private static final long serialVersionUID = 2519240204971958930L;

        /**
         * Each order gets its own expandable frame with the title panel from OrderTitlePanel, and
         * the order's table becomes the body.
         */
        public OrderExpandPanel(JPanel theTitlePanel, JTable theOrderTable) {
            super(theTitlePanel, true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56), new Color(56, 56, 56),
                    new Color(56, 56, 56), 0.1f, 0.3f, Color.white);
            initGUI(theOrderTable);
        }

        private void initGUI(JTable theOrderTable) {

            // The table header is placed at the north on its own, since the table is not inside a
            // JScrollPane that would show the header for it.
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(theOrderTable.getTableHeader(), BorderLayout.NORTH);
            getContentPane().add(theOrderTable, BorderLayout.CENTER);
        }

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // The superclass handles the expand or collapse first, so the loop below sees the new
            // state.
            super.actionPerformed(theEvent);

            // Change the size of the bottom panel when user expands or collapse the order panel
            boolean isExpanded = false;
            // One expanded order is enough to size the section to the full list; the loop visits
            // the first itsOrderSize children.
            for (int aIndex = 0; aIndex < itsOrderSize; aIndex++) {
                ExpandPanel aComponent = (ExpandPanel) itsOrderTextPanel.getComponent(aIndex);
                if (aComponent.isExpanded()) {
                    isExpanded = true;
                }
            }
            //When all orders are collapsed, limit the bottom panel to max 380
            if (isExpanded) {
                // With any order open, the section's height becomes the full preferred height of
                // the stacked order panels.
                itsBottomPanel.setPreferredSize(new Dimension(600, (int) (itsOrderTextPanel.getPreferredSize()
                        .getHeight())));
            } else {
                // With all orders collapsed, each title gets 30 pixels, capped at 380. For
                // example, 5 orders give 150 pixels, while 20 orders would give 600, which is
                // capped to 380.
                itsBottomPanel.setPreferredSize(new Dimension(600, (itsOrderSize * 30) > (380) ? 380 : itsOrderSize * 30));
            }
        }
    }

    /*************************************************************************
     * OrderTitlePanel is a panel reponsible for creating the title panel for all single orders.
     * It has a utility method called getTitlePanel, which responsible for creating a
     * JLabel for Title Panel and Print Button in it
     *************************************************************************/
    private class OrderTitlePanel extends JPanel implements ActionListener {

        private static final long serialVersionUID = -5582536886243607660L;
        private OrderTableModel itsTableModel;
        private OrderTable itsOrderTable;
        JButton itsPrintButton;

        /**
         * constructor which checks for null for details and create a OrderTableModel and OrderTable object
         * 
         * @param theServerRequest
         */
        public OrderTitlePanel(SrvReq theServerRequest) {
            // A null request leaves both fields null, so getTable returns null.
            if (theServerRequest != null) {
                itsTableModel = new OrderTableModel(theServerRequest, itsModality, itsStudyDescription);
                itsOrderTable = new OrderTable(itsTableModel);
            }
        }

        /**
         * Builds the title row for one order. The label shows the index counted from 1, and a
         * print button is added unless theViewerOption is 2.
         */
        public JPanel getTitlePanel(int theIndex, String theAccessionNumber, int theViewerOption) {
            JPanel aTitlePanel = new JPanel();
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] { 0.1 };
            thisLayout.rowHeights = new int[] { 7 };
            thisLayout.columnWeights = new double[] { 0.1, 0.0 };
            thisLayout.columnWidths = new int[] { 7, 7 };
            String aIndex = "";
            // A negative index leaves the number empty, giving the title "  Order " with no print
            // button. Index 0 becomes "Order 1".
            if (theIndex >= 0) {
                theIndex++;
                aIndex = Integer.toString(theIndex);
            }
            aTitlePanel.setLayout(thisLayout);

            // Create a ShadedLabel using WidgetFactory
            JLabel aOrderTitle = WidgetFactory.getInstance().getShadedLabel("  Order " + aIndex,
                    new Color(240, 240, 240), Color.BLACK);
            aTitlePanel.add(aOrderTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

            // Create order panel Print button
            if (theIndex >= 0) {
                // The button is created whenever the index is valid, but it is added to the title
                // only outside viewer option 2.
                itsPrintButton = new JButton();
                ImageIcon aPrintIcon = ImageLoader.getImageIcon("print.png");
                itsPrintButton = new JButton(aPrintIcon);
                itsPrintButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                itsPrintButton.addActionListener(this);
                itsPrintButton.setToolTipText("Print Order");
                if (theViewerOption != 2) {
                    aTitlePanel.add(itsPrintButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.NORTH, 20, new Insets(2, 5, 2, 5), 0, 5));
                }
            }
            return aTitlePanel;
        }

        /**
         * Returns the table built in the constructor, or null when the order request was null.
         */
        public JTable getTable() {
            return itsOrderTable;
        }

        /**
         * Prints the order when the print button is pressed
         */
        public void actionPerformed(ActionEvent theE) {
            Object aSource = theE.getSource();
            // Only this order's print button is handled; each OrderTitlePanel listens to its own
            // button.
            if (aSource.equals(itsPrintButton)) {
                LookAndFeelManager.setSynthLookAndFeel();

                // One timestamp is used for both the printed date and time in the footer, so the
                // two always match.
                Date date = new Date();
                String aPrintedDate = DICOMDateFormat.format(date);
                String aPrintedTime = DICOMTimeFormat.format(date);
                // JTextComponent.print formats the footer with the page number as argument {0}.
                // The header here has no placeholders, so every page gets the same patient line.
                MessageFormat headerFormat = new MessageFormat(ClientDisplayUtils.formatDICOMPersonName(itsPatientName)
                        + " | " + itsPatientDOB + " | " + ClientDisplayUtils.getFormattedSex(itsPatientSex) + " | "
                        + itsPatientId);
                MessageFormat footerFormat = new MessageFormat("Accession: " + itsAccession + "      " + aPrintedDate
                        + " " + aPrintedTime + "           Page - {0}");

                try {
                    StringBuffer aData = new StringBuffer();
                    aData.append("<html><body>");
                    aData.append("Patient Name: " + ClientDisplayUtils.formatDICOMPersonName(itsPatientName) + "<br>");
                    aData.append("DOB:               " + itsPatientDOB + "<br>");
                    aData.append("Sex:          " + ClientDisplayUtils.getFormattedSex(itsPatientSex) + "<br>");
                    aData.append("Patient ID:        " + itsPatientId + "<br>");
                    // The extra patient details are printed only when an additional-info panel was
                    // passed to the constructor.
                    if (itsAdditionalPatientInfoPanel != null) {
                        aData.append("VIP Indicator:     " + itsAdditionalPatientInfoPanel.getConfidentiality()
                                + "<br>");
                        // Pregnancy status is left out when Torvodor.Viewer.ShowPregnancyValue is
                        // not ON.
                        if (canShowPregnancyValue()) {
                            aData.append("Pregnancy Status:  " + itsAdditionalPatientInfoPanel.getPregnancyStatus()
                                    + "<br>");
                        }
                        aData.append("Admit State:       " + itsAdditionalPatientInfoPanel.getPatientAdmitState()
                                + "<br>");
                        aData.append("Patient Address:   " + itsAdditionalPatientInfoPanel.getPatientAddress() + "<br>");
                    }
                    aData.append("Patient Accession: " + itsAccession + "<br>");
                    aData.append("Study Date:        " + UIUtilities.formatDate(itsStudyDate) + "<br>");
                    // Allergy and diagnosis follow only the server flags, not whether they are
                    // expanded on screen as in printCommentsViewer.
                    if (canShowAllergyPanel()) {
                        aData.append("<hr>  Allergies");
                        JDataTable anAllergyTable = itsAllergyPanel.getAllergyTable();
                        if (anAllergyTable != null)
                            aData.append(anAllergyTable.toHTMLTable());
                    }
                    if (canShowDiagnosisPanel()) {
                        aData.append("<hr>  Diagnosis");
                        JDataTable asDiagnosisTable = itsDiagnosisPanel.getDiagnosisTable();
                        if (asDiagnosisTable != null)
                            aData.append(asDiagnosisTable.toHTMLTable());
                    }
                    // Only this order's table is printed, never the other orders.
                    aData.append("<hr> Order");
                    if (itsOrderTable != null) {
                        aData.append(itsOrderTable.toHTMLTable());
                    }
                    aData.append("<hr>  Questionnaire");
                    JDataTable aQuestionnaireTable = itsQuestionnairePanel.getQuestionnaireTable();
                    if (aQuestionnaireTable != null)
                        aData.append(aQuestionnaireTable.toHTMLTable());
                    aData
                            .append("<hr><br>Comments &nbsp;&nbsp;&nbsp;&nbsp;<font size=\"2\">* UF: User flagged , SF: System flagged</font>");
                    // Comments are printed as an HTML table, unlike printCommentsViewer, which
                    // adds them as text.
                    aData.append(itsCommentHistoryPanel.getTableAsHtml());
                    aData.append("<hr>");
                    aData.append("</body></html>");
                    JEditorPane anEditorPane = new JEditorPane();
                    anEditorPane.setEditorKit(new HTMLEditorKit());
                    anEditorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
                    anEditorPane.setBackground(Color.WHITE);
                    anEditorPane.setForeground(Color.BLACK);
                    // The pane is never shown on screen; it exists only to lay out the HTML for
                    // JTextComponent.print.
                    anEditorPane.setText(aData.toString());
                    // This call opens the print dialog and blocks until printing ends or is
                    // cancelled. A PrinterException is logged below.
                    anEditorPane.print(headerFormat, footerFormat);
                } catch (PrinterException theException) {
                    itsLogger.error("Exception while printing the Orders", theException);
                } finally {
                    // The Synth look and feel is set again whether printing succeeded or failed.
                    LookAndFeelManager.setSynthLookAndFeel();
                }
            }
        }
    }

    /**
     * Pane that prints the HTML from printCommentsViewer as a series of pages. It shares
     * page-offset state between printViewerPane and repeated print calls.
     */
    public class CommentsViewerPrintPane extends PrintPane {

        private static final long serialVersionUID = 1L;
        private double itsPageEndY = 0;
        private double itsPageStartY = 0;
        /**
         * -1 means no page has been started yet, so page 0 is treated as new on the first print
         * call.
         */
        private int itsCurrentPage = -1;

        /**
         * Shows the print dialog with US Letter preselected and prints with a default PageFormat.
         * The page state is reset when printing fails.
         */
        public void printViewerPane() {
            PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
            // The attribute set only seeds the dialog. The PageFormat passed to setPrintable below
            // is a fresh default and does not read it.
            attributes.add(MediaSizeName.NA_LETTER);
            PageFormat aPageFormat = new PageFormat();
            PrinterJob aPrinterJob = PrinterJob.getPrinterJob();
            // Nothing is printed when the user cancels the dialog.
            if (aPrinterJob.printDialog(attributes)) {
                aPrinterJob.setPrintable(this, aPageFormat);
                try {
                    aPrinterJob.print();
                } catch (PrinterException theException) {
                    // After a failed print, the offsets go back to their starting values so the
                    // next print begins at the top of the document.
                    itsPageStartY = 0;
                    itsPageEndY = 0;
                    itsCurrentPage = -1;
                }
            }
        }

        @Override
        public int print(Graphics theGraphics, PageFormat thePageFormat, int thePageIndex) throws PrinterException {
            // Paging works by shifting one tall layout upward. Each new page index moves the start
            // by the previous page's clip height.
            Graphics2D aGraphics2D = (Graphics2D) theGraphics;
            View aRootView = getUI().getRootView(this);
            FontMetrics aFontMetrics = aGraphics2D.getFontMetrics();
            // Width is fixed to the printable width and height is left unbounded, so the HTML lays
            // out once at page width in a single column.
            setSize((int) thePageFormat.getImageableWidth(), Integer.MAX_VALUE);
            // PrinterJob can call print more than once for the same page. Offsets advance only
            // when the index goes past the last page seen, so a repeat call draws the same slice.
            // For example, with a 700-pixel clip, page 1 starts at y=700.
            if (thePageIndex > itsCurrentPage) {
                itsCurrentPage = thePageIndex;
                itsPageStartY += itsPageEndY;
                itsPageEndY = aGraphics2D.getClipBounds().getHeight();
            }
            // Moves the origin to the top-left of the printable clip so that the header, footer
            // and content all use page-relative coordinates.
            aGraphics2D.translate(aGraphics2D.getClipBounds().getX(), aGraphics2D.getClipBounds().getY());
            // A negative y draws the content shifted up by the pages already printed. The
            // allocation height is the full preferred height, and the clip hides everything else.
            Rectangle allocation = new Rectangle(0, (int) -itsPageStartY, (int) getMinimumSize().getWidth(),
                    (int) getPreferredSize().getHeight());

            //Print the header 
            String aHeader = getPrintHeader() + "    Page " + (thePageIndex + 1);
            aGraphics2D.setFont(new Font("Times New Roman", Font.BOLD, 18));
            // Subtracting half the text width from half the clip width centres the header
            // horizontally.
            int aHeaderWidth = aFontMetrics.stringWidth(aHeader);
            // Integer division may leave the header a pixel off centre.
            int aHeaderLeftArea = aGraphics2D.getClipBounds().width / 2 - aHeaderWidth / 2;
            int aHeaderTopArea = (aFontMetrics.getHeight() / 2) + 5;
            aGraphics2D.drawString(aHeader, aHeaderLeftArea, aHeaderTopArea);

            //Print the date at the footer
            aGraphics2D.setFont(new Font("Times New Roman", Font.PLAIN, 12));
            // Each page footer shows only the print date, centred like the header.
            String aFooter = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            int aFooterWidth = aFontMetrics.stringWidth(aFooter);
            int aFooterLeftArea = aGraphics2D.getClipBounds().width / 2 - aFooterWidth / 2;
            // The baseline sits at the bottom edge of the clip.
            int aFooterTopArea = aGraphics2D.getClipBounds().height;
            aGraphics2D.drawString(aFooter, aFooterLeftArea, aFooterTopArea);

            // The page exists as long as printView reports content for this slice. When it reports
            // none, the state is reset so the next job starts at the top again.
            if (printView(aGraphics2D, allocation, aRootView)) {
                return PAGE_EXISTS;
            } else {
                // Resetting here gives a new print job a fresh start on page 0.
                itsPageStartY = 0;
                itsPageEndY = 0;
                itsCurrentPage = -1;
                return NO_SUCH_PAGE;
            }
        }
    }

    /*Helps varying the Allergy and Diagnosis panel depending on which is in use */
    private int[] getRowHeights() {
        // Returns one height per row actually filled in initGUI's section grid. The orders and
        // questionnaire rows are always present, and allergy and diagnosis add their rows when
        // their flags are on.
        int[] aRowHeights = null;
        boolean isAllergePanelShown = canShowAllergyPanel();
        boolean isDiagnosticPanelShown = canShowDiagnosisPanel();
        // With both flags on there are four rows, {21, 23, 24, 7}. With both off there are two,
        // {24, 7}, for orders and questionnaire.
        if (isAllergePanelShown && isDiagnosticPanelShown)
            aRowHeights = new int[] { 21, 23, 24, 7 };
        else if (isAllergePanelShown)
            aRowHeights = new int[] { 21, 24, 7 };
        else if (isDiagnosticPanelShown)
            aRowHeights = new int[] { 23, 24, 7 };
        else
            aRowHeights = new int[] {24, 7};
        return aRowHeights;
    }
    
    /**
     * The flag is read from the server configuration on every call. A missing property counts as
     * ON, and the match ignores case, so "on" also works.
     */
    private static boolean canShowAllergyPanel() {
        String aShowAllergyPanelFlag = PreferenceManager.getInstance().getServerConfiguration()
        .getTorvodorServerProperty("Torvodor.Viewer.ShowAllergyPanel", "ON");
        // Any value other than ON in some case, such as "OFF" or "yes", hides the allergy section.
        return "ON".equalsIgnoreCase(aShowAllergyPanelFlag);
    }

    private static boolean canShowDiagnosisPanel() {
        String aShowDiagnosisPanelFlag = PreferenceManager.getInstance().getServerConfiguration()
        .getTorvodorServerProperty("Torvodor.Viewer.ShowDiagnosisPanel", "ON");
        return "ON".equalsIgnoreCase(aShowDiagnosisPanelFlag);
    }
    
    /**
     * Public so that other panels can make the same pregnancy-status decision. It also counts a
     * missing property as ON and ignores case.
     */
    public static boolean canShowPregnancyValue(){
        String aShowPregnancyValueFlag = PreferenceManager.getInstance().getServerConfiguration()
        .getTorvodorServerProperty("Torvodor.Viewer.ShowPregnancyValue", "ON");
        return "ON".equalsIgnoreCase(aShowPregnancyValueFlag);
    }
    
    /**
     * Get Standard Comments from Server
     *
     * @param theServerURL the server url
     * @return a list of string with standard comments
     */
    private List<String> getStandardCommentsFromServer(String theServerURL){
        // The list starts empty and is returned even on failure, so callers never get null.
        List<String> aCommentTemplateList = new ArrayList<String>();
        
        try {
            // Asks the study comment service for the templates of type "WS". A null or empty
            // answer leaves the list empty.
            List<String> aList = WebServiceClientCache.getInstance()
                    .getStudyCommentServiceClient(theServerURL).getCommentTemplates("WS");
            
            if (aList != null && !aList.isEmpty()) {
                aCommentTemplateList.addAll(aList);
            }
        } catch (Exception theException) {
            itsLogger.error("Error while retrieve Comment from server : ", theException);
        }
        // Returns a new list owned by the caller; the constructor copies it into
        // itsStandardComments.
        return aCommentTemplateList;
    }

}
