/*
 * Resolves a study's local patient ID and issuer into a master patient ID, keeping results in a
 * perishable cache and fetching misses in the background. The static getMasterID methods build a
 * source PatientIDPair and pass it to getMasterIDFromSourcePair, which returns a cached result at
 * once, or else calls requestMasterID and returns a loading pair. Each request runs on a pooled
 * thread that re-reads the cache, lets only the first thread for a given pair send the query
 * through MasterIDQuery, and waits on a per-pair lock object. When MasterIDQuery answers, the
 * result is cached first and the waiting threads are then woken to re-read the cache and call
 * their MasterIDFetchCallback. Which IDs to display is fixed once, from server configuration, when
 * the singleton is built.
 */
package com.torvodor.study.query.patient;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.study.model.Study;
import com.torvodor.study.util.PerishableInMemoryCache;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.zennerel.util.PatientIDPair;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class MasterIDManager {
        /**
         * Value used for both parts of the PID pair when the request completed
         * but returned no master ID.
         */
        public static final String NOT_AVAILABLE = "";
        
        /**
         * A pair of strings indicating that the request failed
         */
        public static final String FAILED = "ERR";
        
        /**
         * A pair of strings indicating that the request is in process.
         */
        public static final String LOADING = "...";
        
        /*
         * Simple class to keep track of status on cached PatientIDPair requests
         */
        public static class PatientIDPairQueryResult {
                /**
                 * OK covers both a found master ID and a completed query that found none, which is
                 * stored as a null patientIDPair; ERROR marks a failed query and also carries a
                 * null pair.
                 */
                public enum STATUS {OK, ERROR};

                public final STATUS status;
                public final PatientIDPair patientIDPair;

                public PatientIDPairQueryResult(PatientIDPair patientIDPair, STATUS status) {
                        this.patientIDPair = patientIDPair;
                        this.status = status;
                }

                /**
                 * Used when handing out cached entries: building a new PatientIDPair means later
                 * edits to the returned pair, such as the pid reformatting in
                 * getMasterIDFromSourcePair, change the new object and not the one held in the
                 * cache. A null pair stays null.
                 */
                public PatientIDPairQueryResult(PatientIDPairQueryResult cachedEntry) {
                        PatientIDPair cachedIDPair = cachedEntry.patientIDPair;
                        if(cachedIDPair != null) {
                                this.patientIDPair = new PatientIDPair(cachedIDPair);
                        } else {
                                this.patientIDPair = null;
                        }
                        this.status = cachedEntry.status;
                }
        }

        private static final Logger logger = Logger.getLogger( MasterIDManager.class );
        /**
         * Read once when the class loads; when off, the constructor forces local-only display and
         * master IPID display stays off whatever the other settings say.
         */
        private static final boolean mpiEnabled = PreferenceManager.getInstance().getServerConfiguration().isFeatureOn("Merge.MPI");

        private static final String CONFIG_MASTER_IPID = "Merge.MasterIPID",
                CONFIG_MASTER_IPID_DISPLAY = "Merge.MasterIPID.Display",
                CONFIG_CACHE_LIFESPAN                   = "Merge.MasterID.Cache.Lifespan",
                CONFIG_ERRORED_CACHE_LIFESPAN   = "Merge.MasterID.Cache.ErroredItemLifespan",
                CONFIG_CACHE_REFRESH_INTERVAL   = "Merge.MasterID.Cache.RefreshInterval",
                CONFIG_MASTER_ID_DISPLAY                = "Merge.MasterID.Display",
                CONFIG_MASTER_ID_DISPLAY_LOCAL  = "Local",
                CONFIG_MASTER_ID_DISPLAY_MASTER = "Master",
                CONFIG_MASTER_ID_DISPLAY_LOCALMASTER    = "LocalMaster";
        /**
         * Used when the server has no display setting, giving both local and master IDs if MPI is
         * on.
         */
        private static final String DEFAULT_MASTER_ID_DISPLAY = CONFIG_MASTER_ID_DISPLAY_LOCALMASTER;
                
        /**
         * All in milliseconds: 60 s for a normal cache entry, 10 s for a failed query, and 5 s for
         * the cache's refresh interval.
         */
        private static final long       DEFAULT_CACHE_LIFESPAN = 60 * 1000,             // 1 minute default
                                                                DEFAULT_ERRORED_CACHE_LIFESPAN = 10 * 1000,     // 10 seconds default
                                                                DEFAULT_CACHE_REFRESH_INTERVAL = 5 * 1000;      // 5 seconds default
        /**
         * Lifespan in milliseconds passed with each failed result; normal results use the lifespan
         * given to the cache constructor.
         */
        private final long ERRORED_CACHE_LIFESPAN;
        
        /**
         * Set once in the constructor from the display setting and the MPI feature flag.
         */
        private final boolean DISPLAY_MASTER_ID,
                                                  DISPLAY_LOCAL_ID,
                                                  DISPLAY_MASTER_IPID;
        private static MasterIDManager instance;
        /**
         * Issuer whose pairs already are master IDs: a source pair with this issuer is answered as
         * its own master ID and never queried. Null when not configured, which turns that shortcut
         * off.
         */
        private final String masterIPID;
        
        // The cache holds PatientIDPairs as well as errors if a query fails.
        private final HashMap<PatientIDPair, Object> currentlyActiveQueries;
        /**
         * Completed results, OK and ERROR, keyed by source pair; every read and write synchronizes
         * on this cache object, since the query callbacks run on another thread.
         */
        private final PerishableInMemoryCache<PatientIDPair, PatientIDPairQueryResult> masterIDQueryCache;

        // The Query Itself (execution handled externally)
        private final MasterIDQuery query = new MasterIDQuery();

        // For running anything that needs to be done externally from the callers' thread
        private final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        
        /**
         * Builds the single instance on first use; synchronized so two first calls at once cannot
         * both construct it.
         */
        public static synchronized MasterIDManager getInstance() {
                if(instance == null) {
                         instance = new MasterIDManager();
                }
                return instance;
        }

        /**
         * Returns the master ID pair for a study, or a loading pair while the
         * request is still pending.
         * 
         * @param callback
         * @return A PIDPair
         */
        public static PatientIDPair getMasterID(StudySynopsis study, MasterIDFetchCallback callback) {
        	   // When master IDs are not displayed, or the study has no patient ID or issuer, null
        	   // is passed on, which getMasterIDFromSourcePair answers with a loading pair and no
        	   // request.
        	   if (getInstance().shouldDisplayMasterID() && study != null) {
        		   String pid = study.getPatientId();
        		   String ipid = study.getPtIdIssuer();
        		   if ((pid == null) || (ipid == null) || pid.isEmpty() || ipid.isEmpty()) {
        			   return getMasterIDFromSourcePair(null, callback);
        		   } else {
        			   return getMasterIDFromSourcePair( new PatientIDPair(pid,ipid), callback);
        		   }
        	   } else {
        		   return getMasterIDFromSourcePair(null, callback);
        	   }
        }
        
        /**
         * Returns the master ID pair for a study, or a loading pair while the
         * request is still pending.
         * 
         * @param callback
         * @return A PIDPair
         */
        public static PatientIDPair getMasterID(Study study, MasterIDFetchCallback callback) {
        	   // Same rules as the StudySynopsis overload, read through Study's own accessors.
        	   if (getInstance().shouldDisplayMasterID() && study != null) {
        		   String pid = study.getPatientID();
        		   String ipid = study.getPtIDIssuer();
        		   if ((pid == null) || (ipid == null) || pid.isEmpty() || ipid.isEmpty()) {
        			   return getMasterIDFromSourcePair(null, callback);
        		   } else {
        			   return getMasterIDFromSourcePair( new PatientIDPair(pid,ipid), callback);
        		   }
        	   } else {
        		   return getMasterIDFromSourcePair(null, callback);
        	   }
        }
        
        /**
         * Returns the cached master PatientPairID for a source pair, or a loading
         * pair after requesting it.
         * 
         * @param callback
         * @return A PIDPair
         */
        public static PatientIDPair getMasterIDFromSourcePair(PatientIDPair pp, MasterIDFetchCallback callback) {
        	   // Callers also get this loading pair when no lookup is possible at all, so on its
        	   // own it does not mean a request is pending.
        	   PatientIDPair loading = new PatientIDPair(LOADING, LOADING);
        	   if (!(getInstance().shouldDisplayMasterID()) || (pp == null) || StringUtils.isNullOrEmpty(pp.getIpid())  || StringUtils.isNullOrEmpty(pp.getPid())) {
        		   return loading;
        	   }
        	   
        	   MasterIDManager manager = getInstance();
        	   // The cache is read before any request, so a hit needs no background work; a pair
        	   // under the master issuer always hits with itself as the result.
        	   PatientIDPairQueryResult result = manager.getCachedMasterIDQueryResult(pp);
        	   if (result != null ) {
        		   
        		   // A failed query shows as FAILED in both fields for as long as the errored
        		   // entry stays cached; after that a read misses and a new request is made.
        		   if (result.status == PatientIDPairQueryResult.STATUS.ERROR) {
        			   PatientIDPair error = new PatientIDPair();
        			   error.pid = FAILED;
        			   error.ipid = FAILED;
        			   return error;
        		   } else {

        			   // An OK entry without a pair means the query finished but the server gave
        			   // no master ID.
        			   if (result.patientIDPair == null) {
        				   return new PatientIDPair(NOT_AVAILABLE, NOT_AVAILABLE);
        			   }
        			   // The pid is reformatted through ClientDisplayUtils on every read, and only
        			   // on the returned object, so cached values keep the form they were stored
        			   // in.
        			   result.patientIDPair.pid = ClientDisplayUtils.getFormattedNhsNumber(result.patientIDPair.pid);
        			   return result.patientIDPair;
        		   }        		   
        	   } else {
        		   // On a miss the request runs in the background and the callback hears the
        		   // result later; the caller shows the loading pair until then.
        		   manager.requestMasterID(pp, callback);
               return loading;
        	   }
        }
        
        /**
         * All settings are read here once; later changes to the server configuration do not reach
         * the existing singleton.
         */
        private MasterIDManager() {
        	 currentlyActiveQueries = new HashMap<PatientIDPair, Object>();
                
                ServerConfiguration config = PreferenceManager.getInstance().getServerConfiguration();
                
                // A null default leaves masterIPID null when the property is absent, which turns
                // off the master-issuer shortcut in the lookup methods.
                masterIPID = config.getTorvodorServerProperty(CONFIG_MASTER_IPID, null);

                ERRORED_CACHE_LIFESPAN = config.getLongPref(CONFIG_ERRORED_CACHE_LIFESPAN, DEFAULT_ERRORED_CACHE_LIFESPAN);

                // Unconfigured values fall back to the 60 s lifespan and 5 s refresh interval.
                masterIDQueryCache = new PerishableInMemoryCache<PatientIDPair, PatientIDPairQueryResult>(
                                                                config.getLongPref(CONFIG_CACHE_LIFESPAN, DEFAULT_CACHE_LIFESPAN),
                                                                config.getLongPref(CONFIG_CACHE_REFRESH_INTERVAL, DEFAULT_CACHE_REFRESH_INTERVAL)
                                                                );

                //  Determine which display options have been selected.
                String displayOption = config.getTorvodorServerProperty(CONFIG_MASTER_ID_DISPLAY, DEFAULT_MASTER_ID_DISPLAY);

                logger.info("Master ID display configuration: " + displayOption);
                // Local always wins; otherwise MPI off forces local only; otherwise Master gives
                // master only, while LocalMaster or any unrecognized value gives both. For
                // example, "master" with MPI on sets DISPLAY_LOCAL_ID false and DISPLAY_MASTER_ID
                // true, since the comparison ignores case.
                if (displayOption.equalsIgnoreCase(CONFIG_MASTER_ID_DISPLAY_LOCAL)) {
                        DISPLAY_LOCAL_ID = true;
                        DISPLAY_MASTER_ID = false;
                } else if(!mpiEnabled) {
                        logger.warn("MPI is disabled. Falling back to Master ID display configuration: LOCAL ONLY");
                        DISPLAY_LOCAL_ID = true;
                        DISPLAY_MASTER_ID = false;
                } else {
                        if (displayOption.equalsIgnoreCase(CONFIG_MASTER_ID_DISPLAY_MASTER))
                                DISPLAY_LOCAL_ID = false;
                        else if(displayOption.equalsIgnoreCase(CONFIG_MASTER_ID_DISPLAY_LOCALMASTER))
                                DISPLAY_LOCAL_ID = true;
                        else {
                                logger.warn("Master ID display configuration not recognized. Default to LOCAL + MASTER.");
                                DISPLAY_LOCAL_ID = true;
                        }
                        DISPLAY_MASTER_ID = true;
                }
                // The master issuer is shown only if MPI and its own feature flag are both on;
                // shouldDisplayMasterIPID adds the master-display check on top.
                DISPLAY_MASTER_IPID = mpiEnabled && config.isFeatureOn(CONFIG_MASTER_IPID_DISPLAY);

        }

        public boolean shouldDisplayMasterID() {
                return DISPLAY_MASTER_ID;
        }

        public boolean shouldDisplayLocalID() {
                return DISPLAY_LOCAL_ID;
        }

        public boolean shouldDisplayMasterIPID() {
                return DISPLAY_MASTER_ID && DISPLAY_MASTER_IPID;
        }
        
        /**
         * Cache-only lookup that returns a complete master pair or null: null covers a miss, an
         * ERROR entry, an OK entry with no pair, and a pair missing its pid or ipid. A pair under
         * the master issuer is returned as the same object, not a copy.
         */
        public PatientIDPair getCachedMasterID(PatientIDPair sourcePair) {
                if (masterIPID != null && sourcePair.getIpid().equals(masterIPID)) {
                        return sourcePair;
                }
                PatientIDPairQueryResult cachedEntry;
                synchronized(masterIDQueryCache) {
                        cachedEntry = masterIDQueryCache.get(sourcePair);
                }
                if(cachedEntry != null && cachedEntry.patientIDPair != null && cachedEntry.patientIDPair.ipid != null && cachedEntry.patientIDPair.pid != null) {
                        PatientIDPair cachedIDPair = cachedEntry.patientIDPair;
                        return new PatientIDPair(cachedIDPair);
                } else
                        return null;
        }
        
        /**
         * Unlike getCachedMasterID this keeps the status, so callers can tell a failure from "no
         * master ID"; it returns null only on a cache miss.
         */
        public PatientIDPairQueryResult getCachedMasterIDQueryResult(PatientIDPair sourcePair) {
                if (masterIPID != null && sourcePair.getIpid().equals(masterIPID)) {
                        return new PatientIDPairQueryResult(sourcePair, PatientIDPairQueryResult.STATUS.OK);
                }
                PatientIDPairQueryResult cachedEntry;
                synchronized(masterIDQueryCache) {
                        cachedEntry = masterIDQueryCache.get(sourcePair);
                }
                return cachedEntry != null ? new PatientIDPairQueryResult(cachedEntry) : null;
        }

        /*
         * Given a pid set for a study, requests master pid from server, which returns a callback when found.
         * Master pid request is sensitive to identical pid sets, so duplicate requests should be automatically ignored.
         */
        public void requestMasterID(final PatientIDPair sourcePair, final MasterIDFetchCallback callback) {
                // Master-issuer pairs are answered at once on the caller's thread; every other
                // request runs on a pooled thread, so its callback arrives on that thread instead.
                if (masterIPID != null && sourcePair.getIpid().equals(masterIPID)) {
                        callback.requestComplete(sourcePair);
                        return;
                }
                Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                                // Each pass reads the cache: a hit calls the callback and ends the
                                // task, a miss makes sure a query is in flight and waits for its
                                // answer before reading again.
                                while (!Thread.interrupted()) {
                                        PatientIDPairQueryResult masterIDQueryResult;
                                        synchronized (masterIDQueryCache) {
                                                masterIDQueryResult = masterIDQueryCache.get(sourcePair);
                                        }
                                        // A hit ends the task after one callback call, whatever
                                        // the status, so each request gets at most one answer.
                                        if(masterIDQueryResult != null) {
                                                if(masterIDQueryResult.status.equals(PatientIDPairQueryResult.STATUS.OK)) {
                                                        PatientIDPair masterIDPair = masterIDQueryResult.patientIDPair;
                                                        if (masterIDPair == null) {
                                                                // Callback exceptions are logged and dropped so the
                                                                // task still leaves the loop normally.
                                                                try {
                                                                        callback.requestComplete(null);
                                                                } catch (Exception e) {
                                                                        logger.error("Master ID request callback encounted exception. Pressing on.", e);
                                                                }
                                                        } else {
                                                                try {
                                                                        callback.requestComplete(new PatientIDPair(masterIDPair));
                                                                } catch (Exception e) {
                                                                        logger.error("Master ID request callback encounted exception. Pressing on.", e);
                                                                }
                                                        }
                                                } else if(masterIDQueryResult.status.equals(PatientIDPairQueryResult.STATUS.ERROR)) {
                                                        try {
                                                                callback.requestError();
                                                        } catch (Exception e) {
                                                                logger.error("Master ID request callback encounted exception. Pressing on.", e);
                                                        }
                                                } else {
                                                        logger.error("Cached result found with unknown status! Ignoring.");
                                                }
                                                break;
                                        } else {
                                                // queryMasterID is set only for the thread that
                                                // creates the lock entry for this pair.
                                                boolean queryMasterID = false;
                                                Object activeQueryLock;
                                                // Later requests for the same pair find the existing
                                                // lock and only wait, so one server query serves all
                                                // of them.
                                                synchronized (currentlyActiveQueries) {
                                                        activeQueryLock = currentlyActiveQueries.get(sourcePair);
                                                        if (activeQueryLock == null) {
                                                                activeQueryLock = new Object();
                                                                currentlyActiveQueries.put(sourcePair, activeQueryLock);
                                                                queryMasterID = true;
                                                        }
                                                }
                                                try {
                                                        // queryMasterID only queues the pair in
                                                        // MasterIDQuery and returns, so the lock is held
                                                        // briefly; the answer's notifyAll needs this same
                                                        // lock, which wait releases.
                                                        synchronized (activeQueryLock) {
                                                                if(queryMasterID) {
                                                                        queryMasterID(sourcePair);
                                                                }
                                                                // The one-second timeout bounds each wait; woken by
                                                                // notify or timeout, the loop re-reads the cache,
                                                                // and if the entry is still missing and no lock
                                                                // exists, the next pass sends a new query.
                                                                activeQueryLock.wait(1000);                                                             
                                                        }
                                                } catch (InterruptedException e) {
                                                        // An interrupt ends the task without calling the
                                                        // callback.
                                                        break;
                                                }
                                        }
                                }
                        }
                };
                // The cached pool starts threads as needed and reuses idle ones, so each pending
                // request holds one thread while it waits.
                threadPoolExecutor.execute(runnable);
        }

        /**
         * Hands the pair to MasterIDQuery; its callbacks run on MasterIDQuery's worker thread and
         * turn the answer into a cache entry before waking the threads waiting for this pair.
         */
        private void queryMasterID(final PatientIDPair sourceID) {
                logger.info("Making Master ID Query. Source ID: " + (sourceID == null ? "NULL" : sourceID.toString()));
                query.requestMasterIDQuery(sourceID, new MasterIDQuery.MasterIDQueryCallback() {
					@Override
					public void querySuccessful(PatientIDPair masterID) {
						StringBuilder here = new StringBuilder();
						here.append(" Master ID: ");
						here.append(masterID == null ? "NOT FOUND" : masterID.toString());
						here.append(", Source ID: ");
						here.append(sourceID == null ? "NULL" : sourceID.toString());
						logger.info("Master ID Query was successful." + here);
						
						// With the UK interface on, a master pid that is not ten digits once
						// whitespace is removed is only logged; the value is still cached as
						// received.
						if( (null != masterID) && !StringUtils.isNullOrEmpty(masterID.getPid()) && ClientDisplayUtils.isUkUiEnabled() ) {
							// NHS Number shall not contain any spaces
							String pid = masterID.getPid().replaceAll("\\s", "");
							/* Verify nhsNumberFormat */
							if (!pid.matches("\\d{10}")) {
								logger.warn("Invalid Number format in NHS Number for" + here);
							}
						}
						
						// The query has been sent and a value has been delivered into #querySuccessful.
						final PatientIDPairQueryResult toCache = new PatientIDPairQueryResult(masterID, PatientIDPairQueryResult.STATUS.OK);
						// Caching before notifying matters: woken threads re-read the cache, and
						// finding no entry there they would start a second query for the same
						// pair.
						synchronized (masterIDQueryCache) {
							masterIDQueryCache.put(sourceID, toCache);
						}
						notifyRequestCallers(sourceID);
					}
					@Override
					public void queryFailure() {
						logger.warn("Master ID Query was unsuccessful. Source ID: " + (sourceID == null ? "NULL" : sourceID.toString()));
						// A failure is stored as ERROR with no pair, which readers turn into
						// FAILED or requestError.
						PatientIDPairQueryResult toCache = new PatientIDPairQueryResult(null, PatientIDPairQueryResult.STATUS.ERROR);
						synchronized(masterIDQueryCache) {
							// The errored lifespan (10 s by default, against 60 s for normal
							// results) is passed with this entry.
							masterIDQueryCache.put(sourceID, toCache, ERRORED_CACHE_LIFESPAN);
						}
						notifyRequestCallers(sourceID);
					}
                });
        }

        /**
         * Removing the lock lets the next miss for this pair start a fresh query; notifyAll wakes
         * every thread waiting on it, not just one.
         */
        private void notifyRequestCallers(PatientIDPair sourceID) {
                Object activeQueryLock;
                synchronized(currentlyActiveQueries) {
                        activeQueryLock = currentlyActiveQueries.remove(sourceID);
                }
                if (activeQueryLock != null) {
                        synchronized (activeQueryLock) {
                                activeQueryLock.notifyAll();
                        }
                } else {
                        // The lock is null here if no entry for this pair was in the map at the
                        // time of the answer.
                        logger.error("Active query lock should never be null!!!");
                }
        }

        /* An interface for callbacks to pass through to the server */
        public interface MasterIDFetchCallback {
                /**
                 * Receives a copy of the master pair, or null when the query finished without one;
                 * for a master-issuer pair it receives the source pair itself.
                 */
                public void requestComplete(PatientIDPair masterID);
                /**
                 * Called when the cached result is a failed query.
                 */
                public void requestError();
                public void cancel();
        }
}
