/*
 * Declares the SOAP contract the viewer uses to read and change workflow status on a remote
 * server. It covers locking and unlocking studies and exams, updating status dimensions for a
 * study or an order, reading dimension catalogs and user lists, and reading or writing HL7
 * attribute values. Every operation is document/literal wrapped: JAX-WS puts the arguments as
 * child elements arg0, arg1 and so on inside a request element named by the RequestWrapper, and
 * reads any result from a child named return inside the ResponseWrapper element. The interface
 * itself keeps no state between calls. Server faults surface as Exception_Exception or
 * LockFailedException_Exception where declared.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Operation and wrapper elements are qualified with this namespace, which must match the server's
 * WSDL. Parameters and return elements use an empty namespace and so are unqualified. XmlSeeAlso
 * adds ObjectFactory to the JAXB context, so the bean classes it knows can be bound when that
 * context is created for this interface.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "WorkflowStatusService")
@XmlSeeAlso({com.torvodor.viewer.remote.client.ObjectFactory.class})
public interface WorkflowStatusService {

    // Takes a batch of study UIDs and returns a list of StudyLockStatus. The interface does not
    // fix whether the result has one entry per UID or keeps their order, so code that pairs
    // results with inputs by position depends on the server. No fault is declared, so a server
    // error reaches the caller as an unchecked JAX-WS exception.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "lockStudiesStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudiesStatus")
    @ResponseWrapper(localName = "lockStudiesStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudiesStatusResponse")
    public java.util.List<com.torvodor.viewer.remote.client.StudyLockStatus> lockStudiesStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> studyUids,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId
    );

    // Applies a whole WorkflowStatusUpdateBean to the order given by orderUid, sending userName
    // and sessionId with it. The wire names arg0 to arg3 are fixed by position in the annotations,
    // so reordering the Java parameters without editing the WebParam names would send values under
    // the wrong elements.
    @WebMethod
    @RequestWrapper(localName = "updateStatusDimensionsForOrder", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusDimensionsForOrder")
    @ResponseWrapper(localName = "updateStatusDimensionsForOrderResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusDimensionsForOrderResponse")
    public void updateStatusDimensionsForOrder(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String orderUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId,
        @WebParam(name = "arg3", targetNamespace = "")
        com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean update
    ) throws Exception_Exception;

    // Unlike the order variant, no user name or session id is sent alongside the bean. Only arg0
    // (the study UID) and arg1 (the update bean) appear in the request element.
    @WebMethod
    @RequestWrapper(localName = "updateStudyStatusAsReadForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStudyStatusAsReadForStudy")
    @ResponseWrapper(localName = "updateStudyStatusAsReadForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStudyStatusAsReadForStudyResponse")
    public void updateStudyStatusAsReadForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean update
    ) throws Exception_Exception;

    // Single-study form of lockStudiesStatus, returning one StudyLockStatus instead of a list.
    // Unlike lockStudy, no checked fault is declared, so the outcome comes back in the returned
    // object and other failures arrive as unchecked exceptions.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "lockStudyStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudyStatus")
    @ResponseWrapper(localName = "lockStudyStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudyStatusResponse")
    public com.torvodor.viewer.remote.client.StudyLockStatus lockStudyStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId
    );

    // Same request shape as lockStudyStatus, but arg0 is an ExamKey bean rather than a study UID
    // string. It returns the same StudyLockStatus type, so client code can treat study and exam
    // lock results alike.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "lockExamStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockExamStatus")
    @ResponseWrapper(localName = "lockExamStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockExamStatusResponse")
    public com.torvodor.viewer.remote.client.StudyLockStatus lockExamStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        com.torvodor.viewer.remote.client.ExamKey examKey,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId
    );

    // Reads the status of one study as a WorkflowStatusD from the study UID alone. No user or
    // session is sent, so the request is identical for every caller.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getWorkflowStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorkflowStatus")
    @ResponseWrapper(localName = "getWorkflowStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorkflowStatusResponse")
    public com.torvodor.viewer.remote.client.WorkflowStatusD getWorkflowStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid
    );

    // Read side of updateStatusForStudy's HL7 counterpart, updateHL7AttributeValues, which takes
    // the same Hl7AttributeValue type as its last argument. Values read here can therefore be
    // edited and sent back in that call.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getHL7AttributeValues", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHL7AttributeValues")
    @ResponseWrapper(localName = "getHL7AttributeValuesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHL7AttributeValuesResponse")
    public java.util.List<com.torvodor.viewer.remote.client.Hl7AttributeValue> getHL7AttributeValues(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId
    ) throws Exception_Exception;

    // Takes no arguments, so the request wrapper element is empty. Returns the full dimension
    // catalog as WorkflowStatusDimension objects, whereas getAllWorkflowStatusDimensionNames
    // returns only names.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllDimensions", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllDimensions")
    @ResponseWrapper(localName = "getAllDimensionsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllDimensionsResponse")
    public java.util.List<com.torvodor.viewer.remote.client.WorkflowStatusDimension> getAllDimensions();

    // Releases locks on a batch of studies. Only userName goes with the UIDs; no session id is
    // sent, unlike lockStudiesStatus, which sends one as arg2. Entries are boxed Boolean values,
    // so unboxing them in a condition throws NullPointerException if any entry is null.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "unlockStudiesStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudiesStatus")
    @ResponseWrapper(localName = "unlockStudiesStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudiesStatusResponse")
    public java.util.List<java.lang.Boolean> unlockStudiesStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> studyUids,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    );

    // Study counterpart of updateStatusDimensionsForOrder, using the same bean type. Here the bean
    // is arg1, whereas in the order form arg1 is the user name and the bean is arg3.
    @WebMethod
    @RequestWrapper(localName = "updateStatusDimensionsForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusDimensionsForStudy")
    @ResponseWrapper(localName = "updateStatusDimensionsForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusDimensionsForStudyResponse")
    public void updateStatusDimensionsForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean update
    ) throws Exception_Exception;

    // No-argument listing of every UserDetails the server returns. getUserDetailsByLoginName
    // fetches a single entry instead.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserDetails", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserDetails")
    @ResponseWrapper(localName = "getUserDetailsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserDetailsResponse")
    public java.util.List<com.torvodor.viewer.remote.client.UserDetails> getUserDetails();

    // Returns dimension names only, as plain strings, from an empty request.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllWorkflowStatusDimensionNames", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkflowStatusDimensionNames")
    @ResponseWrapper(localName = "getAllWorkflowStatusDimensionNamesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkflowStatusDimensionNamesResponse")
    public java.util.List<java.lang.String> getAllWorkflowStatusDimensionNames();

    // Looks up one user by login name and returns a single UserDetails. No checked fault is
    // declared for this lookup.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserDetailsByLoginName", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserDetailsByLoginName")
    @ResponseWrapper(localName = "getUserDetailsByLoginNameResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserDetailsByLoginNameResponse")
    public com.torvodor.viewer.remote.client.UserDetails getUserDetailsByLoginName(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String loginName
    );

    // Declares LockFailedException_Exception, a fault type separate from Exception_Exception, so
    // callers can catch lock failure apart from other errors. Nothing is returned, so success is
    // signalled only by the absence of that exception.
    @WebMethod
    @RequestWrapper(localName = "lockStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudy")
    @ResponseWrapper(localName = "lockStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockStudyResponse")
    public void lockStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    ) throws LockFailedException_Exception;

    // Returns user names as plain strings from a request with no arguments. The list therefore
    // does not depend on any particular study named in the request.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getCandidateUserNamesForStudyAssignment", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCandidateUserNamesForStudyAssignment")
    @ResponseWrapper(localName = "getCandidateUserNamesForStudyAssignmentResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCandidateUserNamesForStudyAssignmentResponse")
    public java.util.List<java.lang.String> getCandidateUserNamesForStudyAssignment();

    // Sets one status on one dimension of a study. Argument order is study UID, int statusId, user
    // name, dimension name, comment. Four of these are Strings, so swapping userName,
    // dimensionName and comment still compiles and is sent without error. statusId is a primitive
    // int and cannot be null.
    @WebMethod
    @RequestWrapper(localName = "updateStatusForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusForStudy")
    @ResponseWrapper(localName = "updateStatusForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusForStudyResponse")
    public void updateStatusForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        int statusId,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String dimensionName,
        @WebParam(name = "arg4", targetNamespace = "")
        java.lang.String comment
    ) throws Exception_Exception;

    // Reads one dimension's status for a study as a String. The dimension is chosen here by an int
    // id, while the update operations take a dimension name, so callers moving between reads and
    // writes need both forms.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getStudyStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyStatus")
    @ResponseWrapper(localName = "getStudyStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyStatusResponse")
    public java.lang.String getStudyStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        int dimensionId
    );

    // Batch exam form of lockExamStatus, taking a list of ExamKey beans. The same caution about
    // matching results to inputs by position applies as for lockStudiesStatus.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "lockExamsStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockExamsStatus")
    @ResponseWrapper(localName = "lockExamsStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.LockExamsStatusResponse")
    public java.util.List<com.torvodor.viewer.remote.client.StudyLockStatus> lockExamsStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<com.torvodor.viewer.remote.client.ExamKey> examKeys,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId
    );

    // Returns WorkFlowStatus objects from an empty request. Note the capital F: this is a
    // different type from WorkflowStatusD.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllWorkflowStatusDimensionAndColorStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkflowStatusDimensionAndColorStatus")
    @ResponseWrapper(localName = "getAllWorkflowStatusDimensionAndColorStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkflowStatusDimensionAndColorStatusResponse")
    public java.util.List<com.torvodor.viewer.remote.client.WorkFlowStatus> getAllWorkflowStatusDimensionAndColorStatus();

    // Returns a WorkflowStatusUpdateBean, the same type the update operations take. A caller can
    // fetch a study's current dimensions, change them and pass the bean to
    // updateStatusDimensionsForStudy. Sends a user name but no session id.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getWorklistStatusDimensionsForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorklistStatusDimensionsForStudy")
    @ResponseWrapper(localName = "getWorklistStatusDimensionsForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorklistStatusDimensionsForStudyResponse")
    public com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean getWorklistStatusDimensionsForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    ) throws Exception_Exception;

    // Returns the same bean type as getAllStatusDimensionsForStudy, but builds it from an empty
    // request with no study UID.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllStatusDimensionsNoStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsNoStudy")
    @ResponseWrapper(localName = "getAllStatusDimensionsNoStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsNoStudyResponse")
    public com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean getAllStatusDimensionsNoStudy() throws Exception_Exception;

    // Writes HL7 attribute values. The target is identified by study UID, order UID and accession
    // number together, followed by user name and session id, with the value list last as arg5. The
    // five leading String arguments let positional mix-ups compile silently.
    @WebMethod
    @RequestWrapper(localName = "updateHL7AttributeValues", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateHL7AttributeValues")
    @ResponseWrapper(localName = "updateHL7AttributeValuesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateHL7AttributeValuesResponse")
    public void updateHL7AttributeValues(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String orderUid,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String accessionNumber,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg4", targetNamespace = "")
        java.lang.String sessionId,
        @WebParam(name = "arg5", targetNamespace = "")
        java.util.List<com.torvodor.viewer.remote.client.Hl7AttributeValue> values
    ) throws Exception_Exception;

    // Order counterpart of updateStatusForStudy, but with a different argument order: order UID,
    // user name, session id, then int statusId, dimension name, comment, and an extra remark as
    // arg6. Code moving between the two must not assume matching positions.
    @WebMethod
    @RequestWrapper(localName = "updateStatusForOrder", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusForOrder")
    @ResponseWrapper(localName = "updateStatusForOrderResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateStatusForOrderResponse")
    public void updateStatusForOrder(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String orderUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId,
        @WebParam(name = "arg3", targetNamespace = "")
        int statusId,
        @WebParam(name = "arg4", targetNamespace = "")
        java.lang.String dimensionName,
        @WebParam(name = "arg5", targetNamespace = "")
        java.lang.String comment,
        @WebParam(name = "arg6", targetNamespace = "")
        java.lang.String remark
    ) throws Exception_Exception;

    // Returns a list of WorkflowStatusD from a request with no arguments. This is the same type
    // getWorkflowStatus returns for a single study.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllWorkFlowStatusDimensionForceComment", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkFlowStatusDimensionForceComment")
    @ResponseWrapper(localName = "getAllWorkFlowStatusDimensionForceCommentResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllWorkFlowStatusDimensionForceCommentResponse")
    public java.util.List<com.torvodor.viewer.remote.client.WorkflowStatusD> getAllWorkFlowStatusDimensionForceComment();

    // Single-study release returning a primitive boolean, so the result is never null on the Java
    // side. Like unlockStudiesStatus, it sends no session id.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "unlockStudyStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudyStatus")
    @ResponseWrapper(localName = "unlockStudyStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudyStatusResponse")
    public boolean unlockStudyStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    );

    // Returns all status dimensions for one study as a single bean. Unlike
    // getWorklistStatusDimensionsForStudy, it sends no user name.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllStatusDimensionsForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsForStudy")
    @ResponseWrapper(localName = "getAllStatusDimensionsForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsForStudyResponse")
    public com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean getAllStatusDimensionsForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid
    ) throws Exception_Exception;

    // Batch exam release returning boxed Booleans. The same position-matching and null-unboxing
    // cautions apply as for unlockStudiesStatus.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "unlockExamsStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockExamsStatus")
    @ResponseWrapper(localName = "unlockExamsStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockExamsStatusResponse")
    public java.util.List<java.lang.Boolean> unlockExamsStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<com.torvodor.viewer.remote.client.ExamKey> examKeys,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    );

    // Batch form of getAllStatusDimensionsForStudy, returning a list of WorkflowStatusUpdateBean
    // for a list of study UIDs. This interface does not fix the order or count of the results
    // relative to the input.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllStatusDimensionsForStudies", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsForStudies")
    @ResponseWrapper(localName = "getAllStatusDimensionsForStudiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllStatusDimensionsForStudiesResponse")
    public java.util.List<com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean> getAllStatusDimensionsForStudies(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> studyUids
    ) throws Exception_Exception;

    // Counterpart of lockStudy, throwing the same LockFailedException_Exception. Unlike
    // unlockStudyStatus, which reports through a boolean, this method reports failure only by
    // throwing.
    @WebMethod
    @RequestWrapper(localName = "unlockStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudy")
    @ResponseWrapper(localName = "unlockStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockStudyResponse")
    public void unlockStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String studyUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    ) throws LockFailedException_Exception;

    // Exam form of unlockStudyStatus, keyed by an ExamKey and returning a primitive boolean. No
    // session id is sent, matching every other unlock operation here.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "unlockExamStatus", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockExamStatus")
    @ResponseWrapper(localName = "unlockExamStatusResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnlockExamStatusResponse")
    public boolean unlockExamStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        com.torvodor.viewer.remote.client.ExamKey examKey,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userName
    );

    // The second parameter is named userId here rather than userName, but only its position as
    // arg1 reaches the wire. This is the only worklist read that also sends a session id and a
    // dimension name, as arg2 and arg3.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getWorklistStatusDimensionsForOrder", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorklistStatusDimensionsForOrder")
    @ResponseWrapper(localName = "getWorklistStatusDimensionsForOrderResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetWorklistStatusDimensionsForOrderResponse")
    public com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean getWorklistStatusDimensionsForOrder(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String orderUid,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String userId,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String sessionId,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String dimensionName
    ) throws Exception_Exception;
}
