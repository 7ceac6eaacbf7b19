/*
 * A JTable without grid lines that paints unselected rows in alternating greys with black text and
 * can export its visible contents as an HTML table. prepareRenderer and prepareEditor adjust each
 * cell component after the standard preparation, with isSelectedRow deciding which rows keep the
 * selection colours. toHTMLTable repeats the same two row shades and the current column widths in
 * markup.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JDataTable extends JTable {
	
	private static final long serialVersionUID = -5099377043768277591L;
	private static final Color ODDROWCOLOR = new Color(231,231,231);
	private static final Color EVENROWCOLOR = new Color(211,211,211);
	private static final Color FOREGROUNDCOLOR = new Color(0,0,0);
	
	public JDataTable () {
		this(null,null, null);
	}
	
	public JDataTable(TableModel theDataModel) {
		this(theDataModel, null,null);
	}
	
	public JDataTable(TableModel theDataModel, TableColumnModel theColumnModel) {
		this(theDataModel, theColumnModel, null);
	}
	
	/**
	 * Null models make JTable create its default ones; the grid is hidden so the row shading alone
	 * separates the rows.
	 */
	public JDataTable(TableModel theDataModel, TableColumnModel theColumnModel, ListSelectionModel theSelectionModel) {
		super(theDataModel,theColumnModel,theSelectionModel);
		setShowGrid(false);
		setName("JDataTable");
	}
	
	
	
	public JDataTable(int theNumberOfRows, int theNumberOfColumns) {
		this(new DefaultTableModel(theNumberOfRows, theNumberOfColumns));
	}
	
	public JDataTable(Vector theRowData, Vector theColumnNames) {
		this(new DefaultTableModel(theRowData, theColumnNames));
	}
	
	public Component prepareRenderer (TableCellRenderer theRenderer,
            int theRow, 
            int theColumn)
	{
		Component aComponent = super.prepareRenderer(theRenderer, theRow, theColumn);
		
		 // Selected rows keep the colours set by the renderer; the rest alternate by view row
		 // index, so row 0 gets the darker 211 grey and row 1 the lighter 231 grey.
		 if (!isSelectedRow(theRow)) {
			 if (theRow % 2 == 0) {
				 aComponent.setBackground(EVENROWCOLOR);
			 } else {
				 aComponent.setBackground(ODDROWCOLOR);
			 }			 
			 aComponent.setForeground(FOREGROUNDCOLOR);
         }
		
		
		// Opacity is forced on so that the background just set is actually painted by lightweight
		// renderers.
		if(aComponent.isLightweight())
	    {	((JComponent)aComponent).setOpaque(true);
	    }   
		
		     
		 return aComponent;
	}	
	
	public Component prepareEditor(TableCellEditor theEditor, int theRow, int theColumn) {

        Component aComponent = super.prepareEditor(theEditor, theRow, theColumn);
        int aSelectedRow = getSelectedRow();
        
        // Gives the editor the selection background only when it edits the row getSelectedRow
        // reports, the lowest selected row.
        if ((aSelectedRow != -1) && (theRow == aSelectedRow) && (aComponent != null)) {
            aComponent.setBackground(getSelectionBackground());//to highlight the selected cell 
        }
        
        return aComponent;

	}
	
	
	private boolean isSelectedRow(int theRow) {
		// Scans the selected view rows one by one; an empty selection yields false.
		int[] aRows = getSelectedRows();
		
		if (aRows != null) {
			for (int i = 0; i < aRows.length; i++) {
				if (aRows[i] == theRow) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	

	/**
	 * Convert the table into an HTML table.
	 * @return the HTML markup of the table
	 */
	public synchronized String toHTMLTable() {
		StringBuffer aStringBuffer = new StringBuffer();
		int aNumColumns = this.getColumnCount();
		int aNumRows = this.getRowCount();
		
		aStringBuffer.append("<table border=0 bordercolor=\"#000000\" style=\"color: #000000;\">");
		aStringBuffer.append("<tr bgcolor=#626366 style=\"color: #FFFFFF;\">");

		//	The headings.
		for (int i = 0; i < aNumColumns; i++) {
			// Header cell widths come from the current on-screen column widths, in pixels.
			aStringBuffer.append("<td bgcolor=#626366 width =" + this.getTableHeader().getColumnModel().getColumn(i).getWidth() + "px >");
			aStringBuffer.append(this.getColumnName(i));
			aStringBuffer.append("</td>");
		}
		aStringBuffer.append("</tr>");
		
		String aBackgroundColor = "";
		
		//	The rows.
		for (int aRow = 0; aRow < aNumRows; aRow++) {
			// Even rows use the hex form of EVENROWCOLOR and odd rows that of ODDROWCOLOR,
			// matching the on-screen striping.
			if (aRow % 2 == 0) {
				//	TODO Dynamically generate, rather than hard code here.
				aStringBuffer.append("<tr  bgcolor=#D3D3D3>");
				aBackgroundColor = "bgcolor=#D3D3D3";
			} else {
				aStringBuffer.append("<tr  bgcolor=#E7E7E7>");
				aBackgroundColor = "bgcolor=#E7E7E7";

			}
			
			for (int aCol = 0; aCol < aNumColumns; aCol++) {
				aStringBuffer.append("<td " + aBackgroundColor + " width =" + this.getTableHeader().getColumnModel().getColumn(aCol).getWidth() + "px >");
				Object aValue = this.getValueAt(aRow, aCol);
				// A null value leaves an empty cell; any other value is written through its
				// toString.
				if (aValue != null) {				
					aStringBuffer.append(aValue);
				}
				aStringBuffer.append("</td>");
			}	
			
			aStringBuffer.append("</tr>");
		}
		
		aStringBuffer.append("</table>");
		
		return aStringBuffer.toString();
	}
	
}
