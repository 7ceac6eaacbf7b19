/*
 * Extends JTable so that rows are painted in alternating grey bands or in selection colours,
 * header cells show an arrow for the primary sort key, and tool tips come from the model when it
 * offers them. The constructors and setModel all pass through init, which sets up header
 * renderers, column widths and the row sorter according to the model's type. prepareRenderer and
 * prepareEditor colour each cell at paint time, reading the model's column 0 as a per-row
 * selection mark when it holds a Boolean. sorterChanged keeps the header icons in line with the
 * sorter's first sort key, and the header divider flag is a static field, so one setting covers
 * every instance.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.NamedObjectTableModel;
import com.torvodor.viewer.synth.management.model.PrivilegeDisplayModel;
import com.torvodor.viewer.synth.management.model.TableCellToolTipProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public class SortableDataTable extends JTable {

	private static final long		serialVersionUID				= 6098225445116961100L;

	private static final Logger		itsLogger						= Logger.getLogger(SortableDataTable.class);

	/**
	 * Background for odd view rows; prepareRenderer picks the band by view row parity, so the
	 * bands stay in order after sorting or filtering.
	 */
	protected static final Color	ODDROWCOLOR						= new Color(231, 231, 231);
	protected static final Color	EVENROWCOLOR					= new Color(211, 211, 211);
	protected static final Color	FOREGROUNDCOLOR					= new Color(0, 0, 0);
	protected static final Color	SELECTIONFOREGROUNDCOLOR		= new Color(255, 255, 255);
	/**
	 * Background for rows that a NamedObjectTableModel reports as not editable; the darker shade
	 * below is used when such a row is the selected one.
	 */
	protected static final Color	PARENTTEMPLATEROWCOLOR			= new Color(185, 185, 185);
	protected static final Color	PARENTTEMPLATESELECTIONCOLOR	= new Color(149, 149, 149);
	/**
	 * Model column read as a Boolean selection mark; a non-Boolean value there counts as
	 * unselected.
	 */
	protected static final int		SELECTION_COLUMN_MODEL_INDEX	= 0;

	private static ImageIcon		upArrow							= ImageLoader.getImageIcon("ascendingArrowIcon.png");
	private static ImageIcon		downArrow						= ImageLoader.getImageIcon("descendingArrowIcon.png");

	/**
	 * Static, so the last value passed to any constructor or to setAddHeaderDivider applies to the
	 * header renderers of every SortableDataTable, read each time they paint.
	 */
	private static boolean			isAddHeaderDivider;

	public SortableDataTable(TableModel theDataModel) {
		this(theDataModel, false);
	}

	public SortableDataTable(TableModel theDataModel, boolean isAddHeaderDivider) {
		super(theDataModel);
		setAddHeaderDivider(isAddHeaderDivider);
		// The JTable constructor already routes through the overridden setModel, so init also runs
		// from there; this call applies the same settings again for the same model.
		init(theDataModel);
	}

	/**
	 * A width of -1 from the model means the Swing default is kept. The same loop index is used
	 * for the model and the column model, which holds while columns are still in model order, as
	 * they are right after a model is set.
	 */
	private void init(TableModel theDataModel) {
		if (theDataModel instanceof AbstractSelectionTableModel) {
			AbstractSelectionTableModel selectionDataModel = (AbstractSelectionTableModel) theDataModel;
			for (int i = 0; i < selectionDataModel.getColumnCount(); i++) {
				TableColumn column = columnModel.getColumn(i);
				column.setHeaderRenderer(new TableHeaderRenderer(selectionDataModel.getColumnAlignment(i)));
				int aMinWidth = selectionDataModel.getMinWidth(i);
				if (aMinWidth != -1) {
					column.setMinWidth(aMinWidth);
				}
				int aMaxWidth = selectionDataModel.getMaxWidth(i);
				if (aMaxWidth != -1) {
					column.setMaxWidth(aMaxWidth);
				}
				int aWidth = selectionDataModel.getWidth(i);
				if (aWidth != -1) {
					column.setWidth(aWidth);
				}
			}
			// The model supplies its own sorter, and sorterChanged below reacts to that sorter's
			// events.
			setRowSorter(selectionDataModel.getTableSorter());
		} else if (theDataModel != null) {
			// Only a PrivilegeDisplayModel gets an auto-created sorter; other plain models get
			// centred headers but no sorter from here.
			if (theDataModel instanceof PrivilegeDisplayModel) {
				setAutoCreateRowSorter(true);
			}
			for (int i = 0; i < theDataModel.getColumnCount(); i++) {
				columnModel.getColumn(i).setHeaderRenderer(new TableHeaderRenderer(SwingConstants.CENTER));
			}
		}
	}

	@Override
	public void setModel(TableModel theDataModel) {
		super.setModel(theDataModel);
		init(theDataModel);
	}

	/**
	 * Method prepareRenderer is overridden to display the selected and non-selected color background for table
	 * 
	 * @param theRenderer
	 * @param theRow
	 * @param theColumn
	 * @return Component
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
		Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
		NamedObjectTableModel aNamedObjectTableModel = null;
		// Model lookups use the converted index, while the colour banding and the getSelectedRow
		// comparison stay in view coordinates.
		int theModelRow = convertRowIndexToModel(theRow);
		// With a NamedObjectTableModel, clicked-row highlighting is switched off for each row it
		// reports as not editable; the other two model types supply the flag themselves.
		Boolean aHighlightClickedRowFlag = true;
		if (getModel() instanceof NamedObjectTableModel) {
			aNamedObjectTableModel = (NamedObjectTableModel) getModel();
			if (aNamedObjectTableModel != null && !aNamedObjectTableModel.isRowEditable(theModelRow)) {
				aHighlightClickedRowFlag = false;
			}
		} else if (getModel() instanceof AbstractSelectionTableModel) {

			aHighlightClickedRowFlag = ((AbstractSelectionTableModel) getModel()).getHighlightClickedRowFlag();
		} else if (getModel() instanceof PrivilegeDisplayModel) {
			aHighlightClickedRowFlag = ((PrivilegeDisplayModel) getModel()).getHighlightClickedRowFlag();
		}

		Boolean isCellSelected = false;
		// Column 0 is read for every model type; a non-Boolean value, such as text in a model
		// without a check-box column, leaves the row unselected.
		Object value = getModel().getValueAt(theModelRow, SELECTION_COLUMN_MODEL_INDEX);
		if (value instanceof Boolean) {
			isCellSelected = (Boolean) value;
		}
		// Groups as (highlighting on and this is the selected view row) or (row checked in a
		// single-selector NamedObjectTableModel); so a checked row in a single-selector model
		// paints in selection colours even when another row holds the table selection.
		if ((aHighlightClickedRowFlag) && (getSelectedRow() == theRow) || isCellSelected && aNamedObjectTableModel != null && aNamedObjectTableModel.isSingleSelector()) {
			component.setBackground(getSelectionBackground());
			component.setForeground(SELECTIONFOREGROUNDCOLOR);
		} else {
			// Non-editable rows always reach this branch unless checked in a single-selector
			// model, because highlighting was turned off for them above, so their own grey marks
			// the selected one.
			if (aNamedObjectTableModel != null && !aNamedObjectTableModel.isRowEditable(theModelRow)) {
				if (getSelectedRow() == theRow) {
					component.setBackground(PARENTTEMPLATESELECTIONCOLOR);
				} else {
					component.setBackground(PARENTTEMPLATEROWCOLOR);
				}
			} else {
				// View row 0 gets EVENROWCOLOR, view row 1 ODDROWCOLOR, and so on.
				component.setBackground((theRow % 2 == 0) ? EVENROWCOLOR : ODDROWCOLOR);
			}

			component.setForeground(FOREGROUNDCOLOR);
		}
		// Opaque is forced so the background chosen above is actually painted.
		if (component instanceof JComponent) {
			((JComponent) component).setOpaque(true);
		}

		return component;
	}

	/**
	 * Method prepareEditor is overridden to display the selected color background for the editor of the selected row.
	 * 
	 * @param theEditor
	 * @param theRow
	 * @param theColumn
	 * @return Component
	 */
	@Override
	public Component prepareEditor(TableCellEditor theEditor, int theRow, int theColumn) {
		// Only the background changes, and only when the edited row is the selected view row;
		// editors in other rows keep their own colours.
		Component component = super.prepareEditor(theEditor, theRow, theColumn);
		int selectedRow = getSelectedRow();
		if (selectedRow != -1) {
			if (theRow == selectedRow) {
				component.setBackground(getSelectionBackground());
			}
		}
		return component;
	}

	@Override
	public void sorterChanged(RowSorterEvent theEvent) {
		super.sorterChanged(theEvent);
		// SORTED events leave the icons as they are; only a change of sort keys updates them.
		if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			//Finds out the column and clicked header and adds sort icon to the header
			for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++) {
				TableColumn aColumn = columnModel.getColumn(aColumnIndex);
				List<? extends RowSorter.SortKey> aSortKeys = getRowSorter().getSortKeys();
				if (aSortKeys != null) {
					// Only the first sort key gets an arrow and every other column's icon is
					// cleared; the comparison is in model coordinates so moved columns still
					// match. A null key list changes no icon.
					if (aSortKeys.size() > 0 && (aSortKeys.get(0).getColumn() == convertColumnIndexToModel(aColumnIndex))) {
						Icon aSortIcon = null;
						switch (aSortKeys.get(0).getSortOrder()) {
							case ASCENDING:
								aSortIcon = upArrow;
								break;
							case DESCENDING:
								aSortIcon = downArrow;
								break;
							case UNSORTED:
								aSortIcon = null;
								break;
						}
						((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(aSortIcon);
					} else {
						((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(null);
					}
				}
			}
		}
	}

	@Override
	public String getToolTipText(MouseEvent theMouseEvent) {
		String theText = null;
		// Only models implementing TableCellToolTipProvider give tips, and null means no tip. Any
		// exception while converting the mouse point or asking the provider is logged, and the
		// result stays null.
		if (getModel() instanceof TableCellToolTipProvider) {
			try {
				TableCellToolTipProvider aCellToolTipProvider = ((TableCellToolTipProvider) getModel());
				if (aCellToolTipProvider.areCellToolTipsEnabled()) {
					java.awt.Point p = theMouseEvent.getPoint();
					int aModelRowIndex = convertRowIndexToModel(rowAtPoint(p));
					int aModelColumnIndex = convertColumnIndexToModel(columnAtPoint(p));
					theText = aCellToolTipProvider.getToolTipForCell(aModelRowIndex, aModelColumnIndex);
				}
			} catch (Exception ex) {
				itsLogger.error("Failed to get tool tip text", ex);
			}
		}
		return theText;
	}

	/**
	 * Each column gets its own instance from init, so an icon set on it by sorterChanged stays
	 * with that column; the font is fixed bold and the alignment comes from the constructor.
	 */
	protected static class TableHeaderRenderer extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {
		private static final long		serialVersionUID	= 1L;
		private static final Font		itsDefaultFont	  = new Font("Arial", Font.BOLD, 12);

		public TableHeaderRenderer(int theAlignment) {
			setName("TableHeader.renderer");
			setHorizontalAlignment(theAlignment);
			setOpaque(true);
			setFont(itsDefaultFont);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// Adds a one-pixel grey line on the right edge of each header cell while the shared
			// static flag is on.
			if (isAddHeaderDivider()) {
				setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
			}
			// Selection and focus arguments are ignored, so header cells look the same whatever
			// state the table is in.
			setValue(value);
			return this;
		}
	}

	public static boolean isAddHeaderDivider() {
		return isAddHeaderDivider;
	}

	public static void setAddHeaderDivider(boolean isAddHeaderDivider) {
		SortableDataTable.isAddHeaderDivider = isAddHeaderDivider;
	}
}
