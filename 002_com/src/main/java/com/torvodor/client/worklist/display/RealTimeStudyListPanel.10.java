package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistCountAggregator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.osc.ui.DateQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.TabbedButton;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Study list panel that reacts to browser focus and resize events and to changes in the modality
 * check box list. panelClose detaches its listeners and releases its resources.
 */
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
        TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener {

    // Modality checkboxes
    private CheckBoxList itsModality;
    private WorklistLauncher itsWorklistLauncher;

    /**
     * Consumed and nulled by the next background load in loadWorklist.
     */
    private FilterWorklistEntry itsFilterWorklistEntry;

    // Real Time Study List button
    private CustomArrowButton itsRealTimeStudyListButton;

    private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, Component> itsTypeAndWidgetMap;

    private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;

    private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;

    private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;

    private JPanel itsAllStudyCriteriaPanel;
    private RtslComponentListener itsRtslComponentListener;
    private RtslActionListener itsRtslActionListener;

    // Names of the search criteria that are visible but not available
    private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;

    private Vector<OSCQueryPageSearchPanel.BasicSearchCriteria> itsStudySearchCriteria;
    private Vector<OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

    // Each entry contains a list of the user inputs for that criteria type
    private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, List<String>> itsSearchCriteriaHistory;

    private JPanel itsSearchSplitPane;
    private TabbedButton itsQuickFilterButton;
    private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;
    private JMenuItem itsRestoreSystemColumnDefaultsMenuItem;

    private FlyoutDockablePanel itsSavedWorklistDockablePanel;

    private JMenuItem itsReloadWorklistsMenuItem;
    private JMenuItem itsSetAsDefaultMenuItem;
    private JMenuItem itsDeleteWorklistMenuItem;
    private JMenuItem itsRestoreMyColumnDefaultsMenuItem;
    private JMenuItem itsResetMyColumnDefaultsMenuItem;
    private JMenuItem itsFilterWorklistReloadMenuItem;;

    private JButton itsListSearchCriteriaEditButton;
    private JButton itsSearchButton;
    private JButton itsSaveButton;
    private JButton itsResetButton;
    private JMenuItem itsNonWorklistMenuItem;
    private JButton itsSavedWorkListPinnableButton;
    private DynamicSplitPane itsTreeViewWorklistSplitPane;

    /**
     * Set by performSearch only when no saved worklist is selected. It stays set afterwards, so
     * later loads with id -1 run these criteria again.
     */
    private QueryWorklistCriteria itsTempQueryWorklistCriteria;

    /**
     * Iterated under its own monitor when the aggregators are unsubscribed on close.
     */
    private final Map<Integer, WorklistCountAggregator> countAggregatorsMap = new HashMap<>();
    private CountChangeListener countChangeListener = new CountChangeListener();
    private WorklistChangeListener worklistChangeListener = new WorklistChangeListener();

    private JButton itsFreeTextSearchCriteriaEditButton;

    private FlyoutDockablePanel itsQuickFiltersDockablePanel;

    private JToggleButton itsSavedSearchesTogglebutton;

    private MouseMenuAdapter itsMouseMenuAdapter;
    private WorklistTree itsWorkListJtree;

    private JPanel itsSearchPanel;
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    private DateQueryPanel itsDateOfBirthPanel;

    private RealTimeStudyListPanel itsRSTLOwner;
    /**
     * Volatile so that a close on one thread is seen by isPanelClosed on another. panelClose sets
     * it before any teardown, so a second call returns at once.
     */
    private volatile boolean itsPanelClosed = false;

    /**
     * Close this panel by unregistering listeners and releasing resources.
     */
    public void panelClose() {

        // The guard keeps panelClose to a single run. A second pass would throw a
        // NullPointerException: itsSavedSearchesTogglebutton is set to null further down but is
        // dereferenced before that point.
        if (itsPanelClosed) {
            return;
        }
        itsPanelClosed = true;

        itsSavedWorklistDockablePanel.onClose();
        itsQuickFiltersDockablePanel.onClose();
        itsPatientStudyDatePanel.onClose();

        // Swing's get*Listeners methods return an array copy, so removing listeners while looping
        // over it is allowed.
        for (ComponentListener aComponentListener : getComponentListeners()) {
            removeComponentListener(aComponentListener);
        }
        itsRtslComponentListener = null;
        for (AncestorListener anAncestorListener : getAncestorListeners()) {
            removeAncestorListener(anAncestorListener);
        }

        for (MouseListener ml : getMouseListeners()) {
            removeMouseListener(ml);
        }

        for (ActionListener al : itsListSearchCriteriaEditButton.getActionListeners()) {
            itsListSearchCriteriaEditButton.removeActionListener(al);
        }

        for (ActionListener al : itsFreeTextSearchCriteriaEditButton.getActionListeners()) {
            itsFreeTextSearchCriteriaEditButton.removeActionListener(al);
        }

        // Only a ModalityCheckBoxList has this panel registered as its listener, so only that
        // subtype is detached.
        if (itsModality instanceof ModalityCheckBoxList) {
            ((ModalityCheckBoxList) itsModality).removeAll();
            ((ModalityCheckBoxList) itsModality).removeCheckBoxListListener(this);
        }

        for (ActionListener al : itsRealTimeStudyListButton.getActionListeners()) {
            itsRealTimeStudyListButton.removeActionListener(al);
        }

        for (ActionListener al : itsQuickFilterButton.getActionListeners()) {
            itsQuickFilterButton.removeActionListener(al);
        }

        for (ActionListener al : itsResetButton.getActionListeners()) {
            itsResetButton.removeActionListener(al);
        }
        for (ActionListener al : itsSearchButton.getActionListeners()) {
            itsSearchButton.removeActionListener(al);
        }
        for (ActionListener al : itsSaveButton.getActionListeners()) {
            itsSaveButton.removeActionListener(al);
        }
        for (ActionListener al : itsDeleteWorklistMenuItem.getActionListeners()) {
            itsDeleteWorklistMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsSetAsDefaultMenuItem.getActionListeners()) {
            itsSetAsDefaultMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsReloadWorklistsMenuItem.getActionListeners()) {
            itsReloadWorklistsMenuItem.removeActionListener(al);
        }
        for (ActionListener al : itsResetMyColumnDefaultsMenuItem.getActionListeners()) {
            itsResetMyColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsFilterWorklistReloadMenuItem.getActionListeners()) {
            itsFilterWorklistReloadMenuItem.removeActionListener(al);
        }

        // This menu item may be null, so it is checked. The other buttons and menu items above are
        // used directly and must be set by the time the panel closes.
        if (itsRestoreSystemColumnDefaultsMenuItem != null) {
            for (ActionListener al : itsRestoreSystemColumnDefaultsMenuItem.getActionListeners()) {
                itsRestoreSystemColumnDefaultsMenuItem.removeActionListener(al);
            }
        }

        for (ActionListener al : itsSaveAsSystemColumnDefaultsMenuItem.getActionListeners()) {
            itsSaveAsSystemColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsRestoreMyColumnDefaultsMenuItem.getActionListeners()) {
            itsRestoreMyColumnDefaultsMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsNonWorklistMenuItem.getActionListeners()) {
            itsNonWorklistMenuItem.removeActionListener(al);
        }

        for (ActionListener al : itsSavedWorkListPinnableButton.getActionListeners()) {
            itsSavedWorkListPinnableButton.removeActionListener(al);
        }

        for (ActionListener al : itsSavedSearchesTogglebutton.getActionListeners()) {
            itsSavedSearchesTogglebutton.removeActionListener(al);
        }

        // An explicit iterator is used so entries can be removed during the walk. When the loop
        // ends itsTypeAndWidgetMap is empty, so clearSearchFields has nothing to reset after
        // close.
        Iterator<Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, Component>> it = itsTypeAndWidgetMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OSCQueryPageSearchPanel.SearchCriteriaType, Component> pairs = it.next();
            if (pairs.getValue() instanceof AutoCompleteTextField) {
                final AutoCompleteTextField txt = (AutoCompleteTextField) pairs.getValue();
                for (ActionListener al : txt.getActionListeners()) {
                    txt.removeActionListener(al);
                    txt.removeActionListener(itsRtslActionListener);
                }
            } else if (pairs.getValue() instanceof RadioButtonList) {
                final RadioButtonList aButtonList = (RadioButtonList) pairs.getValue();
                if (aButtonList != null) {
                    aButtonList.addRadioButtonListListener(null);
                }
            }
            it.remove();
        }

        // unsubscribe the count aggregators
        synchronized (countAggregatorsMap) {
            for (WorklistCountAggregator aggregator : countAggregatorsMap.values()) {
                aggregator.unsubscribe();
            }
        }
        countAggregatorsMap.clear();

        // the count listener holds a reference to this panel
        countChangeListener = null;

        // The listener must be removed while itsWorklistLauncher is still set, so this step has to
        // come before the launcher is destroyed and nulled below.
        if (worklistChangeListener != null) {
            itsWorklistLauncher.removeWorklistChangeListener(worklistChangeListener);
            worklistChangeListener = null;
        }

        if (itsWorkListJtree != null) {
            for (TreeSelectionListener treeSelectionListener : itsWorkListJtree.getTreeSelectionListeners()) {
                itsWorkListJtree.removeTreeSelectionListener(treeSelectionListener);
            }
            for (TreeWillExpandListener treeWillExpandListener : itsWorkListJtree.getTreeWillExpandListeners()) {
                itsWorkListJtree.removeTreeWillExpandListener(treeWillExpandListener);
            }
            for (TreeExpansionListener treeExpansionListener : itsWorkListJtree.getTreeExpansionListeners()) {
                itsWorkListJtree.removeTreeExpansionListener(treeExpansionListener);
            }
            itsWorkListJtree.setCellRenderer(null);
            itsWorkListJtree = null;
        }

        if (itsTreeViewWorklistSplitPane != null) {
            itsTreeViewWorklistSplitPane.disposeAllDynamicSplitPaneListeners();
            itsTreeViewWorklistSplitPane = null;
        }

        itsSavedSearchesTogglebutton = null;

        itsSearchSplitPane = null;
        itsSearchPanel = null;
        itsMouseMenuAdapter = null;
        itsRtslActionListener = null;
        itsRtslComponentListener = null;
        itsRSTLOwner = null;

        if (itsWorklistLauncher != null) {
            itsWorklistLauncher.destroy();
            itsWorklistLauncher = null;
        }

        if (itsAllStudyCriteriaPanel != null) {
            for (MouseListener ml : itsAllStudyCriteriaPanel.getMouseListeners()) {
                itsAllStudyCriteriaPanel.removeMouseListener(ml);
            }
            itsAllStudyCriteriaPanel = null;
        }
        // These collections are cleared rather than nulled. Code that runs after close finds them
        // empty instead of null.
        itsWorkflowStatusListSearchCriteria.clear();
        itsWorkflowStatusDimensionAndLabelMap.clear();
        itsWorkflowStatusDimensionAndWidgetMap.clear();
        itsWorkflowStatusDimensionAndSearchCriteriaMap.clear();

        if (itsDateOfBirthPanel != null) {
            itsDateOfBirthPanel.dispose();
        }

        // Child components are removed last, after their listeners have been detached above.
        removeAll();
    }
    
	/**
	 * Only drops the owner reference. panelClose also clears it.
	 */
	public void removeItsRTSLOwner() {
		itsRSTLOwner = null;
	}

    public boolean isPanelClosed() {
        return itsPanelClosed;
    }

    public WorklistLauncher getLauncher() {
        return itsWorklistLauncher;
    }

    /**
     * Does nothing unless the user holds at least one of the two worklist privileges. When a saved
     * worklist is selected, its id is loaded and the criteria read from the UI are ignored.
     * Otherwise the criteria are stored as session criteria and loaded with id -1. The tree must
     * still be set, so this must not run after panelClose.
     */
    private synchronized void performSearch() {
        boolean canViewAll = PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
        boolean canViewOwn = PreferenceManager.getInstance().hasPrivilege("wl.manage.own.worklists");

        if (!canViewAll && !canViewOwn) {
            return;
        }

        WorklistDefinition selectedWorklist = itsWorkListJtree.getSelectedWorklist();
        QueryWorklistCriteria qwlCriteria = getWorklistSearchCriteriaFromUI();

        int worklistID;
        if (selectedWorklist != null) {
            worklistID = selectedWorklist.getId();
        } else {
            saveParamHistories();
            itsTempQueryWorklistCriteria = qwlCriteria;
            worklistID = -1;
        }

        loadWorklist(worklistID, true);
    }

    /**
     * Returns false once the panel is closed, because the tree is then null.
     */
    public boolean isCustomSearch() {
        boolean isCustomSearch = false;
        if (itsWorkListJtree != null && itsWorkListJtree.getSelectionPath() == null) {
            // no saved worklist is selected in the tree
            isCustomSearch = true;
        }
        return isCustomSearch;
    }

    /**
     * Loads only a saved worklist (id above 0) or the ad hoc criteria kept in
     * itsTempQueryWorklistCriteria. With id -1 and no kept criteria nothing happens, so the table
     * is not cleared and no spinner appears. The lock covers only the scheduling; the load itself
     * runs on the worker thread after this returns.
     */
    public synchronized void loadWorklist(final int worklistID, final boolean forceRefreshWorklist) {
        if (worklistID > 0 || itsTempQueryWorklistCriteria != null) { // must be saved worklist or a criteria in the session
            // Spinning wheel to indicate that loading of the worklist is in progress.
            final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsWorklistLauncher.getWorklistDisplay());

            // Widgets are disabled and the table is emptied on the calling thread before the
            // worker starts. done() re-enables the widgets.
            updateWidgetStateForColumnEdit(false);
            itsWorklistLauncher.getWorklistDisplay().removeAllOrders(); // Clear out current jTable before launching new worklist.

            // Load the worklist in the background.
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    itsWorklistLauncher.loadWorklist(worklistID, forceRefreshWorklist);
                    // Now that the headers are added lets put the filter entries into those headers!
                    if (itsFilterWorklistEntry != null) {
                        itsWorklistLauncher.getWorklistDisplay().getColumnHeader().populateFilterTextFields(itsFilterWorklistEntry);
                        itsFilterWorklistEntry = null;
                    }
                    return null;
                }

                @Override
                public void done() {
                    // SwingWorker runs done() on the event thread even when doInBackground threw.
                    // The widgets are re-enabled and the spinner disposed in every case.
                    updateWidgetStateForColumnEdit(true);
                    aSpinningProgressIndicator.dispose();
                }
            }.execute();

        }
    }

    /**
     * Only ids from 0 upward are looked up. If no node matches, the current selection stays
     * unchanged. The path is scrolled into view before it is selected, which also expands its
     * ancestor nodes.
     */
    private void selectWorklist(int theDefaultWorklistId) {
        if (theDefaultWorklistId > -1) {
            TreeNode[] aNodes = getPathToRootByWorklistNodeId(theDefaultWorklistId);
            if (aNodes != null) {
                TreePath aPath = new TreePath(aNodes);
                itsWorkListJtree.scrollPathToVisible(aPath);
                itsWorkListJtree.setSelectionPath(aPath);
            }
        }
    }

    /**
     * Used to clear the criteria. Loop through our List input fields and mark all of these buttons as unselected. for text fields clear out the
     * data as well.
     */
    private void clearSearchFields() {
        // Clear out global search criterion
        for (Component inputComp : itsTypeAndWidgetMap.values()) {

            // setSelectedIndex(0) throws IllegalArgumentException on a combo box with no items, so
            // each combo registered here needs at least one entry.
            if (inputComp instanceof AutoCompleteTextField) {
                ((AutoCompleteTextField) inputComp).setText("");
            } else if (inputComp instanceof JComboBox) {
                ((JComboBox<?>) inputComp).setSelectedIndex(0);
            } else if (inputComp instanceof DateRangeQueryPanel) {
                ((DateRangeQueryPanel) inputComp).reset();
                notifyPerformSearchPanel(true, "");
            } else if (inputComp instanceof CheckBoxList) {
                CheckBoxList aList = (CheckBoxList) inputComp;
                aList.reset();
            } else if (inputComp instanceof RadioButtonList) {
                RadioButtonList aList = (RadioButtonList) inputComp;
                aList.reset();
            } else if (inputComp instanceof DateQueryPanel) {
                ((DateQueryPanel) inputComp).reset();
            }

        }

        // Clear out the global workflow status criteria
        for (Component inputComp : itsWorkflowStatusDimensionAndWidgetMap.values()) {

            // Only check box lists are reset here. Other widget types in the workflow status map
            // keep their state.
            if (inputComp instanceof CheckBoxList) {
                CheckBoxList aList = (CheckBoxList) inputComp;
                aList.reset();
            }

        }
    }

    /**
     * Adds the text entered by the user to the history of its search criteria type, unless the history already holds it.
     * @param theSearchCriteria The type of filter we are adding the history for, IE MRN, first name.
     * @param theText The text from the filter that we are adding to the list.
     * @param isAppendToList true if the text is to be added to the end of the list, false means add it to the top of the list.
     */
    private void addUserInputToHistory(OSCQueryPageSearchPanel.BasicSearchCriteria theSearchCriteria, String theText, boolean isAppendToList) {
        // Null or empty text is never recorded.
        if (StringUtils.isNullOrEmpty(theText)) {
            return;
        }

        // The history list for each criteria type is created on its first recorded input.
        List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theSearchCriteria.getSearchCriteriaType());
        if (aListOfUserInputs == null) {
            aListOfUserInputs = new ArrayList<String>();
            itsSearchCriteriaHistory.put(theSearchCriteria.getSearchCriteriaType(), aListOfUserInputs);
        }

        for (String userInput : aListOfUserInputs) {
            // If our watch list already has the item don't re-add it.
            if (userInput == null ? false : userInput.equals(theText)) {
                return;
            }
        }

        // Nothing here limits how long the history list can grow.
        if (isAppendToList) {
            aListOfUserInputs.add(theText);
        } else {
            aListOfUserInputs.add(0, theText);
        }
    }

    /**
     * Save the list of visible search criteria to the preferences of the currently logged in user.
     */
    private void saveVisibilityPrefs() {
        // get all visible criteria
        String aListOfVisibleStudySearchCriteria = "";
        // Builds a comma-separated list with no leading comma: two visible criteria A and B plus a
        // not-available name C give "A,B,C". Study criteria come first, then workflow status
        // criteria in the map's iteration order, then the not-available names. Duplicates are not
        // removed. Each criteria type is written using its string form.
        for (OSCQueryPageSearchPanel.BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
            if (aCriteria != null && aCriteria.isVisible()) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteria.getSearchCriteriaType();
            }
        }

        for (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values()) {
            if (aCriteria != null && aCriteria.isVisible()) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteria.getSearchCriteriaType();
            }
        }

        // append to the list all criteria that are currently visible but not available
        if (itsStudySearchCriteriaVisibleButNotAvailable != null) {
            for (String aCriteriaName : itsStudySearchCriteriaVisibleButNotAvailable) {
                aListOfVisibleStudySearchCriteria += (aListOfVisibleStudySearchCriteria.isEmpty() ? "" : ",");
                aListOfVisibleStudySearchCriteria += aCriteriaName;
            }
        }

        // If no criteria are visible, an empty string is stored under this key.
        PreferenceManager.getInstance().setPreference("rtslSearchCriteriaVisibilityList", aListOfVisibleStudySearchCriteria);
    }

}
