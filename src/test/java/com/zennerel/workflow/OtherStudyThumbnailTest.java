package com.zennerel.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.ThumbnailManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The QC editor's other study of the patient, as StudyManager loads it for the QC study table
 * (LoadExamUtils.loadStudyInfoFromServer): each series counts its frames, so ThumbnailManager picks an image for its
 * thumbnail, known by its original SOP instance UID (the name of its file in the store).
 */
public class OtherStudyThumbnailTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void otherStudysSeriesHaveAThumbnailImage() throws Exception {
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1001";
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "technologist", "technologist1"));
        List<StudyInfo> aStudies = LoadExamUtils.loadStudyInfoFromServer(itsServer.getServerURL(), Arrays.asList(aStudyInstanceUID));
        assertEquals(3, aStudies.get(0).getStudy().getSeriesCount());
        for (Series aSeries : aStudies.get(0).getStudy().getSeriesList()) {
            assertEquals(aSeries.getImageCount(), aSeries.getImageFrameCount());
            Image anImage = ThumbnailManager.getOriginalImageForThumbnailCreation(aSeries);
            assertTrue(new File(itsServer.studyFolder(aStudyInstanceUID), anImage.getServerIndependentSOPInstanceUID() + ".dcm").isFile());
        }
    }
}
