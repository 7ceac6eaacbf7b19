package com.torvodor.viewer.desktop;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * A panel that shows web pages and HTML content with Swing's own HTML view: it loads a URL, follows
 * the links clicked in the page, and tells its listeners when a page starts and ends loading, fails,
 * or changes its title or status text. Documents that view can't show, such as PDF files, open in
 * the system's own viewer. The page view is made when the browser is first shown.
 */
public class WebBrowser extends JPanel {

	private static final long serialVersionUID = 6279063802011612932L;

	private static final Logger itsLogger = Logger.getLogger(WebBrowser.class);

	private JEditorPane itsPage;

	/** The URL asked for before the page view existed, or the one loading now. */
	private URL itsURL;

	/** Content set before the page view existed. */
	private String itsPendingContent;

	private final boolean itsAutoDispose;

	public WebBrowser() {
		this(true);
	}

	/**
	 * @param theAutoDispose true to dispose the browser when it is taken off the screen, as when
	 *            it is removed from its parent
	 */
	public WebBrowser(boolean theAutoDispose) {
		super(new BorderLayout());
		itsAutoDispose = theAutoDispose;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		initialize();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (itsAutoDispose) {
			dispose(false);
		}
	}

	/** @return whether the page view exists, so that pages can be shown */
	public boolean isInitialized() {
		return itsPage != null;
	}

	private void initialize() {
		if (itsPage != null) {
			return;
		}
		itsPage = new JEditorPane();
		itsPage.setEditable(false);
		itsPage.addPropertyChangeListener("page", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent theEvent) {
				pageLoaded();
			}
		});
		itsPage.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent theEvent) {
				if (theEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED && theEvent.getURL() != null) {
					setURL(theEvent.getURL());
				} else if (theEvent.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					fire(Type.STATUS_TEXT, theEvent.getURL() != null ? theEvent.getURL().toString() : theEvent.getDescription());
				} else if (theEvent.getEventType() == HyperlinkEvent.EventType.EXITED) {
					fire(Type.STATUS_TEXT, "");
				}
			}
		});
		add(new JScrollPane(itsPage), BorderLayout.CENTER);
		revalidate();
		if (itsPendingContent != null) {
			setContent(itsPendingContent);
		} else if (itsURL != null) {
			setURL(itsURL);
		}
	}

	/** @return the page shown or being loaded, or null */
	public URL getURL() {
		return itsURL;
	}

	/** Loads the page; HTML pages load in the background. */
	public void setURL(URL theURL) {
		itsURL = theURL;
		itsPendingContent = null;
		if (itsPage == null) {
			return;
		}
		fire(Type.DOWNLOAD_STARTED, theURL);
		String aType = URLConnection.guessContentTypeFromName(theURL.getPath());
		if (aType != null && !aType.startsWith("text/")) {
			openInSystemViewer(theURL);
			return;
		}
		try {
			// Forces a reload when the same URL is set again.
			itsPage.getDocument().putProperty(Document.StreamDescriptionProperty, null);
			itsPage.setPage(theURL);
		} catch (IOException theException) {
			itsLogger.warn("Could not load " + theURL, theException);
			fire(Type.DOWNLOAD_ERROR, theException);
			itsPage.setContentType("text/html");
			itsPage.setText("<html>The page " + theURL + " could not be loaded.</html>");
		}
	}

	/**
	 * Documents that the HTML view can't show, such as PDF files, go to the program that the
	 * system opens them with; the browser says so.
	 */
	private void openInSystemViewer(URL theURL) {
		try {
			if (!java.awt.Desktop.isDesktopSupported()) {
				throw new IOException("No desktop to open " + theURL + " with");
			}
			java.awt.Desktop.getDesktop().browse(theURL.toURI());
			itsPage.setContentType("text/html");
			itsPage.setText("<html>" + theURL + " was opened in its own viewer.</html>");
			fire(Type.DOWNLOAD_COMPLETED, theURL);
		} catch (IOException | URISyntaxException | UnsupportedOperationException theException) {
			itsLogger.warn("Could not open " + theURL, theException);
			fire(Type.DOWNLOAD_ERROR, theException);
			itsPage.setContentType("text/html");
			itsPage.setText("<html>The document " + theURL + " could not be opened.</html>");
		}
	}

	/** Shows the given HTML in place of a page. */
	public void setContent(String theHtml) {
		itsPendingContent = theHtml;
		if (itsPage == null) {
			return;
		}
		itsPendingContent = null;
		itsURL = null;
		itsPage.setContentType("text/html");
		itsPage.setText(theHtml);
		itsPage.setCaretPosition(0);
		fire(Type.DOCUMENT_COMPLETED, null);
	}

	private void pageLoaded() {
		// After a redirect the page shown has another URL than the one asked for.
		if (itsPage.getPage() != null) {
			itsURL = itsPage.getPage();
		}
		fire(Type.DOWNLOAD_COMPLETED, itsURL);
		fire(Type.DOCUMENT_COMPLETED, itsURL);
		Object aTitle = itsPage.getDocument().getProperty(Document.TitleProperty);
		if (aTitle != null) {
			fire(Type.TITLE, aTitle);
		}
	}

	public void addWebBrowserListener(WebBrowserListener theListener) {
		listenerList.add(WebBrowserListener.class, theListener);
	}

	public void removeWebBrowserListener(WebBrowserListener theListener) {
		listenerList.remove(WebBrowserListener.class, theListener);
	}

	/**
	 * Tells the listeners that the browser closes and empties it.
	 * @param theCurrentThread true to do it on this thread, false to do it later on the event thread
	 */
	public void dispose(final boolean theCurrentThread) {
		Runnable aDisposal = new Runnable() {
			public void run() {
				// A browser shown again before a later disposal ran stays as it is.
				if (!theCurrentThread && isDisplayable()) {
					return;
				}
				fire(Type.WINDOW_CLOSE, null);
				removeAll();
				itsPage = null;
				itsURL = null;
				itsPendingContent = null;
			}
		};
		if (theCurrentThread) {
			aDisposal.run();
		} else {
			SwingUtilities.invokeLater(aDisposal);
		}
	}

	private enum Type {
		DOWNLOAD_STARTED, DOWNLOAD_COMPLETED, DOWNLOAD_ERROR, DOCUMENT_COMPLETED, TITLE, STATUS_TEXT, WINDOW_CLOSE
	}

	/** Listeners may remove themselves while they are told. */
	private void fire(Type theType, Object theData) {
		WebBrowserEvent anEvent = new WebBrowserEvent(this, theData);
		for (WebBrowserListener aListener : listenerList.getListeners(WebBrowserListener.class)) {
			switch (theType) {
			case DOWNLOAD_STARTED:
				aListener.downloadStarted(anEvent);
				break;
			case DOWNLOAD_COMPLETED:
				aListener.downloadCompleted(anEvent);
				break;
			case DOWNLOAD_ERROR:
				aListener.downloadError(anEvent);
				break;
			case DOCUMENT_COMPLETED:
				aListener.documentCompleted(anEvent);
				break;
			case TITLE:
				aListener.titleChange(anEvent);
				break;
			case STATUS_TEXT:
				aListener.statusTextChange(anEvent);
				break;
			default:
				aListener.windowClose(anEvent);
			}
		}
	}
}
