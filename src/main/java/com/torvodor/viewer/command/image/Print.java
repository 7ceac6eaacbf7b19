package com.torvodor.viewer.command.image;

import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Date;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * 
 * Print command.
 * 
 */
public class Print extends ImageWindowCommandAdapter 
{

    /**
     * Logger for this class
     */
    private static Logger itsLogger = Logger.getLogger(Print.class);

    private static final Font itsTitleFont = new Font("Dialog", Font.PLAIN,
            10);

    private static final Font itsDataFont = new Font("Dialog", Font.BOLD, 10);

    private static final Font itsFooterFont = new Font("Dialog", Font.BOLD, 10);

    private static final int itsLineHeight = 12;

    private static final int itsLeftMargin = 20;

    private static final int itsTopMargin = 20;

    private static final int itsTitleColumnSpace = 60;

    private static final String PRINT_FULLPAGE = "Torvodor.Image.Print.FullPage";

    private static final String PRINT_HEADER = "Not For Diagnostic Use";

    private javax.swing.JMenuItem[] itsMenuItem = new javax.swing.JMenuItem[1];

    /**
     * Return a menuItem and register the action listener. It is registered with
     * itself so it will know the source. Precondition: the source is an
     * ImageContainer
     */
    @Override
    public javax.swing.JMenuItem[] getMenuItem(Object source) 
	{
		// add data that associates action with this command
		// make sure to do it only once
		if(itsMenuItem[0] == null)
		{
	    	itsMenuItem[0] = new javax.swing.JMenuItem("Print...");
	    	// The listener is bound to the source of the first call only. Later calls return the
	    	// same item unchanged, whatever source they pass.
	    	itsMenuItem[0].addActionListener(createActionListenerWithSource(source));
	    	// the following is always enabled
	    	itsMenuItem[0].setEnabled(true);
		}

		return itsMenuItem;
    }

    /**
     * Format footer string parts with appropriate values.
     * 
     * @param theFrameNumber
     *            frame to print.
     * @param theStudy
     * 			  Study information.
     * @param theImageSet
     * 			  Image set this image belongs to.
     * @param anImage
     * 			  Image to print.
     * @return Footer information.
     */
    public static String[] getFooter(int theFrameNumber, 
    								Study theStudy, 
									ReadOnlyImageSet theImageSet,
									Image anImage) 
	{
		// Get all the elements required for the footer
		String aFrameCount = Integer.toString(theFrameNumber + 1);

		// Patient name,in DICOM format need to be convert.
		String aPatientName = ClientDisplayUtils.formatDICOMPersonName(theStudy.getPatientName());
	
		
		String aPatientID = ClientDisplayUtils.getTextField(theStudy,
			    "PatientMRN");

		String aStudyDate = ClientDisplayUtils.getTextField(theStudy,
			    "StudyDate");

		String aIPID = ClientDisplayUtils.getTextField(theStudy,
			    "IPID");

		String aStudyDescription = ClientDisplayUtils.getTextField(
			    theStudy,
			    "StudyDescription");

		String aImageNumber = ClientDisplayUtils.getTextField(theStudy,
				theImageSet, "ImageNumber", anImage, theFrameNumber);

		String aSeriesNumber = ClientDisplayUtils.getTextField(theStudy,
				theImageSet, "SeriesNumber", anImage, theFrameNumber);

		// Today's date is formatted the DICOM way and then reformatted with the viewer's default
		// date pattern.
		String aPrintedDate = DICOMDateFormat.format(DICOMDateFormat
				.format(new Date()), UIUtilities.getDefaultDateFormat());

		// Strings which hold all footer information.
		String aFooterPart1 = "Patient: " + aPatientName 
				+ "  ID: "
				+ aPatientID 
				+ "  Study Date: "
				+ aStudyDate
				+ "  IPID: " 
				+ aIPID
				+ "  Study: "
				+ aStudyDescription;
	
		// The frame number arrives 0-based and is shown 1-based, so frame 0 prints as "Frame: 1".
		String aFooterPart2 = "Series: " + aSeriesNumber 
				+ "  Image: "
				+ aImageNumber 
				+ "  Frame: "
				+ aFrameCount
				+ "  Printed: " 
				+ aPrintedDate;
		
		// Renderers read exactly these two entries and draw entry 0 above entry 1.
		String[] aFooterInformation = { aFooterPart1, aFooterPart2 };
		return aFooterInformation;
    }

