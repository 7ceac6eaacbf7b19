/*
 * Sends a DICOM query (CFIND) or retrieve (CMOVE) request over a URLConnection and streams the
 * plain-text reply back to a listener on a background thread. The constructor fixes the request
 * type and the search fields. execute validates them through checkQueryParametersSet, which also
 * appends a '*' wildcard to the patient name, then starts executeQuery or executeRetrieve. Both of
 * those build the URL through getDICOMQueryRetriveURL and getQueryURLString, read the reply line
 * by line, report lines as progress and end with a FINISHED status. Query replies may hold study
 * blocks that parseStudyInfo turns into summaries, and stopQuery sets a shared flag that ends the
 * read loop between lines.
 */
package com.torvodor.viewer.synth.osc.query;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveStudySummary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class DICOMQueryRetrieve {

	// port number used by the sender to send the query to the server
	// this port number can be changed at any time , but sender and
	// server should be in sync with the port number.
	private static final int PORTNUMBER = 11099;

	private static Logger m_logger = Logger.getLogger(DICOMQueryRetrieve.class);

	/**
	 * Combines the summary's study date and study time in parseStudyInfo; the date part must have
	 * the yyyy-MM-dd form or parsing fails.
	 */
	private SimpleDateFormat studyDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Marker lines in a query reply: a line starting with the end marker stops reading, and the
	 * start marker is shown as "Start querying...".
	 */
	private static final String QUERY_RESULT_END = "Query_Result_End";

	private static final String QUERY_RESULT_START = "Query_Result_Start";

	/**
	 * Retrieve-reply counterparts of the query markers, used only by executeRetrieve.
	 */
	private String START_OF_MOVE = "START_OF_MOVE";

	private String END_OF_MOVE = "END_OF_MOVE";

	private String m_serverURL;

	private String m_hostAETitle;

	private String m_patientName;

	private String m_patientID;

	private String m_ptIDIssuer;

	private String m_accessionNumber;

	private String m_studyDate;

	/**
	 * Passed through as the useEAForHost parameter; when set, it also satisfies the host check in
	 * getQueryURLString in place of the host AE title.
	 */
	private String m_useEAForHost;

	/**
	 * Request types accepted by the constructor; any other value is rejected there.
	 */
	public static final int CFINDREQUEST = 0;

	public static final int CMOVEREQUEST = 1;

	/**
	 * Path and fixed parameters of the inner request, chosen from ITSQUERYURL or ITSRETRIVEURL by
	 * the request type.
	 */
	private String m_queryURL;

	/**
	 * Shared between the caller's thread, which sets it through stopQuery, and the worker thread,
	 * which clears it when it starts and when it ends.
	 */
	private boolean m_interrupt;

	private int m_typeOfRequest;

	private String m_studyUID = null;

	private String m_targetAE ;

	/**
	 * Servlet path appended to the server URL; the complete inner request URL, encoded, follows as
	 * the value of its URL parameter.
	 */
	private static String DICOMQRURL = "/servlet/com.torvodor.servlet.util.DICOMQueryRetrive?URL=";

	/**
	 * Both inner paths already carry a query string, so getQueryURLString adds each further
	 * parameter with a leading '&'.
	 */
	private static String ITSQUERYURL = "/dicomQuery?format=ascii&request=CFIND";

	private static String ITSRETRIVEURL = "/dicomQuery?format=ascii&request=CMOVE";

	/**
	 * Outcome of checkQueryParametersSet; the description holds the message for the user, and only
	 * ValidSearchCriteria lets execute go on.
	 */
	public static enum SearchCriteriaWarning{
		SelectSearchCriteria("Please check the search criteria, you need to set at least one criteria!"),
		MoreSearchCriteria("Please add more search filters."),
		ValidSearchCriteria("Valid");

		private String description;
		private SearchCriteriaWarning(String description) {
			this.description = description;
		}
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Only CFINDREQUEST and CMOVEREQUEST are accepted; the other values are stored as given and
	 * are checked only when execute runs.
	 */
	public DICOMQueryRetrieve(int theTypeOfRequest, String theServerURL,String theHostAE, String theTargetAE, String thePatientName, String thePatientID, String thePtIDIssuer,
			String theAccessionNumber, String theStudyDate, String theStudyInstanceUID,String useEAForHost) throws Exception{
		m_typeOfRequest = theTypeOfRequest;
		if(theTypeOfRequest == CFINDREQUEST) {
			m_queryURL = ITSQUERYURL;
		}else if(theTypeOfRequest == CMOVEREQUEST) {
			m_queryURL = ITSRETRIVEURL;
		}else {
			throw new IllegalArgumentException("Unsupported request found.");
		}
		m_serverURL = theServerURL;
		m_hostAETitle = theHostAE;
		m_targetAE = theTargetAE;
		m_patientID = thePatientID;
		m_ptIDIssuer = thePtIDIssuer;
		m_patientName = thePatientName;
		m_accessionNumber = theAccessionNumber;
		m_studyDate = theStudyDate;
		m_studyUID = theStudyInstanceUID;
		m_useEAForHost = useEAForHost;

	}

	/**
	 * Same as the full constructor with useEAForHost left null, so the host AE title is then
	 * required for getQueryURLString to succeed.
	 */
	public DICOMQueryRetrieve(int theTypeOfRequest, String theServerURL,String theHostAE, String theTargetAE, String thePatientName, String thePatientID, String thePtIDIssuer,
			String theAccessionNumber, String theStudyDate, String theStudyInstanceUID) throws Exception{
		this(theTypeOfRequest, theServerURL, theHostAE, theTargetAE, thePatientName, thePatientID, thePtIDIssuer, theAccessionNumber, theStudyDate, theStudyInstanceUID, null);

	}

	/**
	 * Returns as soon as the worker thread starts; progress, study summaries and the final status
	 * arrive through the listener on that thread. Only validation failures are thrown here, before
	 * any thread starts.
	 */
	public void execute(final DICOMQueryRetrieveListener theListener) throws Exception{

		 if (SearchCriteriaWarning.ValidSearchCriteria != checkQueryParametersSet() ){
			 throw new IllegalArgumentException("Query Parameters not set - Server URL: " + m_serverURL + " Host AE: " + m_hostAETitle
					 + " Patient ID: " + m_patientID  + " IPID: " + m_ptIDIssuer  + " Patient Name :" + m_patientName
					 + " Accession Number: " + m_accessionNumber + " Study Date: " + m_studyDate + " Study UID: " + m_studyUID +
					 " useEAForHost " + m_useEAForHost);
		 }
		 if(m_typeOfRequest == CFINDREQUEST) {
			 executeQuery(theListener);
		 }else if(m_typeOfRequest == CMOVEREQUEST) {
			 executeRetrieve(theListener);
		 }

	}

	private void executeRetrieve(final DICOMQueryRetrieveListener theListener) {

		Runnable queryThread = new Runnable() {
			@Override
			public void run() {
				InputSource anInputSource;
				InputStream aStream = null;
				BufferedInputStream aBufferedStream = null;
				BufferedReader aReader = null;
				String line = null;
				try {

					m_interrupt = false;

					// Any failure from here on, including a bad URL, an unreachable server or an
					// exception from getQueryURLString, is caught below and reported as a FINISHED
					// status with an error message.
					URL aURL= new URL(getDICOMQueryRetriveURL());
					URLConnection aConnection = aURL.openConnection();
					aConnection.setUseCaches(false);
					aConnection.setDoOutput(false);
					aConnection.setDoInput(true);

		            aStream = aConnection.getInputStream();
					if(aStream instanceof BufferedInputStream){
						anInputSource = new InputSource( aStream );
					}else{
						aBufferedStream = new BufferedInputStream(aStream);
						anInputSource = new InputSource( aBufferedStream );
					}

				   anInputSource.setSystemId( m_queryURL );
				   // Retrieve replies are decoded as UTF-8; the query path reads with windows-1252
				   // instead.
				   aReader = new BufferedReader(new java.io.InputStreamReader(aStream, "UTF-8"));

				   // The flag is checked only between lines, so stopQuery takes effect after the
				   // current readLine returns; end of stream or an END_OF_MOVE line also ends the
				   // loop.
				   while (!m_interrupt) {

					 line = aReader.readLine();
		   		     if(line == null || line.startsWith(END_OF_MOVE) ){
		   		    	 break;
		   		     }
		   		     // The START_OF_MOVE marker is replaced by a fixed message; every other line
		   		     // is forwarded verbatim as progress.
		   		     if(line == null || line.startsWith(START_OF_MOVE) ){
		   		    	theListener.updateQueryStatus("Start Retrieving...", DICOMQueryRetrieveListener.QueryStatus.PROGRESS) ;
		   		     }else{
		   		    	theListener.updateQueryStatus(line, DICOMQueryRetrieveListener.QueryStatus.PROGRESS) ;
		  		     }

				   }
				   // Sent alike after end of stream, an END_OF_MOVE line or a stop request, so the
				   // listener cannot tell these apart from the status.
				   theListener.updateQueryStatus("Finished", DICOMQueryRetrieveListener.QueryStatus.FINISHED) ;
				   m_interrupt = false;
				} catch (Exception theException) {
					theListener.updateQueryStatus("Exception occurred while querying the DICOM device ", DICOMQueryRetrieveListener.QueryStatus.FINISHED) ;
				    m_logger.error("Failed to perform DICOM query retrieve :",theException);
					m_interrupt = false;
			   } finally {
				   // Each close is tried separately so that a failure closing one stream does not
				   // skip the others.
				   if(aReader != null) {
					   try {
						   aReader.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the buffered reader stream :",theException);
					   }
				   }

				   if(aStream != null) {
					   try {
						   aStream.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the InputStream :",theException);
					   }
				   }

				   if(aBufferedStream != null) {
					   try {
						   aBufferedStream.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the BufferedInputStream :",theException);
					   }
				   }

			   }

			}
		};

		// A new thread is started on every call and nothing here tracks or joins it; all runs of
		// this instance share m_interrupt.
		Thread thread = new Thread( queryThread );
		thread.start( );
	}


	private void executeQuery(final DICOMQueryRetrieveListener theListener) {
		Runnable queryThread = new Runnable() {
			@Override
			public void run() {
				InputSource anInputSource;
				InputStream aStream = null;
				BufferedInputStream aBufferedStream = null;
				BufferedReader aReader = null;
				String line = null;
				try {

					m_interrupt = false;

					URL aURL= new URL(getDICOMQueryRetriveURL());
					URLConnection aConnection = aURL.openConnection();
					aConnection.setUseCaches( false );

					aConnection.setDoOutput( false);
					aConnection.setDoInput( true);

		            aStream = aConnection.getInputStream();
					if(aStream instanceof BufferedInputStream){
						anInputSource = new InputSource( aStream );
					}else{
						aBufferedStream = new BufferedInputStream( aStream );
						anInputSource = new InputSource( aBufferedStream );
					}

				   anInputSource.setSystemId( DICOMQRURL );
				   // Query replies are decoded as windows-1252, unlike retrieve replies.
				   aReader = new BufferedReader(new java.io.InputStreamReader( aStream, "windows-1252"));

				   // Ends on the stop flag, at end of stream, or on a line starting with
				   // Query_Result_End.
				   while (!m_interrupt) {
					 line = aReader.readLine();
		   		     if(line == null || line.startsWith(QUERY_RESULT_END) ){
		   		    	 break;
		   		     }
		   		    // A Study_Start line hands the reader to parseStudyInfo, which consumes lines
		   		    // up to Study_End; the Study_Start line itself still falls through and is
		   		    // forwarded as progress below.
		   		    if(line.startsWith("Study_Start")) {
		   		    	DICOMQueryRetrieveStudySummary studySummary = parseStudyInfo(aReader);
		   		    	if(studySummary != null) {
		   		    		theListener.studyRetrieved(studySummary);
		   		    	}
		   		    }
		   		     if(line == null || line.startsWith(QUERY_RESULT_START) ){
		   		    	theListener.updateQueryStatus("Start querying...", DICOMQueryRetrieveListener.QueryStatus.PROGRESS) ;
		   		     }else{
		   		    	theListener.updateQueryStatus(line, DICOMQueryRetrieveListener.QueryStatus.PROGRESS) ;
		  		     }
				   }
				   // Query finished update the status to the handler
				   theListener.updateQueryStatus("Finished", DICOMQueryRetrieveListener.QueryStatus.FINISHED) ;
				   m_interrupt = false;
				} catch (Exception theException) {
					theListener.updateQueryStatus("Exception occurred while querying the DICOM device ", DICOMQueryRetrieveListener.QueryStatus.FINISHED) ;
				    m_logger.error("Failed to perform DICOM query retrieve :",theException);
					m_interrupt = false;
			   } finally {
				   if(aReader != null) {
					   try {
						   aReader.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the buffered reader stream :",theException);
					   }
				   }

				   if(aStream != null) {
					   try {
						   aStream.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the input stream :",theException);
					   }
				   }

				   if(aBufferedStream != null) {
					   try {
						   aBufferedStream.close();
					   }catch (Exception theException) {
						   m_logger.error("Failed to close the BufferedInputStream :",theException);
					   }
				   }
			   }

			}
		};

		Thread thread = new Thread( queryThread );
		thread.start( );

	}

	/**
	 * Reads key:value lines from the reader's current position until a Study_End line or end of
	 * stream, so the caller's loop resumes after the block. The returned summary is never null,
	 * but it may carry only the fields whose lines were present.
	 */
	public DICOMQueryRetrieveStudySummary parseStudyInfo(BufferedReader theBufferReader) throws IOException, Exception{
		DICOMQueryRetrieveStudySummary studySummary = new DICOMQueryRetrieveStudySummary();

		while(true) {
			String line = theBufferReader.readLine();
			if(line == null) {
				break;
			}
			if(line.startsWith("Study_End")) {
				break;
			}else {
	    		// Splitting on ':' drops trailing empty parts, so a line with no colon, or with
	    		// nothing after its only colon, gives one part and is skipped. With more than two
	    		// parts the value is everything after the first colon, so Key:10:30:00 gives key
	    		// Key and value 10:30:00.
	    		String[] strings = line.split(":");
	    		if(strings != null & strings.length == 2) {
	    			studySummary.setValue(strings[0],strings[1]);
	    		}else if(strings != null & strings.length > 2) {
	    			studySummary.setValue(strings[0], line.substring(line.indexOf(":")+1));
	    		}
			}

		}

		// Set the study date and time.
		try {
			String studyTime = studySummary.getStudyTime();
			// A missing or empty time becomes midnight, so a study with only a date can still be
			// parsed.
			if(StringUtils.isNullOrEmpty(studyTime)) {
				studyTime = "00:00:00";
			}
			// Construct the study date and time in the local timezone.
			studySummary.setStudyDateAndTime(studyDateFormat.parse(studySummary.getStudyDate() + " " + studyTime));
		} catch (ParseException parseException) {
			// A bad or missing date is only logged, because a missing date yields the text null
			// before the time; the summary is still returned without a combined date and time.
			m_logger.error("Unable to parse study date", parseException);
		}
		return studySummary;
	}

	/**
	 * Wraps the inner request from getQueryURLString in the servlet URL on the configured server,
	 * unchanged in scheme and port, with the inner URL form-encoded as UTF-8. The full URL,
	 * including the patient search values, is logged at info level.
	 */
	private String getDICOMQueryRetriveURL() throws Exception {
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(m_serverURL);
		theBuffer.append(DICOMQRURL);
		theBuffer.append(URLEncoder.encode(getQueryURLString(),"UTF-8"));
		m_logger.info(theBuffer);
		return theBuffer.toString();
	}

	private String getQueryURLString() throws Exception {

		// This and the criteria exception below surface inside the worker thread and reach the
		// listener as an error status, not the caller of execute.
		if((m_useEAForHost == null && m_hostAETitle == null) || m_serverURL == null || m_queryURL == null)
			throw new Exception("Invalid host AE /server name /Query URL.  ");

		String aServerURL = m_serverURL;

		// The inner request always uses plain http on the fixed PORTNUMBER, whatever scheme and
		// port the configured server URL has.
		if(aServerURL.startsWith("https")){
			aServerURL =  m_serverURL.replaceFirst("https", "http");
		}

		int portIndex = aServerURL.indexOf(":",aServerURL.indexOf(":") + 1);
		if(portIndex > 0){
			aServerURL = aServerURL.substring(0,portIndex);
		}

		aServerURL = aServerURL + ":" + PORTNUMBER;
		// Only these five fields count here; a study UID or target AE on its own does not satisfy
		// this check.
		if(m_patientID == null && m_patientName == null && m_ptIDIssuer == null &&
				m_studyDate == null && m_accessionNumber == null)
			throw new Exception("Invalid search criteria");

	    String encodedAccessionNumber = null;
	    String encodedPatientName = null;
	    String encodedPateinetID = null;
	    String encodedPtIDIssuer = null;
	    String encodedStudyDate = null;
	    String encodedHostAE = null;
	    String encodedTargetAE = null;
	    String encodedStudyUID = null;
	    String encodeduseEAForHost = null;

		// Only non-null, non-empty values are encoded; the rest stay null and their parameters are
		// left out of the URL.
		try {
			if(m_patientName != null && m_patientName.length() > 0)
				encodedPatientName = URLEncoder.encode(m_patientName,"UTF-8");
			if(m_accessionNumber != null && m_accessionNumber.length() > 0)
				encodedAccessionNumber = URLEncoder.encode(m_accessionNumber,"UTF-8");
			if(m_patientID != null && m_patientID.length() > 0)
				encodedPateinetID = URLEncoder.encode(m_patientID, "UTF-8");
			if(m_ptIDIssuer != null && m_ptIDIssuer.length() > 0)
				encodedPtIDIssuer = URLEncoder.encode(m_ptIDIssuer, "UTF-8");
			if(m_studyDate != null && m_studyDate.length() > 0)
				encodedStudyDate = URLEncoder.encode(m_studyDate, "UTF-8");
			if(m_hostAETitle != null && m_hostAETitle.length() > 0)
				encodedHostAE = URLEncoder.encode(m_hostAETitle, "UTF-8");
			if(m_targetAE != null && m_targetAE.length() > 0)
				encodedTargetAE = URLEncoder.encode(m_targetAE, "UTF-8");
			if(m_studyUID != null && m_studyUID.length() > 0)
				encodedStudyUID = URLEncoder.encode(m_studyUID, "UTF-8");
			if(m_useEAForHost != null && m_useEAForHost.length() > 0)
				encodeduseEAForHost = URLEncoder.encode(m_useEAForHost, "UTF-8");
		} catch (UnsupportedEncodingException anException) {
			throw (MalformedURLException) new MalformedURLException("URLEncoder.encode(searchString, \"UTF-8\") failed").initCause(anException);
		}
		// Parameters are appended in this fixed order, each only when present; host AE A with
		// patient name SMITH* gives ...request=CFIND&hostAETitle=A&patientName=SMITH*.
		StringBuffer theBuffer = new StringBuffer();
		theBuffer.append(aServerURL);
		theBuffer.append(m_queryURL);
		if(encodedHostAE != null) {
			theBuffer.append("&hostAETitle=");
			theBuffer.append(encodedHostAE);
		}
		if(encodedTargetAE != null) {
			theBuffer.append("&targetAETitle=");
			theBuffer.append(encodedTargetAE);
		}
		if(encodedStudyUID != null) {
			theBuffer.append("&studyUID=");
			theBuffer.append(encodedStudyUID);
		}
		if(encodedPateinetID != null) {
			theBuffer.append("&patientID=");
			theBuffer.append(encodedPateinetID);
		}
		if(encodedPtIDIssuer != null) {
			theBuffer.append("&ptIDIssuer=");
			theBuffer.append(encodedPtIDIssuer);
		}
		if(encodedPatientName != null) {
			theBuffer.append("&patientName=");
			theBuffer.append(encodedPatientName);
		}
		if(encodedStudyDate != null) {
			theBuffer.append("&studyDate=");
			theBuffer.append(encodedStudyDate);
		}
		if(encodedAccessionNumber != null) {
			theBuffer.append("&accessionNumber=");
			theBuffer.append(encodedAccessionNumber);
		}
		if(encodeduseEAForHost != null) {
			theBuffer.append("&useEAForHost=");
			theBuffer.append(encodeduseEAForHost);
		}

		return theBuffer.toString();

	}

	/**
	 * Valid requires a non-empty host AE title or server URL, plus at least one of patient ID,
	 * study date, accession number or patient name. An issuer of patient ID on its own yields
	 * MoreSearchCriteria, and no criteria at all yields SelectSearchCriteria.
	 */
	public SearchCriteriaWarning checkQueryParametersSet() {

		SearchCriteriaWarning searchCriteriaWarning = SearchCriteriaWarning.SelectSearchCriteria;
		if (!(StringUtils.isNullOrEmpty(m_hostAETitle) && StringUtils.isNullOrEmpty(m_serverURL))) {

			if (StringUtils.isNullOrEmpty(m_patientID) && StringUtils.isNullOrEmpty(m_studyDate)
					&& StringUtils.isNullOrEmpty(m_accessionNumber) && StringUtils.isNullOrEmpty(m_patientName)) {
				if (!StringUtils.isNullOrEmpty(m_ptIDIssuer)) {
					searchCriteriaWarning = SearchCriteriaWarning.MoreSearchCriteria;
				}
			} else {
				searchCriteriaWarning = SearchCriteriaWarning.ValidSearchCriteria;
			}
		}

		// A side effect on every call: a name without any '*' gets one appended, so SMITH becomes
		// SMITH* while SM*TH stays as is, and repeated calls add it only once.
		if (!StringUtils.isNullOrEmpty(m_patientName)) {
			if(m_patientName.indexOf('*') == -1)
				m_patientName = m_patientName + "*";
		}
		return searchCriteriaWarning;
	}


	/**
	 * Only sets the flag; the worker sees it after its next line read and then still reports
	 * Finished.
	 */
	public void stopQuery(){
		if(!m_interrupt)
			m_interrupt = true;
	}

}
