/*
 * Registers a JVM shutdown hook that, when the boolean preference logOffWindowsOnExit is true
 * (default false), ends the Windows session through a native call. logOff ORs the Logoff and
 * ForceIfHung flags and passes them to exitWindowsEx, logging a failure when it returns false.
 */
package com.torvodor.renderer;

import com.torvodor.preferences.PreferenceManager;

import org.apache.log4j.Logger;

/** A few Windows-specific operations */
public class Windows {

    /** Shutdown types */
    private enum ShutdownType{
        /**
         * Values are bit flags meant to be ORed; Logoff is 0, so it adds nothing to a mask by
         * itself.
         */
        Logoff(0),
        Shutdown(1),
        Reboot(2),
        Force(4),
        PowerOff(8),
        ForceIfHung(16);

        private final int itsValue;

        private ShutdownType(int theValue) {
            itsValue = theValue;
        }

        public int getValue(){
            return itsValue;
        }
    }

    private static Thread itsShutdownHookThread = null;
    private static final Logger itsLogger = Logger.getLogger(Windows.class);

    public static void addShutDownHook() {
        // Each call registers another hook thread and overwrites the stored reference.
        itsShutdownHookThread = new Thread("WindowsShutdownThread") {
            @Override
            public void run() {
                try {
                    itsLogger.info("Halo Viewer Shutdown Started");
                    if(PreferenceManager.getInstance().getPreferenceAsBoolean("logOffWindowsOnExit",false)) {
                        logOff();
                    }

                } catch (Exception anException) {
                    itsLogger.error(anException.getMessage(), anException);

                }
            }
        };
        itsShutdownHookThread.setDaemon(true);

        Runtime.getRuntime().addShutdownHook(itsShutdownHookThread);
    }

    public static boolean logOff(){
        itsLogger.info("Logoff");
        // The mask is 0 | 16 = 16; the second argument is passed as 0.
        final boolean aResult = TorvodorNativeRenderer.exitWindowsEx(ShutdownType.Logoff.getValue() | ShutdownType.ForceIfHung.getValue(), 0);
        if(!aResult){
            itsLogger.error("Logoff Failed");
        }

        return aResult;
    }


    public static void main(String[] args) {
        logOff();
    }
}
