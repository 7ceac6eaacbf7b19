package com.torvodor.viewer.command.amicasbrowser;

import com.torvodor.viewer.app.TorvodorBrowser;

/**
 * Handles executing the viewer command to close the application
 *
 */
public class CloseApplication extends TorvodorBrowserCommandAdapter {

    /**
     * Executes this command.
     *
     * @param theSource  the component that originated this command.
     */
    public void execute(Object theSource) {
        // A null source or one that is not a browser does nothing.
        if (theSource != null && theSource instanceof TorvodorBrowser) {
            // Closing is handed to the application-level command, using the primary viewer's
            // content pane as its source.
            TorvodorBrowser aBrowser = (TorvodorBrowser)theSource;
            (new com.torvodor.viewer.command.app.CloseApplication()).execute(aBrowser.getPrimaryImageViewerContainer().getImageViewerContentPane());
        }
    }
}
