/*
 * Shows a modal patient demographics dialog for one study: a banner with name, birth date, sex,
 * issuer and local and master IDs, an expandable area that switches between read-only patient
 * details and an editing panel, and tables of the primary and comparison studies. Construction
 * runs in a fixed order: the study locator is resolved, loadData fetches consolidated patient info
 * from the PDE service, master IDs are looked up, and only then does initGUI build the widgets
 * that read those fields. The edit button's icon doubles as the mode flag that actionPerformed
 * tests. dispose closes the dialog only when the editing panel's savePatientInformation returns
 * true. showDialog is the entry point and first checks the study's QC state.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.QcStudyState;
import com.torvodor.viewer.remote.client.StudyState;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Acts as the action listener for both the Close button and the banner's edit button, telling them
 * apart by event source.
 */
public class PatientInformation extends SynthDialog implements ActionListener {
    private static final long serialVersionUID = 1L;
    private static final Logger itsLogger = Logger.getLogger(PatientInformation.class);
    private JButton itsCloseButton;
    /**
     * Holds the primary and comparison study tables; its preferred height is what
     * resizeStudyDetailPanel and the edit-mode switch change.
     */
    private DataPanel itsPrimaryAndComparisonStudy;
    private StudyManager itsStudyManager;
    private PrimaryStudyTablePanel itsPrimaryStudyTablePanel;
    private ComparisonStudyTablePanel itsComparisonStudyDetailTablePanel;
    /**
     * Master ID label, kept as a field so the master ID callback set up in the constructor can
     * update its text after the banner exists; stays null when master ID display is off.
     */
    private JLabel itsInfoPanelMasterId;
    /**
     * Master IPID label, kept as a field for the same callback; stays null when master IPID
     * display is off.
     */
    private JLabel itsInfoPanelMasterIPID;
    private JPanel itsInfoPanel;
    /**
     * Its icon is the mode flag: itsEditIcon means view mode and itsSaveIcon means edit mode,
     * compared by reference in actionPerformed.
     */
    private JButton itsEditButton;
    /**
     * Expandable section whose header is the banner from PatientInfoPanel and whose content pane
     * holds the update panel at index 0 and the detail panel after it.
     */
    private ExpandPanel itsPatinentInfoPane;
    private Study itsStudy;
    private ImageIcon itsSaveIcon;
    private ImageIcon itsEditIcon;
    /**
     * Editing panel; dispose sets it to null once its data is saved, so a later dispose goes
     * straight to the superclass.
     */
    private UpdatePatientInformationPanel itsUpdatePatientInformationPanel;
    private StudyLocator itsStudyLocator;
    /**
     * Filled by loadData and read by the banner and by PatientDetailPanel, so it must be set
     * before initGUI runs.
     */
    private ConsolidatedPatientInfo itsConsolidatedPatientInfo;
    /**
     * Master patient ID text, starting as "..." and replaced by the MasterIDManager result when
     * master ID display is on.
     */
    private String masterIDStr;
    /**
     * Master IPID text; it is only replaced when master ID display is on, so with that flag off
     * the master IPID label, which has its own flag, shows "...".
     */
    private String masterIPIDStr;
    /**
     * Built from the study's own fields, not from the PDE result; the formatted banner reads birth
     * date, age, sex, issuer and local ID from it.
     */
    private PDPatient patientPD;

