package com.torvodor.renderer.presentation;

import java.util.Vector;

/**
 * This class contains the information required to generate the presentation transform
 * from the SV-P-Values to PV-P-Values. The presentation transform implemented by
 * Softcopy Presentation LUT Module is used when the presentation of an image is changed
 * by some application, either manually by the user, or automatically. If the information
 * contained in the Softcopy Presentation LUT Module is not present, then an identity transform
 * is assumed, leaving the P-Values unchanged.
 * This transform implemented by this Module represents a pipeline stage that can be inserted
 * just prior to Display. The Presentation LUT Shape may be set to IDENTITY (leaving
 * the values unchanged), INVERSE (inverting all values), or LOG_ODDS (implying a sigmoid
 * transform designed to approximate perception differences. It is the responsibility of the
 * Real World Value Mapping Module to describe whether the SV-P-Values are expressed in terms
 * of Film Density or Log Film Density. In the absence of a Real World Value Mapping Module,
 * the SV-P-Values have units of P-Values.
 *
 * The following Tags and Values are applicable/necessary for implementing the
 * softcopy presentation LUT.
 * (0008,2000)	Presentation LUT Shape	(OPT)
 * (length depends on external transfer syntax)
 * (0008,2010) Presentation LUT Sequence
 * (length depends on external transfer syntax)
 * -- Edit the value field of this tag if the value field exists. This field is two-fold
 *    as defined by the following rules:
 *
 * 1. (0008,2000)   Presentation Lut Shape (OPT)
 *    Defines the Presentation LUT Shape that will be applied to the image.
 *    Definied Values: IDENTITY, INVERSE, LOG_ODDS. Implying no transform,
 *    inverse transform, or a sigmoid curve approximating perception differences.
 *    If it is absent, then the VOI image frame transform is applied(w8l, w8c), and the
 *    N LUT values are sent to the display. For VLP(visible light photo) and VLMPP
 *    (visible light microscopic photo) it is required that it is not set to LOG_ODDS.
 *    For other instances, it is allowed to be set to LOG_ODDS.
 *
 * 2. (0008,2010)   Presentation Lut Sequence
 *    Fields required for M-bit pipe, i.e., M-bit descriptors and image.
 *     #(0028,1050)	Window Centre = the w8c value
 *     #(0028,1051)	Window Width = the w8l value
 *     After determining the W8c and W8w w8 image data, the user may also
 *     choose to transform the w8 image data using LUT Descriptor, LUT
 *     Explanation and LUT Data.
 *
 * 3. If (0008,2010) is present, the field dominates.
 */
public class SoftcopyPresentationLUT {

    /**
     * The predefined constant for describing Presentation LUT Shape.
     * No transform should be applied.
     */
    public static final String IDENTITY = "IDENTITY";

    /**
     * The predefined constant for describing Presentation LUT Shape
     * Values should be inverted.
     */
    public static final String INVERSE = "INVERSE";

    /**
     * Presentation LUT objects.
     */
    private Vector<PresentationLookupTable> m_presentationLUTObjects;

    /**
     * Presentation Lut Shape.
     */
    private String m_presentationLUTShape;

    /**
     * Constructor. Leaves the presentation LUT object list unset.
     * @param theLutShape The Presentation Lut Shape, whether the value should be IDENTITY or INVERSE etc...
     */
    public SoftcopyPresentationLUT(String theLutShape) {

	// The LUT list stays null with this constructor. addPresentationLUT then drops every table
	// silently, removePresentationLUT returns false, and getPresentationLUT returns null.
	m_presentationLUTShape = theLutShape;

    }

    /**
     * Alternate constructor.
     * @param isInvert Whether the shape is INVERSE rather than IDENTITY.
     */
    public SoftcopyPresentationLUT(boolean isInvert) {

	super();

	// An empty list here lets addPresentationLUT accept tables.
	m_presentationLUTObjects = new Vector<PresentationLookupTable> ();

	if (isInvert) {

	    m_presentationLUTShape = INVERSE;

	}
	else {

	    m_presentationLUTShape = IDENTITY;
	}

    }

    /**
     * A setter for the Presentation Lut Shape.
     * @param theShape The new Presentation Lut Shape.
     */
    public void setPresentationLUTShape(String theShape) {

	// Any string is accepted; it is not checked against IDENTITY or INVERSE.
	m_presentationLUTShape = theShape;

    }

    /**
     * A getter for the presentation lut shape.
     * @return The presentation lut shape.
     */
    public String getPresentationLUTShape() {

	return m_presentationLUTShape;

    }

    /**
     * A method to add a new presentation lut to the
     * presentation lut object list.
     * @param theLookupTable The new lookup table to be added.
     */
    public void addPresentationLUT(PresentationLookupTable theLookupTable) {

	// A table already present by equals is skipped, so the list holds no duplicates. Nothing is
	// added while the list is null.
	if (m_presentationLUTObjects == null || m_presentationLUTObjects.contains(theLookupTable)) {

	    return;
	}

	m_presentationLUTObjects.addElement(theLookupTable);

    }


    /**
     * A method to remove the correct presentation lut for the presentation
     * lut object list.
     * @param theLookupTable The lookup table that is to be removed.
     * @return True if the object could be removed; otherwise false.
     */
    public boolean removePresentationLUT(PresentationLookupTable theLookupTable) {

	if (m_presentationLUTObjects != null) {

	    // Removes only the first element equal to the argument.
	    return m_presentationLUTObjects.removeElement(theLookupTable);

	}

	return false;

    }

    /**
     * A method that returns the presentation lookup table for this
     * module.
     * @return The presentation lookup table.
     */
    public Vector<PresentationLookupTable> getPresentationLUT() {

	// Returns the live vector, not a copy, and it may be null.
	return m_presentationLUTObjects;
    }

}
