package com.torvodor.viewer.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * SUV display strings and SUV support checks for PET series. Both public entry points read the
 * "petSUVMeasurements" preference and fall back to bw alone when it is missing.
 */
public class PETUtils {
	
	/**
	 * The ordinals index the array returned by getSUVMeas, so reordering the constants moves the
	 * result slots. Preference entries must match the constant names exactly, because
	 * List.contains compares case-sensitively.
	 */
	public static enum SUV_MEAS_ALG{
		
		bw,
		lbm,
		ibw,
		bsa
		
	}

	/**
	 * Generate a set of export strings representing the 4 SUV measurement algorithms: bw,lbm,ibw,bsa.
	 * @param theSeries The series we would like to get measurements for
	 * @param thePixelValues The raw pixel values for this PET image
	 * @return A set of export strings for the 4 SUV measurement algorithms: bw,lbm,ibw,bsa. 
	 */
	public static String[] getSUVMeas(Series theSeries, double [] thePixelValues){
		
		// One slot per SUV_MEAS_ALG ordinal. Algorithms not selected in the preference stay null,
		// so callers must skip nulls.
		String [] measArray={null, null, null, null};
		String optionalNewLine="";
		boolean stackValuesVertically = true;

		String[] suvMeaArray = PreferenceManager.getInstance().getPreferenceAsArray("petSUVMeasurements");

		if(suvMeaArray == null){
			suvMeaArray = new String[]{SUV_MEAS_ALG.bw.toString()};
		}

		// values are stacked vertically only when a single algorithm is shown
		if(suvMeaArray.length <= 1){
			stackValuesVertically = true;
		}
		else{
			stackValuesVertically = false;
		}

		List<String> SUVMeas = Arrays.asList(suvMeaArray);
		String value= null;
		
		if(SUVMeas.contains(SUV_MEAS_ALG.bw.toString())){
			value = "N/A";
			// A scale of zero, a negative scale or NaN all give "N/A", since NaN > 0.0 is false.
			if(theSeries.getSUVbwScaleValue() > 0.0){
				// thePixelValues must have length 1 or 4; any other length throws
				// IllegalArgumentException out of this method.
				value= PETUtils.getFormattedSUVString(thePixelValues, theSeries.getSUVbwScaleValue(), stackValuesVertically) + " g/ml";
			} 
			measArray[SUV_MEAS_ALG.bw.ordinal()] = "SUVbw: " + optionalNewLine + value;
		
		}

		if(SUVMeas.contains(SUV_MEAS_ALG.lbm.toString())){
			value = "N/A";
			// Patient sex "O" forces "N/A" even with a positive lbm scale. theSeries.getOwner()
			// must not be null here.
			if(theSeries.getSUVlbmScaleValue() > 0.0 && !"O".equalsIgnoreCase(theSeries.getOwner().getPatientSex())){
				value= PETUtils.getFormattedSUVString(thePixelValues, theSeries.getSUVlbmScaleValue(), stackValuesVertically) + " g/ml";
			} 
			measArray[SUV_MEAS_ALG.lbm.ordinal()] = "SUVlbm: "+ optionalNewLine + value;
		
		}

		if(SUVMeas.contains(SUV_MEAS_ALG.ibw.toString())){
			value = "N/A";
			if(theSeries.getSUVibwScaleValue() > 0.0){
				value = PETUtils.getFormattedSUVString(thePixelValues, theSeries.getSUVibwScaleValue(), stackValuesVertically) + " g/ml";
			} 
			measArray[SUV_MEAS_ALG.ibw.ordinal()] = "SUVibw: " + optionalNewLine + value;
		
		}

		if(SUVMeas.contains(SUV_MEAS_ALG.bsa.toString())){
			value = "N/A";
			if(theSeries.getSUVbsaScaleValue() > 0.0){
				// bsa alone reports cm2/ml; the other three report g/ml.
				value =  PETUtils.getFormattedSUVString(thePixelValues, theSeries.getSUVbsaScaleValue(), stackValuesVertically) + " cm2/ml";
			} 
			measArray[SUV_MEAS_ALG.bsa.ordinal()] = "SUVbsa: " + optionalNewLine + value;
		}

		
		return measArray;
	}
	
	/**
	 * Generate a SUV measurement string given the raw pixel values and a scale factor, with the values stacked vertically.
	 * @param theValues raw pixel values
	 * @param theScaleFactor scale factor for this measurement algorithm.
	 * @return A string that represents the pixel values.
	 */
	public static String getFormattedSUVString(double [] theValues, double theScaleFactor){
		
		return getFormattedSUVString(theValues, theScaleFactor, true);
		
	}
	
