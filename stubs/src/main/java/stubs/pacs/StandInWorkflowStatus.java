/*
 * Stand-in for the PACS server, which can't be had here: the WorkflowStatusService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.models.StudyStatus;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.remote.client.ExamKey;
import com.torvodor.viewer.remote.client.Hl7AttributeValue;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.Name;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;
import com.torvodor.viewer.remote.client.StudyLockStatus;
import com.torvodor.viewer.remote.client.UserDetails;
import com.torvodor.viewer.remote.client.WorkFlowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * WorkflowStatusService: the statuses of workflow.properties and the users, and the studies'
 * current statuses, kept while the server runs.
 */
public class StandInWorkflowStatus {

    private static final String CURRENT_STATUS = "currentStatus.";

    /**
     * The studies' current statuses: StudyInstanceUID to dimension id to the status (currentStatusID,
     * currentParameter, note, userLoginName); from the "currentStatus.<dimId>.<StudyInstanceUID>" lines
     * of workflow.properties at the server's start, then as the updates set them.
     */
    private static final Map<String, Map<Integer, StatusDimensionUpdateForm>> itsCurrentStatuses = new ConcurrentHashMap<String, Map<Integer, StatusDimensionUpdateForm>>();

    public StandInWorkflowStatus() throws IOException {
        itsCurrentStatuses.clear();
        Properties aData = StandInData.properties("workflow.properties");
        for (String aKey : aData.stringPropertyNames()) {
            if (aKey.startsWith(CURRENT_STATUS)) {
                String[] aParts = aKey.substring(CURRENT_STATUS.length()).split("\\.", 2);
                StatusDimensionUpdateForm aStatus = new StatusDimensionUpdateForm();
                aStatus.setDimID(Integer.parseInt(aParts[0]));
                aStatus.setCurrentStatusID(aData.getProperty(aKey).trim());
                currentStatuses(aParts[1]).put(aStatus.getDimID(), aStatus);
            }
        }
    }

    static Map<Integer, StatusDimensionUpdateForm> currentStatuses(String theStudyUid) {
        return itsCurrentStatuses.computeIfAbsent(theStudyUid, aUid -> new ConcurrentSkipListMap<Integer, StatusDimensionUpdateForm>());
    }

    /**
     * @return the current statuses of a study, as the study query carries them.
     */
    static StudyStatus[] studyStatuses(String theStudyUid) {
        List<StudyStatus> aStatuses = new ArrayList<StudyStatus>();
        for (StatusDimensionUpdateForm aCurrent : currentStatuses(theStudyUid).values()) {
            StudyStatus aStatus = new StudyStatus();
            aStatus.setDimensionId(aCurrent.getDimID());
            aStatus.setStatus(aCurrent.getCurrentStatusID());
            aStatus.setNote(aCurrent.getNote());
            aStatus.setUserId(aCurrent.getUserLoginName());
            aStatuses.add(aStatus);
        }
        return aStatuses.toArray(new StudyStatus[0]);
    }

    /**
     * @return the current status of a study in the diagnostic dimension, or null.
     */
    static String diagnosticStatus(String theStudyUid) {
        StatusDimensionUpdateForm aCurrent = currentStatuses(theStudyUid).get(WorkflowStatusConstants.DIM_DIAGNOSTIC);
        return aCurrent == null ? null : aCurrent.getCurrentStatusID();
    }

    public List<WorkflowStatusD> getAllWorkFlowStatusDimensionForceComment() throws IOException {
        return StandInData.beans(StandInData.properties("workflow.properties"), "status", WorkflowStatusD.class);
    }

    public WorkflowStatusD getWorkflowStatus(String theStatusId) throws IOException {
        for (WorkflowStatusD aStatus : getAllWorkFlowStatusDimensionForceComment()) {
            if (aStatus.getStatusId().equals(theStatusId)) {
                return aStatus;
            }
        }
        return null;
    }

