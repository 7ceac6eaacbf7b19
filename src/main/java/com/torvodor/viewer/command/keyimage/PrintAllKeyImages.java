/*
 * Prints every key image of a key image window, one per page, each under a two-column header of
 * patient and study details, and then records the print as an event on the server. execute
 * collects the sibling windows and the frame count, then hands an anonymous Printable to a
 * PrinterJob. The job calls print once per page index; each call renders that window's image
 * through ViewerFileRenderer, gathers the header strings and passes them to renderImage.
 * renderImage sizes the header with getHeadderTitleWidth before drawing, so the image starts below
 * the taller column. logPrintEventToServer runs only after print returns normally.
 */
package com.torvodor.viewer.command.keyimage;

import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * getMenuItem exposes the command, and execute does the printing for the window it was opened
 * from.
 */
public class PrintAllKeyImages extends KeyImageCommandAdapter {

	/** A local itsLogger for this class. */
	private static Logger itsLogger = Logger.getLogger(PrintAllKeyImages.class);

	/**
	 * Titles are drawn in the plain font and values in the bold one, both 10 point.
	 */
	private static final Font itsTitleFont = new Font("Dialog", Font.PLAIN, 10);
	private static final Font itsDataFont = new Font("Dialog", Font.BOLD, 10);

	/**
	 * Vertical step in points between header rows; the row count from getHeadderTitleWidth is
	 * multiplied by it to place the image.
	 */
	private static final int itsLineHeight = 12;
	private static final int itsLeftMargin = 20;      // offset from the left edge of the printable area to the header text and the image
	/**
	 * Distance from the top of the imageable area to the first header baseline; both columns start
	 * at this height.
	 */
	private static final int itsTopMargin = 40;
	private static final int itsTitleColumnSpace = 60;  // the offset from the left edge of each "column" of text to the right edge where the data tends to be printed

