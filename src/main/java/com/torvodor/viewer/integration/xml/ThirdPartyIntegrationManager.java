/*
 * Holds a map of application definitions, built either from a configuration XML or from one macro
 * custom command. It also keeps a set of names the user selected and per-session values
 * (authentication data, IV, custom command code, name and level, drop location) that setters fill
 * in. Each publishing path builds an ordered parameter map and adds the session values. It posts
 * the map form-encoded with the user ID to the integration servlet, then parses the XML answer.
 * For every Application element naming an output-enabled definition, optionally narrowed to one
 * application, that definition writes its files. parseStatusContext goes the other way: it finds
 * the input-enabled definition for a polled path, sends the file with action read, and queues the
 * answer's fields for the dictation handler.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.renderer.presentation.GraphicAnnotationObject;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.workflow.LoadExamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The viewer's XML integration with third party applications (dictation, RIS ...). It holds the
 * applications configured for the user, and publishes the viewer's context (log-in, study opened,
 * marktations ...) to them: the server's XML integration servlet turns the context into the
 * files of each application, which the application definitions write to their output paths. It
 * also reads the status files that the applications drop back, translated by the same servlet,
 * and hands them to the dictation event handler.
 * <p>
 * The configuration is an XML document of Application elements, whose child elements are named
 * as the server's XML integration application: applicationName, outputPathname,
 * outputTranslationTemplate, outputGenerateOnEvents (one element per event, or a comma separated
 * list), outboundXMLEnabled, inputPathname, inputFilenamePrefix, inputPollingDelay,
 * inputTranslationTemplate, inboundXMLEnabled, applicationType, startupLoginDelay and
 * logoutShutdownDelay.
 */
public class ThirdPartyIntegrationManager
{
    private static final Logger itsLogger = Logger.getLogger(ThirdPartyIntegrationManager.class);
    /**
     * requestXML appends this to the base URL after a slash, unless the base already ends in one,
     * so both forms give a single slash.
     */
    private static final String SERVLET_PATH = "servlet/com.torvodor.servlet.integration.XMLIntegrations";
    /**
     * isStudyOrSeriesLevel compares the custom drop level against these two values exactly, with
     * case.
     */
    private static final String STUDY_LEVEL = "StudyLevel";
    private static final String SERIES_LEVEL = "SeriesLevel";
    /**
     * The event type that publishMarktationXML sends to the servlet.
     */
    private static final String MARKTATION_EVENT = "ReportMarktation";

    /**
     * A failure to write or read an integration file.
     */
    public static class ThirdPartyIntegrationException extends Exception
    {
        private static final long serialVersionUID = 4123360826207127542L;

        public ThirdPartyIntegrationException(String theMessage)
        {
            super(theMessage);
        }
    }

    /**
     * Sent first, as userId, in every servlet request.
     */
    private final String itsUserID;
    /**
     * Keyed by application name, or by command code for a macro command. A LinkedHashMap keeps
     * configuration order, and a later Application with the same name replaces the earlier value
     * while keeping its first position.
     */
    private final Map<String, IntegratedApplicationDefinition> itsApplications = new LinkedHashMap<String, IntegratedApplicationDefinition>();
    /**
     * Names the user selected; these may include names with no definition. The synchronized
     * methods guard this set with this object's lock.
     */
    private final Set<String> itsSelectedApplications = new LinkedHashSet<String>();
    /**
     * These session values are copied into every publish request when it is made; requestXML drops
     * any that are still null or empty.
     */
    private String itsExternalAuthenticationData;
    private String itsIVLocation;
    private String itsIVBase64;
    private String itsCustomXMLDropLevel;
    private String itsCustomCommandCode;
    private String itsCustomCommandName;
    /**
     * Set on each definition just before it writes its files.
     */
    private String itsDropLocation;

