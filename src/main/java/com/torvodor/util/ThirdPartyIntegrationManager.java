/*
 * Writes XML files for each integrated application when a user logs in or out. publishContext asks
 * a servlet under a base URL for an XML description of the user and event, parses it, and matches
 * each Application element to a registered IntegratedApplicationDefinition by its name attribute.
 * Each definition that passes the output check writes one file per Processor element. The file
 * holds that processor's first child element, and its path comes from the processor name or the
 * manager's drop location. The custom drop level, command code, command name and drop location
 * setters only take effect if they are called before publishContext.
 */
package com.torvodor.util;

import com.zennerel.pacs.services.MacroCustomCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance serves one user ID, which goes into every servlet query, and it keeps its own map
 * of definitions keyed by application name.
 */
public class ThirdPartyIntegrationManager {

    private static final Logger itsLogger = Logger.getLogger(ThirdPartyIntegrationManager.class);

    public static final String EVENT_LOGIN = "Login";
    public static final String EVENT_LOGOUT = "Logout";

    /**
     * This tag is put literally into error messages, and nothing in this class replaces it with an
     * application name.
     */
    public static final String APPNAMETAG = "<APPNAME>";
    
    /**
     * Handles the applications that need to be executed after a certain event.
     */
    public static class IntegratedApplicationDefinition {

        private final String itsApplicationName;
        private final String itsPathname;
        private final String itsXSLTPname;
        private final String itsGenerateOnEvents;
        /**
         * The constructor fills this set by splitting the comma-separated event list, and
         * createXMLFiles writes only when the event is in it, so a null or empty list means no
         * files are ever written.
         */
        private final Set itsGenerateOnEventSet = new HashSet();
        private String itsInputPathname;
        private int itsInputPollingDelay;
        private String itsInputXsltPname;
        private String itsEnableOutput;
        private String itsEnableInput;
        private String itsApplicationType;
        private String itsInputFilenamePrefix;
        private int itsStartupLoginDelay;
        private int itsLogoutShutdownDelay;
        /**
         * The manager sets this just before each createXMLFiles call, and when it is non-empty it
         * replaces every processor's own name as the output path.
         */
        private String dropLocation;
        
        /**
         * The code here uses the name, path, XSLT, events, output flag and type, while the input,
         * prefix and delay values are only stored and returned by getters.
         */
        public IntegratedApplicationDefinition(String theApplicationName, String thePathname, String theXSLTPname, String theGenerateOnEvents, String theInputPathname, String theInputFilenamePrefix, int theInputPollingDelay, 
                String theInputXsltPname, String theEnableOutput, String theEnableInput, String theApplicationType, int theStartupLoginDelay, int theLogoutShutdownDelay) {
            itsApplicationName = theApplicationName;
            itsPathname = thePathname;
            itsXSLTPname = theXSLTPname;
            itsGenerateOnEvents = theGenerateOnEvents;
            if (itsGenerateOnEvents != null && itsGenerateOnEvents.length() != 0) {
                // Each piece returned by StringUtils.split becomes a set member and must equal
                // EVENT_LOGIN or EVENT_LOGOUT exactly to match later.
                String[] anEventArray = StringUtils.split(itsGenerateOnEvents, ",");
                Collections.addAll(itsGenerateOnEventSet, anEventArray);
            }
            itsInputPathname = theInputPathname;
            itsInputFilenamePrefix = theInputFilenamePrefix;
            itsInputPollingDelay = theInputPollingDelay;
            itsInputXsltPname = theInputXsltPname;
            itsEnableOutput = theEnableOutput;
            itsEnableInput = theEnableInput;
            itsApplicationType = theApplicationType;
            itsStartupLoginDelay = theStartupLoginDelay;
            itsLogoutShutdownDelay = theLogoutShutdownDelay;
        }
        
        public String getApplicationName() {
            return itsApplicationName;
        }
        
        public String getPathname() {
            return itsPathname;
        }
        
        public String getXSLTPname() {
            return itsXSLTPname;
        }
        
        public String getGenerateOnEventString() {
            return itsGenerateOnEvents;
        }
        
        public Set getGenerateOnEvent() {
            return itsGenerateOnEventSet;
        }
        
