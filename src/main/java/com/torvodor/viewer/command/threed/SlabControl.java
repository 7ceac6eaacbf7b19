package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * this class is used to control the MPR slab lines and the slab thickness.
 * It uses information from the MPR slab line annotations, from the HDRC
 * rendering control and from the 3D viewport.
 */
@SuppressWarnings("serial")
public class SlabControl {

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////// Constants //////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	/** internal logger for this class */
	private static final Logger itsLogger = Logger.getLogger(SlabControl.class);

	/** openHand mouse cursor */
	private static final Cursor OPEN_HAND_CURSOR = CursorManager.getCustomCursor(
			"cursors/handOpen.png", 15, 15);

	/** closedHand mouse cursor */
	private static final Cursor CLOSED_HAND_CURSOR = CursorManager
			.getCustomCursor("cursors/handClosed.png", 15, 15);

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////// Fields //////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	/** list of MPR Slab annotations to be edited */
	private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotationsToEdit;

	/** current cursor to set */
	private Cursor itsCursor;

	/** to keep reference of the first X point during dragging */
	private int itsStartXPoint = 0;

	/** to keep reference of the first Y point during dragging */
	private int itsStartYPoint = 0;

	/** active SeriesMPRWindow control */
	private SeriesMPRWindow itsActiveSlabControl;

	/** last selected SeriesMPRWindow control */
	private SeriesMPRWindow itsLastSelectedSlabControl;

	/** reference to Series3DWindowManager */
	private final Series3DWindowManager itsSeries3DWindowManager;

	/** slab tool object */
	private TeraSlabTool itsTeraSlabTool;
    /**
     * Set when the window orientation gives the slab tool no tool type. Only mouseReleased clears
     * it. While it is set, presses and drags go to the rotation and mouseMoved returns early.
     */
    private boolean is3DRotateInProgress = false;
    private RotateOrbit itsCurrentRotateToolFor3d = null;

    /**
	 * constructor
	 * 
	 * @param theWindowManager
	 *            the 3D window manager
	 */
	public SlabControl(Series3DWindowManager theWindowManager) {

		itsSeries3DWindowManager = theWindowManager;
	}

	/**
	 * this method checks if there is an annotation to edit. If so, it sets the
	 * necessary variables for dragging. Otherwise it starts either the slab
	 * tool or, when no tool type can be set for the window orientation, a 3D
	 * rotation.
	 * 
	 * @param theMPRSlabAnnotationsToEdit
	 *            list of MPR Slab line annotations to edit.
	 * @param theEvent
	 *            mouse pressed event
	 * @param theSeries3DWindow
	 *            current window where the event occurred
	 * @return true if processed
	 */
	public boolean mousePressed(
			ArrayList<MPRSlabAnnotation> theMPRSlabAnnotationsToEdit,
			MouseEvent theEvent, AbstractSeries3DWindow theSeries3DWindow) {

		// the given list holds the MPRSlabAnnotations under the point of click
		if (theMPRSlabAnnotationsToEdit != null) {

			// A press on slab lines only records the lines and the start point. No slab tool or
			// rotation is started for it.
			itsMPRSlabAnnotationsToEdit = theMPRSlabAnnotationsToEdit;
			itsCursor = CLOSED_HAND_CURSOR;

			// mouseDragged measures from this point, then moves it to each drag event, so every
			// drag applies only the change since the previous event.
			itsStartXPoint = theEvent.getPoint().x;
			itsStartYPoint = theEvent.getPoint().y;
			return true;
		} else {

			// Cleared so that a later drag does not edit lines picked by an earlier press.
			itsMPRSlabAnnotationsToEdit = null;
		}

		com.torvodor.viewer.render3d.RenderControl.Orientation3D a3DOrientation = theSeries3DWindow
				.getBaseOrientation();
		// mouseMoved replaces this tool on every move, and a finished rotation sets it to null, so
		// it is usually created there rather than here.
		if (itsTeraSlabTool == null) {
			itsTeraSlabTool = new TeraSlabTool((Series3DWindowManager) theSeries3DWindow
					.getOwner());
		}

		// A false result turns this press, and every press until release, into a 3D rotation.
		boolean isToolTypeSet = itsTeraSlabTool.setToolType(a3DOrientation);
		if(!isToolTypeSet)
		{
			is3DRotateInProgress = true;
		}
		
		if(is3DRotateInProgress)
		{
			if(itsCurrentRotateToolFor3d==null)
			{
				itsCurrentRotateToolFor3d = new RotateOrbit(true);
			}
			
			itsCurrentRotateToolFor3d.mousePressed(theEvent, theSeries3DWindow);
			return true;
		}
		else
		{
			// The linked MPR views are created before the tool is activated. mouseReleased stops
			// the linking after the tool is deactivated.
			itsSeries3DWindowManager.createLinkedMPRViews();
			itsTeraSlabTool.activate(); 
			itsTeraSlabTool.mousePressed(theEvent);				
	
			return true;
		}
	}

