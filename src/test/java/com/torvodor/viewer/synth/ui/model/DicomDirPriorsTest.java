package com.torvodor.viewer.synth.ui.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.dicomdir.DicomDirStudy;
import com.torvodor.dicomdir.SelectableStudy;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.util.StudyLocator;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The DICOMDIR dialog's study table (DICOMDirDialog adds the priors of each primary study): a prior that another
 * primary already brought in stays one row, and the priors listed after it are added.
 */
public class DicomDirPriorsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void priorsAfterOneAlreadyListedAreAdded() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        StudyCheckBoxTableModel aModel = new StudyCheckBoxTableModel();
        aModel.addPriors("1.1", Arrays.asList(study("1.3")), null, true, SelectableStudy.StudyType.PrimaryPrior);
        aModel.addPriors("1.2", Arrays.asList(study("1.3"), study("1.4")), null, true, SelectableStudy.StudyType.PrimaryPrior);
        assertEquals(2, aModel.getRowCount());
        aModel.dispose();
    }

    private static DicomDirStudy study(String theStudyInstanceUID) {
        Study aStudy = new Study();
        aStudy.setStudyInstanceUID(theStudyInstanceUID);
        return new DicomDirStudy(aStudy, new StudyLocator("file:///tmp", "", ""), false, false);
    }
}