    /**
     * Show the print dialog.
     * 
     * @param theSource
     *            object which invoked the command.
     */
    @Override
    public void execute(final Object theSource) 
	{
		// Get all the current selected component.
		final ImageWindow aSelectedImageWindow = findImageWindow(theSource);
		// These lookups sit outside the try, so their exceptions are not caught by the handlers
		// below.
		final Image aImage = aSelectedImageWindow.getImageModel();
		final int aFrameNumber = aSelectedImageWindow.getImageFrameNumber();
		ReadOnlyImageSet aImageSet = aSelectedImageWindow.getSeriesWindow()
			.getImageSet();
		final String aStudyInstanceUID = aSelectedImageWindow.getSeries()
			.getStudyInstanceUID();
		final StudyManager aStudyManager = aSelectedImageWindow
			.getStudyManager();
		final Study aStudy = aStudyManager.getStudy(aStudyInstanceUID);

		try 
		{
			// Get all the elements required for the image information.
			// Patient name,in DICOM format need to be convert.
			String aPatientName = ClientDisplayUtils
				.formatDICOMPersonName(aStudy.getPatientName());

			String aCode = getFormattedStudyId(Integer.toString(aStudy.getID()));

			String aPatientID = ClientDisplayUtils.getTextField(aStudy,
				"PatientMRN");

			String aPatientBirthDate = ClientDisplayUtils.getTextField(
				aStudy,
				"PatientBirthdate");

			String aReferPhysician = ClientDisplayUtils.getTextField(aStudy,
				"ReferPhysician");

			String aAccessionNumber = ClientDisplayUtils.getTextField(
				aStudy,
				"AccessionNumber");

			String aStudyDate = ClientDisplayUtils.getTextField(aStudy,
				"StudyDate");

			String aImageNumber = ClientDisplayUtils.getTextField(aStudy,
				aImageSet, "ImageNumber", aImage,
				aFrameNumber);

			String aSeriesDescription = ClientDisplayUtils.getTextField(
				aStudy, aImageSet, "SeriesDescription", aImage, aFrameNumber);

			String aStudyTime = ClientDisplayUtils.getTextField(aStudy,
				aImageSet,
				"StudyTime", aImage,
				aFrameNumber);

			// Get footer Information
			final String[] aFooterInformation = getFooter(aFrameNumber,
				aStudy, aImageSet, aImage);

			// Array of Strings which holds Image Information titles of first
			// column
			final String[] aLeftDisplayTitle = {"Name:", "MRN:", "DOB:",
				"Code:", "Ref. Phys:"};

			// Array of Strings which holds Image Information of first column
			final String[] aLeftDisplayData = {aPatientName, aPatientID,
				aPatientBirthDate, aCode, aReferPhysician};

			// Array of Strings which holds Image Information titles of second
			// column
			final String[] aRightDisplayTitle = {"Acc:", "Time:", "Series:",
				"Image:"};

			// Array of Strings which holds Image Information of second column
			final String[] aRightDisplayData = {aAccessionNumber,
				aStudyDate + " , " + aStudyTime, aSeriesDescription,
				aImageNumber};

			// For printing the full page read the full page display flag from
			// the server configuration.
			String aTorvodorServerProperty = PreferenceManager.getInstance()
				.getServerConfiguration().getTorvodorServerProperty(
					PRINT_FULLPAGE, null);

			// create a printer job
			PrinterJob printerJob = PrinterJob.getPrinterJob();

			aSelectedImageWindow.getRenderer();

			// print 1 copy
			printerJob.setCopies(1);
			// Create a printable object for printing the image analogous to the java.awt.Graphics 
			printerJob.setPrintable(new Printable() 
			{
			    @Override
			    public int print(Graphics theGraphics, PageFormat thePaperFormat, int thePageNum) 
				{
					BufferedImage renderedImage = null;
					// A new renderer is made on each call and freed in finally. PrinterJob may
					// call print more than once for the same page.
					ViewerFileRenderer aRenderer = null;
					try 
					{
					    // Only one page to print
					    if (thePageNum > 0) 
						{
					    	// Everything fits on one page, so page index 0 is the only one.
					    	return Printable.NO_SUCH_PAGE;
					    }
					    // render the image using the ViewerFileRenderer
					    aRenderer = new ViewerFileRenderer(aSelectedImageWindow);
					    // if the properties set to print the full page then render the full page.

					     if (!StringUtils.isNullOrEmpty(aTorvodorServerProperty) && aTorvodorServerProperty.equalsIgnoreCase("YES")) 
						 {
					    		
						    // render the rotated image.
						    renderedImage = aRenderer.getRenderedImage(3, thePaperFormat);
						    
							// Get the non diagnostic usage printing, footer and header informations 
							// and render into the graphic as a image.
						    renderImageToFullPage(theGraphics,thePaperFormat,thePageNum,renderedImage,aLeftDisplayTitle,aLeftDisplayData,aRightDisplayTitle,
								aRightDisplayData,aFooterInformation);
	
					    } 
					    else 
						{
					    	// render the image with non diagnostic usage header information.
						    renderedImage = aRenderer.getRenderedImage(1);
						    renderImage(theGraphics, thePaperFormat,thePageNum, renderedImage,aLeftDisplayTitle, aLeftDisplayData, aRightDisplayTitle, aRightDisplayData, false, aFooterInformation);
					    }
						return Printable.PAGE_EXISTS; // Returns the integer value zero (0),
						// and the Printable.print method should now 
						//be prepared to print that page.

					} 
					catch (Exception anException)
					{
					    // Logs the exception and reports the page as missing. print() therefore
					    // returns without an exception, and the completion message and event below
					    // still follow.
					    itsLogger.error(" Error while printing the image." + anException.getMessage());
					    return Printable.NO_SUCH_PAGE;
					    // Returns the integer value one (1), 
					    //and the Printable.print method should be prepared to 
					    //allow for print being called for any other page index greater than zero (0).
					}
					finally
					{
						// Free the file renderer
						if(null != aRenderer)
						{
							aRenderer.freeInstance();
						}
					}
			    }
			});

			// show print dialog
			if (printerJob.printDialog()) 
			{
			    printerJob.print();
			    // The event goes to the server only when the viewer was not launched locally or
			    // from CD. It is sent only after the user confirmed the dialog and print()
			    // returned.
			    if (ViewerApplication.isViewerLaunchedFromLocalOrCD()) 
				{
			    	itsLogger.info("Print completed successfully for the selected image from local.");
			    } 
			    else 
				{
					itsLogger.info("Print completed successfully for the selected image from server.");
			    	
					// the viewer was launched from the server, so log an event to the server
					logPrintEventToServer(aImage);
			    }
			}
		} 
		catch (PrinterException theException) 
		{
			itsLogger.error(" Error while printing the image." + theException.getMessage());												  
		}
	    catch (Exception theException) 
		{
			itsLogger.error(" Error while printing the image." + theException.getMessage());
		}
		
    }

