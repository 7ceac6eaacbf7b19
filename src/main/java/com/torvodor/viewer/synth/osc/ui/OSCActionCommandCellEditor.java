package com.torvodor.viewer.synth.osc.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Class is used to customize the cell editor for a cell in OSC table. If a table cell (in OSC table)
 * value is of type OSCActionCommand object, then the cell renders the UI associated with the command.
 * 
 */
public class OSCActionCommandCellEditor extends AbstractCellEditor implements TableCellEditor {

    private JButton itsRendererButton;
    private static final long serialVersionUID = 1L;

    public Object getCellEditorValue() {
        return itsRendererButton;
    }
    
    // table cell editor interface implementation.
    public Component getTableCellEditorComponent(JTable theTable,
        Object theValue, boolean theSelected, int theRow, int theColumn) {
        
        // Hands the table the command's own button, the same instance the renderer paints.
        if (theValue instanceof OSCActionCommand) {
            OSCActionCommand aCommand = (OSCActionCommand) theValue;
            itsRendererButton = aCommand.getButton();
            itsRendererButton.setBackground(new Color(79, 79, 79));
        }
        // A value that is not a command gets the previously edited button again, or null before
        // the first edit.
        if (itsRendererButton != null) {
            itsRendererButton.setBackground(theTable.getSelectionBackground());
        }
        return itsRendererButton;
    }
}
