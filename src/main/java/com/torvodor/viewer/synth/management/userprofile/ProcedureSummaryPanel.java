/*
 * Shows one Procedure either read-only or as an editable form inside a titled box, and adds a row
 * that switches the server-wide procedure code to specialty mapping on or off. The owning
 * ProcedurePanel supplies the modality and specialty lists that fill the combos, and it receives
 * each saved procedure through saveOrUpdate. setCurrentItem drives the display: it sets whether
 * fields can be edited and then copies the procedure into the widgets. Save builds a fresh
 * Procedure from the widgets, and Cancel restores the item last passed to the one-argument
 * setCurrentItem. The mapping flag is read at construction and rewritten by a background save, and
 * it decides whether the specialty combo can be edited.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Modality;
import com.zennerel.pacs.services.Procedure;
import com.zennerel.pacs.services.Specialty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

/**
 * Summary panel for viewing and editing a Procedure.
 */
public class ProcedureSummaryPanel extends ManagementPanel.SummaryPanel<Procedure> {

    private static final long serialVersionUID = 4764344043872520842L;
    
    /** Logger object to log ProcedureSummaryPanel related events */
    private static final Logger logger = Logger.getLogger(ProcedureSummaryPanel.class);

    /**
     * Supplies the specialty and modality lists that fill the combos and that are used to match a
     * procedure's values. It also receives save requests and the request to hide the panel after a
     * cancel.
     */
    private ProcedurePanel owners;
    private TitledBorder titleBorder;
    private JPanel mainPanel;
    private PropertyRoundedTextFieldPanel nameField;
    private PropertyRoundedTextFieldPanel codeField;
    private PropertyComboboxPanel<ModalityComboItem> modalityCombo;
    private PropertyCheckBoxPanel airwayCheck;
    private PropertyCheckBoxPanel cspineCheck;
    private PropertyComboboxPanel<SpecialtyComboItem> specialtyCombo;
    private PropertyCheckBoxPanel displayedInListCheck;
    private JButton readingPoolSaveButton;
    private final JButton saveButton;
    private final JButton cancelButton;
    private JComboBox<String> readingPoolMappingCombo;
    private PropertyRoundedTextFieldPanel rvuScaleField;
    /**
     * Read in the constructor and rewritten inside the background worker of
     * saveReadingPoolMappingButtonPressed. updateSpecialtyComboState reads it to decide whether
     * the specialty can be edited.
     */
    private boolean readingPoolMappingEnabled;
    private final static String READINGPOOL_MAPPING_KEY = "Torvodor.EnableProcedureCodeReadingPoolMapping";
    private JPanel readingPoolMappingPanel;
    /**
     * The procedure last passed through the one-argument setCurrentItem. Cancel returns the panel
     * to it, so starting a new or edited item through the two-argument form leaves it unchanged.
     */
    private Procedure oldProcedure;
    /**
     * The procedure now shown or being edited, or null for a new one. saveButtonPressed copies its
     * id, and a null value or a null id marks the save as an insert.
     */
    private Procedure currentProcedure;
    private JPanel editPanel;
    private JPanel helpPanel;
    /**
     * Stored before setProcedure runs, because setProcedure picks widget sizes from it.
     * saveReadingPoolMapping reads it again when it refreshes the specialty combo.
     */
    private boolean canEditFields;
    private JLabel specialtyLabel;
    
