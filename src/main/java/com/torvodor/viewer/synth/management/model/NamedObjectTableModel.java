package com.torvodor.viewer.synth.management.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Table model for tables displaying a selectable list of named objects.
 */
public class NamedObjectTableModel extends AbstractSelectionTableModel
{
   /**
    * The selector is column 0 and the display name is column 1; getValueAt and isCellEditable test
    * these numbers directly.
    */
   private static final long serialVersionUID = 514054814798362L;

   private static final Logger itsLogger = Logger.getLogger(NamedObjectTableModel.class);

   public static final int NAME_COLUMNINDEX = 1;

   private boolean isNoneRequired;

   /**
    * Ids whose selector cell may not be edited. The list object is never replaced;
    * setNonEditableIds only swaps its contents.
    */
   private List<Integer> itsNonEditableIds = new ArrayList<Integer>();
   
   /**
    * Constructor.
    * 
    * @param theIsSingleSelector  Whether only one row may be selected at a time.
    * @param theAddNoSelectionRow  Whether a "no selection" row is added on refresh.
    * @param theShowSelectorColumn  Whether the selector column is shown.
    * @param theHighlightClickedRow  Whether the clicked row is highlighted.
    * @param theTemplateColumnHeaderList  Column definitions.
    */
   public NamedObjectTableModel(boolean theIsSingleSelector, boolean theAddNoSelectionRow, boolean theShowSelectorColumn, 
         boolean theHighlightClickedRow, List<TemplateColumnHeader> theTemplateColumnHeaderList)
   {
      super(theTemplateColumnHeaderList);
      itsIsSingleSelector = theIsSingleSelector;
      itsShowSelectorColumn = theShowSelectorColumn;
      isNoneRequired = theAddNoSelectionRow;
      setHighlightClickedRowFlag(theHighlightClickedRow);
      itsData = new ArrayList<AbstractSelectionRowData>();
   }

   /**
    * Set which ids are to not be editable.
    * 
    * @param theNonEditableIds  List of id values that are to not be editable.
    */
   public void setNonEditableIds(List<Integer> theNonEditableIds)
   {
      // The ids are copied in, so later changes to the caller's list do not affect this model.
      itsNonEditableIds.clear();
      itsNonEditableIds.addAll(theNonEditableIds);
   }
   
   public boolean isSingleSelector() 
   {
      return itsIsSingleSelector;
   }
   
   /**
    * Get the list of data for each row that is marked selected.
    * 
    * @return  List of NamedObjectRowData objects representing the selected rows.
    */
   public List<NamedObjectRowData> getSelectedRows()
   {
      List<NamedObjectRowData> aResult = new ArrayList<NamedObjectRowData>();
      for (AbstractSelectionRowData anItem : itsData)
      {
         if (anItem.getDataSelection())
         {
            // Every row is cast to NamedObjectRowData. Callers get rows built by the copy
            // constructor, not the rows the model holds.
            aResult.add(new NamedObjectRowData((NamedObjectRowData)anItem));
         }
      }
      return aResult;
   }

   /**
    * Get the data for the selected row, if only one.
    * 
    * @return  NamedObjectRowData for the selected row.  Null if no row is selected.
    * @throws  IllegalStateException if more than one row is selected.
    */
   public NamedObjectRowData getSelectedRow()
   {
      List<NamedObjectRowData> aResult = getSelectedRows();
      // Only call this when at most one row can be selected; two or more selected rows throw
      // rather than choosing one.
      if (aResult.size() > 1)
      {
         throw new IllegalStateException("Multiple rows are selected.");
      }
      else if (!aResult.isEmpty())
      {
         return aResult.get(0);
      }
      else  // none selected
      {
         return null;
      }
   }

   @Override
   public Object getValueAt(int row, int col)
   {
      Object aReturnValue = null;

      try
      {
         // A bad row index or a row of another type is caught below and logged, and the result is
         // null.
         NamedObjectRowData aRowData = (NamedObjectRowData)itsData.get(row);

         if (col == 0)
         {
            aReturnValue = aRowData.getDataSelection();
         }
         else if (col == 1)
         {
            aReturnValue = aRowData.getDisplayName();
         }
         else
         {
            // Any column other than 0 or 1 is logged and returns null. Nothing is thrown to the
            // caller.
            throw new IndexOutOfBoundsException("Bad row or column index.");
         }
      }
      catch (Exception e)
      {
         itsLogger.error("Trying to get data for row " + row + " and column: " + col, e);
      }

      return aReturnValue;
   }

