/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef.network;

/** A navigation request. */
public class CefRequest {

    public enum TransitionType {
        TT_EXPLICIT
    }

    private final String url;

    public CefRequest(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
