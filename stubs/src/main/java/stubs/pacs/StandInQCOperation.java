/*
 * Stand-in for the PACS server, which can't be had here: the QCOperationService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import java.io.IOException;

public class StandInQCOperation {
    public String getPendingQCReason(String theStudyInstanceUID) throws IOException {
        return StandInData.properties("studies.properties").getProperty("pendingQCReason." + theStudyInstanceUID, "");
    }

    /** Whether the study was deleted on the stand-in: it is then no more in its study store. */
    public boolean isStudyDeleted(String theStudyInstanceUID) {
        return !StandInStudyFiles.hasStudy(theStudyInstanceUID);
    }

    /** @return the user who holds the study's lock (WorkflowStatusService.lockExamStatus), else null. */
    public String getCurrentLockedUser(String theStudyInstanceUID) {
        return StandInWorkflowStatus.lockedUser(theStudyInstanceUID);
    }
}
