package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.Answer;
import com.torvodor.viewer.remote.client.PatientAnswer;
import com.torvodor.viewer.remote.client.Question;
import com.torvodor.viewer.remote.client.QuestionnaireServiceClient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.RoundedTextArea;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Communication panel represents the section on the main parent panel where Radstream status, connection status &
 * communication status are displayed. It also contains diagnostic status combo box and commenting history section as well.
 *
 */
public class CommunicationPanel extends javax.swing.JPanel {

    /**
     * Auto-generated serial version UID
     */
    private static final long serialVersionUID = 1L;

    private static Logger itsLogger = Logger.getLogger(CommunicationPanel.class);
    /**
     * The comment length limit, counted in Java chars.
     */
    private static final int COMMENT_MAX_LENGTH = 2048; // Maximum length of a comment
    private static final String PUBLISH_ON_ERROR_FLAG = "E";
    private static final String PUBLISH_OFF_ERROR_FLAG =    "C";
    private static final String COMMENT_WORKFLOW_TYPE_TECH = "TC";
    private static final String SUPERSTATS_TEXT = "SUPERSTAT!";
    private static final String CANCEL_SUPERSTATS_TEXT = "CANCEL SUPERSTAT!";
    private static final String PLEASE_SELECT_TEXT = "Please Select";
    private static final int RADSTREAM_ACUITY_QUESTIONNAIRE_ID = 1;
    private static final String QUESTION_TEXT_SUPERSTAT = "Super-STAT";
    private static final String QUESTION_TEXT_REQUESTED_ACUITY = "Requested Acuity";
    private static final String QUESTION_TEXT_SUBJECTIVE_ACUITY = "Subjective Acuity";
    private static final String QUESTION_TEXT_PATIENT_WAITING = "Patient Waiting";
    private static final String QUESTION_TEXT_PATIENT_PARENT_ANXIETY = "Patient/Parent Anxiety";
    private static final String QUESTION_TEXT_REQUESTING_MD_ANXIETY = "Requesting MD Anxiety";
    private static final String RADSTREAM_PREFERENCE_NAME = "Torvodor.RadStream";
    private static final String RADSTREAM_PREFERENCE_USEDEFAULT_COMMENTER = "Torvodor.Radstream.Tech.Commenter.UseDefault";
    private static final String RADSTREAM_PREFERENCE_PUBLISH_STATUS = "Torvodor.Radstream.Tech.Publish";
    private static final String RADSTREAM_PREFERENCE_SUPERSTAT_STATUS = "Torvodor.Radstream.Tech.Superstat";
    private static final String RADSTREAM_PREFERENCE_ISCOMMENTER_REQUIRED = "Torvodor.Radstream.Tech.Commenter.Required";
    private static final String ON = "On";
    private static final String OFF = "OFF";
    private static final String YES = "Yes";
    private static final String TRUE = "True";
    private static boolean itsIsRadStreamEnabled = false;
    private static boolean isCommenterSelectedByDefault = false;
    private static boolean isPublishEnabledByDefault = false;
    private static boolean isSuperstatEnabledByDefault = false;
    private static boolean isCommenterRequired = false;

    /**
     * List of Acuity questions which we get from questionnaire service.
     */
    private static List<Question> itsAcuityQuestionsList = null;

    /**
     * List of answers for SuperStatAcuity question.
     */
    private static List<Answer> itsSuperStatAcuityAnswers = null;

    /**
     * List of answers for RequestAcuity question.
     */
    private static List<Answer> itsRequestAcuityAnswers = null;

    /**
     * List of answers for SubjectiveAcuity question.
     */
    private static List<Answer> itsSubjectiveAcuityAnswers = null;

    /**
     * List of answers for PatientWaiting question.
     */
    private static List<Answer> itsPatientWaitingAcuityAnswers = null;

    /**
     * List of answers for PatientParentAnxiety question.
     */
    private static List<Answer> itsPatParAnxietyAcuityAnswers = null;

    /**
     * List of answers for RequestMDAnxiety question.
     */
    private static List<Answer> itsReqMDAnxietyAcuityAnswers = null;

    /**
     * Reads the RadStream related server-side properties.
     */
    static {
        // These server properties are read once, when the class loads. All panels share them, so a
        // change on the server is seen only after a restart. "On", "Yes" and "True" in any case
        // count as enabled; anything else, including the default "OFF", counts as disabled.
        String aRadStreamPreference = PreferenceManager.getInstance().getServerConfiguration().
                getTorvodorServerProperty(RADSTREAM_PREFERENCE_NAME, OFF);
        itsIsRadStreamEnabled = (ON.equalsIgnoreCase(aRadStreamPreference) || YES.equalsIgnoreCase(aRadStreamPreference) || TRUE
                .equalsIgnoreCase(aRadStreamPreference));

        // variable is set by using the server-side property Torvodor.Radstream.Tech.Commenter.UseDefault
        String aDefaultCommenterStatus = PreferenceManager.getInstance().getServerConfiguration().
                getTorvodorServerProperty(RADSTREAM_PREFERENCE_USEDEFAULT_COMMENTER, OFF);
        isCommenterSelectedByDefault = (ON.equalsIgnoreCase(aDefaultCommenterStatus) || YES.equalsIgnoreCase(aDefaultCommenterStatus) || TRUE
                .equalsIgnoreCase(aDefaultCommenterStatus));
        
        String aPublishCheckboxStatus = PreferenceManager.getInstance().getServerConfiguration().
                getTorvodorServerProperty(RADSTREAM_PREFERENCE_PUBLISH_STATUS, OFF);
        isPublishEnabledByDefault = (ON.equalsIgnoreCase(aPublishCheckboxStatus) || YES.equalsIgnoreCase(aPublishCheckboxStatus) || TRUE
                .equalsIgnoreCase(aPublishCheckboxStatus));
        
        String aSuperStatStaus = PreferenceManager.getInstance().getServerConfiguration().
                getTorvodorServerProperty(RADSTREAM_PREFERENCE_SUPERSTAT_STATUS, OFF);
        isSuperstatEnabledByDefault = (ON.equalsIgnoreCase(aSuperStatStaus) || YES.equalsIgnoreCase(aSuperStatStaus) || TRUE
                .equalsIgnoreCase(aSuperStatStaus));
        
        String aCommenterRequired = PreferenceManager.getInstance().getServerConfiguration().
                getTorvodorServerProperty(RADSTREAM_PREFERENCE_ISCOMMENTER_REQUIRED, OFF);
        isCommenterRequired = (ON.equalsIgnoreCase(aCommenterRequired) || YES.equalsIgnoreCase(aCommenterRequired) || TRUE
                .equalsIgnoreCase(aCommenterRequired));
    }

    /**
     * JLabel to hold text for Diagnostic status.
     */
    private JLabel itsConnectionStatusLabel;

    /**
     * JLabel to hold text for Communication status.
     */
    private JLabel itsCommunicationStatusLabel;

    /**
     * A panel to show comment history.
     */
    private CommentHistoryPanel itsCommentHistoryPanel;

    /**
     * Combo box for standard comments.
     */
    private JComboBox itsStandardCommentsCombo;

    /**
     * button for clear button
     */
    private JButton itsCommentsClearButton;

    /**
     * button for saving button
     */
    private JButton itsCommentsSaveButton;

    private JSeparator itsCommentHistorySeparator;
    private JCheckBox itsPublishCheckbox;

    /**
     * JLabel to hold status @ top right side of the panel
     */
    private JLabel itsStatusLabel;

    /**
     * Holds values for diagnostic status types.
     */
    private JComboBox itsDiagStatusComboBox;
    private JComboBox itsCommentorCombo;

    /**
     * JLabel to hold text "Commentor" below comments.
     */
    private JLabel itsCommentorLabel;
    /**
     * JLabel to warn the tech to fill in a comment when required
     */
    private JLabel warningLabel;

    /**
     * TextArea for users to key in comments.
     */
    private RoundedTextArea itsCommentTextArea;

    /**
     * ScrollPane for comments area.
     */
    private JScrollPane itsCommentsScrollPane;

    /**
     * JLabel to hold text "Comments"
     */
    private JLabel itsCommentsLabel;

    /**
     * JRadio buttons Mild, Moderate, Extreme for Subjective acuity.
     */
    private JRadioButton itsMildRadioButton, itsModerateRadioButton, itsExtremeRadioButton;

    /**
     * JLabel to hold text "Patient/Parent Anxiety"
     */
    private JLabel itsPatientAnxietyLabel;

    /**
     * Separator between the status information and comments block
     */
    private JSeparator itsCommentsSeperator;

    /**
     * Button for Super stat.
     */
    private JButton itsButtonSuperStat;

