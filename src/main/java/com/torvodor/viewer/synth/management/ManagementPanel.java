/*
 * Lists items of type T in a sortable, optionally filtered table, with optional New, Duplicate,
 * Delete and Edit buttons and an optional summary panel beside it in a split pane. Subclasses
 * supply the column text, the item names and what add, edit, duplicate and delete do. The inner
 * TableModel holds the items, keeps them sorted by the comparator given to the constructor, and
 * selects a row again after each change. Button presses and double clicks go through one
 * UserActionListener, which reads the selected view row and calls the subclass hooks. Selection
 * changes refresh the summary panel. The constructor builds the table and model, and initUI must
 * be called afterwards to lay out the content and attach the listeners.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Abstract Panel for Settings Management
 */
public abstract class ManagementPanel<T> extends AbstractSettingPanel{

	private static final long serialVersionUID = -2436984206745104037L;

	private static final Logger logger = Logger.getLogger(ManagementPanel.class);

	protected final JFrame parent;

	protected final CustomSortableDataTable itemTable;

	protected final ListButtonsPanel buttonPanel;

	/**
	 * Created in initUI, so it is null until initUI has run.
	 */
	protected DataTableContainer templateDataTableContainer;

	/**
	 * When null, selection changes neither refresh a summary nor enable or disable the buttons.
	 */
	private SummaryPanel<T> summaryPanel;

	/**
	 * Used to sort the items and also to find them: indexOf treats any item that compares as 0 as
	 * the same item.
	 */
	private final Comparator<T> itemComparator;

	private final TableModel tableModel;

	private final UserActionListener userActionListener;

	/**
	 * The column used for the table filter and for the item name in delete messages; -1 means no
	 * filter is created.
	 */
	private final int filterColumn;

	/**
	 * Names that generateName must avoid; nothing in this class adds to it.
	 */
	protected Set<String> itsNameSet = new HashSet<String>();

	/**
	 * Stays null when initUI is given no summary panel.
	 */
	private JSplitPane splitPane;

	/**
	 * setCurrentItem receives the full-info form of the selected item, or null when no row is
	 * selected.
	 */
	public abstract static class SummaryPanel<T> extends JPanel {

		private static final long serialVersionUID = -1454490341667718983L;

		public abstract void setCurrentItem(T item);

	}

	/**
	 * A single instance serves both as the button listener and as the table's mouse listener, so a
	 * double click and the Edit button take the same path.
	 */
	private class UserActionListener implements ListButtonsPanel.ListActionListener, MouseListener {

		@Override
		public void add() {
			onAddNewItem();
		}

		@Override
		public void delete() {
			// This is a view row, and it is -1 when nothing is selected; getItem converts it to a
			// model row and returns null for -1.
			final int selectedRow = itemTable.getSelectedRow();
			final T item = tableModel.getItem(selectedRow);
			if (item == null) {
				return;
			}
			// A non-null reason from canDeleteItem stops the deletion and is shown as a warning.
			final String reason = canDeleteItem(item);
			if (reason != null) {
				SynthDialog.showMessageDialogInEventThread(reason, "Delete", JOptionPane.WARNING_MESSAGE);
				return;
			}
			final String itemName = getColumnValue(item,filterColumn);
			int confirmOption = -1;
			try {
				// Worklist definitions that are linked to groups get a stronger confirmation. If
				// isAssociated throws, the generic confirmation is shown instead, so a failed
				// lookup never blocks the deletion.
				if (item instanceof WorklistDefinition && isAssociated(item)) {
					String aMessage = "The worklist is associated with group or groups." +
							" Do you want to proceed with deletion of this worklist ";  
					confirmOption = JOptionPane.showConfirmDialog(ManagementPanel.this, aMessage +
							itemName + "?", "Confirm Deletion", JOptionPane.YES_NO_OPTION);    
				} else {
					confirmOption = showDeleteConfirmation(item);
				}
			} catch (Exception e) {
				confirmOption = showDeleteConfirmation(item);
			} 
			// Answering No or closing the dialog leaves everything unchanged.
			if (confirmOption != JOptionPane.YES_OPTION) {
				return;
			}
			try {
				// If the subclass deletion fails, the row stays in the table and the failure is
				// logged and reported.
				onDeleteItem(item);
			} catch (Exception ex) {
				logger.warn("Failed to delete " + itemName, ex);
				handleDeletionFailure(itemName, ex);
				return;
			}
			// removeItem expects a model index, so the view row is converted first. The row is
			// removed only after onDeleteItem has succeeded.
			tableModel.removeItem(itemTable.convertRowIndexToModel(selectedRow));
			// Selection moves up one row: deleting view row 3 selects row 2. Deleting row 0
			// selects the new first row, if there is one. This replaces the selection that
			// removeItem has just made.
			if (selectedRow > 0) {
				itemTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
			} else if (itemTable.getRowCount() > 0) {
				itemTable.setRowSelectionInterval(0, 0);
			}
		}

