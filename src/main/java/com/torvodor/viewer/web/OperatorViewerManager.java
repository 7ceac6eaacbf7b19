/*
 * Configures the shared web viewer for the operator screen: the base class builds the dialog and
 * request URL from the servlet path and title returned here. One lazily created instance is
 * shared, and isAvailable reports whether the user and server allow it.
 */
package com.torvodor.viewer.web;

import com.torvodor.preferences.PreferenceManager;

public class OperatorViewerManager extends RadstreamViewerManager {


    public static synchronized OperatorViewerManager getInstance() {
        if (itsInstance == null) {
            itsInstance = new OperatorViewerManager();
        }
        return itsInstance;
    }

    private OperatorViewerManager() { }

    private static OperatorViewerManager itsInstance = null;

    private static final String SERVER_URL = "/servlet/actions/operatorUI";

    private static final String PANEL_TITLE = "Open Operator UI";


    @Override
    protected String getServletURL()
    {
        return SERVER_URL;
    }

    @Override
    protected String getPanelTitle()
    {
        return PANEL_TITLE;
    }

    public boolean isAvailable() {
         // This check short-circuits, so without the privilege the server configuration is never
         // consulted.
         return (PreferenceManager.getInstance().hasPrivilege("vw.access.operator.workpanel"))
                && (PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled() );
    }
}