    /**
     * JRadio buttons Yes or No for RequestingDoctorAnxiety.
     */
    private JRadioButton itsRequestingDoctorAnxietyNoRadioButton, itsRequestingDoctorYesRadioButton;

    /**
     * JLabel to hold text "RequestingDoctor Anxiety".
     */
    private JLabel itsDoctorAnxietyLabel;

    /**
     * Yes or No buttons for selection for Patient/Parent Anxiety.
     */
    private JRadioButton itsPatientAnxietyNoRadioButton, itsPatientAnxietyYesRadioButton;

    /**
     * Yes or No buttons for selection for Patient Waiting
     */
    private JRadioButton itsPatientWaitingNoRadioButton, itsPatientWaitingYesRadioButton;

    /**
     * JLabel to hold text for "Patient Waiting"
     */
    private JLabel itsPatientWaitingLabel;

    /**
     * JRadio Buttons for Stat , non-stat for Requested Acuity.
     */
    private JRadioButton itsNonStatRadioButton, itsStatRadioButton;

    /**
     * JLabel to hold text for "Subjective Acuity"
     */
    private JLabel itsSubjectiveAcuityLabel;

    /**
     * JLabel to hold text for "Requested Acuity"
     */
    private JLabel itsRequestedAcuityLabel;
    private JSeparator itsStatusSeperator;
    private JCheckBox itsCommunicationStatusCheckBox;
    private JCheckBox itsConnectionStatusCheckBox;
    private JLabel itsConnectionStatusTextLabel;
    private JLabel itsDiagnosticStatusLabel;

    /**
     * Group for selection of requested acuity.
     */
    private ButtonGroup itsRequestedAcuityGroup;

    /**
     * Group for selection of Subjective acuity.
     */
    private ButtonGroup itsSubjectiveAcuityGroup;

    /**
     * Group for selection of Patient waiting option.
     */
    private ButtonGroup itsPatientWaitingGroup;

    /**
     * Group for selection of Patient/Parent anxiety options.
     */
    private ButtonGroup itsPatParAnxietyGroup;

    /**
     * Group for selection of Requesting Doctor anxiety.
     */
    private ButtonGroup itsReqMDAnxietyGroup;

    /**
     * Superstat selected check.
     */
    private boolean itsIsSuperStatSelected;

    /**
     * Authentication server for this client.
     */
    private String itsServerUrl = null;

    /**
     * StudyInstanceUid of the study associated with this panel.
     */
    private String itsStudyInstanceUid;

    /**
     * PatientId of the study associated with this panel.
     */
    private String itsPatientId;

    private String itsPtIdIssuer;
    private String itsAccessionNumber;
    private String itsCurrentUserName;
    private List<String> itsCommentorList;

    /**
     * DiagnosticStatus of the study associated with this panel.
     */
    private String itsSavedDiagnosticStatus;

    /**
     * Flag indicating is it super stat.
     */
    private boolean itsAnsweredSuperStat;

    /**
     * Patient answers of the study, fetched from the server on demand.
     */
    private PatientAnswers itsPatientAnswers;

    /**
     * List containing SuperStat PatientAnswer.
     */
    private List<PatientAnswer> itsSuperStatPatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing Requested Acuity PatientAnswer.
     */
    private List<PatientAnswer> itsRequestPatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing Subjective Acuity PatientAnswer.
     */
    private List<PatientAnswer> itsSubjectivePatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing Patient waiting PatientAnswer.
     */
    private List<PatientAnswer> itsPatientWaitingPatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing Patient/Parent anxiety PatientAnswer.
     */
    private List<PatientAnswer> itsPatParAnxietyPatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing RequestingMD anxiety PatientAnswer.
     */
    private List<PatientAnswer> itsReqMDAnxietyPatientAnswer = new ArrayList<PatientAnswer>();

    /**
     * List containing All Question PatientAnswer.
     */
    private List<PatientAnswer> itsAllPatientAnswers = new ArrayList<PatientAnswer>();

    /**
     * Combobox Model
     */
    private DefaultComboBoxModel<String> standardCommentComboBoxModel = new DefaultComboBoxModel<String>();
    
    private static final String TECH_DEFAULT_STANDARD_COMMENT = "Select a standard comment";

    /**
     * Creates a new instance of CommunicationPanel.
     *
     * @param theServerUrl Server URL.
     * @param theStudyInstanceUid StudyInstanceUid
     * @param thePatientId PatientId
     * @param thePtIdIssuer PatientIdIssuer
     * @param theAccessionNumber
     */
    public CommunicationPanel(String theServerUrl, String theStudyInstanceUid, String thePatientId,
            String thePtIdIssuer, String theAccessionNumber) {
        itsServerUrl = theServerUrl;
        itsStudyInstanceUid = theStudyInstanceUid;
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        itsAccessionNumber = theAccessionNumber;
        itsCommentorList = null;
        itsCurrentUserName = null;
        itsPatientAnswers = new PatientAnswers();
        initGUI();
        // Create a worker thread to get the list of standard comments from the server
        // and build the combo box with those
        new SwingWorker<List<String>, Void>() {

            public List<String> doInBackground() {
                // This runs off the event thread. It returns an empty list rather than null when
                // the server call fails.
                return getStandardCommentsFromServer(itsServerUrl);
            }

            @SuppressWarnings("unused")
            public void done() {
                try {
                    List<String> list = get();
                    if (list != null) {
                        for (String standardComment : list) {
                            // Templates are appended on the event thread to the model that the
                            // combo already uses.
                            standardCommentComboBoxModel.addElement(standardComment);
                        }
                    }
                } catch (Exception exception) {
                    itsLogger.error("Exception caught while getting StandardComments", exception);
                }
            }
        }.execute();
        
     // add listener for standard comments combo box
        itsStandardCommentsCombo.addItemListener(new ItemListener() {
            
            public void itemStateChanged(ItemEvent theEvent) {
                if (theEvent.getStateChange() == ItemEvent.SELECTED) {
                    String aSelectedComment  = (String) itsStandardCommentsCombo.getSelectedItem();
                    // Selecting the default prompt text fires this listener too, for example from
                    // clearCommentsAndRadioButtons. The check keeps the prompt from overwriting
                    // the comment area.
                    if (!aSelectedComment.equals(TECH_DEFAULT_STANDARD_COMMENT)) {
                        itsCommentTextArea.setText(aSelectedComment); // populate text area
                        itsCommentTextArea.setForeground(new Color(56,56,56));
                    }
                }
            }
        });

        clearCommentsAndRadioButtons();

        if (itsIsRadStreamEnabled) {
            setAcuityAnswersAndStat();
        }
    }

