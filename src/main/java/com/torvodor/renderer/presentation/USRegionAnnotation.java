/*
 * Wraps an ultrasound region sequence item as an annotation on the AM_USREGION layer, reporting
 * its bounds in image coordinates or, through an IPSOverlayInterface, in screen coordinates. No
 * geometry is stored here: each bounds query and toString reads the item's region bounds afresh.
 * Highlight changes reach listeners only when the flag really changes, and hit testing is
 * delegated to PresentationStateUtils.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.usregions.USRegionsSequenceItem;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.util.CursorManager;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class USRegionAnnotation extends Annotation
{
    /**
     * Built once when the class loads and shared by every instance; getCursor returns this same
     * object.
     */
    private static final Cursor itsCursor =
            CursorManager.getCustomCursor("cursors/LineCursor.png", 13, 13);

    private boolean m_highlight = false;
    private USRegionsSequenceItem itsRegionItem;

    public static final String AMLAYER_USREGION = "AM_USREGION";

    public USRegionAnnotation(final USRegionsSequenceItem theRegionItem)
    {
        itsRegionItem = theRegionItem;
        // An Update notification fires as soon as the item is stored; with a null item both
        // getBounds methods return null.
        notifyListener("Update");
    }

    public boolean isHighlight()
    {
        return m_highlight;
    }

    public String getLayerName()
    {
        return AMLAYER_USREGION;
    }

    @Override
    public void setHighlight(boolean highlight)
    {
        // Setting the same value again fires no Highlight event, so listeners only hear about real
        // changes.
        if (m_highlight != highlight)
        {
            m_highlight = highlight;
            notifyListener("Highlight");
        }
    }

    /**
     * return the outer bounding rectangle of the USRegion, in
     * image coordinates (not screen coordinates!)
     *
     * @return Rectangle of ultrasound region
     */
    public Rectangle getBounds()
    {
        if (itsRegionItem != null)
            return itsRegionItem.getRegionBounds();
        return null;
    }

    /**
     * Return the bounding rectangle in screen coordinates
     */
    public Rectangle getBounds(IPSOverlayInterface theIPsOverlayInterface)
    {
        // Null is returned unless both the overlay and the item exist. The image rectangle is
        // copied before conversion and the converted one copied again, so the caller gets a
        // Rectangle of its own.
        if (theIPsOverlayInterface != null && itsRegionItem != null)
        {
            // First clone the image coordinate Rectangle.
            final Rectangle rect = new Rectangle(itsRegionItem.getRegionBounds());

            // Now convert image to screen coordinates.
            final Rectangle rectagleInScreenCoordinates =
                    theIPsOverlayInterface.getRectangleInScreenCoordinates(rect);

            // Finally clone the screenCoordinate rectangle.
            return new Rectangle(rectagleInScreenCoordinates);
        }
        else
        {
            return null;
        }
    }

    public USRegionsSequenceItem getRegionItem()
    {
        if (itsRegionItem != null)
            return itsRegionItem;

        return null;
    }

    public boolean isSelected(Point currentPoint)
    {
        // The point is tested against the region's image-coordinate bounds.
        if (PresentationStateUtils.isUSRegionSelected(currentPoint,itsRegionItem.getRegionBounds()))
        {
            return true;
        }

        return false;
    }

    @Override
    public void readXML(Node theXmlNode) { }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) { }

    /**
     * Creates a new annotation for the same region item.
     */
    @Override
    public USRegionAnnotation clone()
    {
        // The clone shares the same region item but starts unhighlighted, since m_highlight is not
        // copied.
        USRegionAnnotation anUSRegion = new USRegionAnnotation(itsRegionItem);
        return anUSRegion;
    }

    @Override
    public String toString()
    {
        final StringBuffer toString = new StringBuffer();
        // With no item the result is an empty string. Otherwise bottom and right are derived:
        // bounds x=10, y=20, width=100, height=50 print Top 20, Left 10, Bottom 70, Right 110.
        if (itsRegionItem != null)
        {
            toString.append(this.getClass().getName() + " [");

            final Rectangle regionBounds = itsRegionItem.getRegionBounds();
            if (regionBounds != null)
            {
                toString.append(" Bounds - Top : " + regionBounds.y
                        + ", Left : " + regionBounds.x
                        + ", Bottom : " + (regionBounds.y + regionBounds.height)
                        + ", Right : " + (regionBounds.x + regionBounds.width));
            }
            toString.append(" " + ", Highlight   :" + m_highlight);

        }
        return toString.toString();
    }

    public Cursor getCursor()
    {
        return itsCursor;
    }
}
