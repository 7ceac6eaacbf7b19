/*
 * Wraps color presentation states for import and export, passing its constructor arguments
 * straight to the base class and reporting a fixed SOP class UID.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.study.model.Study;

import java.awt.Dimension;
import java.awt.color.ICC_Profile;

/**
 * ColorPresentationStateIOD holds a PresentationState
 * and supplies the required methods
 * to translate to and from PresentationStates.
 * 
 */
public class ColorPresentationStateIOD extends PresentationStateIOD {

	/**
	 * ColorPresentationStateIOD Constructor.
	 */
	public ColorPresentationStateIOD(ColorPresentationState thePresentationState, IPSOverlayInterface theIPSOverlayInterface, boolean isSeriesManipulatiomMode) {
		super(thePresentationState, theIPSOverlayInterface, isSeriesManipulatiomMode);
	}
	/**
	 * ColorPresentationStateIOD Constructor.
	 */
	ColorPresentationStateIOD() {
		super();
	}
	
	public ColorPresentationStateIOD(ColorPresentationState[] thePS,
			Study theStudy, boolean theExportAnnotation,
			Dimension theViewportDimension) {
		// The four-argument form turns off both the export of graphic annotation objects and the
		// scale-to-fit display-area export.
		this(thePS, theStudy, theExportAnnotation, false, false, theViewportDimension);
	}

	public ColorPresentationStateIOD(ColorPresentationState[] thePS,
			Study theStudy, boolean theExportAnnotation, boolean theExportGraphicAnnotationObjects, boolean theExportDisplayAreaInScaleToFitMode,
			Dimension theViewportDimension) {
		super(thePS, theStudy, theExportAnnotation, theExportGraphicAnnotationObjects, theExportDisplayAreaInScaleToFitMode, theViewportDimension);
	}
	/**
	 * Always returns null, whatever profile the wrapped state holds.
	 */
	public ICC_Profile getICCProfile() {
		return null;
	}

	/**
	 * Returns the same fixed UID string for every instance.
	 */
	public String getSOPClassUID() {
		return "1.2.840.10008.5.1.4.1.1.11.2";
	}

	/**
	 * Validity here is exactly the base isApplicable check for the given series, instance, frame
	 * number and multiframe flag.
	 */
	public boolean isValidGSPSIOD(String theSeriesInsUID, String theSOPInsUID, int theFrameNumber, boolean theIsMF) {
		return isApplicable(theSeriesInsUID, theSOPInsUID, theFrameNumber, theIsMF); 
	}
}
