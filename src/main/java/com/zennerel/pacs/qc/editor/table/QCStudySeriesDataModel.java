package com.zennerel.pacs.qc.editor.table;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.Thumbnail;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.services.PreferenceDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The TableModel class for series breif table model. This model interacts with Series Information table
 */
public class QCStudySeriesDataModel extends AbstractQCTableDataModel {

    private static final long serialVersionUID = 7961892933577270761L;

    private QCEditorStudy itsStudy;
    protected List<QCSeriesSummary> itsData;

    private static final Logger itsLogger = Logger.getLogger(QCStudySeriesDataModel.class);

    private HashMap<String, QCSeriesImageDataModel> itsImageDataModelIndex = new HashMap<String, QCSeriesImageDataModel>();
    private static final String SERIES_INFORMATION_LABEL = "Series Information";

    public QCStudySeriesDataModel() {
    }

    public QCStudySeriesDataModel(QCEditorStudy qcEditorStudy) {
        setStudy(qcEditorStudy);
    }

    /**
     * Sets the Study object for which the Series information table model is to be built
     * @param qcEditorStudy The Study object
     */
    public synchronized void setStudy(QCEditorStudy qcEditorStudy) {
        // studies that are still importing are also listed
        itsStudy = qcEditorStudy;
        // Rows are built only for a study that is online, external, or still importing. Any other
        // study gets an empty, non-null list, so the row methods below can iterate without a null
        // check.
        AvailabilityStatusClient.AvailabilityStatusContainer container = qcEditorStudy == null ? null
                : AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(qcEditorStudy.getStudyInstanceUID(), true, 5000L);
        if (itsStudy != null && (itsStudy.isOnline() || itsStudy.isExternalStudy() || "IMPORTING".equals(container.getTorvodorState()))) {
            // The capacity is preset to the DICOM series count, and one summary row is made per
            // DICOM series, in list order.
            itsData = new Vector<QCSeriesSummary>(itsStudy.getStudy().getDICOMSeriesCount());
            for (Series aSeries : itsStudy.getStudy().getDICOMSeriesList()) {
                itsData.add(new QCSeriesSummary(aSeries));
            }
        }
        else {
            itsData = new Vector<QCSeriesSummary>();
        }
    }

    /**
     * Gets the Series Image Table Model object for which the image information table model is to be built
     * @param theSeriesInsUId The Series Instance UID
     */
    public synchronized QCSeriesImageDataModel getSeriesImageModel(String theSeriesInsUId) {
        // The image model for a series is created on first request and cached by the exact UID
        // string passed in. The match against the rows ignores case. If no row matches, null is
        // returned and nothing is cached.
        QCSeriesImageDataModel aQCImageDataModel = itsImageDataModelIndex.get(theSeriesInsUId);
        if (aQCImageDataModel == null) {
            for (QCSeriesSummary aQCSeriesSummary : itsData) {
                if (theSeriesInsUId.equalsIgnoreCase(aQCSeriesSummary.getSeriesInstanceUID())) {
                    aQCImageDataModel = new QCSeriesImageDataModel(aQCSeriesSummary.getSeries());
                    itsImageDataModelIndex.put(theSeriesInsUId, aQCImageDataModel);
                }
            }
        }
        return aQCImageDataModel;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int theRow, int theCol) {
        Object aValue = null;
        QCSeriesSummary aSeriesSummary = null;
        // Vector.get reports an out-of-range index with ArrayIndexOutOfBoundsException. Catching
        // it makes a stale or unconverted view index return null instead of throwing into the
        // table.
        try {
            /* guard against getting a value from an invalid row */
            aSeriesSummary = itsData.get(theRow);
        }
        catch (ArrayIndexOutOfBoundsException anException) {
            itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
            return null;
        }
        
		/* Get the Column Name based on the index theCol. This is internal Column model name. */
        String aColumn = getTableColumnMetaData().get(theCol).getColumnName();
        /* Depending on the Column Name get the respective value from the Data Model Object */
        if ("Select".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.isDataSelected();
        }
        else if ("Series Description".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getSeriesDescription();
        }
        else if ("No. of Image(s)".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getImageCount();
        }
        else if ("Series number".equalsIgnoreCase(aColumn)) {
            // A value such as " 12 " is trimmed and shown as Integer 12, so the column sorts
            // numerically. An empty or non-numeric value leaves the cell null; the non-numeric
            // case is also logged.
            try {
                String aSeriesNumber = aSeriesSummary.getSeries().getSeriesNumber();
                if (!StringUtils.isNullOrEmpty(aSeriesNumber)) {
                    aValue = Integer.parseInt(aSeriesNumber.trim());
                }
            }
            catch (NumberFormatException e) {
                itsLogger.error("Problem parsing series number: ", e);
            }
        }

        else if ("Thumbnail".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getThumbnailImage();
        }
        else if ("Series Date&Time".equalsIgnoreCase(aColumn)) {
            String aSeriesDate = aSeriesSummary.getSeries().getSeriesDate();
            if (!StringUtils.isNullOrEmpty(aSeriesDate)) {

                // The DICOM date and time strings are joined before parsing. An empty date yields
                // "" rather than a Date.
                aValue = DICOMDateTimeFormat.parse(aSeriesDate
                        + aSeriesSummary.getSeries().getSeriesTime());

            }
            else {
                aValue = "";
            }
        }
        else if ("Manufacturer".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getManufacturer();
        }
        else if ("Institution".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getInstitutionName();
        }

        else if ("Operator Name".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getOperatorName();
        }

        else if ("Position Reference".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getPositionReference();
        }

        else if ("Modality".equalsIgnoreCase(aColumn)) {
            aValue = aSeriesSummary.getSeries().getModality();
        }
        else if ("Master IPID".equalsIgnoreCase(aColumn)) {
            // With no patient attached, the cell shows an empty string rather than null.
            aValue =  itsStudy.getPatient() != null ? itsStudy.getPatient().getMasterIPID() : "";
        }
        else if (QCAttributeColumnConst.MASTER_PID_COLUMN.equalsIgnoreCase(aColumn)) {
            aValue =  itsStudy.getPatient() != null ? itsStudy.getPatient().getMasterPID() : "";
        }

        else {
            try {
                // Columns not handled above are resolved from the series owner by the shared
                // base-class lookup. A parse failure is logged and leaves the cell null.
                aValue = super.getCommonValue(aSeriesSummary.getSeries().getOwner(), theCol);
            }
            catch (ParseException anException) {
                itsLogger.error(anException.getMessage());
            }
        }
        return aValue;
    }

