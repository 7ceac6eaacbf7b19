package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 * @description Class representing a DICOM EPS Series.
 *
 * @see com.torvodor.study.model
 * @see Series
*/ 

public class EPSSeries extends Series {
	/**
	 * Fixed to keep serialized series readable; changing it breaks deserialization of earlier
	 * forms.
	 */
	private static final long serialVersionUID = -1187380304479146685L;

	/**
	 * @description Must be present for JavaBeans styled instantiation prior to setting attributes.<br>
	 * @param
	 */

	public EPSSeries() {setModality("EPS");} //EPSSeries

	/**
	 * @description Construct a <code>EPSSeries</code> object from the supplied XML attributes.
	 * @param Attributes representing the DICOM datasource<br>
	 */

	public EPSSeries(final Attributes theAttributes) {
		// Unlike DOCSeries, nothing sets "EPS" after the superclass constructor here.
		super(theAttributes);
	} //EPSSeries

	/**
	 * @description Create a <code>EPSSeries</code> object that will belong to the specified {@link com.torvodor.study.model.Study Study} and be fully fleshed out at a later time<br>
	 * @param Study containing the EPSSeries<br>
	 */

	public EPSSeries(final Study theOwner) {
		super(theOwner);
	} //EPSSeries

	/**
	 * @description Sets the DICOM modality to "EPS". No other modalities are allowed!<br>
	 * @param String modality<br>
	 */

	public synchronized void setModality(final String theModality) {
		// Requires an exact, case-sensitive match: "eps" throws RuntimeException. A null modality
		// throws NullPointerException before the comparison.
		if(theModality.equals("EPS"))super.setModality(theModality);else throw new RuntimeException("Invalid modality for EPSSeries: " + theModality + " != \"EPS\"");
	} //setModality

	/**
	 * @description Returns false. A Series of this type never contains an image.<br>
	 */

	public boolean isImageContainingType() {
		// Constant, independent of the series contents.
		return false;
	} //isImageContainingType

} //EPSSeries
