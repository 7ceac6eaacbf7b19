package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.StudyContextPublisher.EventType;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.ui.MultiAccessionsAssociationDialog;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.XMLIntegratedAppsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The <code>ThirdPartySyncButtonManager</code> class is a factory for
 * creating synchronization Button and keeps the state of the
 * synchronization button for each study instance UID.
 *
 * */
public class ThirdPartySyncButtonManager {

	private static Logger itsLogger = Logger.getLogger(ThirdPartySyncButtonManager.class);

	public static enum ThirdPartySyncState {
		OWNS_SYNC, DOES_NOT_OWN_SYNC, DISABLED, NONE
	}
	
	/** The SyncMode Enum holds the different kind of events conditions.
     * 
     * 
     */
    public enum SyncMode {REVIEW_MODE, EDIT_MODE, RESYNC_MODE}
	
	/**
	 * theStudyInstanceUID is null when the change applies to all buttons.
	 */
	public static interface ThirdPartySyncStateChangeListener {
		
		void thirdPartySyncStateChanged(String theStudyInstanceUID,
				ThirdPartySyncState theButtonState);
	}
	
    private static ThirdPartySyncButtonManager itsButtonFactory = null;
    
    private ArrayList<ThirdPartySyncStateChangeListener> itsListeners = new ArrayList<ThirdPartySyncStateChangeListener>();
    
    // Holds a model of sync button based on study instance UID.
	private static HashMap<String, ThirdPartySyncState> itsThirdPartySyncButtonModel = new LinkedHashMap<String, ThirdPartySyncState>();  
	
	private static List<String> itsDisabledThirdPartyApps = new ArrayList<String>();
	
	private static List<String> itsNonAutoSyncThirdPartyApps = new ArrayList<String>();
	
	/**
	 * This lock guards only itsListeners. The button model is not protected by it.
	 */
	private Object itsThirdPartySyncLock = new Object();
	
	private static boolean itsVoiceLinkAvailable = false;
	
	/**
	 * null means not initialised yet. It is set only once LoadUserPreference has run.
	 */
	private static Boolean itsAllAppsDisabled = null;

	private static boolean isAutoPublishStudyContext=false;
	
    /**
     * Getting the instance of this class. 
     * 
     * @return ThirdPartySyncButtonManager
     */
	
	public static ThirdPartySyncButtonManager getInstance() {
        // Lazy creation without synchronization. Concurrent first calls may each construct an
        // instance.
        if (itsButtonFactory == null) {
        	itsButtonFactory = new ThirdPartySyncButtonManager();
        }
        return itsButtonFactory;
    }

	// holds active study in sync
	private Study itsActiveStudyinSync; 
	
    // holds active associated studies
	private Vector<Study> itsAssociatedStudies = null;
    
    // holds the active associated orders
	private Vector<SrvReq> itsAssociatedOrders = null;
	
	// hold the study mode
	private static SyncMode itsSyncMode;
    
	/**
     * Constructs and returns ThirdPartySyncButton object.
     * @param theImageViewerContainer
     * @return ThirdPartySyncButton
     */
    public ToolButton getThirdPartySyncButton(ImageViewerContainer theImageViewerContainer) {
        ThirdPartySyncButton aThirdPartySynchronizationButton = new ThirdPartySyncButton(theImageViewerContainer);
        return aThirdPartySynchronizationButton;
    }
    
    /**
     * Constructs and returns ThirdPartySyncButton object with specified icon size. 
     * @param theImageViewerContainer
     * @param theIconSize
     * @return ThirdPartySyncButton
     */
    
    public ToolButton getThirdPartySyncButton(ImageViewerContainer theImageViewerContainer, int theIconSize) {
        ThirdPartySyncButton aThirdPartySynchronizationButton = new ThirdPartySyncButton(theImageViewerContainer, theIconSize);
        return aThirdPartySynchronizationButton;
    }
    
