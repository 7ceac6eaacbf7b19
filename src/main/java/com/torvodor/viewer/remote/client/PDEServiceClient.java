/*
 * Reads patient and study information, submits patient, study and SUV update requests, and asks
 * about pending or past PDE updates through a PDEService proxy. The submit methods validate
 * required arguments locally and throw IllegalArgumentException before any remote call, so input
 * that fails a check never reaches the service. The two history methods bypass the proxy and issue
 * a plain HTTP GET to a servlet under the inherited itsServerURL, returning the reply body as a
 * string. The modality methods turn the service's lists into sets, and the update-time check picks
 * its date formatting through UIUtilities.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.ui.UIUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PDEServiceClient extends WebServiceProxyClient
{
    /**
     * Created by a field initializer after the superclass constructor has run, so every method
     * below can use it.
     */
    private final PDEService itsPDEService = instantiateProxy(PDEService.class, true);

    public PDEServiceClient(ServerContext theServerContext)
    {
        super(theServerContext);
    }

    /**
     * @see PDEService#getPatientByPatientId(String, String, String)
     */
    public PatientInfo getPatientByPatientId(String studyInstanceUid, String patientId, String ptIdIssuer) throws Exception
    {
        return itsPDEService.getPatientByPatientId(studyInstanceUid, patientId, ptIdIssuer);
    }

    /**
     * @see PDEService#getStudy(String)
     */
    public StudyInfo getStudy(String studyInstanceUid) throws Exception
    {
        return itsPDEService.getStudy(studyInstanceUid);
    }

    /**
     * @see PDEService#getStudies(List)
     */
    public List<StudyInfo> getStudies(List<String> studyInstanceUid) throws Exception
    {
        // The list of UIDs goes to the service as given; an empty or null list is not intercepted
        // here.
        return itsPDEService.getStudies(studyInstanceUid);
    }

    /**
	 * @see PDEService#submitUpdatePatientRequest(PatientInfo, String, String)
	 */
    public void submitUpdatePatientRequest(PatientInfo patient, String reasonForChange, String operator) throws Exception
    {
        // Checks run in order (patient, its id, then the reason), and the first failure throws
        // before the service is called; operator and the issuer of the id are not checked here,
        // unlike in patientUpdateRequestForOrderAndReport.
        if (patient == null)
            throw new IllegalArgumentException("Missing patient to update!");
        if (patient.getPatientId() == null || patient.getPatientId().isEmpty())
            throw new IllegalArgumentException("Missing id of a patient to update!");
        if (reasonForChange == null || reasonForChange.isEmpty())
            throw new IllegalArgumentException("Missing reason for change!");
        itsPDEService.submitUpdatePatientRequest(patient, reasonForChange, operator);
    }

    /**
	 * @see PDEService#submitStudyUpdateRequest(String, String, String, String, String, String, String, String, String, String, String, String, String, String)

	 */
    public void submitStudyUpdateRequest(String studyInstanceUid, String patientName, String patientId, String ptIDIssuer, String patientDob, 
    		String patientSex, String accession, String studyDate, String studyDescription, String patientAge, String referPhysician, 
    		String institution, String operator, String reason) throws Exception
    {
        // Only the UID, name, id, issuer and reason are required, and an empty string fails the
        // same way as null; the other nine strings, operator included, may be null or empty and go
        // to the service as they are.
        if(studyInstanceUid == null || studyInstanceUid.isEmpty())
            throw new IllegalArgumentException("Study Instance UID is missing!");
        if(patientName == null || patientName.isEmpty())
            throw new IllegalArgumentException("Patient name is missing!");
        if(patientId == null || patientId.isEmpty())
            throw new IllegalArgumentException("Patient Id is missing!");
        if(ptIDIssuer == null || ptIDIssuer.isEmpty())
            throw new IllegalArgumentException("Issuer of patient id is missing!");
        if(reason == null || reason.isEmpty())
            throw new IllegalArgumentException("Reason for change is missing!");
        itsPDEService.submitStudyUpdateRequest(studyInstanceUid, patientName, patientId, ptIDIssuer, patientDob, patientSex, accession, studyDate, studyDescription, patientAge, referPhysician, institution, operator, reason);
    }  

    /**
	 * @see PDEService#submitSUVUpdateRequest(String, String, String, String)

	 */
    public void submitSUVUpdateRequest(String studyInstanceUid, String patientSex, String patientSize, String patientWeight) throws Exception
    {
        // Only the study UID is required; sex, size and weight are sent unchecked, so any of them
        // may be null.
        if(studyInstanceUid == null || studyInstanceUid.isEmpty())
            throw new IllegalArgumentException("Study Instance UID is missing!");
       
        itsPDEService.submitSUVUpdateRequest(studyInstanceUid, patientSex, patientSize, patientWeight);
    }
    
    /**
	 * @see PDEService#patientUpdateRequestForOrderAndReport(PatientInfo, String, String, boolean)
	 */
    public void patientUpdateRequestForOrderAndReport(PatientInfo patient, String reasonForChange, String operator, boolean isUpdateOrderAndReport) throws Exception
    {
        // Same checks as submitUpdatePatientRequest plus a required issuer of the patient id; for
        // example, a patient with its id set but a null issuer fails here before any remote call.
        if (patient == null)
            throw new IllegalArgumentException("Missing patient to update!");
        if (patient.getPatientId() == null || patient.getPatientId().isEmpty())
            throw new IllegalArgumentException("Missing id of a patient to update!");
        if (patient.getPtIdIssuer() == null || patient.getPtIdIssuer().isEmpty())
            throw new IllegalArgumentException("Missing issuer of patient id to update!");
        if (reasonForChange == null || reasonForChange.isEmpty())
            throw new IllegalArgumentException("Missing reason for change!");
        itsPDEService.patientUpdateRequestForOrderAndReport(patient, reasonForChange, operator, isUpdateOrderAndReport);
    }

    /**
     * @see PDEService#studyUpdateRequestForOrderAndReport(String, String, String, String, String, String, String, String, String, String, String, String, String, String, boolean)
     */
    public void studyUpdateRequestForOrderAndReport(String studyInstanceUid, String patientName, String patientId, String ptIdIssuer, String patientDob, 
    		String patientSex, String accession, String studyDate, String studyDescription, String patientAge, String referPhysician, 
    		String institution, String operator, String reason, boolean isUpdateOrderAndReport) throws Exception
    {
        // Requires the same five values as submitStudyUpdateRequest; the extra boolean is
        // forwarded as is.
        if(studyInstanceUid == null || studyInstanceUid.isEmpty())
            throw new IllegalArgumentException("Study Instance UID is missing!");
        if(patientName == null || patientName.isEmpty())
            throw new IllegalArgumentException("Patient name is missing!");
        if(patientId == null || patientId.isEmpty())
            throw new IllegalArgumentException("Patient Id is missing!");
        if(ptIdIssuer == null || ptIdIssuer.isEmpty())
            throw new IllegalArgumentException("Issuer of patient id is missing!");
        if(reason == null || reason.isEmpty())
            throw new IllegalArgumentException("Reason for change is missing!");
        itsPDEService.studyUpdateRequestForOrderAndReport(studyInstanceUid, patientName, patientId, ptIdIssuer, patientDob, patientSex, accession, studyDate, studyDescription, patientAge, referPhysician, institution, operator, reason, isUpdateOrderAndReport);
    }
    
    public String getPdeHistory(String studyInstanceUID) throws Exception {
        // StringUtils.isNullOrEmpty rejects empty UIDs as well as null ones.
        if (StringUtils.isNullOrEmpty(studyInstanceUID)) {
            throw new IllegalArgumentException("studyInstanceUID cannot be null.");
        }
        // The UID is URL-encoded as UTF-8 before going into the query string; a UID such as
        // 1.2.840 has only digits and dots, which URLEncoder leaves unchanged, giving
        // suid=1.2.840.
        String args = "suid=" + URLEncoder.encode(studyInstanceUID, "UTF-8");
        return invokePDEHistoryServlet(args);
    }
    
    public String getLatestAttributeModifications(String studyInstanceUID) throws Exception {
        if (StringUtils.isNullOrEmpty(studyInstanceUID)) {
            throw new IllegalArgumentException("studyInstanceUID cannot be null.");
        }
        // Same query as getPdeHistory with getlatest=true appended, for example
        // suid=1.2.840&getlatest=true, so both methods call one servlet and differ only in this
        // parameter.
        String args = "suid=" + URLEncoder.encode(studyInstanceUID, "UTF-8") + "&getlatest=true";
        return invokePDEHistoryServlet(args);
    }
   
    private String invokePDEHistoryServlet(String args) throws Exception {
        // The servlet path is appended directly to itsServerURL, so that value must end with a
        // slash for the path to form, and args must already be encoded.
        URL url = new URL(itsServerURL+"servlet/com.torvodor.pdelogger.PDEHistoryServlet?"+args);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // HttpURLConnection.getInputStream throws IOException on an error response, so a failed
        // request surfaces as an exception, not an empty string. The reader decodes the reply as
        // UTF-8, whatever the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        // Reads in 1024-character chunks until read returns -1 at end of stream; read on a
        // non-empty buffer blocks until at least one character arrives, so the loop does not stop
        // early on a zero count.
        char buffer[] = new char[1024];
        StringBuilder builder = new StringBuilder();
        int bytesRead = 0;
        while((bytesRead = reader.read(buffer)) > 0) {
            builder.append(buffer, 0, bytesRead);
        }
        return builder.toString();
    }
    
    
    /**
     * Get the updated patient information.
     * @param theStudyInstanceUId	study instance uid
     * @param theNewPatientId		new patient id
     * @param theNewPtIdIssuer		patient id issuer
     * @param theNewAccessionNumber	accession number
     * @return	Updated patient information
     */
	public PatientDataEditInfo getPatientDataEditInfo(String theStudyInstanceUId,
			String theNewPatientId, String theNewPtIdIssuer,
			String theNewAccessionNumber)
	{
		// Passes the study UID and the new id, issuer and accession straight to the service with
		// no checks; the result is returned as received.
		PatientDataEditInfo aPatientDataEditInfo = itsPDEService.getPatientDataEditInfo(theStudyInstanceUId, theNewPatientId, theNewPtIdIssuer, theNewAccessionNumber);
		return aPatientDataEditInfo;
	}

    public Set<String> getSeriesModalities(String studyInstanceUid) {
        // Only null is rejected; an empty UID goes through to the service.
        if(studyInstanceUid == null) {
            throw new IllegalArgumentException("Study Instance Uid cannot be null!");
        }
        List<String> modalities = itsPDEService.getSeriesModalities(studyInstanceUid);
        // Copying into a HashSet drops duplicates and ordering: a reply of CT, CT, SR becomes the
        // set {CT, SR}.
        Set<String> res = new HashSet<String>();
        res.addAll(modalities);
        return res;
    }
    
    public Set<String> getNonImageSeriesModalities(String studyInstanceUid) {
        if(studyInstanceUid == null) {
            throw new IllegalArgumentException("Study Instance Uid cannot be null!");
        }
        // Same conversion as getSeriesModalities, applied to the non-image modality list.
        List<String> modalities = itsPDEService.getNonImageSeriesModalities(studyInstanceUid);
        Set<String> res = new HashSet<String>();
        res.addAll(modalities);
        return res;
    }

	/**
	 * @see PDEService#isPatientStudyUpdatedAfterDateTime(String, String)
	 */
	public boolean isPatientStudyUpdatedAfterDateTime(Date theTime, String theStudyInstanceUid)
			throws Exception
	{
        boolean isStudyUpdated = false;
	    // The time is checked before the UID, so when both are null the message names the time.
	    if(theTime == null)
            throw new IllegalArgumentException("Time cannot be null!");
        if(theStudyInstanceUid == null)
            throw new IllegalArgumentException("Study Instance Uid cannot be null!");
        
        // When UIUtilities returns a server timestamp format, the date is formatted with
        // getStringFromDateUsingServerTimezone, otherwise with getStringFromDate; either way the
        // service receives a string, not a Date.
        if(UIUtilities.getServerTimeStampTLFormat() != null) {
        	isStudyUpdated = itsPDEService.isPatientStudyUpdatedAfterDateTime(UIUtilities.getStringFromDateUsingServerTimezone(theTime), theStudyInstanceUid);
    	} else {
    		isStudyUpdated = itsPDEService.isPatientStudyUpdatedAfterDateTime(UIUtilities.getStringFromDate(theTime), theStudyInstanceUid);
    	}
        
        return isStudyUpdated;
	}
	
	public boolean hasPendingStudyPatientUpdateCommand(String theStudyInstanceUID){
		// Rejects only null; the service's boolean is returned unchanged.
		if(theStudyInstanceUID == null){
            throw new IllegalArgumentException("Study Instance Uid cannot be null!");
        }
		return itsPDEService.hasPendingStudyPatientUpdateCommand(theStudyInstanceUID);
	}
	
	public String isPatientExist(String thePatientName, String theMRN, String theIPID, String theSourceStudyInstanceUID){
		// Returns the service's string reply as is, with none of the four arguments checked.
		return itsPDEService.isPatientExist(thePatientName, theMRN, theIPID, theSourceStudyInstanceUID);
	}
}