    /**
     * Opens the dialog through the one-argument constructor, without a study; the frame itself is
     * never made visible.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        PatientInformation inst = new PatientInformation(frame);
        inst.setVisible(true);
    }

    /**
     * Asks the server for the study's QC state first; a RESTRICTED study gets an error dialog with
     * the pending QC reason and no patient dialog. Otherwise the Synth look and feel is installed
     * before construction, so the components the constructor creates pick it up.
     */
    public static void showDialog(JFrame theOwner, StudyManager theStudyManager, Study theStudy) {
        QcStudyState aQcStudyState = QCRequestManager.getQCStudyState(theStudyManager.getBaseUrl(), theStudy.getStudyInstanceUID(), true);
        if (aQcStudyState.getState() == StudyState.RESTRICTED) {
            String aErrorMessage = aQcStudyState.getPendingQCReason();
            SynthDialog.showMessageDialogInEventThread(aErrorMessage, "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE);
            return;
        }

        LookAndFeelManager.setSynthLookAndFeel();
        new PatientInformation(theOwner, theStudyManager, theStudy);
    }

    /**
     * Order matters: itsStudyLocator must be set before loadData, which reads its server URL, and
     * loadData plus the master ID lookup must finish before initGUI, which reads
     * itsConsolidatedPatientInfo and the master ID strings. Because initGUI makes the dialog
     * modal, the final setVisible(true) does not return until the dialog is closed.
     */
    public PatientInformation(JFrame theOwner, StudyManager theStudyManager, Study theStudy) {
        itsStudyManager = theStudyManager;
        itsStudy = theStudy;
        patientPD = new PDPatient(theStudy.getPatientID(), theStudy.getPatientName(),
                theStudy.getPatientBirthDate(),
                itsStudy.getPatientSex(), itsStudy.getPtIDIssuer(),
                itsStudy.getStudyDate(), itsStudy.getPatientAge());
        itsSaveIcon = ImageLoader.getImageIcon("save.png");
        itsEditIcon = ImageLoader.getImageIcon("edit.png");
        itsStudyLocator = itsStudyManager.getStudyLocator(itsStudy.getStudyInstanceUID());

        loadData();
        masterIDStr = "...";
        masterIPIDStr = "...";

        if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
            // See if we can get a masterID from the MasterIDManager.
            PatientIDPair sourcePair = new PatientIDPair(itsStudy.getPatientID(), itsStudy.getPtIDIssuer());
            // The lookup returns a pair directly and also takes a callback; when invoked, the
            // callback writes both fields and pushes them into the banner labels, checking for
            // null because the labels only exist after initGUI and only when their display flags
            // are on.
            PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, new MasterIDFetchUICallback(
                    (pair) -> {
                        masterIPIDStr = pair.getIpid();
                        masterIDStr = pair.getPid();
                        if (itsInfoPanelMasterIPID != null) {
                            itsInfoPanelMasterIPID.setText(masterIPIDStr);
                        }
                        if (itsInfoPanelMasterId != null) {
                            itsInfoPanelMasterId.setText(masterIDStr);
                        }
                    }));
            // The returned pair overwrites the placeholders before the banner is built, so the
            // banner starts with whatever this call produced.
            masterIPIDStr = masterID.getIpid();
            masterIDStr = masterID.getPid();
        }

