package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The namespace and name here form the port type QName that a Service uses to bind a proxy of this
 * interface, and the same namespace qualifies every request and response wrapper element below.
 * Changing either value without the matching WSDL change stops the client from matching the
 * server's operations.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "PDEService")
@XmlSeeAlso({
// XmlSeeAlso adds the listed class to the JAXB context built for this proxy, so classes reachable
// from it are bound along with the wrapper beans named in the method annotations.
ObjectFactory.class
})
public interface PDEService {


    /**
     * 
     * @param studyInstanceUID
     * @param patientName
     * @param patientID
     * @param ptIDIssuer
     * @param patientDOB
     * @param patientSex
     * @param accession
     * @param studyDate
     * @param studyDescription
     * @param patientAge
     * @param referPhysician
     * @param institution
     * @param operator
     * @param reason
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "submitStudyUpdateRequest", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitStudyUpdateRequest")
    @ResponseWrapper(localName = "submitStudyUpdateRequestResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitStudyUpdateRequestResponse")
    public void submitStudyUpdateRequest(
        @WebParam(name = "studyInstanceUID", targetNamespace = "")
        String studyInstanceUID,
        @WebParam(name = "patientName", targetNamespace = "")
        String patientName,
        @WebParam(name = "patientID", targetNamespace = "")
        String patientID,
        @WebParam(name = "ptIDIssuer", targetNamespace = "")
        String ptIDIssuer,
        @WebParam(name = "patientDOB", targetNamespace = "")
        String patientDOB,
        @WebParam(name = "patientSex", targetNamespace = "")
        String patientSex,
        @WebParam(name = "accession", targetNamespace = "")
        String accession,
        @WebParam(name = "studyDate", targetNamespace = "")
        String studyDate,
        @WebParam(name = "studyDescription", targetNamespace = "")
        String studyDescription,
        @WebParam(name = "patientAge", targetNamespace = "")
        String patientAge,
        @WebParam(name = "referPhysician", targetNamespace = "")
        String referPhysician,
        @WebParam(name = "institution", targetNamespace = "")
        String institution,
        @WebParam(name = "operator", targetNamespace = "")
        String operator,
        @WebParam(name = "reason", targetNamespace = "")
        String reason)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.torvodor.viewer.remote.client.StudyInfo>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getStudies", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudies")
    @ResponseWrapper(localName = "getStudiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudiesResponse")
    public List<StudyInfo> getStudies(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0)
        throws Exception_Exception
    ;

    /**
     * 
     * @param studyInstanceUID
     * @param patientName
     * @param patientID
     * @param ptIDIssuer
     * @param patientDOB
     * @param patientSex
     * @param accession
     * @param studyDate
     * @param studyDescription
     * @param patientAge
     * @param referPhysician
     * @param institution
     * @param operator
     * @param reason
     * @param isUpdateOrderAndReport
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "studyUpdateRequestForOrderAndReport", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StudyUpdateRequestForOrderAndReport")
    @ResponseWrapper(localName = "studyUpdateRequestForOrderAndReportResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StudyUpdateRequestForOrderAndReportResponse")
    public void studyUpdateRequestForOrderAndReport(
        @WebParam(name = "studyInstanceUID", targetNamespace = "")
        String studyInstanceUID,
        @WebParam(name = "patientName", targetNamespace = "")
        String patientName,
        @WebParam(name = "patientID", targetNamespace = "")
        String patientID,
        @WebParam(name = "ptIDIssuer", targetNamespace = "")
        String ptIDIssuer,
        @WebParam(name = "patientDOB", targetNamespace = "")
        String patientDOB,
        @WebParam(name = "patientSex", targetNamespace = "")
        String patientSex,
        @WebParam(name = "accession", targetNamespace = "")
        String accession,
        @WebParam(name = "studyDate", targetNamespace = "")
        String studyDate,
        @WebParam(name = "studyDescription", targetNamespace = "")
        String studyDescription,
        @WebParam(name = "patientAge", targetNamespace = "")
        String patientAge,
        @WebParam(name = "referPhysician", targetNamespace = "")
        String referPhysician,
        @WebParam(name = "institution", targetNamespace = "")
        String institution,
        @WebParam(name = "operator", targetNamespace = "")
        String operator,
        @WebParam(name = "reason", targetNamespace = "")
        String reason,
        @WebParam(name = "isUpdateOrderAndReport", targetNamespace = "")
        boolean isUpdateOrderAndReport)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @param arg2
     * @param arg3
     * @return
     *     returns com.torvodor.viewer.remote.client.PatientDataEditInfo
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPatientDataEditInfo", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientDataEditInfo")
    @ResponseWrapper(localName = "getPatientDataEditInfoResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientDataEditInfoResponse")
    public PatientDataEditInfo getPatientDataEditInfo(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

    /**
     * 
     * @param patientDataEditForm
     * @param reasonForChange
     * @param operator
     * @param isUpdateOrderAndReport
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "patientUpdateRequestForOrderAndReport", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.PatientUpdateRequestForOrderAndReport")
    @ResponseWrapper(localName = "patientUpdateRequestForOrderAndReportResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.PatientUpdateRequestForOrderAndReportResponse")
    public void patientUpdateRequestForOrderAndReport(
        @WebParam(name = "patient", targetNamespace = "")
        PatientInfo patientDataEditForm,
        @WebParam(name = "reasonForChange", targetNamespace = "")
        String reasonForChange,
        @WebParam(name = "operator", targetNamespace = "")
        String operator,
        @WebParam(name = "isUpdateOrderAndReport", targetNamespace = "")
        boolean isUpdateOrderAndReport)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @param arg2
     * @param arg3
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isPatientExist", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientExist")
    @ResponseWrapper(localName = "isPatientExistResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientExistResponse")
    public String isPatientExist(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

    /**
     * 
     * @param studyInstanceUID
     * @param patientSex
     * @param patientSize
     * @param patientWeight
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "submitSUVUpdateRequest", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitSUVUpdateRequest")
    @ResponseWrapper(localName = "submitSUVUpdateRequestResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitSUVUpdateRequestResponse")
    public void submitSUVUpdateRequest(
        @WebParam(name = "studyInstanceUID", targetNamespace = "")
        String studyInstanceUID,
        @WebParam(name = "patientSex", targetNamespace = "")
        String patientSex,
        @WebParam(name = "patientSize", targetNamespace = "")
        String patientSize,
        @WebParam(name = "patientWeight", targetNamespace = "")
        String patientWeight)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isPatientStudyUpdatedAfterDateTime", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientStudyUpdatedAfterDateTime")
    @ResponseWrapper(localName = "isPatientStudyUpdatedAfterDateTimeResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientStudyUpdatedAfterDateTimeResponse")
    public boolean isPatientStudyUpdatedAfterDateTime(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @param arg0
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "hasPendingStudyPatientUpdateCommand", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasPendingStudyPatientUpdateCommand")
    @ResponseWrapper(localName = "hasPendingStudyPatientUpdateCommandResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasPendingStudyPatientUpdateCommandResponse")
    public boolean hasPendingStudyPatientUpdateCommand(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNonImageSeriesModalities", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetNonImageSeriesModalities")
    @ResponseWrapper(localName = "getNonImageSeriesModalitiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetNonImageSeriesModalitiesResponse")
    public List<String> getNonImageSeriesModalities(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @param arg0
     * @return
     *     returns com.torvodor.viewer.remote.client.StudyInfo
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudy")
    @ResponseWrapper(localName = "getStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyResponse")
    public StudyInfo getStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws Exception_Exception
    ;

    /**
     * 
     * @param studyInstanceUid
     * @param patientID
     * @param ptidIssuer
     * @return
     *     returns com.torvodor.viewer.remote.client.PatientInfo
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPatientByPatientId", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientByPatientId")
    @ResponseWrapper(localName = "getPatientByPatientIdResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientByPatientIdResponse")
    public PatientInfo getPatientByPatientId(
        @WebParam(name = "studyInstanceUid", targetNamespace = "")
        String studyInstanceUid,
        @WebParam(name = "patientID", targetNamespace = "")
        String patientID,
        @WebParam(name = "ptidIssuer", targetNamespace = "")
        String ptidIssuer)
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSeriesModalities", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesModalities")
    @ResponseWrapper(localName = "getSeriesModalitiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesModalitiesResponse")
    public List<String> getSeriesModalities(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @param patientDataEditForm
     * @param reasonForChange
     * @param operator
     * @throws Exception_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "submitUpdatePatientRequest", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitUpdatePatientRequest")
    @ResponseWrapper(localName = "submitUpdatePatientRequestResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubmitUpdatePatientRequestResponse")
    public void submitUpdatePatientRequest(
        @WebParam(name = "patient", targetNamespace = "")
        PatientInfo patientDataEditForm,
        @WebParam(name = "reasonForChange", targetNamespace = "")
        String reasonForChange,
        @WebParam(name = "operator", targetNamespace = "")
        String operator)
        throws Exception_Exception
    ;

}
