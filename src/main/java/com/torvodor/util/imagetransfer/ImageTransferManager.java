package com.torvodor.util.imagetransfer;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.util.XMLUtils;
import com.zennerel.mcw.MCfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ImageTransferManager class includes the methods and logic to manage image 
 * transfer of DICOM objects to the InsertFile servlet of a remote server, and to query
 * the status of the queued transfers.
 *
 */
public class ImageTransferManager
{
    /**
     * Used as the write offset. Each chunk is written from the start of the buffer.
     */
    private static final int ZERO_VALUE = 0;

    private static final String CD_DATASOURCE_PARAM = "CD";

    private static final Logger itsLogger = Logger.getLogger(ImageTransferManager.class);

    /**
     * The host name is sent as targetDirectory and, normalized and cut to 16 characters, as
     * aeTitle. It stays "unknown" if the local host cannot be resolved.
     */
    private String itsSourceHostName = "unknown";

    private String itsTargetBaseURL;

    private String itsUserName;

    private String itsPassword;

    private String dataSource;

    /**
     * The registry is static, so a listener added once hears transfers from every
     * ImageTransferManager instance.
     */
    private static ImageTransferListenerRegistry itsListenerRegistry = new ImageTransferListenerRegistry();

    /**
     * Constructor for ImageTransferManager class
     * @param theTargetBaseURL the base URL of the image destination
     */
    public ImageTransferManager(String theTargetBaseURL)
    {
	this(theTargetBaseURL, null, null);
    }

    /**
     * Constructor for ImageTransferManager class
     * @param theTargetBaseURL base URL of the image destination
     * @param theUserName user name for access to the image destination
     * @param thePassword password for access to the image destination
     */
    public ImageTransferManager(String theTargetBaseURL, String theUserName, String thePassword)
    {
	// A null base URL becomes "/" and one without a trailing slash gets one, e.g. "base/app"
	// becomes "base/app/". The servlet path is then appended directly.
	try
	{
	    itsSourceHostName = InetAddress.getLocalHost().getHostName();
	}
	catch (UnknownHostException e)
	{
	    itsSourceHostName = "unknown";
	}

	// An ending '/' is required in the base URL
	itsTargetBaseURL = (theTargetBaseURL == null) ? "/" : (theTargetBaseURL.endsWith("/") ? theTargetBaseURL
		: theTargetBaseURL + "/");
	itsUserName = theUserName;
	itsPassword = thePassword;
	// Stays null until setCDDataSource is called. Null or empty means no dataSource parameter is
	// sent.
	this.dataSource = null;
    }

    /**
     * SetUserName sets the user name required for URL connectivity to a destination
     * @param theUserName the user name string 
     */
    public void setUserName(String theUserName)
    {
	itsUserName = theUserName;
    }

    /**
     * SetPassword sets the password required for URL connectivity to a destination
     * @param thePassword the password string
     */
    public void setPassword(String thePassword)
    {
	itsPassword = thePassword;
    }

    /**
     * GetUserCredentials returns the user name and password used for URL connections 
     * @return a String of the user name and password used for URL connections
     */
    private String getUserCredentials()
    {
	// Credentials are built only when both name and password are non-empty, e.g. "u" and "p" give
	// "u:p". Otherwise null is passed to setBasicAuthIfNoCookie.
	return ((itsUserName != null) && (itsUserName.length() > 0) && (itsPassword != null) && (itsPassword.length() > 0)) ? itsUserName
		+ ":" + itsPassword
		: null;
    }

