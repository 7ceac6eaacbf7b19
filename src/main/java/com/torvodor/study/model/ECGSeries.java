package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM ECG Series.
 *
 * @see com.torvodor.study.model
 * @see Series
*/ 

public class ECGSeries extends Series {
	/**
	 * Fixed to keep serialized series readable; changing it breaks deserialization of earlier
	 * forms.
	 */
	private static final long serialVersionUID = -6359322089132184574L;

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public ECGSeries() {setModality("ECG");} //ECGSeries

	/**
	 * @description Construct a <code>ECGSeries</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public ECGSeries(final Attributes theAttributes) {
		// Unlike DOCSeries, nothing sets "ECG" after the superclass constructor here.
		super(theAttributes);
	} //ECGSeries

	/**
	 * @description Create a <code>ECGSeries</code> object that will belong to the specified {@link com.torvodor.study.model.Study Study} and be fully fleshed out at a later time.<br>
	 * @param Study containing the ECGSeries<br>
	 */

	public ECGSeries(final Study theOwner) {
		super(theOwner);
	} //ECGSeries

	/**
	 * @description Sets the DICOM modality to "ECG". No other modalities are allowed!<br>
	 * @param String modality<br>
	 */

	public synchronized void setModality(final String theModality) {
		// Requires an exact, case-sensitive match: "ecg" throws RuntimeException. A null modality
		// throws NullPointerException before the comparison.
		if(theModality.equals("ECG"))super.setModality(theModality);else throw new RuntimeException("Invalid modality for ECGSeries: " + theModality + " != \"ECG\"");
	} //setModality

	/**
	 * @description Returns false. A Series of this type never contains an image.<br>
	 */

	public boolean isImageContainingType() {
		// Constant, independent of the series contents.
		return false;
	} //isImageContainingType

} //ECGSeries
