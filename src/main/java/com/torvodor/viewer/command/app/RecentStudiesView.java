package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;

import org.apache.log4j.Logger;

public class RecentStudiesView extends AppWindowCommandAdapter 
{
	/** log4j logger */
	private static Logger m_logger = Logger.getLogger(RecentStudiesView.class);
	
	public static final String TOGGLE = "toggle";
	public static final String SHOW = "show";
	public static final String HIDE = "hide";

	private String m_dialogViewMode; // show, hide or toggle (default)
	
	public RecentStudiesView()
	{
		m_dialogViewMode = "toggle";
	}
	
	public RecentStudiesView(String mode)
	{
		// Matched ignoring case but stored as given. execute compares exactly, so only lowercase
		// "show" and "hide" set the state; any other accepted spelling toggles.
		if ((mode.compareToIgnoreCase(TOGGLE) == 0)
				|| (mode.compareToIgnoreCase(SHOW) == 0)
				|| (mode.compareToIgnoreCase(HIDE) == 0))
		{
			m_dialogViewMode = mode;
		}
		else
		{
			m_logger.warn("invalid view mode: " + mode + "; using TOGGLE mode");
			m_dialogViewMode = TOGGLE;
		}
	}
	
	/**
	 * Toggle RecentStudyTable dialog view mode.
	 * @param source the active window that received the menu selection
	 */
	@Override
	public void execute(Object source) 
	{
		// The source must be an ImageViewerContentPane, or the cast throws.
		ImageViewerContentPane appWindow = (ImageViewerContentPane) source;

		//When multiple instance of the viewer is opened, we are not concerned with the dialog view mode 
		//and hence we skip the execution of this command when it is executed in secondary viewer window 
		if (appWindow.getOwner().isMultipleInstanceViewer())
		{
			m_logger.debug("execute():  skip for secondary viewer");
			return;
		}

		boolean state = 
			PreferenceManager.getInstance().getPreferenceAsBoolean(
				"showRecentStudiesDialog",
				false);
		
		// SHOW and HIDE set the preference outright. Toggle flips the stored value, which counts
		// as false when unset.
		if ((m_dialogViewMode).equals(SHOW)) 
		{
			state = true;
		}
		else if ((m_dialogViewMode).equals(HIDE)) 
		{
			state = false;
		}
		else 
		{
			state = !state;
		}

		PreferenceManager.getInstance().setPreference(
			"showRecentStudiesDialog", 
			state, 
			false);
	}
	
}
