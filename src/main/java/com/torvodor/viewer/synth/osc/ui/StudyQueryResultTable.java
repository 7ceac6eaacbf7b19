/*
 * Shows study search results in a Swing table whose columns, renderers, widths and alignment come
 * from a StudyQueryResultTableModel, with a right-click menu on the header for hiding and showing
 * columns. Hiding a column removes its TableColumn from the column model, while the menu items
 * keep a reference to it so it can be added back; updateRightClickHeaderMenu then syncs the check
 * marks with the column model. The constructor must run its setup in order, because the header
 * menu reads the columns that initColumns has configured. Other handlers draw sort arrows, stripe
 * rows, build per-button tooltips, set the cursor over action buttons, and scroll the enclosing
 * viewport while the header is dragged, sharing the last pointer x in itsMouseLocationXPoint.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.documentviewer.ReportViewerUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.table.TableWithCheckBoxColumn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * Showing the OSC search result.
 */
public class StudyQueryResultTable extends TableWithCheckBoxColumn {
    /**
     * Sort arrows shared by all instances; sorterChanged puts them on the header renderer of the
     * primary sort column.
     */
    private static ImageIcon upArrow = ImageLoader.getImageIcon("ascendingArrowIcon.png");
    private static ImageIcon downArrow = ImageLoader.getImageIcon("descendingArrowIcon.png");
    private static final long serialVersionUID = 1L;
    /**
     * Model given at construction, used for column metadata, alignment, the image column width and
     * row lookups in tooltips.
     */
    private StudyQueryResultTableModel itsDataModel;
    /**
     * Shown on a right click on the header; it records the view column under the click so that a
     * column re-shown from the menu is inserted there.
     */
    private ResultTablePopupMenu itsHeaderRightClickMenu;
    /**
     * One item for each column the model reports as available, in model order; each item keeps its
     * TableColumn while the column is hidden, which is how showColumns finds removed columns.
     */
    private ArrayList<TableColumnMenuItem> itsHeaderMenuItemList;
    /**
     * Set in initColumns by matching header values against the names of model columns 0, 1 and 12;
     * each stays null if no header matches.
     */
    private TableColumn itsSelectTableColumn;
    private TableColumn itsActionColumn;
    private TableColumn itsSeriesInfoColumn;
    private static final Logger itsLogger = Logger.getLogger(StudyQueryResultTable.class);
    public static final String COLUMNRESIZED = "columnResized";
    public static final String COLUMNMOVED = "columnMoved";
    private OSCMouseAdapter itsOSCMouseAdapter;
    /**
     * Screen x of the pointer at the previous header drag event; 0 means no anchor yet, and the
     * header mouse release resets it so the first drag event only records a position.
     */
    private int itsMouseLocationXPoint;
    /**
     * When false, header drags never scroll the viewport.
     */
    private boolean itsAutoScrollWhileMouseDrag;

    /**
     * Setting the table model so the table can be generated.
     */
    public StudyQueryResultTable(StudyQueryResultTableModel theTableModel) {
        // Defaults to scrolling the table while the header is dragged.
        this(theTableModel, true);
    }

    /**
     * Setting the table model and whether dragging the table header scrolls the table horizontally.
     */
    public StudyQueryResultTable(StudyQueryResultTableModel theTableModel, boolean isAutoScrollWhileMouseDrag) {
        // The superclass builds the TableColumns from the model; they must exist before
        // initColumns walks them.
        super(theTableModel);

        itsDataModel = theTableModel;
        // init later switches to AUTO_RESIZE_OFF, so that is the mode in force once construction
        // finishes.
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        initColumns();
        init();
        // Runs after initColumns so the menu item labels use the configured header values; columns
        // not shown by default are removed from the column model here.
        initColumnHeaderMenu();
        // The model supplies the sorter bound to this table; its sort changes arrive in
        // sorterChanged.
        setRowSorter(itsDataModel.getTableSorter(this));
        // Swing's own drag autoscroll is off; header drags scroll through notifyScrollAmount when
        // itsAutoScrollWhileMouseDrag is set.
        setAutoscrolls(false);
        initMouseListeners();
        this.itsAutoScrollWhileMouseDrag = isAutoScrollWhileMouseDrag;
        // With no grid and no cell spacing, the only cell separators are the borders drawn in
        // prepareRenderer.
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
    }