    /**
     * Sets the state of synchronization button for specified study instance UID.
     * @param theStudyInstanceUID
     * @param theSyncState
     */
    public void setThirdPartySyncButtonStatus(String theStudyInstanceUID, ThirdPartySyncState theSyncState) {
    	// The model is static and insertion-ordered, and it is shared by every instance.
    	itsThirdPartySyncButtonModel.put(theStudyInstanceUID, theSyncState);
    }
    
    /**
     * Gets the state of synchronization button for specified
     * study instance UID.
     * @param theStudyInstanceUID
     * @return SyncState
     */
    public ThirdPartySyncState getThirdPartySyncButtonStatus(String theStudyInstanceUID) {
    	return itsThirdPartySyncButtonModel.get(theStudyInstanceUID);
    }
    
    /**
     * Enables or disables all synchronization buttons that are not
     * owner of the sync.
     * @param theEnable
     */
    
    public void changeAllThirdPartySyncButtons(boolean theEnable) {
    	
    	// true gives DOES_NOT_OWN_SYNC and false gives DISABLED. An OWNS_SYNC entry is left as it
    	// is in both cases.
    	ThirdPartySyncState aStatusToSet = theEnable ? ThirdPartySyncState.DOES_NOT_OWN_SYNC : ThirdPartySyncState.DISABLED;

    	Set<Entry<String, ThirdPartySyncState>> anEntrySet = itsThirdPartySyncButtonModel.entrySet();
    	Iterator<Entry<String, ThirdPartySyncState>> anIterator = anEntrySet.iterator();
    	while (anIterator.hasNext()) {
    		Map.Entry<String, ThirdPartySyncState> aState = anIterator.next();
    		String aStudyInstanceUID = aState.getKey();
    		if (aStudyInstanceUID != null) {
	   			   if (aState.getValue() != ThirdPartySyncState.OWNS_SYNC) {
	   				// Replacing the value of an existing key is not a structural change, so the
	   				// iterator stays valid.
	   				setThirdPartySyncButtonStatus(aStudyInstanceUID, aStatusToSet);
	   			}
    		}
   	}
    	
	// A null UID tells listeners that many buttons changed at once.
	notifyListener(null, aStatusToSet);
    }
    
    /**
     * Change the state of specified study's button and all other
     * related buttons if the specified theStudyInstanceUID button state is OWNS_SYNC.
     * 
     * @param theStudyInstanceUID
     * @param theButtonState
     */
    public void changeThirdPartySyncButtonState(String theStudyInstanceUID, 
    										     ThirdPartySyncState theButtonState) {
    	
    	itsLogger.debug("Changing the 3rd party sync status of " + theStudyInstanceUID +
    			" Status is " + theButtonState);
    	
    	if (theStudyInstanceUID != null) {
        	
            // While all apps are disabled, any requested state is forced to DISABLED. The
            // exception is a study whose entry currently holds OWNS_SYNC, so the current owner is
            // never demoted here.
            if (itsAllAppsDisabled != null && itsAllAppsDisabled &&
            		(!itsThirdPartySyncButtonModel.containsKey(theStudyInstanceUID) ||
            			itsThirdPartySyncButtonModel.get(theStudyInstanceUID) != ThirdPartySyncState.OWNS_SYNC)) {
            	theButtonState = ThirdPartySyncState.DISABLED;
            }
			
	    	setThirdPartySyncButtonStatus(theStudyInstanceUID, theButtonState);
	    	
	    	ThirdPartySyncState aStatusToSet = null;
	    	
	    	//Loop through all the buttons to there state.
	    	Set<Entry<String, ThirdPartySyncState>> anEntrySet = itsThirdPartySyncButtonModel.entrySet();
	    	Iterator<Entry<String, ThirdPartySyncState>> anIterator = anEntrySet.iterator();
	    	while (anIterator.hasNext()) {
	    		Map.Entry<String, ThirdPartySyncState> aState = anIterator.next();
	    		String aStudyInstanceUID = aState.getKey();
	    		if (aStudyInstanceUID != null) {
		    		// UIDs are matched ignoring case. Entries that differ only in case all receive
		    		// the requested state.
		    		if (aStudyInstanceUID.equalsIgnoreCase(theStudyInstanceUID)) {
		    			aStatusToSet = theButtonState;
		    		} else {
		    			aStatusToSet = getThirdPartySyncButtonStatus(aStudyInstanceUID);
		    			   // Only a new owner demotes the other buttons, and only those not
		    			   // DISABLED. Any other requested state leaves the rest of the buttons
		    			   // unchanged.
		    			   if (theButtonState == ThirdPartySyncState.OWNS_SYNC && 
		    				   aStatusToSet != ThirdPartySyncState.DISABLED) {
		    				aStatusToSet = ThirdPartySyncState.DOES_NOT_OWN_SYNC;
		    			}
		    		}
		    		
		    		// A null here means the map held a null value for that UID, and that entry is
		    		// skipped.
		    		if (aStatusToSet != null) {
		    			// Putting to a key that already exists is not a structural change to the
		    			// map, so the iteration above continues without a
		    			// ConcurrentModificationException.
		    			setThirdPartySyncButtonStatus (aStudyInstanceUID, aStatusToSet);
		    		}
	    		}
	    	}
	    	
	    	notifyListener(theStudyInstanceUID, theButtonState);
    	} 
    }
    
