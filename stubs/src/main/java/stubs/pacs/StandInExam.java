/*
 * Stand-in for the PACS server, which can't be had here: the ExamService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;

import java.io.IOException;

public class StandInExam {
    public Integer getDefaultReportServletReportCount(String theAccessionNumber) throws IOException {
        for (Study aStudy : StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class)) {
            if (aStudy.getAccessionnumber().equals(theAccessionNumber)) {
                return aStudy.getReportCount();
            }
        }
        return 0;
    }
}
