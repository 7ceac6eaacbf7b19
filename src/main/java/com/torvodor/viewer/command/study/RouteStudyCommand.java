/*
 * Command that shows the route dialog for a study, or opens a request-from-archive dialog instead
 * when the study is offline and its locator is not a file URL. One entry point works from a study
 * window and an optional synopsis given at construction. The other loads study info by UID from a
 * server root URL. Both check the routing privilege read in the constructor, then test the locator
 * and AvailabilityStatusManager before choosing a dialog. The archive dialog always goes through
 * retrieveOfflineStudy.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RetrievableExam;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.ui.RequestFromArchiveDialog;
import com.torvodor.viewer.synth.ui.RouteStudyDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class RouteStudyCommand extends StudyWindowCommandAdapter
{
	// Logger
	private static Logger itsLogger
		= Logger.getLogger(StudyWindowCommandAdapter.class);
	private StudySynopsis itsStudy;
	
	/**
	 * Set by both constructors from the dashboard routing-tab privilege; both execute methods
	 * return early with a warning when it is false.
	 */
	private boolean itsUserHasAccessToRouting = false;
	
	/**
	 *  Ctor
	 */
	public RouteStudyCommand()
	{
		itsUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
		
	}
	
	/**
	 *  Ctor
	 *  @param theStudy
	 */
	public RouteStudyCommand(StudySynopsis theStudy)
	{
		itsUserHasAccessToRouting = PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
		itsStudy = theStudy;
	}
	
	/**
	 *  Shows the route dialog for the study of the invoking study window,
	 *  or requests an offline study from the archive
	 *  @param theSource Component invoking request
	 */
	@Override
	public void execute(Object theSource)
	{
		if (!itsUserHasAccessToRouting)
		{
			itsLogger.warn("RouteStudyCommand(source):  attempt to invoke routeStudies without user privilege");
	    	return;
		}
		StudyWindow aStudyWindow = findStudyWindow(theSource);
		
		// When no synopsis was given, it is built from the window's study on each call.
		StudySynopsis aStudy = itsStudy;
		if (aStudy == null)
		{
			aStudy = LoadExamUtils.makeStudySynopsis(aStudyWindow.getStudy());
		}
		String itsStudyInstanceId = aStudy.getStudyInstanceUid();
		StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(itsStudyInstanceId);
		// The archive is asked only for non-file locators whose UID AvailabilityStatusManager
		// reports as offline; the exam is built from the synopsis and the route dialog is skipped.
		if(!aStudyLocator.isFileURL() && AvailabilityStatusManager.isOfflineStudy(itsStudyInstanceId)) {
	       	final RetrievableExam retreivableExam = new RetrievableExam(itsStudyInstanceId, aStudy.getStudyDateTime(),
	       			aStudy.getAccessionNumber(), aStudy.getDicomPatientName(), aStudy.getPatientId(), aStudy.getPtIdIssuer(), 
	       			-5);
	       	retrieveOfflineStudy(retreivableExam);
	       	return;
		}
		// The dialog gets the base URL from the window's study manager and the locator for this
		// study's UID.
		RouteStudyDialog.showDialog(aStudy,aStudyWindow.getStudyManager().getBaseUrl(),aStudyLocator);
	}

    /**
     *  Shows the route dialog for a study loaded from the given server
     *  @param theServerRootURL URL of server
     *  @param theStudyInstanceUID Study instance UID
     *  @param retrievableExam Exam to request when the study is offline
     */
    public void execute(String theServerRootURL, String theStudyInstanceUID, RetrievableExam retrievableExam)
    {
        if (!itsUserHasAccessToRouting)
        {
            itsLogger.warn("RouteStudyCommand(url,uid):  attempt to invoke routeStudies without user privilege");
            return;
        }
        StudyInfo studyInfo = null;
        try
        {
        	// A new locator is built for the server and its authenticated user, so this path needs
        	// no open study window.
        	StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");

            if(!aStudyLocator.isFileURL() && AvailabilityStatusManager.isOfflineStudy(theStudyInstanceUID)) 
            {
                // The caller's exam is passed on as given; study info is not loaded in this
                // branch.
                retrieveOfflineStudy(retrievableExam);
            }
            else 
            {
                studyInfo= LoadExamUtils.loadStudyInfo(aStudyLocator,
               		 theStudyInstanceUID, false);
                // Without study info, only an error dialog and a log entry appear, and no route
                // dialog is shown.
                if(studyInfo == null)
                {
                	SynthDialog.showMessageDialogInEventThread("Unable to display the Route Study dialog because study information could not be obtained.\nPlease contact your PACS Administrator.", 
                			"Study Information Exception", 0);
                    itsLogger.error("Could not obtain study info for uid = " + theStudyInstanceUID + ".");
                }
                else
                {
                	// The synopsis comes from the loaded study, and the dialog gets the caller's
                	// server URL rather than a study manager's base URL.
                	StudySynopsis aStudy = LoadExamUtils.makeStudySynopsis(studyInfo.getStudy());
                	
                	RouteStudyDialog.showDialog(aStudy, theServerRootURL, aStudyLocator);                	
                }          	
            }
        }
        catch (UnknownHostException theException)
        {
			itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        catch (MalformedURLException theException)
        {
			itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        
        finally
        {
            // The finally block frees study info on every way out, including after the dialog and
            // after a caught exception, but only when loading returned one.
            if (studyInfo != null)
            {
                studyInfo.freeInstance();
            }
        }
    }

    /**
     * Shows the archive request dialog from a Runnable handed to SwingInvoker for the event
     * dispatch thread; both execute paths that find an offline study end here.
     */
    private void retrieveOfflineStudy(final RetrievableExam retrievableExam) {
        SwingInvoker.runInEventDispatcher(new Runnable() {
            @Override
            public void run() {
                RequestFromArchiveDialog.showDialog(retrievableExam, 5000);
            }
        }, true);
    }

}
