/*
 * Table model for physician rows with five fixed, read-only columns: type, name, phone, fax and
 * address. setPhysicians keeps its own copy of the list. getValueAt maps a row index to that
 * list's element and a column index to one of its getters. Before a list is set, or after null is
 * passed, the model reports four rows whose cells are all null, which shows as four blank rows.
 */
package com.torvodor.viewer.synth.ui.radstream;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Data model for the table of physicians associated with an exam.
 */
public class PhysicianTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each index is the position of its heading in itsColumnTitles, so the two must change
	 * together.
	 */
	private static final int TYPE_COLUMNINDEX = 0;
	private static final int NAME_COLUMNINDEX = 1;
	private static final int PHONE_COLUMNINDEX = 2;
	private static final int FAX_COLUMNINDEX = 3;
	private static final int ADDRESS_COLUMNINDEX = 4;
	
	private static final String[] itsColumnTitles = { "Type", "Name ", "Phone", "Fax", "Address" };
	
	private List<Physician> itsPhysicians = null;

	@Override
	public int getColumnCount() {
		return itsColumnTitles.length;
	}

	@Override
	public int getRowCount() {
		// With no list set, four rows are reported; getValueAt returns null for each of them.
		return (itsPhysicians != null) ? itsPhysicians.size() : 4;
	}

	@Override
	public String getColumnName(int theColumn) {
		return itsColumnTitles[theColumn];
	}

	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		Object aValue = null;
		// Rows outside the list, and column indexes not handled by the switch, yield null, which
		// the table draws as an empty cell.
		if ((theRowIndex >= 0) && (itsPhysicians != null) && (theRowIndex < itsPhysicians.size())) {
			Physician aData = itsPhysicians.get(theRowIndex);

			switch (theColumnIndex) {

			case TYPE_COLUMNINDEX:
				aValue = aData.getType();
				break;
			case NAME_COLUMNINDEX:
				aValue = aData.getName();
				break;
			case PHONE_COLUMNINDEX:
				aValue = aData.getPhone();
				break;
			case FAX_COLUMNINDEX:
				aValue = aData.getFax();
				break;
			case ADDRESS_COLUMNINDEX:
				aValue = aData.getAddress();
				break;
			}
		}
		return aValue;
	}

	public void setPhysicians(List<Physician> thePhysicians) {
		// The copy means later changes to the caller's list do not reach the table until
		// setPhysicians is called again.
		itsPhysicians = (thePhysicians == null) ? null : new ArrayList<Physician>(thePhysicians);
	}

}