    /**
     * Logs the print event to the server
     * 
     * @param theImage Image clicked
     */
	private void logPrintEventToServer(Image theImage)
	{

			String theEventSource = "Print";

			TorvodorEvent torvodorEvent = 
				new TorvodorEvent(5700, 
						Event.Events.NonDICOMViewerPrintEvent.getEventName(),
						Event.Events.NonDICOMViewerPrintEvent.getEventName(), 
						"Study",
						theEventSource,			
						ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
						ClientDisplayUtils.getClientIP(),
						ViewerApplication.getServerRootURL());

			// log print event to server
			torvodorEvent.logNonDicomViewerPrintEvent(getEventDataForLog(theImage),
					1, 
					1, 
					null);     
    }

	/**
	 * Constructs the event data for logging from the study
	 * 
	 * @param theImage
	 * @return TorvodorEventData constructed from Study
	 */
	private TorvodorEventData getEventDataForLog(Image theImage)
	{
		
		TorvodorEventData anEventData = new TorvodorEventData();
		// A null image yields event data with no fields set. Otherwise the study is reached
		// through the image's owner and that owner's owner.
		if(theImage != null)
		{
			String theSeriesInstanceUID = theImage.getOwner().getSeriesInstanceUID();
			Study theStudy = theImage.getOwner().getOwner();
			anEventData.setAccessionNumber(theStudy.getAccessionNumber());
			anEventData.setModality(theStudy.getModality());
			anEventData.setPatientID(theStudy.getPatientID());
			anEventData.setPatientName(theStudy.getPatientName());
			anEventData.setPtIDIssuer(theStudy.getPtIDIssuer());
			anEventData.setReferPhysician(theStudy.getReferPhysician());
			anEventData.setSeriesInstanceUID(theSeriesInstanceUID);
			anEventData.setStudyDate(theStudy.getStudyDate());
			anEventData.setStudyDescription(theStudy.getStudyDescription());
			anEventData.setStudyInstanceUID(theStudy.getStudyInstanceUID());
			anEventData.setStudyTime(theStudy.getStudyTime());
		}
		return anEventData;
	}
	
