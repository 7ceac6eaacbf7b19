package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Encapsulates the behavior associated with launching a jailed imageviewer.  This will
 * always launch though out may fail to show  which study is shown per the studyLocator
 */
public class LaunchJailedImageViewer extends AppWindowCommandAdapter {

	private static final Logger itsLogger = Logger.getLogger(LaunchJailedImageViewer.class);
	private String itsStudyInstanceUID;
	private StudyLocator	itsStudyLocator;
	
	/**
	 * Basic constructor.
	 * 
	 * @param theStudyInstanceUID
	 *            the UID of the study to be launched
	 * @param theStudyLocator	
	 *            studyLocator showing status of study request
	 */
	public LaunchJailedImageViewer(String theStudyInstanceUID, StudyLocator theStudyLocator) {
		itsStudyLocator = theStudyLocator;
		itsStudyInstanceUID = theStudyInstanceUID;
	}

	/**
	 * Opens the study in a new jailed viewer and copies the suppress-browser setting from the
	 * first existing container.
	 */
	public void execute(Object theSource) {
		boolean aSuppressPrimaryTorvodorBrowser =false;
		List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();
		// Only the first container in the list is checked. With an empty list the browser is not
		// suppressed.
		if(containers.size()>0 && containers.get(0).isSuppressTorvodorBrowser()){
			aSuppressPrimaryTorvodorBrowser = true;
		}

		ImageViewerContainer aJailedImageViewerFrame = new ImageViewerContainer(itsStudyLocator, false, false, true, true,
    			aSuppressPrimaryTorvodorBrowser, false, false);

		LaunchableExam launchableExam = new LaunchableExam(itsStudyInstanceUID, itsStudyLocator);
		
		StudyManager.StudyChangeState aState = aJailedImageViewerFrame.getWorkflowManager().launchExam(
				launchableExam);
				
		// A failed study change closes the frame just created, so no empty viewer window is left
		// open.
		if (aState == StudyManager.StudyChangeState.StudyChangeRequestFailed) {
			aJailedImageViewerFrame.closeInstance(aJailedImageViewerFrame.getCurrentFrame());
        }		
	}

}
