/*
 * Offers a checkbox menu item that shows and flips whether annotations are visible. getMenuItem
 * sets the check state from the window found for the source and wires its listener to that window;
 * execute toggles the flag either on a manager's owning study window or on the window found for
 * the source.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Toggles the visibility of annotations in 3D windows
 * 
 *
 */
public class ShowAnnotations extends ThreeDWindowCommandAdapter
{
	/**
	 * Default Constructor
	 */
	public ShowAnnotations(){
	}
	
	/*
	 * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#getMenuItem(java.lang.Object)
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source)
	{
		JMenuItem[] menuItems = new JMenuItem[1];
		menuItems[0] = new JCheckBoxMenuItem("Show Annotations");

		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
		// Without a window the item is still returned, unchecked and with no listener, so choosing
		// it does nothing.
		if(series3DWindow != null)
		{
			menuItems[0].setSelected(series3DWindow.isAnnotationsVisible());
			menuItems[0].addActionListener(createActionListenerWithSource(series3DWindow));
		}
		
		return menuItems;
	}

	/**
	 * @see com.torvodor.viewer.command.AbstractCommand#execute(java.lang.Object)
	 */
	@Override
	public void execute(Object theSource)
	{
		// A manager source toggles at the study window level rather than on one 3D window; a
		// missing owner leaves the state unchanged.
		if (theSource instanceof Series3DWindowManager)
		{
			StudyWindow aStudyWindow = ((Series3DWindowManager) theSource).getOwner();
			if (aStudyWindow != null)
				aStudyWindow.setAnnotationVisible(!aStudyWindow.isAnnotationsVisible());
		}
		else
		{
			AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
			series3DWindow.setAnnotationVisible(!series3DWindow.isAnnotationsVisible());
		}

	}

	/**
	 * @see com.torvodor.viewer.command.AbstractCommand#hasToggleState()
	 */
	@Override
	public boolean hasToggleState()
	{
		// Marks the command as having a toggle state, matching the checkbox item built above.
		return true;
	}
}
