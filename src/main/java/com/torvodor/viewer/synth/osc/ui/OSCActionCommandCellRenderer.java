package com.torvodor.viewer.synth.osc.ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

/**
 * Class is used to customize the default cell renderer for a cell in OSC table. If a table cell (in OSC table)
 * value is of type OSCActionCommand, then the cell renders the UI associated with the command.
 * 
 */
public class OSCActionCommandCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    
    private static final Logger itsLogger = Logger.getLogger(OSCActionCommandCellRenderer.class);
    
    public Component getTableCellRendererComponent(JTable theTable,
        Object theValue, boolean theSelected, boolean theHasFocus, int theRow, int theColumn) {
        
        // A command cell shows the command's own button instead of a label. Its background follows
        // the table's selection colour when the cell is selected or focused.
        if (theValue instanceof OSCActionCommand) {
            OSCActionCommand aCommand = (OSCActionCommand) theValue;
            JButton anIconButton = aCommand.getButton();
            if ((!theSelected) && (!theHasFocus)) {
                anIconButton.setBackground(theTable.getBackground());
            } else {
                anIconButton.setBackground(theTable.getSelectionBackground());
            }
            return anIconButton;
        }
        return super.getTableCellRendererComponent(theTable, theValue,
                theSelected, theHasFocus, theRow, theColumn);
    }
    
    /**
     * Only adds debug logging. The default text handling is unchanged.
     */
    protected void setValue(Object theValue) {
        if (itsLogger.isDebugEnabled()) {
            if (theValue == null) {
                itsLogger.debug("theValue = null");
            }
            else {
                itsLogger.debug("theValue.class = " + theValue.getClass() + ", theValue = " + theValue);
            }
        }
        super.setValue(theValue);
    }
}