	/**
	 * this method is responsible of updating the slab thickness to the 3D
	 * viewport. This method is called from the mouse dragged event. This method
	 * computes the distance between the mouse start position and the last
	 * dragged position and transforms it in slab thickness. If no slab
	 * annotation was selected during the mousePressed method, the drag is
	 * passed to the rotation or the slab tool.
	 * 
	 * @param theEvent
	 *            mouse dragged event
	 * @param theSeries3DWindow
	 *            current window where the event occurred
	 * @return true if the event was processed.
	 */
	public synchronized boolean mouseDragged(MouseEvent theEvent,
			AbstractSeries3DWindow theSeries3DWindow) {

		boolean returnValue = false;
		if (theSeries3DWindow != null) {
		    if (itsMPRSlabAnnotationsToEdit != null) {
				// The screen points are converted with the event window's render parameters. The
				// axis sign comes from the active slab control's render control.
				AbstractSeries3DWindow anActiveSlabControl = getActiveSlabControl();
				SeriesWindowManager anOwner = anActiveSlabControl != null ? anActiveSlabControl.getOwner() : null;
				float aSlabIncrement = 0;
				if (anActiveSlabControl != null && anOwner!=null && anOwner instanceof Series3DWindowManager) {
					
					Series3DWindowManager manager = (Series3DWindowManager)anOwner;
					Series3DWindow aThreeDViewport = manager.get3DViewport();

					if (aThreeDViewport != null) {
						RenderControl aRenderControl = theSeries3DWindow
								.getRenderControl();
						if (aRenderControl != null) {

							Point aStartPoint = new Point(itsStartXPoint,
									itsStartYPoint);
							RenderControl anActiveRenderControl = itsActiveSlabControl
									.getRenderControl();

							// Both points use the same cached parameters, so their difference is a
							// distance in volume coordinates.
							RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();
							VOLUME_DATA_PARAMS aVolumeDataParamsCached = aRenderControl.getHdrcVolumeDataParamsCached();

							// transform the start point from the screen to the
							// volume coordinates
							VECTOR3D startPoint = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(aStartPoint.x, 
									aStartPoint.y, 
									aRenderParamsCached.Transform, 
									aRenderParamsCached.RenderImageSize, 
									aRenderParamsCached.Zoom, 
									aVolumeDataParamsCached);
							
							Point anEndPoint = theEvent.getPoint();

							// transform the dragged point from the screen to
							// the volume coordinates
							VECTOR3D endPoint = hdrc3DHelpers.renderImageLoc2VolumeCoordinates(anEndPoint.x, 
									anEndPoint.y, 
									aRenderParamsCached.Transform, 
									aRenderParamsCached.RenderImageSize, 
									aRenderParamsCached.Zoom, 
									aVolumeDataParamsCached);

							// The increment is computed once per event and applied once for each
							// selected line.
							aSlabIncrement = getSlabIncrement(startPoint,
									endPoint, anActiveRenderControl);

							// find out which part of the group we need to edit: the
							// first part
							// or the second part. this takes into account if the
							// first step
							// was to click on a multiple-selected slab line or not.
							for (int index = 0; index < itsMPRSlabAnnotationsToEdit
									.size(); index++) {

								// Each entry reads the thickness already changed by the previous
								// entries. Two entries in the same edit mode therefore apply the
								// increment twice.
								try {
									incrementSlabThickness(aSlabIncrement,
											aThreeDViewport, index);

									// The start point is updated even when the thickness change
									// was skipped for being below the minimum.
									itsStartXPoint = theEvent.getPoint().x;
									itsStartYPoint = theEvent.getPoint().y;

								} catch (IOException anException) {
									itsLogger.warn(
											"Error while updating the change in slab thickness.",
											anException);

								}
							}
						}
					}

				}
				// A press on slab lines reports the drag as handled even if no thickness was
				// changed.
				returnValue = true;
			} 
		    else
		    {
                // The rotation and the slab tool are checked separately, so both can receive the
                // same drag.
                if (is3DRotateInProgress && itsCurrentRotateToolFor3d != null) {
                    itsCurrentRotateToolFor3d.mouseDragged(theEvent, theSeries3DWindow);
                    returnValue =  true;
                }
		        
                if(itsTeraSlabTool!=null && itsTeraSlabTool.isInitialized())
                {
                    itsTeraSlabTool.mouseDragged(theEvent);
                    returnValue =  true;
                    
                    // Cross-reference lines are redrawn after each slab tool drag. An IOException
                    // is only logged.
                    SeriesWindowManager anOwner = theSeries3DWindow.getOwner();
                    if(anOwner!=null && anOwner instanceof Series3DWindowManager )
                    {
                        try
                        {
                            ((Series3DWindowManager)anOwner).updateAllCrossReferenceLine();
                        }
                        catch(IOException anException)
                        {
                            itsLogger.warn("Error while updating slab lines.", anException);
                        }
                    }
                }
		    }
		}

		return returnValue;
	}

