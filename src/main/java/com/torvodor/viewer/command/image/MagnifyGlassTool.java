/*
 * Shows a magnify glass while the mouse button is held over an image window. A press creates the
 * glass with the shared zoom factor and a size fitted to the visible image, attaches it to the
 * window, hides the cursor, clips it to the window and registers this tool as an AWT mouse
 * listener on the renderer window. Drags move the glass so it stays centered on the pointer, and
 * the wheel changes its zoom. A release, through either the tool handler or the AWT listener,
 * detaches the glass and restores the cursor, and the AWT listener also unregisters itself.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Tool that shows a magnify glass over the image while the mouse is pressed.
 */
public class MagnifyGlassTool extends AnnotationTool implements MouseListener
{
	@Override
	String getMouseModeNameOverride()
	{
		return "mouseModeMagnify";
	}

	/**
	 * Hotspot at (15,15) of the cursor image.
	 */
	private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/MagnifyCursor.png", 15,15);
	/**
	 * Static, so every instance shares it; it is hidden during a press and restored to the custom
	 * cursor on release.
	 */
	private static Cursor itsCurrentCursor = itsCursor;
	
	public Cursor getCursor()
	{
		return itsCurrentCursor;
	}

	private static final Logger itsLogger = Logger.getLogger(MagnifyGlassTool.class);

	/**
	 * Glass of the current press; the drag handler does nothing while it is null, and release
	 * clears it.
	 */
	private MagnifyGlass itsMagnifyGlass;
	/**
	 * Kept so the AWT listener callbacks, which get no window argument, can pass it to the release
	 * handler.
	 */
	private ImageWindow itsImageWindow;



	/**
	 * Empty no-argument constructor.
	 */
	public MagnifyGlassTool()
	{
		super();
	}

