package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.PersonName;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.CustomTableScrollPanel;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.common.PatientSexComboBox;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;
import com.torvodor.viewer.wizard.Wizard;
import com.zennerel.calendar.CustomDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

/**
 * The panel shown in the import wizard that is used to edit patient info.
 *
 */
public class EditPatientPanel extends JPanel{

    private static final Logger itsLogger = Logger.getLogger(EditPatientPanel.class);
    private static final long serialVersionUID = 1L;
    /**  Text to be applied to the accession generation notification if they are currently being produced. */
    public static final String ACCESSIONS_ARE_BEING_PRODUCED_TEXT = "Unique accession numbers are being produced...";
    /**
     * Text to be applied to the accession generation notification if the production of accession numbers is complete.
     */
    public static final String ACCESSIONS_HAVE_BEEN_PRODUCED_TEXT = "Unique accession numbers have been produced where necessary.";
    /**  Text to be applied to the accession generation notification if the production of accession numbers
     * is complete, but failed for one or more of the selected studies. */
    public static final String ACCESSION_PRODUCTION_FAILED_ONE_OR_MORE = "Ensuring accession number uniqueness failed for one or more studies.";

    private JLabel dobLabel;
    private JLabel patientIdLabel;
    private JLabel accessionLabel;
    private JLabel accessionGenerationNotification;
    private JLabel ptIDIssuerLabel;
    private JLabel sexLabel;
    private JLabel institutionLabel;
    private JLabel physicianLabel;
    private AutoCompleteTextField givenNameTextfield;
    private AutoCompleteTextField familyNameTextfield;
    private AutoCompleteTextField middleNameTextField;
    private AutoCompleteTextField namePrefixTextfield;
    private AutoCompleteTextField nameSuffixTextField;
    private AutoCompleteTextField patientIdTextfield;
    private AutoCompleteTextField ptIDIssuerTextField;
    private PatientSexComboBox sexComboBox;
    private CustomDateChooser patientDOBDateField;
    private AutoCompleteTextField physicianTextfield;
    private AutoCompleteTextField institutionTextfield;
    /** The accession field. */
    private AutoCompleteTextField accessionTextField;
    /** Used to store the previous contents of the accession textfield
     *  while accessions are being automatically produced. */
    private String previousAccessionTextFieldContents = "";
    /** The ensure unique accession checkbox. */
    private JCheckBox ensureUniqueAccessionCheckBox;
    /** The checkbox which determines whether the accession prefix is applied if any accessions are being produced.
     */
    private JCheckBox includeAccessionPrefixCheckBox;
    /** The auto-disable refers to when the textfields become focused. */
    private boolean includeAccessionPrefixHasBeenAutoDisabled = false;
    /** The checkbox which determines whether the MRN prefix is applied if any MRNs are being produced. */
    private JCheckBox includeMRNPrefixCheckBox;
    /** The auto-disable refers to when the textfields become focused. */
    private boolean includeMRNPrefixHasBeenAutoDisabled = false;
    /** The study table panel.  This panel resides beside the editInfoPanel. */
    private CustomTableScrollPanel studyTablePanel;

    private BasicStudyTableModel studyTableModel;
    /**
     * The prefix applied to MRNs if the user indicates that it should be.
     */
    private String localStudyImportMRNPrefix;
    /** The prefix applied to accessions if any accessions are being produced,
     * and if the user indicates that the prefix should be applied. */
    private String localStudyImportAccessionPrefix;
    /** The prefix to apply to accessions if the user indicates it should be applied. */
    private String accessionPrefix = "";
    /** The MRN prefix to apply. */
    private String mrnPrefix = "";
    /** Panel that edit info is shown in.  */
    private JPanel editInfoPanel;
    /** Panel for patient name. */
    private JPanel patientNamePanel;
    /** Panel for patient info. */
    private JPanel patientInfoPanel;
    /** Panel for study info such as physician and accession. */
    private JPanel studyInfoPanel;
    /** Panel for checkboxes. */
    private JPanel checkboxPanel;
    /** The studies to be edited. */
    private final ArrayList<OSCStudySummary> studies;
    /** Whether the wizard is currently being used to import multiple studies. */
    private boolean batch;
    /** The default IPID of the source context. */
    private String defaultIpid;

    /** Initializes a new instance of the {@link EditPatientPanel} class.
     *
     * @param aStudies The studies to be edited.
     */
    public EditPatientPanel(ArrayList<OSCStudySummary> aStudies){
        studies = aStudies;
        // The list must hold at least one study. With an empty list batch is false and
        // studies.get(0) in initStudyInfoPanel throws.
        batch = (studies.size() > 1);
        studyTableModel = new BasicStudyTableModel(studies);
        // Must run after studyTableModel is assigned. The prefix and unique accession checkboxes
        // are clicked during construction, and their listeners update studyTableModel immediately.
        initComponents();
    }

    /**
     * This method initializes the UI for editing the patient/study data.
     *
     */
    private void initComponents(){
        // setPreferredSize depends on this layout being a FlowLayout.
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(initEditInfoPanel());
        add(initStudyTablePanel());
    }

