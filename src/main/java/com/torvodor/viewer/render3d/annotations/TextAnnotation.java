/*
 * Places a free-text label at a 3D point on a stored plane and draws it only while the current
 * view shows that plane. render projects the anchor point onto the screen, draws the text, then
 * measures the text size and stores its bounds for later use. Selection works in a similar way:
 * the click's 3D point and the label coordinate are both projected with the same render parameters
 * and compared, and the result is kept in itsEditMode. moveLabel shifts the anchor and the label
 * coordinate together. writeXML and readXML save and restore the text, the points, the size and
 * the plane.
 */
package com.torvodor.viewer.render3d.annotations;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.AnnotationUtils;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Rendering for a text annotation placed at a point on a plane in 3D space.
 * The text is drawn only when the current view shows that plane.
 */
public class TextAnnotation extends ThreeDAnnotation
{
   		
  private static final Logger itsLogger = Logger.getLogger(ROIAnnotation.class);
  
  /**
   * Loaded once for the class; the cursor hotspot is at (10,10) in the image.
   */
  private static final Cursor  itsCursor = CursorManager.getCustomCursor("cursors/TextCursor.png",10,10);
  
  /**
   * The same font is used to draw the text and to measure its width in setLableSize, so the drawn
   * text and the box size agree.
   */
  private final Font FONT = new Font("MS Sans Serif", Font.BOLD, 15);
  
  /** The start point which represents the annotation in 3D space. */
  private VECTOR3D itsAnnotationStartPoint;
  /** The plan equation. */
  private PLANEEQF itsPlaneEquation;
  
  /**
   * Starts as NONE, but updateSelection resets it to null; callers compare it only with
   * SELECT_LABEL, so null and NONE both mean not selected.
   */
  private EditMode itsEditMode = EditMode.NONE;
  /** The size of the label. */
  
  private Dimension itsLabelSize;
  
  /** The annotation text. */
  
  private String itsAnnotationText;
  
  /**
   * Bounds from the last draw with non-empty text; null until such a draw happens.
   */
  private Rectangle itsLabelBounds;
  
  /**
   * Rebuilt on every render at the projected anchor point.
   */
  private Rectangle labelBoundingBox;
  
  public enum EditMode{
    SELECT_LABEL,
    EDIT_TEXT,
    MOVE_LABLE,
    NONE
  }

  /**
   * The label coordinates.
   */
  private VECTOR3D itsLabelCoordinate;
  
  /** Flag to check whether to select all annotation at once. */
  private boolean isSelectAllAnnotation;

  /**
   * Constructor.
   */
  public TextAnnotation()
  {
    // All fields stay null here until readXML fills them.
    super();
  }
  /**
   * Constructor.
   * 
   * @param theTextAnnotationPoint the text annotation point.
   * @param thePlanEquation the plan equation.
   * @param theAnnotationText the text.
   */
  public TextAnnotation(VECTOR3D theTextAnnotationPoint, PLANEEQF thePlanEquation,String theAnnotationText)
  {	  
    // The caller's vector is kept by reference, so moveLabel changes that object in place.
    itsAnnotationStartPoint = theTextAnnotationPoint;
    itsPlaneEquation = thePlanEquation;
    // Starts at zero size; the first render uses a 0×0 box, and the measured size applies from the
    // next render on.
    itsLabelSize = new Dimension();
    itsAnnotationText = theAnnotationText;
    itsLabelCoordinate = new VECTOR3D(theTextAnnotationPoint);
  }
	/**
	 * Nothing is drawn without a RenderControl; the overload below does the drawing.
	 */
	@Override
	public void render(Graphics theGraphics) {
	}
	
  public void updateSelect(Point thePoint){
  }
	