	public void mousePressed(MouseEvent theEvent, Object theSource)
	{
		itsImageWindow = (ImageWindow)theSource;
		itsImageWindow.getSeriesWindow().setCursor(CursorManager.getInvisibleCursor());
		itsCurrentCursor = CursorManager.getInvisibleCursor();
		// Registered on each press and removed again by the AWT mousePressed and mouseReleased
		// callbacks below.
		itsImageWindow.getRendererWindow().addMouseListener(this);		
		
		PresentationState anImageFrameIPS = itsImageWindow.getPresentationState();
	    if(anImageFrameIPS!=null)
	    {
	    	Point aMousePoint = theEvent.getPoint();	    		    	

			try
			{
				// A failure here, such as a non-positive preferred size, is logged in the catch
				// below; the press then ends without a glass, and release still restores the
				// cursor.
				int aPreferredSize = getPreferredMagnifyGlassSize();
				double theZoomFactor = MagnificationMode.getInstance().getZoomFactor();
				itsMagnifyGlass = new MagnifyGlass(theZoomFactor, aPreferredSize);
				itsImageWindow.setMagnifyGlass(itsMagnifyGlass);

				// Set the new location of the magnify glass.
				Point aPointInSc = new Point(aMousePoint.x-itsMagnifyGlass.getSize()/2,aMousePoint.y-itsMagnifyGlass.getSize()/2);
		    	Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, aPointInSc);

                itsImageWindow.clipCursor(true);

				itsMagnifyGlass.setLocation(aPointInIC);
			} catch( Exception theException){
				
				itsLogger.error(theException.getMessage(), theException);
			}
		}
	}

	public void mouseDragged(MouseEvent theEvent, Object theSource)
	{
		ImageWindow anImageWindow = (ImageWindow)theSource;

		if( itsMagnifyGlass != null )
		{
			Point aMousePoint = theEvent.getPoint();
			// Same centering as on press.
			Point aPointInSc = new Point(aMousePoint.x-itsMagnifyGlass.getSize()/2,aMousePoint.y-itsMagnifyGlass.getSize()/2);
			Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aPointInSc);
				
			itsMagnifyGlass.setLocation(aPointInIC);
		}
		// Consumed whether or not a glass exists.
		theEvent.consume();
	}

	public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource)
	{
		assert theSource instanceof ImageWindow;
		
		ImageWindow anImageWindow = (ImageWindow)theSource;
        if( (anImageWindow==null) || (anImageWindow.getPresentationState()==null) )
        {
           //No-op if there's no frame to zoom.
           return;
        }

		MagnifyGlass aMagnifyGlass = anImageWindow.getMagnifyGlass();
		if( aMagnifyGlass != null )
		{
                   // Only unit scrolling changes the zoom; block scrolling is ignored.
                   if (theEvent.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
                     {
                        return;
                     }
			int aDelta = theEvent.getWheelRotation();			

			// The step scales with the current zoom: zoom 1.5 and rotation 2 give 0.05 × 2 × 1.5 =
			// 0.15, and a negative rotation gives a negative delta.
			double aZoomDelta = (0.05F * aDelta *
			Math.abs(aMagnifyGlass.getZoomFactor()));

			aMagnifyGlass.updateZoomFactor(aZoomDelta);
		}
	}

	public void mouseReleased(MouseEvent e, Object source)
	{
		ImageWindow anImageWindow = (ImageWindow)source;
		// A null source, as when an AWT callback fires after the tool release already cleared
		// itsImageWindow, leaves everything unchanged.
		if( anImageWindow!=null )
		{
                    anImageWindow.setMagnifyGlass(null);
                    anImageWindow.clipCursor(false);  
                    itsMagnifyGlass = null;
                    itsCurrentCursor = itsCursor;
                    itsImageWindow = null;		
		}
	}

	/**
	 * Checks the magnify glass bounds.
	 *
	 * @param thePointsToCheck
	 * @param anImageWindow
	 * @return Point
	 */
	public Point checkBounds(Point thePointsToCheck, ImageWindow anImageWindow)
	{
		// Moves a candidate top-left corner so the glass lies within the rendered image bounds,
		// then not below zero, then within the window's size; image bounds (50,50,400,400), a
		// glass of 100 and x=420 give x=350. It reads itsMagnifyGlass, so a glass must be active.
		Rectangle aRenderedImageBounds = PresentationStateUtils.getRenderedImageBounds(anImageWindow);

               int x = thePointsToCheck.x;
               int y = thePointsToCheck.y;
               double bX = aRenderedImageBounds.x + aRenderedImageBounds.getWidth();
               double bY = aRenderedImageBounds.y + aRenderedImageBounds.getHeight();

               if(x < aRenderedImageBounds.x) {
                   x = aRenderedImageBounds.x;
               }
               if(y < aRenderedImageBounds.y) {
                   y = aRenderedImageBounds.y;
               }

               int aMagnifyGlassSize = itsMagnifyGlass.getSize();

               if(x + aMagnifyGlassSize > bX) {
                   x = (int) (bX - aMagnifyGlassSize);
               }

               if (y + aMagnifyGlassSize > bY) {
                   y = (int) (bY - aMagnifyGlassSize);
               }

               // When the glass is larger than the image, the image checks can go negative and end
               // at zero here.
               if (x < 0) {
                   x = 0;
               }

               if (y < 0) {
                   y = 0;
               }
               
               // also keep the glass inside the image window
               
               int aWindowX = anImageWindow.getWidth();
               int aWindowY = anImageWindow.getHeight();
               // Applied last, so the window limit overrides the zero clamp when the glass is
               // larger than the window.
               if (x + aMagnifyGlassSize > aWindowX)
               {
                  x = aWindowX - aMagnifyGlassSize;
               }

               if (y + aMagnifyGlassSize > aWindowY)
               {
                  y = aWindowY - aMagnifyGlassSize;
               }
               
               

               return new Point(x, y);              
	}

	/**
	 * @see java.awt.event.MouseListener
	 */
	public void mouseClicked(MouseEvent theEvent)
	{	
	}

	/**
	 * @see java.awt.event.MouseListener
	 */
	public void mouseEntered(MouseEvent theEvent)
	{	
	}

	/**
	 * @see java.awt.event.MouseListener
	 */
	public void mouseExited(MouseEvent theEvent)
	{	
	}

	/**
	 * @see java.awt.event.MouseListener
	 */
	public void mousePressed(MouseEvent theEvent)
	{
		// Any later press on the renderer window ends the magnification: the listener unregisters
		// itself and runs the release handler with the stored window.
		Object aSource = theEvent.getSource();
		if(aSource instanceof Component)
		{
			((Component)aSource).removeMouseListener(this);
		}
		
		mouseReleased(theEvent, itsImageWindow);
	}

	/**
	 * @see java.awt.event.MouseListener
	 */
	public void mouseReleased(MouseEvent theEvent)
	{
		// Same teardown as the AWT press callback.
		Object aSource = theEvent.getSource();
		if(aSource instanceof Component)
		{
			((Component)aSource).removeMouseListener(this);
		}
		
		mouseReleased(theEvent, itsImageWindow);
	}

	/**
	 * getPreferredMagnifyGlassSize:
	 *
	 * Calculates the preferred size of the magnify glass for the image window
	 * currently in use.  The size is the smaller of width and height of the
	 * part of the rendered image bounds that lies inside the image window,
	 * reduced by a twentieth.
	 *
	 * This will throw an exception upon a failure in the calculation.
	 *
	 * @return The preferred magnify glass size that is calculated.
	 */
	private int getPreferredMagnifyGlassSize() throws Exception
	{

		// Verify that itsImageWindow is not null.
		if( itsImageWindow == null )
			throw new NullPointerException("itsImageWindow == null");

		Rectangle aBounds = itsImageWindow.getBounds();
		// Moved to (0,0) so the intersection uses the window's own coordinate space rather than
		// its position in the parent.
		aBounds.setLocation(0, 0);
		Rectangle aVisibleImageBounds = aBounds.intersection(itsImageWindow.getRenderedImageBounds());
		int aPreferredSize = Math.min(aVisibleImageBounds.width, aVisibleImageBounds.height);

		if( aPreferredSize <= 0 )
			throw new Exception("PreferredSize must be greater than zero");

		// Integer division trims one twentieth: 400 becomes 380, while anything below 20, such as
		// 19, stays unchanged.
		aPreferredSize -= aPreferredSize/20;

		return aPreferredSize;
	}
}