	/**
	 * The first line shrinks the slab by the increment and the second line grows it. A result
	 * below the viewport minimum is skipped, not clamped. For example, thickness 10, minimum 1 and
	 * first-line increment 12 give -2, so nothing changes. Any other edit mode changes nothing.
	 * The value is written through the active slab control, not only to the given viewport.
	 */
	private void incrementSlabThickness(float theSlabIncrement,
			Series3DWindow theThreeDViewport, int theIndex) throws IOException {

		MPRSlabAnnotation.EditMode editMode = (itsMPRSlabAnnotationsToEdit
				.get(theIndex)).getEditMode();
		float aCurrentSlabThickness = theThreeDViewport
				.getCurrentSlabThickness();

		if (editMode == MPRSlabAnnotation.EditMode.SELECT_FIRST_LINE) {
			// this is the first line,so must decrease the value
			if (aCurrentSlabThickness - theSlabIncrement >= theThreeDViewport
					.getMinimumSlabThickness()) {
				setCurrentSlabThickness(aCurrentSlabThickness
						- theSlabIncrement);
			}
		} else if (editMode == MPRSlabAnnotation.EditMode.SELECT_SECOND_LINE) {
			if (aCurrentSlabThickness + theSlabIncrement >= theThreeDViewport
					.getMinimumSlabThickness()) {
				setCurrentSlabThickness(aCurrentSlabThickness
						+ theSlabIncrement);
			}
		}
	}

	/**
	 * delegate method.
	 */
	public boolean mouseReleased(MouseEvent theEvent, AbstractSeries3DWindow theSeries3DWindow) {
		
		// After a rotation both tools are dropped, so the next press checks the orientation again.
		if (is3DRotateInProgress) {
            itsCurrentRotateToolFor3d.mouseReleased(theEvent, theSeries3DWindow);
			is3DRotateInProgress = false;
			itsTeraSlabTool = null;
			itsCurrentRotateToolFor3d = null;
			return true;
		}
		
		
		// Without a slab tool there is nothing to release. The cursor goes back to the open hand
		// and the release is reported as unhandled.
		if(itsTeraSlabTool == null)
		{
			itsCursor = OPEN_HAND_CURSOR;
			return false;
		}
		
		if (itsTeraSlabTool != null) {
		    
		    
	        itsTeraSlabTool.mouseReleased(theEvent);
			itsTeraSlabTool.deactivate();
		}
		// Pairs with createLinkedMPRViews in mousePressed.
		itsSeries3DWindowManager.stopLinkingMPRViews();
		return true;
	}

