/*
 * Wraps one Exam record for worklist display. Each constructor fills the Exam from a different
 * source (an existing Exam, a prior StudySummary, a Study, or StudyInfo) and normalises its
 * statuses, patient age, modalities and availability status. The getters then read Exam tags, and
 * many of them compute a formatted or sortable string on first call and keep it in a field. Only
 * setCachedImageCount and setLastAction invalidate cached strings, so later Exam changes made
 * through getExam do not reach values already formatted. Equality and hashing use a composite ID
 * that is built once. The caching predicates combine availability, preferences, status dimensions
 * and DisplayInfo qualifiers to decide whether images should be fetched automatically.
 */
package com.torvodor.client.worklist.core.data;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.CustomTag;
import com.torvodor.models.Series;
import com.torvodor.models.Study;
import com.torvodor.models.StudyStatus;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AgeCalculator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.worklist.data.AcuityAnswer;
import com.torvodor.worklist.data.Exam;
import com.torvodor.worklist.data.Exam.Tag;
import com.torvodor.worklist.data.ExamStatus;
import com.torvodor.worklist.data.ExplicitLink;
import com.zennerel.worklist.definition.WorkflowPriority;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Data for a single worklist entry, with accessors used to retrieve and
 * format worklist information.
 */
@SuppressWarnings("nls")
public class WorklistEntry {

	private static final Logger logger = Logger.getLogger(WorklistEntry.class );

	/**
	 * A 20-character run of nines, the same width as the zero-padded strings
	 * getSortableStudyDueTime builds, so in a string comparison no 20-digit value sorts after it.
	 */
	private static final String NOT_AVAILABLE = "99999999999999999999";
	
	/**
	 * Backing record for every tag getter; assigned once per constructor and never replaced, so
	 * all cached strings derive from this one object.
	 */
	private final Exam exam;

	/**
	 * Composite identity built by getID on first call; kept afterwards so equals and hashCode stay
	 * stable even if the identifying tags change later.
	 */
	private String fID;
	/**
	 * Filled lazily by getOrderID from patient, issuer, accession and accession type.
	 */
	private String fOrderID;
	/**
	 * Filled lazily by getWeakID from patient, issuer and study instance UID.
	 */
	private String fWeakID;
	/**
	 * Display name from RISIntegrationManager; looked up again on each call while the lookup keeps
	 * returning null.
	 */
	private String patientClassName;
	// next 2 fields are tightly coupled and handled together in methods
	// getFormattedStudyDeadlineHL7Priority() and getSLA()
	private long fSLA = Long.MIN_VALUE;
	/**
	 * A null value here is the "not yet computed" marker for setSLA, because
	 * getPriorityDisplayName never returns null; once set, neither field is recomputed.
	 */
	private String fFormattedStudyDeadlineHL7Priority;

	/**
	 * Also the fourth component of both getID and the order ID, so changing how it is derived
	 * changes entry identity.
	 */
	private String fAccType; // A - accession number S - PCS
	/**
	 * Milliseconds; from the newest status update time (Exam constructor) or the summary's
	 * modified date (prior constructor), 0 when neither is available.
	 */
	private long fLastAction;
	/**
	 * Comma-style list formatted once from the Exam modalities by getModality.
	 */
	private String fModality;
	/**
	 * Deduplicated, comma-joined station names built once by getStationName.
	 */
	private String fStationName;
	/**
	 * Raw acuity score written only through setAcuity; stays 0 until a calculation or explicit set
	 * happens.
	 */
	private int fAcuity;
	/**
	 * True only for entries built from a Study.
	 */
	private final boolean fIsMockEntry;
	/**
	 * May be null (single-UID and StudyInfo constructors); priority lookups then find nothing,
	 * giving "Unknown" names, an SLA of 0 and an alert order of Integer.MAX_VALUE.
	 */
	private final WorklistDictionary dictionary;

	// cached formatted values
	private String fFormattedBirthdate;
	private String fFormattedAgeSex;
	private String fNaturalOrderAgeSex;
	private String fNaturalOrderPatientID;
	private String fNaturalOrderAccessionNumber;
	private String fFormattedDate;
	private String fFolderFormattedDate;
	private String fFormattedTime;
	private String fFormattedDateTime;
	private String fFormattedLastAction;
	private String fFormattedImages;
	private String fNaturalOrderImages;
	private String fNaturalOrderPriors;
	/**
	 * "0" after the Exam constructor, null after the Study and StudySummary constructors;
	 * getAcuity uses null to decide whether to run the calculator.
	 */
	private String fFormattedAcuity;
	/**
	 * Reverse-ordered acuity string produced by setAcuity for sorting.
	 */
	private String fNaturalOrderAcuity;
	private String fNaturalOrderVoiceClips;
	/**
	 * Computed together with fSortOrderAlert by setAlertOrder; null means not yet computed.
	 */
	private String fFormattedAlert;
	private String fSortOrderAlert;
	private final String fUserName; // the name of the user when the entry was created
	/**
	 * Number of images already held locally; compared against the image counts to build the images
	 * column and to decide whether caching is still needed.
	 */
	private int fCachedImageCount;
	/**
	 * True when the last change to the cached count lowered it; while set, isAutoCachingRequired
	 * returns false.
	 */
	private boolean fImagesDeleted;
	/**
	 * When true, isCacheable returns false regardless of the other conditions.
	 */
	private boolean fFatalCachingError;
	/**
	 * When true, isAutoCachingRequired returns false.
	 */
	private boolean fImageCountQueryImageCountMismatch;
	private String fSpecialty;
	private String fHL7OrderStatus;
	private String fFormattedEndDateTime;
	/**
	 * Set by the prior constructors and the four-argument Study constructor; drives the "+ "
	 * marker in getPCSTaggedPatientName.
	 */
	private boolean isPrior;
	private final boolean isFromExtendedNode;
	private boolean isPCSMatch = false;
	private boolean isMPIMatch = false;
	private boolean fIsGroupClosed = false;
	/**
	 * Chooses between the formatted and the raw DICOM person name in getPCSTaggedPatientName.
	 */
	private boolean formatPatientName = true;
	private String fCommentsViewerEnabled;
	/**
	 * Plain reference with unsynchronized accessors, unlike most state in this class.
	 */
	private WorklistEntry parentEntry;

	/**
	 * -2 is only the field default; every constructor replaces it through setTorvodorState.
	 */
	private int availabilityStatus = -2;

	// acuity calculator, loaded reflectively once and shared by all entries
	private static final Object acuitySync = new Object();
	/**
	 * Calculator class and its calculateAcuity method, resolved once under acuitySync and then
	 * shared by every entry.
	 */
	private static Class<?> acuityCalculatorClass = null;
	private static Method acuityMethod = null;
	/**
	 * Starts true so the first acuity request performs the configuration lookup; set false for
	 * good when the feature is off or the class cannot be loaded.
	 */
	private static boolean isRadstreamOn = true;

	/**
	 *
	 * Creates a <code>WorklistEntry</code> object with the specified study
	 * instance UID.
	 *
	 * @param studyInstanceUID
	 */
	public WorklistEntry(String studyInstanceUID)
	{
		// The new Exam carries only the UID, and user name and dictionary are null, so
		// priority-based values fall back to their defaults.
		this(new Exam( studyInstanceUID ), null, null, true);
	}

	public WorklistEntry(Exam exam, String userName, WorklistDictionary dictionary, boolean formatPatientName)
	{
		this.dictionary = dictionary;
		this.exam = exam;
    this.formatPatientName = formatPatientName;
		fUserName = userName;
		fFormattedAcuity = "0";
		fNaturalOrderAcuity = "0";
		fSortOrderAlert = "0";
		fCachedImageCount = 0;
		fImagesDeleted = false;
		fIsMockEntry = false;
		// Newest update time across the Exam's statuses, or 0 when it has none.
		fLastAction = getLastUpdateTime( exam.getStatuses() );
		//a check of the ReqProcd to check if it is PCS
		fAccType = exam.getStringValue(Tag.ReqProcID)!=null
								|| exam.getStringValue(Tag.OrderReqProcID)!=null
								? "A" : "S" ;
		isPrior = false;
		isFromExtendedNode = false;

		// Runs after exam is assigned because the availability manager is given the UID and image
		// counts read from it.
		setTorvodorState(exam.getStringValue(Tag.TorvodorState));

		String aBirthDate = exam.getStringValue(Tag.BirthDate);
		Date aBirthDateDICOMFormat = null;
		if (aBirthDate != null) {
			// A blank or unparseable birth date leaves aBirthDateDICOMFormat null, so the patient
			// age below is not recomputed.
			aBirthDate = aBirthDate.trim(); // remove white spaces if any

			if (aBirthDate.length() > 0) {
				try {
					aBirthDateDICOMFormat = DICOMDateFormat.parse(aBirthDate);
				} catch (Exception theException) {
				  logger.error("Caught exception while parsing Date Of Birth for WorklistEntry", theException);
				}
			}
		}

		Date aStudyDateTime = null;
		try {
			// Long.MAX_VALUE is the default for an absent value, and Long.MIN_VALUE is the "no
			// date" marker getDate uses, so both are rejected before building a Timestamp.
			long sdt = exam.getLongValue( Tag.StudyDateTimeLong, Long.MAX_VALUE );
			if( sdt != Long.MIN_VALUE && sdt != Long.MAX_VALUE )
					aStudyDateTime = new Timestamp(sdt);
			} catch (Exception theException) {
			    logger.error( "Caught exception while setting WorklistEntry date or time", theException);
			}

		if (aBirthDateDICOMFormat != null && aStudyDateTime != null) {
				// Overwrites PatientAge only when both dates parsed; otherwise the age already in
				// the Exam is kept.
				exam.setValue( Tag.PatientAge, AgeCalculator.getAge(aStudyDateTime, aBirthDateDICOMFormat));
		}
	}

