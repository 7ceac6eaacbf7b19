package com.torvodor.viewer.synth.management.userprofile;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.BasicUserProperties;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/** The browser's Set Location and Availability: what the dialog's OK sends is what it shows when opened again. */
public class AvailabilityTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void locationAndAvailabilityAreShownAgain() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        // The 2, the first false and Teleradiology come back below as the matched location's id,
        // the reading status and the selected custom tag.
        WebServiceClientCache.getInstance().getUserProfileManagementService(itsServer.getServerURL())
            .updateReadingStatusAndAvailability(2, false, "radiologist", "Teleradiology", false);
        BasicUserProperties aProfile = UserProfilePropertiesDialog.getBasicUserPropertyWithReaderLocationProperties(false, "radiologist");
        assertEquals(Integer.valueOf(2), aProfile.getMatchedReaderLocation().getId());
        assertEquals(Boolean.FALSE, aProfile.isReadingStatus());
        assertEquals("Teleradiology", aProfile.getSelectedCustomTag());
        assertEquals(1, aProfile.getMatchedReaderLocation().getFacility().getFacilityId().intValue());
    }
}