    /** Creates and initializes the panel that contains the fields that can be used to edit
     * patient/study data.
     *
     * @return The initialized JPanel aEditInfoPanel.
     */
    private JPanel initEditInfoPanel(){
        // Built once; later calls return the same panel.
        if (editInfoPanel == null){
            editInfoPanel = new JPanel();
            String title;
            if (batch){
                title = "Patient Attributes";
            }else{
                title = "Patient and Study Attributes";
            }
            editInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(
                    null, title, TitledBorder.LEADING,
                    TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", Font.BOLD, 12)));
            editInfoPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            // This places each component of editInfoPanel on its own row.
            c.gridwidth=GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(0,0,10,0);
            editInfoPanel.add(initPatientNamePanel(),c);
            c.insets = new Insets(10,0,10,0);
            editInfoPanel.add(initPatientInfoPanel(),c);
            // The study info panel must be added before the checkbox panel. The Ensure Unique
            // Accession checkbox is clicked while the checkbox panel is built, and its action
            // reads getAccession(). That only returns the first study's accession once
            // initStudyInfoPanel has filled the accession field; otherwise it would send an empty
            // string.
            editInfoPanel.add(initStudyInfoPanel(),c);
            editInfoPanel.add(initCheckBoxPanel(),c);
            c.insets = new Insets(15,0,10,10);
            // Starts with the "being produced" text. It is shown only for batch imports by users
            // allowed to see accession information.
            editInfoPanel.add(initAccessionGenerationNotification(ACCESSIONS_ARE_BEING_PRODUCED_TEXT),c);

        }

        return editInfoPanel;

    }

    /** Creates, initializes and returns the JPanel aPatientNamePanel which contains text fields
     * for first, middle, and last names, prefix, and suffix.
     * @return The initialized JPanel aPatientNamePanel.
     */
    private JPanel initPatientNamePanel(){
        patientNamePanel = new JPanel();
        patientNamePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 10);
        // With gridx left as RELATIVE, each add goes to the next column of this row. So the order
        // of the text fields below must match the order of the labels.
        c.gridy = 0;
        // Add the name labels.
        patientNamePanel.add(new JLabel("Last Name:"), c);
        patientNamePanel.add(new JLabel("First Name:"), c);
        patientNamePanel.add(new JLabel("Middle Name:"), c);
        patientNamePanel.add(new JLabel("Prefix:"), c);
        // Only the last column gets extra width, so spare horizontal space goes to the right of
        // Suffix and the other columns stay packed left.
        c.weightx = 1.0;
        patientNamePanel.add(new JLabel("Suffix:"), c);
        c.weightx = 0.0;
        c.gridy = 1;
        // Add the name text fields.
        patientNamePanel.add(initFamilyNameTextfield(null), c);
        patientNamePanel.add(initGivenNameTextfield(null), c);
        patientNamePanel.add(initMiddleNameTextfield(null), c);
        patientNamePanel.add(initNamePrefixTextfield(null), c);
        patientNamePanel.add(initNameSuffixTextfield(null), c);
        return patientNamePanel;
    }

