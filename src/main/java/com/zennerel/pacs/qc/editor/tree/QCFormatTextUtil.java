package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the text format of patient, study and series
 */
public class QCFormatTextUtil {
	
	/**
	 * this function provides text format of patient for a given patient object
	 * @param thePatientObject , an object can be an instance of 
	 * Patient class (DicomLoad), or an instance of PatientInfo class (DSP query result)
	 * @return text format of passed PatientObject
	 */
	public static String getPatientLabel(Object thePatientObject) {
		return getPatientLabel(thePatientObject, true);
	}

	/**
	 * Generate patient label from patient object
	 * @param thePatientObject patient object (Patient/Patient Info)
	 * @param isIncludePatientID whether to include patient ID or not
	 * @return patient label
	 */
	public static String getPatientLabel(Object thePatientObject, boolean isIncludePatientID) {
		// Fields are collected in a fixed order: name, issuer, patient ID, master IPID, master
		// PID, sex, birth date. Consolidated info wins over the study; a null or unrecognised
		// object gives "".
		Patient patient = null;
		Study aStudy= null;
		ConsolidatedPatientInfo aConsolidatedInfo = null;
		StringBuilder aLabel = new StringBuilder();
		List<String> aLabelList = new ArrayList<String>();
		boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
		boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
		
		if (thePatientObject instanceof Patient) {
			patient = (Patient)thePatientObject;
			aConsolidatedInfo = patient.getConsolidatedPatientInfo();
			// aStudy is used only when the patient has no consolidated info.
			aStudy = ((Patient)thePatientObject).getOwner().getStudy();
		} else if (thePatientObject instanceof PatientInfo) {
			PatientInfo patientInfo  = (PatientInfo)thePatientObject;
			aConsolidatedInfo = patientInfo.getConsolidatedPatientInfo();
			// With consolidated info, a PatientInfo is labelled by the shared block below. Without
			// it, the first study supplies the fields here, and aStudy stays null so nothing is
			// added twice.
			if (aConsolidatedInfo == null){
				aLabelList.add(ClientDisplayUtils.formatDICOMPersonName(patientInfo.getPatientName()));
				TorvodorStudy[] patientStudies = patientInfo.getTorvodorStudies();
				if (patientStudies != null && patientStudies.length > 0) {
					TorvodorStudy firstStudy = patientStudies[0];
					if (isIncludePatientID) {
						aLabelList.add(firstStudy.getPtIDIssuer());
						aLabelList.add(firstStudy.getPatientID());
						if (displayMasterID) {
							if (displayMasterIPID) {
								String ipid = patientInfo.getMasterIPID();
								// A blank keeps the master ID slot in the list, so the following
								// fields keep their positions.
								aLabelList.add(StringUtils.isNullOrEmpty(ipid)? " " : ipid);
							}
							String pid = patientInfo.getMasterPID();
							aLabelList.add(StringUtils.isNullOrEmpty(pid)? " " : pid);
						}
					}
					aLabelList.add(ClientDisplayUtils.getFormattedSex(firstStudy.getPatientSex()));
					aLabelList.add(UIUtilities.formatDate(firstStudy.getPatientBirthDate()));
				}
			}
		}
		
		if (aConsolidatedInfo != null) {
			aLabelList.add(ClientDisplayUtils.formatDICOMPersonName(aConsolidatedInfo.getPatientName()));
			if (isIncludePatientID) {
				aLabelList.add(aConsolidatedInfo.getPtidIssuer());
				aLabelList.add(aConsolidatedInfo.getPatientID());
				if (displayMasterID) {
					if (displayMasterIPID) {
						String ipid = aConsolidatedInfo.getMasterIPID();
						// Falls back to the patient's own master IDs, which are only available for
						// a Patient object.
						if (StringUtils.isNullOrEmpty(ipid) && patient != null) {
							ipid = patient.getMasterIPID();
						}
						aLabelList.add(StringUtils.isNullOrEmpty(ipid)? " ":ipid);
					}
					String pid = aConsolidatedInfo.getMasterPID();
					if (StringUtils.isNullOrEmpty(pid) && patient != null) {
						pid = patient.getMasterPID();
					}
					aLabelList.add(StringUtils.isNullOrEmpty(pid)? " ":pid);
				}
			}
			aLabelList.add(ClientDisplayUtils.getFormattedSex(aConsolidatedInfo.getSex()));
			aLabelList.add(UIUtilities.formatDate(aConsolidatedInfo.getDateOfBirth()));
		} else if (aStudy != null) {
			aLabelList.add(ClientDisplayUtils.formatDICOMPersonName(aStudy.getPatientName()));
			if (isIncludePatientID) {
				aLabelList.add(aStudy.getPtIDIssuer());
				aLabelList.add(aStudy.getPatientID());
				if (displayMasterID) {
					if (displayMasterIPID) {
						String ipid = patient != null ? patient.getMasterIPID() : null;
						aLabelList.add(StringUtils.isNullOrEmpty(ipid) ? " " : ipid);
					}
					String pid = patient != null ? patient.getMasterPID() : null;
					aLabelList.add(StringUtils.isNullOrEmpty(pid) ? " " : pid);
				}
			}
			aLabelList.add(ClientDisplayUtils.getFormattedSex(aStudy.getPatientSex()));
			aLabelList.add(UIUtilities.formatDate(aStudy.getPatientBirthDate()));
		}
		
		//Build the label as a comma delimited list of values, but handle null strings
		for (String aText : aLabelList){
			// The separator goes before every value but the first. A first value of "" leaves the
			// length at 0, so the next value gets no separator. Example: ["DOE JOHN", null, "123"]
			// gives "DOE JOHN,  , 123".
			aLabel.append(aLabel.length() > 0 ? ", " : "");
			if (aText != null){
				aLabel.append(aText);
			} else {
				aLabel.append(" ");
			}
		}
		
		return aLabel.toString();
	}
		
