package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.study.model.Series;
import com.zennerel.pacs.qc.core.util.QCViewerDicomAttributes;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.dicom.editor.AbstractQCDICOMEditorTableModel;
import com.zennerel.pacs.qc.dicom.editor.DicomDataElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Table model for the new series' attributes in a split. A fresh Series Instance UID is put into
 * the modification set when the model is built.
 */
public class QCSplitTableModel extends AbstractQCDICOMEditorTableModel {

	private static final long serialVersionUID = 2916657973438282771L;
	/** The modified values. */
	List<DICOMAttributeModification> itsModifiedValues = new ArrayList<DICOMAttributeModification>();

	/** The column block flag. */
	private boolean itsColumnBlockFlag;

	/** The new series instance uid. */
	private String itsNewSeriesInstanceUID;

	/** The new series flag. */
	private boolean isNewSeries;

	/**
	 * Instantiates a new qC split table model.
	 * 
	 * @param theSeries
	 *            the series
	 * @param theNewSeriesFlag
	 *            the new series flag
	 */
	public QCSplitTableModel(Series theSeries, boolean theNewSeriesFlag) {
		super(theSeries);
		isNewSeries = theNewSeriesFlag;
		populateData();
		// Runs after populateData() so the new UID goes into the modification set once the table
		// rows exist.
		setDynamicSeriesUID(MUIDFactoryProxy.getUID(), false);
	}

	/**
	 * Gets the modified dicom attribute values.
	 * 
	 * @return the modified dicom attribute values
	 */
	public List<DICOMAttributeModification> getModifiedDICOMAttributeValues() {

		// Entries with a null value are skipped, and tags not listed below add nothing. Results
		// are collected in a fresh list on each call.
		itsModifiedValues = new ArrayList<DICOMAttributeModification>();
		for (Map.Entry<Integer, String> aEntry : itsDicomModificationSet.entrySet()) {

			if (aEntry.getValue() == null)
				continue;

			String aNewValue = aEntry.getValue();

			// The group and element are passed as decimal numbers: 0x0008103E gives group 8,
			// element 0x103E = 4158.
			switch (aEntry.getKey().intValue()) {
			case 0x00080021: // Series Date
				itsModifiedValues.add(new DICOMAttributeModification(8, 33, 1, aNewValue));
				continue;
			case 0x00080031: // Series Time
				itsModifiedValues.add(new DICOMAttributeModification(8, 49, 1, aNewValue));
				continue;
			case 0x00080060: // Modality
				itsModifiedValues.add(new DICOMAttributeModification(8, 96, 1, aNewValue));
				continue;
			case 0x00080070: // Manufacturer
				itsModifiedValues.add(new DICOMAttributeModification(8, 112, 1, aNewValue));
				continue;
			case 0x00080080: // Institution Name
				itsModifiedValues.add(new DICOMAttributeModification(8, 128, 1, aNewValue));
				continue;
			case 0x00081010: // Station Name
				itsModifiedValues.add(new DICOMAttributeModification(8, 4112, 1, aNewValue));
				continue;
			case 0x0008103E: // Series Description
				itsModifiedValues.add(new DICOMAttributeModification(8, 4158, 1, aNewValue));
				continue;
			case 0x00081070: // Operators' Name
				itsModifiedValues.add(new DICOMAttributeModification(8, 4208, 1, aNewValue));
				continue;
			case 0x00185100: // Patient Position
				itsModifiedValues.add(new DICOMAttributeModification(24, 20736, 1, aNewValue));
				continue;
			case 0x0020000E: // Series Instance UID
				itsModifiedValues.add(new DICOMAttributeModification(32, 14, 1, aNewValue));
				continue;
			case 0x00200011: // Series Number
				// Series Number is trimmed before being sent. No other value is changed.
				itsModifiedValues.add(new DICOMAttributeModification(32, 17, 1, aNewValue.trim()));
				continue;
			case 0x00200052: // Frame of Reference UID
				itsModifiedValues.add(new DICOMAttributeModification(32, 82, 1, aNewValue));
				continue;
			case 0x00201040: // Position Reference Indicator
				itsModifiedValues.add(new DICOMAttributeModification(32, 4160, 1, aNewValue));
				continue;
			default:
				continue;
			}
		}
		return itsModifiedValues;
	}

	/**
	 * Sets the dynamic series uid.
	 * 
	 * @param theSeriesInstanceUID
	 *            the series instance uid
	 * @param theColumnBlockFlag
	 *            the column block flag
	 */
	public void setDynamicSeriesUID(String theSeriesInstanceUID, boolean theColumnBlockFlag) {

		itsColumnBlockFlag = theColumnBlockFlag;
		itsNewSeriesInstanceUID = theSeriesInstanceUID;
		itsDicomModificationSet.put(0x0020000E, itsNewSeriesInstanceUID);
	}

