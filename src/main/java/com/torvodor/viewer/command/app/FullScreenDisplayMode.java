/*
 * Command that puts the viewer container into or out of full-screen mode, either forcing a mode or
 * flipping the current one, according to a mode string fixed at construction. execute works out
 * the wanted state and calls switchToFullScreen only when it differs from the current one.
 * getMenuItem shows a check box that reflects the current state.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class FullScreenDisplayMode extends AppWindowCommandAdapter
{
	private static final Logger itsLogger = Logger.getLogger(FullScreenDisplayMode.class);
	public static final String TOGGLE = "toggle";
	/**
	 * Full-screen mode is selected by the string "laptop"; every comparison against these
	 * constants ignores case.
	 */
	public static final String FULL_SCREEN = "laptop";
	public static final String NORMAL = "normal";
	
	private String itsScreenMode;

	public FullScreenDisplayMode()
	{
		itsScreenMode = TOGGLE;
	}
	
	public FullScreenDisplayMode(String mode)
	{
		// Matching ignores case, so "Normal" is accepted and stored as given; any other string,
		// such as "max", falls back to toggle with a warning, and a null mode throws.
		if ((mode.compareToIgnoreCase(TOGGLE) != 0) &&
			(mode.compareToIgnoreCase(NORMAL) != 0) &&
			(mode.compareToIgnoreCase(FULL_SCREEN) != 0))
		{
			itsLogger.warn("invalid display mode: " + mode + "; using TOGGLE mode");
			itsScreenMode = TOGGLE;
		}
		else
		{
			itsScreenMode = mode;
		}
	}

	@Override
	public void execute(Object source)
	{
		ImageViewerContainer viewerApp = (findAppWindow(source)).getOwner();
		
		boolean fullScreen = false;
		
		
		// NORMAL leaves fullScreen false, so it needs no branch of its own.
		if (itsScreenMode.compareToIgnoreCase(FULL_SCREEN) == 0)
		{
			fullScreen = true;
		}
		else if (itsScreenMode.compareToIgnoreCase(TOGGLE) == 0)
		{
			// toggle full screen display mode
			fullScreen = !viewerApp.isFullScreenMode();
		}
			
		// switch only when the requested mode differs from the current one
		if (fullScreen != viewerApp.isFullScreenMode())
		{
			viewerApp.switchToFullScreen(fullScreen);
		}
	}

	@Override
	public JMenuItem[] getMenuItem(Object source)
	{
		ImageViewerContainer viewerApp = (findAppWindow(source)).getOwner();
			
		JMenuItem menuItem[] = new JMenuItem[1];
		menuItem[0] = new JCheckBoxMenuItem("Full Screen Display Mode");
		menuItem[0].setSelected(viewerApp.isFullScreenMode());
		menuItem[0].addActionListener(createActionListenerWithSource(source));
		return menuItem; 
	}

	@Override
	public boolean hasToggleState()
	{
		return true;
	}
}
