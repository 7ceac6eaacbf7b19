/*
 * Writes a small signed CT image to a temporary folder as DICOM, queries the folder for its study
 * and loads its one frame without an image cache. It then checks the frame's size, sign and
 * pixels. The frame's grayscale presentation state is sized and rotated, then handed to a demo
 * image panel whose paint keeps the buffer it drew into, so its size can be checked. A second test
 * drives a state on its own to show how flips change later rotations.
 */
package com.torvodor.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.renderer.DemoImagePanel;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.LoadedFrames;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.ServerInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A local CT image as the viewer hands it to the renderer: loaded into its frame, with the frame's
 * presentation state that the image tools change, then rendered into the image panel by the
 * stand-in of the native renderer, which draws nothing.
 */
public class ImageDisplayTest {
    /**
     * Each test gets a fresh folder, so the folder query finds only the file written here.
     */
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    /**
     * Eight samples fill 2 rows of 4 columns. The negative values, including -32768, and the
     * values above 255 make both the sign and the byte order show in the read-back.
     */
    private static final short[] PIXELS = {-1000, 0, 500, 1024, 1064, 1300, 2000, -32768};

    @Test
    public void loadedFrameHoldsTheStoredPixelsAndAGrayscaleState() throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        // Each pair is a tag and its value. The rows value 2 and columns value 4 are what the
        // renderable later reports, and the short 1 is the pixel representation that the signed
        // check names.
        Object[][] anAttributes = {{0x0020000D, "1.2.3"}, {0x0020000E, "1.2.3.4"}, {0x00080016, Image.SOP_CLASS_UID_CT},
            {0x00080018, "1.2.3.4.5"}, {0x00080060, "CT"}, {0x00280002, (short) 1}, {0x00280004, "MONOCHROME2"},
            {0x00280010, (short) 2}, {0x00280011, (short) 4}, {0x00280100, (short) 16}, {0x00280101, (short) 16},
            {0x00280102, (short) 15}, {0x00280103, (short) 1}, {0x00281050, "40"}, {0x00281051, "400"},
            {0x00281052, "-1024"}, {0x00281053, "1"}};
        for (Object[] anAttribute : anAttributes) {
            // The value's runtime type picks the getVR overload. Every value in the table is a
            // String or a Short, so the cast in the else branch holds.
            anObject.replaceVR(anAttribute[1] instanceof String
                    ? VRProxy.getVR(anObject, (Integer) anAttribute[0], (String) anAttribute[1])
                    : VRProxy.getVR(anObject, (Integer) anAttribute[0], (Short) anAttribute[1]));
        }
        // Two bytes per sample, so 8 samples make 16 bytes. Little endian matches the explicit
        // little endian transfer syntax used when saving.
        ByteBuffer aPixels = ByteBuffer.allocate(2 * PIXELS.length).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes its byte order from aPixels and writes into the same content,
        // without moving aPixels' position.
        aPixels.asShortBuffer().put(PIXELS);
        anObject.replaceVR(VRProxy.getVR(anObject, 0x7FE00010, aPixels));
        anObject.saveToFile(new File(itsFolder.getRoot(), "ct.dcm").getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        // The file now holds the data, so the in-memory object is released before the folder is
        // read.
        anObject.freeInstance();

        StudyInfo aStudyInfo = new FileStudyInfoQuery(itsFolder.getRoot(), null).execute();
        // The folder's URI is the only server given, so the frame is read from the file just
        // written.
        List<ImageFrame> aFrames = LoadedFrames.load(aStudyInfo, new DefaultImageLoadingRequest(aStudyInfo.getStudy(),
                new ServerInfo[] {new ServerInfo(itsFolder.getRoot().toURI().toString())},
                false, 1, false, false, false, true, false, false)); // no image cache
        try {
            assertEquals(1, aFrames.size());
            Renderable aRenderable = aFrames.get(0).getRenderable();
            assertEquals(4, aRenderable.getColumns());
            assertEquals(2, aRenderable.getRows());
            assertTrue("pixel representation 1", aRenderable.isSigned());
            short[] aLoaded = new short[PIXELS.length];
            aRenderable.getPixelData().asShortBuffer().get(aLoaded);
            // Reading 8 shorts back through a short view must give the written values in order,
            // signs included.
            assertArrayEquals(PIXELS, aLoaded);

            // the frame's state, as the image window takes it from the study's IPS and sizes it
            Image anImage = aStudyInfo.getStudy().getSeries(0).getImage(0);
            PresentationState aState = new StudyIPS(aStudyInfo.getStudy()).getSeriesIps("1.2.3.4")
                    .getImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), 0,
                            aRenderable.getPhotometricInterpretation().toString()).getPresentationState();
            assertTrue(aState instanceof GrayscalePresentationState);
            // The state needs the 4 by 2 size before rotating, because the display size comes from
            // it. After a 90 degree turn it reports 2 wide by 4 high.
            aState.setImageSize(aRenderable.getColumns(), aRenderable.getRows());
            aState.rotateCurrState(90); // the Rotate tool; it re-centres on the turned size
            assertEquals(new Dimension(2, 4), aState.getDisplaySize());