    /**
     * Render the image with full page and with non diagnostic information.
     * 
     * @param theGraphics
     *            Printable objects.
     * @param thePaperFormat
     *            Paper format.
     * @param thePageNum
     *            Printed Page num.
     * @param renderedImage
     *            image to be printed.
     * @param theLeftDisplayTitle Array of Strings which holds Image Information
     * 				     titles of first column
     * @param theLeftDisplayData Array of Strings which holds Image Information of first
     * 						 column
     * @param theRightDisplayTitle Array of Strings which holds Image Information
     * 	 				titles of second column
     * @param theRightDisplayData Array of Strings which holds Image Information of 
     * 						second column
     * @param theFooterInformation Footer information.
     */
    protected void renderImageToFullPage(Graphics theGraphics, 
										 PageFormat thePaperFormat, 
										 int thePageNum,
										 BufferedImage renderedImage,
										 String[] theLeftDisplayTitle,
										 String[] theLeftDisplayData,
										 String[] theRightDisplayTitle,
										 String[] theRightDisplayData,
										 String[] theFooterInformation)
	{

	// With the header preference on, this draws the caption columns, the header and the footer.
	// Otherwise only the image, the header and the footer are drawn.
	if(canIncludeHeaderForPrint()){
		// includeHeaderForPrint true need to display 
		// embeded header.
		renderImage(theGraphics,thePaperFormat,thePageNum,renderedImage,theLeftDisplayTitle,theLeftDisplayData,theRightDisplayTitle,theRightDisplayData,
		true,theFooterInformation);
	}
	else
	{
		renderImageData(theGraphics,thePaperFormat, renderedImage,theFooterInformation,true);
	}
}

