/*
 * Shows the grant-access dialog for a study, starting either from a study window or from a server
 * URL and study UID. The window path uses the synopsis given at construction, or builds one from
 * the window's study, and resolves the locator through the window's study manager. The URL path
 * builds a locator for the authenticated user, loads the study info and frees it afterwards.
 * isSupported rules out studies whose locator is a file URL, and isAvailable requires the
 * grant-access privilege.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.GrantAccessDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GrantAccess extends StudyWindowCommandAdapter
{

    private static Logger m_logger = Logger.getLogger(GrantAccess.class);
    /**
     * This is null when the command is built with the no-argument constructor. execute(Object)
     * then derives a synopsis from the window.
     */
    private StudySynopsis itsStudy;

    public GrantAccess()
    {
        super();
    }

    public GrantAccess(final StudySynopsis theStudy)
    {
        itsStudy = theStudy;
    }

    public void execute(final Object theSource)
    {
        StudyWindow studyWindow = findStudyWindow(theSource);

        // A synopsis built here is used for this call only, so each call follows its source window.
        StudySynopsis study = itsStudy;
        if (study == null)
        {
            study = LoadExamUtils.makeStudySynopsis(studyWindow.getStudy());
        }

        // The dialog's parent frame is reached through three levels of owners above the study
        // window.
        GrantAccessDialog.showDialog(studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), study,
                studyWindow.getStudyManager().getStudyLocator(study.getStudyInstanceUid()));
    }

    public void execute(final String theServerRootURL, final String theStudyInstanceUID)
    {
        StudyInfo studyInfo = null;
        try
        {
            StudyLocator aStudyLocator = new StudyLocator(theServerRootURL,
                    AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
            studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
            // A null result is shown to the user in an error dialog on the event thread and
            // logged, and no grant-access dialog opens.
            if (studyInfo == null)
            {
                SynthDialog
                        .showMessageDialogInEventThread(
                                "Unable to display the Grant Access dialog because study information could not be obtained.\n"
                                        + "Please contact your PACS Administrator.", "Study Information Exception",
                                JOptionPane.ERROR_MESSAGE);
                m_logger.error("Could not obtain study info for uid = " + theStudyInstanceUID + ".");
            }
            else
            {
                StudySynopsis aStudy = LoadExamUtils.makeStudySynopsis(studyInfo.getStudy());
                // The dialog gets no parent frame on this path.
                GrantAccessDialog.showDialog(null, aStudy, aStudyLocator);
            }
        }
        catch (UnknownHostException theException)
        {
            // Host and URL errors are only logged. Other exceptions are not caught here and reach
            // the caller after the finally block runs.
            m_logger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        }
        catch (MalformedURLException theException)
        {
            m_logger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        }
        finally
        {
            // This block frees the loaded study info on every exit once it has been loaded,
            // including the error returns.
            if (studyInfo != null)
            {
                studyInfo.freeInstance();
            }
        }
    }

    public boolean isSupported(final StudyManager theStudyManager, final Study theStudy,
            final ReadOnlyImageSet theImageSet, final int theElementIndex)
    {
        // The command is supported unless the study's locator is a file URL.
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }

    public boolean isAvailable()
    {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        return preferenceManager.hasPrivilege("vw.can.grant.access");
    }
}