    /**
     * Initialize the table mouse listeners.
     */
    private void initMouseListeners() {
        // A single adapter handles both motion events, which set the cursor, and releases, which
        // drop the active editor.
        itsOSCMouseAdapter = new OSCMouseAdapter(this);
        addMouseMotionListener(itsOSCMouseAdapter);
        addMouseListener(itsOSCMouseAdapter);
    }

    /**
     * @see javax.swing.JTable#tableChanged()
     * @see javax.swing.event.TableModelEvent
     */
    @Override
    public void tableChanged(TableModelEvent theTableModelEvent) {
        // JTable's constructor calls tableChanged before itsDataModel is assigned, which the null
        // check covers. The minimum width goes to whichever column is rightmost in the view, which
        // showColumn(TableColumn, int) keeps as the "Image" column.
        super.tableChanged(theTableModelEvent);
        if (itsDataModel != null) {
            TableColumn column = this.columnModel.getColumn(this.columnModel.getColumnCount() - 1);
            column.setMinWidth(itsDataModel.getImageColumnWidth());
        }
    }

    /**
     * For each column, sets the header renderer, cell renderer and width limits from the model,
     * and applies a limit only when the model returns something other than -1, so -1 keeps the
     * Swing default. The loop uses the view index as the model index, which holds only because no
     * column has been moved or hidden yet.
     */
    private void initColumns() {
        for (int aColumnIndex = 0; aColumnIndex < this.getColumnCount(); aColumnIndex++) {
            TableColumn aColumn = columnModel.getColumn(aColumnIndex);
            aColumn.setHeaderRenderer(new TableHeaderRenderer(itsDataModel.getColumnAlignment(aColumnIndex)));
            aColumn.setCellRenderer(itsDataModel.getCellRenderer(aColumnIndex));
            int aMinWidth = itsDataModel.getMinWidth(aColumnIndex);
            if (aMinWidth != -1) {
                aColumn.setMinWidth(aMinWidth);
            }
            int aMaxWidth = itsDataModel.getMaxWidth(aColumnIndex);
            if (aMaxWidth != -1) {
                aColumn.setMaxWidth(aMaxWidth);
            }
            int aWidth = itsDataModel.getWidth(aColumnIndex);
            if (aWidth != -1) {
                aColumn.setWidth(aWidth);

            }
            // Special columns are found by header text. For example, the column whose header
            // equals getColumnName(1) becomes itsActionColumn; if one header matched several
            // names, the first branch would win.
            if (aColumn.getHeaderValue().equals(itsDataModel.getColumnName(0))) {
                itsSelectTableColumn = aColumn;
            } else if (aColumn.getHeaderValue().equals(itsDataModel.getColumnName(1))) {
                itsActionColumn = aColumn;
            } else if (aColumn.getHeaderValue().equals(itsDataModel.getColumnName(12))) {
                itsSeriesInfoColumn = aColumn;
            }
        }
        initCheckBoxColumn(true);
    }

    /**
     * Initialization of viewing the result records in the table.
     */
    private void init() {
        // Rows are 30 pixels high.
        this.setRowHeight(30);

        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Renderer and editor for the action cells
        this.setDefaultRenderer(OSCActionCommandList.class, new ActionCellRenderer());
        this.setDefaultEditor(OSCActionCommandList.class, new ActionCellEditor());

        // Renderer and editor for the patient name cells
        this.setDefaultRenderer(OSCPatientNameRenderer.class, new OSCActionCommandCellRenderer());
        this.setDefaultEditor(OSCPatientNameRenderer.class, new OSCActionCommandCellEditor());

        // Bold 12-point header text in a light grey.
        getTableHeader().setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
        getTableHeader().setForeground(new Color(204, 204, 204));

        // UIManager values are application-wide, so this empty focus border applies to every table
        // that reads the key afterwards, not only this one.
        UIManager.put("Table.focusSelectedCellHighlightBorder", new EmptyBorder(5, 5, 5, 5));

        UIManager.put("Table.focusSelectedCellHighlightBorder", new EmptyBorder(5, 5, 5, 5));

        // The JTable client property that ends editing when the table loses focus.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * Customizing every cell for what they contain.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer theRenderer,
            int theRow,
            int theColumn) {
        // Renderer components are reused for many cells, so the border, alignment and stripe
        // colour are set again on each call. In the light UI, each cell gets a one-pixel black
        // line on its top and left edges, which draws the grid; the dark UI uses two pixels of
        // horizontal padding instead.
        Component aComponent = super.prepareRenderer(theRenderer, theRow, theColumn);
        // Adding border to every column cell.
        if (aComponent instanceof JComponent) {
            if (LookAndFeelManager.useLightUI()) {
                ((JComponent) aComponent).setBorder(new MatteBorder(1, 1, 0, 0, Color.black));
            } else {
                ((JComponent) aComponent).setBorder(new EmptyBorder(0, 2, 0, 2));
            }
        }
        // Customize every cell alignment
        if (aComponent instanceof JLabel) {
            ((JLabel) aComponent).setHorizontalAlignment(itsDataModel.getColumnAlignment(convertColumnIndexToModel(theColumn)));
        }
        // Alternating colors on rows
        int aSelectedRow = getSelectedRow();
        // getSelectedRow returns the lowest selected row, and only that row keeps the renderer's
        // selection colour. In the dark UI, other rows alternate: for example, row 4 gets (62, 62,
        // 62) and row 5 gets (51, 51, 51). In the light UI, the background set by the superclass
        // is left unchanged.
        if (aSelectedRow != theRow) {
            if ((theRow % 2) == 0) {
                if (!LookAndFeelManager.useLightUI()) {
                    aComponent.setBackground(new Color(62, 62, 62));
                }
            } else {
                if (!LookAndFeelManager.useLightUI()) {
                    aComponent.setBackground(new Color(51, 51, 51));
                }
            }
        }
        return aComponent;
    }