    /**
     * The one application of a custom macro command, keyed by its command code.
     */
    public ThirdPartyIntegrationManager(String theUserID, MacroCustomCommand theCommand)
    {
        itsUserID = theUserID;
        // A null command or a null key throws NullPointerException here.
        String aCode = theCommand.getKey().getCommandCode();
        // Positional arguments: the working directory is the output path, the template the output
        // template and the action the event list. There is no input path, prefix or input
        // template. Polling delay is 1, output is enabled and input disabled, and startup and
        // shutdown delays are 1.
        itsApplications.put(aCode, new IntegratedApplicationDefinition(aCode, theCommand.getWorkingDirectory(), theCommand.getTranslationTemplate(),
                theCommand.getAction(), null, null, 1, null, "true", "false", theCommand.getApplicationType(), 1, 1));
    }

    /**
     * The applications of the configuration XML (see the class comment).
     *
     * @param theValidating whether the parser validates the configuration against its DTD
     */
    public ThirdPartyIntegrationManager(String theUserID, String theConfigurationXML, boolean theValidating) throws Exception
    {
        itsUserID = theUserID;
        // Parse failures propagate out of the constructor.
        Document aDocument = parseXML(theConfigurationXML, theValidating);
        // getElementsByTagName finds Application elements at any depth, in document order.
        NodeList anApplicationNodes = aDocument.getElementsByTagName("Application");
        for (int anIndex = 0; anIndex < anApplicationNodes.getLength(); anIndex++)
        {
            Element anElement = (Element) anApplicationNodes.item(anIndex);
            String aName = getText(anElement, "applicationName");
            // Because getText trims, a name made only of whitespace counts as empty and the
            // element is skipped.
            if (StringUtils.isNullOrEmpty(aName))
            {
                itsLogger.warn("Application without applicationName in the XML integration configuration is skipped");
                continue;
            }
            // Missing child elements give null strings and 0 for the numeric fields. A non-numeric
            // delay throws NumberFormatException and aborts construction.
            itsApplications.put(aName, new IntegratedApplicationDefinition(aName, getText(anElement, "outputPathname"),
                    getText(anElement, "outputTranslationTemplate"), getEvents(anElement), getText(anElement, "inputPathname"),
                    getText(anElement, "inputFilenamePrefix"), getInt(anElement, "inputPollingDelay"),
                    getText(anElement, "inputTranslationTemplate"), getText(anElement, "outboundXMLEnabled"),
                    getText(anElement, "inboundXMLEnabled"), getText(anElement, "applicationType"),
                    getInt(anElement, "startupLoginDelay"), getInt(anElement, "logoutShutdownDelay")));
        }
    }

    /**
     * Used for both the configuration and the servlet's answers. The entity settings stop the
     * parser from resolving external general or parameter entities. setFeature throws if the
     * parser implementation lacks a feature, and that surfaces as this method's exception.
     */
    private static Document parseXML(String theXML, boolean theValidating) throws Exception
    {
        DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
        aFactory.setValidating(theValidating);
        aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        aFactory.setExpandEntityReferences(false);
        return aFactory.newDocumentBuilder().parse(new InputSource(new StringReader(theXML)));
    }

    /**
     * The trimmed text of the child element that XMLUtils finds by this name, or null when there
     * is none. An empty element gives an empty string, not null.
     */
    private static String getText(Element theElement, String theName)
    {
        Element aChild = XMLUtils.getFirstChildElementNamed(theElement, theName, false);
        return aChild != null ? aChild.getTextContent().trim() : null;
    }

    /**
     * A missing or empty value gives 0, so <inputPollingDelay/> becomes 0. Surrounding spaces are
     * fine because getText trims, but text such as "5s" throws NumberFormatException.
     */
    private static int getInt(Element theElement, String theName)
    {
        String aText = getText(theElement, theName);
        return StringUtils.isNullOrEmpty(aText) ? 0 : Integer.parseInt(aText);
    }

    /**
     * Joins the trimmed text of every direct child named outputGenerateOnEvents, in order, with
     * commas. For example, children "Login" and "Open,Close" give "Login,Open,Close", so both
     * forms in the class comment yield the same string. Returns null when there are none.
     */
    private static String getEvents(Element theElement)
    {
        List<String> anEvents = new ArrayList<String>();
        NodeList aChildren = theElement.getChildNodes();
        for (int anIndex = 0; anIndex < aChildren.getLength(); anIndex++)
        {
            if ("outputGenerateOnEvents".equals(aChildren.item(anIndex).getNodeName()))
            {
                anEvents.add(aChildren.item(anIndex).getTextContent().trim());
            }
        }
        return anEvents.isEmpty() ? null : String.join(",", anEvents);
    }

