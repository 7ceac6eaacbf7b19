/*
 * Writes an arrow through XMLPrintStream into a byte buffer, parses the bytes into a DOM element
 * and reads that into a blank arrow, checking that the label and both points survive.
 */
package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;

import com.torvodor.presentation.xml.XMLPrintStream;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

/** An arrow drawn on an image, saved in the presentation XML and read back when the step is opened. */
public class ArrowAnnotationTest {

    @Test
    public void arrowReadsBackAsWritten() throws Exception {
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        XMLPrintStream aStream = new XMLPrintStream(aBytes, true, "UTF-8");
        // The ampersand in the label must be escaped on writing, or the parse below fails.
        new ArrowAnnotation(new Point(3, 4), new Point(30, 40), "Left & right").writeXML(aStream);
        aStream.flush();

        Node aNode = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(aBytes.toByteArray())).getDocumentElement();
        // Starts from empty points and an empty label so every checked value must come from the
        // XML.
        ArrowAnnotation aRead = new ArrowAnnotation(new Point(), new Point(), "");
        aRead.readXML(aNode);

        assertEquals("Left & right", aRead.getLabel());
        assertEquals(new Point(3, 4), aRead.getStartPoint());
        assertEquals(new Point(30, 40), aRead.getEndPoint());
    }
}
