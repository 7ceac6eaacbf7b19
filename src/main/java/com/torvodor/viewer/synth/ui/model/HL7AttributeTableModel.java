/*
 * Swing table model over a caller-supplied list of HL7AttributeHolder rows, with columns for
 * attribute name, current value and the value to change to. Only the third column takes edits, and
 * they are written back into the holders. getWorkflowTableData returns the same list, so callers
 * read those edits there. getClearList builds the choices for that column with a placeholder in
 * front.
 */
package com.torvodor.viewer.synth.ui.model;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class HL7AttributeTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private Vector<String> itsColumnNames = new Vector<String>();

    private final List<HL7AttributeHolder> itsData;

    private static final String SELECT_STRING = "- SELECT -";

    public HL7AttributeTableModel(List<HL7AttributeHolder> itsHL7AttributeHolderList) {

        // Keeps the caller's list itself rather than a copy, so the list must not be null and rows
        // edited elsewhere show up here.
        itsData = itsHL7AttributeHolderList;
        itsColumnNames.addElement("HL7 Attribute");
        itsColumnNames.addElement("Current Value");
        itsColumnNames.addElement("Change to");

    }

    @Override
    public int getColumnCount() {
        return itsColumnNames.size();
    }

    @Override
    public int getRowCount() {
        return itsData.size();
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Name and current value are fixed; every other column index counts as editable, though
        // setValueAt only stores column 2.
        if ((columnIndex == 0) || (columnIndex == 1)) {

            return false;
        } else {

            return true;
        }
    }

    public String getColumnName(int theColumn) {
        // Indices outside the three titles fall back to AbstractTableModel's spreadsheet-style
        // letters, so index 3 gives "D".
        if (theColumn < itsColumnNames.size() && theColumn > -1) {

            String string = itsColumnNames.get(theColumn);

            return string;

        } else
            return super.getColumnName(theColumn);
    }

    public Class<?> getColumnClass(int theColumnIndex) {

        return super.getColumnClass(theColumnIndex);
    }

    public Vector<String> getClearList(int theRowIndex) {

        HL7AttributeHolder aHL7AttributeHolder = itsData.get(theRowIndex);
        // Copies the candidates before inserting, so the holder's Vector stays unchanged. For
        // example, candidates [A, B] give [- SELECT -, A, B].
        Vector<String> theAttributeValuesList = new Vector<String>(aHL7AttributeHolder.getAttributeValues());
        theAttributeValuesList.insertElementAt(SELECT_STRING, 0);

        return theAttributeValuesList;

    }

    public String initialSelectionForStatusComboBox(int theDimensionIndex) {

        // Returns the placeholder whatever index is passed, matching the first entry of
        // getClearList.
        return SELECT_STRING;

    }

    /**
     * Get the associated workflow status TableData.
     * 
     * @return The table data list.
     */
    public List<HL7AttributeHolder> getWorkflowTableData() {

        return itsData;

    }

    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        Object aObj;
        HL7AttributeHolder data;

        aObj = null;
        if (theRowIndex >= 0 && (theRowIndex < itsData.size())) {

            data = itsData.get(theRowIndex);

            if (data != null) {
                switch (theColumnIndex) {

                case 0:
                    aObj = data.getAttributeName();
                    break;
                case 1:
                    aObj = data.getCurrentValue();
                    break;
                case 2:
                    String ChangedValue = data.getChangedValue();
                    // An unset change shows as an empty string instead of null.
                    if (ChangedValue == null) {
                        ChangedValue = "";
                    }
                    aObj = ChangedValue;
                    break;

                default:
                    break;
                }
            }
        }
        return aObj;
    }

    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {

        HL7AttributeHolder data;

        if (theRowIndex >= 0 && (theRowIndex < itsData.size())) {

            data = itsData.get(theRowIndex);

            if (data != null) {
                switch (theColumnIndex) {
                case 2:
                    // The cast requires a String or null, and the value is stored as given,
                    // placeholder included.
                    data.setChangedValue((String) theValue);
                    break;
                default:
                    break;
                }
            }
        }

    }
}
