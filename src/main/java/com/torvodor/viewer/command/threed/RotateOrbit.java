/*
 * Turns mouse input on a 3D series window into rotation, orbit, pan, slab movement and zoom of its
 * render control. A press chooses an adaptor by button and position: left near the border orbits,
 * left inside the image rotates, right pans and middle moves the slab. Later drags go to that
 * adaptor until every button is up. For a Series3DWindow the adaptors are rebuilt on each press,
 * and are linked to the axial, coronal and sagittal viewports when the window is grouped and its
 * manager is linked to 3D. When an undo system is set, the render parameters captured at the start
 * and end of each drag or wheel step become one undo entry.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.ButtonInfo;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrc.interact.hdrcAdaptor;
import com.fovia.hdrc.interact.hdrcPanAdapter;
import com.fovia.hdrc.interact.hdrcSlabAdapter;
import com.fovia.hdrc.interact.hdrcUndoRPChange;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrc.utils.undo.hdrcUndoSystem;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Used to hand mouse events when user is dragging mouse.
 *  
 */
public class RotateOrbit extends Common3DCommand {
	private static final Logger itsLogger = Logger.getLogger(RotateOrbit.class);
	/**
	 * Rotation hint cursor that is copied into itsRotateOrbitCursor whenever the pointer is over
	 * the interior or a non-orbit adaptor is dragged.
	 */
	private final static Cursor itsCursor = CursorManager.getCustomCursor("cursors/RotateCursor.png",15, 15);
	/**
	 * Static and reassigned by the mouse handlers, so getCursor returns the last value any
	 * instance set.
	 */
	private static Cursor itsRotateOrbitCursor = CursorManager.getCustomCursor("cursors/RotateCursor.png",15, 15);

	protected RenderControl itsControl;
	protected hdrcUndoSystem itsUndo;
	/**
	 * Render parameters read at the start of a drag or wheel step; they are the "before" state of
	 * the undo entry.
	 */
	protected RENDER_PARAMS itsDragStart;
	private AbstractSeries3DWindow itsSeries3DWindow;

	public hdrcCPRotateAdapter itsRotation;
	private hdrcPanAdapter itsPan;
	private hdrcSlabAdapter itsSlab;
	private hdrcOrbitAdaptor itsScreenRot;
	/**
	 * Adaptor that receives the press, drag and release of the current gesture; it is null when no
	 * gesture is active.
	 */
	private hdrcAdaptor itsCurAdaptor;
	/**
	 * Cursor of the render control before setCursor first replaced it; it is null when there is
	 * nothing to restore.
	 */
	private Cursor itsPrevCursor;

	/**
	 * Returns the cursor for this command,
	 * or <code>null</code> to leave the cursor unchanged.
	 * @return the cursor
	 */
	public Cursor getCursor(){
	    // The value follows the pointer: a resize cursor by quadrant near the border, and the
	    // rotation cursor elsewhere.
	    return itsRotateOrbitCursor; 
	}
    
    
	public RotateOrbit() {
		this(true);
	}

	public RotateOrbit(boolean manipulateAllViews) {
	}

	public void mousePressed(MouseEvent theEvent, Object theSource) {
		super.mousePressed(theEvent, theSource);

		itsSeries3DWindow = findSeries3DWindow(theSource);
		itsControl = itsSeries3DWindow.getRenderControl();
		if (itsControl == null)
			return;

		// Returning before handleMousePressed means a press without a running 3D server is not
		// counted in itsNumPressed.
		if ((itsControl.getRenderContext() == null) || !itsControl.getRenderContext().is3DServerRunning())
			return;
		
		// Clearing it here makes every press choose its adaptor afresh, even while another button
		// is still held.
		itsCurAdaptor = null;
		try
		{
			// adapters are only set up for a Series3DWindow
			if(itsSeries3DWindow instanceof Series3DWindow)
			{
				if(itsSeries3DWindow.getOwner() instanceof Series3DWindowManager)
				{
					// Linked adapters are used only when this viewport is part of a group and the
					// manager is linked to 3D; otherwise each view rotates on its own.
					if(itsSeries3DWindow.isGroupedViewPort() && ((Series3DWindowManager) itsSeries3DWindow.getOwner()).isLinkedTo3D())
						initializeLinkedAdapters();
					else
						initializeAdapters();
				}
				else
					initializeAdapters();
			}
		}
		catch(Throwable t)
		{
			// The failure is only logged, and the press is still handled with whatever adapters
			// already exist.
			itsLogger.info("caught exception during mousePressed of RotateOrbbit" + itsControl);
		}	

		// Process the mouse press
		handleMousePressed(theEvent);
		beginDragInteraction(); //creates undo Point
	}

