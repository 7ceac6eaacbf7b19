/*
 * Lists worklist definitions with their name, visibility and type, and opens a WorklistEditDialog
 * for adding, editing and duplicating them. The summary list is loaded on a SwingWorker background
 * thread. Its done step, on the event thread, records names, hands the list to the base panel and
 * can open the editor for a worklist chosen by name. Full definitions are cached by ID and shared
 * by getFullInfoItem, saveWorklist and onDeleteItem. Only the Worklist type may be duplicated:
 * fetching details for any other type disables the duplicate button.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.management.worklist.definition.WorklistEditDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistGroups;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/*
 * The panel to display and manage the worklists.
 *
 */
public class WorklistManagementPanel extends ManagementPanel<WorklistDefinition> {

    private static final Logger logger = Logger.getLogger(WorklistManagementPanel.class);

    private final WorklistManagementService service;
    private final HashMap<Integer, WorklistDefinition> fullInfoWorklists = new HashMap<>();
    /**
     * Maps the server's type names to the labels shown in the type column. A type whose string
     * form is missing from the map shows as null.
     */
    private static final HashMap<String, String> WORKLIST_NAME_MAPPER = new HashMap<String, String>() {
        private static final long serialVersionUID = 6367564532615109347L;
        {
            put("Folder", "Teaching");
            put("Search", "Filter");
            put("Worklist", "Worklist");
        }
    };
    private final String panelName = "Worklist";

    public WorklistManagementPanel(final ImageViewerContentPane owner, final String serverRootUrl) {
        // Opens with nothing preselected and the plain Worklist type.
        this(owner, serverRootUrl, null, WorklistDefinition.Type.Worklist);
    }

