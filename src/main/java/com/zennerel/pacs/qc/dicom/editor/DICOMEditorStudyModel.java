package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.study.model.Study;
import com.zennerel.pacs.qc.core.util.QCViewerDicomAttributes;

import java.util.LinkedList;

/**
 * Study-level tag table. A cell is editable only when the constructor flag allows it, the user
 * holds a QC privilege, and the row's tag is not in the non-editable set.
 */
public class DICOMEditorStudyModel extends AbstractQCDICOMEditorTableModel
{
	private static final long serialVersionUID = -9153415537951111384L;

	private Study itsStudy;

	private boolean itsCanAllowEdit = false;

	public DICOMEditorStudyModel(Study theStudy, boolean canAllowEdit)
	{
		super(theStudy);
		
		itsStudy = theStudy;

		// set the table model data
		populateData();
		// add the special tags that edits will be keyed on
		// (0020,000D) Study Instance UID
		itsDicomModificationSet.put(2097165, theStudy.getStudyInstanceUID());
		// (0010,0020) Patient ID
		itsDicomModificationSet.put(1048608, theStudy.getPatientID());
		// (0010,0021) Issuer of Patient ID
		itsDicomModificationSet.put(1048609, theStudy.getPtIDIssuer());

		// Assigned after populateData, so isCellEditable answers false for any call made before
		// this line.
		itsCanAllowEdit = canAllowEdit;
	}

	@Override
    protected String getValue(int theTag)
	{
		// itsStudy is set only after super(theStudy) returns, so a call made during the superclass
		// constructor sees null and gets null back. Tags not listed below also give null.
		if (itsStudy != null)
		{
			switch (theTag)
			{
			case 524320: // (0008,0020) Study Date
				return itsStudy.getStudyDate();
			case 524336: // (0008,0030) Study Time
				return itsStudy.getStudyTime();
			case 524368: // (0008,0050) Accession Number
				return itsStudy.getAccessionNumber();
			case 524416: // (0008,0080) Institution Name
				return itsStudy.getInstitution();
			case 524432: // (0008,0090) Referring Physician's Name
				return itsStudy.getReferPhysician();
			case 528432: // (0008,1030) Study Description
				return itsStudy.getStudyDescription();
			case 528400: // (0008,1010) Station Name
				return itsStudy.getStationName();
			case 528480: // (0008,1060) Name of Physician(s) Reading Study
				return itsStudy.getReadingPhysician();
			case 2097168: // (0020,0010) Study ID
				return itsStudy.getStudyID();
			case 1052688: // (0010,1010) Patient's Age
				return itsStudy.getPatientAge();
			case 1052704: // (0010,1020) Patient's Size
				return itsStudy.getPatientSize();
			case 1052720: // (0010,1030) Patient's Weight
				return itsStudy.getPatientWeight();
			case 1057216: // (0010,21C0) Pregnancy Status
				return itsStudy.getPregnancyStatus();
			default:
				return null;
			}
		}
		return null;
	}

	@Override
    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
	{
		boolean isEditable = false;
		// only the value column (4) is editable
		if (itsCanAllowEdit && theColumnIndex == 4 && (itsUserHasAdvancedQcOperationPriv || itsUserHasQcOperationPriv))
		{
			// The row index maps straight onto itsTableData, so rows must keep the same order as
			// that list.
			DicomDataElement aDicomData = itsTableData.get(theRowIndex);
			int aTag = aDicomData.getTag();
			isEditable = !itsNonEditableDicomTags.contains(aTag);
		}

		return isEditable;
	}

	@Override
	protected LinkedList<QCDicomAttributes.AttributeDefinition> getAttributeDefinitions()
	{
		return QCViewerDicomAttributes.getInstance().getAttributeDefinitionsForLevel(QCDicomAttributes.AttributeLevel.STUDY, true);
	}

}
