package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.remote.client.BpRuleDicomTag;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *  The model supporting the Body Part Matching Rules table.
 *  
 * 
 */
public class RulesTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 5128896342386233619L;
    /**
     * getValueAt maps columns 0 to 3 in this order, so renaming or reordering names must match its
     * switch.
     */
    private ArrayList <String> itsColumnNames = new ArrayList <String> ();
    private List <BpRule> itsRulesList;

	/**
	 * Class constructor.
	 *
	 */
	public RulesTableModel() {
		itsColumnNames.add("Name");
		itsColumnNames.add("Description");
		itsColumnNames.add("Body Parts");
		itsColumnNames.add("DICOM Tags");
		itsRulesList = new ArrayList <BpRule> ();	
	}

	/**
	 * Retrieves the BpRule object at a specified row.
	 * 
	 * @param theRow	An row
	 * @return	An BpRule object
	 */
    public BpRule getBodyPartRule(int theRow) {
    	
        // A row out of range gives null rather than an exception.
        if (theRow >= 0 && theRow < itsRulesList.size()) {
            return itsRulesList.get(theRow);
        }
    	
    	return null;
    }
	
	/**
	 * Overridden to retrieve the number of columns in the table model.
	 * 
	 * @return	An int
	 */
	@Override
	public int getColumnCount() {
		return itsColumnNames.size();
	}

	/**
	 * Overridden to retrieve the number of rows in the table model.
	 * 
	 * @return	An int
	 */
	@Override
	public int getRowCount() {
		return itsRulesList.size();
	}
	
	/**
	 * Retrieves the list of column names.
	 * 
	 * @return	An ArrayList <String>	
	 */
	public ArrayList <String> getColumnNames() {
		return itsColumnNames;
	}
	
	/**
	 * Sets the column names.
	 * 
	 * @param theColumnNames	An ArrayList <String> 
	 */
	public void setColumnNames(ArrayList <String> theColumnNames) {
		// The new list sets the column count; any column past 3 shows an empty string. No table
		// event is fired.
		itsColumnNames = theColumnNames;
	}
	
	/**
	 * Retrieves the value at a specified row and column.
	 * 
	 * @param theRow	An int
	 * @param theColumn	An int
	 * @return			An Object	
	 */
	@Override
	public Object getValueAt(int theRow, int theColumn) {
		switch (theColumn) {

			case 0:
				return itsRulesList.get(theRow).getName();
			
			case 1:
				return itsRulesList.get(theRow).getDescription();
				
			case 2:
				return getBodyParts(theRow);
				
			case 3:
				return getDicomTags(theRow);

			// Columns outside 0 to 3 show empty text.
			default:
				return "";
		}
	}

	/**
	 * Overridden to return false, in order to prevent user editing of the table contents.
	 * 
	 * @return	A boolean
	 */
	@Override
	public boolean isCellEditable(int theRow, int theColumn) {
		return false;
	}
	
	/**
	 * Sets the state of a cell, i.e. the object referenced by the row and column.
	 * 
	 * @param theValue		An Object
	 * @param theRow		An int
	 * @param theColumn		An int
	 */
	@Override
	public void setValueAt(Object theValue, int theRow, int theColumn) {
		fireTableCellUpdated(theRow, theColumn);
	}

	/**
	 * Sets the data within the model.
	 * 
	 * @param theBPRules	A List <BpRule>
	 */
	public void setData(List <BpRule> theBPRules) {
		// The list is kept by reference, not copied.
		itsRulesList = theBPRules;
		fireTableDataChanged();
	}
	
	/**
	 * Retrieves the Body Parts for a specified row position.
	 * 
	 * @param theRow		An int
	 */
	protected String getBodyParts(int theRow) {
		// Joins part names with ", " and skips null parts or names, e.g. "Head, Neck". A null rule
		// or body part list gives null.
		BpRule rule = itsRulesList.get(theRow);
		
		if (rule != null && rule.getBodyParts() != null) {
		    StringBuffer res = new StringBuffer();
            for (BodyPart bp : rule.getBodyParts()) {
                if (bp != null && bp.getName() != null) {
                    if (res.length() > 0) {
                        res.append(", ");
                    }
                    res.append(bp.getName());
                }
            }         
            
            return res.toString();
		}
		
		return null;
	}
	
	/**
	 * Retrieves the DICOM tags for a specified row position.
	 * 
	 * @param theRow		An int
	 */
	protected String getDicomTags(int theRow) {
		// Each tag shows as description, operation and value separated by spaces, and tags are
		// joined with ", ", e.g. "Modality <operation> CT".
		BpRule rule = itsRulesList.get(theRow);
		
		if (rule != null && rule.getDicomTags() != null) {
		    StringBuffer res = new StringBuffer();
            for (BpRuleDicomTag tag : rule.getDicomTags()) {
                if (tag != null && tag.getDicomTagDescription() != null) {
                    if (res.length() > 0) {
                        res.append(", ");
                    }
                    res.append(tag.getDicomTagDescription() + " " + tag.getOperation() + " " + tag.getDicomTagValue());
                }
            }         
            
            return res.toString();
		}
		
		return null;
	}
	
    @Override
	public String getColumnName(int theColumn) {
		return itsColumnNames.get(theColumn);
	}
}