    //=================================================================================
    // Applications
    //=================================================================================

    public Map<String, IntegratedApplicationDefinition> getApplicationDefinitions()
    {
        // Both getters return the internal map itself, not a copy, so changes made through it
        // affect publishing and status reading; the map is not synchronized.
        return itsApplications;
    }

    public Map<String, IntegratedApplicationDefinition> getApplications()
    {
        // The same map as getApplicationDefinitions.
        return itsApplications;
    }

    /**
     * The applications the user made active from the worklist.
     */
    public synchronized Map<String, IntegratedApplicationDefinition> getSelectedApplicationDefinitions()
    {
        // A new map in selection order. Selected names without a definition are left out, so the
        // result can be smaller than the selection.
        Map<String, IntegratedApplicationDefinition> aSelected = new LinkedHashMap<String, IntegratedApplicationDefinition>();
        for (String aName : itsSelectedApplications)
        {
            if (itsApplications.containsKey(aName))
            {
                aSelected.put(aName, itsApplications.get(aName));
            }
        }
        return aSelected;
    }

    /**
     * The names of the active applications, separated by commas.
     */
    public String getApplicationNames()
    {
        // Takes the selection lock through getSelectedApplicationDefinitions; an empty selection
        // gives an empty string.
        return String.join(",", getSelectedApplicationDefinitions().keySet());
    }

    public synchronized void addSelectedThirdPartyApp(String theApplicationName)
    {
        // Because this is a set, adding a name twice keeps one entry in its first position.
        itsSelectedApplications.add(theApplicationName);
    }

    public synchronized void clearSelectedThirdPartyAppList()
    {
        itsSelectedApplications.clear();
    }

    public void setExternalAuthenticationData(String theData)
    {
        itsExternalAuthenticationData = theData;
    }

    public void setIVLocation(String theIVLocation)
    {
        itsIVLocation = theIVLocation;
    }

    public void setIVBase64(String theIVBase64)
    {
        itsIVBase64 = theIVBase64;
    }

    public void setCustomCommandDropExecutionLevel(String theLevel)
    {
        itsCustomXMLDropLevel = theLevel;
    }

    public void setCustomCommandCode(String theCommandCode)
    {
        itsCustomCommandCode = theCommandCode;
    }

    public void setCustomCommandName(String theCommandName)
    {
        itsCustomCommandName = theCommandName;
    }

    public void setDropLocation(String theDropLocation)
    {
        itsDropLocation = theDropLocation;
    }

    public boolean isStudyOrSeriesLevel()
    {
        // A null or unset level gives false.
        return STUDY_LEVEL.equals(itsCustomXMLDropLevel) || SERIES_LEVEL.equals(itsCustomXMLDropLevel);
    }

    /**
     * The summary of a loaded study or of a worklist entry, or the summary itself; null for
     * anything else.
     */
    public StudySummary getStudySummary(Object theObject)
    {
        // A summary is returned as it is.
        if (theObject instanceof StudySummary)
        {
            return (StudySummary) theObject;
        }
        if (theObject instanceof Study)
        {
            // Converting a loaded study is left to LoadExamUtils.
            return LoadExamUtils.makeStudySummary((Study) theObject);
        }
        if (theObject instanceof OSCStudySummary)
        {
            OSCStudySummary anEntry = (OSCStudySummary) theObject;
            // From a worklist entry only the UIDs, accession, patient identifiers, name and
            // description are copied; other summary fields are not set here.
            StudySummary aSummary = new StudySummary();
            aSummary.setStudyInstanceUid(anEntry.getStudyInstanceUID());
            aSummary.setAccessionNumber(anEntry.getAccessionNumber());
            aSummary.setPatientId(anEntry.getPatientID());
            aSummary.setPtIdIssuer(anEntry.getPtIDIssuer());
            aSummary.setPatientName(anEntry.getPatientName());
            aSummary.setStudyDescription(anEntry.getStudyDescription());
            return aSummary;
        }
        // A null argument also ends here, since instanceof is false for null.
        return null;
    }

