/*
 * Opens a study's web page in an embedded browser frame; subclasses supply the page address
 * through getWebURL. Both execute methods first store the study in m_studyToOverride, which the
 * accessors read. They then call displayViewer with a study locator whose server URL becomes the
 * host passed to getWebURL. displayViewer loads the page, wraps the browser in a frame and
 * restores the frame's bounds from user preferences keyed by the concrete class name. Closing the
 * frame saves its bounds as "x,y,width,height", and disposing it disposes the browser.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Launch an embedded web browser showing the Tech UI
 * 
 */
public abstract class TORVODORWebBrowser extends StudyWindowCommandAdapter 
{
	private static Logger m_logger = Logger.getLogger(TORVODORWebBrowser.class);
	
	/**
	 * Must be set before the accessors are called; each execute sets it before calling
	 * displayViewer.
	 */
	private Study m_studyToOverride;
	/**
	 * Holds only the frame opened most recently; saving and restoring bounds act on it.
	 */
	private JFrame itsFrame;
    
	public TORVODORWebBrowser() 
	{
	}

	public String getAccessionNumber()
	{
		return m_studyToOverride.getAccessionNumber();
	}

	public String getStudyInstanceUID()
	{
		return m_studyToOverride.getStudyInstanceUID();
	}
	
	public String getPatientID()
	{
		return m_studyToOverride.getPatientID();
	}

	public String getPatientName()
	{
		return m_studyToOverride.getPatientName();
	}
	
	/**
	 * Subclasses build the page address from the server host and study fields; an IOException here
	 * makes displayViewer return without opening a frame.
	 */
	public abstract String getWebURL(String baseHostname,
			                   		 String studyUID,
			                   		 String accession,
			                   		 String patientID,
			                   		 String ptName)
	                                     throws IOException;

    /**
     * The argument is not used; the bounds come from itsFrame.
     */
    private void saveWindowBounds(Object theSource)
    {
        if (itsFrame != null)
        {
            Preferences pref=Preferences.userNodeForPackage(TORVODORWebBrowser.class);
            Rectangle aBounds = itsFrame.getBounds();
            if (aBounds != null)
            {
                String aValue = aBounds.x + "," + aBounds.y + "," + aBounds.width + "," + aBounds.height;
                // The key is the concrete class name plus ".Bounds", so each subclass keeps its
                // own placement in the same preferences node.
                pref.put(getClass().getName() + ".Bounds", aValue);
            }
        }
    }

    private void restoreSavedWinodowBounds()
    {
        Rectangle aBounds = getWinodowBounds();
        if (aBounds != null && itsFrame != null)
        {
            itsFrame.setBounds(aBounds);
        }
    }

