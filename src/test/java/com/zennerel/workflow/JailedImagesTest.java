package com.zennerel.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvodor.viewer.util.StudyLocator;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The jailed image viewer loads a study's jailed images from the server's jail display servlet:
 * the NM study's, which are jailed, and nothing for a study without jailed images.
 */
public class JailedImagesTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void jailedImagesOfAStudyAreLoaded() throws Exception
    {
        itsServer.startViewerAs("radiologist", "radiologist1");
        StudyLocator aLocator = new StudyLocator(itsServer.getServerURL(), "radiologist", "radiologist1");
        assertEquals(32, LoadExamUtils.loadStudyInfo(aLocator, "1.2.826.0.1.3680043.2.1143.1004", true).getStudy().getNumStudyImages());
        assertNull(LoadExamUtils.loadStudyInfo(aLocator, "1.2.826.0.1.3680043.2.1143.1001", true));
    }
}
