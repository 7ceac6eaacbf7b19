/*
 * Keeps one shared icon in the desktop system tray that mirrors the application's status warnings
 * and offers a menu for help, about, log upload and exit. Status events arrive through onEvent,
 * which updates a warning list guarded by its own lock. refresh then redraws the icon image and
 * tooltip from the newest entry, and a balloon shows the event text. The icon appears only after
 * addSystemTrayIcon, but the instance subscribes to status events as soon as it is built, so
 * earlier warnings are kept and shown once it is added. The popup menu is built once, in the
 * constructor.
 */
package com.torvodor.viewer.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.app.AboutDialog;
import com.torvodor.viewer.command.app.OpenPDFHelpFile;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.UploadDiagnosticLogs;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.viewer.systemstatus.StatusEvent;
import com.zennerel.viewer.systemstatus.StatusEventListener;
import com.zennerel.viewer.systemstatus.StatusEventManager;

import java.awt.AWTException;
import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ViewerTrayIcon extends TrayIcon implements StatusEventListener
{
    /**
     * Single instance created lazily by getInstance; the constructor is private, so every caller
     * shares it.
     */
    private static ViewerTrayIcon trayIcon = null;
    private static final String TRAY_ICON_FILE = "v6systray.png";
    private static final String TRAY_ICON_WARNING_FILE = "v6systrayWarning.png";
    private static final String VIEWER_TOOLTIP = "Merge PACS Viewer";
    private static final String ORTHOPACS_VIEWER_TOOLTIP = "Merge OrthoPACS Viewer";
    private static final String GREYSCALE_POPUP_MSG = "Grayscale color space found, using grayscale annotations";
    private static final String GREYSCALE_POPUP_CAPTION = "Monitor Details";

    private static final String MENUITEM_EXIT_WORKSTATION = "Exit Diagnostic Workstation";
    private static final String MENUITEM_EXIT_FORCEFULLY = "Terminate Diagnostic Workstation Immediately (FAST)";
    private static final String MENUITEM_HELP = "Help";
    private static final String MENUITEM_ABOUT = "About";
    private static final String MENUITEM_UPLOAD = "Upload diagnostic workstation logs to server";

    private static final Logger logger = Logger.getLogger(ViewerTrayIcon.class);
    private final PopupMenu popupMenu;
    private final boolean orthoSplashValue;
    /**
     * True between a successful add and a remove; it prevents adding twice and lets removal be
     * called at any time.
     */
    private boolean addedInTray;
    /**
     * Status events kept in arrival order, with the last element being the one shown in the
     * tooltip; read and changed only inside blocks synchronized on the list itself.
     */
    private final ArrayList<StatusEvent> warnings = new ArrayList<StatusEvent>();

    /**
     * Singleton of this tray icon.
     */
    public static synchronized ViewerTrayIcon getInstance()
    {
        // Synchronized on the class so that concurrent first calls cannot build two icons, each of
        // which would subscribe to status events.
        if (trayIcon == null)
        {
            trayIcon = new ViewerTrayIcon();
        }

        return trayIcon;
    }

    /**
     * Add the tray icon into the system tray. Return true on success or false on any errors.
     */
    public boolean addSystemTrayIcon()
    {
        try
        {
            String warning = null;
            // On a repeat call nothing is re-added or refreshed and warning stays null, so only
            // the grayscale notice can be shown again.
            if (addedInTray)
            {
                // already added in system tray
                logger.info("Add to system tray call again, remove all warnings");
            }
            else
            {
                // The tooltip and image are updated before the icon becomes visible, so warnings
                // collected since construction show at once.
                warning = getLatestWarningMessage();
                refresh(warning);
                SystemTray.getSystemTray().add(this);
                addedInTray = true;
            }
            
            // The grayscale notice takes precedence: when it applies, a pending warning gets no
            // balloon, though it is still in the tooltip.
            if (ViewerApplication.systemHasGrayscaleMonitor())
            {
                displayMessageInSystemTrayIcon(GREYSCALE_POPUP_CAPTION, GREYSCALE_POPUP_MSG, TrayIcon.MessageType.INFO);
            }
            else if (warning != null)
            {
                displayMessageInSystemTrayIcon(null, warning, TrayIcon.MessageType.WARNING);
            }

            return true;
        }
        catch (AWTException e)
        {
            ViewerTrayIcon.logger.error("Unable to add tray icon to system tray");
        }
        
        return false;
    }

    /**
     * Remove the tray icon from system tray.
     */
    public void removeSystemTrayIcon()
    {
        // Clearing the flag lets a later addSystemTrayIcon add the icon again and refresh it from
        // the current warnings.
        if (addedInTray)
        {
            SystemTray.getSystemTray().remove(this);
            addedInTray = false;
        }
    }

    //
    // private implementation
    //

    private ViewerTrayIcon()
    {
        // Starts with the normal image; refresh swaps in the warning image while any warning is
        // kept.
        super(LoadImages.getImage(TRAY_ICON_FILE).getImage());
        // Read once, so the tooltip's base title is fixed for the life of the instance.
        orthoSplashValue = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled();
        // Built once here, so the Help item's enabled state is decided now and never re-evaluated.
        popupMenu = createPopupMenu();
        setPopupMenu(popupMenu);
        StatusEventManager.getInstance().subscribe(this);
    }

    /**
     * Get latest warning message or NULL if no warnings.
     */
    private String getLatestWarningMessage()
    {
        String warningMsg = null;
        synchronized (warnings)
        {
            // show latest warning in the tool tip for the tray icon
            final int warningCount = warnings.size();
            if (warningCount > 0)
            {
                // The newest warning is the last element, since onEvent appends to the end.
                StatusEvent event = warnings.get(warningCount - 1);
                warningMsg = event.getDetailMessage();
                if (warningMsg == null)
                {
                    logger.error("Status messgae is missing for event type " + event.getType());
                    // A missing detail text is replaced with text naming the event type, so a kept
                    // warning always yields non-null text and keeps the warning image shown.
                    warningMsg = "Unknown system warning for type " + event.getType();
                }
            }
        }
        
        return warningMsg;
    }

    /**
     * Refresh the tooltip to contain latest warning message and tray icon picture. 
     */
    private void refresh(String warningMsg)
    {
        // The tooltip is either the base title alone or the base title, a colon and the warning;
        // for example, warning text "Low disk" gives the title followed by ": Low disk".
        StringBuilder toolTipMsg = new StringBuilder(orthoSplashValue ?
                ORTHOPACS_VIEWER_TOOLTIP : VIEWER_TOOLTIP);
        if (warningMsg != null)
        {
            setImage(LoadImages.getImage(TRAY_ICON_WARNING_FILE).getImage());
            toolTipMsg.append(": ");
            toolTipMsg.append(warningMsg);
        }
        else
        {
            setImage(LoadImages.getImage(TRAY_ICON_FILE).getImage());
        }
        
        setToolTip(toolTipMsg.toString());
    }

    /**
     * Track status warnings, refresh the tray icon and show the event's message.
     */
    @Override
    public void onEvent(StatusEvent event)
    {
        // The event's own text is shown as a balloon whether or not the event changes the warning
        // list.
        String displayMessage = null;
        MessageType displayMessageType = MessageType.WARNING;
        synchronized (warnings)
        {
            // Duplicates are found through the list's equals-based lookup; a repeated event
            // changes nothing and shows no balloon.
            if (warnings.contains(event))
            {
                // have duplicated status event, essentially has received the same event before
                // ignore
                return;
            }
            
            displayMessage = event.getDetailMessage();
            // Types 1 and 2 are kept as warnings. Type 5 is kept and shown as an error. Type 3
            // clears one type 2 warning and is shown as information. Any other type is not kept,
            // but its text is still shown with the default warning type.
            switch (event.getType())
            {
                case 1:
                case 2:
                {
                    warnings.add(event);
                    break;
                }

                case 3:
                {
                    // remove the first warning of type 2 if there is any
                    for (StatusEvent warning : warnings)
                    {
                        // Breaking right after the removal ends the for-each loop before its
                        // iterator sees the changed list and throws
                        // ConcurrentModificationException.
                        if (warning.getType() == 2)
                        {
                            warnings.remove(warning);
                            break;
                        }
                    }
                    displayMessageType = MessageType.INFO;
                    break;
                }

                case 5:
                {
                    warnings.add(event);
                    displayMessageType = MessageType.ERROR;
                    break;
                }

                default:
                {
                    // ignore
                    break;
                }
            }
        }

        // Runs after the lock is released; getLatestWarningMessage takes the same lock again, and
        // the icon returns to the normal image once the list is empty.
        refresh(getLatestWarningMessage());
        if (displayMessage != null)
        {
            displayMessageInSystemTrayIcon(null, displayMessage, displayMessageType);
        }
    }

    private void displayMessageInSystemTrayIcon(String theCaption, String theMessage, TrayIcon.MessageType theMessageType)
    {
        try
        {
            // Any exception from showing the balloon is logged as a warning and swallowed, so
            // callers such as onEvent carry on.
            trayIcon.displayMessage(theCaption, theMessage, theMessageType);
        }
        catch (Exception anException)
        {
            ViewerTrayIcon.logger.warn("Unable to display message on system tray icon: ", anException);
        }
    }

    /**
     * Items are added in the order Help, About, upload logs, separator, immediate terminate, then
     * normal exit; every action except immediate terminate needs the image viewer container and
     * does nothing when it is null.
     */
    private PopupMenu createPopupMenu() throws HeadlessException
    {
        PopupMenu menu = new PopupMenu();
        MenuItem exit = new MenuItem(MENUITEM_EXIT_WORKSTATION);
        exit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ImageViewerContainer container = ViewerApplication.getImageViewerContainer();
                if (container != null)
                {
                    // Goes through the container's shutdown path, unlike the immediate item, which
                    // ends the JVM at once.
                    container.attemptToShutdown(true);
                }
            }
        });

        MenuItem quickExit = new MenuItem(MENUITEM_EXIT_FORCEFULLY);
        quickExit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Ends the JVM with status 0 without any shutdown handling from the container.
                System.exit(0);
            }
        });

        MenuItem aMenuItem;
        boolean anEnableHelp;

        aMenuItem = new MenuItem(MENUITEM_HELP);
        // Checked once while the menu is built, so if the container does not exist yet, Help stays
        // disabled for the life of this icon.
        anEnableHelp = isUserManualAvailable();
        aMenuItem.setEnabled(anEnableHelp);

        aMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ImageViewerContainer container = ViewerApplication.getImageViewerContainer();
                if (container != null)
                {
                    new OpenPDFHelpFile(OpenPDFHelpFile.PDF.VIEWER_HELP).execute(container.getImageViewerContentPane());
                }
            }
        });
        menu.add(aMenuItem);


        aMenuItem = new MenuItem(MENUITEM_ABOUT);
        aMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ImageViewerContainer container = ViewerApplication.getImageViewerContainer();

                if (container != null)
                {
                    new AboutDialog().execute(container.getImageViewerContentPane());
                }
            }
        });
        menu.add(aMenuItem);

        aMenuItem = new MenuItem(MENUITEM_UPLOAD);
        aMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final ImageViewerContainer container = ViewerApplication.getImageViewerContainer();

                if (container != null)
                {
                    UploadDiagnosticLogs.showDialog(container.getImageViewerContentPane());
                }
            }
        });
        menu.add(aMenuItem);

        menu.addSeparator();
        menu.add(quickExit);
        menu.add(exit);
        return menu;
    }

    /**
     * Reports whether help can be opened: false without a container, true when a server base URL
     * is known, and otherwise true only if a local user guide path is set.
     */
    private boolean isUserManualAvailable()
    {
        boolean aUserGuideAvailable = true;
        final ImageViewerContainer container = ViewerApplication.getImageViewerContainer();
        if (container == null)
        {
            return false;
        }

        StudyLocator aStudyLocator = container.getStudyLocator();
        String aServerBaseURLString;

        // File-based study locations take the server root URL; other locations use the container's
        // browser base URL.
        if (aStudyLocator.isFileURL())
        {
            aServerBaseURLString = ViewerApplication.getServerRootURL();
        }
        else
        {
            aServerBaseURLString = container.getBaseBrowserURL();
        }

        // A non-empty server URL counts as enough; the guide's presence on the server is not
        // checked.
        if (StringUtils.isNullOrEmpty(aServerBaseURLString))
        {
            // No server base URL, so look for a local help pdf.
           OpenPDFHelpFile aHelpFileOpener = new OpenPDFHelpFile(OpenPDFHelpFile.PDF.VIEWER_HELP);
           if (StringUtils.isNullOrEmpty(aHelpFileOpener.getUserGuideLocalFilePath()))
           {
               aUserGuideAvailable = false;
           }
        }

        return aUserGuideAvailable;
    }
}
