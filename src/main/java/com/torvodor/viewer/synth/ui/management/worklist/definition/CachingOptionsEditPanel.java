/*
 * Edits a worklist definition's caching options: an "Allow Caching" checkbox shows or hides a grid
 * that holds two cache-limit combos and a status-qualifier panel. The constructor seeds the
 * controls from the worklist's existing caching options, if any, and saveData either clears the
 * options or writes a newly built options object. Both combos share one array of limit items built
 * from the dictionary's autocache limits.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.CachingOptions;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class CachingOptionsEditPanel extends JPanel {

    private final JCheckBox allowCachingCheckbox;
    private final JPanel optionsPanel;
    private JComboBox<MappedValue> mgLimitCombo;
    private JComboBox<MappedValue> reservedLimitCombo;
    private final StatusSelectionPanel qualifierPanel;

    /** 
     * Creates the caching options panel
     */
    public CachingOptionsEditPanel(WorklistManagementService service, WorklistDefinition worklist) {

        WorklistDictionary dict = service.getDictionary();
        CachingOptions co = worklist.getCachingOptions();

        setLayout(new BorderLayout(0, 20));

        // Do Caching Checkbox
        allowCachingCheckbox = new JCheckBox("Allow Caching");
        allowCachingCheckbox.setName("jCheckBox_AllowCaching");
        allowCachingCheckbox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only visibility changes; combo and qualifier values are kept while hidden, and
                // saveData ignores them only when the box is unchecked.
                optionsPanel.setVisible(allowCachingCheckbox.isSelected());
                CachingOptionsEditPanel.this.repaint();
                CachingOptionsEditPanel.this.invalidate();
            }
        });
        add(allowCachingCheckbox, BorderLayout.PAGE_START);
        add(new JSeparator(), BorderLayout.CENTER);

        optionsPanel = new JPanel(new GridBagLayout());
        this.optionsPanel.setName("jPanel_OptionsPanel");
        add(optionsPanel, BorderLayout.PAGE_END);
        GridBagConstraints c = new GridBagConstraints();

        // Limit combo's
        c.fill = GridBagConstraints.HORIZONTAL;
        // Internal horizontal padding widens the label and combo cells in this grid.
        c.ipadx = 95;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 8, 5, 10);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.LINE_START;
        JLabel mgPriors = new JLabel("MG Priors Cache Limit");
        mgPriors.setName("jLabel_MGPriorsCache");
        optionsPanel.add(mgPriors, c);

        c.gridx = 1;
        // Built once and shared by both combos, so they offer identical choices.
        MappedValue[] autoCacheLimits = getLimitItems(dict.getAutocacheLimits());
        mgLimitCombo = new JComboBox<MappedValue>(autoCacheLimits);
        mgLimitCombo.setName("jComboBox_MGLimit");
        // Index 4 is the MG combo's preset only when at least five limits exist; otherwise, and
        // for the reserved combo, the first item stays selected.
        if (autoCacheLimits != null && autoCacheLimits.length > 4) {
            mgLimitCombo.setSelectedIndex(4);
        }
        optionsPanel.add(mgLimitCombo, c);

        c.gridx = 0;
        c.gridy = 1;
        JLabel resAsLabel = new JLabel("Reserved/Assigned Priors Cache Limit");
        resAsLabel.setName("jLabel_Reserved_Assigned");
        optionsPanel.add(resAsLabel, c);

        c.gridx = 1;
        reservedLimitCombo = new JComboBox<MappedValue>(autoCacheLimits);
        reservedLimitCombo.setName("jComboBox_ReservedLimit");
        optionsPanel.add(reservedLimitCombo, c);

        // Qualifier Stuff
        qualifierPanel = new StatusSelectionPanel(service, dict.getDimensions(), true);
        qualifierPanel.setName("jPanel_StatusSelection");
        // Statuses are restored only when the worklist already has caching options.
        if (co != null) {
            qualifierPanel.setSelectedStatuses(co.getPrecacheStatuses());
        }

        JPanel bottomPanel = new JPanel(new BorderLayout(5, 15));
        bottomPanel.add(new JSeparator(), BorderLayout.PAGE_START);
        JLabel autoCache = new JLabel("Auto Cache Qualifiers");
        autoCache.setName("jLabel_AutoCacheQualifiers");
        bottomPanel.add(autoCache, BorderLayout.CENTER);
        bottomPanel.add(qualifierPanel, BorderLayout.PAGE_END);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        // Lets the qualifier block take the grid's spare vertical space.
        c.weighty = 1.0;
        optionsPanel.add(bottomPanel, c);


        if (co == null) {
            optionsPanel.setVisible(false);
        } else {
            allowCachingCheckbox.setSelected(true);
            // The probe has an empty name, so it selects an existing item only if MappedValue
            // equality goes by id; with no match the combo keeps its earlier selection.
            mgLimitCombo.setSelectedItem(new MappedValue("", co.getMaxMGPriorsCached()));
            reservedLimitCombo.setSelectedItem(new MappedValue("", co.getMaxAssignedPriorsCached()));
        }
    }

    /**
     * Maps raw limits to labeled items: 0 becomes "Do not cache", -1 becomes "All (not
     * recommended)", and any other value shows its digits; for {0, 5, -1} the labels are "Do not
     * cache", "5", "All (not recommended)". Each id is the raw int boxed as an Integer, which
     * saveData casts back.
     */
    private MappedValue[] getLimitItems(int[] vals) {
        MappedValue[] limits = new MappedValue[vals.length];
        limits[0] = new MappedValue("Do not cache", 0);
        for (int i = 0; i < limits.length; i++) {
            int val = vals[i];
            if (val == 0) {
                limits[i] = new MappedValue("Do not cache", val);
            } else if (val == -1) {
                limits[i] = new MappedValue("All (not recommended)", val);
            } else {
                limits[i] = new MappedValue(String.valueOf(val), val);
            }
        }
        return limits;
    }

    /**
     * Transfer values back to the Worklist Data
     */
    public void saveData(WorklistDefinition worklist) {

        // Unchecked means the worklist stores no caching options at all, whatever the combos show.
        if (!this.allowCachingCheckbox.isSelected()) {
            worklist.setCachingOptions(null);
            return;
        }

        // A fresh object is built, so only the limits and statuses set below are carried over from
        // this panel.
        CachingOptions co = new CachingOptions();

        // Get limits
        MappedValue val = (MappedValue) mgLimitCombo.getSelectedItem();
        co.setMaxMGPriorsCached((Integer) val.getId());
        val = (MappedValue) reservedLimitCombo.getSelectedItem();
        co.setMaxAssignedPriorsCached((Integer) val.getId());

        // get qualifiers
        co.setPrecacheStatuses(qualifierPanel.getSelectedFilterItems());

        worklist.setCachingOptions(co);
    }

    /**
     * Reports the checkbox state, not what has been saved to the worklist.
     */
    public boolean isCachingEnabled() {
        return allowCachingCheckbox.isSelected();
    }
}
