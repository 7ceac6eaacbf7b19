/*
 * Renders a table cell as a button showing a 20-pixel report icon. Icon variants from
 * LoadImages.getIconMap are attached through WidgetUtils.setIconStates so the button can change
 * its icon by state. The same instance is returned for every cell, so each render call resets the
 * background, cursor and tooltip before the cell is painted.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ReportCommandCellRenderer extends JButton  implements TableCellRenderer {

	private static final long serialVersionUID = 1L;
	
	public ReportCommandCellRenderer() {	
		super();		
		final javax.swing.Icon aSvgIcon = LoadImages.getImage("patdashboard/Report.svgt",IconState.NORMAL,20);
		setIcon(aSvgIcon);
		setBorder(null);
		// The green background never shows in the table, because every render call replaces it
		// with a selection or row colour.
		setBackground(Color.GREEN);
		setForeground(Color.BLACK);
		setRequestFocusEnabled(false);
		setBorderPainted(false);
		setFocusable(false);
		setContentAreaFilled(false);
        setOpaque(true);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setRolloverEnabled(true);
        
        Map<IconState, Icon> anIconMap = LoadImages.getIconMap("patdashboard/Report.svgt",20);
		// Registers the per-state icons after the normal icon is set; rollover is enabled above so
		// the rollover state can take effect.
		WidgetUtils.setIconStates(this,anIconMap);
	
	}

	public Component getTableCellRendererComponent(final JTable theTable,
			Object theValue, final boolean theSelected,
			final boolean hasFocus,  final int theRow,
			final int theColumn) {
		
		 if( theSelected ) {
	          setBackground(theTable.getSelectionBackground());
	        }
	      else {		        	
	        	// Uses the same alternating shades as ReportCellEditor (211 for even rows, 231 for
	        	// odd), so a cell looks the same while rendered and while edited.
	        	if(theRow % 2 == 0) {setBackground(new Color(211,211,211));}
	            else {setBackground(new Color(231,231,231));}
	        } 
	      
	      // The render call switches the DEFAULT_CURSOR set in the constructor to a hand cursor.
	      setCursor(new Cursor(Cursor.HAND_CURSOR));
	      setToolTipText("Open Report in new window");
	      
		return this;
	}

}
