/*
 * Wraps one study for the QC editor table, built from a local Study, from a local StudyInfo, or
 * from a remote viewer StudyInfo that is copied into a new local StudyInfo with a minimal Patient.
 * The Study and local-StudyInfo constructors call grabInstance on what they are given, and dispose
 * or finalize call freeInstance on it, so each wrapper should be disposed to balance that count.
 * Each constructor seeds the mask series counter from the study's series counts and resolves
 * master patient IDs. Those IDs go onto the Patient when one is reachable, otherwise into this
 * wrapper's own fields. Getters prefer the directly held Study over the StudyInfo.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.StringUtils;
import com.zennerel.util.PatientIDPair;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class QCEditorStudy {

	/**
	 * When true, isOnline reports true whatever the study's availability state is.
	 */
	private boolean itsPreferenceEdit = false;
	private Study itsStudy = null;
	private StudyInfo itsStudyInfo = null;
	/**
	 * True only for the local StudyInfo constructor; isLoaded relies on it because that path
	 * leaves itsStudy null.
	 */
	private boolean studyInfoFromLocal = false;
	private boolean isExternalStudy;
	private boolean isReloadRequired;
	private String itsDiagnosticStatus;
	private int itsMaskSeriesSaltCount; // used for generating valid DICOM
	// series numbers for series that are
	// created from masking, that do not already exist
	private transient String itsMasterIPID;
	/**
	 * Fallback master IDs, written only when getPatient returned null at query time; the getters
	 * read them only while getPatient still returns null.
	 */
	private transient String itsMasterPID;

	// Constructor to accept study object directly.
	public QCEditorStudy(Study study) {
		// The reference taken here is released by dispose, by finalize, or by setStudy when
		// another study replaces this one.
		itsStudy = study;
		if (itsStudy != null) {
			itsStudy.grabInstance();
			// Example: 3 image series plus 1 non-image series gives 4, so the first
			// getNewQCMaskSeriesNumber call returns 5.
			itsMaskSeriesSaltCount = itsStudy.getSeriesCount()
					+ itsStudy.getNonImageSeriesCount();
			queryPatientMasterID(study.getPtIDIssuer(),study.getPatientID());

		}
	}

	public QCEditorStudy(StudyInfo studyInfo) {
		itsStudyInfo = studyInfo;
		// Set before the null check, so isLoaded reports true for this constructor even when
		// studyInfo is null.
		studyInfoFromLocal = true;
		if (itsStudyInfo != null) {
			itsStudyInfo.grabInstance();

			// If the StudyInfo has no study, the counter stays 0 and no master ID lookup runs.
			Study study = itsStudyInfo.getStudy();
			if (study != null) {
				itsMaskSeriesSaltCount = study.getSeriesCount()
						+ study.getNonImageSeriesCount();
				queryPatientMasterID(study.getPtIDIssuer(),study.getPatientID());
			}
		}
	}
	
	/**
	 * Creates the study info object from a remote study info object.
	 * 
	 * @param remoteStudyInfo
	 */
	public QCEditorStudy(
			com.torvodor.viewer.remote.client.StudyInfo remoteStudyInfo) {

		// The remote info is not null-checked here: derivePatientFromRemoteStudyInfo dereferences
		// it first, and a non-numeric id throws NumberFormatException out of this constructor.
		itsStudyInfo = new StudyInfo();
		studyInfoFromLocal = false;
		Patient patient = derivePatientFromRemoteStudyInfo(remoteStudyInfo);
		Study study = deriveStudyFromRemoteStudyInfo(remoteStudyInfo);
		
		itsStudyInfo.setPatient(patient);
		itsStudyInfo.setStudy(study);
		
		study.freeInstance();
		itsMaskSeriesSaltCount = itsStudyInfo.getStudy().getSeriesCount()
				+ itsStudyInfo.getStudy().getNonImageSeriesCount();
		
		queryPatientMasterID(study.getPtIDIssuer(),study.getPatientID());
	}
	
	
	/**
	 * The master ID query runs inside this(study), before the preference-edit flag is assigned.
	 */
	public QCEditorStudy(Study study, boolean isPreferenceEdit) {
		this(study);
		itsPreferenceEdit = isPreferenceEdit;
	}
	
	// Display Master Patient ID
	public String getMasterIPID() {
		// When a Patient is reachable, its value is returned even if the wrapper's own field was
		// set earlier.
		return null != getPatient() ? getPatient().getMasterIPID() : itsMasterIPID;
	}

	public String getMasterPID() {
		return null != getPatient() ? getPatient().getMasterPID() : itsMasterPID;
	}
	
	/**
	 * Display Master Patient ID 
	 * This method will query for the MasterIPID and Master PID for the 
	 * patient receiving from the server.
	 * 
	 * @param ipid
	 * @param pid
	 */
	private void queryPatientMasterID(String ipid, String pid)
	{
		// Patient is captured once here; the callback below writes to this same object or, if it
		// was null, to this wrapper's fields.
		Patient patient = getPatient();
		
		// Skips the lookup when the patient already has a master PID other than the literal "..."
		// (case-insensitive), or when either source ID is null or empty.
		if (null != patient && null != patient.getMasterPID() 
			&& false == patient.getMasterPID().equalsIgnoreCase("...")) return;
		else if(true == StringUtils.isNullOrEmpty(ipid) || true == StringUtils.isNullOrEmpty(pid)) return;
		
		// Querying for Master PatientID.
				if(true == MasterIDManager.getInstance().shouldDisplayMasterID()) {
					// PatientIDPair takes the patient ID first and the issuer second, the reverse
					// of this method's parameters.
					PatientIDPair sourcePair = new PatientIDPair(pid, ipid); 
					
					// The same target receives master IDs twice: once through the callback's pair
					// and once from the pair returned here, applied just below.
					PatientIDPair masterIDPair = MasterIDManager.getMasterIDFromSourcePair(sourcePair, new MasterIDFetchUICallback(pp -> {
						if(null != patient)
						{
							patient.setMasterIPID(pp.getIpid());
							patient.setMasterPID(pp.getPid());					
						}
						else
						{
							itsMasterIPID = pp.getIpid();
							itsMasterPID = pp.getPid();
						}
					}));
					
					if(null != patient)
					{
						patient.setMasterIPID(masterIDPair.getIpid());
						patient.setMasterPID(masterIDPair.getPid());					
					}
					else
					{
						itsMasterIPID = masterIDPair.getIpid();
						itsMasterPID = masterIDPair.getPid();
					}
					
				} 
		}
	
	
	
	/**
	 * Reads the patient through the study's owner first; a study without an owner falls through to
	 * the StudyInfo, and null is returned if neither yields one.
	 */
	public Patient getPatient() {
		if (itsStudy != null && itsStudy.getOwner() != null) {
			return itsStudy.getOwner().getPatient();
		} else if (itsStudyInfo != null) {
			return itsStudyInfo.getPatient();
		}

		return null;
	}

	/**
	 * Precondition: study must be non-null when it differs from the current one, since
	 * grabInstance is called on it. The new study is grabbed before the old one is freed.
	 */
	public void setStudy(Study study) {
		if (!Objects.equals(itsStudy, study)) {
			Study oldStudy = itsStudy;
			itsStudy = study;
			itsStudy.grabInstance();

			if (oldStudy != null) {
				oldStudy.freeInstance();
			}
		}
	}

	/**
	 * A directly held Study wins over the StudyInfo's study; null if neither is held.
	 */
	public Study getStudy() {
		if (itsStudy != null) {
			return itsStudy;
		} else if (itsStudyInfo != null) {
			return itsStudyInfo.getStudy();
		}

		return null;
	}

	public String getStudyInstanceUID() {
		Study study = getStudy();
		return (study == null) ? null : study.getStudyInstanceUID();
	}

	public boolean isOnline() {
		boolean online = false;
		if (itsPreferenceEdit) {
			online = true;
		} else {
			Study study = getStudy();
			if (study != null) {
				// 101 is the online availability status
				online = AvailabilityStatusClient.AvailabilityStatusContainer
						.convertTorvodorStateToAvailabilityStatus(study.getTorvodorState()) == 101;
			}

		}

		return online;
	}

	/**
	 * True when a Study is held directly or the wrapper came from a local StudyInfo; the remote
	 * constructor alone gives false.
	 */
	public boolean isLoaded() {
		return ((itsStudy != null) || (studyInfoFromLocal));
	}

	/**
	 * Both fields are nulled after freeing, so a second dispose call and the later finalize do
	 * nothing.
	 */
	public void dispose() {
		if (itsStudy != null) {
			itsStudy.freeInstance();
			itsStudy = null;
		}

		if (itsStudyInfo != null) {
			itsStudyInfo.freeInstance();
			itsStudyInfo = null;
		}
	}

	// Release any references still held when collected
	@Override
	protected void finalize() throws Throwable {
		// Frees only while the object still reports a positive reference count, so an
		// already-released study is not freed again.
		if (itsStudy != null && itsStudy.getReferenceCount() > 0) {
			itsStudy.freeInstance();
			itsStudy = null;
		}

		if (itsStudyInfo != null && itsStudyInfo.getReferenceCount() > 0) {
			itsStudyInfo.freeInstance();
			itsStudyInfo = null;
		}
		super.finalize();
	}
	
	/**
	 * 
	 * Derive Study from Remote StudyInfo
	 * 
	 * @param remoteStudyInfo
	 * @return the derived study, or null if remoteStudyInfo is null
	 */
	private Study deriveStudyFromRemoteStudyInfo(
			com.torvodor.viewer.remote.client.StudyInfo remoteStudyInfo) {

		if (remoteStudyInfo == null)
			return null;

		Study studyFromRemote = new Study();

		studyFromRemote.setAccessionNumber(remoteStudyInfo.getAccession());
		studyFromRemote.setStudyInstanceUID(remoteStudyInfo
				.getStudyInstanceUid());
		studyFromRemote.setPatientID(remoteStudyInfo.getPatientId());
		studyFromRemote.setPatientName(remoteStudyInfo.getPatientName());
		studyFromRemote.setPtIDIssuer(remoteStudyInfo.getPtIdIssuer());
		studyFromRemote.setPatientBirthDate(remoteStudyInfo.getPatientDob());
		studyFromRemote.setPatientSex(remoteStudyInfo.getPatientSex());
		studyFromRemote.setModality(remoteStudyInfo.getModality());
		studyFromRemote.setStudyDate(remoteStudyInfo.getStudyDate());
		studyFromRemote.setStudyTime(remoteStudyInfo.getStudyTime());
		studyFromRemote
				.setStudyDescription(remoteStudyInfo.getStudyDescription());
		studyFromRemote.setPatientAge(remoteStudyInfo.getPatientAge());
		studyFromRemote
				.setReferPhysician(remoteStudyInfo.getReferPhysician());
		studyFromRemote.setStationName(remoteStudyInfo.getStationName());
		
		studyFromRemote.setTorvodorState(remoteStudyInfo.getTorvodorState());
		
		try {
			// A null or unparsable modified date throws inside the try, and the exception is
			// dropped, leaving the modified date unset.
			SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSSSS");
			
			studyFromRemote.setModifiedDate(sdf.parse(remoteStudyInfo.getModifiedDate()));
		}
		catch (Exception exe) {
		}

		// Each count is parsed in its own try, so one null or non-numeric string leaves only that
		// field at its default while the others are still set.
		try {
			studyFromRemote.setNStudyViewImages(Integer
					.parseInt(remoteStudyInfo.getNViewImages()));
		}
		catch (Exception exe) {
		}
		try {
			studyFromRemote.setNStudyViewSeries(Integer
					.parseInt(remoteStudyInfo.getNViewSeries()));
		}
		catch (Exception exe) {
		}
		try {
			studyFromRemote.setNumStudyImages(Integer
					.parseInt(remoteStudyInfo.getNumImages()));
		}
		catch (Exception exe) {
		}
		try {
			studyFromRemote.setID(Integer
					.parseInt(remoteStudyInfo.getId()));
		}
		catch (Exception exe) {
		}
		try {
			studyFromRemote.setNumStudySeries(Integer
					.parseInt(remoteStudyInfo.getNumSeries()));
		}
		catch (Exception exe) {
		}
    
		return studyFromRemote;
		  }
	
	/**
	 *
	 * Derive Patient from Remote StudyInfo
	 * 
	 * Creates a minimal patient object from only the ID.
	 * 
	 * @param remoteStudyInfo
	 * @return the derived patient
	 */
	private Patient derivePatientFromRemoteStudyInfo(
			com.torvodor.viewer.remote.client.StudyInfo remoteStudyInfo) {

		// The patient's ID comes from the same remote id string as the study's ID; unlike the
		// study, a parse failure here is not caught.
		Patient patientFromRemote = new Patient();
		patientFromRemote
				.setID(Integer.parseInt(remoteStudyInfo.getId()));

		return patientFromRemote;

	}
	
	// Getter/setter to retrieve the STATUS while adding a mask
	public String getDiagnosticStatus() {
		return itsDiagnosticStatus;
	}

	public void setDiagnosticStatus(String theDiagnosticStatus) {
		itsDiagnosticStatus = theDiagnosticStatus;
	}

	public boolean isExternalStudy() {
		return isExternalStudy;
	}

	public void setExternalStudy(boolean isExternalStudy) {
		this.isExternalStudy = isExternalStudy;
	}

	/**
	 * Pre-increment: with the counter at 4, successive calls return 5, 6, 7, so numbers continue
	 * past the study's existing series count.
	 */
	public int getNewQCMaskSeriesNumber() {
		return ++itsMaskSeriesSaltCount;
	}

	public void setReloadRequired(boolean reload) {
		isReloadRequired = reload;
	}

	public boolean isReloadRequired() {
		return isReloadRequired;
	}

}
