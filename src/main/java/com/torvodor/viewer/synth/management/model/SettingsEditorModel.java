package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.TemplateDtoType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Settings Editor Table Model that extends from AbstractSelectionTableModel.
 * Setting DTOs are accessed by reflection.
 */
public class SettingsEditorModel extends AbstractSelectionTableModel
{
   private static final long serialVersionUID = 2654233315479493676L;

   public static final int SETTINGS_COLUMNINDEX = 1;

   public static final int VALUE_COLUMNINDEX = 2;

   /**
    * The final column is always editable, whatever the superclass would allow.
    */
   public static final int FINAL_COLUMNINDEX = 3;
   
   private TemplateDtoType itsTemplateDtoType;

   private static final Logger itsLogger = Logger.getLogger(SettingsEditorModel.class);

   /**
    * Constructor method
    * 
    * @param theSettingsDto  Setting DTOs to populate rows with.
    * @param theTemplateDtoType  TemplateDtoType of the settings.
    * @param theColumnHeaderList  Column definitions.
    */
   public SettingsEditorModel(List<?> theSettingsDto, TemplateDtoType theTemplateDtoType, List<TemplateColumnHeader> theColumnHeaderList)
   {
      // DTOs may be of any class. Cells are read by reflection, so each class needs public
      // getName, getValue, isFinal, setFinal(boolean) and getId methods.
      super(theColumnHeaderList);
      itsTemplateDtoType = theTemplateDtoType;
      itsData = new ArrayList<AbstractSelectionRowData>(theSettingsDto.size());
      for (Object settingDto : theSettingsDto)
      {
         itsData.add(new SettingsRowData(settingDto));
      }
   }

   @Override
   public boolean isCellEditable(int row, int col)
   {
      boolean aIsCellEditable = false;
      if (col == FINAL_COLUMNINDEX)
      {
         aIsCellEditable = true;
      }
      else 
      {
         aIsCellEditable = super.isCellEditable(row, col);
      }
      return aIsCellEditable;
   }

   @Override
   public Object getValueAt(int row, int col)
   {

      Object data = null;
      // The row is fetched before the column is checked, so an out-of-range row throws even for
      // column 0.
      Class<? extends Object> cls = ((SettingsRowData)itsData.get(row)).getSettingDto().getClass();
      Method method = null;

      // Column 0 is the selector, which the superclass answers. Columns past 3 return null.
      if (col == 0)
      {
         data = super.getValueAt(row, col);
      }
      else if (col == SETTINGS_COLUMNINDEX)
      {
         try
         {
            // getMethod finds only public methods, inherited ones included. A missing method is
            // logged and the cell shows null.
            method = cls.getMethod("getName");
            data = method.invoke(((SettingsRowData)itsData.get(row)).getSettingDto());
         }
         catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
         {
            itsLogger.error("Exception while getting setting name from row : " + row + " in the data model", e);
         }
      }
      else if (col == VALUE_COLUMNINDEX)
      {
         try
         {
            method = cls.getMethod("getValue");
            data = method.invoke(((SettingsRowData)itsData.get(row)).getSettingDto());
         }
         catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
         {
            itsLogger.error("Exception while getting setting value from row : " + row + " in the data model", e);
         }
      }
      else if (col == FINAL_COLUMNINDEX)
      {
         try
         {
            method = cls.getMethod("isFinal");
            data = method.invoke(((SettingsRowData)itsData.get(row)).getSettingDto());
         }
         catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
         {
            itsLogger.error("Exception while getting final indicator value from row : " + row + " in the data model", e);
         }
      }

      return data;
   }
   
   @Override
   public void setValueAt(Object value, int row, int col)
   {
      if (col == FINAL_COLUMNINDEX)
      {
         Class<?> cls = ((SettingsRowData)itsData.get(row)).getSettingDto().getClass();
         Method method = null;
         try
         {
            // The parameter must be primitive boolean, so a setFinal(Boolean) is not found. A null
            // value fails when unboxed, and that failure is logged.
            method = cls.getMethod("setFinal", boolean.class);
            method.invoke(((SettingsRowData)itsData.get(row)).getSettingDto(), (Boolean)value);
         }
         catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
         {
            itsLogger.error("Exception while setting final indicator value for the row : " + row + " in the data model", e);
         }

         // The update event fires even when reflection failed.
         fireTableCellUpdated(row, col);
      }
      else
      {
         super.setValueAt(value, row, col);
      }
   }

   /**
    * Get the DTO for the specified row.
    * 
    * @param row The row index.
    * @return Object for the DTO.
    */
   public Object getSettingDto(int row)
   {
      return ((SettingsRowData)itsData.get(row)).getSettingDto();
   }

