/*
 * Lists practices in a read-only table and keeps them in step with the user-profile service
 * through load, create, duplicate, edit and delete. Each service call runs on a SwingWorker, and
 * its done() updates the table on the event thread. A failed save or delete reloads the whole
 * list. The inherited itsNameSet holds the names of the listed practices and is checked before a
 * new practice is sent for saving. Edits happen in a PracticeSummaryPanel created here, whose Save
 * button calls back into saveOrUpdate.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.Practice;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Panel for maintaining practices.
 */
public class PracticePanel extends ManagementPanel<Practice>
{
    private static final long serialVersionUID = -7401996262134662276L;
    private static final Logger  logger = Logger.getLogger(PracticePanel.class);

    /**
     * Column indices that getColumnValue switches on; they match the positions in columnHeadings,
     * and NAME_COLUMN is also handed to the superclass.
     */
    private static final int     NAME_COLUMN        = 0;
    private static final int     DESCRIPTION_COLUMN = 1;
    private static final String  panelName          = "Practice";

    /**
     * Orders practices by id. A null practice sorts before any non-null one, and two nulls are
     * equal. For practices with ids 3 and 7 the result is negative.
     */
    private static final Comparator<Practice> practiceComparator =
        new Comparator<Practice>() {
            @Override
            public int compare(Practice p1, Practice p2) {
                int result = 0;
                if (p1 == null && p2 != null)
                    result = -1;
                else if (p1 != null && p2 == null)
                    result =  1;
                else if (p1 != null)
                    result = p1.getId().compareTo(p2.getId());
                return result;
            }
        };
    private static final String[] columnHeadings =
    {
        "Name",
        "Description"
    };
    /**
     * Service client used by every background load, save and delete.
     */
    private final UserProfileManagementService service;
    /**
     * Created in initUI; it shows the selected practice and does the editing for this panel.
     */
    private PracticeSummaryPanel summaryPanel;

    /**
     * Constructor.
     * @param owner          The content pane that owns this component
     * @param aServiceClient The service client to be used to perform the service
     */
    public PracticePanel(ImageViewerContentPane owner, UserProfileManagementService aServiceClient)
    {
        // The parent window is the frame of the owning content pane's owner.
        super(owner.getOwner().m_windowFrame, "Manage Practices", columnHeadings.length, NAME_COLUMN, practiceComparator);
        logger.debug("PracticePanel constructor called.");
        this.service = aServiceClient;
        // initUI has to come first because the load path ends in hidePanelIfNoSelection, which
        // uses summaryPanel.
        initUI();
        populatePractices();
        logger.debug("PracticePanel constructor completed.");
    }

    /**
     * Initializes the UI.
     */
    private void initUI()
    {
        summaryPanel = new PracticeSummaryPanel(this);
        super.initUI(summaryPanel, true, true);
    }

    /**
     * @return false because none of the fields are editable.
     */
    @Override
    protected boolean isColumnEditable(int column)
    {
        // All cells stay read-only, so every change goes through the summary panel's fields and
        // Save button.
        return false;
    }

    /**
     * @see ManagementPanel#getColumnValue(Object, int)
     */
    @Override
    protected String getColumnValue(Practice practice, int column)
    {
        if (logger.isDebugEnabled()) logger.debug("getColumnValue() called with practice "+(practice == null ? "null" : String.valueOf(practice.getId())) + " for column "+String.valueOf(column)+".");
        String columnValue;
        // A null practice asks for the heading, which is looked up directly in columnHeadings by
        // the column index.
        if (practice == null)
        {
            logger.debug("getColumnValue() returning heading.");
            columnValue = columnHeadings[column];
        }
        else
        {
            logger.debug("getColumnValue() returning practice attribute.");
            switch (column)
            {
                case NAME_COLUMN:
                    columnValue = practice.getName();
                    break;
                case DESCRIPTION_COLUMN:
                    columnValue = practice.getDescription();
                    break;
                // An unexpected column index is logged and shown as "???" instead of throwing.
                default:
                    logger.error("getColumnValue() received an unknown column index.");
                    columnValue = "???";
            }
        }
        return columnValue;
    }

    /**
     * @see ManagementPanel#onAddNewItem()
     */
    @Override
    protected void onAddNewItem()
    {
        logger.debug("Reseting the field values for new practice.");
        getTableRowFilterTextBox().setText("");
        // The new practice has no id, so saveOrUpdate treats it as a create and checks its name
        // against itsNameSet.
        Practice practice = new Practice();
        practice.setName("New Practice");
        initiateEditing(practice, true);
    }

