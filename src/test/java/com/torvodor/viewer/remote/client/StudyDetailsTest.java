package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicom.PDELogExtractor;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.remote.server.ServerContext;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A study's details as a user edits them, through the viewer's service clients: those of the Tech
 * Panel's Edit Study Details and the text of the study command Add Study Comments come back when
 * the study is opened again.
 */
public class StudyDetailsTest {

    private static final String CR = "1.2.826.0.1.3680043.2.1143.1003";

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void editedStudyDetailsAreKeptWithTheirOperator() throws Exception {
        itsServer.startViewerAs("technologist", "technologist1");
        ServerContext aContext = new ServerContext(itsServer.getServerURL());
        // the operator list of the panel
        assertTrue(new AccessControlServiceClient(aContext).getAllUserLoginNamess().containsAll(Arrays.asList("radiologist", "technologist")));
        new PDEServiceClient(aContext).studyUpdateRequestForOrderAndReport(CR, "SMITH^JOHN", "MRN1002", "MAIN", "19600102", "M", "ACC2003",
            "", "CHEST PA ONLY", "065Y", "HOUSE^GREGORY", "Emergency department", "technologist", "Typo", false);
        StudyInfo aStudy = new PDEServiceClient(aContext).getStudy(CR);
        assertEquals(Arrays.asList("CHEST PA ONLY", "19600102", "HOUSE^GREGORY"),
            Arrays.asList(aStudy.getStudyDescription(), aStudy.getPatientDob(), aStudy.getReferPhysician()));
        assertEquals("CHEST PA ONLY", new PDELogExtractor().getLatestAttributeModifications(CR, itsServer.getServerURL())
            .values().iterator().next().stream().filter(aChange -> aChange.getElement() == 0x1030).findFirst().get().getNewValue());
    }

    @Test
    public void addedStudyCommentsComeBack() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        QcdicomTagsSummary aComments = new QcdicomTagsSummary();
        aComments.setStudyInstanceUID(CR);
        aComments.setAdditionalPatientHistory("Fell from a ladder.");
        // as the dialog's Save sends it; the viewer started again reads the server's
        AddStudyComments.getTeachingFileWorkflowServiceClient().addUpdateStudyCommentsJob(aComments, "radiologist");
        assertEquals("Fell from a ladder.", AddStudyComments.getStudyComments(CR).getAdditionalPatientHistory().trim());
    }
}
