package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Presentation State SOP Instance.
 * <p/><p/>Subclasses are {@link GrayscaleSoftcopyPresentationState},
 * {@link ColorSoftcopyPresentationState},
 * {@link PseudoColorSoftcopyPresentationState}, and
 * {@link BlendingSoftcopyPresentationState}.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public abstract class DICOMPresentationState extends DICOMInstance {
	/**
	 * Fixed so that serialized objects stay readable across changes to this class. Altering it
	 * makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1680749087674757532L;

	/**
	 * @description Construct a <code>DICOMPresentationState</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public DICOMPresentationState(final Attributes theAttributes) {
		// The class is abstract, so this constructor only runs from a subclass such as
		// GrayscaleSoftcopyPresentationState.
		super(theAttributes);
	} //DICOMPresentationState

	/**
	 * @description Create a <code>DICOMPresentationState</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the DICOMPresentationState<br>
	 */

	public DICOMPresentationState(final Series theOwner) {
		super(theOwner);
	} //DICOMPresentationState

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public DICOMPresentationState() {} //DICOMPresentationState

	/**
	 * @description Sets DICOM attributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public synchronized void setAttributes(final Attributes theAttributes) {
		// Only delegates, keeping the lock on this object. GrayscaleSoftcopyPresentationState
		// overrides it as final.
		super.setAttributes(theAttributes);
	} //setAttributes

} //DICOMPresentationState