	@Override
	public void execute(final Object theSource) {

		// Any other source is only logged, and nothing is printed.
		if (theSource instanceof KeyImageWindow) {

			final KeyImageWindow aImageWindow = (KeyImageWindow) theSource;
			final KeyImageManager aKeyImageManager = aImageWindow.getKeyImageManager();

			// These windows are the pages, and print indexes this array by page number, so it must
			// hold at least anImageFrameCount entries, each a KeyImageWindow, or the cast fails.
			final DragAndDropWindow[] aKeyImageWindows = aImageWindow.getOwner().getWindows();

			final int anImageFrameCount = aKeyImageManager.getImageFrameCount();  // local variable used by inner class and must be final so I can not use a class variable in its place.

			// The study found here is used only for the server log after printing; each page looks
			// up its own study.
			final ImageWindow anImageWindow = (KeyImageWindow) aKeyImageWindows[0]; // just use the first image in set to get the study information.
			
			final String aStudyInstanceUID = anImageWindow.getSeries().getStudyInstanceUID();
	        final StudyManager aStudyManager =  anImageWindow.getStudyManager();
	        final Study aStudyObj = aStudyManager.getStudy(aStudyInstanceUID);

	        /* Print the Key images set one per page. */

	        final PrinterJob printerJob = PrinterJob.getPrinterJob();
	        printerJob.setCopies(1);
	        // PrinterJob calls this for page indices 0, 1, 2 and so on until it gets NO_SUCH_PAGE,
	        // and it may ask for the same index more than once, so every call renders again from
	        // scratch.
	        printerJob.setPrintable(new Printable() {
				@Override
				public int print(Graphics theGraphics, PageFormat thePaperFormat, int thePageNum){
					
					// Each index below the frame count prints one key image; for example, 3 frames
					// give pages 0, 1 and 2.
					if (thePageNum < anImageFrameCount) {
	
						String aCode = "";
	
						final ImageWindow aSelectedImageWindow = (KeyImageWindow) aKeyImageWindows[thePageNum];
						final Image aImage = aSelectedImageWindow.getImageModel();
						final int aFrameNumber = aSelectedImageWindow.getImageFrameNumber();
	
						final ReadOnlyImageSet aImageSet = aSelectedImageWindow.getSeriesWindow().getImageSet();
	
						final String aStudyInstanceUID = aSelectedImageWindow.getSeries().getStudyInstanceUID();
				        final StudyManager aStudyManager =  aSelectedImageWindow.getStudyManager();
				        final Study aStudy = aStudyManager.getStudy(aStudyInstanceUID);
	
						ViewerFileRenderer aRenderer = null;
						try {
	
							aRenderer = new ViewerFileRenderer(aSelectedImageWindow);
	
							// The image is scaled later in renderImage, and the renderer is
							// released in the finally block however this block exits.
							final BufferedImage renderedImage = aRenderer.getRenderedImage(1);
	
							final String aPatientName = ClientDisplayUtils.formatDICOMPersonName(aStudy.getPatientName(), false);

							// The numeric study ID becomes a dashed code; for example, 12345 gives
							// 000-0012-345.
							aCode = getFormattedStudyId(Integer.toString(aStudy.getID()));

							final String aPatientID = ClientDisplayUtils.getTextField(aStudy, "PatientMRN");
							final String aPatientBirthDate = ClientDisplayUtils.getTextField(aStudy, "PatientBirthdate");
							final String aReferPhysician = ClientDisplayUtils.getTextField(aStudy, "ReferPhysician");
							final String anAccessionNumber = ClientDisplayUtils.getTextField(aStudy, "AccessionNumber");
							final String aStudyDate = ClientDisplayUtils.getTextField(aStudy, "StudyDate");
							
							final String anImageNumber = ClientDisplayUtils.getTextField(aStudy, aImageSet, "ImageNumber", aImage, aFrameNumber);
							final String aSeriesDescription = ClientDisplayUtils.getTextField(aStudy, aImageSet, "SeriesDescription", aImage, aFrameNumber);
	
							final String aStudyTime = ClientDisplayUtils.getTextField(aStudy, aImageSet, "StudyTime", aImage, aFrameNumber);
	
							// add all the strings in a string array
							final String[] aLeftDisplayTitle = {"Name:", "MRN:", "DOB:", "Code:", "Ref. Phys:"};
							final String[] aLeftDisplayData = {aPatientName, aPatientID, aPatientBirthDate,	aCode, aReferPhysician};
	
							final String[] aRightDisplayTitle = {"Acc:", "Time:", "Series:", "Image:"};
							// The date and time share one row of the right column, joined by a
							// comma.
							final String[] aRightDisplayData = {anAccessionNumber,	aStudyDate + " , " + aStudyTime, aSeriesDescription, anImageNumber};
	
							// Titles and values are paired by index, and renderImage loops over
							// the title arrays, so each data array must be at least as long as its
							// title array.
							renderImage(theGraphics, thePaperFormat, thePageNum,renderedImage, aLeftDisplayTitle, aLeftDisplayData, aRightDisplayTitle, aRightDisplayData);									

						} catch (final IOException theException) {
							itsLogger.error(" Error while printing the image.", theException);
							// Errors are only logged and the page is still reported as existing,
							// so the job carries on with whatever was drawn.
							return PAGE_EXISTS;
						} catch (final Exception theException) {
							itsLogger.error(" Error while printing the image.", theException);
							return PAGE_EXISTS;
						} finally {
							if (aRenderer != null) {
								aRenderer.freeInstance();
							}
						} 
						return PAGE_EXISTS;
					}
					else if(thePageNum > anImageFrameCount) return NO_SUCH_PAGE;
					return thePageNum;
			     }
		    });
	
	        // If the print dialog is cancelled, the command ends without printing or logging.
	        if (! printerJob.printDialog())	return;
	
	        try{
				// A PrinterException thrown here skips the server log below.
				printerJob.print();
			    // record the print on the server
			    logPrintEventToServer(aStudyObj,anImageFrameCount);	
			} catch(final PrinterException theException){
			    itsLogger.error(" Error while printing the image.", theException);
			} 
		}  else  {
			itsLogger.error("Unable to print, the source got is not a Key Image Window");
		}
	  
	  }
	
