package com.torvodor.viewer.synth.osc.model;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.models.CustomTag;
import com.torvodor.models.StudyStatus;
import com.torvodor.models.VoiceClip;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommand;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandListener;
import com.torvodor.viewer.synth.osc.ui.OSCOpenSeriesCommand;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Summary information about a study together with the action commands available for it.
 */
public abstract class OSCStudySummary {

	/**
	 * Delimiter between the fields of the study summary string, which holds series number, image count and
	 * series description of each series, for example: {1}65{2}15{}
	 */

	public static final String SERIES_FIELD_DELIMITER = "{";

	/** The logger */
	private final static Logger itsLogger = Logger.getLogger( OSCStudySummary.class );

	/** Patient name */
	private String itsPatientName;

	/** Patient name object*/
	private DICOMPersonName itsDICOMPatientName;

	/** Patient ID */
	private String itsPatientID;

	/** Patient ID Issuer */
	private String itsPtIDIssuer;

	/** Patient birth date */
	private Date itsPatientBirthDate;

	/** Patient gender */
	private String itsPatientSex;

	/** Patient age */
	private String itsPatientAge;

	/** Study date and time combined */
	private Date itsStudyDate;

	/** Last modified date */
	private Date itsModifiedDate;

	/** Total image count */
	private int itsImageCount = 0;

	/** Study description */
	private String itsStudyDescription;

	/** Modality */
	private String itsModality;

	/** List of modalities for all series belonging to the study */
	private ArrayList<String> itsSeriesModalities = new ArrayList<String>();

	/** List of combined modalities for all series belonging to the study */
	private StringBuilder itsSeriesModalityCombined = new StringBuilder();

	/** Accession Number */
	private String itsAccessionNumber;

	/** Study status as set on the RIS server*/
	private String itsStudyStatus;

	/** Station Name */
	private String itsStationName;
	
	/** Dicom Objects */
	private String itsDicomObjects;
	
	/** Institution */
	private String itsInstitutionName;
	
	/** Security facility name */
	private String itsFacility;
	/**
	 * The security facility ID, copied alongside the facility name.
	 */
	private int itsFacilityId;

	/** Specialty Display Name */
	private String itsSpecialtyDisplayName;

	/** Reading Physician Name */
	private String itsReadingPhysician;

	/** Referring Physician Name */
	private String itsReferPhysician;

	/** Teaching ID Tag - Accreditation */
	private String itsTeachingTag_Accreditation;

	/** Teaching ID Tag - BodyPart */
	private String itsTeachingTag_BodyPart;

	/** Teaching ID Tag - QualityRank */
	private Float itsTeachingTag_QualityRank;

	/** Teaching ID Tag - SecondaryDescription */
	private String itsTeachingTag_SecondaryDescription;

	/** Teaching ID Tag - Syndrome */
	private String itsTeachingTag_Syndrome;

	/** Teaching ID Tag - Use */
	private String itsTeachingTag_Use;

	/** Teaching ID Tag - UseDate */
	private Date itsTeachingTag_UseDate;

	/** Teaching ID Tag - Value */
	private Float itsTeachingTag_Value;

	/** Teaching ID Tag - NoteableStructure */
	private String itsTeachingTag_NotableStructure;

	/** Teaching ID Tag - Other */
	private String itsTeachingTag_Other;

	/** Teaching ID Tag - ValueUnits */
	private String itsTeachingTag_ValueUnits;

	/** The Study Instance UID */
	private String itsStudyInstanceUID;

	/** To make determination whether the study contains images or not */
	private boolean isImagesAvailable = false;

	/** The Torvodor State of the study */
	private String itsTorvodorState;

	/** Is the study selected */
	private boolean itsSelected = false;

	/** Study Availability Status */
	private int availabilityStatus = -2;

	/** The list of available actions that can be performed to the study */
	protected OSCActionCommandList itsActionCommandList;

	/** The list of actions to open a series */
	protected OSCActionCommandList itsOpenSeriesCommandList;

	/** The last error severity detected, if any, as a result of some operation on study */
	private int itsErrorSeverity = 0;

	/** The open patient name renderer */
	protected OSCPatientNameRenderer itsOpenPatientNameRenderer;

	/** The URL to the report */
	private String itsReportURL = null;
	
	/**Total count of reports associated with the Study */
	private int itsReportCount;

	/** is voice clip available */
	private boolean itsVoiceClipAvailable = false;

	/** Boolean flag to store information whether we have any jailed images */
	private boolean hasJailedImages;

	/**
	 * Ten free-form custom tag values. setStudy sets them only when the study carries a CustomTag.
	 */
	private String itsCustomTag1;
	private String itsCustomTag2;
	private String itsCustomTag3;
	private String itsCustomTag4;
	private String itsCustomTag5;
	private String itsCustomTag6;
	private String itsCustomTag7;
	private String itsCustomTag8;
	private String itsCustomTag9;
	private String itsCustomTag10;


	/**
	 * Status names for the non-zero workflow dimensions, keyed by dimension ID. This is set only
	 * by setStudy.
	 */
	private Map<Integer, String> additionalDimensionStatus;

	/** Latest comment information */
	private SharedComment itsLatestComment ;

	/** We need to know if a Report is Available */
	private boolean itsReportAvailable = false;

	

	/**
	 * Built once by each public constructor. It stays null for objects made with the protected
	 * default constructor.
	 */
	private ToolTipWorker toolTipWorker;

	/**
	 * Read once, when the class is loaded. Later changes to the server configuration have no
	 * effect, and the preference manager must be ready before this class is first used.
	 */
	private static final boolean isAlienExamSupported = PreferenceManager.getInstance().getServerConfiguration().isFeatureOn( "Pacs.AlienExamsSupported" );

	/**
	* Creates the study.
	*
	* @param theStudyInfo The study object
	*/
	public OSCStudySummary( StudyInfo theStudyInfo )
	{
		if( theStudyInfo != null)
		{
			Study aStudy = theStudyInfo.getStudy();
			setLegacyStudy( aStudy );
			// setLegacyStudy rejects a null study before the worker is created, so the study is
			// not null here.
			createToolTipWorker(aStudy.getStudyInstanceUID(), aStudy.getPatientID(), aStudy.getPtIDIssuer(), aStudy.getAccessionNumber());
		}
		else
		{
			throw new IllegalArgumentException( "StudyInfo object cannot be null. " );
		}
	}