    /**
     * Function to set the practice editing.
     * 
     * @param practice
     * @param enableEditing
     */
    private void initiateEditing(Practice practice,boolean enableEditing){
        logger.debug("Setting the current practice as "+practice);
        // The two-argument setCurrentItem does not record the practice for Cancel to restore; only
        // the summary panel's one-argument form does.
        summaryPanel.setCurrentItem(practice,enableEditing);
    }
    
    /**
     * @see ManagementPanel#onEditItem(Object)
     */
    @Override
    protected void onEditItem(Practice practice)
    {
        logger.debug("Setting the current practice"+practice.getName()+" for editing.");
        initiateEditing(practice,true);
    }

    @Override
    protected void onDuplicateItem(Practice copy){
        
        logger.debug("Setting the current practice"+copy.getName()+" for duplicate");
        // Clearing the id turns the copy into a new practice, so saving creates a record and puts
        // its name through the duplicate check.
        copy.setId(null);
        copy.setName(this.generateName(copy.getName()));
        copy.setDescription(copy.getDescription());
        initiateEditing(copy,true);        
    }
    /**
     * @see ManagementPanel#isAssociated(Object)
     */
    @Override
    protected boolean isAssociated(Practice account) throws Exception
    {
        // Always false, so no practice is ever reported as associated.
        return false;
    }

    /**
     * @return Always returns "Practice"
     * @see ManagementPanel#getPanelName(Object)
     */
    @Override
    protected String getPanelName(Practice practice)
    {
        return panelName;
    }

    /**
     * @see ManagementPanel#onDeleteItem(Object)
     */
    @Override
    protected void onDeleteItem(Practice practice) throws Exception
    {
        StopWatch aStopWatch = new StopWatch("PROFILE : PracticePanel ");
        aStopWatch.start();        
        logger.debug("Deleting the practice "+practice.getName());
        // deletePractice only starts the background delete, so the name leaves itsNameSet before
        // the service has answered. If the delete fails, its done() reloads the list, which
        // rebuilds the set.
        deletePractice(practice);
        itsNameSet.remove(practice.getName());
        aStopWatch.stop();                
        logger.debug(aStopWatch.formatLapTime("Deleted the practice"+practice.getName()+ ". "));        
    }

    /**
     * Populates the table with the list of practices.
     */
    private void populatePractices()
    {
        logger.debug("Populatinig the practices table.");
        // Any cell edit in progress is cancelled before the table's items are replaced.
        if (itemTable.isEditing())
            itemTable.getCellEditor().cancelCellEditing();
        // The table and name set are emptied and all four button flags turned off before loading,
        // so stale rows cannot be acted on while the fetch runs.
        setManagedItems(new Practice[]{}, null);
        itsNameSet.clear();
        logger.debug("populatePractices() cleared any existing items.");
        buttonPanel.enableButtons(false,false, false, false);

        // The spinner is disposed in done()'s finally block whether or not the fetch succeeded.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);
        SwingWorker<List<Practice>, Void> worker =
            new SwingWorker<List<Practice>, Void>()
            {
            // This stopwatch is created with the worker, started on the background thread and
            // stopped in done().
            StopWatch aStopWatch = new StopWatch("PROFILE : PracticePanel ");
                @Override
                public List<Practice> doInBackground() throws Exception
                {
                    aStopWatch.start();                    
                    logger.debug("populatePractices().doInBackground() called.");
                    List<Practice> practices;
                    try 
                    {
                        //get all the practices from the service.
                        practices = service.getAllPractices();
                    }
                    catch (Exception e) 
                    {
                        logger.error("populatePractices().doInBackground() encountered an error.", e);
                        // The user is told of the failure, and rethrowing makes get() in done()
                        // throw. The table then stays empty and the buttons stay disabled.
                        SynthDialog.showMessageDialogInEventThread(
                                "An issue was encountered while managing practices, management disabled.",
                                "Practice Management Failed",
                                JOptionPane.ERROR_MESSAGE);
                        throw e;
                    }
                    if (logger.isDebugEnabled()) 
                    {
                        // A null list is logged as 0 practices.
                        logger.debug("populatePractices().doInBackground() obtained list of "+(practices == null ? "0" : String.valueOf(practices.size())) + " practices.");
                        logger.debug(aStopWatch.formatLapTime("Total Time taken"));            
                    }
                    return practices;
                }
                @Override
                public void done()
                {
                    logger.debug("populatePractices().done() called.");
                    try 
                    {
                        // get() returns the fetched list or throws an ExecutionException wrapping
                        // the service error. The error is only logged here.
                        populatePractices(get());
                    }
                    catch (Exception e) 
                    {
                        logger.error("populatePractices().done() encountered an error.", e);
                    }
                    finally 
                    {
                        spinningProgressIndicator.dispose();
                    }
                    aStopWatch.stop();
                    logger.debug(aStopWatch.formatLapTime("Polpulated the practices table. "));                    
                }
            };
        worker.execute();

        logger.debug("populatePractices() completed.");
    }

