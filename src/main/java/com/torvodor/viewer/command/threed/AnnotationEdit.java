/*
 * Edits 3D annotations with the mouse. On hover and on press it works out what lies under the
 * pointer, then hands press, drag and release to one of several per-type editors, or to the
 * window's cross-reference line controller or slab control. processSelection is the shared step:
 * it fills itsAnnotationToEdit, itsXReferenceLinesToEdit or itsMPRSlabAnnotationsToEdit, plus
 * itsCursor, and the drag and release handlers read those fields, so a press must come before a
 * drag for anything to move. A MouseClickTimer watches each press, and a single click in a line,
 * angle, Cobb angle, ROI or arrow mode forwards the press to that mode's drawing command for
 * continuous drawing. Small drags while the timer runs are ignored so that they still count as
 * clicks.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.CompoundHandler;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.util.MouseClickTimer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Mouse command for editing annotations (grab, move). Most of this is non-VR specific except
 * Cross Reference lines.
 * 
 */
public class AnnotationEdit extends Common3DCommand {
    /**
     * Fallback that getCursor returns whenever no controller has supplied a cursor.
     */
    private static final Cursor DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
    /**
     * Annotation under the pointer from the last processSelection call; its runtime type picks
     * which editor receives press, drag and release. It is cleared on release and when continuous
     * drawing begins.
     */
    private ThreeDAnnotation itsAnnotationToEdit;
    public static final int THREED_ANNOTAION_SENSITIVITY = 1;
    private static final Logger LOGGER = Logger.getLogger(AnnotationEdit.class);
    /**
     * Cross-reference lines being edited: the lines hit under the pointer plus any other window
     * line of the same color. Set in processSelection and cleared on release.
     */
    private java.util.ArrayList<CrossReferenceLine> itsXReferenceLinesToEdit;
    /**
     * The window's cross-reference line controller, fetched again on every selection. It is set to
     * null after a release, or during a drag once a line in oblique-point mode is met.
     */
    private CrossReferenceLineControl itsXRefEditor;
    /**
     * Cursor chosen by the cross-reference or slab controller for the current hit; null makes
     * getCursor fall back to DEFAULT.
     */
    private Cursor itsCursor = null;

    /**
     * One editor per annotation type, each reused for every press. The press branch hands it the
     * annotation and its edit mode, and then drag and release go to the same editor.
     */
    private BTOSlicePositionIndicatorEdit itsSlicePositionIndicatorEditor = new BTOSlicePositionIndicatorEdit();
    private LineAnnotationEdit itsLineAnotationEditor = new LineAnnotationEdit();
    private AngleAnnotationEdit itsAngleAnotationEditor = new AngleAnnotationEdit();
    private CobbAngleAnnotationEdit itsCobbAngleAnotationEditor = new CobbAngleAnnotationEdit();
    private ROIAnnotationEdit itsROIAnotationEditor = new ROIAnnotationEdit();
    private RegionAnalysisAnnotationEdit itsRegionAnalysisAnotationEditor = new RegionAnalysisAnnotationEdit();
    private TextAnnotationEdit itsTextAnotationEditor = new TextAnnotationEdit();
    private ArrowAnnotationEdit itsArrowAnnotationEditor = new ArrowAnnotationEdit();

    /**
     * Slab annotation lines hit under the pointer; after selection, at most one of this list and
     * itsXReferenceLinesToEdit is kept.
     */
    private java.util.ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotationsToEdit;
    /**
     * Slab control taken from the owning Series3DWindowManager. It keeps the value from an earlier
     * selection when the owner is another manager type, and it is set to null after a release.
     */
    private SlabControl itsSlabControl;
    
    /**
     * True from a press until its release; mouseEntered consumes events while it holds.
     */
    private boolean isMousePressed;
    /**
     * Times each press so a short click can be told apart from a press-and-drag; its single-click
     * callback starts continuous drawing.
     */
    private final MouseClickTimer itsMouseClickTimer; 

    /**
     * Both limits are static and read once, when the class loads, so every instance shares them
     * and later configuration changes are not picked up.
     */
    private static int itsMousePressThresholdTime;
    private static int itsMouseMovePixelTolerance;
    /**
     * Press position, compared with each drag position to measure how far the mouse has moved
     * while the click timer runs.
     */
    private Point itsMouseStartPoint;

