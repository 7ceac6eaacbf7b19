/*
 * A Swing table that keeps a boolean selection column in model column 0 in step with row clicks, a
 * select-all check box drawn in the header, and a row sorter, and colours rows by checked state,
 * default-value state and row parity. init sets up header renderers, column widths and the sorter
 * for the current model, and setModel runs it again. The header check box's item listener, the
 * header mouse listener, the table mouse listener and valueChanged all write column 0. Each of
 * them keeps the header box matched to the model's selected-row count. The flags isColumnSorted,
 * isClearAllCheckbox and itsSelectAllCheckBox pass state from one of these handlers to the next.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.ConfigurationDisplayModel;
import com.torvodor.viewer.synth.management.model.PreferenceDisplayModel;
import com.torvodor.viewer.synth.management.model.SettingsEditorModel;
import com.torvodor.viewer.synth.management.model.TableCellToolTipProvider;
import com.torvodor.viewer.synth.ui.HeadlessDialog;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * CustomSortableDataTable class extends the JDataTable and adds support for sorting, a select-all header check box
 * and row highlighting.
 * 
 */
public class CustomSortableDataTable extends JDataTable {
	
	private static final long serialVersionUID = 6098225445116961100L;

	private static final Logger itsLogger = Logger.getLogger(CustomSortableDataTable.class);

	private static final Color ODDROWCOLOR = new Color(231, 231, 231);

	private static final Color EVENROWCOLOR = new Color(211, 211, 211);

	private static final Color FOREGROUNDCOLOR = new Color(0, 0, 0);
	
	private static final Color SELECTIONFOREGROUNDCOLOR = new Color(255, 255, 255);

	private static final Color NONDEFAULTROWCOLOR = new Color(255, 255, 185);
	
	private static ImageIcon UP_ARROW = ImageLoader.getImageIcon("ascendingArrowIcon.png");

	private static ImageIcon DOWN_ARROW = ImageLoader.getImageIcon("descendingArrowIcon.png");

	protected boolean itsSelectAllRows = false;

	private boolean isVisibleHeaderCheckBox = false;

	/**
	 * Set by the item listener when the header box becomes checked and the header box is visible.
	 * While it is true, prepareRenderer stops highlighting checked rows.
	 */
	private volatile boolean itsSelectAllCheckBox = false;
	protected ArrayList<Object> observers = new ArrayList<Object>();
	/**
	 * View row of the previous click, or -1 before the first click. The table mouse listener
	 * forces a single checked row only on the first click or when the same row is clicked again.
	 */
	private int itsPreviousClickedRow = -1;
	protected SelectAllHeader itsSelectAllHeader;
	/**
	 * Set by a header click on the check box in model column 0. The item listener uses it once to
	 * write the new checked state into every row, then clears it.
	 */
	protected boolean isClearAllCheckbox = false;
	public TableHeaderRenderer itsTableHeaderRenderer;
	protected static final int SELECTION_COLUMN_MODEL_INDEX = 0;
	
	/**
	 * Set by sorterChanged on every sort order change. valueChanged skips its selection sync once
	 * and then clears the flag, so the selection event that follows a re-sort does not rewrite
	 * column 0.
	 */
	protected boolean isColumnSorted = false;
	
	/**
	 * Constructor for the CustomSortableDataTable
	 * 
	 * @param theDataModel
	 *            the data model
	 */
	public CustomSortableDataTable(TableModel theDataModel, boolean isVisibleHeaderCheckBox) {
		super(theDataModel);
		this.isVisibleHeaderCheckBox = isVisibleHeaderCheckBox;
		init(theDataModel);
		addMouseListener(new InnerTableMouseLisener());
		setCellSelectionEnabled(true);
	}

	/**
	 * True while a cancel queued by removeEditor is still pending.
	 */
	private boolean cancelNeeded = false;

	/**
	 * Clears cancelNeeded when the editor stops or cancels by itself, which turns the queued
	 * cancel in removeEditor into a no-op.
	 */
	private CellEditorListener listenForCancel = new CellEditorListener() {

		@Override
		public void editingCanceled(ChangeEvent theEvent) {
			cancelNeeded = false;
		}

		@Override
		public void editingStopped(ChangeEvent theEvent) {
			cancelNeeded = false;
		}

	};