    @Override
    public int getRowCount() {
        return itsData.size();
    }

    @Override
    public void setValueAt(Object theValue, int theRow, int theCol) {
        String aColumn = getTableColumnMetaData().get(theCol).getColumnName();
        // The passed value is ignored. Any edit of the Select cell flips the current selection,
        // and other columns are not editable through this method.
        if (aColumn.equalsIgnoreCase("Select")) {
            itsData.get(theRow).setDataSelection(!itsData.get(theRow).isDataSelected());
            fireTableDataChanged();
        }
    }

    /**
     * Returns the Column Model for the series Breif table.
     * @return Column Model for the series Breif table
     */
    @Override
    protected Vector<TableColumnMetaData> getTableColumnMetaData() {
        // The metadata is built once, and again only if it is null or empty. The column entries
        // are appended to the default columns.
        if (itsColumnMetaData == null || itsColumnMetaData.size() == 0) {
            itsColumnMetaData = getDefaultTableColumnModel();
            int aBaseRank = 500;
            TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData("Series Description", 0, String.class);
            // Ranks step by 10 from 500 - 420 = 80. The order is Series Description 80, Series
            // number 90, Series Date&Time 100, and so on up to No. of Image(s) at 150.
            aTableColumnMetaData.setRank(aBaseRank-420);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Series number", 0, Integer.class);
            aTableColumnMetaData.setRank(aBaseRank-410);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Series Date&Time", 0, Date.class);
            aTableColumnMetaData.setRank(aBaseRank-400);
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Manufacturer", 0, String.class);
            aTableColumnMetaData.setRank(aBaseRank-390);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Institution", 0, String.class);
            aTableColumnMetaData.setRank(aBaseRank-380);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Operator Name", 0, String.class);
            aTableColumnMetaData.setRank(aBaseRank-370);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("Position Reference", 0, String.class);
            aTableColumnMetaData.setRank(aBaseRank-360);
            itsColumnMetaData.add(aTableColumnMetaData);
            aTableColumnMetaData = new TableColumnMetaData("No. of Image(s)", 0, Integer.class);
            aTableColumnMetaData.setRank(aBaseRank-350);
            itsColumnMetaData.add(aTableColumnMetaData);
        }
        return itsColumnMetaData;
    }

    /**
     * Selects the Row present at the index theRow. If Ctrl/Shift key is not depressed by user then
     * all the other selected Rows will get unselected. If Ctrl/Shift key is depressed by user then all the selected
     * Rows will get selected.
     * @param theRow Series Row to get selected
     * @param theMultiRowSelectionFlag Weather the other selected rows has to be unselected or not
     */
    @Override
    public void selectOnlyRowAt(int theRow, boolean theMultiRowSelectionFlag) {
        // Other rows are cleared before the target row is set. Reversing the order would leave no
        // row selected in single-selection mode.
        if (!theMultiRowSelectionFlag) {
            unselectAllRows();
        }
        itsData.get(theRow).setDataSelection(true);
        fireTableDataChanged();
    }

