/*
 * Draws an elliptical region annotation on a 3D series view and works out which part of it lies
 * under a screen point. The ellipse is stored as two 3D bounds points and the plane it was drawn
 * on. render and updateSelection both project those points into screen space and rebuild four edge
 * handles from them, and they do so only when the current view plane matches the stored one. The
 * hit test records an EditMode that getEditMode and isSelected expose. The move and edit methods
 * change the 3D points, set itsUpdateMeasurements and repaint. The region analysis model can
 * replace the bounds through regionAnalysisAnnotationModelUpdated.
 */
package com.torvodor.viewer.render3d.annotations;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.render3d.RegionAnalysisModel;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.RegionAnalysisUtils;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Keeps two kinds of geometry. The 3D bounds points and plane are the lasting shape and are
 * written to XML. The 2D handle points are screen positions rebuilt on each render and hit test.
 */
public class RegionAnalysisAnnotation   extends ThreeDAnnotation {

    private static Logger itsLogger = Logger.getLogger(RegionAnalysisAnnotation.class);

    /**
     * Opposite corners of the ellipse's bounding box in volume coordinates; the setEdit methods
     * keep the second corner at or beyond the first in x and y.
     */
    protected VECTOR3D itsFirstBoundsPointIn3D;
    protected VECTOR3D itsSecondBoundsPointIn3D;
    /**
     * Plane the annotation belongs to; render and updateSelection do nothing unless
     * AnnotationUtils.areTwoPlanesSame matches it against the plane of the current render
     * transform.
     */
    protected PLANEEQF itsPlaneEquation;
    protected String itsLabel = "";

    /**
     * Starts as NONE, but updateSelection sets it to null when nothing is hit, and isSelected
     * treats null as not selected.
     */
    protected EditMode itsEditMode = EditMode.NONE;
    /**
     * Measured from font metrics during render and reused by updateSelection for the label hit
     * box, so label hits depend on an earlier render.
     */
    protected Dimension itsLabelSize;
    /**
     * Handle point the leader line starts from; render compares it with the handles by
     * coordinates, not by identity.
     */
    protected Point itsLabelAnchor;
    /**
     * Bottom-left corner of the label in screen pixels; the label box is drawn above this point.
     */
    protected Point itsLabelCoor;
    /**
     * Screen-space handles at the midpoints of the projected box edges, written by both render and
     * updateSelection.
     */
    protected Point its2DTopPoint;
    protected Point its2DBottomPoint;
    protected Point its2DLeftPoint;
    protected Point its2DRightPoint;
    protected boolean isSelectAllAnnotation;
    protected AbstractSeries3DWindow itsSeries3DWindow;
    /**
     * render returns at once while this is false.
     */
    protected boolean itsHasEnoughMeasurement;
    /**
     * While true, render rebuilds the label text on every frame.
     */
    protected boolean itsUpdateLabel;
    /**
     * Set by every geometry change and cleared in updateLabel.
     */
    protected boolean itsUpdateMeasurements = true;
    protected boolean itsIsVolumeMeasurement = true;
    protected boolean itsIsVolumeClipped = false;
    private RegionAnalysisModel itsRegionAnalysisModel = null;

    
    /**
     * Result of a hit test: a handle, the whole ellipse, the label, or NONE.
     */
    public enum EditMode {
        NONE,
        MOVE_LABEL,
        MOVE_ANNOTATION,
        EDIT_TOP_POINT,
        EDIT_BOTTOM_POINT,
        EDIT_LEFT_POINT,
        EDIT_RIGHT_POINT
      };

