package com.torvodor.viewer.command.amicasbrowser;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.Window;

import org.apache.log4j.Logger;

/**
 * Handles executing the browser command to cleanup child windows
 * displayed over the browser
 *
 */
public class CleanupChildWindows extends TorvodorBrowserCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(CleanupChildWindows.class);

    /**
     * Executes this command.
     *
     * @param theSource  the component that originated this command.
     */
    public void execute(Object theSource) {
        // Only SynthDialog windows are closed, and every other window is left open.
        Window theChildWindows[] = Window.getWindows();
        for (Window aChildWindow : theChildWindows) {
            if (aChildWindow instanceof SynthDialog) {
                cleanupChildWindow(aChildWindow);
            }
        }
    }

	/**
	 * Cleanup a specific child window by window name
	 * @param theWindowName  The window name to cleanup
	 */
	public void cleanupChildWindow(String theWindowName) {
		// A null or empty name does nothing.
		if(!StringUtils.isNullOrEmpty(theWindowName)) {
		    try {
			    Window theChildWindows[] = Window.getWindows();
			    for (int theWindowCount = 0; theWindowCount < theChildWindows.length; theWindowCount++) {
                    Window aChildWindow = theChildWindows[theWindowCount];
			    	// Names are compared without regard to case, and every matching dialog is
			    	// closed, not just the first.
			    	if ((aChildWindow instanceof SynthDialog) && theWindowName.equalsIgnoreCase(aChildWindow.getName())) {
	                    cleanupChildWindow(aChildWindow);
			    	}
			    }
		    } catch(Exception theException) {
                // Failures are logged and not rethrown.
                itsLogger.error("Exception while closing child window:", theException);
		    }
		}
	}

	/**
	 * Cleanup the child window
	 * @param theChildWindow  The child window to cleanup/dispose
	 */
    private void cleanupChildWindow(Window theChildWindow) {
        // The steps run in order. If one throws, the remaining steps, including dispose, are
        // skipped and the window name is logged.
        try {
            theChildWindow.setAlwaysOnTop(false);
            theChildWindow.toBack();
            theChildWindow.dispose();
        } catch(Exception theException) {
            itsLogger.error("Exception while closing child window:" + theChildWindow.getName(), theException);
        }
    }
}