		@Override
		public void duplicate() {
			final T item = tableModel.getItem(itemTable.getSelectedRow());
			if (item != null) {
				// The full-info item is cloned through serialization, so the subclass gets a
				// separate copy to change.
				final T fullItem = getFullInfoItem(item);
				onDuplicateItem(cloneItem(fullItem));
			}
		}

		@Override
		public void edit() {
			final T item = tableModel.getItem(itemTable.getSelectedRow());
			if (item != null) {
				onEditItem(item);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				edit();
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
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

	private class ItemSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Without a summary panel, selection changes are ignored entirely.
			if (summaryPanel == null) {
				return;
			}

			// Only the final event of a selection gesture is handled.
			if (e.getValueIsAdjusting()) {
				return;
			}

			final int aSelectedRowIndex = itemTable.getSelectedRow();
			T item = null;
			if (aSelectedRowIndex > -1) {
				item = tableModel.getItem(itemTable.getSelectedRow());
			} else if (itemTable.getRowCount() > 0) {
				itemTable.getSelectionModel().setSelectionInterval(0, 0);
				item = tableModel.getItem(itemTable.getSelectedRow());
			}

			if (item != null) {
				buttonPanel.enableButtons(true);
				// If loading the full item fails, the error is only logged; the buttons stay
				// enabled and the summary keeps what it showed before.
				try {
					summaryPanel.setCurrentItem(getFullInfoItem(item));
				} catch (Exception ex) {
					logger.error("Could not populate summary panel", ex);
				}
			} else {
				buttonPanel.enableButtons(false);
				summaryPanel.setCurrentItem(null);
			}
			repaint();
		}

	}

	/**
	 * Stores the items in model order, sorted by itemComparator, and asks the enclosing panel for
	 * every cell value and header.
	 */
	public class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 8737674967982054409L;

		private final int columnCount;

		private final ArrayList<T> items = new ArrayList<T>();

		public TableModel(int colCount) {
			columnCount = colCount;
		}

		@Override
		public int getRowCount() {
			return items.size();
		}

		@Override
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			// An index past the end returns an empty cell instead of throwing.
			if (rowIndex >= items.size()) {
				return null;
			}
			return getColumnValue(items.get(rowIndex), columnIndex);
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (rowIndex >= items.size()) {
				return;
			}
			setColumnValue(items.get(rowIndex), columnIndex, value);
		}

