/*
 * Keeps one process-wide, in-memory copy of the workflow status dictionary that a remote service
 * supplies for one server URL. init fills it through loadWorkflowStatusDictionary, which empties
 * every cache and then refills them from the service client and PreferenceMenu; calling init again
 * with the same URL does nothing. The getters read the shared maps and list under one lock and
 * then work on what they took out. Collections come back as copies, and lookups return single
 * values, defaults or null. Lookups made before a load find nothing and fall back to their
 * defaults.
 */
package com.torvodor.viewer.app;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.remote.client.WorkFlowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manages the Workflow status dictionary.
 * 
 */
public class WorkflowStatusManager {
	private static final Logger itsLogger = Logger.getLogger(WorkflowStatusManager.class);
	
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final WorkflowStatusManager workflowStatusManager = new WorkflowStatusManager();

    /**
     * Maps each key from the service's color/display list to its value, and the LinkedHashMap
     * keeps the order the service returned. getWorkFlowDimenColorDisplayStatus reads it by
     * dimension name.
     */
    private final Map<String, String>  itsStatusIDAndColorDisplayStatusMap;
    
    /**
     * Null until a load reaches its last step. Each load replaces this map as a whole instead of
     * clearing it, and getStatusDimensionsMap returns an empty map while it is null.
     */
    private Map<String, List<String>> itsDimStatusMap = null;

    private final Map<String, WorkflowStatusD> itsStatusIdToStatusMap;
    
    private final List<String> itsWorkflowStatusDimensionNames;
    
    /**
     * Set during a load and left set to that client even if a later fetch in the same load throws.
     */
    private WorkflowStatusServiceClient itsWorkflowStatusServiceClient;
    
    /**
     * Recorded only after a load completes without throwing, so a failed load is tried again by
     * the next init with the same URL.
     */
    private String itsPreviousServerURL = null;
    
    /**
     * Guards all the caches and itsPreviousServerURL. init holds it for the whole load, so getters
     * that take it wait and never see a half-cleared dictionary from another thread.
     */
    private final Object lock = new Object();
    
    private WorkflowStatusManager()    {
    	itsStatusIDAndColorDisplayStatusMap = new LinkedHashMap<String, String>();
    	itsStatusIdToStatusMap = new HashMap<String, WorkflowStatusD>();
    	itsWorkflowStatusDimensionNames = new ArrayList<String>();
    }
    
    
	/**
     * Loads the workflow status dictionary from the given server,
     * unless it was already loaded from that server.
     */
    public void init(final String theServerURL) {
    	// Any exception from the load is logged and swallowed, so callers cannot tell a failed
    	// load from a successful one. The caches then hold whatever was filled before the failure.
    	try{
    		synchronized (lock) {
    			
    			// if url has not change return
    			if(theServerURL == null || theServerURL.equals(itsPreviousServerURL)) {
    				return;
    			}
    			loadWorkflowStatusDictionary(theServerURL);
    			itsPreviousServerURL = theServerURL;
			}
    	} catch(Exception anException) {
    		itsLogger.error("WorkflowStatusManager Failed to Initialize." , anException);
    	}
    }	
    
    public static WorkflowStatusManager getInstance() {
    	return workflowStatusManager;
    }
    
    /**
     * Return the status parameters, split from the comma separated
     * parameter value list of the status
     */
    public Vector<String> getWorkflowStatusParameters(String theStatusId) {
    	Vector<String> aStatusParams = new Vector<String>();
    	WorkflowStatusD aWorkflowStatus = null;
    	synchronized (lock) {
    		// Only the lookup happens under the lock; parsing works on the fetched object
    		// afterwards.
    		aWorkflowStatus = itsStatusIdToStatusMap.get(theStatusId);
		}
    	if(aWorkflowStatus != null) {
    		String aParameters = aWorkflowStatus.getParameterValueList();
    		if(!StringUtils.isNullOrEmpty(aParameters)) {
    			// StringTokenizer skips empty tokens between adjacent commas and each token is
    			// trimmed, so "a, b,,c" gives [a, b, c]. An unknown id or an empty list gives an
    			// empty Vector.
    			StringTokenizer aTokenizer  = new StringTokenizer(aParameters,",");
    			while (aTokenizer.hasMoreTokens()) {
					aStatusParams.add(aTokenizer.nextToken().trim());
				}
    		}
    	}
    	return aStatusParams;
    }
    
    /**
     * Return workflow status dimension id, or -1 if the status is unknown.
     */
    public int getWorkflowStatusDimensionId(String theStatusId) {
    	WorkflowStatusD aWorkflowStatus = null;
    	synchronized (lock) {
    		aWorkflowStatus = itsStatusIdToStatusMap.get(theStatusId);
		}
    	
    	// The dimension id is narrowed to a short and then widened back to int for the return.
    	return (aWorkflowStatus == null)? -1 : aWorkflowStatus.getDimId().shortValue();
    }
    
    /**
     * Get users to assign for a study
     * @return List<String>
     */
    public List<String> getCandidateUserNamesForStudyAssignment(){
    	// Null until a load has obtained a client. After that, each call goes to the remote
    	// service rather than to the cache.
    	if(itsWorkflowStatusServiceClient != null) {
    		return itsWorkflowStatusServiceClient.getCandidateUserNamesForStudyAssignment();
    	}
    	return null; 
    }
    