	/**
	 * Sets the series values.
	 * 
	 * @param theSeriesInstanceUID
	 *            the series instance uid
	 * @param theColumnBlockFlag
	 *            the column block flag
	 */
	public void setSeriesValues(String theSeriesInstanceUID, boolean theColumnBlockFlag) {

		// If no series with this UID exists, anExistingSeries is null, and every row gets a null
		// new value.
		Series anExistingSeries = itsSeries.getOwner().getSeries(theSeriesInstanceUID);
		itsColumnBlockFlag = theColumnBlockFlag;

		for (DicomDataElement aDicomElement : itsTableData) {

			String aNewValue = getValue(anExistingSeries, aDicomElement.getTag());
			aDicomElement.setNewValue(aNewValue);
			// The modification set is updated alongside the row, so
			// getModifiedDICOMAttributeValues() sees the same values.
			itsDicomModificationSet.put(aDicomElement.getTag(), aNewValue);
			// column 4 holds the new value
			fireTableCellUpdated(itsTableData.indexOf(aDicomElement), 4);
		}
	}

	/**
	 * Gets the value.
	 * 
	 * @param theExistingSeries
	 *            the existing series
	 * @param theTag
	 *            the tag
	 * @return the value
	 */
	private String getValue(Series theExistingSeries, int theTag) {

		// Gives null for an unknown series or for a tag not listed.
		if (theExistingSeries != null) {

			switch (theTag) {

			case 0x00080021: // Series Date
				return theExistingSeries.getSeriesDate();
			case 0x00080031: // Series Time
				return theExistingSeries.getSeriesTime();
			case 0x00080060: // Modality
				return theExistingSeries.getModality();
			case 0x00080070: // Manufacturer
				return theExistingSeries.getManufacturer();
			case 0x00080080: // Institution Name
				return theExistingSeries.getInstitutionName();
			case 0x00081010: // Station Name
				return theExistingSeries.getStationName();
			case 0x0008103E: // Series Description
				return theExistingSeries.getSeriesDescription();
			case 0x00081070: // Operators' Name
				return theExistingSeries.getOperatorName();
			case 0x00185100: // Patient Position
				return theExistingSeries.getPatientPosition();
			case 0x0020000E: // Series Instance UID
				return isNewSeries ? itsNewSeriesInstanceUID : theExistingSeries.getSeriesInstanceUID();
			case 0x00200011: // Series Number

				if (isNewSeries) {
					// For a new series the number is the study's highest plus one: with a highest
					// of 7, "8" is returned.
					long aLongValue = QCViewerUtil.getMaxSeriesNumber(itsSeries.getOwner()) + 1L;
					return aLongValue + "";
				}
				return theExistingSeries.getSeriesNumber();
			case 0x00200052: // Frame of Reference UID
				return theExistingSeries.getFrameOfRefUID();
			case 0x00201040: // Position Reference Indicator
				return theExistingSeries.getPositionReference();
			}
		}
		return null;
	}

	/**
	 * @param theRowIndex
	 *            the rowIndex
	 * @param theColumnIndex
	 *            the columnIndex
	 * @return the boolean
	 */
	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {

		DicomDataElement aDicomData = itsTableData.get(theRowIndex);
		int aTag = aDicomData.getTag();

		// The block flag makes every cell read-only, whatever the privileges.
		if (itsColumnBlockFlag) {
			return false;
		}

		// only the new value column can be edited
		if (theColumnIndex == 4) {

			// Series Instance UID
			if (aTag == 0x0020000E)
				return false;

			// Advanced QC privilege may edit every other new value. Basic QC privilege may not
			// edit the five tags below, and with neither privilege nothing is editable.
			if (itsUserHasAdvancedQcOperationPriv) {

				return true;

			} else if (itsUserHasQcOperationPriv) {

				// Modality, Manufacturer, Patient Position, Position Reference Indicator, Frame of Reference UID
				if (theColumnIndex == 4

						&& (aTag == 0x00080060 || aTag == 0x00080070
								|| aTag == 0x00185100
								|| aTag == 0x00201040
								|| aTag == 0x00200052)) {

					return false;
				}

				return true;
			} else {

				return false;
			}
		}
		return false;
	}

	/**
	 * Gets the attribute definitions.
	 * 
	 * @return the attribute definitions
	 */
	@Override
	protected LinkedList<QCDicomAttributes.AttributeDefinition> getAttributeDefinitions() {

		// The table rows are the series-level attribute definitions.
		return QCViewerDicomAttributes.getInstance().getAttributeDefinitionsForLevel(QCDicomAttributes.AttributeLevel.SERIES, true);
	}

	/**
	 * Sets the new series flag.
	 * 
	 * @param theNewSeriesFlag
	 *            the new series flag
	 */
	public void setNewSeriesFlag(boolean theNewSeriesFlag) {
		isNewSeries = theNewSeriesFlag;
	}

	/**
	 * Sets the column block flag.
	 * 
	 * @param theColumnBlockFlag
	 *            the column block flag
	 */
	public void setColumnBlockFlag(boolean theColumnBlockFlag) {
		itsColumnBlockFlag = theColumnBlockFlag;
	}

}