      /**
       * Creates the annotation and registers it with the given region analysis model.
       */
      public RegionAnalysisAnnotation(AbstractSeries3DWindow theSeries3DWindow, VECTOR3D theFirstBoundsPointIn3D,
    		  VECTOR3D theSecondBoundsPointIn3D, Point theLabelPoint,  PLANEEQF thePlaneEquation,
    		  boolean isVolume, RegionAnalysisModel regionAnalysisModel) {
    	  itsSeries3DWindow = theSeries3DWindow;
    	  itsFirstBoundsPointIn3D = theFirstBoundsPointIn3D;
    	  itsLabelSize = new Dimension();
    	  itsSecondBoundsPointIn3D = theSecondBoundsPointIn3D;
    	  itsPlaneEquation = thePlaneEquation;
    	  // The label coordinate is copied, so the in-place changes made by move and moveLabel
    	  // never touch the caller's Point. The anchor keeps the caller's object until
    	  // updateAnchorPoint replaces it with a handle point.
    	  itsLabelCoor = new Point(theLabelPoint);
    
    	  itsLabelAnchor = theLabelPoint;
    	  itsHasEnoughMeasurement = true;
    	  itsUpdateLabel = true;
    	  itsUpdateMeasurements = true;
    	  itsIsVolumeMeasurement = isVolume;
    	  itsRegionAnalysisModel = regionAnalysisModel;
    	  // Registration is the last step, so the model receives an annotation whose fields are
    	  // all set.
    	  itsRegionAnalysisModel.addRegionAnalysisAnnotation(this);

      }
      
      /**
       * Projects both bounds points with the cached render and volume parameters and rebuilds the
       * handles. It then refreshes the label and anchor, measures the label and draws. Missing
       * parameters or a different plane mean nothing is drawn. Any exception is logged and the
       * frame is skipped.
       */
      public void render(Graphics theGraphics, RenderControl theRenderControl) {

        if (!itsHasEnoughMeasurement) {
          return;
        }
        try {
          com.fovia.hdrcsrv.RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
          if (rp != null) {
            PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
            if (itsFirstBoundsPointIn3D != null && itsSecondBoundsPointIn3D != null && itsPlaneEquation != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEquation, planEquation)) {
              VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();
              if( vdp != null ){
                VECTOR3D[] elipse = new VECTOR3D[2];
                // The projection takes only the x voxel spacing, for all three axes.
                elipse[0] = hdrc3DHelpers.volume2ProjectionPlane(itsFirstBoundsPointIn3D.x, itsFirstBoundsPointIn3D.y, itsFirstBoundsPointIn3D.z,
                rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
                elipse[1] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondBoundsPointIn3D.x, itsSecondBoundsPointIn3D.y, itsSecondBoundsPointIn3D.z,
                rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
                
                // Rounding with +0.5 and then taking min and max gives the same box whichever
                // corner comes first. Example: projected x values 120.4 and 80.6 become 120 and
                // 81, so x1=81, x2=120 and the top handle's x is (81+120)/2=100.
                int x1 = Math.min((int) (elipse[0].x+0.5), (int) (elipse[1].x+0.5));
                int x2 = Math.max((int) (elipse[0].x+0.5), (int) (elipse[1].x+0.5));
                int y1 = Math.min((int) (elipse[0].y+0.5), (int) (elipse[1].y+0.5));
                int y2 = Math.max((int) (elipse[0].y+0.5), (int) (elipse[1].y+0.5));
                
                // Integer division puts each handle on the floor of the edge midpoint.
                its2DTopPoint = new Point((x1+x2)/2, y1);
                its2DBottomPoint = new Point((x1+x2)/2, y2);
                its2DLeftPoint = new Point(x1, (y1+y2)/2);
                its2DRightPoint = new Point(x2, (y1+y2)/2);

                // The font is set here so the metrics read below measure the annotation font. This
                // happens only when the label is rebuilt.
                if (itsUpdateLabel) {
                  theGraphics.setFont(THREEDANNOTATION_FONT);
                  updateLabel(theRenderControl);
                }
                
                // Must run after the handles are rebuilt, because it measures distances to them.
                updateAnchorPoint(theRenderControl);
                // Rounds the font height to an even number. A height of 15 gives round(7.5)=8, so
                // 16; a height of 14 stays 14.
                int TextHeight = Math.round(theGraphics.getFontMetrics()
                    .getHeight() / 2f) * 2;
                Dimension textBounds = AnnotationUtils.getTextBounds(theGraphics.getFontMetrics(), TextHeight,
                    itsLabel);

                itsLabelSize.setSize(textBounds.width, textBounds.height);
                // The box starts 2 pixels above itsLabelCoor plus the label height. For coor.y=200
                // and height 16, the top edge is at y=182.
                Rectangle labelBoundingBox = new Rectangle(itsLabelCoor.x,
                    itsLabelCoor.y - itsLabelSize.height - 2, itsLabelSize.width,
                    itsLabelSize.height);
                labelBoundingBox.setBounds(labelBoundingBox.x ,labelBoundingBox.y,
                labelBoundingBox.width, labelBoundingBox.height);

                renderRegionAnalysisMeasurement(theGraphics, labelBoundingBox);
              }
            }
          }
        }
        catch (Exception anException) {
          // The exception is concatenated into the message, so no stack trace is logged here.
          itsLogger.warn("Error while rendering the Region Analysis annotation." + anException);
        }
      }

