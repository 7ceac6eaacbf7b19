/*
 * Applies the first hanging protocol that the study window's study manager lists, provided the
 * user holds the view privilege. The summary is turned into a full protocol through the exam
 * service client for the primary study's server. That protocol is then handed to a
 * UseHangingProtocol command, which runs with the same source.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import org.apache.log4j.Logger;

/**
 * Fetches the first hanging protocol listed by the study manager and applies it in the user session.
 */
public class UseBestHangingProtocol extends StudyWindowCommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(UseBestHangingProtocol.class);
    @Override
    public void execute(Object theSource)
    {
        final StudyWindow aStudyWindow = findStudyWindow(theSource);
        boolean canUserViewHPs = PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol");
        // No privilege, a missing window, study manager or protocol list, or an empty list makes
        // the command do nothing.
        if(canUserViewHPs && aStudyWindow != null && aStudyWindow.getStudyManager() != null && aStudyWindow.getStudyManager().getHangingProtocols() != null
                && !aStudyWindow.getStudyManager().getHangingProtocols().isEmpty())
        {

            final HangingProtocolSummary anHpSum = aStudyWindow.getStudyManager().getHangingProtocols().get(0);
            if(anHpSum != null)
            {
                // The client comes from the shared cache, keyed by the server URL of the primary
                // study's locator.
                final ExamServiceClient examClient = WebServiceClientCache.getInstance().getExamServiceClient(aStudyWindow.getStudyManager().getStudyLocator(aStudyWindow.getStudyManager().getPrimaryStudyUID()).getServerURL());
                try
                {
                    // The path of the local hanging protocols cache directory is passed to the
                    // fetch along with the summary.
                    com.torvodor.viewer.remote.client.HangingProtocol aProtocol =
                            examClient.getHangingProtocol(anHpSum,TorvodorApplicationDirectoryLocator.getHangingProtocolsCachePathFile().getAbsolutePath());
                    UseHangingProtocol aUseHpCommand = new UseHangingProtocol(aProtocol);
                    aUseHpCommand.execute(theSource);
                }
                catch(Exception e)
                {
                    // Failures while fetching or applying are logged and swallowed, so execute
                    // returns normally.
                    itsLogger.error("Error occured while getting/applying best HP", e);
                }
               
            }
        }
    }
}
