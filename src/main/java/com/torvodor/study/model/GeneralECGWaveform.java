package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM General ECG Waveform SOP Instance.
 *
 * @see com.torvodor.study.model
 * @see DICOMWaveform
*/ 

public class GeneralECGWaveform extends DICOMWaveform {
	/**
	 * Fixed so that serialized waveforms stay readable; changing it breaks deserialization of
	 * earlier forms.
	 */
	private static final long serialVersionUID = 807888207895793406L;

	/**
	 * @description Construct a <code>GeneralECGWaveform</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public GeneralECGWaveform(final Attributes theAttributes) {
		// DICOMInstanceFactory uses this constructor for the UID ending in ".9.1.2".
		super(theAttributes);
	} //GeneralECGWaveform

	/**
	 * @description Create a <code>GeneralECGWaveform</code> object that will belong to the specified {@link com.torvodor.study.model.Series Series} and be fully fleshed out at a later time.<br>
	 * @param Series containing the GeneralECGWaveform<br>
	 */

	public GeneralECGWaveform(final Series theOwner) {
		super(theOwner);
	} //GeneralECGWaveform

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public GeneralECGWaveform() {} //GeneralECGWaveform

	/**
	 * @description Sets DICOM sttributes to XML data.<br>
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public final synchronized void setAttributes(final Attributes theAttributes) {
		// final, so this is the last override in the DICOMWaveform chain; the method only
		// delegates.
		super.setAttributes(theAttributes);
	} //setAttributes

} //GeneralECGWaveform