        public String getInputPathname() {
            return itsInputPathname;
        }
        
        public String getInputFilenamePrefix() {
            return itsInputFilenamePrefix;
        }

        public int getInputPollingDelay() {
            return itsInputPollingDelay;
        }
        
        public String getInputXsltPname() {
            return itsInputXsltPname;
        }
        
        public String getEnableOutput() {
            return itsEnableOutput;
        }
        
        public String getApplicationType() {
            return itsApplicationType;
        }
        
        public String getEnableInput() {
            return itsEnableInput;
        }
        
        public int getStartupLoginDelay() {
            return itsStartupLoginDelay;
        }
        
        public void setDropLocation(String dropLocation) {
        	this.dropLocation = dropLocation;
        }
        
        public int getLogoutShutdownDelay() {
            return itsLogoutShutdownDelay;
        }
        
        /**
         * The event must be Login or Logout and the element must be non-null. After those checks,
         * one file is written per Processor element found under the given Application element.
         */
        public void createXMLFiles(String theEventType, Element theRootElement) throws Exception {
            if (theEventType == null || (theEventType.equals(EVENT_LOGIN) == false && theEventType.equals(EVENT_LOGOUT) == false)) {
                throw new IllegalArgumentException("Parameter theEventType cannot be null and must be either " + EVENT_LOGIN + " or " + EVENT_LOGOUT);
            } else if (theRootElement == null) {
                throw new IllegalArgumentException("Parameter theRootElement cannot be null");
            } else {
            	
            	Element[] aProcessorElementList = XMLUtils.getAllChildElementNamed(theRootElement, "Processor", true);
                
        		for (Element aProcessorElement : aProcessorElementList) {
        			
                    /***
                     *  We check if we need to generate this XML file for this event.
                    */
                    if (itsGenerateOnEventSet.contains(theEventType)) {
                    	
                    	String aName = aProcessorElement.getAttribute("name");
                    	
                    	// A manager-wide drop location replaces the processor's name, so all
                    	// processors of this application target the same base path.
                    	if (!StringUtils.isNullOrEmpty(dropLocation))
                    		aName = dropLocation;
                    	
                    	String anXSLName = aProcessorElement.getAttribute("xslt");
                    	
                    	if (aName == null)
                    		throw new Exception ("error: processor name is null");
                    	
                    	// This keeps the part of the configured XSLT path after the first
                    	// backslash, and with no backslash indexOf gives -1, so the whole string
                    	// is kept. For example "xsl\idtfw.xsl" gives "idtfw.xsl", which is
                    	// compared case-insensitively with the processor's xslt attribute.
                    	String aValidateName = getXSLTPname() == null ? null : getXSLTPname().substring(getXSLTPname().indexOf("\\") + 1);
                    	
                    	//check if right XSL name is set
                    	if (getXSLTPname() != null && aValidateName.equalsIgnoreCase(anXSLName)) {
                    		// use set XSL and add it to file name
                    		// cardioserve[MDIZ_IDTFW_XSL].xml
                    		if (aProcessorElementList.length > 1) {
                    			// The XSL name is folded into the file name only when there are
                    			// several processors, which keeps their outputs apart. For
                    			// "idtfw.xsl" and "cardioserve.xml" this gives "idtfw_xsl" and
                    			// then "cardioserve[idtfw_xsl].xml".
                    			anXSLName = anXSLName.replaceAll("\\.", "_");
                    		
	                    		// Only the first two dot-separated parts are used. A name with no
	                    		// dot gets ".xml" appended, and for "a.b.c" the result is
	                    		// "a[...].b".
	                    		String[] nameExts = aName.split("\\.");
	                    		if (nameExts.length == 1)
	                    			aName = nameExts[0] + "[" + anXSLName + "].xml";
	                    		else
	                    			aName = nameExts[0] + "[" + anXSLName + "]." + nameExts[1];
                    		}
                    	}
                    	
                        NodeList aChildNodeList = aProcessorElement.getChildNodes();
                        
                        int anIndex;
                        // The loop finds the first element child, skipping any text or comment
                        // nodes before it, and that child alone is written out.
                        for (anIndex = 0; anIndex < aChildNodeList.getLength(); anIndex++) {
                        	if (aChildNodeList.item(anIndex).getNodeType() == Node.ELEMENT_NODE)
                        		break;
                        }
                        
                        if (anIndex != -1)
                        	writeFile(aName, (Element)aChildNodeList.item(anIndex));
                    	
                        itsLogger.info("Generated event file " + getPathname());
                        
                    } else {
                        itsLogger.info("Did not generate event file because " + theEventType + " is not in \"" + getGenerateOnEventString() + "\".");
                    }
        		}
            }            
        }
        
