package com.torvodor.viewer.synth.management.model;

/**
 * PreferenceDisplayModel and PrivilegeDisplayModel return the value source, or "Default", for one
 * column and null everywhere else.
 */
public interface TableCellToolTipProvider
{
   /**
    * Get the tool tip text for a cell at row & column index (for display in the view).
    * 
    * @param theRow  Table row index (model or view based, depending on how this is used).
    * @param theColumn  Table column index (model or view based, depending on how this is used).
    * @return  Tool tip text for this cell.  Returns null if no tool tip should be shown.
    */
   public String getToolTipForCell(int theRow, int theColumn);

   
   /**
    * Set whether cell tool tips are enabled.
    * 
    * @param theValue  Enable flag. If false, no tool tips are shown in views and calls to getToolTipForCell() can return null.
    */
   public void setCellToolTipsEnabled(boolean theValue);
   
   
   /**
    * Are cell tool tips enabled?
    * 
    * @return  Enable flag. If false, no tool tips are shown in views and calls to getToolTipForCell() can return null.
    */
   public boolean areCellToolTipsEnabled();
   
}
