package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.util.StudyLocator;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Opens a StatDX browser window for the primary study.
 * This menu option is disabled if not privileged.
 * 
 */

public class OpenStatDX extends AppWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger(OpenStatDX.class);

    /**
     * Called when this command is invoked, opens a new StatDX TorvodorBrowser.
     */
    public void execute(Object source)
    {            
        // Get base URL for locating resources
        StudyLocator aStudyLocator = 
            findAppWindow(source).getOwner().getStudyManager().getStudyLocator(
                    findAppWindow(source).getOwner().getStudyManager().getPrimaryStudyUID());

        // Every invocation constructs and shows a new TorvodorBrowser, so repeated use opens
        // several. The locator is the one for the primary study.
        new TorvodorBrowser("StatDX",findAppWindow(source).getOwner(), aStudyLocator, TorvodorBrowser.ViewerType.STATDX, null).setVisible(true);
    }


    /**
     * Creates a JMenuItem such that when clicked, this command is invoked
     * with the given source.
     * 
     * @param source typically where the component will be placed
     * @return JMenuItem[] of menu items
     */
    public JMenuItem[] getMenuItem(Object source)
    {
        JMenuItem[] menuItem =  new JMenuItem[1];
        menuItem[0] = new JMenuItem("Open StatDX...");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }
    
    /**
     * Needs the StatDX access privilege.
     */
    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.access.statdx");
    }
}
