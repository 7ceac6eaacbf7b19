package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ResponsePromptDialog;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ViewerResponseEventData;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.XMLIntegratedAppsManager;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Performs the response action that the user has configured for a
 * particular response event. The target brand application configures
 * what action should happen to the viewer when a response event is
 * fired on the viewer. Further, the application can also configure
 * the study status that has to be marked on that study in the 
 * viewer (which should also be displayed in the third party application).
 *
 */
public class ThirdPartyResponseEventHandler 
{
	private static final Logger itsLogger = Logger.getLogger(ThirdPartyResponseEventHandler.class);
	/**
	 * Defaults used when no configured response matches, so performAction then returns without
	 * acting.
	 */
	private String itsStudyAction = EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction();
	private String itsStudyStatus = EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus();
	private String itsAccessionNumber, itsStudyInstanceUIDList;
	private ImageViewerContainer itsImageViewerContainer;
	private Set<String> itsAssociatedStudiesAccessionNumber;
	ViewerResponseActionHandler itsStudyHandler = null;
	private String itsEventName= null;
	
	/**
	 * Constructor.
	 * @param theImageViewerContainer
	 * @param theViewerResponseEvent
	 * @param theEventName
	 */
	public ThirdPartyResponseEventHandler(ImageViewerContainer theImageViewerContainer, DictationEventHandler.ViewerResponse theViewerResponseEvent, String theEventName)
	{
		itsImageViewerContainer = theImageViewerContainer;
		itsEventName = theEventName;
		parseAndInitializeResponseData(theViewerResponseEvent);
	}
	
	/**
	 * Constructor used to perform the action on the prompt user dialog.
	 * This should not be called from anywhere else.
	 * @param theImageViewerContainer
	 * @param theStudyAction
	 * @param theAccessionNumber
	 * @param theStudyStatus
	 * @param theAssociatedAccessionNumber
	 */
	public ThirdPartyResponseEventHandler(ImageViewerContainer theImageViewerContainer, String theStudyAction, String theAccessionNumber, String theStudyStatus, Set<String> theAssociatedAccessionNumber)
	{
		// Accession number, UID list and event name are not set here; itsStudyInstanceUIDList and
		// itsEventName stay null.
		itsImageViewerContainer = theImageViewerContainer;
		itsStudyAction = theStudyAction;
		itsStudyStatus = theStudyStatus;
		itsAccessionNumber = theAccessionNumber;
		itsAssociatedStudiesAccessionNumber  = theAssociatedAccessionNumber;
	}
	
	
	/**
	 * Searches through the complete list of the response events for the application and
	 * parses data for the particular response event that was fired from the third party
	 * application. 
	 * @param theViewerResponseEvent
	 */
	private void parseAndInitializeResponseData(DictationEventHandler.ViewerResponse theViewerResponseEvent)
	{
		//Populate the all the responses for the current user (which takes care of user preferences).
		List<ViewerResponseEvent> aViewerResponseEventList = ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance().getViewerResponseEventList();
		// Always reads the user-level instance, never the template instance.
		if(aViewerResponseEventList != null && !aViewerResponseEventList.isEmpty()){
			for (ViewerResponseEvent aViewerResponseEvent : aViewerResponseEventList) {
				if(theViewerResponseEvent.getApplicationName().equalsIgnoreCase(aViewerResponseEvent.getApplication())){
					List<ViewerResponseEventData> aResponseEventsList = aViewerResponseEvent.getResponseEventsList();
					for (ViewerResponseEventData aViewerResponseEventData : aResponseEventsList) {
						// Matching is case-insensitive and the loops do not break. When several
						// entries match, the last one wins.
						if(aViewerResponseEventData.getResponseEvent().equalsIgnoreCase(theViewerResponseEvent.getViewerResponseEvent())){
							// A null configured action keeps the previous value, NO_ACTION by
							// default.
							if(aViewerResponseEventData.getStudyAction() != null){
								itsStudyAction = aViewerResponseEventData.getStudyAction();
							}
							// Maps the configured display name to a status ID; an unknown name
							// leaves itsStudyStatus unchanged.
							initStudyStatus(aViewerResponseEventData.getStudyStatus());
							itsAccessionNumber = theViewerResponseEvent.getAccessionNumber();
							itsStudyInstanceUIDList = theViewerResponseEvent.getStudyInstanceUIDList();
							itsAssociatedStudiesAccessionNumber = theViewerResponseEvent.getAssociatedStudiesAccessionNumber();
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Performs the response action that is configured based on the third party
	 * response event.
	 */
	public void performAction()
	{
		itsLogger.info("Performing the " + itsStudyAction + " action.");
		
		// itsStudyAction must be non-null. An action matching none of the branches below does
		// nothing.
		if(itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.NO_ACTION.getStudyAction())){
			return;
		}
		else if(isCloseAction())
		{
			// CLOSE and CLOSE_SPECIFIED_STUDY share one handler, which receives the action string.
			itsStudyHandler  = new CloseStudyHandler(itsStudyAction,itsStudyStatus, itsAccessionNumber, itsAssociatedStudiesAccessionNumber);
			itsStudyHandler.performAction(itsImageViewerContainer);
		} else if(isLoadNextStudyAction())
		{
			itsStudyHandler  = new LoadNextStudyHandler(itsStudyAction,itsStudyStatus, itsAccessionNumber, itsAssociatedStudiesAccessionNumber);
			itsStudyHandler.performAction(itsImageViewerContainer);
		}	
		else if(isOpenAction())
		{
			itsStudyHandler  = new OpenStudyHandler(itsStudyAction, itsStudyStatus, itsAccessionNumber, itsAssociatedStudiesAccessionNumber);
			itsStudyHandler.performAction(itsImageViewerContainer);
		}
		else if(itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.PROMPT_USER.getStudyAction()))
		{
			// Per its doc, the five-argument constructor is the one used to perform the action
			// chosen in the prompt dialog.
			ResponsePromptDialog.showDialog(itsImageViewerContainer, itsAccessionNumber, itsAssociatedStudiesAccessionNumber);
		}
		else if(itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.SEND_RESYNC_EVENT.getStudyAction())){
			reSyncStudyWithThirdParty();
		}
		else if(isStudyCachingAction())
		{
			String aServerURL = PreferenceManager.getInstance().getServerURL();
			// A server URL without a trailing slash gets one appended before being passed to the
			// caching handler.
			if(!aServerURL.endsWith("/")){
				aServerURL = aServerURL + "/";
			}
			
			itsStudyHandler = new StudyCachingHandler(itsStudyAction, itsStudyInstanceUIDList, itsAccessionNumber, itsAssociatedStudiesAccessionNumber, aServerURL, itsEventName);
			itsStudyHandler.performAction(itsImageViewerContainer);
		}
	}

	/**
	 * Re-syncs the current viewer study with the third party application.
	 */
	private void reSyncStudyWithThirdParty() {
		StudyManager aStudyManager = itsImageViewerContainer.getStudyManager();
		ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
		// Requires an active study in sync with the third-party application; a null study throws
		// here.
		Study anActiveStudyInSyncWithThirdPartyApplication = anInstance.getActiveStudyInSyncWithThirdPartyApplication();
		// The mode is set before publishing, so the StudyOpen event is sent while RESYNC_MODE is
		// active.
		anInstance.setStudyMode(ThirdPartySyncButtonManager.SyncMode.RESYNC_MODE);
		StudyLocator aStudyLocator = aStudyManager.getStudyLocator(anActiveStudyInSyncWithThirdPartyApplication.getStudyInstanceUID());
		XMLIntegratedAppsManager.publishStudyContext(StudyContextPublisher.EventType.StudyOpen, anActiveStudyInSyncWithThirdPartyApplication,null,aStudyLocator,true);
		
	}

	/**
	 * Checks if the study action is load the next study.
	 * @return
	 */
	private boolean isLoadNextStudyAction() {
		return itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_GO_TO_NEXT_STUDY.getStudyAction());	
	}

	/**
	 * Checks if the action is a close action.
	 * @return
	 */
	private boolean isCloseAction() {
		return itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE.getStudyAction()) 
		||     itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_SPECIFIED_STUDY.getStudyAction());	
	}
	