    /**
     * Resets the whole state.
     */
    
    public void dispose() {
    	if (!itsThirdPartySyncButtonModel.isEmpty()) itsThirdPartySyncButtonModel.clear();
    	if (!itsDisabledThirdPartyApps.isEmpty()) itsDisabledThirdPartyApps.clear();
    	if (!itsNonAutoSyncThirdPartyApps.isEmpty()) itsNonAutoSyncThirdPartyApps.clear();
    	
    	// The instance, the collections and itsAllAppsDisabled are reset, so init runs again after
    	// dispose. The static flags itsVoiceLinkAvailable, itsSyncMode and
    	// isAutoPublishStudyContext keep their values.
    	itsAllAppsDisabled = null;
    	itsButtonFactory = null;
    	itsActiveStudyinSync = null;
    	
    	if(itsAssociatedStudies != null){
    		itsAssociatedStudies.clear();
        	itsAssociatedStudies = null; 
    	}
    	
    	if(itsAssociatedOrders != null) {
    		itsAssociatedOrders.clear();
    		itsAssociatedOrders = null;
    	}
    }
    
	/**
	 * Sets the active study on window activated. It checks if the current
	 * study in focus an existing active study has no difference, no processing is done,
	 * if there is a diff , it sets the diff and resets the associated exam list information
	 * for the active study.
	 * 
	 * @param theActiveStudy
	 */
	
	public synchronized void setActiveStudyInSyncWithThirdPartyApplication(Study theActiveStudy) {
		
		// Objects.equals also handles null. Re-activating the same study keeps its associated
		// exams, while any change discards them.
		if (!Objects.equals(itsActiveStudyinSync, theActiveStudy)) {
			itsActiveStudyinSync = theActiveStudy;
			
			if(itsAssociatedStudies != null) itsAssociatedStudies.clear();
			itsAssociatedStudies = null;
			
			if(itsAssociatedOrders != null) itsAssociatedOrders.clear();
			itsAssociatedOrders = null;
		}
	}
	
	/**
	 * Returns the active study in focus.
	 * 
	 * @return Study
	 */
	public synchronized Study getActiveStudyInSyncWithThirdPartyApplication() {
		return itsActiveStudyinSync;
	}
	
	/** Resets the associated exam list for active study in sync.
	 * 
	 * 
	 * @param theAssociatedStudies - List of associated studies
	 * @param theAssociatedOrders - List of associated orders
	 *        
	 * */
	
