package com.torvodor.viewer.synth.management.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The selection tables of the Settings pages: the Sites page's template tables carry a "<None>" row.
 */
public class AbstractSelectionTableModelTest {

    /** Rows that already hold a "<None>" row keep it once, at the top. */
    @Test
    public void noSelectionRowIsNotDoubled() {
        NamedObjectTableModel aModel = new NamedObjectTableModel(true, true, true, true, new ArrayList<TemplateColumnHeader>());
        NamedObjectRowData aNone = new NamedObjectRowData("<None>", null);
        NamedObjectRowData aTemplate = new NamedObjectRowData("Radiology", null);
        aModel.refresh(Arrays.asList(aTemplate, aNone));
        assertEquals(2, aModel.getRowCount());
        assertEquals(aNone, aModel.itsData.get(0));
        assertEquals(aTemplate, aModel.itsData.get(1));
    }
}