	/**
	 * this is a helper method that finds out the slab increment that the user
	 * is changing. After that, it's the slab increment that needs to be added to
	 * the current slab thickness.
	 * 
	 * @param theStartVector
	 *            starting coordinate of the pinpoint mouse location
	 * @param theEndVector
	 *            ending coordinate of the dragged mouse location
	 * @param theActiveRenderControl
	 *            current render control
	 * @returns slab increment along the axis with the largest change
	 */
	private float getSlabIncrement(VECTOR3D theStartVector,
			VECTOR3D theEndVector, RenderControl theActiveRenderControl) {
		// Returns 0 when a vector, the render control or its cached parameters are missing.
		float aSlabIncrement = 0.0f;
		if (theActiveRenderControl != null && theStartVector != null
				&& theEndVector != null) {
			RENDER_PARAMS aRenderParamsCached = theActiveRenderControl
					.getHdrcRenderParamsCached();
			if (aRenderParamsCached != null) {
				// The differences are taken between magnitudes, so a move from x=-2 to x=2 counts
				// as 0 on that axis.
				double aDiffX = Math.abs(Math.abs(theEndVector.x)
						- Math.abs(theStartVector.x));
				double aDiffY = Math.abs(Math.abs(theEndVector.y)
						- Math.abs(theStartVector.y));
				double aDiffZ = Math.abs(Math.abs(theEndVector.z)
						- Math.abs(theStartVector.z));

				// The exact comparisons below hold because aMax is one of the three values. On a
				// tie, X is chosen before Y, and Y before Z.
				double aMax = Math.max(Math.max(aDiffX, aDiffY), aDiffZ);

				MATRIX44D aTransform = aRenderParamsCached.Transform;

				// The signed change on the dominant axis is negated and flipped again when that
				// axis's transform entry is not positive. For example, with start x=10, end x=13
				// and m13>0, the increment is -3.
				if (aMax == aDiffX) {
					aSlabIncrement = -(float) (theEndVector.x - theStartVector.x)
							* (aTransform.m13 > 0.0 ? 1 : -1);

				} else if (aMax == aDiffY) {

					aSlabIncrement = -(float) (theEndVector.y - theStartVector.y)
							* (aTransform.m23 > 0.0 ? 1 : -1);

				} else if (aMax == aDiffZ) {
					aSlabIncrement = -(float) (theEndVector.z - theStartVector.z)
							* (aTransform.m33 > 0.0 ? 1 : -1);

				}
			}
		}
		return aSlabIncrement;
	}

	/**
	 * sets the last selected MPRSlabControl to the given series window
	 * 
	 * @param theSeriesWindow
	 *            current Abstract Series 3D Window
	 */
	public synchronized void setLastSelectedSlabControl(
			AbstractSeries3DWindow theSeriesWindow) {
		// Throws ClassCastException for a window that is not a SeriesMPRWindow. Null is accepted.
		itsLastSelectedSlabControl = (SeriesMPRWindow) theSeriesWindow;
	}

	/**
	 * sets current active MPRSlabControl to the given series window
	 * 
	 * @param theSeriesWindow
	 *            current Abstract Series 3D Window
	 */
	public synchronized void setActiveSlabControl(
			AbstractSeries3DWindow theSeriesWindow) {
		itsActiveSlabControl = (SeriesMPRWindow) theSeriesWindow;
	}

	/**
	 * returns the current active MPRSlabControl
	 * 
	 * @return current active slab control series window
	 */
	public synchronized AbstractSeries3DWindow getActiveSlabControl() {
		return itsActiveSlabControl;
	}

