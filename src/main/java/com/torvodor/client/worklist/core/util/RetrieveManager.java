/*
 * Submits retrieve (dearchive) requests through a RetrieveServletClient that points at the server
 * root URL, and tracks which studies have a retrieval under way. A single lazily created instance
 * is shared. Requests by study UID or by exam record each study that the response reports as
 * queued in a map from study UID to timestamp. Those entries get Long.MAX_VALUE, so timeout
 * purging never removes them. Requests by patient report only whether the response was queued and
 * leave the map alone. Every map access locks on the map itself.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.study.model.RetrievableExam;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.studyretrieve.RetrieveResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is the client-side manager for submitting retrieve orders to the
 * retrieve service.
 */
public class RetrieveManager {

	/**
	 * The private constructor and "singletonInstance" object result in the
	 * Singleton pattern to ensure only one RetrieveManager is used.
	 */
	public static synchronized RetrieveManager getInstance() {
		// Lazy creation under the class lock means concurrent first calls still get the same
		// instance.
		if (singletonInstance == null) {
			singletonInstance = new RetrieveManager();
		}
		return singletonInstance;
	}

	public boolean requestDearchive(final String studyInstanceUID) {
		// Wraps the one UID in a list so it shares the list path and its bookkeeping.
		final ArrayList<String> singleSUID = new ArrayList<>(1);
		singleSUID.add(studyInstanceUID);
		return requestDearchive(singleSUID);
	}

	public boolean requestDearchive(final List<String> studyInstanceUIDs) {
		return buildAndExecuteBasicRetrieveRequest(studyInstanceUIDs);
	}

   public boolean requestDearchive(final String patientId, final String ptIdIssuer, final String patientName) {
      return buildAndExecuteBasicRetrieveRequest(patientId, ptIdIssuer, patientName);
   }

	public boolean requestDearchive(final RetrievableExam exam) {
		// The exam path calls requestRetrieval rather than the basic call that the UID paths use.
		final ArrayList<RetrievableExam> singleStudySummary = new ArrayList<>(1);
		singleStudySummary.add(exam);
		return buildAndExecuteRetrieveRequest(singleStudySummary);
	}

	private boolean buildAndExecuteBasicRetrieveRequest(final List<String> studyInstanceUIDs) {
		final RetrieveResponse requestResults = retrieveServletClient.requestBasicRetrieval(
				studyInstanceUIDs);
		return processRetrieveResult(studyInstanceUIDs, requestResults);
	}

   /**
    * @param patientId                   the patient id
    * @param ptIdIssuer                  the issuer of the patient id
    * @param patientName                 the patient name
    * @return                            True if the query was successfully queued.
    */
   private boolean buildAndExecuteBasicRetrieveRequest(
         final String patientId, final String ptIdIssuer, final String patientName) 
   {
      boolean result = false;
		final RetrieveResponse retrieveResponse = retrieveServletClient.requestBasicRetrieval(
				patientId, ptIdIssuer, patientName);

      if (retrieveResponse != null) {
         final List<RetrieveResponse.StudyRetrieveResult> results = retrieveResponse.getResults();
         // Succeeds only when there is exactly one result and it was queued. Two queued results,
         // for example, still give false.
         if (   results != null
             && results.size() == 1
             && results.get(0).isSuccessfullyQueued()) 
         {
            result = true;
         }
      }

      return result;
   }

	private boolean buildAndExecuteRetrieveRequest(final List<RetrievableExam> exams) {
		final RetrieveResponse requestResults = retrieveServletClient.requestRetrieval(exams);
		// The UIDs are collected in exam order; each one is matched against the response by UID.
		final List<String> studyInstanceUIDs = getStudyUids(exams);
		return processRetrieveResult(studyInstanceUIDs, requestResults);
	}

	private List<String> getStudyUids(final List<RetrievableExam> exams) {
		final List<String> suids = new ArrayList<>();
		for (final RetrievableExam exam : exams) {
			suids.add(exam.getStudyInstanceUID());
		}
		return suids;
	}

