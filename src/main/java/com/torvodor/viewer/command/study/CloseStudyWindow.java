/*
 * Closes the study window found from the command source and offers this as a "Close Study" menu
 * item. When no window is found, a warning is logged and nothing is closed.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Command that will close the currently displayed study window.
 */
public class CloseStudyWindow extends StudyWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger(CloseStudyWindow.class);
	
    @Override
    public void execute(Object source) 
    {
        StudyWindow studyWindow = findStudyWindow(source);
        if (studyWindow != null)
        {
	        // A floatable window is not closed itself; its manager's primary study window is
	        // closed instead. If it has no manager, nothing happens.
	        if (studyWindow.isFloatableStudyWindow())
	        {
	        	if (studyWindow.getStudyWindowManager() != null)
	        	{
	        		studyWindow.getStudyWindowManager().getPrimaryStudyWindow().closeWindow();
	        	}
        	}
        	else
        	{
        		studyWindow.closeWindow();
        	}
        }
        else
        {
        	m_logger.warn("Unable to find valid Study Window");
        }
    }
    
    @Override
    public JMenuItem[] getMenuItem(Object source) {
    	JMenuItem[] menuItem = new JMenuItem[1];
    	menuItem[0] = new JMenuItem("Close Study");
    	menuItem[0].addActionListener(createActionListenerWithSource(source));
    	return menuItem;
    }  
}