	/**
	 * This method create a copy of the study summary object.
	 * @param theStudySummary The object to be copied.
	 */
	public OSCStudySummary( OSCStudySummary theStudySummary )
	{
		if( theStudySummary != null)
		{
			//Now set the study attributes
	        setPatientName( theStudySummary.getPatientName() );
            setPatientID( theStudySummary.getPatientID() );
            setPtIDIssuer( theStudySummary.getPtIDIssuer() );
            setPatientBirthDate( theStudySummary.getPatientBirthDate() );
            setPatientAge( theStudySummary.getPatientAge() );
            setPatientSex( theStudySummary.getPatientSex() );
            setImagesAvailable( theStudySummary.isImagesAvailable() );
            setDicomObjects( theStudySummary.getDicomObjects() ); 
            setStudyInstanceUID( theStudySummary.getStudyInstanceUID() );
            setStudyDateAndTime( theStudySummary.getStudyDateAndTime() );
            setModifiedDate( theStudySummary.getModifiedDate() );
            setImageCount( theStudySummary.getImageCount() );
            setStudyDescription( theStudySummary.getStudyDescription() );
            setSeriesModalitiesString( theStudySummary.getSeriesModalitiesString() );
            // Must follow setStudyInstanceUID, because the availability lookup is keyed by that
            // UID.
            setTorvodorState( theStudySummary.getTorvodorState() );
            setAccessionNumber( theStudySummary.getAccessionNumber() );
            setStudyStatus( theStudySummary.getStudyStatus() );
            // This runs after setTorvodorState, so the copy takes the source's availability status
            // rather than the one just computed from the Torvodor state.
            setAvailabilityStatus( theStudySummary.getAvailabilityStatus() );
            setStationName( theStudySummary.getStationName() );
            setInstitutionName( theStudySummary.getInstitutionName() );
            // The getters return names already passed through
            // ClientDisplayUtils.formatDICOMPersonName, so the copy stores the formatted form.
            setReadingPhysician( theStudySummary.getReadingPhysician() );
            setReferPhysician( theStudySummary.getReferPhysician() );
            setVoiceClipAvailable( theStudySummary.isVoiceClipAvailable() );
            setErrorSeverity( theStudySummary.getErrorSeverity() );
            setLatestComments(theStudySummary.getLatestComment());
            setJailedImages(theStudySummary.hasJailedImages());
            setFacility(theStudySummary.getFacility());
            setFacilityId(theStudySummary.getFacilityId());
            setSpecialty(theStudySummary.getSpecialty());
            setTeachingTag_Accreditation(theStudySummary.getTeachingTag_Accreditation());
            setTeachingTag_BodyPart(theStudySummary.getTeachingTag_BodyPart());
            setTeachingTag_NotableStructure(theStudySummary.getTeachingTag_NotableStructure());
            setTeachingTag_Other(theStudySummary.getTeachingTag_Other());
            setTeachingTag_QualityRank(theStudySummary.getTeachingTag_QualityRank());
            setTeachingTag_SecondaryDescription(theStudySummary.getTeachingTag_SecondaryDescription());
            setTeachingTag_Syndrome(theStudySummary.getTeachingTag_Syndrome());
            setTeachingTag_Use(theStudySummary.getTeachingTag_Use());
            setTeachingTag_UseDate(theStudySummary.getTeachingTag_UseDate());
            setTeachingTag_Value(theStudySummary.getTeachingTag_Value());
            setTeachingTag_ValueUnits(theStudySummary.getTeachingTag_ValueUnits());
            // The report fields are copied only when the source has a URL or a report count that
            // StudyUtils treats as a report. Otherwise they keep their defaults: null, 0 and
            // false.
            if (!StringUtils.isNullOrEmpty(theStudySummary.getReportURL()) || StudyUtils.hasReport(theStudySummary.getReportCount()))
            {
                setReportURL(theStudySummary.getReportURL());
                setReportCount(theStudySummary.getReportCount());
                setReportAvailable(true);
            }
            setCustomTag1(theStudySummary.getCustomTag1());
			setCustomTag2(theStudySummary.getCustomTag2());
			setCustomTag3(theStudySummary.getCustomTag3());
			setCustomTag4(theStudySummary.getCustomTag4());
			setCustomTag5(theStudySummary.getCustomTag5());
			setCustomTag6(theStudySummary.getCustomTag6());
			setCustomTag7(theStudySummary.getCustomTag7());
			setCustomTag8(theStudySummary.getCustomTag8());
			setCustomTag9(theStudySummary.getCustomTag9());
			setCustomTag10(theStudySummary.getCustomTag10());

            //Create an empty list for open series commands
            itsOpenSeriesCommandList = new OSCActionCommandList();
            
            //Now populate all attributes for each of new action commands now
            OSCActionCommandList aOpenSeriesCommandList = theStudySummary.itsOpenSeriesCommandList;
            // Each series is rebuilt with this object as its owner, so the copy shares no
            // SeriesSummary with the source. Entries that are not open series commands, or have no
            // series summary, are dropped.
            for ( int aSeriesIndex = 0; aSeriesIndex < aOpenSeriesCommandList.size(); aSeriesIndex++ )
            {
                OSCActionCommand aActionCommand = aOpenSeriesCommandList.get( aSeriesIndex);
                if ( aActionCommand instanceof OSCOpenSeriesCommand)
                {
                	OSCOpenSeriesCommand aOpenSeriesCommand = (OSCOpenSeriesCommand) aActionCommand;
                	SeriesSummary aSeriesSummary = aOpenSeriesCommand.getSeriesSummary();
                	if( aSeriesSummary != null )
                	{
                		//A new SeriesSummary object is created for the copy instead of sharing the existing one
                		SeriesSummary aSummary = new SeriesSummary( this, aSeriesSummary.getSeriesInstanceUID(),
                														aSeriesSummary.getImageCount() );
                		aSummary.setSeriesDescription( aSeriesSummary.getSeriesDescription() );
                		aSummary.setSeriesNumber( aSeriesSummary.getSeriesNumber() );
                		addOpenSeriesCommand( aSummary  );

                	}
                }
            }
            // Created after the series commands, so the renderer sees a fully built summary.
            itsOpenPatientNameRenderer = new OSCPatientNameRenderer( this );

            //Add all DICOM series modalities to the list
            itsSeriesModalities.addAll(theStudySummary.itsSeriesModalities);

            // The copy starts without action commands. initOSCActionCommand or
            // setActionCommandList must supply them, and the listener methods skip the null list.
            createToolTipWorker(theStudySummary.getStudyInstanceUID(), theStudySummary.getPatientID(),
					theStudySummary.getPtIDIssuer(), theStudySummary.getAccessionNumber());
		}
		else
		{
			throw new IllegalArgumentException( "Study summary object cannot be null." );
		}
	}
	
	/**
	 * This method will initialize the list of action commands available for the study.
	 *
	 * @param theCommandClassNameList The list of command class names
	 * @param theVisibilityList The list of visibility
	 * @param theEnableList The list of command's enable state
	 */
	public void initOSCActionCommand( String[] theCommandClassNameList, boolean[] theVisibilityList, boolean[] theEnableList )
	{
		// The list is replaced on every call, so a call with any null array leaves an empty list.
		itsActionCommandList = new OSCActionCommandList();
		if ( theCommandClassNameList != null && theVisibilityList != null && theEnableList != null )
		{
			// The three arrays must have the same length. The assertions check this only when
			// assertions are enabled; otherwise a shorter visibility or enable array throws
			// ArrayIndexOutOfBoundsException.
			assert ( theVisibilityList.length == theEnableList.length );
			assert ( theVisibilityList.length == theCommandClassNameList.length );
			for ( int aCommandIndex = 0; aCommandIndex < theCommandClassNameList.length; aCommandIndex++ )
			{
				OSCActionCommand aCommand = OSCActionCommand.createOSCActionCommand( theCommandClassNameList[ aCommandIndex ],
																				  	theVisibilityList[ aCommandIndex ],
																				  	theEnableList[ aCommandIndex ],
																				  	this );
				//only allow user to launch secondary viewer from study list if he has viewer access
		        boolean userHadAccessToViewer = PreferenceManager.getInstance().hasPrivilege( "vw.access.viewer" );
		        // Commands that could not be created, which come back null, are skipped. So is the
		        // secondary viewer command when the user lacks the viewer access privilege.
		        if ( (userHadAccessToViewer || !theCommandClassNameList[ aCommandIndex ].equals( "OSCOpenSecondaryViewerCommand" )) &&
		        	 aCommand != null )
		        {
					itsActionCommandList.add( aCommand );
				}
			}
		}
	}

	/**
	 * Constructs an OSC Study Summary
	 */
    public OSCStudySummary( com.torvodor.models.Study theStudy )
    {
	  // setStudy rejects a null study with IllegalArgumentException before the study is used to
	  // build the worker.
	  setStudy( theStudy );
      createToolTipWorker(theStudy.getStudyinstanceuid(), theStudy.getPatientid(),
        theStudy.getPtIdIssuer(), theStudy.getAccessionnumber());
    }
    
    public OSCStudySummary( Study theStudy )
    {
	  // A null study is rejected here with IllegalArgumentException before the worker is built.
	  setLegacyStudy( theStudy );
      createToolTipWorker( theStudy.getStudyInstanceUID(), theStudy.getPatientID(),
                           theStudy.getPtIDIssuer(), theStudy.getAccessionNumber());
    }
    
    /**
     * Default constructor
     */
    protected OSCStudySummary() {}
    