        initGUI();
        setVisible(true);
    }

    /**
     * Sets no study, manager or locator and does no master ID lookup; loadData and initGUI each
     * catch and log their own exceptions.
     */
    public PatientInformation(JFrame frame) {
        super(frame);
        // Closing the owner frame disposes it rather than hiding it.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        itsSaveIcon = ImageLoader.getImageIcon("save.png");
        itsEditIcon = ImageLoader.getImageIcon("edit.png");
        loadData();
        initGUI();
    }

    /**
     * Builds the content pane as two grid-bag rows: row 0 carries the weight and holds a scroll
     * pane with the main panel, row 1 is a 44-pixel strip with the Close button. Any exception is
     * logged by message only and leaves the dialog with whatever was added before it.
     */
    private void initGUI() {
        try {
            setMinimumSize(new Dimension(750, 800));
            setTitle("Patient Demographics");
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] { 0.1, 0.0 };
            thisLayout.rowHeights = new int[] { 763, 44 };
            thisLayout.columnWeights = new double[] { 0.1 };
            thisLayout.columnWidths = new int[] { 7 };
            getContentPane().setLayout(thisLayout);
            // Modal, so the setVisible(true) call at the end of the constructor blocks until the
            // dialog closes.
            setModal(true);

            JPanel itsClosePanel = new JPanel();
            GridBagLayout itsClosePanelLayout = new GridBagLayout();
            itsClosePanelLayout.rowWeights = new double[] { 0.1 };
            itsClosePanelLayout.rowHeights = new int[] { 7 };
            itsClosePanelLayout.columnWeights = new double[] { 0.0, 0.0 };
            // Two columns of 635 and 115 pixels; the Close button goes in column 1, which places
            // it at the right.
            itsClosePanelLayout.columnWidths = new int[] { 635, 115 };
            itsClosePanel.setLayout(itsClosePanelLayout);
            getContentPane().add(itsClosePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 10, 0), 0, 0));
            itsClosePanel.setPreferredSize(new Dimension(738, 35));

            itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
            itsClosePanel.add(itsCloseButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 10, 5, 10), 0, 0));
            itsCloseButton.addActionListener(this);

            JPanel itsMainPanel = new JPanel();
            JScrollPane aMainScrollPane = new JScrollPane(itsMainPanel);
            getContentPane().add(aMainScrollPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

            itsMainPanel.setLayout(new VerticalLayoutManager(2, 10));

            itsPrimaryAndComparisonStudy = new DataPanel();
            itsPrimaryAndComparisonStudy.setBorder(new EmptyBorder(33, 10, 10, 10));
            VerticalLayoutManager itsPrimaryAndComparisonStudyLayout = new VerticalLayoutManager(2, 10);
            itsPrimaryAndComparisonStudy.setLayout(itsPrimaryAndComparisonStudyLayout);

            itsPrimaryStudyTablePanel = new PrimaryStudyTablePanel(itsStudyManager, this, itsStudy.getStudyInstanceUID());

            itsPrimaryAndComparisonStudy.add(itsPrimaryStudyTablePanel);
            itsPrimaryStudyTablePanel.setPreferredSize(new Dimension(683, 300));

            JSeparator jSeparator_IL = new JSeparator();
            itsPrimaryAndComparisonStudy.add(jSeparator_IL);

            // Comparison count is the sum of unread priors, other relevant priors and other
            // non-relevant priors; for example 2 + 1 + 3 gives 6, and the detail panel below
            // receives 7.
            int itsNumberOfComparisonStudies = itsStudyManager.getAllUnreadPriors().length + itsStudyManager.getOtherRelevantPriors().length + itsStudyManager.getOtherNonRelevantPriors().length;
            itsComparisonStudyDetailTablePanel = new ComparisonStudyTablePanel(itsStudyManager, itsNumberOfComparisonStudies, this, itsStudy.getStudyInstanceUID());

            itsPrimaryAndComparisonStudy.add(itsComparisonStudyDetailTablePanel);

            JPanel itsPatientDemographicsInformationPanel = new DataPanel();

            // Added before the study panel, so the demographics section sits above the study
            // tables in the vertical layout.
            itsMainPanel.add(itsPatientDemographicsInformationPanel);
            itsMainPanel.add(itsPrimaryAndComparisonStudy);
            // PatientInfoPanel() runs here as the header argument, so the banner and itsEditButton
            // exist once this line completes.
            itsPatinentInfoPane = new ExpandPanel(PatientInfoPanel(), true, true, Color.WHITE, Color.WHITE, new Color(43, 43, 43), new Color(43, 43, 43), new Color(56, 56, 56), 0.1f,
                    0.3f, Color.white);

            itsUpdatePatientInformationPanel = new UpdatePatientInformationPanel(itsStudyLocator, itsStudy);

            // The update panel must be the content pane's first child because actionPerformed
            // fetches getComponent(0) to show and hide it; hiding it right away makes the dialog
            // open in view mode.
            itsPatinentInfoPane.getContentPane().add(itsUpdatePatientInformationPanel);
            Component aUpdateInformationPanelComponent = itsPatinentInfoPane.getContentPane().getComponent(0);
            aUpdateInformationPanelComponent.setVisible(false);

            // Read-only details go second and stay visible in both modes.
            itsPatinentInfoPane.getContentPane().add(new PatientDetailPanel(itsNumberOfComparisonStudies + 1, itsConsolidatedPatientInfo));

            itsPatientDemographicsInformationPanel.setLayout(new VerticalLayoutManager(5, 5));
            itsPatientDemographicsInformationPanel.add(itsPatinentInfoPane, "Center");

        } catch (Exception theException) {
            itsLogger.error(theException.getMessage());
        }
    }

    /*
     * This method has been overriden to save the edit information in patient
     * demographics while disposing
     * the information.
     * @see javax.swing.JDialog#dispose()
     */

    @Override
    public void dispose() {

        // While the editing panel exists, the dialog closes only if savePatientInformation returns
        // true; on false it stays open with the panel intact. Both the Close button and the
        // already-saved branch of actionPerformed come through here.
        if (itsUpdatePatientInformationPanel != null) {
            boolean aSavePatientInformation = itsUpdatePatientInformationPanel.savePatientInformation();
            if (aSavePatientInformation) {
                // Clearing children and the panel reference before closing means a repeated
                // dispose skips the save step.
                removeAll();
                itsUpdatePatientInformationPanel = null;
                super.dispose();
            }
        } else {
            super.dispose();
        }
    }

    @Override
    public void actionPerformed(ActionEvent theActionEvent) {
        // Close and edit clicks are both handled here; the edit button switches between view and
        // edit mode based on its current icon.
        Object source = theActionEvent.getSource();
        if (source == this.itsCloseButton) {
            this.dispose();
        }
        // Only reachable when the user had the view privilege checked in PatientInfoPanel, since
        // the listener is added only then.
        if (source == itsEditButton) {
            // Index 0 is the update panel, per the order in which initGUI fills the content pane.
            Component aPatientInfoapanel = itsPatinentInfoPane.getContentPane().getComponent(0);
            // Edit mode enabled
            if (itsEditButton.getIcon() != itsEditIcon) {
                try {
                    // In edit mode, unsaved changes go through savePatientDetail; a valid save
                    // returns to view mode, restoring the expanded tables, a 400-pixel study area
                    // and a 100-pixel content pane. An invalid save leaves everything in edit
                    // mode, and either way the method returns after this block.
                    boolean isPatientDetailSaved = itsUpdatePatientInformationPanel.isPatientDetailSaved();
                    // Updated data is not saved yet
                    if (!isPatientDetailSaved) {
                        boolean isValid = itsUpdatePatientInformationPanel.savePatientDetail();
                        if (isValid) {
                            setTitle("Patient Demographics");
                            itsEditButton.setIcon(itsEditIcon);
                            aPatientInfoapanel.setVisible(false);// save data
                            itsPatinentInfoPane.setExpanded(true);
                            // Resizing and making the panels expand as in view mode
                            itsPrimaryStudyTablePanel.setExpanded(true);
                            itsComparisonStudyDetailTablePanel.setExpanded(true);
                            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 400));
                            itsPatinentInfoPane.getContentPane().setPreferredSize(new Dimension(100, 100));
                            itsPatinentInfoPane.getContentPane().repaint();
                            itsPatinentInfoPane.getContentPane().revalidate();
                        }
                        return;
                    } else {
                        // Updated data is saved
                        // Closing the window
                        dispose();
                    }
                } catch (Exception theException) {
                    // Errors from the editing panel are logged by message only.
                    itsLogger.error(theException.getMessage());
                }
                return;
            }
            // Edit mode not enabled
            setTitle("Patient Demographics - Edit Mode");
            // Entering edit mode: the save icon becomes the mode flag, both study tables collapse
            // into a 150-pixel area and the content pane grows to 520 pixels to fit the now
            // visible update panel.
            itsEditButton.setIcon(itsSaveIcon);
            itsEditButton.setToolTipText("Save Patient Details");
            itsPatinentInfoPane.setExpanded(true);
            // Resizing and making the panels expand as in edit mode
            itsPrimaryStudyTablePanel.setExpanded(false);
            itsComparisonStudyDetailTablePanel.setExpanded(false);
            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 150));
            itsPatinentInfoPane.getContentPane().setPreferredSize(new Dimension(200, 520));
            aPatientInfoapanel.setVisible(true);
            itsPatinentInfoPane.getContentPane().revalidate();

            // Backs up the current details and marks them unsaved, so the next edit-button click
            // goes through savePatientDetail rather than dispose.
            if (itsUpdatePatientInformationPanel != null) {
                itsUpdatePatientInformationPanel.backupPatientDetails();
                itsUpdatePatientInformationPanel.setPatientDetailSaved(false);
            }

        }

    }

    /**
     * Builds the one-row banner in a 13-column grid bag whose last column, the edit button's,
     * carries the only weight, so spare width collects there. Most fields come in one of two
     * styles chosen by isPatientBannerToBeFormatted: formatted mode pairs a grey caption from
     * ClientDisplayUtils.getLabel with a white value, while plain mode shows a shaded label whose
     * value passes through BlindReaderUIUtilities.applyBlindReader with a tag number. Exceptions
     * are logged and the panel is returned as built so far.
     */
    private JPanel PatientInfoPanel() {
        try {
            itsInfoPanel = new JPanel();

            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] { 0.1 };
            thisLayout.rowHeights = new int[] { 7 };
            thisLayout.columnWeights = new double[] {
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
            thisLayout.columnWidths = new int[] { 7, 7, 7, 7, 9, 9, 7, 7, 7, 7, 7, 7, 7 };
            itsInfoPanel.setLayout(thisLayout);

            JLabel itsInfoPanelPatientName = new JLabel();
            // The name uses the shaded, blind-reader style in both banner modes and is formatted
            // as a DICOM person name from the PDE result.
            itsInfoPanelPatientName = WidgetFactory.getInstance().getShadedLabel(
                    ClientDisplayUtils.formatDICOMPersonName(BlindReaderUIUtilities.applyBlindReader(itsConsolidatedPatientInfo.getPatientName(),
                            0x00100010)),
                    new Color(240, 240, 240), Color.BLACK);
            // Style 1 equals Font.BOLD.
            itsInfoPanelPatientName.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
            // The literal 10 is GridBagConstraints.CENTER and -1 is GridBagConstraints.RELATIVE;
            // banner cells use these, while the edit button sets row 0 explicitly.
            itsInfoPanel.add(itsInfoPanelPatientName, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            JSeparator aSeparator1 = new JSeparator();
            aSeparator1.setPreferredSize(new Dimension(1, 25));
            aSeparator1.setForeground(new Color(89, 89, 89));
            aSeparator1.setAlignmentY(0.5f);
            // Each separator is a 1 by 25 vertical line named patientInfoPanel.Separator, placed
            // in the odd column between two fields.
            itsInfoPanel.add(aSeparator1, new GridBagConstraints(1, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            aSeparator1.setOrientation(SwingConstants.VERTICAL);
            aSeparator1.setName("patientInfoPanel.Separator");

            boolean isPatientBannerToBeFormatted = ClientDisplayUtils.isPatientBannerToBeFormatted();
            if (isPatientBannerToBeFormatted) {
                JLabel patientDOBLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Born"));
                patientDOBLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                patientDOBLabel.setForeground(new Color(151, 151, 151));

                JLabel itsInfoPanelPatientDateOfBirth = WidgetFactory.getInstance().getJLabel();
                // The birth date text stays empty when patientPD has no birth date; otherwise it
                // is the formatted date followed by the age in parentheses.
                if (!StringUtils.isNullOrEmpty(patientPD.getPatientDob())) {
                    itsInfoPanelPatientDateOfBirth.setText(patientPD.getPatientDobFormatted() + " (" + patientPD.getPatientAge() + ")");
                }
                itsInfoPanelPatientDateOfBirth.setForeground(Color.WHITE);
                itsInfoPanelPatientDateOfBirth.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));

                JPanel patientAgePanel = new JPanel();
                patientAgePanel.add(patientDOBLabel);
                patientAgePanel.add(itsInfoPanelPatientDateOfBirth);

                itsInfoPanel.add(patientAgePanel, new GridBagConstraints(2, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            } else {
                // Plain mode takes the birth date from the PDE result, whereas formatted mode
                // takes it from the study through patientPD.
                JLabel itsInfoPanelPatientDateOfBirth = WidgetFactory.getInstance().getShadedLabel(
                        UIUtilities.formatDate(BlindReaderUIUtilities.applyBlindReader(itsConsolidatedPatientInfo.getDateOfBirth(),
                                0x00100030)),
                        new Color(240, 240, 240), Color.BLACK);
                itsInfoPanelPatientDateOfBirth.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                itsInfoPanelPatientDateOfBirth.setAlignmentY(0.5f);
                itsInfoPanel.add(itsInfoPanelPatientDateOfBirth, new GridBagConstraints(2, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            JSeparator aSeparator2 = new JSeparator();
            aSeparator2.setPreferredSize(new Dimension(1, 25));
            aSeparator2.setForeground(new Color(89, 89, 89));
            aSeparator2.setAlignmentY(0.5f);
            itsInfoPanel.add(aSeparator2, new GridBagConstraints(3, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            aSeparator2.setOrientation(SwingConstants.VERTICAL);
            aSeparator2.setName("patientInfoPanel.Separator");

            if (isPatientBannerToBeFormatted) {
                JLabel patientSexLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Sex"));
                patientSexLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                patientSexLabel.setForeground(new Color(151, 151, 151));

                // Formatted mode shows the study's sex value; plain mode shows the PDE value that
                // loadData already ran through getFormattedSex.
                JLabel itsInfoPanelPatientSex = WidgetFactory.getInstance().getJLabel(patientPD.getPatientSex());
                itsInfoPanelPatientSex.setForeground(Color.WHITE);
                itsInfoPanelPatientSex.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));

                JPanel patientSex = new JPanel();
                patientSex.add(patientSexLabel);
                patientSex.add(itsInfoPanelPatientSex);

                itsInfoPanel.add(patientSex, new GridBagConstraints(4, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            } else {
                JLabel itsInfoPanelPatientSex = WidgetFactory.getInstance().getShadedLabel(
                        BlindReaderUIUtilities.applyBlindReader(itsConsolidatedPatientInfo.getSex(), 0x00100040), new Color(240, 240, 240), Color.BLACK);
                itsInfoPanelPatientSex.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                itsInfoPanel.add(itsInfoPanelPatientSex, new GridBagConstraints(4, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            // Column 5 container: in plain mode it gets a separator and the accession number, and
            // when local ID display is on it also gets a separator and the issuer. It is added to
            // the banner only inside the local ID branch, so the accession number appears only
            // when local ID display is on.
            JPanel patientIPIDandAcc = new JPanel();

            if (!isPatientBannerToBeFormatted) {
                // SEPARATOR TO SPLIT SEX/ACC
                JSeparator aSeparator3 = new JSeparator();
                aSeparator3.setPreferredSize(new Dimension(1, 25));
                aSeparator3.setForeground(new Color(89, 89, 89));
                aSeparator3.setAlignmentY(0.5f);
                aSeparator3.setOrientation(SwingConstants.VERTICAL);
                aSeparator3.setName("patientInfoPanel.Separator");

                patientIPIDandAcc.add(aSeparator3);

                JLabel itsInfoPanelPatientAccession = WidgetFactory.getInstance().getShadedLabel(
                        BlindReaderUIUtilities.applyBlindReader(itsStudy.getAccessionNumber(), 0x00080050), new Color(240, 240, 240), Color.BLACK);
                itsInfoPanelPatientAccession.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                itsInfoPanelPatientAccession.setAlignmentY(0.5f);

                patientIPIDandAcc.add(itsInfoPanelPatientAccession);
            }

            // ONLY DISPLAY THIS IF Patient Local ID is enabled.
            if (com.torvodor.study.query.patient.MasterIDManager.getInstance().shouldDisplayLocalID()) {
                JSeparator aSeparator4 = new JSeparator();
                aSeparator4.setPreferredSize(new Dimension(1, 25));
                aSeparator4.setForeground(new Color(89, 89, 89));
                aSeparator4.setAlignmentY(0.5f);

                patientIPIDandAcc.add(aSeparator4);

                aSeparator4.setOrientation(SwingConstants.VERTICAL);
                aSeparator4.setName("patientInfoPanel.Separator");

                if (isPatientBannerToBeFormatted) {
                    JLabel localIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalIPID"));
                    localIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                    localIPIDLabel.setForeground(new Color(151, 151, 151));

                    // Formatted mode reads the issuer from patientPD; plain mode reads it from the
                    // study.
                    JLabel itsInfoPanelPatientIPID = WidgetFactory.getInstance().getJLabel(patientPD.getPtIDIssuer());
                    itsInfoPanelPatientIPID.setForeground(Color.WHITE);
                    itsInfoPanelPatientIPID.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));

                    JPanel localIPIDPanel = new JPanel();
                    localIPIDPanel.add(localIPIDLabel);
                    localIPIDPanel.add(itsInfoPanelPatientIPID);

                    patientIPIDandAcc.add(localIPIDPanel);
                    itsInfoPanel.add(patientIPIDandAcc, new GridBagConstraints(5, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                } else {
                    JLabel itsInfoPanelPatientIPID = WidgetFactory.getInstance().getShadedLabel(
                            BlindReaderUIUtilities.applyBlindReader(itsStudy.getPtIDIssuer(), 0x00100021), new Color(240, 240, 240), Color.BLACK);
                    itsInfoPanelPatientIPID.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                    itsInfoPanelPatientIPID.setAlignmentY(0.5f);

                    patientIPIDandAcc.add(itsInfoPanelPatientIPID);
                    itsInfoPanel.add(patientIPIDandAcc, new GridBagConstraints(5, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                // SPLITTER FOR LOCAL ID
                JSeparator aSeparator5 = new JSeparator();
                // Separator for column 6, between the issuer container and the local patient ID.
                aSeparator5.setPreferredSize(new Dimension(1, 25));
                aSeparator5.setForeground(new Color(89, 89, 89));
                aSeparator5.setAlignmentY(0.5f);
                itsInfoPanel.add(aSeparator5, new GridBagConstraints(6, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                aSeparator5.setOrientation(SwingConstants.VERTICAL);
                aSeparator5.setName("patientInfoPanel.Separator");

                if (isPatientBannerToBeFormatted) {
                    JLabel localIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalID"));
                    localIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                    localIDLabel.setForeground(new Color(151, 151, 151));

                    // Local patient ID in column 7, from patientPD or, in plain mode, from the
                    // study.
                    JLabel itsInfoPanelPatientId = WidgetFactory.getInstance().getJLabel(patientPD.getPatientId());
                    itsInfoPanelPatientId.setForeground(Color.WHITE);
                    itsInfoPanelPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));

                    JPanel localID = new JPanel();
                    localID.add(localIDLabel);
                    localID.add(itsInfoPanelPatientId);
                    itsInfoPanel.add(localID, new GridBagConstraints(7, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                } else {
                    JLabel itsInfoPanelPatientId = WidgetFactory.getInstance().getShadedLabel(
                            BlindReaderUIUtilities.applyBlindReader(itsStudy.getPatientID(), 0x00100020), new Color(240, 240, 240), Color.BLACK);
                    itsInfoPanelPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                    itsInfoPanelPatientId.setAlignmentY(0.5f);
                    itsInfoPanel.add(itsInfoPanelPatientId, new GridBagConstraints(7, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            // ONLY DISPLAY MASTER IPID IF <enabled>
            if (com.torvodor.study.query.patient.MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
                // SPLITTER FOR MASTER IPID
                JSeparator aSeparator6 = new JSeparator();
                // Columns 8 and 9 hold the master IPID, shown only when shouldDisplayMasterIPID is
                // true; the label goes into itsInfoPanelMasterIPID so the constructor's callback
                // can update it.
                aSeparator6.setPreferredSize(new Dimension(1, 25));
                aSeparator6.setForeground(new Color(89, 89, 89));
                aSeparator6.setAlignmentY(0.5f);
                itsInfoPanel.add(aSeparator6, new GridBagConstraints(8, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                aSeparator6.setOrientation(SwingConstants.VERTICAL);
                aSeparator6.setName("patientInfoPanel.Separator");

                if (isPatientBannerToBeFormatted) {
                    JLabel masterIPIDLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.MasterIPID"));
                    masterIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                    masterIPIDLabel.setForeground(new Color(151, 151, 151));

                    itsInfoPanelMasterIPID = WidgetFactory.getInstance().getJLabel(masterIPIDStr);
                    // isPatientBannerToBeFormatted is true inside this branch, so both
                    // conditionals resolve to a plain 12-point font.
                    itsInfoPanelMasterIPID.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, isPatientBannerToBeFormatted ? 12 : 14));
                    itsInfoPanelMasterIPID.setForeground(Color.WHITE);

                    JPanel masterIPID = new JPanel();
                    masterIPID.add(masterIPIDLabel);
                    masterIPID.add(itsInfoPanelMasterIPID);

                    itsInfoPanel.add(masterIPID, new GridBagConstraints(9, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                } else {
                    itsInfoPanelMasterIPID = WidgetFactory.getInstance().getShadedLabel(
                            BlindReaderUIUtilities.applyBlindReader(masterIPIDStr, 0x00100021), new Color(240, 240, 240), Color.BLACK);
                    itsInfoPanelMasterIPID.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                    itsInfoPanelMasterIPID.setAlignmentY(0.5f);
                    itsInfoPanel.add(itsInfoPanelMasterIPID, new GridBagConstraints(9, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            // MASTER ID
            // ONLY DISPLAY THIS IF <enabled>
            if (com.torvodor.study.query.patient.MasterIDManager.getInstance().shouldDisplayMasterID()) {
                // SPLITTER FOR MASTER PID
                JSeparator aSeparator7 = new JSeparator();
                // Columns 10 and 11 hold the master ID, shown only when shouldDisplayMasterID is
                // true, the same flag that gates the lookup in the constructor.
                aSeparator7.setPreferredSize(new Dimension(1, 25));
                aSeparator7.setForeground(new Color(89, 89, 89));
                aSeparator7.setAlignmentY(0.5f);
                itsInfoPanel.add(aSeparator7, new GridBagConstraints(10, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                aSeparator7.setOrientation(SwingConstants.VERTICAL);
                aSeparator7.setName("patientInfoPanel.Separator");

                // MASTER ID
                if (isPatientBannerToBeFormatted) {
                    JLabel masterPatientIdLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.MasterID"));
                    masterPatientIdLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
                    masterPatientIdLabel.setForeground(new Color(151, 151, 151));

                    itsInfoPanelMasterId = WidgetFactory.getInstance().getJLabel(masterIDStr);
                    itsInfoPanelMasterId.setFont(WidgetFactory.getInstance().getDefaultFont(isPatientBannerToBeFormatted ? Font.PLAIN : Font.BOLD, isPatientBannerToBeFormatted ? 12 : 14));
                    itsInfoPanelMasterId.setForeground(Color.WHITE);

                    JPanel masterID = new JPanel();
                    masterID.add(masterPatientIdLabel);
                    masterID.add(itsInfoPanelMasterId);

                    itsInfoPanel.add(masterID, new GridBagConstraints(11, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                } else {
                    itsInfoPanelMasterId = WidgetFactory.getInstance().getShadedLabel(
                            BlindReaderUIUtilities.applyBlindReader(masterIDStr, 0x00100020), new Color(240, 240, 240), Color.BLACK);
                    itsInfoPanelMasterId.setFont(WidgetFactory.getInstance().getDefaultFont(1, 14));
                    itsInfoPanelMasterId.setAlignmentY(0.5f);
                    itsInfoPanel.add(itsInfoPanelMasterId, new GridBagConstraints(11, -1, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            itsEditButton = new JButton();
            // Edit button in column 12, row 0; starting with the edit icon puts the dialog in view
            // mode.
            itsInfoPanel.add(itsEditButton, new GridBagConstraints(12, 0, 1, 1, 0.0, 0.0, 10, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsEditButton.setText("");
            itsEditButton.setIcon(itsEditIcon);
            itsEditButton.setToolTipText("Edit Patient Details");
            // Without the privilege the button is still shown, but clicks do nothing because no
            // listener is attached.
            if (BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege()) {
                itsEditButton.addActionListener(this);
            }
            itsEditButton.setContentAreaFilled(false);

        } catch (Exception e) {
            itsLogger.error("Failed to initialze UI for PatientInformation Panel", e);
        }
        // Returns the field itself, so a failure partway through yields a partly filled banner.
        return itsInfoPanel;
    }

    /**
     * Sets the study area's preferred height from the two tables' expanded states: both expanded
     * gives 400, only primary 200, only comparison 350, neither 150. It only sets the preferred
     * size and does no revalidation itself.
     */
    public void resizeStudyDetailPanel() {
        if (itsPrimaryStudyTablePanel.isExpanded() && itsComparisonStudyDetailTablePanel.isExpanded()) {
            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 400));
        } else if (itsPrimaryStudyTablePanel.isExpanded() && !itsComparisonStudyDetailTablePanel.isExpanded()) {
            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 200));
        } else if (!itsPrimaryStudyTablePanel.isExpanded() && itsComparisonStudyDetailTablePanel.isExpanded()) {
            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 350));
        } else {
            itsPrimaryAndComparisonStudy.setPreferredSize(new Dimension(100, 150));
        }

    }

    /**
     * Gives access to the primary study table, which receives this dialog in its constructor.
     */
    public PrimaryStudyTablePanel getPrimaryStudyTablePanel() {
        return itsPrimaryStudyTablePanel;
    }

    public ComparisonStudyTablePanel getComparisonStudyDetailTablePanel() {
        return itsComparisonStudyDetailTablePanel;
    }

    /**
     * Fetches the patient from the PDE service at the study's server and also attaches the result
     * to the study owner's patient. On any failure the error is logged and shown to the user, and
     * itsConsolidatedPatientInfo keeps its previous value, null on first use.
     */
    private void loadData() {
        try {
            PDEServiceClient itsClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsStudyLocator.getServerURL());
            // The lookup is keyed by the study instance UID, patient ID and issuer taken from the
            // study.
            PatientInfo t = itsClient.getPatientByPatientId(itsStudy.getStudyInstanceUID(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer());
            // The PDE patient name fills two constructor arguments, and sex is normalised through
            // ClientDisplayUtils.getFormattedSex before being stored.
            itsConsolidatedPatientInfo = new ConsolidatedPatientInfo(t.getPatientName(), t.getPatientDob(), t.getId(), t.getPtIdIssuer(), t.getPatientId(),
                    t.getPatientName(), ClientDisplayUtils.getFormattedSex(t.getPatientSex()), t.getCreationDate(), t.isConsolidationRequired());
            itsStudy.getOwner().getPatient().setConsolidatedPatientInfo(itsConsolidatedPatientInfo);
        } catch (Exception theException) {
            itsLogger.error("Failed to load patient information", theException);
            SynthDialog.showMessageDialogInEventThread("Unable to load patient information.", "Merge PACS Workstation", JOptionPane.ERROR_MESSAGE);
        }
    }

}
