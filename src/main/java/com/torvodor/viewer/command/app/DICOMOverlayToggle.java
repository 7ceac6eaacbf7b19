package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

/**
 * Toggle the DICOM Overlay (annotation) visibility.  Uses the
 * any-visible check across all windows.
 */
public class DICOMOverlayToggle extends AppWindowCommandAdapter {

	private StudyWindowManager itsStudyContainer;

	/**
	 * @param theContainer
	 */
	public DICOMOverlayToggle(StudyWindowManager theContainer) {
		itsStudyContainer = theContainer;
	}

	public DICOMOverlayToggle() {
		this(null);
	}

  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
   */
  public void execute(Object theSource) {
		ImageViewerContentPane appWindow = findAppWindow(theSource);

	  if (itsStudyContainer == null) {
	     itsStudyContainer = appWindow.getStudyWindowManager();
	  }
    
	  //To keep all dicom level flags in synch, check all contained
	  //windows' dicom boolean flags: any is true or all are false.
	  StudyWindow[] studies = itsStudyContainer.getWindows();
	  
	  // Get any DICOM overlay status
	  boolean dicomState = false;
	  // If any window shows its overlays, all are turned off. They are turned on only when every
	  // window has them hidden, which keeps all windows in step.
	  for (int i = 0; i < studies.length; i++) {
		 if (studies[i].isAllDICOMOverlayVisible()) {
			 dicomState=true;
			 break;
		 }
	  }
	  
	  // Toggle all windows
	  for (int i = 0; i < studies.length; i++) {
		// Marks the state as set by this global toggle, as opposed to a per-window change.
		studies[i].setDICOMOverlayVisible(!dicomState);
		//used to check whether the dicom toggle was applied globally 
		studies[i].setAppDicomOverlayToggle(true);
	  }
	  
	  // Floatable windows take the state worked out from the main windows only. Their own overlay
	  // state is never checked.
	  studies = itsStudyContainer.getFloatableWindows();
	  for (int i = 0; i < studies.length; i++) {
		  studies[i].setDICOMOverlayVisible(!dicomState);
		  //used to check whether the dicom toggle was applied globally 
		  studies[i].setAppDicomOverlayToggle(true);
	  }
	}
  
  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#hasToggleState()
   */
  public boolean hasToggleState() {
    return true;
  }

}
