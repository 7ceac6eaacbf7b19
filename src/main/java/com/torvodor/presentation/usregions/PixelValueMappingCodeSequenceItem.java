/*
 * Holds the four text fields of one mapping code item: value, scheme designator, scheme version
 * and meaning. Each field has its own setter and getter, with no checks, so any field stays null
 * until it is set.
 */
package com.torvodor.presentation.usregions;

/**
 * This class holds one item of the GSPS Pixel Value Mapping Code Sequence data. 
 */
public class PixelValueMappingCodeSequenceItem
{
	/**
	 * Code-sequence measurement passes this to Double.parseDouble and adds it to the total, so
	 * there it must hold a numeric string; null or non-numeric text makes the parse throw.
	 */
	private String itsCodeValue;
	private String itsCodingSchemeDesignator;
	private String itsCodingSchemeVersion;
	private String itsCodeMeaning;	
	
	public void setCodeValue(String theCodeValue)
	{
		this.itsCodeValue = theCodeValue;
	}
	
	public String getCodeValue()
	{
		return this.itsCodeValue;
	}
	
	public void setCodingSchemeDesignator(String theCodingSchemeDesignator)
	{
		this.itsCodingSchemeDesignator = theCodingSchemeDesignator;
	}
	
	public String getCodingSchemeDesignator()
	{
		return this.itsCodingSchemeDesignator;
	}
	
	public void setCodingSchemeVersion(String theCodingSchemeVersion)
	{
		this.itsCodingSchemeVersion = theCodingSchemeVersion;
	}
	
	public String getCodingSchemeVersion()
	{
		return this.itsCodingSchemeVersion;
	}
	
	public void setCodeMeaning(String theCodeMeaning)
	{
		this.itsCodeMeaning = theCodeMeaning;
	}
	
	public String getCodeMeaning()
	{
		return this.itsCodeMeaning;
	}

}