	/**
	 * Checks if the action is an open action.(i.e., open as secondary or primary or close and open as secondary or primary)
	 * @return
	 */
	private boolean isOpenAction()
	{
		// CLOSE_AND_OPEN_PRIMARY counts as an open action and goes to OpenStudyHandler.
		return itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CLOSE_AND_OPEN_PRIMARY.getStudyAction())
		|| itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_PRIMARY.getStudyAction())
		|| itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_SECONDARY.getStudyAction());
	}

	/**
	 * Checks if the action is study caching action.
	 * @return
	 */
	private boolean isStudyCachingAction() {
		return itsStudyAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.CACHE_STUDY.getStudyAction());	
	}
	
	/**
	 * Maps the given study status display name to its status ID.
	 * @param theStudyStatus
	 */
	public void initStudyStatus(String theStudyStatus) {
		
		try{
			StatusPreferences aStatusPref = PreferenceManager.getInstance().getSiteStatusPreferences();
			
			// Falls back to the default status preferences when the site defines none.
			if (aStatusPref == null)
				aStatusPref = StatusPreferences.getDefaultStatusPreferences();

			// Only the first status dimension is searched.
			StatusPreference aDimension  = aStatusPref.getStatuses()[0];
			StatusPreference.StatusItem aStatusItems[] = aDimension.getStatusItems();
			
			if (aStatusItems != null && theStudyStatus != null) {
				
				// No break, so if several items share a display name, the last one's ID is used.
				for(int anInt=0; anInt < aStatusItems.length ;anInt ++){
					StatusPreference.StatusItem anItem = aStatusItems[anInt];
					if(anItem.getDisplayName().equalsIgnoreCase(theStudyStatus)){
						itsStudyStatus = anItem.getStatusID();
					}
				}
			}
				
		}
		catch(Exception theException){
			itsLogger.warn("Error while retrieving the study status ID mapping for the response status.",theException);
		}
	}

}
