package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM FID Series.
 *
 * @see com.torvodor.study.model
 * @see Series
*/ 

public class FIDSeries extends Series {
	/**
	 * Fixed to keep serialized series readable; changing it breaks deserialization of earlier
	 * forms.
	 */
	private static final long serialVersionUID = -6571754139541948628L;

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public FIDSeries() {setModality("FID");} //FIDSeries

	/**
	 * @description Construct a <code>FIDSeries</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public FIDSeries(final Attributes theAttributes) {
		// Unlike DOCSeries, nothing sets "FID" after the superclass constructor here.
		super(theAttributes);
	} //FIDSeries

	/**
	 * @description Create a <code>FIDSeries</code> object that will belong to the specified {@link com.torvodor.study.model.Study Study} and be fully fleshed out at a later time<br>
	 * @param Study containing the FIDSeries<br>
	 */

	public FIDSeries(final Study theOwner) {
		super(theOwner);
	} //FIDSeries

	/**
	 * @description Sets the DICOM modality to "FID". No other modalities are allowed!<br>
	 * @param String modality<br>
	 */

	public synchronized void setModality(final String theModality) {
		// Requires an exact, case-sensitive match: "fid" throws RuntimeException. A null modality
		// throws NullPointerException before the comparison.
		if(theModality.equals("FID"))super.setModality(theModality);else throw new RuntimeException("Invalid modality for FIDSeries: " + theModality + " != \"FID\"");
	} //setModality

	/**
	 * @description Returns false. A Series of this type never contains an image.<br>
	 */

	public boolean isImageContainingType() {
		// Constant, independent of the series contents.
		return false;
	} //isImageContainingType

} //FIDSeries
