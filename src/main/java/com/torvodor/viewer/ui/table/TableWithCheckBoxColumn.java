/*
 * A JTable base class whose model column 0 is a checkbox column. A header checkbox can select or
 * clear every enabled row at once. Subclasses supply a TableWithCheckBoxColumnTableModel, which
 * decides which rows are enabled and stores the values. initCheckBoxColumn must be called once the
 * model has its columns. It installs the cell renderer and editor, a header click listener and a
 * model listener. Clicking the header calls setValueAt on each enabled row. Each resulting
 * cell-update event repaints the header, whose renderer then recounts whether all enabled rows are
 * checked.
 */
package com.torvodor.viewer.ui.table;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Adds means to add and deal with a first column made with checkboxes
 */
public abstract class TableWithCheckBoxColumn extends JTable {


	private static final long serialVersionUID = -8615032708744648216L;

	public TableWithCheckBoxColumn() {
		super();
	}

	public TableWithCheckBoxColumn(TableWithCheckBoxColumnTableModel dm) {
		super(dm);
	}

	public TableWithCheckBoxColumn(TableWithCheckBoxColumnTableModel dm, TableColumnModel cm) {
		super(dm, cm);
	}

	public TableWithCheckBoxColumn(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	public TableWithCheckBoxColumn(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}

	public TableWithCheckBoxColumn(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	public TableWithCheckBoxColumn(TableWithCheckBoxColumnTableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
	}

	public void setModel(TableWithCheckBoxColumnTableModel dataModel) {
		super.setModel(dataModel);
	}

	/**
	 * Constructors taking row counts, vectors or arrays create a plain model, and with such a
	 * model this cast throws ClassCastException.
	 */
	public TableWithCheckBoxColumnTableModel getCastModel() {
		return (TableWithCheckBoxColumnTableModel)super.getModel();
	}

	/**
	 * Needs column 0 to exist in the column model, otherwise getColumn throws. The model listener
	 * is attached to the model present at call time.
	 */
	public void initCheckBoxColumn(boolean useCheckBoxHeader) {
		TableColumn checkBoxColumn = getColumnModel().getColumn(TableWithCheckBoxColumnTableModel.SELECT_COLUMNINDEX);


		if (useCheckBoxHeader) {
			checkBoxColumn.setHeaderRenderer(new CheckBoxHeaderRenderer());
		}
		tableHeader.addMouseListener(new TableWithCheckBoxColumnHeaderListener());
		this.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// -1 is TableModelEvent.ALL_COLUMNS, sent for whole-table or row insert and delete
				// changes. Those can also change the header state, so they trigger a repaint too.
				if (e.getColumn() == TableWithCheckBoxColumnTableModel.SELECT_COLUMNINDEX || e.getColumn() == -1) {
					tableHeader.repaint();
				}
			}
		});
		// Caps the checkbox column at 60 pixels so the other columns keep the width.
		checkBoxColumn.setMaxWidth(60);
		checkBoxColumn.setCellRenderer(new CheckBoxCellRenderer());
		checkBoxColumn.setCellEditor(new CheckBoxCellEditor());
	}

	/**
	 * Writes the value only into rows whose checkbox is enabled, so disabled rows keep their
	 * state. Each write fires a cell update that repaints the header.
	 */
	public void selectAllCheckBoxes(Boolean select) {
		int numRows = this.getModel().getRowCount();

		for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
			if (this.getCastModel().isCheckBoxEnabled(rowIndex)) {
				this.getModel().setValueAt(select, rowIndex, TableWithCheckBoxColumnTableModel.SELECT_COLUMNINDEX);

			}
		}
	}

	/**
	 * Disabled rows are ignored. For example, rows (enabled, checked), (disabled, unchecked) and
	 * (enabled, checked) give true. An empty table gives false, so its header box shows unchecked.
	 */
	private boolean areAllCheckBoxesSelected() {
		int rowCount = this.getModel().getRowCount();

		if (rowCount == 0) {
			return false;
		}

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			if (this.getCastModel().isCheckBoxEnabled(rowIndex) && !isCheckBoxSelected(rowIndex))
				return false;
		}
		return true;
	}

	/**
	 * Anything other than Boolean.TRUE counts as unchecked, including null and non-Boolean values.
	 */
	private boolean isCheckBoxSelected(int rowIndex) {
		Object aValue = this.getModel().getValueAt(rowIndex, TableWithCheckBoxColumnTableModel.SELECT_COLUMNINDEX);
		if (aValue instanceof Boolean && ((Boolean)aValue).booleanValue()) {
			return true;
		}
		return false;
	}

	/**
	 * Holds no state of its own: each header paint recomputes the checked state from the model
	 * rows.
	 */
	protected class CheckBoxHeaderRenderer extends JCheckBox implements TableCellRenderer {
		private static final long serialVersionUID = -5804866988473106618L;

		public CheckBoxHeaderRenderer() {
			super();
			this.setHorizontalAlignment(SwingConstants.CENTER);
			setFocusable(false);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			this.setSelected(areAllCheckBoxesSelected());
			return this;
		}
	}

	protected class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
		private static final long serialVersionUID = -5804866988473106618L;

		public CheckBoxCellRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setFocusable(false);
			setMargin(new Insets(0,1,0,0));
		}

		/**
		 * Expects the cell value to be a non-null Boolean, because the cast is unboxed for
		 * setSelected.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			setSelected((Boolean)value);
			// Rows the model disables are drawn greyed out, matching the model's refusal to edit
			// them.
			setEnabled(getCastModel().isCheckBoxEnabled(row));
			return this;
		}		
	}

	protected class CheckBoxCellEditor extends DefaultCellEditor {


		private static final long serialVersionUID = 4833536158295005696L;

		public CheckBoxCellEditor() {
			super(new JCheckBox());
			JCheckBox checkBox = (JCheckBox)getComponent();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setMargin(new Insets(0,1,0,0));
		}

		/**
		 * The super call comes first so that the delegate sets the checkbox from the cell value
		 * before the colours are applied.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			editorComponent.setOpaque(false);
			if (isSelected) {
				this.editorComponent.setForeground(table.getSelectionForeground());
				this.editorComponent.setBackground(table.getSelectionBackground());
			} else {
				this.editorComponent.setForeground(table.getForeground());
				this.editorComponent.setBackground(table.getBackground());
			}

			return editorComponent;
		}

		/**
		 * Any event may start editing. Per-row locking still holds because JTable asks the model's
		 * isCellEditable before it uses this editor.
		 */
		public boolean isCellEditable(EventObject anEvent) {
			return true;
		}
	}

	protected class TableWithCheckBoxColumnHeaderListener extends MouseAdapter {	
		public void mouseClicked(MouseEvent event) {
			// Compares view positions, so the toggle follows the checkbox column even after the
			// user drags columns around. The new state is the inverse of the current one: if every
			// enabled row is checked, all are cleared, otherwise all are checked.
			if (SwingUtilities.isLeftMouseButton(event) && getColumnModel().getColumnIndexAtX(event.getX()) == convertColumnIndexToView(TableWithCheckBoxColumnTableModel.SELECT_COLUMNINDEX)) {
				selectAllCheckBoxes(!areAllCheckBoxesSelected());
			}
		}
	}

	public static abstract class TableWithCheckBoxColumnTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -8975557467442725987L;
		public static final int SELECT_COLUMNINDEX = 0;

		/**
		 * Can cell be edited ?
		 */
		public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
			// Only column 0 is editable, and only for rows whose checkbox is enabled.
			return (theColumnIndex == SELECT_COLUMNINDEX && isCheckBoxEnabled(theRowIndex));
		}

		/**
		 * Stores nothing; only notifies listeners that the cell changed
		 */
		public void setValueAt(Object value, int rowIndex, int colIndex) {
			// A subclass must override this and getValueAt to keep the value, otherwise clicks and
			// select-all never change what is shown. Firing the update is what lets the header
			// listener repaint.
			this.fireTableCellUpdated(rowIndex, colIndex);
		}


		/**
		 * By default all check boxes are enabled
		 */
		protected boolean isCheckBoxEnabled(int rowIndex) {
			// Override to lock rows. A locked row is skipped by select-all and by the all-selected
			// check, and is drawn disabled.
			return true;
		}				
	}
}
