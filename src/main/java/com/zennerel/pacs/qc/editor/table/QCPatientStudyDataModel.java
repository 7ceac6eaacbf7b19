/*
 * Backs the QC editor's study table, with one row per study in the order the list was supplied.
 * Each row is a QCStudySummary wrapping a QCEditorStudy, and it holds that row's selection flag
 * and thumbnail. getValueAt looks up the column name from metadata built lazily in
 * getTableColumnMetaData, then picks the study field that matches the name. Series models are
 * built per study UID on first request and cached, and thumbnail events update the matching row
 * before being passed to that series model or to the top-level patient model. The config flag
 * yields an empty table and turns off thumbnail loading for online studies.
 */
package com.zennerel.pacs.qc.editor.table;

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
import com.zennerel.pacs.qc.editor.tree.QCTreeTopLevelNode;
import com.zennerel.pacs.services.PreferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Model for the Patient data table.
 * 
 */
public class QCPatientStudyDataModel extends AbstractQCTableDataModel {
	private static final long serialVersionUID = 5864539551404919784L;

	/**
	 * Index in this list is the model row index used by every row accessor; the order comes from
	 * the constructor's study list.
	 */
	protected List<QCStudySummary> itsData = new ArrayList<QCStudySummary>();

	/**
	 * Keyed by the UID string exactly as passed to getStudySeriesModel, although that method
	 * matches rows case-insensitively.
	 */
	private HashMap<String, QCStudySeriesDataModel> itsSeriesModelMap = new HashMap<String, QCStudySeriesDataModel>();
	/**
	 * Filled alongside the series-model cache with the study's total image count from
	 * getTotalImagesCount.
	 */
	private HashMap<String, Integer> itsStudyImageCountMap = new HashMap<String, Integer>();
	private static final Logger itsLogger = Logger.getLogger(QCPatientStudyDataModel.class);
	/**
	 * When true, getRowCount reports zero, replaceQCEditorStudy does nothing and online summaries
	 * are built with a false second argument.
	 */
	private boolean itsConfigFlag;
	/**
	 * Set only by the tree-node constructor; thumbnail events for studies not held here are passed
	 * to its table model.
	 */
	private QCTreeTopLevelNode itsQCTreeTopLevelNode;

	private static final String STUDY_INFORMATION_LABEL = "Study Information";

	/**
	 * Constructor
	 */
	public QCPatientStudyDataModel() {
	}

	/**
	 * Other Constructors
	 * 
	 * @param theStudies
	 *            DICOM Study
	 */
	public QCPatientStudyDataModel(List<QCEditorStudy> theStudies) {
		// Delegates with the config flag off, so online studies get true as the summary's second
		// argument.
		this(theStudies, false);
	}

	/**
	 * A null list keeps the empty list from the field initializer; otherwise each study becomes
	 * one summary in list order.
	 */
	public QCPatientStudyDataModel(List<QCEditorStudy> theStudies, boolean theConfigTableFlag) {
		itsConfigFlag = theConfigTableFlag;
		if (theStudies != null) {
			itsData = new ArrayList<QCStudySummary>(theStudies.size());
			int studyCount = theStudies.size();
			if (studyCount > 0) {
				for (QCEditorStudy aQCStudy : theStudies) {
					addQCEditorStudy(aQCStudy);
				}
			}
		}
	}

	/**
	 * Offline studies always get false; online studies get the inverse of the config flag, so in a
	 * config table every summary gets false.
	 */
	private void addQCEditorStudy(QCEditorStudy aQCStudy) {
		if (!aQCStudy.isOnline()) {
			// Adding offline study
			itsData.add(new QCStudySummary(aQCStudy, false));
		} else {
			itsData.add(new QCStudySummary(aQCStudy, !itsConfigFlag));
		}
	}