    static {
    	// Defaults apply when the server properties are not set: 500 for the press threshold time
    	// handed to MouseClickTimer, and 3 pixels for the drag tolerance.
    	ServerConfiguration aServerConfiguration = PreferenceManager.getInstance().getServerConfiguration();
    	itsMousePressThresholdTime = aServerConfiguration.getTorvodorServerProperty("Pacs.Annotation.Continuousdrawing.MousePressThresholdTime", 500);
    	itsMouseMovePixelTolerance = aServerConfiguration.getTorvodorServerProperty("Pacs.Annotation.Continuousdrawing.MouseMovePixelTolerance", 3);
    }

    /**
     * Instantiates a new annotation edit.
     */
    public AnnotationEdit() {
        // The callback receives the window as its source and casts it to AbstractSeries3DWindow.
        // Drawing starts only for a single click in a mode listed by isContinuousDrawingSupported,
        // so other click types and modes do nothing here.
        MouseClickTimer.Listener aTimerCallback = new MouseClickTimer.Listener() {
			@Override
			public void mouseClicked(MouseEvent theMouseEvent, int theType, Object theSource) {
				MouseMode aCurrentMouseMode = ((AbstractSeries3DWindow)theSource).getMouseModeHandler().getCurrentMouseMode();
				// type 1 is a single click
				if (theType == 1 && isContinuousDrawingSupported(aCurrentMouseMode.getName())) {
					performContinuousDrawing(theMouseEvent, theSource);
				}
			}
		};
		// The timer is built with the configured threshold time, so how long a press may last and
		// still count as a click comes from server configuration.
		itsMouseClickTimer = new MouseClickTimer(aTimerCallback, itsMousePressThresholdTime);
    }

    @Override
    public Cursor getCursor()
    {
        // itsCursor is set by the cross-reference and slab controllers during selection and
        // release, and stays null until one of them picks a cursor.
        if(itsCursor == null)
            return DEFAULT;
        return itsCursor;
    }
    
    /**
     * mouseClicked. A shift-click in a Series3DWindow shoots a ray into the volume.
     * 
     * @param theMouseEvent
     *            the MouseEvent
     * @param theSource
     *            the ThreeDWindow
     */
    @Override
    public void mouseClicked(MouseEvent theMouseEvent, Object theSource) {
        // A fresh ShootRay handles each shift-click. Clicks without shift, and clicks in windows
        // that are some other AbstractSeries3DWindow subclass, do nothing.
        AbstractSeries3DWindow aSeriesWindow = findSeries3DWindow(theSource);
        if(aSeriesWindow instanceof Series3DWindow && theMouseEvent.isShiftDown()) {
            new ShootRay().mouseClicked(theMouseEvent, theSource);
        }
    }

    @Override
	public void mouseEntered(MouseEvent theMouseEvent, Object theSource) {
    	// While a press from this command is still held, an entering event is marked consumed;
    	// otherwise the event is left untouched.
    	if (isMousePressed)
    		theMouseEvent.consume();
	}
    
    /**
     * mouseMoved. If the mouse is over an annotation the cursor will turn into a
     * grabable hand or resize hand.
     * 
     * @param theMouseEvent
     *            the MouseEvent to consume
     * @param theSource
     *            the ThreeDWindow
     */
    @Override
    public void mouseMoved(MouseEvent theMouseEvent, Object theSource) {
        // Hovering runs the same selection as a press, so the cursor and the chosen annotation
        // follow the pointer. The event is consumed only when something editable lies under it.
        super.mouseMoved(theMouseEvent, theSource);
        if (processSelection(findSeries3DWindow(theSource), theMouseEvent)) {
            theMouseEvent.consume();
        }
    }

