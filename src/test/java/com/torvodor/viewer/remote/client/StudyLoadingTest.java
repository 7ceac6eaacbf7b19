package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.LoadedFrames;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.app.ServerStudyInfoLoader;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * Opening a listed study, as the viewer loads it from the stand-in PACS server: its study info
 * with its series and images (each series a stack with its geometry, one image set), then the images of a series, fetched and decoded into frames.
 */
public class StudyLoadingTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();
    @Rule
    public TemporaryFolder itsCache = new TemporaryFolder();

    @Test
    public void openedStudyBringsItsSeriesAndImages() throws Exception {
        String aServerURL = itsServer.getServerURL();
        StudyInfo aStudyInfo = null;
        List<ImageFrame> aFrames = new ArrayList<ImageFrame>();
        try {
            assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
            // as LoadExamUtils.loadStudyInfo asks for a study of the server
            String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1001";
            aStudyInfo = new ServerStudyInfoLoader(
                    new ServerStudyInfoQuery(aServerURL, null, aStudyInstanceUID, itsCache.getRoot(), true, true, false),
                    new NonImageServerStudyInfoQuery(aServerURL, null, aStudyInstanceUID, itsCache.getRoot(), true, true)).execute();
            Study aStudy = aStudyInfo.getStudy();
            assertEquals("ACC2001", aStudy.getAccessionNumber());
            assertEquals(240, aStudy.getNumStudyImages());
            List<String> aSeries = new ArrayList<String>();
            for (Series aOne : aStudy.getSeriesList()) {
                aSeries.add(aOne.getSeriesDescription() + " " + aOne.getImageCount());
            }
            assertEquals(Arrays.asList("SCOUT 2", "CHEST 5MM 119", "CHEST 5MM CONTRAST 119"), aSeries);
            // each series a stack with its geometry, one image set, as the study window splits it
            assertEquals("IMPORTED", aStudy.getTorvodorState());
            for (Series aOne : aStudy.getSeriesList()) {
                assertEquals(1, ImageSetUtils.splitImageSet(new ImageSet(aOne), false).size());
                assertEquals(Image.SOP_CLASS_UID_CT, aOne.getImage(0).getSOPClassUID());
                assertNotNull(aOne.getImage(0).getImagePlanePositionAndBounds(0));
            }

            // the images of the first series, fetched from the server and decoded
            aFrames = LoadedFrames.load(aStudyInfo, new DefaultImageLoadingRequest(aStudy,
                    new ArrayList<Series>(Arrays.asList(aStudy.getSeries(0))), new ServerInfo[] {new ServerInfo(aServerURL)},
                    false, 1, false, false, false, true, false, false));
            assertEquals(2, aFrames.size());
            assertEquals(64, aFrames.get(0).getRenderable().getRows());
        } finally {
            for (ImageFrame aFrame : aFrames) {
                aFrame.freeInstance();
            }
            if (aStudyInfo != null) {
                aStudyInfo.freeInstance();
            }
        }
    }

    @Test
    public void studyOpensWhenItsStudyInfoCannotBeCached() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        // a cache folder that can't be written: a plain file stands where the folder should be
        StudyInfo aStudyInfo = new ServerStudyInfoQuery(aServerURL, null, "1.2.826.0.1.3680043.2.1143.1001",
                itsCache.newFile("cache"), true, true, false).execute();
        try {
            assertNotNull(aStudyInfo);
            assertEquals("ACC2001", aStudyInfo.getStudy().getAccessionNumber());
        } finally {
            if (aStudyInfo != null) {
                aStudyInfo.freeInstance();
            }
        }
    }
}
