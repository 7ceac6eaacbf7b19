/*
 * Edits a table cell by showing a flat, borderless button with a hand cursor in place of the
 * checkbox given to DefaultCellEditor. Clicking the button calls fireEditingStopped, which ends
 * the edit at once, so the cell works as a one-click command. The button's background follows the
 * table's selection colour or alternating grey row shades, matching ReportCommandCellRenderer.
 */
package com.torvodor.viewer.synth.documentviewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class ReportCellEditor extends DefaultCellEditor {	
	
	private static final long serialVersionUID = 1L;
	protected JButton itsButton;
	
 	/**
 	 * The checkbox only satisfies the superclass constructor; getTableCellEditorComponent always
 	 * returns the button instead.
 	 */
 	public ReportCellEditor( final JCheckBox checkBox ) {
        super( checkBox );        
        itsButton = new JButton();
        itsButton.setOpaque( true );
        itsButton.setBorder(null);
        itsButton.setRequestFocusEnabled( false );
     	itsButton.setFocusable(false);
		itsButton.setBorderPainted(false);
		itsButton.setContentAreaFilled(false);
        itsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
       
        // Stopping the edit on click lets listeners react to a single press without any value
        // being typed.
        itsButton.addActionListener( new ActionListener() {
            public void actionPerformed( final ActionEvent theEvent ) {
                fireEditingStopped();
            }
        } );
    }

    /**
     * Ignores theValue and only sets the background. Unselected even rows (0, 2, ...) get grey
     * 211, and odd rows get the lighter grey 231.
     */
    public Component getTableCellEditorComponent( final JTable theTable, final Object theValue, final boolean isSelected, final int theRowIndex, final int theColumnIndex ) {
    	               
        if( isSelected ) {
            itsButton.setBackground( theTable.getSelectionBackground() );
        }
        else {        	        	
        	if(theRowIndex % 2 == 0) {itsButton.setBackground(new Color(211,211,211));}
            else {itsButton.setBackground(new Color(231,231,231));}
        }
        
         return itsButton;
    }

    /**
     * Only delegates to DefaultCellEditor and returns its result.
     */
    public boolean stopCellEditing() {
        final boolean retVal = super.stopCellEditing();
        return retVal;
    }

    /**
     * Delegates to the superclass; the button's action listener reaches it through this method.
     */
    protected void fireEditingStopped() {
        super.fireEditingStopped();
    }
}
