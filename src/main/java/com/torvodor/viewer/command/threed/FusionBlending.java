/*
 * Changes the fusion overlay's blending percentage with a vertical mouse drag. A press reads the
 * current percentage and maps the window height to 100 percent. Each drag converts the pixel
 * movement since the last event into percent, clamps it to 0 to 100 and applies it. A release
 * renders the final image. Drags rely on itsStartPoint set by the press.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RenderControlFusion;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * FusionBlending - The FusionBlending command enables you to control the degree of transparency for the overlay image
 */

public class FusionBlending extends Common3DCommand
{
	/**
	 * Custom cursor with hotspot at (15,15).
	 */
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/FusionBlending.png", 15, 15);

	private Point itsStartPoint = null;

	/**
	 * Window height divided by 100, set at each press.
	 */
	private double itsPixelsPerPercentY;

	/**
	 * Starts at 50 and is replaced by the control's own value on each press.
	 */
	private double itsOverlayPercent = 50.0;

	/** 
	 * This method returns the cursor associated with this user command.
	 */
	@Override
	public Cursor getCursor()
	{
		return itsCursor;
	}

	@Override
	public void mousePressed( MouseEvent theEvent, Object theSource )
	{
		super.mousePressed( theEvent, theSource );
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow( theSource );
        if ( aSeries3DWindow != null ) {
            // The cast requires the window's render control to be a RenderControlFusion.
            RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3DWindow.getRenderControl();
            itsOverlayPercent = aRenderControl.getBlendingPercentage();
    		Rectangle rect = aSeries3DWindow.getBounds();
    		// A window 400 pixels high gives 4 pixels per percent.
    		itsPixelsPerPercentY = (double)rect.height / 100.0;
    		itsStartPoint = theEvent.getPoint();
		}
	}

	@Override
	public void mouseDragged( MouseEvent theEvent, Object theSource )
	{
		super.mouseDragged( theEvent, theSource );

		if ( theEvent.isConsumed() == false )
		{
	        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow( theSource );
	        if ( aSeries3DWindow != null ) {
		        // Moving down 20 pixels at 4 pixels per percent adds 5; moving up lowers the
		        // percentage, since screen Y grows downward.
		        double delta = ( theEvent.getY() - itsStartPoint.getY() ) / itsPixelsPerPercentY;
		        itsOverlayPercent += delta;
		
		        if ( itsOverlayPercent > 100.0 )
		        {
		            itsOverlayPercent = 100.0;
		        }
		        if ( itsOverlayPercent < 0.0 )
		        {
		            itsOverlayPercent = 0.0;
		        }
				RenderControlFusion aRenderControl = (RenderControlFusion)aSeries3DWindow.getRenderControl();
				aRenderControl.setBlendingPercentage( itsOverlayPercent );
		        theEvent.consume();
		        aSeries3DWindow.repaint();
	        }
	        
			// Moves the reference point so the next delta counts only new movement.
			itsStartPoint = theEvent.getPoint();
		}
	}
	
	@Override
	public void mouseReleased( MouseEvent theEvent, Object theSource )
	{
		super.mouseReleased( theEvent, theSource );
		// Cleared even when the event was already consumed.
		itsStartPoint = null;

		if ( theEvent.isConsumed() == false )
		{
	        AbstractSeries3DWindow series3DWindow = findSeries3DWindow( theSource );
	        if ( series3DWindow != null ) {
	            // The final render happens only if the base class did not consume the release.
	            series3DWindow.renderFinal();
	        }
		}
	}
}
