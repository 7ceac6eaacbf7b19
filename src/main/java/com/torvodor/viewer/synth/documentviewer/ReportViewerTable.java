package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.zennerel.dicom.model.NonImageModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.RowSorterEvent;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Document table whose column 0 sorts by date, then time, then display priority, and whose other
 * columns sort as case-insensitive text with nulls first.
 */
public class ReportViewerTable extends JDataTable {

	/** Odd row color */
	private final Color ODDROWCOLOR = new Color(211, 211, 211);
	/** Even row color */
	private final Color EVENROWCOLOR = new Color(231, 231, 231);

	private static final long serialVersionUID = 1L;

	private final JPopupMenu itsPopupMenu = new JPopupMenu();

	protected static final int SELECTION_COLUMN_MODEL_INDEX = 0;
	/**
	 * The order here must match the index constants in ReportViewerTableModel, and the last name
	 * must equal SOP_INSTANCE_UID_COLUMN so init leaves it out of the popup menu.
	 */
	private final String[] TABLE_COLUMNS = { "Date & Time", "Document Title", "Modality", "Accession", "Status",
			"SOP InstanceUID" };

	/** Sort Icon for ascending */
	private static ImageIcon UP_ARROW = ImageLoader.getImageIcon("ascendingArrowIcon.png");
	/** Sort Icon for Descending */
	private static ImageIcon DOWN_ARROW = ImageLoader.getImageIcon("descendingArrowIcon.png");

	/**
	 * Constructor for ReportViewerTable
	 * 
	 * @param theNonImageModelList
	 * @param theTableValueListener
	 */
	public ReportViewerTable(List<NonImageModel> theNonImageModelList,
			ReportTableValueChangeListener theTableValueListener) {
		/** Construct table model */
		ReportViewerTableModel aReportViewerTableModel = new ReportViewerTableModel(TABLE_COLUMNS, theNonImageModelList);

		// One listener serves both header and body; mousePressed tells them apart by event source.
		MouseClickListener aMouseClickListener = new MouseClickListener(theTableValueListener);
		/** Mouse listeners */
		getTableHeader().addMouseListener(aMouseClickListener);
		addMouseListener(aMouseClickListener);

		ReportKeyListener aReportKeyListener = new ReportKeyListener(theTableValueListener);
		addKeyListener(aReportKeyListener);

		// The model must be set before init, because init walks the columns that setModel creates.
		setModel(aReportViewerTableModel);

		/** Reset RowSorter */
		setAutoCreateRowSorter(false);
		// Auto-creation is off so a later model change cannot replace this sorter and drop its
		// comparators.
		setRowSorter(new CustomRowSorter(aReportViewerTableModel));

		init(TABLE_COLUMNS);

		/** Up arrow to default column */
		if (columnModel.getColumnCount() > 0) {
			// This cast relies on init having installed a TableHeaderRenderer, so init must run
			// first.
			final TableColumn aColumn = columnModel.getColumn(0);
			((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(UP_ARROW);
		}

		// The first toggle sorts column 0 ascending and the second reverses it, so the table opens
		// descending by date; sorterChanged then swaps the up arrow for the down arrow.
		getRowSorter().toggleSortOrder(0);
		getRowSorter().toggleSortOrder(0);
	}

	/**
	 * <code>ReportOrderComparator</code>implements priority sorting based on date, time and display priority
	 */
	class ReportOrderComparator implements Comparator<ReportDisplayPriority> {

		/**
		 * A null date sorts before any non-null date, and for equal dates a null time sorts before
		 * any non-null time.
		 */
		@Override
		public int compare(ReportDisplayPriority reportDisplayPriority1, ReportDisplayPriority reportDisplayPriority2) {

			int result = 0;
			final Date date1 = reportDisplayPriority1.getReportDate();
			final Date date2 = reportDisplayPriority2.getReportDate();

			if ((date1 != null) && (date2 != null)) {

				if (date1.compareTo(date2) == 0) {
					final Date time1 = reportDisplayPriority1.getReportTime();
					final Date time2 = reportDisplayPriority2.getReportTime();

					if ((time1 != null) && (time2 != null)) {

						if (time1.compareTo(time2) == 0) { // Same date and time, check priority
							final int report1Priority = reportDisplayPriority1.getDisplayOrderPriority();
							final int report2Priority = reportDisplayPriority2.getDisplayOrderPriority();
							// Reads the direction of the primary sort key, so it assumes at least
							// one key exists while sorting.
							final SortOrder sortOrder = getRowSorter().getSortKeys().get(0).getSortOrder();

							if (report1Priority == report2Priority) {
								result = 0;
							} else if (report1Priority > report2Priority) {
								// The result is flipped for descending, and the sorter flips it
								// again, so the lower display priority value sorts first in both
								// directions.
								result = sortOrder == SortOrder.ASCENDING ? 1 : -1;
							} else {
								result = sortOrder == SortOrder.ASCENDING ? -1 : 1;
							}
						} else { // Compare only time
							result = time1.compareTo(time2);
						}

					} else { // a null time sorts first
						result = (time1 == time2) ? 0 : (time1 == null ? -1 : 1);
					}

				} else { // compare only date
					result = date1.compareTo(date2);
				}

			} else if (date1 != date2) { // a null date sorts first
				result = date1 == null ? -1 : 1;
			}

			return result;
		}
	}

	/**
	 * <code>StringComparator</code> implements the sorting of strings case and null insensitive
	 * 
	 */
	static class StringComparator implements Comparator<String> {

		/**
		 * Ignores case, so "abc" and "ABC" are equal; null sorts before any non-null value, and
		 * two nulls are equal.
		 */
		@Override
		public int compare(String value1, String value2) {
			int result;

			if ((value1 != null) && (value2 != null)) {
				result = value1.compareToIgnoreCase(value2);
			} else if ((value1 == null) && (value2 != null)) {
				result = -1;
			} else if ((value1 != null) && (value2 == null)) {
				result = 1;
			} else
				result = 0;

			return result;
		}
	}

	/**
	 * <code>CustomRowSorter</code> overrides the TableRowSorter class to register with our comparators
	 * 
	 */
	class CustomRowSorter extends TableRowSorter<ReportViewerTableModel> {

		public CustomRowSorter(ReportViewerTableModel model) {
			super(model);
			int columnCount = model.getColumnCount();
			for (int index = 0; index < columnCount; index++) {
				// Column 0 (ReportDisplayPriority) gets ReportOrderComparator and every other
				// column gets StringComparator.
				setComparator(index, getModel().getColumnClass(index) == ReportDisplayPriority.class ? new ReportOrderComparator()
						: new StringComparator());
			}
		}
	}

	/**
	 * Method to initialiaze table properties
	 * 
	 * @param theColumnNames
	 */
	private void init(String[] theColumnNames) {
		setRowHeight(23);
		setBackground(Color.white);
		setShowGrid(false);
		setForeground(Color.BLACK);
		setFillsViewportHeight(true);
		setIntercellSpacing(new Dimension(0, 0));

		final TableColumnRenderer aColumnRenderer = new TableColumnRenderer(this);
		// The UID column starts hidden, and the loop below gives it no checkbox, so it cannot be
		// shown from the menu.
		aColumnRenderer.hideColumnView(ReportViewerTableModel.SOP_INSTANCE_UID_INDEX);

		for (int i = 0; i < theColumnNames.length; i++) {
			if (!theColumnNames[i].equalsIgnoreCase(ReportViewerTableModel.SOP_INSTANCE_UID_COLUMN)) {
				final JCheckBox checkBox = new JCheckBox(theColumnNames[i]);
				checkBox.setSelected(true);
				checkBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent theEvent) {
						JCheckBox aCheckBox = (JCheckBox) theEvent.getSource();
						// The checkbox label is the column name, so show and hide work only while
						// labels equal the header names.
						String aColumnName = aCheckBox.getText();
						if (aCheckBox.isSelected()) {
							aColumnRenderer.show(aColumnName);
						} else {
							aColumnRenderer.hide(aColumnName);
						}
					}
				});
				itsPopupMenu.add(checkBox);
			}
		}

