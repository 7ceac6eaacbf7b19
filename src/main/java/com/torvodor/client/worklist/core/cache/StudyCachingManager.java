package com.torvodor.client.worklist.core.cache;

import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.utilities.cache.StudyRemovedObserver;
import com.torvodor.client.worklist.core.data.PriorToWorklistEntryBuilder;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.ConnectivityStatusObserver;
import com.torvodor.client.worklist.core.util.GenericMethodComparator;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.util.ClosingObservable;
import com.torvodor.client.worklist.display.util.ClosingObserver;
import com.torvodor.client.worklist.display.util.OpeningObservable;
import com.torvodor.client.worklist.display.util.OpeningObserver;
import com.torvodor.client.worklist.display.util.ViewDataChangedObservable;
import com.torvodor.client.worklist.display.util.ViewDataChangedObserver;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.AbstractListView;
import com.torvodor.client.worklist.display.widget.ViewManager;
import com.torvodor.client.worklist.display.widget.WorklistBlockPanel;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ThrowableFormatter;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.worklist.data.ExamStatus;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The StudyCacheingManager runs in a separate thread, and is responsible
 * for correctly sequencing the caching performed by a StudyCacher,
 * as well as providing a central registration for StudyCachingRequests.  It
 * is also responsible for detecting when new data is being displayed in a
 * WorklistDisplay -- so that the current thread can be interrupted if
 * appropriate.
 *
 */

