/*
 * Queries a study-query servlet for patient information. It builds the request URL from the
 * multivariant search criteria plus paging, exclusion and sort options. A synchronous call reads
 * the XML reply and turns it into a PatientInfo list. An asynchronous call subscribes with the
 * NotificationManager, sends the query with client and subscription ids, and keeps the Queryid the
 * server returns. StudyQueryResult notifications are then passed to the caller's handler. The
 * subscription id, query id and handler are guarded by idSync, and stopAsync releases them by
 * closing the server query and unsubscribing.
 */
package com.torvodor.study.query.patient;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.xml.ParseXML;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.viewer.notification.NotificationManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance holds one criteria object and at most one active asynchronous query. Both execute
 * and executeAsync first call stopAsync, which ends whatever the instance was running before.
 */
public class ServerPatientInfoQuery implements PatientInfoQuery {

    /**
     * A reply body that begins with this text is how the server signals a database timeout.
     * execute, executeAsync and stopQuery each turn it into an IOException carrying
     * ERROR_MSG_QUERY_TIMEOUT.
     */
    private static final String SQL_ERROR_CODE_QUERY_TIMEOUT = "MERGE PACS ERROR CODE 9001 (Database query timeout)"; 
    private static final String ERROR_MSG_QUERY_TIMEOUT = " Database search query timed out. Please specify additional search criteria to make database query faster. (Error Code:9001)";
    /**
     * Handler for asynchronous queries.
     */
    public interface AsyncResultHandler {

        /**
         * Called for each study query result notification received for the active subscription.
         *
         * @param theQuery the query for which resolution was requested.
         * @param theStudyQueryResult the notification this method was called for.
         * @return true if it would like to continue to handle notifications; false to unsubscribe.
         */
        public boolean handleResult(ServerPatientInfoQuery theQuery, StudyQueryResult theStudyQueryResult);

        /**
         * Returns the identifier used when subscribing for notifications.
         */
        public String getIdentifier();

    }

    /**
   * Lock for coordinating use of id data.
   */
    private final Object idSync;

    /**
   * Subscription id of the currently relevant subscription.
   */
    private String asyncSubscriptionId;

    /**
   * Query id of the asynchronous query.
   */
    private Long asyncQueryId;

    /**
   * Handler for the current asynchronous activity or null if none is active.
   */
    private AsyncResultHandler asyncHandler;

    /**
   * Notification handler for responding to the results of asynchronous query.
   */
    private final NotificationManager.NotificationHandler asyncNotificationHandler;

    /**
     * Always ends with "/" after construction, and a null root becomes just "/".
     */
    private final String itsRootURL;
    private final String itsAuthorization;
    private final MultivariantSearchCriteria itsMVSearchCriteria;
    /**
     * Parses the synchronous XML reply into PatientInfo objects.
     */
    private PatientInfoQueryResultStreamReader itsReader;


    /**
     * Same as the five-argument constructor, with the database search not excluded.
     */
    public ServerPatientInfoQuery(String theRootURL,
                                  String theAuthorization,
                                  MultivariantSearchCriteria theMVSearchCriteria,
                                  boolean thePagingRequired)
            throws org.xml.sax.SAXException {
        this(theRootURL, theAuthorization, theMVSearchCriteria, thePagingRequired,false);
    }

    public ServerPatientInfoQuery(String theRootURL,
                                  String theAuthorization,
                                  MultivariantSearchCriteria theMVSearchCriteria,
                                  boolean thePagingRequired,boolean excludeDBSearch)
            throws org.xml.sax.SAXException {

        // All three async fields start null, meaning no asynchronous query is active.
        idSync = new Object();

        asyncSubscriptionId = null;
        asyncQueryId = null;
        asyncHandler = null;
        // The notification manager calls this adapter. Results go to handleAsyncNotification,
        // whose return value is handed straight back; connect and disconnect events are only
        // logged.
        asyncNotificationHandler = new NotificationManager.NotificationHandler() {

            @Override
            public boolean handleNotification(String clientID,
                                              String subscriptionID,
                                              Object message) {
                return handleAsyncNotification (clientID, subscriptionID, message);
            }

			@Override
			public void connected() {
				itsLogger.debug("Connection with the Server was made successfully");
				
			}

			@Override
			public void disconnected() {
				itsLogger.warn("The connection made with the Server for Extended Search was disconnected.");
			}

        };

        itsRootURL = (theRootURL == null) ? "/" : (theRootURL.endsWith("/")) ? theRootURL : theRootURL + "/";
        itsAuthorization = theAuthorization;
        itsMVSearchCriteria = theMVSearchCriteria;

        isPagingRequired = thePagingRequired;
        // The default endpoint; setReturnDICOMNames swaps it for the DICOM-name variant.
        itsSearchURL = STUDY_QUERY_URL;
        itsReader = new PatientInfoQueryResultStreamReader();
        excludeDBQuery = excludeDBSearch;
    }

