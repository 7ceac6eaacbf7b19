/*
 * Shows an exam's physicians in a collapsible, titled panel whose content is a single read-only
 * table. The constructor builds a PhysicianTableModel, a styled PhysicianResultsTable and the
 * container that holds them. Callers then pass physician lists to setPhysicians. That method hands
 * the list to the model and tells the table to reload, since the model's own setter fires no
 * change event. dispose drops the model and table and removes the child components.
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

import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.log4j.Logger;

/**
 * Panel for displaying the physicians associated with an exam in a table
 */
public class PhysicianResultsPanel extends ExpandPanel  {

	private static final long serialVersionUID = 8903498310617584198L;

	private static final Logger itsLogger = Logger.getLogger(PhysicianResultsPanel.class);

	private final static Color itsGrey = new Color(56, 56, 56);
	
	private PhysicianTableModel itsPhysicianTableModel;
	private JDataTable itsPhysicianResultsTable;

	/**
	 * Constructor
	 */
	public PhysicianResultsPanel() {
		// The superclass takes the title text, two expand flags and the colours and shading
		// values; initGUI must run afterwards because it fills the content pane that the
		// superclass provides.
		super("Physican Informatiion ", true, true, Color.WHITE, Color.BLACK, itsGrey, itsGrey, itsGrey, 0.1f, 0.3f, Color.WHITE);

		initGUI();
	}

	private void initGUI() {
		try {
			// A 1x1 grid makes the table container fill the whole content pane; the preferred size
			// of 600 by 130 pixels leaves room for a few 23-pixel rows below the header.
			getContentPane().setLayout(new GridLayout(1, 1));
			getContentPane().setPreferredSize(new Dimension(600, 130));
			
			DataTableContainer aDataTableContainer = new DataTableContainer();

			itsPhysicianTableModel = new PhysicianTableModel();
			itsPhysicianResultsTable = new PhysicianResultsTable();
			itsPhysicianResultsTable.setModel(itsPhysicianTableModel);
			aDataTableContainer.setDataTable(itsPhysicianResultsTable);

			// The cast assumes the header's default renderer is a DefaultTableCellRenderer; any
			// exception here or above is logged and swallowed, leaving the panel only partly
			// built.
			JTableHeader aHeader = itsPhysicianResultsTable.getTableHeader();
			((DefaultTableCellRenderer) aHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

			getContentPane().add(aDataTableContainer);
			
			} catch (Exception ex) {
			itsLogger.error("Exception in initGUI() ", ex);
		}
	}

	@Override
	public ShadedLabel getTitleLabel() {
		// The title label is restyled on every call: light grey, bold 13-point default font,
		// centred vertically.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(0xF0, 0xF0, 0xF0));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		titleLabel.setAlignmentY(0.5f);
		return titleLabel;
	}


	public void setPhysicians(List<Physician> thePhysicians) {
		itsPhysicianTableModel.setPhysicians(thePhysicians);
		// An event built from the model alone marks all rows and the structure as changed, so the
		// table re-reads the row count and every cell.
		itsPhysicianResultsTable.tableChanged(new TableModelEvent(itsPhysicianTableModel));
	}

	/**
	 * Table component.
	 */
	static class PhysicianResultsTable extends JDataTable {
		private static final long serialVersionUID = 1L;

		/**
		 * Fixed 23-pixel rows with no grid or cell spacing; the table stretches to the viewport
		 * height and resizes every column to fit its width.
		 */
		public PhysicianResultsTable() {
			setRowHeight(23);
			setShowGrid(false);
			setFillsViewportHeight(true);
			setIntercellSpacing(new Dimension(0, 0));
			setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
		}
	}

	@Override
	public void dispose() {
		itsPhysicianTableModel = null;
		itsPhysicianResultsTable = null;
		
		removeAll();
	}

}