	/**
	 * Generate a SUV measurement string given the raw pixel values, a scale factor, and a layout flag.
	 * @param theValues raw pixel values
	 * @param theScaleFactor scale factor for this measurement algorithm.
	 * @param stackValuesVertically true to generate a vertical string (values are below each other) false for a horizontal string.
	 * @return A string that represents the pixel values. This string can either be on a single line or multiple lines as specified by the third argument.
	 */
	public static String getFormattedSUVString(double [] theValues, double theScaleFactor, boolean stackValuesVertically){
		
		// In a 4-value array, index 0 is min, 1 max, 2 average and 3 SD, but the output order is
		// Max, Min, Ave, SD. Example: {4, 20, 10, 2} with scale 0.5 gives "Max=10, Min=2, Ave=5,
		// SD=1".
		if(theValues.length == 1){
			return formatSUVValue(theValues[0] * theScaleFactor);
		}
		else if(theValues.length == 4){
			if(stackValuesVertically){
				String result = "Max=" + formatSUVValue(theValues[1] * theScaleFactor) + "\nMin=" + formatSUVValue(theValues[0] * theScaleFactor) +
				"\nAve=" + formatSUVValue(theValues[2] * theScaleFactor) + "\nSD=" + formatSUVValue(theValues[3] * theScaleFactor);
				return result;
			}
			else{
				String result = "Max=" + formatSUVValue(theValues[1] * theScaleFactor) + ", Min=" + formatSUVValue(theValues[0] * theScaleFactor) +
				", Ave=" + formatSUVValue(theValues[2] * theScaleFactor) + ", SD=" + formatSUVValue(theValues[3]* theScaleFactor);
				return result;
			}
		}
		else{
			throw new IllegalArgumentException("Unsupported array size in PETUtils.getFormattedSUVString");
		}
	}
	
	/**
	 * Format a double as a scientific or decimal notation string as appropriate.
	 * @param theValue The value to format
	 * @return Formatted string representing the double.
	 */
	private static String formatSUVValue(double theValue){
		
		// Values in [0.01, 1000), and exact zero, use "###.##"; all others use scientific form.
		// Example: 0.005 gives "5.00E-3", 1234.5 gives "1.23E3", and 0.5 prints as ".5" with no
		// leading zero.
		double anAbsoluteValue = Math.abs(theValue);
		if((anAbsoluteValue >= 0.01 && anAbsoluteValue < 1000.0) || theValue == 0.0)
			return m_decFormatter.get().format(theValue);
		else
			return m_sciFormatter.get().format(theValue);
		
	}

	/**
	 * Local thread variable to hold scientific formatter.
	 */
	private static final ThreadLocal<DecimalFormat> m_sciFormatter = new ThreadLocal<DecimalFormat>(){
		
		protected DecimalFormat initialValue(){
			return new DecimalFormat("0.00E0");
		}
		
	};
	
	/**
	 * Local thread variable for decimal formatter.
	 */
	private static final ThreadLocal<DecimalFormat> m_decFormatter = new ThreadLocal<DecimalFormat>(){
		
		protected DecimalFormat initialValue(){
			return new DecimalFormat("###.##");
		}
		
	};

	/**
	 * Returns true if this series window supports SUV measurements, false otherwise.
	 * A window without a PET series is treated as supporting them.
	 * @param aSeriesWindow
	 * @return true if this series window supports SUV measurements, false otherwise.
	 */
	public static boolean windowSupportsSUVMeasurements(AbstractSeriesWindow aSeriesWindow ){
		
		// With no PET series there is nothing to refuse, so this returns true.
		Series aSeries = getPETSeries(aSeriesWindow);
		if(aSeries == null)
			return true;
		else
			return seriesSupportsSUVMeasurements(aSeries);
		
	}

	/**
	 * Returns the PET series in this window if any. If no PET series is present return null.
	 * @param theSeriesWindow The series window to check.
	 * @return PET series in this window if any. If no PET series is present return null.
	 */
	private static Series getPETSeries(AbstractSeriesWindow theSeriesWindow) {
		ReadOnlyImageSet aPetImageSet = null;
		// For a fusion window the base set is checked before the overlay, so when both are PT the
		// base wins.
		if(theSeriesWindow instanceof SeriesMprFusionWindow){
			SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow)theSeriesWindow;
			if(StudyUtils.isModalityPT(aFusionWindow.getImageSetBase())){
				aPetImageSet = aFusionWindow.getImageSetBase();
			}
			else if(StudyUtils.isModalityPT(aFusionWindow.getImageSetOverlay())){
				aPetImageSet = aFusionWindow.getImageSetOverlay();
			}
		}
		else if(theSeriesWindow != null){
			if(StudyUtils.isModalityPT(theSeriesWindow.getImageSet())){
				aPetImageSet = theSeriesWindow.getImageSet();
			}
		}
		
