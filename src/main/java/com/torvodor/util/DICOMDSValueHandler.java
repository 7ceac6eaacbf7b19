package com.torvodor.util;

/**
 *<p>
 * Handles DICOM VR type DS (Decimal String) which is a 
 * "string representing a decimal number. May contain a 
 * leading/trailing spaces and possibly a sign.
 * DDDDDDDDDDDDDDDD or <br>
 * DDDDDDDDDDDDDDD or <br>
 * DDDDDDDDDDDDDDD or <br>
 * DDDDDDDDDDDDD or <br>
 * DDDDDDDDDDDDD.DDDDDDDD or <br>
 * DDDDDDDDDDDD or <br>
 * DDDDDDDDDDDD.DDDDDDD or <br>
 * DDDDDDDDDDD or <br>
 * DDDDDDDDDDD.DDDDDDDDD or <br>
 * DDDDDDDDDD or <br>
 * DDDDDDDDDD.DDDDDDDDDD or <br>
 * DDDDDDDDD or <br>
 * DDDDDDDDD.DDDDDDDDDDD</p><p>
 * Only a single leading zero before the decimal point shall be
 * allowed. Only a single trailing zero after the decimal point
 * shall be allowed.
 * Min: -10^^17 + 10^^-16 Max: 10^^18 - 10^^-16"</p>
 */
/**
 * <p>DICOMDSValueHandler class helps to handle
 * Decimal String (DS) value</p>
 */
public abstract class DICOMDSValueHandler
    extends DICOMValueHandler
{   
    /**
     * <p>Constructor
     * "\" separated array of float values to handle</p>
     * 
     * @param theData
     */
    public DICOMDSValueHandler(String theData)
    { 
        super(theData);
    }

    /**
     * <p>Return particular value for 
     * a DS data group
     * </p>
     *  
     * @param theIndex data index
     * @return value double
     */
    public double getValue(int theIndex)
    {
        // A missing or empty value at the index yields 0.0, so an absent value and a real zero
        // look the same to the caller.
        double aValue = 0.0;
        
        String aStringValue = super.getStringValue(theIndex);
        if (aStringValue != null && aStringValue.trim().length() > 0)
        {
            // Double.parseDouble trims leading and trailing whitespace, so padded DS values parse.
            // A non-numeric string throws NumberFormatException.
            aValue = Double.parseDouble(aStringValue);            
        }
        
        return aValue;
    }        
}
