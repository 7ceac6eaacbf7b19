package com.torvodor.viewer.command.image;

import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.PSChangedSeriesWindowEvent;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Rotates the selected window's presentation state by a fixed angle, then redoes zoom and pan and
 * tells a grouped series window.
 */
public class Rotate extends ImageWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(Rotate.class);
    /**
     * The default is 90. The int constructor passes any value to rotateCurrState unchecked.
     */
    private int        itsAmount = 90; // in degrees

    public Rotate()
    {
        itsAmount = 90;
    }

    public Rotate(int theAmount)
    {
        itsAmount = theAmount;
    }

    @Override
    public void execute(Object theSource)
    {
        // locate selected ImageWindow
        ImageWindow aSelectedImageWindow = findImageWindow(theSource);
        // Key image windows are never rotated; the attempt is only logged.
        if (aSelectedImageWindow instanceof KeyImageWindow)
        {
            itsLogger.debug("Trying to apply rotation on KeyImageWindow");
            return;
        }
        if (aSelectedImageWindow != null)
        {
            // get presentation state for this window
            PresentationState aPSState = aSelectedImageWindow.getPresentationState();
            if (aPSState != null)
            {
                // apply rotate to image
                aPSState.rotateCurrState(itsAmount);
                //If body part region has been identified for this dicom image
                //then assign the appropriate zoom and pan, so that image is displayed filling the maximum 
                //area of the window
                Image anImage = aSelectedImageWindow.getImageModel();
                // A body part region, when present, takes priority over simply re-centring the
                // image.
                Rectangle aBodyPartRegionBounds = anImage.getBodyPartRegionBounds();
                PresentationState.PresentationMode aPresentationMode = aPSState.getPresentationMode();
                
                if(aBodyPartRegionBounds != null)
                {
                    Point aPoint = new Point();
                    double aZoom = 0;
                    if(anImage.isTissueRegionDetectionSucceded())
                        aZoom = IntelligentZoomHandler.getBodyPartFullViewZoomFactor(aSelectedImageWindow);
                    // Falls back to fit-to-screen when tissue detection did not succeed or gave a
                    // zoom of zero or less.
                    if(aZoom <= 0)
                        aZoom = aSelectedImageWindow.getFitToScreenZoomFactor();
                    IntelligentZoomHandler.findIntelligentZoomPanoffset((float) aZoom, aSelectedImageWindow, aPoint);
                    aPSState.setZoomPan(aZoom, aPoint.x, aPoint.y, aPresentationMode);
                } 
                else
                {
                    //put the center of the image at the center 
                    //of the window after rotate\flip
                    // apply pan change to image
                    Dimension anImageSize = aPSState.getDisplaySize();
                    // size before rotation, needed to find the current centre of the image: a
                    // quarter turn swaps width and height
                    Dimension aPreRotateSize = (itsAmount % 180 == 0) ? anImageSize
                            : new Dimension(anImageSize.height, anImageSize.width);
                    double aZoomFactor = aPSState.getZoomFactor();                    
                    // Centre of the displayed image in window coordinates, e.g. pan (10,20), size
                    // 400x300, zoom 0.5 gives centre (110,95).
                    double aXCenter = aPSState.getPanX() + aPreRotateSize.width * aZoomFactor/2;
                    double aYCenter = aPSState.getPanY() + aPreRotateSize.height * aZoomFactor/2;                                                                    
                    
                    if(aPSState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT)
                    {
                        //If the image scale is Scale to fit, find the top left position of
                        //image, such that the image occupies the center of the window.
                        //Set this position as pan offset.
                        Point aNewPanXY = new Point(0,0);
                        // This call also fills aNewPanXY with the offset that centres the fitted
                        // image.
                        float aFitToScreenZoomFactor = aSelectedImageWindow.getFitToScreenZoomFactor(aNewPanXY);
                        aPSState.setPanXY(aNewPanXY.x, aNewPanXY.y);
                        aPSState.setZoomFactor(aFitToScreenZoomFactor);                        
                    }
                    else
                    {
                        anImageSize = aPSState.getDisplaySize();
                        // Pan is set so the image keeps the same centre, e.g. centre (110,95),
                        // size 400x300, zoom 0.5 gives pan (10,20).
                        double aNewPanX = aXCenter - anImageSize.width * aZoomFactor/2;
                        double aNewPanY = aYCenter - anImageSize.height * aZoomFactor/2;
                        aPSState.setPanXY((int)Math.round(aNewPanX), (int)Math.round(aNewPanY));
                    }                    
                }               
                
                // The overlay is refreshed before listeners hear of the "Orientation" change.
                aSelectedImageWindow.updateImageWindowOverlay();
     
                aPSState.notifyListeners("Orientation");
            }                       
            // This runs even when there is no presentation state. Any error here is only logged
            // and never stops the command.
            try
            {
                if (aSelectedImageWindow.getSeriesWindow() instanceof Series2DWindow)
                {
	                AbstractSeriesWindow seriesWindow = aSelectedImageWindow.getSeriesWindow();
	                // Only grouped 2D series windows pass the change on to their listeners.
	                if((seriesWindow).isGrouped())
	                {
	                	seriesWindow.notifyListeners(new PSChangedSeriesWindowEvent((Series2DWindow)seriesWindow));
	                }
                }
            }
            catch(Throwable theException)
            {
            	itsLogger.error("Exception while notifying PSChangedSeriesWindowEvent for group window functionality ");
            }
        }
    }
}