   /**
    * Update Table with new data.
    * 
    * @param settingDtos  Setting DTOs to populate rows with.
    */
   public void refreshTableData(List<?> settingDtos)
   {
      itsData.clear();
      for (Object settingDto : settingDtos)
      {
         itsData.add(new SettingsRowData(settingDto));
      }
      fireTableDataChanged();
   }

   /**
    * Delete Selected Settings from the Table
    * 
    * @return a List of Objects that contains the deleted ids
    */
   public List<Object> deleteSelected()
   {
      List<Object> keys = new ArrayList<Object>();
      int rowCount = itsData.size();
      // Walking backwards keeps the indices of rows not yet visited valid after each removal. With
      // rows 1 and 3 selected, row 3 goes first, then row 1.
      for (int i = rowCount - 1; i >= 0; i--)
      {
         if (itsData.get(i).getDataSelection())
         {
            Class<?> cls = ((SettingsRowData)itsData.get(i)).getSettingDto().getClass();
            Method method = null;
            try{
               method = cls.getMethod("getId");
               keys.add( method.invoke(((SettingsRowData)itsData.get(i)).getSettingDto()));
            }catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
               itsLogger.error("Exception while deleting setting in the row : " + rowCount + " in the data model", e);
            }
            // The row is removed even if getId failed, so its key is missing from the result.
            itsData.remove(i);
            fireTableRowsDeleted(i, i);
         }
      }

      // Keys come out in descending row order.
      return keys;
   }

   /**
    * Delete Settings from the Table based on passed values
    * 
    * @param keys  The row ids of the records to match settings with to delete.
    */
   public void deleteSettings(List<Object> keys)
   {
      int rowCount = itsData.size();
      // Walking backwards for the same reason as in deleteSelected: each removal leaves earlier
      // indices unchanged.
      for (int i = rowCount - 1; i >= 0; i--)
      {
         Class<?> cls = ((SettingsRowData)itsData.get(i)).getSettingDto().getClass();
         Method method = null;
         try
         {
            method = cls.getMethod("getId");
            Object aKey = method.invoke(((SettingsRowData)itsData.get(i)).getSettingDto());
            // The match uses equals on the id objects, so the types must agree. Integer 5 does not
            // match Long 5.
            if (keys.contains(aKey))
            {
               itsData.remove(i);
               fireTableRowsDeleted(i, i);
            }
         }
         catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
         {
            itsLogger.error("Exception while deleting setting in the row : " + rowCount + " in the data model", e);
         }
      }
   }

   /**
    * Get the TemplateDtoType for this table.
    * 
    * @return TemplateDtoType
    */
   public TemplateDtoType getTemplateDtoType()
   {
      return itsTemplateDtoType;
   }

   /**
    * Set the TemplateDtoType for this table.
    * 
    * @param itsTemplateDtoType  TemplateDtoType
    */
   public void setTemplateDtoType(TemplateDtoType itsTemplateDtoType)
   {
      this.itsTemplateDtoType = itsTemplateDtoType;
   }

   /**
    * Get the complete set of setting DTO's in the current setting editor table.
    * 
    * @return List of DTO objects.
    */
   public List<Object> getAllDtos()
   {
      List<Object> aDtoList = new ArrayList<Object>();
      // Returns the DTO references in row order, collected in a new list.
      for (int index = 0; index <= itsData.size() - 1; index++)
      {
         SettingsRowData aSettingsRowData = (SettingsRowData)itsData.get(index);
         Object settingDto = aSettingsRowData.getSettingDto();
         aDtoList.add(settingDto);
      }
      return aDtoList;
   }
   
   /**
    * Clear all the data in the table.
    */
   public void clearTable()
   {
      // The column definitions and the TemplateDtoType are kept.
      itsData.clear();
      fireTableDataChanged();
   }
   
   /**
    * Replace table contents with new information.
    * @param theDtos  Setting DTOs to populate rows with.
    * @param theColumnHeaderList  Column definitions.
    * @param theTemplateDtoType  TemplateDtoType of the settings.
    */
   public void refresh(List<?> theDtos, List<TemplateColumnHeader> theColumnHeaderList, TemplateDtoType theTemplateDtoType)
   {
      // The column metadata is replaced before the structure event, so a JTable rebuilding its
      // columns sees the new headers.
      setColumnMetaData(theColumnHeaderList);
      itsTemplateDtoType = theTemplateDtoType;
      itsData.clear();
      for (Object aSettingDto : theDtos)
      {
         itsData.add(new SettingsRowData(aSettingDto));
      }
      // A structure change is fired rather than a data change, because the column set may differ.
      fireTableStructureChanged();
   }
}
