package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This AppWindowCommand is a checkbox to control whether precaching studies in the browser
 * is turned on or off
 * 
 * The checkbox is shown checked while pre-caching is disabled;
 * clicking it toggles pre-caching on or off.
 * 
 */
public class PreCachingToggle extends AppWindowCommandAdapter 
{

	private static final Logger itsLogger = Logger.getLogger(PreCachingToggle.class);

	/**
	 *  Called when this command is invoked, toggle pre-caching
	 */
	public void execute(Object theSource) 
	{		
		// The enabled flag is changed before caching is stopped or resumed.
		if (ImageCacheManager.getInstance().isEnabled())
		{
			itsLogger.debug("toggle pre-caching OFF");
			ImageCacheManager.getInstance().setEnabled(false);
			ImageCacheManager.getInstance().stopCaching();
		}
		else
		{
			itsLogger.debug("toggle pre-caching ON");
			ImageCacheManager.getInstance().setEnabled(true);
			ImageCacheManager.getInstance().resumeCaching();
		}
	}

	/**
	 *  Available only with the auto-cache privilege
	 */
	public boolean isAvailable() 
	{
		return PreferenceManager.getInstance().hasPrivilege("vw.canautocache");
	}

	/**
	 *  Creates a JMenuItem such that when clicked, this command is invoked with the
	 *  given source
	 *  @param theSource - typically where the component will be placed
	 *  @return JMenuItem[] of menu items
	 */
	public JMenuItem[] getMenuItem(Object theSource) 
	{	
		// Returns null rather than an empty array when the privilege is missing.
		if (!isAvailable())
		{
			return null;
		}
		
		JMenuItem[] menuItem = new JMenuItem[1];
		menuItem[0] = new JCheckBoxMenuItem("");
		// The check mark is inverted: checked means pre-caching is currently disabled.
		menuItem[0].setSelected(!ImageCacheManager.getInstance().isEnabled());
		menuItem[0].addActionListener(createActionListenerWithSource(theSource));
		// Greyed out while 3D pre-caching runs. The state is read once, when the menu item is
		// built.
		menuItem[0].setEnabled(!ImageCacheManager.getInstance().is3DPrecachingRunning());
		return menuItem;
	}
}
