package com.torvodor.viewer.synth.documentviewer.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.remote.client.SrvReq;

import org.junit.Test;

/**
 * The Orders table of the document viewer: each order field stands beside its value.
 */
public class OrderTableModelTest {

    /** An order that names no requested procedure still shows its fields, the procedure's ones blank. */
    @Test
    public void orderWithoutProcedureShowsItsFields() {
        SrvReq anOrder = new SrvReq();
        anOrder.setAccessionnumber("ACC1");
        OrderTableModel aModel = new OrderTableModel(anOrder, "CT", "Head");
        assertEquals(16, aModel.getRowCount());
        assertEquals("Accession Number", aModel.getValueAt(2, 0));
        assertEquals("ACC1", aModel.getValueAt(2, 1));
        assertEquals("", aModel.getValueAt(0, 1));
        assertEquals("CT", aModel.getValueAt(8, 1));
    }
}
