/*
 * Holds a row and a column count for a display layout and checks that their product, the cell
 * count, lies within MIN_CELLS to MAX_CELLS inclusive. Setters accept any value; only isValid
 * applies the limit.
 */
package com.torvodor.viewer.synth.ui.model;

/**
 * Model used for the layout information dialog box.
 */
public class LayoutModel {
    public static final int MIN_CELLS = 1;

    public static final int MAX_CELLS = 64;

    private int m_row;

    private int m_column;

    public LayoutModel(int theRow, int theColumn) {
        m_row = theRow;
        m_column = theColumn;
    }

    public int getColumn() {
        return m_column;
    }

    public void setColumn(int theColumn) {
        m_column = theColumn;
    }

    public int getRow() {
        return m_row;
    }

    public void setRow(int theRow) {
        m_row = theRow;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Layout[");
        buffer.append(" Row = ").append(m_row);
        buffer.append(" Column = ").append(m_column);
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Whether the number of cells lies between MIN_CELLS and MAX_CELLS.
     */
    public boolean isValid() {
        // An 8 by 8 layout gives 64 cells and passes, 9 by 8 gives 72 and fails, and a zero row
        // count gives 0 and fails.
        int numCells = m_row * m_column;

        return ((numCells >= MIN_CELLS) && (numCells <= MAX_CELLS)) ? true : false;
    }
}
