/*
 * Stand-in for the Java Chromium Embedded Framework (JCEF, org.cef) in the older API form that the
 * embedded browser code implements; the served me.friwi:jcef-api builds have a newer form.
 * See CefBrowser for what the stand-in does.
 */
package org.cef;

/** Start-up settings of the browser engine; the stand-in has no native engine to hand them to. */
public class CefSettings {

    public enum LogSeverity {
        LOGSEVERITY_DEFAULT
    }

    public LogSeverity log_severity = LogSeverity.LOGSEVERITY_DEFAULT;

    public boolean windowless_rendering_enabled = true;

    public String locale = null;

    public boolean ignore_certificate_errors = false;

    public String locales_dir_path = null;
}
