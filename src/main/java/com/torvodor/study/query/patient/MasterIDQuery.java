/*
 * Batches master ID lookups for source patient ID pairs and sends each batch to the server as one
 * POST. Callers queue a pair with a callback through requestMasterIDQuery; a daemon thread started
 * by the constructor waits for queued pairs, takes the whole pending map at once and clears it.
 * Pairs lacking a pid or issuer are answered locally with NOT_AVAILABLE values, the rest are
 * serialized, posted and matched back to their callbacks by source pair. If building, sending or
 * parsing the request throws, every callback in the batch gets queryFailure.
 */
package com.torvodor.study.query.patient;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.util.MasterIDQueryResponse;
import com.zennerel.util.PatientIDPair;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MasterIDQuery {
        private static final Logger logger = Logger.getLogger( MasterIDQuery.class );
        private static final String ENDPOINT = "/servlet/com.torvodor.servlet.util.MasterIDQuery";
        private final String ENDPOINT_URL;

        /**
         * Callback for async methods
         */
        public static interface MasterIDQueryCallback {
                void querySuccessful(PatientIDPair masterID);
                void queryFailure();
        }

        /**
         * Pending pairs waiting for the next batch, guarded by this map's own monitor, which also
         * serves for the worker's wait and notify. Queuing a pair already pending replaces its
         * callback, so only the later one is called.
         */
        private final Map<PatientIDPair, MasterIDQueryCallback> requests = new HashMap<PatientIDPair, MasterIDQueryCallback>();
        /**
         * The single worker thread; every query callback runs on it.
         */
        private final Thread executor;

        /*
         * Wrapper list of the source PatientIDPairs sent to the server.
         * A wrapper class is needed to avoid type erasure, e.g. this would be casted to an ArrayList otherwise.
         * MPSerializer automatically induces the type structure of the class.
         */
        public static class PIDList extends ArrayList<PatientIDPair> {
                public PIDList() {}
                public PIDList(Set<PatientIDPair> patientPairs) {
                        super(patientPairs);
                }
        }

        /*
         * For the reasons explained above, this wrapper class receives the deserialized query responses.
         */
        public static class MasterIDList extends ArrayList<MasterIDQueryResponse> {}

        public MasterIDQuery() {
                this(ViewerApplication.getServerRootURL());
        }

        /**
         * A null base becomes empty, and a slash is added to the end of the base before the
         * endpoint path is appended.
         */
        public MasterIDQuery(String serverURLBase) {
                if (serverURLBase == null) {
                        serverURLBase = "";
                }
                if (!serverURLBase.endsWith("/")) {
                        serverURLBase += "/";
                }
                ENDPOINT_URL = serverURLBase + ENDPOINT;
                // Started here, so each instance gets its own worker at once; as a daemon it does
                // not keep the JVM alive.
                executor = new Thread(executorLoop);
                executor.setDaemon(true);
                executor.start();
        }

        /*
         * Adds a source pair into the polling queue.
         * The caller must defer to a callback to obtain the resulting object.
         */
        public void requestMasterIDQuery(PatientIDPair sourcePair, MasterIDQueryCallback callback) {
                // A null pair or callback is dropped without any callback being called.
                if (sourcePair == null || callback == null) {
                        return;
                }
                synchronized (requests) {
                        // The worker waits only while the map is empty, so only the first pair of
                        // a new batch needs to wake it; later pairs just join the pending map.
                        if (requests.isEmpty()) {
                                requests.put(sourcePair, callback);
                                requests.notifyAll();
                        } else {
                                requests.put(sourcePair, callback);
                        }
                }
        }

        private final Runnable executorLoop = new Runnable() {
                @Override
                public void run() {
                        while (!Thread.interrupted()) {
                                getAndDispatchMasterIDs();
                        }
                }
        };

        /**
         * Handles one batch: blocks until at least one pair is pending, then queries and
         * dispatches everything queued up to that moment.
         */
        private void getAndDispatchMasterIDs() {

                // Grab current state of requests then clear dictionary.
                final HashMap<PatientIDPair, MasterIDQueryCallback> toQuery = new HashMap<PatientIDPair, MasterIDQueryCallback>();
                synchronized (requests) {
                        // The loop re-checks after each wake, since wait can return without a new
                        // entry.
                        while (requests.isEmpty()) {
                                try {
                                        requests.wait();
                                } catch (InterruptedException e) {
                                        // Terminate gracefully
                                        return;
                                }
                        }
                        // Copying and clearing under the lock lets new requests collect for the
                        // next batch while this one's POST is under way.
                        toQuery.putAll(requests);
                        requests.clear();
                }

                // For example, a batch of three pairs where one has an empty pid posts two pairs
                // and answers the third locally.
                PIDList pids = new PIDList(toQuery.keySet());
                MasterIDList resultPIDList;
                MasterIDList noPIDList = new MasterIDList();
                Iterator<PatientIDPair> pit = pids.iterator();
                while ( pit.hasNext() ) {
                        PatientIDPair pid = pit.next();
                        // Pairs missing a pid or issuer are taken out of the POST and given a
                        // NOT_AVAILABLE master pair, so their callbacks see a success rather than
                        // a failure.
                        if ( StringUtils.isNullOrEmpty( pid.getIpid() ) || StringUtils.isNullOrEmpty( pid.getPid() ) ) {
                                MasterIDQueryResponse resp = new MasterIDQueryResponse();
                                resp.masterPair = new PatientIDPair(MasterIDManager.NOT_AVAILABLE, MasterIDManager.NOT_AVAILABLE);
                                resp.sourcePair = pid;
                                noPIDList.add(resp);
                                pit.remove();
                        }
                }

                String jsonBody = null;
                try {
                		// When every pair was answered locally the server is not called.
                		if( !pids.isEmpty() ) {
                			jsonBody = MPSerializer.serialize(pids);
                			logger.info("Pooled Master ID Query call with body " + jsonBody);

                			// Create and send request
                			final URL destination = new URL(ENDPOINT_URL);
                			final HttpMessage.HTTPReturn httpReturn = HttpMessage.sendPost( destination, jsonBody );

                			// The response body is read as a list of source and master pair
                			// responses, which need not follow the order of the pairs sent.
                			resultPIDList = (MasterIDList) MPDeserializer.deserialize(httpReturn.getData(), MasterIDList.class);
                		}else {
                            resultPIDList = new MasterIDList();
                			logger.info("the pids are empty. set master id pair to be empty, and no need to call server. ");
                		}
                		// Local answers are appended so the same loop dispatches them with the
                		// server's answers.
                		resultPIDList.addAll(noPIDList);

                        // Invoke callbacks as needed
                        for ( MasterIDQueryResponse resp : resultPIDList) {
                                PatientIDPair sourcePair = resp.sourcePair;
                                PatientIDPair masterPair = resp.masterPair;

                                // A response without a source pair cannot be matched and is
                                // skipped.
                                if ( sourcePair == null ) {
                                        continue;
                                }

                                // Lookup by source pair relies on PatientIDPair's equals and
                                // hashCode; a response for a pair not in this batch finds no
                                // callback and is ignored.
                                MasterIDQueryCallback callback = toQuery.get(sourcePair);
                                if (callback != null ) {
                                        try {
                                                // If masterPair == null, interpret this to mean the request was unsuccessful.
                                                if (masterPair != null) {
                                                        callback.querySuccessful(masterPair);
                                                } else {
                                                        callback.queryFailure();
                                                }
                                        } catch (Exception e) {
                                                logger.error("Master ID query callback encounted exception. Pressing on.", e);
                                        }
                                }
                        }
                } catch (Exception e) {
                        // Reaching here means building, sending or parsing the request threw, so
                        // every callback in the batch is told of failure; callback exceptions are
                        // logged and the rest are still called.
                        logger.error("Master ID Query POST request resulted in exception. Request body was " + (jsonBody == null ? "null" : jsonBody), e);
                        // Inform callbacks of failure
                        Iterator<MasterIDQueryCallback> iter = toQuery.values().iterator();
                        while (iter.hasNext()) {
                                MasterIDQueryCallback callback = iter.next();
                                try {
                                        callback.queryFailure();
                                } catch (Exception ce) {
                                        logger.error("Master ID query callback encounted exception. Pressing on.", ce);
                                }
                        }
                }
        }
}
