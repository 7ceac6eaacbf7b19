package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.core.cache.CachedImageCount;
import com.torvodor.client.worklist.core.cache.StudyCachingRequest;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.DateRangeValidationListeners;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.filter.StatusFilterItem;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
        TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener {

    private DynamicSplitPane itsSplitPane;

    private DynamicSplitPane itsTreeViewWorklistSplitPane;

    private String itsServerURL;

    private WorklistLauncher itsWorklistLauncher;

    private JButton itsSearchButton;

    private JButton itsSaveButton;

    private WorklistTree itsWorkListJtree;

    private FlyoutDockablePanel itsQuickFiltersDockablePanel;

    private JLabel itsMessageLabel;

    private DisplayColumn[] itsDisplayColumns = null;

    private final static String SAVED_SEARCH_NODE;

    private final static String BRIEFCASE_NODE;

    private int itsDividerLocation;

    /**
     * Save the column header preferences for a currently loaded worklist. Save updated values of column header names and
     * column widths
     * 
     * @param theWorklistId
     *            The worklist Id of the currently loaded worklist
     * @param theColumnHeaderNames
     *            Column Header names
     * @param theColumnHeaderWidth
     *            Column Header widths
     * @param theSortColumn
     *            Name of the column on which sorting is being applied
     * @param theSortType
     *            Type of sorting - "ASC" or "DESC" for Ascending or Descending Order
     * @param isUserPreference
     *            True if the worklist is user worklist, false if it is a site worklist
     */
    public void saveColumnHeaderPreferences(int theWorklistId, List<String> theColumnHeaderNames,
            List<String> theColumnHeaderWidth, String theSortColumn, String theSortType, boolean isUserPreference) {
        WorklistPreferences aWorklistPreferences;
        // User worklists read and write the user's worklist preferences. Site worklists use the
        // site-wide custom search preferences.
        if (isUserPreference) {
            aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        } else {
            aWorklistPreferences = PreferenceManager.getInstance().getCustomSearchPreferences();
        }
        boolean isWorklistFound = false;
        Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = null;
        if (aWorklistPreferences != null) {
            aWorklistPreference = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreference != null) {
                for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
                    // Only the first item with a matching worklist id is updated.
                    if (aWorklistPreferenceValue.getWorklistId() == theWorklistId) {
                        aWorklistPreferenceValue.setColumnHeaderNames(theColumnHeaderNames);
                        aWorklistPreferenceValue.setColumnHeaderWidth(theColumnHeaderWidth);
                        // When no sort type is given, any sort column already stored is left as it
                        // is.
                        if (theSortType != null) {
                            aWorklistPreferenceValue.addSortColumn(theSortColumn, theSortType);
                        }
                        isWorklistFound = true;
                        break;
                    }
                }
                // A worklist with no stored item gets a new one appended, so each id is added at
                // most once per call.
                if (!isWorklistFound) {
                    aWorklistPreference.add(new WorklistPreferences.WorklistPreferenceItem(theWorklistId,
                            theColumnHeaderNames, theColumnHeaderWidth, theSortColumn, theSortType, null, null));
                }
            }
        } else {
            // With no preferences stored yet, a fresh object is created holding just this
            // worklist's item.
            aWorklistPreferences = new WorklistPreferences();
            aWorklistPreference = new Vector<WorklistPreferences.WorklistPreferenceItem>();
            aWorklistPreference.add(new WorklistPreferences.WorklistPreferenceItem(theWorklistId, theColumnHeaderNames,
                    theColumnHeaderWidth, theSortColumn, theSortType, null, null));
            aWorklistPreferences.setWorklistPreference(aWorklistPreference);
        }
        // The whole preference object is written back as its string form, under the key matching
        // where it was read from.
        if (isUserPreference) {
            PreferenceManager.getInstance().setPreference("worklistPreferences", aWorklistPreferences.toString());
        } else {
            PreferenceManager.getInstance().setSitePreference("customSearchPreferences", aWorklistPreferences.toString());
        }
    }

    /**
     * This method updates column headers when a column header name for the currently loaded worklist is changed by user
     * 
     * @param displayColumns
     *            displayColumns
     */
    public void updateColumnHeaders(DisplayColumn[] displayColumns) {
        itsDisplayColumns = displayColumns;
    }

    /**
     * Get whether the given node is to be expanded, according to the preferences.
     * 
     * @param theWorklistNode
     *            worklist node, or saved search/briefcase node
     * @return <code>boolean</code>
     */
    private boolean getPreferencesToExpandWorklistNode(String theWorklistNode) {
        // Matching is case-insensitive. Null, empty or unrecognised names are never expanded, and
        // a missing preference also defaults to collapsed.
        if (StringUtils.isNullOrEmpty(theWorklistNode)) {
            return false;
        }
        if (theWorklistNode.equalsIgnoreCase("Worklists")) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslWorklistNodeExpanded", false);
        } else if (theWorklistNode.equalsIgnoreCase(SAVED_SEARCH_NODE)) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslSavedSearchNodeExpanded", false);
        } else if (theWorklistNode.equalsIgnoreCase(BRIEFCASE_NODE)) {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("rtslBriefcaseNodeExpanded", false);
        }
        return false;
    }

    /**
     * This method scrolls to the first leaf of the input node
     * 
     * @param theNodeName
     *            the name of the node to scroll to
     */
    private void expandWorklistTreeNode(String theNodeName) {
        @SuppressWarnings("unchecked")
        Enumeration<DefaultMutableTreeNode> e = (Enumeration<DefaultMutableTreeNode>) itsWorkListJtree.getModel()
                .getRoot().depthFirstEnumeration();
        // The first node in depth-first order whose text matches, ignoring case, wins. When
        // nothing matches, the tree is not scrolled.
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = e.nextElement();
            if (node.toString().equalsIgnoreCase(theNodeName)) {
                // getFirstLeaf returns the node itself when it has no children, so a leaf match
                // scrolls to itself.
                itsWorkListJtree.scrollPathToVisible(new TreePath(node.getFirstLeaf().getPath()));
                break;
            }
        }
    }

    public void reloadQuickFilterPinStatus() {
        itsQuickFiltersDockablePanel.pinFlyoutPanel(BorderLayout.NORTH, !itsQuickFiltersDockablePanel.isPanelDocked());
        itsQuickFiltersDockablePanel.setFocusable(true);
        // While undocked, the current divider location is kept in itsDividerLocation before the
        // divider is collapsed to zero, so it can be restored on docking.
        if (!itsQuickFiltersDockablePanel.isPanelDocked() && itsSplitPane != null) {
            itsDividerLocation = itsSplitPane.getDividerLocation();
            itsSplitPane.setDividerLocation(0);
            itsSplitPane.setDividerSize(0);
        } else if (itsSplitPane != null && itsSplitPane.getDividerSize() == 0) {
            itsSplitPane.setDividerSize(6);
            // A stored location of 0 means none was saved, so the flyout's preferred height is
            // used instead.
            if (itsDividerLocation != 0) {
                itsSplitPane.setDividerLocation(itsDividerLocation);
            } else {
                itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getPreferredSize().height);
            }
        }
    }

    // Collapse if we want to and quickfilters positons are docked
    // OR we expand if we don't want to collapse and it's not docked
    // Otherwise leave it as is
    public void collapseQuickFilter(boolean collapseQuickFilter) {
        // The && operators bind before ||, so this returns when the panel is already in the
        // requested state, or when the user lacks the quick filter privilege, whatever the
        // requested state.
        if (collapseQuickFilter && !itsQuickFiltersDockablePanel.isPanelDocked() || !collapseQuickFilter
                && itsQuickFiltersDockablePanel.isPanelDocked()
                || !PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters")) {
            return;
        }
        reloadQuickFilterPinStatus();
    }

    /**
     * Reloads the worklists present
     */
    public void reloadWorklist() {
        WorklistLauncher aWorklistLauncher = itsWorklistLauncher;
        CachedImageCount aCacheStudyCachingOnNetworkDisconnectCache = CachedImageCount.getInstance();
        // Cached image counts are captured for every block of the current worklist definition
        // before the reload is triggered. This only happens while a study caching request is in
        // progress.
        if (aCacheStudyCachingOnNetworkDisconnectCache != null) {
            if (aWorklistLauncher.getStudyCachingManager() != null
                    && aWorklistLauncher.getStudyCachingManager().getCurrentCachingRequest() != null) {
                StudyCachingRequest aCurrentlyStudyCahcingReq = aWorklistLauncher.getStudyCachingManager()
                        .getCurrentCachingRequest();
                WorklistBlockLink[] aWorklistBlockLinks = aWorklistLauncher.getWorklistDisplay().getDisplayInfo()
                        .getWorklistDefinition().getBlocks();
                if (aWorklistBlockLinks != null) {
                    for (WorklistBlockLink aWorklistBlockLink : aWorklistBlockLinks) {
                        aCacheStudyCachingOnNetworkDisconnectCache.captureCachedImageCount(
                                aWorklistBlockLink.getBlockID(), aWorklistLauncher,
                                aCurrentlyStudyCahcingReq.getStudyInstanceUID());
                    }
                }
            }
        }
        // itsWorklistLauncher is dereferenced without a null check, so it must be set before this
        // is called.
        aWorklistLauncher.reLoadWorklists();
    }

    /**
     * Get tree path to the root node by input worklist node id
     * 
     * @param theWorklistId
     *            the input worklist id
     * @return <code>TreeNode[]</code> the tree path to tree root node of the input worklist
     */
    private TreeNode[] getPathToRootByWorklistNodeId(int theWorklistId) {
        TreeNode[] aNodes = null;
        WorklistTreeModel aModel = itsWorkListJtree.getModel();
        WorklistNode aDefaultWorklistNode = aModel.searchWorklistNodeById(theWorklistId);
        if (aDefaultWorklistNode != null) {
            // Returns null when no node has the given id.
            aNodes = aModel.getPathToRoot(aDefaultWorklistNode);
        }
        return aNodes;
    }

    public void showWarningMessage(String string) {
        if (itsWorklistLauncher != null && (itsWorklistLauncher.getWorklistDisplay() != null)) {
            itsWorklistLauncher.getWorklistDisplay().showWarningMessage(string);
        }
    }

    public void clearWarningMessage() {
        if (itsWorklistLauncher != null && (itsWorklistLauncher.getWorklistDisplay() != null)) {
            // An empty message is shown to clear any warning. Nothing happens while no worklist
            // display exists.
            itsWorklistLauncher.getWorklistDisplay().showWarningMessage("");
        }
    }

    private boolean isOrthoMode() {
        return LookAndFeelManager.useLightUI();
    }

    public void setWorklistTreeDividerLocation() {
        FlyoutDockablePanel aFlyoutDockablePanel = getSavedWorklistDockablePanel();
        itsTreeViewWorklistSplitPane.setTopComponent(aFlyoutDockablePanel);
        // Docked, the saved worklist panel is shown 250 pixels tall with a 6-pixel divider.
        // Undocked, both are zero so the panel takes no space.
        if (aFlyoutDockablePanel.isPanelDocked()) {
            itsTreeViewWorklistSplitPane.setDividerSize(6);
            itsTreeViewWorklistSplitPane.setDividerLocation(250);
        } else {
            itsTreeViewWorklistSplitPane.setDividerSize(0);
            itsTreeViewWorklistSplitPane.setDividerLocation(0);
        }
    }

    /**
     * Adds a free text search criteria for each custom tag, of the types CUSTOMTAG1, CUSTOMTAG2, ... in order
     * 
     * @param customTagList
     *            customTagList
     * */
    private void initializeCustomTagSearchCriterias(Vector<String> customTagList) {
        if (customTagList != null) {
            for (int index = 0; index < customTagList.size(); index++) {
                // Entry n of the list maps to constant CUSTOMTAGn, so the third tag becomes
                // CUSTOMTAG3. valueOf throws IllegalArgumentException when no such constant
                // exists, so the list must not be longer than the defined CUSTOMTAG constants.
                OSCQueryPageSearchPanel.SearchCriteriaType customTagSearchCriteriaType = OSCQueryPageSearchPanel.SearchCriteriaType
                        .valueOf("CUSTOMTAG" + (index + 1));
                if (customTagSearchCriteriaType instanceof OSCQueryPageSearchPanel.SearchCriteriaType) {
                    addSearchCriteria(customTagSearchCriteriaType, customTagList.get(index), "", false, true);

                }
            }
        }
    }

    /**
     * Initializes all the workflow statuses UI search criterias
     */
    public void initializeWorkflowStatusSearchCriteriaUI() {

        WorkflowStatusServiceClient workflowStatusServiceClient = WebServiceClientCache.getInstance()
                .getWorkflowStatusServiceClient(itsServerURL);
        List<WorkflowStatusDimension> workflowStatusDimensions = workflowStatusServiceClient
                .getDimensionsForUserSearchUI();
        PreferenceManager.getInstance().getServerConfiguration()
                .getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
        for (WorkflowStatusDimension dimension : workflowStatusDimensions) {
            // Dimension ids 0, 5, 9 and 3 get their fixed criteria types. Any other id gets a
            // generic workflow status criterion built from the dimension itself.
            if (dimension.getDimId().intValue() == 0) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.STUDYSTATUS, "Study Status", "", true,
                        false, false);
            } else if (dimension.getDimId().intValue() == 5) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.LOCKEDBY, "Locked By", "", true, false,
                        false);
            } else if (dimension.getDimId().intValue() == 9) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.ASSIGNMENT, "Assigned to", "", true,
                        false, false);
            } else if (dimension.getDimId().intValue() == 3) {
                addSearchCriteria(OSCQueryPageSearchPanel.SearchCriteriaType.RESERVATION, "Reserved by", "", true,
                        false, false);
            } else {
                addWorkflowStatusSearchCriteria(dimension);
            }
        }
    }

    /**
     * Shows a message in the message label
     * 
     * @param theMessage
     *            the message to show
     */
    public void showMessage(String theMessage) {
        // itsMessageLabel is created lazily by getMessageLabel, so that must have run before a
        // message is shown.
        itsMessageLabel.setText(theMessage);
    }

    /**
     * Get the message label to show messages on the panel
     * 
     * @return the message label
     */
    private JLabel getMessageLabel() {
        if (itsMessageLabel == null) {
            itsMessageLabel = WidgetFactory.getInstance().getJLabel();
            itsMessageLabel.setForeground(Color.YELLOW);
        }
        return itsMessageLabel;
    }

    /**
     * Enable or disable the search button and save button Show an appropriate message
     * 
     * @param enable
     *            enable true then enable search button, save button and show the specified message else disable search
     *            button, save button and show the specified message
     * @param message
     *            the message to show when enabled or disabled
     */
    private void notifyPerformSearchPanel(boolean enable, String message) {
        // Search and save are always enabled or disabled together, and the message replaces any
        // previous one.
        itsSearchButton.setEnabled(enable);
        itsSaveButton.setEnabled(enable);
        showMessage(message);
    }

    /**
     * Deactivates the search buttons while the entered date range is invalid and activates them again once it is reset.
     * 
     */
    private class CustomDateRangeValidation implements DateRangeValidationListeners {

        @Override
        public void update() {
            // Called while the entered date range is invalid. Searching stays blocked until reset.
            notifyPerformSearchPanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
        }

        @Override
        public void reset() {
            // Re-enables both buttons and clears the format message.
            notifyPerformSearchPanel(true, "");
        }
    }

    /**
     * This method facilitates the task of updating filter list with new status for superset of selected dimensions.
     * Update status value " Status Name (subset of status with same Name) " with status Name
     * 
     * @param statusType
     *            The Name of filter selected from UI / displayed on UI Flyout
     * @param allFiltersList
     *            The filter list editable context/data to be updated
     */
    private void updateSearhCriteriaStatusesForUI(String statusType, Vector<String> allFiltersList) {

        Vector<String> statusFilterList = new Vector<String>();
        List<StatusFilterItem> filterItems = new ArrayList<StatusFilterItem>();
        filterItems.addAll(WorklistUtils.getIncludeStatus(statusType));

        for (StatusFilterItem singleFilterItem : filterItems) {
            // Statuses with no name are left out of the member list.
            String aStudyStatus = getStudyStatusName(singleFilterItem.getId());
            if (aStudyStatus != null) {
                statusFilterList.add(aStudyStatus);
            }
        }
        // Member statuses are folded into the group name only when every one of them is present.
        // For example, group X with members A and B turns [A, B, C] into [C, X], but [A, C] stays
        // unchanged. When no member resolves to a name, the empty list is trivially contained, so
        // X is still appended.
        if (allFiltersList.containsAll(statusFilterList)) {
            allFiltersList.removeAll(statusFilterList);
            allFiltersList.add(statusType);
        }
    }

    // Comma separated list of the special search items
    private String getSpecialSearchItems() {
        // Produces "None,Unknown".
        StringBuilder specialSearchItem = new StringBuilder();
        specialSearchItem.append("None");
        specialSearchItem.append(",");
        specialSearchItem.append("Unknown");
        return specialSearchItem.toString();
    }

}