    @Override
    protected void applySelectionForAllRows(boolean theSelection) {
        for (QCSeriesSummary aSummary : itsData) {
            aSummary.setDataSelection(theSelection);
        }
        fireTableDataChanged();
    }

    @Override
    public int getSelectedItemsCount() {
        int aCount = 0;
        for (QCSeriesSummary aSummary : itsData) {
            if (aSummary.isDataSelected() ) {
                ++aCount;
            }
        }
        return aCount;
    }

    /**
     * Loads the thumbnail images for all the series belonging to the Study. If the images are already
     * available then they are set on the series rows, else a request for those images is initiated.
     * @param theThumbnailManager The ThumbnailManager  for managing the thumbnails.
     */
    @Override
    public void requestThumbnails(ThumbnailManager theThumbnailManager) {
        if (itsStudy != null) {
            for (QCSeriesSummary aSummary : itsData) {
                Series aSeries = aSummary.getSeries();
                boolean aRequestThumbnailImage = theThumbnailManager.requestThumbnailImage(aSeries);
                // When no new request is started, any thumbnail the manager already holds is
                // applied at once. Otherwise the image is expected to arrive through
                // thumbnailChanged.
                if (!aRequestThumbnailImage) {
                    Thumbnail aThumbnail = theThumbnailManager.getThumbnail(aSeries);
                    if (aThumbnail != null) {
                        aSummary.setThumbnail(aThumbnail);
                        fireTableDataChanged();
                    }
                }
            }
        }
    }
    /**
     * Gets the QCSeriesSummary for the specified Series Instance UID.
     * @param theSeriesInsUID Series Instance UID for which the Series Summary is required.
     * @return QCSeriesSummary for the specified Series Instance UID.
     */
    private QCSeriesSummary getQCSeriesSummary(String theSeriesInsUID) {
        // A null or empty UID returns null without scanning. The comparison ignores case, and the
        // first matching row wins.
        if (!StringUtils.isNullOrEmpty(theSeriesInsUID)) {
            for (QCSeriesSummary aQCSeriesSummary : itsData) {
                if (aQCSeriesSummary.getSeriesInstanceUID().equalsIgnoreCase(theSeriesInsUID)) {
                    return aQCSeriesSummary;
                }
            }
        }
        return null;
    }

    @Override
    public void thumbnailChanged(ThumbnailManager theManager, ThumbnailChangeEvent theChangeEvent) {
        // Only completed image loads are acted on. Other event types are ignored.
        if (theChangeEvent.getEventType() ==
            ThumbnailChangeEvent.EventType.IMAGE_LOADING_COMPLETED) {
            String aSOPInstanceUID = theChangeEvent.getSOPInstanceUID();
            String aSeriesInstanceUID = theChangeEvent.getSeriesInstanceUID();

            /* Get the QC Series Summary from our List Object */
            QCSeriesSummary aQCSeriesSummary = getQCSeriesSummary(theChangeEvent.getSeriesInstanceUID());
            // The row's thumbnail is refreshed only when the loaded instance is the one that row
            // uses as its thumbnail.
            if (aQCSeriesSummary != null && aQCSeriesSummary.isThumbnailImage(aSOPInstanceUID)) {
                Thumbnail aThumbnail = theManager.getThumbnail(aQCSeriesSummary.getSeries());
                if (aThumbnail != null) {
                    aQCSeriesSummary.setThumbnail(aThumbnail);
                    fireTableDataChanged();
                }
            }
            /* pass the event on to the image details model of the series, if any */
            QCSeriesImageDataModel aQCImageDataModel = itsImageDataModelIndex.get(aSeriesInstanceUID);
            // The event is forwarded only if an image model for that series was already created
            // through getSeriesImageModel.
            if (aQCImageDataModel != null) {
                aQCImageDataModel.thumbnailChanged(theManager, theChangeEvent);
            }

        }
    }

    /**return the selected object for QC editing*/
    @Override
    public List<?> getSelectedObject() {
        // A fresh read-only list is built on each call, so it reflects the selection only at the
        // moment of the call.
        List<Series> aSelectedList = new ArrayList<Series>();
        for (QCSeriesSummary aSummary : itsData) {
            if (aSummary.isDataSelected()) {
                aSelectedList.add(aSummary.getSeries());
            }
        }
        return Collections.unmodifiableList(aSelectedList);
    }