    /**
     * The pop-up menu from header of the table. Allows users choose the properties if they appear or not.
     * 
     */
    private static class ResultTablePopupMenu extends JPopupMenu {
        private static final long serialVersionUID = -6707949502325814102L;
        /**
         * View index of the last header right click, or -1 before any click and after a click past
         * the last column.
         */
        private int aColumnIndex = -1;
        private StudyQueryResultTable itsTable;

        /**
         * StudyQueryResultTablePopupMenu constructor.
         * 
         * @param theTable - a current workspace table.
         */
        ResultTablePopupMenu(StudyQueryResultTable theTable) {
            assert theTable != null;
            itsTable = theTable;
        }

        @Override
        public void show(Component theInvoker, int theX, int theY) {
            // getColumnIndexAtX returns -1 to the right of the last column; in that case the menu
            // stays hidden and a warning is logged.
            aColumnIndex = itsTable.getColumnModel().getColumnIndexAtX(theX);
            if (aColumnIndex != -1) {
                super.show(theInvoker, theX, theY);
            } else {
                itsLogger.warn("There is no column for the clicked X position.");
            }
        }

        /**
         * Read by TableColumnMenuItem to choose where a re-shown column is inserted.
         */
        public int getCurrentColumnIndex() {
            return aColumnIndex;
        }
    }

    /**
     * Class to handle right click and mouse release in the table header(column header).
     */
    private class StudyQueryTableHeaderListener extends MouseAdapter {
        /**
         * Only right clicks open the column menu; left clicks are left to the header's own sorting
         * and dragging.
         */
        @Override
        public void mouseClicked(MouseEvent event) {
            if (SwingUtilities.isRightMouseButton(event)) {
                processColumnHeaderEvent(event);
            }
        }

        /**
         * Every header release fires COLUMNRESIZED, because PropertyChangeSupport fires when both
         * values are null. It also clears the drag anchor so the next drag starts from a fresh
         * position.
         */
        @Override
        public void mouseReleased(MouseEvent theE) {
            super.mouseReleased(theE);
            firePropertyChange(COLUMNRESIZED, null, null);
            itsMouseLocationXPoint = 0;
        }
    }

    /**
     * @see java.awt.event.MouseMotionAdapter
     */
    class TableHeaderMouseMotionListener extends MouseMotionAdapter {

        @Override
        public void mouseDragged(MouseEvent theMouseEvent) {
            // No scrolling happens while the header is resizing a column, so dragging a column
            // border only resizes; dragging a column to move it does scroll.
            if(itsAutoScrollWhileMouseDrag && null == getTableHeader().getResizingColumn()) {
                // MouseInfo.getPointerInfo can return null when no pointer is available; in that
                // case the event is ignored. Positions are in screen coordinates, not event
                // coordinates.
                PointerInfo aMousePointer = MouseInfo.getPointerInfo();
                if (aMousePointer != null) {
                    Point aMouseLocationOnScreen = aMousePointer.getLocation();
                    // For example, a previous x of 500 and a current x of 520 give a movement of
                    // +20 to notifyScrollAmount; the first event after a release only stores x.
                    if (itsMouseLocationXPoint != 0) {
                        int aMouseMovement = aMouseLocationOnScreen.x - itsMouseLocationXPoint;
                        notifyScrollAmount(aMouseMovement);
                    }
                    itsMouseLocationXPoint = aMouseLocationOnScreen.x;
                }
            }
        }
    }

