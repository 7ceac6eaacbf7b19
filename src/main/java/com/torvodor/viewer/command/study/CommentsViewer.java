package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.documentviewer.DocumentViewerManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Opens the document viewer in comments mode for one study. The command is offered only with the
 * notes-viewer privilege, and only for studies whose locator is not a file URL.
 */
public class CommentsViewer extends StudyWindowCommandAdapter {
    private String itsStudyInstanceUID;
    private boolean itsSpecialViewer;

    private static Logger itsLogger = Logger.getLogger(CommentsViewer.class);

    /**
     * This method retrieves the document viewer for the current study
     */
    public CommentsViewer () {
        this (null, false);
    }
    /**
     * This method retrieves the document viewer for the specified study
     * @param theStudyInstanceUid Study Instance UID of the study to be loaded
     */
    public CommentsViewer (String theStudyInstanceUid) {
        this (theStudyInstanceUid, false);
    }
    /**
     * This method retrieves the document viewer for the specified study
     * @param theStudyInstanceUid Study Instance UID of the study to be loaded
     * @param theSpecialViewer True if the viewer is to be a special viewer that does not depend on the presence of other framework
     */
	public CommentsViewer (String theStudyInstanceUid, boolean theSpecialViewer) {
	    itsStudyInstanceUID = theStudyInstanceUid;
	    itsSpecialViewer = theSpecialViewer;
	}

    /**
     * The execute method is used to execute the command
     * @param theSource
     */
    @Override
    public void execute(Object theSource) {
        StudyWindow studyWindow = findStudyWindow(theSource);
        // With no UID given at construction, the window's study UID is used for this call only.
        String aStudyInstanceUID = itsStudyInstanceUID;
        if (aStudyInstanceUID == null) {
            Study aStudy = studyWindow.getStudy();
            aStudyInstanceUID = aStudy.getStudyInstanceUID();
        }
        StudyManager aStudyManager = studyWindow.getStudyManager();
        StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudyInstanceUID);
        JFrame aParent = studyWindow.getImageViewerContainer().getCurrentFrame();
        // The dialog is parented to the primary browser while it is visible, otherwise to the
        // container's current frame.
        if (studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser().isVisible()) {
            aParent = studyWindow.getImageViewerContainer().getPrimaryTorvodorBrowser();
        }
        // 2 selects the comments viewer mode
        DocumentViewerManager.showDialog(aParent, aStudyInstanceUID, null, null, null, aStudyLocator, 2, aStudyManager, itsSpecialViewer);
    }

    /**
     * Shows the document viewer for a study on the given server.
     * @param parent
     * @param theServerRootURL
     * @param theStudyInstanceUID
     * @param theStudyManager
     */
    public void execute(JFrame parent, String theServerRootURL, String theStudyInstanceUID, StudyManager theStudyManager){
    	StudyInfo studyInfo = null;

        try {
            StudyLocator studyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
            // If this call throws, studyInfo stays null and the finally block frees nothing. Once
            // loaded, it is freed whether or not the dialog opens.
            studyInfo = LoadExamUtils.loadStudyInfo(studyLocator, theStudyInstanceUID, false);
            DocumentViewerManager.showDialog(parent, theStudyInstanceUID, null, null, null, studyLocator, 2, theStudyManager, itsSpecialViewer);
        } catch (UnknownHostException theException) {
        	itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        catch (MalformedURLException theException) {
        	itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        }
        finally {
        	if (studyInfo != null) {
        		studyInfo.freeInstance();
        	}
        }

    }

    /**
     * The purpose of this method is to indicate wheter the Comments feature should be enabled for this study (if it's a local file, we disable it).
     * This does not necessarily mean the preference allows for it not does it indicate that the study has a comment.
     * This method will return true for all remote studies. (The study locator is not a file locator)
     * @param theStudyManager The model for the active study. Never Null
     * @param theStudy The model for the selected study. Never Null
     * @param theImageSet Set to find the accession number relative to the selected position
     * @param theElementIndex the selected position(index) relative to the list of accession numbers. Currently unsupported by this method
     * @return True if the current model supports the document viewer. Otherwise False
     */
    @Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
    	// File-based studies are never supported. The image set and element index are ignored.
    	return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }

   /**
    * Used to determine if the Comments Viewer command is available or not.
    * This command will be available only if privilege
    * vw.access.notes.viewer is set to true.
    * @return
    */
   @Override
public boolean isAvailable() {
        // Lets check the permissions
        PreferenceManager aPrefMgr = PreferenceManager.getInstance();
        // Availability depends only on this privilege, not on the study or on whether a comment
        // exists.
        return aPrefMgr.hasPrivilege("vw.access.notes.viewer");
   }

}
