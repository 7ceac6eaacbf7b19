package com.torvodor.dicomdir;

import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.MultisiteAuthenticator;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/*
* The class StudyExportExample is a command line example for the DICOMDIR support.
* 
* Its static block loads the native DICOMLib module and the modules it depends on,
* such as the JPEG2K module and the jpeg8, jpeg12 and jpeg16 modules.
* 
* In read mode, main() prints the files referenced by an existing DICOMDIR.
* Otherwise it loads a study, either from a local folder or from a server,
* and exports it to a DICOMDIR.
*/
public class StudyExportExample
{
	/**
	 * Logs failures in the export step.
	 */
	private static final Logger itsLogger = Logger.getLogger(StudyExportExample.class);
	/**
	 * Maps each option name (the text before its first '=', dash included) to its value.
	 * initArgumentsMap fills it and getArgument reads it, both under the map's own lock.
	 */
	private static final HashMap itsArgumentsMap = new HashMap(10);


	//Load DLLs needed
	static {
		// Order matters: the class comment says DICOMLib depends on the jpeg and JPEG2K modules,
		// so the modules above it are loaded before it.
		NativeLibraryLoader.loadLibrary("libjpeg8");
		NativeLibraryLoader.loadLibrary("libjpeg12");
		NativeLibraryLoader.loadLibrary("libjpeg16");		
		NativeLibraryLoader.loadLibrary("kdu_v33R");		
		NativeLibraryLoader.loadLibrary("tls704d");
		NativeLibraryLoader.loadLibrary("DICOMLib");
		NativeLibraryLoader.loadLibrary("DICOMCLib");
		NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
		NativeLibraryLoader.loadLibrary("DICOMLibProxy");
		NativeLibraryLoader.loadLibrary("AMRenderer");
	}


