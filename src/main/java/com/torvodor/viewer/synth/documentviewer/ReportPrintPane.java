package com.torvodor.viewer.synth.documentviewer;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.text.View;

import org.apache.log4j.Logger;

/**
 * Provides the print feature for the viewer pane.
 *
 */
public class ReportPrintPane extends PrintPane
{
    private static final long serialVersionUID = 1L;

    /**
     * When true, pages wider than the printable width are scaled down. Narrower content is never
     * scaled up.
     */
    protected boolean isScaleWidthToFit = true;

    private static Logger itsLogger = Logger.getLogger(ReportPrintPane.class);

    /**
     * Prints the contents of the viewer pane.
     */
    public void printViewerPane()
    {
        PageFormat aPageFormat = new PageFormat();

        // Get a PrinterJob
        PrinterJob aPrinterJob = PrinterJob.getPrinterJob();
        
        // Printing happens only if the user confirms the dialog; cancelling does nothing.
        if(aPrinterJob.printDialog())
        {
        // Specify the object to print
            aPrinterJob.setPrintable(this, aPageFormat);
        
        try
            {
                // Print it
                aPrinterJob.print();
            }
        catch( PrinterException theException )
        {
                // Resets paging state so the next print starts at offset 0. A current page of -1
                // makes page 0 count as new.
                itsPageStartY = 0;
                itsPageEndY = 0;
                itsCurrentPage = -1;
                itsLogger.error("Error while printing.", theException);
        }
    }
    }

    /**
     * @param theGraphics The graphics context into which the page must be
     * rendered
     * @param thePageFormat The size and orientation of the page container to be
     * rendered
     * @param thePageIndex The index of the page to be rendered
     * @return PAGE_EXISTS if the page is rendered successfully; NO_SUCH_PAGE
     * if theIndex is not a valid page number
     * @throws PrinterException Thrown to indicate an error occurred while
     * printing
     */
    public int print( Graphics theGraphics, PageFormat thePageFormat, int thePageIndex ) 
        throws PrinterException
    {
        double aScale = 1;
        
        Graphics2D aGraphics2D = (Graphics2D)theGraphics;
        
        aGraphics2D.setFont(new Font("Times New Roman", Font.PLAIN, 12));
        
        // Lays the pane out at the printable width with unbounded height, so all content wraps to
        // page width.
        setSize( (int)thePageFormat.getImageableWidth(), Integer.MAX_VALUE );
        validate();

        View aRootView = getUI().getRootView( this );

        if( isScaleWidthToFit  && (getMinimumSize().getWidth() > thePageFormat.getImageableWidth()))
        {
            // A minimum width of 600 on a 468-wide printable area gives a scale of 0.78.
            aScale = thePageFormat.getImageableWidth() / getMinimumSize().getWidth();
            aGraphics2D.scale(aScale, aScale );
        }

        // The graphics is already scaled, so the clip is divided by the scale to cover the
        // printable area in unscaled units.
        aGraphics2D.setClip(
                    (int)(thePageFormat.getImageableX()/aScale ),
                    (int)(thePageFormat.getImageableY()/aScale ),
                    (int)(thePageFormat.getImageableWidth()/aScale ),
                    (int)(thePageFormat.getImageableHeight()/aScale ));

        // Check if we are on a new page. If we are, move to next location.
        if(thePageIndex > itsCurrentPage)
        {
            // Save the last pages starting location.
            itsCurrentPage = thePageIndex;
            itsPageStartY += itsPageEndY;
            itsPageEndY = aGraphics2D.getClipBounds().getHeight();
        }

        aGraphics2D.translate( aGraphics2D.getClipBounds().getX(), aGraphics2D.getClipBounds().getY() );

        // Create a rectangle with x,y starting position (of next page)
        // and panel width. THe height is so large that the view.paint()
        // method will paint the remaining vertical portion of panel. The
        // Clipping will manage the output to Printer device.
        Rectangle allocation = new Rectangle(0, (int)-itsPageStartY, (int)getMinimumSize().getWidth(), (int)getPreferredSize().getHeight());
        // The page number goes 100 pixels from the right and 5 above the bottom of the clip.
        aGraphics2D.drawString("Page: " + (thePageIndex+1) + "",aGraphics2D.getClipBounds().width-100,aGraphics2D.getClipBounds().height-5);
        
        // Read about the Clipping and View concepts in AWT and Swing elsewhere
        if(printView(aGraphics2D, allocation, aRootView))
        {
            return PAGE_EXISTS;
        }
        else
        {
            // No more content: reset paging state so a later print starts from the top.
            itsPageStartY = 0;
            itsPageEndY = 0;
            itsCurrentPage = -1;

            return NO_SUCH_PAGE;
        }
    }
}
