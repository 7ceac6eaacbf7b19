package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 *  The model supporting the Available Rules table.
 *  
 * 
 */
public class AvailableRulesTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 836479164237372214L;
	private AbpMapServiceClient itsServiceClient;
	private String [] itsColumnNames = new String [1];
    private List <BPart> itsRuleList;
    private String itsServerURL;
    SelectedRulesTableModel itsSelectedTableModel;
    
    /*
     * Minor class wrapping the BodyPart class, comparable by id and displayed by name.
     */
    public static class BPart extends BodyPart implements Comparable {
    	public BPart(BodyPart thePart) {
    		id = thePart.getId();
    		name = thePart.getName();
    	}
    	
    	/**
    	 * Overridden to display body part name.
    	 */
    	@Override
    	public String toString() {
    		return name;
    	}
    	
    	/**
    	 * Comparison via body part id.  Alphanumeric.
    	 */
		@Override
		public int compareTo(Object theObject) {
			// Throws ClassCastException for a non-BPart argument. Ids compare as Strings, so "10"
			// sorts before "9".
			BPart other = (BPart) theObject;
			return id.compareTo(other.id);
		}

		public static List <BPart> toBPartList(Collection <BodyPart> theBodyParts) {
			List <BPart> res = new ArrayList <BPart> ();
			for (BodyPart bodyPart : theBodyParts) {
				res.add(new BPart(bodyPart));
			}
			return res;
		}
		
		/**
		 * Copies only BPart elements into plain BodyPart objects, in input order; any other
		 * element is skipped, so the result can be shorter than the array.
		 */
		public static List <BodyPart> toBodyPartList(Object [] bParts) {
			List <BodyPart> res = new ArrayList <BodyPart> ();
			for (Object o : bParts) {
				if (o instanceof BPart) {
					BPart bPart = (BPart) o;
					
					BodyPart bp = new BodyPart();
					bp.setId(bPart.id);
					bp.setName(bPart.name);
					bp.setDescription(bPart.description);
					bp.setParent(bPart.parent);
					
					res.add(bp);
				}
			}
			return res;
		}
		
	    @Override
        public boolean equals(Object o) {
	        if (!(o instanceof BPart)) {
	            return false;
	        }
	        BPart other = (BPart)o;
	        
	        return Objects.equals(this.id, other.id);
	    }		
    };
    
	/**
	 * Class constructor
	 * 
	 * @param theServerURL		URL of the server to which the client connects.
	 */
	public AvailableRulesTableModel(String theServerURL, SelectedRulesTableModel theSelectedTableModel ) {
		itsServerURL = theServerURL;
		itsColumnNames[0] = "Available Items";
		itsSelectedTableModel = theSelectedTableModel;
		// initData appends to itsRuleList, so the list must exist before that call.
		itsRuleList = new ArrayList <BPart> ();
		itsServiceClient = WebServiceClientCache.getInstance().getAbpMapServiceClient(theServerURL);
		itsRuleList = initData();
	}

	/**
    * Initializes the table model with available body parts on the server that are not selected
    * as part of {@link itsSelectedTableModel}. 
	 * 
	 * @return	a list of body parts
	 */
	private List <BPart> initData() {

		try {
			Set <BodyPart> bParts = itsServiceClient.getAllBodyParts();
			itsRuleList.addAll(BPart.toBPartList(bParts));
			// Sorted by id before filtering; removing elements keeps the remaining order.
			Collections.sort(itsRuleList);
			List <BPart> ruleBodyParts = itsSelectedTableModel.getRuleBodyParts();

			int size = itsRuleList.size();
			int index = 0;
			// Removes every available part whose id matches a body part already in the selected
			// rules. After a removal the index steps back one place (never below zero) and the
			// list is checked again; otherwise it moves forward.
			while (index < size) {
				BPart part = itsRuleList.get(index);
				for (int j = 0; j<ruleBodyParts.size(); j++) {
					// Parts with a null id are never removed.
					if (part.getId()!=null && part.getId().equals(ruleBodyParts.get(j).getId())) {
						itsRuleList.remove(index);
					}
				}
				if (size == itsRuleList.size()) {
				   index++;
				   continue;
				}
				size = itsRuleList.size();
				if (index != 0) {
				   index--;
				}
			}
		}
		catch (Exception e) {
			// On any failure an error dialog is shown and whatever was loaded so far is returned,
			// which may be empty or not yet filtered.
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(null, "Unable to retrieve available body parts from the server: " + itsServerURL,
		            "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		return itsRuleList;
	}

	/**
	 * Retrieves the BodyPart object at a specified row.
	 * 
	 * @param theRow	An int
	 * @return	An BodyPart object
	 */
    public BPart getBodyPartRule(int theRow) {
    	
        // A row out of range gives null rather than an exception.
        if (theRow >= 0 && theRow < itsRuleList.size()) {
            return itsRuleList.get(theRow);
        }    	
    	
    	return null;
    }
	
	/**
	 * Overridden to retrieve the number of rows in the table model.
	 * 
	 * @return	An int
	 */
	@Override
	public int getRowCount() {
		return itsRuleList.size();
	}
	
	/**
	 * Retrieves the column name at a specific position.
	 * 
	 * @param theColumn	An int
	 * @return			A String
	 */
	@Override
	public String getColumnName(int theColumn) {
		return itsColumnNames[theColumn];
	}

	/**
	 * Retrieves the array of column names.
	 * 
	 * @return	An array, String[]	
	 */
	public String[] getColumnNames() {
		return itsColumnNames;
	}
	
	/**
	 * Sets the column name.
	 * 
	 * @param theColumnNames	A String 
	 */
	public void setItsColumnNames(String theColumnNames) {
		itsColumnNames[0] = theColumnNames;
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
		if (theColumn == 0) {
			return itsRuleList.get(theRow).getName();
		}
		else {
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
		// Stores nothing and only notifies listeners, since no cell is editable.
		fireTableCellUpdated(theRow, theColumn);
	}

	/**
	 * Sets the data within the model.
	 * 
	 * @param theBPart	A List <BPart>
	 */
	public void setData(List <BPart> theBPart) {
		// The list is kept by reference, not copied, so later changes by the caller reach the
		// table without an event.
		itsRuleList = theBPart;
		fireTableDataChanged();
	}

	/**
	 * Adds a body part to the model and keeps it sorted.
	 * 
	 * @param thePart	A BPart
	 */
	public void setData(BPart thePart) {
		// Adds without checking for duplicates, then re-sorts by id and refreshes the whole table.
		itsRuleList.add(thePart);
		Collections.sort(itsRuleList);
		fireTableDataChanged();
	}	
	
	List <BPart> getAvailableBodyParts() {
		// Returns the live list; changing it bypasses table events.
		return itsRuleList;
	}

	@Override
	public int getColumnCount() {
		return itsColumnNames.length;
	}
	
}
