/*
 * Keeps an arrow annotation whose two end points are stored in 3D volume coordinates and tied to
 * the view plane it was drawn on. Rendering, hit testing and the length check each compare that
 * stored plane with the current view plane from the RenderControl. Only on a match do they project
 * the end points onto the 2D image, drawing a line with an arrowhead at the start point, a knob at
 * the end point, a text label and a dashed leader line. Hit testing sets itsEditMode, which
 * rendering then reads to thicken the line, box the label or enlarge a knob. The state is saved
 * and restored through writeXML and readXML.
 */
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
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

public class ArrowAnnotation extends ThreeDAnnotation {

  /**
   * End points in volume coordinates; they are projected to screen pixels again on every render
   * and hit test, so they stay put on the volume as zoom or transform change.
   */
  private VECTOR3D itsArrowStartPoint;
  private VECTOR3D itsArrowEndPoint;
  /**
   * Plane the arrow belongs to; the arrow is drawn, hit tested and measured only while the current
   * view plane matches it.
   */
  private PLANEEQF itsPlanEquation;
  private Dimension itsLabelSize;
  private String itsAnnotationText;
  /**
   * Top-left corner of the label in screen pixels, not volume coordinates, so it is not
   * reprojected.
   */
  private Point itsLabelCoordinate;
  private final Font FONT = new Font("MS Sans Serif", Font.BOLD, 15);
  private Rectangle itsLabelBounds;
  /**
   * Starts as NONE, but a hit test that finds nothing sets it to null, so code reading it must
   * handle null.
   */
  private EditMode itsEditMode = EditMode.NONE;
  private boolean isSelectAllAnnotation;

  /**
   * updateSelection assigns only START_POINT, END_POINT, SELECT_LINE, SELECT_LABEL or null; the
   * remaining values are never set anywhere in this class.
   */
  public enum EditMode {
    SELECT_LABEL, EDIT_TEXT, MOVE_LABLE, NONE, SELECT_LINE, START_POINT, END_POINT
  };

  public ArrowAnnotation(VECTOR3D theArrowStartPoint, VECTOR3D theArrowEndPoint, PLANEEQF thePlanEquation, String theAnnotationText, Point theStartPoint,
    Point theEndPoint) {
    itsArrowStartPoint = theArrowStartPoint;
    itsArrowEndPoint = theArrowEndPoint;
    itsPlanEquation = thePlanEquation;
    itsLabelSize = new Dimension();
    itsAnnotationText = theAnnotationText;
    // The label starts at a copy of the end point, so later label moves do not change the caller's
    // Point.
    itsLabelCoordinate = new Point(theEndPoint);
  }

  public ArrowAnnotation() {
  }

  public void setAnnotationText(String theAnnotationText) {
    itsAnnotationText = theAnnotationText;

    // Resizes the label from getTextBounds; updateText, by contrast, changes only the text and
    // leaves the size to the next render.
    updateLabel(theAnnotationText);
  }

  @Override
  public void render(Graphics theGraphics) {

  }

  public void updateSelect(Point thePoint) {

  }

