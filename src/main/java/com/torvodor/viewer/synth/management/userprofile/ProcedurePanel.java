/*
 * Shows procedures in a read-only, three-column table and sends add, edit, duplicate and delete
 * actions either to a summary panel or to background service calls. Construction starts an
 * asynchronous load that fills the specialty and modality sets, which the summary panel reads
 * through the getters, and then fetches the procedure list. When that load finishes, the table and
 * the inherited name set are rebuilt on the event thread. Saves and deletes also run in
 * SwingWorker tasks, and a failure in their completion step triggers a full reload so the table is
 * rebuilt from the services.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.Modality;
import com.zennerel.pacs.services.Procedure;
import com.zennerel.pacs.services.Specialty;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class ProcedurePanel extends ManagementPanel<Procedure>
{
    private static final long serialVersionUID = 7192310986656586016L;
    private static final Logger logger = Logger.getLogger(ProcedurePanel.class);
    /**
     * Column indexes used by getColumnValue; each one must match the position of its heading in
     * columnHeadings.
     */
    private static final int CODE_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int MODALITY_COLUMN = 2;
    /**
     * Filled by the background load while holding this set's own lock; getSpecialties takes the
     * same lock before wrapping it.
     */
    private final Set<Specialty> specialties = new HashSet<Specialty>();
    /**
     * Filled by the background load while holding this set's own lock; getModalities takes the
     * same lock before wrapping it.
     */
    private final Set<Modality> modalities = new HashSet<Modality>();
    private ProcedureSummaryPanel summaryPanel;
    private static final String panelName = "Procedure";
    /**
     * Orders procedures by id. A null procedure sorts before any non-null one, two nulls compare
     * equal, and ids 4 and 9 give a negative result.
     */
    private static final Comparator<Procedure> procedureComparator = new Comparator<Procedure>()
    {
        public int compare(Procedure first, Procedure second)
        {
            int result = 0;
            if ((first == null) && (second != null))
            {
                result = -1;
            }
            else
            {
                if ((first != null) && (second == null))
                {
                    result = 1;
                }
                else
                {
                    if (first != null)
                    {
                        result = first.getId().compareTo(second.getId());
                    }
                }
            }
            return result;
        }
    };
    /**
     * The length of this array is the column count passed to the superclass, so a new column needs
     * both a heading here and a case in getColumnValue.
     */
    private static final String[] columnHeadings = { "Procedure Code", "Name", "Modality"};
    private final UserProfileManagementService userService;
    private final ConfigurationWebService configService;

    public ProcedurePanel(final ImageViewerContentPane owner, UserProfileManagementService userService, ConfigurationWebService configService)
    {
        // One column count and the id comparator are handed to the base panel, which uses them to
        // build the table.
        super(owner.getOwner().m_windowFrame, "Manage Procedures", columnHeadings.length, 1, procedureComparator);
        if (logger.isDebugEnabled())
        {
            logger.debug("ProcedurePanel constructor called.");
        }
        this.userService = userService;
        this.configService = configService;
        // The load runs in the background. Its done step uses summaryPanel, which is assigned just
        // below; that step runs later, on the event thread.
        populateProcedures();
        summaryPanel = new ProcedureSummaryPanel(this);
        summaryPanel.setName("jPanel_ProcedureSummary");
        initUI(summaryPanel, true, true);
        // A single toggle sorts by procedure code ascending. The guard skips this when the table
        // is missing or has no columns.
        if ((itemTable != null) && (0 < itemTable.getColumnCount()))
        {
            itemTable.getRowSorter().toggleSortOrder(CODE_COLUMN);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("ProcedurePanel constructor completed.");
        }
    }

    @Override
    protected boolean isColumnEditable(int column)
    {
        // Cells are never edited in place; changes go through the summary panel via
        // initiateEditing.
        return false;
    }

    @Override
    protected String getColumnValue(Procedure procedure, int column)
    {
        String columnValue = null;
        if (logger.isDebugEnabled())
        {
            logger.debug("getColumnValue() called with procedure " + (procedure == null ? "null" : procedure.getId().toString()) + " for column " + String.valueOf(column)
                    + ".");
        }
        // A null procedure asks for the heading text of the column rather than a cell value.
        if (procedure == null)
        {
            logger.debug("getColumnValue() returning heading.");
            columnValue = columnHeadings[column];
        }
        else
        {
            logger.debug("getColumnValue() returning procedure attribute.");
            switch (column)
            {
                case CODE_COLUMN:
                {
                    columnValue = procedure.getCode();
                    break;
                }
                case NAME_COLUMN:
                {
                    columnValue = procedure.getName();
                    break;
                }
                case MODALITY_COLUMN:
                {
                    // The cell shows the modality's name, not the modality object itself.
                    columnValue = procedure.getModality().getName();
                    break;
                }
                // An unknown column logs an error and shows placeholder text instead of throwing.
                default:
                {
                    logger.error("getColumnValue() received unknown column " + String.valueOf(column) + ".");
                    columnValue = "???";
                    break;
                }
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("getColumnValue() completed with value " + columnValue + ".");
        }
        return columnValue;
    }

    @Override
    protected void onAddNewItem()
    {
        logger.debug("onAddNewItem() called.");
        // Passes null with editing turned on, so the summary panel receives no existing procedure
        // to show.
        initiateEditing(null, true);
        logger.debug("onAddNewItem() completed.");
    }

    @Override
    protected void onEditItem(Procedure procedure)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("onEditItem() called for procedure " + procedure.getId().toString() + ".");
        }
        initiateEditing(procedure, true);
        logger.debug("onEditItem() completed.");
    }

    @Override
    protected Procedure cloneItem(Procedure procedure)
    {
        // Copies eight fields by reference into a fresh object. The id is left unset.
        Procedure clone = new Procedure();
        clone.setAirway(procedure.getAirway());
        clone.setCode(procedure.getCode());
        clone.setCspine(procedure.getCspine());
        clone.setDisplayedInList(procedure.isDisplayedInList());
        clone.setModality(procedure.getModality());
        clone.setName(procedure.getName());
        clone.setSpecialty(procedure.getSpecialty());
        clone.setWorkUnit1(procedure.getWorkUnit1());
        return clone;
    }

    @Override
    protected void onDuplicateItem(Procedure copy)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("onDuplicateItem() called to copy procedure " + copy.getId().toString() + ".");
        }
        // Clearing the id makes the later save go through createProcedure instead of
        // updateProcedure. The inherited generateName supplies the replacement name.
        copy.setId(null);
        copy.setName(generateName(copy.getName()));
        initiateEditing(copy, true);
        logger.debug("onDuplicateItem() completed.");
    }

    @Override
    protected void onDeleteItem(Procedure procedure)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("onDeleteItem() called for procedure " + procedure.getId().toString() + ".");
        }
        // The delete itself finishes later on a background thread, but the next line drops the
        // name from the set at once.
        deleteProcedure(procedure);
        // If the background delete fails, its done step reloads everything, and that reload
        // rebuilds the name set.
        itsNameSet.remove(procedure.getName());
        logger.debug("onDeleteItem() completed.");
    }

    private void initiateEditing(Procedure procedure, boolean enableEditing)
    {
        logger.debug("initiateEditing() called.");
        summaryPanel.setCurrentItem(procedure, enableEditing);
        logger.debug("initiateEditing() called.");
    }

    private void populateProcedures()
    {
        logger.debug("populateProcedures() called.");
        // Empties the table and the name set and disables all four buttons, so nothing can be
        // acted on while the reload runs.
        setManagedItems(new Procedure[0], null);
        itsNameSet.clear();
        logger.debug("populateProcedures() cleared any existing items.");
        buttonPanel.enableButtons(false, false, false, false);
        // The indicator stays up until the finally block in done disposes of it, whether or not
        // the load succeeded.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);
        SwingWorker<List<Procedure>, Void> worker = new SwingWorker<List<Procedure>, Void>()
        {
            @Override
            public List<Procedure> doInBackground()
            {
                List<Procedure> procedures = null;
                logger.debug("populateProcedures().doInBackground() called.");
                try
                {
                    // A failure in this block is only logged. Because the set was cleared first,
                    // loading goes on with an empty specialty set.
                    synchronized (specialties)
                    {
                        specialties.clear();
                        StopWatch aStopWatch = new StopWatch("PROFILE: specialties: ");
                        aStopWatch.start();
                        specialties.addAll(userService.getAllSpecialties());
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(aStopWatch.formatLapTime("Getting the Specialty List : total time taken"));
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error("populateProcedures().doInBackground() encountered an error while retrieving specialties.", e);
                }
                try
                {
                    // Unlike specialties, a modality failure is rethrown and ends the task. get()
                    // in done then throws, the table stays empty and the buttons stay disabled.
                    synchronized (modalities)
                    {
                        modalities.clear();
                        StopWatch aStopWatch = new StopWatch("PROFILE: modalities: ");
                        aStopWatch.start();
                        modalities.addAll(configService.getAllModalities());
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(aStopWatch.formatLapTime("Getting the Modality List : total time taken"));
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error("populateProcedures().doInBackground() encountered an error while retrieving modalities.", e);
                    throw e;
                }
                try
                {
                    StopWatch aStopWatch = new StopWatch("PROFILE: Procedures: ");
                    aStopWatch.start();
                    procedures = userService.getAllProcedures();
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(aStopWatch.formatLapTime("Getting the Procedure List : total time taken"));
                    }
                }
                catch (Exception e)
                {
                    // Besides logging, the user sees an error dialog, which is posted to the event
                    // thread because this code runs in the background.
                    logger.error("populateProcedures().doInBackground() encountered an error.", e);
                    SynthDialog.showMessageDialogInEventThread("An issue was encountered while managing " + "procedures, management disabled.", "Procedure Management Failed",
                            JOptionPane.ERROR_MESSAGE);
                    throw e;
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug("populateProcedures().doInBackground() obtained list of "
                            + (procedures == null ? "0" : String.valueOf(procedures.size())) + " procedures.");
                }
                return procedures;
            }

            @Override
            public void done()
            {
                logger.debug("populateProcedures().done() called.");
                try
                {
                    // This runs before get(), so the summary panel refreshes its modality and
                    // specialty choices even when the task failed.
                    summaryPanel.updateModalityAndSpeciality();
                    // get() returns the background list, or throws if doInBackground threw; either
                    // way the exception is only logged.
                    populateProcedures(get());
                }
                catch (Exception e)
                {
                    logger.error("populateProcedures().done() encountered an error.", e);
                }
                finally
                {
                    spinningProgressIndicator.dispose();
                }
                logger.debug("populateProcedures().done() completed.");
            }
        };
        worker.execute();
        logger.debug("populateProcedures() completed.");
    }

    /**
     * Runs on the event thread with the fetched list. It records every name, replaces the table
     * contents and then sets the buttons from the current selection.
     */
    private void populateProcedures(List<Procedure> procedures)
    {
        Procedure procedure;
        if (logger.isDebugEnabled())
        {
            logger.debug("populateProcedures() called with " + (procedures == null ? "0" : String.valueOf(procedures.size())) + " procedures.");
        }
        // A null list leaves the table empty but still enables the first button below.
        if (procedures != null)
        {
            for (Iterator<Procedure> iter = procedures.iterator(); iter.hasNext();)
            {
                procedure = iter.next();
                if (logger.isDebugEnabled())
                {
                    logger.debug("populateProcedure() found procedure with name " + procedure.getName() + ".");
                }
                itsNameSet.add(procedure.getName());
            }
            setManagedItems(procedures.toArray(new Procedure[procedures.size()]), null);
        }
        // With a row selected all four buttons are enabled; otherwise only the first one is.
        if (itemTable.getSelectedRowCount() > 0)
        {
            buttonPanel.enableButtons(true, true, true, true);
        }
        else
        {
            buttonPanel.enableButtons(true, false, false, false);
        }
        logger.debug("populateProcedures() completed.");
    }

    /**
     * Saves on a background thread. isNew chooses createProcedure, whose returned id is used, or
     * updateProcedure, which keeps the procedure's own id. A null procedure yields a null id,
     * which done treats as an error and answers with a reload.
     */
    public void saveOrUpdate(final Procedure procedure, final boolean isNew)
    {
        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
        {
            @Override
            public Integer doInBackground()
            {
                logger.debug("saveValidatedProcedure().doInBackground() called.");
                Integer newId = null;
                if (procedure != null)
                {
                    if (isNew)
                    {
                        try
                        {
                            newId = userService.createProcedure(procedure);
                        }
                        catch (Exception e)
                        {
                            logger.error("saveValidatedProcedure();.doInBackground() encountered an error while creating.", e);
                            throw e;
                        }
                    }
                    else
                    {
                        try
                        {
                            userService.updateProcedure(procedure);
                            newId = procedure.getId();
                        }
                        catch (Exception e)
                        {
                            logger.error("saveValidatedProcedure().doInBackground() encountered an error while updating.", e);
                            throw e;
                        }
                    }
                }
                logger.debug("saveValidatedProcedure().doInBackground() completed.");
                return newId;
            }

            @Override
            public void done()
            {
                logger.debug("saveValidatedProcedure().done() called.");
                try
                {
                    Integer newId = get();
                    // A missing id is turned into an exception so it takes the same reload path as
                    // a service failure.
                    if (newId == null)
                    {
                        throw new Exception("An unexpected null received from UserProfileManagementService.savePractice().");
                    }
                    // Only after an id is confirmed are the name recorded, the id stored and the
                    // table row updated.
                    itsNameSet.add(procedure.getName());
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("saveValidatedProcedure().done() obtained new id of " + newId.toString() + ".");
                    }
                    procedure.setId(newId);
                    updateItem(procedure);
                    // Selects the saved row. The model index is converted to a view index because
                    // the table is sorted; -1 means the procedure is not in the model.
                    int indexOf = getTableModel().indexOf(procedure);
                    if (indexOf > -1)
                    {
                        int convertRowIndexToView = itemTable.convertRowIndexToView(indexOf);
                        itemTable.setRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
                    }
                    logger.debug("saveValidatedProcedure().done() table updated.");
                }
                catch (Exception e)
                {
                    logger.error("saveValidatedProcedure().done() encountered an error.", e);
                    // Any failure in this step reloads the full list so the table is rebuilt from
                    // the services.
                    populateProcedures();
                }
                logger.debug("saveValidatedProcedure().done() completed.");
            }
        };
        worker.execute();
        logger.debug("saveValidatedProcedure() completed.");
    }

    private void deleteProcedure(final Procedure procedure)
    {
        // The id is read and unboxed on the calling thread before the task starts, so the
        // procedure must already have one.
        final int procedureId = procedure.getId();
        if (logger.isDebugEnabled())
        {
            logger.debug("deleteProcedure() called with procedure with id " + String.valueOf(procedureId) + ".");
        }
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
        {
            @Override
            public Void doInBackground()
            {
                logger.debug("deleteProcedure().doInBackground() called.");
                try
                {
                    userService.deleteProcedure(procedureId);
                }
                catch (Exception e)
                {
                    logger.error("deleteProcedure().doInBackground() encountered an error.", e);
                    throw e;
                }
                logger.debug("deleteProcedure().doInBackground() completed.");
                return null;
            }

            @Override
            public void done()
            {
                logger.debug("deleteProcedure().done() called.");
                try
                {
                    get();
                    // Runs only after get() shows the delete succeeded; a thrown failure skips it
                    // and reloads instead.
                    handleRemove(procedure);
                }
                catch (Exception e)
                {
                    logger.error("deleteProcedure().done() encountered an error.", e);
                    populateProcedures();
                }
                logger.debug("deleteProcedure().done() completed.");
            }
        };
        worker.execute();
    }

    /**
     * Changes no table data; it only hides the summary panel when no row is selected.
     */
    protected void handleRemove(Procedure procedure)
    {
        hidePanelIfNoSelection();
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later loads show through it. The
     * lock covers only creating the view.
     */
    public Set<Specialty> getSpecialties()
    {
        Set<Specialty> theSpecialties;
        synchronized (specialties)
        {
            theSpecialties = Collections.unmodifiableSet(specialties);
        }
        return theSpecialties;
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later loads show through it. The
     * lock covers only creating the view.
     */
    public Set<Modality> getModalities()
    {
        Set<Modality> theModalities;
        synchronized (modalities)
        {
            theModalities = Collections.unmodifiableSet(modalities);
        }
        return theModalities;
    }

    protected void hidePanelIfNoSelection()
    {
        // Reads the selection directly from the table.
        int selectedRowCount = itemTable.getSelectedRowCount();
        if (selectedRowCount < 1)
        {
            summaryPanel.setMainPanelVisible(false);
        }
    }

    @Override
    protected boolean isAssociated(Procedure item)
    {
        // Every procedure is reported as not associated.
        return false;
    }

    @Override
    protected String getPanelName(Procedure item)
    {
        // Every procedure gets the same panel name, whatever item is passed in.
        return panelName;
    }
}
