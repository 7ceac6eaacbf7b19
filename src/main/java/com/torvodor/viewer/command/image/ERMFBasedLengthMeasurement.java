package com.torvodor.viewer.command.image;

import java.text.DecimalFormat;

/**
 * Holds one length measurement and builds its display label as "value units indicator".
 */
public class ERMFBasedLengthMeasurement
{
	
	/** Length Measurement Label */
	private String itsMeasurementLabel;
	
	/** Length Measurement value */
	private double itsMeasurementValue;
	
	/** Calibration Indicator */
	private String  itsCalibrationIndicator;
	
	/** Length Measurement Unit */
	private String itsMeasurementunits;
	
	/**
	 * At most two decimals, with no trailing zeros, e.g. 3.14159 gives "3.14" and 12.5 gives
	 * "12.5".
	 */
	private static DecimalFormat itsDecimalFormat = new DecimalFormat("###.##");
	
	/** Indicates that correct calibration factor was successfully
    * applied from a properly constructed Presentation State
    * Note we spell the privates as '"cal. PS"' to differentiate them from the previous
    * spelling of ''"Cal. PS"''.
    */	
	public static final String PRESENTATION_STATE_CALIBRATED = "cal. PS";
	
	/** The explicitly chosen calibration factor was applied either
    *  from the DICOM Header or from the Grid Model */
	public static final String CALIBRATED = "cal.";		
    
    /** Indicates that there is no information on whether the object 
     * was properly calibrated
     */
   public static final String UNKNOWN_CALIBRATION = "unknown";
   
   /**  Detector Element Spacing is used directly without any calibration
    * factor or assumption being applied.*/
	public static final String DETECTOR = "det."; 
	
	/**  In neither Presentation State nor Model nor DICOM header was present. */
	public static final String NO_CALIBRATION = ""; //Intentionally left blank. Do not put any thing here.

	
	public String getMeasurementLabel()
	{
		return itsMeasurementLabel;
	}
	public void setMeasurementLabel(String theMeasurementLabel)
	{
		this.itsMeasurementLabel = theMeasurementLabel;
	}
	public double getMeasurementValue()
	{
		return itsMeasurementValue;
	}
	public void setMeasurementValue(double theMeasurementValue)
	{
		this.itsMeasurementValue = theMeasurementValue;
	}
	public String getMeasurementunits()
	{
		return itsMeasurementunits;
	}
	public void setMeasurementunits(String itsMeasurmentunits)
	{
		this.itsMeasurementunits = itsMeasurmentunits;
	}

	public String getCalibrationIndicator()
	{
		return itsCalibrationIndicator;
	}
	public void setCalibrationIndicator(String itsCalibrationIndicator)
	{
		this.itsCalibrationIndicator = itsCalibrationIndicator;
	}

	
	
	/**
	 * Exact match only; a null indicator counts as known.
	 */
	public boolean isCalibrationUnknown()
	{
		return (UNKNOWN_CALIBRATION.equals(itsCalibrationIndicator));
	}

	/**
	 * Leaves the calibration indicator unchanged.
	 */
	public void initValues()
	{
		itsMeasurementLabel = "NA";
		itsMeasurementValue =0;
		itsMeasurementunits ="unknown";
		
	}
	
	
	
	
	/**
	 * Builds the length measurement label with the precision derived from the pixel size
	 * 
	 * @param thePixelSize  
	 * 		phisical length in between X,Y dircetions
	 * 
	 */
	public void calculateERMFMeasurementStringWithPrecision(float[] thePixelSize){
		 
		//Determine the precision required
		int aPrecision = determinePrecision(thePixelSize);
		//If the precision is zero do not round to 10
		if (aPrecision == 0)
		{
			//Format with at most two decimals
			itsMeasurementLabel = itsDecimalFormat.format(((itsMeasurementValue * 10)/10)) + " " + itsMeasurementunits + " " + itsCalibrationIndicator;
		}	
		else
		{
		  double aMultiplyer = 0;
	      int  aMeasurement = 0 ;
		  // For example, precision 2 gives multiplier 100, so 3.14159 rounds to 314 and is shown
		  // as 3.14. Because plain double text is used, 3 is shown as "3.0".
		  aMultiplyer = Math.pow(10,aPrecision);
		  aMeasurement = (int)(Math.round(itsMeasurementValue * aMultiplyer));
		  itsMeasurementLabel = (aMeasurement /aMultiplyer) + " " + itsMeasurementunits + " " + itsCalibrationIndicator;  
		}
	}
	
	
	  /**
	    * 
	    * Determine the precision that we need in our display based on the 
	    * Detector Element Spacing values.
	    * 
	    * @param thePixelSize the detector element spacing array in mm/px
	    * 
	    * @return the precision to use for the display
	    */
	   public static int determinePrecision(float[] thePixelSize)
	   {
	      // Zero means the label falls back to the two-decimal format. Both spacing entries must
	      // be positive, but only the first drives the result. Examples: 0.5 gives 1, 0.08 gives
	      // 2, 0.005 gives 3, and anything above 0.5 gives 0.
	      int aPrecision = 0;
	      
	      //Ensure the detector element spacing is well formed
	      if ( thePixelSize == null || thePixelSize[0] <= 0 || thePixelSize[1] <= 0){
	         return aPrecision;
	      }   
	      
	      //Determine the precision to use
	      //If the detector element spacing is <= 0.5
	      if (thePixelSize[0] <= 0.5){
	         //Set the precision to one
	         aPrecision = 1;
	         //Start our threshold at one decade factor
	         double aThreshold = 0.1;
	         //While the detector Element spacing is smaller than the current threshold
	       
	         while (thePixelSize[0] < aThreshold){
	            //Increment the precision
	            aPrecision++;
	            //Increment the decade factor
	            aThreshold /= 10;
	         }
	      }
	      
	      return aPrecision;
	   }

}
