package com.torvodor.viewer.util.voiceclip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;


import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A voice clip recorded for a study (from the sound device), saved to the server and fetched
 * again, as the voice clip player does when the study is reopened: the same sound, recorded by the
 * user who is logged in.
 */
public class VoiceClipTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void recordedClipIsSavedAndFetchedAgain() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        VoiceClipServletIO aServletIO = new VoiceClipServletIO("1.2.826.0.1.3680043.2.1143.1001", aServerURL);
        assertFalse(aServletIO.voiceClipAvailable());

        // half a second at most, as the player's Record records until Stop or the limit
        VoiceClipData aRecorded = new VoiceClipData(500, null);
        aRecorded.startRecord();
        assertTrue(aRecorded.clipExists());
        aServletIO.setVoiceClip(aRecorded.getClip());

        VoiceClipServletIO aReopened = new VoiceClipServletIO("1.2.826.0.1.3680043.2.1143.1001", aServerURL);
        assertTrue(aReopened.isWave());
        VoiceClipData aFetched = new VoiceClipData(500, null);
        aFetched.setClip(aReopened.getVoiceClip());
        // 8-bit WAVE files hold unsigned samples: the same sound, offset by 128
        byte[] aSamples = aFetched.convertAudioStreamToByte();
        for (int anIndex = 0; anIndex < aSamples.length; anIndex++) {
            aSamples[anIndex] ^= 0x80;
        }
        assertArrayEquals(aRecorded.convertAudioStreamToByte(), aSamples);
        assertEquals(16000, aFetched.getSampleRate());
        assertEquals("radiologist", aReopened.getWhoRecordedVoiceClip());
    }
}
