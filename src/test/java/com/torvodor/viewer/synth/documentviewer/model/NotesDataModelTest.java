package com.torvodor.viewer.synth.documentviewer.model;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/** The Document Viewer's notes table. */
public class NotesDataModelTest {

    /** A server that can't be reached for the user list still leaves a table with its columns. */
    @Test
    public void userListFailureKeepsTheColumns() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        NotesDataModel aModel = new NotesDataModel("1.2.3", "MRN1001", "MAIN", "ACC2001", "http://localhost:" + aPort + "/");
        assertEquals("Note", aModel.getColumnName(1));
        assertEquals(0, aModel.getRowCount());
    }
}
