package com.torvodor.viewer.imageop;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;

import java.awt.Dimension;
import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * Pan ImageWindow action.  Changes presentation state
 * which will affect both grouped and ungrouped series.
 *
 */
public class PanImageOperation extends ImageOperation
{
	private static final Logger itsLogger = Logger.getLogger(PanImageOperation.class);
	
	private double itsPanX;
	private double itsPanY;
	
	// Default to do nothing
	private double itsZoomValue = -1;
	private PresentationState.PresentationMode itsPresentationMode = PresentationState.PresentationMode.MAGNIFY;

	/**
	 * Constructor that keeps the current pan and zoom
	 * @param imageWindow The ImageWindow to be affected
	 */
	public PanImageOperation(ImageWindow imageWindow, boolean forceRepaint, PresentationState.PresentationMode thePresentationMode)
	{
		// A zero delta keeps the current pan and zoom.
		this(imageWindow, new Point(0, 0), forceRepaint, thePresentationMode);
	}

	/**
	 * Constructor that sets pan and zoom
	 * @param imageWindow The ImageWindow to be affected
	 */
	public PanImageOperation(ImageWindow imageWindow, Point delta, boolean forceRepaint, PresentationState.PresentationMode thePresentationMode)
	{
		super(imageWindow, forceRepaint);
		itsPresentationMode = thePresentationMode;
		
		if (imageWindow.getPresentationState() != null)
		{
			// Delta x is subtracted and delta y added: pan (10, 20) with delta (3, 4) gives (7,
			// 24).
			itsPanX = imageWindow.getPresentationState().getPanX() - delta.x;
			itsPanY = imageWindow.getPresentationState().getPanY() + delta.y;
			// Captured at construction; with no presentation state, zoom stays -1 and pan (0, 0).
			itsZoomValue = imageWindow.getPresentationState().getZoomFactor();
		}
	}

	/**
	 * Set the pan point for the image operation to configure the focal
	 * point of the pan.
	 *
	 */
	public void setPan(Point pan)
	{
		// Replaces the pan absolutely; the zoom captured at construction is kept.
		itsPanX = pan.x;
		itsPanY = pan.y;
	}
	
    public void setPresentationmode(PresentationState.PresentationMode theMode)
    {
        itsPresentationMode = theMode;
    }

	public void execute(Object source)
	{
		ImageWindow imageWindow = getImageWindow();
		
		if ((source instanceof KeyImageWindow) || (source instanceof SeriesKeyImageWindow)
			|| (imageWindow instanceof KeyImageWindow))
		{
			itsLogger.debug("Trying to apply pan operation on KeyImageWindow");
		}
		else if (imageWindow.getPresentationState() != null)
		{
			// Pan, zoom and mode are applied as one unit per window.
			synchronized(imageWindow)
			{
			    PresentationState psObject = imageWindow.getPresentationState();
				Dimension displaySize = psObject.getDisplaySize();
			
				// Pan is truncated to int; an invalid combination is silently ignored, with no
				// change and no repaint.
				if (PresentationStateUtils.isValidZoomPan(imageWindow.getBounds().getSize(),
						(int)itsPanX, (int)itsPanY, itsZoomValue, displaySize))
				{
					// Clear previous GSPS values for 2D series
					AbstractSeriesWindow seriesWindow = imageWindow.getSeriesWindow();
					if(seriesWindow != null && seriesWindow instanceof Series2DWindow)
						((Series2DWindow)seriesWindow).clearGSPSValues();
										
					// The -1 default means the current zoom is kept.
					if (itsZoomValue > 0)
					{
		                psObject.setZoomFactor(itsZoomValue);
					}
					psObject.setPanXY((int)itsPanX, (int)itsPanY);
					
					// we do not want to trigger events
					// 1. order of events is important
					// 2. we do not want to send and receive the same event twice
					psObject.setEventNotificationRequired(false);
					psObject.setPresentationMode(itsPresentationMode);
					// Unlike invert, re-enabled with false as the second argument.
					psObject.setEventNotificationRequired(true, false);

					// Runs only after a valid pan, still inside the lock.
					super.execute(source);			
				}
			}
		}
		else 
		{
			itsLogger.warn("execute() encountered undefined Presentation State");
		}
	}

	public boolean hasToggleState()
	{
		return true;
	}
}
