package com.torvodor.viewer.synth.ui.macro;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AvailableActionsTest {

    /**
     * The Macro Editor's available actions: two viewer commands of the same name ("Circle", the series mouse modes
     * with and without measurement) are both listed and found by a search.
     */
    @Test
    public void actionsOfTheSameNameAreAllListed() {
        AvailableActionsTableModel aModel = new AvailableActionsTableModel();
        aModel.searchByCommandName("Circle");
        Set<String> aKeys = new HashSet<String>();
        for (int aRow = 0; aRow < aModel.getRowCount(); aRow++) {
            if ("Circle".equals(aModel.getValueAt(aRow, 0))) {
                aKeys.add(aModel.getKeyAndValue(aRow)[0]);
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("ASERIES_SET_MOUSE_MODE_CIRCLEMEASUREMENT",
                "ASERIES_SET_MOUSE_MODE_CIRCLE")), aKeys);
    }
}
