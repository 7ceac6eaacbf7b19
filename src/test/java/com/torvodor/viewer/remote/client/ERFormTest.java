/*
 * Logs in, then for each of two studies of patient MRN1001 (issuer MAIN) saves an ER comment
 * through the comment client and sets the ER workflow dimension through the status client. A
 * second pass reads both back for each study. All the saves run before any read, so the reads
 * check the studies against each other as well: a value stored under the wrong study would show up
 * in the other study's check.
 */
package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.remote.server.ServerContext;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The ER panel's Save & Close, as ERPanel.updateERComments and ERViewer send it: the ER comment
 * through the comment client's saveERForm, then the ER status (dimension 6) through the workflow
 * status client; reopened, the panel lists the comment and reads the status.
 */
public class ERFormTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void erCommentAndStatusComeBackForTheCTAndTheMR() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        StudyCommentServiceClient aComments = new StudyCommentServiceClient(new ServerContext(aServerURL));
        WorkflowStatusServiceClient aStatuses = new WorkflowStatusServiceClient(new ServerContext(aServerURL));
        // Each row holds a StudyInstanceUID, its accession number and an ER status ID; the same
        // status ID goes with the saved form and is set as the study's ER dimension status.
        String[][] aStudies = {{"1.2.826.0.1.3680043.2.1143.1001", "ACC2001", "EA"}, {"1.2.826.0.1.3680043.2.1143.1002", "ACC2002", "ED"}};
        for (String[] aStudy : aStudies) {
            SharedComment aComment = new SharedComment();
            aComment.setCommentContent("ER review of " + aStudy[1]);
            aComment.setWorkflowType("ER");
            // Both studies belong to the same patient and issuer, so only the accession and the
            // UID tell the two forms apart.
            aComments.saveERForm("MRN1001", "MAIN", aStudy[1], aStudy[0], aComment, Collections.singleton(aStudy[2]));
            aStatuses.updateStatusForStudy(aStudy[0], WorkflowStatusConstants.DIM_ER, aStudy[2], "radiologist", "", false);
        }
        for (String[] aStudy : aStudies) {
            List<SharedComment> aListed = aComments.getComments("MRN1001", "MAIN", aStudy[1], aStudy[0]);
            // Only the last listed comment is checked, because a study may list earlier comments
            // as well; an empty list would throw here rather than fail an assertion.
            assertEquals("ER review of " + aStudy[1], aListed.get(aListed.size() - 1).getCommentContent());
            // The status is read from the study's dimension map under DIM_ER, the key it was set
            // with above.
            assertEquals(aStudy[2], aStatuses.getAllStatusDimensionsForStudy(aStudy[0]).getDimensions().get(WorkflowStatusConstants.DIM_ER).getCurrentStatusID());
        }
    }
}