        /**
         * The name's placeholders are resolved first, then the parent directories are made to
         * exist, and then the element is serialised as indented ISO-8859-1 XML. The method returns
         * true whenever it does not throw.
         */
        private boolean writeFile(String theFilename, Element theContent) throws Exception {
            if (theFilename == null || theContent == null) {
                throw new IllegalArgumentException("Parameter theFilename or theContent is null for " + APPNAMETAG);
            } else {
                String aFinalFilename = null; 
                try {
                    // {user.home} becomes the JVM's user.home property and {timestamp} the current
                    // time in milliseconds, so a name with a timestamp yields a new file on each
                    // call.
                    aFinalFilename = StringUtils.replace(theFilename, "{user.home}", System.getProperty("user.home"));
                    aFinalFilename = StringUtils.replace(aFinalFilename, "{timestamp}", String.valueOf(System.currentTimeMillis()));
                    // checkAndCreateDirectory returns false only for a null path, and it throws
                    // when a directory cannot be created.
                    if (checkAndCreateDirectory(aFinalFilename) == false) {
                        throw new Exception("Filename is invalid for " + APPNAMETAG + ": " + aFinalFilename);
                    }
                } catch (Exception anException) {
                    new StreamResult(new FileOutputStream(aFinalFilename));
                }
    
                FileOutputStream anOutputStream = null;
                try {
                    anOutputStream = new FileOutputStream(aFinalFilename);
                    DOMSource aSource = new DOMSource(theContent);
                    StreamResult aStreamResult = new StreamResult(anOutputStream);
                    TransformerFactory aFactory = TransformerFactory.newInstance();
                    Transformer aSerializer = aFactory.newTransformer();
                    aSerializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    aSerializer.setOutputProperty(OutputKeys.INDENT, "yes");                
                    aSerializer.transform(aSource, aStreamResult);
                } catch (Exception anException) {
                    // A failed transform can leave a partial file, so the stream is closed before
                    // the file is deleted and the original exception is rethrown.
                    if (anOutputStream != null) {
                        try {
                            anOutputStream.close();
                        } catch (IOException anIOException) {
                        }
                        anOutputStream = null;
                    }
                    new File(aFinalFilename).delete();
                    throw anException;
                } finally {
                    // On success the stream is closed here, and on failure it was already set to
                    // null above, so it is not closed twice.
                    if (anOutputStream != null) {
                        try {
                            anOutputStream.close();
                        } catch (IOException anIOException) {
                        }
                    }
                }
                return true;
            }
            
        }
        
        /**
         * The method recurses from the file's parent up through each ancestor, then creates the
         * parent with mkdirs. The recursive results are ignored, so only the immediate parent
         * decides the outcome, and a bare file name with no parent returns true.
         */
        private boolean checkAndCreateDirectory(String thePath) throws Exception {
            if (thePath == null) {
                return false;
            } else {
                File aVirtualFile = new File(thePath);
                File aParentFile = aVirtualFile.getParentFile();
                if (aParentFile != null) {
                    if (aParentFile.getParentFile() != null) {
                        checkAndCreateDirectory(aParentFile.getAbsolutePath());
                    }
                    if (aParentFile.exists()) {
                        return true;
                    } else {
                        if (aParentFile.mkdirs()) {
                            return true;
                        } else {
                            throw new Exception("Cannot create XML Integration file's parent directory(" + aParentFile.getAbsolutePath() + ")");
                        }
                    }
                } else {
                    return true;
                }
            }
        }
    }
    
