package com.torvodor.viewer.integration.voicelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A PowerScribe 5.0 dictation: log-in (initializing first), a report created, found unsigned and opened again. */
public class PowerscribeTest
{
    @Test
    public void reportIsCreatedAndOpenedAgain() throws Exception
    {
        IVoiceLinkComponent aPowerscribe = ApplicationFactory.getVoiceLinkApi("PowerScribe v5.0.x");
        assertTrue(aPowerscribe.login("drsmith", "dictate1", "localhost", null));
        assertEquals(3, aPowerscribe.getReportStatus("ACC2001", "MRN1001"));

        aPowerscribe.createReport(new String[] { "ACC2001", "ACC2002" }, "MRN1001");
        aPowerscribe.saveReport();
        assertEquals(7, aPowerscribe.getReportStatus("ACC2002", "MRN1001"));

        aPowerscribe.openReport("ACC2001", "MRN1001");
        assertEquals(2, aPowerscribe.getState());
        aPowerscribe.logoff();
    }
}
