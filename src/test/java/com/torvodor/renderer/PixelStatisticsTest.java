package com.torvodor.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The ellipse ROI's statistics and the window/level range of a drag, as the renderer computes
 * them from an image's modality values (stored value * slope + intercept).
 */
public class PixelStatisticsTest {

    @Test
    public void roiStatisticsAndWindowRangeComeFromThePixelValues() throws Exception {
        // a 4 x 4 image of 16-bit pixels, slope 2 and intercept -10; the ellipse in the box
        // (0, 0, 3, 3) holds the four centre pixels
        short[] aStored = {5, 5, 5, 5, 5, 10, 20, 5, 5, 30, 40, 5, 5, 5, 5, 105};
        ByteBuffer aPixels = ByteBuffer.allocate(2 * aStored.length).order(ByteOrder.LITTLE_ENDIAN);
        for (short aValue : aStored) {
            aPixels.putShort(aValue);
        }
        aPixels.flip();
        ReadWritableDICOMDataObjectProxy anImage = new ReadWritableDICOMDataObjectProxy();
        Object[][] anAttributes = {{0x00280010, "4"}, {0x00280011, "4"}, {0x00280100, "16"}, {0x00280101, "12"},
            {0x00280103, "0"}, {0x00281053, "2"}, {0x00281052, "-10"}};
        for (Object[] anAttribute : anAttributes) {
            anImage.replaceVR(VRProxy.getVR(anImage, (Integer) anAttribute[0], (String) anAttribute[1]));
        }
        anImage.replaceVR(VRProxy.getVR(anImage, 0x7FE00010, aPixels));
        AMBufferRenderer aRenderer = new AMBufferRenderer(anImage.lockHandle(), 0, 0, 1.0);
        try {
            // modality values 10, 30, 50, 70: min, max, mean, standard deviation
            assertArrayEquals(new double[] {10, 70, 40, Math.sqrt(500)}, aRenderer.getPixelStatistics(0, 0, 3, 3), 1e-9);
            int[] aRange = new int[4];
            aRenderer.getMinMaxWindowLevel(aRange);
            // width from 1 to the span of the values (0 to 200), center over them
            assertArrayEquals(new int[] {1, 200, 0, 200}, aRange);
        } finally {
            aRenderer.dispose();
            anImage.unlockHandle();
            anImage.freeInstance();
        }
    }

    @Test
    public void regionAnalysisTakesTheSphereCutsCentreInPixelsAndRadiusInMillimetres() throws Exception {
        // a 9 x 9 image of 2 mm pixels, each pixel's value its distance (in pixels, rounded down)
        // from the centre pixel (4, 4); RegionAnalysisVolumeModel passes the centre of a slice's
        // circle in pixels and its radius in mm
        ByteBuffer aPixels = ByteBuffer.allocate(2 * 81).order(ByteOrder.LITTLE_ENDIAN);
        for (int anIndex = 0; anIndex < 81; anIndex++) {
            aPixels.putShort((short) Math.hypot(anIndex % 9 - 4, anIndex / 9 - 4));
        }
        aPixels.flip();
        ReadWritableDICOMDataObjectProxy anImage = new ReadWritableDICOMDataObjectProxy();
        Object[][] anAttributes = {{0x00280010, "9"}, {0x00280011, "9"}, {0x00280100, "16"}, {0x00280101, "12"},
            {0x00280103, "0"}, {0x00280030, "2\\2"}};
        for (Object[] anAttribute : anAttributes) {
            anImage.replaceVR(VRProxy.getVR(anImage, (Integer) anAttribute[0], (String) anAttribute[1]));
        }
        anImage.replaceVR(VRProxy.getVR(anImage, 0x7FE00010, aPixels));
        AMBufferRenderer aRenderer = new AMBufferRenderer(anImage.lockHandle(), 0, 0, 1.0);
        try {
            // 4 mm is 2 pixels: the 13 pixels within 2 pixels of the centre, none farther than 2
            int[] aSmall = aRenderer.getPixelValuesInEllipse(4, 4, 4, 4);
            assertEquals(13, aSmall.length);
            assertEquals(2, java.util.Arrays.stream(aSmall).max().getAsInt());
            // 8 mm is 4 pixels: 49 pixels, reaching values of 4
            int[] aLarge = aRenderer.getPixelValuesInEllipse(4, 4, 8, 8);
            assertEquals(49, aLarge.length);
            assertEquals(4, java.util.Arrays.stream(aLarge).max().getAsInt());
        } finally {
            aRenderer.dispose();
            anImage.unlockHandle();
            anImage.freeInstance();
        }
    }
}
