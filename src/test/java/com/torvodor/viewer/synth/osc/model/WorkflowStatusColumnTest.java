/*
 * Builds a Query Search table model with two custom tag columns and one workflow-status dimension
 * keyed 2. It then adds a local study whose status in dimension 2 is Dictated and checks that the
 * last column shows it. The dimension's column comes after the custom tag columns, so its index is
 * read from getColumnCount rather than fixed.
 */
package com.torvodor.viewer.synth.osc.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.model.WorkflowStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * Query Search's column of a workflow-status dimension shows each study's status in that
 * dimension, whatever the number of custom tag columns before it.
 */
public class WorkflowStatusColumnTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void aDimensionColumnShowsTheStudyStatusInThatDimension() throws Exception {
        itsServer.startViewerAs("administrator", "administrator1");
        Map<Integer, List<WorkflowStatus>> aDimensions = new HashMap<Integer, List<WorkflowStatus>>();
        // No statuses are given for dimension 2; the test needs only its key.
        aDimensions.put(2, new ArrayList<WorkflowStatus>());
        StudyQueryResultTableModel aModel = new StudyQueryResultTableModel(new boolean[0], Collections.emptyList(),
                new Vector<String>(Arrays.asList("Tag A", "Tag B")), aDimensions);
        LocalStudySummary aSummary = new LocalStudySummary(new Study(), itsFolder.getRoot());
        // The key 2 matches the dimension registered above, which ties this value to that
        // dimension's column.
        aSummary.setAdditionalDimension(Collections.singletonMap(2, "Dictated"));
        aModel.addStudySummary(aSummary);
        assertEquals("Dictated", aModel.getValueAt(0, aModel.getColumnCount() - 1));
    }
}
