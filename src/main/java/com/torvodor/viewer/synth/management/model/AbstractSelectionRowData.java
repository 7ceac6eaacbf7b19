package com.torvodor.viewer.synth.management.model;

/**
 * Abstract Base class for representation of data in a table model
 * that is displayed with or without a selection column.
 */
public abstract class AbstractSelectionRowData {
    //===================================================================================================
    // Class Instance Data
    //---------------------------------------------------------------------------------------------------

    /**
     * The data selection state of the object.
     */
    private Boolean itsDataSelection = false;

    //===================================================================================================
    // Data Accessor Methods
    //---------------------------------------------------------------------------------------------------

    /**
     * Returns the selection state of the object.
     *
     * @return Boolean <code>true</code> if the object is selected, <code>false</code> otherwise.
     */
    public Boolean getDataSelection() { return itsDataSelection; }

    /**
     * Sets the selection state of the object.
     *
     * @param theDataSelection <code>true</code> if the object is selected, <code>false</code> otherwise.
     */
    public void setDataSelection( Boolean theDataSelection ) {
        // null is stored as given, but getSelectedRowCount unboxes this value, so every row must
        // hold true or false whenever that runs. The field starts as false, so new rows are
        // unselected.
        itsDataSelection = theDataSelection;
    }

    //===================================================================================================
}
