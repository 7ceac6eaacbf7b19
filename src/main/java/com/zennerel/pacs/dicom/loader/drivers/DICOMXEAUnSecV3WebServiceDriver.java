/*
 * Fetches DICOM headers, full DICOM files and JPEG 2000 layer images for one SOP instance from a
 * remote image server over a SOAP web service with MTOM attachments, then writes them to cache
 * files or hands them back as input sources. The constructor builds two service ports, one for a
 * direct endpoint and one for a proxy (indirect) endpoint, gives each a cookie-bearing HTTP client
 * policy, and starts in Direct mode when the direct port was built. Each download method builds a
 * RetrieveWSRequestV3 and passes it to getResponse, which retries with pauses and moves to the
 * indirect port before the last attempt. Results then go through writeToDisk, which puts a fixed
 * byte header in front of layer images. The failure counter, the notified flag, the session id and
 * the header bytes are static and shared by all instances, while operatingMode belongs to each
 * instance and never returns to Direct once switched.
 */
package com.zennerel.pacs.dicom.loader.drivers;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.ea.dicom.services.V3.unsecured.DICOMWebServiceV3;
import com.zennerel.ea.dicom.services.V3.unsecured.RetrieveWSRequestV3;
import com.zennerel.ea.dicom.services.V3.unsecured.RetrieveWSResponseV3;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCtag;
import com.zennerel.mcw.MCvr;
import com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver;
import com.zennerel.viewer.systemstatus.StatusEventManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.activation.DataHandler;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitConfigurer;
import org.apache.cxf.transports.http.configuration.ConnectionType;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.log4j.Logger;

/**
 * This class is responsible for sending requests to download the various
 * instance types from EA and driving the Torvodor internal system. It also caches
 * the downloaded instances in the Torvodor internal cache and returns them in a
 * ready to use or input source object. The reason for using the input source
 * objects is for use with the dicom parser to hand off the call to the native
 * image reader.
 */
public class DICOMXEAUnSecV3WebServiceDriver implements DICOMXDownloadDriver<FileLocator, File>
{

    private static final Logger                                 LOGGER                        = Logger.getLogger(DICOMXEAUnSecV3WebServiceDriver.class);

    /**
     * Status texts sent through StatusEventManager when getResponse first records a lost
     * connection and later a recovered one.
     */
    private static final String                                 EA_CONNECTION_LOST_MSG        = "Connection to Image Server lost.";
    private static final String                                 EA_CONNECTION_RESUMED_MSG     = "Connection to Image Server resumed.";

    /**
     * Cap on the shared failure count: once sConnectionFailedCount reaches 5, getResponse stops
     * pausing between attempts and ends its retry loop.
     */
    private static final int                                    sTotalFailureRetries          = 5;
    /**
     * Shared by every driver instance and every request; each exception other than a SOAP fault
     * adds one, and only a successful retrieveV3 call resets it to zero.
     */
    private static int                                          sConnectionFailedCount        = 0;

    /**
     * Makes sure the connection-lost event is sent only once per outage; the next successful call
     * clears it.
     */
    private static boolean                                      sFailureNotified              = false;

    /**
     * Total attempts per request in getResponse; the constructor replaces it with the preference
     * value plus one, but an early return on bad configuration leaves it at 3.
     */
    private int                                                 mNumOfPullAttempt             = 3;

    /**
     * Stays null if the constructor returned early or failed before getPort; getResponse uses it
     * only while operatingMode is Direct.
     */
    private DICOMWebServiceV3                                   directPullDicomService;
    /**
     * Checked for null by getResponse before it moves from Direct to Indirect mode.
     */
    private DICOMWebServiceV3                                   indirectPullDicomService;

    /**
     * Filled by setupConstantJP2KHeader each time a driver is constructed, and written before the
     * payload whenever writeToDisk is asked to include the header.
     */
    private static byte[]                                       constantJP2KHeader;

    /**
     * Keys are modality strings plus DEFAULT-LOSSLESS, DEFAULT-MONO and DEFAULT-RGB; the
     * constructor requires only the first two defaults, so a lookup of DEFAULT-RGB may yield null.
     */
    private Map<String, Integer>                                eaLayerMap;
    /**
     * Maps a layer number from getEALayerNumber to the ratio that downloadDicomHeader writes into
     * a rewritten header.
     */
    private Map<Integer, Integer>                               eaCompressionMap;

    /**
     * Becomes false on invalid endpoints, an invalid layer map, an unreadable WSDL location, or
     * when neither port could be built; it is only reported through isDriverStateOK and no
     * download method checks it.
     */
    private boolean                                             stateSane                     = true;

    /**
     * Read on every attempt in getResponse and in every log message; getResponse changes it to
     * Indirect and nothing changes it back.
     */
    private Mode                                                operatingMode;
    // static session UUID is used to correlate the calls from a unique Proxy
    // session (login)
    private static String                                       sessionID;

    // direct means connected directly to EA server
    // indirect means, connected to the proxy server and from there proxy will
    // connect to the
    // EA servers
    private enum Mode
    {
        Direct, Indirect
    }

