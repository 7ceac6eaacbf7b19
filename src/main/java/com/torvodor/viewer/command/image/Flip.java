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
 * Command to handle flipping an image Horizontal or Vertical, or resetting it. It is driven by the constants RESET, FLIP_HORIZONTAL and FLIP_VERTICAL.
 * @see PresentationState
 */
@SuppressWarnings("serial")
public class Flip extends ImageWindowCommandAdapter
{
	private static Logger itsLogger = Logger.getLogger(Flip.class); 
	
	/**
	 * Any value other than these three changes no orientation, but the zoom and pan below are
	 * still recomputed.
	 */
	public final static int RESET             = 0;
    /** Indicates a horizontal flip. */
    public final static int FLIP_HORIZONTAL   = 1;
    /** Indicates a vertical flip. */
    public final static int FLIP_VERTICAL     = 2;
    
	//Stores whether to reset the image or flip it horizontally or vertically
	private int itsOrientation = 90;
	
	/**
	 * The default is a horizontal flip; both constructors overwrite the field's initial value.
	 */
	public Flip()
	{
		itsOrientation = 1;
	}
	
	public Flip(int theOrientation)
	{
		itsOrientation = theOrientation;
	}
	
	@Override
	public void execute(Object source)
	{
		ImageWindow aSelectedImageWindow = findImageWindow(source);
		// Key image windows are left untouched.
		if (aSelectedImageWindow instanceof KeyImageWindow) {
			itsLogger.debug("Trying to apply flip on KeyImageWindow");
			return;
		}
		if (aSelectedImageWindow != null)
		{
			PresentationState aPSState = aSelectedImageWindow.getPresentationState();
			if(aPSState != null)
			{
				switch(itsOrientation)
				{
					case RESET:
						// Reset also clears rotation, not only flips.
						aPSState.setRotateAndFlip((short)0,false);
						break;
					case FLIP_HORIZONTAL:	
						aPSState.flipHCurrState();
						break;
					case FLIP_VERTICAL:
						aPSState.flipVCurrState();
						break;
				}
				
				
				// Get the image and its body part region bounds
				Image anImage = aSelectedImageWindow.getImageModel();
				Rectangle aBodyPartRegionBounds = anImage.getBodyPartRegionBounds();
				PresentationState.PresentationMode aPresentationMode =  aPSState.getPresentationMode();
				// With body-part bounds, the view is refit. Zoom to the body-part full view when
				// tissue detection succeeded, fall back to fit-to-screen when that gives zero or
				// less, then compute the pan for that zoom.
				if(aBodyPartRegionBounds != null )
				{
				// adjust PS pan offset
					Point aPoint = new Point();
					double aZoom = 0;
					if(anImage.isTissueRegionDetectionSucceded()){
						aZoom = IntelligentZoomHandler.getBodyPartFullViewZoomFactor(aSelectedImageWindow);
					}
					if(aZoom <= 0){
						aZoom = aSelectedImageWindow.getFitToScreenZoomFactor();
					}
					IntelligentZoomHandler.findIntelligentZoomPanoffset((float)aZoom,aSelectedImageWindow,aPoint);
					aPSState.setZoomPan(aZoom, aPoint.x, aPoint.y,aPresentationMode);
				}
				else
				{
				Dimension anImageSize = aPSState.getDisplaySize();
				double aZoomFactor = aPSState.getZoomFactor();
				// Without bounds, the on-screen centre is kept. For example, pan 100, width 400
				// and zoom 0.5 put the centre at 200.
				double anXCenter = aPSState.getPanX() + (((anImageSize.width * aZoomFactor)/2));
				double aYCenter = aPSState.getPanY() + (((anImageSize.height * aZoomFactor)/2));
				
				// Scale-to-fit mode recomputes the fit zoom and its pan instead of preserving the
				// centre.
				if(aPSState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT)
				{
					Point aNewPanXY = new Point(0,0);
					float aFitToScreenZoomFactor = aSelectedImageWindow.getFitToScreenZoomFactor(aNewPanXY);
					aPSState.setPanXY(aNewPanXY.x,aNewPanXY.y);
					aPSState.setZoomFactor(aFitToScreenZoomFactor);
				}
				else
				{
					anImageSize = aPSState.getDisplaySize();
					double aNewPanX = anXCenter - (((anImageSize.width * aZoomFactor)/2));
					double aNewPanY = aYCenter - (((anImageSize.height * aZoomFactor)/2));
					aPSState.setPanXY((int)Math.round(aNewPanX),(int)Math.round(aNewPanY));
				}
				}	
				
				// The overlay is refreshed before listeners hear of the orientation change.
				aSelectedImageWindow.updateImageWindowOverlay();
				//Notify listeners of the orientation change
				aPSState.notifyListeners("Orientation");
				//If in group view, this change should propagate to all the other selected images.
				try
				{
					// Only grouped 2D series windows propagate the change. Any throwable is logged
					// without its stack trace and does not undo the flip.
					if(aSelectedImageWindow.getSeriesWindow() instanceof Series2DWindow)//as of now group window functionality supported for 2D series window only.
					{
						AbstractSeriesWindow aSeriesWindow = aSelectedImageWindow.getSeriesWindow();
						if(aSeriesWindow.isGrouped())
						{
							aSeriesWindow.notifyListeners(new  PSChangedSeriesWindowEvent((Series2DWindow) aSeriesWindow));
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
	
}