    /**
     * To initialise all the GUI components of this class.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            // The layout has 6 columns and 17 rows. Only the last row has weight, so extra height
            // goes below the comment history. A new row index needs matching entries in rowHeights
            // and rowWeights.
            thisLayout.columnWidths = new int[] { 114, 79, 77, 75, 59, 181 };
            thisLayout.rowHeights = new int[] { 7, 24, 24, 25, 3, 24, 24, 24, 24, 24, 7, 5, 37, 36, 17, 105, 20 };
            thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
            thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0, 0.1 };
            this.setLayout(thisLayout);
            this.setPreferredSize(new java.awt.Dimension(621, 467));

            // Every component built in this block stays null when RadStream is off. Each later use
            // is guarded by itsIsRadStreamEnabled.
            if (itsIsRadStreamEnabled) {

                itsConnectionStatusLabel = new JLabel("Diagnostic Status:");
                this.add(itsConnectionStatusLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsDiagnosticStatusLabel = new JLabel();
                this.add(itsDiagnosticStatusLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsConnectionStatusTextLabel = new JLabel("Connection Status:");
                this.add(itsConnectionStatusTextLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsConnectionStatusCheckBox = new JCheckBox("Talk to MD");
                this.add(itsConnectionStatusCheckBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsCommunicationStatusLabel = new JLabel("Communication Status:");
                this.add(itsCommunicationStatusLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsCommunicationStatusCheckBox = new JCheckBox("Convey Result");
                this.add(itsCommunicationStatusCheckBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsStatusSeperator = new JSeparator();
                this.add(itsStatusSeperator, new GridBagConstraints(0, 4, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

                itsRequestedAcuityLabel = new JLabel("Requested Acuity:");
                this.add(itsRequestedAcuityLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsSubjectiveAcuityLabel = new JLabel("Subjective Acuity:");
                this.add(itsSubjectiveAcuityLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsStatRadioButton = new JRadioButton("STAT");
                this.add(itsStatRadioButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsNonStatRadioButton = new JRadioButton("NON-STAT");
                this.add(itsNonStatRadioButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsRequestedAcuityGroup = new ButtonGroup();
                itsRequestedAcuityGroup.add(itsStatRadioButton);
                itsRequestedAcuityGroup.add(itsNonStatRadioButton);

                itsExtremeRadioButton = new JRadioButton("Extreme");
                this.add(itsExtremeRadioButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsModerateRadioButton = new JRadioButton("Moderate");
                this.add(itsModerateRadioButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsMildRadioButton = new JRadioButton("Mild");
                this.add(itsMildRadioButton, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsSubjectiveAcuityGroup = new ButtonGroup();
                itsSubjectiveAcuityGroup.add(itsExtremeRadioButton);
                itsSubjectiveAcuityGroup.add(itsModerateRadioButton);
                itsSubjectiveAcuityGroup.add(itsMildRadioButton);

                itsPatientWaitingLabel = new JLabel("Patient Waiting:");
                this.add(itsPatientWaitingLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsPatientWaitingYesRadioButton = new JRadioButton("YES");
                this.add(itsPatientWaitingYesRadioButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsPatientWaitingNoRadioButton = new JRadioButton("NO");
                this.add(itsPatientWaitingNoRadioButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsPatientWaitingGroup = new ButtonGroup();
                itsPatientWaitingGroup.add(itsPatientWaitingYesRadioButton);
                itsPatientWaitingGroup.add(itsPatientWaitingNoRadioButton);

                itsPatientAnxietyLabel = new JLabel("Patient/Parent Anxiety:");
                this.add(itsPatientAnxietyLabel, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsPatientAnxietyYesRadioButton = new JRadioButton("YES");
                this.add(itsPatientAnxietyYesRadioButton, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsPatientAnxietyNoRadioButton = new JRadioButton("NO");
                this.add(itsPatientAnxietyNoRadioButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsPatParAnxietyGroup = new ButtonGroup();
                itsPatParAnxietyGroup.add(itsPatientAnxietyYesRadioButton);
                itsPatParAnxietyGroup.add(itsPatientAnxietyNoRadioButton);

                itsDoctorAnxietyLabel = new JLabel("Requesting MD Anxiety:");
                this.add(itsDoctorAnxietyLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

                itsRequestingDoctorYesRadioButton = new JRadioButton("YES");
                this.add(itsRequestingDoctorYesRadioButton, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

                itsRequestingDoctorAnxietyNoRadioButton = new JRadioButton("NO");
                this.add(itsRequestingDoctorAnxietyNoRadioButton, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                itsReqMDAnxietyGroup = new ButtonGroup();
                itsReqMDAnxietyGroup.add(itsRequestingDoctorYesRadioButton);
                itsReqMDAnxietyGroup.add(itsRequestingDoctorAnxietyNoRadioButton);

                // The SuperStat button exists only when RadStream and the SuperStat preference are
                // both on. Other uses test one of these or check for null.
                if (isSuperstatEnabledByDefault) {
                    itsButtonSuperStat = new JButton();
                    this.add(itsButtonSuperStat, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                             GridBagConstraints.VERTICAL, new Insets(1, 10, 1, 5), 0, 0));
                    itsButtonSuperStat.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            handleSuperStat();
                            itsSuperStatPatientAnswer.clear();
                            // This runs after handleSuperStat. constructPatientAnswer returns null
                            // while the questions or the SuperStat answers are not loaded, and in
                            // that case the list stays empty.
                            PatientAnswer aPatientAnswer = constructPatientAnswer(itsSuperStatAcuityAnswers,
                                    QUESTION_TEXT_SUPERSTAT);
                            if (aPatientAnswer != null && itsIsSuperStatSelected) {
                                itsSuperStatPatientAnswer.add(aPatientAnswer);
                            }
                        }
                    });
                    // The button stays disabled until the acuity worker has set its caption from
                    // the server's SuperStat state and enabled it.
                    itsButtonSuperStat.setEnabled(false);
                }

                itsCommentsSeperator = new JSeparator();
                this.add(itsCommentsSeperator, new GridBagConstraints(0, 10, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
            }

            //Build the Standard comments combo from server for this user.
             new DefaultComboBoxModel<String>(new String[] {"Standard Comments"});
             itsStandardCommentsCombo = new JComboBox<String>();
             this.add(itsStandardCommentsCombo, new GridBagConstraints(1, 11, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));
             itsStandardCommentsCombo.setModel(standardCommentComboBoxModel);

            itsCommentsLabel = new JLabel("Comments:");
            this.add(itsCommentsLabel, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

            itsCommentTextArea = new RoundedTextArea(2, 0);
            itsCommentTextArea.setLineWrap(true);
            itsCommentTextArea.setWrapStyleWord(true);
            itsCommentTextArea.setRows(2);
            itsCommentTextArea.setText("");

            itsCommentsScrollPane = new JScrollPane();
            itsCommentsScrollPane.setPreferredSize(new java.awt.Dimension(500, 10));
            itsCommentsScrollPane.setViewportView(itsCommentTextArea);
            itsCommentsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            this.add(itsCommentsScrollPane, new GridBagConstraints(1, 12, 5, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(1, 5, 0, 5), 0, 0));

            itsCommentorLabel = new JLabel("Commenter:");
            this.add(itsCommentorLabel, new GridBagConstraints(0, 13, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            warningLabel = new JLabel("Please add comment");
            warningLabel.setForeground(Color.YELLOW);
            warningLabel.setVisible(false);
            this.add(warningLabel, new GridBagConstraints(1, 14, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            itsCommentorCombo = new JComboBox();
            populateCommentorsList();
            this.add(itsCommentorCombo, new GridBagConstraints(1, 13, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            // This listener is needed only in the mode where "Please Select" is present and a
            // commenter is required. It disables Save while "Please Select" is chosen.
            if(!isCommenterSelectedByDefault && isCommenterRequired) {
                itsCommentorCombo.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The prompt is recognised by its text, ignoring case.
                        if(itsCommentorCombo.getSelectedItem().toString().equalsIgnoreCase(PLEASE_SELECT_TEXT)) {
                            itsCommentsSaveButton.setEnabled(false);
                        } else {
                            itsCommentsSaveButton.setEnabled(true);
                        }
                    }
                });
            }
            itsPublishCheckbox = new JCheckBox("Publish");
            this.add(itsPublishCheckbox, new GridBagConstraints(3, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            itsPublishCheckbox.setEnabled(true);
            itsPublishCheckbox.setSelected(isPublishEnabledByDefault);

            itsCommentHistorySeparator = new JSeparator();
            this.add(itsCommentHistorySeparator, new GridBagConstraints(0, 14, 6, 1, 0.0, 0.0,
                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
            itsCommentHistorySeparator.setPreferredSize(new java.awt.Dimension(648, 1));

            itsCommentsSaveButton = new JButton("SAVE");
            this.add(itsCommentsSaveButton, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
            itsCommentsSaveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // validateInputValues does more than check. Through the validate methods it
                    // rebuilds the per-group answer lists that saveCommunicationPanel then joins,
                    // so it must run before every save.
                    if (validateInputValues()) {
                        saveCommunicationPanel();
                    } else {
                        SynthDialog.showMessageDialogInEventThread("Please answer all acuity questions before saving.",
                                "More Information Required", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            });
            // With RadStream enabled, Save starts disabled and the acuity worker's done() enables
            // it. Without RadStream no such worker runs, so Save is enabled here.
            itsCommentsSaveButton.setEnabled(!itsIsRadStreamEnabled);

            itsCommentsClearButton = new JButton("CLEAR");
            this.add(itsCommentsClearButton, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
            itsCommentsClearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clearCommunicationPanel();
                }
            });

            CommentHistoryPanel.Listener aListener = new CommentHistoryPanel.Listener() {

                public void commentCountChanged(int theCount) {
                    setCommentHistoryTitle();
                }
            };

            itsCommentHistoryPanel = new CommentHistoryPanel(aListener, itsServerUrl, itsPatientId, itsPtIdIssuer,
                    itsStudyInstanceUid, itsAccessionNumber, true, null, true);
            itsCommentHistoryPanel.setPreferredSize(new java.awt.Dimension(600, 120));
            this.add(itsCommentHistoryPanel, new GridBagConstraints(0, 15, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // The order of these entries is what getDiagStatus keys on. Reordering them changes
            // the status codes that are sent.
            ComboBoxModel diagStatusComboBoxModel = new DefaultComboBoxModel(new String[] { PLEASE_SELECT_TEXT, "Unverified", "Verified" });
            itsDiagStatusComboBox = new JComboBox();
            itsDiagStatusComboBox.setModel(diagStatusComboBoxModel);
            // Because "Verified" is preselected, getDiagStatus returns "UR" unless the user
            // changes the combo.
            itsDiagStatusComboBox.setSelectedItem("Verified");
            this.add(itsDiagStatusComboBox, new GridBagConstraints(5, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            itsStatusLabel = new JLabel();
            itsStatusLabel.setText("Status:");
            this.add(itsStatusLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        } catch (Exception e) {
            itsLogger.error("Exception in CommunicationPanel:initGUI() ", e);
        }
    }

    /**
     * Method gets the standard comment templates for the current commenting user, for the specified workflow type
     * <br/>
     * Note that this is called from within a worker thread, so it must not interact with the UI in any way (during construction)
     *
     * @param theServerURL
     * @return list of standard comment templates specified for the user
     */
    private List<String> getStandardCommentsFromServer(String theServerURL) {

        List<String> aCommentTemplateList = new ArrayList<String>();

        try {
            List<String> aList = WebServiceClientCache.getInstance().getStudyCommentServiceClient(theServerURL)
                    .getCommentTemplates(COMMENT_WORKFLOW_TYPE_TECH);
            // A null or empty template list from the server gives an empty result.
            if (aList != null && aList.size() > 0) {
                aCommentTemplateList.addAll(aList);
            }
        } catch (Exception theException) {
            itsLogger.error("Exception caught while getting TECH Standard Comments", theException);
        }

        return aCommentTemplateList;
    }

