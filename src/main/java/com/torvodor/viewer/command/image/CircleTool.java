package com.torvodor.viewer.command.image;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.CircleAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.renderer.presentation.marktation.MarktationFactory;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

/**
 * This class is responsible for mouse actions adding Circle annotation to an image.
 */
public class CircleTool extends AnnotationTool {

    private CircleAnnotation itsCircleAnnotation = null;
    private static final Logger itsLogger  = Logger.getLogger(CircleTool.class);

    /**The upper left hand corner of the bounding box of the circle.The bounding box is the one that
     * inscribes the circle.
     */
    private Point itsBoundingBoxUpperLeftPoint;

    /** The anchor point of the circle, that does not move. */
    private Point itsAnchorPoint;
    
    /**The lower right hand corner of the bounding box of the circle.The bounding box is the one that
     * inscribes the circle.
     */
    private Point itsBoundingBoxLowerRightPoint;//end point of the circle.

    //cursor for Circle tool.
    private static final Cursor itsCircleCursor = CursorManager.getCustomCursor("cursors/CircleCursor.png",
        10, 10);


    //cursor for Circle with measure tool.
    private static final Cursor itsCircleMeasurementCursor = CursorManager.getCustomCursor("cursors/CircleMeasurementCursor.png",
            10, 10);

    /**
     * Every constructor overwrites this value.
     */
    private boolean isCircleWithMeasurementMode = true;
    private ImageWindow itsImageWindow = null;
    public CircleTool() {
        this(EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name()); //default to with measurement mode.
    }

    /**
     * @param theMode Circle tool type name used to create the tool.
     */
    public CircleTool(String theMode) {
        // Any mode other than WITHMEASUREMENT, ignoring case, selects the plain circle. That
        // includes null.
        isCircleWithMeasurementMode = EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name().equalsIgnoreCase(theMode);
    }
    String getMouseModeNameOverride() {
        if(isCircleWithMeasurementMode){
            return "mouseModeCircleMeasurement";
        }
        return "mouseModeCircle";
    }

    /**
     * @see com.torvodor.viewer.command.image.AnnotationTool#getCursor() 
     */
    public Cursor getCursor() {
        Cursor aCursor = itsCircleCursor;
        // The cursor is hidden only while a circle is being drawn and the preference turns cursors
        // off.
        if (!PreferenceManager.getInstance().getPreferenceAsBoolean("annotationShowCursor", true)) {
            if (itsCircleAnnotation != null) {
                aCursor = CursorManager.getInvisibleCursor();
            }
        }
        // Measurement mode always uses its own cursor, which overrides the hidden cursor.
        if (isCircleWithMeasurementMode) {
           aCursor = itsCircleMeasurementCursor;
        }
        return aCursor;
    }

