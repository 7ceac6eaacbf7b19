/*
 * Shows a list of PrivilegeDto objects as a single-column, read-only table of privilege names.
 * Each row wraps a PrivilegeRowData. Rows are rebuilt by refresh. The name cell's tool tip reports
 * the DTO's source, and the highlight flag is only stored for views to query.
 */
package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.PrivilegeDto;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for privilege display.
 */
public class PrivilegeDisplayModel extends AbstractTableModel implements TableCellToolTipProvider
{
   private static final long serialVersionUID = -5226254166450811464L;

   public static final int PRIVILEGE_COLUMNINDEX = 0;

   /**
    * One entry per DTO, in input order.
    */
   private List<PrivilegeRowData> itsData;

   private boolean itsHighlightClickedRowFlag = true;

   private boolean itsCellToolTipsAreEnabled = true;

   /**
    * Constructor.
    * 
    * @param thePrivilegeDtos  List of PrivilegeDto objects representing the table's rows.
    */
   public PrivilegeDisplayModel(List<PrivilegeDto> thePrivilegeDtos)
   {
      super();

      itsData = new ArrayList<PrivilegeRowData>(thePrivilegeDtos.size());

      for (PrivilegeDto privilegeDto : thePrivilegeDtos)
      {
         itsData.add(new PrivilegeRowData(privilegeDto));
      }
   }

   @Override
   public int getColumnCount()
   {
      return 1;
   }

   @Override
   public String getColumnName(int col)
   {
      // Ignores the index, so any column number returns "Privilege".
      return "Privilege";
   }

   @Override
   public int getRowCount()
   {
      return itsData.size();
   }

   @Override
   public Object getValueAt(int row, int col)
   {
      Object data = null;

      // Any column other than 0 yields null.
      if (col == PRIVILEGE_COLUMNINDEX)
      {
         data = itsData.get(row).getPrivilegeDto().getName();
      }
      return data;
   }

   public boolean getHighlightClickedRowFlag()
   {
      return itsHighlightClickedRowFlag;
   }

   /**
    * Stored only, with no effect inside this model.
    */
   public void setHighlightClickedRowFlag(boolean theValue)
   {
      itsHighlightClickedRowFlag = theValue;
   }

   public String getToolTipForCell(int theRow, int theColumn)
   {
      String aToolTipText = null;
      // Rows outside the valid range return null. A null or empty source is shown as "Default".
      if (theColumn == PRIVILEGE_COLUMNINDEX && theRow >= 0 && theRow < getRowCount())
      {
         PrivilegeDto aDto = itsData.get(theRow).getPrivilegeDto();
         String aValueSource = aDto.getSource();
         if (aValueSource == null || aValueSource.isEmpty())
         {
            aValueSource = "Default";
         }
         aToolTipText = aValueSource;
      }
      return aToolTipText;
   }

   public void setCellToolTipsEnabled(boolean theValue)
   {
      itsCellToolTipsAreEnabled = theValue;
   }

   public boolean areCellToolTipsEnabled()
   {
      return itsCellToolTipsAreEnabled;
   }

   /**
    * Update table with new contents.
    * 
    * @param thePrivilegeDtoList  New contents.
    */
   public void refresh(List<PrivilegeDto> thePrivilegeDtoList)
   {
      // Replaces all rows and fires a full data-changed event so views re-read them.
      itsData.clear();
      for (PrivilegeDto aPrivilegeDto : thePrivilegeDtoList)
      {
         itsData.add(new PrivilegeRowData(aPrivilegeDto));
      }
      fireTableDataChanged();
   }
}
