/*
 * Opens a help PDF, either the viewer user guide or the quick reference, in an embedded browser
 * frame shared by all instances or in the desktop's default browser. execute first derives a base
 * URL from the owning window: the server root for file-based study locators, otherwise the
 * container's browser URL. With no base URL it falls back to a PDF on local disk. The server URL
 * is the base plus an action path chosen by PDF kind and QC-editor mode, built through
 * AuthenticationUtils. The static browser and frame are created lazily and reused until the frame
 * starts closing, which clears both so the next display builds fresh ones.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.desktop.WebBrowser;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.TorvodorWebBrowserListener;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 *  Show "Help" documents in PDF format, this can be MGHI User Guide or Quick Reference
 */
public class OpenPDFHelpFile extends AppWindowCommandAdapter
{
	/**
	 * Selects which document an instance shows; getActionURL picks the server path from it and
	 * getDialogTitle the frame title.
	 */
	static public enum PDF
	{
		VIEWER_HELP,
		QUICK_REFERENCE
	}

	private static final Logger itsLogger = Logger.getLogger(OpenPDFHelpFile.class);

	/**
	 * Shared across every instance and created lazily by getWebBrowser; discardWebBrowser sets it
	 * back to null together with the frame.
	 */
	protected static WebBrowser itsWebBrowser = null;
	/**
	 * Frame hosting the shared browser; it stays null until the first embedded display and is
	 * cleared again when that frame is closing.
	 */
	protected static JFrame itsContentFrame;

	private static final String PANEL_TITLE = "Merge PACS Viewer Help";
	private static final String ORTHO_PANEL_TITLE = "Merge OrthoPACS Viewer Help";
	private static final String QC_PANEL_TITLE = "Merge PACS QC Editor Help";
	private static final String ORTHO_QC_PANEL_TITLE = "Merge OrthoPACS QC Editor Help";
	private static final String SERVER_LOAD_HELP_PDF_ACTION_URL = "/servlet/actions/merge-viewer/loadviewerhelp";
	private static final String SERVER_LOAD_QC_HELP_PDF_ACTION_URL = "/servlet/actions/merge-viewer/loadqchelp";

	private static final String QUICK_REFERENCE_TITLE = "Merge PACS Workstation Icon and Keyboard Shortcut Quick Reference";
	private static final String ORTH_QUICK_REFERENCE_TITLE = "Merge OrthoPACS Workstation Icon and Keyboard Shortcut Quick Reference";
	private static final String SERVER_LOAD_QUICK_REFERENCE_URL = "/servlet/actions/merge-viewer/loadquickreference";

	private PDF pdfFile;

	/**
	 * Read once at class load with a default of "true", so the embedded browser is used unless the
	 * property holds some other value (compared ignoring case).
	 */
	private static final boolean USE_JDIC_BROWSER = "true".equalsIgnoreCase(System.getProperty("com.torvodor.viewer.command.app.OpenPDFHelpFile.USE_JDIC_BROWSER", "true"));

	/**
	 *  Default constructor - Shows Viewer Help (aka User Manual)
	 */
	public OpenPDFHelpFile()
	{
		// With no argument the instance shows the user guide.
		pdfFile = PDF.VIEWER_HELP;
	}

	/**
	 *   Constructor
	 *   @param pdfFile - MGHI PDF file to open
	 */
	public OpenPDFHelpFile(PDF pdfFile)
	{
		this.pdfFile = pdfFile;
	}

	/**
	 *  Generate menu items
	 */
	public JMenuItem[] getMenuItem( Object source )
	{
		JMenuItem[] menuItem =  new JMenuItem[1];
		menuItem[0] = new JMenuItem("Help");
		menuItem[0].addActionListener(createActionListenerWithSource(source));
		return menuItem;
	}

	/**
	 *  Based on preference, launch the embedded HTML browser or java 6 browser
	 */
	public void execute( Object theSource )
	{
		// Get base URL for locating resources
		String aServerBaseURLString = null;
		// Stays false if the lookup below throws, so the non-QC action path and titles are used.
		boolean isQCEditor = false;
		// Any failure here is swallowed and leaves the base URL null, which routes execution to
		// the local-file lookup.
		try
		{
			ImageViewerContainer anImageViewerContainer = findAppWindow(theSource).getOwner();
			StudyLocator aStudyLocator = anImageViewerContainer.getStudyLocator();
			isQCEditor = anImageViewerContainer.getStudyManager().isQCEditor();

			if (aStudyLocator.isFileURL())
			{
				aServerBaseURLString = ViewerApplication.getServerRootURL();
			}
			else
			{
				aServerBaseURLString = anImageViewerContainer.getBaseBrowserURL();
			}

			itsLogger.info("GOT PDF BASE URL: " + aServerBaseURLString);
		}
		catch (Exception anException)
		{
			//  no studylocator
		}		

		String aUserGuideURL = null;
		// A null or empty base URL selects the local copy, which itself may be null when no file
		// is found.
		if (StringUtils.isNullOrEmpty(aServerBaseURLString))
		{
			//  local user guide
			aUserGuideURL = getUserGuideLocalFilePath();
		}
		else
		{
			//  server user guide
			aUserGuideURL = getUserGuideServerURL(aServerBaseURLString, isQCEditor);
		}

		if (USE_JDIC_BROWSER)
		{
			displayEmbeddedBrowser(aUserGuideURL, isQCEditor);
		}
		else
		{
			displayJava6Browser(aUserGuideURL);
		}
	}	

