/*
 * Swing management panel that lists orderer-to-practice relationships from a
 * UserProfileManagementService in a three-column, read-only table and edits them through an
 * OrdererPracticeSummaryPanel. The constructor builds the UI and then starts a background fetch,
 * whose done() fills the table through setManagedItems. setManagedItems also rebuilds an id-keyed
 * map that updateItem uses to swap a saved copy for the row object already held. Save and delete
 * each run their service call on a SwingWorker and then adjust the table model on the event
 * thread; when either step fails, the whole list is reloaded from the server. A priority of 0 is
 * shown as disliked and any other value as preferred, while save sends priority 1 as preferred and
 * any other value as disliked.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.OrdererPractice;
import com.zennerel.pacs.services.OrdererPracticeId;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Panel for managing the preferred or disliked practice for an orderer
 */
public class OrdererPracticePanel extends ManagementPanel<OrdererPractice> {

    private static final long serialVersionUID = -7062783741345080997L;

    private static final Logger logger = Logger.getLogger(OrdererPracticePanel.class);

    /**
     * Column indexes line up with the order of columnHeadings, so each constant doubles as the
     * index of its heading.
     */
    private static final int ORDERER_NAME_COLUMN = 0;
    private static final int PRACTICE_COLUMN = 1;
    private static final int RELATION_COLUMN = 2;

    /**
     * Orderer practice objects maps to their primary key
     */
    private HashMap<OrdererPracticeId, OrdererPractice> idToOrdererMap = new HashMap<OrdererPracticeId, OrdererPractice>();

    private static final String[] columnHeadings = { "Orderer Name", "Practice Name", "Relationship Type" };

    /**
     * This is the service that gives access to the user profile.
     */
    private final UserProfileManagementService service;

    private OrdererPracticeSummaryPanel summaryPanel;

    private static final String panelName = "Orderer/Practice Association";

    /**
     * Compare two OrdererPractice objects by orderer id and practice id; returns 0 only when both ids match.
     */
    protected static final Comparator<OrdererPractice> ordererPracticeComparator = new Comparator<OrdererPractice>() {

        @Override
        public int compare(OrdererPractice p1, OrdererPractice p2) {
            int result = 0;
            if (p1 == null) {
                result = (p2 == null ? 0 : -1);
            } else if (p2 == null) {
                result = 1;
            } else if (p1.getPrimaryKey().getOrderer() == null || p2.getPrimaryKey().getOrderer() == null || p1.getPrimaryKey().getPractice() == null || p2.getPrimaryKey().getPractice() == null) {
                // Skip Comparison
            } else if (p1.getPrimaryKey().getOrderer().getId().equals(p2.getPrimaryKey().getOrderer().getId()) && p1.getPrimaryKey().getPractice().getId().equals(p2.getPrimaryKey().getPractice().getId())) {
                result = 0;
            } else {
                result = -1;

            }
            return result;
        }
    };

    /**
     * Sets up a panel for managing orderers.
     * 
     * @param itsOwner the managing image viewer frame.
     * @param service is the service object.
     * 
     */
    public OrdererPracticePanel(ImageViewerContentPane itsOwner, UserProfileManagementService service) {
        // ParentFrame-ViewerContentPane
        super(itsOwner.getOwner().m_windowFrame, "Manage Orderer / Practice", columnHeadings.length, ORDERER_NAME_COLUMN, ordererPracticeComparator);

        logger.debug("OrdererPanel constructor called.");
        // The filter runs on the orderer name and practice columns; itemTable already exists here
        // because the base constructor ran first.
        this.createTableFilter(itemTable, ORDERER_NAME_COLUMN, PRACTICE_COLUMN);

        // The service must be set before populateOrdererPractices below, because its background
        // worker calls service.
        this.service = service;

        initUI();
        populateOrdererPractices();
        // Starts the summary panel with no item and editing off until the user picks or creates a
        // row.
        summaryPanel.setCurrentItem(null, false);
        logger.debug("OrdererPracticePanel constructor completed.");
    }

    private void initUI() {

        // The summary panel is created first because the base initUI receives it to show beside
        // the table.
        this.summaryPanel = new OrdererPracticeSummaryPanel(this);
        // add functionality to the buttons and show this summaryPanel
        List<String> listOfActions = Arrays.asList(new String[] { "NEW", "DELETE", "EDIT" });
        initUI(summaryPanel, true, listOfActions);
    }