	/**
	 * Put code here for configuring rotation parameter in a SINGLE VIEW AXIAL/SAGITTAL/CORONAL scenario
	 */
	private void initializeAdapters() 
	{
		hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();
		// Each call creates new adapters bound to this one control, so a gesture only affects the
		// window under the mouse.
		itsRotation = new hdrcCPRotateAdapter(itsControl);
		itsPan      = new hdrcPanAdapter(aRenderControl);    
		itsSlab     = new hdrcSlabAdapter(aRenderControl);

		itsScreenRot = new hdrcOrbitAdaptor(aRenderControl);
	}

	/**
	 * Put code here for configuring rotation parameter in a MPR/4UP scenario
	 */
	private void initializeLinkedAdapters() 
	{
		RenderControl aFirstSupportRenderControl  = null; 
		RenderControl aSecondSupportRenderControl = null; 
		RenderControl aBaseRenderControl          = null; 
		if(itsSeries3DWindow.getOwner() instanceof Series3DWindowManager)
		{
			Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) itsSeries3DWindow.getOwner();

			// Take the base orientation from the active slab control
			SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
			RenderControl.Orientation3D aGet3DOrientation = null;
			if(aSlabControl != null)
			{
				AbstractSeries3DWindow anActiveSlabControl       = aSlabControl.getActiveSlabControl();
				if(anActiveSlabControl != null)
				{
					// The base orientation of the active slab viewport decides which viewport is
					// the base and which two support it.
					aGet3DOrientation                                = anActiveSlabControl.getBaseOrientation();

					//look you don't know from what window we come in so take care of each case here
					AbstractSeries3DWindow aCoronalViewport    = aSeries3DWindowManager.getCoronalViewport();
					AbstractSeries3DWindow aSagittalViewport   = aSeries3DWindowManager.getSagittalViewport();
					AbstractSeries3DWindow anAxialViewport     = aSeries3DWindowManager.getAxialViewport();
					// For example, with an axial base the coronal and sagittal viewports are the
					// supports, and the axial viewport is the base.
					if(aGet3DOrientation == RenderControl.AXIAL_ORIENTATION)								
					{
						aFirstSupportRenderControl  = aCoronalViewport.getRenderControl();
						aSecondSupportRenderControl = aSagittalViewport.getRenderControl();
						aBaseRenderControl          = anAxialViewport.getRenderControl();
					}
					else if(aGet3DOrientation == RenderControl.SAGITTAL_ORIENTATION)								// BUSINESS LOGIC FOR COMING FROM SAGITTAL VIEWPORT
					{
						aFirstSupportRenderControl  = anAxialViewport.getRenderControl();										//the supporting windows
						aSecondSupportRenderControl = aCoronalViewport.getRenderControl();		
						aBaseRenderControl          = aSagittalViewport.getRenderControl();											// the "base" window
					}
					if(aGet3DOrientation == RenderControl.CORONAL_ORIENTATION)								
					{
						aFirstSupportRenderControl  = anAxialViewport.getRenderControl();									
						aSecondSupportRenderControl = aSagittalViewport.getRenderControl();	
						aBaseRenderControl          = aCoronalViewport.getRenderControl();								
					}
				}
			}

			// The linked adapters are built only when all three controls were found; otherwise
			// itsRotation and itsScreenRot keep the values from an earlier press.
			if((aFirstSupportRenderControl != null) && (aSecondSupportRenderControl != null) && (aBaseRenderControl != null))
			{
				itsRotation      = new hdrcCPRotateAdapter(itsControl, aFirstSupportRenderControl, aSecondSupportRenderControl, aBaseRenderControl);
				itsScreenRot     = new hdrcOrbitAdaptor( itsControl, aFirstSupportRenderControl, aSecondSupportRenderControl, aBaseRenderControl);
				// The orbit adaptor is told the base orientation, so it knows which of the three
				// linked views it is rotating around.
				itsScreenRot.setOrientation(aGet3DOrientation);
			}
		}
		// Pan and slab always act on this control alone, even in the linked case.
		itsPan = new hdrcPanAdapter(itsControl.asHdrcRenderControl());    
		itsSlab = new hdrcSlabAdapter(itsControl.asHdrcRenderControl());  
	}

	public void mouseReleased(MouseEvent theEvent, Object theSource) {
		super.mouseReleased(theEvent, theSource);

		handleMouseReleased(theEvent);

		endDragInteraction(); //generates an undo Point.
		// Once the last button is up, drags and moves are ignored until the next press or wheel event.
		if (itsNumPressed == 0)
			itsControl = null;
	}

	public void mouseDragged(MouseEvent theEvent, Object theSource) {
		super.mouseDragged(theEvent, theSource);
		if (itsControl == null) return;

		handleMouseDragged(theEvent);
	}

	public void mouseMoved(MouseEvent theEvent, Object theSource) { 
		super.mouseMoved(theEvent, theSource);
		if (itsControl == null) return;

		// set the focus to the canvas.
		itsControl.asHdrcRenderControl().requestFocusInWindow();
		handleMouseMoved(theEvent);
	}

	public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {
		super.mouseWheelMoved(theEvent, theSource);
		itsControl = findSeries3DWindow(theSource).getRenderControl();
		if (itsControl == null) return;

		itsCurAdaptor = null;
		// The wheel always uses the single-view adapters, whatever the window type or grouping.
		initializeAdapters();

		// Wrapping each wheel event in begin and end calls makes every wheel event its own undo
		// entry.
		beginWheelInteraction();
		handleMouseWheelMoved(theEvent);
		endWheelInteraction();
	}

	protected void beginWheelInteraction() {
		myBeginDragInteraction();
	}

	protected void endWheelInteraction() {
		myEndDragInteraction();
	}

	protected void beginDragInteraction() {
		myBeginDragInteraction();
	}

	protected void endDragInteraction() {
		myEndDragInteraction();
	}

	private void myBeginDragInteraction() {
		// capture the starting rendering params for undo purposes.
		try {
			// The cached parameters become the starting state; on failure itsDragStart keeps its
			// previous value.
			itsDragStart = itsControl.getHdrcRenderParamsCached();
		} catch (Exception anException) {
			itsLogger.warn("Error while getting the Render Parameters. ", anException);
		}
	}

	private void myEndDragInteraction() {
		// No undo entry is recorded until setUndoSystem has supplied a non-null system.
		if (itsUndo != null ) {
			// capture the final rendering params, and pass them along with the initial
			// params to the undo system, so that the undo can be accomplished by setting
			// the appropriate rendering params.
			try {
				RENDER_PARAMS rpFinish = itsControl.getHdrcRenderParamsCached();
				if ((rpFinish != null) && (itsDragStart != null)) {
					// Undoing restores itsDragStart on this control, and redoing applies rpFinish.
					itsUndo.addUndoable(new hdrcUndoRPChange(itsControl.asHdrcRenderControl(), itsDragStart, rpFinish));
				}
			} catch (Exception anException) {
				itsLogger.warn("Error while getting the Render Parameters. ", anException);
			}

		}
	}

	/**
	 * Diagonal resize cursors that setBorderCursor picks by the pointer's quadrant relative to the
	 * control's centre.
	 */
	private static Cursor itsNECursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
	private static Cursor itsSECursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
	private static Cursor itsNWCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
	private static Cursor itsSWCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);

	/**
	 * Count of buttons currently held; the adaptor is released only when it drops back to zero.
	 */
	private int itsNumPressed = 0;
	/**
	 * Width of the orbit border on each side, as a percentage of the control's width or height.
	 */
	public static final int BORDER_PCT = 10;

	public void handleMousePressed(MouseEvent theEvent) {
		// The press is counted before the early return, so a second button held during a gesture
		// still needs its own release.
		itsNumPressed++;
		if (itsCurAdaptor != null) return;
		ButtonInfo bi = new ButtonInfo(theEvent);
		// evaluate the button logic
		if (bi.m_bLeftDown) {
			int x = theEvent.getX();
			int y = theEvent.getY();        
			// center point without 2 errors of rounding to int
			VECTOR3D aRenderImageLoc2VolumeCoordinates = null;
			hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();

			if (itsSeries3DWindow instanceof Series3DWindow)
			{
				// For a BTO image set the rotation centre is the volume point under the mouse;
				// otherwise it is the window's own 3D centre point.
				boolean isBTOImageSet = itsSeries3DWindow.getImageSet().isBTOImageSet();

				if(isBTOImageSet)
				{
					Point aStartPoint;

					aStartPoint     = new Point(x,y);

					RENDER_PARAMS aRenderParamsCached; 
					aRenderParamsCached = aRenderControl.getRenderParamsCached();

					hdrcVolumeDataContext aVolumeDataContext = aRenderControl.getVolumeDataContext();
					VOLUME_DATA_PARAMS aVolumeDataParamsCached = null;
					if (aVolumeDataContext != null)
					{
						try {
							aVolumeDataParamsCached = aVolumeDataContext.getVolumeDataParams(true);
						} catch (IOException e) {
							itsLogger.warn("getVolumeDataParams failed", e);
						}
					}

					if( aVolumeDataParamsCached != null)
					{
						// Maps the pixel into volume coordinates using the current transform,
						// image size and zoom; it is skipped if the volume parameters could not be
						// read.
						aRenderImageLoc2VolumeCoordinates = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(aStartPoint.x, aStartPoint.y
								,aRenderParamsCached.Transform
								, aRenderParamsCached.RenderImageSize
								, aRenderParamsCached.Zoom
								, aVolumeDataParamsCached);
					}
				}
				else
				{
					aRenderImageLoc2VolumeCoordinates = ((Series3DWindow)itsSeries3DWindow).get3DCenterPoint();
				}
			}

			// A non-Series3DWindow also lands here, because the centre is left null, so no
			// left-button adaptor is chosen for it.
			if(aRenderImageLoc2VolumeCoordinates == null)
			{
				itsLogger.warn("Couldn't map the mouse position to volume coordinates");
				return;
			}

			//Place the Cursor for using the HDRCADAPTOR when we are near the Border onBorder function 
			//x=0,y=0 means (top left corner)
			if (onBorder(x, y, aRenderControl.getWidth(), aRenderControl.getHeight())) {
				// Pressing in the border band orbits around the mapped point and shows the
				// quadrant resize cursor.
				itsScreenRot.setCenterPoint(aRenderImageLoc2VolumeCoordinates);
				itsCurAdaptor = itsScreenRot;

				setBorderCursor(x, y);
			} else {
				SeriesWindowManager anOwner = itsSeries3DWindow.getOwner();
				// Derive the point of intersection from the component being manipulated
				if (anOwner instanceof Series3DWindowManager && itsSeries3DWindow.isGroupedViewPort()) { 
					// In a grouped viewport the rotate adapter also gets the manager's
					// intersection point of the views, so the linked slabs turn about a common
					// point.
					VECTOR3D aCenter = ((Series3DWindowManager) anOwner).getPointOfIntersection();
					itsRotation.setPointofIntersection(aCenter);                     
				}
				itsRotation.setCenterPoint(aRenderImageLoc2VolumeCoordinates);
				itsCurAdaptor = (hdrcAdaptor) itsRotation;

				itsRotateOrbitCursor = itsCursor; //hint on rotation
			}
		} else
			if (bi.m_bRightDown){
				// The right button pans; setCursor keeps the previous cursor so the release can
				// restore it.
				itsCurAdaptor = (hdrcAdaptor) itsPan;
				// add the panning icon cursor to the panning operation.
				setCursor(new Cursor(Cursor.MOVE_CURSOR));
			} else
				if (bi.m_bMiddleDown) {
					// The middle button drives the slab adapter, with a north-resize cursor as a
					// hint.
					itsCurAdaptor = (hdrcAdaptor) itsSlab;
					setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
				}

		// The press is forwarded so the chosen adaptor records its start position; if no adaptor
		// was chosen, nothing happens.
		if (itsCurAdaptor != null)
			itsCurAdaptor.mousePressed(theEvent);
	}
	/**
	 * Check whether the mouse position lies within the border area
	 * of the render control
	 */
	private boolean onBorder(int x, int y, int width, int height)
	{
		// Integer division truncates: for a 500x400 control the band is 50 px wide on the sides
		// and 40 px on the top and bottom, so x < 50 or x > 450 counts as border.
		int borderX = ((width * BORDER_PCT) / 100);
		int borderY = ((height * BORDER_PCT) / 100);

		if ((x < borderX) || (y < borderY) || (x > (width - borderX))
				|| (y > (height - borderY)))
			return true;

		return false;
	}

	public void handleMouseReleased(MouseEvent theEvent) {
		// The count never goes below zero, so a release without a counted press is harmless.
		if (itsNumPressed > 0)
			itsNumPressed--;
		// The adaptor finishes only on the last release, which also restores the saved cursor.
		if (itsCurAdaptor != null && itsNumPressed == 0) {
			itsCurAdaptor.mouseReleased(theEvent);
			itsCurAdaptor = null;
			setCursor(null);
		}
	}

	public void handleMouseDragged(MouseEvent theEvent) {
		if (itsCurAdaptor != null) {
			// While orbiting, the quadrant cursor follows the pointer; during any other adaptor
			// the rotation hint is kept.
			if(Objects.equals(itsCurAdaptor,itsScreenRot)) {
				setBorderCursor(theEvent.getX(), theEvent.getY());
			} else {
				itsRotateOrbitCursor = itsCursor;
			}
			// The adaptor applies the drag to the render parameters before the cross-reference
			// lines are recomputed from them.
			itsCurAdaptor.mouseDragged(theEvent);

			// Updates X-Reference lines after rotating a slab
			if (itsSeries3DWindow != null) {
				// Failures while updating the lines are only logged, so the drag itself still
				// takes effect.
				SeriesWindowManager aWindowManager = itsSeries3DWindow.getOwner();
	        	if (aWindowManager instanceof Series3DWindowManager) {
	        		try {
	        			((Series3DWindowManager)aWindowManager).updateAllCrossReferenceLine();
	        			((Series3DWindowManager)aWindowManager).repaint();
	        		} catch (Exception theException) {
	        			itsLogger.info("Failed to update the XReference lines and MPR slabe lines  ", theException);
	        		}
	        	}
	        	// The slice position indicator stays hidden while dragging, because the slab has
	        	// just moved.
	        	itsSeries3DWindow.setSlicePositionIndicatorTemporarilyHidden(true);
			} 
		}
	}

	public void handleMouseMoved(MouseEvent theEvent) {   	
		int x = theEvent.getX();
		int y = theEvent.getY();

		hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();

		//Place the Cursor for using the HDRCADAPTOR when we are near the Border onBorder function 
		//x=0,y=0 means (top left corner)
		if(onBorder(x, y, aRenderControl.getWidth(), aRenderControl.getHeight()))
		{
			// Moving without a press only changes the value getCursor reports; the control's own
			// cursor is not set here.
			setBorderCursor(x, y);
		}
		else
			itsRotateOrbitCursor = itsCursor;
	}


	public void setBorderCursor(int x, int y)
	{
		hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();

		// The coordinates become relative to the centre: on a 200x100 control, the point (190, 80)
		// becomes (90, 30), which selects the NE cursor.
		x -= (aRenderControl.getWidth() >> 1);
		y -= (aRenderControl.getHeight() >> 1);

		// Screen y grows downward, so a positive y is below the centre; zero on either axis counts
		// as the left or upper side.
		if (x > 0) {
			if (y > 0) {
				// lower right
				itsRotateOrbitCursor = itsNECursor;
			} else {
				// upper right
				itsRotateOrbitCursor = itsSECursor;
			}
		} else {
			if (y > 0) {
				// lower left
				itsRotateOrbitCursor = itsNWCursor;
			} else {
				// upper left
				itsRotateOrbitCursor = itsSWCursor;
			}
		}
	}

	private void setCursor(Cursor theCursor) {
		hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();
		// Passing null restores the saved cursor once and clears it, so a second null call does
		// nothing.
		if (theCursor == null) {
			// restore cursor
			if (itsPrevCursor != null) {
				aRenderControl.setCursor(itsPrevCursor);
				itsPrevCursor = null;
			}
		} else {
			// backup current cursor
			if (itsPrevCursor == null)
				itsPrevCursor = aRenderControl.getCursor();

			// Only the first non-null call saves the original cursor, so changing the cursor again
			// mid-gesture still restores the original.
			aRenderControl.setCursor(theCursor);
		}
	}

	public void handleMouseWheelMoved(MouseWheelEvent theEvent) {
		hdrcRenderControl aRenderControl = itsControl.asHdrcRenderControl();

		// Each wheel notch is one zoom step: a rotation of -3 calls zoomIn three times, and a
		// rotation of 2 calls zoomOut twice.
		int rot = theEvent.getWheelRotation();
		while (rot != 0) {
			if (rot < 0) {
				aRenderControl.zoomIn();
				rot++;
			} else {
				aRenderControl.zoomOut();
				rot--;
			}
		}
	}

	public void setUndoSystem(hdrcUndoSystem undo) {
		// A null argument turns off undo recording in myEndDragInteraction.
		itsUndo = undo;
	}
}
