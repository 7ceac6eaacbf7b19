package com.torvodor.util;

import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Class implements a simple API for launching the default Web browser.
 */
public class BrowserLauncher
{
    /** for logging */
    private static final Logger itsLogger = Logger.getLogger(BrowserLauncher.class);

    /**
     * Used only by single-window mode, which replaces the browser and reuses this frame on each
     * launch. Multi-window frames live in locals and never touch these fields.
     */
    private ChromiumBrowser itsWebBrowser = null;
    private JFrame itsBrowserFrame = null;

    
    private final String DEFAULT_WINDOW_TITLE = "Merge PACS URL Launching: New Window";
    private final String DEFAULT_ICON_FILE = "TorvodorIcon.png";
    
    
    private final int DEFAULT_WINDOW_WIDTH = 800;
    private final int DEFAULT_WINDOW_HEIGHT = 600;
    
    
    /**
     * do nothing constructor
     */
    public BrowserLauncher() {}

    /**
     * Launches the default OS Web browser and navigates to the URL string provided.
     * @param aURLStr the URL to navigate to
     */
    public void launchInOSBrowser(String aURLStr)
    {
        // If the desktop API is missing, an error is logged. If only the browse action is missing,
        // nothing is opened and nothing is logged.
        if(Desktop.isDesktopSupported())
        {
            itsLogger.debug("Desktop is supported.");
            Desktop desktop = Desktop.getDesktop();
            
            if( desktop.isSupported( Desktop.Action.BROWSE ) )
            {
                itsLogger.debug("The Browse action is supported.");
                
                try
                {
                    // A malformed URL or a failure to start the browser is logged and swallowed,
                    // so the caller gets no sign that nothing opened.
                    URI uri = new URI(aURLStr);
                    desktop.browse( uri );
                }
                catch ( URISyntaxException e )
                {
                    itsLogger.error(e);
                }
                catch ( IOException e )
                {
                    itsLogger.error(e);
                }
            }
        }
        else
            itsLogger.error("Unable to launch browser: Desktop not supported.");
    }