    @Override
    protected boolean isColumnEditable(int column) {
        // Every cell is read-only; all changes go through the summary panel.
        return false;
    }

    @Override
    protected boolean isAssociated(OrdererPractice item) throws Exception {
        // Every item is reported as unassociated, whatever its contents.
        return false;
    }

    @Override
    protected String getColumnValue(OrdererPractice orderer, int column) {
        if (logger.isDebugEnabled())
            logger.debug("getColumnValue() called with OrdererPractice " + (orderer == null ? "null" : orderer.getPrimaryKey()) + " for column " + String.valueOf(column) + ".");
        String columnValue;
        // A null item is the base class asking for a heading, so column indexes columnHeadings
        // directly; an index above 2 would throw there rather than reach the "???" branch.
        if (orderer == null) {
            logger.debug("getColumnValue() returning heading.");
            columnValue = columnHeadings[column];
        } else {
            logger.debug("getColumnValue() returning practice attribute.");
            switch (column) {
                case ORDERER_NAME_COLUMN:
                    columnValue = OrdererPanel.getName(orderer.getPrimaryKey().getOrderer());
                    break;
                case PRACTICE_COLUMN:
                    columnValue = orderer.getPrimaryKey().getPractice().getName();
                    break;
                case RELATION_COLUMN:
                    // Only 0 reads as Disliked; 1, or any other number, reads as Preferred.
                    columnValue = orderer.getPriority() == 0 ? "Disliked" : "Preferred";
                    break;
                default:
                    logger.error("getColumnValue() received an unknown column index.");
                    columnValue = "???";
                    break;
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("getColumnValue() completed with value " + columnValue + ".");
        return columnValue;
    }

    @Override
    protected void onAddNewItem() {
        logger.debug("onAddNewItem() called.");

        OrdererPractice ordererPractice = new OrdererPractice();
        // A new entry starts as preferred; its primary key is left unset, for the summary panel to
        // fill in before saving.
        ordererPractice.setPriority(1);
        initiateEditing(ordererPractice, true);

        logger.debug("onAddNewItem() completed.");
    }

    @Override
    protected String getPanelName(OrdererPractice item) {
        return panelName;
    }

    @Override
    protected void onEditItem(OrdererPractice orderer) {
        initiateEditing(orderer, true);
    }

    @Override
    protected void onDeleteItem(OrdererPractice theOrdererPractice) throws Exception {
        logger.debug("onDeleteItem() called.");
        deleteOrdererPractice(theOrdererPractice);
        logger.debug("onDeleteItem() completed.");
    }

    private void initiateEditing(OrdererPractice theOrdererPractice, boolean enableEditing) {

        logger.debug("initiateEditing() called.");
        summaryPanel.setCurrentItem(theOrdererPractice, enableEditing);
        logger.debug("initiateEditing() completed.");
    }

    @Override
    protected void onDuplicateItem(OrdererPractice copy) {

    }

    /**
     * Fetches orderers from the server and populates the user interface. If there is an error in retrieving the orderers, an error dialog is displayed and the management functionality is disabled.
     */
    private void populateOrdererPractices() {
        logger.debug("populateOrdererPractice() called.");
        // Empties the table and, through the override below, the id map before the fetch starts,
        // so a reload never shows stale rows.
        setManagedItems(new OrdererPractice[] {}, null);
        itsNameSet.clear();
        logger.debug("populateOrdererPractice() cleared any existing items.");
        // All four buttons stay disabled until done() enables them; if the fetch fails they stay
        // off, which is how management is disabled.
        buttonPanel.enableButtons(false, false, false, false);

        // The spinner lives until done() disposes it in its finally block, on success and on
        // failure alike.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);
        SwingWorker<List<OrdererPractice>, Void> worker = new SwingWorker<List<OrdererPractice>, Void>() {

            @Override
            public List<OrdererPractice> doInBackground() throws Exception {
                logger.debug("populateOrdererPractice().doInBackground() called.");
                StopWatch aStopWatch = new StopWatch("PROFILE:  OrdererPracticePanel: populateOrdererPractices() :");
                aStopWatch.start();
                List<OrdererPractice> orderersPractice;
                try {
                    // Runs off the event thread, so the server call does not freeze the UI.
                    orderersPractice = service.getAllOrdererPractices();
                } catch (Exception e) {
                    logger.error("populateOrdererPractice().doInBackground() encountered an error.", e);
                    // The dialog is posted to the event thread because this code runs on the
                    // worker thread; the rethrow makes get() in done() fail.
                    SynthDialog.showMessageDialogInEventThread("An issue was encountered while managing orderers, management disabled.", "Orderer Management Failed", JOptionPane.ERROR_MESSAGE);
                    throw e;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(aStopWatch.formatLapTime("Total time taken for to get the list of orderer practice from server side"));
                    logger.debug("populateOrdererPractice().doInBackground() obtained list of " + (orderersPractice == null ? "0" : orderersPractice.size()) + " practices.");
                }
                return orderersPractice;
            }

            @Override
            public void done() {
                logger.debug("populatePractices().done() called.");
                try {
                    // done() runs on the event thread; get() returns the fetched list or throws
                    // the wrapped exception from doInBackground.
                    populateOrdererPractice((get()));
                } catch (Exception e) {
                    logger.error("populatePractices().done() encountered an error.", e);
                } finally {
                    spinningProgressIndicator.dispose();
                }
                logger.debug("populatePractices().done() completed.");
            }
        };
        worker.execute();
        logger.debug("populatePractices() completed.");
    }

    /**
     * Populates the user interface with the list of orderers.
     * 
     * @param theOrderersPractices is the list of orderers to be shown.
     */
    private void populateOrdererPractice(List<OrdererPractice> theOrderersPractices) {
        if (logger.isDebugEnabled())
            logger.debug("populateOrdererPractice() called with " + (theOrderersPractices == null ? "0" : theOrderersPractices.size()) + " Orderer Practices.");
        // A null list adds nothing, leaving the table empty from the earlier clear, but buttons
        // and the summary panel are still updated below.
        if (theOrderersPractices != null) {
            for (OrdererPractice aOrdererPractice : theOrderersPractices) {
                if (logger.isDebugEnabled())
                    logger.debug("populateOrderer() found orderer " + OrdererPanel.getName(aOrdererPractice.getPrimaryKey().getOrderer()) + " with id "
                            + aOrdererPractice.getPrimaryKey() + ".");
            }
            setManagedItems(theOrderersPractices.toArray(new OrdererPractice[theOrderersPractices.size()]), null);
        }
        if (itemTable != null) {
            // With no sort key set, this sorts ascending by orderer name; if that column is
            // already the sort key, the order is reversed instead.
            itemTable.getRowSorter().toggleSortOrder(ORDERER_NAME_COLUMN);
        }
        // When rows are selected, the first row is selected and all four buttons are enabled;
        // otherwise only the first button is enabled.
        if (itemTable != null && itemTable.getSelectedRowCount() > 0) {
            itemTable.setRowSelectionInterval(0, 0);
            buttonPanel.enableButtons(true, true, true, true);
        } else {
            buttonPanel.enableButtons(true, false, false, false);
        }
        hidePanelIfNoSelection();
        logger.debug("populatePractices() completed.");
    }

    /**
     * Deletes an orderer practice from the server.
     * 
     * @param theOrdererPractice is the orderer practice to be deleted.
     */
    void deleteOrdererPractice(final OrdererPractice theOrdererPractice) {
        if (logger.isDebugEnabled())
            logger.debug("deleteOrdererPractice() called with ordererPractice " + theOrdererPractice.getPrimaryKey() + ".");
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            public Void doInBackground() throws Exception {
                logger.debug("deleteOrdererPractice().doInBackground() called.");
                try {

                    // The server identifies the association by the orderer id and the practice id,
                    // not by the key object.
                    service.deleteOrdererPractice(theOrdererPractice.getPrimaryKey().getOrderer().getId(), theOrdererPractice.getPrimaryKey().getPractice().getId());

                } catch (Exception e) {
                    logger.error("deleteOrdererPractice().doInBackground() encountered an error.", e);
                    throw e;
                }
                logger.debug("deleteOrdererPractice().doInBackground() completed.");
                return null;
            }

            @Override
            public void done() {
                logger.debug("deleteOrdererPractice().done() called.");
                try {
                    get();
                    // The row is looked up after the server confirms the delete; -1 means it is
                    // already gone, so nothing is removed.
                    int indexOf = getTableModel().indexOf(theOrdererPractice);
                    if (indexOf > -1) {
                        getTableModel().removeItem(indexOf);
                    }
                    hidePanelIfNoSelection();
                } catch (Exception e) {
                    logger.error("deleteOrdererPractice().done() encountered an error.", e);
                    // On failure the table may not match the server, so the full list is fetched
                    // again.
                    populateOrdererPractices();
                }

                logger.debug("deleteOrdererPractice().done() completed.");
            }
        };
        worker.execute();

    }

    /**
     * Saves an orderer practice to the server.
     * 
     * @param theOrdererPractice is the orderer practice to save.
     */
    public void saveOrdererPractice(final OrdererPractice theOrdererPractice) {
        if (logger.isDebugEnabled())
            logger.debug("saveOrdererPractice() called with ordererPractice " + theOrdererPractice.getPrimaryKey() + ".");
        // The worker and done() use this separate object, which holds the same key and priority as
        // the argument given.
        final OrdererPractice copy = new OrdererPractice();
        copy.setPrimaryKey(theOrdererPractice.getPrimaryKey());
        copy.setPriority(theOrdererPractice.getPriority());
        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>() {

            @Override
            public Integer doInBackground() throws Exception {
                logger.debug("saveOrdererPractice().doInBackground() called.");
                try {

                    // Priority 1 calls addPreferredPractice; any other value, such as 0 from the
                    // summary panel, calls addDislikedPractice.
                    if (copy.getPriority() == 1) {
                        service.addPreferredPractice(copy.getPrimaryKey().getOrderer().getId(), copy.getPrimaryKey().getPractice().getId());
                    } else
                        service.addDislikedPractice(copy.getPrimaryKey().getOrderer().getId(), copy.getPrimaryKey().getPractice().getId());

                } catch (Exception e) {
                    logger.error("saveOrdererPractice();.doInBackground() encountered an error while creating.", e);
                    throw e;
                }

                // The Integer result is not used; get() in done() only serves to rethrow a
                // failure.
                return null;
            }

            @Override
            public void done() {
                logger.debug("saveOrdererPractice().done() called.");
                try {
                    get();
                    if (logger.isDebugEnabled())
                        logger.debug("saveOrdererPractice().done().");
                    // Goes through the override below, which swaps in the existing row object when
                    // one has the same key.
                    updateItem(copy);

                    // indexOf gives a model index; it is converted to a view index because the
                    // sorter and filter may reorder or hide rows.
                    int indexOf = getTableModel().indexOf(copy);
                    if (indexOf > -1) {
                        int convertRowIndexToView = itemTable.convertRowIndexToView(indexOf);
                        itemTable.setRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
                    }
                    logger.debug("saveOrdererPractice().done() table updated.");
                } catch (Exception e) {
                    logger.error("saveOrdererPractice().done() encountered an error.", e);
                    // Any save or table-update error triggers a full reload to bring the table
                    // back in step with the server.
                    populateOrdererPractices();
                }
                logger.debug("saveOrdererPractice().done() completed.");
            }
        };
        worker.execute();
        logger.debug("saveOrdererPractice() completed.");
    }

    @Override
    protected void updateItem(OrdererPractice item) {

        // A hit means the key is already in the table, so the existing instance goes to the base
        // class instead of the copy; a miss passes the new item through as is.
        OrdererPractice orderer = idToOrdererMap.get(item.getPrimaryKey());
        if (orderer == null) {
            orderer = item;
        }
        super.updateItem(orderer);
    }

    @Override
    protected void setManagedItems(OrdererPractice[] managedItems, OrdererPractice selected) {
        // The map is cleared before the base call and refilled afterwards from the same array;
        // with an empty array it stays empty, and for duplicate keys the last item wins.
        idToOrdererMap.clear();
        super.setManagedItems(managedItems, selected);

        for (OrdererPractice orderer : managedItems) {
            idToOrdererMap.put(orderer.getPrimaryKey(), orderer);
        }
    }

    public UserProfileManagementService getService() {
        return service;
    }

    protected void hidePanelIfNoSelection() {

        // With no selection the summary panel is hidden; otherwise it shows the item at the
        // selected row.
        int selectedRowCount = itemTable.getSelectedRowCount();
        if (selectedRowCount < 1) {
            this.summaryPanel.setVisible(false);
        } else {
            this.summaryPanel.setCurrentItem(getTableModel().getItem(itemTable.getSelectedRow()));
        }
    }

}
