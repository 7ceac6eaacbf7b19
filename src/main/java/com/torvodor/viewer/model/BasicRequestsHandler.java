/*
 * Routes frame-loaded study events to the listeners waiting for them and tracks which studies feed
 * those events. A StudyInfo passed to registerStudyInfo gets this object as its listener, so its
 * events arrive in updated(). updated() builds a key from the SOP Instance UID, "-F" and the frame
 * number and hands the event to StudyEventUpdateHandler. That nested handler maps each key to a
 * queue of listeners, and notifying a key removes it, so each registration fires at most once.
 * Subclasses register listeners before queueing loads and share disposeLock and the disposed flag
 * with dispose().
 */
package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class BasicRequestsHandler implements com.torvodor.study.model.StudyEventListener {
	private static final Logger LOGGER = Logger.getLogger(BasicRequestsHandler.class);

	/*
	 * synchronize on it when calling the closest method
	 */
	private final Object serverInfoLock = new Object();
	/**
	 * Last server list fetched and the locator it was fetched for; getServerInfos reuses the list
	 * while the same locator is asked for again.
	 */
	private ServerInfo[] serverInfos = null;
	private StudyLocator currentStudyLocator = null;
	
	/**
	 * Keys are the UID plus "-F" and a frame number, or the UID plus "-FRep" for
	 * representative-frame requests; a key stays in the map only while its queue has listeners,
	 * since registering creates the queue and emptying or notifying removes it.
	 */
	protected static class StudyEventUpdateHandler {
        private final HashMap<String, Deque<StudyEventListener>> studyEventMap = new HashMap<String, Deque<StudyEventListener>>(10);

        /**
         * Counts distinct keys, not listeners, so three listeners waiting on one frame count as
         * one pending request.
         */
        public int pendingRequestCount() {
            int pending = 0;
            
            synchronized (studyEventMap) {
                pending = studyEventMap.size();
            }
            
            return pending;
        }
        
        /**
         * A listener is appended even if it is already queued under the key, so registering it
         * twice makes it be notified twice.
         */
        public void registerLoadRequestListener(String key, StudyEventListener studyEventListener) {
            synchronized (studyEventMap) {
                Deque<StudyEventListener> listenerList = studyEventMap.get(key);
                if (listenerList == null) {
                    listenerList = new ArrayDeque<StudyEventListener>();
                    studyEventMap.put(key, listenerList);
                }
                
                listenerList.add(studyEventListener);
            }
        }
        
        /**
         * Register load request listener only if there is other request for the same frame (uid + frame number) - 
         * used by multi-frames to link request for the first frame with other requests from other loaders
         * @param key
         * @param studyEventListener
         * @return true - if other request exists and the listener was registered with that request
         */
        public boolean registerLoadRequestListenerIfKeyFound(String key, StudyEventListener studyEventListener) {
            // Unlike registerLoadRequestListener this never creates a queue, so it returns false
            // when no load for the key is pending and the caller must then queue its own request.
            synchronized (studyEventMap) {
                Deque<StudyEventListener> listenerList = studyEventMap.get(key);
                if (listenerList == null) {
                	//no other request for this frame
                	return false;
                }
                
                listenerList.add(studyEventListener);
            }
            return true;
        }

        
        public void unregisterLoadRequestListener(String key, StudyEventListener studyEventListener) {
            synchronized (studyEventMap) {
                Deque<StudyEventListener> listenerList = studyEventMap.get(key);
                if (listenerList == null) {
                    LOGGER.info("NOT OK...  StudyUpdateHandler_unregisterLoadRequest: key not found " + key);
                    return;
                }
    
                // Deque.remove drops only the first matching entry, so a duplicate registration
                // stays queued.
                if (!listenerList.remove(studyEventListener)) {
                    LOGGER.info("NOT OK...  StudyUpdateHandler_unregisterLoadRequest: key not found " + key + " or value " + studyEventListener);
                }
                // Dropping the empty queue keeps pendingRequestCount equal to the number of keys
                // still awaited.
                if (listenerList.size() == 0) {
                    studyEventMap.remove(key);
                }
            }
        }
        
        public void processUpdatedEvent(String key, StudyEvent event) {
            Deque<StudyEventListener> listenerList;
            synchronized (studyEventMap) {
                // The whole queue is taken out under the lock and notified outside it, so a
                // listener's updated() can register or unregister without blocking on the map, and
                // anything registered during the callbacks lands in a new queue that waits for the
                // next event.
                listenerList = studyEventMap.remove(key);
            }
            
            if (listenerList == null)
                return;
            
            for (StudyEventListener studyEventListener : listenerList) {
                studyEventListener.updated(event);
            }
        }
        
        /**
         * Returns a copy, so callers can unregister listeners while iterating over the result, as
         * the failure handling in BasicImageLoaderWrapper does; null means no pending load for the
         * key.
         */
        public StudyEventListener[] get(String key) {
            synchronized (studyEventMap) {
                Deque<StudyEventListener> listenerList = studyEventMap.get(key);
                
                if (listenerList == null)
                    return null;
                else 
                    return listenerList.toArray(new StudyEventListener[listenerList.size()]); 
            }
        }

        @Override
        public void finalize() throws Throwable {
            dispose();
            
            super.finalize();
        }
        
        /**
         * Leftover listeners are discarded without being notified.
         */
        public void dispose() {
            synchronized (studyEventMap) {
                if (studyEventMap.size() > 0) {
                    LOGGER.info("StudyUpdateHandler_dispose(): objects still in handler; " + studyEventMap.size());
                    
                    studyEventMap.clear();
                }
            }
        }
    }

	/**
	 * List of updated events to be distributed
	 */
	protected final StudyEventUpdateHandler studyUpdateHandler = new StudyEventUpdateHandler();

	private final HashMap<String, StudyInfo> studyInfoHashMap = new HashMap<String, StudyInfo>(6);

	/**
	 * Lock used to prevent disposal while handling/adding events and to prevent
	 * handling/adding events while disposing.
	 */
	protected final Object disposeLock = new Object();

	/**
	 * Flag indicating whether or not this handler has been disposed.
	 */
	protected boolean disposed;

	public void updated(StudyEvent event) {
	    // Only events of type 1 are routed; all others are ignored.
	    if (event.getType() == 1) {
	        ImageFrame imageFrame = event.getImageFrame();
	        // An instance that is not an Image is treated like a missing frame, and the event is
	        // dropped with a warning.
	        Image image = event.getDICOMInstance() instanceof Image ? 
	                (Image)event.getDICOMInstance() : null;
	        
            if (imageFrame == null || image == null) {
                LOGGER.warn("updated() invalid ImageFrame!!");
                return;
            }
	        
	        String key = image.getSOPInstanceUID() + "-F" + imageFrame.getFrameNumber();
	                
	        // The representative frame number is compared after subtracting one, so a
	        // representative number of 3 matches an event for frame 2; that event then completes
	        // any pending "-FRep" request before the ordinary key is notified.
	        if(image.getNumberOfFrames() > 1 &&
	        		image.getRepresentativeFrameNumber()-1 == imageFrame.getFrameNumber()) { 
	        	// representative frame of a multi-frame object - also satisfies a pending
	        	// representative frame request, if one exists
	        	if(studyUpdateHandler.get(image.getSOPInstanceUID() + "-FRep") != null) {
	        		studyUpdateHandler.processUpdatedEvent(image.getSOPInstanceUID() + "-FRep", event);
	        	}
	        }
	    	
	        studyUpdateHandler.processUpdatedEvent(key, event);
	    }
	}

	/**
	 * Keyed by study instance UID; a second StudyInfo with the same UID is refused, so this
	 * handler is never added twice as its listener.
	 */
	public synchronized void registerStudyInfo(StudyInfo studyInfo) {
	    String key = studyInfo.getStudy().getStudyInstanceUID();
	    
	    if (studyInfoHashMap.containsKey(key)) {
	        // This study has already been registered.
	        LOGGER.warn("registerStudyInfo: studyInfo already registered");
	        return;
	    }
	    studyInfoHashMap.put(key,  studyInfo);
	    studyInfo.addStudyEventListener(this);
	}
	
    public synchronized void unregisterStudyInfo(StudyInfo studyInfo) {
        if (studyInfo == null || studyInfo.getStudy() == null)
            return;
        
        String key = studyInfo.getStudy().getStudyInstanceUID();
        
        if (!studyInfoHashMap.containsKey(key)) {
            // This study was never registered.
            LOGGER.warn("unregisterStudyInfo: studyInfo not registered");
            return;
        }
        
        // A different StudyInfo that shares the UID is left registered, so only the registered
        // object itself can detach this listener.
        if (!studyInfo.equals(studyInfoHashMap.get(key))) {
            // There was a study with the same study instance UID; however, they are not equal. 
            LOGGER.warn("unregisterStudyInfo: studyInfo does not match key");
            return;
        }
        
        studyInfoHashMap.remove(key);
        studyInfo.removeStudyEventListener(this);
    }

    /**
     * Enabled unless the system property equals "true" ignoring case; an absent property defaults
     * to "false", which leaves it on.
     */
    protected final boolean useProduceCache = !"true".equalsIgnoreCase(
            System.getProperty("com.torvodor.viewer.service.ViewerApplication.DisablePreCache", "false"));
    
	/**
	 * Locks disposeLock and then this, and leaves disposed unchanged;
	 * BasicImageLoaderWrapper.dispose(boolean) calls this first and sets the flag itself after
	 * stopping its loader.
	 */
	public void dispose() {
	    synchronized(disposeLock) {
	        if (disposed)
	            return;
	        
	        synchronized(this) {
	            if (studyInfoHashMap.size() > 0) {
	                LOGGER.warn("dispose() method found registered StudyInfo objects: " + studyInfoHashMap.size());
	                for (StudyInfo studyInfo : studyInfoHashMap.values()) {
	                    studyInfo.removeStudyEventListener(this);
	                }
	                
	                studyInfoHashMap.clear();
	            }
	        }
	        
    		studyUpdateHandler.dispose();
	    }
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();

		super.finalize();
	}

	public int pendingRequestCount() {
        return studyUpdateHandler.pendingRequestCount();
    }

    /**
     * Register listener only if the same request already exists
     * @param key
     * @param studyEventListener
     * @return true - if the same request exists for the frame with key
     */
	public boolean registerLoadRequestListenerIfKeyFound(String key, StudyEventListener studyEventListener) {
        // Lets another loader attach a listener to this loader's pending request for the same key.
        return studyUpdateHandler.registerLoadRequestListenerIfKeyFound(key, studyEventListener);
    }

	protected ServerInfo[] getServerInfos(StudyLocator locator) {
		synchronized (serverInfoLock)
		{
			// Only the most recent locator is cached, so alternating between two locators queries
			// ClosestServerManager on every call.
			if (locator.equals(currentStudyLocator) && serverInfos != null)
			{
				return serverInfos;
			}
			List<ServerInfo> closestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(
					locator.getServerURL(), locator.isFileURL());
			serverInfos = closestServerInfo.toArray(new ServerInfo[closestServerInfo.size()]);
			currentStudyLocator = locator;
		}
		
		return serverInfos;
	}

}
