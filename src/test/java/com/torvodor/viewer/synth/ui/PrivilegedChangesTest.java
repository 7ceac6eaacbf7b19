package com.torvodor.viewer.synth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.remote.client.TeachingTaggingServiceClient;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Changes behind privileges of the stand-in's groups: the administrator's new teaching worklist and new tag value
 * of Study Tagging (TeachingTagsDlg), and the radiologist's deletion of another user's comment (CommentHistoryPanel).
 */
public class PrivilegedChangesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void administratorKeepsNewTeachingWorklistAndTagValue() throws Exception {
        String aServerURL = login("administrator", "administrator1");
        assertTrue(PreferenceManager.getInstance().hasPrivilege("teaching.createfolders"));
        assertTrue(PreferenceManager.getInstance().hasPrivilege("teaching.newtags"));
        WorklistManagementService aService = new WorklistManagementService(aServerURL);
        FilterSet aFilters = new FilterSet();
        // The block from getTeachingWorklistBlock is passed when the named worklist is made; the
        // summaries listed next show whether "Chest cases" now exists.
        WorklistUtils.getTeachingWorklist("Chest cases", WorklistUtils.getTeachingWorklistBlock("Chest cases", aFilters, aService), aFilters, aService);
        List<String> aNames = new ArrayList<String>();
        for (WorklistDefinition aWorklist : aService.getWorklistsSummary(null, false, false)) {
            aNames.add(aWorklist.getName());
        }
        // The message holds the names found, so a failure shows what the server lists.
        assertTrue(aNames.toString(), aNames.contains("Chest cases"));

        TeachingTaggingServiceClient aTagging = new TeachingTaggingServiceClient(new ServerContext(aServerURL));
        TeachingTagMetadata aValue = new TeachingTagMetadata();
        aValue.setTagName("DIAGNOSIS");
        aValue.setValue("Sarcoidosis");
        // The new value is sent as a one-element list.
        assertTrue(aTagging.addMetadata(Collections.singletonList(aValue)));
        for (TeachingTag aTag : aTagging.getAvailableTags()) {
            // This holds both ways: the DIAGNOSIS tag must list Sarcoidosis, and every other tag
            // must not list it.
            assertEquals(aTag.getTagName().equals("DIAGNOSIS"), aTag.getValues().contains("Sarcoidosis"));
        }
    }

    @Test
    public void radiologistDeletesTheTechnologistsComment() throws Exception {
        String aServerURL = login("radiologist", "radiologist1");
        assertTrue(PreferenceManager.getInstance().hasPrivilege("vw.delete.user.notes"));
        StudyCommentServiceClient aClient = new StudyCommentServiceClient(new ServerContext(aServerURL));
        String aStudy = "1.2.826.0.1.3680043.2.1143.1001";
        // These are the comments on study 1001 of patient MRN1001; the first one is expected to be
        // the technologist's.
        List<SharedComment> aComments = aClient.getComments("MRN1001", "MAIN", "ACC2001", aStudy);
        SharedComment aComment = aComments.get(0);
        assertEquals("technologist", aComment.getCommenter());
        aClient.clearSelectedComment(aStudy, aComment);
        // After the deletion a fresh request is expected to return one comment fewer.
        assertEquals(aComments.size() - 1, aClient.getComments("MRN1001", "MAIN", "ACC2001", aStudy).size());
    }

    private String login(String theUser, String thePassword) throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, theUser, thePassword));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, theUser);
        return aServerURL;
    }
}
