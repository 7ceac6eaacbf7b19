/*
 * Extends a Swing table for the QC editor so that its columns are set up, shown and hidden from an
 * AbstractQCTableDataModel, and the sort state is drawn in the header. setModel drives the setup:
 * given such a model, it initializes each column's renderers and widths. It then builds a
 * right-click header menu with one check item per available column and hides the columns that are
 * not visible by default. Header clicks go through TableHeaderListener, which opens that menu,
 * toggles selection of all rows from the "Select" column, or toggles sorting on the clicked model
 * column. When the sort order changes, sorterChanged writes arrow icons and priority numbers into
 * the header values and notifies the registered QCTableSortListener objects.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.editor.ui.QCTableSortEvent;
import com.zennerel.pacs.qc.editor.ui.QCTableSortListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * This is an extension to JTable which :- 1. Adds a header menu to the table
 * which allows users to customize the columns of the table. 2. Checkbox value
 * is managed externally (at the model) and not at the rowrenderer. 3. Hides
 * certain columns which need to be used only as context in the model.
 */
public class QCTable extends JTable
{
    private static final long serialVersionUID = 1L;

    /** All of the columns defined by the data model. */
    public ArrayList<TableColumn> itsHeaderColumnList;

    public static final int DEFAULT_THUMBNAIL_WIDTH = 64;

    /** Menu items of the header right-click menu, one per available column. */
    protected ArrayList<TableColumnMenuItem> itsHeaderMenuItemList;

    public QCTable()
    {
        // The JTable constructor already calls this class's setModel override with a default
        // model. That model is not an AbstractQCTableDataModel, so no column menu is built here
        // and itsDataModel stays null until a QC model is set.
        super();
        init();
        setAutoscrolls(false);
        itsSortChangeListener = new ArrayList<QCTableSortListener>();
    }

    /** Right-click menu of the column headers. */
    protected ResultTablePopupMenu itsHeaderRightClickMenu;

    /**
     * Model row index drawn in the highlight colour; -1 means no row. It is reset on every
     * setModel call and set by highLightRow.
     */
    private int itsRowToBeHighlighted = -1;

    /**
     * Once a QC model is set, this is the same object as the table's model; the class reads column
     * alignment, widths, visibility and row selection through it.
     */
    protected AbstractQCTableDataModel itsDataModel;

    protected TableHeaderListener itsTableHeaderListener;

    /**
     * Listeners are kept and notified in registration order.
     */
    protected final List<QCTableSortListener> itsSortChangeListener;

    /**
     * Loaded once and shared by every table instance; sorterChanged puts them on the header
     * renderers.
     */
    private static ImageIcon itsUpArrow = ImageLoader
            .getImageIcon("ascendingArrowIcon.png");
    private static ImageIcon itsDownArrow = ImageLoader.getImageIcon("descendingArrowIcon.png");
    /** Local instance of log4j */
    private static final Logger itsLogger = Logger.getLogger(QCTable.class);

    protected class TableHeaderListener extends MouseAdapter
    {
        private JTable itsTable;

        public TableHeaderListener(JTable theTable)
        {
            super();
            itsTable = theTable;
        }