	public synchronized void setAssociatedExamsInSyncWithThirdPartyApplication(Set<Study> theAssociatedStudies, 
			                                                      Set<SrvReq> theAssociatedOrders) {
		
		//Clear the previous list 
		if(itsAssociatedStudies != null) itsAssociatedStudies.clear();
				
		//Get the associated studies according to the primary study in sync.
		if (theAssociatedStudies != null && theAssociatedStudies.size() > 0) {
				
			// The vector is created lazily. A null or empty input leaves the previous vector
			// cleared but non-null.
			if(itsAssociatedStudies == null)
				itsAssociatedStudies = new Vector<Study>();
				
			for(Study aAssociatedStudy : theAssociatedStudies){
				itsAssociatedStudies.add(aAssociatedStudy);	
			}
		}
				
		//Clear the previous list 
		if(itsAssociatedOrders != null) 
			itsAssociatedOrders.clear();
			
		//Get the associated orders according to the primary study in sync.
		if (theAssociatedOrders != null && theAssociatedOrders.size() > 0) {
				
			if(itsAssociatedOrders == null) {
				itsAssociatedOrders = new Vector<SrvReq>();
			}
			
			for(SrvReq anAssociatedOrder : theAssociatedOrders){
				itsAssociatedOrders.add(anAssociatedOrder);	
			}
		}
	}
	
	/** Gets the associated exam List's accession numbers from the last time when
	 * the associated exam list for sync is set.
	 *
	 * 
	 * @return List<String> - List of accessions numbers.
	 *  
	 * */
	public List<String> getAssociatedAccessions() {
		
		// This returns null, not an empty list, when there are no associated studies or orders.
		ArrayList<String> aAccList = null ;
		
		if(itsAssociatedStudies != null && itsAssociatedStudies.size() > 0){
			
			aAccList = new ArrayList<String>();
			
			for(Study aStudy : itsAssociatedStudies)
			{
				String anAcc = aStudy.getAccessionNumber();
				// Null or empty accession numbers and duplicates are skipped. Study accessions
				// come first, then order accessions.
				if (!StringUtils.isNullOrEmpty(anAcc) && !aAccList.contains(anAcc))
					aAccList.add(anAcc);
			}
		}
		
		if(itsAssociatedOrders != null && !itsAssociatedOrders.isEmpty()) {
			
			if (aAccList == null)
				aAccList = new ArrayList<String>();
			
			for (SrvReq anOrder : itsAssociatedOrders) {

				String anAcc = anOrder.getAccessionnumber();
				if (!StringUtils.isNullOrEmpty(anAcc) && !aAccList.contains(anAcc))
					aAccList.add(anAcc);

			}
		}
		
		return aAccList;
	}
 	
	public void addThirdPartySyncStateChangeListener(ThirdPartySyncStateChangeListener theListener) {
		
		synchronized(itsThirdPartySyncLock) {
    		 
    		 // A null listener is ignored.
    		 if (theListener != null)
    			 itsListeners.add(theListener);
    	 }
		
	}
	
	public boolean removeThirdPartySyncStateChangeListener(ThirdPartySyncStateChangeListener theListener) {
		
		synchronized(itsThirdPartySyncLock) {
   		 return itsListeners.remove(theListener);
		}
	}
	
	/** Set the iventory study locator for which the third party apps are
	 * being configured.
	 * 
	 * @param theStudyLocator
	 */
	public void setThirdPartyAppsAvailability(StudyLocator theStudyLocator) {
		if (theStudyLocator == null) {
			itsLogger.warn("Invalid study locator parameter for setThirdPartyAppsAvailability");
			return;
		}
		
		if (itsAllAppsDisabled == null) {
			// init runs only while itsAllAppsDisabled is still null.
			init(theStudyLocator);
		}
	}
	