    /**
     * Convenience constructor with paging turned off.
     */
    public ServerPatientInfoQuery(String theRootURL,
                                  String theAuthorization,
                                  MultivariantSearchCriteria theMVSearchCriteria)
            throws org.xml.sax.SAXException {
        this(theRootURL, theAuthorization, theMVSearchCriteria, false);
    }

    public ArrayList<PatientInfo> execute()  throws SAXException, IOException {
        // Closes and unsubscribes any pending asynchronous query, so its notifications stop before
        // the synchronous fetch.
        stopAsync();

        ArrayList<PatientInfo> aResult = null;
        // Null client and subscription ids leave both parameters out of the URL.
        String aURLString = getQueryURLString(itsRootURL, null, null);
		System.out.println(aURLString);
        itsLogger.info(aURLString);
        
        URL aURL = new URL(aURLString);
        URLConnection aConnection = aURL.openConnection();
        aConnection.setUseCaches(false);
        aConnection.setDoOutput(false);
        aConnection.setDoInput(true);
        AuthenticationUtils.setBasicAuthIfNoCookie(itsAuthorization, aConnection);
        // readLine strips line terminators, so the lines are joined without separators before
        // parsing; the text is decoded as UTF-8.
        BufferedReader aReader = new BufferedReader(new InputStreamReader(aConnection.getInputStream(), "UTF-8"));
        StringBuilder contents = new StringBuilder();
        String line = aReader.readLine();
        while ( line != null ) {
           contents.append(line);
           line = aReader.readLine();
        }
        String receivedText = contents.toString();
        itsLogger.debug(receivedText);
        // The timeout check runs on the raw text before any XML parsing, because the timeout reply
        // is not XML.
        if (receivedText.startsWith(SQL_ERROR_CODE_QUERY_TIMEOUT) ){
       	 throw new IOException(ERROR_MSG_QUERY_TIMEOUT);
        }
        InputSource anInputSource = new InputSource(new StringReader(receivedText));
        // The system id gives the parser a base URI for resolving relative references inside the
        // document.
        anInputSource.setSystemId(aURLString);
        aResult = itsReader.read(anInputSource);
       return aResult;
    }

    public void executeAsync(AsyncResultHandler theHandler) throws org.xml.sax.SAXException, IOException {

        itsLogger.info ("executeAsync(): called to invoke asynchronous query.");
        // A null handler is rejected before any existing async state is touched.
        if (theHandler == null) {
            throw new NullPointerException("executeAsync(): received a null handler.");
        }

        // Ends any earlier query first, so the idSync slot is normally empty when this call tries
        // to claim it.
        stopAsync();

        // The subscription is made outside the lock because it may involve a round trip. Its id is
        // only adopted afterwards, if the slot is still free.
        String currentSubscriptionId = NotificationManager.getInstance(itsRootURL).subscribeForNotifications(asyncNotificationHandler, theHandler.getIdentifier());

        //  Obtain the requirement for cleanup or adopt the generated id values.
        String localSubscriptionIdReference = null;
        // If another executeAsync claimed the slot while this thread was subscribing, this request
        // is stale. Its fresh subscription is handed to cleanup and currentSubscriptionId is
        // nulled, so no query is sent.
        synchronized (idSync) {
            if (asyncSubscriptionId == null) {
                asyncSubscriptionId = currentSubscriptionId;
                asyncHandler = theHandler;

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("executeAsync(): generated subscription id of "+ currentSubscriptionId);
                }
            }
            else {
                //  This request became stale while we were executing.
                localSubscriptionIdReference = currentSubscriptionId;
                currentSubscriptionId = null;

                itsLogger.info ("executeAsync(): request became stale while generating subscription id, returning.");
            }
        }

