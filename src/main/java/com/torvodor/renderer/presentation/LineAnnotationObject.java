/*
 * Converts three kinds of viewer line annotation (plain line, plumb line and transicial line) to
 * and from a generic graphic annotation made of GraphicObjects and TextObjects, all in pixel
 * units. The static builders create a LineAnnotationObject, copy the referenced images and layer
 * name, and fill it through private helpers that turn the annotation's points and labels into
 * polylines, single points and text objects; they return null when a required piece cannot be
 * built. The static readers go the other way: they read a GraphicAnnotationObject by position in
 * its graphic and text lists and cast float coordinates back to int points. The builders write
 * exactly the layout the readers expect, so a change to point order or object order on one side
 * needs the same change on the other.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Instances are made only inside the static builders below; the private helpers are instance
 * methods but read no instance state, they only build child objects from the annotation passed to
 * them.
 */
public class LineAnnotationObject extends GraphicAnnotationObject {

	/**
	 * Produces one text object and one two-point polyline. getTextObject never returns null for a
	 * non-null annotation, so in practice the result is null only when the annotation or one of
	 * its two endpoints is null. getLineAnnotation later reads element 0 of the graphic list and
	 * element 0 of the text list, which is why each list gets exactly one entry here.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(LineAnnotation theLineAnnotation, Vector<ReferencedImage> theReferencedImages) {
		GraphicAnnotationObject aGraphicAnnotationObject = null;

		if (theLineAnnotation != null) {
			LineAnnotationObject aLineAnnotationObject = new LineAnnotationObject();
			aLineAnnotationObject.setReferencedImageSequence(theReferencedImages);
			aLineAnnotationObject.setGraphicLayerName(theLineAnnotation.getLayerName());

			TextObject aTextObject = aLineAnnotationObject.getTextObject(theLineAnnotation);
			GraphicObject aPolylineGraphicObject = aLineAnnotationObject
					.getPolylineGraphicObject(theLineAnnotation);

			// The text check only matters for a null annotation, which is already excluded above;
			// the polyline check decides the outcome.
			if ((aTextObject != null) && (aPolylineGraphicObject != null)) {
				aLineAnnotationObject.addTextObject(aTextObject);
				aLineAnnotationObject.addGraphicObject(aPolylineGraphicObject);
				aGraphicAnnotationObject = aLineAnnotationObject;
			}
		}

		return aGraphicAnnotationObject;

	}

	/**
	 * A plumb line carries no label, so only the polyline is added; getPlumbLineAnnotation
	 * likewise ignores text objects.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(PlumbLineAnnotation thePlumbLineAnnotation, Vector<ReferencedImage> theReferencedImages) {
		GraphicAnnotationObject aGraphicAnnotationObject = null;

		if (thePlumbLineAnnotation != null) {
			LineAnnotationObject aLineAnnotationObject = new LineAnnotationObject();
			aLineAnnotationObject.setReferencedImageSequence(theReferencedImages);
			aLineAnnotationObject.setGraphicLayerName(thePlumbLineAnnotation.getLayerName());

			GraphicObject aPolylineGraphicObject = aLineAnnotationObject
					.getPolylineGraphicObject(thePlumbLineAnnotation);

			if (aPolylineGraphicObject != null) {
				aLineAnnotationObject.addGraphicObject(aPolylineGraphicObject);
				aGraphicAnnotationObject = aLineAnnotationObject;
			}
		}

		return aGraphicAnnotationObject;

	}

	/**
	 * The add order fixes the positions the reader relies on: the polyline goes in first at
	 * graphic index 0 and the axis points follow at indices 1 and 2, while the text list holds
	 * first-line, second-line and base-line labels in that order. If the first axis point is
	 * missing, the second one lands at index 1 and the list has only two entries, so
	 * getTransicialLineAnnotation fails its size check and returns null for the round trip.
	 */
	public static GraphicAnnotationObject getGraphicAnnotationObject(TransicialLineAnnotation theTransicialLineAnnotation, Vector<ReferencedImage> theReferencedImages) {
		GraphicAnnotationObject aGraphicAnnotationObject = null;

		if (theTransicialLineAnnotation != null) {
			LineAnnotationObject aLineAnnotationObject = new LineAnnotationObject();
			aLineAnnotationObject.setReferencedImageSequence(theReferencedImages);
			aLineAnnotationObject.setGraphicLayerName(theTransicialLineAnnotation.getLayerName());

			GraphicObject aPolylineGraphicObject = aLineAnnotationObject
					.getPolylineGraphicObject(theTransicialLineAnnotation);
			Vector<TextObject> aTextObjectList = aLineAnnotationObject.getTextObject(theTransicialLineAnnotation);
			Vector<PointGraphicObject> aPointObjectList = aLineAnnotationObject.getPointObject(theTransicialLineAnnotation);

			// Both lists are non-null whenever the annotation is non-null, so this condition
			// effectively depends only on the six polyline endpoints being present.
			if ((aTextObjectList != null) && (aPolylineGraphicObject != null)
					&& (aPointObjectList != null)) {
				if (!aTextObjectList.isEmpty()) {
					for (TextObject aTextObject : aTextObjectList) {
						aLineAnnotationObject.addTextObject(aTextObject);
					}
				}
				aLineAnnotationObject.addGraphicObject(aPolylineGraphicObject);
				if (!aPointObjectList.isEmpty()) {
					for (PointGraphicObject aPointObject : aPointObjectList) {
						aLineAnnotationObject.addGraphicObject(aPointObject);
					}
				}
				aGraphicAnnotationObject = aLineAnnotationObject;
			}
		}

		return aGraphicAnnotationObject;

	}

