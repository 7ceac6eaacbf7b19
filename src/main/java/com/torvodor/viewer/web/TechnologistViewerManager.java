/*
 * Configures the shared web viewer for the technologist screen: the base class opens a dialog with
 * this title and loads the techUI servlet path, through one lazily created shared instance.
 */
package com.torvodor.viewer.web;

import com.torvodor.preferences.PreferenceManager;

public class TechnologistViewerManager extends RadstreamViewerManager
{

    
    public static synchronized TechnologistViewerManager getInstance() {
        if (itsInstance == null) {
            itsInstance = new TechnologistViewerManager();
        }
        return itsInstance;
    }

    private TechnologistViewerManager() {}
    
    private static TechnologistViewerManager itsInstance = null;
    
    private static final String SERVER_URL = "/servlet/actions/techUI";

    private static final String PANEL_TITLE = "Open Tech UI";
    
    @Override
    protected String getServletURL() {
        return SERVER_URL;
    }

    @Override
    protected String getPanelTitle() {
        return PANEL_TITLE;
    }


    public boolean isAvailable() {
        // Unlike the operator variant, only a privilege is checked here, with no server
        // configuration test.
        return PreferenceManager.getInstance().hasPrivilege("dashboard.verifytab");
    }
    
}
