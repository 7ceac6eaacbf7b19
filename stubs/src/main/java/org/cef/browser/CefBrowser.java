/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef.browser;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;

import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.network.CefRequest;

/**
 * A browser. In place of Chromium the stand-in shows pages with Swing (JEditorPane: HTML 3.2,
 * no scripts), loads them on a thread of its own, follows links, and tells the request handler
 * before each navigation and the load handler of each load, its end or its error.
 */
public class CefBrowser {

    private final CefRequestHandler requestHandler;

    private final CefLoadHandler loadHandler;

    private final JEditorPane pane = new JEditorPane();

    private final JScrollPane component = new JScrollPane(pane);

    /** Counts the loads started and stopped, so that a load can tell it was stopped. */
    private volatile int loadCount = 0;

    public CefBrowser(String url, CefRequestHandler requestHandler, CefLoadHandler loadHandler) {
        this.requestHandler = requestHandler;
        this.loadHandler = loadHandler;
        pane.setEditable(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
                load(e.getURL().toString(), true);
        });
        load(url, false);
    }

    private synchronized void load(final String url, boolean isUserGesture) {
        stopLoad();
        if (requestHandler != null && requestHandler.onBeforeBrowse(this, null, new CefRequest(url), false, isUserGesture))
            return;
        final int aLoad = loadCount;
        new Thread(() -> {
            if (loadHandler != null) {
                loadHandler.onLoadingStateChange(this, true, false, false);
                loadHandler.onLoadStart(this, null, CefRequest.TransitionType.TT_EXPLICIT);
            }
            try {
                pane.setPage(new URL(url));
                if (loadHandler != null)
                    loadHandler.onLoadEnd(this, null, 200);
            } catch (IOException e) {
                if (loadHandler != null)
                    loadHandler.onLoadError(this, null, aLoad != loadCount
                            ? CefLoadHandler.ErrorCode.ERR_ABORTED : CefLoadHandler.ErrorCode.ERR_FAILED, e.toString(), url);
            }
            if (loadHandler != null)
                loadHandler.onLoadingStateChange(this, false, false, false);
        }, "CefBrowser-Load").start();
    }

    public Component getUIComponent() {
        return component;
    }

    /** Shows the given HTML as the page; url is where it claims to come from. */
    public void loadString(String html, String url) {
        pane.setContentType("text/html");
        pane.setText(html);
    }

    /** Marks the current load as stopped, so that its failure reports ERR_ABORTED. */
    public synchronized void stopLoad() {
        loadCount++;
    }

    public void close(boolean force) {
        stopLoad();
    }

    /** Shows the HTML of the page. */
    public void viewSource() {
        JTextArea aText = new JTextArea(pane.getText(), 30, 80);
        aText.setEditable(false);
        JOptionPane.showMessageDialog(component, new JScrollPane(aText), "Source", JOptionPane.PLAIN_MESSAGE);
    }
}