    /**
     * Returns saved bounds, a centered default when nothing is saved, or null when the saved text
     * cannot be parsed.
     */
    private Rectangle getWinodowBounds()
    {
        Preferences pref=Preferences.userNodeForPackage(TORVODORWebBrowser.class);
        Rectangle aWindowBounds = null;
        String aValue = pref.get(getClass().getName() + ".Bounds", null);

        if (aValue != null)
        {
            // A stored "100,50,900,700" gives Rectangle(100, 50, 900, 700); any count other than
            // four parts, or a non-integer part, yields null, and the frame keeps its packed size.
            String[] aValues = aValue.split(",");
            if (aValues.length == 4)
            {
                try
                {
                    int aX = Integer.parseInt(aValues[0]);
                    int aY = Integer.parseInt(aValues[1]);
                    int aWidth = Integer.parseInt(aValues[2]);
                    int aHeight = Integer.parseInt(aValues[3]);
                    aWindowBounds = new Rectangle(aX, aY, aWidth, aHeight);
                }
                catch (NumberFormatException theEx)
                {
                   m_logger.error("Failed to get the saved window bounds. " + theEx.getMessage());
                }
            }
        }
        else
        {
            // With nothing saved, a 900 by 900 rectangle is centered on the screen's center point;
            // a center of (960, 540) gives x 510 and y 90.
            int itsDefaultWidth = 900;
            int itsDefaultHeight = 900;
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Determine the new location of the window
            Point cp = ge.getCenterPoint();
            aWindowBounds = new Rectangle(cp.x - itsDefaultWidth / 2, cp.y - itsDefaultHeight / 2, itsDefaultWidth, itsDefaultHeight);
        }
        return aWindowBounds;
    }

	
	/**
	 * This method can be used to display web browser with Tech UI.
	 * 
	 * @param theStudy
	 * @param aStudyLocator 
	 */
	private void displayViewer(Study theStudy, final StudyLocator aStudyLocator)
	{
		String studyUID    = theStudy.getStudyInstanceUID();
		
		// The host falls back to "localhost" when no locator is given; otherwise it is the
		// locator's server URL as returned.
		String baseHostname="localhost";
		if (aStudyLocator != null) {
			baseHostname = aStudyLocator.getServerURL();
		}
		
		m_logger.info("Open Tech UI on " + baseHostname + " for " + studyUID);

		ChromiumBrowser browser = null;
		String url = "";
		// The browser is created and the page loaded before any frame exists, so a failure in
		// either step returns without showing a window.
		try {
			browser = new ChromiumBrowser();
			url = getWebURL(baseHostname, studyUID,  
					        getAccessionNumber(),
					        getPatientID(),
					        getPatientName());
			m_logger.info("Tech UI: " + url);
			browser.loadUrl(url);
		}
		catch (IOException e) {
			// The IOException message goes to standard output rather than the logger, and no frame
			// is opened.
			System.out.println(e.getMessage());
			return;
		} 
		catch (Exception anException) {
			m_logger.error("Unable to open URL:" + url, anException);
			return;
		}
		
		String title = "Merge PACS Tech UI for " + studyUID;
		itsFrame = new JFrame(title);
		itsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		JPanel  p = new JPanel();
        p.setLayout(new BorderLayout());
        // The 900 by 900 preferred size sets the packed size, which the restored bounds then
        // override.
        p.setPreferredSize(new Dimension(900, 900));
        p.add(browser, BorderLayout.CENTER);

        itsFrame.getContentPane().add(p, BorderLayout.CENTER);

        itsFrame.pack();
        itsFrame.setVisible(true);
        
        // Bounds are restored after the frame is visible, so it first appears at its packed size
        // and then moves.
        restoreSavedWinodowBounds();
        // On closing, this saves the bounds of the frame held in itsFrame, which is the one last
        // opened by this command. The embedded browser is closed once its frame is disposed.
        final ChromiumBrowser aBrowser = browser;
        itsFrame.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent winEvt)
                {
                    saveWindowBounds(winEvt.getSource());
                }

                @Override
                public void windowClosed(WindowEvent winEvt)
                {
                    aBrowser.dispose();
                }
            });
	}

    @Override
    public void execute(Object theSource)
    {
        StudyWindow aStudyWindow = findStudyWindow(theSource);
        // The study comes from the study window, and its UID looks up the locator in the study
        // manager, so the page opens on that study's server.
        m_studyToOverride = aStudyWindow.getStudy();
        String aStudyInstanceUID = getStudyInstanceUID();
        StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aStudyInstanceUID);
        displayViewer(aStudyWindow.getStudy(), aStudyLocator);
    }
	
	/**
	 * Used when no study window is at hand: a locator is built from the server root and the
	 * authenticated user name, and the study is loaded from that server.
	 */
	public void execute(String theServerRootURL, String theStudyInstanceUID) 
	{
		StudyInfo aStudyInfo = null;
        try 
        {
			StudyLocator aStudyLocator = new StudyLocator(
					theServerRootURL,
				    AuthenticationUtils.getAuthenticatedUserName(theServerRootURL),
				    "");
			
			aStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
			
			if( aStudyInfo != null )
			{
			    m_studyToOverride = aStudyInfo.getStudy();
			    displayViewer(m_studyToOverride, aStudyLocator);
			}
			else
			{
	             m_logger.error("execute() could not obtain study info.");
			}
		}
        catch (final UnknownHostException theException)
		{
			// A host or URL problem while getting the user name is logged, and no frame is opened.
			m_logger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
			return;
		}
        catch (final MalformedURLException theException)
		{
			m_logger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
			return;
		}
        finally
        {
            // Frees the loaded study info on every path, after displayViewer has already read what
            // it needs from the study.
            if (aStudyInfo != null)
            {
                aStudyInfo.freeInstance();
            }
        }
	}
}