		// The series is taken from the owner of the first element's image.
		return aPetImageSet == null ? null : aPetImageSet.getImageSetElement(0).getImage().getOwner();
	}

	/**
	 * Returns false only when a selected algorithm's scale is NaN and the units show it should
	 * have been computable. A scale of 0 passes here yet still shows "N/A" in getSUVMeas.
	 */
	public static boolean seriesSupportsSUVMeasurements(Series theSeries) {
		
		String thePETunits, theGender;	
		// Any failure reading the SUV parameters leaves units and gender empty. No unit test then
		// matches, so the result is true.
		try {
			thePETunits = theSeries.getSUVParameters().getSUVUnits();
			theGender = theSeries.getSUVParameters().getGender();
		} catch (Exception e) {
		
			thePETunits = "";
			theGender = "";
		}
		
		String[] suvMeaArray = PreferenceManager.getInstance().getPreferenceAsArray("petSUVMeasurements");
		
		if(suvMeaArray == null){
			suvMeaArray = new String[]{SUV_MEAS_ALG.bw.toString()};
		}
		
		List<String> SUVMeas = Arrays.asList(suvMeaArray);

		if(SUVMeas.contains(SUV_MEAS_ALG.bw.toString())){
			if (Double.isNaN(theSeries.getSUVbwScaleValue() )){
				// With GML units, bw counts as unsupported only when lbm is also NaN.
				if(thePETunits.equalsIgnoreCase("BQML") || (thePETunits.equalsIgnoreCase("GML") && Double.isNaN(theSeries.getSUVlbmScaleValue())))
					return false;
			}
		}
		
		if(SUVMeas.contains(SUV_MEAS_ALG.lbm.toString())){
			if (Double.isNaN(theSeries.getSUVlbmScaleValue())){
				// Gender "O" exempts lbm from the check.
				if((thePETunits.equalsIgnoreCase("BQML") || (thePETunits.equalsIgnoreCase("GML") && Double.isNaN(theSeries.getSUVbwScaleValue())))
						&& !theGender.equalsIgnoreCase("O"))
					return false;
			}
		}
		
		if(SUVMeas.contains(SUV_MEAS_ALG.ibw.toString())){
			if (Double.isNaN(theSeries.getSUVibwScaleValue())){
				if(thePETunits.equalsIgnoreCase("BQML") && !theGender.equalsIgnoreCase("O"))
					return false;
			}
		}
		
		if(SUVMeas.contains(SUV_MEAS_ALG.bsa.toString())){
			if (Double.isNaN(theSeries.getSUVbsaScaleValue())){
				if(thePETunits.equalsIgnoreCase("CM2ML") || thePETunits.equalsIgnoreCase("BQML"))
					return false;
			}
		}
		
		return true;
	}  
	
	/**This method is used to get the Base Area Model SUV properties and add a "B:" prefix to the SUV and HU properties to differentiate them from the Active Area properties
	 * @param baseAreaModpelSuvProperties   Base Area Model PET SUV Properties as one string separated by "\n".
	 * @return the base Area Model PET SUV Properties with a "B:" prefix added to each line containing SUV or HU
	 */
	public static String getBaseAreaModelSuvProperties(String baseAreaModpelSuvProperties){

		StringBuilder constructedBaseAreaModelSuvProperties = new StringBuilder();
		// A null input gives "". Every output line ends in "\n", and split drops trailing empty
		// lines. Example: "a\n\n" gives "a\n" and "" gives "\n".
		if(baseAreaModpelSuvProperties!=null){
			String[] baseAreaModelSuvPropertiesArray = baseAreaModpelSuvProperties.split("\n");

			for (String suvProperty : baseAreaModelSuvPropertiesArray) {

				// This is a case-sensitive substring test, so any line containing "SUV" or "HU"
				// anywhere gets the "B:" prefix.
				if(suvProperty.contains("SUV") || suvProperty.contains("HU")){
					constructedBaseAreaModelSuvProperties.append("B:"+suvProperty+"\n");
				}
				else{
					constructedBaseAreaModelSuvProperties.append(suvProperty+"\n");
				}
			}
			return constructedBaseAreaModelSuvProperties.toString();
		}
		else{
			return constructedBaseAreaModelSuvProperties.toString();
		}
	}
}