	/**
	 * links MPR window to the active slab control view of the 3D
	 * 
	 * @param theSeries3DWindow
	 *            active slab control series window
	 * @throws IOException
	 */
	public void linkMPRWindow(AbstractSeries3DWindow theSeries3DWindow)
			throws IOException {
		// the active view will always be a SeriesMPRWindow
		// hence we check the instance for that, also make sure that
		// the owner is a Series3DWindowManager
		if (theSeries3DWindow != null
				&& theSeries3DWindow instanceof SeriesMPRWindow) {
			SeriesWindowManager anOwner = theSeries3DWindow.getOwner();

			if (anOwner != null && anOwner instanceof Series3DWindowManager) {
				// get the 3d viewport and the manager
				Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
				// The given window becomes the active slab control before the viewport is linked
				// to it.
				itsActiveSlabControl = (SeriesMPRWindow) theSeries3DWindow;

				Series3DWindow a3DViewport = aSeries3DWindowManager
						.get3DViewport();

				itsActiveSlabControl.setSlabMode(true);
				a3DViewport.setSlabMode(true);

				hdrcRenderControl aRenderControl = a3DViewport
						.getRenderControl().asHdrcRenderControl();

				// create a linked 3d view to the given MPR view
				if (a3DViewport != null) {
					a3DViewport.createLinked3DView(itsActiveSlabControl);
				}

				aRenderControl.setViewMode(0);
				RENDER_PARAMS aRenderParams = aRenderControl
						.getRenderParamsCached();
				aRenderParams.FlagsMask = 32;
				aRenderParams.Flags = 32;
				aRenderControl.setRenderParams(aRenderParams, false);

				// update the lines in the 3d viewport
				aSeries3DWindowManager.updateAllCrossReferenceLine();

				// update the view
				aSeries3DWindowManager.repaint();

			}
		}
	}

	/**
	 * unlinks MPR window to the active slab control view of the 3D
	 * 
	 * @param theSeries3DWindow
	 *            active slab control series window
	 * @throws IOException
	 */
	public void unlinkMPRWindow(AbstractSeries3DWindow theSeries3DWindow)
			throws IOException {
		// the owner must be a Series3DWindowManager
		if (theSeries3DWindow != null && theSeries3DWindow.getOwner() != null) {
			SeriesWindowManager anOwner = theSeries3DWindow.getOwner();

			if (anOwner instanceof Series3DWindowManager) {
				// get the 3d viewport and the manager
				Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
				Series3DWindow aGet3DViewport = aSeries3DWindowManager
						.get3DViewport();

				// toggle the slab mode of the window
				theSeries3DWindow.setSlabMode(theSeries3DWindow
						.getSlabThickness(), !theSeries3DWindow.getSlabMode());

				hdrcRenderControl aRenderControl = aGet3DViewport
						.getRenderControl().asHdrcRenderControl();

				if (aRenderControl != null) {

					// get the hdrc render parameters
					RENDER_PARAMS aRenderParams = aRenderControl
							.getRenderParamsCached();

					// specify type of rendering algorithm that we use
					// we must reset the render type, based on if it was
					// slab before
					if (aRenderParams.RenderType == 128
							|| aRenderParams.RenderType == 256) {
						// we dont need to set a render type, we are already in
						// the right mode

					} else if (aRenderParams.RenderType == 4096) {
						aRenderParams.RenderType = 1024;
					} else {
						aRenderParams.RenderType = 512;
					}

					// Adds these bits to the mask and leaves the bits already set.
					aRenderParams.Mask |= 1 | 0x4000;

					aRenderControl.setRenderParams(aRenderParams);

					// render the scene
					aRenderControl.renderFinal();
				}
				// unlink the 3d view now
				aGet3DViewport.stopLinking3DView();

				// update the lines in the 3d viewport
				aSeries3DWindowManager.updateAllCrossReferenceLine();

				// update the view
				aSeries3DWindowManager.repaint();
			}

		}
	}

	/**
	 * returns the current slab thickness
	 * 
	 * @return current slab thickness. -1 if in error
	 */
	private float getCurrentSlabThickness(boolean theUseLasteSelected) {
		// Side effect: the last selected control becomes active but stays recorded as last
		// selected, unlike in setCurrentSlabThickness(float, boolean).
		float aSlabThickness = -1.0f;
		if (theUseLasteSelected && itsLastSelectedSlabControl != null) {
			itsActiveSlabControl = itsLastSelectedSlabControl;
		}
		aSlabThickness = getCurrentSlabThickness();
		return aSlabThickness;
	}