	private boolean processRetrieveResult(final List<String> studyInstanceUIDs,
			final RetrieveResponse requestResults) 
	{
		// A null response fails the whole call and leaves the map untouched.
		if (requestResults == null) {
			return false;
		}

		// Partial success still records what was queued. For UIDs [A, B] where A is queued and B
		// has no result, A is added to the map and the call returns false. An empty list returns
		// true.
		boolean allRequestsSuccessful = true;
		for (final String studyInstanceUID : studyInstanceUIDs) {
			final RetrieveResponse.StudyRetrieveResult result = requestResults.getResultByStudyUid(studyInstanceUID);
			if ((result != null) && result.isSuccessfullyQueued()) {
				synchronized (retrieveInProgressSUIDs) {
					// Long.MAX_VALUE makes currentTime minus the value negative, so this entry
					// never exceeds a non-negative timeout.
					retrieveInProgressSUIDs.put(studyInstanceUID, Long.MAX_VALUE);
				}
			} else {
				allRequestsSuccessful = false;
			}
		}
		return allRequestsSuccessful;
	}

	public Set<String> getRetrieveInProgressMapKeys() {
		Set<String> keys = null;
		synchronized (retrieveInProgressSUIDs) {
			// This is a snapshot copy of the map's keys; later puts and removes do not show through it.
			keys = new HashSet<>(retrieveInProgressSUIDs.keySet());
		}
		return keys;
	}
	
	public void clearRetrieveInProgressMap() {
		synchronized (retrieveInProgressSUIDs) {
			retrieveInProgressSUIDs.clear();
		}
	}
	
	/**
	 * @param studyInstanceUID
	 * @param timeStamp A very large value keeps the entry from timing out.
	 */
	public void addToRetrieveInProgressMap(String studyInstanceUID, long timeStamp) {
		synchronized (retrieveInProgressSUIDs) {
			// A caller-supplied timestamp makes the entry eligible for the timeout purge.
			retrieveInProgressSUIDs.put(studyInstanceUID, timeStamp);
		}
	}
	
	public void removeFromRetrieveInProgressMap(String studyInstanceUID) {
		synchronized (retrieveInProgressSUIDs) {
			retrieveInProgressSUIDs.remove(studyInstanceUID);
		}
	}

	/**
	 * Remove any studyInstanceUIDs from the retrieveInProgressSUIDs map if their entries have timed out.
	 *
	 * @return the removed studyInstanceUIDs
	 */
	public Set<String> removeOldInProgressdEntries(int timeout) {

		// The current time is read once, so every entry is measured against the same instant.
		long currentTime = System.currentTimeMillis();
		final Set<String> sUIDs = new HashSet<>();

		synchronized (retrieveInProgressSUIDs) {

			// Iterator.remove is used so entries can be dropped during iteration without a
			// ConcurrentModificationException.
			for (final Iterator<Map.Entry<String, Long>> iterator = retrieveInProgressSUIDs.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry<String, Long> currentEntry = iterator.next();
				// Times are in milliseconds. With a timestamp of 1000, a current time of 5000 and
				// a timeout of 3000, the age is 4000, which exceeds 3000, so the entry is removed.
				// The log shows timeout/1000 using integer division, so a timeout of 2500 prints
				// as 2 seconds.
				if ((currentTime - currentEntry.getValue()) > timeout) {
					final String suid = currentEntry.getKey();
					logger.debug("Study with StudyInstanceUID: " + suid +
								 " has been removed from retrieveInProgressSUIDs," + " as its availability status has not changed in " +
								 timeout / 1000 + " seconds.");
					iterator.remove();
					sUIDs.add(suid);
				}
			}
		}
		return sUIDs;
	}
	
	public boolean isRetrievalInProgress(String studyInstanceUID) {
		boolean retrievalInProgress = false;
		synchronized (retrieveInProgressSUIDs) {
			retrievalInProgress = retrieveInProgressSUIDs.containsKey(studyInstanceUID);
		}
		return retrievalInProgress;
	}	
	
	private static final Logger logger = Logger.getLogger(RetrieveManager.class);

	private static RetrieveManager singletonInstance = null;

	// Access is synchronized on the map itself.
	private final HashMap<String, Long> retrieveInProgressSUIDs = new HashMap<String, Long>();

	/**
	 * Created once with the server root URL read when the singleton is constructed.
	 */
	private final RetrieveServletClient retrieveServletClient = new RetrieveServletClient(
			ViewerApplication.getServerRootURL());

	/**
	 * private constructor for singleton instance creation.
	 */
	private RetrieveManager() {
	}
}
