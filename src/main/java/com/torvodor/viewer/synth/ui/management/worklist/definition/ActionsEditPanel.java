/*
 * Builds the editing panel for a worklist definition's actions: a double-click action combo at the
 * top, a two-column grid of checkbox rows in the center, and a separate status-change panel at the
 * bottom. The constructor fills the combo and the rows in one pass over the dictionary's buttons,
 * then ticks the rows named in the worklist's action list. saveData writes the state back in this
 * order: status-change settings, the double-click action, then the list of ticked codes.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistButton;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ActionsEditPanel extends JPanel {

    /**
     * Action code that gets no checkbox row here; saveData appends it to the action list only when
     * the worklist has a status-change action.
     */
    private static final String CHANGE_STATUS_CODE = "Change Status";

    /**
     * Single panel for managing enablement for one action 
     *
     */
    private class ActionPanel extends JPanel {

        private final JCheckBox actionCheckbox;
        private final JLabel actionNameLabel;
        private final ImageIcon actionIcon;
        /**
         * Dictionary code of the button; saveData writes this code, not the displayed title, into
         * the worklist's action list.
         */
        public final String actionID;

        public ActionPanel(WorklistButton action) {
            actionID = action.getCode();
            // Uses the button code when no icon code is set, so a button with an empty icon code
            // looks up its icon under its own code.
            String iconCode = (StringUtils.isNullOrEmpty(action.getIconCode()) ? action.getCode() : action.getIconCode());
            // Same fallback for the label: a button with an empty title shows its code as its
            // name.
            String labelString = (StringUtils.isNullOrEmpty(action.getTitle()) ? action.getCode() : action.getTitle());

            // Icon is resolved against the viewer's server root URL with a fixed size and state
            // key.
            actionIcon = ActionButtons.getIcon(ViewerApplication.getServerRootURL(), iconCode, "SmallState1E");
            actionCheckbox = new JCheckBox();
            actionNameLabel = new JLabel(labelString);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(actionCheckbox);
            JLabel al = new JLabel(actionIcon);
            add(Box.createHorizontalStrut(10));
            add(al);
            add(actionNameLabel);
        }

        public void setChecked(boolean checked) {
            actionCheckbox.setSelected(checked);
        }

        public boolean isChecked() {
            return actionCheckbox.isSelected();
        }
    }

    /**
     * Rows in dictionary order; saveData walks this list, so saved action codes follow the
     * dictionary order, not the worklist's original order.
     */
    private final ArrayList<ActionPanel> actionPanels = new ArrayList<ActionPanel>();
    private final JComboBox<MappedValue> defaultActionCombo;
    private final StatusChangeActionEditPanel statusChangePanel;

    public ActionsEditPanel(WorklistManagementService service, WorklistDefinition worklist) {
        setLayout(new BorderLayout(5, 15));

        // "Change Status" has its own special configuration, 
        // and is represented with a special panel
        statusChangePanel = new StatusChangeActionEditPanel(service, worklist);
        statusChangePanel.setName("jPanel_StatusChangeActionEditPanel");

        /*
         * Actions
         */
        JPanel allActionsPanel = new JPanel(new GridLayout(0, 2, 25, 2));
        this.setName("JPanel_Actions");

        // Simultaneously populate combo-box and ActionPanels
        ArrayList<MappedValue> items = new ArrayList<MappedValue>();

        // the action listed as double-click in the worklist XML
        MappedValue defaultItem = null;

        // to speed-up look-up, it's useful to have this map
        WorklistButton[] definedActions = service.getDictionary().getButtons();
        // Code-to-row index used only to tick rows from the worklist's action list; if the
        // dictionary held a duplicate code, only the last row would be indexed, though both rows
        // stay in actionPanels.
        Map<String, ActionPanel> panelsMap = new HashMap<String, ActionPanel>();
        
        for (WorklistButton action : definedActions) {

            // Never insert Change Status into the action panel
            if (!CHANGE_STATUS_CODE.equals(action.getCode())) {
                ActionPanel panel = new ActionPanel(action);
                panel.setAlignmentX(Component.LEFT_ALIGNMENT);
                actionPanels.add(panel);
                panelsMap.put(action.getCode(), panel);
                allActionsPanel.add(panel);
            }

            // Add it to the combo-box items
            MappedValue actionItem = new MappedValue(action.getCode(), action.getCode());
            items.add(actionItem);
            // Compares the code with the worklist's double-click action, so the matching item can
            // be preselected below.
            if (actionItem.getId().equals(worklist.getDoubleClickAction())) {
                defaultItem = actionItem;
            }
        }

        // Add double click action combo box
        JPanel defaultActionPanel = new JPanel(new FlowLayout());
        defaultActionPanel.add(new JLabel("Double Click Action"));
        defaultActionCombo = new JComboBox<MappedValue>(items.toArray(new MappedValue[items.size()]));
        defaultActionCombo.setName("combobox_DoubleClickAction");
        defaultActionCombo.setPreferredSize(new Dimension(300, 20));
        defaultActionCombo.setMaximumSize(new Dimension(300, 20));
        defaultActionCombo.setSize(new Dimension(300, 20));
        // With no match, for example a null double-click action or one absent from the dictionary,
        // the first item is preselected, and saving writes that item even if the user never opens
        // the combo.
        if (defaultItem == null) {
            defaultActionCombo.setSelectedIndex(0);
        } else {
            defaultActionCombo.setSelectedItem(defaultItem);
        }
        defaultActionPanel.add(defaultActionCombo);
        add(defaultActionPanel, BorderLayout.PAGE_START);

        // Add all actions panel 
        add(allActionsPanel, BorderLayout.CENTER);

        // check them based on the configuration
        if (worklist.getActions() != null) {
            for (String actionCode : worklist.getActions()) {
                ActionPanel p = panelsMap.get(actionCode);
                // Codes with no row, such as Change Status or codes missing from the dictionary,
                // are skipped rather than shown.
                if (p != null) {
                    p.setChecked(true);
                }
            }
        }

        // Add Status Change Panel
        add(statusChangePanel, BorderLayout.PAGE_END);
    }

    /**
     * Transfer values back to the Worklist Data
     */
    public void saveData(WorklistDefinition worklist) {

        // Status change stuff
        statusChangePanel.saveData(worklist);

        // Double click Action
        MappedValue defaultAction = (MappedValue) defaultActionCombo.getSelectedItem();
        // The cast holds because the constructor built every item's id from a code string.
        worklist.setDoubleClickAction((String) defaultAction.getId());

        // Now populate actions
        ArrayList<String> selectedActions = new ArrayList<String>();
        for (ActionPanel panel : actionPanels) {
            if (panel.isChecked()) {
                selectedActions.add(panel.actionID);
            }
        }
        // Change Status is appended after the ticked rows because it has no checkbox; the status
        // panel's saveData has already run on this worklist before this check reads it.
        if (worklist.getStatusChangeAction() != null) {
            selectedActions.add(CHANGE_STATUS_CODE);
        }
        // An empty selection is stored as null, not as a zero-length array.
        if (selectedActions.size() > 0) {
            worklist.setActions(selectedActions.toArray(new String[selectedActions.size()]));
        } else {
            worklist.setActions(null);
        }
    }
}
