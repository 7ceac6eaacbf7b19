/*
 * Mouse tool that creates, moves and destroys a DualLinkMagnifyGlass held in a static field, so
 * every instance of the tool shares one pair of glasses. The mouseInteractionOperateOnClick
 * preference chooses the mode. When it is on, a left click toggles the glasses, mouse moves
 * follow, entering a window recreates them and leaving destroys them. When it is off, a left press
 * creates them with the cursor clipped, drags move them and the left release destroys them. A
 * right press toggles invert mode while glasses exist; otherwise it opens the right-click menu.
 * The wheel changes the zoom of the glasses in the source and linked windows. The cursor is hidden
 * while glasses are shown.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.abstractseries.RightClickMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Tool to enlarge part of image on mouse button press or hover.
 */
public class DualLinkMagnifyGlassTool extends AnnotationTool 
{
    /** RIGHT_MOUSE_BUTTON */
    private final static int RIGHT_MOUSE_BUTTON = MouseEvent.BUTTON3;
    
    /** LEFT_MOUSE_BUTTON */
    private final static int LEFT_MOUSE_BUTTON  = MouseEvent.BUTTON1;


    /**
     * Each wheel notch changes the zoom by 5% of the current zoom factor.
     */
    private static final double FIVE_PERCENT_ZOOM_LEVEL = 0.05f;

    /**
     * Custom cursor image with its hotspot at (15, 15).
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/DualLinkMagnifyGlassCursor.png", 15, 15);

    /**
     * Static cursor shared by all instances: switched to invisible while glasses show, and set to
     * null after a right-click menu release.
     */
    private static Cursor itsCurrentCursor = itsCursor;

    /** Log	*/	
    private static final Logger itsLogger = Logger.getLogger(DualLinkMagnifyGlassTool.class);
        
    /** Current Image window. */
    private ImageWindow itsImageWindow;

    /**  Right click context menu. */
    private RightClickMenu aRightClickMenu;
    
    /**
     * If this flag is on, click operation will consider as active even if the
     * configuration do not allow this otherwise.
     */
    private static boolean isForceActivateClickOperation;

    /**
     * Static, so the glasses survive across tool instances; null means no glasses are shown, and
     * most handlers branch on it.
     */
    private static DualLinkMagnifyGlass itsDualLinkMagnifyingGlass;
    
    
    //~ Constructors ***********************************************************

    /**
     * Constructor
     *
     * @param theActiveImageWindow theActiveImageWindow
     */
    public DualLinkMagnifyGlassTool(ImageWindow theActiveImageWindow)
    {
        // This window is replaced by the event source on every press, and on entry in click mode.
        itsImageWindow  = theActiveImageWindow;
    }
    
    public DualLinkMagnifyGlassTool()
    {
    }
    
	//~ Methods ****************************************************************

    @Override
    public String getMouseModeNameOverride() {
            return "mouseModeDualLinkMagnifyGlass";
    }

