package com.torvodor.presentation.xml;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.renderer.presentation.CIELabColor;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.XMLUtils;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p> XMLPrintStream Extends PrintStream</p>
 *
 * <p>Title: XML PrintStream</p>
 *
 * <p>Description: Uses a filename, file, or outputstream as
 * the base for printing elements to the stream.  Methods printElement output
 * values either between opening and closing XML tags or as attributes of
 * an empty element.</p>
 */
public class XMLPrintStream
        extends PrintStream
{

    /**
     * XMLPrintStream
     *
     * @param file File
     * @throws FileNotFoundException
     */
    public XMLPrintStream(File file)
        throws FileNotFoundException
    {
        // PrintStream reports write failures through checkError() rather than by throwing, so none
        // of the printElement methods signal I/O errors to their callers.
        super(file);
    }


    /**
     * XMLPrintStream
     *
     * @param file File
     * @param csn String
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public XMLPrintStream(File file, String csn)
        throws FileNotFoundException, UnsupportedEncodingException
    {
        super(file, csn);
    }


    /**
     * XMLPrintStream
     *
     * @param out OutputStream
     * @param autoFlush boolean
     * @param encoding String
     * @throws UnsupportedEncodingException
     */
    public XMLPrintStream(OutputStream out, boolean autoFlush, String encoding)
        throws UnsupportedEncodingException
    {
        // With autoFlush true, every println issued by the printElement methods flushes the
        // underlying stream.
        super(out, autoFlush, encoding);
    }


    /**
     * XMLPrintStream
     *
     * @param out OutputStream
     * @param autoFlush boolean
     */
    public XMLPrintStream(OutputStream out, boolean autoFlush)
    {
        super(out, autoFlush);
    }


    /**
     * XMLPrintStream
     *
     * @param out OutputStream
     */
    public XMLPrintStream(OutputStream out)
    {
        super(out);
    }


    /**
     * XMLPrintStream
     *
     * @param fileName String
     * @param csn String
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public XMLPrintStream(String fileName, String csn)
        throws FileNotFoundException, UnsupportedEncodingException
    {
        super(fileName, csn);
    }


    /**
     * XMLPrintStream
     *
     * @param fileName String
     * @throws FileNotFoundException
     */
    public XMLPrintStream(String fileName)
        throws FileNotFoundException
    {
        super(fileName);
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theValue String
     */
    public void printElement(String theTag, String theValue)
    {
        // A null value writes nothing at all, not even an empty element. The tag itself is not
        // escaped, so it must already be a valid element name.
        if (theValue != null)
        {
            this.println(XMLUtility.startTag(theTag));
            // The escaped value sits on its own line between the tags, so text read back from the
            // element includes the surrounding line breaks.
            this.println(NameFormatUtilities.escapeXMLCharsX(theValue));

            this.println(XMLUtility.endTag(theTag));
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue int
     */
    public void printElement(String theTag, int theTagValue)
    {
        // The primitive overloads always write, since their value can never be null, and emit text
        // content rather than attributes.
        printElement(theTag, Integer.toString(theTagValue));
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue double
     */
    public void printElement(String theTag, double theTagValue)
    {
        printElement(theTag, Double.toString(theTagValue));
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue boolean
     */
    public void printElement(String theTag, boolean theTagValue)
    {
        printElement(theTag, Boolean.toString(theTagValue));
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Point
     */
    public void printElement(String theTag, Point theTagValue)
    {
        if (theTagValue != null)
        {
            // Numeric coordinates are written unescaped as attributes of an empty element. For
            // example, Point(3, 4) gives <tag X="3"  Y="4"/>.
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.x + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.y + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Rectangle
     */
    public void printElement(String theTag, Rectangle theTagValue)
    {
        if (theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.x + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.y + "\" " +
                         "WIDTH" + "=\"" +
                         theTagValue.width + "\" " +
                         "HEIGHT" + "=\"" +
                         theTagValue.height + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue CIELabColor
     */
    public void printElement(String theTag, CIELabColor theTagValue)
    {
        if (theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.getXValue() + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.getYValue() + "\" " +
                         "Z" + "=\"" +
                         theTagValue.getZValue() + "\" />");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theFloatArray float[]
     */
    public void printElement(String theTag, float[] theFloatArray)
    {
        if (theFloatArray != null)
        {
            // The array goes out through the String overload, so it is escaped and written as text
            // between tags, unlike the attribute form used for shapes.
            String strArray = XMLUtility.floatArrayToString(theFloatArray);

            printElement(theTag, strArray);
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Ellipse2D.Float
     */
    public void printElement(String theTag, Ellipse2D.Float theTagValue)
    {
        if (theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.x + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.y + "\" " +
                         "WIDTH" + "=\"" +
                         theTagValue.width + "\" " +
                         "HEIGHT" + "=\"" +
                         theTagValue.height + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Polygon
     */
    public void printElement(String theTag, Polygon theTagValue)
    {
        if (theTagValue != null)
        {
            // The full coordinate arrays are passed, and a java.awt.Polygon's arrays can hold more
            // slots than npoints, so NPOINTS is what bounds the valid entries.
            this.println("<" + theTag + " " +
                         "NPOINTS" + "=\"" +
                         theTagValue.npoints + "\"  " +
                         "X" + "=\"" +
                         XMLUtility.intArrayToString(theTagValue.xpoints) +
                         "\" " + "Y" + "=\"" +
                         XMLUtility.intArrayToString(theTagValue.ypoints) +
                         "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Point3D
     */
    public void printElement(String theTag, Point3D theTagValue)
    {
        if (theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.x + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.y + "\" " +
                         "Z" + "=\"" +
                         theTagValue.z + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Point2D
     */
    public void printElement(String theTag, Point2D theTagValue)
    {
        if (theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.getX() + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.getY() + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Font
     */
    public void printElement(String theTag, Font theTagValue)
    {
        if (theTagValue != null)
        {
            // FontStyle is the int style bitmask of java.awt.Font, for example 3 for bold plus
            // italic. FontSize is the integer point size.
            this.println("<" + theTag + " " +
                         "FontName" + "=\"" +
                         theTagValue.getFontName() + "\"  " +
                         "FontSize" + "=\"" +
                         theTagValue.getSize() + "\" " +
                         "FontStyle" + "=\"" +
                         theTagValue.getStyle() + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue VECTOR3D
     */
    public void printElement(String theTag, VECTOR3D theTagValue)
    {
        // In this overload and the PLANEEQF and Dimension ones, a null tag also suppresses output.
        if (theTag != null && theTagValue != null)
        {
            this.println("<" + theTag + " " +
                         "X" + "=\"" +
                         theTagValue.x + "\"  " +
                         "Y" + "=\"" +
                         theTagValue.y + "\" " +
                         "Z" + "=\"" +
                         theTagValue.z + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue PLANEEQF
     */

    public void printElement(String theTag, PLANEEQF theTagValue)
    {
        if (theTag != null && theTagValue != null)
        {

            this.println("<" + theTag + " " +
                         "A" +
                         "=\"" + theTagValue.getA() + "\"  " +
                         "B" +
                         "=\"" + theTagValue.getB() + "\" " +
                         "C" +
                         "=\"" + theTagValue.getC() + "\" " +
                         "D" +
                         "=\"" + theTagValue.getD() + "\"/>");
        }
    }


    /**
     * printElement
     *
     * @param theTag String
     * @param theTagValue Dimension
     */

    public void printElement(String theTag, Dimension theTagValue)
    {
        if (theTag != null && theTagValue != null)
        {
            // Dimension.getWidth and getHeight return doubles, so a 640 by 480 size is written as
            // WIDTH="640.0"  HEIGHT="480.0".
            this.println("<" + theTag + " " +
                         "WIDTH" + "=\"" +
                         theTagValue.getWidth() + "\"  " +
                         "HEIGHT" + "=\"" +
                         theTagValue.getHeight() + "\"/>");
        }
    }


    /**
     * printElementWithAttributes
     *
     * @param theTag String
     * @param theKeyValue HashMap
     * @param includeEnd boolean
     */
    public void printElementWithAttributes(String theTag,
                                           HashMap<String,
                                           String> theKeyValue,
                                           boolean includeEnd)
    {
        // Nothing is written if either the tag or the map is null. An empty map still produces the
        // bare tag.
        if (theTag != null && theKeyValue != null)
        {
            StringBuilder element = new StringBuilder("<");
            element.append(theTag);
            element.append(" ");

            // HashMap gives no iteration order, so the same map can produce its attributes in a
            // different order between runs.
            Set<Map.Entry<String, String>> anEntrySet = theKeyValue.entrySet();

            for (Map.Entry<String, String> anEntry : anEntrySet)
            {
                // Keys go out unescaped and must already be valid attribute names. Only the values
                // are escaped.
                element.append(anEntry.getKey());
                element.append("=\"");
                element.append(XMLUtils.escapeXMLCharsX(anEntry.getValue()));
                element.append("\" ");
            }

            // With includeEnd false the element is left open, and the caller must write the
            // matching end tag itself.
            if (includeEnd)
            {
                element.append("/>");
            }
            else
            {
                element.append(">");
            }

            this.println(element.toString());
        }
    }
}
