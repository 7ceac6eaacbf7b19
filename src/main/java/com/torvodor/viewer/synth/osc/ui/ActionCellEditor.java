/*
 * Edits an OSCActionCommandList cell through one ActionPanel, filled with the list and the
 * column's current width. getCellEditorValue returns whatever list that panel last received.
 */
package com.torvodor.viewer.synth.osc.ui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ActionCellEditor extends AbstractCellEditor implements TableCellEditor 
{
   private static final long serialVersionUID = 1L;
   ActionPanel itsPanel = new ActionPanel();
   
   public Object getCellEditorValue() 
   {
      return itsPanel.getCommand();
   }

   public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theSelected,
                                                int theRow, int theColumn) 
   { 
      if (theValue instanceof OSCActionCommandList)
      {
         int aWidth = theTable.getTableHeader().getColumnModel().getColumn(theColumn).getWidth();
         itsPanel.setCommand((OSCActionCommandList)theValue, aWidth);
      }
      // Unlike the renderer, nothing restores the table background when the cell is not selected,
      // so the panel keeps its earlier colour.
      if (theSelected)
         itsPanel.setBackground(theTable.getSelectionBackground());
      return itsPanel;
   }
}
