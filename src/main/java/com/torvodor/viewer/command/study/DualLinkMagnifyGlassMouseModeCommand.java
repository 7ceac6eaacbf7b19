/*
 * Supplies the dual-link magnify command. It creates the split magnify button when asked for a
 * widget by a StudyWindowManager. When executed, it toggles a dual-link magnifying glass on the
 * selected image window of the selected 2D series. If that window has no glass, one is created at
 * the mouse position with forced click operation, and the mouse mode is switched. If a glass
 * exists, it is destroyed and forced click is turned off.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.image.DualLinkMagnifyGlassTool;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;

public class DualLinkMagnifyGlassMouseModeCommand extends StudyWindowCommandAdapter {
	

	public ToolToggleButton getCommandWidget(Object theRealSource, String theName, String theToolTip, boolean theVisible) {
		// Any other source yields no widget.
		if (theRealSource instanceof StudyWindowManager) {
			StudyWindowManager aStudyWindowManager = (StudyWindowManager)theRealSource;
			DualLinkMagnifyGlassMouseModeButton aDualLinkMagnifyGlassCommand = new DualLinkMagnifyGlassMouseModeButton(theName, theToolTip, aStudyWindowManager, theVisible);
			return aDualLinkMagnifyGlassCommand;
		} else {
			return null;
		}
	}

	public void execute(Object source) {

		// Find StudyWindow to go with the source
		StudyWindow aStudyWindow = findStudyWindow(source);
		// Each lookup step silently stops when a value is null or the selected series window is
		// not a 2D series.
		if (aStudyWindow != null) {
			SeriesWindowManager aSeriesWindowManager = aStudyWindow.getSeriesWindowManager();
			if (aSeriesWindowManager != null){
				AbstractSeriesWindow aSelectedSeriesWindow = aSeriesWindowManager.getSelectedSeriesWindow();
				if (aSelectedSeriesWindow instanceof Series2DWindow) {
					ImageWindow anImageWindow = ((Series2DWindow)aSelectedSeriesWindow).getSelectedImageWindow();
					
					if(anImageWindow != null){
						DualLinkMagnifyGlassTool aDualLinkMagnifyingGlassTool=null;
						// With no glass present, one is created at the image window's current
						// mouse position. The mouse mode is then set by a fixed string rather than
						// by the button's command name.
						if(anImageWindow.getMagnifyGlass() == null){
							aDualLinkMagnifyingGlassTool = new DualLinkMagnifyGlassTool(anImageWindow);
							aDualLinkMagnifyingGlassTool.createDualLinkGlass(anImageWindow.getMousePosition(), false);
							aDualLinkMagnifyingGlassTool.setForceClickOperation(true);
							aStudyWindow.getStudyWindowManager().getMouseModeManager().mouseModeUpdate("mouseModeDualLinkMagnifyGlass");
							
							
						} else {
							// An existing glass is removed through a new tool wrapping the same
							// image window, with mask mouse mode state NONE. The mouse mode is not
							// changed on this path.
							aDualLinkMagnifyingGlassTool = new DualLinkMagnifyGlassTool(anImageWindow);
							aDualLinkMagnifyingGlassTool.destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.NONE);
							aDualLinkMagnifyingGlassTool.setForceClickOperation(false);
						}
					}
				}
			}
		}
		
	}


}