    /**
     * This map is keyed by application name, and publishContext matches those keys against each
     * Application element's name attribute.
     */
    private final Map itsIntegratedApplicationMap = new HashMap();
    private final String itsUserID;
    /**
     * All of these are optional. When non-empty, the first three are sent as extra query
     * parameters by getXML, and the drop location is pushed to definitions in publishContext.
     */
    private String customXmlDropLevel;
    private String customCommandCode;
    private String customCommandName;
    private String dropLocation;
    
    /**
     * One definition is built from the macro custom command and registered under its command code,
     * with output enabled, input disabled and both delays set to 1. If this fails, the error is
     * logged and the manager is left with an empty map.
     */
    public ThirdPartyIntegrationManager(String theUserID, MacroCustomCommand command) {
        itsUserID = theUserID;
        try {
            if(!itsIntegratedApplicationMap.containsKey(command.getKey().getCommandCode()))
            {
                // The command's action string serves as the comma-separated event list, so it must
                // contain Login or Logout for any file to be written.
                IntegratedApplicationDefinition anApplication = new IntegratedApplicationDefinition(command.getKey().getCommandCode(), command.getWorkingDirectory(), command.getTranslationTemplate(), command.getAction(), null, null, 1, null, "true", "false", command.getApplicationType(), 1, 1);
                itsIntegratedApplicationMap.put(command.getKey().getCommandCode(), anApplication);
            }
        }catch (Exception anException) {
            itsLogger.log(Level.ERROR, "Failed to create ThirdPartyIntegrationManager for Macro Custom Command" + command.getKey().getCommandName());
        }
    }
    
    public ThirdPartyIntegrationManager(String theUserID) {
        itsUserID = theUserID;
    }
    
    /**
     * A definition with the same application name replaces the earlier one.
     */
    public void addIntegratedApplicationDefinition(IntegratedApplicationDefinition theDefinition) {
        itsIntegratedApplicationMap.put(theDefinition.getApplicationName(), theDefinition);
    }

    /**
     * After validating the arguments, this fetches and parses the servlet's XML and passes each
     * qualifying Application element to its definition. An exception from one definition stops the
     * remaining applications.
     */
    public void publishContext(String theEvent, String theBaseURL) throws Exception {
        if (theEvent == null || (theEvent.equals(EVENT_LOGIN) == false && theEvent.equals(EVENT_LOGOUT) == false)) {
            throw new IllegalArgumentException("Parameter theEvent cannot be null and must be either " + EVENT_LOGIN + " or " + EVENT_LOGOUT);
        } else if (theBaseURL == null) {
            throw new IllegalArgumentException("Parameter theBaseURL cannot be null");
        } else {
            String anXML = getXML(theEvent, theBaseURL);
            Document anXMLDoc = parseXML(anXML);
            Element[] anApplicationList = XMLUtils.getAllChildElementNamed(anXMLDoc.getDocumentElement(), "Application", true);
            for (int anIndex = 0; anIndex < anApplicationList.length; anIndex++) {
                String anApplicationName = anApplicationList[anIndex].getAttribute("name");
                if (anApplicationName != null) {
                    IntegratedApplicationDefinition anApplicationDefinition = (IntegratedApplicationDefinition) itsIntegratedApplicationMap.get(anApplicationName);
                    if (anApplicationDefinition != null) {
                        // The drop location is set even when output turns out to be disabled, so
                        // every matched definition holds the latest value.
                        anApplicationDefinition.setDropLocation(dropLocation);
                    }
                    // This returns false for an unregistered name, so createXMLFiles is never
                    // called on a null definition.
                    if (isXMLDropSupportedForApplication(anApplicationName, anApplicationDefinition)) {
                        anApplicationDefinition.createXMLFiles(theEvent, anApplicationList[anIndex]);
                    }
                }
            }
        }
    }

    /**
     * A definition qualifies only if its name equals the element's, its output flag is "true" in
     * any letter case, and its application type is null or empty.
     */
    private boolean isXMLDropSupportedForApplication(String anApplicationName, IntegratedApplicationDefinition theApplicationDefinition) {
        return theApplicationDefinition != null && anApplicationName.equals(theApplicationDefinition.getApplicationName()) && "true".equalsIgnoreCase(theApplicationDefinition.getEnableOutput())
                && StringUtils.isNullOrEmpty(theApplicationDefinition.getApplicationType());
    }
    
