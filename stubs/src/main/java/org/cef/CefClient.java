/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefContextMenuHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

/** Holds the handlers that the browsers it creates report to. */
public class CefClient {

    private CefLoadHandler loadHandler = null;

    private CefRequestHandler requestHandler = null;

    CefClient() {
    }

    /** The stand-in browser opens no context menu, so this handler is never asked. */
    public CefClient addContextMenuHandler(CefContextMenuHandler handler) {
        return this;
    }

    public CefClient addLoadHandler(CefLoadHandler handler) {
        loadHandler = handler;
        return this;
    }

    public CefClient addRequestHandler(CefRequestHandler handler) {
        requestHandler = handler;
        return this;
    }

    /** Creates a browser that starts loading the URL; the stand-in always renders in a window of its own. */
    public CefBrowser createBrowser(String url, boolean isOffscreenRendered, boolean isTransparent) {
        return new CefBrowser(url, requestHandler, loadHandler);
    }
}
