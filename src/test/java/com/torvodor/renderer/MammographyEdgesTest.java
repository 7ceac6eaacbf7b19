package com.torvodor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.LoadedFrames;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.ServerInfo;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The breast region of the stand-in's mammography views, as an image window detects it
 * (ImageWindow.detectBodyPartRegion): the renderer of the image's frame computes it from the
 * pixels and the image takes it as its tissue region; the breast lies against the chest wall,
 * the right breast's at the last column, the left's at the first.
 */
public class MammographyEdgesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void breastRegionLiesAgainstTheChestWall() throws Exception {
        File aFolder = itsServer.studyFolder("1.2.826.0.1.3680043.2.1143.1005");
        StudyInfo aStudyInfo = new FileStudyInfoQuery(aFolder, null).execute();
        List<ImageFrame> aFrames = LoadedFrames.load(aStudyInfo, new DefaultImageLoadingRequest(aStudyInfo.getStudy(),
                new ServerInfo[] {new ServerInfo(aFolder.toURI().toString())}, false, 1, false, false, false, true, false, false));
        try {
            // 128 columns, 160 rows: the half-ellipse reaches 102 columns from the chest wall, rows 13 to 147
            assertEquals(new Rectangle(25, 13, 103, 135), region(aStudyInfo, aFrames, "R"));
            assertEquals(new Rectangle(0, 13, 103, 135), region(aStudyInfo, aFrames, "L"));
        } finally {
            for (ImageFrame aFrame : aFrames) {
                aFrame.freeInstance();
            }
            aStudyInfo.freeInstance();
        }
    }

    /** @return the tissue region detected in the CC view of the breast of theLaterality. */
    private static Rectangle region(StudyInfo theStudyInfo, List<ImageFrame> theFrames, String theLaterality) throws Exception {
        for (ImageFrame aFrame : theFrames) {
            Image anImage = null;
            for (int aSeries = 0; aSeries < theStudyInfo.getStudy().getSeriesCount(); aSeries++) {
                Image anOther = theStudyInfo.getStudy().getSeries(aSeries).getImage(0);
                anImage = aFrame.getSOPInstanceUID().equals(anOther.getServerIndependentSOPInstanceUID()) ? anOther : anImage;
            }
            if (theLaterality.equals(anImage.getLaterality(0)) && "CC".equals(anImage.getViewCode())) {
                AMBufferRenderer aRenderer = new AMBufferRenderer(anImage.getDICOMObject().lockHandle(), aFrame.getFrameNumber(),
                        aFrame.getRenderable().getNativePtr(), anImage.getRescaleSlopeNormalizer());
                anImage.setBodyPartRegionBounds(aRenderer.detectBodyPartEdgesUsingIReadMammo(), aFrame.getFrameNumber());
                assertTrue(anImage.isTissueRegionDetectionSucceded());
                return anImage.getBodyPartRegionBounds();
            }
        }
        throw new AssertionError("no " + theLaterality + " CC view");
    }
}