	public WorklistEntry( StudySummary prior, WorklistDictionary dictionary, boolean formatPatientName )
	{
		this.dictionary = dictionary;
		fUserName = null;
    this.formatPatientName = formatPatientName;

		String sUID = prior.getStudyInstanceUid();
		exam = new Exam(sUID);

		exam.setValue( Tag.AccessionNumber, prior.getAccessionNumber());
		exam.setValue( Tag.PatientID, prior.getPatientId());
		exam.setValue( Tag.IPID, prior.getPtIdIssuer());
		exam.setValue( Tag.PatientName, prior.getPatientName());
		exam.setValue( Tag.ReadingPhysician, prior.getReadingPhysician());
		exam.setValue( Tag.RefPhysician, prior.getReferPhysician());
		exam.setValue( Tag.Procedure, prior.getStudyDescription());
		exam.setValue( Tag.InstitutionName, prior.getInstitutionName());
		exam.setValue( Tag.DataSourceName, prior.getDataSource());
		exam.setValue( Tag.RetrieveAETitles, prior.getRetrieveAETitles());

		List<String> modalityList = prior.getModalityInStudy();
		// Modalities fall back in order: the modality list, then the comma-split modality string,
		// then a single-element array of the report modality. For example, a null list with
		// modality "CT,MR" yields ["CT","MR"], untrimmed.
		String[] mods = (modalityList!=null) ? modalityList.toArray(new String[modalityList.size()]) : null;
		if( mods==null || mods.length==0 ) {
			if ( !StringUtils.isNullOrEmpty( prior.getModality()) )
				mods = prior.getModality().split( "," );
			if( mods==null || mods.length==0 )
				mods = new String[] {prior.getModalityInReport()};
		}
		exam.setModalities( mods );

		exam.setValue( Tag.ImageCount, prior.getNumStudyImages() );
		exam.setValue( Tag.ViewImageCount, prior.getNumStudyViewImages() );
		exam.setValue( Tag.ViewSeriesCount, prior.getNumStudyViewSeries() );
		exam.setValue( Tag.VoiceClipCount, prior.getVoiceClipCount() );
		// A single-element array even when the summary's station name is null.
		exam.setStationNames( new String[] {prior.getStationName()} );

		isPrior = true;
		isPCSMatch = prior.isPcsMatch();
		isMPIMatch = prior.isMpiMatch();

		// A synthetic PRIOR status in dimension 0 goes first, so getFormattedStatus, which returns
		// the first dimension-0 status, shows PRIOR even if a remote status also uses dimension 0.
		List<StudyStatus> statuses = new ArrayList<StudyStatus>();
		StudyStatus priorStatus = new StudyStatus();
		priorStatus.setStatus("PRIOR");
		priorStatus.setDimensionId(0);
		statuses.add(priorStatus);
		List<com.torvodor.viewer.remote.client.StudyStatus> remoteStatuses = prior.getStudyStatuses();
		if (remoteStatuses != null && !remoteStatuses.isEmpty()) {
	  	for (com.torvodor.viewer.remote.client.StudyStatus rStatus : remoteStatuses) {
	    	StudyStatus status = new StudyStatus();
	    	// A remote status without an id is placed in dimension 0.
	    	int dimId = rStatus.getId() != null ? (int) rStatus.getId().getDimid() : 0;
	    	status.setDimensionId(dimId);
	    	status.setNote(rStatus.getNote());
	    	status.setStatus(rStatus.getStatus());
	    	// The XML calendar value is converted to a Date; a missing time becomes null, which
	    	// setStatus records as 0.
	    	Date updatetime = rStatus.getUpdatetime() != null ? rStatus.getUpdatetime().toGregorianCalendar().getTime() : null;
	    	status.setUpdateTime(updatetime);
	    	status.setUserId(rStatus.getUserid());
	    	statuses.add(status);
	  	}
		}
		// The list always holds at least the PRIOR status, so setStatus never takes its "Unknown"
		// branch here.
		setStatus(statuses.toArray(new StudyStatus[statuses.size()]));

		exam.setValue( Tag.ErrorSeverity, prior.getErrorSeverity());

		// A failure here is ignored, and setTorvodorState below still runs with whatever value the
		// Exam holds.
		try {
			exam.setValue( Tag.TorvodorState, prior.getTorvodorState() );
		} catch (Exception e) {}
		// Runs after the image counts above are stored, so the availability manager sees the
		// summary's counts.
		setTorvodorState(exam.getStringValue(Tag.TorvodorState));

		String birthDate = prior.getPatientBirthDate();
		Date aBirthDate = null;
		if ( birthDate != null ) {
			birthDate = birthDate.trim(); // remove white spaces if any
			if ( birthDate.length() > 0 ) {
				aBirthDate = DICOMDateFormat.parse(birthDate);
			}
			// The trimmed birth date is stored even when empty. Without a birth date the BirthDate
			// tag receives the age string, or "" when the age is also missing.
			exam.setValue( Tag.BirthDate, birthDate );
		} else {
			String age = prior.getPatientAge();
			if ( age != null ) {
				exam.setValue( Tag.BirthDate, age );
			} else {
				exam.setValue( Tag.BirthDate, "" );
			}
		}

		Date aStudyDateTime = null;
		try {
			// A conversion failure is only logged; StudyDateTimeLong stays unset and the age falls
			// back to the summary's value below.
			aStudyDateTime = WebServiceClientUtils.convertToDate( prior.getStudyDateTime());
			exam.setValue( Tag.StudyDateTimeLong, aStudyDateTime.getTime() );
		} catch (Exception e) {
			logger.error( "Caught exception while setting WorklistEntry date or time", e);
		}
		// Age precedence: computed from birth and study dates, then the summary's age, then null;
		// sex is stored in every branch.
		if( aBirthDate != null && aStudyDateTime != null ) {
			setPatientAgeAndSex( exam, AgeCalculator.getAge(aStudyDateTime, aBirthDate), prior.getPatientSex() );
		} else if( prior.getPatientAge() != null ) {
			setPatientAgeAndSex( exam, prior.getPatientAge(), prior.getPatientSex() );
		} else {
			setPatientAgeAndSex( exam, null, prior.getPatientSex() );
		}
		try {
			if (prior.getModifiedDate() != null) {
				// This is the only source of fLastAction for priors; without a modified date it
				// stays 0.
				fLastAction =  WebServiceClientUtils.convertToDate( prior.getModifiedDate()).getTime();
			}
		} catch (Exception e) {
			logger.error("Caught exception while getting modified time or setting last action time", e);
		}

		// Copied from the summary instead of derived from requested-procedure tags as in the Exam
		// constructor.
		fAccType = prior.getAccType();
		fIsMockEntry = false;
		isFromExtendedNode = prior.isFromExtendedNode();
	}

