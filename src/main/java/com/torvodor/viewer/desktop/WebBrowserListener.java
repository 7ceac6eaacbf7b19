/*
 * Callbacks that a WebBrowser makes as it loads and shows pages; each receives a WebBrowserEvent
 * whose data is the URL, title, status text or error, or null.
 */
package com.torvodor.viewer.desktop;

import java.util.EventListener;

/**
 * Hears what a {@link WebBrowser} loads and shows.
 */
public interface WebBrowserListener extends EventListener {

	void downloadStarted(WebBrowserEvent theEvent);

	void downloadCompleted(WebBrowserEvent theEvent);

	void downloadProgress(WebBrowserEvent theEvent);

	void downloadError(WebBrowserEvent theEvent);

	void documentCompleted(WebBrowserEvent theEvent);

	void titleChange(WebBrowserEvent theEvent);

	void statusTextChange(WebBrowserEvent theEvent);

	void windowClose(WebBrowserEvent theEvent);
}
