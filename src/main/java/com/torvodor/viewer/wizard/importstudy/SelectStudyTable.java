/*
 * JTable over a DefaultTableModel that repaints the whole table after the standard handling of
 * each model change event, refreshing every visible cell.
 */
package com.torvodor.viewer.wizard.importstudy;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public class SelectStudyTable extends JTable
{
    private static final long serialVersionUID = 1L;

    public SelectStudyTable(DefaultTableModel dm)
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
