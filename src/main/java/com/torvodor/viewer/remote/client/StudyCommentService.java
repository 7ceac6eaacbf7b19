/*
 * Declares the client-side contract for a remote SOAP service that reads and writes study
 * comments, comment templates, workflow form data and jailed-image status. JAX-WS turns this
 * interface into a proxy. Each call marshals its arguments with JAXB into the named request
 * wrapper element, sends it, and unmarshals the response wrapper's "return" element, or its OUT
 * elements, back into Java values. The interface holds no state of its own, and its declarations
 * impose no order of calls. Any link between calls, such as a save followed by a read of the same
 * study, depends on the server. The save methods share a leading group of identifiers: patient ID,
 * issuer, accession number, study instance UID and a SharedComment.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "StudyCommentService")
@XmlSeeAlso({ObjectFactory.class})
public interface StudyCommentService {

    // The request and response wrapper classes named here must exist, and must carry the same
    // element names as the @WebParam and @WebResult entries. Each operation has its own wrapper,
    // so the parameter element here is theStudyUID while getAllComments uses theStudyInstanceUid.
    @WebMethod
    @RequestWrapper(localName = "hasJailedImages", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasJailedImages")
    @ResponseWrapper(localName = "hasJailedImagesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.HasJailedImagesResponse")
    @WebResult(name = "return", targetNamespace = "")
    public boolean hasJailedImages(
        @WebParam(name = "theStudyUID", targetNamespace = "")
        java.lang.String theStudyUID
    );

    // The returned list is built from the repeated "return" elements of the response, in the order
    // the server sends them. This method takes only the study instance UID. Unlike getComments, it
    // has no patient, issuer or accession identifiers and no group flag, so it cannot narrow the
    // results any further than the study.
    @WebMethod
    @RequestWrapper(localName = "getAllComments", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllComments")
    @ResponseWrapper(localName = "getAllCommentsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllCommentsResponse")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<SharedComment> getAllComments(
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid
    );

    // A void method without @Oneway is still request-response. The caller blocks until the server
    // replies, and a server fault is raised as an exception. theStatus travels as repeated
    // elements in list order.
    @WebMethod
    @RequestWrapper(localName = "saveERForm", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveERForm")
    @ResponseWrapper(localName = "saveERFormResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveERFormResponse")
    public void saveERForm(
        @WebParam(name = "thePatientID", targetNamespace = "")
        java.lang.String thePatientID,
        @WebParam(name = "thePtIDIssuer", targetNamespace = "")
        java.lang.String thePtIDIssuer,
        @WebParam(name = "theAccNo", targetNamespace = "")
        java.lang.String theAccNo,
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid,
        @WebParam(name = "theComment", targetNamespace = "")
        com.torvodor.viewer.remote.client.SharedComment theComment,
        @WebParam(name = "theStatus", targetNamespace = "")
        java.util.List<java.lang.String> theStatus
    );

    // Returns plain strings rather than SharedComment objects, so any structure inside a template
    // is left to the caller to interpret. The single argument is sent as the theWorkflowType
    // element. The exact values the server accepts for it cannot be seen from this interface.
    @WebMethod
    @RequestWrapper(localName = "getCommentTemplates", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCommentTemplates")
    @ResponseWrapper(localName = "getCommentTemplatesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCommentTemplatesResponse")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<java.lang.String> getCommentTemplates(
        @WebParam(name = "theWorkflowType", targetNamespace = "")
        java.lang.String theWorkflowType
    );

    // Takes the same four identifying strings as saveERForm, in the same order, but has no status
    // list.
    @WebMethod
    @RequestWrapper(localName = "saveWorkFlowStatusForm", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveWorkFlowStatusForm")
    @ResponseWrapper(localName = "saveWorkFlowStatusFormResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveWorkFlowStatusFormResponse")
    public void saveWorkFlowStatusForm(
        @WebParam(name = "thePatientID", targetNamespace = "")
        java.lang.String thePatientID,
        @WebParam(name = "thePtIDIssuer", targetNamespace = "")
        java.lang.String thePtIDIssuer,
        @WebParam(name = "theAccNo", targetNamespace = "")
        java.lang.String theAccNo,
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid,
        @WebParam(name = "theComment", targetNamespace = "")
        SharedComment theComment
    );

    // Eleven parameters, all passed by position. The two booleans are primitives, so they are
    // always sent and cannot be left unset. Swapping two of the adjacent String arguments compiles
    // without error but sends the wrong values.
    @WebMethod
    @RequestWrapper(localName = "saveTechUIForm", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveTechUIForm")
    @ResponseWrapper(localName = "saveTechUIFormResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveTechUIFormResponse")
    public void saveTechUIForm(
        @WebParam(name = "thePatientID", targetNamespace = "")
        java.lang.String thePatientID,
        @WebParam(name = "thePtIDIssuer", targetNamespace = "")
        java.lang.String thePtIDIssuer,
        @WebParam(name = "theAccNo", targetNamespace = "")
        java.lang.String theAccNo,
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid,
        @WebParam(name = "theComment", targetNamespace = "")
        com.torvodor.viewer.remote.client.SharedComment theComment,
        @WebParam(name = "diagStatus", targetNamespace = "")
        java.lang.String diagStatus,
        @WebParam(name = "communicationStatus", targetNamespace = "")
        java.lang.String communicationStatus,
        @WebParam(name = "connectionStatus", targetNamespace = "")
        java.lang.String connectionStatus,
        @WebParam(name = "patientAnswers", targetNamespace = "")
        java.util.List<PatientAnswer> patientAnswers,
        @WebParam(name = "clientIP", targetNamespace = "")
        java.lang.String clientIP,
        @WebParam(name = "isSuperStat", targetNamespace = "")
        boolean isSuperStat
    );

    // The first five parameters match saveTechUIForm in name and order. The two status strings,
    // however, travel as theCommStatus and theConnStatus, while saveTechUIForm sends
    // communicationStatus and connectionStatus. Only the @WebParam names reach the wire, so
    // renaming the Java parameters is harmless. Copying the annotation names from one method to
    // the other would send elements this operation does not define. Like the other save methods,
    // it returns nothing, and it completes only when the server replies.
    @WebMethod
    @RequestWrapper(localName = "saveOperatorForm", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveOperatorForm")
    @ResponseWrapper(localName = "saveOperatorFormResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveOperatorFormResponse")
    public void saveOperatorForm(
        @WebParam(name = "thePatientID", targetNamespace = "")
        java.lang.String thePatientID,
        @WebParam(name = "thePtIDIssuer", targetNamespace = "")
        java.lang.String thePtIDIssuer,
        @WebParam(name = "theAccNo", targetNamespace = "")
        java.lang.String theAccNo,
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid,
        @WebParam(name = "theComment", targetNamespace = "")
        com.torvodor.viewer.remote.client.SharedComment theComment,
        @WebParam(name = "theCommStatus", targetNamespace = "")
        java.lang.String theCommStatus,
        @WebParam(name = "theConnStatus", targetNamespace = "")
        java.lang.String theConnStatus
    );

    // The element name is literally arg0, so the server matches this parameter by that name.
    @WebMethod
    @RequestWrapper(localName = "updateJailedStudyStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateJailedStudyStatus")
    @ResponseWrapper(localName = "updateJailedStudyStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateJailedStudyStatusResponse")
    public void updateJailedStudyStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> arg0
    );

    // Only faults that map to Exception_Exception come back as this checked type. Other SOAP
    // faults surface as unchecked exceptions.
    @WebMethod
    @RequestWrapper(localName = "clearSelectedComment", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ClearSelectedComment")
    @ResponseWrapper(localName = "clearSelectedCommentResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.ClearSelectedCommentResponse")
    public void clearSelectedComment(
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid,
        @WebParam(name = "theComment", targetNamespace = "")
        SharedComment theComment
    ) throws Exception_Exception;

    // The two arguments differ in Java type: a String, then a SharedComment. The compiler
    // therefore catches a swapped pair here, which it cannot do for getLatestComment. Along with
    // clearSelectedComment, this is the only method in the interface that declares
    // Exception_Exception, so every caller must catch or rethrow it.
    @WebMethod
    @RequestWrapper(localName = "addComment", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddComment")
    @ResponseWrapper(localName = "addCommentResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddCommentResponse")
    public void addComment(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        com.torvodor.viewer.remote.client.SharedComment arg1
    ) throws Exception_Exception;

    // The four arguments have no descriptive names, so only their position tells them apart. The
    // caller must pass them in the order the server expects.
    @WebMethod
    @RequestWrapper(localName = "getLatestComment", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLatestComment")
    @ResponseWrapper(localName = "getLatestCommentResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLatestCommentResponse")
    @WebResult(name = "return", targetNamespace = "")
    public SharedComment getLatestComment(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    // isGroupIdNeeded is a primitive boolean, so it is always sent, and a caller that has no
    // preference still passes an explicit true or false. The identifier element names differ in
    // spelling from the save methods. They use thePatientId and thePtIdIssuer with a lower-case d,
    // theAccessionNumber instead of theAccNo, and theStudyInstanceUID with upper-case letters. XML
    // names are case-sensitive, so each method's names must be kept exactly as written here rather
    // than standardised across the interface.
    @WebMethod
    @RequestWrapper(localName = "getComments", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetComments")
    @ResponseWrapper(localName = "getCommentsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCommentsResponse")
    @WebResult(name = "return", targetNamespace = "")
    public java.util.List<SharedComment> getComments(
        @WebParam(name = "thePatientId", targetNamespace = "")
        java.lang.String thePatientId,
        @WebParam(name = "thePtIdIssuer", targetNamespace = "")
        java.lang.String thePtIdIssuer,
        @WebParam(name = "theAccessionNumber", targetNamespace = "")
        java.lang.String theAccessionNumber,
        @WebParam(name = "theStudyInstanceUID", targetNamespace = "")
        java.lang.String theStudyInstanceUID,
        @WebParam(name = "isGroupIdNeeded", targetNamespace = "")
        boolean isGroupIdNeeded
    );

    // The results come back through the two OUT holders rather than a return value. Both Holder
    // objects must be non-null, because the proxy stores the lists in their value fields. Any
    // value already in a holder is not sent, since the mode is OUT and not INOUT.
    @WebMethod
    @RequestWrapper(localName = "getLatestCommentsAndJailedImageStudies", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLatestCommentsAndJailedImageStudies")
    @ResponseWrapper(localName = "getLatestCommentsAndJailedImageStudiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLatestCommentsAndJailedImageStudiesResponse")
    public void getLatestCommentsAndJailedImageStudies(
        @WebParam(name = "examIdentifierArray", targetNamespace = "")
        java.util.List<ExamIdentifier> examIdentifierArray,
        @WebParam(name = "latestSharedComments", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.util.List<com.torvodor.viewer.remote.client.SharedComment>> latestSharedComments,
        @WebParam(name = "jailedStudyUID", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.util.List<java.lang.String>> jailedStudyUID
    );
}
