package com.torvodor.viewer.synth.osc.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.study.model.Study;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * A study that the Local Studies search finds in two folders becomes one row, whose path is the
 * folder that holds both.
 */
public class LocalStudyMergeTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void aStudyInTwoFoldersPointsAtTheirParent() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        File aFirst = itsFolder.newFolder("disc", "s1");
        File aSecond = itsFolder.newFolder("disc", "s2");
        LocalStudySummary aSummary = new LocalStudySummary(new Study(), aFirst);
        aSummary.merge(new Study(), new LocalStudySummary(new Study(), aSecond));
        assertEquals(aFirst.getParentFile().getAbsolutePath(), aSummary.getFilePath());
    }
}
