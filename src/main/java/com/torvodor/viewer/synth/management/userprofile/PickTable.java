package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.viewer.synth.management.CustomSortableDataTable;
import com.torvodor.viewer.synth.management.TableRowFilterTextBox;
import com.torvodor.viewer.synth.osc.ui.RadioButtonRenderer;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Panel with a filter text box above a sortable table. Model column 0 is the selection column;
 * model column c shows columnDefs[c - 1]. The selection is kept as model row indexes.
 */
public class PickTable<T> extends JPanel {
    /**
     * Definition of a single column in the table.
     */
    public static class ColumnDef {
        /**
         * Column name in table view.
         */
        private String text;
        /**
         * Minimum width of column in table view.
         */
        private int minimum;
        /**
         * Preferred width of column in table view.
         */
        private int preferred;
        /**
         * Maximum width of column in table view.
         */
        private int maximum;
        private boolean filter;

        public ColumnDef(String text, int minimum, int preferred, int maximum, boolean filter) {
            this.text = text;
            this.minimum = minimum;
            this.preferred = preferred;
            this.maximum = maximum;
            this.filter = filter;
        }
    }

    /**
     * Callback methods used by the PickTable class; override as needed.
     */
    public static class ColumnEvent<T> {
        /**
         * Return the value for the specified row of data and column.
         * @param source Source of row data object.
         * @param item Row data object.
         * @param col Column to get value for.
         * @return Value of column if not overridden, String representation of row data object.
         */
        public Object getValue(PickTable<T> source, T item, int col) {
            // The default ignores col, so every data column shows the item's toString.
            return item.toString();
        };

        /**
         * Set the value for the specified row of data and column. Allowing implementors
         * to update data column as required.
         * @param source Source of row data object.
         * @param item Row data object.
         * @param col Column to update the value for.
         * @param value New value for row/col.
         */
        public void setValue(PickTable<T> source, T item, int col, Object value) {
        };

        /**
         * Are the cells of the specified column editable?
         * @param source Source of row data object.
         * @param item Row data object to select row for.
         * @param col Column to specify if cell editable.
         * @return false.  Subclasses who have editable cells should implement and return true.
         */
        public boolean isEditable(PickTable<T> source, T item, int col) {
            // The selection column is editable regardless of this result.
            return false;
        };

        /**
         * Notify for each row whose selection state changes.
         * @param source Source of row data object.
         * @param item Row data object that was selected.
         * @param selected New selection state for this row.
         */
        public void itemSelected(PickTable<T> source, T item, boolean selected) {
        };
    }

    /**
     * Logging support.
     */
    private static final Logger logger = Logger.getLogger(PickTable.class);

    private static final long serialVersionUID = 1L;

    /**
     * Text box used to filter rows in table.
     */
    private TableRowFilterTextBox filter;

    /**
     * Table model definition.
     */
    private PickTableModel<T> model;

    /**
     * Table object.
     */
    private CustomSortableDataTable table;
    private CheckBoxRenderer headerRenderer;

    /**
     * Field initializers run before the constructor body, so this adapter already exists when it
     * is passed to the filter box.
     */
    private final FilterInterfaceImpl filterLisenerAdapter = new FilterInterfaceImpl();

    /**
     * Constructor for the PickTable without a select-all header.
     * 
     * @param columnDefs List of cloumn defintion objects.
     * @param columnEventl Implementation of the callback methods used by this class.
     * @param multi If true, then multiple selections allowed.
     */
    public PickTable(ColumnDef[] columnDefs, ColumnEvent<T> columnEventl, boolean multi) {
        this(columnDefs, columnEventl, multi, false);
    }

