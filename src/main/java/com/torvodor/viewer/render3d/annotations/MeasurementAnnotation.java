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
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

import org.w3c.dom.Node;

/**
 * This {@link ThreeDAnnotation} representing a line measurement between two points. 
 * To accomplish this the following actions are included with this class:
 * <UL>
 * <LI> Editing the measuremen by clicking and dragging the endpoints or line </LI>
 * <LI> Label is displayed at its own coordinate
 * 		and a dashed line is drawn to the closest endpoint of the measurement </LI>
 * <LI> The label is selectable to be moved around</LI>
 * </UL>
 * 
 * 
 *  
 * 
 */
public class MeasurementAnnotation extends ThreeDAnnotation {
	/** Constants to represent components of the measurement line that can be edited*/
	public static enum EditMode {
		SELECT_LINE,
		SELECT_FIRST_POINT,
		SELECT_SECOND_POINT,
		SELECT_LABEL ,
		NONE
	}
	
	// Internal Variables
	private VECTOR3D itsStartPoint;
	private VECTOR3D itsEndpoint;
	private Dimension itsLabelSize;
	
	private Point itsLabelCoordinate;
	private EditMode itsEditMode = null;
	private PLANEEQF itsPlaneEq;
	
	private String itsLabel="";
	
	
	private static DecimalFormat itsDecimalFormat = new DecimalFormat("###.##");
	// indicate whether to highlight entire set of annotations or not
	private boolean isSelectAllAnnotation;
	
	/**
	 * Default Constructor
	 */
	public MeasurementAnnotation() {
		super();
	}
	
	/**
	 * Constructor
	 * @param theStartAnnotationVector
	 * @param theEndAnnotationVector
	 * @param theStartPoint
	 * @param theEndPoint
	 * @param thePlaneEquation
	 */
	public MeasurementAnnotation(VECTOR3D theStartAnnotationVector, 
									 VECTOR3D theEndAnnotationVector,
									 Point theStartPoint,
									 Point theEndPoint,
									 PLANEEQF thePlaneEquation){
		super();
		
		// The start and end points are stored as given, not copied, so later edits to those
		// VECTOR3D objects move this measurement.
		itsStartPoint = theStartAnnotationVector;
		itsEndpoint = theEndAnnotationVector;
		itsPlaneEq = thePlaneEquation;
		
		itsLabelSize = new Dimension();
		// The label starts at a copy of the start point, so moving the label never moves the
		// caller's Point.
		itsLabelCoordinate = new Point(theStartPoint);
		
	} // end constructor
	
