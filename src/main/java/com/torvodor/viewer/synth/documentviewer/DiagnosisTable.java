package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.DiagnosisTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Dimension;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * This class is responsible for displaying the diagnosis
 * details of a patient in a table form.
 *
 */
public class  DiagnosisTable extends JDataTable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Table's header.
	 */
	private JTableHeader header;
	
	/**
	 * Index of column value that corresponds to Answer 
	 */
	private static final int ANSWER_COLOUMN_INDEX = 1;

	/**
	 * Constructor.
	 * @param theTableModel Custom table model to be initialised to load the table with diagnosis details
	 */
	public DiagnosisTable(DiagnosisTableModel theTableModel) {
		super(theTableModel);
		
		setRowHeight(25);
		
		//Ensure that the grid is not rendered for this table
		setShowGrid(false);
		
		setFillsViewportHeight(true);
		setCellSelectionEnabled(true);
		
		//Add white gap (5px) between each cell to make it look good
		setIntercellSpacing(new Dimension(0, 5));
		
		header = this.getTableHeader();
		
		// get the default renderer
		DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
		
		// Align the values to be displayed on this table's header be centralized.
		renderer.setHorizontalAlignment(SwingConstants.CENTER);

		MultiLineCellRenderer anAnswerCellRenderer = new MultiLineCellRenderer();
		// The multi-line renderer is attached by view column index 1; this is done at
		// construction, before any column reordering.
		getColumnModel().getColumn(ANSWER_COLOUMN_INDEX).setCellRenderer(anAnswerCellRenderer);

	}
}
