/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef;

/** The browser engine, started once for the process. */
public class CefApp {

    public enum CefAppState {
        NEW, INITIALIZED
    }

    private static CefApp instance = null;

    private CefApp() {
    }

    public static synchronized CefAppState getState() {
        return instance == null ? CefAppState.NEW : CefAppState.INITIALIZED;
    }

    /** Starts the engine on the first call; later calls return it and ignore the settings. */
    public static synchronized CefApp getInstance(CefSettings settings) {
        if (instance == null)
            instance = new CefApp();
        return instance;
    }

    public static CefApp getInstance() {
        return getInstance(new CefSettings());
    }

    public CefClient createClient() {
        return new CefClient();
    }
}
