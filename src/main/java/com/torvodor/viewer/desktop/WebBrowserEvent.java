package com.torvodor.viewer.desktop;

import java.util.EventObject;

/**
 * What happened in a {@link WebBrowser}; the source is the browser. The data is the page's URL,
 * title, status text or error, as the event calls for, or null.
 */
public class WebBrowserEvent extends EventObject {

	private static final long serialVersionUID = -3306003524914818498L;

	private final Object itsData;

	public WebBrowserEvent(WebBrowser theSource, Object theData) {
		super(theSource);
		itsData = theData;
	}

	public Object getData() {
		return itsData;
	}
}
