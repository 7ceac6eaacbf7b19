package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM Documentation Series.
 *
 * @see com.torvodor.study.model
 * @see Series
*/ 

public class DOCSeries extends Series {
	/**
	 * Fixed to keep serialized series readable; changing it breaks deserialization of earlier
	 * forms.
	 */
	private static final long serialVersionUID = -2879916022151646141L;

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public DOCSeries() {setModality("DOC");} //DOCSeries

	/**
	 * @description Construct a <code>DOCSeries</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public DOCSeries(Attributes theAttributes) {
		super(theAttributes);
		// Runs after the superclass has applied the attributes, so any modality they carry is
		// replaced by "DOC".
		setModality("DOC");
	} //DOCSeries

	/**
	 * @description Create a <code>DOCSeries</code> object that will belong to the specified {@link com.torvodor.study.model.Study Study} and be fully fleshed out at a later time.<br>
	 * @param Study containing the DOCSeries<br>
	 */

	public DOCSeries(Study theOwner) {
		super(theOwner);
		setModality("DOC");
	} //DOCSeries

	/**
	 * @description Sets the DICOM modality.<br>
	 * @param String modality<br>
	 */

	public synchronized void setModality(final String theModality) {
		// Accepts any value, unlike ECGSeries and the other fixed-modality series. A later call
		// can therefore move the modality away from "DOC".
		super.setModality(theModality);
	} //setModality

	/**
	 * @description Returns false. A Series of this type never contains an images.<br>
	 */

	public boolean isImageContainingType() {
		// Constant, whatever the instances in the series are.
		return false;
	} //isImageContainingType

} //DOCSeries
