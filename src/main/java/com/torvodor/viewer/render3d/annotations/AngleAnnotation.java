package com.torvodor.viewer.render3d.annotations;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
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

import org.w3c.dom.Node;

/**
 * An angle measurement stored as three volume points (first end, vertex, second end) plus the view
 * plane it was drawn on. It is drawn, hit-tested and relabelled only while the current view plane
 * matches that stored plane.
 */
public class AngleAnnotation extends ThreeDAnnotation
{
	private VECTOR3D itsFirstEndPoint;
	private VECTOR3D itsVertexVector;
	private VECTOR3D itsSecondEndpoint;
	private PLANEEQF itsPlaneEq;
	
	/**
	 * Can hold null after updateSelection finds no hit, even though it starts as NONE.
	 */
	private EditMode itsEditMode = EditMode.NONE;
	private Dimension itsLabelSize;
	private String itsLabel="";
	private boolean isLocked;
	private Point itsLabelCoordinate;
	private boolean isSelectAllAnnotation;
	private boolean itsIsCompleted =false;
	
	/**
	 * 
	 * Enum representing the types of edits which can be performed on an angle measurement
	 *
	 */
	public enum EditMode
	{
		
		SELECT_LINE, //Entire length of line selected.
		EDIT_FIRST_END_POINT,//1st end point of line can be edited.
		EDIT_SECOND_END_POINT,//2nd end point of line can be edited.
		EDIT_VERTEX_PONT,//vertex of the angle can be edited.
		SELECT_LABEL, //Label selected.
		NONE //Nothing selected.
		
	};
	
	/**
	 * Instantiates a new angle annotation object.
	 */
	public AngleAnnotation()
	{}
	
	/**
	 * Instantiates a new angle annotation.
	 *
	 * @param theVertexPoint the 3D coordinate for the vertext of the angle
	 * @param theStartAnnotationVector the 3D coordinate for the start point of angle
	 * @param theEndAnnotationVector the 3D coordinate for the end point of angle
	 * @param theVertex the 2D coordinate for the vertex of the angle
	 * @param theStartPoint the 2D coordinate for the start point of the angle
	 * @param theEndPoint the 2D coordinate for the end point of the angle
	 * @param thePlanEquation the plane equation
	 *
	 */
	public AngleAnnotation(VECTOR3D theVertexPoint,VECTOR3D theStartAnnotationVector,VECTOR3D theEndAnnotationVector,Point theVertex,Point theStartPoint,Point theEndPoint,PLANEEQF thePlanEquation)
	{
		itsFirstEndPoint = theStartAnnotationVector;
		// Stays 0x0 until updateLabel runs, so the label cannot be hit before then.
		itsLabelSize = new Dimension();
        itsVertexVector = theVertexPoint;
        itsSecondEndpoint = theEndAnnotationVector;
        itsPlaneEq = thePlanEquation;
        // Copied, so the label starts at the vertex and moving it never changes the caller's
        // Point.
        itsLabelCoordinate = new Point(theVertex);
	}
	
	/**
	 * Set the start point of the angle.
	 *
	 * @param thePoint the 2D coordinate of the annotation's starting point
	 * @param theSerieswindow the series window requesting the change
	 */
	public void setFirstPoint(Point thePoint, AbstractSeries3DWindow theSerieswindow)
	{
		// Only the stored point changes and the window is repainted. The angle text is not
		// recomputed here; setStartPoint does that.
		VECTOR3D a3DFirstPoint = theSerieswindow.get3DPoint(thePoint);
		if(a3DFirstPoint != null)
		{
			itsFirstEndPoint = a3DFirstPoint;
			theSerieswindow.repaint();
		}
	}
	
	/**
	 * Set the end point of the angle.
	 *
	 * @param thePoint the 2D coordinate of the annotation's ending point
	 * @param theSeriesWindow the series window requesting the change
	 */
	
