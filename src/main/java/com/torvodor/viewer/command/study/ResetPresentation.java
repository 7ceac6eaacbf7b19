/*
 * Command that has the owner of the study window found from the source reset that window's window
 * level, zoom and pan.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

public class ResetPresentation extends StudyWindowCommandAdapter 
{
	@Override
	public void execute(Object source) 
	{
		StudyWindow aStudyWindow = findStudyWindow(source);	
		aStudyWindow.getOwner().resetWindowLevelAndZoomPan(aStudyWindow);
	}
}