    /**
     * Method populates itsCommentors combo with list of commenting users.
     */
    private void populateCommentorsList() {

        SwingWorker<List<String>, Void> aCommentorWorker = new SwingWorker<List<String>, Void>() {

            @Override
            public List<String> doInBackground() {

                List<String> aCommentors = new ArrayList<String>();
                try {
                    AccessControlServiceClient aService = WebServiceClientCache.getInstance()
                            .getAccessControlServiceClient(itsServerUrl);
                    List<String> aUsersInGroup = aService.getAllUserLoginsFromSameGroup();
                    if (aUsersInGroup != null) {
                        if (!aUsersInGroup.isEmpty()) {
                            for (String aUser : aUsersInGroup) {
                                aCommentors.add(UserDetailsManager.getInstance().getFormattedDisplayName(aUser));
                            }
                        } else {
                            // An empty group list falls back to the current user alone. A null
                            // list leaves the commenters empty.
                            aCommentors.add(getCurrentUserName()); // add current user
                        }
                    }
                } catch (Exception e) {
                    itsLogger.warn("Could not retrieve commentors list.", e);
                }

                return aCommentors;
            }

            @Override
            public void done() {
                try {
                    // done() runs on the event dispatch thread. A failure in the worker is
                    // replaced by an empty list, so the sort below never sees null.
                    itsCommentorList = get();
                } catch (Exception e) {
                    itsLogger.warn("Could not obtain commentors from background thread.", e);
                    itsCommentorList = new ArrayList<String>();
                }

                // The list is sorted before PLEASE_SELECT_TEXT is appended, so the prompt always
                // sits last. For example, sorting "bob" and "Alice" gives "Alice", "bob", "Please
                // Select".
                Collections.sort(itsCommentorList, String.CASE_INSENSITIVE_ORDER);
                if(!isCommenterSelectedByDefault) {
                    itsCommentorList.add(PLEASE_SELECT_TEXT);
                }

                // The model gets its own Vector copy of the commenter list.
                ComboBoxModel itsCommentorComboModel = new DefaultComboBoxModel(new Vector<String>(itsCommentorList));
                itsCommentorCombo.setModel(itsCommentorComboModel);
                // setCommentorComboDefault does nothing while itsCommentorList is null. The
                // default selection is therefore applied here, once the list exists.
                setCommentorComboDefault();
            }
        };
        aCommentorWorker.execute();
    }

    /**
     * Method highlights default selection in the commentor combo after reading the value of
     * {@value #RADSTREAM_PREFERENCE_USEDEFAULT_COMMENTER} preference: <br/>
     *
     * 1. If no default commenter is used, "Please Select" is selected<br/>
     * 2. Otherwise the current login user is selected if it is in itsCommentorList<br/>
     * 3. Otherwise the authenticated username on the server is selected<br/>
     */
    private void setCommentorComboDefault() {
        // Until the commenter worker has finished, itsCommentorList is null and the combo keeps
        // its current selection.
        if (itsCommentorList != null) {
            String aCurrentLoginUser = UserDetailsManager.getInstance().getFormattedDisplayName(getCurrentUserName());
            String anAuthenticatedUserName = ClientDisplayUtils.getCurrentUserNameFromServer(itsServerUrl);
            anAuthenticatedUserName = UserDetailsManager.getInstance().getFormattedDisplayName(anAuthenticatedUserName);

            // PLEASE_SELECT_TEXT is in the list only in this mode, because populateCommentorsList
            // adds it just when isCommenterSelectedByDefault is false.
            if(!isCommenterSelectedByDefault) {
                itsCommentorCombo.setSelectedItem(PLEASE_SELECT_TEXT);
            }
            else if (itsCommentorList.contains(aCurrentLoginUser)) {
                itsCommentorCombo.setSelectedItem(aCurrentLoginUser);
            } else if (!itsCommentorList.isEmpty()) {
                itsCommentorCombo.setSelectedItem(anAuthenticatedUserName);
            }
        }
    }

    /**
     * This method prepares the PatientAnswer Bean object depending on the data passed to it.
     *
     * @param theAcuityAnswers List of that acuity group for which PatientAnswer is to be prepared.
     * @param theSelectedButtonText Text for which PatientAnswer is to be prepared.
     * @return Prepared PatientAnswer.
     */
    private PatientAnswer constructPatientAnswer(List<Answer> theAcuityAnswers, String theSelectedButtonText) {
        PatientAnswer aPatientAnswer = null;
        if (itsAcuityQuestionsList != null && theAcuityAnswers != null) {
            // Every question is tried, and the answers are filtered by question id. Normally only
            // the question that owns theAcuityAnswers matches; if several did, the last one wins.
            for (Question aQuestion : itsAcuityQuestionsList) {
                // Get answer id for this question and answer text from answer list
                Answer anAnswer = getMatchingAnswer(aQuestion.getId(), theSelectedButtonText, theAcuityAnswers);
                if (anAnswer != null) {
                    aPatientAnswer = new PatientAnswer();
                    int aDBPatientAnswerId = itsPatientAnswers.getPatientAnswerId(aQuestion.getId());
                    // A PatientAnswer gets an id only when the patient already has an answer to
                    // this question. getPatientAnswerId returns -1 when there is none, and the id
                    // is then left unset.
                    if (aDBPatientAnswerId > 0) {
                        aPatientAnswer.setId(aDBPatientAnswerId);
                    }
                    aPatientAnswer.setPatientId(itsPatientId);
                    aPatientAnswer.setPtIdIssuer(itsPtIdIssuer);
                    aPatientAnswer.setAccessionNumber(itsAccessionNumber);
                    aPatientAnswer.setStudyInstanceUID(itsStudyInstanceUid);
                    aPatientAnswer.setQuestionId(anAnswer.getQuestionId());
                    aPatientAnswer.setQuestionVersion(aQuestion.getVersion());
                    aPatientAnswer.setAnswerId(anAnswer.getId());

                    // The create user id is hardcoded as 0.
                    aPatientAnswer.setCreateUserId(0);
                }
            }
        }
        return aPatientAnswer;
    }

    /**
     * This method returns Answer object for a specified questionId and answer text.
     *
     * @param questionId for which answer associated text is provided.
     * @param selectedButtonText Answer text.
     * @return Answer object for specified questionId.
     */
    private Answer getMatchingAnswer(int questionId, String selectedButtonText, List<Answer> theAcuityAnswers) {
        Answer aMatchingAnswer = null;
        for (Answer anAnswer : theAcuityAnswers) {
            if (anAnswer.getQuestionId() == questionId) {
                // Answer text is matched to the button label ignoring case, so a server answer
                // "Yes" matches the "YES" button. The button labels must therefore match the
                // server's answer texts.
                if (anAnswer.getAnswerText().equalsIgnoreCase(selectedButtonText)) {
                    aMatchingAnswer = anAnswer;
                    break;
                }
            }
        }
        return aMatchingAnswer;
    }

