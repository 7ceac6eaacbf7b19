/*
 * Computes and applies a new zoom factor and pan offset for an image window's presentation state.
 * The delta constructors read the current zoom and pan, add a delta clamped to 0.1–10 and shift
 * the pan so the image scales about its centre. When that result fails validation, they fall back
 * to scaling about the viewport centre. The mouse constructor instead records an anchor point, and
 * each updateZoom call multiplies the zoom, keeps that point fixed and applies the result at once.
 * execute validates the pending values with PresentationStateUtils.isValidZoomPan and writes them
 * to the presentation state, possibly notifying series listeners; when they are rejected, it
 * reloads the fields from the state.
 */
package com.torvodor.viewer.imageop;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.ZoomChangedSeriesWindowEvent;

import java.awt.Dimension;
import java.awt.Point;

import org.apache.log4j.Logger;

/** 
 * A performable operation on a given image in which the image is magnified or reduced.
 * <p>
 * The new zoom and pan values are computed in the constructor and applied to the image
 * by {@link #execute}.
 */
public class ZoomImageOperation
    extends ImageOperation
{
    private static final Logger itsLogger = Logger.getLogger(ZoomImageOperation.class);

	/**
	 * Pending zoom factor. The constructors and updateZoom clamp it to MIN_ZOOM..MAX_ZOOM, but
	 * setZoom does not; it reaches the presentation state only through execute.
	 */
	private double itsZoomValue;

    /**
     * Pending pan offsets, truncated to int when validated and applied. updateZoom adjusts them
     * incrementally, so they must track the applied state; execute restores them from it when a
     * value is rejected.
     */
    private double itsPanX;

    private double itsPanY;
    
    /**
     * When false, execute applies the zoom without sending a ZoomChangedSeriesWindowEvent to the
     * series listeners.
     */
    private boolean itsNotify = true;
    private static final boolean USE_ZOOM_AROUND_CURSOR = true;

    private static final double MIN_ZOOM = 0.1;
    private static final double MAX_ZOOM = 10.;

    private PresentationState.PresentationMode itsPresentationMode = PresentationState.PresentationMode.MAGNIFY;

    /**
     * Anchor kept fixed by updateZoom. Only the mouse constructor sets it, so updateZoom needs an
     * instance built by that constructor.
     */
    private Point itsMousePressedPoint = null;
    
    public ZoomImageOperation(ImageWindow imageWindow, 
    		                  boolean forceRepaint, PresentationState.PresentationMode thePresentationMode)
    {
    	// A zero delta keeps the current zoom, and the pan formula below leaves the pan unchanged
    	// apart from rounding.
    	this(imageWindow, 0.0, forceRepaint, thePresentationMode);
    }

    public ZoomImageOperation(ImageWindow imageWindow,
                              double deltaChange, boolean forceRepaint, PresentationState.PresentationMode thePresentationMode)
    {
    	this(imageWindow, deltaChange, forceRepaint, thePresentationMode, true);
    }
    
    public ZoomImageOperation(ImageWindow imageWindow,
                                  double deltaChange, boolean forceRepaint, PresentationState.PresentationMode thePresentationMode, boolean theNotify)
    {
        super(imageWindow, forceRepaint);
        
        itsNotify = theNotify;
        
        itsPresentationMode = thePresentationMode;

        double zoom = 0.0;

        // Without a presentation state the zoom and pan fields stay at zero; execute checks for a
        // state again before applying anything.
        if (getImageWindow().getPresentationState() == null)
        {
            return;
        }

        PresentationState psObject = imageWindow.getPresentationState();

        zoom = psObject.getZoomFactor();
        itsPanX = psObject.getPanX();
        itsPanY = psObject.getPanY();

        // Example: zoom 1.0 with delta 0.5 gives 1.5, while delta -2.0 would give -1.0, which is
        // clamped to 0.1.
        itsZoomValue = zoom + deltaChange;
        if (itsZoomValue < MIN_ZOOM)
		{
			itsZoomValue = MIN_ZOOM;
		}
        if (itsZoomValue > MAX_ZOOM)
		{
			itsZoomValue = MAX_ZOOM;
		}

        // Compute the new pan values so that the image grows or shrinks around its centre.

        Dimension displaySize = psObject.getDisplaySize();
        double newWidth = displaySize.width * itsZoomValue;
        double newHeight = displaySize.height * itsZoomValue;
        double topPanY = 0;
        // Converts panY into a distance from the window top; the conversion back below cancels
        // out, so the net effect is panY -= deltaY, just as for panX. Example: height 400, panY
        // 50, display height 100, zoom 1 to 1.5 gives topPanY 250, then 225, and finally 25, which
        // is 50 - 25.
        topPanY = imageWindow.getBounds().height - (displaySize.height * zoom + itsPanY);

        // Half the growth in displayed size. Example: a 100x100 display going from zoom 1 to 1.5
        // gives deltaX = deltaY = 75 - 50 = 25, so both pans drop by 25 and the centre stays in
        // place.
        double deltaX = newWidth / 2 - displaySize.width * zoom / 2;
        double deltaY = newHeight / 2 - displaySize.height * zoom / 2;

        itsPanX -= deltaX;
        itsPanY = topPanY - deltaY;

        // input all the data in the top format 
        itsPanY = -1 * itsPanY + imageWindow.getBounds().height - newHeight;
        // Rounded to whole pixels because validation and setZoomPan take int pans.
        itsPanY = Math.round(itsPanY);
        itsPanX = Math.round(itsPanX);

        boolean zoomOk = PresentationStateUtils.isValidZoomPan(getImageWindow().getBounds().getSize(), (int)itsPanX, (int) itsPanY, itsZoomValue, displaySize);

        // Fallback that keeps the point at the viewport centre fixed by scaling its distance from
        // the pan origin by newZoom/oldZoom. These values are neither rounded nor revalidated
        // here, so execute may still reject them.
        if (!zoomOk)
        {
            itsLogger.info("Bad ZOOM/PAN. Recalculate");
            int viewportW = imageWindow.getWidth();
            int viewportH = imageWindow.getHeight();

            itsPanX = psObject.getPanX();
            itsPanY = psObject.getPanY();

            double oldCenterX = (viewportW / 2.0) - itsPanX;
            double oldCenterY = (viewportH / 2.0) - itsPanY;

            // Example: a 400-wide viewport with panX 0 going from zoom 1 to 2 moves the centre
            // from 200 to 400, so panX becomes -200.
            double newCenterX = (oldCenterX * itsZoomValue) / zoom;
            double newCenterY = (oldCenterY * itsZoomValue) / zoom;

            itsPanX = -(newCenterX - (viewportW / 2.0));
            itsPanY = -(newCenterY - (viewportH / 2.0));
        }

    }

    public ZoomImageOperation(ImageWindow imageWindow,
                                  int theMousePressedPointX, int theMousePressedPointY)
    {
        super(imageWindow, false);
        
        if (getImageWindow().getPresentationState() == null)
        {
            return;
        }
        
        itsNotify = true;
        itsPresentationMode = PresentationState.PresentationMode.MAGNIFY;

        PresentationState psObject = imageWindow.getPresentationState();
        itsZoomValue = psObject.getZoomFactor();
        itsPanX = psObject.getPanX();
        itsPanY = psObject.getPanY();
        
        itsMousePressedPoint = new Point(theMousePressedPointX, theMousePressedPointY);
    }

    public void updateZoom(double theZoomFactor)
    {
        PresentationState psObject = getImageWindow().getPresentationState();
        double aPreviousZoom = psObject.getZoomFactor();

        // Multiplicative: the factor scales the currently applied zoom, so 1.25 applied to 2.0
        // gives 2.5 before clamping.
        itsZoomValue = aPreviousZoom * theZoomFactor;
        
        itsZoomValue = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, itsZoomValue));
        
        int windowWidth = getImageWindow().getBounds().width;
        int windowHeight = getImageWindow().getBounds().height;
        
        Point fixedPoint = itsMousePressedPoint;

        double deltaZoom = itsZoomValue - aPreviousZoom;
        // Shifts the pan so the image point under the anchor stays put. Zoom 1 to 2 with anchor x
        // 100 and panX 20 gives panX = 20 - 1*80/1 = -60, and -60 + 80*2 = 100. For y, the anchor
        // is first flipped against the window height.
        itsPanX -= deltaZoom * (fixedPoint.x - itsPanX) / aPreviousZoom;
        itsPanY -= deltaZoom * ((windowHeight - fixedPoint.y) - itsPanY) / aPreviousZoom;
        // Applies immediately; if the values are rejected, execute reloads the fields so the next
        // call starts from the applied state.
        execute(getImageWindow());
    }

    public void setZoom(double value)
    {
        // Not clamped; execute still validates the value before applying it.
        itsZoomValue = value;
    }

    public void setPresentationmode(PresentationState.PresentationMode thePresentationMode)
    {
        itsPresentationMode = thePresentationMode;
    }

    @Override
    public void execute(Object source)
    {
        // The plain form sends useFixedZoom as false to the listeners.
        execute(source, false);
    }

    public void execute(Object source, boolean useFixedZoom)
    {
        ImageWindow imageWindow = getImageWindow();
        
        // Key image windows, whether they are the source or this operation's window, are left
        // untouched apart from a debug log.
        if (source instanceof KeyImageWindow ||
            source instanceof SeriesKeyImageWindow ||
            (imageWindow instanceof KeyImageWindow))
        {
            itsLogger.debug("Trying to apply zoom operation on KeyImageWindow");
        }
        else
        {
            if (imageWindow.getPresentationState() != null)
            {
                PresentationState psObject = imageWindow.getPresentationState();
                Dimension displaySize = psObject.getDisplaySize();

                if (PresentationStateUtils.isValidZoomPan(imageWindow.getBounds().getSize(), (int) itsPanX, (int) itsPanY, itsZoomValue, displaySize))
                {
                    AbstractSeriesWindow seriesWindow = imageWindow.getSeriesWindow();
                    if (seriesWindow instanceof Series2DWindow)
                    {
                        //clear any GSPS painted annotations
                        ((Series2DWindow) seriesWindow).clearGSPSValues();
                    }
                    
                    // Pans are truncated to int, matching the values that were just validated.
                    psObject.setZoomPan(itsZoomValue, (int) itsPanX, (int) itsPanY, itsPresentationMode);

                    super.execute(source);
                    // Listeners are notified only for a Series2DWindow whose fifth-level owner
                    // reports getDisplayFov as true, and only when itsNotify is set.
                    boolean isAssocFOV = seriesWindow instanceof Series2DWindow
                            && seriesWindow.getOwner().getOwner().getOwner()
                            .getOwner().getOwner().getDisplayFov();
                    if (isAssocFOV && itsNotify)
                    {
                        seriesWindow.notifyListeners(new ZoomChangedSeriesWindowEvent((Series2DWindow) seriesWindow, true, useFixedZoom));
                    }
                }
                else
                {
                    // Rejected: resyncs the fields with the applied state so later updateZoom
                    // calls do not build on invalid values.
                    itsZoomValue = psObject.getZoomFactor();
                    itsPanX = psObject.getPanX();
                    itsPanY = psObject.getPanY();
                }
            }
            else
            {
                itsLogger.warn("execute() encountered undefined Presentation State");
            }
        }
    }

    @Override
    public boolean hasToggleState()
    {
        return true;
    }

}
