package com.torvodor.viewer.model;

import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class UserBriefcase {

	/**
	 * logger
	 */
	private static final Logger LOGGER = Logger.getLogger(UserBriefcase.class);
	
	/**
	 * @return true if Torvodor.Briefcase.Available is set to true. 
	 */
	public static boolean isEnabled(){
		// Defaults to false when the server configuration lacks the preference.
		boolean briefcaseEnabled = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Torvodor.Briefcase.Available", false);
		return briefcaseEnabled;
	}		
	
	/**
	 * Set the briefcase TWL for a user
	 * @param id the ID of the TWL
	 */
	public void setBriefcaseAsDefaultTWL(int id){
		PreferenceManager.getInstance().setPreference("defaultTeachingWorklist", id, false);
	}	

	/**
	 * Set the briefcase RTSLWL for a user
	 * @param id the ID of the worklist
	 */
	public void setBriefcaseAsDefaultRTSLWL(int id){
		PreferenceManager.getInstance().setPreference("rtslDefaultWorklist", id, false);
	}	

	private static final int BRIEF_CASE_INDEX = 2;

	/**
	 * store the reference to the worklistService.
	 */
	private WorklistManagementService itsWorklistManagementService;

	/**
	 * Contains worklists that have already been fetched from the server.
	 */
	private List<WorklistDefinition> itsWorklistDefinition;

	/**
	 * store a reference to a FilterSet, that is used when creating the briefcase worklist.
	 */
	private FilterSet itsFilterSet;

	/**
	 * The user name.
	 */
	private  String userName;	
	
	/**
	 * The user brief case name.
	 */
	private  static String userBriefcaseName;
	
	/**
	 * static string used for caching the briefcase pattern string read 
	 * from properties file
	 */
	private static String itsBriefCasePrefix;
	
	
	/**
	 * constructor.
	 * @param theServerURL the current server URL from which we will attempt to retrieve all worklists.
	 */
	public UserBriefcase(String theServerURL) {
		// Only these two lookup failures are caught; after one of them, the service, filter set
		// and worklists stay unset and no briefcase is created.
		try {
			// Determine username of current user.
			if (StringUtils.isNullOrEmpty(getUserName())) {
				// A fresh instance has no user name yet, so it is always looked up here.
				String aUserName = AuthenticationUtils.getAuthenticatedUserName(theServerURL);
				setUserName(aUserName);
			}
			
			itsWorklistManagementService = WebServiceClientCache.getInstance().getWorklistManagementService(ViewerApplication.getServerRootURL());	
			itsFilterSet = new FilterSet();
			loadWorklists();	

		} catch (UnknownHostException e) {
			LOGGER.error("Unable to connect to server from URL \"" + theServerURL + "\"", e);
		} catch (MalformedURLException e) {
			LOGGER.error("Unable to parse server hostname from URL \"" + theServerURL + "\"", e);
		}
	}	

	/**
	 * Used to initialize the briefcase name suffix from the property.
	 * The property value is a comma separated list; the first entry containing
	 * a '%' is used, and the suffix is the text following the last '%' and the
	 * character after it (e.g. '%U'), trimmed.
	 */
	private static void initializeBriefcaseSuffixPropertyFile(){
		String aBriefCasePropertyString = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.DisplayUserNameBriefcaseFormat", "");
        StringTokenizer aStringTokenizer = new StringTokenizer(aBriefCasePropertyString, ",");
        while (aStringTokenizer.hasMoreElements()) {        
            String aValue = (String) aStringTokenizer.nextElement();
            if(!StringUtils.isNullOrEmpty(aValue) && aValue.contains("%")){
            	// Takes the text after the last '%' and the one character following it, so "%U
            	// Briefcase" gives "Briefcase" after trimming.
            	itsBriefCasePrefix = aValue.trim().substring(aValue.trim().lastIndexOf("%") + 2);
            	itsBriefCasePrefix = itsBriefCasePrefix.trim();
            	break;
            }
        }
	}
	
	/**
	 * Used to get the briefcase Name suffix value.
	 * @return the suffix to be appended to username
	 */
	public static String getBriefcaseSuffix(){
		// The property is read again on every call while no suffix has been found, so the result
		// stays null when no entry contains '%'.
		if (StringUtils.isNullOrEmpty(itsBriefCasePrefix)) {
			initializeBriefcaseSuffixPropertyFile();
		}
		return itsBriefCasePrefix;
	}
	
	/**
	 * Returns the briefcase name for the user. 
	 * This could be
	 * -- Default value that is the username appended with "'s briefcase"
	 * -- or the formatted briefcase display name for the user
	 */
	public String getUserBriefcaseName(){
		return userBriefcaseName;
	}
	
	/**
	 * check if the given name is the name of an existing twl.
	 * @param theWorklistName the name of the worklist to check on.  Checking is not case sensitive.
	 * @return true if the worklist already exists for the logged in user. 
	 */
	private boolean checkWorklistNameAvaliable(String theWorklistName){
		// Returns true when the name is already taken, comparing trimmed names without regard to
		// case. It expects itsWorklistDefinition to be loaded; done() ensures a non-null list
		// before calling in.
		if(!itsWorklistDefinition.isEmpty()){
			for (WorklistDefinition worklistDefinition : itsWorklistDefinition) {
				if(worklistDefinition.getName().trim().equalsIgnoreCase(theWorklistName.trim())){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Used to get the current default Id saved in the preferences for TWL
	 * @return int id, -1 if no workflow set as default
	 */
	public int getCurrentDefaultTWLId()
	{
		return PreferenceManager.getInstance().getPreferenceAsInt("defaultTeachingWorklist", -1);
	}

	/**
	 * Used to get the current default Id saved in the preferences for RTSLWL
	 * @return int id, -1 if no workflow set as default
	 */
	public int getCurrentDefaultRTSLWLId()
	{
		return PreferenceManager.getInstance().getPreferenceAsInt("rtslDefaultWorklist", -1);

	}

	/**
	 * Used to create the briefcase twl for the user.  
	 */
	private void createDefaultBriefcase(){
		String uName = getUserName();
		if(!StringUtils.isNullOrEmpty(uName))
		{
			// The default name is tried first; the formatted display name is used only when no
			// worklist with the default name exists.
			String userAccountBriefcaseName = uName + "'s briefcase";
			
			//check if the folder with brief case name exists
			if(!checkWorklistNameAvaliable(userAccountBriefcaseName)){
				//get the briefcase name formatted
				userAccountBriefcaseName = UserDetailsManager.getInstance().getFormattedBriefCaseDisplayName(uName);
			}

			//check if the folder with brief case name exists
			if(!checkWorklistNameAvaliable(userAccountBriefcaseName))
			{
				// A worklist is created only when neither name is taken; the name is still stored
				// below even when creation fails.
				WorklistBlockDefinition aBriefCaseWorklistBlock=WorklistUtils.getTeachingWorklistBlock(userAccountBriefcaseName, itsFilterSet, itsWorklistManagementService);
				WorklistDefinition aBriefCaseWorklist =WorklistUtils.getTeachingWorklist(userAccountBriefcaseName, aBriefCaseWorklistBlock, itsFilterSet, itsWorklistManagementService);			
				int createdId = aBriefCaseWorklist.getId();

				// An id of 0 or less means creation did not succeed.
				if(createdId > 0){
					selectBriefcaseAsDefault(createdId);
				}else{
					LOGGER.warn("Could not create Teaching worklist Folder with name "+userAccountBriefcaseName);
				}
			}

			//set the user brief case name
			setUserBriefcaseName(userAccountBriefcaseName);
		}
	}

	/**
	 * select the briefcase twl as Default TWL and RTSL worklist to user.
	 */
	private void selectBriefcaseAsDefault(int briefcaseId){
		
		//get the current default twl id
		int defaultTwlID = getCurrentDefaultTWLId();
		// Set only when the user has no default yet (the preference reads -1 when missing); an
		// existing default is left alone.
		if(defaultTwlID != briefcaseId && defaultTwlID < 0){
			setBriefcaseAsDefaultTWL(briefcaseId);
		}

		//get the current rtsl id
		int defaultRTSLwlID = getCurrentDefaultRTSLWLId();
		if(defaultRTSLwlID != briefcaseId && defaultRTSLwlID < 0){
			setBriefcaseAsDefaultRTSLWL(briefcaseId);
		}
	}

	private void setUserName(String value) {
		this.userName = value;
	}

	/**
	 * Stores the briefcase name for the user.
	 * @param value
	 */
	private void setUserBriefcaseName(String value) {
		// The name is static, so it is shared by all instances and the last briefcase set wins.
		userBriefcaseName = value;
	}

	private String getUserName() {
		return userName;
	}

	/**
	 * Fetches the available worklists from the server in a SwingWorker and
	 * then creates the default briefcase.
	 */
	private void loadWorklists()
	{
		SwingWorker<List<WorklistDefinition>, Void> anAvailableWorker = new SwingWorker<List<WorklistDefinition>, Void>()
		{
			//not run in the EDT!
			@Override
			public List<WorklistDefinition> doInBackground()
			{
				WorklistDefinition[] worklistsSummary = null;
				try
				{
					// The two calls differ only in their second argument, which is chosen by the
					// manage-all privilege.
					boolean aCanViewAll = PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
					
					if(aCanViewAll)
					{
						worklistsSummary = itsWorklistManagementService.getWorklistsSummary(WorklistDefinition.Type.Folder, false, true);
					}
					else
					{
						worklistsSummary = itsWorklistManagementService.getWorklistsSummary(WorklistDefinition.Type.Folder, true, true);
					}
				}
				catch (Exception e)
				{
					// A failed fetch is logged and yields null, so done() skips briefcase
					// creation rather than checking names against no known worklists.
					LOGGER.warn("Could not retrieve available teaching worklists for user.", e);
					return null;
				}
				
				return worklistsSummary == null ? new ArrayList<WorklistDefinition>() : new ArrayList<WorklistDefinition>(Arrays.asList(worklistsSummary));
			}

			//executed in EDT
			@Override
			public void done()  
			{				
				try
				{
					itsWorklistDefinition = get();
				}
				catch (Exception e)
				{
					LOGGER.warn("Could not obtain available worklists for user from background thread.", e);
					itsWorklistDefinition = null;
				}
				
				if (itsWorklistDefinition == null)
				{
					itsWorklistDefinition = new ArrayList<WorklistDefinition>();
					return;
				}
				
				// Runs on the event dispatch thread only after the list is set, because the name
				// checks read itsWorklistDefinition.
				createDefaultBriefcase();
			}
		};
		
		anAvailableWorker.execute();
	}
	
	
}