    /**
     * This method validates if the STAT or NON-STAT radio button is selected. If so, it creates a PatientAnswer
     * otherwise it returns false.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validateRequestedAcuity() {

        boolean aValid = true;
        String aSelectedButtonText = null;
        // Each group list is cleared first, so repeated saves do not pile up answers.
        itsRequestPatientAnswer.clear();

        if (itsStatRadioButton.isSelected()) {
            aSelectedButtonText = itsStatRadioButton.getText();
        } else if (itsNonStatRadioButton.isSelected()) {
            aSelectedButtonText = itsNonStatRadioButton.getText();
        } else {
            aValid = false;
        }

        if (aValid) {
            PatientAnswer aPatientAnswer = constructPatientAnswer(itsRequestAcuityAnswers, aSelectedButtonText);
            if (aPatientAnswer != null) {
                itsRequestPatientAnswer.add(aPatientAnswer);
            }
        }
        return aValid;
    }

    /**
     * This method validates if the related radio button is selected. If so, it creates a PatientAnswer Otherwise it
     * returns false.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validateSubjectiveAcuity() {

        boolean aValid = true;
        String aSelectedButtonText = null;
        itsSubjectivePatientAnswer.clear();

        if (itsExtremeRadioButton.isSelected()) {
            aSelectedButtonText = itsExtremeRadioButton.getText();
        } else if (itsModerateRadioButton.isSelected()) {
            aSelectedButtonText = itsModerateRadioButton.getText();
        } else if (itsMildRadioButton.isSelected()) {
            aSelectedButtonText = itsMildRadioButton.getText();
        } else {
            aValid = false;
        }

        if (aValid) {
            PatientAnswer aPatientAnswer = constructPatientAnswer(itsSubjectiveAcuityAnswers, aSelectedButtonText);
            if (aPatientAnswer != null) {
                itsSubjectivePatientAnswer.add(aPatientAnswer);
            }
        }
        return aValid;
    }

    /**
     * This method validates if the Yes or No radio button is selected. If so, it creates a PatientAnswer
     * otherwise it returns false.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validatePatientWaiting() {
        boolean aValid = true;
        String aSelectedButtonText = null;
        itsPatientWaitingPatientAnswer.clear();

        if (itsPatientWaitingYesRadioButton.isSelected()) {
            aSelectedButtonText = itsPatientWaitingYesRadioButton.getText();
        } else if (itsPatientWaitingNoRadioButton.isSelected()) {
            aSelectedButtonText = itsPatientWaitingNoRadioButton.getText();
        } else {
            aValid = false;
        }

        if (aValid) {
            PatientAnswer aPatientAnswer = constructPatientAnswer(itsPatientWaitingAcuityAnswers, aSelectedButtonText);
            if (aPatientAnswer != null) {
                itsPatientWaitingPatientAnswer.add(aPatientAnswer);
            }
        }
        return aValid;
    }

    /**
     * This method validates if the Yes or No radio button is selected. If so, it creates a PatientAnswer otherwise it
     * returns false.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validatePatParAnxiety() {
        boolean aValid = true;
        String aSelectedButtonText = null;
        itsPatParAnxietyPatientAnswer.clear();

        if (itsPatientAnxietyYesRadioButton.isSelected()) {
            aSelectedButtonText = itsPatientAnxietyYesRadioButton.getText();
        } else if (itsPatientAnxietyNoRadioButton.isSelected()) {
            aSelectedButtonText = itsPatientAnxietyNoRadioButton.getText();
        } else {
            aValid = false;
        }

        if (aValid) {
            PatientAnswer aPatientAnswer = constructPatientAnswer(itsPatParAnxietyAcuityAnswers, aSelectedButtonText);
            if (aPatientAnswer != null) {
                itsPatParAnxietyPatientAnswer.add(aPatientAnswer);
            }
        }
        return aValid;
    }

    /**
     * This method validates if the Yes or No radio button is selected.
     * If so, it creates a PatientAnswer otherwise it returns false.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validateRequestingMDAnxiety() {
        boolean aValid = true;
        String aSelectedButtonText = null;
        itsReqMDAnxietyPatientAnswer.clear();

        if (itsRequestingDoctorYesRadioButton.isSelected()) {
            aSelectedButtonText = itsRequestingDoctorYesRadioButton.getText();
        } else if (itsRequestingDoctorAnxietyNoRadioButton.isSelected()) {
            aSelectedButtonText = itsRequestingDoctorAnxietyNoRadioButton.getText();
        } else {
            aValid = false;
        }

        if (aValid) {
            PatientAnswer aPatientAnswer = constructPatientAnswer(itsReqMDAnxietyAcuityAnswers, aSelectedButtonText);
            if (aPatientAnswer != null) {
                itsReqMDAnxietyPatientAnswer.add(aPatientAnswer);
            }
        }
        return aValid;
    }

    /**
     * This method is called when we press Communication Panel Save button and does following basic checks before
     * saving the data.
     *
     * 1. Checks whether SuperStat button is selected or not. If it's selected, then skip other checks.
     * 2. If no then it validates all radio button check boxes.
     * 3. If even one of them is filled, then there should be something filled in all of them, otherwise it returns
     * false.
     * 4. If nothing is filled, then it returns true.
     *
     * @return boolean value indicating for if Comb input fields are populated with data or not.
     */
    private boolean validateInputValues() {
        boolean aValid = true;
        // The five validators touch radio buttons that initGUI creates only when RadStream is
        // enabled, so this guard also keeps them from running against null fields. When SuperStat
        // is active the groups are disabled and are not checked at all.
        if (!itsIsSuperStatSelected && itsIsRadStreamEnabled) {

            boolean isRequestedAcuitySelected = validateRequestedAcuity();
            boolean isSubjectiveAcuitySelected = validateSubjectiveAcuity();
            boolean isPatientWaitingSelected = validatePatientWaiting();
            boolean isPatParAnxietySelected = validatePatParAnxiety();
            boolean isRequestingMDAnxietySelected = validateRequestingMDAnxiety();

            // The acuity groups are all-or-nothing. Saving passes when all five groups are
            // answered or when none are. Three answered and two blank returns false, and the user
            // is asked to finish them.
            if (!isRequestedAcuitySelected || !isSubjectiveAcuitySelected || !isPatientWaitingSelected
                    || !isPatParAnxietySelected || !isRequestingMDAnxietySelected) {
                if (isRequestedAcuitySelected || isSubjectiveAcuitySelected || isPatientWaitingSelected
                        || isPatParAnxietySelected || isRequestingMDAnxietySelected) {
                    aValid = false;
                }
            }
        }
        return aValid;
    }

    /**
     * This method simply clears all the input data.
     */
    private void clearCommunicationPanel() {
        if (itsIsRadStreamEnabled) {
            itsRequestedAcuityGroup.clearSelection();
            itsSubjectiveAcuityGroup.clearSelection();
            itsPatientWaitingGroup.clearSelection();
            itsPatParAnxietyGroup.clearSelection();
            itsReqMDAnxietyGroup.clearSelection();
            // since we don't want to alter status here, only clear the enabled controls
            if (itsConnectionStatusCheckBox.isEnabled()) {
                itsConnectionStatusCheckBox.setSelected(false);
            }
            if (itsCommunicationStatusCheckBox.isEnabled()) {
                itsCommunicationStatusCheckBox.setSelected(false);
            }
        }
        itsCommentTextArea.setText("");
        // The publish checkbox returns to its configured default, not to unchecked.
        itsPublishCheckbox.setSelected(isPublishEnabledByDefault);
    }

    /**
     * This method handles event if Superstat button is pressed. If it is pressed,it simply makes all the other buttons
     * in the same section as disabled except SuperStat button. It also resets the corresponding PatientAnswer objects
     * of the other groups.
     */
    private void handleSuperStat() {
        // The caption is the toggle state. A button whose text is still empty, before
        // setAcuityAnswersAndStat has set it, matches neither branch, and the press changes
        // nothing.
        if (itsButtonSuperStat.getText().equals(CANCEL_SUPERSTATS_TEXT)) {
            itsButtonSuperStat.setText(SUPERSTATS_TEXT);
            enableComponentsWithSuperStat(true);
            itsIsSuperStatSelected = false;
            itsSuperStatPatientAnswer.clear();
        } else if (itsButtonSuperStat.getText().equals(SUPERSTATS_TEXT)) {
            itsButtonSuperStat.setText(CANCEL_SUPERSTATS_TEXT);
            enableComponentsWithSuperStat(false);
            itsIsSuperStatSelected = true;

            // Answers already built for the other groups are dropped, so that only the SuperStat
            // answer takes part in the next save.
            itsRequestPatientAnswer.clear();
            itsSubjectivePatientAnswer.clear();
            itsPatientWaitingPatientAnswer.clear();
            itsPatParAnxietyPatientAnswer.clear();
            itsReqMDAnxietyPatientAnswer.clear();
        }
    }

    /**
     * Sets the title (number of comments) for the comment history panel
     */
    private void setCommentHistoryTitle() {
        // For three comments the title reads "Comment History ( 3 )". The panel expands only when
        // the count is above zero.
        int aCommentHistoryCount = itsCommentHistoryPanel.getTableRowCount();

        // Initialize the title based on the current state (number of entries)
        String theCommentHistoryTitle = "Comment History ( " + aCommentHistoryCount + " )";
        // Set the title
        itsCommentHistoryPanel.setTitle(theCommentHistoryTitle);

        // The comment history panel should be expanded if there are comments to display
        itsCommentHistoryPanel.setExpanded(aCommentHistoryCount > 0);
    }