    /**
     * Constructor for the PickTable.
     * 
     * @param columnDefs List of cloumn defintion objects.
     * @param columnEventl Implementation of the callback methods used by this class.
     * @param multi If true, then multiple selections allowed.
     * @param setUpHeaderRenderer If true and multi is true, a select-all check box is put in the header.
     */
    public PickTable(ColumnDef[] columnDefs, ColumnEvent<T> columnEventl, boolean multi, boolean setUpHeaderRenderer) {
        model = new PickTableModel<T>(columnDefs, columnEventl, multi);

        table = new CustomSortableDataTable(model, false);
        filter = new TableRowFilterTextBox(filterLisenerAdapter);
        filter.setName("jTextBox_TableRowFilter");

        // Set up the cell rendering and widths for each column.
        int[] filterColumns = new int[0];
        for (int c = 0; c < table.getColumnModel().getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            if (c == 0) {
                // Use the radio button only if multi not set to true.
                if (multi) {
                    column.setCellEditor(table.getDefaultEditor(Boolean.class));
                    column.setCellRenderer(table.getDefaultRenderer(Boolean.class));
                }
                else {
                    column.setCellEditor(new RadioButtonEditor());
                    column.setCellRenderer(new RadioButtonRenderer());
                }
                // The selection column has a fixed width of 25.
                column.setMinWidth(25);
                column.setPreferredWidth(25);
                column.setMaxWidth(25);
            }
            else {
                // View column c maps to columnDefs[c - 1] because the model adds the selection
                // column at 0.
                ColumnDef columnDef = columnDefs[c - 1];
                column.setMinWidth(columnDef.minimum);
                column.setPreferredWidth(columnDef.preferred);
                column.setMaxWidth(columnDef.maximum);
                if (columnDef.filter) {
                    // Grows the array by one for each filtering column and stores table column
                    // indexes. For example, filter flags on defs 0 and 2 give {1, 3}.
                    filterColumns = Arrays.copyOf(filterColumns, filterColumns.length + 1);
                    filterColumns[filterColumns.length - 1] = c;
                }
            }
        }

        // Layout the panel.
        this.setLayout(new BorderLayout());

        filter.setSearcherTable(table);
        filter.setSearchColumnIndex(filterColumns);

        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        filterPanel.add(filter, BorderLayout.CENTER);

        add(filterPanel, BorderLayout.PAGE_START);

        DataTableContainer container = new DataTableContainer();
        try {
            container.setDataTable(table);
        } catch (Exception e) {
            // The failure is logged and construction continues; the container is still added.
            logger.error("UserProfileGroupMembershipPanel constructore encountered problem setting up data container.", e);
        }
        add(container, BorderLayout.CENTER);
        // Must come after the table is created, since the renderer hooks into the table header. A
        // select-all box is only made for multi-selection.
        if(multi && setUpHeaderRenderer) {
            createSelectAllRenderer();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // An overridden setEnabled can be called before the constructor assigns table and filter,
        // so both may still be null.
        if (table != null) {
            table.setEnabled(enabled);
        }

        if (filter != null) {
            filter.setEnabled(enabled);
        }
    }

    private void createSelectAllRenderer() {
        headerRenderer = new CheckBoxRenderer("Select All");
    }

    public CheckBoxRenderer getHeaderRenderer() {
        return headerRenderer;
    }

    /**
     * Only valid after the select-all header has been created; otherwise headerRenderer is null.
     */
    public void setHeaderRendererSelect(boolean result) {
        headerRenderer.setSelected(result);
    }
    /**
     * Set the items to be displayed in the table. This will clear any current selection
     * as new data can not be gauranteed to have items at the same indexes in the new list.
     * 
     * @param items New objects to display.
     */
    public void setItems(List<T> items) {
        model.setItems(items);
        // The sort is toggled so as to allow the table to refresh the
        // view per the sort order of the data
        table.getRowSorter().toggleSortOrder(1);
    }

    /**
     * Reads view rows, so rows hidden by the filter are not counted. An empty or fully filtered
     * table counts as all selected.
     */
    private boolean isAllRowItemSelected() {

        boolean isSelected = true;
        Object valueAt;
        int tableRowCount = table.getRowCount();
        for (int i = 0; i < tableRowCount; i++) {
            valueAt = table.getValueAt(i, 0);
            if (valueAt instanceof Boolean) {
                // This is a reference comparison. It holds because getValueAt always returns the
                // Boolean.TRUE or Boolean.FALSE constants for column 0.
                if (Boolean.TRUE != (Boolean) valueAt) {
                    isSelected = false;
                    break;
                }
            }
        }
        return isSelected;
    }

    /**
     * Set the items to be displayed in the table. This will clear any current selection
     * as new data can not be gauranteed to have items at the same indexes in the new list.
     * 
     * This function will not perform a toggleSortOrder so this is useful if the sort order
     * is handled by the callee.
     * 
     * @param items New objects to display.
     */
    public void setItemsWithoutToggleSort(List<T> items) {
        model.setItems(items);
    }

    /**
     * Clear the local cache of row items selected.  This is used when model
     * is changed by another class to keep the state of the model in sync.
     * Basically we clear the selected items cache and rely on the new update
     * to reset the selected items.
     */
    public void clearSelectionCache() {
        // Clears without calling itemSelected or firing table events.
        if (model != null && model.selected != null) {
            model.selected.clear();
        }
    }

    /**
     * Select the specified item.
     * 
     * @param item Specific object to select.
     */
    public void selectItem(T item) {
        model.selectItem(item);
    }

    /**
     * De-select the specified item.
     * 
     * @param item Specific object to de-select.
     */
    public void deselectItem(T item) {
        model.deselectItem(item);
    }

    /**
     * Return all of the items that are selected.
     * @return List of objects that are currently selected.
     */
    public List<T> getSelectedItems() {
        return model.getSelectedItems();
    }

    /**
     * Keeps items and selected in step: every value in selected is a valid index into items, and
     * setItems clears selected before replacing items.
     */
    private class PickTableModel<M> extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * The client defined column specifications for the table.
         */
        private ColumnDef[] columnDefs = null;

        /**
         * Interface implementation of the caller to notify of various events.
         */
        private ColumnEvent<T> columnEvent = null;

        /**
         * If true, then multiselect.
         */
        private boolean multi = false;

        /**
         * Data being managed for the table.
         */
        private List<T> items = new ArrayList<T>();

        /**
         * Indexes of the row items that are currently selected.
         */
        private List<Integer> selected = new ArrayList<Integer>();

        /**
         * Construct the table model with the specified column definitions.
         * @param columnDefs List of column definitions that define the column names,
         * and visible properties.
         * @param columnVal Implementation to handle events such
         * as selection and value retrieval.
         * @param multi True to allow more than one row to be selected at a time.
         */
        public PickTableModel(ColumnDef[] columnDefs, ColumnEvent<T> columnVal, boolean multi) {
            this.columnDefs = columnDefs;
            this.columnEvent = columnVal;
            this.multi = multi;
        }

        /**
         * Set the items to be displayed in the table. This will clear any current selection
         * as new data can not be gauranteed to have items at the same index in the new list.
         * @param items New objects to display.
         */
        public void setItems(List<T> items) {
            // We need to clear the selection list and for each item
            // selected, notify the caller that we are clearing it.
            List<Integer> selected = new ArrayList<Integer>(this.selected);
            this.selected.clear();
            for (Integer i : selected) {
                columnEvent.itemSelected(PickTable.this, this.items.get(i), false);
            }
            this.items.clear();
            // The caller's list is copied into the model's own list; passing null throws at
            // addAll.
            this.items.addAll(items);
            fireTableDataChanged();
        }

        /**
         * Return all of the items that are selected.
         * @return List of objects that are currently selected.
         */
        public List<T> getSelectedItems() {
            List<T> selectedItems = new ArrayList<T>(selected.size());
            for (Integer i : selected) {
                selectedItems.add(items.get(i));
            }
            return selectedItems;
        }

        /**
         * Select the specified item in the table.
         * @param item Specific object to select in the table model.
         */
        public void selectItem(T item) {
            // indexOf matches by equals and returns the first match, so among equal items only the
            // first can be selected this way. An item not in the list is ignored.
            int row = items.indexOf(item);
            if (row >= 0) {
                Integer r = row;
                // If only one item can be selected at the time then clear
                // the selected.
                if (!multi) {
                    // Clean out the selection list but save a copy so that we
                    // can notify that those items are no longer selected.
                    List<Integer> toClear = new ArrayList<Integer>(selected);
                    selected.clear();
                    for (Integer i : toClear) {
                        columnEvent.itemSelected(PickTable.this, items.get(i), false);
                        fireTableCellUpdated(i, 0);
                    }
                }
                // Guards against adding the same index twice in multi mode, so each selected row
                // is reported once.
                if (!selected.contains(r)) {
                    selected.add(r);
                    columnEvent.itemSelected(PickTable.this, items.get(r), true);
                    fireTableCellUpdated(row, 0);
                }
            }
        }

        /**
         * De-select the specified item from the table.
         * @param item Specific object to de-select.
         */
        public void deselectItem(T item) {
            int row = items.indexOf(item);
            if (row >= 0) {
                Integer r = row;
                if (selected.contains(r)) {
                    // Passing the boxed Integer calls List.remove(Object), which removes the
                    // matching index value; remove(int) would remove by position instead.
                    selected.remove(r);
                    columnEvent.itemSelected(PickTable.this, items.get(r), false);
                    fireTableCellUpdated(row, 0);
                }
            }
        }

        @Override
        public int getColumnCount() {
            // One extra column for selection.
            return columnDefs.length + 1;
        }

        @Override
        public String getColumnName(int column) {
            // The selection column has a blank header.
            return (column == 0) ? "" : columnDefs[column - 1].text;
        }

        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // First column is always selection.
            return (col == 0) ? true : columnEvent.isEditable(PickTable.this, items.get(row), col - 1);
        }