	/**
	 * Turns each axis point into a one-point PIXEL graphic object with data [x, y]; an axis point
	 * at (120, 45) becomes {120f, 45f}. A null axis point is skipped rather than stored, so the
	 * list holds zero, one or two entries, always in first-then-second order.
	 */
	private Vector<PointGraphicObject> getPointObject(TransicialLineAnnotation theTransicialLineAnnotation) {

		Vector<PointGraphicObject> aPointObjectList = null;

		if (theTransicialLineAnnotation != null) {
			Point aFirstLineAxisPoint = theTransicialLineAnnotation.getFirstLineAxisPoint();
			Point aSecondLineAxisPoint = theTransicialLineAnnotation.getSecondLineAxisPoint();

			aPointObjectList = new Vector<PointGraphicObject>();

			PointGraphicObject aFirstLineAxisPointGraphicObject = new PointGraphicObject();
			if (aFirstLineAxisPoint != null) {
				float[] aGraphicsData = { aFirstLineAxisPoint.x, aFirstLineAxisPoint.y };
				aFirstLineAxisPointGraphicObject.setGraphicData(aGraphicsData);
				aFirstLineAxisPointGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				aPointObjectList.add(aFirstLineAxisPointGraphicObject);
			}

			PointGraphicObject aSecondLineAxisPointGraphicObject = new PointGraphicObject();
			if (aSecondLineAxisPoint != null) {
				float[] aGraphicsData = { aSecondLineAxisPoint.x, aSecondLineAxisPoint.y };
				aSecondLineAxisPointGraphicObject.setGraphicData(aGraphicsData);
				aSecondLineAxisPointGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				aPointObjectList.add(aSecondLineAxisPointGraphicObject);
			}

		}

		return aPointObjectList;
	}

