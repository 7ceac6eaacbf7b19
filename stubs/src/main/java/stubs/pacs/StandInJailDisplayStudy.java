/*
 * Stand-in for the PACS server, which can't be had here: the servlet of the jailed image viewer
 * (servlet/com.torvodor.problemstudy.JailDisplayStudyServlet?StudyInstanceUID=<uid>). It answers
 * the StudyInfo XML of the images of a study whose images are jailed (the jailed studies of
 * StandInStudyComment: jailedStudies of studies.properties and the imported studies until their
 * import is finished), read from the study store, and NOTFOUND for any other study. The server
 * (StandInPacsServer) dispatches the path here.
 */
package stubs.pacs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInJailDisplayStudy {

    public static final String PATH = "/servlet/com.torvodor.problemstudy.JailDisplayStudyServlet";

    public static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aStudyInstanceUID = String.valueOf(theRequest.getParameter("StudyInstanceUID"));
        String aStudyInfo = new StandInStudyComment().hasJailedImages(aStudyInstanceUID)
            ? StandInStudyFiles.current().studyInfo(aStudyInstanceUID) : null;
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write((aStudyInfo == null ? "<TorvodorResponse status=\"NOTFOUND\"/>" : aStudyInfo).getBytes(StandardCharsets.UTF_8));
    }
}