        if (localSubscriptionIdReference != null) {
            cleanup(localSubscriptionIdReference, null);
        }

        Long localQueryId = null;
        Exception aFailure = null;
        // Non-null only when this call won the slot above.
        if (currentSubscriptionId != null) {
            //  Initiate the query.

            InputStream aStream = null;
            try {
                // The client id and subscription id go into the URL so the server can address its
                // result notifications to this subscription.
                String clientId = NotificationManager.getInstance(itsRootURL).getClientID();

                String aURLString = getQueryURLString(itsRootURL, clientId, currentSubscriptionId);
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("executeAsync(): invoking: "+ aURLString);
                }

                URL aURL = new URL(aURLString);
                URLConnection aConnection = aURL.openConnection();
                aConnection.setUseCaches(false);
                aConnection.setDoOutput(false);
                aConnection.setDoInput(true);
                AuthenticationUtils.setBasicAuthIfNoCookie(itsAuthorization, aConnection);
                aStream = aConnection.getInputStream();

                StringBuilder buf = new StringBuilder();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = aStream.read(buffer)) > 0) {
                    //  Replace 0x18 (CAN) characters with spaces so they don't break the parser.
                    for (int j = 0; j < bytesRead; j++) {
                        if (buffer[j] == 0x18) {
                            buffer[j] = 0x20;
                        }
                    }

                    buf.append(new String(buffer), 0, bytesRead);
                }
                aStream.close();
                String receivedText = buf.toString();

                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("executeAsync(): received text = " + receivedText);
                }
                
                // Same timeout detection as in execute, done before the XML parse.
                if (receivedText.startsWith( SQL_ERROR_CODE_QUERY_TIMEOUT) ){
               	 throw new IOException(ERROR_MSG_QUERY_TIMEOUT);
                }
                
                // The reply must hold exactly one Info element with a Queryid child whose text is
                // a decimal long, for example 42.
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                InputStream reader = new ByteArrayInputStream(receivedText.getBytes());
                Document document = docBuilder.parse(reader);

                NodeList nodeList = document.getElementsByTagName("Info");
                // Zero or several Info elements both fail here; the IOException is caught below
                // and rethrown after cleanup.
                if (nodeList.getLength() != 1) {
                    throw new IOException("parse: invalid number of nodes");
                }
                Node [] infoNode = ParseXML.findMultipleChildElement (nodeList.item( 0 ), "Queryid");
                if (infoNode == null) {
                    throw new IOException("parse: missing Queryid");
                }
                String queryIdString = ParseXML.findSingleChildElement(nodeList.item(0), "Queryid").getFirstChild().getNodeValue();
                // A non-numeric Queryid throws NumberFormatException. The catch below wraps it in
                // an IOException with the original as its cause.
                localQueryId = Long.parseLong(queryIdString);

                //  Check if we've become stale.
                synchronized (idSync) {
                    // If stopAsync or a newer executeAsync replaced the subscription while the
                    // request was in flight, both local ids stay set. The query is then closed and
                    // the subscription dropped in the cleanup below.
                    if (Objects.equals(currentSubscriptionId, asyncSubscriptionId)) {
                        asyncQueryId = localQueryId;

                        //  Indicate that we don't need to cleanup.
                        currentSubscriptionId = null;
                        localQueryId = null;

                        if (itsLogger.isDebugEnabled()) {
                            itsLogger.debug("executeAsync(): retrieved query id of "+ asyncQueryId +".");
                        }
                    }
                    else {
                        itsLogger.info ("executeAsync(): request became stale while requesting query, returning.");
                    }
                }
            }
            catch (Exception anException) {
                // On failure the query id is dropped and only the subscription id still held
                // locally is unsubscribed below.
                itsLogger.error ("executeAsync(): encountered an exception initiating query.", anException);
                localQueryId = null;
                aFailure = anException;
            }
            finally {
                if (aStream != null) {
                    try {
                        aStream.close();
                    } catch (Exception theException) { }
                }
            }
        }

        // Reached with non-null locals only on the stale or failed paths; a successful claim
        // leaves both null.
        if ((currentSubscriptionId != null) || (localQueryId != null)) {
            cleanup(currentSubscriptionId, localQueryId);
        }

        // IOException and SAXException are rethrown as they are. Any other failure, such as a
        // parser configuration error, is wrapped in an IOException.
        if (aFailure instanceof IOException) {
            throw (IOException) aFailure;
        }
        if (aFailure instanceof SAXException) {
            throw (SAXException) aFailure;
        }
        if (aFailure != null) {
            throw (IOException) (new IOException("executeAsync(): failed to initiate query")).initCause(aFailure);
        }

    }

    /**
     * The ids are taken and cleared under the lock, but the network calls run outside it. A
     * concurrent notification then sees the subscription as stale at once, without waiting for the
     * server. With nothing active, cleanup receives two nulls and does nothing.
     */
    public void stopAsync() {
        String localSubscriptionIdReference = null;
        Long localQueryIdReference = null;

        synchronized (idSync) {
            localSubscriptionIdReference = asyncSubscriptionId;
            localQueryIdReference = asyncQueryId;
            asyncSubscriptionId = null;
            asyncQueryId = null;
            asyncHandler = null;
        }

        cleanup(localSubscriptionIdReference, localQueryIdReference);
    }

    /**
     * The query is closed before unsubscribing. A failure to close is only logged, so the
     * unsubscribe still happens. Either argument may be null to skip that step.
     */
    private void cleanup(String theSubscriptionId, Long theQueryId) {
        if (theQueryId != null) {
            itsLogger.info("cleanup();: stopping async query.");
            try {
                stopQuery(theQueryId);
            }
            catch (Exception anException) {
                itsLogger.warn ("cleanup(): problem encountered while stopping asynchronous query.", anException);
            }
        }

        if (theSubscriptionId != null) {
            itsLogger.info("cleanup(): unsubscribing.");
            NotificationManager.getInstance(itsRootURL).unsubscribe(theSubscriptionId);
        }
    }

    private void stopQuery (Long theId) throws IOException {
        String aURLString = getSearchUrl(itsRootURL) + "closeQuery=" + theId;
        itsLogger.info(aURLString);

        URL aURL = new URL(aURLString);
        URLConnection aConnection = aURL.openConnection();
        aConnection.setUseCaches(false);
        aConnection.setDoOutput(false);
        aConnection.setDoInput(true);

        InputStream aStream = null;
        try {

            aStream = aConnection.getInputStream();
                StringBuilder buf = new StringBuilder();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // The body is read only to detect the timeout prefix; otherwise its content is
                // ignored.
                while ((bytesRead = aStream.read(buffer)) > 0) {
                    //  Replace 0x18 (CAN) characters with spaces.
                    for (int j = 0; j < bytesRead; j++) {
                        if (buffer[j] == 0x18) {
                            buffer[j] = 0x20;
                        }
                    }

                    buf.append(new String(buffer), 0, bytesRead);
                }
                aStream.close();
            String receivedText = buf.toString();

            itsLogger.debug(receivedText);
            if (receivedText.startsWith( SQL_ERROR_CODE_QUERY_TIMEOUT) ){
           	 throw new IOException(ERROR_MSG_QUERY_TIMEOUT);
            }
        }
        finally {
            if (aStream != null) {
                try {
                    aStream.close();
                } catch (Exception theException) { }
            }
        }
    }

    /**
     * Runs on the notification manager's thread. The handler is looked up under the lock but
     * called outside it, so a slow handler never blocks stopAsync or executeAsync.
     */
    private boolean handleAsyncNotification(String clientID, String subscriptionID, Object message) {
        boolean needMore = true;

        itsLogger.info("handleAsyncNotification(): notification was received for clientID = "+
                       clientID+", subscriptionID = "+ subscriptionID +", notification message = "+ message);

        //  Get the handler if we're still valid.
        AsyncResultHandler handler = null;
        synchronized (idSync) {
            // A notification for any subscription other than the current one counts as stale and
            // gets no handler.
            if (subscriptionID.equals(asyncSubscriptionId)) {
                handler = asyncHandler;
            }
        }

        //  Check that the subscription was valid.
        if (handler == null) {
            itsLogger.info("handleAsyncNotification(): ignoring notification for stale subscription.");
            needMore = false;
        }

        //  Check that the type was correct.
        if (needMore && !(message instanceof StudyQueryResult)) {
            itsLogger.error("handleAsyncNOtification(): ignoring notification of an unknown type.");
            needMore = false;
        }

        //  If all is good, run the handler.
        if (needMore) {
            needMore = handler.handleResult(this, (StudyQueryResult) message);
        }

        //  If this was the last result, outdate the query.
        if ((needMore == false) && (handler != null)) {
            synchronized (idSync) {
                asyncSubscriptionId = null;
                asyncQueryId = null;
                asyncHandler = null;
            }
        }

        return needMore;
    }

    /**
     * Reads a single serialized ArrayList. A null file throws NullPointerException, and a missing
     * path or a directory throws FileNotFoundException.
     */
    private static ArrayList getPatientInfoListFromCacheFile (File theFile)
            throws IOException
    {
        if (theFile == null)
        {
            throw new NullPointerException ("Parameter theFile is null");
        } // end if

        if ((!theFile.exists ()) || (!theFile.isFile ()))
        {
            throw new FileNotFoundException ("StudyInfo file \"" + theFile + "\" does not exist or is not an ordinary file.");
        } // end if

        // Open file
        ObjectInputStream anObjectStream = null;

        ArrayList aResult = null;

        try
        {
            anObjectStream = new ObjectInputStream (new BufferedInputStream (new FileInputStream (theFile)));

            aResult = (ArrayList) anObjectStream.readObject ();

        } // end try
        catch (Exception anException)
        {
            itsLogger.error ("Error while reading/deserializing ArrayList from file " + theFile, anException);

            // Non-IO failures, such as ClassNotFoundException or a ClassCastException when the
            // stored object is not an ArrayList, are wrapped in an IOException with the original
            // as its cause.
            if (anException instanceof IOException)
            {
                throw (IOException) anException;
            } // end if
            else
            {
                throw (IOException) (new IOException ("ArrayList deserialization from file " + theFile + " failed")).initCause (anException);
            } // end else
        } // end catch
        finally
        {
            if (anObjectStream != null)
            {
                try
                {
                    anObjectStream.close ();
                } // end try
                catch (Exception anException)
                {
                    itsLogger.warn ("Error while closing file " + theFile, anException);
                } // end catch

            } // end if
        } // end finally

        return aResult;
    } // end getPatientInfoListFromCacheFile

    /**
     * Serializes the given object to the given file, creating parent directories as needed.
     * @param theObject
     * @param theFile
     */
    public static void saveObjectToFile (Object theObject, File theFile)
            throws IOException
    {
        // A directory at the target path is refused before anything is created; a missing file is
        // fine.
        if ((theFile.exists ()) && (!theFile.isFile ()))
        {
            throw new IOException ("StudyInfo file \"" + theFile + "\" exists and is not an ordinary file.");
        } // end if

        // Open file
        ObjectOutputStream anObjectStream = null;

        try
        {
            // For a bare name with no parent path, getParentFile returns null. The resulting
            // NullPointerException is caught below and rethrown wrapped in an IOException.
            theFile.getParentFile().mkdirs();

            anObjectStream = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream (theFile)));

            anObjectStream.writeObject (theObject);

        } // end try
        catch (Exception anException)
        {
            itsLogger.error ("Error while serializing/writing StudyInfo to file " + theFile, anException);

            // IOExceptions pass through unchanged; anything else, such as a
            // NotSerializableException cause chain or a runtime error, becomes an IOException.
            if (anException instanceof IOException)
            {
                throw (IOException) anException;
            } // end if
            else
            {
                throw (IOException) (new IOException ("StudyInfo serialization to file " + theFile + " failed")).initCause (anException);
            } // end else
        } // end catch
        finally
        {
            if (anObjectStream != null)
            {
                try
                {
                    anObjectStream.close ();
                }
                catch (Exception anException)
                {
                    itsLogger.warn ("Error while closing file " + theFile, anException);
                }
            } // end if
        } // end finally
    } // end saveObjectToFile


    /**
     * Result layout: root, a slash if missing, itsSearchURL, the criteria string, then optional
     * currentPage and pageSize, optional excludeDBSearch, the sortBy parameter, and the optional
     * clientID and subscriptionID.
     */
    public String getQueryURLString (String theRootURL,  String jmsTempTopic, String subscriberID) throws MalformedURLException {
        String aSearchString;
        String aCurrentPage = null;
        String aPageSize = null;

        try {
            aSearchString = itsMVSearchCriteria.toURLParameterString();
            // Paging values are prepared only when pageSize is positive and currentPage is not
            // negative. With the defaults of 20 and 0, both are produced.
            if(itsPageSize>0 && itsCurrentPage>-1){
            	aPageSize = URLEncoder.encode(String.valueOf(itsPageSize), "UTF-8");
            	aCurrentPage = URLEncoder.encode(String.valueOf(itsCurrentPage), "UTF-8");
            }
        } catch (UnsupportedEncodingException anException) {
            throw (MalformedURLException) (new MalformedURLException("URLEncoder.encode(aSearchString, \"UTF-8\") failed")).initCause(anException);
        }

        // Only an initial capacity estimate; the builder grows as the later parameters are
        // appended.
        StringBuilder aResult = new StringBuilder(theRootURL.length() + 1 + itsSearchURL.length() + aSearchString.length());
        aResult.append(theRootURL);
        // The instance root is already normalized, but this method takes its root as a parameter
        // and checks it again.
        if (!theRootURL.endsWith("/")) aResult.append("/");
        aResult.append(itsSearchURL);
        aResult.append(aSearchString);

        // Both values are appended only when paging is switched on. For example, page 2 with size
        // 20 adds "&currentPage=2&pageSize=20".
        if(isPagingRequired) {
        if ((aCurrentPage != null) ) {
            aResult.append(ITS_CURRENT_PAGE);
            aResult.append(aCurrentPage);
            
        }
        if (( aPageSize != null)) {   
        	aResult.append(ITS_PAGE_SIZE);
        	aResult.append( aPageSize);
        }
        }
        if(excludeDBQuery) {
        	aResult.append("&excludeDBSearch=true");
        }
        // The sort parameter is always present, so the results are ordered by patient name.
        aResult.append( ITS_SORT_BY);

        if (!StringUtils.isNullOrEmpty(jmsTempTopic)) {
        	aResult.append("&clientID=").append(jmsTempTopic);
        }
        if(!StringUtils.isNullOrEmpty(subscriberID)){
        	aResult.append("&subscriptionID="+subscriberID);
        }
        return aResult.toString();
    } // getQueryURLString

    /**
     * Takes effect the next time a URL is built; a negative value removes both paging parameters.
     */
    public void setCurrentPage(int theCurrentPage){
    	itsCurrentPage =theCurrentPage;
    }
    
    /**
     * Zero or a negative value removes both paging parameters from later URLs.
     */
    public void setPageSize(int thePageSize){
    	itsPageSize =thePageSize;
    }
    
    public void setPaging(boolean thePagingRequired) {
        isPagingRequired = thePagingRequired;
    }

   /**
    * Affects execute and executeAsync, but not stopQuery, which builds its URL from
    * STUDY_QUERY_URL directly.
    */
   public void setReturnDICOMNames() {
         itsSearchURL = STUDY_QUERY_URL_DICOMNAMES;
   }

   /**
    * Produces the base search endpoint without criteria; stopQuery appends its closeQuery
    * parameter to it.
    */
   private static String getSearchUrl(String serverURL){
   	StringBuilder aResult = new StringBuilder(serverURL.length());
      aResult.append(serverURL);
      if (!serverURL.endsWith("/")) aResult.append("/");
      aResult.append(STUDY_QUERY_URL);
      return aResult.toString();
   }

   /**
    * Both query endpoints end in "&", so the next parameter can be appended with no separator.
    */
   public static String STUDY_QUERY_URL = "servlet/com.torvodor.servlet.util.studyQuery?format=XML&";
   public static String STUDY_QUERY_URL_DICOMNAMES = "servlet/com.torvodor.servlet.util.studyQuery?format=XML&returnDICOMName=true&";
   public static String ITS_CURRENT_PAGE = "&currentPage=";
   public static String ITS_PAGE_SIZE = "&pageSize=";
   public static String ITS_SORT_BY = "&sortBy=TorvodorStudy.N_PATIENTNAME";


   private String itsSearchURL;
   /**
    * Defaults to 0, the first page sent when paging is on.
    */
   private int itsCurrentPage;
   /**
    * Defaults to 20 and, being public, can also be set directly without setPageSize.
    */
   public int itsPageSize = 20;
   private boolean isPagingRequired;
   private boolean excludeDBQuery;
   public static final int MINIMUM_CACHED_PATIENTINFO_SIZE = 32;

   private static final Logger itsLogger = Logger.getLogger(ServerPatientInfoQuery.class);
}
