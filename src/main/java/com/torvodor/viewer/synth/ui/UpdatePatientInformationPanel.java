/*
 * Edit form for the demographics of one study's patient, seeded from the patient's consolidated
 * info, with an optional master ID that can be filled in later by a callback. The constructor
 * parses the stored name and fetches the service clients and the default issuer before initGUI
 * lays out the fields, because initGUI reads all of them. The five name-part fields are joined
 * into the disabled composite name field on each key release and each prefix change. Change
 * detection compares the fields with a snapshot, so backupPatientDetails must run after
 * construction; until it does, nothing counts as changed. Saving validates the fields, checks
 * identity changes for clashes on the server, then sends one update request;
 * populateCommentorsList fills the operator combo asynchronously.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.internationalization.patientdetaildisplay.SexName;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Of the three listener interfaces, only keyReleased and itemStateChanged do anything; both
 * rebuild the composite name.
 */
public class UpdatePatientInformationPanel extends JPanel implements KeyListener, ItemListener, FocusListener {

    private static final long serialVersionUID = 263727660938708957L;
    private JTextField itsPatientMiddleTxt;
    private JTextField itsPatientFirstTxt;
    private WideComboBox itsPatientPrefixTxt;
    private JTextField itsPatientNameTxt;
    private JTextField itsPatientSuffixTxt;
    private JTextField itsLastTxt;
    private JTextField itsReasonTxt;
    private WideComboBox itsOperatorTxt;
    private JComboBox itsPatientSexCombo;
    private JTextField itsPatientDOBTxt;
    private StudyLocator itsStudyLocator;
    private PDEServiceClient itsClient;
    private final static Logger itsLogger = Logger.getLogger(UpdatePatientInformationPanel.class);
    private PersonName itsPersonName;
    private Study itsStudy;
    private RoundedTextField itsPatientIDTxt;
    private AccessControlServiceClient itsUserClient;
    /**
     * Arrays.binarySearch in initGUI needs this array in ascending order, so any new prefix must
     * go in its sorted place.
     */
    private String[] itsPatientPrefixItems = {"MR", "MS"};
    /**
     * Set true after a successful update and read by savePatientInformation so it does not ask
     * again; setPatientDetailSaved lets the owner change it.
     */
    private boolean isPatientDetailSaved = false;
    /**
     * Null until backupPatientDetails runs; while it is null both change checks return false and
     * savePatientDetail sends nothing.
     */
    private PatientDetail itsBackupPatientDetail;
    private RoundedTextField itsPtIDIssuerTxt;
    /**
     * Both flags are static, so they are read once when the class loads and hold for every panel;
     * they decide the extra rows, the extra height and whether the master fields exist.
     */
    private static boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
    private static boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
    private RoundedTextField itsMasterPtIDIssuerTxt;
    private RoundedTextField itsMasterPatientIDTxt;
    /**
     * Shown in the read-only master fields; "..." stands until a value is returned or delivered by
     * the callback.
     */
    private String itsMasterPatientIdValue;
    private String itsMasterPtIDIssuerValue;
    private JCheckBox PatientUpdateOrderReportCheckbox;
    private ConsolidatedPatientInfo itsConsolidatedPatientInfo;
    /**
     * Written into the issuer field by isValidInformation when the user leaves it blank.
     */
    private final String itsDefaultIPID;
    private static final String itsIPIDWarningMessage = "Default value will be assigned for 'Issuer of Patient's ID' \n since no value is specified for it.";
    /**
     * Base height of 370, raised by 50 or 25 in initGUI when master rows are shown.
     */
    private int itsPreferredHeight = 370;

    /**
     * Creates a panel with patient details fields.
     */
    public UpdatePatientInformationPanel(StudyLocator theStudyLocator, Study theStudy) {

        itsStudy = theStudy;
        itsStudyLocator = theStudyLocator;
        // The consolidated info supplies every initial field value and also the original ID,
        // issuer and name that savePatientDetail sends.
        itsConsolidatedPatientInfo = theStudy.getOwner().getPatient().getConsolidatedPatientInfo();
        // Must run before initGUI, which reads itsPersonName for the prefix and all the name-part
        // fields.
        setPersonName(itsConsolidatedPatientInfo.getPatientName());
        itsUserClient = WebServiceClientCache.getInstance()
                .getAccessControlServiceClient(itsStudyLocator.getServerURL());
        itsClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsStudyLocator.getServerURL());
        itsDefaultIPID = QCRequestManager.getDefaultIPID(itsStudyLocator.getServerURL());

