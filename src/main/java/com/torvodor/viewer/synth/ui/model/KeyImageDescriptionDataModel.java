package com.torvodor.viewer.synth.ui.model;

/**
 * Model for Key image Description Dialog Box
 *
 */
public class KeyImageDescriptionDataModel {
	/**
	 * Series Description
	 */
	private String itsSeriesDescription;

	/**
	 * Image Description
	 */
	private String itsImageDescription;

	/**
	 * Current Display option
	 */
	private boolean itsCurrentDlgDisplayOption = true;

	/**
	 * Retrieves Series Description
	 * 
	 * @return String Series Description
	 */
	public String getSeriesDescription() {
		return itsSeriesDescription;
	}

	/**
	 * Sets the series description
	 * 
	 * @param theSeriesDescription
	 *            Series Description
	 */
	public void setSeriesDescription(String theSeriesDescription) {
		// A non-null argument is required, since isEmpty is called on it. An empty string is
		// stored as null; whitespace is kept as it is.
		this.itsSeriesDescription = theSeriesDescription;
		if (theSeriesDescription.isEmpty()) {
			itsSeriesDescription = null;
		}
	}

	/**
	 * Retrieves image description
	 * 
	 * @return String image Description
	 */
	public String getImageDescription() {
		return itsImageDescription;
	}

	/**
	 * Sets the image description
	 * 
	 * @param theImageDescription
	 *            Image Description
	 */
	public void setImageDescription(String theImageDescription) {
		// A non-null argument is required. An empty string is stored as null.
		this.itsImageDescription = theImageDescription;
		if (theImageDescription.isEmpty()) {
			itsImageDescription = null;
		}
	}

	/**
	 * Retrieves the Current dialog display option
	 * 
	 * @return boolean true/false
	 */
	public boolean getCurrentDlgDisplayOption() {
		// Defaults to true until set.
		return itsCurrentDlgDisplayOption;
	}

	/**
	 * Sets the current dialog display option
	 * 
	 * @param theCurrentDlgDisplayOption
	 *            display option
	 */
	public void setCurrentDlgDisplayOption(boolean theCurrentDlgDisplayOption) {
		this.itsCurrentDlgDisplayOption = theCurrentDlgDisplayOption;
	}
}