    /**
     * mousePressed. If the mouse is pressed down on an annotation then start
     * editing it.
     * 
     * @param theMouseEvent
     *            the MouseEvent to consume
     * @param theSource
     *            the ThreeDWindow
     */
    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
    	// Order matters: the edit starts before the timer sees the press, and the start point is
    	// stored last so mouseDragged can measure movement from it.
    	super.mousePressed(theMouseEvent, theSource);
        performAnnotationEdit(theMouseEvent, theSource);
        itsMouseClickTimer.mousePressed(theMouseEvent, theSource);
        itsMouseStartPoint = theMouseEvent.getPoint();
    }

    /**
     * Re-runs selection at the press point, then gives the press to one handler in priority order.
     * The slice position indicator comes first, then cross-reference or slab lines when
     * cross-reference lines are visible, then the per-type annotation editor when annotations are
     * visible.
     */
    private void performAnnotationEdit(MouseEvent theMouseEvent, Object theSource) {
    	
        // Set before any early return, so mouseEntered consumes events until mouseReleased clears
        // the flag, even when no edit starts.
        isMousePressed = true;
        AbstractSeries3DWindow aSeriesWindow = findSeries3DWindow(theSource);
        if (aSeriesWindow != null) {
        	MouseModeSet toolManager = aSeriesWindow.getMouseModeHandler();
        	// With the onlyEditInAnnotationMode preference on, a press in any mode other than the
        	// six line, angle, region analysis, Cobb angle and ROI modes edits nothing. With the
        	// preference off, every mode may edit.
        	if (PreferenceManager.getInstance().getPreferenceAsBoolean("onlyEditInAnnotationMode", false) && 
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DLineMeasurement") &&
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DAngleMeasurement") &&
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DRegionAnalysisArea") &&
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DRegionAnalysisVolume") &&
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DCobbAngleMeasurement") &&
        			!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DROI"))
        		return;
            if (processSelection(aSeriesWindow, theMouseEvent)) {

                // A slice position indicator takes priority, and the press ends here without
                // consuming the event.
                if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
                    itsSlicePositionIndicatorEditor.setAnnotationAndEditMode(
                            (BTOSlicePositionIndicator) itsAnnotationToEdit,
                            ((BTOSlicePositionIndicator) itsAnnotationToEdit).getEditMode());
                    itsSlicePositionIndicatorEditor.mousePressed(theMouseEvent,
                            aSeriesWindow);
                    return;
                }
                if (aSeriesWindow.isCrossReferenceLinesVisible()) {

                    // Both the line list and the controller come from processSelection; if either
                    // is missing, the press falls through to the slab branch below.
                    if (itsXReferenceLinesToEdit != null && itsXRefEditor != null) {

                        // The first line whose mode is SELECT_LINE or SELECT_OBLIQUE_POINT decides
                        // the handler and ends the press. Lines in other modes are skipped, and if
                        // none matches, the press goes on to the annotation editors.
                        for (int index = 0; index < itsXReferenceLinesToEdit
                                .size(); index++) {

                            CrossReferenceLine.EditMode aEditMode = itsXReferenceLinesToEdit
                                    .get(index)
                                    .getEditMode();

                            if (aEditMode == CrossReferenceLine.EditMode.SELECT_LINE) {
                                itsXRefEditor
                                .mousePressed(theMouseEvent, aSeriesWindow);
                                return;
                            } else if (aEditMode == CrossReferenceLine.EditMode.SELECT_OBLIQUE_POINT) {
                            	// An oblique point is moved through the slab control rather than
                            	// the line controller, even though it was found among the
                            	// cross-reference lines.
                            	itsSlabControl.mousePressed(itsMPRSlabAnnotationsToEdit,theMouseEvent, aSeriesWindow);
                            	return;
                            }

                        }
                    } else {
                    	// mark edit slab lines
                    	if (itsSlabControl != null && 
                    			itsMPRSlabAnnotationsToEdit != null ) {
                    		// Slab lines are pressed only when there is no cross-reference
                    		// selection, and the slab control's cursor for them replaces
                    		// itsCursor.
                    		itsSlabControl.mousePressed(itsMPRSlabAnnotationsToEdit, theMouseEvent, aSeriesWindow);
                            itsCursor = itsSlabControl.getCursor(this.itsMPRSlabAnnotationsToEdit);
                    		return;
                    	}
                    	
                    } 
                }

                // Each branch first hands its editor the annotation and the annotation's current
                // edit mode, then forwards the press. Only the first matching type is used,
                // because the branches are chained with else-if.
                if (aSeriesWindow.isAnnotationsVisible()) {
                    if (itsAnnotationToEdit instanceof MeasurementAnnotation) {

                        itsLineAnotationEditor.setAnnotationAndEditMode(
                                (MeasurementAnnotation) itsAnnotationToEdit,
                                ((MeasurementAnnotation) itsAnnotationToEdit)
                                        .getEditMode());

                        itsLineAnotationEditor.mousePressed(theMouseEvent,
                                aSeriesWindow);
                    }
                    else if (itsAnnotationToEdit instanceof AngleAnnotation) {

                        itsAngleAnotationEditor.setAnnotationAndEditMode(
                                (AngleAnnotation) itsAnnotationToEdit,
                                ((AngleAnnotation) itsAnnotationToEdit)
                                        .getEditMode());

                        itsAngleAnotationEditor.mousePressed(theMouseEvent,
                                aSeriesWindow);
                    } else if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                        
                        itsCobbAngleAnotationEditor.setAnnotationAndEditMode(
                                (CobbAngleAnnotation) itsAnnotationToEdit,
                                ((CobbAngleAnnotation) itsAnnotationToEdit)
                                        .getEditMode());

                        itsCobbAngleAnotationEditor.mousePressed(theMouseEvent,
                                aSeriesWindow);
                    } 
                    else if (itsAnnotationToEdit instanceof ROIAnnotation) {

                        itsROIAnotationEditor.setAnnotationAndEditMode(
                                (ROIAnnotation) itsAnnotationToEdit,
                                ((ROIAnnotation) itsAnnotationToEdit)
                                        .getEditMode());

                        itsROIAnotationEditor.mousePressed(theMouseEvent,
                                aSeriesWindow);
                    }
                    else if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {

                        itsRegionAnalysisAnotationEditor.setAnnotationAndEditMode(
                                (RegionAnalysisAnnotation) itsAnnotationToEdit,
                                ((RegionAnalysisAnnotation) itsAnnotationToEdit)
                                        .getEditMode());

                        itsRegionAnalysisAnotationEditor.mousePressed(theMouseEvent,
                                aSeriesWindow);
                    }
                    else if (itsAnnotationToEdit instanceof TextAnnotation) {
                 	   itsTextAnotationEditor.setAnnotationAndEditMode(
                               (TextAnnotation) itsAnnotationToEdit,
                               ((TextAnnotation) itsAnnotationToEdit)
                                       .getEditMode());

                       itsTextAnotationEditor.mousePressed(theMouseEvent,
                               aSeriesWindow);
                    }
                    else if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                      	   itsArrowAnnotationEditor.setAnnotationAndEditMode(
                                  (ArrowAnnotation) itsAnnotationToEdit,
                                  ((ArrowAnnotation) itsAnnotationToEdit)
                                          .getEditMode());

                          itsArrowAnnotationEditor.mousePressed(theMouseEvent,
                                  aSeriesWindow);
                       }

                }

                // Text annotation clicks are not consumed so other commands still receive them
                if (!(itsAnnotationToEdit instanceof TextAnnotation))
                	theMouseEvent.consume();
            } 
        }
    }

    /**
     * Starts a new drawing with the mode's drawing command. The current selection is dropped first
     * so the new press is not read as an edit, then the window takes the tool's cursor and the
     * tool receives the press. A tool that returns no cursor receives nothing.
     */
    private void performContinuousDrawing(MouseEvent theMouseEvent, Object theSource) {
    	if (itsAnnotationToEdit != null) // Unselect before continuing
    	{
    		itsAnnotationToEdit.setSelected(false);
    		itsAnnotationToEdit = null;
    	}
    		
    	ThreeDWindowCommandAdapter aCurrentAnnotationTool = getCurrentAnnotationTool(theSource);
    	if (aCurrentAnnotationTool != null) {
    		Cursor aCursor = aCurrentAnnotationTool.getCursor();
    		if (aCursor != null) {
    			((AbstractSeries3DWindow)theSource).setCursor(aCurrentAnnotationTool.getCursor());
    			aCurrentAnnotationTool.mousePressed(theMouseEvent, theSource);
    		}
    	} 
        
    }
    
    /**
     * Finds what lies under the pointer, records it in the edit fields, and returns true if
     * anything editable was found. The order is: slice position indicator, then cross-reference or
     * slab lines when cross-reference lines are visible, then ordinary annotations when
     * annotations are visible. Every call also clears a select-all state and repaints the window.
     */
    private boolean processSelection(AbstractSeries3DWindow theSeriesWindow, MouseEvent theMouseEvent) {
        // While an angle or Cobb angle tool is drawing by clicks, nothing is selected, so the
        // clicks reach the tool instead of grabbing annotations.
        if (!canProcessSelection(theSeriesWindow)) {
            theSeriesWindow.repaint();
            return false;
        }
        boolean hasSelectedAnnotation = false;
        Point aPoint = new Point(theMouseEvent.getPoint());
        // Overwrites the previous annotation selection on every call, each hover included.
        itsAnnotationToEdit = theSeriesWindow.getSelectedSlicePositionIndicator(aPoint);
        hasSelectedAnnotation = itsAnnotationToEdit != null;
        if (!hasSelectedAnnotation && theSeriesWindow.isCrossReferenceLinesVisible()) {
            java.util.ArrayList<CrossReferenceLine> selectedCrossReferenceLines = null;
            java.util.ArrayList<MPRSlabAnnotation> selectedMPRSlabLines = null;
            
            // Near the point where the panel lines cross, the hit could be either kind of line.
            // All cross-reference lines are then taken in SELECT_LINE mode and slab lines are
            // dropped, so the press moves the lines rather than a slab.
            if ( theSeriesWindow.isNearToPanleIntersectionPoint(aPoint) ) {
            	//points are overlapping, force editing the ray lines
                selectedMPRSlabLines = null;
                selectedCrossReferenceLines = theSeriesWindow.getCrossRenderenceLines();
                if ( selectedCrossReferenceLines != null ) {
	                for (Iterator<CrossReferenceLine> anIterator = selectedCrossReferenceLines.iterator(); anIterator.hasNext();)  {
	                	anIterator.next().setEditMode(CrossReferenceLine.EditMode.SELECT_LINE);
	                }
                }
            } else {            
	            selectedCrossReferenceLines =
	                    theSeriesWindow.getSelectedCrossReferenceLines(aPoint);
	            selectedMPRSlabLines =
	            	theSeriesWindow.getSelectedSlabAnnotationLines(aPoint);
	            
	            // One line in oblique-point mode is enough: the loop stops at the first such line,
	            // and the flag then drops the slab lines.
	            boolean isObliquePointSelected = false;
	            if(selectedCrossReferenceLines != null) {
	            for (Iterator<CrossReferenceLine> anIterator = selectedCrossReferenceLines.iterator(); anIterator.hasNext();)  {
	                isObliquePointSelected = (anIterator.next().getEditMode() ==  CrossReferenceLine.EditMode.SELECT_OBLIQUE_POINT);
	                if(isObliquePointSelected) {
	                    break;
	                }
	            }
	            }
	            // If the Shift key is down or an oblique point was found then only
	            // cross-reference lines are edited.
	            if ( theMouseEvent.isShiftDown() || isObliquePointSelected ) {
	            	selectedMPRSlabLines = null;
	            	
	            } 
            }
            // When both lists are still set, slab lines win and the cross-reference hits are
            // discarded. For example, a plain press on a spot hit by both a reference line and a
            // slab edge edits the slab.
            if ( selectedCrossReferenceLines != null && selectedMPRSlabLines != null) {
            	selectedCrossReferenceLines = null;
            }
            
            // set the slab control
            SeriesWindowManager aOwner = theSeriesWindow.getOwner();
            if ( aOwner instanceof Series3DWindowManager) {
            	itsSlabControl = ((Series3DWindowManager)aOwner).getSlabControl();
            }
            
            
            // The controller is fetched on every call. The cross-reference path below runs
            // whenever a controller exists and reference lines are visible, even if no line was
            // hit; in that case it sets the line list to null and reports no hit.
            itsXRefEditor = theSeriesWindow.getXReferenceLineController();
            if (itsXRefEditor != null && theSeriesWindow.isReferenceLinesVisible()) {
            	if (itsMPRSlabAnnotationsToEdit != null )
                	itsMPRSlabAnnotationsToEdit = null;
                itsXReferenceLinesToEdit = selectedCrossReferenceLines;
                
                // Include lines of the same color whether selected or not.
                // NOTE:  This algorithm assumes that colors are unique among lines.
                if (selectedCrossReferenceLines != null) {
                	// Worked case: if the hit list holds one red line and the window also shows a
                	// second red line, that second line is appended to the same list object, so
                	// press and drag move both together. Colors are compared by reference.
                	CrossReferenceLine selection = selectedCrossReferenceLines.get(0);
                    Color color = selection.getColor();
                    java.util.List<CrossReferenceLine> listOfLines = theSeriesWindow.getCrossRenderenceLines();
                    for (CrossReferenceLine refLine : listOfLines) {
                    	if (refLine.getColor() == color) {
                    		if (selection != refLine && !itsXReferenceLinesToEdit.contains(refLine))
                    			itsXReferenceLinesToEdit.add(refLine);
                    	}
                    }
                }
                
                // The controller is given the final list, which may be null, before the cursor is
                // chosen from that list.
                itsXRefEditor.initSelection(theSeriesWindow, itsXReferenceLinesToEdit);
                itsCursor = itsXRefEditor
                        .getCursor(itsXReferenceLinesToEdit);
                hasSelectedAnnotation = (itsXReferenceLinesToEdit != null);
            } 
            
            // Slab lines are used only when the cross-reference path found nothing, and any
            // earlier cross-reference list is dropped so that release does not act on both.
            if (!hasSelectedAnnotation  && itsSlabControl != null && theSeriesWindow.isReferenceLinesVisible()) {
            	if (itsXReferenceLinesToEdit != null )
            		itsXReferenceLinesToEdit = null;

            	itsMPRSlabAnnotationsToEdit = selectedMPRSlabLines;
                itsCursor = itsSlabControl.getCursor(itsMPRSlabAnnotationsToEdit);
                hasSelectedAnnotation = (itsMPRSlabAnnotationsToEdit != null);
            	
            }
        }
        // Ordinary annotations are checked last, so a hit on a slice indicator or a reference line
        // hides any annotation beneath it.
        if (!hasSelectedAnnotation && theSeriesWindow.isAnnotationsVisible()) {
            itsAnnotationToEdit = theSeriesWindow.getSelectedAnnotation(aPoint);
            hasSelectedAnnotation = itsAnnotationToEdit != null;
        }
        // Any select-all state is cleared whenever selection runs, hovering included.
        if (theSeriesWindow.isAllAnnotationSelected()) {
            theSeriesWindow.selectAllAnnotations(false);
        }
        
        theSeriesWindow.repaint();
        return hasSelectedAnnotation;
    }

    /**
     * mouseDragged. If a point was selected to drag then we grab the point and
     * move it around. If the mouse was grabbed on the solid portion we move the
     * whole annotation line around.
     * 
     * @param theMouseEvent
     *            the MouseEvent to consume
     * @param theSource
     *            the ThreeDWindow
     */
    @Override
    synchronized public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
    	// Drags are routed by the fields the press set, in priority order: slice indicator,
    	// cross-reference lines, slab lines, then the annotation's editor.
    	super.mouseDragged(theMouseEvent, theSource);
    	MouseMode aCurrentMouseMode = ((AbstractSeries3DWindow)theSource).getMouseModeHandler().getCurrentMouseMode();
    	// While the click timer still runs in a continuous-drawing mode, movement smaller than the
    	// tolerance is dropped so the press can still count as a click. With the default of 3
    	// pixels, a drag from (100,100) to (101,102) covers about 2.24 pixels and is ignored,
    	// while a drag to (102,103) covers about 3.61 pixels and goes on.
    	if (itsMouseClickTimer.isTimerRunning() && isContinuousDrawingSupported(aCurrentMouseMode.getName())) {
    		Point aMouseDraggingPoint = theMouseEvent.getPoint();        
    		double aPixelTolarenceDistance = Point2D.distance(itsMouseStartPoint.x, itsMouseStartPoint.y, aMouseDraggingPoint.x, aMouseDraggingPoint.y);
    		
    		if (itsMouseMovePixelTolerance > aPixelTolarenceDistance) {
    			if (LOGGER.isDebugEnabled()) {
    				LOGGER.debug("mouseDragged:" +aCurrentMouseMode.getName() + "configured MouseMovePixelTolarence value : " + itsMouseMovePixelTolerance + " mouse movement-" + aPixelTolarenceDistance);
    			}
    			return;
    		}

    	}
    	
    	// Only drags that pass the check above are reported to the timer.
    	itsMouseClickTimer.mouseDragged(theMouseEvent);
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
            itsSlicePositionIndicatorEditor.mouseDragged(theMouseEvent,
                    aSeries3DWindow);
            theMouseEvent.consume();
        }

        else {
            // The first line in SELECT_LINE mode drives the line controller, while a line in
            // oblique-point mode drives the slab control instead. The event is consumed whether or
            // not any handler ran.
            if (itsXReferenceLinesToEdit != null
                    && itsXReferenceLinesToEdit.size() > 0 ) {

                for (int index = 0; index < itsXReferenceLinesToEdit
                        .size(); index++) {

                    CrossReferenceLine.EditMode aEditMode = itsXReferenceLinesToEdit
                            .get(index)
                            .getEditMode();

                    if (aEditMode == CrossReferenceLine.EditMode.SELECT_LINE) {
                        if (itsXRefEditor != null) {
                            itsXRefEditor.mouseDragged(
                                    theMouseEvent, aSeries3DWindow);
                            break;
                        }
                    } else if (aEditMode == CrossReferenceLine.EditMode.SELECT_OBLIQUE_POINT) {
                    	// Dropping the controller here means the release of this gesture skips the
                    	// line controller for lines in SELECT_LINE mode.
                    	itsXRefEditor = null;
                    	if ( itsSlabControl != null ) {
                    		itsSlabControl.mouseDragged(theMouseEvent, aSeries3DWindow);
                    		break;
                    	}
                    } 
                }
                theMouseEvent.consume();
            } else {
            	 if (itsMPRSlabAnnotationsToEdit != null
            			 && itsMPRSlabAnnotationsToEdit.size() > 0) {
            		 if (itsSlabControl != null) { 
             			itsSlabControl.mouseDragged(theMouseEvent, aSeries3DWindow);
            			theMouseEvent.consume();
            		 }
                } else if (itsAnnotationToEdit != null) {
                	// These checks are independent ifs rather than else-if, so an annotation
                	// matching several types is dragged by each matching editor. The window is
                	// repainted after every such drag.
                	if (itsAnnotationToEdit instanceof MeasurementAnnotation) {
                		itsLineAnotationEditor.mouseDragged(theMouseEvent,
                				aSeries3DWindow);
                	}
                	if (itsAnnotationToEdit instanceof AngleAnnotation) {
                		itsAngleAnotationEditor.mouseDragged(theMouseEvent,
                				aSeries3DWindow);
                	}
                    if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                        itsCobbAngleAnotationEditor.mouseDragged(theMouseEvent,
                                aSeries3DWindow);
                    }
                    if (itsAnnotationToEdit instanceof ROIAnnotation) {
                      	itsROIAnotationEditor.mouseDragged(theMouseEvent,
                                aSeries3DWindow);
                   }
                    if(itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                        itsRegionAnalysisAnotationEditor.mouseDragged(theMouseEvent,
                                aSeries3DWindow);
                      }
                    if (itsAnnotationToEdit instanceof TextAnnotation) {
                    	itsTextAnotationEditor.mouseDragged(theMouseEvent,
                                aSeries3DWindow);
                     }
                    if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                      	itsArrowAnnotationEditor.mouseDragged(theMouseEvent,
                                  aSeries3DWindow);
                     }
                    theMouseEvent.consume();
                    aSeries3DWindow.repaint();
                }
            }
        }
    }

    /**
     * mouseReleased. Stop dragging.
     * 
     * @param theMouseEvent
     *            the MouseEvent to consume
     * @param theSource
     *            the ThreeDWindow
     */
    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
    	// Release mirrors the press: each active handler gets the release, then its selection
    	// field is cleared. The blocks are not exclusive; the slice indicator, the line list, the
    	// slab list and the annotation are each checked in turn.
    	super.mouseReleased(theMouseEvent, theSource);
    	
    	// The timer sees every release, even when no edit was started.
    	itsMouseClickTimer.mouseReleased(theMouseEvent);
    	
        isMousePressed = false;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
            itsSlicePositionIndicatorEditor.mouseReleased(theMouseEvent,
                    aSeries3DWindow);
            theMouseEvent.consume();
        }
        // Only the first line in a handled mode gets the release, and afterwards the line list is
        // cleared and the event consumed. After an oblique-point release the slab control is null,
        // so the slab block below does nothing.
        if (itsXReferenceLinesToEdit != null
                && itsXReferenceLinesToEdit.size() > 0 ) {
            for (int index = 0; index < itsXReferenceLinesToEdit
                    .size(); index++) {

                CrossReferenceLine.EditMode aEditMode = itsXReferenceLinesToEdit
                        .get(index)
                        .getEditMode();

                if (aEditMode == CrossReferenceLine.EditMode.SELECT_LINE) {
                    if (itsXRefEditor != null) {
                        itsXRefEditor.mouseReleased(
                                theMouseEvent, aSeries3DWindow);
                        // The cursor is taken after the release so that it matches the lines'
                        // final state. The controller is then dropped until the next selection
                        // fetches it again.
                        itsCursor = itsXRefEditor
                                .getCursor(itsXReferenceLinesToEdit);
                        itsXRefEditor = null;
                        break;
                    }
                } else if (aEditMode == CrossReferenceLine.EditMode.SELECT_OBLIQUE_POINT) {
                	if ( itsSlabControl != null ) {
                		itsSlabControl.mouseReleased(theMouseEvent, aSeries3DWindow);
                		itsSlabControl = null;
                		break;
                	}
                } 
            }
            itsXReferenceLinesToEdit = null;
            theMouseEvent.consume();
        }
        // Slab lines are released through the slab control, which picks the cursor before the
        // control and the list are cleared.
        if (itsMPRSlabAnnotationsToEdit != null
       			 && itsMPRSlabAnnotationsToEdit.size() > 0) {
       		 if (itsSlabControl != null) { 
        		itsSlabControl.mouseReleased(theMouseEvent, aSeries3DWindow);
       			itsCursor = itsSlabControl.getCursor(this.itsMPRSlabAnnotationsToEdit);
        		itsSlabControl = null;
        		itsMPRSlabAnnotationsToEdit = null;
       			theMouseEvent.consume();
                }
        } 
        // Any remaining annotation, including a slice position indicator handled above, is cleared
        // here so the next hover or press selects afresh.
        if (itsAnnotationToEdit != null) {
            AbstractSeries3DWindow series3DWindow =
                    findSeries3DWindow(theSource);
            if (itsAnnotationToEdit instanceof MeasurementAnnotation) {
                itsLineAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof AngleAnnotation) {
                itsAngleAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                itsCobbAngleAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof ROIAnnotation) {
            	itsROIAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                itsRegionAnalysisAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof TextAnnotation) {
            	itsTextAnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            if (itsAnnotationToEdit instanceof ArrowAnnotation) {
            	itsArrowAnnotationEditor.mouseReleased(theMouseEvent,
                        series3DWindow);
            }
            theMouseEvent.consume();
            itsAnnotationToEdit = null;
        }

    }

    @Override
    public void keyPressed(java.awt.event.KeyEvent e){
        // Escape only clears a select-all state in the window that sent the key; all other keys
        // are ignored.
        switch (e.getKeyCode()){
        case java.awt.event.KeyEvent.VK_ESCAPE:

            AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(e
            .getSource());
            if (aSeries3DWindow.isAllAnnotationSelected()) {
                aSeries3DWindow.selectAllAnnotations(false);
            }

            break;
        default:
            break;
        }

    }
    
    /**
     * Modes in which a single click starts continuous drawing. Compared with the
     * onlyEditInAnnotationMode list, this one adds the arrow mode and leaves out both region
     * analysis modes.
     */
    private boolean isContinuousDrawingSupported(String theName) {
    	 
    	return ("mouseMode3DLineMeasurement".equals(theName) || 
    			"mouseMode3DAngleMeasurement".equals(theName) ||
    			"mouseMode3DCobbAngleMeasurement".equals(theName) || 
    			"mouseMode3DROI".equals(theName)||
    			"mouseMode3DArrowAnnotation".equals(theName));
    	
    }
    
    /**
     * Returns the first command in the current mode's left-button handler that is a
     * ThreeDWindowCommandAdapter but not an AnnotationEdit, or null if there is none. The handler
     * must be a CompoundHandler, otherwise the cast throws ClassCastException.
     */
    private ThreeDWindowCommandAdapter getCurrentAnnotationTool(Object theSource) {

    	MouseMode aCurrentMouseMode = ((AbstractSeries3DWindow)theSource).getMouseModeHandler().getCurrentMouseMode();
    	CompoundHandler aCurrentCommand = (CompoundHandler)aCurrentMouseMode.getLeftMouseHandler();
    	for (CommandInterface aCommand : aCurrentCommand.getCommandList()) {
    		if (!(aCommand instanceof AnnotationEdit) && (aCommand instanceof ThreeDWindowCommandAdapter)) {
    			return  (ThreeDWindowCommandAdapter)aCommand;
    		}
    	}

    	return null;
    }
    
    /**
     * A null tool, or any tool other than a clicking angle or Cobb angle tool, allows selection.
     */
    private boolean canProcessSelection(AbstractSeries3DWindow theSeriesWindow) {
        ThreeDWindowCommandAdapter aCurrentCommand = getCurrentAnnotationTool(theSeriesWindow);
        // no selection while an angle tool is drawing by clicks
        return !((aCurrentCommand instanceof AngleMeasurement && ((AngleMeasurement)aCurrentCommand).isOperatingOnClick()) ||
        		(aCurrentCommand instanceof CobbAngleMeasurement && ((CobbAngleMeasurement)aCurrentCommand).isOperatingOnClick()));
    }


	/**
	 * Returning false means this command is never skipped, whatever the event or window.
	 */
	@Override
	public boolean skipCommand(MouseEvent theEvent, Object theSourceWindow) {
	
		return false;
	}
}
