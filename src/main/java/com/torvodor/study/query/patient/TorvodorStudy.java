package com.torvodor.study.query.patient;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.customtag.CustomTags;
import com.torvodor.viewer.risintegration.RISIntegrationManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Model Study object for the tag study.
 * 
 * It has information about the study. It also has nested objects e.g. series
 * voice clips study stats and teaching tags.
 * 
 * 
 */
public class TorvodorStudy implements Serializable
{

	/**
	 * These fields are already null by default, so this constructor has no effect beyond the
	 * defaults.
	 */
	public TorvodorStudy()
	{
		fCustomTags = null;
		fLosslessStatus = null;
		fFacility = null;
		fSpecialty = null;
	}

	private static final long serialVersionUID = -2735196351737608949L;
	private String fStudyInstanceUID = null;
	private String fPatientName = null;

	private String fStationName = null;
	private String fTorvodorState = null;
	
	private String fModality = null;
	private String fModifiedDate = null;
	private String fStudyDate = null;
	private String fStudyTime = null;
	private String fStudyDescription = null;
	private String fAccessionNumber = null;
	/**
	 * Read by getStudyStatus(); when null, that method returns "".
	 */
	private StudyStatus fStudyStatus = null;
	private TeachingTag fTeachingTag = null;

	private String fReferPhysician = null;
	private String fReadingPhysician = null;
	private String fInstitution = null;
	private String fPatientBirthDate = null;
	private String fPatientAge = null;
	private String fNumStudyImages = null;
	private String fPatientSex = null;
	private String fPatientID = null;
	private String fNStudyViewSeries = null;

	private String fPtIDIssuer = null;

	private String fTotalNumberOfImages = null;
	private CustomTags fCustomTags;
	/**
	 * Both lists start empty and are never replaced, so their getters return an empty array rather
	 * than null.
	 */
	private ArrayList<TorvodorSeries> fTorvodorSeries = new ArrayList<TorvodorSeries>();
	private ArrayList<VoiceClip> fVoiceClip = new ArrayList<VoiceClip>();
	private String fErrorSeverity = null;
	private String fStudyReportURL;
	private String fLosslessStatus;
	private String fFacility;
	private String fSpecialty;

	public String getStudyInstanceUID()
	{
		return fStudyInstanceUID;
	}

	/**
	 * @param studyInstanceUID
	 */
	public void setStudyInstanceUID(String studyInstanceUID)
	{
		fStudyInstanceUID = studyInstanceUID;
	}

	public String getPatientName()
	{
		return fPatientName;
	}

	/**
	 * @param patientName
	 */
	public void setPatientName(String patientName)
	{
		fPatientName = patientName;
	}

	public String getStationName()
	{
		return fStationName;
	}

	/**
	 * @param stationName
	 */
	public void setStationName(String stationName)
	{
		fStationName = stationName;
	}

	public String getModality()
	{
		return fModality;
	}

	/**
	 * @param modality
	 */
	public void setModality(String modality)
	{
		fModality = modality;
	}

	public String getModifiedDate()
	{
		return fModifiedDate;
	}

	/**
	 * @param modifiedDate
	 */
	public void setModifiedDate(String modifiedDate)
	{
		fModifiedDate = modifiedDate;
	}

	public String getStudyDate()
	{
		return fStudyDate;
	}

	/**
	 * @param studyDate
	 */
	public void setStudyDate(String studyDate)
	{
		fStudyDate = studyDate;
	}

	public String getStudyTime()
	{
		return fStudyTime;
	}

	/**
	 * @param studyTime
	 */
	public void setStudyTime(String studyTime)
	{
		fStudyTime = studyTime;
	}

	public String getStudyDescription()
	{
		return fStudyDescription;
	}

	/**
	 * @param studyDescription
	 */
	public void setStudyDescription(String studyDescription)
	{
		fStudyDescription = studyDescription;
	}

	public String getAccessionNumber()
	{
		return fAccessionNumber;
	}

	/**
	 * @param accessionNumber
	 */
	public void setAccessionNumber(String accessionNumber)
	{
		fAccessionNumber = accessionNumber;
	}

