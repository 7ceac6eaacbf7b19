package com.torvodor.viewer.synth.osc.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.models.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.ui.ViewerDicomAU;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.voiceclip.VoiceClipData;
import com.zennerel.mcw.MCfile;
import com.zennerel.workflow.LoadExamUtils;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A voice clip saved on a study, as the voice clip player stores it, enables the Query Search row's
 * Play Voice Clip on that study's row alone.
 */
public class SearchRowVoiceClipTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void aSavedClipEnablesPlayOnItsStudysRow() throws Exception {
        String aServerURL = itsServer.getServerURL();
        itsServer.startViewerAs("radiologist", "radiologist1");
        // as the voice clip player's save: the clip as a DICOM audio object of the MR, sent to the server
        VoiceClipData aClip = new VoiceClipData(60000, null);
        // 16000 zero bytes are read as 8000 frames of 16-bit mono signed little-endian samples at
        // 8000 Hz, which is one second of silence.
        aClip.setClip(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000));
        StudyInfo aStudyInfo = LoadExamUtils.loadStudyInfoFromServer(new StudyLocator(aServerURL, "radiologist", ""),
            "1.2.826.0.1.3680043.2.1143.1002", List.of(ViewerDicomAU.SOP_CLASS_UID), true);
        MCfile aFile = new ViewerDicomAU(aStudyInfo.getStudy(), null, aClip, "radiologist", null, 0).createMCfile(aClip.convertAudioStreamToByte());
        ImageTransferManager aTransfer = new ImageTransferManager(aServerURL, "radiologist", "radiologist1");
        aTransfer.setCDDataSource(false);
        aTransfer.transferDicomMCfile(aFile);
        aFile.dispose();
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        aCriteria.setPatientName("DOE*");
        // The map is compared with Map.of by its entries, so the order in which the search returns
        // studies does not matter.
        Map<String, Boolean> aPlayable = new TreeMap<String, Boolean>();
        for (Study aStudy : SearchRowAvailabilityTest.search(aServerURL, aCriteria).getStudies()) {
            aPlayable.put(aStudy.getAccessionnumber(), new ServerStudySummary(aStudy).isVoiceClipAvailable());
        }
        // Only ACC2002's row may show the clip; the other DOE study, ACC2001, has none.
        assertEquals(Map.of("ACC2001", false, "ACC2002", true), aPlayable);
    }
}