	/**
	 * Builds exactly three text objects for a non-null annotation, in the fixed order first line,
	 * second line, base line. Each gets the anchor position only when one exists, the anchor
	 * visibility flag and label unconditionally, the bounding box only when one exists, and always
	 * pixel box units with centered horizontal justification.
	 */
	private Vector<TextObject> getTextObject(TransicialLineAnnotation theTransicialLineAnnotation) {

		Vector<TextObject> aTextObjectList = null;
		if (theTransicialLineAnnotation != null) {

			aTextObjectList = new Vector<TextObject>();

			TextObject aFirstLineTextObject = new TextObject();
			Point anAnchorPoint = theTransicialLineAnnotation.getFirstLineAnchorPoint(null);
			Rectangle aLabelBoundingBox = theTransicialLineAnnotation.getFirstLineLabelBoundingBox();

			if (anAnchorPoint != null) {
				aFirstLineTextObject.setAnchorPoint(new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y));
				aFirstLineTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}

			// The visibility flag is copied even when no anchor position was set above, so a text
			// object can carry a visible flag with no anchor point.
			aFirstLineTextObject.setAnchorPointVisibility(theTransicialLineAnnotation.isFirstLineLabelAnchor());
			aFirstLineTextObject.setUnformattedTextValue(theTransicialLineAnnotation.getFirstLineLabel());

			if (aLabelBoundingBox != null) {
				aFirstLineTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width, aLabelBoundingBox.height);
			}
			// Box units are set even when no box was copied, so the reader sees pixel units
			// whether or not coordinates exist.
			aFirstLineTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			aFirstLineTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);

			// Index 0: getTransicialLineAnnotation reads the first-line label, anchor and box from
			// this position.
			aTextObjectList.add(aFirstLineTextObject);

			TextObject aSecondLineTextObject = new TextObject();
			anAnchorPoint = theTransicialLineAnnotation.getSecondLineAnchorPoint(null);
			aLabelBoundingBox = theTransicialLineAnnotation.getSecondLineLabelBoundingBox();

			if (anAnchorPoint != null) {
				aSecondLineTextObject.setAnchorPoint(new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y));
				aSecondLineTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}

			aSecondLineTextObject.setAnchorPointVisibility(theTransicialLineAnnotation.isSecondLineLabelAnchor());
			aSecondLineTextObject.setUnformattedTextValue(theTransicialLineAnnotation.getSecondLineLabel());

			if (aLabelBoundingBox != null) {
				aSecondLineTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width, aLabelBoundingBox.height);
			}
			aSecondLineTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			aSecondLineTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);

			// Index 1: read back as the second-line label.
			aTextObjectList.add(aSecondLineTextObject);

			TextObject aBaseLineTextObject = new TextObject();
			anAnchorPoint = theTransicialLineAnnotation.getBaseLineAnchorPoint(null);
			aLabelBoundingBox = theTransicialLineAnnotation.getBaseLineLabelBoundingBox();

			if (anAnchorPoint != null) {
				aBaseLineTextObject.setAnchorPoint(new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y));
				aBaseLineTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}

			aBaseLineTextObject.setAnchorPointVisibility(theTransicialLineAnnotation.isBaseLineLabelAnchor());
			aBaseLineTextObject.setUnformattedTextValue(theTransicialLineAnnotation.getBaseLineLabel());

			if (aLabelBoundingBox != null) {
				aBaseLineTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width, aLabelBoundingBox.height);
			}
			aBaseLineTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			aBaseLineTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);

			// Index 2: read back as the base-line label.
			aTextObjectList.add(aBaseLineTextObject);

		}

		return aTextObjectList;
	}

	/**
	 * Flattens the three lines of a transicial annotation into one polyline of eight points (16
	 * floats). All six endpoints are required; if any is null, the half-built object is discarded
	 * and null is returned, which makes the public builder return null too.
	 */
	private GraphicObject getPolylineGraphicObject(TransicialLineAnnotation theTransicialLineAnnotation) {

		GraphicObject aPolylineGraphicObject = null;

		if (theTransicialLineAnnotation != null) {
			Point aFirstLineStartPoint = theTransicialLineAnnotation.getFirstLineStartPoint();
			Point aFirstLineEndPoint = theTransicialLineAnnotation.getFirstLineEndPoint();
			Point aSecondLineStartPoint = theTransicialLineAnnotation.getSecondLineStartPoint();
			Point aSecondLineEndPoint = theTransicialLineAnnotation.getSecondLineEndPoint();
			Point aBaseLineStartPoint = theTransicialLineAnnotation.getBaseLineStartPoint();
			Point aBaseLineEndPoint = theTransicialLineAnnotation.getBaseLineEndPoint();

			PolylineGraphicObject aPolyLineGraphicObject = new PolylineGraphicObject();

			if ((aFirstLineStartPoint != null) && (aFirstLineEndPoint != null)
					&& (aSecondLineStartPoint != null) && (aSecondLineEndPoint != null)
					&& (aBaseLineStartPoint != null) && (aBaseLineEndPoint != null)) {

				// One path: base start, out and back along the first line,
				// out and back along the second line, then base end.
				float[] aGraphicsData = { aBaseLineStartPoint.x, aBaseLineStartPoint.y,
						aFirstLineStartPoint.x, aFirstLineStartPoint.y,
						aFirstLineEndPoint.x, aFirstLineEndPoint.y,
						aFirstLineStartPoint.x, aFirstLineStartPoint.y,
						aSecondLineStartPoint.x, aSecondLineStartPoint.y,
						aSecondLineEndPoint.x, aSecondLineEndPoint.y,
						aSecondLineStartPoint.x, aSecondLineStartPoint.y,
						aBaseLineEndPoint.x, aBaseLineEndPoint.y
				};

				// Float positions for the reader: 0-1 base start, 2-3 first start, 4-5 first end,
				// 6-7 first start again, 8-9 second start, 10-11 second end, 12-13 second start
				// again, 14-15 base end. getTransicialLineAnnotation skips the repeated pairs at
				// 6-7 and 12-13.
				aPolyLineGraphicObject.setGraphicData(aGraphicsData);
				aPolyLineGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				aPolylineGraphicObject = aPolyLineGraphicObject;
			}
		}
		return aPolylineGraphicObject;
	}

	/**
	 * Stores the plumb line as four floats {startX, startY, endX, endY}; either endpoint null
	 * gives null.
	 */
	private GraphicObject getPolylineGraphicObject(PlumbLineAnnotation thePlumbLineAnnotation) {

		GraphicObject aPolylineGraphicObject = null;

		if (thePlumbLineAnnotation != null) {
			Point aStartPoint = thePlumbLineAnnotation.getStartPoint();
			Point anEndPoint = thePlumbLineAnnotation.getEndPoint();

			if ((aStartPoint != null) && (anEndPoint != null)) {
				PolylineGraphicObject aPolyLineGraphicObject = new PolylineGraphicObject();

				float[] aGraphicsData = { aStartPoint.x, aStartPoint.y, anEndPoint.x, anEndPoint.y };

				aPolyLineGraphicObject.setGraphicData(aGraphicsData);
				aPolyLineGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				aPolylineGraphicObject = aPolyLineGraphicObject;
			}
		}

		return aPolylineGraphicObject;
	}

	/**
	 * Same four-float layout as the plumb line, e.g. start (10, 20) and end (90, 20) give {10f,
	 * 20f, 90f, 20f}; getLineAnnotation reads these four values back by position.
	 */
	private GraphicObject getPolylineGraphicObject(LineAnnotation theLineAnnotation) {

		GraphicObject aPolylineGraphicObject = null;

		if (theLineAnnotation != null) {
			Point aStartPoint = theLineAnnotation.getStartPoint();
			Point anEndPoint = theLineAnnotation.getEndPoint();

			if ((aStartPoint != null) && (anEndPoint != null)) {
				PolylineGraphicObject aPolyLineGraphicObject = new PolylineGraphicObject();

				float[] aGraphicsData = { aStartPoint.x, aStartPoint.y, anEndPoint.x, anEndPoint.y };

				aPolyLineGraphicObject.setGraphicData(aGraphicsData);
				aPolyLineGraphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				aPolylineGraphicObject = aPolyLineGraphicObject;
			}
		}

		return aPolylineGraphicObject;
	}

	/**
	 * Returns a text object for any non-null annotation, even one with no anchor, label or box.
	 * Anchor units are set only together with an anchor position, while box units and centered
	 * justification are always set.
	 */
	private TextObject getTextObject(LineAnnotation theLineAnnotation) {

		TextObject aTextObject = null;

		if (theLineAnnotation != null) {
			aTextObject = new TextObject();

			Point anAnchorPoint = theLineAnnotation.getAnchorPoint(null);
			Rectangle aLabelBoundingBox = theLineAnnotation.getLabelBoundingBox();

			if (anAnchorPoint != null) {
				aTextObject.setAnchorPoint(new Point2D.Float(anAnchorPoint.x, anAnchorPoint.y));
				aTextObject.setAnchorPointAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			}

			aTextObject.setAnchorPointVisibility(theLineAnnotation.isLabelAnchor());
			aTextObject.setUnformattedTextValue(theLineAnnotation.getLabel());

			if (aLabelBoundingBox != null) {
				aTextObject.setBoundingBoxCoordinates(aLabelBoundingBox.x, aLabelBoundingBox.y, aLabelBoundingBox.width, aLabelBoundingBox.height);
			}
			aTextObject.setBoundingBoxAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
			aTextObject.setBoundingBoxTextHorizontalJustification(TextObject.HorizontalJustification.CENTER);
		}

		return aTextObject;
	}

	/**
	 * Rebuilds a LineAnnotation from the first graphic object and the first text object; the layer
	 * name and referenced images are not read back. Coordinates are cast from float to int, which
	 * truncates toward zero, so 10.7 becomes 10 and -2.5 becomes -2. The result is null when the
	 * endpoints or the label cannot be recovered.
	 */
	public static LineAnnotation getLineAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
		LineAnnotation anAnnotation = null;

		if (theGraphicAnnotationObject != null) {
			Point aStartPoint = null;
			Point anEndPoint = null;
			String aLabel = null;
			boolean anAnchorPointVisibility = false;
			Rectangle2D.Float aBoundingBoxCoordinates = null;
			Point anAnchorPoint = null;

			// All GraphicAnnotationObjects defined to be a LineAnnotation have
			// just one GraphicObject and one TextObject in their vectors.
			// Walk through the arrays and process the values.
			Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();
			if ((aGraphicObjects != null) && (aGraphicObjects.size() >= 1)) {
				GraphicObject aGraphicObject = aGraphicObjects.elementAt(0);
				if (aGraphicObject != null) {
					// Only pixel-unit data is accepted; data in any other unit leaves the
					// endpoints null and so yields no annotation.
					if (aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL) {
						float[] aGraphicData = aGraphicObject.getGraphicData();
						// Only the first four floats are used and longer data is accepted, so a
						// 16-float transicial polyline would give a line from its base start to
						// its first-line start.
						if (aGraphicData.length >= 4) {
							aStartPoint = new Point((int) aGraphicData[0], (int) aGraphicData[1]);
							anEndPoint = new Point((int) aGraphicData[2], (int) aGraphicData[3]);
						}
					}
				}
			}

			Vector<TextObject> aTextObjects = theGraphicAnnotationObject.getTextObjects();
			if (aTextObjects.size() >= 1) {
				TextObject aTextObject = aTextObjects.elementAt(0);
				if (aTextObject != null) {
					anAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
					aLabel = aTextObject.getUnformattedTextValue();
					aBoundingBoxCoordinates = aTextObject.getBoundingBoxCoordinates();

					Point2D.Float aPoint = aTextObject.getAnchorPoint();
					if (aPoint != null) {
						anAnchorPoint = new Point((int) aPoint.x, (int) aPoint.y);
					}
				}
			}

			// The label is mandatory, so a missing text object or a null text value gives a null
			// result even when both endpoints were read.
			if ((aStartPoint != null) && (anEndPoint != null) && (aLabel != null)) {
				anAnnotation = new LineAnnotation(aStartPoint, anEndPoint, aLabel);
				anAnnotation.setLabelAnchor(anAnchorPointVisibility);

				if (anAnchorPoint != null) {
					// The anchor is applied only when the text object stored one; otherwise the
					// annotation keeps whatever anchor its constructor set up.
					anAnnotation.setAnchorpoint(anAnchorPoint);
				}

				// A stored box is truncated to int fields. Without one, the size comes from
				// AnnotationUtils.getTextBounds on the label and the position is replaced by the
				// start point, so a start at (40, 60) gives a box whose top-left is (40, 60) with
				// the computed width and height.
				if (aBoundingBoxCoordinates != null) {
					Rectangle aBoundingBox = new Rectangle((int) aBoundingBoxCoordinates.x,
							(int) aBoundingBoxCoordinates.y, (int) aBoundingBoxCoordinates.width,
							(int) aBoundingBoxCoordinates.height);
					anAnnotation.setLabelBoundingBox(aBoundingBox);
				} else {
					Rectangle aTextBounds = AnnotationUtils.getTextBounds(aLabel);
					aTextBounds.setLocation(aStartPoint.x, aStartPoint.y);
					anAnnotation.setLabelBoundingBox(aTextBounds);
				}
			}
		}

		return anAnnotation;

	}

	/**
	 * Needs only the first graphic object, in pixel units, with at least four floats; text objects
	 * are ignored. Any failure leaves a point null and the method returns null.
	 */
	public static PlumbLineAnnotation getPlumbLineAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
		PlumbLineAnnotation anAnnotation = null;

		if (theGraphicAnnotationObject != null) {
			Point aStartPoint = null;
			Point anEndPoint = null;

			// Only the first GraphicObject is used; it holds start and end point.
			Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();
			if ((aGraphicObjects != null) && (aGraphicObjects.size() >= 1)) {
				GraphicObject aGraphicObject = aGraphicObjects.elementAt(0);
				if (aGraphicObject != null) {
					if (aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL) {
						float[] aGraphicData = aGraphicObject.getGraphicData();
						if (aGraphicData.length >= 4) {
							aStartPoint = new Point((int) aGraphicData[0], (int) aGraphicData[1]);
							anEndPoint = new Point((int) aGraphicData[2], (int) aGraphicData[3]);
						}
					}
				}
			}

			if ((aStartPoint != null) && (anEndPoint != null)) {
				anAnnotation = new PlumbLineAnnotation(aStartPoint, anEndPoint);
			}
		}

		return anAnnotation;

	}

	/**
	 * Rebuilds a transicial annotation from at least three graphic objects (polyline, first axis
	 * point, second axis point) and at least three text objects (first, second and base labels).
	 * Graphic types are compared to "POLYLINE" and "POINT" without regard to case. A result is
	 * made only when all six endpoints, all three labels and both axis points are recovered;
	 * anchors and boxes are optional and fall back as shown below.
	 */
	public static TransicialLineAnnotation getTransicialLineAnnotation(GraphicAnnotationObject theGraphicAnnotationObject) {
		TransicialLineAnnotation anAnnotation = null;

		if (theGraphicAnnotationObject != null) {
			Point aFirstLineStartPoint = null;
			Point aFirstLineEndPoint = null;
			Point aSecondLineStartPoint = null;
			Point aSecondLineEndPoint = null;
			Point aBaseLineStartPoint = null;
			Point aBaseLineEndPoint = null;

			Point aFirstLineAxisPoint = null;
			Point aSecondLineAxisPoint = null;

			String aFirstLineLabel = null;
			boolean aFirstLineAnchorPointVisibility = false;
			Rectangle2D.Float aFirstLineBoundingBoxCoordinates = null;
			Point aFirstAnchorPoint = null;

			String aSecondLineLabel = null;
			boolean aSecondLineAnchorPointVisibility = false;
			Rectangle2D.Float aSecondLineBoundingBoxCoordinates = null;
			Point aSecondAnchorPoint = null;

			String aBaseLineLabel = null;
			boolean aBaseLineAnchorPointVisibility = false;
			Rectangle2D.Float aBaseLineBoundingBoxCoordinates = null;
			Point aBaseAnchorPoint = null;

			// Expected layout: one polyline and two axis points as GraphicObjects,
			// and three TextObjects (first line, second line, base line).

			Vector<GraphicObject> aGraphicObjects = theGraphicAnnotationObject.getGraphicObjects();
			// With fewer than three graphic objects, none of them is read, so every point stays
			// null and the method returns null.
			if ((aGraphicObjects != null) && (aGraphicObjects.size() >= 3)) {
				GraphicObject aGraphicObject = aGraphicObjects.elementAt(0);
				if (aGraphicObject != null) {
					if (aGraphicObject.getGraphicType().equalsIgnoreCase("POLYLINE")) {
						if (aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL) {
							float[] aGraphicData = aGraphicObject.getGraphicData();
							// At least 16 floats are required because the base-line end sits at
							// positions 14-15; the repeated start points at 6-7 and 12-13 are not
							// read.
							if (aGraphicData.length >= 16) {
								aBaseLineStartPoint = new Point((int) aGraphicData[0], (int) aGraphicData[1]);

								aFirstLineStartPoint = new Point((int) aGraphicData[2], (int) aGraphicData[3]);
								aFirstLineEndPoint = new Point((int) aGraphicData[4], (int) aGraphicData[5]);

								aSecondLineStartPoint = new Point((int) aGraphicData[8], (int) aGraphicData[9]);
								aSecondLineEndPoint = new Point((int) aGraphicData[10], (int) aGraphicData[11]);

								aBaseLineEndPoint = new Point((int) aGraphicData[14], (int) aGraphicData[15]);

							}
						}
					}
				}

				aGraphicObject = aGraphicObjects.elementAt(1);
				if (aGraphicObject != null) {
					if (aGraphicObject.getGraphicType().equalsIgnoreCase("POINT")) {
						if (aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL) {
							float[] aGraphicData = aGraphicObject.getGraphicData();
							// Point data must be exactly two floats, unlike the polyline check,
							// which allows extra values.
							if (aGraphicData.length == 2) {
								aFirstLineAxisPoint = new Point((int) aGraphicData[0], (int) aGraphicData[1]);
							}
						}
					}
				}

				aGraphicObject = aGraphicObjects.elementAt(2);
				if (aGraphicObject != null) {
					if (aGraphicObject.getGraphicType().equalsIgnoreCase("POINT")) {
						if (aGraphicObject.getGraphicAnnotationUnits() == GraphicObject.MeasurementUnits.PIXEL) {
							float[] aGraphicData = aGraphicObject.getGraphicData();
							if (aGraphicData.length == 2) {
								aSecondLineAxisPoint = new Point((int) aGraphicData[0], (int) aGraphicData[1]);
							}
						}
					}
				}
			}

			Vector<TextObject> aTextObjects = theGraphicAnnotationObject.getTextObjects();
			// With fewer than three text objects, all labels stay null and the final condition
			// rejects the result.
			if (aTextObjects.size() >= 3) {
				TextObject aTextObject = aTextObjects.elementAt(0);
				if (aTextObject != null) {
					aFirstLineAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
					aFirstLineLabel = aTextObject.getUnformattedTextValue();
					aFirstLineBoundingBoxCoordinates = aTextObject.getBoundingBoxCoordinates();

					Point2D.Float aPoint = aTextObject.getAnchorPoint();
					if (aPoint != null) {
						aFirstAnchorPoint = new Point((int) aPoint.x, (int) aPoint.y);
					}
				}

				aTextObject = aTextObjects.elementAt(1);
				if (aTextObject != null) {
					aSecondLineAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
					aSecondLineLabel = aTextObject.getUnformattedTextValue();
					aSecondLineBoundingBoxCoordinates = aTextObject.getBoundingBoxCoordinates();

					Point2D.Float aPoint = aTextObject.getAnchorPoint();
					if (aPoint != null) {
						aSecondAnchorPoint = new Point((int) aPoint.x, (int) aPoint.y);
					}
				}

				aTextObject = aTextObjects.elementAt(2);
				if (aTextObject != null) {
					aBaseLineAnchorPointVisibility = aTextObject.getAnchorPointVisibility();
					aBaseLineLabel = aTextObject.getUnformattedTextValue();
					aBaseLineBoundingBoxCoordinates = aTextObject.getBoundingBoxCoordinates();

					Point2D.Float aPoint = aTextObject.getAnchorPoint();
					if (aPoint != null) {
						aBaseAnchorPoint = new Point((int) aPoint.x, (int) aPoint.y);
					}
				}
			}

			if ((aFirstLineStartPoint != null) && (aFirstLineEndPoint != null)
					&& (aSecondLineStartPoint != null) && (aSecondLineEndPoint != null)
					&& (aBaseLineStartPoint != null) && (aBaseLineEndPoint != null)
					&& (aFirstLineLabel != null) && (aSecondLineLabel != null)
					&& (aBaseLineLabel != null)
					&& (aFirstLineAxisPoint != null) && (aSecondLineAxisPoint != null)) {
				// The constructor takes only the first and second lines and the labels; the
				// base-line endpoints and axis points recovered above are applied afterwards
				// through setters.
				anAnnotation = new TransicialLineAnnotation(aFirstLineStartPoint, aFirstLineEndPoint,
						aSecondLineStartPoint, aSecondLineEndPoint,
						aFirstLineLabel, aSecondLineLabel, aBaseLineLabel);

				anAnnotation.setBaseLineStartPoint(aBaseLineStartPoint);
				anAnnotation.setBaseLineEndPoint(aBaseLineEndPoint);

				anAnnotation.setFirstLineAxisPoint(aFirstLineAxisPoint);
				anAnnotation.setSecondLineAxisPoint(aSecondLineAxisPoint);

				// Each label follows the same pattern: copy the visibility flag, set the anchor
				// only if one was stored, then use the stored box or build one from the label
				// text.
				anAnnotation.setFirstLineLabelAnchor(aFirstLineAnchorPointVisibility);
				if (aFirstAnchorPoint != null) {
					anAnnotation.setFirstLineAnchorPoint(aFirstAnchorPoint);
				}

				if (aFirstLineBoundingBoxCoordinates != null) {
					Rectangle aBoundingBox = new Rectangle((int) aFirstLineBoundingBoxCoordinates.x,
							(int) aFirstLineBoundingBoxCoordinates.y,
							(int) aFirstLineBoundingBoxCoordinates.width,
							(int) aFirstLineBoundingBoxCoordinates.height);
					anAnnotation.setFirstLineLabelBoundingBox(aBoundingBox);
				} else {
					Rectangle aTextBounds = AnnotationUtils.getTextBounds(aFirstLineLabel);
					// The fallback box for the first-line label is placed at the first line's
					// start point.
					aTextBounds.setLocation(aFirstLineStartPoint.x, aFirstLineStartPoint.y);
					anAnnotation.setFirstLineLabelBoundingBox(aTextBounds);
				}

				anAnnotation.setSecondLineLabelAnchor(aSecondLineAnchorPointVisibility);
				if (aSecondAnchorPoint != null) {
					anAnnotation.setSecondLineAnchorPoint(aSecondAnchorPoint);
				}

				if (aSecondLineBoundingBoxCoordinates != null) {
					Rectangle aBoundingBox = new Rectangle((int) aSecondLineBoundingBoxCoordinates.x,
							(int) aSecondLineBoundingBoxCoordinates.y,
							(int) aSecondLineBoundingBoxCoordinates.width,
							(int) aSecondLineBoundingBoxCoordinates.height);
					anAnnotation.setSecondLineLabelBoundingBox(aBoundingBox);
				} else {
					Rectangle aTextBounds = AnnotationUtils.getTextBounds(aSecondLineLabel);
					// The fallback box for the second-line label is placed at the second line's
					// start point.
					aTextBounds.setLocation(aSecondLineStartPoint.x, aSecondLineStartPoint.y);
					anAnnotation.setSecondLineLabelBoundingBox(aTextBounds);
				}

				anAnnotation.setBaseLineLabelAnchor(aBaseLineAnchorPointVisibility);
				if (aBaseAnchorPoint != null) {
					anAnnotation.setBaseLineAnchorPoint(aBaseAnchorPoint);
				}

				if (aBaseLineBoundingBoxCoordinates != null) {
					Rectangle aBoundingBox = new Rectangle((int) aBaseLineBoundingBoxCoordinates.x,
							(int) aBaseLineBoundingBoxCoordinates.y, (int) aBaseLineBoundingBoxCoordinates.width,
							(int) aBaseLineBoundingBoxCoordinates.height);
					anAnnotation.setBaseLineLabelBoundingBox(aBoundingBox);
				} else {
					Rectangle aTextBounds = AnnotationUtils.getTextBounds(aBaseLineLabel);
					// The fallback for the base-line label is placed at the midpoint of the two
					// lines' start points, using integer division: starts (10, 20) and (31, 40)
					// give (41/2, 60/2) = (20, 30).
					Point aBaseLinePoint = new Point(
							((aFirstLineStartPoint.x + aSecondLineStartPoint.x) / 2),
							((aFirstLineStartPoint.y + aSecondLineStartPoint.y) / 2));
					aTextBounds.setLocation(aBaseLinePoint.x, aBaseLinePoint.y);
					anAnnotation.setBaseLineLabelBoundingBox(aTextBounds);
				}
			}
		}

		return anAnnotation;

	}

}