	/**
	 * Constructor creates a worklist entry from a Study
	 *
	 * @param study
	 *            a Study representation for this worklist entry
	 */
	public WorklistEntry(Study study, WorklistDictionary dictionary) {
		this.dictionary = dictionary;
		fUserName = null;
		exam = new Exam( study.getStudyinstanceuid() );
		fIsMockEntry = true;
		fAccType = study.getAccessionType();

		exam.setValue( Tag.StudyInstanceUID, study.getStudyinstanceuid());
		exam.setValue( Tag.IPID, study.getPtIdIssuer());
		exam.setValue( Tag.AccessionNumber, study.getAccessionnumber());
		exam.setValue( Tag.PatientName, study.getPatientDicomName());
		exam.setStationNames( new String[] {study.getStationname()} );
		List<String> modalities = new ArrayList<String>();
		String modalitiesInStudy = study.getModalitiesInStudy();

		// Study modalities are split on commas and trimmed, e.g. "CT, MR" gives ["CT","MR"];
		// series modalities are used only when this yields nothing.
		if (!StringUtils.isNullOrEmpty(modalitiesInStudy)) {
			String[] split = study.getModalitiesInStudy().split(",");
			for (String string : split) {
				modalities.add(string.trim());
			}
		}

		if (modalities.isEmpty()) {
			Series[] serieses = study.getSeries();
			if (serieses != null && serieses.length > 0) {
				for (Series series : serieses) {
					if (!StringUtils.isNullOrEmpty(series.getModality())) {
						modalities.add(series.getModality());
					}
				}
			}
		}

		// When neither source gives a modality, setModalities is not called and the Exam keeps
		// whatever it had.
		if (!modalities.isEmpty()) {
			exam.setModalities(modalities.toArray(new String[modalities.size()]));
		}

		exam.setValue( Tag.ReadingPhysician, study.getReadingphysician());
		exam.setValue( Tag.RefPhysician, study.getReferphysician());
		setPatientAgeAndSex( exam, study.getPatientage(), study.getPatientsex() );
		exam.setValue( Tag.PatientID, study.getPatientid());
		exam.setValue( Tag.InstitutionName, study.getDicomInstitutionName());
		exam.setValue( Tag.Facility, study.getFacility());
		exam.setValue( Tag.FacilityId, study.getFacilityId() );
		exam.setValue( Tag.Procedure, study.getStudydescription());
		exam.setValue( Tag.ErrorSeverity, study.getErrorseverity());
		// Hyphens are dropped so an ISO-style date becomes DICOM form, e.g. "1970-01-31" becomes
		// "19700131"; a null date becomes "".
		exam.setValue( Tag.BirthDate, study.getPatientbirthdate() == null ? "" : study.getPatientbirthdate().replace("-", "") );
		exam.setValue( Tag.VoiceClipCount, study.getVoiceClipCount() );

		exam.setValue( Tag.TorvodorState, study.getAmicasstate() );

		CustomTag aCustomTags = study.getCustomTag();
		if (aCustomTags != null) {
			exam.setValue(Tag.CustomTag1, aCustomTags.getCustomTag1());
			exam.setValue(Tag.CustomTag2, aCustomTags.getCustomTag2());
			exam.setValue(Tag.CustomTag3, aCustomTags.getCustomTag3());
			exam.setValue(Tag.CustomTag4, aCustomTags.getCustomTag4());
			exam.setValue(Tag.CustomTag5, aCustomTags.getCustomTag5());
			exam.setValue(Tag.CustomTag6, aCustomTags.getCustomTag6());
			exam.setValue(Tag.CustomTag7, aCustomTags.getCustomTag7());
			exam.setValue(Tag.CustomTag8, aCustomTags.getCustomTag8());
			exam.setValue(Tag.CustomTag9, aCustomTags.getCustomTag9());
			exam.setValue(Tag.CustomTag10, aCustomTags.getCustomTag10());
		}
		exam.setValue( Tag.DataSourceName, study.getDataSourceName());
		exam.setValue( Tag.RetrieveAETitles, study.getRetrieveAETitles());

		StudyStatus[] statuses = study.getStatuses();
		// A null or empty status array makes setStatus store a single "Unknown" status.
		setStatus(statuses);
		setTorvodorState(exam.getStringValue(Tag.TorvodorState));

		exam.setValue( Tag.ImageCount, study.getNumstudyimages() );
		exam.setValue( Tag.ViewImageCount, study.getNstudyviewimages() );
		try {
			Date studyDate;
			// Parses the date alone first, then replaces it with a date-time parse when a study
			// time exists, using the server time zone when a server DICOM date-time format is
			// configured.
			studyDate = DateFormatUtilities.parseDICOMDate( study.getStudydate() );
			if ( !StringUtils.isNullOrEmpty(study.getStudytime()) ) {
				// if service and web configured to use different timezone, timezomes need to be adjusted.
				if (UIUtilities.getServerDicomDateTimeFormat() != null) {
					studyDate = UIUtilities.parseDICOMDateTimeUsingServerTimezone(study.getStudydate(), study.getStudytime());
				} else {
				  studyDate = DateFormatUtilities.parseDICOMDateTime(study.getStudydate(), study.getStudytime());
				}
			}
			exam.setValue( Tag.StudyDateTimeLong, studyDate.getTime() );
		} catch (Exception e) {
			// Parsing failures only log at debug level and leave StudyDateTimeLong unset.
			logger.debug( "Could not parse date/time for TorvodorStudy " + study.getStudyinstanceuid() );
		}

		// calculate patient age based on study date and time.
		try {
			Date aStudyDateTimePrior = null;
			long aStudyDateTime = exam.getLongValue( Tag.StudyDateTimeLong, Long.MAX_VALUE );
			if( aStudyDateTime != Long.MIN_VALUE && aStudyDateTime != Long.MAX_VALUE )
				aStudyDateTimePrior= new Timestamp(aStudyDateTime);
			// Replaces the age stored from the Study at 339 with one derived from study date and
			// birth date; any exception keeps the earlier value and is logged at debug level.
			exam.setValue( Tag.PatientAge,
							ClientDisplayUtils.getPatientAge(DICOMDateFormat.format(aStudyDateTimePrior),
														null,
														exam.getStringValue(Tag.BirthDate)));
		} catch (Exception e) {
			logger.debug( "Failed to get the pateint age from the study  " +
							study.getStudyinstanceuid() );
		}

		isPrior = false;
		// isPrior is false here; the four-argument constructor may change it afterwards.
		isFromExtendedNode = study.isExtendedStudy();
	}
	/**
	 * Constructor creates a worklist entry from a Study
	 *
	 * @param study
	 *            a Study representation for this worklist entry
	 */
	public WorklistEntry(Study study, WorklistDictionary dictionary, boolean isPriorStudy, boolean formatPatientName) {
		// Runs the full Study constructor first, so this entry is still marked as a mock.
		this(study, dictionary);
		isPrior = isPriorStudy;
		isPCSMatch = study.isPCSPrior();
		isMPIMatch = study.isMPIPrior();
		this.formatPatientName = formatPatientName;
		if (isPriorStudy) {
			// For priors the status list is rebuilt with a synthetic PRIOR in dimension 0 first,
			// followed by copies of the existing statuses. The copies carry status, note,
			// dimension and user but no update time, so setStatus records 0 for each.
			List<StudyStatus> statuses = new ArrayList<StudyStatus>();
			StudyStatus priorStatus = new StudyStatus();
			priorStatus.setStatus("PRIOR");
			priorStatus.setDimensionId(0);
			statuses.add(priorStatus);
			ExamStatus[] studyStatuses = exam.getStatuses();
      for (ExamStatus status : studyStatuses) {
        StudyStatus studyStatus = new StudyStatus();
        studyStatus.setDimensionId(status.getDimensionId());
        studyStatus.setNote(status.getNotes());
        studyStatus.setStatus(status.getStatus());
        studyStatus.setDimensionId(status.getDimensionId());
        studyStatus.setUserId(status.getUserName());
        statuses.add(studyStatus);
      }
			setStatus(statuses.toArray(new StudyStatus[statuses.size()]));
		}
	}

	/**
	 * Constructor creates a worklist entry from StudyInfo
	 *
	 * @param study
	 *            StudyInfo representation for this worklist entry
	 */
	public WorklistEntry(StudyInfo study) {
	  // The delegated constructor has already called setTorvodorState before these values are set,
	  // and it leaves user name and dictionary null.
	  this(study.getStudyInstanceUid());
    // The cached IDs are built on first use, and nothing reads them during construction, so these
    // tags still reach getID, getOrderID and getWeakID.
    exam.setValue( Tag.PatientID, study.getPatientId());
    exam.setValue( Tag.IPID, study.getPtIdIssuer() );
    exam.setValue( Tag.BirthDate, study.getPatientDob() );
    exam.setValue( Tag.PatientSex, study.getPatientSex() );
    exam.setValue( Tag.PatientName, study.getPatientName() );
	}

	/**
	 * Returns the live Exam. Changes made through it do not clear formatted values that have
	 * already been cached.
	 */
	public synchronized Exam getExam() {
		return exam;
	}

	/**
	 * Joins four parts with backslashes and turns a null part into an empty string, e.g. ("P1",
	 * null, "A9", "A") gives P1\\A9\A.
	 */
	public static String createOrderID(String thePatientID,
			String thePtIdIssuer, String theAccessionNumber,
			String theAccessionType) {
		StringBuilder sb = (thePatientID == null ? new StringBuilder()
				: new StringBuilder(thePatientID));

		sb.append('\\');
		if (thePtIdIssuer != null) {
			sb.append(thePtIdIssuer);
		}

		sb.append('\\');
		if (theAccessionNumber != null) {
			sb.append(theAccessionNumber);
		}

		sb.append('\\');
		if (theAccessionType != null) {
			sb.append(theAccessionType);
		}

		return sb.toString();
	}

	/**
	 * @return only patient, issuer and study instance UID.
	 */
	public static String createWeakID(WorklistEntry theEntry) {
		String pid = theEntry.getPatientID();
		StringBuilder sb = (pid == null ? new StringBuilder() : new StringBuilder(pid));

		sb.append('\\');

		String ipid = theEntry.getPtIDIssuer();
		if( ipid != null )
			sb.append(ipid);

		sb.append('\\');

		String suid = theEntry.getStudyInstanceUID();
		if( suid != null )
			sb.append(suid);

		return sb.toString();
	}

