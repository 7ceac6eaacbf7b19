/*
 * Sends DICOM query requests as plain HTTP GETs to the server host on a separate port, without a
 * web-service proxy, and returns the response body as text. The port starts at 11099 and can be
 * changed through the synchronized accessors from any thread. Each query reads the port once while
 * building its URL. A main method runs one sample C-FIND request against a fixed host.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.remote.server.ServerContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service Client for DICOMQueryService.
 */
public class DicomQueryServiceClient {
	
    /**
     * Taken from the server context once at construction; the port is appended straight after it,
     * so it must end with the host name and carry no path or port of its own.
     */
    private final String itsServerURL;
    private int itsRemotePort;
    
    public DicomQueryServiceClient(ServerContext theServerContext) {
        itsServerURL = theServerContext.getServerUrl();
        setRemotePort(11099);
    }

	public synchronized int getRemotePort() {
		return itsRemotePort;
	}

	public synchronized void setRemotePort(int remotePort) {
		this.itsRemotePort = remotePort;
	}
	
    public String dicomQuery(String request, String format, String hostAETitle, String targetAETitle, 
    		String studyInstanceUid, String accessionNumber, String patientName, String patientId, String ptIdIssuer) throws IOException {
    	// A null or empty request is rejected with IllegalArgumentException before any connection
    	// is made.
    	if (request != null && !request.isEmpty()) {
	        // Null parameters are left out entirely, and values are URL-encoded as UTF-8. For example,
	        // request "CFIND" with hostAETitle "WS" and all else null gives
	        // "<serverUrl>:11099/dicomQuery?request=CFIND&hostAETitle=WS".
	        URL url = new URL(itsServerURL + ":" + getRemotePort() + "/dicomQuery?" + 
	        		(request != null? "request=" + URLEncoderUTF8.encode(request) : "") +
	        		(format != null? "&format=" + URLEncoderUTF8.encode(format) : "") + 
	        		(hostAETitle != null? "&hostAETitle=" + URLEncoderUTF8.encode(hostAETitle) : "") + 
	        		(targetAETitle != null? "&targetAETitle=" + URLEncoderUTF8.encode(targetAETitle) : "") + 
	        		(studyInstanceUid != null? "&studyInstanceUid=" + URLEncoderUTF8.encode(studyInstanceUid) : "") + 
	        		(accessionNumber != null? "&accessionNumber=" + URLEncoderUTF8.encode(accessionNumber) : "") + 
	        		(patientName != null? "&patientName=" + URLEncoderUTF8.encode(patientName) : "") + 
	        		(patientId != null? "&patientId=" + URLEncoderUTF8.encode(patientId) : "") + 
	        		(ptIdIssuer != null? "&ptIdIssuer=" + URLEncoderUTF8.encode(ptIdIssuer) : ""));
	     
	        // Reading works as in the access-control client: an HTTP error status raises
	        // IOException from getInputStream, and the body is decoded with the platform default
	        // charset in 1024-char chunks.
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        StringBuffer buf = new StringBuffer();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        char[] buffer = new char[1024];
	        int bytesRead = 0;
	        while ((bytesRead = reader.read(buffer)) > 0) {
	            buf.append(buffer, 0, bytesRead);
	        }
	        return buf.toString();
    	}
    	else {
    		throw new IllegalArgumentException("Request is missing!");
    	}
    }
	
	/**
	 * Sends a sample C-FIND query and prints the response.
	 */
	public static void main(String[] args) throws Exception {
		DicomQueryServiceClient client = new DicomQueryServiceClient(new ServerContext("viewerhost.example"));
		
		String res = client.dicomQuery("CFIND", null, "WORKSTATION", "viewerhost.example", "123", null, null, null, null);
		
		System.out.println(res);
	}

}
