/*
 * Gathers system, server and client-configuration details into three model objects and opens the
 * about dialog with them. execute opens it plainly, while showAboutDialog also turns on its
 * advanced options. Both entry points build the models through the same three private helpers, so
 * a new field only needs to be filled in one place. getMenuItem wires a single menu item whose
 * listener is bound to the source it was built for. Lookup failures inside the helpers are logged
 * or ignored, so the dialog still opens with whatever fields could be filled.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.ui.model.ConfigurationInfo;
import com.torvodor.viewer.synth.ui.model.ServerInformation;
import com.torvodor.viewer.synth.ui.model.SystemInformation;
import com.torvodor.viewer.ui.UIUtilities;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class AboutDialog extends AppWindowCommandAdapter
{
    // **********************************************************************
    // Private Constants
    // **********************************************************************
    private static final Logger itsLogger = Logger.getLogger(AboutDialog.class);

    // **********************************************************************
    // ImageViewerCommand implementation
    // **********************************************************************
    /**
     * Return the menu for this command.
     * 
     * @param theSource
     *            An argument specific to this command. This may be a
     *            JComponent, a StudyWindowManager, a StudyWindow, etc.
     * @return An array of menu items. The first item may already be set to
     *         receive ActionEvents.
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // The array always holds exactly one item, at index 0.
        JMenuItem[] aMenuItem = new JMenuItem[1];
        int aNumIndex = 0;

        aMenuItem[aNumIndex] = new JMenuItem("About..."); //$NON-NLS-1$
        // The listener is created with theSource bound to it, so a click runs the command against
        // the window that built this menu.
        aMenuItem[aNumIndex].addActionListener(createActionListenerWithSource(theSource));

        return aMenuItem; // return array of menu components
    }

    /**
     * Show about dialog, not just load it
     * @param theSource - Component source
     */
    public void showAboutDialog(Object theSource)
    {
        ImageViewerContentPane aWindow = findAppWindow(theSource);

        SystemInformation aSysInfo = getSystemInfo();
        ServerInformation aServerInfo = getServerInfo();
        ConfigurationInfo aConfigInfo = getClientCinfigurationInformation();

        // showDialog returns the dialog instance, which is what lets advanced options be switched
        // on after it opens; execute discards the return value.
        com.torvodor.viewer.synth.ui.AboutDialog aDialog = com.torvodor.viewer.synth.ui.AboutDialog.showDialog(aWindow, aSysInfo, aServerInfo, aConfigInfo);
        
        //show advanced options
        aDialog.showAdvancedOptions();
    }

    /**
     * Execute the command.
     * 
     * @param theSource
     *            An argument specific to this command. This may be a
     *            JComponent, a StudyWindowManager, a StudyWindow, etc.
     */
    public void execute(Object theSource)
    {
        ImageViewerContentPane aWindow = findAppWindow(theSource);
  
        SystemInformation aSysInfo = getSystemInfo();
        ServerInformation aServerInfo = getServerInfo();
       
        ConfigurationInfo aConfigInfo = getClientCinfigurationInformation();

        com.torvodor.viewer.synth.ui.AboutDialog.showDialog(aWindow, aSysInfo, aServerInfo, aConfigInfo);
    }

    private ConfigurationInfo getClientCinfigurationInformation()
    {
        ConfigurationInfo theConfigInfo = new ConfigurationInfo();

        try
        {
            // Both setters share one try block, so if the cache path lookup throws
            // FileNotFoundException the log location is left unset too; the object is still
            // returned either way.
            theConfigInfo.setCacheFile(TorvodorApplicationDirectoryLocator.getImageCachePathFile());
            theConfigInfo.setLogFileLocation(TorvodorApplicationDirectoryLocator.getLogPathFile());
        } 
        catch (FileNotFoundException anException)
        {
            itsLogger.error("Caught exception", anException); //$NON-NLS-1$
        }

        return theConfigInfo;
    }

    private ServerInformation getServerInfo()
    {
        // Returned with nothing set on it; the only server value this class fills in is the server
        // version inside SystemInformation.
        ServerInformation theServerInfo = new ServerInformation();
       
        return theServerInfo;
    }

    private SystemInformation getSystemInfo()
    {
        SystemInformation theSystemInfo = new SystemInformation();
        theSystemInfo.setViewerBuild("PRODUCTION"); //$NON-NLS-1$
        theSystemInfo.setViewerVersion("8.1.4.26"); //$NON-NLS-1$
        // The fixed build timestamp is parsed with the pattern yyyyMMddHHmm (year, month, day,
        // hour, minute) and reformatted in the UI's short date-time format; if parsing or
        // formatting throws, the timestamp stays unset.
        SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        try
        {
            Date aBuildDate = aDateFormat.parse("202011100357");
            theSystemInfo.setTimeStamp(UIUtilities.getDefaultShortDateTimeFormat().format(aBuildDate));
        } 
        catch (Exception anE)
        {
            //do nothing
        }

        try
        {
            PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
            ServerConfiguration aServerConfiguration = aPreferenceManager.getServerConfiguration();
            // The empty default makes a missing property come back as empty, and an empty or null
            // value leaves the server version unset rather than blank; any exception from the
            // preference lookup is ignored the same way.
            String aServerVersion = aServerConfiguration.getTorvodorServerProperty("TorvodorServerVersion", ""); //$NON-NLS-1$ $NON-NLS-2$
            if (!StringUtils.isNullOrEmpty(aServerVersion))
            {
                theSystemInfo.setServerVersion(aServerVersion);
            }
        }
        catch (Exception anE)
        {
            //do nothing
        }

        return theSystemInfo;
    }
}
