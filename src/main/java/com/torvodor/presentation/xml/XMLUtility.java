package com.torvodor.presentation.xml;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.renderer.presentation.CIELabColor;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: XML Utility</p>
 *
 * <p>Description: Reads back from DOM nodes what XMLPrintStream writes: text elements, whose
 * text stands on its own line between the tags and is trimmed here, and the attribute forms of
 * points, rectangles, shapes, colors, fonts and 3D vectors. Also parses XML streams into
 * XMLObjects and serializes nodes and XMLObjects to text.</p>
 */
public class XMLUtility
{
    /** The form of dates in the XML, e.g. "2020-03-01 07:30:05.250". */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** The separator of the values of an array. */
    private static final String ARRAY_SEPARATOR = ",";

    private static final Logger itsLogger = Logger.getLogger(XMLUtility.class);

    private XMLUtility()
    {
    }

    /**
     * @return "&lt;theTag&gt;".
     */
    public static String startTag(String theTag)
    {
        return "<" + theTag + ">";
    }

    /**
     * @return "&lt;/theTag&gt;".
     */
    public static String endTag(String theTag)
    {
        return "</" + theTag + ">";
    }

    /**
     * @return the first child element of the node with the name, or null.
     */
    public static Node findSingleChildElement(Node theNode, String theName)
    {
        if (theNode == null)
        {
            return null;
        }
        for (Node aChild = theNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
        {
            if (aChild.getNodeType() == Node.ELEMENT_NODE && theName.equals(aChild.getNodeName()))
            {
                return aChild;
            }
        }
        return null;
    }

    /**
     * @return the child elements of the node with the name, in document order; none gives an
     *         empty array.
     */
    public static Node[] findMultipleChildElement(Node theNode, String theName)
    {
        List<Node> aNodes = new ArrayList<Node>();
        if (theNode != null)
        {
            for (Node aChild = theNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
            {
                if (aChild.getNodeType() == Node.ELEMENT_NODE && theName.equals(aChild.getNodeName()))
                {
                    aNodes.add(aChild);
                }
            }
        }
        return aNodes.toArray(new Node[aNodes.size()]);
    }

    /**
     * @return whether the node has a child element with the name.
     */
    public static boolean isNodePresent(Node theNode, String theName)
    {
        return findSingleChildElement(theNode, theName) != null;
    }

    /**
     * @return the text of the element without the surrounding white space, or null for null.
     */
    public static String getTagText(Node theNode)
    {
        return theNode == null ? null : theNode.getTextContent().trim();
    }

    /**
     * @return the text of the child element with the name, or null if there is none.
     */
    public static String getString(Node theNode, String theName)
    {
        return getTagText(findSingleChildElement(theNode, theName));
    }

    /**
     * @return the int of the child element with the name, 0 if there is none.
     * @throws NumberFormatException if its text is not an int.
     */
    public static int getInteger(Node theNode, String theName)
    {
        String aText = getString(theNode, theName);
        return aText == null ? 0 : Integer.parseInt(aText);
    }

    /**
     * @return the short of the child element with the name, 0 if there is none.
     * @throws NumberFormatException if its text is not a short.
     */
    public static short getShort(Node theNode, String theName)
    {
        String aText = getString(theNode, theName);
        return aText == null ? 0 : Short.parseShort(aText);
    }

    /**
     * @return the float of the child element with the name, 0 if there is none.
     * @throws NumberFormatException if its text is not a number.
     */
    public static float getFloat(Node theNode, String theName)
    {
        String aText = getString(theNode, theName);
        return aText == null ? 0f : Float.parseFloat(aText);
    }

    /**
     * @return the double of the child element with the name, 0 if there is none.
     * @throws NumberFormatException if its text is not a number.
     */
    public static double getDouble(Node theNode, String theName)
    {
        String aText = getString(theNode, theName);
        return aText == null ? 0d : Double.parseDouble(aText);
    }

    /**
     * @return whether the text of the child element with the name is "true", ignoring case.
     */
    public static boolean getBoolean(Node theNode, String theName)
    {
        return Boolean.parseBoolean(getString(theNode, theName));
    }

    /**
     * @return the values of the child element with the name, as floatArrayToString writes
     *         them, or null if there is none.
     */
    public static float[] getFloatArray(Node theNode, String theName)
    {
        String aText = getString(theNode, theName);
        if (aText == null)
        {
            return null;
        }
        if (aText.isEmpty())
        {
            return new float[0];
        }
        String[] aValues = aText.split(ARRAY_SEPARATOR);
        float[] anArray = new float[aValues.length];
        for (int i = 0; i < aValues.length; i++)
        {
            anArray[i] = Float.parseFloat(aValues[i].trim());
        }
        return anArray;
    }

    /**
     * @return the values separated by commas, e.g. "1.0,2.5".
     */
    public static String floatArrayToString(float[] theArray)
    {
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < theArray.length; i++)
        {
            aBuffer.append(i > 0 ? ARRAY_SEPARATOR : "").append(theArray[i]);
        }
        return aBuffer.toString();
    }

    /**
     * @return the values separated by commas, e.g. "1,2".
     */
    public static String intArrayToString(int[] theArray)
    {
        StringBuilder aBuffer = new StringBuilder();
        for (int i = 0; i < theArray.length; i++)
        {
            aBuffer.append(i > 0 ? ARRAY_SEPARATOR : "").append(theArray[i]);
        }
        return aBuffer.toString();
    }

    /**
     * @return the point of the element's X and Y attributes, or null for null.
     */
    public static Point getPoint(Node theNode)
    {
        return theNode == null ? null : new Point(getIntAttribute(theNode, "X"), getIntAttribute(theNode, "Y"));
    }

    /**
     * @return the point of the X and Y attributes of the child element with the name, or null.
     */
    public static Point2D getPoint2D(Node theNode, String theName)
    {
        Node aNode = findSingleChildElement(theNode, theName);
        return aNode == null ? null
            : new Point2D.Double(getDoubleAttribute(aNode, "X"), getDoubleAttribute(aNode, "Y"));
    }

    /**
     * @return the point of the element's X, Y and Z attributes, or null for null.
     */
    public static Point3D get3DPoint(Node theNode)
    {
        return theNode == null ? null
            : new Point3D(getDoubleAttribute(theNode, "X"), getDoubleAttribute(theNode, "Y"), getDoubleAttribute(theNode, "Z"));
    }

    /**
     * @return the vector of the element's X, Y and Z attributes, or null for null.
     */
    public static VECTOR3D getVECTOR3DPoint(Node theNode)
    {
        return theNode == null ? null
            : new VECTOR3D(getDoubleAttribute(theNode, "X"), getDoubleAttribute(theNode, "Y"), getDoubleAttribute(theNode, "Z"));
    }

    /**
     * @return the plane of the element's A, B, C and D attributes, or null for null.
     */
    public static PLANEEQF getPlaneEquation(Node theNode)
    {
        return theNode == null ? null
            : new PLANEEQF((float) getDoubleAttribute(theNode, "A"), (float) getDoubleAttribute(theNode, "B"),
                (float) getDoubleAttribute(theNode, "C"), (float) getDoubleAttribute(theNode, "D"));
    }

    /**
     * @return the rectangle of the element's X, Y, WIDTH and HEIGHT attributes, or null for null.
     */
    public static Rectangle getRectangle(Node theNode)
    {
        return theNode == null ? null : new Rectangle(getIntAttribute(theNode, "X"), getIntAttribute(theNode, "Y"),
            getIntAttribute(theNode, "WIDTH"), getIntAttribute(theNode, "HEIGHT"));
    }

    /**
     * @return the ellipse of the element's X, Y, WIDTH and HEIGHT attributes, or null for null.
     */
    public static Ellipse2D.Float getEllipse2DFloat(Node theNode)
    {
        return theNode == null ? null : new Ellipse2D.Float((float) getDoubleAttribute(theNode, "X"),
            (float) getDoubleAttribute(theNode, "Y"), (float) getDoubleAttribute(theNode, "WIDTH"),
            (float) getDoubleAttribute(theNode, "HEIGHT"));
    }

    /**
     * @return the size of the element's WIDTH and HEIGHT attributes, or null for null.
     */
    public static Dimension getDimension(Node theNode)
    {
        return theNode == null ? null
            : new Dimension((int) getDoubleAttribute(theNode, "WIDTH"), (int) getDoubleAttribute(theNode, "HEIGHT"));
    }

    /**
     * @return the polygon of the element's NPOINTS attribute and its X and Y coordinate lists,
     *         or null for null.
     */
    public static Polygon getPolygon(Node theNode)
    {
        if (theNode == null)
        {
            return null;
        }
        int aCount = getIntAttribute(theNode, "NPOINTS");
        String[] anXs = getAttribute(theNode, "X").split(ARRAY_SEPARATOR);
        String[] aYs = getAttribute(theNode, "Y").split(ARRAY_SEPARATOR);
        Polygon aPolygon = new Polygon();
        for (int i = 0; i < aCount; i++)
        {
            aPolygon.addPoint(Integer.parseInt(anXs[i].trim()), Integer.parseInt(aYs[i].trim()));
        }
        return aPolygon;
    }

    /**
     * @return the color of the element's X, Y and Z attributes, or null for null.
     */
    public static CIELabColor getCIELabColor(Node theNode)
    {
        return theNode == null ? null
            : new CIELabColor(getIntAttribute(theNode, "X"), getIntAttribute(theNode, "Y"), getIntAttribute(theNode, "Z"));
    }

    /**
     * @return the font of the element's FontName, FontStyle and FontSize attributes, or null for null.
     */
    public static Font getFont(Node theNode)
    {
        return theNode == null ? null : new Font(getAttribute(theNode, "FontName"), getIntAttribute(theNode, "FontStyle"),
            getIntAttribute(theNode, "FontSize"));
    }

    /**
     * @return the date in DATE_FORMAT.
     */
    public static String formatDate(Date theDate)
    {
        return new SimpleDateFormat(DATE_FORMAT).format(theDate);
    }

    /**
     * @return the date of text in DATE_FORMAT, or null if it isn't one.
     */
    public static Date getDate(String theText)
    {
        try
        {
            return new SimpleDateFormat(DATE_FORMAT).parse(theText);
        }
        catch (ParseException anException)
        {
            itsLogger.warn("Not a date: " + theText);
            return null;
        }
    }

    /**
     * Parses the stream and has the object read the element named by its getNodeName(): the
     * document element, or else the first element of that name within it.
     *
     * @return whether the stream was parsed and the element found.
     */
    public static boolean parseXmlStream(InputStream theStream, XMLObject theObject)
    {
        try
        {
            Element aRoot = parse(theStream).getDocumentElement();
            Node aNode = aRoot;
            if (!theObject.getNodeName().equals(aRoot.getNodeName()))
            {
                aNode = aRoot.getElementsByTagName(theObject.getNodeName()).item(0);
            }
            if (aNode == null)
            {
                return false;
            }
            theObject.readXML(aNode);
            return true;
        }
        catch (Exception anException)
        {
            itsLogger.error("Unable to parse the XML stream", anException);
            return false;
        }
    }

    /**
     * @return the elements with the name in the XML of the stream, or null if it can't be parsed.
     */
    public static NodeList getNodeFromStream(InputStream theStream, String theName)
    {
        try
        {
            return parse(theStream).getElementsByTagName(theName);
        }
        catch (Exception anException)
        {
            itsLogger.error("Unable to parse the XML stream", anException);
            return null;
        }
    }

    /**
     * @return the XML text of the node, without an XML declaration.
     */
    public static String serialize(Node theNode) throws IOException
    {
        try
        {
            Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
            aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter aWriter = new StringWriter();
            aTransformer.transform(new DOMSource(theNode), new StreamResult(aWriter));
            return aWriter.toString();
        }
        catch (TransformerException anException)
        {
            throw new IOException("Unable to serialize the XML node", anException);
        }
    }

    /**
     * @return the XML text that the object writes.
     */
    public static String serialize(XMLObject theObject) throws IOException
    {
        ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        XMLPrintStream aStream = new XMLPrintStream(aBytes, false, StandardCharsets.UTF_8.name());
        theObject.writeXML(aStream);
        aStream.flush();
        if (aStream.checkError())
        {
            throw new IOException("Unable to serialize " + theObject.getNodeName());
        }
        return aBytes.toString(StandardCharsets.UTF_8.name());
    }

    private static Document parse(InputStream theStream) throws Exception
    {
        DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
        aFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        aFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        aFactory.setXIncludeAware(false);
        return aFactory.newDocumentBuilder().parse(theStream);
    }

    private static String getAttribute(Node theNode, String theName)
    {
        return ((Element) theNode).getAttribute(theName).trim();
    }

    private static int getIntAttribute(Node theNode, String theName)
    {
        return Integer.parseInt(getAttribute(theNode, theName));
    }

    private static double getDoubleAttribute(Node theNode, String theName)
    {
        return Double.parseDouble(getAttribute(theNode, theName));
    }
}