      /**
       * Renders the ellipse, the label and the anchor line of this measurement annotation 
       *  
       * @param theGraphics
       * @param theLabelBounds
       */
      private void renderRegionAnalysisMeasurement(Graphics theGraphics,
          Rectangle theLabelBounds) {
        // The cast assumes the Graphics passed to render is a Graphics2D.
        Graphics2D g2D = (Graphics2D) (theGraphics);
        g2D.setColor(THREEDANNOTATION_COLOR); 
        
        int aWidth = Math.abs(its2DRightPoint.x - its2DLeftPoint.x);
        int aHeight = Math.abs( its2DBottomPoint.y - its2DTopPoint.y);
        int aStartXPosition = its2DLeftPoint.x;
        int aStartYPosition = its2DTopPoint.y; 
        g2D.setStroke(getStroke());
        g2D.setPaint(THREEDBACKGROUND_COLOR);
        // A copy in the background colour, offset by one pixel, is drawn first and then the real
        // outline over it, so the ellipse stands out on any image.
        g2D.drawOval(aStartXPosition + 1, aStartYPosition + 1, aWidth, aHeight);
        g2D.setPaint(THREEDANNOTATION_COLOR); 
        g2D.drawOval(aStartXPosition, aStartYPosition, aWidth, aHeight);

        g2D.setFont(THREEDANNOTATION_FONT);
        int TextHeight = Math.round(g2D.getFontMetrics()
            .getHeight() / 2f) * 2;
        // Multi-line labels are split on newlines and each line is drawn TextHeight pixels below
        // the previous one. An empty label gives one empty line.
        String[] lines = itsLabel.split("\n");

        int x = theLabelBounds.x;
        // The first baseline sits two thirds of the text height below the box top. For TextHeight
        // 16 that is (int)(10.67+0.5)=11.
        int y = theLabelBounds.y + (int) (TextHeight * 2f / 3f + .5);
        
        // The thick border uses the same enlarged rectangle as the fill below it and is drawn
        // first.
        if( itsEditMode == EditMode.MOVE_LABEL ){
          g2D.setStroke(THICK_BASIC_STROKE);
          g2D.setPaint(THREEDANNOTATION_COLOR);
          theGraphics.drawRect(theLabelBounds.x - 3, theLabelBounds.y - 1,
          theLabelBounds.width + 5, theLabelBounds.height + 2);
        }

        // The background box pads the label by 3 pixels on the left, 2 on the right and 1 above
        // and below.
        g2D.setPaint(THREEDBACKGROUND_COLOR);
        theGraphics.fillRect(theLabelBounds.x - 3, theLabelBounds.y - 1,
            theLabelBounds.width + 5, theLabelBounds.height + 2);
        // Each line is drawn twice, in the background colour and then 1 pixel to the right in the
        // annotation colour.
        for (String line : lines) {
          g2D.setPaint(THREEDBACKGROUND_COLOR);
          g2D.drawString(line, x, y);
          g2D.setPaint(THREEDANNOTATION_COLOR);
          g2D.drawString(line, x + 1, y);
          y += (TextHeight);
        }
        
        
        // Draws a circle of radius 10 around the handle under edit; at most one of these four
        // checks is true.
        if( itsEditMode == EditMode.EDIT_TOP_POINT ) {
          g2D.drawOval(its2DTopPoint.x - 10, its2DTopPoint.y - 10, 20, 20);
        }
        
        if( itsEditMode == EditMode.EDIT_BOTTOM_POINT ) {
          g2D.drawOval(its2DBottomPoint.x - 10, its2DBottomPoint.y - 10, 20, 20);
        }
        
        if( itsEditMode == EditMode.EDIT_LEFT_POINT ) {
          g2D.drawOval(its2DLeftPoint.x - 10, its2DLeftPoint.y - 10, 20, 20);
        }
        
        if( itsEditMode == EditMode.EDIT_RIGHT_POINT ) {
          g2D.drawOval(its2DRightPoint.x - 10, its2DRightPoint.y - 10, 20, 20);
        }
        
        // The anchor is matched by coordinates because readXML restores it as a new Point. If
        // handles coincide, the later check wins. If none match, for example before
        // updateAnchorPoint has run on a restored annotation, no leader line is drawn.
        Point anAnchor = null;
        if( itsLabelAnchor.x == its2DTopPoint.x && itsLabelAnchor.y == its2DTopPoint.y) {
          anAnchor = its2DTopPoint;
        }
        if( itsLabelAnchor.x == its2DBottomPoint.x && itsLabelAnchor.y == its2DBottomPoint.y) {
         anAnchor = its2DBottomPoint; 
        }
        if( itsLabelAnchor.x == its2DLeftPoint.x && itsLabelAnchor.y == its2DLeftPoint.y) {
         anAnchor = its2DLeftPoint; 
        }
        if( itsLabelAnchor.x == its2DRightPoint.x && itsLabelAnchor.y == its2DRightPoint.y) {
          anAnchor = its2DRightPoint; 
        }
                
         if( anAnchor != null ) {
           g2D.setStroke(DASHED_BASIC_STROKE);
           // The leader line ends 3 pixels right of and 10 pixels below the label box's top-left
           // corner.
           theGraphics.drawLine(anAnchor.x, anAnchor.y, theLabelBounds.x + 3, theLabelBounds.y + 10);
         }
        
      }

      
      
