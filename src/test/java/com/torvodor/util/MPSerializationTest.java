package com.torvodor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.swing.SortOrder;

import org.junit.Test;

import com.torvodor.preferences.model.QCTablePreference;

public class MPSerializationTest {

    /** The QC table layout the user saves as a preference comes back from its text as it was. */
    @Test
    public void qcTablePreferenceRoundTripsThroughItsText() {
        QCTablePreference aPreference = new QCTablePreference();
        QCTablePreference.ColumnPreference aColumn = new QCTablePreference.ColumnPreference();
        aColumn.setColumnName("Patient \"Name\"");
        aColumn.setWidth(120);
        aColumn.setVisibility(true);
        aPreference.addColumnPreference(aColumn);
        QCTablePreference.ColumnSortElement aSort = new QCTablePreference.ColumnSortElement();
        aSort.setColumnName("Study Date");
        aSort.setSortOrder(SortOrder.DESCENDING);
        aPreference.addSortElement(aSort);

        QCTablePreference aCopy = QCTablePreference.fromString(aPreference.toString());

        assertEquals(1, aCopy.getColumnPreference().length);
        assertEquals("Patient \"Name\"", aCopy.getColumnPreference()[0].getColumnName());
        assertEquals(120, aCopy.getColumnPreference()[0].getWidth());
        assertTrue(aCopy.getColumnPreference()[0].isVisibile());
        assertEquals("Study Date", aCopy.getSorOrderPreference().getFirst().getColumnName());
        assertEquals(SortOrder.DESCENDING, aCopy.getSorOrderPreference().getFirst().getSortOrder());
    }

    /** A value whose class the declared type doesn't give is named in the text and read back as that class. */
    @Test
    public void valuesOfAnUntypedMapKeepTheirClass() {
        HashMap<String, QCTablePreference.ColumnPreference> aMap = new HashMap<String, QCTablePreference.ColumnPreference>();
        QCTablePreference.ColumnPreference aColumn = new QCTablePreference.ColumnPreference();
        aColumn.setColumnName("Modality");
        aMap.put("server1", aColumn);

        HashMap<?, ?> aCopy = (HashMap<?, ?>) MPDeserializer.deserialize(MPSerializer.serialize(aMap), HashMap.class);

        assertEquals("Modality", ((QCTablePreference.ColumnPreference) aCopy.get("server1")).getColumnName());
    }

    /** A type tag naming a class outside the program and the trusted types is refused. */
    @Test(expected = SecurityException.class)
    public void untrustedTypeTagIsRefused() {
        MPDeserializer.deserialize("{\"a\":{\"@type\":\"java.io.File\",\"path\":\"/tmp\"}}", HashMap.class);
    }
}