	/**
	 * Builds a NonDICOMViewerPrintEvent tagged with the login user name and client IP for the
	 * server root URL, then logs it with the study data and the number of images printed.
	 */
	private void logPrintEventToServer(final Study theStudy, final int theNumberOfImages) {
		
		// create custom event for key image print
		final String theEventSource = "Key Image Print";
		final TorvodorEvent torvodorEvent = 
			new TorvodorEvent(
					5700,
					Event.Events.NonDICOMViewerPrintEvent.getEventName(), 
					Event.Events.NonDICOMViewerPrintEvent.getEventName(), 
					"Study",
					theEventSource,
					ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()), 
					ClientDisplayUtils.getClientIP(),
					ViewerApplication.getServerRootURL());
		
		// log event with data from the particular study being printed
		torvodorEvent.logNonDicomViewerPrintEvent(
				getEventDataForLog(theStudy), 
				1, 
				theNumberOfImages, 
				null);		
		
	}
	
	/**
	 * Builds the event data object passed to the print event log.
	 * 
	 * @return TorvodorEventData parameter object.
	 */
	private TorvodorEventData getEventDataForLog(final Study theStudy) {
		// A null study yields an event data object with no fields set.
		final TorvodorEventData anEventData = new TorvodorEventData();
		if (theStudy != null) {
			anEventData.setAccessionNumber(theStudy.getAccessionNumber());
			anEventData.setModality(theStudy.getModality());
			anEventData.setPatientID(theStudy.getPatientID());
			anEventData.setPatientName(theStudy.getPatientName());
			anEventData.setPtIDIssuer(theStudy.getPtIDIssuer());
			anEventData.setReferPhysician(theStudy.getReferPhysician());
			// The series UID is not taken from the study; it is set to an empty string.
			anEventData.setSeriesInstanceUID("");
			anEventData.setStudyDate(theStudy.getStudyDate());
			anEventData.setStudyDescription(theStudy.getStudyDescription());
			anEventData.setStudyInstanceUID(theStudy.getStudyInstanceUID());
			anEventData.setStudyTime(theStudy.getStudyTime());
		}
		
		return anEventData;
	}
	 
    @Override
    public JMenuItem[] getMenuItem(final Object source) {
		// A single menu item whose listener carries the source, so execute receives the window the
		// menu was opened from.
		JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Print All Key Images");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

    /**
     * Draws one page: a scaled image below a two-column header. The left column starts at the
     * imageable left plus itsLeftMargin, and the right column starts half the imageable width
     * further on. The header height is worked out first, so the separator line and the image sit
     * under the taller column. The image is drawn next, then the header text.
     */
    public void renderImage(final Graphics theGraphics, final PageFormat thePaperFormat, final int thePageNum, final BufferedImage renderedImage, final String[] theLeftDisplayTitle, final String[] theLeftDisplayData, final String[] theRightDisplayTitle, final String[] theRightDisplayData) {
		
		final int aX = (int) thePaperFormat.getImageableX() + itsLeftMargin;
		int aY = (int) thePaperFormat.getImageableY() + itsTopMargin;
		
		// String widths are measured with the font the Graphics holds on entry, not with the title
		// or data fonts set later.
		final FontMetrics aFontMatrics = theGraphics.getFontMetrics(theGraphics.getFont());
		// Width left for data in each column. For example, with imageable width 468 the width is
		// 234 - 80 = 154.
		final int aAvailableWidth = (int)thePaperFormat.getImageableWidth()/2 - (itsLeftMargin + itsTitleColumnSpace);
		
		// grab the max number of lines that the header will consume
		final int aDrawImageYPosition = (int) thePaperFormat.getImageableY() + (getHeadderTitleWidth(aAvailableWidth,
				theLeftDisplayData, theRightDisplayData, aFontMatrics) + 1)
				* itsLineHeight + itsTopMargin;

		// ***** put an horizontal line here and increase the y position a bit *****
		theGraphics.drawLine(aX, aDrawImageYPosition + 6,(int) thePaperFormat.getImageableWidth() - itsLeftMargin, aDrawImageYPosition + 6);
		
	 	// aDrawImageYPosition is imageableY plus (rows + 1) * 12 plus 40. For example, 5 rows at
	 	// imageableY 72 give 72 + 72 + 40 = 184, so the rule is drawn at 190 and the image top at
	 	// 196.
	 	final int aPaperWidth = (int) thePaperFormat.getImageableWidth() - itsLeftMargin;
	 	final int aPaperHeight = (int) (thePaperFormat.getImageableY() + thePaperFormat.getImageableHeight()) - (aDrawImageYPosition + 12);
	 	
	 	final double aImageWidth = renderedImage.getWidth();
	 	final double aImageHeight = renderedImage.getHeight();
	 	
	 	// Taking the smaller ratio keeps the aspect ratio and fits both ways. For example, an
	 	// imageable width of 468 and height of 648 with the image top at 196 give 428 / 512 =
	 	// 0.836 against 524 / 512 = 1.02 for a 512x512 image, so it prints at 428 by 428.
	 	final double aRatioWidth = (aPaperWidth - itsLeftMargin)/ aImageWidth;
	 	final double aRatioHeight = aPaperHeight / aImageHeight;
	 	final double aRatio = Math.min(aRatioWidth, aRatioHeight);
	 	
		final int aPrintWidth =  ((int) Math.round(aRatio * aImageWidth));
	 	final int aPrintHeight =  ((int) Math.round(aRatio * aImageHeight));
	 	
		theGraphics.drawImage(renderedImage, aX,
				(aDrawImageYPosition + 12), aPrintWidth, aPrintHeight, null);
		
		// ******* put the left header information here ********
		for (int aIndex = 0; aIndex < theLeftDisplayTitle.length; aIndex++) {
			// The title goes at the column's left edge, and the value goes itsTitleColumnSpace
			// further right.
			theGraphics.setFont(itsTitleFont);
		    theGraphics.drawString(theLeftDisplayTitle[aIndex], aX, aY);
		    theGraphics.setFont(itsDataFont);
		    
		    final int aStringWidth = aFontMatrics.stringWidth(theLeftDisplayData[aIndex]);
		    // A value at least as wide as aAvailableWidth is cut into splits + 1 pieces of equal
		    // character count, and the last piece takes any remainder. For example, a width of 400
		    // against 154 gives 2 splits, so a 30-character value prints as three 10-character
		    // lines.
		    if (aStringWidth >= aAvailableWidth) {
		        // split it over several lines
		        final int aNumberOfSplits = (int) Math.floor(aStringWidth / aAvailableWidth);
		        String aTemp = theLeftDisplayData[aIndex];
		        final int aSubStringLength = aTemp.length() / (aNumberOfSplits + 1);
		
		        for (int aSubIndex = 0; aSubIndex <= aNumberOfSplits; aSubIndex++) {
		            if (aSubIndex != aNumberOfSplits) {
		                theGraphics.drawString(aTemp.substring(0, aSubStringLength), aX + itsTitleColumnSpace, aY);
		                if (aTemp.length() > aSubStringLength) {
		                    aTemp = aTemp.substring(aSubStringLength);
		                } else {
		                    aTemp = "";
		                }
		                aY += itsLineHeight;
		            } else {
		                theGraphics.drawString(aTemp.substring(0), aX + itsTitleColumnSpace, aY);
		                aY += itsLineHeight;
		            }
		        }
		    } else {
		        theGraphics.drawString(theLeftDisplayData[aIndex], aX + itsTitleColumnSpace, aY);
		    }
		    // Every row adds one more line height, so a wrapped value uses splits + 2 line
		    // heights, the count getHeadderTitleWidth assumes.
		    aY = aY + itsLineHeight;
		}
		
		// ******* put the right header information here ********

		// *** move to the right 
		final int aX1 = aX + (int)thePaperFormat.getImageableWidth()/2;
		// The right column starts again at the top margin, beside the left one.
		aY = (int) thePaperFormat.getImageableY() + itsTopMargin;
		
		for (int aIndex = 0; aIndex < theRightDisplayTitle.length; aIndex++) {
			theGraphics.setFont(itsTitleFont);
		    theGraphics.drawString(theRightDisplayTitle[aIndex], aX1, aY);
		    theGraphics.setFont(itsDataFont);
		    
		    final int aStringWidth = aFontMatrics.stringWidth(theRightDisplayData[aIndex]);
		    // The right column wraps the same way as the left, against the same available width.
		    if (aStringWidth >= aAvailableWidth) {
		        // split it over several lines
		        final int aNumberOfSplits = (int) Math.floor(aStringWidth / aAvailableWidth);
		        String aTemp = theRightDisplayData[aIndex];
		        final int aSubStringLength = aTemp.length() / (aNumberOfSplits + 1);
		
		        for (int aSubIndex = 0; aSubIndex <= aNumberOfSplits; aSubIndex++) {
		            if (aSubIndex != aNumberOfSplits) {
		                theGraphics.drawString(aTemp.substring(0, aSubStringLength), aX1 + itsTitleColumnSpace, aY);
		                if (aTemp.length() > aSubStringLength) {
		                    aTemp = aTemp.substring(aSubStringLength);
		                } else {
		                    aTemp = "";
		                }
		                aY += itsLineHeight;
		            } else {
		                theGraphics.drawString(aTemp.substring(0), aX1 + itsTitleColumnSpace, aY);
		                aY += itsLineHeight;
		            }
		        }
		    } else {
		        theGraphics.drawString(theRightDisplayData[aIndex], aX1 + itsTitleColumnSpace, aY);
		    }
		    aY = aY + itsLineHeight;
		}
    }
    
    /**
     * Pads the ID with leading zeros to ten characters, then inserts dashes at the third and
     * seventh positions. The later position is inserted first so the earlier insert does not shift
     * it. For example, 12345 becomes 0000012345, then 0000012-345, then 000-0012-345. IDs longer
     * than ten characters are neither padded nor cut.
     */
    public String getFormattedStudyId(final String theCode) {
		String aStudyID = theCode;
		final StringBuffer aBuffer = new StringBuffer(16);
		final int aLeadingBlanks = 10 - aStudyID.length();
		
		for (int aIndex = 0; aIndex < aLeadingBlanks; aIndex++) {
		    aBuffer.append("0");
		}
		aBuffer.append(aStudyID);
		
		aBuffer.insert(7, "-");
		aBuffer.insert(3, "-");
		
		return aBuffer.toString();
    }
       
    /**
     * Returns the header height in rows, the larger of the two columns' counts. A value narrower
     * than theAvailableWidth counts one row, and a wider one counts splits + 2 to match the
     * wrapping in renderImage. For example, five short left values and four short right values
     * give 5.
     */
    private int getHeadderTitleWidth(final int theAvailableWidth, final String[] theLeftData, final String[] theRightData,
		    final FontMetrics theFontMatrics){
		  int aLeftDataYPosition = 0;
		  int aRightDataYPosition = 0;
		  for (int aIndex = 0; aIndex < theLeftData.length; aIndex++) {
		      final int aStringWidth = theFontMatrics.stringWidth(theLeftData[aIndex]);
		      if (aStringWidth >= theAvailableWidth) {
		          final int aNumberOfSplits = (int) Math.floor(aStringWidth / theAvailableWidth);
		          aLeftDataYPosition += aNumberOfSplits + 2;
		      } else {
		          aLeftDataYPosition++;
		      }
		  }
		
		  for (int aIndex = 0; aIndex < theRightData.length; aIndex++) {
		      final int aStringWidth = theFontMatrics.stringWidth(theRightData[aIndex]);
		      if (aStringWidth >= theAvailableWidth) {
		          final int aNumberOfSplits = (int) Math.floor(aStringWidth / theAvailableWidth);
		          aRightDataYPosition += aNumberOfSplits + 2;
		      } else {
		          aRightDataYPosition++;
		      }
		  }
		  return Math.max(aLeftDataYPosition, aRightDataYPosition);
    }
    
}