	/**
	 * returns the current slab thickness of the active slab control
	 * 
	 * @return current slab thickness. -1 if in error
	 */
	public float getCurrentSlabThickness() {
		float aSlabThickness = -1.0f;
		if (itsActiveSlabControl != null) {
			aSlabThickness = itsActiveSlabControl.getSlabThickness();
		} else {
			itsLogger.warn("setCurrentSlabThickness: no active slab control");
		}
		return aSlabThickness;
	}
	
	/**
	 * increments the current slab thickness of the active slab control by the
	 * given delta
	 * 
	 * @param theSeries3DWindow
	 *            current Abstract Series 3D Window
	 * @param theDelta
	 *            slab increment
	 * @param theUseLastSelected
	 *            true to use the last selected slab control
	 */
	public void incrementSlabThickness(
			AbstractSeries3DWindow theSeries3DWindow, int theDelta,
			boolean theUseLastSelected) {
		if (theSeries3DWindow != null) {
			float aCurrentSlabThickness = getCurrentSlabThickness(theUseLastSelected);
			// Only a negative result is rejected here, not one below the viewport minimum. With no
			// active control the thickness reads as -1, so a delta of 1 passes with 0.
			if ((aCurrentSlabThickness + theDelta) >= 0.0f) {
				setCurrentSlabThickness(aCurrentSlabThickness + theDelta,
						theUseLastSelected);
			}
		}
	}

	/**
	 * returns the slab mode of the active slab control
	 * 
	 * @return current slab mode, false if there is no active slab control
	 * 
	 */
	public synchronized boolean getSlabMode() {
		boolean slabMode = false;
		if (itsActiveSlabControl != null) {
			slabMode = itsActiveSlabControl.getSlabMode();
		} else {
			itsLogger.warn("getSlabMode: no active slab controller");
		}
		return slabMode;
	}

	/**
	 * sets the current slab thickness, optionally making the last selected
	 * slab control the active one
	 * 
	 * @param theSlabThickness
	 *            slab thickness to be set
	 * @param useLastSelected
	 *            true to use last selected slab control if it is available
	 */
	private void setCurrentSlabThickness(float theSlabThickness,
			boolean useLastSelected) {
		// Cleared after use, so later calls keep the current active control until another window
		// is selected.
		if (useLastSelected && itsLastSelectedSlabControl != null) {
			itsActiveSlabControl = itsLastSelectedSlabControl;
			itsLastSelectedSlabControl = null;
		}

		setCurrentSlabThickness(theSlabThickness);
	}

	/**
	 * sets the current slab thickness uses the active slab control when
	 * changing slab thickness
	 * 
	 * @param theSlabThickness
	 *            slab thickness to be set
	 */
	public void setCurrentSlabThickness(float theSlabThickness) {
		// a negative slab thickness turns the slab mode off
		if (theSlabThickness < 0) {
			theSlabThickness = 0;
			setSlabMode(false);
		} else if (itsActiveSlabControl != null) {

			// Turning slab mode on also clears full-volume MIP and creates the linked slab views
			// in setSlabMode.
			if (getSlabMode() == false) {
				setSlabMode(true);
			}
			Series3DWindow a3DViewport = itsSeries3DWindowManager
					.get3DViewport();

			if (itsSeries3DWindowManager != null && a3DViewport != null) {
				try {

					// Full-volume MIP is switched off before a slab thickness is applied.
					if (a3DViewport.getFullVolumeMIPState()) {
						a3DViewport.setFullVolumeMIPState(false);
					}

					// link 3D window as well to SlabMPRwindow
					if (!itsSeries3DWindowManager
							.isLinkedTo3D(itsActiveSlabControl)) {
						itsActiveSlabControl.linkToThreeD(true);
					}

					// set the current slab thickness of the viewport
					if (theSlabThickness >= 0
							&& theSlabThickness <= a3DViewport
									.getMaximumSlabthickness()) {
						// Values above the viewport maximum are ignored, not clamped. Within
						// range, the viewport and the active control receive the same value.
						a3DViewport.setCurrentSlabThickness(theSlabThickness);
						a3DViewport.setSlabThickness(theSlabThickness);
						itsActiveSlabControl.setSlabThickness(theSlabThickness);
					}
				} catch (IOException anException) {
					itsLogger.warn(
							"Error while setting the slab thickness to the 3D viewport.",
							anException);
				}

				// Runs even after an IOException or an out-of-range thickness above.
				a3DViewport.createLinkedSlabViews(itsActiveSlabControl);
			}
		} else {
			itsLogger.warn("setCurrentSlabThickness of 3D viewport failed.");
		}

		// The lines are redrawn and repainted on every path, including a negative thickness and a
		// missing active control.
		try
		{
			itsSeries3DWindowManager.updateAllCrossReferenceLine();
			itsSeries3DWindowManager.repaint();
		}
		catch(IOException anException)
		{
			itsLogger.warn("cannot update Slab line. ", anException);
		}
	}