		for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++) {
			final TableColumn aColumn = columnModel.getColumn(aColumnIndex);

			// Each column needs its own renderer instance, because sorterChanged sets an icon on
			// each one separately.
			aColumn.setHeaderRenderer(new TableHeaderRenderer());
		}
	}

	/**
	 * <code>TableHeaderRenderer</code> implements the rendering of the custom table headers
	 * 
	 */
	static class TableHeaderRenderer extends DefaultTableCellRenderer implements UIResource {
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor for TableHeaderRenderer
		 */
		public TableHeaderRenderer() {
			this(SwingConstants.LEFT);
			// Puts the text left of the icon, so the sort arrow follows the title.
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		/**
		 * Constructor for TableHeaderRenderer
		 * 
		 * @param theAlignment
		 */
		public TableHeaderRenderer(int theAlignment) {
			setName("TableHeader.renderer");
			setHorizontalAlignment(theAlignment);
			setPreferredSize(new Dimension(30, 23));

			setOpaque(true);
			setBorder(new EmptyBorder(5, 7, 5, 5));
			setFont(new Font("Arial", Font.BOLD, 12));
		}

		/**
		 * Construct the component for this column
		 * 
		 * @param table
		 * @param value
		 * @param isSelected
		 * @param hasFocus
		 * @param row
		 * @param column
		 * @return Component
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Selection and focus are ignored; the icon set by sorterChanged stays until it is
			// replaced.
			setValue(value);
			return this;
		}
	}

	/**
	 * Updates the header sort icons when the sort order changes
	 * 
	 * @param theEvent
	 */
	@Override
	public void sorterChanged(RowSorterEvent theEvent) {
		super.sorterChanged(theEvent);

		if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			Icon aSortIcon = null;
			for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++) {
				TableColumn aColumn = columnModel.getColumn(aColumnIndex);
				aSortIcon = null;

				// SELECTION_COLUMN_MODEL_INDEX is 0 here, so this checks the primary sort key.
				if ((getRowSorter().getSortKeys() != null)
						&& (getRowSorter().getSortKeys().get(SELECTION_COLUMN_MODEL_INDEX) != null)) {
					if ((getRowSorter().getSortKeys().size() > 0)
							&& (getRowSorter().getSortKeys().get(SELECTION_COLUMN_MODEL_INDEX).getColumn() == convertColumnIndexToModel(aColumnIndex))) {

						final SortOrder aSortType = getRowSorter().getSortKeys().get(0).getSortOrder();
						switch (aSortType) {
						case ASCENDING:
							aSortIcon = UP_ARROW;
							break;
						case DESCENDING:
							aSortIcon = DOWN_ARROW;
							break;
						case UNSORTED:
							aSortIcon = null;
							break;
						}

						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
							final DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) aColumn
									.getHeaderRenderer();
							headerRenderer.setIcon(aSortIcon);
						}
					} else {
						// Every header other than the primary sort column loses its arrow.
						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
							DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) aColumn
									.getHeaderRenderer();
							headerRenderer.setIcon(null);
						}
					}
				}
			}
		}
	}

	/**
	 * Prepare the table renderer
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {
		Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
		// Every row except the one getSelectedRow returns is overwritten with stripe colors; view
		// row 0 gets 231 grey and row 1 gets 211.
		if (getSelectedRow() != theRow) {
			if ((theRow % 2) == 0) {
				component.setBackground(EVENROWCOLOR);
			} else {
				component.setBackground(ODDROWCOLOR);
			}
		}

		((JComponent) component).setOpaque(true);
		((JComponent) component).setBorder(new EmptyBorder(5, 5, 5, 5)); // Used to create a separator like behavior for each row.
		if (component.isLightweight()) {
			((JComponent) component).setOpaque(true);
		}
		return component;
	}

	/**
	 * <code>MouseClickListener</code> shows the column popup menu on a right click in the header
	 * and reports single clicks in the table.
	 * 
	 */
	private class MouseClickListener extends MouseAdapter {

		private ReportTableValueChangeListener itsReportTableValueChangeListener;

		public MouseClickListener(ReportTableValueChangeListener theTableValueListener) {
			itsReportTableValueChangeListener = theTableValueListener;
		}

		/**
		 * Mouse pressed event.
		 * 
		 * @param theMouseEvent
		 */
		@Override
		public void mousePressed(MouseEvent theMouseEvent) {
			// A right press on the header opens the column menu at the pointer.
			if (SwingUtilities.isRightMouseButton(theMouseEvent) && theMouseEvent.getSource() == getTableHeader()) {
				itsPopupMenu.show(getTableHeader(), theMouseEvent.getX(), theMouseEvent.getY());
			} else if (theMouseEvent.getSource() != getTableHeader() && theMouseEvent.getClickCount() == 1) {
				if (itsReportTableValueChangeListener != null)
					itsReportTableValueChangeListener.tableRowValueChanged();
			}
		}
	}

	/**
	 * <code>ReportKeyListener</code> listens to key selections in the Report Table
	 * 
	 */
	private class ReportKeyListener implements KeyListener {

		private ReportTableValueChangeListener itsReportTableValueChangeListener;

		/**
		 * Constructor for ReportKeyListener
		 * 
		 * @param theReportTableValueChangeListener
		 */
		public ReportKeyListener(ReportTableValueChangeListener theReportTableValueChangeListener) {
			itsReportTableValueChangeListener = theReportTableValueChangeListener;
		}

		/**
		 * Key typed event, not used.
		 */
		@Override
		public void keyTyped(KeyEvent e) {
			// No implementation
		}

		/**
		 * Key pressed event, not used.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
			// No implementation
		}

		/**
		 * Key released event.
		 * 
		 * @param theEvent
		 */
		@Override
		public void keyReleased(KeyEvent theEvent) {
			// Uses key release, so the selection has already moved; only Down, Up and Enter
			// notify.
			if (itsReportTableValueChangeListener != null) {
				if (theEvent.getKeyCode() == KeyEvent.VK_DOWN) {
					itsReportTableValueChangeListener.tableRowValueChanged();
				} else if (theEvent.getKeyCode() == KeyEvent.VK_UP) {
					itsReportTableValueChangeListener.tableRowValueChanged();
				} else if (theEvent.getKeyCode() == KeyEvent.VK_ENTER) {
					itsReportTableValueChangeListener.tableRowValueChanged();
				}
			}
		}
	}

	/**
	 * <code>ReportTableValueChangeListener</code> defines the methods for handling the Report
	 * Table Value change events.
	 * 
	 */
	public interface ReportTableValueChangeListener {
		public abstract void tableRowValueChanged();
	}
}
