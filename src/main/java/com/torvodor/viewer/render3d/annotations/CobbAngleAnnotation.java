package com.torvodor.viewer.render3d.annotations;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.AnnotationUtils;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Cobb angle measurement drawn in a 3D view: two reference lines, each stored as two volume
 * points, plus an angle label placed in screen coordinates. It is drawn and hit-tested only while
 * the current view plane matches itsPlaneEq.
 */
public class CobbAngleAnnotation extends ThreeDAnnotation
{
    /* Initialize log4j */
    private static Logger itsLogger = Logger.getLogger(CobbAngleAnnotation.class);

    /** The first line first reference point */
    private VECTOR3D itsFirstLineStartPoint;

    /** The first line second reference point */
    private VECTOR3D itsFirstLineEndPoint;

    /** The second line first reference point */
    private VECTOR3D itsSecondLineStartPoint;

    /** The second line second reference point */
    private VECTOR3D itsSecondLineEndPoint;

    /** The plane equation on which the point is referenced */
    private PLANEEQF itsPlaneEq;
    
    private boolean isLocked;
    
    /** Edit Mode will define the edit state */
    private EditMode itsEditMode = EditMode.NONE;
    
    /** Angle label */
    private String itsLabel = "";
    
    /** Angle label Dimension */
    private Dimension itsLabelSize;
    
    /** Flag to check the edit mode is locked or not */
    private boolean isEditModeLocked = false;
    
    /** Angle label Coordinate */
    private Point itsLabelCoordinate;
    
    /* Flag to track select all annotation */
    private boolean isSelectAllAnnotation;
    
    /* Flag to track the line to move, Value 1 for first line 2 for second line */
    private int itsLineToMove = 0;
    
    // the different selection modes needed for the cobb angle functionality
    public enum EditMode
    {
        /**
         * NONE is only the starting value. After a hit test finds nothing, updateSelection sets
         * the mode to null, not NONE, and isSelected reads null as "not selected".
         */
        SELECT_LINE, EDIT_FIRST_REF_START_POINT, EDIT_FIRST_REF_END_POINT, EDIT_SECOND_REF_START_POINT, EDIT_SECOND_REF_END_POINT, SELECT_LABEL, NONE;
    
    }
    
    /**
     * Cobb Angle Annotation
     * @param theFirstLineStartPoint
     * @param theFirstLineEndPoint
     * @param theSecondLineStartPoint
     * @param theSecondLineEndPoint
     * @param theFirstLine2DStartPoint
     * @param theFirstLine2DEndPoint
     * @param theSecondLine2DStartPoint
     * @param theSecondLine2DEndPoint
     * @param thePlanEquation
     */
    public CobbAngleAnnotation(
            VECTOR3D theFirstLineStartPoint, 
            VECTOR3D theFirstLineEndPoint,
            VECTOR3D theSecondLineStartPoint,
            VECTOR3D theSecondLineEndPoint,
            Point theFirstLine2DStartPoint,
            Point theFirstLine2DEndPoint,
            Point theSecondLine2DStartPoint,
            Point theSecondLine2DEndPoint,
            PLANEEQF thePlanEquation
           )
    {
        // The four VECTOR3D references are stored as given, not copied, so move() shifts the
        // caller's objects in place.
        itsFirstLineStartPoint = theFirstLineStartPoint;
        // Starts at 0x0; the label box has no size until updateLabel measures the text.
        itsLabelSize = new Dimension();
        itsFirstLineEndPoint = theFirstLineEndPoint;
        itsSecondLineStartPoint = theSecondLineStartPoint;
        itsSecondLineEndPoint = theSecondLineEndPoint;
        itsPlaneEq = thePlanEquation;
        // Copied so that moving the label never changes the caller's Point; the label starts at
        // the first line's 2D start point.
        itsLabelCoordinate = new Point(theFirstLine2DStartPoint);
    }
    
