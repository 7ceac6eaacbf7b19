/*
 * Stand-in for the PACS server, which can't be had here: the TeachingFileWorkflowService operations that the
 * viewer calls, answering from the study store (StandInStudyFiles) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.zennerel.pacs.services.StudyComments;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** TeachingFileWorkflowService. */
public class StandInTeachingFileWorkflow {

    private static final AtomicLong itsJobIds = new AtomicLong();

    /** The study's comments: the Additional Patient History of its DICOM files, null for an unknown study. */
    public StudyComments getStudyComments(String theStudyInstanceUid) throws Exception {
        File aFolder = StandInStudyFiles.current().studyFolder(theStudyInstanceUid);
        File[] aFiles = aFolder == null ? null : aFolder.listFiles((theFolder, theName) -> theName.endsWith(".dcm"));
        if (aFiles == null || aFiles.length == 0) {
            return null;
        }
        StudyComments aComments = new StudyComments();
        aComments.setStudyinstanceuid(theStudyInstanceUid);
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            anObject.loadFromFile(aFiles[0].getPath());
            aComments.setAdditionalPatientHistory(anObject.getString(0x001021B0));
        } finally {
            anObject.freeInstance();
        }
        return aComments;
    }

    /**
     * Sets the study's Additional Patient History (the Add Study Comments text) in its DICOM files,
     * the PDE history (StandInPDE) keeping the change as theUserName's.
     * @return the id of the (finished) job.
     */
    public String addUpdateStudyCommentsJob(QcdicomTagsSummary theModifications, String theUserName) throws Exception {
        StandInPDE.change(theModifications.getStudyInstanceUID(), null,
            Map.of(0x001021B0, new String[] {"AdditionalPatientHistory", theModifications.getAdditionalPatientHistory()}), theUserName);
        return String.valueOf(itsJobIds.incrementAndGet());
    }

    /**
     * Queues the sending of a study's key images (theSOPInstanceUIDs) to theTarget ("type:aetitle")
     * in the route queue of StandInRouteStudy, the images' UIDs kept with the job; the send itself is the server's.
     */
    public void sendKeyImageInstances(String theStudyInstanceUID, String theTarget, String theUserName, List<String> theSOPInstanceUIDs)
            throws IOException {
        if (!StandInRouteStudy.isDestination(theTarget)) {
            throw new IllegalArgumentException("No destination " + theTarget);
        }
        StandInRouteStudy.queue(theTarget, theStudyInstanceUID, theSOPInstanceUIDs);
    }
}
