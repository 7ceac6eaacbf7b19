/*
 * Presents a study's series as table rows with a leading checkbox column so the user can tick
 * series. Call initialize once to wrap each series of the study as a SelectableSeries, marking the
 * one that matches the preselected series. The table then reads cells through getValueAt, and
 * ticks are written back by setValueAt on column 0. getSelectedSeriesList hands the ticked series
 * back to the caller in row order.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.Objects;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class SeriesCheckBoxTableModel extends DefaultTableModel
{
    private static final long serialVersionUID = 7654959664256787916L;
    /**
     * Column indices used by getValueAt and setValueAt; they must match the order of the header
     * names set in the constructor.
     */
    private static final int CI_CHECKBOX = 0;
    private static final int CI_SERIES_NUMBER = 1;
    private static final int CI_IMAGE_COUNT  = 2;
    private static final int CI_MODALITY  = 3;
    private static final int CI_SERIES_DATE  = 4;
    private static final int CI_SERIES_TIME  = 5;
    private static final int CI_SERIES_DESCRIPTION  = 6;

    private String [] itsColumnNames;

    public SeriesCheckBoxTableModel()
    {
        itsColumnNames = new String [] {"", "Series Number", "Image Count", "Modality", "Series Date", 
                "Series Time", "Series Description"};
        // Replaces the superclass's default column set with the seven headers, so getColumnCount
        // reports seven.
        setColumnIdentifiers(itsColumnNames);
    }
    
    /**
     * Appends a row for every series of the study, without clearing earlier rows, and returns the
     * row of the preselected series. If nothing matches, it returns 0. Example: with series [A, B,
     * C] and B selected, B's row is ticked and 1 is returned.
     */
    public int initialize(Study theStudy, Series theSelectedSeries)
    {
        int anIndex = 0;
        int aSelectedRowIndex = 0;

        SortableArrayList<Series> aSeriesList = theStudy.getSeriesList();

        for (Series  aSeries : aSeriesList)
        {
            SelectableSeries aSelectableSeries = new SelectableSeries(aSeries, false);
            // Objects.equals lets theSelectedSeries be null; a null series then matches no row.
            if (Objects.equals(theSelectedSeries, aSeries))
            {
                aSelectableSeries.setSelected(true);
                aSelectedRowIndex = anIndex;
            }
            itsDataList.add(aSelectableSeries);
            anIndex++;
        }

        // Notifies listeners once after all rows are added, rather than once per row.
        fireTableDataChanged();
        return aSelectedRowIndex;
    }

    public int getRowCount()
    {
        // itsDataList is assigned by a field initializer, which runs only after the superclass
        // constructor returns. Any overridden call made during superclass construction sees it as
        // null and gets 0 rows.
        if (itsDataList == null)
        {
            return 0;
        }
        return itsDataList.size();
    }

    /**
     * Only column 0 accepts writes, and only a Boolean for an existing row; other columns,
     * out-of-range rows and non-Boolean values are ignored silently.
     */
    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) 
    {
        if (theColumnIndex == CI_CHECKBOX)
        {
            if (itsDataList != null && theRowIndex > -1 && theRowIndex < itsDataList.size())
            {
                SelectableSeries aSelectableSeries = itsDataList.get(theRowIndex);
                if (aSelectableSeries != null)
                {
                    if (theValue instanceof Boolean)
                    {
                        aSelectableSeries.setSelected((Boolean) theValue);
                        fireTableCellUpdated(theRowIndex, theColumnIndex);
                    }
                }
            }
        }
    }

    /**
     * No cell is editable, so a tick reaches setValueAt only through a direct call rather than
     * through a table cell editor.
     */
    public boolean isCellEditable(int theRowIndex, int theColumnIndex) 
    {
        return false;
    }

    public boolean isCellFocusable(int theRowIndex, int theColumnIndex) 
    {
        if (theColumnIndex == 0) // For the checkbox column
            return true;

        return false;
    }

    /**
     * Reporting Boolean for column 0 makes a JTable render that column as checkboxes; all others
     * render as text.
     */
    public Class<?> getColumnClass(int theColumnIndex) 
    {
        if (theColumnIndex == 0)
            return Boolean.class;
        else
            return String.class;
    }

    public Object getValueAt(int theRow, int theColumn) 
    {
        // Rows outside the list yield an empty string instead of throwing.
        if (theRow < 0)
            return "";
        if (theRow >= itsDataList.size())
            return "";
        
        SelectableSeries aSelectableSeries = itsDataList.elementAt(theRow);
        Series aSeries = aSelectableSeries.getSeries();
        
        if (theColumn ==  CI_CHECKBOX)     // for column 0, return the check box
        {
            return aSelectableSeries.isSelected();
        }
        
        else if (theColumn == CI_SERIES_NUMBER)     // for column 1, return Series  Number
        {
            return aSeries.getSeriesNumber();
        }

        else if (theColumn == CI_IMAGE_COUNT)     // for column 2, return Image Count
        {
            return aSeries.getImageCount(); 
        }

        else if (theColumn == CI_MODALITY)     // for column 3, return Modality
        {
            return aSeries.getModality();  
        }

        else if (theColumn == CI_SERIES_DATE)     // for column 4, return Series Date
        {
            // Date and time are formatted for display here, so the model returns strings rather
            // than the raw values.
            return UIUtilities.formatDate(aSeries.getSeriesDate());  
        }
        
        else if (theColumn == CI_SERIES_TIME)     // for column 5, return Series Time
        {
            return UIUtilities.formatTime(aSeries.getSeriesTime());  
        }

        else if (theColumn == CI_SERIES_DESCRIPTION)     // for column 6, return Series Description
        {
            return aSeries.getSeriesDescription();  
        }

        // Column indices beyond 6 fall through to an empty string.
        return "";
    }
    
    /**
     * Pairs a series with its tick state, so ticking never alters the Series object itself.
     */
    private class SelectableSeries
    { 
        private boolean isSelected;
        private Series itsSeries;
        
        public SelectableSeries(Series theSeries, boolean theSelectedFlag)
        {
            isSelected = theSelectedFlag;
            itsSeries = theSeries;
        }
        
        public void setSelected(boolean theSelectedFlag)
        {
            isSelected = theSelectedFlag;
        }
        
        public boolean isSelected()
        {
            return isSelected;
        }
        
        public Series getSeries()
        {
            return itsSeries;
        }
    }

    private Vector<SelectableSeries> itsDataList = new Vector<SelectableSeries>();

    /**
     * Empties the caller's list, then refills it with the ticked series in row order; the result
     * is an empty list when nothing is ticked.
     */
    public  void getSelectedSeriesList(SortableArrayList<Series> theSeriesList)
    {
        theSeriesList.clear();
        int anIndex = 0;
        for (SelectableSeries aSeries: itsDataList)
        {
            if (aSeries.isSelected())
            {
                theSeriesList.add(aSeries.getSeries());
            }
            anIndex ++;
        }
    }
}