	/** Initialize the global availability and enabled states of each third party 
	 * app. This method is called the first time one of these methods is called:
	 * setThirdPartyAppsAvailability
	 * isThirdPartyAppEnabled.
	 * 
	 * @param theStudyLocator
	 */
	private static void init(StudyLocator theStudyLocator) {
		
		// itsAllAppsDisabled is set only by LoadUserPreference. Returning while VoiceLink
		// availability is unknown (null) leaves it null, so the next caller retries init.
		if (itsAllAppsDisabled != null) {
			return;
		}
		
		Boolean anIsAvailable = VoiceLinkController.getInstance().isAvailable(theStudyLocator.getServerURL());
		if (anIsAvailable == null) {
			return;
		}
		
		// VoiceLink counts as available only with both the user privilege and a true answer from
		// the server.
		itsVoiceLinkAvailable = PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink") && anIsAvailable; 

		StudyContextPublisher.getInstance().getThirdPartyConfiguration(theStudyLocator,
				theStudyLocator.getUsername());
		
		LoadUserPreference();
		
		PreferenceManager.getInstance().addPreferenceChangeListener(new PreferenceManager.PreferenceChangeListener() {
			
			@Override
			public void preferenceChanged(String theKey) {
				
				// Each list is cleared before reloading, because LoadUserPreference only appends.
				if ("thirdPartyAppsDisabled".equalsIgnoreCase(theKey)) {
					itsDisabledThirdPartyApps.clear();
					LoadUserPreference();
				}
				
				if ("thirdPartyAppsInNonAutoSync".equalsIgnoreCase(theKey)) {
					itsNonAutoSyncThirdPartyApps.clear();
					LoadUserPreference();
				}
			}
		});
	}
	/**
	 * Notify the listeners of the fact thad a third party state has changed
	 * in the sync model.
	 * 
	 * @param theStudyInstanceUID
	 * @param theButtonState
	 */
    private void notifyListener(String theStudyInstanceUID, ThirdPartySyncState theButtonState)
    {
    	// Listeners are copied under the lock and called outside it. A listener can therefore add
    	// or remove listeners during a callback without a ConcurrentModificationException or
    	// holding the lock.
    	ArrayList<ThirdPartySyncStateChangeListener> aList = new ArrayList<ThirdPartySyncStateChangeListener>();
    	synchronized (itsThirdPartySyncLock)
    	{
    		aList.addAll(itsListeners);
    	}

    	for (ThirdPartySyncStateChangeListener aThirdPartySyncStateChangeListener : aList)
    	{
	    	aThirdPartySyncStateChangeListener.thirdPartySyncStateChanged(theStudyInstanceUID, theButtonState);
    	}
    }
    
    /** Check if voicelink is available and not disabled for a study.
     * 
     * @param theStudyLocator identify the service that we want to connect to.
     * @return true if VoiceLink is available and not disabled, false otherwise
     */
    public static boolean isVoiceLinkAvailable(StudyLocator theStudyLocator) {
		
		Boolean anIsAvailable = VoiceLinkController.getInstance().isAvailable(theStudyLocator.getServerURL());
		if (anIsAvailable == null)
			return false;
		// Each call re-evaluates availability and overwrites the shared static flag.
		itsVoiceLinkAvailable = PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink") && anIsAvailable; 
		
		// The "voicelink" key must match the name checked in LoadUserPreference.
		boolean aVoiceLinkEnabled = ThirdPartySyncButtonManager.isThirdPartyAppEnabled(theStudyLocator, "voicelink");
		
		return itsVoiceLinkAvailable && aVoiceLinkEnabled;
    }
    
    /** Check if a Third Party is enabled for a study.
     * 
     * @param theStudyLocator identify the service that we want to connect to.
     * @return true if a Third Party App is enabled, false otherwise
     */    
    public static boolean isThirdPartyAppEnabled(StudyLocator theStudyLocator, String theAppName) {
    	
    	Map<String, IntegratedApplicationDefinition> anAlwaysSync = StudyContextPublisher.getInstance().getSelectedApplicationDefinitions();

    	if (itsAllAppsDisabled == null) {
    		init(theStudyLocator);
    	}
    	
        // Always-sync membership overrides the disabled list, so an app in both lists counts as
        // enabled.
        if (itsDisabledThirdPartyApps.contains(theAppName) && !anAlwaysSync.containsKey(theAppName)) {
            return false;
        }
        return true;
    }
    