        @Override
        public void mouseClicked(MouseEvent theEvent)
        {
            // Right-click opens the column menu whatever the model is; the left-click branch below
            // does nothing until a QC model has been set.
            if (SwingUtilities.isRightMouseButton(theEvent))
            {
                processColumnHeaderEvent(theEvent);
            } else
            {// Let the header have a chance to sort the column.
                if (itsDataModel != null)
                {
                    RowSorter<? extends TableModel> aTableSorter = itsTable
                            .getRowSorter();
                    JTableHeader aTableHeader = getTableHeader();
                    if (!aTableHeader.isEnabled())
                    {
                        return;
                    }
                    // Only odd click counts pass. A double click therefore toggles once (count 1)
                    // and ignores its second click (count 2), while a third rapid click (count 3)
                    // reaches the checks below.
                    if (theEvent.getClickCount() % 2 == 1
                            && SwingUtilities.isLeftMouseButton(theEvent)
                            && itsTable != null)
                    {
                        int columnIndex = aTableHeader.columnAtPoint(theEvent
                                .getPoint());

                        if (columnIndex != -1)
                        {
                            // clicking the Select column toggles the selection of all rows
                            if (itsTable.getColumnName(columnIndex).equals("Select"))
                            {
                                // The count is already odd here; requiring exactly 1 stops a
                                // triple click on Select from toggling again.
                                if (theEvent.getClickCount() == 1
                                        && columnIndex != -1)
                                {
                                    // If every row is selected this clears all of them, otherwise
                                    // it selects all. With an empty model isAllCheckboxSelected
                                    // returns true, so false is passed.
                                    applySelectionForAllRows(!isAllCheckboxSelected());
                                }
                            } else
                            // rest all columns
                            {
                                // The header reports a view index, while the model and the sorter
                                // work with model indices. The Select name check above uses the
                                // view index, and the conversion happens only after it.
                                columnIndex = itsTable
                                        .convertColumnIndexToModel(columnIndex);
                                if (!itsDataModel
                                        .isThumbnailColumn(columnIndex)) // Don't allow sorting on
                                // thumbnail column.
                                {
                                    // The QC sorter also receives the Ctrl key state; any other
                                    // sorter gets the plain one-argument toggle.
                                    if (aTableSorter instanceof AbstractQCTableDataModel.QCTableRowSorter)
                                    {
                                        ((AbstractQCTableDataModel.QCTableRowSorter) aTableSorter)
                                                .toggleSortOrder(columnIndex,
                                                        theEvent.isControlDown());
                                    } else
                                    {
                                        aTableSorter
                                                .toggleSortOrder(columnIndex);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Extension of the JPopupMenu class which stores the current column index
     * correctly
     */
    protected class ResultTablePopupMenu extends JPopupMenu
    {
        private static final long serialVersionUID = 5502242438319736794L;

		/**
		 * View index of the column under the last right-click; -1 until the menu is first shown.
		 */
		private int itsColumnIndex = -1;

        public int getCurrentColumnIndex()
        {
            return itsColumnIndex;
        }

        // Override to set the column Index properly
        @Override
        public void show(Component theInvoker, int theX, int theY)
        {
            // The column is recorded before showing so menu items can read it through
            // getCurrentColumnIndex. A click right of the last column gives -1, and no menu
            // appears, but the stored index is still overwritten with -1.
            itsColumnIndex = getColumnModel().getColumnIndexAtX(theX);
            if (itsColumnIndex != -1)
            {
                super.show(theInvoker, theX, theY);
            } else
            {
                itsLogger
                        .warn("There is no column for the clicked X position.");
            }
        }
    }

    /**
     * Header menu item which shows or hides its table column.
     */
    protected class TableColumnMenuItem extends JCheckBoxMenuItem
            implements ActionListener
    {

        private static final long serialVersionUID = 1L;
        private TableColumn itsTableColumn;

        /** Stores TableColumn */
        public TableColumnMenuItem(TableColumn theTableColumn)
        {
            super();
            itsTableColumn = theTableColumn;
            // The label is fixed at construction, so later header changes, such as the priority
            // prefix added by sorterChanged, do not alter it.
            setText(itsTableColumn.getHeaderValue().toString());
            addActionListener(this);
            // This reflects visibility at creation; initColumnHeaderMenu later corrects it through
            // updateRightClickHeaderMenu after hiding columns.
            setSelected(QCTable.this.isVisible(itsTableColumn));
        }

        /* Fired when a selection is made in the right-click header menu */
        public void actionPerformed(ActionEvent e)
        {
            if (isSelected())
            {
                // A re-shown column is inserted just right of the column that was right-clicked to
                // open the menu, not at its former position.
                showColumn(itsTableColumn,
                        itsHeaderRightClickMenu.getCurrentColumnIndex());

            } else
            {
                hideColumn(itsTableColumn);
            }
            // Both values are null, so Component.firePropertyChange does not suppress the event as
            // unchanged, and "columnMoved" listeners learn of the new layout.
            QCTable.this.firePropertyChange("columnMoved", null, null);
        }
    }

    /**
     * Header renderer for the Select column, installed by showColumns; it draws a check box that
     * is checked when all rows are selected.
     */
    class BooleanHeaderRenderer extends JCheckBox implements TableCellRenderer
    {

        private static final long serialVersionUID = -4784608032450102927L;

        public BooleanHeaderRenderer()
        {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setFocusable(false);
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(final MouseEvent e)
                {
                    setSelected(!isSelected());
                }
            });
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            // The state is read from the table on every render, so the header follows the row
            // selection. For a table that is not a QCEditorTable, the box keeps its last state.
            if (table instanceof QCEditorTable)
            {
                setSelected(((QCEditorTable) table).isAllCheckboxSelected());
            }
            return this;
        }
    }

    /**
     * initColumn installs one per column with the model's alignment. It ignores selection and
     * focus, so the icon and icon gap that sorterChanged sets on it persist between repaints.
     */
    protected static class TableHeaderRenderer extends DefaultTableCellRenderer
            implements javax.swing.plaf.UIResource
    {

        private static final long serialVersionUID = 1L;

        /**
         * One font shared by all header renderers.
         */
        private static Font itsDefaultFont = new Font("Arial", Font.BOLD, 12);

        public TableHeaderRenderer(int theAlignment)
        {
            super();
            setName("TableHeader.renderer");
            setHorizontalAlignment(theAlignment);
            setOpaque(true);
            setFont(itsDefaultFont);

        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column)
        {
            setValue(value);
            return this;
        }
    }

    /**
     * Every cell is painted opaque. Its background comes from the view row's parity and the light
     * or dark UI setting, then is overridden for the highlighted or model-selected row. For
     * example, view row 4 in the dark UI gets (62, 62, 62), or (102, 102, 102) if its model row is
     * selected.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer theRenderer,
            int theRow, int theColumn)
    {
        Component aComponent;
        aComponent = super.prepareRenderer(theRenderer, theRow, theColumn);
        if (aComponent instanceof JLabel)
        {
            JLabel aLabel = (JLabel) aComponent;
            // Alignment is looked up by model column, so it stays with the column when columns are
            // moved or hidden.
            aLabel.setHorizontalAlignment(itsDataModel
                    .getColumnAlignment(convertColumnIndexToModel(theColumn)));
        }
        ((JComponent) aComponent).setOpaque(true);

        // Parity uses the view row, so the banding stays regular after sorting.
        if (theRow % 2 == 0)
        {
            if (LookAndFeelManager.useLightUI())
            {
                aComponent.setBackground(new Color(231, 231, 231));
            } else
            {
                aComponent.setBackground(new Color(62, 62, 62));
            }
        } else
        {
            if (LookAndFeelManager.useLightUI())
            {
                aComponent.setBackground(new Color(211, 211, 211));
            } else
            {
                aComponent.setBackground(new Color(51, 51, 51));
            }
        }
        // itsRowToBeHighlighted and row selection are both compared with the model row.
        if ((itsRowToBeHighlighted == convertRowIndexToModel(theRow))
                || ((itsDataModel
                        .isRowSelected(convertRowIndexToModel(theRow)))))
        {
            // In the light UI the highlight colour equals the odd-row colour, so a highlighted odd
            // row looks unchanged there.
            if (LookAndFeelManager.useLightUI())
            {
                aComponent.setBackground(new Color(211, 211, 211));
            } else
            {
                aComponent.setBackground(new Color(102, 102, 102));
            }
        }
        return aComponent;
    }

    protected void init()
    {
        setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
        // With autoresize off, columns keep the widths set in initColumn instead of being shrunk
        // to fit the viewport.
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (!LookAndFeelManager.useLightUI())
        {
            setGridColor(new Color(56, 56, 56));
            setForeground(Color.white);
            setSelectionBackground(new Color(79, 79, 79));
        }

        // The selection foreground is white in both UI modes, unlike the dark-only colours above.
        setSelectionForeground(Color.white);

        getTableHeader().setFont(
                WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
        getTableHeader().setForeground(new Color(204, 204, 204));

        // UIManager.put changes a process-wide default, so the border applies to other tables that
        // read this key, not only to this one.
        UIManager.put("Table.focusSelectedCellHighlightBorder", new EmptyBorder(
                5, 5, 5, 5));
    }

    /* Initialize the right-click menu for the column headers */
    protected void initColumnHeaderMenu()
    {
        // The header listener is added only once, even though setModel rebuilds the menu and lists
        // for each new model.
        if (itsTableHeaderListener == null)
        {
            itsTableHeaderListener = new TableHeaderListener(this);
            tableHeader.addMouseListener(itsTableHeaderListener);
        }
        itsHeaderRightClickMenu = new ResultTablePopupMenu();
        itsHeaderMenuItemList = new ArrayList<TableColumnMenuItem>();
        // now go through all of the defined columns and draw the right click
        // menu
        int aColumnCount = itsDataModel.getColumnCount();
        // Holds every model column in model order, including those about to be hidden, because a
        // hidden column can no longer be reached through the column model.
        itsHeaderColumnList = new ArrayList<TableColumn>(aColumnCount);
        for (int aColumnIndex = 0; aColumnIndex < aColumnCount; aColumnIndex++)
        {
            // The lookup is by column identifier, which defaults to the header value set from the
            // model column name. It therefore works only while every column is still in the column
            // model, before any hiding below, and it assumes distinct names. getColumn throws
            // IllegalArgumentException for a name it cannot find.
            TableColumn aColumn = getColumn(itsDataModel
                    .getColumnName(aColumnIndex));
            itsHeaderColumnList.add(aColumn);
            TableColumnMenuItem aMenuItem = new TableColumnMenuItem(aColumn);
            // A non-removable column still gets a menu item, but a disabled one, so its check
            // state cannot be toggled.
            aMenuItem.setEnabled(itsDataModel.isColumnRemovable(aColumn
                    .getModelIndex()));
            // Only available columns get a menu item. Unavailable ones are always hidden below, so
            // the menu offers no way to show them.
            if (itsDataModel.isAvailable(aColumnIndex))
            {
                itsHeaderRightClickMenu.add(aMenuItem);
                itsHeaderMenuItemList.add(aMenuItem);
            }
            // Force an initial hide of the defined column.
            if (!(itsDataModel.getDefaultVisibility(aColumnIndex) && itsDataModel
                    .isAvailable(aColumnIndex)))
            {
                // A column starts visible only when it is both available and visible by default.
                hideColumn(aColumn);
            }
        }
        // Corrects the check marks, which were set while every column was still visible.
        updateRightClickHeaderMenu();
    }

    /** Shows the defined column, at the position of its model index if there is one. */
    public void showColumn(TableColumn theColumn)
    {
        // Visible columns are scanned by identity, and a column already shown is left where it is.
        // Example: with 5 visible columns, a column with model index 2 is appended at view index 5
        // and then moved to 2. With model index 7 the size check fails and the column stays last.
        if (columnModel != null)
        {
            boolean aModelHasColumn = false;
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements())
            {
                if (aColumns.nextElement() == theColumn)
                {
                    aModelHasColumn = true;
                }
            }
            if (!aModelHasColumn)
            {
                getColumnModel().addColumn(theColumn);
                int aModelIndex = theColumn.getModelIndex();
                if (aModelIndex < getColumnCount())
                {
                    getColumnModel().moveColumn(getColumnCount() - 1,
                            aModelIndex);
                }
            }
        }
    }

    /** Shows the defined column, right after the given column index. */
    public void showColumn(TableColumn theColumn, int theColumnIndex)
    {
        // Same presence check as above, but the column is appended and then moved to
        // theColumnIndex + 1; right-clicking view column 1 puts it at view index 2. theColumnIndex
        // must be a current view index, or moveColumn throws IllegalArgumentException.
        if (columnModel != null)
        {
            boolean aModelHasColumn = false;
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements())
            {
                if (aColumns.nextElement() == theColumn)
                {
                    aModelHasColumn = true;
                }
            }
            if (!aModelHasColumn)
            {
                getColumnModel().addColumn(theColumn);
                getColumnModel().moveColumn(getColumnCount() - 1,
                        theColumnIndex + 1);
            }
        }
    }

    /**
     * Given an array of Column Names. This method "shows" only the columns that
     * match these names, in the order in dictated by the array.
     * 
     */
    public void showColumns(String[] theHeaderValues)
    {
        // Requires initColumnHeaderMenu to have built itsHeaderMenuItemList. Only columns with a
        // menu item are removed and re-added, so any other visible column keeps its place ahead of
        // them. Null names and names matching no column are skipped, and unnamed menu columns stay
        // hidden. Example: {"Date", "Name"} leaves only those two menu columns visible, with Date
        // first.
        if (columnModel != null)
        {
            Iterator<TableColumnMenuItem> aColumnIterator = itsHeaderMenuItemList
                    .iterator();
            TableColumn[] aTableColumns = new TableColumn[itsHeaderMenuItemList
                    .size()];
            final JTableHeader aTableHeader = getTableHeader();
            int anIndex = 0;
            while (aColumnIterator.hasNext())
            {
                TableColumn nextElement = aColumnIterator
                        .next().itsTableColumn;
                // The Select column gets a fresh check-box renderer and a model listener that
                // repaints the header, so the header check box updates when row data changes.
                if (nextElement != null && nextElement.getHeaderValue().equals("Select"))
                {
                    nextElement.setHeaderRenderer(new BooleanHeaderRenderer());
                    getModel().addTableModelListener(new TableModelListener()
                    {
                        public void tableChanged(TableModelEvent e)
                        {
                            aTableHeader.repaint();
                        }
                    });
                }
                // Columns are collected whether visible or hidden; removeColumn below ignores a
                // column that is not in the column model.
                aTableColumns[anIndex++] = nextElement;
            }
            for (int aTableColumnIndex = 0; aTableColumnIndex < aTableColumns.length; aTableColumnIndex++)
            {
                getColumnModel().removeColumn(
                        aTableColumns[aTableColumnIndex]);
            }
            for (int aHeaderValueIndex = 0; aHeaderValueIndex < theHeaderValues.length; aHeaderValueIndex++)
            {
                for (int aTableColumnIndex = 0; aTableColumnIndex < aTableColumns.length; aTableColumnIndex++)
                {
                    if (theHeaderValues[aHeaderValueIndex] != null
                            && theHeaderValues[aHeaderValueIndex]
                                    .equals(aTableColumns[aTableColumnIndex]
                                            .getHeaderValue()))
                    {
                        // break stops at the first column with that header value.
                        getColumnModel().addColumn(
                                aTableColumns[aTableColumnIndex]);
                        break;
                    }
                }
            }
        }
        // Runs even without a column model so the check marks keep matching visibility.
        updateRightClickHeaderMenu();
    }

    protected void updateRightClickHeaderMenu()
    {
        // The list is null until initColumnHeaderMenu has run.
        if (itsHeaderMenuItemList != null)
        {
            for (TableColumnMenuItem aMenuItem : itsHeaderMenuItemList)
            {
                aMenuItem.setSelected(isVisible(aMenuItem.itsTableColumn));
            }
        }
    }

    /**
     * Returns true if the passed in column is visible.
     */
    public boolean isVisible(TableColumn theColumn)
    {
        // The comparison is by identity, not equals; a different TableColumn with the same header
        // does not count.
        Enumeration<TableColumn> aColumns = getColumnModel().getColumns();
        while (aColumns.hasMoreElements())
        {
            if (aColumns.nextElement() == theColumn)
            {
                return true;
            }
        }
        return false;
    }

    /** Hides the defined column */
    public void hideColumn(TableColumn theColumnToRemove)
    {
        // Removing a column that is already hidden leaves the model unchanged. The TableColumn
        // stays in itsHeaderColumnList and in its menu item, so it can be shown again.
        getColumnModel().removeColumn(theColumnToRemove);
    }

    /** Encapsulates the display menu in a standard function in the resultTable. */
    public void processColumnHeaderEvent(MouseEvent theEvent)
    {
        // Show the popup menu.
        if (theEvent.getSource() == tableHeader)
        {
            // The popup's show override records the clicked column before displaying.
            itsHeaderRightClickMenu.show(tableHeader, theEvent.getX(),
                    theEvent.getY());
        }
    }

    // @see javax.swing.JTable#setModel(javax.swing.table.TableModel)
    @Override
    public void setModel(TableModel theDataModel)
    {
        // A plain setModel clears the old selection and runs the series-loading hook.
        setModel(theDataModel, false, false);
    }

    /**
     * A new model object triggers the full column setup, while the same object only fires a
     * data-changed event so the view refreshes. theRetainSelectionFlag keeps the previous
     * selection, and skipLoadSeries suppresses loadSeriesIfRequired.
     */
    public void setModel(TableModel theDataModel, boolean theRetainSelectionFlag,
                         boolean skipLoadSeries)
    {
        try
        {
            itsRowToBeHighlighted = -1;
            if (dataModel != theDataModel)
            {
                // With autoCreateColumnsFromModel on (JTable's default), this recreates the
                // columns from the new model, so the setup below works on fresh columns in model
                // order.
                super.setModel(theDataModel);
                if (dataModel instanceof AbstractQCTableDataModel)
                {
                    if ((itsDataModel != null) && (!theRetainSelectionFlag))
                    {
                        // Runs before itsDataModel is reassigned, while the old model is still
                        // current.
                        applySelectionForAllRows(false);
                    }
                    itsDataModel = (AbstractQCTableDataModel) dataModel;
                    // initColumns must run before the header menu. The menu hides columns, and
                    // initColumns treats view index as model index, which holds only while every
                    // fresh column is still in place.
                    initColumns();
                    initColumnHeaderMenu();
                }
                if (itsDataModel != null)
                {
                    AbstractQCTableDataModel.QCTableRowSorter aTableSorter = itsDataModel.getTableSorter();
                    // The model supplies its own sorter, which the header listener and
                    // sorterChanged then work through.
                    setRowSorter(aTableSorter);
                    // A single-row result is selected automatically.
                    if (itsDataModel.getRowCount() == 1)
                    {
                        applySelectionForAllRows(true);
                    }
                    if (!skipLoadSeries)
                    {
                        loadSeriesIfRequired(itsDataModel.getRowCount());
                    }
                }
            } else
            {
                itsDataModel.fireTableDataChanged();
            }
        } catch (Exception e)
        {
            // A failure during setup is logged, and the model still fires a data change so the
            // table repaints.
            itsLogger.warn("Exception occured", e);
            itsDataModel.fireTableDataChanged();
        }
    }

    protected void initColumns()
    {
        // Iterates the visible columns; right after a model change they match the model columns
        // one to one.
        for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++)
        {
            initColumn(aColumnIndex);
        }
    }

    protected void initColumn(int theColumnIndex)
    {
        // theColumnIndex serves as the view index into the column model and as the model index for
        // the metadata calls.
        TableColumn aColumn = columnModel.getColumn(theColumnIndex);
        aColumn.setHeaderRenderer(new TableHeaderRenderer(itsDataModel
                .getColumnAlignment(theColumnIndex)));
        aColumn.setCellRenderer(itsDataModel.getCellRenderer(theColumnIndex));
        int aMinWidth = itsDataModel.getMinWidth(theColumnIndex);
        // A value of -1 from the model keeps the Swing default.
        if (aMinWidth != -1)
        {
            aColumn.setMinWidth(aMinWidth);
        }
        int aMaxWidth = itsDataModel.getMaxWidth(theColumnIndex);
        if (aMaxWidth != -1)
        {
            aColumn.setMaxWidth(aMaxWidth);
        }
        int aWidth = itsDataModel.getWidth(theColumnIndex);
        if (aWidth != -1)
        {
            // Min and max are set first because TableColumn.setWidth clamps to them; with min 40,
            // max 200 and width 300 the column ends up 200 wide.
            aColumn.setWidth(aWidth);
        }
    }

    public void highLightRow(String theUID)
    {
        // Only series models map a UID to a row; for other models the call does nothing.
        if (itsDataModel instanceof QCStudySeriesDataModel)
        {
            // One is subtracted from the returned row number; a returned 0 gives -1, which matches
            // no model row in prepareRenderer.
            itsRowToBeHighlighted = ((QCStudySeriesDataModel) itsDataModel)
                    .getRowNumberforSeries(theUID) - 1;
            // A data-change event repaints every row with the new highlight.
            itsDataModel.fireTableDataChanged();
        }
    }

    @Override
    public void sorterChanged(RowSorterEvent theEvent)
    {
        // Counts the keys that get a priority prefix: 1 for the primary key, 2 for the next, and
        // so on.
        int aSortOrder = 0;
        super.sorterChanged(theEvent);
        // Only sort-order changes update the header; other sorter events leave it alone.
        if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
        {
            List<? extends RowSorter.SortKey> aSortKeys = getRowSorter()
                    .getSortKeys();
            // Clears icons and priority prefixes from every visible column except Select. Select's
            // header renderer is a check box, not a DefaultTableCellRenderer, so the cast would
            // fail on it.
            for (int aColumnIndex = 0; aColumnIndex < getColumnCount(); aColumnIndex++)
            {
                TableColumn aColumn = columnModel.getColumn(aColumnIndex);
                if (!aColumn.getHeaderValue().equals("Select"))
                {
                    ((DefaultTableCellRenderer) aColumn.getHeaderRenderer())
                            .setIcon(null);
                    // The pattern removes leading digits together with the whitespace that
                    // follows them, e.g. "2      Date" becomes "Date".
                    aColumn.setHeaderValue(aColumn.getHeaderValue().toString()
                            .replaceFirst("^[0-9]*\\s+", ""));
                }
            }
            // Headers are marked and listeners notified only when there is at least one key and no
            // more keys than visible columns.
            if (aSortKeys != null && aSortKeys.size() > 0
                    && aSortKeys.size() <= getColumnCount())
            {
                for (int aKey = 0; aKey < aSortKeys.size(); aKey++)
                {
                    RowSorter.SortKey aSortKey = aSortKeys.get(aKey);
                    int aViewIndex = convertColumnIndexToView(aSortKey
                            .getColumn());
                    // A key on a hidden column has no view index and is skipped without using up a
                    // priority number.
                    if (aViewIndex == -1)
                    {
                        continue;
                    }
                    TableColumn aColumn = columnModel.getColumn(aViewIndex);
                    Icon aSortIcon = null;
                    switch (aSortKey.getSortOrder())
                    {
                    // Example: keys [Date ascending, Name descending] give "1      Date" with the
                    // up arrow and "2      Name" with the down arrow. Any old prefix is stripped
                    // first, so numbers never stack.
                    case ASCENDING:
                        aSortIcon = itsUpArrow;
                        ((DefaultTableCellRenderer) aColumn.getHeaderRenderer())
                                .setIconTextGap(-20);
                        aColumn.setHeaderValue((++aSortOrder)
                                + "      "
                                + aColumn
                                        .getHeaderValue()
                                        .toString()
                                        .replaceFirst(
                                                "^[0-9]*\\s+", ""));
                        break;
                    case DESCENDING:
                        aSortIcon = itsDownArrow;
                        ((DefaultTableCellRenderer) aColumn.getHeaderRenderer())
                                .setIconTextGap(-20);
                        aColumn.setHeaderValue((++aSortOrder)
                                + "      "
                                + aColumn
                                        .getHeaderValue()
                                        .toString()
                                        .replaceFirst(
                                                "^[0-9]*\\s+", ""));
                        break;
                    // An unsorted key gets neither icon nor number and does not advance the count.
                    case UNSORTED:
                        aSortIcon = null;
                        break;
                    }
                    ((DefaultTableCellRenderer) aColumn.getHeaderRenderer())
                            .setIcon(aSortIcon);
                }
                notifySortingChangeListener();
            }
        }
    }

    protected void notifySortingChangeListener()
    {
        // The event carries the table type and the sorter's current keys. An exception from one
        // listener is logged, so the remaining listeners are still called.
        QCTableSortEvent aEvent = new QCTableSortEvent(getModelType(),
                getRowSorter().getSortKeys());
        for (QCTableSortListener aListener : itsSortChangeListener)
        {
            try
            {
                aListener.sorterPerformed(aEvent);
            } catch (Exception anException)
            {
                itsLogger.error("Error in notifying the listener"
                        + aListener);
            }
        }
    }

    /**
     * Empty here, so the calls from setModel and from a Select header click have no effect unless
     * a subclass overrides this method.
     */
    public void applySelectionForAllRows(boolean theFlag)
    {

    }

    /**
     * Empty here; setModel passes the new model's row count unless told to skip.
     */
    public void loadSeriesIfRequired(int theRowCount)
    {

    }

    protected boolean isAllCheckboxSelected()
    {
        // When the model has no rows the loop never runs, so the result is true.
        int aRowCount = getModel().getRowCount();
        for (int anIndex = 0; anIndex < aRowCount; anIndex++)
        {
            if (!itsDataModel.isRowSelected(convertRowIndexToView(anIndex)))
            {
                return false;
            }
        }
        return true;
    }

    protected QCEditorTable.QCTableType getModelType()
    {
        // Any other model, including a null one, maps to PATIENT_TABLE_MODEL.
        if (itsDataModel instanceof QCPatientStudyDataModel)
        {
            return QCEditorTable.QCTableType.STUDY_TABLE_MODEL;
        } else if (itsDataModel instanceof QCStudySeriesDataModel)
        {
            return QCEditorTable.QCTableType.SERIES_TABLE_MODEL;
        } else if (itsDataModel instanceof QCSeriesImageDataModel)
        {
            return QCEditorTable.QCTableType.IMAGE_TABLE_MODEL;
        } else
        {
            return QCEditorTable.QCTableType.PATIENT_TABLE_MODEL;
        }
    }

    public void addSortChangeListener(QCTableSortListener aListener)
    {
        // No duplicate check; a listener added twice is notified twice per sort change.
        itsSortChangeListener.add(aListener);
        itsLogger.info("Adding the" + aListener.getClass()
                + "object to the table");
    }
}
