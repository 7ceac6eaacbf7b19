/*
 * Sets up the addendum table's look: 25-pixel rows, no grid lines, a background that fills the
 * viewport height, five pixels of vertical spacing between cells, and centred header text.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.AddendumTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Table displaying the addendums of a document.
 */
public class AddendumTable extends JDataTable {
	private static final long serialVersionUID = 1L;
	/**
	 * @param theTableModel
	 *            model associated with the addendum table
	 */
	public AddendumTable(final AddendumTableModel theTableModel) {
		super(theTableModel);	
		setRowHeight(25);
		setShowGrid(false);
		setFillsViewportHeight(true);
		setIntercellSpacing(new Dimension(0, 5));
		
		final JTableHeader header = getTableHeader();
		// The cast requires the header's shared default renderer to be a DefaultTableCellRenderer.
		DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) header.getDefaultRenderer();
		dtcr.setHorizontalAlignment(SwingConstants.CENTER);
	}	
}