    /**
     * If the user presses the Save button on the Tech UI, this method is called.
     */
    private void saveCommunicationPanel() {

        // Join all patient answers into one list
        itsAllPatientAnswers.clear();
        // The SuperStat answer goes first. While SuperStat is active the other lists were cleared
        // by handleSuperStat, so only that answer is sent.
        itsAllPatientAnswers.addAll(itsSuperStatPatientAnswer);
        itsAllPatientAnswers.addAll(itsRequestPatientAnswer);
        itsAllPatientAnswers.addAll(itsSubjectivePatientAnswer);
        itsAllPatientAnswers.addAll(itsPatientWaitingPatientAnswer);
        itsAllPatientAnswers.addAll(itsPatParAnxietyPatientAnswer);
        itsAllPatientAnswers.addAll(itsReqMDAnxietyPatientAnswer);
        // When nothing was answered, one placeholder answer with id, answer id and question id all
        // set to -1 is sent, so saveTechUIForm always gets a non-empty list. This happens, for
        // example, when the acuity groups are untouched, or when RadStream is off.
        if (itsAllPatientAnswers.isEmpty()) {
            // send one placeholder answer so that the list is never empty
            PatientAnswer aHack = new PatientAnswer();
            aHack.setId(-1);
            aHack.setAnswerId(-1);
            aHack.setQuestionId(-1);
            itsAllPatientAnswers.add(aHack);
        }

        updateTechUIComments();
    }

