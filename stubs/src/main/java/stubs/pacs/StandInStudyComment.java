/*
 * Stand-in for the PACS server, which can't be had here: the StudyCommentService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.ExamIdentifier;
import com.torvodor.viewer.remote.client.SharedComment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

/** StudyCommentService: the jailed studies of studies.properties; the stand-in holds no comments. */
public class StandInStudyComment {
    public void getLatestCommentsAndJailedImageStudies(List<ExamIdentifier> theExams, Holder<List<SharedComment>> theLatestComments, Holder<List<String>> theJailedStudies) throws IOException {
        List<String> aJailed = StandInData.values(StandInData.properties("studies.properties"), "jailedStudies");
        theLatestComments.value = new ArrayList<SharedComment>();
        theJailedStudies.value = new ArrayList<String>();
        for (ExamIdentifier anExam : theExams) {
            if (aJailed.contains(anExam.getStudyInstanceUid())) {
                theJailedStudies.value.add(anExam.getStudyInstanceUid());
            }
        }
    }
}