      public EditMode getEditMode() {
        return itsEditMode;
      }
      

      /**
       * Applies the delta only if the first corner stays at or before the second in both x and y;
       * z is not checked. Example: first.x=10, second.x=20, deltaX=15 gives 25>20, so the edit is
       * rejected and nothing is repainted.
       */
      public void setEditFirstBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ) {
        if (itsSecondBoundsPointIn3D.x >= itsFirstBoundsPointIn3D.x + theDeltaX  
          && itsSecondBoundsPointIn3D.y >= itsFirstBoundsPointIn3D.y + theDeltaY) {
          itsFirstBoundsPointIn3D.x = itsFirstBoundsPointIn3D.x + theDeltaX;
          itsFirstBoundsPointIn3D.y = itsFirstBoundsPointIn3D.y + theDeltaY;
          itsFirstBoundsPointIn3D.z = itsFirstBoundsPointIn3D.z + theDeltaZ;
          itsSeries3DWindow.repaint();
          itsUpdateMeasurements = true;
        }
      }
      
      /**
       * Mirror of setEditFirstBoundsPoint: the second corner may not move before the first in x or
       * y, and a rejected delta changes nothing.
       */
      public void setEditSecondBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ) {
        if (itsSecondBoundsPointIn3D.x + theDeltaX >= itsFirstBoundsPointIn3D.x
          && itsSecondBoundsPointIn3D.y + theDeltaY >= itsFirstBoundsPointIn3D.y ) {
          itsSecondBoundsPointIn3D.x = itsSecondBoundsPointIn3D.x + theDeltaX;
          itsSecondBoundsPointIn3D.y = itsSecondBoundsPointIn3D.y + theDeltaY;
          itsSecondBoundsPointIn3D.z = itsSecondBoundsPointIn3D.z + theDeltaZ;
          itsSeries3DWindow.repaint();
          itsUpdateMeasurements = true;
        }
      }

      
      
      public AbstractSeries3DWindow getSeries3DWindow( ) {
        return itsSeries3DWindow;
      }

      /**
       * Updates the screen coordinates for the anchor of this measurement by
       * choosing the point of the ellipse (top, bottom, left, right) closest to the label.
       * 
       * @param theRenderControl The render control providing the render and volume data params
       */
      protected void updateAnchorPoint(RenderControl theRenderControl) {
        try {
          com.fovia.hdrcsrv.RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached(); 
          VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();

          if (rp == null || vdp == null) {
            return;
          }

          // don't update anchor point if the label is close to one of the points
          double lengthFromTopPoint = getLength(rp, vdp, its2DTopPoint, itsLabelCoor);
          // Each early return stops before the remaining handles are measured.
          if (lengthFromTopPoint < 10) { return; }
          double lengthFromBottomPoint = getLength(rp, vdp, its2DBottomPoint, itsLabelCoor);
          if (lengthFromBottomPoint < 10) { return; }
          double lengthFromLeftPoint = getLength(rp, vdp, its2DLeftPoint, itsLabelCoor);
          if (lengthFromLeftPoint < 10) { return; }
          double lengthFromRightPoint = getLength(rp, vdp, its2DRightPoint, itsLabelCoor);
          if (lengthFromRightPoint < 10) { return; }

          // Assigns a handle object itself, so a later rebuild of the handles leaves the anchor
          // pointing at the old Point until this runs again.
          double aClosestDistance = lengthFromTopPoint;
          itsLabelAnchor = its2DTopPoint;
          if( lengthFromBottomPoint < aClosestDistance ) {
            aClosestDistance = lengthFromBottomPoint;
            itsLabelAnchor = its2DBottomPoint;
          }
          if( lengthFromLeftPoint < aClosestDistance ) {
            aClosestDistance = lengthFromLeftPoint;
            itsLabelAnchor = its2DLeftPoint;
          }
          if( lengthFromRightPoint < aClosestDistance ) {
            itsLabelAnchor = its2DRightPoint;
          }
        }
        catch (Exception anException) {
          itsLogger.warn("Failed to update the anchor of the line " + toString(), anException);
        }
      }

      
      /**
       * Updates this measurement label
       */
      protected void updateLabel(RenderControl renderControl) {
        try{
          if (itsUpdateMeasurements){
            itsUpdateMeasurements = false;
          }
          itsLabel = getLabelString();
        }
        catch (Exception anException){
          itsLogger.warn("Falied to update the label associated with the measurement ", anException);
        }
      }
      
      /**
       * Returns the label text; empty by default
       */
      protected  String getLabelString(){

        // Subclasses supply the real text. With this default, render draws an empty label box.
        return "";
      }

      /**
       * Determine if the current render type is a MIP
       * @return true for the MIP render types outside an MPR window
       */
      protected boolean isMIP() {
        // MPR windows never count as MIP, whatever their render type.
        if( itsSeries3DWindow instanceof SeriesMPRWindow ) {
          return false;
        }
        // Only these two render type codes count as MIP.
        if (itsSeries3DWindow.getRenderType() == 2048 
            || itsSeries3DWindow.getRenderType() == 512) {
          return true;
        }
        else {
          return false;
        }

      }

      /**
       * Shifts both 3D corners by the first three deltas and the label by the screen deltas. The
       * casts to int truncate, so deltaX=2.9 moves the label 2 pixels. Listeners receive the new
       * centre after the change.
       */
      public void move(double theDelayX, double theDelayY, double theDelayZ, double theDeltaX,
          double theDeltaY) {
        itsFirstBoundsPointIn3D.x = itsFirstBoundsPointIn3D.x + theDelayX;
        itsFirstBoundsPointIn3D.y = itsFirstBoundsPointIn3D.y + theDelayY;
        itsFirstBoundsPointIn3D.z = itsFirstBoundsPointIn3D.z + theDelayZ;
        itsSecondBoundsPointIn3D.x = itsSecondBoundsPointIn3D.x + theDelayX;
        itsSecondBoundsPointIn3D.y = itsSecondBoundsPointIn3D.y + theDelayY;
        itsSecondBoundsPointIn3D.z = itsSecondBoundsPointIn3D.z + theDelayZ;
        itsLabelCoor.x = itsLabelCoor.x + (int) theDeltaX;
        itsLabelCoor.y = itsLabelCoor.y + (int) theDeltaY;  
        itsSeries3DWindow.repaint();
        itsSeries3DWindow.notifyListeners(new ThreedPositionUpdateSeriesWindowEvent(itsSeries3DWindow, getCenterPoint(), false));
        itsUpdateMeasurements = true;

      }

      /**
       * deltaZ is ignored and the measurement flag is left alone, because only the label moves.
       */
      public void moveLabel(double deltaX, double deltaY, double deltaZ) {
        itsLabelCoor.x = itsLabelCoor.x + (int) deltaX;
        itsLabelCoor.y = itsLabelCoor.y + (int) deltaY;  
        itsSeries3DWindow.repaint();
      }

      /**
       *  get the stroke for annotations
       */
      protected BasicStroke getStroke(){
        // The outline is thick while the whole annotation is being moved or while select-all is
        // on.
        if (itsEditMode == EditMode.MOVE_ANNOTATION || isSelectAllAnnotation){
          return THICK_BASIC_STROKE;
        }
        return THIN_BASIC_STROKE;
      }
      
      @Override
      public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow) {
        // The hit test overwrites itsEditMode as a side effect, so asking whether a point selects
        // this annotation also changes the mode later used for drawing and editing.
        return getEditMode(thePoint) != null;
      }
      
      protected EditMode getEditMode( Point the2DPoint ){

        // A null point skips the hit test and returns the stored mode.
        if( the2DPoint != null ){
        updateSelection(the2DPoint);}
        return itsEditMode;
      }
      
          
      /**
       * Hit tests in a fixed priority: the top, left, bottom and right handles, then the ellipse
       * interior, then the label box. The first match wins.
       */
      private void updateSelection(Point the2DPoint) {
        // Cleared first so any failed step or early exit leaves no selection.
        itsEditMode = null;
        try
        {
          RenderControl renderControl = itsSeries3DWindow.getRenderControl();
          RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached(); 
          VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();
          // When params are missing, the plane differs or the point cannot be mapped, itsEditMode
          // stays null.
          if (rp != null && vdp != null) {
            PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
            if (itsFirstBoundsPointIn3D != null && itsSecondBoundsPointIn3D != null && itsPlaneEquation != null 
              && AnnotationUtils.areTwoPlanesSame(itsPlaneEquation, planEquation) ) {
              VECTOR3D aStartBoundsPoint = hdrc3DHelpers.volume2ProjectionPlane( itsFirstBoundsPointIn3D.x,
              itsFirstBoundsPointIn3D.y, itsFirstBoundsPointIn3D.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
              VECTOR3D aSecondBoundspoint = hdrc3DHelpers.volume2ProjectionPlane( itsSecondBoundsPointIn3D.x,
              itsSecondBoundsPointIn3D.y, itsSecondBoundsPointIn3D.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
              // The pointer goes to 3D through the window and is projected back, so it lies in the
              // same screen space as the projected corners.
              VECTOR3D pointToCheck = itsSeries3DWindow.get3DPoint(the2DPoint);
              if( pointToCheck != null ){
                VECTOR3D threeDPoint = hdrc3DHelpers.volume2ProjectionPlane( pointToCheck.x,
                  pointToCheck.y, pointToCheck.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

                // The same rounding and min/max as in render, so the handles tested here match the
                // ones drawn.
                int x1 = Math.min((int) (aStartBoundsPoint.x+0.5), (int) (aSecondBoundspoint.x+0.5));
                int x2 = Math.max((int) (aStartBoundsPoint.x+0.5), (int) (aSecondBoundspoint.x+0.5));
                int y1 = Math.min((int) (aStartBoundsPoint.y+0.5), (int) (aSecondBoundspoint.y+0.5));
                int y2 = Math.max((int) (aStartBoundsPoint.y+0.5), (int) (aSecondBoundspoint.y+0.5));
                
                its2DTopPoint = new Point((x1+x2)/2, y1);
                its2DBottomPoint = new Point((x1+x2)/2, y2);
                its2DLeftPoint = new Point(x1, (y1+y2)/2);
                its2DRightPoint = new Point(x2, (y1+y2)/2);


                // A 10x10 box centred on the pointer: a handle is hit when it lies within 5 pixels
                // on both axes. With the pointer at (100,50), a handle at (103,47) is hit and one
                // at (106,50) is not.
                Rectangle2D.Double scLabelRect = new Rectangle2D.Double( threeDPoint.x - 5, threeDPoint.y - 5 , 10, 10);
                if( scLabelRect.contains(new Point2D.Double( its2DTopPoint.x, its2DTopPoint.y ))) {
                 itsEditMode = EditMode.EDIT_TOP_POINT;
                }
                else if( scLabelRect.contains(new Point2D.Double( its2DLeftPoint.x, its2DLeftPoint.y ))) {
                  itsEditMode = EditMode.EDIT_LEFT_POINT;
                 }
                else if( scLabelRect.contains(new Point2D.Double( its2DBottomPoint.x, its2DBottomPoint.y ))) {
                  itsEditMode = EditMode.EDIT_BOTTOM_POINT;
                 }
                else if( scLabelRect.contains(new Point2D.Double( its2DRightPoint.x, its2DRightPoint.y ))) {
                  itsEditMode = EditMode.EDIT_RIGHT_POINT;
                 }
                else if( isRegionAnalysisEllipseSelected(aStartBoundsPoint, aSecondBoundspoint, threeDPoint) ){
                    itsEditMode = EditMode.MOVE_ANNOTATION;
                }
                else {
                
                   
                  // Uses the label size measured by the last render; before any render,
                  // itsLabelSize is 0x0, so the label can't be hit.
                  Rectangle labelBoundingBox = new Rectangle(itsLabelCoor.x,
                      itsLabelCoor.y - itsLabelSize.height - 2, itsLabelSize.width,
                      itsLabelSize.height);
                  labelBoundingBox.setBounds(labelBoundingBox.x ,labelBoundingBox.y,
                  labelBoundingBox.width, labelBoundingBox.height);
                  if( labelBoundingBox.contains(new Point((int) (threeDPoint.x+0.5),  (int) (threeDPoint.y+0.5)))) {
                    itsEditMode =  EditMode.MOVE_LABEL;
                  }
                  else {
                    itsEditMode = null;
                   }
                }
              }
            }
          }
        }
        catch (Exception anException )
        {
          itsLogger.warn("Error while updating the selection for the annotation :" + toString() ,anException);
        }
      }
      


      /**
       * Checks if the given (x,y) point is contained in the elipse 
       * that is defined by the start and end x, y coordinates
       * for the elipse, enlarged by a margin of 5 on each side.
       * 
       * @param theStartPoint The start X, Y coordinate for the elipse
       * @param theEndPoint The end X, Y coordinate for the elipse
       * @param thePointToCheck The x,y coordinates that is being checked
       * @return true if the x,y coordinate falls within the enlarged elipse
       */
      public boolean isRegionAnalysisEllipseSelected(VECTOR3D theStartPoint, VECTOR3D theEndPoint,  VECTOR3D thePointToCheck){
        
        // Uses the smaller x and y of the two points as the top left corner and grows the ellipse
        // by 5 on every side.
        // Example: start (100,50) and end (140,70) give an ellipse at (95,45), 50 wide and 30
        // high. Width and height are truncated to whole numbers.
        int aWidth = (int) Math.abs(theEndPoint.x - theStartPoint.x);
        int aHeight = (int) Math.abs( theEndPoint.y - theStartPoint.y);

        Ellipse2D.Double outerEllipse = new Ellipse2D.Double(Math.min(theStartPoint.x, theEndPoint.x) - 5,
          Math.min(theStartPoint.y, theEndPoint.y) - 5,
          aWidth + 10, aHeight + 10 );
        // Ellipse2D.contains tests the whole interior, so a point anywhere inside the enlarged
        // ellipse selects it, not only points near the outline.
        if( outerEllipse.contains( new Point2D.Double(thePointToCheck.x, thePointToCheck.y))) {
            return true;
          }
        return false;
      }
      
      public boolean hasEnoughMeasurement( ) {
        return itsHasEnoughMeasurement;
      }
      
      @Override
      public void writeXML(XMLPrintStream thePrintStream) {
        // Writes the 3D corners, plane, label text and label placement. The screen handles and
        // edit mode are not saved, because they are rebuilt from the stored geometry.
        thePrintStream.println(XMLUtility.startTag(getNodeName()));
        thePrintStream.printElement("FirstBoundsPoint", itsFirstBoundsPointIn3D);
        thePrintStream.printElement("SecondBoundsPoint", itsSecondBoundsPointIn3D);
        thePrintStream.printElement("Label", itsLabel);
        thePrintStream.printElement("AnchorPoint", itsLabelAnchor);
        thePrintStream.printElement("LabelCoordinateTag", itsLabelCoor);
        thePrintStream.printElement("LabelSizeTag", itsLabelSize);
        thePrintStream.printElement("PlaneEquation", itsPlaneEquation);
        thePrintStream.println(XMLUtility.endTag(getNodeName()));

      }
      
      @Override
      public void readXML(Node theXmlNode ) {       
        // Looks each element up by tag name, so element order does not matter. The window, model
        // and edit mode keep the values they already had.
        itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
        itsFirstBoundsPointIn3D = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode,
          "FirstBoundsPoint"));
        itsSecondBoundsPointIn3D = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode,
            "SecondBoundsPoint"));
        itsLabelAnchor =  XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
        itsPlaneEquation = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
        itsLabelCoor = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
        itsLabelSize =  XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
      }

      
      
      @Override
      public String toString() {
        StringBuilder toString = new StringBuilder();
        // Fields are appended with no separators between them, only the labels.
        toString.append("[").append(getClass().getName()).append(":");
        toString.append("First Bounds Point: ").append(itsFirstBoundsPointIn3D);
        toString.append("Second Bounds Point: ").append(itsSecondBoundsPointIn3D);
        toString.append("Label: ").append(itsLabel);
        toString.append("Label Size: ").append(itsLabelSize);
        toString.append("Label Coordinates: ").append(itsLabelCoor);
        toString.append("Label Anchor Point: ").append(itsLabelAnchor);
        toString.append("Edit Mode: ").append(itsEditMode);
        toString.append("]");
        
        return toString.toString();
      }

    public void selectAllAnnotation(boolean selectAllAnnotation) {
        isSelectAllAnnotation = selectAllAnnotation;
    }

	/**
	 * Midpoint of the two corners. Example: (10,20,30) and (30,40,30) give (20,30,30).
	 */
	public Point3d getCenterPoint() {
		return new Point3d((itsFirstBoundsPointIn3D.getX() + itsSecondBoundsPointIn3D.getX()) / 2,
						(itsFirstBoundsPointIn3D.getY() + itsSecondBoundsPointIn3D.getY()) / 2,
						(itsFirstBoundsPointIn3D.getZ() + itsSecondBoundsPointIn3D.getZ()) / 2);
	}
	/**
	 * Adopts the current view plane when render parameters are cached, and otherwise keeps the old
	 * plane. It then replaces both corners with the vectors that RegionAnalysisUtils builds from
	 * the model's centre and radius.
	 */
	public void regionAnalysisAnnotationModelUpdated() {
		RenderControl renderControl = itsSeries3DWindow.getRenderControl();
		RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached(); 
		if (rp != null ){
			itsPlaneEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
		}
		Point3d centerPoint = itsRegionAnalysisModel.getCenterPoint();
		double radius = itsRegionAnalysisModel.getRadius();
		VECTOR3D[] vectorArray = RegionAnalysisUtils.getBoundPointVectors(itsSeries3DWindow, centerPoint, radius);
		itsFirstBoundsPointIn3D = vectorArray[0];
		itsSecondBoundsPointIn3D = vectorArray[1];
		itsUpdateMeasurements = true;
		itsSeries3DWindow.repaint();
	}
	/**
	 * Returns the text from the last updateLabel or readXML; it is not recomputed here.
	 */
	public String getLabel(){
		return itsLabel;
	}
	
 }
