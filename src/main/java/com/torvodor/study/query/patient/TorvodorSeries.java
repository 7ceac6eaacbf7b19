/*
 * Holds three string values of a series (image count, series number, description) behind plain
 * getters and setters, and is serializable so it can travel inside the study objects whose series
 * lists hold it; toString prints all three for debugging.
 */
package com.torvodor.study.query.patient;

import java.io.Serializable;

/**
 * A simple bean of the <SERIES> tag attributes.
 * 
 */
public class TorvodorSeries implements Serializable
{
	private String fImageCount = null;
	private String fSeriesNumber;
	private String fSeriesDescription;
	private static final long serialVersionUID = -8270099276244392945L;

	public String getImageCount()
	{
		return fImageCount;
	}

	public void setImageCount(String imageCount)
	{
		fImageCount = imageCount;
	}

	public String getSeriesDescription()
	{
		return fSeriesDescription;
	}

	/**
	 * @param theSeriesDescription
	 *            The seriesDescription to set.
	 */
	public void setSeriesDescription(String theSeriesDescription)
	{
		fSeriesDescription = theSeriesDescription;
	}

	public String getSeriesNumber()
	{
		return fSeriesNumber;
	}

	/**
	 * @param theSeriesNumber
	 *            The seriesNumber to set.
	 */
	public void setSeriesNumber(String theSeriesNumber)
	{
		fSeriesNumber = theSeriesNumber;
	}

	/**
	 * Dump object to string.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer aBuffer = new StringBuffer(128);
		// Object.toString supplies the class name and hex hash code, so two series with equal
		// values still print differently.
		aBuffer.append(super.toString());

		aBuffer.append("[");
		aBuffer.append("\nSeries Number = ");
		// A field that was never set is appended as the text "null" rather than failing.
		aBuffer.append(fSeriesNumber);
		aBuffer.append("\nImage Count = ");
		aBuffer.append(fImageCount);
		aBuffer.append("\nSeries Description = ");
		aBuffer.append(fSeriesDescription);
		aBuffer.append("\n]");

		return aBuffer.toString();
	}
}
