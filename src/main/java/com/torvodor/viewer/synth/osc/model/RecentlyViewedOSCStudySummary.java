/*
 * Builds one row of the recently viewed studies table, either by copying a flat record (the nested
 * RecentlyViewedStudySummary) field by field into the inherited OSCStudySummary setters, or by
 * wrapping an existing OSCStudySummary with a user, a server and a viewed time. The flat record
 * carries its dates as DICOM text, so the first constructor parses them into Date values and turns
 * each series entry into a SeriesSummary open command. The saved server URL and user name are what
 * getStudyLocator hands out to find the study again. If the first constructor fails partway, it
 * logs the error and leaves a partly filled object instead of throwing.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class represents one summary of a recently viewed study on the server.
 * It contains the summary information shown in the table
 *
 */
public class RecentlyViewedOSCStudySummary extends OSCStudySummary {

	// The current user name of the user doing the search
    String itsUserName;
    /**
     * Base URL of the server the study was listed from. It is paired with itsUserName to build the
     * StudyLocator.
     */
    String itsServerURL;
    String itsStudyDate;
    /**
     * When the user last viewed this study. It feeds the table's Viewed column and stays null if
     * the source supplies no value.
     */
    private Date itsViewedDateTime = null;
	
	/**
	 * Used only to record a failure inside the first constructor.
	 */
	private static final Logger itsLogger = Logger.getLogger(RecentlyViewedOSCStudySummary.class);

	
	/**
	 * Construct a new recently viewed study summary.
	 * 
	 * @param theRecentlyViewedStudySummaryData
	 */
	 public RecentlyViewedOSCStudySummary(RecentlyViewedStudySummary theRecentlyViewedStudySummaryData)
	 {
        // Any exception in the body is caught below, so fields set before the failure keep their
        // values and later ones keep their defaults. For example, if getSeriesSummaryDatas returns
        // null, the loop's size() call throws a NullPointerException. The images flag and the
        // patient name renderer are then never assigned.
        try
        {
          	// Save the server URL and the authenticated user name
        	itsServerURL = theRecentlyViewedStudySummaryData.getBaseURL();
        	// The user name is looked up for this particular server, so it must come after
        	// itsServerURL is assigned.
        	itsUserName = AuthenticationUtils.getAuthenticatedUserName(itsServerURL);
            
            setPatientName(theRecentlyViewedStudySummaryData.getPatientName());
            setPatientID(theRecentlyViewedStudySummaryData.getPatientID());
            setPtIDIssuer(theRecentlyViewedStudySummaryData.getPtIDIssuer());
            // parse birth date
            try
            {
                // The birth date arrives as DICOM date text. If parsing throws, the exception is
                // swallowed, the birth date is not set and the constructor carries on.
                setPatientBirthDate(DICOMDateFormat.parse(theRecentlyViewedStudySummaryData.getPatientBirthDate()));
            }
            catch(Exception e){}
            
            setPatientSex(theRecentlyViewedStudySummaryData.getPatientSex());
            setStudyInstanceUID(theRecentlyViewedStudySummaryData.getStudyInstanceUID());
             Date aStudyDateTime = null;
             try
             {
                 // The study date text and the study time text are joined, date first, and parsed
                 // as one DICOM date-time. If parsing throws, aStudyDateTime stays null and null
                 // is stored as the study date and time.
                 aStudyDateTime = DICOMDateTimeFormat.parse(theRecentlyViewedStudySummaryData.getStudyDate() + theRecentlyViewedStudySummaryData.getStudyTime());
             }
             catch(Exception e){}
            setStudyDateAndTime(aStudyDateTime);
            setStudyDescription(theRecentlyViewedStudySummaryData.getStudyDescription());
            setSeriesModalitiesString(theRecentlyViewedStudySummaryData.getSeriesModalitiesString());
            setAccessionNumber(theRecentlyViewedStudySummaryData.getAccessionNumber());
            // The status is always set to an empty string here, whatever study status the source
            // record holds.
            setStudyStatus("");
            setStationName(theRecentlyViewedStudySummaryData.getStationName());
            setInstitutionName(theRecentlyViewedStudySummaryData.getInstitution());
            setReadingPhysician(theRecentlyViewedStudySummaryData.getReadingPhysician());
            setReferPhysician(theRecentlyViewedStudySummaryData.getReferPhysician());
            setModifiedDate(theRecentlyViewedStudySummaryData.getModifiedDate());
            setVoiceClipAvailable(theRecentlyViewedStudySummaryData.isVoiceClipAvailable());
            setJailedImages(theRecentlyViewedStudySummaryData.isJailedImagesAvailable());
            setLatestComments(theRecentlyViewedStudySummaryData.getLatestComments());
            setViewedDateTime(theRecentlyViewedStudySummaryData.getViewedDateTime());

            
            // A report counts as present when the report URL is non-empty or StudyUtils.hasReport
            // accepts the count. Either case alone is enough, and both values are then copied. If
            // neither holds, the report fields are left as they were and the available flag is not
            // set.
            if(!StringUtils.isNullOrEmpty(theRecentlyViewedStudySummaryData.getReportURL()) || StudyUtils.hasReport(theRecentlyViewedStudySummaryData.getReportCount()))
            {
            	setReportURL(theRecentlyViewedStudySummaryData.getReportURL());
            	setReportCount(theRecentlyViewedStudySummaryData.getReportCount());
            	setReportAvailable(true);
            }
            
            // A new, empty command list is assigned before the series loop below adds one open
            // command per series.
            itsOpenSeriesCommandList = new OSCActionCommandList();
            
            // Build the open series commands from the series summary data
            SortableArrayList<SeriesSummary.SeriesSummaryInformation> aSeriesSummaryDatasList = theRecentlyViewedStudySummaryData.getSeriesSummaryDatas();
            // A running total of images over the non-null series entries, used only to decide
            // whether images are available. For example, series of 0 and 3 images give 3, so the
            // flag is true. An empty list, or series that are all 0, give false.
            int aTotalNumberofImages=0;
             for(int aSeriesIndex=0; aSeriesIndex < aSeriesSummaryDatasList.size();aSeriesIndex++ )
             {
                 SeriesSummary.SeriesSummaryInformation aSeriesSummaryData = aSeriesSummaryDatasList.get(aSeriesIndex);
                 // Null entries are skipped, so they add no images and no command.
                 if(aSeriesSummaryData != null)
                 {
                 	aTotalNumberofImages += aSeriesSummaryData.getImageCount();
                 	// Each SeriesSummary points back to this summary and carries its series UID
                 	// and image count.
                 	SeriesSummary aSummary = new SeriesSummary(this, aSeriesSummaryData.getSeriesInstanceUID(), aSeriesSummaryData.getImageCount());
                 	aSummary.setSeriesDescription(aSeriesSummaryData.getSeriesDescription());
                 	aSummary.setSeriesNumber(aSeriesSummaryData.getSeriesNumber());
                 	
                 	addOpenSeriesCommand(aSummary);
                 }
             }
            // calculate flag for accessability of images
             setImagesAvailable(aTotalNumberofImages > 0);
            // The renderer is built last and is given this summary after all of its patient and
            // study fields have been set.
            itsOpenPatientNameRenderer = new OSCPatientNameRenderer(this);
        }
        catch (Exception theException)
        {
        	// The failure is logged with the study UID. The constructor does not rethrow, so the
        	// caller still receives the object.
        	itsLogger.info("Exception while creating RecentlyViewedStudySummary for study: " + theRecentlyViewedStudySummaryData.getStudyInstanceUID(), theException);
        }
	 }

