/*
 * Table model with one column listing toolbar button items, keeping a full list and a filtered
 * copy that supplies the rows. Searching rebuilds the rows from the full list by a
 * case-insensitive substring match on command name, while reloadDefaultValues and
 * addToolBarButtonItems reset the rows to the full list. Each change fires a data-changed event so
 * an attached table redraws.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.model.ToolBarButtonItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class AvailableToolBarItemTableModel extends AbstractTableModel {
    private final static int COLUMN_COUNT = 1;
    private List<ToolBarButtonItem> itsAvailableToolBarItems;
    private List<ToolBarButtonItem> itsSearchToolBarItems;
    private static final long serialVersionUID = 1L;
    private static String TITLE = " Available Actions ";
    private static Logger itsLogger = Logger.getLogger(AvailableToolBarItemTableModel.class);

    public AvailableToolBarItemTableModel(List<ToolBarButtonItem> theToolBarButtonItems) {
        initData(theToolBarButtonItems);
    }

    private void initData(List<ToolBarButtonItem> theToolBarButtonItems) {
        try {
            // The full list keeps the caller's reference while the rows are a copy, so filtering
            // clears only the copy; a null argument makes the copy throw, which is logged and
            // leaves the rows null.
            itsSearchToolBarItems = theToolBarButtonItems;
            itsAvailableToolBarItems = new ArrayList<ToolBarButtonItem>(itsSearchToolBarItems);
            fireTableDataChanged();
        } catch (Exception theException) {
            itsLogger
                    .error("Exception while initializing the data by Iterating the Viewer Commands and adding it to Available Actions Table :"
                            + theException.getMessage());
        }
    }

    @Override
    public int getRowCount() {
        return itsAvailableToolBarItems.size();
    }

    @Override
    public String getColumnName(int theColumn) {
        return TITLE;
    }

    public String[] getColumnNames() {
        return new String[] {TITLE};
    }

    @Override
    public Object getValueAt(int theRow, int theColumn) {
        return itsAvailableToolBarItems.get(theRow);
    }

    @Override
    public Class getColumnClass(int column) {
        // With no rows there is no item to inspect, so the item class is returned; otherwise the
        // first row's runtime class is used.
        if (itsAvailableToolBarItems.isEmpty()) {
            return ToolBarButtonItem.class;
        }
        return getValueAt(0, column).getClass();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    /**
     * Returns the full, unfiltered list, not the rows currently shown.
     */
    public List<ToolBarButtonItem> getHiddenActionMap() {
        return itsSearchToolBarItems;
    }

    public ToolBarButtonItem getSelectedActionValue(int theSelectedRow) {
        ToolBarButtonItem aValue = null;
        // -1 is the value a table reports when no row is selected; null is returned then.
        if (theSelectedRow > -1) {
            aValue = itsAvailableToolBarItems.get(theSelectedRow);
        }
        return aValue;
    }

    /**
     * Filters the Available Actions table to the items whose command name contains the given search entry.
     * 
     * @param theSearchValue a String value
     */
    public void searchByCommandName(String theSearchValue) {
        itsAvailableToolBarItems.clear();
        List<ToolBarButtonItem> aKeys = new ArrayList<ToolBarButtonItem>(itsSearchToolBarItems);
        for (ToolBarButtonItem aKey : aKeys) {
            String aValue = aKey.getCommandName();
            // Any prefix match is also a substring match, so contains decides: searching "zoo"
            // keeps both "Zoom In" and "Auto Zoom". An empty search keeps every item, and a null
            // command name throws NullPointerException.
            if (aValue.toUpperCase().startsWith(theSearchValue.toUpperCase())
                    || aValue.toUpperCase().contains(theSearchValue.toUpperCase())) {
                itsAvailableToolBarItems.add(aKey);
            }
        }
        fireTableDataChanged();
    }

    /**
     * Loads default values into the Available Actions table.
     */
    public void reloadDefaultValues() {
        itsAvailableToolBarItems.clear();
        itsAvailableToolBarItems.addAll(itsSearchToolBarItems);
        fireTableDataChanged();
    }

    public void addToolBarButtonItems(List<ToolBarButtonItem> theVisibleButtonCommands) {
        // Replaces the full list with the caller's list and shows all of it, dropping any active
        // filter.
        itsSearchToolBarItems = theVisibleButtonCommands;
        itsAvailableToolBarItems.clear();
        itsAvailableToolBarItems.addAll(itsSearchToolBarItems);
        fireTableDataChanged();
    }
}
