package com.torvodor.renderer.presentation;

import com.torvodor.presentation.usregions.USRegionMeasurementUtil;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.PETUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ROIAnnotation extends Annotation
{
  private static Logger itsLogger = Logger.getLogger(ROIAnnotation.class);
  
  private Point itsFirstBoundsPoint;
  private Point itsSecondBoundsPoint;
  private String itsLabel;
  private Point itsLabelCoordinate;
  private boolean itsLabelAnchor;
  private boolean itsLabelHighlight;
  private boolean itsIsHighlight;  
  private boolean itsIsBoundsPointHighlight;
  private Point itsLabelAnchorPoint;
  private Rectangle itsLabelBoundingBox;
  private boolean itsIsPointSelected;
  public static final String AMLAYER_ROI = "AM_ROI";
  /**
   * Specifies the point index to highlight.
   */
  private int itsHighlightPointIndex;
  
  /**
   * Specifies if this ROI is in a state to display endPoints or not.
   */
  private boolean itsDisplayEndPoints;

  /**
   * Points are copied so later changes to the caller's objects do not move the ROI. A null label
   * is stored as "".
   */
  public ROIAnnotation(Point theFirstBoundsPoint, Point theSecondBoundsPoint, String theLabel)
  {
    if (theFirstBoundsPoint != null)
    {
      itsFirstBoundsPoint = new Point(theFirstBoundsPoint.x, theFirstBoundsPoint.y);
    }
    
    if (theSecondBoundsPoint != null)
    {
      itsSecondBoundsPoint = new Point(theSecondBoundsPoint.x, theSecondBoundsPoint.y);
    }
    
    itsLabel = theLabel != null ? theLabel : "";
  }
  
  /**
   * Updates the ROI
   * @param theFirstBoundsPoint
   * @param theSecondBoundsPoint
   * @param theLabel
   */
  public void update(Point theFirstBoundsPoint, Point theSecondBoundsPoint, String theLabel)
  {
    boolean update = false;
    
    // A null point leaves the current one in place. Listeners get a single "Update" however many
    // parts changed.
    if ((theFirstBoundsPoint != null) &&
        ((itsFirstBoundsPoint == null) ||
         ((itsFirstBoundsPoint.x != theFirstBoundsPoint.x) ||
          (itsFirstBoundsPoint.y != theFirstBoundsPoint.y))))
    {
      update = true;
      itsFirstBoundsPoint = new Point(theFirstBoundsPoint.x, theFirstBoundsPoint.y);
    }
    
    if ((theSecondBoundsPoint != null) &&
        ((itsSecondBoundsPoint == null) ||
         ((itsSecondBoundsPoint.x != theSecondBoundsPoint.x) ||
          (itsSecondBoundsPoint.y != theSecondBoundsPoint.y))))
    {
      update = true;
      itsSecondBoundsPoint = new Point(theSecondBoundsPoint.x, theSecondBoundsPoint.y);
    }
    
    if (!Objects.equals(itsLabel, theLabel))
    {
      update = true;
      itsLabel = theLabel != null ? theLabel : "";
    }
    
    if (update)
    {
      notifyListener("Update");
    }
  }
  
  /**
   * Returns the first or anchor point of the roi in image coordinates
   * @return
   */
  public Point getFirstBoundsPoint()
  {
    // Returns a copy so callers cannot move the ROI by mutating the result.
    return itsFirstBoundsPoint == null ? null : (Point) itsFirstBoundsPoint.clone();
  }
  /**
   * Return the first or anchor point of the ROI in screen coordinates
   * @param theIPSOverlayInterface <code>IPSOverlayInterface</code> containing the scaling and shift factors for the image
   * @return <code>Point</code> in screen coordinates or in image coordinates if the <code>IPSOverlayInterface<code> is null. 
   */
  public Point getFirstBoundsPoint(IPSOverlayInterface theIPSOverlayInterface)
  {
    if (theIPSOverlayInterface != null)
    {
      return theIPSOverlayInterface.getPointInScreenCoordinates(itsFirstBoundsPoint);
    }
    
    return itsFirstBoundsPoint == null ? null : (Point) itsFirstBoundsPoint.clone();
  }
  
  public void setFirstBoundsPoint(Point theAnchorPoint)
  {
    // theAnchorPoint must be non-null. Listeners are told only when the position actually changes.
    if ((itsFirstBoundsPoint == null) ||
        (itsFirstBoundsPoint.x != theAnchorPoint.x ||
         itsFirstBoundsPoint.y != theAnchorPoint.y))
    {
      itsFirstBoundsPoint = new Point(theAnchorPoint.x, theAnchorPoint.y);
      notifyListener("AnchorPoint");
    }
  }
  /**
   * Return the ROI label
   * @return
   */
  public String getLabel()
  {
    return itsLabel;
  }
  
  public void setLabel(String theLabel)
  {
    if (!Objects.equals(itsLabel, theLabel))
    {
      itsLabel = theLabel != null ? theLabel : "";
      notifyListener("Label");
    }
  }
  /**
   * Return the second or end bounds point in image coordinates
   * @return
   */
  public Point getSecondBoundsPoint()
  {
    return itsSecondBoundsPoint == null ? null : (Point) itsSecondBoundsPoint.clone();
  }
  /**
   * Return the second or end bounds point in screen coordinates
   * @param theIPSOverlayInterface <code>IPSOverlayInterface</code> containing the scaling and shift factors for the image
   * @return <code>Point</code> in screen coordinates or in image coordinates if the <code>IPSOverlayInterface<code> is null.
   */
  public Point getSecondBoundsPoint(IPSOverlayInterface theIPSOverlayInterface)
  {
    if (theIPSOverlayInterface != null)
    {
      return theIPSOverlayInterface.getPointInScreenCoordinates(itsSecondBoundsPoint);
    }
    
    return itsSecondBoundsPoint == null ? null : (Point) itsSecondBoundsPoint.clone();
  }
  
  public void setSecondBoundsPoint(Point theBoundsPoint)
  {
    if ((itsSecondBoundsPoint == null) ||
        (itsSecondBoundsPoint.x != theBoundsPoint.x ||
         itsSecondBoundsPoint.y != theBoundsPoint.y))
    {
      itsSecondBoundsPoint = new Point(theBoundsPoint.x, theBoundsPoint.y);
      notifyListener("BoundsPoint");
    }
  }
  
  public boolean isLabelAnchor()
  {
    return itsLabelAnchor;
  }
  
  public void setLabelAnchor(boolean theLabelAnchor)
  {
    if (itsLabelAnchor != theLabelAnchor)
    {
      itsLabelAnchor = theLabelAnchor;
      notifyListener("LabelAnchor");
    }
  }
  
  public boolean isMultiLineLabel()
  {
    // Labels built by updateLabel always contain "\nArea=", so statistics labels are multi-line
    // while "NA" is not.
    return itsLabel != null && itsLabel.contains("\n");
  }
  
  public Point getLabelCoordinate()
  {
    return itsLabelCoordinate;
  }
  
  public void setLabelCoordinate(Point theLabelCoordinate)
  {
    // Stores the caller's object and notifies even when the value is unchanged.
    itsLabelCoordinate = theLabelCoordinate;
    notifyListener("LabelCoordinates");
  }

  public boolean isHighlight()
  {
    return itsIsHighlight;
  }
  
  @Override
  public void setHighlight(boolean theHighlight)
  {
    // Whole-ROI highlight clears label highlight and point selection.
    itsIsHighlight = theHighlight;
    itsLabelHighlight = false;    
    itsIsPointSelected = false;
    notifyListener("Highlight");
  }
  
  public boolean isLabelHighlight()
  {
    return itsLabelHighlight;
  }
  public void setLabelHighlight(boolean theLabelHighlight)
  {
    // Label highlight clears whole-ROI highlight and point selection.
    itsLabelHighlight = theLabelHighlight;
    itsIsHighlight = false;    
    itsIsPointSelected = false;
    notifyListener("LabelHighlight");
  }
  
  public boolean isBoundsPointHighlight()
  {
    return itsIsBoundsPointHighlight;
  }
  
  public void setBoundsPointHighlight(boolean theBoundsPointHighlight)
  {
    // Leaves point selection as it is, unlike the other highlight setters.
    itsIsBoundsPointHighlight = theBoundsPointHighlight; 
    itsLabelHighlight = false;
    itsIsHighlight = false;
    notifyListener("BoundsPointHighlight");
  }
  /**
   * Update the ROI Label to have the Minimum value,
   * Maximum value, Mean Value and Standard deviation.
   * @param theImageWindow<code>ImageWindow</code>. The image window associated with this Label   
   */
  public void updateLabel(ImageWindow theImageWindow)
  {
    AMBufferRenderer aBufferRenderer = theImageWindow.getRenderer();
    if (aBufferRenderer != null)
    {
      Point aFirstPointIC = itsFirstBoundsPoint;
      Point aSecondPointIC = itsSecondBoundsPoint;
      // Normalises the two corners into a top-left origin plus a size, whichever corner was
      // dragged first. First (10,40) and second (30,20) give x=10, y=20, width 20, height 20. Both
      // bounds points must be non-null.
      int aWidth = Math.abs(aSecondPointIC.x - aFirstPointIC.x);
      int aHeight = Math.abs(aSecondPointIC.y - aFirstPointIC.y);
      int aX = Math.min(aFirstPointIC.x, aSecondPointIC.x);
      int aY = Math.min(aFirstPointIC.y, aSecondPointIC.y);
      
      // Computed before the statistics so getValue can append it as the last "Area=" line.
      String area = getEllipseArea(theImageWindow); 
      try
      {
        //get the pixel statistics for the roi bound by the rectangle
        double[] aPixelValues = aBufferRenderer.getPixelStatistics(aX, aY, aWidth, aHeight);
        // getValue reads exactly four statistics by index, so any other length falls back to "NA"
        // rather than risking an index error.
        if (aPixelValues != null && aPixelValues.length == 4)
        {
          itsLabel = getValue(theImageWindow.getImageModel(),aPixelValues,area); 
        }
        //Set the default value to NA, 
        else
        {
          itsLabel = "NA";
        }

      }
      catch (RendererFatalException anException)
      {
        itsLogger.fatal("updateLabel : Caught Renderer Fatal Exception", anException);
        TorvodorNativeRenderer.handleFatalException(anException); 
      }
      catch (RendererException anException)
      {
        itsLogger.error("updateLabel : Caught Renderer Exception", anException); 
        itsLabel = "NA";
      }
      catch (Exception anException)
      {
        itsLogger.warn("Error in getting the pixel statistics ", anException);
        itsLabel = "NA";
      }
      
      // Runs even when the statistics failed, so the label box is re-sized to whatever text the
      // label now holds.
      updateLabelCoordinates(theImageWindow);
    }
  }
  
  private void updateLabelCoordinates(ImageWindow theImageWindow)
  {
    Point aTopPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsFirstBoundsPoint.y);
    Point aBottomPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsSecondBoundsPoint.y);

    //convert image coordinates to screen coordinates.
    Point aTopPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aTopPoint);
    Point aBottomPointInSC = PresentationStateUtils.getPointInScreenCoordinates(theImageWindow, aBottomPoint);  
    
    Point[] anAnnotationPoint = {aTopPointInSC,aBottomPointInSC};
    //get the label bounds in the screen coordinates
    Rectangle anImageRect = theImageWindow.getBounds();
    Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint,getLabel(), anImageRect,true);

    if (itsLabelBoundingBox == null)
    {
      itsLabelBoundingBox = new Rectangle();
    }

    // An anchored label keeps its stored position and only takes the new text size. Otherwise its
    // position is recomputed and stored in image coordinates.
    if (isLabelAnchor())
    {
      itsLabelBoundingBox.width = aLabelRect.width;
      itsLabelBoundingBox.height = aLabelRect.height;
    }
    else
    {
      Point location = aLabelRect.getLocation();
      //convert the top-left bound coordinates to image-coordinates.
      itsLabelBoundingBox.setLocation(PresentationStateUtils.getPointInImageCoordinates(theImageWindow, location));
      itsLabelBoundingBox.setSize(aLabelRect.getSize());
    }
    updateAnchorPoint();
  }
  
  /**
   * Chooses, among the four edge midpoints of the bounding box, the one nearest the label box
   * centre. First (0,0) and second (100,50) give top (50,0), bottom (50,50), left (0,25) and right
   * (100,25). Integer division truncates odd sums. The label box must be non-null.
   */
  private void updateAnchorPoint()
  {
    Point aTopPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsFirstBoundsPoint.y);
    Point aBottomPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsSecondBoundsPoint.y);
    Point aLeftPoint = new Point(itsFirstBoundsPoint.x, (itsFirstBoundsPoint.y + itsSecondBoundsPoint.y)/2);
    Point aRightPoint = new Point(itsSecondBoundsPoint.x, (itsFirstBoundsPoint.y + itsSecondBoundsPoint.y)/2);
    Point[] aPoints = {aTopPoint,aBottomPoint,aLeftPoint,aRightPoint};    
    
    Point2D.Double aFromPoint = new Point2D.Double(itsLabelBoundingBox.getCenterX(),itsLabelBoundingBox.getCenterY());
    Point aClosestPoint = PresentationStateUtils.getClosestPoint(aFromPoint, aPoints);
    itsLabelAnchorPoint = new Point(aClosestPoint.x,aClosestPoint.y);
  }
  
  @Override
  public String toString()
  {
    return new StringBuilder(getClass().getName())
    .append(" [")
    .append(" Anchor Point  :")
    .append(itsFirstBoundsPoint == null ? "null" : itsFirstBoundsPoint.toString())
    .append(" Bounds Point  :")
    .append(itsSecondBoundsPoint == null ? "null" : itsSecondBoundsPoint.toString())
    .append(" , Label  :")
    .append(itsLabel)
    .append(" , Label Coordinates: ")
    .append(itsLabelCoordinate == null ? "null" : itsLabelCoordinate.toString())
    .append(" , Label Anchor : ")
    .append(itsLabelAnchor)
    .append(" , Label Highlight : ")
    .append(itsLabelHighlight)
    .append(" , Bounds Point Highlight : ")
    .append(itsIsBoundsPointHighlight)
    .append(" , Highlight :")
    .append(itsIsHighlight)
    .append("]").toString();
  }
  
  @Override
  public void readXML(Node theXmlNode)
  {
    // Parsed objects are stored directly and highlight or selection state is left untouched.
    // Listeners get "ReadXML" once, after all fields are set.
    itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
    itsFirstBoundsPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,"FirstBoundsPoint"));
    itsSecondBoundsPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,"SecondBoundsPoint"));
    itsLabelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode,"LabelBoundingBox"));
    itsLabelAnchor = XMLUtility.getBoolean(theXmlNode,"LabelAnchor");
    itsLabelAnchorPoint = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode,"AnchorPoint"));
    notifyListener("ReadXML");
  }
  
  @Override
  public void writeXML(XMLPrintStream thePrintStream)
  {
    // Writes the same six fields that readXML reads. Highlight, selection and label coordinate are
    // not persisted.
    thePrintStream.println(XMLUtility.startTag(getNodeName()));
    thePrintStream.printElement("FirstBoundsPoint", itsFirstBoundsPoint);
    thePrintStream.printElement("SecondBoundsPoint", itsSecondBoundsPoint);
    thePrintStream.printElement("Label", itsLabel);
    thePrintStream.printElement("LabelBoundingBox",itsLabelBoundingBox);
    thePrintStream.printElement("LabelAnchor",itsLabelAnchor);
    thePrintStream.printElement("AnchorPoint",itsLabelAnchorPoint);
    thePrintStream.println(XMLUtility.endTag(getNodeName()));
  }
  
  @Override
  public ROIAnnotation clone()
  {
    // Deep copy of the persisted fields; the label box and label anchor point must be non-null.
    // Highlight and selection state start cleared, and the setters notify only the new instance's
    // listeners.
    ROIAnnotation annotation = new ROIAnnotation(new Point(itsFirstBoundsPoint.x,itsFirstBoundsPoint.y),new Point(itsSecondBoundsPoint.x,itsSecondBoundsPoint.y),getLabel());
    annotation.setLabelBoundingBox(new Rectangle(itsLabelBoundingBox.x,itsLabelBoundingBox.y,itsLabelBoundingBox.width,itsLabelBoundingBox.height));
    annotation.setLabelAnchor(itsLabelAnchor);
    annotation.setLabelAnchorPoint(new Point(itsLabelAnchorPoint.x,itsLabelAnchorPoint.y));
    return annotation;
  }
  
  public void deselectROI(boolean notify)
  {
    itsIsHighlight = false;
    itsLabelHighlight = false;
    itsIsPointSelected = false;
    // Passing false lets callers clear several ROIs without sending an event for each.
    if (notify)
    {
      notifyListener("Highlight");
    }
  }
  
  public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow)
  {
    // The ImageWindow serves as the overlay here, so these points are in screen coordinates.
    Point anAnchorPoint = getFirstBoundsPoint(theImageWindow);
    Point aBoundsPoint = getSecondBoundsPoint(theImageWindow);
    
    //check if the Label Box is selected or not
    if (PresentationStateUtils.isLabelSelected(theImageWindow, theCurrentPoint,getLabelBoundingBox(theImageWindow)))
    {
      return true;
    }
    
    //check if the anchorPoint or the bound point is selected
    if (PresentationStateUtils.isROIPointSelected(theImageWindow, anAnchorPoint, aBoundsPoint, theCurrentPoint))
    {
      return true;
    }
    
    Point aReferencePoint = new Point();
    // Top-left corner of the screen-space box enclosing the ellipse.
    aReferencePoint.x = (anAnchorPoint.x > aBoundsPoint.x) ? aBoundsPoint.x : anAnchorPoint.x;
    aReferencePoint.y = (anAnchorPoint.y > aBoundsPoint.y) ? aBoundsPoint.y : anAnchorPoint.y;
    int aWidth = Math.abs(anAnchorPoint.x - aBoundsPoint.x);
    int aHeight = Math.abs(anAnchorPoint.y - aBoundsPoint.y);
    
    //check if the ellipse is selected    
    if (PresentationStateUtils.isEllipseSelected(theCurrentPoint,theImageWindow, aReferencePoint, aWidth, aHeight))
    {
      return true;
    }
    
    return false;
  }

  /**
   * Return the point where the label is to be anchored to, in image coordinates
   * @return
   */
  public Point getLabelAnchorPoint()
  {
    return itsLabelAnchorPoint;
  }
  /**
   * Return the point where the label is to be anchored to, in screen coordinates
   * @param theIPSOverlayInterface
   * @return
   */
  public Point getLabelAnchorPoint(IPSOverlayInterface theIPSOverlayInterface)
  {
    
    if (theIPSOverlayInterface != null)
    {
      return theIPSOverlayInterface.getPointInScreenCoordinates(itsLabelAnchorPoint);
    }
    return itsLabelAnchorPoint;
  }

  public void setLabelAnchorPoint(Point theLabelAnchorPoint)
  {
    // Stores the caller's object without copying, unlike the bounds point setters.
    itsLabelAnchorPoint = theLabelAnchorPoint;
    notifyListener("AnchorPoint");
  }
  /**
   * Return the ROI Label bounding box in image coordinates.
   * See {@link ROIAnnotation#getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)}
   * Do NOT call this method to find if a point is within the label since it may not work if not anchored.
   * @return
   */
  public Rectangle getLabelBoundingBox()
  {
    return itsLabelBoundingBox;
  }
  /**
   * Return the ROI Label Bounding Box.
   * It will always return the bounds of the label in screen coordinates with position
   * @param theIPsOverlayInterface <code>IPSOverlayInterface</code>
   * @return
   */
  public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)
  {
    if((theIPsOverlayInterface == null) || (itsLabelBoundingBox == null))
    {
      // Without an overlay, or without a box, the stored rectangle itself is returned, so callers
      // share and can mutate it. The other branches return a new rectangle.
      return itsLabelBoundingBox;
    }
    else
    {
      // An anchored label's stored location is in image coordinates: only the corner is mapped to
      // the screen and the size is reused.
      if (isLabelAnchor())
        {
          Point aLocation = itsLabelBoundingBox.getLocation();
          Point aPointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(aLocation);
          return new Rectangle(aPointInScreenCoordinates,itsLabelBoundingBox.getSize());
  
        }
      
      // if not anchored
      Point aTopPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsFirstBoundsPoint.y);
      Point aBottomPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsSecondBoundsPoint.y); 
      
      //convert image coordinates to screen coordinates
      Point aStartPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aTopPoint);
      Point aEndPoint = theIPsOverlayInterface.getPointInScreenCoordinates(aBottomPoint);
      
      Point[] anAnnotationPoint = {aStartPoint,aEndPoint};
      //get the label bounds in the screen coordinates
      Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint,getLabel(), theIPsOverlayInterface.getBounds(),true);
      
      return new Rectangle(aLabelRect);  
    }
  }

  public void setLabelBoundingBox(Rectangle theLabelBoundingBox)
  {
    itsLabelBoundingBox = theLabelBoundingBox;
    notifyListener("BoundsPoint");
  }
  
  public void moveLabel(int theDeltaX,int theDeltaY)
  {
    // Shifts the box in place, so it must be non-null. The anchor point is recomputed before
    // listeners are told.
    itsLabelBoundingBox.x += theDeltaX;
    itsLabelBoundingBox.y += theDeltaY;
    updateAnchorPoint();
    notifyListener("BoundsPoint");
  }
  /**
   * Move an anchored label in screen coordinates.
   * @param theDeltaX
   * @param theDeltaY
   * @param theIPSOverlayInterface
   */
  public void moveLabel(int theDeltaX,int theDeltaY, IPSOverlayInterface theIPSOverlayInterface)
  {
    itsLabelBoundingBox.x += theDeltaX;
    itsLabelBoundingBox.y += theDeltaY;
    updateAnchorPoint();
    //adjust the anchored label to be in within the bounds. Screen coordinates
    adjustLabelWithInBounds(itsLabelBoundingBox, theIPSOverlayInterface);
    notifyListener("BoundsPoint");
    }
  /**
   * Move the ROI in image coordinates.
   * @param theDeltaX
   * @param theDeltaY
   * @param theImageWindow
   */
  public void move(int theDeltaX, int theDeltaY, ImageWindow theImageWindow)
  {
    if (theImageWindow != null)
    {
      //Only allow the move if the end points of the ROI will remain within the bounds of the image.
      Point[] aPointsToCheck = {itsFirstBoundsPoint, itsSecondBoundsPoint};
      if (theImageWindow.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY))
      {
        itsFirstBoundsPoint.x += theDeltaX;
        itsFirstBoundsPoint.y += theDeltaY;
        itsSecondBoundsPoint.x += theDeltaX;
        itsSecondBoundsPoint.y += theDeltaY;
        itsLabelBoundingBox.x += theDeltaX;
        itsLabelBoundingBox.y += theDeltaY;
        //Adjust the label's location within the bounds
        adjustLabelWithInBounds(itsLabelBoundingBox, theImageWindow);
        updateLabel(theImageWindow);
        notifyListener("Update");
      }
    }
  }
  
  public boolean isPointSelected()
  {
    return itsIsPointSelected;
  }
  
  public void setPointSelected(boolean theFlag)
  {
    // Clears only the label highlight; the whole-ROI highlight is kept.
    itsIsPointSelected = theFlag;
    itsLabelHighlight = false;
    notifyListener("Highlight");
  }
  
  /**
   * Moves the first bounds point without any bounds check. This is unrelated to the label anchor
   * point set by the private updateAnchorPoint().
   */
  public void updateAnchorPoint(int theDeltaX, int theDeltaY)
  {
    itsFirstBoundsPoint.x = itsFirstBoundsPoint.x +  theDeltaX;
    itsFirstBoundsPoint.y = itsFirstBoundsPoint.y + theDeltaY;
    notifyListener("Update");
  }
  
  public void updateBoundsPoint(int theDeltaX, int theDeltaY)
  {
    itsSecondBoundsPoint.x = itsSecondBoundsPoint.x + theDeltaX;
    itsSecondBoundsPoint.y = itsSecondBoundsPoint.y + theDeltaY;
    notifyListener("Update");
  }
  /**
   * Change the end point being dragged, if it stays within the image bounds.
   * @param theDeltaX
   * @param theDeltaY
   * @param theIPSOverlayInterface
   */
  public void updateAnchorPoint(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface)
  {
    if (theIPSOverlayInterface != null)
    {
      Point[] aPointsToCheck = {itsFirstBoundsPoint};
      
      //Check if the Endpoint after the move will be within the image bounds.
      if (theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck, theDeltaX, theDeltaY))
      {
        itsFirstBoundsPoint.x = itsFirstBoundsPoint.x +  theDeltaX;
        itsFirstBoundsPoint.y = itsFirstBoundsPoint.y + theDeltaY;
        notifyListener("Update");
      }
    }
  }
  /**
   * Change the end point being dragged, if it stays within the image bounds.
   * @param theDeltaX
   * @param theDeltaY
   * @param theIPSOverlayInterface
   */
  public void updateBoundsPoint(int theDeltaX, int theDeltaY, IPSOverlayInterface theIPSOverlayInterface)
  {
    if (theIPSOverlayInterface != null)
    {
      Point[] aPointsToCheck = {itsSecondBoundsPoint};
      
      //Check if the Endpoint after the move will be within the image bounds.
      if (theIPSOverlayInterface.arePointsWithinImageBounds(aPointsToCheck,theDeltaX, theDeltaY))
      {
        itsSecondBoundsPoint.x = itsSecondBoundsPoint.x + theDeltaX;
        itsSecondBoundsPoint.y = itsSecondBoundsPoint.y + theDeltaY;
        notifyListener("Update");
      }
    }
  }
  
  @Override
  public boolean equals(Object o)
  {
    if(!(o instanceof ROIAnnotation))
    {
      return false;
    }

    ROIAnnotation theROI = (ROIAnnotation)o;

    // Compares only the persisted fields, so highlight and selection state do not affect equality.
    // The getters return copies, which Objects.equals compares by value.
    boolean isEqual = Objects.equals(itsFirstBoundsPoint, theROI.getFirstBoundsPoint()) &&
                      Objects.equals(itsSecondBoundsPoint, theROI.getSecondBoundsPoint()) &&
                      Objects.equals(itsLabel, theROI.getLabel()) &&
                      Objects.equals(itsLabelBoundingBox, theROI.getLabelBoundingBox()) &&
                      itsLabelAnchor == theROI.isLabelAnchor() &&
                      Objects.equals(itsLabelAnchorPoint, theROI.getLabelAnchorPoint());
    return isEqual;
  }

  /**
   * Updates the windowcenter and windowwidth values and 
   * applies the changes onto the renderer
   * @param theImageWindow <code> ImageWindow </code> Image Window
   */
  public void updateWindowLevel(ImageWindow theImageWindow)
  {
    try
    {
      Point aFirstPointIC = itsFirstBoundsPoint;
      Point aSecondPointIC = itsSecondBoundsPoint;
      int aWidth = Math.abs(aSecondPointIC.x-aFirstPointIC.x);
      int aHeight = Math.abs(aSecondPointIC.y-aFirstPointIC.y);
      // Origin is the centre minus half the size. First (10,20) and second (31,40) give width 21,
      // height 20 and origin (20-10, 30-10) = (10,20).
      int aX = (aFirstPointIC.x+aSecondPointIC.x)/2 - aWidth/2;
      int aY = (aFirstPointIC.y+aSecondPointIC.y)/2 - aHeight/2;
      int[] aWLValues = new int[2];
      AMBufferRenderer aBufferRenderer = theImageWindow.getRenderer();
      // The window level changes only when the renderer reports success. Renderer errors are
      // logged and leave it as it was.
      if (aBufferRenderer.getROIWindowLevel(aWLValues, aX, aY, aWidth, aHeight))
      {
        PresentationState imageFrameIPS = theImageWindow.getPresentationState();
        // Marked as a user change before the new values are applied.
        imageFrameIPS.setUserChangedWindowLevel(true);
        WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(theImageWindow, false);
        aWindowLevelImageOperation.setWindowLevel(aWLValues[0], aWLValues[1], false, WindowLevelImageOperation.WindowLevelType.MANUAL);
        aWindowLevelImageOperation.execute(theImageWindow);
      }
    }
    catch (RendererFatalException anException)
    {
      itsLogger.fatal("updateWindowLevel : Caught Renderer Fatal Exception", anException);
      TorvodorNativeRenderer.handleFatalException(anException);   
    }
    catch (RendererException anException)
    {
      itsLogger.error("updateWindowLevel : Caught Renderer Exception", anException);  
    }
    catch (Exception anException)
    {
      itsLogger.warn("Error in getting the window level values ", anException);
    }  
  }
  
  public String getLayerName()
  {
    return AMLAYER_ROI;
  }
  
  private String getValue(Image theImage, double[] thePixelValues, String theArea)
  {
    
    if (theImage.isPETImage())
    {
      String value = "";
      Series series = theImage.getOwner();        
      StringBuilder anUnits= new StringBuilder(" ");
      // isSUVAvailable fills anUnits. When SUV is not available the raw statistics are formatted
      // with a factor of 1.0 and those units are appended.
      if (!series.isSUVAvailable(anUnits))
      {    
        value = PETUtils.getFormattedSUVString(thePixelValues, 1.0) + " " + anUnits.toString();
        value += "\nArea=" + theArea;
        return value;
      }
      String[] meas = PETUtils.getSUVMeas(series, thePixelValues);
      // Expects at least four entries; null entries are left out of the label.
      for (int i = 0; i < 4; i++)
      {
        if(meas[i] != null)
        {
          value+= ((i > 0) ? ("\n" + meas[i]) : meas[i]);
        }
      }
      value += "\nArea=" + theArea;
      return value;
    }
    
    Integer[] objArray = new Integer[thePixelValues.length];
    for (int i = 0; i < thePixelValues.length; i++)
    {
      // Statistics arrive as {min, max, mean, SD} but the label lists Max first. Each value is
      // rounded half up, so {-12.4, 87.6, 30.5, 9.49} gives Max=88, Min=-12, Ave=31, SD=9.
      objArray[i] = (int)Math.round(thePixelValues[i]);
    }
    
    String aRescaleType = theImage.getRescaleType();
    // A CT image with no rescale type is labelled in HU. The unit is appended after the SD line
    // only.
    if (StringUtils.isNullOrEmpty(aRescaleType) && theImage.isCTImage())
    {
      aRescaleType = "HU";
    }
    
    String aLabel = "Max=" + objArray[1] +
                      "\nMin=" + objArray[0] +
                      "\nAve=" + objArray[2] +
                      "\nSD=" + objArray[3];
    if (!StringUtils.isNullOrEmpty(aRescaleType))
    {
      aLabel += " ";
      aLabel += aRescaleType;
    }
    aLabel += ("\nArea=" + theArea);
    return aLabel;
  }
  /**
   * Return the distance for the line in Image coordinates.
   * @param theImage <code>Image<code> Image
   * @param theFrameNumber <code>int</code> Frame Number
   * @param thePSObject <code>PresentationState </code> Presentation State object
   * @param theFirstPoint <code>Point</code> First point
   * @param theSecondPoint <code>Point</code> Second point
   * @return <code>String</code> Distance for the line
   */
  public synchronized String getlineDistance(Image theImage,int theFrameNumber, PresentationState thePSObject,Point theFirstPoint, Point theSecondPoint)
  {
    String aLabel = "None";
    
    if (thePSObject != null)
    {
      // Ultrasound images with region data are measured through their US regions. Everything else
      // goes through the ERMF-based measurement. With no presentation state the result stays
      // "None".
      if ((theImage != null) && theImage.getOwner() != null && "US".equals(theImage.getOwner().getModality()) && theImage.getUSRegionsSequence() != null && theImage.getUSRegionsSequence().getItemCount() > 0)
      {
        aLabel = USRegionMeasurementUtil.calculateMeasurementLength(theImage, thePSObject, theFirstPoint, theSecondPoint);
        
      }
      else
      {
        ERMFBasedLengthMeasurement aMeasurementLabel = AnnotationUtils.getERMFBasedMeasurementLabel(theImage,theFrameNumber, thePSObject,theFirstPoint,theSecondPoint);
        aLabel =  aMeasurementLabel.getMeasurementLabel();
      }
    }
    return aLabel;
  }
  /**
   * Calculates the Ellipse Area.
   * @param theImageWindow <code>ImageWindow</code> Image Window
   * @return <code>String</code> Area of the ellipse
   */
  public String getEllipseArea (ImageWindow theImageWindow)
  { 
    String area = "None";
    try
    {
      Point aTopPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsFirstBoundsPoint.y);
      Point aBottomPoint = new Point((itsFirstBoundsPoint.x + itsSecondBoundsPoint.x)/2, itsSecondBoundsPoint.y);
      Point aLeftPoint = new Point(itsFirstBoundsPoint.x, (itsFirstBoundsPoint.y + itsSecondBoundsPoint.y)/2);
      Point aRightPoint = new Point(itsSecondBoundsPoint.x, (itsFirstBoundsPoint.y + itsSecondBoundsPoint.y)/2);
  
      //get the distance and unit for Vertical Axis
      String label1 = getlineDistance(theImageWindow.getImageModel(),theImageWindow.getImageFrameNumber(), theImageWindow.getPresentationState(), aTopPoint, aBottomPoint);
  
      // Each measurement label is parsed as "<value> <unit>". At least two tokens are needed, and
      // a "None" or "NA" value means no area.
      String[] axisAValues = label1.split(" ");
      if (axisAValues.length > 1 && !axisAValues[0].equalsIgnoreCase("None") && !axisAValues[0].equalsIgnoreCase("NA"))
      {
        //get the distance and unit for Horizontal Axis
        String label2 = getlineDistance(theImageWindow.getImageModel(),theImageWindow.getImageFrameNumber(), theImageWindow.getPresentationState(), aLeftPoint, aRightPoint);
        String[] axisBValues = label2.split(" ");
        if (axisBValues.length > 1 && !axisBValues[0].equalsIgnoreCase("None") && !axisBValues[0].equalsIgnoreCase("NA"))
        {
          // Both axes must use the same unit, otherwise the area stays "None".
          if (axisAValues[1].equals(axisBValues[1]))
          {
            // the major axis and minor axis are converted to values to calculate pixel area.
            area = AnnotationUtils.calculateEllipseArea(axisAValues[0], axisBValues[0],axisAValues);
          }
        }
      }
    }
    catch (NullPointerException anException)
    {
      itsLogger.warn("Error in getting the Ellipse Area ", anException);
    }
    return area;
  }

  public int getHighlightPointIndex()
  {
    return itsHighlightPointIndex;
  }

  public void setHighlightPointIndex(int theHighlightPointIndex)
  {
    // Changes no other state and sends no event.
    itsHighlightPointIndex = theHighlightPointIndex;
  }
  
  public boolean canDisplayEndPoints()
  {
    return itsDisplayEndPoints;
  }
  /**
   * Sets whether the end points of this ROI can be displayed.
   * @param canDisplayEndPoints
   */
  public void setDisplayEndPoints(boolean canDisplayEndPoints)
  {
    // Sends no event; callers must repaint themselves.
    itsDisplayEndPoints = canDisplayEndPoints;
  }
}
