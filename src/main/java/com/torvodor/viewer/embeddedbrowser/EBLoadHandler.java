/*
 * Replaces a page that failed to load with a generated error page. onLoadError writes HTML naming
 * the error code, the escaped failed URL and the escaped error text into errorMsg, then stops the
 * load. When onLoadingStateChange later reports that loading has finished, that page is loaded and
 * errorMsg is cleared, so the error page appears only if onLoadError runs before loading turns
 * false. The other callbacks only log.
 */
package com.torvodor.viewer.embeddedbrowser;

import com.torvodor.util.StringUtils;

import org.apache.log4j.Logger;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.network.CefRequest;

/**
 * LoadHandler for Embedded browser.
 */
public class EBLoadHandler implements CefLoadHandler
{
	private static final Logger itsLogger =  Logger.getLogger(EBLoadHandler.class);
	/**
	 * Pending error page; null or empty means none is waiting.
	 */
	private String errorMsg;

	@Override
	public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) 
	{
		itsLogger.debug("Called when the browser is done loading a frame");
	}

	@Override
	public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) 
	{
		// Build an error page unless there was no error or the load was aborted
	    if (errorCode != ErrorCode.ERR_NONE &&
	        errorCode != ErrorCode.ERR_ABORTED)
	    {
	      errorMsg = "<html><head>";
	      errorMsg += "<title>Error while loading</title>";
	      errorMsg += "</head><body>";
	      errorMsg += "<h1>" + errorCode + "</h1>";
	      errorMsg += "<h3>Failed to load " + escapeHtml(failedUrl) + "</h3>";
	      errorMsg += "<p>" + escapeHtml(errorText) + "</p>";
	      errorMsg += "</body></html>";

	      // stop html loading
	      browser.stopLoad();
	    } 
	    itsLogger.debug("Called when the resource load for a navigation fails or is canceled");
	}

	private static String escapeHtml(String text)
	{
		// A null URL or error text becomes empty rather than the text "null".
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				// Single pass, so nothing is escaped twice; for example "a<b&c" becomes
				// "a&lt;b&amp;c".
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) 
	{
		itsLogger.debug("Called when the browser begins loading a frame");
	}

	@Override
	public void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward) 
	{
	    if (!isLoading && !StringUtils.isNullOrEmpty(errorMsg))
	    {
	      // Clearing errorMsg afterwards stops the finished load of the error page itself from
	      // loading it a second time.
	      browser.loadString(errorMsg, "http:\\localhost\\");
	      errorMsg ="";
	    }
	}
}