	/**
	 * provide study format string from a given study object
	 * @param theStudyObject , an object can be an instance of 
	 * Study class (DicomLoad), or an instance of TorvodorStudy class (DSP query result)
	 * @return study format string of passed in study object.
	 */
	public static String getStudyLabel(Object theStudyObject) {
		// Is there a label found for the given study object
		if(theStudyObject == null) {
			// Null gives "", but an unrecognised type still gives ", ".
			return "";
		} // if StudyObject
		
		StringBuilder aBuilder = new StringBuilder();
		String studyDesc = "";
		String modalities = "";
		
		if(theStudyObject instanceof Study) {
			Study aStudy = (Study) theStudyObject;
			studyDesc  = aStudy.getStudyDescription();
			modalities = aStudy.getModality();
		} else if (theStudyObject instanceof QCEditorStudy) {
			Study aStudy = ((QCEditorStudy) theStudyObject).getStudy();
			if (aStudy != null){
				studyDesc  = aStudy.getStudyDescription();
				// With more than one series modality, the combined series string replaces the
				// study's own modality.
				modalities = (aStudy.getSeriesModalities().size() > 1) ?
						QCViewerUtil.getSeriesModalityString(aStudy) : 
							aStudy.getModality();
			}
		} else if (theStudyObject instanceof TorvodorStudy) {
			TorvodorStudy aTorvodorStudy = (TorvodorStudy) theStudyObject;
			studyDesc = aTorvodorStudy.getStudyDescription();
			modalities = aTorvodorStudy.getModality();
		}
		
		if (!StringUtils.isNullOrEmpty(studyDesc)){	
			// DICOM '^' component separators become spaces; "CT^HEAD" becomes "CT HEAD".
			aBuilder.append(studyDesc.replace('^', ' ').trim());
		}
		// The separator is always written, so an empty description and modality give ", ".
		aBuilder.append(", ");
		if (!StringUtils.isNullOrEmpty(modalities)){	
			aBuilder.append(modalities);
		}
		return aBuilder.toString();
	} // getStudyLabel

				
	/**
	 * provide series format string from a given series object
	 * @param theSeriesObject , an object can be an instance of 
	 * Series class (DicomLoad), or an instance of SeriesSummary class (DSP query result)
	 * @return Series format string of passed in series object.
	 */
	public static String getSeriesLabel(Object theSeriesObject) {
		// Is there a label found for the given series object
		if(theSeriesObject == null){
			return "";
		} // if SeriesObject
		
		StringBuilder aBuilder  = new StringBuilder();
		String seriesNumber = ""; 
		String modality  = "";
		String seriesDesc = "";
		
		if(theSeriesObject instanceof Series) {
			Series aSeries =  (Series) theSeriesObject;
			seriesNumber = aSeries.getSeriesNumber();
			modality = aSeries.getModality();
			seriesDesc = aSeries.getSeriesDescription();
		} else if (theSeriesObject instanceof SeriesSummary) {
			SeriesSummary aSeriesSummary =  (SeriesSummary)theSeriesObject;
			seriesNumber =  aSeriesSummary.getSeriesNumber();
			modality = aSeriesSummary.getModality();
			seriesDesc = aSeriesSummary.getSeriesDescription();
		} 
		
		if (!StringUtils.isNullOrEmpty(seriesNumber)){	
			aBuilder.append(seriesNumber);		
		}
		// Both separators are always written: "3, CT, Axial"; with all fields empty the result is
		// ", , ".
		aBuilder.append(", ");
		if (!StringUtils.isNullOrEmpty(modality)){	
			aBuilder.append(modality);
		}
		aBuilder.append(", ");
		if (!StringUtils.isNullOrEmpty(seriesDesc)){	
			aBuilder.append(seriesDesc);	
		}
		return aBuilder.toString();
	} // getSeriesLabel
}
