/*
 * Builds study settings with a 1 by 2 series layout and no viewports, wraps them in a floating
 * study window blob at 10, 20 with size 300 by 400, and writes the blob as XML to memory. The
 * standard DOM parser reads the XML back, and a second blob is built from the root element. The
 * test then compares the UID, size, position, column count, third-party flag and series list.
 */
package com.torvodor.viewer.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.presentation.hangingprotocol.model.StudySettings;
import com.torvodor.presentation.hangingprotocol.model.ViewPort;
import com.torvodor.presentation.xml.XMLPrintStream;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/** A hanging protocol's floating study window saved in a study presentation and read back. */
public class StudyWindowBlobTest
{
    @Test
    public void savedLayoutIsRestored() throws Exception
    {
        StudySettings aSettings = new StudySettings();
        aSettings.setStudyInstanceUID("1.2.3");
        aSettings.setSeriesLayoutRows(1);
        aSettings.setSeriesLayoutCols(2);
        aSettings.setShowCrossReferenceLines(true);
        aSettings.setViewPorts(new ArrayList<ViewPort>());
        // The last four arguments are x, y, width and height, as the assertions on the point (10,
        // 20) and size (300, 400) show.
        StudyWindow.StudyWindowBlob aBlob = new StudyWindow.StudyWindowBlob(aSettings, 10, 20, 300, 400);

        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        XMLPrintStream aStream = new XMLPrintStream(aBytes);
        aBlob.writeXML(aStream);
        // Flushing puts all the written XML in the byte array before it is parsed.
        aStream.flush();
        StudyWindow.StudyWindowBlob aRead = new StudyWindow.StudyWindowBlob(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(aBytes.toByteArray())).getDocumentElement());

        assertEquals("1.2.3", aRead.getStudyInstanceUID());
        assertEquals(new Dimension(300, 400), aRead.getFloatableSize());
        assertEquals(new Point(10, 20), aRead.getFloatablePoint());
        // The column count comes back from setSeriesLayoutCols(2).
        assertEquals(2, aRead.getSeriesWindowManagerBlob().getColumn());
        assertFalse(aRead.isThirdPartyViewer());
        // An empty viewport list reads back as no series UIDs.
        assertTrue(aRead.getSeriesInstanceUIDs().isEmpty());
    }
}
