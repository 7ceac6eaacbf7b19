/*
 * Sets up a JDataTable for questionnaire rows with the same look as OrderTable: 25-pixel rows, no
 * grid, a 5-pixel row gap, centred header text and a multi-line renderer on the answer column.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.QuestionnaireTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Dimension;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class QuestionnaireTable extends JDataTable{
	
	private static final long serialVersionUID = 1L;
	 
	private JTableHeader header;
	/**
	 * The answers sit in column 1, so the model must supply at least two columns.
	 */
	private final static int ANSWER_COLOUMN_INDEX = 1;
	
	public QuestionnaireTable(QuestionnaireTableModel theTableModel) {
		super(theTableModel);
		 setRowHeight(25);
	       setShowGrid(false);
	       setFillsViewportHeight(true);
	       setCellSelectionEnabled(true); 
	       setIntercellSpacing(new Dimension(0,5));    
	       
	       // The header is kept in a field; the following cast assumes its default renderer is a
	       // DefaultTableCellRenderer.
	       header=getTableHeader();
	       ((DefaultTableCellRenderer)header.getDefaultRenderer()).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
	       	       
	       MultiLineCellRenderer anAnswerCellRenderer = new MultiLineCellRenderer();
	       getColumnModel().getColumn(ANSWER_COLOUMN_INDEX).setCellRenderer(anAnswerCellRenderer);
	}

}
