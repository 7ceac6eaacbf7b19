/*
 * Stand-in for com.jhlabs.awt.BasicGridLayout (JH Labs layout managers), which no registry
 * serves. A grid layout whose columns take the widest preferred width in them and whose rows take
 * the tallest preferred height in them; a fixed number of columns makes rows as needed, and extra
 * width goes to the columns when a column weight is set.
 */
package com.jhlabs.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class BasicGridLayout implements LayoutManager {

    private final int itsRows;
    private final int itsCols;
    private final int itsHGap;
    private final int itsVGap;
    private final int itsHMargin;
    private final int itsVMargin;
    private int itsColWeight = 0;

    /**
     * @param theRows rows, or 0 to make as many as the columns need
     * @param theCols columns, or 0 to make as many as the rows need
     */
    public BasicGridLayout(int theRows, int theCols, int theHGap, int theVGap, int theHMargin, int theVMargin) {
        itsRows = theRows;
        itsCols = theCols;
        itsHGap = theHGap;
        itsVGap = theVGap;
        itsHMargin = theHMargin;
        itsVMargin = theVMargin;
    }

    /** Columns with a weight above 0 share the width beyond the preferred width equally. */
    public void setColWeight(int theColWeight) {
        itsColWeight = theColWeight;
    }

    public void addLayoutComponent(String theName, Component theComponent) {
    }

    public void removeLayoutComponent(Component theComponent) {
    }

    public Dimension preferredLayoutSize(Container theParent) {
        return layoutSize(theParent, true);
    }

    public Dimension minimumLayoutSize(Container theParent) {
        return layoutSize(theParent, false);
    }

    public void layoutContainer(Container theParent) {
        synchronized (theParent.getTreeLock()) {
            int aCount = theParent.getComponentCount();
            int aCols = getColumns(aCount);
            int[] aWidths = new int[aCols];
            int[] aHeights = new int[getRows(aCount, aCols)];
            measure(theParent, aCols, aWidths, aHeights, true);

            Insets anInsets = theParent.getInsets();
            int anExtra = theParent.getWidth() - anInsets.left - anInsets.right - totalSize(aWidths, itsHGap, itsHMargin);
            if (itsColWeight > 0 && anExtra > 0) {
                for (int i = 0; i < aCols; i++)
                    aWidths[i] += anExtra / aCols + (i < anExtra % aCols ? 1 : 0);
            }
            int y = anInsets.top + itsVMargin;
            for (int aRow = 0; aRow < aHeights.length; aRow++) {
                int x = anInsets.left + itsHMargin;
                for (int aCol = 0; aCol < aCols; aCol++) {
                    int anIndex = aRow * aCols + aCol;
                    if (anIndex < aCount)
                        theParent.getComponent(anIndex).setBounds(x, y, aWidths[aCol], aHeights[aRow]);
                    x += aWidths[aCol] + itsHGap;
                }
                y += aHeights[aRow] + itsVGap;
            }
        }
    }

    private Dimension layoutSize(Container theParent, boolean thePreferred) {
        synchronized (theParent.getTreeLock()) {
            int aCount = theParent.getComponentCount();
            int aCols = getColumns(aCount);
            int[] aWidths = new int[aCols];
            int[] aHeights = new int[getRows(aCount, aCols)];
            measure(theParent, aCols, aWidths, aHeights, thePreferred);
            Insets anInsets = theParent.getInsets();
            return new Dimension(anInsets.left + anInsets.right + totalSize(aWidths, itsHGap, itsHMargin),
                    anInsets.top + anInsets.bottom + totalSize(aHeights, itsVGap, itsVMargin));
        }
    }

    private int getColumns(int theCount) {
        if (itsCols > 0)
            return itsCols;
        int aRows = Math.max(itsRows, 1);
        return Math.max(1, (theCount + aRows - 1) / aRows);
    }

    private int getRows(int theCount, int theCols) {
        return Math.max(itsRows, (theCount + theCols - 1) / theCols);
    }

    private static void measure(Container theParent, int theCols, int[] theWidths, int[] theHeights, boolean thePreferred) {
        for (int i = 0; i < theParent.getComponentCount(); i++) {
            Component aComponent = theParent.getComponent(i);
            Dimension aSize = thePreferred ? aComponent.getPreferredSize() : aComponent.getMinimumSize();
            theWidths[i % theCols] = Math.max(theWidths[i % theCols], aSize.width);
            theHeights[i / theCols] = Math.max(theHeights[i / theCols], aSize.height);
        }
    }

    private static int totalSize(int[] theSizes, int theGap, int theMargin) {
        int aTotal = 2 * theMargin + Math.max(0, theSizes.length - 1) * theGap;
        for (int aSize : theSizes)
            aTotal += aSize;
        return aTotal;
    }
}
