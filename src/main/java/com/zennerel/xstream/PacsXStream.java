package com.zennerel.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.zennerel.service.MergePacsTrustedTypes;

import java.awt.geom.Point2D;

/**
 * An XStream that un-marshals, besides XStream's own default types (primitives, strings,
 * the java.util collections, Properties and the like), only the program's own classes, the
 * points of java.awt.geom.Point2D.Double and the Merge PACS trusted types of the property
 * PacsXStream.AllowTrustedTypes.FullNames. Callers alias and omit fields as with any XStream.
 */
public class PacsXStream extends XStream
{
    /** The trusted types property listing the classes that PacsXStream may create. */
    public static final String TRUSTED_FULL_NAMES = "PacsXStream.AllowTrustedTypes.FullNames";

    /** The packages of the program's own classes. */
    private static final String[] OWN_PACKAGES = {"com.torvodor.**", "com.zennerel.**"};

    public PacsXStream()
    {
        super();
        allowTypesByWildcard(OWN_PACKAGES);
        allowTypes(MergePacsTrustedTypes.getInstance().getTrustedApplicationTypes(TRUSTED_FULL_NAMES));
        allowTypes(new Class[] {Point2D.Double.class});
        // A point (a series' slice position indicator location) is written as "x,y": XStream has
        // no converter of its own for it and can't reach its fields where java.awt.geom isn't open.
        registerConverter(new AbstractSingleValueConverter()
        {
            public boolean canConvert(@SuppressWarnings("rawtypes") Class theType)
            {
                return theType == Point2D.Double.class;
            }

            public String toString(Object thePoint)
            {
                return ((Point2D) thePoint).getX() + "," + ((Point2D) thePoint).getY();
            }

            public Object fromString(String theText)
            {
                String[] aCoordinates = theText.split(",");
                return new Point2D.Double(Double.parseDouble(aCoordinates[0]), Double.parseDouble(aCoordinates[1]));
            }
        });
    }
}
