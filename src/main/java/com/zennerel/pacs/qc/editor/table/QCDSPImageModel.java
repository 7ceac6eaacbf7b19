/*
 * Adapts a list of images to a table model for the QC editor. Each image is wrapped in a
 * QCImageSummary row, and a fixed set of seven columns is described lazily through
 * getTableColumnMetaData. getValueAt resolves a cell by looking up the header at the column index
 * in that metadata. Only the SOP Instance UID column is answered here; every other header is
 * passed to the superclass's getValueAt with the same row and column.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.Image;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A model of images in a series (a source list from an Editor Study),
 * for display in a JTable.
 */
public class QCDSPImageModel extends QCSeriesImageDataModel {
    private static final long serialVersionUID = 1L;
    private static final Logger itsLogger = Logger.getLogger(QCDSPImageModel.class);

    /**
     * @param theImageList  may be null
     */
    public QCDSPImageModel(List<Image> theImageList) {
        if (theImageList != null) {
            itsData = new Vector<QCImageSummary>(theImageList.size());
            for (Image aImage : theImageList) {
                itsData.add(new QCImageSummary(aImage));
            }
        } else {
            itsData = new Vector<QCImageSummary>(0);
        }
    }

    @Override
    public Object getValueAt(int theRow, int theCol) {
        Object aReturnVal = null;
        QCImageSummary aSummary = null;

        // Get the right Image Summary object
        try {
            // Vector.get throws ArrayIndexOutOfBoundsException for an index below zero or at or
            // past the size. A bad row, for example 5 in a five-image model, is therefore logged
            // and yields a null cell instead of an exception.
            aSummary = itsData.get(theRow);
        } catch (ArrayIndexOutOfBoundsException anException) {
            itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
            return null;
        }

        // theCol indexes the metadata vector, whose order is the order of the adds in
        // getTableColumnMetaData: 0 is Image Number and 6 is Sop Instance UID.
        String aColumn = getTableColumnMetaData().get(theCol).getColumnName();
        // The header is matched case-insensitively against a literal equal to
        // IMAGE_SOP_INSTANCE_UID_COLUMN.
        if ("Sop Instance UID".equalsIgnoreCase(aColumn)) {
            aReturnVal = aSummary.getImage().getSOPInstanceUID();
        } else {
            aReturnVal = super.getValueAt(theRow, theCol);
        }
        return aReturnVal;
    }

    @Override
    public Vector<TableColumnMetaData> getTableColumnMetaData() {
        // Built on the first call, and again if the vector is found empty, then reused. The same
        // vector instance is returned each time, so changes made to it persist across calls. Ranks
        // step by ten from 10 to 70, following the add order.
        if (itsColumnMetaData == null || itsColumnMetaData.isEmpty()) {
            if (itsColumnMetaData == null) {
                itsColumnMetaData = new Vector<TableColumnMetaData>();
            }

            TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_NUMBER_COLUMN, 0, Integer.class);
            aTableColumnMetaData.setRank(10);
            aTableColumnMetaData.setMinWidth(100);
            aTableColumnMetaData.setWidth(120);
            itsColumnMetaData.add(aTableColumnMetaData);


            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_TYPE_COLUMN, 0, String.class);
            aTableColumnMetaData.setRank(20);
            // image type to be shown in its entirety
            aTableColumnMetaData.setMinWidth(150);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_DATE_TIME_COLUMN, 0, Date.class);
            aTableColumnMetaData.setRank(30);
            aTableColumnMetaData.setMinWidth(120);
            // Both date columns render with the short date-time format from UIUtilities, each
            // through its own renderer instance.
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_ACQ_DATE_TIME_COLUMN, 0, Date.class);
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
            aTableColumnMetaData.setRank(40);
            aTableColumnMetaData.setMinWidth(120);

            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_NROWS_COLUMN, 0, Integer.class);
            aTableColumnMetaData.setRank(50);
            aTableColumnMetaData.setMinWidth(80);
            itsColumnMetaData.add(aTableColumnMetaData);


            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_NCOLS_COLUMN, 0, Integer.class);
            aTableColumnMetaData.setRank(60);
            aTableColumnMetaData.setMinWidth(80);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IMAGE_SOP_INSTANCE_UID_COLUMN, 0, String.class);
            aTableColumnMetaData.setRank(70);
            // A minimum width of 300, the widest in this table, so the long UID text fits.
            aTableColumnMetaData.setMinWidth(300);

            itsColumnMetaData.add(aTableColumnMetaData);

        }
        return itsColumnMetaData;
    }

}
