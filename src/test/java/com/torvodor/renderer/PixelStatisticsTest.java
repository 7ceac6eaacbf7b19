package com.torvodor.renderer;

import static org.junit.Assert.assertArrayEquals;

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
}