	/**
	 * Sets the Study object. This method extract some of the information from the Study object
	 * like patient name, study ID etc and stores
	 */
	private void setLegacyStudy( Study theStudy )
	{
		if( theStudy != null)
		{
	        setPatientName( theStudy.getPatientName( ) );
            setPatientID( theStudy.getPatientID() );
            setPtIDIssuer( theStudy.getPtIDIssuer() );
            setDicomObjects( String.valueOf(theStudy.getNumStudyImages()) );

           	// A missing or unparsable birth date is silently ignored and leaves the birth date
           	// null.
           	try {
           		setPatientBirthDate( DICOMDateFormat.parse( theStudy.getPatientBirthDate() ) );
            }
            catch( Exception e ){
            }

	        setPatientSex( theStudy.getPatientSex() );
	        setPatientAge( theStudy.getPatientAge() );

	        setStudyInstanceUID( theStudy.getStudyInstanceUID() );

	        String aStudyDate = theStudy.getStudyDate();
	        if ( aStudyDate != null )
	        {
                if ( theStudy.getStudyTime() != null )
	            {
                    // The DICOM date value (YYYYMMDD) is followed directly by the time value
                    // (HHMMSS...) and parsed as one date-time. A time without a date is ignored,
                    // and a failed parse only logs and leaves the date null.
                    aStudyDate += theStudy.getStudyTime();
	            }
	            try
	            {
	              setStudyDateAndTime( DICOMDateTimeFormat.parse( aStudyDate ) );
	            }
                catch( Exception theException)
                {
                	itsLogger.error( theException.getMessage() );
                }
	      	}
	        setStudyDescription( theStudy.getStudyDescription() );
	        setSeriesModalitiesString( theStudy.getSeriesModalitiesString() );
            // Must follow setStudyInstanceUID, because the availability lookup is keyed by that
            // UID.
            setTorvodorState( theStudy.getTorvodorState() );
            setAccessionNumber( theStudy.getAccessionNumber() );
            // The legacy study carries no RIS status, so the status is always empty on this path.
            setStudyStatus( "" );
            setStationName( theStudy.getStationName() );
            setInstitutionName( theStudy.getInstitution() );
            setReadingPhysician( theStudy.getReadingPhysician() );
            setReferPhysician( theStudy.getReferPhysician() );
            setModifiedDate( theStudy.getModifiedDate() );
            setImageCount( theStudy.getImageCount() );
            setFacility(theStudy.getFacility());
            setFacilityId(theStudy.getFacilityId());
            setSpecialty(RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(theStudy.getSpecialty()));
            try {
            	//(0018,0015) Body Part Examined
            	setTeachingTag_BodyPart(theStudy.getDICOMObject().getString(0x00180015));
            }
            catch( Exception theException) {
            	itsLogger.error( "setStudy: Error retrieving Body Part: " + theException.getMessage() );
            }

            //Create an empty list for open series commands
            itsOpenSeriesCommandList = new OSCActionCommandList();
            for ( int aSeriesIndex = 0; aSeriesIndex < theStudy.getSeriesCount(); aSeriesIndex++)
            {
            	Series aSeries = theStudy.getSeries( aSeriesIndex );
            	if ( aSeries != null)
            	{
            		SeriesSummary aSummary = new SeriesSummary( this, aSeries.getSeriesInstanceUID(),
            														  aSeries.getImageCount() );
            		aSummary.setSeriesDescription( aSeries.getSeriesDescription() );
            		aSummary.setSeriesNumber( aSeries.getSeriesNumber() );
            		addOpenSeriesCommand( aSummary  );
            		addSeriesModality( aSeries.getModality() );
            	}
            }
            // The legacy path bases image availability only on the study view series count.
            setImagesAvailable( theStudy.getNStudyViewSeries() > 0);
            itsOpenPatientNameRenderer = new OSCPatientNameRenderer( this );
		}
		else
		{
			throw new IllegalArgumentException( "Study object cannot be null." );
		}
	}

    /**
     * Creates a {@link ReportViewerToolTipWorker} object
     *
     * @param studyInstanceUid
     * 			The study instance UID
     * @param patientId
     * 			The patient ID
     * @param ipid
     * 			The patient ID Issuer
     * @param accessionNumber
     * 			The accession number
     */
    private void createToolTipWorker(String studyInstanceUid, String patientId, String ipid,
            String accessionNumber) {

        // Keyed by study UID, patient ID, issuer and accession number as they are at construction
        // time. Later setter calls do not update it.
        this.toolTipWorker = new ReportViewerToolTipWorker(studyInstanceUid, patientId, ipid, accessionNumber);
    }
    
    /**
     * 
     * @return the instance of {@link ReportViewerToolTipWorker}
     */
    public ToolTipWorker getToolTipWorker()
    {
        return toolTipWorker;
    }
    