        if (displayMasterID) {
            itsMasterPatientIdValue = "...";
            itsMasterPtIDIssuerValue = "...";
            PatientIDPair sourcePair = new PatientIDPair(itsConsolidatedPatientInfo.getPatientID(),
                    itsConsolidatedPatientInfo.getPtidIssuer());
            // The fetch returns a pair at once and can also deliver one through the callback. The
            // callback's null checks cover a call made before initGUI has built the fields, and
            // the issuer field, which is never built when displayMasterIPID is false.
            PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair,
                    new MasterIDFetchUICallback(pair -> {
                        itsMasterPtIDIssuerValue = pair.getIpid();
                        itsMasterPatientIdValue = pair.getPid();
                        if (null != itsMasterPtIDIssuerTxt) {
                            itsMasterPtIDIssuerTxt.setText(itsMasterPtIDIssuerValue);
                        }
                        if (null != itsMasterPatientIDTxt) {
                            itsMasterPatientIDTxt.setText(itsMasterPatientIdValue);
                        }
                    }));
            // The pair returned here replaces the "..." placeholders; a pair delivered through the
            // callback after this point also updates the text fields directly.
            itsMasterPtIDIssuerValue = masterID.getIpid();
            itsMasterPatientIdValue = masterID.getPid();
        }
        // Runs last because it reads the name, the consolidated info and the master values set
        // above.
        initGUI();
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        // Any exception during layout is logged and the panel is left with whatever components
        // were added before it.
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            // The first column holds right-aligned labels; only the second column has weight, so
            // it takes the extra width. The DOB help label uses gridx 2, which GridBagLayout adds
            // as it is needed.
            thisLayout.columnWidths = new int[]{177, 7};
            thisLayout.columnWeights = new double[]{0.0, 0.1};

            // displayMasterIPID is tested first: it adds 50 pixels and two row entries whatever
            // displayMasterID is. Otherwise displayMasterID on its own adds 25 pixels and one row
            // entry.
            if (displayMasterIPID) {
                itsPreferredHeight += 50;
                thisLayout.rowHeights = new int[]{7, 7, 7, 20, 20, 20, 7, 20, 20, 20, 20, 20, 20, 35, 20};
                thisLayout.rowWeights = new double[]{0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.0, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1,
                        0.1, 0.1};
            } else if (displayMasterID) {
                itsPreferredHeight += 25;
                thisLayout.rowHeights = new int[]{7, 7, 7, 20, 20, 20, 7, 20, 20, 20, 20, 20, 35, 20};
                thisLayout.rowWeights = new double[]{0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.0, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1,
                        0.1};
            } else {
                thisLayout.rowHeights = new int[]{7, 7, 7, 20, 20, 20, 7, 20, 20, 20, 20, 35, 20};
                thisLayout.rowWeights = new double[]{0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.0, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
            }

            setPreferredSize(new Dimension(721, itsPreferredHeight));
            setLayout(thisLayout);

            // Each label is added at the current gridy and its field at gridy++, so a label and
            // its field share a row and the next pair starts one row lower.
            int gridy = 0;

            // Patient Name
            JLabel itsPatientName = new JLabel();
            add(itsPatientName,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientName.setText("<html>Patient Name:<font color=yellow>* </font></html>");

            itsPatientNameTxt = new RoundedTextField();
            add(itsPatientNameTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5,
                    0, 0), 0, 0));
            itsPatientNameTxt.setPreferredSize(new Dimension(250, 21));
            // Disabled because its text is only built from the part fields by
            // updatePatientNameTxt; the user cannot type into it.
            itsPatientNameTxt.setEnabled(false);
            itsPatientNameTxt.setBackground(new Color(183, 183, 183));
            itsPatientNameTxt.setForeground(Color.black);

            // Patient Name Prefix
            JLabel itsPatientPrefixName = new JLabel();
            add(itsPatientPrefixName,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientPrefixName.setText("Prefix:  ");

            ComboBoxModel itsPatientPrefixComboModel = new DefaultComboBoxModel<String>(itsPatientPrefixItems);

            itsPatientPrefixTxt = new WideComboBox();
            itsPatientPrefixTxt.setModel(itsPatientPrefixComboModel);
            add(itsPatientPrefixTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(5, 5,
                    5, 0), 0, 0));
            itsPatientPrefixTxt.setPreferredSize(new Dimension(55, 21));

            String aPatientNamePrefix = itsPersonName.getNamePrefix();
            // A stored prefix that is not MR or MS is added as an extra item so that it can be
            // selected. A null prefix clears the selection, which updatePatientNameTxt and the
            // change checks read as "".
            if ((aPatientNamePrefix != null) && (Arrays.binarySearch(itsPatientPrefixItems, aPatientNamePrefix) < 0)) {
                itsPatientPrefixTxt.addItem(aPatientNamePrefix);
            }
            itsPatientPrefixTxt.setSelectedItem(aPatientNamePrefix);
            // The listeners are attached only after the initial selection. An item event fired
            // earlier would call updatePatientNameTxt while the first, middle, last and suffix
            // fields are still null.
            itsPatientPrefixTxt.addItemListener(this);
            itsPatientPrefixTxt.setEditable(true);
            itsPatientPrefixTxt.addKeyListener(this);
            itsPatientPrefixTxt.setBackground(new Color(183, 183, 183));
            itsPatientPrefixTxt.setForeground(Color.black);
            itsPatientPrefixTxt.setOpaque(false);

            // Patient First Name
            JLabel itsPatientFirstName = new JLabel();
            add(itsPatientFirstName,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientFirstName.setText("First:  ");

            itsPatientFirstTxt = new RoundedTextField();
            add(itsPatientFirstTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5,
                    5, 0), 0, 0));
            itsPatientFirstTxt.setPreferredSize(new Dimension(250, 21));
            itsPatientFirstTxt.setText(itsPersonName.getGivenName());
            itsPatientFirstTxt.addKeyListener(this);
            itsPatientFirstTxt.setBackground(new Color(183, 183, 183));
            itsPatientFirstTxt.setForeground(Color.black);

            // Patient Middle Name
            JLabel itsPatientMiddle = new JLabel();
            add(itsPatientMiddle, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0),
                    0, 0));
            itsPatientMiddle.setText("Middle:  ");

            itsPatientMiddleTxt = new RoundedTextField();
            add(itsPatientMiddleTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5,
                    5, 0), 0, 0));
            itsPatientMiddleTxt.setPreferredSize(new Dimension(250, 21));
            itsPatientMiddleTxt.setText(itsPersonName.getMiddleName());
            itsPatientMiddleTxt.addKeyListener(this);
            itsPatientMiddleTxt.setBackground(new Color(183, 183, 183));
            itsPatientMiddleTxt.setForeground(Color.black);

            // Patient Last Name
            JLabel itsPatientLast = new JLabel();
            add(itsPatientLast,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientLast.setText("Last:  ");

            itsLastTxt = new RoundedTextField();
            add(itsLastTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
            itsLastTxt.setPreferredSize(new Dimension(250, 21));
            itsLastTxt.setText(itsPersonName.getFamilyName());
            itsLastTxt.addKeyListener(this);
            itsLastTxt.setBackground(new Color(183, 183, 183));
            itsLastTxt.setForeground(Color.black);

            // Patient Name Suffix
            JLabel itsSuffix = new JLabel();
            add(itsSuffix,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0,
                                           new Insets(0, 0, 10, 0), 0, 0));
            itsSuffix.setText("Suffix:  ");

            itsPatientSuffixTxt = new RoundedTextField();
            add(itsPatientSuffixTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 10, 0),
                                                            0, 0));
            itsPatientSuffixTxt.setPreferredSize(new Dimension(250, 21));
            itsPatientSuffixTxt.addKeyListener(this);
            itsPatientSuffixTxt.setText(itsPersonName.getNameSuffix());
            itsPatientSuffixTxt.setBackground(new Color(183, 183, 183));
            itsPatientSuffixTxt.setForeground(Color.black);
            // Builds the first composite name once all five part fields hold their stored values.
            updatePatientNameTxt();

            // Issuer of Patient's ID
            JLabel itsPtIDIssuer = new JLabel();
            add(itsPtIDIssuer, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 5), 0, 0));
            itsPtIDIssuer.setText("IPID:");
            itsPtIDIssuerTxt = new RoundedTextField();
            add(itsPtIDIssuerTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 4, 0), 0,
                    0));
            itsPtIDIssuerTxt.setPreferredSize(new Dimension(250, 21));
            itsPtIDIssuerTxt.setText(itsConsolidatedPatientInfo.getPtidIssuer());
            itsPtIDIssuerTxt.setBackground(new Color(183, 183, 183));
            itsPtIDIssuerTxt.setForeground(Color.black);

            // Patient ID
            JLabel itsPatientId = new JLabel();
            add(itsPatientId,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientId.setText("<html>Patient ID:<font color=yellow>* </font></html>");

            itsPatientIDTxt = new RoundedTextField();
            add(itsPatientIDTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0), 0,
                    0));
            itsPatientIDTxt.setPreferredSize(new Dimension(250, 21));
            itsPatientIDTxt.setText(itsConsolidatedPatientInfo.getPatientID());
            itsPatientIDTxt.setBackground(new Color(183, 183, 183));
            itsPatientIDTxt.setForeground(Color.black);

            if (displayMasterIPID) {
                JLabel itsMasterPtIDIssuer = new JLabel();
                add(itsMasterPtIDIssuer,
                        new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 5), 0, 0));
                itsMasterPtIDIssuer.setText("Master IPID: ");
                itsMasterPtIDIssuerTxt = new RoundedTextField();
                add(itsMasterPtIDIssuerTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, 
                        new Insets(0, 5, 4, 0), 0, 0));
                itsMasterPtIDIssuerTxt.setPreferredSize(new Dimension(250, 21));
                itsMasterPtIDIssuerTxt.setText(itsMasterPtIDIssuerValue);
                itsMasterPtIDIssuerTxt.setBackground(new Color(183, 183, 183));
                itsMasterPtIDIssuerTxt.setForeground(Color.black);
                // Read-only, like the master ID field below: both show values from the master
                // lookup and are never sent on save.
                itsMasterPtIDIssuerTxt.setEditable(false);
            }

            if (displayMasterID) {
                JLabel itsMasterPatientId = new JLabel();
                add(itsMasterPatientId,
                        new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0),
                                0, 0));
                itsMasterPatientId.setText(ClientDisplayUtils.getLabel("Patient.MasterID") + ":");
                itsMasterPatientIDTxt = new RoundedTextField();
                add(itsMasterPatientIDTxt,
                        new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0),
                                0, 0));
                itsMasterPatientIDTxt.setPreferredSize(new Dimension(250, 21));
                itsMasterPatientIDTxt.setText(itsMasterPatientIdValue);
                itsMasterPatientIDTxt.setBackground(new Color(183, 183, 183));
                itsMasterPatientIDTxt.setForeground(Color.black);
                itsMasterPatientIDTxt.setEditable(false);
            }

            // Patient DOB
            JLabel itsPatientDOB = new JLabel();
            add(itsPatientDOB,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientDOB.setText("Patient DOB:  ");

            itsPatientDOBTxt = new RoundedTextField();
            // The field uses gridy without incrementing because the help label sits in column 2 of
            // the same row; the help label then advances the row.
            add(itsPatientDOBTxt, new GridBagConstraints(1, gridy, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0), 0,
                    0));
            itsPatientDOBTxt.setPreferredSize(new Dimension(250, 21));
            // Displayed in UIUtilities.DATE_FORMAT; validation and save parse the text back using
            // the same default format.
            itsPatientDOBTxt.setText(UIUtilities.formatDate(itsConsolidatedPatientInfo.getDateOfBirth()));
            itsPatientDOBTxt.setBackground(new Color(183, 183, 183));
            itsPatientDOBTxt.setForeground(Color.black);

            JLabel itsPatientDOBHelpText = new JLabel();
            add(itsPatientDOBHelpText,
                    new GridBagConstraints(2, gridy++, 1, 1, 10.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientDOBHelpText.setText("<html><font size=2> &nbsp;Format: (" + UIUtilities.DATE_FORMAT
                    + ")</font></html>");

            // Patient Sex
            JLabel itsPatientSex = new JLabel();
            add(itsPatientSex,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsPatientSex.setText("Patient " + ClientDisplayUtils.getLabel("Management.Patient.Sex") + ":  ");

            ComboBoxModel itsPatientSexComboModel = null;

            // With the UK UI the entries are full sex descriptions, otherwise single letters. On
            // save and in the change checks, getSexAbbreviationFromFormattedSex converts the
            // selected entry back to an abbreviation.
            if (ClientDisplayUtils.isUkUiEnabled()) {
                String[] comboBoxValues = new String[]{SexName.M.getSexDescription(),
                        SexName.F.getSexDescription(), SexName.O.getSexDescription(),
                        SexName.NK.getSexDescription()};
                itsPatientSexComboModel = new DefaultComboBoxModel<String>(comboBoxValues);
            } else {
                itsPatientSexComboModel = new DefaultComboBoxModel<String>(new String[]{"M", "F", "O"});
            }

            itsPatientSexCombo = new JComboBox<>();
            add(itsPatientSexCombo,
                    new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0), 0, 0));
            itsPatientSexCombo.setModel(itsPatientSexComboModel);
            // For a non-editable JComboBox, a value that is not in the model is not selected, so
            // the first entry stays selected.
            itsPatientSexCombo.setSelectedItem(ClientDisplayUtils.getFormattedSex(itsConsolidatedPatientInfo.getSex()));
            itsPatientSexCombo.setPreferredSize(new Dimension(150, 21));
            itsPatientSexCombo.setBackground(new Color(183, 183, 183));
            itsPatientSexCombo.setForeground(Color.black);
            itsPatientSexCombo.setOpaque(false);

            JLabel itsOperation = new JLabel();
            add(itsOperation, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsOperation.setText("Operator:  ");
            List<String> userLoginNameList = new ArrayList<String>();
            itsOperatorTxt = new WideComboBox();
            try {
                // Returns at once; the combo stays empty until the worker's done step sets its
                // model on the event thread. The flags ask for all users rather than the same
                // group, for the current user selected by default, and for duplicate display names
                // marked with the login.
                populateCommentorsList(itsStudyLocator.getUsername(), itsStudyLocator.getServerURL(), true, false,
                        true, itsOperatorTxt, userLoginNameList);

            } catch (Exception theException) {

                itsLogger.error(theException.getMessage(), theException);
            }
            add(itsOperatorTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 5, 0), 0,
                    0));
            itsOperatorTxt.setPreferredSize(new Dimension(250, 21));
            // Editable, so an operator not in the list can be typed; validation only requires a
            // non-blank value.
            itsOperatorTxt.setEditable(true);
            itsOperatorTxt.setBackground(new Color(183, 183, 183));
            itsOperatorTxt.setForeground(Color.black);
            itsOperatorTxt.setOpaque(false);

            // Reason For Change
            JLabel itsReason = new JLabel();
            add(itsReason, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
            itsReason.setText("<html>Reason:<font color=yellow>* </font></html>");

            itsReasonTxt = new RoundedTextField();
            add(itsReasonTxt, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 5, 0, 0), 0, 0));
            itsReasonTxt.setPreferredSize(new Dimension(250, 21));
            itsReasonTxt.setBackground(new Color(183, 183, 183));
            itsReasonTxt.setForeground(Color.black);

            // Patient Update Order And Report Check Box
            PatientUpdateOrderReportCheckbox = new JCheckBox();
            add(PatientUpdateOrderReportCheckbox,
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, 13, 0, new Insets(0, 0, 0, 10), 0, 0));
            // Starts from the "updateOrderReport" preference, defaulting to false;
            // savePatientDetail stores the checkbox state back after a successful update.
            Boolean updatePatientOrderReport = PreferenceManager.getInstance().getPreferenceAsBoolean("updateOrderReport", false);
            PatientUpdateOrderReportCheckbox.setSelected(updatePatientOrderReport);
            JLabel patientUpdateOrderReportCheckboxlabel = new JLabel("Keep links to orders");

            add(patientUpdateOrderReportCheckboxlabel,
                    new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

            JSeparator aSeparator = new JSeparator();

            // Spans four columns with anchor 10 (CENTER) and fill 1 (BOTH) to draw a full-width
            // line under the form.
            add(aSeparator, new GridBagConstraints(0, gridy++, 4, 1, 0.0, 0.0, 10, 1, new Insets(10, 10, 10, 10), 0,
                    0));

        } catch (Exception theException) {
            itsLogger.error(theException.getMessage(), theException);
        }
    }

    /**
     * False for empty or all-whitespace text. Every caller passes non-null text, and the operator
     * case checks for null first.
     */
    private boolean validateNotEmpty(String aValue) {
        boolean aResult = true;
        if (aValue.trim().isEmpty()) {
            aResult = false;
        }
        return aResult;
    }

    /**
     * Return false if the name contains "^", "\", or "="
     */

    private boolean isValidName(String theValue) {
        int aNameCount = theValue.length();
        for (int aIndex = 0; aIndex < aNameCount; aIndex++) {
            Character aChar = theValue.charAt(aIndex);
            if (aChar.equals('^') || aChar.equals('\\') || aChar.equals('=')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts delimiters in the composite name and adds one, e.g. "DOE^JOHN^A" gives 3; the result
     * is used only in the error message.
     */
    private int getPatientNameComponentCount() {
        String aName = itsPatientNameTxt.getText();
        int aNameCount = aName.length();
        // Set the component count to start at 1 as there will always
        // be 1 component. Add one for every delimiter
        int aComponentCount = 1;
        for (int aIndex = 0; aIndex < aNameCount; aIndex++) {
            Character aChar = aName.charAt(aIndex);
            if (aChar.equals('^') || aChar.equals('\\') || aChar.equals('=')) {
                aComponentCount++;
            }
        }
        return aComponentCount;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a dialog and returns
     * false: name length, forbidden characters, issuer, patient ID, DOB format, operator, then
     * reason.
     */
    private boolean isValidInformation() {
        String aFirstName = itsPatientFirstTxt.getText().trim();
        String aLastName = itsLastTxt.getText().trim();
        String aMiddleName = itsPatientMiddleTxt.getText().trim();
        String aPatientId = itsPatientIDTxt.getText().trim();
        String aPatientDOB = itsPatientDOBTxt.getText().trim();
        String aSuffix = itsPatientSuffixTxt.getText().trim();
        String aPtIssuer = itsPtIDIssuerTxt.getText().trim();
        String aWarningMessageTitle = "Patient Demographics - Edit Mode";

        // The 64-character limit covers the whole composite including separators, e.g. "DOE^JOHN"
        // counts as 8.
        if (itsPatientNameTxt.getText().trim().length() > 64) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this,
                    "The Patient Name you have entered contains " + itsPatientNameTxt.getText().trim().length()
                            + " characters.\nPatient Name cannot be longer than 64 characters.",
                    aWarningMessageTitle, JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (!(isValidName(aFirstName) && isValidName(aMiddleName) && isValidName(aLastName)
                && isValidName(aSuffix))) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this,
                    "The Patient Name you have entered contains " + getPatientNameComponentCount()
                            + " components.\n" + "Patient Name cannot contain more than 5"
                            + " components and cannot contain = or \\.", aWarningMessageTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // A blank issuer is replaced by the default and validation still fails, so the user sees
        // the filled-in value and must save again to accept it.
        if (!validateNotEmpty(aPtIssuer)) {
            SynthDialog.showMessageDialogInEventThread(this, itsIPIDWarningMessage, aWarningMessageTitle,
                    JOptionPane.INFORMATION_MESSAGE, false);
            itsPtIDIssuerTxt.setText(itsDefaultIPID);
            itsPtIDIssuerTxt.requestFocus();
            return false;
        }

        if (!validateNotEmpty(aPatientId)) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Patient ID must be filled in.", aWarningMessageTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            itsPatientIDTxt.requestFocus();
            return false;
        }

        // The DOB is optional; an empty field skips all date checks.
        if (aPatientDOB.length() != 0) {
            // Text shorter than the pattern string itself is rejected before parsing is tried.
            if (aPatientDOB.length() < UIUtilities.DATE_FORMAT.length()) {
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid date in the Patient DOB field (format: " + UIUtilities.DATE_FORMAT + ")",
                        "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            SimpleDateFormat sdf = UIUtilities.getDefaultDateFormat();
            Date testDate;
            try {
                testDate = sdf.parse(aPatientDOB);
            } catch (ParseException e) {
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(
                        this,
                        "Please enter a valid date in the Patient DOB field (format: " + UIUtilities.DATE_FORMAT
                                + ").", "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            // SimpleDateFormat.parse ignores trailing characters and, when lenient, rolls
            // out-of-range fields over into valid dates. Requiring the re-formatted date to equal
            // the input rejects both cases.
            if (!sdf.format(testDate).equals(aPatientDOB)) {
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(this,
                        "Please enter a valid date in the Patient DOB field(format: " + UIUtilities.DATE_FORMAT
                                + ").", "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }

        // The null check must come first, because an editable combo with no selection returns null
        // and validateNotEmpty would then fail on trim.
        if (itsOperatorTxt.getSelectedItem() == null || !validateNotEmpty((String) itsOperatorTxt.getSelectedItem())) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Operator Name must be filled in.", aWarningMessageTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        if (!validateNotEmpty(itsReasonTxt.getText().trim())) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Reason for Change must be filled in.", aWarningMessageTitle,
                    JOptionPane.INFORMATION_MESSAGE);
            itsReasonTxt.requestFocus();
            return false;
        }

        else {
            return true;
        }
    }

    /**
     * Updates the given patient details.
     * @return true if the patient details is successfully saved.
     * @throws Exception
     */
    public boolean savePatientDetail() throws Exception {

        // Validation runs first and may show dialogs or fill in the default issuer. When the
        // fields are valid but unchanged, nothing is sent and the method still returns true.
        boolean isValid = isValidInformation();
        boolean isIdentityModified = isPatientIdentityInformationUpdated();
        boolean isOtherModified = isPatientOtherInformationUpdated();
        String aDestinationStudyInstanceUID = null;
        // With no snapshot both change flags are false, so a panel without backupPatientDetails
        // never sends an update.
        if ((isValid) && (isIdentityModified || isOtherModified)) {
            PatientInfo patientInfo = new PatientInfo();
            String aPatientSex = ClientDisplayUtils
                    .getSexAbbreviationFromFormattedSex((String) itsPatientSexCombo.getSelectedItem());
            String aOperator = (String) itsOperatorTxt.getSelectedItem();
            patientInfo.setId(itsConsolidatedPatientInfo.getID());
            patientInfo.setPatientName(itsPatientNameTxt.getText());
            // As the date of birth has format to validate it is not required handle parsing exception
            if (!StringUtils.isNullOrEmpty(itsPatientDOBTxt.getText())) {
                SimpleDateFormat dateFormat = UIUtilities.getDefaultDateFormat();
                Date patientDOBDate = dateFormat.parse(itsPatientDOBTxt.getText());
                patientInfo.setPatientDob(DICOMDateFormat.format(patientDOBDate));
            }
            patientInfo.setPatientSex(aPatientSex);
            patientInfo.setPatientId(itsPatientIDTxt.getText());
            patientInfo.setPtIdIssuer(itsPtIDIssuerTxt.getText());
            // The original ID, issuer and name go with the new values so the server can find the
            // record being changed.
            patientInfo.setOrigPatientId(itsConsolidatedPatientInfo.getPatientID());
            patientInfo.setOrigPtIdIssuer(itsConsolidatedPatientInfo.getPtidIssuer());
            patientInfo.setOrigPatientName(itsConsolidatedPatientInfo.getPatientName());
            // Only identity changes (name parts, prefix, ID, issuer) are checked for clashes; a
            // change to sex or DOB alone skips the check.
            if (isIdentityModified) {
                String newPatientName = itsPatientNameTxt.getText();
                // If the stored name was null and the new composite holds nothing but separators,
                // null is sent rather than an empty string, so an absent name stays absent.
                if (itsConsolidatedPatientInfo.getPatientName() == null
                        && newPatientName.replaceAll("\\^", "").isEmpty()) {
                    newPatientName = null;
                    patientInfo.setPatientName(newPatientName);
                }
                // A non-empty returned study instance UID means the new name, ID and issuer match
                // a patient already on the server; the current study's UID is passed alongside.
                aDestinationStudyInstanceUID = itsClient.isPatientExist(newPatientName, patientInfo.getPatientId(),
                        patientInfo.getPtIdIssuer(), itsStudy.getStudyInstanceUID());
                // On a clash the user is warned and false is returned before anything is sent or
                // stored.
                if (!StringUtils.isNullOrEmpty(aDestinationStudyInstanceUID)) {
                    SynthDialog.showMessageDialogInEventThread(this,
                            "The Patient information cannot be changed as it "
                                    + "matches an existing patient or is creating a duplicate patient. \n"
                                    + "Please use QC Editor to make changes.", "Merge PACS Workstation",
                            JOptionPane.WARNING_MESSAGE, false);
                    isPatientDetailSaved = false;
                    return isPatientDetailSaved;
                }
            }
            // Reached only when no clashing study was found, whether or not the identity check
            // ran.
            if (StringUtils.isNullOrEmpty(aDestinationStudyInstanceUID)) {
                itsClient.patientUpdateRequestForOrderAndReport(patientInfo, itsReasonTxt.getText(), aOperator,
                        PatientUpdateOrderReportCheckbox.isSelected());
                PreferenceManager.getInstance().setPreference("updateOrderReport",
                        PatientUpdateOrderReportCheckbox.isSelected());
                // Copies the new ID and issuer onto the in-memory Study after the request has been
                // sent.
                itsStudy.setPatientID(itsPatientIDTxt.getText());
                itsStudy.setPtIDIssuer(itsPtIDIssuerTxt.getText());
                isPatientDetailSaved = true;
            }
        }
        return isValid && StringUtils.isNullOrEmpty(aDestinationStudyInstanceUID);
    }

    protected boolean isPatientDetailSaved() {
        return isPatientDetailSaved;
    }

    private void setPersonName(String theString) {
        // The parse returns a list; the null case falls back to an empty name with ^ as separator.
        List<DICOMPersonName> aNameList = DICOMPersonNameFormat.getInstance().parseObject(theString, null, false);
        if (aNameList == null) {
            itsPersonName = new PersonName();
            // international default component separator for names is ^
            itsPersonName.setComponentSeparator("^");
            return;
        }
        // Each pass overwrites itsPersonName, so with several parsed entries the single-byte form
        // of the last one is kept.
        for (Iterator<DICOMPersonName> anIterator = aNameList.iterator(); anIterator.hasNext();) {
            DICOMPersonName aDICOMPersonName = anIterator.next();
            itsPersonName = aDICOMPersonName.getSingleByte();
        }
    }

    @Override
    public void keyPressed(KeyEvent theEvent) {

    }

    @Override
    public void keyReleased(KeyEvent theEvent) {
        // Fires for every name-part field and the prefix combo, so the composite follows each
        // keystroke.
        updatePatientNameTxt();
    }

    @Override
    public void keyTyped(KeyEvent theEvent) {

    }

    @Override
    public void itemStateChanged(ItemEvent theEvent) {
        // A selection change fires a deselect and then a select event, so this runs twice; the
        // second run sees the final selection.
        updatePatientNameTxt();
    }

    /**
     * Parts follow DICOM order: family, given, middle, prefix, suffix. Every part except the
     * prefix is trimmed, and empty inner parts keep their separators. E.g. last "DOE" with middle
     * "A" gives "DOE^^A^^" and then "DOE^^A".
     */
    private void updatePatientNameTxt() {
        String name = itsLastTxt.getText().trim() + "^" + itsPatientFirstTxt.getText().trim()
                + "^" + itsPatientMiddleTxt.getText().trim() + "^" +
                ((itsPatientPrefixTxt.getSelectedItem() != null) ? ((String) itsPatientPrefixTxt.getSelectedItem()) : "")
                + "^" + itsPatientSuffixTxt.getText().trim();
        // The regex removes only trailing separators, e.g. "DOE^JOHN^^^" becomes "DOE^JOHN"; when
        // all parts are empty the result is "".
        itsPatientNameTxt.setText(name.replaceAll("\\^*$", ""));
    }

    @Override
    public void focusGained(FocusEvent theEvent) {
    }

    @Override
    public void focusLost(FocusEvent theEvent) {
    }

    /**
     * Asks to save the patient information if it has changed and saves it when confirmed.
     * 
     * @return false if the patient information could not be saved, true otherwise.
     */
    public boolean savePatientInformation() {
        // Asks only when something changed since the snapshot and no save has happened yet. Only
        // YES (0) saves; choosing No or closing the dialog returns true without saving.
        if ((isPatientIdentityInformationUpdated() || isPatientOtherInformationUpdated()) && (!isPatientDetailSaved)
                && (JOptionPane.showConfirmDialog(this, "The Patient information has changed.\nDo you want to Save changes?",
                        "Update Patient information", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == 0)) {
            try {
                // Returns savePatientDetail's result, so a failed validation or a clash also makes
                // this false.
                return savePatientDetail();
            } catch (Exception anException) {
                itsLogger.error("Exception caught while saving patient details.", anException);
                // An exception is logged and the method returns false.
                return false;
            }
        }
        return true;
    }

    protected void setPatientDetailSaved(boolean isPatientDetailsaved) {
        isPatientDetailSaved = isPatientDetailsaved;
    }

    /**
     * Compares trimmed field text with the snapshot, so whitespace-only edits such as "DOE "
     * against "DOE" are not changes. A null prefix is mapped to "" here as it is in the backup, so
     * an empty selection matches.
     */
    private boolean isPatientIdentityInformationUpdated() {
        if (itsBackupPatientDetail != null) {
            String aModifiedPrefix = (String) itsPatientPrefixTxt.getSelectedItem();
            aModifiedPrefix = (aModifiedPrefix == null) ? "" : aModifiedPrefix;
            String aModifiedFirstName = itsPatientFirstTxt.getText().trim();
            String aModifiedLastName = itsLastTxt.getText().trim();
            String aModifiedMiddleName = itsPatientMiddleTxt.getText().trim();
            String aModifiedPatientId = itsPatientIDTxt.getText().trim();
            String aModifiedSuffix = itsPatientSuffixTxt.getText().trim();
            String aModifiedIPID = itsPtIDIssuerTxt.getText().trim();

            String aFirstName = itsBackupPatientDetail.getModifiedFirstName();
            String aLastName = itsBackupPatientDetail.getModifiedLastName();
            String aMiddleName = itsBackupPatientDetail.getModifiedMiddleName();
            String aPatientId = itsBackupPatientDetail.getModifiedPatientId();
            String aSuffix = itsBackupPatientDetail.getModifiedSuffix();
            String aPrefix = itsBackupPatientDetail.getModifiedPrefix();
            String anIPID = itsBackupPatientDetail.getModifiedIPID();

            return (!aModifiedFirstName.equals(aFirstName) || !aModifiedLastName.equals(aLastName)
                    || !aModifiedMiddleName.equals(aMiddleName) || !aModifiedPatientId.equals(aPatientId)
                    || !aModifiedSuffix.equals(aSuffix) || !aModifiedPrefix.equals(aPrefix)
                    || !aModifiedIPID.equals(anIPID));
        }
        return false;
    }

    /**
     * Sex is compared by abbreviation, with null mapped to "" as in the backup; the DOB is
     * compared as trimmed text in display format.
     */
    private boolean isPatientOtherInformationUpdated() {
        if (itsBackupPatientDetail != null) {
            String aModifiedPatientSex = ClientDisplayUtils
                    .getSexAbbreviationFromFormattedSex((String) itsPatientSexCombo.getSelectedItem());
            aModifiedPatientSex = (aModifiedPatientSex == null) ? "" : aModifiedPatientSex;
            String aModifiedPatientDOB = itsPatientDOBTxt.getText().trim();

            String aPatientSex = itsBackupPatientDetail.getModifiedPatientSex();
            String aPatientDOB = itsBackupPatientDetail.getModifiedPatientDOB();

            return (!aModifiedPatientSex.equals(aPatientSex) || !aModifiedPatientDOB.equals(aPatientDOB));
        }
        return false;
    }

    /**
     * Must run after initGUI, because it reads the fields. Operator and reason are not compared by
     * either change check, so editing only those never counts as a change.
     */
    protected void backupPatientDetails() {
        String aModifiedPatientSex = ClientDisplayUtils
                .getSexAbbreviationFromFormattedSex((String) itsPatientSexCombo.getSelectedItem());
        aModifiedPatientSex = (aModifiedPatientSex == null) ? "" : aModifiedPatientSex;
        String aModifiedPrefix = (String) itsPatientPrefixTxt.getSelectedItem();
        aModifiedPrefix = (aModifiedPrefix == null) ? "" : aModifiedPrefix;
        String aModifiedOperator = (String) itsOperatorTxt.getSelectedItem();
        aModifiedOperator = (aModifiedOperator == null) ? "" : aModifiedOperator;
        String aModifiedFirstName = itsPatientFirstTxt.getText().trim();
        String aModifiedLastName = itsLastTxt.getText().trim();

        String aModifiedMiddleName = itsPatientMiddleTxt.getText().trim();
        String aModifiedPatientId = itsPatientIDTxt.getText().trim();
        String aModifiedPatientDOB = itsPatientDOBTxt.getText().trim();

        String aModifiedSuffix = itsPatientSuffixTxt.getText().trim();
        String aModifiedIPID = itsPtIDIssuerTxt.getText().trim();

        itsBackupPatientDetail = new PatientDetail(aModifiedFirstName, aModifiedLastName, aModifiedMiddleName,
                aModifiedPatientId, aModifiedPatientDOB, aModifiedPatientSex, aModifiedPrefix, aModifiedSuffix,
                aModifiedOperator, aModifiedIPID, String.valueOf(itsStudy.getID()));
    }

    /**
     * Holds trimmed field values as they were when backupPatientDetails ran; it has no setters, so
     * a new snapshot means a new instance.
     */
    private static class PatientDetail {
        private String itsModifiedFirstName;
        private String itsModifiedLastName;
        private String itsModifiedMiddleName;
        private String itsModifiedPatientId;
        private String itsModifiedPatientDOB;
        private String itsModifiedPatientSex;
        private String itsModifiedPrefix;
        private String itsModifiedSuffix;
        private String itsModifiedIPID;

        public PatientDetail(String theModifiedFirstName, String theModifiedLastName, String theModifiedMiddleName,
                String theModifiedPatientId, String theModifiedPatientDOB, String theModifiedPatientSex,
                String theModifiedPrefix, String theModifiedSuffix, String theModifiedOperator, String theModifiedIPID,
                String theModifiedInternalID) {
            itsModifiedFirstName = theModifiedFirstName;
            itsModifiedLastName = theModifiedLastName;
            itsModifiedMiddleName = theModifiedMiddleName;
            itsModifiedPatientId = theModifiedPatientId;
            itsModifiedPatientDOB = theModifiedPatientDOB;
            itsModifiedPatientSex = theModifiedPatientSex;
            itsModifiedPrefix = theModifiedPrefix;
            itsModifiedSuffix = theModifiedSuffix;
            itsModifiedIPID = theModifiedIPID;
        }

        protected String getModifiedFirstName() {
            return itsModifiedFirstName;
        }

        protected String getModifiedLastName() {
            return itsModifiedLastName;
        }

        protected String getModifiedMiddleName() {
            return itsModifiedMiddleName;
        }

        protected String getModifiedPatientId() {
            return itsModifiedPatientId;
        }

        protected String getModifiedPatientDOB() {
            return itsModifiedPatientDOB;
        }

        protected String getModifiedPatientSex() {
            return itsModifiedPatientSex;
        }

        protected String getModifiedPrefix() {
            return itsModifiedPrefix;
        }

        protected String getModifiedSuffix() {
            return itsModifiedSuffix;
        }

        protected String getModifiedIPID() {
            return itsModifiedIPID;
        }
    }

    /**
     * Static and asynchronous: the background step builds parallel lists of display names and
     * login names, and done sets the combo's model on the event thread. userLoginNames must be
     * empty on entry, because duplicate marking reads it by the position of each entry in the
     * display list.
     */
    public static void populateCommentorsList(String currentUser, String serverUrl, boolean commenterSelectedByDefault,
            boolean sameGroupUser, boolean markDuplicateUser, WideComboBox wideComboBox, List<String> userLoginNames) {
        // The commentor data is retrieved from server and stored in the list
        // - making this asynchronous.
        SwingWorker<CommentorListResult, Void> aCommentorWorker = new SwingWorker<CommentorListResult,Void>() {
            @Override
            public CommentorListResult doInBackground() {

                List<String> aCommentors = new ArrayList<>();
                String currentLoginUser = currentUser;
                String anAuthenticatedUserName = "";

                try {
                    // With no user given, both names come from the server; otherwise the given
                    // user is kept and only the authenticated name is fetched.
                    if (currentUser == null) {
                        currentLoginUser = ClientDisplayUtils.getCurrentUserNameFromServer(serverUrl);
                        anAuthenticatedUserName = currentLoginUser;
                    } else {
                        anAuthenticatedUserName = ClientDisplayUtils.getCurrentUserNameFromServer(serverUrl);
                    }
                    AccessControlServiceClient aService = WebServiceClientCache.getInstance()
                            .getAccessControlServiceClient(serverUrl);
                    // Keyed by login, so a login listed twice yields a single entry.
                    Map<String, String> userMap = new HashMap<>();
                    List<String> aUsersInGroup = null;
                    if (sameGroupUser) {
                        aUsersInGroup = aService.getAllUserLoginsFromSameGroup();
                    } else {
                        aUsersInGroup = aService.getAllUserLoginNamess();
                    }
                    if (aUsersInGroup != null) {
                        if (!aUsersInGroup.isEmpty()) {
                            for (String aUser : aUsersInGroup) {
                                userMap.put(aUser, UserDetailsManager.getInstance().getFormattedDisplayName(aUser));
                            }
                            // The comparator orders by display name descending, ignoring case, and
                            // reverseOrder flips it to ascending, e.g. "bob", "Alice" becomes
                            // "Alice", "bob". The LinkedHashMap keeps that order; the merge
                            // function never runs because the keys are already unique.
                            Map<String, String> sorted = userMap.entrySet().stream()
                                    .sorted(Collections
                                            .reverseOrder((Map.Entry<String, String> e1,
                                                    Map.Entry<String, String> e2) -> e2.getValue()
                                                            .compareToIgnoreCase(e1.getValue())))
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1,
                                            LinkedHashMap::new));
                            // pKey only marks that a previous entry exists; i is the index of the
                            // current entry in both lists.
                            String pKey = null, pValue = null;
                            int i = 0;
                            for (Map.Entry<String, String> pair : sorted.entrySet()) {
                                if (pKey != null && markDuplicateUser) {
                                    // Sorting places equal display names next to each other. When
                                    // one repeats, the previous entry is rewritten with its login
                                    // and the current one is added with its own, e.g. "Doe, John
                                    // (jdoe)" and "Doe, John (jdoe2)". The comparison is
                                    // case-sensitive, so names differing only in case stay
                                    // unmarked.
                                    if (pValue.equals(pair.getValue())) {
                                        aCommentors.set(i - 1,
                                                pair.getValue() + " (" + userLoginNames.get(i - 1) + ")");
                                        userLoginNames.add(pair.getKey());
                                        aCommentors.add(pair.getValue() + " (" + pair.getKey() + ")");
                                    } else {
                                        userLoginNames.add(pair.getKey());
                                        aCommentors.add(pair.getValue());
                                    }
                                } else {
                                    userLoginNames.add(pair.getKey());
                                    aCommentors.add(pair.getValue());
                                }
                                pKey = pair.getKey();
                                pValue = pair.getValue();
                                i++;
                            }
                        } else {
                            // An empty user list falls back to the given user, which may be null;
                            // a null list leaves aCommentors empty.
                            aCommentors.add(currentUser);
                        }
                    }
                } catch (Exception aException) {
                    // Any failure is logged, and whatever the lists held by then is still
                    // returned.
                    itsLogger.warn("Could not retrieve commentors list.", aException);
                }
                CommentorListResult commentorResult = new CommentorListResult(aCommentors, anAuthenticatedUserName,
                        currentLoginUser);
                return commentorResult;
            }

            @Override
            public void done() {
                List<String> commentorList;
                String currentLoginUser = null;
                String anAuthenticatedUserName = null;
                try {
                    // get() rethrows a background failure or an interruption; then the list is
                    // empty and both names stay null.
                    CommentorListResult commentorResult = get();
                    commentorList = commentorResult.getaCommentors();
                    currentLoginUser = commentorResult.getCurrentLoginUser();
                    anAuthenticatedUserName = commentorResult.getAnAuthenticatedUserName();
                }
                catch (Exception aException) {
                    itsLogger.warn("Could not obtain commentors from background thread.", aException);
                    commentorList = new ArrayList<>();
                }

                // The "Please Select" entry goes at the end of both lists, keeping them aligned.
                if (!commenterSelectedByDefault) {
                    commentorList.add("Please Select");
                    userLoginNames.add("Please Select");
                }

                ComboBoxModel itsCommentorComboModel = new DefaultComboBoxModel<>(new Vector<String>(commentorList));
                wideComboBox.setModel(itsCommentorComboModel);
                // Both names are formatted the same way as the list entries so that contains and
                // setSelectedItem can match them.
                String aCurrentLoginUser = UserDetailsManager.getInstance().getFormattedDisplayName(currentLoginUser);
                anAuthenticatedUserName = UserDetailsManager.getInstance()
                        .getFormattedDisplayName(anAuthenticatedUserName);

                // Select the default item.
                // If the anAuthenticatedUserName is not present in the commentor list use the currentLoginUser

                if (!commenterSelectedByDefault) {
                    wideComboBox.setSelectedItem("Please Select");
                } else if (commentorList.contains(aCurrentLoginUser)) {
                    wideComboBox.setSelectedItem(aCurrentLoginUser);
                } else if (!commentorList.isEmpty()) {
                    wideComboBox.setSelectedItem(anAuthenticatedUserName);
                }
            }
        };
        // Starts the worker and returns at once; the caller's combo is filled later.
        aCommentorWorker.execute();
    }
}
