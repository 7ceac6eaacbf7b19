/*
 * Keeps the mask glass and free text annotations of one viewport and repaints the viewport when
 * they change. One inner listener is registered on each added annotation. Any attribute change,
 * and every removal, calls repaintQCWindows, which tells the Series2DWindow that its presentation
 * state changed with ANNOTATION. Adding an annotation also records a GraphicLayer for its layer
 * name.
 */
package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.GraphicLayer;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ViewPortAnnotations {


	private final static Logger itsLogger = Logger.getLogger(ViewPortAnnotations.class);


	private Vector<MaskGlassAnnotation> itsMaskGlasseAnnotations;
	private Vector<FreeTextAnnotation> itsFreeTextAnnotations;
	/**
	 * One GraphicLayer per distinct layer name, filled by addGraphicLayerIfNeeded.
	 */
	private Map<String,GraphicLayer> itsGraphicLayers;
	private Series2DWindow itsViewPort;

	private class ViewPortAnnotationChangeListener implements AnnotationAttributeEventListener {
		public void annotationAttributeChanged(Annotation srcAnnotation, String attributeName) {
			// Ignores which annotation and attribute changed; every change triggers a full
			// repaint.
			repaintQCWindows();
		}
	}

	private ViewPortAnnotationChangeListener viewportAnnotationListener;	

	public ViewPortAnnotations(Series2DWindow theFlfViewPort) {
		itsViewPort = theFlfViewPort;
		itsMaskGlasseAnnotations = new Vector<MaskGlassAnnotation>();
		itsFreeTextAnnotations = new Vector<FreeTextAnnotation>();
		itsGraphicLayers = new HashMap<String, GraphicLayer>();
		viewportAnnotationListener = new ViewPortAnnotationChangeListener();

	}

	public void repaintQCWindows() {
		// Goes to the window currently held in itsViewPort, which setViewPort can replace.
		itsViewPort.presentationStateChanged("ANNOTATION");
	}

	public Vector<MaskGlassAnnotation> getMaskGlassAnnotations() {
		return itsMaskGlasseAnnotations;
	}

	public MaskGlassAnnotation getMaskGlasseAnnotation(int idx) {
		return itsMaskGlasseAnnotations.get(idx);
	}

	public void setMaskGlassAnnotations(Vector<MaskGlassAnnotation> annotations) {
		// Stores the caller's vector itself rather than a copy; null is accepted, and each
		// annotation in the new vector gets the repaint listener.
		itsMaskGlasseAnnotations = annotations;
		if (itsMaskGlasseAnnotations != null) {
			for (MaskGlassAnnotation mask : itsMaskGlasseAnnotations) {
				mask.addAnnotationAttributeChangeListener(viewportAnnotationListener);
			}
		}
	}

	public synchronized void addMaskGlass(MaskGlassAnnotation annotation) {

		if (annotation != null) {
			// Duplicates are found with equals and skipped, but the layer name is still recorded
			// below.
			if (!hasMaskGlassAnnotation(annotation)) {
				// Recreates the vector if a setter left it null.
				if (itsMaskGlasseAnnotations == null) {
					itsMaskGlasseAnnotations = new Vector<MaskGlassAnnotation>();
				}
				// Adding does not repaint; only attribute changes and removals do.
				itsMaskGlasseAnnotations.add(annotation);
				annotation.addAnnotationAttributeChangeListener(viewportAnnotationListener);
			}
			addGraphicLayerIfNeeded(annotation.getLayerName());
		}
	}

	public synchronized boolean hasMaskGlassAnnotation(MaskGlassAnnotation theMaskGlassannotation) {
		// A null or empty vector gives false without iterating.
		if (itsMaskGlasseAnnotations == null || itsMaskGlasseAnnotations.size() < 1) return false;

		for (MaskGlassAnnotation annotation : itsMaskGlasseAnnotations) {
			if (annotation.equals(theMaskGlassannotation)) {
				return true;
			}
		}
		return false;
	} 

	public void setViewPort(Series2DWindow flfViewPort ) {
		itsViewPort = flfViewPort;
	}
	public void removeMaskGlass(MaskGlassAnnotation annotation) {
		if (annotation != null) {
			// An absent annotation only produces a warning; the listener removal, the remove call
			// and the repaint still run.
			if (!itsMaskGlasseAnnotations.contains(annotation)) {
				itsLogger.warn("removeMaskGlass: attribute not found: " + annotation.toString());
			}
			annotation.removeAnnotationAttributeChangeListener(viewportAnnotationListener);
			itsMaskGlasseAnnotations.remove(annotation);
			// Calling the listener directly with nulls reuses its repaint path.
			viewportAnnotationListener.annotationAttributeChanged(null, null);
		}
	}

	public void removeMaskGlassAnnotations() {
		// Clears every entry and repaints once.
		itsMaskGlasseAnnotations.clear();
		viewportAnnotationListener.annotationAttributeChanged(null, null);
	}

	public void removeFreeTextAnnotations() {
		itsFreeTextAnnotations.clear();
		viewportAnnotationListener.annotationAttributeChanged(null, null);
	}


	public Vector<FreeTextAnnotation> getFreeTextAnnotations() {
		return itsFreeTextAnnotations;
	}

	public FreeTextAnnotation getFreeTextAnnotation(int idx) {
		return itsFreeTextAnnotations.get(idx);
	}

	public void setFreeTextAnnotations(Vector<FreeTextAnnotation> annotations) {
		itsFreeTextAnnotations = annotations;
		if (itsFreeTextAnnotations != null) {
			for (FreeTextAnnotation text : annotations) {
				text.addAnnotationAttributeChangeListener(viewportAnnotationListener);
			}
		}
	}

	public synchronized void addFreeTextAnnotation(FreeTextAnnotation annotation) {

		if (annotation != null) {
			if (!hasFreeTextAnnotation(annotation)) {
				itsFreeTextAnnotations.add(annotation);
				annotation.addAnnotationAttributeChangeListener(viewportAnnotationListener);
			}
			addGraphicLayerIfNeeded(annotation.getLayerName());

		}
	}

	public synchronized boolean hasFreeTextAnnotation(FreeTextAnnotation theFreeTextannotation) {
		if (itsFreeTextAnnotations == null || itsFreeTextAnnotations.size() < 1) return false;

		// Also locks the vector while iterating, because Vector's own per-call locking does not
		// cover a whole for-each loop.
		synchronized(itsFreeTextAnnotations) {
			for (FreeTextAnnotation annotation : itsFreeTextAnnotations) {
				if (annotation.equals(theFreeTextannotation)) {
					return true;
				}
			}
		}
		return false;
	}


	public void removeFreeTextAnnotation(FreeTextAnnotation annotation) {
		if (annotation != null) {
			if (!itsFreeTextAnnotations.contains(annotation)) {
				itsLogger.warn("removeFreeText(): attribute not found: " + annotation.toString());
			}
			annotation.removeAnnotationAttributeChangeListener(viewportAnnotationListener);
			itsFreeTextAnnotations.remove(annotation);
			viewportAnnotationListener.annotationAttributeChanged(null, null);
		}
	}

	public boolean hasViewPortAnnotation() {
		// True when either kind of annotation is present.
		if (getFreeTextAnnotations().isEmpty() && getMaskGlassAnnotations().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	private void addGraphicLayerIfNeeded(String theLayerName) {

		// Null names are skipped, and an existing layer is reused, so each name maps to exactly
		// one layer.
		if (theLayerName == null || itsGraphicLayers == null) return;
		GraphicLayer graphicLayer = itsGraphicLayers.get(theLayerName); 
		if (graphicLayer == null) {
			graphicLayer = new GraphicLayer();
			graphicLayer.setGraphicLayerName(theLayerName);
			itsGraphicLayers.put(theLayerName, graphicLayer);
		}
	}

	public boolean hasMaskGlassAnnotation() {
		if (getMaskGlassAnnotations().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean hasFreeTextAnnotation() {
		if (getFreeTextAnnotations().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

}
