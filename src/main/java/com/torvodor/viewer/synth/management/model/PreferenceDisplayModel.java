/*
 * Wraps a list of PreferenceDto objects as selectable table rows, each held in a
 * PreferenceRowData. Column 0 is the selection checkbox and is served by
 * AbstractSelectionTableModel, while columns 1 to 3 read the name, value and id from the row's
 * DTO. Callers replace the rows with refresh and read back the ids of checked rows with
 * getSelectedPrefKeys. The value column's tool tip and isDefaultValue both work from the DTO's
 * source string.
 */
package com.torvodor.viewer.synth.management.model;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.zennerel.pacs.services.PreferenceDto;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PreferenceDisplayModel extends AbstractSelectionTableModel implements TableCellToolTipProvider
{
   private static final long serialVersionUID = -382553030164399132L;

   public static final int PREFERENCE_COLUMNINDEX = 1;

   public static final int VALUE_COLUMNINDEX = 2;

   public static final int KEY_COLUMNINDEX = 3;

   private boolean itsCellToolTipsAreEnabled = true;

   /**
    * Built once in the static block and handed to the superclass by every instance, so all
    * instances share the same column definitions.
    */
   private static List<TemplateColumnHeader> itsHeaderList = new ArrayList<TemplateColumnHeader>();
   
   /**
    * The entries are added in column order, so the checkbox, Preference and Value columns line up
    * with model indexes 0, 1 and 2.
    */
   static
   {
      //Checkbox
      itsHeaderList.add(new TemplateColumnHeader("" , SwingConstants.CENTER , Boolean.class, 10, 10,10, new BooleanRenderer()));
      //Preference Column
      itsHeaderList.add(new TemplateColumnHeader("Preference" , SwingConstants.CENTER , String.class, 150, 40,40, null));
      //Value Column
      itsHeaderList.add(new TemplateColumnHeader("Value" , SwingConstants.CENTER , JLabel.class, 200, 200,40, null));
   }
   
   /**
    * Constructor.
    * 
    * @param prefDtos  List of PreferenceDto objects for this model's rows.
    */
   public PreferenceDisplayModel(List<PreferenceDto> prefDtos)
   {
      super(itsHeaderList);

      // Each DTO becomes an unselected row, because the one-argument PreferenceRowData constructor
      // passes false.
      itsData = new ArrayList<AbstractSelectionRowData>(prefDtos.size());

      for (PreferenceDto prefDto : prefDtos)
      {
         itsData.add(new PreferenceRowData(prefDto));
      }
   }

   @Override
   public Object getValueAt(int row, int col)
   {
      Object data = null;

      // Column 0 and any index not matched here fall through to the superclass.
      if (col == PREFERENCE_COLUMNINDEX)
      {
         data = ((PreferenceRowData)itsData.get(row)).getPreferenceDto().getName();
      }
      else if (col == VALUE_COLUMNINDEX)
      {
         data = ((PreferenceRowData)itsData.get(row)).getPreferenceDto().getValue();
      }
      else if (col == KEY_COLUMNINDEX)
      {
         data = ((PreferenceRowData)itsData.get(row)).getPreferenceDto().getId();
      }
      else if(col==0){
         data = super.getValueAt(row, col);
      }
      else
      {
         data = super.getValueAt(row, col);
      }
      return data;
   }

   /**
    * Get the list of PreferenceDto objects that are marked as selected.
    * 
    * @return  List of preference keys for the selected PreferenceDto's.
    */
   public List<String> getSelectedPrefKeys()
   {
      List<String> keys = new ArrayList<String>();

      // Walks rows in model order, so keys come out in row order. The list is empty when nothing
      // is checked.
      for (int i = 0; i < itsData.size(); i++)
      {
         if (itsData.get(i).getDataSelection())
         {
            keys.add(((PreferenceRowData)itsData.get(i)).getPreferenceDto().getId());
         }
      }

      return keys;
   }

   public String getToolTipForCell(int theRow, int theColumn)
   {
      String aToolTipText = null;
      // Only the value column gets a tool tip. A row outside 0 to getRowCount()-1, such as -1,
      // returns null instead of throwing.
      if (theColumn == VALUE_COLUMNINDEX && theRow >= 0 && theRow < getRowCount())
      {
         PreferenceDto aDto = ((PreferenceRowData)itsData.get(theRow)).getPreferenceDto();
         String aValueSource = aDto.getSource();
         // A null or empty source is shown as "Default".
         if (StringUtils.isNullOrEmpty(aValueSource))
         {
            aValueSource = "Default";
         }
         aToolTipText = aValueSource;
      }
      return aToolTipText;
   }

   /**
    * Only stores the flag for views to read through areCellToolTipsEnabled. getToolTipForCell does
    * not check it.
    */
   public void setCellToolTipsEnabled(boolean theValue)
   {
      itsCellToolTipsAreEnabled = theValue;
   }

   public boolean areCellToolTipsEnabled()
   {
      return itsCellToolTipsAreEnabled;
   }
   
   /**
    * True when the source is null, empty or starts with "Default", for example "Default (site)". A
    * source such as "User" gives false, and so does a row that is not a PreferenceRowData.
    */
   public Boolean isDefaultValue(int theRow)
   {
      Boolean isDefaultValue = false;
	if (itsData.get(theRow) instanceof PreferenceRowData)
	{
	      PreferenceDto aDto = ((PreferenceRowData) itsData.get(theRow)).getPreferenceDto();
	      String aValueSource = aDto.getSource();
	      if (StringUtils.isNullOrEmpty(aValueSource) || aValueSource.startsWith("Default"))
	      {
	         isDefaultValue = true;
	      }
	}
      return isDefaultValue;
   }

   /**
    * Update table with new contents.
    * 
    * @param thePreferenceDtoList  New contents.
    */
   public void refresh(List<PreferenceDto> thePreferenceDtoList)
   {
      // Old rows and their selections are dropped and the new rows start unselected. The
      // data-changed event makes views re-read every row.
      itsData.clear();
      for (PreferenceDto aPreferenceDto : thePreferenceDtoList)
      {
         itsData.add(new PreferenceRowData(aPreferenceDto));
      }
      fireTableDataChanged();
   }

}