  public void render(Graphics theGraphics, RenderControl theRenderControl) {
    try {

      RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
      VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();
      if (rp != null && vdp != null) {

        // Plane of the view as currently rotated, compared below with the plane the arrow was
        // created on.
        PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);

        if (itsArrowStartPoint != null && itsArrowEndPoint != null && itsPlanEquation != null
          && AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation)) {                    

          //Convert the 3D volume coordinates to 2D Projection plane coordinates.
          VECTOR3D anArrowAnnotationStartPoint = hdrc3DHelpers.volume2ProjectionPlane(itsArrowStartPoint.x, itsArrowStartPoint.y, itsArrowStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
          // Both end points go through the same projection with the x spacing of the volume,
          // giving pixel positions on the rendered image.
          VECTOR3D anArrowAnnotationEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsArrowEndPoint.x, itsArrowEndPoint.y, itsArrowEndPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

          // label bounding rect.
          Rectangle labelBoundingBox = new Rectangle(itsLabelCoordinate.x, itsLabelCoordinate.y, itsLabelSize.width, itsLabelSize.height);
          labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);

          //Render the arrow, the end point knob and the label.
          renderArrowAnnotation(theGraphics, anArrowAnnotationStartPoint, anArrowAnnotationEndPoint, labelBoundingBox);

        }
      }
    } catch (Exception anException) {
      // Any failure while rendering is logged and swallowed, so one bad annotation does not stop
      // the rest of the frame from drawing.
      itsLogger.warn("Error while rendering the Text measurement." + anException);

    }
  }

  private void renderArrowAnnotation(Graphics theGraphics, VECTOR3D theStartPoint, VECTOR3D theEndPoint, Rectangle theLabelBoundingBox) {
    Graphics2D g2D = (Graphics2D) theGraphics;
    g2D.setColor(THREEDANNOTATION_COLOR);
    g2D.setStroke(getStroke());
    g2D.drawLine((int) theStartPoint.x, (int) theStartPoint.y, (int) theEndPoint.x, (int) theEndPoint.y);
    Point aStartPoint = new Point((int) theStartPoint.x, (int) theStartPoint.y);
    Point aEndPoint = new Point((int) theEndPoint.x, (int) theEndPoint.y);

    // drawArrow divides by the on-screen length, so the arrowhead is skipped when both ends land
    // on the same pixel.
    if (aStartPoint.getX() != aEndPoint.getX() || aStartPoint.getY() != aEndPoint.getY()) {
      // The arrowhead is drawn at the start point, since drawArrow puts its tip at its first
      // argument.
      drawArrow(aStartPoint, aEndPoint, 13.0f, 45.0f, g2D);
    }

    // label
    g2D.setColor(THREEDANNOTATION_COLOR);
    g2D.setFont(FONT);
    // drawString takes the text baseline, so the text is placed at the bottom edge of the label
    // box.
    g2D.drawString(itsAnnotationText, theLabelBoundingBox.x, theLabelBoundingBox.y + theLabelBoundingBox.height);

    // The size is refreshed after drawing, so the box drawn in this call uses the size from the
    // previous update; the new size takes effect next frame.
    setLableSize(itsAnnotationText);
    // Keeps this frame's label box for getLableBounds.
    setLableBounds(theLabelBoundingBox);
    // highlight the current active label
    if (itsEditMode == EditMode.SELECT_LABEL || isSelectAllAnnotation) {
      g2D.setStroke(THICK_BASIC_STROKE);
      theGraphics.drawRect(theLabelBoundingBox.x - 2, theLabelBoundingBox.y + 4, theLabelBoundingBox.width, theLabelBoundingBox.height);
    }
    //Draw edit points if edit mode is activated
    if (itsEditMode == EditMode.START_POINT) {
      // An 8x8 knob centred on the start point shows it is being edited.
      theGraphics.fillRect((int) theStartPoint.x - 4, (int) theStartPoint.y - 4, 8, 8);
    }

    if (itsEditMode == EditMode.END_POINT) {
      theGraphics.fillRect((int) theEndPoint.x - 4, (int) theEndPoint.y - 4, 6, 6);
    } else {
      // The end point always gets a small 4x4 knob centred on it when it is not being edited.
      theGraphics.fillRect((int) theEndPoint.x - 2, (int) theEndPoint.y - 2, 4, 4);
    }

    //Draw a doted line from the closest point in the measurement line to the center of the label  
    Point labelCenter = new Point((int) theLabelBoundingBox.getCenterX(), (int) theLabelBoundingBox.getCenterY());
    Point aAnchorPoint = aEndPoint;

    // The leader starts at whichever end point is nearer the label centre; on a tie it stays at
    // the end point.
    if (labelCenter.distance(aStartPoint) < labelCenter.distance(aEndPoint)) {
      aAnchorPoint = aStartPoint;
    }
    g2D.setStroke(DASHED_BASIC_STROKE);
    theGraphics.drawLine(aAnchorPoint.x, aAnchorPoint.y, labelCenter.x, labelCenter.y);
  }

  /**
   * Draws the two wings of an arrowhead with its tip at theCurrentPoint, pointing away from
   * thePoint; the two points must differ or the length is zero. Example with tip (100,100), other
   * point (100,200), width 13, angle 45: the line vector is (0,-100) and its length is 100. aTanh
   * is 0.065, and aTan is about 0.13 because tanh(45) is about 1. The base is then (100,113) and
   * the wings end at (106.5,113) and (93.5,113).
   */
  public void drawArrow(Point theCurrentPoint, Point thePoint, float theWidth, float theAngle, Graphics theGraphics) {
    Point aFromPoint = new Point();
    Point2D.Double aBasePoint = new Point2D.Double();
    Point2D.Double[] aArrowPoints = new Point2D.Double[3];
    float[] aVecLine = {0.0f, 0.0f};
    float[] aVecLeft = {0.0f, 0.0f};
    float anAngle = theAngle;
    aFromPoint = thePoint;
    aArrowPoints[0] = new Point2D.Double(theCurrentPoint.x, theCurrentPoint.y);
    aVecLine[0] = (float) aArrowPoints[0].x - aFromPoint.x;
    aVecLine[1] = (float) aArrowPoints[0].y - aFromPoint.y;
    // Rotating the line vector by 90 degrees gives the sideways direction for the wings.
    aVecLeft[0] = -aVecLine[1];
    aVecLeft[1] = aVecLine[0];
    double aLength = Math.sqrt(aVecLine[0] * aVecLine[0] + aVecLine[1] * aVecLine[1]);
    // Scales the perpendicular vector so each wing reaches half the width, 6.5 pixels for width
    // 13, whatever the line length.
    double aTanh = theWidth / (2.0 * aLength);
    // Scales the line vector so the base sits about width pixels back from the tip along the line.
    double aTan = theWidth / (2.0 * (Math.tanh(anAngle) / 2.0) * aLength);
    aBasePoint.x = aArrowPoints[0].x + -aTan * aVecLine[0];
    aBasePoint.y = aArrowPoints[0].y + -aTan * aVecLine[1];
    aArrowPoints[1] = new Point2D.Double();
    aArrowPoints[1].x = aBasePoint.x + aTanh * aVecLeft[0];
    aArrowPoints[1].y = aBasePoint.y + aTanh * aVecLeft[1];
    aArrowPoints[2] = new Point2D.Double();
    aArrowPoints[2].x = aBasePoint.x + -aTanh * aVecLeft[0];
    aArrowPoints[2].y = aBasePoint.y + -aTanh * aVecLeft[1];
    theGraphics.drawLine((int) aArrowPoints[1].x, (int) aArrowPoints[1].y, (int) aArrowPoints[0].x, (int) aArrowPoints[0].y);
    theGraphics.drawLine((int) aArrowPoints[2].x, (int) aArrowPoints[2].y, (int) aArrowPoints[0].x, (int) aArrowPoints[0].y);
  }

  /**
   * Returns true only when the arrow is on the current view plane and getLength for its end points
   * exceeds 1.0; null points, another plane or any exception give false.
   */
  public boolean hasEnoughMeasurement(AbstractSeries3DWindow theWindow) {
    boolean hasEnoughMeasurement = false;
    try {
      //To take care of the wrong measurements or invisible measurements.
      RenderControl renderControl = theWindow.getRenderControl();
      RENDER_PARAMS theRenderParam = renderControl.getHdrcRenderParamsCached();
      PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(theRenderParam.Transform);

      if (itsArrowStartPoint != null && itsArrowEndPoint != null && itsPlanEquation != null
        && AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation)) {
        VOLUME_DATA_PARAMS theVolumeDataParam = renderControl.getHdrcVolumeDataParamsCached();
        double length = getLength(theRenderParam, theVolumeDataParam, itsArrowStartPoint, itsArrowEndPoint);
        hasEnoughMeasurement = length > 1.0;
      }
    } catch (Exception anException) {
      itsLogger.warn("Falied check the validity of the measurement " + toString(), anException);
      hasEnoughMeasurement = false;
    }

    return hasEnoughMeasurement;
  }

  private BasicStroke getStroke() {
    return itsEditMode == EditMode.SELECT_LINE || isSelectAllAnnotation ? THICK_BASIC_STROKE : THIN_BASIC_STROKE;
  }

  public void setLableSize(String theText) {
    // Width is the text's pixel width in FONT plus 6 pixels of padding, while the height is fixed
    // and independent of the text.
    int theWidth = Toolkit.getDefaultToolkit().getFontMetrics(FONT).stringWidth(theText) + 6;
    int theHeight = 2 * LABELHEIGHT + 2;
    Rectangle textBounds = new Rectangle(0, 0, theWidth, theHeight);
    itsLabelSize.setSize(textBounds.width, textBounds.height);
  }

  private void setLableBounds(Rectangle theLabelBounds) {
    itsLabelBounds = theLabelBounds;
  }

  public Rectangle getLableBounds() {
    return itsLabelBounds;
  }

  public void selectAllAnnotation(boolean selectAllAnnotation) {
    isSelectAllAnnotation = selectAllAnnotation;
  }

  public String getAnnotationText() {
    return itsAnnotationText;
  }

  public void updateText(String theNewAnnotationText) {
    itsAnnotationText = theNewAnnotationText;
  }

  public void setStartPoint(Point theStartPoint, AbstractSeries3DWindow theSeries3DWindow) {
    // A screen point that the window cannot map to a volume point is ignored, keeping the old
    // start point.
    VECTOR3D a3DPoint = theSeries3DWindow.get3DPoint(theStartPoint);
    if (a3DPoint != null) {
      itsArrowStartPoint = a3DPoint;
    }
  }

  public void setEndPoint(Point theEndPoint, AbstractSeries3DWindow theSeries3DWindow) {
    VECTOR3D a3DPoint = theSeries3DWindow.get3DPoint(theEndPoint);
    if (a3DPoint != null) {
      itsArrowEndPoint = a3DPoint;
    }
  }

  public void setLabelCoordinate(Point theEndPoint) {
    // Stores the caller's Point itself, so later moveLabel or move calls change that same object.
    itsLabelCoordinate = theEndPoint;
  }

  private void updateLabel(String theAnnotationText) {
    Rectangle textBounds = getTextBounds(theAnnotationText);
    itsLabelSize.setSize(textBounds.width, textBounds.height);
  }

  /**
   * Only x and y shift the label, each truncated to whole pixels, so a delta of 2.7 moves it 2;
   * the z delta and the source window are not used.
   */
  public void moveLabel(double theDelayX, double theDelayY, int theDelayZ, AbstractSeries3DWindow theSource) {
    itsLabelCoordinate.x = itsLabelCoordinate.x + (int) theDelayX;
    itsLabelCoordinate.y = itsLabelCoordinate.y + (int) theDelayY;
  }

  @Override
  public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow) {
    // With a null point the previous mode is returned without a new hit test, so any non-null mode
    // left from before counts as selected.
    return getEditMode(thePoint, theWindow) != null;
  }

  public EditMode getEditMode() {
    return itsEditMode;
  }

  public EditMode getEditMode(Point the2DPoint, AbstractSeries3DWindow theWindow) {
    // A null point skips the hit test and leaves the current mode as it is.
    if (the2DPoint != null) {

      updateSelection(the2DPoint, theWindow);
    }
    return itsEditMode;
  }

  /**
   * The order of the hit tests sets the priority: end points first, because they also lie on the
   * line, then the line, then the label. The mode is reset to null first, so on another view
   * plane, or on an exception, it stays null.
   */
  private void updateSelection(Point the2DPoint, AbstractSeries3DWindow theWindow) {
    itsEditMode = null;
    try {
      VECTOR3D pointToCheck;
      RenderControl renderControl = theWindow.getRenderControl();
      RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached();
      PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);

      if (itsArrowStartPoint != null && itsArrowEndPoint != null && itsPlanEquation != null
        && AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation)) {

        VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();

        //Convert the 3D volume coordinates to 2D Projection plane coordinates.
        VECTOR3D aStartPoint = hdrc3DHelpers.volume2ProjectionPlane(itsArrowStartPoint.x, itsArrowStartPoint.y, itsArrowStartPoint.z, rp.Zoom,
          vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
        VECTOR3D aEndPoint = hdrc3DHelpers.volume2ProjectionPlane(itsArrowEndPoint.x, itsArrowEndPoint.y, itsArrowEndPoint.z, rp.Zoom, vdp.Spacing.x,
          rp.Transform, rp.RenderImageSize);

        itsEditMode = null;
        // Maps the click into volume coordinates and, below, back to the projection plane, so it
        // is compared in the same pixel space as the projected end points.
        pointToCheck = theWindow.get3DPoint(the2DPoint);
        if (pointToCheck != null) {
          VECTOR3D threeDPoint = hdrc3DHelpers.volume2ProjectionPlane(pointToCheck.x, pointToCheck.y, pointToCheck.z, rp.Zoom, vdp.Spacing.x,
            rp.Transform, rp.RenderImageSize);
          if (isPointSelected(aStartPoint, threeDPoint)) {
            itsEditMode = EditMode.START_POINT;
          } else if (isPointSelected(aEndPoint, threeDPoint)) {
            itsEditMode = EditMode.END_POINT;
          } else if (isLineSelected(threeDPoint, aStartPoint, aEndPoint)) {
            itsEditMode = EditMode.SELECT_LINE;
          } else if (isLabelSelected(threeDPoint, itsLabelCoordinate, itsLabelSize)) {
            itsEditMode = EditMode.SELECT_LABEL;
          }
        } else if (isLabelSelected(new VECTOR3D(the2DPoint.x, the2DPoint.y, 0), itsLabelCoordinate, itsLabelSize)) {
          itsEditMode = EditMode.SELECT_LABEL;
        }
      }
    }catch (Exception anException) {
      itsLogger.warn("Error while rendering annotation :" + toString(), anException);
    }

  }

  /**
   * The Delay values shift both volume end points in place, while the Delta values shift the label
   * in screen pixels, truncated to int. Both end points must be non-null.
   */
  public void move(double theDelayX, double theDelayY, double theDelayZ, double theDeltaX, double theDeltaY, AbstractSeries3DWindow theSource) {

    itsArrowStartPoint.x = itsArrowStartPoint.x + theDelayX;
    itsArrowStartPoint.y = itsArrowStartPoint.y + theDelayY;
    itsArrowStartPoint.z = itsArrowStartPoint.z + theDelayZ;

    itsArrowEndPoint.x = itsArrowEndPoint.x + theDelayX;
    itsArrowEndPoint.y = itsArrowEndPoint.y + theDelayY;
    itsArrowEndPoint.z = itsArrowEndPoint.z + theDelayZ;

    itsLabelCoordinate.x = itsLabelCoordinate.x + (int) theDeltaX;
    itsLabelCoordinate.y = itsLabelCoordinate.y + (int) theDeltaY;
  }

  @Override
  public void writeXML(XMLPrintStream thePrintStream) {
    // Tag names here must match the ones readXML looks up; edit mode and the select-all flag are
    // not written.
    thePrintStream.println(XMLUtility.startTag(getNodeName()));
    thePrintStream.printElement("StartPoint", itsArrowStartPoint);
    thePrintStream.printElement("EndPoint", itsArrowEndPoint);
    thePrintStream.printElement("Label", itsAnnotationText);
    thePrintStream.printElement("LabelCoordinateTag", itsLabelCoordinate);
    thePrintStream.printElement("LabelSizeTag", itsLabelSize);
    thePrintStream.printElement("PlaneEquation", itsPlanEquation);
    thePrintStream.println(XMLUtility.endTag(getNodeName()));
  }

  @Override
  public void readXML(Node theXmlNode) {
    // Each field is replaced with a new object read from its child element, including the label
    // size and coordinate.
    itsAnnotationText = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
    itsArrowStartPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
    itsArrowEndPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "EndPoint"));
    itsPlanEquation = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
    itsLabelCoordinate = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
    itsLabelSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
  }

  @Override
  public String toString() {
    // Used in the warning messages of the hit test and the length check to identify the
    // annotation.
    return new StringBuilder().append("[").append(getClass().getName()).append(":").append("Start Point: ").append(itsArrowStartPoint)
      .append("End Point: ").append(itsArrowEndPoint).append("Label: ").append(itsAnnotationText).append("Label Size: ").append(itsLabelSize)
      .append("Label Coordinates: ").append(itsLabelCoordinate).append("Edit Mode: ").append(itsEditMode).append("]").toString();
  }
}
