/*
 * A collapsible panel shows search-result orders in a read-only table. setOrders passes the list
 * to ValidationSearchTableModel, which keeps its own copy, and then notifies the table so the rows
 * redraw. getSelectedOrder maps the table's selected row back to an order through the model. The
 * table class at the end sets the row layout that the preferred size of the content pane is sized
 * around.
 */
package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

/**
 * A search results panel for the manual validation page. For the time being , returned orders are displayed in this table. Every row in this table 
 * will represent a search result.
 */
public class ValidationSearchResultsPanel extends ExpandPanel {
	private static final long serialVersionUID = 8903498310617584198L;
	
	private static final Logger itsLogger = Logger.getLogger(ValidationSearchResultsPanel.class);
	/**
	 * Static so the constructor can pass it to super; it fills three of the header colour
	 * arguments.
	 */
	private static final Color itsGrey = new Color(56, 56, 56);
	private ValidationSearchTableModel itsValidationSearchTableModel;
	private JDataTable itsValidationSearchResultsTable;


	public ValidationSearchResultsPanel() {
		super("Orders Available for Matching ",
				true, true, Color.WHITE, Color.BLACK, itsGrey, itsGrey, itsGrey, 0.1f, 0.3f, Color.WHITE);
		initGUI();
	}

	private void initGUI() {
		try {
			GridLayout thisLayout = new GridLayout(1, 1);
			getContentPane().setLayout(thisLayout);
			getContentPane().setPreferredSize(new Dimension(600, 130));
			DataTableContainer aDataTableContainer = new DataTableContainer();
			itsValidationSearchTableModel = new ValidationSearchTableModel();
			itsValidationSearchResultsTable = new ValidationSearchResultsTable();
			itsValidationSearchResultsTable.setModel(itsValidationSearchTableModel);
			aDataTableContainer.setDataTable(itsValidationSearchResultsTable);
			
			// The cast requires the header's default renderer to be a DefaultTableCellRenderer. If
			// it is not, the catch below logs the error and the add on the next line is skipped,
			// so the panel shows no table.
			JTableHeader aHeader = itsValidationSearchResultsTable.getTableHeader();
			((DefaultTableCellRenderer)aHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
			
			getContentPane().add(aDataTableContainer);


		} catch (Exception ex) {
			itsLogger.error("Exception in initGUI() ", ex);
		}
	}
	
	@Override
	public ShadedLabel getTitleLabel() {
		// Restyles the label that super returns each time this is called, so the title keeps a
		// bold 13-point font and light text.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(240, 240, 240));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD,13));
		titleLabel.setAlignmentY(0.5f);
		return titleLabel;
	}
	
	public void setOrders(List<ManualValidationTableData> theOrders) {
		itsValidationSearchTableModel.setOrders(theOrders);
		// A TableModelEvent built from the model alone marks every row as changed. setOrders does
		// not fire any event itself, so this call is what makes the table repaint. A null list
		// still shows 7 blank rows.
		itsValidationSearchResultsTable.tableChanged(new TableModelEvent(itsValidationSearchTableModel));
		
	}
	
	/**
	 * Getter method to get all orders in the table 
	 * @return List<ManualValidationTableData> entire list of orders in the table model 
	 */
	public List<ManualValidationTableData> getOrders () {
		return itsValidationSearchTableModel.getOrders();
	}
	
	
	/**
	 * Gets order that is currently selected in the search results table. 
	 * 
	 * @return {@link ManualValidationTableData} Order object that represents a search result.
	 */
	public ManualValidationTableData getSelectedOrder () {
		// With no selection getSelectedRow gives -1, and getOrder returns null for it.
		int aSelectedRow = itsValidationSearchResultsTable.getSelectedRow();
		return itsValidationSearchTableModel.getOrder(aSelectedRow);
	}
	
	public JDataTable getSearchResultsTable () {
		return itsValidationSearchResultsTable;
	}

	static class ValidationSearchResultsTable extends JDataTable {
		private static final long serialVersionUID = 1L;
		
		public ValidationSearchResultsTable() {
			
			// The 23-pixel rows and zero spacing with no grid give the flat list look. Filling the
			// viewport height paints the table background under the last row.
			setRowHeight(23);
			setShowGrid(false);
			setFillsViewportHeight(true);
			setIntercellSpacing(new Dimension(0, 0));
			setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}
	}
}
