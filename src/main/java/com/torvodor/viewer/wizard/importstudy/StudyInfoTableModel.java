/*
 * Read-only Swing table model holding study data in a fixed-size array that subclasses build from
 * a list of study summaries. The constructor stores the studies and column names, then calls the
 * abstract assignData once to fill the array. Cells can still be changed in code through
 * setValueAt and setColumnToValue, which fire a wider update when a TableColumnAdjuster is
 * listening. Row count, values and updates are synchronized on the model.
 */
package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.TableColumnAdjuster;

import java.util.ArrayList;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model of study information; subclasses supply the data.
 */
public abstract class StudyInfoTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 3357625040190679284L;

    private final String[] columnNames;

    private final Object[][] data;

    /**
     * Assigned before assignData runs, so subclass implementations can read it; subclass fields of
     * their own are not yet initialized at that point.
     */
    protected final ArrayList<OSCStudySummary> studies;

    public StudyInfoTableModel(ArrayList<OSCStudySummary> studies, String[] columnNames)
    {
        this.studies = studies;
        this.columnNames = columnNames;
        data = assignData();
    }

    /**
     * Writes the value into every row of one column, firing an event for each row through
     * setValueAt.
     */
    public synchronized void setColumnToValue(int columnIndex, Object value)
    {
        int numRows = getRowCount();
        for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
        {
            setValueAt(value, rowIndex, columnIndex);
        }
    }

    protected String assignEmptyStringToNull(String string)
    {
        if (string == null)
        {
            return "";
        }
        return string;
    }

    @Override
    public Class<?> getColumnClass(int c)
    {
        // Takes the type from row 0, so the model needs at least one row and a non-null value in
        // that cell, otherwise this throws.
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // No cell is editable from the table UI; changes come only through setValueAt called in
        // code.
        return false;
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public synchronized int getRowCount()
    {
        return data.length;
    }

    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    @Override
    public synchronized Object getValueAt(int row, int col)
    {
        return data[row][col];
    }

    @Override
    public synchronized void setValueAt(Object value, int row, int col)
    {
        data[row][col] = value;

        // Scans the registered listeners to decide how wide an update event to fire.
        TableModelListener[] listeners = getTableModelListeners();
        boolean tableColumnAdjusterListening = false;
        for (int i = 0; i < listeners.length; i++)
        {
            if (listeners[i] instanceof TableColumnAdjuster)
            {
                tableColumnAdjusterListening = true;
                break;
            }
        }

        if (tableColumnAdjusterListening)
        {
            // A listening TableColumnAdjuster gets an update for all rows, so it can recompute
            // column widths from every value, not just the changed cell.
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
        else
        {
            fireTableCellUpdated(row, col);
        }
    }

    /**
     * Called once from the constructor; the returned array fixes the row count for the model's
     * lifetime, and each row must have at least as many entries as there are column names.
     */
    protected abstract Object[][] assignData();
}
