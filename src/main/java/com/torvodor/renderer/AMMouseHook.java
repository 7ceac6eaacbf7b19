package com.torvodor.renderer;

import org.apache.log4j.Logger;

/**
 * Installs the native mouse hook on its own thread and removes it again when the JVM shuts down.
 */
public class AMMouseHook
{

    // ======================================================================
    // Class Fields
    // ======================================================================

    private static Thread itsShutdownHookThread = null;

    private static final Logger itsLogger = Logger.getLogger(AMMouseHook.class);

    // ======================================================================
    // Public Methods
    // ======================================================================
	
    public static synchronized void registerMouseHook()
	{
		// A non-null shutdown hook doubles as the "installed" flag, so a call made while a hook is
		// active does nothing.
		if (itsShutdownHookThread != null)
		{
			return;
		}

		// The field is set here, under the class lock and before the thread starts, so a
		// concurrent second call already sees it as non-null.
		addShutDownHook();

		// run the native hook and its monitor loop on a daemon thread
		Thread aThread = new Thread("MouseHookThread") {
			public void run()
			{
				itsLogger.info("Installed");
				// This blocks until the native hook is removed, and the flag is cleared only after
				// it returns, so registering again works only after that.
				TorvodorNativeRenderer.registerMouseHookAndMonitor();			
				itsLogger.info("UnInstalled");
				removeShutDownHook();
			}
		};
		// A daemon thread, so a blocked hook loop never keeps the JVM alive.
		aThread.setDaemon(true);
		aThread.start();
	}

    public static synchronized void unRegisterMouseHook()
	{
		// Without an installed hook there is nothing to remove, so the native call is skipped.
		if (itsShutdownHookThread != null)
		{
			TorvodorNativeRenderer.unRegisterMouseHook();
		}
	}
	
	private static void addShutDownHook()
	{
		// Remove the mouse hook when the JVM shuts down.
		itsShutdownHookThread = new Thread("MouseHookShutdownThread") {
			public void run()
			{
				itsLogger.info("Shutdown");
				// unregister the mouse hook on shutdown
				unRegisterMouseHook();
			}
		};
		itsShutdownHookThread.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(itsShutdownHookThread);
	}
	
	private static void removeShutDownHook()
	{
		Runtime.getRuntime().removeShutdownHook(itsShutdownHookThread);
		itsShutdownHookThread = null;
	}
}
