package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Structured Report SOP Instance.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public class DICOMStructuredReport extends DICOMInstance {
	/**
	 * Fixed so that serialized reports stay readable; changing it breaks deserialization of
	 * earlier forms.
	 */
	private static final long serialVersionUID = -829638282931607338L;

	/**
	 * @description Construct a <code>DICOMStructuredReport</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public DICOMStructuredReport(final Attributes theAttributes) {
		// Not abstract, though no key in DICOMInstanceFactory creates this class itself; the
		// factory creates subclasses such as EnhancedStructuredReport.
		super(theAttributes);
	} //DICOMStructuredReport

	/**
	 * @description Create a <code>DICOMStructuredReport</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the DICOMStructuredReport<br>
	 */

	public DICOMStructuredReport(final Series theOwner) {
		super(theOwner);
	} //DICOMStructuredReport

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public DICOMStructuredReport() {} //DICOMStructuredReport

	/**
	 * @description Sets DICOM attributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public synchronized void setAttributes(final Attributes theAttributes) {
		// Only delegates. EnhancedStructuredReport overrides it as final, which ends the chain
		// there.
		super.setAttributes(theAttributes);
	} //setAttributes

} //DICOMStructuredReport
