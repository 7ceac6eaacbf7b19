/*
 * Adapts a list of series to a QC editor table model. Each series becomes a QCSeriesSummary row,
 * and six columns are described lazily by getTableColumnMetaData. getValueAt resolves a cell from
 * the header found at the requested column index. Only the Series Instance UID column is answered
 * here from the wrapped series; other headers go to the superclass's getValueAt with the same row
 * and column.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.Series;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A model of Series in a study (a source list from an Editor Study),
 * for display in a JTable.
 */
public class QCDSPSeriesModel extends QCStudySeriesDataModel {
    private static final long serialVersionUID = 1L;

    private static final Logger itsLogger = Logger.getLogger(QCDSPSeriesModel.class);

    /**
     * @param theSeriesList  may be null
     */
    public QCDSPSeriesModel(List<Series> theSeriesList) {
        // A null list yields an empty row vector rather than null; otherwise there is one summary
        // per series, in the list's order.
        if (theSeriesList != null) {
            itsData = new Vector<QCSeriesSummary>(theSeriesList.size());
            for (Series aSeries : theSeriesList) {
                itsData.add(new QCSeriesSummary(aSeries));
            }
        } else {
            itsData = new Vector<QCSeriesSummary>(0);
        }
    }

    @Override
    public Object getValueAt(int theRow, int theCol) {
        Object aReturnVal = null;
        QCSeriesSummary aSeriesSummary = null;

        // Get the right summary object
        try {
            // Out-of-range rows, such as -1 or the row count itself, make Vector.get throw
            // ArrayIndexOutOfBoundsException; the error is logged and the cell reads as null.
            aSeriesSummary = itsData.get(theRow);
        } catch (ArrayIndexOutOfBoundsException anException) {
            itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
            return null;
        }

        // Column indexes follow the add order in getTableColumnMetaData: 0 is Series Description
        // and 5 is Series Instance UID.
        String aColumn = getTableColumnMetaData().get(theCol).getColumnName();

        // Matched case-insensitively, so any casing of the header reaches this branch.
        if (QCAttributeColumnConst.SERIES_INSTANCE_UID_COLUMN.equalsIgnoreCase(aColumn)) {
            aReturnVal = aSeriesSummary.getSeries().getSeriesInstanceUID();
        } else {
            aReturnVal = super.getValueAt(theRow, theCol);
        }

        return aReturnVal;
    }

    @Override
    public Vector<TableColumnMetaData> getTableColumnMetaData() {
        // Filled on the first call, or whenever the vector is empty, then returned as the same
        // instance on later calls.
        if (itsColumnMetaData == null || itsColumnMetaData.size() == 0) {
            if (itsColumnMetaData == null) {
                itsColumnMetaData = new Vector<TableColumnMetaData>();
            }

            TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.SERIES_DESC_COLUMN, 0, String.class);
            aTableColumnMetaData.setRank(10);
            aTableColumnMetaData.setWidth(250);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.SERIES_NUMBER_COLUMN, 0, Integer.class);
            aTableColumnMetaData.setRank(20);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.SERIES_DATETIME_COLUMNINDEX, 0, Date.class);
            aTableColumnMetaData.setRank(30);
            aTableColumnMetaData.setMinWidth(100);
            //use the date format as set by the property in UIUtilities
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.NO_OF_IMAGES, 0, Integer.class);
            aTableColumnMetaData.setMinWidth(90);
            aTableColumnMetaData.setRank(40);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.MODALITY_COLUMN, 0, String.class);
            aTableColumnMetaData.setRank(50);
            // The only column here given a maximum width instead of a minimum; its width is capped
            // at 55.
            aTableColumnMetaData.setMaxWidth(55);
            itsColumnMetaData.add(aTableColumnMetaData);


            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.SERIES_INSTANCE_UID_COLUMN, 0, String.class);
            //set column width for Series Instance UID to accommodate the large text without truncation
            aTableColumnMetaData.setMinWidth(300);
            aTableColumnMetaData.setRank(60);
            itsColumnMetaData.add(aTableColumnMetaData);


        }
        return itsColumnMetaData;
    }

}
