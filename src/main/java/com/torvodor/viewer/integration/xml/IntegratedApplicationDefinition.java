package com.torvodor.viewer.integration.xml;

import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Basic definition of an Integrated 3rd Party Application.
 */
public class IntegratedApplicationDefinition
{

	
	
	/**
	 * When non-empty, this replaces every processor's "name" attribute as the output filename in
	 * createXMLFiles. Unlike the other settings it is not final and can change after construction.
	 */
	private String dropLocation;
	
	public String getDropLocation() {
		return dropLocation;
	}
	public void setDropLocation(String dropLocation) {
		this.dropLocation = dropLocation;
	}


	private static final Logger itsLogger = Logger.getLogger(IntegratedApplicationDefinition.class);
    
    /**
     * This string is replaced with the application name.
     */
	public static final String APPNAMETAG = "<APPNAME>";  
	
	
    private final String itsApplicationName;
    private final String itsPathname;
    private final String itsXSLTPname;
    private final String itsGenerateOnEvents;
    /**
     * Built once in the constructor from itsGenerateOnEvents and matched exactly (case-sensitive)
     * against the event type. It stays empty when the events string is null, so no files are ever
     * generated.
     */
    private final Set<String> itsGenerateOnEventSet = new HashSet<String>();

    private String  itsInputPathname;
	private int     itsInputPollingDelay;
	private String  itsInputXsltPname;
	private String  itsEnableOutput;
	private String  itsEnableInput;
	private String  itsApplicationType;
	private String  itsInputFilenamePrefix;
    private int     itsStartupLoginDelay;
    private int     itsLogoutShutdownDelay;
    private String itsOutputTranslationTemplate;

    /**
     * The ctor.
     * @param theApplicationName
     * @param thePathname
     * @param theXSLTPname
     * @param theGenerateOnEvents
     */
    public IntegratedApplicationDefinition(String theApplicationName, String thePathname, String theXSLTPname, 
                                                                String theGenerateOnEvents)
    {
        itsApplicationName = theApplicationName;
        itsPathname = thePathname;
        itsXSLTPname = theXSLTPname;
        // This must run after itsXSLTPname is assigned, because it reads that field to derive
        // itsOutputTranslationTemplate.
        extractTemplateName();
        itsGenerateOnEvents = theGenerateOnEvents;
        if (itsGenerateOnEvents != null)
        {
            // Each token from the comma split becomes one set entry, and repeated tokens collapse
            // into a single entry.
            String[] anEventArray = StringUtils.split(itsGenerateOnEvents, ",");
            for (String anEvent : anEventArray)
            {
                itsGenerateOnEventSet.add(anEvent);
            }
        }
    }