    @Override
    public void dispose() {
        for (QCSeriesSummary aSummary : itsData) {
            aSummary.dispose();
        }
        for (Map.Entry<String, QCSeriesImageDataModel> aEntry : itsImageDataModelIndex.entrySet()) {
            aEntry.getValue().dispose();
        }
        itsImageDataModelIndex.clear();
    }

    /**Gets the object at index theRowIndex*/
    @Override
    public Object getRowAt(int theRowIndex) {
        QCSeriesSummary aSeriesSummary =null;
        // An index outside 0..size-1 yields null instead of an exception.
        if(itsData!=null && theRowIndex>-1 && theRowIndex< itsData.size()){
            aSeriesSummary = itsData.get(theRowIndex);
        }
        return aSeriesSummary;
    }
    
    //column setting
    
	/**
	 * Gets the QC Table Pereferences for the specific series with the study modality
	 */
	@Override
	public QCTablePreference getTablePreferences() {
		QCTablePreference aQCTablePreference = null;
		if (itsStudy != null) {
			// The preference is looked up by the "qcSE" table id plus the study modality. With no
			// study, null is returned.
			String aModality = itsStudy.getStudy().getModality();
			aQCTablePreference = PreferenceManager.getInstance().getQCTableColumnPreferences("qcSE", aModality);
		}
		return aQCTablePreference;
	}
	
    
	/**
	 * Gets the QC Table Pereferences from the template settings for the specific series with the exam modality
	 */
	@Override
	public QCTablePreference getTablePreferences(HashMap<String, PreferenceDto> mTemplateSettings) {
		QCTablePreference aQCTablePreference = null;
		if (itsStudy != null) {
			// The template key is "qcSE." followed by the modality, for example "qcSE.CT" for
			// modality CT. A missing key, an empty value, or a parse failure all leave the result
			// null.
			String key = "qcSE." + itsStudy.getStudy().getModality();
			if(mTemplateSettings != null && mTemplateSettings.containsKey(key)) {
					String value = mTemplateSettings.get(key).getValue();		
					if (!StringUtils.isNullOrEmpty(value)) {
						try {
							aQCTablePreference = QCTablePreference.getDefaultQCColumnData("qcSE",itsStudy.getStudy().getModality(),value);
						} catch (Exception e) {
							itsLogger.error("Exception while getting the QC Preference",e);
						}
					}
			}
		}else {
			aQCTablePreference = getTablePreferences();
		}
		return aQCTablePreference;
	}

	@Override
	public boolean isRowSelected(int theRow) {		
		return itsData.get(theRow).getDataSelection();
	}

	public int getRowNumberforSeries(String theSeriesInstanceUID) {
		// The returned number counts rows from 1. If several rows share the UID, the last one
		// wins. -1 means no row matched.
		int aRowNum=-1;
		int aTemp= 0;
		for (QCSeriesSummary aSummary : itsData) {
			++aTemp;
			if (aSummary.getSeriesInstanceUID().equalsIgnoreCase(theSeriesInstanceUID)) {
				aRowNum=aTemp;
			}
			
		}
		return aRowNum ;
	}

	@Override
	public Study getRespectiveStudy(int theRow) {
		// The row index is not used; every row belongs to the one study this model holds.
		return itsStudy.getStudy();
	}

	@Override
	public void setSelection(int theRow, boolean theSelection) {
		// No table change event is fired here, unlike in selectOnlyRowAt and setValueAt.
		itsData.get(theRow).setDataSelection(theSelection);
		
	}

	@Override
	public void setSelected(Object[] rowData) {
		// This only adds selections and never clears existing ones. UIDs are compared with case
		// here. Entries that are not Series are logged and skipped.
		for(Object o: rowData){
			if(o instanceof Series){
				for(QCSeriesSummary series : itsData){
					if(series.getSeriesInstanceUID().equals(((Series)o).getSeriesInstanceUID())){
						series.setDataSelection(true);
					}
				}
			}else {
				itsLogger.error("passed in data is not Series Type. The selection may not be set correctly.");
			}
		}
	}	

	/**
	 * Returns the Modality of the sereis
	 */
	@Override
	public String getModality() {
		if (itsStudy != null && itsStudy.getStudy() != null) {
			return itsStudy.getStudy().getModality();
		}
		return null;
	}

	@Override
	public String getDisplayObjectlevelLabel() {
		return SERIES_INFORMATION_LABEL;
	}

	@Override
	public int getLastSelectedRow() {
		int aCount = itsData.size();
		// Scanning from the end returns the highest selected index, or -1 when nothing is
		// selected.
		for(int anIndex = aCount - 1;anIndex >=0 ;--anIndex){
			QCSeriesSummary aSummary = itsData.get(anIndex);
			if(aSummary.getDataSelection()){
				return anIndex;
			}
		}
		return -1;
	}

}