	public void render(Graphics theGraphics, RenderControl theControl) {
		try{
			RENDER_PARAMS rp = theControl.getHdrcRenderParamsCached();
			VOLUME_DATA_PARAMS vdp = theControl.getHdrcVolumeDataParamsCached();
			
			// Without cached render or volume parameters nothing is drawn.
			if (rp == null || vdp==null) {
				return;
			}
			
			// Compute plane equation
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
			
			// render measurement
			if (itsStartPoint != null && itsEndpoint != null && itsPlaneEq!=null &&
				AnnotationUtils.areTwoPlanesSame(itsPlaneEq,planEquation)) {
				VECTOR3D[] line = new VECTOR3D[2];
				line[0] = hdrc3DHelpers.volume2ProjectionPlane(itsStartPoint.x, itsStartPoint.y, itsStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
				line[1] = hdrc3DHelpers.volume2ProjectionPlane(itsEndpoint.x, itsEndpoint.y, itsEndpoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
				
				// The label box is in screen pixels. Its size comes from updateLabel or readXML.
				Rectangle labelBoundingBox = new Rectangle(itsLabelCoordinate.x, itsLabelCoordinate.y,itsLabelSize.width,itsLabelSize.height);
				labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
				
				renderLineMeasurement(theGraphics,
										new Point((int)line[0].x, (int)line[0].y),
										new Point((int)line[1].x, (int)line[1].y),
										labelBoundingBox);
				
			} // end if
		} catch(Exception anException) {
			// Any exception is logged and this annotation is skipped for the frame.
			itsLogger.warn("Error while rendering annotation :"+toString(),anException);
		}
	} // end render

	
	/**
	 * Draws the line and label measurement for the given payload
	 * @param theGraphics
	 * @param theStartPoint
	 * @param theEndPoint
	 * @param theLabelBounds
	 */
	private void renderLineMeasurement(Graphics theGraphics, 
			Point theStartPoint, Point theEndPoint, Rectangle theLabelBounds) {
		Graphics2D g2D=(Graphics2D)theGraphics;
		Color oldColor=g2D.getColor();
		Stroke oldStroke=g2D.getStroke();
		g2D.setColor(THREEDANNOTATION_COLOR);
		g2D.setStroke(getStroke());
		g2D.drawLine(theStartPoint.x, theStartPoint.y, theEndPoint.x, theEndPoint.y);
		g2D.setFont(THREEDANNOTATION_FONT);
		// drawString takes a baseline, so the text is drawn at the bottom edge of the label box.
		g2D.drawString(itsLabel, theLabelBounds.x, theLabelBounds.y + theLabelBounds.height);
		
		if(itsEditMode==EditMode.SELECT_LABEL) {
			g2D.setStroke(THICK_BASIC_STROKE);
		}
		
		// The dashed leader runs from the label centre to the nearer endpoint. On a tie it goes to
		// the end point.
		Point labelCenter=new Point((int)theLabelBounds.getCenterX(), (int)theLabelBounds.getCenterY()); 
		Point aAnchorPoint=theEndPoint; 
		if (labelCenter.distance(theStartPoint) < labelCenter.distance(theEndPoint)) {
			aAnchorPoint=theStartPoint;
		}
		
		if(aAnchorPoint != null) {
			g2D.setStroke(DASHED_BASIC_STROKE);
			theGraphics.drawLine(aAnchorPoint.x, aAnchorPoint.y, labelCenter.x, labelCenter.y);
		}

		g2D.setStroke(getStroke());
		AffineTransform saveXform = g2D.getTransform();
		
		// dX and the anchor must be computed before drawMarker, because drawMarker overwrites the
		// Point it is given.
		int dX=theEndPoint.x-theStartPoint.x;
		double rulerSlope = AnnotationUtils.angleRadians(theStartPoint, theEndPoint);
		// Paint marker at the endpoint
		drawMarker(theEndPoint, g2D, dX, rulerSlope);
		
		// Reverse Transform
		g2D.setTransform(saveXform);
		
		// Paint marker at the start point
		drawMarker(theStartPoint, g2D, dX, rulerSlope);
		
		// Reverse Transform
		g2D.setTransform(saveXform);
		
		// Colour and stroke are restored so later painting on the same Graphics is unaffected.
		g2D.setColor(oldColor);
		
		if(oldStroke != null) {
			g2D.setStroke(oldStroke);
		}
		
		g2D.setColor(oldColor);
	} // end renderLine
	
	
	/**
	 * Draws the marker ( perpendicular line)
	 * @param theStartPoint
	 * @param g2D
	 * @param dX
	 * @param rulerSlope
	 */
	private void drawMarker(Point theStartPoint, Graphics2D g2D, int dX,
			double rulerSlope) {
		// Translate to the point and rotate along the ruler
		AffineTransform Tx = new AffineTransform();
		// The marker is a 14 px tick (-7..7) centred on the point and turned perpendicular to the
		// ruler.
		Tx.setToTranslation(theStartPoint.x,theStartPoint.y);
		Tx.rotate(rulerSlope);
		// The offset is 10 px along the ruler. Its sign flips with the x direction, and a vertical
		// line (dX 0) uses +10.
		Point offsetAnnotationPoint =
		new Point(dX<0?10:dX>0?-10:10,0);
		// This writes the offset position back into theStartPoint, so the caller's Point is
		// changed.
		Tx.transform(offsetAnnotationPoint, theStartPoint);
		Tx.rotate(Math.PI/2);
		// This concatenates onto the current transform. The caller must restore it afterwards.
		g2D.transform(Tx);
		g2D.drawLine(-7, 0, 7, 0);
	} // end drawMarker
	
	@Override
	public void render(Graphics theGraphics){
		// Do Nothing
	} // end render
	
	
	/**
	 * Indicates whether this measurement should be highlighted or not
	 * @return
	 */
	@Override
	public boolean isSelected() {
		// With no arguments, only a selected label counts as selected.
		return itsEditMode != null && itsEditMode==EditMode.SELECT_LABEL;
	} // end isSelected
	
	
	/**
	 * Indicates whether this annotation is selected or not
	 * @param the2DPoint
	 * @param theWindow
	 * @return
	 */
	@Override
	public boolean isSelected(Point the2DPoint, AbstractSeries3DWindow theWindow) {
		// Any hit on a point, the line or the label selects the annotation. This call also updates
		// the edit mode.
		return getEditMode(the2DPoint, theWindow)!=null;
	} // end isSelected
	
	
	/**
	 * Returns the current {@link EditMode}
	 * @return
	 */
	public MeasurementAnnotation.EditMode getEditMode(){
		return itsEditMode;
	} // end getEditMode
	
	
	/**
	 * Returns the current {@link EditMode} for the given 2D point
	 * @param the2DPoint
	 * @param theWindow
	 * @return
	 */
	public MeasurementAnnotation.EditMode getEditMode(Point the2DPoint, AbstractSeries3DWindow theWindow ){
		if(the2DPoint != null) {
			// A null point keeps the last edit mode instead of recomputing it.
			updateSelection(the2DPoint, theWindow);
		} // end if
		return itsEditMode;
	} // end getEditMode
	
	
	/**
	 * Updates the enum representing the state of the selection
	 * @param the2DPoint
	 * @param theWindow
	 */
	private void updateSelection(Point the2DPoint, AbstractSeries3DWindow theWindow) {
		// The mode is cleared before hit testing, so a miss or another plane leaves it null.
		itsEditMode=null;
		try{
			RenderControl aRenderer=theWindow.getRenderControl();
			
			RENDER_PARAMS rp = aRenderer.getHdrcRenderParamsCached();
			
			// Compute plane equation
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
			
			if (itsStartPoint != null && itsEndpoint != null && itsPlaneEq!=null &&
					AnnotationUtils.areTwoPlanesSame(itsPlaneEq,planEquation)) {
				
				VOLUME_DATA_PARAMS vdp = aRenderer.getHdrcVolumeDataParamsCached();
				
				VECTOR3D aStartPoint = hdrc3DHelpers.volume2ProjectionPlane(itsStartPoint.x, itsStartPoint.y, itsStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
				VECTOR3D aEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsEndpoint.x, itsEndpoint.y, itsEndpoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
				// Check if the point is near the line
				VECTOR3D pointToCheck = theWindow.get3DPoint(the2DPoint);
				if(pointToCheck != null) {
					VECTOR3D threeDPoint = hdrc3DHelpers.volume2ProjectionPlane(pointToCheck.x, pointToCheck.y, pointToCheck.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
				
					// The order sets the priority: endpoints beat the line, and the line beats the
					// label.
					if(isPointSelected(aStartPoint, threeDPoint)) {
						// startPoint is in selected state
						itsEditMode = EditMode.SELECT_FIRST_POINT;
					} else if(isPointSelected(aEndPoint, threeDPoint)) {
						// endPoint is in selected state
						itsEditMode = EditMode.SELECT_SECOND_POINT;
					}else if(isLineSelected(threeDPoint, aStartPoint,aEndPoint)) {
						//	line is in selected state
						itsEditMode = EditMode.SELECT_LINE;
					} else if(isLabelSelected(threeDPoint, itsLabelCoordinate, itsLabelSize)) {
						// label is in selected state
						itsEditMode = EditMode.SELECT_LABEL;
					} 
				} else if (isLabelSelected(new VECTOR3D(the2DPoint.x,the2DPoint.y,0), itsLabelCoordinate, itsLabelSize)) {
					// label is in selected state
					itsEditMode = EditMode.SELECT_LABEL;
				}
				
			} // end if
		} catch(Exception anException) {
			itsLogger.warn("Error while rendering annotation :"+toString(),anException);
		}
	} // end updateSelection
	
	private BasicStroke getStroke() {
		// The line is drawn thick while it is being dragged or while every annotation is
		// highlighted.
		if (itsEditMode==EditMode.SELECT_LINE || isSelectAllAnnotation) {
			return THICK_BASIC_STROKE;
		}
		return THIN_BASIC_STROKE;
	}
	
	/**
	 * Sets the point of the endpoint of the line measurement
	 * @param theEndPoint
	 * @param theSeries3DWindow
	 */
	public void setEndPoint(Point theEndPoint, AbstractSeries3DWindow theSeries3DWindow ){
		// Convert the 2D endpoint to a 3D location in the volume		
		VECTOR3D a3DPoint = theSeries3DWindow.get3DPoint(theEndPoint);
		// A click that does not map into the volume leaves the end point unchanged.
		if( a3DPoint != null) {
			itsEndpoint = a3DPoint;
			updateLabel(theSeries3DWindow.getRenderControl());
		} // end if
	} // end setEndPoint
	
	
	/**
	 * Sets the start point of the line measurement
	 * @param theStartPoint
	 * @param theSeries3DWindow
	 */
	public void setStartPoint(Point theStartPoint, AbstractSeries3DWindow theSeries3DWindow ){
		
		// Convert the 2D start point to a 3D location in the volume
		VECTOR3D a3DStartPoint = theSeries3DWindow.get3DPoint(theStartPoint);
		
		// A click that does not map into the volume leaves the start point unchanged.
		if( a3DStartPoint != null) {
			
			itsStartPoint = a3DStartPoint;
			
			if(itsStartPoint!=null) {
				updateLabel(theSeries3DWindow.getRenderControl());
			}// end if
		} // end theStartPoint
		
	} // end setStartPoint
	
	
	/**
	 * Sets the coordinates for the label
	 * @param theLabelPoint
	 * @param theSeries3DWindow
	 */
	public void setLabelCoorinate(Point theLabelPoint, AbstractSeries3DWindow theSeries3DWindow ){
		// The Point is stored, not copied, so moveLabel later changes the caller's object too.
		itsLabelCoordinate = theLabelPoint;
	} // end setLabelCoorinate
	
	
	/**
	 * Returns whether this annotation has enough measurement data that it should persist in the window
	 * @param theWindow
	 * @return
	 */
	public boolean hasEnoughMeasurement(AbstractSeries3DWindow theWindow) {
		// apply threshold to determine whether this measurement 
		// consist of enough measurement data to persist or not.
		boolean hasEnoughMeasurement= false;
		
		try {
			RenderControl renderControl=theWindow.getRenderControl();
			RENDER_PARAMS theRenderParam = renderControl.getHdrcRenderParamsCached();
	
			// Compute plane equation
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(theRenderParam.Transform);
			
			if (itsStartPoint != null && itsEndpoint != null && itsPlaneEq!=null &&
					AnnotationUtils.areTwoPlanesSame(itsPlaneEq,planEquation)) {
				// the measured length has to be over one
				VOLUME_DATA_PARAMS theVolumeDataParam = renderControl.getHdrcVolumeDataParamsCached();
				double length=getLength(theRenderParam, theVolumeDataParam, itsStartPoint, itsEndpoint);
				// Only a length strictly greater than 1 is kept. Off-plane or failed checks count
				// as not enough.
				hasEnoughMeasurement = length>1;
				
			} // end if
		} catch(Exception anException) {
			itsLogger.warn("Falied check the validity of the measurement "+this.toString(), anException);
			hasEnoughMeasurement= false;
		}
		
		return hasEnoughMeasurement;
	} // end hasEnoughMeasurement
	
	
	/**
	 * Move the start and end coordinates by the given delay.
	 * @param theDelayX
	 * @param theDelayY
	 * @param theDelayZ
	 * @param theDeltaX
	 * @param theDeltaY
	 * @param theSource
	 */
	public void move(double theDelayX, double theDelayY, double theDelayZ, 
			double theDeltaX,double theDeltaY, AbstractSeries3DWindow theSource) {
		
		// 3D points move by volume deltas. Both points must be non-null here.
		itsStartPoint.x = itsStartPoint.x + (theDelayX);
		itsStartPoint.y = itsStartPoint.y + (theDelayY);
		itsStartPoint.z = itsStartPoint.z + (theDelayZ);
		
		itsEndpoint.x = itsEndpoint.x + (theDelayX);
		itsEndpoint.y = itsEndpoint.y + (theDelayY);
		itsEndpoint.z = itsEndpoint.z + (theDelayZ);
		
		// The label moves by screen deltas, truncated to whole pixels.
		itsLabelCoordinate.x = itsLabelCoordinate.x + (int) theDeltaX;
		itsLabelCoordinate.y = itsLabelCoordinate.y + (int) theDeltaY;
		
	}//end move
	
	
	/**
	 * Moves the label by the delay amount
	 * @param theDelayX
	 * @param theDelayY
	 * @param theDelayZ
	 * @param theSource
	 */
	public void moveLabel(double theDelayX, double theDelayY, double theDelayZ, AbstractSeries3DWindow theSource) {
		Point point = itsLabelCoordinate;
		// This mutates the stored Point in place, truncating each delta toward zero.
		point.x = point.x + (int) theDelayX;
		point.y = point.y + (int) theDelayY;
		itsLabelCoordinate = point;
	} // end moveLabel
	
	
	/**
	 * Computes the label text for this measurement
	 * @param theRenderControl
	 */
	private void updateLabel(RenderControl theRenderControl) {
		try{
			RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
		
			// Compute plane equation
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
			if (itsStartPoint != null && itsEndpoint != null && itsPlaneEq!=null &&AnnotationUtils.areTwoPlanesSame(itsPlaneEq,planEquation)) {
				
				// Determine the flattest dimension
				Point aStartPoint = null;
				Point aEndPoint = null;
				
				double aXDiff = Math.abs(itsStartPoint.x - itsEndpoint.x);
				double aYDiff = Math.abs(itsStartPoint.y - itsEndpoint.y);
				double aZDiff = Math.abs(itsStartPoint.z - itsEndpoint.z);
				
				// Drop the flattest dimension and round the rest to integers
				if(Math.min(Math.min(aZDiff,aXDiff),aYDiff)==aZDiff) {
					// Coordinates are truncated to ints before the length is computed.
					aStartPoint = new Point((int) itsStartPoint.x, (int) itsStartPoint.y);
					aEndPoint = new Point((int) itsEndpoint.x, (int) itsEndpoint.y);
				} else if(Math.min(Math.min(aZDiff,aXDiff),aYDiff)==aXDiff) {
					aStartPoint = new Point((int) itsStartPoint.y, (int) itsStartPoint.z);
					aEndPoint = new Point((int) itsEndpoint.y, (int) itsEndpoint.z);
				} else if(Math.min(Math.min(aZDiff,aXDiff),aYDiff)==aYDiff) {
					aStartPoint = new Point((int) itsStartPoint.x, (int) itsStartPoint.z);
					aEndPoint = new Point((int) itsEndpoint.x, (int) itsEndpoint.z);
				}
				VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();
				
				if(aStartPoint!=null && aEndPoint!=null) {
					// "###.##" keeps at most two decimals and no trailing zeros: 50 becomes "50mm"
					// and 12.5 becomes "12.5mm".
					itsLabel = itsDecimalFormat.format(getLength(rp,vdp,aStartPoint, aEndPoint))+"mm";
				}
				// The label size is refreshed with the text so the hit testing and leader match
				// what is drawn.
				Rectangle textBounds = getTextBounds(itsLabel);
				itsLabelSize.setSize(textBounds.width, textBounds.height);
			} // end if
		}catch(Exception anException) {
			itsLogger.warn("Falied to update the label associated with the measurement "+this.toString(), anException);
		}
		
	} // end updateLabel


	@Override
	public void writeXML(XMLPrintStream thePrintStream) {
		
		// Element names here must match the ones readXML looks up. The edit mode is not saved.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		
		thePrintStream.printElement("StartPoint", itsStartPoint);
		thePrintStream.printElement("EndPoint", itsEndpoint);
		thePrintStream.printElement("Label", itsLabel);
		thePrintStream.printElement("LabelCoordinateTag", itsLabelCoordinate);
		thePrintStream.printElement("LabelSizeTag", itsLabelSize);
		thePrintStream.printElement("PlaneEquation", itsPlaneEq);
		
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
		
	} // end writeXML

	@Override
	public void readXML(Node theXmlNode) {
		
		// The edit mode is left untouched, so a loaded measurement keeps its current selection
		// state.
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
		itsStartPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
		itsEndpoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
		itsPlaneEq = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
		itsLabelCoordinate = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
		itsLabelSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));

	}//end readxml
	
	@Override
	public String toString() {
		StringBuffer toString=new StringBuffer();
		// This is used in log messages, so it lists every piece of state.
		toString.append("["+this.getClass().getName()+":");
		toString.append("Start Point: "+itsStartPoint);
		toString.append("End Point: "+itsEndpoint);
		toString.append("Label: "+itsLabel);
		toString.append("Label Size: "+itsLabelSize);
		toString.append("Label Coordinates: "+itsLabelCoordinate);
		toString.append("Edit Mode: "+itsEditMode);
		toString.append("]");
		return toString.toString();
	}

	

	public void selectAllAnnotation(boolean selectAllAnnotation)
	{
		// While set, the line is drawn thick regardless of edit mode.
		isSelectAllAnnotation = selectAllAnnotation;
	}
	
}