public class StudyCachingManager implements Runnable, StudyCachingObserver, ClosingObserver, OpeningObserver, ConnectivityStatusObserver, 
                                            ViewDataChangedObserver, StudyRemovedObserver, ImageCacheManager.PausableCaching
{
    
        
	/**
	 * maps 1 (user priority 1) through 10 (user priority 10) to a (java) Thread.Priority
	 * 0 (individual study priority 0) (user priority 'None'), maps to
	 * no autocaching (wl.caching.priority.none)
	 */
	private static final Map<Integer, Integer> CACHING_PRIORITY = new HashMap<>();

    private List<CachingBlock> itsBlocksIDBasedOnPriority = null;
    
	/**
	 * User caching priority 1..10 maps in reverse to Java thread priority 10..1; for example, user
	 * priority 3 gives thread priority 8. Blocks with priority 0 are never put through this map.
	 */
	static
	{
        CACHING_PRIORITY.put(1, 10);
        CACHING_PRIORITY.put(2, 9);
        CACHING_PRIORITY.put(3, 8);
        CACHING_PRIORITY.put(4, 7);
        CACHING_PRIORITY.put(5, 6);
        CACHING_PRIORITY.put(6, 5);
        CACHING_PRIORITY.put(7, 4);
        CACHING_PRIORITY.put(8, 3);
        CACHING_PRIORITY.put(9, 2);
        CACHING_PRIORITY.put(10, 1);
	}

    /**
     * This instance of StudyCachingManager is part of the launch of a WorklistLauncher.
     * 
     * @param theOwner
     */

    public StudyCachingManager(WorklistLauncher theOwner, String theUser)
    {
        itsWorklistLauncher = theOwner;
        itsUser = theUser;
        WorklistDisplay aDisplay = getWorklistDisplay();
        itsRootServerURL = (aDisplay == null) ? null : aDisplay.getOwner().getServerURL();
        // Autocaching defaults to on when the local preference is absent.
        itsAutoCachingEnabled = PreferenceManager.getInstance().getLocalPreferenceAsBoolean("wl.autocaching.enabled", true);
        
        registerPropertyChangeListeners();
    }
    
    /**
     * The non-worklist form has no launcher and never autocaches; studies arrive only through
     * startStudyCaching or the manual requests.
     */
    public StudyCachingManager(String theServerURL, String theUser)
    {
        isWorklistCaching = false;
        itsWorklistLauncher = null;
        itsUser = theUser;
        itsRootServerURL = theServerURL;
        itsAutoCachingEnabled = false;
        registerPropertyChangeListeners();
    }

    /**
     * Prepares the server list, the StudyCacher and the observer registrations
     * before the dispatch thread is started.
     */

    private final void initActiveStudyCachingManager() throws MalformedURLException, FileNotFoundException, SAXException
    {
    	
    	registerPropertyChangeListeners();
    	
        setServerListFromProperties();
        
        // The cacher is created once here and reused across starts; startRequest replaces it only
        // after an interrupt.
        if (itsStudyCacher == null)
        {
            itsStudyCacher = new StudyCacher(itsServers, TorvodorApplicationDirectoryLocator.getImageCachePathFile(), itsRootServerURL, itsUser);
        }
        
        if(isWorklistCaching) {
        	
            itsWorklistLauncher.registerConnectivityStatusObserver((ConnectivityStatusObserver) this);
            Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
            while(aCachingBlocks.hasNext()) {
            	CachingBlock aCachingBlock = aCachingBlocks.next();
            	
    	        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
     	        if(aViewManager != null)
    	            aViewManager.registerViewDataChangedObserver((ViewDataChangedObserver) this);
            }
            
        }
        registerOpeningObserver();
    }
    
    private final synchronized void registerPropertyChangeListeners()
    {

    	// Each listener is added only if absent, so the constructor and
    	// initActiveStudyCachingManager can both call this. After
    	// unregisterPropertyChangeListeners clears them, the next start adds them again.
    	if (itsClosestServerInfoPropertyChangeListener == null)
    	{
    		ClosestServerManager.getInstance().addClosestServerListener(itsClosestServerInfoPropertyChangeListener = new ClosestServerInfoPropertyChangeListener());
    	}
    	
    	if (itsAutocachingEnabledPropertyChangeListener == null)
    	{
    		PreferenceManager.getInstance().addPreferenceChangeListener(itsAutocachingEnabledPropertyChangeListener = new AutocachingEnabledPropertyChangeListener());
    	}

    	if (itsStudyCacherThreadCountPropertyChangeListener == null)
    	{
    		PreferenceManager.getInstance().addPreferenceChangeListener(itsStudyCacherThreadCountPropertyChangeListener = new StudyCacherThreadCountPropertyChangeListener());
    	}
    }
    
    public final synchronized void unregisterPropertyChangeListeners()
    {
    	
    	if (itsClosestServerInfoPropertyChangeListener != null)
    	{
    		ClosestServerManager.getInstance().removeClosestServerListener(itsClosestServerInfoPropertyChangeListener);
    		itsClosestServerInfoPropertyChangeListener = null;
    	}
    	
    	if (itsAutocachingEnabledPropertyChangeListener != null)
    	{
    		PreferenceManager.getInstance().removePreferenceChangeListener(itsAutocachingEnabledPropertyChangeListener);
    		itsAutocachingEnabledPropertyChangeListener = null;
    	}
    	
    	if (itsStudyCacherThreadCountPropertyChangeListener != null)
    	{
    		PreferenceManager.getInstance().removePreferenceChangeListener(itsStudyCacherThreadCountPropertyChangeListener);
    		itsStudyCacherThreadCountPropertyChangeListener = null;
    	}
    }
    
    private final void registerOpeningObserver()
    {
        WorklistDisplay aDisplay = getWorklistDisplay();
        if(aDisplay != null)
        	aDisplay.registerOpeningObserver((OpeningObserver) this);
    }
    
    private final void unregisterOpeningObserver()
    {
        WorklistDisplay aDisplay = getWorklistDisplay();
        if(aDisplay != null) 
            aDisplay.unregisterOpeningObserver((OpeningObserver) this);
    }

    /**
     * This method dynamically refetches the list of StudyCaching servers,
     * in case they are updated due to changes in network connections
     * or updates to properties files.
     *
     * @throws MalformedURLException
     */

    private final void setServerListFromProperties() throws MalformedURLException
    {
        
        synchronized (itsServers)
        {
        	try
            {
        		// The flag is cleared in finally so an exception from ClosestServerManager does
        		// not leave listener refreshes blocked.
        		itsSettingServerList = true;
            	itsServers.clear();
            	itsServers.addAll(ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(itsRootServerURL, false));
            }
        	finally
        	{
        		itsSettingServerList = false;
        	}
        	
        	
        }
    }

    /**
     * Starts the StudyCachingConnection dispatch loop and registers
     * itself with the enclosing WorklistDisplays observable.
     * Synchronizing on this makes sure that no one can call shutdown()
     * before the registration is completed.  It also forces the shutdown()
     * to wait until the startup thread is out of the dispatch loop, so that
     * threads are (mostly) reaped fully and the synchronization of the
     * interrupt() methods (which apply to two different threads) is
     * exclusive and effective.
     *
     * @throws MalformedURLException
     * @throws FileNotFoundException 
     * @throws SAXException 
     */

    public final synchronized void start() throws MalformedURLException, FileNotFoundException, SAXException
    {
        
    	// A running dispatcher is left alone, unless a shutdown is pending; in that case start
    	// waits below for the old loop to exit before launching a new one.
    	if (itsRunning && !itsShutdownRequested)
        {
            return;
        }
        
 
        ImageCacheManager.getInstance().registerPausableCaching(this);    

        // wait() releases this monitor, so run() can finish its final synchronized block, clear
        // itsRunning and notify.
        while (itsRunning)
        {
            try
            {
                wait();
            }
            catch (InterruptedException anEx)
            {
            }
        }

        itsShutdownRequested = false;
        itsShutdownCompleted = false;

        // With worklist caching, no dispatcher is started unless the display exists and both the
        // worklist/user permission and wl.autocaching.enabled allow it. The pausable registration
        // above is kept either way.
        if(isWorklistCaching) {
        	WorklistDisplay aDisplay = getWorklistDisplay();
        	if(aDisplay == null) 
        		return;
        	
        	if(!(aDisplay.isCachingAllowedForWorklistAndUser() && itsAutoCachingEnabled))
            	return;
        }
        
        initActiveStudyCachingManager();
        // A new or reused cacher takes the current global pause state before the dispatcher
        // starts.
        setPaused(ImageCacheManager.getInstance().isPausedCaches());

        Thread aThread = new Thread(this, "StudyCachingDispatcher " + itsID);
        aThread.setDaemon(true);
        aThread.start();
        
        // start returns only after run() has set itsRunning, so a shutdown that follows sees a
        // running dispatcher. wait(100) releases the lock that run() needs.
        while (!itsRunning)
        {
            try
            {
                wait(100L);
            }
            catch (InterruptedException anEx)
            {
            }
        }
    }

    /**
     * This unregisters the StudyCachingManager with the WorklistDisplay observable.
     * Synchronizing the entire call to shutdown() forces any currently-completing
     * start() call to wait until both start() and the run() dispatch method are
     * complete.  This is essential to synchronize the interrupt or thread that is cacheing
     * the image data.
     */

    public final void shutdown()
    {
        synchronized (this)
        {
            // Both flags are set under the lock, so repeated or concurrent calls do nothing after
            // the first.
            if (itsShutdownCompleted || itsShutdownRequested)
            {
                return;
            }

            itsShutdownCompleted = true;
            itsShutdownRequested = true;
            ImageCacheManager.getInstance().unRegisterPausableCaching(this);        
            StudyCacheManagerServiceInvoker.getInstance().removeStudyRemovedObserver((StudyRemovedObserver) this);
            unregisterOpeningObserver();
            
            if (itsStudyCacher != null)
            {
                itsStudyCacher.interrupt();
            }

            wakeupDispatcher();
            
            unregisterPropertyChangeListeners();
        }
        
        // These notifications are sent outside this monitor. They release a dispatcher blocked on
        // the connectivity lock or in claimStudyInstanceUid so it sees itsShutdownRequested and
        // leaves the loop.
        wakeupConnectedWaiters();
        
        synchronized(currentlyCachingStudies)
		{
			currentlyCachingStudies.notifyAll();
		}
     }

    /**
     * Pauses or resumes the caching done by the StudyCacher.
     *
     * @param thePaused
     */
    
    @Override
    public void setPaused(boolean thePaused)
    {
    	if(itsLogger.isDebugEnabled() && isWorklistCaching)
    		itsLogger.debug("Worklist "+itsWorklistLauncher.hashCode()+" paused: "+thePaused);
    	if(itsStudyCacher != null)
    		itsStudyCacher.setPaused(thePaused);
    }

    /**
     * This is the dispatch loop of the thread controlled by
     * the StudyCachingDispatcher.  It runs until this entire thread is
     * interrupted because an entirely new caching request is made, or it is
     * aborted temporarily if the display changes due to a new worklist being
     * selected or a new scrolling operation.  In that case a new StudyCacher,
     * with a new cachingRequest, is started up until caching of the current
     * selection completes.  At that time the StudyCachingDispatcher returns
     * to looking for a new selection, and then starting a new StudyCacher
     * thread if necessary.
     */

    @Override
    public final void run()
    {
        // The loop blocks in SwingUtilities.invokeAndWait, which throws when called on the event
        // dispatch thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            throw new RuntimeException(
                "StudyCachingManager job dispatch loop running on Swing event dispatch thread (shouldn't be)");
        }

        synchronized (this)
        {
            itsRunning = true;
            notifyAll();

            itsCurrentRequest = null;
            itsManualCachingRequests.clear();
        }

		try
		{
			StudyCacheManagerServiceInvoker.getInstance().addStudyRemovedObserver((StudyRemovedObserver) this);
		}
		catch (Exception anException)
		{
			itsLogger.error("Problems with communication to Study Cache Manager. Image cache counters will not reflect removed data. ", anException);
		}
		
        boolean anAdvanceRequired = true;
        boolean aIsCacheFull = false;
        String claimedStudyInstanceUid = null;
        
        while (true)
        {
            try
            {
                synchronized (this)
                {
                    if (itsShutdownRequested)
                    {
                        break;
                    }
                    
                    aIsCacheFull = StudyCacheManagerServiceInvoker.getInstance().isCacheFull();
                    if(aIsCacheFull) {
                    	itsLogger.warn("Disk cache is full. Stop pre-caching.");
                    }

                    // The dispatcher sleeps only while a request is running or the disk cache is
                    // full; when neither holds it goes straight to choosing the next request.
                    // Cache fullness is rechecked on every pass, so caching resumes once space is
                    // freed.
                    if (anAdvanceRequired && (itsCurrentRequest != null || aIsCacheFull))
                    {
                        anAdvanceRequired = false;
                    }
                    
                    if (anAdvanceRequired)
                    {
                        itsDispatcherSleepConditionModified = false;
                    }
                    else
                    {                        
                    	try
                        {
	                        // Producers set itsDispatcherSleepConditionModified under this lock
	                        // whenever new work arrives. wakeupDispatcher notifies only while
	                        // itsDispatcherSleeping is true, so a request queued while the
	                        // dispatcher is busy outside the wait would otherwise be missed. This
	                        // flag makes the next pass skip the wait instead of sleeping up to
	                        // itsSleepTime.
	                        if (!itsDispatcherSleepConditionModified)
	                        {
	                            itsDispatcherSleeping = true;
	                            // This is a timed wait of itsSleepTime (30 s), so completion,
	                            // connectivity and cache fullness are rechecked at least that
	                            // often even when no notification arrives.
	                            wait(itsSleepTime);
	                        }
	                        
	                        itsDispatcherSleepConditionModified = false;
                        }
                        catch (InterruptedException anEx)
                        {
                            // -- woken up early; the state is checked below
                        }
                        finally
                        {
                            itsDispatcherSleeping = false;

                            // A claim whose request has already been cleared elsewhere, for
                            // example by notifyProgress, is released here so that other managers
                            // waiting in claimStudyInstanceUid can go ahead.
                            if(itsCurrentRequest == null && claimedStudyInstanceUid != null) 
                            {
	                    		unclaimStudyInstanceUid(claimedStudyInstanceUid);
	                    		claimedStudyInstanceUid = null;
                            }
                            
                            // On losing the connection, the cached image count of every priority
                            // block is captured for the running study, unless that study is
                            // already the recorded interrupted one. The cacher is then
                            // interrupted, the claim released and the request dropped.
                            // notifyProgress runs first: with itsConnected false it does not
                            // return early, so an unfinished manual request is pushed back to the
                            // front of the manual queue.
                            if (!itsConnected && itsCurrentRequest != null) {
                            	CachedImageCount aCachedImageCount = CachedImageCount.getInstance();
                                String aInterruptedStudyUID = aCachedImageCount.getInterruptedStudyInstanceUID();
                            	if(!itsCurrentRequest.getStudyInstanceUID().equals(aInterruptedStudyUID)) {
                                    Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
                                    while(aCachingBlocks.hasNext()) {
                                        CachingBlock aCachingBlock = aCachingBlocks.next();
                                        aCachedImageCount.captureCachedImageCount(aCachingBlock.getBlockID(), itsWorklistLauncher, itsCurrentRequest.getStudyInstanceUID());
                                    }
	                            }
                            	notifyProgress(itsCurrentRequest);
                            	itsStudyCacher.interrupt();
                            	unclaimStudyInstanceUid(claimedStudyInstanceUid);
	                    		claimedStudyInstanceUid = null;
                            	itsCurrentRequest = null;
                            }
                            
                            if (itsCurrentRequest != null && itsCurrentRequest.isCompleted())
                            {
                            	notifyProgress(itsCurrentRequest);
	                    		unclaimStudyInstanceUid(claimedStudyInstanceUid);
	                    		claimedStudyInstanceUid = null;
                            	itsCurrentRequest = null;
                            }
                            if(!aIsCacheFull) {
                            	aIsCacheFull = StudyCacheManagerServiceInvoker.getInstance().isCacheFull();
                                if(aIsCacheFull) {
                                	itsLogger.warn("Disk cache is full. Stopped pre-caching.");
                                }
                            }
                            if(itsCurrentRequest == null && !aIsCacheFull)
                            {
                            	anAdvanceRequired = true;
                            }

                            if (itsShutdownRequested)
                            {
                                break;
                            }
                         }
                    }
                }
                    
                    
                StudyCachingRequest aRequestToProcess = null;
                
                if (anAdvanceRequired)
                {
                    waitForConnectionEstablished();
                    
                    anAdvanceRequired = false;
    
                    aRequestToProcess = setNextRequestCurrent();
    
                    if (aRequestToProcess != null)
                    {
                    	if(itsLogger.isDebugEnabled()  && isWorklistCaching)
                    		itsLogger.debug( "Worklist "+itsWorklistLauncher.hashCode()+" caching "+aRequestToProcess.getStudyInstanceUID() );
                        aRequestToProcess.registerObserver(this);
                        
                        // A Runnable cannot return a value, so the one-element array carries the
                        // result back from the event dispatch thread. If the entry is already
                        // closed, no closing observer is registered, the request is dropped and
                        // the loop advances again.
                        boolean [] aResult = new boolean[1];
                        aResult[0] = false;
                        TestClosedAndRegister aRegistrar = new TestClosedAndRegister(aRequestToProcess.getWorklistEntryWidgetHierarchy(), this, aResult);
                        SwingUtilities.invokeAndWait(aRegistrar);
                        
                        if(!aResult[0] )
                        {
                        	aRequestToProcess = null;
                        	itsCurrentRequest = null;
                        	CachedImageCount.destroyCachedImageCountInstance();
                        	anAdvanceRequired = true;
                        }
                    }
                    
                    if (aRequestToProcess != null && !itsShutdownRequested)
                    {
                        // If claiming fails (only on shutdown), the request is discarded and
                        // nothing is started.
                        if(claimStudyInstanceUid(aRequestToProcess.getStudyInstanceUID())){
                        	claimedStudyInstanceUid = aRequestToProcess.getStudyInstanceUID();
                            
                            startRequest(aRequestToProcess);
                            
                            anAdvanceRequired = false;
                        }else{
                        	aRequestToProcess = null;
                            itsCurrentRequest = null;
                            anAdvanceRequired = true;
                        }
                        
                    }
                }
            }
            catch (ThreadDeath anException)
            {
                shutdown();
                throw anException;
            }
            catch (Exception anUnhandledException)
            {
                itsLogger.error("Caught unhandled exception", anUnhandledException);
                anAdvanceRequired = true;
            }   
        }

		StudyCacheManagerServiceInvoker.getInstance().removeStudyRemovedObserver((StudyRemovedObserver) this);
		unregisterOpeningObserver();
        unclaimStudyInstanceUid(claimedStudyInstanceUid);
        
        if(isWorklistCaching) {
	        Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
	        while(aCachingBlocks.hasNext()) {
	        	CachingBlock aCachingBlock = aCachingBlocks.next();
	        	
		        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
		        if(aViewManager != null)
		        aViewManager.unregisterViewDataChangedObserver(this);
	        }
	        
        	itsWorklistLauncher.unregisterConnectivityStatusObserver(this);
        }
        // itsRunning is cleared under the lock and waiters are notified, which releases a start()
        // call blocked at the "while (itsRunning)" wait so it can launch a fresh dispatcher.
        synchronized (this)
        {
            itsShutdownRequested = false;
            itsRunning = false;
            notifyAll();
        }
    }
    
    public final void waitForConnectionEstablished()
    {
    	boolean aWaitNeeded = false;
    	
    	synchronized(itsConnectivityLock)
    	{
    		if (itsConnected)
    		{
    			return;
    		}
    		else
    		{
    			aWaitNeeded = true;
    		}
    	}
    	
    	// Each pass trusts the launcher's own connection state; the 15 s timed wait limits how
    	// long a missed notification can delay the recheck. Shutdown ends the wait without a
    	// connection.
    	while(aWaitNeeded==true && !itsConnected)
    	{
    		if(isWorklistCaching) {
	    		synchronized(itsWorklistLauncher)
	    		{
	    			if(itsWorklistLauncher.isConnected())
	    			{
	    				itsConnected = true;
	    				return;
	    			}
	    		}
    		}
	    		
		    		synchronized(this)
		    		{
			    		if(itsShutdownRequested)
			    		{
			    			aWaitNeeded = false;
			    		}
		    		}
		    		
		    		synchronized(itsConnectivityLock)
		    		{
		    			try
		    			{
			    			if(aWaitNeeded && !itsConnected)
			    			{
				    			itsConnectivityLock.wait(15000L);
				    			aWaitNeeded = true;
			    			}
		    			}
		    			catch(InterruptedException error)
		    			{
		    				// -- allow broadcast of command to shut down
		    			}
		    		}
    	}
    }
    

    /**
     * Returns true if the study is currently being cached or is queued
     * for manual caching.
     */

    public final synchronized boolean isCachingRequested(String theStudyInstanceUID)
    {
        return isCachingInProgress(theStudyInstanceUID) || isManualCachingRequested(theStudyInstanceUID);
    }
    
    // -- note: this method is to be called holding a lock on this
    
    private final boolean isManualCachingRequested(String theStudyInstanceUID)
    {
    	if(StringUtils.isNullOrEmpty(theStudyInstanceUID))
    	{
    		return false;
    	}
    	
    	Iterator<StudyCachingRequest> anIterator = itsManualCachingRequests.iterator();
    	
    	while(anIterator.hasNext())
    	{
    		StudyCachingRequest aRequest = anIterator.next();
    		if(theStudyInstanceUID.equals(aRequest.getStudyInstanceUID()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    // -- note: this method is to be called holding a lock on this
    
    private final boolean isCachingInProgress(String theStudyInstanceUID)
    {
        return (theStudyInstanceUID != null && itsCurrentRequest != null &&
            theStudyInstanceUID.equals(itsCurrentRequest.getStudyInstanceUID()) && !itsCurrentRequest.isCompleted());
    }
    
    public final synchronized void requestManualCaching(WorklistEntryWidgetHierarchy theHierarchy)
    {
    	//	Lossless caching based on the lossless caching flag
        if(isWorklistCaching) {
        	boolean aLosslessRequest = StudyManager.getLossless();
        	
        	StudyCachingRequest aRequest = new StudyCachingRequest(theHierarchy, aLosslessRequest, true);

        	requestManualCaching(aRequest);
        }
    }
    
    public final synchronized void requestManualCaching(String theStudyIUnstanceUID, boolean theLosslessImagesRequestedFlag)
    {
        WorklistEntry anEntry = new WorklistEntry(theStudyIUnstanceUID);
        WorklistEntryWidgetHierarchy aHierarchy = new WorklistEntryWidgetHierarchy(anEntry);
    	requestManualCaching(new StudyCachingRequest(aHierarchy, theLosslessImagesRequestedFlag, true));
    }
    
    /**
     *  Supports manual pre-caching of the given studies together with their priors.
     *  This method internally forwards the request to requestManualCaching method after
     *  retrieving the corresponding priors based on the specific configuration.
     */
    public final synchronized void requestPreCaching(List<String> theListToCacheStudies, boolean isAddCacheListRequest)
    {
    	try{
            // With isAddCacheListRequest the queue is replaced rather than extended, and the
            // current request is forgotten.
            boolean isPriorsCachingAllowedForUser = isPriorsCachingAllowedForUser();
        	boolean isCacheMostRecentPriors = isCacheMostRecentPriors();
        	int aMaxPriorsCount = getMaxPriorsToCache();
			if(isAddCacheListRequest){
    		 itsCurrentRequest = null;
    		 itsManualCachingRequests.clear();
    	    }
    	    if (itsStudyCacher == null)
    	    {
    	        itsStudyCacher = new StudyCacher(itsServers, TorvodorApplicationDirectoryLocator.getImageCachePathFile(), itsRootServerURL, itsUser);
    	    }
    	    
            for(String aStudyInstanceUID: theListToCacheStudies)
    		{
            	StudyInfo aPrimaryStudy = getStudyInfo(aStudyInstanceUID);
            	// Studies with no StudyInfo, or whose state is "DELETED_C" in any case, are
            	// skipped.
            	if(aPrimaryStudy != null && !"DELETED_C".equalsIgnoreCase(aPrimaryStudy.getTorvodorState()))
            	{
	            	if(isPriorsCachingAllowedForUser)
	            	{
	            		itsLogger.info("User has the privilege to cache the priors");
	            		List<String> aPriorsList = new ArrayList<>();
	            		// The primary UID goes first in the list, so it is queued before its
	            		// priors. All are queued as lossless manual requests, and duplicates are
	            		// ignored by requestManualCaching.
	            		aPriorsList.add(aStudyInstanceUID);    		
	                	WorklistEntry anEntry = new WorklistEntry(aPrimaryStudy);	            		
	            		WorklistEntry[] aPriors = getPriors(anEntry, false);
	    				itsLogger.info("Priors Retrieved Successfully");
	            		if(isCacheMostRecentPriors){
	            			aPriorsList.addAll(getRecentPriorsList(aPriors, aMaxPriorsCount));     		
	            			itsLogger.info("Recent Prior List: "+aPriorsList);
	            			for(String aPirorStudyInstanceUID: aPriorsList)
	            			{
	            				requestManualCaching(aPirorStudyInstanceUID, true);
	            			}
	            		}else{
		            	    aPriorsList.addAll(getRelevantPriorsList(aPrimaryStudy, aPriors, aMaxPriorsCount));
		            	    itsLogger.info("Relevant Prior List: "+aPriorsList);
	    					for(String aPirorStudyInstanceUID: aPriorsList)
	    					{
	    						requestManualCaching(aPirorStudyInstanceUID, true);
	    					}	    			
	            		}
	    			}else{
	    				requestManualCaching(aStudyInstanceUID, true);
	    			}
	    		}else{
    				itsLogger.warn("Skipping offline study cache request for SUID: "+aStudyInstanceUID);            		
	    		}
    		}
    	}
    	catch(FileNotFoundException anException){
			itsLogger.error("Failed find the file: "+anException);
    	}
    	catch(Exception anException){
    		itsLogger.error("Failed to cache the studies", anException);
    	}
    }

    private final synchronized void interruptCurrentRequest()
    {
        //if a non-manual request is running then interrupt it
        if(itsCurrentRequest != null && !itsCurrentRequest.isManual())
        {
			itsStudyCacher.interrupt();
        }
		itsDispatcherSleepConditionModified = true;
		wakeupDispatcher();
    }

    /**
     * public method called by WorklistEntryWidgetHierarchy to make obvious
     * that a partial study is to now be fully cached (overriding cached
     * images only).
     *
     * @param theRequest
     */

    public final synchronized void requestManualCaching(StudyCachingRequest theRequest)
    {
    	// The request is ignored when the same UID is already running unfinished or already
    	// queued.
    	if(!isCachingInProgress(theRequest.getStudyInstanceUID()) && !isManualCachingRequested(theRequest.getStudyInstanceUID()))
    	{
	        theRequest.setManual(true);
	        itsManualCachingRequests.add(theRequest);
	        boolean [] aResult = new boolean[1];
	        aResult[0] = false;
	        if(theRequest.getWorklistEntryWidgetHierarchy() != null)
	        {
		        TestClosedAndRegister aRegistrar = new TestClosedAndRegister(theRequest.getWorklistEntryWidgetHierarchy(), this, aResult);
		
		        try
		        {
			        // Unlike the dispatcher, this registers on the calling thread. A null
			        // hierarchy leaves aResult false, so the request just appended is removed
			        // again.
			        aRegistrar.run();
		        }
		        catch(Exception anException)
		        {
		        	itsLogger.error(anException);
		        }
	        }
        
            if(!aResult[0])
            {
				itsManualCachingRequests.removeLast();
            	theRequest = null;
            }
            
	        if(theRequest != null)
	        {
				// A new manual request interrupts only an automatic one. A running manual request
				// finishes first, and the new one is next because the manual queue is served
				// first.
				interruptCurrentRequest();
	        }
    	}
    }

    /**
     * Called by the different layers of StudyImageServers to update the
     * progress of the current request, as each series and study's image
     * data is cached.
     *
     * @param theSource
     */

    @Override
    public final void notifyProgress(StudyCachingRequest theSource)
    {
        String aStudyInstanceUID;

        if (theSource != null && (aStudyInstanceUID = theSource.getStudyInstanceUID()) != null)
        {
        	
        	int aNewCount = theSource.getWorklistEntryCachedImageCount();
        	Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
        	while(aCachingBlocks.hasNext()) {
            	CachingBlock aCachingBlock = aCachingBlocks.next();
            	
            	//update cached image count in each block's view
		        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
		        if(aViewManager != null)
		            aViewManager.updateCachedImageCountByStudyInstanceUID(aStudyInstanceUID, aNewCount);
            }
            
            // While connected, partial progress only updates the counts shown in each block. The
            // rest runs once the request is complete, or when it is reported after a disconnect.
            if (itsConnected && !theSource.isCompleted()) return;

            // -- reapply request if manual and not completed ok (unless status is 5)
            if(theSource.isManual() && !theSource.isCompletedOk() && theSource.getStatus() != 5)
            {
                synchronized (this)
                {
                    // -- push request back to top of list
                    itsManualCachingRequests.add(0, theSource);
                    itsDispatcherSleepConditionModified = true;
                }
            }
            // -- unregister if not "reapplied"
            else
            {
              theSource.getWorklistEntryWidgetHierarchy().unregisterClosingObserver(this);
            }

            StudyCachingRequest aCompletedRequest = null;

            synchronized (this)
            {
                // itsCurrentRequest is cleared only if it is this same request; a report for an
                // older request leaves the running one in place.
                if (Objects.equals(itsCurrentRequest, theSource))
                {
                    aCompletedRequest = itsCurrentRequest;
                    itsCurrentRequest = null;
                }
                else
                {
                    aCompletedRequest = theSource;
                }
            }
            if (aCompletedRequest.isFatalError())
            {
                if (aCompletedRequest.getException() == null)
                {
                    itsLogger.error("Caching request completed with unspecified fatal error: " +
                            aCompletedRequest.toString());
                }
                else
                {
                    itsLogger.error("Caching request completed with fatal error", aCompletedRequest.getException());
                }
            }

            wakeupDispatcher();
        }
    }

    /**
     * @see #notifyProgress(StudyCachingRequest)
     */

    private final void wakeupDispatcher()
    {
        synchronized (this)
        {
            if (itsDispatcherSleeping)
            {
                notifyAll();
            }
        }
        
        // Connection waiters are notified too, so a dispatcher blocked in
        // waitForConnectionEstablished wakes and rechecks shutdown and connectivity.
        synchronized(itsConnectivityLock)
        {
        	itsConnectivityLock.notifyAll();
        }
    }


    private WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(ViewManager theViewManager)
    {
    	if(theViewManager != null)
    	{
    		WorklistEntryWidgetHierarchy anEntry = theViewManager.getFirstCacheableWorklistEntry();
    		if(anEntry != null && anEntry.getWorklistEntry() != null)
                return anEntry;
            else
                return null;
    	}
    	else
        {
    		return null;
        }
    }
    
    /**
     * Determines what the next caching request should be that the
     * StudyImageCacher will be given to process.  This decision is made
     * based on the queued manual and prior requests, an interrupted study,
     * and the cacheable entries of the worklist blocks by caching priority.
     *
     * @return StudyCachingRequest next request or null if none (then the
     * StudyCachingDispatcher will just continue to loop looking for work to do).
     */

    private final StudyCachingRequest setNextRequestCurrent()
    {
        StudyCachingRequest aStudyCachingRequest = null;
        CachedImageCount aCachedImageCount = CachedImageCount.getInstance();
        
         
        WorklistEntryWidgetHierarchy anEntry = null;
        
        // An interrupted study is restored only when the selected worklist matches the interrupted
        // one by both ID and name. Queued manual requests are then rebound to the displayed
        // entries so their counts are current.
        if(isWorklistCaching && aCachedImageCount != null &&
           itsWorklistLauncher.getSelectedWorklistID() == aCachedImageCount.getInterruptedWorklistID() &&
           itsWorklistLauncher.getWorklistNameById(itsWorklistLauncher.getSelectedWorklistID()).equalsIgnoreCase(aCachedImageCount.getInterruptedWorklistName())) {

        	Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
            while(aCachingBlocks.hasNext()) {
            	CachingBlock aCachingBlock = aCachingBlocks.next();
            	
            	aCachedImageCount.updateCachedImageCountByCachedInfo(aCachingBlock.getBlockID(), itsWorklistLauncher);
            }
            resetWorklistEntryWidgetHierarchyForManualcaching();
            
        }
        
        // Selection order: queued manual requests first, then queued prior auto-caching requests,
        // then the interrupted study, and finally the first cacheable entry of the
        // highest-priority visible block.
        if (!itsManualCachingRequests.isEmpty())
        {
            aStudyCachingRequest = itsManualCachingRequests.removeFirst();

			if(aStudyCachingRequest != null){
			    WorklistEntryWidgetHierarchy worklistEntryWidgetHierarchy = aStudyCachingRequest.getWorklistEntryWidgetHierarchy();
	
	            if (worklistEntryWidgetHierarchy != null)
	            {
	                WorklistEntry worklistEntry = worklistEntryWidgetHierarchy.getWorklistEntry();
	                // -- trigger autocaching of the priors of a primary study
	                boolean isPrimaryStudy = !worklistEntry.isPrior() ;
	                // Dequeuing a manual request for a primary study queues its priors ahead of
	                // other prior requests (high priority), so they run right after the remaining
	                // manual requests.
	                if(isPrimaryStudy && isWorklistCaching){
	                    addPriorsAutoCacheRequest(worklistEntryWidgetHierarchy, true);
	                }
	            }
			}
        }
        else if (!itsPriorAutoCachingRequests.isEmpty())
        {
            aStudyCachingRequest = itsPriorAutoCachingRequests.removeFirst();
        }
        else if( aCachedImageCount.getInterruptedStudyEntry() != null) 
        {
            // Each block's lookup overwrites anEntry, so the result from the last block that has a
            // view manager is the one kept.
            Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
            while(aCachingBlocks.hasNext()) {
            	CachingBlock aCachingBlock = aCachingBlocks.next();
            	
    	        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
    	        if(aViewManager != null)
    	        {
	                WorklistEntry aWorklistEntry = aCachedImageCount.getInterruptedStudyEntry();
	   	            anEntry = aViewManager.getWorklistEntryWidgetHierarchy(aWorklistEntry);
    	        }
            }
        }
        if (aStudyCachingRequest == null && itsAutoCachingEnabled)
        {
        	Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
            while(aCachingBlocks.hasNext()) {
            	CachingBlock aCachingBlock = aCachingBlocks.next();
            	
    	        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
    	        if(aViewManager != null && !aViewManager.isBlockHidden(aCachingBlock.getBlockID()))
    	        {
    	        	// A restored interrupted entry is used in preference to the block's first
    	        	// cacheable entry. It is placed with the first visible block, which sets the
    	        	// thread priority.
    	        	if(anEntry == null)
    	        		anEntry = getFirstCacheableWorklistEntry(aViewManager); 
    	        	
                    if(anEntry != null)
                    {
                        // This sets the dispatcher thread's own priority. A Java thread inherits
                        // its creator's priority, so the StudyCacher thread started from here in
                        // startRequest runs at the block's mapped priority. For example, a block
                        // with user priority 2 yields thread priority 9.
                        Thread.currentThread().setPriority(aCachingBlock.getCachingPriority());
                        aStudyCachingRequest = new StudyCachingRequest(anEntry, false);
			            //add priors for auto caching
			            addPriorsAutoCacheRequest(anEntry);

        	            break;
        	        }
                    
    	        }
            }
        }
        
        // The choice is published as the current request, or null when there is nothing to do.
        itsCurrentRequest = aStudyCachingRequest;
        
        return aStudyCachingRequest;
    }


    private void addPriorsAutoCacheRequest(WorklistEntryWidgetHierarchy theWorklistEntry)
    {
        addPriorsAutoCacheRequest(theWorklistEntry, false);
    }
    
    private void addPriorsAutoCacheRequest(WorklistEntryWidgetHierarchy theWorklistEntry, boolean isHighPriorityRequest)
    {
        // -- determine if required to proceed
        boolean autoCacheMGPriors = getWorklistDisplay().isMGPriorsCachingAllowedForWorklistAndUser();
        boolean autoCacheOwnedStudies = getWorklistDisplay().isAutoCachingAllowedForPriorsOfOwnedStudies();

        // -- no caching is required
        if (!autoCacheMGPriors && !autoCacheOwnedStudies)
        {
            return;
        }

        boolean matchMGCriteria;
        boolean matchOwnedCriteria;

        WorklistEntry aWorklistEntry = theWorklistEntry.getWorklistEntry();

        // -- matchMGCriteria is true only if auto cache of mg priors is on and one of the modalities of the
        // -- study event is MG.
        matchMGCriteria = (autoCacheMGPriors && hasMGModality(aWorklistEntry.getModality()));

        // -- matchOwnedCriteria is true only if auto cache is on, and the input worklist entry satisfies the
        // -- selection criteria (is assigned to current user ("AS" or "RR" status)).
        matchOwnedCriteria = (autoCacheOwnedStudies && isAssignedOrReserved(aWorklistEntry));

        // -- auto cache is not required
        if (!matchMGCriteria && !matchOwnedCriteria)
        {
            return;
        }

        // -- retrieve priors for this study
        WorklistEntry[] aPriors = getPriors(aWorklistEntry, true);

        // -- nothing to do, no priors to autocache
        if (aPriors == null || aPriors.length == 0)
        {
            return;
        }

        // -- sort the priors list by date
        Arrays.sort(aPriors, GenericMethodComparator.createComparator(WorklistEntry.class, "getDateLong", false));

        // -- local list of priors, will be used to identify priors that have not yet been added to cache requests
        List<WorklistEntry> aLocalPriorsEntryList = new ArrayList<>();

        aLocalPriorsEntryList.addAll(Arrays.asList(aPriors));

        // -- check for mg criteria
        if (matchMGCriteria)
        {
            // -- get priors cache limit from preferences
            int aPriorsCachingLimit = getWorklistDisplay().getMGPriorsAutoCachingLimit();

            // -- mark the returned list along with newly created request list, to determine if the needed number of
            // -- priors have been cached or not
            boolean isMGPriorCachingLimitReached = addAutoCacheRequests(aPriorsCachingLimit, aWorklistEntry,
                    aLocalPriorsEntryList, true, isHighPriorityRequest);

            // -- limit reached, remove the remaining mg priors
            if (isMGPriorCachingLimitReached && aLocalPriorsEntryList.size() > 0)
            {
                removeMGEntries(aLocalPriorsEntryList);
            }

        }

        // -- check for owned criteria
        // -- there are priors remaining at the local list to cache priors that has not yet been cached
        if (matchOwnedCriteria && aLocalPriorsEntryList.size() > 0)
        {
            // -- get priors cache limit from preferences
            int aPriorsCachingLimit = getWorklistDisplay().getAutoCachingLimitForPriorsOfOwnedStudies();

            addAutoCacheRequests(aPriorsCachingLimit, aWorklistEntry,
                    aLocalPriorsEntryList, false, isHighPriorityRequest);
        }
    }


    /**
     * Checks if study has been assigned to or reserved for the current user.
     * The worklist entry must have status "AS" or "RR" with the parameter set to the current user
     * @param worklistEntry Worklist entry
     * @return true when the study is assigned to or reserved for the current user.
     */
    private boolean isAssignedOrReserved(WorklistEntry worklistEntry)
    {
	    // check for "RR" first
	    if (isCurrentUserHasStatus(worklistEntry, 3, "RR"))
        {
            return true;
        }

        int statusCode = WorkflowStatusConstants.getAssignmentDimensionID(itsRootServerURL);
        return  isCurrentUserHasStatus(worklistEntry, statusCode, "AS");
    }

    /**
     * Add caching requests to the list itsPriorAutoCachingRequests and remove the corresponding studies from
     * priorsEntryList. Returns true if the number of added requests reached priorsCachingLimit (or the limit
     * is not positive), otherwise false.
     * @param priorsCachingLimit Max number of priors requests, -1 for all
     * @param primaryEntry primary worklist entry
     * @param priorsEntryList list of worklist entries of priors
     * @param cacheMGOnly set true for auto cache mammo studies only
     */
    private boolean addAutoCacheRequests(int priorsCachingLimit, WorklistEntry primaryEntry, List<WorklistEntry> priorsEntryList, boolean cacheMGOnly, boolean isHighPriorityRequest)
    {
        boolean isPriorCachingLimitReached = false;
        // -- maximum number of priors to cache is unlimited
        if (priorsCachingLimit == -1)
        {
            priorsCachingLimit = priorsEntryList.size();
        }

        // -- no priors to cache, return
        if (priorsCachingLimit <= 0)
        {
            return true;
        }

        String primaryStudyUID = primaryEntry.getStudyInstanceUID();
        int priorStudyCachCount = 0;
        Iterator<WorklistEntry> priorsIterator = priorsEntryList.iterator();

        // Skipped entries stay in priorsEntryList; only added ones are removed. Example: limit 2,
        // list [same UID as primary, P1 with 0 images, P2, P3, P4]. P2 and P3 are queued, true is
        // returned, and [same UID, P1, P4] remains.
        while (priorsIterator.hasNext())
        {
            WorklistEntry aPriorWorklistEntry = priorsIterator.next();
            String priorStudyUID = aPriorWorklistEntry.getStudyInstanceUID();
            // -- Exclude the priors with no image count or with same as current Study
            // -- or a different modality than mg, in case the cacheMGOnly flag is set to true 
            if (priorStudyUID == null || primaryStudyUID.equalsIgnoreCase(priorStudyUID))
            {
                continue;
            }
            else if (aPriorWorklistEntry.getImages() == 0)
            {
                continue;
            }
            else if (cacheMGOnly && !hasMGModality(aPriorWorklistEntry.getModality()))
            {
                continue;
            }
            // -- this prior passed the selection criteria
            WorklistEntryWidgetHierarchy aPriorWorklistEntryWidgetHierarchy = new WorklistEntryWidgetHierarchy(aPriorWorklistEntry);

    	    StudyCachingRequest aPriorStudyCachingRequest = new StudyCachingRequest(aPriorWorklistEntryWidgetHierarchy, false);

            if (itsLogger.isDebugEnabled())
            {
            	itsLogger.debug("Added study to prior auto caching " + priorStudyUID + " with date "+ aPriorWorklistEntry.getFormattedDateTime());
            }

            if(isHighPriorityRequest)
            {
                // High-priority priors are inserted one after another at the front, keeping their
                // sorted order ahead of existing requests. For example, existing [X] plus new A, B
                // gives [A, B, X].
                itsPriorAutoCachingRequests.add(priorStudyCachCount, aPriorStudyCachingRequest);
            }
            else
            {
                itsPriorAutoCachingRequests.add(aPriorStudyCachingRequest);
            }

            // -- remove this entry from the priorsEntryList if added.
            priorsIterator.remove();

            // -- check if the number of requests added has reached the limit
            if (++priorStudyCachCount == priorsCachingLimit)
            {
                isPriorCachingLimitReached = true;
                break;
            }

        }

        // Running out of entries before the limit returns false.
        return isPriorCachingLimitReached;
    }


    /**
     * Remove all mg entries from the given list of worklist entries
     * @param worklistEntryList List of worklist entries
     */
    private void removeMGEntries(List<WorklistEntry> worklistEntryList)
    {
        if (worklistEntryList == null || worklistEntryList.isEmpty())
        {
            return;
        }

        Iterator<WorklistEntry> iterator = worklistEntryList.iterator();
        while (iterator.hasNext())
        {
            WorklistEntry anEntry = iterator.next();
            if (hasMGModality(anEntry.getModality()))
            {
                iterator.remove();
            }
        }
    }


    /**
     * check for worklist status. Returns true worklist entry has the dimension id matches theStatusCode and value
     * and its parameter value matches the current user.
     * 
     * @param theWorklistEntry Worklist entry to be checked for status
     * @param theStatusCode status code 
     * @param theStatusName e.g. "AS", "RR"
     */
    private boolean isCurrentUserHasStatus(WorklistEntry theWorklistEntry,
            final int theStatusCode, String theStatusName)
    {
        boolean isStatusPresent = false;

        ExamStatus aWorklistEntryStatus = theWorklistEntry.getWorklistEntryStatusByDimId(theStatusCode);

        // The user must match the status parameter exactly (case-sensitive); the status name is
        // compared ignoring case.
        if(aWorklistEntryStatus != null && itsUser.equals(aWorklistEntryStatus.getParameter()))
        {
            String theStatus = aWorklistEntryStatus.getStatus();
            isStatusPresent = theStatusName.equalsIgnoreCase(theStatus);
        }
        return isStatusPresent;
    }

    /**
     * Check if one of the modalities is MG.
     * @param theModalityList
     * @return
     */
    private boolean hasMGModality(String theModalityList)
    {
        boolean aMammo = false;
        String [] aModalityList = StringUtils.split(theModalityList, " ,");
        if(aModalityList != null)
        {
            for(String aModality : aModalityList)
            {
                // A modality matches only when it is exactly "MG". A null split result gives
                // false.
                if("MG".equals(aModality))
                {
                	aMammo = true;
                    break;
                }
            }
        }
        return aMammo;
    }
    /**
     * Get ViewManager for given block id
     * 
     * @param theBlockID
     * @return
     */
    private ViewManager getViewManager(int theBlockID)
    {
        ViewManager aViewManager = null;
        
        WorklistDisplay aWorklistDisplay = getWorklistDisplay();
        if(aWorklistDisplay != null)
        {
	        AbstractListView anAbstractListView = aWorklistDisplay.getView(theBlockID);
	        if (anAbstractListView != null)
	        {
	            WorklistBlockPanel aWorklistBlockPanel = anAbstractListView.getOwner();
	            
	            if(aWorklistBlockPanel != null)
	                aViewManager = aWorklistBlockPanel.getViewManager();
				}
        }
        return aViewManager;
    }

    private WorklistDisplay getWorklistDisplay()
    {
        return (itsWorklistLauncher == null) ? null : itsWorklistLauncher.getWorklistDisplay();
    }

    /**
     * Since ClosingObserver interface requires us to catch all closing events,
     * we need to match currentRequest with the requesting source, in order to
     * know if its worth interrupting the current StudyCacher.
     */

    @Override
    public final synchronized void notifyClosing(ClosingObservable theSource)
    {
        // Any closing of the current request's entry interrupts the cacher, whether the request is
        // manual or automatic.
        if (itsCurrentRequest != null &&
            itsCurrentRequest.getWorklistEntryWidgetHierarchy().containsClosingObservable(theSource))
        {
            itsStudyCacher.interrupt();
        }
    }

    /**
     * This method is called only by the run() dispatch loop in order to
     * restart the StudyCacher Runnable's thread.  After this method runs
     * successfully, the control returns to the run() dispatch loop.
     *
     * synchronized this prevents another thread from directly calling
     * itsStudyCacher.interrupt() while this is starting up a pending cacher
     */

    private final synchronized void startRequest(StudyCachingRequest theRequest)
    {
        try
        {
            // The fatal error flag is reset so that the result of an earlier run of a requeued
            // request is not reported again.
            theRequest.setFatalError(false);

            // An interrupted cacher is replaced by a new one; otherwise the same StudyCacher is
            // reused with a new request on a new thread.
            if (itsStudyCacher.isInterrupted())
            {
                itsStudyCacher = new StudyCacher(itsServers, TorvodorApplicationDirectoryLocator.getImageCachePathFile(), itsRootServerURL, itsUser);
            }

            itsStudyCacher.setRequest(theRequest);
            itsStudyCacher.clearInterrupted();

            Thread aThread = new Thread(itsStudyCacher, "StudyCacher " + itsStudyCacher.getID() + " - " +
                theRequest.getStudyInstanceUID());
            aThread.start();
            Thread.yield();
        }
        catch (Exception anException)
        {
            itsLogger.error("Failed to start request due to exception: " + theRequest.toString(), anException);
        }
    }
    
    @Override
    public final void notifyConnected()
    {
   		synchronized(itsConnectivityLock)
   		{
   			itsConnected = true;
   			itsConnectivityLock.notifyAll();
   		}
   		wakeupDispatcher();
    }
    
    private final void wakeupConnectedWaiters()
    {
   		synchronized(itsConnectivityLock)
   		{
   			itsConnectivityLock.notifyAll();
   		}
    }

    @Override
    public final void notifyDisconnected()
    {
   		// No wakeup is sent; the dispatcher sees the disconnect on its next wake, at most
   		// itsSleepTime later unless something else wakes it.
   		synchronized(itsConnectivityLock)
   		{
   			itsConnected = false;
   		}
    }

    /**
     * This is an implementation of ViewDataObserver, which allows
     * the StudyCachingManager to display its wisdom and tell a StudyCacher
     * to stop loading data for unviewed images.
     *
     * @param theSource
     */

    @Override
    public final void notifyViewDataChanged(ViewDataChangedObservable theSource, WorklistEntry[] theWorklistEntries)
    {
        // Entries that have cached images but are no longer auto-cacheable are marked unused when
        // they were autocached. The dispatcher is always woken so newly shown entries are
        // considered.
        if(theWorklistEntries != null) {
            // -- mark cached studies as unused if the entry is not auto cacheable
            WorklistDisplay worklistDisplay = getWorklistDisplay();
	        for (int anIndex = 0; anIndex < theWorklistEntries.length; anIndex++)
	        {
               WorklistEntry anEntry = theWorklistEntries[anIndex];

               String suid = anEntry.getStudyInstanceUID();
               
	           // If suid is null, do not do any more status updates based on the auto-caching logic.
	           if (suid == null) 
	           {
		           continue;
	           }
                
               if ((anEntry.getCachedImageCount() > 0) && 
                   !anEntry.isAutoCacheable(worklistDisplay == null ? null : worklistDisplay.getDisplayInfo()))
               {
            	      StudyCacheManagerServiceInvoker.getInstance().setStatusUnusedIfAutocached(anEntry.getStudyInstanceUID());
               }
       
	        }
        }
        wakeupDispatcher();
    }

	/* (non-Javadoc)
	 * @see com.torvodor.client.worklist.display.util.OpeningObserver#notifyOpening(com.torvodor.client.worklist.display.util.OpeningObservable)
	 */
	@Override
	public final void notifyOpening(OpeningObservable theSource)
	{
        wakeupDispatcher();
    } 
    
    @Override
	    public void notifyStudyRemoved(String theKey)
	    {
        Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
        while(aCachingBlocks.hasNext()) {
        	CachingBlock aCachingBlock = aCachingBlocks.next();
        	
    	    ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
    	    if(aViewManager != null)
    		    aViewManager.clearCachedImageCountByStudyInstanceUID(theKey);
        }
	    }
 
    /**
     * These statics are Sequence numbers so that multiple instances of StudyCachingManager
     * don't affect each other's threads.
     */

    private static synchronized long getNextID()
    {
        // IDs start at 0 and appear in the dispatcher thread names.
        return itsSequenceNumber++;
    }

    public long getID()
    {
        return itsID;
    }
    
    
    /**
     * returns false if studyInstanceUID is already claimed by a current download.
     * Will wait for a locked study to become available unless the the 
     * shutdown has been requested.
     */
	private boolean claimStudyInstanceUid(String studyInstanceUid){
		boolean claimSuccessful = false;
		
		if(studyInstanceUid != null){
			synchronized(currentlyCachingStudies)
			{
				// currentlyCachingStudies is static, so this claim is shared by every
				// StudyCachingManager in the process and two managers never cache the same study
				// at once. The wait is in 1 s slices so itsShutdownRequested is rechecked. The
				// method returns false only when shutdown stops the wait, or when the UID is null.
				do{
					claimSuccessful = currentlyCachingStudies.add(studyInstanceUid);
					
					if(claimSuccessful)
					{
						itsLogger.info("Claimed study for caching: " + studyInstanceUid);
					}
					else
					{
						try
						{
							currentlyCachingStudies.wait(1000L);
						}
						catch (InterruptedException e){}
					}
				}while(!claimSuccessful && !itsShutdownRequested);
			}
		}
		
		return(claimSuccessful);
	}
	
	private static void unclaimStudyInstanceUid(String studyInstanceUid){
		if(studyInstanceUid != null){
			synchronized(currentlyCachingStudies)
			{
				currentlyCachingStudies.remove(studyInstanceUid);
				itsLogger.info("Unclaimed study for caching: " + studyInstanceUid);
				// Claimers of all managers wait on the same set, so every waiter is woken. Those
				// whose UID is still held go back to waiting.
				currentlyCachingStudies.notifyAll();
			}
		}
	}

    StudyCacher itsStudyCacher = null;
    
    /**
     * This set is static and guarded by its own monitor, shared by all instances, and holds the
     * UIDs being cached right now.
     */
    private final static Set<String> currentlyCachingStudies = new HashSet<>();

    private StudyCachingRequest itsCurrentRequest = null;
    /**
     * Manual requests and prior requests are guarded by this; both are served from the front.
     */
    private LinkedList<StudyCachingRequest> itsManualCachingRequests = new LinkedList<>();
	private LinkedList<StudyCachingRequest> itsPriorAutoCachingRequests = new LinkedList<>();
    private volatile List<ServerInfo> itsServers = new ArrayList<>();


    private volatile boolean itsShutdownRequested = false;
    private volatile boolean itsShutdownCompleted = false;
    private boolean itsRunning = false;
    private boolean itsDispatcherSleeping = false;
    private boolean itsDispatcherSleepConditionModified = false;
    private volatile boolean itsConnected = false;
    private final Object itsConnectivityLock = new Object();
    private final WorklistLauncher itsWorklistLauncher;
	private ClosestServerInfoPropertyChangeListener itsClosestServerInfoPropertyChangeListener;
	private AutocachingEnabledPropertyChangeListener itsAutocachingEnabledPropertyChangeListener;
	private StudyCacherThreadCountPropertyChangeListener itsStudyCacherThreadCountPropertyChangeListener;
	private String itsRootServerURL;
    private String itsUser;
    private boolean itsSettingServerList = false;
    private boolean itsAutoCachingEnabled;

    private final long itsID = getNextID();
    private static final long itsSleepTime = 30000L;  // ms

    private static long itsSequenceNumber = 0;

    private boolean isWorklistCaching = true;
    
    static final Logger itsLogger = Logger.getLogger(StudyCachingManager.class);


private class CachingBlock {
	
	private int itsBlockID;
	private int itsCachingPriority;
	
	private CachingBlock(int theBlockID, int theCachingPriority) {
		itsBlockID = theBlockID;
		itsCachingPriority = theCachingPriority;
	}

	private int getBlockID() {
		return itsBlockID;
	}

	private int getCachingPriority() {
		return itsCachingPriority;
	}
	
}

/**
 * As the title suggests, this class just synchronizes testing
 * a condition and then sets some return value accordingly.
 */
private static class TestClosedAndRegister implements Runnable
{

  WorklistEntryWidgetHierarchy itsClosingObservablesContainer;
  ClosingObserver itsObserverToRegister;
  boolean[] itsResultReturn;
  
  TestClosedAndRegister(WorklistEntryWidgetHierarchy theClosingObservablesContainer, ClosingObserver theObserverToRegister, boolean[] theResultReturn)
  {
	  itsClosingObservablesContainer = theClosingObservablesContainer;
	  itsObserverToRegister = theObserverToRegister;
	  itsResultReturn = theResultReturn;
  }
	  
  @Override
  public void run()
  {
      	if(itsClosingObservablesContainer.isClosed())
      	{
      		itsResultReturn[0]=false;
      	}
      	else
      	{
      		itsClosingObservablesContainer.registerClosingObserver(itsObserverToRegister);
			itsResultReturn[0]=true;
      	}
  }
}
	
	private WorklistEntry[] getPriors(WorklistEntry theEventEntry, boolean lowPriority){
		try{
			
			WorklistDictionary aWorklistDictionary = null;
			String aServerURL = "";
			
			if(isWorklistCaching) {
				aServerURL = getWorklistDisplay().getOwner().getServerURL();
				aWorklistDictionary = getWorklistDisplay().getOwner().getWorklistDictionary();
			}
			else {
				aServerURL = itsRootServerURL;
			}
			
			// lowPriority picks 0 rather than 1 for PriorSearcher. Without a worklist there is no
			// dictionary and the root server URL is used. Any exception gives null, which callers
			// treat as no priors.
			List<StudySummary> aPriors = PriorSearcher.getPriors(theEventEntry, aServerURL, false, lowPriority ? 0 : 1).getPriors();
			return PriorToWorklistEntryBuilder.transform(aPriors, aWorklistDictionary);
		}catch(Exception theException){
			itsLogger.error("Exception caught while getting priors from server: ", theException);
			return null;
		}
	}
	private List<String> getRelevantPriorsList(StudyInfo thePrimaryStudy, WorklistEntry[] theEventEntry, int thePriorsCachingLimit){
		List<String> aRelevantPriorList = new ArrayList<>();
		try{
    		// Counting starts at 1, so a limit of 4 stops right after the fourth match. A prior is
    		// relevant only when modality and description both match the primary, ignoring case,
    		// and its UID differs.
    		int aPriorStudyCachCount = 1;
		    if(thePriorsCachingLimit > 0 && theEventEntry != null){
                for (WorklistEntry aWorklistEntry : theEventEntry)
                {
                	StudyInfo aPriorStudy = getStudyInfo(aWorklistEntry.getStudyInstanceUID());
                	if(thePrimaryStudy != null && aPriorStudy != null && thePrimaryStudy.getModality()!= null && thePrimaryStudy.getModality().equalsIgnoreCase(aPriorStudy.getModality())
                			&& thePrimaryStudy.getStudyDescription()!= null && thePrimaryStudy.getStudyDescription().equalsIgnoreCase(aPriorStudy.getStudyDescription()) && !thePrimaryStudy.getStudyInstanceUid().equals(aPriorStudy.getStudyInstanceUid()))
                	{
                		aRelevantPriorList.add(aPriorStudy.getStudyInstanceUid());
						if(thePriorsCachingLimit == aPriorStudyCachCount)
						{
							itsLogger.info("Reached the max piror cache limit.Breaking the loop");
							break;
						}
						++aPriorStudyCachCount;
					}
                }
		    }
		 }
		catch(Exception theException){
			itsLogger.error("Exception caught while finding the relevant priors:  ", theException);
		}	
			return aRelevantPriorList;
	}
	
	private List<String> getRecentPriorsList(WorklistEntry[] theEventEntry, int thePriorsCachingLimit){
		List<String> aRecentPriorList = new ArrayList<>();
		try{
		    if(thePriorsCachingLimit > 0 && theEventEntry != null){
		    	// Priors are keyed by UID, so duplicate UIDs collapse to one entry. They are
		    	// ordered newest first by reverse natural String order of getStudyDate, and the first
		    	// thePriorsCachingLimit are returned. A limit of 0 or less gives an empty list.
		    	Map<String, String> aStudyDateMap = new HashMap<>();
		    	int aPriorStudyCacheCount = 1;
		       	for(WorklistEntry aWorklistEntry : theEventEntry){
		       		StudyInfo aPriorStudy = getStudyInfo(aWorklistEntry.getStudyInstanceUID());
		       		if(aPriorStudy != null)
		       		{
		       			aStudyDateMap.put(aPriorStudy.getStudyInstanceUid(), aPriorStudy.getStudyDate());
		       		}
		       	}
		       	
		       	List<Map.Entry<String, String>> alist = new LinkedList<>(aStudyDateMap.entrySet());
		       	Collections.sort(alist, new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
						return (entry2.getValue()).compareTo(entry1.getValue());
					}
		       	});
		       	
		       	Map<String, String> aSortedMap = new LinkedHashMap<>();
		        Iterator<Map.Entry<String, String>> aIterator = alist.iterator();
		        
		       	while (aIterator.hasNext()) {
		       		Map.Entry<String,String> entry = aIterator.next();
				    aSortedMap.put(entry.getKey(), entry.getValue());
				}       	
		       		  
		     	Iterator<String> aStudyIterator = aSortedMap.keySet().iterator();
		   		while(aStudyIterator.hasNext())
		   		{
		   			aRecentPriorList.add(aStudyIterator.next());
					if(thePriorsCachingLimit == aPriorStudyCacheCount)
					{
						itsLogger.info("Reached the max prior cache limit.Breaking the loop");
						break;
					}
					++aPriorStudyCacheCount;
		   		}	       	
		    }
		}
		catch(Exception theException){
			itsLogger.error("Exception caught while finding the recent priors: ", theException);
		}
		return aRecentPriorList;
	}

	private StudyInfo getStudyInfo(String theStudyInstanceUID)
	{
		PDEServiceClient aClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsRootServerURL);
		try
		{
	        // Any failure gives null, which callers treat as a study to skip.
	        return aClient.getStudy(theStudyInstanceUID);
		}
		catch(Exception anException)
		{
			 anException.printStackTrace();
		}
		 return null;
	}
	
	public static String getEncodedURLValue(String theValue)
    {
        if(theValue == null)
            return theValue;
        else
        {
            // The one-argument URLEncoder.encode uses the platform default charset. Null is
            // returned unchanged.
            return URLEncoder.encode(theValue);
        }
    }
	private List<CachingBlock> getBlockIdsbasedOnPriority() {
		// The list is built on first use and kept for the manager's lifetime, sorted so the
		// highest thread priority comes first. It needs itsWorklistLauncher and its display.
		if (itsBlocksIDBasedOnPriority == null) {
            itsBlocksIDBasedOnPriority = new ArrayList<>();
            WorklistDefinition aBlockDefinitions = itsWorklistLauncher.getWorklistDisplay().getDisplayInfo().getWorklistDefinition();

            WorklistBlockLink[] aWorklistBlockLinks = aBlockDefinitions.getBlocks();
            if (aWorklistBlockLinks != null) {
                for (WorklistBlockLink aWorklistBlockLink : aWorklistBlockLinks) {
                    // Blocks with caching priority 0 are not autocached. Any other value must be
                    // 1..10; otherwise the map has no entry and unboxing null fails.
                    if (aWorklistBlockLink.getCachingPriority() != 0) {
                        itsBlocksIDBasedOnPriority.add(new CachingBlock(aWorklistBlockLink.getBlockID(), CACHING_PRIORITY.get(aWorklistBlockLink.getCachingPriority())));
                    }
                }
                Collections.sort(itsBlocksIDBasedOnPriority, new Comparator<CachingBlock>() {
                    @Override
                    public int compare(CachingBlock o1, CachingBlock o2) {
                        if (o1.getCachingPriority() < o2.getCachingPriority())
                            return 1;
                        else
                            return -1;
                    }
                });
            }
        }
        return itsBlocksIDBasedOnPriority;
    }
	public StudyCachingRequest getCurrentCachingRequest() {
		return itsCurrentRequest;
	}
	
	/**
	 * For manual caching reset WorklistEntryWidgetHierarchy based on its WorklistEntry to know values of cachedImageCount, totalImageCount.
	 */
	public void resetWorklistEntryWidgetHierarchyForManualcaching() {
		
	    // Each queued manual request is rebound to the hierarchy shown in that block, so cached
	    // and total image counts come from the displayed entry. Registration runs directly when
	    // already on the event dispatch thread, because invokeAndWait would throw there.
	    Iterator<CachingBlock> aCachingBlocks = getBlockIdsbasedOnPriority().iterator();
        while(aCachingBlocks.hasNext()) {
        	CachingBlock aCachingBlock = aCachingBlocks.next();
        	
	        ViewManager aViewManager = getViewManager(aCachingBlock.getBlockID());
	        if(itsManualCachingRequests != null && aViewManager !=null) {
		        for(int i = 0; i<itsManualCachingRequests.size() ; i++) {
		        	StudyCachingRequest theCachingRequest = itsManualCachingRequests.get(i);
		        	WorklistEntry theWorklistEntry  = theCachingRequest.getWorklistEntryWidgetHierarchy().getWorklistEntry();
		        	WorklistEntryWidgetHierarchy theEntryContainer = aViewManager.getWorklistEntryWidgetHierarchy(theWorklistEntry);
		        	boolean aLosslessRequest = true;
		        	// -- for worklist caching the lossless flag comes from StudyManager
		        	if(isWorklistCaching) {
		        		aLosslessRequest = StudyManager.getLossless();
		        	}
		            
		            if (theEntryContainer != null)
		            {
		            	theCachingRequest = new StudyCachingRequest(theEntryContainer, aLosslessRequest, true);
		            }
		            
			        boolean [] aResult = new boolean[1];
			        aResult[0] = false;
			        if(theCachingRequest.getWorklistEntryWidgetHierarchy() != null)
			        {
			        	itsManualCachingRequests.set(i, theCachingRequest);
				        TestClosedAndRegister aRegistrar = new TestClosedAndRegister(theCachingRequest.getWorklistEntryWidgetHierarchy(), this, aResult);

				        if (SwingUtilities.isEventDispatchThread() )
					    {
						    aRegistrar.run();
					    }
					    else
					    {
						    try {
							    SwingUtilities.invokeAndWait(aRegistrar);
						    } catch (Exception anException) {
							itsLogger.error(anException);
						    }
					    }
			        }
		        
		            // A closed entry leaves the rebound request in the queue; only the local
		            // reference is cleared.
		            if(!aResult[0])
		            {
		            	theCachingRequest = null;
		            }
		        	
		        }
	    	}
        }
	}
	
	private int getMaxPriorsToCache(){
		return PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.URLorXMLPreCache.MaxPriorsToCache", 4);
	}
	
	private boolean isCacheMostRecentPriors(){
		return PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Torvodor.URLorXMLPreCache.CacheMostRecentPriors", true);
	}
	
	private boolean isPriorsCachingAllowedForUser(){
        return(PreferenceManager.getInstance().hasPrivilege("vw.canallowpre-cachingofpriors"));
	}
	/**
	 * Starts caching of the given studies without a worklist.
	 * @param theStudyListtoCache
	 */
	public void startStudyCaching(List<String> theStudyListtoCache, boolean isAddCacheListRequest) {
		try{
			// Worklist mode is turned off before start, so start skips the display checks. The
			// manager is then marked connected, because no launcher will report connectivity.
			isWorklistCaching = false;
			start();
			notifyConnected();
			requestPreCaching(theStudyListtoCache, isAddCacheListRequest);			
		}catch(Exception anException){
			itsLogger.error("Failed to cache the studies "+anException);
		}   	    		
	}
	
	class ClosestServerInfoPropertyChangeListener implements ClosestServerManager.ClosestServerListener
	{
        @Override
        public void closestServerChanged()
        {
        	try
        	{
        		synchronized(itsServers)
        		{
            		// itsSettingServerList is true only while this thread is inside
            		// setServerListFromProperties, holding the itsServers lock. Monitors are
            		// reentrant, so this check stops a callback raised during the rebuild from
            		// starting a second rebuild.
            		if (!itsSettingServerList)
            		{
                        setServerListFromProperties();
            		}
        		}
        	}
        	catch (MalformedURLException anException)
        	{
				itsLogger.error(ThrowableFormatter.formatThrowableChain(anException));
        	}
        }
	}
	
	class AutocachingEnabledPropertyChangeListener implements PreferenceManager.PreferenceChangeListener
	{
        @Override
        public void preferenceChanged(String theKey)
        {
            // Turning the preference on starts caching, and turning it off shuts it down. Both run
            // under this manager's lock, so neither overlaps a running start or shutdown.
            if("wl.autocaching.enabled".equals(theKey))
            {
            	synchronized(StudyCachingManager.this)
            	{
            		if(PreferenceManager.getInstance().getLocalPreferenceAsBoolean("wl.autocaching.enabled", true))
            		{
            			itsAutoCachingEnabled = true;
                    	
            			try
            			{
                    		start();
            			}
            			catch (Exception anException)
            			{
            				itsLogger.error("Caught exception attempting to do StudyCachingManager.start()", anException);
            			}
            		}
            		else
            		{
            			itsAutoCachingEnabled = false;
                    	shutdown();
                    	registerPropertyChangeListeners();
            		}
            	}
            }
        }
	}
	
	class StudyCacherThreadCountPropertyChangeListener implements PreferenceManager.PreferenceChangeListener
	{
        @Override
        public void preferenceChanged(String theKey)
        {
            if("wl.autocaching.download.threads".equals(theKey))
            {
            	// Values default to 1 and reach only a cacher that already exists.
            	int aValue = PreferenceManager.getInstance().getLocalPreferencesAsInt(theKey, 1);
            	
            	try
            	{
                    synchronized(StudyCachingManager.this)
                    {
                    	if(itsStudyCacher != null)
                    	{
                    		itsStudyCacher.setMaxDownloadThreads(aValue);
                    	}
                    }
            	}
            	catch(NumberFormatException anException)
            	{
            		itsLogger.error("Inavlid value for property wl.autocaching.download.threads: (New value is " + aValue + ")");
            	}
            	catch(Exception anException)
            	{
            		itsLogger.error("Error while setting property wl.autocaching.download.threads: (New value is " + aValue + ")");
            	}
            }
            if("wl.autocaching.decompression.threads".equals(theKey))
            {
            	int aValue = PreferenceManager.getInstance().getLocalPreferencesAsInt(theKey, 1);
            	
            	try
            	{
                    synchronized(StudyCachingManager.this)
                    {
                    	if(itsStudyCacher != null)
                    	{
                    		itsStudyCacher.setMaxDecompressionThreads(aValue);
                    	}
                    }
            	}
            	catch(NumberFormatException anException)
            	{
            		itsLogger.error("Inavlid value for property wl.autocaching.decompression.threads: (New value is " + aValue + ")");
            	}
            	catch(Exception anException)
            	{
            		itsLogger.error("Error while setting property wl.autocaching.decompression.threads: (New value is " + aValue + ")");
            	}
            }
        }
	}
}
