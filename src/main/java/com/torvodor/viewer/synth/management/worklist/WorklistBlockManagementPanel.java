/*
 * Lists worklist block definitions fetched from a WorklistManagementService and keeps two pieces
 * of shared state: a cache of full block definitions keyed by block ID, and the inherited name set
 * used for case-insensitive name checks. The constructor gets the service, installs a
 * WorklistBlockSummaryPanel, loads the short-form block list, records every name and hands the
 * list to the base panel. Full details are fetched lazily through getFullInfoItem. Adding, editing
 * and duplicating all go through editBlock, which shows the edit dialog and then refreshes both
 * the cache and the displayed row.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.management.worklist.definition.WorklistBlockEditDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistBlockDefinition;

import java.util.Comparator;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/*
 * The panel to display and manage the worklist blocks.
 *
 */
public class WorklistBlockManagementPanel extends ManagementPanel<WorklistBlockDefinition> {
    private static final long serialVersionUID = 4647395429927883572L;

    private static final Logger logger = Logger.getLogger(WorklistBlockManagementPanel.class);

    private final HashMap<Integer, WorklistBlockDefinition> fullInfoBlocks = new HashMap<>();
    private final WorklistManagementService service;
    private final String panelName = "Worklist Block";

    public WorklistBlockManagementPanel(final ImageViewerContentPane owner, final String serverRootUrl) {
        super(owner.getOwner().m_windowFrame, "Manage Worklist Block", 2, 0,
                new Comparator<WorklistBlockDefinition>() {
                    @Override
                    public int compare(WorklistBlockDefinition b1, WorklistBlockDefinition b2) {
                        if (b1 == null)
                            return b2 == null ? 0 : -1;
                        if (b2 == null)
                            return 1;
                        if (b1.getBlockID() == b2.getBlockID())
                            return 0;
                        return b1.getName().compareToIgnoreCase(b2.getName());
                    }
                });

        // Any failure is logged and shown to the user, then rethrown unchecked so construction
        // aborts instead of leaving a panel without a service or item list.
        try {
            service = WebServiceClientCache.getInstance().getWorklistManagementService(serverRootUrl);
            initUI(new WorklistBlockSummaryPanel(service), true, true);

            WorklistBlockDefinition[] blockList = service.getBlocksShortForm(false);
            for (WorklistBlockDefinition worklistBlockDefinition : blockList) {
                // Names are recorded before setManagedItems so isWorklistBlockNameExists already
                // sees every loaded block.
                itsNameSet.add(worklistBlockDefinition.getName());
            }
            setManagedItems(blockList, null);
        } catch (Exception ex) {
            logger.error("Failed to create WorklistBlockManagementPanel", ex);
            JOptionPane.showMessageDialog(owner,
                    "Cannot create worklist block management panel. See log for more details.");
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected WorklistBlockDefinition getFullInfoItem(WorklistBlockDefinition block) {
        int blockID = block.getBlockID();
        WorklistBlockDefinition fullBlock = fullInfoBlocks.get(blockID);
        if (fullBlock == null) {
            fullBlock = service.getBlock(blockID);
            fullInfoBlocks.put(blockID, fullBlock);
        }
        return fullBlock;
    }

    @Override
    protected String getColumnValue(WorklistBlockDefinition block, int column) {
        // A null block means a header request: column 0 gives "Name" and any other column gives
        // "Display Name".
        if (block == null)
            return column == 0 ? "Name" : "Display Name";
        if (column == 0) {
            return block.getName();
        } else if (column == 1) {
            return block.getDisplayName();
        }
        return null;
    }

    @Override
    protected void onAddNewItem() {
        WorklistBlockDefinition block = editBlock(null);
        if (block != null) {
            itsNameSet.add(block.getName());
        }
    }

    @Override
    protected void onEditItem(WorklistBlockDefinition item) {
        String oldWorklistBlockName = item.getName();
        WorklistBlockDefinition editedBlock = editBlock(getFullInfoItem(item));
        // The name set changes only when the name differs ignoring case, so renaming "Chest" to
        // "chest" leaves "Chest" in the set. The new name is added before the old one is removed.
        if (editedBlock != null && !editedBlock.getName().equalsIgnoreCase(oldWorklistBlockName)) {
            itsNameSet.add(editedBlock.getName());
            itsNameSet.remove(oldWorklistBlockName);
        }
    }

    @Override
    protected void onDuplicateItem(WorklistBlockDefinition copy) {
        // Resetting the ID to -1 detaches the copy from the source block's cache entry and ID
        // before the dialog opens.
        copy.setBlockID(-1);
        String aCopyName = generateName(copy.getName());
        copy.setName(aCopyName);
        editBlock(copy);
    }

    @Override
    protected void onDeleteItem(WorklistBlockDefinition block) throws Exception {
        // The server delete runs first, so if it throws, the cache and name set keep the block.
        service.deleteBlock(block.getBlockID());
        fullInfoBlocks.remove(Integer.valueOf(block.getBlockID()));
        itsNameSet.remove(block.getName());
    }

    private WorklistBlockDefinition editBlock(WorklistBlockDefinition block) {
        // The dialog gets the block's current name, or an empty string when creating a new block.
        // A null result means nothing is cached or updated.
        block = WorklistBlockEditDialog.showDialog(parent, block, service, this, block == null ? "" : block.getName(),
                true);
        if (block != null) {
            fullInfoBlocks.put(block.getBlockID(), block);
            updateItem(block);
        }
        return block;
    }

    @Override
    protected boolean isAssociated(WorklistBlockDefinition item) throws Exception {
        return false;
    }

    @Override
    protected String getPanelName(WorklistBlockDefinition item) {
        return panelName;
    }
    
    public void addNewWorklistBlock(final WorklistBlockDefinition theBlock) {
        itsNameSet.add(theBlock.getName());
    }
    
    /**
     * Linear case-insensitive scan of the name set, so "ER" matches an existing "er".
     */
    public boolean isWorklistBlockNameExists(String theWorklistBlockName) {
        for (String worklistBlockName : itsNameSet) {
            if (worklistBlockName.equalsIgnoreCase(theWorklistBlockName)) {
                return true;
            }
        }
        return false;
    }

}
