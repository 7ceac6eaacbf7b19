/*
 * Models one cut line as a pair of points in image coordinates and turns them into screen
 * coordinates for drawing. Its start point, end point and label box are each made by projecting
 * both endpoints through an IPSOverlayInterface, dropping lines that miss the view and clipping
 * the rest to the part of the view that holds the rendered image. Selection and mouse-over flags
 * pick the stroke and colour; changes to either flag are reported through the owning CutLines, so
 * setParent must be called first. The last label box computed is cached in a field and reused.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.Image;
import com.torvodor.util.CursorManager;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.vecmath.Point2d;

import org.w3c.dom.Node;

public class CutLineAnnotation extends Annotation{
	
	/**
	 * Endpoints stay in image coordinates; screen positions are recomputed on each call because
	 * pan and zoom can change.
	 */
	private Point itsStartPointInIC;
	private Point itsEndPointInIC;
	private boolean isSelected;//false 
	private boolean isImageInLiveViewport;
	private CutLines itsParent;
	private Image itsReferencedImage;
	private String itsLabel;
	private boolean isSelectedOnMouseOver;
	/**
	 * Shared by all instances and loaded lazily by getCursor.
	 */
	private static Cursor itsCursor=null;
	private Color itsDefaultCutLineColor = Color.gray;
	private Color itsSelecedCutLineColor = Color.yellow;
	private Color itsMouseOverCutLineColor = new Color(167, 157, 222);
	 
	 static final float dash1[] = { 10.0f };
	 private static final BasicStroke SOLIDSTROKE = new BasicStroke(1.0f);
	 private static final BasicStroke THIN_DASHEDSTROKE =
	        new BasicStroke(1.0f,
	                        BasicStroke.CAP_BUTT,
	                        BasicStroke.JOIN_MITER,
	                        10.0f, new float[] {4,4}, 0.0f);
	 private static final BasicStroke THICK_DASHEDSTROKE =
		        new BasicStroke(2.0f,
		                        BasicStroke.CAP_BUTT,
		                        BasicStroke.JOIN_MITER,
		                        10.0f, new float[] {4,4}, 0.0f);
	 
    private final Font FONT = new Font("MS Sans Serif", Font.BOLD, 14);
    /**
     * Last label box computed by getLabelCoordinateInScreenPoint, reused and updated in place;
     * null until a box has first been computed.
     */
    private Rectangle itsLabelBoundingBoxInSC;
    
    public CutLineAnnotation(Point theStartPointInIC, Point theEndPointInIC, Image theImage, Image theReferencedImage)
    {
       this.itsStartPointInIC = theStartPointInIC;
       this.itsEndPointInIC = theEndPointInIC;
       this.itsReferencedImage = theReferencedImage;
    }
    
    /**
     * @param theCurrentPoint Fetches the mouse_clicked points and determines
     * whether this CutLines annotation is selected or not.
     * @param theImageWindow
     * @return true if the point is within this cutlines' boundaries otherwise false.
     */
	public boolean isSelected(Point theCurrentPoint, ImageWindow theImageWindow) {
		// The test uses the stored image-coordinate endpoints and the window's current zoom
		// factor.
		if(PresentationStateUtils.isLineSelectedUsingJava2D(theCurrentPoint, itsStartPointInIC, itsEndPointInIC, theImageWindow.getPresentationState().getZoomFactor()))
			return true;
		
		return false;
	}
	
	public Point getStartPoint(IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theIPSOverlayInterface!=null){
			// May return null when the line misses the view or clips to nothing.
			return getStartPointInScreenCoordinates(theIPSOverlayInterface);
		}else{
			// With no overlay the raw image-coordinate point is returned, not a screen point.
			return itsStartPointInIC;
		}
	}
	
	public Point getEndPoint(IPSOverlayInterface theIPSOverlayInterface)
	{
		if(theIPSOverlayInterface!=null){
			return getEndPointInScreenCoordinates(theIPSOverlayInterface);
		}else{
			return itsEndPointInIC;
		}
	}
	
	

	public void setSelected(boolean isSelected, boolean notifyListener) {
		boolean isValueUpdated = false;
		synchronized(this){
			// With no parent the flag stays unchanged, so setParent must come before selecting.
			if(itsParent!=null){
				//We will update the selection state only if it is different!
				if(this.isSelected!=isSelected){
					this.isSelected=isSelected;
					isValueUpdated = true;
				}
			}else{
				//We will not change the selection state if the parent is not set!
			}
		}
		
		//If we have really updated the state only then notify listeners of the change
		if(isValueUpdated && notifyListener){
			//Note.: We are not using arguments at the moment!
			itsParent.notifyListener("CUT_LINE_SELECTED");
		}
	}
	

	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setImageInLiveViewport(boolean isImageInLiveViewport)
	{
		this.isImageInLiveViewport = isImageInLiveViewport;
	}
	
	/**
	 * @return true if this cut line is marked as originating in a series shown in a live viewport.
	 */
	public boolean isImageInLiveViewport() {
		return isImageInLiveViewport;
	}
	
	public void setParent(CutLines theCutLines)
	{
		this.itsParent = theCutLines;
	}
	
	public Image getReferenceImage()
	{
		return itsReferencedImage;
	}
	
	public CutLines getParent()
	{
		return itsParent;
	}
	
	public void setCutLineLabel(String theCutLineLabel)
	{
		this.itsLabel = theCutLineLabel;
	}
	
	public String getLabel()
	{
		return itsLabel;
	}
	
	public void setMouseOverSelected(boolean isSelectedOnMouseOver, boolean notifyListener)
	{
		boolean isValueUpdated = false;
		synchronized(this){
			//We will update the selection state only if it is different!
			if(this.isSelectedOnMouseOver!=isSelectedOnMouseOver){
				this.isSelectedOnMouseOver=isSelectedOnMouseOver;
				isValueUpdated = true;
			}
		}

		//If we have really updated the state only then notify listeners of the change
		if(isValueUpdated && notifyListener){
			//Note.: We are not using arguments at the moment!
			itsParent.notifyListener("CUT_LINE_SELECTED");
		}		
	}
	
	public boolean isSelectedOnMouseOver()
	{
		return isSelectedOnMouseOver;
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls load the cursor once.
	 */
	public synchronized static Cursor getCursor()
	{
		if(itsCursor==null)
		{
			itsCursor = CursorManager.getCustomCursor("cursors/cutline.gif", 15, 12);
		}
		return itsCursor;
		
	}
	
	public Stroke getStroke()
	{
		// Selection wins over mouse-over: a line that is both gets the thick dashed stroke.
		if(isSelected)
		{
			return THICK_DASHEDSTROKE;
		}else if(isSelectedOnMouseOver)
		{
			return THIN_DASHEDSTROKE;
		}
		else{
			return SOLIDSTROKE;
		}
	}
	
	
	
	public Color getColor()
	{
		// Same order as getStroke: selected, then mouse-over, then default grey.
		if(isSelected)
		{
			return this.itsSelecedCutLineColor;
		}else if(isSelectedOnMouseOver)
		{
			return this.itsMouseOverCutLineColor;
		}
		else{
			return this.itsDefaultCutLineColor;
		}
	}
	
	public Font getFont()
	{
		return FONT;
	}
	
	public Rectangle getLabelCoordinates()
	{
			// Returns the cached box without recomputing it; call getLabelBoundingBox with an
			// overlay to refresh it.
			return itsLabelBoundingBoxInSC;
	}
	
    private Point getStartPointInScreenCoordinates(IPSOverlayInterface theIPSOverlayInterface)
    {
    	Point aStartPointInSC = null;
    	if(theIPSOverlayInterface!=null)
    	{
    		Rectangle aRenderedImageBounds = theIPSOverlayInterface.getRenderedImageBounds();
    		Rectangle aBounds = theIPSOverlayInterface.getBounds();
    		// The view is placed at the origin so it shares a frame with the screen points the
    		// overlay returns.
    		aBounds.setLocation(0,0);//set it to 0,0 
    		Rectangle aRect = new Rectangle(aBounds.x,aBounds.y,aBounds.width,aBounds.height);
    		
    		//get the rendered image bounds
    		Rectangle.intersect(aBounds, aRenderedImageBounds, aRect);
    		
    		if(itsStartPointInIC!=null && itsEndPointInIC!=null)
    		{
    			Point aStartScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPointInIC);
    			Point aEndScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPointInIC);
    			
    			Line2D.Double aCutLineInSC = new Line2D.Double(aStartScreenPoint.x, aStartScreenPoint.y, aEndScreenPoint.x, aEndScreenPoint.y);
                //Check if rectangle interesects the line or not. If not then we do not plot 
                //It all together
                if(!aBounds.intersectsLine(aCutLineInSC))
                {
            	  return null;
                }
					
                
    			
    			Point2d aStartPoint2d = new Point2d(aStartScreenPoint.x,aStartScreenPoint.y);
    			Point2d aEndPoint2d = new Point2d(aEndScreenPoint.x,aEndScreenPoint.y);				
     			Point2d[] aClipLine = ImageOrientationPositionSpacingAndSize.clipLine(aStartPoint2d, aEndPoint2d, aRect,false);
    			
     			// A clip result with both points at (0,0) is treated as "nothing visible".
     			if(  aClipLine[0].x==0 && aClipLine[0].y==0 &&
     					aClipLine[1].x==0 && aClipLine[1].y==0)
     			{
     				return null;
     			}else{
     				 aCutLineInSC = new Line2D.Double(aClipLine[0].x, aClipLine[0].y, aClipLine[1].x, aClipLine[1].y);
         		    // The start point is the first point of the clipped segment, truncated to
         		    // whole pixels.
         		    aStartPointInSC = new Point((int) aCutLineInSC.x1,
         		    		(int) aCutLineInSC.y1);
     			}

    
    		}
    	}
    	
    	
    	return aStartPointInSC;
    }
    
    private Point getEndPointInScreenCoordinates(IPSOverlayInterface theIPSOverlayInterface)
    {
    	Point aEndPointInSC = null;
    	if(theIPSOverlayInterface!=null)
    	{
    		// Same projection and clipping as getStartPointInScreenCoordinates; only the returned
    		// endpoint differs.
    		Rectangle aRenderedImageBounds = theIPSOverlayInterface.getRenderedImageBounds();
    		Rectangle aBounds = theIPSOverlayInterface.getBounds();
    		aBounds.setLocation(0,0);//set it to 0,0 
    		Rectangle aRect = new Rectangle(aBounds.x,aBounds.y,aBounds.width,aBounds.height);
    		
    		//get the rendered image bounds
    		Rectangle.intersect(aBounds, aRenderedImageBounds, aRect);
    		
    		if(itsStartPointInIC!=null && itsEndPointInIC!=null)
    		{
    			Point aStartScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPointInIC);
    			Point aEndScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPointInIC);
    			
    			Line2D.Double aCutLineInSC = new Line2D.Double(aStartScreenPoint.x, aStartScreenPoint.y, aEndScreenPoint.x, aEndScreenPoint.y);
                //Check if rectangle interesects the line or not. If not then we do not plot 
                //It all together
                if(!aBounds.intersectsLine(aCutLineInSC))
                {
            	  return null;
                }
				
    			
    			Point2d aStartPoint2d = new Point2d(aStartScreenPoint.x,aStartScreenPoint.y);
    			Point2d aEndPoint2d = new Point2d(aEndScreenPoint.x,aEndScreenPoint.y);				
     			Point2d[] aClipLine = ImageOrientationPositionSpacingAndSize.clipLine(aStartPoint2d, aEndPoint2d, aRect,false);
    			
     			if(  aClipLine[0].x==0 && aClipLine[0].y==0 &&
     					aClipLine[1].x==0 && aClipLine[1].y==0)
     			{
     				return null;
     			}else{
     				 aCutLineInSC = new Line2D.Double(aClipLine[0].x, aClipLine[0].y, aClipLine[1].x, aClipLine[1].y);
         		    // The end point is the second point of the clipped segment.
         		    aEndPointInSC = new Point((int) aCutLineInSC.x2,
         		    		(int) aCutLineInSC.y2);
     			}
    		}
    	}
    	
    	
    	return aEndPointInSC;
    }
    
    private Rectangle getLabelCoordinateInScreenPoint(IPSOverlayInterface theIPSOverlayInterface)
    {
    	if(theIPSOverlayInterface!=null)
    	{
    		Rectangle aRenderedImageBounds = theIPSOverlayInterface.getRenderedImageBounds();
    		Rectangle aBounds = theIPSOverlayInterface.getBounds();
    		aBounds.setLocation(0,0);//set it to 0,0 
    		Rectangle aRect = new Rectangle(aBounds.x,aBounds.y,aBounds.width,aBounds.height);
    		
    		//get the rendered image bounds
    		Rectangle.intersect(aBounds, aRenderedImageBounds, aRect);
    		
    		if(itsStartPointInIC!=null && itsEndPointInIC!=null)
    		{
    			Point aStartScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsStartPointInIC);
    			Point aEndScreenPoint = theIPSOverlayInterface.getPointInScreenCoordinates(itsEndPointInIC);
    			
    			Line2D.Double aCutLineInSC = new Line2D.Double(aStartScreenPoint.x, aStartScreenPoint.y, aEndScreenPoint.x, aEndScreenPoint.y);
                //Check if rectangle interesects the line or not. If not then we do not plot 
                //It all together
                if(!aBounds.intersectsLine(aCutLineInSC))
                {
            	  return null;
                }
				
    			
    			Point2d aStartPoint2d = new Point2d(aStartScreenPoint.x,aStartScreenPoint.y);
    			Point2d aEndPoint2d = new Point2d(aEndScreenPoint.x,aEndScreenPoint.y);				
     			// A copy of aRect is passed here, unlike the two endpoint methods.
     			Point2d[] aClipLine = ImageOrientationPositionSpacingAndSize.clipLine(aStartPoint2d, aEndPoint2d, new Rectangle(aRect),false);
    			
     			if(  aClipLine[0].x==0 && aClipLine[0].y==0 &&
     					aClipLine[1].x==0 && aClipLine[1].y==0)
     			{
     				return null;
     			}else{
     				 aCutLineInSC = new Line2D.Double(aClipLine[0].x, aClipLine[0].y, aClipLine[1].x, aClipLine[1].y);
         		    Point aStartPointInSC = new Point((int) aCutLineInSC.x1,
         		    		(int) aCutLineInSC.y1);
         		    
         		      Point aEndPointInSC = new Point((int) aCutLineInSC.x2,
         		    		(int) aCutLineInSC.y2);
         		      
         		      Point [] anAnnotationPoint = new Point[]{aStartPointInSC,aEndPointInSC};
         		      // Only the width and height of this rectangle are kept; its location is
         		      // replaced below.
         		      Rectangle aLabelRect = AnnotationUtils.getTextRectangle(anAnnotationPoint, this.getLabel(), aRenderedImageBounds);
      		      
         		      double aDistanceToStart = aStartPointInSC.distance(new Point(0,0));
         		      double aDistanceToEnd = aEndPointInSC.distance(new Point(0,0));
         		      
         		      // The label goes at the start when the start is no higher on screen and lies
         		      // farther from the origin; e.g. start (100,200), end (50,80): 200 >= 80 and
         		      // about 94 < 224, so it goes at the start. Otherwise it goes at the end.
         		      if(aStartPointInSC.y>=aEndPointInSC.y  && aDistanceToEnd<aDistanceToStart)
         		      {
         		    	 
         		    	 aLabelRect.setLocation(aStartPointInSC);
         		      }else{
         		    	  
         		    	 aLabelRect.setLocation(aEndPointInSC);
         		      }
         		     
         		      
         		      //We have to make sure that never label is out of the bound
         		      if(!aBounds.contains(new Point((int)aLabelRect.getMaxX(),(int)aLabelRect.getMaxY())))
         		      {
         		    	  if(aLabelRect.getMaxX()>=aBounds.getMaxX())
         		    	  {
         		    		 aLabelRect.x = aLabelRect.x - aLabelRect.width;
         		    	  }
         		    	  if(aLabelRect.getMaxY()>=aBounds.getMaxY()){
         		    		  aLabelRect.y = aLabelRect.y - aLabelRect.height;
         		    	  }
         		      }
         		      
         		      int x = aLabelRect.x;
         		      int y = aLabelRect.y;
         		      
         		      // The cached rectangle is reused so later callers of getLabelCoordinates see
         		      // the new position.
         		      if(itsLabelBoundingBoxInSC==null)
         		      {
         		    	 itsLabelBoundingBoxInSC = new Rectangle();
         		    	 
         		      }
         		     
          		     itsLabelBoundingBoxInSC.setBounds(x,y,aLabelRect.width,aLabelRect.height);
     			}
    		}
    	}
    	
    	
    	// If either stored endpoint is null this returns whatever box was cached before.
    	return itsLabelBoundingBoxInSC;
    }  
    
	public Annotation clone() {
		return null;
	}
	
	public void readXML(Node theXmlNode) {
		
	}
	
	public void writeXML(XMLPrintStream thePrintStream) {
		
	}
	

	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPSOverlayInterface)
	{
		// Without an overlay there is no screen frame, so no box is computed.
		if(theIPSOverlayInterface!=null)
		{
			return getLabelCoordinateInScreenPoint(theIPSOverlayInterface);
		}
		
		return null;
		
	}
	
	
	
	
}