	/**
	 * Returns the stored object as is, which may be null, unlike getStudyStatus() which never
	 * returns null.
	 */
	public StudyStatus getStudyStatusObject()
	  {
	    return fStudyStatus;
	  }
	
	public String getStudyStatus()
	{
		// Never returns null. Examples: no status object gives ""; display name "Read" gives
		// "Read"; display name empty and status "HOLD" gives "-HOLD-"; both empty gives "".
		String studyStatus = "";

		// The display name is preferred; the raw status is used only when the
		// display name is empty.

		if (fStudyStatus != null)
		{
			// Default is the display name.
			studyStatus = fStudyStatus.getDisplayName();

			// Is the display name empty?
			if (StringUtils.isNullOrEmpty(studyStatus))
			{
				// Yes: use the status.
				studyStatus = fStudyStatus.getStatus();

				// Really, can that be empty too?
				if (StringUtils.isNullOrEmpty(studyStatus))
				{
					// Yes: set it to nothing.
					studyStatus = "";
				}
				else
				{
					// Use the status string, but wrap it in "-" so the user can
					// identify the raw status.
					studyStatus = "-" + studyStatus + "-";
				}
			}
		}
		return studyStatus;
	}

	public TeachingTag getTeachingTags()
	{
		return fTeachingTag;
	}

	/*
	 * @param studyStatus
	 */
	public void setStudyStatus(StudyStatus studyStatus)
	{
		fStudyStatus = studyStatus;
	}

	/*
	 * @param teachingTag
	 */
	public void setTeachingTags(TeachingTag teachingTag)
	{
		fTeachingTag = teachingTag;
	}

	/**
	 * Replaces any earlier status rather than accumulating one, exactly like setStudyStatus.
	 */
	public void addStudyStatus(StudyStatus o)
	{
		fStudyStatus = o;
	}

	public void addTeachingTags(TeachingTag o)
	{
		// Replaces any earlier tag; only one teaching tag is kept.
		fTeachingTag = o;
	}

	public String getReferPhysician()
	{
		return fReferPhysician;
	}

	/**
	 * @param referPhysician
	 */
	public void setReferPhysician(String referPhysician)
	{
		fReferPhysician = referPhysician;
	}

	public String getReadingPhysician()
	{
		return fReadingPhysician;
	}

	/**
	 * @param readingPhysician
	 */
	public void setReadingPhysician(String readingPhysician)
	{
		fReadingPhysician = readingPhysician;
	}

	public String getInstitution()
	{
		return fInstitution;
	}

	/**
	 * @param institution
	 */
	public void setInstitution(String institution)
	{
		fInstitution = institution;
	}

	public String getPatientBirthDate()
	{
		return fPatientBirthDate;
	}

	/**
	 * @param patientBirthDate
	 */
	public void setPatientBirthDate(String patientBirthDate)
	{
		fPatientBirthDate = patientBirthDate;
	}

	public String getPatientAge()
	{
		return fPatientAge;
	}

	/**
	 * @param patientAge
	 */
	public void setPatientAge(String patientAge)
	{
		fPatientAge = patientAge;
	}

	public String getNumStudyImages()
	{
		return fNumStudyImages;
	}

	/**
	 * @param numStudyImages
	 */
	public void setNumStudyImages(String numStudyImages)
	{
		fNumStudyImages = numStudyImages;
	}

	public String getPatientSex()
	{
		return fPatientSex;
	}

	/**
	 * @param patientSex
	 */
	public void setPatientSex(String patientSex)
	{
		fPatientSex = patientSex;
	}

	public String getPatientID()
	{
		return fPatientID;
	}

	/**
	 * @param patientID
	 */
	public void setPatientID(String patientID)
	{
		fPatientID = patientID;
	}

	public String getNStudyViewSeries()
	{
		return fNStudyViewSeries;
	}

	/**
	 * @param NStudyViewSeries
	 */
	public void setNStudyViewSeries(String NStudyViewSeries)
	{
		fNStudyViewSeries = NStudyViewSeries;
	}

	public String getPtIDIssuer()
	{
		return fPtIDIssuer;
	}

	/**
	 * @param thePtIDIssuer
	 */
	public void setPtIDIssuer(String thePtIDIssuer)
	{
		fPtIDIssuer = thePtIDIssuer;
	}