	/**
	 *  Gets the local File with path of the user guide
	 * //X:\localstudy directory\Help/Userguide.pdf
	 * @return the user guide URL
	 */
	public String getUserGuideLocalFilePath()
	{
		String aLocalStudyDirectory = ViewerApplication.getArgument("localStudyDirectory");
		String anAutoRunAppPath = ViewerApplication.getArgument("autoRunAppPath");

		String tmpUserGuideURL = null;
		String aUserGuideURL = null;
		// Only a CD launch with a study directory argument searches disk; otherwise null is
		// returned. Example: "D:\study" gets a trailing backslash and becomes
		// "D:\study\Help\UserGuide.pdf".
		if (aLocalStudyDirectory != null && ViewerApplication.isViewerLaunchedFromCD())
		{
			aLocalStudyDirectory = aLocalStudyDirectory.endsWith("\\") ? aLocalStudyDirectory : aLocalStudyDirectory + "\\";
			tmpUserGuideURL = aLocalStudyDirectory + "Help" + "\\UserGuide.pdf";
			File aUserGuideFilePath = new File(tmpUserGuideURL);

			if (!aUserGuideFilePath.exists())
			{
				// The auto-run application path is tried only when the study-directory copy is
				// missing.
				if (null != anAutoRunAppPath)
				{
					anAutoRunAppPath = anAutoRunAppPath.endsWith("\\") ? anAutoRunAppPath : anAutoRunAppPath + "\\";
					tmpUserGuideURL = anAutoRunAppPath + "Help" + "\\UserGuide.pdf";
					aUserGuideFilePath = new File(tmpUserGuideURL);				
				}
			}

			// If neither candidate exists the method returns null.
			if (aUserGuideFilePath.exists())
			{
				// Converting through toURI yields a "file:" URL string that both the embedded
				// browser's URL and the desktop's URI can parse.
				aUserGuideURL = aUserGuideFilePath.toURI().toString();
			}
		}

		if (itsLogger.isDebugEnabled())
		{
			itsLogger.debug("Local UserGuideURL :" + aUserGuideURL);
		}

		return aUserGuideURL;
	}