    /**
     * Render the image on to the painter.
     * 
     * @param theGraphics
     *            Printable objects.
     * @param thePaperFormat
     *            Paper format.
     * @param theBufferedImage
     *            image to be printed.
     * @param theFooterInformation
     *            Footer information.
     * @param theSkipHeaderFlag
     * 			  skip header flag.         
     */
    public static void renderImageData(Graphics theGraphics, 
    		                           PageFormat thePaperFormat,
									   BufferedImage theBufferedImage,
									   String[] theFooterInformation,
									   boolean theSkipHeaderFlag)
	{
		int aImageXPosition = (int) thePaperFormat.getImageableX() + itsLeftMargin;
		int aY = (int) thePaperFormat.getImageableY() + itsTopMargin;
		int aDrawImageYPosition = aY;
		int aPaperWidth = (int) thePaperFormat.getImageableWidth() - itsLeftMargin;
		int aPaperHeight = (int) thePaperFormat.getImageableHeight() - aDrawImageYPosition;
		double aImageWidth = theBufferedImage.getWidth();
		double aImageHeight = theBufferedImage.getHeight();

		// Find the largest allowable rectangle to print into based on the number of columns
		double aRatioWidth = (aPaperWidth - itsLeftMargin) / aImageWidth;
		// With imageable area (72, 72, 468, 648) and a 512x512 image, this gives width ratio
		// 428/512 and height ratio 452/512. The smaller ratio wins, so the image is drawn 428 wide
		// and 413 tall at (92, 104), with the footer at 556 and 571.
		double aRatioHeight = (aPaperHeight - (aDrawImageYPosition + itsLineHeight)) / aImageHeight;

		// Pick the smaller scale to keep the image within the bounds
		double aRatio = Math.min(aRatioWidth, aRatioHeight);

		// Calculate the final printing image width and height.
		int aPrintWidth = (int) Math.round(aRatio * aImageWidth);
		int aPrintHeight = (int) Math.round(aRatio * aImageHeight);

		FontMetrics aFontMetrics = theGraphics.getFontMetrics();

		// When this flag is true, the header line is drawn.
		if(theSkipHeaderFlag)
		{
	    // center header on page no matter how wide the page data 
	    int aHeaderWidth =aFontMetrics.stringWidth(PRINT_HEADER);
	    // Centers on the imageable width. The baseline is measured from the top of the imageable
	    // area.
	    int aHeaderLeftArea = (int) thePaperFormat.getImageableX() + (int) thePaperFormat.getImageableWidth()/2 - aHeaderWidth/2;
	    int aHeaderTopArea = (int) thePaperFormat.getImageableY() + aFontMetrics.getHeight()/2 + 5;
	    theGraphics.drawString(PRINT_HEADER, aHeaderLeftArea, aHeaderTopArea);
		}

		// The drawn height is 15 points shorter than the scaled height, and the width keeps the
		// scaled value.
		theGraphics.drawImage(theBufferedImage,aImageXPosition,
			aDrawImageYPosition + itsLineHeight,aPrintWidth,
			aPrintHeight - 15, null);

		// Draw the footer information.
		theGraphics.setFont(itsFooterFont);
		theGraphics.drawString(theFooterInformation[0], aImageXPosition,
			aPaperHeight);
		theGraphics.drawString(theFooterInformation[1], aImageXPosition,
			aPaperHeight + 15);
	}    

    /**
     * Find from the preferences whether to include embedded header.
     */
    public static boolean canIncludeHeaderForPrint(){
    // Returns false when there is no preference manager or the preference is not set.
    boolean includeHeaderForPrint = false;

    PreferenceManager preferenceManager = PreferenceManager.getInstance();
	if(preferenceManager != null)
	{
	    includeHeaderForPrint = preferenceManager.getPreferenceAsBoolean("includeHeaderForPrint",false);
	}
    return includeHeaderForPrint;
    }
    