    public void setCustomCommandDropExecutionLevel(String theCustomDropXMLLevel) {
    	this.customXmlDropLevel = theCustomDropXMLLevel;
    }
    
    public void setCustomCommandCode(String theCommandCode) {
    	this.customCommandCode = theCommandCode;
    }
    
    public void setCustomCommandName(String theCommandName) {
    	this.customCommandName = theCommandName;
    }
    
    public void setDropLocation(String dropLocation) {
    	this.dropLocation = dropLocation;
    }
    
    private String getXML(String theEvent, String theBaseURL) throws Exception {
        // A missing trailing slash is added so the servlet path joins the base URL correctly.
        if (theBaseURL.endsWith("/") == false) {
            theBaseURL = theBaseURL + "/";
        }
        // The user ID and event are URL-encoded as UTF-8, and the action is always "write".
        String aQueryURLString = theBaseURL + "servlet/com.torvodor.servlet.integration.XMLIntegrations?userId=" + URLEncoder.encode(itsUserID, "UTF-8") + "&eventType=" + URLEncoder.encode(theEvent, "UTF-8");
        aQueryURLString += "&action=" + URLEncoder.encode("write", "UTF-8");
        if (!StringUtils.isNullOrEmpty(customXmlDropLevel)) {
        	aQueryURLString += "&customXMLDropLevel=" + URLEncoder.encode(customXmlDropLevel, "UTF-8");
        }
        if (!StringUtils.isNullOrEmpty(customCommandCode)) {
        	aQueryURLString += "&customCode=" + URLEncoder.encode(customCommandCode, "UTF-8");
        }
        if (!StringUtils.isNullOrEmpty(customCommandName)) {
        	aQueryURLString += "&customName=" + URLEncoder.encode(customCommandName, "UTF-8");
        }        
        URL aQueryURL = new URL(aQueryURLString);
        URLConnection aURLConnection = aQueryURL.openConnection();
        InputStream anInputStream = aURLConnection.getInputStream();
        ByteArrayOutputStream anOutputStream = new ByteArrayOutputStream(2048);
        byte[] aBuffer = new byte[2048];
        // Reading stops when read returns 0 or -1, and the bytes are collected in memory before
        // they are decoded.
        for (int aBytesRead = 0; (aBytesRead = anInputStream.read(aBuffer)) > 0;) {
            itsLogger.info("Read " + aBytesRead + " bytes from the servlet output stream.");
            anOutputStream.write(aBuffer, 0, aBytesRead);
        }
        anInputStream.close();
        anOutputStream.close();
        // toString decodes the bytes with the platform default charset.
        String anXML = anOutputStream.toString();
        return anXML;
    }   
    
    /**
     * This returns null for null input or for any configuration, parse or I/O error, and the error
     * is logged with the full input text. External entities are not fetched and entity references
     * are not expanded.
     */
    private static Document parseXML(String theXML) {
        if (theXML == null) return null;
        try {
            DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            aDocumentBuilderFactory.setNamespaceAware(true);
            aDocumentBuilderFactory.setValidating(false);
            // do not resolve external entities
            aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            aDocumentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder aDocumentBuilder = aDocumentBuilderFactory.newDocumentBuilder();
            InputSource aSource = new InputSource(new StringReader(theXML));
            Document aDocument = aDocumentBuilder.parse(aSource);
            return aDocument;
        } catch (FactoryConfigurationError anException) {
            itsLogger.log(Level.ERROR, "Error configuring DocumentBuilderFactory", anException);
        } catch (ParserConfigurationException anException) {
            itsLogger.log(Level.ERROR, "Error configuring XML parser", anException);
        } catch (SAXException anException) {
            itsLogger.log(Level.ERROR, "Parsing error while parsing XML document from String[" + theXML + "]", anException);
        } catch (IOException anException) {
            itsLogger.log(Level.ERROR, "I/O error while parsing XML document from String[" + theXML + "]", anException);
        }
        return null;
    }
}
