/*
 * Sets up the allergy table's look: 25-pixel rows, no grid lines, a background that fills the
 * viewport height, cell selection, five pixels of vertical spacing between cells and centred
 * header text. The column at index 1 gets a MultiLineCellRenderer, so the model needs at least two
 * columns when this constructor runs.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.AllergyTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Table displaying the allergies of a patient.
 */
public class AllergyTable extends JDataTable {
	private static final long serialVersionUID = 1L;

	private JTableHeader header;

	/**
	 * The ANSWER_COLOUMN_INDEX
	 */
	private static final int ANSWER_COLOUMN_INDEX = 1;

	/**
	 * Constructor AllergyTable.
	 * 
	 * @param theTableModel the the table model
	 */
	public AllergyTable(final AllergyTableModel theTableModel) {
		super(theTableModel);
		setRowHeight(25);
		setShowGrid(false);
		setFillsViewportHeight(true);
		setCellSelectionEnabled(true);
		setIntercellSpacing(new Dimension(0, 5));
		// Center the header text
		header = getTableHeader();
		// The cast requires the header's shared default renderer to be a DefaultTableCellRenderer.
		DefaultTableCellRenderer dtcr = (DefaultTableCellRenderer) header.getDefaultRenderer();
		dtcr.setHorizontalAlignment(SwingConstants.CENTER);
		MultiLineCellRenderer anAnswerCellRenderer = new MultiLineCellRenderer();
		getColumnModel().getColumn(ANSWER_COLOUMN_INDEX).setCellRenderer(anAnswerCellRenderer);
	}
}
