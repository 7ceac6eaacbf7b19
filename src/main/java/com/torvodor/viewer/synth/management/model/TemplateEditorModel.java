package com.torvodor.viewer.synth.management.model;

import com.torvodor.viewer.synth.management.TemplatePanel;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.zennerel.pacs.services.TemplateDto;
import com.zennerel.pacs.services.TemplateDtoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table model for the template editor table.
 */
public class TemplateEditorModel extends AbstractSelectionTableModel {
	// --------
    // Constants
    // --------

    /** For serialization. */
    private static final long serialVersionUID = 7140548147985210362L;

    /** Column indices. */
    public static final int TYPE_COLUMNINDEX = 1;
    /**
     * Index 0 is the selection checkbox column, handled by the superclass, so the template columns
     * start at 1.
     */
    public static final int ID_COLUMNINDEX = 2;
    public static final int NAME_COLUMNINDEX = 3;
    public static final int DESCRIPTION_COLUMNINDEX = 4;
    
    /** Column data. */
    private static List<TemplateColumnHeader> itsHeaderList = new ArrayList<TemplateColumnHeader>();
    static {
        // Header order must match the column index constants, because the header list is shared by
        // every instance.
        itsHeaderList.add(new TemplateColumnHeader("", 0, Boolean.class, 10, 10, 10, new BooleanRenderer()));
        itsHeaderList.add(new TemplateColumnHeader("Type", 0, TemplateDtoType.class, 100, 40, 40, null));
        itsHeaderList.add(new TemplateColumnHeader("ID", 0, Integer.class, 15, 20, 20, null));
        itsHeaderList.add(new TemplateColumnHeader("Name", 0, String.class, 100, 40, 40, null));
        itsHeaderList.add(new TemplateColumnHeader("Description", 0, String.class, 100, 40, 40, null));
    }

    /** Storage for the template as it was before the last edit. */
    private TemplateDto itsPrevDto;

    /** Constructor */
    public TemplateEditorModel() {
        // The header list is static, so every instance of this model shares the same column
        // definitions.
        super(itsHeaderList);
        itsData = new ArrayList<AbstractSelectionRowData>();
    }
    