    /**
     * Launches a new Java frame with the default size, and Merge's Browser Viewer as
     * the embedded Browser.  Depending on the URL to launch, it will navigate to the 
     * URL string provided.
     * @param theCode is a unique code for the action button being performed
     * @param aURLStr the URL to navigate to
     * @param browserTitle the title the Java frame should have.
     */
    public void launchInJavaFrame(String theCode,
    							  String aURLStr, 
                                  String browserTitle)
    {
    	// The defaults give an 800 x 600 browser panel. The frame packs around it, so the window
    	// is that size plus its decorations.
    	launchInJavaFrame(theCode,aURLStr,browserTitle,DEFAULT_WINDOW_WIDTH,DEFAULT_WINDOW_HEIGHT);
    }
        
    
    /**
     * Launches a new Java frame with the given size, and Merge's Browser Viewer as
     * the embedded Browser.  Depending on the URL to launch, it will navigate to the 
     * URL string provided.
     * @param theCode is a unique code for the action button being performed
     * @param aURLStr the URL to navigate to
     * @param browserTitle the title the Java frame should have.
     * @param browserWidth the preferred width of the browser panel
     * @param browserHeight the preferred height of the browser panel
     */
    public void launchInJavaFrame( String theCode, 
                                   String aURLStr, 
                                   String browserTitle, 
                                   int browserWidth, 
                                   int browserHeight )
    {
        // The per-button setting decides between a new frame on every call and one shared frame
        // whose content is replaced.
        boolean multipleWindows = ActionButtons.getMultiWindowsSupport(theCode);

        if ( multipleWindows )
        {
            // All Swing work runs in a Runnable posted to the event thread. This method returns
            // before the frame exists, and exceptions inside are only logged.
            Runnable aRunnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        itsLogger.debug("Launching Java Frame in multi-window mode.");

                        ChromiumBrowser aWebBrowser = null;

                        aWebBrowser = new ChromiumBrowser();

                        aWebBrowser.loadUrl( aURLStr );

                        JPanel aPanel = new JPanel();

                        aPanel.setLayout( new BorderLayout() );

                        aPanel.setPreferredSize( new Dimension( browserWidth, browserHeight ) );
                       
                        aPanel.add( aWebBrowser , BorderLayout.CENTER );
                        
                        // A null title falls back to the default window title.
                        JFrame aBrowserFrame = new JFrame( browserTitle == null ? DEFAULT_WINDOW_TITLE : browserTitle );

                        ImageIcon anImageIcon = LoadImages.getImage(DEFAULT_ICON_FILE);
                        if (anImageIcon != null)
                        {
                            aBrowserFrame.setIconImage(anImageIcon.getImage());
                        }

                        // Closing disposes only this frame; the rest of the application keeps
                        // running.
                        aBrowserFrame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

                        aBrowserFrame.getContentPane().add( aPanel , BorderLayout.CENTER );

                        // pack sizes the frame to the panel's preferred size, so the requested
                        // width and height apply to the browser area.
                        aBrowserFrame.pack();

                        aBrowserFrame.setVisible( true );

                        // Restores the frame if it is iconified after being shown, so the page is
                        // not left minimised.
                        if ( aBrowserFrame.getExtendedState() == Frame.ICONIFIED )
                        {
                            aBrowserFrame.setExtendedState( Frame.NORMAL );
                        }

                    }
                    catch (Exception anException)
                    {
                        itsLogger.error("Unable to open URL:" + aURLStr, anException);
                    }

                }
            };

            SwingUtilities.invokeLater(aRunnable);
        }
        else
        {
            Runnable aRunnable = new Runnable()
            {
                public void run()
                {
                    itsLogger.debug("Launching Java Frame in single-window mode (with re-use).");

                    try
                    {
                        // The old browser panel is cleared out of the reused frame first;
                        // otherwise it would remain a child of the content pane next to the new
                        // one.
                        if ( itsWebBrowser != null )
                        {
                            if ( itsBrowserFrame != null )
                            {
                                itsBrowserFrame.getContentPane().removeAll();
                            }
                            itsWebBrowser = null;
                        }

                        itsWebBrowser = new ChromiumBrowser();
 
                        itsWebBrowser.loadUrl(aURLStr);

                        JPanel aPanel = new JPanel();

                        aPanel.setLayout( new BorderLayout() );
                        aPanel.setPreferredSize( new Dimension( browserWidth, browserHeight ) );
                        aPanel.add( itsWebBrowser , BorderLayout.CENTER );

                        // The frame is created once and kept across calls, even after the user
                        // closes it; a disposed frame becomes displayable again when shown.
                        if ( itsBrowserFrame == null )
                        {
                            itsBrowserFrame = new JFrame();
                            
                            itsBrowserFrame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                        }

                        // The title is set on every launch, because the frame may have been
                        // created for an earlier one.
                        itsBrowserFrame.setTitle( browserTitle == null ? DEFAULT_WINDOW_TITLE : browserTitle );

                        // if there is no default image already set, then set one
                        if ( itsBrowserFrame.getIconImage() == null )
                        {
                            ImageIcon anImageIcon = LoadImages.getImage(DEFAULT_ICON_FILE);
                            if (anImageIcon != null)
                            {
                                itsBrowserFrame.setIconImage(anImageIcon.getImage());
                            }
                        }

                        itsBrowserFrame.getContentPane().add( aPanel, BorderLayout.CENTER );

                        itsBrowserFrame.pack();

                        itsBrowserFrame.setVisible( true );

                        if ( itsBrowserFrame.getExtendedState() == Frame.ICONIFIED )
                        {
                            itsBrowserFrame.setExtendedState( Frame.NORMAL );
                        }
                    }
                    catch (Exception anException)
                    {
                        itsLogger.error("Unable to open URL:" + aURLStr, anException);
                    }

                }
            };

            SwingUtilities.invokeLater(aRunnable);

        }
    }



    
   
    
    /**
     * True only while the shared single-window frame exists and has not been disposed. Frames from
     * multi-window mode are not tracked.
     */
    public boolean isJavaFramedBrowserLaunched()
    {
    	return ( itsBrowserFrame != null && itsBrowserFrame.isDisplayable() );
    }


    /**
     * Disposes the shared frame but keeps the reference, so the next single-window launch reuses
     * it.
     */
    public void closeJavaFramedBrowser()
    {
    	if ( itsBrowserFrame != null )
    	{
    		itsBrowserFrame.dispose();
    	}
    }


    /**
     * Silently calls the provided URL launcher.  Optionally there is
     * a Success Message that on success can be shown to the user.
     * 
     * @param theCode is a unique code for the action button being performed
     * @param theArgStr is the list of arguments to pass to the URL
     * @param theLauncher is to call
     */
    public void launchSilentUrlCall(String theCode, String theArgStr, String theLauncher)
    {
        String aURLStr = theLauncher;
        // Arguments are appended as a query string: launcher L with arguments "a=1" gives "L?a=1".
        // Null or empty arguments leave the launcher URL unchanged.
        if ( !StringUtils.isNullOrEmpty(theArgStr) )
        {
            aURLStr = aURLStr + "?" + theArgStr;
        }

        // make the actual call
        try
        {
            // create a URL object
            URL aUrl = new URL(aURLStr);
            
            // Make the call.
            // Anything read \ returned is discarded.
            BufferedReader aBR = new BufferedReader(new InputStreamReader(aUrl.openStream()));
            aBR.close();
            
            // optionally show a success message at this point
            String aSuccessMessage = ActionButtons.getSilentUrlSuccessMessage(theCode);
            // A null message means no dialog. A blank one is replaced by a default naming the URL
            // with its credentials masked.
            if ( aSuccessMessage != null )
            {
                if ( aSuccessMessage.trim().equals("") )
                    aSuccessMessage = "Successfully called: " + AuthenticationUtils.getMaskedAuthenticatedURL(aURLStr);
                
                SynthDialog.showMessageDialogInEventThread(aSuccessMessage, "Action Successful", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        catch ( Exception e )
        {
            itsLogger.error("Problem contacting URL: " + AuthenticationUtils.getMaskedAuthenticatedURL(aURLStr), e);

            String aFailureMessage = ActionButtons.getSilentUrlFailureMessage(theCode);
            // Same rule on failure: null means no dialog, and a blank message gets a default text
            // that includes the URL with its credentials masked.
            if ( aFailureMessage != null)
            {
            	if ( aFailureMessage.trim().equals("") )
            		aFailureMessage = "Could not successfully call: " + AuthenticationUtils.getMaskedAuthenticatedURL(aURLStr);
            	
                SynthDialog.showMessageDialogInEventThread(aFailureMessage, "Action Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    
}
