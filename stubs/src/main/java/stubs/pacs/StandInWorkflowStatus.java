/*
 * Stand-in for the PACS server, which can't be had here: the WorkflowStatusService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.ExamKey;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.Name;
import com.torvodor.viewer.remote.client.StudyLockStatus;
import com.torvodor.viewer.remote.client.UserDetails;
import com.torvodor.viewer.remote.client.WorkFlowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** WorkflowStatusService: the statuses of workflow.properties and the users. */
public class StandInWorkflowStatus {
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

    /** The dimensions offered without a study, for the study of studies.properties with theStudyUid. */
    public WorkflowStatusUpdateBean getAllStatusDimensionsForStudy(String theStudyUid) throws IOException {
        WorkflowStatusUpdateBean aBean = getAllStatusDimensionsNoStudy();
        for (Study aStudy : StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class)) {
            if (aStudy.getStudyinstanceuid().equals(theStudyUid)) {
                aBean.setStudyInstanceUID(theStudyUid);
                aBean.setPatientID(aStudy.getPatientid());
                aBean.setPtIDIssuer(aStudy.getPtIdIssuer());
                aBean.setAccessionNumber(aStudy.getAccessionnumber());
                aBean.setModality(aStudy.getModalitiesInStudy());
            }
        }
        return aBean;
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

    /** The locks of the studies: StudyInstanceUID to the user who holds it. */
    private static final Map<String, String> itsLocks = new ConcurrentHashMap<String, String>();

    /** Locks the exam for the user: LOCK_EXIST when the user holds it already, LOCK_FAIL when another user does. */
    public StudyLockStatus lockExamStatus(ExamKey theExamKey, String theUserId, String theHostName) {
        String aHolder = itsLocks.putIfAbsent(theExamKey.getStudyInstanceUID(), theUserId);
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
        return itsLocks.remove(theExamKey.getStudyInstanceUID(), theUserId);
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
}
