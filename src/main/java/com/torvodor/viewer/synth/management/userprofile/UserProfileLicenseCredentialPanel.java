/*
 * Edits a user profile's licensed regions, modalities, accredited facilities, specialties with
 * their skill and rate, default rate and reserve capacity, plus the facility-specialty restriction
 * and availability lists. Four pick tables are filled by SwingWorkers, and their done() callbacks
 * select the rows already recorded in the profile and set the matching "All" checkboxes.
 * Restrictions and availabilities are edited as working copies through
 * UserProfileFacilitySpecialtyPanel dialogs. The facility-specialty pairs these dialogs offer come
 * from the current table selections, and availability is further narrowed by the restrictions.
 * Nothing is written back to the UserProfile until validateData() parses the text fields, commits
 * any open cell edit and, only when every check passes, replaces the profile's lists.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.userprofile.PickTable.ColumnDef;
import com.torvodor.viewer.synth.management.userprofile.PickTable.ColumnEvent;
import com.torvodor.viewer.synth.management.userprofile.ProcedureSummaryPanel.IntegerDocumentFilter;
import com.torvodor.viewer.synth.management.userprofile.UserProfileFacilitySpecialtyPanel.FacilitySpecialty;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.Facility;
import com.zennerel.pacs.services.Modality;
import com.zennerel.pacs.services.Specialty;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileAvailability;
import com.zennerel.pacs.services.UserProfileFacilitySpecialty;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.pacs.services.UserProfileSpecialty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class UserProfileLicenseCredentialPanel extends JPanel {
    private static final long serialVersionUID = 3071932701413589088L;

    private static final Logger logger = Logger.getLogger(UserProfileLicenseCredentialPanel.class);

    /**
     * Single-column layout shared by reference with the region, facility and modality tables
     * below.
     */
    private static final ColumnDef[] nameTableColumns = new ColumnDef[] {
            new ColumnDef("Name", 150, 150, 300, true) };
    private static final ColumnDef[] regionsTableColumns = nameTableColumns;
    private static final ColumnDef[] facilitiesTableColumns = nameTableColumns;
    private static final ColumnDef[] modalitiesTableColumns = nameTableColumns;
    /**
     * Three columns for the specialty table; the indexes 0, 1 and 2 used by specialtiesTableEvent
     * refer to Name, Skill and Rate in this order.
     */
    private static final ColumnDef[] specialtiesTableColumns = new ColumnDef[] {
            new ColumnDef("Name", 50, 120, 200, true),
            new ColumnDef("Skill", 30, 20, 50, false),
            new ColumnDef("Rate", 30, 20, 50, false),
    };

    /**
     * Validation result shared between validateData() and the specialty cell editor.
     * validateData() resets it to true, and a rejected text field or a rejected skill or rate cell
     * sets it to false, which keeps the profile from being updated.
     */
    private boolean isValidProfileData;

    /**
     * Supplies the name passed to the restrictions and availability dialogs; when no provider is
     * given, the dialogs receive "user".
     */
    public static interface NameProvider {
        String getName();
    }

    public static interface Listener {
        void initialized(boolean success);
    }

    /**
     * Plain ColumnEvent with no overrides, also used through regionsTableEvent for the String rows
     * of the regions table.
     */
    private final ColumnEvent<String> stringTableEvent = new ColumnEvent<String>();
    private final ColumnEvent<String> regionsTableEvent = stringTableEvent;
    /**
     * Shows each modality by its name in the single column.
     */
    private final ColumnEvent<Modality> modalitiesTableEvent = new ColumnEvent<Modality>() {
        @Override
        public Object getValue(PickTable<Modality> source, Modality item, int col) {
            return item.getName();
        }
    };
    private final ColumnEvent<Facility> facilitiesTableEvent = new ColumnEvent<Facility>() {
        @Override
        public Object getValue(PickTable<Facility> source, Facility item, int col) {
            return item.getName();
        }

        @Override
        public void itemSelected(PickTable<Facility> source, Facility item, boolean isSelected) {
            // Both buttons depend on the facility and specialty selections, so a selection change
            // in either table refreshes them.
            updateButtonState();
        }
    };
    /**
     * Maps specialty rows onto the Name, Skill and Rate columns and checks edits to the last two
     * before storing them on the row object.
     */
    private final ColumnEvent<UserProfileSpecialty> specialtiesTableEvent = new ColumnEvent<UserProfileSpecialty>() {
        @Override
        public Object getValue(PickTable<UserProfileSpecialty> source, UserProfileSpecialty item, int col) {
            Object value = null;
            switch (col) {
                case 0:
                    // The display name is looked up in specialtiesMap, which
                    // populateSpecialties(List) fills with every specialty it places in the table.
                    value = getSpecialty(item.getSpecialtyCode()).getDisplayName();
                    break;
                case 1:
                    value = item.getProficiency();
                    break;
                case 2:
                    value = item.getDifficultyPerHour();
                    break;
            }
            return value;
        }

        @Override
        public void setValue(PickTable<UserProfileSpecialty> source, UserProfileSpecialty item, int col, Object value) {
            try {
                String valueString = value == null ? null : value.toString();
                // The length check applies only to all-digit strings; text with other characters
                // skips it and is handled by the parse or the rate check below.
                if (valueString != null && valueString.matches("\\d+")) {
                    // Ten digits is the width of Integer.MAX_VALUE (2147483647). A ten-digit value
                    // above it, such as 9999999999, passes here but makes Integer.valueOf throw,
                    // and the catch below reports that as a digits error.
                    if (valueString.trim().length() > 10) {
                        SynthDialog.showMessageDialogInEventThread("The "
                                + (col == 1 ? "skill" : "rate") + " should contain maximum 10 digits.", "Data Validation",
                                JOptionPane.ERROR_MESSAGE);
                        isValidProfileData = false;
                        // Returning here leaves the row's previous value in place.
                        return;
                    }
                }
                switch (col) {
                    case 1: {
                        // An empty or null cell clears the skill to null rather than storing zero.
                        Integer valueInteger = StringUtils.isNullOrEmpty(valueString) ? null : Integer.valueOf(valueString);
                        item.setProficiency(valueInteger);
                        break;
                    }
                    case 2: {
                        // The boolean from ProcedureSummaryPanel.isValidRVU decides whether the
                        // rate is stored; a rejected rate leaves the row's earlier value.
                        boolean validRVU = ProcedureSummaryPanel.isValidRVU(valueString);
                        if (validRVU) {
                            // Empty input stores null; anything else is parsed as a Double, and a
                            // NumberFormatException from that lands in the catch below.
                            Double valueDouble = StringUtils.isNullOrEmpty(valueString) ? null : Double
                                    .valueOf(valueString);
                            item.setDifficultyPerHour(valueDouble);
                        } else {
                            SynthDialog.showMessageDialogInEventThread("Please provide valid rate.",
                                    "Data Validation", JOptionPane.ERROR_MESSAGE);
                            isValidProfileData = false;
                        }
                        break;
                    }
                }
            }
            catch (NumberFormatException e) {
                // A parse failure in either column ends here with the row unchanged. The flag only
                // affects a save when this runs inside validateData(), which resets the flag first
                // and then commits the open edit.
                SynthDialog.showMessageDialogInEventThread("The " + (col == 1 ? "skill" : "rate") + " should contain only digits.",
                 "Data Validation", JOptionPane.ERROR_MESSAGE);
                isValidProfileData = false;
            
            }
            
        }

        @Override
        public boolean isEditable(PickTable<UserProfileSpecialty> source, UserProfileSpecialty item, int col) {
            // Only Skill and Rate can be edited; the name column stays fixed.
            return col == 1 || col == 2;
        }

        @Override
        public void itemSelected(PickTable<UserProfileSpecialty> source, UserProfileSpecialty item,
                boolean isSelected) {
            updateButtonState();
        }
    };

    // Background:

    private JFrame parent;
    private NameProvider nameProvider;
    /**
     * The profile being edited; in this panel only validateData() writes to it.
     */
    private UserProfile userProfile;
    /**
     * Working copies of the profile's restrictions. The dialogs and the availability pruning
     * change this list, and validateData() copies only its valid entries back into the profile.
     */
    private List<UserProfileFacilitySpecialty> restrictions = new ArrayList<UserProfileFacilitySpecialty>();
    /**
     * Working copies of the profile's availability entries, rebuilt by the Availability dialog and
     * pruned when restrictions are saved.
     */
    private List<UserProfileAvailability> availabilities = new ArrayList<UserProfileAvailability>();
    /**
     * Maps a specialty code to its Specialty. It is filled by populateSpecialties(List), read by
     * getSpecialty(), and stays empty until the specialty list has loaded.
     */
    private Map<String, Specialty> specialtiesMap = new HashMap<String, Specialty>();

    // Components:

    private PickTable<String> licensureRegionsTable;
    private PickTable<Facility> facilitiesTable;
    private PickTable<Modality> modalitiesTable;
    private PickTable<UserProfileSpecialty> specialtiesTable;
    private RoundedTextField defaultRateText;
    private RoundedTextField reserveCapacityText;
    private JButton restrictionsButton;
    private JButton availabilityButton;
    private JCheckBox facilitiesCheckbox;
    private JCheckBox licensureRegionsCheckbox;
    private JCheckBox modalitiesCheckbox;
    private JCheckBox specialtiesCheckbox;
    /**
     * Every facility returned by the server, including those not shown in the table; null until
     * populateFacilities(List) runs.
     */
    private List<Facility> cachedFacilities;
    /**
     * Maps a facility id to its cached Facility and is used to resolve ids everywhere in this
     * panel; null until the facility list has loaded.
     */
    private Map<Integer, Facility> cachedFacilityMap;
    /**
     * Facilities whose displayInList flag is true; these are the only rows of the facilities
     * table.
     */
    private ArrayList<Facility> facilityWithDisplayList;

    /**
     * Copies each restriction and availability entry field by field, so dialog edits stay in this
     * panel until validateData() writes them back. It then builds the UI, which also starts the
     * background loads.
     */
    public UserProfileLicenseCredentialPanel(JFrame parent, NameProvider nameProvider,
            UserProfile userProfile) {
        logger.debug("UserProfileLicenseCredentialPanel constructor called.");

        this.parent = parent;
        this.nameProvider = nameProvider;
        this.userProfile = userProfile;

        isValidProfileData = true;

        for (UserProfileFacilitySpecialty restriction : userProfile.getFacilitySpecialties()) {
            UserProfileFacilitySpecialty restrictionCopy = new UserProfileFacilitySpecialty();
            restrictionCopy.setFacilityId(restriction.getFacilityId());
            restrictionCopy.setSpecialtyCode(restriction.getSpecialtyCode());
            restrictionCopy.setInclude(restriction.isInclude());

            restrictions.add(restrictionCopy);
        }

        for (UserProfileAvailability availability : userProfile.getAvailability()) {
            UserProfileAvailability availabilityCopy = new UserProfileAvailability();
            availabilityCopy.setFacilityId(availability.getFacilityId());
            availabilityCopy.setSpecialtyCode(availability.getSpecialtyCode());
            availabilityCopy.setAvailable(availability.isAvailable());

            availabilities.add(availabilityCopy);
        }

        initUi();

        logger.debug("UserProfileLicenseCredentialPanel constructor completed.");
    }

    /**
     * Parses the default rate and reserve capacity, commits any open specialty cell edit and, only
     * if all of that succeeds, replaces the profile's regions, modalities, facilities,
     * specialties, rates, restrictions and availability with the panel's state. The first failure
     * shows an error dialog, skips the later field checks and leaves the profile unchanged, and
     * the method then returns false.
     */
    public boolean validateData() {

        // Resetting first keeps an earlier failure from lingering; the cell-edit commit further
        // down can set the flag back to false.
        isValidProfileData = true;

        Double defaultRate = null;
        Integer reserveCapacity = null;

        if (isValidProfileData) {
            try {
                // Blank text leaves the rate null, which clears the profile's default rate; "2.5"
                // becomes 2.5.
                String s = defaultRateText.getText().trim();
                if (!StringUtils.isNullOrEmpty(s))
                    defaultRate = Double.valueOf(s);
            }
            catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Default rate should contain only digits.",
                        "Data Validation", JOptionPane.ERROR_MESSAGE, null);
                isValidProfileData = false;
            }
        }

        if (isValidProfileData) {
            try {
                // Blank text also means null. The field shows 0 on load when the profile has no
                // value, so an untouched field stores 0.
                String s = reserveCapacityText.getText().trim();
                if (!StringUtils.isNullOrEmpty(s))
                    reserveCapacity = Integer.valueOf(s);
            }
            catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Reserve capacity should contain only digits.",
                        "Data Validation", JOptionPane.ERROR_MESSAGE, null);
                isValidProfileData = false;
            }
        }

        // stopping cell editing on specialtiesTable in order to reflect in selected specialties
        // after edit
        if (specialtiesTable.getTable().getCellEditor() != null) {
            // Committing the edit runs specialtiesTableEvent.setValue, which can clear
            // isValidProfileData before the check below and so block the update.
            specialtiesTable.getTable().getCellEditor().stopCellEditing();
        }

        if (isValidProfileData) {
            // The list is cleared in both branches. With the all-regions flag set, only the flag
            // records the choice and no region names are stored.
            userProfile.getLicensedRegions().clear();
            List<String> selectedRegions = this.licensureRegionsTable.getSelectedItems();
            if (licensureRegionsCheckbox.isSelected()) {
                userProfile.setAllRegionSelected(true);
                // Setting this flag for all regions is enough.
            } else {
                userProfile.setAllRegionSelected(false);
                userProfile.getLicensedRegions().addAll(selectedRegions);
            }

            userProfile.getModalities().clear();
            if (this.modalitiesCheckbox.isSelected()) {
                // With All Modalities ticked, the ids come from a fresh getAllModalities() call
                // rather than from the table, which was filled by getModalities(true).
                ConfigurationWebService service = WebServiceClientCache.getInstance().getConfigurationService(
                        ViewerApplication.getServerRootURL());
                List<Modality> allModalities = service.getAllModalities();
                allModalities.forEach(modality -> {
                    userProfile.getModalities().add(modality.getId());
                });
            } else {
                for (Modality modality : this.modalitiesTable.getSelectedItems()) {
                    userProfile.getModalities().add(modality.getId());
                }
            }
            
            // Same pattern as regions: when the box is ticked, the all-facilities flag stands in
            // for the list.
            userProfile.getCredentialFacilities().clear();
            List<Facility> selectedFacilities = this.facilitiesTable.getSelectedItems();
            if (this.facilitiesCheckbox.isSelected()) {
                userProfile.setCredentialToAllFacilities(true);
            } else {
                userProfile.setCredentialToAllFacilities(false);
                userProfile.getCredentialFacilities().addAll(selectedFacilities);
            }
            userProfile.getSpecialties().clear();
            if (this.specialtiesCheckbox.isSelected()) {
                // With All Specialties ticked, every specialty from getAllSpecialties() is stored.
                // One that matches a selected row keeps that row's skill and rate, and one missing
                // from the table gets a new entry holding only its code.
                List<Specialty> specialties = getAllSpecialties();

                List<UserProfileSpecialty> selectedSpecialties = this.specialtiesTable.getSelectedItems();
                for (Specialty specialty : specialties) {
                    UserProfileSpecialty userSpecialty = getUserSpecialty(selectedSpecialties,
                            specialty.getSpecialtyCode());
                    if (userSpecialty != null) {
                        userProfile.getSpecialties().add(userSpecialty);
                    } else {
                        UserProfileSpecialty userProfileSpecialty = new UserProfileSpecialty();
                        userProfileSpecialty.setSpecialtyCode(specialty.getSpecialtyCode());
                        userProfile.getSpecialties().add(userProfileSpecialty);
                    }
                }

            } else {
                // Otherwise the selected row objects themselves are stored, carrying whatever
                // skill and rate were edited in the table.
                for (UserProfileSpecialty userProfileSpecialty : this.specialtiesTable.getSelectedItems()) {
                    userProfile.getSpecialties().add(userProfileSpecialty);
                }
            }
            

            userProfile.setDifficultyPerHour(defaultRate);
            userProfile.setReserveCapacity(reserveCapacity);

            // Only entries whose facility and specialty are still selected are kept; restrictions
            // are written before availability, and both are filtered from the working lists.
            userProfile.getFacilitySpecialties().clear();
            userProfile.getFacilitySpecialties().addAll(getValidRestrictions());

            userProfile.getAvailability().clear();
            userProfile.getAvailability().addAll(getValidAvailabilities());
        }

        return isValidProfileData;
    }

    /**
     * Linear search by specialty code that returns the first match or null; every element needs a
     * non-null code, because equals is called on it.
     */
    private UserProfileSpecialty getUserSpecialty(List<UserProfileSpecialty> userProfileSpecialties,
            String specialtyCode) {
        for (UserProfileSpecialty userProfileSpecialty : userProfileSpecialties) {
            if (userProfileSpecialty.getSpecialtyCode().equals(specialtyCode)) {
                return userProfileSpecialty;
            }
        }
        return null;
    }

    /**
     * Opens the Availability dialog for the given panel and, when the user saves, pushes the
     * result into the profile through validateData(). It returns true only when the dialog was
     * saved and validation passed. A disabled button shows an error message and returns false.
     */
    public static boolean editAvailability(UserProfileLicenseCredentialPanel panel) {
        boolean save = false;
        if (panel.availabilityButton.isEnabled()) {
            save = panel.availabilityButtonPressed();
            if (save) {
                save = panel.validateData();
                if (!save) {
                    SynthDialog.showMessageDialogInEventThread(
                            "The Availability could not be saved.", "Location and Availability",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            SynthDialog.showMessageDialogInEventThread(
                    "The Availability dialog could not be initialized.", "Location and Availability",
                    JOptionPane.ERROR_MESSAGE);
        }
        return save;
    }

    // Private:

    private void initUi() {
        // Six GridBag rows are stacked: labels, All checkboxes and pick tables for regions and
        // modalities, the same three for facilities and specialties, and a filler row.
        setLayout(new BorderLayout());

        JPanel jPanel = new JPanel();
        jPanel.setName("jPanel_LicensesAndCredentials");

        add(jPanel, BorderLayout.CENTER);

        jPanel.setLayout(new GridBagLayout());

        // createLabel, createCheckbox and createPickTable each add a component at the current cell
        // and advance gridx, and newRow returns to column 0 of the next row, so the call order
        // below fixes every position.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 10);
        c.ipady = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.LINE_START;

        createLabel(jPanel, c, "Licensed Regions:");
        createLabel(jPanel, c, "Modalities:");
        newRow(c);
        licensureRegionsCheckbox = createCheckbox(jPanel, c, "All Licensed Regions");
        licensureRegionsCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ticking hides the table and passes true to selectAll; unticking shows it and
                // passes false, so the row selection follows the box.
                licensureRegionsTable.setVisible(!licensureRegionsCheckbox.isSelected());
                licensureRegionsTable.selectAll(licensureRegionsCheckbox.isSelected());
            }
        });

        modalitiesCheckbox = createCheckbox(jPanel, c, "All Modalities");
        // Same toggle as for regions, applied to the modality table.
        modalitiesCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                modalitiesTable.setVisible(!modalitiesCheckbox.isSelected());
                modalitiesTable.selectAll(modalitiesCheckbox.isSelected());
            }
        });

        newRow(c);
        licensureRegionsTable = createPickTable(jPanel, c, regionsTableColumns, regionsTableEvent, true);
        licensureRegionsTable.setName("pickTable_LicensedRegions");
        // Only the regions table keeps its box in step with header-driven selection. When the
        // header change leaves every row selected, the box is ticked and the table hidden;
        // otherwise the box is cleared and the table shown.
        licensureRegionsTable.getHeaderRenderer().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                boolean isAllRowsSelected = licensureRegionsTable.getTable().getModel().getRowCount() == licensureRegionsTable
                        .getSelectedItems().size();
                licensureRegionsCheckbox.setSelected(isAllRowsSelected);
                licensureRegionsTable.setVisible(!isAllRowsSelected);

            }
        });
        modalitiesTable = createPickTable(jPanel, c, modalitiesTableColumns, modalitiesTableEvent, true);
        modalitiesTable.setName("pickTable_Modalities");


        newRow(c);
        createLabel(jPanel, c, "Accredited Facilities:");
        createLabel(jPanel, c, "Specialties:");
        newRow(c);

        facilitiesCheckbox = createCheckbox(jPanel, c, "All Facilities");
        facilitiesCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                facilitiesTable.setVisible(!facilitiesCheckbox.isSelected());
                facilitiesTable.selectAll(facilitiesCheckbox.isSelected());
            }
        });

        specialtiesCheckbox = createCheckbox(jPanel, c, "All Specialties");
        specialtiesCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                specialtiesTable.setVisible(!specialtiesCheckbox.isSelected());
                specialtiesTable.selectAll(specialtiesCheckbox.isSelected());
            }

        });

        newRow(c);
        facilitiesTable = createPickTable(jPanel, c, facilitiesTableColumns, facilitiesTableEvent, true);
        facilitiesTable.setName("pickTable_Facilities");


        specialtiesTable = createPickTable(jPanel, c, specialtiesTableColumns, specialtiesTableEvent, true);
        specialtiesTable.setName("pickTable_Specialties");

        newRow(c);
        // An empty label with weighty 1 takes the spare height, so the rows above stay at the top.
        c.weighty = 1;
        JLabel jLabel = new JLabel("");
        jPanel.add(jLabel, c);

        // Two-by-two grid: the two buttons on the first row, the rate and reserve fields on the
        // second.
        JPanel remainingPanel = new JPanel(new GridLayout(2, 2, 10, 10));
        add(remainingPanel, BorderLayout.SOUTH);

        ActionListener restrictionsListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restrictionsButtonPressed();
            }
        };
        restrictionsButton = WidgetFactory.getInstance().getJButton("Restrictions");
        restrictionsButton.addActionListener(restrictionsListener);

        remainingPanel.add(restrictionsButton);

        ActionListener availabilityListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                availabilityButtonPressed();
            }
        };
        availabilityButton = WidgetFactory.getInstance().getJButton("Availability");
        availabilityButton.addActionListener(availabilityListener);

        remainingPanel.add(availabilityButton);
        // Both buttons start disabled; updateButtonState() enables them once a facility and a
        // specialty are selected.
        restrictionsButton.setEnabled(false);
        availabilityButton.setEnabled(false);

        Double rate = userProfile.getDifficultyPerHour();
        JLabel label = new JLabel("Default Rate (difficulty units per Hour):");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        FixedLengthSimpleDocument rateDoc = new FixedLengthSimpleDocument(8);
        // A null rate shows as an empty field, which validateData() turns back into null.
        defaultRateText = new RoundedTextField(rateDoc, (rate == null ? "" : rate.toString()), 8);
        JPanel ratePanel = new JPanel(new BorderLayout(5, 5));
        ratePanel.add(label, BorderLayout.CENTER);
        ratePanel.add(defaultRateText, BorderLayout.EAST);
        remainingPanel.add(ratePanel);

        Integer reserve = userProfile.getReserveCapacity();
        // A missing reserve capacity is shown as 0.
        if (reserve == null)
            reserve = 0;
        label = new JLabel("Reserve Capacity:");
        label.setPreferredSize(new Dimension(200, 25));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        reserveCapacityText = new RoundedTextField(new FixedLengthSimpleDocument(2), (reserve == null ? ""
                : reserve.toString()), 5);
        JPanel reserverdPanel = new JPanel(new BorderLayout(5, 5));
        reserverdPanel.add(label, BorderLayout.WEST);
        reserverdPanel.add(reserveCapacityText, BorderLayout.CENTER);
        reserverdPanel.add(new JLabel("%"), BorderLayout.EAST);
        remainingPanel.add(reserverdPanel);

        // The four loads run in the background and may finish in any order; each done() callback
        // fills its table on the event thread, after every table above exists.
        populateRegions();
        populateModalities();
        populateFacilities();
        populateSpecialties();

        // The filter only governs edits made after it is set, so the text placed from the
        // profile's rate above is not passed through it.
        rateDoc.setDocumentFilter(new IntegerDocumentFilter());

    }

    private JLabel createLabel(JPanel panel, GridBagConstraints c, String labelText) {
        JLabel label = new JLabel(labelText);
        panel.add(label, c);

        c.gridx++;
        return label;
    }

    private JCheckBox createCheckbox(JPanel panel, GridBagConstraints c, String labelText) {
        JCheckBox checkBox = new JCheckBox(labelText);
        // The component name is built from the label text, for example "jCheckBox_All Facilities".
        checkBox.setName("jCheckBox_" + labelText);
        panel.add(checkBox, c);

        c.gridx++;
        return checkBox;
    }

    private <T> PickTable<T> createPickTable(JPanel panel, GridBagConstraints c, ColumnDef[] columnDefs,
            ColumnEvent<T> columnEvent, boolean multi) {
        // The multi flag is passed for both boolean arguments of the PickTable constructor; every
        // table in this panel uses true.
        PickTable<T> pickTable = new PickTable<T>(columnDefs, columnEvent, multi, multi);
        panel.add(pickTable, c);
        pickTable.setPreferredSize(new Dimension(300, 200));

        c.gridx++;
        return pickTable;
    }

    private void newRow(GridBagConstraints c) {
        c.gridx = 0;
        c.gridy++;
    }

    /**
     * Opens the restrictions dialog, offering every selected specialty for each selected facility
     * and preloading the still-valid restrictions. On save it rebuilds the restriction list from
     * the dialog and prunes availability entries by specialty code; on cancel nothing changes.
     * Returns whether the dialog was saved.
     */
    private boolean restrictionsButtonPressed() {

        String name = nameProvider == null ? "user" : nameProvider.getName();

        List<FacilitySpecialty> validRestrictions = new ArrayList<FacilitySpecialty>(restrictions.size());
        for (UserProfileFacilitySpecialty restriction : getValidRestrictions()) {
            // Facility ids are resolved to cached Facility objects, so the facility list must have
            // loaded.
            validRestrictions.add(new FacilitySpecialty(getFacilityFromCache(restriction.getFacilityId()), restriction
                    .getSpecialtyCode(), restriction.isInclude()));
        }

        UserProfileFacilitySpecialtyPanel dialog = new UserProfileFacilitySpecialtyPanel(
                parent,
                name,
                false,
                getFacilitySpecialties(false),
                validRestrictions);
        boolean save = dialog.display();
        if (save) {
            restrictions.clear();
            List<String> specialtyCodes = new ArrayList<String>();
            // Codes accumulate across facilities, and the availability pruning runs after each
            // facility's entries against the codes collected up to that point. An empty dialog
            // result skips the loop and leaves availabilities untouched.
            for (List<FacilitySpecialty> isl : dialog.getFacilitySpecialties().values()) {
                for (FacilitySpecialty is : isl) {
                    UserProfileFacilitySpecialty upis = new UserProfileFacilitySpecialty();
                    upis.setFacilityId(is.getFacility().getFacilityId());
                    upis.setSpecialtyCode(is.getSpecialtyCode());
                    upis.setInclude(is.getIn());

                    restrictions.add(upis);
                    specialtyCodes.add(is.getSpecialtyCode());
                }
                Iterator<UserProfileAvailability> iterator = availabilities.iterator();
                while (iterator.hasNext()) {
                    UserProfileAvailability facilityAvailability = iterator.next();
                    if (!specialtyCodes.contains(facilityAvailability.getSpecialtyCode())) {
                        iterator.remove();
                    }
                }
            }
        }

        return save;
    }

    /**
     * Works like the restrictions flow, but each facility is offered only the specialties its
     * restrictions allow, and a save replaces the whole availability list. Returns whether the
     * dialog was saved.
     */
    private boolean availabilityButtonPressed() {
        String name = nameProvider == null ? "user" : nameProvider.getName();

        List<FacilitySpecialty> validAvailabilities = new ArrayList<FacilitySpecialty>(availabilities
                .size());
        for (UserProfileAvailability availability : getValidAvailabilities()) {
            validAvailabilities.add(new FacilitySpecialty(getFacilityFromCache(availability.getFacilityId()),
                    availability.getSpecialtyCode(), availability.isAvailable()));
        }

        UserProfileFacilitySpecialtyPanel dialog = new UserProfileFacilitySpecialtyPanel(
                parent,
                name,
                true,
                getFacilitySpecialties(true),
                validAvailabilities);
        boolean save = dialog.display();
        if (save) {
            availabilities.clear();
            for (List<FacilitySpecialty> isl : dialog.getFacilitySpecialties().values()) {
                for (FacilitySpecialty is : isl) {
                    UserProfileAvailability upa = new UserProfileAvailability();
                    upa.setFacilityId(is.getFacility().getFacilityId());
                    upa.setSpecialtyCode(is.getSpecialtyCode());
                    upa.setAvailable(is.getIn());

                    availabilities.add(upa);
                }
            }
        }

        return save;
    }

    /**
     * Builds, for each selected facility, the specialties that can be paired with it. Without
     * restrictions, every facility gets all selected specialty codes. With restrictions, a
     * facility's list starts empty when its first valid restriction is an include, or holds all
     * selected codes when it is an exclude. Includes then add their code once and excludes remove
     * it, and facilities with no restriction get all selected codes. Example: with A, B, C
     * selected, (F, B, exclude) then (F, A, include) gives F the list A, C; with the include
     * first, F gets only A.
     */
    private Map<Facility, List<Specialty>> getFacilitySpecialties(boolean restricted) {

        List<Facility> facilities;
        List<Facility> selectedItems = facilitiesTable.getSelectedItems();
        // The table's rows are facilityWithDisplayList, so a full selection maps to that whole
        // list, while a partial one uses only the selected rows.
        boolean isAllSelected = selectedItems.size() == facilitiesTable.getTable().getRowCount();
        if (isAllSelected) {
            logger.info("All facilities are selected, then "
                    + " will only show the subset of facility with "
                    + " display list set as true.");
            facilities = new ArrayList<Facility>(this.facilityWithDisplayList);
        } else {
            facilities = new ArrayList<Facility>(selectedItems);
        }
        List<String> specialtyCodes = new ArrayList<String>(specialtiesTable.getSelectedItems().size());
        for (UserProfileSpecialty ups : specialtiesTable.getSelectedItems()) {
            specialtyCodes.add(ups.getSpecialtyCode());
        }

        // Keys are the cached Facility instances, so isFacilitySpecialtyValid(), which also
        // resolves ids through the cache, finds them.
        Map<Facility, List<String>> facilitySpecialtyCodes = new HashMap<Facility, List<String>>(facilities
                .size());
        if (restricted) {
            // getValidRestrictions() calls this method with restricted set to false, so this call
            // does not loop back here; restrictions for unselected facilities or specialties are
            // already dropped.
            for (UserProfileFacilitySpecialty restriction : getValidRestrictions()) {
                List<String> restrictedSpecialtyCodes = facilitySpecialtyCodes.get(getFacilityFromCache(restriction
                        .getFacilityId()));
                if (restrictedSpecialtyCodes == null) {
                    restrictedSpecialtyCodes = new ArrayList<String>();
                    facilitySpecialtyCodes.put(getFacilityFromCache(restriction.getFacilityId()),
                            restrictedSpecialtyCodes);
                    // Seeding happens only when the facility is first seen, so the first
                    // restriction met decides whether the list starts empty or full.
                    if (!restriction.isInclude())
                        restrictedSpecialtyCodes.addAll(specialtyCodes);
                }
                if (restriction.isInclude()) {
                    if (!restrictedSpecialtyCodes.contains(restriction.getSpecialtyCode()))
                        restrictedSpecialtyCodes.add(restriction.getSpecialtyCode());
                } else {
                    restrictedSpecialtyCodes.remove(restriction.getSpecialtyCode());
                }
            }

            for (Facility facility : facilities) {
                Facility facilityFromCache = getFacilityFromCache(facility.getFacilityId());
                // in case a facility have no entry in UserProfileFacilitySpecialty table
                if (!facilitySpecialtyCodes.keySet().contains(facilityFromCache)) {
                    facilitySpecialtyCodes.put(facilityFromCache, new ArrayList<String>(specialtyCodes));
                }
            }

        } else {
            for (Facility facility : facilities) {
                // Every facility shares the same list instance here; the lists are only read
                // afterwards.
                facilitySpecialtyCodes.put(getFacilityFromCache(facility.getFacilityId()), specialtyCodes);
            }
        }

        Map<Facility, List<Specialty>> facilitySpecialties = new HashMap<Facility, List<Specialty>>(
                facilitySpecialtyCodes.size());
        for (Map.Entry<Facility, List<String>> facilitySpecialtyCodeEntry : facilitySpecialtyCodes
                .entrySet()) {
            Facility facility = facilitySpecialtyCodeEntry.getKey();
            List<String> restrictedSpecialtyCodes = facilitySpecialtyCodeEntry.getValue();
            // Codes are turned into Specialty objects through specialtiesMap; a code not in that
            // map becomes a null element.
            List<Specialty> restrictedSpecialties = new ArrayList<Specialty>(restrictedSpecialtyCodes.size());
            for (String restrictedSpecialtyCode : restrictedSpecialtyCodes) {
                restrictedSpecialties.add(getSpecialty(restrictedSpecialtyCode));
            }
            facilitySpecialties.put(facility, restrictedSpecialties);
        }

        return facilitySpecialties;
    }

    /**
     * Keeps restrictions whose facility and specialty are both selected, as judged by the
     * unrestricted facility-specialty map; the working list itself is not changed.
     */
    private List<UserProfileFacilitySpecialty> getValidRestrictions() {
        List<UserProfileFacilitySpecialty> validRestrictions = new ArrayList<UserProfileFacilitySpecialty>(
                restrictions.size());
        Map<Facility, List<Specialty>> facilitySpecialties = getFacilitySpecialties(false);

        for (UserProfileFacilitySpecialty restriction : restrictions) {
            boolean isVaild = isFacilitySpecialtyValid(restriction.getFacilityId(), restriction.getSpecialtyCode(),
                    facilitySpecialties);
            if (isVaild) {
                validRestrictions.add(restriction);
            }
        }
        return validRestrictions;
    }

    /**
     * Keeps availability entries whose pair is still offered after restrictions are applied; for
     * example, an entry for (F, B) is dropped while F excludes B.
     */
    private List<UserProfileAvailability> getValidAvailabilities() {
        List<UserProfileAvailability> validRestrictions = new ArrayList<UserProfileAvailability>(
                availabilities.size());
        Map<Facility, List<Specialty>> facilitySpecialties = getFacilitySpecialties(true);
        for (UserProfileAvailability availability : availabilities) {
            boolean isValid = isFacilitySpecialtyValid(availability.getFacilityId(), availability
                    .getSpecialtyCode(), facilitySpecialties);
            if (isValid) {
                validRestrictions.add(availability);
            }
        }
        return validRestrictions;
    }

    /**
     * True when the cached facility for the id is a key of the map and its list holds a specialty
     * with the given code.
     */
    private boolean isFacilitySpecialtyValid(int facilityId, String specialtyCode,
            Map<Facility, List<Specialty>> facilitySpecialties) {
        boolean valid = false;
        Facility facility = getFacilityFromCache(facilityId);
        if (facilitySpecialties.containsKey(facility)) {
            for (Specialty specialty : facilitySpecialties.get(facility)) {
                if (specialty.getSpecialtyCode().equals(specialtyCode)) {
                    valid = true;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Returns null for a code that populateSpecialties(List) has not loaded.
     */
    private Specialty getSpecialty(String specialtyCode) {
        return specialtiesMap.get(specialtyCode);
    }

    /**
     * Fetches licensure region names on a worker thread and hands them to populateRegions(List) on
     * the event thread. A failure shows an error dialog and is rethrown, so get() in done()
     * throws, the error is logged and the table stays empty.
     */
    private void populateRegions() {
        logger.debug("populateRegions() called.");

        SwingWorker<List<String>, Void> worker = new SwingWorker<List<String>, Void>() {
            @Override
            public List<String> doInBackground() {
                logger.debug("populateRegions().doInBackground() called.");

                List<String> regions;
                try {
                    CredentialServiceClient service = WebServiceClientCache.getInstance()
                            .getCredentialServiceClient(ViewerApplication.getServerRootURL());
                    regions = service.getAllLicensureRegions();
                }
                catch (Exception e) {
                    logger.error("populateRegions().doInBackground() encountered an error.", e);

                    SynthDialog.showMessageDialogInEventThread(
                            "An issue was encountered while retrieving list of regions.",
                            "Region Retrieval Failed", JOptionPane.ERROR_MESSAGE);

                    throw e;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("populateRegions().doInBackground() obtained list of "
                            + (regions == null ? "0" : String.valueOf(regions.size())) + " regions.");
                }

                return regions;
            }

            @Override
            public void done() {
                logger.debug("populateRegions().done() called.");

                try {
                    populateRegions(get());
                }
                catch (Exception e) {
                    logger.error("populateRegions().done() encountered an error.", e);
                }

                logger.debug("populateRegions().done() completed.");
            }
        };

        worker.execute();

        logger.debug("populateRegions() completed.");
    }

    /**
     * Fills the regions table and restores the profile's choice. The all-regions flag selects
     * every row, ticks the box and hides the table; otherwise each loaded region listed in the
     * profile is selected. The header renderer is then marked selected only when every row is
     * selected.
     */
    private void populateRegions(List<String> regions) {
        this.licensureRegionsTable.setItems(regions);
        List<String> regionsList = this.userProfile.getLicensedRegions();

        if (this.userProfile.isAllRegionSelected()) {
            this.licensureRegionsTable.selectAll(true);
            this.licensureRegionsCheckbox.setSelected(true);
            this.licensureRegionsTable.setVisible(false);
        } else {
            for (String region : regions) {
                if (this.userProfile.isAllRegionSelected() || regionsList.contains(region)) {
                    this.licensureRegionsTable.selectItem(region);
                }
            }
        }
        this.licensureRegionsTable.setHeaderRendererSelect(this.licensureRegionsTable.getTable().getRowCount() == this.licensureRegionsTable
                .getSelectedItems().size());

    }

    /**
     * Same background pattern as populateRegions(), loading facilities from the user-profile
     * management service.
     */
    private void populateFacilities() {
        logger.debug("populateFacilities() called.");

        SwingWorker<List<Facility>, Void> worker = new SwingWorker<List<Facility>, Void>() {
            @Override
            public List<Facility> doInBackground() {
                logger.debug("populateFacilities().doInBackground() called.");

                List<Facility> allFacilities;
                try {
                    allFacilities = WebServiceClientCache.getInstance()
                            .getUserProfileManagementService(ViewerApplication.getServerRootURL())
                            .getAllFacilities();
                }
                catch (Exception e) {
                    logger.error("populateFacilities().doInBackground() encountered an error.", e);

                    SynthDialog.showMessageDialogInEventThread(
                            "An issue was encountered while retrieving list of facilities.",
                            "Facility Retrieval Failed", JOptionPane.ERROR_MESSAGE);

                    throw e;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("populateFacilities().doInBackground() obtained list of "
                            + (allFacilities == null ? "0" : String.valueOf(allFacilities.size()))
                            + " institutions.");
                }

                return allFacilities;
            }

            @Override
            public void done() {
                logger.debug("populateFacilities().done() called.");

                try {
                    populateFacilities(get());
                }
                catch (Exception e) {
                    logger.error("populateFacilities().done() encountered an error.", e);
                }

                logger.debug("populateFacilities().done() completed.");
            }
        };

        worker.execute();

        logger.debug("populateFacilities() completed.");
    }

    /**
     * Builds the facility caches before touching the table. The id map holds every facility, while
     * only those with displayInList true become rows; null counts as false. Credentialed
     * facilities are resolved by id to the cached instances before being selected, and ids with no
     * cached facility are logged and skipped.
     */
    private void populateFacilities(List<Facility> facilities) {
        this.cachedFacilities = Collections.unmodifiableList(facilities);
        this.cachedFacilityMap = new HashMap<Integer, Facility>();
        this.facilityWithDisplayList = new ArrayList<Facility>();

        for (Facility group : cachedFacilities) {
            group.setName(group.getName());
            if (group.isDisplayInList() != null && group.isDisplayInList()) {
                this.facilityWithDisplayList.add(group);

            }
            this.cachedFacilityMap.put(group.getFacilityId(), group);
        }

        this.facilitiesTable.setItems(facilityWithDisplayList);
        List<Facility> credentialsList = this.userProfile.getCredentialFacilities();

        if (this.userProfile.isCredentialToAllFacilities()) {
            this.facilitiesTable.selectAll(true);
            this.facilitiesCheckbox.setSelected(true);
            this.facilitiesTable.setVisible(false);
        } else {
            for (Facility facility : credentialsList) {
                Facility itemInList = getFacilityFromCache(facility.getFacilityId());
                if (itemInList != null) {
                    this.facilitiesTable.selectItem(itemInList);
                } else {
                    logger.warn("Licensed facility " + facility + " not in the all facilities list!?");
                }
            }
        }
        this.facilitiesTable.setHeaderRendererSelect(this.facilitiesTable.getTable().getRowCount() == this.facilitiesTable
                .getSelectedItems().size());

    }

    /**
     * Same background pattern, loading modalities through getModalities(true) on the configuration
     * service.
     */
    private void populateModalities() {
        logger.debug("populateModalities() called.");

        SwingWorker<List<Modality>, Void> worker = new SwingWorker<List<Modality>, Void>() {
            @Override
            public List<Modality> doInBackground() {
                logger.debug("populateModalities().doInBackground() called.");

                List<Modality> modalities;
                try {
                    ConfigurationWebService service = WebServiceClientCache.getInstance().getConfigurationService(
                            ViewerApplication.getServerRootURL());
                    modalities = service.getModalities(true);
                }
                catch (Exception e) {
                    logger.error("populateModalities().doInBackground() encountered an error.", e);

                    SynthDialog.showMessageDialogInEventThread(
                            "An issue was encountered while retrieving list of modalities.",
                            "Modality Retrieval Failed", JOptionPane.ERROR_MESSAGE);

                    throw e;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("populateModalities().doInBackground() obtained list of "
                            + (modalities == null ? "0" : String.valueOf(modalities.size())) + " modalities.");
                }

                return modalities;
            }

            @Override
            public void done() {
                logger.debug("populateModalities().done() called.");

                try {
                    populateModalities(get());
                }
                catch (Exception e) {
                    logger.error("populateModalities().done() encountered an error.", e);
                }

                logger.debug("populateModalities().done() completed.");
            }
        };

        worker.execute();

        logger.debug("populateModalities() completed.");
    }

    /**
     * Selects the rows whose id is in the profile. It ticks All Modalities and hides the table
     * when the profile holds as many ids as getAllModalities() returns; that remote call runs
     * inside done(), on the event thread. The header renderer instead follows whether every table
     * row is selected.
     */
    private void populateModalities(List<Modality> modalities) {
        this.modalitiesTable.setItems(modalities);
        for (Modality modality : modalities) {
            if (this.userProfile.getModalities().contains(modality.getId()))
                this.modalitiesTable.selectItem(modality);
        }

        ConfigurationWebService service = WebServiceClientCache.getInstance().getConfigurationService(
                ViewerApplication.getServerRootURL());
        boolean isAllRowsSelected = service.getAllModalities().size() == this.userProfile.getModalities()
                .size();
        this.modalitiesTable.setHeaderRendererSelect(this.modalitiesTable.getSelectedItems().size() == this.modalitiesTable
                .getTable().getRowCount());
        this.modalitiesCheckbox.setSelected(isAllRowsSelected);
        this.modalitiesTable.setVisible(!isAllRowsSelected);

    }

    /**
     * Same background pattern, loading the specialties marked for display through
     * getSpecialtyDisplayInList().
     */
    private void populateSpecialties() {
        logger.debug("populateSpecialties() called.");

        SwingWorker<List<Specialty>, Void> worker = new SwingWorker<List<Specialty>, Void>() {
            @Override
            public List<Specialty> doInBackground() {
                logger.debug("populateSpecialties().doInBackground() called.");

                List<Specialty> specialties;
                try {
                    UserProfileManagementService service = WebServiceClientCache.getInstance()
                            .getUserProfileManagementService(ViewerApplication.getServerRootURL());
                    specialties = service.getSpecialtyDisplayInList();
                }
                catch (Exception e) {
                    logger.error("populateSpecialties().doInBackground() encountered an error.", e);

                    SynthDialog.showMessageDialogInEventThread(
                            "An issue was encountered while retrieving list of specialties.",
                            "Specialty Retrieval Failed", JOptionPane.ERROR_MESSAGE);

                    throw e;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("populateSpecialties().doInBackground() obtained list of "
                            + (specialties == null ? "0" : String.valueOf(specialties.size())) + " specialties.");
                }

                return specialties;
            }

            @Override
            public void done() {
                logger.debug("populateSpecialties().done() called.");

                try {
                    populateSpecialties(get());
                }
                catch (Exception e) {
                    logger.error("populateSpecialties().done() encountered an error.", e);
                }

                logger.debug("populateSpecialties().done() completed.");
            }
        };

        worker.execute();

        logger.debug("populateSpecialties() completed.");
    }

    /**
     * Creates one fresh row per loaded specialty, registers it in specialtiesMap, and copies skill
     * and rate from the profile's entry with the same code. Rows are selected only after setItems,
     * so selectItem is given objects already in the table. The All box follows a size comparison
     * with the full server list from getAllSpecialties() rather than with the table rows.
     */
    private void populateSpecialties(List<Specialty> specialties) {
        List<UserProfileSpecialty> userProfileSpecialties = new ArrayList<UserProfileSpecialty>(specialties
                .size());
        List<UserProfileSpecialty> selectedUserProfileSpecialties = new ArrayList<UserProfileSpecialty>();
        for (Specialty specialty : specialties) {
            UserProfileSpecialty userProfileSpecialty = new UserProfileSpecialty();
            userProfileSpecialty.setSpecialtyCode(specialty.getSpecialtyCode());
            this.specialtiesMap.put(specialty.getSpecialtyCode(), specialty);
            for (UserProfileSpecialty ups : this.userProfile.getSpecialties()) {
                if (specialty.getSpecialtyCode().equals(ups.getSpecialtyCode())) {
                    selectedUserProfileSpecialties.add(userProfileSpecialty);
                    userProfileSpecialty.setProficiency(ups.getProficiency());
                    userProfileSpecialty.setDifficultyPerHour(ups.getDifficultyPerHour());
                    break;
                }
            }
            userProfileSpecialties.add(userProfileSpecialty);
        }
        this.specialtiesTable.setItems(userProfileSpecialties);

        for (UserProfileSpecialty userProfileSpecialty : selectedUserProfileSpecialties) {
            this.specialtiesTable.selectItem(userProfileSpecialty);
        }
        boolean isAllRowsSelected = getAllSpecialties().size() == this.userProfile.getSpecialties()
                .size();
        this.specialtiesTable.setHeaderRendererSelect(this.specialtiesTable.getSelectedItems().size() == this.specialtiesTable
                .getTable().getRowCount());
        this.specialtiesCheckbox.setSelected(isAllRowsSelected);
        this.specialtiesTable.setVisible(!isAllRowsSelected);
    }

    /**
     * Both dialogs need at least one facility and one specialty to pair, so the buttons follow the
     * two table selections.
     */
    private void updateButtonState() {
        boolean isEnable = facilitiesTable.getSelectedItems().size() > 0
                && specialtiesTable.getSelectedItems().size() > 0;
        restrictionsButton.setEnabled(isEnable);
        availabilityButton.setEnabled(isEnable);
    }

    /**
     * Moves keyboard focus to the default rate field.
     */
    public void requireFocusLoginText() {
        this.defaultRateText.requestFocusInWindow();
    }

    /**
     * cachedFacilityMap is null until populateFacilities(List) runs, so every caller needs the
     * facility list loaded; an unknown id returns null.
     */
    private Facility getFacilityFromCache(Integer facilityId) {
        return this.cachedFacilityMap.get(facilityId);
    }
    /**
     * Fetches the complete specialty list from the server on each call; validateData() and
     * populateSpecialties(List) use it, while the table shows only the display list.
     */
    private List<Specialty> getAllSpecialties(){
        UserProfileManagementService service = WebServiceClientCache.getInstance()
        .getUserProfileManagementService(ViewerApplication.getServerRootURL());
        List<Specialty> specialties = service.getAllSpecialties();
        return specialties;
        
    }
}
