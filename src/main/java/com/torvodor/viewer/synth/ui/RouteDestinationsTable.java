/*
 * Renders RouteDestination cells with alternating gray row backgrounds, bold text for recently
 * used destinations, and padded opaque cells, and shows tooltips taken from the model.
 * prepareRenderer lets the superclass build the cell component and then adjusts its text, font,
 * colors and border. getToolTipText maps the mouse point to model row and column before asking a
 * RouteDestinationsTableModel for the text, so tooltips appear only when that class is the table's
 * model.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/*******************
 * RouteDestinationsTable implements a customized JTable to display pre defined lists of Routing Destinations 
 */
public class RouteDestinationsTable extends JDataTable {

	/** Serial Version Unique Name: */
	private static final long serialVersionUID = -1121471778883942320L;

	/**
	 * Unselected rows alternate between this darker gray and the slightly lighter even-row gray
	 * below.
	 */
	private final Color ODDROWCOLOR = new Color(211, 211, 211);
	private final Color EVENROWCOLOR = new Color(221, 221, 221);

	private static Logger itsLogger;
	static {
		itsLogger = Logger.getLogger(RouteDestinationsTable.class);
	}

	/**
	 * Default constructor
	 */
	public RouteDestinationsTable() {
		// The table look is applied once, here, and prepareRenderer adjusts each cell on top of
		// it.
		init();
	}

	/**
	 * Initiate table configuration
	 */
	private void init() {

		// With the 5-pixel empty border set on each cell, 23 - 5 - 5 leaves 13 pixels for the
		// 12-point text.
		setRowHeight(23);
		setBackground(Color.white);
		setShowGrid(false);
		setForeground(Color.BLACK);
		setFillsViewportHeight(true);
		// Zero spacing and no grid make the row backgrounds meet without gaps between cells.
		setIntercellSpacing(new Dimension(0, 0));

	}

	public Component prepareRenderer(TableCellRenderer tableCellRenderer, int rowIndex, int columnIndex) {

		Component component = super.prepareRenderer(tableCellRenderer, rowIndex,
				columnIndex);

		// Only cells holding a RouteDestination get their text replaced; any other value keeps the
		// text the superclass renderer set.
		if (getValueAt(rowIndex, columnIndex) instanceof RouteDestination) {
			RouteDestination aRouteDestination = (RouteDestination) getValueAt(rowIndex, columnIndex);
			if (component instanceof JLabel) {
				JLabel aLabel = (JLabel) component;
				String cellValue = aRouteDestination.getCellValue();
				if (aRouteDestination.isRecentlyUsed()) {
					aLabel.setText(cellValue);
					aLabel.setFont(new Font("Dialog", Font.BOLD, 12));
				} else {
					aLabel.setText(cellValue);
				}
				aLabel.setVerticalTextPosition(JLabel.CENTER);
				aLabel.setHorizontalTextPosition(JLabel.RIGHT);

			}

		}

		// The selected row keeps the selection background from the superclass; other rows
		// alternate, e.g. row 0 gets the even color and row 1 the odd color.
		if (getSelectedRow() != rowIndex) {

			if (rowIndex % 2 == 0) {
				component.setBackground(EVENROWCOLOR);
			} else
				component.setBackground(ODDROWCOLOR);
		}
		((JComponent) component).setOpaque(true);
		((JComponent) component).setBorder(new EmptyBorder(5, 5, 5, 5));

		if (component.isLightweight()) {
			((JComponent) component).setOpaque(true);
		}

		return component;
	}

	/**
	 * Returns null, which shows no tooltip, when the model is another type, the point is below the
	 * last row, or reading the value throws.
	 */
	public String getToolTipText(MouseEvent mouseEvent) {

		String toolTipText = null;
		if (getModel() instanceof RouteDestinationsTableModel) {
			try {
				RouteDestinationsTableModel availableDestinationTableModel = (RouteDestinationsTableModel) getModel();
				Point p = mouseEvent.getPoint();
				if (rowAtPoint(p) != -1) {
					// Converting view indices to model indices keeps the tooltip on the right
					// destination when the view is sorted or its columns are moved.
					int aModelRowIndex = convertRowIndexToModel(rowAtPoint(p));
					int aModelColumnIndex = convertColumnIndexToModel(columnAtPoint(p));
					toolTipText = availableDestinationTableModel.getValueForToolTip(aModelRowIndex, aModelColumnIndex).toString();
				}
			} catch (Exception exp) {
				// Any exception, such as a null tooltip value reaching toString, is logged and
				// leaves the result null.
				itsLogger.error("Failed to get tool tip text", exp );
			}
		}
		return toolTipText;

	}
}