   @Override
   public void setValueAt(Object value, int row, int col)
   {
      try
      {
         // Only the selector column can be written. Writes to other columns are ignored without a
         // log entry.
         if (col != 0)
         {
            return;
         }

         NamedObjectRowData aRowToModify = (NamedObjectRowData)itsData.get(row);
         if (aRowToModify != null)
         {
            boolean reloadtable = true;
            // A value that is not a Boolean throws ClassCastException. That exception is caught
            // below and logged, and no row changes.
            Boolean aValue = (Boolean)value;
            for (AbstractSelectionRowData aRowDatum : itsData)
            {
               if (!aRowDatum.equals(aRowToModify))
               {
                  // In single-selector mode, other rows that are selected are cleared as the loop
                  // reaches them.
                  if (Boolean.TRUE.equals(aRowDatum.getDataSelection()) && itsIsSingleSelector)
                  {
                     aRowDatum.setDataSelection(Boolean.FALSE);
                     continue;
                  }
                  continue;
               }
               // In single-selector mode, setting a row to the value it already holds stops the
               // loop and suppresses the update event.
               if(aValue.equals(getValueAt(row, col))&&itsIsSingleSelector)
               {
                  reloadtable = false;
                  break;
               }
               aRowDatum.setDataSelection(aValue);
            }
            
            // If added none should always be Selected until others are selected and nothing is selected then None should be Selected
            if(getSelectedRowCount() == 0)
            {
               for (AbstractSelectionRowData aRowDatum : itsData)
               {
                  // The fallback row is found by the literal display name "<None>", so renaming
                  // that row stops this reselection. Only the first match is selected.
                  if("<None>".equals(((NamedObjectRowData)aRowDatum).getDisplayName()))
                  {
                     aRowDatum.setDataSelection(Boolean.TRUE);
                     break;
                  }
               }
            }
            if(reloadtable)
            {
               // The whole range is reported because other rows' selection may have changed too.
               // Rows exist here, since get(row) would have thrown on an empty list.
               fireTableRowsUpdated(0, itsData.size() - 1);
            }
         }
      }
      catch (Exception e)
      {
         itsLogger.error("Trying to set data for row " + row + " and column: " + col, e);
      }
   }

   /**
    * Move a row.
    * 
    * @param theFromIndex  View row index to move from.
    * @param theToIndex  View row index to move to.
    */
   public void moveRow(int theFromIndex, int theToIndex)
   {
      int aNumRows = getRowCount();
      // Both indices are used directly as positions in the model list. Out-of-range values are
      // logged and nothing moves.
      if (theFromIndex >= 0 && theToIndex >= 0 && theFromIndex < aNumRows && theToIndex < aNumRows)
      {
         NamedObjectRowData aRowDatum = (NamedObjectRowData)itsData.remove(theFromIndex);
         // The removal shifts later rows down, so theToIndex is a position in the final order.
         // Moving 0 to 2 in [a,b,c] gives [b,c,a].
         itsData.add(theToIndex, aRowDatum);
         fireTableDataChanged();
      }
      else
      {
         itsLogger.error("Attempted an invalid moveRow operation, from " + theFromIndex + " to " + theToIndex);
      }
   }

   /**
    * Find the model row index for the named object into the model data contents.
    * 
    * @param theId  Id of named object.
    * @return  model index, or -1 if not found.
    */
   public int getRowIndex(Integer theId)
   {
      int aRowIndex = 0;
      for (AbstractSelectionRowData aRowDatum : itsData)
      {
         // Objects.equals lets a null id match a row whose id is null. The first matching row
         // wins.
         if (Objects.equals(((NamedObjectRowData)aRowDatum).getId(), theId))
         {
            return aRowIndex;
         }
         aRowIndex++;
      }
      return -1;
   }

   /**
    * Get the model index of the selected row, if any.
    * 
    * @return  model index, or -1 if no rows are selected.
    */
   public int getSelectedRowIndex()
   {
      int aRowIndex = 0;
      for (AbstractSelectionRowData aRowDatum : itsData)
      {
         // Only the first selected row is reported, even when several are selected.
         if (aRowDatum.getDataSelection())
         {
            return aRowIndex;
         }
         aRowIndex++;
      }
      return -1;
   }

   /**
    * Replace table's contents with new information.
    * 
    * @param theRowDataList  New contents.
    */
   public void refresh(List<NamedObjectRowData> theRowDataList)
   {
      itsData.clear();
      itsData.addAll(theRowDataList);
      if (isNoneRequired)
      {
         // The no-selection row is added only when the constructor asked for it, and only after
         // the new rows are in place.
         setNoSelectionRow();
      }
      fireTableDataChanged();
   }

   /**
    * Whether a row is editable.
    * 
    * @param theRow  Model row index.
    * @return  True if editable.
    */
   public boolean isRowEditable(int theRow)
   {
      // An out-of-range row throws IndexOutOfBoundsException, which is not caught here.
      Integer anId = ((NamedObjectRowData)itsData.get(theRow)).getId();
      return !itsNonEditableIds.contains(anId);
   }

   @Override
   public boolean isCellEditable(int row, int col)
   {
      boolean aIsCellEditable = false;
      // Only the selector column can be edited. The name column is always read-only.
      if(col == 0) {
         aIsCellEditable = isRowEditable(row);
      }
      
      return aIsCellEditable;
   }
}