	/*
	 * Replace the object with the same StudyInstUID, so that the updated study will be retained in
	 * memory
	 */
	public void replaceQCEditorStudy(QCEditorStudy aQCStudy) {
		// UIDs are compared case-insensitively and only the first matching row is updated; an
		// unknown UID changes nothing.
		if (!itsConfigFlag && aQCStudy != null && aQCStudy.getStudyInstanceUID() != null) {
			for (QCStudySummary aNext : itsData) {
				if (aNext != null && aNext.getStudyInstanceUID().equalsIgnoreCase(aQCStudy.getStudyInstanceUID())) {
					aNext.setQCEditorStudy(aQCStudy);
					break;
				}
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param theStudyList
	 *            Select Study
	 */
	public QCPatientStudyDataModel(List<QCEditorStudy> theStudyList, QCTreeTopLevelNode theQCTreeTopLevelNode) {
		// The tree node is assigned after the delegated constructor has already built the rows.
		this(theStudyList, false);
		this.itsQCTreeTopLevelNode = theQCTreeTopLevelNode;
	}

	/**
	 * On a cache miss every row is scanned; if several rows share the UID, each builds a model and
	 * the last one stays cached and is returned. No match returns null and caches nothing. The UID
	 * must be non-null.
	 */
	public synchronized QCStudySeriesDataModel getStudySeriesModel(String theStudyInsUID) {
		QCStudySeriesDataModel aQCSeriesDataModel = itsSeriesModelMap.get(theStudyInsUID);
		if (aQCSeriesDataModel == null) {
			for (QCStudySummary qcstudySummary : itsData) {
				if (theStudyInsUID.equalsIgnoreCase(qcstudySummary.getStudyInstanceUID())) {
					aQCSeriesDataModel = new QCStudySeriesDataModel(qcstudySummary.getQCEditorStudy());
					itsSeriesModelMap.put(theStudyInsUID, aQCSeriesDataModel);
					itsStudyImageCountMap.put(theStudyInsUID, getTotalImagesCount(qcstudySummary.getQCEditorStudy()));
				}
			}
		}
		return aQCSeriesDataModel;
	}

	/**
	 * Offline studies count zero; an online study with series of 10 and 25 images gives 35.
	 */
	private int getTotalImagesCount(QCEditorStudy theStudy) {
		int aTotalImages = 0;
		if (theStudy.isOnline()) {
			List<Series> aSeriesList = theStudy.getStudy().getSeriesList();
			for (Series aSeries : aSeriesList) {
				aTotalImages += aSeries.getImageCount();
			}
		}
		return aTotalImages;
	}

	/**
	 * A config table reports zero rows even though itsData still holds its summaries.
	 */
	@Override
	public int getRowCount() {
		if (!itsConfigFlag) {
			return itsData.size();
		} else {
			return 0;
		}
	}

	/**
	 * Get the Value of the specified row and column.
	 */
	@Override
	public Object getValueAt(int theRow, int theCol) {
		// A bad row index is logged and yields null. Any exception while reading a column is
		// logged by its cause, and the value found so far, usually null, is returned.
		Object aReturnValue = null;
		QCStudySummary aSummary = null;
		try {
			aSummary = itsData.get(theRow);
		} catch (IndexOutOfBoundsException anException) {
			itsLogger.error("Invalid row index:" + theRow + ". " + "Possible error when converting the Row index to model.");
			return null;
		}

		Study aStudy = aSummary.getQCEditorStudy().getStudy();

		if (aStudy == null) {
			return null;
		}

		// Names are matched case-insensitively against the branches below; any name not listed
		// falls through to getCommonValue.
		String aColumn = getTableColumnMetaData().get(theCol).getColumnName();

		try {
			if ("Select".equalsIgnoreCase(aColumn)) {
				aReturnValue = aSummary.getDataSelection();
			} else if ("Accession Number".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getAccessionNumber();
			} else if ("Study ID".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getStudyID();
			} else if ("Status".equalsIgnoreCase(aColumn)) {
				aReturnValue = aSummary.getQCEditorStudy().getDiagnosticStatus();
			} else if ("Referring Physician".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getReferPhysician();
			} else if (aColumn.equalsIgnoreCase("Modalities")) {
				aReturnValue = aStudy.getSeriesModalities();
			} else if ("Reading Physician".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getReadingPhysician();
			} else if ("No. of Image(s)".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getImageCount();
			} else if ("Study Date & Time".equalsIgnoreCase(aColumn)) {
				// Date and time strings are joined into one string before parsing. A missing date
				// gives an empty string rather than a Date, although the column is declared as
				// Date.
				String aStudyDate = aStudy.getStudyDate();
				String aStudyTime = aStudy.getStudyTime();
				if (!StringUtils.isNullOrEmpty(aStudyDate)) {
					if (!StringUtils.isNullOrEmpty(aStudyTime)) {
						aReturnValue = DICOMDateTimeFormat.parse(aStudyDate + aStudyTime);
					} else {
						aReturnValue = DICOMDateTimeFormat.parse(aStudyDate);
					}
				} else {
					aReturnValue = "";
				}
			} else if ("Study Description".equalsIgnoreCase(aColumn)) {
				aReturnValue = aStudy.getStudyDescription();
			} else if ("Thumbnail".equalsIgnoreCase(aColumn)) {
				aReturnValue = aSummary.getSeriesThumbnails();
			} else if ("Master IPID".equalsIgnoreCase(aColumn)) {
				aReturnValue = aSummary.getQCEditorStudy().getMasterIPID();
			} else if (QCAttributeColumnConst.MASTER_PID_COLUMN.equalsIgnoreCase(aColumn)) {
				aReturnValue = aSummary.getQCEditorStudy().getMasterPID();
			} else {
				aReturnValue = super.getCommonValue(aSummary.getQCEditorStudy(), theCol);
			}
		} catch (Exception anException) {
			itsLogger.error(anException.getCause());
		}
		return aReturnValue;
	}

	/**
	 * Set the Value of the specified row and column.
	 */
	@Override
	public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
		// Only the Select column reacts: it flips the row's current flag whatever theValue holds,
		// then refreshes the whole table.
		String aColumn = getTableColumnMetaData().get(theColumnIndex).getColumnName();
		if (aColumn.equalsIgnoreCase("Select")) {
			itsData.get(theRowIndex).setDataSelection(!itsData.get(theRowIndex).getDataSelection());
			fireTableDataChanged();
		}
	}

	/**
	 * Built once, when the vector is null or empty, by appending study columns to the defaults.
	 * Each name must match a branch in getValueAt or its values come from getCommonValue.
	 */
	@Override
	protected Vector<TableColumnMetaData> getTableColumnMetaData() {
		if (itsColumnMetaData == null || itsColumnMetaData.size() == 0) {
			itsColumnMetaData = getDefaultTableColumnModel();
			// Width 150 for every study column except the image count, which is 100; ranks climb
			// from 80 to 150.
			TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData("Study Date & Time", 0, Date.class);
			aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(80);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Study Description", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(90);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Accession Number", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(100);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Study ID", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(110);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Status", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(115);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Reading Physician", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(120);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Referring Physician", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(130);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("Modalities", 0, String.class);
			aTableColumnMetaData.setWidth(150);
			aTableColumnMetaData.setRank(140);
			itsColumnMetaData.add(aTableColumnMetaData);

			aTableColumnMetaData = new TableColumnMetaData("No. of Image(s)", 0, Integer.class);
			aTableColumnMetaData.setWidth(100);
			aTableColumnMetaData.setRank(150);
			itsColumnMetaData.add(aTableColumnMetaData);
		}

		return itsColumnMetaData;

	}

	/**
	 * Without multi-select, other rows are cleared first, so exactly this row stays selected.
	 */
	@Override
	public void selectOnlyRowAt(int theRow, boolean theMultiRowSelectionFlag) {
		if (!theMultiRowSelectionFlag) {
			unselectAllRows();
		}

		itsData.get(theRow).setDataSelection(true);

		fireTableDataChanged();
	}

	/**
	 * Every row gets the same flag, followed by a single refresh event rather than one per row.
	 */
	@Override
	protected void applySelectionForAllRows(boolean theSelection) {
		Iterator<QCStudySummary> aRowIterator = itsData.iterator();

		while (aRowIterator.hasNext()) {

			QCStudySummary aRowSummary = aRowIterator.next();

			aRowSummary.setDataSelection(theSelection);
		}

		fireTableDataChanged();
	}

	@Override
	public int getSelectedItemsCount() {
		int aCount = 0;
		for (QCStudySummary aSummary : itsData) {
			if (aSummary.getDataSelection()) {
				aCount++;
			}
		}

		return aCount;
	}

	/**
	 * Only IMAGE_LOADING_COMPLETED is handled. For an online study held here, the first series'
	 * thumbnail is stored and the event goes on to the study's series model if one was already
	 * built. For unknown or offline studies it is handed to the top-level node's model, which must
	 * be a QCTopLevelPatientDataModel.
	 */
	@Override
	public void thumbnailChanged(ThumbnailManager theManager, ThumbnailChangeEvent theChangeEvent) {
		if (theChangeEvent.getEventType() == ThumbnailChangeEvent.EventType.IMAGE_LOADING_COMPLETED) {
			String aStudyInstanceUID = theChangeEvent.getStudyInstanceUID();
			QCStudySeriesDataModel aQCSeriesDataModel = itsSeriesModelMap.get(aStudyInstanceUID);
			QCStudySummary aStudySummary = getStudySummary(aStudyInstanceUID);
			if (aStudySummary != null && aStudySummary.getQCEditorStudy().isOnline()) {
				Study aStudy = aStudySummary.getQCEditorStudy().getStudy();
				Thumbnail aThumbnail = theManager.getThumbnail(aStudy.getSeries(0));
				if (aThumbnail != null) {
					aStudySummary.setThumbnail(aStudy.getSeries(0).getSeriesInstanceUID(), aThumbnail);
					fireTableDataChanged();
				}
				if (aQCSeriesDataModel != null) {
					aQCSeriesDataModel.thumbnailChanged(theManager, theChangeEvent);
				}
			} else {
				// Study not handled here; pass the event on to the top level patient model
				if (itsQCTreeTopLevelNode != null) {
					((QCTopLevelPatientDataModel) itsQCTreeTopLevelNode.getTableModel()).thumbnailChanged(theManager, theChangeEvent);
				}
			}
		}
	}

	/**
	 * Linear, case-insensitive search that returns the first match or null.
	 */
	private QCStudySummary getStudySummary(String theStudyInstanceUID) {
		for (QCStudySummary aSummary : itsData) {
			if (aSummary.getStudyInstanceUID().equalsIgnoreCase(theStudyInstanceUID)) {
				return aSummary;
			}
		}
		return null;
	}

	/**
	 * Each study with at least one series asks for its first series' thumbnail. When
	 * requestThumbnailImage returns false, an existing thumbnail is applied at once; otherwise it
	 * is expected later through thumbnailChanged.
	 */
	@Override
	public void requestThumbnails(ThumbnailManager theThumbnailManager) {
		if (itsData != null) {
			Thumbnail aThumbnail = null;
			for (QCStudySummary aSummary : itsData) {
				QCEditorStudy aStudy = aSummary.getQCEditorStudy();
				Study study = aStudy.getStudy();
				boolean aRequestThumbnailImage = true;
				if (study != null && study.getSeriesList().size() > 0) {
					aRequestThumbnailImage = theThumbnailManager.requestThumbnailImage(study.getSeries(0));
					if (!aRequestThumbnailImage) {
						aThumbnail = theThumbnailManager.getThumbnail(study.getSeries(0));
						if (aThumbnail != null) {
							aSummary.setThumbnail(study.getSeries(0).getSeriesInstanceUID(), aThumbnail);
							fireTableDataChanged();
						}
					}
				}

			}

		}

	}

	/**
	 * Selected studies in row order, wrapped as read-only.
	 */
	@Override
	public List<?> getSelectedObject() {
		List<QCEditorStudy> aSelectedList = new ArrayList<QCEditorStudy>();
		for (QCStudySummary aSummary : itsData) {
			if (aSummary.getDataSelection()) {
				aSelectedList.add(aSummary.getQCEditorStudy());
			}
		}

		return Collections.unmodifiableList(aSelectedList);
	}

	/**
	 * Releases every summary and cached series model and empties the series cache; itsData and the
	 * image-count map are left as they are.
	 */
	@Override
	public void dispose() {
		for (QCStudySummary aSummary : itsData) {
			aSummary.dispose();
		}

		for (Map.Entry<String, QCStudySeriesDataModel> aEntry : itsSeriesModelMap.entrySet()) {
			aEntry.getValue().dispose();
		}
		itsSeriesModelMap.clear();
	}

	/**
	 * Out-of-range indexes give null here, while isRowSelected, setSelection and
	 * getRespectiveStudy throw.
	 */
	@Override
	public Object getRowAt(int theRowIndex) {
		QCStudySummary aQCStudySummary = null;
		if (itsData != null && theRowIndex > -1 && theRowIndex < itsData.size()) {
			aQCStudySummary = itsData.get(theRowIndex);
		}

		return aQCStudySummary;
	}

	/**
	 * Preferences are looked up under "qcST" and the modality of the first row's study; null when
	 * the table is empty.
	 */
	@Override
	public QCTablePreference getTablePreferences() {
		QCTablePreference aQCTablePreference = null;
		if (itsData.size() > 0) {
			String aModlaity = itsData.get(0).getQCEditorStudy().getStudy().getModality();
			aQCTablePreference = PreferenceManager.getInstance().getQCTableColumnPreferences("qcST", aModlaity);
		}
		return aQCTablePreference;
	}

	/**
	 * The key is "qcST." plus the first row's modality. A null map falls back to
	 * PreferenceManager; a missing key or empty value gives null, and a parse failure is logged
	 * and gives null.
	 */
	@Override
	public QCTablePreference getTablePreferences(HashMap<String, PreferenceDto> mTemplateSettings) {
		QCTablePreference aQCTablePreference = null;
		if (itsData.size() > 0) {
			String key = "qcST" + "." + (itsData.get(0).getQCEditorStudy().getStudy().getModality());
			if (mTemplateSettings != null) {
				if (mTemplateSettings.containsKey(key)) {
					String value = mTemplateSettings.get(key).getValue();
					if (!StringUtils.isNullOrEmpty(value)) {
						try {
							aQCTablePreference = QCTablePreference.getDefaultQCColumnData("qcST",
									itsData.get(0).getQCEditorStudy().getStudy().getModality(), value);
						} catch (Exception e) {
							itsLogger.error("Exception while getting the QC Preference", e);
						}
					}

				}
			} else {
				aQCTablePreference = getTablePreferences();
			}

		}
		return aQCTablePreference;
	}

	@Override
	public boolean isRowSelected(int theRow) {
		return itsData.get(theRow).getDataSelection();
	}

	@Override
	public Study getRespectiveStudy(int theRow) {
		return itsData.get(theRow).getQCEditorStudy().getStudy();
	}

	@Override
	public void setSelection(int theRow, boolean theSelection) {
		itsData.get(theRow).setDataSelection(theSelection);
	}

	/**
	 * UIDs are compared case-sensitively, unlike the other lookups here; rows are only ever set to
	 * selected, never cleared, and no table event is fired.
	 */
	@Override
	public void setSelected(Object[] rowData) {
		for (Object o : rowData) {
			if (o instanceof QCEditorStudy) {
				for (QCStudySummary study : itsData) {
					if (study.getStudyInstanceUID().equals(((QCEditorStudy) o).getStudyInstanceUID())) {
						study.setDataSelection(true);
					}
				}
			} else {
				itsLogger.error("passed in data is not QCEditorStudy Type. The selection may not be set correctly.");
			}
		}
	}

	/**
	 * Modality of the first row's study; null if there are no rows or that row lacks a study.
	 */
	@Override
	public String getModality() {
		if (itsData.size() > 0 && itsData.get(0) != null) {
			QCEditorStudy qcEditorStudy = itsData.get(0).getQCEditorStudy();
			if (qcEditorStudy != null && qcEditorStudy.getStudy() != null) {
				return qcEditorStudy.getStudy().getModality();
			}
		}

		return null;
	}

	@Override
	public String getDisplayObjectlevelLabel() {
		return STUDY_INFORMATION_LABEL;
	}

	/**
	 * Scans from the end, so the highest selected index wins; -1 when nothing is selected.
	 */
	@Override
	public int getLastSelectedRow() {
		int aCount = itsData.size();
		QCStudySummary aSummary;
		for (int anIndex = aCount - 1; anIndex >= 0; anIndex--) {
			aSummary = itsData.get(anIndex);
			if (aSummary.getDataSelection()) {
				return anIndex;
			}
		}
		return -1;
	}

}