    /**
     * The ctor
     * @param theApplicationName
     * @param thePathname
     * @param theXSLTPname
     * @param theGenerateOnEvents
     * @param theInputPathname
     * @param theInputFilenamePrefix
     * @param theInputPollingDelay
     * @param theInputXsltPname
     * @param theEnableOutput
     * @param theEnableInput
     * @param theApplicationType
     * @param theStartupLoginDelay
     * @param theLogoutShutdownDelay
     */
	public IntegratedApplicationDefinition(String theApplicationName, String thePathname, String theXSLTPname, 
                                                                String theGenerateOnEvents,
                                                                String theInputPathname, String theInputFilenamePrefix,
                                                                int theInputPollingDelay,String theInputXsltPname,
                                                                String theEnableOutput, String theEnableInput,
                                                                String theApplicationType,int theStartupLoginDelay,
                                                                int theLogoutShutdownDelay)
	    {
	        itsApplicationName = theApplicationName;
	        itsPathname = thePathname;
	        itsXSLTPname = theXSLTPname;
	        // This must run after itsXSLTPname is assigned, as in the shorter constructor.
	        extractTemplateName();
	        itsGenerateOnEvents = theGenerateOnEvents;
	        if (itsGenerateOnEvents != null)
	        {
	            String[] anEventArray = StringUtils.split(itsGenerateOnEvents, ",");
	            for (String anEvent : anEventArray)
	            {
	                itsGenerateOnEventSet.add(anEvent);
	            }
	        }
	        
	        // The input-side settings and delays are set only by this constructor. The shorter one
	        // leaves the strings null and the ints 0.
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
    
    
    
    /**
     * Get the logical name of the Application
     * @return the application name
     */
    public final String getApplicationName()
    {
        return itsApplicationName;
    }

    /**
     * Get the path for the output file.
     * @return a String
     */    
    public final String getPathname()
    {
        return itsPathname;
    }

    /**
     * Get the pathname for the output XSLT.
     * @return the pathname for the output XSLT.
     */
    public final String getselectedXsltpName()
    {
        return itsXSLTPname;
    }

    /**
     * Gets the output translation template name derived from the output XSLT pathname.
     * @return a String
     */
    public final String getOutputTranslationTemplate(){
    	return itsOutputTranslationTemplate;
    }
    
    /**
     * Get the event types that trigger file creation as specified by
     * the configuration file.
     * @return a comma-separated string of event types
     */
    public final String getGenerateOnEventsString()
    {
        return itsGenerateOnEvents; // these are as specified by the config
    }
    
    
    /**
     * Gets the location to monitor for file inputs
     * @return a String
     */
    public String getInputPathname(){
    	return itsInputPathname;
    }
    
    /**
     * Gets the filename prefix for input files
     * @return a String
     */
    public String getInputFilenamePrefix(){
    	return itsInputFilenamePrefix;
    }
    
    /**
     * Gets the polling delay. 
     * @return an int
     */
    public int getInputPollingDelay(){
    	return itsInputPollingDelay;
    }

    /**
     * Get the XSLT for the input pname.
     * @return a String
     */
    public String getInputXsltPname(){
    	return itsInputXsltPname;
    }
    
    /**
     * Output Enabled?
     * @return a String
     */
    public String getEnableOutput(){
    	return itsEnableOutput;
    }

    /**
     * Input Enabled?
     * @return a String
     */
    public String getEnableInput(){
    	return itsEnableInput;
    }
    
    /**
     * Get the Application Type
     * @return a String
     */
    public String getApplicationType(){
    	return itsApplicationType;
    }
    
    /**
     * Get the delay to wait after launching before attempting to login.
     * @return the desired delay.
     */
    public int getStartupLoginDelay() {
    	return itsStartupLoginDelay;
    }
    
    /**
     * Get the delay to wait after logging out before attempting to shutdown
     * the application.
     * @return the desired delay.
     */
    public int getLogoutShutdownDelay() {
    	return itsLogoutShutdownDelay;
    }
    
    /**
     * Determines if this object has a valid application type.
     * @return a boolean.
     */
    public boolean hasValidApplicationType(){
    	// Only a null or empty type counts as invalid; any other string, including blanks, is
    	// accepted.
    	return (!StringUtils.isNullOrEmpty(itsApplicationType));
    }
    
    /**
     * helper method for debug
     */
    @Override
	public String toString(){
    	StringBuilder aBuilder = new StringBuilder();
    	aBuilder.append(super.toString());
    	aBuilder.append("[");
    	aBuilder.append("itsApplicationName = ");
    	aBuilder.append(itsApplicationName);
    	aBuilder.append(", itsPathname = ");
    	aBuilder.append(itsPathname);
    	aBuilder.append(", itsXSLTPname = ");
    	aBuilder.append(itsXSLTPname);
    	aBuilder.append(", itsGenerateOnEvents = ");
    	aBuilder.append(itsGenerateOnEvents);
    	
      	aBuilder.append(", itsInputPathname = ");
    	aBuilder.append(itsInputPathname);
    	aBuilder.append(", itsInputFilenamePrefix = ");
    	aBuilder.append(itsInputFilenamePrefix);
    	aBuilder.append(", itsInputPollingDelay = ");
    	aBuilder.append(itsInputPollingDelay);
    	aBuilder.append(", itsInputXsltPname = ");
    	aBuilder.append(itsInputXsltPname);
    	aBuilder.append(", itsEnableOutput = ");
    	aBuilder.append(itsEnableOutput);
    	aBuilder.append(", itsEnableInput = ");
    	aBuilder.append(itsEnableInput);
    	aBuilder.append(", itsApplicationType = ");
    	aBuilder.append(itsApplicationType);
    	aBuilder.append(", itsStartupLoginDelay = ");
    	aBuilder.append(itsStartupLoginDelay);
    	aBuilder.append(", itsLogoutShutdownDelay = ");
    	aBuilder.append(itsLogoutShutdownDelay);
    	aBuilder.append("]");
    	
    	return aBuilder.toString();
    }

    /**
     * Writes the XML files for the processors of the given root element
     * when the event is one this application generates files on.
     * @param theEventType type of event
     * @param theRootElement root element containing data
     * @return always null
     * @throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException when a file cannot be written
     * @throws Exception when exceptions occur during processing
     */
	public String createXMLFiles(String theEventType, Element theRootElement)
			throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException, Exception
    {
        // The event check depends only on theEventType, so for one call either every Processor
        // child is written or none is. The method always returns null.
        try
        {
            String aResult = null;
            if (theRootElement == null)
            {
                throw new Exception("argument theElement is null");
            }
            Element[] aProcessorElementList = XMLUtils.getAllChildElementNamed(theRootElement, "Processor", true);
            for (Element aProcessorElement : aProcessorElementList)
            {
                String anEvent = theEventType;
                if (itsLogger.isDebugEnabled())
                {
                    String NEWLINE = System.getProperty("line.separator");
                    itsLogger.debug("Application generates files on events: " + itsGenerateOnEvents + NEWLINE +
                                    "Event for this file: " + anEvent + NEWLINE +
                                    "Will generate file: " + itsGenerateOnEventSet.contains(anEvent));
                }
                // If the processor's event is in our application's "gen on" events,
                // create the XML file.
                if (itsGenerateOnEventSet.contains(anEvent))
                {
                    // Use the drop location if it is set, otherwise the processor's name attribute
                    String aName = null;
                    // With a drop location set, every processor gets the same target path. A later
                    // write then replaces the earlier file unless the xslt suffix below makes the
                    // names differ.
                    if (StringUtils.isNullOrEmpty(dropLocation)) {
                    	aName = aProcessorElement.getAttribute("name");
                    } else {
                    	aName = dropLocation;
                    }
                    
                    //get the XSL name which should be the xslt name
                    String anXSLName = aProcessorElement.getAttribute("xslt");
                    if (aName == null)
                    {
                        throw new Exception("error: processor name is null");
                    }
                    // Add the extracted XSL name to the processor name.
                    String aValidateName = getselectedXsltpName() == null ? null
                            : getselectedXsltpName().substring(getselectedXsltpName().lastIndexOf("\\")+1);
                    // The suffix is added only when there is more than one processor and the
                    // processor's xslt attribute equals the configured XSLT name, ignoring case.
                    // The configured name is cut after the last backslash, or kept whole when
                    // there is none. Example: name "out.xml" with xslt "ReportXslt.xsl" becomes
                    // "out[ReportXslt_xsl].xml", and name "out" becomes the same.
                    if (getselectedXsltpName() != null && aValidateName.equalsIgnoreCase(anXSLName) && aProcessorElementList.length > 1 && anXSLName != null) {
                        // The dots are replaced so the inserted tag adds no extra dot to the
                        // filename.
                        anXSLName = anXSLName.replaceAll("\\.","_");
                        int aDotIndex = aName.lastIndexOf('.');
                        if(aDotIndex <= Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\'))){
                        	aName = aName + "[" + anXSLName + "].xml";
                        }else{
                        	aName = aName.substring(0, aDotIndex) + "[" + anXSLName + "]" + aName.substring(aDotIndex);
                        }
                    }
                    
                    // Find the first element child of the processor; it is the content to write.
                    NodeList aChildNodeList = aProcessorElement.getChildNodes();

                    // This finds the first element child. When there is none, the index ends at
                    // getLength(), item() returns null, and writeFile throws for the null content.
                    int anIndex = 0;
                    while (anIndex < aChildNodeList.getLength())
                    {
                        if (aChildNodeList.item(anIndex).getNodeType() == Element.ELEMENT_NODE)
                        {
                            break;
                        }
                        anIndex++;
                    }
                    if (anIndex != -1)
                    {
                        writeFile(aName,
                                  (Element) aChildNodeList.item(anIndex));
                        // The logged name comes from the root element's "name" attribute, not from
                        // itsApplicationName.
                        String anApplicationName = theRootElement.getAttribute("name");
                        if (itsLogger.isInfoEnabled())
                        {
                            itsLogger.info(new StringBuilder("ThirdPartyIntegrationManager published context for application ")
                                                    .append(anApplicationName)
                                                    .append(" in file ")
                                                    .append(aName)
                                                    .append(" for event ")
                                                    .append(anEvent)
                                                    .toString());
                        }
                    }
                }
            }
            return aResult;
        }
        catch (IOException anException)
        {
            throw anException;
        }
        catch (Exception anException)
        {
            throw anException;
        }
    }
    
    /**
     * Method to create directories if not exists, such that the file writing will succeed.
     * @param thePath
     * @return true if parent directory for the file exists/created.
     * @throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException
     */
    private boolean checkAndCreateDirectory(String thePath)
    throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException
    {
        // A null path returns false, which writeFile reports as an invalid filename. A bare
        // filename with no parent returns true and is resolved against the working directory. The
        // recursion handles ancestors first, then this parent, and an exception is thrown if the
        // parent cannot be made.
        if (thePath == null)
        {
            return false;
        }
        File aVirtualFile = new File(thePath);
        File aParentFile  = aVirtualFile.getParentFile();
        if (aParentFile != null)
        {
            if (aParentFile.getParentFile() != null)
            {
                checkAndCreateDirectory(aParentFile.getAbsolutePath());
            }
            if (aParentFile.exists())
            {
                return true;
            }
            if (aParentFile.mkdirs())
            {
                return true;
            }
            throw new ThirdPartyIntegrationManager.ThirdPartyIntegrationException("Cannot create XML Integration file's parent directory(" +aParentFile.getAbsolutePath()+ ")");
        }
        return true;
    }
    

    /**
     * Create a file (and the directories for it, if necessary) in the pathname.
     * @param theFilename
     * @param theContent
     * @return true if successful
     * @throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException
     */
    private boolean writeFile(String theFilename, Element theContent)
    throws ThirdPartyIntegrationManager.ThirdPartyIntegrationException
    {
        // Null arguments are rejected before any placeholder expansion or directory creation.
        if ((theFilename == null) || (theContent == null))
        {
            throw new ThirdPartyIntegrationManager.ThirdPartyIntegrationException("Parameter theFilename or theContent is null for " + APPNAMETAG);
        }
        String aFinalFilename = null;
        try
        {
            // "{user.home}" becomes the JVM's user.home property and "{timestamp}" the current
            // time in milliseconds since the epoch. For example, "{user.home}/ctx_{timestamp}.xml"
            // gets a new name on every call.
            aFinalFilename = StringUtils.replace(theFilename, "{user.home}", System.getProperty("user.home"));
            aFinalFilename = StringUtils.replace(aFinalFilename, "{timestamp}", String.valueOf(System.currentTimeMillis()));
            if (!checkAndCreateDirectory(aFinalFilename))
            {
                throw new ThirdPartyIntegrationManager.ThirdPartyIntegrationException("Filename is invalid for " + APPNAMETAG + ": " + aFinalFilename);
            }
                    
        }
        catch (ThirdPartyIntegrationManager.ThirdPartyIntegrationException anException)
        {
            try
            {
                new StreamResult(new FileOutputStream(aFinalFilename));
            }
            catch (IOException anException2)
            {
                throw (ThirdPartyIntegrationManager.ThirdPartyIntegrationException) new ThirdPartyIntegrationManager.ThirdPartyIntegrationException("" + APPNAMETAG + "(" + theFilename + "): "
                                                        + anException.getMessage()
                                                        + "\n" + APPNAMETAG + "(" + theFilename + "): " 
                                                        + "Cannot create XML integration file. Error: " 
                                                        + APPNAMETAG + "(" + anException2.getMessage() + ")").initCause(anException);
            }
        }
        // The try-with-resources closes the output stream before the catch below deletes the file.
        // The file is truncated or created as soon as the stream opens.
        try
        {

            // Wrap the content in a DOMSource, create a Transformer
            // with UTF-8 encoding and indenting, and transform into
            // a StreamResult that points to the output file.
            try (FileOutputStream anOutputStream = new FileOutputStream(aFinalFilename)) {
				DOMSource aSource = new DOMSource(theContent);
				StreamResult aStreamResult = new StreamResult(anOutputStream);
				TransformerFactory aFactory = TransformerFactory.newInstance();
				Transformer aSerializer = aFactory.newTransformer();
				aSerializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				aSerializer.setOutputProperty(OutputKeys.INDENT, "yes");
				aSerializer.transform(aSource, aStreamResult);
			}
            return true;
        }
        catch (Exception anException)
        {
            // This removes the partly written file so a failed transform leaves no output behind.
            // The result of delete is not checked.
            new File(aFinalFilename).delete();
            throw (ThirdPartyIntegrationManager.ThirdPartyIntegrationException) new ThirdPartyIntegrationManager.ThirdPartyIntegrationException(""+ APPNAMETAG + "(" + theFilename + "): "
                                                        + anException.getMessage()
                                                        + "\n" + APPNAMETAG + "(" + theFilename + "): " 
                                                        + "Cannot create XML integration file. Error: " 
                                                        + APPNAMETAG + "(" + anException.getMessage() + ")").initCause(anException);
        }
    }
    
    /**
     * This takes the text after the last backslash and requires the case-sensitive suffix
     * "Xslt.xsl", then strips those 8 characters. For example, "C:\xsl\ReportXslt.xsl" gives
     * "Report". Any other name leaves the template null and logs an error.
     */
    private void extractTemplateName(){
    	if(itsXSLTPname != null){
			String templateName = itsXSLTPname.substring(itsXSLTPname.lastIndexOf("\\")+1);
			if(templateName.endsWith("Xslt.xsl")){
				itsOutputTranslationTemplate = templateName.substring(0, templateName.length()-8);
			}else{
				itsLogger.error("Wrong output translation template: "+itsXSLTPname);
			}
		}
    }
    
}