		@Override
		public String getColumnName(int column) {
			// Headers come from getColumnValue with a null item, so subclasses must handle a null
			// item.
			return getColumnValue(null, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return isColumnEditable(column);
		}

		/**
		 * Replaces all items. After sorting, selectedItem is selected, or the first row when
		 * selectedItem is null.
		 */
		public void setItems(T[] itemsToSet, T selectedItem) {
			items.clear();
			Collections.addAll(items, itemsToSet);
			updateList(selectedItem);
		}

		/**
		 * index is a view row. It is checked against the model size and then converted to a model
		 * row through the table's sorter and filter.
		 */
		public T getItem(int index) {
			if (index >= 0 && index < items.size()) {
				if(itemTable!=null)
					return items.get(itemTable.convertRowIndexToModel(index));
				else
					return items.get(index);
			}
			return null;
		}

		/**
		 * index is a model index. A negative value, such as the -1 that indexOf returns for an
		 * unknown item, is ignored.
		 */
		public void removeItem(int index) {
			if (index >= 0) {
				items.remove(index);
				fireTableRowsDeleted(index, index);
				if (!items.isEmpty()) {
					// The row that moved into the removed slot is selected. If the last row was
					// removed or that row is hidden, the first visible row is selected.
					final int viewRow = index < items.size() ? itemTable.convertRowIndexToView(index) : -1;
					if (viewRow >= 0) {
						itemTable.setRowSelectionInterval(viewRow, viewRow);
					} else if (itemTable.getRowCount() > 0) {
						itemTable.setRowSelectionInterval(0, 0);
					}
				}
			}
		}

		/**
		 * A linear search by comparator that returns the first matching model index, or -1.
		 */
		public int indexOf(T item) {
			for (int i = 0; i < items.size(); i++) {
				if (itemComparator.compare(items.get(i), item) == 0) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Replaces the item that compares equal, or appends it if there is none; the list is then
		 * sorted again and the item selected.
		 */
		public void setItem(T item) {
			final int index = indexOf(item);
			if (index >= 0) {
				items.set(index, item);
			} else {
				items.add(item);
			}
			updateList(item);
		}

		/**
		 * After sorting, the item's new model index is converted to a view row. An item hidden by
		 * the filter gets view row -1, and the current selection is then left as it is.
		 */
		private void updateList(T activeItem) {
			Collections.sort(items, itemComparator);
			fireTableDataChanged();

			if (activeItem != null) {
				int index = indexOf(activeItem);
				if (index >= 0) {
					index = itemTable.convertRowIndexToView(index);
				}
				if (index >= 0 && index < itemTable.getRowCount()) {
					itemTable.setRowSelectionInterval(index, index);
				}
			} else if (items.size() > 0 && itemTable.getRowCount() > 0) {
				itemTable.setRowSelectionInterval(0, 0);
			}
		}
	}

	/**
	 * columnCount fixes the model's column count, and a filterColumn of -1 creates no filter.
	 */
	public ManagementPanel(JFrame parent, String title, int columnCount, final int filterColumn, Comparator<T> itemComparator) {
		super(title);
		this.parent = parent;
		this.itemComparator = itemComparator;
		userActionListener = new UserActionListener();
		buttonPanel = new ListButtonsPanel(userActionListener);
		tableModel = new TableModel(columnCount);
		this.itemTable = new CustomSortableDataTable(tableModel, false);
		this.itemTable.setName("JDataTable_ItemTable");
		this.filterColumn = filterColumn;
		if (filterColumn != -1) {
			createTableFilter(this.itemTable, filterColumn);
		}
	}

	/**
	 * Adds or replaces a trailing "(n)" until the name is not in itsNameSet. With the set holding
	 * "Report" and "Report(1)", the first pass gives "Report(1)", which is taken; the second pass
	 * strips "(1)" and gives "Report(2)", which is returned. Names of 253 or more characters are
	 * returned unchanged, even if they are taken.
	 */
	protected String generateName(final String theName) {
		String aName = theName;
		if (aName.length() < 253) {
			int aSeqNum = 1;
			while (itsNameSet.contains(aName)) {
				// The "(" is stripped only when the text from the last "(" to the end is a
				// parenthesised number, so "A(b)" becomes "A(b)(1)".
				if (aName.contains("(") && aName.substring(aName.lastIndexOf("(")).matches("[(]\\d+[)]")) {
					aName = aName.substring(0, aName.lastIndexOf("("));
				}
				aName += "(" + aSeqNum + ")";
				aSeqNum++;
			}
		}
		return aName;
	}

	protected void initUI(SummaryPanel<T> summaryPanel, boolean isAddSearchFilterBox,
			boolean isAddButtons) {
		List<String> listOfActions = Arrays.asList(new String[]{"NEW", "DUPLICATE", "DELETE", "EDIT"});
		// true shows all four actions in the order New, Duplicate, Delete, Edit.
		if (isAddButtons) {
			initUI(summaryPanel, isAddSearchFilterBox, listOfActions);
		} else {
			initUI(summaryPanel, isAddSearchFilterBox, (List<String>) null);
		}
	}

	/**
	 * Actions are matched to buttons ignoring case, and unknown names are skipped. A null or empty
	 * list adds no buttons.
	 */
	protected void initUI(SummaryPanel<T> summaryPanel, boolean isAddSearchFilterBox,final List<String> listOfActions) 
	{
		this.summaryPanel = summaryPanel;
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
		contentPanel.setName("jPanel_WorklistContentPanel");

		final JPanel itsLeftPanel = new JPanel(new BorderLayout());
		itsLeftPanel.setOpaque(true);

		itemTable.setPreferredScrollableViewportSize(new Dimension(250, 600));
		itemTable.setShowGrid(false);
		itemTable.setFillsViewportHeight(true);
		// The listeners are attached only here, so selection changes have no effect before initUI
		// has run.
		itemTable.getSelectionModel().addListSelectionListener(new ItemSelectionListener());
		itemTable.addMouseListener(userActionListener);

		templateDataTableContainer = new DataTableContainer();

		try
		{
			templateDataTableContainer.setDataTable(itemTable);
			if(listOfActions!=null && listOfActions.size() >0)
			{
				for (String addButton : listOfActions) {
					if(addButton.equalsIgnoreCase("NEW"))
						templateDataTableContainer.addAction(buttonPanel.getNewButton());
					else if(addButton.equalsIgnoreCase("DUPLICATE"))
						templateDataTableContainer.addAction(buttonPanel.getDuplicateButton());
					else if(addButton.equalsIgnoreCase("DELETE"))
						templateDataTableContainer.addAction(buttonPanel.getDeleteButton());
					else if(addButton.equalsIgnoreCase("EDIT"))
						templateDataTableContainer.addAction(buttonPanel.getEditButton());
				}
				// The preferred size is set only when at least one action is given.
				templateDataTableContainer.setPreferredSize(new Dimension(250, 200));
			}
		}catch(Exception theException) 
		{ 
			logger.error("Error in adding the table",theException); 
		}

		final JScrollPane anEditorPane = new JScrollPane(templateDataTableContainer);
		anEditorPane.setBackground(UIManager.getColor("GradientBackground"));
		anEditorPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		if(isAddSearchFilterBox)
		{
			JPanel aFilterPanel =  WidgetFactory.getInstance().getJPanel(new BorderLayout());
			aFilterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			aFilterPanel.add(getTableRowFilterTextBox(), BorderLayout.CENTER);
			itsLeftPanel.add(aFilterPanel,BorderLayout.NORTH);
		}
		itsLeftPanel.add( anEditorPane,BorderLayout.CENTER);
		itsLeftPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 10));
		anEditorPane.setColumnHeaderView(itemTable.getTableHeader());
		if (summaryPanel == null) {
			contentPanel.add(itsLeftPanel);
		} else {
			final JScrollPane aSummaryScrollPane = new JScrollPane(summaryPanel);
			aSummaryScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			aSummaryScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			aSummaryScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			aSummaryScrollPane.getViewport().setBackground(anEditorPane.getBackground());
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, itsLeftPanel, aSummaryScrollPane);
			// A resize weight of 1.0 gives all extra width to the table side; the divider starts
			// 300 pixels from the left.
			splitPane.setResizeWeight(1.0);
			splitPane.setDividerLocation(300);
			splitPane.setContinuousLayout(true);
			contentPanel.add(splitPane);
		}

