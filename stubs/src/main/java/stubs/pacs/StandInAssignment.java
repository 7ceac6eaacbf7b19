/*
 * Stand-in for the PACS server, which can't be had here: the AssignmentService operations that the
 * viewer calls when it opens a study and from a worklist block's menu. The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.zennerel.pacs.services.AssignmentExamIDDto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * AssignmentService: the signals that the user's assigned studies may be preloaded, logged; the
 * exams' assignments, the status of the assignment dimension (that of the status "AS" of
 * workflow.properties) among the studies' current statuses (StandInWorkflowStatus).
 */
public class StandInAssignment {

    private static final Logger itsLogger = Logger.getLogger(StandInAssignment.class);

    /** The assignments that unassignExams took from the studies: StudyInstanceUID to the status. */
    private static final Map<String, StatusDimensionUpdateForm> itsUnassigned = new ConcurrentHashMap<String, StatusDimensionUpdateForm>();

    /** The stand-in assigns no studies to preload: the signal is logged. */
    public void signalPreloadAssignments(String theLogin) {
        itsLogger.info("Preload of the assignments of " + theLogin + " signalled");
    }

    /** Takes the exams' assignments away, keeping each for reassignExams. */
    public void unassignExams(List<AssignmentExamIDDto> theExams) throws IOException {
        int aDimension = assignmentDimension();
        for (AssignmentExamIDDto anExam : theExams) {
            StatusDimensionUpdateForm anAssignment = StandInWorkflowStatus.currentStatuses(anExam.getStudyInstanceUID()).remove(aDimension);
            if (anAssignment != null) {
                itsUnassigned.put(anExam.getStudyInstanceUID(), anAssignment);
            }
        }
    }

    /**
     * Assigns the exams again as they were assigned before unassignExams took their assignments
     * (the stand-in has no assignment rules to choose another reader); an exam still assigned, or
     * never assigned, stays as it is.
     */
    public void reassignExams(List<AssignmentExamIDDto> theExams) throws IOException {
        int aDimension = assignmentDimension();
        for (AssignmentExamIDDto anExam : theExams) {
            StatusDimensionUpdateForm anAssignment = itsUnassigned.remove(anExam.getStudyInstanceUID());
            if (anAssignment != null) {
                StandInWorkflowStatus.currentStatuses(anExam.getStudyInstanceUID()).putIfAbsent(aDimension, anAssignment);
            }
        }
    }

    /** @return the dimension of the assignment status "AS". */
    private static int assignmentDimension() throws IOException {
        WorkflowStatusD aStatus = new StandInWorkflowStatus().getWorkflowStatus("AS");
        if (aStatus == null) {
            throw new IllegalStateException("No assignment status AS in workflow.properties");
        }
        return aStatus.getDimId().intValue();
    }
}
