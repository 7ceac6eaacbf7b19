/*
 * Declares the remote exam operations as a JAX-WS service endpoint interface. A client proxy built
 * for it turns each call into a document/literal wrapped SOAP exchange: it marshals the arguments
 * into the bean named by @RequestWrapper and reads results back from the bean named by
 * @ResponseWrapper. Parameter and result elements are unqualified because their targetNamespace is
 * empty, while the wrappers sit in the service namespace. Holder parameters carry extra results:
 * OUT holders are filled from the response, and INOUT holders are also sent. No method is marked
 * one-way, so every call, even a void one, waits for a reply.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "ExamService")
@XmlSeeAlso({com.torvodor.viewer.remote.client.ObjectFactory.class})
public interface ExamService {

    // Sends the request, the two comparison flags and the current openStudyDetails value, then
    // returns a long and overwrites openStudyDetails, primaryStudy and searchResultCodes from the
    // response, so the caller must pass three Holder objects. A declared service fault arrives as
    // Exception_Exception, and any other fault arrives as an unchecked WebServiceException.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "openStudyBasicResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.OpenStudyBasicResponse")
    @WebMethod
    @RequestWrapper(localName = "openStudyBasic", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.OpenStudyBasic")
    public long openStudyBasic(
        @WebParam(name = "theRequest", targetNamespace = "")
        com.torvodor.viewer.remote.client.PriorBuildingRequest theRequest,
        @WebParam(name = "useUnreadAsComparison", targetNamespace = "")
        boolean useUnreadAsComparison,
        @WebParam(name = "useNewerThenPrimaryAsComparison", targetNamespace = "")
        boolean useNewerThenPrimaryAsComparison,
        @WebParam(mode = WebParam.Mode.INOUT, name = "openStudyDetails", targetNamespace = "")
        Holder<com.torvodor.viewer.remote.client.OpenStudyDetails> openStudyDetails,
        @WebParam(mode = WebParam.Mode.OUT, name = "primaryStudy", targetNamespace = "")
        Holder<com.torvodor.viewer.remote.client.StudySummary> primaryStudy,
        @WebParam(mode = WebParam.Mode.OUT, name = "searchResultCodes", targetNamespace = "")
        Holder<List<Integer>> searchResultCodes
    ) throws Exception_Exception;

    // With no throws clause, any SOAP fault reaches the caller as an unchecked SOAPFaultException.
    // The string list comes back from the default return element.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLosslessStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLosslessStatus")
    @WebMethod
    @ResponseWrapper(localName = "getLosslessStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLosslessStatusResponse")
    public List<String> getLosslessStatus(
        @WebParam(name = "theStudyInstanceUID", targetNamespace = "")
        String theStudyInstanceUID
    );

    // Takes the same PriorBuildingRequest type as getPriors but answers with a bare long instead
    // of PriorResults. A declared service fault arrives as Exception_Exception.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getPriorsAsyncResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPriorsAsyncResponse")
    @WebMethod
    @RequestWrapper(localName = "getPriorsAsync", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPriorsAsync")
    public long getPriorsAsync(
        @WebParam(name = "theRequest", targetNamespace = "")
        com.torvodor.viewer.remote.client.PriorBuildingRequest theRequest
    ) throws Exception_Exception;

    // All three strings are sent as the unqualified elements studyInstanceUid, teachingWorklistID
    // and user, and the string result is read from the default return element. No fault is
    // declared, so any fault is unchecked.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "anonymizeStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AnonymizeStudyResponse")
    @WebMethod
    @RequestWrapper(localName = "anonymizeStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AnonymizeStudy")
    public String anonymizeStudy(
        @WebParam(name = "studyInstanceUid", targetNamespace = "")
        String studyInstanceUid,
        @WebParam(name = "teachingWorklistID", targetNamespace = "")
        String teachingWorklistID,
        @WebParam(name = "user", targetNamespace = "")
        String user
    );

    // Unlike the other operations, the result element is named studies rather than the default
    // return, so the response wrapper must use that element name. Each entry of the input list is
    // marshalled as its own repeated theSeriesInstanceUID element.
    @WebResult(name = "studies", targetNamespace = "")
    @ResponseWrapper(localName = "getStudiesBySeriesInstanceUIDResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudiesBySeriesInstanceUIDResponse")
    @WebMethod
    @RequestWrapper(localName = "getStudiesBySeriesInstanceUID", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudiesBySeriesInstanceUID")
    public List<com.torvodor.viewer.remote.client.StudySynopsis> getStudiesBySeriesInstanceUID(
        @WebParam(name = "theSeriesInstanceUID", targetNamespace = "")
        List<String> theSeriesInstanceUID
    );

    // Returns void but is not one-way, so the caller blocks until the empty response wrapper
    // arrives. The argument travels under the generic element name arg0, which must stay as it is
    // to match the service.
    @RequestWrapper(localName = "getCurrentOpenStudyBasicResult", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentOpenStudyBasicResult")
    @WebMethod
    @ResponseWrapper(localName = "getCurrentOpenStudyBasicResultResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentOpenStudyBasicResultResponse")
    public void getCurrentOpenStudyBasicResult(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    );

    // Returns a boxed Integer, so the value can be null. Callers that unbox it into an int must
    // check for null first to avoid a NullPointerException.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDefaultReportServletReportCount", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultReportServletReportCount")
    @WebMethod
    @ResponseWrapper(localName = "getDefaultReportServletReportCountResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultReportServletReportCountResponse")
    public Integer getDefaultReportServletReportCount(
        @WebParam(name = "accessionNumber", targetNamespace = "")
        String accessionNumber
    );

    // The two strings go out as the status and parameter elements in that order, and the string
    // list comes back from the default return element.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getStudyUIDByWorkflowStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyUIDByWorkflowStatusResponse")
    @WebMethod
    @RequestWrapper(localName = "getStudyUIDByWorkflowStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyUIDByWorkflowStatus")
    public List<String> getStudyUIDByWorkflowStatus(
        @WebParam(name = "status", targetNamespace = "")
        String status,
        @WebParam(name = "parameter", targetNamespace = "")
        String parameter
    );

    // Returns a WorkflowStatusD unmarshalled from the response. The type is named without a
    // package or import, so it resolves to the class of that name in this package.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getWorkflowStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorkflowStatusResponse")
    @WebMethod
    @RequestWrapper(localName = "getWorkflowStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorkflowStatus")
    public WorkflowStatusD getWorkflowStatus(
        @WebParam(name = "theStatusId", targetNamespace = "")
        String theStatusId
    );

    // Like getCurrentOpenStudyBasicResult, this takes a primitive long arg0 and returns nothing.
    // It also declares Exception_Exception, so a service fault here is a checked exception the
    // caller must handle.
    @RequestWrapper(localName = "stopOpenStudyBasicService", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StopOpenStudyBasicService")
    @WebMethod
    @ResponseWrapper(localName = "stopOpenStudyBasicServiceResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StopOpenStudyBasicServiceResponse")
    public void stopOpenStudyBasicService(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    ) throws Exception_Exception;

    // Only primaryStudyUID and the list of prior UIDs are sent. The four OUT holders carry no
    // request data and are all filled from the response, so the caller supplies four Holder
    // objects and reads their value fields after the call returns.
    @RequestWrapper(localName = "consolidatePriors", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ConsolidatePriors")
    @WebMethod
    @ResponseWrapper(localName = "consolidatePriorsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ConsolidatePriorsResponse")
    public void consolidatePriors(
        @WebParam(name = "primaryStudyUID", targetNamespace = "")
        String primaryStudyUID,
        @WebParam(name = "priorsStudyUIDToConsolidate", targetNamespace = "")
        List<String> priorsStudyUIDToConsolidate,
        @WebParam(mode = WebParam.Mode.OUT, name = "pcsMatchedStudyList", targetNamespace = "")
        Holder<List<String>> pcsMatchedStudyList,
        @WebParam(mode = WebParam.Mode.OUT, name = "soPriorGroupedStudyList", targetNamespace = "")
        Holder<List<String>> soPriorGroupedStudyList,
        @WebParam(mode = WebParam.Mode.OUT, name = "consolidatedPatientInfoBasedOnPCS", targetNamespace = "")
        Holder<List<PatientInfo>> consolidatedPatientInfoBasedOnPCS,
        @WebParam(mode = WebParam.Mode.OUT, name = "priorStudyInfos", targetNamespace = "")
        Holder<List<StudyInfo>> priorStudyInfos
    ) throws Exception_Exception;

    // This is the only operation that declares two fault types. A fault matching
    // StudyNotFoundException_Exception is raised as that type, and the general service fault as
    // Exception_Exception, so callers can handle the two separately.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getStudySummaryByIgnoringAccessResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudySummaryByIgnoringAccessResponse")
    @WebMethod
    @RequestWrapper(localName = "getStudySummaryByIgnoringAccess", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudySummaryByIgnoringAccess")
    public StudySummary getStudySummaryByIgnoringAccess(
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        String theStudyInstanceUid
    ) throws Exception_Exception, StudyNotFoundException_Exception;

    // Declares only InsufficientPrivilegesException_Exception, so any other fault arrives
    // unchecked, including the general service fault. protocolId is a primitive int, so a value is
    // always marshalled.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocolResponse")
    @WebMethod
    @RequestWrapper(localName = "getHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocol")
    public HangingProtocol getHangingProtocol(
        @WebParam(name = "protocolId", targetNamespace = "")
        int protocolId
    ) throws InsufficientPrivilegesException_Exception;

    // Uses the same request type and declared fault as getPriorsAsync, but the response carries a
    // PriorResults object instead of a long.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getPriorsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPriorsResponse")
    @WebMethod
    @RequestWrapper(localName = "getPriors", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPriors")
    public PriorResults getPriors(
        @WebParam(name = "theRequest", targetNamespace = "")
        com.torvodor.viewer.remote.client.PriorBuildingRequest theRequest
    ) throws Exception_Exception;

    // The boolean and the string go out under the generic element names arg0 and arg1 in that
    // order, and the answer is read back as a primitive boolean.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "isUnreadStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsUnreadStudyResponse")
    @RequestWrapper(localName = "isUnreadStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsUnreadStudy")
    @WebMethod
    public boolean isUnreadStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        boolean arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1
    );

    // Returns a list rather than a single string, so the response can carry any number of study
    // UIDs for one accession number, including zero.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "getStudyUIDByAccessionNumberResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyUIDByAccessionNumberResponse")
    @WebMethod
    @RequestWrapper(localName = "getStudyUIDByAccessionNumber", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyUIDByAccessionNumber")
    public List<String> getStudyUIDByAccessionNumber(
        @WebParam(name = "theAccessionNumber", targetNamespace = "")
        String theAccessionNumber
    );

    // Sends each PatientIdentity in the list as a repeated patientIdentities element and receives
    // one IdentityStatus for the whole list, not one per entry.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "isSamePatientResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsSamePatientResponse")
    @RequestWrapper(localName = "isSamePatient", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsSamePatient")
    @WebMethod
    public IdentityStatus isSamePatient(
        @WebParam(name = "patientIdentities", targetNamespace = "")
        List<PatientIdentity> patientIdentities
    );

    // Takes a boxed Long where getCurrentOpenStudyBasicResult and stopOpenStudyBasicService take a
    // primitive long, so the Java signature accepts null. A declared service fault arrives as
    // Exception_Exception.
    @RequestWrapper(localName = "stopAsyncQuery", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StopAsyncQuery")
    @WebMethod
    @ResponseWrapper(localName = "stopAsyncQueryResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.StopAsyncQueryResponse")
    public void stopAsyncQuery(
        @WebParam(name = "arg0", targetNamespace = "")
        Long arg0
    ) throws Exception_Exception;

    // Both strings are named arg0 and arg1 on the wire, so their meaning is set by position, not
    // by name. Swapping them still compiles but sends each value under the other element.
    @WebResult(targetNamespace = "")
    @ResponseWrapper(localName = "hasModificationsFromOtherUsersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasModificationsFromOtherUsersResponse")
    @RequestWrapper(localName = "hasModificationsFromOtherUsers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasModificationsFromOtherUsers")
    @WebMethod
    public boolean hasModificationsFromOtherUsers(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1
    );

    // Sends the same three inputs as openStudyBasic, with the request named arg0 here, but returns
    // void and delivers six results through OUT holders. Each holder's value is replaced from the
    // response, so callers must pass six Holder instances and read them only after the call
    // completes.
    @RequestWrapper(localName = "getHpRp", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHpRp")
    @WebMethod
    @ResponseWrapper(localName = "getHpRpResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHpRpResponse")
    public void getHpRp(
        @WebParam(name = "arg0", targetNamespace = "")
        com.torvodor.viewer.remote.client.PriorBuildingRequest arg0,
        @WebParam(name = "useUnreadAsComparison", targetNamespace = "")
        boolean useUnreadAsComparison,
        @WebParam(name = "useNewerThenPrimaryAsComparison", targetNamespace = "")
        boolean useNewerThenPrimaryAsComparison,
        @WebParam(mode = WebParam.Mode.OUT, name = "hangingProtocols", targetNamespace = "")
        Holder<List<HangingProtocolSummary>> hangingProtocols,
        @WebParam(mode = WebParam.Mode.OUT, name = "primaryStudy", targetNamespace = "")
        Holder<StudySummary> primaryStudy,
        @WebParam(mode = WebParam.Mode.OUT, name = "relevantStudies", targetNamespace = "")
        Holder<List<StudySummary>> relevantStudies,
        @WebParam(mode = WebParam.Mode.OUT, name = "otherStudies", targetNamespace = "")
        Holder<List<StudySummary>> otherStudies,
        @WebParam(mode = WebParam.Mode.OUT, name = "studyStatuses", targetNamespace = "")
        Holder<List<WorkflowStatusUpdateBean>> studyStatuses,
        @WebParam(mode = WebParam.Mode.OUT, name = "searchResultCodes", targetNamespace = "")
        Holder<List<Integer>> searchResultCodes
    ) throws Exception_Exception;
}