    /**
     * The key under which the performance of an exam's launch is timed.
     */
    public static String getEncodedExamKeyStr(String theStudyInstanceUID, String thePatientID, String theAccessionNumber, String thePtIDIssuer)
    {
        // Each part is URL-encoded as UTF-8, with null parts becoming empty, and parts are joined
        // with '&'. A separator is added only once the key is non-empty, so empty parts before the
        // first non-empty one add nothing. For example, ("1.2", "P 7", null, "X") gives
        // "1.2&P+7&&X".
        StringBuilder aKey = new StringBuilder();
        for (String aPart : new String[] { theStudyInstanceUID, thePatientID, theAccessionNumber, thePtIDIssuer })
        {
            if (aKey.length() > 0)
            {
                aKey.append('&');
            }
            aKey.append(encode(aPart));
        }
        return aKey.toString();
    }

    private static String encode(String theValue)
    {
        try
        {
            // Null becomes an empty string. Java always supports UTF-8, so the checked encoding
            // exception is wrapped instead of declared.
            return theValue == null ? "" : URLEncoder.encode(theValue, "UTF-8");
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    //=================================================================================
    // Publishing
    //=================================================================================

    /**
     * Publishes a study-less event (log-in, log-out ...) to the applications.
     *
     * @param theByApplicationName whether theApplication is an application's name rather than its
     *            output pathname
     * @param theApplication the one application to publish to; null or empty for all
     */
    public void publishContext(String theEvent, String theBaseURL, boolean theByApplicationName, String theApplication) throws Exception
    {
        // Starts from an empty map, so only the event and publish's session values reach the
        // servlet.
        publish(theEvent, theBaseURL, new LinkedHashMap<String, String>(), theByApplicationName, theApplication);
    }

    /**
     * Publishes a study event to the applications whose output pathname is given, or to all.
     *
     * @return whether files were written
     */
    public boolean publishContext(String theEvent, Study thePrimaryStudy, List<String> theAssociatedAccessions, StudyLocator theStudyLocator, String thePathname) throws Exception
    {
        // No series, marktations or comparison studies. A null study gives a null summary, and the
        // next overload then returns false without a request.
        return publishContext(theEvent, getStudySummary(thePrimaryStudy), null, theAssociatedAccessions, theStudyLocator, thePathname, null, null);
    }

    public boolean publishContext(String theEvent, StudySummary theStudySummary, List<String> theAssociatedAccessions, StudyLocator theStudyLocator, String thePathname,
            List<Marktation> theMarktations, List<Study> theComparisonStudies) throws Exception
    {
        // Study level: the series UID is passed as null.
        return publishContext(theEvent, theStudySummary, null, theAssociatedAccessions, theStudyLocator, thePathname, theMarktations, theComparisonStudies);
    }

    /**
     * Publishes a study (or, with a series UID, a series) event with the marktations and
     * comparison studies given.
     *
     * @return whether files were written
     */
    public boolean publishContext(String theEvent, StudySummary theStudySummary, String theSeriesInstanceUID, List<String> theAssociatedAccessions, StudyLocator theStudyLocator,
            String thePathname, List<Marktation> theMarktations, List<Study> theComparisonStudies) throws Exception
    {
        if (theStudySummary == null || theStudyLocator == null)
        {
            itsLogger.warn("publishContext: no study or study locator for event " + theEvent);
            return false;
        }
        // The map keeps insertion order. Null values, such as a study-level series UID, stay in
        // the map, but requestXML leaves them out of the body.
        Map<String, String> aParameters = new LinkedHashMap<String, String>();
        aParameters.put("studyInstanceUID", theStudySummary.getStudyInstanceUid());
        aParameters.put("accessionNumber", theStudySummary.getAccessionNumber());
        aParameters.put("patientId", theStudySummary.getPatientId());
        aParameters.put("ptIdIssuer", theStudySummary.getPtIdIssuer());
        aParameters.put("seriesInstanceUID", theSeriesInstanceUID);
        if (theAssociatedAccessions != null)
        {
            // An empty list gives an empty value, which requestXML also omits.
            aParameters.put("associatedAccessions", String.join(",", theAssociatedAccessions));
        }
        if (theComparisonStudies != null)
        {
            // Comparison studies are sent only by instance UID, joined with commas.
            List<String> aStudyInstanceUIDs = new ArrayList<String>();
            for (Study aStudy : theComparisonStudies)
            {
                aStudyInstanceUIDs.add(aStudy.getStudyInstanceUID());
            }
            aParameters.put("comparisonStudyInstanceUIDs", String.join(",", aStudyInstanceUIDs));
        }
        if (theMarktations != null)
        {
            StringBuilder aMarktationXML = new StringBuilder();
            for (Marktation aMarktation : theMarktations)
            {
                // Each marktation's XML is appended with no separator or enclosing element, so the
                // servlet receives one concatenated string.
                aMarktationXML.append(GraphicAnnotationObject.convertMarktationStateToXML(aMarktation));
            }
            aParameters.put("marktations", aMarktationXML.toString());
        }
        // The locator's server URL is the base. theByApplicationName is false here, so thePathname
        // filters by output pathname, and null filters nothing.
        return publish(theEvent, theStudyLocator.getServerURL(), aParameters, false, thePathname);
    }

    /**
     * Publishes the marktations of the primary study to the applications that generate files on
     * report marktations. Failures are logged.
     */
    public void publishMarktationXML(List<Marktation> theMarktations, StudyLocator theStudyLocator, Study thePrimaryStudy)
    {
        try
        {
            // No pathname is given, so every output-enabled application in the answer may write. A
            // false result is ignored.
            publishContext(MARKTATION_EVENT, getStudySummary(thePrimaryStudy), null, null, theStudyLocator, null, theMarktations, null);
        }
        catch (Exception anException)
        {
            // Errors are logged and not rethrown, so a servlet or write failure does not reach the
            // caller.
            itsLogger.error("publishMarktationXML: failed to publish the marktations of study " + thePrimaryStudy.getStudyInstanceUID(), anException);
        }
    }

    /**
     * Asks the servlet for the files of the event and has each selected application with output
     * enabled write its own.
     */
    private boolean publish(String theEvent, String theBaseURL, Map<String, String> theParameters, boolean theByApplicationName, String theApplication) throws Exception
    {
        if (theEvent == null || theBaseURL == null)
        {
            throw new IllegalArgumentException("Parameters theEvent and theBaseURL cannot be null");
        }
        // theParameters is changed in place; these entries overwrite any caller entries with the
        // same keys.
        theParameters.put("eventType", theEvent);
        theParameters.put("action", "write");
        // Session values are read at this moment, so a setter takes effect only if it runs before
        // this call.
        theParameters.put("customXMLDropLevel", itsCustomXMLDropLevel);
        theParameters.put("customCode", itsCustomCommandCode);
        theParameters.put("customName", itsCustomCommandName);
        theParameters.put("externalAuthenticationData", itsExternalAuthenticationData);
        theParameters.put("ivLocation", itsIVLocation);
        theParameters.put("ivBase64", itsIVBase64);
        // A connection, HTTP or parse failure propagates before any file is written.
        Document aDocument = parseXML(requestXML(theBaseURL, theParameters), false);
        boolean aWritten = false;
        for (Element anApplicationElement : XMLUtils.getAllChildElementNamed(aDocument.getDocumentElement(), "Application", true))
        {
            // The answer names each application in the name attribute of its Application element.
            IntegratedApplicationDefinition anApplication = itsApplications.get(anApplicationElement.getAttribute("name"));
            // Skips elements that name an unknown application, or one whose output flag is not
            // "true" in any case.
            if (anApplication == null || !"true".equalsIgnoreCase(anApplication.getEnableOutput()))
            {
                continue;
            }
            // When a filter is given, theByApplicationName decides whether it is matched against
            // the name or the output pathname. For example, "C:/drop" with false matches only a
            // definition whose pathname is exactly "C:/drop".
            if (!StringUtils.isNullOrEmpty(theApplication)
                    && !theApplication.equals(theByApplicationName ? anApplication.getApplicationName() : anApplication.getPathname()))
            {
                continue;
            }
            // The shared drop location is set before each write, so the latest setDropLocation
            // value applies.
            anApplication.setDropLocation(itsDropLocation);
            // An exception here ends the loop and the method; applications already handled keep
            // the files they wrote.
            anApplication.createXMLFiles(theEvent, anApplicationElement);
            aWritten = true;
        }
        return aWritten;
    }

    /**
     * Posts the parameters with the user to the XML integration servlet and returns its answer.
     */
    private String requestXML(String theBaseURL, Map<String, String> theParameters) throws Exception
    {
        // userId always comes first. Entries with null or empty values are left out, and only
        // values are encoded, not keys. For example, user "dr a" publishing Login with no session
        // values gives "userId=dr+a&eventType=Login&action=write".
        StringBuilder aBody = new StringBuilder("userId=").append(encode(itsUserID));
        for (Map.Entry<String, String> aParameter : theParameters.entrySet())
        {
            if (!StringUtils.isNullOrEmpty(aParameter.getValue()))
            {
                aBody.append('&').append(aParameter.getKey()).append('=').append(encode(aParameter.getValue()));
            }
        }
        // A base URL that does not open an HTTP connection fails this cast with
        // ClassCastException.
        HttpURLConnection aConnection = (HttpURLConnection) new URL(theBaseURL.endsWith("/") ? theBaseURL + SERVLET_PATH : theBaseURL + "/" + SERVLET_PATH).openConnection();
        aConnection.setRequestMethod("POST");
        aConnection.setDoOutput(true);
        aConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is written and its stream closed before the answer is read.
        try (OutputStream anOutputStream = aConnection.getOutputStream())
        {
            anOutputStream.write(aBody.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw IOException, which propagates to the
        // caller.
        try (InputStream anInputStream = aConnection.getInputStream())
        {
            ByteArrayOutputStream aResult = new ByteArrayOutputStream();
            // The whole answer is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            anInputStream.transferTo(aResult);
            return aResult.toString("UTF-8");
        }
    }

    //=================================================================================
    // Reading the applications' status files
    //=================================================================================

    /**
     * Has the servlet translate the status file that an application dropped in its input path,
     * and hands the study status and viewer response event in it to the dictation event handler.
     */
    public void parseStatusContext(ImageViewerContainer theImageViewerContainer, DictationResponseHandler.XMLInputLocationHolder theInput, String theBaseURL) throws Exception
    {
        // Takes the first definition, in configuration order, whose input pathname equals the
        // polled path exactly and whose input flag is "true" in any case; a null path matches
        // none.
        IntegratedApplicationDefinition anApplication = null;
        for (IntegratedApplicationDefinition aDefinition : itsApplications.values())
        {
            if (theInput.getPathLocation() != null && theInput.getPathLocation().equals(aDefinition.getInputPathname())
                    && "true".equalsIgnoreCase(aDefinition.getEnableInput()))
            {
                anApplication = aDefinition;
                break;
            }
        }
        if (anApplication == null)
        {
            // Fails before the file is read when the path belongs to no input-enabled application.
            throw new ThirdPartyIntegrationException("No application with input enabled reads " + theInput.getPathLocation());
        }
        // The whole file is read as UTF-8 and sent as the content parameter; a missing file throws
        // from Files.
        String aContent = new String(Files.readAllBytes(Paths.get(theInput.getInputFilename())), StandardCharsets.UTF_8);
        Map<String, String> aParameters = new LinkedHashMap<String, String>();
        aParameters.put("action", "read");
        aParameters.put("applicationName", anApplication.getApplicationName());
        aParameters.put("inputTranslationTemplate", anApplication.getInputXsltPname());
        aParameters.put("content", aContent);
        // The answer's root element holds the status fields, and each missing field becomes null
        // in the event.
        Element aStatus = parseXML(requestXML(theBaseURL, aParameters), false).getDocumentElement();
        // The event is queued on the shared handler first, then the handler runs for this
        // application.
        DictationEventHandler aHandler = DictationEventHandler.getInstance();
        aHandler.queueEvents(new DictationEvent(getText(aStatus, "AccessionNumber"), getText(aStatus, "ViewerResponseEvent"),
                getText(aStatus, "StudyStatus"), getText(aStatus, "StudyInstanceUIDList")));
        aHandler.execute(theImageViewerContainer, anApplication.getApplicationName());
    }
}
