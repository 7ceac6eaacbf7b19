package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Enhanced Structured Report SOP Instance.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public class EnhancedStructuredReport extends DICOMStructuredReport {
	/**
	 * Fixed so that serialized reports stay readable; changing it breaks deserialization of
	 * earlier forms.
	 */
	private static final long serialVersionUID = 7421802246798154629L;

	/**
	 * @description Construct a <code>EnhancedStructuredReport</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public EnhancedStructuredReport(final Attributes theAttributes) {
		// DICOMInstanceFactory uses this constructor for the UID ending in ".88.22".
		super(theAttributes);
	} //EnhancedStructuredReport

	/**
	 * @description Create a <code>EnhancedStructuredReport</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the EnhancedStructuredReport<br>
	 */

	public EnhancedStructuredReport(final Series theOwner) {
		super(theOwner);
	} //EnhancedStructuredReport

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public EnhancedStructuredReport() {} //EnhancedStructuredReport

	/**
	 * @description Sets DICOM attributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public final synchronized void setAttributes(final Attributes theAttributes) {
		// final, so this is the last override in the DICOMStructuredReport chain; the method only
		// delegates, under this object's lock.
		super.setAttributes(theAttributes);
	} //setAttributes

} //EnhancedStructuredReport