    /**
     * Constructor for ProcedureSummaryPanel instances.
     * @param theOwner the calling ProcedurePanel instance
     */
    public ProcedureSummaryPanel(ProcedurePanel theOwner) {
        logger.debug("ProcedureSummaryPanel constructor called.");
        owners = theOwner;
        // This must be read before initGui, which sets the combo to "Yes" or "No" from this flag.
        // A missing preference counts as disabled.
        readingPoolMappingEnabled = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref(READINGPOOL_MAPPING_KEY, false);
        setLayout(new BorderLayout());

        mainPanel = new JPanel(new BorderLayout());
        titleBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(168,191,175)),
                "Procedure",
                TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION,
                new Font("Dialog", Font.BOLD, 12));
        mainPanel.setBorder(titleBorder);

        nameField = new PropertyRoundedTextFieldPanel(new RoundedTextField(new FixedLengthSimpleDocument(128), "", 20));
        nameField.setName("jPanel_ProcedureName");
        codeField = new PropertyRoundedTextFieldPanel(new RoundedTextField(new FixedLengthSimpleDocument(16), "", 20));
        codeField.setName("jPanel_ProcedureCode");
        
        // Kept in a local so the RVU document filter can be attached to it once the GUI is built.
        FixedLengthSimpleDocument rvuDoc = new FixedLengthSimpleDocument(8);
        rvuScaleField = new PropertyRoundedTextFieldPanel(new RoundedTextField(rvuDoc, "", 8));
        rvuScaleField.setName("jPanel_RvuScale");
        specialtyCombo = new PropertyComboboxPanel<>(new JComboBox<>());
        specialtyCombo.setName("jPanel_Specialties");
        modalityCombo = new PropertyComboboxPanel<>(new JComboBox<>());
        modalityCombo.setName("jPanel_Modalities");
        airwayCheck = new PropertyCheckBoxPanel(new JCheckBox());
        airwayCheck.setName("jPanel_Airway");
        cspineCheck = new PropertyCheckBoxPanel(new JCheckBox());
        cspineCheck.setName("jPanel_Cspine");
        readingPoolMappingCombo = new JComboBox<>();
        readingPoolMappingCombo.addItem("Yes");
        readingPoolMappingCombo.addItem("No");
        readingPoolMappingCombo.setName("jPanel_ReadingPoolMapping");
        displayedInListCheck = new PropertyCheckBoxPanel(new JCheckBox());
        displayedInListCheck.setName("jPanel_DisplayInlist");

        saveButton = WidgetFactory.getInstance().getJButton("Save");
        saveButton.setName("jButton_ProcedureSave");
        cancelButton = WidgetFactory.getInstance().getJButton("Cancel");
        cancelButton.setName("jButton_ProcedureCancel");
        readingPoolSaveButton = WidgetFactory.getInstance().getJButton("Save");
        readingPoolSaveButton.setName("jButton_ReadingPoolSave");
        // Starts disabled. The item listener added in initGui enables it only after the user
        // changes the Yes/No choice.
        readingPoolSaveButton.setEnabled(false);
        initGui();       
        
        setPreferredSize(new Dimension(420, 250));
        setMinimumSize(new Dimension(420, 250));
        // RVU scale field: limit to 5 digits followed by 2 decimals
        rvuDoc.setDocumentFilter(new IntegerDocumentFilter());
    }

    /**
     * Wires the button actions and builds the mapping row, the hidden help strip and the
     * label/value grid, then places them in the panel's border layout. The main panel starts
     * hidden until setCurrentItem shows it.
     */
    private void initGui() {

        saveButton.addActionListener((ae) -> saveButtonPressed());
        cancelButton.addActionListener((ae) -> cancelButtonPressed());
        readingPoolSaveButton.addActionListener((ae) -> saveReadingPoolMappingButtonPressed());
        readingPoolMappingPanel = new JPanel(new FlowLayout());
        readingPoolMappingPanel.add(new JLabel("Enable Procedure Code - Specialty Mapping ", JLabel.CENTER));
        readingPoolMappingPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 25, 0));
        readingPoolMappingPanel.add(readingPoolMappingCombo);
        readingPoolMappingPanel.add(readingPoolSaveButton);
        JPanel messagePanel = new JPanel(new BorderLayout());
        messagePanel.add(new JLabel("Note: click Save button to confirm the change"), BorderLayout.BEFORE_LINE_BEGINS);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 20, 120));
        readingPoolMappingPanel.add(messagePanel);
        add(readingPoolMappingPanel, BorderLayout.BEFORE_FIRST_LINE);

        String helpText = "<html><b>Add a new Procedure:</b> Procedure wildcard definitions are allowed, (fields: Procedure Name),\n"
         + "simply use a * to indicate wildcard.";

        helpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPanel dataPanel = new JPanel(new BorderLayout());
        editPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gcLabel1 = getGridConstraints(false, 0, 0);
        gcLabel1.weightx = 0.0;

        int row = 0;
        int left = 0;
        int right = 1;
        
        // Each piece becomes its own JLabel in the left-aligned flow, so a "\n" in the help text
        // starts a new label rather than a line break inside one label.
        String[] textArray = helpText.split("\n");
        
        // Support multiple lines help text
        for (String text : textArray) {
            JLabel helpLabel1 = new JLabel(text);
            helpPanel.add(helpLabel1);
        }
        
        helpPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 20, 120));

        JLabel click = new JLabel("<html> [<font color='#33c4ff'> example</font>]");
        click.setToolTipText("Click Me");
        helpPanel.add(click);

        // Clicking the example label opens a modal explanation dialog. While the pointer is over
        // the label, the whole panel shows a hand cursor, and leaving the label restores the
        // default cursor.
        click.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                String jtext = "<html><span>The only wildcard character allowed is <b>*</b>. A wildcard string is case-sensitive," +
                                " meaning 'B*' will match only a string starting with B, and not match b." +
                                "<br><b>Case: string starts with</b><br>  When the wildcard is put at the end of a string, (i.e. 'Head*'), it represents all Procedures that start with Head.</span></html>";
                JOptionPane.showMessageDialog(null, jtext, "Wildcard Character Usage", JOptionPane.INFORMATION_MESSAGE);
            }
            @Override
            public void mouseEntered(MouseEvent e) {
                ProcedureSummaryPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
            @Override
            public void mouseExited(MouseEvent e) {
                ProcedureSummaryPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        // The form rows start at row 2. GridBagLayout gives no space to empty rows, so rows 0 and
        // 1 add no gap.
        row += 2;

        nameField.selectAll();
        // Each row sets weightx to 0 on its label constraint, so extra width goes to the value
        // column, which keeps the weight of 1 from getGridConstraints.
        GridBagConstraints gcLabel = getGridConstraints(false, left, row);
        gcLabel.weightx = 0.0;
        editPanel.add(new JLabel("Procedure Name"), gcLabel); //$NON-NLS-1$
        editPanel.add(nameField, getGridConstraints(true, right, row++));

        GridBagConstraints gcProcedureCode = getGridConstraints(false, left, row);
        gcProcedureCode.weightx = 0.0;
        editPanel.add(new JLabel("Procedure Code"), gcProcedureCode); //$NON-NLS-1$
        editPanel.add(codeField, getGridConstraints(true, right, row++));

        GridBagConstraints gcModality = getGridConstraints(false, left, row);
        gcModality.weightx = 0.0;
        editPanel.add(new JLabel("Modality"), gcModality); //$NON-NLS-1$
        editPanel.add(modalityCombo, getGridConstraints(false, right, row++));

        GridBagConstraints gcAirway = getGridConstraints(false, left, row);
        gcAirway.weightx = 0.0;
        editPanel.add(new JLabel("Airway"), gcAirway); //$NON-NLS-1$
        editPanel.add(airwayCheck, getGridConstraints(true, right, row++));

        GridBagConstraints gcCSpine = getGridConstraints(false, left, row);
        gcCSpine.weightx = 0.0;
        editPanel.add(new JLabel("CSpine"), gcCSpine); //$NON-NLS-1$
        editPanel.add(cspineCheck, getGridConstraints(true, right, row++));

        GridBagConstraints gcDisplayList = getGridConstraints(false, left, row);
        gcDisplayList.weightx = 0.0;
        editPanel.add(new JLabel("Display in List"), gcDisplayList); //$NON-NLS-1$
        editPanel.add(displayedInListCheck, getGridConstraints(true, right, row++));

        GridBagConstraints gcDifficultyScale = getGridConstraints(false, left, row);
        gcDifficultyScale.weightx = 0.0;
        editPanel.add(new JLabel("Difficulty Scale"), gcDifficultyScale); //$NON-NLS-1$
        editPanel.add(rvuScaleField, getGridConstraints(false, right, row++));

        GridBagConstraints gcSpecialty = getGridConstraints(false, left, row);
        gcSpecialty.weightx = 0.0;
        specialtyLabel = new JLabel("Specialty");
        specialtyLabel.setName("SetDisplayLabelColor");
        editPanel.add(specialtyLabel, gcSpecialty); //$NON-NLS-1$
        editPanel.add(specialtyCombo, getGridConstraints(true, right, row++));
        helpPanel.setVisible(false);
        dataPanel.add(helpPanel, BorderLayout.NORTH);
        dataPanel.add(editPanel, BorderLayout.CENTER);

        mainPanel.add(dataPanel, BorderLayout.NORTH);
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JPanel buttonContainerPanel = new JPanel(new BorderLayout());
        buttonContainerPanel.add(buttonPanel, BorderLayout.BEFORE_LINE_BEGINS);
        mainPanel.add(buttonContainerPanel, BorderLayout.AFTER_LINE_ENDS);
        add(mainPanel, BorderLayout.CENTER);
        mainPanel.revalidate();
        // The selection is set before the item listener is added, so this first selection does not
        // enable the mapping Save button.
        readingPoolMappingCombo.setSelectedItem(readingPoolMappingEnabled ? "Yes" : "No");
        readingPoolMappingCombo.addItemListener(event -> readingPoolSaveButton.setEnabled(true));
        // The form stays hidden until a procedure is shown or editing starts. Only the mapping row
        // is visible at first.
        setMainPanelVisible(false);
    }

    /**
     * Specialties are sorted by display text and NONE is then inserted at index 0. Modalities are
     * first filtered to those shown in the list with a non-empty name, then NONE is added and the
     * list sorted. NONE's empty text sorts before any non-empty name, so it also ends up first.
     * setProcedure relies on this when it resets both combos with index 0.
     */
    public void updateModalityAndSpeciality() {
        List<SpecialtyComboItem> specialties = new ArrayList<>();
        for (Specialty specialty : owners.getSpecialties()) {
            SpecialtyComboItem specialtyComboItem = new SpecialtyComboItem(specialty);
            specialties.add(specialtyComboItem);
        }
        Collections.sort(specialties);
        specialties.add(0, SpecialtyComboItem.NONE);
        
        specialtyCombo.addItems(specialties);

        List<ModalityComboItem> modalities = new ArrayList<>();
        for (Modality modality : owners.getModalities()) {
            if (modality.isDisplayedInList() && !StringUtils.isNullOrEmpty(modality.getName())) {
                ModalityComboItem modalityComboItem = new ModalityComboItem(modality);
                modalities.add(modalityComboItem);
            }
        }
        modalities.add(ModalityComboItem.NONE);
        Collections.sort(modalities);        
        
        modalityCombo.addItems(modalities);
    }

    public static boolean isValidRVU(String rvu) {
        // String.matches needs the whole text to match. Either one digit, with a leading zero
        // allowed, or one to five digits without a leading zero, each followed by an optional
        // point and up to two decimals. For example, "0.25", "4.", "12345.67" and "9" pass, while
        // "05", "123456", "1.234" and the empty string fail.
        return rvu.matches("[0-9](\\.[0-9]{0,2})?|[1-9][0-9]{0,4}(\\.[0-9]{0,2})?");
    }

    private boolean flagToBoolean(String flag) {
        // Only "Y" in either case gives true. Null, "N" and every other value give false, since
        // equalsIgnoreCase returns false for a null argument.
        return "Y".equalsIgnoreCase(flag);
    }

    /**
     * With fill set, the cell stretches horizontally and its internal padding is reduced by 100
     * pixels. Every cell gets 5/5/5/10 insets, a north-west anchor and a weightx of 1, which label
     * rows then set to 0.
     */
    private GridBagConstraints getGridConstraints(boolean fill, int x, int y) {
        GridBagConstraints c = new GridBagConstraints();
        if (fill) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.ipadx = -100;
        }
        c.gridx = x;
        c.gridy = y;
        c.insets = new Insets(5, 5, 5, 10);
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        return c;
    }

    /**
     * Displays the specified procedure in the pane.
     *
     * @param theProcedure the Procedure instance to display
     */
    @Override
    public void setCurrentItem( Procedure theProcedure ) {
        // Only this path records oldProcedure, so the selection made by the owner is what Cancel
        // restores.
        oldProcedure = theProcedure;
        setCurrentItem(theProcedure, false);
    }

    /**
     * Set the specified {@link Procedure} instance as the current item, and
     * enable all fields, to create a new item (or edit an existing item) if the
     * the 'makeEditable' parameter is set to true.
     * 
     * @param theProcedure
     * @param makeEditable
     */
    public void setCurrentItem(Procedure theProcedure, boolean makeEditable) {
        // The id is only turned into a string when debug logging is on. A non-null procedure is
        // expected to have an id here.
        if (logger.isDebugEnabled()) {
            logger.debug("setCurrentItem() called for procedure " + (theProcedure == null ? "null" : theProcedure.getId().toString()) + ".");
        }
        if (makeEditable) {
            helpPanel.setVisible(true);
        }
        // For example, (null, false) hides the form, (null, true) shows a blank "New Procedure"
        // form, and (p, false) shows p read-only.
        setMainPanelVisible(theProcedure != null || makeEditable);
        currentProcedure = theProcedure;
        canEditFields = makeEditable;
        // Editability is applied before the values are copied, so setProcedure sees the new
        // canEditFields when it sizes the widgets.
        makeFieldsEditable(makeEditable);
        setProcedure(theProcedure);
        repaint();
        revalidate();
        logger.debug("setCurrentItem() completed.");
    }

    /**
     * Setup the contents of the 'procedure box area'
     * 
     * @param theProcedure
     */
    private void setProcedure(Procedure theProcedure) {

        // A null procedure gives a blank form. Both combos go to index 0, which holds NONE once
        // updateModalityAndSpeciality has run, and "Display in List" defaults to checked.
        if (theProcedure == null) {
            titleBorder.setTitle("New Procedure");
            nameField.setText("");
            codeField.setText("");
            rvuScaleField.setText("");
            modalityCombo.setSelectedIndex(0);
            specialtyCombo.setSelectedIndex(0);
            // Reset preferred Width
            if (specialtyCombo.isPreferredSizeSet() || specialtyCombo.isMinimumSizeSet()) {
                specialtyCombo.setPreferredSize(null);
                specialtyCombo.setMinimumSize(null);
            }
            // Set specialtyCombo length to original length
            specialtyCombo.setPreferredSize(new Dimension(250, 19));
            airwayCheck.setSelected(false);
            cspineCheck.setSelected(false);
            displayedInListCheck.setSelected(true);
        } else {
            titleBorder.setTitle(theProcedure.getName());
            nameField.setText(theProcedure.getName());
            codeField.setText(theProcedure.getCode());
            // The lookups build new combo items. These count as equal to the listed items with the
            // same display text, because equals compares toString.
            modalityCombo.setSelectedItem(selectedModality(theProcedure));
            specialtyCombo.setSelectedItem(selectedSpecialty(theProcedure));
            // Reset preferred width
            if (specialtyCombo.isPreferredSizeSet() || specialtyCombo.isMinimumSizeSet()) {
                specialtyCombo.setPreferredSize(null);
                specialtyCombo.setMinimumSize(null);
                nameField.setPreferredSize(null);
                nameField.setPreferredSize(null);
            }
            // Editable mode fixes the specialty combo at 250x21 and the name field at 250x20.
            // Read-only mode gives the specialty combo a 310x120 preferred size.
            if (canEditFields) {
                // Editable widgets need a different (shorter) size than readonly ones
                specialtyCombo.setPreferredSize(new Dimension(250, 21));
                specialtyCombo.setMinimumSize(new Dimension(250, 21));
                nameField.setPreferredSize(new Dimension(250, 20));
                nameField.setMinimumSize(new Dimension(250, 20));
            } else {
                specialtyCombo.setPreferredSize(new Dimension(310, 120)); 
            }
            
            
            airwayCheck.setSelected(flagToBoolean(theProcedure.getAirway()));
            cspineCheck.setSelected(flagToBoolean(theProcedure.getCspine()));
            // A null displayed-in-list value shows as unchecked.
            displayedInListCheck.setSelected(theProcedure.isDisplayedInList() != null && theProcedure.isDisplayedInList().booleanValue());
            // A stored value such as 12.5 is shown as "12.5" through Double.toString. A null value
            // clears the field.
            rvuScaleField.setText(theProcedure.getWorkUnit1() != null ? theProcedure.getWorkUnit1().toString() : "");
        }
    }
    
    private void makeFieldsEditable(boolean makeEditable){
        if(makeEditable){
            // The focus request is queued on the event thread so it runs after the current event
            // and the visibility changes made in this call.
            SwingUtilities.invokeLater(() -> nameField.requestFocus());
        }
        nameField.setEditable(makeEditable);
        codeField.setEditable(makeEditable);
        rvuScaleField.setEditable(makeEditable);
        modalityCombo.setEditable(makeEditable);
        updateSpecialtyComboState(makeEditable);
        airwayCheck.setEditable(makeEditable);
        cspineCheck.setEditable(makeEditable);
        displayedInListCheck.setEditable(makeEditable);
        // Save and Cancel appear only while editing, so a read-only view shows no buttons.
        saveButton.setVisible(makeEditable);
        cancelButton.setVisible(makeEditable);
    }

    /**
     * The specialty can be edited only when the form is in edit mode and the mapping is enabled.
     * In every other case the combo is shown as a label, and the mapping flag is passed on to it,
     * and the field label is enabled only when the mapping is on.
     */
    private void updateSpecialtyComboState(boolean makeEditable) {
        if (makeEditable && readingPoolMappingEnabled) {
            specialtyCombo.setEditorState(true);
            specialtyCombo.setLabelState(false, false);
            specialtyLabel.setEnabled(true);
        } else {
            specialtyCombo.setLabelState(true, readingPoolMappingEnabled);
            specialtyCombo.setEditorState(false);
            specialtyLabel.setEnabled(readingPoolMappingEnabled);
        }        
    }

    /**
     * Wraps a Modality for the combo. Its display text is the name, or empty for NONE, and
     * ordering and equality both use that text.
     */
    private static class ModalityComboItem implements Comparable<ModalityComboItem> {
        public static ModalityComboItem NONE = new ModalityComboItem(null);
        private Modality modality;

        public ModalityComboItem(Modality modality) {
            this.modality = modality;
        }

        @Override
        public String toString() {
            return (modality == null) ? "" : modality.getName();
        }

        public Modality getModality() {
            return modality;
        }

        @Override
        public int compareTo(ModalityComboItem that) {
            // Plain String ordering is case-sensitive, so "CT" sorts before "MR" and "MR" sorts
            // before "ct".
            return this.toString().compareTo(that.toString());
        }

        @Override
        public boolean equals(Object obj) {
            // Two items built from different Modality objects count as equal when their names
            // match.
            return this.toString().equals(obj.toString());
        }
    }

    /**
     * Wraps a Specialty shown as "display name (code)", with empty text for NONE. Ordering and
     * equality both use that text.
     */
    private static class SpecialtyComboItem implements Comparable<SpecialtyComboItem> {

        public static SpecialtyComboItem NONE = new SpecialtyComboItem(null);
        private Specialty specialty;

        public SpecialtyComboItem(Specialty specialty) {
            this.specialty = specialty;
        }

        @Override
        public String toString() {
            return (specialty == null) ? "" : specialty.getDisplayName() + " (" + specialty.getSpecialtyCode() + ")";
        }

        public Specialty getSpecialty() {
            return specialty;
        }

        @Override
        public int compareTo(SpecialtyComboItem that) {
            return this.toString().compareTo(that.toString());
        }

        @Override
        public boolean equals(Object that) {
            return this.toString().equals(that.toString());
        }
    }
    
    /**
     * The checks run in order: name, code, then modality. The first one that fails shows an error
     * dialog on the event thread, moves focus to that field and returns false.
     */
    public boolean isValidData() {
        if ( StringUtils.isNullOrEmpty(nameField.getText()) ) {
            SynthDialog.showMessageDialogInEventThread("Procedure name is required.", "Procedure Error", JOptionPane.ERROR_MESSAGE);
            nameField.requestFocus();
            return false;
        }
        if ( StringUtils.isNullOrEmpty(codeField.getText()) ) {
            SynthDialog.showMessageDialogInEventThread("Procedure code is required.", "Procedure Error", JOptionPane.ERROR_MESSAGE);
            codeField.requestFocus();
            return false;
        }
        // A modality counts as missing when nothing is selected, when NONE is selected (compared
        // by identity), or when the selected item's text is empty.
        if ( modalityCombo.getSelectedItem() == null || modalityCombo.getSelectedItem() == ModalityComboItem.NONE || StringUtils.isNullOrEmpty(modalityCombo.getSelectedItem().toString()) ) {
            SynthDialog.showMessageDialogInEventThread("Procedure modality is required.", "Procedure Error", JOptionPane.ERROR_MESSAGE);
            modalityCombo.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Builds a new Procedure from the widgets instead of changing currentProcedure, and passes it
     * to the owner. The panel is then made visible and the help strip hidden whether or not
     * validation passed.
     */
    private void saveButtonPressed() {
        if ( isValidData() ) {
            Procedure procedure = new Procedure();
            procedure.setName(nameField.getText());
            procedure.setCode( (StringUtils.isNullOrEmpty(codeField.getText()) )? null : codeField.getText() );
            procedure.setModality(((ModalityComboItem)modalityCombo.getSelectedItem()).getModality());
            procedure.setAirway(airwayCheck.isSelected() ? "Y" : "N");
            procedure.setCspine(cspineCheck.isSelected() ? "Y" : "N");
            // NONE is compared by identity and saved as no specialty. Any other selection is cast
            // to SpecialtyComboItem and its Specialty is used.
            if (specialtyCombo.getSelectedItem() == SpecialtyComboItem.NONE) {
                procedure.setSpecialty(null);
             }  else {
                 SpecialtyComboItem selectedSpecialtyComboItem = (SpecialtyComboItem) specialtyCombo.getSelectedItem();
                 procedure.setSpecialty( selectedSpecialtyComboItem.getSpecialty() );
             }
            procedure.setDisplayedInList(displayedInListCheck.isSelected() ? Boolean.TRUE : Boolean.FALSE);
            // An empty RVU field leaves workUnit1 unset. Text accepted by the filter parses
            // directly, so "4." becomes 4.0 and "12.5" becomes 12.5. A parse failure is only
            // logged, and the save goes ahead without the value.
            try {
                if(!StringUtils.isNullOrEmpty(rvuScaleField.getText())){
                    procedure.setWorkUnit1(Double.parseDouble(rvuScaleField.getText()));
                }
            } catch(NumberFormatException nfe) {
                logger.error("saveButtonPressed() encountered an exception converting the RVU Scale from String to Double.", nfe);
            } catch(Exception e) {
                logger.error("saveButtonPressed() encountered an exception processing the RVU Scale field.", e);
            }
                        
            boolean isNew;

            // The id of the item being edited is copied onto the new object. A null
            // currentProcedure or a null id makes this an insert, otherwise it is an update.
            if(currentProcedure == null) {
                isNew = true;
            } else {
                procedure.setId(currentProcedure.getId());
                isNew = (currentProcedure.getId() == null) ? true : false;
            }
            
            owners.saveOrUpdate(procedure, isNew);
        }        
        setVisible(true);
        helpPanel.setVisible(false);
    }
    
    /**
     * Shows a spinner and writes the combo's text ("Yes" or "No", or "false" if nothing is
     * selected) to the server property in a SwingWorker. It then reads the flag back into
     * readingPoolMappingEnabled. done() runs on the event thread, applies the result and always
     * closes the spinner.
     */
    public void saveReadingPoolMappingButtonPressed() {
        SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            public String doInBackground() {
                String updatedStatus = "";
                try {
                    // If an exception is thrown, the method still returns whatever updatedStatus
                    // held by then: an empty string, or the selected text if the failure came
                    // after it was read. done() passes that value on, and the Save button is
                    // re-enabled so the user can try again.
                    updatedStatus = readingPoolMappingCombo.getSelectedItem() != null ? readingPoolMappingCombo.getSelectedItem().toString() : "false";
                    ServerConfiguration config = PreferenceManager.getInstance().getServerConfiguration();
                    config.updateTorvodorServerProperty(READINGPOOL_MAPPING_KEY, updatedStatus);
                    readingPoolMappingEnabled = config.getBooleanPref(READINGPOOL_MAPPING_KEY, false);
                } catch (Exception e) {
                    readingPoolSaveButton.setEnabled(true);
                    logger.error("saveReadingPoolMappingButtonPressed() encountered exception while saving the Procedurecode-Readingpool mapping : ", e);
                }
                return updatedStatus;
            }

            @Override
            public void done() {
                try {
                    saveReadingPoolMapping(this.get());
                } catch (Exception e) {
                    logger.error("Failed to save ReadingPool mapping. done() encountered an error.", e);
                } finally {
                    spinningProgressIndicator.dispose();
                }
            }
        };
        worker.execute();
    }

    /**
     * Refreshes the specialty combo from the flag re-read by the worker, and sets the combo to the
     * saved choice. The Save button is disabled last, because setting the selection can fire the
     * item listener, which enables the button again.
     */
    public void saveReadingPoolMapping(String updatedStatus) {
        if (updatedStatus != null) {
            boolean stringToBoolean = StringUtils.stringToBoolean(updatedStatus);
            updateSpecialtyComboState(canEditFields);
            readingPoolMappingCombo.setSelectedItem(stringToBoolean ? "Yes" : "No");
            // Disable Save button
            readingPoolSaveButton.setEnabled(false);
            editPanel.revalidate();
            editPanel.repaint();
        }
    }

    /**
     * Shows the procedure last selected by the owner, read-only. The owner then decides whether
     * the panel should stay visible.
     */
    public void cancelButtonPressed() {
        setCurrentItem(oldProcedure, false);
        owners.hidePanelIfNoSelection();
        helpPanel.setVisible(false);
    }
    
    /**
     * Matches by modality id among the modalities shown in the list, and the last match wins. The
     * result is null when the procedure has no modality or its modality is not shown in the list.
     */
    private ModalityComboItem selectedModality(Procedure procedure) {
        ModalityComboItem modalityComboItem;
        ModalityComboItem selectedModalityComboItem = null;
        for (Modality modality : owners.getModalities()) {
            if (modality.isDisplayedInList()) {
                modalityComboItem = new ModalityComboItem(modality);
                if (procedure.getModality() != null && modality.getId() != null && modality.getId().equals(procedure.getModality().getId())) {
                    selectedModalityComboItem = modalityComboItem;
                }
            }
        }
        return selectedModalityComboItem;
    }
    
    /**
     * Matches by specialty code, and the last match wins. The result is NONE when the procedure
     * has no specialty or no listed specialty has its code.
     */
    private SpecialtyComboItem selectedSpecialty(Procedure procedure) {
        SpecialtyComboItem selectedSpecialtyComboItem = null;        
        for (Specialty specialty : owners.getSpecialties()) {
            SpecialtyComboItem specialtyComboItem = new SpecialtyComboItem(specialty);
            if (procedure.getSpecialty() != null && specialty.getSpecialtyCode().equals(procedure.getSpecialty().getSpecialtyCode())) {
                selectedSpecialtyComboItem = specialtyComboItem;
            }
        }
        if ( selectedSpecialtyComboItem == null){
            selectedSpecialtyComboItem = SpecialtyComboItem.NONE;
        }
        return selectedSpecialtyComboItem;
    }
    
    /**
     * Allow validation for RVU Scale values which are either a single digit [0..9] with up to 2 decimal
     * places (e.g., 0, 4.5), or a number with maximum 5 digits and 2 decimal places (e.g., 40, 200.55, 1234.25, 99999.99)
     */
    public static class IntegerDocumentFilter extends DocumentFilter {
        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {

            Document doc = fb.getDocument();
            String currentText = doc.getText(0, doc.getLength());
            String newText = null;
            
            // Build the text the document would hold after the change
            newText = currentText.substring(0, offset) + (text == null ? "" : text) + currentText.substring(offset + length);
            if (isValidRVU(newText)) {
                super.replace(fb, offset, length, text, attr);
            } else if (newText.isEmpty()) {
                // All text cleared
                super.replace(fb, offset, length, newText, attr);
            }
        }
    }

    /**
     * Only the form is toggled. The mapping row is set visible every time this is called.
     */
    public void setMainPanelVisible(boolean flag) {
        mainPanel.setVisible(flag);
        readingPoolMappingPanel.setVisible(true);
    }
}
