package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Waveform SOP Instance.
 * <p/><p/>Subclasses are {@link TwelveLeadECGWaveform}, etc.
 *
 * @see com.torvodor.study.model
 * @see DICOMInstance
*/ 

public class DICOMWaveform extends DICOMInstance {
	/**
	 * Fixed so that serialized waveforms stay readable; changing it breaks deserialization of
	 * earlier forms.
	 */
	private static final long serialVersionUID = -3797149738175384357L;

	/**
	 * @description Construct a <code>DICOMWaveform</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public DICOMWaveform(Attributes theAttributes) {
		// Not abstract, though DICOMInstanceFactory only creates subclasses such as
		// GeneralECGWaveform.
		super(theAttributes);
	} //DICOMWaveform

	/**
	 * @description Create a <code>DICOMWaveform</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the DICOMWaveform<br>
	 */

	public DICOMWaveform(Series theOwner) {
		super(theOwner);
	} //DICOMWaveform

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public DICOMWaveform() {} //DICOMWaveform

	/**
	 * @description Sets DICOM attributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public synchronized void setAttributes(final Attributes theAttributes) {
		// Only delegates. GeneralECGWaveform overrides it as final.
		super.setAttributes(theAttributes);
	} //setAttributes

} //DICOMWaveform
