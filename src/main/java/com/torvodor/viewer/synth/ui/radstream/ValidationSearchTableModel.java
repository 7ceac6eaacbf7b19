package com.torvodor.viewer.synth.ui.radstream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * AbstractTableModel to represent the search results table data on the validation page - Launches on doing a search for orders based on user input.
 * as specified in dialog.
 */
public class ValidationSearchTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	
	private final static int PATIENT_NAME_COLUMNINDEX = 0;
	private final static int ACCESSION_COLUMNINDEX = 1;
	private final static int PTIDISSUER_COLUMNINDEX = 2;
	private final static int MRN_COLUMNINDEX = 3;
	private final static int DOB_COLUMNINDEX = 4;
	private final static int STATION_COLUMNINDEX = 5;
	private final static int SCHECULED_TIME_COLUMNINDEX = 6;
	private final static int DESC_COLUMNINDEX = 7;
	
	/**
	 * Titles must stay in the same order as the column index constants above; the column count is
	 * taken from this array.
	 */
	private final static String [] itsColumnTitles = {"Patient Name", "Accession ", "IPID", "MRN", "DOB/S", "Station", "Scheduled Time", "Description"}; 
	private List<ManualValidationTableData> itsOrders = null;
	
	/**
	 * Returns the number of columns represented in the table - regardless of data populated in the search results panel.
	 */
	@Override
	public int getColumnCount() {
		return itsColumnTitles.length;
	}
	
	/**
	 * Returns the row count in the table. If there is data in the search results table panel,
	 * it'll return the number of search results. If there are no search
	 * results, return 7 (for aesthetic reasons).
	 */
	@Override
	public int getRowCount() {
		// A null order list shows 7 blank rows, but an empty list shows none. getValueAt returns
		// null for those blank rows.
		return (itsOrders != null) ? itsOrders.size() : 7;
	}
	
	/**
	 * Returns names of column headers for search results table.
	 */
	@Override
	public String getColumnName (int theColumn) {
		return itsColumnTitles[theColumn];
	}
	
	@Override
	public boolean isCellEditable (int theRowIndex, int theColumnIndex) {
		return false;
	}
	
	/**
	 * Returns value for the column index requested 
	 */
	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		Object aValue = null;
		// This guard is what keeps the blank placeholder rows empty when the order list is null.
		if ((theRowIndex >= 0) && (itsOrders != null) && (theRowIndex < itsOrders.size())) {
			ManualValidationTableData aData = itsOrders.get(theRowIndex);
			// A column index outside 0 to 7 falls through and yields null.
			switch (theColumnIndex) {
			case PATIENT_NAME_COLUMNINDEX:
				// Caret separators become spaces, for example "DOE^JOHN" is shown as "DOE JOHN".
				aValue = aData.getPatientName().replace('^', ' ');
				break;		
			case ACCESSION_COLUMNINDEX:
				aValue = aData.getAccessionNumber();
				break;
			case PTIDISSUER_COLUMNINDEX:
				aValue = aData.getPtIdIssuer();
				break;
			case MRN_COLUMNINDEX:
				aValue = aData.getPatientID();
				break;
			case DOB_COLUMNINDEX:
				aValue = aData.getPatientDOBAndSex();
				break;
			case STATION_COLUMNINDEX:
				aValue = aData.getStationName();
				break;	
			case SCHECULED_TIME_COLUMNINDEX:
				aValue = aData.getSchedDateTime();
				break;
			case DESC_COLUMNINDEX:
				aValue = aData.getDescription();
				break;
			}
		}
		return aValue;
	}

	/**
	 * Getter method that returns an unmodifiable list of orders. 
	 * If there are no orders in the table model, it'll return null. 
	 * 
	 * @return unmodifiable list if orders
	 */
	
	public List<ManualValidationTableData> getOrders() {
		// Callers cannot add or remove rows through this list. The elements are the model's own
		// copies, though, and a later setOrders swaps in a new list rather than changing this one.
		return (itsOrders == null) ? null : Collections
				.unmodifiableList(itsOrders);
	}

	/**
	 * Setter method to set the orders of the table model. Just a copy constructor, that'll copy over values in 
	 * {@link ManualValidationTableData} to a local copy.
	 * 
	 * @param theOrders list of orders to set the internal copy of orders to
	 */
	public void setOrders(List<ManualValidationTableData> theOrders) {
		if (theOrders == null) {
			itsOrders = null;
		} else {
			// Copies each order field by field, so later changes to the caller's objects do not
			// show in the table. Only the fields listed here are carried over, and passing null
			// restores the 7 blank rows.
			itsOrders = new ArrayList<ManualValidationTableData>(theOrders.size());
			for (ManualValidationTableData anOrder : theOrders) {
				ManualValidationTableData aNewOrder = new ManualValidationTableData();
				aNewOrder.setPatientName(anOrder.getPatientName());
				aNewOrder.setAccessionNumber(anOrder.getAccessionNumber());
				aNewOrder.setPatientID(anOrder.getPatientID());
				aNewOrder.setPtIdIssuer(anOrder.getPtIdIssuer());
				aNewOrder.setPatientDOB(anOrder.getPatientBirthdate());
				aNewOrder.setPatientSex(anOrder.getPatientSex());
				aNewOrder.setStationName(anOrder.getStationName());
				aNewOrder.setSchedDateTime(anOrder.getSchedDateTime());
				aNewOrder.setDescription(anOrder.getDescription());
				aNewOrder.seReqProcId(anOrder.getReqProcId());
				itsOrders.add(aNewOrder);
			}
		}
	}
	
	/**
	 * Based on the row number, returns the corresponding record in the table model. If 
	 * empty or zero results returned, returns a null.
	 * 
	 * @param theRow the row index to return the order for
	 * @return {@link ManualValidationTableData}
	 */
	public ManualValidationTableData getOrder (int theRow) {
		ManualValidationTableData anOrder = null; 
		// Any out-of-range row, including -1 for no selection, returns null instead of throwing.
		if ((itsOrders != null ) && ((theRow >= 0) && (theRow < itsOrders.size()))) {
			anOrder = itsOrders.get(theRow);
		}
		return anOrder;
	}
}