	 /**
	  * Copies the shared fields through the superclass constructor and stores the user, server and
	  * viewed date exactly as passed. Unlike the other constructor, it does no user-name lookup
	  * and builds no series commands here.
	  */
	 public RecentlyViewedOSCStudySummary(OSCStudySummary theRecentlyViewedStudySummary, String theUserName, String theServerURL, Date theViewedDate)
	 {
		 super(theRecentlyViewedStudySummary);
		 itsUserName = theUserName;
		 itsServerURL = theServerURL;
		 itsViewedDateTime =theViewedDate;
	 }

	// Get the StudyLoactor for this study summary
		@Override
		public StudyLocator getStudyLocator() throws Exception
		{
			// The locator is built from the saved server URL and user name, with null as the third
			// argument.
			return new StudyLocator(getServerURL(), getUserName(), null);
		}
	 
	    public String getUserName() {
			return itsUserName;
		}

		public String getServerURL() {
			return itsServerURL;
		}

		public Date getViewedDateTime() {
			return itsViewedDateTime;
		}

		public void setViewedDateTime(Date theViewedDateTime) {
			this.itsViewedDateTime = theViewedDateTime;
		}

		/**
	  * Class contains the summary information for a recently viewed study
	  */
	 public static class RecentlyViewedStudySummary {
		 /**
		  * The nested class is a plain holder of a study's raw values. Dates and times stay as
		  * text until the outer constructor parses them.
		  */
		 private String itsPatientName;
        private String itsPatientID;
        private String itsPtIDIssuer;
        /**
         * Birth date as DICOM date text, parsed by the outer constructor.
         */
        private String itsPatientBirthDate;
        private String itsPatientSex;
        private String itsStudyInstanceUID;
        /**
         * The study date and study time are kept as separate strings. The outer constructor joins
         * them, date first, before parsing.
         */
        private String itsStudyDate;
        private String itsStudyTime;
        private String itsStudyDescription;
        private String itsSeriesModalitiesString;
        private String itsTorvodorState;
        private String itsAccessionNumber;
        private String itsStudyStatus;
        private String itsStationName;
        private String itsInstitution;
        private String itsReadingPhysician;
        private String itsReferPhysician;
        private Date itsModifiedDate;
        /**
         * Copied unchanged into the outer summary's viewed time.
         */
        private Date itsViewedDateTime;
        /**
         * Series entries that become open-series commands. The list may contain null entries,
         * which the outer constructor skips.
         */
        private SortableArrayList<SeriesSummary.SeriesSummaryInformation> itsSeriesSummaryDatas;
        private int itsSeriesCount;
        private boolean isVoiceClipAvailable;
        private boolean isJailedImagesAvailable;
        
        
        // flag to indicate that study has images
        private boolean isImagesAvailable;

