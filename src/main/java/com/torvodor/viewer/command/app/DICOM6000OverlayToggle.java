/*
 * Flips the DICOM6000 overlay on every study window of a study window manager, each window from
 * its own current state, so windows that start out of step stay out of step. The manager is given
 * to the constructor or, if that was null, taken from the app window found from the command source
 * on the first execute and kept.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

/**
 * Toggle the DICOM6000 Overlay (annotation) visibility
 */
public class DICOM6000OverlayToggle extends AppWindowCommandAdapter {

	private StudyWindowManager itsStudyContainer;

	/**
	 * @param container
	 */
	public DICOM6000OverlayToggle(StudyWindowManager container) {
      itsStudyContainer = container;
	}

	public DICOM6000OverlayToggle() {
		this(null);
	}

  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
   */
  public void execute(Object source) {
		ImageViewerContentPane appWindow = findAppWindow(source);

    // Looked up once with the no-argument constructor and reused afterwards.
    if (itsStudyContainer == null) {
      itsStudyContainer = appWindow.getStudyWindowManager();
    }
    
    StudyWindow[] aStudyWindows = null;
		StudyWindow aStudyWindow = null;
		int anIndex = 0;
  	boolean visible = false;

    
    // Toggle the appropriate display state for all windows
    aStudyWindows = itsStudyContainer.getWindows();
    // A null window array or null entries are skipped, so an empty manager makes this a no-op.
    if (aStudyWindows != null) {
    	for (anIndex = 0; anIndex < aStudyWindows.length; anIndex++) {
    		aStudyWindow = aStudyWindows[anIndex];
    		if (aStudyWindow != null) {
    		  visible = aStudyWindow.isDICOM6000OverlayVisible();
    		  aStudyWindow.setDICOM6000OverlayVisible(!visible);
    		}
    	}
    }
    
	}
  
  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#hasToggleState()
   */
  public boolean hasToggleState() {
    return true;
  }
}