    /**
     * TransferDicomMCfile transfers a DICOM object to the servlet com.torvodor.servlet.telmed.InsertFile 
     * by attaching Tag parameters like Patient Name, Patient ID, Accession, Modality, etc related to the file to be 
     * transferred. This method writes the file as application/octet-stream to the connection output stream and 
     * notifies the listeners at the end of a successful transfer.
     * @param theMcfile is the DICOM object that is to be transferred to a destination
     * @return a queue ID of the transfer for future use by the sending source, or null if theMcfile is null
     * @throws Exception if transfer fails
     */
    public String transferDicomMCfile(MCfile theMcfile) throws Exception
    {
	// A null file returns null without contacting the server. Callers also get null when the
	// server replies OK without a QueueID value.
	if (theMcfile != null)
	{
	    String aStudyInstanceUid = theMcfile.getStringValue(0x20000D, 0);
	    String aPatientName = theMcfile.getStringValue(0x100010, 0);
	    String aPatientId = theMcfile.getStringValue(0x100020, 0);
	    String anAccessionNumber = theMcfile.getStringValue(0x80050, 0);
	    String aModality = theMcfile.getStringValue(0x80060, 0);
	    String aSopInstanceUid = theMcfile.getStringValue(0x80018, 0);
	    // The issuer is passed as null, so this path never sends ptIDIssuer, and it never sends
	    // origSopInstanceUid.
	    String anUrlString = constructURLString(aPatientName, aPatientId, null, anAccessionNumber, aModality,
		    aSopInstanceUid, aStudyInstanceUid);
	    WritableByteChannel aChannel = null;
	    URL aUrl = new URL(anUrlString);
	    HttpURLConnection aUrlConnection = (HttpURLConnection) aUrl.openConnection();
	    aUrlConnection.setDoOutput(true);
	    aUrlConnection.setUseCaches(false);
	    aUrlConnection.setRequestMethod("POST");
	    AuthenticationUtils.setBasicAuthIfNoCookie(getUserCredentials(), aUrlConnection);
	    aUrlConnection.setRequestProperty("Content-Type", "application/octet-stream");
	    aUrlConnection.setRequestProperty("Content-Length", Integer.toString(theMcfile.size()));
	    OutputStream anOutputStream = aUrlConnection.getOutputStream();
	    aChannel = Channels.newChannel(anOutputStream);
	    theMcfile.writeP10File(aChannel);

	    // The body must be finished and the stream closed before the response code is read.
	    if (anOutputStream != null)
	    {
		anOutputStream.close();
	    }

	    if (aUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
	    {
		throw new Exception("Failed to send file via " + anUrlString + ". HTTP response code is "
			+ aUrlConnection.getResponseCode());
	    }
	    else
	    {
		// Listeners are notified only after HTTP 200 and an InsertFile reply with Status OK. Every
		// other outcome throws before notification.
		String aQueueID = loadQueueID(aUrlConnection, anUrlString.toString());
		itsListenerRegistry
			.notifyListeners(new ImageTransferEventObject(this, aStudyInstanceUid, aSopInstanceUid,
				itsTargetBaseURL, aQueueID, aPatientId, anAccessionNumber));
		return aQueueID;
	    }
	}
	else
	    return null;
    }

    /**
     * ConstructURLString builds the URL path for the REST call 
     * 
     * @param thePatientName String version of Patient Name tag
     * @param thePatientId String version of Patient ID tag
     * @param thePtIDIssuer String version of Patient ID Issuer tag
     * @param theAccessionNumber String version of Accession Number tag
     * @param theModality String version of Modality tag
     * @param theSopInstanceUid String version of SOP Instance UID tag
     * @param theStudyInstanceUid String version of Study Instance UID tag
     * @return a String version of the URL that will be called 
     */
    private String constructURLString(String thePatientName, String thePatientId, String thePtIDIssuer,
	    String theAccessionNumber, String theModality, String theSopInstanceUid, String theStudyInstanceUid)
    {
	// Each value is URL-encoded. Null values are left out of the query rather than sent empty.
	StringBuilder anURLStringBuilder = new StringBuilder();
	anURLStringBuilder.append(itsTargetBaseURL);
	anURLStringBuilder.append("servlet/com.torvodor.servlet.telmed.InsertFile?targetDirectory=");
	anURLStringBuilder.append(URLEncoderUTF8.encode(itsSourceHostName));

	if (thePatientName != null)
	{
	    anURLStringBuilder.append("&patientName=").append(URLEncoderUTF8.encode(thePatientName));
	}
	if (thePatientId != null)
	{
	    anURLStringBuilder.append("&patientId=").append(URLEncoderUTF8.encode(thePatientId));
	}
	if (thePtIDIssuer != null)
	{
	    anURLStringBuilder.append("&ptIDIssuer=").append(URLEncoderUTF8.encode(thePtIDIssuer));
	}
	if (theAccessionNumber != null)
	{
	    anURLStringBuilder.append("&accession=").append(URLEncoderUTF8.encode(theAccessionNumber));
	}
	if (theModality != null)
	{
	    anURLStringBuilder.append("&modality=").append(URLEncoderUTF8.encode(theModality));
	}
	if (theSopInstanceUid != null)
	{
	    anURLStringBuilder.append("&sopInstanceUid=").append(URLEncoderUTF8.encode(theSopInstanceUid));
	}
	if (theStudyInstanceUid != null)
	{
	    anURLStringBuilder.append("&studyInstanceUid=").append(URLEncoderUTF8.encode(theStudyInstanceUid));
	}

	// Truncated to 16 characters, the DICOM limit for an AE title. A 20-character host name keeps
	// only its first 16.
	String anAETitle = NameFormatUtilities.normalizeExceptNullAndEmpty(itsSourceHostName);
	if (anAETitle.length() > 16)
	{
	    anAETitle = anAETitle.substring(0, 16);
	}
	if (anAETitle != null)
	{
	    anURLStringBuilder.append("&aeTitle=").append(URLEncoderUTF8.encode(anAETitle));
	}

	// Appended only after setCDDataSource(true). setCDDataSource(false) stores "", which is
	// skipped here.
	if (!StringUtils.isNullOrEmpty(dataSource))
	{
	    anURLStringBuilder.append("&dataSource=").append(URLEncoderUTF8.encode(dataSource));
	}

	return anURLStringBuilder.toString();
    }

    /**
     * 
     * TransferDICOMFile handles the transfer of a DICOM file to the InsertFile servlet 
     * for storage and placement on the destination server
     * @param theSourceFile input file that is to be transferred to the destination
     * @param theStudyInstanceUid Study Instance UID tag used in InsertFile placement
     * @param thePatientName Patient Name tag used in InsertFile placement
     * @param thePatientId Patient ID tag used in InsertFile placement
     * @param thePtIDIssuer patient ID Issuer  tag used in InsertFile placement 
     * @param theAccessionNumber Accession Number tag used in InsertFile placement
     * @param theModality Modality tag used in InsertFile placement
     * @param theSopInstanceUid SOP Instance UID tag used in InsertFile placement 
     * @param theOrigSopInstanceUid Original SOP Instance UID tag used in InsertFile placement 
     * @return a String version of the queue ID for future reference by the sending source
     * @throws Exception if the file cannot be read or the transfer fails
     */
    public String transferDICOMFile(File theSourceFile, String theStudyInstanceUid, String thePatientName,
	    String thePatientId, String thePtIDIssuer, String theAccessionNumber, String theModality,
	    String theSopInstanceUid, String theOrigSopInstanceUid) throws Exception
    {
	// Checks run before any UID lookup or connection, so a bad file never opens a request.
	if (theSourceFile == null)
	{
	    throw new NullPointerException("The parameter is null.");
	}
	if (!theSourceFile.exists())
	{
	    throw new FileNotFoundException("The source file " + theSourceFile.getAbsolutePath() + " does not exist.");
	}
	// Missing UIDs are read from the file itself
	if ((theStudyInstanceUid == null) || (theSopInstanceUid == null))
	{
	    // The file is parsed only when a UID is missing. freeInstance in the finally block
	    // releases it even when opening succeeded but reading a UID throws.
	    DICOMDataObjectProxy aDDO = null;
	    try
	    {
		try
		{
		    aDDO = new ReadOnlyDICOMDataObjectProxy(theSourceFile.getAbsolutePath(), 32, 14,
			    DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(), null, false);
		}
		catch (Exception anException)
		{
		    // The original error is logged and kept as the cause. Nothing is sent for this file.
		    Exception aThrownException = new Exception(
			    "Study Instance UID received is null. Unable to load demographic information from file "
				    + theSourceFile + " to retrieve Study Instance UID. Not transferring this file.");
		    itsLogger.error(aThrownException.getMessage(), anException);
		    aThrownException.initCause(anException);
		    throw aThrownException;

		}

		try
		{
		    if (theStudyInstanceUid == null)
		    {
			// Only a missing UID is taken from the file. A caller-supplied value is used even if
			// it differs from the file's.
			theStudyInstanceUid = aDDO.getString("StudyInstanceUID");
		    }

		    if (theSopInstanceUid == null)
		    {
			theSopInstanceUid = aDDO.getString("SOPInstanceUID");
		    }

		}
		catch (Exception anException)
		{
		    Exception aThrownException = new Exception(
			    "Study Instance UID received is null. Unable to retrieve Study Instance UID from file "
				    + theSourceFile + ". Not transferring this file.");
		    itsLogger.error(aThrownException.getMessage(), anException);
		    aThrownException.initCause(anException);
		    throw aThrownException;
		}
	    }
	    finally
	    {
		if (aDDO != null)
		{
		    aDDO.freeInstance();
		}
	    }
	}

	StringBuilder anURLStringBuilder = new StringBuilder();
	anURLStringBuilder.append(itsTargetBaseURL);
	anURLStringBuilder.append("servlet/com.torvodor.servlet.telmed.InsertFile?targetDirectory=");
	anURLStringBuilder.append(URLEncoderUTF8.encode(itsSourceHostName));

	// Append the optional patient demographic information
	if (theStudyInstanceUid != null)
	{
	    anURLStringBuilder.append("&studyInstanceUid=").append(URLEncoderUTF8.encode(theStudyInstanceUid));
	}
	if (thePatientName != null)
	{
	    anURLStringBuilder.append("&patientName=").append(URLEncoderUTF8.encode(thePatientName));
	}
	if (thePatientId != null)
	{
	    anURLStringBuilder.append("&patientId=").append(URLEncoderUTF8.encode(thePatientId));
	}
	if (thePtIDIssuer != null)
	{
	    anURLStringBuilder.append("&ptIDIssuer=").append(URLEncoderUTF8.encode(thePtIDIssuer));
	}
	if (theAccessionNumber != null)
	{
	    anURLStringBuilder.append("&accession=").append(URLEncoderUTF8.encode(theAccessionNumber));
	}
	if (theModality != null)
	{
	    anURLStringBuilder.append("&modality=").append(URLEncoderUTF8.encode(theModality));
	}
	if (theSopInstanceUid != null)
	{
	    anURLStringBuilder.append("&sopInstanceUid=").append(URLEncoderUTF8.encode(theSopInstanceUid));
	}
	if (theOrigSopInstanceUid != null)
	{
	    anURLStringBuilder.append("&origSopInstanceUid=").append(URLEncoderUTF8.encode(theOrigSopInstanceUid));
	}
	String anAETitle = NameFormatUtilities.normalizeExceptNullAndEmpty(itsSourceHostName);
	if (anAETitle.length() > 16)
	{
	    anAETitle = anAETitle.substring(0, 16);
	}
	if (anAETitle != null)
	{
	    anURLStringBuilder.append("&aeTitle=").append(URLEncoderUTF8.encode(anAETitle));
	}

	if (!StringUtils.isNullOrEmpty(dataSource))
	{
	    anURLStringBuilder.append("&dataSource=").append(URLEncoderUTF8.encode(dataSource));
	}

	// Now construct the URL
	String anURLString = anURLStringBuilder.toString();
	URL aUrl = new URL(anURLString);
	HttpURLConnection aUrlConnection = (HttpURLConnection) aUrl.openConnection();
	aUrlConnection.setDoOutput(true);
	aUrlConnection.setUseCaches(false);

	aUrlConnection.setRequestMethod("POST");
	AuthenticationUtils.setBasicAuthIfNoCookie(getUserCredentials(), aUrlConnection);
	aUrlConnection.setRequestProperty("Content-Type", "application/octet-stream");
	// The length is cast to int, so this path covers files up to Integer.MAX_VALUE bytes. Exactly
	// len bytes must be written or the request fails.
	int len = (int) theSourceFile.length();// The file length is used for fixed-length streaming mode
	// Fixed-length streaming sends the body as it is written, so the whole file is never held in
	// memory.
	aUrlConnection.setFixedLengthStreamingMode(len);
	OutputStream anOutputStream = aUrlConnection.getOutputStream();
	FileInputStream aFileInputStream = null;
	byte[] aBuffer = null;
	try
	{
	    aFileInputStream = new FileInputStream(theSourceFile);
	    int aBytesRead;
	    // The file is copied in 10240-byte chunks. read returns -1 at end of file, which ends the
	    // loop.
	    aBuffer = new byte[10240];
	    while ((aBytesRead = aFileInputStream.read(aBuffer)) > 0)
	    {
		anOutputStream.write(aBuffer, ZERO_VALUE, aBytesRead);
		anOutputStream.flush();
	    }
	}
	finally
	{
	    // Both streams are closed even when a read or write throws. Closing the output completes
	    // the body before the response code is read.
	    if (aFileInputStream != null)
	    {
		aFileInputStream.close();
	    }
	    if (anOutputStream != null)
	    {
		anOutputStream.close();
	    }
	}

	if (aUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
	{
	    throw new Exception("Failed to send file via " + anURLString + ". HTTP response code is "
		    + aUrlConnection.getResponseCode());
	}
	// The response code only proves HTTP delivery. loadQueueID still throws unless the body is an
	// InsertFile reply with Status OK.
	String aQueueID = loadQueueID(aUrlConnection, anURLString);
	itsListenerRegistry.notifyListeners(new ImageTransferEventObject(this, theStudyInstanceUid, theSopInstanceUid,
		itsTargetBaseURL, aQueueID, thePatientId, theAccessionNumber));
	return aQueueID;
    }

    /**
     * LoadQueueID loads the queue ID of the transferred file into a String for future reference by the sending 
     * source. Closing of the connection stream is handled in the method.
     * @param aUrlConnection is the HTTP connection that facilitates the transfer
     * @param theUrlString is the URL string of to connect and indicate a destination
     * @return the QueueID that the transferred file has been assigned
     * @throws Exception if the response is not an InsertFile response or its status is not OK
     */
    private String loadQueueID(HttpURLConnection aUrlConnection, String theUrlString) throws Exception
    {
	// Returns null when the reply is OK but has no QueueID element or it is empty. A repeated
	// element overwrites the earlier value.
	String aQueueID = null;
	InputStream anInputStream = null;
	try
	{
	    anInputStream = aUrlConnection.getInputStream();
	    Document aDoc = XMLUtils.getDocument(anInputStream);

	    Element anElement = aDoc.getDocumentElement();
	    String aTagName = anElement.getTagName();
	    // The root element must be exactly InsertFile. Any other document fails even when the HTTP
	    // status was 200.
	    if (!aTagName.equals("InsertFile"))
	    {
		throw new Exception("Failed to get correct response from remote server. URL = " + theUrlString);
	    }

	    String aStatus = null;
	    String anErrorMessage = null;
	    Node aNode = anElement;
	    NodeList nodeList = aNode.getChildNodes();
	    // Reads the Status, ErrorMessage and QueueID child elements of the response
	    for (int anIndex = 0; anIndex < nodeList.getLength(); anIndex++)
	    {
		Node aStatusNode = nodeList.item(anIndex);
		int aNodeType = aStatusNode.getNodeType();
		if (aNodeType == Node.ELEMENT_NODE)
		{
		    Element aStatusElement = (Element) aStatusNode;
		    String aStatusElementTagName = aStatusElement.getTagName();
		    // Only the first child's value is used. For text content that is the text; for a
		    // nested element getNodeValue gives null.
		    Node aFirstChild = aStatusElement.getFirstChild();
		    if (aStatusElementTagName.equals("Status"))
		    {
			if (aFirstChild != null)
			{
			    aStatus = aFirstChild.getNodeValue();
			}
		    }
		    else if (aStatusElementTagName.equals("ErrorMessage"))
		    {
			if (aFirstChild != null)
			{
			    anErrorMessage = aFirstChild.getNodeValue();
			}
		    }
		    else if (aStatusElementTagName.equals("QueueID"))
		    {
			if (aFirstChild != null)
			{
			    aQueueID = aFirstChild.getNodeValue();
			}
		    }
		}
	    }

	    // A missing Status counts as failure. The match is exact and case-sensitive, so "ok"
	    // fails. The error message may be null.
	    if (!"OK".equals(aStatus))
	    {
		throw new Exception("Failed to transfer file via " + theUrlString + ": " + anErrorMessage);
	    }

	}
	finally
	{
	    // The response stream is closed whether parsing succeeds or throws.
	    if (anInputStream != null)
	    {
		anInputStream.close();
	    }
	}

	return aQueueID;
    }

    /**
     * GetQueueEntryStatus called to determine the status of a returned queue ID. This function also handles
     * closing of the connection stream. 
     * @param queueID is the queue ID of the transferred file returned from the destination server
     * @param studyInstanceUID the study instance UID of the transferred study
     * @return data structure that returns the Queued ID, Status, and Error Message for further processing
     * @throws Exception if the response is not an InsertFileQueue response or the queue IDs don't match
     */
    public ImageTransferQueueStatus getQueueEntryStatus(String queueID, String studyInstanceUID) throws Exception
    {
	// Null, empty and whitespace-only queue IDs are rejected before any request is made.
	if (queueID == null || queueID.trim().length() == 0)
	{
	    throw new NullPointerException("The parameter is null or empty: " + queueID);
	}

	StringBuilder anURLStringBuilder = new StringBuilder();
	anURLStringBuilder.append(itsTargetBaseURL);
	anURLStringBuilder.append("servlet/com.torvodor.servlet.telmed.QueryInsertFileQueue?queueID=");
	anURLStringBuilder.append(URLEncoderUTF8.encode(queueID));

	// Optional. The parameter is named studyInstanceUID here, while the insert URL uses
	// studyInstanceUid.
	if (studyInstanceUID != null)
	{
	    anURLStringBuilder.append("&studyInstanceUID=").append(URLEncoderUTF8.encode(studyInstanceUID));
	}
	String aUrlString = anURLStringBuilder.toString();
	URL aUrl = new URL(aUrlString);
	HttpURLConnection aUrlConnection = (HttpURLConnection) aUrl.openConnection();
	aUrlConnection.setUseCaches(false);
	aUrlConnection.setRequestMethod("GET");
	AuthenticationUtils.setBasicAuthIfNoCookie(getUserCredentials(), aUrlConnection);
	aUrlConnection.connect();
	// For a response code of 400 or above, getInputStream throws IOException, so HTTP errors
	// surface here rather than as a queue status.
	InputStream anInputStream = aUrlConnection.getInputStream();
	try
	{
	    Document aDoc = XMLUtils.getDocument(anInputStream);

	    Element anElement = aDoc.getDocumentElement();
	    String aTagName = anElement.getTagName();
	    // The root must be InsertFileQueue. The InsertFile reply format used by loadQueueID is
	    // rejected here.
	    if (!aTagName.equals("InsertFileQueue"))
	    {
		throw new Exception("Failed to get correct response from remote server. URL = " + aUrlString);
	    }

	    String aQueueID = null;
	    String aStatus = null;
	    String anErrorMessage = null;

	    // Reads the Status, ErrorMessage and QueueID child elements of the response
	    Node aNode = anElement;
	    NodeList nodeList = aNode.getChildNodes();
	    for (int anIndex = 0; anIndex < nodeList.getLength(); anIndex++)
	    {
		Node aStatusNode = nodeList.item(anIndex);
		int aNodeType = aStatusNode.getNodeType();
		if (aNodeType == Node.ELEMENT_NODE)
		{
		    Element aStatusElement = (Element) aStatusNode;
		    String aStatusElementTagName = aStatusElement.getTagName();
		    Node aFirstChild = aStatusElement.getFirstChild();
		    if (aStatusElementTagName.equals("Status"))
		    {
			if (aFirstChild != null)
			{
			    aStatus = aFirstChild.getNodeValue();
			}
		    }
		    else if (aStatusElementTagName.equals("ErrorMessage"))
		    {
			if (aFirstChild != null)
			{
			    anErrorMessage = aFirstChild.getNodeValue();
			}
		    }
		    else if (aStatusElementTagName.equals("QueueID"))
		    {
			if (aFirstChild != null)
			{
			    aQueueID = aFirstChild.getNodeValue();
			}
		    }
		}
	    }
	    // Since the queue ID should match what was requested, throw an exception if they don't match
	    if (!(queueID.equals(aQueueID)))
	    {
		throw new Exception("Queue IDs don't match: input queue id = " + queueID + ", result queue id = "
			+ aQueueID);
	    }
	    // Status is returned as received and not checked here. It is null when the reply had no
	    // Status element, and the caller interprets it.
	    return new ImageTransferQueueStatus(queueID, aStatus, anErrorMessage);
	}
	finally
	{
	    if (anInputStream != null)
	    {
		anInputStream.close();
	    }
	}
    }

    /**
     * AddListener adds a listener that is notified of completed transfers. 
     * @param theEventListener is the transfer event listener
     */
    public static void addListener(EventListener<ImageTransferEventObject> theEventListener)
    {
	// Registers with the shared static registry, so the listener hears transfers from every
	// manager instance.
	itsListenerRegistry.addListener(theEventListener);
    }

    /**
     * RemoveListener removes a transfer event listener
     * @param theEventListener is the transfer event listener
     */
    public static void removeListener(EventListener<ImageTransferEventObject> theEventListener)
    {
	itsListenerRegistry.removeListener(theEventListener);
    }

    /**
     * SetCDDataSource is a boolean setter for whether the transferred data comes from a CD 
     * @param theFlag true if the data source is a CD 
     */
    public void setCDDataSource(boolean theFlag)
    {
	// False stores "" rather than null. Both suppress the dataSource parameter.
	this.dataSource = theFlag ? CD_DATASOURCE_PARAM : "";
    }

}