    /**
     * Populates the table with the list of practices.
     * 
     * @param practices The list of practices.
     */
    private void populatePractices(List<Practice> practices)
    {
        if (logger.isDebugEnabled()) logger.debug("populatePractices() called with "+(practices == null ? "0" : String.valueOf(practices.size())) +" practices.");
        // A null list leaves the table empty but still runs the sorting, hiding and button steps
        // below. Otherwise itsNameSet is refilled with every name before the items are set.
        if (practices != null) 
        {
            for (Practice aPractice : practices) 
            {
                if (logger.isDebugEnabled()) logger.debug("populatePractices() found practice "+aPractice.getName()+" with id "+String.valueOf(aPractice.getId())+".");
                itsNameSet.add(aPractice.getName());
            }
            setManagedItems(practices.toArray(new Practice[practices.size()]), null);
        }
        if (null != itemTable) 
        {
            // This sorts by the name column. With the standard row sorter, if that column is
            // already the primary sort key, the direction is reversed instead.
            itemTable.getRowSorter().toggleSortOrder(0);
        }
        hidePanelIfNoSelection();
        logger.debug("populatePractices() completed.");
        // The first button flag is on even for an empty table; the other three need at least one
        // row.
        if (null != itemTable && itemTable.getRowCount() > 0) 
        {
            buttonPanel.enableButtons(true, true, true, true);
        } 
        else 
        {
            buttonPanel.enableButtons(true, false, false, false);            
        }
    }

    /**
     * Deletes the given practice.
     * 
     * @param practice  The practice to be deleted.
     */
    private void deletePractice(Practice practice)
    {
        // The id is read on the calling thread and unboxed to an int, which the worker captures.
        final int id = practice.getId();
        if (logger.isDebugEnabled()) logger.debug("deletePractice() called with practice "+String.valueOf(id)+".");
        SwingWorker<Void, Void> worker =
            new SwingWorker<Void, Void>()
            {
                @Override
                public Void doInBackground() throws Exception
                {
                    logger.debug("deletePractice().doInBackground() called.");
                    // A failure is logged and rethrown so that get() in done() sees it.
                    try {
                        //call service to delete the practice.
                        service.deletePractice(id);
                    } catch (Exception e) {
                        logger.error("deletePractice().doInBackground() encountered an error.", e);
                        throw e;
                    }
                    logger.debug("deletePractice().doInBackground() completed.");
                    return null;
                }
                @Override
                public void done()
                {
                    logger.debug("deletePractice().done() called.");
                    try {
                        get();
                        // On success only the summary panel's visibility is updated here.
                        hidePanelIfNoSelection();
                    } catch (Exception e) {
                        logger.error("deletePractice().done() encountered an error.", e);
                        // Any failure, including one from the service, reloads the full list so
                        // the table and itsNameSet match the service again.
                        populatePractices();
                    }
                    logger.debug("deletePractice().done() completed.");
                }
            };
        worker.execute();
    }

