package com.torvodor.viewer.synth.documentviewer;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Word-wrapping text area renderer that grows each table row to fit its
 * tallest wrapped cell.
 */
public class CommentAreaCellRenderer extends JTextArea implements
		TableCellRenderer {

	/**
	 * Supplies the font and text a default renderer would produce for the value; this text area
	 * copies them and draws itself instead.
	 */
	private final DefaultTableCellRenderer adaptee = new DefaultTableCellRenderer();

	private final static Color ODDROWCOLOR = new Color(231, 231, 231);
	private final static Color EVENROWCOLOR = new Color(211, 211, 211);

	private static final Color FOREGROUNDCOLOR = new Color(0, 0, 0);

	private final static Color SELECTION_BACKGROUND_COLOR = new Color(79, 79, 79);

	/**
	 * Heights keyed by table, then row, then column, so one renderer can serve several tables and
	 * columns.
	 */
	private final Map cellSizes = new HashMap();

	/**
	 * set the lineWrap and the WrapStyleWord for the text
	 */
	public CommentAreaCellRenderer() {
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	/**
	 * Renders the cell as wrapped text and adjusts the row height to fit.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable theTable,
			Object theValue, boolean isSelected, boolean hasFocus, int theRow,
			int theColumn) {
		Component aTableCellRendererComponent = adaptee
				.getTableCellRendererComponent(theTable, theValue, isSelected,
						hasFocus, theRow, theColumn);

		setBorder(adaptee.getBorder());
		setFont(adaptee.getFont());
		setText(adaptee.getText());
		// Replaces the border copied just above; the 5-pixel padding on every side adds to the
		// preferred height.
		setBorder(new EmptyBorder(5, 5, 5, 5));

		// Set the size to the width for the column and set a large height.
		// to this to find out what the height wants to be.
		TableColumnModel columnModel = theTable.getColumnModel();
		// Fixing the width to the column width makes the preferred height reflect the wrapped
		// lines; the large height leaves wrapping unconstrained.
		setSize(columnModel.getColumn(theColumn).getWidth(), 100000);

		int height_wanted = (int) getPreferredSize().getHeight();
		// Record this cell's height, then size the row to the tallest recorded cell in any
		// wrapping column, e.g. cells of 40 and 72 give a 72-pixel row.
		addSize(theTable, theRow, theColumn, height_wanted);
		height_wanted = findTotalMaximumRowSize(theTable, theRow);
		// Only resize when the height changes, since setRowHeight makes the table resize and
		// repaint.
		if (height_wanted != theTable.getRowHeight(theRow)) {
			theTable.setRowHeight(theRow, height_wanted);
		}

		if (theRow % 2 == 0) {
			setBackground(CommentAreaCellRenderer.EVENROWCOLOR);
		} else {
			setBackground(CommentAreaCellRenderer.ODDROWCOLOR);
		}
		aTableCellRendererComponent
				.setForeground(CommentAreaCellRenderer.FOREGROUNDCOLOR);
		if (aTableCellRendererComponent.isLightweight()) {
			((JComponent) aTableCellRendererComponent).setOpaque(true);
		}
			// Must follow the row striping so the selection colour wins.
			if (isSelected) {
				setBackground(CommentAreaCellRenderer.SELECTION_BACKGROUND_COLOR);
			}
		return this; // and leave this text area to be drawn
	}

	/**
	 * Adds the size to the Map cellSizes indexed by table, row, column.
	 */
	private void addSize(JTable theTable, int theRow, int theColumn,
			int theHeight) {
		Map rows = (Map) cellSizes.get(theTable);
		if (rows == null) {
			cellSizes.put(theTable, rows = new HashMap());
		}
		Map rowheights = (Map) rows.get(theRow);
		if (rowheights == null) {
			rows.put(theRow, rowheights = new HashMap());
		}
		rowheights.put(theColumn, theHeight);
	}

	/**
	 * Look through all columns and get the renderer. If it is also a
	 * CommentAreaCellRenderer, we look at the maximum height in its hash table
	 * for this row.
	 */
	private int findTotalMaximumRowSize(JTable theTable, int theRow) {
		int maximum_height = 0;
		Enumeration columns = theTable.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn aTableColumn = (TableColumn) columns.nextElement();
			TableCellRenderer cellRenderer = aTableColumn.getCellRenderer();
			// Each such renderer keeps its own heights, so every one is asked; other columns add
			// nothing, and 0 comes back if none apply.
			if (cellRenderer instanceof CommentAreaCellRenderer) {
				CommentAreaCellRenderer tar = (CommentAreaCellRenderer) cellRenderer;
				maximum_height = Math.max(maximum_height, tar
						.findMaximumRowSize(theTable, theRow));
			}
		}
		return maximum_height;
	}

	/**
	 * For each row, get the Map. For each column in the row, look up the
	 * height, and find the maximum size.
	 */
	private int findMaximumRowSize(JTable theTable, int theRow) {
		Map rows = (Map) cellSizes.get(theTable);
		if (rows == null) {
			// Nothing recorded yet for this table or row counts as height 0.
			return 0;
		}
		Map rowheights = (Map) rows.get(theRow);
		if (rowheights == null) {
			return 0;
		}
		int aMinimumHeight = 0;
		for (final Iterator it = rowheights.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int aCellHeight = (Integer) entry.getValue();
			aMinimumHeight = Math.max(aMinimumHeight, aCellHeight);
		}
		return aMinimumHeight;
	}

}