    /**
     * This gathers up the tech UI fields and submits them to the server.
     */
    private void updateTechUIComments() {
        String aCommentText = itsCommentTextArea.getText();
        // The limit counts Java chars, so a 2049-character comment is rejected. The text is kept,
        // so the user can shorten it.
        if (aCommentText.length() > COMMENT_MAX_LENGTH) {
            SynthDialog.showMessageDialogInEventThread(
                    "The comment you have entered is too long. The maximum number of characters allowed is " +
                            COMMENT_MAX_LENGTH + ".","Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // An empty comment is accepted unless the status being saved has its force-comment flag
        // set to "Y". In that case the warning label appears and nothing is sent.
        if(aCommentText.isEmpty()) {
            String status = getDiagStatus();
            String statusValue = WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(status);
            if (statusValue.equals("Y")) {
                warningLabel.setVisible(true);
                return;
            }
        }
        // The warning is hidden once the checks pass, so it does not linger after a comment is
        // added.
        warningLabel.setVisible(false);

        try {
            SharedComment aSharedComment = new SharedComment();
            aSharedComment.setStudyInstanceUid(itsStudyInstanceUid);
            aSharedComment.setCommentDate(getXmlGregorianDate(new Date()));
            aSharedComment.setPatientId(itsPatientId);
            aSharedComment.setPtIdIssuer(itsPtIdIssuer);
            aSharedComment.setAccessionNumber(itsAccessionNumber);
            aSharedComment.setCommenter(getDisplayName());
            // The publish checkbox is sent as an error flag: PUBLISH_ON_ERROR_FLAG when checked,
            // PUBLISH_OFF_ERROR_FLAG when not.
            aSharedComment.setErrorFlag(itsPublishCheckbox.isSelected() ? PUBLISH_ON_ERROR_FLAG : PUBLISH_OFF_ERROR_FLAG);
            aSharedComment.setCommentContent(aCommentText);
            aSharedComment.setWorkflowType(COMMENT_WORKFLOW_TYPE_TECH);
            aSharedComment.setUserDatetime(getXmlGregorianDate(new Date()));
            aSharedComment.setAttentionFlag(false);

            WebServiceClientCache
                    .getInstance()
                    .getStudyCommentServiceClient(this.itsServerUrl)
                    .saveTechUIForm(
                            itsPatientId,
                            itsPtIdIssuer,
                            itsAccessionNumber,
                            itsStudyInstanceUid,
                            aSharedComment,
                            getDiagStatus(),
                            getCommunicationStatus(),
                            getConnectionStatus(),
                            itsAllPatientAnswers,
                            InetAddress.getLocalHost().getHostAddress(),
                            itsIsRadStreamEnabled && isSuperstatEnabledByDefault ? itsButtonSuperStat.getText().equals("CANCEL SUPERSTAT!"): false);

            // Only after a successful save are the history reloaded and the form reset. On an
            // exception the entered values stay, so the user can retry.
            itsCommentHistoryPanel.repopulate();

            clearCommentsAndRadioButtons();

        } catch (Exception theException) {
            SynthDialog
                    .showMessageDialogInEventThread(
                            "Error while updating the Comments. See the Log file for details.",
                            "Warning", JOptionPane.WARNING_MESSAGE);
            itsLogger.error("Communication Panel : Error occured while updating Comments.", theException);
        }
    }

    /**
     * Builds the calendar in the default time zone. A DatatypeConfigurationException goes to the
     * caller's catch.
     */
    private XMLGregorianCalendar getXmlGregorianDate(Date date) throws DatatypeConfigurationException {
        GregorianCalendar gregory = new GregorianCalendar();
        gregory.setTime(date);
        XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregory);
        return calendar;
    }

    /**
     * Cleans up entire tech UI (resets comment, status, etc).
     */
    private void clearCommentsAndRadioButtons() {
        if (itsIsRadStreamEnabled) {
            // The status checkboxes and label exist only when RadStream is enabled.
            resetStatuses();
        }
        itsCommentTextArea.setText("");
        itsPublishCheckbox.setSelected(isPublishEnabledByDefault);
        // The combo is made editable before the default text is selected. An editable JComboBox
        // accepts a selected item that is not in its model, and TECH_DEFAULT_STANDARD_COMMENT is
        // never added to the model.
        itsStandardCommentsCombo.setEditable(true);
        setCommentorComboDefault();

        // The SuperStat answer list is not cleared here. It is managed by handleSuperStat and the
        // SuperStat button listener.
        itsRequestPatientAnswer.clear();
        itsSubjectivePatientAnswer.clear();
        itsPatientWaitingPatientAnswer.clear();
        itsPatParAnxietyPatientAnswer.clear();
        itsReqMDAnxietyPatientAnswer.clear();
        // Refreshing makes the next constructPatientAnswer fetch patient answers again. A row
        // saved a moment ago then supplies its database id, rather than being sent as a new one.
        itsPatientAnswers.refresh();
        itsStandardCommentsCombo.setSelectedItem(TECH_DEFAULT_STANDARD_COMMENT);
    }

    /**
     * Method returns the answer with the given id from the list.
     *
     * @param anAnswerList List of Answer associated to a question.
     * @param anAnswerId Answer Id
     * @return matching answer, or null.
     */
    private Answer getAnswer(List<Answer> anAnswerList, int anAnswerId) {
        Answer aMatchingAnswer = null;
        for (Answer anAnswer : anAnswerList) {
            if (anAnswer.getId() == anAnswerId) {
                aMatchingAnswer = anAnswer;
                break;
            }
        }
        return aMatchingAnswer;
    }
    /**
     * Method retrieves the acuity questions, answers and the super stat state from the server and sets them up
     * appropriately on the UI.
     */
    private void setAcuityAnswersAndStat() {

        SwingWorker<Map<ButtonGroup, Answer>, Void> aStatusWorker = new SwingWorker<Map<ButtonGroup, Answer>, Void>() {

            @Override
            public Map<ButtonGroup, Answer> doInBackground() {

                Map<ButtonGroup, Answer> aButtonAnswers = new HashMap<ButtonGroup, Answer>();
                try {
                    QuestionnaireServiceClient aQuestionnaireService = WebServiceClientCache.getInstance()
                            .getQuestionnaireServiceClient(itsServerUrl);
                    // The questions and answer lists are static. They are fetched once and shared
                    // by every panel in the process. If a fetch fails, they stay null and the next
                    // panel tries again.
                    if (null == itsAcuityQuestionsList) {
                        itsAcuityQuestionsList = aQuestionnaireService
                                .getQuestions(CommunicationPanel.RADSTREAM_ACUITY_QUESTIONNAIRE_ID);
                    }
                    itsAnsweredSuperStat = aQuestionnaireService.isPatientAnsweredSuperSTAT(itsPatientId, itsPtIdIssuer,
                            itsAccessionNumber, itsStudyInstanceUid);

                    if (itsAcuityQuestionsList != null) {
                        for (Question aQuestion : itsAcuityQuestionsList) {

                            if (aQuestion != null) {
                                int aQuestionId = aQuestion.getId();
                                // This may trigger the lazy server fetch in PatientAnswers, here
                                // on the worker thread. The value is -1 when the patient has no
                                // answer, so getAnswer returns null.
                                int anAnswerId = itsPatientAnswers.getAnswerId(aQuestionId);

                                if (CommunicationPanel.QUESTION_TEXT_SUPERSTAT.equalsIgnoreCase(aQuestion
                                        .getQuestionText())) {
                                    if (itsSuperStatAcuityAnswers == null) {
                                        itsSuperStatAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                } else if (CommunicationPanel.QUESTION_TEXT_REQUESTED_ACUITY.equalsIgnoreCase(aQuestion
                                        .getQuestionText())) {
                                    if (itsRequestAcuityAnswers == null) {
                                        itsRequestAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                    // When SuperStat is already answered, the groups are left
                                    // unselected, because done() disables them anyway.
                                    if (!itsAnsweredSuperStat) {
                                        aButtonAnswers.put(itsRequestedAcuityGroup, getAnswer(itsRequestAcuityAnswers,
                                                anAnswerId));
                                    }
                                } else if (CommunicationPanel.QUESTION_TEXT_SUBJECTIVE_ACUITY.equalsIgnoreCase(aQuestion
                                        .getQuestionText())) {
                                    if (itsSubjectiveAcuityAnswers == null) {
                                        itsSubjectiveAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                    if (!itsAnsweredSuperStat) {
                                        aButtonAnswers.put(itsSubjectiveAcuityGroup, getAnswer(
                                                itsSubjectiveAcuityAnswers, anAnswerId));
                                    }
                                } else if (CommunicationPanel.QUESTION_TEXT_PATIENT_WAITING.equalsIgnoreCase(aQuestion
                                        .getQuestionText())) {
                                    if (itsPatientWaitingAcuityAnswers == null) {
                                        itsPatientWaitingAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                    if (!itsAnsweredSuperStat) {
                                        aButtonAnswers.put(itsPatientWaitingGroup, getAnswer(
                                                itsPatientWaitingAcuityAnswers, anAnswerId));
                                    }
                                } else if (CommunicationPanel.QUESTION_TEXT_PATIENT_PARENT_ANXIETY
                                        .equalsIgnoreCase(aQuestion.getQuestionText())) {
                                    if (itsPatParAnxietyAcuityAnswers == null) {
                                        itsPatParAnxietyAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                    if (!itsAnsweredSuperStat) {
                                        aButtonAnswers.put(itsPatParAnxietyGroup, getAnswer(
                                                itsPatParAnxietyAcuityAnswers, anAnswerId));
                                    }
                                } else if (CommunicationPanel.QUESTION_TEXT_REQUESTING_MD_ANXIETY
                                        .equalsIgnoreCase(aQuestion.getQuestionText())) {
                                    if (itsReqMDAnxietyAcuityAnswers == null) {
                                        itsReqMDAnxietyAcuityAnswers = aQuestionnaireService.getAnswers(aQuestionId);
                                    }
                                    if (!itsAnsweredSuperStat) {
                                        aButtonAnswers.put(itsReqMDAnxietyGroup, getAnswer(
                                                itsReqMDAnxietyAcuityAnswers, anAnswerId));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure the map holds whatever groups were filled before the exception,
                    // and done() applies only those.
                    itsLogger.warn("Could not retrieve comments associated with exam.", e);
                }

                return aButtonAnswers;
            }

            @Override
            public void done() {

                try {
                    Map<ButtonGroup, Answer> aButtonAnswers = get();
                    if (aButtonAnswers != null) {
                        for (Map.Entry<ButtonGroup, Answer> anEntry : aButtonAnswers.entrySet()) {
                            for (Enumeration<AbstractButton> anEnum = anEntry.getKey().getElements(); anEnum
                                    .hasMoreElements();) {
                                AbstractButton aButton = anEnum.nextElement();
                                if (aButton instanceof JRadioButton) {
                                    JRadioButton aRadioButton = (JRadioButton) aButton;
                                    // A null answer, from a question with no saved answer, selects
                                    // nothing. A match is case-insensitive, so an answer "Stat"
                                    // selects the "STAT" button.
                                    if (anEntry.getValue() != null && anEntry.getValue().getAnswerText() != null
                                            && anEntry.getValue().getAnswerText().equalsIgnoreCase(
                                                    aRadioButton.getText())) {
                                        aRadioButton.setSelected(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    itsLogger.warn("Could not obtain comments from background thread.", e);
                }

                if (isSuperstatEnabledByDefault) {
                    if (itsAnsweredSuperStat) {
                        enableComponentsWithSuperStat(false);
                        itsButtonSuperStat.setText(CANCEL_SUPERSTATS_TEXT);
                    } else {
                        itsButtonSuperStat.setText(SUPERSTATS_TEXT);
                        enableComponentsWithSuperStat(true);
                    }
                   itsButtonSuperStat.setEnabled(true);
                }
                // Save is enabled only after the acuity state has loaded. When a commenter is
                // required and not preselected, Save stays off until the commenter combo listener
                // sees a real choice.
                itsCommentsSaveButton.setEnabled((isCommenterSelectedByDefault || !isCommenterRequired));
            }
        };
        aStatusWorker.execute();
    }

    /**
     * Method to enable Acuity Panel components.
     * @param theState state of enable flag.
     */
    private void enableComponentsWithSuperStat(boolean theState) {
        itsStatRadioButton.setEnabled(theState);
        itsNonStatRadioButton.setEnabled(theState);
        itsExtremeRadioButton.setEnabled(theState);
        itsModerateRadioButton.setEnabled(theState);
        itsMildRadioButton.setEnabled(theState);

        itsPatientWaitingYesRadioButton.setEnabled(theState);
        itsPatientWaitingNoRadioButton.setEnabled(theState);

        itsPatientAnxietyYesRadioButton.setEnabled(theState);
        itsPatientAnxietyNoRadioButton.setEnabled(theState);

        itsRequestingDoctorYesRadioButton.setEnabled(theState);
        itsRequestingDoctorAnxietyNoRadioButton.setEnabled(theState);
    }
    
    /**
     * Method retrieves statuses from the server and sets them up appropriately on the UI.
     */
    private void resetStatuses() {

        SwingWorker<List<String>, Void> aStatusWorker = new SwingWorker<List<String>, Void>() {

            @Override
            public List<String> doInBackground() {

                // The result is always in the order diagnostic, connection, communication. It is
                // empty when the lookup fails, which is why done() checks the size before each
                // read.
                List<String> aStatuses = new Vector<String>(3);
                try {
                    WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance()
                            .getWorkflowStatusServiceClient(itsServerUrl);

                    List<StatusDimensionUpdateForm> aDimensions = null;
                    // Without a study UID, the statuses are looked up by order with an empty first
                    // argument instead of by study.
                    if (StringUtils.isNullOrEmpty(itsStudyInstanceUid)) {
                        aDimensions = aWorkflowStatusServiceClient.getWorklistStatusDimensionsForOrder(
                                "", itsPatientId, itsPtIdIssuer, itsAccessionNumber).getDimensions();
                    } else {
                        aDimensions = aWorkflowStatusServiceClient.getAllStatusDimensionsForStudy(
                                itsStudyInstanceUid).getDimensions();
                    }
                    String aDiagnosticStatus = null;
                    String aConnectionStatus = null;
                    String aCommunicationStatus = null;
                    for (StatusDimensionUpdateForm aDimension : aDimensions) {
                        int aDimID = aDimension.getDimID();
                        // Dimension 0 carries the diagnostic status, 1 the communication status
                        // and 2 the connection status.
                        if (aDimID == 0) {
                            for (StatusUpdateOption aStatusUpdateOption : aDimension.getStatuses()) {
                                // The display name goes to the label. The status ID is kept in
                                // itsSavedDiagnosticStatus for getDiagStatus to fall back on.
                                if (aStatusUpdateOption.getStatusID().equalsIgnoreCase(aDimension.getCurrentStatusID())) {
                                    aDiagnosticStatus = aStatusUpdateOption.getDisplayName();
                                    itsSavedDiagnosticStatus = aStatusUpdateOption.getStatusID();
                                    break;
                                }
                            }
                        } else if (aDimID == 2) {
                            aConnectionStatus = aDimension.getCurrentStatusID();
                        } else if (aDimID == 1) {
                            aCommunicationStatus = aDimension.getCurrentStatusID();
                        }
                    }
                    aStatuses.add(aDiagnosticStatus);
                    aStatuses.add(aConnectionStatus);
                    aStatuses.add(aCommunicationStatus);
                } catch (Exception e) {
                    itsLogger.warn("Could not retrieve comments associated with exam.", e);
                }

                return aStatuses;
            }

            @Override
            public void done() {

                List<String> aStatuses = null;
                try {
                    aStatuses = get();
                } catch (Exception e) {
                    itsLogger.warn("Could not obtain statuses from background thread.", e);
                }

                if (aStatuses != null && aStatuses.size() > 0 && aStatuses.get(0) != null) {
                    itsDiagnosticStatusLabel.setText(aStatuses.get(0));
                }

                String aConnectionStatus = (aStatuses != null && aStatuses.size() > 1) ? aStatuses.get(1) : null;
                // A status the server already reports as set shows as checked and is locked.
                // getConnectionStatus and getCommunicationStatus send a code only for an enabled,
                // checked box, so a stored status is never sent again.
                itsConnectionStatusCheckBox.setSelected("CT".equalsIgnoreCase(aConnectionStatus));
                itsConnectionStatusCheckBox.setEnabled(!itsConnectionStatusCheckBox.isSelected());

                String aCommunicationStatus = (aStatuses != null && aStatuses.size() > 2) ? aStatuses.get(2) : null;
                itsCommunicationStatusCheckBox.setSelected("CC".equalsIgnoreCase(aCommunicationStatus));
                itsCommunicationStatusCheckBox.setEnabled(!itsCommunicationStatusCheckBox.isSelected());
            }
        };
        aStatusWorker.execute();
    }

    /**
     * Method obtains the authenticated user name from the server once and caches it.
     * @return
     */
    private String getCurrentUserName() {
        // A failed lookup leaves the name null, so the next call tries again.
        if (itsCurrentUserName == null) {
            try {
                itsCurrentUserName = AuthenticationUtils.getAuthenticatedUserName(itsServerUrl);
            } catch (Exception e) {
                itsLogger.warn("Could not obtain current user.", e);
            }
        }
        return itsCurrentUserName;
    }

    
    /**
     * Method is used to fetch Commenter display name configured for the specific user
     * @return Commenter Display name
     */
    private String getDisplayName() {
        String displayUserName = "";
        // When a commenter is required, or one other than "Please Select" is chosen, the chosen
        // display name is mapped back to a login name. Otherwise the authenticated user's login is
        // used.
        if (isCommenterRequired || !StringUtils.equalsIgnoreCase(itsCommentorCombo.getSelectedItem().toString(),
                PLEASE_SELECT_TEXT)) {
            displayUserName = UserDetailsManager.getInstance()
                    .getLoginNameBasedonDisplayName((String) itsCommentorCombo.getSelectedItem());
        } else {
            displayUserName = getCurrentUserName();
        }
        return displayUserName;
    }

    /**
     * Returns the diagnostic status code for the selected entry, or the saved status when none is chosen.
     * @return
     */
    private String getDiagStatus() {
        String curDiagStatus = "";
        // The indexes follow the model built in initGUI: 1 is "Unverified" and gives "UV", 2 is
        // "Verified" and gives "UR". Index 0, "Please Select", falls back to the status read from
        // the server, or to "" when none was read.
        if (itsDiagStatusComboBox.getSelectedIndex()==1) {
            curDiagStatus = "UV";
        } else if (itsDiagStatusComboBox.getSelectedIndex()==2) {
            curDiagStatus = "UR";
        } else if (!StringUtils.isNullOrEmpty(itsSavedDiagnosticStatus)) {
            curDiagStatus = itsSavedDiagnosticStatus;
        }
        return curDiagStatus;
    }

    /**
     * Returns the communication status to send; an empty string means no change.
     * @return
     */
    private String getCommunicationStatus() {
        String aCommStatus = "";
        // check to see if this is a Rad Streams enabled environment
        if (itsIsRadStreamEnabled && itsCommunicationStatusCheckBox.isEnabled() && itsCommunicationStatusCheckBox.isSelected()) {
            aCommStatus = "CC";
        }
        return aCommStatus;
    }

    /**
     * Returns the connection status to send; an empty string means no change.
     * @return
     */
    private String getConnectionStatus() {
        String aConnStatus = "";
        // check to see if this is a Rad Streams enabled environment
        if (itsIsRadStreamEnabled && itsConnectionStatusCheckBox.isEnabled() && itsConnectionStatusCheckBox.isSelected()) {
            aConnStatus = "CT";
        }
        return aConnStatus;
    }

    /**
     * Return CommunicationPanel's CommentHistoryPanel
     * @return CommentHistoryPanel
     */
    public CommentHistoryPanel getCommentHistoryPanel() {
        return itsCommentHistoryPanel;
    }

    /**
     * Removes the listeners and releases member objects so that they can be garbage collected.
     */
    public void removeListenersAndDisposeObjects() {
        // dispose of objects
        itsPatientAnswers = null;
        itsCommentTextArea = null;
        itsCommentHistoryPanel = null;
       // Remove listeners
        for (ActionListener actionListener : itsCommentsSaveButton.getActionListeners()) {
            itsCommentsSaveButton.removeActionListener(actionListener);
        }
        for (ActionListener actionListener : itsCommentorCombo.getActionListeners()) {
            itsCommentorCombo.removeActionListener(actionListener);
        }
        for (ActionListener actionListener : itsCommentsClearButton.getActionListeners()) {
            itsCommentsClearButton.removeActionListener(actionListener);
        }
        if (itsButtonSuperStat != null) {
            for (ActionListener actionListener : itsButtonSuperStat.getActionListeners()) {
                itsButtonSuperStat.removeActionListener(actionListener);
            }
        }
        for (ItemListener itemListener : itsStandardCommentsCombo.getItemListeners()) {
            itsStandardCommentsCombo.removeItemListener(itemListener);
        }
        // Clear the button group selections
        if (itsRequestedAcuityGroup != null) {
            itsRequestedAcuityGroup.clearSelection();
        }
        if (itsSubjectiveAcuityGroup != null) {
            itsSubjectiveAcuityGroup.clearSelection();
        }
        if (itsPatientWaitingGroup != null) {
            itsPatientWaitingGroup.clearSelection();
        }
        if (itsPatParAnxietyGroup != null) {
            itsPatParAnxietyGroup.clearSelection();
        }
        if (itsReqMDAnxietyGroup != null) {
            itsReqMDAnxietyGroup.clearSelection();
        }
        // Removes every child component, including the comment history panel.
        removeAll();
    }
    
    /**
     * The PatientAnswers class represents set of answers associated with the patient.<br/>
     *
     * This class abstracts fetching patient answers from the server on demand. This will simply fetch server data using
     * the patient information provided in the Communication Panel to which it has reference. This class will also
     * provide convenience mechanism to fetch PatientAnswerId or AnswerId for a specified questionId.
     */
    private class PatientAnswers {

        /**
         * List of answers associated with patient.
         */
        private List<PatientAnswer> itsAnswers = null;

        /**
         * Constructor.
         */
        public PatientAnswers() {
        }

        /**
         * Marks this class for fetching data next time fresh from the server.
         */
        public void refresh() {
            // Forces the next lookup to fetch from the server.
            itsAnswers = null;
        }

        /**
         * Searches for PatientAnswer with a questionId and then returns its associated patientanswer Id.
         *
         * @param theQuestionId for method to fetch associated PatientAnswer Id
         * @return int denoting associated PatientAnswerId for provided questionId.
         */
        public int getPatientAnswerId(int theQuestionId) {
            PatientAnswer anAnswer = getAnswer(theQuestionId);
            // Returns -1 when the patient has no answer to the question.
            return anAnswer == null ? -1 : anAnswer.getId();
        }

        /**
         * Method which searches PatientAnswer Id with questionId and then returns its associated AnswerId.
         *
         * @param theQuestionId for which Answer Id is to be fetched.
         * @return int denoting associated AnswerId for provided questionId.
         */
        public int getAnswerId(int theQuestionId) {
            PatientAnswer anAnswer = getAnswer(theQuestionId);
            return anAnswer == null ? -1 : anAnswer.getAnswerId();
        }

        /**
         * Searches PatientAnswer object for a questionId and returns back the PatientAnswer itself.
         *
         * @param theQuestionId for which PatientAnswer object is expected.
         * @return PatientAnswer for a provided question Id.
         */
        private PatientAnswer getAnswer(int theQuestionId) {
            PatientAnswer anAnswer = null;
            for (PatientAnswer aPatientAnswer : getAnswers()) {
                if (aPatientAnswer.getQuestionId() == theQuestionId) {
                    anAnswer = aPatientAnswer;
                    break;
                }
            }
            return anAnswer;
        }

        /**
         * This method returns all the PatientAnswers associated to patient. If data has not already been fetched then
         * data will be fetched and stored in itsAnswers, otherwise previous fetched information is simply returned.
         *
         * @return List of PatientAnswers
         */
        private List<PatientAnswer> getAnswers() {
            // The answers are fetched at most once between refresh() calls. Callers on both the
            // event thread and worker threads can trigger the fetch.
            if (itsAnswers == null) {
                itsAnswers = WebServiceClientCache.getInstance().getQuestionnaireServiceClient(itsServerUrl)
                        .getPatientAnswers(itsPatientId, itsPtIdIssuer, itsAccessionNumber, itsStudyInstanceUid);
            }
            return itsAnswers;
        }
    }
}
