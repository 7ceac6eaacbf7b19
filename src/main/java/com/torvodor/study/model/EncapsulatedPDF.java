package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Encapsulated PDF SOP Instance.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public class EncapsulatedPDF extends DICOMInstance {
	/**
	 * Fixed so that serialized instances stay readable; changing it breaks deserialization of
	 * earlier forms.
	 */
	private static final long serialVersionUID = -9084970821230173103L;

	/**
	 * @description Construct a <code>EncapsulatedPDF</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public EncapsulatedPDF(final Attributes theAttributes) {
		// DICOMInstanceFactory uses this constructor for the UID ending in ".104.1".
		super(theAttributes);
	} //EncapsulatedPDF

	/**
	 * @description Create a <code>EncapsulatedPDF</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the EncapsulatedPDF<br>
	 */

	public EncapsulatedPDF(final Series theOwner) {
		super(theOwner);
	} //EncapsulatedPDF

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public EncapsulatedPDF() {} //EncapsulatedPDF

	/**
	 * @description Sets DICOM sttributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public final synchronized void setAttributes(final Attributes theAttributes) {
		// final, so no subclass can alter how attributes are applied; the method only delegates.
		super.setAttributes(theAttributes);
	} //setAttributes

} //EncapsulatedPDF
