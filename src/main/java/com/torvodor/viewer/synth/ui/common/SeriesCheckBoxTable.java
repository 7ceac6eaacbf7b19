/*
 * Shows a study's series as a check-box table backed by SeriesCheckBoxTableModel. The model's
 * initialize returns the row of the given selected series, which is then used both to initialize
 * the table and to select that row.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.synth.ui.model.SeriesCheckBoxTableModel;

public class SeriesCheckBoxTable extends CheckBoxTable {
	private static final long serialVersionUID = -4011658684056971974L;
	
	private SeriesCheckBoxTableModel itsDataModel;

    public SeriesCheckBoxTable(Study theStudy,Series theSelectedSeries){
    	super();
    	itsDataModel = new SeriesCheckBoxTableModel();
    	// The model must be filled before setModel and initialize, because the returned row index
    	// drives the selection.
    	int aSelectedRowIndex = itsDataModel.initialize(theStudy, theSelectedSeries);
        setModel(itsDataModel);
        initialize(0,true, aSelectedRowIndex);
        selectRow(aSelectedRowIndex);
    }
    
    /**
     * The caller passes in the list to be filled with the checked series rather than receiving a
     * new one.
     */
    public void getSelectedSeriesList(SortableArrayList<Series> theSeriesList) {
    	itsDataModel.getSelectedSeriesList(theSeriesList);
    }

}