    /**
     * This method is responsible to create the circle when user wants to draw a circle for the first time.
     * <p/>
     *
     * @param theMouseEvent
     * @param theSource
     */
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
        ImageWindow imageWindow = (ImageWindow) theSource;
        PresentationState anImageFrameIPS = imageWindow.getPresentationState();
        if (anImageFrameIPS != null) {
            // A new circle starts only when none is in progress. Presses during drawing or label
            // entry are ignored.
            if (itsCircleAnnotation == null) { //mouse press can be fired/result in calibration dialog
             //to pop up which results in a mouse release on the image window faking as press mode.
                // Avoid that by returning early in this case.
                boolean aCalibrationRequired = PresentationStateUtils.isCalibrationRequired(imageWindow);
                if (aCalibrationRequired) {
                    boolean isCalibrationModeSet = CalibrationTool.checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode(imageWindow);
                    if (isCalibrationModeSet) {
                        // Manual calibration took over the mouse mode, so no circle is started.
                        return;
                    }
                }    
                super.mousePressed(theMouseEvent, theSource); //call parent to handle context management.
                Point aPoint = theMouseEvent.getPoint();

                Point aPointInIC = null;
                // A press outside the rendered image starts nothing, though the parent has already
                // handled it.
                if (PresentationStateUtils.getRenderedImageBounds(imageWindow).contains(aPoint)) { //check to see if it's inside the image.
                    aPointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, aPoint);

                    //populate the data members.
                    itsAnchorPoint = aPointInIC;
                    itsBoundingBoxUpperLeftPoint = aPointInIC;
                    itsBoundingBoxLowerRightPoint = aPointInIC;
                    //create an circle annotation object with the anchor point as the start point.
                    int frameNumber = 0;
                    if (anImageFrameIPS.getParent() != null) {
                        frameNumber = anImageFrameIPS.getParent().getFrameNumber();
                    }
                    //create marktation if needed (1. not with measurement, 2. not a floatable study window)
                    Marktation marktation = null;
                    // A marktation is made only for a plain circle whose owner chain ends in a
                    // StudyWindow that is not floatable.
                    if (!isCircleWithMeasurementMode &&
                        imageWindow.getOwner() != null &&
                        imageWindow.getOwner().getOwner() != null &&
                        imageWindow.getOwner().getOwner().getOwner() != null &&
                        imageWindow.getOwner().getOwner().getOwner().getOwner() instanceof StudyWindow) {
                        StudyWindow studyWnd = imageWindow.getOwner().getOwner().getOwner().getOwner();
                        if (!studyWnd.isFloatableStudyWindow()) {
                            marktation = MarktationFactory.createMarktation(imageWindow.getImageModel(), frameNumber);
                        }
                    }
                    itsCircleAnnotation = new CircleAnnotation(isCircleWithMeasurementMode, imageWindow.getImageModel(),
                            frameNumber,
                            itsAnchorPoint, marktation);
                    itsCircleAnnotation.updateLabel(imageWindow);
                    // The circle is added at once so it renders while dragging. It is removed
                    // again if it ends up too small or is cancelled.
                    imageWindow.getPresentationState().addCircle(itsCircleAnnotation); //add to collection of circles.

                }
            }
        }
    }

    /**
     * If a drag event is in progress for the circle annotation, then that gets handles here.
     * @param theMouseEvent The mouse event from which the point information can be retrieved.
     * @param theSource The source object.
     */
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        super.mouseDragged(theMouseEvent, theSource); //call parent to handle ps manage
        // A drag without a started circle, such as one begun outside the image, is ignored.
        if (itsCircleAnnotation != null) {
            ImageWindow anImageWindow = ((ImageWindow) theSource);
            updateAnnotation(anImageWindow, theMouseEvent);
        }
    }
    private void updateAnnotation(ImageWindow theImageWindow, MouseEvent theMouseEvent)

     {
        //get the circle's end point
        Point aCircleEndPointInIC = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, theMouseEvent.getPoint());
        //set this point as the currently highlighted point on the circle.
        itsCircleAnnotation.setBoundsHighlightPoint(aCircleEndPointInIC);

        //calculate the radius of the circle.
        int Cx = (aCircleEndPointInIC.x + itsAnchorPoint.x) / 2;
        // The anchor and the mouse point span a diameter. For example, anchor (100,100) and mouse
        // (130,140) give center (115,120) and radius 25, so the bounds are (90,95) to (140,145).
        int Cy = (aCircleEndPointInIC.y + itsAnchorPoint.y) / 2;
        int aRadiusOfCircle = (int) (Point2D.distance(itsAnchorPoint.x, itsAnchorPoint.y,
                aCircleEndPointInIC.x, aCircleEndPointInIC.y) / 2.0);

        //now try to get the bounding box's upper left hand corner.
        Point aBoundingBoxUpperLeftPoint = new Point(Cx - aRadiusOfCircle, Cy - aRadiusOfCircle);
        //now try to get the bounding box's lower right hand corner.
        Point aBoundingBoxLowerRightPoint = new Point(Cx + aRadiusOfCircle, Cy + aRadiusOfCircle);


       // This field is stored even when the bounds check below fails. mouseReleased tests only
       // that it is non-null.
       itsBoundingBoxUpperLeftPoint = aBoundingBoxUpperLeftPoint;
       
       if (itsLogger.isDebugEnabled()) {
           itsLogger.debug("updateAnnotation(): Start: " + itsAnchorPoint + "; End: " + aCircleEndPointInIC +
                           ";; Cx: " + Cx + "; Cy: " + Cy + "; radius of circle: " + aRadiusOfCircle +
                           "; First: " + aBoundingBoxUpperLeftPoint + "; Sec: " + aBoundingBoxLowerRightPoint);
       }

        Point[] aPointsToCheck = {aBoundingBoxUpperLeftPoint, aBoundingBoxLowerRightPoint};
        // A circle that would leave the image keeps its last valid bounds.
        if (theImageWindow.arePointsWithinImageBounds(aPointsToCheck, 0, 0)) {
            itsCircleAnnotation.setFirstBoundsPoint(aBoundingBoxUpperLeftPoint);
            itsCircleAnnotation.setSecondBoundsPoint(aBoundingBoxLowerRightPoint);
            itsCircleAnnotation.updateLabel(theImageWindow);
            if (!isCircleWithMeasurementMode) {
                //set the logical Circle's center point.
                itsCircleAnnotation.setCenterPoint(new Point(Cx, Cy));
                //set the visiblity to true.
                itsCircleAnnotation.setCenterPointVisibility(true);
            }
        }
     }

    /**
     * While mouse is being released, the circle drawing stops and the edit mode kicks in
     *
     * @param theMouseEvent
     * @param theSource
     */
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        super.mouseReleased(theMouseEvent, theSource); //call parent to handle ps manage
        if (itsCircleAnnotation != null) {
            if (itsBoundingBoxUpperLeftPoint != null) {
                //entire Circle is complete. Now open the text box for the label.
                itsImageWindow = ((ImageWindow) theSource);
                Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(itsImageWindow, theMouseEvent.getPoint());
                PresentationState anImageFrameIPS = itsImageWindow.getPresentationState();

                // Size is judged from the anchor to the release point, not from the clamped
                // bounds.
                if (PresentationStateUtils.isROIMeasurementLargeEnough(itsAnchorPoint, aPointInIC)) {
                    // The release position is applied before the label editor opens. The editor
                    // reports back through actionPerformed, which needs itsImageWindow set above.
                    updateAnnotation(itsImageWindow, theMouseEvent);
                    itsCircleAnnotation.setDisplayEndPoints(false); //update end point for heavy line.
                    itsCircleAnnotation.editLabel(itsImageWindow, theMouseEvent.getPoint(), this);
                }
                else
                {
                    //too small to keep; discard the circle.
                    if (anImageFrameIPS != null) {
                        anImageFrameIPS.removeCircle(itsCircleAnnotation);
                    }
                    // Clearing the circle lets the next press start a new one.
                    reset();
                }
            }
        }
    }

    /**
     * Nulling the circle is what lets mousePressed create a new circle.
     */
    private void reset() {
        itsImageWindow = null;
        itsBoundingBoxUpperLeftPoint = null;
        itsBoundingBoxLowerRightPoint = null;
        itsAnchorPoint = null;
        itsCircleAnnotation = null;


    }
    /*
     * Command handling for the actions associated with circle labels during creation.
     * */

    public void actionPerformed(ActionEvent actionEvent) {

        // COMPLETE publishes the circle, offers the image as a key image candidate and flags the
        // study as having new annotations.
        if (Annotation.Command.COMPLETE.name().equals(actionEvent.getActionCommand())) {
            annotationChanged(itsImageWindow, itsCircleAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW );
            //now add the series to keyobject manager
            itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(itsImageWindow);
            itsImageWindow.getStudyManager().setAnnotationsNewFlag(itsImageWindow.getImageModel().
                getOwner().getOwner().getStudyInstanceUID());
        } else if (Annotation.Command.CANCEL.name().equals(actionEvent.getActionCommand())) {
            /*
         * If cancel is hit without the drawing completed, then the circle is removed, i.e., the circle is not drawn.
         */
            itsImageWindow.getPresentationState().removeCircle(itsCircleAnnotation);
        }
         // This runs for every command, so the tool is ready for a new circle after any editor
         // outcome.
         reset();
    }
}
