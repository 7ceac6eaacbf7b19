/*
 * Keeps the viewer's client-side cache of macros and custom OS or drop commands, mirrors every
 * save and delete to the macro management web service, and keeps keyboard shortcuts and action
 * buttons in step when a macro is renamed or removed. It also builds the argument strings for OS
 * commands. One of the getStudyDetails overloads fills a bean and a table of tag values from a
 * study window or worklist entry, and parseArgumentString then replaces the {$...} placeholders
 * from that table, from the bean's getters or from the open image. The single instance holds
 * shared state: the web service clients set by init, the macro list, the command map, the
 * placeholder table and the list of running commands. init must run with a server URL before any
 * method that calls the web service clients.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.ViewerApplicationState;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.MacroCommandAdapter;
import com.torvodor.viewer.command.OsCommandExecutionInfoBean;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.remote.client.IntegrationActionPlaceholderTranslation;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.remote.client.ViewerXMLRequestIntegrationServiceClient;
import com.torvodor.viewer.remote.client.XmlIntegrationApplication;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroMgmtService;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MacroManager {

	/**
	 * Size used for the info bean when no active viewer or content pane can be measured.
	 */
	private static final int DEFAULT_HEIGHT = 600;
	private static final int DEFAULT_WIDTH = 600;
	public static final String MACRO="Macro: ";
	public static final String CUSTOM_ACTION_PREFIX = "Custom: ";
	
	private static final String START = "start ";
	
	/**
	 * Suffix that KeyboardShortcutManager appends to a key string to mark the primary shortcut of
	 * a command; it is stripped before removal and kept when re-adding.
	 */
	private static final String PRIMARY = " (Primary)";
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null; fields stay empty
	 * until init runs.
	 */
	private static final MacroManager itsInstance = new MacroManager();
	
	/**
	 * Stays null until init succeeds, and almost every method that touches the server goes through
	 * it.
	 */
	private MacroMgmtService itsMacroMgmtServiceClient = null;
	
	/**
	 * Replaced wholesale by init and reloadMacroDto; holders of an earlier getMacrosList view keep
	 * seeing the old list.
	 */
	private List<MacroDto> itsMacroList = Collections.synchronizedList(new ArrayList<MacroDto>());
	
	/**
	 * Codes (names with spaces removed) of OS commands that are currently running; isExecutable
	 * refuses a code while it is listed.
	 */
	private final List<String> itsProcessList=Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Keyed by command code, not by display name; getOSCommand strips spaces from its argument
	 * before the lookup.
	 */
	private final Map<String, MacroCustomCommand> itsOSCommandMap=Collections.synchronizedMap(new HashMap<String, MacroCustomCommand>());
	
	private String itsUserId;

    public static final String PUBLISH_SHARED = "Shared";
    public static final String PUBLISH_PRIVATE = "Private";
  
  public static final String MACRO_DISPLAY_PREFIX = "Macro: ";
  public static final String OSCOMMAND_PREFIX="OSAction: ";
  public static final String OSCOMMAND_TYPE="OSAction";
  public static final String DROP_ACTION_COMMAND_PREFIX = "DropAction: ";
  public static final String DROP_ACTION_TYPE = "DropAction";
  public static final String DROP_XML_COMMAND_TYPE = "XML";
  public static final String DROP_JPEG_COMMAND_TYPE = "JPEG";

  public static final String DROP_ACTION_BOTH_TYPE = "both";
	public static final String MACRO_MANAGER = "Macro Manager";
	public static final String XML_EXTENSION = ".xml";
	public static final String MACRO_ICON_NAME="Macro";
	public static final String SLASH="\\";
	private static Logger itsLogger=Logger.getLogger(MacroManager.class);
	
	/**
	 * Placeholder values keyed by "group,element" tag strings such as "0010,0020"; cleared and
	 * refilled by each getStudyDetails call and read by parseArgumentString, so the two must be
	 * called in that order for the same study.
	 */
	private final Hashtable<String,String> itsPDEFields = new Hashtable<String,String>();
	private ViewerXMLRequestIntegrationServiceClient viewerXMLRequestIntegrationServiceClient=null;
	/**
	 * Event names from StudyContextPublisher.EventType, filled once by loadDefaultEvents and used
	 * as the base set for getAllCustomEvent.
	 */
	private final Set<String> itsDefaultEvents = new HashSet<String>();

  /**
   * Step codes that act on the viewer workflow itself and are skipped when deciding whether a
   * macro is viewer independent.
   */
  public static final List<String> macroPreActionList = Arrays.asList("ACTIVATE_MERGE_PACS_VIEWER", "DEACTIVATE_MERGE_PACS_VIEWER", "CLEAR_ACTIVE_XML_INTEGRATIONS");
  /**
   * Built by getMacroNames and wrapped by getPrimaryMacroList, so getMacroNames has to run first.
   */
  private List<String> itsMacroNameList;
  private String itsServerURL;

  private MacroManager() {
	}
	
	public static MacroManager getInstance(){
		return itsInstance;
	}
	
	/**
	 * Asks the server for the full custom command list on every call, then compares names with
	 * spaces removed and case ignored, so "My Tool" matches "mytool"; returns the type of the
	 * first match, or null when none matches.
	 */
	public String getCustomCommandType( String command ) {
		String commandType = null;
		List<MacroCustomCommand> customCommandList = itsMacroMgmtServiceClient.getCustomCommands();
		for( MacroCustomCommand customCommand : customCommandList ){
			if( getCodeByName(customCommand.getKey().getCommandName()).equalsIgnoreCase(getCodeByName(command)) ) { 
				commandType = customCommand.getCommandType();
				break;
			}
		}		
		return commandType;
	}
	
	/**
	 * The user id is stored even when the URL is empty, but then no client is created and the
	 * lists stay empty. The URL is normalised through URLInfo and given a trailing slash before
	 * the clients are looked up, while getServerURL returns the raw value. Any failure is only
	 * logged, and the steps after the failing one are skipped, so the command map can be empty
	 * while the macro list is loaded.
	 */
	public void init( String theServerURL,String theUserId ) {
		
		itsUserId = theUserId;
		if( ! StringUtils.isNullOrEmpty(theServerURL) ) {
			itsServerURL = theServerURL;
			try {
				URLInfo aServerURLInfo = new URLInfo(theServerURL);
				theServerURL = aServerURLInfo.toString();
				if (! theServerURL.endsWith("/"))
				{
					theServerURL += "/";
				}
				// Clients come from WebServiceClientCache keyed by the normalised URL, so repeated
				// init calls with the same server reuse them.
				itsMacroMgmtServiceClient = WebServiceClientCache.getInstance().getMacroMgmtService(theServerURL);
				viewerXMLRequestIntegrationServiceClient=WebServiceClientCache.getInstance().getViewerXMLRequestIntegrationServiceClient(theServerURL);
				loadDefaultEvents();
				itsMacroList = Collections.synchronizedList(itsMacroMgmtServiceClient.getAllMacroList(theUserId));
				List<MacroCustomCommand> anOsCommands=itsMacroMgmtServiceClient.getCustomCommands();
				for (MacroCustomCommand anOsCommand : anOsCommands) {
					// Entries are put by code, so a command returned twice with the same code
					// keeps only the last one.
					itsOSCommandMap.put(anOsCommand.getKey().getCommandCode(), anOsCommand);
				}
				
			} catch( Exception theException  ){
				itsLogger.error("Exception while Fetching the Values from DB through Web Service in Macro Manager :"+theException.getMessage());
			}
		}
		
	}
	
	public MacroMgmtService getMacroMgmtServiceClient(){
		return itsMacroMgmtServiceClient;
	}
	
	public Map<String, MacroCustomCommand> getOSCommandMap(){
		// Read-only view over the live synchronized map; it reflects later saves and deletes.
		return Collections.unmodifiableMap(itsOSCommandMap);
	}
	
	public List<MacroDto> getMacrosList(){
		return Collections.unmodifiableList( itsMacroList );
	}
	
	public String getUserId(){
		return itsUserId;
	}
	
	public String getServerURL(){
		return itsServerURL;
	}
	
	/**
	 * Deletes on the server by the space-stripped code first, then drops only the first cached
	 * entry whose name matches exactly, case included; if the server call throws, the cache is
	 * left untouched.
	 */
	public void deleteMacro(String theMacroName) {
		String aMacroCode = getCodeByName(theMacroName);
		itsMacroMgmtServiceClient.deleteByMacroCode(aMacroCode);
		Iterator<MacroDto> anIterator = itsMacroList.iterator();
		while (anIterator.hasNext()) {
			MacroDto aMacroDto = anIterator.next();	if (aMacroDto.getMacroName().equals(theMacroName)) {
				anIterator.remove();
				break;
			}
		}
	}
	
	/**
	 * Appends to the cache after the server save without looking for an existing entry of the same
	 * name.
	 */
	public void saveMacro(MacroDto theMacroDto){
		itsMacroMgmtServiceClient.saveMacro(theMacroDto);
		itsMacroList.add(theMacroDto);
	}
	
	/**
	 * Turns a display name into a command code by removing every space, for example "Open Report
	 * 2" becomes "OpenReport2"; other whitespace such as tabs is kept. A null name throws a
	 * NullPointerException.
	 */
	public String getCodeByName(String theCommandName){
		return theCommandName.replaceAll(" ", "");
	}

	/**
	 * Registers the macro as a viewer command and then activates it in the loaded shortcut
	 * collection, so a shortcut can be bound to it at once.
	 */
	public void addMacroKeyboardShortcut(String theMacroCode, String theMacroName) {
        ViewerCommand.addViewerCommands(theMacroCode, theMacroName);

        // also update the current loaded keyboard shortcut collection
        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro( theMacroCode, true);
	}

	/**
	 * Does nothing when the code is unchanged, compared case-insensitively, so renaming "My Macro"
	 * to "my macro" keeps the old shortcuts and buttons. Otherwise each key bound to the old code
	 * is moved to the new one, and the action buttons are repointed even when no viewer command
	 * exists for the old code.
	 */
	public void updateKeyboardShortcuts(String theMacroCode, String theMacroName, String theOldMacroCode) {
		if (!theMacroCode.equalsIgnoreCase(theOldMacroCode)) {
			// macro shortcuts will need to be updated (best effort to not overwrite an existing shortcut)
			ViewerCommand anOldViewerCommand = ViewerCommand.getViewerCommand(theOldMacroCode);
			if (anOldViewerCommand != null) {
				// only act if theOldMacroCode is the command code of this viewer command
				String[] aSplitArray = anOldViewerCommand.getCommandClass().split(" "); 
				// The command class is expected to be two space-separated words whose second word
				// is the macro code; other commands that share the code are left alone.
				if (aSplitArray.length == 2 && aSplitArray[1].equalsIgnoreCase(theOldMacroCode)) {
					List<String> aCurrentAssignedKey = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(theOldMacroCode,null,null);
					if (aCurrentAssignedKey != null) {
						for (String aCurrentKey : aCurrentAssignedKey) {
						    String aNewCurrentKey = aCurrentKey;
                            if (aCurrentKey.endsWith(PRIMARY)) {
                                // A key such as "Ctrl+M (Primary)" is removed as "Ctrl+M", but
                                // re-added with its suffix so that the primary flag is derived
                                // from it.
                                aNewCurrentKey = aCurrentKey.substring(0, aCurrentKey.indexOf(PRIMARY));
                            }

							KeyboardShortcutManager.getInstance().removeKeyboardShortcut(theOldMacroCode,aNewCurrentKey, true,null,null);
							// Runs once per assigned key; each run renames the same old code to
							// the new one.
							ViewerCommand.updateViewerCommands(theMacroCode, theMacroName, theOldMacroCode);
							KeyboardShortcutManager.getInstance().addKeyboardShortcut(theMacroCode,aCurrentKey,(aCurrentKey.endsWith(PRIMARY)),null,null);
						}

                        // also update the current loaded keyboard shortcut collection
                        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro(theOldMacroCode, false);
                        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro(theMacroCode, true);

                    } else {
						// No keys were bound, so only the command itself is renamed and swapped in
						// the loaded collection.
						ViewerCommand.updateViewerCommands(theMacroCode, theMacroName, theOldMacroCode);
                        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro(theOldMacroCode, false);
                        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro(theMacroCode, true);
                    }
				}
			}
			ActionButtonManager.getInstance().getActionButtonInstanceManager().updateMacro(theOldMacroCode, theMacroCode, theMacroName);
		}
	}
	
	/**
	 * Same two-word command class check as updateKeyboardShortcuts; when it fails, or no viewer
	 * command exists, nothing is removed.
	 */
	public void removeMacroKeyboardShortCut(String theMacroCode) {
		// macro shortcuts will need to be updated (best effort to not overwrite an existing shortcut)
		ViewerCommand anOldViewerCommand = ViewerCommand.getViewerCommand(theMacroCode);
		if (anOldViewerCommand != null) {
			// only act if theMacroCode is the command code of this viewer command
			String[] aSplitArray = anOldViewerCommand.getCommandClass().split(" "); 
			if (aSplitArray.length == 2 && aSplitArray[1].equalsIgnoreCase(theMacroCode)) {
				List<String> aCurrentAssignedKey = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(theMacroCode,null,null);
				if (aCurrentAssignedKey != null) {
					for (String aCurrentKey : aCurrentAssignedKey) {
					    String aNewCurrentKey = aCurrentKey;
                        if (aCurrentKey.endsWith(PRIMARY)) {
                            aNewCurrentKey = aCurrentKey.substring(0, aCurrentKey.indexOf(PRIMARY));
                        }

						KeyboardShortcutManager.getInstance().removeKeyboardShortcut(theMacroCode,aNewCurrentKey, true,null,null);
					}
				}
				// The command is removed only after its keys, so no shortcut is left pointing at a
				// missing command.
				ViewerCommand.removeViewerCommands(theMacroCode);
			
		        // also update the current loaded keyboard shortcut collection
		        KeyboardShortcutManager.getInstance().performKeyboardShortcutActionMacro(theMacroCode, false);
	        
			}
		}
	}
	
	/**
	 * The server is updated first, so a failing call leaves the cached map unchanged; an existing
	 * entry with the same code is replaced.
	 */
	public void saveOsCommand(MacroCustomCommand theOsCommand) {
		itsMacroMgmtServiceClient.saveOrUpdate(theOsCommand);
		itsOSCommandMap.put(theOsCommand.getKey().getCommandCode(), theOsCommand);
	}
	
	public void deleteOsCommand(String commandCode, String theOsCommandName) {
		itsMacroMgmtServiceClient.deleteCustomCommand(commandCode, theOsCommandName);
		itsOSCommandMap.remove(commandCode);
	}
	
	/**
	 * The argument may be a display name or a code, because spaces are stripped before the map
	 * lookup.
	 */
	public MacroCustomCommand getOSCommand(String theOsCommandCode){
		return itsOSCommandMap.get(getCodeByName(theOsCommandCode));
	}

	/**
	 * Synchronized so that two reloads do not interleave their list swaps. Always fetches the full
	 * list for the stored user again, then returns the first macro whose name matches ignoring
	 * case, or null.
	 */
	public synchronized MacroDto reloadMacroDto(String theSelectedMacroName) {
		itsMacroList = Collections.synchronizedList(itsMacroMgmtServiceClient.getAllMacroList(itsUserId));
        for(MacroDto aMacroDto : itsMacroList){
        	if( aMacroDto.getMacroName().equalsIgnoreCase(theSelectedMacroName)){
        		return aMacroDto;
        	}
        }
        return null;
	}

	/**
	 * Replaces each %NAME% with the environment variable NAME, falling back to the system property
	 * NAME. For example "%TEMP%\run.bat" becomes the temp path followed by "\run.bat". Names that
	 * resolve to neither are left in place with their percent signs.
	 */
	public String parseWindowsEnvValue(String theCommand) {
	    // parsing any windows environment variable in command string
	    Pattern aPattern = Pattern.compile("\\%.+?\\%");
	    Matcher aMatcher = aPattern.matcher(theCommand);
	    while(aMatcher.find())	{
	    	String aWindowsKey=aMatcher.group();
	    	String aKey = aWindowsKey.replace("%", "");
			String aValue = System.getenv(aKey);
			if (aValue == null) {
				aValue = System.getProperty(aKey);
			}
			if (aValue != null) {
				// replace swaps every occurrence of the same token in one pass, so a later match
				// of it finds nothing left to replace.
				theCommand = theCommand.replace(aWindowsKey, aValue);
			}
	    }
		return theCommand;
	}
	
	
	/**
	 * Falls back to 900 by 600 for each side that the bean lacks or that is zero or negative; a
	 * bean of 1200 by 0 gives 1200 by 600.
	 */
	public Dimension getWebBrowserSize(OsCommandExecutionInfoBean theStudyInfoBean){
		int aWidth = 900;
		int aHeight = 600;
		if(theStudyInfoBean != null){			
			if(theStudyInfoBean.getwidth() > 0){
				aWidth = theStudyInfoBean.getwidth();
			}
			if(theStudyInfoBean.getheight() > 0){
				aHeight = theStudyInfoBean.getheight();
			}
		}
		return new Dimension(aWidth, aHeight);
    }
	
	/**
	 * Always returns a bean with the root URL and user set. The study fields, the status and the
	 * viewer size are added only when both the window and its study exist; otherwise the
	 * placeholder table is just left empty.
	 */
	public OsCommandExecutionInfoBean getStudyDetails(StudyWindow studyWindow){
		
		OsCommandExecutionInfoBean itsInfoBean = new OsCommandExecutionInfoBean();
		// Clearing here means values from a previously examined study can never leak into the next
		// argument parse.
		itsPDEFields.clear();
		itsInfoBean.setrooturl(ViewerApplication.getServerRootURL());
		itsInfoBean.setuser(MacroManager.getInstance().getUserId());
		if(null != studyWindow){
			Study aStudy = studyWindow.getStudy();
			if (null != aStudy){
				// Null fields are stored as "" so the table never holds nulls; parseArgumentString
				// treats "" as missing and then reads the tag from the image instead.
				itsPDEFields.put("0010,0010", aStudy.getPatientName()==null ? "" : aStudy.getPatientName());
				itsPDEFields.put("0010,0020", aStudy.getPatientID()==null ? "" : aStudy.getPatientID());
				itsPDEFields.put("0010,0021", aStudy.getPtIDIssuer()==null ? "" : aStudy.getPtIDIssuer());
				itsPDEFields.put("0010,0030", aStudy.getPatientBirthDate()==null ? "" : aStudy.getPatientBirthDate());
				itsPDEFields.put("0010,0040", aStudy.getPatientSex()==null ? "" : aStudy.getPatientSex());
				itsPDEFields.put("0010,1010", aStudy.getPatientAge()==null ? "" : aStudy.getPatientAge());
				itsPDEFields.put("0010,1020", aStudy.getPatientSize()==null ? "" : aStudy.getPatientSize());
				itsPDEFields.put("0010,1030", aStudy.getPatientWeight()==null ? "" : aStudy.getPatientWeight());
				itsPDEFields.put("0008,0050",aStudy.getAccessionNumber()==null ? "" : aStudy.getAccessionNumber());
				itsPDEFields.put("0008,1030", aStudy.getStudyDescription()==null ? "" : aStudy.getStudyDescription());
				itsPDEFields.put("0008,0080", aStudy.getInstitution()==null ? "" : aStudy.getInstitution());
				itsPDEFields.put("0008,0090", aStudy.getReferPhysician()==null ? "" : aStudy.getReferPhysician());
				
				itsInfoBean.setpatientname(aStudy.getPatientName());
				itsInfoBean.setpatientid(aStudy.getPatientID());
				itsInfoBean.setptidissuer(aStudy.getPtIDIssuer());
				itsInfoBean.setaccessionnumber(aStudy.getAccessionNumber());
				itsInfoBean.setstudyinstanceuid(aStudy.getStudyInstanceUID());
				itsInfoBean.setbirthdate(aStudy.getPatientBirthDate());
				itsInfoBean.setsex(aStudy.getPatientSex());
				itsInfoBean.setmodality(aStudy.getModality());
				itsInfoBean.setdate(aStudy.getStudyDate());
				itsInfoBean.setstudytime(aStudy.getStudyTime());
				itsInfoBean.setreferringphysiciansname(aStudy.getReferPhysician());
				itsInfoBean.setstudydescription(aStudy.getStudyDescription());
				// Reads the diagnostic status through the window's study manager synopsis for this
				// study UID.
				itsInfoBean.setstatus(studyWindow.getStudyManager().getStudySynopsis(aStudy.getStudyInstanceUID()).getDiagnosticStatus()); 

				// determine the size of the current active image viewer screen
			    ImageViewerContainer aCurrentlyActiveDiagnosticViewer = ViewerApplicationState.getActiveViewer();
		    	if(aCurrentlyActiveDiagnosticViewer != null) {
		    		ImageViewerContentPane anImageViewerContentPane = aCurrentlyActiveDiagnosticViewer.getImageViewerContentPane();
		    		if(anImageViewerContentPane != null) {
		    			// Uses the active viewer's content pane size so that a browser launched by
		    			// an OS command can match it; a pane not yet laid out reports 0, which
		    			// getWebBrowserSize then replaces with its own defaults.
		    			itsInfoBean.setwidth(anImageViewerContentPane.getWidth());
		    			itsInfoBean.setheight(anImageViewerContentPane.getHeight());
		    		} else {
		    			itsInfoBean.setwidth(DEFAULT_WIDTH);
		    			itsInfoBean.setheight(DEFAULT_HEIGHT);
		    		}
		    	} else {
	    			itsInfoBean.setwidth(DEFAULT_WIDTH);
	    			itsInfoBean.setheight(DEFAULT_HEIGHT);
		    	}

				
			}
		}
		return itsInfoBean;		
	}
	
	 /**
	  * Worklist variant of the method above; it fills the same table keys except the patient size
	  * and weight, so those tags can only be read from an open image.
	  */
	 public OsCommandExecutionInfoBean getStudyDetails(WorklistEntry worklistEntry){
			
			OsCommandExecutionInfoBean itsInfoBean = new OsCommandExecutionInfoBean();
			itsPDEFields.clear();
			itsInfoBean.setrooturl(ViewerApplication.getServerRootURL());
			itsInfoBean.setuser(MacroManager.getInstance().getUserId());
			if(null != worklistEntry){
				itsPDEFields.put("0010,0010", worklistEntry.getPatientName()==null ? "" : worklistEntry.getPatientName());
				itsPDEFields.put("0010,0020", worklistEntry.getPatientID()==null ? "" : worklistEntry.getPatientID());
				itsPDEFields.put("0010,0021", worklistEntry.getPtIDIssuer()==null ? "" : worklistEntry.getPtIDIssuer());
				itsPDEFields.put("0010,0030", worklistEntry.getBirthdate()==null ? "" : worklistEntry.getBirthdate());
				itsPDEFields.put("0010,0040", worklistEntry.getSex()==null ? "" : worklistEntry.getSex());
				itsPDEFields.put("0010,1010", worklistEntry.getPatientAge()==null ? "" : worklistEntry.getPatientAge());
				itsPDEFields.put("0008,0050",worklistEntry.getAccessionNumber()==null ? "" : worklistEntry.getAccessionNumber());
				itsPDEFields.put("0008,1030", worklistEntry.getProcedure()==null ? "" : worklistEntry.getProcedure());
				itsPDEFields.put("0008,0080", worklistEntry.getInstitutionName()==null ? "" : worklistEntry.getInstitutionName());
				itsPDEFields.put("0008,0090", worklistEntry.getReferringPhysician()==null ? "" : worklistEntry.getReferringPhysician());
				
				itsInfoBean.setpatientname(worklistEntry.getPatientName());
				itsInfoBean.setpatientid(worklistEntry.getPatientID());
				itsInfoBean.setptidissuer(worklistEntry.getPtIDIssuer());
				itsInfoBean.setaccessionnumber(worklistEntry.getAccessionNumber());
				itsInfoBean.setstudyinstanceuid(worklistEntry.getStudyInstanceUID());
				itsInfoBean.setbirthdate(worklistEntry.getBirthdate());
				itsInfoBean.setsex(worklistEntry.getSex());
				itsInfoBean.setmodality(worklistEntry.getModality());
				// The worklist date is treated as epoch milliseconds, and both the study date and
				// the study time are formatted from that one instant.
				itsInfoBean.setdate(DICOMDateFormat.format(new Date(worklistEntry.getDate())));
				itsInfoBean.setstudytime(DICOMTimeFormat.format(new Date(worklistEntry.getDate())));
				itsInfoBean.setreferringphysiciansname(worklistEntry.getReferringPhysician());
				itsInfoBean.setstudydescription(worklistEntry.getProcedure());
				itsInfoBean.setstatus(worklistEntry.getFormattedStatus()); 

				// determine the size of the current active image viewer screen
			    ImageViewerContainer aCurrentlyActiveDiagnosticViewer = ViewerApplicationState.getActiveViewer();
		    	if(aCurrentlyActiveDiagnosticViewer != null) {
		    		ImageViewerContentPane anImageViewerContentPane = aCurrentlyActiveDiagnosticViewer.getImageViewerContentPane();
		    		if(anImageViewerContentPane != null) {
		    			itsInfoBean.setwidth(anImageViewerContentPane.getWidth());
		    			itsInfoBean.setheight(anImageViewerContentPane.getHeight());
		    		} else {
		    			itsInfoBean.setwidth(DEFAULT_WIDTH);
		    			itsInfoBean.setheight(DEFAULT_HEIGHT);
		    		}
		    	} else {
	    			itsInfoBean.setwidth(DEFAULT_WIDTH);
	    			itsInfoBean.setheight(DEFAULT_HEIGHT);
		    	}			
			}
			
			return itsInfoBean;		
	    }
	 
	/**
	 * Expands each {$...} placeholder in the argument and returns the result; null or empty input
	 * is returned unchanged. Each getStudyDetails call first refills itsPDEFields, so call it for
	 * the same study before this method.
	 */
	public String parseArgumentString(String theArg,OsCommandExecutionInfoBean theStudyInfoBean,StudyWindow studyWindow)
			throws Exception {
		
		// return the parameter intact if empty
		if (StringUtils.isNullOrEmpty(theArg)) 
		{
			return theArg;		
		}
			
		String aPlaceholder;
		// Matches a brace pair holding at least one character other than a closing brace, so "{}"
		// is left as literal text.
		Pattern aPattern = Pattern.compile("\\{[^}]+\\}"); //Searches for {}
		Matcher aMatcher = aPattern.matcher(theArg);
		StringBuffer aStringBuffer = new StringBuffer();
		while(aMatcher.find()){
			String aString = aMatcher.group();
			int aBeginIndex = aString.indexOf("$");
			int anEndIndex = aString.indexOf("}");
			// The text between "$" and "}" is the placeholder, for example "{$0010,0020}" gives
			// "0010,0020".
			String fullPlaceholder = aString.substring(aBeginIndex + 1,anEndIndex);
			
			aPlaceholder = fullPlaceholder;
			String translation = null;
			
			// A colon splits off a translation template name: "patientid:SiteMap" looks up
			// patientid and then translates the result through "SiteMap". With nothing after the
			// colon, the whole text, colon included, is kept as the placeholder.
			if (fullPlaceholder.indexOf(':')>=0) {
				//parse one level
				String [] splitPlaceholder = fullPlaceholder.split(":");
				if(splitPlaceholder.length > 1){
					aPlaceholder = splitPlaceholder[0];
					translation = splitPlaceholder[1];
				}
			}
			
			String aValue = "";
			String [] aPlaceHolderValue = aPlaceholder.split(",");
			// Two comma-separated hex numbers make a tag placeholder. "0010,0020" passes, but
			// "patient,id" fails because "patient" is not hex.
			if(aPlaceHolderValue.length == 2 && isValidInteger(aPlaceHolderValue[0]) && isValidInteger(aPlaceHolderValue[1])){
				String aPDEValue = itsPDEFields.get(aPlaceholder);
				if(! (StringUtils.isNullOrEmpty(aPDEValue))){
					// Table values win over the image. The image is read only when the table holds
					// nothing for the tag and a study window was given.
					aValue = aPDEValue;
				} else if(null != studyWindow){
					AbstractSeriesWindow aSeriesWindow = studyWindow.getSeriesWindowManager().getSelectedSeriesWindow();
					ImageWindow anImageWindow;
					// Uses the selected image of a 2D series window; any other kind of series
					// window, or none, falls back to the window's first image.
					if(aSeriesWindow instanceof Series2DWindow){
						anImageWindow = ((Series2DWindow)aSeriesWindow).getSelectedImageWindow();						
					} else {
						itsLogger.info("No series window selected, proceeding with the first Image Window");
						anImageWindow = studyWindow.getFirstImageWindow();
					}
					
					DICOMDataObjectProxy aDICOMObject = anImageWindow.getImageModel().getDICOMObject();
					// Both parts are parsed as hexadecimal, so "0008,0050" asks the DICOM object
					// for group 0x8, element 0x50.
					aValue = aDICOMObject.getString(Integer.parseInt(aPlaceHolderValue[0],16), Integer.parseInt(aPlaceHolderValue[1],16));

					if( aValue == null ){
						aValue = ""; // not found - no value
					}
				}
			} else {
				itsLogger.debug("The given parameter is not an valid dicom tag.");
				if (!StringUtils.isNullOrEmpty(aPlaceholder))
				{
					Method aMethod = null;
					try {
						// Dynamically calling method to get the values of terms like patientID, patientName
						String aMethodName = "get" + aPlaceholder.toLowerCase();
						Class<?>[] anArgTypes = new Class<?>[] { };
						aMethod = theStudyInfoBean.getClass().getMethod(aMethodName, anArgTypes);
						if (aMethod != null) {
						  Object aValueString = aMethod.invoke(theStudyInfoBean);
						  if (aValueString != null) {
							aValue = aValueString.toString();
						  }
						}
					} catch (Exception theException) {
						itsLogger.error("Unable to invoke method: " + aMethod + ". Exception: " + theException.getMessage(), theException);
					} 
				}
			}
			
			// translation checking and replacing
			if ( translation != null ) {
			  // Translation rows are fetched from the integration service at the bean's root URL
			  // on every translated placeholder.
			  String aRootUrl = theStudyInfoBean.getrooturl();
			  IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance().getIntegrationServiceClient(aRootUrl);
			  List<IntegrationActionPlaceholderTranslation> translationList = anIntegrationService.getIntegrationActionPlaceholderTranslations(aPlaceholder,translation);

			  // now, iterate over the translation list
			  String elseValue = "";
			  String translatedValue = null;
			  for (IntegrationActionPlaceholderTranslation t : translationList) {
			    // A "*" source row is the fallback, and the last such row seen wins. An exact,
			    // case-sensitive source match stops the loop at once, so it wins over any
			    // fallback.
			    if (t.getFromValue().equals("*")) {
			      // remember .. we don't want to replace yet .. there's a chance the aValue translartion will match one of the items in this list
			      elseValue = t.getToValue();
			    } else if (t.getFromValue().equals(aValue)) {
			      // we have a match! we want to translate to the following to value
			      translatedValue = t.getToValue();
			      break;
			    }
			  }

			  // if we didn't get a match, then we should use the elseValue if we found one
			  if (translatedValue == null) {
			    // With neither a match nor a fallback, the value becomes "".
			    translatedValue = elseValue;
			  }

			  // elseValue of "*" indicates that it should be the same thing..
			  if (translatedValue.equals("*")) {
			    // A target of "*" keeps the untranslated value, for example "M" with rows M to "*"
			    // stays "M".
			    translatedValue = aValue;
			  }
			  
			  // replace the aValue with the new value
			  aValue = translatedValue;
			}
			
			// quoteReplacement stops "$" or "\" inside the value from being read as group
			// references by appendReplacement.
			aMatcher.appendReplacement(aStringBuffer, Matcher.quoteReplacement(aValue));
		}
		
		aMatcher.appendTail(aStringBuffer);
		// If the whole argument was placeholders that all resolved to "", the result would be
		// empty, so the original argument is returned instead.
		if(aStringBuffer.length() == 0 && (! theArg.isEmpty() )){
			aStringBuffer = new StringBuffer(theArg);
		}
		return aStringBuffer.toString();
	}
	
	/**
	 * Checks hexadecimal rather than decimal, so "00A0" is valid; an empty string or a value
	 * beyond the int range is rejected.
	 */
	private boolean isValidInteger(String theValue){
		boolean aResult = true;
		try{
			Integer.parseInt(theValue, 16);
		} catch (NumberFormatException theException){
			itsLogger.debug("Number Format exception while coverting dicom tags into integer",theException);
			aResult = false;
		}
		return aResult;			
	}	
	
	/**
	 * Removes one occurrence of the space-stripped name; if a command was added twice, it stays
	 * blocked until both are removed.
	 */
	public void removeProcess(String theOSCommandName){		
		itsProcessList.remove(getCodeByName(theOSCommandName));
	}
	
	/**
	 * Takes the code directly, unlike addProcess and removeProcess, which strip spaces from a name
	 * first.
	 */
	public boolean isExecutable(String theOSCommandCode) {
		 return !(itsProcessList.contains(theOSCommandCode));
	}
	
	public void addProcess (String theOSCommandName){		
		itsProcessList.add(getCodeByName(theOSCommandName));
	}
	
	/**
	 * Rejects text without a colon (character 58) at once, then accepts only the listed scheme
	 * prefixes, ignoring case and surrounding spaces; "C:\tool.exe" has a colon but no listed
	 * scheme, so it is false.
	 */
	private boolean isURI(String theURI) {
		if(theURI.indexOf(58) == -1){ 
			return false;
		}
		
		theURI = theURI.toLowerCase().trim();
		if(theURI.startsWith("http://") || theURI.startsWith("https://") || (theURI.startsWith("file://")) || (theURI.startsWith("ftp://")) || (theURI.startsWith("mailto:")) || (theURI.startsWith("news:")) ||  (theURI.startsWith("urn:"))){
			return true;
		}
		return false; 
	}
	
	/**
	 * Only a leading "start " is removed, matched case-insensitively, cutting at the first space,
	 * so "START mailto:x" is checked as "mailto:x".
	 */
	public boolean isValidURI(String theCommand){
		if (theCommand.toLowerCase().startsWith(START)){
			theCommand = theCommand.substring(theCommand.indexOf(" ") + 1);
		}
		return isURI(theCommand);
	}
	
	/**
	 * Returns a fresh set each time, so callers may change it. A NullPointerException from the
	 * server call is logged, and the default events alone are returned.
	 */
	public Set<String> getAllCustomEvent(){		
		HashSet<String> aCustomEventValues=new HashSet<String>(itsDefaultEvents);
		
		try{
		  aCustomEventValues.addAll(viewerXMLRequestIntegrationServiceClient.getEventsStringList());
		}
		catch(NullPointerException e){
			itsLogger.warn("viewerXMLRequestIntegrationServiceClient.getEventsStringList() returned null", e);
		}
		
		return aCustomEventValues;
	}
	
	/**
	 * Every enum constant except ReportMarktation is added; the set ignores duplicates and empty
	 * names.
	 */
	public void loadDefaultEvents(){		
		try{
			StudyContextPublisher.EventType[] aEventValues=StudyContextPublisher.EventType.values();
			for (StudyContextPublisher.EventType aResponseEventName : aEventValues){
				if(StudyContextPublisher.EventType.ReportMarktation != aResponseEventName){
					String eventName = aResponseEventName != null ? aResponseEventName.toString() : "";
					if (!itsDefaultEvents.contains(eventName) && !StringUtils.isNullOrEmpty(eventName)){
						itsDefaultEvents.add(eventName);
					}
				}
			}
		}catch (Exception theException ){
			itsLogger.error("Exception While loading the Default Events from Event Type to Macro Drop dialog Event Field "+ theException.getMessage(),theException);
		}
	}
	
	/**
	 * Returns null, not an empty set, when the server call fails.
	 */
	public Set<String> getTranslationTemplates(){
		Set<String> translationTemplate=null;
		try{
			translationTemplate= new HashSet<String>(viewerXMLRequestIntegrationServiceClient.getTranslationTemplates());
		} catch (Exception exception){
			itsLogger.error("Error while listing translation template :"+exception.getMessage());
		}
		return translationTemplate;
	}
	
	/**
	 * Returns null when the server call fails, so callers must check for it.
	 */
	public Set<String> getXMLApplicationNames(){
		Set<String> listOfXMLApplicationNames=null;
		try{
			listOfXMLApplicationNames= new HashSet<String>(viewerXMLRequestIntegrationServiceClient.getXMLApplicationNames());
		}	catch (Exception exception){
			itsLogger.error("Error while listing XML application names :"+exception.getMessage());
		}
		return listOfXMLApplicationNames;
	}
	
	public XmlIntegrationApplication getDetailsForXMLApplication(String theXMLApplicationName){
		return viewerXMLRequestIntegrationServiceClient.getDetailsForXMLApplication(theXMLApplicationName);
	}
	
	/**
	 * Rebuilds the name list on each call from the cached macros, keeping only viewer independent
	 * ones; the result is also what getPrimaryMacroList later wraps.
	 */
	public List<String> getMacroNames(){
		itsMacroNameList=new ArrayList<String>();
		for(MacroDto aMacroDto : itsMacroList){
			if(isViewerIndependant(aMacroDto)){
				itsMacroNameList.add(aMacroDto.getMacroName());
			}
		}
		return itsMacroNameList;
	}

  /**
   * A macro is viewer independent when every step is a pre-action, an XML integration selection,
   * an XML drop action or an OS command; the first other step returns false. A drop step whose
   * command the server no longer knows is logged and skipped, not counted against the macro. A
   * macro with no steps is independent.
   */
  public boolean isViewerIndependant(MacroDto aMacroDto) {
    boolean result = true;
    for (MacroStepDto macroStep : aMacroDto.getMacroSteps()) {
      if (macroPreActionList.contains(macroStep.getCommandCode())) {
        // known viewer preload actions.. they act on the viewer and can be ignored.
        continue;
      } else if (macroStep.getCommandCode().startsWith("Select_XML_Integration_")) {
        // the select XML integration button can also be ignored.
        result = true;
      } else if (DROP_ACTION_TYPE.equals(macroStep.getStepType())){
        // Makes one server call per drop step.
        MacroCustomCommand customCommand = itsMacroMgmtServiceClient.getCustomCommand(macroStep.getCommandCode(),macroStep.getCommandName());
        // if any step is dropJPEG or dropBoth, the macro is not viewer independent
        if (customCommand == null) {
          logForNullCustomCommand(macroStep.getCommandCode(), macroStep.getMacroCode());
          continue;
        }
        String dropType = customCommand.getCommandType();
        if (!DROP_XML_COMMAND_TYPE.equals(dropType)) {
          // this drop action is a JPEG drop! this is viewer dependant, and therefore, this macro is not a viewer independant macro
          result = false;
          break;
        }
      } else if (!OSCOMMAND_TYPE.equals(macroStep.getStepType())) {
        // this step is not an OS command
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Expects at least two entries, each "label: value". The code comes from the first and the name
   * from the second, for example {"DropAction: XmlDrop", "Name: My Drop"}. Only JPEG and "both"
   * drop types make it false; a command the server cannot find also returns false.
   */
  public boolean isViewerIndependantAction (String[] theMacro) {
    boolean result;
    String []aMacroType = theMacro[0].split(":");
    String []aMacroName = theMacro[1].split(":");
    if(aMacroName.length> 1 && aMacroType.length> 1){
      String macName = aMacroName[1].trim();
      String macCode = aMacroType[1].trim();
      MacroCustomCommand customCommand = itsMacroMgmtServiceClient.getCustomCommand(macCode, macName);
      if (customCommand == null) {
        logForNullCustomCommand(macCode, macName);
        return false;
      }
      String commandType = customCommand.getCommandType();
      // if any step is dropJPEG or dropBoth, the macro is not viewer independent
      if (DROP_JPEG_COMMAND_TYPE.equals(commandType) || DROP_ACTION_BOTH_TYPE.equals(commandType)) {
        result =  false;
      } else {
        result =  true;
      }
    } else {
      // Without both colon parts, the first entry as a whole is the code, and only pre-actions or
      // XML integration selections count as independent.
      String macCode = aMacroType[0].trim();
      if (macCode.startsWith("Select_XML_Integration_") || macroPreActionList.contains(macCode)) {
        result =  true;
      } else {
        result =  false;
      }
    }
    return result;
  }

  /**
   * The workflow is activated even when no primary-launch macro is configured. The macro named by
   * the "primaryexamlaunch" preference then runs through SwingInvoker on the event dispatch
   * thread, its code derived by removing the spaces from the name.
   */
  public void executeMacro(final Object theStudyContext) {
		final String aMacroName = PreferenceManager.getInstance().getPreference("primaryexamlaunch");
		itsLogger.info("The macro for primary exam launching is : "+aMacroName);
		
		// begin our workflow
		ImageViewerContainer.getPrimaryWorkflowManager().activateMergePACSViewer(true);
		
		if( ! StringUtils.isNullOrEmpty(aMacroName))
		{
			Runnable aRunnable = new Runnable() {
				public void run()
				{
					StopWatch aStopWatch = new StopWatch("Profile: Executing the macro: " +aMacroName+" for primary exam launching.");
      		aStopWatch.start();
					MacroCommandAdapter aMacroCmdAdapter = new MacroCommandAdapter(getCodeByName(aMacroName));
					// The study context passed in is handed unchanged to the macro command; the
					// elapsed time is logged after it returns.
					aMacroCmdAdapter.execute(theStudyContext,true);
       		itsLogger.info(aStopWatch.formatLapTime(" Time taken"));
       		aStopWatch.stop();
				}
			};
			
			SwingInvoker.runInEventDispatcher(aRunnable,true);
		}
	}
  
  private static void logForNullCustomCommand(String commandName, String macroName) {
    itsLogger.error("'"+commandName+"' Custom Command is not exist in the Macro " + macroName + ". \n Dangling reference of '"+commandName+"' as Macro Step. Delete this Macro Step to execute the Macro\n");
  }
  
  public List<String> getPrimaryMacroList(){
  	// Wraps the list built by the last getMacroNames call rather than copying it, so a later
  	// getMacroNames call replaces the field and leaves this wrapper on the old list.
  	return Collections.synchronizedList(itsMacroNameList);
  }

	/**
	 * Login names from the server are upper-cased, so callers compare them in upper case; a null
	 * reply gives an empty list.
	 */
	public List<String> getUsersThatHavePermissionToEdit(String theUserId) {
		List<String> allUpperCaseLogins = new ArrayList<String>();
		List<String> users = itsMacroMgmtServiceClient.getUsersThatHavePermissionToEdit(theUserId);
		if (users != null) {
			for (String user : users) {
				allUpperCaseLogins.add(user.toUpperCase());
			} 
		}
		return allUpperCaseLogins;
	}
}
