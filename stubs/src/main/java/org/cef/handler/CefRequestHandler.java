/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefAuthCallback;
import org.cef.callback.CefRequestCallback;
import org.cef.misc.BoolRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.cef.network.CefURLRequest;

/** Handles the requests of a browser. */
public interface CefRequestHandler {

    enum TerminationStatus {
        TS_ABNORMAL_TERMINATION, TS_PROCESS_CRASHED
    }

    /** Returns true to cancel the navigation. */
    boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean isRedirect, boolean isUserGesture);

    boolean onBeforeResourceLoad(CefBrowser browser, CefFrame frame, CefRequest request);

    CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request);

    void onResourceRedirect(CefBrowser browser, CefFrame frame, CefRequest request, CefResponse response, StringRef newUrl);

    boolean onResourceResponse(CefBrowser browser, CefFrame frame, CefRequest request, CefResponse response);

    void onResourceLoadComplete(CefBrowser browser, CefFrame frame, CefRequest request, CefResponse response,
            CefURLRequest.Status status, long receivedContentLength);

    boolean getAuthCredentials(CefBrowser browser, CefFrame frame, boolean isProxy, String host, int port, String realm,
            String scheme, CefAuthCallback callback);

    boolean onQuotaRequest(CefBrowser browser, String originUrl, long newSize, CefRequestCallback callback);

    void onProtocolExecution(CefBrowser browser, String url, BoolRef allowOsExecution);

    boolean onCertificateError(CefBrowser browser, CefLoadHandler.ErrorCode certError, String requestUrl, CefRequestCallback callback);

    void onPluginCrashed(CefBrowser browser, String pluginPath);

    void onRenderProcessTerminated(CefBrowser browser, TerminationStatus status);
}
