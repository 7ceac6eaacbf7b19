/*
 * Adds a "Print" menu with two choices to a 3D window. On selection it renders an image off
 * screen, prints it as one page with a study footer through the system print dialog, and logs a
 * print event to the server. "Current Resolution" (command "1") renders the visible window. Any
 * other command builds a temporary clone window at zoom 1.0, sized to the render image size,
 * renders it and then frees it. getMenuItem must run first, because it stores the render control
 * from which actionPerformed finds the window.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.event.TorvodorEvent;
import com.torvodor.event.TorvodorEventData;
import com.torvodor.event.Event;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.Print;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.service.ViewerApplication;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.interact.hdrcPanAdapter;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.SIZE;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VECTOR3L;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class PrintThreeDImage extends ThreeDWindowCommandAdapter   {

	/**
	 * top level menu for tool.
	 */
	private JMenu[] itsTopLevelMenu = new JMenu[1];
	/**
	 * Render control of the window the menu was last built for; actionPerformed resolves its
	 * window from it.
	 */
	private hdrcRenderControl itsSource;
	private static Logger itsLogger = Logger.getLogger(PrintThreeDImage.class);
	private RenderControl itsRenderControl;
	/**
	 * Most recent rendered image; the anonymous Printable reads this field when the job prints.
	 */
	private BufferedImage itsBufferedImage = null;
	// Border width added to the width of the view port to accommodate the left and right padding
	private static final int BORDER_WIDTH  = 50;

	public void actionPerformed(ActionEvent theActionEvent) {	
		AbstractSeries3DWindow aWindow   = findSeries3DWindow(itsSource);
		itsRenderControl = aWindow.getRenderControl();
		ReadOnlyImageSet aImageSet = aWindow.getImageSet();
		RenderContext  aRenderingContext = aWindow.getImageViewerContainer().getThreeDServer().getRenderingContext(aImageSet);
		if (aWindow != null) {
		    // Cached render params feed only the 100% path; if fetching them throws, they stay
		    // null and a warning is logged.
		    RENDER_PARAMS aRenderParamsCached = null;
		    try {
		    	aRenderParamsCached =  itsRenderControl.getHdrcRenderParamsCached();
		    }  catch (Exception anException) {
		    	 itsLogger.warn("error in getting the render paramters", anException);		
		    }
		    // current resolution.
		    if(theActionEvent.getActionCommand().equals("1")){
		    	try {
		    	     // With the DICOM overlay visible, the third render flag is false and the
		    	     // overlay is drawn onto the image's graphics afterwards; otherwise the render
		    	     // is made with that flag true.
		    	     if (aWindow.isDICOMOverlayVisible())
			    	 {
			    		 itsBufferedImage = aWindow.getOffScreenRenderedImage(true,true,false,true);
			    	     aWindow.renderDICOMOverlay(itsBufferedImage.getGraphics(), aWindow.isDICOMOverlayVisible(), AbstractSeries3DWindow.DICOMOVERLAYCOLOR,aWindow.getImageSet());
			    	 }
			    	 else
			       		itsBufferedImage = aWindow.getOffScreenRenderedImage(true,true,true,true);
			     } catch (IOException anException) {
			        	itsLogger.info("Error while rendering the buffer image.", anException);		
			        	return;
		         }
		    }
		    // 100% resolution.
		    else {
			    try {
			    	AbstractSeries3DWindow  aNewWindow = getCloned3DWindow(aWindow, aImageSet, aRenderingContext, aRenderParamsCached); 
			    	// The clone's bounds become the cached render image size, so a RenderImageSize
			    	// of 512 by 400 gives bounds (0, 0, 512, 400) before rendering.
			    	SIZE aRenderImageSize = aNewWindow.getRenderParams().RenderImageSize;
			    	aNewWindow.setBounds(0,0,aRenderImageSize.cx,aRenderImageSize.cy);
			    	// Annotations are copied to the clone only when they are shown in the source
			    	// window.
			    	if(aWindow.isAnnotationsVisible()){
			    		ArrayList<ThreeDAnnotation> anAnnotation	= aWindow.getAnnotation();
				    	aNewWindow.setAnnotation(anAnnotation);
			    	}

			    	if (aWindow.isDICOMOverlayVisible())
			    	{
			    		itsBufferedImage = aNewWindow.getOffScreenRenderedImage(true,true,false,false);
			    		aNewWindow.renderDICOMOverlay(itsBufferedImage.getGraphics(), aWindow.isDICOMOverlayVisible(), AbstractSeries3DWindow.DICOMOVERLAYCOLOR,aWindow.getImageSet() );
			    	}
			    	else
			   			itsBufferedImage = aNewWindow.getOffScreenRenderedImage(true,true,true,false);
			    	// Frees the temporary window once its image has been taken.
			    	aNewWindow.freeInstance();
			   } catch (IOException anException) {
				  	itsLogger.info("Error while rendering the buffer image.", anException);		
				  	return;
			   }
		    }
		    try {
		    	PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setCopies(1);
				// The printable answers only page 0. Its footer uses the frame number, image and
				// study of the image set's first element, and it draws itsBufferedImage onto the
				// page through Print.renderImageData.
				printerJob.setPrintable(new Printable() {
					public int print(Graphics theGraphics, PageFormat thePaperFormat,
							int thePageNum) {
						// we are only printing one page.
						if (thePageNum > 0) {
							return Printable.NO_SUCH_PAGE;
						}
						int aFrameNumber =aImageSet.getImageSetElement(0).getImageFrameNumber();
						Image aImage = aImageSet.getImageSetElement(0).getImage();
						Study aStudy = aImageSet.getStudy();
						String[] aFooterInformation = Print.getFooter(aFrameNumber, aStudy, aImageSet, aImage);
						Print.renderImageData(theGraphics, thePaperFormat, itsBufferedImage, aFooterInformation, false);
						return Printable.PAGE_EXISTS;
					}	
				});
				// Render the images to the destination
				if (printerJob.printDialog()) {
					printerJob.print();
					logPrintEventToServer(aImageSet);
				}
			} catch (PrinterException anException) {
				itsLogger.warn(" error while printing the image." + anException);		
			}
			
		}
	}
	
	/**
	 * Creates the event log entry using TorvodorEvent API
	 * @param anImageSet
	 */
	private void logPrintEventToServer(ReadOnlyImageSet anImageSet){
		String theEventSource = "3D Print";
		// Event code 5700 with the print event name given for two arguments, "Study" and "3D
		// Print" as further fields, and the login user, client IP and server root URL.
		TorvodorEvent torvodorEvent = new TorvodorEvent(5700,
				Event.Events.NonDICOMViewerPrintEvent.getEventName(), 
        		Event.Events.NonDICOMViewerPrintEvent.getEventName(),
        		"Study",
				theEventSource,
				ClientDisplayUtils.getLoginUserName(ViewerApplication.getServerRootURL()),
				ClientDisplayUtils.getClientIP(),
				ViewerApplication.getServerRootURL()
        		);	
        // Logs the print for frames 1 through the image set's frame count.
        torvodorEvent.logNonDicomViewerPrintEvent(getEventDataForLog(anImageSet),1,anImageSet.getImageFrameCount(),null);
	}
	
	/**
	 * Sets the TorvodorEventData object with proper values from the ImageSet
	 * @param anImageSet
	 * @return the filled event data
	 */
	private TorvodorEventData getEventDataForLog(ReadOnlyImageSet anImageSet) {
		  TorvodorEventData anEventData = new TorvodorEventData();
		  // When the set or its first image is null, the event data is returned with no fields
		  // set.
		  if(anImageSet!=null && anImageSet.getFirstImage()!=null){
			  String theSeriesInstanceUID =anImageSet.getFirstImage().getOwner().getSeriesInstanceUID();
			  Study theStudy = anImageSet.getStudy();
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
	 * Creates a window of the same kind, MPR or otherwise Series3DWindow, over the same image set,
	 * owner and orientation. Its rectangle is volume dimension x plus toolbar height by dimension
	 * y plus BORDER_WIDTH; a 512 by 512 volume with a 30 pixel toolbar gives width 542 and height
	 * 562. It then applies the cached render params and pans the view.
	 */
	private AbstractSeries3DWindow getCloned3DWindow(AbstractSeries3DWindow  theWindow, ReadOnlyImageSet theImageSet, RenderContext theRenderingContext, RENDER_PARAMS theRenderParamsCached) {
		VECTOR3L aDimension = null;
		RenderControl aRenderControl = theWindow.getRenderControl(); 
		try {
			aDimension =aRenderControl.getHdrcVolumeDataParamsCached().Dimension;
		}  catch (Exception anException) {
			 itsLogger.warn("error in getting the volume dimension", anException);		
		}
		int aHeight = aDimension.x + theWindow.getDefaultToolbarHeight(); 
		int aWidth = aDimension.y + BORDER_WIDTH;
		Rectangle aRect = new Rectangle(0,0, aHeight, aWidth);
		AbstractSeries3DWindow aNewWindow = null;
		if (theWindow  instanceof  SeriesMPRWindow)
			aNewWindow = new  SeriesMPRWindow(theRenderingContext, theWindow.getOwner(), theImageSet, theWindow.getBaseOrientation(),aRect, false ,false);
		else
			aNewWindow = new Series3DWindow(theRenderingContext, theWindow.getOwner(), theImageSet, theWindow.getBaseOrientation(),aRect, true ,false );
		try {
			RENDER_PARAMS render_params = new RENDER_PARAMS();
			render_params.Mask  = 0x7FFFFFFF; // all mask bits set
			render_params =theRenderParamsCached.ourClone() ;
			// Zoom is forced to 1.0 so the clone renders at full scale, whatever the source
			// window's zoom.
			render_params.Zoom = 1.0f;
			RenderControl aNewRenderControl = aNewWindow.getRenderControl();
			aNewRenderControl.setHdrcRenderParams(render_params);
			VOLUME_DATA_PARAMS aVolumeDataParamsCached = aRenderControl.getHdrcVolumeDataParamsCached();
			Point aPoint = new Point(aNewRenderControl.asHdrcRenderControl().getWidth()/2 ,aNewRenderControl.asHdrcRenderControl().getHeight()/2);
			// Projects volume point (0, 0, 0) onto the image plane using the new zoom, the x
			// spacing, the transform and the render image size.
			VECTOR3D aV2PPlane = hdrc3DHelpers.volume2ProjectionPlane(0.0, 0.0, 0.0, render_params.Zoom, aVolumeDataParamsCached.Spacing.x, render_params.Transform, render_params.RenderImageSize);
		    Point a2DPoint = new Point((int)aV2PPlane.x, (int)aV2PPlane.y);
		    hdrcPanAdapter aPanAdapter =  new hdrcPanAdapter(aNewRenderControl.asHdrcRenderControl());
			// A synthetic press, drag and release from the projected origin to the panel centre
			// pans the view so that the origin lands in the middle.
			aPanAdapter.mousePressed(a2DPoint.x,a2DPoint.y);
			aPanAdapter.mouseDragged(aPoint.x, aPoint.y);
			aPanAdapter.mouseReleased(aPoint.x, aPoint.y);
		}  catch (IOException anException) {
			itsLogger.warn("errror during setting the transformation.", anException);	
		}
		return aNewWindow;
	}

	

	/**
	 * Rebuilds the menu on every call and points itsSource at the given window's render control;
	 * commands "1" and "2" choose the branch in actionPerformed.
	 */
	public JMenuItem[] getMenuItem(Object source) {
		itsSource=    findSeries3DWindow(source).getRenderControl().asHdrcRenderControl();
		itsTopLevelMenu[0] = new JMenu("Print");
		JMenuItem itsMenuItem = new JMenuItem("Current Resolution");
		itsMenuItem.addActionListener(this);
		itsMenuItem.setActionCommand("1");
		itsTopLevelMenu[0].add(itsMenuItem);
		itsMenuItem = new JMenuItem("100% Resolution");
		itsMenuItem.addActionListener(this);
		itsMenuItem.setActionCommand("2");
		itsTopLevelMenu[0].add(itsMenuItem);
		return itsTopLevelMenu;
	}
}
