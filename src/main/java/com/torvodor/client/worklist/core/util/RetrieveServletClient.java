/*
 * Builds lists of study retrieval requests and posts them to a retrieve servlet on the server
 * given at construction. The three public entry points build requests from study UIDs, from one
 * patient identity or from RetrievableExam objects. Each of them funnels into sendRetrieveRequest,
 * which fills in missing reasons, serializes the requests, posts them and deserializes the reply.
 * Empty input and any failure both come back as null, not as an exception.
 */
package com.torvodor.client.worklist.core.util;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.StringUtils;
import com.zennerel.studyretrieve.RetrieveReason;
import com.zennerel.studyretrieve.RetrieveRequest;
import com.zennerel.studyretrieve.RetrieveResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class RetrieveServletClient {

    private static final Logger logger =
            Logger.getLogger(RetrieveServletClient.class);

    private final String serverURL;

    public RetrieveServletClient(final String serverURL) {
        super();
        if (serverURL == null || !serverURL.endsWith("/")) {
            this.serverURL = (serverURL == null) ? "" : serverURL + "/";
        } else {
            this.serverURL = serverURL;
        }
    }

    /**
     * Submit a list of study instance uids to the server.
     *
     * @param studyInstanceUIDs
     *            a list of study instance UIDs
     * @return the response for the retrieve request.
     */
    public RetrieveResponse requestBasicRetrieval(final Collection<String> studyInstanceUIDs) {
        // A null or empty collection returns null without contacting the server.
        if (studyInstanceUIDs != null && !studyInstanceUIDs.isEmpty()) {
            final List<RetrieveRequest> requests = buildRetrieveRequest(studyInstanceUIDs);
            return sendRetrieveRequest(requests);
        }
        return null;
    }

    /**
     * Submit a request for retrieval of the specified patient.
     *
     * @param patientId
     *            the patient id must not be null.
     * @param ptIdIssuer
     *            the patient id issuer must not be null.
     * @param patientName
     *            the patient name may be null.
     * @return the response from the server.
     */
    public RetrieveResponse requestBasicRetrieval(final String patientId,
            final String ptIdIssuer,
            final String patientName) {
        RetrieveResponse response = null;
        // Both the patient id and the issuer must be non-empty, or null is returned with no
        // request sent; the patient name is passed through even when null.
        if (!StringUtils.isNullOrEmpty(patientId) && (!StringUtils.isNullOrEmpty(ptIdIssuer))) {
            final RetrieveRequest request = new RetrieveRequest();
            request.setPatientID(patientId);
            request.setPtIDIssuer(ptIdIssuer);
            request.setPatientName(patientName);
            response = sendRetrieveRequest(Arrays.asList(request));
        }
        return response;
    }

    /**
     * Perform retrieval by building retrieve requests from RetrievableExam objects.
     *
     * @param exams
     *            a collection of {@linkplain RetrievableExam} objects.
     * @return the response from the server.
     */
    public RetrieveResponse requestRetrieval(final Collection<RetrievableExam> exams) {
        if (exams != null && !exams.isEmpty()) {
            final List<RetrieveRequest> requests = new ArrayList<RetrieveRequest>();
            for (final RetrievableExam exam : exams) {
                final RetrieveRequest request = createRetrieveRequest(exam);
                requests.add(request);
            }
            return sendRetrieveRequest(requests);
        }
        return null;
    }

    /**
     * Every exam request is marked high priority. The AE title comes from the exam's retrieve AE
     * titles string, added whole without splitting. Only when that is empty is the data source
     * name used instead, with a leading "DICOM:" removed and whitespace trimmed, so "DICOM:PACS1 "
     * gives "PACS1". With neither value present, no AE title is added.
     */
    private RetrieveRequest createRetrieveRequest(final RetrievableExam exam) {
        final RetrieveRequest request = new RetrieveRequest();
        request.setStudyUid(exam.getStudyInstanceUID());
        request.setAccessionNumber(exam.getAccessionNumber());
        request.setPatientName(exam.getPatientName());
        request.setPatientID(exam.getPatientID());
        request.setPtIDIssuer(exam.getPtIDIssuer());
        request.setHighPriority(true);
        final String retrieveAETitles = exam.getRetrieveAETitles();
        if (!StringUtils.isNullOrEmpty(retrieveAETitles)) {
            request.addAeTitle(retrieveAETitles);
        } else {
            String dataSourceName = exam.getDataSourceName();
            if (!StringUtils.isNullOrEmpty(dataSourceName)) {
                if (dataSourceName.toUpperCase().startsWith("DICOM:")) {
                    dataSourceName = dataSourceName.replaceFirst("DICOM:", "");
                }
                request.addAeTitle(dataSourceName.trim());
            }
        }
        return request;
    }

    /**
     * Send the retrieve requests to the server.
     *
     * @param requests
     *            the requests to send to the server.
     */
    private RetrieveResponse sendRetrieveRequest(final List<RetrieveRequest> requests) {
        // Only requests whose reason is still null get Manual, so a reason set by a caller is
        // kept.
        for (final RetrieveRequest request : requests) {
            if (request.getRetrieveReason() == null) {
                request.setRetrieveReason(RetrieveReason.Manual);
            }
        }
        final String requestBody = encodeRequest(requests);

        final String urlSpec =
                serverURL + "/servlet/com.zennerel.pacs.retriever.RetrieveServlet";
        HttpMessage.HTTPReturn result = null;
        try {
            final URL url = new URL(urlSpec);
            result =
                    HttpMessage.sendPost(url, requestBody);
            // A null reply from the post is returned as null before any deserialization is tried.
            if (result == null) {
                return null;
            }
            final String encodedResponse = result.getData();
            final RetrieveResponse response =
                    (RetrieveResponse) MPDeserializer.deserialize(encodedResponse,
                            RetrieveResponse.class);
            return response;
        } catch (final Exception e) {
            logger.error("Could not process the retrieve request.", e);
        }
        return null;
    }

    private String encodeRequest(final List<RetrieveRequest> requests) {
        // The list is converted to an array so that the whole batch is serialized as a single
        // array value.
        final RetrieveRequest[] requestsArray = requests.toArray(new RetrieveRequest[0]);
        final String encodedRequest =
                MPSerializer.serialize(requestsArray);
        return encodedRequest;
    }

    /**
     * Each request carries only its study UID, one request per UID in iteration order; its reason
     * is set to Manual later, in sendRetrieveRequest.
     */
    private List<RetrieveRequest> buildRetrieveRequest(final Collection<String> studyInstanceUIDs) {
        final List<RetrieveRequest> requests = new ArrayList<RetrieveRequest>();
        for (final String suid : studyInstanceUIDs) {
            final RetrieveRequest request = new RetrieveRequest();
            request.setStudyUid(suid);
            requests.add(request);
        }
        return requests;
    }

}
