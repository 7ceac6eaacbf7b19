/*
 * Builds the study-list row for a study held on a server, filling the inherited summary fields
 * from one of four sources: a patient plus query-result study, a web-service observation, another
 * summary, or a study model. Each constructor copies values through inherited setters, parsing
 * date and numeric strings and mostly logging parse failures instead of throwing, then stores the
 * server URL and user name that getStudyLocator later combines. The query-result path also builds
 * the series command list, one row per listed series plus an overflow row, and isImporting reads
 * that list afterwards.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.models.Study;
import com.torvodor.models.TeachingTag;
import com.torvodor.study.query.patient.TorvodorSeries;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.VoiceClip;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.customtag.CustomTags;
import com.torvodor.viewer.remote.client.Observation;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.util.StudyLocator;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Represents the meta-data that's displayed in the study list in the
 * DICOM viewer application.
 */
public class ServerStudySummary extends OSCStudySummary{

	/**
	 * Patterns handed to parseDate; birth dates and date-only study dates share the dashed form,
	 * while a study date with a time is parsed as the date, a space, then the time.
	 */
	public static final String PATIENT_BIRTH_DATE_FORMAT 	= "yyyy-MM-dd";
	public static final String STUDY_DATE_FORMAT 			= "yyyy-MM-dd";
	public static final String STUDY_DATE_TIME_FORMAT       = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Modified dates carry milliseconds, so they need their own pattern with the trailing
	 * fraction.
	 */
	private static final String MODIFIED_STUDY_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Compact pattern with no separators; the report pattern is used for observation birth dates,
	 * not for teaching tags.
	 */
	private static final String TEACHING_TAGS_USE_DATE_TIME_FORMAT = "yyyyMMdd";
	private static final String REPORT_USE_DATE_TIME_FORMAT = "yyyyMMdd";
	/**
	 * Also used when the observation is null, so the message reads the same for both sources.
	 */
	private static final String STUDY_OBJECT_CAN_NOT_BE_NULL = "Study object can not be null. ";

	private static final Logger itsLogger = Logger.getLogger(ServerStudySummary.class);

	private String itsServerURL;
	private String itsUserName;
	private String itsDataSourceName;
	private String itsRetrieveAETitles;

	/**
	 * setTorvodorStudy throws IllegalArgumentException when either argument is null, before the
	 * user name and URL are stored.
	 */
	public ServerStudySummary(PatientInfo thePatientInfo, TorvodorStudy theStudy, String theServerURL, String theUserName){
		setTorvodorStudy(thePatientInfo,theStudy);
		itsUserName = theUserName;
		itsServerURL = theServerURL;
	}
	
	// constructor for observation element from webservice
	public ServerStudySummary(Observation theObservation, String theServerURL, String theUserName){
		// Observation rows get an empty series list, since an observation carries no series.
		setReportItems(theObservation);
		itsUserName = theUserName;
		itsServerURL = theServerURL;
	}

	/**
	 * Argument order here is user name then URL, the reverse of the other constructors.
	 */
	public ServerStudySummary(OSCStudySummary theStudySummary, String theUserName, String theServerURL)
	{
		super(theStudySummary);
		itsUserName = theUserName;
		itsServerURL = theServerURL;
	}

	public ServerStudySummary(Study study) throws UnknownHostException, MalformedURLException {
		super(study);
		this.itsUserName = null;
		this.itsServerURL = null;
		this.itsDataSourceName = study.getDataSourceName();
		this.itsRetrieveAETitles = study.getRetrieveAETitles();
		this.setTeachingTag(study.getTeachingTag());

		// The user name is resolved against the application's server root URL, and that same root
		// becomes the server URL, so the locator for a study-model row always targets the root
		// server.
		this.itsUserName = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
		this.itsServerURL = ViewerApplication.getServerRootURL();
	}

