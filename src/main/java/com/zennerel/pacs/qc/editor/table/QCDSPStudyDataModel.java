/*
 * Adapts QC editor studies to a table model. Each study is wrapped in a QCStudySummary row, column
 * metadata is built once on demand, and getValueAt resolves a cell by the header at the requested
 * column index. Five headers are answered here from the wrapped Study or the QCEditorStudy: IPID,
 * Institution, Modalities, Master IPID and the master ID header. Any other header is delegated to
 * the superclass. MasterIDManager decides which master columns exist when the metadata is first
 * built, so column indexes depend on that setting.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A model of Studies (a source list from an Editor Study), for display in a
 * JTable.
 */
public class QCDSPStudyDataModel extends QCPatientStudyDataModel {

    private static final long serialVersionUID = 1L;

    private static final Logger itsLogger = Logger.getLogger(QCDSPStudyDataModel.class);

    /**
     * @param theStudyList
     *            may be null
     */
    public QCDSPStudyDataModel(List<QCEditorStudy> theStudyList) {
        // Unlike the single-study constructor, this one appends to the inherited row vector as it
        // stands and does not replace it; a null list adds no rows.
        if (theStudyList != null) {
            for (QCEditorStudy aStudy : theStudyList) {
                itsData.add(new QCStudySummary(aStudy, false));
            }
        }
    }

    /**
     * @param theStudy
     *            may be null
     */
    public QCDSPStudyDataModel(QCEditorStudy theStudy) {
        // A null study replaces the row vector with a new empty one; otherwise the study is
        // appended as the only row.
        if (theStudy != null) {
            itsData.add(new QCStudySummary(theStudy, false));
        } else {
            itsData = new Vector<QCStudySummary>(0);
        }
    }

    @Override
    public Object getValueAt(int theRow, int theCol) {
        Object aReturnValue = null;
        QCStudySummary aSummary = null;

        // Get the right summary object
        try {
            // Vector.get throws ArrayIndexOutOfBoundsException for a row below zero or not less
            // than the row count; that row is logged and its cell reads as null.
            aSummary = itsData.get(theRow);
        } catch (ArrayIndexOutOfBoundsException anException) {
            itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
            return null;
        }

        Study aStudy = aSummary.getQCEditorStudy().getStudy();
        // The header at theCol is the lookup key, matched case-insensitively below, so indexes
        // shift with the optional master columns while the matching does not.
        String aColumn = getTableColumnMetaData().get(theCol).getColumnName();

        if (QCAttributeColumnConst.IPID_COLUMN.equalsIgnoreCase(aColumn)) {
            aReturnValue = aStudy.getPtIDIssuer();

        } else if (QCAttributeColumnConst.INSTITUTION_COLUMN.equalsIgnoreCase(aColumn)) {
            aReturnValue = aStudy.getInstitution();
        } else if (QCAttributeColumnConst.MODALITIES_COLUMNINDEX.equalsIgnoreCase(aColumn)) {
            String aSeriesModalityString = QCViewerUtil.getSeriesModalityString(aStudy);
            // Prefers the modality string built from the study's series; when it is null or empty,
            // the study-level modality is shown instead.
            aReturnValue = StringUtils.isNullOrEmpty(aSeriesModalityString) ? aStudy.getModality() : aSeriesModalityString;
        } else if (QCAttributeColumnConst.MASTER_IPID_COLUMN.equalsIgnoreCase(aColumn)) {
            aReturnValue = aSummary.getQCEditorStudy().getMasterIPID();
        } else if (QCAttributeColumnConst.MASTER_PID_COLUMN.equalsIgnoreCase(aColumn)) {
            // MASTER_PID_COLUMN is the label-derived header, so this branch matches whatever text
            // that constant resolved to at class initialization.
            aReturnValue = aSummary.getQCEditorStudy().getMasterPID();
        } else {
            aReturnValue = super.getValueAt(theRow, theCol);
        }
        return aReturnValue;
    }

    @Override
    public Vector<TableColumnMetaData> getTableColumnMetaData() {
        // Built on the first call, or again if found empty, then reused. The MasterIDManager
        // checks below therefore take effect once per model, not on every call.
        if (itsColumnMetaData == null || itsColumnMetaData.size() == 0) {
            if (itsColumnMetaData == null) {
                itsColumnMetaData = new Vector<TableColumnMetaData>();
            }

            TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.NAME_COLUMN, 0, String.class);
            aTableColumnMetaData.setMinWidth(100);
            aTableColumnMetaData.setWidth(120);
            aTableColumnMetaData.setRank(10);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.IPID_COLUMN, 0, String.class);
            aTableColumnMetaData.setMinWidth(40);
            aTableColumnMetaData.setWidth(80);
            aTableColumnMetaData.setRank(20);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.MRN_COLUMN, 0, String.class);
            aTableColumnMetaData.setMinWidth(50);
            aTableColumnMetaData.setWidth(80);
            aTableColumnMetaData.setRank(30);
            itsColumnMetaData.add(aTableColumnMetaData);
            //add master columns (IPID and ID) when neccessary
            if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
                if (MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
                    aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.MASTER_IPID_COLUMN, 0, String.class);
                    aTableColumnMetaData.setMinWidth(40);
                    aTableColumnMetaData.setWidth(80);
                    aTableColumnMetaData.setRank(32);
                    itsColumnMetaData.add(aTableColumnMetaData);
                }

                aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.MASTER_PID_COLUMN, 0, String.class);
                aTableColumnMetaData.setMinWidth(50);
                aTableColumnMetaData.setWidth(80);
                aTableColumnMetaData.setRank(35);
                itsColumnMetaData.add(aTableColumnMetaData);
            }

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.DESCRIPTION_COLUMN, 0, String.class);
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setRank(40);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.ACCESSION_NUMBER_COLUMN, 0, String.class);
            aTableColumnMetaData.setWidth(75);
            aTableColumnMetaData.setRank(50);
            itsColumnMetaData.add(aTableColumnMetaData);


            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.DATETIME_COLUMN, 0, Date.class);
            //use the date format as set by the property in UIUtilities
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
            aTableColumnMetaData.setWidth(110);
            aTableColumnMetaData.setRank(60);
            itsColumnMetaData.add(aTableColumnMetaData);

            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.MODALITIES_COLUMNINDEX, 0, String.class);
            aTableColumnMetaData.setWidth(50);
            aTableColumnMetaData.setRank(70);
            itsColumnMetaData.add(aTableColumnMetaData);

            // Institution is the last column, at index 7, 8 or 9 depending on how many master
            // columns were added; it sets only a rank and no width.
            aTableColumnMetaData = new TableColumnMetaData(QCAttributeColumnConst.INSTITUTION_COLUMN, 0, String.class);
            aTableColumnMetaData.setRank(80);
            itsColumnMetaData.add(aTableColumnMetaData);
        }
        return itsColumnMetaData;
    }

}
