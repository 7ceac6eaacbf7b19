/*
 * Describes one worklist column: its name, width, sort index and direction, each freely settable.
 */
package com.zennerel.worklist.definition;

/**
 * A column shown by a worklist, with its width and sort order.
 */
public class DisplayColumn {

    private String name;

    private int width;

    /**
     * The sort index is text, not a number, and is null until set.
     */
    private String sortIndex;

    /**
     * False by default, so a new column is not ascending until setAscending(true) is called.
     */
    private boolean ascending;

    public DisplayColumn() {
    }

    public String getName() {
        return name;
    }

    public void setName(final String theName) {
        name = theName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int theWidth) {
        width = theWidth;
    }

    public String getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(final String theSortIndex) {
        sortIndex = theSortIndex;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(final boolean theAscending) {
        ascending = theAscending;
    }
}
