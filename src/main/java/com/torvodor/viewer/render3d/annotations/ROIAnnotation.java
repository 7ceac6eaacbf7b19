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
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ROIAnnotation extends ThreeDAnnotation
{
	private static Logger itsLogger = Logger.getLogger(ROIAnnotation.class);

	private VECTOR3D itsStartBoundsPoint;
	private VECTOR3D itsSecondBoundsPoint;
	private PLANEEQF itsPlanEquation;
	private String itsLabel = "";
	private EditMode itsEditMode = EditMode.NONE;
	private Dimension itsLabelSize;
	private Point itsLabelAnch;
	private int itsXStartPoint;
	private Point itsLabelCoor;

	/**
	 * The top point of elliptical ROI
	 */
	private Point its2DTopPoint;

	/**
	 * The bottom point of elliptical ROI
	 */
	private Point its2DBottomPoint;

	/**
	 * The left point of elliptical ROI
	 */
	private Point its2DLeftPoint;

	/**
	 * The right point of elliptical ROI
	 */
	private Point its2DRightPoint;

	private boolean isSelectAllAnnotation;

	private AbstractSeries3DWindow itsSeries3DWindow;

	public enum EditMode
	{
		NONE,
		MOVE_LABEL,
		MOVE_ANNOTATION,
		EDIT_TOP_POINT,
		EDIT_BOTTOM_POINT,
		EDIT_LEFT_POINT,
		EDIT_RIGHT_POINT;
	};

	private boolean itsHasEnoughMeasurement;
	private boolean itsUpdateLabel;

	/**
	 * A flag to say if the ROI need to be recalculated and updated
	 */
	private boolean itsUpdateArea;

	/**
	 * area in millimeter squared of the ROI
	 */
	private String itsArea = "";

	public ROIAnnotation(AbstractSeries3DWindow theSeries3DWindow, VECTOR3D theStartAnnotationVector,
		Point theFirstBoundsPoint, PLANEEQF theCurrentPlanEquation)
	{
		itsSeries3DWindow = theSeries3DWindow;
		// Both bounds fields start out holding this same VECTOR3D object, so until
		// setSecondBoundsPoint assigns a new vector, in-place coordinate changes made through
		// either field appear in both.
		itsStartBoundsPoint = theStartAnnotationVector;
		itsLabelSize = new Dimension();
		// The 2nd bounds point is set to be the same as the first,
		// so the annotation would look like a point for feedback
		itsSecondBoundsPoint = theStartAnnotationVector;
		itsPlanEquation = theCurrentPlanEquation;
		itsLabelCoor = new Point(theFirstBoundsPoint);
		itsXStartPoint = itsLabelCoor.x;
		itsLabelAnch = theFirstBoundsPoint;
		itsHasEnoughMeasurement = true;
	}

	/**
	 * Used when reading from XML: the window is null until setWindow, and the set flags make the
	 * first render rebuild the label and area.
	 */
	public ROIAnnotation()
	{
		itsHasEnoughMeasurement = true;
		itsUpdateLabel = true;
		itsUpdateArea = true;
	}

	/**
	 * When ROIAnnotation instance is created from XML element, the instance
	 * does not have 3D window reference.
	 * Call this method to set the reference to 3D window after this instance is
	 * created from XML element
	 *
	 * @param theSeries3DWindow
	 */
	public void setWindow(AbstractSeries3DWindow theSeries3DWindow)
	{
		itsSeries3DWindow = theSeries3DWindow;
	}

	/**
	 * Drawing needs the RenderControl overload; this one draws nothing.
	 */
	@Override
	public void render(Graphics theGraphics)
	{
	}

	public void setSecondBoundsPoint(Point thePoint, boolean theIsUpdateLabel)
	{
		// On a null result only the label flag changes, with a repaint only if it differs.
		VECTOR3D a3DSecondBoundsPoint = itsSeries3DWindow.get3DPoint(thePoint);
		if (a3DSecondBoundsPoint != null)
		{
			itsSecondBoundsPoint = a3DSecondBoundsPoint;
			// The label x is put halfway between the press x and the current x, truncated toward
			// zero; press at 100 and cursor at 201 gives 100 + (int) (101.5 / 2) = 150.
			itsLabelCoor.x = itsXStartPoint + (int) ((thePoint.x - itsXStartPoint + 0.5) / 2);
			checkHasEnoughMeasurement();
			itsUpdateLabel = theIsUpdateLabel;
			itsSeries3DWindow.repaint();
		}
		else if (itsUpdateLabel != theIsUpdateLabel)
		{
			itsUpdateLabel = theIsUpdateLabel;
			itsSeries3DWindow.repaint();
		}
	}

	public void render(Graphics theGraphics, RenderControl theRenderControl)
	{
		// An ROI whose bounds are equal draws nothing, not even its label.
		if (!itsHasEnoughMeasurement)
		{
			return;
		}

		try
		{
			RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
			if (rp != null)
			{
				// An ROI is only drawn on the plane it was created on.
				PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);
				if (itsStartBoundsPoint == null || itsSecondBoundsPoint == null || itsPlanEquation == null ||
					!AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation))
					return;

				VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();
				if (vdp != null)
				{
					VECTOR3D[] elipse = new VECTOR3D[2];
					// Only the x spacing is passed to the projection for both points.
					elipse[0] = hdrc3DHelpers.volume2ProjectionPlane(itsStartBoundsPoint.x, itsStartBoundsPoint.y,
						itsStartBoundsPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
					elipse[1] = hdrc3DHelpers.volume2ProjectionPlane(itsSecondBoundsPoint.x, itsSecondBoundsPoint.y,
						itsSecondBoundsPoint.z, rp.Zoom, vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

					// This must run before updateLabel and renderROIMeasurement, which read the
					// four 2D points and would fail on null before the first projection.
					checkAndSetLatest2DPoints(elipse);

					if (itsUpdateLabel)
					{
						theGraphics.setFont(THREEDANNOTATION_FONT);

						// An empty area, as after readXML or a failed computation, forces the area
						// to be computed again.
						if (StringUtils.isNullOrEmpty(itsArea))
							itsUpdateArea = true;

						updateLabel(theRenderControl, theGraphics);
					}
					updateAnchorPoint(theRenderControl);

					// The box top is itsLabelCoor.y minus the label height minus 2, so
					// itsLabelCoor marks the bottom-left of the label.
					Rectangle labelBoundingBox =
						new Rectangle(itsLabelCoor.x, itsLabelCoor.y - itsLabelSize.height - 2, itsLabelSize.width,
						itsLabelSize.height);
					labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width,
						labelBoundingBox.height);
					renderROIMeasurement(theGraphics, labelBoundingBox);
				}
			}
		}
		catch (Exception anException)
		{
			// A failure is only logged, so the frame may show part of the ROI.
			itsLogger.warn("Error while rendering the ROI annotation." + anException);
		}
	}

	private void renderROIMeasurement(Graphics theGraphics, Rectangle theLabelBounds)
	{
		Graphics2D g2D = (Graphics2D) theGraphics;

		g2D.setColor(THREEDANNOTATION_COLOR);

		int aWidth = Math.abs(its2DRightPoint.x - its2DLeftPoint.x);
		int aHeight = Math.abs(its2DBottomPoint.y - its2DTopPoint.y);
		int aStartXPosition = its2DLeftPoint.x;
		int aStartYPosition = its2DTopPoint.y;

		g2D.setStroke(getStroke());
		g2D.setPaint(THREEDBACKGROUND_COLOR);
		// The background-coloured oval one pixel down and right acts as a shadow behind the
		// outline.
		g2D.drawOval(aStartXPosition + 1, aStartYPosition + 1, aWidth, aHeight);

		g2D.setPaint(THREEDANNOTATION_COLOR);

		g2D.drawOval(aStartXPosition, aStartYPosition, aWidth, aHeight);

		g2D.setFont(THREEDANNOTATION_FONT);
		// The font height is rounded to an even number: 15 gives Math.round(7.5f) * 2 = 16, and 13
		// gives 14.
		int TextHeight = Math.round(g2D.getFontMetrics().getHeight() / 2.0f) * 2;
		String[] lines = itsLabel.split("\n");
		int x = theLabelBounds.x;
		// The first baseline sits two thirds of a line below the box top; with a line height of 16
		// that is (int) (10.67 + 0.5) = 11.
		int y = theLabelBounds.y + (int) (TextHeight * 2 / 3.0 + 0.5);

		if (itsEditMode == EditMode.MOVE_LABEL)
		{
			g2D.setStroke(THICK_BASIC_STROKE);
			g2D.setPaint(THREEDBACKGROUND_COLOR);
			theGraphics.fillRect(theLabelBounds.x - 3, theLabelBounds.y - 1, theLabelBounds.width + 5,
				theLabelBounds.height + 2);
			g2D.setPaint(THREEDANNOTATION_COLOR);
			theGraphics.drawRect(theLabelBounds.x - 3, theLabelBounds.y - 1, theLabelBounds.width + 5,
				theLabelBounds.height + 2);
		}
		for (String line : lines)
		{
			g2D.setPaint(THREEDBACKGROUND_COLOR);

			// Each line is likewise drawn twice, the foreground copy one pixel right of the
			// background copy.
			g2D.drawString(line, x, y);

			g2D.setPaint(THREEDANNOTATION_COLOR);
			g2D.drawString(line, x + 1, y);

			y += TextHeight;
		}

		//display the circle for the line end below the label when being edited
		if (itsEditMode == EditMode.EDIT_TOP_POINT)
		{
			// A 20-pixel circle centred on the handle being dragged.
			g2D.drawOval(its2DTopPoint.x - 10, its2DTopPoint.y - 10, 20, 20);
		}

		if (itsEditMode == EditMode.EDIT_BOTTOM_POINT)
		{
			g2D.drawOval(its2DBottomPoint.x - 10, its2DBottomPoint.y - 10, 20, 20);
		}

		if (itsEditMode == EditMode.EDIT_LEFT_POINT)
		{
			g2D.drawOval(its2DLeftPoint.x - 10, its2DLeftPoint.y - 10, 20, 20);
		}

		if (itsEditMode == EditMode.EDIT_RIGHT_POINT)
		{
			g2D.drawOval(its2DRightPoint.x - 10, its2DRightPoint.y - 10, 20, 20);
		}

		//display the line that connects the label anchor to a point on the line
		Point anAnchor = null;
		// The leader line is drawn only when the anchor equals one of the four current points by
		// coordinates; an anchor that matches none of them, such as one read from XML, draws no
		// line.
		if (itsLabelAnch.x == its2DTopPoint.x && itsLabelAnch.y == its2DTopPoint.y)
			anAnchor = its2DTopPoint;

		if (itsLabelAnch.x == its2DBottomPoint.x && itsLabelAnch.y == its2DBottomPoint.y)
			anAnchor = its2DBottomPoint;

		if (itsLabelAnch.x == its2DLeftPoint.x && itsLabelAnch.y == its2DLeftPoint.y)
			anAnchor = its2DLeftPoint;

		if (itsLabelAnch.x == its2DRightPoint.x && itsLabelAnch.y == its2DRightPoint.y)
			anAnchor = its2DRightPoint;

		if (anAnchor != null)
		{
			g2D.setStroke(DASHED_BASIC_STROKE);
			// The dashed leader ends 3 pixels right of and 10 below the label box's top-left
			// corner.
			theGraphics.drawLine(anAnchor.x, anAnchor.y, theLabelBounds.x + 3, theLabelBounds.y + 10);
		}
	}

	public EditMode getEditMode()
	{
		return itsEditMode;
	}

	/**
	 * z is not checked, and a rejected delta changes nothing and does not repaint.
	 */
	public void setEditFirstBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ)
	{
		// apply the change only if the first bound point stays before the second one
		if (itsSecondBoundsPoint.x >= itsStartBoundsPoint.x + theDeltaX &&
			itsSecondBoundsPoint.y >= itsStartBoundsPoint.y + theDeltaY)
		{
			itsStartBoundsPoint.x = itsStartBoundsPoint.x + theDeltaX;
			itsStartBoundsPoint.y = itsStartBoundsPoint.y + theDeltaY;
			itsStartBoundsPoint.z = itsStartBoundsPoint.z + theDeltaZ;
			itsUpdateArea = true;
			itsSeries3DWindow.repaint();
		}
	}

	public void setEditSecondBoundsPoint(double theDeltaX, double theDeltaY, double theDeltaZ)
	{// apply the change only if the second bound point stays after the first one
		// A rejected delta leaves both points and the area unchanged.
		if (itsSecondBoundsPoint.x + theDeltaX >= itsStartBoundsPoint.x &&
			itsSecondBoundsPoint.y + theDeltaY >= itsStartBoundsPoint.y)
		{
			itsSecondBoundsPoint.x = itsSecondBoundsPoint.x + theDeltaX;
			itsSecondBoundsPoint.y = itsSecondBoundsPoint.y + theDeltaY;
			itsSecondBoundsPoint.z = itsSecondBoundsPoint.z + theDeltaZ;
			itsUpdateArea = true;
			itsSeries3DWindow.repaint();
		}
	}

	private void updateAnchorPoint(RenderControl theRenderControl)
	{
		try
		{
			//calculate the distance between the label location and the ROI boundary
			//find the closes distance from the label to any of the boundary point 
			RENDER_PARAMS rp = theRenderControl.getHdrcRenderParamsCached();
			VOLUME_DATA_PARAMS vdp = theRenderControl.getHdrcVolumeDataParamsCached();

			if (rp == null || vdp == null)
				return;

			// Distances are taken from the label's bottom-left coordinate to each point.
			double lengthFromTopPoint = getLength(rp, vdp, its2DTopPoint, itsLabelCoor);

			// Any of the four distances below 10 leaves the previous anchor as it is, and the
			// remaining distances are not computed.
			if (lengthFromTopPoint < 10) //if the label is winthin certain pixel distance from the ROI border, do not set anchor point
				return;

			double lengthFromBottomPoint = getLength(rp, vdp, its2DBottomPoint, itsLabelCoor);

			if (lengthFromBottomPoint < 10) // //if the label is winthin certain pixel distance from the ROI border, do not set anchor point
				return;

			double lengthFromLeftPoint = getLength(rp, vdp, its2DLeftPoint, itsLabelCoor);

			if (lengthFromLeftPoint < 10) // //if the label is winthin certain pixel distance from the ROI border, do not set anchor point
				return;

			double lengthFromRightPoint = getLength(rp, vdp, its2DRightPoint, itsLabelCoor);

			if (lengthFromRightPoint < 10) // //if the label is winthin certain pixel distance from the ROI border, do not set anchor point
				return;

			//find the point with minimum distance from the List of points and update the ANCHOR POINT
			double aClosestDistance = lengthFromTopPoint;
			// Strict comparisons keep the earlier point on ties, in the order top, bottom, left,
			// right.
			itsLabelAnch = its2DTopPoint;

			if (lengthFromBottomPoint < aClosestDistance)
			{
				aClosestDistance = lengthFromBottomPoint;
				itsLabelAnch = its2DBottomPoint;
			}

			if (lengthFromLeftPoint < aClosestDistance)
			{
				aClosestDistance = lengthFromLeftPoint;
				itsLabelAnch = its2DLeftPoint;
			}

			if (lengthFromRightPoint < aClosestDistance)
			{
				itsLabelAnch = its2DRightPoint;
			}
		}
		catch (Exception anException)
		{
			itsLogger.warn("Failed to update the anchor of the line " + toString(), anException);
		}
	}

	/**
	 * Update the text presentation of this measurement in the viewer.
	 *
	 * @param theControl
	 * @param theGraphics
	 */
	private void updateLabel(RenderControl theControl, Graphics theGraphics)
	{
		try
		{
			itsLabel = theControl.getROIStatistics(its2DTopPoint, its2DBottomPoint, its2DLeftPoint, its2DRightPoint);

			// The line break goes in only when statistics text came back, so a lone area has no
			// empty first line.
			if (itsLabel.length() > 0)
				itsLabel += " \n";

			if (itsUpdateArea)
			{
				String ellipseArea = getEllipseArea();

				if (ellipseArea == null)
				{
					// Both flags stay set so the next render tries again; until then the label
					// holds only the statistics and itsLabelSize keeps its old size.
					itsUpdateArea = true;
					itsUpdateLabel = true;
					return;
				}

				itsArea = ellipseArea;
			}

			if (!StringUtils.isNullOrEmpty(itsArea))
				itsLabel += "area=" + itsArea;

			int TextHeight = Math.round(theGraphics.getFontMetrics().getHeight() / 2.0f) * 2;
			Dimension textBounds = AnnotationUtils.getTextBounds(theGraphics.getFontMetrics(), TextHeight, itsLabel);
			itsLabelSize.setSize(textBounds.width, textBounds.height);
			// The flags clear only after the size is stored, so an exception above leaves them set
			// and the next render retries.
			itsUpdateArea = false;
			itsUpdateLabel = false;
		}
		catch (Exception anException)
		{
			itsLogger.warn("Falied to update the label associated with the measurement " + toString(), anException);
		}
	}

	/**
	 * Returns the area of this ellipsoid in string format. The returned area value if measured in squared millimeters.
	 *
	 * @return
	 * The area as a string.
	 */
	private String getEllipseArea()
	{
		// Top to bottom and left to right give the two axes; a null from either leaves the area
		// pending.
		Double majorAxisDouble = get3DLineDistance(its2DTopPoint, its2DBottomPoint, itsSeries3DWindow);
		Double minorAxisDouble = get3DLineDistance(its2DLeftPoint, its2DRightPoint, itsSeries3DWindow);

		if (majorAxisDouble == null || minorAxisDouble == null)
			return null;

		String majorAxis = Double.toString(majorAxisDouble);
		String minorAxis = Double.toString(minorAxisDouble);

		return AnnotationUtils.calculateEllipseArea(majorAxis, minorAxis, new String[] { "mm" });
	}

	/**
	 * The Delay arguments shift both bounds in volume coordinates; the Delta arguments shift the
	 * label in screen pixels, truncated toward zero, so 2.9 moves it by 2.
	 */
	public void move(double theDelayX, double theDelayY, double theDelayZ, double theDeltaX, double theDeltaY)
	{
		itsStartBoundsPoint.x = itsStartBoundsPoint.x + theDelayX;
		itsStartBoundsPoint.y = itsStartBoundsPoint.y + theDelayY;
		itsStartBoundsPoint.z = itsStartBoundsPoint.z + theDelayZ;
		itsSecondBoundsPoint.x = itsSecondBoundsPoint.x + theDelayX;
		itsSecondBoundsPoint.y = itsSecondBoundsPoint.y + theDelayY;
		itsSecondBoundsPoint.z = itsSecondBoundsPoint.z + theDelayZ;
		itsLabelCoor.x = itsLabelCoor.x + (int) theDeltaX;
		itsLabelCoor.y = itsLabelCoor.y + (int) theDeltaY;
		itsUpdateArea = true;
		itsSeries3DWindow.repaint();
	}

	public void moveLabel(double delayX, double delayY, double delayZ)
	{
		itsLabelCoor.x = itsLabelCoor.x + (int) delayX;
		itsLabelCoor.y = itsLabelCoor.y + (int) delayY;
		itsSeries3DWindow.repaint();
	}

	private BasicStroke getStroke()
	{
		// The thick stroke marks an ROI being moved or selected together with all annotations.
		if (itsEditMode == EditMode.MOVE_ANNOTATION || isSelectAllAnnotation)
			return THICK_BASIC_STROKE;
		else
			return THIN_BASIC_STROKE;
	}

	@Override
	public boolean isSelected(Point thePoint, AbstractSeries3DWindow theWindow)
	{
		// Hit testing also updates itsEditMode and the cached 2D points as a side effect.
		if (getEditMode(thePoint) != null)
			return true;

		return false;
	}

	private EditMode getEditMode(Point the2DPoint)
	{
		if (the2DPoint != null)
			updateSelection(the2DPoint);

		return itsEditMode;
	}

	private void updateSelection(Point the2DPoint)
	{
		try
		{
			RenderControl renderControl = itsSeries3DWindow.getRenderControl();
			RENDER_PARAMS rp = renderControl.getHdrcRenderParamsCached();
			VOLUME_DATA_PARAMS vdp = renderControl.getHdrcVolumeDataParamsCached();
			if (rp == null || vdp == null)
				return;

			PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(rp.Transform);

			if (itsStartBoundsPoint == null || itsSecondBoundsPoint == null || itsPlanEquation == null ||
				!AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation))
			{
				itsEditMode = null;
				return;
			}

			// This recomputes the same four 2D points as checkAndSetLatest2DPoints but overwrites
			// them without marking the label for rebuilding.
			VECTOR3D aStartBoundsPoint =
				hdrc3DHelpers.volume2ProjectionPlane(itsStartBoundsPoint.x, itsStartBoundsPoint.y,
				itsStartBoundsPoint.z, rp.Zoom,
				vdp.Spacing.x, rp.Transform, rp.RenderImageSize);

			VECTOR3D aSecondBoundspoint =
				hdrc3DHelpers.volume2ProjectionPlane(itsSecondBoundsPoint.x, itsSecondBoundsPoint.y,
				itsSecondBoundsPoint.z, rp.Zoom,
				vdp.Spacing.x, rp.Transform, rp.RenderImageSize);
			VECTOR3D pointToCheck = itsSeries3DWindow.get3DPoint(the2DPoint);
			// A click that maps to no volume point hits nothing.
			if (pointToCheck == null)
			{
				itsEditMode = null;
				return;
			}

			//check if the given point is on one of the edit point of the line and update the selection
			VECTOR3D threeDPoint =
				hdrc3DHelpers.volume2ProjectionPlane(pointToCheck.x, pointToCheck.y, pointToCheck.z, rp.Zoom,
				vdp.Spacing.x, rp.Transform, rp.RenderImageSize
				);

			// getting the left and right 2D points and the top and bottom 2D points
			int x1 = Math.min((int) (aStartBoundsPoint.x + 0.5), (int) (aSecondBoundspoint.x + 0.5));
			int x2 = Math.max((int) (aStartBoundsPoint.x + 0.5), (int) (aSecondBoundspoint.x + 0.5));
			int y1 = Math.min((int) (aStartBoundsPoint.y + 0.5), (int) (aSecondBoundspoint.y + 0.5));
			int y2 = Math.max((int) (aStartBoundsPoint.y + 0.5), (int) (aSecondBoundspoint.y + 0.5));

			//these points will be the points that are used to resize the ellipse and also to change anchor points.
			its2DTopPoint = new Point((x1 + x2) / 2, y1);
			its2DBottomPoint = new Point((x1 + x2) / 2, y2);
			its2DLeftPoint = new Point(x1, (y1 + y2) / 2);
			its2DRightPoint = new Point(x2, (y1 + y2) / 2);

			// The 10 by 10 box spans -5 inclusive to +5 exclusive around the cursor on each axis;
			// handles are tested in the order top, left, bottom, right, then the ellipse body,
			// then the label.
			Rectangle2D.Double scLabelRect =
				new Rectangle2D.Double(threeDPoint.x - 5, threeDPoint.y - 5, 10, 10);

			if (scLabelRect.contains(new Point2D.Double(its2DTopPoint.x, its2DTopPoint.y)))
			{
				itsEditMode = EditMode.EDIT_TOP_POINT;
			}
			else if (scLabelRect.contains(new Point2D.Double(its2DLeftPoint.x, its2DLeftPoint.y)))
			{
				itsEditMode = EditMode.EDIT_LEFT_POINT;
			}
			else if (scLabelRect.contains(new Point2D.Double(its2DBottomPoint.x, its2DBottomPoint.y)))
			{
				itsEditMode = EditMode.EDIT_BOTTOM_POINT;
			}
			else if (scLabelRect.contains(new Point2D.Double(its2DRightPoint.x, its2DRightPoint.y)))
			{
				itsEditMode = EditMode.EDIT_RIGHT_POINT;
			}
			else if (isEllipseSelected(aStartBoundsPoint, aSecondBoundspoint, threeDPoint))
			{
				itsEditMode = EditMode.MOVE_ANNOTATION;
			}
			else
			{
				Rectangle labelBoundingBox =
					new Rectangle(itsLabelCoor.x, itsLabelCoor.y - itsLabelSize.height - 2, itsLabelSize.width,
					itsLabelSize.height);
				labelBoundingBox.setBounds(labelBoundingBox.x, labelBoundingBox.y, labelBoundingBox.width,
					labelBoundingBox.height);
				if (labelBoundingBox.contains(new Point((int) (threeDPoint.x + 0.5),
					(int) (threeDPoint.y + 0.5))))
				{
					itsEditMode = EditMode.MOVE_LABEL;
				}
				else
				{
					// null, not NONE, marks a miss; isSelected treats any non-null mode as a hit.
					itsEditMode = null;
				}
			}
		}
		catch (Exception anException)
		{
			itsLogger.warn("Error while rendering annotation :" + toString(), anException);
		}
	}

	public void checkHasEnoughMeasurement()
	{
		// The measurement counts as valid unless the bounds coincide on the current plane or the
		// check throws; missing render parameters or another plane leave it true.
		itsHasEnoughMeasurement = true;
		try
		{
			RenderControl renderControl = itsSeries3DWindow.getRenderControl();
			RENDER_PARAMS theRenderParam = renderControl.getHdrcRenderParamsCached();
			if (theRenderParam != null)
			{
				PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(theRenderParam.Transform);

				if (itsStartBoundsPoint == null || itsSecondBoundsPoint == null || itsPlanEquation == null ||
					!AnnotationUtils.areTwoPlanesSame(itsPlanEquation, planEquation))
					return;

				// Exact double comparison, so any nonzero drag makes the measurement valid.
				if (itsStartBoundsPoint.x == itsSecondBoundsPoint.x
					&& itsStartBoundsPoint.y == itsSecondBoundsPoint.y
					&& itsStartBoundsPoint.z == itsSecondBoundsPoint.z)
				{
					itsHasEnoughMeasurement = false;
				}
			}
		}
		catch (Exception anException)
		{
			itsLogger.warn("Falied check the validity of the measurement " + toString(), anException);
			itsHasEnoughMeasurement = false;
		}
	}

	/**
	 * @return true if itsFirstBoundsPoint is not equal to itsSecondBoundsPoint
	 */
	public boolean hasEnoughMeasurement()
	{
		return itsHasEnoughMeasurement;
	}

	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{
		// The area and edit mode are not written; the area comes back only as part of the label
		// text.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		thePrintStream.printElement("FirstBoundsPoint", itsStartBoundsPoint);
		thePrintStream.printElement("SecondBoundsPoint", itsSecondBoundsPoint);
		thePrintStream.printElement("Label", itsLabel);
		thePrintStream.printElement("AnchorPoint", itsLabelAnch);
		thePrintStream.printElement("LabelCoordinateTag", itsLabelCoor);
		thePrintStream.printElement("LabelSizeTag", itsLabelSize);
		thePrintStream.printElement("PlaneEquation", itsPlanEquation);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}

	@Override
	public void readXML(Node theXmlNode)
	{
		itsLabel = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Label"));
		itsStartBoundsPoint =
			XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "FirstBoundsPoint"));
		itsSecondBoundsPoint =
			XMLUtility.getVECTOR3DPoint(XMLUtility.findSingleChildElement(theXmlNode, "SecondBoundsPoint"));
		itsLabelAnch = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "AnchorPoint"));
		itsPlanEquation = XMLUtility.getPlaneEquation(XMLUtility.findSingleChildElement(theXmlNode, "PlaneEquation"));
		itsLabelCoor = XMLUtility.getPoint(XMLUtility.findSingleChildElement(theXmlNode, "LabelCoordinateTag"));
		itsLabelSize = XMLUtility.getDimension(XMLUtility.findSingleChildElement(theXmlNode, "LabelSizeTag"));
	}

	@Override
	public String toString()
	{
		StringBuilder toString = new StringBuilder();
		toString.append("[" + getClass().getName() + ":");
		toString.append("First Bounds Point: " + itsStartBoundsPoint);
		toString.append("Second Bounds Point: " + itsSecondBoundsPoint);
		toString.append("Label: " + itsLabel);
		toString.append("Label Size: " + itsLabelSize);
		toString.append("Label Coordinates: " + itsLabelCoor);
		toString.append("Label Anchor Point: " + itsLabelAnch);
		toString.append("Edit Mode: " + itsEditMode);
		toString.append("]");
		return toString.toString();
	}

	public String getLabel()
	{
		return itsLabel;
	}

	public void selectAllAnnotation(boolean selectAllAnnotation)
	{
		isSelectAllAnnotation = selectAllAnnotation;
	}

	/**
	 * set the latest 2D points on the ellipse that separated by 90 degree so that the label can be place based on it
	 *
	 * @param elipse
	 */
	private void checkAndSetLatest2DPoints(VECTOR3D[] elipse)
	{
		// getting the left and right 2D points and the top and bottom 2D points
		int x1 = Math.min((int) (elipse[0].x + 0.5), (int) (elipse[1].x + 0.5));
		// Adding 0.5 before the int cast rounds halves up for non-negative coordinates; midpoints
		// use integer division, so x1 = 10 and x2 = 21 give a top and bottom x of 15.
		int x2 = Math.max((int) (elipse[0].x + 0.5), (int) (elipse[1].x + 0.5));
		int y1 = Math.min((int) (elipse[0].y + 0.5), (int) (elipse[1].y + 0.5));
		int y2 = Math.max((int) (elipse[0].y + 0.5), (int) (elipse[1].y + 0.5));

		//these points will be the points that are used to resize the ellipse and also to change anchor points.
		Point a2DTopPoint = new Point((x1 + x2) / 2, y1);
		Point a2DBottomPoint = new Point((x1 + x2) / 2, y2);
		Point a2DLeftPoint = new Point(x1, (y1 + y2) / 2);
		Point a2DRightPoint = new Point(x2, (y1 + y2) / 2);

		// Any moved point triggers a label rebuild on the next render; this is how moves and edits
		// of the bounds reach the statistics text.
		if (!a2DTopPoint.equals(its2DTopPoint)
			|| !a2DBottomPoint.equals(its2DBottomPoint)
			|| !a2DLeftPoint.equals(its2DLeftPoint)
			|| !a2DRightPoint.equals(its2DRightPoint))
		{
			its2DTopPoint = a2DTopPoint;
			its2DBottomPoint = a2DBottomPoint;
			its2DLeftPoint = a2DLeftPoint;
			its2DRightPoint = a2DRightPoint;

			// the label is refreshed only if it already has text
			if (!itsUpdateLabel)
				itsUpdateLabel = !StringUtils.isNullOrEmpty(itsLabel);
		}
	}
}