            // the light-weight render window: the state's defaults, the model, the state, a paint
            final BufferedImage[] aShown = new BufferedImage[1];
            // The subclass keeps the panel's buffer after each paint. The one-element array lets
            // the anonymous class store it for the assertions.
            DemoImagePanel aPanel = new DemoImagePanel() {
                public void paint(Graphics theGraphics) {
                    super.paint(theGraphics);
                    aShown[0] = itsBufferedImage;
                }
            };
            // The overlay is a dynamic proxy that answers false for boolean methods and null for
            // all others, so the panel can call it without a real overlay behind it.
            IPSOverlayInterface anOverlay = (IPSOverlayInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {IPSOverlayInterface.class},
                    (theProxy, theMethod, theArgs) -> theMethod.getReturnType() == boolean.class ? Boolean.FALSE : null);
            // The calls follow the render window's order: the state's defaults from the image and
            // frame, then the model, after which a buffer renderer must exist, then the state with
            // its overlay.
            aPanel.initializeIPS(anImage, aFrames.get(0), aState);
            aPanel.setModel(anImage, aFrames.get(0));
            assertNotNull(aPanel.getBufferRenderer());
            aPanel.setPresentationState(aState, anOverlay);
            // The 100 by 50 panel gives a buffer 128 wide, because 100 rounds up to the next
            // multiple of 32 (4 × 32), while the height stays 50.
            aPanel.setSize(100, 50);
            aPanel.paint(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB).getGraphics());
            aPanel.clear();
            assertNotNull("the panel got its image", aShown[0]);
            assertEquals(128, aShown[0].getWidth()); // padded to a multiple of 32
            assertEquals(50, aShown[0].getHeight());
        } finally {
            // Every loaded frame and the study info are freed even when an assertion above fails.
            for (ImageFrame aFrame : aFrames) {
                aFrame.freeInstance();
            }
            aStudyInfo.freeInstance();
        }
    }

    @Test
    public void flipsTurnLaterRotationsTheOtherWay() {
        PresentationState aState = new GrayscalePresentationState();
        // A horizontal flip followed by a 90 degree turn is stored as 270 with the flip kept. The
        // next 90 degree turn gives 180. The vertical flip then clears the horizontal flip and
        // adds 180, and 360 wraps to 0.
        aState.flipHCurrState();
        aState.rotateCurrState(90);
        assertEquals(270, aState.getRotation());
        assertTrue(aState.isFlipHorizontal());
        aState.rotateCurrState(90);
        aState.flipVCurrState(); // a vertical flip is a horizontal flip and a half turn
        assertEquals(0, aState.getRotation());
        assertEquals(false, aState.isFlipHorizontal());
    }
}