    /** Check if a Third Party is supposed to be part of auto sync.
     * 
     * @return true if a Third Party App is in auto sync, false otherwise
     */    
    public static boolean isAutoSyncThirdPartyApp(String theAppName) {
    	
    	// A disabled app is never treated as auto-sync, even if it is missing from the non-auto
    	// list.
    	if (itsNonAutoSyncThirdPartyApps.contains(theAppName) || 
        		itsDisabledThirdPartyApps.contains(theAppName)) {
            return false;
        }
        return true;
    }

    public static boolean isAlwaysSync(String theAppName) {
        Map<String, IntegratedApplicationDefinition> anAlwaysSync = StudyContextPublisher.getInstance().getSelectedApplicationDefinitions();
        return anAlwaysSync != null && anAlwaysSync.containsKey(theAppName);
    }

    public static boolean isDropXMLApplication(String theAppName) {
        
        final boolean isAutoSyncThirdPartyApp = isAutoSyncThirdPartyApp(theAppName); 
        final boolean isAutoPublishStudyContext = isAutoPublishStudyContext();
        
        final boolean isApplicationInAutoMode = isAutoSyncThirdPartyApp && isAutoPublishStudyContext;
        final boolean isApplicationInManualMode = !isAutoSyncThirdPartyApp && !isAutoPublishStudyContext;
        
        final boolean isInReviewMode = isAutoSyncThirdPartyApp && !isAutoPublishStudyContext && isStudyInReviewMode();
        final boolean isResyncEvent = (isApplicationInAutoMode || isApplicationInManualMode) && isInResyncMode();
        final boolean isAlwaysSync = isAlwaysSync(theAppName);
        
        // Always-sync apps always get a drop. Otherwise a drop is produced when the app's
        // auto-sync setting matches the auto-publish flag, or in review mode for an auto-sync app
        // with publishing off. For example, an auto-sync app with publishing off outside review
        // mode gets no drop.
        return isApplicationInAutoMode || isApplicationInManualMode || isInReviewMode
                || isResyncEvent || isAlwaysSync;
    }
    
    /** Change the Sync State with Voice Link compliance.
     * 
     * @param theStudy study that needs to be negotiated for third party sync.
     * @param theStudyLocator identify the service that we want to connect to.
     */
    public void changeSyncStatewithVoiceLinkCompliance(Study theStudy, StudyLocator theStudyLocator) {
    	// The resulting state still goes through changeThirdPartySyncButtonState, so it can still
    	// be forced to DISABLED.
    	if (isVoiceLinkAvailable(theStudyLocator)) {
    		changeThirdPartySyncButtonState(theStudy.getStudyInstanceUID(), ThirdPartySyncState.DOES_NOT_OWN_SYNC);
    	}  else {
    		changeThirdPartySyncButtonState(theStudy.getStudyInstanceUID(), ThirdPartySyncState.DISABLED);
    	}
    }
    
