/*
 * Stand-in for the PACS server, which can't be had here: the StudyCommentService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.ExamIdentifier;
import com.torvodor.viewer.remote.client.PatientAnswer;
import com.torvodor.viewer.remote.client.SharedComment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.Holder;

/**
 * StudyCommentService: the jailed studies of studies.properties, less those whose status an import
 * updated; the shared comments of comments.properties and those added (less those cleared) while
 * the server runs, with the comment templates there.
 */
public class StandInStudyComment {

    /** The comments of comments.properties, then those added, in the order they were made. */
    private static List<SharedComment> itsComments;

    /** The studies whose images are jailed: those of studies.properties, less those updated since. */
    private static Set<String> itsJailedStudies;

    public void getLatestCommentsAndJailedImageStudies(List<ExamIdentifier> theExams, Holder<List<SharedComment>> theLatestComments, Holder<List<String>> theJailedStudies) throws Exception {
        Set<String> aJailed = jailedStudies();
        theLatestComments.value = new ArrayList<SharedComment>();
        theJailedStudies.value = new ArrayList<String>();
        for (ExamIdentifier anExam : theExams) {
            if (aJailed.contains(String.valueOf(anExam.getStudyInstanceUid()))) {
                theJailedStudies.value.add(anExam.getStudyInstanceUid());
            }
            List<SharedComment> aComments = getAllComments(anExam.getStudyInstanceUid());
            if (!aComments.isEmpty()) {
                theLatestComments.value.add(aComments.get(aComments.size() - 1));
            }
        }
    }

    public boolean hasJailedImages(String theStudyInstanceUid) throws IOException {
        return jailedStudies().contains(theStudyInstanceUid);
    }

    /** The studies imported (their patient and study reconciled by the import wizard) leave the jail. */
    public void updateJailedStudyStatus(List<String> theStudyInstanceUids) throws IOException {
        jailedStudies().removeAll(theStudyInstanceUids);
    }

    /** An imported study's images stay jailed until the import wizard's Finish updates its status. */
    static void jail(String theStudyInstanceUid) throws IOException {
        jailedStudies().add(theStudyInstanceUid);
    }

    private static synchronized Set<String> jailedStudies() throws IOException {
        if (itsJailedStudies == null) {
            itsJailedStudies = ConcurrentHashMap.newKeySet();
            itsJailedStudies.addAll(StandInData.values(StandInData.properties("studies.properties"), "jailedStudies"));
        }
        return itsJailedStudies;
    }

    /** The comments of a study, or, without a study UID, of the patient's accession. */
    public List<SharedComment> getComments(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUid, boolean isGroupIdNeeded) throws Exception {
        List<SharedComment> aComments = new ArrayList<SharedComment>();
        for (SharedComment aComment : comments()) {
            if (theStudyInstanceUid != null && theStudyInstanceUid.length() > 0 ? theStudyInstanceUid.equals(aComment.getStudyInstanceUid())
                : thePatientId != null && thePatientId.equals(aComment.getPatientId()) && theAccessionNumber != null && theAccessionNumber.equals(aComment.getAccessionNumber())) {
                aComments.add(aComment);
            }
        }
        return aComments;
    }

    public List<SharedComment> getAllComments(String theStudyInstanceUid) throws Exception {
        return getComments(null, null, null, theStudyInstanceUid, false);
    }

    public SharedComment getLatestComment(String theStudyInstanceUid, String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws Exception {
        List<SharedComment> aComments = getComments(thePatientId, thePtIdIssuer, theAccessionNumber, theStudyInstanceUid, false);
        return aComments.isEmpty() ? null : aComments.get(aComments.size() - 1);
    }

    /** Keeps the comment for the study, made by the calling user now. */
    public void addComment(String theStudyInstanceUid, SharedComment theComment) throws Exception {
        String aLogin = StandInPacsServer.currentUser();
        theComment.setStudyInstanceUid(theStudyInstanceUid);
        theComment.setCommenter(aLogin);
        theComment.setCommenterUserId(Integer.valueOf(StandInServices.users().getProperty(aLogin + ".profile.userId", "0")));
        if (theComment.getCommentDate() == null) {
            theComment.setCommentDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        }
        synchronized (StandInStudyComment.class) {
            comments().add(theComment);
        }
    }

    /** Removes the study's comment made by the same commenter at the same time with the same content. */
    public void clearSelectedComment(String theStudyInstanceUid, SharedComment theComment) throws Exception {
        synchronized (StandInStudyComment.class) {
            comments().removeIf(aComment -> theStudyInstanceUid.equals(aComment.getStudyInstanceUid())
                && Objects.equals(aComment.getCommenter(), theComment.getCommenter()) && Objects.equals(aComment.getCommentContent(), theComment.getCommentContent())
                && Objects.equals(aComment.getCommentDate(), theComment.getCommentDate()));
        }
    }

    /**
     * Keeps the ER panel's comment for the study; the ER status chosen (theStatus) is set by
     * WorkflowStatusService.updateStatusForStudy, which the ER viewer calls after it.
     */
    public void saveERForm(String thePatientID, String thePtIDIssuer, String theAccNo, String theStudyInstanceUid, SharedComment theComment, List<String> theStatus) throws Exception {
        saveWorkFlowStatusForm(thePatientID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment);
    }

    /** Keeps the comment of a workflow form (a voice clip's comment names the clip's SOP instance) for the study. */
    public void saveWorkFlowStatusForm(String thePatientId, String thePtIdIssuer, String theAccessionNumber, String theStudyInstanceUid, SharedComment theComment) throws Exception {
        theComment.setPatientId(thePatientId);
        theComment.setPtIdIssuer(thePtIdIssuer);
        theComment.setAccessionNumber(theAccessionNumber);
        addComment(theStudyInstanceUid, theComment);
    }

    /** Keeps the comment of the Tech Panel's form for the study, as saveWorkFlowStatusForm does. */
    public void saveTechUIForm(String thePatientID, String thePtIDIssuer, String theAccNo, String theStudyInstanceUid, SharedComment theComment,
            String theDiagStatus, String theCommunicationStatus, String theConnectionStatus, List<PatientAnswer> thePatientAnswers, String theClientIP,
            boolean isSuperStat) throws Exception {
        saveWorkFlowStatusForm(thePatientID, thePtIDIssuer, theAccNo, theStudyInstanceUid, theComment);
    }

    /** The templates "template.<workflow type>" of comments.properties. */
    public List<String> getCommentTemplates(String theWorkflowType) throws IOException {
        return StandInData.values(StandInData.properties("comments.properties"), "template." + theWorkflowType);
    }

    private static synchronized List<SharedComment> comments() throws Exception {
        if (itsComments == null) {
            Properties aData = StandInData.properties("comments.properties");
            itsComments = new ArrayList<SharedComment>();
            for (int anIndex = 1; aData.getProperty("comment." + anIndex + ".commentContent") != null; anIndex++) {
                SharedComment aComment = StandInData.bean(aData, "comment." + anIndex, SharedComment.class);
                aComment.setCommentDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(aData.getProperty("comment." + anIndex + ".commentDate")));
                itsComments.add(aComment);
            }
        }
        return itsComments;
    }
}
