/*
 * Keeps, per instance, a list of viewer response events that map each third-party application's
 * response names to a study action and a study status. The list is stored as one delimited string
 * under the "dictationResponseEventList" key. An instance reads and writes that key through
 * PreferenceManager at user level or, after initializeTemplate, through the supplied template and
 * modified settings maps. loadConfiguration first fetches the applications' response definitions
 * from the server into a static list shared by all instances, then parses the stored string,
 * building defaults from the server list when the string is empty. savePreference serializes
 * events back into the same format.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ThirdPartyAppEvent;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.remote.client.ViewerXMLResponseIntegrationServiceClient;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ViewerResponseEventData;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ThirdPartyResponseConfigurationInstance{
	private static final Logger itsLogger = Logger.getLogger(ThirdPartyResponseConfigurationInstance.class);
	/**
	 * Filled by loadConfigurationFromPreference, which only appends, so initializeTemplate and the
	 * change listener clear it before reloading.
	 */
	private List<ViewerResponseEvent> itsViewerResponseEventList = new ArrayList<ViewerResponseEvent>();
	/**
	 * Static, so a server fetch made through one instance supplies the defaults for every
	 * instance; it stays null until loadConfiguration runs, and is null again after a failed
	 * fetch.
	 */
	private static List<ThirdPartyApplication> itsResponseConfigurationFromServer;
	public static final String[] THIRD_PARTY_ACTION_ITEMS =  new String[] {
		EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_GO_TO_NEXT_STUDY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_SPECIFIED_STUDY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_OPEN_PRIMARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_PRIMARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_SECONDARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.PROMPT_USER.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CACHE_STUDY.getStudyAction()	};
	
	
	/**
	 * Holds the same choices as THIRD_PARTY_ACTION_ITEMS, except that SEND_RESYNC_EVENT takes the
	 * place of PROMPT_USER.
	 */
	public static final String[] THIRD_PARTY_PROMPT_ACTION_ITEMS =  new String[] {
		EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_GO_TO_NEXT_STUDY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_SPECIFIED_STUDY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_OPEN_PRIMARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_PRIMARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_SECONDARY.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.SEND_RESYNC_EVENT.getStudyAction(),
		EnumPreferenceTypes.ThirdPartyStudyAction.CACHE_STUDY.getStudyAction()	};
	
	
	
	/**
	 * Compared case-insensitively with server response names; a match defaults to CACHE_STUDY
	 * instead of NO_ACTION.
	 */
	private static final String CACHE_STUDIES = "CacheStudies";
	protected HashMap<String, PreferenceDto> mTemplateSettings = null;
	protected HashMap<String, PreferenceDto> mModifiedSettings = null;	
	

	/**
	 * Initializes the template and modified settings and loads the configuration from them.
	 */
	public void initializeTemplate(HashMap<String, PreferenceDto> theTemplateSettings, HashMap<String, PreferenceDto> theModifiedSettings)
	{
		mTemplateSettings = theTemplateSettings;
		mModifiedSettings = theModifiedSettings;				
		// Cleared first because loading appends to the list rather than replacing it.
		itsViewerResponseEventList.clear();
		loadConfigurationFromPreference();
	}
	
	public	void initializeConfigurationFromUserPreference() {
		loadConfigurationFromPreference();
		// Only an instance with no template settings follows user-level changes to the key,
		// compared case-insensitively; each call registers one more listener.
		if(mTemplateSettings == null){
			PreferenceManager.getInstance().addPreferenceChangeListener(new PreferenceManager.PreferenceChangeListener(){
		
				public void preferenceChanged(String theKey) {
					if("dictationResponseEventList".equalsIgnoreCase(theKey)){
						if(itsViewerResponseEventList != null){
							itsViewerResponseEventList.clear();
						}
		
						loadConfigurationFromPreference();
					}
				}
				
			});
		}
	}
	
	/**
	 * Populates the ViewerResponseEventList from the preference.
	 */
	public void loadConfigurationFromPreference() {
		String aDictationResponseEventList = getCurrentPreference("dictationResponseEventList","");
		
		if(!StringUtils.isNullOrEmpty(aDictationResponseEventList)){
			// Applications are split on "/::/", the name from its actions on "/:/", actions on
			// "/;/" and action fields on ",". For "AppA/:/Sign,Close,Done/;//::/" this yields
			// application AppA with one entry: response Sign, action Close, status Done, because
			// String.split drops the trailing empty pieces.
			String[] anApplicatonList = aDictationResponseEventList.split("/::/");
			if(anApplicatonList.length > 0){
				for (String anApplication : anApplicatonList) {
					String[] anAppData = anApplication.split("/:/");
					ViewerResponseEvent aViewerResponseEvent = new ViewerResponseEvent(anAppData[0]);
					
					// An application with no "/:/" part gets no responses but is still added to
					// the list.
					String[] aResponseActions = anAppData.length > 1 ? anAppData[1].split("/;/") : new String[0];
					for (String aResponseAction : aResponseActions) {
						// Each action entry must carry three comma-separated fields, in order:
						// response name, study action, study status.
						String[] anAction = aResponseAction.split(",");
						 aViewerResponseEvent.populateEventsFromPreference(anAction[0], anAction[1], anAction[2]);
					}
					itsViewerResponseEventList.add(aViewerResponseEvent);
				}
			}
		}else{
			/**If the user preference is empty and the preference is just being loaded,then 
			 * do not clear the list (any unsaved modifications should be retained).
			 * The list should only be cleared while opening/refreshing the preference editor UI.
			 */
			if(!isCurrentUserPreferenceBeingEdited() && itsViewerResponseEventList != null){
				itsViewerResponseEventList.clear();
			}
			initializeDefaultPreferences();//while first time dictation application is integrated and started, there wont be any user preference saved. so we initialize the default preference.
		}
	}
	
	private void initializeDefaultPreferences() 
	{
		// Defaults only fill an empty list, and only once the server configuration has been
		// fetched.
		if(itsViewerResponseEventList.isEmpty() && itsResponseConfigurationFromServer != null){
			String aStudyAction = EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction();
			String aStudyStatus = EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus();
			
			for (ThirdPartyApplication aThirdPartyApplication : itsResponseConfigurationFromServer) {
				String anApplicationName = aThirdPartyApplication.getApplicationName();
				ViewerResponseEvent aResponseEvent = new ViewerResponseEvent(anApplicationName);
				List<ThirdPartyAppEvent> aThirdPartyEventConfiguations = aThirdPartyApplication.getThirdPartyAppEvent();
				
				for (ThirdPartyAppEvent aThirdPartyEventConfiguration : aThirdPartyEventConfiguations) {
					String aResponseName = aThirdPartyEventConfiguration.getResponseName();
					
					// Every response starts as NO_ACTION with NO_CHANGE status.
					String aResponseAction = aStudyAction;
					if(aResponseName.equalsIgnoreCase(CACHE_STUDIES)){
						aResponseAction = EnumPreferenceTypes.ThirdPartyStudyAction.CACHE_STUDY.getStudyAction();
					}
					aResponseEvent.populateEventsFromPreference(aResponseName, aResponseAction, aStudyStatus);
				}
				itsViewerResponseEventList.add(aResponseEvent);
			}
		}
	}

	/**
	 * Returns the ViewerResponseEventList.
	 * @return
	 */
	public List<ViewerResponseEvent> getViewerResponseEventList() {
		return itsViewerResponseEventList;
	}

	/**
	 * Saves the data in ViewerResponseEvent as a preference.
	 * @param theViewerResponseEvent
	 */
	public void savePreference(ViewerResponseEvent theViewerResponseEvent, StringBuffer theViewerResponseEventString) {
		// Appends one event as "app/:/resp,action,status/;/.../::/", the format
		// loadConfigurationFromPreference parses. The caller's buffer accumulates across calls, so
		// each save stores every event appended so far.
		theViewerResponseEventString.append(theViewerResponseEvent.getApplication()).append("/:/");
		List<ViewerResponseEventData> aResponseEventsList = theViewerResponseEvent.getResponseEventsList();
		for (ViewerResponseEventData theViewerActionEvent : aResponseEventsList) {
			theViewerResponseEventString.append(theViewerActionEvent.getResponseEvent()).append(",").append(theViewerActionEvent.getStudyAction()).append(",").append(theViewerActionEvent.getStudyStatus());
			theViewerResponseEventString.append("/;/");
		}
		
		theViewerResponseEventString.append("/::/");
		itsLogger.info("The Event List ::::: " +theViewerResponseEventString.toString());
		
		if(theViewerResponseEventString.length() > 0){
			// A non-null modified map means template editing. The change then goes into that map,
			// keeping the final flag of the template's entry, and mTemplateSettings must also be
			// set, as initializeTemplate does. Otherwise the string is written straight to the
			// user preference.
			if (mModifiedSettings != null){
				PreferenceDto prefDto = new PreferenceDto();
				prefDto.setId("dictationResponseEventList");
				prefDto.setValue(theViewerResponseEventString.toString());
				Boolean isPrefFinal = false;
				if (mTemplateSettings.containsKey("dictationResponseEventList"))
					isPrefFinal = mTemplateSettings.get("dictationResponseEventList").isFinal();
				prefDto.setFinal(isPrefFinal);
				mModifiedSettings.put("dictationResponseEventList", prefDto);
			}
			else
				PreferenceManager.getInstance().setPreference("dictationResponseEventList",theViewerResponseEventString.toString());
		}
	}

	public void loadConfiguration(String theServerUrl) {
		// The server list is fetched first so that an empty preference can be defaulted from it.
		initializeResponseConfiguration(theServerUrl);
		initializeConfigurationFromUserPreference();
	}
	
	private void initializeResponseConfiguration(String theServerUrl) {
		itsResponseConfigurationFromServer = getResponseConfigurationFromServer(theServerUrl);
	}
	
	public List<ThirdPartyApplication> getResponseConfigurationFromServer() {
		return itsResponseConfigurationFromServer;
	}
	
	/**
	 * Fetches the ThirdPartyResponseConfiguration from the server.
	 * @param theServerURL
	 * @return
	 */
	private static List<ThirdPartyApplication> getResponseConfigurationFromServer(String theServerURL) {
		ViewerXMLResponseIntegrationServiceClient aViewerXMLResponseIntegrationServiceClient =  WebServiceClientCache.getInstance().getViewerXMLResponseIntegrationServiceClient(theServerURL);
		try{
			List<ThirdPartyApplication> aThirdPartyResponseConfigurationList = aViewerXMLResponseIntegrationServiceClient.getViewerXMLResponseEvent();	
			return aThirdPartyResponseConfigurationList;	
		} catch (Exception anException){
			// On any exception the error is logged and null is returned, which leaves
			// initializeDefaultPreferences with nothing to build from.
			itsLogger.error("Failed to fetch the response configuration from server.", anException);
			return null;
		}
	}

	private boolean isCurrentUserPreferenceBeingEdited()
	{
		// True when no template settings are loaded. getCurrentPreference then reads through
		// PreferenceManager, and loadConfigurationFromPreference keeps the existing list.
		return mTemplateSettings == null;
	}

	public String getCurrentPreference(String key, String defaultVal) 
	{	
		String currPref = defaultVal;
		// Lookup order is the modified map, then the template map, then defaultVal; with no
		// template, PreferenceManager supplies the value using the same default.
		if (!isCurrentUserPreferenceBeingEdited())//only in this condition, mModifiedSettings would have been initialized
		{
			// read preference from the modified settings
			if (mModifiedSettings != null && mModifiedSettings.containsKey(key))
			{
				currPref =  mModifiedSettings.get(key).getValue();
			}
			// if not found, from PreferenceTemplate
			else if (mTemplateSettings.containsKey(key))
			{
				currPref = mTemplateSettings.get(key).getValue();
			}
			 //if not found, hard-coded default
		}else{
			// else read preference (user level)
			currPref = PreferenceManager.getInstance().getPreference(key, defaultVal);
		}
		return currPref;
	}
}