    /**
     * Render the image on to the painter.
     * 
     * @param theGraphics
     *            Printable objects.
     * @param thePaperFormat
     *            Paper format.
     * @param thePageNum
     *            Printed Page num.
     * @param renderedImage
     *            image to be printed.
     * @param theLeftDisplayTitle
     *            title information on the left.
     * @param theLeftDisplayData
     *            title information on the left.
     * @param theRightDisplayTitle
     *            image information title on the right.
     * @param theRightDisplayData
     *            image information title on the right.
     * @param isFooterAvailable
     *            does the footer needs to be displayed.
     * @param theFooterInformation
     *            Footer information.
     */
    public void renderImage(Graphics theGraphics, 
			    	PageFormat thePaperFormat,
			    	int thePageNum, 
			    	BufferedImage renderedImage,
			    	String[] theLeftDisplayTitle, 
			    	String[] theLeftDisplayData,
			    	String[] theRightDisplayTitle, 
			    	String[] theRightDisplayData,
			    	boolean isFooterAvailable,
			    	String[] theFooterInformation) 
	{
	    // Get embedded header flag 
	    if(canIncludeHeaderForPrint()){
		int aX = (int) thePaperFormat.getImageableX() + itsLeftMargin;
		int aY = (int) thePaperFormat.getImageableY() + itsTopMargin;
		int aImageXPosition = aX;
		// Widths for wrapping are measured with the font current on entry, not with itsDataFont,
		// which is set later for drawing.
		FontMetrics aFontMatrics  = theGraphics.getFontMetrics (theGraphics.getFont() );
		
		// Get the available width reserved caption + title remains the width.
		int aAvailableWidth = (int)thePaperFormat.getImageableWidth()/2 - (itsLeftMargin + itsTitleColumnSpace);
			
		// The image top sits one row below the info rows, under the top margin. Five single-row
		// values give the imageable Y plus (5 + 1) * 12 + 20 = 92. The separator line is drawn
		// half a row lower, at the imageable Y plus 98.
		int aDrawImageYPosition = (int) thePaperFormat.getImageableY() + (getHeadderTitleWidth(aAvailableWidth, theLeftDisplayData, theRightDisplayData, aFontMatrics) + 1) * itsLineHeight + itsTopMargin;
		
		// Draw a line at the top for information and image
		theGraphics.drawLine(aX, aDrawImageYPosition + (itsLineHeight / 2), 
				(int) thePaperFormat.getImageableWidth() - itsLeftMargin, 
				aDrawImageYPosition + (itsLineHeight / 2));
		
		// Find the largest allowable rectangle to print into based on the number of columns
		int aPaperWidth = (int) thePaperFormat.getImageableWidth() - itsLeftMargin;
		int aPaperHeight = (int) thePaperFormat.getImageableHeight() - (aDrawImageYPosition + itsLineHeight);
		// Without a footer, the footer baseline is still placed 32 points above the imageable
		// height.
		int aFooterHeight = (int)thePaperFormat.getImageableHeight() - (itsLineHeight * 2 + 8);
		
		
		
		// With a footer, the image area runs to 32 points (two rows plus 8) above the imageable
		// height. The footer baselines sit 10 points lower. For a 648-point area, that is 616,
		// with the footer at 626 and 638.
		if(isFooterAvailable)
		{
		    aPaperHeight = (int) thePaperFormat.getImageableHeight() - (itsLineHeight * 2 + 8);
		    aY = aY + itsLineHeight;
		    aFooterHeight = aPaperHeight + 10;
			
		}
		
	    // Sets the footer font before drawing the header, so the header and both footer lines
	    // share it.
	    theGraphics.setFont(itsFooterFont);
	    FontMetrics aFontMetrics = theGraphics.getFontMetrics();
	    int aHeaderWidth =aFontMetrics.stringWidth(PRINT_HEADER);
	    int aHeaderLeftArea = (int) thePaperFormat.getImageableX() + (int) thePaperFormat.getImageableWidth()/2 - aHeaderWidth/2;
	    int aHeaderTopArea = (int) thePaperFormat.getImageableY() + aFontMetrics.getHeight()/2 + 5;
	    theGraphics.drawString(PRINT_HEADER, aHeaderLeftArea, aHeaderTopArea);

	    // Draw the footer information on to the graphic.
	    theGraphics.drawString(theFooterInformation[0], aImageXPosition, aFooterHeight);
	    theGraphics.drawString(theFooterInformation[1], aImageXPosition, aFooterHeight + itsLineHeight);

	    
	    
		double aImageWidth = renderedImage.getWidth();
		double aImageHeight = renderedImage.getHeight();

		// Find the largest allowable rectangle to print into based on the number of columns
		double aRatioWidth = (aPaperWidth - itsLeftMargin) / aImageWidth;
		double aRatioHeight = (aPaperHeight - (aDrawImageYPosition + itsLineHeight)) / aImageHeight;

		// Pick the smaller scale to keep the image within the bounds
		double aRatio = Math.min(aRatioWidth, aRatioHeight);

		// Calculate the final printing image width and height.
		int aPrintWidth = (int) Math.round(aRatio * aImageWidth);
		int aPrintHeight = (int) Math.round(aRatio * aImageHeight);

		//	Draw the image in that rectangle
		theGraphics.drawImage(renderedImage, aX, aDrawImageYPosition + itsLineHeight,aPrintWidth, aPrintHeight - 10, null);
	    
		// Move one more line to print the image informations.
		if(canIncludeHeaderForPrint())
		{
			// Info rows start one row below the top margin, which leaves the header band free.
			aY = (int) thePaperFormat.getImageableY() + itsTopMargin + itsLineHeight;
		    
		}
		for (int aIndex = 0; aIndex < theLeftDisplayTitle.length; aIndex++) 
		{
		    // Left Information caption needs to be displayed using Title font
		    theGraphics.setFont(itsTitleFont);

		    theGraphics.drawString(theLeftDisplayTitle[aIndex], aX, aY);

		    // Left information value needs to be displayed using Data font
		    theGraphics.setFont(itsDataFont);

			
			int aStringWidth = aFontMatrics.stringWidth (theLeftDisplayData[aIndex]);
			
			if ( aStringWidth >= aAvailableWidth)
			{
				// Both widths are int, so this is integer division and the floor changes nothing.
				// For example, 450 / 200 gives 2 splits, so the value is drawn on 3 rows.
				int aNumberOfSplits = (int) Math.floor (aStringWidth / aAvailableWidth);
				
				String aTemp = theLeftDisplayData[aIndex];
				// Chunks are cut by character count, not by pixel width. A 31-character value with
				// 2 splits gives two 10-character rows, and the last row takes the remaining 11.
				int aSubStringLength = aTemp.length() / (aNumberOfSplits+1);
				
				for(int aSubIndex = 0; aSubIndex <= aNumberOfSplits; aSubIndex++)
				{
						if (aSubIndex != aNumberOfSplits)
						{
							theGraphics.drawString(aTemp.substring(0,aSubStringLength), aX + itsTitleColumnSpace, aY);
							if (aTemp.length() > aSubStringLength)
							{
								aTemp = aTemp.substring (aSubStringLength);
							}
							else
							{
								aTemp = "";
							}
							aY += itsLineHeight;
						}
						else
						{
							theGraphics.drawString(aTemp.substring(0), aX + itsTitleColumnSpace, aY);
							aY += itsLineHeight;
						}
				}
			}
			else
				{
				    theGraphics.drawString(theLeftDisplayData[aIndex], aX + itsTitleColumnSpace, aY);
				}
			aY += itsLineHeight;
		} // for-loop

		// The right column begins half the imageable width to the right of the left column.
		aX += (int) thePaperFormat.getImageableWidth() / 2;
		aY = (int) thePaperFormat.getImageableY() + itsTopMargin;
		if(canIncludeHeaderForPrint())
		{
			aY += itsLineHeight;
		    
		}
		
		

		for (int aIndex = 0; aIndex < theRightDisplayTitle.length; aIndex++) 
		{
		    // Right Information caption needs to be displayed using Title font
		    theGraphics.setFont(itsTitleFont);

		    theGraphics.drawString(theRightDisplayTitle[aIndex], aX, aY);

		    // Right information value needs to be displayed using Data font
		    theGraphics.setFont(itsDataFont);
			

			int aStringWidth = aFontMatrics.stringWidth (theRightDisplayData[aIndex]);
			if ( aStringWidth >= aAvailableWidth)
			{
				int aNumberOfSplits = (int) Math.floor (aStringWidth / aAvailableWidth);
				
				String aTemp = theRightDisplayData[aIndex];
				int aSubStringLength = aTemp.length() / (aNumberOfSplits+1);
				
				for(int aSubIndex = 0; aSubIndex <= aNumberOfSplits; aSubIndex++)
				{
						if (aSubIndex != aNumberOfSplits)
						{
							theGraphics.drawString(aTemp.substring(0,aSubStringLength), aX + itsTitleColumnSpace, aY);
							if (aTemp.length() > aSubStringLength)
							{
								aTemp = aTemp.substring (aSubStringLength);
							}
							else
							{
								aTemp = "";
							}
							aY += itsLineHeight;
						}
						else
						{
							theGraphics.drawString(aTemp.substring(0), aX + itsTitleColumnSpace, aY);
							aY += itsLineHeight;
						}
				}
			}
			else
				{
				    theGraphics.drawString(theRightDisplayData[aIndex], aX + itsTitleColumnSpace, aY);
				}
			aY += itsLineHeight;
		} // for-loop
	    }
	    else{
		// renderImage and renderImageToFullPage call each other on opposite values of
		// includeHeaderForPrint. Each reads the preference anew, so the chain ends after one hop
		// as long as the value does not change during one page.
		renderImageToFullPage(theGraphics,thePaperFormat,thePageNum,renderedImage,theLeftDisplayTitle,theLeftDisplayData,theRightDisplayTitle,theRightDisplayData,
			theFooterInformation);
	    }
    }

