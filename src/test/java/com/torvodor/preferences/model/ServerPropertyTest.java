/*
 * Checks that a server property saved through the preference manager's server configuration is
 * kept on the server. A second ServerConfiguration is loaded from the server URL and queried for
 * the same key.
 */
package com.torvodor.preferences.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.preferences.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Settings > Procedures, "Enable Procedure Code - Specialty Mapping" > Save (ProcedureSummaryPanel through
 * ServerConfiguration.updateTorvodorServerProperty): the server properties loaded again hold the value.
 */
public class ServerPropertyTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void setPropertyIsKept() throws Exception {
        itsServer.startViewerAs("administrator", "administrator1");
        PreferenceManager.getInstance().getServerConfiguration().updateTorvodorServerProperty("Torvodor.EnableProcedureCodeReadingPoolMapping", "Yes");
        // A fresh instance loads its properties from the server, so the value read comes from what
        // the update stored. If the key were missing, the given default "No" would be returned and
        // the assertion would fail.
        ServerConfiguration aReopened = new ServerConfiguration();
        aReopened.load(itsServer.getServerURL());
        assertEquals("Yes", aReopened.getTorvodorServerProperty("Torvodor.EnableProcedureCodeReadingPoolMapping", "No"));
    }
}