		setContentPanel(contentPanel);
	}

	/**
	 * Only Edit and Duplicate are turned off; New and Delete keep their state.
	 */
	protected void disableButton() {
		buttonPanel.setEditButtonEnable(false);
		buttonPanel.setDuplicateButtonEnable(false);
	}

	protected void setManagedItems(T[] managedItems, T selectedItem) {
		tableModel.setItems(managedItems, selectedItem);
	}

	protected void updateItem(T item) {
		tableModel.setItem(item);
	}

	/**
	 * An item that is not in the model gives index -1, and nothing is removed.
	 */
	protected void removeItem(T item) {
		tableModel.removeItem(tableModel.indexOf(item));
	}

	/**
	 * By default the listed item itself is returned. Its result feeds the summary panel and
	 * duplication.
	 */
	protected T getFullInfoItem(T item) {
		return item;
	}

	/**
	 * All columns are read-only by default, so setValueAt never reaches setColumnValue unless a
	 * subclass overrides this.
	 */
	protected boolean isColumnEditable(int column) {
		return false;
	}

	protected abstract String getColumnValue(T item, int column);

	protected abstract String getPanelName(T item);

	protected void setColumnValue(T item, int column, Object value) {
	}

	protected abstract void onAddNewItem();

	protected abstract void onEditItem(T item);

	/**
	 * Copies the item by serializing it to a string and deserializing it as the item's runtime
	 * class; item must not be null.
	 */
	protected T cloneItem(T item) {
		final String serialized = MPSerializer.serialize(item);
		@SuppressWarnings("unchecked")
		final T out = (T) MPDeserializer.deserialize(serialized, item.getClass());
		return out;
	}

	protected abstract void onDuplicateItem(T item);

	/**
	 * why we can not delete this item
	 * 
	 * @param item
	 * @return null if we can delete the item, otherwise it is the reason
	 */
	protected String canDeleteItem(T item) {
		return null;
	}

	protected abstract void onDeleteItem(T item) throws Exception;

	/**
	 * Consulted only for WorklistDefinition items during delete.
	 */
	protected abstract boolean isAssociated(T worklistDef) throws Exception;

	protected int showDeleteConfirmation(T item) {
		String columnValue = getColumnValue(item,filterColumn);
		// A name longer than 20 characters after trimming is cut to its first 18 characters plus
		// "...".
		if(columnValue.trim().length()>20)
		{
			columnValue = columnValue.substring(0, 18) + "...";
		}
		// The question names the kind from getPanelName, lowercased, and leaves it out when that
		// name is null or empty.
		return JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this "
				+ (StringUtils.isNullOrEmpty(getPanelName(item)) ? "" : getPanelName(item).toLowerCase()) + "?", "Confirm Deletion",
				JOptionPane.YES_NO_OPTION);
	}

	protected void handleDeletionFailure(String itemName, Exception ex) {
		// Shows the item name with the exception's message; subclasses can override this to report
		// failures differently.
		SynthDialog.showMessageDialogInEventThread("Failed to delete " + itemName + " : " + ex.getMessage(), "Deletion failed",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @return the tableModel
	 */
	public TableModel getTableModel() {
		return tableModel;
	}

	/**
	 * @return the splitPane
	 */
	public JSplitPane getSplitPane() {
		return splitPane;
	}

	/**
	 * @param splitPane the splitPane to set
	 */
	public void setSplitPane(JSplitPane splitPane) {
		this.splitPane = splitPane;
	}

	/**
	 * Reset the summary panel used. 
	 * @param summaryPanel
	 */
	public final void setSummaryPanel(SummaryPanel<T> summaryPanel) {
		// Only replaces the panel that selection updates go to; the layout built by initUI keeps
		// the old panel.
		this.summaryPanel = summaryPanel;
	}
}