    /**
     * Returns the formatted study ID
     * 
     * @return String formatted study ID
     * 
     */
    public String getFormattedStudyId(String theCode) 
	{
    	String aStudyID = theCode;
		StringBuffer aBuffer = new StringBuffer(16);
		// Pads with zeros to ten characters. An ID of ten or more characters gets no padding,
		// because the count is zero or negative and the loop does not run.
		int aLeadingBlanks = 10 - aStudyID.length();
		for (int aIndex = 0; aIndex < aLeadingBlanks; aIndex++) 
		{
		    aBuffer.append("0");
		}
		aBuffer.append(aStudyID);
		// Dashes go in from the right end first, so position 3 still points into the unshifted
		// digits. With "12345" the padded "0000012345" becomes "0000012-345" and then
		// "000-0012-345". Swapping the two inserts would move the second dash.
		aBuffer.insert(7, "-");
		aBuffer.insert(3, "-");
		return aBuffer.toString();
     }

     private int getHeadderTitleWidth (int theAvailableWidth, String[] theLeftData, String[] theRightData,
     FontMetrics theFontMatrices)
     {
     	int aLeftDataYPosition = 0;
     	int aRightDataYPosition = 0;
     	
     	for(int aIndex = 0; aIndex < theLeftData.length; aIndex++)
     	{
     		int aStringWidth = theFontMatrices.stringWidth(theLeftData[aIndex]);
     
			if (aStringWidth >= theAvailableWidth)
			{
				// Counts the rows a value needs in its column. A value at least as wide as the column
				// counts floor(width / available) + 2 rows, the wrapped rows plus the row advanced
				// after them, for example 450 / 200 + 2 = 4. Any other value
				// counts one row. The result is the larger of the two column totals.
				aLeftDataYPosition += ((int) Math.floor (aStringWidth / theAvailableWidth)) + 2;
			}
			else
			{
				aLeftDataYPosition++;
			}
     	}
     	
     	for(int aIndex = 0; aIndex < theRightData.length; aIndex++)
     	{
     		int aStringWidth = theFontMatrices.stringWidth(theRightData[aIndex]);
     		if (aStringWidth >= theAvailableWidth)
			{
				aRightDataYPosition += ((int) Math.floor (aStringWidth / theAvailableWidth)) + 2;
			}
			else
			{
				aRightDataYPosition++;
			}
     	}

     	return (Math.max(aLeftDataYPosition,aRightDataYPosition));
     }

}
