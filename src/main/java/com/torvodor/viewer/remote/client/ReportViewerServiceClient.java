/*
 * Wraps a web-service proxy for report lookups, created once in the constructor through
 * instantiateProxy and shared by the proxy-backed methods. Most of these methods replace a null
 * issuer or accession with an empty string before the call, while patientId is forwarded as given.
 * Where a call catches Exception_Exception, it rethrows it as a RemoteException that carries only
 * the exception's text. One getReports overload skips the proxy and reads a report page over plain
 * HTTP from the server base URL. Unconverted structured reports arrive as SrModelDto objects, and
 * a private mapper copies them field by field into SRModel instances.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.util.URLEncoderUTF8;
import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.dicom.model.SRModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ReportViewerServiceClient extends WebServiceProxyClient {

    /**
     * Assigned once in the constructor and used by every method here except the four-argument
     * getReports, which goes over HTTP instead.
     */
    private final ReportViewerService itsReportViewerService;

    public ReportViewerServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsReportViewerService = instantiateProxy(ReportViewerService.class, true);
    }

    @SuppressWarnings("deprecation")
    public List<Observation> getReportsByAccessionNumber(String accessionNumber) throws RemoteException {
        List<Observation> observations = null;

        //rewrapping the service exception into a RemoteException

        try {
        	
        	// A null accession number is sent as an empty string, so the service never receives
        	// null for this argument.
        	if (accessionNumber == null){
        		accessionNumber = "";
        	}
            observations = itsReportViewerService.getReportsByAccessionNumber(accessionNumber).getItem();
        } catch (Exception_Exception e) {
            // Only the text of the service exception is kept; it is not chained as the cause, so
            // its stack trace is lost at this point.
            throw new RemoteException(e.toString());
        }

        return observations;
    }


    @SuppressWarnings("deprecation")
    public List<Observation> getReports(String patientId, String ptIdIssuer, String accessionNumber) throws RemoteException {
        List<Observation> observations = null;

        //rewrapping the service exception into a RemoteException
        try {
        	if (accessionNumber == null){
        		accessionNumber = "";
        	}
        	// The issuer and accession are normalised to empty strings, but a null patientId
        	// reaches the service as null.
        	if (ptIdIssuer == null){
        		ptIdIssuer = "";
        	}
            observations = itsReportViewerService.getReports(patientId,ptIdIssuer, accessionNumber).getItem();
        } catch (Exception_Exception e) {
            throw new RemoteException(e.toString());
        }

        return observations;
    }

    /**
     * Fetches the study report page as text. Each null argument is left out of the query, and the
     * others are URL-encoded and appended.
     */
    public String getReports(String patientId,String ptIdIssuer, String accessionNumber, String studyInstanceUid) throws IOException{
    	// itsServerURL is joined directly to the path, so it must already end with a slash. With
    	// only patientId "P1" given, the URL ends in
    	// "study_report.jsp?torvodor.APP_VERSION=Phoenix&patientid=P1".
    	URL url = new URL(itsServerURL + "torvodor-dynamic/study_report.jsp?torvodor.APP_VERSION=Phoenix"+
				(patientId==null ? "" : "&patientid="+URLEncoderUTF8.encode(patientId))+
				(ptIdIssuer==null ? "" : "&ptidissuer="+URLEncoderUTF8.encode(ptIdIssuer))+
				(accessionNumber==null ? "" : "&accession="+URLEncoderUTF8.encode(accessionNumber))+
				(studyInstanceUid==null ? "" : "&studyInstanceUID="+URLEncoderUTF8.encode(studyInstanceUid)));
    	
    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	conn.setRequestMethod("GET");
    	conn.setDoInput(true);
    	StringBuffer buf = new StringBuffer();
    	// The reader has no explicit charset, so it decodes the response with the platform default
    	// charset. For an HTTP error status, getInputStream throws an IOException, which
    	// propagates to the caller.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    	char[] buffer = new char[1024];
    	int bytesRead=0;
    	// read returns -1 at the end of the stream, which ends the loop. Each pass appends only
    	// the chars actually read in that pass.
    	while((bytesRead=reader.read(buffer))>0){
    		buf.append(buffer,0,bytesRead);
    	}
    	return buf.toString();
    }
    
    /**
     * This method catches nothing, so any failure from the proxy reaches the caller unchanged
     * instead of being turned into a RemoteException.
     */
    public List<String> getReportUIDsForStudy(String thePatientID, String thePtIDIssuer, String theAccessionNumber) {
    	if (theAccessionNumber == null){
    		theAccessionNumber = "";
    	}
    	if (thePtIDIssuer == null){
    		thePtIDIssuer = "";
    	}
        return itsReportViewerService.getReportsUIDsForStudy(thePatientID, thePtIDIssuer, theAccessionNumber).getItem();
    }

    @SuppressWarnings("deprecation")
    public List<SRModel> getUnconvertedReportsFromServer(String patientId, String ptIdIssuer, String accessionNumber) throws RemoteException
    {
       	List<SRModel> aSRModelList = null;
       	List<SrModelDto> aSRModelDtoList = null;

            try {
            	if (accessionNumber == null){
            		accessionNumber = "";
            	}
            	if (ptIdIssuer == null){
            		ptIdIssuer = "";
            	}
            	aSRModelDtoList = itsReportViewerService.getUnconvertedReportsFromServer(patientId,ptIdIssuer, accessionNumber).getItem();

            	// If the service returns a null or empty list, the method returns null rather than
            	// an empty list, so callers must check for null.
            	if ( aSRModelDtoList != null &&  !aSRModelDtoList.isEmpty())
            	{
               		// The list is presized to the DTO count, and the output keeps the same order
               		// as the input.
               		aSRModelList = new ArrayList<SRModel>(aSRModelDtoList.size());

               		for (SrModelDto aSrModelDto : aSRModelDtoList) {
               			SRModel aConvertedSRModel = getSRModelFromSrmodelDto(aSrModelDto);
               			aSRModelList.add(aConvertedSRModel);
               		}
            	}

            }catch (Exception_Exception e) {
            	throw new RemoteException(e.toString());
            }

    	return aSRModelList;
    }

    /**
     * Builds a new SRModel from one DTO. The two date fields are converted, the status string is
     * mapped to an enum value, and every other field is copied directly.
     */
    private SRModel getSRModelFromSrmodelDto(SrModelDto aSrmodelDto){

    	SRModel theSRModel = new SRModel();
    	theSRModel.setRadiologistName(aSrmodelDto.getRadiologistName());
    	theSRModel.setTechnologistName(aSrmodelDto.getTechnologistName());
    	theSRModel.setAttendingDoctorName(aSrmodelDto.getAttendingDoctorName());
    	theSRModel.setAttendingDoctorId(aSrmodelDto.getAttendingDoctorId());
    	theSRModel.setRadiologistId(aSrmodelDto.getRadiologistId());
    	theSRModel.setTechnologistId(aSrmodelDto.getTechnologistId());


    	// The comparison ignores case against each enum constant's toString. For example,
    	// "released" becomes RELEASED. Any other value, including null (equalsIgnoreCase(null) is
    	// false), falls through to PARTIAL.
    	if(SRModel.ReportStatus.COMPLETE.toString().equalsIgnoreCase(aSrmodelDto.getStatus())) {
    		theSRModel.setStatus(SRModel.ReportStatus.COMPLETE);
    	}
    	else if(SRModel.ReportStatus.ADDENDUM.toString().equalsIgnoreCase(aSrmodelDto.getStatus())){
    		theSRModel.setStatus(SRModel.ReportStatus.ADDENDUM);
    	}
    	else if(SRModel.ReportStatus.RELEASED.toString().equalsIgnoreCase(aSrmodelDto.getStatus())){
    		theSRModel.setStatus(SRModel.ReportStatus.RELEASED);
    	} else {
    		theSRModel.setStatus(SRModel.ReportStatus.PARTIAL);
    	}


		// The XML calendar value is converted through a GregorianCalendar into a Date. A missing
		// value stays null.
		if (null != aSrmodelDto.getDateTime()) {
			theSRModel.setDateTime(aSrmodelDto.getDateTime().toGregorianCalendar().getTime());
		} else {
			theSRModel.setDateTime(null);
		}

		theSRModel.setReports(aSrmodelDto.getReports());
		theSRModel.setProcMeaning(aSrmodelDto.getProcMeaning());
		theSRModel.setProcedureCode(aSrmodelDto.getProcedureCode());
		theSRModel.setPatientID(aSrmodelDto.getPatientID());
		theSRModel.setPtIDIssuer(aSrmodelDto.getPtIDIssuer());
		theSRModel.setAccessionNumber(aSrmodelDto.getAccessionNumber());
		theSRModel.setPatientName(aSrmodelDto.getPatientName());

		if (null != aSrmodelDto.getPatientDOB()) {
			theSRModel.setPatientDOB(aSrmodelDto.getPatientDOB().toGregorianCalendar().getTime());
		} else {
			theSRModel.setPatientDOB(null);
		}

		theSRModel.setPatientSex(aSrmodelDto.getPatientSex());
		theSRModel.setReadingPhysician(aSrmodelDto.getReadingPhysician());
		theSRModel.setReferringPhysician(aSrmodelDto.getReferringPhysician());
		theSRModel.setSOPClassUID(aSrmodelDto.getSOPClassUID());

		theSRModel.setSOPInstanceUID(aSrmodelDto.getSOPInstanceUID());
		theSRModel.setStudyInstanceUID(aSrmodelDto.getStudyInstanceUID());
		theSRModel.setSeriesInstanceUID(aSrmodelDto.getSeriesInstanceUID());
		// The DTO's image number is stored as the model's instance number.
		theSRModel.setInstanceNumber(aSrmodelDto.getImageNumber());
		theSRModel.setModality(aSrmodelDto.getModality());

    	return theSRModel;

    }
    
    @SuppressWarnings("deprecation")
	public long getReportPriorStudyAsync(PriorBuildingRequest request) throws Exception_Exception {
    	// The long returned by the service is passed through unchanged, and any
    	// Exception_Exception propagates without wrapping.
    	return itsReportViewerService.getReportPriorStudyAsync(request);
    }
    
    @SuppressWarnings("deprecation")
	public void stopReportPriorsStudySearch(long operationId) throws RemoteException {
    	// This method is declared to throw RemoteException, but it does no wrapping itself;
    	// whatever the proxy throws reaches the caller.
    	itsReportViewerService.stopReportPriorsStudySearch(operationId);
    }
}