	@Override
	public void removeEditor() {
		final TableCellEditor editor = getCellEditor();
		super.removeEditor();
		if (editor != null) {
			editor.removeCellEditorListener(listenForCancel);
			editor.addCellEditorListener(listenForCancel);
			cancelNeeded = true;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (cancelNeeded) {
						cancelNeeded = false;
						editor.cancelCellEditing();
					}
				}
			});
		}
	}

	/**
	 * Reads per-column layout from an AbstractSelectionTableModel. Models that are only
	 * AbstractTableModel get centred headers and the default sorter. Any other model gets no
	 * header renderers and no sorter from this method.
	 */
	private void init(TableModel theDataModel) {
		// set the column values to the renderer
		if (theDataModel instanceof AbstractSelectionTableModel) {
			AbstractSelectionTableModel selectionDataModel = (AbstractSelectionTableModel) theDataModel;
			for (int i = 0; i < selectionDataModel.getColumnCount(); i++) {
				TableColumn column = columnModel.getColumn(i);
				column.setHeaderRenderer(new TableHeaderRenderer(selectionDataModel.getColumnAlignment(i)));
				int aMinWidth = selectionDataModel.getMinWidth(i);
				// A value of -1 from the model means the column keeps its current width setting.
				if (aMinWidth != -1) {
					column.setMinWidth(aMinWidth);
				}
				int aMaxWidth = selectionDataModel.getMaxWidth(i);
				if (aMaxWidth != -1) {
					column.setMaxWidth(aMaxWidth);
				}
				int aWidth = selectionDataModel.getWidth(i);
				if (aWidth != -1) {
					// The model width is scaled by 100; for example, a width of 2 gives a
					// preferred width of 200.
					column.setPreferredWidth(aWidth * 100);
				}
				// JLabel-class columns show long values through the placeholder renderer, and a
				// double-click on them opens the full text.
				if (selectionDataModel.getColumnClass(i).equals(JLabel.class)) {
					column.setCellRenderer(new PreferenceValueCellRenderer());
				}
			}
			setRowSorter(new CustomSettingRowSorter(selectionDataModel));
		} else if (theDataModel instanceof AbstractTableModel) {
			setAutoCreateRowSorter(true);
			for (int i = 0; i < theDataModel.getColumnCount(); i++) {
				columnModel.getColumn(i).setHeaderRenderer(
						new TableHeaderRenderer(SwingConstants.CENTER));
			}

		}

		if (isVisibleHeaderCheckBox) {
			if (itsSelectAllHeader == null) {
				itsSelectAllHeader = new SelectAllHeader(new SelectAllItemListener());
			}
			// Only the first column gets the check box header.
			TableColumn tc = columnModel.getColumn(SELECTION_COLUMN_MODEL_INDEX);
			tc.setCellEditor(getDefaultEditor(Boolean.class));
			tc.setCellRenderer(getDefaultRenderer(Boolean.class));
			tc.setHeaderRenderer(itsSelectAllHeader);
			itsSelectAllHeader.getSelectAllCheckBox().setSelected(false);

		}
	}

	@Override
	public void setModel(TableModel theDataModel) {
		// A null model is ignored. super.setModel must run first so the column model holds the new
		// columns before init reads them.
		if (theDataModel != null) {
			super.setModel(theDataModel);
			init(theDataModel);
		}
	}

	public void setModel(TableModel theDataModel, boolean isVisibleHeaderCheckBox) {
		// The flag has to be set before setModel, because init reads it.
		this.isVisibleHeaderCheckBox = isVisibleHeaderCheckBox;
		setModel(theDataModel);
	}

	/**
	 * Renders the table cells. Takes the edge cases for sorting and selection into consideration.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
		Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
		// The model is read at column 0 of the converted row, so every model used here needs a
		// value in column 0.
		int theModelRow = convertRowIndexToModel(theRow);
		Object value = getModel().getValueAt(theModelRow, SELECTION_COLUMN_MODEL_INDEX);
		// Checked rows are highlighted unless the Select All check box is selected, in which case the header
		// already shows the selection.
		if (value instanceof Boolean && (Boolean) value && !itsSelectAllCheckBox
				|| getSelectedRow() == theRow && !isVisibleHeaderCheckBox) {
			component.setBackground(getSelectionBackground());
			component.setForeground(SELECTIONFOREGROUNDCOLOR);
		} else {
			if ((getModel() instanceof PreferenceDisplayModel && !((PreferenceDisplayModel) getModel())
					.isDefaultValue(theModelRow))
					|| (getModel() instanceof ConfigurationDisplayModel && !((ConfigurationDisplayModel) getModel())
							.isDefaultValue(theModelRow))) {
				component.setBackground(NONDEFAULTROWCOLOR);
			} else {
				// Parity uses the view row, so the stripes follow the sorted order: view row 3
				// gets ODDROWCOLOR and view row 4 gets EVENROWCOLOR.
				component.setBackground(theRow % 2 == 0 ? EVENROWCOLOR : ODDROWCOLOR);
			}
			component.setForeground(FOREGROUNDCOLOR);
		}
		// The component is made opaque so the background set above is actually painted.
		if (component instanceof JComponent) {
			((JComponent) component).setOpaque(true);
		}
		return component;
	}

	/**
	 * Invoked when the sorter changes. On a sort order change, the header of the primary sort column gets the
	 * matching arrow icon and the icons of the other headers are cleared.
	 */
	@Override
	public void sorterChanged(RowSorterEvent theEvent) {
		super.sorterChanged(theEvent);
		// Only the first sort key drives the icon, so with several keys only the primary column
		// shows an arrow.
		if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			isColumnSorted = true;
			for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++) {
				TableColumn aColumn = columnModel.getColumn(aColumnIndex);
				
				List<? extends RowSorter.SortKey> aSortKeys = getRowSorter().getSortKeys();
				if (aSortKeys != null) {
					if (!aSortKeys.isEmpty()
							&& aSortKeys.get(0).getColumn() == convertColumnIndexToModel(aColumnIndex)) {
						Icon aSortIcon = null;
						switch (aSortKeys.get(0).getSortOrder()) {
						case ASCENDING:
							aSortIcon = UP_ARROW;
							break;
						case DESCENDING:
							aSortIcon = DOWN_ARROW;
							break;
						case UNSORTED:
							aSortIcon = null;
							break;
						default:
							break;
						}
						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
							((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(aSortIcon);
						}
					} else if ((isVisibleHeaderCheckBox && convertColumnIndexToModel(aColumnIndex) != SELECTION_COLUMN_MODEL_INDEX)
							|| (!isVisibleHeaderCheckBox)) {
						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
							((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(null);
						}
					}
				}
			}
		}
	}

	@Override
	public String getToolTipText(MouseEvent theMouseEvent) {
		// Returns null unless the model is a TableCellToolTipProvider with tooltips enabled. A
		// point outside every row passes null to wrapToolTip, which returns null. Any exception is
		// logged and null is returned.
		String theText = null;
		if (getModel() instanceof TableCellToolTipProvider) {
			try {
				TableCellToolTipProvider aCellToolTipProvider = (TableCellToolTipProvider) getModel();
				if (!aCellToolTipProvider.areCellToolTipsEnabled()) {
					return theText;
				}
				Point p = theMouseEvent.getPoint();
				int aModelRowIndex = 0;
				if (rowAtPoint(p) != -1) {
					aModelRowIndex = convertRowIndexToModel(rowAtPoint(p));
					int aModelColumnIndex = convertColumnIndexToModel(columnAtPoint(p));
					theText = (aCellToolTipProvider.getToolTipForCell(aModelRowIndex, aModelColumnIndex));
				}
				return wrapToolTip(theText);
			} catch (Exception ex) {
				itsLogger.error("Failed to get tool tip text", ex);
			}
		}
		return theText;
	}

	/**
	 * A simple table header renderer with a bold font and a right-hand border.
	 */
	protected class TableHeaderRenderer extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {

		private static final long serialVersionUID = 1L;

		private final Font itsDefaultFont = new Font("Arial", Font.BOLD, 12);

		/**
		 * Each new instance stores itself in itsTableHeaderRenderer, so that field refers to the
		 * most recently created header renderer.
		 */
		public TableHeaderRenderer(int theAlignment) {
			setName("TableHeader.renderer");
			setHorizontalAlignment(theAlignment);
			setOpaque(true);
			setFont(itsDefaultFont);
			itsTableHeaderRenderer = this;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Selection and focus are ignored: every header cell gets the same grey right-hand
			// border and the column name as its text.
			setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
			setValue(value);
			return this;
		}
	}

	/**
	 * notifyObservers calls only observers that are TemplatePanel.InnerTableObsorver; any other
	 * object added here is kept in the list but never called.
	 */
	public void addObservers(Object obj) {
		this.observers.add(obj);

	}

	public void removeObservers(Object obj) {
		if (observers!=null && observers.contains(obj)) {
			this.observers.remove(obj);
		}
	}

	public void notifyObservers(Boolean status) {
		if (observers != null) {
			for (Object obj : this.observers) {
				if (obj instanceof TemplatePanel.InnerTableObsorver) {
					((TemplatePanel.InnerTableObsorver) obj).notifySelectAll(status);
				}
			}
		}
	}

	static class CustomSettingRowSorter extends TableRowSorter<AbstractSelectionTableModel> {

		/**
		 * Each column's comparator comes from the model, chosen by the column's class. Column 0 is
		 * made unsortable, and the header click handler enables it only for a moment.
		 */
		public CustomSettingRowSorter(AbstractSelectionTableModel theModel) {
			super(theModel);
			int aColumnCount = theModel.getColumnCount();
			for (int anIndex = 0; anIndex < aColumnCount; anIndex++) {
				setComparator(anIndex, theModel
						.getComparator(getModel().getColumnClass(anIndex)));
			}
			// the selection column is not sortable
			setSortable(0, false);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent theEvent) {
		// Acts only once selection has stopped adjusting, and only for an
		// AbstractSelectionTableModel with the header box visible.
		if (!theEvent.getValueIsAdjusting() && getModel() instanceof AbstractSelectionTableModel
				&& isVisibleHeaderCheckBox) {
			int aViewRow = getSelectedRow();
			int aViewColumn = getSelectedColumn();
			if (aViewRow >= 0 && !isColumnSorted) {
				int aModelRow = convertRowIndexToModel(aViewRow);
				int rowCount = getRowCount();
				// Selecting a cell outside the selection column makes that row the only checked
				// row and unchecks the header box. Selecting a cell inside it only matches the
				// header box to the checked count.
				if (convertColumnIndexToModel(aViewColumn) != SELECTION_COLUMN_MODEL_INDEX) {
					for (int i = 0; i < rowCount; i++) {
						if ((Boolean) getModel().getValueAt(i, 0)) {
							getModel().setValueAt(false, i, 0);
						}
					}
					getModel().setValueAt(true, aModelRow, 0);
					if (itsSelectAllHeader.itsCheckBox.isSelected()) {
						// Calling setSelected fires SelectAllItemListener, which notifies
						// observers.
						itsSelectAllHeader.itsCheckBox.setSelected(false);
					}
				} 
				else if (((AbstractSelectionTableModel) getModel()).getSelectedRowCount() == ((AbstractSelectionTableModel)getModel()).getRowCount()) {
					itsSelectAllHeader.itsCheckBox.setSelected(true);
				} else {
					itsSelectAllHeader.itsCheckBox.setSelected(false);
				}
				getTableHeader().repaint();
				repaint();
			}
			isColumnSorted = false;
		}
	}

	/**
	 * isClearAllCheckbox is set only by a click on the header box, so changes made through
	 * setSelected elsewhere update the flag and the observers but leave the rows untouched.
	 */
	class SelectAllItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			Object source = e.getSource();
			if (!(source instanceof AbstractButton)) {
				return;
			}
			boolean checked = e.getStateChange() == ItemEvent.SELECTED;
			itsSelectAllCheckBox = (isVisibleHeaderCheckBox) ? checked : false;
			notifyObservers(checked);
			if (isClearAllCheckbox) {
				isClearAllCheckbox = false;
				for (int i = 0; i < getRowCount(); i++) {
					// JTable.setValueAt takes view indices, which is why the header's view column
					// is used here.
					setValueAt(checked, i, itsSelectAllHeader.getColumn());
				}
			}
			repaint();
		}
	}

	/**
	 * A single panel serves as the selection column's header renderer. Because a renderer does not
	 * receive events, it registers itself as a mouse listener on the header and handles clicks
	 * itself.
	 */
	class SelectAllHeader extends JPanel implements TableCellRenderer, MouseListener {

		/** serialVersionUID for avoiding warnings. */
		private static final long serialVersionUID = 8584742148968154724L;

		private int itsColumn;

		private boolean isMousePressed = false;

		private JCheckBox itsCheckBox = new JCheckBox();

		private JTable itsJTable = null;

		public SelectAllHeader(ItemListener itemListener) {
			super();
			// The outer field is assigned here, so any new instance replaces the header that is in
			// use.
			itsSelectAllHeader = this;
			itsCheckBox.addItemListener(itemListener);
			itsCheckBox.setHorizontalAlignment(JLabel.CENTER);
			itsCheckBox.setBorderPaintedFlat(true);
			itsCheckBox.setBorderPainted(true);
			itsCheckBox.setSelected(false);
			add(itsCheckBox, BorderLayout.CENTER);

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			if (table != null) {
				itsJTable = table;
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());

					setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
					header.setPreferredSize(new Dimension(100, 20));
					// Removing before adding keeps a single registration even though this method
					// runs on every header paint.
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
			}
			setColumn(column);
			itsCheckBox.setText("");
			return this;
		}

		protected void setColumn(int column) {
			itsColumn = column;
		}

		public int getColumn() {
			return itsColumn;
		}

		public JCheckBox getSelectAllCheckBox() {
			return itsCheckBox;
		}

		/**
		 * A click counts only after mousePressed has set isMousePressed, and only on this header's
		 * column. The point is shifted by the origin of the cell under it so it can be compared
		 * with the check box bounds inside the panel.
		 */
		protected void handleClickEvent(MouseEvent e) {
			if (isMousePressed) {
				isMousePressed = false;
				JTableHeader aTableHeader = (JTableHeader) (e.getSource());
				JTable aTable = aTableHeader.getTable();
				TableColumnModel columnModel = aTable.getColumnModel();
				int aViewColumnIndex = columnModel.getColumnIndexAtX(e.getX());
				int aModelColumnIndex = aTable.convertColumnIndexToModel(aViewColumnIndex);
				if (aViewColumnIndex == itsColumn && aModelColumnIndex != -1) {
					// The check box is the panel's only child, so it sits at component index 0.
					JCheckBox checkBox = (JCheckBox) this.getComponent(SELECTION_COLUMN_MODEL_INDEX);
					Rectangle bounds = checkBox.getBounds();
					Point p = e.getPoint();
					int aRowIndex = itsJTable.rowAtPoint(p);
					int aColumeIndex = itsJTable.columnAtPoint(p);
					Rectangle currentCell = itsJTable.getCellRect(aRowIndex, aColumeIndex, false);
					p.translate(-currentCell.x, -currentCell.y);
					if (bounds.contains(p.getX(), p.getY())) {
						if (aModelColumnIndex == SELECTION_COLUMN_MODEL_INDEX) {
							// Must be set before doClick, because doClick fires the item listener
							// at once and the listener reads this flag.
							isClearAllCheckbox = true;
						}
						itsCheckBox.doClick();
					} else if (itsJTable != null && !itsCheckBox.isSelected()) {
						// temporarily allow sorting on the selection column to toggle its order
						((TableRowSorter) itsJTable.getRowSorter()).setSortable(SELECTION_COLUMN_MODEL_INDEX, true);
						itsJTable.getRowSorter().toggleSortOrder(SELECTION_COLUMN_MODEL_INDEX);
						((TableRowSorter) itsJTable.getRowSorter()).setSortable(SELECTION_COLUMN_MODEL_INDEX, false);
					}
				}

			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			handleClickEvent(e);
			((JTableHeader) e.getSource()).repaint();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			isMousePressed = true;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

	}

	/**
	 * Handles row clicks: a single-check rule for data columns, header box syncing, and a
	 * double-click dialog for long values.
	 */
	private class InnerTableMouseLisener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent theEvent) {
			int aRow = getSelectedRow();
			if (aRow < 0) {
				return;
			}
			if ((convertColumnIndexToModel(getSelectedColumn()) != SELECTION_COLUMN_MODEL_INDEX)
					&& ((aRow == itsPreviousClickedRow) || (itsPreviousClickedRow == -1)) && (isVisibleHeaderCheckBox)) {
				int aModelRow = convertRowIndexToModel(aRow);
				for (int i = 0; i < getModel().getRowCount(); i++) {
					if ((Boolean) getModel().getValueAt(i, SELECTION_COLUMN_MODEL_INDEX)) {
						getModel().setValueAt(false, i, 0);
					}
				}
				getModel().setValueAt(true, aModelRow, 0);
				itsSelectAllHeader.itsCheckBox.setSelected(false);
				getTableHeader().repaint();
				itsSelectAllCheckBox = false;
			}

			if (getModel() instanceof AbstractSelectionTableModel) {
				int aSelectedTemplatesCount = ((AbstractSelectionTableModel) getModel()).getSelectedRowCount();
				// The header box is changed only when it disagrees with whether every row is
				// checked, which avoids extra item events.
				if ((aSelectedTemplatesCount == ((AbstractSelectionTableModel) getModel()).getRowCount())
						&& itsSelectAllHeader != null && !itsSelectAllHeader.itsCheckBox.isSelected()) {
					itsSelectAllHeader.itsCheckBox.setSelected(true);
					getTableHeader().repaint();
				} else if ((aSelectedTemplatesCount != ((AbstractSelectionTableModel) getModel()).getRowCount())
						&& itsSelectAllHeader != null && itsSelectAllHeader.itsCheckBox.isSelected()) {
					itsSelectAllHeader.itsCheckBox.setSelected(false);
					getTableHeader().repaint();
				}
				if ((theEvent.getClickCount() > 1) && (getSelectedColumn() != -1)
						&& (getColumnName(getSelectedColumn()).equalsIgnoreCase("Value"))) {
					String valueAt = (String) getValueAt(aRow, getSelectedColumn());
					String key = (String) getValueAt(aRow, 1);
					if ((getModel() instanceof PreferenceDisplayModel) || (getModel() instanceof SettingsEditorModel)
							|| (getModel() instanceof ConfigurationDisplayModel)) {
						if (!StringUtils.isNullOrEmpty(valueAt) && valueAt.trim().length() > 15) {
							HeadlessDialog aHeadlessDialog = new HeadlessDialog(key, valueAt, -1, false);
							aHeadlessDialog.setMinimumSize(new Dimension(440, 300));
							aHeadlessDialog.setVisible(true);
						}
					}
				}
			}
			// Recorded after handling, so the next click is compared against this one.
			itsPreviousClickedRow = aRow;
			repaint();
		}
	}

	/**
	 * Puts ",<br>" before every comma-separated token after the first. With more than two tokens,
	 * the last comma becomes '&'. For example, "a,b,c" gives "<html>a,<br>b&<br>c</html>", while
	 * "a,b" gives "<html>a,<br>b</html>". StringTokenizer drops empty tokens, so ",," adds
	 * nothing. A null or empty value returns null.
	 */
	private String wrapToolTip(String theValue) {
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("<html>");
		if (StringUtils.isNullOrEmpty(theValue)) {
			return null;
		}
		StringTokenizer aToolTipTokenizer = new StringTokenizer(theValue, ",");
		int i = 0;
		int j = 1;
		while (aToolTipTokenizer.hasMoreElements()) {
			if (i == j) {
				aBuilder.append(",");
				aBuilder.append("<br>");
				j++;
			}
			aBuilder.append(aToolTipTokenizer.nextElement());
			i++;
		}

		aBuilder.append("</html>");
		if (i > 2) {
			int aLastIndexOf = aBuilder.lastIndexOf(",");
			aBuilder.setCharAt(aLastIndexOf, '&');
		}
		return aBuilder.toString();
	}

	private class PreferenceValueCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			try {
				// A non-empty value longer than 15 characters after trimming is replaced by an
				// underlined placeholder. The real text is reached through the double-click
				// dialog.
				if (!((value == null) || StringUtils.isNullOrEmpty(value.toString()))
						&& value.toString().trim().length() > 15) {
					setText("<HTML><U>Double Click to see the Value....</U></HTML>");
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while renderering the Preference Value Cell", theException);
			}
			return tableCellRendererComponent;
		}

	}

}