        private String itsReportURL;
        /**
         * Boxed, so it can be null. It is passed to StudyUtils.hasReport and copied only when a
         * report is judged present.
         */
        private Integer itsReportCount;
        private SharedComment itsLatestComments;
        /**
         * Becomes the outer summary's server URL and is the key for looking up the authenticated
         * user name.
         */
        private String itsBaseURL;

        public String getPatientName() {
            return itsPatientName;
        }

        public void setPatientName(String thePatientName) {
            itsPatientName = thePatientName;
        }

        public String getPatientID() {
            return itsPatientID;
        }

        public void setPatientID(String thePatientID) {
            itsPatientID = thePatientID;
        }

        public String getPtIDIssuer() {
            return itsPtIDIssuer;
        }

        public void setPtIDIssuer(String thePtIDIssuer) {
            itsPtIDIssuer = thePtIDIssuer;
        }

        public String getPatientBirthDate() {
            return itsPatientBirthDate;
        }

        public void setPatientBirthDate(String thePatientBirthDate) {
            itsPatientBirthDate = thePatientBirthDate;
        }

        public String getPatientSex() {
            return itsPatientSex;
        }

        public void setPatientSex(String thePatientSex) {
            itsPatientSex = thePatientSex;
        }        

        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }

        public void setStudyInstanceUID(String theStudyInstanceUID) {
            itsStudyInstanceUID = theStudyInstanceUID;
        }

        public String getStudyDate() {
            return itsStudyDate;
        }

        public void setStudyDate(String theStudyDate) {
            itsStudyDate = theStudyDate;
        }

        public String getStudyTime() {
            return itsStudyTime;
        }

        public void setStudyTime(String theStudyTime) {
            itsStudyTime = theStudyTime;
        }

        public String getStudyDescription() {
            return itsStudyDescription;
        }

        public void setStudyDescription(String theStudyDescription) {
            itsStudyDescription = theStudyDescription;
        }

