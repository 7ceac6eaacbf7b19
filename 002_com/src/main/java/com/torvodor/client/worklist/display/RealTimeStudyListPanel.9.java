package com.torvodor.client.worklist.display;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.rtwl.client.WorklistCountAggregator;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.DropMode;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
        TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener {

    private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

    /**
     * Width of the parent, passed to the slide panel refresh. It starts at 0.
     */
    private int itsParentWidth = 0;
    private String itsServerURL;
    private final WorklistManagementService worklistService;
    private JPanel itsPerformSearchContainerPanel;
    private WorklistLauncher itsWorklistLauncher;

    private JMenuItem itsDeleteWorklistMenuItem;
    private JMenuItem itsSetAsDefaultMenuItem;
    private JMenuItem itsReloadWorklistsMenuItem;
    private JMenuItem itsResetMyColumnDefaultsMenuItem;
    private JMenuItem itsRestoreMyColumnDefaultsMenuItem;
    private WorklistTree itsWorkListJtree;
    private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;
    private JMenuItem itsRestoreSystemColumnDefaultsMenuItem;
    private FlyoutDockablePanel itsQuickFiltersDockablePanel;
    private JMenuItem itsNonWorklistMenuItem;
    private JMenuItem itsFilterWorklistReloadMenuItem;

    /**
     * Class to show Search Criteria popup menu
     */
    public class ShowStudyCriteriaPopUpMenu extends JPopupMenu {
        private static final long serialVersionUID = 1L;
        private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsSearchCriteriaList;
        private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusSearchCriteriaList;
        private Component itsButton;

        /**
         * Constructor to configure the popup menu.
         * @param theButton
         * @param theSearchCriteriaList
         */
        public ShowStudyCriteriaPopUpMenu(Component theButton,
                Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> theSearchCriteriaList) {
            itsButton = theButton;
            itsSearchCriteriaList = theSearchCriteriaList;
        }

        /**
         * Constructor to configure the popup menu with Extended criteria list.
         * @param theButton
         * @param theSearchCriteriaList
         * @param theWorkflowStatusSearchCriteriaList
         */
        public ShowStudyCriteriaPopUpMenu(Component theButton,
                Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> theSearchCriteriaList,
                Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> theWorkflowStatusSearchCriteriaList) {
            itsButton = theButton;
            itsSearchCriteriaList = theSearchCriteriaList;
            itsWorkflowStatusSearchCriteriaList = theWorkflowStatusSearchCriteriaList;
        }

        public void initGUI() {
            try {
                int aVisibilityPopupMenuSize = itsSearchCriteriaList.size();
                if (itsWorkflowStatusSearchCriteriaList != null) {
                    aVisibilityPopupMenuSize += itsWorkflowStatusSearchCriteriaList.size();
                }
                // The array holds both lists in order, so the index i carries on from the first
                // loop into the second. The listeners find the clicked item by scanning this
                // array, so every slot must be filled before the menu is shown.
                final JCheckBoxMenuItem itsStudyCriteriaSearchCheckBoxItem[] = new JCheckBoxMenuItem[aVisibilityPopupMenuSize];

                int i = 0;
                for (final OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsSearchCriteriaList) {

                    String aCriteriaName = aCriteria.getCriteriaName();
                    // Check if this search criteria is the Body Part criteria
                    // and change name accordingly
                    if (isOrthoMode() && aCriteriaName.equalsIgnoreCase("Custom1")) {
                        aCriteriaName = "Body Part";
                    }
                    itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteriaName);
                    itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
                    itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
                    // Always-visible criteria are disabled, so they can never be unchecked.
                    itsStudyCriteriaSearchCheckBoxItem[i].setEnabled(!aCriteria.isAlwaysVisible());

                    itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent theEvent) {
                            // One listener body serves every item. It finds the clicked item by
                            // identity and reads the criteria back from its client property, not
                            // from the loop variable.
                            for (JCheckBoxMenuItem menuItem : itsStudyCriteriaSearchCheckBoxItem) {
                                if (theEvent.getSource() == menuItem) {
                                    Object aClientProperty = menuItem.getClientProperty("SearchCriteria");
                                    if (aClientProperty instanceof OSCQueryPageSearchPanel.BasicSearchCriteria) {
                                        OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria = (OSCQueryPageSearchPanel.BasicSearchCriteria) aClientProperty;
                                        aCriteria.setIsVisible(menuItem.isSelected());
                                        // Visible and temporarily visible are always set together
                                        // to the checkbox state.
                                        aCriteria.setIsTemporarilyVisible(menuItem.isSelected());

                                        //Check if user is viewing Orthopaedics site.
                                        if (isOrthoMode()) {
                                            // In ortho mode the visible field count and checkbox
                                            // width are updated before the panel is rebuilt from
                                            // the new visibility.
                                            setTextFieldVisibiltyCount();
                                            setListOfCheckBoxedWidth();
                                        }
                                        buildSearchCriteriaPanelBasedOnVisibility();
                                    }
                                    // The slide panel is refreshed even when the client property
                                    // is not a criteria. The height passed is the search panel's
                                    // preferred height plus 40, so 120 gives 160.
                                    itsQuickFiltersDockablePanel.refreshSlidePanel((int) itsPerformSearchContainerPanel
                                            .getPreferredSize().getHeight() + 40, itsParentWidth);
                                    // Preferences are saved on every toggle, after the panel has
                                    // been rebuilt.
                                    saveVisibilityPrefs();

                                    break;
                                }
                            }
                            //Check if user is viewing Orthopaedics site.
                            if (isOrthoMode()) {
                                // In ortho mode the layout changes after the loop, even when no
                                // item matched the event source.
                                changeLayout();
                            }
                        }
                    });
                    add(itsStudyCriteriaSearchCheckBoxItem[i]);
                    i++;
                }

                if (itsWorkflowStatusSearchCriteriaList != null) {
                    for (final OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria : itsWorkflowStatusSearchCriteriaList) {

                        String aCriteriaName = aCriteria.getCriteriaName();
                        itsStudyCriteriaSearchCheckBoxItem[i] = new JCheckBoxMenuItem(aCriteriaName);
                        itsStudyCriteriaSearchCheckBoxItem[i].putClientProperty("SearchCriteria", aCriteria);
                        itsStudyCriteriaSearchCheckBoxItem[i].setSelected(aCriteria.isVisible());
                        itsStudyCriteriaSearchCheckBoxItem[i].setEnabled(!aCriteria.isAlwaysVisible());

                        itsStudyCriteriaSearchCheckBoxItem[i].addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent theEvent) {
                                for (JCheckBoxMenuItem menuItem : itsStudyCriteriaSearchCheckBoxItem) {
                                    if (theEvent.getSource() == menuItem) {
                                        Object aClientProperty = menuItem.getClientProperty("SearchCriteria");
                                        // This second listener only acts on extended criteria. It
                                        // does not apply the ortho field count or width updates.
                                        if (aClientProperty instanceof OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria) {
                                            OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria = (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria) aClientProperty;
                                            aCriteria.setIsVisible(menuItem.isSelected());
                                            aCriteria.setIsTemporarilyVisible(menuItem.isSelected());
                                            buildSearchCriteriaPanelBasedOnVisibility();
                                        }
                                        itsQuickFiltersDockablePanel.refreshSlidePanel(
                                                (int) itsPerformSearchContainerPanel.getPreferredSize().getHeight()
                                                        + 40, itsParentWidth);
                                        saveVisibilityPrefs();

                                        break;
                                    }
                                }
                                //Check if user is viewing Orthopaedics site.
                                if (isOrthoMode()) {
                                    changeLayout();
                                }
                            }
                        });
                        add(itsStudyCriteriaSearchCheckBoxItem[i]);
                        i++;
                    }
                }
                // If the pointer is not over the button, getMousePosition returns null. The
                // exception that follows is caught below, so the menu is not shown.
                show(itsButton, itsButton.getMousePosition().x, itsButton.getMousePosition().y);
            } catch (Exception anException) {
                itsLogger.warn("Error while creating the Pop up Menu." + anException.getMessage());
            }
        }
    }

    /**
     * Handles the context menu associate with saved searches in the worklist tree
     * based on what was right clicked.
     */
    private class SavedSearchesContextMenuHandler implements ActionListener {

        /**
         * Handler for the context menus associated with Saved Searches
         * @param e - the action performed when the context menu item is selected.
         */
        public void actionPerformed(ActionEvent e) {

            JMenuItem menuItem = (JMenuItem) e.getSource();
            WorklistDefinition wl = null;
            // The worklist is taken only when a worklist node is selected. Without one, delete and
            // set-default do nothing.
            if (itsWorkListJtree.isWorklistNodeSelected()) {
                wl = itsWorkListJtree.getSelectedWorklist();
            }

            // These three menu items all lead to the same full reload.
            if (menuItem.equals(itsReloadWorklistsMenuItem) || menuItem.equals(itsNonWorklistMenuItem)
                    || menuItem.equals(itsFilterWorklistReloadMenuItem)) {
                itsWorklistLauncher.reLoadWorklists();
            } else if (menuItem.equals(itsDeleteWorklistMenuItem)) {
                if (wl != null) {
                    // A return of 0 is YES_OPTION. Any other answer, including closing the dialog,
                    // cancels the delete.
                    if (0 == JOptionPane.showConfirmDialog(RealTimeStudyListPanel.this, "Do you really want to delete "
                            + wl.getName() + " ?", "Confirm delete", JOptionPane.YES_NO_OPTION)) {
                        String errorMsg = deleteWorklist(wl.getId());
                        // -1 is the "no default" value. If the deleted worklist was the default,
                        // the preference goes back to -1.
                        int defaultWorklistID = PreferenceManager.getInstance().getPreferenceAsInt(
                                "rtslDefaultWorklist", -1);
                        if (defaultWorklistID == wl.getId()) {
                            /*
                             * the worklist was the default so reset the default to none
                             */
                            PreferenceManager.getInstance().setPreference(
                                    "rtslDefaultWorklist", -1);
                        }
                        // This removes the currently selected tree node. It relies on the
                        // selection still being the deleted worklist's node.
                        deleteWorklistFromTree();

                        if (!StringUtils.isNullOrEmpty(errorMsg)) {
                            itsLogger.error("Worklist deletion failed. " + errorMsg);
                        }
                        // Count registration is refreshed after the tree no longer holds the
                        // deleted worklist.
                        updateWorklistCountRegistration();
                    }
                }
            } else if (menuItem.equals(itsSetAsDefaultMenuItem)) {
                if (wl != null) {
                    // Unchecking sets the ID to -1 and leaves the name empty. The same ID is
                    // written to both the real-time and teaching default keys.
                    int aNewDefaultID = itsSetAsDefaultMenuItem.isSelected() ? wl.getId() : -1;
                    String aSelectedName = "";
                    if (itsSetAsDefaultMenuItem.isSelected()) {
                        aSelectedName = getSelectedWorklistName();
                    }
                    PreferenceManager.getInstance().setPreference("rtslDefaultWorklist",
                            aNewDefaultID);
                    PreferenceManager.getInstance().setPreference("defaultTeachingWorklist",
                            aNewDefaultID);
                    // A null selected name is stored as an empty string.
                    PreferenceManager.getInstance().setPreference("defaultSavedWorklist",
                            aSelectedName == null ? "" : aSelectedName);
                    itsWorkListJtree.setDefaultWorklist(aNewDefaultID, aSelectedName);
                }
            } else if (menuItem.equals(itsRestoreMyColumnDefaultsMenuItem)) {
                // -1 is the same ID that reloadCustomSearch passes to loadWorklist.
                boolean isRestoreSuccess = RealTimeStudyListPanel.removeColumnEdits(
                        -1, itsWorklistLauncher);
                if (isRestoreSuccess) {
                    // The success message appears only if the restore succeeded, but columns are
                    // reset and Custom Search is reloaded either way.
                    SynthDialog.showMessageDialogAndDispose(null, "Restored my column defaults successfully",
                            "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, 2000);
                }
                resetColumns();
                reloadCustomSearch();
            } else if (menuItem.equals(itsSaveAsSystemColumnDefaultsMenuItem)) {
                List<DisplayColumn> columnDefinitions = customSearchPreferences(true);
                // If there are no current column preferences, nothing is saved and no reset or
                // reload happens.
                if (columnDefinitions == null) {
                    itsLogger.warn("User preferences are not available for Custom Search to be saved Warning");
                    return;
                }
                List<String> aColumnHeaderNames = new ArrayList<String>(columnDefinitions.size());
                List<String> aColumnHeaderWidth = new ArrayList<String>(columnDefinitions.size());
                String aSortColumn = null;
                String aSortType = null;

                for (DisplayColumn aDisplayColumn : columnDefinitions) {
                    aColumnHeaderNames.add(aDisplayColumn.getName());
                    // Widths are stored as strings, in the same order as the names.
                    aColumnHeaderWidth.add(Integer.toString(aDisplayColumn.getWidth()));
                    // The sort column is the first column whose sort index is "1"; later matches
                    // are ignored. If none matches, the sort column and type stay null.
                    if (aSortColumn == null && aDisplayColumn.getSortIndex() != null
                            && (aDisplayColumn.getSortIndex()).equals("1")) {
                        aSortColumn = aDisplayColumn.getName();
                        aSortType = aDisplayColumn.isAscending() ? "ascending" : "descending";
                    }
                }
                saveColumnHeaderPreferences(-1, aColumnHeaderNames, aColumnHeaderWidth, aSortColumn, aSortType, false);
                resetColumns();
                itsWorklistLauncher.reLoadWorklists();
            } else if (menuItem.equals(itsRestoreSystemColumnDefaultsMenuItem)) {
                // An empty item list is written as the site preference, which replaces every
                // site-level column definition.
                WorklistPreferences aWorklistPreferences = new WorklistPreferences();
                Vector<WorklistPreferences.WorklistPreferenceItem> worklistPrefereceItems = new Vector<WorklistPreferences.WorklistPreferenceItem>();
                aWorklistPreferences.setWorklistPreference(worklistPrefereceItems);
                PreferenceManager.getInstance().setSitePreference("customSearchPreferences",
                        aWorklistPreferences.toString());
                SynthDialog.showMessageDialogAndDispose(null, "Restored system column defaults successfully",
                        "Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, 2000);
                resetColumns();
                reloadCustomSearch();
            } else if (menuItem.equals(itsResetMyColumnDefaultsMenuItem)) {
                // This applies only to the selected worklist. Unlike the other column actions, it
                // does not reset the columns or reload afterwards.
                RealTimeStudyListPanel.removeColumnEdits(itsWorklistLauncher.getSelectedWorklistID(),
                        itsWorklistLauncher);
            }
        }
    };

    /**
     * Reloads the 'Custom Search' worklist.
     */
    private void reloadCustomSearch() {
        if (itsWorklistLauncher.getStatusPanel() != null) {
            // Only the worklist currently shown under the name "Custom Search" is reloaded. Any
            // other worklist is left as it is.
            if ("Custom Search".equals(itsWorklistLauncher.getStatusPanel().getWorklistName())) {
                loadWorklist(-1, true);
            }
        }
    }

    /**
     * Get the selected worklist name
     * 
     * @return selected worklist name
     */
    public String getSelectedWorklistName() {

        if (itsWorkListJtree != null) {

            return itsWorkListJtree.getSelectedWorklistName();
        }

        return null;
    }

    /**
     * Check whether a worklist node is selected in the tree or not.
     * 
     * @return true if a worklist is selected.
     */
    public boolean isWorklist() {

        boolean isWorklist = false;
        if (itsWorkListJtree != null) {
            isWorklist = itsWorkListJtree.isWorklist();
        }
        return isWorklist;
    }

    /**
     * Tell the service to delete the worklist with the appropriate ID. Also remove any related entries from
     * preferences and call WorklistLauncher to clear the memory of the worklist.
     */
    private String deleteWorklist(int theWorklistId) {
        // First clear the cached copy of this worklist from WorklistLauncher
        itsWorklistLauncher.clearLastLoadedWorklistID(theWorklistId);
        /*
         * Determine worklist type
         */
        WorklistDefinition worklist = worklistService.getWorklist(theWorklistId);
        worklistService.deleteWorklist(theWorklistId, worklist.getWorklistType());
        
        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = null;
        WorklistPreferences.WorklistPreferenceItem aPreferenceItemToBeRemoved = null;
        if (aWorklistPreferences != null) {
            aWorklistPreference = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreference != null) {
                for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
                    // Only the first preference item with this ID is removed. Preferences are
                    // written back only when an item was found.
                    if (aWorklistPreferenceValue.getWorklistId() == theWorklistId) {
                        aPreferenceItemToBeRemoved = aWorklistPreferenceValue;
                        break;
                    }
                }

                if (aPreferenceItemToBeRemoved != null) {
                    aWorklistPreference.remove(aPreferenceItemToBeRemoved);
                    PreferenceManager.getInstance().setPreference("worklistPreferences",
                            aWorklistPreferences.toString());
                }
            }
        }
        

        // Iterate through all the worklist blocks that need to be deleted and attempt to delete them.
        // If a worklist block cannot be deleted, log a warning and continue with the next block.
        WorklistBlockLink[] blocks = worklist.getBlocks();
        if (blocks != null && blocks.length > 0) {
            for (WorklistBlockLink blockLink : blocks) {
                try {
                    worklistService.deleteBlock(blockLink.getBlockID());
                } catch (Exception ex) {
                    itsLogger.warn("Exception occured while trying to delete the Worklist Block : "
                            + blockLink.getBlockID() + ". Skipping to next Block", ex);
                }
            }
        }
        return null;
    }

    /**
     * Removes the selected node and moves the selection to a neighbour before removal, so the tree
     * never stays selected on a node that is gone.
     */
    private void deleteWorklistFromTree() {
        DefaultMutableTreeNode aLastSelectedNode = (DefaultMutableTreeNode) itsWorkListJtree
                .getLastSelectedPathComponent();

        if (aLastSelectedNode != null) {
            DefaultMutableTreeNode aLastSelectedParent = (DefaultMutableTreeNode) aLastSelectedNode.getParent();

            if (aLastSelectedParent != null) {
                DefaultMutableTreeNode aSiblingNode = getSibling(aLastSelectedNode);

                // Needed to prevent NullPointerException if all worklists have been deleted
                if (aSiblingNode == null) {
                    // With no siblings left, the parent gets the selection.
                    aSiblingNode = aLastSelectedParent;
                }

                TreeNode[] aNodes = itsWorkListJtree.getModel().getPathToRoot(aSiblingNode);

                TreePath aPath = new TreePath(aNodes);
                itsWorkListJtree.scrollPathToVisible(aPath);
                // The selection must move before the node is removed. Otherwise the selection
                // would point at the removed node.
                itsWorkListJtree.setSelectionPath(aPath);
                itsWorkListJtree.getModel().removeNodeFromParent(aLastSelectedNode);

                // The removed node is no longer selected, so clear the search fields and orders here
                if (!itsWorkListJtree.isWorklistNodeSelected()) {
                    clearSearchFields();
                    if (itsWorklistLauncher != null) {
                        itsWorklistLauncher.getWorklistDisplay().removeAllOrders();
                    }
                }
            }
        }
    }

    /**
     * Look for a <code>DefaultMutableTreeNode</code> that is a sibling of the given previous node. Try to get the
     * previous sibling first before using the next sibling
     * 
     * @param thePreviousWorklistNode
     * @return the sibling node, or null if there is none
     */
    private DefaultMutableTreeNode getSibling(DefaultMutableTreeNode thePreviousWorklistNode) {
        // The previous sibling is preferred, so after a delete the selection moves up when
        // possible.
        DefaultMutableTreeNode aSibling = (DefaultMutableTreeNode) thePreviousWorklistNode.getPreviousSibling();
        if (aSibling == null) {
            aSibling = (DefaultMutableTreeNode) thePreviousWorklistNode.getNextSibling();
        }
        return aSibling;
    }

    /**
     * Initialize Drag and Drop operation for worklist
     * 
     */
    private void initWorklistDrop() {

        boolean dragEnabled = getLauncher().getWorklistDisplay().isWorklistDragDropEnabled();

        // Drag and drop is set up only when the display enables it. Otherwise the tree keeps its
        // default transfer settings.
        if (dragEnabled) {
            itsWorkListJtree.setDragEnabled(dragEnabled);
            itsWorkListJtree.setDropMode(DropMode.ON);
            itsWorkListJtree.setTransferHandler(new ListWorklistTransferHandler());
        }
    }

    /**
     * Inner class which implements the worklist change listener allowing this
     * class to know when the the type of worklist information available
     * from worklist has changed.
     */
    private class WorklistChangeListener implements WorklistLauncher.WorklistChangeListener {

        /**
         * This method is called when the worklist blocks in a worklist are changed
         * so the new worklists and blocks can get displayed
         * 
         * @param newWorklists WorklistDefinition[] the new worklists available
         */
        public void worklistSetChanged(WorklistDefinition[] newWorklists) {

            // The tree is rebuilt against the server URL stored on this panel.
            loadWorklistTree(itsServerURL, newWorklists, true);
        }

        /**
         * Called when the count for a worklist has changed. Nothing is done here.
         * 
         * @param theWorklistId
         * @param theWorklistCount String the new count
         * 
         */
        public void worklistCountChanged(int theWorklistId, String theWorklistCount) {

        }

        /**
         * Called when the count for a worklist has to be reset.
         * This method resets the count for the specified worklist.
         * 
         * @param theWorklistId
         * 
         */
        public void worklistCountReset(int theWorklistId) {
            resetWorklistCount(theWorklistId);
        }

        /**
         * Called when the worklist has changed
         * 
         * @param newWorklist WorklistDefinition of the new worklist
         */
        public void worklistChanged(WorklistDefinition newWorklist) {}
    }

    /**
     * Passes count updates from the aggregator on to the tree entries.
     */
    private class CountChangeListener implements WorklistCountAggregator.CountListener {

        public void countChanged(int newCount, boolean overLimit, int worklistID) {

            // Any negative count becomes -1, so -5 and -1 are shown the same and 0 stays 0.
            setWorklistCount(worklistID, newCount >= 0 ? newCount : -1, overLimit);
        }
    }

    public void onClose() {}
}