    /**
     * Gets a copy of the workflow status dimension names
     * @return workflow status dimension name list
     */
    public List<String> getWorkflowStatusDimensionNames() {
    	List<String> names = new ArrayList<String>();
    	synchronized (lock) {
    		names.addAll(itsWorkflowStatusDimensionNames);
		}
    	return names;
    }
    
    /**
     * Return color assigned to status
     * @param theStatusId
     * @return the display color, or null if the status is unknown
     */
    public String getWorkFlowStatusDimensionStatusColor(String theStatusId){
    	WorkflowStatusD aWorkflowStatus = null;
    	synchronized (lock) {
    		aWorkflowStatus = itsStatusIdToStatusMap.get(theStatusId);
		}
    	return (aWorkflowStatus == null)? null : aWorkflowStatus.getDisplayColor(); 
    }

    public String getWorkFlowStatusDimensionForceComment(String theStatusId){
	    // Returned unchanged when the id is null or empty, when the status is unknown, or when its
	    // force comment is null or empty.
	    String statusValue = "N";
		if (!StringUtils.isNullOrEmpty(theStatusId)) {
	    	WorkflowStatusD aWorkflowStatus = null;
	    	synchronized (lock) {
	    		aWorkflowStatus = itsStatusIdToStatusMap.get(theStatusId);
			}
	    	
	    	if ((aWorkflowStatus != null) && !StringUtils.isNullOrEmpty(aWorkflowStatus.getForceComment())) 
	    	statusValue = aWorkflowStatus.getForceComment();
		}
    	return statusValue; 
    }

    public String getWorkFlowDimenColorDisplayStatus(String dimensionName)    {
        String displayStatus = null;
        synchronized (lock) {
        	displayStatus = itsStatusIDAndColorDisplayStatusMap.get(dimensionName);
		}
		return displayStatus;
    }
    
    /**
     * Gets all the workflow status configured in the system
     * @param theDimensionID the dimension ID, or -1 for all dimensions
     * @return the statuses of the given dimension
     */
    public List<WorkflowStatusD> getAllWorkflowStatus(final int theDimensionID) {
        List<WorkflowStatusD> aFilteredStatuses = null;
        List<WorkflowStatusD> aWorkflowStatuses = new ArrayList<WorkflowStatusD>();
        synchronized (lock) {
        	aWorkflowStatuses.addAll(itsStatusIdToStatusMap.values());
        }
        // -1 returns every cached status unfiltered, in HashMap iteration order rather than the
        // service's order.
        if (theDimensionID == -1) {
            aFilteredStatuses = aWorkflowStatuses;
        }
        else {
            aFilteredStatuses = new ArrayList<WorkflowStatusD>();
            for (final WorkflowStatusD aWorkflowStatus : aWorkflowStatuses) {
                // Compares the short value of the dimension id with the int argument. For example,
                // a status with dimension id 2 matches theDimensionID 2.
                if (aWorkflowStatus.getDimId().shortValue() == theDimensionID) {
                    aFilteredStatuses.add(aWorkflowStatus);
                }
            }
        }
        return aFilteredStatuses;
    }
    
    private void loadWorkflowStatusDictionary(String theServerURL)  {
    	// Every cache is emptied before fetching, so statuses from a previous server never mix
    	// with those of the new one.
    	itsStatusIdToStatusMap.clear();
    	itsStatusIDAndColorDisplayStatusMap.clear();
    	itsWorkflowStatusDimensionNames.clear();
    	itsDimStatusMap =null;
    	itsWorkflowStatusServiceClient  = null;
    	
    	// The client comes from WebServiceClientCache for this URL. The three service calls and
    	// the PreferenceMenu call run in this order, and an exception from any of them stops the
    	// rest.
    	itsWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerURL);
    	final List<WorkflowStatusD> aWorkflowStatusD = itsWorkflowStatusServiceClient.getAllWorkFlowStatusDimensionForceComment();
        for (final WorkflowStatusD workflowStatusD : aWorkflowStatusD) {
        	// A later entry with the same status id replaces an earlier one.
        	itsStatusIdToStatusMap.put(workflowStatusD.getStatusId(), workflowStatusD);
		}
        final List<WorkFlowStatus> aWorkFlowStatusList = itsWorkflowStatusServiceClient.getAllWorkflowStatusDimensionAndColorStatus();
        for (final WorkFlowStatus aWorflowStatus : aWorkFlowStatusList) {
        	itsStatusIDAndColorDisplayStatusMap.put(aWorflowStatus.getAWorkFlowKey(), aWorflowStatus.getAWorkFlowValue());
		}
        itsWorkflowStatusDimensionNames.addAll(itsWorkflowStatusServiceClient.getWorkflowStatusDimensionNames());
        itsDimStatusMap = PreferenceMenu.getStatusesForNoStudyAllDimensionsInStrings(theServerURL);
    }
    
    /**
     * Returns a copy of itsDimStatusMap
     * @return Map <String , List <String> > itsDimStatusMap
     */
    public Map <String , List <String> > getStatusDimensionsMap(){
    	// Both the map and each list are new objects, so callers may change the result without
    	// touching the cache.
    	Map <String , List <String> > copy = new HashMap<>();
    	synchronized(lock){
    		if(itsDimStatusMap != null){
    			for ( Map.Entry <String , List <String> > entrySet : itsDimStatusMap.entrySet() ) {
    				String key = entrySet.getKey();
    				List <String> value = entrySet.getValue();
    				List <String> statusList = new ArrayList <>( value.size() );
    				statusList.addAll( value );
    				copy.put( key , statusList );
    		    }
    		}
    	}
    	return copy;
    }
}
