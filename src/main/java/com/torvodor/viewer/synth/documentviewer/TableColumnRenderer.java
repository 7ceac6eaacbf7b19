/*
 * Hides table columns by taking them out of the table's column model and keeping each one, with
 * its former view index, under its name, so that show can add it back and move it to that spot.
 */
package com.torvodor.viewer.synth.documentviewer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** 
 * A simple table column renderer for hiding columns.
 */

public class TableColumnRenderer
{
    private JTable itsTable;
    private TableColumnModel itsTableColumnModel;
    private Map<String,IndexedColumn> itsHiddenMap = new HashMap<String, IndexedColumn>();
    /** 
     * @param theTable
     */
    public TableColumnRenderer( JTable theTable)
    {
        itsTable = theTable;
        itsTableColumnModel = theTable.getColumnModel();
    }
  
    /** 
     * @param theColumnName
     */
    public void hide(String theColumnName)
    {
       // getColumnIndex matches the column identifier and throws IllegalArgumentException for an
       // unknown name, so only shown columns can be hidden.
       int aIndex = itsTableColumnModel.getColumnIndex(theColumnName);
       TableColumn aTableColumn = itsTableColumnModel.getColumn(aIndex); 
       IndexedColumn aIndexedColumn = new IndexedColumn(Integer.valueOf(aIndex), aTableColumn);
       // A name that is already hidden makes this throw before the column is removed from the
       // model.
       if (itsHiddenMap.put(theColumnName, aIndexedColumn)!= null)
       {
           throw(new IllegalArgumentException("Duplicate column name."));
       }
       itsTableColumnModel.removeColumn(aTableColumn);
    }
  
    /**
     * @param theColumnIndex
     * @param theWidth
     */
    public void setColumnIndexWidth(final int theColumnIndex, final int theWidth)
    {
        // Setting the minimum to the same width keeps the user from shrinking the column below it.
        itsTable.getColumnModel().getColumn(theColumnIndex).setPreferredWidth(theWidth);
        itsTable.getColumnModel().getColumn(theColumnIndex).setMinWidth(theWidth);
    }

    /**
     * @param theColumnIndex
     */
    public void hideColumnView(final int theColumnIndex)
    {
        final TableColumn column = itsTable.getColumnModel().getColumn(theColumnIndex);
        // The column is removed but not recorded in itsHiddenMap, so show cannot bring it back.
        itsTable.removeColumn(column);

    }
    /** 
     * @param theColumnName
     */
    public void show(String theColumnName)
    {
        IndexedColumn aIndexedColumn = itsHiddenMap.remove(theColumnName);
        if (aIndexedColumn != null)
        {
            itsTableColumnModel.addColumn(aIndexedColumn.itsColumn);
            // addColumn appends at the end, so the column is moved back to its saved index.
            // Example: a column hidden at index 1 of 4 comes back as index 3 and moves to 1. If
            // the saved index is not below the last index, the column stays last.
            int aLastColumn = itsTableColumnModel.getColumnCount() - 1;
            if (aIndexedColumn.itsIndex.intValue() < aLastColumn)
            { 
                itsTableColumnModel.moveColumn(aLastColumn, aIndexedColumn.itsIndex.intValue());
            }
        }
    }

    private class IndexedColumn
    {
        private Integer itsIndex;
        private TableColumn itsColumn;

        public IndexedColumn(Integer theIndex, TableColumn theTableColumn)
        {
            itsIndex = theIndex;
            itsColumn = theTableColumn;
        }
    }
}