	/**
	 * this method will turn on or off the slab mode, It is done on the active
	 * MPRControl if the active MPRControl is set.
	 * 
	 * @param theValue
	 *            true to turn the slab mode on, false to turn it off
	 * 
	 */
	public void setSlabMode(boolean theValue) {

		// Without an active slab control this does nothing, in either direction.
		if (itsActiveSlabControl != null) {

			try {

				if (theValue == false) {

					if (itsSeries3DWindowManager != null
							&& itsSeries3DWindowManager.get3DViewport() != null) {
						itsLogger
								.info("setSlabMode: Stopping linking of slab group.. turning on parallel render type of 3D mode");
						itsSeries3DWindowManager.get3DViewport()
								.stopLinkingSlabView();
					}
				} else {

					itsSeries3DWindowManager.get3DViewport()
							.setFullVolumeMIPState(false);

					// Sets the viewport thickness to its own current value, applying it again on
					// entering slab mode.
					itsSeries3DWindowManager.get3DViewport()
							.setCurrentSlabThickness(
									itsSeries3DWindowManager.get3DViewport()
											.getCurrentSlabThickness());

					itsSeries3DWindowManager.get3DViewport()
							.createLinkedSlabViews(itsActiveSlabControl);

				}

				// The control's flag changes only after the viewport work, so an IOException
				// leaves it unchanged.
				itsActiveSlabControl.setSlabMode(theValue);

			} catch (IOException anException) {
				itsLogger.warn("error during setting the slab mode.",
						anException);
			}
		}
	}

	/**
	 * returns the cursor for editing the given slab annotations
	 * 
	 * @return current cursor, null if there are no annotations to edit
	 */
	public Cursor getCursor(
			ArrayList<MPRSlabAnnotation> theMPRSlabAnnotationsToEdit) {
		// itsCursor is null until a press on slab lines sets the closed hand or a release without
		// a slab tool sets the open hand.
		if (theMPRSlabAnnotationsToEdit != null) {
			if (itsCursor != null) {
				return itsCursor;
			}
			return OPEN_HAND_CURSOR;
		}

		return null;
	}

	/**
	 * delegate method.
	 * 
	 * @return true if the slab tool applies at the mouse location
	 */
	public boolean mouseMoved(MouseEvent theEvent,
			AbstractSeries3DWindow theSeries3DWindow) {
	    
		// A new tool is created on every move, replacing the one used by the previous press.
		itsTeraSlabTool = new TeraSlabTool((Series3DWindowManager) theSeries3DWindow
				.getOwner());
		boolean isSet = itsTeraSlabTool.setToolType(theSeries3DWindow.getBaseOrientation());
		if(isSet)
		{
			// During a rotation the tool is reported as applying without checking the closest
			// plane.
			if(is3DRotateInProgress)
			{
				return true;
			}
			
			try {
				RenderControl.Orientation3D closestPlane = itsTeraSlabTool.getClosestPlane(theEvent.getPoint());
				AbstractSeries3DWindow seriesWindow = itsSeries3DWindowManager.getSeriesWindow(closestPlane);
				// The tool applies only when the plane closest to the mouse is shown in an MPR
				// window.
				if(!(seriesWindow instanceof SeriesMPRWindow))
				{
					return false;
				}
				
				return true;
			} catch (IOException anException) {
				itsLogger.warn("Error while getting the closest plane.",anException);
				// When the plane lookup fails, the tool is still reported as applying.
				return isSet;
			}
		}
		
		return isSet;
	}
}
