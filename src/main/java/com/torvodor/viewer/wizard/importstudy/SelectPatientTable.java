/*
 * JTable over a PatientTableModel that repaints after each model event is handled, so radio-button
 * cells redraw when rows change.
 */
package com.torvodor.viewer.wizard.importstudy;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

public class SelectPatientTable extends JTable
{
    private static final long serialVersionUID = 1L;

    public SelectPatientTable(PatientTableModel dm)
    {
        super(dm);
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        super.tableChanged(e);
        repaint();
    }
}