    private static void LoadUserPreference() {
    	
	    	PreferenceManager aPrefManager = PreferenceManager.getInstance();
	    	String aPrefVal = aPrefManager.getPreference("thirdPartyAppsDisabled");
	    	
	        if (aPrefVal != null && !aPrefVal.trim().isEmpty()) {
	        	
	        	// String.split takes a regular expression, but "/;/" has no special characters, so
	        	// it splits on that literal three-character separator. Values are appended without
	        	// removing duplicates.
	        	String[] preferences = aPrefVal.split("/;/");
	        	
	        	for(String pref:preferences) {
	        		itsDisabledThirdPartyApps.add(pref);
	        	}
	        }
	        
	        aPrefVal = aPrefManager.getPreference("thirdPartyAppsInNonAutoSync");
	    	
	        if (aPrefVal != null && !aPrefVal.trim().isEmpty()) {
	        	
	        	String[] preferences = aPrefVal.split("/;/");
	        	
	        	for(String pref:preferences) {
	        		itsNonAutoSyncThirdPartyApps.add(pref);
	        	}
	        }
	        
	        // This is true unless VoiceLink is both available and not in the disabled list. When
	        // true, it stays true only if every configured application is also disabled. A null
	        // application map leaves it true, and so does an empty one, because the loop never
	        // runs.
	        boolean anAllAppsDisabled = !itsVoiceLinkAvailable || itsDisabledThirdPartyApps.contains("voicelink");
	        if (anAllAppsDisabled) {
		        Map<String, IntegratedApplicationDefinition> anApps = StudyContextPublisher.getInstance().getApplications();
		        if (anApps != null) {
			        Iterator<Entry<String, IntegratedApplicationDefinition>> iter = anApps.entrySet().iterator();
			        anAllAppsDisabled = true;
			        while (anAllAppsDisabled && iter.hasNext()) {
			            Entry<String, IntegratedApplicationDefinition> aConfigApp = iter.next();
			            String appName = aConfigApp.getKey();
			            anAllAppsDisabled = itsDisabledThirdPartyApps.contains(appName);
			        }
		        }
	        }
	        
	        itsAllAppsDisabled = anAllAppsDisabled;
	        // This pushes the computed state to every button. True disables all non-owner buttons;
	        // false re-enables them as DOES_NOT_OWN_SYNC.
	        getInstance().changeAllThirdPartySyncButtons(!itsAllAppsDisabled);
    }
    
    /**
     * Sets whether a study context should be published automatically
     * to each integrated application.
     * @param theAutoPublishStudyContext
     * 
     */
    public void setAutoPublishStudyContext(boolean theAutoPublishStudyContext)  {
		
    	isAutoPublishStudyContext=theAutoPublishStudyContext;
	}
    
    public static boolean isAutoPublishStudyContext() {
    	return isAutoPublishStudyContext;
	}
    
    public ThirdPartySyncState getButtonState(EventType theStudyEvent)  {
		
		boolean isAppsInAutoSync = false;
		boolean isAtleastOneActiveStudyOpenApplicationPresent = false;
		
		Map<String, IntegratedApplicationDefinition> anApps = StudyContextPublisher.getInstance().getApplications();
        if (anApps != null) {
            Iterator<Entry<String, IntegratedApplicationDefinition>> iter = anApps.entrySet().iterator();
            // Iteration stops once one app qualifies for auto sync.
            while (!isAppsInAutoSync && iter.hasNext()) {
            	//Stop once at least one app is in Auto Sync.
            	boolean isStudyOpen = false;
            	
                Entry<String, IntegratedApplicationDefinition> aConfigApp = iter.next();
                String appName = aConfigApp.getKey();
                IntegratedApplicationDefinition anApplication = aConfigApp.getValue();
                //Check if app needs generate events for studyOpen
    			String aGenerateOnEventsString= anApplication.getGenerateOnEventsString();
    			String[] anEventArray = StringUtils.split(aGenerateOnEventsString, ",");
    			// The event list is comma separated, for example "StudyOpen,DictationStart". The
    			// scan runs backwards and stops at the first StudyOpen entry.
    			if(anEventArray!=null && anEventArray.length>1) {
    				// The loop ends early as soon as a match is found.
    				for(int anIndex=anEventArray.length-1; !isStudyOpen && anIndex>=0; anIndex--) {
    					isStudyOpen = anEventArray[anIndex].equalsIgnoreCase("StudyOpen");
    				}
    			} else {
    				// A null or empty event list means the app does not fire on StudyOpen.
    				isStudyOpen = (anEventArray != null && anEventArray.length != 0) && anEventArray[0].equalsIgnoreCase("StudyOpen");
                }
    			// Once this is true it stays true.
    			if(!isAtleastOneActiveStudyOpenApplicationPresent) {
    				isAtleastOneActiveStudyOpenApplicationPresent = isStudyOpen && !itsDisabledThirdPartyApps.contains(appName);
    			}
    			// Once this is true it is latched, and it also ends the loop above. It needs the
    			// app to be neither non-auto nor disabled, and to fire on StudyOpen.
    			isAppsInAutoSync = !isAppsInAutoSync ? !itsNonAutoSyncThirdPartyApps.contains(appName) && !itsDisabledThirdPartyApps.contains(appName) && isStudyOpen : isAppsInAutoSync;
    			
            } 
        }
		
		ThirdPartySyncButtonManager.ThirdPartySyncState aButtonState = ThirdPartySyncState.DOES_NOT_OWN_SYNC;
		
		// && binds tighter than ||. OWNS_SYNC results either from auto-publish being on with some
		// app auto-syncing on StudyOpen, or from auto-publish being off with some enabled app
		// listening to StudyOpen.
		if (isAppsInAutoSync && isAutoPublishStudyContext
				|| (!isAutoPublishStudyContext && isAtleastOneActiveStudyOpenApplicationPresent)) {
			aButtonState = ThirdPartySyncState.OWNS_SYNC;
		} else if (itsAllAppsDisabled != null && itsAllAppsDisabled) {
			aButtonState = ThirdPartySyncState.DISABLED;
		} else if (!isAutoPublishStudyContext && theStudyEvent == StudyContextPublisher.EventType.DictationStart
				&& MultiAccessionsAssociationDialog.getReturnOption() != 0) {
			aButtonState = ThirdPartySyncState.OWNS_SYNC;
		}
		
		return aButtonState;
	}

