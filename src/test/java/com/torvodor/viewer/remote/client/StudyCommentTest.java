/*
 * Checks that comments written through StudyCommentServiceClient can be read back through the same
 * client. The first test counts a study's comments, adds one, and expects both the filtered list
 * and the unfiltered list to have grown by exactly one. The newest entry must be last in the
 * filtered list. The second test saves a comment through saveTechUIForm as the technologist and
 * reads it back with getLatestComment.
 */
package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A comment added to a study through the viewer's comment service client, as the Comments viewer's
 * Add Comment does, is listed again with the study's comments, made by the user who is logged in.
 */
public class StudyCommentTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void addedCommentIsListedWithTheStudy() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1002";
        StudyCommentServiceClient aClient = new StudyCommentServiceClient(new ServerContext(aServerURL));
        // Counting first means the later assertions compare against aBefore + 1 rather than a
        // fixed number, so comments the server already holds for the study do not matter.
        int aBefore = aClient.getAllComments(aStudyInstanceUID).size();
        SharedComment aComment = new SharedComment();
        aComment.setPatientId("MRN1001");
        aComment.setPtIdIssuer("MAIN");
        aComment.setAccessionNumber("ACC2002");
        aComment.setCommentContent("Compare with the CT of November.");
        aClient.addComment(aStudyInstanceUID, aComment);
        List<SharedComment> aComments = aClient.getComments("MRN1001", "MAIN", "ACC2002", aStudyInstanceUID);
        assertEquals(aBefore + 1, aComments.size());
        // Takes the last element as the one just added, so this relies on the list being returned
        // in the order the comments were added.
        SharedComment aListed = aComments.get(aComments.size() - 1);
        assertEquals("Compare with the CT of November.", aListed.getCommentContent());
        assertEquals("radiologist", aListed.getCommenter());
        // getAllComments is keyed only by the study UID, yet it must agree with the count from the
        // patient and accession query.
        assertEquals(aBefore + 1, aClient.getAllComments(aStudyInstanceUID).size());
    }

    @Test
    public void techPanelCommentIsListedWithTheStudy() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "technologist", "technologist1"));
        StudyCommentServiceClient aClient = new StudyCommentServiceClient(new ServerContext(aServerURL));
        SharedComment aComment = new SharedComment();
        aComment.setCommentContent("Patient moved during the scan.");
        // as the Tech Panel's SAVE sends it, with the patient's answers
        aClient.saveTechUIForm("MRN1002", "MAIN", "ACC2003", "1.2.826.0.1.3680043.2.1143.1003", aComment, "Completed", "", "",
            List.of(new PatientAnswer()), "127.0.0.1", false);
        // getLatestComment takes the study UID first, whereas getComments above takes it last.
        SharedComment aListed = aClient.getLatestComment("1.2.826.0.1.3680043.2.1143.1003", "MRN1002", "MAIN", "ACC2003");
        // Joining the three fields into one string lets a single assertion check the commenter,
        // the content and the accession together.
        assertEquals("technologist Patient moved during the scan. ACC2003",
            aListed.getCommenter() + " " + aListed.getCommentContent() + " " + aListed.getAccessionNumber());
    }
}
