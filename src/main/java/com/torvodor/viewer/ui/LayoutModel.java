package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.StudyWindow;

/**
 * Represents the layout of a container.
 */
public class LayoutModel {
    /** Weight array for single-cell layout.*/
    private final static float[] SINGLE_WEIGHT = new float[] {1.0f};

    /** Number of rows in this layout. */
    private int itsRows;

    /** Number of columns in this layout.*/
    private int itsCols;

    /** Weight per row.*/
    private float[] itsRowWeights;

    /** Weight per column.*/
    private float[] itsColWeights;

    /**
     * Creates a new layout model. The row and column seperator proportions will
     * be equal.
     * 
     * @param theRows the number of rows.
     * @param theCols the number of columns.
     */
    public LayoutModel(int theRows, int theCols) {
        this(theRows, theCols, null, null);
    }

    /**
     * Creates a new layout model.
     * 
     * @param theRows the number of rows.
     * @param theCols the number of columns.
     * @param theRowWeights the proportional heights of the rows. Can be null,
     *            indicating equal heights.
     * @param theColWeights the proportional widths of the columns.
     */
    public LayoutModel(int theRows, int theCols, float[] theRowWeights,
      float[] theColWeights) {
        layout(theRows, theCols, theRowWeights, theColWeights);
    }

    /**
     * Changes the layout of the model.
     * 
     * @param theRows the number of rows.
     * @param theCols the number of columns.
     */
    public void layout(int theRows, int theCols) {
        layout(theRows, theCols, null, null);
    }

    /**
     * Defines the layout of the model.
     * 
     * @param theRows the number of rows.
     * @param theCols the number of columns.
     * @param theRowWeights the proportional heights of the rows. Can be null,
     *            indicating equal heights.
     * @param theColWeights the proportional widths of the columns. Can be null,
     *            indicating equal widths.
     */
    public void layout(int theRows, int theCols, float[] theRowWeights,
      float[] theColWeights) {
        itsRows = theRows;
        itsCols = theCols;
        // The arrays are stored as given, not copied, so later changes by the caller show through.
        // Null means equal weights.
        itsRowWeights = theRowWeights;
        itsColWeights = theColWeights;
    }

    /**
     * Returns the number of cells in the layout. This should agree with the
     * number of components.
     * 
     * @return the total number of cells.
     */
    public int getNumCells() {
        // Zero when either count is zero; e.g. 2 rows by 3 columns gives 6 cells.
        return itsRows * itsCols;
    }

    /**
     * Returns the number of rows in the layout.
     * 
     * @return the number of rows.
     */
    public int getRows() {
        return itsRows;
    }

    /**
     * Returns the number of columns in the layout.
     * 
     * @return the number of columns.
     */
    public int getCols() {
        return itsCols;
    }

    /**
     * Returns the row weights of the layout.
     * 
     * @return the row weights, which can be null, indicating equal weights.
     */
    public float[] getRowWeights() {
        return itsRowWeights;
    }

    /**
     * Returns the column weights of the layout.
     * 
     * @return the column weights, which can be null, indicating equal weights.
     */
    public float[] getColWeights() {
        return itsColWeights;
    }

