/*
 * Builds a launched-exam context with primary exam 1.2.2 and priors 1.2.1 and 1.2.3, then gives
 * the StudyCheckBoxPanel all three exam keys with the primary in the middle. Collecting the check
 * boxes from the panel's nested containers shows whether the primary got a row. Selecting one box
 * then shows which exam the panel reports for updating.
 */
package com.torvodor.viewer.synth.ui.common;

import static org.junit.Assert.assertEquals;

import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.models.ExamKey;
import com.torvodor.models.StudySynopsis;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.LaunchedExamContext;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Test;

public class StudyCheckBoxPanelTest {

    /**
     * The status update dialog's other locked exams: the primary exam has no row, wherever it stands in the list,
     * and checking a row puts that row's exam on the update list.
     */
    @Test
    public void checkedRowUpdatesItsOwnExam() {
        LaunchedExamContext aContext = new LaunchedExamContext(new LaunchableExam("1.2.2", null));
        for (String aStudy : new String[] { "1.2.1", "1.2.3" }) {
            // Each prior gets a synopsis with the same patient and the accession "ACC" plus its
            // UID; the remaining values are empty, zero or false.
            aContext.addPrior(aStudy, new ComparisonStudyHolder(new StudySynopsis(aStudy, "Doe^Jane", "MRN1", "MAIN",
                    "", "F", "ACC" + aStudy, null, "CT", "", "", "", "", "", false, false, "", "", 0, false)));
        }
        List<ExamKey> anUpdateList = new ArrayList<ExamKey>();
        StudyCheckBoxPanel aPanel = new StudyCheckBoxPanel(aContext,
                ExamKey.getExamKeys(Arrays.asList("1.2.1", "1.2.2", "1.2.3")), anUpdateList, new ArrayList<ExamKey>(), true);
        List<JCheckBox> aBoxes = new ArrayList<JCheckBox>();
        collectCheckBoxes(aPanel, aBoxes);
        // There are two boxes for three keys because 1.2.2 is the primary and gets no row.
        assertEquals(2, aBoxes.size());
        // Boxes are collected in component order, so index 1 is expected to be the row of 1.2.3,
        // the key after the skipped primary.
        aBoxes.get(1).setSelected(true);
        assertEquals(Arrays.asList(new ExamKey("1.2.3")), aPanel.getUpdatedList());
    }

    /**
     * Adds check boxes depth-first in the order their containers hold them; the children of a
     * check box are not searched.
     */
    private static void collectCheckBoxes(Container theContainer, List<JCheckBox> theBoxes) {
        for (Component aComponent : theContainer.getComponents()) {
            if (aComponent instanceof JCheckBox) {
                theBoxes.add((JCheckBox) aComponent);
            } else if (aComponent instanceof Container) {
                collectCheckBoxes((Container) aComponent, theBoxes);
            }
        }
    }
}
