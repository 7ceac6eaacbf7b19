package com.torvodor.viewer.synth.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

import org.apache.log4j.Logger;

/**
 * This is a generic print mechanism for printing a single component on one page.
 */
public class PrintUtilities implements Printable {

    private Component itsComponentToBePrinted;
    private String itsComponentTitle;

    /** Constructor for printing components.
     *
     * @param theComponentToBePrinted the component to be printed
     */
    public PrintUtilities(Component theComponentToBePrinted, String theTitle) {
        itsComponentToBePrinted = theComponentToBePrinted;
        itsComponentTitle = theTitle;
    }

    /**
     * This is the java method that actually does the printing.
     */
    public void print()
    {
      //Fetching the PrinterJob
      PrinterJob thePrintJob = PrinterJob.getPrinterJob();

      //Sets the Printable class to use for printing.
      thePrintJob.setPrintable(this);

      // Present the dialog to user.
      if (thePrintJob.printDialog()) {
         // Printing runs only if the user confirms the dialog. Cancelling returns silently.
         try
         {
            //executes the print job
               thePrintJob.print();
         }catch (PrinterException pe) {
            // A print failure is only logged, and the caller gets no signal.
            itsLogger.error("Error printing " + itsComponentTitle + ":" + pe);
         }
      }
   }


    /** Prints a specified Component.
     */
    @Override
    public int print(Graphics theGraphics, PageFormat thePageFormat, int thePageIndex) {
        // Only page 0 exists, so the job always stops after one page.
        if (thePageIndex > 0) {
          return  Printable.NO_SUCH_PAGE;
        } else {
            // The same Graphics object is later handed to paint(), so the translation, scaling and
            // clip set through this reference also apply to the component's drawing.
            Graphics2D the2dGrahics = (Graphics2D)theGraphics;
            // Moves the origin into the printable area so nothing is drawn in the unprintable
            // margins.
            the2dGrahics.translate(thePageFormat.getImageableX(), thePageFormat.getImageableY());

            // The on-screen size is used, so the component must already be laid out. A size of
            // zero never triggers scaling and avoids any division.
            Dimension theComponentSize = itsComponentToBePrinted.getSize();

            double thePageWidth = thePageFormat.getImageableWidth();
            double thePageHeight =  thePageFormat.getImageableHeight();
            if (theComponentSize.width > thePageWidth) {
                // The width factor is computed only when the component is wider than the page, so
                // it is always below 1.
                double theFactor = thePageWidth/theComponentSize.width ;
                // make it fit on one page when printing.
                the2dGrahics.scale(theFactor, theFactor);
                // The page sizes are converted into the scaled units so the later checks compare
                // like with like. For example, a 1200-wide component on a 600-wide page gives a
                // factor of 0.5, and the page then counts as 1200 wide.
                thePageWidth  = thePageWidth/theFactor;
                thePageHeight = thePageHeight/theFactor;
            }

            // This compares against the height already rescaled above, so a second scale compounds
            // the first.
            if (theComponentSize.height > thePageHeight) {
                double theFactor = thePageHeight/theComponentSize.height;
                // make it fit on one page when printing.
                the2dGrahics.scale(theFactor,theFactor);
                thePageWidth  = thePageWidth/theFactor;
                thePageHeight = thePageHeight/theFactor;
            }

            // center the image using translation.
            the2dGrahics.translate((thePageWidth-theComponentSize.width)/2.0,
                                   (   thePageHeight-theComponentSize.height)/2.0);

            // Draw around the image
            the2dGrahics.drawRect(-1, -1, theComponentSize.width+2, theComponentSize.height+2);

            // Put the title above it.
            the2dGrahics.drawString(itsComponentTitle, 0, -15);

            // Cliping used to clip off the  print information added above.
            the2dGrahics.setClip(1, 1, theComponentSize.width, theComponentSize.height);

            // At this point paint the image to the clipping area.
            itsComponentToBePrinted.paint(theGraphics);

            // The title is drawn at y -15, above the clip, and the border lies outside it at -1.
            // Neither is painted over by the component.
            return Printable.PAGE_EXISTS;
        }
    }

    /*****************************************************
     *  Turns off double buffering for the component's repaint manager.
     */
    public static void disableDoubleBuffering(Component theComponet) {
        // The flag is set on the repaint manager rather than on the component itself. Calls should
        // be paired with enableDoubleBuffering.
        RepaintManager currentManager = RepaintManager.currentManager(theComponet);
        currentManager.setDoubleBufferingEnabled(false);
    }

    /*****************************************************
     *  Turns on double buffering for the component's repaint manager.
     */
    public static void enableDoubleBuffering(Component theComponet) {
        RepaintManager currentManager = RepaintManager.currentManager(theComponet);
        currentManager.setDoubleBufferingEnabled(true);
    }

    /*****************************************************
     *  Prints the given component with the given title.
     */
    public static void printComponent(Component theParentComponent,
                                      String theTitle) {
        // A fresh instance is created per call, so each job carries its own component and title.
        PrintUtilities pu = new PrintUtilities(theParentComponent, theTitle);
        pu.print();
    }

    private static final Logger itsLogger = Logger.getLogger(PrintUtilities.class);
}
