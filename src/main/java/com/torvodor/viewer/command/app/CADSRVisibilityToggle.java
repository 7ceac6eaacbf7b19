/*
 * Flips the CAD marking and CAD summary displays on every study window of a study window manager,
 * each window from its own current state, with user preferences able to force them off. The
 * manager comes from the constructor or, if that was null, from the app window found from the
 * command source on the first execute, and is then kept for later calls. The command reports a
 * toggle state and is available only to users with the CAD structured reports privilege.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

public class CADSRVisibilityToggle extends AppWindowCommandAdapter {

	private StudyWindowManager itsStudyContainer;

	/**
	 * @param container
	 */
	public CADSRVisibilityToggle(StudyWindowManager container) {
      itsStudyContainer = container;
	}

	public CADSRVisibilityToggle() {
		this(null);
	}

  /* (non-Javadoc)
   * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
   */
  public void execute(Object source) {
		ImageViewerContentPane appWindow = findAppWindow(source);

    // With the no-argument constructor, the manager is looked up here once and reused by later
    // executes.
    if (itsStudyContainer == null) {
      itsStudyContainer = appWindow.getStudyWindowManager();
    }
    
    StudyWindow[] aStudyWindows = null;
		StudyWindow aStudyWindow = null;
		int anIndex = 0;
  	boolean aCADMarkingVisible = false;
  	boolean aCADSummaryVisible = false;
    // Both preferences default to true when unset; a false value turns the matching display off on
    // every window whatever its current state.
    boolean aCADMarkingStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADMarking",true);
    boolean aCADSummaryStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADSummary",true);
    
    // Toggle the appropriate display state for all windows
    aStudyWindows = itsStudyContainer.getWindows();
    // A null window array or null entries are skipped, so an empty manager makes this a no-op.
    if (aStudyWindows != null) {
    	for (anIndex = 0; anIndex < aStudyWindows.length; anIndex++) {
    		aStudyWindow = aStudyWindows[anIndex];
    		if (aStudyWindow != null) {
    		   aCADMarkingVisible = aStudyWindow.isCADMarkingsVisible();
    		   aCADSummaryVisible = aStudyWindow.isCADMarkingsSummaryVisible();
    		   // Each window is flipped from its own state: with the preference on, visible gives
    		   // true && false = false and hidden gives true; with it off the result is always
    		   // false.
    		   aStudyWindow.setCADMarkingsVisible(aCADMarkingStatus && !aCADMarkingVisible);
    		   aStudyWindow.setCADMarkingsSummaryVisible(aCADSummaryStatus && !aCADSummaryVisible);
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
	
	/* (non-Javadoc)
	 * @see com.torvodor.viewer.command.Command#isAvailable()
	 */
	public boolean isAvailable() {
	  return PreferenceManager.getInstance().hasPrivilege("vw.access.cad.structured.reports");
	}
}