    @Override
    public Cursor getCursor() {

        // A null cursor is returned once, right after a right-click menu release, and the default
        // cursor is restored for the next call.
        if (itsCurrentCursor == null) {
            itsCurrentCursor = itsCursor;
            return null;
        }
        return itsCurrentCursor;
    }

    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource)
    {
        // The source is cast without a type check, and nothing happens unless the window is in
        // single layout.
        itsImageWindow = (ImageWindow)theSource;

        if(itsImageWindow != null && itsImageWindow.isWindowInSingleLayout())
        {
            Point aMousePoint = theMouseEvent.getPoint();
    	    if(theMouseEvent.getButton() == LEFT_MOUSE_BUTTON)
                {
    	        itsLogger.debug("Left Mouse button action.");
    	        doLeftMouseClickAction(aMousePoint);
    	    }
    	    
    	    // The button checks are separate ifs, but a press reports only one button, so only one
    	    // action runs.
    	    if(theMouseEvent.getButton() == RIGHT_MOUSE_BUTTON)
    	    {
    	        itsLogger.debug("Right Mouse button action.");
                doRightMouseClickAction(theMouseEvent, theSource);
            }
         }
    }

    /**
     * On Right click action, either initiate right click context menu or if 
     * instance for MagnifyingGlass available magnification mode will be flipped.
     *  
     * @param theMouseEvent
     * @param theSource
     */
    private void doRightMouseClickAction(MouseEvent theMouseEvent, Object theSource)
    {
        // While glasses exist, a right press toggles the mode: 1 becomes 0 and any other value
        // becomes 1. The update then re-applies invert mode at the press point.
        if (itsDualLinkMagnifyingGlass != null) {

            MagnificationMode aMagnificationModeInstance = MagnificationMode.getInstance();
            if (aMagnificationModeInstance.getMagnificationMode() == 1) {
                aMagnificationModeInstance.setMagnificationMode(0);
            }else {
                aMagnificationModeInstance.setMagnificationMode(1);
            }

            itsDualLinkMagnifyingGlass.updateMagnifyingGlassTool(theMouseEvent.getPoint());
        } else {
            itsLogger.debug("itsDualLinkMagnifyingGlass is null. Initiate Right click mouse cycle action.");
            // A new menu is made on each press; mouseReleased forwards to whichever menu was made
            // last.
            aRightClickMenu = new RightClickMenu();
            aRightClickMenu.mousePressed(theMouseEvent, theSource);
        }
    }
    
    /**
     * On left click action, Dual link magnifying glass will be toggled if 
     * mouseInteractionOperateOnClick flag set to true in the preference,
     * otherwise it is created for click drag mode.
     * 
     * @param theMousePoint theMousePoint
     */
    private void doLeftMouseClickAction(Point theMousePoint)
    {
        // Click mode toggles the glasses; drag mode always creates them on press and relies on
        // mouseReleased to destroy them.
        if(PreferenceManager.getInstance().getPreferenceAsBoolean("mouseInteractionOperateOnClick", false))
        {
            if (itsDualLinkMagnifyingGlass == null) {
                itsLogger.debug("Create Dual Link Glass for sticky mode.");
                createDualLinkGlass(theMousePoint, false);
            } else {
                itsLogger.debug("Destroy Dual Link Glass.");
                destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.NONE);
            }
        } else {
            itsLogger.debug("Create Dual Link Glass for Click drag mode.");
            createDualLinkGlass(theMousePoint, true);
        }
    }
    public void destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState theState)
    {
        // The cursor is restored before the window check, so it resets even when no window is
        // available.
        itsCurrentCursor = itsCursor;
        if (itsImageWindow != null) {
            // Click and release pass NONE; mouseExited passes INACTIVE.
            itsImageWindow.getImageViewerContainer().setMaskMouseModeState(theState);

            if (itsDualLinkMagnifyingGlass != null) {
                itsDualLinkMagnifyingGlass.destroyLinkedMagnifyGlasses();
                itsDualLinkMagnifyingGlass = null;
            } else {
                itsLogger.warn("itsDualLinkMagnifyingGlass not available.");
            }

        // The cursor clip is released before the window reference is dropped, because afterwards
        // there is no window to unclip through.
        itsImageWindow.clipCursor(false);
            itsImageWindow = null;
        } else {
            itsLogger.warn("Image window not available.");
        }
    }

    public void createDualLinkGlass(Point aMousePoint, boolean isClipCursor)
    {


        // A linked window is found only for a Series2DWindow; otherwise only the active window
        // gets a glass.
        if (itsImageWindow != null) {
            AbstractSeriesWindow aSeriesWindow = itsImageWindow.getSeriesWindow();
            ImageWindow aLinkedImageWindow=null;
            if (aSeriesWindow instanceof Series2DWindow) {
                aLinkedImageWindow = ((Series2DWindow) aSeriesWindow).getLinkedImageWindow();
            }
            // The glasses are created before the mask state and cursor clip are set, then placed
            // at the press point at once so they appear without waiting for a move.
            itsCurrentCursor = CursorManager.getInvisibleCursor();
            itsDualLinkMagnifyingGlass = new DualLinkMagnifyGlass(itsImageWindow, aLinkedImageWindow);
            itsDualLinkMagnifyingGlass.createLinkedMagnifyGlasses();

            itsImageWindow.getImageViewerContainer().setMaskMouseModeState(ImageViewerContainer.MaskMouseModeState.ACTIVE);
            itsImageWindow.clipCursor(isClipCursor);

            itsDualLinkMagnifyingGlass.updateMagnifyingGlassTool(aMousePoint);
        } else {
            itsLogger.warn("createDualLinkGlass: Invalid Image window.");
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource)
    {
        assert (theSource instanceof ImageWindow);

        // Only unit scrolls adjust the zoom; block scrolls are ignored.
        if (theEvent.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            return;
        }

        // 1 == Down, -1 = Up.
        int aDelta              = theEvent.getWheelRotation();
        ImageWindow anImageWindow   = (ImageWindow)theSource;
        AbstractSeriesWindow aSeriesWindow = anImageWindow.getSeriesWindow();

        double aZoomFactor = MagnificationMode.getInstance().getZoomFactor();


        // Dual Link Magnify glass
        if( aSeriesWindow instanceof Series2DWindow)
        {
            ImageWindow aLinkedImageWindow = ((Series2DWindow) aSeriesWindow).getLinkedImageWindow();
            if (aLinkedImageWindow != null) {
                MagnifyGlass aLinkedMagnifyGlass = aLinkedImageWindow.getMagnifyGlass();
                if (aLinkedMagnifyGlass != null) {
                    // Example: a zoom factor of 4.0 and a wheel rotation of 1 give 0.05 × 1 × 4.0
                    // = 0.2, and a rotation of -1 gives -0.2. Math.abs keeps the sign set by the
                    // wheel direction.
                    double aZoomDelta = FIVE_PERCENT_ZOOM_LEVEL * aDelta * Math.abs(aZoomFactor);
                    aLinkedMagnifyGlass.updateZoomFactor(aZoomDelta);
                }
            }
        }


        // The glass in the source window is adjusted only when that window has a presentation
        // state.
        if (anImageWindow != null && anImageWindow.getPresentationState() != null) {
            MagnifyGlass aMagnifyGlass = anImageWindow.getMagnifyGlass();
            if (aMagnifyGlass != null) {
                double aZoomDelta = FIVE_PERCENT_ZOOM_LEVEL * aDelta * Math.abs(aZoomFactor);
                aMagnifyGlass.updateZoomFactor(aZoomDelta);
            }
        }
    }

	@Override
	public void mouseReleased(MouseEvent theEvent, Object theSource)
	{
		// The menu field stays set after its first use, so later right releases keep forwarding to
		// the last menu.
		if( theEvent.getButton() == RIGHT_MOUSE_BUTTON && aRightClickMenu != null)
		{
            itsCurrentCursor = null;
            aRightClickMenu.mouseReleased(theEvent,theSource);
		}
		if( theEvent.getButton() == LEFT_MOUSE_BUTTON)
		{
		    // In drag mode the left release ends the magnification; in click mode the glasses stay
		    // until the next click or exit.
		    if(!PreferenceManager.getInstance().getPreferenceAsBoolean(
	                "mouseInteractionOperateOnClick",false))
	        {
	            destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.NONE);
            }
		}
	}
	
	@Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
    {

	    // Drag updates use a separate preference key that defaults to true.
	    if (PreferenceManager.getInstance().getPreferenceAsBoolean(
	            "mouseInteractionOperateOnClickDrag",true))
	    {
            Point aMousePoint = theMouseEvent.getPoint();
            if (itsDualLinkMagnifyingGlass != null) {
                itsDualLinkMagnifyingGlass.updateMagnifyingGlassTool(aMousePoint);
            }
        }
    }
	
	@Override
	public void mouseEntered(MouseEvent theMouseEvent, Object theSource)
    {
    
        // In click mode, entering a window recreates the glasses only in single layout, only when
        // none exist, and only when the container's mouse mode is active.
        if(PreferenceManager.getInstance().getPreferenceAsBoolean(
                "mouseInteractionOperateOnClick", false))
        {
            itsImageWindow = (ImageWindow)theSource;
            if (itsImageWindow != null
                    && itsImageWindow.isWindowInSingleLayout() 
                    && itsDualLinkMagnifyingGlass == null 
                    && itsImageWindow.getImageViewerContainer().isMouseModeActive()) {
                Point aMousePoint = theMouseEvent.getPoint();
                createDualLinkGlass(aMousePoint, false);
            }
        }
        
    }
	
	@Override
    public void mouseExited(MouseEvent theMouseEvent, Object theSource)
    {
	    if (PreferenceManager.getInstance().getPreferenceAsBoolean(
	                "mouseInteractionOperateOnClick", false)) 
        {
            // Leaving the window destroys the glasses with an INACTIVE mask state, so mouseEntered
            // can recreate them later.
            if (itsDualLinkMagnifyingGlass != null) {
               destroyDualLinkGlass(ImageViewerContainer.MaskMouseModeState.INACTIVE);
            }
        }
    }

	@Override
	public void mouseMoved(MouseEvent theMouseEvent, Object theSource)
	{
		// The force flag lets moves drive the glasses even when the click preference is off.
		if(PreferenceManager.getInstance().getPreferenceAsBoolean(
	                    "mouseInteractionOperateOnClick",false) || isForceActivateClickOperation)
	    {
            Point aMousePoint = theMouseEvent.getPoint();
            if (itsDualLinkMagnifyingGlass != null) {
                itsDualLinkMagnifyingGlass.updateMagnifyingGlassTool(aMousePoint);


            }
	    }
	}

    /**
     * @param activateClickOperation activateClickOperation
     */
    public void setForceClickOperation(boolean activateClickOperation)
    {
        // Stored in a static field, so the setting affects every instance of the tool.
        isForceActivateClickOperation = activateClickOperation;
    }
    
    
}