    public WorklistManagementPanel(final ImageViewerContentPane owner, final String serverRootUrl,
            final String selectedWorklistName, final WorklistDefinition.Type theWorklistType) {
        super(owner.getOwner().m_windowFrame, "Manage Worklist", 3,
                0, new Comparator<WorklistDefinition>() {
                    @Override
                    public int compare(WorklistDefinition w1, WorklistDefinition w2) {
                        if (w1 == null)
                            return w2 == null ? 0 : -1;
                        if (w2 == null)
                            return 1;
                        if (w1.getId() == w2.getId())
                            return 0;
                        return w1.getName().compareToIgnoreCase(w2.getName());
                    }
                });

        // This block covers only setup up to starting the worker. Failures while loading are
        // handled separately in done().
        try {
            service = WebServiceClientCache.getInstance().getWorklistManagementService(serverRootUrl);
            initUI(new WorklistSummaryPanel(service), true, true);

            SwingWorker<WorklistDefinition[], Void> aWorker = new SwingWorker<WorklistDefinition[], Void>() {
                @Override
                public WorklistDefinition[] doInBackground() {
                    return service.getWorklistsSummary(null, false, false);
                }

                @Override
                public void done() {
                    WorklistDefinition[] worklists;
                    // get() rethrows a background failure. It is logged, and the panel is left
                    // without items.
                    try {
                        worklists = get();
                    } catch (Exception e) {
                        logger.error("Error setting up WorklistManagementPanel " + e.getMessage());
                        return;
                    }
                    WorklistDefinition selectedWorklist = null;
                    for (WorklistDefinition wl : worklists) {
                        // Matching is exact and case-sensitive. If several names match, the last
                        // one wins.
                        if (selectedWorklistName != null &&
                                selectedWorklistName.equals(wl.getName())) {
                            selectedWorklist = wl;
                        }
                        itsNameSet.add(wl.getName());
                    }
                    setManagedItems(worklists, selectedWorklist);
                    // Opening the editor after setManagedItems means the preselected worklist is
                    // already in the list when its dialog appears.
                    if (selectedWorklist != null) {
                        onEditItem(selectedWorklist);
                    }

                }
            };

            aWorker.execute();
        } catch (Exception ex) {
            logger.error("Failed to create WorklistManagementPanel", ex);
            JOptionPane.showMessageDialog(owner,
                    "Cannot create worklist management panel. See log for more details.");
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected WorklistDefinition getFullInfoItem(WorklistDefinition wl) {
        int id = wl.getId();
        WorklistDefinition fullWL = fullInfoWorklists.get(id);
        if (fullWL == null) {
            fullWL = service.getWorklist(id);
            fullInfoWorklists.put(id, fullWL);
        }
        if (!isWorklist(wl)) {
            disableButton();
        }
        return fullWL;
    }

    @Override
    protected void disableButton() {
        buttonPanel.setDuplicateButtonEnable(false);
    }

    @Override
    protected String getColumnValue(WorklistDefinition wl, int column) {
        // A null worklist means a header request for columns 0 to 2. Other column indexes fall
        // through both switches and return null.
        if (wl == null)
            switch (column) {
                case 0:
                    return "Name";
                case 1:
                    return "Show In List";
                case 2:
                    return "Worklist Type";
            }
        switch (column) {
            case 0:
                return wl.getName();
            case 1:
                return wl.isEnabled() ? "Y" : "N";
            case 2:
                /* Mapping the names between the client and server.
                 * The server uses "Folder" for "Teaching", and "Search" for "Filter".
                 */
                return WORKLIST_NAME_MAPPER.get(wl.getWorklistType().toString());
        }
        return null;
    }

    @Override
    protected void onAddNewItem() {
        // A new worklist starts with ID -1, the Worklist type and enabled, and the dialog gets an
        // empty current name.
        WorklistDefinition wl = new WorklistDefinition();
        wl.setId(-1);
        wl.setWorklistType(WorklistDefinition.Type.Worklist);
        wl.setEnabled(true);
        WorklistEditDialog.showDialog(parent, wl, service, this, "");
    }

    @Override
    protected void onEditItem(WorklistDefinition item) {
        WorklistDefinition worklist = getFullInfoItem(item);
        // The dialog gets the fully fetched definition, plus the original name from the summary
        // item.
        WorklistEditDialog.showDialog(parent, worklist, service, this, item.getName());
    }

    @Override
    protected void onDuplicateItem(WorklistDefinition copy) {
        // The copy gets ID -1, as in onAddNewItem, and a name produced by generateName before the
        // dialog opens.
        copy.setId(-1);
        String aCopyName = generateName(copy.getName());
        copy.setName(aCopyName);
        WorklistEditDialog.showDialog(parent, copy, service, this, copy.getName());
    }

    @Override
    protected void onDeleteItem(WorklistDefinition worklist) throws Exception {
        // The type is sent along with the ID. Cache and name set change only if the server delete
        // succeeds.
        service.deleteWorklist(worklist.getId(), worklist.getWorklistType());
        fullInfoWorklists.remove(Integer.valueOf(worklist.getId()));
        itsNameSet.remove(worklist.getName());
    }

    public void saveWorklist(WorklistDefinition worklist) {
        // Saving on the server comes first, so if it throws, the cache, list row and name set are
        // left as they were.
        service.saveWorklist(worklist);
        fullInfoWorklists.put(worklist.getId(), worklist);
        updateItem(worklist);
        itsNameSet.add(worklist.getName());
    }

    public boolean isWorklistNameExists(String theWorklistName) {
        // Unlike the local name set, this asks the server for a fresh summary on every call, then
        // compares names ignoring case. A null reply counts as no match.
        WorklistDefinition[] aWorklistDefinition = service.getWorklistsSummary(null, false, false);
        if (aWorklistDefinition != null) {
            for (WorklistDefinition worklistDefinition : aWorklistDefinition) {
                if (worklistDefinition.getName().equalsIgnoreCase(theWorklistName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isWorklist(WorklistDefinition theWorklistDefinition) {
        if (theWorklistDefinition != null && theWorklistDefinition.getWorklistType() == WorklistDefinition.Type.Worklist) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isAssociated(WorklistDefinition item) throws Exception {
        // Associated means the server reports at least one group for this worklist ID.
        WorklistGroups worklistgroups = service.getAssociatedGroups(item.getId());
        List<Integer> groups = worklistgroups.getGroups();
        return groups.size() > 0;
    }

    @Override
    protected String getPanelName(WorklistDefinition item) {
        return panelName;
    }
}