    public List<WorkflowStatusDimension> getAllDimensions() throws IOException {
        List<WorkflowStatusDimension> aDimensions = StandInData.beans(StandInData.properties("workflow.properties"), "dimension", WorkflowStatusDimension.class);
        for (WorkflowStatusDimension aDimension : aDimensions) {
            for (WorkflowStatusD aStatus : getAllWorkFlowStatusDimensionForceComment()) {
                if (aStatus.getDimId().intValue() == aDimension.getDimId()) {
                    aDimension.getWorkflowStatuses().add(aStatus);
                }
            }
        }
        return aDimensions;
    }

    public List<WorkFlowStatus> getAllWorkflowStatusDimensionAndColorStatus() throws IOException {
        return StandInData.beans(StandInData.properties("workflow.properties"), "colorStatus", WorkFlowStatus.class);
    }

    public List<String> getAllWorkflowStatusDimensionNames() throws IOException {
        return StandInData.values(StandInData.properties("workflow.properties"), "dimensionNames");
    }

    public WorkflowStatusUpdateBean getAllStatusDimensionsNoStudy() throws IOException {
        return StandInData.bean(StandInData.properties("workflow.properties"), "noStudy", WorkflowStatusUpdateBean.class);
    }

    /**
     * The study of the study store with theStudyUid and every dimension, in the order of their
     * ids (the viewer reads some by their place in the list), with its statuses and the study's
     * current one (the initial status the same).
     */
    public WorkflowStatusUpdateBean getAllStatusDimensionsForStudy(String theStudyUid) throws IOException {
        WorkflowStatusUpdateBean aBean = new WorkflowStatusUpdateBean();
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (aStudy.getKeyIdentifier().equals(theStudyUid)) {
                aBean.setStudyInstanceUID(aStudy.getStudyinstanceuid());
                aBean.setPatientID(aStudy.getPatientid());
                aBean.setPtIDIssuer(aStudy.getPtIdIssuer());
                aBean.setPatientName(aStudy.getPatientDicomName());
                aBean.setPatientDob(aStudy.getPatientbirthdate());
                aBean.setPatientSex(aStudy.getPatientsex());
                aBean.setAccessionNumber(aStudy.getAccessionnumber());
                aBean.setExamDescription(aStudy.getStudydescription());
                aBean.setModality(aStudy.getModalitiesInStudy());
            }
        }
        Map<Integer, StatusDimensionUpdateForm> aCurrents = currentStatuses(theStudyUid);
        List<WorkflowStatusDimension> aDimensions = getAllDimensions();
        aDimensions.sort(Comparator.comparing(WorkflowStatusDimension::getDimId));
        for (WorkflowStatusDimension aDimension : aDimensions) {
            StatusDimensionUpdateForm aForm = new StatusDimensionUpdateForm();
            aForm.setDimID(aDimension.getDimId());
            aForm.setName(aDimension.getName());
            for (WorkflowStatusD aStatus : aDimension.getWorkflowStatuses()) {
                StatusUpdateOption anOption = new StatusUpdateOption();
                anOption.setStatusID(aStatus.getStatusId());
                anOption.setDisplayName(aStatus.getDisplayName());
                aForm.getStatuses().add(anOption);
            }
            StatusDimensionUpdateForm aCurrent = aCurrents.get(aDimension.getDimId());
            if (aCurrent != null) {
                aForm.setCurrentStatusID(aCurrent.getCurrentStatusID());
                aForm.setInitialStatusID(aCurrent.getCurrentStatusID());
                aForm.setCurrentParameter(aCurrent.getCurrentParameter());
                aForm.setInitialParameter(aCurrent.getCurrentParameter());
                aForm.setNote(aCurrent.getNote());
                aForm.setUserLoginName(aCurrent.getUserLoginName());
            }
            aBean.getDimensions().add(aForm);
        }
        return aBean;
    }

    /**
     * The dimensions of a study for a worklist: those of every dimension (getAllStatusDimensionsForStudy),
     * whatever the worklist.
     */
    public WorkflowStatusUpdateBean getWorklistStatusDimensionsForStudy(String theWorklistId, String theStudyUid) throws IOException {
        WorkflowStatusUpdateBean aBean = getAllStatusDimensionsForStudy(theStudyUid);
        aBean.setWorklistID(theWorklistId);
        return aBean;
    }

    /**
     * The dimensions of an exam known by its patient ID, issuer and accession (one without a StudyInstanceUID) for a
     * worklist, as those of a study, under the exam's key.
     */
    public WorkflowStatusUpdateBean getWorklistStatusDimensionsForOrder(String theWorklistId, String thePatientId, String thePtIdIssuer,
            String theAccessionNumber) throws IOException {
        return getWorklistStatusDimensionsForStudy(theWorklistId, StandInStudyFiles.examKey(null, thePatientId, thePtIdIssuer, theAccessionNumber));
    }

    /**
     * Keeps the current status of each dimension of theUpdate that changed (none when its status
     * is null or empty), set by the calling user.
     */
    public void updateStatusDimensionsForStudy(String theStudyUid, WorkflowStatusUpdateBean theUpdate) {
        Map<Integer, StatusDimensionUpdateForm> aCurrents = currentStatuses(theStudyUid);
        for (StatusDimensionUpdateForm aDimension : theUpdate.getDimensions()) {
            if (aDimension == null) {
                continue;
            }
            StatusDimensionUpdateForm aCurrent = aCurrents.get(aDimension.getDimID());
            String aStatusId = aDimension.getCurrentStatusID() == null || aDimension.getCurrentStatusID().isEmpty() ? null : aDimension.getCurrentStatusID();
            if (aStatusId == null) {
                aCurrents.remove(aDimension.getDimID());
            } else if (aCurrent == null || !aStatusId.equals(aCurrent.getCurrentStatusID())
                || !Objects.equals(aDimension.getCurrentParameter(), aCurrent.getCurrentParameter()) || !Objects.equals(aDimension.getNote(), aCurrent.getNote())) {
                StatusDimensionUpdateForm aStatus = new StatusDimensionUpdateForm();
                aStatus.setDimID(aDimension.getDimID());
                aStatus.setCurrentStatusID(aStatusId);
                aStatus.setCurrentParameter(aDimension.getCurrentParameter());
                aStatus.setNote(aDimension.getNote());
                aStatus.setUserLoginName(StandInPacsServer.currentUser());
                aCurrents.put(aStatus.getDimID(), aStatus);
            }
        }
    }

    /**
     * Sets the study's status in one dimension (the viewer's client passes the dimension id, the
     * status id, its parameter and a note in this order), as updateStatusDimensionsForStudy does.
     */
    public void updateStatusForStudy(String theStudyUid, int theDimId, String theStatusId, String theParameter, String theNote) {
        StatusDimensionUpdateForm aDimension = new StatusDimensionUpdateForm();
        aDimension.setDimID(theDimId);
        aDimension.setCurrentStatusID(theStatusId);
        aDimension.setCurrentParameter(theParameter);
        aDimension.setNote(theNote);
        WorkflowStatusUpdateBean anUpdate = new WorkflowStatusUpdateBean();
        anUpdate.getDimensions().add(aDimension);
        updateStatusDimensionsForStudy(theStudyUid, anUpdate);
    }

    public List<UserDetails> getUserDetails() throws IOException {
        List<UserDetails> aDetails = new ArrayList<UserDetails>();
        for (String aLogin : StandInServices.logins()) {
            UserDetails aDetail = new UserDetails();
            aDetail.setLoginName(aLogin);
            aDetail.setName(StandInData.bean(StandInServices.users(), aLogin, Name.class));
            aDetails.add(aDetail);
        }
        return aDetails;
    }

    /** The locks of the studies: StudyInstanceUID (an exam without one: its patient ID, issuer and accession) to the user who holds it. */
    private static final Map<String, String> itsLocks = new ConcurrentHashMap<String, String>();

    /** Locks the exam for the user: LOCK_EXIST when the user holds it already, LOCK_FAIL when another user does. */
    public StudyLockStatus lockExamStatus(ExamKey theExamKey, String theUserId, String theHostName) {
        String aHolder = itsLocks.putIfAbsent(lockKey(theExamKey), theUserId);
        StudyLockStatus aStatus = new StudyLockStatus();
        aStatus.setLockStatus(aHolder == null ? LockStatus.LOCK_SUCCESS : aHolder.equals(theUserId) ? LockStatus.LOCK_EXIST : LockStatus.LOCK_FAIL);
        return aStatus;
    }

    public List<StudyLockStatus> lockExamsStatus(List<ExamKey> theExamKeys, String theUserId, String theHostName) {
        List<StudyLockStatus> aStatuses = new ArrayList<StudyLockStatus>();
        for (ExamKey anExamKey : theExamKeys) {
            aStatuses.add(lockExamStatus(anExamKey, theUserId, theHostName));
        }
        return aStatuses;
    }

    /** Unlocks the exam if the user holds it. */
    public boolean unlockExamStatus(ExamKey theExamKey, String theUserId) {
        return itsLocks.remove(lockKey(theExamKey), theUserId);
    }

    /** The key of the exam's lock: its StudyInstanceUID, else its patient ID, issuer and accession (as StandInStudyFiles.examKey). */
    private static String lockKey(ExamKey theExamKey) {
        return StandInStudyFiles.examKey(theExamKey.getStudyInstanceUID(), theExamKey.getPatientID(), theExamKey.getIpid(), theExamKey.getAccessionNumber());
    }

    public List<Boolean> unlockExamsStatus(List<ExamKey> theExamKeys, String theUserId) {
        List<Boolean> aResults = new ArrayList<Boolean>();
        for (ExamKey anExamKey : theExamKeys) {
            aResults.add(unlockExamStatus(anExamKey, theUserId));
        }
        return aResults;
    }

    /** @return the user who holds the study's lock, else null. */
    static String lockedUser(String theStudyInstanceUID) {
        return itsLocks.get(theStudyInstanceUID);
    }

    /** The user of users.properties with that login, else null. */
    public UserDetails getUserDetailsByLoginName(String theLoginName) throws IOException {
        for (UserDetails aDetails : getUserDetails()) {
            if (aDetails.getLoginName().equalsIgnoreCase(theLoginName)) {
                return aDetails;
            }
        }
        return null;
    }

    /** The HL7 attribute values that the users changed: accession to attribute name to code. */
    private static final Map<String, Map<String, String>> itsHL7Values = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * The HL7 attributes of the order of orders.properties (the viewer passes the patient ID, its
     * issuer and the accession): its order status, specialty, priority and patient class, as changed since.
     */
    public List<Hl7AttributeValue> getHL7AttributeValues(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        List<Hl7AttributeValue> aValues = new ArrayList<Hl7AttributeValue>();
        for (SrvReq anOrder : new StandInOrderQuery().getOrderDetails(thePatientId, thePtIdIssuer, theAccessionNumber).getItem()) {
            ReqProc aProcedure = anOrder.getReqProcs().isEmpty() ? new ReqProc() : anOrder.getReqProcs().get(0);
            String[][] anAttributes = {{"Order Status", anOrder.getOrderStatus().isEmpty() ? null : anOrder.getOrderStatus().get(0).getStatus()},
                {"Specialty", null}, {"Order Priority", aProcedure.getReqprocpriority()}, {"Patient Class", anOrder.getPatientclass()}};
            Map<String, String> aChanged = itsHL7Values.getOrDefault(theAccessionNumber, Map.of());
            for (String[] anAttribute : anAttributes) {
                Hl7AttributeValue aValue = new Hl7AttributeValue();
                aValue.setAttributeName(anAttribute[0]);
                aValue.setDisplayName(anAttribute[0]);
                aValue.setExistingValue(aChanged.getOrDefault(anAttribute[0], anAttribute[1]));
                aValues.add(aValue);
            }
        }
        return aValues;
    }

    /** Keeps the replacement values of the order's HL7 attributes. */
    public void updateHL7AttributeValues(String theUser, String thePatientName, String thePatientId, String thePtIdIssuer, String theAccessionNumber,
            List<Hl7AttributeValue> theValues) {
        for (Hl7AttributeValue aValue : theValues) {
            if (aValue.getReplacementValue() != null) {
                itsHL7Values.computeIfAbsent(theAccessionNumber, anAccession -> new ConcurrentHashMap<String, String>())
                    .put(aValue.getAttributeName(), aValue.getReplacementValue());
            }
        }
    }
}
