package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.StatusDimension;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.StatusFilterItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A class for displaying all configurable statuses for a worklist view and allowing them to be selected. The statuses
 * are grouped by dimension. Their display names are the default developer names for the statuses.
 *
 */
public class StatusSelectionPanel extends JPanel {
    /* Used for uniquely identifying the status checkboxes. A check box is identified by its status ID and,
     * for statuses displayed per parameter, by the parameter value as well.
    */
    private static class StatusBoxID {
        /**
         * Equality and hashing both dereference statusID, so it must be non-null. A null param
         * marks a box that stands for the whole status.
         */
        public final String statusID;
        public final String param;

        public StatusBoxID(String statusID) {
            this(statusID, null);
        }

        public StatusBoxID(String statusID, String param) {
            this.statusID = statusID;
            this.param = param;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || !(o instanceof StatusBoxID)) return false;

            StatusBoxID that = (StatusBoxID) o;

            if (!statusID.equals(that.statusID)) return false;

            // Keys match only when the status IDs are equal and the params are both null or equal.
            // A whole-status box therefore never collides with a per-parameter box of the same
            // status.
            return param == null ? that.param == null : param.equals(that.param);
        }

        @Override
        public int hashCode() {
            int result = statusID.hashCode();
            result = 31 * result + (param != null ? param.hashCode() : 0);
            return result;
        }
    }

    /**
     * A class for displaying statuses in one of the dimensions
     */
    private class DimensionPanel extends JPanel {
        private final HashMap<StatusBoxID, JCheckBox> statusCheckBoxes = new HashMap<>();
        private final JCheckBox clearDimensionStatus;
        private final int dimensionID;

        /**
         * Create the panel for toggling statuses inside a dimension.
         * @param dim The dimension whose statuses are to be displayed
         * @param dictionary The global dictionary of statuses that includes the definitions for the statuses in the input
         * @param forCachingOptions True if these statuses will be used to specify which statuses should trigger autocaching
         */
        public DimensionPanel(StatusDimension dim, WorklistDictionary dictionary, boolean forCachingOptions) {
            dimensionID = dim.getDimId();
            // Zero rows with four columns lets the grid add rows as boxes arrive, four per row.
            setLayout(new GridLayout(0, 4));
            this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(168, 191, 175)),
                    dim.getName(), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 12)));
            for (StatusDef stat : dictionary.getStatuses()) {
                // Only statuses marked for display that belong to this dimension get check boxes.
                if (stat.isDisplayInUI() && stat.getDimId() == dim.getDimId()) {
                    String[] params = stat.getParameterValueList();

                    // Create a separate check box for each parameter only if we are displaying the status for
                    // caching options. Otherwise a single check box for the status will be created.
                    if (params != null && forCachingOptions) {
                        for (String param : params) {
                            JCheckBox checkbox = new JCheckBox(param);
                            checkbox.setName("jCheckBox_" + param);
                            // A repeated parameter value gives an equal key, so the map keeps only
                            // the later box while both stay on the panel.
                            statusCheckBoxes.put(new StatusBoxID(stat.getStatusID(), param), checkbox);
                            add(checkbox);
                        }
                    } else {
                        JCheckBox checkbox = new JCheckBox(stat.getName());
                        checkbox.setName("jCheckBox_" + stat.getName());
                        statusCheckBoxes.put(new StatusBoxID(stat.getStatusID()), checkbox);
                        add(checkbox);
                    }
                }
            }
            // Create a dimension clear checkbox for dimension filtering use cases, but not for caching options
            if (!forCachingOptions) {
                clearDimensionStatus = new JCheckBox("CLEAR");
                add(clearDimensionStatus);
            } else {
                // The final field is set on every path. Null means this panel has no clear box,
                // which is the case in caching mode.
                clearDimensionStatus = null;
            }
        }

        /**
         * Selects the statuses specified in this array
         *
         * @param statuses An array of status filter items. Items with parameters select the check boxes created
         *                 for those parameters; items without parameters select the check box of the status.
         */
        public void setSelectedStatuses(StatusFilterItem[] statuses) {
            for (StatusFilterItem stat : statuses) {
                String[] params = stat.getParams();
                // An empty parameter array is treated like no parameters and selects the
                // whole-status box.
                if (params != null && params.length != 0) {
                    for (String param : params) {
                        JCheckBox check = statusCheckBoxes.get(new StatusBoxID(stat.getId(), param));
                        // Items with no matching box here are skipped. This lets the outer panel
                        // pass the full array to every dimension panel.
                        if (check != null) {
                            check.setSelected(true);
                        }
                    }
                } else {
                    JCheckBox check = statusCheckBoxes.get(new StatusBoxID(stat.getId()));
                    if (check != null) {
                        check.setSelected(true);
                    }
                }
            }
        }

        /**
         * Selects the statuses specified in this array
         *
         * @param statusIDs An array of status IDs or null if no status is specified.
         * @param unsetDimensions An array of dimensions IDs or null if no dimension is to be specified. This can be
         *                           used to toggle checkboxes indicating which dimensions should be allowed to be clear.
         */
        public void setSelectedStatuses(String[] statusIDs, int[] unsetDimensions) {
            if (statusIDs != null) {
                for (String statID : statusIDs) {
                    // Only whole-status boxes are looked up here, so per-parameter boxes are never
                    // selected by this overload.
                    JCheckBox check = statusCheckBoxes.get(new StatusBoxID(statID));
                    if (check != null) {
                        check.setSelected(true);
                    }
                }
            }

            // In caching mode there is no clear box, so unset dimensions are ignored.
            if (unsetDimensions != null && clearDimensionStatus != null) {
                for (int unsetDimension : unsetDimensions) {
                    if (unsetDimension == dimensionID) {
                        clearDimensionStatus.setSelected(true);
                        // This panel's dimension matched, so the remaining IDs need not be
                        // checked.
                        return;
                    }
                }
            }
        }

        /**
         * Adds the statuses that are currently selected to the array list of status filter items. Note that if
         * several parameters of a status were used for generating check boxes in the constructor they will be
         * grouped here into status filter items according to their status IDs.
         *
         * @param stats The list of statuses (represented by status filter items) to which the selected statuses
         *              are to be appended
         */
        public void getSelectedFilterItems(ArrayList<StatusFilterItem> stats) {
            // HashMap iteration order is unspecified. Items, and parameters within an item, are
            // not appended in display order.
            for (StatusBoxID statID : statusCheckBoxes.keySet()) {
                if (statusCheckBoxes.get(statID).isSelected()) {
                    if (statID.param != null) {
                        StatusFilterItem item = null;
                        // The search covers the whole list, including items added by earlier
                        // panels. If several items match, the last one wins.
                        for (StatusFilterItem sfi : stats) {
                            if (sfi.getId().equals(statID.statusID)) {
                                item = sfi;
                            }
                        }
                        if (item == null) {
                            item = new StatusFilterItem();
                            item.setId(statID.statusID);
                            item.setParams(new String[]{statID.param});
                            stats.add(item);
                        } else {
                            // Selected boxes "a" and "b" of status S produce one item S with
                            // params [a, b] or [b, a]. Adding a third copies length 2 to 3 and
                            // puts it at index 2.
                            int len = item.getParams().length;
                            String[] params = Arrays.copyOf(item.getParams(), len + 1);
                            params[len] = statID.param;
                            item.setParams(params);
                        }
                    } else {
                        StatusFilterItem item = new StatusFilterItem();
                        item.setId(statID.statusID);
                        stats.add(item);
                    }
                }
            }
        }

        /**
         * Adds the status IDs of the check boxes that are currently selected to the array list of status IDs.
         *
         * @param stats The list of status IDs  to which the selected statuses are to be appended
         */
        public void getSelectedStatuses(ArrayList<String> stats) {
            for (StatusBoxID statID : statusCheckBoxes.keySet()) {
                if (statusCheckBoxes.get(statID).isSelected()) {
                    // A status shown as per-parameter boxes has its ID appended once per selected
                    // box.
                    stats.add(statID.statusID);
                }
            }
        }

        /**
         * @return Whether the dimension clear option is selected.
         */
        public boolean clearSelected() {
            // Callable only on panels built for filtering; in caching mode the clear box is null.
            return clearDimensionStatus.isSelected();
        }
    }

    private final java.util.ArrayList<DimensionPanel> dimensionPanels = new java.util.ArrayList<>();

    /**
     * Create the panel for toggling dimensions
     * @param service A management service through which the dictionary can be accessed
     * @param dimensions The array of dimensions whose statuses are to be displayed
     * @param forCachingOptions True if these statuses will be used to specify which statuses should trigger autocaching
     */
    public StatusSelectionPanel(WorklistManagementService service, StatusDimension[] dimensions, boolean forCachingOptions) {
        GridBagConstraints c = new GridBagConstraints();
        // One column of dimension panels, each stretched to the full width, one row per panel.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        c.gridx = 0;
        c.gridy = 0;
        c.ipadx = 10;
        c.ipady = 10;

        setLayout(new GridBagLayout());
        WorklistDictionary dict = service.getDictionary();
        for (StatusDimension dim : dimensions) {
            // In caching mode, only dimensions that can trigger autocaching get a panel.
            if (!forCachingOptions || dim.isCanTriggerAutocaching()) {
                DimensionPanel dimPanel = new DimensionPanel(dim, dict, forCachingOptions);
                dimPanel.setName("jPanel_" + dim.getName());
                add(dimPanel, c);
                dimensionPanels.add(dimPanel);
                // Rows advance only for added panels, so no gaps appear.
                c.gridy++;
            }
        }
    }

    /**
     * Selects the statuses specified in this array
     *
     * @param stats An array of status filter items or null, in which case nothing is selected.
     */
    public void setSelectedStatuses(StatusFilterItem[] stats) {
        // These setters only ever check boxes; they never uncheck earlier selections.
        if (stats == null) {
            return;
        }
        for (DimensionPanel panel : dimensionPanels) {
            panel.setSelectedStatuses(stats);
        }
    }

    /**
     * Selects the statuses specified in this array
     *
     * @param statIDs An array of status IDs or null if no status is specified.
     *  @param unsetDimensions An array of dimensions IDs or null if no dimension is to be specified. This can be
     *                           used to toggle checkboxes indicating which dimensions should be allowed to be clear.
     */
    public void setSelectedStatuses(String[] statIDs, int[] unsetDimensions) {
        for (DimensionPanel panel : dimensionPanels) {
            panel.setSelectedStatuses(statIDs, unsetDimensions);
        }
    }

    /**
     * @return The statuses that have been selected in the display of this panel, or null if none are selected.
     *         Note that if several parameters of a status were used for generating check boxes in the constructor
     *         they will be grouped here into status filter items according to their status IDs.
     */
    public StatusFilterItem[] getSelectedFilterItems() {
        ArrayList<StatusFilterItem> stats = new ArrayList<>();
        for (DimensionPanel panel : dimensionPanels) {
            panel.getSelectedFilterItems(stats);
        }
        // An empty result is returned as null, not as an empty array.
        if (stats.size() == 0) {
            return null;
        }
        return stats.toArray(new StatusFilterItem[stats.size()]);
    }

    /**
     * @return The IDs of the statuses that have been selected in the display of this panel, or null if none are
     *         selected.
     */
    public String[] getSelectedStatuses() {
        ArrayList<String> stats = new ArrayList<>();
        for (DimensionPanel panel : dimensionPanels) {
            panel.getSelectedStatuses(stats);
        }
        if (stats.size() == 0) {
            return null;
        }
        return stats.toArray(new String[stats.size()]);
    }

    /**
     * @return The dimensions that are currently checked as clear.
     */
    public int[] getSelectedClearDimensions() {
        ArrayList<Integer> dims = new ArrayList<>();
        for (DimensionPanel panel : dimensionPanels) {
            if (panel.clearSelected()) {
                dims.add(panel.dimensionID);
            }
        }
        if (dims.size() == 0) {
            return null;
        }
        // Unboxed in panel order, which follows the order of the dimensions array.
        int[] res = new int[dims.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = dims.get(i);
        }
        return res;
    }
}
