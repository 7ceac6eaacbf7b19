/*
 * Loads specialties from a UserProfileManagementService into a read-only management table and
 * sends new, edit, delete and save actions through a SpecialtySummaryPanel. The constructor builds
 * the table and starts populateSpecialties, which fetches service specialties on a SwingWorker. It
 * then converts them into model Specialty objects on the event thread, fills the table and
 * rebuilds itsNameSet, itsBlocktIdSet and idToPracticeMap. These three collections form a local
 * cache: saveSpecialty checks it for duplicate codes and names before saveOrUpdate sends the item
 * to the service, and updateItem uses it to find the row to change. Deletes drop the item from the
 * cache at once and reload everything from the service if the background delete fails.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.model.Specialty;
import com.zennerel.pacs.services.Procedure;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class SpecialtyPanel extends ManagementPanel<com.zennerel.pacs.model.Specialty>
{
  private static final long serialVersionUID = 1L;

  private static final Logger logger = Logger.getLogger(SpecialtyPanel.class);

  /**
   * These indexes address both columnHeadings and the table columns; getColumnValue treats any
   * column other than CODE_COLUMN as the name column.
   */
  private static final int CODE_COLUMN = 0;
  private static final int NAME_COLUMN = 1;

  /**
   * Keyed by specialty code and holding the same instances shown in the table, so updateItem can
   * change a row's object in place; setManagedItems rebuilds it on each full load and onDeleteItem
   * removes entries.
   */
  private HashMap<String, Specialty> idToPracticeMap = new HashMap<String, Specialty>();
  /**
   * Specialty codes of the loaded items; saveSpecialty refuses a new specialty whose code is
   * already in this set, before any service call.
   */
  protected Set<String> itsBlocktIdSet = new HashSet<String>();
  protected List<String> listOfActions =
    java.util.Arrays.asList(new String[] { "NEW", "DELETE", "EDIT" });

  private final String panelName = "Specialty";
  /**
   * Orders by specialty code, with a null specialty before any non-null one and two nulls equal
   * (result stays 0); for example, codes "A1" and "B2" give a negative result.
   */
  private static final Comparator<Specialty> specialtyComparator = new Comparator<Specialty>()
  {
    public int compare(Specialty s1, Specialty s2)
    {
      int result = 0;
      if ((s1 == null) && (s2 != null))
      {
        result = -1;
      }
      else if ((s1 != null) && (s2 == null))
      {
        result = 1;
      }
      else if ((s1 != null) && (s2 != null))
      {
        result = s1.getSpecialtyCode().compareTo(s2.getSpecialtyCode());
      }

      return result;
    }
  };
  private final static String[] columnHeadings =
  { "HL7 Code", "Name" };

  private final UserProfileManagementService service;
  private SpecialtySummaryPanel specialtySummaryPanel;

  /**
   * The table exists only after initUI, so the column setup must follow it; populateSpecialties
   * only starts a background load, so the constructor returns before any rows arrive.
   */
  public SpecialtyPanel(ImageViewerContentPane owner, UserProfileManagementService service)
  {
    super(owner.getOwner().m_windowFrame, "Manage Specialties", columnHeadings.length,
          1, specialtyComparator);

    logger.debug("SpecialtyPanel constructor called.");

    this.service = service;
    specialtySummaryPanel = new SpecialtySummaryPanel(this);
    specialtySummaryPanel.setName("jPanel_SpecialtySummary");
    specialtySummaryPanel.makeEditable(false);
    initUI(specialtySummaryPanel, true, listOfActions);

    // The code column is held between 120 and 160 pixels wide, leaving the remaining width to the
    // name column.
    TableColumn idTableColumn = itemTable.getColumnModel().getColumn(CODE_COLUMN);
    idTableColumn.setMinWidth(120);
    idTableColumn.setPreferredWidth(120);
    idTableColumn.setMaxWidth(160);

    TableColumn nameTableColumn = itemTable.getColumnModel().getColumn(NAME_COLUMN);
    nameTableColumn.setMinWidth(50);

    // A single toggle on a column that is not yet sorted makes it the ascending key, so the view
    // starts sorted by name.
    if (itemTable != null && 0 < itemTable.getColumnCount())
    {
      itemTable.getRowSorter().toggleSortOrder(NAME_COLUMN);
    }
    populateSpecialties();
    logger.debug("SpecialtyPanel constructor completed.");
  }

  @Override
  protected boolean isColumnEditable(int column)
  {
    return false;
  }

  /**
   * A null specialty is a request for the header text, taken from columnHeadings; otherwise
   * String.valueOf makes a null code show as the text "null" in the code column.
   */
  @Override
  protected String getColumnValue(Specialty specialty, int column)
  {
    String columnValue = null;

    if (logger.isDebugEnabled())
    {
      logger.debug("getColumnValue() called with specialty " +
                   (specialty == null ? "null" : specialty.getSpecialtyCode()) +
                   " for column " + String.valueOf(column) + ".");
    }

    if (specialty == null)
    {
      logger.debug("getColumnValue() returning heading.");

      columnValue = columnHeadings[column];
    }
    else
    {
      logger.debug("getColumnValue() returning specialty attribute.");

      columnValue = column == CODE_COLUMN ? String.valueOf(specialty.getSpecialtyCode()) : specialty.getDisplayName();
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("getColumnValue() completed with value " + columnValue + ".");
    }

    return columnValue;
  }

  /**
   * The new item has an empty code and name and is hidden from lists; it is only handed to the
   * summary panel, with true marking it as new, and no service call is made here.
   */
  @Override
  protected void onAddNewItem()
  {
    logger.debug("onAddNewItem() called.");
    Specialty specialty = new Specialty();
    specialty.setDisplayName("");
    specialty.setSpecialtyCode("");
    specialty.setDisplayInList(false);

    logger.debug("onAddNewItem() completed.");
    specialtySummaryPanel.setCurrentItem(specialty, true);
    specialtySummaryPanel.makeEditable(true);
  }

  @Override
  protected void onEditItem(Specialty specialty)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("onEditItem() called for specialty " + specialty.getSpecialtyCode() + ".");
    }
    specialtySummaryPanel.setCurrentItem(specialty, false);
    specialtySummaryPanel.makeEditable(true);
    logger.debug("onEditItem() completed.");
  }

  @Override
  protected void onDuplicateItem(Specialty o)
  {
  }

  /**
   * deleteSpecialty only starts the background call, so the cache entries are removed before the
   * service confirms; if the delete fails, its done() reloads everything, which restores the cache
   * from the service.
   */
  @Override
  protected void onDeleteItem(Specialty specialty) throws Exception
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("onDeleteItem() called for specialty " + specialty.getSpecialtyCode() + ".");
    }

    deleteSpecialty(specialty);
    itsNameSet.remove(specialty.getDisplayName());
    itsBlocktIdSet.remove(specialty.getSpecialtyCode());
    idToPracticeMap.remove(specialty.getSpecialtyCode());

    logger.debug("onDeleteItem() completed.");
  }

  /**
   * Any open cell edit is cancelled so it cannot be committed into rows that are about to be
   * replaced. All four buttons stay disabled until the list-taking overload runs. idToPracticeMap
   * is cleared later, inside setManagedItems.
   */
  private void populateSpecialties()
  {
    logger.debug("populateSpecialties() called.");

    if (itemTable.isEditing())
    {
      itemTable.getCellEditor().cancelCellEditing();
    }
    itsNameSet.clear();
    itsBlocktIdSet.clear();
    logger.debug("populateSpecialties() cleared any existing items.");

    buttonPanel.enableButtons(false, false, false, false);

    SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);

    SwingWorker<List<com.zennerel.pacs.services.Specialty>, Void> worker =
      new SwingWorker<List<com.zennerel.pacs.services.Specialty>, Void>()
      {
        @Override
        public List<com.zennerel.pacs.services.Specialty> doInBackground() throws Exception
        {
          logger.debug("populateSpecialties().doInBackground() called.");

          List<com.zennerel.pacs.services.Specialty> specialties = null;

          // The exception is rethrown so that get() in done() fails. The overload that re-enables
          // buttons is then skipped, leaving management disabled as the message says.
          try
          {
            specialties = service.getAllSpecialties();
          }
          catch (Exception e)
          {
            logger.error("populateSpecialties().doInBackground() encountered an error.", e);
            SynthDialog
                .showMessageDialogInEventThread("An issue was encountered while managing specialties, management disabled.",
                                                "Specialty Management Failed",
                                                JOptionPane.ERROR_MESSAGE);
            throw e;
          }

          if (logger.isDebugEnabled())
          {
            logger.debug("populateSpecialties().doInBackground() obtained list of " +
                         (specialties == null ? "0" : String.valueOf(specialties.size())) +
                         " specialties.");
          }

          return specialties;
        }

        @Override
        public void done()
        {
          logger.debug("populateSpecialties().done() called.");

          try
          {
            populateSpecialties(get());
          }
          catch (Exception e)
          {
            logger.error("populateSpecialties().done() encountered an error.", e);
          }
          finally
          {
            // The spinner is disposed in finally, so it closes whether the load succeeded, failed
            // or was interrupted.
            spinningProgressIndicator.dispose();
          }

          logger.debug("populateSpecialties().done() completed.");
        }
      };

    worker.execute();

    logger.debug("populateSpecialties() completed.");
  }

  /**
   * Runs on the event thread from done(). A null list leaves the table as it was but still
   * re-enables buttons. Each service specialty is copied into a model Specialty, and its name and
   * code are added to the cache sets.
   */
  private void populateSpecialties(List<com.zennerel.pacs.services.Specialty> specialties)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("populateSpecialties() called with " +
                   (specialties == null ? "0" : String.valueOf(specialties.size())) +
                   " specialties.");
    }

    if (specialties != null)
    {
      List<Specialty> specialtyList = new ArrayList<Specialty>(specialties.size());

      for (com.zennerel.pacs.services.Specialty specialty : specialties)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("populateSpecialties() found specialty " + specialty.getDisplayName() +
                       " with id " + String.valueOf(specialty.getSpecialtyCode()) + ".");
        }
        itsNameSet.add(specialty.getDisplayName());
        itsBlocktIdSet.add(specialty.getSpecialtyCode());

        Specialty localSpecialty = new Specialty(specialty);
        specialtyList.add(localSpecialty);
      }

      setManagedItems(specialtyList.toArray(new Specialty[specialtyList.size()]), null);
    }

    // With rows present all four buttons are enabled; with an empty table only the first one is,
    // since there is nothing to act on.
    if (itemTable.getRowCount() > 0)
    {
      buttonPanel.enableButtons(true, true, true, true);
    }
    else
    {
      buttonPanel.enableButtons(true, false, false, false);
    }
    hidePanelIfNoSelection();

    logger.debug("populateSpecialties() completed.");
  }

  /**
   * The service delete runs in the background. done() runs on the event thread: on success it only
   * hides the summary panel if nothing is selected, and on failure it reloads the whole list so
   * the table and cache match the service again.
   */
  private void deleteSpecialty(final Specialty specialty)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("deleteSpecialty() called with specialty " + specialty.getSpecialtyCode() + ".");
    }

    SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
    {
      @Override
      public Void doInBackground() throws Exception
      {
        logger.debug("deleteSpecialty().doInBackground() called.");

        try
        {
          service.deleteSpecialty(specialty.getSpecialtyCode());
        }
        catch (Exception e)
        {
          logger.error("deleteSpecialty().doInBackground() encountered an error.", e);
          throw e;
        }

        logger.debug("deleteSpecialty().doInBackground() completed.");

        return null;
      }

      @Override
      public void done()
      {
        logger.debug("deleteSpecialty().done() called.");

        try
        {
          get();
          hidePanelIfNoSelection();
        }
        catch (Exception e)
        {
          logger.error("deleteSpecialty().done() encountered an error.", e);
          populateSpecialties();
        }

        logger.debug("deleteSpecialty().done() completed.");
      }
    };

    worker.execute();
  }

  /**
   * This only hides the summary panel; it never shows it again.
   */
  protected void hidePanelIfNoSelection()
  {
    int selectedRowCount = itemTable.getSelectedRowCount();
    if (selectedRowCount < 1)
    {
      specialtySummaryPanel.setVisible(false);
    }
  }

  /**
   * Called after a successful save. For a code already in idToPracticeMap, the summary panel's
   * current item name is removed from itsNameSet and the table's own instance is overwritten field
   * by field. Otherwise the saved item itself is used.
   */
  @Override
  public void updateItem(com.zennerel.pacs.model.Specialty item)
  {
    com.zennerel.pacs.model.Specialty specialty = idToPracticeMap.get(item.getSpecialtyCode());

    if (specialty != null)
    {
      itsNameSet.remove(specialtySummaryPanel.getCurrentItemName());
    }
    else
    {
      specialty = item;
    }

    itsNameSet.add(item.getDisplayName());
    specialty.setDisplayName(item.getDisplayName());
    specialty.setSpecialtyCode(item.getSpecialtyCode());
    specialty.setDisplayInList(item.getDisplayInList());

    super.updateItem(item);
    // The model index is converted to a view index because the rows are sorted by name; for
    // example, model row 0 may be view row 3, and that row is the one selected.
    int indexOf = getTableModel().indexOf(specialty);
    if (indexOf > -1)
    {
      indexOf = itemTable.convertRowIndexToView(indexOf);
      itemTable.setRowSelectionInterval(indexOf, indexOf);
    }

    logger.debug("savePractice().done() table updated.");
  }

  /**
   * Only new items are checked against the local cache: the code first, then the name. The first
   * match shows an error and returns with no service call; for example, a new code "X" already in
   * itsBlocktIdSet stops before the name is checked. Edits skip both checks and rely on the
   * service result codes in saveOrUpdate.
   */
  public void saveSpecialty(final Specialty specialty, final boolean isNew)
  {
    logger.debug("saveSpecialty() checking if name already exists.");
    boolean validated = true;
    if (isNew)
    {
      boolean contains = itsBlocktIdSet.contains(specialty.getSpecialtyCode());
      if (contains)
      {
        logger.debug("saveSpecialty() found that name already exists.");
        validated = false;
        SynthDialog
            .showMessageDialogInEventThread(String
                                          .format("Cannot create specialty <%s>. There already exists a specialty with this HL7 code.",
                                                  specialty.getDisplayName()),
                                                  "Specialty Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      contains = itsNameSet.contains(specialty.getDisplayName());
      if (contains)
      {
        logger.debug("saveSpecialty() found that name already exists.");
        validated = false;
        SynthDialog
            .showMessageDialogInEventThread(String
                                          .format("Cannot create specialty <%s>. There already exists a specialty with this name.",
                                                  specialty.getDisplayName()),
                                                  "Specialty Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    if (validated)
    {
      logger.debug("saveSpecialties() saving validated specialties.");
      saveOrUpdate(specialty, isNew);
    }

    logger.debug("saveSpecialty() completed.");
  }

  /**
   * specialty.create() builds the service object on the worker thread. A null specialty gives a
   * null result, and done() returns before unboxing it; service or get() failures are caught in
   * done() and reported with the save error message.
   */
  private void saveOrUpdate(final Specialty specialty, final boolean isNew)
  {
    SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
    {
      @Override
      public Integer doInBackground()
      {
        logger.debug("saveValidatedSpecialty().doInBackground() called.");

        Integer result = null;
        if (specialty != null)
        {
          result = service.saveSpecialty(specialty.create(), isNew);
        }
        logger.debug("saveValidatedSpecialty().doInBackground() completed.");

        return result;
      }

      @Override
      public void done()
      {
        try
        {
          Integer result = get();
          if (specialty == null)
          {
            return;
          }
          // Any result other than -1 or -2 counts as saved and updates the table.
          // -1: HL7 code already exists, -2: name already exists
          if (result.intValue() == -1)
          {
            SynthDialog
            .showMessageDialogInEventThread(String
                                          .format("Cannot create specialty <%s>. There already exists a specialty with this HL7 code.",
                                                  specialty.getDisplayName()),
                                                  "Specialty Error", JOptionPane.ERROR_MESSAGE);
          }
          else if (result.intValue() == -2)
          {
            SynthDialog
            .showMessageDialogInEventThread(String
                                          .format("Cannot create specialty <%s>. There already exists a specialty with this name.",
                                                  specialty.getDisplayName()),
                                                  "Specialty Error", JOptionPane.ERROR_MESSAGE);
          }
          else
          {
            updateItem(specialty);
          }
        }
        catch (Exception e)
        {
          logger.error("saveValidatedSpecialty().done() encountered an error.", e);
          SynthDialog
              .showMessageDialogInEventThread(String
                                            .format("Cannot save specialty <%s>. An issue was encountered while saving the specialty.",
                                                    specialty.getDisplayName()),
                                                    "Specialty Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    };
    worker.execute();
    logger.debug("saveValidatedSpecialty() completed.");
  }

  /**
   * The map is cleared before the superclass call and refilled afterwards, so it holds exactly the
   * given array; if two items share a code, the later one wins.
   */
  @Override
  protected void setManagedItems(Specialty[] managedItems, Specialty selectedItem)
  {
    idToPracticeMap.clear();
    super.setManagedItems(managedItems, selectedItem);

    for (Specialty specialty : managedItems)
    {
      idToPracticeMap.put(specialty.getSpecialtyCode(), specialty);
    }
  }

  /**
   * Calls the service directly on the calling thread with no SwingWorker, and any exception it
   * throws goes to the caller; a null list is logged as zero procedures and returned as is.
   */
  List<Procedure> getProcedureList(Specialty specialty) throws Exception
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("retrieveProcedureCodes().doInBackground() called for specialty with id " +
                   specialty.getSpecialtyCode() + ".");
    }

    List<Procedure> procedures = null;

    procedures = service.getProceduresForSpecialty(specialty.getSpecialtyCode());

    if (logger.isDebugEnabled())
    {
      logger.debug("retrieveProcedureCodes().doInBackground() obtained list of " +
                   (procedures == null ? "0" : String.valueOf(procedures.size())) +
                   " procedures mapped to the specialty.");
    }
    return procedures;
  }

  @Override
  protected boolean isAssociated(Specialty item) throws Exception
  {
    return false;
  }

  /**
   * Returns the same "Specialty" label whatever item is passed.
   */
  @Override
  protected String getPanelName(Specialty item)
  {
    return panelName;
  }
}
