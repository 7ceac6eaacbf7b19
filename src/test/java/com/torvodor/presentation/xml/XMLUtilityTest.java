package com.torvodor.presentation.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class XMLUtilityTest {

    /** What XMLPrintStream writes into presentation XML reads back through XMLUtility. */
    @Test
    public void presentationElementsReadBackAsWritten() throws Exception {
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        XMLPrintStream aStream = new XMLPrintStream(aBytes, true, "UTF-8");
        aStream.println(XMLUtility.startTag("PS"));
        aStream.printElement("Description", "Left & right");
        aStream.printElement("VOILUTSelection", 3);
        aStream.printElement("AnchorPoint", new Point(3, 4));
        aStream.printElement("PolyonalShutter", new Polygon(new int[] {1, 5, 9}, new int[] {2, 6, 8}, 3));
        aStream.printElement("Font", new Font("Dialog", Font.BOLD, 12));
        aStream.printElement("Kernel", new float[] {0.5f, -1f});
        aStream.println(XMLUtility.endTag("PS"));

        Node aNode = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(aBytes.toByteArray())).getDocumentElement();

        assertEquals("Left & right", XMLUtility.getString(aNode, "Description"));
        assertEquals(3, XMLUtility.getInteger(aNode, "VOILUTSelection"));
        assertEquals(new Point(3, 4), XMLUtility.getPoint(XMLUtility.findSingleChildElement(aNode, "AnchorPoint")));
        Polygon aPolygon = XMLUtility.getPolygon(XMLUtility.findSingleChildElement(aNode, "PolyonalShutter"));
        assertEquals(3, aPolygon.npoints);
        assertEquals(9, aPolygon.xpoints[2]);
        assertEquals(8, aPolygon.ypoints[2]);
        Font aFont = XMLUtility.getFont(XMLUtility.findSingleChildElement(aNode, "Font"));
        assertEquals("Dialog", aFont.getFamily());
        assertEquals(Font.BOLD, aFont.getStyle());
        assertEquals(12, aFont.getSize());
        assertArrayEquals(new float[] {0.5f, -1f}, XMLUtility.getFloatArray(aNode, "Kernel"), 0f);
        assertEquals(0, XMLUtility.findMultipleChildElement(aNode, "Missing").length);
    }
}