    /**
     * Menu item for right click menu. Clicking this item toggles column visibility.
     */
    class TableColumnMenuItem extends JCheckBoxMenuItem implements ActionListener {
        private static final long serialVersionUID = 1L;
        private TableColumn itsTableColumn;

        /**
         * The item is labelled with the column's header value, and its check mark starts from the
         * column's current visibility.
         */
        public TableColumnMenuItem(TableColumn theTableColumn) {
            this.itsTableColumn = theTableColumn;
            setText(itsTableColumn.getHeaderValue().toString());
            addActionListener(this);
            setSelected(StudyQueryResultTable.this.isVisible(this.itsTableColumn));
        }

        /**
         * JCheckBoxMenuItem toggles its state before the action fires, so isSelected is the new
         * state. A checked column is inserted at the view index of the header column that was
         * right-clicked. Both branches fire COLUMNMOVED so listeners can store the layout.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (this.isSelected()) {
                showColumn(this.itsTableColumn, itsHeaderRightClickMenu.getCurrentColumnIndex());
            } else {
                hideColumn(itsTableColumn);
            }
            StudyQueryResultTable.this.firePropertyChange(COLUMNMOVED, null, null);
        }
    }

    /**
     * Opens right click menu for choosing properties to show
     */
    public void processColumnHeaderEvent(MouseEvent theEvent) {
        // Ignores events that come from any component other than this table's header.
        if (theEvent.getSource() == tableHeader){
            itsHeaderRightClickMenu.show(tableHeader, theEvent.getX(), theEvent.getY());
        }
    }

    /**
     * Initializes right click menu header and adds a right click listener to the column header.
     */
    private void initColumnHeaderMenu() {
        tableHeader.addMouseListener(new StudyQueryTableHeaderListener());
        tableHeader.addMouseMotionListener(new TableHeaderMouseMotionListener());
        tableHeader.addMouseMotionListener(new TableHeaderMouseMotionListener());
        itsHeaderRightClickMenu = new ResultTablePopupMenu(this);
        itsHeaderMenuItemList = new ArrayList<TableColumnMenuItem>();
        // Walks the model columns in order; getColumn looks each one up by identifier, so every
        // column must still be in the column model when it is reached.
        int aColumnCount = itsDataModel.getColumnCount();
        for (int aColumnIndex = 0; aColumnIndex < aColumnCount; aColumnIndex++) {
            TableColumn column = getColumn(itsDataModel.getColumnName(aColumnIndex));
            TableColumnMenuItem menuItem = new TableColumnMenuItem(column);
            // A column that cannot be removed still gets a menu item, but the item is disabled so
            // its visibility cannot be toggled.
            menuItem.setEnabled(itsDataModel.isColumnRemovable(column.getModelIndex()));
            // Unavailable columns get no menu item and are hidden, so neither the menu nor
            // showColumns can bring them back.
            if (itsDataModel.isAvailable(aColumnIndex)) {
                itsHeaderRightClickMenu.add(menuItem);
                itsHeaderMenuItemList.add(menuItem);
            }
            // A column is hidden when the model says it is not visible by default, or when it is
            // not available.
            if (!itsDataModel.getDefaultVisibility(aColumnIndex) == true || !itsDataModel.isAvailable(aColumnIndex)) {
                hideColumn(column);
            }
        }
        // The items were checked before the hiding above, so their check marks are refreshed here.
        updateRightClickHeaderMenu();
    }

    /**
     * Hides a column in jtable, note: TableColumn is not same as column header
     * 
     * @param theColumnToRemove
     */
    public void hideColumn(TableColumn theColumnToRemove) {
        // Removes only the view column; the data model and the TableColumn object stay intact, so
        // the column can be shown again.
        this.getColumnModel().removeColumn(theColumnToRemove);
    }

    public void hideAllColumns() {
        if (this.columnModel != null) {
            // Copy the columns first, removing while enumerating would skip columns
            List<TableColumn> aColumns = Collections.list(this.columnModel.getColumns());
            for (TableColumn aColumn : aColumns) {
                hideColumn(aColumn);
            }
        }
    }