	/**
	 * Converts string array to string by comma separation.
	 * Filter out duplicates.
	 * @param values
	 * @return
	 */
	private static String convertToString(String[]values) {
		StringBuilder sb = new StringBuilder();
		Set<String> set = new HashSet<String>();
		if (values != null) {
			for (String s: values) {
				if (!StringUtils.isNullOrEmpty(s) && !set.contains(s)) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(s);
					set.add(s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Entries are equal when their composite IDs match, even if they were built from different
	 * sources.
	 */
	@Override
	public boolean equals(Object theObject) {
		if (!(theObject instanceof WorklistEntry))
			return false;
		if (theObject == this)
			return true;

		String anId = getID();
		if (anId == null)
			return ((WorklistEntry) theObject).getID() == null;
		return anId.equals(((WorklistEntry) theObject).getID());
	}

	@Override
	public int hashCode() {
		String anId = getID();
		return anId == null ? 0 : anId.hashCode();
	}

	private synchronized String createOrderID() {
		return createOrderID(getPatientID(), getPtIDIssuer(),
				getAccessionNumber(), fAccType);
	}

	/**
	 * @return only patient, issuer and study instance UID.
	 */
	public synchronized String createWeakID() {
		return createWeakID( this );
	}

	/**
	 * Called only from getOrderID, which caches the result.
	 */
	private void updateOrderID() {
		fOrderID = createOrderID();
	}

	/**
	 * Six backslash-separated parts: patient ID, issuer, accession, accession type, requested
	 * procedure ID and study UID, with null parts left empty. For example, P1, ISS, A9, A, no
	 * procedure ID and 1.2.3 give P1\ISS\A9\A\\1.2.3. The result is cached after the first call.
	 */
	public synchronized String getID() {
		if (fID == null) {
			String pid = getPatientID();
			StringBuilder sb = (pid == null ? new StringBuilder() : new StringBuilder(pid));

			sb.append('\\');

			String ipid = getPtIDIssuer();
			if( ipid != null )
				sb.append(ipid);

			sb.append('\\');

			String acc = getAccessionNumber();
			if( acc != null )
				sb.append(acc);

			sb.append('\\');

			if (fAccType != null)
				sb.append(fAccType);

			sb.append('\\');

			String rpid = getReqProcID();
			if( rpid != null )
				sb.append(rpid);

			sb.append('\\');

			String suid = getStudyInstanceUID();
			if( suid != null )
				sb.append(suid);

			fID = sb.toString();
		}

		return fID;
	}

	public synchronized String getOrderID() {
		if (fOrderID == null) {
			updateOrderID();
		}

		return fOrderID;
	}

	public synchronized String getWeakID() {
		if (fWeakID == null) {
			fWeakID = createWeakID();
		}

		return fWeakID;
	}

	public boolean isPrior() {
		return isPrior;
	}

	public boolean isFromExtendedNode() {
		return isFromExtendedNode;
	}

	public boolean isPatientNameFormatted() {
	  return formatPatientName;
	}

	public synchronized boolean isGroupClosed() {
		return fIsGroupClosed;
	}

	public synchronized void setGroupClosed( boolean fIsGroupClosed ) {
		this.fIsGroupClosed = fIsGroupClosed;
	}

	/**
	 * Priors that matched by neither PCS nor MPI get "+ ", all other entries get three spaces,
	 * e.g. an unmatched prior becomes "+ " followed by the name.
	 */
	public synchronized String getPCSTaggedPatientName() {
		StringBuilder name = new StringBuilder();
		if (isPrior() && !isPCSMatch() && !isMPIMatch()) {
			name.append("+ ");
		} else {
			name.append("   "); // to balance with +, make text at the same place
		}
		String dicomName = getPatientName();
		name.append(formatPatientName ? ClientDisplayUtils.formatDICOMPersonName(dicomName, true) : dicomName);
		return name.toString();
	}

	public synchronized String getPatientName() {
		return getDicomPatientName();
	}

	public synchronized String getDicomPatientName() {
		return exam.getStringValue(Tag.PatientName);
	}

	public synchronized String getLocation() {
		return exam.getStringValue(Tag.PatientLocation);
	}

	public synchronized String getPatientClass() {
		if (patientClassName == null) {
			patientClassName = RISIntegrationManager.getInstance().getPatientClassNameFromCode(exam.getStringValue(Tag.PatientClass));
		}
		return patientClassName;
	}

	/**
	 * Return formatted display of study due in time. For example
	 * <ul>
	 *  <li>37m</li>
	 *  <li>3h 47m</li>
	 * </ul>
	 * 	Do not return too many text on the screen to take up column space.
	 *
	 * @return the time remaining.
	 */
	public synchronized String getStudyDueInTime() {
		String  aFormatedTime = null;
		long aDueInTime = calculateStudyDueInTime();
		if (getStudyDueTime() > 0 ) {
			aDueInTime = aDueInTime / (60 * 1000);
			aFormatedTime = formatMinutesToHoursAndMinutes( aDueInTime );
		} else {
				aFormatedTime = "N / A";
		}

		return aFormatedTime;

	}

	/**
	 * Get the string representation of the due time for the study, which can be used for sorting.
	 *
	 * @return the due time, 0-prefixed to 20 digits, the nine's complement if negative,
	 *         or NOT_AVAILABLE if there is no due time.
	 */
	public synchronized String getSortableStudyDueTime() {
		long aDueTime = calculateStudyDueInTime();
		String aDueStringTime = aDueTime + "";

		if ( aDueTime < 0 ) {
			aDueStringTime = StringUtils.getNineComplement(aDueTime);
		}

		if ( aDueTime == 0) {
			return NOT_AVAILABLE;
		}

		return StringUtils.leadingZeros(Long.parseLong(aDueStringTime), 20);
	}
	/**
	 *
	 * @param theMinutes
	 * @return
	 */
	private String formatMinutesToHoursAndMinutes(long theMinutes) {
    StringBuilder aFormatedTime = new StringBuilder();
    if (theMinutes < 0) {
      aFormatedTime.append("-");
      theMinutes = -theMinutes;
    }
    if (theMinutes < 60) {
      aFormatedTime.append(theMinutes);
      aFormatedTime.append("m");
    } else {
      aFormatedTime.append(theMinutes/60);
      aFormatedTime.append("h");
      if ((theMinutes % 60) != 0) {
        aFormatedTime.append(" ");
        aFormatedTime.append(theMinutes%60);
        aFormatedTime.append("m");
      }
    }
    return aFormatedTime.toString();
  }

	/**
	 * Calculate study due in time based on current system date or study completed time if exists.
	 *
	 * @return
	 */
	public synchronized long calculateStudyDueInTime() {
		long theDueInTime = 0;

		if (getStudyDueTime() > 0) {
			long aEndTime = (getStudyCompletedTime() > 0) ?  getStudyCompletedTime() : (new Date().getTime());
			theDueInTime = getStudyDueTime() - aEndTime;
		}
		return theDueInTime;
	}

  /**
   * Get HTML formated content for tooltip when due in time columns is mouse over.
   *
   * @return tooltip content.
   */
  public synchronized String getStudyDueInTimeToolTip() {
  	String aTooltipText = "";
  	if (getStudyArrivedTime() > 0) {
  		StringBuilder aText = new StringBuilder("<html>");
  		aText.append("Arrived: ");
  		aText.append(WorklistEntryFormatUtil.formatDateTime(getStudyArrivedTime()));
  		aText.append("<br>");
  		aText.append("Due by: ");
  		aText.append(WorklistEntryFormatUtil.formatDateTime(getStudyDueTime()));
  		long aStudyCompletedTime = getStudyCompletedTime();

  		if (aStudyCompletedTime > 0) {
  			aText.append("<br>");
  			aText.append("Completed: ");
  			aText.append(WorklistEntryFormatUtil.formatDateTime(aStudyCompletedTime));
  		}
			aText.append("<br>Priority: ");
			aText.append(getFormattedStudyDeadlineHL7Priority());
			aText.append("<br>SLA: ");
			// The SLA value goes through the same hours-and-minutes formatter as the due-in
			// column.
			aText.append(formatMinutesToHoursAndMinutes(getSLA()));
  		aText.append("</html>");

  		aTooltipText = aText.toString();
  	}

  	return aTooltipText;
  }

	/**
	 * @return study arrived time, or 0 if not set.
	 */
	public synchronized long getStudyArrivedTime() {
		return exam.getLongValue( Tag.StudyArrivedTime, 0L );
	}

  /**
   * Study Due Time is the time when the Study is due to be completed.
   *
   * @return study due time, or 0 if not set.
   */
	public synchronized long getStudyDueTime() {
		return exam.getLongValue( Tag.StudyDueTime, 0L );
	}

  /**
   *  Study Completed Time is the time when the Study has been marked as completed.
   *
   * @return study completed time, or 0 if not set.
   */
	public synchronized long getStudyCompletedTime() {
		return exam.getLongValue( Tag.StudyCompletedTime, 0L );
	}

	/**
	 * Method which retrieves display name for given priority id
	 * @return
	 */
	public String getPriorityDisplayName( String priorityID ){
		String dn;
		if (StringUtils.isNullOrEmpty(priorityID)) {
			dn = "None";
		} else {
			WorkflowPriority wfp = getWorflowPriority(priorityID);
			dn = (wfp == null) ? "Unknown" : StringUtils.isNullOrEmpty(wfp.getName()) ? "Unknown" : wfp.getName();
		}
		return dn;
	}

	/**
	 * Linear scan returning the first priority whose ID equals the argument; null without a
	 * dictionary or on no match.
	 */
	private WorkflowPriority getWorflowPriority( String prioID ) {
		WorkflowPriority wfp = null;
		if(dictionary == null)
				return wfp;

		for(WorkflowPriority wp : dictionary.getWorkflowPriorities()){
			if( wp.getPriorityID().equals(prioID)){
				wfp = wp;
				break;
			}
		}
		return wfp;
	}

	/**
	 * Computes the display name and SLA once. fSLA is reset to 0 before the lookup, so a missing
	 * or unknown priority yields an SLA of 0 instead of the initial Long.MIN_VALUE.
	 */
	private void setSLA() {
		if( fFormattedStudyDeadlineHL7Priority == null ) {
			String prioID = getStudyDeadlineHL7Priority();
			fSLA = 0;
			fFormattedStudyDeadlineHL7Priority = getPriorityDisplayName( prioID );
			if( !StringUtils.isNullOrEmpty(prioID) ) {
				WorkflowPriority wfp = getWorflowPriority( getStudyDeadlineHL7Priority() );
				if( wfp != null ){
					fSLA = wfp.getSla();
				}
			}
		}
	}

	/**
	* get the sla value based on priority of study
	*
	* @return sla value
	*/
	public synchronized long getSLA()
	{
		setSLA();
		return fSLA;
	}

	/**
	 * Converts HL7 priorities to readable display names
	 * @return
	 */
	public synchronized String getFormattedStudyDeadlineHL7Priority() {
		setSLA();
		return fFormattedStudyDeadlineHL7Priority;
	}

	public synchronized String getStudyDeadlineHL7Priority() {
		return exam.getStringValue( Tag.DeadlineHL7Priority );
	}

	/**
	 * Returns the user of the first status whose code is "LO" in any dimension, or null.
	 */
	public synchronized String getStudyLockedBy() {
		if (getWorklistEntryStatus() != null) {
			for (ExamStatus status: getWorklistEntryStatus()) {
				if ("LO".equals(status.getStatus())) {
					return status.getUserName();
				}
			}
		}
		return null;
	}

	public synchronized String getBirthdate() {
		return exam.getStringValue( Tag.BirthDate );
	}

	public synchronized String getPatientAge() {
		return exam.getStringValue( Tag.PatientAge );
	}

	public synchronized String getFormattedBirthdate() {
		if (fFormattedBirthdate == null) {
			fFormattedBirthdate = WorklistEntryFormatUtil.formatBirthdate(getBirthdate());
		}

		return fFormattedBirthdate;
	}

	/**
	 * Reformats the stored last-action time and recalculates acuity. Other cached strings keep
	 * their first computed values.
	 */
	public synchronized void updateTemporalFormattedItems() {
		setLastAction( fLastAction );

		reCalculateAcuityScore();
	}

	/**
	 * Runs while the caller holds this entry's monitor and then takes the class-wide acuitySync
	 * lock, so the locks are always taken in that order. The calculator is created and invoked
	 * after the static lock is released.
	 */
	private void reCalculateAcuityScore()
	{
		try
		{
			synchronized( WorklistEntry.acuitySync )
			{
				if( !WorklistEntry.isRadstreamOn )
					return;

				// The lookup runs once. The first call reads the Torvodor.RadStream defaults and
				// caches the class and method in the static fields, and later changes to those
				// defaults are ignored.
				if( WorklistEntry.acuityCalculatorClass == null )
				{
					String s0 = UIManager.getDefaults().getString("Torvodor.RadStream");
					// Only "TRUE", "Yes" or "ON", in any case, enables the calculation; a missing
					// key disables it.
					WorklistEntry.isRadstreamOn = "TRUE".equalsIgnoreCase(s0) || "Yes".equalsIgnoreCase(s0) || "ON".equalsIgnoreCase(s0);
					Class<?> cls = null;
					Method method = null;
					if( WorklistEntry.isRadstreamOn )
					{
						s0 = UIManager.getDefaults().getString("Torvodor.RadStream.AcuityCalculationClass");
						String configuredAcuityCalculatorClassString;
						if( s0 == null || s0.length() == 0 ) {
							// Used when no calculator class is configured.
							configuredAcuityCalculatorClassString = "com.torvodor.client.worklist.display.util.DefaultAcuityCalculator";
						} else {
							configuredAcuityCalculatorClassString = s0;
						}

						try {
							cls = Class.forName(configuredAcuityCalculatorClassString);
							// The configured class must offer a public
							// calculateAcuity(WorklistEntry) method; its result is later cast to
							// Integer.
							method = cls.getMethod("calculateAcuity",new Class[]{WorklistEntry.class});

						} catch (Exception ex){
							logger.error("failed to load acuity calculator class", ex);
							ex.printStackTrace();
						}
					}

					WorklistEntry.acuityCalculatorClass = cls;
					WorklistEntry.acuityMethod = method;

					// A load failure or a disabled setting leaves the class null; this turns the
					// feature off for all entries and for the rest of the run.
					if( WorklistEntry.acuityCalculatorClass == null )
					{
						WorklistEntry.isRadstreamOn = false;
						return;
					}
				}
			}
			// A fresh calculator instance is created for every calculation.
			Object configuredIdFetcher = WorklistEntry.acuityCalculatorClass.newInstance();
			// A null result fails when setAcuity unboxes it; like any other failure here it is
			// only logged, and the previous acuity remains.
			Integer acuity = (Integer) WorklistEntry.acuityMethod.invoke(configuredIdFetcher, this);
			setAcuity( acuity );
		}
		catch( Exception e )
		{
			logger.error("Failed to calculate acuity",e);
		}
	}

	/**
	 * Formatted on first call; setLastAction replaces it later.
	 */
	public synchronized String getFormattedLastAction() {
		if (fFormattedLastAction == null)
			fFormattedLastAction = WorklistEntryFormatUtil.formatLastAction(fLastAction);

		return fFormattedLastAction;
	}

	public synchronized long getLastAction() {
    return fLastAction;
  }

	/**
	 * Age and formatted sex are combined once; later Exam changes are not reflected.
	 */
	public synchronized String getFormattedAgeSex() {
		if (fFormattedAgeSex == null) {
			fFormattedAgeSex = WorklistEntryFormatUtil.formatAgeSex(getPatientAge(), ClientDisplayUtils.getFormattedSex(getSex()));
		}

		return fFormattedAgeSex;
	}

	public synchronized String getNaturalOrderAgeSex() {
		if (fNaturalOrderAgeSex == null) {
			fNaturalOrderAgeSex = WorklistEntryFormatUtil.formatNaturalOrderString(getFormattedAgeSex());
		}

		return fNaturalOrderAgeSex;
	}

	public synchronized String getNaturalOrderPatientID() {
		if (fNaturalOrderPatientID == null) {
			fNaturalOrderPatientID = WorklistEntryFormatUtil.formatNaturalOrderString(getPatientID());
		}

		return fNaturalOrderPatientID;
	}

	public synchronized String getNaturalOrderAccessionNumber() {
		if (fNaturalOrderAccessionNumber == null) {
			fNaturalOrderAccessionNumber = WorklistEntryFormatUtil.formatNaturalOrderString(getAccessionNumber());
		}

		return fNaturalOrderAccessionNumber;
	}

	public synchronized String getFormattedDate() {
		if (fFormattedDate == null) {
			fFormattedDate = WorklistEntryFormatUtil.formatDate(getDate());
		}

		return fFormattedDate;
	}

	public synchronized String getFolderFormattedDate() {
		if (fFolderFormattedDate == null) {
			fFolderFormattedDate = WorklistEntryFormatUtil.formatFolderDate(getDate());
		}

		return fFolderFormattedDate;
	}

	public synchronized String getFormattedTime() {
		if (fFormattedTime == null) {
			fFormattedTime = WorklistEntryFormatUtil.formatTime(getDate());
		}

		return fFormattedTime;
	}

	public synchronized String getFormattedDateTime() {
		if (fFormattedDateTime == null) {
			fFormattedDateTime = WorklistEntryFormatUtil.formatDateTime(getDate());
		}

		return fFormattedDateTime;
	}

	public synchronized String getFormattedEndDateTime() {
		if (fFormattedEndDateTime == null) {
			fFormattedEndDateTime = WorklistEntryFormatUtil.formatDateTime(getEndDate());
		}

		return fFormattedEndDateTime;
	}

	/**
	 * Cached after the first call until setCachedImageCount changes the count. Shows just the
	 * viewable count when the entry is not cacheable and nothing is cached. Otherwise shows the
	 * cached count, capped at the viewable count, e.g. cached 5 of 40 gives "5 / 40", cached 120
	 * of 150 gives "120/150", and cached 60 of 40 gives "40 / 40".
	 */
	public synchronized String getFormattedImages( DisplayInfo theDisplayInfo ) {
		if (fFormattedImages == null) {
			int images = getViewableImages();
			String anImagesString = null;
			if ( !isCacheable( theDisplayInfo ) && fCachedImageCount <= 0) {
				anImagesString = String.valueOf(images);
			} else {
				StringBuilder sb = new StringBuilder(48);
				int aCount = fCachedImageCount;
				if (aCount > images) {
					aCount = images;
				}
				sb.append(String.valueOf(aCount));

				sb.append(images > 99 ? "/" : " / ");
				sb.append(String.valueOf(images));

				anImagesString = sb.toString();
			}

			fFormattedImages = anImagesString;
		}
		return fFormattedImages;
	}

	/**
	 * Returns null until the DisplayInfo variant has run, and again after setCachedImageCount
	 * clears it.
	 */
	public synchronized String getFormattedImages() {
		return fFormattedImages;
	}

	/**
	 * Built from the total image count, not the viewable count used by getFormattedImages.
	 */
	public synchronized String getNaturalOrderImages() {
		if (fNaturalOrderImages == null) {
			fNaturalOrderImages = WorklistEntryFormatUtil.formatNaturalOrderString(String.valueOf(getImages()));
		}

		return fNaturalOrderImages;
	}

	public synchronized String getFormattedPriors() {
		return String.valueOf(getPriors());
	}

	public synchronized String getFormattedAcuity() {
		return fFormattedAcuity;
	}

	public synchronized String getNaturalOrderPriors() {
		if (fNaturalOrderPriors == null) {
			fNaturalOrderPriors = WorklistEntryFormatUtil.formatNaturalOrderString(getFormattedPriors());
		}

		return fNaturalOrderPriors;
	}

	public synchronized String getNaturalOrderAcuity() {
		return fNaturalOrderAcuity;
	}

	public synchronized String getFormattedVoiceClips() {
		return String.valueOf(getVoiceClips());
	}

	public synchronized String getNaturalOrderVoiceClips() {
		if (fNaturalOrderVoiceClips == null) {
			fNaturalOrderVoiceClips = WorklistEntryFormatUtil.formatNaturalOrderString(getFormattedVoiceClips());
		}

		return fNaturalOrderVoiceClips;
	}

	public synchronized String getSex() {
		return exam.getStringValue( Tag.PatientSex );
	}

	public synchronized String getPatientID() {
		return exam.getStringValue( Tag.PatientID );
	}

	public synchronized String getPtIDIssuer() {
		return exam.getStringValue( Tag.IPID );
	}

	public synchronized String getAccessionNumber() {
		return exam.getStringValue( Tag.AccessionNumber );
	}

	/**
	 * Uses the study UID when present; otherwise returns patient ID, issuer and accession joined
	 * by backslashes, e.g. P1\ISS\A9.
	 */
	public synchronized String getKeyIdentifier() {
		if (!StringUtils.isNullOrEmpty(exam.getStringValue( Tag.StudyInstanceUID ))) {
			return exam.getStringValue( Tag.StudyInstanceUID );
		}

		StringBuilder sb = (exam.getStringValue( Tag.PatientID ) == null ? new StringBuilder()
				: new StringBuilder(exam.getStringValue( Tag.PatientID )));

		sb.append('\\');

		if (exam.getStringValue( Tag.IPID ) != null) {
			sb.append(exam.getStringValue( Tag.IPID ));
		}

		sb.append('\\');

		if (exam.getStringValue( Tag.AccessionNumber ) != null) {
			sb.append(exam.getStringValue( Tag.AccessionNumber ));
		}

		return sb.toString();
	}

	public synchronized String getAccType() {
		return fAccType;
	}

	/*
	 * Is version of 'get Accession Number' for display. It returns an
	 * empty string ("") instead of null.
	 */
	public synchronized String getDisplayedAccessionNumber() {
		String accNo = getAccessionNumber();
		return accNo == null ? "" : accNo;

	}

	public synchronized String getReqProcID() {
		return exam.getStringValue( Tag.ReqProcID );
	}

	public synchronized String getDataSourceName() {
		String stringValue = exam.getStringValue( Tag.DataSourceName );
		return stringValue == null ? "" : stringValue.trim();
	}

	public synchronized String getRetrieveAETitles() {
		String stringValue = exam.getStringValue( Tag.RetrieveAETitles );
		return stringValue == null ? "" : stringValue.trim();
	}

	/*
	 * Composite study date and time.
	 */
	public synchronized long getDate() {
		return exam.getLongValue( Tag.StudyDateTimeLong, Long.MIN_VALUE );
	}

	/**
	 * Long.MIN_VALUE marks a missing observation date-time.
	 */
	public synchronized long getEndDate() {
		return exam.getLongValue( Tag.ObservationDateTime, Long.MIN_VALUE );
	}


	/**
	 * Left-pads the decimal text with zeros to 20 characters, e.g. 1700000000000 gets seven zeros.
	 * Negative values such as Long.MIN_VALUE, 20 characters long, get no padding and sort before
	 * every padded value because '-' precedes '0'.
	 */
	public synchronized String getSortableDate(long date) {
		String aDate = String.valueOf( date );
		StringBuilder aDateBuilder = new StringBuilder();
		for ( int i = aDate.length(); i < 20 ; i++ ) {
			aDateBuilder.append( "0" );
		}
		aDateBuilder.append( aDate );

		return aDateBuilder.toString();
	}

	public synchronized String getSortableDate() {
		return getSortableDate( getDate() );
	}

	public synchronized String getSortableEndDate() {
		return getSortableDate( getEndDate() );
	}

	public synchronized Long getDateLong() {
		long date = getDate();
		return date == Long.MIN_VALUE ? null : date;
	}

	public synchronized long getTime() {
		// same value as getDate()
		return getDate();
	}

	public synchronized String getReferringPhysician() {
		return ClientDisplayUtils.formatDICOMPersonName(exam.getStringValue( Tag.RefPhysician ), false);
	}

	public synchronized String getReadingPhysician() {
		return ClientDisplayUtils.formatDICOMPersonName(exam.getStringValue( Tag.ReadingPhysician ), false);
	}

	public synchronized String getInstitutionName()
	{
		return exam.getStringValue( Tag.InstitutionName );
	}

	public synchronized String getModality() {
		if( fModality == null )
			fModality = WorklistEntryFormatUtil.formatModalityList( exam.getModalities() );

		return fModality;
	}

	public synchronized String getProcedure() {
		return exam.getStringValue( Tag.Procedure );
	}

	/**
	 * Both anatomy flags compare against the same tag, so at most one of getAirway and getCspine
	 * is true.
	 */
	public synchronized boolean getAirway() {
		return "A".equalsIgnoreCase(exam.getStringValue( Tag.Anatomy ));
	}

	public synchronized boolean getCspine() {
		return "C".equalsIgnoreCase(exam.getStringValue( Tag.Anatomy ));
	}

	public synchronized int getImages() {
		return exam.getIntValue( Tag.ImageCount, 0);
	}

	public synchronized String getDicomObjects() {
		return String.valueOf( getImages() );
	}

	public synchronized String getNaturalOrderDicomObjects() {
		return getNaturalOrderImages();
	}

	public synchronized int getAnonFlag() {
		return exam.getIntValue( Tag.AnonFlag, 0);
	}

	public synchronized String getTorvodorState()
	{
		return exam.getStringValue( Tag.TorvodorState );
	}

	public synchronized boolean isPCSMatch() {
		return isPCSMatch;
	}

	public synchronized void setPCSMatch(boolean isPCSMatch) {
		this.isPCSMatch = isPCSMatch;
	}

	public synchronized boolean isMPIMatch() {
		return isMPIMatch;
	}

	public synchronized void setMPIMatch(boolean isMPIMatch) {
		this.isMPIMatch = isMPIMatch;
	}

	/**
	 * Reports the state with the UID and both image counts, as currently stored in the Exam, to
	 * the availability manager and keeps the code it returns.
	 */
	public synchronized void setTorvodorState(String torvodorState) {
		availabilityStatus = AvailabilityStatusManager.getInstance().torvodorStateUpdated( getStudyInstanceUID(), torvodorState, exam.getIntValue(Tag.ImageCount, 0), exam.getIntValue( Tag.ViewImageCount, 0));
	}

	public synchronized Integer getAvailabilityStatus()
	{
		return availabilityStatus;
	}

	public synchronized String getAvailabilityStatusText()
	{
		return AvailabilityStatusManager.getToolTipText( availabilityStatus );
	}

	/**
	 * Rejects values outside -5..101; setStatus uses -5 for entries without statuses, and
	 * isCacheable requires 101.
	 */
	public synchronized void setAvailabilityStatus(int availabilityStatus)
	{
		if( availabilityStatus < -5 || availabilityStatus > 101 )
			throw( new IllegalArgumentException( "Argument availabilityStatus must be between -5 and 101 inclusive." ) );
		this.availabilityStatus = availabilityStatus;
	}

	public synchronized int getViewableSeriesCount() {
		return exam.getIntValue( Tag.ViewSeriesCount, 0);
	}

	public synchronized int getViewableImages() {
		return exam.getIntValue( Tag.ViewImageCount, 0);
	}

	public synchronized int getPriors() {
		return exam.getIntValue( Tag.PriorCount, 0);
	}

	public synchronized int getVoiceClips() {
		return exam.getIntValue( Tag.VoiceClipCount, 0);
	}

	public synchronized String getStationName() {
		if( fStationName == null ) {
			fStationName = convertToString(exam.getStationNames());
		}
		return fStationName;
	}

	public synchronized String getAlert() {
		return exam.getStringValue( Tag.HL7Priority );
	}

	public synchronized String getFormattedAlert() {
		setAlertOrder();

		return fFormattedAlert;
	}

	/**
	 * Fills both alert fields together. An unknown or missing priority sorts after all known ones,
	 * e.g. with three dictionary priorities its order is 4; without a dictionary it is
	 * Integer.MAX_VALUE.
	 */
	private void setAlertOrder() {
		if (fFormattedAlert == null) {
				String alert = getAlert();
				WorkflowPriority wfp = getWorflowPriority(alert);
				int order = ( wfp == null ) ? getMaxWorkflowPrioritiesDisplayOrder() : wfp.getDisplayOrder();
				fSortOrderAlert = WorklistEntryFormatUtil.formatNaturalOrderString( String.valueOf( order ));
				fFormattedAlert = getPriorityDisplayName(alert);
		}
	}

	private int getMaxWorkflowPrioritiesDisplayOrder()
	{
		if(dictionary == null)
			return Integer.MAX_VALUE;
		return dictionary.getWorkflowPriorities().length + 1;
	}

	public synchronized String getSortOrderAlert() {
		setAlertOrder();

		return fSortOrderAlert;
	}

	public boolean isMock() {
		return fIsMockEntry;
	}

	/**
	 * @return the name of the user the entry was created for
	 */
	public synchronized String getUserName() {
		return fUserName;
	}

	public synchronized String getErrorSeverity() {
		return exam.getStringValue( Tag.ErrorSeverity );
	}

	public synchronized boolean hasExamLoadError() {
		String val = exam.getStringValue( Tag.ExamLoadError );
		return "1".equals( val );
	}

	public synchronized String getStudyInstanceUID() {
		return exam.getStringValue( Tag.StudyInstanceUID );
	}

	/**
	 * Empty string instead of null when no status exists for the dimension.
	 */
	public synchronized String getStatusByDimId( String theDimensionId ) {
		ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
		return stat == null ? "" : stat.getStatus();
	}

    public synchronized String getStatusByDimId( int theDimensionId ) {
        ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
        return stat == null ? "" : stat.getStatus();
    }

	public synchronized String getStatusNoteByDimId( String theDimensionId ) {
		ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
		return ( stat == null || stat.getNotes() == null ) ? "" : stat.getNotes();
	}

    public synchronized String getStatusNoteByDimId( int theDimensionId ) {
        ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
        return ( stat == null || stat.getNotes() == null ) ? "" : stat.getNotes();
    }

	/**
	 * Retrieves StudyStatus parameter value for specified dimension ID.
	 * @param theDimensionId - ID of dimension to retrieve parameter value for.
	 * @return studyStatus.parameter value if StudyStatus object for specified dimension ID is found and its parameter is not null; empty string otherwise.
	 */
	public synchronized String getStatusParameterByDimId( String theDimensionId ) {
		ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
		return ( stat == null || stat.getParameter() == null ) ? "" : stat.getParameter();
	}

	public synchronized String getStatusParameterByDimId( int theDimensionId ) {
        ExamStatus stat = getWorklistEntryStatusByDimId( theDimensionId );
        return ( stat == null || stat.getParameter() == null ) ? "" : stat.getParameter();
    }

	/*
	 * Status with matching dimension
	 */
	public synchronized ExamStatus getWorklistEntryStatusByDimId(String theDimensionId) {
		if (StringUtils.isNullOrEmpty(theDimensionId)) {
			return null;
		}
	  return getWorklistEntryStatusByDimId(Integer.parseInt(theDimensionId));
	}

	/**
	 * Returns the first status in the dimension when several share it.
	 */
	public synchronized ExamStatus getWorklistEntryStatusByDimId(int theDimensionId) {
		if (exam.getStatuses() != null) {
      for (ExamStatus stat : exam.getStatuses()) {
        if (stat.getDimensionId() == theDimensionId) {
          return stat;
        }
      }
		}

		return null;
	}

	public synchronized ExamStatus[] getWorklistEntryStatus() {
		return exam.getStatuses();
	}

	/**
	 * Matches on the status code in any dimension and returns the first hit.
	 */
	public synchronized ExamStatus getWorklistEntryStatusByStatusId(String theStatusId) {
		if (theStatusId != null && exam.getStatuses() != null) {
			for (ExamStatus aWorklistEntryStatus : exam.getStatuses() ) {
				if (aWorklistEntryStatus.getStatus().equals(theStatusId)) {
					return aWorklistEntryStatus;
				}
			}
		}

		return null;
	}

	public synchronized AcuityAnswer[] getAcuityAnswer() {
		return exam.getAcuityAnswers();
	}

	/**
	 * Calculates only when fFormattedAcuity is null. Writing -1 first means a failed calculation
	 * leaves -1. Entries from the Exam constructor start with "0" and return 0 until setAcuity or
	 * updateTemporalFormattedItems runs.
	 */
	public synchronized  int getAcuity()
	{
		if( fFormattedAcuity == null ) {
			setAcuity(-1);
			reCalculateAcuityScore();
		}
		return fAcuity;
	}

	/**
	 * The sort key counts down from 100000, so higher acuity gives a smaller reverse value: 250
	 * gives 99750 and 300 gives 99700.
	 */
	public synchronized void setAcuity( int theAcuity )
	{
		final int MAX_ACUITY = 100000;
		fFormattedAcuity = String.valueOf( WorklistEntryFormatUtil.calculateFormattedAcuity(theAcuity) );
		int reverseAcuity = MAX_ACUITY - theAcuity;
		String reverseAcuityStr = String.valueOf( reverseAcuity );
		fNaturalOrderAcuity = WorklistEntryFormatUtil.formatNaturalOrderString(reverseAcuityStr);
		fAcuity = theAcuity;
	}

	public synchronized String getAcuityToolTip()
	{
		return String.valueOf( fAcuity );
	}

	// Custom Tags
	public synchronized String getCustomTag1()
	{
		return exam.getStringValue( Tag.CustomTag1 );
	}

	public synchronized String getCustomTag2()
	{
		return exam.getStringValue( Tag.CustomTag2 );
	}

	public synchronized String getCustomTag3()
	{
		return exam.getStringValue( Tag.CustomTag3 );
	}

	public synchronized String getCustomTag4()
	{
		return exam.getStringValue( Tag.CustomTag4 );
	}

	public synchronized String getCustomTag5()
	{
		return exam.getStringValue( Tag.CustomTag5 );
	}

	public synchronized String getCustomTag6()
	{
		return exam.getStringValue( Tag.CustomTag6 );
	}

	public synchronized String getCustomTag7()
	{
		return exam.getStringValue( Tag.CustomTag7 );
	}

	public synchronized String getCustomTag8()
	{
		return exam.getStringValue( Tag.CustomTag8 );
	}

	public synchronized String getCustomTag9()
	{
		return exam.getStringValue( Tag.CustomTag9 );
	}

	public synchronized String getCustomTag10()
	{
		return exam.getStringValue( Tag.CustomTag10 );
	}

	public synchronized String getHL7OrderStatus()
	{
		if (fHL7OrderStatus == null) {
				fHL7OrderStatus = RISIntegrationManager.getInstance().getHL7OrderStatusDisplayNameFromCode(exam.getStringValue(Tag.HL7OrderStatus));
		}
		return fHL7OrderStatus;
	}

	public synchronized String getSpecialty()
	{
		if (fSpecialty == null) {
		  fSpecialty = RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(exam.getStringValue(Tag.Specialty));
		}
		return fSpecialty;
	}

	/**
	 * Building the string fills many lazy caches, and getAcuity may run the acuity calculator;
	 * acuity is appended twice.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getName());
		sb.append('[');
		sb.append(" id=").append(getID());
		sb.append(" orderid=").append(getOrderID());
		sb.append(" weakid=").append(getWeakID());
		sb.append(" patientname=").append(getPatientName());
		sb.append(" birthdate=").append(getBirthdate());
		sb.append(" formattedbirthdate=").append(getFormattedBirthdate());
		sb.append(" formattedagesex=").append(getFormattedAgeSex());
		sb.append(" naturalorderagesex=").append(getNaturalOrderAgeSex());
		sb.append(" sex=").append(getSex());
		sb.append(" patientid=").append(getPatientID());
		sb.append(" naturalorderpatientid=").append(getNaturalOrderPatientID());
		sb.append(" accessionnumber=").append(getAccessionNumber());
		sb.append(" naturalorderaccessionnumber=").append(getNaturalOrderAccessionNumber());
		sb.append(" reqprocid=").append(getReqProcID());
		sb.append(" date=").append(getDate());
		sb.append(" dateLong=").append(getDateLong());
		sb.append(" formatteddate=").append(getFormattedDate());
		sb.append(" folderformatteddate=").append(getFolderFormattedDate());
		sb.append(" time=").append(getTime());
		sb.append(" formattedtime=").append(getFormattedTime());
		sb.append(" formatteddatetime=").append(getFormattedDateTime());
		sb.append(" lastaction=").append(fLastAction);
		sb.append(" formattedlastaction=").append(getFormattedLastAction());
		sb.append(" readingphysician=").append(getReadingPhysician());
		sb.append(" referringphysician=").append(getReferringPhysician());
		sb.append(" institutionName=").append(getInstitutionName());
		sb.append(" facility=").append(getFacility());
		sb.append(" licensureregion=").append(getLicensureRegion());
		sb.append(" modality=").append(getModality());
		sb.append(" procedure=").append(getProcedure());
		sb.append(" images=").append(getImages());
		sb.append(" cachedimagecount=").append(getCachedImageCount());
		sb.append(" formattedimages=").append("<worklist specific>"); // worklist specific
		sb.append(" naturalorderimages=").append(getNaturalOrderImages());
		sb.append(" priors=").append(getPriors());
		sb.append(" formattedpriors=").append(getFormattedPriors());
		sb.append(" naturalorderpriors=").append(getNaturalOrderPriors());
		sb.append(" acuity=").append(getAcuity());
		sb.append(" formattedacuity=").append(getFormattedAcuity());
		sb.append(" naturalorderacuity=").append(getNaturalOrderAcuity());
		sb.append(" voiceclips=").append(getVoiceClips());
		sb.append(" formattedvoiceclips=").append(getFormattedVoiceClips());
		sb.append(" naturalordervoiceclips=").append(getNaturalOrderVoiceClips());
		sb.append(" stationname=").append(getStationName());
		sb.append(" alert=").append(getAlert());
		sb.append(" sortorderalert=").append(getSortOrderAlert());
		sb.append(" studyinstanceuid=").append(getStudyInstanceUID());
		sb.append(" acuity=").append(getAcuity());
		sb.append(" isMock=").append(isMock());
		sb.append(" anonflag=").append(getAnonFlag());
		sb.append(" torvodorState=").append(getTorvodorState());
		sb.append(" customtag1=").append(getCustomTag1());
		sb.append(" customtag2=").append(getCustomTag2());
		sb.append(" customtag3=").append(getCustomTag3());
		sb.append(" customtag4=").append(getCustomTag4());
		sb.append(" customtag5=").append(getCustomTag5());
		sb.append(" customtag6=").append(getCustomTag6());
		sb.append(" customtag7=").append(getCustomTag7());
		sb.append(" customtag8=").append(getCustomTag8());
		sb.append(" customtag9=").append(getCustomTag9());
		sb.append(" customtag10=").append(getCustomTag10());
		sb.append(" viewableseries=").append(getViewableSeriesCount());
		sb.append(" Specialty=").append(getSpecialty());
		sb.append(" RISOrderStatus=").append(getHL7OrderStatus());
		sb.append(" ObservationEndDateTime=").append(getFormattedEndDateTime());

		sb.append(" ]");
		return sb.toString();
	}

	public synchronized ExplicitLink[] getExplicitLinks(){
		return exam.getExplicitLinks();
	}

	/**
	 * False when the entry has no explicit links or the worklist ID is null.
	 */
	public synchronized boolean isExplicitlyIncluded( String theWorklistID ) {
		if (getExplicitLinks() == null || theWorklistID == null ) {
			return false;
		}
		for (ExplicitLink link : getExplicitLinks() ) {
			if (theWorklistID.equals(link.getWorklistId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Throws for a null worklist ID but returns null when there are no links.
	 */
	public synchronized String getAssociationInformationFormatted( String theWorklistID ) {
		if (theWorklistID == null) {
			throw new NullPointerException("Argument theWorklistID is null");
		}
		if (getExplicitLinks() == null) {
			return null;
		}

		return WorklistEntryFormatUtil.formatAssociationInformation(theWorklistID, getExplicitLinks());
	}

	public synchronized int getCachedImageCount() {
		return fCachedImageCount;
	}

	/**
	 * No change means nothing happens. A decrease sets fImagesDeleted and an increase clears it,
	 * e.g. 30 to 20 sets it and 20 to 25 clears it. Either change drops the cached images text.
	 */
	public synchronized void setCachedImageCount(int theCount) {
		if (fCachedImageCount != theCount) {
			fImagesDeleted = fCachedImageCount > theCount;
			fCachedImageCount = theCount;
			fFormattedImages = null;
		}
	}

	public synchronized boolean isFatalCachingError() {
		return fFatalCachingError;
	}

	public synchronized void setFatalCachingError(boolean theState) {
		fFatalCachingError = theState;
	}

	public synchronized boolean isImageCountQueryImageCountMismatch() {
		return fImageCountQueryImageCountMismatch;
	}

	public synchronized void setImageCountQueryImageCountMismatch(boolean theState) {
		fImageCountQueryImageCountMismatch = theState;
	}

	/**
	 * Every condition must hold: no fatal caching error, availability code 101, a DisplayInfo that
	 * allows caching, the local auto-caching preference (default true), a dimension-4 status other
	 * than "IT", and at least one image.
	 */
	public synchronized boolean isCacheable( DisplayInfo theDisplayInfo ) {
		return !fFatalCachingError &&
					 getAvailabilityStatus().intValue() == 101 &&
					 theDisplayInfo != null && theDisplayInfo.isWorklistAllowsCaching() &&
					 PreferenceManager.getInstance().getLocalPreferenceAsBoolean("wl.autocaching.enabled", true) &&
					 !"IT".equals(getStatusByDimId(4)) &&
					 getImages() > 0;
	}

	public synchronized boolean isAutoCacheable( DisplayInfo theDisplayInfo ) {
		return theDisplayInfo == null ? false : isAutoCacheable( theDisplayInfo, theDisplayInfo.getCacheQualifiers() );
	}

	/**
	 * Checks each qualifier in turn and returns true on the first that passes. A status with
	 * parameters passes only if the parameters accept it, and a failure moves on to the next
	 * qualifier. A status without parameters passes outright. A missing status passes when the
	 * parameters include NONE.
	 */
	private synchronized boolean isAutoCacheable( DisplayInfo theDisplayInfo, Set<String> theQualifyingStatuses ) {
		if ( isCacheable(theDisplayInfo) ) {
			for ( String aQualifier : theQualifyingStatuses ) {
				List<String> aCacheQualifyingParametersForQualifier = theDisplayInfo == null ? null : theDisplayInfo.getCacheQualifyingParametersForQualifier( aQualifier );
				ExamStatus aWorklistEntryStatus = getWorklistEntryStatusByStatusId( aQualifier );
				if ( aWorklistEntryStatus != null && aCacheQualifyingParametersForQualifier != null) {
						if ( isParametersBasedAutoCacheable( aWorklistEntryStatus, aCacheQualifyingParametersForQualifier ) ) {
							return true;
						}
				} else if ( aWorklistEntryStatus != null ) {
					return true;
				} else if ( aCacheQualifyingParametersForQualifier != null && aCacheQualifyingParametersForQualifier.stream().anyMatch(param -> WorkflowStatusConstants.SpecialWorkflowStatusParameters.NONE.toString().equalsIgnoreCase(param))) {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * The first recognised special parameter decides and unrecognised ones are skipped. ME needs
	 * this entry's user name to equal the status parameter, ANYONE always passes, and NONE needs
	 * an empty parameter.
	 */
	private synchronized boolean isParametersBasedAutoCacheable(ExamStatus theWorklistEntryStatus, List<String> theParameters) {
		if (theWorklistEntryStatus != null && theParameters != null) {
			for (String aParam : theParameters) {
				if (WorkflowStatusConstants.SpecialWorkflowStatusParameters.ME.toString().equalsIgnoreCase(aParam)) {
					return getUserName() != null && getUserName().equals( theWorklistEntryStatus.getParameter() );
				} else if (WorkflowStatusConstants.SpecialWorkflowStatusParameters.ANYONE.toString().equalsIgnoreCase(aParam)) {
					return true;
				} else if (WorkflowStatusConstants.SpecialWorkflowStatusParameters.NONE.toString().equalsIgnoreCase(aParam)) {
					return StringUtils.isNullOrEmpty(theWorklistEntryStatus.getParameter());
				}
			}
		}

		return false;
	}

	/**
	 * Requires more images than are cached, no count mismatch, no recent decrease in the cached
	 * count, and auto-cacheability under the given qualifiers.
	 */
	public synchronized boolean isAutoCachingRequired( DisplayInfo theDisplayInfo, Set<String> theQualifyingStatuses ) {
		return getImages() > fCachedImageCount &&
					 !fImageCountQueryImageCountMismatch &&
					 !fImagesDeleted &&
					 isAutoCacheable( theDisplayInfo, theQualifyingStatuses);
	}

	/**
	 * Goes through setCachedImageCount, so fImagesDeleted reflects this entry's old count compared
	 * with the source's count rather than being copied.
	 */
	public synchronized void copyCachingInfo( WorklistEntry theSource ) {
		setCachedImageCount(theSource.getCachedImageCount());
		setFatalCachingError(theSource.isFatalCachingError());
		setImageCountQueryImageCountMismatch(theSource.isImageCountQueryImageCountMismatch());
	}

	public synchronized String getLicensureRegion() {
		return exam.getStringValue( Tag.LicensureRegion );
	}

	public synchronized String getFacility() {
		return exam.getStringValue( Tag.Facility );
	}

	private static void setPatientAgeAndSex( Exam exam, String theAge, String theSex ) {
		exam.setValue( Tag.PatientAge, theAge);
		exam.setValue( Tag.PatientSex, theSex);
	}

	public synchronized void setCommentsViewerEnabled( String theCommentsViewerEnabled ) {
		fCommentsViewerEnabled = theCommentsViewerEnabled;
	}

	public synchronized String getCommentsViewerEnabled() {
		return fCommentsViewerEnabled;
	}

	/**
	 * Maximum update time across the statuses; 0 for a null or empty array.
	 */
	private static long getLastUpdateTime( ExamStatus[] examStatuses ) {
	  long lastUpdateTime = 0;

	  if (examStatuses != null) {
      for (ExamStatus status : examStatuses) {
        lastUpdateTime = Math.max(lastUpdateTime, status.getUpdateTime());
      }
	  }
		return lastUpdateTime;
	}

	/**
	 * Returns the first dimension-0 status, which for priors is the synthetic PRIOR; "" when there
	 * is none.
	 */
	public String getFormattedStatus() {
		String status = "";
		ExamStatus[] statuses = exam.getStatuses();
		if (statuses != null) {
      for (ExamStatus examStatus : statuses) {
        if (examStatus.getDimensionId() == 0) {
          return examStatus.getStatus();
        }
      }
		}
		return status;
	}
	/**
	 * Replaces the Exam's status array wholesale. A null or empty input becomes one "Unknown"
	 * dimension-0 status stamped with the current time, and the availability code becomes -5.
	 * fLastAction is not updated here.
	 */
	private void setStatus(StudyStatus[] statuses) {
		List<ExamStatus>examStatus = new ArrayList<ExamStatus>();
		if (statuses != null && statuses.length > 0) {
			for (StudyStatus studyStatus : statuses) {
				long updatedTime = 0;
				Date updateTime = studyStatus.getUpdateTime();
				if (updateTime != null) {
					updatedTime = updateTime.getTime();
				}
				ExamStatus status = new ExamStatus(studyStatus.getStatus(), studyStatus.getNote(), studyStatus.getUserId(), studyStatus.getDimensionId(), updatedTime, studyStatus.getUserId());
	      examStatus.add(status);
			}
		} else { // adding UNKNOWN status here
			ExamStatus status = new ExamStatus();
			status.setDimensionId(0);
			status.setStatus("Unknown");
			status.setUserName("Worklist Notifier");
			status.setUpdateTime(new Date().getTime());
			setAvailabilityStatus( -5 );
			examStatus.add(status);
		}
		exam.setStatuses(examStatus.toArray(new ExamStatus[examStatus.size()]));
	}

	/**
	 * @param theLastAction the last time the data was modified
	 */
	public final synchronized void setLastAction( long theLastAction ) {
		fLastAction = theLastAction;
		fFormattedLastAction =
			WorklistEntryFormatUtil.formatLastAction(theLastAction);
	}

	/**
	 * @param parentEntry the parentEntry to set
	 */
	public void setParentEntry( WorklistEntry parentEntry )
	{
		this.parentEntry = parentEntry;
	}

	/**
	 * @return the parentEntry
	 */
	public WorklistEntry getParentEntry()
	{
		return(this.parentEntry);
	}
}
