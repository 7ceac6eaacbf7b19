package com.torvodor.renderer;

import static org.junit.Assert.assertArrayEquals;

import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.LoadedFrames;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.container.ViewPortAnnotations;

import java.awt.Point;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The pixels of the QC editor's masked image (Save Mask/Text), as the file renderer of an image
 * (ViewerFileRenderer.saveMaskedImage) takes them from its renderer with the masks of the
 * modified image window: the image's stored pixels, those under a black mask 0, those under a
 * white mask the largest stored value, the rest as they were.
 */
public class QCMaskedImageTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void masksBlankTheirRectanglesInTheStoredPixels() throws Exception {
        // DOE^JANE's MR: 64 x 64 pixels of 12 bits
        File aFolder = itsServer.studyFolder("1.2.826.0.1.3680043.2.1143.1002");
        StudyInfo aStudyInfo = new FileStudyInfoQuery(aFolder, null).execute();
        List<ImageFrame> aFrames = LoadedFrames.load(aStudyInfo, new DefaultImageLoadingRequest(aStudyInfo.getStudy(),
                new ServerInfo[] {new ServerInfo(aFolder.toURI().toString())}, false, 1, false, false, false, true, false, false));
        Image anImage = aStudyInfo.getStudy().getSeries(1).getImage(3);
        ImageFrame aFrame = aFrames.stream().filter(theFrame -> theFrame.getSOPInstanceUID()
                .equals(anImage.getServerIndependentSOPInstanceUID())).findFirst().get();
        PresentationState aState = new StudyIPS(aStudyInfo.getStudy()).getSeriesIps(anImage.getOwner().getSeriesInstanceUID())
                .getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0).getPresentationState();
        aState.setImageSize(64, 64); // as the window that shows it sets it
        ViewerFileRenderer aRenderer = new ViewerFileRenderer(anImage, aFrame, aState);
        try {
            // the window's masks, drawn from either corner, in image coordinates: a black one and
            // a white one that runs over the image's right edge
            ViewPortAnnotations aMasks = new ViewPortAnnotations(null);
            aMasks.addMaskGlass(new MaskGlassAnnotation(new Point(10, 8), new Point(2, 3), false, aRenderer));
            aMasks.addMaskGlass(new MaskGlassAnnotation(new Point(50, 40), new Point(70, 44), true, aRenderer));
            aRenderer.setViewPortAnnotations(aMasks);
            aRenderer.itsFileRenderer.setPresentationState(aRenderer.itsPresState, aRenderer);
            short[] aMasked = shorts(aRenderer.itsFileRenderer.getMaskedPixelData(anImage.getDICOMObject().getHandle(), 256, 256));

            short[] anExpected = shorts(aFrame.getRenderable().getPixelData());
            for (int anIndex = 0; anIndex < anExpected.length; anIndex++) {
                int aX = anIndex % 64;
                int aY = anIndex / 64;
                anExpected[anIndex] = aX >= 2 && aX < 10 && aY >= 3 && aY < 8 ? 0
                    : aX >= 50 && aY >= 40 && aY < 44 ? 4095 : anExpected[anIndex];
            }
            assertArrayEquals(anExpected, aMasked);
        } finally {
            aRenderer.freeInstance();
            for (ImageFrame aLoadedFrame : aFrames) {
                aLoadedFrame.freeInstance();
            }
            aStudyInfo.freeInstance();
        }
    }

    /** The 16-bit little-endian values of the buffer. */
    private static short[] shorts(ByteBuffer theBuffer) {
        short[] aValues = new short[theBuffer.remaining() / 2];
        theBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aValues);
        return aValues;
    }
}
