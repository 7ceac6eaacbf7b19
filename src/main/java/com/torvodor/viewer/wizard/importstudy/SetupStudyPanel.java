/*
 * Swing panel for the select-patient step: shows the patient details of the first study being
 * imported, a search form with a results table of matching server patients, and a table of all the
 * studies. The constructor builds every child panel once through lazy init methods, pre-filling
 * the search form from the first study, so the getters and setPreferredSize can rely on the fields
 * being set. The descriptor reads the search filters through the public getters, listens on the
 * search button and fills the table through getPatientTableModel. setPreferredSize then sizes all
 * child panels from the width the wizard gives.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.CustomTableScrollPanel;
import com.torvodor.viewer.synth.ui.common.PatientSexComboBox;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;
import com.zennerel.calendar.CustomDateChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

/**
 * Panel showing the patient information of the studies, a search for
 * matching patients on the server and the study table.
 */
public class SetupStudyPanel extends JPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Multiplier on the layout's horizontal gap that is subtracted from the given width in
     * setPreferredSize.
     */
    private static final int RIGHT_PADDING = 10;

    private JPanel patientInfoPanel;

    private JPanel matchingPatientPanel;

    private CustomTableScrollPanel studyTablePanel;

    private JPanel searchPatientPanel;

    private AutoCompleteTextField patientNameFilterTextField;
    
    private PatientSexComboBox patientSexComboBox;

    private CustomDateChooser patientDOBDateField;

    private JButton patientSearchButton;

    private JTable patientTable;

    private JScrollPane patientTableScrollPane;

    /**
     * @param studies the studies to set up; the first one supplies the patient details
     */
    public SetupStudyPanel(ArrayList<OSCStudySummary> studies)
    {
        super();
        initComponents(studies);
    }

    /**
     * The studies list must hold at least one entry; an empty list makes get(0) throw and the
     * panel cannot be built.
     */
    private void initComponents(ArrayList<OSCStudySummary> studies)
    {
        setLayout(new FlowLayout(FlowLayout.LEFT));

        // Patient details are taken from the first study.
        OSCStudySummary defaultStudy = studies.get(0);
        // Display name is the family name, then a space and the given name when present. Example:
        // family "DOE" and given "JANE" give "DOE JANE"; family "DOE" alone gives "DOE".
        StringBuilder displayPatientName = new StringBuilder();
        String familyName = defaultStudy.getDICOMPatientName().getSingleByte().getFamilyName();
        String givenName = defaultStudy.getDICOMPatientName().getSingleByte().getGivenName();
        if (familyName != null)
        {
            displayPatientName.append(familyName);
        }
        if (givenName != null)
        {
            displayPatientName.append(" ");
            displayPatientName.append(givenName);
        }
        
        // Added in this order, so the FlowLayout shows patient details, then the search area, then
        // the study table; the info panel gets the formatted DOB text while the search form gets
        // the Date.
        add(initPatientInfoPanel(defaultStudy.getPatientSex(), displayPatientName.toString(), defaultStudy.getPatientBirthDateFormatted()));
        add(initMatchingPatient(defaultStudy.getPatientSex(), displayPatientName.toString(), defaultStudy.getPatientBirthDate()));
        add(initStudyTablePanel(studies));
    }

    private JPanel initStudyTablePanel(ArrayList<OSCStudySummary> studies)
    {
        if (studyTablePanel == null)
        {
            TableModel tableModel = new BasicStudyTableModel(studies);
            studyTablePanel = new CustomTableScrollPanel("Study Information", true, tableModel);

            // The Accession column is hidden when the wizard setting says accession information is
            // not displayed.
            if (!ImportLocalStudyWizard.displayAccessionInformation())
            {
                ImportLocalStudyWizard.hideTableColumn(studyTablePanel.getTable(), "Accession");
            }
        }
        return studyTablePanel;
    }

    private JScrollPane getPatientTableScrollpane()
    {
        // Creates a new scroll pane on every call and stores it in the field that setPreferredSize
        // sizes; it is called once, from the guarded initMatchingPatient.
        patientTableScrollPane = new JScrollPane();
        patientTableScrollPane.setViewportView(getPatientTable());
        return patientTableScrollPane;
    }

    private JTable getPatientTable()
    {
        if (patientTable == null)
        {
            // getPatientTableModel later casts this table's model to PatientTableModel, so the
            // factory's table must use that model.
            patientTable = PatientTableFactory.createTable();

            // The IPID column is hidden when the wizard setting says IPID information is not
            // displayed.
            if (!ImportLocalStudyWizard.displayIPIDInformation())
            {
                ImportLocalStudyWizard.hideTableColumn(patientTable, "IPID");
            }
        }
        return patientTable;
    }

    private JButton patientSearchButton()
    {
        if (patientSearchButton == null)
        {
            patientSearchButton = new JButton();
            patientSearchButton.setText("Search");
        }
        return patientSearchButton;
    }

    private JTextField getPatientNameTextField()
    {
        if (patientNameFilterTextField == null)
        {
            patientNameFilterTextField = new AutoCompleteTextField(20);
        }
        return patientNameFilterTextField;
    }

    private JPanel initMatchingPatientSearchPanel(String patientSex, String patientName, Date patientDOB)
    {
        if (searchPatientPanel == null)
        {
            searchPatientPanel = new JPanel();
            searchPatientPanel.setLayout(new GridBagLayout());

            // One reused constraints object lays the form out as a single row, with each label and
            // field placed by an increasing gridx from 0 to 6.
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 4);
            c.anchor = GridBagConstraints.WEST;
            c.ipadx = 2;

            c.gridx = 0;
            searchPatientPanel.add(new JLabel("Patient Name:"), c);
            c.gridx = 1;
            JTextField pNameTF = getPatientNameTextField();
            pNameTF.setText(patientName);
            searchPatientPanel.add(pNameTF, c);
            c.gridx = 2;
            searchPatientPanel.add(new JLabel("DOB:"), c);
            c.gridx = 3;
            CustomDateChooser pDobDC = getPatientDOBTextField();
            pDobDC.setDate(patientDOB);
            searchPatientPanel.add(pDobDC, c);
            c.gridx = 4;
            searchPatientPanel.add(new JLabel(ClientDisplayUtils.getLabel("Management.Patient.Sex")), c);
            c.gridx = 5;             
            PatientSexComboBox pSexCB = getPatientSexComboBox();
            // A known sex from the study pre-selects the combo box; null or empty falls back to
            // its default entry.
            if (patientSex != null && !patientSex.isEmpty())
            {
                pSexCB.setSelectedSex(patientSex);
            }
            else
            {
                pSexCB.selectDefaultValue();
            }
            // Wider right inset keeps a 20 pixel gap between the sex box and the search button; it
            // is reset to zero for the button.
            c.insets = new Insets(0, 0, 0, 20);
            searchPatientPanel.add(pSexCB, c);
            c.gridx = 6;
            c.insets = new Insets(0, 0, 0, 0);            
            // Only the button gets a horizontal weight, so extra width goes to its cell and the
            // fields stay packed to the left.
            c.weightx = 1;
            searchPatientPanel.add(patientSearchButton(), c);
        }
        return searchPatientPanel;
    }

    private PatientSexComboBox getPatientSexComboBox()
    {
        if (patientSexComboBox == null)
        {
            patientSexComboBox = new PatientSexComboBox();
        }
        return patientSexComboBox;
    }

    private CustomDateChooser getPatientDOBTextField()
    {
        if (patientDOBDateField == null)
        {
            patientDOBDateField = DateChooserFactory.createJDateChooser();
        }

        return patientDOBDateField;
    }

    private JPanel initMatchingPatient(String patientSex, String patientName, Date patientDOB)
    {
        if (matchingPatientPanel == null)
        {
            matchingPatientPanel = new JPanel();
            matchingPatientPanel.setBorder(BorderFactory.createTitledBorder(null, "Search Merge PACS for Patient",
                    TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));
            matchingPatientPanel.setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 10, 0, 0);
            // The search form spans the full row and stretches horizontally only.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            matchingPatientPanel.add(initMatchingPatientSearchPanel(patientSex, patientName, patientDOB), c);
            
            c.insets = new Insets(10, 10, 0, 0);
            // The results table takes every remaining row and, with weighty 1 and BOTH fill,
            // absorbs all spare height of the panel.
            c.gridheight = GridBagConstraints.REMAINDER;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            matchingPatientPanel.add(getPatientTableScrollpane(), c);            
        }
        return matchingPatientPanel;
    }

    private JPanel initPatientInfoPanel(String patientSex, String patientName, String patientDOB)
    {
        if (patientInfoPanel == null)
        {
            patientInfoPanel = new JPanel();
            patientInfoPanel.setBorder(BorderFactory.createTitledBorder(null, "Patient Information",
                    TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)));
            patientInfoPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            patientInfoPanel.add(initALabel("Name: "));

            JLabel patientNameLabel = new JLabel();
            // Null values show fixed fallback text instead of an empty label; the sex text comes
            // from ClientDisplayUtils.
            patientNameLabel.setText(patientName == null ? "Name Not Known" : patientName);
            patientInfoPanel.add(patientNameLabel);

            patientInfoPanel.add(initALabel(" DOB: "));

            JLabel patientDobLabel = new JLabel();
            patientDobLabel.setText(patientDOB == null ? "Unknown DOB" : patientDOB);
            patientInfoPanel.add(patientDobLabel);

            patientInfoPanel.add(initALabel(ClientDisplayUtils.getLabel("Management.Patient.Sex")));

            JLabel sexDataLabel = new JLabel();
            sexDataLabel.setText(ClientDisplayUtils.getFormattedSex(patientSex));
            patientInfoPanel.add(sexDataLabel);
        }
        return patientInfoPanel;
    }

    private JLabel initALabel(String text)
    {
        JLabel nameLabel = new JLabel();
        nameLabel.setText(text);

        // Bold version of the label's default font.
        Font textFont = new Font(nameLabel.getFont().getFontName(), Font.BOLD, nameLabel.getFont().getSize());
        nameLabel.setFont(textFont);

        return nameLabel;
    }

    protected PatientTableModel getPatientTableModel()
    {
        // Valid only after the constructor has built patientTable; before that the field is null.
        return (PatientTableModel) patientTable.getModel();
    }

    @Override
    public void setPreferredSize(Dimension preferredSize)
    {
        super.setPreferredSize(preferredSize);

        // Assumes the layout is still the FlowLayout set in initComponents; another layout makes
        // this cast throw.
        FlowLayout layout = (FlowLayout) getLayout();

        // Reduce the width of the components by a multiple of the
        // horizontal gap between panel components.
        int panelWidth = preferredSize.width - (layout.getHgap() * RIGHT_PADDING);
        int verticalGap = layout.getVgap();

        patientInfoPanel.setPreferredSize(new Dimension(panelWidth, 50 - verticalGap));
        // The search form and results scroll pane sit inside matchingPatientPanel, so their
        // heights must fit within its height.
        searchPatientPanel.setPreferredSize(new Dimension(panelWidth, 40));
        patientTableScrollPane.setPreferredSize(new Dimension(panelWidth, 160));
        matchingPatientPanel.setPreferredSize(new Dimension(panelWidth, 200 - verticalGap));
        studyTablePanel.setPreferredSize(new Dimension(panelWidth, 250 - verticalGap));
        // Re-lays out the children so the new preferred sizes take effect.
        validate();
    }

    public void addSearchActionListener(ActionListener listener)
    {
        // The button is created in the constructor, so listeners can be added any time after
        // construction.
        patientSearchButton.addActionListener(listener);
    }
    
    public void removeSearachActionListener(ActionListener listener)
    {
        patientSearchButton.removeActionListener(listener);
    }
    
    protected Object getPatientSearchButton()
    {
        // Returned for identity comparison with an event source, as the descriptor's listener
        // does.
        return patientSearchButton;
    }
    
    public String getPatientName()
    {
        return patientNameFilterTextField.getText();
    }
    
    public String getSearchDOB()
    {
        // Null when no date is chosen, which the search treats as no DOB filter; otherwise an
        // eight-digit yyyyMMdd string.
        String aStartDate = null;        
        SimpleDateFormat aDateFormatter = new SimpleDateFormat("yyyyMMdd");
        if (patientDOBDateField.getDate() != null)
        {
            aStartDate = aDateFormatter.format(patientDOBDateField.getDate());
        }
        return aStartDate;
    }
    
    public String getSelectedPatientSex()
    {        
        // Returns "" for the "not specified" and "not known" entries so the search drops the sex
        // filter; any other entry is converted from its display text to its abbreviation.
        return (patientSexComboBox.isNotspecifiedSelected() || (patientSexComboBox.isNotKnownSelected())) ? "" : ClientDisplayUtils.getSexAbbreviationFromFormattedSex(patientSexComboBox.getSelectedItem().toString());
    }

}