	private void setStudy( com.torvodor.models.Study theStudy )
	{
		if( theStudy != null)
		{
			// The DICOM name is preferred over the display name. When both are empty,
			// setPatientName is never called, and both the name and the DICOM name stay null.
			if ( !StringUtils.isNullOrEmpty( theStudy.getPatientDicomName()) )
			{
	        	setPatientName( theStudy.getPatientDicomName() );
			}
			else if ( !StringUtils.isNullOrEmpty( theStudy.getPatientDisplayName() ) )
			{
				setPatientName( theStudy.getPatientDisplayName() );
			}
            setPatientID( theStudy.getPatientid() );
            setPtIDIssuer( theStudy.getPtIdIssuer() );

        	// A missing or unparsable birth date is silently ignored and leaves the birth date
        	// null.
        	try {
           		setPatientBirthDate( DICOMDateFormat.parse( theStudy.getPatientbirthdate() ) );
            }
            catch( Exception e ){
            }

            setPatientSex( theStudy.getPatientsex() );
            setPatientAge( theStudy.getPatientage() );

            setStudyInstanceUID( theStudy.getStudyinstanceuid() );

            String aStudyDate = theStudy.getStudydate();
            if ( aStudyDate != null )
            {
                if ( theStudy.getStudytime() != null )
                {
                    // The DICOM date value is followed directly by the time value and parsed as
                    // one date-time. A time without a date is ignored, and a failed parse only
                    // logs and leaves the date null.
                    aStudyDate += theStudy.getStudytime();
                }
                try
                {
                  setStudyDateAndTime( DICOMDateTimeFormat.parse( aStudyDate ) );
                }
                catch( Exception theException)
                {
                	itsLogger.error( theException.getMessage() );
                }
            }

            setStudyDescription( theStudy.getStudydescription() );
            setSeriesModalitiesString( StudyUtils.getSeriesModalitiesString( theStudy ) );
            // Must follow setStudyInstanceUID, because the availability lookup is keyed by that
            // UID. The study's image counts go into the availability cache with its state, which
            // alone would cache them as unknown (-1) and so refuse to open it as a comparison.
            if (!ViewerApplication.isViewerLaunchedFromLocalOrCD())
            {
                AvailabilityStatusManager.getInstance().torvodorStateUpdated( itsStudyInstanceUID, theStudy.getAmicasstate(), theStudy.getNumstudyimages(), theStudy.getNstudyviewimages() );
            }
            setTorvodorState(  theStudy.getAmicasstate() );
            setAccessionNumber( theStudy.getAccessionnumber() );

            //dynamic dimensions
            String diStatus = "";
            Map < Integer, String > workflowStatuses = new HashMap< Integer ,String >();
            if(theStudy.getStatuses() != null) {
                for(StudyStatus status : theStudy.getStatuses()) {
                    // Dimension 0 holds the main study status. Its ID is turned into a display
                    // name through the worklist dictionary. If no dimension-0 definition matches,
                    // the raw status ID is kept. If several dimension-0 statuses are present, the
                    // last one wins.
                    if(status.getDimensionId() == 0) {
                        diStatus = status.getStatus();
                        if(diStatus != null) {
                            // The dictionary is fetched from the worklist service once for every
                            // dimension-0 status, not once per study.
                            WorklistManagementService wl = WebServiceClientCache
                                .getInstance().getWorklistManagementService(ViewerApplication.getServerRootURL());
                            WorklistDictionary dict = wl.getDictionary();
                            StatusDef[] statusDefs = dict.getStatuses();
                            for(StatusDef statusDef : statusDefs) {
                                if(statusDef.getDimId() == 0) {
                                    if(diStatus.equals(statusDef.getStatusID())) {
                                        diStatus = statusDef.getName();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Statuses of the other dimensions are stored by dimension ID and read
                        // back through getAdditionalDimension.
                        String dynamicDimStatusName = WorklistUtils.getStatusNameForStatusID(status.getStatus());
                        workflowStatuses.put(status.getDimensionId(), dynamicDimStatusName);
                    }
                }
            }
            // A null status becomes an empty string, so getStudyStatus returns null only on
            // objects that never ran setStudy, setLegacyStudy or the copy constructor.
            setStudyStatus(diStatus == null ? "" : diStatus);
            // The map is never null at this point, so it is always stored, even when empty. An
            // empty map makes getAdditionalDimension return "--" for every key.
            if(workflowStatuses != null)
            {
        	    setAdditionalDimension(workflowStatuses);
            }
            setStationName( theStudy.getStationname() );
            setInstitutionName( theStudy.getDicomInstitutionName() );
            setFacility( theStudy.getFacility() );
            setFacilityId( theStudy.getFacilityId() );
            setReadingPhysician( theStudy.getReadingphysician() );
            setReferPhysician( theStudy.getReferphysician() );
            setModifiedDate( theStudy.getModifieddate() );
            setSpecialty(RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(theStudy.getSpecialty()));
            setDicomObjects( String.valueOf(theStudy.getNumstudyimages()) );

            //get the associated report for the current study
            if (!StringUtils.isNullOrEmpty(theStudy.getStudyreporturl())
                    || StudyUtils.hasReport(theStudy.getReportCount()))
            {
                setReportURL(theStudy.getStudyreporturl());
                setReportCount(theStudy.getReportCount());
                setReportAvailable(true);
            }

            boolean isVoiceClipAvailFlag = false;
            VoiceClip[] aVoiceClips = theStudy.getVoiceClips() ;
            if ( aVoiceClips != null && aVoiceClips.length > 0 )
            {
				for ( VoiceClip theVoiceClip : aVoiceClips )
				{
					// A clip counts only if it has a client device. An empty or null array leaves
					// the flag false.
					if ( null != theVoiceClip.getClientDevice() ) {
						isVoiceClipAvailFlag = true;
						break;
					}
				}
            }
            setVoiceClipAvailable( isVoiceClipAvailFlag );
            setCustomTagValues(theStudy.getCustomTag());

            //Create an empty list for open series commands
            itsOpenSeriesCommandList = new OSCActionCommandList();

            // Used both to size the remainder entry for the summary string and to decide image
            // availability.
            int aTotalImageSeries = theStudy.getNstudyviewseries();

            /*
      		 * Get the list of Series in the StudySummary object. If the study summary is present,create a
      		 * list of SeriesSummary objects and initialize the list with all image series
      		 * Note: that the study summary string is a set to series numbers and number of images for each
      		 * series. *
      		 */
        	String aStudySummary = theStudy.getStudysummary();

        	if ( !StringUtils.isNullOrEmpty( aStudySummary ) ) //if StudySummary present
        	{
				// The summary string is split on "{", the same character as
				// SERIES_FIELD_DELIMITER. Each series takes up to three tokens in a fixed order:
				// series number, image count, then description. For example, "3{120{AX{4{60{COR"
				// gives series 3 with 120 images described "AX" and series 4 with 60 images
				// described "COR". StringTokenizer skips empty tokens, so an empty field between
				// two delimiters moves every later field back by one position.
				StringTokenizer seriesInfo = new StringTokenizer( aStudySummary, "{" );
				int seriesCount = 0;
				while( seriesInfo.hasMoreTokens() ) {
					/**we need to create a new seriessummary object for every series*/
					// Initialize all the variables.
					String seriesDesc = " ";
					String scratch = seriesInfo.nextToken();
					String seriesNumber = scratch;
					scratch = seriesInfo.nextToken();
					// A non-numeric count throws NumberFormatException, and a series number with
					// nothing after it throws NoSuchElementException. Neither is caught here, so
					// the whole setStudy call fails.
					int numberOfImages = Integer.parseInt( scratch );
					// The description token is optional only for the last series. Any other series
					// must carry one, or the next series number is read as its description.
					if ( (seriesInfo.hasMoreTokens() ) ) {
						seriesDesc = seriesInfo.nextToken();
					}

					SeriesSummary aSummary = new SeriesSummary( this );
					aSummary.setSeriesDescription( seriesDesc );
					aSummary.setSeriesNumber( seriesNumber );
					aSummary.setImageCount( numberOfImages );
					addOpenSeriesCommand( aSummary  );
					seriesCount++;
				}

				//Add it to the list only if count is greater
				if ( aTotalImageSeries > seriesCount )
				{
					// Image series the summary string did not list are shown as one extra entry.
					// For example, 5 image series with 3 parsed gives a single summary covering
					// the remaining 2. Nothing is added when the parsed count is equal or higher.
					SeriesSummary aSeriesSummary = new SeriesSummary( this, aTotalImageSeries - seriesCount );
					addOpenSeriesCommand( aSeriesSummary );
				}
            }

			com.torvodor.models.Series[] series = theStudy.getSeries();
            /*
             * In the Extended Study set images Available is determined by
             * checking the image count of the first series of the series array
             * of the study.
             * For the non extended study, the value of the nstudyviewseries is
             * used to determine image availability.
             */
            if(!theStudy.isExtendedStudy()) {
    		    // For a non-extended study, availability follows the image series count alone.
    		    setImagesAvailable( aTotalImageSeries > 0 );
            }
            else {
            	// For an extended study, only the first element of the series array decides image
            	// availability. A null or empty array counts as no images.
            	int aImages = 0;
            	if(series != null) {
                    for(com.torvodor.models.Series aSeries:series) {
                             aImages = aSeries.getImageCount();
                             break;
                    }
            	}
                setImagesAvailable(aImages > 0);
            }

            if ( series != null)
            {
            	//Evaluated once outside the loop
            	boolean createOpenSeriesCommand = ( aTotalImageSeries > 0 && StringUtils.isNullOrEmpty( aStudySummary ) );
				for ( int aSeriesIndex = 0; aSeriesIndex < series.length; aSeriesIndex++)
				{
					com.torvodor.models.Series aSeries = series[ aSeriesIndex ];
					if ( aSeries != null)
					{
						String modality = aSeries.getModality();

						// Add all the modalities to the modality string
						addSeriesModality( modality );


						//Without a study summary string, create the open series commands from the image series
						if( createOpenSeriesCommand && !DICOMInstanceClassifier.isNonImageModality(modality) )
						{
							SeriesSummary aSummary = new SeriesSummary( this, aSeries.getSeriesInstanceUid(),
															  aSeries.getImageCount() );
							aSummary.setSeriesDescription( aSeries.getDescription() );
							aSummary.setSeriesNumber( aSeries.getSeriesNumber() + "" );
							addOpenSeriesCommand( aSummary  );
						}
					}
				}
            }
            itsOpenPatientNameRenderer = new OSCPatientNameRenderer( this );
		}
		else
		{
			throw new IllegalArgumentException( "Study object cannot be null." );
		}
	}

	private void setCustomTagValues(CustomTag customTag)
	{
		// A null tag set leaves all ten custom tags unchanged.
		if(customTag != null)
		{
			setCustomTag1(customTag.getCustomTag1());
			setCustomTag2(customTag.getCustomTag2());
			setCustomTag3(customTag.getCustomTag3());
			setCustomTag4(customTag.getCustomTag4());
			setCustomTag5(customTag.getCustomTag5());
			setCustomTag6(customTag.getCustomTag6());
			setCustomTag7(customTag.getCustomTag7());
			setCustomTag8(customTag.getCustomTag8());
			setCustomTag9(customTag.getCustomTag9());
			setCustomTag10(customTag.getCustomTag10());
		}

	}

	/**
	 * Adds the series modality to the list and appends it to the combined field
	 *
	 * @param theModality The series modality
	 */
	protected synchronized void addSeriesModality( String theModality )
	{
		if ( !StringUtils.isNullOrEmpty( theModality ) )
		{
			String aModality = theModality.trim();
			// Modalities are trimmed and then de-duplicated, and PR, SR, KO and AU are left out. A
			// comma is written only between entries. For example, "CT", " CT ", "PR" and "MR" give
			// "CT,MR".
			if ( !itsSeriesModalities.contains( aModality ) && !isNonImageModality( aModality ) )
			{
				if ( !itsSeriesModalities.isEmpty() )
				{
					itsSeriesModalityCombined.append( "," );
				}
				itsSeriesModalityCombined.append( aModality );
				itsSeriesModalities.add( aModality );
			}
		}
	}

	/**
	 * Returns true if the modality is not an image (PR, SR, KO or AU).
	 * @param modality The modality
	 * @return True if the modality is not an image
	 */
	private boolean isNonImageModality( String modality )
	{
		// The argument must not be null; the only caller checks this and trims first.
		return modality.equals( "PR" )
				|| modality.equals( "SR" )
				|| modality.equals( "KO" )
				|| modality.equals( "AU" );
	}

	/**
	 * Returns the patient renderer object for the open patient name dialog
	 *
	 * @return The OSC patient name renderer
	 */
	public OSCPatientNameRenderer getPatientNameRenderer()
	{
		return itsOpenPatientNameRenderer;
	}

	/**
	 * Sets the action command list for this StudySummary
	 *
	 * @param commandList The available action command list
	 */
	public void setActionCommandList( OSCActionCommandList commandList )
	{
		itsActionCommandList = commandList;
	}
	
	/**
	 * Adds an open series action command for the given series to the list
	 *
	 * @param theSeries The series to be opened by the command
	 */
    protected void addOpenSeriesCommand( SeriesSummary theSeries )
    {
        // The list must already exist. The constructors shown create it before adding, but the
        // protected default constructor does not.
        itsOpenSeriesCommandList.add( new OSCOpenSeriesCommand( this, theSeries  ) );
    }
	
    /**
	 * Returns the list of open series action commands
	 *
	 * @return The list of open series action commands
	 */
    public OSCActionCommandList getOpenSeriesActionCommands()
	{
		return itsOpenSeriesCommandList;
	}

	/**
	 * Returns the list of available action commands for this study
	 *
	 * @return The list of available action commands
	 */
	public OSCActionCommandList getActionCommands()
	{
		return itsActionCommandList;
	}

	/**
	 * Is the study selected
	 *
	 * @return true if the study is selected, false otherwise
	 */
	public boolean isSelected()
	{
		return itsSelected;
	}

	/**
	 * Sets the study selection state
	 *
	 * @param theSelected true if selected, false otherwise
	 */
	public void setSelected( boolean theSelected )
	{
		itsSelected = theSelected;
	}
	
	 /**
     * Gets the patient name
     *
     * @return The patient name
     */
    public String getPatientName()
    {
    	return itsPatientName;
    }

    /**
     * Gets the patient name object
     *
     * @return The patient name object
     */
    public DICOMPersonName getDICOMPatientName()
    {
        return itsDICOMPatientName;
    }

    /**
     * Sets the patient name
     *
     *
     * @param thePatientName The Patient Name
     */
    public void setPatientName( String thePatientName )
    {
    	itsPatientName = thePatientName;
        // A null or empty name still produces a DICOMPersonName, with its family name set to that
        // same null or empty value. This means getDICOMPatientName is not null after such a call.
        if ( (itsPatientName == null) || (itsPatientName.length() == 0 ) )
        {
            itsDICOMPatientName = new DICOMPersonName();
            PersonName aPersonName = new PersonName();
            aPersonName.setFamilyName( itsPatientName );
            itsDICOMPatientName.setSingleByte( aPersonName );
        }
        else
        {
        	try
        	{
				boolean aSpaceCommaSeparator = PreferenceManager.getInstance().getSitePreferenceAsBoolean(
						"allowSpaceOrCommaAsSeparator", false);
				DICOMPersonNameFormat aFormat = DICOMPersonNameFormat.getInstance();
				List<DICOMPersonName> aListOfNames = aFormat.parseObject( itsPatientName, null, aSpaceCommaSeparator );
				// If parsing yields no names or throws, itsDICOMPatientName keeps its previous
				// value. On a new object that value is null. Only the first parsed name is used.
				if ( aListOfNames != null && aListOfNames.size() > 0 )
				{
					itsDICOMPatientName = aListOfNames.get( 0 );
					if ( itsLogger.isDebugEnabled() && itsDICOMPatientName.getSingleByte() != null )
					{
						itsLogger.debug( "Parsed patient name " + itsPatientName + " into DICOMPersonName: Last = " + itsDICOMPatientName.getSingleByte().getFamilyName() +
								", First = " + itsDICOMPatientName.getSingleByte().getGivenName() +
								", Middle = " + itsDICOMPatientName.getSingleByte().getMiddleName() );
					}
				}
			}
        	catch ( Exception anException )
			{
				itsLogger.error( "Failed to parse patient name: " + itsPatientName, anException );
			}
        } //else
    }

    /**
     * Gets patient ID
     *
     * @return The Patient ID
     */
    public String getPatientID()
    {
    	return itsPatientID;
    }

    /**
     * Sets the patient ID
     *
     * @param thePatientID The Patient ID
     */
    public void setPatientID( String thePatientID )
    {
    	itsPatientID = thePatientID;
    }
    
    /**
	 * Gets DICOM objects
	 *
	 * @return itsDicomObjects
	 *            The data component with format conversion
	 */

    public String  getDicomObjects()
    {
    	return itsDicomObjects;
    	
    }
    
    /**
     * Sets DICOM objects
     */
    
    public void  setDicomObjects( String theDicomObjects)
    {
    	itsDicomObjects = theDicomObjects;
    	
    }
    
    /**
     * Gets patient ID Issuer.
     *
     * @return New patient ID issuer or null.
     */
    public String getPtIDIssuer()
    {
        return (itsPtIDIssuer);
    }

    /**
     * Sets patient ID Issuer.
     *
     * @param thePtIDIssuer New patient ID issuer or null.
     */
    public void setPtIDIssuer( String thePtIDIssuer )
    {
        itsPtIDIssuer = thePtIDIssuer;
    }
    
   /**
    * Gets the patient Birth Date
    *
    * @return itsPatientBirthDate The patient Birth Date
    */
	public Date getPatientBirthDate()
	{
		return itsPatientBirthDate;
	}

   /**
    * Gets the patient's Birth Date and returns itg in the formatted form
    *
    * @return Formatted Patient Birth Date
    */
    public String getPatientBirthDateFormatted()
    {
    	// The formatting of a null birth date is left to UIUtilities.formatDate.
    	return UIUtilities.formatDate( itsPatientBirthDate );
    }

    /**
     * Sets the Patient Birth Date
     *
     * @param theDate The Patient Birth Date
     */
    public void setPatientBirthDate( Date theDate )
    {
    	itsPatientBirthDate = theDate;
    }

	/**
	 * Gets the patient Sex
	 *
	 * @return itsPatientSex The data component with format conversion
	 */
	public String getPatientSex()
	{
		return itsPatientSex;
	}
	
	/**
	 * Sets Patient Sex
	 * 
	 * @param thePatientSex The patient Sex 
	 */
	public void setPatientSex( String thePatientSex )
	{
		itsPatientSex = thePatientSex;
	}
	
	/**
	 * Gets the patient Age
	 *
	 * @return itsPatientAge The data component with format conversion
	 */
	public String getPatientAge()
	{
		return itsPatientAge;
	}
	
	/**
	 * Sets the patient Age
	 * 
	 * @param thePatientAge The patient Age 
	 */
	public void setPatientAge( String thePatientAge )
	{
		itsPatientAge = thePatientAge;
	}

	/**
	 * Gets Study Date and time
	 *
	 * @return itsStudyDate Date
	 *            The study date and time
	 */
	public Date getStudyDateAndTime()
	{
		return itsStudyDate;
	}

	 /**
     * Sets Study Date
     *
     * @param theDate
     *            The study date
     */
    public void setStudyDateAndTime( Date theDate )
    {
        itsStudyDate = theDate;
    }

    /**
     * Gets the last modified date of study
     * @return return the last modified date
     */
    public Date getModifiedDate() {
      return itsModifiedDate;
    }

    public void setModifiedDate(Date theModifiedDate) {
      itsModifiedDate = theModifiedDate;
    }

    
    /**Gets Image Count.
     * @return image count.
     */
    public int getImageCount() {
        return itsImageCount;
    }

    /**Sets Image Count.
     * @param imageCount The Number of image in a study.
     */
    public void setImageCount(int imageCount) {
       this.itsImageCount = imageCount;
    }

    /**
	 * Gets the study description
	 *
	 * @return itsStudyDescription String
	 *            The data component with format conversion
	 */
	public String getStudyDescription()
	{
		return itsStudyDescription;
	}

	/**
	 * Sets the study description
	 *
	 * @param theStudyDescription String
	 *            The study description
	 */
	public void setStudyDescription( final String theStudyDescription )
	{
		itsStudyDescription = theStudyDescription;
	}

	/**
	 * Gets modality
	 *
	 * @return itsModality String
	 *            The data component with format conversion
	 */
	public String getSeriesModalitiesString()
	{
		return itsModality;
	}

	 /**
     * Gets series modalities for this study
     * @return The list of series modalities
     */
	 public synchronized String getSeriesModalities()
     {
		 //provide series modality list if present
		 if ( itsSeriesModalityCombined != null && itsSeriesModalityCombined.length() >  0 )
		 {
			 // Falls back to the modality string set through setSeriesModalitiesString when no
			 // series modality has been collected.
			 return itsSeriesModalityCombined.toString();
		 }
		 else
		 {
			 return itsModality;
		 }
     }

    /**
     * Sets modality
     *
     * @param theModality String
     *            The modality
     */
    public void setSeriesModalitiesString( final String theModality )
    {
            itsModality = theModality;
    }

    /*
     * Gets Study Instance UID
     *
     * @return itsStudyInstanceUID The Study Instance UID
     */
    public String getStudyInstanceUID()
    {
    	return itsStudyInstanceUID;
    }

    /**
     * Returns true if images are available
     *
     * @return true if images are available, false otherwise
     */
    public boolean isImagesAvailable()
    {
    	return isImagesAvailable;
    }

    /**
     * Sets the viable flag to determine whether the study contains images or not.
     *
     * @param isImagesAvailable True if study contains images
     */
    public void setImagesAvailable( boolean isImagesAvailable )
    {
    	this.isImagesAvailable = isImagesAvailable;
    }
    
    /*
     * Sets Study Instance UID
     *
     * @param theStudyInstanceUID The Study Instance UID
     */
    public void setStudyInstanceUID( String theStudyInstanceUID )
    {
    	itsStudyInstanceUID = theStudyInstanceUID;
    }

    /**
    * Gets Access Number
    *
    * @return itsAccessionNumber The Access Number
    */
    public String getAccessionNumber( )
    {
    	return itsAccessionNumber;
    }

    /**
    * Sets Access Number
    *
    * @param theAccessionNumber String	 The Accession Number
    */
    public void setAccessionNumber( String theAccessionNumber )
    {
    	itsAccessionNumber = theAccessionNumber;
    }

    /**
    * Gets Study Status
    *
    * @return itsStudyStatus The Study Status
    */
    public String getStudyStatus()
    {
        return itsStudyStatus;
    }

    /**
    * Sets Study Status
    *
    * @param theStudyStatus String	 The Study Status
    */
    public void setStudyStatus( String theStudyStatus )
    {
        itsStudyStatus = theStudyStatus;
    }

    /**
     * Gets the availability  of study
     * @return the availabilityStatus
     */
    public Integer getAvailabilityStatus() {
      // The stored int is boxed on return and is never null.
      return availabilityStatus;
    }

    /**
     * set the availability status of the study
     * @param availabilityStatus the availabilityStatus to set
     */
    public void setAvailabilityStatus(int availabilityStatus) {
        // The accepted range is -5 to 101 inclusive. A value outside it throws and leaves the
        // current status unchanged. The field itself starts at -2.
        if(availabilityStatus < -5 || availabilityStatus > 101) {
          throw new IllegalArgumentException("Argument availabilityStatus must be between -5 and 101 inclusive.");
        }
        this.availabilityStatus = availabilityStatus;
    }

    /**
     * Gets the Accreditation Teaching Tag.
     * @return itsTeachingTag_Accreditation String	 The Accreditation Teaching Tag
     */
    public String getTeachingTag_Accreditation(){
        return itsTeachingTag_Accreditation;
    }

    /**
     * Gets the BodyPart Teaching Tag.
     * @return itsTeachingTag_BodyPart String	 The BodyPart Teaching Tag
     */
    public String getTeachingTag_BodyPart(){
        return itsTeachingTag_BodyPart;
    }

    /**
     * Gets the Quality Rank Teaching Tag.
     * @return itsTeachingTag_QualityRank Float	 The Quality Rank Teaching Tag
     */
    public Float getTeachingTag_QualityRank(){
        return itsTeachingTag_QualityRank;
    }

    /**
     * Gets the Secondary Description Teaching Tag.
     * @return itsTeachingTag_SecondaryDescription String	 The Secondary Description Teaching Tag
     */
    public String getTeachingTag_SecondaryDescription(){
        return itsTeachingTag_SecondaryDescription;
    }

    /**
     * Gets the Syndrome Teaching Tag.
     * @return itsTeachingTag_Syndrome String	 The Syndrome Teaching Tag
     */
    public String getTeachingTag_Syndrome(){
        return itsTeachingTag_Syndrome;
    }

    /**
     * Gets the Use Teaching Tag.
     * @return itsTeachingTag_Use String	 The Use Teaching Tag
     */
    public String getTeachingTag_Use(){
        return itsTeachingTag_Use;
    }

    /**
     * Gets the Use Date Teaching Tag.
     * @return itsTeachingTag_UseDate Date	 The Use Date Teaching Tag
     */
    public Date getTeachingTag_UseDate(){
        return itsTeachingTag_UseDate;
    }

    /**
     * Gets the Value Teaching Tag.
     * @return itsTeachingTag_Value Float	 The Value Teaching Tag
     */
    public Float getTeachingTag_Value(){
        return itsTeachingTag_Value;
    }

    /**
     * Gets the NotableStructure Teaching Tag.
     * @return itsTeachingTag_NotableStructure String	 The NotableStructure Teaching Tag
     */
    public String getTeachingTag_NotableStructure(){
        return itsTeachingTag_NotableStructure;
    }

    /**
     * Gets the Other Teaching Tag.
     * @return itsTeachingTag_Other String	 The Other Teaching Tag
     */
    public String getTeachingTag_Other(){
        return itsTeachingTag_Other;
    }

    /**
     * Gets the ValueUnits Teaching Tag.
     * @return itsTeachingTag_ValueUnits String	 The ValueUnits Teaching Tag
     */
    public String getTeachingTag_ValueUnits(){
        return itsTeachingTag_ValueUnits;
    }

    /**
     * Sets the Accreditation Teaching Tag.
     * @param itsTeachingTagAccreditation The Accreditation Teaching Tag
     */
    public void setTeachingTag_Accreditation(String itsTeachingTagAccreditation) {
        this.itsTeachingTag_Accreditation = itsTeachingTagAccreditation;
    }

    /**
     * Sets the BodyPart Teaching Tag.
     * @param itsTeachingTagBodyPart The BodyPart Teaching Tag
     */
    public void setTeachingTag_BodyPart(String itsTeachingTagBodyPart) {
        this.itsTeachingTag_BodyPart = itsTeachingTagBodyPart;
    }

    /**
     * Sets the QualityRank Teaching Tag.
     * @param itsTeachingTagQualityRank The QualityRank Teaching Tag
     */
    public void setTeachingTag_QualityRank(Float itsTeachingTagQualityRank) {
        this.itsTeachingTag_QualityRank = itsTeachingTagQualityRank;
    }

    /**
     * Sets the Secondary Description Teaching Tag.
     * @param itsTeachingTagSecondaryDescription The Secondary Description Teaching Tag
     */
    public void setTeachingTag_SecondaryDescription(String itsTeachingTagSecondaryDescription) {
        this.itsTeachingTag_SecondaryDescription = itsTeachingTagSecondaryDescription;
    }

    /**
     * Sets the Syndrome Teaching Tag.
     * @param itsTeachingTagSyndrome The Syndrome Teaching Tag
     */
    public void setTeachingTag_Syndrome(String itsTeachingTagSyndrome) {
        this.itsTeachingTag_Syndrome = itsTeachingTagSyndrome;
    }

    /**
     * Sets the Use Teaching Tag.
     * @param itsTeachingTagUse The Use Teaching Tag
     */
    public void setTeachingTag_Use(String itsTeachingTagUse) {
        this.itsTeachingTag_Use = itsTeachingTagUse;
    }

    /**
     * Sets the UseDate Teaching Tag.
     * @param itsTeachingTagUseDate The UseDate Teaching Tag
     */
    public void setTeachingTag_UseDate(Date itsTeachingTagUseDate) {
        this.itsTeachingTag_UseDate = itsTeachingTagUseDate;
    }

    /**
     * Sets the Value Teaching Tag.
     * @param itsTeachingTagValue The Value Teaching Tag
     */
    public void setTeachingTag_Value(Float itsTeachingTagValue) {
        this.itsTeachingTag_Value = itsTeachingTagValue;
    }

    /**
     * Sets the NoteableStructure Teaching Tag.
     * @param itsTeachingTagNotableStructure The NoteableStructure Teaching Tag
     */
    public void setTeachingTag_NotableStructure(String itsTeachingTagNotableStructure) {
        this.itsTeachingTag_NotableStructure = itsTeachingTagNotableStructure;
    }

    /**
     * Sets the Other Teaching Tag.
     * @param itsTeachingTagOther The Other Teaching Tag
     */
    public void setTeachingTag_Other(String itsTeachingTagOther) {
        this.itsTeachingTag_Other = itsTeachingTagOther;
    }

    /**
     * Sets the ValueUnits Teaching Tag.
     * @param itsTeachingTagValueUnits The ValueUnits Teaching Tag
     */
    public void setTeachingTag_ValueUnits(String itsTeachingTagValueUnits) {
        this.itsTeachingTag_ValueUnits = itsTeachingTagValueUnits;
    }

    /**
     * Gets the Station Name
     * @return The Station Name
     */
	public String getStationName() {
		return itsStationName;
	}

    /**
     * Sets the Station Name
     * @param theStationName The Station Name
     */
    public void setStationName(String theStationName) {
        this.itsStationName = theStationName;
    }


	 /**
     * Gets the Institution Name
     * @return The Institution Name
     */
    public String getInstitutionName() {
        return itsInstitutionName;
    }

    /**
     * Sets the Institution Name
     * @param institutionName The Institution Name
     */
    public void setInstitutionName(String institutionName)
    {
        itsInstitutionName = institutionName;
    }

    /**
	 * Gets the security facility name.
     *
     * @return The security facility name
     */
    public String getFacility() {
        return itsFacility;
    }

    /**
     * Sets the security facility name.
     *
     * @param theFacility The security facility name
     */
    public void setFacility(String theFacility) {
        this.itsFacility = theFacility;
    }
    
    public int getFacilityId() {
        return itsFacilityId;
    }

    /**
     * Sets the security facility Id.
     *
     * @param facilityId The security facility Id
     */
    public void setFacilityId(int facilityId) {
        this.itsFacilityId = facilityId;
    }
    
    
    /**
     * Gets the Specialty Display Name
     *
     * @return The Specialty Display Name
     */
    public String getSpecialty() {
        return itsSpecialtyDisplayName;
    }

    /**
     * Sets the Specialty Display Name
     *
     * @param specialtyDisplayName The Specialty Display Name
     */
    public void setSpecialty(String specialtyDisplayName)
    {
    	itsSpecialtyDisplayName = specialtyDisplayName;
    }

    /**
     * Gets the Reading Physician Name
     * @return the The Reading Physician Name
     */
	public String getReadingPhysician() {
		// The stored value is formatted on every read; setters store what they are given,
		// unchanged.
		return ClientDisplayUtils.formatDICOMPersonName( itsReadingPhysician, false );
	}

    /**
     * Sets the Reading Physician Name
     * @param theReadingPhysician The Reading Physician Name
     */
    public void setReadingPhysician(String theReadingPhysician) {
       this.itsReadingPhysician = theReadingPhysician;
    }

    /**
     * Gets the Referring Physician Name
     * @return the The Referring Physician Name
     */
	public String getReferPhysician()
    {
		return ClientDisplayUtils.formatDICOMPersonName( itsReferPhysician, false );
	}

    /**
     * Sets the Referring Physician Name
     * @param theReferPhysician The Referring Physician Name
     */
    public void setReferPhysician(String theReferPhysician)
    {
       this.itsReferPhysician = theReferPhysician;
    }

    /**
     * This method returns the StudyLocator for the study.
     * @return The study locator object
     * @throws Exception If it cannot be determined due to some exception
     */
    public abstract StudyLocator getStudyLocator() throws Exception;

    /**
     * Returns the DataSourceName for the study
     * @return DataSourceName The data source name
     */
    public String getDataSourceName()
    {
    	// Always null here; a subclass supplies the data source name.
    	return null;
    }

    /**
     * Returns the AeTitle of the AE which retrieved the study. Subclasses should override this method
     * @return The AeTitle of the AE the study was sourced from
     */
    public String getRetrieveAETitles()
    {
    	return null;
    }

	/**
	 * Adds the OSCActionCommandListener to all the commands that might be triggered
	 * by UI components like buttons and menu items
	 *
	 * @param theListener The OSCActionCommandListener object
	 */
	public void addOSCActionCommandListener( OSCActionCommandListener theListener )
	{
		if ( itsActionCommandList != null)
		{
			for ( OSCActionCommand aCommand : itsActionCommandList)
            {
            	if ( aCommand != null )
            	{
            		aCommand.addOSCActionCommandListener( theListener );
            	}
            }
		}
		if ( itsOpenSeriesCommandList != null)
		{
			for ( OSCActionCommand aCommand : itsOpenSeriesCommandList)
            {
            	if ( aCommand != null )
            	{
            		aCommand.addOSCActionCommandListener( theListener );
            	}
            }
		}
		// The renderer is null until a constructor that builds series commands has run.
		if ( itsOpenPatientNameRenderer != null )
		{
			itsOpenPatientNameRenderer.addOSCActionCommandListener( theListener );
		}
	}

	/**
	 * Removes the OSCActionCommandListener to all the commands that might be triggered
	 * by UI components like buttons and menu items
	 *
	 * @param theListener The OSCActionCommandListener object
	 */
	public void removeOSCActionCommandListener( OSCActionCommandListener theListener )
	{
		if ( itsActionCommandList != null)
		{
			for ( OSCActionCommand aCommand : itsActionCommandList)
            {
            	if ( aCommand != null )
            	{
            		// Each removal is guarded on its own, so one failing command does not stop the
            		// listener being removed from the rest. Adding a listener has no such guard.
            		try
            		{
            			aCommand.removeOSCActionCommandListener( theListener );
            		}
            		catch ( Exception theException )
            		{
            			itsLogger.error( "Unable to remove the OSCActionCommandListener from the command " + aCommand );
            		}
            	}
            }
		}
		if ( itsOpenSeriesCommandList != null)
		{
			for ( OSCActionCommand aCommand : itsOpenSeriesCommandList)
            {
            	if ( aCommand != null )
            	{
            		try
            		{
            			aCommand.removeOSCActionCommandListener( theListener );
            		}
            		catch ( Exception theException )
            		{
            			itsLogger.error( "Unable to remove the OSCActionCommandListener from the command " + aCommand );
            		}
            	}
            }
		}
		if ( itsOpenPatientNameRenderer != null )
		{
			try
			{
				itsOpenPatientNameRenderer.removeOSCActionCommandListener( theListener );
        		}
        		catch ( Exception theException )
        		{
        			itsLogger.error( "Unable to remove the OSCActionCommandListener from the command " + itsOpenPatientNameRenderer );
        		}
		}
	}
	
	/**
	 * Stores the most recent error severity detected as a result of some operation on the study for study table rendering
	 *
	 * @param theErrorSeverity The error severity that needs to be stored
	 */
	protected void setErrorSeverity( int theErrorSeverity )
	{
		itsErrorSeverity = theErrorSeverity;
	}
   
	/**
	 * Returns the most recent error severity detected as a result of some operation on the study for study table rendering
	 *
	 * @return The error severity for this study
	 */
	public int getErrorSeverity()
	{
		return itsErrorSeverity;
	}
	
	/**
    * Parses a date from a given pattern.
    *
    * @param theDate
    *           The date to parse
    * @param theFormat
    *           The pattern to parse
    * @return The parsed date
    * @throws Exception If the date or the format is null
    */
    protected Date parseDate( String theDate, String theFormat ) throws Exception
    {
        // A null date or pattern is reported as a checked Exception rather than returning null.
        if ( theDate == null || theFormat == null )
        {
            throw( new Exception( "The date or the format is not valid. Date: "
                    + theDate + " Format: " + theFormat ) );
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat( theFormat );
        // parseObject with a ParsePosition returns null instead of throwing when the text does not
        // match. Text after a matching prefix is ignored. A new format is built on every call, so
        // the method shares no formatter state between threads.
        return ( Date ) simpleDateFormat.parseObject( theDate, new ParsePosition( 0 ) );
    }

    /**
     * returns the URL object for the Report
	 * @return the itsReportURL
	 */
	public String getReportURL() {
		return itsReportURL;
	}

	/**
	 * sets the Report URL
	 * @param theURL the Report URL to set
	 */
	public void setReportURL(String theURL) {
		this.itsReportURL = theURL;
	}


	/**
     * returns the total Number of Reports Associated with the Study
	 * @return reportCount
	 */
	public int getReportCount() {
		return itsReportCount;
	}

	/**
	 * @param theReportCount the itsReportCount to set
	 */
	public void setReportCount(int theReportCount) {
		this.itsReportCount = theReportCount;
	}


	/**
	 * @return the itsReportAvailable
	 */
	public boolean isReportAvailable() {
		return itsReportAvailable;
	}

	/**
	 * @param theReportAvailability the Report Availability flag to set
	 */
	public void setReportAvailable(boolean theReportAvailability) {
		this.itsReportAvailable = theReportAvailability;
	}

	/**
     *
     * @return true if the voice clip is available, false otherwise
     */
    public boolean isVoiceClipAvailable()
    {
    	return itsVoiceClipAvailable;
    }

    /**
     * Sets true if the voice clip is available, false otherwise
     *
     * @param isVoiceClipAvailable true if the voice clip is available, false otherwise
     */
    public void setVoiceClipAvailable( boolean isVoiceClipAvailable)
    {
    	itsVoiceClipAvailable = isVoiceClipAvailable;
    }

    /**
     * Sets the Torvodor state of this study and, unless the viewer was launched locally or from CD,
     * updates the availability status
     * @param theTorvodorState The Torvodor state of this study
     */
    public void setTorvodorState( String theTorvodorState )
    {
      itsTorvodorState = theTorvodorState;
      // For a viewer launched locally or from CD, the availability status keeps whatever value it
      // already had, which defaults to -2.
      if (!ViewerApplication.isViewerLaunchedFromLocalOrCD())
      {
        // This reads itsStudyInstanceUID, so the UID must be set before the Torvodor state. Every
        // caller in this class keeps that order. The value returned is stored directly and skips
        // the -5 to 101 check in setAvailabilityStatus.
        availabilityStatus = AvailabilityStatusManager.getInstance().torvodorStateUpdated( itsStudyInstanceUID, theTorvodorState );
      }
    }

    /**
     * Gets the Torvodor state of this study
     * @return  The Torvodor state of this study
     */
    public String getTorvodorState()
    {
    	return itsTorvodorState;
    }

	/**
	 * Returns true if study is in the process of import. Always false here;
	 * subclasses may override.
	 * @return true  if the study is importing
	 */
	public boolean isImporting()
	{
	    return false;
	}
	
	/**
	 * Returns true if comments are available.
	 * 
	 * @return true if a latest comment is set
	 */
	public boolean getHasComments()
	{
        // Comments count as present whenever a latest comment object is set, whatever its content.
        return (itsLatestComment != null); 
	}
	/**
	 * Sets the LatestComments.
	 * 
	 * @param theSharedComment the LatestComments to set
	 */
	public void setLatestComments(SharedComment theSharedComment)
    {
	    itsLatestComment = theSharedComment;
    }
	/**
	 * Gets the LatestComments
	 * 
	 * @return the LatestComments
	 */
	public SharedComment getLatestComment()
	{
		return itsLatestComment;
	}
	
	/**
	 * Set flag to store information
	 * whether we have any jailed images
	 * @param hasJailedImages the hasJailedImages to set
	 */
	public void setJailedImages(boolean hasJailedImages) {
		this.hasJailedImages = hasJailedImages;
	}

	/**
	 * @return the hasJailedImages
	 */
	public boolean hasJailedImages() {
		return hasJailedImages;
	}
	
	/**
     * This method is used to get the CustomTag1.
     * 
     * @return the CustomTag1
     */
	public String getCustomTag1() {
		return itsCustomTag1;
	}
	
	/**
     * This method is used to set the CustomTag1.
     * 
     * @param theCustomTag1
     *            the CustomTag1 to set
     */
	public void setCustomTag1(String theCustomTag1) {
		this.itsCustomTag1 = theCustomTag1;
	}
	
    /**
     * This method is used to get the CustomTag2.
     * 
     * @return the CustomTag2
     */
	public String getCustomTag2() {
		return itsCustomTag2;
	}

	/**
     * This method is used to set the CustomTag2.
     * 
     * @param theCustomTag2
     *            the CustomTag2 to set
     */
	public void setCustomTag2(String theCustomTag2) {
		this.itsCustomTag2 = theCustomTag2;
	}

	/**
     * This method is used to get the CustomTag3.
     * 
     * @return the CustomTag3
     */
	public String getCustomTag3() {
		return itsCustomTag3;
	}
	
	/**
     * This method is used to set the CustomTag3.
     * 
     * @param theCustomTag3
     *            the CustomTag3 to set
     */

	public void setCustomTag3(String theCustomTag3) {
		this.itsCustomTag3 = theCustomTag3;
	}

	/**
     * This method is used to get the CustomTag4.
     * 
     * @return the CustomTag4
     */

	public String getCustomTag4() {
		return itsCustomTag4;
	}

	/**
     * This method is used to set the CustomTag4.
     * 
     * @param theCustomTag4
     *            the CustomTag4 to set
     */

	public void setCustomTag4(String theCustomTag4) {
		this.itsCustomTag4 = theCustomTag4;
	}

	/**
     * This method is used to get the CustomTag5.
     * 
     * @return the CustomTag5
     */

	public String getCustomTag5() {
		return itsCustomTag5;
	}

	/**
     * This method is used to set the CustomTag5.
     * 
     * @param theCustomTag5
     *            the CustomTag5 to set
     */

	public void setCustomTag5(String theCustomTag5) {
		this.itsCustomTag5 = theCustomTag5;
	}

	/**
     * This method is used to get the CustomTag6.
     * 
     * @return the CustomTag6
     */

	public String getCustomTag6() {
		return itsCustomTag6;
	}

	/**
     * This method is used to set the CustomTag6.
     * 
     * @param theCustomTag6
     *            the CustomTag6 to set
     */

	public void setCustomTag6(String theCustomTag6) {
		this.itsCustomTag6 = theCustomTag6;
	}

	/**
     * This method is used to get the CustomTag7.
     * 
     * @return the CustomTag7
     */

	public String getCustomTag7() {
		return itsCustomTag7;
	}

	/**
     * This method is used to set the CustomTag7.
     * 
     * @param theCustomTag7
     *            the CustomTag7 to set
     */

	public void setCustomTag7(String theCustomTag7) {
		this.itsCustomTag7 = theCustomTag7;
	}

	/**
     * This method is used to get the CustomTag8.
     * 
     * @return the CustomTag8
     */

	public String getCustomTag8() {
		return itsCustomTag8;
	}

	/**
     * This method is used to set the CustomTag8.
     * 
     * @param theCustomTag8
     *            the CustomTag8 to set
     */

	public void setCustomTag8(String theCustomTag8) {
		this.itsCustomTag8 = theCustomTag8;
	}

	/**
     * This method is used to get the CustomTag9.
     * 
     * @return the CustomTag9
     */

	public String getCustomTag9() {
		return itsCustomTag9;
	}

	/**
     * This method is used to set the CustomTag9.
     * 
     * @param theCustomTag9
     *            the CustomTag9 to set
     */

	public void setCustomTag9(String theCustomTag9) {
		this.itsCustomTag9 = theCustomTag9;
	}

	/**
     * This method is used to get the CustomTag10.
     * 
     * @return the CustomTag10
     */

	public String getCustomTag10() {
		return itsCustomTag10;
	}

	/**
     * This method is used to set the CustomTag10.
     * 
     * @param theCustomTag10
     *            the CustomTag10 to set
     */

	public void setCustomTag10(String theCustomTag10) {
		this.itsCustomTag10 = theCustomTag10;
	}
	
	/**
	 * this method returns a string representation of the additional dimension status
	 *
	 * @param theDimensionKey
	 *            the key of the desired additional dimension
	 * @return the additional dimension status if it exists otherwise "--"
	 */
	public String getAdditionalDimension(int theDimensionKey)
	{
		// Returns "--" when no map was set, when the key is absent, or when the key maps to null.
		if(additionalDimensionStatus != null && additionalDimensionStatus.get(theDimensionKey) != null) {
		    return additionalDimensionStatus.get(theDimensionKey);
		}
		return "--";
	}

	/**this method sets a series of additional dimension status key values
	 * @param additionalDimension
	 *            the additional dimension status values to set
	 */
	public void setAdditionalDimension(Map<Integer, String> additionalDimension)
	{
		this.additionalDimensionStatus = additionalDimension;
	}
	
	/**
     * This method returns an identifier for a currently selected study
     *
     * @return returns an identifier for a currently selected study
     */
    public String getKeyIdentifier()
    {
    	// An alien exam has no study UID, so the key is built from patient ID, issuer and
    	// accession number, joined by single backslashes. Null parts become empty. For example,
    	// patient ID "P1" with no issuer and accession "A7" gives P1, two backslashes, then A7.
    	if ( isAlienExam() )
    	{
    	   StringBuilder sb = itsPatientID == null ? new StringBuilder() : new StringBuilder(itsPatientID);
    	   sb.append('\\');
    	   if ( itsPtIDIssuer != null ) sb.append( itsPtIDIssuer );
    	   sb.append('\\');
    	   if ( itsAccessionNumber != null ) sb.append( itsAccessionNumber );
    	   return sb.toString();
    	}
    	return itsStudyInstanceUID;
    }

	/**
	 * this method is used to check if we are dealing with Alien exam
	 * 
	 * @return true if Alien exam is supported and study Instance UID is null or
	 *         empty
	 */
	public boolean isAlienExam()
	{
		// True only when the feature was on at class load and the UID is null or empty.
		return isAlienExamSupported && StringUtils.isNullOrEmpty( itsStudyInstanceUID );
	}
    
    /**
     * Returns the textual representation of this study object
     *
     * @return he textual representation of this study object
     */
    @Override
	public synchronized String toString()
    {
        // Prints only the identifying patient and accession fields, under the same lock as the
        // modality methods.
        StringBuilder aStringBuilder = new StringBuilder( 512 );
        aStringBuilder.append( "Study=" );
        aStringBuilder.append( super.toString() );
        aStringBuilder.append( "\n[Patient Name   = " );
        aStringBuilder.append( getPatientName() );
        aStringBuilder.append( "\nPtIDIssuer      = " );
        aStringBuilder.append( getPtIDIssuer() );
        aStringBuilder.append( "\nPatient ID      = " );
        aStringBuilder.append( getPatientID() );
        aStringBuilder.append( "\nAccession No    = " );
        aStringBuilder.append( getAccessionNumber() );
        aStringBuilder.append( "\n]" );

        return aStringBuilder.toString();
    }
    
}