        @Override
        public Object getValueAt(int row, int col) {
            Object value = null;
            // Rows past the end return null.
            if (row < getRowCount()) {
                // First column is always selected column.
                if (col == 0) {
                    // True if the row is in the selection list.
                    value = selected.contains(row) ? Boolean.TRUE : Boolean.FALSE;
                }
                else {
                    value = columnEvent.getValue(PickTable.this, items.get(row), col - 1);
                }
            }
            return value;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            if (row < getRowCount()) {
                // Col 0 is for selection only.
                if (col == 0) {
                    Integer r = row;
                    // We are updating the selection state.
                    if ((Boolean) value) {
                        // Select the row through the model's selection logic.
                        selectItem(items.get(row));
                    }
                    else {
                        // Deselected update.
                        if (selected.contains(r)) {
                            // r is boxed so this removes the value equal to row, not the element
                            // at position row.
                            selected.remove(r);
                            // Notify caller that the row is no longer selectd.
                            columnEvent.itemSelected(PickTable.this, items.get(r), false);
                            fireTableCellUpdated(row, col);
                        }
                    }
                }
                else {
                    // Update the value in the table and notify the caller.
                    columnEvent.setValue(PickTable.this, items.get(row), col - 1, value);
                    fireTableCellUpdated(row, col);
                }
            }
            // Any cell change may alter the all-selected state, so the header box is resynced.
            if (headerRenderer != null) {
                setHeaderRendererSelect(isAllRowItemSelected());
            }
        }
    }

    /**
     * Editor for the single-selection radio button column; it always reports
     * a selected value.
     */
    private class RadioButtonEditor extends AbstractCellEditor implements TableCellEditor, ItemListener {
        private static final long serialVersionUID = 1L;

        private JRadioButton button;

        public RadioButtonEditor() {
            button = new JRadioButton();
            button.setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * The listener is attached only while an edit is in progress, and it is detached when the
         * value is read.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column) {
            button.addItemListener(this);
            button.setSelected(true);
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            button.removeItemListener(this);
            return Boolean.TRUE;
        }

        // Stop editing as soon as the button changes state.
        public void itemStateChanged(ItemEvent e) {
            // Stopping the edit makes the table read getCellEditorValue, so the model receives
            // Boolean.TRUE for this row.
            super.fireEditingStopped();
        }
    }

    /**
     * A header renderer is only painted, never clicked. Clicks are caught by a mouse listener on
     * the header and replayed through doClick, which fires actionPerformed and then selectAll.
     */
    public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer, ActionListener {
        private static final long serialVersionUID = -1764498926393728887L;
        protected int column;
        protected boolean mousePressed = false;
        protected String text;
        private JLabel hiddenLabel;

        public CheckBoxRenderer(String text) {
            this.text = text;
            addActionListener(this);
            hiddenLabel = new JLabel();
            // Uses the enclosing table, so this must be built after the constructor has created
            // the table.
            TableColumn column = table.getColumnModel().getColumn(0);
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    JTableHeader header = (JTableHeader) e.getSource();
                    JTable tableView = header.getTable();
                    TableColumnModel columnModel = tableView.getColumnModel();
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = tableView.convertColumnIndexToModel(viewColumn);
                    // Reacts only to single clicks over the first view column; a click outside
                    // every column gives -1 and is ignored.
                    if (viewColumn == 0 && e.getClickCount() == 1 && column != -1) {
                        doClick();
                    }
                }
            });

            column.setHeaderRenderer(this);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            setHorizontalAlignment(SwingConstants.CENTER);
            this.column = column;
            setToolTipText(text);
            // When hidden, an empty label is painted in place of the check box.
            return isVisible() ? this : hiddenLabel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // doClick has already toggled the box, so isSelected is the new state to apply to
            // every visible row.
            boolean checked = isSelected();
            selectAll(checked);
        }

        public void setVisible(boolean aFlag) {
            super.setVisible(aFlag);
            // Changing a header renderer does not repaint the header by itself, so it is repainted
            // here.
            table.getTableHeader().repaint();
        }

        public void setSelected(boolean b) {
            super.setSelected(b);
            // Repaint so the header shows the new check state.
            table.getTableHeader().repaint();
        }
    }

    public CustomSortableDataTable getTable() {
        return table;
    }

    /**
     * Works on view rows only, so rows hidden by the filter are left unchanged; table.setValueAt
     * maps each view row to its model row. Each call also resyncs the header check box, once per
     * row.
     */
    protected void selectAll(boolean checked) {
        int tableRowCount = table.getRowCount();
        for (int i = 0; i < tableRowCount; i++) {
            table.setValueAt(checked, i, 0);
        }
    }

    /**
     * Called by the filter box when the visible rows change; the header box is resynced against
     * the rows now shown.
     */
    public class FilterInterfaceImpl implements TableRowFilterTextBox.FilterInterface {
        public void doAction() {
            if (headerRenderer != null) {
                setHeaderRendererSelect(isAllRowItemSelected());
            }
        }

    }

}
