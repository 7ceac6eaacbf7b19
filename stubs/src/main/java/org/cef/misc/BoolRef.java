/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef.misc;

/** A boolean that a handler may set. */
public class BoolRef {
}
