/*
 * Renders every OSCActionCommandList cell through one ActionPanel reused for all rows. It fills
 * the panel with the list and the column's current width, so buttons that don't fit collapse. A
 * value that is not a list leaves the panel showing whatever it last held.
 */
package com.torvodor.viewer.synth.osc.ui;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ActionCellRenderer implements TableCellRenderer 
{
   ActionPanel itsPanel = null;

   public ActionCellRenderer()
   {
      itsPanel = new ActionPanel();
   }

   public Component getTableCellRendererComponent(JTable theTable, Object theValue, boolean theIsSelected, 
                                                  boolean theHasFocus, int theRow, int theColumn) 
   {
      if (theValue instanceof OSCActionCommandList)
      {
         int aWidth = theTable.getTableHeader().getColumnModel().getColumn(theColumn).getWidth();
         itsPanel.setCommand((OSCActionCommandList)theValue, aWidth);
      }
	 
      // Focus alone also gets the selection colour. Otherwise the table background is set back,
      // because the shared panel may still carry another row's colour.
      if (theIsSelected || theHasFocus)
         itsPanel.setBackground(theTable.getSelectionBackground());
      else
         itsPanel.setBackground(theTable.getBackground());
      return itsPanel;
   }

   /**
    * The point is ignored; both branches return the shared panel's own tooltip.
    */
   public String getToolTipText(Point thePoint)
   {
      if (itsPanel instanceof ActionPanel)
      {
	      return itsPanel.getToolTipText();
      }
      return itsPanel.getToolTipText();
   }
}