	public void setSecondPoint(Point thePoint,AbstractSeries3DWindow theSeriesWindow)
	{
		VECTOR3D a3DSecondPoint = theSeriesWindow.get3DPoint(thePoint);
		if(a3DSecondPoint != null)
		{
			itsSecondEndpoint  = a3DSecondPoint;
			theSeriesWindow.repaint();
		}
	}
	
	/**
	 * Renders the annotation.
	 *
	 * @param theGraphics the graphics
	 * @param theControl the control
	 */
	public void render(Graphics theGraphics,RenderControl theControl)
	{
		try
		{
			final RENDER_PARAMS aRenderParams = theControl.getHdrcRenderParamsCached();
			final VOLUME_DATA_PARAMS aVolumeDataParams = theControl.getHdrcVolumeDataParamsCached();
			
			if(aRenderParams != null && aVolumeDataParams != null)
			{
				final PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(aRenderParams.Transform);
				
				if(itsFirstEndPoint != null && itsVertexVector != null && itsSecondEndpoint != null && itsPlaneEq != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEq, aPlaneEquation) )
				{
					// Index order is first end, second end, vertex. It matches the parameter order
					// of renderAngleLineMessurement (start, end, vertex).
					final VECTOR3D[] aLine = new VECTOR3D[3];
					
					aLine[0] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstEndPoint.x,itsFirstEndPoint.y, itsFirstEndPoint.z,  aRenderParams.Zoom,aVolumeDataParams.Spacing.x,  aRenderParams.Transform, aRenderParams.RenderImageSize);
					aLine[1] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondEndpoint.x,itsSecondEndpoint.y, itsSecondEndpoint.z,  aRenderParams.Zoom,aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
					aLine[2] = hdrc3DHelpers.volume2ProjectionPlane(itsVertexVector.x,itsVertexVector.y, itsVertexVector.z,  aRenderParams.Zoom,aVolumeDataParams.Spacing.x, aRenderParams.Transform,aRenderParams.RenderImageSize);
					
					// Hit testing uses the same box, built from the stored label position and the
					// size set by updateLabel.
					Rectangle labelBoundingBox = new Rectangle(itsLabelCoordinate.x, itsLabelCoordinate.y, itsLabelSize.width, itsLabelSize.height);
					
					labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
					
					renderAngleLineMessurement(theGraphics,aLine[0],aLine[1],aLine[2],labelBoundingBox);
				}
			}
		}
		catch(Exception anException)
		{
			itsLogger.warn("Error while rendering annotation :" + toString(), anException);
		}
	}
	
	/**
	 * Coordinates are truncated to whole pixels. The colour is restored on exit, but the stroke is
	 * left as last set.
	 */
	private void renderAngleLineMessurement(Graphics theGraphics,final VECTOR3D theStartPoint,final VECTOR3D theEndPoint,final VECTOR3D theVertexPoint,final Rectangle theLabelBounds)
	{
        // Save the old color because we are going to change it at the end of the function.
        Color anOldColor = theGraphics.getColor();
        Graphics2D aGraphics2D = (Graphics2D)theGraphics;
        aGraphics2D.setColor(THREEDANNOTATION_COLOR);

        // Render the line itself.
        Point aStartPoint = new Point( (int)theStartPoint.x, (int)theStartPoint.y );
        Point aVertexPoint = new Point( (int)theVertexPoint.x, (int)theVertexPoint.y );
        Point aEndPoint = new Point( (int)theEndPoint.x, (int)theEndPoint.y );
        
        aGraphics2D.setStroke(getStroke());
       
        aGraphics2D.drawLine(aStartPoint.x, aStartPoint.y, aVertexPoint.x, aVertexPoint.y); //Draw line from start point to vertex point.
        aGraphics2D.drawLine(aVertexPoint.x, aVertexPoint.y, aEndPoint.x, aEndPoint.y);  //Draw line from vertex point to end point.
        aGraphics2D.setFont(THREEDANNOTATION_FONT);
        // drawString places the text baseline at y, so adding the height puts the text inside the
        // label box rather than above it.
        aGraphics2D.drawString(itsLabel+'\u00B0', theLabelBounds.x - 5, theLabelBounds.y - 5 + theLabelBounds.height);
      
        // Render end points.
        if (itsEditMode == EditMode.EDIT_VERTEX_PONT)
        {
            // The point being edited is marked with an 8x8 square, and the other points with a 4x4
            // square, each centred on the point.
            theGraphics.fillRect(aVertexPoint.x-4, aVertexPoint.y-4, 8, 8);
        }
        else
        {
            theGraphics.fillRect(aVertexPoint.x-2, aVertexPoint.y-2, 4, 4);
        }
        
        if (itsEditMode == EditMode.EDIT_FIRST_END_POINT)
        {
            theGraphics.fillRect(aStartPoint.x-4, aStartPoint.y-4, 8, 8);
        }
        else
        {
            theGraphics.fillRect(aStartPoint.x-2, aStartPoint.y-2, 4, 4);
        }
        
        if (itsEditMode == EditMode.EDIT_SECOND_END_POINT)
        {
            theGraphics.fillRect(aEndPoint.x-4, aEndPoint.y-4, 8, 8);
        }
        else
        {
            theGraphics.fillRect(aEndPoint.x-2, aEndPoint.y-2, 4, 4);
        }
        
        // Render border around the label if it is selected.
        if (itsEditMode == EditMode.SELECT_LABEL)
        {
        	aGraphics2D.setStroke(THICK_BASIC_STROKE);
        	// Offset a few pixels from the box so the border surrounds the text drawn at x - 5.
        	theGraphics.drawRect(theLabelBounds.x-7, theLabelBounds.y-2, theLabelBounds.width, theLabelBounds.height);
        }
        
        // Render a dotted line from the label to the closest point.
        Point labelCenter = new Point((int)theLabelBounds.getCenterX(), (int)theLabelBounds.getCenterY());
        // The leader line goes to whichever of the three points is nearest the label centre.
        Point anAnchorPoint = aEndPoint;
        if (labelCenter.distance(aStartPoint) < labelCenter.distance(anAnchorPoint))
        {
            anAnchorPoint = aStartPoint;
        }
        
        // Only a strictly shorter distance replaces the anchor, so ties favour the end point, then
        // the start point.
        if (labelCenter.distance(aVertexPoint) < labelCenter.distance(anAnchorPoint))
        {
            anAnchorPoint = aVertexPoint;
        }
        
        if (anAnchorPoint != null)
        {
        	aGraphics2D.setStroke(DASHED_BASIC_STROKE);
        	theGraphics.drawLine(anAnchorPoint.x, anAnchorPoint.y, labelCenter.x, labelCenter.y);
        }

        aGraphics2D.setColor(anOldColor);
    }
	
	/**
	 * Folds the angle between the two rays at the vertex into 0 to 180 degrees. The points are
	 * truncated to whole pixels first.
	 */
	private String getAngle(VECTOR3D theStartPoint,VECTOR3D theVertexPoint,VECTOR3D theEndPoint)
	{
		final Point aStartPoint = new Point( (int)theStartPoint.x, (int)theStartPoint.y );
		final Point aVertexPoint = new Point( (int)theVertexPoint.x, (int)theVertexPoint.y );
		final Point anEndPoint = new Point( (int)theEndPoint.x, (int)theEndPoint.y );
		
		final double aBaseAngle = AnnotationUtils.angleFromXAxis(aStartPoint , aVertexPoint);
        final double anAdjacentAngle = AnnotationUtils.angleFromXAxis(anEndPoint , aVertexPoint);
        // Subtracting the smaller from the larger keeps the difference non-negative. Example: rays
        // at 30 and 300 degrees differ by 270, which is folded to 360 - 270 = 90.
        double anAngleTheta = Math.max(aBaseAngle,anAdjacentAngle)-Math.min(aBaseAngle,anAdjacentAngle);
        double anAngleLabel = anAngleTheta;
        
        if(anAngleLabel > Math.PI)
        	anAngleLabel= (Math.PI *2) - anAngleLabel;
        
        // Rounded to whole degrees, e.g. 44.6 becomes "45". The degree sign is appended by the
        // callers, not here.
        final String aLabel = Integer.toString((int) Math.round(Math.toDegrees(anAngleLabel)));
        
		return aLabel;
	}
	
	/**
	 * Is selected.
	 *
	 * @param thePoint the mouse point
	 * @param theWindow the window requesting the check
	 *
	 * @return true, if selected
	 */
	@Override
	public boolean isSelected(Point thePoint,AbstractSeries3DWindow theWindow)
	{
		// Has a side effect: it recomputes and stores the edit mode for this point.
		return getEditMode(thePoint,theWindow)!=null;
	}
	
	/**
	 * Gets the edit mode.
	 *
	 * @return the edit mode
	 */
	public EditMode getEditMode()
	{
		return itsEditMode;
	}
	
	/**
	 * Updates and gets the edit mode for the given point.
	 *
	 * @param the2DPoint the 2D point
	 * @param theWindow the window
	 *
	 * @return the edit mode
	 */
	public EditMode getEditMode(Point the2DPoint, AbstractSeries3DWindow theWindow)
	{
		// With a null point the stored mode is returned without being recomputed.
		if (the2DPoint != null)
		{
			updateSelection(the2DPoint, theWindow);
		}
		
		return itsEditMode;
	}
	
	private void updateSelection(Point the2DPoint, AbstractSeries3DWindow theWindow)
	{
		final RenderControl aRenderControl = theWindow.getRenderControl();
        final RENDER_PARAMS aRenderParams = aRenderControl.getHdrcRenderParamsCached();
        final PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(aRenderParams.Transform);
		itsEditMode = null;
		if (itsFirstEndPoint != null && itsSecondEndpoint != null && itsVertexVector!=null  && itsPlaneEq != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEq, planEquation))
		{
			final VOLUME_DATA_PARAMS aVolumeDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
			
			final VECTOR3D aFirstEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsFirstEndPoint.x, itsFirstEndPoint.y,itsFirstEndPoint.z, aRenderParams.Zoom,  aVolumeDataParams.Spacing.x,aRenderParams.Transform, aRenderParams.RenderImageSize);
			final VECTOR3D aSecondEndPoint =hdrc3DHelpers.volume2ProjectionPlane(itsSecondEndpoint.x,itsSecondEndpoint.y,itsSecondEndpoint.z, aRenderParams.Zoom ,  aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
			final VECTOR3D aVertexPoint = hdrc3DHelpers.volume2ProjectionPlane(itsVertexVector.x,itsVertexVector.y,itsVertexVector.z, aRenderParams.Zoom,  aVolumeDataParams.Spacing.x,aRenderParams.Transform, aRenderParams.RenderImageSize);
			
			// Null means no part was hit, which isSelected reports as not selected. If the plane
			// test above fails, the mode stays null.
			itsEditMode = null;
			 // Check if the given point is on the vertex.
			final VECTOR3D aPointToCheck = theWindow.get3DPoint( the2DPoint );
			if (aPointToCheck != null)
			{
				final VECTOR3D aThreeDPoint = hdrc3DHelpers.volume2ProjectionPlane(aPointToCheck.x, aPointToCheck.y, aPointToCheck.z, aRenderParams.Zoom, aVolumeDataParams.Spacing.x, aRenderParams.Transform, aRenderParams.RenderImageSize);
				// The vertex is tested first and ignores the lock, so it wins when it overlaps an
				// end point. End points and lines are hit only while locked, and the label is hit
				// either way.
				if (isPointSelected(aVertexPoint,aThreeDPoint))
				{
					itsEditMode = EditMode.EDIT_VERTEX_PONT;
				}
				 // Check if the given point is on the first end point.
				else if (isLocked && isPointSelected(aFirstEndPoint,aThreeDPoint))
				{
					itsEditMode = EditMode.EDIT_FIRST_END_POINT;
				}
				// Check if the given point is on the second end point.
				else if (isLocked && isPointSelected(aSecondEndPoint,aThreeDPoint))
				{
					itsEditMode = EditMode.EDIT_SECOND_END_POINT;
				}
				 // Check if the given point is on the line.
				else if (isLocked && (isLineSelected(aThreeDPoint,aVertexPoint,aFirstEndPoint) || isLineSelected(aThreeDPoint,aVertexPoint,aSecondEndPoint)))
				{
					itsEditMode = EditMode.SELECT_LINE;
				}
				 // Check if the given point is on the label..
				else if (isLabelSelected(aThreeDPoint,itsLabelCoordinate,itsLabelSize))
				{
					itsEditMode = EditMode.SELECT_LABEL;
				}
			}
			 // Check if the given point is on the label..
			else if (isLabelSelected(new VECTOR3D(the2DPoint.x, the2DPoint.y, 0.0),itsLabelCoordinate,itsLabelSize))
			{
				// Reached only when the pointer maps to no volume point. The raw screen point,
				// with z set to 0, is then tested against the label box.
				itsEditMode = EditMode.SELECT_LABEL;
			}	
		}
	}
	
	/**
	 * Get stroke for line.
	 */
	private BasicStroke getStroke()
	{
		// The thick stroke is shared by a selected line and by select-all.
		if (itsEditMode == EditMode.SELECT_LINE || isSelectAllAnnotation)
		{
			return THICK_BASIC_STROKE;
		}
		
		return THIN_BASIC_STROKE;
	}

	@Override
	public void render(Graphics theG)
	{
		//Not used.
	}

	/**
	 * Sets the angle's end point
	 * @param theEndPoint
	 * @param theSeries3DWindow
	 */
	public void setEndPoint(Point theEndPoint,AbstractSeries3DWindow theSeries3DWindow)
	{
		VECTOR3D a3DSecondEndPoint = theSeries3DWindow.get3DPoint(theEndPoint);
        if (a3DSecondEndPoint != null)
        {
        	itsSecondEndpoint = a3DSecondEndPoint;
        	// Recomputes the label but does not repaint; setVertexPoint repaints as well.
        	updateLabel(theSeries3DWindow.getRenderControl());
        }		
	}

	/**
	 * Sets the angle's start point.
	 * @param theStartPoint
	 * @param theSeries3DWindow
	 */
	public void setStartPoint(Point theStartPoint,AbstractSeries3DWindow theSeries3DWindow)
	{
		VECTOR3D a3DFirstEndPoint = theSeries3DWindow.get3DPoint(theStartPoint);
        if (a3DFirstEndPoint != null)
        {
        	itsFirstEndPoint= a3DFirstEndPoint;
        	updateLabel(theSeries3DWindow.getRenderControl());
        }		
	}
	
	/**
	 * Sets the angle's vertex point.
	 * @param theStartPoint
	 * @param theSeries3DWindow
	 */
	public void setVertexPoint(Point theStartPoint,AbstractSeries3DWindow theSeries3DWindow)
	{
		VECTOR3D a3DVertexPoint = theSeries3DWindow.get3DPoint(theStartPoint);
        if (a3DVertexPoint != null)
        {
        	itsVertexVector= a3DVertexPoint;
        	theSeries3DWindow.repaint();
        	updateLabel(theSeries3DWindow.getRenderControl());
        }		
	}
	
	/**
	 * Sets the label coordinate.
	 * @param theLabelPoint
	 * @param theSeries3DWindow
	 */
	public void setLabelCoorinate(Point theLabelPoint,AbstractSeries3DWindow theSeries3DWindow)
	{
		// Stores the caller's Point itself, so later moves of the label change that object too.
		itsLabelCoordinate = theLabelPoint;
	}
	
	/**
	 * Does line have enough measurement.
	 * @param theWindow
	 * @return true if it has enough measurement else false.
	 */
	public boolean hasEnoughMeasurement(AbstractSeries3DWindow theWindow)
	{
		// False unless the two end points are on the current plane and more than 1 apart as
		// measured by getLength. The vertex is not considered.
		boolean hasEnoughMeasurement=false;
		
		try
		{
			final RenderControl renderControl = theWindow.getRenderControl();
            final RENDER_PARAMS theRenderParam = renderControl.getHdrcRenderParamsCached();
            final PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(theRenderParam.Transform);
            
            if (itsFirstEndPoint != null && itsSecondEndpoint != null && itsPlaneEq != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEq, planEquation))
            {
            	final VOLUME_DATA_PARAMS theVolumeDataParam = renderControl.getHdrcVolumeDataParamsCached();
            	final double length = getLength(theRenderParam,theVolumeDataParam,itsFirstEndPoint,itsSecondEndpoint);
            	// Exactly 1 still counts as too short.
            	hasEnoughMeasurement=length>1;
            }
		}
		catch(Exception anException)
		{

			itsLogger.warn("Falied check the validity of the measurement " + toString(),anException);
			hasEnoughMeasurement =false;
		}
		
		return hasEnoughMeasurement;
	}
	
	/**
	 * Moves the angle's start point, end point and vertex point by the given x y z delays.
	 * @param theDelayX
	 * @param theDelayY
	 * @param theDelayZ
	 * @param theDeltaX
	 * @param theDeltaY
	 * @param theSource
	 */
	public void move(double theDelayX, double theDelayY, double theDelayZ,double theDeltaX, double theDeltaY, AbstractSeries3DWindow theSource)
	{
		//Move the angle's points. 
		itsFirstEndPoint.x = itsFirstEndPoint.x + theDelayX;
		itsFirstEndPoint.y = itsFirstEndPoint.y + theDelayY;
		itsFirstEndPoint.z = itsFirstEndPoint.z + theDelayZ;
		
		// The three points are changed in place, so any caller holding these VECTOR3D objects sees
		// the move. A null point here throws.
		itsSecondEndpoint.x = itsSecondEndpoint.x + theDelayX;
	    itsSecondEndpoint.y = itsSecondEndpoint.y + theDelayY;
	    itsSecondEndpoint.z = itsSecondEndpoint.z + theDelayZ;
	    
	    itsVertexVector.x = itsVertexVector.x + theDelayX;
	    itsVertexVector.y = itsVertexVector.y + theDelayY;
	    itsVertexVector.z = itsVertexVector.z + theDelayZ;
	    
	    // The label moves in screen pixels, truncated toward zero, e.g. 2.7 moves it by 2 and -2.7
	    // by -2.
	    itsLabelCoordinate.x = itsLabelCoordinate.x + ( int ) theDeltaX;
	    itsLabelCoordinate.y = itsLabelCoordinate.y + ( int ) theDeltaY;
	}
	
	/**
	 * Move the label by the given delay x y values.
	 * @param delayX
	 * @param delayY
	 * @param delayZ
	 * @param theSource
	 */
	public void moveLabel(double delayX, double delayY, double delayZ,AbstractSeries3DWindow theSource)
	{
		// Only the screen position changes; the 3D points stay where they are.
		itsLabelCoordinate.x = itsLabelCoordinate.x + ( int ) delayX;
	    itsLabelCoordinate.y = itsLabelCoordinate.y + ( int ) delayY;
	}
	
	/**
	 * Update the label text and size.
	 * @param theControl
	 */
	private void updateLabel(RenderControl theControl)
	{
		try
		{
			final RENDER_PARAMS aRenderParams = theControl.getHdrcRenderParamsCached();
			final PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(aRenderParams.Transform);
	        
			if(itsFirstEndPoint != null && itsSecondEndpoint != null && itsVertexVector != null && itsPlaneEq != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEq, aPlaneEquation) )
	        {
	        	final VOLUME_DATA_PARAMS aVolumeDataParams = theControl.getHdrcVolumeDataParamsCached();
				final VECTOR3D[] aLine = new VECTOR3D[3];
				
				//Get corresponding projection plan point for each annotation point.
	        	aLine[0] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstEndPoint.x,itsFirstEndPoint.y, itsFirstEndPoint.z,  aRenderParams.Zoom,  aVolumeDataParams.Spacing.x,aRenderParams.Transform, aRenderParams.RenderImageSize);
	        	aLine[1] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondEndpoint.x,itsSecondEndpoint.y, itsSecondEndpoint.z, aRenderParams.Zoom,  aVolumeDataParams.Spacing.x,aRenderParams.Transform, aRenderParams.RenderImageSize);
	        	// aLine[2] holds the vertex, and getAngle is called below as (first, vertex,
	        	// second). Keep these indexes in step with that call.
	        	aLine[2] = hdrc3DHelpers.volume2ProjectionPlane(itsVertexVector.x,itsVertexVector.y, itsVertexVector.z,  aRenderParams.Zoom,  aVolumeDataParams.Spacing.x,aRenderParams.Transform, aRenderParams.RenderImageSize);
	        		        			
				//Update the label text
				itsLabel = getAngle(aLine[0] ,aLine[2],aLine[1]);
				//Reset the label size
				Rectangle aTextBounds = getTextBounds(itsLabel+'\u00B0');
			    // Measured with the degree sign the renderer appends, so the hit box covers the
			    // text as drawn.
			    itsLabelSize.setSize(aTextBounds.width,aTextBounds.height);
	        }
		}
		catch(Exception anException)
		{
			itsLogger.warn("Falied to update the label associated with the measurement " + toString(),anException);
		}
	}

	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{
		// Edit mode, lock, select-all and completion state are not written, so they revert to
		// their defaults after readXML.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		
		thePrintStream.printElement("StartPoint", itsFirstEndPoint);
		thePrintStream.printElement("VertexPoint",itsVertexVector);
		thePrintStream.printElement("EndPoint", itsSecondEndpoint);
		thePrintStream.printElement("PlaneEquation",itsPlaneEq);
		thePrintStream.printElement("Label", itsLabel);
		thePrintStream.printElement("LabelSizeTag", itsLabelSize);
		thePrintStream.printElement("LabelCoordinateTag", itsLabelCoordinate);
		
		
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}

	@Override
	public void readXML(Node theXmlNode)
	{
		// Elements are looked up by name, so their order differs from writeXML without harm. The
		// label text is taken as stored, not recomputed.
		itsFirstEndPoint =  XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
		itsSecondEndpoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
		itsVertexVector = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "VertexPoint"));
		itsPlaneEq = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
		itsLabelCoordinate = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
		itsLabelSize =XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
	}
	
	/**
	 * returns the string value of the measurement
	 */
	@Override
	public String toString()
	{
		StringBuffer toString = new StringBuffer();
		toString.append("[" + getClass().getName() + ":"); 
		toString.append("Start Point: " + itsFirstEndPoint);
		toString.append("Vertex Point: " + itsVertexVector);
		toString.append("End Point: " + itsSecondEndpoint);
		toString.append("Label: " + itsLabel);
		toString.append("Label Size: " + itsLabelSize);
		toString.append("Label Coordinates: " + itsLabelCoordinate);
		toString.append("Edit Mode: " + itsEditMode);
		toString.append("]");
		
		return toString.toString();
	}

	public boolean isLocked()
	{
		return isLocked;
	}

	public void setLocked(boolean isLocked)
	{
		this.isLocked = isLocked;
	}

	public void selectAllAnnotation(boolean selectAllAnnotation)
	{
		isSelectAllAnnotation = selectAllAnnotation;
	}

	/**
	 * Whether the annotation has been completely drawn.
	 * @return true if completed
	 */
	public boolean isCompleted()
	{
		return itsIsCompleted;
	}

	public void setIsCompleted(boolean itsIsCompleted)
	{
		this.itsIsCompleted = itsIsCompleted;
	}
}
