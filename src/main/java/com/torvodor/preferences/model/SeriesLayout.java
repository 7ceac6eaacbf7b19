package com.torvodor.preferences.model;

/**
 * The layout of series windows in a study window: a number of rows and of columns.
 */
public class SeriesLayout
{
    private final int itsRows;

    private final int itsColumns;

    public SeriesLayout(int theRows, int theColumns)
    {
        itsRows = theRows;
        itsColumns = theColumns;
    }

    public int getRows()
    {
        return itsRows;
    }

    public int getColumns()
    {
        return itsColumns;
    }
}
