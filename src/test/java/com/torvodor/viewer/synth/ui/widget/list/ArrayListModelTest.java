package com.torvodor.viewer.synth.ui.widget.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JList;

import org.junit.Test;

/** The list of unique values behind the worklist filter's wildcard list. */
public class ArrayListModelTest {

    /** Clearing a list whose item is selected leaves nothing selected. */
    @Test
    public void clearDropsTheSelection() {
        ArrayListModel<String> aModel = new ArrayListModel<String>();
        // a plain list: the drag support of ArrayJList needs a screen
        JList<String> aList = new JList<String>(aModel);
        aModel.add("Smith*");
        aModel.add("Jones*");
        aList.setSelectedIndex(1);
        aModel.clear();
        assertEquals(-1, aList.getSelectedIndex());
        // values added after the clear come in unselected
        aModel.add("Brown*");
        aModel.add("Green*");
        assertNull(aList.getSelectedValue());
    }

    /** Removing an item above the selected one keeps the same item selected. */
    @Test
    public void removeElementShiftsTheSelection() {
        ArrayListModel<String> aModel = new ArrayListModel<String>();
        aModel.addAll(new String[] {"Smith*", "Jones*"});
        JList<String> aList = new JList<String>(aModel);
        aList.setSelectedValue("Jones*", false);
        aModel.removeElement("Smith*");
        assertEquals("Jones*", aList.getSelectedValue());
    }
}