    /** Creates, initializes and returns the JPanel apatientInfoPanel which contains
     * the patient id, ptIdIssuer, sex, and DOB fields.
     * @return The initialized JPanel apatientInfoPanel.
     */
    private JPanel initPatientInfoPanel() {
        patientInfoPanel = new JPanel();
        patientInfoPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.ipadx = 5;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 10);
        c.gridy = 0;
        // Add the labels for each field.
        patientInfoPanel.add(getPatientIdLabel(), c);
        patientInfoPanel.add(getPtIDIssuerLabel(), c);
        patientInfoPanel.add(getSexLabel(), c);
        patientInfoPanel.add(getDOBLabel(), c);
        c.gridy = 1;
        // Add the text fields for each field.
        patientInfoPanel.add(initPatientIdTextfield(null), c);
        patientInfoPanel.add(initPtIDIssuerTextField(null), c);
        patientInfoPanel.add(initSexCombobox(null), c);
        patientInfoPanel.add(initDOBDateField(null), c);
        return patientInfoPanel;
    }

    /** Creates, initializes and returns the JPanel used to display study information such as
     * physician and accession.
     * @return The initialized JPanel astudyInfoPanel.
     */
    private JPanel initStudyInfoPanel() {
        if (studyInfoPanel == null){
            studyInfoPanel = new JPanel();
            studyInfoPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 0, 0, 10);
            studyInfoPanel.add(getAccessionLabel(), c);
            studyInfoPanel.add(getPhysicianLabel(), c);
            // REMAINDER ends the label row at Institution, so the text fields start on the next
            // row under their labels.
            c.gridwidth = GridBagConstraints.REMAINDER;
            studyInfoPanel.add(getInstitutionLabel(), c);
            // Reset so the three text fields each take one column.
            c.gridwidth = 1;
            // Add the text fields.
            studyInfoPanel.add(initAccessionTextField(studies.get(0).getAccessionNumber()), c);
            studyInfoPanel.add(initPhysicianTextField(null), c);
            studyInfoPanel.add(initInstitutionTextField(null), c);
            if (batch){
                studyInfoPanel.setVisible(false);
            }
        }

        return studyInfoPanel;
    }

    /** Creates, initializes, and returns the JPanel that contains checkboxes used to specify
     * whether patient MRN prefix, accession prefix, and unique accession should be applied.
     * @return The initialized JPanel.
     */
    private JPanel initCheckBoxPanel(){
        checkboxPanel =  new JPanel();
        checkboxPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5,0,0,10);
        checkboxPanel.add(getIncludeMRNPrefixCheckBox(),c);
        // The accession prefix checkbox must be created before the unique accession checkbox. Its
        // getter loads localStudyImportAccessionPrefix, which the unique accession action passes
        // to produceUniqueAccession; before that load the field is still null.
        checkboxPanel.add(getIncludeAccessionPrefixCheckBox(),c);
        checkboxPanel.add(getEnsureUniqueAccessionCheckBox(),c);
        return checkboxPanel;
    }

    /** Returns the initialized checkbox.
     * It is visible unless the MRN prefix is the empty string.
     *
     * @return The initialized checkbox "includeMRNPrefixCheckBox".
     */
    public JCheckBox getIncludeMRNPrefixCheckBox() {
        if (includeMRNPrefixCheckBox == null) {
            // Must run before the isEmpty check below; until it does, localStudyImportMRNPrefix is
            // null.
            getLocalStudyImportMRNPrefix(); // This will populate a fallback value if appropriate.
            includeMRNPrefixCheckBox = new JCheckBox();
            includeMRNPrefixCheckBox.setName("jCheckbox_MrnPrefix");

            // A server property set to an empty string hides the checkbox and leaves mrnPrefix as
            // "".
            if (localStudyImportMRNPrefix.isEmpty()) {
                includeMRNPrefixCheckBox.setVisible(false);
            }
            else {
                includeMRNPrefixCheckBox.setText("Include MRN Prefix \"" + localStudyImportMRNPrefix + "\"");
                includeMRNPrefixCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setMRNPrefixAndUpdateStudyTable(includeMRNPrefixCheckBox.isSelected());
                    }
                });

                // Determines whether the check box should be initially selected and trigger the actionPerformed().
                if (PreferenceManager.getInstance().getPreferenceAsBoolean("importWizardMRNPrefixCheckboxChecked", true)) {
                    // doClick is used instead of setSelected so the action listener runs and
                    // mrnPrefix is actually set. An absent preference counts as checked.
                    includeMRNPrefixCheckBox.doClick();
                }
            }
        }

        return includeMRNPrefixCheckBox;
    }

    /**Sets the private String mrnPrefix to the localStudyImportMRNPrefix if the passed-in boolean indicating if the MRN prefix checkbox is selected is true,
     * or to the empty String if it is false.
     * Calls BasicStudyTableModel.fireTableRowsUpdated() on all rows in the table, since the renderer applies the current prefixes.
     *
     * @param checkboxChecked
     */
    private void setMRNPrefixAndUpdateStudyTable(boolean checkboxChecked) {
        if (checkboxChecked) {
            mrnPrefix = localStudyImportMRNPrefix;
        }
        else {
            mrnPrefix = "";
        }
        // The whole table is refreshed because the renderer prepends the current prefix to every
        // row's MRN, not just one row.
        studyTableModel.fireTableRowsUpdated(0, studyTableModel.getRowCount() - 1);
    }

    /**
     * Returns the checkbox which determines whether the accession prefix is applied,
     * creating it on first use.
     *
     * @return includeAccessionPrefixCheckBox
     */
    public JCheckBox getIncludeAccessionPrefixCheckBox() {
        if (includeAccessionPrefixCheckBox == null) {
            // Must run before the isEmpty check below, because the field is null until this call
            // loads it.
            getLocalStudyImportAccessionPrefix(); //This will populate a default value if appropriate or if the value stored in the properties file is too long.
            includeAccessionPrefixCheckBox = new JCheckBox();
            includeAccessionPrefixCheckBox.setName("jCheckbox_AccessionPrefix");

            // An empty configured prefix hides the box, and accessionPrefix stays "".
            if (localStudyImportAccessionPrefix.isEmpty()) {
                includeAccessionPrefixCheckBox.setVisible(false);
            }
            else {
                includeAccessionPrefixCheckBox.setText("Include Accession Prefix \"" + localStudyImportAccessionPrefix + "\"");
                includeAccessionPrefixCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        if (includeAccessionPrefixCheckBox.isSelected()) {
                            accessionPrefix = localStudyImportAccessionPrefix;
                        } else {
                            accessionPrefix = "";
                        }

                        // Update the entire table so that the renderer reapplies the prefix.
                        studyTableModel.fireTableRowsUpdated(0, studyTableModel.getRowCount() - 1);
                    }
                });

                // Determines whether the check box should be initially selected and trigger the actionPerformed().
                if (PreferenceManager.getInstance().getPreferenceAsBoolean("importWizardAccessionPrefixCheckboxChecked", true)) {
                    includeAccessionPrefixCheckBox.doClick();
                }
            }

        }
        return includeAccessionPrefixCheckBox;
    }

    /**
     * This method is used for both de- and activating the accession number field
     * as well as for showing the updated text field before the checkbox is ticked.
     *
     * @return ensureUniqueAccessionCheckBox
     */
    public JCheckBox getEnsureUniqueAccessionCheckBox() {
        if (ensureUniqueAccessionCheckBox == null) {
            ensureUniqueAccessionCheckBox = new JCheckBox("Ensure Unique Accession");

            // When hidden, the box gets no listener and is never clicked, so the accession field
            // stays enabled and unchanged.
            if (batch || !ImportLocalStudyWizard.displayAccessionInformation()) {
                ensureUniqueAccessionCheckBox.setVisible(false);
            }
            else {
                ensureUniqueAccessionCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (ensureUniqueAccessionCheckBox.isSelected()) {
                            // Saved before the field is overwritten, so unticking the box restores
                            // what was there, whether typed or loaded.
                            previousAccessionTextFieldContents = getAccession();

                            try {
                                // Get a new unique accession number
                                String newAccession = ImportLocalStudyWizard.produceUniqueAccession(localStudyImportAccessionPrefix, getAccession(), studies.get(0).getStudyDateAndTime(), null);
                                // Show the new accession number in both the accession text field and the table
                                initAccessionTextField(newAccession);
                                // Row 0 is the only study in non-batch mode, and model column 2
                                // holds the accession.
                                studyTableModel.setValueAt(newAccession, 0, 2);
                                // Disable the accession text field
                                accessionTextField.setEnabled(false);
                            }
                            catch (Exception ex) {
                                // setSelected does not fire an ActionEvent, so unticking the box
                                // here does not re-enter this listener. The accession field keeps
                                // its text and stays enabled.
                                Wizard.showMessageDialog(EditPatientPanel.this.getParent(), "Ensuring accession number uniqueness failed.\nIf accession number uniqueness is mandatory, please try again.     ", true);
                                ensureUniqueAccessionCheckBox.setSelected(false);
                            }
                        }
                        else {
                            // Restores both the field and the table to the value saved when the
                            // box was ticked.
                            initAccessionTextField(previousAccessionTextFieldContents);
                            studyTableModel.setValueAt(previousAccessionTextFieldContents, 0, 2);
                            accessionTextField.setEnabled(true);
                        }
                    }
                });

                // Determines whether the check should be initially selected and trigger the actionPerformed().
                if (PreferenceManager.getInstance().getPreferenceAsBoolean("importWizardEnsureUniqueAccessionCheckboxChecked", true)) {
                    // During construction this panel has not been added to a container yet. So if
                    // production fails here, getParent() passed to the dialog is null.
                    ensureUniqueAccessionCheckBox.doClick();
                }
            }
        }
        return ensureUniqueAccessionCheckBox;
    }

    /**
     * This method initializes aStudyTablePanel which displays information from each of the studies.
     *
     * @return The intialized JPanel aStudyTablePanel.
     *
     */
    private JPanel initStudyTablePanel() {
        if (studyTablePanel == null) {
            studyTablePanel = new CustomTableScrollPanel("Study Information",true,studyTableModel);
            // Unless the user has the required permission, no column in the table should allow accession values to be shown.
            if (!ImportLocalStudyWizard.displayAccessionInformation()) {
                // The column is hidden, not removed, so model column indexes 1 and 2 stay valid
                // for the renderer and setValueAt.
                ImportLocalStudyWizard.hideTableColumn(studyTablePanel.getTable(), "Accession");
            }
            // Registered for String.class, so only columns whose model reports String as their
            // class get the prefixes and indent.
            studyTablePanel.getTable().setDefaultRenderer(String.class, new StudyTableCellRenderer());
        }
        return studyTablePanel;
    }

    /**
     * This method initializes the localStudyImportMRNPrefix from the TorvodorServer properties.
     * @return The prefix for the MRN.
     *
     */
    private String getLocalStudyImportMRNPrefix() {
        if (localStudyImportMRNPrefix == null) {
            // Defaults to EX when the property is absent. A value longer than two characters is
            // logged and replaced, for example ABC becomes EX. An empty value is kept and hides
            // the checkbox.
            localStudyImportMRNPrefix = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.MRNPrefix","EX");
            final int MAX_MRN_PREFIX_LENGTH = 2;
            if (localStudyImportMRNPrefix.length() > MAX_MRN_PREFIX_LENGTH){
                itsLogger.error("LocalStudyImport.MRNPrefix in TorvodorServer.properties is greater than "
                                + MAX_MRN_PREFIX_LENGTH + " characters in length.  Using the default prefix of EX.");
                localStudyImportMRNPrefix = "EX";
            }
        }
        return localStudyImportMRNPrefix;
    }

    /**
     * Loaded once and cached. It follows the same rules as the MRN prefix: EX when absent, EX when
     * longer than two characters, and an empty value is kept.
     */
    public String getLocalStudyImportAccessionPrefix() {
        if (localStudyImportAccessionPrefix == null) {
            localStudyImportAccessionPrefix = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.AccessionPrefix","EX");
            final int MAX_ACCESSION_PREFIX_LENGTH = 2;
            if (localStudyImportAccessionPrefix.length() > MAX_ACCESSION_PREFIX_LENGTH){
                itsLogger.error("LocalStudyImport.AccessionPrefix in TorvodorServer.properties is greater than "
                                + MAX_ACCESSION_PREFIX_LENGTH + " characters in length.  Using the default prefix of EX.");
                localStudyImportAccessionPrefix = "EX";
            }
        }
        return localStudyImportAccessionPrefix;
    }

    /** Returns The table model used by studyTablePanel.
     * @return The table model used by studyTablePanel
     */
    protected BasicStudyTableModel getStudyTableModel() {
        return studyTableModel;
    }

    /** Creates and initializes the label used to display "Physician:".
     *
     * @return The initialized JLabel.
     */
    private JLabel getPhysicianLabel(){
        if (physicianLabel == null){
            physicianLabel = new JLabel();
            physicianLabel.setText("Physician:");
            // Physician, institution and their fields are shown only when a single study is
            // imported.
            physicianLabel.setVisible(!batch);
        }
        return physicianLabel;
    }

    /** Creates and initializes the label used to display "Sex:"
     * (or whatever has been specified in ClientDisplayUtils).
     *
     * @return The initialized JLabel.
    */
    private JLabel getSexLabel(){
        if (sexLabel == null) {
            sexLabel = new JLabel();
            sexLabel.setText(ClientDisplayUtils.getLabel("Management.Patient.Sex"));
        }
        return sexLabel;
    }

    /** Creates, initializes, and returns the label used to display "MRN:".
     *
     * @return The initialized JLabel.
    */
    private JLabel getPatientIdLabel(){
        if (patientIdLabel == null){
            patientIdLabel = new JLabel();
            patientIdLabel.setText("MRN:");
        }
        return patientIdLabel;
    }

    /** Creates, initializes, and returns the label used to display "Accession:".
     * The label is visible only if the user has permission to view accession information
     * and if the wizard is not being used to import multiple studies.
     *
     * @return The initialized JLabel.
    */
    private JLabel getAccessionLabel(){
        if (accessionLabel == null){
            accessionLabel = new JLabel();
            accessionLabel.setText("Accession:");
            // Hidden both for batch imports and for users without permission to see accession
            // information.
            accessionLabel.setVisible(!batch && ImportLocalStudyWizard.displayAccessionInformation());
        }
        return accessionLabel;
    }

    /**
     * Creates and initializes the label at the bottom of the edit info panel.
     * Used to display text notifying the user whether unique accession numbers are in the process of being produced.
     *
     * @param value The status of unique accession number production.
     * @return The initialized label that displays the status of unique accession number production.
     */
    public JLabel initAccessionGenerationNotification(String value){
        // The label is created once. Its visibility is fixed then, and later calls only change its
        // text.
        if (accessionGenerationNotification == null){
            accessionGenerationNotification = new JLabel();
            // Make the label visible if the wizard is being used to import multiple studies
            // and if the user has permission to view accession information.
            accessionGenerationNotification.setVisible(batch && ImportLocalStudyWizard.displayAccessionInformation());
        }
        accessionGenerationNotification.setText(value);
        return accessionGenerationNotification;
    }

    /**
     * Creates and initializes the label used to display "IPID:".
     * Visible only if ImportLocalStudyWizard.displayIPIDInformation() returns true.
     *
     * @return The initialized JLabel.
     */
    private JLabel getPtIDIssuerLabel() {
        if (ptIDIssuerLabel == null){
            ptIDIssuerLabel = new JLabel();
            ptIDIssuerLabel.setText("IPID:");
            ptIDIssuerLabel.setVisible(ImportLocalStudyWizard.displayIPIDInformation());
        }
        return ptIDIssuerLabel;
    }

    /** Creates and initializes the "patient id" text field.
     *
     * @param id The id to be displayed in the text field.
     * @return The initialized text field aPatientIdTextfield.
     */
    private JTextField initPatientIdTextfield(String id){
       if (patientIdTextfield == null){
           patientIdTextfield = new AutoCompleteTextField(12);
           // setDocument replaces the field's document. It must come before any setText, or that
           // text would be discarded.
           patientIdTextfield.setDocument(new com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument(64));
                patientIdTextfield.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        // Only the first focus of the MRN field unticks the MRN prefix box, and
                        // doClick makes the listener clear mrnPrefix. After that the flag stays
                        // true, so a user who ticks the box again is not overridden on later
                        // focus.
                        if (!includeMRNPrefixHasBeenAutoDisabled) {
                            if (includeMRNPrefixCheckBox.isSelected()) {
                                includeMRNPrefixCheckBox.doClick(); // This will de-check the box
                            }
                            includeMRNPrefixHasBeenAutoDisabled = true;
                        }
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        // Update the MRN column if the user has changed the patient ID
                        updateMRNColumn();
                    }
                });
       }
       patientIdTextfield.setText(id);
    return patientIdTextfield;
    }

    /** Creates and initializes the text field aPtIDIssuerTextField.
     * Visible only if ImportLocalStudyWizard.displayIPIDInformation() returns true.
     *
     * @param thePtIDIssuer The ptIDIssuer to be displayed in the text field.
     * @return The initialized text field aPtIDIssuerTextField.
     */
    private JTextField initPtIDIssuerTextField(String thePtIDIssuer) {
        if (ptIDIssuerTextField == null) {
            ptIDIssuerTextField = new AutoCompleteTextField(12);
            ptIDIssuerTextField.setDocument(new FixedLengthPlainDocument(64));
            ptIDIssuerTextField.setVisible(ImportLocalStudyWizard.displayIPIDInformation());
        }
        ptIDIssuerTextField.setText(thePtIDIssuer);
        return ptIDIssuerTextField;
    }

    /** Creates and initializes the "accession" text field.
     * It is visible only if the user has permissions to view accession information and if the wizard is
     * not being used to import multiple studies.
     * @param accession The accession number to be displayed in the text field.
     * @return The initialized text field aaccessionTextfield.
     */
    protected JTextField initAccessionTextField(String accession){
        // Null becomes empty, so getAccession() never sees null text from this path.
        if (accession == null){
            accession = "";
        }
        if (accessionTextField == null){
            accessionTextField = new AutoCompleteTextField(12);
            // Set before the first setText below for the same reason, so the initial accession
            // goes into this document.
            accessionTextField.setDocument(new FixedLengthPlainDocument(16));
            // Make the accession textfield visible only if the user has permission to view accession information
            // and if the wizard is not being used to import multiple studies.
            if (!batch && ImportLocalStudyWizard.displayAccessionInformation()) {
                accessionTextField.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        // Same one-time rule as the MRN field: the first focus unticks the
                        // accession prefix box through its listener. Later focus leaves the user's
                        // choice alone.
                        if (!includeAccessionPrefixHasBeenAutoDisabled) {
                            if (includeAccessionPrefixCheckBox.isSelected()) {
                                includeAccessionPrefixCheckBox.doClick(); // This will de-check the box
                            }
                            includeAccessionPrefixHasBeenAutoDisabled = true;
                        }
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        // Keeps row 0's accession in the table in step with the field on every
                        // focus loss.
                        studyTableModel.setValueAt(getAccession(), 0, 2);
                    }
                });
            }
            else {
                accessionTextField.setVisible(false);
            }
        }
        // Runs on every call, so this method both creates the field and later updates it.
        accessionTextField.setText(accession);
        return accessionTextField;
    }

    /** Creates and initializes the "Institution name" text field.
     * Visible only if the wizard is not being used to import multiple studies.
     * @param institutionName The Institution name to be displayed in the text field.
     * @return The initialized institution text field.
     */
    private JTextField initInstitutionTextField(String institutionName) {
        if (institutionTextfield == null){
            institutionTextfield = new AutoCompleteTextField(20);
            institutionTextfield.setDocument(new com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument(64));
            institutionTextfield.setVisible(!batch);
        }
        institutionTextfield.setText(institutionName == null ? "" : institutionName);
        return institutionTextfield;
    }

    /** Creates and initializes the text field aphysicianTextField.
     * Visible only if the wizard is not being used to import multiple studies.
     * @param referingPhysicianName The Physician name to be displayed in the text field.
     * @return The initialized physician text field.
     */
    private JTextField initPhysicianTextField(String referingPhysicianName) {
        if (physicianTextfield == null) {
            physicianTextfield = new AutoCompleteTextField(20);
            physicianTextfield.setDocument(new com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument(64));
            physicianTextfield.setVisible(!batch);
        }
        physicianTextfield.setText(referingPhysicianName == null ? "" : referingPhysicianName);
        return physicianTextfield;
    }

    /** Creates and initializes the "DOB:" label.
     *
     * @return The initialized JLabel aDOBLabel.
     */
    private JLabel getDOBLabel() {
        if (dobLabel == null){
            dobLabel = new JLabel();
                dobLabel.setText("DOB:");
        }
        return dobLabel;
    }

    /**
     * Creates and initializes the JComboBox used for selecting/entering the sex.
     *
     * @param patientSex The selected sex.
     * @return The JComboBox.
     */
    private JComboBox<String> initSexCombobox(String patientSex) {
        if (sexComboBox == null){
            sexComboBox = new PatientSexComboBox();
            sexComboBox.setDoubleBuffered(false);
            sexComboBox.setBorder(null);
        }
        // Null or empty input selects the combo box default rather than keeping the previous
        // choice.
        if ( !StringUtils.isNullOrEmpty(patientSex) ){
            sexComboBox.setSelectedSex(patientSex);
        } else{
            sexComboBox.selectDefaultValue();
        }
        return sexComboBox;
    }

    /** Creates and initializes the text field aFamilyNameTextfield.
     *
     * @param personName The PersonName from which the last name should be retrieved and shown in
     * the textfield.
     * @return The initialized aFamilyNameTextfield.
     */
    private JTextField initFamilyNameTextfield(PersonName personName){

        if (familyNameTextfield == null){
            familyNameTextfield = new AutoCompleteTextField(15);
        }
        // A null PersonName, or a null name part, gives an empty field.
        String name = (personName != null)? personName.getFamilyName() : null;
        familyNameTextfield.setText(name == null ? "" : name);
        return familyNameTextfield;

    }

    /** Creates and initializes the text field aGivenNameTextfield.
     *
     * @param personName The PersonName from which the first name should be retrieved and shown in
     * the textfield.
     * @return The initialized aGivenNameTextfield.
     */
    private JTextField initGivenNameTextfield(PersonName personName){

        if (givenNameTextfield == null){
            givenNameTextfield = new AutoCompleteTextField(15);
        }
        String name = (personName != null)? personName.getGivenName(): null;
        givenNameTextfield.setText(name == null ? "" : name);
        return givenNameTextfield;
    }

    /** Creates and initializes the text field aMiddleNameTextfield.
     *
     * @param personName The PersonName from which the middle name should be retrieved and shown in
     * the textfield.
     * @return The initialized aMiddleNameTextfield.
     */
    private JTextField initMiddleNameTextfield(PersonName personName){

        if (middleNameTextField == null){
            middleNameTextField = new AutoCompleteTextField(11);
        }
        String name = (personName != null)? personName.getMiddleName() : null;
        middleNameTextField.setText(name == null ? "" : name);
        return middleNameTextField;
    }

    /** Creates and initializes the text field aNameSuffixTextField.
     *
     * @param personName The PersonName from which the name suffix should be retrieved and shown in
     * the textfield.
     * @return The initialized aNameSuffixTextField.
     */
    private Component initNameSuffixTextfield(PersonName personName) {
        if (nameSuffixTextField == null) {
            nameSuffixTextField = new AutoCompleteTextField(4);
        }
        String name = (personName != null)? personName.getNameSuffix() : null;
        nameSuffixTextField.setText(name == null ? "" : name);
        return nameSuffixTextField;
    }

    /** Creates and initializes the text field aNamePrefixTextField.
     *
     * @param personName The PersonName from which the name prefix should be retrieved and shown in
     * the textfield.
     * @return The initialized aNamePrefixTextField.
     */
    private Component initNamePrefixTextfield(PersonName personName) {
        if (namePrefixTextfield == null) {
            namePrefixTextfield = new AutoCompleteTextField(4);
        }
        String name = (personName != null)? personName.getNamePrefix() : null;
        namePrefixTextfield.setText(name == null ? "" : name);
        return namePrefixTextfield;
    }

    /** Creates and initializes the label aInstitutionLabel used to display "Institution".
     * It is visible only if the wizard is not being used to import multiple studies.
     * @return The initialized JLabel aInstitutionLabel.
     */
    private JLabel getInstitutionLabel() {
        if (institutionLabel == null){
            institutionLabel = new JLabel();
                institutionLabel.setText("Institution:");
                institutionLabel.setVisible(!batch);
        }
        return institutionLabel;
    }

    /**
     * Method initDOBDateField.
     *
     * @param dob The date to be shown in the dates field.
     *
     * @return The initialized text field aDateField.
     */
    private CustomDateChooser initDOBDateField(Date dob) {
        if (patientDOBDateField == null) {
            patientDOBDateField = DateChooserFactory.createJDateChooser();
        }
        patientDOBDateField.setDate(dob);
        return patientDOBDateField;
    }

    /** Returns a String patientName that is the concatenation of the family, given, middle, prefix, and suffix names (in that order),
     * delimited by the character "^".
     *
     * @return aPatientName
     */
    public String getPatientName() {
        String delimiter = "^";
        // DICOM person name order with ^ separators. Example: family DOE, given JOHN and the rest
        // empty gives "DOE^JOHN^^^".
        String patientName = familyNameTextfield.getText() + delimiter +
                givenNameTextfield.getText() + delimiter +
                middleNameTextField.getText() + delimiter +
                namePrefixTextfield.getText() + delimiter +
                nameSuffixTextField.getText();

        return patientName;
    }

    //******** Getter Methods go here. *************

    /** Returns the text from the physician text field.
     * @return The text from the physician text field.
     */
    public String getPhysician() {
        return physicianTextfield.getText();
    }

    /** Returns the date from the dob date field.
     * @return The date from the dob date field.
     */
    public Date getDob() {
        return patientDOBDateField.getDate();
    }

    /** Returns the sex from the sex combo box.
     * @return The String that is the currently- selected sex.
     */
    public String getSex() {
        // Return the selected item (e.g. "M")
        return (String)sexComboBox.getSelectedItem();
    }

    /** Returns the text from the institution text field.
     * @return The text from the institution text field.
     */
    public String getInstitution() {
        return institutionTextfield.getText();
    }

    /** Returns the entered or default patient ID.
     * @return The entered or default patient ID.
     */
    public String getPatientID() {
        // Returns "" rather than null while the field is missing or holds null text.
        if (patientIdTextfield != null && patientIdTextfield.getText() != null) {
            return patientIdTextfield.getText();
        }
        return "";
    }

    /** Returns the text from the ptIDIssuer text field.
     * @return The text from the ptIDIssuer text field.
     */
    public String getPtIDIssuer() {
        return ptIDIssuerTextField.getText();
    }

    /** Returns the accession prefix.
     * @return The accession prefix.
     */
    public String getAccessionPrefix() {
        return accessionPrefix;
    }

    /** Returns the MRN prefix.
     * @return The MRN prefix.
     */
    public String getMRNPrefix() {
        return mrnPrefix;
    }

    /** The entered or default accession.
     * @return The entered or default accession number.
     */
    public String getAccession() {
        if (accessionTextField != null && accessionTextField.getText() != null) {
            return accessionTextField.getText();
        }
        return "";
    }

    /**
     * This method sets the preferred size for the panel and resize all the sub-panels accordingly.
     *
     */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        // Get the layout manager
        FlowLayout layout = (FlowLayout)getLayout();
        // Reserve ten horizontal gaps of the layout
        int panelWidth = preferredSize.width - (layout.getHgap() * 10);
        // allow room for the vertical gap defined in the layout manager.
        int verticalGap = layout.getVgap();
        // With the default vertical gap of 5 this gives a height of 245.
        editInfoPanel.setPreferredSize(new Dimension(panelWidth,250 - verticalGap));
        // Allow some room for the gaps between each text field in the first row,
        // and set the width of patientNamePanel to be wide enough to accommodate these and the text fields.
        patientNamePanel.setPreferredSize(
                new Dimension(panelWidth - 50 ,patientNamePanel.getPreferredSize().height));
        studyTablePanel.setPreferredSize(new Dimension(panelWidth,250 - verticalGap));
        validate();
    }

    /** Updates the displayed fields using the parameters passed.
     *
     * @param selectedPatientDICOMName Used to fill in the name text fields.
     * @param patientSex Used to update the sex combo box.
     * @param dob Used to update the dob dates field.
     * @param referingPhysicianName Used to update the physician name text field.
     * @param institutionName Used to update the institution text field.
     * @param patientID Used to update the patient id text field.
     */
    public void updateFields(DICOMPersonName selectedPatientDICOMName, String patientSex, Date dob, String referingPhysicianName, String institutionName, String patientID, String ptIDIssuer, String accession) {
        // Only the single-byte form of the DICOM name fills the fields. A null name clears all
        // five name fields.
        PersonName aPatientName = (selectedPatientDICOMName != null)? selectedPatientDICOMName.getSingleByte() : null;
        initFamilyNameTextfield(aPatientName);
        initGivenNameTextfield(aPatientName);
        initMiddleNameTextfield(aPatientName);
        initNamePrefixTextfield(aPatientName);
        initNameSuffixTextfield(aPatientName);
        initPatientIdTextfield(patientID);
        initPtIDIssuerTextField(ptIDIssuer);
        initDOBDateField(dob);
        initSexCombobox(patientSex);
        initPhysicianTextField(referingPhysicianName);
        initInstitutionTextField(institutionName);
        // Only fill in the accession if none has been entered yet.
        if (getAccession().isEmpty()) {
            initAccessionTextField(accession);
        }
    }

    /** Enables or disables all of the editable patient information fields. */
    public void enablePatientEdit(boolean enable) {
        patientIdTextfield.setEnabled(enable);
        ptIDIssuerTextField.setEnabled(enable);
        familyNameTextfield.setEnabled(enable);
        givenNameTextfield.setEnabled(enable);
        middleNameTextField.setEnabled(enable);
        namePrefixTextfield.setEnabled(enable);
        nameSuffixTextField.setEnabled(enable);
        patientDOBDateField.setEnabled(enable);
        sexComboBox.setEnabled(enable);
        // Physician, institution and accession fields are not affected by this toggle.
        setIncludeMRNPrefixCheckboxVisibility(enable);
    }

    private void setIncludeMRNPrefixCheckboxVisibility(boolean enable) {
        // Hiding clears mrnPrefix but leaves the checkbox's selected state as it was. Re-enabling
        // then restores the prefix from that retained selection. Each branch acts only when
        // visibility actually changes, so repeated calls with the same flag do nothing.
        if (!enable) {
            if (includeMRNPrefixCheckBox.isVisible()) {
                includeMRNPrefixCheckBox.setVisible(false);
                setMRNPrefixAndUpdateStudyTable(false);
            }
        }
        else {
            // An empty configured prefix keeps the box hidden permanently, matching
            // getIncludeMRNPrefixCheckBox.
            if (!includeMRNPrefixCheckBox.isVisible() && !localStudyImportMRNPrefix.isEmpty()) {
                setMRNPrefixAndUpdateStudyTable(includeMRNPrefixCheckBox.isSelected());
                includeMRNPrefixCheckBox.setVisible(true);
            }
        }
    }

    /**
     * Updates the MRN column to show the value in the MRN text field editor.
     */
    public void updateMRNColumn() {
        // Every row gets the same MRN, because model column 1 is set for all studies at once.
        studyTableModel.setColumnToValue(1, getPatientID());
    }

    /**
     * Places the current prefix at the beginning of any MRN or accession value in the table.
     */
    private class StudyTableCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = -3299577658302718764L;
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Converted to the model index so that dragging columns in the view still puts each
            // prefix on the right column.
            column = table.convertColumnIndexToModel(column);

            if (column == 1) {
                // The prefix is added only at render time; the model keeps the raw value. Example:
                // MRN 12345 with prefix EX is shown as " EX12345" after the indent below.
                setText(mrnPrefix + getText());
            }
            else if (column == 2) {
                setText(accessionPrefix + getText());
            }
            // Indent every cell by one space
            setText(" " + getText());
            return this;
        }
    }

    public String getDefaultIPID() {
        return defaultIpid;
    }


}
