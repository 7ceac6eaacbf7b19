package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.ClientDisplayUtils;

import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for choosing a patient. Row 0 is always the "<<Create New>>" row, and every later
 * row holds one matching study. Column 0 holds a radio button. A seventh column, which has no
 * name, holds the TorvodorStudy and is not counted by getColumnCount.
 */
public class PatientTableModel extends AbstractTableModel
{

    private static final long serialVersionUID = 1L;

    // Index of the hidden column holding the TorvodorStudy of each row.
    private static final int PATIENT_REF_TORVODOR_STUDY = 6;

    private static final String[] columnNames =
    { "Select Patient", "Patient Name", "MRN", "IPID", "DOB", ClientDisplayUtils.getLabel("Management.Patient.Sex") };

    private Object[][] data;

    /**
     * This array is static, so every model shares it, and it is reused on each clear and rebuild.
     * Its radio button is therefore the same object across searches. Its study cell is null, which
     * stands for "no existing patient".
     */
    private static final Object[] BLANK_TABLE_DATA =
    { new JRadioButton(), "<<Create New>>", "", "", "", "", null };

    public PatientTableModel()
    {
        super();
        initBlankTable();
    }

    private void initBlankTable()
    {
        data = new Object[][] { BLANK_TABLE_DATA };

        ((JRadioButton) data[0][0]).setSelected(true);
    }

    @Override
    public Class<?> getColumnClass(int c)
    {
        // Column types are read from row 0, so row 0 must always exist and hold non-null values in
        // the six visible columns. The blank row meets this.
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // Note that the data/cell address is constant,
        // no matter where the cell appears onscreen.
        if (col != 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        data[row][col] = value;
        fireTableCellUpdated(row, col);
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public int getRowCount()
    {
        return data.length;
    }

    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        return data[row][col];
    }

    public void clear()
    {
        // No table event is fired here. generateTableData, which is called right after this in the
        // search update, fires one.
        data = new Object[][] { BLANK_TABLE_DATA };
    }

    public void generateTableData(ArrayList<TorvodorStudy> matchingStudies)
    {
        // Group the selection buttons, so that only one row can be
        // selected.
        ButtonGroup radioButtonGroup = new ButtonGroup();

        // Create the first row, so that the user can specify that they do
        // not want to associate the study with a pre-existing patient.
        ArrayList<Object[]> rowsToBeAdded = new ArrayList<Object[]>();
        rowsToBeAdded.add(BLANK_TABLE_DATA);
        // The shared blank-row button joins a new group on every search.
        JRadioButton newPatientButton = (JRadioButton) BLANK_TABLE_DATA[0];
        radioButtonGroup.add(newPatientButton);

        for (TorvodorStudy matchingStudy : matchingStudies)
        {
            // Create a new radio button for each row.
            JRadioButton buttonForRow = new JRadioButton();

            // Set up the row
            Object[] newRow =
            { buttonForRow, matchingStudy.getPatientName(),
                    matchingStudy.getPatientID(), matchingStudy.getPtIDIssuer(),
                    matchingStudy.getPatientBirthDate(),
                    ClientDisplayUtils.getFormattedSex(matchingStudy.getPatientSex()), matchingStudy };

            // Add the row.
            rowsToBeAdded.add(newRow);
            radioButtonGroup.add(buttonForRow);
        }

        // Selecting the create-new button inside the group clears any other selection, so each new
        // result list starts on "<<Create New>>".
        newPatientButton.setSelected(true);

        // The width is columnNames.length + 1 = 7, which leaves room for the hidden study column.
        // The array length equals the list size, so toArray fills this array.
        Object[][] results = new Object[rowsToBeAdded.size()][columnNames.length + 1];
        data = rowsToBeAdded.toArray(results);
        fireTableDataChanged();
    }

    public TorvodorStudy getSelectedPatientInfo()
    {
        Object[] selectedRow = getSelectedRow();
        if (selectedRow != null)
        {
            // This is null when the create-new row is the selected one.
            return (TorvodorStudy) selectedRow[PATIENT_REF_TORVODOR_STUDY];
        }

        return null;
    }

    /**
     * Returns the first row whose radio button is selected, or null if none is.
     */
    private Object[] getSelectedRow()
    {
        for (int i = 0; i < data.length; i++)
        {
            if (((JRadioButton) data[i][0]).isSelected())
            {
                return data[i];
            }
        }
        return null;
    }

}
