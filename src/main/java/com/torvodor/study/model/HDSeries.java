package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM HD Series.
 *
 * @see com.torvodor.study.model
 * @see Series
*/ 

public class HDSeries extends Series {
	/**
	 * Fixed to keep serialized series readable; changing it breaks deserialization of earlier
	 * forms.
	 */
	private static final long serialVersionUID = -3726737955394532575L;

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public HDSeries() {setModality("HD");} //HDSeries

	/**
	 * @description Construct a <code>HDSeries</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public HDSeries(final Attributes theAttributes) {
		// Unlike DOCSeries, nothing sets "HD" after the superclass constructor here.
		super(theAttributes);
	} //HDSeries

	/**
	 * @description Create a <code>HDSeries</code> object that will belong to the specified {@link com.torvodor.study.model.Study Study} and be fully fleshed out at a later time<br>
	 * @param Study containing the HDSeries<br>
	 */

	public HDSeries(final Study theOwner) {
		super(theOwner);
	} //HDSeries

	/**
	 * @description Sets the DICOM modality to "HD". No other modalities are allowed!<br>
	 * @param String modality<br>
	 */

	public synchronized void setModality(final String theModality) {
		// Requires an exact, case-sensitive match: "hd" throws RuntimeException. A null modality
		// throws NullPointerException before the comparison.
		if(theModality.equals("HD"))super.setModality(theModality);else throw new RuntimeException("Invalid modality for HDSeries: " + theModality + " != \"HD\"");
	} //setModality

	/**
	 * @description Returns false. A Series of this type never contains an image.<br>
	 */

	public boolean isImageContainingType() {
		// Constant, independent of the series contents.
		return false;
	} //isImageContainingType

} //HDSeries
