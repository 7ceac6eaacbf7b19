package com.zennerel.dicom.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zennerel.dicom.model.AUModel;

/**
 * Stepping through a study's voice clips with Next after clips were deleted, as the voice clip
 * player does once the server has deleted one clip or the whole series.
 */
public class VoiceClipsInstanceTest {

    @Test
    public void nextClipAfterDeletingStaysOnTheRemainingClips() {
        VoiceClipsInstance aClips = new VoiceClipsInstance(false);
        addClip(aClips, "1.2.3.1");
        addClip(aClips, "1.2.3.2");
        assertEquals("1.2.3.2", aClips.getNextClip());

        // the clip on show, the last one, is deleted
        aClips.clearaInstance("1.2.3.2");
        assertEquals("1.2.3.1", aClips.getNextClip());

        // the whole series is deleted and a new clip recorded
        addClip(aClips, "1.2.3.3");
        assertEquals("1.2.3.3", aClips.getNextClip());
        aClips.clearAll();
        addClip(aClips, "1.2.3.4");
        assertEquals("1.2.3.4", aClips.getNextClip());
    }

    private static void addClip(VoiceClipsInstance theClips, String theSOPInstanceUID) {
        AUModel aModel = new AUModel();
        aModel.setSOPInstanceUID(theSOPInstanceUID);
        theClips.addModel("1.2.3", aModel);
    }
}