	/**
	 * Parses the arguments, then either lists the files referenced by the DICOMDIR named by -R, or
	 * initializes DICOMLib, loads one study and exports it under -E.
	 */
	public static void main(String[] args)
	{
		try 
		{
			// A parse failure only prints its message. The run goes on with whatever options were
			// stored before it.
			initArgumentsMap(args);
		}
		catch (Exception anException)
		{
			System.out.println(anException.getMessage());
		}
		// -R names a DICOMDIR to read; without it the study is exported under -E.
		boolean aReadMode = getArgument("-R") != null;

		if (aReadMode)	
		{		
			//create a DicomDirRequest
			DicomDirRequest aRequest = new DicomDirRequest();
			//create a DicomDirResult
			DicomDirResult aResult = new DicomDirResult();
			//create a DicomDir
			DicomDir aDicomDir = new DicomDir();
			//set the DDR Location to the argument passed in
			String aDDRLocation = getArgument("-R");			
			System.out.println("The DicomDir location (argument value): "+aDDRLocation);
			// Without -R no lookup is made, and the result object is still checked below.
			if (aDDRLocation != null && aRequest != null && aResult != null && aDicomDir != null)
			{
				//set the DICOMDIR location
				aRequest.setDDRLocation(aDDRLocation);
				//call getReferencedFiles
				aDicomDir.getReferencedFiles(aRequest,aResult,"");
			}						
			//validate the result object
			if (aResult != null && aResult.getSystemError() == 0)
			{
				// Only a system error of 0 counts as success. A null list prints nothing.
				ArrayList<String> aReferencedFiles = aResult.getReferencedFiles();				
				//print the list of referenced files out
				if (aReferencedFiles != null)
				{
					for (int anIndex = 0; anIndex < aReferencedFiles.size() ; anIndex++)
					{
						System.out.println(aReferencedFiles.get(anIndex));
					}
				}				
			}
		}
		else
		{			
			//create study manager
			StudyManager studyManager = null;
			// initialize DICOMLibProxy
			try
			{
				// DICOMLib is initialized before any study is loaded. A failure here is only
				// printed, and loading is still attempted.
				DICOMLibProxy.initializeDICOMLib();
			}
			catch (DICOMProxyException ex)
			{
				ex.printStackTrace();
			}
			// Null when neither -D nor a full set of server options gives a study manager; then
			// nothing is exported.
			studyManager = getStudyManager();
			if(studyManager != null)
			{		
				exportExample(studyManager);			
			}
			// The loading left worker threads of the viewer running: the export ends the program.
			System.exit(0);
		}
	}
	/* parse arguments passed in, which look like: <argument>=<value>
	 *  the arguments are passed in here, and contents are stored to HashMap for future use
	 *  
	 *   The arguments are as follows: 
	 *  <executable> [-D=<study folder path>]
	 *               [-H=<aHostName>]
	 *               [-U=<aUserName>]
	 *               [-P=<aPassword>]
	 *               [-I=<aStudyInstanceUID>]
	 *               [-E=<aStudyExportDestination>]
	 *               [-R=<aDDRLocation>]
	 */
	private static void initArgumentsMap(String[] theArgs)
	{
		// Each entry is trimmed, and null or blank entries are skipped. A later duplicate option
		// overwrites the earlier one, and keys are case-sensitive.
		synchronized (itsArgumentsMap) {
			for (int anIndex = 0; anIndex < theArgs.length; anIndex++)
			{
				String anArg = theArgs[anIndex] == null ? null : theArgs[anIndex].trim();
				
				if (anArg != null && anArg.length() > 0)
				{
					// The split is at the first '=', so "-D=a=b" stores key "-D" with value "a=b".
					// "-D" and "-D=" both store "".
					int anEqualsIndex = anArg.indexOf("=");

					if (anEqualsIndex == -1)
						itsArgumentsMap.put(anArg, "");
					else if (anEqualsIndex+1 >= anArg.length())
						itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), "");
					else
						itsArgumentsMap.put(anArg.substring(0, anEqualsIndex), anArg.substring(anEqualsIndex+1));
				}
			}
		}		
	}
	
	/**
	 * Returns null when the option was not given, and "" when it was given without a value.
	 */
	public static String getArgument(final String theKey)
	{
		String argument;
		synchronized (itsArgumentsMap) {
			argument = (String)itsArgumentsMap.get(theKey);
		}		
		return argument;
	}	
	
	/**
	 * A local folder (-D) takes precedence. The server options (-U, -P, -H, -I) are used only when
	 * the folder yields no manager, and all four must be present.
	 */
	private static StudyManager getStudyManager()
	{
		StudyManager studyMgr = null;
	
    	String studyLocation = getArgument("-D");
    	
    	if (studyLocation != null)
    	{
			File studyDir = new File(studyLocation);
			// StudyLocator takes a URL, so the folder is passed as its file: URI, with no
			// credentials.
			String studyDirURL = studyDir.toURI().toString();
			StudyLocator studyLocator = new StudyLocator(studyDirURL, null, null);
			
			if (studyLocator != null)
			{
				// Preferences are loaded for the locator's server and user before the StudyManager
				// and workflow are created.
				PreferenceManager prefMgr = PreferenceManager.getInstance();
				
				// A folder has no user: the privileges to its images are those of the -U user on
				// the server of -H, where they are given.
				String aHostName = getArgument("-H");
				if (aHostName != null)
				{
					logIn(getArgument("-U"), getArgument("-P"), "http://" + aHostName);
					prefMgr.loadPreferences("http://" + aHostName, getArgument("-U"));
				}
				else
				{
					prefMgr.loadPreferences(studyLocator.getServerURL(), studyLocator.getUsername());
				}
				
				if(prefMgr != null)
				{
					//create a study manager and workflow
					studyMgr = new StudyManager(false, false, false, null);
					WorkflowManager workflowManager = new WorkflowManager(WorkflowMode.OPENEDSTUDYMANAGING, studyMgr);
					//load the study from the directory, under the study UID that its files hold.
					StudyInfo aStudyInfo = null;
					try
					{
						aStudyInfo = LoadExamUtils.loadLocalStudyInfo(studyLocator, null);
					}
					catch (Exception anException)
					{
						itsLogger.error("No study read from " + studyLocation, anException);
					}
					if (aStudyInfo == null || aStudyInfo.getStudy() == null)
						return null;
					LaunchableExam launchableExam = new LaunchableExam(aStudyInfo.getStudy().getStudyInstanceUID(), studyLocator);
					workflowManager.launchExam(launchableExam);
				}
			}
    	}
    	
    	if(studyMgr != null)
			return studyMgr;

    	//Otherwise try creating studyMgr from the server arguments
		String userName = getArgument("-U");
		String passWord = getArgument("-P");
		String hostName = getArgument("-H");
		String serverRootURL = hostName == null ? null : "http://" + hostName;
		String studyInstanceUID = getArgument("-I");
   
		if (userName != null && passWord != null && serverRootURL != null && studyInstanceUID != null)
		{
			logIn(userName, passWord, serverRootURL);

			StudyLocator studyLocator = new StudyLocator(serverRootURL, userName, passWord);
			
			if(studyLocator != null)
			{
				PreferenceManager prefMgr = PreferenceManager.getInstance();
				prefMgr.loadPreferences(studyLocator.getServerURL(), studyLocator.getUsername());
				
				if(prefMgr != null)
				{
					//create a study manager and workflow
					studyMgr = new StudyManager(false, false, false, null);
					WorkflowManager workflowManager = new WorkflowManager(WorkflowMode.OPENEDSTUDYMANAGING, studyMgr);
					//load the study from the server.				
					LaunchableExam launchableExam = new LaunchableExam(studyInstanceUID, studyLocator);
					workflowManager.launchExam(launchableExam);
				}
			}
		}
		return studyMgr;
	}
		
	/**
	 * Logs in to the server of -H as the user of -U and -P (the viewer's server root and the
	 * credentials its web service and servlet calls answer with).
	 */
	private static void logIn(String userName, String passWord, String serverRootURL)
	{
		ViewerApplication.setServerRootURL(serverRootURL + "/");
		//set up the Authenticator	
		Authenticator.setDefault(MultisiteAuthenticator.getInstance());
    	AuthenticationAwareUrlStreamHandlerFactory.install();
    	
    	//set up an XML parser 
    	initXMLHandling();
    	
		//add the user id and password as credentials.
    	if (!StringUtils.isNullOrEmpty(passWord))
    		MultisiteAuthenticator.getInstance().addPasswordAuthentication(
    				null, -1, null, null, new PasswordAuthentication(userName, passWord.toCharArray()));	    	

    	//also add the usercookie identity if any.
    	String aCookieValue = ViewerApplication.getArgument("userCookie");
    	if (!StringUtils.isNullOrEmpty(aCookieValue))
    	{	    		
    		MultisiteAuthenticator.getInstance().addPasswordAuthentication(
    				null, -1, null, 
    				"cookie", 
    				new PasswordAuthentication(
    						userName, 
    						(PreferenceManager.getCookieId() + "=" + aCookieValue).toCharArray()
    				));
    	}
    	
    	//also add the NTLMAuthorization identity if any.
    	String aNtlmAuthorizationValue = ViewerApplication.getArgument("ntlmAuthorization");
    	if (!StringUtils.isNullOrEmpty(aNtlmAuthorizationValue))
    	{	    		
    		MultisiteAuthenticator.getInstance().addPasswordAuthentication(
    				null, -1, null, "ntlm", 
    				new PasswordAuthentication(userName, aNtlmAuthorizationValue.toCharArray()));
    	}
	}

    /**
     * Each property keeps a value already set, for example with -D on the java command line, and
     * only otherwise defaults to the Xerces or Xalan implementation.
     */
    private static void initXMLHandling()
    {    	
    	String aProperty = 
    		System.getProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
    	System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);
    	
    	aProperty = 
    		System.getProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
    	System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);
    	
    	aProperty = 
    		System.getProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
    	System.setProperty("org.xml.sax.driver", aProperty);
    	
    	aProperty = 
    		System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", "org.apache.xerces.parsers.IntegratedParserConfiguration");
    	System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
    	
    	aProperty = 
    		System.getProperty("org.apache.xml.dtm.DTMManager", "org.apache.xml.dtm.ref.DTMManagerDefault");
    	System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);
    	
    	aProperty = 
    		System.getProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
    	System.setProperty("javax.xml.transform.TransformerFactory", aProperty);

    }

	/**
	 * Writes the primary study to a DICOMDIR at the -E folder plus the study UID. For example,
	 * -E=/out with UID 1.2.3 gives /out/1.2.3 where the separator is '/'.
	 */
	private static void exportExample(StudyManager studyManager)
	{
		if (studyManager != null)
		{
			Study study = studyManager.getPrimaryStudy();
			// With no primary study loaded, the error is logged and nothing is written.
			if (study == null)
			{
				itsLogger.error("No study loaded for study export.");
				return;
			}
			String exportPath = getArgument("-E") + File.separatorChar + study.getStudyInstanceUID();

			// create a DicomDirResult
			DicomDirResult aResult = new DicomDirResult();
			// create a DicomDirRequest
			DicomDirRequest aRequest = new DicomDirRequest();

			DicomDirStudy dStudy = new DicomDirStudy(study, studyManager.getStudyLocator(study.getStudyInstanceUID()), false, false);

			// validate the request and result object
			if (aRequest != null && aResult != null)
			{
				SelectableStudyGroupList aSelectableStudyGroupList = new SelectableStudyGroupList();
				SelectableStudy aSelectableStudy = new SelectableStudy(study.getStudyInstanceUID(), dStudy, studyManager, true, SelectableStudy.StudyType.Primary, 0);
				aSelectableStudyGroupList.add(aSelectableStudy);
				aRequest.setStudyGroupList(aSelectableStudyGroupList);
				//set the export location, includes file name
				aRequest.setDDRLocation(exportPath);
				// get a DICOMDIR instance
				DicomDir dicomDir = new DicomDir();
				if (dicomDir != null)
				{
					dicomDir.createDicomDir(aRequest, aResult);
				}
			}
		}
	}
}
