/*
 * Checks the OrthoLink privilege cached at construction, then, for an ExamPanel source, takes the
 * panel's primary study window, resolves the server URL from its study's locator, and passes that
 * URL, the study UID and the panel's enclosing frame to OrthoLinkController.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.integration.ortholink.OrthoLinkController;
import com.torvodor.viewer.synth.patdashboard.ExamPanel;
import com.torvodor.viewer.util.SwingUtils;

import java.awt.Frame;

import org.apache.log4j.Logger;

/**
 * OrthoLink
 * 
 * Launches OrthoLink for the primary study of an Exam panel of the Patient Dashboard.
 * 
 */
public class OrthoLink extends StudyWindowCommandAdapter {

    private static Logger logger = Logger.getLogger(OrthoLink.class);

    /**
     * Read once in the constructor, so execute does not see privilege changes made afterwards,
     * while isAvailable rereads the privilege on each call.
     */
    private boolean itsUserHasAccessToOrthoLink = false;
	
    public OrthoLink() {
        itsUserHasAccessToOrthoLink = PreferenceManager.getInstance().hasPrivilege("vw.canuseortholink");
    }
    
    @Override
    public void execute(Object source) {
    	
    	// double check user privilege
        if (!itsUserHasAccessToOrthoLink) {
        	logger.warn("OrthoLink(source):  attempt to invoke ortholink without user privilege");
            return;
        }
        else { // has privilege - proceed
        	
        	Frame frame = null;
            StudyWindow studyWindow = null;
           
           
            // Only ExamPanel sources launch OrthoLink; any other source is logged as an error and
            // ignored.
            if(source instanceof ExamPanel){
            	
            	ExamPanel exPanel = ((ExamPanel)source);
                studyWindow = exPanel.getStudyWindowManager().getPrimaryStudyWindow();
                frame = SwingUtils.findParentFrame(exPanel);
                
                Study currentStudy = studyWindow.getStudy();
                // The host URL is the server URL of the locator registered for the window's
                // current study UID.
                String hostNameURL = studyWindow.getStudyManager().getStudyLocator(currentStudy.getStudyInstanceUID()).getServerURL();             
                OrthoLinkController.OrthoLinkEntry (frame, hostNameURL, currentStudy.getStudyInstanceUID());            
            }
            
            else {
            	logger.error ("Ortholink launched from unknown source" + source);
            }
        }
    }

    // return true if the user has privilege
    @Override
    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.canuseortholink");
    }

}