    /**
     * Saves the given practice.
     *   
     * @param practice  the practix to be saved.
     */
    public Integer saveOrUpdate(Practice practice){
        StopWatch aStopWatch = new StopWatch("PROFILE : PracticePanel ");
        aStopWatch.start();        
        logger.debug("Saving the practice "+practice.getName()+" and updating the table. ");
        // The worker saves this separate object built from the argument's id, name and
        // description.
        final Practice copy = new Practice();
        copy.setId(practice.getId());
        copy.setName(practice.getName());
        copy.setDescription(practice.getDescription());

        // Only a new practice (null id) is checked locally. A renamed existing practice goes
        // straight to the service, which may answer -1.
        if (practice.getId() == null && itsNameSet.contains(practice.getName())){
            String practiceName = copy.getName();
            
            // truncate if the practiceName is too long.  
            if (practiceName.length() > 20){
                practiceName = practiceName.substring(0,18) + "...";
            }
            
            SynthDialog.showMessageDialogInEventThread(
                    this, 
                    "Cannot create practice <"+ practiceName + ">.  There already exists a practice with this name.", 
                        "Practice Error", 
                        JOptionPane.ERROR_MESSAGE, 
                        true);
            summaryPanel.requestFocus();
            // -1 is returned at once and no worker is started; the service uses the same value for
            // a duplicate.
            return -1;
        }
        
        // The save runs in the background, and everything that needs the new id happens in done().
        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
        {
            StopWatch aStopWatch = new StopWatch("PROFILE : PracticePanel ");
            @Override
            public Integer doInBackground() throws Exception{
                logger.debug("savePractice().doInBackground() called.");
                Integer newId;
                try {
                    //call the service to save the current practice.
                    newId = service.savePractice(copy);
                }
                catch (Exception e){
                    logger.error("savePractice().doInBackground() encountered an error.", e);
                    throw e;
                }
                if (logger.isDebugEnabled()) logger.debug("savePractice().doInBackground() returning id of "+(newId == null ? "null" : newId.toString()) + ".");
                return newId;
            }
            @Override
            public void done(){
                logger.debug("savePractice().done() called.");
                    try {
                    //get the result of the new practice id obtained from the service.
                    Integer newId = get();
                    // A null id counts as a failure; it is caught below and triggers a reload.
                    if (newId == null){
                        throw new Exception("An unexpected null received from UserProfileManagementService.savePractice().");
                    }
                    // -1 from the service means it found the name already in use. The full,
                    // untruncated name is shown and the table is left unchanged.
                    if (newId == -1){
                        SynthDialog.showMessageDialogInEventThread(PracticePanel.this,
                                "Cannot create practice <"+ copy.getName() + ">.  There already exists a practice with this name.",
                                    "Practice Error",
                                    JOptionPane.ERROR_MESSAGE,
                                    true);
                        summaryPanel.requestFocus();
                        return;
                    }
                    // For an update, the summary panel still holds the practice as it was before
                    // editing, so its name is the old one. Renaming "A" to "B" removes "A" from
                    // the set and adds "B".
                    if (copy.getId() != null)
                        itsNameSet.remove(summaryPanel.getCurrentItemName());
                    itsNameSet.add(copy.getName());
                    if (logger.isDebugEnabled()) logger.debug("savePractice().done() obtained new id of "+newId.toString()+".");
                    copy.setId(newId);
                    
                    //update the table with the saved practice details.
                    updateItem(copy);
                    // The model index is converted to a view index because the table is sorted. A
                    // -1 means the saved practice is not in the model, and then nothing is
                    // selected.
                    int index = getTableModel().indexOf(copy);
                    if (index > -1){
                        index = itemTable.convertRowIndexToView(index);
                        itemTable.setRowSelectionInterval(index, index);
                    }
                    logger.debug("savePractice().done() table updated.");
                }
                catch (Exception e){
                    logger.error("savePractice().done() encountered an error.", e);
                    // Any failure, including a null id, reloads the list from the service.
                    populatePractices();
                }
                logger.debug("savePractice().done() completed.");
                this.aStopWatch.stop();
                logger.debug(aStopWatch.formatLapTime("Saved the practice "+practice.getName()+" and updated the table. "));
            }

        };
        worker.execute();

        logger.debug("savePractice() completed.");
        // Returns the id known before saving: null for a new practice, the existing id for an
        // update, because the new id only arrives later in done().
        return copy.getId();
    }

    /*
     * Update the practice. 
     * 
     *  @see com.torvodor.viewer.synth.management.ManagementPanel#updateItem(java.lang.Object)
     */
    protected void updateItem(Practice item)
    {
        logger.debug("Updating the practice "+item.getName());
        super.updateItem(item);
    }

    /*
     * Set the given selects practice.
     * 
     * @see com.torvodor.viewer.synth.management.ManagementPanel#setManagedItems(java.lang.Object[], java.lang.Object)
     */
    protected void setManagedItems(Practice[] managedItems, Practice selectedItem)
    {
        logger.debug("Setting the selected practice "+(selectedItem != null ? selectedItem.getName() : null));
        super.setManagedItems(managedItems, selectedItem);
    }

    /**
     * Function to hide the panel.
     */
    protected void hidePanelIfNoSelection()
    {
        logger.debug("Hiding the practice summary panal. ");
        // This only hides the summary panel when no table row is selected; it never shows it.
        int selectedRowCount = itemTable.getSelectedRowCount();

        if (selectedRowCount < 1)
            summaryPanel.setVisible(false);

    }

}