	/**
	 * To detect whether the study pane is in the review mode.
	 * 
	 * @return Boolean
	 */	
    private static boolean isStudyInReviewMode() {
    	
    	boolean aResult = false;
    	
    	// A null mode counts as neither review nor resync.
    	if(itsSyncMode != null)
    		aResult = itsSyncMode.compareTo(SyncMode.REVIEW_MODE) == 0;
    	
    	return aResult;
    }
    
    private static boolean isInResyncMode() {
    	
    	boolean aResult = false;
    	
    	if(itsSyncMode != null)
    		aResult = itsSyncMode.compareTo(SyncMode.RESYNC_MODE) == 0;
    	
    	return aResult;
    }
    
	public void setStudyMode(SyncMode theMode) {
    	itsSyncMode = theMode;
    }
	
	/**
	 * This method turns off auto publishing and generates xml drop
	 * on studyOpen event.
	 * 
	 * @param theStudyManager
	 * @param thePrimaryStudy
	 */
	public void publishStudyOpenEventtoThirdParty(StudyManager theStudyManager, Study thePrimaryStudy) {
		
		StudyLocator aStudyLocator = theStudyManager.getStudyLocator(thePrimaryStudy.getStudyInstanceUID());
		// Auto-publish is switched off before publishing, and the shared flag stays off
		// afterwards.
		ThirdPartySyncButtonManager.getInstance().setAutoPublishStudyContext(false);
		XMLIntegratedAppsManager.publishStudyContext(EventType.StudyOpen, thePrimaryStudy, null, aStudyLocator, true); 

	}
	
	
	/**
	 * This method generates xml drop to track the study switch event.
	 * @param theStudyManager
	 * @param thePrimaryStudy
	 */
	public void publishStudySwitchEventtoThirdParty(StudyManager theStudyManager, Study thePrimaryStudy) {
		
		if(theStudyManager == null || thePrimaryStudy == null) {
			itsLogger.warn("Invalid Study window. Study switch event to track active study will be skipped.");
			return;
		}
		// A missing preference is treated as false.
		boolean isAutoTrackActiveStudy = PreferenceManager.getInstance().getPreferenceAsBoolean("autoTrackActiveStudy",false);
		if(isAutoTrackActiveStudy) {
			StudyLocator aStudyLocator = theStudyManager.getStudyLocator(thePrimaryStudy.getStudyInstanceUID());
			XMLIntegratedAppsManager.publishStudyContext(EventType.StudySwitch, thePrimaryStudy, null, aStudyLocator, true);
		} else {
			itsLogger.debug("The Preference Auto Track active study is disabled or not available. Study switch event to track active study will be skipped.");
		}
	}
}
