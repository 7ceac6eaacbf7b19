package com.torvodor.viewer.ui;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

import org.apache.log4j.Logger;

/**
 * <p>
 * The HTMLDocumentPanel is a component version of an HTML document. There is no
 * chrome, toolbar, etc.
 * </p>
 */
public class HTMLDocumentPanel extends JScrollPane {

	private static Logger itslogger = Logger
		.getLogger(HTMLDocumentPanel.class);

	/*
	 * HTML viewer. There is no parent chrome.
	 */
	private JEditorPane itsHTMLPanel;

	/**
	 * Store a reference to the most recently loaded URL. This is also used to
	 * identify, with study instance uid, the "calling" context for this panel.
	 */
	private String itsURLString;

	private String itsStudyInstanceUID;

	/**
	 * Default constructor that establishes a window.
	 */
	public HTMLDocumentPanel() {

		/*
		 * Call the parent. The panel will allow scrolling.
		 */
		super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);

		/*
		 * Establish graphics.
		 */
		itsHTMLPanel = new JEditorPane();
		itsHTMLPanel.setEditable(false);
		itsHTMLPanel.setName("DicomAttributePane");
		setViewportView(itsHTMLPanel);

	}

	/**
	 * Queries the current URL.
	 * 
	 * @return
	 */
	public synchronized String getURLString() {
		return itsURLString;
	}

	/**
	 * Sets the contents of the panel. The HTML page is not stored on the file
	 * system. The URL is hit and the remote data is fetched and loaded
	 * directly into the panel.
	 * 
	 * @param theURL
	 *            The page to present.
	 * @param theStudyInstanceUID
	 *            The image context for this panel. This value may be null for
	 *            undefined or masked contexts.
	 */
	public synchronized void setDocumentData(String theURL,
		String theStudyInstanceUID) {

		// Both fields are updated before validation, so getURLString returns the new value even
		// when the URL is rejected or fails to load.
		itsStudyInstanceUID = theStudyInstanceUID;
		itsURLString = theURL;

		try {

			// Only http URLs are supported.
			if (theURL.startsWith("http") == false) {
				throw new MalformedURLException(
					"Unsupported protocol in URL (http expected): " + theURL);
			}

			URL aSourceURL = new URL(theURL);

			itsHTMLPanel.setPage(aSourceURL);

		} catch (MalformedURLException e) {

			// Unsupported or malformed URLs are ignored.

		} catch (IOException e) {

			// Page load failures are ignored.

		} catch (Exception anException) {

			// No dump, just log message.
			itslogger.error("Error loading HTML page", anException);

		}

	}

	public synchronized void setDocumentData(String theContent,
		URL theBaseUrl, String theStudyInstanceUID) {

		itsStudyInstanceUID = theStudyInstanceUID;
		// theBaseUrl must be non-null, because it is dereferenced first.
		itsURLString = theBaseUrl.toExternalForm();

		// The content type is set first so that getDocument returns the HTML document that the
		// base is set on. The base is set before setText so that relative links and images resolve
		// against theBaseUrl while the content is parsed.
		itsHTMLPanel.setContentType("text/html; charset="
			+ Charset.defaultCharset().name());

		Document aDocument = itsHTMLPanel.getDocument();
		if (aDocument instanceof HTMLDocument) {
			((HTMLDocument) aDocument).setBase(theBaseUrl);
		}
		itsHTMLPanel.setText(theContent);
	}
}