	public String getTotalNumberOfImages()
	{
		return fTotalNumberOfImages;
	}

	/**
	 * @param totalNumberOfImages
	 */
	public void setTotalNumberOfImages(String totalNumberOfImages)
	{
		fTotalNumberOfImages = totalNumberOfImages;
	}

	public TorvodorSeries[] getTorvodorSeries()
	{
		// Each call returns a new array. Reordering or clearing it leaves the study's list
		// unchanged, but the series objects themselves are shared.
		java.util.List<TorvodorSeries> l = fTorvodorSeries;
		TorvodorSeries[] arr = new TorvodorSeries[l.size()];
		return l.toArray(arr);
	}

	void addTorvodorSeries(TorvodorSeries o)
	{
		// Package-private, so only this package can add series. Null and duplicate entries are
		// kept as given.
		fTorvodorSeries.add(o);
	}

	public VoiceClip[] getVoiceClip()
	{
		java.util.List<VoiceClip> l = fVoiceClip;
		VoiceClip[] arr = new VoiceClip[l.size()];
		return l.toArray(arr);
	}

	void addVoiceClip(VoiceClip o)
	{
		// Package-private like addTorvodorSeries. Null and duplicate clips are kept.
		fVoiceClip.add(o);
	}

	public void setErrorSeverity(String theValue)
	{
		fErrorSeverity = theValue;
	}

	public void setStudyReportURL(String theValue)
	{
		fStudyReportURL = theValue;
	}

	public String getErrorSeverity()
	{
		return fErrorSeverity;
	}

	public String getStudyReportURL()
	{
		return fStudyReportURL;
	}

	/*
	 * Sets the Torvodor state information of the study.
	 * 
	 * @param theValue
	 */
	public void setTorvodorState(String theValue)
	{
		fTorvodorState = theValue;
	}

	/**
	 * Gets the Torvodor state information of the study.
	 */
	public String getTorvodorState()
	{
		return fTorvodorState;
	}

	/**
	 * Dump object to string.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Prints only identity fields and the series, leaving out dates, physicians, clips and
		// status.
		StringBuilder aBuffer = new StringBuilder(128);
		aBuffer.append(super.toString());

		aBuffer.append("[");
		aBuffer.append("\nStudyInstanceUID = ");
		aBuffer.append(fStudyInstanceUID);

		aBuffer.append("\nStudyDescription = ");
		aBuffer.append(fStudyDescription);

		aBuffer.append("\nPatientID = ");
		aBuffer.append(fPatientID);

		aBuffer.append("\nPtIDIssuer = ");
		aBuffer.append(fPtIDIssuer);

		aBuffer.append("\nPatientName = ");
		aBuffer.append(fPatientName);

		aBuffer.append("\nSeries = ");
		for (int anIndex = 0; anIndex < fTorvodorSeries.size(); anIndex++)
		{
			// Puts a newline between series but none before the first. With no series, nothing
			// follows "Series = ".
			if (anIndex > 0)
			{
				aBuffer.append("\n");
			}
			Object aObj = fTorvodorSeries.get(anIndex);
			aBuffer.append(aObj);
		}

		return aBuffer.toString();
	}

	/**
	 * @return the fCustomTags
	 */
	public CustomTags getCustomTags()
	{
		return fCustomTags;
	}

	/**
	 * @param theCustomTags
	 *            the fCustomTags to set
	 */
	public void setCustomTags(CustomTags theCustomTags)
	{
		fCustomTags = theCustomTags;
	}

	/**
	 * @return the fLosslessStatus
	 */
	public String getLosslessStatus()
	{
		return fLosslessStatus;
	}

	/**
	 * @param theLosslessStatus
	 *            the fLosslessStatus to set
	 */
	public void setLosslessStatus(String theLosslessStatus)
	{
		fLosslessStatus = theLosslessStatus;
	}

	public String getFacility()
	{
		return fFacility;
	}

	public void setFacility(String theFacility)
	{
		fFacility = theFacility;
	}

	public String getSpecialty()
	{
		return fSpecialty;
	}

	public void setSpecialty(String theSpecialty)
	{
		// Store the display name for the specialty code.
		this.fSpecialty = RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(theSpecialty);
	}

}
