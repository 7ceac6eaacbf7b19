package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class will upload/download voice clip
 *
 */
public class VoiceClipServiceClient {
    /**
     * The servlet path is appended directly to this URL, so the server URL must end with a slash.
     */
    private final String itsServerURL;

    public VoiceClipServiceClient(ServerContext theServerContext) {
        this.itsServerURL = theServerContext.getServerUrl();
    }

    /**
     * getVoiceClip allows to get the voice clip against studyinstance uid from server
     *
     * @param studyInstanceUid
     * @param clipId
     * @return String
     * @throws IOException
     */
    public String getVoiceClip(String studyInstanceUid, int clipId) throws IOException {
        if (studyInstanceUid == null || studyInstanceUid.isEmpty()) {
            throw new IllegalArgumentException("Study Instance uid is missing!");
        }
        // Values go into the query string as they are, e.g. UID "1.2.3" and clip 2 give
        // "servlet/com.torvodor.servlet.util.GetVoiceClip?studyinstanceUID=1.2.3&CLIPNUMBER=2".
        URL url = new URL(itsServerURL + "servlet/com.torvodor.servlet.util.GetVoiceClip?studyinstanceUID=" + studyInstanceUid + "&CLIPNUMBER=" + clipId);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        StringBuffer buf = new StringBuffer();
        // An HTTP error status makes getInputStream throw IOException, so the caller gets an
        // exception instead of text. The body is decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        char[] buffer = new char[1024]; // read 1k chunks
        int bytesRead = 0;
        // read returns -1 at end of stream, which ends the loop.
        while ((bytesRead = reader.read(buffer)) > 0) {
            buf.append(buffer, 0, bytesRead);
        }

        return buf.toString();
    }

    /**
     * saveVoiceClip allows to Upload the voice clip on server against studyinstanceUID
     *
     * @param studyInstanceUid
     * @param fileLength
     * @param fileExt
     * @return String -status of operation
     * @throws IOException
     */
    public String saveVoiceClip(String studyInstanceUid, int clipId, int fileLength, String fileExt) throws IOException {
        if (studyInstanceUid == null || studyInstanceUid.isEmpty()) {
            throw new IllegalArgumentException("Study Instance uid is missing!");
        }
        // Only the clip number, length and extension are sent, as GET query parameters, and no
        // body is written. E.g. "1.2.3", 1, 2048, "wav" give
        // "...SaveVoiceClip?STUDYINSTANCEUID=1.2.3&CLIPNUMBER=1&FILELENGTH=2048&FILEEXT=wav". The
        // response text is returned as the status.
        URL url = new URL(itsServerURL + "servlet/com.torvodor.servlet.util.SaveVoiceClip?STUDYINSTANCEUID=" + studyInstanceUid
                + "&CLIPNUMBER=" + clipId + "&FILELENGTH=" + fileLength + "&FILEEXT=" + fileExt);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        StringBuffer buf = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        char[] buffer = new char[1024]; // read 1k chunks
        int bytesRead = 0;
        while ((bytesRead = reader.read(buffer)) > 0) {
            buf.append(buffer, 0, bytesRead);
        }

        return buf.toString();
    }
}