	private synchronized void displayEmbeddedBrowser(String theUserGuideURL, boolean isQCEditor)
	{
		WebBrowser aWebBrowser = getWebBrowser();

		try
		{
			// Listener will give status back to component that created us.
			TorvodorWebBrowserListener theListener = new TorvodorWebBrowserListener(theUserGuideURL);
			aWebBrowser.addWebBrowserListener(theListener);
			// A malformed URL string is an IOException, so it lands in the first handler and shows
			// the not-found page.
			aWebBrowser.setURL(new URL(theUserGuideURL));
		}
		catch (IOException e)
		{
			aWebBrowser.setContent("<html>FILE NOT FOUND.</html>");
			System.out.println(e.getMessage());
		}
		catch (Exception e)
		{
			aWebBrowser.setContent("<html>Problematic File.</html>");
			System.out.println(e.getMessage());
		}

		// The frame and its 900 by 900 panel wrapping the shared browser are built only once;
		// later calls just retitle and reshow it.
		JFrame aContentFrame = getContentFrame();

		if (null == aContentFrame)
		{
			aContentFrame = new JFrame();

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.setPreferredSize(new Dimension(900, 900));
			panel.add(getWebBrowser(), BorderLayout.CENTER);

			aContentFrame.getContentPane().add(panel, BorderLayout.CENTER);

			aContentFrame.pack();
			setContentFrame(aContentFrame);
		}

		aContentFrame.setTitle(getDialogTitle(isQCEditor));
		aContentFrame.setVisible(true);

		// Clearing the statics on close makes the next call create a new browser and frame instead
		// of reusing the closed ones.
		aContentFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent theEvent)
			{
				discardWebBrowser();
			}
		});
	}

	/**
	 * @return the itsContentFrame
	 */
	protected static JFrame getContentFrame()
	{
		return itsContentFrame;
	}

	/**
	 * @param theJFrame the itsContentFrame to set
	 */
	protected static void setContentFrame(JFrame theJFrame)
	{
		itsContentFrame = theJFrame;
	}

	/**
	 * @return the itsWebBrowser
	 */
	protected static WebBrowser getWebBrowser()
	{
		// Lazy creation here is not synchronized itself; concurrent access is avoided only through
		// the synchronized callers.
		if (null == itsWebBrowser)
		{
			itsWebBrowser = new WebBrowser();
		}

		return itsWebBrowser;
	}

	/**
	 *  Kills the current web browser instance
	 */
	protected static synchronized void discardWebBrowser()
	{
		itsWebBrowser = null;
		itsContentFrame = null;
	}	

	/**
	 * Launches the system browser using getURL
	 * @param theUserGuideURL the user guide URL
	 */
	private void displayJava6Browser(String theUserGuideURL) 
	{
		// Launch system browser
		Desktop aDesktop = Desktop.getDesktop();

		// When browsing is unsupported only a warning is logged and nothing is shown.
		if (! aDesktop.isSupported(Desktop.Action.BROWSE))
		{
			itsLogger.warn("Java desktop not supported");
			return;
		}

		try
		{
			// A null URL makes the URI constructor throw, which the general handler below logs as
			// a warning.
			URI aUri = new URI(theUserGuideURL);
			aDesktop.browse(aUri);
		}
		catch (Exception anException)
		{
			itsLogger.warn("Torvodor Help - Desktop browser opening exception", anException);
		}
	}

	/**
	 *  Returns the Server based URL for the PDF based on the pdf being displayed
	 *  @param theServerBaseURL 
	 * @param isQCEditor 
	 *  @return the user guide URL
	 */
	private String getUserGuideServerURL(String theServerBaseURL, boolean isQCEditor)
	{
		// A null base yields a null URL, which the display methods then have to handle.
		if (null == theServerBaseURL)
		{
			return null;
		}
		
		String aFinalURL = null;
		String url = getActionURL(isQCEditor);

		itsLogger.info("getUserGuideURL BASE URL: " + theServerBaseURL);
		try
		{
			if (itsLogger.isInfoEnabled())
			{
				itsLogger.info("SERVER_LOAD_HELP_PDF_ACTION_URL: " + url);
			}

			// Combines the base and action path into the request URL; a malformed URL or unknown
			// host is logged and leaves the result null.
			aFinalURL = AuthenticationUtils.getAuthenticatedURL(theServerBaseURL, url);

			if (itsLogger.isInfoEnabled())
			{
				// Only the masked form of the authenticated URL is logged.
				itsLogger.info("getUserGuideURL FINAL URL: " + AuthenticationUtils.getMaskedAuthenticatedURL(aFinalURL));
			}

		}
		catch (MalformedURLException aMalformedURLException)
		{
			itsLogger.warn("getUserGuideURL exception", aMalformedURLException);
		}
		catch (UnknownHostException anUnknownHostException)
		{
			itsLogger.warn("getUserGuideURL exception", anUnknownHostException);
		}

		return aFinalURL;
	}

	/**
	 *  returns the server action URL for help
	 */
	private String getActionURL(boolean isQCEditor)
	{
		String actionURL = "";
		// Example: VIEWER_HELP in the QC editor gives ".../loadqchelp", outside it
		// ".../loadviewerhelp"; QUICK_REFERENCE ignores the QC flag.
		switch (pdfFile)
		{
		case VIEWER_HELP:
			actionURL = (isQCEditor) ? SERVER_LOAD_QC_HELP_PDF_ACTION_URL : SERVER_LOAD_HELP_PDF_ACTION_URL;
			break;

		case QUICK_REFERENCE:
			actionURL = SERVER_LOAD_QUICK_REFERENCE_URL;
			break;
		}

		return actionURL;
	}

	/**
	 *  Gets the dialog title based on the pdf
	 *  @param isQCEditor 
	 *  @return the dialog title for the pdf
	 */
	private String getDialogTitle(boolean isQCEditor)
	{
		String aTitle = "";
		// The ortho variant of every title depends on this server configuration flag.
		boolean isOrthoSplashScreenEnabled = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled();		

		// Example: VIEWER_HELP in the QC editor with the ortho flag set gives "Merge OrthoPACS QC
		// Editor Help"; without the flag, "Merge PACS QC Editor Help".
		switch (pdfFile)
		{
		case VIEWER_HELP:
			aTitle = PANEL_TITLE;

			if (isQCEditor)
			{
				if (isOrthoSplashScreenEnabled)
				{
					aTitle = ORTHO_QC_PANEL_TITLE;
				}
				else
				{
					aTitle = QC_PANEL_TITLE;
				}
			}
			else
			{
				if (isOrthoSplashScreenEnabled)
				{
					aTitle = ORTHO_PANEL_TITLE;
				}
			}
			
			break;

		case QUICK_REFERENCE:
			if (isOrthoSplashScreenEnabled)
			{
				aTitle = ORTH_QUICK_REFERENCE_TITLE;
			}
			else
			{
				aTitle = QUICK_REFERENCE_TITLE;
			}
			break;
		}

		return aTitle;
	}	
}