    /**
     * Attempts to set weights to shape the layout to match exactly the
     * magnifications of the given studies.
     * 
     * @param theStudyWindows
     * @param theSpaceForColourbar
     */
    public void setWeightsForStudies(StudyWindow[] theStudyWindows,
      int theSpaceForColourbar) {
        // If no fully-satisfying weights available, use existing weights.
        // If no existing weights available, use default weights.
        float[] rowWeights = null;
        float[] colWeights = null;

        // Only layouts with one, two or three rows are reshaped; for any other row count the
        // stored weights are left untouched.
        if(itsRows == 1) { // Width differences only
            // Special case layout to handle column proportions.
            if((theStudyWindows != null)
              && (theStudyWindows.length >= itsCols)) {
                // See if geometry is intact.
                int aRowWidth = 0;
                // Sums the widths of the first itsCols windows only; extra windows are ignored. A
                // total of zero means the windows have no size yet, and the stored weights are
                // kept.
                for(int c = 0; c < itsCols; c++) {
                    aRowWidth += theStudyWindows[c].getWidth();
                }

                if(aRowWidth > 0) {
                    // The colourbar space is added only to the total, never to a column, so it
                    // ends up in the rightmost column's share. E.g. widths 300 and 300 with 40 for
                    // the bar give a total of 640 and weights 0.469 and 0.531.
                    aRowWidth += theSpaceForColourbar;
                    // Redefine column weights.
                    colWeights = new float[itsCols];
                    // The last column takes whatever is left, so the weights sum to 1 with no
                    // rounding gap.
                    float aRightmostColWeight = 1.0f;
                    for(int c = 0; c < itsCols - 1; c++) {
                        colWeights[c] = theStudyWindows[c].getWidth()
                          / (float)aRowWidth;
                        aRightmostColWeight -= colWeights[c];
                    }
                    colWeights[itsCols - 1] = aRightmostColWeight;
                    rowWeights = SINGLE_WEIGHT;
                }
            }

            // Computed weights replace the stored ones; otherwise the stored weights are kept.
            if(rowWeights != null) {
                itsRowWeights = rowWeights;
            } else if(itsRowWeights == null) {
                rowWeights = SINGLE_WEIGHT;
            }

            if(colWeights != null) {
                itsColWeights = colWeights;
            } else if(itsColWeights == null) {
                // Create equal weights as a default.
                itsColWeights = new float[itsCols];
                // Equal split, e.g. 4 columns give 0.25 each.
                for(int c = 0; c < itsCols; c++) {
                    itsColWeights[c] = 1.0f / (float)itsCols;
                }
            }
        } else if(itsRows == 2) { // Height differences only
            // Special case layout to handle row proportions.
            if((theStudyWindows != null)
              && (theStudyWindows.length >= itsRows)) {
                // See if geometry is intact.
                int aColHeight = theStudyWindows[0].getHeight()
                  + theStudyWindows[1].getHeight();

                // Only the first two windows set the split. No colourbar space is added, since it
                // affects width only.
                if(aColHeight > 0) {
                    rowWeights = new float[2];
                    // The top row takes the complement, e.g. heights 200 and 600 give weights 0.25
                    // and 0.75.
                    rowWeights[1] = theStudyWindows[1].getHeight()
                      / (float)aColHeight;
                    rowWeights[0] = 1.0f - rowWeights[1];
                    colWeights = SINGLE_WEIGHT;
                }
            }

            if(rowWeights != null) {
                itsRowWeights = rowWeights;
            } else if(itsRowWeights == null) {
                rowWeights = SINGLE_WEIGHT;
            }

            if(colWeights != null) {
                itsColWeights = colWeights;
            } else if(itsColWeights == null) {
                // Create equal weights as a default.
                itsColWeights = SINGLE_WEIGHT;
                itsRowWeights = new float[] {.5f, .5f};
            }
        } else if(itsRows == 3) { // one-two or two-one MPR layout with
            // proportions
            // Special case layout to handle column proportions.
            if((theStudyWindows != null)
              && (theStudyWindows.length >= itsRows)) {
                // With 2 or 3 columns, window 1 is paired with window 2 for height and window 0
                // for width; otherwise the pairing is reversed.
                boolean aMajorSplitHorizontal = ((itsCols == 2) //
                  || (itsCols == 3));

                // See if geometry is intact.
                int aTotalHeight = theStudyWindows[1].getHeight();
                aTotalHeight += theStudyWindows[aMajorSplitHorizontal ? 2 : 0].getHeight();
                int aTotalWidth = theStudyWindows[1].getWidth();
                aTotalWidth += theStudyWindows[aMajorSplitHorizontal ? 0 : 2].getWidth();

                // Both totals must be positive before the colourbar space is added to the width.
                // E.g. widths 400 and 400 with 40 give 840, so 400 / 840 = 0.476 for the first
                // column.
                if((aTotalHeight > 0) && (aTotalWidth > 0)) {
                    aTotalWidth += theSpaceForColourbar;
                    rowWeights = new float[2];
                    colWeights = new float[2];
                    // Find major proportion of section that gets split
                    // horizontal
                    if(aMajorSplitHorizontal) { // one-two layout
                        rowWeights[0] = theStudyWindows[1].getHeight()
                          / (float)aTotalHeight;
                        if(itsCols == 2) {
                            colWeights[0] = theStudyWindows[0].getWidth()
                              / (float)aTotalWidth;
                        } else { // 3 cols
                            colWeights[0] = theStudyWindows[1].getWidth()
                              / (float)aTotalWidth;
                        }
                    } else { // two-one layout
                        if(itsCols == 1) {
                            rowWeights[0] = theStudyWindows[0].getHeight()
                              / (float)aTotalHeight;
                        } else { // 2 cols
                            rowWeights[0] = theStudyWindows[1].getHeight()
                              / (float)aTotalHeight;
                        }
                        colWeights[0] = theStudyWindows[1].getWidth()
                          / (float)aTotalWidth;
                    }
                    // Each pair sums to 1; only the first weight comes from a window size.
                    rowWeights[1] = 1.0f - rowWeights[0];
                    colWeights[1] = 1.0f - colWeights[0];
                }
            }

            if(rowWeights != null) {
                itsRowWeights = rowWeights;
            } else if(itsRowWeights == null) {
                rowWeights = new float[] {.5f, .5f};
            }

            if(colWeights != null) {
                itsColWeights = colWeights;
            } else if(itsColWeights == null) {
                // Create equal weights as a default.
                itsColWeights = SINGLE_WEIGHT;
                itsRowWeights = new float[] {.5f, .5f};
            }
        }
    }

}
