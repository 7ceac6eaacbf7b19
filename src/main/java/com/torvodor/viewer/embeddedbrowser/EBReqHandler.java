/*
 * Request handler for the embedded browser. Its main work is in onCertificateError, which asks the
 * user on the Swing event thread whether to continue past a certificate error and passes the
 * answer to CEF's callback. Credential and storage quota requests are refused by returning false.
 * Resources load normally, because no resource handler is supplied and no request is cancelled.
 * The remaining callbacks only log, and onResourceLoadComplete logs an error only for selected
 * failures.
 */
package com.torvodor.viewer.embeddedbrowser;

import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefRequestCallback;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.BoolRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.cef.network.CefURLRequest;

/**
 * RequestHandler for Embedded browser.
 */
public class EBReqHandler implements CefRequestHandler
{
	private static final Logger itsLogger =  Logger.getLogger(EBReqHandler.class);
	/**
	 * Parent of the certificate dialog; ChromiumBrowser passes its panelPopup here.
	 */
	private final JPanel backgroundPanel;

	
	public EBReqHandler(JPanel comp)
	{	
		this.backgroundPanel = comp;
	}
	
	@Override
	public boolean onCertificateError(CefBrowser browser, CefLoadHandler.ErrorCode errCode, String url, CefRequestCallback reqCallBack)
	{
		itsLogger.debug("Chromium Processing a certificate error.  Error code: " + errCode.name());
		try {
            // Only the host is shown in the prompt; a malformed URL throws here, gets logged, and
            // no prompt is queued, so this code does not invoke reqCallBack.
            URL certErrUri = new URL(url);
            // invokeLater queues the modal dialog on the event thread and returns at once, so this
            // callback does not wait for the user.
            SwingUtilities.invokeLater(new CertErrorPrompt(backgroundPanel, errCode, certErrUri.getHost(), reqCallBack));
        }
		catch (Exception exception)
		{
            itsLogger.error("Chromium_Error Failed to identify url while processing a certificate exception", exception);
        }
	
        // Returning true tells CEF that the decision will arrive later through reqCallBack.
        return true;
	}
	
	//
	// Asks the user whether to proceed despite a certificate error
	//
	private class CertErrorPrompt implements Runnable
	{
        private final JPanel owner;
		private final CefLoadHandler.ErrorCode errCode;
		private final String hostServer;
		private final CefRequestCallback reqCallBack;

		CertErrorPrompt(JPanel owner, CefLoadHandler.ErrorCode errCode, String hostServer, CefRequestCallback reqCallBack)
        {
            this.owner = owner;
			this.errCode = errCode;
			this.hostServer = hostServer;
			this.reqCallBack = reqCallBack;
        }

        @Override
		public void run()
		{
			int dialogResult = JOptionPane.showConfirmDialog(owner,
					"A certificate error (" + errCode + ") occurred while requesting" + '\n' + hostServer + '\n' + "Do you want to proceed?",
					"Certificate error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

			// Yes continues the request; No, or closing the dialog (CLOSED_OPTION), passes false
			// and cancels it.
			reqCallBack.Continue(dialogResult == JOptionPane.YES_OPTION);
		}
	}

	@Override
	public boolean getAuthCredentials(CefBrowser browser, CefFrame bwsrFrame, boolean isProxy, String host, int port, String realm, String scheme, CefAuthCallback authCallback)
	{
		itsLogger.debug("Chromium Browser is requesting credentials from user.  Rejecting the request.");
		
		// Returning false cancels the authentication request, so no credentials are supplied.
		return false;
	}

	@Override
	public CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame bwsrFrame, CefRequest webRequest)
	{
		itsLogger.debug("Chromium Called on the IO thread before a resource is loaded.");
		// null lets CEF load the resource itself.
		return null;
	}

	@Override
	public boolean onBeforeBrowse(CefBrowser browser, CefFrame bwsrFrame, CefRequest webRequest, boolean isRedirect, boolean isUserGesture)
	{
		// Repaints the browser component on each navigation; returning false lets the navigation
		// proceed.
		browser.getUIComponent().repaint();
		return false;
	}

	@Override
	public boolean onBeforeResourceLoad(CefBrowser browser, CefFrame bwsrFrame, CefRequest webRequest)
	{
		itsLogger.debug("Chromium A resource is about to load; allowing the resource to load normally.");
		return false;
	}

	@Override
	public void onPluginCrashed(CefBrowser browser, String url)
	{
		itsLogger.error("Chromium Plugin has crashed.");
	}

	@Override
	public void onProtocolExecution(CefBrowser browser, String url, BoolRef isAttemptExceution)
	{
		itsLogger.error("Chromium A protocol exception was caught.");
	}

	@Override
	public boolean onQuotaRequest(CefBrowser browser, String originalUrl, long newSize, CefRequestCallback reqCallback)
	{
		itsLogger.debug("Chromium A request from JavaScript for storage quota size is detected.  Denying the request.");
		// Returning false denies the quota request.
		return false;
	}

	@Override
	public void onRenderProcessTerminated(CefBrowser browser, CefRequestHandler.TerminationStatus termStatus){
		itsLogger.debug("Chromium A render process terminated unexpectedly.");
	}

	@Override
	public void onResourceLoadComplete(CefBrowser browser,
									   CefFrame bwsrFrame,
									   CefRequest webRequest,
									   CefResponse resp,
									   CefURLRequest.Status status,
									   long receivedContentLength)

	{
		itsLogger.debug("Chromium A resource load has been completed.  Received content length: " + receivedContentLength);
		int respStatus  = resp.getStatus();
		// An error is logged only when the HTTP status is above 400 and is not 404, and the
		// request status is not UR_SUCCESS; for example, 500 with UR_FAILED logs, while 404, 400
		// or any 3xx status does not.
		if (respStatus != 200 &&
			!status.name().equals("UR_SUCCESS") &&
			respStatus != 404 &&
			respStatus > 400)
		{
		    itsLogger.error("Chromium, A resource load throws error " + resp.toString());
		}
	}

	@Override
	public void onResourceRedirect(CefBrowser browser, CefFrame bwsrFrame, CefRequest webRequest, CefResponse resp, StringRef urlToRedirectTo)
	{
		itsLogger.debug("Chromium A resource load has been redirected.");
	}

	@Override
	public boolean onResourceResponse(CefBrowser browser, CefFrame bwsrFrame, CefRequest request, CefResponse response)
	{
		// Returning false lets the response be processed without restarting the request.
		return false;
	}
}
