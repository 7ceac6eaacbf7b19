/*
 * Turns each NonImageModel row item into the values of six columns, chosen by column index. Column
 * 0 yields a ReportDisplayPriority wrapper and reports that class, so a row sorter that picks
 * comparators by column class can order it by date, time and priority. Every other column reports
 * String. getColumnValue returns null for a null item or an unknown index.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.query.ReportService;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;

import java.util.List;

/**
 * <code>ReportViewerTableModel</code> is the subclass for the Report Table Model.
 * 
 */
public class ReportViewerTableModel extends CustomTableModel<NonImageModel> {

	private static final long serialVersionUID = 1L;

	/**
	 * These indices must follow the order of the column names given to the constructor, since
	 * values are chosen by index and not by name.
	 */
	protected static final int DATE_TIME_INDEX = 0;
	protected static final int DOCUMENT_TITLE_INDEX = 1;
	protected static final int REPORT_MODALITY_INDEX = 2;
	protected static final int ACCESSION_NO_INDEX = 3;
	protected static final int STATUS_INDEX = 4;
	public static final int SOP_INSTANCE_UID_INDEX = 5;
	public static final String SOP_INSTANCE_UID_COLUMN = "SOP InstanceUID";

	protected static final String DATE_COLUMN = "Date & Time";
	protected static final String MODALITY_COLUMN = "Modality";
	protected static final String ACCESSION_COLUMN = "Accession";
	protected static final String STATUS_COLUMN = "Status";
	protected static final String DOCUMNENT_TITLE = "Document Title";

	/**
	 * Constructor for ReportViewerTableModel
	 * 
	 * @param theColumnNames
	 * @param theNonImageModel
	 */
	public ReportViewerTableModel(String[] theColumnNames, List<NonImageModel> theNonImageModel) {
		super(theColumnNames, theNonImageModel);
	}

	/**
	 * Get the column class
	 */
	@Override
	public Class<?> getColumnClass(int theColumnIndex) {
		// Only column 0 reports a non-String class; any comparator chosen by column class treats
		// every other column as text.
		if (theColumnIndex == DATE_TIME_INDEX)
			return ReportDisplayPriority.class;
		else
			return String.class;
	}

	/**
	 * Get the column value
	 * 
	 * @param theItem
	 * @param theColumn
	 */
	@Override
	protected Object getColumnValue(NonImageModel theItem, int theColumn) {

		Object value = null;
		if (theItem != null) {
			switch (theColumn) {
			case DATE_TIME_INDEX:
				// A new wrapper is built on each call from the whole item, so date, time and
				// priority are read at comparison time.
				value = new ReportDisplayPriority(theItem);
				break;

			case DOCUMENT_TITLE_INDEX:
				// "-" stands in for a null or empty title; an item that is neither a DOCModel nor
				// an SRModel leaves the value null.
				String aDocumentTitleValueModel = "-";
				if ((Object) theItem instanceof DOCModel) {
					DOCModel aDOCModel = (DOCModel) (Object) theItem;
					if (!StringUtils.isNullOrEmpty(aDOCModel.getDocumentTitle()))
						aDocumentTitleValueModel = aDOCModel.getDocumentTitle();
					value = aDocumentTitleValueModel;
				} else if (theItem instanceof SRModel) {
					SRModel aSRModel = (SRModel) theItem;
					if (!StringUtils.isNullOrEmpty(aSRModel.getDocumentTitle()))
						aDocumentTitleValueModel = aSRModel.getDocumentTitle();
					value = aDocumentTitleValueModel;
				}
				break;

			case REPORT_MODALITY_INDEX:
				String modality = theItem.getModality();
				
				// A non-empty modality is replaced by the model type. Example: an SRModel with
				// modality "X" and base study modalities "CT" gives "CT,SR".
				if (theItem instanceof SRModel && !StringUtils.isNullOrEmpty(modality)) {
					modality = "SR";
				} else if ((Object) theItem instanceof DOCModel && !StringUtils.isNullOrEmpty(modality)) {
					modality = "DOC";
				}
				if(!StringUtils.isNullOrEmpty(theItem.getBaseStudyModalities())){
					modality = theItem.getBaseStudyModalities() + "," + modality;
				}
				value = modality;
				break;
			case ACCESSION_NO_INDEX:
				value = theItem.getAccessionNumber();
				break;
			case STATUS_INDEX:
				// For SRModel a status code is looked up first, then the status value, else "-";
				// items of other types give null.
				if (theItem instanceof SRModel) {
					String aReportStatus = "-";
					SRModel aSRModel = (SRModel) theItem;
					if (!StringUtils.isNullOrEmpty(aSRModel.getStatusCode())) {
						aReportStatus = ReportService.getStatusFromCode(aSRModel.getStatusCode());
					} else if (aSRModel.getStatus() != null) {
						aReportStatus = aSRModel.getStatus().getValue();
					}

					value = aReportStatus;
				} else if ((Object) theItem instanceof DOCModel) {
					value = ReportViewerUtils.getDocReportStatus((DOCModel) (Object) theItem);
				}
				break;
			case SOP_INSTANCE_UID_INDEX:
				value = theItem.getSOPInstanceUID();
				break;

			default:
				break;
			}
		}
		return value;
	}

}
