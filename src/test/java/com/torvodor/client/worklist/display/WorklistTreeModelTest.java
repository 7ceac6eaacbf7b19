package com.torvodor.client.worklist.display;

import static org.junit.Assert.assertEquals;

import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.Collections;

import javax.swing.JTree;

import org.junit.Test;

/** The worklist tree emptied before a reload: a tree that shows the model drops the old worklist rows. */
public class WorklistTreeModelTest {

    @Test
    public void clearNodesRemovesTheShownWorklistRows() {
        WorklistTreeModel aModel = new WorklistTreeModel(new WorklistGroupNode("Root"));
        WorklistDefinition aWorklist = new WorklistDefinition();
        aWorklist.setId(1);
        aWorklist.setName("CT and MR");
        aModel.addWorklists(WorklistTree.WorklistType.WORKLISTS, Collections.singletonList(aWorklist));
        JTree aTree = new JTree(aModel);
        aTree.expandRow(1);
        // root, Worklists, CT and MR, Filters, Teaching Folders
        assertEquals(5, aTree.getRowCount());
        aModel.clearNodes();
        assertEquals(4, aTree.getRowCount());
    }
}
