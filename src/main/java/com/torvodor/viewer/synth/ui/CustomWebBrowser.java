package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.desktop.WebBrowser;
import com.torvodor.viewer.util.TorvodorWebBrowserListener;

/**
 * Web browser that registers a listener for the given authentication URL
 * and lets the caller choose how it is disposed.
 *
 */
public class CustomWebBrowser extends WebBrowser 
{
    private static final long serialVersionUID = 1333389809211878842L;

	/** Listener created for the authentication URL */
    private final TorvodorWebBrowserListener itsListener;
    private boolean isControlDispose;
    
    public CustomWebBrowser(String theAuthenticationURL) 
    {
    	super(true);
		// The listener is kept for the browser's lifetime.
		itsListener = new TorvodorWebBrowserListener(theAuthenticationURL);
		addWebBrowserListener(itsListener);
    }
    
	/**
	 * @param theAuthenticationURL
	 * @param controlDispose whether dispose runs with currentThread set to true
	 */
	public CustomWebBrowser(String theAuthenticationURL, boolean controlDispose) {
		this(theAuthenticationURL);
		// Without this flag, dispose always runs as dispose(false).
		this.isControlDispose = controlDispose;
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.desktop.WebBrowser#dispose(boolean)
	 */
	public void dispose(boolean currentThread) 
	{
        // The argument is ignored. The constructor flag alone decides whether super.dispose gets
        // true or false.
        if(!isControlDispose) {
        	super.dispose(false);
    	}else
			super.dispose(true);
	}
}