    /**
     * Leaves itsLabelSize and itsLabelCoordinate null, so render and selection fail until readXML
     * fills them. Those failures are caught and logged.
     */
    public CobbAngleAnnotation(
    		)
    {

    }
    
	@Override
	public void render(
            Graphics theGraphics)
	{
	}

	public void updateSelect(
			Point thePoint) {
	}

	public void setLocked(
	        boolean theFlag)
	{
	    isLocked = theFlag;
	}
	
    /**
     * Set the end point of the first reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setEndPointFirstRef(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	// A null result means the screen point did not map into the volume; the stored point is
    	// then left unchanged. Unlike setFirstRefEndPoint, this setter does not recompute the
    	// label.
    	VECTOR3D a3DFirstLineEndPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (a3DFirstLineEndPoint != null)
        {
        	itsFirstLineEndPoint = a3DFirstLineEndPoint;
            theSeries3DWindow.repaint();
        }
        
    }

    /**
     * Set the start point of the second reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setStartPointSecondRef(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	VECTOR3D a3DSecondLineStartPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (a3DSecondLineStartPoint != null)
        {
        	itsSecondLineStartPoint = a3DSecondLineStartPoint;
        	theSeries3DWindow.repaint();
        }
    }

    /**
     * Set the end point of the second reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setEndPointSecondRef(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	VECTOR3D a3DSecondLineEndPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (a3DSecondLineEndPoint != null)
        {
            itsSecondLineEndPoint = a3DSecondLineEndPoint ;
            theSeries3DWindow.repaint();
        }
    }

    /**
     * Cobb Angle Annotation
     * 
     * @param theGraphics The Graphics object.
     * @param renderControl The Render Control
     */
    public void render(
            Graphics theGraphics,
            RenderControl renderControl)
    {
        // Every exception is logged and swallowed, so one broken annotation cannot abort the paint
        // of the window.
        try
        {
        	RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached();
            VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();
            if ((rp != null) && (vdp != null))
            {
                // Plane of the view as it is now, compared with the plane the measurement was made
                // on; on any other plane nothing is drawn.
                PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);

                // Need to check whether the plane equation matches before plotting the measurement
                if ((itsFirstLineStartPoint != null) && (itsFirstLineEndPoint != null) && (itsSecondLineStartPoint != null)
                        && (itsSecondLineEndPoint != null) && (itsPlaneEq != null)
                        && (AnnotationUtils.areTwoPlanesSame(itsPlaneEq, planEquation)))
                {
                	VECTOR3D[] line = new VECTOR3D[4];
                    // Volume points are projected to screen space with the current zoom, transform
                    // and image size, so the drawing follows pan and zoom without storing screen
                    // coordinates.
                    line[0] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y, itsFirstLineStartPoint.z,
                            rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

                    line[1] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineEndPoint.x, itsFirstLineEndPoint.y, itsFirstLineEndPoint.z,
                            rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
                    
                    line[2] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y, itsSecondLineStartPoint.z,
                    		rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

                    line[3] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineEndPoint.x, itsSecondLineEndPoint.y, itsSecondLineEndPoint.z,
                    		rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
                    
                    // Box built from the stored label position and the last measured text size.
                    Rectangle labelBoundingBox =  new Rectangle(itsLabelCoordinate.x, itsLabelCoordinate.y, itsLabelSize.width, itsLabelSize.height);
                    labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
                    
                    renderCobbAngleMeasurement(theGraphics, line[0], line[1], line[2], line[3], labelBoundingBox);
                }
            }
        }
        catch (Exception anException)
        {
            itsLogger.warn("Error while render the annotation:" + anException);
        }
    }    
    
    /**
     * @param theGraphics
     * @param theFirstLineStartPoint
     * @param theFirstLineEndPoint
     * @param theSecondLineStartPoint
     * @param theSecondLineEndPoint
     * @param theLabelBounds 
     */
    private void renderCobbAngleMeasurement(
    		Graphics theGraphics, VECTOR3D theFirstLineStartPoint, 
    		VECTOR3D theFirstLineEndPoint, VECTOR3D theSecondLineStartPoint,
    		VECTOR3D theSecondLineEndPoint, Rectangle theLabelBounds)
    {
        // Only the color is restored at the end; the stroke and font set below stay on the
        // Graphics.
        Color oldColor = theGraphics.getColor();
        Graphics2D g2D = (Graphics2D) theGraphics;
        g2D.setColor(THREEDANNOTATION_COLOR);
        
        // The casts truncate toward zero, so a projected x of 12.9 is drawn at 12.
        Point aFirstStartPoint = new Point((int) theFirstLineStartPoint.x, (int) theFirstLineStartPoint.y);
        Point aFirstEndPoint = new Point((int) theFirstLineEndPoint.x, (int) theFirstLineEndPoint.y);
        Point aSecondStartPoint = new Point((int) theSecondLineStartPoint.x, (int) theSecondLineStartPoint.y);
        Point aSecondEndPoint = new Point((int) theSecondLineEndPoint.x, (int) theSecondLineEndPoint.y);
        
        // Get the mid point of the first line
        Point aMidLineStartPoint = AnnotationUtils.midPoint(aFirstStartPoint, aFirstEndPoint);
        
        // Get the mid point of the second line
        Point aMidLineEndPoint = AnnotationUtils.midPoint(aSecondStartPoint, aSecondEndPoint);
        
        // Both reference lines are drawn before the handles, so the handles paint over the line
        // ends.
        g2D.setStroke(getStroke());
        g2D.drawLine(aFirstStartPoint.x, aFirstStartPoint.y, aFirstEndPoint.x, aFirstEndPoint.y);
        g2D.drawLine(aSecondStartPoint.x, aSecondStartPoint.y, aSecondEndPoint.x, aSecondEndPoint.y);
        
        // Set when any of the four handles is being edited; it picks the stroke for the line
        // between the midpoints.
        boolean isDarkDottedLine = false;
        
        // Start point of the reference line of the first line
        if(itsEditMode == EditMode.EDIT_FIRST_REF_START_POINT)
        {
            // An edited handle is an 8x8 square centred on the point (x-4 to x+4); otherwise the
            // handle is 4x4.
            theGraphics.fillRect(aFirstStartPoint.x - 4, aFirstStartPoint.y - 4, 8, 8);
            isDarkDottedLine = true;
        }
        else
        {
        	theGraphics.fillRect(aFirstStartPoint.x - 2, aFirstStartPoint.y - 2, 4, 4);
        }
        
        if(itsEditMode == EditMode.EDIT_FIRST_REF_END_POINT)
        {
        	// End point of the reference line of the first line
            theGraphics.fillRect(aFirstEndPoint.x - 4, aFirstEndPoint.y - 4, 8, 8);
            isDarkDottedLine = true;
        }
        else
        {
        	theGraphics.fillRect(aFirstEndPoint.x - 2, aFirstEndPoint.y - 2, 4, 4);
        }
        
        if(itsEditMode == EditMode.EDIT_SECOND_REF_START_POINT)
        {
        	// Start point of the reference line of the second line
        	theGraphics.fillRect(aSecondStartPoint.x - 4, aSecondStartPoint.y - 4, 8, 8);
            isDarkDottedLine = true;
        }
        else
        {
        	theGraphics.fillRect(aSecondStartPoint.x - 2, aSecondStartPoint.y - 2, 4, 4);
        }
        
        if(itsEditMode == EditMode.EDIT_SECOND_REF_END_POINT)
        {
        	// End point of the reference line of the second line
        	theGraphics.fillRect(aSecondEndPoint.x - 4, aSecondEndPoint.y - 4, 8, 8);
            isDarkDottedLine = true;
        }
        else
        {
        	theGraphics.fillRect(aSecondEndPoint.x - 2, aSecondEndPoint.y - 2, 4, 4);
        }
        
        // If an end point of either line is being edited then draw the dark dotted line 
        // for mid line else draw the faint dotted line for mid line
        if(isDarkDottedLine)
        {
        	g2D.setStroke(DOT_DARK_STROKE);
        }
        else
        {
        	g2D.setStroke(DOT_FAINT_STORKE);
        }
        
        // Draw the dotted line
        g2D.drawLine(aMidLineStartPoint.x, aMidLineStartPoint.y, aMidLineEndPoint.x, aMidLineEndPoint.y);
        
        // Draw the Cobb angle
        if (!StringUtils.isNullOrEmpty(itsLabel))
        {
            g2D.setFont(THREEDANNOTATION_FONT);        
            // drawString takes the baseline, so y plus the height puts the text inside the box
            // whose top is the stored coordinate.
            g2D.drawString(itsLabel + "\u00b0", theLabelBounds.x, theLabelBounds.y + theLabelBounds.height);
        }
        
        // Draw a box around the label when it is selected
        if(itsEditMode == EditMode.SELECT_LABEL)
        {
        	g2D.setStroke(THICK_BASIC_STROKE);
            theGraphics.drawRect(theLabelBounds.x - 2, theLabelBounds.y + 3, theLabelBounds.width, theLabelBounds.height);
        }
        
        // Create dash line between the nearest end point of the measurement and the label
        Point labelCenter = new Point((int)theLabelBounds.getCenterX(), 
                (int)theLabelBounds.getCenterY());
        // Picks the endpoint nearest the label centre for the leader line. The comparison is
        // strict, so on a tie the point checked earlier wins, starting with the first line's end
        // point.
        Point aAnchorPoint = aFirstEndPoint;
        if (labelCenter.distance(aFirstStartPoint) < labelCenter.distance(aAnchorPoint))
        {
        	aAnchorPoint = aFirstStartPoint;
        }
        if (labelCenter.distance(aSecondEndPoint) < labelCenter.distance(aAnchorPoint))
        {
        	aAnchorPoint= aSecondEndPoint;
        }
        if (labelCenter.distance(aSecondStartPoint) < labelCenter.distance(aAnchorPoint))
        {
        	aAnchorPoint= aSecondStartPoint;
        }
        
        if (aAnchorPoint != null)
        {
            g2D.setStroke(DASHED_BASIC_STROKE);
            theGraphics.drawLine(aAnchorPoint.x, aAnchorPoint.y, labelCenter.x, labelCenter.y);
        }
        
        g2D.setColor(oldColor);
    }

    /**
     * Gets the Cobb angle between two line
     */
    private String getAngle(VECTOR3D theFirstStartPoint, VECTOR3D 
    		theFirstEndPoint, VECTOR3D theSecondStartPoint,  VECTOR3D theSecondEndPoint)
    {
        
    	// The angle is taken from truncated screen coordinates, so it is the angle as seen in the
    	// current view.
    	Point aFirstLineStartPoint = new Point((int) theFirstStartPoint.x, (int) theFirstStartPoint.y);
        Point aFirstLineEndPoint = new Point((int) theFirstEndPoint.x, (int) theFirstEndPoint.y);
        Point aSecondLineStartPoint = new Point((int) theSecondStartPoint.x, (int) theSecondStartPoint.y);
        Point aSecondLineEndPoint = new Point((int) theSecondEndPoint.x, (int) theSecondEndPoint.y);
        
        String label = null;
        
        // Get the intersection point of two lines
        Point PointIntersction = AnnotationUtils.getIntersectionPoint(
        		aFirstLineStartPoint, aFirstLineEndPoint, aSecondLineStartPoint, aSecondLineEndPoint);
        
        // When getIntersectionPoint returns null, the label is null and render skips the text.
        if (PointIntersction != null)
        {
            Point v1 = AnnotationUtils.createVectorPoint(PointIntersction, aFirstLineStartPoint, aFirstLineEndPoint);
            Point v2 = AnnotationUtils.createVectorPoint(PointIntersction, aSecondLineStartPoint, aSecondLineEndPoint);
            
            // Get the angle between two vectors
            double anAngleLabel = AnnotationUtils.getVectorAngle(v1, v2);
            // The sign is dropped and the value rounded, e.g. -23.6 degrees becomes "24".
            label = Integer.toString((int) Math.round(Math.abs(anAngleLabel)));
        }
        return label;
    }

    /**
     * Returns the mode left by the last hit test without testing again.
     */
    public EditMode getEditMode()
    {
        return itsEditMode;
    }
    
    /**
     * Set the start point of the first reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setFirstRefStartPoint(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	// Recomputes the label but does not repaint; the caller is expected to trigger the
    	// repaint.
    	VECTOR3D aFirstLineStartPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (aFirstLineStartPoint != null)
        {
            itsFirstLineStartPoint = aFirstLineStartPoint;
            updateLabel(theSeries3DWindow.getRenderControl());                                    
        }
    }
    
    /**
     * Set the end point of the first reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setFirstRefEndPoint(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	VECTOR3D aFirstLineEndPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (aFirstLineEndPoint != null)
        {
        	itsFirstLineEndPoint = aFirstLineEndPoint;
            updateLabel(theSeries3DWindow.getRenderControl()); 
            theSeries3DWindow.repaint();
        }
    }
    
    /**
     * Set the start point of the second reference line
     * @param thePoint
     * @param theSeries3DWindow
     */
    public void setSecondRefStartPoint(
            Point thePoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	VECTOR3D aSecondLineStartPoint = theSeries3DWindow.get3DPoint(thePoint);
    
        if (aSecondLineStartPoint != null)
        {
        	itsSecondLineStartPoint = aSecondLineStartPoint;
            updateLabel(theSeries3DWindow.getRenderControl()); 
        }
    }

    /**
     * Set the end point of the second reference line
     * @param theEndPoint
     * @param theSeries3DWindow
     */
    public void setSecondRefEndPoint(
            Point theEndPoint,
            AbstractSeries3DWindow theSeries3DWindow)
    {
    	VECTOR3D aSecondLineEndPoint = theSeries3DWindow.get3DPoint(theEndPoint);
    
        if (aSecondLineEndPoint != null)
        {
            itsSecondLineEndPoint = aSecondLineEndPoint;
            updateLabel(theSeries3DWindow.getRenderControl());
        }
    }

    /**
     * Recomputes the angle label and its size from the current line points.
     * @param theControl 
     */
    private void updateLabel(
    		RenderControl theControl)
    {
        try
        {
        	// If no render parameters are cached, this throws; the exception is caught and logged,
        	// and the old label is kept.
        	RENDER_PARAMS aRenderParams = theControl.getHdrcRenderParamsCached();
            PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(aRenderParams.Transform);

            // Need to check whether the plane equation matches before plotting the measurement
            if ((itsFirstLineStartPoint != null) && (itsFirstLineEndPoint != null) && (itsSecondLineStartPoint != null)
                    && (itsSecondLineEndPoint != null) && (itsPlaneEq != null)
                    && (AnnotationUtils.areTwoPlanesSame(itsPlaneEq, planEquation)))
            {
                VOLUME_DATA_PARAMS aVolumeDataParams = theControl.getHdrcVolumeDataParamsCached();
                VECTOR3D[] aLine = new VECTOR3D[4];
                aLine[0] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineStartPoint.x, itsFirstLineStartPoint.y, itsFirstLineStartPoint.z,
                        aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);

                aLine[1] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineEndPoint.x, itsFirstLineEndPoint.y, itsFirstLineEndPoint.z,
                        aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
                
                aLine[2] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineStartPoint.x, itsSecondLineStartPoint.y, itsSecondLineStartPoint.z,
                        aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);

                aLine[3] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineEndPoint.x, itsSecondLineEndPoint.y, itsSecondLineEndPoint.z,
                        aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
                
                // May set itsLabel to null. The size below is then left at its old value.
                itsLabel = getAngle(aLine[0], aLine[1], aLine[2], aLine[3]); 
                
                if(itsLabel != null)
                {
                	// Measured with the degree sign, because that is the exact string render
                	// draws.
                	Rectangle textBounds = getTextBounds(itsLabel + "\u00b0");
                    
                	// Get label dimension
                	itsLabelSize.setSize(textBounds.width, textBounds.height);
                }
            }
        }
        catch (Exception anException)
        {
            itsLogger.warn("Falied to update the label associated with the measurement " + this.toString(), anException);
        }
        
    }

    /**
     * @param theDelayX
     * @param theDelayY
     * @param theDelayZ
     * @param theDeltaX
     * @param theDeltaY
     * @param theSource
     */
    public void move(
            double theDelayX,
            double theDelayY,
            double theDelayZ,
            double theDeltaX,
            double theDeltaY,
            AbstractSeries3DWindow theSource)
    {
        // itsLineToMove is set by updateSelection and never reset, so a move acts on the line hit
        // most recently. With 0, nothing moves.
        if (itsLineToMove == 1)
        {   
        	// The three Delay values are volume offsets applied to both endpoints, so the line
        	// keeps its length and direction.
        	itsFirstLineStartPoint.x = itsFirstLineStartPoint.x + theDelayX;
            itsFirstLineStartPoint.y = itsFirstLineStartPoint.y + theDelayY;
            itsFirstLineStartPoint.z = itsFirstLineStartPoint.z + theDelayZ;
            
            itsFirstLineEndPoint.x = itsFirstLineEndPoint.x + theDelayX;
            itsFirstLineEndPoint.y = itsFirstLineEndPoint.y + theDelayY;
            itsFirstLineEndPoint.z = itsFirstLineEndPoint.z + theDelayZ;
            
            // Deltas are truncated to int on each call, so a drag step of 2.7 moves the label 2
            // pixels. Moving the first line shifts the label only in x; moving the second line
            // shifts it only in y.
            itsLabelCoordinate.x  = itsLabelCoordinate.x + (int) theDeltaX;
        }
        
        if (itsLineToMove == 2)
        {   
        	itsSecondLineStartPoint.x = itsSecondLineStartPoint.x + theDelayX;
        	itsSecondLineStartPoint.y = itsSecondLineStartPoint.y + theDelayY;
        	itsSecondLineStartPoint.z = itsSecondLineStartPoint.z + theDelayZ;
            
        	itsSecondLineEndPoint.x = itsSecondLineEndPoint.x + theDelayX;
        	itsSecondLineEndPoint.y = itsSecondLineEndPoint.y + theDelayY;
        	itsSecondLineEndPoint.z = itsSecondLineEndPoint.z + theDelayZ;
            
            itsLabelCoordinate.y  = itsLabelCoordinate.y + (int) theDeltaY;
        }
    }

    /**
     * @param delayX
     * @param delayY
     * @param delayZ
     * @param theSource 
     */
    public void moveLabel(
            double delayX,
            double delayY,
            double delayZ,
            AbstractSeries3DWindow theSource)
    {
        // The label lives in screen coordinates, so only x and y are applied.
        itsLabelCoordinate.x = itsLabelCoordinate.x + (int) delayX;
        itsLabelCoordinate.y = itsLabelCoordinate.y + (int) delayY;
    }

    /**
     * returns the stroke based on the edit mode
     * @return Basic Stroke
     */
    private BasicStroke getStroke()
    {
    	// Return thick basic stroke when selecting the line
        if (itsEditMode == EditMode.SELECT_LINE || isSelectAllAnnotation)
        {
            // Thick while a line is picked or while all annotations are selected; otherwise thin.
            return THICK_BASIC_STROKE;
        }
        return THIN_BASIC_STROKE;
    }

    /**
     * @param thePoint
     * @param theWindow
     * @return True when the annotation is selected else false
     */
    @Override
    public boolean isSelected(
            Point thePoint,
            AbstractSeries3DWindow theWindow)
    {
        // Runs a fresh hit test, which also changes the edit mode as a side effect.
        return getEditMode(thePoint, theWindow) != null;
    }
    
    /**
     * @param the2DPoint
     * @param theWindow 
     * @return the edit mode of the point selected
     */
    public EditMode getEditMode(
            Point the2DPoint,
            AbstractSeries3DWindow theWindow)
    {
    	// Update annotation selection
        if (the2DPoint != null)
        {
            // A null point skips the hit test and keeps the current mode.
            updateSelection(the2DPoint, theWindow);
        }
        return itsEditMode;
    }

    /**
     * @param the2DPoint
     * @param theWindow 
     */
    private void updateSelection(
            Point the2DPoint,
            AbstractSeries3DWindow theWindow)
    {
        try
        {
            RenderControl renderControl = theWindow.getRenderControl();
            RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached();
            PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);

            // Return if the two equation does not match
            if ((itsFirstLineStartPoint == null) || (itsFirstLineEndPoint == null) || (itsSecondLineStartPoint == null)
                    || (itsSecondLineEndPoint == null) || (itsPlaneEq == null)
                    || (!AnnotationUtils.areTwoPlanesSame(itsPlaneEq, planEquation)))
            {
                // On a mismatched plane or with missing points nothing can be hit, so the mode is
                // cleared to null before returning.
                itsEditMode = null;
                return;
            }
            VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();
            VECTOR3D aFirstLineStartPoint= hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineStartPoint.x,
                    itsFirstLineStartPoint.y, itsFirstLineStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
            
            VECTOR3D aFirstLineEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsFirstLineEndPoint.x,
                    itsFirstLineEndPoint.y, itsFirstLineEndPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
            
            VECTOR3D aSecondLineStartpoint = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineStartPoint.x,
                    itsSecondLineStartPoint.y, itsSecondLineStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
            
            VECTOR3D aSecondLineEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsSecondLineEndPoint.x,
                    itsSecondLineEndPoint.y, itsSecondLineEndPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
            
            
            // Cleared before testing; if nothing is hit, the mode ends as null.
            itsEditMode = null;

            // All hit tests below compare the click and the stored points in the same projected
            // space.
            VECTOR3D pointToCheck = theWindow.get3DPoint(the2DPoint);

            if (pointToCheck != null)
            {
                VECTOR3D threeDPoint = hdrc3DHelpers.volume2ProjectionPlane(pointToCheck.x, pointToCheck.y, pointToCheck.z, rp.Zoom,
                        vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
                
                // Check the edit mode of the point select 

                // Selected start point of the first line 
                if (isPointSelected(aFirstLineStartPoint, threeDPoint))
                {
                    itsEditMode = EditMode.EDIT_FIRST_REF_START_POINT;
                }
                else
                    // Check end point of the first line is selected by the user
                    if (isEditModeLocked && isPointSelected(aFirstLineEndPoint, threeDPoint))
                    {
                        itsEditMode = EditMode.EDIT_FIRST_REF_END_POINT;
                    }
                    else
    	                // Check start point of the second line is selected by the user
                        if (isEditModeLocked && isPointSelected(aSecondLineStartpoint, threeDPoint))
                        {
                            itsEditMode = EditMode.EDIT_SECOND_REF_START_POINT;
                        }
                        else
                            // Check end point of the second line is selected by the user
                            if (isEditModeLocked && isPointSelected(aSecondLineEndPoint, threeDPoint))
                            {
                                itsEditMode = EditMode.EDIT_SECOND_REF_END_POINT;
                            }
                else
		    {
		        // Line is selected by the user to move
			boolean isFirstLineSelected = false;
			// The assignment happens inside the condition. If the first line is hit, the second is
			// not tested, and itsLineToMove becomes 1. Otherwise a hit on the second line gives 2.
			if ((isEditModeLocked)
			    && ((isFirstLineSelected = isLineSelected(threeDPoint, aFirstLineStartPoint,
								      aFirstLineEndPoint))
				|| isLineSelected(threeDPoint, aSecondLineStartpoint, aSecondLineEndPoint)))
			{
			    itsEditMode = EditMode.SELECT_LINE;
			    if (isFirstLineSelected)
			    {
				itsLineToMove = 1;
			    }
			    else
			    {
				itsLineToMove = 2;
			    }
			}
                        else
                            // Label is selected by the user to move
                            if (isLabelSelected(threeDPoint, itsLabelCoordinate, itsLabelSize))
                            {
                                itsEditMode = EditMode.SELECT_LABEL;
                            }
                }
            }
            else 
                if (isLabelSelected(new VECTOR3D(the2DPoint.x, the2DPoint.y, 0), itsLabelCoordinate, itsLabelSize))
                {
                    // The click missed the volume, so it is tested against the label in raw screen
                    // coordinates with z = 0.
                    itsEditMode = EditMode.SELECT_LABEL;
                }
        }
        catch (Exception anException)
        {
            itsLogger.warn("Error while rendering annotation :" + this.toString(), anException);
        }
    }
    
    // declare all the annotation is selected to true/false
    public void selectAllAnnotation(boolean selectAllAnnotation)
    {
    	// While true, getStroke draws both lines thick whatever the edit mode.
    	isSelectAllAnnotation = selectAllAnnotation;
    }
    
    public void setEditModeLock(boolean theEditModeLocked)
    {
    	// Gates selection of three of the handles and of the lines in updateSelection.
    	isEditModeLocked = theEditModeLocked;
    }

    /**
     * @param thePrintStream
     */
    @Override
    public void writeXML(
            XMLPrintStream thePrintStream)
    {
        // Tag names here must match those read in readXML. The edit mode, the locks and the line
        // to move are not written, so they start from their defaults after loading.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("StartPointFirstRef", itsFirstLineStartPoint);
        thePrintStream.printElement("EndPointFirstRef", itsFirstLineEndPoint);
        thePrintStream.printElement("StartPointSecondRef", itsSecondLineStartPoint);
        thePrintStream.printElement("EndPointSecondRef", itsSecondLineEndPoint);
        thePrintStream.printElement("Label", itsLabel);
        thePrintStream.printElement("PlaneEquation", itsPlaneEq);
        thePrintStream.printElement("LabelSizeTag", itsLabelSize);
        thePrintStream.printElement("LabelCoordinateTag", itsLabelCoordinate);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));
    }

    /**
     * @param theXmlNode
     */
    @Override
    public void readXML(
            Node theXmlNode)
    {
        // Elements are looked up by name, so their order in the file does not matter.
        itsFirstLineStartPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPointFirstRef"));
        itsFirstLineEndPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPointFirstRef"));
        itsSecondLineStartPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPointSecondRef"));
        itsSecondLineEndPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPointSecondRef"));
        itsPlaneEq = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
        itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
        itsLabelCoordinate = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
        // Replaces the Dimension and Point objects instead of updating them in place.
        itsLabelSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
    }
    
    /**
     * toString - create string representation of this object.
     * 
     * @return String The toString object.
     */
    @Override
    public String toString()
    {
        StringBuffer toString = new StringBuffer();

        toString.append("[" + this.getClass().getName() + ":");
        toString.append("Start Point First Ref: " + itsFirstLineStartPoint);
        toString.append("End Point First Ref: " + itsFirstLineEndPoint);
        toString.append("Start Point Second Ref: " + itsSecondLineStartPoint);
        toString.append("End Point Second Ref: " + itsSecondLineEndPoint);
        toString.append("Label: " + itsLabel);
        toString.append("Label Size: " + itsLabelSize);
        toString.append("Label Coordinates: " + itsLabelCoordinate);
        toString.append("Edit Mode: " + itsEditMode);

        toString.append("]");

        return (toString.toString());
    }
}