    /**
     * Returns true if the cell is editable.  Only certain cells in certain rows.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
    	
       // Selection, name and description stay editable unless the superuser check below rules them
       // out.
       boolean editable = true;
    	
       // If the name is a superuser default, then only the selection checkbox is editable
       
       if (col != 0
    		   && TemplatePanel.itsSuperUserTemplateNames.contains(((TemplateRowData)itsData.get(row)).getTemplateDto().getName())) {
    	   // This runs before the other checks, so a superuser default template keeps even its
    	   // type and name locked, whatever its type flag says.
    	   return false;
       }
       
       // The ID is never user-editable, although setValueAt still accepts it when called directly.
       if (col == ID_COLUMNINDEX) {
           editable = false;
       } else if (col == TYPE_COLUMNINDEX) {
    	   // This defaults to false for new rows, so the type stays locked until
    	   // setTemplateTypeEditable is called for that row.
    	   editable = ((TemplateRowData)itsData.get(row)).isTemplateTypeEditable();
       } 
       
       return editable;
    }

    /**
     * Returns the value at the specified row and column.
     */
    @Override
    public Object getValueAt(int row, int col) {
        Object aReturnValue = null;

        // Cache the row data
        TemplateRowData aRow = (TemplateRowData)itsData.get(row);
        
        // The row lookup above is outside this try, so a bad row index still throws. Only failures
        // while reading the dto are logged, and those return null.
        try {
            if (col == 0) {
                aReturnValue = super.getValueAt(row, col);
            } else if (col == TYPE_COLUMNINDEX) {
                aReturnValue = aRow.getTemplateDto().getType();
            } else if (col == ID_COLUMNINDEX) {
                aReturnValue = aRow.getTemplateDto().getId();
            } else if (col == NAME_COLUMNINDEX) {
                aReturnValue = aRow.getTemplateDto().getName();
            } else if (col == DESCRIPTION_COLUMNINDEX) {
                aReturnValue = aRow.getTemplateDto().getDescription();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Trying to get data for row " + row + " and column: " + col);
        }

        return aReturnValue;
    }

    /**
     * Overrides default setValueAt to save the previous value of what was modified.
     * 
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        // The snapshot is taken before any column is written, including the checkbox.
        // getTemplateBeforeChange therefore reflects the last row touched by any edit. Copying
        // keeps the snapshot from following later changes to the live dto.
        itsPrevDto = copyTemplate(((TemplateRowData)itsData.get(row)).getTemplateDto());
        
        if (col == 0) {
            itsData.get(row).setDataSelection((Boolean)value);
        } else if (col == TYPE_COLUMNINDEX) {
            ((TemplateRowData)itsData.get(row)).getTemplateDto().setType((TemplateDtoType)value);
        } else if (col == ID_COLUMNINDEX) {
            ((TemplateRowData)itsData.get(row)).getTemplateDto().setId((Integer)value);
        } else if (col == NAME_COLUMNINDEX) {
            ((TemplateRowData)itsData.get(row)).getTemplateDto().setName((String)value);
        } else if (col == DESCRIPTION_COLUMNINDEX) {
            ((TemplateRowData)itsData.get(row)).getTemplateDto().setDescription((String)value);
        }

        fireTableCellUpdated(row, col);
    }

    /**
     * Gets the state of the template before it was changed.
     * This assumes the cell has just been updated by the user.
     */
    public TemplateDto getTemplateBeforeChange() {
        return itsPrevDto;
    }

    /**
     * Adds a new template to the table.
     * @param aTemplateDto the new item to add.
     * @return the row number of the new item.
     */
    public int addTemplate(TemplateDto aTemplateDto) {
        itsData.add(new TemplateRowData(aTemplateDto));
        // New rows are always appended, so the new index is the last one.
        int newRow = itsData.size()-1;
        fireTableRowsInserted(newRow,newRow);
        return newRow;
    }
    
    /**
     * Returns a map of all templates which are selected.
     * Map is keyed by the model index of the data.
     */
    public Map<Integer, TemplateDto> getSelectedTemplates() {

        // Keys are model indices at the time of the call. Deleting a row shifts every later index
        // down by one.
        Map<Integer, TemplateDto> selectedTemplates = new HashMap<Integer, TemplateDto>();
        for (int i = 0; i < itsData.size(); i++) {
            if (itsData.get(i).getDataSelection() == true) {
                selectedTemplates.put(i, ((TemplateRowData)itsData.get(i)).getTemplateDto());
            }
        }
        return selectedTemplates;
    }
 	
    /**
     * Deletes the template at the given row.
     * @param row the row of the item to delete.
     */
    public void deleteTemplate(int row) {
        // Rows are removed first and the deletion is fired afterwards, so listeners see the list
        // without that row.
        itsData.remove(row);
        fireTableRowsDeleted(row,row);
    }
    
	/**
	 * Gets the template dto from the row data at a particular row.
	 * @param row the row, by model index.
	 * @return the template dto.
	 */
	public TemplateDto getTemplateDto(int row) {
		return ((TemplateRowData)itsData.get(row)).getTemplateDto();
	}
	
    /**
     * Sets the editability of the template type column.
     * 
     * @param row the row, by model index, to set the editability.
     * @param isEditable indicates whether or not the template type is editable
     */
    public void setTemplateTypeEditable(int row, boolean isEditable) {
    	((TemplateRowData)itsData.get(row)).setTemplateTypeEditable(isEditable);
    	fireTableRowsUpdated(row, row);
    }
    
    /**
     * Indicates whether or not the template type is editable.
     * @param row the row, by model index, that indicates whether the template
     * is editable or not.
     * @return whether or not the template type is editable.
     */
    public boolean isTemplateTypeEditable(int row) {
    	return ((TemplateRowData)itsData.get(row)).isTemplateTypeEditable();
    }

    // ---------
    // Utilities
    // ---------

    /**
     * Returns a copy of the copyFromDto.
     * @param copyFromDto the dto to copy.
     * @return a copy of the dto.
     */
    private TemplateDto copyTemplate(TemplateDto copyFromDto) {
        // Only id, name, type and description are copied. Any other dto state is not part of the
        // snapshot.
        TemplateDto copyToDto = new TemplateDto();
        copyToDto.setId(copyFromDto.getId());
        copyToDto.setName(copyFromDto.getName());
        copyToDto.setType(copyFromDto.getType());
        copyToDto.setDescription(copyFromDto.getDescription());

        return copyToDto;
    }

    /**
     * Replaces the table data with the given templates.
     * @param theTemplates the list of template dtos.
     */
    public void refresh(List<TemplateDto> theTemplates) {
    	// Rows wrap the given dtos directly, so later cell edits change the caller's dto objects.
    	itsData = new ArrayList<AbstractSelectionRowData>(theTemplates.size());
        for (TemplateDto templateDto : theTemplates) {
            itsData.add(new TemplateRowData(templateDto));
        }
        fireTableDataChanged();
    }
}
