/*
 * Lets a user view and edit the additional patient history kept as study comments for the study in
 * a study window. execute resets its per-run fields and reads the current comments, preferring a
 * locally saved edit over the workflow service. It then opens a dialog seeded with that text,
 * which hands the user's text back through the CommentsNotifer callback. The callback queues an
 * update job on the service and records the edited comments in a static map keyed by study
 * instance UID. getStudyComments consults that map before the service, so later reads in this
 * process return the edit without a service call.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.AddStudyCommentsDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.StudyComments;
import com.zennerel.pacs.services.TeachingFileWorkflowService;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddStudyComments extends StudyWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(AddStudyComments.class);

    /**
     * These three fields are reset at the start of each execute and read later by the dialog
     * callback, so the callback always works on the study of the most recent execute.
     */
    private Study itsStudy;
    private StudyComments itsStudyComments;
    private String itsStudyCommentsDialogValue;

    /**
     * Static, so it is shared by every instance; entries are keyed by study instance UID and stay
     * until removeStudyComments is called for that UID.
     */
    private static Map<String, StudyComments> itsUpdatedStudyComments = new HashMap<String, StudyComments>();

    @Override
    public void execute(Object theSource)
    {
        try
        {

            // All three fields are cleared first, so a failed lookup leaves nothing from an
            // earlier run and the dialog opens with an empty string.
            itsStudyCommentsDialogValue = "";
            itsStudy = null;
            itsStudyComments = null;

            StudyWindow aStudyWindow = findStudyWindow(theSource);
            if(aStudyWindow != null)
            {
                itsStudy = aStudyWindow.getStudy();
                if(itsStudy != null)
                {
                    itsStudyComments = getStudyComments(itsStudy.getStudyInstanceUID());
                    if (itsStudyComments != null)
                    {
                        itsStudyCommentsDialogValue = itsStudyComments.getAdditionalPatientHistory();
                    }
                }
            }

            // The dialog opens even when no study window or study was found; in that case
            // saveComments returns at once because itsStudy is null.
            AddStudyCommentsDialog aHeadDialog = new AddStudyCommentsDialog("Study Comments", itsStudyCommentsDialogValue, new StudyCommentsModifier());
            aHeadDialog.setVisible(true);
        }
        catch (Exception theException)
        {
            itsLogger.error("Exception While executing the Study Comments Dialog", theException);
        }
    }

    private class StudyCommentsModifier implements CommentsNotifer
    {
        @Override
        public void saveComments(String theCommentsValue)
        {
            // Nothing is sent when there is no study or the text equals what the dialog opened
            // with; for example, saving unchanged text makes no service call.
            if (itsStudy == null || theCommentsValue.equals(itsStudyCommentsDialogValue))
            {
                return;
            }
            // When the study had no comments yet, a new object is created and given the study's
            // UID so it can be cached below.
            if(itsStudyComments == null)
            {
                itsStudyComments = new StudyComments();
                itsStudyComments.setStudyinstanceuid(itsStudy.getStudyInstanceUID());
            }

            // The service receives a separate summary carrying only the study UID and the new
            // history text, along with the logged-in user name.
            QcdicomTagsSummary aModificationSet = new QcdicomTagsSummary();
            aModificationSet.setStudyInstanceUID(itsStudy.getStudyInstanceUID());
            aModificationSet.setAdditionalPatientHistory(theCommentsValue);

            itsStudyComments.setAdditionalPatientHistory(theCommentsValue);
            getTeachingFileWorkflowServiceClient().addUpdateStudyCommentsJob(aModificationSet, PreferenceManager.getInstance().getUserLoginName());
            // Cached after the job is queued, so later getStudyComments calls for this UID return
            // it from the map rather than asking the service.
            itsUpdatedStudyComments.put(itsStudy.getStudyInstanceUID(), itsStudyComments);
        }
    }

    public static void removeStudyComments(String theStudyInstanceUID)
    {
        itsUpdatedStudyComments.remove(theStudyInstanceUID);
    }

    public static StudyComments getStudyComments(String theStudyInstanceUID)
    {
        // Local edits take precedence; the service is asked only when the map has no entry for the
        // UID.
        StudyComments aStudyComments = itsUpdatedStudyComments.get(theStudyInstanceUID);
        if (aStudyComments == null)
        {
            aStudyComments = getTeachingFileWorkflowServiceClient().getStudyComments(theStudyInstanceUID);
        }

        return aStudyComments;
    }

    /**
     * Get the teaching file workflow service client for the viewer's server
     *
     * @return the service client, or null if the server URL is malformed
     */
    public static TeachingFileWorkflowService getTeachingFileWorkflowServiceClient()
    {
        TeachingFileWorkflowService aTeachingFileWorkflowService = null;
        try
        {
            URLInfo aServerURLInfo = new URLInfo(ViewerApplication.getServerRootURL());
            String aServerURL = aServerURLInfo.toString();
            // A trailing slash is appended when missing, so the client cache always receives the
            // root URL in the same form.
            if(!aServerURL.endsWith("/")) {
                aServerURL += "/";
            }
            aTeachingFileWorkflowService = WebServiceClientCache.getInstance().getTeachingFileWorkflowService(aServerURL);
        }
        catch(MalformedURLException aMalformedURLException)
        {
            // On a malformed root URL the error is logged and null is returned.
            itsLogger.error("Exception while obtaining study comments", aMalformedURLException);
        }

        return aTeachingFileWorkflowService;
    }
    /**
     * Callback handed to the comments dialog in execute; StudyCommentsModifier is the
     * implementation passed there.
     */
    public interface CommentsNotifer
    {
        public void saveComments(String theCommentsValue);
    }
}
