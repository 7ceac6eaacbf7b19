package com.torvodor.viewer.command.app;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * This AppWindowCommand is meant to open the management web page.
 * Opening the page is currently unsupported; invoking it only logs that fact.
 * 
 */

public class OpenManagementPage extends AppWindowCommandAdapter
{
    /** Access to Log4J logger */
    private static Logger m_logger = Logger.getLogger(OpenManagementPage.class);
    
    /**
     * Called when this command is invoked; opening the page is unsupported,
     * so this only logs.
     */
    public void execute( Object source )
    {
       // Get base URL for locating resources (from StudyLocator)
        StudyLocator aStudyLocator = 
            findAppWindow(source).getOwner().getStudyManager().getStudyLocator(
                    findAppWindow(source).getOwner().getStudyManager().getPrimaryStudyUID());

        boolean openNewBrowser = false;
        // If they hold down the shift key, open a new browser instead
        //
        if ((getModifiers() & ActionEvent.SHIFT_MASK) != 0) 
        {
        	openNewBrowser = true;
        }

		// Invoking the command only writes this info message. No page is opened, whatever modifier
		// keys were held.
		m_logger.info("unsupported");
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
        // Always exactly one item. Its listener passes the given source back into execute.
        JMenuItem[] menuItem =  new JMenuItem[1];
        menuItem[0] = new JMenuItem("Open Management Page...");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;        
    }
    
}
