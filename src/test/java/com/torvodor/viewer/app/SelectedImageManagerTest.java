/*
 * Uses a StudyManager whose loadImage always reports a load error to its listener straight away.
 * One image is selected and renderSelectedImages is called twice. Each call must return true and
 * notify the listener, the first with no image data.
 */
package com.torvodor.viewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.study.model.Image;
import com.torvodor.viewer.model.ImageRequestListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DICOM Print of a selected image whose load fails: the print job still hears that rendering is
 * done, and the next print can render again.
 */
public class SelectedImageManagerTest {

    @Test
    public void failedLoadEndsTheRenderBatch() {
        StudyManager aManager = new StudyManager(false, false, false, null) {
            @Override
            public void loadImage(Image theImage, int theFrameNumber, ImageRequestListener theListener) {
                // The error reaches the listener synchronously, before loadImage returns.
                theListener.loadError("1.2.3.4", theFrameNumber);
            }
        };
        SelectedImageManager aSelection = new SelectedImageManager(aManager);
        // One selection is made with null arguments, which the overridden loadImage never reads.
        aSelection.selectImage(null, null, null, 0, null, true);
        final List<Integer> aRendered = new ArrayList<Integer>();
        SelectedImageManager.RenderSelectedImageListener aListener = new SelectedImageManager.RenderSelectedImageListener() {
            public void selectedImagesRendered(ArrayList<SelectedImageManager.ImageData> theImageData) {
                aRendered.add(theImageData.size());
            }
        };

        assertTrue(aSelection.renderSelectedImages(true, aListener));
        // This second call succeeds and notifies the listener again only if the failed load ended
        // the first render batch.
        assertTrue(aSelection.renderSelectedImages(true, aListener));
        assertEquals(2, aRendered.size());
        // The failed image adds no image data, so the first notification carries an empty list.
        assertEquals(0, aRendered.get(0).intValue());
    }
}
