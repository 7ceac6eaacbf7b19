package com.zennerel.dicom.manager;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.CustomCommentHistoryPanel;
import com.torvodor.viewer.synth.ui.VoiceClipDeletionLevel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 *
 * The Class DeleteStudySeries for deleting the Study /Series / Image level AU dicom present in the server.
 *
 */
public class DeleteStudySeries {

    /**
     * The Constant DELETE_STUDY_SERIES_SERVLET_URL.
     */
    private final static String DELETE_STUDY_SERIES_SERVLET_URL = "servlet/"
            + "com.torvodor.servlet.util.DeleteStudySeriesServlet";

    /**
     * Error logger.
     */
    private static final Logger itsLogger = Logger.getLogger(KeyImageManager.class);

    /**
     * Requests the server to delete the given study, series or SOP instance.
     *
     * @param theServerURL            - torvodor ServerURL
     * @param theStudyInstanceUID     the study instance uid
     * @param theSeriesInstanceUID    the series Instance UID, may be null
     * @param theSOPInstanceUID       the sop Instance UID, may be null
     * @return true, if successful
     * @throws Exception if the server URL or the study instance UID is null or empty
     */
    public boolean deleteStudySeriesFromServer(String theServerURL, String theStudyInstanceUID,
            String theSeriesInstanceUID, String theSOPInstanceUID)
            throws Exception {

        // Check for basic validity
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)
                || StringUtils.isNullOrEmpty(theServerURL)) {
            // Rejects the call before any URL is built or any connection is opened, so a missing
            // study UID or server URL never reaches the server.
            throw new Exception("Invalid parameter for constructing "
                    + "delete study series servlet");
        }

        // Starts true and is turned false by any exception while building the URL, connecting,
        // reading or closing. The response body is only logged, so true means the request went
        // through and its reply was read, not what the server reported.
        boolean isPlaceARequest = true;
        try {
            // Built inside the outer try so that an encoding failure in the URL builder is logged
            // and returns false instead of propagating.
            String deleteStudySeriesServeletURL = getDeleteStudySeriesServeletURL(theServerURL, theStudyInstanceUID,
                    theSeriesInstanceUID, theSOPInstanceUID);
            InputStream aStream = null;
            BufferedReader aReader = null;
            try {
                // Get the inputstream and parse results.
                URL aURL = new URL(deleteStudySeriesServeletURL);
                HttpURLConnection aConnection = (HttpURLConnection) aURL.openConnection();
                aConnection.setUseCaches(false);
                aConnection.setDoOutput(false);
                aConnection.setDoInput(true);
                // POST with doOutput false sends no body. All parameters travel in the query
                // string built above.
                aConnection.setRequestMethod("POST");
                // This call sends the request. For HTTP error statuses HttpURLConnection throws an
                // IOException here, which makes the result false.
                aStream = aConnection.getInputStream();

                aReader = new BufferedReader(new InputStreamReader(aStream));
                String str = null;
                // The reply is read to the end, but its lines are only written to the info log.
                while ((str = aReader.readLine()) != null) {
                    if (itsLogger.isInfoEnabled()) {
                        itsLogger.info("Result line: " + str);
                    }
                }
            } catch (Exception anException) {
                isPlaceARequest = false;
                itsLogger.error("Failed to delete key image series.", anException);
            } finally {
                // Closing the reader also closes the wrapped stream. The separate stream close
                // covers the case where the reader was never created.
                if (aReader != null) {
                    try {
                        aReader.close();
                    } catch (Exception anExceptionToIgnore) {
                        // A failed close also reports false, even when the full reply was already
                        // read.
                        isPlaceARequest = false;
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                    }
                }
                if (aStream != null) {
                    try {
                        aStream.close();
                    } catch (Exception anExceptionToIgnore) {
                        itsLogger.error("Failed to delete key image series.", anExceptionToIgnore);
                        isPlaceARequest = false;
                    }
                }
            }
        } catch (Exception anException) {
            isPlaceARequest = false;
            itsLogger.error("Failed to delete key image series.", anException);
        }

        return isPlaceARequest;
    }

    /**
     * Gets the delete study series serevlet url.
     *
     * @param theBaseUrl              - server base url
     * @param theStudyInstanceUID     - The study instance UID
     * @param theSeriesInstanceUID    - The series instance UID
     * @param theSOPInstanceUID       - The SOP instance UID
     * @return - The full delete study series servlet url
     */
    private String getDeleteStudySeriesServeletURL(String theBaseUrl, String theStudyInstanceUID,
            String theSeriesInstanceUID, String theSOPInstanceUID) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        // Append base url, make sure ends with "/"
        stringBuilder.append(theBaseUrl);
        // Example: study "1.2" and series "1.2.3" give
        // "<base>/servlet/com.torvodor.servlet.util.DeleteStudySeriesServlet?studyInstanceUID=1.2&seriesInstanceUID=1.2.3&deleteKeyImage=false".
        if (!theBaseUrl.endsWith("/")) {
            stringBuilder.append("/");
        }

        // Append servlet URL.
        stringBuilder.append(DELETE_STUDY_SERIES_SERVLET_URL);
        stringBuilder.append("?");

        // Append Study Instance UID.
        stringBuilder.append("studyInstanceUID=");
        // Form encoding with UTF-8; dotted numeric UIDs pass through unchanged.
        stringBuilder.append(URLEncoder.encode(theStudyInstanceUID, "UTF-8"));

        // A null UID omits the parameter, but an empty string is still sent as an empty value.
        // Series and SOP UIDs may both be present.
        if (theSeriesInstanceUID != null) {
            stringBuilder.append("&seriesInstanceUID=");
            stringBuilder.append(URLEncoder.encode(theSeriesInstanceUID, "UTF-8"));
        }

        if (theSOPInstanceUID != null) {
            stringBuilder.append("&sopInstanceUID=");
            stringBuilder.append(URLEncoder.encode(theSOPInstanceUID, "UTF-8"));
        }

        // Every request from this class asks the server not to delete key images.
        stringBuilder.append("&deleteKeyImage=");
        stringBuilder.append(URLEncoder.encode("false", "UTF-8"));

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(stringBuilder);
        }

        return stringBuilder.toString();
    }

    /**
     * Delete the AU dicom for the given Study instance UID.
     * <p>
     * Depending on the deletion level, the series or the SOP instance is deleted on the server in the background.
     *
     * @param theStudyInstanceUID the study instance UID
     * @param theSeriesInstanceUID the series instance UID
     * @param theSOPInstanceUID the sop instance UID
     * @param isRequestFromEraseButton flag to indicate that call is initiated from erase button on the panel
     * @param theCustomCommentHistoryPanel the comment history panel whose voice clip comment is deleted
     * @param theVoiceClipsInstance instance of the VIoiceclip to be cleared
     * @param theDeletionProperty the deletion level property
     */
    public void deleteAUInstance(final String theStudyInstanceUID, final String theSeriesInstanceUID,
            final String theSOPInstanceUID, final boolean isRequestFromEraseButton,
            final CustomCommentHistoryPanel theCustomCommentHistoryPanel,
            final VoiceClipsInstance theVoiceClipsInstance,
            final VoiceClipDeletionLevel theDeletionProperty) {
        // Validate the study and series UIDs; the SOP instance UID may be null.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
            // Returns before starting the worker, so neither the voice clips nor the comment panel
            // are touched.
            itsLogger.warn("Unable to delete AU for null StudyInstanceUID");
            return;
        }

        // A series UID is required even for instance-level deletion, though that path never sends
        // it.
        if (StringUtils.isNullOrEmpty(theSeriesInstanceUID)) {
            itsLogger.warn("Unable to delete AU for null SeriesInstance");
            return;
        }
        // Delete the selected AU dicom series from the server
        SwingWorker<Boolean, Void> aWorker = new SwingWorker<Boolean, Void>() {

            // Runs off the event dispatch thread because it makes a blocking network call. Returns
            // null when the level matches neither value or any exception occurs, and done() then
            // does nothing.
            @Override
            public Boolean doInBackground() {
                try {
                    // Levels are compared as case-insensitive strings. A null deletion property
                    // throws here, is caught below, and yields null.
                    if (VoiceClipDeletionLevel.SERIES_LEVEL_DELETION.getDeletionLevel()
                            .equalsIgnoreCase(theDeletionProperty.getDeletionLevel())) {

                        return deleteStudySeriesFromServer(ViewerApplication.getServerRootURL(), theStudyInstanceUID,
                                theSeriesInstanceUID, null);
                    } else if (VoiceClipDeletionLevel.INSTANCE_LEVEL_DELETION.getDeletionLevel()
                            .equalsIgnoreCase(theDeletionProperty.getDeletionLevel())) {
                        return deleteStudySeriesFromServer(ViewerApplication.getServerRootURL(), theStudyInstanceUID,
                                null, theSOPInstanceUID);
                    }
                } catch (Exception theException) {
                    itsLogger.error("Error while creating the AU dicom ");
                }
                return null;
            }

            @Override
            public void done() {
                try {
                    // Null means no request was attempted; false means the request failed.
                    Boolean isAuDeleted = get();
                    if (isAuDeleted != null) {
                        // Local voice-clip state is cleared only after the server request returned
                        // true.
                        if (isAuDeleted && theVoiceClipsInstance != null) {

                            if (VoiceClipDeletionLevel.SERIES_LEVEL_DELETION.getDeletionLevel()
                                    .equalsIgnoreCase(theDeletionProperty.getDeletionLevel())) {
                                theVoiceClipsInstance.clearAll();
                            } else if (VoiceClipDeletionLevel.INSTANCE_LEVEL_DELETION.getDeletionLevel()
                                    .equalsIgnoreCase(theDeletionProperty.getDeletionLevel())) {
                                theVoiceClipsInstance.clearaInstance(theSOPInstanceUID);
                            }
                        }
                        // The comment is removed whenever a request was attempted from the erase
                        // button, whether it returned true or false.
                        if ((null != theCustomCommentHistoryPanel) && isRequestFromEraseButton) {
                            theCustomCommentHistoryPanel.deleteVoiceClipComment();
                        }
                    }
                } catch (Exception theException) {
                    itsLogger.error("Failed to open the Voice clip dialog.", theException);
                }
            }
        };
        // Returns at once; the caller learns nothing of the outcome.
        aWorker.execute();

    }

}
