/*
 * Keeps every annotation drawn on one image in a separate vector per kind, together with a table
 * of graphic layers keyed by layer name and a record of what changed since loading. Most add
 * methods can skip an element equal to one already stored, register this set as the annotation's
 * attribute listener, make sure the annotation's layer name has a table entry, and then call
 * notifyListeners. The remove methods undo those steps and drop the layer entry once that kind's
 * vector is empty. Hit-testing, counting and flattening walk the kinds in fixed orders. Sets built
 * with the shared constructor point at the same vectors, layer table and change record as their
 * source, so a change made through one is seen by all.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ViewPortAnnotations;

import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SharedAnnotationSet extends IPSAttribute implements
		AnnotationAttributeEventListener {

	/** Store all the USRegion present on the current image */
	private Vector<USRegionAnnotation> itsUSRegionAnnotations;

	/** Store all the USRegion Marker present on the current image */
	private Vector<USRegionArrowAnnotation> itsUSRegionArrowAnnotations;

	/** Store all the USRegion Line present on the current image */
	private Vector<USRegionLineAnnotation> itsUSRegionLineAnnotations;

	/** Store all the Line present on the current image */
	private Vector<LineAnnotation> itsLineAnnotations;

	/** Store all the Angle present on the current image */
	private Vector<AngleAnnotation> itsAngleAnnotations;

	/**
	 * Cobb angle annotations, kept apart from itsAngleAnnotations; every hit-test, count and
	 * flattening step handles them right after plain angles.
	 */
	private Vector<CobbAngleAnnotation> itsCobbAngleAnnotations;

	/** Store all the Text present on the current image */
	private Vector<TextAnnotation> itsTextAnnotations;

	/** Store all the Text present on the current image for calibration */
	private Vector<CalibrationAnnotation> itsCalibrationAnnotation;

	/** Store all the ROI present on the current image */
	private Vector<ROIAnnotation> itsROIAnnotations;

	/**
	 * Circle annotations. Removal also disposes the circle's marktation through removeMarktation,
	 * and the collections constructor skips any circle that has no label anchor point.
	 */
	private Vector<CircleAnnotation> itsCircleAnnotations;

	/** Store all the Region Analysis present on the current image */
	private Vector<RegionAnalysisAnnotation> itsRegionAnalysisAnnotations;

	/** Store all the Nipple Location present on the current image */
	private Vector<NippleLocation> itsNippleLocations;

	/** Store all the Chest Line present on the current image */
	private Vector<ChestLine> itsChestLines;

	/** Store all the Posterior Nipple Line present on the current image */
	private Vector<PosteriorNippleLine> itsPosteriorNippleLines;

	/** Store all the Arrow present on the current image */
	private Vector<ArrowAnnotation> itsArrowAnnotations;
	/** Store all the Cut Lines to be segmented */
	private Vector<CutLines> itsCutLines;

	/** Store all the Graphic Annotations present on the current image */
	private Vector<GraphicAnnotationObject> itsGenericGraphicAnnotations;

	/** Store all the CADMarkings present on the current image */
	private Vector<GraphicObject> itsCADMarkingObjects;

	/**
	 * Change record read by isAnnotationChanged, hasNewAnnotation and
	 * getAnnotationChangeHistorySize. The shared constructor hands the same instance to
	 * sub-objects, so an event tracked through a sub-object also marks its source as changed.
	 */
	private AnnotationChangeStatus itsAnnotationChangeStatus;

	/**
	 * Class-wide logger for not-found warnings on removal, fatal entries for skipped inputs in the
	 * collections constructor, and change-tracking debug and error output.
	 */
	private static Logger itsLogger = Logger
			.getLogger(SharedAnnotationSet.class);

	/**
	 * Last state applied by selectAllAnnotation, used to skip a repeat call with the same value.
	 * The shared constructor does not copy it, so a sub-object starts at false even when its
	 * source has everything highlighted.
	 */
	private boolean isAllAnnotationsSelected;

	/**
	 * Graphic layers keyed by layer name. Every constructor reassigns this field, so the table
	 * created by this initializer is always replaced. Add methods create an entry for a new name,
	 * and remove methods drop the entry once the kind's vector is empty.
	 */
	private Hashtable<String, GraphicLayer> itsGraphicLayers = new Hashtable<String, GraphicLayer>();

	/**
	 * Plumb, transicial and joint line vectors follow the same add, remove, clear and hit-test
	 * rules as itsLineAnnotations, and they come right after it in getAnnotations order.
	 */
	private Vector<PlumbLineAnnotation> itsPlumbLineAnnotations;
	private Vector<TransicialLineAnnotation> itsTransicialLineAnnotations;
	private Vector<JointLineAnnotation> itsJointLineAnnotations;

	/** The shared constructor for sub objects. */
	public SharedAnnotationSet(SharedAnnotationSet theAnnotationContainer) {
		super(theAnnotationContainer);
		// share all of the annotations
		this.itsUSRegionAnnotations = theAnnotationContainer.itsUSRegionAnnotations;
		this.itsUSRegionArrowAnnotations = theAnnotationContainer.itsUSRegionArrowAnnotations;
		this.itsUSRegionLineAnnotations = theAnnotationContainer.itsUSRegionLineAnnotations;
		this.itsLineAnnotations = theAnnotationContainer.itsLineAnnotations;
		this.itsPlumbLineAnnotations = theAnnotationContainer.itsPlumbLineAnnotations;
		this.itsTransicialLineAnnotations = theAnnotationContainer.itsTransicialLineAnnotations;
		this.itsJointLineAnnotations = theAnnotationContainer.itsJointLineAnnotations;
		this.itsAngleAnnotations = theAnnotationContainer.itsAngleAnnotations;
		this.itsCobbAngleAnnotations = theAnnotationContainer.itsCobbAngleAnnotations;
		this.itsTextAnnotations = theAnnotationContainer.itsTextAnnotations;
		this.itsCalibrationAnnotation = theAnnotationContainer.itsCalibrationAnnotation;
		this.itsROIAnnotations = theAnnotationContainer.itsROIAnnotations;
		this.itsCircleAnnotations = theAnnotationContainer.itsCircleAnnotations;
		this.itsRegionAnalysisAnnotations = theAnnotationContainer.itsRegionAnalysisAnnotations;
		this.itsNippleLocations = theAnnotationContainer.itsNippleLocations;
		this.itsChestLines = theAnnotationContainer.itsChestLines;
		this.itsPosteriorNippleLines = theAnnotationContainer.itsPosteriorNippleLines;
		this.itsArrowAnnotations = theAnnotationContainer.itsArrowAnnotations;
		this.itsCutLines = theAnnotationContainer.itsCutLines;
		this.itsGenericGraphicAnnotations = theAnnotationContainer.itsGenericGraphicAnnotations;
		this.itsCADMarkingObjects = theAnnotationContainer.itsCADMarkingObjects;
		// The change record and the layer table are shared as well, so change tracking and layer
		// bookkeeping done through a sub-object land in the source's state.
		// isAllAnnotationsSelected is the only field left at its default.
		this.itsAnnotationChangeStatus = theAnnotationContainer.itsAnnotationChangeStatus;
		this.itsGraphicLayers = theAnnotationContainer.itsGraphicLayers;
	}
	/**
	 * Creates an empty, independent set: every vector, the change record and the layer table start
	 * empty, and nothing is shared with any other set.
	 */
	public SharedAnnotationSet() {
		/** Create a storage for the annotations */
		itsUSRegionAnnotations = new Vector<USRegionAnnotation>();
		itsUSRegionArrowAnnotations = new Vector<USRegionArrowAnnotation>();
		itsUSRegionLineAnnotations = new Vector<USRegionLineAnnotation>();
		/** Create a storage for the annotations */
		itsLineAnnotations = new Vector<LineAnnotation>();
		itsAngleAnnotations = new Vector<AngleAnnotation>();
		itsCobbAngleAnnotations = new Vector<CobbAngleAnnotation>();
		itsTextAnnotations = new Vector<TextAnnotation>();
		// A capacity of 1 matches setCalibrationAnnotation, which only adds when the vector is
		// empty, so this vector acts as a slot holding zero or one calibration.
		itsCalibrationAnnotation = new Vector<CalibrationAnnotation>(1);
		itsROIAnnotations = new Vector<ROIAnnotation>();
		itsCircleAnnotations = new Vector<CircleAnnotation>();
		itsRegionAnalysisAnnotations = new Vector<RegionAnalysisAnnotation>();
		itsNippleLocations = new Vector<NippleLocation>();
		itsChestLines = new Vector<ChestLine>();
		itsPosteriorNippleLines = new Vector<PosteriorNippleLine>();
		itsArrowAnnotations = new Vector<ArrowAnnotation>();
		itsTextAnnotations = new Vector<TextAnnotation>();
		itsCutLines = new Vector<CutLines>();

		itsPlumbLineAnnotations = new Vector<PlumbLineAnnotation>();
		itsTransicialLineAnnotations = new Vector<TransicialLineAnnotation>();
		itsJointLineAnnotations = new Vector<JointLineAnnotation>();

		itsGenericGraphicAnnotations = new Vector<GraphicAnnotationObject>();
		itsCADMarkingObjects = new Vector<GraphicObject>();
		itsAnnotationChangeStatus = new AnnotationChangeStatus();
		itsGraphicLayers = new Hashtable<String, GraphicLayer>();

	}

	/**
	 * Builds an independent set from loose collections. Each non-null entry is cloned and added
	 * without a duplicate check, so duplicates in the input stay duplicated, and null collections
	 * or null entries are skipped. Every add fires notifyListeners once. Ultrasound regions,
	 * nipple locations, chest lines, posterior nipple lines and cut lines are not copied, and
	 * itsCutLines starts empty here.
	 */
	public SharedAnnotationSet(Vector<LineAnnotation> theLineAnnotations,
			Vector<AngleAnnotation> theAngleAnnotations,
			Vector<CobbAngleAnnotation> theCobbAngleAnnotations,
			Vector<TextAnnotation> theTextAnnotations,
			CalibrationAnnotation theCalibrationAnnotation,
			Vector<ROIAnnotation> theROIAnnotations,
			Vector<ArrowAnnotation> theArrowAnnotations,
			Vector<GraphicAnnotationObject> theGenricAnnotations,
			Hashtable<String, GraphicLayer> theGraphicLayer,
			Vector<PlumbLineAnnotation> thePlumbLineAnnotations,
			Vector<TransicialLineAnnotation> theTransicialLineAnnotations,
			Vector<JointLineAnnotation> theJointLineAnnotations,
			Vector<CircleAnnotation> theCircleAnnotations,
			Vector<RegionAnalysisAnnotation> theRegionAnalysisAnnotations) {
		/** Create a storage for the annotations */
		itsUSRegionAnnotations = new Vector<USRegionAnnotation>();
		itsUSRegionArrowAnnotations = new Vector<USRegionArrowAnnotation>();
		itsUSRegionLineAnnotations = new Vector<USRegionLineAnnotation>();
		/** Create a storage for the annotations */
		itsLineAnnotations = new Vector<LineAnnotation>();
		itsPlumbLineAnnotations = new Vector<PlumbLineAnnotation>();
		itsTransicialLineAnnotations = new Vector<TransicialLineAnnotation>();
		itsJointLineAnnotations = new Vector<JointLineAnnotation>();
		itsAngleAnnotations = new Vector<AngleAnnotation>();
		itsCobbAngleAnnotations = new Vector<CobbAngleAnnotation>();
		itsTextAnnotations = new Vector<TextAnnotation>();
		itsCalibrationAnnotation = new Vector<CalibrationAnnotation>(1);
		itsROIAnnotations = new Vector<ROIAnnotation>();
		itsCircleAnnotations = new Vector<CircleAnnotation>();
		itsRegionAnalysisAnnotations = new Vector<RegionAnalysisAnnotation>();
		itsNippleLocations = new Vector<NippleLocation>();
		itsChestLines = new Vector<ChestLine>();
		itsPosteriorNippleLines = new Vector<PosteriorNippleLine>();
		itsArrowAnnotations = new Vector<ArrowAnnotation>();
		itsCutLines = new Vector<CutLines>();
		itsGenericGraphicAnnotations = new Vector<GraphicAnnotationObject>();
		itsGraphicLayers = new Hashtable<String, GraphicLayer>();

		// add a copy of each annotation
		if (theLineAnnotations != null) {
			Iterator<LineAnnotation> it = theLineAnnotations.iterator();
			while (it.hasNext()) {
				LineAnnotation lineAnnotation = it.next();
				if (lineAnnotation != null) {
					// The clone is stored instead of the caller's instance, so later edits to the
					// input annotations do not reach this set and edits here do not reach the
					// input.
					addLine(lineAnnotation.clone(), false);
				}
			}
		}
		
		// Plumb, transicial and joint lines are cloned and added the same way as plain lines,
		// right after them, so their layer names are created in the same pass.
		if( thePlumbLineAnnotations != null ) {
			Iterator<PlumbLineAnnotation> anIterator = thePlumbLineAnnotations.iterator();
			while( anIterator.hasNext() ) {
				PlumbLineAnnotation aPlumbLineAnnotation = anIterator.next();
				if( aPlumbLineAnnotation != null ) {
					addPlumbLine( aPlumbLineAnnotation.clone(),false );
				}
			}
		}
		if( theTransicialLineAnnotations != null ) {
			Iterator<TransicialLineAnnotation> anIterator = theTransicialLineAnnotations.iterator();
			while( anIterator.hasNext() ) {
				TransicialLineAnnotation aTransicialLineAnnotation = anIterator.next();
				if( aTransicialLineAnnotation != null ) {
					addTransicialLine( aTransicialLineAnnotation.clone(),false );
				}
			}
		}
		if( theJointLineAnnotations != null ) {
			Iterator<JointLineAnnotation> anIterator = theJointLineAnnotations.iterator();
			while( anIterator.hasNext() ) {
				JointLineAnnotation aJointLineAnnotation = anIterator.next();
				if( aJointLineAnnotation != null ) {
					addJointLine( aJointLineAnnotation.clone(),false );
				}
			}
		}
		

		if (theAngleAnnotations != null) {
			Iterator<AngleAnnotation> it = theAngleAnnotations.iterator();
			while (it.hasNext()) {
				AngleAnnotation angleAnnotation = it.next();
				if (angleAnnotation != null) {
					addAngle(angleAnnotation.clone(), false);
				}
			}
		}
		if (theCobbAngleAnnotations != null) {
			Iterator<CobbAngleAnnotation> it = theCobbAngleAnnotations
					.iterator();
			while (it.hasNext()) {
				CobbAngleAnnotation cobbangleAnnotation = it.next();
				if (cobbangleAnnotation != null) {
					addCobbAngle(cobbangleAnnotation.clone(), false);
				}
			}
		}
		if (theTextAnnotations != null) {
			Iterator<TextAnnotation> it = theTextAnnotations.iterator();
			while (it.hasNext()) {
				TextAnnotation textAnnotation = it.next();
				if (textAnnotation != null) {
					addText(textAnnotation.clone(), false);
				}
			}
		}
		if (theROIAnnotations != null) {
			Iterator<ROIAnnotation> it = theROIAnnotations.iterator();
			while (it.hasNext()) {
				ROIAnnotation roiAnnotation = it.next();
				if (roiAnnotation != null) {
					// Don't add a ROI that has no label anchor point.
					if(roiAnnotation.getLabelAnchorPoint() == null) {
						// The ROI is left out and only a fatal log entry is written; construction
						// goes on with the remaining ROIs and kinds.
						itsLogger.fatal("Working around PHX-807 (Conversion of ROI annotations problems)");
					} else {
						addROI(roiAnnotation.clone(), false);
					}
				}
			}
		}
		if(theCircleAnnotations != null)
		{
			for(CircleAnnotation aCircleAnnotation : theCircleAnnotations)
			{
				if(aCircleAnnotation != null)
				{
					// Circles without a label anchor point are skipped in the same way as ROIs: a
					// fatal log entry is written and nothing is added.
					if(aCircleAnnotation.getLabelAnchorPoint() == null)
					{
						itsLogger.fatal("Circle annotations problems)");
					}
					else
					{
						addCircle(aCircleAnnotation.clone(), false);
					}
				}
			}
		}
		if(theRegionAnalysisAnnotations != null)
		{
			for(RegionAnalysisAnnotation aRegionAnalysisAnnotation : theRegionAnalysisAnnotations)
			{
				if(aRegionAnalysisAnnotation != null)
				{
					// Region analyses follow the same rule: a missing label anchor point means a
					// fatal log entry and no add.
					if(aRegionAnalysisAnnotation.getLabelAnchorPoint() == null)
					{
						itsLogger.fatal("Region Analysis annotations problems)");
					}
					else
					{
						addRegionAnalysis(aRegionAnalysisAnnotation.clone(), false);
					}
				}
			}
		}
		if (theArrowAnnotations != null) {
			Iterator<ArrowAnnotation> it = theArrowAnnotations.iterator();
			while (it.hasNext()) {
				ArrowAnnotation arrowAnnotation = it.next();
				if (arrowAnnotation != null) {
					addArrow(arrowAnnotation.clone(), false);
				}
			}
		}
		if (theCalibrationAnnotation != null) {
			// The calibration clone is put straight into the vector. Unlike
			// setCalibrationAnnotation, no listener is attached to it and no notification is fired
			// for it.
			itsCalibrationAnnotation.add(theCalibrationAnnotation.clone());
		}

		if (theGenricAnnotations != null) {
			Iterator<GraphicAnnotationObject> it = theGenricAnnotations
					.iterator();
			while (it.hasNext()) {
				GraphicAnnotationObject graphicAnnotationObject = it.next();
				if (graphicAnnotationObject != null) {
					// Generic graphic annotations are added as the same instances, not clones, so
					// this set and the caller's vector share those objects and any later change to
					// them.
					addGraphicAnnotationObject(graphicAnnotationObject, false);
				}
			}
		}
		// Each input layer is stored under its own name and replaces any same-named layer that the
		// add calls above created through addGraphicLayerIfNeeded. addGraphicLayer ignores a layer
		// whose name is null or empty.
		if (theGraphicLayer != null) {
			Collection<GraphicLayer> values = theGraphicLayer.values();
			Iterator<GraphicLayer> iterator = values.iterator();
			while (iterator.hasNext()) {
				GraphicLayer aGraphicLayer = iterator.next();
				if (aGraphicLayer != null) {
					addGraphicLayer(aGraphicLayer.getGraphicLayerName(),
							aGraphicLayer);
				}
			}
		}

		// Dont' copy the CAD markings.
		itsCADMarkingObjects = new Vector<GraphicObject>();
		// With a fresh change record the new set reports no change until events are tracked, even
		// though all of its annotations came from elsewhere.
		itsAnnotationChangeStatus = new AnnotationChangeStatus();
	}

	/**
	 * Unlike the annotation adds, a CAD marking gets no attribute listener and no graphic layer
	 * entry. When bCheckIfExists is set, a marking equal to one already stored is skipped.
	 * notifyListeners fires in every case, including a null argument or a skipped duplicate.
	 */
	public synchronized void addCADMarking(GraphicObject theGraphicObject,
			boolean bCheckIfExists) {

		if (theGraphicObject != null) {
			if (bCheckIfExists) {
				if (!hasCADMarkings(theGraphicObject))
					itsCADMarkingObjects.addElement(theGraphicObject);
			} else {
				itsCADMarkingObjects.addElement(theGraphicObject);
			}

		}

		notifyListeners();
	}

	/**
	 * Adds the object, skipping an equal one when bCheckIfExists is set, and then makes sure its
	 * graphic layer name has an entry. No attribute listener is attached, and notifyListeners
	 * fires even for a null argument.
	 */
	public synchronized void addGraphicAnnotationObject(
			GraphicAnnotationObject theGraphicAnnotationObject,
			boolean bCheckIfExists) {

		if (theGraphicAnnotationObject != null) {
			if (bCheckIfExists) {
				if (!hasGraphicAnnotationObject(theGraphicAnnotationObject))
					itsGenericGraphicAnnotations
							.addElement(theGraphicAnnotationObject);
			} else {
				itsGenericGraphicAnnotations
						.addElement(theGraphicAnnotationObject);
			}
			addGraphicLayerIfNeeded(theGraphicAnnotationObject
					.getGraphicLayerName());
		}
		notifyListeners();
	}

	/**
	 * Pattern followed by most add methods. When the check is on and an equal line is already
	 * present, neither the add nor the listener registration happens, but the layer entry is still
	 * ensured and listeners are still notified. Registering this set as listener is what later
	 * routes the line's attribute changes to annotationAttributeChanged.
	 */
	public synchronized void addLine(LineAnnotation theLine,
			boolean bCheckIfExists) {
		if (theLine != null) {
			if (bCheckIfExists) {
				// Has not already been added
				if (!hasLineAnnotation(theLine)) {
					itsLineAnnotations.add(theLine);
					theLine.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsLineAnnotations.add(theLine);
				theLine.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theLine.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine, applied to the plumb line vector; its layer name shares the table
	 * with every other kind.
	 */
	public synchronized void addPlumbLine(
			PlumbLineAnnotation thePlumbLine, boolean theIsCheckIfExists ) {
		if (thePlumbLine != null) {
			if ( theIsCheckIfExists) {
				// Has not already been added
				if ( !hasPlumbLineAnnotation(thePlumbLine)) {
					itsPlumbLineAnnotations.add(thePlumbLine);
					thePlumbLine.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsPlumbLineAnnotations.add(thePlumbLine);
				thePlumbLine.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(thePlumbLine.getLayerName());
		}
		notifyListeners();
	}
	/**
	 * Same rules as addLine, applied to transicial lines.
	 */
	public void addTransicialLine(
			TransicialLineAnnotation theTransicialLine, boolean theIsCheckIfExists ) {
		if (theTransicialLine != null) {
			if ( theIsCheckIfExists) {
				// Has not already been added
				if ( !hasTransicialLineAnnotation(theTransicialLine)) {
					itsTransicialLineAnnotations.add(theTransicialLine);
					theTransicialLine.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsTransicialLineAnnotations.add(theTransicialLine);
				theTransicialLine.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theTransicialLine.getLayerName());
		}
		notifyListeners();
	}
	/**
	 * Same rules as addLine, applied to joint lines.
	 */
	public void addJointLine(
			JointLineAnnotation theJointLine, boolean theIsCheckIfExists ) {
		if (theJointLine != null) {
			if (theIsCheckIfExists ) {
				// Has not already been added
				if (!hasJointLineAnnotation(theJointLine)) {
					itsJointLineAnnotations.add(theJointLine);
					theJointLine.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsJointLineAnnotations.add(theJointLine);
				theJointLine.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theJointLine.getLayerName());
		}
		notifyListeners();
	}
	/**
	 * Differs from addLine in one step: the listener is attached even when the duplicate check
	 * skips the add. A passed angle that was not stored, because an equal one already exists,
	 * still reports its attribute changes to this set.
	 */
	public synchronized void addAngle(AngleAnnotation theAngleAnnotation,
			boolean bCheckIfExists) {
		if (theAngleAnnotation != null) {
			if (bCheckIfExists) {
				if (!hasAngleAnnotation(theAngleAnnotation)) {
					itsAngleAnnotations.add(theAngleAnnotation);
				}
			} else {
				itsAngleAnnotations.add(theAngleAnnotation);
			}
			theAngleAnnotation.addAnnotationAttributeChangeListener(this);
			addGraphicLayerIfNeeded(theAngleAnnotation.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine, applied to Cobb angles; the listener is attached only when the Cobb
	 * angle is actually stored.
	 */
	public synchronized void addCobbAngle(
			CobbAngleAnnotation theCobbAngle, boolean bCheckIfExists) {
		if (theCobbAngle != null) {
			if (bCheckIfExists) {
				if (!hasCobbAngleAnnotation(theCobbAngle)) {
					itsCobbAngleAnnotations.add(theCobbAngle);
					theCobbAngle.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsCobbAngleAnnotations.add(theCobbAngle);
				theCobbAngle.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theCobbAngle.getLayerName());
		}
		notifyListeners();

	}

	/**
	 * Same rules as addLine, applied to text annotations, which are hit-tested after region
	 * analyses and before arrows.
	 */
	public synchronized void addText(TextAnnotation theTextAnnotation,
			boolean bCheckIfExists) {
		if (theTextAnnotation != null) {
			if (bCheckIfExists) {
				if (!hasTextAnnotation(theTextAnnotation)) {
					itsTextAnnotations.add(theTextAnnotation);
					theTextAnnotation.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsTextAnnotations.add(theTextAnnotation);
				theTextAnnotation.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theTextAnnotation.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine, applied to ROIs. ROIs without a label anchor point are filtered only
	 * by the collections constructor and are accepted here.
	 */
	public synchronized void addROI(ROIAnnotation theROIAnnotation,
			boolean bCheckIfExists) {
		if (theROIAnnotation != null) {
			if (bCheckIfExists) {
				if (!hasROIAnnotation(theROIAnnotation)) {
					itsROIAnnotations.add(theROIAnnotation);
					theROIAnnotation.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsROIAnnotations.add(theROIAnnotation);
				theROIAnnotation.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theROIAnnotation.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine, applied to circles. Removing a circle later also tears down its
	 * marktation.
	 */
	public synchronized void addCircle(CircleAnnotation theCircleAnnotation, boolean theCheckIfAnnotationExists)
	{
		if(theCircleAnnotation != null)
		{
			if(theCheckIfAnnotationExists)
			{
				if(!hasCircleAnnotation(theCircleAnnotation))
				{
					itsCircleAnnotations.add(theCircleAnnotation);
					theCircleAnnotation.addAnnotationAttributeChangeListener(this);
				}
			}
			else
			{
				itsCircleAnnotations.add(theCircleAnnotation);
				theCircleAnnotation.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theCircleAnnotation.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine, applied to region analyses; the label anchor check exists only in the
	 * collections constructor.
	 */
	public synchronized void addRegionAnalysis(RegionAnalysisAnnotation theRegionAnalysisAnnotation,
			boolean theCheckIfAnnotationExists)
	{
		if(theRegionAnalysisAnnotation != null)
		{
			if(theCheckIfAnnotationExists)
			{
				if(!hasRegionAnalysisAnnotation(theRegionAnalysisAnnotation))
				{
					itsRegionAnalysisAnnotations.add(theRegionAnalysisAnnotation);
					theRegionAnalysisAnnotation.addAnnotationAttributeChangeListener(this);
				}
			}
			else
			{
				itsRegionAnalysisAnnotations.add(theRegionAnalysisAnnotation);
				theRegionAnalysisAnnotation.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theRegionAnalysisAnnotation.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine. Nipple locations are not copied by the collections constructor and
	 * are skipped by deselectAnnotations and selectAllAnnotation, but getSelectedAnnotation tests
	 * them last.
	 */
	public synchronized void addNippleLocation(NippleLocation theNippleLocation, boolean theCheckIfAnnotationExists)
	{
		if(theNippleLocation != null)
		{
			if(theCheckIfAnnotationExists)
			{
				if(!hasNippleLocation(theNippleLocation))
				{
					itsNippleLocations.add(theNippleLocation);
					theNippleLocation.addAnnotationAttributeChangeListener(this);
				}
			}
			else
			{
				itsNippleLocations.add(theNippleLocation);
				theNippleLocation.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theNippleLocation.getLayerName());
		}
		notifyListeners();
	}
	
	/**
	 * Same rules as addLine. Chest lines are hit-tested by getSelectedAnnotation but not by
	 * checkForSelection, and removeAnnotation has no ChestLine branch, so remove them with
	 * removeChestLine or removeAllChestLines.
	 */
	public synchronized void addChestLine(ChestLine theChestLine, boolean theCheckIfAnnotationExists)
	{
		if(theChestLine != null)
		{
			if(theCheckIfAnnotationExists)
			{
				if(!hasChestLine(theChestLine))
				{
					itsChestLines.add(theChestLine);
					theChestLine.addAnnotationAttributeChangeListener(this);
				}
			}
			else
			{
				itsChestLines.add(theChestLine);
				theChestLine.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theChestLine.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same rules as addLine. Posterior nipple lines are counted and returned by getAnnotations,
	 * but none of the hit-test methods looks at them.
	 */
	public synchronized void addPosteriorNippleLine( PosteriorNippleLine thePNL, boolean theCheckIfAnnotationExists )
	{
		if(thePNL != null)
		{
			if(theCheckIfAnnotationExists)
			{
				if(!hasPosteriorNippleLine(thePNL))
				{
					itsPosteriorNippleLines.add(thePNL);
					thePNL.addAnnotationAttributeChangeListener(this);
				}
			}
			else
			{
				itsPosteriorNippleLines.add(thePNL);
				thePNL.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(thePNL.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Receives changes from every annotation that an add method registered this set on. Any
	 * attribute change, whatever theSource or theActionName, becomes one notifyListeners call on
	 * the set.
	 */
	@Override
	public void annotationAttributeChanged(Annotation theSource,
			String theActionName) {
		notifyListeners();
	}

	/**
	 * Returns the removed marking, or null when it was not stored. A null argument also returns
	 * null, with no log entry and no notification. Only an actual removal notifies listeners, and
	 * CAD markings have no layer bookkeeping.
	 */
	public synchronized GraphicObject removeCADMarking(
			GraphicObject theGraphicObject) {
		if (theGraphicObject != null) {
			if (itsCADMarkingObjects.contains(theGraphicObject)) {
				itsCADMarkingObjects.remove(theGraphicObject);
				notifyListeners();

			} else {
				itsLogger.warn("removeMGCADMarking: attribute not found: "
						+ theGraphicObject.toString(), new Exception(
						"Stack Trace"));
				return null;
			}
		}
		return theGraphicObject;
	}

	/**
	 * The layer check looks at the whole generic vector. A layer entry is dropped only when the
	 * last generic object of any layer goes, and then only the removed object's layer name is
	 * dropped.
	 */
	public synchronized GraphicAnnotationObject removeGraphicObject(
			GraphicAnnotationObject theGraphicAnnotationObject) {

		if (theGraphicAnnotationObject != null) {
			if (itsGenericGraphicAnnotations
					.contains(theGraphicAnnotationObject)) {
				itsGenericGraphicAnnotations
						.remove(theGraphicAnnotationObject);

				notifyListeners();

				// if no more graphic object in the layer, remove the layer too.
				if (itsGenericGraphicAnnotations.size() == 0) {
					removeGraphicLayer(theGraphicAnnotationObject
							.getGraphicLayerName());
				}
			} else {
				itsLogger.warn(
						"removeGraphicObject: attribute not found: "
								+ theGraphicAnnotationObject.toString(),
						new Exception("Stack Trace"));
				return null;
			}
			return theGraphicAnnotationObject;
		}
		return null;

	}

	/**
	 * Pattern followed by the remove methods. It returns the argument when found, and null when
	 * the argument is null or was not stored (the second case logs a warning). The listener is
	 * detached so the line no longer reaches annotationAttributeChanged, and listeners are
	 * notified before the layer check. With two lines on one layer, removing the first keeps the
	 * layer and removing the second drops it. The check looks at this vector alone, so a layer
	 * name also used by another kind is dropped too.
	 */
	public synchronized LineAnnotation removeLine(LineAnnotation theLine) {
		if (theLine != null) {
			if (itsLineAnnotations.contains(theLine)) {
				itsLineAnnotations.remove(theLine);
				theLine.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more line in the layer, remove the layer too.
				if (itsLineAnnotations.size() == 0) {
					removeGraphicLayer(theLine.getLayerName());
				}
			} else {
				itsLogger.warn("removeLine: attribute not found: "
						+ theLine.toString(), new Exception("Stack Trace"));
				return null;
			}
			return theLine;
		}
		return null;
	}
	
	/**
	 * Same steps as removeLine, applied to plumb lines; the layer is dropped once the plumb line
	 * vector is empty.
	 */
	public synchronized PlumbLineAnnotation removePlumbLine( PlumbLineAnnotation thePlumbLine ) {
		if (thePlumbLine != null) {
			if (itsPlumbLineAnnotations.contains(thePlumbLine)) {
				itsPlumbLineAnnotations.remove(thePlumbLine);
				thePlumbLine.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more line in the layer, remove the layer too.
				if (itsPlumbLineAnnotations.size() == 0) {
					removeGraphicLayer( thePlumbLine.getLayerName());
				}
			} else {
				itsLogger.warn("removeLine: attribute not found: "
						+ thePlumbLine.toString(), new Exception("Stack Trace"));
				return null;
			}
			return thePlumbLine;
		}
		return null;
	}

	/**
	 * Same steps as removeLine, applied to transicial lines.
	 */
	public synchronized TransicialLineAnnotation removeTransicialLine( TransicialLineAnnotation theTransicialLine ) {
		if (theTransicialLine != null) {
			if (itsTransicialLineAnnotations.contains(theTransicialLine)) {
				itsTransicialLineAnnotations.remove(theTransicialLine);
				theTransicialLine.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more line in the layer, remove the layer too.
				if (itsTransicialLineAnnotations.size() == 0) {
					removeGraphicLayer(theTransicialLine.getLayerName());
				}
			} else {
				itsLogger.warn("removeLine: attribute not found: "
						+ theTransicialLine.toString(), new Exception("Stack Trace"));
				return null;
			}
			return theTransicialLine;
		}
		return null;
	}

	/**
	 * Same steps as removeLine, applied to joint lines.
	 */
	public synchronized JointLineAnnotation removeJointLine(JointLineAnnotation theJointLine){
		if (theJointLine != null) {
			if (itsJointLineAnnotations.contains(theJointLine)) {
				itsJointLineAnnotations.remove(theJointLine);
				theJointLine.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more line in the layer, remove the layer too.
				if (itsJointLineAnnotations.size() == 0) {
					removeGraphicLayer(theJointLine.getLayerName());
				}
			} else {
				itsLogger.warn("removeLine: attribute not found: "
						+ theJointLine.toString(), new Exception("Stack Trace"));
				return null;
			}
			return theJointLine;
		}
		return null;
	}
	
	/**
	 * Same steps as removeLine, applied to angles. A not-found warning carries a stack trace, as
	 * in removeLine.
	 */
	public synchronized AngleAnnotation removeAngle(
			AngleAnnotation theAngleAnnotation) {
		if (theAngleAnnotation != null) {
			if (itsAngleAnnotations.contains(theAngleAnnotation)) {
				itsAngleAnnotations.remove(theAngleAnnotation);
				theAngleAnnotation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				// if no more Angle in the layer, remove the layer too.
				if (itsAngleAnnotations.size() == 0) {
					removeGraphicLayer(theAngleAnnotation.getLayerName());
				}
			} else {
				itsLogger.warn("removeAngle: attribute not found: "
						+ theAngleAnnotation.toString(), new Exception(
						"Stack Trace"));
				return null;
			}
			return theAngleAnnotation;
		}
		return null;
	}

	/**
	 * Same steps as removeLine, applied to Cobb angles. The not-found warning logs only the
	 * message, without a stack trace.
	 */
	public CobbAngleAnnotation removeCobbAngle(
			CobbAngleAnnotation theCobbAngle) {
		if (theCobbAngle != null) {
			if (itsCobbAngleAnnotations.contains(theCobbAngle)) {
				itsCobbAngleAnnotations.remove(theCobbAngle);
				theCobbAngle.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if (itsCobbAngleAnnotations.size() == 0) {
					removeGraphicLayer(theCobbAngle.getLayerName());
				}
			} else {
				itsLogger.warn("removeCobbAngle: attribute not found: "
						+ theCobbAngle.toString());
				return null;
			}
			return theCobbAngle;
		}
		return null;
	}

	/**
	 * Same steps as removeLine, applied to text annotations; the layer entry is dropped when the
	 * last text is removed.
	 */
	public TextAnnotation removeText(TextAnnotation theTextAnnotation) {
		if (theTextAnnotation != null) {
			if (itsTextAnnotations.contains(theTextAnnotation)) {
				itsTextAnnotations.remove(theTextAnnotation);
				theTextAnnotation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more Text in the layer, remove the layer too.
				if (itsTextAnnotations.size() == 0) {
					removeGraphicLayer(theTextAnnotation.getLayerName());
				}
			} else {
				itsLogger.warn("removeText: attribute not found: "
						+ theTextAnnotation.toString());
				return null;
			}
			return theTextAnnotation;
		}
		return null;
	}

	/**
	 * Same steps as removeLine, applied to ROIs.
	 */
	public synchronized ROIAnnotation removeROI(ROIAnnotation theROIAnnotation) {
		if (theROIAnnotation != null) {
			if (itsROIAnnotations.contains(theROIAnnotation)) {
				itsROIAnnotations.remove(theROIAnnotation);
				theROIAnnotation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if (itsROIAnnotations.size() == 0) {
					removeGraphicLayer(theROIAnnotation.getLayerName());
				}
			} else {
				itsLogger.warn("removeROI: attribute not found: "
						+ theROIAnnotation.toString());
				return null;
			}
			return theROIAnnotation;
		}
		return null;
	}

	/**
	 * Adds one step to the usual remove: removeMarktation runs first, disposing any marktation
	 * attached to the circle and dropping its marktation change listener. A circle that is not
	 * stored is left untouched and null is returned.
	 */
	public synchronized CircleAnnotation removeCircle(CircleAnnotation theCircleAnnotation)
	{
		if(theCircleAnnotation != null)
		{
			if(itsCircleAnnotations.contains(theCircleAnnotation))
			{
				removeMarktation(theCircleAnnotation);
				itsCircleAnnotations.remove(theCircleAnnotation);
				theCircleAnnotation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if(itsCircleAnnotations.isEmpty())
				{
					removeGraphicLayer(theCircleAnnotation.getLayerName());
				}
			}
			else
			{
				itsLogger.warn("removeCircle: attribute not found: "
						+ theCircleAnnotation.toString());
				return null;
			}
			return theCircleAnnotation;
		}
		return null;
	}
	
	/**
	 * Same steps as removeLine, applied to region analyses.
	 */
	public synchronized RegionAnalysisAnnotation removeRegionAnalysis(RegionAnalysisAnnotation theRegionAnalysisAnnotation)
	{
		if(theRegionAnalysisAnnotation != null)
		{
			if(itsRegionAnalysisAnnotations.contains(theRegionAnalysisAnnotation))
			{
				itsRegionAnalysisAnnotations.remove(theRegionAnalysisAnnotation);
				theRegionAnalysisAnnotation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if(itsRegionAnalysisAnnotations.isEmpty())
				{
					removeGraphicLayer(theRegionAnalysisAnnotation.getLayerName());
				}
			}
			else
			{
				itsLogger.warn("removeRegionAnalysis: attribute not found: "
						+ theRegionAnalysisAnnotation.toString());
				return null;
			}
			return theRegionAnalysisAnnotation;
		}
		return null;
	}
	
	/**
	 * Same steps as removeLine, applied to nipple locations; removeAllNippleLocations calls it
	 * once per stored element.
	 */
	public synchronized NippleLocation removeNippleLocation(NippleLocation theNippleLocation)
	{
		if(theNippleLocation != null)
		{
			if(itsNippleLocations.contains(theNippleLocation))
			{
				itsNippleLocations.remove(theNippleLocation);
				theNippleLocation.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if(itsNippleLocations.isEmpty())
				{
					removeGraphicLayer(theNippleLocation.getLayerName());
				}
			}
			else
			{
				itsLogger.warn("removeNippleLocation: attribute not found: "
						+ theNippleLocation.toString());
				return null;
			}
			return theNippleLocation;
		}
		return null;
	}

	public synchronized void removeAllNippleLocations()
	{
		// iterate over a copy, removal changes the vector
		for(NippleLocation nipple : new Vector<NippleLocation>(itsNippleLocations))
		{
			removeNippleLocation(nipple);
		}
	}
	/**
	 * Each removeChestLine call notifies listeners, so clearing n chest lines fires n
	 * notifications, and the layer name is dropped on the last one.
	 */
	public synchronized void removeAllChestLines()
	{
		for(ChestLine chestLine : new Vector<ChestLine>(itsChestLines))
		{
			removeChestLine(chestLine);
		}
	}
	/**
	 * Works like removeAllNippleLocations: it loops over a copy, because each removal shrinks the
	 * vector, and fires one notification per removed line.
	 */
	public synchronized void removeAllPosteriorNippleLines()
	{
		for(PosteriorNippleLine PNL : new Vector<PosteriorNippleLine>(itsPosteriorNippleLines))
		{
			removePosteriorNippleLine(PNL);
		}
	}

	/**
	 * Same steps as removeLine, applied to chest lines.
	 */
	public synchronized ChestLine removeChestLine(ChestLine theChestLine)
	{
		if(theChestLine != null)
		{
			if(itsChestLines.contains(theChestLine))
			{
				itsChestLines.remove(theChestLine);
				theChestLine.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if(itsChestLines.isEmpty())
				{
					removeGraphicLayer(theChestLine.getLayerName());
				}
			}
			else
			{
				itsLogger.warn("removeChestLine: attribute not found: "
						+ theChestLine.toString());
				return null;
			}
			return theChestLine;
		}
		return null;
	}



	/**
	 * Same steps as removeLine, applied to posterior nipple lines.
	 */
	public synchronized PosteriorNippleLine removePosteriorNippleLine(PosteriorNippleLine thePNL)
	{
		if(thePNL != null)
		{
			if(itsPosteriorNippleLines.contains(thePNL))
			{
				itsPosteriorNippleLines.remove(thePNL);
				thePNL.removeAnnotationAttributeChangeListener(this);
				notifyListeners();
				if(itsPosteriorNippleLines.isEmpty())
				{
					removeGraphicLayer(thePNL.getLayerName());
				}
			}
			else
			{
				itsLogger.warn("removePNL: attribute not found: "
						+ thePNL.toString());
				return null;
			}
			return thePNL;
		}
		return null;
	}

	/**
	 * Called only from removeCircle. Disposal is skipped when no marktation is attached, but the
	 * marktation change listener is removed in either case.
	 */
	private void removeMarktation(Annotation annot) 
	{
		if(annot.getMarktation() != null) 
		{
		annot.getMarktation().disposeMarktation();
		}
		annot.removeMarktationChangeListener();
		}

	/**
	 * Deselects lines, plumb, transicial and joint lines, angles, Cobb angles, ROIs, circles,
	 * region analyses, text and arrows, then sends one notification at the end. Nipple locations,
	 * chest lines, posterior nipple lines, the ultrasound kinds and cut lines are left as they
	 * are; cut lines have deSelectCutLines.
	 */
	public synchronized void deselectAnnotations() {
		for (int i = 0; i < itsLineAnnotations.size(); i++) {
			LineAnnotation line = itsLineAnnotations.get(i);
			line.deselectLine(false);
		}
		for( int i = 0; i < itsPlumbLineAnnotations.size(); i++ ) {
			PlumbLineAnnotation plumbLine = itsPlumbLineAnnotations.get( i );
			plumbLine.deselectPlumbLine(false);
		}
		for( int i = 0; i < itsTransicialLineAnnotations.size(); i++ ) {
			TransicialLineAnnotation tranisicalLine = itsTransicialLineAnnotations.get( i );
			tranisicalLine.deselectTransicialLine(false);
		}
		for( int i = 0; i < itsJointLineAnnotations.size(); i++ ) {
			JointLineAnnotation JointLine = itsJointLineAnnotations.get( i );
			JointLine.deselectJointLine(false);
		}
		for (int i = 0; i < itsAngleAnnotations.size(); i++) {
			AngleAnnotation angle = itsAngleAnnotations.get(i);
			angle.deselectAngle(false);
		}
		for (int i = 0; i < itsCobbAngleAnnotations.size(); i++) {
			CobbAngleAnnotation cobbAngle = itsCobbAngleAnnotations.get(i);
			cobbAngle.deselectAngle(false);
		}
		for (int i = 0; i < itsROIAnnotations.size(); i++) {
			ROIAnnotation roi = itsROIAnnotations.get(i);
			roi.deselectROI(false);
		}
		for(CircleAnnotation aCircleAnnotation : itsCircleAnnotations)
		{
			aCircleAnnotation.deselectCircle(false);
		}
		for(RegionAnalysisAnnotation aRegionAnalysisAnnotation : itsRegionAnalysisAnnotations)
		{
			aRegionAnalysisAnnotation.deselectRegionAnalysis(false);
		}
		for (int i = 0; i < itsTextAnnotations.size(); i++) {
			TextAnnotation text = itsTextAnnotations.get(i);
			text.deselectText(false);
		}
		for (int i = 0; i < itsArrowAnnotations.size(); i++) {
			ArrowAnnotation arrowAnnotation = itsArrowAnnotations
					.get(i);
			arrowAnnotation.deselectArrow(false);
		}

		notifyListeners();

	}

	/**
	 * Hit-tests the kinds in a fixed priority. From lines through text, the first hit returns at
	 * once. Arrows, chest lines and nipple locations only break their own loop, so a later kind
	 * can overwrite an earlier hit: for a point inside both an arrow and a nipple location, the
	 * nipple location is returned. Posterior nipple lines, the ultrasound kinds and cut lines are
	 * not tested.
	 */
	public synchronized Annotation getSelectedAnnotation(Point theCurrentPoint,
			ImageWindow theImageWindow) {
		Annotation selection = null;
		for (int i = 0; i < itsLineAnnotations.size(); i++) {
			LineAnnotation line = itsLineAnnotations.get(i);
			if (line.isSelected(theCurrentPoint, theImageWindow)) {
				selection = line;
				return selection;
			}
		}
		for( int i = 0; i < itsPlumbLineAnnotations.size(); i++ ) {
			PlumbLineAnnotation plumbLine = itsPlumbLineAnnotations.get( i );
			if( plumbLine.isSelected(theCurrentPoint, theImageWindow) ) {
				selection = plumbLine;
				return selection;
			}
		}
		for( int i = 0; i < itsTransicialLineAnnotations.size(); i++ ) {
			TransicialLineAnnotation transicialLine = itsTransicialLineAnnotations.get( i );
			if( transicialLine.isSelected(theCurrentPoint, theImageWindow) ) {
				selection = transicialLine;
				return selection;
			}
		}
		for( int i = 0; i < itsJointLineAnnotations.size(); i++ ) {
			JointLineAnnotation jointLine = itsJointLineAnnotations.get( i );
			if( jointLine.isSelected(theCurrentPoint, theImageWindow) ) {
				selection = jointLine;
				return selection;
			}
		}
		for (int i = 0; i < itsAngleAnnotations.size(); i++) {
			AngleAnnotation angle = itsAngleAnnotations.get(i);
			if (angle.isSelected(theCurrentPoint, theImageWindow)) {
				selection = angle;
				return selection;
			}
		}
		for (int i = 0; i < itsCobbAngleAnnotations.size(); i++) {
			CobbAngleAnnotation cobbAngle = itsCobbAngleAnnotations.get(i);
			if (cobbAngle.isSelected(theCurrentPoint, theImageWindow)) {
				selection = cobbAngle;
				return selection;
			}
		}
		for (int i = 0; i < itsROIAnnotations.size(); i++) {
			ROIAnnotation roi = itsROIAnnotations.get(i);
			if (roi.isSelected(theCurrentPoint, theImageWindow)) {
				selection = roi;
				return selection;
			}
		}
		for(CircleAnnotation aCircleAnnotation : itsCircleAnnotations)
		{
			if(aCircleAnnotation.isSelected(theCurrentPoint, theImageWindow))
			{
				selection = aCircleAnnotation;
				return selection;
			}
		}
		for(RegionAnalysisAnnotation aRegionAnalysisAnnotation : itsRegionAnalysisAnnotations)
		{
			if(aRegionAnalysisAnnotation.isSelected(theCurrentPoint, theImageWindow))
			{
				selection = aRegionAnalysisAnnotation;
				return selection;
			}
		}
		for (int i = 0; i < itsTextAnnotations.size(); i++) {
			TextAnnotation text = itsTextAnnotations.get(i);
			if (text.isSelected(theCurrentPoint, theImageWindow)) {
				selection = text;
				return selection;
			}
		}
		for (int i = 0; i < itsArrowAnnotations.size(); i++) {
			ArrowAnnotation arrow = itsArrowAnnotations
					.get(i);
			if (arrow.isSelected(theCurrentPoint, theImageWindow)) {
				selection = arrow;
				// The loop ends but the method does not return, so the chest line and nipple
				// location loops below still run and can replace this arrow.
				break;
			}
		}
		for (int i = 0; i < itsChestLines.size(); i++) {
			ChestLine chestLine = itsChestLines
					.get(i);
			if (chestLine.isSelected(theCurrentPoint, theImageWindow)) {
				selection = chestLine;
				break;
			}
		}
		for (int i = 0; i < itsNippleLocations.size(); i++) {
			NippleLocation nippleLocation = itsNippleLocations
					.get(i);
			if (nippleLocation.isSelected(theCurrentPoint, theImageWindow)) {
				selection = nippleLocation;
				break;
			}
		}
		return selection;
	}

	/**
	 * Looks only at the window's viewport annotations, not at this set's vectors. Both loops
	 * always run, so a free-text hit overrides a mask-glass hit. The result is null when the
	 * window has no viewport annotations or nothing is hit.
	 */
	public Annotation getSelectedViewPortAnnoation(Point theCurrentPoint,
			ImageWindow theImageWindow) {
		Annotation selection = null;

		ViewPortAnnotations viewPortAnnotations = theImageWindow
				.getViewPortAnnotations();
		if (viewPortAnnotations != null) {
			List<MaskGlassAnnotation> maskGlassAnnotations = viewPortAnnotations
					.getMaskGlassAnnotations();
			for (MaskGlassAnnotation maskGlassAnnotation : maskGlassAnnotations) {
				if (maskGlassAnnotation.isSelected(theCurrentPoint,
						theImageWindow)) {
					selection = maskGlassAnnotation;
					break;
				}
			}
			List<FreeTextAnnotation> freeTextAnnotations = viewPortAnnotations
					.getFreeTextAnnotations();
			for (FreeTextAnnotation freeTextAnnotation : freeTextAnnotations) {
				if (freeTextAnnotation.isSelected(theCurrentPoint,
						theImageWindow)) {
					selection = freeTextAnnotation;
					break;
				}
			}
		}
		return selection;
	}

	/**
	 * Returns the live vector, not a copy. Changes made through it skip the listener registration,
	 * layer bookkeeping and notifications that addLine and removeLine perform.
	 */
	public Vector<LineAnnotation> getLineAnnotation() {
		return itsLineAnnotations;
	}

	/**
	 * Live vector of CAD markings; clearCADMarkings empties it without notifying.
	 */
	public Vector<GraphicObject> getCADMarkings() {
		return itsCADMarkingObjects;
	}

	/**
	 * Live vector of generic graphic annotations, shared with the source set when this set came
	 * from the shared constructor.
	 */
	public Vector<GraphicAnnotationObject> getGraphicAnnotationObject() {
		return itsGenericGraphicAnnotations;
	}

	public Annotation[] getAnnotations() {
		return getAnnotations(true);
	}

	/**
	 * Builds one flat array in a fixed kind order: lines, plumb, transicial, joint, angles, Cobb
	 * angles, text, ROIs, circles, region analyses, nipple locations, chest lines, posterior
	 * nipple lines, arrows, the three ultrasound kinds, cut lines, and the calibration entry last.
	 */
	public synchronized Annotation[] getAnnotations(
			boolean isIncludeSpecialAnnotations) {
		// The array length comes from the same vectors copied below, plus cut lines when present
		// and the calibration slot, so every arraycopy fits. With 2 lines, 1 angle and a
		// calibration, the length is 4: the lines sit at 0 and 1, the angle at 2 and the
		// calibration at 3.
		int nrtotalAnnotations = getAnnotationCountIncludingCalibration(isIncludeSpecialAnnotations);
		Annotation[] annotationArray = new Annotation[nrtotalAnnotations];

		int destinationStartIndex = 0;
		// Each step copies a toArray snapshot of one vector and advances destinationStartIndex by
		// that vector's size; the order of these steps is the order callers see.
		System.arraycopy(itsLineAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsLineAnnotations.size());
		destinationStartIndex += itsLineAnnotations.size();

		System.arraycopy(itsPlumbLineAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsPlumbLineAnnotations.size());
		destinationStartIndex += itsPlumbLineAnnotations.size();
		
		System.arraycopy(itsTransicialLineAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsTransicialLineAnnotations.size());
		destinationStartIndex += itsTransicialLineAnnotations.size();
		
		System.arraycopy(itsJointLineAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsJointLineAnnotations.size());
		destinationStartIndex += itsJointLineAnnotations.size();
		
		
		System.arraycopy(itsAngleAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsAngleAnnotations.size());
		destinationStartIndex += itsAngleAnnotations.size();

		System.arraycopy(itsCobbAngleAnnotations.toArray(), 0,
				annotationArray, destinationStartIndex,
				itsCobbAngleAnnotations.size());
		destinationStartIndex += itsCobbAngleAnnotations.size();

		System.arraycopy(itsTextAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsTextAnnotations.size());
		destinationStartIndex += itsTextAnnotations.size();

		System.arraycopy(itsROIAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsROIAnnotations.size());
		destinationStartIndex += itsROIAnnotations.size();

		System.arraycopy(itsCircleAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsCircleAnnotations.size());
		destinationStartIndex += itsCircleAnnotations.size();

		System.arraycopy(itsRegionAnalysisAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsRegionAnalysisAnnotations.size());
		destinationStartIndex += itsRegionAnalysisAnnotations.size();

		System.arraycopy(itsNippleLocations.toArray(), 0, annotationArray,
				destinationStartIndex, itsNippleLocations.size());
		destinationStartIndex += itsNippleLocations.size();

		System.arraycopy(itsChestLines.toArray(), 0, annotationArray,
				destinationStartIndex, itsChestLines.size());
		destinationStartIndex += itsChestLines.size();

		System.arraycopy(itsPosteriorNippleLines.toArray(), 0, annotationArray,
				destinationStartIndex, itsPosteriorNippleLines.size());
		destinationStartIndex += itsPosteriorNippleLines.size();

		System.arraycopy(itsArrowAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsArrowAnnotations.size());
		destinationStartIndex += itsArrowAnnotations.size();

		System.arraycopy(itsUSRegionAnnotations.toArray(), 0, annotationArray,
				destinationStartIndex, itsUSRegionAnnotations.size());
		destinationStartIndex += itsUSRegionAnnotations.size();

		System.arraycopy(itsUSRegionArrowAnnotations.toArray(), 0,
				annotationArray, destinationStartIndex, itsUSRegionArrowAnnotations
						.size());
		destinationStartIndex += itsUSRegionArrowAnnotations.size();

		System.arraycopy(itsUSRegionLineAnnotations.toArray(), 0,
				annotationArray, destinationStartIndex, itsUSRegionLineAnnotations
						.size());
		destinationStartIndex += itsUSRegionLineAnnotations.size();

		// This null guard matches the one in getAnnotationCount, so the elements copied stay equal
		// to the counted length.
		if (itsCutLines != null) {
			System.arraycopy(itsCutLines.toArray(), 0, annotationArray,
					destinationStartIndex, itsCutLines.size());
			destinationStartIndex += itsCutLines.size();
		}

		// The calibration slot goes last and holds at most one element, so when present it is the
		// final array entry.
		if (itsCalibrationAnnotation != null) {
			System.arraycopy(itsCalibrationAnnotation.toArray(), 0,
					annotationArray, destinationStartIndex,
					itsCalibrationAnnotation.size());
			destinationStartIndex += itsCalibrationAnnotation.size();
		}

		return annotationArray;
	}

	public int getGenricGraphicAnnotationCount() {
		return itsGenericGraphicAnnotations.size();
	}

	public int getCADMarkingsCount() {
		return itsCADMarkingObjects.size();
	}

	/**
	 * Counts only the annotation kinds users draw. Unlike getAnnotationCount, it leaves out the
	 * three ultrasound kinds and cut lines. Calibration, generic graphic objects and CAD markings
	 * are in neither count.
	 */
	public int getExportableAnnotationCount() {
		return itsLineAnnotations.size() + itsPlumbLineAnnotations.size() + itsTransicialLineAnnotations.size() +
				itsJointLineAnnotations.size() + 
				itsAngleAnnotations.size() + itsCobbAngleAnnotations.size() + itsTextAnnotations.size()
		+ itsROIAnnotations.size() + itsCircleAnnotations.size()
		+ itsArrowAnnotations.size() + itsNippleLocations.size()
		+ itsChestLines.size() + itsPosteriorNippleLines.size() + itsRegionAnalysisAnnotations.size() ;
	}

	public int getAnnotationCount() {
		return getAnnotationCount(true);
	}

	/**
	 * Covers every kind that getAnnotations copies except calibration, which
	 * getAnnotationCountIncludingCalibration adds. Generic graphic objects and CAD markings are
	 * not counted.
	 */
	public int getAnnotationCount(boolean isToIncludeSpecialAnnotations) {
		int count = itsLineAnnotations.size() + itsPlumbLineAnnotations.size() + itsTransicialLineAnnotations.size() +
				itsJointLineAnnotations.size() +
				itsAngleAnnotations.size() + itsCobbAngleAnnotations.size() + itsTextAnnotations.size()
				+ itsROIAnnotations.size() + itsCircleAnnotations.size()
				+ itsRegionAnalysisAnnotations.size() + itsArrowAnnotations.size()
				+ itsUSRegionAnnotations.size()
				+ itsUSRegionArrowAnnotations.size() + itsUSRegionLineAnnotations.size()
				+ itsNippleLocations.size() + itsChestLines.size() + itsPosteriorNippleLines.size();

		if (itsCutLines != null) {
			count += itsCutLines.size(); // CutLines feature
		}
		return count;

	}
	
	/**
	 * Counts the same kinds as getExportableAnnotationCount plus cut lines; the ultrasound kinds
	 * and calibration stay out.
	 */
	public int getKORemovalAnnotationCount() {
		int annotationCount = itsLineAnnotations.size() + itsPlumbLineAnnotations.size() + itsTransicialLineAnnotations.size() +
				itsJointLineAnnotations.size() +
				itsAngleAnnotations.size() + itsCobbAngleAnnotations.size() + itsTextAnnotations.size()
				+ itsROIAnnotations.size() + itsCircleAnnotations.size()
				+itsArrowAnnotations.size()
				+ itsNippleLocations.size() + itsChestLines.size() + itsPosteriorNippleLines.size() 
				+ itsRegionAnalysisAnnotations.size();

		if (itsCutLines != null) {
			annotationCount += itsCutLines.size(); // CutLines feature
		}
		
		return annotationCount;
	}	

	/**
	 * getAnnotations sizes its array from this value. With a calibration present the result is one
	 * more than getAnnotationCount; for example, 3 lines and a calibration give 4.
	 */
	public int getAnnotationCountIncludingCalibration(
			boolean isIncludeSpecialAnnotations) {
		int aTotalAnnotationsCount = getAnnotationCount(isIncludeSpecialAnnotations);
		if (itsCalibrationAnnotation != null
				&& itsCalibrationAnnotation.size() > 0) {
			aTotalAnnotationsCount += itsCalibrationAnnotation.size();
		}
		return aTotalAnnotationsCount;
	}

	@Override
	public String getEventTag() {
		return "Annotation";
	}

	public Vector<AngleAnnotation> getAngleAnnotation() {
		return itsAngleAnnotations;
	}

	public Vector<CobbAngleAnnotation> getCobbAngleAnnotations() {
		return itsCobbAngleAnnotations;
	}

	public Vector<TextAnnotation> getTextAnnotation() {
		return itsTextAnnotations;
	}

	public Vector<ROIAnnotation> getROIAnnotations() {
		return itsROIAnnotations;
	}
	
	public Vector<CircleAnnotation> getCircleAnnotations()
	{
		return itsCircleAnnotations;
	}
	
	public Vector<RegionAnalysisAnnotation> getRegionAnalysisAnnotations()
	{
		return itsRegionAnalysisAnnotations;
	}
	
	public Vector<NippleLocation> getNippleLocations()
	{
		return itsNippleLocations;
	}

	public Vector<ChestLine> getChestLines()
	{
		return itsChestLines;
	}

	public Vector<PosteriorNippleLine> getPosteriorNippleLines()
	{
		return itsPosteriorNippleLines;
	}

	public Vector<ArrowAnnotation> getArrowAnnotations() {
		return itsArrowAnnotations;
	}

	/**
	 * Tests lines first, then the window's mask-glass and free-text annotations, then the other
	 * kinds through arrows, and returns true on the first hit. Chest lines, nipple locations,
	 * posterior nipple lines, the ultrasound kinds and cut lines are not tested, so it can return
	 * false for a point where getSelectedAnnotation finds a chest line or nipple location.
	 */
	public boolean checkForSelection(Point currentPoint, ImageWindow imgeWindow) {
		for (int i = 0; i < itsLineAnnotations.size(); i++) {
			LineAnnotation line = itsLineAnnotations.get(i);
			if (line.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}
		ViewPortAnnotations viewPortAnnotations = imgeWindow
				.getViewPortAnnotations();
		if (viewPortAnnotations != null) {
			List<MaskGlassAnnotation> maskGlassAnnotations = viewPortAnnotations
					.getMaskGlassAnnotations();
			for (MaskGlassAnnotation maskGlassAnnotation : maskGlassAnnotations) {
				if (maskGlassAnnotation.isSelected(currentPoint, imgeWindow)) {
					return true;
				}
			}
			List<FreeTextAnnotation> freeTextAnnotations = viewPortAnnotations
					.getFreeTextAnnotations();
			for (FreeTextAnnotation freeTextAnnotation : freeTextAnnotations) {
				if (freeTextAnnotation.isSelected(currentPoint, imgeWindow)) {
					return true;
				}
			}
		}

		for( int i = 0; i < itsPlumbLineAnnotations.size(); i++ ) {
			PlumbLineAnnotation plumbLine = itsPlumbLineAnnotations.get( i );
			if( plumbLine.isSelected(currentPoint, imgeWindow) ) {
				return true;
			}
		}
		for( int i = 0; i < itsTransicialLineAnnotations.size(); i++ ) {
			TransicialLineAnnotation transicialLine = itsTransicialLineAnnotations.get( i );
			if( transicialLine.isSelected(currentPoint, imgeWindow) ) {
				return true;
			}
		}
		for( int i = 0; i < itsJointLineAnnotations.size(); i++ ) {
			JointLineAnnotation jointLine = itsJointLineAnnotations.get( i );
			if( jointLine.isSelected(currentPoint, imgeWindow) ) {
				return true;
			}
		}
		for (int i = 0; i < itsAngleAnnotations.size(); i++) {
			AngleAnnotation angle = itsAngleAnnotations.get(i);
			if (angle.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}
		for (int i = 0; i < itsCobbAngleAnnotations.size(); i++) {
			CobbAngleAnnotation cobbAngle = itsCobbAngleAnnotations.get(i);
			if (cobbAngle.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}
		for (int i = 0; i < itsROIAnnotations.size(); i++) {
			ROIAnnotation roi = itsROIAnnotations.get(i);
			if (roi.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}
		for(CircleAnnotation aCircleAnnotation : itsCircleAnnotations)
		{
			if(aCircleAnnotation.isSelected(currentPoint, imgeWindow))
			{
				return true;
			}
		}
		for(RegionAnalysisAnnotation aRegionAnalysisAnnotation : itsRegionAnalysisAnnotations)
		{
			if(aRegionAnalysisAnnotation.isSelected(currentPoint, imgeWindow))
			{
				return true;
			}
		}
		for (int i = 0; i < itsTextAnnotations.size(); i++) {
			TextAnnotation text = itsTextAnnotations.get(i);
			if (text.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}
		for (int i = 0; i < itsArrowAnnotations.size(); i++) {
			ArrowAnnotation arrow = itsArrowAnnotations
					.get(i);
			if (arrow.isSelected(currentPoint, imgeWindow)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Empties every kind from lines through arrows, detaching this set as listener from each
	 * annotation, and notifies once at the end. The ultrasound kinds, cut lines, calibration,
	 * generic graphic objects, CAD markings and the layer table are left untouched, so layer
	 * entries remain after a clear.
	 */
	public synchronized void clearAnnotations() {
		if (itsAngleAnnotations != null) {
			int size = itsAngleAnnotations.size();
			// The vector's own monitor is also held, which keeps out other code that synchronizes
			// on the vector while the loop runs.
			synchronized (itsAngleAnnotations) {
				// Walking down from the last index means each elementAt reads an element that has
				// not been removed yet. Walking upward, each removal would shift later elements
				// under the index.
				for (int i = size; i > 0; i--) {
					AngleAnnotation annotation = itsAngleAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsAngleAnnotations.remove(annotation);
				}
			}
		}

		if (itsCobbAngleAnnotations != null) {
			int size = itsCobbAngleAnnotations.size();
			synchronized (itsCobbAngleAnnotations) {
				for (int i = size; i > 0; i--) {
					CobbAngleAnnotation annotation = itsCobbAngleAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsCobbAngleAnnotations.remove(annotation);
				}
			}
		}

		if (itsLineAnnotations != null) {
			int size = itsLineAnnotations.size();
			synchronized (itsLineAnnotations) {
				for (int i = size; i > 0; i--) {
					LineAnnotation annotation = itsLineAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsLineAnnotations.remove(annotation);
				}
			}
		}
		if( itsPlumbLineAnnotations != null ) {
			int size = itsPlumbLineAnnotations.size();
			synchronized (itsPlumbLineAnnotations) {
				for( int i = size; i > 0; i-- ) {
					PlumbLineAnnotation annotation = itsPlumbLineAnnotations.elementAt( i - 1 );
					annotation.removeAnnotationAttributeChangeListener( this );
					itsPlumbLineAnnotations.remove( annotation );
				}
			}
		}
		if( itsTransicialLineAnnotations != null ) {
			int size = itsTransicialLineAnnotations.size();
			synchronized (itsTransicialLineAnnotations) {
				for( int i = size; i > 0; i-- ) {
					TransicialLineAnnotation annotation = itsTransicialLineAnnotations.elementAt( i - 1 );
					annotation.removeAnnotationAttributeChangeListener( this );
					itsTransicialLineAnnotations.remove( annotation );
				}
			}
		}
		if( itsJointLineAnnotations != null ) {
			int size = itsJointLineAnnotations.size();
			synchronized (itsJointLineAnnotations) {
				for( int i = size; i > 0; i-- ) {
					JointLineAnnotation annotation = itsJointLineAnnotations.elementAt( i - 1 );
					annotation.removeAnnotationAttributeChangeListener( this );
					itsJointLineAnnotations.remove( annotation );
				}
			}
		}
		if (itsTextAnnotations != null) {
			int size = itsTextAnnotations.size();
			synchronized (itsTextAnnotations) {
				for (int i = size; i > 0; i--) {
					TextAnnotation annotation = itsTextAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsTextAnnotations.remove(annotation);
				}
			}
		}

		if (itsROIAnnotations != null) {
			int size = itsROIAnnotations.size();
			synchronized (itsROIAnnotations) {
				for (int i = size; i > 0; i--) {
					ROIAnnotation annotation = itsROIAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsROIAnnotations.remove(annotation);
				}
			}
		}
		
		// Circles and the kinds below count down from size minus one, which visits the same
		// indices as the size-to-one loops above.
		if (itsCircleAnnotations != null) {
			synchronized (itsCircleAnnotations) {
				for (int i = itsCircleAnnotations.size()-1; i >= 0; i--) {
					CircleAnnotation aCircleAnnotation = itsCircleAnnotations
							.elementAt(i);
					aCircleAnnotation.removeAnnotationAttributeChangeListener(this);
					itsCircleAnnotations.remove(aCircleAnnotation);
				}
			}
		}
		
		if(itsRegionAnalysisAnnotations != null)
		{
			synchronized(itsRegionAnalysisAnnotations)
			{
				for(int i = itsRegionAnalysisAnnotations.size()-1; i >= 0; i--)
				{
					RegionAnalysisAnnotation aRegionAnalysisAnnotation = itsRegionAnalysisAnnotations.elementAt(i);
					aRegionAnalysisAnnotation.removeAnnotationAttributeChangeListener(this);
					itsRegionAnalysisAnnotations.remove(aRegionAnalysisAnnotation);
				}
			}
		}
		
		if(itsNippleLocations != null)
		{
			synchronized(itsNippleLocations)
			{
				for(int i = itsNippleLocations.size()-1; i >=0; i--)
				{
					NippleLocation aNippleLocation = itsNippleLocations.elementAt(i);
					aNippleLocation.removeAnnotationAttributeChangeListener(this);
					itsNippleLocations.remove(aNippleLocation);
				}
			}
		}
		
		if(itsChestLines != null)
		{
			synchronized(itsChestLines)
			{
				for(int i = itsChestLines.size()-1; i >= 0; i--)
				{
					ChestLine aLine = itsChestLines.elementAt(i);
					aLine.removeAnnotationAttributeChangeListener(this);
					itsChestLines.remove(aLine);
				}
			}
		}

		if(itsPosteriorNippleLines != null)
		{
			synchronized(itsPosteriorNippleLines)
			{
				for(int i = itsPosteriorNippleLines.size()-1; i >= 0; i--)
				{
					PosteriorNippleLine aLine = itsPosteriorNippleLines.elementAt(i);
					aLine.removeAnnotationAttributeChangeListener(this);
					itsPosteriorNippleLines.remove(aLine);
				}
			}
		}
		
		if (itsArrowAnnotations != null) {
			int size = itsArrowAnnotations.size();
			synchronized (itsArrowAnnotations) {
				for (int i = size; i > 0; i--) {
					ArrowAnnotation annotation = itsArrowAnnotations
							.elementAt(i - 1);
					annotation.removeAnnotationAttributeChangeListener(this);
					itsArrowAnnotations.remove(annotation);
				}
			}
		}

		notifyListeners();

	}

	/**
	 * Clears without notifying listeners and without touching graphic layers or listeners, unlike
	 * removeGraphicObject.
	 */
	public void clearGenericGraphicObject() {
		if (itsGenericGraphicAnnotations != null) {
			itsGenericGraphicAnnotations.clear();
		}
	}

	/**
	 * Clears without a notification, unlike removeCADMarking.
	 */
	public void clearCADMarkings() {
		if (itsCADMarkingObjects != null) {
			itsCADMarkingObjects.clear();
		}
	}

	/**
	 * Scans linearly with each stored element's equals. A null or empty vector yields false
	 * without taking the vector's lock.
	 */
	public synchronized boolean hasCADMarkings(GraphicObject theGraphicObject) {
		boolean result = false;

		if (itsCADMarkingObjects != null && itsCADMarkingObjects.size() >= 1) {
			synchronized (itsCADMarkingObjects) {
				Iterator<GraphicObject> iter = itsCADMarkingObjects.iterator();
				while (iter.hasNext()) {
					GraphicObject element = iter.next();
					if (element.equals(theGraphicObject)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Used by addGraphicAnnotationObject when its duplicate check is on; it follows the same scan
	 * as hasCADMarkings.
	 */
	public synchronized boolean hasGraphicAnnotationObject(
			GraphicAnnotationObject theGraphicAnnotationObject) {
		boolean result = false;

		if (itsGenericGraphicAnnotations != null
				&& itsGenericGraphicAnnotations.size() >= 1) {
			synchronized (itsGenericGraphicAnnotations) {
				Iterator<GraphicAnnotationObject> iter = itsGenericGraphicAnnotations
						.iterator();
				while (iter.hasNext()) {
					GraphicAnnotationObject element = iter
							.next();
					if (element.equals(theGraphicAnnotationObject)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Used by addLine when the check is on. It compares with the stored element's equals, so a
	 * null argument simply gives false.
	 */
	public synchronized boolean hasLineAnnotation(LineAnnotation theLine) {
		boolean result = false;

		if (itsLineAnnotations != null && itsLineAnnotations.size() >= 1) {
			synchronized (itsLineAnnotations) {
				Iterator<LineAnnotation> iter = itsLineAnnotations.iterator();
				while (iter.hasNext()) {
					LineAnnotation element = iter.next();
					if (element.equals(theLine)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Same scan as hasLineAnnotation, over plumb lines; addPlumbLine relies on it to skip
	 * duplicates.
	 */
	public synchronized boolean hasPlumbLineAnnotation(PlumbLineAnnotation thePlumbLine) {
		boolean result = false;

		if (itsPlumbLineAnnotations != null && itsPlumbLineAnnotations.size() >= 1) {
			synchronized (itsPlumbLineAnnotations) {
				Iterator<PlumbLineAnnotation> iter = itsPlumbLineAnnotations.iterator();
				while (iter.hasNext()) {
					PlumbLineAnnotation element = iter.next();
					if (element.equals(thePlumbLine)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}	

	/**
	 * Same scan, over transicial lines.
	 */
	public synchronized boolean hasTransicialLineAnnotation(TransicialLineAnnotation theTransicialLine) {
		boolean result = false;

		if (itsTransicialLineAnnotations != null && itsTransicialLineAnnotations.size() >= 1) {
			synchronized (itsTransicialLineAnnotations) {
				Iterator<TransicialLineAnnotation> anIterator = itsTransicialLineAnnotations.iterator();
				while (anIterator.hasNext()) {
					TransicialLineAnnotation element = anIterator.next();
					if (element.equals( theTransicialLine)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same scan, over joint lines.
	 */
	public synchronized boolean hasJointLineAnnotation(JointLineAnnotation theJointLine) {
		boolean result = false;

		if (itsJointLineAnnotations != null && itsJointLineAnnotations.size() >= 1) {
			synchronized (itsJointLineAnnotations) {
				Iterator<JointLineAnnotation> anIterator = itsJointLineAnnotations.iterator();
				while (anIterator.hasNext()) {
					JointLineAnnotation element = anIterator.next();
					if (element.equals( theJointLine)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Same scan, over text annotations.
	 */
	public synchronized boolean hasTextAnnotation(
			TextAnnotation theTextAnnotation) {
		boolean result = false;

		if (itsTextAnnotations != null && itsTextAnnotations.size() >= 1) {
			synchronized (itsTextAnnotations) {
				Iterator<TextAnnotation> iter = itsTextAnnotations.iterator();
				while (iter.hasNext()) {
					TextAnnotation element = iter.next();
					if (element.equals(theTextAnnotation)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same scan, over angles; addAngle attaches its listener whatever this returns.
	 */
	public synchronized boolean hasAngleAnnotation(
			AngleAnnotation theAngleAnnotation) {
		boolean result = false;

		if (itsAngleAnnotations != null && itsAngleAnnotations.size() >= 1) {
			synchronized (itsAngleAnnotations) {
				Iterator<AngleAnnotation> iter = itsAngleAnnotations.iterator();
				while (iter.hasNext()) {
					AngleAnnotation element = iter.next();
					if (element.equals(theAngleAnnotation)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same scan, over Cobb angles.
	 */
	public synchronized boolean hasCobbAngleAnnotation(
			CobbAngleAnnotation theCobbAngleAnnotation) {
		boolean result = false;

		if (itsCobbAngleAnnotations != null
				&& itsCobbAngleAnnotations.size() >= 1) {
			synchronized (itsCobbAngleAnnotations) {
				Iterator<CobbAngleAnnotation> iter = itsCobbAngleAnnotations
						.iterator();
				while (iter.hasNext()) {
					CobbAngleAnnotation element = iter
							.next();
					if (element.equals(theCobbAngleAnnotation)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same scan, over ROIs.
	 */
	public synchronized boolean hasROIAnnotation(ROIAnnotation theROIAnnotation) {
		boolean result = false;

		if (itsROIAnnotations != null && itsROIAnnotations.size() >= 1) {
			synchronized (itsROIAnnotations) {
				Iterator<ROIAnnotation> iter = itsROIAnnotations.iterator();
				while (iter.hasNext()) {
					ROIAnnotation element = iter.next();
					if (element.equals(theROIAnnotation)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same scan, over circles; an empty vector is detected with isEmpty and not with size.
	 */
	public synchronized boolean hasCircleAnnotation(CircleAnnotation theCircleAnnotation )
	{
		boolean result = false;
		if(itsCircleAnnotations != null && !itsCircleAnnotations.isEmpty())
		{
			synchronized(itsCircleAnnotations)
			{
				Iterator<CircleAnnotation> iterator = itsCircleAnnotations.iterator();
				while(iterator.hasNext())
				{
					CircleAnnotation aCircleAnnotation = iterator.next();
					if(aCircleAnnotation.equals(theCircleAnnotation))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same scan, over region analyses.
	 */
	public synchronized boolean hasRegionAnalysisAnnotation(RegionAnalysisAnnotation theRegionAnalysisAnnotation )
	{
		boolean result = false;
		if(itsRegionAnalysisAnnotations != null && !itsRegionAnalysisAnnotations.isEmpty())
		{
			synchronized(itsRegionAnalysisAnnotations)
			{
				Iterator<RegionAnalysisAnnotation> iterator = itsRegionAnalysisAnnotations.iterator();
				while(iterator.hasNext())
				{
					RegionAnalysisAnnotation aRegionAnalysisAnnotation = iterator.next();
					if(aRegionAnalysisAnnotation.equals(theRegionAnalysisAnnotation))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same scan, over nipple locations.
	 */
	public synchronized boolean hasNippleLocation(NippleLocation theNippleLocation)
	{
		boolean result = false;
		if(itsNippleLocations != null && !itsNippleLocations.isEmpty())
		{
			synchronized(itsNippleLocations)
			{
				Iterator<NippleLocation> iterator = itsNippleLocations.iterator();
				NippleLocation aNippleLocation = null;
				while(iterator.hasNext())
				{
					aNippleLocation = iterator.next();
					if(aNippleLocation.equals(theNippleLocation))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same scan, over chest lines.
	 */
	public synchronized boolean hasChestLine(ChestLine theChestLine)
	{
		boolean result = false;
		if(itsChestLines != null && !itsChestLines.isEmpty())
		{
			synchronized(itsChestLines)
			{
				Iterator<ChestLine> iterator = itsChestLines.iterator();
				ChestLine aLine = null;
				while(iterator.hasNext())
				{
					aLine = iterator.next();
					if(aLine.equals(theChestLine))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same scan, over posterior nipple lines.
	 */
	public synchronized boolean hasPosteriorNippleLine(PosteriorNippleLine thePNL)
	{
		boolean result = false;
		if(itsPosteriorNippleLines != null && !itsPosteriorNippleLines.isEmpty())
		{
			synchronized(itsPosteriorNippleLines)
			{
				Iterator<PosteriorNippleLine> iterator = itsPosteriorNippleLines.iterator();
				PosteriorNippleLine aLine = null;
				while(iterator.hasNext())
				{
					aLine = iterator.next();
					if(aLine.equals(thePNL))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fills the single calibration slot only when it is empty. A second call while one is set is
	 * ignored without notice, so call removeCalibrationAnnotation first to replace it.
	 */
	public synchronized void setCalibrationAnnotation(
			CalibrationAnnotation theCalibrationAnnotation) {
		if (theCalibrationAnnotation != null
				&& itsCalibrationAnnotation.size() == 0) {
			itsCalibrationAnnotation.addElement(theCalibrationAnnotation);
			theCalibrationAnnotation.addAnnotationAttributeChangeListener(this);
			notifyListeners();
		}
	}

	/**
	 * Returns null when the slot is empty.
	 */
	public synchronized CalibrationAnnotation getCalibrationAnnotation() {
		if (itsCalibrationAnnotation.size() == 1) {
			CalibrationAnnotation annotation = itsCalibrationAnnotation
					.get(0);
			return annotation;
		} else {
			return null;
		}
	}

	/**
	 * Detaches the listener and notifies only when a calibration was present; otherwise it returns
	 * null with no notification.
	 */
	public CalibrationAnnotation removeCalibrationAnnotation() {
		if (itsCalibrationAnnotation.size() == 1) {
			CalibrationAnnotation annotation = itsCalibrationAnnotation
					.get(0);
			itsCalibrationAnnotation.remove(annotation);
			annotation.removeAnnotationAttributeChangeListener(this);
			notifyListeners();
			return annotation;
		} else {
			return null;
		}

	}

	/**
	 * Same rules as addLine, applied to arrows.
	 */
	public synchronized void addArrow(ArrowAnnotation theArrow,
			boolean bCheckIfExists) {
		if (theArrow != null) {
			if (bCheckIfExists) {
				if (!hasArrowAnnotation(theArrow)) {
					itsArrowAnnotations.add(theArrow);
					theArrow.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsArrowAnnotations.add(theArrow);
				theArrow.addAnnotationAttributeChangeListener(this);
			}
			addGraphicLayerIfNeeded(theArrow.getLayerName());
		}
		notifyListeners();
	}

	/**
	 * Same scan as hasLineAnnotation, over arrows.
	 */
	public synchronized boolean hasArrowAnnotation(ArrowAnnotation theArrow) {
		boolean result = false;

		if (itsArrowAnnotations != null && itsArrowAnnotations.size() >= 1) {
			synchronized (itsArrowAnnotations) {
				Iterator<ArrowAnnotation> iter = itsArrowAnnotations.iterator();
				while (iter.hasNext()) {
					ArrowAnnotation element = iter.next();
					if (element.equals(theArrow)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same steps as removeLine, applied to arrows.
	 */
	public synchronized ArrowAnnotation removeArrow(ArrowAnnotation theArrow) {
		if (theArrow != null) {
			if (itsArrowAnnotations.contains(theArrow)) {
				itsArrowAnnotations.remove(theArrow);
				theArrow.removeAnnotationAttributeChangeListener(this);
				notifyListeners();

				// if no more arrow in the layer, remove the layer too.
				if (itsArrowAnnotations.size() == 0) {
					removeGraphicLayer(theArrow.getLayerName());
				}
			} else {
				itsLogger.warn("remove Arrow: attribute not found: "
						+ theArrow.toString());
				return null;
			}
			return theArrow;
		}
		return null;

	}

	/**
	 * Live vector of ultrasound regions; getSelectedUSRegion and checkForUSRegionSelection read it
	 * directly.
	 */
	public Vector<USRegionAnnotation> getUSRegionAnnotations() {
		return itsUSRegionAnnotations;
	}

	/**
	 * Same rules as addLine, with an extra null check on the vector. Ultrasound regions are not
	 * copied by the collections constructor and are not emptied by clearAnnotations.
	 */
	public synchronized void addUSRegion(USRegionAnnotation theUSRegion,
			boolean bCheckIfExists) {
		if (itsUSRegionAnnotations != null) {
			if (theUSRegion != null) {
				if (bCheckIfExists) {
					if (!hasUSRegion(theUSRegion)) {
						itsUSRegionAnnotations.add(theUSRegion);
						theUSRegion.addAnnotationAttributeChangeListener(this);
					}
				} else {
					itsUSRegionAnnotations.add(theUSRegion);
					theUSRegion.addAnnotationAttributeChangeListener(this);
				}
				addGraphicLayerIfNeeded(theUSRegion.getLayerName());
			}
		}
		notifyListeners();
	}

	/**
	 * Same scan as hasLineAnnotation, over ultrasound regions.
	 */
	public synchronized boolean hasUSRegion(USRegionAnnotation theUSRegion) {
		boolean result = false;

		if (itsUSRegionAnnotations != null
				&& itsUSRegionAnnotations.size() >= 1) {
			synchronized (itsUSRegionAnnotations) {
				Iterator<USRegionAnnotation> iter = itsUSRegionAnnotations.iterator();
				while (iter.hasNext()) {
					USRegionAnnotation element = iter
							.next();
					if (element.equals(theUSRegion)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same steps as removeLine, applied to ultrasound regions; the layer name is dropped when the
	 * region vector becomes empty.
	 */
	public synchronized USRegionAnnotation removeUSRegion(USRegionAnnotation theUSRegion) {
		if (theUSRegion != null) {
			if (itsUSRegionAnnotations != null) {
				if (itsUSRegionAnnotations.contains(theUSRegion)) {
					itsUSRegionAnnotations.remove(theUSRegion);
					theUSRegion.removeAnnotationAttributeChangeListener(this);
					notifyListeners();

					// if no more region in the layer, remove the layer too.
					if (itsUSRegionAnnotations.size() == 0) {
						removeGraphicLayer(theUSRegion.getLayerName());
					}
				} else {
					itsLogger.warn("removeUSRegion: attribute not found: "
							+ theUSRegion.toString(), new Exception(
							"Stack Trace"));
					return null;
				}
				return theUSRegion;
			}
		}
		return null;
	}

	/**
	 * Uses the point-only isSelected, without a window, skips null entries, and returns true on
	 * the first region that contains the point.
	 */
	public boolean checkForUSRegionSelection(Point theCurrentPoint) {
		if (itsUSRegionAnnotations != null) {
			for (int i = 0; i < itsUSRegionAnnotations.size(); i++) {
				USRegionAnnotation usRegion = itsUSRegionAnnotations
						.get(i);
				if (usRegion != null && usRegion.isSelected(theCurrentPoint)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Not a pure hit test: with exactly one region, that region is returned whether or not the
	 * point lies in it. With no regions, or with several of which none contains the point, the
	 * result is null.
	 */
	public synchronized USRegionAnnotation getSelectedUSRegion(
			Point theCurrentPoint) {
		USRegionAnnotation selection = null;

		if (itsUSRegionAnnotations != null) {
			int regionCount = itsUSRegionAnnotations.size();
			if (regionCount == 1) {
				selection = itsUSRegionAnnotations.get(0);
			} else {
				for (int i = 0; i < regionCount; i++) {
					USRegionAnnotation usRegion = itsUSRegionAnnotations
							.get(i);
					// With several hits, checkPriority returns the newer region unless only the
					// newer one is low priority, so among equal priorities the last hit in vector
					// order wins. For regions A, B and C of equal priority where A and C contain
					// the point, C is returned.
					if (usRegion.isSelected(theCurrentPoint)) {
						if (selection != null) {
							selection = checkPriority(selection, usRegion);
						} else {
							selection = usRegion;
						}
					}
				}
			}
		}
		return selection;
	}

	/**
	 * Yields theUSRegion, including when either argument or its region item is null, unless only
	 * theUSRegion is low priority, in which case theSelection is kept.
	 */
	private synchronized USRegionAnnotation checkPriority(
			USRegionAnnotation theSelection, USRegionAnnotation theUSRegion) {
		USRegionAnnotation selection;

		if (theSelection == null || theUSRegion == null
				|| theSelection.getRegionItem() == null
				|| theUSRegion.getRegionItem() == null) {
			selection = theUSRegion;
		} else {
			if (theSelection.getRegionItem().isLowPriority()) {
				if (theUSRegion.getRegionItem().isLowPriority()) {
					selection = theUSRegion;
				} else {
					selection = theUSRegion;
				}
			} else if (theUSRegion.getRegionItem().isLowPriority()) {
				selection = theSelection;
			} else {
				selection = theUSRegion;
			}
		}

		return selection;
	}

	public Vector<USRegionArrowAnnotation> getUSRegionArrowAnnotations() {
		return itsUSRegionArrowAnnotations;
	}

	/**
	 * Same rules as addLine, with a null check on the vector, applied to ultrasound region arrows.
	 */
	public synchronized void addUSRegionArrow(
			USRegionArrowAnnotation theUSRegionArrow, boolean bCheckIfExists) {
		if (itsUSRegionArrowAnnotations != null) {
			if (theUSRegionArrow != null) {
				if (bCheckIfExists) {
					if (!hasUSRegionArrow(theUSRegionArrow)) {
						itsUSRegionArrowAnnotations.add(theUSRegionArrow);
						theUSRegionArrow.addAnnotationAttributeChangeListener(this);
					}
				} else {
					itsUSRegionArrowAnnotations.add(theUSRegionArrow);
					theUSRegionArrow.addAnnotationAttributeChangeListener(this);
				}
				addGraphicLayerIfNeeded(theUSRegionArrow.getLayerName());
			}
		}
		notifyListeners();
	}

	/**
	 * Same scan, over ultrasound region arrows.
	 */
	public synchronized boolean hasUSRegionArrow(
			USRegionArrowAnnotation theUSRegionArrow) {
		boolean result = false;

		if (itsUSRegionArrowAnnotations != null
				&& itsUSRegionArrowAnnotations.size() >= 1) {
			synchronized (itsUSRegionArrowAnnotations) {
				Iterator<USRegionArrowAnnotation> iter = itsUSRegionArrowAnnotations.iterator();
				while (iter.hasNext()) {
					USRegionArrowAnnotation element = iter.next();
					if (element.equals(theUSRegionArrow)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same steps as removeLine, applied to ultrasound region arrows.
	 */
	public synchronized USRegionArrowAnnotation removeUSRegionArrow(
			USRegionArrowAnnotation theUSRegionArrow) {
		if (theUSRegionArrow != null) {
			if (itsUSRegionArrowAnnotations != null) {
				if (itsUSRegionArrowAnnotations.contains(theUSRegionArrow)) {
					itsUSRegionArrowAnnotations
							.remove(theUSRegionArrow);
					theUSRegionArrow.removeAnnotationAttributeChangeListener(this);
					notifyListeners();

					// if no more region in the layer, remove the layer too.
					if (itsUSRegionArrowAnnotations.size() == 0) {
						removeGraphicLayer(theUSRegionArrow.getLayerName());
					}
				} else {
					itsLogger.warn(
							"removeUSRegionArrow: attribute not found: "
									+ theUSRegionArrow.toString(),
							new Exception("Stack Trace"));
					return null;
				}
				return theUSRegionArrow;
			}
		}
		return null;
	}

	/**
	 * Live vector of ultrasound region lines; the collections constructor leaves it empty.
	 */
	public Vector<USRegionLineAnnotation> getUSRegionLineAnnotations() {
		return itsUSRegionLineAnnotations;
	}

	/**
	 * Same rules as addLine, with a null check on the vector, applied to ultrasound region lines.
	 */
	public synchronized void addUSRegionLine(
			USRegionLineAnnotation theUSRegionLine, boolean bCheckIfExists) {
		if (itsUSRegionLineAnnotations != null) {
			if (theUSRegionLine != null) {
				if (bCheckIfExists) {
					if (!hasUSRegionLine(theUSRegionLine)) {
						itsUSRegionLineAnnotations.add(theUSRegionLine);
						theUSRegionLine.addAnnotationAttributeChangeListener(this);
					}
				} else {
					itsUSRegionLineAnnotations.add(theUSRegionLine);
					theUSRegionLine.addAnnotationAttributeChangeListener(this);
				}
				addGraphicLayerIfNeeded(theUSRegionLine.getLayerName());
			}
		}
		notifyListeners();
	}

	/**
	 * Creates a layer named theLayerName only when the table has no entry for it, so an existing
	 * layer, including one stored by addGraphicLayer, is never replaced here. A null name creates
	 * nothing.
	 */
	private void addGraphicLayerIfNeeded(String theLayerName) {
		if (theLayerName != null && itsGraphicLayers != null) {
			GraphicLayer graphicLayer = itsGraphicLayers.get(theLayerName);
			if (graphicLayer == null) {
				graphicLayer = new GraphicLayer();
				graphicLayer.setGraphicLayerName(theLayerName);
				itsGraphicLayers.put(theLayerName, graphicLayer);
			}

		}
	}

	/**
	 * Unlike addGraphicLayerIfNeeded, this replaces any layer already stored under the name. A
	 * null or empty name, or a null layer, is ignored. The assert only runs when assertions are
	 * enabled.
	 */
	private void addGraphicLayer(String theLayerName,
			GraphicLayer theGraphicLayer) {
		assert itsGraphicLayers != null;
		if (theLayerName != null && theLayerName.length() > 0
				&& theGraphicLayer != null) {
			itsGraphicLayers.put(theLayerName, theGraphicLayer);
		}

	}

	/**
	 * Called by the remove methods once a kind's vector is empty. Removing an absent name leaves
	 * the table unchanged, and null or empty names are ignored.
	 */
	public void removeGraphicLayer(String theLayerName) {

		assert itsGraphicLayers != null;
		if (theLayerName != null && theLayerName.length() > 0) {
			itsGraphicLayers.remove(theLayerName);
		}

	}

	/**
	 * Returns the live table; in a set built by the shared constructor it is the same table as the
	 * source's.
	 */
	public Hashtable<String, GraphicLayer> getGraphicLayerObjects() {
		return itsGraphicLayers;
	}

	/**
	 * Hashtable.contains tests values, not keys, so the layer is found by value. values().remove
	 * then deletes the first entry whose value equals it, whatever its key. Null is returned, with
	 * a warning, when the layer is absent or the argument or table is null.
	 */
	public GraphicLayer removeGraphicLayer(GraphicLayer theGraphicLayer) {
		if (theGraphicLayer != null && itsGraphicLayers != null) {
			if (itsGraphicLayers.contains(theGraphicLayer)) {
				itsGraphicLayers.values().remove(theGraphicLayer);
			} else {
				itsLogger.warn("removeGraphicLayer: attribute not found: "
						+ theGraphicLayer.toString());
				return null;
			}
			return theGraphicLayer;

		} else {
			itsLogger
					.warn("removeGraphicLayer: Cann't remove the graphics layer , Attribute value is null");
			return null;
		}

	}

	/**
	 * Same scan as hasLineAnnotation, over ultrasound region lines.
	 */
	public synchronized boolean hasUSRegionLine(
			USRegionLineAnnotation theUSRegionLine) {
		boolean result = false;

		if (itsUSRegionLineAnnotations != null && itsUSRegionLineAnnotations.size() >= 1) {
			synchronized (itsUSRegionLineAnnotations) {
				Iterator<USRegionLineAnnotation> iter = itsUSRegionLineAnnotations.iterator();
				while (iter.hasNext()) {
					USRegionLineAnnotation element = iter.next();
					if (element.equals(theUSRegionLine)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same steps as removeLine, applied to ultrasound region lines.
	 */
	public synchronized USRegionLineAnnotation removeUSRegionLine(
			USRegionLineAnnotation theUSRegionLine) {
		if (theUSRegionLine != null) {
			if (itsUSRegionLineAnnotations != null) {
				if (itsUSRegionLineAnnotations.contains(theUSRegionLine)) {
					itsUSRegionLineAnnotations
							.remove(theUSRegionLine);
					theUSRegionLine.removeAnnotationAttributeChangeListener(this);
					notifyListeners();

					// if no more region line in the layer, remove the layer
					// too.
					if (itsUSRegionLineAnnotations.size() == 0) {
						removeGraphicLayer(theUSRegionLine.getLayerName());
					}
				} else {
					itsLogger.warn("removeUSRegionLine: attribute not found: "
							+ theUSRegionLine.toString(), new Exception(
							"Stack Trace"));
					return null;
				}
				return theUSRegionLine;
			}
		}
		return null;
	}

	/**
	 * Setting true only raises the explicit flag; tracked new annotations and the existing-changed
	 * flag are kept.
	 */
	public void setAnnotationChanged(boolean theAnnotationChanged) {
		// resetting the flag also drops the tracked changes
		itsAnnotationChangeStatus.isAnnotationChanged = theAnnotationChanged;
		if (!itsAnnotationChangeStatus.isAnnotationChanged) {
			itsAnnotationChangeStatus.isExistingAnnotationsChanged = false;
			itsAnnotationChangeStatus.itsNewAnnotationChangeEvent.clear();
		}

	}

	/**
	 * Delegates to the change record, which uses isLoadedFromLatestAnnotations to decide whether
	 * the event counts against loaded annotations or new ones. The debug line is written after
	 * tracking.
	 */
	public void trackAnnotationChanged(
			AnnotationChangeEvent theAnnotationChangeEvent) {
		itsAnnotationChangeStatus
				.trackAnnotationChangeEvent(theAnnotationChangeEvent);

		itsLogger.debug("Annotation Change "
				+ theAnnotationChangeEvent.itsEventType);

	}

	/**
	 * True if any of three sources says so: a change or removal of a loaded annotation, at least
	 * one tracked new annotation, or the explicit flag. For example, after a NEW event followed by
	 * setAnnotationChanged(false), all three are false.
	 */
	public boolean isAnnotationChanged() {
		return isExistingAnnotationsChanged() || hasNewAnnotation()
				|| itsAnnotationChangeStatus.isAnnotationChanged;
	}

	/**
	 * Holds the state read by isAnnotationChanged: a flag for edits to loaded annotations, a map
	 * of events for annotations that were not loaded, and an explicit flag.
	 */
	private static class AnnotationChangeStatus {

		/**
		 * Keyed by annotation, so a second event for the same annotation replaces the first. Its
		 * size is what getAnnotationChangeHistorySize reports.
		 */
		private HashMap<Annotation, AnnotationChangeEvent> itsNewAnnotationChangeEvent;


		public AnnotationChangeStatus() {
			this.itsNewAnnotationChangeEvent = new HashMap<Annotation, AnnotationChangeEvent>();
			this.isAnnotationChanged = false;
		}

		/**
		 * Copies only the explicit flag; the event map starts empty and
		 * isExistingAnnotationsChanged keeps its false initializer.
		 */
		public AnnotationChangeStatus(AnnotationChangeStatus theChangeStatus) {
			this.itsNewAnnotationChangeEvent = new HashMap<Annotation, AnnotationChangeEvent>();
			if (theChangeStatus != null) {
				this.isAnnotationChanged = theChangeStatus.isAnnotationChanged;

			} else {
				this.isAnnotationChanged = false;
			}
		}

		private boolean isExistingAnnotationsChanged = false;
		private boolean isAnnotationChanged;

		/**
		 * For a loaded annotation, CHANGED or REMOVED raises isExistingAnnotationsChanged, and NEW
		 * is logged as an error with no state change. For any other annotation the event is
		 * stored, and a REMOVED event takes it out again, so a new annotation that is later
		 * removed leaves no trace. NEW for A gives size 1, CHANGED for A keeps 1, and REMOVED for
		 * A ends at 0.
		 */
		public void trackAnnotationChangeEvent(
				AnnotationChangeEvent theAnnotationChangeEvent) {
			if (theAnnotationChangeEvent.itsCurrentAnnotation
					.isLoadedFromLatestAnnotations()) {
				if (theAnnotationChangeEvent.itsEventType == AnnotationChangeEventType.CHANGED
						|| theAnnotationChangeEvent.itsEventType == AnnotationChangeEventType.REMOVED) {
					isExistingAnnotationsChanged = true;
				} else {
					itsLogger.error(
							"Exception while tracking the annotation changes.",
							new Exception());
				}
			} else {
				itsNewAnnotationChangeEvent.put(
						theAnnotationChangeEvent.itsCurrentAnnotation,
						theAnnotationChangeEvent);
				if (theAnnotationChangeEvent.itsEventType == AnnotationChangeEventType.REMOVED) {
					AnnotationChangeEvent anOldEvent = itsNewAnnotationChangeEvent
							.remove(theAnnotationChangeEvent.itsCurrentAnnotation);
					assert (anOldEvent != null);

				}
			}
		}

		/**
		 * Clears only the event map; both flags keep their values.
		 */
		public void dispose() {
			itsNewAnnotationChangeEvent.clear();
		}
	}

	/**
	 * Event kinds read by trackAnnotationChangeEvent; REMOVED is the only kind that takes an entry
	 * out of the new-annotation map.
	 */
	public enum AnnotationChangeEventType {
		NEW,

		REMOVED,

		CHANGED
	}

	/**
	 * Carries the annotation and event kind; the enclosing class reads both private fields
	 * directly.
	 */
	public static class AnnotationChangeEvent {

		private Annotation itsCurrentAnnotation;

		private AnnotationChangeEventType itsEventType;

		public AnnotationChangeEvent(Annotation theCurrentAnnotation,
				Annotation theOldAnnotation,
				AnnotationChangeEventType theEventType) {
			this.itsCurrentAnnotation = theCurrentAnnotation;
			this.itsEventType = theEventType;
		}

	}

	/**
	 * Sets or clears the highlight on every annotation from lines through arrows and records the
	 * state, so a second call with the same value returns at once. No notification is sent. Nipple
	 * locations, chest lines, posterior nipple lines, the ultrasound kinds and cut lines are not
	 * highlighted. Annotations added after a select-all stay unhighlighted until the state is
	 * flipped.
	 */
	public synchronized void selectAllAnnotation(boolean isSelectAllAnnotation) {

		if (isAllAnnotationsSelected == isSelectAllAnnotation) {
			return;
		}

		for (int anAnnotationIndex = itsLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			LineAnnotation aLineToDelete = itsLineAnnotations
					.get(anAnnotationIndex);
			aLineToDelete.setHighlight(isSelectAllAnnotation);
		}

		for (int anAnnotationIndex = itsPlumbLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			PlumbLineAnnotation aPlumbLineToDelete = itsPlumbLineAnnotations
					.get(anAnnotationIndex);
			aPlumbLineToDelete.setHighlight(isSelectAllAnnotation);
		}
		
		for (int anAnnotationIndex = itsTransicialLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			TransicialLineAnnotation aTransicialLineToDelete = itsTransicialLineAnnotations
					.get(anAnnotationIndex);
			aTransicialLineToDelete.setHighlight(isSelectAllAnnotation);
		}
		
		for (int anAnnotationIndex = itsJointLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			JointLineAnnotation aJointLineToDelete = itsJointLineAnnotations
					.get(anAnnotationIndex);
			aJointLineToDelete.setHighlight(isSelectAllAnnotation);
		}
		

		for (int anAnnotationIndex = itsAngleAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			AngleAnnotation anAngleToDelete = itsAngleAnnotations
					.get(anAnnotationIndex);
			anAngleToDelete.setHighlight(isSelectAllAnnotation);
		}
		
		for (int anAnnotationIndex = itsCobbAngleAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			CobbAngleAnnotation aCobbAngleToDelete = itsCobbAngleAnnotations
					.get(anAnnotationIndex);
			aCobbAngleToDelete.setHighlight(isSelectAllAnnotation);
		}

		for (int anAnnotationIndex = itsROIAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			ROIAnnotation aROIToDelete = itsROIAnnotations
					.get(anAnnotationIndex);
			aROIToDelete.setHighlight(isSelectAllAnnotation);
		}
		
		for (int anAnnotationIndex = itsCircleAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			CircleAnnotation aCircleToDelete = itsCircleAnnotations
					.get(anAnnotationIndex);
			aCircleToDelete.setHighlight(isSelectAllAnnotation);
		}
		
		for (int anAnnotationIndex = itsRegionAnalysisAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			RegionAnalysisAnnotation aRegionAnalysisToDelete = itsRegionAnalysisAnnotations
					.get(anAnnotationIndex);
			aRegionAnalysisToDelete.setHighlight(isSelectAllAnnotation);
		}

		for (int anAnnotationIndex = itsTextAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			TextAnnotation aTextToDelete = itsTextAnnotations
					.get(anAnnotationIndex);
			aTextToDelete.setHighlight(isSelectAllAnnotation);
		}

		for (int anAnnotationIndex = itsArrowAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--) {
			ArrowAnnotation anArrowToDelete = itsArrowAnnotations
					.get(anAnnotationIndex);
			anArrowToDelete.setHighlight(isSelectAllAnnotation);
		}
		isAllAnnotationsSelected = isSelectAllAnnotation;
	}

	// CutLines Feature
	public void addCutLines(CutLines theCutLines, boolean theCheckIfExists) {
		// Duplicates are detected by cut-line UID compared ignoring case, not by equals, and no
		// graphic layer entry is created. notifyListeners fires even for a null argument or a
		// skipped duplicate.
		if (theCutLines != null) {
			if (theCheckIfExists) {
				// Has not already been added
				if (!hasCutLines(theCutLines.getCutLineUID())) {
					itsCutLines.add(theCutLines);
					theCutLines.addAnnotationAttributeChangeListener(this);
				}
			} else {
				itsCutLines.add(theCutLines);
				theCutLines.addAnnotationAttributeChangeListener(this);
			}
		}
		notifyListeners();
	}

	/**
	 * Detaches this set from each cut-lines group, then clears the vector in one step and notifies
	 * once. clearAnnotations leaves cut lines alone, so this is the way to empty them.
	 */
	public void removeAllCutLines() {
		if (itsCutLines != null) {
			synchronized (itsCutLines) {
				Iterator<CutLines> anIterator = itsCutLines.iterator();
				while (anIterator.hasNext()) {
					CutLines aCutLines = anIterator.next();
					aCutLines.removeAnnotationAttributeChangeListener(this);
				}
			}
			itsCutLines.clear();
		}
		notifyListeners();
	}

	/**
	 * Matches by UID ignoring case, so a stored UID that differs only in letter case counts as
	 * present.
	 */
	public boolean hasCutLines(String theCutLinesUID) {
		boolean result = false;

		if (itsCutLines != null && itsCutLines.size() >= 1) {
			synchronized (itsCutLines) {
				Iterator<CutLines> iter = itsCutLines.iterator();
				while (iter.hasNext()) {
					CutLines element = iter.next();
					if (element.getCutLineUID().equalsIgnoreCase(theCutLinesUID)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public Vector<CutLines> getCutLines() {
		return itsCutLines;
	}

	/**
	 * Clears both the selected and the mouse-over state of every cut line in every group, passing
	 * notifyListener to each call; the set itself sends no notification.
	 */
	public void deSelectCutLines(boolean notifyListener) {
		for (CutLines aCutLines : itsCutLines) {
			Vector<CutLineAnnotation> aCutLineElements = aCutLines
					.getCutLineVector();
			for (CutLineAnnotation aCutLine : aCutLineElements) {
				aCutLine.setSelected(false, notifyListener);
				aCutLine.setMouseOverSelected(false, notifyListener);
			}
		}

	}

	/**
	 * Clears only the mouse-over state and leaves the selected state, unlike deSelectCutLines.
	 */
	public void deSelectMouseOverSelectedCutLines(boolean notifyListener) {
		for (CutLines aCutLines : itsCutLines) {
			Vector<CutLineAnnotation> aCutLineElements = aCutLines
					.getCutLineVector();
			for (CutLineAnnotation aCutLine : aCutLineElements) {
				aCutLine.setMouseOverSelected(false, notifyListener);
			}
		}
	}

	/**
	 * Asks each group in turn and returns the first hit in group order, or null when no group
	 * reports one.
	 */
	public CutLineAnnotation getSelectedCutLine(Point theCurrentPoint,
			ImageWindow theImageWindow) {
		CutLineAnnotation aSlecetedCutLine = null;
		if (itsCutLines != null) {
			for (CutLines aCutLines : itsCutLines) {
				aSlecetedCutLine = aCutLines.getSelectedCutLine(
						theCurrentPoint, theImageWindow);
				if (aSlecetedCutLine != null) {
					return aSlecetedCutLine;
				}
			}
		}
		return aSlecetedCutLine;
	}

	/**
	 * Removes only the first group whose UID matches ignoring case. Listeners are notified whether
	 * or not a group was found.
	 */
	public void removeCutLines(String theCutLineUID) {
		if (itsCutLines != null) {
			CutLines aCutLineToRemove = null;
			Iterator<CutLines> anIterator = itsCutLines.iterator();
			while (anIterator.hasNext()) {
				CutLines aCutLines = anIterator.next();
				if (aCutLines.getCutLineUID().equalsIgnoreCase(theCutLineUID)) {
					aCutLineToRemove = aCutLines;
					break;
				}
			}

			synchronized (itsCutLines) {
				if (aCutLineToRemove != null) {
					aCutLineToRemove.removeAnnotationAttributeChangeListener(this);
					itsCutLines.remove(aCutLineToRemove);
				}
			}
		}
		notifyListeners();
	}

	// end of CutLines Feature
	public synchronized void removeAnnotation(Annotation theAnnotationToDelete) {

		// Routes to the first instanceof branch that matches, so a type listed earlier takes
		// precedence over any test further down. An annotation matching none of these types is
		// ignored, with no log entry and no notification.
		if (theAnnotationToDelete instanceof LineAnnotation) {
			removeLine((LineAnnotation) theAnnotationToDelete);
		} else if( theAnnotationToDelete instanceof PlumbLineAnnotation ) {
			removePlumbLine((PlumbLineAnnotation) theAnnotationToDelete);
		} else if( theAnnotationToDelete instanceof TransicialLineAnnotation ) {
			removeTransicialLine((TransicialLineAnnotation) theAnnotationToDelete);
		} else if( theAnnotationToDelete instanceof JointLineAnnotation ) {
			removeJointLine((JointLineAnnotation) theAnnotationToDelete);
		}
		else if (theAnnotationToDelete instanceof AngleAnnotation) {
			removeAngle((AngleAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof CobbAngleAnnotation) {
			removeCobbAngle((CobbAngleAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof ROIAnnotation) {
			removeROI((ROIAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof CircleAnnotation) {
			removeCircle((CircleAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof RegionAnalysisAnnotation) {
			removeRegionAnalysis((RegionAnalysisAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof TextAnnotation) {
			removeText((TextAnnotation) theAnnotationToDelete);
		} else if (theAnnotationToDelete instanceof ArrowAnnotation) {
			removeArrow((ArrowAnnotation) theAnnotationToDelete);
		}
	}

	/**
	 * True while the change record holds at least one event for an annotation that was not loaded.
	 */
	public boolean hasNewAnnotation() {
		if (itsAnnotationChangeStatus.itsNewAnnotationChangeEvent.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isExistingAnnotationsChanged() {
		return itsAnnotationChangeStatus.isExistingAnnotationsChanged;
	}

	/**
	 * Counts distinct annotations with tracked events, not events, so repeated events for one
	 * annotation count once.
	 */
	public int getAnnotationChangeHistorySize() {
		return itsAnnotationChangeStatus.itsNewAnnotationChangeEvent.size();
	}

	/**
	 * Live vector of plumb lines, not a copy; changes made through it skip listener and layer
	 * bookkeeping.
	 */
	public Vector<PlumbLineAnnotation> getPlumbLineAnnotation() {
		return itsPlumbLineAnnotations;
	}

	public Vector<TransicialLineAnnotation> getTransicialLineAnnotation() {
		return itsTransicialLineAnnotations;
	}

	public Vector<JointLineAnnotation> getJointLineAnnotation() {
		return itsJointLineAnnotations;
	}
}
