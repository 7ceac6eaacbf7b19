/*
 * Sets up a JDataTable for order rows with 25-pixel rows, no grid lines, 5 pixels of vertical
 * spacing between rows, centred header text and multi-line rendering in the second column.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.OrderTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Dimension;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class OrderTable extends JDataTable {
	private static final long serialVersionUID = -971984059671958335L;

	public OrderTable(OrderTableModel theTableModel) {
		super(theTableModel);
	       setRowHeight(25);
	       setShowGrid(false);
	       setFillsViewportHeight(true);
	       setCellSelectionEnabled(true); 
	       // Width 0 and height 5 leave no horizontal gap between cells and a 5-pixel gap between
	       // rows.
	       setIntercellSpacing(new Dimension(0,5)); 
	       
	       // The next line casts the header's default renderer to DefaultTableCellRenderer so it
	       // can centre the header text.
	       JTableHeader header=this.getTableHeader();
	       ((DefaultTableCellRenderer)header.getDefaultRenderer()).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
	       
	       MultiLineCellRenderer aCommentCellRenderer = new MultiLineCellRenderer();
	       // Column index 1 gets the multi-line renderer, so the model must have at least two
	       // columns or getColumn throws.
	       getColumnModel().getColumn(1).setCellRenderer(aCommentCellRenderer);
	}
}
