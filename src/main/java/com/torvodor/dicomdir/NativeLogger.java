/*
 * Static methods that pass each message unchanged to one log4j logger for this class, at debug,
 * info, warn, error or fatal level. A check of the debug level lets callers skip building debug
 * text.
 */
package com.torvodor.dicomdir;

import org.apache.log4j.Logger;

public class NativeLogger {

    private static Logger itsLogger = Logger.getLogger(NativeLogger.class);

    public static boolean isDebugLogEnabled() {
        return itsLogger.isDebugEnabled();
    }

    public static void debug(String theMessage) {
        itsLogger.debug(theMessage);
    }

    public static void info(String theMessage) {
        itsLogger.info(theMessage);
    }

    public static void warn(String theMessage) {
        itsLogger.warn(theMessage);
    }

    public static void error(String theMessage) {
        itsLogger.error(theMessage);
    }

    public static void fatal(String theMessage) {
        itsLogger.fatal(theMessage);
    }
}
