/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef.callback;

/** The items of a context menu. */
public interface CefMenuModel {

    /** Removes all items, so that no menu is shown. */
    boolean clear();
}
