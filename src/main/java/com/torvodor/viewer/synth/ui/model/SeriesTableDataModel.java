/*
 * Copies series number, description and image count from each series into a plain two-dimensional
 * array with three matching header names. Callers read them back through getRows and
 * getColumnNames. The superclass's own row and column data are left untouched by this constructor.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.study.model.Series;
import com.torvodor.util.SortableArrayList;

import javax.swing.table.DefaultTableModel;

public class SeriesTableDataModel extends DefaultTableModel
{
    private String[] columnNames;
    
    private Object[][] rows;

    public SeriesTableDataModel(SortableArrayList<Series> theSeriesList)
    {
        setColumnNames(new String[]{"Series", "Description", "Images"});
        
        int aSeriesCount = theSeriesList.size();
        
        // The backing array is String[][], so every cell stored in it must be a String; that is
        // why the image count goes through Integer.toString.
        setRows(new String[aSeriesCount][3]);
        
        for (int aIndex = 0; aIndex < aSeriesCount; aIndex++)
        {
            Series aSeries = theSeriesList.get(aIndex);
            getRows()[aIndex][0] = aSeries.getSeriesNumber();
            getRows()[aIndex][1] = aSeries.getSeriesDescription();
            getRows()[aIndex][2] = Integer.toString(aSeries.getImageCount());
        }
    }

    public Object[][] getRows()
    {
        return rows;
    }

    public void setRows(Object[][] rows)
    {
        this.rows = rows;
    }

    public void setColumnNames(String[] columnNames)
    {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }
}