    /**
     * @param directPullEndpoint the EA endpoint to connect to directly
     * @param indirectPullEndpoint the endpoint of the Proxy server to connect to - it will send
     *            Indirect requests to EA
     * @param eaLayerMap Map of layer numbers by modality
     * @param eaCompressionMap Map of compression ratios
     * @param serverRootUrl The root url of the server, used to find the session cookie
     */
    public DICOMXEAUnSecV3WebServiceDriver(String directPullEndpoint, String indirectPullEndpoint, Map<String, Integer> eaLayerMap,
            Map<Integer, Integer> eaCompressionMap, String serverRootUrl)
    {
        // The header bytes are built before validation so they exist even when the constructor
        // returns early.
        setupConstantJP2KHeader();
        operatingMode = Mode.Direct;
        // --- Validate Input ---
        if (StringUtils.isNullOrEmpty(directPullEndpoint) || StringUtils.isNullOrEmpty(indirectPullEndpoint))
        {
            // Returning here leaves both ports null and mNumOfPullAttempt at its initial 3.
            stateSane = false;
            LOGGER.error("Direct/Indirect pull configuration on the server is invalid");
            return;
        }
        this.eaLayerMap = eaLayerMap;
        this.eaCompressionMap = eaCompressionMap;
        // Both default keys are required because getEALayerNumber and downloadLosslessImage fall
        // back to them.
        if (this.eaLayerMap.isEmpty() || !this.eaLayerMap.containsKey("DEFAULT-LOSSLESS") || !this.eaLayerMap.containsKey("DEFAULT-MONO"))
        {
            stateSane = false;
            LOGGER.error("EA layer map information from the server is invalid");
            return;
        }
        boolean directPullSetupComplete = false;
        boolean indirectPullSetupComplete = false;
        // The WSDL is read from a config folder next to the viewer jar; the real endpoint address
        // is put into each port's request context later, so the address in the WSDL file is not
        // used for calls.
        File aConfigDirectory = new File(TorvodorApplicationDirectoryLocator.getViewerJarPath(), "config");
        File dicomV3Wsdl = new File(aConfigDirectory, "dicomV3-unsecured-mp.wsdl");
        // Namespace and local name must match the service declared in the WSDL, or Service.create
        // fails and the direct setup is logged as failed.
        QName qname = new QName("http://www.zennerel.com/services", "DICOMWebServiceV3");
        URL wsdlUrl;
        try
        {
            // Only the WSDL location failing to become a URL aborts the whole constructor; later
            // failures affect one mode at a time.
            wsdlUrl = dicomV3Wsdl.toURI().toURL();
        }
        catch (MalformedURLException mue)
        {
            LOGGER.error("Failed to load dicomV3-unsecured-mp.wsdl", mue);
            stateSane = false;
            return;
        }
        // Any exception in the direct setup is logged and caught, so the indirect setup below
        // still runs.
        try
        {
            // Testing connection with the DirectPull destination so that an untrusted
            // certificate or host can be added to the trusted ones
        	synchronized (this)
        	{
            // The probe connection is made only when the direct host is not yet in the factory's
            // hostname list, so later driver instances skip it.
            URL url = new URL(directPullEndpoint);
            if (!AuthenticationAwareUrlStreamHandlerFactory.isUrlHostnameTrusted(url.getHost()))
            {
                HttpURLConnection conn = null;
                try
                {
                    // A connection that succeeds is left open; only the failure path below
                    // disconnects.
                    conn = (HttpURLConnection) url.openConnection();
                    // trying to read actual IO activity
                    conn.connect();
                }
                catch (Exception ex)
                {
                	// On a failed probe the host is added to the hostname list in two cases: a
                	// certificate from the last failed chain was accepted, or the failure was an
                	// IOException for the same host the factory last saw fail. Only if neither
                	// holds is the exception logged.
                	boolean logException = true;
                	if (addCertificateToTrustedKeyStore())
                	{
                		AuthenticationAwareUrlStreamHandlerFactory.addTrustedUrlHostname(url.getHost(), true);
                		logException = false;
                	}
                	else
                	{
                		if (ex instanceof IOException && url.getHost() != null && url.getHost().equals(AuthenticationAwareUrlStreamHandlerFactory.getLastFailedUrlHostname()))
                		{
                			AuthenticationAwareUrlStreamHandlerFactory.addTrustedUrlHostname(url.getHost(), true);
                			logException = false;
                		}
                	}
                	
                	if (logException)
                	{
                		LOGGER.error("Exception", ex);
                	}
                	
                	if (conn != null)
                	{
                		conn.disconnect();
                	}
                }
            }
        	}
            
        	// --- Set Up The Proxy ---
        	setCustomHTTPConduitConfigurer();
            // The conduit configurer has to be registered on the thread's default bus before the
            // port is created, so the new port's conduit gets the TLS settings.
            Service service = Service.create(wsdlUrl, qname);
            directPullDicomService = service.getPort(DICOMWebServiceV3.class);
            // Endpoint and binding are set on this port's own request context, so the direct and
            // indirect ports can point at different addresses while sharing one WSDL.
            Map<String, Object> requestContext = ((BindingProvider) directPullDicomService).getRequestContext();
            // Enable MTOM
            SOAPBinding soapBinding = (SOAPBinding) ((BindingProvider) directPullDicomService).getBinding();
            // MTOM lets the server send image bytes as a binary attachment, which reaches the
            // response as a DataHandler.
            soapBinding.setMTOMEnabled(true);
            // Set the endpoint for the request
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, directPullEndpoint.trim());
            // Set before configureWSProx because that method catches its own exceptions; a cookie
            // setup failure therefore still counts the mode as ready.
            directPullSetupComplete = true;
            configureWSProx(directPullDicomService, serverRootUrl);
            LOGGER.info("DirectPull mode setup complete " + directPullEndpoint);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to initialize DirectPull driver.", e);
        }
        // Same steps as the direct setup against the proxy endpoint; a failure here is only logged
        // and does not undo Direct mode.
        try
        {
        	// --- Set Up The Proxy ---
            setCustomHTTPConduitConfigurer();
            Service service = Service.create(wsdlUrl, qname);
            indirectPullDicomService = service.getPort(DICOMWebServiceV3.class);
            Map<String, Object> requestContext = ((BindingProvider) indirectPullDicomService).getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, indirectPullEndpoint.trim());
            // Enable MTOM
            SOAPBinding soapBinding = (SOAPBinding) ((BindingProvider) indirectPullDicomService).getBinding();
            soapBinding.setMTOMEnabled(true);
            indirectPullSetupComplete = true;
            configureWSProx(indirectPullDicomService, serverRootUrl);
            LOGGER.info("IndirectPull mode setup complete " + indirectPullEndpoint);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to initialize IndirectPull driver.", e);
        }
        // If neither direct nor indirect could be initialized, fail initialization
        if ((!directPullSetupComplete) && (!indirectPullSetupComplete))
        {
            // With neither port built, operatingMode keeps its initial Direct value but the driver
            // reports a bad state.
            stateSane = false;
        }
        else
        {

            // Direct is preferred whenever its port exists; Indirect is chosen only when the
            // direct setup threw.
            if (directPullSetupComplete)
            {
                operatingMode = Mode.Direct;
            }
            else
            {
                operatingMode = Mode.Indirect;
            }
        }
        // With the default preference "2" the driver makes 3 attempts per request; a non-numeric
        // value throws NumberFormatException out of the constructor.
        mNumOfPullAttempt = Integer.parseInt(PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Pacs.DirectPullProxy.NumAttempts", "2"));
        mNumOfPullAttempt += 1;
        // bump up total count to include one more try for indirect pull'ing
    }

    /**
     * This method configures the WS Proxy with a cookie.
     * 
     * @param wsProxy RetrieveWSProxy instance to initialize
     * @param serverRootUrl The root url of the server to which we are connected
     */
    private void configureWSProx(DICOMWebServiceV3 wsProxy, String serverRootUrl)
    {
        // Every failure in this method is only logged, so a port may end up without the cookie
        // policy or timeout.
        try
        {
            // CXF settings are reached through the client behind the JAX-WS proxy.
            Client cxfClient = ClientProxy.getClient(wsProxy);
            // Message logging interceptors are added only if debug logging was on when the driver
            // was built; turning debug on later has no effect on this port.
            if (LOGGER.isDebugEnabled())
            {
                cxfClient.getInInterceptors().add(new LoggingInInterceptor());
                cxfClient.getOutInterceptors().add(new LoggingOutInterceptor());
            }
            
            // The launch argument wins; the default cookie store is consulted only when it is null
            // or empty, matching the cookie named by PreferenceManager.getCookieId() for the
            // server root URL.
            String cookieValue = ViewerApplication.getArgument("userCookie");
            if ((StringUtils.isNullOrEmpty(cookieValue)))
            {
                URL serverUrl = new URL(serverRootUrl);
                // The cast needs a CookieManager installed as the default handler; any other
                // handler or none causes an exception that the outer catch logs, and no policy is
                // set.
                CookieStore cs = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
                List<HttpCookie> cookies = cs.get(serverUrl.toURI());
                for (HttpCookie cookie : cookies)
                {
                    if (cookie.getName().equals(PreferenceManager.getCookieId()))
                    {
                        cookieValue = cookie.getValue();
                        break;
                    }
                }
            }
            
            // The conduit holds the HTTP client policy used for every call made through this port.
            HTTPConduit httpConduit = (HTTPConduit) cxfClient.getConduit();
            // Base64 encode the user name and send it along in the cookie
            String userName = AuthenticationUtils.getAuthenticatedUserName(serverRootUrl);
            // The user name is only Base64-encoded from its platform-default-charset bytes, e.g.
            // "ab" becomes "YWI=".
            String encryptedName = Base64.getEncoder().encodeToString(userName.getBytes());
            HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
            // All three values travel in one Cookie header; sessionID is static, so every port and
            // request from this process sends the same ID, and a missing cookie value is sent as
            // the text null.
            httpClientPolicy.setCookie("ID=" + sessionID + ";" + "Cookie=" + cookieValue + ";" + "User=" + encryptedName);
            // Using KEEPALIVE switch
            httpClientPolicy.setConnection(ConnectionType.KEEP_ALIVE);
            // Timeout in milliseconds, 10000 by default; a value that does not parse as a long
            // ends in the outer catch and leaves the port without this policy.
            long httpConnectionTimeout = Long.parseLong(
            PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.DirectPullProxy.ConnectionTimeout", "10000") );
            httpClientPolicy.setConnectionTimeout(httpConnectionTimeout);
            httpClientPolicy.setContentType("application/soap+xml");
            // Setting the client replaces any earlier policy on this conduit, so running this
            // twice on one port keeps only the last cookie.
            httpConduit.setClient(httpClientPolicy);
        }
        catch (Exception ex)
        {
            LOGGER.error("Exception when setting the cookie", ex);
        }
    }

    /**
     * Static block to create the unique session id for a particular proxy session
     */
    static
    {
        // A SecureRandom seeds an ordinary Random, which supplies the random part of the id input
        // below.
        SecureRandom secureRand = new SecureRandom();
        Random rand = new Random(secureRand.nextLong());
        String host = "localhost";
        try
        {
            // If the local host cannot be resolved, the literal localhost stays in the input.
            host = InetAddress.getLocalHost().toString();
        }
        catch (UnknownHostException uhe)
        {
        }
        MessageDigest md5 = null;
        StringBuffer valueBeforeMD5 = new StringBuffer();
        try
        {
            // If MD5 is unavailable md5 stays null and the update below throws; the empty catch
            // then leaves sessionID null.
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae)
        {
        }
        try
        {
            // The digest input has the form host:currentMillis:randomLong, so ids differ between
            // runs and between machines.
            valueBeforeMD5.append(host);
            valueBeforeMD5.append(":");
            valueBeforeMD5.append(Long.toString(System.currentTimeMillis()));
            valueBeforeMD5.append(":");
            valueBeforeMD5.append(Long.toString(rand.nextLong()));
            md5.update(valueBeforeMD5.toString().getBytes());
            byte[] array = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < array.length; ++j)
            {
                // Masking turns the signed byte into 0 to 255, and values below 0x10 get a leading
                // zero, e.g. 0x0A becomes "0a"; the 16-byte digest always yields 32 hex
                // characters.
                int b = array[j] & 0xFF;
                if (b < 0x10)
                {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b));
            }
            sessionID = sb.toString();
        }
        catch (Exception e)
        {
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadDicomHeader(java
     * .lang.String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File, boolean,
     * java.util.Map)
     */
    @Override
    public boolean downloadDicomHeader(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator,
            File targetInstance, boolean isLocal, Map<String, Object> requestContext) throws InterruptedException, Exception
    {
        // Stays false when the server reports a failed status; a missing response throws, and a
        // write failure in writeToDisk throws InterruptedException.
        boolean downloadFile = false;
        RetrieveWSRequestV3 request = null;
        try
        {
            // --- Build the Request ---
            request = new RetrieveWSRequestV3();

            // No source AE title or cloud UID is sent, and the server may not fall back to a full
            // image because no layer is requested.
            request.setSourceAETitle(null);
            request.setCloudUID(null);
            request.setAllowFullImageIfLayerDoesNotExist(false);
            request.setRequestType("DicomHeader");
            request.setSOPInstanceUID(loadFromDICOMInstance.getSOPInstanceUID());
            // Merging database changes is on unless the MergeDBForDP system property is set to
            // something other than true, compared without regard to case.
            String aSystemPropertyValue = System.getProperty("MergeDBForDP", "true");
            request.setMergeDBChanges("true".equalsIgnoreCase(aSystemPropertyValue));
        }
        catch (Exception ex)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct DICOM Header webservice request :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID(), ex);
        }
        if (LOGGER.isDebugEnabled())
        {
            logDebugRequestDetails(sessionUUID, request, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Send The Request and Handle the Response ---
        RetrieveWSResponseV3 response = getResponse(request);
        // getResponse returns null only when no attempt succeeded and none threw anything but a
        // SOAP fault, for example when every attempt was a SOAP fault.
        if (response == null)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct DICOM Header webservice response :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        else if (!response.isStatus())
        {
            // A failed status is logged instead of thrown, so the caller sees false and no file is
            // written.
            LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Failed to download Dicom Header : "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ". " + response.getFailureReason());
        }

        else
        {
            // --- Write to Torvodor Cache ---
            if (LOGGER.isDebugEnabled())
            {
                logDebugResponseDetails(sessionUUID, response, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
            }
            // Only lossy requests parse the header for a possible rewrite; lossless requests store
            // the received bytes unchanged.
            if (!sourcelocator.isLossless())
            {
                MCfile dicomHeader = new MCfile();
                // The attachment stream is read straight into the parser, so the header never
                // passes through memory as raw bytes.
                ReadableByteChannel channel = Channels.newChannel(response.getObjectData().getInputStream());
                dicomHeader.readP10File(channel);
                // (0028,2110) Lossy Image Compression
                String lossyCompressionValue = dicomHeader.getStringValue(0x00282110, 0, null);
                // (0002,0010) Transfer Syntax UID
                String transferSyntax = dicomHeader.getStringValue(0x00020010, 0, null);
                // (0008,0060) Modality
                String modality = dicomHeader.getStringValue(0x00080060, 0, null);
                // (0028,0004) Photometric Interpretation
                String photometricInterpretation = dicomHeader.getStringValue(0x00280004, 0, null);
                // (0008,0016) SOP Class UID
                String sopClassUID = dicomHeader.getStringValue(0x00080016, 0, null);
                // The rewrite is skipped for instances without a transfer syntax or SOP class UID
                // and for any SOP class DICOMInstanceClassifier reports as non-image; such headers
                // are written unchanged.
                if (transferSyntax != null && sopClassUID != null && !DICOMInstanceClassifier.isNonImageInstance(sopClassUID))
                {
                    // An absent value or "00" means the header claims no lossy compression, so
                    // only lossless-looking headers are candidates.
                    if (lossyCompressionValue == null || lossyCompressionValue.equals("00"))
                    {
                        // These are the DICOM transfer syntaxes for JPEG 2000 lossless-only and
                        // JPEG 2000, the encodings whose layers the server can serve.
                        if (transferSyntax.equals("1.2.840.10008.1.2.4.90")
                                || transferSyntax.equals("1.2.840.10008.1.2.4.91"))
                        {
                            // The layer comes from the same modality and photometric mapping that
                            // downloadLossyImage uses, so the ratio written here matches that
                            // layer's entry in eaCompressionMap.
                            Integer layeNumber = getEALayerNumber(modality, photometricInterpretation);
                            String compressionRatio = String.valueOf(eaCompressionMap.get(layeNumber));

                            // The three edits set lossy compression to "01", record the layer's
                            // compression ratio, and change the transfer syntax to the general
                            // JPEG 2000 UID so the header describes a lossy image.
                            DICOMAttributeModification[] modifications = new DICOMAttributeModification[3];
                            modifications[0] = new DICOMAttributeModification(0x0028, 0x2110, 1, "01");
                            modifications[1] = new DICOMAttributeModification(0x0028, 0x2112, 1, compressionRatio);
                            modifications[2] = new DICOMAttributeModification(0x0002, 0x0010, 1, "1.2.840.10008.1.2.4.91");
                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.info("Modifying dicom header to simulate lossy image for lossless source.");
                            }
                            for (DICOMAttributeModification attr : modifications)
                            {
                                // Packs group and element into one int, e.g. group 0x0028 and
                                // element 0x2110 give 0x00282110; the tag is updated if present
                                // and added otherwise.
                                int aTag = (attr.getGroup() << 16) + attr.getElement();
                                if (dicomHeader.contains(aTag))
                                {
                                    dicomHeader.setValue(aTag, attr.getNewValue());
                                }
                                else
                                {
                                    dicomHeader.addValue(aTag, attr.getNewValue());
                                }
                            }
                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.info("Adding private synthetic lossy attribute in torvodor private tags.");
                            }
                            // Private tag with creator TORVODOR0 at group 0x23, element 0x80, set
                            // to TRUE to mark that the lossy attributes were written by this
                            // driver.
                            MCtag torvodorPrivateTag =
                                    new MCtag("TORVODOR0", 0x23, 0x80);
                            // A header that already carries the marker from the remote source is
                            // overwritten and an error is logged, since the marker should only
                            // come from this driver.
                            if (dicomHeader.contains(torvodorPrivateTag))
                            {
                                dicomHeader.setValue(torvodorPrivateTag, "TRUE");
                                LOGGER.error("Private synthetic lossy tag found in torvodor private attributes in DICOM header from remote source. Please contact Merge support.");
                            }
                            else
                            {
                                // A new private attribute needs its value representation (LO)
                                // declared before a value can be set.
                                dicomHeader.addAttribute(torvodorPrivateTag, MCvr.LO);
                                dicomHeader.setValue(torvodorPrivateTag, "TRUE");
                            }
                        }
                    }
                }
                
                // The parsed header is written whether or not it was changed, then disposed to
                // free the parser's resources.
                dicomHeader.writeP10File(targetInstance.getAbsolutePath());
                dicomHeader.dispose();
                downloadFile = true;
            }
            else
            {
                // Lossless headers are copied as received, with no JPEG 2000 prefix.
                writeToDisk(targetInstance, response, false);
                downloadFile = true;
            }
        }
        return downloadFile;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadFullDicom(java
     * .lang.String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File, java.util.Map)
     */
    @Override
    public boolean downloadFullDicom(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator, File targetInstance,
            Map<String, Object> requestContext) throws InterruptedException, Exception
    {
        // Returns true only after a complete write; a null response or a write failure throws, and
        // a failed status returns false.
        boolean downloadFile = false;
        RetrieveWSRequestV3 request = null;
        try
        {
            // --- Build the Request ---
            request = new RetrieveWSRequestV3();
            // Unlike the header request, database changes are always merged here and the source AE
            // title is left unset.
            request.setCloudUID(null);
            request.setAllowFullImageIfLayerDoesNotExist(false);
            request.setRequestType("FullDicomFile");
            request.setSOPInstanceUID(loadFromDICOMInstance.getSOPInstanceUID());
            request.setMergeDBChanges(true);
        }
        catch (Exception ex)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct full DICOM file webservice request :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID(), ex);
        }
        if (LOGGER.isDebugEnabled())
        {
            logDebugRequestDetails(sessionUUID, request, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Send The Request and Handle the Response ---
        RetrieveWSResponseV3 response = getResponse(request);
        if (response == null)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct full DICOM file webservice response :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        else if (!response.isStatus())
        {
            LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Failed to download Full DICOM File : "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ". " + response.getFailureReason());
        }
        else
        {
            // --- Write to Torvodor Cache ---
            if (LOGGER.isDebugEnabled())
            {
                logDebugResponseDetails(sessionUUID, response, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
            }
            // The cache file lock is held only around the write and is released in finally even
            // when writeToDisk throws.
            CacheFileLockManager.CacheFileLock aLock = null;
            try
            {
                aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(targetInstance);
                writeToDisk(targetInstance, response, false);
            }
            finally
            {
                if(aLock != null)
                {
                    aLock.release();
                }
            }
            downloadFile = true;
        }
        return downloadFile;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadLosslessImage
     * (java.lang.String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File)
     */
    @Override
    public InputSource downloadLosslessImage(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator, File targetInstance)
            throws InterruptedException, IOException, Exception
    {
        // The layer request asks for frame 1 at the DEFAULT-LOSSLESS layer and allows the server
        // to send the whole image instead.
        RetrieveWSRequestV3 request = null;
        try
        {
            // --- Build the Request ---
            request = new RetrieveWSRequestV3();
            request.setCloudUID(null);
            request.setMergeDBChanges(false);
            request.setRequestType("Jpeg2kLayerNumber");
            request.setRepresentativeFrameNumber(1);
            request.setSOPInstanceUID(loadFromDICOMInstance.getSOPInstanceUID());
            request.setAllowFullImageIfLayerDoesNotExist(true);
            // The constructor guarantees this key exists, so the layer number is never missing
            // here.
            request.setJ2KLayerNumber(eaLayerMap.get("DEFAULT-LOSSLESS"));
        }
        catch (Exception ex)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct LOSSLESS webservice request :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID(), ex);
        }
        if (LOGGER.isDebugEnabled())
        {
            logDebugRequestDetails(sessionUUID, request, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Send The Request and Handle the Response ---
        RetrieveWSResponseV3 response = getResponse(request);
        if (response == null)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct LOSSLESS webservice response :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }

        else if (!response.isStatus())
        {
            LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Failed to download Lossless Image data : "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ". " + response.getFailureReason());
            // A failed status gives null rather than an exception, so callers must check for null.
            return null;
        }
        else if (response.isFullImageReturned())
        {
            // Server returned entire image since it does not support the
            // layering required.

            LOGGER.warn(sessionUUID + " : " + operatingMode.name() + " : Lossless : Full image was retured for layer " + request.getJ2KLayerNumber()
                    + " request : " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        if (LOGGER.isDebugEnabled())
        {
            // A full-image response is only warned about; the bytes are still written with the
            // JPEG 2000 prefix and returned.
            logDebugResponseDetails(sessionUUID, response, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Write to Torvodor Cache ---
        return writeToDiskAndGetStream(targetInstance, response);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadLossyImage(java
     * .lang.String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File)
     */
    @Override
    public InputSource downloadLossyImage(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator, File targetInstance)
            throws InterruptedException, IOException, Exception
    {
        // Builds the same layer request as the lossless path, except that the layer depends on the
        // instance's modality and photometric interpretation.
        RetrieveWSRequestV3 request = null;
        try
        {
            // --- Build the Request ---
            request = new RetrieveWSRequestV3();
            request.setCloudUID(null);
            request.setMergeDBChanges(false);
            request.setRequestType("Jpeg2kLayerNumber");
            request.setRepresentativeFrameNumber(1);
            request.setSOPInstanceUID(loadFromDICOMInstance.getSOPInstanceUID());
            request.setAllowFullImageIfLayerDoesNotExist(true);
            // Values are read from the instance's own DICOM object; any exception while reading
            // them is wrapped with the session and UID.
            request.setJ2KLayerNumber(getEALayerNumber(loadFromDICOMInstance.getDICOMObject().getString("Modality"),
                    loadFromDICOMInstance.getDICOMObject().getString("PhotometricInterpretation")));
        }
        catch (Exception ex)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct LOSSY webservice request :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID(), ex);
        }
        if (LOGGER.isDebugEnabled())
        {
            logDebugRequestDetails(sessionUUID, request, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Send The Request and Handle the Response ---
        RetrieveWSResponseV3 response = getResponse(request);
        if (response == null)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct LOSSY webservice response :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        else if (!response.isStatus())
        {
            LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Failed to download Lossy Image data : "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ". " + response.getFailureReason());
            // A failed status gives null and writes nothing to the cache.
            return null;
        }

        // --- Write to Torvodor Cache ---
        InputSource returnSource = writeToDiskAndGetStream(targetInstance, response);
        if (LOGGER.isDebugEnabled())
        {
            logDebugResponseDetails(sessionUUID, response, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // The file was already written before this check, so even when null is returned below, the
        // cache file holds the full image.
        if (response.isFullImageReturned())
        {
            // Server returned entire image since it does not support the
            // layering required.
            LOGGER.warn(sessionUUID + " : " + operatingMode.name() + " : Lossy : Full image was retured for layer " + request.getJ2KLayerNumber()
                    + " request : " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
            String syntheticDerivedLossy = loadFromDICOMInstance.getDICOMObject().getPrivateString("TORVODOR0", "SyntheticDerivedLossy");

            // Only the exact text TRUE rejects the full image; any other value or none returns the
            // input source.
            if (syntheticDerivedLossy != null && "TRUE".equals(syntheticDerivedLossy))
            {
                // The header was tagged as a synthetic lossy image, so the full image cannot be used
                LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Header is tagged for synthetic lossy image but recieved full image.");
                returnSource = null;
            }
        }
        return returnSource;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadFullImage(java
     * .lang.String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File)
     */
    @Override
    public InputSource downloadFullImage(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator, File targetInstance)
            throws InterruptedException, IOException, Exception
    {
        // Sends the same request as downloadFullDicom but does not write to disk; targetInstance
        // is ignored.
        RetrieveWSRequestV3 request = null;
        try
        {
            // --- Build the Request ---
            request = new RetrieveWSRequestV3();
            request.setCloudUID(null);
            request.setAllowFullImageIfLayerDoesNotExist(false);
            request.setRequestType("FullDicomFile");
            request.setSOPInstanceUID(loadFromDICOMInstance.getSOPInstanceUID());
            request.setMergeDBChanges(true);
        }
        catch (Exception ex)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct full DICOM file webservice request :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID(), ex);
        }
        if (LOGGER.isDebugEnabled())
        {
            logDebugRequestDetails(sessionUUID, request, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }
        // --- Send The Request and Handle the Response ---
        RetrieveWSResponseV3 response = getResponse(request);
        if (response == null)
        {
            throw new Exception(sessionUUID + " : " + operatingMode.name() + " : Failed to construct full DICOM file webservice response :  "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
        }

        else if (response.isStatus())
        {
            if (LOGGER.isDebugEnabled())
            {
                logDebugResponseDetails(sessionUUID, response, loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
            }
            try
            {
                DataHandler dh = response.getObjectData();
                // A successful response without an attachment gives null.
                if (dh == null)
                {
                    return null;
                }
                else
                {
                    // The stream is returned open, so whoever reads the input source has to close
                    // it.
                    InputStream inputStream = dh.getInputStream();
                    return new InputSource(inputStream);
                }
            }
            catch (Exception e)
            {
                // Stream creation errors are logged and give null rather than being thrown.
                LOGGER.error("downloadFullImage: failed to create an input source", e);
                return null;
            }
        }
        else
        {
            LOGGER.error(sessionUUID + " : " + operatingMode.name() + " : Failed to download Full DICOM File : "
                    + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ". " + response.getFailureReason());
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennerel.pacs.dicom.loader.DICOMXDownloadDriver#downloadFrame(java.lang
     * .String, com.torvodor.study.model.DICOMInstance,
     * com.torvodor.study.util.FileLocator, java.io.File)
     */
    @Override
    public InputSource downloadFrame(String sessionUUID, DICOMInstance loadFromDICOMInstance, FileLocator sourcelocator, File targetInstance)
            throws InterruptedException, IOException, Exception
    {
        // Frame downloads are not handled by this driver; every call returns null whatever the
        // arguments.
        return null;
    }

    @Override
    public boolean isDriverStateOK()
    {
        return stateSane;
    }

    /**
     * This method goes through the types of layers for the EA instance in order to match the layer to
     * the instance.
     */
    private Integer getEALayerNumber(String modality, String photometricInterpretation)
    {
        // E.g. modality "CT" found in the map uses its entry; a missing modality with
        // "MONOCHROME2" uses DEFAULT-MONO; with "RGB" it uses DEFAULT-RGB, which may be null; with
        // no photometric value it uses DEFAULT-LOSSLESS.
        Integer layerNumber;
        if (StringUtils.isNullOrEmpty(modality) || (!eaLayerMap.containsKey(modality)))
        {
            if (StringUtils.isNullOrEmpty(photometricInterpretation))
            {
                layerNumber = eaLayerMap.get("DEFAULT-LOSSLESS");
            }
            else if (photometricInterpretation.startsWith("MONOCHROME"))
            {
                layerNumber = eaLayerMap.get("DEFAULT-MONO");
            }
            else
            {
                layerNumber = eaLayerMap.get("DEFAULT-RGB");
            }
        }
        else
        {
            layerNumber = this.eaLayerMap.get(modality);
        }
        return layerNumber;
    }

    /**
     * This method retries a set number of times per request to pull down the data from EA for the
     * specified UID, switching to indirect pull for the last attempt.
     * 
     * @param request Web Service request object
     * @return The result of the PACS V3 request object
     * @throws Exception
     */

    private RetrieveWSResponseV3 getResponse(RetrieveWSRequestV3 request) throws Exception
    {
        // Trace for 3 attempts in Direct mode: attempt one fails with 2 left, attempt two fails
        // with 1 left and switches to Indirect, attempt three uses the indirect port; if that also
        // fails the loop ends and the last exception is thrown.
        int aRemainingAttemptCount = mNumOfPullAttempt;
        Exception lastException = null;
        // The post-decrement means the counter inside the loop holds the attempts left after the
        // current one.
        while (aRemainingAttemptCount-- > 0)
        {
            try
            {
                RetrieveWSResponseV3 resp = null;
                // The mode is read on every attempt, and a switch to Indirect remains in effect
                // for all later requests on this driver.
                if (this.operatingMode == Mode.Direct)
                {
                    resp = directPullDicomService.retrieveV3(request);
                }
                else
                {
                    resp = indirectPullDicomService.retrieveV3(request);
                }
                // if it is successful restet the connection failure count
                if (sConnectionFailedCount > 0)
                {
                    LOGGER.info("Connection to EA recovered from failure");
                    StatusEventManager.getInstance().notifyStatusEvent(3, EA_CONNECTION_RESUMED_MSG);
                    sConnectionFailedCount = 0;
                    sFailureNotified = false;
                }

                // This request was successful, so return the result
                return resp;
            }
            catch (SOAPFaultException sfe)
            {
                // A SOAP fault is not stored as lastException and does not add to the failure
                // count; if every attempt fails this way the method returns null.
                LOGGER.error("SoapFaultException calling retrieveV3", sfe);
            }
            catch (Exception anException)
            {
                lastException = anException;
                // For a handshake failure the method attempts to accept the certificate of the
                // last failed chain, and logs only if that fails; the next attempt can then
                // complete the handshake.
                if (anException.getCause() instanceof SSLHandshakeException)
                {
                    if (!addCertificateToTrustedKeyStore())
                    {
                        LOGGER.error("SSLHandshakeException exception calling retrieveV3", anException);
                    }
                }
                else
                {
                    // Any other exception is logged and, like the handshake case, counts towards
                    // the shared failure limit below.
                    LOGGER.error("Unexpected exception calling retrieveV3", anException);
                }
                // Increase the number of the failure which is not due to SOAPFaultException
                // we will retry a few times in case the connection to endpoint is down.
                sConnectionFailedCount++;
            }
            // here we have SOAP fault, or unexpected exception. Before the last attempt
            // switch over to indirect pull if it is available.
            if (this.operatingMode == Mode.Direct && aRemainingAttemptCount == 1)
            {
                // With exactly one attempt left, Direct mode moves to the indirect port; without
                // one, the remaining attempt is cancelled.
                if (indirectPullDicomService != null)
                {
                    LOGGER.info("Switching over to Indirect Pull");
                    this.operatingMode = Mode.Indirect;
                }
                else
                {
                    aRemainingAttemptCount = 0;
                }
            }
            // Sleep between the retries so a failed connection has a chance to recover
            if (sConnectionFailedCount < sTotalFailureRetries)
            {
                // The 3-second pause happens only while the shared count is under 5, so once five
                // failures have piled up across any requests, later failures stop at once.
                try
                {
                    Thread.sleep(3000); // sleep 3 seconds
                    // An interrupted pause is ignored, and the loop goes on to the next attempt
                    // without waiting.
                    continue;
                }
                catch (InterruptedException e)
                {
                    // Keep processing
                }
            }
            else
            {
                // Too many connection failures to the EA server, stop retrying
                LOGGER.warn("Too many connection failures to EA, no more retry.");
                // Setting the counter to zero ends the loop after this pass.
                aRemainingAttemptCount = 0;
            }
        }
        // lastException is the most recent non-SOAP failure, even if a later attempt ended in a
        // SOAP fault.
        if (lastException != null)
        {
            LOGGER.warn("Connecting to EA failed", lastException);
            if (sConnectionFailedCount > 0 && !sFailureNotified)
            {
                // The lost event with code 2 is sent once; sFailureNotified blocks repeats until a
                // success resets it.
                StatusEventManager.getInstance().notifyStatusEvent(2, EA_CONNECTION_LOST_MSG);
                sFailureNotified = true;
            }
            throw lastException;
        }
        // Reached only when no attempt returned and no non-SOAP exception was recorded.
        return null;
    }

    private void setupConstantJP2KHeader()
    {
        String constantHeader = "0000000C6A5020200D0A870A00000014667479706A703220000000006A7032200000002D6A703268000000166968647200000D0000000A0000010B0701000000000F636F6C7201000000000011000000006A703263";
        // Each pair of characters becomes one byte; the string must have even length and use
        // uppercase hex, since lowercase letters give an index of -1.
        String hexVal = "0123456789ABCDEF";
        // The array holds half as many bytes as there are hex characters.
        constantJP2KHeader = new byte[constantHeader.length() / 2];
        int n = constantHeader.length();
        for (int i = 0; i < n; i += 2)
        {
            int hn = hexVal.indexOf(constantHeader.charAt(i));
            int ln = hexVal.indexOf(constantHeader.charAt(i + 1));
            // The high digit's index is shifted into the upper four bits, e.g. "0C" gives 0
            // shifted left 4, ORed with 12, which is 12.
            constantJP2KHeader[i / 2] = (byte) ((hn << 4) | ln);
        }
    }

    /**
     * This method obtains the byte array from RetrieveWSResponse and writes to disk. This is for Lossless
     * and Lossy requests, where we know it will be a jpeg2k image
     * 
     * @param instanceCacheFile File pointing to the Torvodor Cache representation of the instance in EA
     * @param response EA Webservice response for this request
     * @return InputSource for parsing in memory or to create file cache
     * @throws InterruptedException
     */
    private InputSource writeToDiskAndGetStream(File instanceCacheFile, RetrieveWSResponseV3 response) throws InterruptedException
    {
    	// The write runs under the cache file lock, which finally releases even when writeToDisk
    	// throws.
    	CacheFileLockManager.CacheFileLock aLock = null;
    	try
    	{
    		aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(instanceCacheFile);
    		writeToDisk(instanceCacheFile, response, true);
    	}
    	finally
    	{
    		if(aLock != null)
    		{
    			aLock.release();
    		}
    	}
        // The input source reads back from the cache file after the lock is released, not from the
        // network stream.
        return new InputSource(instanceCacheFile);
    }

    /**
     * This method will save the bytes to disk with or without a JP2K header. Only with JP2K images
     * will need the header.
     * 
     * @param instanceCacheFile The torvodor representation of the EA instance
     * @param response EA response to the image request. It will contain the DataHandler.
     * @param includeJP2KHeader boolean - true if the JP2K header should be added to the image for
     *            storage
     * @throws InterruptedException
     */
    private void writeToDisk(File instanceCacheFile, RetrieveWSResponseV3 response, boolean includeJP2KHeader) throws InterruptedException
    {
        // Creates any missing parent folders so the FileOutputStream can open the cache file.
        instanceCacheFile.getParentFile().mkdirs();
        // Opening the stream truncates an existing cache file, and try-with-resources closes it on
        // every path.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(instanceCacheFile)))
        {
            if (includeJP2KHeader)
            {
                // The fixed header bytes come first so the layer data that follows is stored
                // behind them as one file.
                bos.write(constantJP2KHeader);
                bos.flush();
            }
            // This DataHandler may be backed by an InputStream or a File
            // depending on the driver. Cannot count on it being in memory.
            // Source should know best based on whether MTOM is enabled and
            // what its defaults are.
            response.getObjectData().writeTo(bos);
            // Flushing pushes the last buffered bytes out before the stream is closed.
            bos.flush();
        }
        catch (Exception e)
        {
            LOGGER.error("Issue write data to " + instanceCacheFile.getAbsolutePath(), e);
            // Every write error, including IOException, reaches callers as InterruptedException
            // with only the message; a partly written file stays on disk.
            throw new InterruptedException(e.getMessage());
        }

    }

    /**
     * This is a debug method to log the request details
     * 
     * @param request
     */
    private void logDebugRequestDetails(String sessionUUID, RetrieveWSRequestV3 request, String serverSOPInstanceUID)
    {
        // Each line starts with the session id and current mode so interleaved requests can be
        // told apart.
        StringBuilder sb = new StringBuilder();
        sb.append(sessionUUID).append(" : ").append(this.operatingMode.name()).append(" : ");
        sb.append(" [ RequestType: ").append(request.getRequestType());
        sb.append(" , SOPInstanceUID: ").append(request.getSOPInstanceUID());
        // The server-independent UID is added only when it differs from the UID in the request.
        if (!request.getSOPInstanceUID().equals(serverSOPInstanceUID))
        {
            sb.append(" , ServerSOPInstanceUID: ").append(serverSOPInstanceUID);
        }
        sb.append(" , MergeDBChanges: ").append(request.isMergeDBChanges());
        sb.append(" , AllowFullImageIfLayerDoesNotExist: ").append(request.isAllowFullImageIfLayerDoesNotExist());
        sb.append(" , J2KLayerNumber : ").append(request.getJ2KLayerNumber());
        sb.append(" , RepresentativeFrameNumber: ").append(request.getRepresentativeFrameNumber());
        sb.append(" , TransferSyntaxUID: ").append(request.getTransferSyntaxUID());
        sb.append(" , SourceAETitle: ").append(request.getSourceAETitle());
        sb.append(" , Footprint: ").append(request.getFootprint());
        sb.append(" , cloudID : ").append(request.getCloudUID()).append(" ]");
        LOGGER.debug(sb.toString());
    }

    /**
     * This is a debug method to log the response details
     * 
     * @param response
     */
    private void logDebugResponseDetails(String sessionUUID, RetrieveWSResponseV3 response, String serverSOPInstanceUID)
    {
        // Output shows status, full-image flag and failure reason first, then the identifiers
        // returned by the server.
        StringBuilder sb = new StringBuilder();
        sb.append(sessionUUID).append(" : ").append(this.operatingMode.name()).append(" : ");
        sb.append(" [ Status : ").append(response.isStatus());
        sb.append(" , FullImageReturned : ").append(response.isFullImageReturned());
        sb.append(" , FailureReason : ").append(response.getFailureReason());

        sb.append(" , SopClassUID : ").append(response.getSopClassUID());
        sb.append(" , SopInstanceUID : ").append(response.getSopInstanceUID());
        // The server-independent UID is added only when it differs from the UID in the response.
        if (!response.getSopInstanceUID().equals(serverSOPInstanceUID))
        {
            sb.append(" , ServerSopInstanceUID : ").append(serverSOPInstanceUID);
        }
        sb.append(" , TransferSyntaxUID : ").append(response.getTransferSyntaxUID());
        sb.append(" , CloudUID : ").append(response.getCloudUID());
        sb.append(" , Footprint : ");
        // Each footprint entry is followed by a comma, including the last.
        for (String footPrint : response.getFootprint())
        {
            sb.append(footPrint).append(", ");
        }
        sb.append(" ]");
        LOGGER.debug(sb.toString());
    }

    private void setCustomHTTPConduitConfigurer()
    {
        // The configurer is registered on the current thread's default bus, so only conduits
        // created on that bus afterwards get these TLS settings; this is why the constructor calls
        // it before each Service.create.
        Bus bus = BusFactory.getThreadDefaultBus();
        CustomHTTPConduitConfigurer httpConduitConfig = new CustomHTTPConduitConfigurer();
        HTTPConduitConfigurer wsmConfig = httpConduitConfig;
        bus.setExtension(wsmConfig, HTTPConduitConfigurer.class);
    }

    /**
     * HTTPConduitConfigurer that gives each conduit created on the bus the same TLS client
     * parameters, ignoring the conduit name and address.
     */
    public class CustomHTTPConduitConfigurer implements HTTPConduitConfigurer
    {
        /**
         * Every conduit gets the trust manager from AuthenticationAwareUrlStreamHandlerFactory, so
         * certificates added there later affect calls from these ports.
         */
        @Override
        public void configure(String name, String address, HTTPConduit c)
        {
            TLSClientParameters tlsCP = new TLSClientParameters();
            tlsCP.setTrustManagers(new TrustManager[]
            { AuthenticationAwareUrlStreamHandlerFactory.getTrustManager() });
            // Common-name checking is turned off, and hostname verification and socket creation
            // follow the HttpsURLConnection defaults.
            tlsCP.setDisableCNCheck(true);
            tlsCP.setUseHttpsURLConnectionDefaultHostnameVerifier(true);
            tlsCP.setUseHttpsURLConnectionDefaultSslSocketFactory(true);
            c.setTlsClientParameters(tlsCP);
        }
    }

    /**
     * As soon as we find a new certificate on the server, we also need to handle adding that certificate to the
     * TrustManager to validate against the server.
     * @return - is certificate added or not to trusted manager
     */
    private boolean addCertificateToTrustedKeyStore()
    {
        // Returns false when the factory has no failed chain or its first entry is null; otherwise
        // it returns what addTrustedCertificate reports.
        boolean returnFlag = false;
        if (AuthenticationAwareUrlStreamHandlerFactory.getLastFailedCertificateChain() != null)
        {
            // Index 0 of a TLS certificate chain is the server's own certificate, the one that is
            // added.
            X509Certificate aCertificate = AuthenticationAwareUrlStreamHandlerFactory.getLastFailedCertificateChain()[0];
            if (aCertificate != null)
            {
                returnFlag = AuthenticationAwareUrlStreamHandlerFactory.addTrustedCertificate(aCertificate, true);
            }
        }
        return returnFlag;
    }
}
