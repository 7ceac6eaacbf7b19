package com.torvodor.viewer.util;

import com.torvodor.viewer.desktop.WebBrowser;
import com.torvodor.viewer.desktop.WebBrowserEvent;
import com.torvodor.viewer.desktop.WebBrowserListener;

import java.net.URL;

import org.apache.log4j.Logger;

/** Listener to set the WebBrowser URL attribute.
 */
public class TorvodorWebBrowserListener implements WebBrowserListener
{
	/** Logger for this class. */
	private static final Logger itsLogger = Logger.getLogger(TorvodorWebBrowserListener.class);

	//	 Checks the redirect URLs.
	private static final String CHECK_REDIRECT_URL_VIEWER = "/merge-viewer/login?redirectTo=";
	private static final String CHECK_REDIRECT_URL_MANAGEMENT = "/torvodor-management/login.jsp?redirectTo=";

	private final String itsUrl;

	/** Constructor for the WebBrowserListener.
	 * @param theUrl the URL to set back when the browser lands on a login redirect.
	 */
	public TorvodorWebBrowserListener( final String theUrl )
	{
		super();
		itsUrl = theUrl;
	}

	/** Sets the URL of the WebBrowser to the one specified and removes this listener.
	 * @param event the browser event.
	 */
	@Override
	public void downloadCompleted(final WebBrowserEvent event) {
		if(event.getSource() != null) {
			final WebBrowser aWebBrowser = (WebBrowser)event.getSource();
			if(aWebBrowser.isInitialized()) {
				try {
					//If the URL is not null and it contains one of the redirect URLs to a login page, we set back the URL.
					if(aWebBrowser.getURL() != null &&
							(aWebBrowser.getURL().toString().indexOf(CHECK_REDIRECT_URL_VIEWER) != -1 ||
									aWebBrowser.getURL().toString().indexOf(CHECK_REDIRECT_URL_MANAGEMENT) != -1))
					{
						aWebBrowser.setURL( new URL( itsUrl));
					}
					aWebBrowser.removeWebBrowserListener(this);
				} catch(final Exception ignore) {
					itsLogger.error("Exception caught while re connecting", ignore);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#downloadProgress(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void downloadProgress(final WebBrowserEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#downloadStarted(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void downloadStarted(final WebBrowserEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#downloadError(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void downloadError(final WebBrowserEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#documentCompleted(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void documentCompleted(final WebBrowserEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#titleChange(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void titleChange(final WebBrowserEvent event) {
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#windowClose(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void windowClose(final WebBrowserEvent event) {
		if(event.getSource() != null) {
			final WebBrowser aWebBrowser = (WebBrowser)event.getSource();
			if(aWebBrowser.isInitialized()) {
				try {
					aWebBrowser.removeWebBrowserListener(this);
				} catch(final Exception ignore) {
					itsLogger.error("Exception caught while re connecting", ignore);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowserListener#statusTextChange(com.torvodor.viewer.desktop.WebBrowserEvent)
	 */
	@Override
	public void statusTextChange(final WebBrowserEvent event) {
	}
}
