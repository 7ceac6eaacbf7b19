/*
 * Stand-in for the PACS server, which can't be had here: the ExamService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StandInExam {
    public Integer getDefaultReportServletReportCount(String theAccessionNumber) throws IOException {
        for (Study aStudy : StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class)) {
            if (aStudy.getAccessionnumber().equals(theAccessionNumber)) {
                return aStudy.getReportCount();
            }
        }
        return 0;
    }

    /**
     * The study's lossless status: "DELETED_C" for a study no more in the store, else the states of
     * losslessStatus.<StudyInstanceUID> in studies.properties (a lossy state, then "O" where the
     * original images are held), none when not listed.
     */
    public List<String> getLosslessStatus(String theStudyInstanceUID) throws IOException {
        if (!StandInStudyFiles.hasStudy(theStudyInstanceUID)) {
            return new ArrayList<String>(List.of("DELETED_C"));
        }
        return StandInData.values(StandInData.properties("studies.properties"), "losslessStatus." + theStudyInstanceUID);
    }
}