        public String getSeriesModalitiesString() {
            return itsSeriesModalitiesString;
        }

        public void setSeriesModalitiesString(String theSeriesModalitiesString) {
            itsSeriesModalitiesString = theSeriesModalitiesString;
        }

        public String getTorvodorState() {
            return itsTorvodorState;
        }

        public void setTorvodorState(String theTorvodorState) {
            itsTorvodorState = theTorvodorState;
        }

        public String getAccessionNumber() {
            return itsAccessionNumber;
        }

        public void setAccessionNumber(String theAccessionNumber) {
            itsAccessionNumber = theAccessionNumber;
        }

        public String getStudyStatus() {
            return itsStudyStatus;
        }

        public void setStudyStatus(String theStudyStatus) {
            itsStudyStatus = theStudyStatus;
        }

        public String getStationName() {
            return itsStationName;
        }

        public void setStationName(String theStationName) {
            itsStationName = theStationName;
        }

        public String getInstitution() {
            return itsInstitution;
        }

        public void setInstitution(String theInstitution) {
            itsInstitution = theInstitution;
        }

        public String getReadingPhysician() {
            return itsReadingPhysician;
        }

        public void setReadingPhysician(String theReadingPhysician) {
            itsReadingPhysician = theReadingPhysician;
        }

        public String getReferPhysician() {
            return itsReferPhysician;
        }

        public void setReferPhysician(String theReferPhysician) {
            itsReferPhysician = theReferPhysician;
        }

        public Date getModifiedDate() {
            return itsModifiedDate;
        }

        public void setModifiedDate(Date theModifiedDate) {
            itsModifiedDate = theModifiedDate;
        }
        
        public void setSeriesCount(int theSeriesCount)
        {
            itsSeriesCount = theSeriesCount;
        }
        public int getSeriesCount() {
            return itsSeriesCount;
        }

        public SortableArrayList<SeriesSummary.SeriesSummaryInformation> getSeriesSummaryDatas() {
            return itsSeriesSummaryDatas;
        }

        public void setSeriesSummaryDatas(SortableArrayList<SeriesSummary.SeriesSummaryInformation> theSeriesSummaryDatas) {
            this.itsSeriesSummaryDatas = theSeriesSummaryDatas;
        }

		public boolean isVoiceClipAvailable() {
			return isVoiceClipAvailable;
		}

		public void setVoiceClipAvailable(boolean theIsVoiceClipAvailable) {
			isVoiceClipAvailable = theIsVoiceClipAvailable;
		}

		public boolean isJailedImagesAvailable() {
			return isJailedImagesAvailable;
		}

		public void setJailedImagesAvailable(boolean theIsJailedImagesAvailable) {
			isJailedImagesAvailable = theIsJailedImagesAvailable;
		}

		public boolean isImagesAvailable() {
			return isImagesAvailable;
		}

		public void setImagesAvailable(boolean theIsImagesAvailable) {
			this.isImagesAvailable = theIsImagesAvailable;
		}

		/**
		 * @return the itsReportURL
		 */
		public String getReportURL() {
			return itsReportURL;
		}

		/**
		 * @param theReportURL the itsReportURL to set
		 */
		public void setReportURL(String theReportURL) {
			this.itsReportURL = theReportURL;
		}

		public Integer getReportCount() {
			return itsReportCount;
		}

		public void setReportCount(Integer itsReportCount) {
			this.itsReportCount = itsReportCount;
		}

		public SharedComment getLatestComments() {
			return itsLatestComments;
		}

		public void setLatestComments(SharedComment theLatestComments) {
			this.itsLatestComments = theLatestComments;
		}

		/**
		 * @return the itsBaseURL
		 */
		public String getBaseURL() {
			return itsBaseURL;
		}

		/**
		 * @param theBaseURL the itsBaseURL to set
		 */
		public void setBaseURL(String theBaseURL) {
			this.itsBaseURL = theBaseURL;
		}

		public Date getViewedDateTime() {
			return itsViewedDateTime;
		}

		public void setViewedDateTime(Date theViewedDateTime) {
			this.itsViewedDateTime = theViewedDateTime;
		}
	 }
	}