    /**
     * Rebuilds the visible set in the order given by header text. Every menu-backed column is
     * removed, then matches are appended in array order. For example, {"Date", "Name"} puts Date,
     * then Name, after any remaining columns that have no menu item. Null entries and unknown
     * names are skipped, and only the first column with a matching header is used.
     */
    public void showColumns(String[] theHeaderValues) {
        if (this.columnModel != null) {
            Iterator<TableColumnMenuItem> aColumnIterator = this.itsHeaderMenuItemList.iterator();
            TableColumn[] aTableColumns = new TableColumn[itsHeaderMenuItemList.size()];
            int anIndex = 0;
            while (aColumnIterator.hasNext()) {
                TableColumn nextElement = aColumnIterator.next().itsTableColumn;
                aTableColumns[anIndex++] = nextElement;
            }

            for (int aTableColumnIndex = 0; aTableColumnIndex < aTableColumns.length; aTableColumnIndex++) {
                this.getColumnModel().removeColumn(aTableColumns[aTableColumnIndex]);
            }

            for (int aHeaderValueIndex = 0; aHeaderValueIndex < theHeaderValues.length; aHeaderValueIndex++) {
                for (int aTableColumnIndex = 0; aTableColumnIndex < aTableColumns.length; aTableColumnIndex++) {
                    if ((theHeaderValues[aHeaderValueIndex] != null)
                            && theHeaderValues[aHeaderValueIndex].equals(aTableColumns[aTableColumnIndex].getHeaderValue())) {
                        this.getColumnModel().addColumn(aTableColumns[aTableColumnIndex]);
                        break;
                    }
                }

            }
        }
        // The check marks are synced even when there is no column model.
        updateRightClickHeaderMenu();
    }

    /**
     * Shows a column in jtable, note: TableColumn is not same as column header
     * 
     * @param theColumn
     */
    public void showColumn(TableColumn theColumn) {
        // Identity scan, so a column is recognised only as the same TableColumn object. A missing
        // column is appended and then moved to the view index equal to its model index, if that
        // index is within range. For example, model index 3 with 6 columns after appending moves
        // to view index 3; model index 9 stays last.
        if (this.columnModel != null) {
            boolean aModelHasColumn = false;
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements()) {
                if (aColumns.nextElement() == theColumn) {
                    aModelHasColumn = true;
                }
            }
            if (!aModelHasColumn) {
                getColumnModel().addColumn(theColumn);
                int aModelIndex = theColumn.getModelIndex();
                if (aModelIndex < getColumnCount()) {
                    getColumnModel().moveColumn(getColumnCount() - 1, aModelIndex);
                }
            }
        }
    }