	public void render(Graphics theGraphics, RenderControl theRenderControl)
	{
		try 
		{
			RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
			// The plane of the current view comes from the render transform; the text is drawn
			// only when it matches the stored plane.
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
			if (itsAnnotationStartPoint != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEquation, planEquation)) 
			{
				VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();
				// Without volume parameters the point cannot be projected, so the text is skipped
				// for this frame.
				if (vdp != null) 
				{
					VECTOR3D anAnnotationPoint = hdrc3DHelpers.volume2ProjectionPlane(itsAnnotationStartPoint.x,itsAnnotationStartPoint.y, 
							itsAnnotationStartPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform,rp.RenderImageSize);

					// The box's top-left corner is the projected anchor, and its size is the one
					// measured on the previous draw.
					labelBoundingBox = new Rectangle((int) anAnnotationPoint.x, (int) anAnnotationPoint.y,
							itsLabelSize.width, itsLabelSize.height);
					labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width, labelBoundingBox.height);
					
					renderTextMeasurment(theGraphics, anAnnotationPoint, labelBoundingBox);
				}
			}
		} catch (Exception anException) 
		{
			itsLogger.warn("Error while rendering the Text measurement." + anException);
		}
	}
	
	private void renderTextMeasurment(Graphics theGraphics, VECTOR3D theAnnotationStartPoint, Rectangle theLabelBounds)
	{
		if (itsAnnotationText != null && itsAnnotationText.length() > 0) 
		{
			Graphics2D g2D = (Graphics2D) theGraphics;
			g2D.setColor(THREEDANNOTATION_COLOR);
			g2D.setFont(FONT);
			// The baseline sits on the box's bottom edge, so the text is drawn inside the box.
			g2D.drawString(itsAnnotationText, theLabelBounds.x, theLabelBounds.y + theLabelBounds.height);

			// The size is measured after drawing, so a change in the text resizes the box only on
			// the next render.
			setLableSize(itsAnnotationText);
			setLableBounds(theLabelBounds);
			if(itsEditMode ==  EditMode.SELECT_LABEL || isSelectAllAnnotation )
			{		
				g2D.setStroke(THICK_BASIC_STROKE);
				// The outline is shown for an edit-mode selection or when select-all is on,
				// shifted 2 px left and 4 px down from the box.
				theGraphics.drawRect(theLabelBounds.x - 2, theLabelBounds.y + 4, theLabelBounds.width, theLabelBounds.height);
			}
		}
	}
	
	private void setLableBounds(Rectangle theLabelBounds)
	{
		itsLabelBounds = theLabelBounds;
	}
	public Rectangle getLableBounds()
	{
		return itsLabelBounds;
	}
	public void setLableSize(String theText)
	{
		// The width is the string width plus 6 px, so text 50 px wide gives 56; the height does
		// not depend on the text.
		int theWidth = Toolkit.getDefaultToolkit().getFontMetrics(FONT).stringWidth(theText) + 6;
		int theHeight = (2 * TextAnnotation.LABELHEIGHT) + 2;
		Rectangle textBounds = new Rectangle(0,0,theWidth,theHeight);
		itsLabelSize.setSize(textBounds.width, textBounds.height);
	}

	/**
	 * Move the label.
	 *
	 * @param delayX the delay x
	 * @param delayY the delay y
	 * @param delayZ the delay z
	 * @param theSource the source
	 */
	public void moveLabel(double delayX, double delayY, double delayZ, AbstractSeries3DWindow theSource)
	{
		// The label coordinate, used for hit tests, and the anchor, used for drawing, shift by the
		// same offset so they stay in step.
		itsLabelCoordinate.x = itsLabelCoordinate.x + delayX;
		itsLabelCoordinate.y = itsLabelCoordinate.y + delayY;
		itsLabelCoordinate.z = itsLabelCoordinate.z + delayZ;
		
		itsAnnotationStartPoint.x = itsAnnotationStartPoint.x + delayX;
		itsAnnotationStartPoint.y = itsAnnotationStartPoint.y + delayY;
		itsAnnotationStartPoint.z = itsAnnotationStartPoint.z + delayZ;
	}

  @Override
  public void writeXML(XMLPrintStream thePrintStream)
  {
    // These element names must match the ones readXML looks up.
    thePrintStream.println(XMLUtility.startTag(this.getNodeName()));

    thePrintStream.printElement("StartPoint",itsAnnotationStartPoint);
    thePrintStream.printElement("Label",getAnnotationText());
    thePrintStream.printElement("LabelCoordinateTag",itsLabelCoordinate);
    thePrintStream.printElement("LabelSizeTag",itsLabelSize);
    thePrintStream.printElement("PlaneEquation",itsPlaneEquation);
    
    thePrintStream.println(XMLUtility.endTag(this.getNodeName()));
  }

  @Override
  public void readXML(Node theXmlNode)
  {
    
    // Only text and geometry are restored; the edit mode and the select-all flag keep their
    // current values.
    itsAnnotationText = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
    itsAnnotationStartPoint = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "StartPoint"));
    itsPlaneEquation = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
    itsLabelCoordinate = XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
    itsLabelSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
  }
  
  public Cursor getCursor()
  {
    return itsCursor;
  }
  
	public EditMode getEditMode()
	{
		return itsEditMode;
	}
  
	@Override
	public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow)
	{
		// Calling this re-runs the hit test, so it also overwrites itsEditMode.
		return getEditMode(thePoint, theWindow) == EditMode.SELECT_LABEL;
	}  

	public EditMode getEditMode(Point the2DPoint, AbstractSeries3DWindow theWindow)
	{	
		
		// A null point returns the last mode without a new hit test.
		if(the2DPoint != null)
		{				
			updateSelection(the2DPoint, theWindow);
		}
		return itsEditMode; 
	}
	private void updateSelection(Point the2DPoint, AbstractSeries3DWindow theWindow)
	{
		// The mode is cleared first, so a different plane, an unmapped click or an exception all
		// leave it null.
		itsEditMode = null;
		try 
		{
			RenderControl renderControl = theWindow.getRenderControl();
			RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached();
			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
			// When the view is on another plane, or the click maps to no 3D point, the mode is
			// cleared.
			if (itsAnnotationStartPoint != null && AnnotationUtils.areTwoPlanesSame(itsPlaneEquation, planEquation))	
			{
				VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();
				// The label coordinate and the click are projected with the same zoom, spacing and
				// transform, so they can be compared in projection-plane coordinates.
				VECTOR3D anAnnotationPoint = hdrc3DHelpers.volume2ProjectionPlane(itsLabelCoordinate.x,itsLabelCoordinate.y, itsLabelCoordinate.z, rp.Zoom, vdp.Spacing.x, rp.Transform,rp.RenderImageSize);
				VECTOR3D pointToCheck = theWindow.get3DPoint(the2DPoint);
				// A click that maps to no 3D point leaves the mode null.
				if (pointToCheck != null) 
				{
					VECTOR3D threeDPoint = hdrc3DHelpers.volume2ProjectionPlane(pointToCheck.x,pointToCheck.y, pointToCheck.z, rp.Zoom, vdp.Spacing.x, rp.Transform,rp.RenderImageSize);
					//check label is considered as select or not
					if(isLabelSelected(threeDPoint, anAnnotationPoint, itsLabelSize))
					{					
						itsEditMode = EditMode.SELECT_LABEL;
					}
					else
					{
						itsEditMode = null;
					}
				}
			}
		}
		catch (Exception anException)
		{
			itsLogger.warn("Error while rendering annotation :" + this.toString(), anException);
		}
	}
	
	public String getAnnotationText()
	{
		return itsAnnotationText;
	}
	/**
	 * The new text is not measured here; the label size and bounds are updated on the next render.
	 */
	public void setAnnotationText(String itsAnnotationText) 
	{
		this.itsAnnotationText = itsAnnotationText;
	}
	
	public void updateText(String theUpdatedAnnotationText)
	{
		this.itsAnnotationText = theUpdatedAnnotationText;
	}
	
	/**
	 * While this is true, render outlines the label whatever the edit mode is.
	 */
	public void selectAllAnnotation(boolean selectAllAnnotation)
	{
		this.isSelectAllAnnotation = selectAllAnnotation;
	}
}