	/**
	 * Overload for the model teaching tag: quality rank and value go to the setters unparsed; only
	 * the use date is parsed. A null tag clears text fields to "" and numeric and date fields to
	 * null.
	 */
	private void setTeachingTag(TeachingTag teachingTag){
		if (teachingTag != null)
        {
			this.setTeachingTag_Accreditation(teachingTag.getAccrediation());
			this.setTeachingTag_BodyPart(teachingTag.getBodyPart());
			this.setTeachingTag_NotableStructure(teachingTag.getNotableStructure());
			this.setTeachingTag_Other(teachingTag.getOther());
			this.setTeachingTag_QualityRank(teachingTag.getQualityRank());
			this.setTeachingTag_SecondaryDescription(teachingTag.getSecondaryDescription());
			this.setTeachingTag_Syndrome(teachingTag.getSyndrome());
			this.setTeachingTag_Use(teachingTag.getUse());
			this.setTeachingTag_Value(teachingTag.getValue());

			try
            {
				// An empty or unparsable use date leaves null rather than a stale value; any
				// exception is caught because parseDate's failure type is not fixed here.
				String useDate = teachingTag.getUseDate();
				if (!StringUtils.isNullOrEmpty(useDate)) {
					this.setTeachingTag_UseDate(parseDate(useDate, TEACHING_TAGS_USE_DATE_TIME_FORMAT));
				} else {
					this.setTeachingTag_UseDate(null);
				}
			} catch (Exception anException) {
				this.setTeachingTag_UseDate(null);
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Failed to parse teachingtags_useDate: " + teachingTag.getUseDate(), anException);
				}
			}
			this.setTeachingTag_ValueUnits(teachingTag.getValueUnits());
		} else {
			this.setTeachingTag_Accreditation("");
			this.setTeachingTag_BodyPart("");
			this.setTeachingTag_QualityRank(null);
			this.setTeachingTag_SecondaryDescription("");
			this.setTeachingTag_Syndrome("");
			this.setTeachingTag_Use("");
			this.setTeachingTag_UseDate(null);
			this.setTeachingTag_Value(null);
			this.setTeachingTag_NotableStructure("");
			this.setTeachingTag_Other("");
			this.setTeachingTag_ValueUnits("");
		}
	}

	/**
	 * Overload for the query-result teaching tag, whose quality rank and value arrive as strings:
	 * each is trimmed and parsed as a float, e.g. " 4.5 " gives 4.5; blank gives null and "abc"
	 * fails, is logged at debug level and also gives null.
	 */
	private void setTeachingTag(com.torvodor.study.query.patient.TeachingTag theTeachingTag){
		if (theTeachingTag != null)
        {
			this.setTeachingTag_Accreditation(theTeachingTag.getAccreditation());
			this.setTeachingTag_BodyPart(theTeachingTag.getBodyPart());
			try
            {
				String qualityRank = theTeachingTag.getQualityRank();
				if (qualityRank != null && !qualityRank.trim().equals("")) {
					this.setTeachingTag_QualityRank(Float.parseFloat(qualityRank.trim()));
				} else {
					this.setTeachingTag_QualityRank(null);
				}
			} catch (NumberFormatException e) {
				this.setTeachingTag_QualityRank(null);
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Failed to parse teachingtags_qualityRank: " + theTeachingTag.getQualityRank(), e);
				}
			}
			this.setTeachingTag_SecondaryDescription(theTeachingTag.getSecondaryDescription());
			this.setTeachingTag_Syndrome(theTeachingTag.getSyndrome());
			this.setTeachingTag_Use(theTeachingTag.getUse());

			try
			{
				String useDate = theTeachingTag.getUseDate();
				if (useDate != null && !useDate.trim().equals("")) {
					this.setTeachingTag_UseDate(parseDate(useDate, TEACHING_TAGS_USE_DATE_TIME_FORMAT));
				} else {
					this.setTeachingTag_UseDate(null);
				}
			} catch (Exception anException) {
				this.setTeachingTag_UseDate(null);
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Failed to parse teachingtags_useDate: " + theTeachingTag.getUseDate(), anException);
				}
			}

			try
			{
				String  value = theTeachingTag.getValue();
				if (value != null && !value.trim().equals("")) {
					this.setTeachingTag_Value(Float.parseFloat(value.trim()));
				} else {
					this.setTeachingTag_Value(null);
				}
			} catch (NumberFormatException e) {
				this.setTeachingTag_Value(null);
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Failed to parse teachingtags_value: " + theTeachingTag.getValue(), e);
				}
			}
			this.setTeachingTag_NotableStructure(theTeachingTag.getNotableStructure());
			this.setTeachingTag_Other(theTeachingTag.getOther());
			this.setTeachingTag_ValueUnits(theTeachingTag.getValueUnits());
		} else {
			this.setTeachingTag_Accreditation("");
			this.setTeachingTag_BodyPart("");
			this.setTeachingTag_QualityRank(null);
			this.setTeachingTag_SecondaryDescription("");
			this.setTeachingTag_Syndrome("");
			this.setTeachingTag_Use("");
			this.setTeachingTag_UseDate(null);
			this.setTeachingTag_Value(null);
			this.setTeachingTag_NotableStructure("");
			this.setTeachingTag_Other("");
			this.setTeachingTag_ValueUnits("");
		}
	}

	private void setTorvodorStudy(PatientInfo thePatientInfo, TorvodorStudy theStudy)
    {
		// Both objects are required, because fields are read from each below.
		if (theStudy == null || thePatientInfo == null)
        {
			throw new IllegalArgumentException(STUDY_OBJECT_CAN_NOT_BE_NULL);
		}

		{
			// Check if the study has the audio-clips.
			VoiceClip[] aVoiceClips = theStudy.getVoiceClip();
			// Assumes getVoiceClip returns an array, never null; the flag is only raised here,
			// never cleared.
			if(aVoiceClips.length > 0)
				this.setVoiceClipAvailable(true);
		}

		this.setPatientName(thePatientInfo.getDisplayName());
		this.setPatientID(theStudy.getPatientID());
		this.setPtIDIssuer(theStudy.getPtIDIssuer());
		{
			String aPatientBirthDate = theStudy.getPatientBirthDate();
			// On a bad birth date the setter is skipped, so the field keeps whatever value it had.
			if(aPatientBirthDate != null)
            {
				try
                {
					this.setPatientBirthDate(parseDate(aPatientBirthDate,PATIENT_BIRTH_DATE_FORMAT));
				} catch(Exception anException) {
					if(itsLogger.isDebugEnabled())
                    {
						itsLogger.debug("Error while parsing the date of birth: "+ aPatientBirthDate, anException);
					}
				}
			}
		}
		this.setPatientSex(theStudy.getPatientSex());
		this.setPatientAge(theStudy.getPatientAge());
		this.setDicomObjects(theStudy.getNumStudyImages());
		this.setStudyInstanceUID(theStudy.getStudyInstanceUID());
		this.setStudyDescription(theStudy.getStudyDescription());

		if(theStudy.getModifiedDate() != null)
        {
			try
            {
				this.setModifiedDate(parseDate(theStudy.getModifiedDate(), MODIFIED_STUDY_DATE_TIME_FORMAT));
			} catch(Exception anException) {
				if(itsLogger.isDebugEnabled())
                {
					itsLogger.debug("Failed to parse study modified date and time: " + theStudy.getModifiedDate(), anException);
				}
			}
		}
        
		String aStudyDate 	= theStudy.getStudyDate();
		String aStudyTime 	= theStudy.getStudyTime();
		// When a time exists it is appended with a space and the combined pattern is used, e.g.
		// time "08:30:00" after the date; without a time the date-only pattern applies. The logged
		// value includes the appended time.
		if(aStudyDate != null){
			if(aStudyTime != null)
				aStudyDate += " "+ aStudyTime;
			try{
				if(aStudyTime != null)
					this.setStudyDateAndTime(parseDate(aStudyDate,STUDY_DATE_TIME_FORMAT));
				else
					this.setStudyDateAndTime(parseDate(aStudyDate,STUDY_DATE_FORMAT));
			} catch(Exception anException) {
				if(itsLogger.isDebugEnabled()){
						itsLogger.debug("Failed to parse study date and time: " + aStudyDate, anException);
				}
            }
            
		}
		this.setSeriesModalitiesString(theStudy.getModality());
		this.setAccessionNumber(theStudy.getAccessionNumber());
		this.setStudyStatus(theStudy.getStudyStatus());

		this.setTeachingTag(theStudy.getTeachingTags());
		this.setStationName(theStudy.getStationName());
		this.setTorvodorState(theStudy.getTorvodorState());
		this.setInstitutionName(theStudy.getInstitution());
		this.setReadingPhysician(theStudy.getReadingPhysician());
		this.setReferPhysician(theStudy.getReferPhysician());
		// The report link and availability flag are set only for a non-empty URL; otherwise both
		// stay as they were.
		if(!StringUtils.isNullOrEmpty(theStudy.getStudyReportURL())){
			this.setReportURL(theStudy.getStudyReportURL());
			this.setReportAvailable(true);
		}

		{//ErrorSeverity
			String anErrorSeverity = theStudy.getErrorSeverity();
			try{
				// Severity is trimmed then parsed as an int, e.g. " 3" gives 3; null or empty
				// leaves it unset and a non-number is logged at debug level.
				if(anErrorSeverity != null && anErrorSeverity.length()>0){
					this.setErrorSeverity(Integer.parseInt(anErrorSeverity.trim()));
				}
			} catch(Exception anException) {
				if(itsLogger.isDebugEnabled()){
					itsLogger.debug("Error while parsing error severity: " + anErrorSeverity, anException);
				}
			}
		}


		// A fresh list is made for each call so rows never pile up across loads.
		itsOpenSeriesCommandList = new OSCActionCommandList();
		TorvodorSeries[] anTorvodorSeries = theStudy.getTorvodorSeries();
		for( int aSeriesIndex=0; aSeriesIndex<anTorvodorSeries.length; aSeriesIndex++)
        {
			TorvodorSeries aSeries = anTorvodorSeries[aSeriesIndex];
			// Null entries are skipped; a null or non-numeric image count throws inside the try,
			// is logged as an error and that series is left out. Series rows carry no instance
			// UID.
			if(aSeries != null){
				try{
					int anImageCount = Integer.parseInt(aSeries.getImageCount().trim());
					SeriesSummary aSeriesSummary = new SeriesSummary(this /*Parent*/,null/*SeriesInstanceUID*/,anImageCount);
					aSeriesSummary.setSeriesDescription(aSeries.getSeriesDescription());
					aSeriesSummary.setSeriesNumber(aSeries.getSeriesNumber());

					addOpenSeriesCommand(aSeriesSummary);
				}catch(Exception anException) {
					itsLogger.error("Invalid series object found. " + aSeries, anException);
				}
			}
		}

		// The reported total falls back to the array length when it is missing or not a number;
		// skipped or invalid series still count in the array length.
		int aTotalSeries = anTorvodorSeries.length;
		try{
			aTotalSeries = Integer.parseInt(theStudy.getNStudyViewSeries());
		} catch(Exception anException) {
			aTotalSeries = anTorvodorSeries.length;
		}

		// With 3 series listed and a total of 10, one extra row with a count of 7 is added; its
		// description reads "7 more series not shown."
		if( aTotalSeries > anTorvodorSeries.length ){
			SeriesSummary aSeriesSummary = new SeriesSummary( this, aTotalSeries - anTorvodorSeries.length );
			addOpenSeriesCommand( aSeriesSummary );

		}

		itsOpenPatientNameRenderer = new OSCPatientNameRenderer(this);

		// Custom tags are copied only when present, so a study without them leaves those fields
		// untouched.
		CustomTags aCustomTags = theStudy.getCustomTags();
		if(aCustomTags != null){
			this.setCustomTag1(aCustomTags.getCustomTag_1());
			this.setCustomTag2(aCustomTags.getCustomTag_2());
			this.setCustomTag3(aCustomTags.getCustomTag_3());
			this.setCustomTag4(aCustomTags.getCustomTag_4());
			this.setCustomTag5(aCustomTags.getCustomTag_5());
			this.setCustomTag6(aCustomTags.getCustomTag_6());
			this.setCustomTag7(aCustomTags.getCustomTag_7());
			this.setCustomTag8(aCustomTags.getCustomTag_8());
			this.setCustomTag9(aCustomTags.getCustomTag_9());
			this.setCustomTag10(aCustomTags.getCustomTag_10());
		}
	}
	
	/**
	 * Fills the row from a report observation: its UID serves as the report URL, the birth date
	 * uses the compact pattern, and the observation date-time is converted by the web-service
	 * utility.
	 */
	private void setReportItems(Observation theObservation) {
		if (theObservation == null){
			throw new IllegalArgumentException(STUDY_OBJECT_CAN_NOT_BE_NULL);
		}
		this.setPatientName(theObservation.getPatientName());
		this.setPatientID(theObservation.getObsPatientId());
		this.setPtIDIssuer(theObservation.getObsPtIdIssuer());
		String aPatientBirthDate = theObservation.getPatientBirthDate();
		if(!StringUtils.isNullOrEmpty(theObservation.getObsUid())){
			this.setReportURL(theObservation.getObsUid());
			this.setReportAvailable(true);
		}
		if(aPatientBirthDate != null){
			try{
				this.setPatientBirthDate(parseDate(aPatientBirthDate,REPORT_USE_DATE_TIME_FORMAT));
			} catch(Exception anException) {
				if(itsLogger.isDebugEnabled()){
					itsLogger.debug("Error while parsing the date of birth: "+ aPatientBirthDate, anException);
				}
			}
		}
		this.setPatientSex(theObservation.getPatientSex());
		this.setAccessionNumber(theObservation.getObsAccession());
		this.setStudyDateAndTime(WebServiceClientUtils.convertToDate(theObservation.getObsDateTime()));
	    itsOpenPatientNameRenderer = new OSCPatientNameRenderer(this);
	    itsOpenSeriesCommandList = new OSCActionCommandList();
	}

    @Override
    public StudyLocator getStudyLocator()
    {
        // The locator gets the stored URL and user name with a null third argument; both may be
        // null for rows whose source supplied none.
        return new StudyLocator( getServerURL(),
                                 getUserName(),
                                 null );
    }

    private String getUserName()
    {
        return itsUserName;
    }

	public String getServerURL() {
		return itsServerURL;
	}

	@Override
	public String getDataSourceName() {
		return this.itsDataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.itsDataSourceName = dataSourceName;
	}

	@Override
	public String getRetrieveAETitles() {
		return this.itsRetrieveAETitles;
	}

	public void setRetrieveAETitles(String retrieveAETitles) {
		this.itsRetrieveAETitles = retrieveAETitles;
	}

	@Override
	public boolean isImporting(){
		// True only when no series command has been added and the state equals "NEW" ignoring
		// case, e.g. state "new" with an empty list; an overflow row counts as an entry, so a
		// study known only by its series total is not importing.
		if(itsOpenSeriesCommandList.size() == 0 && this.getTorvodorState() != null && this.getTorvodorState().equalsIgnoreCase("NEW")){
			return true;
		}
        return false;
	}
}
