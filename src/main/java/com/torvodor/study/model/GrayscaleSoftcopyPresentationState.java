package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Grayscale Softcopy Presentation State SOP Instance.
 *
 * @see com.torvodor.study.model
 * @see DICOMPresentationState
*/ 

public class GrayscaleSoftcopyPresentationState extends DICOMPresentationState {
	/**
	 * Fixed so that serialized presentation states stay readable; changing it breaks
	 * deserialization of earlier forms.
	 */
	private static final long serialVersionUID = 185524340019659067L;

	/**
	 * @description Construct a <code>GrayscaleSoftcopyPresentationState</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public GrayscaleSoftcopyPresentationState(final Attributes theAttributes) {
		// DICOMInstanceFactory uses this constructor for the UID ending in ".11.1". This is the
		// concrete class behind the abstract DICOMPresentationState.
		super(theAttributes);
	} //GrayscaleSoftcopyPresentationState

	/**
	 * @description Create a <code>GrayscaleSoftcopyPresentationState</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the GrayscaleSoftcopyPresentationState<br>
	 */

	public GrayscaleSoftcopyPresentationState(final Series theOwner) {
		super(theOwner);
	} //GrayscaleSoftcopyPresentationState

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public GrayscaleSoftcopyPresentationState() {} //GrayscaleSoftcopyPresentationState

	/**
	 * @description Sets DICOM sttributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public final synchronized void setAttributes(final Attributes theAttributes) {
		// final, so this is the last override in the chain; the method only delegates, under this
		// object's lock.
		super.setAttributes(theAttributes);
	} //setAttributes

} //GrayscaleSoftcopyPresentationState