    /**
     * Shows a column in jtable, note: TableColumn is not same as column header
     * 
     * @param theColumn
     */
    public void showColumn(TableColumn theColumn, int theColumnIndex) {
        // Appends the column if absent and moves it to the given view index. The exception is a
        // header equal to "Image" (ignoring case), which stays rightmost so tableChanged keeps
        // applying the image width to it. The header value must be a String.
        if (this.columnModel != null) {
            boolean aModelHasColumn = false;
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements()) {
                if (aColumns.nextElement() == theColumn) {
                    aModelHasColumn = true;
                }
            }
            if (!aModelHasColumn) {
                getColumnModel().addColumn(theColumn);
                String aImageColumn = (String) theColumn.getHeaderValue();

                if (!aImageColumn.equalsIgnoreCase("Image")) {
                    getColumnModel().moveColumn(getColumnCount() - 1, theColumnIndex);
                }
            }
        }
    }

    /**
     * Setting the selection of a check box item fires no ActionEvent, so syncing the marks here
     * never triggers TableColumnMenuItem's show or hide logic.
     */
    private void updateRightClickHeaderMenu() {
        if (this.itsHeaderMenuItemList != null) {
            Iterator<TableColumnMenuItem> aHeaderMenuItemIterator = itsHeaderMenuItemList.iterator();
            while (aHeaderMenuItemIterator.hasNext()) {
                TableColumnMenuItem columnMenuItem = aHeaderMenuItemIterator.next();
                columnMenuItem.setSelected(isVisible(columnMenuItem.itsTableColumn));
            }
        }
    }

    /**
     * Visible means the exact TableColumn object is in the column model; equal headers do not
     * count.
     */
    public boolean isVisible(TableColumn theColumn) {
        Enumeration<TableColumn> aColumns = this.getColumnModel().getColumns();
        while (aColumns.hasMoreElements()) {
            if (aColumns.nextElement() == theColumn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Header renderer with a fixed preferred height.
     */
    static class TableHeaderRenderer extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {
        /**
         * The preferred size fixes the header height at 23 pixels. The UIResource marker tags it
         * as a look-and-feel resource.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Only this constructor puts the text to the left of the icon; columns set up in
         * initColumns use the int constructor.
         */
        public TableHeaderRenderer() {
            this(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        public TableHeaderRenderer(int theAlignment) {
            super();
            setName("TableHeader.renderer");
            setHorizontalAlignment(theAlignment);
            setPreferredSize(new Dimension(30, 23));
            setOpaque(true);
            setFont(new Font("Arial", Font.BOLD, 12));
        }

        /**
         * Ignores selection, focus and table colours and sets only the value, so any sort icon
         * already set by sorterChanged stays on the header. A null value shows as empty text.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            setValue(value);
            return this;
        }
    }

    /**
     * Only the primary sort key is considered. On a sort order change, each visible column's
     * header shows an arrow if it maps to that key's model column and is cleared otherwise. For
     * example, keys [(3, DESCENDING)] with view column 2 mapping to model column 3 put downArrow
     * on column 2 only. Only headers whose renderers are DefaultTableCellRenderer are changed.
     */
    @Override
    public void sorterChanged(RowSorterEvent theEvent) {
        super.sorterChanged(theEvent);
        if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
            for (int aColumnIndex = 0; aColumnIndex < this.getColumnCount(); aColumnIndex++) {
                TableColumn aColumn = columnModel.getColumn(aColumnIndex);
                List<? extends RowSorter.SortKey> aSortKeys = this.getRowSorter().getSortKeys();
                if(aSortKeys != null){
                    if (aSortKeys.size() > 0
                            && aSortKeys.get(0).getColumn() == convertColumnIndexToModel(aColumnIndex)) {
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
                        default:
                            break;
                        }
                        if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
                            ((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(aSortIcon);
                        }
                    } else {
                        if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
                            ((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing true shows the column and false hides it. Re-showing uses showColumn(TableColumn),
     * which returns the column to the view position of its model index.
     */
    public void showSelectColumn(boolean theHide) {
        if (itsSelectTableColumn != null) {
            if (!theHide) {
                hideColumn(itsSelectTableColumn);
            } else {
                showColumn(itsSelectTableColumn);
            }
            updateRightClickHeaderMenu();
        }
    }

    /**
     * False when the column was never found in initColumns or is currently hidden.
     */
    public boolean isSelectColumnEnabled() {
        boolean aModelHasColumn = false;
        if (columnModel != null && itsSelectTableColumn != null) {
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements()) {
                if (aColumns.nextElement() == itsSelectTableColumn) {
                    aModelHasColumn = true;
                }
            }
        }
        return aModelHasColumn;
    }

    /**
     * Same identity scan as isSelectColumnEnabled, for the action column.
     */
    public boolean isActionColumnEnabled() {
        boolean aModelHasColumn = false;
        if (columnModel != null && itsActionColumn != null) {
            Enumeration<TableColumn> aColumns = columnModel.getColumns();
            while (aColumns.hasMoreElements()) {
                if (aColumns.nextElement() == itsActionColumn) {
                    aModelHasColumn = true;
                }
            }
        }
        return aModelHasColumn;
    }

    /**
     * As with showSelectColumn, true shows the column and false hides it, followed by a sync of
     * the menu check marks.
     */
    public void showActionColumn(boolean theHide) {
        if (!theHide) {
            hideColumn(itsActionColumn);
        } else {
            showColumn(itsActionColumn);
        }
        updateRightClickHeaderMenu();
    }

    /**
     * Same show and hide pattern, for the column held in itsSeriesInfoColumn.
     */
    public void showSeriesInfo(boolean theHide) {
        if (!theHide) {
            hideColumn(itsSeriesInfoColumn);
        } else {
            showColumn(itsSeriesInfoColumn);
        }
        updateRightClickHeaderMenu();
    }

    /**
     * Tooltip of the action buttons; the report button uses the study's ToolTipWorker.
     */
    @Override
    public String getToolTipText(MouseEvent theEvent) {
        // Action cells are rendered again to find the button under the pointer: the point is
        // shifted into cell coordinates and looked up on the renderer, which must be an
        // ActionPanel. ToolTipManager is shared, so the dismiss delay set here applies to every
        // component afterwards.
        String aToolTip = null;
        int aColumnAtPoint = columnAtPoint(theEvent.getPoint());
        int aRowAtPoint = rowAtPoint(theEvent.getPoint());
        if (aColumnAtPoint > -1 && aRowAtPoint > -1) {
            Object aValueAt = getValueAt(aRowAtPoint, aColumnAtPoint);
            if (aValueAt instanceof OSCActionCommandList) {
                Point aPoint = new Point(theEvent.getPoint());
                ActionPanel aPrepareRenderer = (ActionPanel) prepareRenderer(getCellRenderer(aRowAtPoint, aColumnAtPoint), aRowAtPoint,
                        aColumnAtPoint);
                Rectangle cellRect = getCellRect(aRowAtPoint, aColumnAtPoint, false);
                aPoint.translate(-cellRect.x, -cellRect.y);
                if (aPrepareRenderer != null) {
                    final Component aComponentAt = aPrepareRenderer.getComponentAt(aPoint.x, aPoint.y);
                    if (aComponentAt instanceof JButton) {
                        JButton commandButton = (JButton) aComponentAt;
                        Action commanButtonAction = commandButton.getAction();
                        // Report buttons keep their tooltip until the pointer leaves. Text comes
                        // from the study's ToolTipWorker only when hover findings are configured;
                        // otherwise the tooltip stays null and becomes "".
                        if (commanButtonAction instanceof OSCOpenReportCommand) {
                            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
                            // The view row is converted to a model row, because sorting reorders
                            // rows.
                            int aModelRowIndex = convertRowIndexToModel(rowAtPoint(theEvent.getPoint()));
                            OSCStudySummary oscStudySummary = itsDataModel.getOSCStudySummary(aModelRowIndex);
                            ToolTipWorker toolTipWorker = oscStudySummary.getToolTipWorker();
                            if (toolTipWorker != null) {
                                if (ReportViewerUtils.isHoverFindingsConfigured()) {
                                    toolTipWorker.execute(theEvent.getComponent());
                                    aToolTip = toolTipWorker.getFormattedToolTip();
                                }
                            }
                        } else {
                            // Other buttons use their own tooltip, with the preference
                            // "tooltipDismissDelay" as the delay, or 3000 milliseconds when the
                            // preference is not set.
                            int aTooltipDelay = PreferenceManager.getInstance().getPreferenceAsInt("tooltipDismissDelay", 3000);
                            ToolTipManager.sharedInstance().setDismissDelay(aTooltipDelay);
                            aToolTip = ((JComponent) aComponentAt).getToolTipText();
                        }
                        // Tooltip text that is null or contains "null" is replaced with an empty
                        // string.
                        if (aToolTip == null || aToolTip.contains("null")) {
                            aToolTip = "";
                        }
                    }
                }
            } else if ("Availability".equals(this.getColumnName(aColumnAtPoint))) {
                // Availability cells hold an Integer, which AvailabilityStatusManager maps to
                // text.
                aToolTip = AvailabilityStatusManager.getToolTipText((Integer) aValueAt);
            }
        }
        return aToolTip;
    }

    /**
     * JTable.removeEditor drops the editor component without stopping editing, so a value typed
     * but not committed is discarded.
     */
    public void removeCellEditor() {
        super.removeEditor();
    }

    private static class OSCMouseAdapter extends MouseAdapter {
        private StudyQueryResultTable itsStudyQueryResultTable;

        public OSCMouseAdapter(StudyQueryResultTable theStudyQueryResultTable) {
            this.itsStudyQueryResultTable = theStudyQueryResultTable;
        }

        /**
         * Each move first drops any active editor, so an action or name editor started by a click
         * ends as soon as the pointer moves.
         */
        @Override
        public void mouseMoved(MouseEvent theEvent) {
            if (itsStudyQueryResultTable != null) {
                itsStudyQueryResultTable.removeCellEditor();
                int aColumnAtPoint = itsStudyQueryResultTable.columnAtPoint(theEvent.getPoint());
                int aRowAtPoint = itsStudyQueryResultTable.rowAtPoint(theEvent.getPoint());
                if (aColumnAtPoint > -1 && aRowAtPoint > -1) {
                    Object aValueAt = itsStudyQueryResultTable.getValueAt(aRowAtPoint, aColumnAtPoint);
                    if (aValueAt instanceof OSCActionCommandList) {
                        // In action cells, the cursor becomes a hand over any child of the
                        // rendered ActionPanel and the default cursor elsewhere; if the renderer
                        // is not an ActionPanel, the cursor is left unchanged.
                        Point aPoint = new Point(theEvent.getPoint());
                        Component aPrepareRenderer = itsStudyQueryResultTable.prepareRenderer(itsStudyQueryResultTable.getCellRenderer(
                                aRowAtPoint, aColumnAtPoint), aRowAtPoint, aColumnAtPoint);
                        Rectangle cellRect = itsStudyQueryResultTable.getCellRect(aRowAtPoint, aColumnAtPoint, false);
                        aPoint.translate(-cellRect.x, -cellRect.y);
                        if (aPrepareRenderer instanceof ActionPanel) {
                            // If there is a button at selected cell , set
                            // cursor as hand else set cursor default.
                            Component aComponentAt = aPrepareRenderer.getComponentAt(aPoint.x, aPoint.y);
                            if (aComponentAt != null) {
                                itsStudyQueryResultTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            } else {
                                itsStudyQueryResultTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    } else if (aValueAt instanceof OSCPatientNameRenderer) {
                        // Name cells rendered as a JButton show a hand unless the study state is
                        // "NEW"; when the state is null, the cursor is left as it was.
                        String aTorvodorState = ((OSCPatientNameRenderer) aValueAt).getStudySummary().getTorvodorState();
                        Component aPrepareRenderer = itsStudyQueryResultTable.prepareRenderer(itsStudyQueryResultTable.getCellRenderer(
                                aRowAtPoint, aColumnAtPoint), aRowAtPoint, aColumnAtPoint);
                        if (aPrepareRenderer instanceof JButton && aTorvodorState != null) {
                            if (!aTorvodorState.equals("NEW")) {
                                itsStudyQueryResultTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            } else {
                                itsStudyQueryResultTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    } else {
                        // Any other cell, and any point outside the rows, gets the default cursor.
                        itsStudyQueryResultTable.setCursor(Cursor.getDefaultCursor());
                    }
                } else {
                    itsStudyQueryResultTable.setCursor(Cursor.getDefaultCursor());
                }
            }
        }

        /**
         * Ends editing after a click, so an action button's editor does not stay active.
         */
        @Override
        public void mouseReleased(MouseEvent theEvent) {
            if (itsStudyQueryResultTable != null) {
                itsStudyQueryResultTable.removeCellEditor();
            }
        }

    }

    /**
     * it converts the table mouse distance to JscrollPane moving distance
     * 
     * @param theMouseMovement
     */
    private void notifyScrollAmount(int theMouseMovement) {
        // Scales a header drag into a horizontal scroll of the parent, which must be a JViewport.
        // Example: preferred width 2000, visible width 800, pointer x 300 and movement +10 give a
        // draggable distance of 500 and an offset of (2000 - 300) / 500 * 10 = 34. A movement of
        // -10 gives (2000 - 500) / 300 * -10 = -50, so the offset grows with the width left to
        // reach in the drag direction.
        JViewport aViewPvport = (JViewport) this.getParent();
        double aPreferredWidth = getPreferredSize().getWidth();
        double aVisibleWidth = getVisibleRect().getWidth();
        double aMouseLocation = MouseInfo.getPointerInfo().getLocation().getX();
        double aDragableDistance = aVisibleWidth - aMouseLocation;
        double aNewLocation = 0.0;
        // Clamping both divisors to at least 1 avoids division by zero and sign flips when the
        // pointer is at or past the visible edge.
        if (aDragableDistance <= 0) {
            aDragableDistance = 1.0;
        }
        if (aMouseLocation <= 0) {
            aMouseLocation = 1.0;
        }
        aNewLocation = ((aPreferredWidth - aMouseLocation) / aDragableDistance * theMouseMovement);
        if (theMouseMovement < 0) {
            aNewLocation = ((aPreferredWidth - aDragableDistance) / aMouseLocation * theMouseMovement);
        }
        // The offset is added to the viewport's current x, and scrollRectToVisible moves the view
        // there with a rectangle one visible width wide.
        aNewLocation = aViewPvport.getVisibleRect().getX() + aNewLocation;
        aViewPvport.scrollRectToVisible(new Rectangle((int) aNewLocation, -aViewPvport.getHeight(), (int) aVisibleWidth, aViewPvport
                .getHeight()));
    }

}
